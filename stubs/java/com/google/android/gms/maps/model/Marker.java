// Stand-in for the Google Maps Android API v2 model: Google Play services, the map renderer, is not on these machines.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/** A marker the stand-in map holds: the options it was added with, and how to take it off the map. */
public final class Marker {
    private final MarkerOptions options;
    private final Consumer<Marker> onRemove;

    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
