/*
 * Measures radiation by playing a sine tone through a SineGen at a configured frequency while a
 * worker thread records one-second 44.1 kHz audio frames. Each frame is passed to a FreqDetector
 * and then through a band-stop filter centred on that tone, and filter peaks on the dominant
 * polarity are counted as pulses. Running totals feed a cumulative measurement reading and a
 * sliding search reading, which are corrected, converted to urh values and broadcast locally as
 * one Intent per frame. loadSettings must run before start, because the worker reads the stored
 * preferences and the filter it builds; stop joins the worker, which releases the recorder itself.
 */
package com.solsaren.dosimeter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import biz.source_code.dsp.filter.FilterPassType;
import biz.source_code.dsp.filter.IirFilter;
import biz.source_code.dsp.filter.IirFilterCoefficients;
import biz.source_code.dsp.filter.IirFilterDesignExstrom;

/**
 * Public methods run on the caller's thread, while the counters below are read and written only
 * inside the recording thread, except in the constructor.
 */
public class Dosimeter implements IDosimeter {

    private final String LOG_TAG = Dosimeter.class.getSimpleName();
    /**
     * Volatile because the recording loop polls it on its own thread and stops after the current
     * frame once it is cleared.
     */
    private volatile boolean recorder_on;
    /**
     * Set by reset() on any thread and consumed at the top of the next loop iteration, so the
     * counters are cleared only on the worker thread.
     */
    private volatile boolean reset_request;
    /**
     * Seconds of frames actually counted; low-power frames and the frame skipped after them add
     * nothing.
     */
    private float totalTimeMeas;
    private float totalTimeSearch;
    private int totalPulses;
    /**
     * Counts frames since the last reset while start_delay is set, so that measurement output can
     * be suppressed.
     */
    private int start_delay_cnt;
    private int start_delay_cnt_search;
    private boolean start_delay;
    private boolean start_delay_search;

    private final int readSampleRate = 44100;
    private int stream_max_volume_level;

    /**
     * Counts frames, not seconds; each frame is one second long, so graphUpdatePeriod works out in
     * seconds.
     */
    public float graphUpdatePeriodCounter = 0f;
    public int graphUpdatePeriod = 2; // in sec

    /**
     * Static, so the tuning values are shared by every Dosimeter instance and are rewritten by
     * each loadSettings call.
     */
    private static class Constants {
        public static float AT; // artifical threshold
        public static int MAX_VOLUME;
        public static float MIN_DELTA;
        public static float K;
        public static float NF;
        public static float TAU; //sec

        public static float MIN_PKH;

        public static int frequency;

        public static boolean searchModeAlt = false;
    }



    public static final String EXTRA_ERROR_MEASURE = "errorm";
    public static final String EXTRA_URH_MEASURE = "urhm";
    public static final String EXTRA_ERROR_SEARCH = "errors";
    public static final String EXTRA_URH_SEARCH = "urhs";

    public static final String EXTRA_TIMEH = "timeh";
    public static final String EXTRA_TIMEM = "timem";
    public static final String EXTRA_TIMES = "times";

    public static final String EXTRA_DOSA_MEAS = "edmeas";
    public static final String EXTRA_PULSES_MEAS = "pulses_meas";
    public static final String EXTRA_HISTVAL = "histval";
    public static final String EXTRA_DOSA_SEARCH = "edsearch";
    public static final String EXTRA_DOSE = "dose";
    public static final String EXTRA_LOW_POWER = "lpwr";

    public static final String INTENT_ACTION_MEASURE_COMPLETE = "measurecomplete";

    private AudioManager mAudioManager;
    private Thread recordThread;
    private SineGen sineGen;
    private SharedPreferences sp;
    private float nakopDosaSearch;
    private float nakopDozaMeas;
    private AudioRecord recorder;
    /**
     * Holds the pulse count of each processed or low-power frame so the search reading can sum
     * over a variable number of recent frames.
     */
    private LimitedLIFOA<Integer> searchLifo;
    /**
     * Keeps its internal state between frames, so the filter runs continuously across frame
     * boundaries until setFreq replaces it.
     */
    private IirFilter iirfilter;
    private LocalBroadcastManager localBroadcastManager;


    private float urh_search_avg = 0f;

    public enum WorkMode {
        MEASURE,
        SEARCH
    }

    public Dosimeter(Context appContext) {
        recorder_on = false;
        reset_request = false;
        totalPulses = 0;
        totalTimeMeas = 0;
        totalTimeSearch = 0;
        start_delay_cnt = 0;
        start_delay_cnt_search = 0;
        start_delay = false;
        // The search delay is armed only here; resetNow re-arms only the measurement delay.
        start_delay_search = true;
        searchLifo = new LimitedLIFOA<>(100);

        sineGen = new SineGen(appContext);

        mAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        stream_max_volume_level = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        localBroadcastManager = LocalBroadcastManager.getInstance(appContext);

    }



    private boolean getRecorderState() {
        return recorder_on;
    }

    private void setRecorderState(boolean state) {
        recorder_on = state;
    }

    /**
     * Body of the recording thread; the fields below live for as long as this Dosimeter exists.
     */
    private Runnable read_thread = new Runnable() {
        private FreqDetector freqdet;
        // Set while low-power frames arrive, so that the first clean frame afterwards is
        // discarded.
        private boolean skip_frame = false;

        // Maps 16-bit PCM onto [-1, 1): -32768 becomes -1.0 and 16384 becomes 0.5. The loop runs
        // from in_offset up to the index given as length and writes out from 0.
        private void short_to_float_s(short[] in, float[] out, int in_offset, int length) {
            int cnt = 0;
            for (int i = in_offset; i != length; i++) {
                out[cnt++] = in[i] / 32768f;
            }
        }

        // Filters the samples and counts peaks on the dominant polarity
        public int calc_pulses(float[] samples) {
            float maxv = Float.MIN_VALUE;
            float minv = Float.MAX_VALUE;

            int pulses = 0;

            float val;
            float temp;

            for (int i = 0; i != samples.length; i++) {
                // First pass filters in place, clamps to [-1, 1] and finds the extremes that set
                // the polarity and threshold for the second pass.
                val = (float)iirfilter.step(samples[i]);

                if (val > 1.0f) {
                    val = 1.0f;
                }
                if (val < -1.0f) {
                    val = -1.0f;
                }

                samples[i] = val;

                if (val > maxv) {
                    maxv = val;
                }
                if (val < minv) {
                    minv = val;
                }
            }

            float val1 = Math.abs(maxv);
            float val2 = Math.abs(minv);

            float absmax;
            boolean search_max;

            // Pulses are counted only on the side with the larger excursion; on a tie the negative
            // side is used.
            if (val1 > val2){
                absmax = val1;
                search_max = true;
            } else {
                absmax = val2;
                search_max = false;
            }

            // The hysteresis scales with the frame's peak. With AT 0.6 and absmax 0.5 it is 0.3;
            // with absmax 0.2 it would be 0.12, so MIN_DELTA 0.15 is used instead.
            float delta = Constants.AT * absmax;
            if ( delta < Constants.MIN_DELTA) {
                delta = Constants.MIN_DELTA;
            }


            // Alternates between tracking a running maximum and a running minimum. An extreme is
            // confirmed once the signal moves back by more than delta, and then the search flips
            // direction.
            boolean lookformax = true;
            float mx = -10;
            float mn = 10;
            for (int i = 0; i != samples.length; i++) {

                temp = samples[i];

                if (temp > mx) mx = temp;
                if (temp < mn) mn = temp;

                if (lookformax) {
                    // Only a maximum above MIN_PKH is counted, and only when positive peaks
                    // dominate. The minimum tracking restarts from the current sample.
                    if (temp < mx - delta) {
                        if (search_max && mx > Constants.MIN_PKH) {
                            pulses++;
                        }
                        lookformax = false;
                        mn = temp;
                    }
                } else {
                    // Mirrors the maximum branch for negative peaks, counting by magnitude against
                    // MIN_PKH.
                    if (temp > mn + delta) {
                        if (!search_max && Math.abs(mn) > Constants.MIN_PKH) {
                            pulses++;
                        }
                        lookformax = true;
                        mx = temp;
                    }
                }
            }

            return pulses;
        }

        // An interrupt is only printed, so the wait still returns and the flag is not kept.
        private void sleep(long ms){
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Clears only the measurement accumulators and re-arms its start delay. The search history
        // and graph average are left untouched.
        private void resetNow() {
            nakopDozaMeas = 0.0f;
            start_delay_cnt = 0;
            start_delay = true;
            totalPulses = 0;
            totalTimeMeas = 0f;
        }

        public void run() {

            int lpr_show_cnt = 0;
            int lpr_timeout = 5;

            // 44100 shorts at 44100 Hz make each frame exactly one second, so measure_interval_s
            // is 1.0.
            final int record_buff_size_in_shorts = 44100;

            short[] data = new short[record_buff_size_in_shorts];
            float[] samples = new float[record_buff_size_in_shorts];

            freqdet = new FreqDetector(record_buff_size_in_shorts);

            float measure_interval_s = (float)record_buff_size_in_shorts / readSampleRate;

            // Create a new AudioRecord
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    readSampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    record_buff_size_in_shorts*2);

            // The recorder is created, started, stopped and released on this thread, and its
            // internal buffer is sized in bytes at two per short.
            recorder.startRecording();

            // Wait to record
            sleep(1500);
            // Waits 1.5 s after starting and then reads one frame that is discarded, so startup
            // audio never reaches the counters.
            recorder.read(data, 0, record_buff_size_in_shorts);

            while (recorder_on) {
                int radiation_pulses = 0;
                boolean low_power_flag = false;

                // Restores the configured music-stream volume on every frame, so the tone level
                // stays fixed even if the volume is changed elsewhere.
                int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (vol != Constants.MAX_VOLUME) {
                    setVolume(Constants.MAX_VOLUME);
                }

                if (reset_request) {
                    resetNow();
                    reset_request = false;
                }

                // Read data from AudioRecord
                recorder.read(data, 0, record_buff_size_in_shorts);

                // convert to normalized float
                short_to_float_s(data, samples, 0, data.length);

                // A nonzero result marks the frame as low power. It then contributes no pulses and
                // no time, but is still broadcast with zero pulses.
                int LPR = freqdet.detectF(samples, 0.6f);
                if (LPR != 0) {
                    skip_frame = true;
                    // Post-increment means the flag first appears on the seventh low-power frame;
                    // the count clears only on a counted frame.
                    if (lpr_show_cnt++ > lpr_timeout) {
                        low_power_flag = true;
                    }

                    Log.i(LOG_TAG, "Low power! LPR = " + LPR);
                } else {
                    // The first clean frame after low power is dropped without a broadcast and
                    // without an entry in searchLifo.
                    if (skip_frame) {
                        skip_frame = false;
                        continue;
                    }
                    lpr_show_cnt = 0;

                    radiation_pulses = calc_pulses(samples);

                    totalTimeMeas += measure_interval_s;
                }

                totalPulses += radiation_pulses;

                // If the pulse sum wraps negative, both the count and the time restart from zero.
                if (totalPulses < 0) {
                    totalPulses = 0;
                    totalTimeMeas = 0f;
                }

                int particles_meas = totalPulses;
                int particles_search = 0;

                // Example: 3725 s gives 1 h, 2 min and 5 s; hours wrap at 24.
                int timeh = (int) (totalTimeMeas / 3600) % 24;
                int timem = (int) (totalTimeMeas / 60) % 60;
                int times = (int) totalTimeMeas % 60;

                String smType;
                smType = sp.getString("search_mode_type", "20");

                int sm_N = 20;
                // A non-numeric preference leaves the target at 20 pulses.
                try {
                    sm_N = Integer.parseInt(smType);
                } catch  (Exception e) {
                }

                // Every frame that reaches here adds an entry, including low-power frames with
                // zero pulses, and each entry adds one interval of search time.
                searchLifo.add(radiation_pulses);
                int sz = searchLifo.size();
                int val = 0;
                int npulses = 0;
                totalTimeSearch = 0;

                // Sums entries from the highest index down until sm_N is reached. With sm_N 20 and
                // entries 8, 7, 6, it stops at 21 pulses over 3 s.
                for (int i = sz - 1; i > -1;  --i) {
                    val = searchLifo.get(i);
                    npulses += val;
                    totalTimeSearch += measure_interval_s;
                    if (npulses >= sm_N) {
                        particles_search = npulses;
                        break;
                    }
                }

                // If the target is never reached, all entries are used and the partial sum is
                // reported.
                if (particles_search == 0) {
                    particles_search = npulses;
                }

                float sigma_meas;
                if (particles_meas == 0) {
                    sigma_meas = -1f;
                } else {
                    // Relative statistical error in percent: 100 pulses give 10. A value of -1
                    // marks no data.
                    sigma_meas = (float)(100 / Math.sqrt(particles_meas));
                }

                float sigma_search;
                if (particles_search == 0) {
                    sigma_search = -1f;
                } else {
                    sigma_search = (float)(100 / Math.sqrt(particles_search));
                }

                float cps_meas;
                if (totalTimeMeas == 0f) {
                    cps_meas = 0;
                } else {
                    cps_meas = particles_meas / totalTimeMeas;
                }

                float cps_search;
                if (totalTimeSearch == 0f) {
                    cps_search = 0;
                } else {
                    cps_search = particles_search / totalTimeSearch;
                }

                // Non-paralysable dead-time correction: 2000 cps with TAU 1e-4 s becomes 2000 /
                // 0.8 = 2500 cps.
                if (cps_meas > 1000f) { // dead-time correction
                    cps_meas = cps_meas / (1.0f - cps_meas * Constants.TAU);
                }
                if (cps_search > 1000f) { // dead-time correction
                    cps_search = cps_search / (1.0f - cps_search * Constants.TAU);
                }

                float cpm_meas = (cps_meas * 60f) - Constants.NF; // cpm - Nf (shum counter cpm)

                if (cpm_meas < 0f) cpm_meas = 0f;

                float cpm_search = (cps_search * 60f) - Constants.NF; // cpm - Nf (shum counter cpm)
                if (cpm_search < 0f) cpm_search = 0f;

                // Example: 5 cps is 300 cpm, minus NF 6 gives 294, and 294 × 60 / 78 ≈ 226.
                float urh_meas = (cpm_meas * 60f) / Constants.K;
                float urh_search = (cpm_search * 60f) / Constants.K;
                if (start_delay) {
                    // Post-increment suppresses the first six frames after a reset; the seventh
                    // clears the delay and is reported normally. The search error is hidden here
                    // as well.
                    if (start_delay_cnt++ < 6) {
                        urh_meas = 0f;
                        sigma_search = -1f;
                        sigma_meas = -1f;
                    } else {
                        start_delay = false;
                    }
                }

                // Same six-frame suppression for the search reading, but it happens only once per
                // instance.
                if (start_delay_search) {
                    if (start_delay_cnt_search++ < 6) {
                        urh_search = 0f;
                        sigma_search = -1f;
                    } else {
                        start_delay_search = false;
                    }
                }

                // Calculate average in graphUpdatePeriod time
                if (graphUpdatePeriodCounter < graphUpdatePeriod) {
                    urh_search_avg += urh_search;
                }

                float histval = -1;

                // With period 2, frames one and two are summed, the second frame emits their mean,
                // and the counter restarts. Other frames send -1 as histval, and a period of 1 or
                // less sends the current value on every frame.
                ++graphUpdatePeriodCounter;
                if (graphUpdatePeriodCounter >= graphUpdatePeriod) {
                    if (graphUpdatePeriod > 1) {
                        histval  = urh_search_avg / graphUpdatePeriod;
                    } else {
                        histval = urh_search;
                    }
                    urh_search_avg = 0.0f;
                    graphUpdatePeriodCounter = 0;
                }

                Intent resultIntent = createIntent(urh_meas, urh_search, sigma_meas, sigma_search, timeh, timem, times,
                        low_power_flag, totalPulses, histval);

                // Send broadcast
                localBroadcastManager.sendBroadcast(resultIntent);
            }
            // Reached only after recorder_on is cleared, so stop() can wait for it by joining the
            // thread.
            recorder.stop();
            recorder.release();
        }
    };

    @Override
    public void loadSettings(SharedPreferences sp) {
        // Kept for the recording loop, which reads the search target from it on every frame.
        this.sp = sp;
        int i_val;
        float f_val;

        // Percentage preferences become fractions, so 60 becomes 0.6.
        Constants.AT = sp.getInt("peak_thresh_auto", 60) / 100.0f;
        Constants.MIN_DELTA = sp.getInt("min_delta_perc", 15) / 100.0f;
        Constants.MIN_PKH = sp.getInt("min_peak_height", 0) / 100.0f;

        f_val = sp.getInt("K", 78);
        // A nonpositive K falls back to 78, since K divides the urh values.
        if (f_val <= 0f) f_val = 78f;
        Constants.K = f_val;

        f_val = sp.getInt("Nf", 6);
        if (f_val < 0f) f_val = 6f;
        Constants.NF = f_val;

        // Stored in microseconds: 100 becomes 1e-4 s.
        Constants.TAU = sp.getInt("tau", 100) / 1000000.0f;

        int freq_auto = sp.getInt("freq_auto", 0);
        int freq_fixed = sp.getInt("freq_fixed", 0);

        // An automatic frequency takes precedence over a fixed one; if both are 0, 13500 Hz is
        // used.
        i_val = 13500;
        if (freq_auto != 0) {
            i_val = freq_auto;
        } else if (freq_fixed != 0) {
            i_val = freq_fixed;
        }

        Constants.frequency = i_val;

        i_val = sp.getInt("max_volume_level", 100);
        // Percent of the device maximum, truncated: a maximum of 15 at 80% gives 12.
        Constants.MAX_VOLUME = (int)((float)i_val * stream_max_volume_level / 100.0f);

        Log.i(LOG_TAG, "stream volume = " + stream_max_volume_level + " MAX_VOLUME = " + Constants.MAX_VOLUME +
                        " K = " + Constants.K + "|NF = " + Constants.NF +
                        "|TAU = " + Constants.TAU + "|MIN_PKH = " + Constants.MIN_PKH +
                        "|AT = " + Constants.AT + "|MD = " + Constants.MIN_DELTA + "|freq = " + Constants.frequency);

        // Rebuilds the filter and retunes the generator together, so the stop band stays centred
        // on the played tone.
        setFreq(Constants.frequency);
    }

    @Override
    public void start() {
        // Does nothing while recording is already running.
        if (!recorder_on) {
            gen_start();
            recorder_start();
            // Requests a reset that the worker applies at the top of a loop iteration, arming the
            // measurement start delay.
            reset();
        }
    }

    @Override
    public void stop() {
        // The tone is stopped before the worker is joined.
        sineGen.stop();
        Log.i(LOG_TAG, "sinegen stopped ");
        // Blocks until the current frame finishes and the recorder is released.
        recorder_stop();
    }

    @Override
    public void reset() {
        reset_request = true;
    }

    @Override
    public void release() {
        if (sineGen != null) {
            sineGen.release();
        }

        // Only a hint to the runtime; collection is not guaranteed.
        System.gc();
    }

    @Override
    public void setGraphUpdatePeriod(int p) {
        // Restarts the averaging window so the next graph value covers a full new period.
        graphUpdatePeriod = p;
        graphUpdatePeriodCounter = 0;
        urh_search_avg = 0f;
    }

    private void createNotchFilter(int freq) {
        double sr = readSampleRate;
        double bandwidth = 1800.0;
        // Cutoffs are normalised by the sample rate: at 13500 Hz the stop band runs from
        // 12600/44100 ≈ 0.286 to 14400/44100 ≈ 0.327.
        double fcf1 = (freq - bandwidth / 2.0) / sr;
        double fcf2 = (freq + bandwidth / 2.0) / sr;
        IirFilterCoefficients filterCoefficients;
        int order = 2;
        filterCoefficients = IirFilterDesignExstrom.design
                (FilterPassType.bandstop, order, fcf1, fcf2);
        // Replaces the filter, dropping any state the previous one had built up.
        iirfilter = new IirFilter(filterCoefficients);
    }

    private void setFreq(int freq) {
        createNotchFilter(freq);
        sineGen.setFreq(freq);
    }

    private void setMaxVolume() {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, stream_max_volume_level, 0);
    }

    private void setVolume(int volume) {
        // Flags 0 changes the volume without showing the system volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private void recorder_start() {
        // The flag is set before the thread starts so that its loop condition holds from the first
        // check.
        if (!getRecorderState() || recordThread == null) {
            setRecorderState(true);

            recordThread = new Thread(read_thread);
            recordThread.start();
            recorder_on = true;
        }
    }

    private void recorder_stop() {
        recorder_on = false;
        try {
            if (recordThread != null) {
                // Waits for the loop to see the cleared flag and exit; an interrupt is only
                // printed, and the reference is cleared anyway.
                recordThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        recordThread = null;
        Log.i(LOG_TAG, "recorder stopped " + String.valueOf(getRecorderState()));
    }

    private void gen_start() {
        if (!sineGen.isRunning()) {
            sineGen.start();
            Log.i(LOG_TAG, "sinegen started ");
        } else {
            Log.i(LOG_TAG, "sinegen already running ");
        }

    }

    /**
     * Packs one frame's results under the EXTRA keys. The error arguments are the percentage
     * sigmas, with -1 meaning not available.
     */
    private Intent createIntent(float urhm, float urhs, float error_meas, float error_search, int timeh, int timem, int times,
                                boolean low_power, int pulses_meas, float histval) {

        Intent intent = new Intent(INTENT_ACTION_MEASURE_COMPLETE);
        intent.putExtra(EXTRA_URH_MEASURE, urhm);
        intent.putExtra(EXTRA_URH_SEARCH, urhs);
        intent.putExtra(EXTRA_ERROR_MEASURE, error_meas);
        intent.putExtra(EXTRA_ERROR_SEARCH, error_search);

        intent.putExtra(EXTRA_TIMEH, timeh);
        intent.putExtra(EXTRA_TIMEM, timem);
        intent.putExtra(EXTRA_TIMES, times);

        // True only after the low-power run has lasted long enough, as counted in the loop.
        intent.putExtra(EXTRA_LOW_POWER, low_power);

        intent.putExtra(EXTRA_PULSES_MEAS, pulses_meas);
        intent.putExtra(EXTRA_HISTVAL, histval);

        return intent;
    }

}
