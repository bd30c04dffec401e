/*
 * Static helpers for the GPX builder: building XML tag text, converting between epoch milliseconds
 * and GPX time strings, mapping tag names to GPConstants tags and element kinds, making random
 * identifiers, stripping tabs and newlines, and measuring distance along a list of Location
 * objects. The tag mapping feeds the element classifier. The distance summer calls the haversine
 * method once for each pair of neighbouring points. The class holds no state, so its methods need
 * no call order.
 */
package com.selvania.sherpa.geopathbuilder;

import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class GPUtilities {


    /**
     * Builds one element as a single string. Attributes pair key i with value i for as many
     * entries as values holds, so keys must be at least that long, and attributes are left out
     * unless both lists are non-null. Values and content are copied in as given, and a null value
     * prints as null through string concatenation. Example: name trkseg, no lists, value x and
     * cdata false give <trkseg>x</trkseg>; with cdata true the content becomes <![CDATA[x]]>.
     */
    public static String createTagWithName(String tagName, ArrayList<Object> values, ArrayList<Object> keys, String value, boolean cdata)
    {
        String tagString = "";

        String attributesString = "";

        if (values != null && keys != null) {

            for (int i = 0; i < values.size(); i++) {
                attributesString = attributesString + " " + keys.get(i) + "=" + "\"" + values.get(i) + "\"";
            }
        }

        if (cdata == true)
        {
            tagString = "<" + tagName + attributesString + ">" + "<![CDATA[" + value + "]]>" + "</" + tagName + ">";
        }
        else
        {
            tagString = "<" + tagName + attributesString + ">" + value + "</" + tagName + ">";
        }

        return tagString;
    }

    public static String dateToGPXFormat(long dateInMilliseconds)
    {
        // Formats in GMT with the Z written as a literal and at whole-second precision, so
        // milliseconds are dropped: 0 becomes 1970-01-01T00:00:00Z and 1500 becomes
        // 1970-01-01T00:00:01Z.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        s.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = new Date(dateInMilliseconds);
        String dateString = s.format(date);
        return dateString;
    }

    public static long dateFromGPXFormat(String dateString, String timeZone)
    {
        // The Z in the pattern is only a literal to match, so the zone comes from the timeZone
        // argument, and an ID that TimeZone does not recognise falls back to GMT. Fractional
        // seconds before the Z do not fit the pattern and end in the exception below.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

        s.setTimeZone(TimeZone.getTimeZone(timeZone));
        s.setCalendar(new GregorianCalendar(TimeZone.getTimeZone(timeZone)));

        Date date = null;
        try
        {
            date = s.parse(dateString);
        }
        catch (ParseException e)
        {
            // A time in another form is reported to the caller with the parser's message.
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        return date.getTime();
    }

    public static GPConstants.GPXTag getGPXTagForGPXTagName(String tagName) {

        GPConstants.GPXTag returnValue;
        // Matches ignoring case against a fixed set of GPX names, and anything else maps to
        // keGPX_UNKNOWN; a null name throws NullPointerException from equalsIgnoreCase.
        if(tagName.equalsIgnoreCase("gpx"))
            returnValue = GPConstants.GPXTag.keGPX_MASTER;
        else if(tagName.equalsIgnoreCase("wpt")) // used for waypoints
            returnValue = GPConstants.GPXTag.keGPX_WAYPOINT;
        else if(tagName.equalsIgnoreCase("rte")) // used for routes
            returnValue = GPConstants.GPXTag.keGPX_ROUTE;
        else if(tagName.equalsIgnoreCase("rtept")) // route point
            returnValue = GPConstants.GPXTag.keGPX_ROUTEPT;
        else if(tagName.equalsIgnoreCase("trk")) // track
            returnValue = GPConstants.GPXTag.keGPX_TRACK;
        else if(tagName.equalsIgnoreCase("trkseg")) // tracksegment
            returnValue = GPConstants.GPXTag.keGPX_TRACKSEG;
        else if(tagName.equalsIgnoreCase("trkpt")) // trackpoint
            returnValue = GPConstants.GPXTag.keGPX_TRACKPT;
        else if(tagName.equalsIgnoreCase("name"))
            returnValue = GPConstants.GPXTag.keGPX_NAME;
        else if(tagName.equalsIgnoreCase("desc"))
            returnValue = GPConstants.GPXTag.keGPX_DESCRIPTION;
        else if(tagName.equalsIgnoreCase("creator"))
            returnValue = GPConstants.GPXTag.keGPX_CREATOR;
        else if(tagName.equalsIgnoreCase("version"))
            returnValue = GPConstants.GPXTag.keGPX_VERSION;
        else if(tagName.equalsIgnoreCase("author"))
            returnValue = GPConstants.GPXTag.keGPX_AUTHOR;
        else if(tagName.equalsIgnoreCase("email"))
            returnValue = GPConstants.GPXTag.keGPX_EMAIL;
        else if(tagName.equalsIgnoreCase("url"))
            returnValue = GPConstants.GPXTag.keGPX_URL;
        else if(tagName.equalsIgnoreCase("urlname"))
            returnValue = GPConstants.GPXTag.keGPX_URLNAME;
        else if(tagName.equalsIgnoreCase("time"))
            returnValue = GPConstants.GPXTag.keGPX_TIME;
        else if(tagName.equalsIgnoreCase("keywords"))
            returnValue = GPConstants.GPXTag.keGPX_KEYWORDS;
        else if(tagName.equalsIgnoreCase("bounds"))
            returnValue = GPConstants.GPXTag.keGPX_BOUNDS;
        else if(tagName.equalsIgnoreCase("number"))
            returnValue = GPConstants.GPXTag.keGPX_NUMBER;
        else if(tagName.equalsIgnoreCase("lat"))
            returnValue = GPConstants.GPXTag.keGPX_LATITUDE;
        else if(tagName.equalsIgnoreCase("lon"))
            returnValue = GPConstants.GPXTag.keGPX_LONGITUDE;
        else if(tagName.equalsIgnoreCase("ele"))
            returnValue = GPConstants.GPXTag.keGPX_ELEVATION;
        else if(tagName.equalsIgnoreCase("course"))
            returnValue = GPConstants.GPXTag.keGPX_COURSE;
        else if(tagName.equalsIgnoreCase("speed"))
            returnValue = GPConstants.GPXTag.keGPX_SPEED;
        else if(tagName.equalsIgnoreCase("cmt"))
            returnValue = GPConstants.GPXTag.keGPX_COMMENT;
        else if(tagName.equalsIgnoreCase("src"))
            returnValue = GPConstants.GPXTag.keGPX_SOURCE;
        else if(tagName.equalsIgnoreCase("sym"))
            returnValue = GPConstants.GPXTag.keGPX_SYMBOL;
        else if(tagName.equalsIgnoreCase("type"))
            returnValue = GPConstants.GPXTag.keGPX_TYPE;
        else
            returnValue = GPConstants.GPXTag.keGPX_UNKNOWN;

        return returnValue;
    }

    /**
     * Classifies a name by way of getGPXTagForGPXTagName into container objects (gpx, wpt, rte,
     * rtept, trk, trkseg, trkpt), attributes, or simple value properties. For example, trkpt gives
     * keGPX_OBJECT and ele gives keGPX_PROPERTY, while an unrecognised name falls to the default
     * branch and stays keGPX_UNKNOWN.
     */
    public static GPConstants.GPXElementType getGPXElementTypeByName(String elementName)
    {
        GPConstants.GPXElementType returnValue = GPConstants.GPXElementType.keGPX_UNKNOWN;

        switch (getGPXTagForGPXTagName(elementName))
        {
            case keGPX_MASTER:
            case keGPX_WAYPOINT:
            case keGPX_ROUTE:
            case keGPX_ROUTEPT:
            case keGPX_TRACK:
            case keGPX_TRACKSEG:
            case keGPX_TRACKPT:
                returnValue = GPConstants.GPXElementType.keGPX_OBJECT;
                break;
            case keGPX_SCHEMA_VERSION:
            case keGPX_SCHEMA_LOC_ATTR:
            case keGPX_SCHEMA_LOC_VAL:
            case keGPX_XSI_ATTR:
            case keGPX_XSI_VAL:
            case keGPX_XMLNS_ATTR:
            case keGPX_XMLNS_VAL:
            case keGPX_MINLAT:
            case keGPX_MAXLAT:
            case keGPX_MINLON:
            case keGPX_MAXLON:
                returnValue = GPConstants.GPXElementType.keGPX_ATTRIBUTE;
                break;
            case keGPX_NAME:
            case keGPX_DESCRIPTION:
            case keGPX_CREATOR:
            case keGPX_VERSION:
            case keGPX_AUTHOR:
            case keGPX_EMAIL:
            case keGPX_URL:
            case keGPX_URLNAME:
            case keGPX_TIME:
            case keGPX_KEYWORDS:
            case keGPX_BOUNDS:
            case keGPX_NUMBER:
            case keGPX_LATITUDE:
            case keGPX_LONGITUDE:
            case keGPX_ELEVATION:
            case keGPX_COURSE:
            case keGPX_SPEED:
            case keGPX_COMMENT:
            case keGPX_SOURCE:
            case keGPX_SYMBOL:
            case keGPX_TYPE:
                returnValue = GPConstants.GPXElementType.keGPX_PROPERTY;
                break;
            default:
                break;
        }

        return returnValue;
    }

    public static String getUUID() {

        // Random UUID in its standard 36-character hyphenated text form; lookups such as
        // GPTrackSegment.getObjectWithUUID compare these ignoring case.
        String UUIDString = UUID.randomUUID().toString();

        return UUIDString;

    }

    public static String getStringFromStringWithoutNewlineAndTabCharacters(String string)
    {
        // Removes every tab and line feed but keeps carriage returns and other whitespace, so a
        // CRLF line ending leaves its carriage return behind.
        String stringWithoutTabs = string.replace("\t", "");
        String stringWithoutTabsAndNewlines = stringWithoutTabs.replace("\n", "");

        return stringWithoutTabsAndNewlines;
    }

    /**
     * Walks the list keeping the previous element in o1 and adds the haversine distance of each
     * consecutive pair, so n points give n - 1 legs summed in kilometers. An empty or one-element
     * list returns 0.0. Every element must be an android Location, or the cast throws
     * ClassCastException.
     */
    public static double CalculateDistanceInPointsInArray(ArrayList<Object> pointsArray)
    {
        double totalDistance = 0.0;
        Object o1 = null;

        for (int i = 0; i < pointsArray.size(); i++)
        {
            Object o2 = pointsArray.get(i);

            if (i == 0)
            {
                o1 = o2;
            }
            else
            {
                Double distanceInKilometers = CalculateKilometerDistanceFrom(
                        new LocationCoordinate2D(((Location)o1).getLatitude(), ((Location)o1).getLongitude()),
                        new LocationCoordinate2D(((Location)o2).getLatitude(), ((Location)o2).getLongitude()));

                totalDistance = totalDistance + distanceInKilometers;

                o1 = o2;
            }
        }
        return totalDistance;
    }

    // Haversine great-circle distance in kilometers
    public static double CalculateKilometerDistanceFrom(LocationCoordinate2D point1, LocationCoordinate2D point2)
    {
        // Sphere radius in kilometers that scales the central angle to a distance; the factor
        // 0.017453292519943295 is pi / 180, which turns the degree differences and latitudes into
        // radians.
        double nRadius = 6378.15981;
        double nLat1 = point1.latitude;
        double nLon1 = point1.longitude;
        double nLat2 = point2.latitude;
        double nLon2 = point2.longitude;
        double nDLat = (nLat2 - nLat1) * 0.017453292519943295;
        double nDLon = (nLon2 - nLon1) * 0.017453292519943295;
        nLat1 *= 0.017453292519943295;
        nLat2 *= 0.017453292519943295;

        // nA is the haversine of the central angle, and nC recovers the angle itself through
        // atan2. Example: two points on one meridian one degree of latitude apart give nC of about
        // 0.0174533 radians, so nD is about 6378.16 times that, roughly 111.32 km.
        double nA = Math.pow(Math.sin(nDLat / 2), 2) + Math.cos(nLat1) * Math.cos(nLat2) * Math.pow(Math.sin(nDLon / 2), 2);
        double nC = 2 * Math.atan2(Math.sqrt(nA), Math.sqrt(1 - nA));
        double nD = nRadius * nC;

        return nD;
    }
}
