/*
 * Names the tables and columns of four SQLite tables, two holding map rows and two holding marker
 * rows. DBHelper builds its CREATE and DROP statements from these constants, so both use the same
 * spelling.
 */
package db;

public class DBContract
{
    /**
     * Maps and HMaps declare the same three columns, and DBHelper inserts one seed row into each.
     */
    public static class Maps
    {
        public static final String TABLE_NAME = "maps";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_WARNING_TRESHOLD = "wt";
    }

    /**
     * DBHelper declares map_id as a plain INTEGER, with no foreign-key constraint.
     */
    public static class Markers
    {
        public static final String TABLE_NAME = "markers";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_MAP_ID = "map_id";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_ICON_TYPE = "icon_type";
        public static final String COLUMN_MEASURE_URH = "murh";
        public static final String COLUMN_SEARCH_URH = "surh";
        public static final String COLUMN_ERROR = "error";
        public static final String COLUMN_LAT = "lat";
        public static final String COLUMN_LNG = "lng";
    }

    public static class HMaps
    {
        public static final String TABLE_NAME = "hmaps";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_WARNING_TRESHOLD = "wt";
    }

    /**
     * HMarkers has one reading column plus accuracy, while Markers has three reading columns and
     * separate date and time text columns.
     */
    public static class HMarkers
    {
        public static final String TABLE_NAME = "hmarkers";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_MAP_ID = "map_id";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_URH = "urh";
        public static final String COLUMN_ACCURACY = "accuracy";
        public static final String COLUMN_LAT = "lat";
        public static final String COLUMN_LNG = "lng";
    }
}
