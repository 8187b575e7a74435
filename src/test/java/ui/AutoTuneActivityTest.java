/*
 * Drives the launcher activity through Host with a simulated counter. It covers the first-start
 * sound setup and its countdown, and the later connect screen with its buttons and licences
 * dialog. It also covers calibration that succeeds or fails depending on the counter's band,
 * stopping a running calibrator from another thread, and the demo start. first_start in the shared
 * preferences decides which screen a launch shows, and freq_auto is where calibration stores its
 * result.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.MainActivityTest.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.solsaren.dosimeter.Calibrator;
import com.solsaren.dosimeter.R;

import counter.Counter;
import services.AtomSimpleService;
import start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 1 to 3: the launcher screen's first and later starts, calibration with the counter, demo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Counter.Track.class)
public class AutoTuneActivityTest {
	private Host h;
	private Counter c;

	@Before
	public void setUp() {
		// Plugged in at speed 20 for every test; tests that need otherwise unplug it or change its
		// band.
		c = new Counter().plug();
		c.speed = 20;
		AtomSimpleService.demoMode = false;
		h = new Host(null);
	}

	@After
	public void tearDown() {
		h.close();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	/** Later start: the connect screen, then calibration from its button. */
	private Activity startCalibration() {
		// Clearing first_start skips the sound setup and goes to the connect screen.
		prefs().edit().putBoolean("first_start", false).commit();
		Activity a = h.launch();
		a.findViewById(R.id.start_callib_button).performClick();
		assertEquals(a.getString(R.string.callib_started_ata), text(a, R.id.autotune_activity_text_label));
		return a;
	}

	@Test
	public void firstStartSetsUpTheSoundThenLaterStartsOfferCalibrationDemoAndLicences() {
		// No first_start preference is stored yet, so the launch shows the sound setup screen.
		AudioManager am = (AudioManager) h.launch().getSystemService(Context.AUDIO_SERVICE);
		Activity a = h.topActivity();
		TextView b = a.findViewById(R.id.autotune_activity_sound_dlg_button);
		assertEquals(a.getString(R.string.autotune_activity_sound_dlg_text), text(a, R.id.autotune_activity_text_label));
		assertFalse(b.isEnabled());
		// The button starts disabled and shows a countdown, reading 4 or 5 at first depending on
		// timing.
		assertTrue(b.getText().toString().matches("[45]"));
		// After 2 s the countdown reads 2 or 3, and after a further 3.3 s it has ended and the
		// button is enabled.
		h.run(2000);
		assertTrue(b.getText().toString().matches("[23]"));
		h.run(3300);
		assertTrue(b.isEnabled());
		assertEquals(a.getString(R.string.autotune_activity_sound_dlg_button_text), b.getText().toString());
		// The volume is set low, so the click visibly raises it to the maximum.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		b.performClick();
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(a.getString(R.string.autotune_activity_next_button_text), b.getText().toString());
		// With the counter unplugged, Next leads to the connect screen.
		c.unplug();
		b.performClick();
		assertEquals(a.getString(R.string.connect_dosimeter_ata), text(a, R.id.autotune_activity_text_label));
		assertTrue(shown(a, R.id.start_callib_button));
		h.close();

		// The second launch skips the sound setup that the first run went through.
		c.plug();
		a = h.launch();
		assertEquals(a.getString(R.string.connect_dosimeter_ata), text(a, R.id.autotune_activity_text_label));
		assertFalse(shown(a, R.id.autotune_activity_sound_dlg_button));
		for (int id : new int[] {R.id.start_callib_button, R.id.demoButton, R.id.buy_now_button, R.id.youtube})
			assertTrue(shown(a, id));
		shadowOf(a).clickMenuItem(R.id.action_opensource_licenses);
		h.run(100);
		DialogFragment d = (DialogFragment) ((AppCompatActivity) a).getSupportFragmentManager().findFragmentByTag("LicensesDialog");
		assertTrue(d instanceof LicensesDialogFragment);
		assertTrue(d.getDialog().isShowing());
	}

	@Test
	public void calibrationStoresAFrequencyInsideTheCountersBandAndOpensTheMainScreen() {
		// A band of 12000 to 13000; the calibration must store a frequency within it.
		c.bandLow = 12000;
		c.bandHigh = 13000;
		startCalibration();
		// Waits up to 60 s for calibration to hand over to the main screen, which then starts the
		// service.
		assertTrue(h.runUntil(MainActivity.class, 60000) instanceof MainActivity);
		int f = prefs().getInt("freq_auto", 0);
		assertTrue("freq_auto " + f, f >= 12000 && f <= 13000);
		h.run(100);
		assertNotNull(h.service(AtomSimpleService.class));
	}

	/** The sweep tries all its tones here: about three minutes, at a fixed 600 ms a tone. */
	@Test
	public void stoppingARunningCalibrationReturns() throws InterruptedException {
		// A calibrator on the main looper and the real application, outside any activity.
		Calibrator cal = new Calibrator(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
		cal.start();
		Thread.sleep(500);
		// stop runs on its own thread, so a stop that never returns shows up as a live thread
		// after the 20 s join instead of hanging the test.
		Thread stop = new Thread(cal::stop);
		stop.start();
		stop.join(20000);
		assertFalse("stop waits forever", stop.isAlive());
		cal.release();
	}

	@Test
	public void calibrationFailureSaysSoAndOffersTheReportMail() {
		// With the band at 17000 to 18000 no frequency gets stored, and the loop waits up to 400 s
		// for the report button to appear.
		c.bandLow = 17000;
		c.bandHigh = 18000;
		Activity a = startCalibration();
		for (long end = System.nanoTime() + 400_000_000_000L; !shown(a, R.id.autotune_activity_send_report_button) && System.nanoTime() < end; )
			h.run(200);
		assertEquals(a.getString(R.string.callib_fail_ata), text(a, R.id.autotune_activity_text_label));
		// freq_auto stays unset and the launcher remains on top.
		assertTrue(prefs().getInt("freq_auto", 0) == 0 && a == h.topActivity());
		a.findViewById(R.id.autotune_activity_send_report_button).performClick();
		// The report button starts a chooser. The mail is its EXTRA_INTENT, a mailto URI whose
		// subject names the failure.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:support@mail.example?subject=Error:Callibration%20failed"));
	}

	@Test
	public void demoButtonOpensTheMainScreenWithDemoReadings() {
		prefs().edit().putBoolean("first_start", false).commit();
		Activity a = h.launch();
		c.unplug(); // the demo needs no counter
		a.findViewById(R.id.demoButton).performClick();
		MainActivity m = (MainActivity) h.runUntil(MainActivity.class, 5000);
		assertEquals(View.VISIBLE, m.findViewById(R.id.demoText).getVisibility());
		// After 3.5 s the main screen is still on top, the service runs and the time label has
		// moved past zero.
		h.run(3500);
		assertTrue(m == h.topActivity() && h.service(AtomSimpleService.class) != null);
		assertFalse("00:00:00".equals(text(m, R.id.time_label)));
	}
}
