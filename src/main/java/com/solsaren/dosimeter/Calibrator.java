/*
 * Finds a tone frequency in the 11000–16000 Hz range at which the counter no longer reports a
 * low-power meander. One thread plays a stereo sine through the music stream while a calibration
 * thread records audio and asks FreqDetector whether the meander is present. The two threads share
 * freq, freq_update, is_freq_set and gen_on as a handshake, so the calibration thread does not
 * measure until a buffer at the new frequency has been written. start() runs the search; its
 * result, or the middle frequency on failure, arrives at the Handler as MSG_CALLIB_COMPLETE or
 * MSG_CALLIB_FAILED. release() frees the output track afterwards.
 */
package com.solsaren.dosimeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Calibrator {

	private Handler h;
	private final int read_samplerate = 44100;
	private final int write_samplerate = 44100;
	public static final int MSG_CALLIB_COMPLETE=0;
	public static final int MSG_CALLIB_FAILED=1;
	/**
	 * These bounds are the search interval; every probed frequency lies between them.
	 */
	private int low_freq=11000;
	private int up_freq=16000;
	private int middle_freq;
	private int meandr_low_freq=55;
	private int meandr_up_freq=90;
	private int min_output_buff_size;
	private Thread gen_thread, callib_thread;
	private AudioTrack audioTrack;
	private AudioRecord recorder;
    private AudioManager mAudioManager;
    private SharedPreferences sp;
    private int max_volume_level; // maximum audio volume level we allow 
	private int stream_max_volume; // system maximum audio level
	private short[] output_s;// samples passed to output  
	
	/**
	 * One full sine period is spread over these 4096 entries, so the step between entries sets the
	 * pitch.
	 */
	private int table_size=4096;
	private short sin_table[] = new short[table_size];
	private volatile boolean gen_on=false;
	private volatile int freq=0;
	private volatile boolean freq_update=false;
    /**
     * The calibration thread checks this only at the start of each refinement pass in calc_freq,
     * so an abort waits for any probes already under way.
     */
    private volatile boolean callibAborted=false;
    /**
     * Cleared by setFreq and set by the generator thread once a buffer at the new frequency has
     * been written; low_power_check polls it.
     */
    private AtomicBoolean is_freq_set = new AtomicBoolean(false);
    
	private boolean isCallibAborted() {
		return callibAborted;
	}

	private void abortCallib(boolean state) {
		callibAborted = state;
	}

	public Calibrator(Handler h,Context context) {
		// With the default bounds this is (11000+16000)/2 = 13500 Hz.
		middle_freq=(low_freq+up_freq)/2;
		
		this.h=h;
        mAudioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
		audio_init();
    }
    
	private void audio_init(){
		

	    // get system max audio level
		stream_max_volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    // get max maximum audio level that we allow
		max_volume_level=sp.getInt("max_volume_level", 100);
		// and set max maximum audio level as a percentage of system maximum
	    max_volume_level = (int) (((float)max_volume_level) * stream_max_volume / 100);
	    
	    min_output_buff_size = AudioTrack.getMinBufferSize(write_samplerate,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
	    // getMinBufferSize returns bytes, so half as many 16-bit samples fit; they are interleaved
	    // as left,right pairs.
	    output_s=new short[min_output_buff_size/2];

	    for(int i=0;i!=table_size;i++)
	    	sin_table[i]=(short)(Short.MAX_VALUE * Math.sin(2.0f*Math.PI*i/table_size));
	   
	}
	
	/**
	 * Uses the level computed in audio_init; flags 0 means no volume UI is shown.
	 */
	public void setMaxVolume(){
		 mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_volume_level, 0);
	}
	
	private void setFreq(int freq){
		// The flag is cleared before freq is changed, so a waiter cannot see a true flag left over
		// from the previous frequency.
		is_freq_set.set(false);
		this.freq=freq;
		freq_update=true;
	}
	
    // generates the sine of the current frequency, the right channel in antiphase
    private Runnable play_thread=new Runnable(){
    	// phase_acc indexes sin_table and advances by the tuning word ftw for each stereo frame.
    	private int phase_acc=0;
    	private int ftw=0;
    	private int phase_top = table_size-1; 
    	public void run(){
    		audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC,write_samplerate,
    				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,min_output_buff_size,
    				AudioTrack.MODE_STREAM);
    		phase_acc=0;
    		audioTrack.play();
    		short tmp=0;
    		boolean set_fr_set_flag=false;
    		while(gen_on){
    			if(freq_update){
	    			// Example: 13500*4096/44100 = 1253.9, rounded to 1254, which plays about 13501
	    			// Hz; one step of ftw is 44100/4096 ≈ 10.8 Hz.
	    			ftw=Math.round((float)freq*table_size/write_samplerate);
	    			freq_update=false;
	    			set_fr_set_flag=true;
    			}
    			for(int i=0;i!=output_s.length;i+=2){
    				
    				// Wraps the index back into 0..4095 before it is used; one subtraction is
    				// enough while ftw is below table_size.
    				if(phase_acc > phase_top) phase_acc-=table_size;
    				
    				tmp=sin_table[phase_acc];
    				output_s[i]=tmp;
    				// Negating -32768 as a short wraps back to -32768, so that sample is inverted
    				// as 32767 instead.
    				if(tmp==Short.MIN_VALUE) output_s[i+1]=Short.MAX_VALUE;
    				else output_s[i+1]=(short)(-tmp);
    				
    				phase_acc+=ftw;
    				    				    				
    			}
    						
    			
    			// In stream mode this write blocks until the data is queued, so the flag below is
    			// raised only after a full buffer at the new frequency has been handed over.
    			audioTrack.write(output_s,0, output_s.length);
    			if(set_fr_set_flag){
    				set_fr_set_flag=false;
    				is_freq_set.compareAndSet(false, true);
    			}
				
				
    		}
    		audioTrack.stop();
    	}
    };
    
    /**
     * gen_stop joins any running generator and nulls gen_thread, so the check below always passes
     * and exactly one generator thread runs afterwards.
     */
    private void gen_start(){
    	gen_stop();
    	if(gen_on==false || gen_thread==null){
    		gen_on=true;
    		gen_thread=new Thread(play_thread);
    		gen_thread.start();
    	}
    }
    
    /**
     * Clearing gen_on ends the play loop after its current buffer; join waits for
     * audioTrack.stop().
     */
    private void gen_stop(){
    	gen_on=false;
    	
    	try {
    		if(gen_thread!=null)
    			gen_thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	gen_thread=null;
    	Log.i("Calibrator:gen_stop()", "gen stopped");
    }
    
    /**
     * Clears any earlier abort and runs the search on its own thread; the result comes only
     * through the Handler.
     */
    public void start(){
    	abortCallib(false);
    	callib_thread=new Thread(callib_t);
    	callib_thread.start();
    }
    
    /**
     * Blocks until the calibration thread ends, which may include several pending probes of about
     * 600 ms each.
     */
    public void abort(){
    	abortCallib(true);
    	try {
    		if(callib_thread!=null)
    			callib_thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	callib_thread=null;
    	Log.i("Calibrator.java:abort()","callib aborted");
    }
    
    public void stop(){
    	abort();
    	gen_stop();
    }
    
    /**
     * The track is only stopped by the generator thread, so it must be released here once playback
     * has ended.
     */
    public void release(){
    	if(audioTrack!=null)
    	{
	    	audioTrack.release();
	    	audioTrack=null;
    	};
    	System.gc();
    }
    
	
    private Runnable callib_t=new Runnable() {
		private FreqDetector fdetect;
		private int buff_size_in_shorts;
		private short[] in_samples;
		// Settling time after a new frequency before audio is sampled.
		private int freq_set_delay_ms=600;
				
		// allpoints keeps every probed grid frequency in ascending order; points receives only the
		// midpoints added in the current pass.
		public List<Integer> allpoints=new ArrayList<Integer>();
    	public List<Integer> points=new ArrayList<Integer>();
    
    	private int iter=0;
    	
    	// Returns true when the detector finds the counter's low-power meander, that is, when the
    	// tone at this frequency does not power the counter.
    	public boolean low_power_check(int freq){
				setFreq(freq);
				// Polls every millisecond until the generator has written a buffer at the new
				// frequency.
				while(is_freq_set.get()==false){
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(freq_set_delay_ms);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				recorder.read(in_samples, 0, in_samples.length);
				// The second read overwrites the first, so only the later buffer reaches the
				// detector.
				recorder.read(in_samples, 0, in_samples.length);
				int measured_freq=fdetect.detect(in_samples,0.5f);
				Log.i("lpr_check", "f="+Integer.toString(freq)+"  measured="+Integer.toString(measured_freq));
				return measured_freq!=0;
    	}
    	
    	// inserts the midpoints between neighbouring points into points and returns them in answ_points
    	public void divide(List<Integer> points, List<Integer> answ_points){
    		answ_points.clear();
    		int size=points.size();
    		
    		// Example: [11000,16000] gives answ_points [13500] and points [11000,13500,16000].
    		// Lists with fewer than two points are left unchanged.
    		if(size==2){
	    			int upfr=points.get(1);
	    			int lowfr=points.get(0);
	    			int avgfr=(upfr+lowfr)/2;
	    			answ_points.add(avgfr);
	    			points.add(1, avgfr);
    			
    		} else 
    		if(size>2){
    				
	    			// Example: [11000,13500,16000] gives midpoints 12250 and 14750, and points
	    			// becomes [11000,12250,13500,14750,16000].
	    			int temp[]=new int[size-1];
					for(int i=0;i!=size-1;i++){
		    			int upfr=points.get(i+1);
		    			int lowfr=points.get(i);
		    			int avgfr=(upfr+lowfr)/2;
		    			answ_points.add(avgfr);
		    			
		    			temp[i]=avgfr;
		    		}

					int cnt=1;
					for (int i=0;i!=size-1;i++){
						// Each insertion shifts the later elements by one, so the next gap starts
						// two places further on.
						points.add(cnt,temp[i]);
						cnt+=2;
					}
    			
    		}
    	}
    	
    	// Returns middle_freq when both bounds already work or the search is aborted, the average
    	// of the working frequencies once two are found, and 0 when seven passes find none. iter
    	// only counts probes for the log.
    	public int calc_freq(){
    		List<Integer> works=new ArrayList<Integer>();
    		boolean low_power_l=true;
    		boolean low_power_u=true;
    		int freq_l=0;
    		int freq_u=0;
    		
    		boolean low_power_r=true;
    		boolean low_power_rt=true;
    		boolean check_l=true;
    		boolean check_u=true;
    		iter=0;
    		
    		low_power_l=low_power_check(low_freq);
			low_power_u=low_power_check(up_freq);
			iter+=2;
			
			// Neither bound shows the meander, so the whole range works and the centre is taken.
			if(low_power_u==false && low_power_l==false){
				return middle_freq;
			}
    		
    		works.clear();
    		
	    		
		    		allpoints.clear();
		    		points.clear();
		    		allpoints.add(low_freq);
		    		allpoints.add(middle_freq);
		    		allpoints.add(up_freq);
		    		// Each pass halves every gap: allpoints grows 3, 5, 9, …, 257, and points
		    		// holds 2, 4, …, 128 new frequencies.
		    		int func_calls=7;
		    		for(int it=0;it!=func_calls;it++){
		    			if(isCallibAborted())
		    				return middle_freq;
		    			divide(allpoints,points);
		    			int size=points.size();
		    			if(size!=2){
			    			low_power_r=true;
			    			low_power_rt=true;
			    			check_l=true;
			    			check_u=true;
			    			// check the new points from the middle outwards
			    			for(int i=0;i!=size/2;i++){
			    				// Pairs the new points from the centre outwards, e.g. on a 4-point
			    				// pass first points[1] and points[2], then points[0] and
			    				// points[3].
			    				freq_l=points.get(size/2-1-i);
			    				freq_u=points.get((size/2)+i);
			    				if(check_l) {
			    					low_power_r=low_power_check(freq_l);
			    					iter++;
			    				}
			    				if(check_u) {
			    					low_power_rt=low_power_check(freq_u);
			    					iter++;
			    				}
			    				
			    				if(low_power_r==false) {
			    					works.add(freq_l);
			    					// Once one side has a working frequency, only that side keeps
			    					// being probed, unless both sides work at the same step.
			    					check_u=false;
			    				}
			    				
			    				if(low_power_rt==false) {
			    					works.add(freq_u);
			    					check_l=false;
			    				}
			    				
			    				if(low_power_rt==false && low_power_r==false) {
			    					check_u=true;
			    					check_l=true;
			    				}
			    				
			    				int w_size=works.size();
			    				// Two working frequencies end the search with their integer
			    				// average.
			    				if(w_size>=2){
		    						int sum=0;
		    						for(int sz=0;sz!=w_size;sz++) sum+=works.get(sz);
		    						return sum/w_size;
			    				}
			    				
			    			}
		    			} else {
		    				// This branch handles the first pass, whose two midpoints are 12250
		    				// and 14750 with the defaults; a bound that already works leaves its
		    				// neighbouring midpoint unprobed.
		    				freq_l=points.get(0);
		    				freq_u=points.get(1);
		    				low_power_r=true;
		    				low_power_rt=true;
		    				if(low_power_l==true){
		    					low_power_r=low_power_check(freq_l);
		    					iter++;
		    				}
		    				if(low_power_u==true){
		    					low_power_rt=low_power_check(freq_u);
		    					iter++;
		    				}
		    				
		    				if( low_power_rt==false && low_power_r==false)
		    					return (freq_l+freq_u)/2;
		    				
		    				if(low_power_l==false && low_power_rt==false)
		    					return (low_freq+freq_u)/2;
		    				
		    				if(low_power_u==false && low_power_r==false)
		    					return (up_freq+freq_l)/2;

		    			}
		    		}
	    		

    		// 0 is the failure value that run() turns into MSG_CALLIB_FAILED.
    		return 0;
    	}
    	    	
		public void run(){
			
			points.clear();
			allpoints.clear();
			allpoints.add(low_freq);
    		allpoints.add(middle_freq);
    		allpoints.add(up_freq);

			int min_input_buff_size = AudioRecord.getMinBufferSize(read_samplerate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			
			Log.d("Calibrator", "minBuffSize(bytes)="+Integer.toString(min_input_buff_size)+"  FreqDetectorMinFrameSize(bytes)="+Integer.toString(FreqDetector.min_sample_count_in_shorts*2));
			
			// The capture buffer in bytes is raised to at least what FreqDetector needs for one
			// frame.
			if(min_input_buff_size<FreqDetector.min_sample_count_in_shorts*2) min_input_buff_size=FreqDetector.min_sample_count_in_shorts*2;
			
			// Frees a recorder left by an earlier run before replacing it.
			if(recorder!=null)
				recorder.release(); 
			
			recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, read_samplerate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, min_input_buff_size);
			
			// Bytes to 16-bit samples; the read buffer and the detector both use this frame size.
			buff_size_in_shorts = min_input_buff_size/2;
			in_samples=new short[buff_size_in_shorts];
			fdetect=new FreqDetector(buff_size_in_shorts);
			
			long t=System.currentTimeMillis();
						
			// Volume and tone are set first, and the 1.5 s pause lets the output start before
			// recording begins.
			setMaxVolume();
			setFreq(middle_freq);
			gen_start();
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			recorder.startRecording();
			
			int res_freq=calc_freq();
			long endtime=System.currentTimeMillis()-t;
			
			Log.d("Calibrator", "res_freq = "+Integer.toString(res_freq)+"  iter:"+Integer.toString(iter)+"  time:"+Long.toString(endtime)+" ms" );
			
			recorder.stop();
			recorder.release();
			gen_stop();
			
			// On failure the middle frequency is still sent as the message object, so the receiver
			// always gets a usable value.
			if(res_freq==0){
				h.sendMessage(h.obtainMessage(MSG_CALLIB_FAILED,middle_freq));
			} else{
				h.sendMessage(h.obtainMessage(MSG_CALLIB_COMPLETE,res_freq));
			}
				
		}
	};
}
