/*
 * Collects the enums and string names used to read and write GPX 1.0 and KML elements and
 * attributes. Each tag enum lists its constants in the same order as its matching string
 * constants, though nothing in this class links the two; GPXTag has an extra UNKNOWN with no
 * string. The strings are the literal element and attribute names that GPCollection, GPTrack and
 * GPTrackPoint pass when building tags. They also include the namespace and schema values for the
 * gpx root.
 */
package com.selvania.sherpa.geopathbuilder;

public class GPConstants 
{

	public enum GPXElementType
	{
	    keGPX_OBJECT,
	    keGPX_PROPERTY,
	    keGPX_ATTRIBUTE,
	    keGPX_UNKNOWN
	}
	
	public enum KMLElementType
	{
	    keKML_OBJECT,
	    keKML_PROPERTY,
	    keKML_ATTRIBUTE
	}
	
	/**
	 * Entries follow the order of the string constants below, with UNKNOWN last and no matching
	 * string. A new tag should be added at the same position in both places to keep that pairing.
	 */
	public enum GPXTag
	{
	    // GPX properties
	    keGPX_MASTER,
	    keGPX_WAYPOINT,
	    keGPX_ROUTE,
	    keGPX_ROUTEPT,
	    keGPX_TRACK,
	    keGPX_TRACKSEG,
	    keGPX_TRACKPT,
	    
	    keGPX_SCHEMA_VERSION,
	    keGPX_SCHEMA_LOC_ATTR,
	    keGPX_SCHEMA_LOC_VAL,
	    keGPX_XSI_ATTR,
	    keGPX_XSI_VAL,
	    keGPX_XMLNS_ATTR,
	    keGPX_XMLNS_VAL,
	    keGPX_MINLAT,
	    keGPX_MAXLAT,
	    keGPX_MINLON,
	    keGPX_MAXLON,
	    
	    keGPX_NAME,
	    keGPX_DESCRIPTION,
	    keGPX_CREATOR,
	    keGPX_VERSION,
	    keGPX_AUTHOR,           
	    keGPX_EMAIL,
	    keGPX_URL,
	    keGPX_URLNAME,
	    keGPX_TIME,
	    keGPX_KEYWORDS,
	    keGPX_BOUNDS,
	    keGPX_NUMBER,
	    
	    keGPX_LATITUDE,
	    keGPX_LONGITUDE,
	    
	    keGPX_ELEVATION,
	    keGPX_COURSE,
	    keGPX_SPEED,
	    keGPX_COMMENT,
	    keGPX_SOURCE,
	    keGPX_SYMBOL,
	    keGPX_TYPE,
	    
	    keGPX_UNKNOWN
	}
	
	public static final String kGPXTAG_MASTER           = "gpx";
	public static final String kGPXTAG_WAYPOINT         = "wpt";
	public static final String kGPXTAG_ROUTE            = "rte";
	public static final String kGPXTAG_ROUTEPT          = "rtept";
	public static final String kGPXTAG_TRACK            = "trk";
	public static final String kGPXTAG_TRACKSEG         = "trkseg";
	public static final String kGPXTAG_TRACKPT          = "trkpt";
	/**
	 * The version attribute matches the 1/0 namespace and schema location below.
	 */
	public static final String kGPX_SCHEMA_VERSION      = "1.0";
	/**
	 * Per XML Schema, the value holds a namespace and a schema file separated by a space. Its
	 * namespace half equals kGPX_XMLNS_VAL.
	 */
	public static final String kGPX_SCHEMA_LOC_ATTR     = "xsi:schemaLocation";
	public static final String kGPX_SCHEMA_LOC_VAL      = "http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd";
	/**
	 * Declares the xsi prefix that the schemaLocation attribute depends on; GPCollection writes
	 * both on the root element.
	 */
	public static final String kGPX_XSI_ATTR            = "xmlns:xsi";
	public static final String kGPX_XSI_VAL             = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String kGPX_XMLNS_ATTR          = "xmlns";
	public static final String kGPX_XMLNS_VAL           = "http://www.topografix.com/GPX/1/0";
	/**
	 * Bounds attribute names. GPCollection pairs minlat and maxlat with its south and north edges,
	 * and minlon and maxlon with west and east.
	 */
	public static final String kGPX_MINLAT              = "minlat";
	public static final String kGPX_MAXLAT              = "maxlat";
	public static final String kGPX_MINLON              = "minlon";
	public static final String kGPX_MAXLON              = "maxlon";
	public static final String kGPXTAG_NAME             = "name";
	public static final String kGPXTAG_DESCRIPTION      = "desc";
	/**
	 * creator and version are written as attributes of the gpx root, not as child elements.
	 */
	public static final String kGPXTAG_CREATOR          = "creator";
	public static final String kGPXTAG_VERSION          = "version";
	public static final String kGPXTAG_AUTHOR           = "author";
	public static final String kGPXTAG_EMAIL            = "email";
	public static final String kGPXTAG_URL              = "url";
	public static final String kGPXTAG_URLNAME          = "urlname";
	public static final String kGPXTAG_TIME             = "time";
	public static final String kGPXTAG_KEYWORDS         = "keywords";
	public static final String kGPXTAG_BOUNDS           = "bounds";
	public static final String kGPXTAG_NUMBER           = "number";
	/**
	 * lat and lon are written as attributes of each trkpt element in GPTrackPoint, not as child
	 * elements.
	 */
	public static final String kGPXTAG_LATITUDE         = "lat";
	public static final String kGPXTAG_LONGITUDE        = "lon";
	public static final String kGPXTAG_ELEVATION        = "ele";
	public static final String kGPXTAG_COURSE           = "course";
	public static final String kGPXTAG_SPEED            = "speed";
	/**
	 * cmt and desc are the text tags that callers emit with the CDATA flag set.
	 */
	public static final String kGPXTAG_COMMENT          = "cmt";
	public static final String kGPXTAG_SOURCE           = "src";
	public static final String kGPXTAG_SYMBOL           = "sym";
	public static final String kGPXTAG_TYPE             = "type";
	
	/**
	 * Pairs with the kKMLTAG_ strings below in the same order, the way GPXTag pairs with its
	 * strings.
	 */
	public enum KMLTag
	{
	    keKML_MASTER,
	    keKML_DOCUMENT,
	    keKML_PLACEMARK,
	    keKML_LINE,
	    keKML_POINT,
	    keKML_NAME,
	    keKML_DESCRIPTION,
	    keKML_COORDINATES
	}
	
	/**
	 * KML element names are case-sensitive XML names, so Placemark and LineString must keep their
	 * capitals.
	 */
	public static final String kKMLTAG_MASTER               = "kml";
	public static final String kKMLTAG_DOCUMENT             = "Document";
	public static final String kKMLTAG_PLACEMARK            = "Placemark";
	public static final String kKMLTAG_LINE                 = "LineString";    
	public static final String kKMLTAG_POINT                = "Point";    
	public static final String kKMLTAG_NAME                 = "name";
	public static final String kKMLTAG_DESCRIPTION          = "description";
	public static final String kKMLTAG_COORDINATES          = "coordinates";
}
