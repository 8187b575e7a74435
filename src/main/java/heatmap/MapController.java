/*
 * Keeps the newest location fix and turns dose readings into map markers. The constructor
 * subscribes this listener to GPS updates, or to network ones when the device lacks GPS, and loads
 * the last opened map id, while onLocationChanged only stores each fix. A caller checks isReady,
 * then calls addMarker, which drops readings too close to the last saved marker or implausibly
 * fast from it. addMarker stores the rest through HDBController under a lock shared with setMapId
 * and announces them with a local broadcast. release unsubscribes.
 */
package heatmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.solsaren.dosimeter.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MapController implements LocationListener {
    public static final String LOG_TAG = "MapController";
    public static final String INTENT_ACTION_UPDATE_MAP = "MapController.update";

    public static final String LAST_OPENED_MAP_ID_KEY = "last_opened_maps";
    public static final int LAST_OPENED_MAP_ID_DEFVALUE = 1;

    private final float minDistanceBetweenLocationUpdates = 0;
    private final int minTimeBetweenLocationUpdates = 0;

    /**
     * Shared by all instances and guarded by lock; -1 makes addMarker store nothing.
     */
    private static int currentMapId = 0;
    private static Object lock = new Object();

    private Context context;
    private LocalBroadcastManager localBroadcastManager;
    private LocationManager locationManager;
    private Location location;
    private HDBController hdbController;

    private SharedPreferences sp;
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Position and time of the last saved marker, not the last fix; both feed the distance and
     * speed checks.
     */
    private Location last_location;
    private long lastTimeSeconds = 0;
    /**
     * About 55.6 m/s; a jump from the last saved marker faster than this is taken as a bad fix and
     * skipped.
     */
    private final float maxSpeedMs = 200f / 3.6f;  // 200 km/h

    private Toast toast;

    public MapController(Context c) {
        this.context = c;

        localBroadcastManager = LocalBroadcastManager.getInstance(c);
        hdbController = HDBController.getInstance(c);

        // Requesting locations
        locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        String provider;
        boolean gpsEnabled =
                c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        if (gpsEnabled) {
            provider = LocationManager.GPS_PROVIDER;
        } else {
            provider = LocationManager.NETWORK_PROVIDER;
            Log.d(LOG_TAG, "No GPS.");
        }
        // Zero time and distance limits ask for every update the provider delivers.
        locationManager.requestLocationUpdates(provider,
                minTimeBetweenLocationUpdates, minDistanceBetweenLocationUpdates, this);

        sp = PreferenceManager.getDefaultSharedPreferences(c);

        // Each construction overwrites the shared map id with the stored one, default 1.
        currentMapId = sp.getInt(LAST_OPENED_MAP_ID_KEY, LAST_OPENED_MAP_ID_DEFVALUE);
    }

    public static void setMapId(int map_id) {
        synchronized (lock) {
            currentMapId = map_id;
        }
    }

    public boolean isReady() {
        return location != null && (location.getAccuracy() <= getMinAcuuracyPref());
    }

    /**
     * Expects a fix to exist (see isReady). && binds tighter than ||, so a fix slower than 0.1 m/s
     * is skipped even for the first marker; a fix with no speed (no GPS) is not held to that.
     */
    public void addMarker(float doseURH) {
        if (last_location != null && location.distanceTo(last_location) < getMinDistancePref() ||
                location.hasSpeed() && location.getSpeed() < 0.1) {
            return;
        }

        long currTimeSeconds = System.currentTimeMillis() / 1000;
        if (last_location != null) {
            // Example: 100 m in 2 s gives 50 m/s, under the limit; 200 m in 2 s gives 100 m/s and
            // is dropped. Two markers in the same second divide by zero, and float division then
            // gives Infinity for any nonzero distance, so the marker is skipped.
            float estimatedSpeed = location.distanceTo(last_location) /
                    (currTimeSeconds - lastTimeSeconds);
            if (estimatedSpeed > maxSpeedMs) {
                return;
            }
        }

        String date = dateFormat.format(new Date());
        long new_raw_id;
        // Holding lock across the id check and the insert keeps setMapId from switching maps
        // between them.
        synchronized (lock) {
            if (currentMapId == -1) {
                return;
            }

            float accuracy = location.getAccuracy();
            // Stored accuracy is floored at 2, so a 0.5 m fix is saved as 2.0.
            if (accuracy < 2) {
                accuracy = 2.0f;
            }
            new_raw_id = hdbController.addMarker(currentMapId, location, doseURH, date,
                    accuracy);
        }
        int new_id = (int) new_raw_id;

        Intent intent = new Intent(INTENT_ACTION_UPDATE_MAP);
        intent.putExtra("id", new_id);
        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("lng", location.getLongitude());
        intent.putExtra("doseURH", doseURH);
        intent.putExtra("date", date);
        localBroadcastManager.sendBroadcast(intent);

        // Updated only after the marker is stored and broadcast, so skipped readings never move
        // the reference point.
        last_location = location;
        lastTimeSeconds = currTimeSeconds;
    }

    @Override
    public void onLocationChanged(Location l) {
        location = l;
        Log.d(LOG_TAG, "Accuracy = " + l.getAccuracy() + "   Speed = " + l.getSpeed());
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        return;
    }

    @Override
    public void onProviderEnabled(String s) {
        return;
    }

    @Override
    public void onProviderDisabled(String s) {
        return;
    }

    /**
     * Until this is called the location manager keeps calling this listener.
     */
    public void release() {
        locationManager.removeUpdates(this);
    }

    /**
     * Reads the distance preference as text; an empty value falls back to the resource default, a
     * set value is raised to at least 1, and non-numeric text makes parseInt throw.
     */
    private int getMinDistancePref() {
        String default_min_dst =
                context.getString(R.string.maps_min_dist_between_markers_meters_defval);
        String pref = sp.getString("min_dist_between_markers_meters", default_min_dst);

        int res;
        if (pref.length() == 0) {
            res = Integer.parseInt(default_min_dst);
        } else {
            res = Integer.parseInt(pref);
            if (res < 1) { res = 1; }
        }
        return res;
    }

    /**
     * Halves the accuracy preference: 20 gives 10, so isReady needs accuracy of 10 m or better,
     * and 1 gives 0, raised to 1. An empty value uses half the resource default without that
     * floor.
     */
    private int getMinAcuuracyPref() {
        String default_min_acc = context.getString(R.string.maps_min_accuracy_defval);
        String pref = sp.getString("maps_min_accuracy", default_min_acc);

        int res;
        if (pref.length() == 0) {
            res = Integer.parseInt(default_min_acc) / 2;
        } else {
            res = Integer.parseInt(pref) / 2;
            if (res < 1) { res = 1; }
        }
        return res;
    }
}
