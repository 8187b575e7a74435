// Stand-in for com.google.android.gms.maps.model.TileOverlay (Play services maps, not served
// here): an overlay of the stand-in GoogleMap; it keeps the last tile it got from its provider
// until clearTileCache, and remove() takes it off the map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Collection;

public final class TileOverlay {
    private final TileProvider provider;
    private final Collection<TileOverlay> owner;
    private final Runnable changed;
    private String cachedKey;
    private Bitmap cachedTile;

    /** Made by the stand-in GoogleMap: owner is its overlay list, changed redraws the map. */
    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> owner, Runnable changed) {
        provider = options.getTileProvider();
        this.owner = owner;
        this.changed = changed;
    }

    public void remove() {
        owner.remove(this);
        changed.run();
    }

    public void clearTileCache() {
        cachedKey = null;
        cachedTile = null;
        changed.run();
    }

    /** The decoded tile x, y at zoom, or null when the provider has none. Used by the map. */
    public Bitmap getTileBitmap(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        if (!key.equals(cachedKey)) {
            Tile tile = provider.getTile(x, y, zoom);
            cachedTile = (tile == null || tile.data == null) ? null
                    : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
            cachedKey = key;
        }
        return cachedTile;
    }
}
