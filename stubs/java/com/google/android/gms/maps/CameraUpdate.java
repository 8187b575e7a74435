// Stand-in for com.google.android.gms.maps.CameraUpdate (Play services maps, not served here): the
// camera position a move or animation of the stand-in map goes to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
