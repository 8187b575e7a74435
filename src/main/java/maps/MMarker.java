/*
 * One stored marker: row id, icon type, position, measured and search dose, measurement error and
 * date text. The constructor takes error before search.
 */
package maps;

public class MMarker {
    public int id;
    public MarkerType type;
    public double lat;
    public double lng;
    public float measureURH;
    public float searchURH;
    public float errorMeas;
    public String date;

    public MMarker(int id, MarkerType type, double lat, double lng,
            float measureURH, float errorMeas, float searchURH, String date) {
        this.id = id;
        this.type = type;
        this.lat = lat;
        this.lng = lng;
        this.measureURH = measureURH;
        this.date = date;
        this.searchURH = searchURH;
        this.errorMeas = errorMeas;
    }
}
