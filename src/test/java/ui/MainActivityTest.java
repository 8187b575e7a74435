/*
 * Covers the main screen's three tabs and what ends that screen, and provides the helpers the
 * other ui tests share: prefs, openMain, tab, tapPreference and tapSetting. openMain stores
 * first_start false and freq_fixed 13500, so the launcher's start button leads straight to
 * MainActivity. tapSetting selects tab 2 and taps a row in the fragment tagged
 * preferencesFragment. The tests check which tagged fragment is visible and which tab is selected,
 * that back walks the tabs in reverse before leaving, and that unplugging the counter or the
 * close-app broadcast leaves no activity and no AtomSimpleService.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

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

/** Job 7: the main screen's tabs, back between them, and what ends it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Counter.Track.class)
public class MainActivityTest {
	private Host h;
	private Counter c;

	@Before
	public void setUp() {
		c = new Counter().plug();
		c.speed = 10;
		AtomSimpleService.demoMode = false;
		h = new Host(null);
	}

	@After
	public void tearDown() {
		h.close();
	}

	/**
	 * The app's default preferences file, which every ui test here reads and writes.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A later start with a stored fixed frequency: the start button opens the main screen. */
	public static MainActivity openMain(Host h) {
		// commit writes synchronously, so the launcher sees both values when it starts.
		prefs().edit().putBoolean("first_start", false).putInt("freq_fixed", 13500).commit();
		h.launch().findViewById(R.id.start_callib_button).performClick();
		// Polls every 10 ms of real time until MainActivity is on top or 10 s pass.
		Activity a = h.runUntil(MainActivity.class, 10000);
		assertTrue(String.valueOf(a), a instanceof MainActivity);
		return (MainActivity) a;
	}

	static void tab(Host h, MainActivity m, int i) {
		((TabLayout) m.findViewById(R.id.tabs)).getTabAt(i).select();
		// 200 ms of looper time lets the tab's fragment change run before anything is checked.
		h.run(200);
	}

	/** Taps the row of the preference with this key in the list. */
	static void tapPreference(ListView list, String key) {
		ListAdapter a = list.getAdapter();
		// Only rows backed by a Preference are matched; the first row with the key is clicked.
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
				list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
				return;
			}
		// Reached only when no row has the key, so a missing preference fails by its name.
		fail("no row " + key);
	}

	/** Opens the settings tab and taps the row with this key. */
	static void tapSetting(Host h, MainActivity m, String key) {
		tab(h, m, 2);
		// The preferences fragment's view is itself the ListView and is cast directly.
		tapPreference((ListView) m.getSupportFragmentManager().findFragmentByTag("preferencesFragment").getView(), key);
	}

	private static void assertShown(MainActivity m, String tag, int tab) {
		for (String t : new String[] {"dosimeterFragment", "mapFragment", "preferencesFragment"}) {
			Fragment f = m.getSupportFragmentManager().findFragmentByTag(t);
			// Every other fragment may be absent (null) or hidden; either case passes.
			if (t.equals(tag)) assertTrue(tag, f != null && f.isVisible());
			else assertTrue(t, f == null || !f.isVisible());
		}
		assertEquals(tab, ((TabLayout) m.findViewById(R.id.tabs)).getSelectedTabPosition());
	}

	@Test
	public void tabsSwitchAndBackGoesBackThroughThem() {
		MainActivity m = openMain(h);
		assertShown(m, "dosimeterFragment", 0);
		assertNotNull(h.service(AtomSimpleService.class));
		tab(h, m, 2);
		assertShown(m, "preferencesFragment", 2);
		tab(h, m, 1);
		assertShown(m, "mapFragment", 1);
		// After tabs 0, 2 and 1 were selected, back returns to 2, then to 0, then leaves the
		// screen.
		m.onBackPressed();
		h.run(200);
		assertShown(m, "preferencesFragment", 2);
		m.onBackPressed();
		h.run(200);
		assertShown(m, "dosimeterFragment", 0);
		m.onBackPressed();
		h.run(200);
		// Once the last activity has gone, the service must be stopped as well.
		assertNull(h.topActivity());
		assertNull(h.service(AtomSimpleService.class));
	}

	@Test
	public void aRecreatedScreenHidesTheRestoredPageOnATabTap() {
		tab(h, openMain(h), 2);
		// Recreates the top controller's activity; topActivity is read again afterwards because
		// recreate puts a new instance behind the controller.
		h.activities.get(h.activities.size() - 1).recreate();
		h.run(200);
		MainActivity m = (MainActivity) h.topActivity();
		tab(h, m, 1);
		assertShown(m, "mapFragment", 1);
	}

	@Test
	public void unpluggingTheJackAndTheCloseAppBroadcastEndIt() {
		openMain(h);
		// Unplugging alone, with no tap, must end the activity and the service within 300 ms.
		c.unplug();
		h.run(300);
		assertNull(h.topActivity());
		assertNull(h.service(AtomSimpleService.class));

		// Plugged in again, the same Host opens a fresh main screen through the launcher.
		c.plug();
		MainActivity m = openMain(h);
		m.sendBroadcast(new Intent("com.solsaren.dosimeter.CLOSE_APP"));
		h.run(300);
		assertNull(h.topActivity());
	}
}
