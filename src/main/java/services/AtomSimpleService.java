/*
 * Runs one dosimeter, a demo or a real one depending on the static demoMode flag at creation, and
 * turns its "measurecomplete" local broadcasts into a bounded history of values, a status
 * notification, and threshold and low-power warnings that are throttled by counters. Clients that
 * bind to the service get the instance through LocalBinder. A ringing phone, an outgoing call,
 * unplugging the headset or the notification's turn-off action all lead to stopAll, which ends the
 * service. onCreate registers receivers and listeners that onDestroy must undo, and flags record
 * the ones that are registered only conditionally.
 */
package services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solsaren.dosimeter.DemoDosimeter;
import com.solsaren.dosimeter.Dosimeter;
import com.solsaren.dosimeter.IDosimeter;
import com.solsaren.dosimeter.Measurements;
import com.solsaren.dosimeter.R;
import com.solsaren.dosimeter.Units;

import ui.AutoTuneActivity;

import util.Formatter;

public class AtomSimpleService extends Service {
	/**
	 * DOS_ON_NOTIF_ID is shared by the foreground notification and updateNotification, so a status
	 * update replaces the content of the foreground notification.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final int WARNING_NOTIF_ID = 2;
	public static final int LOW_POWER_NOTIF_ID = 3;
	public static final int DOS_ON_NOTIF_ID = 4;
	final String LOG_TAG = "AtomSimpleService";
	private final IBinder binder = new LocalBinder();
	private IDosimeter dosimeter;

	private boolean vibro = false;
	private int warning_thresh_cpm = 0;
	private Units units = Units.URH;
	private Dosimeter.WorkMode displayMode = Dosimeter.WorkMode.SEARCH;
	/**
	 * While a condition persists, its warning fires once every 10 received broadcasts, not on
	 * every one.
	 */
	private final int vibrate_period = 10, low_pow_period = 10;
	private int vibrate_cnt = 0, low_pow_cnt=0;
	/**
	 * This is static so other classes can set it; it decides whether warnings and value updates go
	 * to notifications.
	 */
	public static boolean isActivityClosed = true;
	/**
	 * This is read only in onCreate, so changing it affects only a service instance created
	 * afterwards.
	 */
	public static boolean demoMode = false;
	private float warning_thresh_urh = 0;

	private Vibrator vib;
	public boolean isScreenVisible = true;
    public boolean isServiceForeground = false;
	public NotificationManager nm;
	private PendingIntent tapped;
	private PendingIntent stop_service;
    private long[] vib_pattern = new long[] { 0, 300, 100, 300 };
	private SharedPreferences sp;
	public static final String INTENT_ACTION_RESET_DOSIMETER = "resetDos";
	public static final String INTENT_ACTION_START_FOREGROUND = "startforegroud";
	private boolean headsetRcvRegistered = false;
	private boolean preferencesReceiverRegistered = false;
	

	private LocalBroadcastManager localBroadcastManager;

    /**
     * Static and capped at 100 entries, so the values outlive the service object; onDestroy and
     * reset clear it explicitly.
     */
    public static LimitedQueue<Float> history = new LimitedQueue<Float>(100);

	public int last_opened_screen = 0;
	/**
	 * broadcastFromDosimeter drops results while this is false, so measurements that arrive after
	 * stopAll are ignored.
	 */
	private static volatile boolean is_running = false;

	public Measurements last_meas;

	public void setGraphUpdatePeriod(int pu) {
		dosimeter.setGraphUpdatePeriod(pu);
	}

	public static boolean isRunning() {
		return is_running;
	}

	/**
	 * Only the "updatePeriod" key is handled, with 1 as the default; other preference changes are
	 * ignored here.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if("updatePeriod".equals(key)){
				dosimeter.setGraphUpdatePeriod(sp.getInt("updatePeriod", 1));
			}
        }
    };
	
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "AtomSimpleService ON CREATE");
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent nid = new Intent(this, AutoTuneActivity.class);
		tapped = PendingIntent.getActivity(this, 1, nid, PendingIntent.FLAG_UPDATE_CURRENT);
		// This broadcasts the same action that stopServiceReceiver listens for, so the
		// notification's turn-off button ends up in stopAll.
		stop_service = PendingIntent.getBroadcast(this, 0, new Intent("stopAtomSimpleService"), PendingIntent.FLAG_UPDATE_CURRENT);

        // The dosimeter must exist before loadSettings, setGraphUpdatePeriod and startDosimeter,
        // which all call into it.
        if(demoMode) {
			dosimeter = new DemoDosimeter(this);
		}
		else {
			dosimeter = new Dosimeter(this);
		}
        IntentFilter headset_filter = new IntentFilter();
        headset_filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // The headset receiver is registered only for the real device, and headsetRcvRegistered
        // lets onDestroy unregister it only when it was registered.
        if(!demoMode){
            registerReceiver(headset_receiver, headset_filter);
			headsetRcvRegistered = true;
        }
        registerReceiver(stopServiceReceiver, new IntentFilter("stopAtomSimpleService"));
        registerReceiver(screen_off_rcv, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(screen_on_rcv, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(outgoing_rcv, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        tm.listen(incoming_call_lst, PhoneStateListener.LISTEN_CALL_STATE);

		loadSettings();

		localBroadcastManager.registerReceiver(broadcastFromDosimeter, new IntentFilter("measurecomplete"));
		// The current period is applied once here, and the listener registered next handles any
		// later change.
		dosimeter.setGraphUpdatePeriod(sp.getInt("updatePeriod", 1));
		sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        preferencesReceiverRegistered = true;
        // This runs last, so is_running becomes true only after every receiver and setting is in
        // place.
        startDosimeter();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy");
		// The dosimeter is stopped before it is released.
		stopDosimeter();
        if(dosimeter != null) {
			dosimeter.release();
		}
		if(headsetRcvRegistered) {
            unregisterReceiver(headset_receiver);
            headsetRcvRegistered = false;
        }
		unregisterReceiver(stopServiceReceiver);
		unregisterReceiver(screen_off_rcv);
		unregisterReceiver(screen_on_rcv);
		unregisterReceiver(outgoing_rcv);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(incoming_call_lst, PhoneStateListener.LISTEN_NONE);
        if(preferencesReceiverRegistered){
            sp.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
            preferencesReceiverRegistered = false;
        }
        localBroadcastManager.unregisterReceiver(broadcastFromDosimeter);
        is_running = false;
        history.clear();
        stopForeground(true);
        nm.cancelAll();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent may be null, so both actions are checked only when one is present.
		if (intent != null) {
			if (INTENT_ACTION_RESET_DOSIMETER.equals(intent.getAction())) {
				dosimeter.reset();
			}

			if (INTENT_ACTION_START_FOREGROUND.equals(intent.getAction())) {
				runForeground();
			}
		}
		// START_NOT_STICKY means the system does not recreate the service on its own after killing
		// it.
		return START_NOT_STICKY;
	}

    /**
     * stopservice calls stopSelf, which leads to onDestroy, so stopDosimeter runs a second time
     * there.
     */
    private void stopAll(){
        sendBroadcast(new Intent("com.solsaren.dosimeter.CLOSE_APP"));
        stopDosimeter();
        stopservice();
        is_running = false;
    }

	public IBinder onBind(Intent intent) {
		return binder;
	}

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

	public class LocalBinder extends Binder {
		public AtomSimpleService getService() {
			return AtomSimpleService.this;
		}
	}

	/**
	 * Measure-mode values are used only when displayMode is MEASURE; otherwise the search values
	 * are shown. For example, an error of 4.25 gives "σ = ±4.3%", and an error of 0 or below gives
	 * "σ = ?".
	 */
	public void updateNotification(float urh_meas, float urh_search, float err_meas, float err_search) {
		String sigma = "";
		float urh = urh_search;
		float error = err_search;
		if (displayMode == Dosimeter.WorkMode.MEASURE) {
			error = err_meas;
			urh = urh_meas;
		}
		if (error > 0)
			sigma = "\u03C3 = \u00B1" + String.format("%3.1f", error) + "%";
		else
			sigma = "\u03C3 = ?";
		// Units are read from preferences again on every update, overriding any earlier setUnits;
		// any value other than "urh" selects USVH.
		if (sp.getString("units", "urh").equals("urh"))
			units = Units.URH;
		else
			units = Units.USVH;
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(Formatter.getResultString(urh, units, Dosimeter.WorkMode.SEARCH))
				.setContentText(sigma + " | " + Formatter.getModeName(displayMode))
				.setContentIntent(tapped)
				.addAction(android.R.drawable.ic_notification_clear_all,
                        getResources().getString(R.string.notif_turn_off_button_text), stop_service);
		Notification notif = mBuilder.build();
        nm.notify(DOS_ON_NOTIF_ID, notif);
	}

    public Notification createDosimeterOnNotif(boolean ticker) {
        // This cancels whatever is posted under the shared id; the notification it returns is
        // posted only when a caller passes it on, as runForeground does.
        nm.cancel(DOS_ON_NOTIF_ID);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.notif_tap_to_open_app))
                .setContentIntent(tapped)
                .addAction(android.R.drawable.ic_notification_clear_all,
                        getResources().getString(R.string.notif_turn_off_button_text), stop_service);
        if(ticker){
            mBuilder.setTicker(getResources().getString(R.string.notif_dos_in_background_ticker));
        }

        Notification notif = mBuilder.build();
        // Assigning the flags replaces the ones the builder set with FLAG_ONGOING_EVENT alone.
        notif.flags = Notification.FLAG_ONGOING_EVENT;

        return notif;
    }

	private void createWarningNotif(float urh, boolean vibrate) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_warn_r)
				.setTicker(getResources().getString(R.string.notif_thresh_exc_ticker))
				.setContentTitle(Formatter.getResultString(urh, units, Dosimeter.WorkMode.SEARCH))
				.setContentText(getResources().getString(R.string.notif_thresh_exc_text))
				.setLights(Color.RED, 400, 500).setContentIntent(tapped);
		if (vibrate)
			mBuilder.setVibrate(vib_pattern);
		nm.notify(WARNING_NOTIF_ID, mBuilder.build());
	}

	private void createLowPowerNotif(){
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_warn_o)
				.setTicker(getResources().getString(R.string.notif_low_power_ticker))
				.setContentTitle(getResources().getString(R.string.notif_low_power_title))
				.setContentText(getResources().getString(R.string.notif_low_power_text))
				.setVibrate(new long[]{0,100,85,100,85,100}).setLights(Color.YELLOW, 400, 500)
				.setContentIntent(tapped);

		nm.notify(LOW_POWER_NOTIF_ID, mBuilder.build());
	}

	private void loadSettings() {
		setWarningThresh(sp.getInt("w_thresh", 60));
		vibro = sp.getBoolean("vibro", false);
		dosimeter.loadSettings(sp);
	}

    private PhoneStateListener incoming_call_lst = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only RINGING stops the service; the off-hook and idle states are ignored.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    stopAll();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                default:
                    break;
            }
        }
    };
    private final BroadcastReceiver outgoing_rcv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopAll();
        }
    };

    private final BroadcastReceiver screen_off_rcv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isScreenVisible = false;
		}
	};

	private final BroadcastReceiver screen_on_rcv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isScreenVisible = true;
		}
	};

	private final BroadcastReceiver headset_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A state of 0 means unplugged; a missing extra also defaults to 0 and stops the
			// service.
			int state = intent.getIntExtra("state", 0);
            if(state == 0) {
                stopAll();
                is_running = false;
            }
		}
	};

    protected BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopAll();
        }
    };

    private BroadcastReceiver broadcastFromDosimeter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!is_running) {
                return;
            }
            float urh_meas = intent.getFloatExtra("urhm", 0);
            float urh_search = intent.getFloatExtra("urhs", 0);
            float err_meas = intent.getFloatExtra("errorm", 0);
            float err_search = intent.getFloatExtra("errors", 0);
            boolean low_power_flag = intent.getBooleanExtra("lpwr", false);
            // A missing value defaults to -1, and together with the 0.0001 cutoff, zero and
            // negative values never enter the history.
            float histval = intent.getFloatExtra("histval", -1f);
            if(histval > 0.0001) {
                history.add(histval);
            }
            // While the activity is open, createDosimeterOnNotif(false) only cancels the status
            // notification, because the notification it returns is discarded.
            if (isScreenVisible && isActivityClosed)
                updateNotification(urh_meas, urh_search, err_meas, err_search);
            else {
                if(!isActivityClosed){
                    createDosimeterOnNotif(false);
                }
            }

            // The threshold is cast to int, so any value below 1, for example 0.5, counts as
            // disabled.
            if ((int) (sp.getFloat("threshurh", 60)) > 0) { // threshold is
                // turned on
                if (urh_search > sp.getFloat("threshurh", 60)) {
                    // With a period of 10, the counter goes 0 (warn), 1 … 9, then 10 is reset to
                    // 0, so warnings fire on the 1st, 11th and 21st consecutive reading above the
                    // threshold.
                    if (vibrate_cnt == vibrate_period)
                        vibrate_cnt = 0;
                    if (vibrate_cnt == 0) {// vibrate a little bit (preventing
                        // ultimate vibration)
                        if (isActivityClosed)
                            createWarningNotif(urh_search, vibro);
                        // The device vibrates directly according to the stored preference,
                        // separately from the notification's vibration, which uses the vibro
                        // field.
                        if (sp.getBoolean("vibro", false))
                            vib.vibrate(vib_pattern, -1);
                    }
                    vibrate_cnt++;
                } else {
                    // Dropping below the threshold resets the counter, so the next crossing warns
                    // at once, and the warning is withdrawn.
                    vibrate_cnt = 0;
                    nm.cancel(WARNING_NOTIF_ID);
                }
            }
			// The low-power warning uses the same every-10th throttling, but only while the
			// activity is closed; otherwise it is cancelled and its counter reset.
			if(AtomSimpleService.isActivityClosed && low_power_flag){
				if (low_pow_cnt == low_pow_period)
					low_pow_cnt = 0;
				if (low_pow_cnt == 0) {
					createLowPowerNotif();
				}
				low_pow_cnt++;
			}
			else {
				nm.cancel(LOW_POWER_NOTIF_ID);
				low_pow_cnt = 0;
			}
		}
	};

	public void stopservice() {
        stopForeground(true);
        nm.cancelAll();
        // stopSelf triggers onDestroy, which unregisters the receivers and clears the history.
        stopSelf();
        is_running = false;
        Log.d(LOG_TAG, "Service stopped");
	}

	/**
	 * This clears both the dosimeter's accumulated state and the shared history queue.
	 */
	public void reset() {
		dosimeter.reset();
        history.clear();
	}

	public Units getUnits() {
		return units;
	}

	public void setWarningThresh(int thresh_cpm) {
		this.warning_thresh_cpm = thresh_cpm;
	}

	public void setUnits(Units un) {
		this.units = un;
	}

	public void setVibro(boolean vb) {
		this.vibro = vb;
	}

	private void startDosimeter() {
		setUnits(Units.URH);
		// When the preference is set, the service enters the foreground before measuring begins,
		// and is_running is set only after start returns.
		if(sp.getBoolean("work_foreground", false)) {
            runForeground();
        }
        dosimeter.start();
		is_running = true;

    }
	
	private void stopDosimeter() {
        // The last measurement is dropped so that readers do not see a stale value after stopping.
        last_meas = null;
        dosimeter.stop();
	}

	public void runForeground() {
        // The foreground notification carries the background ticker and the ongoing flag, under
        // the same id as the status notification.
        startForeground(DOS_ON_NOTIF_ID, createDosimeterOnNotif(true));
        isServiceForeground = true;
	}

}
