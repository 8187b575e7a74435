/*
 * Simulates a dosimeter: a worker thread makes a random pulse count once a second and turns the
 * totals into dose rates, statistical errors and elapsed time for a whole-session measure and a
 * recent-window search. Each result is sent as a local broadcast INTENT_ACTION_MEASURE_COMPLETE
 * with the EXTRA_* values. loadSettings must run before start, since the worker reads sp and the
 * static Constants. reset() only sets a request flag, which the worker acts on at the top of its
 * next loop.
 */
package com.solsaren.dosimeter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class DemoDosimeter implements IDosimeter {
	private final String LOG_TAG = "Dosimeter";

	private float nakopDozaMeas, nakopDosaSearch;
	
	public final static String INTENT_ACTION_MEASURE_COMPLETE = "measurecomplete";
	public final static String EXTRA_URH_MEASURE = "urhm";
	public final static String EXTRA_URH_SEARCH = "urhs";
	public final static String EXTRA_ERROR_MEASURE = "errorm";
	public final static String EXTRA_ERROR_SEARCH = "errors";
	public final static String EXTRA_TIMEH = "timeh";
	public final static String EXTRA_TIMEM = "timem";
	public final static String EXTRA_TIMES = "times";
	public final static String EXTRA_DOSE = "dose";
	public final static String EXTRA_DOSA_MEAS = "edmeas";
	public final static String EXTRA_DOSA_SEARCH = "edsearch";
	public final static String EXTRA_LOW_POWER = "lpwr";
	public final static String EXTRA_PULSES_MEAS="pulses_meas";
	public final static String EXTRA_HISTVAL="histval";
	
	/**
	 * Counts seconds towards the next graph value; urh_search_avg sums the search rates over that
	 * window.
	 */
	public float graphUpdatePeriodCounter=0;
	public int graphUpdatePeriod=2;
	private float urh_search_avg=0;
	
	private SharedPreferences sp;
	private int totalPulses=0;
	private float totalTimeMeas=0;
	private float totalTimeSearch=0;
		 
	/**
	 * Written by callers and read by the worker, hence volatile; cleared only after the totals are
	 * reset.
	 */
	private volatile boolean reset_request=false; 
	
	private LocalBroadcastManager localBroadcastManager;
	private volatile boolean recorder_on = false;
	private Thread recordThread;
	private int start_delay_cnt=0;
	private int start_delay_cnt_search=0;
	private boolean start_delay=false;
	private boolean start_delay_search=true;
	/**
	 * Per-second pulse counts, read from the last index downward when forming the search window;
	 * built with a limit of 100.
	 */
	private LimitedLIFOA<Integer> searchLifo=new LimitedLIFOA<Integer>(100);
	
	/**
	 * Static, so the values from the latest loadSettings call hold for every instance.
	 */
	private static class Constants {
		public static float K; // counts-to-dose-rate coefficient
		public static float NF; // background counts per minute
		public static float TAU; // counter dead time, s
	}

	public enum WorkMode {
		MEASURE, SEARCH,
	}

	private boolean getRecorderState() {
		return recorder_on;
	}

	private void setRecorderState(boolean state) {
		recorder_on = state;
	}

	public DemoDosimeter(Context context) {
		localBroadcastManager=LocalBroadcastManager.getInstance(context);
	}

	@Override
	public void loadSettings(SharedPreferences sp) {
		this.sp= sp;
		// Stored as an int; any non-positive value falls back to 78, while NF falls back to 6 only
		// when negative, so zero background is allowed.
		float K = sp.getInt("K", 78);
		if (K <= 0)
			K = 78;
		Constants.K = K;

		float NF = sp.getInt("Nf", 6);
		if (NF < 0)
			NF = 6;
		Constants.NF = NF;

		// Stored in microseconds, so the default 100 becomes 0.0001 s.
		Constants.TAU = sp.getInt("tau", 100) / 1000000f;
	}

	@Override
	public void start() {
		if (!recorder_on) {
			recorder_start();
			// The reset request makes the worker clear the session totals on its first loop.
			reset();
		}
	}

	@Override
	public void stop() {
		recorder_stop();
	}

	@Override
	public void reset() {
		reset_request=true;
	}

	@Override
	public void release() {
	}

	private void recorder_start() {
		if (getRecorderState() == false || recordThread == null) {
			setRecorderState(true);
			recordThread = new Thread(read_thread);
			recordThread.start();
			recorder_on = true;
		}
	}

	@Override
	public void setGraphUpdatePeriod(int period) {
		graphUpdatePeriod = period;
		graphUpdatePeriodCounter=0;
		urh_search_avg=0;
		
	}

	/**
	 * join may block for about one second, the worker's sleep between intervals.
	 */
	private void recorder_stop() {
		recorder_on = false;
		try {
			if (recordThread != null)
				recordThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recordThread = null;

		Log.i(LOG_TAG, "recorder stopped "
				+ Boolean.toString(getRecorderState()));
	}

	private Runnable read_thread = new Runnable() {
		private boolean st_flag=false;
		
		// random number of simulated pulses for one interval
		public int calc_pulses(){
			int pulses=0;
			if(st_flag){
				st_flag=false;
				pulses=1;
			}else {
				float rand=(float)Math.random();
				if(rand>0 && rand<0.1 ){
					pulses=2;
				}else
				if(rand>0.1 && rand<0.5){
					st_flag=false;
					pulses=1;
				}else pulses=0;
			}
			
			return pulses;
		}
		
		// Clears only the session totals; the search history is kept.
		private void resetNow(){
			nakopDozaMeas = 0;
			start_delay_cnt = 0;
			start_delay = true;
			totalPulses = 0;
			totalTimeMeas = 0;
		}
		
		@Override
		public void run() {

			int record_buff_size_in_shorts = 44100;
			// 44100/44100 gives a 1 s interval, matching the sleep below.
			float measure_interval_s = record_buff_size_in_shorts / 44100f;

			while (recorder_on) {
				
				if(reset_request){
					resetNow();
					reset_request=false;
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				int pulses=calc_pulses();
				totalTimeMeas = totalTimeMeas + measure_interval_s;

				totalPulses = totalPulses + pulses;
				// An overflowed total restarts the session instead of going negative.
				if (totalPulses < 0) {
					totalPulses = 0;
					totalTimeMeas = 0;
				}
				
				int particles_meas = 0;
				int particles_search = 0;
				
				
				particles_meas = totalPulses;

				// Example: 3725 s gives 1 h 2 min 5 s; hours wrap after 24.
				int timeh = (int) (totalTimeMeas / 3600) % 24;
				int timem = (int) (totalTimeMeas / 60) % 60;
				int times = (int) (totalTimeMeas % 60);

				String smType=sp.getString(AppPrefs.PREF_SM_TYPE,"20");
				
				int numParticlesLimit=20;
				try {
					numParticlesLimit=Integer.parseInt(smType);
				} catch (Exception e){}
				
				searchLifo.add(pulses);
				
				int searchLifoSize=searchLifo.size();
				
				int searchLifoCounter=searchLifoSize-1;
				
				// sum the newest intervals until the particle limit is reached
				int totalParticlesSearch=0;
				totalTimeSearch=0;
				// Example: with a limit of 20 the newest counts are added one second at a time
				// until at least 20 pulses, so totalTimeSearch equals the number of seconds used.
				while(true){
					if (searchLifoCounter<0)
						break;
					totalParticlesSearch+=searchLifo.get(searchLifoCounter);
					totalTimeSearch+=measure_interval_s;
					searchLifoCounter--;
					if (totalParticlesSearch>=numParticlesLimit){
						particles_search=totalParticlesSearch;
						break;
					}
				}
				
				// If the limit is never reached, the sum of the whole history is used.
				if(particles_search==0)
					particles_search=totalParticlesSearch;

				float error_meas, error_search;// statistical error, %

				if (particles_meas == 0) {
					error_meas = -1;
				} else {
					// Relative error 100/√N, e.g. 25 pulses gives 20%; -1 marks no pulses yet.
					error_meas = (float) (100 / Math.sqrt(particles_meas));
				}

				if (particles_search == 0) {
					error_search = -1;
				} else {
					error_search = (float) (100 / Math.sqrt(particles_search));
				}

				float cps_meas, cps_search; // counts per second
				if (totalTimeMeas == 0)
					cps_meas = 0;
				else
					cps_meas = particles_meas / totalTimeMeas;

				if (totalTimeSearch == 0)
					cps_search = 0;
				else
					cps_search = particles_search / totalTimeSearch;

				// counter dead time correction
				if (cps_meas > 1000)
					cps_meas = cps_meas / (1 - Constants.TAU * cps_meas);
				if (cps_search > 1000)
					cps_search = cps_search
							/ (1 - Constants.TAU * cps_search);

				float cpm_meas, cpm_search; // counts per minute

				// Subtracts the background rate in counts per minute and clamps at zero.
				cpm_meas = cps_meas * 60 - Constants.NF;
				if (cpm_meas < 0)
					cpm_meas = 0;

				cpm_search = cps_search * 60 - Constants.NF;
				if (cpm_search < 0)
					cpm_search = 0;

				float urh_meas, urh_search;
				// Example: 3 counts/s gives 180 − 6 = 174 counts/min, and 174*60/78 ≈ 133.8 per
				// hour.
				urh_meas = cpm_meas * 60 / Constants.K;
				urh_search = cpm_search * 60 / Constants.K;

				float histval=-1;
				
				// histval stays -1 except once per period, when it carries the mean search rate;
				// with a period of 2 it is sent every second interval.
				if(graphUpdatePeriodCounter<graphUpdatePeriod)
					urh_search_avg+=urh_search;
				graphUpdatePeriodCounter++;
				
				if(graphUpdatePeriodCounter>=graphUpdatePeriod)
				{
					if(graphUpdatePeriod>1)
						histval=urh_search_avg/graphUpdatePeriod;
					else
						histval=urh_search;
					
					urh_search_avg=0;
					graphUpdatePeriodCounter=0;
				}

				// The demo always reports low power as false.
				Intent intent = createIntent(urh_meas, urh_search, error_meas,
						error_search, timeh, timem, times, false, totalPulses,histval);
				localBroadcastManager.sendBroadcast(intent);
			}
		}
	};

	private Intent createIntent(float urh_meas, float urh_search,
			float err_meas, float err_search, int timeh, int timem, int times,
			boolean low_power, int pulses_meas, float histval) {

		Intent intent = new Intent(INTENT_ACTION_MEASURE_COMPLETE);

		intent.putExtra(EXTRA_URH_MEASURE, urh_meas);
		intent.putExtra(EXTRA_URH_SEARCH, urh_search);
		intent.putExtra(EXTRA_ERROR_MEASURE, err_meas);
		intent.putExtra(EXTRA_ERROR_SEARCH, err_search);
		intent.putExtra(EXTRA_TIMEH, timeh);
		intent.putExtra(EXTRA_TIMEM, timem);
		intent.putExtra(EXTRA_TIMES, times);
		intent.putExtra(EXTRA_LOW_POWER, low_power);
		intent.putExtra(EXTRA_PULSES_MEAS, pulses_meas);
		intent.putExtra(EXTRA_HISTVAL, histval);

		return intent;
	}

}
