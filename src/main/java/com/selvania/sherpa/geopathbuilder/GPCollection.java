/*
 * Serializes a collection of tracks into a GPX 1.0 document and writes it to the app's private
 * storage. The collection holds metadata fields and an internal list of GPTrack objects.
 * initWithCreator must run first, because it creates that list; every method that walks the tracks
 * would otherwise throw a NullPointerException. getGPXString walks the tree top-down: metadata
 * tags first, then a bounds tag recomputed through updateBounds and getAllPoints, then each
 * track's own GPX text, all wrapped in the root gpx element. UUID lookups descend the same tree,
 * from tracks into their segments and below.
 */
package com.selvania.sherpa.geopathbuilder;

import android.content.Context;

import com.selvania.sherpa.SherpaApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

	// This is the main geopathbuilder object!  The root of the rabbit hole
public class GPCollection
{
	public String name;
	public String creator;
	public String description;
	public String author;
	public String email;
	public String url;
	public String urlname;
	public String keywords;
	public long time;
	/**
	 * Replaced by a new object on every updateBounds call, and getGPXString calls that each time,
	 * so a value assigned by hand is overwritten at the next serialization.
	 */
	public GPBounds bounds;
	
	/**
	 * Every walk casts each element to GPTrack, so adding any other type causes a
	 * ClassCastException on the next traversal.
	 */
	private ArrayList<Object> tracks;          // an ArrayList of GPTrack objects
	
	/**
	 * Creates an empty track list and records the creator, which is later written as the creator
	 * attribute of the gpx root. Returns this so the caller can cast and chain after construction.
	 */
	public Object initWithCreator( String theCreator )
	{
		this.tracks = new ArrayList<Object>(); 
		this.creator = theCreator; 
		return this;
	}

	/**
	 * Stores the caller's list itself rather than a copy, so changes made through either reference
	 * show up in both.
	 */
	public void setTracks( ArrayList<Object> tracks )
	{
		this.tracks = tracks;
	}
	
	/**
	 * Returns the first track whose UUID equals matchUUID, ignoring case. A track that does not
	 * match is asked to search its own children, and the loop stops at the first hit; the result
	 * is null when nothing matches. Every track must have a non-null UUID, because
	 * equalsIgnoreCase is called on it.
	 */
	public Object getObjectWithUUID( String matchUUID )
	{
		Object match = null;
		boolean matchFound = false;
		
		for( int i=0; (i<this.tracks.size()) && (!matchFound); ++i )
		{
			if( ((GPTrack)this.tracks.get(i)).theUUID.equalsIgnoreCase( matchUUID ))
			{
				match = this.tracks.get(i);
				matchFound = true;
			}
			else if( match == null )
			{
				match = ((GPTrack)this.tracks.get(i)).getObjectWithUUID( matchUUID );
				if( match != null )
					matchFound = true;
			}
		}
	
		return match;
	}
	
	public void addTrack( GPTrack track )
	{
		this.tracks.add( track );
	}
    
	/**
	 * Removes the first element equal to track and reports whether one was present. GPTrack and
	 * GPPath define no equals, so equality here means reference identity.
	 */
	public boolean removeTrack( GPTrack track )
	{
		boolean removed = false;
		
		if( this.tracks.contains( track ) )
		{
			this.tracks.remove( track );
			removed = true;
		}
		
		return removed;
	}
    
	/**
	 * Builds a new list, so changing the result leaves the collection unchanged. Matching tracks
	 * keep their order, and the name comparison ignores letter case.
	 */
	public ArrayList<Object> getTracksWithName( String nameToMatch, boolean caseInsensitive )
	{
		ArrayList<Object> matches = new ArrayList<Object>();
		
		for( int i=0; i<this.tracks.size(); ++i )
		{
			if( caseInsensitive )
			{
				if( nameToMatch.toLowerCase().equalsIgnoreCase( ((GPTrack)this.tracks.get(i)).name.toLowerCase() ) )
					matches.add( this.tracks.get(i) );
			}
			else if( nameToMatch.equalsIgnoreCase( ((GPTrack)this.tracks.get(i)).name ) )
				matches.add( this.tracks.get(i) );
		}
		
		return matches;
	}
    
	/**
	 * The last match, not the first, is returned.
	 */
	public GPTrack getTrackWithUUID( String UUID )
	{
		GPTrack match = null;
		
		// Unlike getObjectWithUUID, this checks only the tracks' own UUIDs, not their segments,
		// and it always scans the whole list.
		for( int i=0; i<this.tracks.size(); ++i )
		{
			if( ((GPTrack)this.tracks.get(i)).theUUID.equalsIgnoreCase( UUID ) )
				match = (GPTrack)this.tracks.get(i);
		}
			
		return match;
	}
				
	/**
	 * Returns the live internal list, not a copy; edits made through it change this collection.
	 */
	public ArrayList<Object> getTracks()
	{
		return this.tracks;
	}
	
	/**
	 * Child order is fixed: name, desc, author, email, url, urlname, time, keywords, bounds, then
	 * tracks. Null strings and a time of 0 or less are skipped. Only desc passes true as the last
	 * argument, the CDATA wrapper flag.
	 */
	public String getGPXString()
	{
		String GPXDataString = "";
		String GPXTagString = "";
		
		/* NAME */
		// TAG - name 
		if( this.name != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_NAME, null, null, this.name, false );
		}
		
		/* DESCRIPTION */
		// TAG - desc
		if( this.description != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_DESCRIPTION, null, null, this.description, true );
		}
		
		/* AUTHOR */
		// TAG - author
		if( this.author != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_AUTHOR, null, null, this.author, false );
		}
		
		/* EMAIL */
		// TAG - email
		if( this.email != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_EMAIL, null, null, this.email, false );
		}
		
		/* URL */
		// TAG - url
		if( this.url != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_URL, null, null, this.url, false );
		}
		
		/* URL NAME */
		// TAG - urlname
		if( this.urlname != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_URLNAME, null, null, this.urlname, false );
		}
		
		/* TIME */
		// TAG - time
		if( this.time > 0 )
		{
			String dateString = GPUtilities.dateToGPXFormat( this.time );             
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_TIME, null, null, dateString, false );
		}
		
		/* KEYWORDS */
		// TAG - keywords
		if( this.keywords != null )
		{
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_KEYWORDS, null, null, this.keywords, false );
		}
		
		/* BOUNDS */
		// TAG - bounds
		updateBounds();
		
		// updateBounds runs just above, so the box matches the current points. With no points, all
		// four edges stay 0 and the tag is left out. Values pair with keys by index: south with
		// minlat, west with minlon, north with maxlat, east with maxlon. For example, points
		// (10,20) and (12,18) give minlat 10, minlon 18, maxlat 12 and maxlon 20.
		if( (this.bounds.north != 0) || (this.bounds.south != 0) || (this.bounds.east != 0) || (this.bounds.west != 0) )
		{
			ArrayList<Object> values = new ArrayList<Object>();
			values.add( Double.toString( this.bounds.south ) );
			values.add( Double.toString( this.bounds.west ) );
			values.add( Double.toString( this.bounds.north ) );
			values.add( Double.toString( this.bounds.east ) );                
			ArrayList<Object> keys = new ArrayList<Object>();
			keys.add( GPConstants.kGPX_MINLAT );
			keys.add( GPConstants.kGPX_MINLON );
			keys.add( GPConstants.kGPX_MAXLAT );
			keys.add( GPConstants.kGPX_MAXLON );                
			// The content string is empty, so the bounds element carries only attributes.
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_BOUNDS, values, keys, "", false );
		}
		
		/* TRACKS */
		for( int i=0; i<this.tracks.size(); ++i )
		{
			GPXDataString += ((GPTrack)this.tracks.get(i)).getGPXString();
		}
		
		// Root attribute values pair by index with the key list below, so both lists must keep the
		// same length and order.
		ArrayList<Object> gpxAttributeVals = new ArrayList<Object>();                
		gpxAttributeVals.add( GPConstants.kGPX_SCHEMA_VERSION );          
		gpxAttributeVals.add( this.creator );          
		gpxAttributeVals.add( GPConstants.kGPX_XSI_VAL );             
		gpxAttributeVals.add( GPConstants.kGPX_XMLNS_VAL );             
		gpxAttributeVals.add( GPConstants.kGPX_SCHEMA_LOC_VAL );
		
		ArrayList<Object> gpxAttributeKeys = new ArrayList<Object>();                
		gpxAttributeKeys.add( GPConstants.kGPXTAG_VERSION );
		gpxAttributeKeys.add( GPConstants.kGPXTAG_CREATOR );
		gpxAttributeKeys.add( GPConstants.kGPX_XSI_ATTR );                
		gpxAttributeKeys.add( GPConstants.kGPX_XMLNS_ATTR );                
		gpxAttributeKeys.add( GPConstants.kGPX_SCHEMA_LOC_ATTR );
		
		// The XML declaration is prepended outside the root element.
		String xmlHeaderTag = "<?xml version=\"1.0\"?>";
		
		GPXTagString = 
				xmlHeaderTag +     
				GPUtilities.createTagWithName( GPConstants.kGPXTAG_MASTER, 
											   gpxAttributeVals, 
											   gpxAttributeKeys, 
											   GPXDataString, 
											   false );   // no CDATA wrapper
		
		return( GPXTagString );
	}
	
    /**
     * Serializes first, then resolves the name inside the app's private files directory through
     * the application context. A failed write only prints a stack trace, and the method returns
     * normally either way.
     */
    public void writeToGPXFileWithPath( String gpxFilePath )
    {
    	String gpxStringForFile = getGPXString();
    	
    	// an existing file is left untouched
    	File file = SherpaApplication.getApp().getFileStreamPath( gpxFilePath );
    	if( !file.exists() )
    	{	
	    	// getBytes with no charset argument uses the platform default encoding.
	    	byte[] gpxData = gpxStringForFile.getBytes();
	    
	    	if( gpxData != null )
	    	{
	    		// try-with-resources closes the stream even if write throws. MODE_PRIVATE makes
	    		// the file accessible only to this app.
	    		try( FileOutputStream FOS = SherpaApplication.getApp().openFileOutput( gpxFilePath, Context.MODE_PRIVATE ) )
	    		{   // NOTE: map to context to get FileOutputStream
	    			
	    			FOS.write( gpxData );	    			
	    		} 
	    		catch( FileNotFoundException e ) 
	    		{
					e.printStackTrace();
				} 
	    		catch( IOException e ) 
	    		{
					e.printStackTrace();
				}
	    	}
    	}
    }
    
    
    /**
     * Flattens every track's points into one new list, in track order and then segment order.
     * updateBounds later casts these elements to GPGeoPoint.
     */
    public ArrayList<Object> getAllPoints()
    {
    	ArrayList<Object> allPoints = new ArrayList<Object>();
    	
    	for( int i=0; i<this.tracks.size(); ++i )
    	{
    		allPoints.addAll( ((GPTrack)this.tracks.get(i)).getPoints() );
    	}
    	
    	return( allPoints );
    }
      
    /**
     * The first point sets all four edges, and each later point can only widen them. As a result,
     * north and south are the maximum and minimum latitude, and east and west the maximum and
     * minimum longitude. With no points, every edge keeps Java's default of 0.0.
     */
    public void updateBounds()
    {
    	GPBounds newBounds = new GPBounds();
    	ArrayList<Object> allPoints = this.getAllPoints();
    	
    	for( int i=0; i<allPoints.size(); ++i )
    	{
    		if( i == 0 )
    		{
    			newBounds.north = ((GPGeoPoint)allPoints.get(0)).location.latitude;
    			newBounds.south = ((GPGeoPoint)allPoints.get(0)).location.latitude;
    			newBounds.east = ((GPGeoPoint)allPoints.get(0)).location.longitude;
    			newBounds.west = ((GPGeoPoint)allPoints.get(0)).location.longitude;
	    	}
    		else
    		{
    			LocationCoordinate2D currentLoc = ((GPGeoPoint)allPoints.get(i)).location;
    			if( currentLoc.latitude > newBounds.north )
	    			newBounds.north = currentLoc.latitude;
    			
    			if( currentLoc.latitude < newBounds.south )
    				newBounds.south = currentLoc.latitude;
	    		
    			if( currentLoc.longitude > newBounds.east )
    				newBounds.east = currentLoc.longitude;
	    		
    			if( currentLoc.longitude < newBounds.west )
    				newBounds.west = currentLoc.longitude;
    		}
    	}
    	
    	this.bounds = newBounds;
    }
}
