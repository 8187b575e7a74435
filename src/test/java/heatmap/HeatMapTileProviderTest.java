/*
 * Checks the heat-map tile provider through its public entry points. setData turns each point's
 * reading into a 0 to 1 intensity, and calcColor maps that intensity onto a half-transparent
 * green-to-red ramp. onClick picks a point from a tap, and getTile draws only the tiles near
 * points. The onClick and getTile checks need setData to have been called first, and they compare
 * tiles by identity with the tile returned before any data was set.
 */
package heatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HeatMapTileProvider: normalising, colours, tap lookup and which tiles get drawn. */
@RunWith(RobolectricTestRunner.class)
public class HeatMapTileProviderTest {
	/**
	 * Builds a point on latitude 10 at the given longitude, so the tap checks measure distances
	 * along one parallel only.
	 */
	private static HPoint p(double lng, float urh, float radius) {
		return new HPoint(new LatLng(10, lng), urh, radius, "2024-05-01 10:00:00");
	}

	@Test
	public void normalisesToStrongestOrToThresholdAndColoursGreenToRed() {
		// With no threshold given, each intensity is the reading divided by the largest reading:
		// 30/120 = 0.25, 60/120 = 0.5 and 120/120 = 1.
		List<HPoint> pts = Arrays.asList(p(0, 30, 5), p(0, 60, 5), p(0, 120, 5));
		new HeatMapTileProvider().setData(pts);
		assertEquals(0.25f, pts.get(0).mIntensity, 1e-6);
		assertEquals(0.5f, pts.get(1).mIntensity, 1e-6);
		assertEquals(1f, pts.get(2).mIntensity, 1e-6);
		assertEquals(30, pts.get(0).getIntensityURH(), 0); // the reading itself stays

		pts = Arrays.asList(p(0, 30, 5), p(0, 90, 5));
		// With a threshold the divisor is 60 instead: 30/60 = 0.5, while 90/60 = 1.5 is capped at
		// 1.
		new HeatMapTileProvider().setData(pts, 60);
		assertEquals(0.5f, pts.get(0).mIntensity, 1e-6);
		assertEquals(1f, pts.get(1).mIntensity, 1e-6); // clamped

		// The alpha byte is 0x7F at every intensity. Red is 0 at intensity 0, 0x7F at 0.25 and
		// 0xFF from 0.5 on. Green is 0xFF up to 0.5 and 0 at 1.
		assertEquals(0x7F00FF00, HeatMapTileProvider.calcColor(0)); // half-transparent green
		assertEquals(0x7F7FFF00, HeatMapTileProvider.calcColor(0.25f));
		assertEquals(0x7FFFFF00, HeatMapTileProvider.calcColor(0.5f)); // yellow
		assertEquals(0x7FFF0000, HeatMapTileProvider.calcColor(1)); // red
	}

	/**
	 * Tile index along one axis: a world coordinate in [0, 1) times the 2^zoom tiles per side,
	 * floored. At zoom 16 the column of longitude 0 is 0.5 × 65536 = 32768.
	 */
	private static int tile(double world, int zoom) {
		return (int) Math.floor(world * (1 << zoom));
	}

	@Test
	public void tapFindsStrongestPointWhoseCircleHoldsItAndOnlyTilesNearPointsAreDrawn() {
		HeatMapTileProvider hp = new HeatMapTileProvider();
		assertNull(hp.onClick(new LatLng(10, 0))); // no data
		Tile empty = hp.getTile(0, 0, 0);

		HPoint a = p(0, 30, 10), b = p(0.00005, 90, 10), c = p(0.001, 200, 5); // b 5.5 m east of a, c 110 m
		hp.setData(Arrays.asList(a, b, c));
		// At latitude 10 one degree of longitude is about 109.6 km, so this tap lies about 2.2 m
		// from a and 3.3 m from b, inside both 10 m radii.
		assertSame(b, hp.onClick(new LatLng(10, 0.00002))); // inside a and b: the stronger
		// This tap is also about 14.3 m from b, past b's 10 m radius.
		assertSame(a, hp.onClick(new LatLng(10, -0.00008))); // 8.8 m west of a: inside a only
		// This tap is about 49 m from b and 55 m from c, beyond their radii of 10 m and 5 m.
		assertNull(hp.onClick(new LatLng(10, 0.0005))); // between b and c, in neither

		int zoom = 16;
		// Web Mercator y of latitude 10 in world units, running from 0 at the north edge to 1 at
		// the south, so the row is found the same way as the column.
		double wy = 0.5 - Math.log((1 + Math.sin(Math.toRadians(10))) / (1 - Math.sin(Math.toRadians(10)))) / (4 * Math.PI);
		int x = tile(0.5, zoom), y = tile(wy, zoom);
		// The tile holding the points is a new tile. A tile five columns east, each column about
		// 600 m wide here at zoom 16, is the very object returned before any data was set.
		assertNotSame(empty, hp.getTile(x, y, zoom));
		assertSame(empty, hp.getTile(x + 5, y, zoom));
	}
}
