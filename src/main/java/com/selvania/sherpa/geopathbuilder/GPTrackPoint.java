/*
 * Serializes one track point as a trkpt element. lat and lon become attributes, and the other
 * recorded values become optional children. It reads fields set by a GPGeoPoint init method, so
 * location must be non-null before getGPXString is called.
 */
package com.selvania.sherpa.geopathbuilder;

import java.util.ArrayList;

public class GPTrackPoint extends GPGeoPoint
{

	/**
	 * Child order is ele, time, name, cmt, desc, src, url, urlname, sym, type, speed, course.
	 * Numeric fields treat 0 as unset: an elevation of exactly 0.0 is left out, and time, speed
	 * and course appear only when positive.
	 */
	public String getGPXString()
	{
		String GPXDataString = "";
		String GPXTagString = "";

		/* ELEVATION */
		// TAG - ele
		if( this.elevation != 0 )
		{
			// Double.toString switches to E notation below 0.001 and from 10^7 upward; for
			// example, 12.5 is written as "12.5".
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_ELEVATION, null, null, Double.toString( this.elevation ), false );
		}

		/* TIME */
		// TAG - time
		if( this.time > 0 )
		{
			String dateString = GPUtilities.dateToGPXFormat( this.time );             
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_TIME, null, null, dateString, false );
		}

		/* NAME */
		// TAG - name 
		if( this.name != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_NAME, null, null, this.name, false );
		}

		/* COMMENT */
		// TAG - cmt
		if( this.comment != null )
		{
			// Only cmt and desc pass the CDATA flag; the other tags do not.
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_COMMENT, null, null, this.comment, true );
		}

		/* DESCRIPTION */
		// TAG - desc
		if( this.description != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_DESCRIPTION, null, null, this.description, true );
		}

		/* SOURCE */
		// TAG - src
		if( this.src != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_SOURCE, null, null, this.src, false );                
		}

		/* URL */
		// TAG - url
		if( this.url != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_URL, null, null, this.url, false );                
		}

		/* URLNAME */
		// TAG - urlname
		if( this.urlname != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_URLNAME, null, null, this.urlname, false );
		}

		/* SYMBOL */
		// TAG - sym
		if( this.symbol != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_SYMBOL, null, null, this.symbol, false );                
		}

		/* TYPE */
		// TAG - type
		if( this.type != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_TYPE, null, null, this.type, false );
		}

		/* SPEED */
		// TAG - speed
		if( this.speed > 0 )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_SPEED, null, null, Double.toString( this.speed ), false );                
		}

		/* COURSE */
		// TAG - course
		if( this.course > 0 )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_COURSE, null, null, Double.toString( this.course ), false );                
		}

		// Values pair by index with the keys below, latitude with lat and longitude with lon. For
		// example, 45.5 and -122.6 produce the attributes lat "45.5" and lon "-122.6".
		ArrayList<Object> values = new ArrayList<Object>();                
		values.add( Double.toString( this.location.latitude ) );
		values.add( Double.toString( this.location.longitude ) );                
		
		ArrayList<Object> keys = new ArrayList<Object>();                
		keys.add( GPConstants.kGPXTAG_LATITUDE );
		keys.add( GPConstants.kGPXTAG_LONGITUDE );                

		GPXTagString = GPUtilities.createTagWithName( GPConstants.kGPXTAG_TRACKPT, values, keys, GPXDataString, false );   // no CDATA wrapper

		return( GPXTagString );
	}
}
