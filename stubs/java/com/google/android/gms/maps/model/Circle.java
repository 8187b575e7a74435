// Stand-in for com.google.android.gms.maps.model.Circle (Play services maps, not served here): a
// circle kept by the stand-in GoogleMap; remove() takes it off that map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Circle> owner;
    private final Runnable changed;
    private final CircleOptions options;

    /** Made by the stand-in GoogleMap: owner is its circle list, changed redraws the map. */
    public Circle(CircleOptions options, Collection<Circle> owner, Runnable changed) {
        this.options = options;
        this.owner = owner;
        this.changed = changed;
    }

    public void remove() {
        owner.remove(this);
        changed.run();
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }

    public float getZIndex() {
        return options.getZIndex();
    }
}
