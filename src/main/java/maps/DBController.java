/*
 * Reads and writes the maps and markers tables through the shared DBHelper, turning rows into MMap
 * and MMarker objects. Most methods open the database, do one piece of work and close it again.
 * Markers belong to a map through map_id, and deleteMap removes both together. Only some methods
 * are synchronized, which serializes them on one instance.
 */
package maps;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;

import db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class DBController {
    private DBHelper dbHelper;
    private SharedPreferences sp;

    public DBController(Context c) {
        dbHelper = DBHelper.getInstance(c);
        sp = PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * The marker type is stored as its ordinal and turned back with MarkerType.values() in
     * getMarkers, so reordering the enum changes what saved rows mean. Returns the new row id, or
     * -1 if the insert fails.
     */
    public long addMarker(int map_id, Location l, float doseURH, float searchURH, 
            float errorMeas, MarkerType type, String date) {
        ContentValues mv = new ContentValues();
        mv.put("map_id", map_id);
        mv.put("lat", l.getLatitude());
        mv.put("lng", l.getLongitude());
        mv.put("icon_type", type.ordinal());
        mv.put("murh", doseURH);
        mv.put("surh", searchURH);
        mv.put("error", errorMeas);
        mv.put("date", date);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert("markers", null, mv);
        db.close();
        return id;
    }

    /**
     * Deletes the markers of all maps; the maps table is left as is.
     */
    public void clearMarkersTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("markers", null, null);
        db.close();
    }

    /**
     * The threshold comes from the threshurh preference (default 60.0), not from
     * map.warningThresholdURH. The passed object gets the new row id, -1 on failure, and is
     * returned.
     */
    public synchronized MMap addMap(MMap map) {
        ContentValues mv = new ContentValues();
        mv.put("name", map.name);
        float wt = sp.getFloat("threshurh", 60.0f);
        mv.put("wt", wt);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int id = (int) db.insert("maps", null, mv);
        db.close();

        map.id = id;
        return map;
    }

    /**
     * The threshold is written as an int and matched by id; no row changes if the id is unknown.
     */
    public synchronized void changeThreshold(int map_id, int threshold_urh) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("wt", threshold_urh);
        String where = "id = " + map_id;
        db.update("maps", cv, where, null);
        db.close();
    }

    /**
     * The map row goes first, then every marker with its map_id.
     */
    public void deleteMap(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("maps", "id=" + id, null);
        db.delete("markers", "map_id=" + id, null);
        db.close();
    }

    /**
     * Returns null when no map has this id; otherwise the first row found.
     */
    public MMap getMap(int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor result = db.query("maps", null, "id=" + id,
                null, null, null, null);
        if (result == null || result.getCount() == 0) {
            if (result != null) result.close();
            db.close();
            return null;
        }

        result.moveToFirst();
        MMap m = new MMap(result.getInt(result.getColumnIndex("id")),
                result.getString(result.getColumnIndex("name")),
                result.getInt(result.getColumnIndex("wt"))
        );
        result.close();
        db.close();

        return m;
    }

    /**
     * Returns null, not an empty list, when the table has no rows, so callers must check for that.
     */
    public synchronized List<MMap> getMaps() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor result = db.query("maps", null, null,
                null, null, null, null);
        if (result == null || result.getCount() == 0) {
            if (result != null) result.close();
            return null;
        }

        result.moveToFirst();
        List<MMap> maps = new ArrayList<>();

        do {
            MMap m = new MMap(result.getInt(result.getColumnIndex("id")),
                    result.getString(result.getColumnIndex("name")),
                    result.getInt(result.getColumnIndex("wt"))
            );
            maps.add(m);
        }
        while (result.moveToNext());
        result.close();
        db.close();

        return maps;
    }

    /**
     * Unlike getMaps, returns an empty list when the map has no markers.
     */
    public List<MMarker> getMarkers(int map_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor result = db.query("markers", null,
                "map_id=" + map_id, null, null, null, null);

        List<MMarker> markers = new ArrayList<>();
        if (result == null || result.getCount() == 0) {
            if (result != null) result.close();
            db.close();
            return markers;
        }

        result.moveToFirst();
        do {
            // Arguments follow MMarker's constructor order, where error comes before the search
            // value.
            MMarker m = new MMarker(
                    result.getInt(result.getColumnIndex("id")),
                    MarkerType.values()[result.getInt(
                            result.getColumnIndex("icon_type"))],
                    result.getDouble(result.getColumnIndex("lat")),
                    result.getDouble(result.getColumnIndex("lng")),
                    result.getFloat(result.getColumnIndex("murh")),
                    result.getFloat(result.getColumnIndex("error")),
                    result.getFloat(result.getColumnIndex("surh")),
                    result.getString(result.getColumnIndex("date"))
            );
            markers.add(m);
        }
        while (result.moveToNext());
        result.close();
        db.close();

        return markers;
    }

    public void deleteMarker(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("markers", "id=" + id, null);
        db.close();
    }

    /**
     * The name is bound as a ? argument, so it is matched as literal text; the result is true if
     * at least one map row has this name.
     */
    public boolean mapExists(String name) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor result = db.query("maps", null, "name = ?",
                new String[]{name}, null, null, null);
        boolean exists = !(result == null || result.getCount() == 0);
        if (result != null) result.close();
        return exists;
    }
}
