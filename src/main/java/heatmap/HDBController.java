/*
 * Reads and writes heat-map data in two SQLite tables through the shared DBHelper. hmaps holds an
 * id, a name and a warning threshold "wt". hmarkers holds the map_id, position, dose "urh", date
 * and accuracy of each measurement. Methods get a database from dbHelper on each call instead of
 * holding one open. Getters turn cursor rows into HMap and HMarker objects, and they return null
 * rather than an empty list when no rows match. Deleting a map also deletes its markers.
 */
package heatmap;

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

public class HDBController {
    static HDBController instance = null;
    /**
     * Creates the controller lazily. Only the first caller's context is used, and later contexts
     * are ignored.
     */
    public static HDBController getInstance(Context context){
        if(instance == null) {
            instance = new HDBController(context);
        }
        return instance;
    }
    private DBHelper dbHelper;
    private SharedPreferences sp;
    public HDBController(Context _context){
        this.dbHelper = DBHelper.getInstance(_context);
        this.sp = PreferenceManager.getDefaultSharedPreferences(_context);
    }

    /**
     * Returns the new row id, or -1 if the insert fails. Latitude and longitude are taken from the
     * Location.
     */
    public long addMarker(int _map_id, Location _location  , float doseURH, String _date, float _accuracy){
        ContentValues values = new ContentValues();
        values.put("map_id", _map_id);
        values.put("lat", _location.getLatitude());
        values.put("lng", _location.getLongitude());
        values.put("urh", doseURH);
        values.put("date", _date);
        values.put("accuracy", _accuracy);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long ret = db.insert("hmarkers", null, values);
        db.close();
        return ret;
    }

    /**
     * Deletes the markers of every map. Map rows are kept.
     */
    public void clearMarkersTable(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("hmarkers", null, null);
        db.close();
    }

    /*
    После выполнения заполняет поле id в map.
     */
    public synchronized HMap addMap(HMap map){
        ContentValues values = new ContentValues();
        values.put("name", map.name);
        // The threshold comes from the "threshurh" preference, defaulting to 60, not from
        // map.warningThresholdURH.
        values.put("wt",
                sp.getFloat("threshurh", 60.0f));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A failed insert returns -1, so map.id becomes -1.
        int _id = (int) db.insert("hmaps", null, values);
        db.close();
        map.id = _id;
        return map;
    }

    /**
     * Updates wt on the row with this id. Nothing changes if no row has that id.
     */
    public synchronized void changeThreshold(int map_id, int newWt){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("wt", newWt);
        db.update("hmaps", values, "id = " + map_id, null);
        db.close();

    }

    public void deleteMap(int map_id){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes the map row and then every marker with that map_id.
        db.delete("hmaps", "id=" + map_id, null);
        db.delete("hmarkers", "map_id=" + map_id, null);
        db.close();
    }

    /**
     * Builds an HMap from the first matching row. Returns null if no row has this id.
     */
    public HMap getMap(int map_id){
        HMap ret;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor result = db.query("hmaps", null, "id=" + map_id, null, null, null, null);
        if (result != null && result.getCount() != 0) {
            result.moveToFirst();
            ret =new HMap(
                    result.getInt(result.getColumnIndex("id")),
                    result.getString(result.getColumnIndex("name")),
                    result.getInt(result.getColumnIndex("wt"))
            );
            db.close();
        }
        else{
            ret = null;
        }
        if (result != null) result.close();
        return ret;
    }

    /**
     * Returns null, not an empty list, when hmaps has no rows, so callers must check for null.
     */
    public synchronized List<HMap> getMaps(){
        List<HMap> maps = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor result = db.query("hmaps", null, null, null, null, null, null);

        if (result != null && result.getCount() != 0) {
            result.moveToFirst();
            maps = new ArrayList<HMap>();

            do {
                maps.add(
                        new HMap(
                        result.getInt(result.getColumnIndex("id")),
                        result.getString(result.getColumnIndex("name")),
                        result.getInt(result.getColumnIndex("wt"))
                        )

                );
            } while (result.moveToNext());


            db.close();
        }
        if (result != null) result.close();
        return maps;
    }

    /**
     * Returns null when the map has no markers. Otherwise it returns one HMarker per row, with
     * fields mapped from the columns of the same name.
     */
    public List<HMarker> getMarkers(int map_id){
        List<HMarker> ret;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor result = db.query("hmarkers", null, "map_id="+map_id, null, null, null, null);

        if (result != null && result.getCount() != 0) {

            result.moveToFirst();
            ret = new ArrayList<>();
            do{
                ret.add(new HMarker(
                        result.getInt(result.getColumnIndex("id")),
                        result.getDouble(result.getColumnIndex("lat")),
                        result.getDouble(result.getColumnIndex("lng")),
                        result.getFloat(result.getColumnIndex("urh")),
                        result.getString(result.getColumnIndex("date")),
                        result.getFloat(result.getColumnIndex("accuracy"))
                ));
            }while (result.moveToNext());
            db.close();
        }
        else{
            ret = null;
        }
        if (result != null) result.close();
        return ret;
    }

    public boolean mapExists(String mapname){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The name is passed as a bound argument, so it is matched as a literal value. Returns
        // true when at least one map has this name.
        Cursor result = db.query("hmaps", null, "name = ?", new String[]{mapname}, null, null, null);
        boolean exists = !(result == null || result.getCount() == 0);
        if (result != null) result.close();
        return exists;
    }

}
