/*
 * Developer screen that plays a sine tone through SineGen at a frequency picked on a seek bar,
 * between 11000 and 16000 Hz, and sets the music stream volume from a percentage kept in shared
 * preferences. A background ADC thread reads the microphone at 44100 Hz and can pass each block
 * through filtering, decimation, autocorrelation and normalisation. It posts the waveform, its
 * power and a detected frequency to the UI Handler under codes 0, 1 and 2. onStart builds and
 * starts a fresh thread, loads the saved settings and starts the tone; onStop ends and joins the
 * thread and releases the tone. The preference keys freq_auto, freq_fixed and max_volume_level
 * carry the chosen frequency and volume between runs.
 */
package ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solsaren.dosimeter.FreqDetector;
import com.solsaren.dosimeter.FreqDetectorNew;
import com.solsaren.dosimeter.FreqDetectorTest;
import com.solsaren.dosimeter.R;
import com.solsaren.dosimeter.SineGen;

import custom_views.SimpleGraph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ForDevActivity extends BaseActivity {

    private final String LOG_TAG = "ForDevActivity";
    /**
     * The seek bar range is mapped onto low_freq..high_freq, so these two bounds fix every
     * frequency the screen can set.
     */
    private final int high_freq = 16000;
    private final int low_freq = 11000;
    private int freq = 11000;
    private int write_samplerate = 44100;
    private Button ampl_decr, ampl_incr;
    private TextView ampl_label, label_freq;
    private SeekBar seekbar_coarse;
    private int input_buff_size_in_shorts;
    private int coarse_freq = 0;
    private AudioRecord recorder;
    private ADC adc;
    private SimpleGraph simpleGraph;
    private FreqDetector fd;
    private TextView fd_label, fLabel;
    private Handler h;
    private CheckBox auto_check_box,norm_checkbox,acf_checkbox,lpf_checkbox,decim_checkbox;
    private TextView label_version;
    private SharedPreferences sp;
    private ProgressBar progressBar;
    private AudioManager mAudioManager;
    private int max_volume = 0;
    private String str_ampl, str_freq;
    private int min_volume_percent = 40;
    private SineGen sineGen;

    /**
     * Runs on the thread that created h in onCreate, so the views are touched only there; the code
     * selects the payload type: 0 a float array, 1 the power, 2 the frequency.
     */
    Handler.Callback hc = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    simpleGraph.drawBuffer((float[]) msg.obj);
                    break;
                case 1:
                    fd_label.setText("power = " + msg.obj);
                    break;
                case 2:
                    fLabel.setText("f="+msg.obj);
                    break;
                default:
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.ForDevActivityTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.for_developers_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        max_volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        sp  = PreferenceManager.getDefaultSharedPreferences(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        label_version = (TextView) findViewById(R.id.version_label);
        // show app version
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        label_version.setText(" v" + pinfo.versionName + " c" + pinfo.versionCode);


        ampl_decr = (Button) findViewById(R.id.ampl_decr);
        ampl_incr = (Button) findViewById(R.id.ampl_incr);
        ampl_label = (TextView) findViewById(R.id.ampl_label);
        str_ampl = getResources().getString(R.string.fordev_amplitude);
        str_freq = getResources().getString(R.string.fordev_freq);

        seekbar_coarse = (SeekBar)findViewById(R.id.seekbar_coarse);
        progressBar = (ProgressBar) findViewById(R.id.freq_tune_lay_prg);
        // The bar's maximum is 16000 steps for a 5000 Hz span, so one step is 0.3125 Hz.
        seekbar_coarse.setMax(high_freq);


        auto_check_box = (CheckBox)findViewById(R.id.auto_checkbox);
        auto_check_box.setOnClickListener(checkBoxOnClick);

        label_freq = (TextView) findViewById(R.id.label_freq);

        simpleGraph = (SimpleGraph)findViewById(R.id.osc_view);
        fd_label = (TextView) findViewById(R.id.freqdet_label);

        lpf_checkbox = (CheckBox)findViewById(R.id.lpf_checkbox);
        norm_checkbox = (CheckBox)findViewById(R.id.norm_checkbox);
        acf_checkbox = (CheckBox)findViewById(R.id.acf_checkbox);
        decim_checkbox = (CheckBox)findViewById(R.id.decim_checkbox);
        fLabel = (TextView)findViewById(R.id.fLabel);

        // Each flag is written straight into the current ADC thread's field, and the thread reads
        // it on its next pass through the loop.
        acf_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adc.acf_on = isChecked;
            }
        });

        lpf_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adc.lpf_on = isChecked;
            }
        });

        norm_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adc.norm_on = isChecked;
            }
        });
        decim_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adc.decim_on = isChecked;
            }
        });

        int min_output_buff_size = AudioTrack.getMinBufferSize( write_samplerate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        Log.i("min_output_buff_size", Integer.toString(min_output_buff_size));


        SeekBar.OnSeekBarChangeListener listener_coarse = new SeekBar.OnSeekBarChangeListener() {

            // The frequency is saved as fixed only while automatic tuning is off, and only when
            // the drag ends, not on every step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(!auto_check_box.isChecked()){
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putInt("freq_fixed", freq);
                    ed.commit();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Scales progress to the 5000 Hz span and truncates; for example progress 8000 of
                // 16000 gives 0.5*5000 = 2500, so freq = 13500.
                coarse_freq = (int) (((float) progress / seekBar.getMax())*(high_freq - low_freq));
                freq = coarse_freq + low_freq;
                set_freq(freq);
                label_freq.setText(str_freq + " = " + Integer.toString(freq) + " Hz");
            }
        };
        seekbar_coarse.setOnSeekBarChangeListener(listener_coarse);

        h = new Handler(hc);



        sineGen = new SineGen(this);
        ampl_incr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSoundVolume(1);
            }
        });
        ampl_decr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSoundVolume(-1);
            }
        });
    }

    /**
     * Starts from the stored percentage, default 100, not from the stream's actual volume, adds d
     * and clamps to 0..100. The result is converted to a stream index, e.g. 50% with a maximum of
     * 15 gives (int)7.5 = 7, and is stored and returned.
     */
    private int setSoundVolume(int d){
        int curr_vol_percent = sp.getInt("max_volume_level", 100);
        int new_volume = curr_vol_percent + d;
        if(new_volume > 100)
            new_volume = 100;
        if(new_volume < 0)
            new_volume = 0;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int)(new_volume/100f*max_volume), 0);
        ampl_label.setText(str_ampl + " = " + new_volume + "%");
        sp.edit().putInt("max_volume_level",new_volume).commit();
        return new_volume;
    }


    @Override
         protected void onDestroy () {
        super.onDestroy();
        if(sineGen != null)
            sineGen.release();
    }


    /**
     * Mean square of the samples; an empty array gives 0/0, which is NaN.
     */
    private float power(float [] samples){
        float power = 0;
        for(int i=0;i!=samples.length;i++){
            power += samples[i]*samples[i];
        }
        return power/samples.length;
    }


    /**
     * terminate only clears the loop flag; join then waits for the current blocking read to return
     * and for run to stop and release the recorder. An interrupt is printed and the wait is
     * abandoned.
     */
    private void stopADC(){
        if(adc != null) {
            adc.terminate();
            try {
                adc.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dev_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch (id){
            case R.id.action_settings:
                Intent myIntent = new Intent(ForDevActivity.this, AdvancedPreferencesActivity.class);
                startActivity(myIntent);
                break;
            case R.id.action_screenshot:
                takeScreenshot();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Draws the content view into an ARGB bitmap the size of the view at this moment and writes it
     * as PNG under Pictures/Screenshots. The name has one-second resolution, so two shots in the
     * same second write to the same file. A directory that cannot be created shows up as an
     * IOException when the stream is opened.
     */
    private void takeScreenshot() {
        View view = getWindow().getDecorView().findViewById(android.R.id.content);
        if(view == null){
            view = this.findViewById(android.R.id.content).getRootView();
        }

        if(view == null){
            Toast.makeText(this, this.getString(R.string.take_screenshot_fail), Toast.LENGTH_LONG).show();
        }else{
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);


            String folder_name = "Screenshots";
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + folder_name;
            File outputDir = new File(path);
            outputDir.mkdirs();

            DateFormat df = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss");
            String filename = df.format(new Date()) + ".png";

            File newFile = new File(path + File.separator + filename);

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(newFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
                Toast.makeText(this, this.getString(R.string.take_screenshot_fail), Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, this.getString(R.string.take_screenshot_success) + folder_name + File.separator + filename, Toast.LENGTH_LONG).show();
        }
    }



    // поскольку именно также нужно вызывать из coarse freq
    private void set_freq(int freq) {
        // The single place that moves the field, the generator and the label together; both the
        // seek bar listener and loadSettings go through it.
        this.freq = freq;
        sineGen.setFreq(freq);
        label_freq.setText(str_freq + " = " + Integer.toString(freq) + " Hz");
    }


    /**
     * A Thread cannot be started twice, so each start builds a new ADC; its filter flags begin
     * false whatever the check boxes show.
     */
    @Override
    protected void onStart() {
        super.onStart();
        adc = new ADC(h);
        adc.start();
        loadSettings();

        sineGen.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopADC();
        sineGen.stop();
        sineGen.release();
    }


    /**
     * Stops capture and the tone, opens AutoTuneActivity and finishes this screen; onStop still
     * runs afterwards, and its join returns at once because the thread has already ended.
     */
    @Override
    public void onBackPressed() {
        // 1. останавливаем adc, генератор
        // 2. переходим в окно search freq
        stopADC();

        sineGen.stop();
        sineGen.release();
        Intent i = new Intent(this, AutoTuneActivity.class);
        startActivity(i);
        this.finish(); // END ACTIVITY!
    }



    private void setSeekbarValue(int freq) {
        // Inverse of the mapping in the seek bar listener, multiplied first so integer division
        // loses less; 13500 gives 16000*2500/5000 = 8000. setProgress also fires
        // onProgressChanged, which calls set_freq with the round-tripped value.
        int seekbar_pos = seekbar_coarse.getMax() * (freq - low_freq) / (high_freq - low_freq);
        seekbar_coarse.setProgress(seekbar_pos);
    }



    private boolean isValidFreq(int freq) {
        return (freq >= low_freq) && (freq <= high_freq);
    }

    // загрузка значений amp,частоты, автоматической настройки из настроечных
    private void loadSettings() {

        // setChecked does not fire the click listener, so checking the box here does not rewrite
        // the stored frequencies.
        auto_check_box.setChecked(true);

        // Zero means a key was never set or was cleared; a nonzero freq_auto wins over freq_fixed,
        // and only a fixed value unchecks the box.
        int freq_auto = sp.getInt("freq_auto", 0);
        int freq_fixed = sp.getInt("freq_fixed", 0);
        if(freq_auto != 0){
            setSeekbarValue(freq_auto);
            set_freq(freq_auto);
        }else if(freq_fixed != 0){
            setSeekbarValue(freq_fixed);
            set_freq(freq_fixed);
            auto_check_box.setChecked(false);
        }else if(freq_auto == 0) { // freq auto == 0, значит из автонастройки иди что-то не так
            set_freq(13500);
            setSeekbarValue(13500);
            auto_check_box.setChecked(true);
        }

        // The cap affects only the label; the stream volume is not set here.
        int ampl_percent = sp.getInt("max_volume_level",100);
        if(ampl_percent > 100)
            ampl_percent = 100;
        ampl_label.setText(str_ampl + " = " + ampl_percent + "%");
    }

    /**
     * Checking clears freq_fixed so the next loadSettings falls back to freq_auto or the default.
     * Unchecking clears freq_auto and stores the current freq as fixed.
     */
    private View.OnClickListener checkBoxOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox cb = (CheckBox)v;
            SharedPreferences.Editor editor = sp.edit();

            if(cb.isChecked()){ // если юзер хочет автонастройку при след запуске
                editor.putInt("freq_fixed", 0); // пишет что фикс freq = 0, фикс freq не используется
                editor.commit();
            }else { // если хочет фикс частоту
                editor.putInt("freq_auto", 0); // писать на freq auto 0, значит, фикс
                editor.putInt("freq_fixed", freq);
                editor.commit();
            }
        }
    };

    private class ADC extends Thread{
        // Raised from creation, so a terminate before run begins is kept.
        private volatile boolean adc_on = true;
        private short [] data;
        private FreqDetectorTest fdtest;

        public boolean lpf_on = false;
        public boolean norm_on = false;
        public boolean acf_on = false;
        public boolean decim_on = false;

        private Handler h;
        public ADC(Handler h){
            this.h = h;
        }
        public void terminate(){
            adc_on = false;
        }
        @Override
        public void run() {
            // getMinBufferSize returns bytes; halving gives 16-bit samples, raised if needed to
            // the count FreqDetectorTest requires, and the recorder is then given twice that many
            // bytes.
            int min_input_buff_size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // проверка на шортах, а не на байтах
            input_buff_size_in_shorts = min_input_buff_size/2;
            if(input_buff_size_in_shorts < FreqDetectorTest.getMin_sample_count_in_shorts()){
                input_buff_size_in_shorts = FreqDetectorTest.getMin_sample_count_in_shorts();
            }

            fdtest = new FreqDetectorTest(input_buff_size_in_shorts);
            FreqDetectorNew fdn = new FreqDetectorNew(input_buff_size_in_shorts);

            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,input_buff_size_in_shorts*2);
            data = new short [input_buff_size_in_shorts];
            float [] fdata = new float [input_buff_size_in_shorts];

            recorder.startRecording();
            while(adc_on){
                // Blocks until a block is filled; the returned count is not checked, so the whole
                // array is always processed.
                recorder.read(data, 0, data.length);
                for(int i=0;i!=data.length;i++){
                    // Maps 16-bit samples into [-1, 1); -32768 becomes exactly -1.
                    fdata[i] = data[i] / 32768f;
                }
                // Without the low-pass filter output and filtered are the same array as fdata, so
                // normalisation then rescales fdata in place.
                float [] output = fdata;
                float[] filtered = fdata;
                if(lpf_on) {
                    long start = System.nanoTime();
                    filtered = fdtest.iirFilt(fdata);
                    long end = System.nanoTime();
                    long microsec = (end - start)/1000;
                    Log.d(LOG_TAG,"Time = " + microsec + " us");
                    output = filtered;
                }
                // Power is taken before decimation, autocorrelation and normalisation, so those
                // options never change it.
                float power = power(filtered);

                // Decimation and autocorrelation act only when the low-pass filter is on.
                // Autocorrelation decimates the filtered block itself, so its result replaces any
                // decimated output.
                if(decim_on){
                    if(lpf_on) {
                        output = fdtest.decim(filtered);
                        Log.d(LOG_TAG,output.length + " ol" + filtered.length + " il");
                    }
                }

                if(acf_on){
                    if(lpf_on) {
                        output = fdtest.acf(fdtest.decim(filtered), fdtest.lags);
                    }
                }

                if(norm_on){
                    // Float.MIN_VALUE is the smallest positive float, so an all-zero block divides
                    // 0 by it and stays 0 instead of becoming NaN.
                    float max = Float.MIN_VALUE;
                    for(int i=0;i!=output.length;i++){
                        if(Math.abs(output[i]) > max)
                            max = Math.abs(output[i]);
                    }
                    for(int i=0;i!=output.length;i++){
                        output[i]/=max;
                    }
                }

                // Detection uses the raw short samples, so none of the check box options affect
                // the reported frequency.
                int freq = (int)fdn.detect(data);

                // The codes 0, 1 and 2 must match the cases in hc: a float array for the graph,
                // the power as a Float, and the frequency as an Integer.
                // A copy, as the next pass overwrites output while the graph may still draw it.
                h.sendMessage(h.obtainMessage(0, output.clone()));
                h.sendMessage(h.obtainMessage(1, power));
                h.sendMessage(h.obtainMessage(2, freq));
            }
            // Stop and release happen on this thread after the loop exits, which is why stopADC
            // joins before anything else goes on.
            recorder.stop();
            recorder.release();
        }
    }
}
