/*
 * Robolectric tests for the heat map screen, its database controller and MapController's rules for
 * which fixes become markers. The helpers drive the paused main looper: idle runs posted work,
 * deliver feeds GPS fixes through the shadow LocationManager, and tap with drawnTexts reads the
 * info window a tap opens by recording drawText calls. resetDb runs before and after each test, so
 * no database singleton crosses tests. Tests that show the fragment make AsyncTask work run
 * inline, except the one that holds it back to destroy the activity first.
 */
package heatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solsaren.dosimeter.R;

import db.DBHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 13 (HeatMapFragment with MapController, as a caller joins them), HDBController, MapController's filters. */
@RunWith(RobolectricTestRunner.class)
public class HeatMapTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** DBHelper and HDBController are singletons whose context would outlive this test's application. */
	@Before
	@After
	public void resetDb() throws Exception {
		// DBHelper's singleton field is private, so reflection clears it; left set, the next test
		// would reuse a helper bound to this test's application and its database.
		Field f = DBHelper.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		HDBController.instance = null;
	}

	static void idle() {
		// Runs every task already posted to the main looper, such as broadcasts, fragment
		// transactions and click handlers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits into the next whole second of the clock MapController reads. */
	static void nextSecond() throws InterruptedException {
		long s = System.currentTimeMillis() / 1000;
		// Moves the looper clock on by a second, then sleeps in real time, polling every 20 ms,
		// until the wall-clock second changes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		while (System.currentTimeMillis() / 1000 == s) Thread.sleep(20);
	}

	static Location fix(double lat, double lng, float accuracy, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		// Stamps the fix with Robolectric's elapsed clock, so it reads as fresh.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** A GPS fix delivered through LocationManager. */
	private void deliver(Location l) {
		// Advances the looper clock two seconds and restamps the fix with the moved clock, so each
		// delivered fix carries a later elapsed time than the last.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Hands the fix to every listener registered with the shadow LocationManager; idle then
		// runs their callbacks.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	/** Taps the middle of the map view. */
	private static View tap(View map) {
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart make a short tap, not a long press.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		return map;
	}

	/** Texts the map view draws (its info windows). */
	private static List<String> drawnTexts(View map) {
		final List<String> texts = new ArrayList<>();
		// The canvas drops the drawing and records each string passed to this drawText overload;
		// the small bitmap only backs the canvas.
		map.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint p) {
				texts.add(text);
			}
		});
		return texts;
	}

	@Test
	public void fixesBecomeMarkersOnTheHeatMapAndATapShowsTheReading() throws Exception {
		// Background work of AsyncTasks runs at once on the calling thread, so marker loads finish
		// before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow attaches the fragment synchronously, so getView is ready on the next lines.
		act.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, HeatMapFragment.newInstance(), HeatMapFragment.TAG).commitNow();
		idle();
		View v = act.getSupportFragmentManager().findFragmentByTag(HeatMapFragment.TAG).getView();
		View map = v.findViewById(R.id.map);
		// A new database opens on its first map, named "Example map".
		assertEquals("Example map", ((TextView) v.findViewById(R.id.mapNameLabel)).getText().toString());
		// The latest dialog is the wait dialog of the marker load, already closed because the load
		// ran inline.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog is gone

		// A second controller, separate from the fragment's, stores markers into the open map, map
		// 1 here.
		MapController mc = new MapController(act);
		deliver(fix(55.75, 37.61, 4, 1.5f));
		assertTrue(mc.isReady());
		mc.addMarker(42);
		idle();
		assertEquals(1, HDBController.getInstance(act).getMarkers(1).size());

		v.findViewById(R.id.button_myloc).performClick(); // camera to my location
		idle();
		List<String> texts = drawnTexts(tap(map));
		// The reading shows the dose with one decimal and the fix's accuracy of 4 m as a diameter
		// of 8 m.
		assertTrue(texts.toString(), texts.contains("42.0 " + act.getString(R.string.units_urh) + " Ø 8 м"));

		// a new map from the map list: the controller's next marker goes there
		v.findViewById(R.id.button_maplist).performClick();
		idle();
		((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog")).getView()
				.findViewById(R.id.newMapButton).performClick();
		idle();
		Dialog d = ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("newMapDialog")).getDialog();
		maps.MapFragmentTest.findEditText(d.getWindow().getDecorView()).setText("Walk");
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Walk", ((TextView) v.findViewById(R.id.mapNameLabel)).getText().toString());
		nextSecond();
		// 0.0003 degrees of latitude at roughly 111 km per degree is the 33 m noted.
		deliver(fix(55.7503, 37.61, 4, 1.5f)); // 33 m on
		mc.addMarker(50);
		// Map 1 keeps its single marker; the new reading of 50 goes to map 2.
		assertEquals(1, HDBController.getInstance(act).getMarkers(1).size());
		assertEquals(50f, HDBController.getInstance(act).getMarkers(2).get(0).doseURH, 0);
		mc.release();
	}

	private static View recreate(ActivityController<FragmentActivity> ac) {
		// Destroys and rebuilds the activity, so views and dialogs must be looked up again
		// afterwards.
		ac.recreate();
		idle();
		return ac.get().getSupportFragmentManager().findFragmentByTag(HeatMapFragment.TAG).getView();
	}

	private static DialogFragment dialog(ActivityController<FragmentActivity> ac, String tag) {
		// Looks the dialog up in the current activity's manager, since a recreate replaces the
		// instances.
		return (DialogFragment) ac.get().getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Issue 16: the list and new-map dialogs the system rebuilds still reach the fragment; deleting the open map closes it. */
	@Test
	public void rebuiltDialogsStillWorkAndDeletingTheOpenMapClosesIt() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		ActivityController<FragmentActivity> ac = Robolectric.buildActivity(FragmentActivity.class).setup();
		ac.get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, HeatMapFragment.newInstance(), HeatMapFragment.TAG).commitNow();
		idle();
		View v = ac.get().getSupportFragmentManager().findFragmentByTag(HeatMapFragment.TAG).getView();
		v.findViewById(R.id.button_maplist).performClick();
		idle();
		dialog(ac, "dialog").getView().findViewById(R.id.newMapButton).performClick();
		idle();
		// The recreate happens while the name dialog is open; its rebuilt copy must still create
		// the map and update the fragment's new view.
		v = recreate(ac);
		Dialog d = dialog(ac, "newMapDialog").getDialog();
		maps.MapFragmentTest.findEditText(d.getWindow().getDecorView()).setText("Walk");
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Walk", ((TextView) v.findViewById(R.id.mapNameLabel)).getText().toString());

		MapController mc = new MapController(app);
		deliver(fix(55.75, 37.61, 4, 1.5f));
		mc.addMarker(50);
		idle();
		v.findViewById(R.id.button_maplist).performClick();
		idle();
		v = recreate(ac);
		ListView list = (ListView) dialog(ac, "dialog").getView().findViewById(R.id.listView);
		// Row 0 is "Example map" and row 1 is "Walk", listed in id order.
		list.getChildAt(1).findViewById(R.id.map_list_delete_btn).performClick(); // Walk, the open map
		idle();
		// An empty label shows that no map is open after deleting the open one.
		assertEquals("", ((TextView) v.findViewById(R.id.mapNameLabel)).getText().toString());
		deliver(fix(55.75, 37.61, 4, 1.5f));
		v.findViewById(R.id.button_myloc).performClick();
		// The marker of 50 stored in the deleted map is no longer drawn.
		assertFalse(drawnTexts(tap(v.findViewById(R.id.map))).toString().contains("50.0"));
		nextSecond();
		deliver(fix(55.7503, 37.61, 4, 1.5f));
		mc.addMarker(60);
		// getMarkers returns null for a map without markers, so null means nothing was stored for
		// map 2.
		assertNull(HDBController.getInstance(app).getMarkers(2)); // not stored in the deleted map
		// Recreating the activity checks that "no map open" persists.
		v = recreate(ac); // the next start opens no map
		assertEquals("", ((TextView) v.findViewById(R.id.mapNameLabel)).getText().toString());
		mc.release();
	}

	/** Issue 16: a rotation while the markers load cancels the load and closes its wait dialog. */
	@Test
	public void destroyWhileMarkersLoadCancelsTheLoadAndClosesTheWaitDialog() {
		final List<Runnable> background = new ArrayList<>();
		// AsyncTask work is collected instead of run, so the marker load stays pending while the
		// activity goes away.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// A stored marker in map 1 gives the load something to read.
		HDBController.getInstance(app).addMarker(1, fix(55.75, 37.61, 4, 0), 30, "2024-05-01 10:00:00", 4);
		ActivityController<FragmentActivity> ac = Robolectric.buildActivity(FragmentActivity.class).setup();
		ac.get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, HeatMapFragment.newInstance(), HeatMapFragment.TAG).commitNow();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		ac.pause().stop().destroy();
		// The held-back work runs only after destroy; idle then delivers its results to the
		// destroyed fragment, and the wait dialog must be closed by then.
		for (Runnable r : background) r.run();
		idle();
		assertFalse(wait.isShowing());
	}

	/** Issue 7: a new database has hmaps (with its first map) and hmarkers. */
	@Test
	public void addsAndReadsMapAndMarkersOnNewDatabase() {
		HDBController h = HDBController.getInstance(app);
		assertEquals("Example map", h.getMap(1).name);
		// A threshold of 45.7 set before creating a map becomes its warning threshold, stored as
		// the whole number 45.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("threshurh", 45.7f).commit();
		HMap walk = h.addMap(new HMap("Walk", 5));
		// The first map holds id 1, so the next one added gets 2.
		assertEquals(2, walk.id);
		assertEquals(45, h.getMap(2).warningThresholdURH);
		assertEquals(2, h.getMaps().size());
		assertTrue(h.mapExists("Walk"));
		assertNull(h.getMarkers(2));

		h.addMarker(2, fix(55.75, 37.61, 4, 0), 30, "2024-05-01 10:00:00", 4);
		HMarker m = h.getMarkers(2).get(0);
		assertEquals(55.75, m.lat, 0);
		assertEquals(37.61, m.lng, 0);
		assertEquals(30f, m.doseURH, 0);
		assertEquals(4f, m.accuracy, 0);
		assertEquals("2024-05-01 10:00:00", m.date);

		// Deleting a map also removes its markers.
		h.deleteMap(2);
		assertNull(h.getMap(2));
		assertNull(h.getMarkers(2));
	}

	@Test
	public void controllerStoresOnlyAccurateMovingFixesFarAndSlowEnoughFromTheLast() throws Exception {
		final List<Intent> sent = new ArrayList<>();
		// Collects the update broadcasts sent for each stored marker.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter(MapController.INTENT_ACTION_UPDATE_MAP));
		HDBController h = HDBController.getInstance(app);
		MapController mc = new MapController(app);
		assertFalse(mc.isReady()); // no fix yet

		// With the default minimum of 50 m, accuracy must be at most 25 m: 26 fails, while 25
		// passes on the next fix, so the bound is inclusive.
		mc.onLocationChanged(fix(0, 0, 26, 1)); // accuracy needed: half of 50 m
		assertFalse(mc.isReady());
		mc.onLocationChanged(fix(0, 0, 25, 0));
		assertTrue(mc.isReady());
		mc.addMarker(10); // standing still
		assertNull(h.getMarkers(1));

		mc.onLocationChanged(fix(0, 0, 1, 1));
		mc.addMarker(10);
		assertEquals(1, h.getMarkers(1).size());
		assertEquals(2f, h.getMarkers(1).get(0).accuracy, 0); // raised to 2 m
		idle();
		// Only one broadcast so far; LocalBroadcastManager delivers it when the looper idles.
		assertEquals(1, sent.size());
		assertEquals(10f, sent.get(0).getFloatExtra("doseURH", 0), 0);

		nextSecond();
		mc.onLocationChanged(fix(0.00005, 0, 1, 1)); // 5.6 m: under the 10 m minimum
		mc.addMarker(10);
		mc.onLocationChanged(fix(0.02, 0, 1, 1)); // 2.2 km within a second or two: over 200 km/h
		mc.addMarker(10);
		// Neither the too-near nor the too-fast fix was stored.
		assertEquals(1, h.getMarkers(1).size());
		mc.onLocationChanged(fix(0.0002, 0, 1, 1)); // 22 m
		mc.addMarker(20);
		assertEquals(2, h.getMarkers(1).size());

		nextSecond();
		MapController.setMapId(-1); // no map open
		mc.onLocationChanged(fix(0.0004, 0, 1, 1));
		mc.addMarker(30);
		idle();
		// Still two broadcasts, from the markers of 10 and 20.
		assertEquals(2, sent.size()); // nothing stored, nothing sent

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("maps_min_accuracy", "10").commit();
		mc.onLocationChanged(fix(0, 0, 6, 1));
		// With a minimum of 10 m, the limit is 5 m, so accuracy 6 leaves the controller not ready.
		assertFalse(mc.isReady());

		MapController.setMapId(1);
		Location net = fix(0.0006, 0, 4, 0);
		net.removeSpeed(); // no GPS: a network fix has no speed
		mc.onLocationChanged(net);
		mc.addMarker(40);
		// A fix without speed is accepted: accuracy 4 passes the 5 m limit, and the third marker
		// is stored.
		assertEquals(3, h.getMarkers(1).size());
		mc.release();
	}
}
