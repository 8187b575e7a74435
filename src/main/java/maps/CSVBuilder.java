/*
 * Renders a map and its markers as semicolon-separated text with CRLF line ends: a
 * name-and-threshold row padded to six fields, a column header row, then one row per marker.
 */
package maps;

import android.content.res.Resources;

import com.solsaren.dosimeter.R;

import java.util.List;

public class CSVBuilder {

    public static String createCSV(Resources r, MMap map, List<MMarker> markers) {
        StringBuilder str = new StringBuilder();

        // Header
        str.append(r.getString(R.string.csv_map_name) + ";");
        str.append(r.getString(R.string.csv_map_wt) + ";;;;\r\n");
        str.append(map.name + ";" + map.warningThresholdURH + ";;;;\r\n");

        str.append(r.getString(R.string.csv_date_time) + ";");
        str.append(r.getString(R.string.mode_measure) + "," +
                r.getString(R.string.csv_dosa_urh) + ";");
        str.append(r.getString(R.string.meas_error) + ";");
        str.append(r.getString(R.string.mode_search) + "," +
                r.getString(R.string.csv_dosa_urh) + ";");
        str.append(r.getString(R.string.csv_lat) + ";");
        str.append(r.getString(R.string.csv_lng) + "\r\n");

        for (MMarker m : markers) {
            // String.format uses the default locale, so measure 12.5 prints as 12.50 and search
            // 7.25 as 7.3, with a comma as decimal mark in comma locales; lat and lng keep full
            // double text.
            str.append(m.date + ";" +
                    String.format("%.2f", m.measureURH) + ";" +
                    String.format("%.2f", m.errorMeas) + ";" +
                    String.format("%.1f", m.searchURH) + ";" +
                    m.lat + ";" + m.lng + "\r\n");
        }

        return str.toString();
    }
}
