// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Play services maps, not served
// here): told by MapView.getMapAsync when the stand-in map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
