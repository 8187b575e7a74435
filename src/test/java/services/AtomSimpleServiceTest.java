/*
 * Runs AtomSimpleService as MainActivity starts it, against the simulated counter, and checks its
 * once-a-second measurecomplete broadcasts, its plot history, its notifications and each way it
 * stops. Host drives the screens through to measuring and advances time. A local receiver collects
 * every broadcast into got, which the tests clear and poll. setUp resets the service's static
 * flags and history and stores preferences so that a start goes straight to measuring.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.solsaren.dosimeter.R;

import counter.Counter;
import start.Host;
import ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 4: AtomSimpleService as MainActivity starts it, with the counter on the jack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Counter.Track.class)
public class AtomSimpleServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every measurecomplete broadcast received, in order. start clears it and the tests poll its
	 * size.
	 */
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver rec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	private Counter c;
	private Host h;

	@Before
	public void setUp() {
		// The service keeps these as statics, so each test resets them before starting.
		AtomSimpleService.demoMode = false;
		AtomSimpleService.isActivityClosed = true;
		AtomSimpleService.history.clear();
		// a stored frequency: the start button goes straight to measuring; the service outlives the screen
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_start", false)
				.putInt("freq_fixed", 13500).putBoolean("work_foreground", true).commit();
		c = new Counter().plug();
		c.speed = 10;
		c.cpm = 1200;
		LocalBroadcastManager.getInstance(app).registerReceiver(rec, new IntentFilter("measurecomplete"));
		h = new Host(null);
	}

	@After
	public void tearDown() {
		h.close();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(rec);
	}

	/** Connect screen, start button, measuring screen; then waits for the first readings. */
	private void start() {
		got.clear();
		ui.MainActivityTest.openMain(h);
		// Waits up to 15 s for the first broadcast; the service must exist by then.
		h.runUntil(() -> !got.isEmpty(), 15000);
		assertNotNull(h.service(AtomSimpleService.class));
	}

	private ShadowNotificationManager nm() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Seconds of counting the reading covers. */
	private static int secs(Intent i) {
		return i.getIntExtra("timeh", 0) * 3600 + i.getIntExtra("timem", 0) * 60 + i.getIntExtra("times", 0);
	}

	private static String title(Notification n) {
		return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private void assertStopped() {
		// Stopped means no service, no activity on top, no notification at all and an emptied
		// history.
		h.runUntil(() -> h.service(AtomSimpleService.class) == null && h.topActivity() == null, 15000);
		assertNull(h.service(AtomSimpleService.class));
		assertFalse(AtomSimpleService.isRunning());
		assertNull(h.topActivity());
		assertEquals(0, nm().size());
		assertEquals(0, AtomSimpleService.history.size());
	}

	@Test
	public void measuresKeepsHistoryResetsAndStopsFromItsNotification() throws Exception {
		start();
		h.runUntil(() -> got.size() >= 16, 15000); // 16 s of counting at speed 10
		// Each broadcast's elapsed count is exactly one second more than the one before it.
		for (int k = 1; k < got.size(); k++) assertEquals(secs(got.get(k - 1)) + 1, secs(got.get(k))); // one a second
		Intent last = got.get(got.size() - 1);
		assertTrue(last.getIntExtra("pulses_meas", 0) > 200);
		int plotted = AtomSimpleService.history.size();
		// The history is capped at 100 entries, and after sixteen readings it must hold at least
		// ten.
		assertTrue(plotted >= 10 && plotted <= 100);
		// The last broadcast's histval is the newest history entry.
		assertEquals(last.getFloatExtra("histval", 0), AtomSimpleService.history.get(plotted - 1), 0);
		// foreground from the start, with the stop action
		Notification fg = shadowOf(h.service(AtomSimpleService.class)).getLastForegroundNotification();
		assertEquals(app.getString(R.string.notif_turn_off_button_text), fg.actions[0].title);

		// A reset sent as a start command restarts the count, so the next readings show fewer
		// seconds and fewer pulses than before.
		app.startService(new Intent(app, AtomSimpleService.class).setAction(AtomSimpleService.INTENT_ACTION_RESET_DOSIMETER));
		got.clear();
		h.runUntil(() -> got.size() >= 2, 15000);
		Intent after = got.get(got.size() - 1);
		assertTrue(secs(after) < secs(last) && after.getIntExtra("pulses_meas", 0) < last.getIntExtra("pulses_meas", 0));

		// leaving the screen: the service goes on and shows the reading in its notification
		h.topActivity().onBackPressed();
		// With the screen gone, the service puts the reading with its µR/h units into the title of
		// its running notification.
		h.runUntil(() -> title(nm().getNotification(AtomSimpleService.DOS_ON_NOTIF_ID)).contains("µ"), 15000);
		assertNull(h.topActivity());
		Notification n = nm().getNotification(AtomSimpleService.DOS_ON_NOTIF_ID);
		assertTrue(title(n), title(n).endsWith(app.getString(R.string.units_urh)));
		// Firing the notification's first action, the stop button, ends the service.
		n.actions[0].actionIntent.send();
		assertStopped();
	}

	@Test
	public void unpluggingRingingAndOutgoingCallsEndIt() {
		start();
		h.topActivity().onBackPressed(); // service alone
		// Lets the service run alone briefly before the counter is pulled.
		h.run(200);
		c.unplug();
		assertStopped();
		// the stopped service no longer listens: a ring now closes nothing
		shadowOf(app).clearBroadcastIntents();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		h.run(100);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		// The call state goes back to idle, so the next start is not ended at once.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

		c.plug();
		start();
		// With the service running, a ringing call stops everything.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		assertStopped();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

		start();
		// An outgoing-call broadcast stops it the same way.
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
		assertStopped();
	}

	@Test
	public void thresholdAndLowPowerNotifyOnlyWithNoScreenOpen() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("threshurh", 100).commit();
		start();
		h.runUntil(() -> got.get(got.size() - 1).getFloatExtra("urhs", 0) > 100, 15000); // ~900 µR/h, screen open
		h.run(300);
		// No warning notification appears while the measuring screen is open, even though the
		// reading is above 100.
		assertNull(nm().getNotification(AtomSimpleService.WARNING_NOTIF_ID));

		h.topActivity().onBackPressed();
		// With the screen closed, the above-threshold reading raises the warning notification.
		h.runUntil(() -> nm().getNotification(AtomSimpleService.WARNING_NOTIF_ID) != null, 15000);
		Notification w = nm().getNotification(AtomSimpleService.WARNING_NOTIF_ID);
		assertNotNull(w);
		assertEquals(app.getString(R.string.notif_thresh_exc_text), String.valueOf(w.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The stored frequency 13500 still lies inside the counter's band, so there is no
		// low-power notice yet.
		assertNull(nm().getNotification(AtomSimpleService.LOW_POWER_NOTIF_ID));

		// The stored frequency 13500 now lies below the band's lower edge of 14000.
		c.bandLow = 14000; // the tone is outside the counter's band: low-power meander
		h.runUntil(() -> nm().getNotification(AtomSimpleService.LOW_POWER_NOTIF_ID) != null, 15000);
		Notification lp = nm().getNotification(AtomSimpleService.LOW_POWER_NOTIF_ID);
		assertNotNull(lp);
		assertEquals(app.getString(R.string.notif_low_power_title), title(lp));
	}
}
