/*
 * Drives a diagnostic run of AudioRec and lets the user email the file it produces. The start
 * button checks that external storage is mounted and has at least AudioRec.need_memory_mb free,
 * then shows a progress bar that hcallback updates from AudioRec's messages. On completion the
 * file path is kept and the send button appears. The frequency given to AudioRec is reloaded from
 * preferences on every onStart, and the recorder is stopped and released on back and on destroy.
 */
package ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solsaren.dosimeter.R;

import dev.AudioRec;
import dev.AvailableSpaceHandler;

import java.io.File;

import util.DeviceInfo;

public class DebugActivity extends BaseActivity {

	public static final String LOG_TAG = DebugActivity.class.getSimpleName();

	private ProgressBar progressBar;
	private TextView textView;
	private TextView progressLabel;
	private Button startButton;
	private Button sendButton;
	private AudioRec audioRec;
	private Handler handler;
	private SharedPreferences sp;
	private String pathToFile;
	private int frequency;

	/**
	 * MSG_IO_ERROR carries errmsg, MSG_PROGRESS carries value as a percent, and MSG_COMPLETE
	 * carries the file path.
	 */
	private Handler.Callback hcallback = new Handler.Callback() {
		// Error and completion both bring back the start button labelled as restart. Only
		// completion reveals the send button, so the send handler is reachable only once
		// pathToFile is set.
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case AudioRec.MSG_IO_ERROR:
				String errmsg = message.getData().getString("errmsg");
				Toast.makeText(DebugActivity.this, errmsg, Toast.LENGTH_SHORT).show();
				startButton.setVisibility(View.VISIBLE);
				startButton.setText(R.string.debug_activity_restart);
				progressLabel.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				break;
			case AudioRec.MSG_PROGRESS:
				int value = message.getData().getInt("value");
				progressLabel.setText(value + "%");
				progressBar.setProgress(value);
				break;
			case AudioRec.MSG_COMPLETE:
				progressLabel.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				startButton.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.VISIBLE);
				pathToFile = message.getData().getString("path");
				startButton.setText(R.string.debug_activity_restart);
				Toast.makeText(DebugActivity.this, getResources().getString(R.string.debug_activity_complete), Toast.LENGTH_LONG).show();

				break;
			default:
				break;
			}
			return false;
		}
	};

	private OnClickListener onClickListener = new OnClickListener() {
		// Refuses to start without mounted external storage or with less free space than required;
		// e.g. 40 MB free against a need of 50 shows the no-memory toast and returns. Otherwise
		// progress is reset to 0%, and the start and send buttons are hidden so neither can be
		// pressed during the run.
		@Override
		public void onClick(View view) {
			String state = Environment.getExternalStorageState();
			if(!Environment.MEDIA_MOUNTED.equals(state)){
				Toast.makeText(DebugActivity.this, R.string.debug_activity_flash_unavailable, Toast.LENGTH_LONG).show();
			}else{
				if(AvailableSpaceHandler.getExternalAvailableSpaceInMB() < AudioRec.need_memory_mb){
					Toast.makeText(DebugActivity.this, R.string.debug_activity_no_memory, Toast.LENGTH_LONG).show();
					return;
				}
				startButton.setVisibility(View.GONE);
				progressLabel.setText("0%");
				progressLabel.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.GONE);
				audioRec.start();
			}
		}
	};

	private OnClickListener sendEmailOnclick = new OnClickListener() {
		// Attaches the recorded file through a file Uri built from pathToFile. The body holds the
		// app version when the package lookup succeeds, followed by the device model.
		@Override
		public void onClick(View view) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("vnd.android.cursor.dir/email");
			String to[] = {"diagnostics@mail.example"};
			emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pathToFile)));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "AtomSimple diagnostics");
			PackageInfo pinfo = null;
			try {
				pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG, Log.getStackTraceString(e));
			}
			String text = "";
			if (pinfo != null) {
				text = "App version: v" + pinfo.versionName + " c" + pinfo.versionCode;
			}
			text = text + "\r\nModel: " + DeviceInfo.getDeviceName();
			emailIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.debug_activity);
		sendButton = (Button)findViewById(R.id.button2);
		sendButton.setOnClickListener(sendEmailOnclick);
		startButton = (Button) findViewById(R.id.button);
		startButton.setOnClickListener(onClickListener);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		textView = (TextView) findViewById(R.id.textView);
		progressLabel = (TextView) findViewById(R.id.progressLabel);

		// The Handler is created on the main thread, so messages AudioRec sends through it are
		// handled where the views may be touched.
		handler = new Handler(hcallback);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		audioRec = new AudioRec(DebugActivity.this, handler);
		startButton.setText(R.string.debug_activity_start_diag);
		sendButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		progressLabel.setVisibility(View.GONE);
	}

	/**
	 * Reloading on each onStart means a frequency stored since the last visit is applied when the
	 * screen comes back.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		loadSettings();
	}

	/**
	 * freq_auto wins, then freq_fixed, then 13500; 0 counts as unset for both, so e.g. freq_auto 0
	 * and freq_fixed 14000 gives 14000.
	 */
	private void loadSettings(){
		int freq_auto = sp.getInt("freq_auto", 0);
		int freq_fixed = sp.getInt("freq_fixed", 0);
		if (freq_auto != 0) {
			frequency = freq_auto;
		} else if (freq_fixed != 0) {
			frequency = freq_fixed;
		} else {
			frequency = 13500;
		}
		audioRec.setFrequency(frequency);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The recorder is stopped before it is released, here and in onBackPressed.
		audioRec.stop();
		audioRec.release();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean flag;
		switch (id) {

		// The up arrow behaves like back, so it also releases the recorder and goes to
		// AutoTuneActivity.
		case android.R.id.home:
			onBackPressed();
			flag = true;
			break;

		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	@Override
	public void onBackPressed() {
		audioRec.stop();
		audioRec.release();
		Intent i = new Intent(DebugActivity.this, AutoTuneActivity.class);
		startActivity(i);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Both volume keys are consumed, so the volume cannot be changed from this screen.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return true;
		return super.onKeyDown(keyCode, event);
	}

}
