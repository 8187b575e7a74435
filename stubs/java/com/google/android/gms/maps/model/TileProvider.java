// Stand-in for com.google.android.gms.maps.model.TileProvider (Play services maps, not served
// here): gives the tile x, y of a zoom level (2^zoom tiles a side, web-mercator).
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
