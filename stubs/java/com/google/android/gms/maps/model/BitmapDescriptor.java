// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Play services maps, not served
// here): a marker icon, which the stand-in map draws as a dot of this hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
