// Stand-in for com.google.android.gms.maps.UiSettings (Play services maps, not served here): the
// stand-in map draws no compass, toolbar or my-location button, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
