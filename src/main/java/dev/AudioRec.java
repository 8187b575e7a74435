/*
 * Records the microphone into a WAV file while a sineGen generator runs at the chosen frequency,
 * then zips the file and reports to a Handler. start launches a background ADCThread unless one is
 * still alive. The thread writes 70 one-second blocks, stops the generator for the final blocks,
 * and sends progress, error or completion messages. stop halts the generator, flags the thread and
 * waits for it to finish. If the thread is stopped or hits an I/O error, the partial WAV is
 * deleted and no completion message is sent. The thread reads frequency to build the file name, so
 * setFrequency should be called before start.
 */
package dev;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solsaren.dosimeter.SineGen;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import util.Zipper;

public class AudioRec {
    public static final String LOG_TAG = "AudioRec";

    /**
     * Message codes sent to the handler: MSG_IO_ERROR carries "errmsg", MSG_PROGRESS carries a
     * percent in "value", and MSG_COMPLETE carries the zip path in "path".
     */
    public static final int MSG_IO_ERROR = 0;
    public static final int MSG_PROGRESS = 1;
    public static final int MSG_COMPLETE = 2;

    /**
     * Number of loop blocks. Each block reads samplerate shorts, which is one second of mono
     * audio, so the recording is 70 seconds long.
     */
    private static final int record_duration = 70;
    /**
     * The generator is stopped once the block index passes 70 - 20 = 50. That covers blocks 51 to
     * 69, which is the last 19 seconds.
     */
    private static final int meandr_duration = 20;

    public static final float need_memory_mb = 15;
    private static final int samplerate = 44100;
    private ADCThread adcThread;
    private int frequency;
    private Handler handler;
    private SineGen sineGen;

    public AudioRec(Context context, Handler handler){
        this.sineGen = new SineGen(context);
        this.handler = handler;
    }


    /**
     * Stores the frequency for the file name and passes it on to the generator.
     */
    public void setFrequency(int frequency) {
        this.frequency = frequency;
        sineGen.setFreq(frequency);
    }


    /**
     * Returns false while a thread is still running. A finished thread is replaced by a new one.
     */
    public boolean start(){
        boolean ret;
        if (adcThread != null && adcThread.isAlive()){
            ret = false;
        }
        else {
            adcThread = new ADCThread(handler);
            adcThread.start();
            ret = true;
        }
        return ret;
    }


    /**
     * Returns true if no thread was ever started, or if a live thread was stopped and joined.
     * Returns false if the thread had already ended. The generator is stopped in every case.
     */
    public boolean stop(){
        sineGen.stop();
        if (adcThread != null){
            if (adcThread.isAlive()){
                adcThread.terminate();
                try {
                    adcThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else {
                return false;
            }
        }
        return true;
    }


    /**
     * Releases only the generator. The AudioRecord is released by the thread itself when it
     * finishes.
     */
    public void release(){
        if (sineGen != null)
            sineGen.release();
    }




    private class ADCThread extends Thread {
        /**
         * Volatile so that terminate, called from another thread, is seen by the loop. Errors also
         * set this flag so that the finally block deletes the file.
         */
        private volatile boolean stopped = false;
        private AudioRecord recorder;
        private int input_buff_size_in_shorts;
        private Handler handler;

        public ADCThread(Handler handler) {
            this.handler = handler;
        }

        public void terminate() {
            stopped = true;
        }


        @Override
        public void run() {
            super.run();

            // For example, frequency 1000 gives "<timestamp>_1000.wav" in the external storage
            // root.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss");
            String path = Environment.getExternalStorageDirectory()
                    + File.separator
                    + sdf.format(new Date())
                    + "_"
                    + Integer.toString(frequency)
                    + ".wav";


            WavFile wavFile = null;

            // One second of samples: 44100 shorts, which is 88200 bytes for the AudioRecord
            // buffer.
            input_buff_size_in_shorts = samplerate;
            int input_buff_size = input_buff_size_in_shorts * 2; // just for clients understanding

            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    samplerate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    input_buff_size
            );

            short[] data = new short[input_buff_size_in_shorts];
            recorder.startRecording();
            sineGen.start();
            try {
                // One second passes after recording and the generator start, before the WAV is
                // created. This second is not counted among the 70 blocks.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Log.i(LOG_TAG, path);

            try {
                int[] temp = new int[input_buff_size_in_shorts];
                // Header frame count: 44100 × 70 = 3,087,000 mono frames.
                long numFrames = (long) samplerate * record_duration;
                wavFile = WavFile.newWavFile(new File(path), 1, numFrames, 16, samplerate);
                for (int i = 0; i < record_duration ; i++){

                    // Остановка генерации.
                    if(i > record_duration - meandr_duration){
                        // Called on every iteration from block 51 onward, not just once.
                        sineGen.stop();
                    }

                    // Завершение потока. Временным хранилищем is dealed at Finally.
                    if (stopped) break;

                    // Непосредственно запись.
                    recorder.read(data, 0, data.length);

                    // Widens each short sample to int because writeFrames is given an int array
                    // here.
                    for(int j = 0; j < temp.length; j++){
                        temp[j] = data[j];
                    }

                    // Writes the full one-second block of 44100 frames.
                    wavFile.writeFrames(temp, temp.length);

                    // Отсылаем проценты выполнения UI.
                    Message msg = handler.obtainMessage(MSG_PROGRESS);
                    // Percent is i / 70 × 100, truncated. For example, i = 35 gives 50. The last
                    // value sent is 98 at i = 69, and completion is signalled by MSG_COMPLETE
                    // instead.
                    Bundle bndl = new Bundle();
                    bndl.putInt("value", (int)((float)i / record_duration * 100.0f));
                    msg.setData(bndl);
                    handler.sendMessage(msg);
                }
            }
            // Отработка ошибок ввода вывода.
            catch (WavFileException e) {
                // Reports the exception text to the UI and marks the run as stopped, so the
                // finally block deletes the file instead of zipping it.
                Log.e(LOG_TAG, Log.getStackTraceString(e));
                Message msg = handler.obtainMessage(MSG_IO_ERROR);
                Bundle bndl = new Bundle();
                bndl.putString("errmsg", e.getMessage());
                msg.setData(bndl);
                handler.sendMessage(msg);
                stopped = true;
            }

            // Непосредсвенно завершение процедуры.
            finally {

                // Закрываем файл
                if (wavFile != null)
                    try {
                        // Runs after a normal end, after a stop-triggered break and after a write
                        // error. A close failure also marks the run as stopped.
                        wavFile.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, Log.getStackTraceString(e));
                        Message msg = handler.obtainMessage(MSG_IO_ERROR);
                        Bundle bndl = new Bundle();
                        bndl.putString("errmsg", e.getMessage());
                        msg.setData(bndl);
                        handler.sendMessage(msg);
                        stopped = true;
                    }

                //Останавливаем запись
                recorder.stop();
                // The recorder is stopped and released before the file is deleted or zipped.
                recorder.release();
                // Если поток прерван из вне
                if(stopped) {
                    // Reached on an external stop or any I/O error. The caller gets no
                    // MSG_COMPLETE, and on an external stop it gets no message at all.
                    File f = new File(path);
                    if (f.exists()) {
                        f.delete();
                    }
                }

                // Закончили нормально
                else{
                    //Создаем .ZIP файл
                    final String out_filename = path + ".zip";
                    String[] files = {path};
                    // Archives the WAV as "<path>.zip", then deletes the uncompressed WAV.
                    Zipper.zip(files, out_filename);
                    new File(path).delete();

                    // Завершаем UI
                    Message msg = handler.obtainMessage(MSG_COMPLETE);
                    // The completion message gives the zip path, not the WAV path.
                    Bundle bndl = new Bundle();
                    bndl.putString("path", out_filename);
                    msg.setData(bndl);
                    handler.sendMessage(msg);
                }
            }

        }
    }




}
