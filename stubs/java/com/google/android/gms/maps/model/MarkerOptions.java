// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Play services maps, not served
// here): what a new marker of the stand-in map starts with.
package com.google.android.gms.maps.model;

/**
 * Unlike Play services, this stub has no icon option, so each new marker starts with a null icon,
 * drawn as the default.
 */
public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;
    private float alpha = 1f;
    private float anchorU = 0.5f;
    private float anchorV = 1f;

    public MarkerOptions position(LatLng latlng) {
        position = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
