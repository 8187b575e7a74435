/*
 * Drives the developer screen under Robolectric. Each test plugs a counter, builds a Host, and
 * reaches ForDevActivity through MainActivityTest's helpers, which open the main screen with a
 * stored fixed frequency of 13500 Hz and then tap the settings row. The first test moves the
 * frequency bar and toggles the auto box, checking the label and the stored keys, then reads the
 * detected tone and steps the amplitude. Another draws a one-sample buffer on SimpleGraph, and the
 * last opens the advanced settings from the menu and flips one stored boolean. tearDown closes the
 * Host so nothing started in one test outlives it.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.MainActivityTest.prefs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solsaren.dosimeter.R;

import counter.Counter;
import custom_views.SimpleGraph;
import services.AtomSimpleService;
import start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 11 and 12: the developer screen from the settings tab, and its advanced settings item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Counter.Track.class)
public class ForDevActivityTest {
	/**
	 * The Host that turns the main looper in real time and owns the activities and services the
	 * app starts; a new one is built for each test.
	 */
	private Host h;
	private Counter c;

	@Before
	public void setUp() {
		// The counter is plugged and its speed set before the Host exists, so the app finds it
		// from the first step.
		c = new Counter().plug();
		c.speed = 10;
		// demoMode is static and other tests turn it on; in demo mode the settings list leaves out
		// the developer link that open() taps.
		AtomSimpleService.demoMode = false;
		h = new Host(null);
	}

	@After
	public void tearDown() {
		// Host.close finishes every activity from the top down, destroys every service and idles
		// the looper.
		h.close();
	}

	private ForDevActivity open() {
		MainActivityTest.tapSetting(h, MainActivityTest.openMain(h), "pref_dev_activity");
		// Polls every 10 ms of real time for up to 5 s; runUntil returns whatever is on top, so a
		// wrong or null activity shows up in the assertion message.
		Activity a = h.runUntil(ForDevActivity.class, 5000);
		assertTrue(String.valueOf(a), a instanceof ForDevActivity);
		return (ForDevActivity) a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Drags the bar's thumb from the middle to x and lets go. */
	private void drag(View bar, float x) {
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		// Down at the bar's centre, then move and up at x, 50 ms apart on the event clock; x = 0
		// and x = width reach the two ends, read back as 11000 Hz and 16000 Hz.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		// 100 ms of real looper time lets the activity handle the events before the labels are
		// read.
		h.run(100);
	}

	@Test
	public void frequencyBarAutoBoxAmplitudeAndLiveLabels() {
		ForDevActivity d = open();
		View bar = d.findViewById(R.id.seekbar_coarse), box = d.findViewById(R.id.auto_checkbox);
		String freq = d.getString(R.string.fordev_freq), ampl = d.getString(R.string.fordev_amplitude);
		assertEquals(freq + " = 13500 Hz", text(d, R.id.label_freq));
		assertFalse(((CheckBox) box).isChecked()); // a fixed frequency is stored

		box.performClick(); // auto: the fixed frequency is cleared and a drag stores nothing
		// The default of -1 differs from the expected 0, so the check needs the key to be present
		// with 0 stored.
		assertEquals(0, prefs().getInt("freq_fixed", -1));
		drag(bar, bar.getWidth());
		assertEquals(freq + " = 16000 Hz", text(d, R.id.label_freq));
		assertEquals(0, prefs().getInt("freq_fixed", -1));
		box.performClick(); // fixed: the current frequency is stored, the auto one cleared
		assertEquals(16000, prefs().getInt("freq_fixed", 0));
		assertEquals(0, prefs().getInt("freq_auto", -1));
		drag(bar, 0);
		assertEquals(freq + " = 11000 Hz", text(d, R.id.label_freq));
		assertEquals(11000, prefs().getInt("freq_fixed", 0));

		h.run(1500); // 11 kHz is outside the counter's band: it answers with its 70 Hz meander
		assertTrue(text(d, R.id.freqdet_label).startsWith("power = "));
		// The first two characters of fLabel are dropped before parsing; the 55 to 90 Hz window
		// allows for spread around the 70 Hz answer.
		int f = Integer.parseInt(text(d, R.id.fLabel).substring(2));
		assertTrue("f=" + f, f >= 55 && f <= 90);

		AudioManager am = (AudioManager) d.getSystemService(Context.AUDIO_SERVICE);
		// The expected volume comes from the stream maximum: at 99%, a maximum of 15 gives
		// (int)(0.99 × 15) = (int)14.85 = 14.
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(ampl + " = 100%", text(d, R.id.ampl_label));
		d.findViewById(R.id.ampl_decr).performClick();
		assertEquals(ampl + " = 99%", text(d, R.id.ampl_label));
		assertEquals(99, prefs().getInt("max_volume_level", 0));
		assertEquals((int) (0.99f * max), am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Two increments from 99 leave the level at 100, not 101.
		d.findViewById(R.id.ampl_incr).performClick();
		d.findViewById(R.id.ampl_incr).performClick();
		assertEquals(ampl + " = 100%", text(d, R.id.ampl_label));
		assertEquals(100, prefs().getInt("max_volume_level", 0));
	}

	@Test
	public void theGraphDrawsABufferOfOneSample() {
		SimpleGraph g = new SimpleGraph(RuntimeEnvironment.getApplication(), null);
		// There is no assertion: the test passes if a one-element buffer draws without throwing.
		g.drawBuffer(new float[] {0.5f});
		g.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void settingsItemOpensTheAdvancedSettingsWhichStoreAChange() {
		// The menu item is clicked through the activity's shadow, so no toolbar view is touched.
		shadowOf(open()).clickMenuItem(R.id.action_settings);
		Activity a = h.runUntil(AdvancedPreferencesActivity.class, 5000);
		// These are android.app fragments, not the support ones, so the lookup goes through
		// getFragmentManager.
		android.app.Fragment f = a.getFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(String.valueOf(f), f instanceof AdvancedPreferencesFragment);
		String key = a.getString(R.string.maps_norm_on_thresh_key);
		// The value before the tap falls back to the default from resources when the key has never
		// been written.
		boolean before = prefs().getBoolean(key, Boolean.parseBoolean(a.getString(R.string.maps_norm_on_thresh_defval)));
		MainActivityTest.tapPreference((ListView) f.getView().findViewById(android.R.id.list), key);
		// After the tap the key must be stored and must hold the opposite of the earlier value.
		assertTrue(prefs().contains(key));
		assertNotEquals(before, prefs().getBoolean(key, before));
	}
}
