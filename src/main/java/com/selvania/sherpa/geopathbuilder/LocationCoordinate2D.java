/*
 * Holds a mutable latitude and longitude pair as two public double fields.
 */
package com.selvania.sherpa.geopathbuilder;

public class LocationCoordinate2D {

    public double latitude;
    public double longitude;

    /**
     * Stores both values as given, with no range check.
     */
    public LocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
