/*
 * Wraps one measurement as a PointQuadTree item. The LatLng is projected once at construction, so
 * getPoint returns stored coordinates. The dose, accuracy (returned as the radius) and date are
 * kept for display.
 */
package heatmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;

public class HPoint implements PointQuadTree.Item {
    /**
     * Shared by all instances. A world width of 1 puts projected coordinates in the 0 to 1 range.
     */
    private static final SphericalMercatorProjection sProjection = new SphericalMercatorProjection(1);
    private LatLng latLng;
    private Point mPoint;
    public float mIntensity;
    private float intensity;
    private float accuracy;
    private String date;

    public HPoint(LatLng latLng, float dose_urh, float accuracy, String _date) {
        this.date = _date;
        this.accuracy = accuracy;
        this.latLng = latLng;
        this.mPoint = sProjection.toPoint(latLng);
        // mIntensity is public and can be changed. getIntensityURH reads the private copy, so
        // later changes to mIntensity do not affect it.
        this.mIntensity = dose_urh;
        this.intensity = dose_urh;
    }

    @Override
    public Point getPoint() {
        return mPoint;
    }

    public double getIntensityURH() {
        return intensity;
    }

    public float getRadius(){
        return this.accuracy;
    }

    public LatLng getLatLng(){return latLng;}

    public String getDate(){return date;}
}
