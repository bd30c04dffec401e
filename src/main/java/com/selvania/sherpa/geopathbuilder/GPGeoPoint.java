/*
 * Holds one geographic point and its metadata. Either init method fills in the coordinate, a fresh
 * UUID and a time, then returns this for chaining.
 */
package com.selvania.sherpa.geopathbuilder;

import android.location.Location;

import java.util.Date;

public class GPGeoPoint 
{
	/**
	 * Package-private; the serializers and GPCollection.updateBounds read it directly, so it must
	 * be set before either runs.
	 */
	LocationCoordinate2D   location;
	public String theUUID;
	public String name;
	public String description;
	public String comment;
	public double elevation;
	public String src;
	public String url;
	public String urlname;
	public String symbol;
	public String type;
	public long time;
	public double course;
	public double speed;
	
	/**
	 * The time is stamped from the current clock at the moment of the call, in milliseconds.
	 */
	public Object initWithCoordinate( LocationCoordinate2D locPoint )
	{
		this.location = locPoint;
		this.theUUID = GPUtilities.getUUID();
		this.time = (new Date()).getTime();
		
		return this;
	}
	
	/**
	 * Copies bearing, speed, fix time and altitude from the Android fix. Unlike
	 * initWithCoordinate, the time comes from the fix, not the current clock.
	 */
	public Object initWithLocation( Location loc )    
	{
		this.location = new LocationCoordinate2D( loc.getLatitude(), loc.getLongitude() );
		this.course = loc.getBearing();
		this.speed = loc.getSpeed();
		this.time = loc.getTime();
		this.elevation = loc.getAltitude();

		this.theUUID = GPUtilities.getUUID();
		
		return( this );
	}
}
