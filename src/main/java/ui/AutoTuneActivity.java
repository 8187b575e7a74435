/*
 * Runs the start screen that gets a device on the wired headset jack tuned before the measurement
 * screen opens. One state field, set only through act_setState, decides which buttons, label text
 * and progress bar show, and whether the Calibrator is started, stopped or aborted. On the very
 * first launch the user goes through a volume step (music volume set to maximum, with a countdown
 * on the button) and then into calibration. Later launches wait for the device, through a
 * headset-plug broadcast below API 20 or through the start button from API 20 on. A successful
 * calibration stores its value as freq_auto and hands over to MainActivity, which also opens
 * directly when a fixed frequency is saved or the service is already running.
 */
package ui;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solsaren.dosimeter.Calibrator;
import com.solsaren.dosimeter.R;

import services.AtomSimpleService;

import util.DeviceInfo;

public class AutoTuneActivity extends BaseActivity {

	private final String LOG_TAG = AutoTuneActivity.class.getSimpleName();

	/**
	 * Screen states; act_setState handles all of them except IDLE, which is only the value
	 * current_state holds before the first transition.
	 */
	private enum States {
		NON_CONN, 
		CONN, 
		CALLIB_FAIL, 
		CALLIB_OK, 
		SET_SOUND_SETTINGS, 
		SOUND_SETTINGS_SET_COMPLETE, 
		IDLE
	}

	private SharedPreferences sp;
	private ProgressBar progress_bar;
	private TextView text_label;
	private Button send_report_button;
	private Button sound_dlg_button;
	private Button startCallibButton;
	private Button demoButton;
	private Calibrator calibrator;
	private CountDownClock countDownClock;
	private LinearLayout buy_block;
	private Button buyNowButton;
	private States state = States.NON_CONN;
	/**
	 * Current screen state, written only by act_setState; the click handlers, the calibration
	 * callback, onRestart and the headset receiver read it to choose the next transition.
	 */
	private States current_state = States.IDLE;
	private AudioManager audioManager;
	private IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
	private PackageInfo packageInfo = null;
	/**
	 * Last known jack state: set true when a wired headset (or, in the receiver, one with a
	 * microphone) is seen and false on unplug; onRestart uses it to pick CONN or NON_CONN.
	 */
	private boolean dos_connected = false;
	private View parentLayout;
	/**
	 * Opens the measurement screen with the service's demo flag raised, without any jack check or
	 * calibration first.
	 */
	private OnClickListener demoBtn = new OnClickListener() {

		@Override
		public void onClick(View view) {
			AtomSimpleService.demoMode=true;
			openMeasureScreen();
		}
	};
	/**
	 * Opens the shop page in whatever app handles ACTION_VIEW for web addresses.
	 */
	private OnClickListener buy_now_ocl = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = "http://shop.example/";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	};
	private OnClickListener youtubeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/YOUR_CHANNEL_ID")));
		}
	};
	
	/**
	 * Manual start, reachable only from API 20 on, because NON_CONN shows this button only there.
	 * With a wired headset present it starts calibration; if a fixed frequency is saved,
	 * calibration is skipped and the measurement screen opens in non-demo mode.
	 */
	private OnClickListener startCallibOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(audioManager.isWiredHeadsetOn()){
				if(!isFreqFixed()) {
					act_setState(States.CONN);
				}else{
					AtomSimpleService.demoMode=false;
					openMeasureScreen();
				}
				
				
			}else{
				Toast toast =  Toast.makeText(AutoTuneActivity.this, getResources().getString(R.string.connect_dosimeter_ata), Toast.LENGTH_SHORT);
				
				// Without a headset the toast is pushed down to one and a half action-bar heights
				// from the top so it clears the bar; e.g. a 56 px bar gives an offset of 84 px,
				// and if the theme lacks actionBarSize the offset stays 0.
				TypedValue tv = new TypedValue();
				int abHeight = 0;
				
			    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			    {
			    	abHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
			    }
				
				toast.setGravity(Gravity.TOP, 0, (int)(abHeight * 1.5f));
				toast.show();
			}
			
			
		}
	};

	/**
	 * Set only where headSetStateReceiver is registered, so onDestroy unregisters it only when it
	 * was actually registered.
	 */
	private boolean isHeadStateReceiverRegistered = false; 

	/**
	 * Binds views and wires the buttons; the buy block and start button begin hidden until
	 * act_setState reveals them. The buy and video buttons are null-checked because the layout may
	 * lack them, while the others are assumed present.
	 */
	private void findViews(){
		progress_bar = (ProgressBar) findViewById(R.id.autotune_activity_progress_bar);
		text_label = (TextView) findViewById(R.id.autotune_activity_text_label);
		send_report_button = (Button) findViewById(R.id.autotune_activity_send_report_button);
		sound_dlg_button = (Button) findViewById(R.id.autotune_activity_sound_dlg_button);
		buy_block = (LinearLayout)findViewById(R.id.buy_atom_simple_block);
		buy_block.setVisibility(View.INVISIBLE);
		buyNowButton = (Button) findViewById(R.id.buy_now_button);
		if(buyNowButton != null)
			buyNowButton.setOnClickListener(buy_now_ocl);
		
		View youtubeBtn = findViewById(R.id.youtube);
		if(youtubeBtn != null)
			youtubeBtn.setOnClickListener(youtubeClick);
		
		startCallibButton = (Button)findViewById(R.id.start_callib_button);
		startCallibButton.setVisibility(View.INVISIBLE);
		startCallibButton.setOnClickListener(startCallibOnClick);
		demoButton = (Button) findViewById(R.id.demoButton);
		demoButton.setOnClickListener(demoBtn);
		parentLayout = findViewById(R.id.parent);
		
	}

	/**
	 * Sets current_state first, then adjusts only the views each case names, so views a case
	 * leaves out keep whatever visibility an earlier state gave them.
	 */
	private void act_setState(States state){
		current_state = state;
		switch (state) {
		// Volume step done: the same button is relabelled for the next step, and its second press
		// is handled by the else branch of open_sound_dlg_button_OnClick.
		case SOUND_SETTINGS_SET_COMPLETE:
			progress_bar.setVisibility(View.INVISIBLE);
			send_report_button.setVisibility(View.INVISIBLE);
			sound_dlg_button.setText(getResources().getString(R.string.autotune_activity_next_button_text));
			sound_dlg_button.setVisibility(View.VISIBLE);
			break;
		case SET_SOUND_SETTINGS:
			startCallibButton.setVisibility(View.INVISIBLE);
			sound_dlg_button.setVisibility(View.INVISIBLE);
			progress_bar.setVisibility(View.INVISIBLE);
			send_report_button.setVisibility(View.INVISIBLE);
			text_label.setText(getResources().getString(R.string.autotune_activity_sound_dlg_text));
			// Five-second countdown ticking every second: the button is disabled and shows the
			// seconds left, then gets its label back and is re-enabled.
			countDownClock = new CountDownClock(5000, 1000,sound_dlg_button, getResources().getString(R.string.autotune_activity_sound_dlg_button_text));
			sound_dlg_button.setVisibility(View.VISIBLE);
			countDownClock.start();
			break;
		case NON_CONN:
			// Without a device the buy block is offered alongside the connect prompt.
			buy_block.setVisibility(View.VISIBLE);
			sound_dlg_button.setVisibility(View.INVISIBLE);
			send_report_button.setVisibility(View.INVISIBLE);
			progress_bar.setVisibility(View.INVISIBLE);
			text_label.setText(getResources().getString(R.string.connect_dosimeter_ata));
			// The start button appears only from API 20, where this screen registers no headset
			// receiver and calibration must be started by hand.
			if(Build.VERSION.SDK_INT>=20){
				startCallibButton.setVisibility(View.VISIBLE);
			}
			text_label.setVisibility(View.VISIBLE);
			// Falling back to NON_CONN aborts any calibration the calibrator still has under way.
			if(calibrator != null) calibrator.abort();
			break;
		case CONN:
			startCallibButton.setVisibility(View.INVISIBLE);
			buy_block.setVisibility(View.INVISIBLE);
			sound_dlg_button.setVisibility(View.INVISIBLE);
			send_report_button.setVisibility(View.INVISIBLE);
			text_label.setText(getResources().getString(R.string.callib_started_ata));
			text_label.setVisibility(View.VISIBLE);
			progress_bar.setVisibility(View.VISIBLE);
			// Entering CONN is what starts calibration; results come back through
			// callib_res_event.
			if(calibrator != null) calibrator.start();
			break;
		case CALLIB_FAIL:
			startCallibButton.setVisibility(View.INVISIBLE);
			sound_dlg_button.setVisibility(View.INVISIBLE);
			progress_bar.setVisibility(View.INVISIBLE);
			// Failure offers the report button so the user can mail device and app details.
			send_report_button.setVisibility(View.VISIBLE);
			text_label.setText(getResources().getString(R.string.callib_fail_ata));
			text_label.setVisibility(View.VISIBLE);
			break;
		case CALLIB_OK:
			sound_dlg_button.setVisibility(View.INVISIBLE);
			// Calibration is stopped here, before the callback releases the calibrator.
			if(calibrator != null) calibrator.stop();
			progress_bar.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.autotune_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the licenses item is handled here; every selection still goes on to the superclass.
		switch (item.getItemId()) {

		case R.id.action_opensource_licenses:

			displayLicensesDialogFragment();
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	private void displayLicensesDialogFragment(){
		LicensesDialogFragment dialog = LicensesDialogFragment.newInstance();
		dialog.show(getSupportFragmentManager(), "LicensesDialog");
	}


	/**
	 * MSG_CALLIB_COMPLETE means success and MSG_CALLIB_FAILED failure. Both expect an Integer in obj, or the cast
	 * throws.
	 */
	private Handler.Callback callib_res_event = new Handler.Callback() {
		// Success is ignored once the screen has fallen back to NON_CONN, so a late result after
		// unplugging does not open the measurement screen. Otherwise the value is saved as
		// freq_auto with a blocking commit before the calibrator is released and MainActivity
		// opens. Returning false lets the Handler's own handleMessage run afterwards.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case Calibrator.MSG_CALLIB_COMPLETE:
				if(current_state != States.NON_CONN){
					
					Log.i(LOG_TAG,"callib ok! "+((Integer) msg.obj).intValue());
					act_setState(States.CALLIB_OK);
					SharedPreferences.Editor ed = sp.edit();
					ed.putInt("freq_auto", (Integer) msg.obj);
					ed.commit();
					
					if(calibrator != null){
						calibrator.release();
					}
					AtomSimpleService.demoMode=false;
					openMeasureScreen();
				}
				break;
			case Calibrator.MSG_CALLIB_FAILED:
				// Failure is shown in any state, unlike success, which is dropped in NON_CONN.
				Log.i(LOG_TAG,"callib FAILED! "+((Integer) msg.obj).intValue());
				act_setState(States.CALLIB_FAIL);
				break;
			default:
				break;
			}
			return false;
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences and views must exist before act_setState runs. The calibrator's Handler is
		// built here on the main thread, so messages sent through it are handled on the UI thread.
		super.onCreate(savedInstanceState);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// If the package lookup fails, packageInfo stays null.
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle(R.string.app_name);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

		// Keeps the display on while the user waits for calibration.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.autotune_activity_youtube);
		findViews();
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		calibrator = new Calibrator(new Handler(callib_res_event), this);
		
		// first_start is cleared at once, so the sound step runs only on the very first launch
		// even if it is left midway.
		boolean first_start = sp.getBoolean("first_start", true); 
		if(first_start){
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("first_start", false);
			editor.commit();
			act_setState(States.SET_SOUND_SETTINGS);
		} else{
			Log.d(LOG_TAG,"LOG = "+Build.VERSION.SDK_INT);
			// Below API 20 the headset broadcast drives connection. From API 20 a running
			// AtomSimpleService sends the user straight to MainActivity, and the return skips the
			// NON_CONN setup.
			if(Build.VERSION.SDK_INT<20){
				registerReceiver(headSetStateReceiver, receiverFilter);
				isHeadStateReceiverRegistered = true;
			} else
				if(isMyServiceRunning(AtomSimpleService.class)){
					openMeasureScreen();
					return;
				}
			act_setState(States.NON_CONN);
			
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Consumes volume-down presses so the music volume cannot be lowered from this screen;
		// volume-up still passes through.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Matches running services by class name. From API 26 getRunningServices returns only the
	 * caller's own services, which still includes this app's service.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}


	
	private boolean isFreqFixed(){
		// A stored 0, or no entry at all, means no fixed frequency is set.
		int fixed_freq = sp.getInt("freq_fixed", 0);
		return (fixed_freq == 0 ? false : true);
	}

	
	/**
	 * Replaces this screen with MainActivity without a transition animation; finish keeps back
	 * from returning here.
	 */
	private void openMeasureScreen(){
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * The first press (any state but SOUND_SETTINGS_SET_COMPLETE) sets music volume to maximum and
	 * moves to the next step. The second press starts calibration if a wired headset is on;
	 * otherwise it drops to NON_CONN and, below API 20, registers the headset receiver.
	 */
	public void open_sound_dlg_button_OnClick(View v){
		if(current_state != States.SOUND_SETTINGS_SET_COMPLETE){
			int mv = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mv, 0);
			// At maximum volume the raise has no further effect, but FLAG_SHOW_UI makes the system
			// volume panel appear so the user sees the level.
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			act_setState(States.SOUND_SETTINGS_SET_COMPLETE);
		} else {
			if(current_state == States.SOUND_SETTINGS_SET_COMPLETE){
				if(audioManager.isWiredHeadsetOn()){
					dos_connected = true;
					act_setState(States.CONN);
				} else {
					if(Build.VERSION.SDK_INT<20){
						registerReceiver(headSetStateReceiver, receiverFilter);
						isHeadStateReceiverRegistered = true;
					}
					
					act_setState(States.NON_CONN);
				}
			}
		}
	}

	/**
	 * Builds a mailto URI by hand with device name, Android build fields and app version in the
	 * body, then opens a chooser; spaces are turned into %20 after the string is assembled.
	 */
	public void send_report_button_OnClick(View v){
		StringBuffer buffer = new StringBuffer();
		buffer.append("mailto:");
		buffer.append("support@mail.example");
		buffer.append("?subject=");
		buffer.append("Error:Callibration failed");
		buffer.append("&body=");
		buffer.append("Device: "+DeviceInfo.getDeviceName()+"\r\n"+
						"Android: "+Build.VERSION.CODENAME+" "+Build.VERSION.INCREMENTAL+" "+Build.VERSION.RELEASE+"\r\n"+
						"App version: "+packageInfo.versionName+" c"+packageInfo.versionCode);
		String uriString = buffer.toString();
		uriString = uriString.replace(" ", "%20");
		startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse(uriString)), "Contact Developer"));
	}

	@Override
    protected void onRestart() {

        super.onRestart();
        // Coming back while the sound step is still showing moves on using the last known jack
        // state.
        if(current_state == States.SET_SOUND_SETTINGS){
        	if(!dos_connected){
        		act_setState(States.NON_CONN);
        	} else {
        		act_setState(States.CONN);
        	}
        }
        
    }

	/**
	 * Registered only below API 20. An unplug drops to NON_CONN, and a plug counts only when the
	 * microphone extra is 1. Calibration then starts unless a fixed frequency is saved or the
	 * service is running, in which case MainActivity opens. The NON_CONN and CONN moves are held
	 * back during the sound step; the hand-over to MainActivity is not.
	 */
	private BroadcastReceiver headSetStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Missing extras default to 0, which reads as unplugged and without a microphone.
			int state = intent.getIntExtra("state", 0);
			int microphone = intent.getIntExtra("microphone", 0);
			/*
			 * state = 0 when a headset is unplugged, state = 1 when one is plugged in;
			 * microphone = 1 when the plugged headset has a microphone.
			 * */
			if(state==0){
				dos_connected = false;
				if(current_state != States.SET_SOUND_SETTINGS){
					act_setState(States.NON_CONN);
					Log.i(LOG_TAG,"dos disconnected");
				}
			}
			if(state==1){
				
				if(microphone==1){
					dos_connected = true;
					if(!isFreqFixed() && !AtomSimpleService.isRunning()){
						if(current_state != States.SET_SOUND_SETTINGS) {
							act_setState(States.CONN);
							Log.i(LOG_TAG,"dos connected");
						}
					} else {
						Log.d(LOG_TAG,"freq fixed? = "+isFreqFixed()+" service running? = "+isMyServiceRunning(AtomSimpleService.class));
						AtomSimpleService.demoMode=false;
						openMeasureScreen();
					}
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only on API levels where registration can happen and only if the flag is
		// set, since unregistering an unregistered receiver throws IllegalArgumentException.
		if(Build.VERSION.SDK_INT<20)
			if(headSetStateReceiver != null && isHeadStateReceiverRegistered) unregisterReceiver(headSetStateReceiver);
	}


}
