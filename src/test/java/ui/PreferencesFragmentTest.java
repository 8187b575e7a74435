/*
 * Exercises the settings tab of MainActivity. setUp stores first_start false, a fixed frequency
 * and a 100 µR/h threshold, then plugs a counter at 1200 cpm so the readings sit above that
 * threshold. start() taps a launcher button, selects a tab and keeps the preferences ListView in
 * list; row finds a Preference by key, and tap clicks its row and runs the looper for 50 ms. The
 * tests change units and follow them to the measure page, turn on vibration and background work,
 * open the licences dialog and the diagnostics and developer screens, and check that demo mode
 * drops those last two links. tearDown resets demoMode because the demo test turns it on.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.solsaren.dosimeter.R;

import counter.Counter;
import services.AtomSimpleService;
import start.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: the settings tab of MainActivity, with the counter on the jack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Counter.Track.class)
public class PreferencesFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
	private Host h;
	private ListView list;

	@Before
	public void setUp() {
		AtomSimpleService.demoMode = false;
		AtomSimpleService.history.clear();
		// Written before the Host starts, so the launcher sees a later start with a stored
		// frequency.
		sp.edit().putBoolean("first_start", false).putInt("freq_fixed", 13500).putFloat("threshurh", 100).commit();
		Counter c = new Counter().plug();
		c.speed = 10;
		c.cpm = 1200; // ~920 µR/h, above the threshold
		h = new Host(null);
	}

	@After
	public void tearDown() {
		h.close();
		AtomSimpleService.demoMode = false;
	}

	/** Launcher, then the start (or demo) button, then a tab of the main screen. */
	private MainActivity start(int button, int tab) {
		h.launch().findViewById(button).performClick();
		// The cast throws if MainActivity is not on top within 5 s.
		MainActivity a = (MainActivity) h.runUntil(MainActivity.class, 5000);
		tab(a, tab);
		// Read after the tab is selected; the preferences fragment's view is the ListView itself.
		list = (ListView) a.getSupportFragmentManager().findFragmentByTag("preferencesFragment").getView();
		return a;
	}

	private void tab(MainActivity a, int tab) {
		((TabLayout) a.findViewById(R.id.tabs)).getTabAt(tab).select();
		h.run(50);
	}

	private Preference row(String key) {
		// Returns the first Preference row with the key, or null when there is none.
		for (int k = 0; k < list.getAdapter().getCount(); k++)
			if (list.getAdapter().getItem(k) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(k)).getKey()))
				return (Preference) list.getAdapter().getItem(k);
		return null;
	}

	private void tap(String key) {
		for (int k = 0; k < list.getAdapter().getCount(); k++)
			if (list.getAdapter().getItem(k) == row(key)) {
				list.performItemClick(list.getAdapter().getView(k, null, list), k, k);
				h.run(50);
				return;
			}
		// Fails with the key as the message when no row matches.
		fail(key);
	}

	@Test
	public void unitsVibrationBackgroundWorkAndLicences() {
		MainActivity a = start(R.id.start_callib_button, 2);
		assertEquals("µR/h", row("units").getSummary());
		tap("units");
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Item 1 of the units list is the choice stored as "usvh" and summarised as µSv/h.
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		h.run(50);
		assertEquals("usvh", sp.getString("units", ""));
		assertEquals("µSv/h", row("units").getSummary());
		tab(a, 0);
		Fragment measure = null;
		for (Fragment f : a.getSupportFragmentManager().findFragmentByTag("dosimeterFragment").getChildFragmentManager().getFragments())
			if (f instanceof MeasureFragment) measure = f;
		assertEquals("µSv/h", ((TextView) measure.getView().findViewById(R.id.units_label)).getText().toString());

		// over the threshold the phone vibrates only once vibration is on
		Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// More than 12 readings above the threshold arrive with vibration still off; a null
		// pattern means nothing has vibrated yet.
		h.runUntil(() -> AtomSimpleService.history.size() > 12, 15000);
		assertNull(shadowOf(v).getPattern());
		tab(a, 2);
		tap("vibro");
		assertTrue(sp.getBoolean("vibro", false));
		h.runUntil(() -> shadowOf(v).getPattern() != null, 15000);
		// The pattern is checked exactly: no delay, then 300 ms on, 100 ms off and 300 ms on.
		assertArrayEquals(new long[] {0, 300, 100, 300}, shadowOf(v).getPattern());

		tap("pref_opensource_licenses");
		Dialog lic = ShadowDialog.getLatestDialog();
		assertTrue(lic.isShowing());
		// The dialog's message text must name iirj among the licences.
		assertTrue(((TextView) lic.findViewById(android.R.id.message)).getText().toString().contains("iirj"));
		lic.dismiss();

		// work in background: the service keeps measuring after the screen is left
		tap("work_foreground");
		assertTrue(sp.getBoolean("work_foreground", false));
		// Presses back on whatever is on top, once per 10 ms turn, until no activity is left.
		h.runUntil(() -> { if (h.topActivity() != null) h.topActivity().onBackPressed(); return h.topActivity() == null; }, 15000);
		h.run(300);
		assertNotNull(h.service(AtomSimpleService.class));
		// With no activity left, the service must still exist and be in the foreground.
		assertTrue(h.service(AtomSimpleService.class).isServiceForeground);
	}

	@Test
	public void diagnosticsAndDeveloperLinksOpenTheirScreens() {
		start(R.id.start_callib_button, 2);
		tap("pref_debug_activity");
		assertTrue(h.runUntil(DebugActivity.class, 3000) instanceof DebugActivity);
		// Opening the diagnostics screen leaves no AtomSimpleService running.
		assertNull(h.service(AtomSimpleService.class));
		// close empties the Host's lists, so the same Host starts again from the launcher for the
		// developer link.
		h.close();

		start(R.id.start_callib_button, 2);
		tap("pref_dev_activity");
		assertTrue(h.runUntil(ForDevActivity.class, 3000) instanceof ForDevActivity);
		assertNull(h.service(AtomSimpleService.class));
	}

	@Test
	public void demoModeLeavesOutDiagnosticsAndDeveloperLinks() {
		start(R.id.demoButton, 2);
		assertTrue(AtomSimpleService.demoMode);
		List<String> keys = new ArrayList<>();
		// Collects the key of every Preference row; a row without a key adds null, which contains
		// ignores.
		for (int k = 0; k < list.getAdapter().getCount(); k++)
			if (list.getAdapter().getItem(k) instanceof Preference) keys.add(((Preference) list.getAdapter().getItem(k)).getKey());
		assertTrue(keys.toString(), keys.contains("pref_opensource_licenses") && keys.contains("service_functions"));
		assertFalse(keys.toString(), keys.contains("pref_debug_activity") || keys.contains("pref_dev_activity"));
	}
}
