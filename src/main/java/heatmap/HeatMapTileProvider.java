/*
 * Renders map tiles in which each measured point is a translucent disc, sized by the point's
 * radius in meters and colored green through yellow to red by its normalized intensity. setData
 * must run first: it normalizes intensities in place, averages latitude, finds the bounds and the
 * largest radius, and fills a quad tree. getTile then searches the tree with the tile's bounds
 * widened by that radius, draws the points found, weakest first, and returns PNG bytes. onClick
 * scans the same list for the strongest point whose disc covers a tapped position. Before setData,
 * or when no point lies near a tile, a shared transparent tile is returned.
 */
package heatmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.quadtree.PointQuadTree;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class HeatMapTileProvider implements TileProvider
{
    private final static String LOG_TAG= HeatMapTileProvider.class.getSimpleName();

    /**
     * Tile side in pixels; meters2pixels also uses it as the world's width in pixels at zoom 0.
     */
    private final static int TILE_DIM = 512;
    /**
     * World coordinates span 0 to 1 at zoom 0, so a tile at zoom z is 1/2^z wide.
     */
    private final static float WORLD_WIDTH = 1;
    private final static float EARTH_RADIUS = 6371000; // radius earth. in meters

    /**
     * The list passed to setData; onClick scans it linearly while getTile uses the quad tree.
     */
    private List<HPoint> points;
    private PointQuadTree<HPoint> mTree;
    private Bounds mBounds;

    private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Tile transparentTile = createTransparentTile();

    /**
     * Mean latitude of the points, used to size the search padding in getTile.
     */
    private double midLatitude = 0;

    /**
     * Returns the highest-intensity point whose radius in meters exceeds its distance to pos, or
     * null; with equal intensities the earlier point wins because the test is strict.
     */
    public HPoint onClick(LatLng pos)
    {
        if (points == null) {
            return null;
        }

        int size = points.size();
        float res[] = new float[1];
        HPoint maxPoint = null;
        // The outer loop runs once with i equal to 1, so distances are compared unscaled.
        for (float i=1; i<=1; i+=1.0f)
        {
            for (int p_idx=0; p_idx<size; p_idx++) {
                HPoint point = points.get(p_idx);
                LatLng center = point.getLatLng();
                Location.distanceBetween(pos.latitude, pos.longitude, center.latitude, center.longitude, res);
                if (res[0]*i < point.getRadius()) {
                    if (maxPoint == null) {
                        maxPoint = point;
                    }
                    else {
                        if (point.mIntensity > maxPoint.mIntensity) {
                            maxPoint = point;
                        }
                    }
                }
            }

            // if founded at all possible
            if (maxPoint != null) {
                break;
            }
        }

        return maxPoint;
    }

    public Tile createTransparentTile()
    {
        // An all-zero ARGB pixel array makes every pixel fully transparent.
        Bitmap bitmap = Bitmap.createBitmap(TILE_DIM, TILE_DIM, Bitmap.Config.ARGB_8888);

        int pixels[] = new int[TILE_DIM*TILE_DIM];
        bitmap.setPixels(pixels, 0, TILE_DIM, 0, 0, TILE_DIM, TILE_DIM);

        return convertBitmap(bitmap);
    }

    /**
     * Divides every intensity by the largest, so intensities 20 and 40 become 0.5 and 1.0.
     * maxIntensity starts at Float.MIN_VALUE, the smallest positive float. The list must not be
     * empty, or getBounds throws NoSuchElementException.
     */
    public void setData(List<HPoint> data)
    {
        points = data;

        double maxIntensity = Float.MIN_VALUE;
        for (int i=0; i<data.size(); i++) {
            if (data.get(i).mIntensity  > maxIntensity) {
                maxIntensity = data.get(i).mIntensity;
            }
        }

        // normalize intencity
        double latSum = 0;
        for (int i=0; i<data.size(); i++) {
            HPoint point =  data.get(i);
            point.mIntensity  = (float)(point.mIntensity / maxIntensity);
            latSum += data.get(i).getLatLng().latitude;
        }

        midLatitude = latSum / data.size();
        mBounds = getBounds(points);

        fillQuadTree();
    }

    /**
     * Divides by a fixed threshold and caps at 1.0: with 60, intensities 30 and 120 become 0.5 and
     * 1.0. The same non-empty rule holds.
     */
    public void setData(List<HPoint> data, float normIntencity)
    {
        points = data;

        // normalize intencity
        double latSum = 0;
        for (int i=0; i<data.size(); i++) {
            float normIntens  = data.get(i).mIntensity / normIntencity;
            if (normIntens > 1.0f) {
                normIntens = 1.0f;
            }
            data.get(i).mIntensity  = normIntens;
            latSum += data.get(i).getLatLng().latitude;
        }

        int size = data.size();
        midLatitude = latSum / size;
        mBounds = getBounds(points);

        fillQuadTree();
    }

    /**
     * At zoom 19 the world is 512·2^19 px wide, so at the equator a pixel is about 0.149 m and 10
     * m gives 67 px; cos(lat) shrinks the meters per pixel away from the equator.
     */
    private int meters2pixels(float meters, double lat, int zoom)
    {
        double equatorLength = 2 * Math.PI * EARTH_RADIUS; // in meters
        long world_width = TILE_DIM * (int)Math.pow(2, zoom);
        double metersPerPixel = equatorLength * Math.cos(Math.toRadians(lat)) / world_width;
        return (int) (meters / metersPerPixel);
    }

    /**
     * Also records the largest radius in mPointsMaxRadius as a side effect; the first point seeds
     * both bounds and radius.
     */
    private Bounds getBounds(Collection<HPoint> colPoints)
    {
        Iterator<HPoint> iter = colPoints.iterator();
        HPoint first = iter.next();
        double minX = first.getPoint().x;
        double maxX = first.getPoint().x;
        double minY = first.getPoint().y;
        double maxY = first.getPoint().y;
        mPointsMaxRadius = first.getRadius();

        while (iter.hasNext()) {
            HPoint l = iter.next();
            double pX = l.getPoint().x;
            double pY = l.getPoint().y;
            if (pX < minX) { minX = pX; }
            if (pX > maxX) { maxX = pX; }
            if (pY < minY) { minY = pY; }
            if (pY > maxY) { maxY = pY; }
            if (l.getRadius() > mPointsMaxRadius) { mPointsMaxRadius = l.getRadius(); }
        }

        return new Bounds(minX, maxX, minY, maxY);
    }

    /**
     * Half-transparent color: 0 gives green, 0.25 gives red 127 and green 255, 0.5 gives yellow,
     * and 1.0 gives red, since green falls to 0 over the upper half.
     */
    static int calcColor(float value)
    {
        int alpha = (int)(255*0.5);
        int red = 255;
        int green =  255;
        int blue =  0;
        float val = value;
        int col = 0;

        if (val < 0.5f) {
            red  = (int)((val / 0.5f) * 255);
        }
        else {
            val -= 0.5f;
            green = (int)((1.0f - val / 0.5f) * 255);
        }

        col = alpha << 24;
        col |= (red << 16);
        col |= (green << 8);
        col |= blue;

        return col;
    }

    private void fillQuadTree()
    {
        mTree = new PointQuadTree<HPoint>(mBounds);
        for (HPoint l : points) {
            mTree.add(l);
        }
    }

    /**
     * Largest point radius in meters, set by getBounds; getTile uses it to widen its search.
     */
    private float mPointsMaxRadius = Float.MIN_VALUE;

    @Override
    public Tile getTile(int x, int y, int zoom)
    {
        double tileWidth = WORLD_WIDTH / Math.pow(2, zoom);
        // width of one tile pixel in world units
        double bucketWidth = tileWidth / TILE_DIM;
        // padding in model units around tile.
        double padding = 0;

        // Padding is still 0 here, so these are the bare tile edges and serve as the pixel origin
        // below.
        double minX = x * tileWidth - padding;
        double maxX = (x + 1) * tileWidth + padding;
        double minY = y * tileWidth - padding;
        double maxY = (y + 1) * tileWidth + padding;

        float mRadius = meters2pixels(mPointsMaxRadius, midLatitude, zoom);
        // The largest radius is converted to pixels at the mean latitude and then to world units,
        // so discs centered just outside the tile are still found.
        padding = mRadius * tileWidth / TILE_DIM;

        Bounds tileBounds = new Bounds(
                minX - padding, maxX + padding,
                minY - padding, maxY + padding);

        // no data set yet
        if (mTree == null) {
            return transparentTile;
        }

        Collection<HPoint> points = mTree.search(tileBounds);
        if (points.isEmpty()) {
            return transparentTile;
        }

        // Set up the canvas that we're going to draw to:
        Bitmap bitmap = Bitmap.createBitmap(TILE_DIM, TILE_DIM, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        List<HPoint> points_list = new ArrayList<>(points);
        // Ascending intensity, so stronger points are drawn last and end up on top.
        Collections.sort(points_list, new Comparator<HPoint>() {
            @Override
            public int compare(HPoint lhs, HPoint rhs) {
                return Float.compare(lhs.mIntensity, rhs.mIntensity);
            }
        });

        Iterator<HPoint> iterator = points_list.iterator();
        while (iterator.hasNext()) {
            HPoint w = iterator.next();
            Point point = w.getPoint();

            // Convert the point value to a coordinate in this tile:
            int xBucket = (int)((point.x - minX) / bucketWidth);
            int yBucket = (int)((point.y - minY) / bucketWidth);

            // Paint a circle at that pixel. Tiles are drawn on several threads at once, and they
            // share the paint:
            synchronized (circlePaint) {
                circlePaint.setColor(calcColor(w.mIntensity));
                // Each disc is sized at its own latitude, not at the mean.
                float rad = meters2pixels(w.getRadius(), w.getLatLng().latitude, zoom);
                canvas.drawCircle(xBucket, yBucket, rad, circlePaint);
            }
        }

        return convertBitmap(bitmap);
    }

    private static Tile convertBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bitmapdata = stream.toByteArray();

        return new Tile(TILE_DIM, TILE_DIM, bitmapdata);
    }
}
