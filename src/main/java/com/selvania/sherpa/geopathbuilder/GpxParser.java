/*
 * Turns a GPX stream into a GPCollection in one forward pass of an XmlPullParser and reports the
 * outcome through the listener instead of returning it. parse drives readCollection, which keeps
 * the open track, segment and point in locals: start tags create objects and attach them to their
 * parent at once, property tags are routed by setProperty to the innermost open object, and end
 * tags close them again. Elements it does not handle are skipped by counting depth. Parse, I/O and
 * runtime failures each become a single onGpxParseError call, and the stream is closed in every
 * case; an exception from close itself still reaches the caller.
 */
package com.selvania.sherpa.geopathbuilder;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a GPX document, as GPCollection.getGPXString writes it, back into a GPCollection. Tag and
 * attribute names match case-insensitively. The listener is called on the calling thread: started,
 * then either completed or error.
 */
public class GpxParser
{
	public interface GpxParserListener
	{
		void onGpxParseStarted();
		void onGpxParseCompleted( GPCollection gpCollection );
		void onGpxParseError( String type, String message, int line, int column );
	}

	private final InputStream input;
	private final GpxParserListener listener;
	private final long creationTimestamp;

	/**
	 * The context is not needed to parse and may be null. The collection's time is set to
	 * creationTimestamp.
	 */
	public GpxParser( InputStream input, GpxParserListener listener, Context context, long creationTimestamp )
	{
		this.input = input;
		this.listener = listener;
		this.creationTimestamp = creationTimestamp;
	}

	/**
	 * Parses the whole stream and closes it; a document that cannot be read reaches onGpxParseError.
	 */
	public void parse() throws IOException
	{
		// Stays null until the factory succeeds, so the error handler reports -1 for line and
		// column when the setup itself fails.
		XmlPullParser parser = null;
		GPCollection collection;
		try
		{
			listener.onGpxParseStarted();
			try
			{
				parser = XmlPullParserFactory.newInstance().newPullParser();
				// With namespace processing off, getName returns the raw tag name, prefix
				// included, and that is what the case-insensitive lookups compare.
				parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
				// A null encoding lets the parser detect the encoding from the XML declaration or
				// the byte order mark.
				parser.setInput( input, null );
				collection = readCollection( parser );
			}
			catch( XmlPullParserException e )
			{
				// The exception carries its own position, including the "not a GPX document" ones
				// readCollection throws with the parser passed in.
				listener.onGpxParseError( "XmlPullParserException", e.getMessage(), e.getLineNumber(), e.getColumnNumber() );
				return;
			}
			catch( IOException | RuntimeException e )
			{
				// RuntimeException covers, for example, Double.parseDouble failing on a missing
				// attribute (null) or on text that is not a number.
				listener.onGpxParseError( e.getClass().getSimpleName(), e.getMessage(),
						parser == null ? -1 : parser.getLineNumber(), parser == null ? -1 : parser.getColumnNumber() );
				return;
			}
			// Called outside the inner try, so an exception thrown by the listener is not turned
			// into a parse error; it propagates once the stream is closed.
			listener.onGpxParseCompleted( collection );
		}
		finally
		{
			input.close();
		}
	}

	private GPCollection readCollection( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		GPCollection collection = null;
		GPTrack track = null;
		GPTrackSegment segment = null;
		GPTrackPoint point = null;
		// Depth inside elements this reader does not know (waypoints, routes, extensions).
		int skipDepth = 0;

		// Starting from getEventType also covers the START_DOCUMENT event; next() only yields
		// tags, text and END_DOCUMENT.
		for( int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next() )
		{
			if( event == XmlPullParser.END_TAG )
			{
				// Inside a skipped element an end tag only unwinds the depth:
				// <wpt><name>x</name></wpt> raises it to 1, then 2, and its two end tags bring it
				// back to 0.
				if( skipDepth > 0 )
					--skipDepth;
				else if( parser.getName().equalsIgnoreCase( GPConstants.kGPXTAG_TRACKPT ) )
					point = null;
				else if( parser.getName().equalsIgnoreCase( GPConstants.kGPXTAG_TRACKSEG ) )
					segment = null;
				else if( parser.getName().equalsIgnoreCase( GPConstants.kGPXTAG_TRACK ) )
					track = null;
				continue;
			}
			// Text and START_DOCUMENT are ignored here; property text is read with nextText when
			// its start tag is handled.
			if( event != XmlPullParser.START_TAG )
				continue;

			GPConstants.GPXTag tag = GPUtilities.getGPXTagForGPXTagName( parser.getName() );
			// This check comes before the skip check, so even an unknown first element fails; once
			// it passes, the cases below can use collection.
			if( collection == null && tag != GPConstants.GPXTag.keGPX_MASTER )
				throw new XmlPullParserException( "not a GPX document: <" + parser.getName() + ">", parser, null );

			// Everything inside a skipped element is counted, known tags included, so nothing
			// inside it reaches the switch.
			if( skipDepth > 0 || GPUtilities.getGPXElementTypeByName( parser.getName() ) == GPConstants.GPXElementType.keGPX_UNKNOWN )
			{
				++skipDepth;
				continue;
			}

			switch( tag )
			{
				case keGPX_MASTER:
					collection = new GPCollection();
					// attribute returns null when creator is missing, and that null is what
					// initWithCreator receives.
					collection.initWithCreator( attribute( parser, GPConstants.kGPXTAG_CREATOR ) );
					collection.time = creationTimestamp;
					break;
				case keGPX_TRACK:
					track = new GPTrack();
					track.init();
					// Attached as soon as it opens, so a track with no segments is still part of
					// the collection; segments and points follow the same rule.
					collection.addTrack( track );
					break;
				case keGPX_TRACKSEG:
					segment = new GPTrackSegment();
					segment.init();
					track.addSegment( segment );
					break;
				case keGPX_TRACKPT:
					point = new GPTrackPoint();
					// Both coordinates are required: a missing one makes parseDouble throw, and
					// the whole parse ends in onGpxParseError.
					point.initWithCoordinate( new LocationCoordinate2D(
							Double.parseDouble( attribute( parser, GPConstants.kGPXTAG_LATITUDE ) ),
							Double.parseDouble( attribute( parser, GPConstants.kGPXTAG_LONGITUDE ) ) ) );
					// A point written without a time tag had none.
					point.time = 0;
					// Goes into the segment that is open right now; the point stays open so that
					// its <ele>, <time> and similar tags reach it.
					segment.addPoint( point );
					break;
				case keGPX_WAYPOINT:
				case keGPX_ROUTE:
				case keGPX_ROUTEPT:
					// Counted like an unknown element, so its own <name>, <time> and the like are
					// skipped until its end tag.
					++skipDepth;
					break;
				case keGPX_BOUNDS:
					// Only bounds outside any track are stored; bounds inside a track are read
					// past.
					if( track == null )
					{
						collection.bounds = new GPBounds();
						collection.bounds.south = Double.parseDouble( attribute( parser, GPConstants.kGPX_MINLAT ) );
						collection.bounds.west = Double.parseDouble( attribute( parser, GPConstants.kGPX_MINLON ) );
						collection.bounds.north = Double.parseDouble( attribute( parser, GPConstants.kGPX_MAXLAT ) );
						collection.bounds.east = Double.parseDouble( attribute( parser, GPConstants.kGPX_MAXLON ) );
					}
					// nextText moves to the end tag of bounds, so the loop never sees that
					// END_TAG; it throws when the element holds anything other than text.
					parser.nextText();
					break;
				default:
					// Property elements are read whole by nextText, so their end tags never reach
					// the END_TAG branch and cannot close a point, segment or track.
					setProperty( tag, parser.nextText(), collection, track, point );
					break;
			}
		}

		// Reached by a document that ends without ever opening <gpx>.
		if( collection == null )
			throw new XmlPullParserException( "not a GPX document: no <gpx> element", parser, null );

		return collection;
	}

	/**
	 * Sets a property tag's value on the innermost open point, track or collection.
	 */
	private static void setProperty( GPConstants.GPXTag tag, String text, GPCollection collection, GPTrack track, GPTrackPoint point )
	{
		// Routing follows what is still open: <name> inside <trkpt> names the point, and after
		// </trkpt> sets point back to null, the same tag names the track.
		if( point != null )
		{
			switch( tag )
			{
				case keGPX_ELEVATION: point.elevation = Double.parseDouble( text ); break;
				case keGPX_TIME: point.time = GPUtilities.dateFromGPXFormat( text.trim(), "GMT" ); break;
				case keGPX_NAME: point.name = text; break;
				case keGPX_COMMENT: point.comment = text; break;
				case keGPX_DESCRIPTION: point.description = text; break;
				case keGPX_SOURCE: point.src = text; break;
				case keGPX_URL: point.url = text; break;
				case keGPX_URLNAME: point.urlname = text; break;
				case keGPX_SYMBOL: point.symbol = text; break;
				case keGPX_TYPE: point.type = text; break;
				case keGPX_SPEED: point.speed = Double.parseDouble( text ); break;
				case keGPX_COURSE: point.course = Double.parseDouble( text ); break;
				default: break;
			}
		}
		else if( track != null )
		{
			switch( tag )
			{
				case keGPX_NAME: track.name = text; break;
				case keGPX_COMMENT: track.comment = text; break;
				case keGPX_DESCRIPTION: track.description = text; break;
				case keGPX_SOURCE: track.src = text; break;
				case keGPX_URL: track.url = text; break;
				case keGPX_URLNAME: track.urlname = text; break;
				// The track number is parsed as a double, so text that is not a number fails the
				// whole parse.
				case keGPX_NUMBER: track.number = Double.parseDouble( text ); break;
				default: break;
			}
		}
		else
		{
			// The collection's time stays the creation timestamp given to the parser.
			switch( tag )
			{
				// At this level <comment> and <time> fall to default and are dropped.
				case keGPX_NAME: collection.name = text; break;
				case keGPX_DESCRIPTION: collection.description = text; break;
				case keGPX_AUTHOR: collection.author = text; break;
				case keGPX_EMAIL: collection.email = text; break;
				case keGPX_URL: collection.url = text; break;
				case keGPX_URLNAME: collection.urlname = text; break;
				case keGPX_KEYWORDS: collection.keywords = text; break;
				default: break;
			}
		}
	}

	private static String attribute( XmlPullParser parser, String name )
	{
		// A linear scan by name that ignores case; the first match wins, and null means the
		// attribute is absent.
		for( int i=0; i<parser.getAttributeCount(); ++i )
		{
			if( parser.getAttributeName(i).equalsIgnoreCase( name ) )
				return parser.getAttributeValue(i);
		}
		return null;
	}
}
