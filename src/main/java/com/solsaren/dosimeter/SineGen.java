/*
 * Plays a continuous tone on the music stream: a 4096-entry sine table is built once, and a
 * PlayThread streams 16-bit stereo buffers that step through the table by a tuning word derived
 * from freq. setFreq must give a nonzero value before start; stop ends the thread and waits for
 * it, and release frees the last AudioTrack.
 */
package com.solsaren.dosimeter;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class SineGen
{
	private final String LOG_TAG = "SineGen";

    private AudioTrack audioTrack;
    private int min_output_buff_size; 
    private int write_samplerate = 44100;
    
    private short[] sin_table;
    private int table_size = 4096;
    
    private short[] output_s;
    
    private int freq = 0;
    private PlayThread playThread;

	private boolean freq_update_request = true;
	
    private AudioManager mAudioManager;
    private int max_volume = 0;
	
    @SuppressWarnings("deprecation")
	public SineGen(Context context) 
    {
    	sin_table = new short[table_size];
    	mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	// The constructor raises the music stream to this maximum, so creating a SineGen changes
    	// device volume.
    	max_volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	audio_init();
    	setMaxVolume();
    }
    
    public void setMaxVolume()
    {
    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_volume, 0);
    }
    
    private void audio_init()
    {        	
    	min_output_buff_size = AudioTrack.getMinBufferSize(write_samplerate, AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT);
    	// Quadruples the platform minimum byte size; output_s then holds half as many shorts,
    	// interleaved left and right.
    	min_output_buff_size *= 4;
    	output_s = new short[min_output_buff_size/2]; //Buffer size in Samples

		//Sine wave generation
		for(int i=0;i!=table_size;i++)
		{
			// Entry i is MAX_VALUE·sin(2πi/4096), so entry 0 is 0 and entry 1024 is 32767.
			sin_table[i] = (short)(Short.MAX_VALUE*Math.sin(i * 2.0f * Math.PI / table_size));
		}
    }
    
    public void start()
    {
    	// A second start while a thread is running does nothing.
    	if(playThread == null || !playThread.gen_on)
    	{
        	if(freq == 0) throw new IllegalStateException("SineGen: set frequency first!");
    		freq_update_request = true;
    		playThread = new PlayThread();
    		playThread.start();
    	}
    }
    
    public void stop()
    {
    	if(playThread != null)
    	{
    		playThread.terminate();
    		try 
    		{
				// Waits until run has left its loop and stopped the track; if interrupted,
				// playThread stays set.
				playThread.join();
				playThread = null;
			} catch (InterruptedException e) {e.printStackTrace();}
    	}
    }
    
    public void release()
    {
		if(audioTrack != null)
		{
			audioTrack.release();
			audioTrack = null;
		}
    }
    
    public void setFreq(int freq)
    {
    	this.freq = freq;
    	// A running thread reads the flag before each buffer, so the change is heard from the next
    	// buffer.
    	freq_update_request = true;
    }
    
    public int getFreq(){return freq;}
    
    public boolean isRunning()
    {
    	return (playThread != null) ? playThread.gen_on : false;
    }
    
    private class PlayThread extends Thread
    {
    	// Raised from creation, so a terminate before run begins is kept and start sees it running.
    	private volatile boolean gen_on = true;
    	 
    	private int phase_acc = 0;
        private int frequencyTuningWord = 0;
        private int phase_top = table_size-1;

        public void terminate(){gen_on = false;}
    	
    	@Override
        public void run()
        {
    		// The previous run's track has stopped; it is released before a new one is made.
    		if(audioTrack != null) audioTrack.release();
    		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, write_samplerate, 
    									AudioFormat.CHANNEL_OUT_STEREO, 
    						    		AudioFormat.ENCODING_PCM_16BIT, 
    									min_output_buff_size, AudioTrack.MODE_STREAM);
    		
            audioTrack.play();
    		Log.i(LOG_TAG , "Started");
    		
    		while(gen_on)
    		{
    			if(freq_update_request)
    			{
    				// Table steps per sample: freq 1000 gives 1000·4096/44100 ≈ 92.9, rounded to
    				// 93, which plays about 1001.3 Hz.
    				frequencyTuningWord = Math.round((float)freq*table_size/write_samplerate);
    				freq_update_request = false;
    			}
                for(int i=0;i!=output_s.length;i+=2)
                {
                	// One subtraction brings the index back into 0..4095 as long as the tuning
                	// word is at most table_size.
                	if(phase_acc > phase_top) phase_acc -= table_size;
                    short tmp = sin_table[phase_acc];
					output_s[i] = tmp; //Left
					if(tmp == Short.MIN_VALUE) //Prevent overflow
                	{
                		output_s[i+1] = Short.MAX_VALUE; //Right
                	}
                	else output_s[i+1] = (short)-tmp;
                	phase_acc += frequencyTuningWord;
                }
                // In stream mode this write blocks until the data is queued, which paces the loop
                // to playback.
                audioTrack.write(output_s, 0, output_s.length);
    		}
            // The track is only stopped here; the next run or release frees it.
            audioTrack.stop();
        }
    }
}
