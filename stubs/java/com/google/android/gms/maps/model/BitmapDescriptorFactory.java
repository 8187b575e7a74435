// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Play services maps, not
// served here): default marker icons of a given hue (0 red, 120 green).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
