/*
 * Drives the maps tab of MainActivity in demo mode through its real widgets. GPS fixes are
 * simulated through LocationManager and readings are sent as local broadcasts. The tests then
 * check what the map view draws, what DBController stores and which buttons show. Each test starts
 * from a cleared database helper and a fresh activity; helpers press buttons, run the main looper
 * and fetch dialog fragments by tag. Further tests cover the map list dialogs, their survival
 * across activity recreation and the CSV file written on export.
 */
package maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.solsaren.dosimeter.R;

import db.DBHelper;
import services.AtomSimpleService;
import ui.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowToast;

/** Job 8: the maps tab of MainActivity (demo mode), and the CSV export slip of issue 7. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
	/**
	 * Kept so tearDown can take the activity through pause, stop and destroy. It is null when a
	 * test never opened the tab.
	 */
	private ActivityController<MainActivity> ac;
	private MainActivity a;
	/**
	 * Root view of the maps fragment. It is looked up again after each recreate, because the old
	 * view belongs to the destroyed activity.
	 */
	private View v;

	/** DBHelper is a singleton whose context would outlive this test's application. */
	static void resetDb() throws Exception {
		// Nulls the static instance field by reflection, so the next DBController builds a new
		// helper on the current application.
		Field f = DBHelper.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		resetDb();
		// Demo mode is static, so tearDown switches it off again to keep it from reaching the next
		// test.
		AtomSimpleService.demoMode = true;
	}

	@After
	public void tearDown() throws Exception {
		if (ac != null) ac.pause().stop().destroy();
		AtomSimpleService.demoMode = false;
		resetDb();
	}

	static void idle() {
		// Runs every task already posted to the main looper, so clicks, broadcasts and fragment
		// transactions have taken effect before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts MainActivity and taps the maps tab. */
	private void openMapsTab() {
		ac = Robolectric.buildActivity(MainActivity.class).setup();
		a = ac.get();
		((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
		idle();
		// The fragment is found by its tag, which works only after the tab selection has been
		// idled through.
		v = a.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG).getView();
	}

	private View view(int id) {
		return v.findViewById(id);
	}

	private String label(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** A GPS fix, delivered through LocationManager as the device gives it. */
	private void fix(double lat, double lng) {
		// Moves the main looper clock on by two seconds before each fix, so successive fixes carry
		// later elapsed times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		// The elapsed-realtime stamp is read from the clock that idleFor has just moved on.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	/** A measurement as the service broadcasts it each second. */
	private void reading(float urh, float errorPercent) {
		// The errorm extra is a percentage of urhm, so a reading of 60 with 10 shows as 60.0 ± 6.0
		// in the dose label.
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("measurecomplete")
				.putExtra("urhm", urh).putExtra("errorm", errorPercent).putExtra("urhs", urh));
		idle();
	}

	/** Colours of the marker dots the map view draws (the blue dot is my location). */
	private List<Integer> markerColours() {
		final List<Integer> colours = new ArrayList<>();
		// Draws the map view onto a throwaway 100 × 100 canvas whose drawCircle only records paint
		// colours, so the list holds the dot colours in drawing order.
		view(R.id.map).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float x, float y, float r, Paint p) {
				if (p.getColor() != Color.BLUE) colours.add(p.getColor());
			}
		});
		return colours;
	}

	private void tapMapCentre() {
		MapView map = (MapView) view(R.id.map);
		// The centre of the map view, which is where the map sits after the my-location button has
		// centred it on the latest fix.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same spot reach the map as a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static void clickOk(Dialog d) {
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void addsGreenOrRedMarkerWithReadingAndDeletesTappedOneAfterConfirming() {
		openMapsTab();
		assertEquals("Example map", label(R.id.mapNameLabel));
		// The my-location button stays hidden until the first fix arrives.
		assertEquals(View.GONE, view(R.id.button_myloc).getVisibility());

		fix(55.75, 37.61);
		assertEquals(View.VISIBLE, view(R.id.button_myloc).getVisibility());
		// A reading equal to the threshold still counts as normal.
		reading(60, 10); // at the threshold 60: green
		assertEquals("60.0 ± 6.0 " + a.getString(R.string.units_urh), label(R.id.dosaLabel));
		view(R.id.button_add_marker).performClick();
		// The second marker goes 0.001 degrees north of the first.
		fix(55.751, 37.61);
		reading(75, 10); // above: red
		view(R.id.button_add_marker).performClick();
		idle();
		// Markers are drawn in the order they were added.
		assertEquals(Arrays.asList(Color.GREEN, Color.RED), markerColours());
		assertEquals(View.VISIBLE, view(R.id.button_exportcsv).getVisibility());

		// This second controller reads the same database the fragment writes to, through the
		// shared helper.
		DBController db = new DBController(a);
		List<MMarker> stored = db.getMarkers(1);
		assertEquals(2, stored.size());
		assertEquals(MarkerType.NORMAL, stored.get(0).type);
		assertEquals(55.75, stored.get(0).lat, 1e-9);
		assertEquals(MarkerType.WARNING, stored.get(1).type);
		assertEquals(75f, stored.get(1).measureURH, 0);

		// my location, then a tap on the red marker there, delete, confirm
		view(R.id.button_myloc).performClick();
		idle();
		// The latest fix is where the red marker stands, so the centre tap selects it.
		tapMapCentre();
		assertEquals(View.VISIBLE, view(R.id.button_delete_marker).getVisibility());
		view(R.id.button_delete_marker).performClick();
		idle();
		// Nothing is deleted until the confirmation dialog's OK is pressed.
		assertEquals(2, db.getMarkers(1).size());
		clickOk(ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList(Color.GREEN), markerColours());
		stored = db.getMarkers(1);
		assertEquals(1, stored.size());
		assertEquals(MarkerType.NORMAL, stored.get(0).type);
		assertEquals(View.GONE, view(R.id.button_delete_marker).getVisibility());
	}

	private DialogFragment dialog(String tag) {
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private ListView openMapList() {
		view(R.id.button_maplist).performClick();
		idle();
		// The map list dialog fragment carries the tag dialog; its ListView is read from the
		// fragment's view.
		return (ListView) dialog("dialog").getView().findViewById(R.id.listView);
	}

	private void newMap(String name) {
		openMapList();
		dialog("dialog").getView().findViewById(R.id.newMapButton).performClick();
		idle();
		Dialog d = dialog("newMapDialog").getDialog();
		// The new-map dialog's name field is found by searching its window's view tree.
		findEditText(d.getWindow().getDecorView()).setText(name);
		clickOk(d);
	}

	/**
	 * Depth-first search that returns the first EditText under v, or null when there is none.
	 */
	public static EditText findEditText(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				EditText e = findEditText(((ViewGroup) v).getChildAt(k));
				if (e != null) return e;
			}
		return null;
	}

	private static List<String> mapNames(DBController db) {
		List<String> names = new ArrayList<>();
		// getMaps gives null once no maps are left, so the check keeps the name list empty instead
		// of throwing.
		if (db.getMaps() != null) for (MMap m : db.getMaps()) names.add(m.name);
		return names;
	}

	@Test
	public void mapListRefusesDuplicateNameOpensAndDeletesMaps() {
		DBController db = new DBController(RuntimeEnvironment.getApplication());
		Location l = new Location("gps");
		// A marker is stored on the seeded first map before the tab opens, so the map shows one
		// green dot from the start.
		db.addMarker(1, l, 20, 20, 10, MarkerType.NORMAL, "2024-05-01 10:00:00");
		openMapsTab();
		assertEquals(Arrays.asList(Color.GREEN), markerColours());

		// A name that matches an existing map exactly is refused with a toast, and the open map
		// stays open.
		newMap("Example map");
		assertEquals(a.getString(R.string.map_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Example map"), mapNames(db));
		assertEquals("Example map", label(R.id.mapNameLabel));

		newMap("Park");
		assertEquals(Arrays.asList("Example map", "Park"), mapNames(db));
		assertEquals("Park", label(R.id.mapNameLabel));
		// A new map opens at once and, with no markers of its own, draws nothing.
		assertEquals(Collections.emptyList(), markerColours());

		ListView list = openMapList();
		assertEquals(2, list.getChildCount());
		assertEquals("Example map", ((TextView) list.getChildAt(0).findViewById(R.id.map_list_map_name)).getText().toString());
		// Picking the first row reopens the first map, and its stored marker is drawn again.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertEquals("Example map", label(R.id.mapNameLabel));
		assertEquals(Arrays.asList(Color.GREEN), markerColours());

		list = openMapList();
		list.getChildAt(1).findViewById(R.id.map_list_delete_btn).performClick(); // Park, not open
		idle();
		assertEquals(Arrays.asList("Example map"), mapNames(db));
		assertEquals("Example map", label(R.id.mapNameLabel));
		list.getChildAt(0).findViewById(R.id.map_list_delete_btn).performClick(); // the open map
		idle();
		assertTrue(mapNames(db).isEmpty());
		assertTrue(db.getMarkers(1).isEmpty());
		// Deleting the open map leaves the tab with no map: the name label is empty, the add
		// button is hidden and the last-opened id preference becomes -1.
		assertEquals("", label(R.id.mapNameLabel));
		assertEquals(View.GONE, view(R.id.button_add_marker).getVisibility());
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(a).getInt(MapFragment.LAST_OPENED_MAP_ID_KEY, 0));
	}

	private void recreate() {
		// Recreates the activity as a rotation would. The fragment and its dialogs are rebuilt, so
		// the activity and root view are fetched anew.
		ac.recreate();
		a = ac.get();
		idle();
		v = a.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG).getView();
	}

	/** Issue 16: the map dialogs the system rebuilds after a rotation still work and reach the maps tab. */
	@Test
	public void mapDialogsRebuiltOnRecreateStillWork() {
		openMapsTab();
		newMap("Park");
		openMapList();
		// Recreates while the map list shows; the rebuilt list must still switch maps in the
		// rebuilt tab.
		recreate();
		ListView list = (ListView) dialog("dialog").getView().findViewById(R.id.listView);
		// Row 0 is the first map, so selecting it switches away from Park.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertEquals("Example map", label(R.id.mapNameLabel));

		openMapList();
		dialog("dialog").getView().findViewById(R.id.newMapButton).performClick();
		idle();
		// Recreates while the new-map dialog shows; its OK must still create and open Walk.
		recreate();
		Dialog d = dialog("newMapDialog").getDialog();
		findEditText(d.getWindow().getDecorView()).setText("Walk");
		clickOk(d);
		assertEquals("Walk", label(R.id.mapNameLabel));

		// Opens the delete-marker confirmation on Walk, a map with no markers, then recreates
		// around it.
		view(R.id.button_delete_marker).performClick();
		idle();
		recreate();
		clickOk(dialog("deleteMarkerDialog").getDialog());
		// After OK the confirmation fragment is gone.
		assertNull(dialog("deleteMarkerDialog"));
	}

	/** Issue 7: the export creates AtomSimple/ on a device that has none; CSVBuilder's layout. */
	@Test
	public void csvExportOnNewDeviceWritesFileWithRows() throws Exception {
		DBController db = new DBController(RuntimeEnvironment.getApplication());
		// No threshold preference is set here, and the exported row shows 60 rather than the
		// object's 0.
		MMap park = db.addMap(new MMap("Park #2", 0));
		Location l = new Location("gps");
		l.setLatitude(55.75);
		l.setLongitude(37.61);
		db.addMarker(park.id, l, 60, 58, 10, MarkerType.NORMAL, "2024-05-01 10:00:00");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(MapFragment.LAST_OPENED_MAP_ID_KEY, park.id).commit();
		File dir = new File(Environment.getExternalStorageDirectory(), "AtomSimple");
		// The export folder does not exist beforehand, so the export itself must create it.
		assertFalse(dir.exists());

		openMapsTab();
		view(R.id.button_exportcsv).performClick();
		idle();

		// The file name is the map name with the space and the # each turned into an underscore.
		File csv = new File(dir, "Park__2.csv");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.file_saved)));
		String dose = a.getString(R.string.csv_dosa_urh);
		// Fields are separated by semicolons and lines end in CRLF, with blank trailing fields in
		// the two header rows. Measurement and error are written with two decimals and the search
		// reading with one.
		assertEquals("Map name;Warning threshold, µR/h;;;;\r\n"
				+ "Park #2;60;;;;\r\n"
				+ "Date and time;" + a.getString(R.string.mode_measure) + "," + dose + ";"
				+ a.getString(R.string.meas_error) + ";" + a.getString(R.string.mode_search) + "," + dose
				+ ";Latitude;Longitude\r\n"
				+ "2024-05-01 10:00:00;60.00;10.00;58.0;55.75;37.61\r\n",
				new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
	}
}
