/*
 * Holds one measurement row: id, position, dose, date string and accuracy.
 */
package heatmap;

public class HMarker {
    public int id;
    public double lat;
    public double lng;
    public float doseURH;
    public String date;
    public float accuracy;

    public HMarker(int id, double lat, double lng, float doseURH, String date, float accuracy) {
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        this.doseURH = doseURH;
        this.date = date;
        this.accuracy = accuracy;
    }
}
