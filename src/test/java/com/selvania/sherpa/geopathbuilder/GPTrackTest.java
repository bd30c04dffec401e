/*
 * Builds tracks from hand-made points and checks GPTrack's statistics, GPCollection's lookup and
 * GPX output, GpxParser reading that output back, and GPX time formatting and parsing. Point times
 * are in milliseconds: 1000000 ms is written as 00:16:40Z, and 1030000 ms as 00:17:10Z.
 */
package com.selvania.sherpa.geopathbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selvania.sherpa.Host;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.junit.Test;

public class GPTrackTest extends Host {

	/**
	 * Builds a track point with position, elevation, time in milliseconds and speed set directly.
	 */
	private static GPTrackPoint point(double lat, double lon, double ele, long time, double speed) {
		GPTrackPoint p = new GPTrackPoint();
		p.initWithCoordinate(new LocationCoordinate2D(lat, lon));
		p.elevation = ele;
		p.time = time;
		p.speed = speed;
		return p;
	}

	@Test
	public void recordedRunGivesItsStatisticsAndGpx() {
		GPTrackSegment segment = new GPTrackSegment();
		segment.init();
		segment.addPoint(point(39.500, -106.150, 3000, 1000000L, 5));
		segment.addPoint(point(39.501, -106.150, 2980, 1030000L, 10));
		segment.addPoint(point(39.502, -106.150, 2990, 1060000L, 15));
		GPTrack track = new GPTrack();
		track.init();
		track.name = "Lift 1 > Trail 2";
		track.addSegment(segment);

		// Two steps of 0.001 degree of latitude: about 0.111 km each.
		assertEquals(0.2226, track.getTotalDistance(), 0.001);
		// Ascent is 2980 to 2990, 10 m; descent is 3000 to 2980, 20 m.
		assertEquals(10, track.getTotalAscent(), 1e-9);
		assertEquals(20, track.getTotalDescent(), 1e-9);
		// Average speed is (5 + 10 + 15) / 3 = 10; max and min are the largest and smallest point
		// speeds.
		assertEquals(10, track.getAvgSpeed(), 1e-9);
		assertEquals(15, track.getMaxSpeed(), 1e-9);
		assertEquals(5, track.getMinSpeed(), 1e-9);
		// Duration is 1060000 - 1000000 = 60000 ms, from the first point to the last.
		assertEquals(60000, track.getDuration(), 1e-9);

		String gpx = track.getGPXString();
		// Latitude and longitude are printed in short form, so 39.500 appears as "39.5".
		assertTrue(gpx, gpx.startsWith("<trk><name>Lift 1 > Trail 2</name><trkseg><trkpt lat=\"39.5\" lon=\"-106.15\">"));
		assertTrue(gpx, gpx.contains("<ele>2980.0</ele><time>1970-01-01T00:17:10Z</time><speed>10.0</speed>"));
	}

	/** A run's collection finds its track by id and writes a GPX 1.0 header that the app's reader takes back. */
	@Test
	public void collectionGivesItsTrackAndAGpx10HeaderThatReadsBack() throws Exception {
		GPTrackSegment segment = new GPTrackSegment();
		segment.init();
		segment.addPoint(point(39.500, -106.150, 3000, 1000000L, 5));
		GPTrack track = new GPTrack();
		track.init();
		track.name = "Easy Street";
		track.addSegment(segment);
		GPCollection run = new GPCollection();
		run.initWithCreator("SherpaCopperMountain");
		run.addTrack(track);
		// getTrackWithUUID must return the very track instance added, not a copy.
		assertSame(track, run.getTrackWithUUID(track.theUUID));

		String gpx = run.getGPXString();
		assertTrue(gpx, gpx.startsWith("<?xml version=\"1.0\"?><gpx version=\"1.0\" creator=\"SherpaCopperMountain\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/0\" "));
		// A one-element array lets the anonymous listener hand the parsed collection back to the
		// test.
		GPCollection[] read = new GPCollection[1];
		new GpxParser(new ByteArrayInputStream(gpx.getBytes("UTF-8")), new GpxParser.GpxParserListener() {
			public void onGpxParseStarted() { }
			public void onGpxParseCompleted(GPCollection gpCollection) { read[0] = gpCollection; }
			public void onGpxParseError(String type, String message, int line, int column) { }
		}, null, 0).parse();
		assertEquals("SherpaCopperMountain", read[0].creator);
		// The first point's time reads back as the same millisecond value that was written.
		assertEquals(1000000L, ((GPGeoPoint) read[0].getAllPoints().get(0)).time);
	}

	/** Times are written in ASCII digits whatever the device's language, and a time in another form is reported as such. */
	@Test
	public void timesAreWrittenInAsciiDigitsAndAnotherFormIsReported() {
		Locale device = Locale.getDefault();
		// The default locale is switched to Arabic to check the time is still written in ASCII
		// digits.
		Locale.setDefault(new Locale("ar"));
		try {
			String gpx = point(39.500, -106.150, 3000, 1000000L, 5).getGPXString();
			assertTrue(gpx, gpx.contains("<time>1970-01-01T00:16:40Z</time>"));
		} finally {
			// Restores the device locale so other tests are not affected.
			Locale.setDefault(device);
		}
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> GPUtilities.dateFromGPXFormat("2026-12-01T10:00:00.5Z", "GMT"));
		assertEquals("Unparseable date: \"2026-12-01T10:00:00.5Z\"", e.getMessage());
	}
}
