/*
 * Opens the app's SQLite database through a single shared helper and defines its schema of maps,
 * markers, hmaps and hmarkers tables. A new database gets all four tables plus one seed row in
 * each map table, with a threshold read from the default shared preferences. Every upgrade drops
 * all the tables and rebuilds the schema, so stored rows are lost.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

public class DBHelper extends SQLiteOpenHelper
{
    public static final String DB_NAME = "atom_simple.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which wipes
     * all their data.
     */
    private static final int DB_VERSION = 8;
    private SharedPreferences sp;

    /**
     * Created on the first getInstance call and reused afterwards, so the preferences come from
     * whichever context is passed first.
     */
    private static DBHelper instance = null;

    public static DBHelper getInstance(Context context)
    {
        if (instance == null)
            instance = new DBHelper(context);

        return instance;
    }

    private DBHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
        // The preferences are kept so createTables can read the threshold when the database is
        // first built.
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Declaring id as INTEGER PRIMARY KEY makes it SQLite's rowid, so an insert without an id gets
     * the next number, which is 1 for the seed row.
     */
    private static final String SQL_CREATE_MAPS_TABLE =
            "CREATE TABLE " + DBContract.Maps.TABLE_NAME + " (" +
                    DBContract.Maps.COLUMN_ID + " INTEGER PRIMARY KEY," +
                    DBContract.Maps.COLUMN_NAME + " TEXT," +
                    DBContract.Maps.COLUMN_WARNING_TRESHOLD + " INTEGER DEFAULT 0);";

    private static final String SQL_CREATE_MARKERS_TABLE =
            "CREATE TABLE " + DBContract.Markers.TABLE_NAME + " (" +
                    DBContract.Markers.COLUMN_ID + " INTEGER PRIMARY KEY," +
                    DBContract.Markers.COLUMN_MAP_ID + " INTEGER," +
                    DBContract.Markers.COLUMN_DATE + " TEXT," +
                    DBContract.Markers.COLUMN_TIME + " TEXT," +
                    DBContract.Markers.COLUMN_ICON_TYPE + " INTEGER DEFAULT 0," +
                    DBContract.Markers.COLUMN_MEASURE_URH + " REAL," +
                    DBContract.Markers.COLUMN_SEARCH_URH + " REAL," +
                    DBContract.Markers.COLUMN_ERROR + " REAL," +
                    DBContract.Markers.COLUMN_LAT + " REAL," +
                    DBContract.Markers.COLUMN_LNG + " REAL);";

    private static final String SQL_CREATE_HMAPS_TABLE =
            "CREATE TABLE " + DBContract.HMaps.TABLE_NAME + " (" +
                    DBContract.HMaps.COLUMN_ID + " INTEGER PRIMARY KEY," +
                    DBContract.HMaps.COLUMN_NAME + " TEXT," +
                    DBContract.HMaps.COLUMN_WARNING_TRESHOLD + " INTEGER DEFAULT 0);";

    private static final String SQL_CREATE_HMARKERS_TABLE =
            "CREATE TABLE " + DBContract.HMarkers.TABLE_NAME + " (" +
                    DBContract.HMarkers.COLUMN_ID + " INTEGER PRIMARY KEY," +
                    DBContract.HMarkers.COLUMN_MAP_ID + " INTEGER," +
                    DBContract.HMarkers.COLUMN_DATE + " TEXT," +
                    DBContract.HMarkers.COLUMN_URH + " REAL," +
                    DBContract.HMarkers.COLUMN_ACCURACY + " REAL," +
                    DBContract.HMarkers.COLUMN_LAT + " REAL," +
                    DBContract.HMarkers.COLUMN_LNG + " REAL);";

    /**
     * IF EXISTS lets onUpgrade run even when a table is missing.
     */
    private static final String SQL_DROP_MAPS_TABLE = "DROP TABLE IF EXISTS " + DBContract.Maps.TABLE_NAME;
    private static final String SQL_DROP_MARKERS_TABLE = "DROP TABLE IF EXISTS " + DBContract.Markers.TABLE_NAME;
    private static final String SQL_DROP_HMAPS_TABLE = "DROP TABLE IF EXISTS " + DBContract.HMaps.TABLE_NAME;
    private static final String SQL_DROP_HMARKERS_TABLE = "DROP TABLE IF EXISTS " + DBContract.HMarkers.TABLE_NAME;

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // SQLiteOpenHelper calls this only when the database has no schema yet.
        createTables(db);
    }

    /**
     * Creates all four tables and seeds maps and hmaps with a first map.
     */
    private void createTables(SQLiteDatabase db)
    {
        // The maps table must exist before its seed insert.
        db.execSQL(SQL_CREATE_MAPS_TABLE);
        ContentValues values = new ContentValues();
        values.put(DBContract.Maps.COLUMN_NAME, "Example map");
        // The threshold comes from the float preference threshurh, or 60 when it is unset. Under
        // the column's INTEGER affinity, a whole value such as 60.0 is stored as 60.
        values.put(DBContract.Maps.COLUMN_WARNING_TRESHOLD, sp.getFloat("threshurh", sp.getFloat("threshurh", 60)));
        db.insert(DBContract.Maps.TABLE_NAME, null, values);
        db.execSQL(SQL_CREATE_MARKERS_TABLE);
        db.execSQL(SQL_CREATE_HMAPS_TABLE);
        // The same values seed hmaps, so both map tables start with the same first row.
        db.insert(DBContract.HMaps.TABLE_NAME, null, values);
        db.execSQL(SQL_CREATE_HMARKERS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The old and new version numbers are ignored: every upgrade drops all four tables, then
        // rebuilds and reseeds them.
        db.execSQL(SQL_DROP_MAPS_TABLE);
        db.execSQL(SQL_DROP_MARKERS_TABLE);
        db.execSQL(SQL_DROP_HMAPS_TABLE);
        db.execSQL(SQL_DROP_HMARKERS_TABLE);
        createTables(db);
    }
}
