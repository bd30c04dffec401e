// Stand-in for the Google Maps Android API v2 model: Google Play services, the map renderer, is not on these machines.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private int fillColor;
    private float strokeWidth = 10;
    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions radius(double meters) {
        radius = meters;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public double getRadius() {
        return radius;
    }
}
