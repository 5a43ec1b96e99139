package com.google.android.gms.maps.model;

/**
 * Stand-in for a Google Maps marker (see com.google.android.gms.maps.MapFragment).
 */
public class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }
}
