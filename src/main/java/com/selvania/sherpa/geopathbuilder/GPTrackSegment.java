/*
 * Holds an ordered list of track points for one segment and derives its GPX text and statistics
 * from that list. init must run first: it creates the list and gives the segment a random
 * identifier. Every other method reads the list, so calling any of them before init throws a
 * NullPointerException. Points come in through addPoint or addPointsFromArray, or are changed
 * directly through the list that getPoints hands out. The statistics methods walk the list in
 * stored order, so distance, ascent, descent and duration depend on the points already being in
 * travel order.
 */
package com.selvania.sherpa.geopathbuilder;

import android.location.Location;

import java.util.ArrayList;

public class GPTrackSegment {

    public String theUUID;
    /**
     * Declared as Object, but every read below casts elements to GPGeoPoint or GPTrackPoint, so
     * any other kind of element makes those casts throw ClassCastException.
     */
    private ArrayList<Object> geoPoints;

    public void init()
    {
        geoPoints = new ArrayList<Object>();
        theUUID = GPUtilities.getUUID();
    }

    /**
     * Scans in order and stops at the first point whose identifier matches, ignoring case; returns
     * null when nothing matches or the segment is empty.
     */
    public Object getObjectWithUUID(String matchUUID) {

        Object o = null;
        boolean matchFound = false;
        for (int i = 0; i < geoPoints.size() && !matchFound; i++) {

            if (((GPGeoPoint)geoPoints.get(i)).theUUID.equalsIgnoreCase(matchUUID)) {

                o = geoPoints.get(i);
                matchFound = true;
            }

        }

        return o;
    }

    public void addPoint(GPTrackPoint point)
    {
        geoPoints.add(point);
    }

    /**
     * Keeps only elements whose runtime simple class name is GPTrackPoint, compared ignoring case;
     * any other object, including a subclass with a different name, is skipped without error,
     * while a null element throws on getClass.
     */
    public void addPointsFromArray(ArrayList<Object> points)
    {
        for (int i=0; i<points.size(); i++)
        {

            if (points.get(i).getClass().getSimpleName().equalsIgnoreCase("GPTrackPoint")) {

                geoPoints.add(points.get(i));
            }

        }
    }

    /**
     * contains and remove both use equals, so only the first equal entry is removed; returns false
     * and leaves the list unchanged when the point is absent.
     */
    public boolean removePoint(GPTrackPoint point)
    {
        boolean removed = false;

        if(geoPoints.contains(point)){
            geoPoints.remove(point);
            removed = true;
        }

        return removed;
    }

    public ArrayList<Object> getPoints()
    {
        return geoPoints; //TODO: should this return a copy of the array instead?
    }

    /**
     * Joins each point's own GPX text in list order and wraps it in one trkseg element with no
     * attributes or CDATA, so an empty segment yields an element with no content.
     */
    public String getGPXString() {

        String GPXDataString = "";
        for (int i=0; i<geoPoints.size(); i++) {
            GPXDataString = GPXDataString + ((GPTrackPoint)geoPoints.get(i)).getGPXString();
        }

        String GPXTagString = GPUtilities.createTagWithName(GPConstants.kGPXTAG_TRACKSEG, null, null, GPXDataString, false);

        return GPXTagString;
    }

    /*
		 * ---------------------------------------------------------------------------------------------
		 * --------------------------------------------------------------------------------------------- 
		 * 
		 * Track Status
		 */
    public double getTotalDistance() {

        // Copies each point's latitude and longitude into an android Location because the distance
        // helper casts its elements to Location; the sum is in kilometers, and fewer than two
        // points give 0.0.
        ArrayList<Object> pointCoords = new ArrayList<Object>();
        for (int i=0; i<geoPoints.size(); i++) {

            Location loc = new Location("");
            loc.setLatitude(((GPTrackPoint)geoPoints.get(i)).location.latitude);
            loc.setLongitude(((GPTrackPoint)geoPoints.get(i)).location.longitude);

            pointCoords.add(loc);
        }

        double totalDistance = GPUtilities.CalculateDistanceInPointsInArray(pointCoords);
        return totalDistance;
    }

    public double getTotalAscent() {

        double totalAscent = 0.0;

        // Counts only rises between neighbours: elevations 100, 120, 110, 130 give 20 + 20 = 40,
        // while the drop of 10 is left to getTotalDescent.
        if(geoPoints.size() > 1) {
            double prevAltitude = ((GPGeoPoint)geoPoints.get(0)).elevation;
            for (int i=1; i<geoPoints.size(); i++) {

                double currentAltitude = ((GPGeoPoint)geoPoints.get(i)).elevation;
                if (currentAltitude > prevAltitude) {

                    totalAscent += (currentAltitude - prevAltitude);
                }
                prevAltitude = currentAltitude;
            }
        }

        return totalAscent;
    }

    public double getTotalDescent() {

        double totalDescent = 0.0;

        // Mirror of the ascent loop; for the same series 100, 120, 110, 130 only the step from 120
        // to 110 counts, giving 10.
        if(geoPoints.size() > 1) {
            double prevAltitude = ((GPGeoPoint)geoPoints.get(0)).elevation;
            for (int i=1; i<geoPoints.size(); i++) {

                double currentAltitude = ((GPGeoPoint)geoPoints.get(i)).elevation;
                if (currentAltitude < prevAltitude) {

                    totalDescent += (prevAltitude - currentAltitude);
                }
                prevAltitude = currentAltitude;
            }
        }

        return totalDescent;
    }

    public double getAvgSpeed() {

        // Plain mean of every stored speed, including any -1.0 values that getMinSpeed skips; an
        // empty segment returns 0.0 because the division is guarded.
        double totalSpeed = 0.0;
        for (int i=0; i<geoPoints.size(); i++) {

            totalSpeed += ((GPGeoPoint)geoPoints.get(i)).speed;
        }

        if(geoPoints.size() > 0) {
            totalSpeed /= geoPoints.size();
        }

        return totalSpeed;
    }

    public double getMinSpeed() {

        double minSpeed = Double.POSITIVE_INFINITY;
        for (int i=0; i<geoPoints.size(); i++) {

            double speed = ((GPGeoPoint)geoPoints.get(i)).speed;
            // Speeds equal to -1.0 are passed over; if no other speed exists the result stays
            // positive infinity.
            if ((speed < minSpeed) && (speed != -1.0)) {

                minSpeed = speed;
            }
        }

        return minSpeed;
    }

    public double getMaxSpeed() {

        // Starting at 0.0 means an empty segment, or one with no positive speed, returns 0.0.
        double maxSpeed = 0.0;
        for (int i=0; i<geoPoints.size(); i++) {

            double speed = ((GPGeoPoint)geoPoints.get(i)).speed;
            if (speed > maxSpeed) {

                maxSpeed = speed;
            }
        }

        return maxSpeed;
    }

    public double getSpeedTotal() {

        double speedTotal = 0.0;
        for (int i=0; i<geoPoints.size(); i++) {

            speedTotal += ((GPGeoPoint)geoPoints.get(i)).speed;
        }

        return speedTotal;
    }

    public double getPointsTotal() {

        return (double)geoPoints.size();
    }

    public double getAvgElevation()  {

        double totalElevation = 0.0;
        for (int i=0; i<geoPoints.size(); i++) {

            totalElevation += ((GPGeoPoint)geoPoints.get(i)).elevation;
        }
        // There is no size check here, so an empty segment gives 0.0 / 0, which is NaN.
        totalElevation /= geoPoints.size();

        return totalElevation;
    }

    public double getMinElevation() {

        // Elevations equal to -1.0 are skipped; if all of them are, or the list is empty, positive
        // infinity is returned.
        double minElevation = Double.POSITIVE_INFINITY;
        for (int i=0; i<geoPoints.size(); i++) {

            double elevation = ((GPGeoPoint)geoPoints.get(i)).elevation;
            if (elevation < minElevation && (elevation != -1.0) && (elevation != -1.0)) {

                minElevation = elevation;
            }
        }

        return minElevation;
    }

    public double getMaxElevation() {

        // Here -1.0 elevations are not excluded, and an empty segment returns negative infinity.
        double maxElevation = Double.NEGATIVE_INFINITY;
        for (int i=0; i<geoPoints.size(); i++) {

            double elevation = ((GPGeoPoint)geoPoints.get(i)).elevation;
            if (elevation > maxElevation) {

                maxElevation = elevation;
            }
        }

        return maxElevation;
    }

    public double getDuration() {

        double totalDuration = 0.0;
        // Only the first and last points matter: the result is end time minus start time in the
        // units of the time field. It is negative if the list is not in time order, and 0.0 for
        // one point or none.
        if (geoPoints.size() > 0) {
            GPGeoPoint start = (GPGeoPoint)geoPoints.get(0);
            GPGeoPoint end = (GPGeoPoint)geoPoints.get(geoPoints.size() - 1);
            totalDuration = end.time - start.time;
        }

        return totalDuration;
    }
}
