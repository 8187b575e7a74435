/*
 * Checks the map and marker tables through DBController on the Robolectric application: the
 * warning threshold seeded from the preference, case-sensitive name lookup, the field order of
 * stored markers, per-map marker lists, and the null returned once no map is left.
 */
package maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the maps tables that the maps tab rests on. */
@RunWith(RobolectricTestRunner.class)
public class DBControllerTest {
	/**
	 * Clears the database helper singleton before and after the test, so each test opens the
	 * database with its own application.
	 */
	@Before
	@After
	public void resetDb() throws Exception {
		MapFragmentTest.resetDb();
	}

	@Test
	public void thresholdComesFromPreferenceEmptyResultsDifferAndMarkerFieldsKeepTheirPlace() {
		Application app = RuntimeEnvironment.getApplication();
		DBController db = new DBController(app);
		assertEquals(60, db.getMap(1).warningThresholdURH); // the first map, seeded with the default

		// The preference is a float. 45.7 is read back as 45, so the stored threshold drops the
		// fraction.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("threshurh", 45.7f).commit();
		MMap park = db.addMap(new MMap("Park", 5)); // the preference wins over the object's 5
		assertEquals(45, db.getMap(park.id).warningThresholdURH);
		db.changeThreshold(park.id, 80);
		assertEquals(80, db.getMap(park.id).warningThresholdURH);
		assertTrue(db.mapExists("Park"));
		assertFalse(db.mapExists("park"));

		assertTrue(db.getMarkers(park.id).isEmpty()); // an empty list, not null
		Location l = new Location("gps");
		l.setLatitude(1.5);
		l.setLongitude(-2.5);
		// The three numbers run measurement 70, search 65 and error 12, which is the order the
		// assertions below read back.
		db.addMarker(park.id, l, 70, 65, 12, MarkerType.WARNING, "2024-05-01 10:00:00");
		MMarker m = db.getMarkers(park.id).get(0);
		assertEquals(MarkerType.WARNING, m.type);
		assertEquals(70f, m.measureURH, 0);
		assertEquals(12f, m.errorMeas, 0);
		assertEquals(65f, m.searchURH, 0);
		assertEquals(-2.5, m.lng, 0);
		// Markers belong to one map: the seeded first map still has none.
		assertTrue(db.getMarkers(1).isEmpty());

		db.deleteMap(1);
		db.deleteMap(park.id);
		assertNull(db.getMap(park.id));
		assertNull(db.getMaps()); // null, not an empty list
		assertTrue(db.getMarkers(park.id).isEmpty());
	}
}
