/*
 * Tests the measure page inside the dosimeter tab with a counter at 1200 cpm on the jack. start()
 * reaches MainActivity through openMain and keeps the MeasureFragment found among the dosimeter
 * fragment's children. The text, secs and value helpers read that page's labels. The tests check
 * the dose rate against the pulses and elapsed time shown on screen, the reset button, the
 * threshold dialog and the reading's colour, and the low power message as the counter's band
 * moves.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.preference.PreferenceManager;

import com.solsaren.dosimeter.R;

import counter.Counter;
import services.AtomSimpleService;
import start.Host;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 5: the measure page of the dosimeter tab, with the counter on the jack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Counter.Track.class)
public class MeasureFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Counter c;
	private Host h;
	private Fragment page;

	@Before
	public void setUp() {
		AtomSimpleService.demoMode = false;
		// history is static and would otherwise carry readings over from an earlier test.
		AtomSimpleService.history.clear();
		c = new Counter().plug();
		c.speed = 10;
		c.cpm = 1200;
		h = new Host(null);
	}

	@After
	public void tearDown() {
		h.close();
	}

	/** Connect screen, start button; the measure page of the dosimeter tab. */
	private void start() {
		MainActivity a = MainActivityTest.openMain(h);
		Fragment d = a.getSupportFragmentManager().findFragmentByTag("dosimeterFragment");
		// The last MeasureFragment among the children is kept; if there is none, page stays null
		// and every later lookup throws.
		for (Fragment f : d.getChildFragmentManager().getFragments()) if (f instanceof MeasureFragment) page = f;
	}

	private TextView view(int id) {
		return (TextView) page.getView().findViewById(id);
	}

	private String text(int id) {
		return view(id).getText().toString();
	}

	private int secs() {
		// time_label is split on colons into three parts: "0:01:05" gives 0·3600 + 1·60 + 5 = 65
		// seconds.
		String[] t = text(R.id.time_label).split(":");
		return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
	}

	private float value(int id) {
		// A comma decimal separator, as some locales print, is turned into a point before parsing.
		return Float.parseFloat(text(id).replace(',', '.'));
	}

	@Test
	public void showsDoseRateErrorTimeAndPulsesAndResets() {
		start();
		assertEquals("µR/h", text(R.id.units_label));
		// Polls until the page shows at least 30 s of measuring, or fails the later checks after
		// 15 s of real time.
		h.runUntil(() -> secs() >= 30, 15000);
		int n = Integer.parseInt(text(R.id.pulses_label)), t = secs();
		float urh = value(R.id.med_label);
		// K 78, Nf 6: µR/h = (cpm − 6)·60/78, from the pulses and time on the screen
		assertEquals((n * 60f / t - 6) * 60 / 78, urh, 0.06);
		// The error is 100/√n percent with two decimals; for n = 400 pulses that is "±5.00%".
		assertEquals(String.format(Locale.getDefault(), "\u00b1%.2f%%", 100 / Math.sqrt(n)), text(R.id.error_label));
		// and the counter's 1200 cpm within 4 sigma of counting noise
		float want = (1200 - 6) * 60 / 78f;
		// The tolerance is four standard deviations of a Poisson count: want = 1194·60/78 ≈ 918.5,
		// so for n = 400 it is 4·918.5/20 ≈ 184.
		assertEquals(want, urh, 4 * want / Math.sqrt(n));

		page.getView().findViewById(R.id.reset_button).performClick();
		// t is effectively final, so the lambda can use it; the wait ends once the clock has
		// restarted below the earlier time.
		h.runUntil(() -> secs() < t, 15000);
		assertTrue(secs() < t && Integer.parseInt(text(R.id.pulses_label)) < n);
	}

	@Test
	public void thresholdDialogStoresItAndColoursTheReadingInMicroSievert() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("units", "usvh").commit();
		start();
		assertEquals("µSv/h", text(R.id.units_label));
		// The threshold is shown in the chosen unit, µSv/h here, with two decimals.
		assertEquals("0.60", text(R.id.threshold_label));
		page.getView().findViewById(R.id.threshold_block).performClick();
		h.run(50);
		DialogFragment dlg = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("tag");
		EditText e = dlg.getView().findViewById(R.id.editText);
		assertEquals("0.60", e.getText().toString());
		e.setText("5");
		dlg.getView().findViewById(R.id.ok_button).performClick();
		h.run(50);
		// The value entered in µSv/h is stored in µR/h: 5 × 100 = 500.
		assertEquals(500f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("threshurh", 0), 0);
		assertEquals("5.00", text(R.id.threshold_label));

		h.runUntil(() -> value(R.id.med_label) > 5.5f, 15000); // ~9.2 µSv/h shown, above 5
		int red = app.getResources().getColor(R.color.red_500), green = app.getResources().getColor(R.color.light_green1);
		assertEquals(red, view(R.id.med_label).getCurrentTextColor());
		// Raising the stored threshold to 2000 µR/h (20 µSv/h), above the ~9.2 shown, must turn
		// the reading green with no dialog, while the page keeps running.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("threshurh", 2000).commit();
		h.runUntil(() -> view(R.id.med_label).getCurrentTextColor() == green, 15000);
		assertEquals(green, view(R.id.med_label).getCurrentTextColor());
	}

	@Test
	public void lowPowerMessageWhileTheToneIsOutsideTheCountersBand() {
		start();
		h.runUntil(() -> secs() >= 2, 15000);
		assertEquals(View.INVISIBLE, view(R.id.low_power_message).getVisibility());
		// A band from 14000 leaves the stored 13500 Hz tone below it; moving it back to 12000 puts
		// the tone inside again.
		c.bandLow = 14000;
		h.runUntil(() -> view(R.id.low_power_message).getVisibility() == View.VISIBLE, 15000);
		assertEquals(View.VISIBLE, view(R.id.low_power_message).getVisibility());
		c.bandLow = 12000;
		h.runUntil(() -> view(R.id.low_power_message).getVisibility() == View.INVISIBLE, 15000);
		assertEquals(View.INVISIBLE, view(R.id.low_power_message).getVisibility());
	}
}
