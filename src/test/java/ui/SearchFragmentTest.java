/*
 * Tests the search page of the dosimeter tab with a counter at 1200 cpm. A local broadcast
 * receiver collects every "measurecomplete" intent in got, so the page's labels and plot can be
 * compared with the latest urhs and errors extras and with the static history. The tests also
 * check that the plot is frozen while the activity is paused and filled again on resume, set the
 * threshold and the update period through the page's "smdialog" dialog, and draw a TimePlot in a
 * zone west of UTC to check its hour labels. The receiver is registered before the Host exists and
 * unregistered after close.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.solsaren.dosimeter.R;

import counter.Counter;
import custom_views.TimePlot;
import services.AtomSimpleService;
import start.Host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

/** Job 6: the search page of the dosimeter tab, with the counter on the jack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Counter.Track.class)
public class SearchFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper as the Host steps it; the test reads it between runs.
	 */
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver rec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	private Host h;
	private Fragment page;

	@Before
	public void setUp() {
		AtomSimpleService.demoMode = false;
		AtomSimpleService.history.clear();
		Counter c = new Counter().plug();
		c.speed = 10;
		c.cpm = 1200;
		// Registered before the Host is built, so no broadcast from the first readings is missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(rec, new IntentFilter("measurecomplete"));
		h = new Host(null);
	}

	@After
	public void tearDown() {
		h.close();
		// LocalBroadcastManager is a process-wide singleton, so the receiver is removed to keep it
		// from collecting in later tests.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(rec);
	}

	/** Connect screen, start button; the search page of the dosimeter tab. */
	private void start() {
		MainActivity a = MainActivityTest.openMain(h);
		Fragment d = a.getSupportFragmentManager().findFragmentByTag("dosimeterFragment");
		// The last SearchFragment among the dosimeter fragment's children is kept; page stays null
		// if there is none.
		for (Fragment f : d.getChildFragmentManager().getFragments()) if (f instanceof SearchFragment) page = f;
	}

	private String text(int id) {
		return ((TextView) page.getView().findViewById(id)).getText().toString();
	}

	private int points() {
		return ((TimePlot) page.getView().findViewById(R.id.time_plot)).getPointsCount();
	}

	@Test
	public void showsSearchRatePlotsTheHistoryAndSetsTheThreshold() {
		start();
		h.runUntil(() -> AtomSimpleService.history.size() >= 5, 15000);
		Intent last = got.get(got.size() - 1);
		// urhs is shown with one decimal in the default locale (918.46 as "918.5"), and errors is
		// truncated to an int (4.9 as "±4%").
		assertEquals(String.format(Locale.getDefault(), "%.1f", last.getFloatExtra("urhs", -1)), text(R.id.med_label));
		assertEquals("\u00b1" + (int) last.getFloatExtra("errors", -1) + "%", text(R.id.error_label));
		assertTrue(last.getFloatExtra("urhs", 0) > 400); // ~920 µR/h from 1200 cpm
		assertEquals(AtomSimpleService.history.size(), points());

		// away from the screen the plot gets nothing; back on it, it is redrawn from the service's history
		h.activities.get(0).pause();
		int before = points();
		// before is a final local so the lambda can use it; five more readings arrive while the
		// count must stay at before.
		h.runUntil(() -> AtomSimpleService.history.size() >= before + 5, 15000);
		assertEquals(before, points());
		h.activities.get(0).resume();
		// The check follows resume with no run in between, so the plot must be refilled from
		// history during resume.
		assertEquals(AtomSimpleService.history.size(), points());

		page.getView().findViewById(R.id.threshold_block).performClick();
		h.run(50);
		DialogFragment dlg = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("smdialog");
		EditText e = dlg.getView().findViewById(R.id.editText);
		// With no threshold stored, the dialog opens with 60 in µR/h, the same threshold the
		// measure page shows as 0.60 µSv/h.
		assertEquals("60", e.getText().toString());
		e.setText("250");
		dlg.getView().findViewById(R.id.ok_button).performClick();
		int red = app.getResources().getColor(R.color.red_500);
		// 250 µR/h is below the ~920 shown, so the reading turns red once the page picks up the
		// new value.
		h.runUntil(() -> ((TextView) page.getView().findViewById(R.id.med_label)).getCurrentTextColor() == red, 15000);
		assertEquals(250f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("threshurh", 0), 0);
		assertEquals("250", text(R.id.threshold_label));
		assertEquals(red, ((TextView) page.getView().findViewById(R.id.med_label)).getCurrentTextColor());
	}

	/** Also issue 7: NumberPickerDialog.setValue had an empty body, so the picker always showed 1. */
	@Test
	public void plotTimeLabelsShowTheLocalHourWestOfUtc() {
		TimeZone was = TimeZone.getDefault();
		// GMT-05:00 puts local time behind UTC, so a label printed in UTC would show a different
		// hour.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
		try {
			TimePlot p = new TimePlot(app);
			p.addPoint(1);
			p.addPoint(2);
			p.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
			p.layout(0, 0, 600, 300);
			Canvas c = new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
			p.draw(c);
			// The expected hour uses the same default zone, now GMT-05:00, formatted as two
			// digits.
			String hour = new SimpleDateFormat("HH", Locale.US).format(new Date());
			ShadowCanvas s = shadowOf(c);
			// The first drawn text shaped like HH:MM:SS is taken as the time label, and only its
			// first two characters are compared.
			for (int i = 0; i < s.getTextHistoryCount(); i++)
				if (s.getDrawnTextEvent(i).text.matches("\\d\\d:\\d\\d:\\d\\d")) {
					assertEquals(hour, s.getDrawnTextEvent(i).text.substring(0, 2));
					return;
				}
			throw new AssertionError("no time label");
		} finally {
			// The default zone is JVM-wide, so the earlier one is restored even when an assertion
			// fails.
			TimeZone.setDefault(was);
		}
	}

	@Test
	public void periodPickerShowsTheStoredPeriodAndSetsTheServicesAveraging() {
		// updatePeriod 4 is stored before start, so the page and its picker read it from the
		// outset.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("updatePeriod", 4).commit();
		start();
		assertEquals("4", text(R.id.graph_update_period_label));
		page.getView().findViewById(R.id.graph_update_period_block).performClick();
		h.run(50);
		DialogFragment dlg = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("smdialog");
		NumberPicker p = dlg.getView().findViewById(R.id.numberpicker);
		assertEquals(4, p.getValue());
		p.setValue(2);
		dlg.getView().findViewById(R.id.ok_button).performClick();
		h.run(50);
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("updatePeriod", 0));
		assertEquals("2", text(R.id.graph_update_period_label));

		// the service now averages over 2 s: a plot value every second reading
		got.clear();
		List<Integer> at = new ArrayList<>();
		h.runUntil(() -> {
			// Each poll resumes after the last index found, so every intent is examined once
			// across polls.
			for (int k = at.isEmpty() ? 0 : at.get(at.size() - 1) + 1; k < got.size(); k++)
				if (got.get(k).getFloatExtra("histval", -1) > 0.0001) at.add(k);
			return at.size() >= 6;
		}, 15000);
		assertTrue(at.size() >= 6);
		// From the third value on, consecutive plot values must lie two intents apart; the first
		// gap is not checked.
		for (int k = 2; k < at.size(); k++) assertEquals(2, at.get(k) - at.get(k - 1));
	}
}
