/*
 * Represents one track as an ordered list of GPTrackSegment objects and aggregates their data.
 * init must run first, because it creates the segment list and assigns the UUID. Serialization,
 * point flattening and UUID lookup each walk the segments in order and delegate to them. The
 * statistics getters combine per-segment values by summing, by averaging the segment averages, or
 * by taking the extreme value.
 */
package com.selvania.sherpa.geopathbuilder;

import java.util.ArrayList;

public class GPTrack extends GPPath
{
	
	/**
	 * Elements are cast to GPTrackSegment on every walk, so only segments may be added.
	 */
	private ArrayList<Object> segments;           // ArrayList of GPTrackSegment objects
	
	public void init()
	{
		this.segments = new ArrayList<Object>();
		this.theUUID = GPUtilities.getUUID();
	}
	
	/**
	 * Works like the first-hit search in GPCollection, one level down. Each segment's own UUID is
	 * checked first, then whatever that segment finds among its children; the result is null if
	 * nothing matches.
	 */
	public Object getObjectWithUUID( String matchUUID )
	{
		boolean matchFound = false;
		Object match = null;
		int i = 0;
		
		while( i < this.segments.size() && !matchFound )
		{
			if( ((GPTrackSegment)this.segments.get(i)).theUUID.equalsIgnoreCase(matchUUID) )
			{
				match = this.segments.get(i);
				matchFound = true;
			}
			else if( match == null )
			{
				match = ((GPTrackSegment)this.segments.get(i)).getObjectWithUUID( matchUUID );
				if( match != null )
					matchFound = true;
			}
			++i;
		}
		
		return match;
	}


	public void addSegment( GPTrackSegment segment )
	{
		this.segments.add( segment );
	}
    
	/**
	 * Removes the first element equal to segment and reports whether one was present.
	 */
	public boolean removeSegment( GPTrackSegment segment )
	{
		boolean removed = false;
		
		if( this.segments.contains( segment ) )
		{
			this.segments.remove( segment );
			removed = true;
		}
		
	    return removed;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Object> getSegments()
	{
		return this.segments;
	}
    
	/**
	 * Returns a new list that joins each segment's points in segment order.
	 */
	public ArrayList<Object> getPoints()
	{
		ArrayList<Object> allPoints = new ArrayList<Object>();
		
		for( int i=0; i<this.segments.size(); ++i )
		{
			allPoints.addAll( ((GPTrackSegment)this.segments.get(i)).getPoints() );	
		}
		
		return( allPoints );
	}
	
	/**
	 * Child order is name, cmt, desc, src, url, urlname, number, then each segment's GPX text, all
	 * wrapped in trk. Only cmt and desc pass the CDATA flag.
	 */
	public String getGPXString()
	{
	    String GPXDataString =  "";
	    String GPXTagString =  "";
	    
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
		
		/* NUMBER */
		// TAG - number
		if( this.number > 0 )
		{
			// number is written only when positive, and it is cast to int, which drops the
			// fraction: 3.7 becomes "3".
			GPXDataString += GPUtilities.createTagWithName( GPConstants.kGPXTAG_NUMBER, null, null, Integer.toString( (int)this.number ), false );                
		}                
		
		/* SEGMENTS */
		for( int i=0; i<this.segments.size(); ++i )
		{
			GPXDataString += ((GPTrackSegment)this.segments.get(i)).getGPXString();
		}
		
		GPXTagString = GPUtilities.createTagWithName( GPConstants.kGPXTAG_TRACK, null, null, GPXDataString, false );   // no CDATA wrapper
	    
	    return( GPXTagString );
	}
	
	// GETTERS
	public double getTotalDistance()
	{
		double totalDistance = 0;
		
		for( int i=0; i<this.segments.size(); ++i )
		{
			totalDistance += ((GPTrackSegment)this.segments.get(i)).getTotalDistance();
		}
	    
		return( totalDistance );
	}
	
	public double getTotalAscent()
	{
		double totalAscent = 0;
		
		for( int i=0; i<this.segments.size(); ++i )
		{
			totalAscent += ((GPTrackSegment)this.segments.get(i)).getTotalAscent();
		}
		
	    return( totalAscent );
	}
	
	public double getTotalDescent()
	{
		double totalDescent = 0;
		
		for( int i=0; i<this.segments.size(); ++i )
		{
			totalDescent += ((GPTrackSegment)this.segments.get(i)).getTotalDescent();
		}
		
		return( totalDescent );
	}
	
	/**
	 * An unweighted mean of the segment averages: segments averaging 2 and 4 give 3, whatever
	 * their point counts. With no segments this is 0/0, which for doubles is NaN.
	 */
	public double getAvgSpeed()
	{
		double totalAvgSpeed = 0;
		
		for( int i=0; i<this.segments.size(); ++i )
		{
			totalAvgSpeed += ((GPTrackSegment)this.segments.get(i)).getAvgSpeed();
		}
		
		return( totalAvgSpeed / this.segments.size() );
	}
	
	public double getMinSpeed()
	{
		// Starts at positive infinity so any real value replaces it. Segments reporting -1.0 are
		// skipped; if none remain, the result stays positive infinity.
		double minSpeed = Double.POSITIVE_INFINITY;
		double iterationSpeed = 0.0;
		
		for( int i=0; i<this.segments.size(); ++i )
		{
			iterationSpeed = ((GPTrackSegment)this.segments.get(i)).getMinSpeed();
			if( iterationSpeed < minSpeed && iterationSpeed != -1.0 )
				minSpeed = iterationSpeed;
		}
		
		return minSpeed;
	}
	
	public double getMaxSpeed()
	{
		// Unlike getMinSpeed, nothing is filtered. With no segments, the result stays negative
		// infinity.
		double maxSpeed = Double.NEGATIVE_INFINITY;
		double iterationSpeed = 0.0;
		
		for( int i=0; i<this.segments.size(); ++i )
		{
			iterationSpeed = ((GPTrackSegment)this.segments.get(i)).getMaxSpeed();
			if( iterationSpeed > maxSpeed )
				maxSpeed = iterationSpeed;
		}
		
		return maxSpeed;
	}
	
	public double getSpeedTotal()
	{
		double speedTotal = 0.0;
		
		for( int i=0; i<this.segments.size(); ++i )
		{
			speedTotal += ((GPTrackSegment)this.segments.get(i)).getSpeedTotal();
		}
		
		return( speedTotal );
	}
	
	/**
	 * The sum of the segments' point counts, returned as a double.
	 */
	public double getPointsTotal()
	{
		double pointsTotal = 0;
		
		for( int i=0; i<this.segments.size(); ++i )
		{
			pointsTotal += ((GPTrackSegment)this.segments.get(i)).getPointsTotal();
		}
		
		return( pointsTotal );
	}
	
	public double getAvgElevation()
	{
		// Also an unweighted mean over segments, giving NaN when there are none.
		double totalAvgElevation = 0;
		
		for( int i=0; i<this.segments.size(); ++i )
		{
			totalAvgElevation += ((GPTrackSegment)this.segments.get(i)).getAvgElevation();
		}

		return( totalAvgElevation / this.segments.size() );
	}
	
	public double getMinElevation()
	{
		// Skips segment minimums of -1.0 and 0.0. If every segment is skipped, or there are none,
		// the result is positive infinity.
		double minElevation = Double.POSITIVE_INFINITY;
		double iterationElevation = 0.0;
		
		for( int i=0; i<this.segments.size(); ++i )
		{
			iterationElevation = ((GPTrackSegment)this.segments.get(i)).getMinElevation();
			if( iterationElevation < minElevation && iterationElevation != -1.0 && iterationElevation != 0.0 )
				minElevation = iterationElevation;
		}
		
		return minElevation;
	}
	
	public double getMaxElevation()
	{
		// No filtering is applied; the result is negative infinity when there are no segments.
		double maxElevation = Double.NEGATIVE_INFINITY;
		double iterationElevation = 0.0;
		
		for( int i=0; i<this.segments.size(); ++i )
		{
			iterationElevation = ((GPTrackSegment)this.segments.get(i)).getMaxElevation();
			if( iterationElevation > maxElevation )
				maxElevation = iterationElevation;
		}
		
		return maxElevation;
	}
	
	public double getDuration()
	{
		double totalDuration = 0.0;
		
		for( int i=0; i<this.segments.size(); ++i )
		{
			totalDuration += ((GPTrackSegment)this.segments.get(i)).getDuration();
		}
		
		return( totalDuration );
	}
}
