/*
 * Tests the statistics feature end to end under Robolectric. Each test signs up a user, places
 * runs either on the server as StatsFile objects (stored) or in the app's files as GPX (saved,
 * broken), then has StatsHelper.sharedInstance load, total and upload them. The helpers share the
 * static profileId, and every test sets it first through SherpaModeTest.signUp, because server
 * fields and file names both carry it. Runs are built by run, so their times, speeds and
 * elevations follow from its arguments. After each test, reset passes the clearing of shared
 * statics to SherpaModeTest.resetStatics.
 */
package com.selvania.sherpa.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.selvania.sherpa.AppMenu;
import com.selvania.sherpa.DrawerMenuItem;
import com.selvania.sherpa.Host;
import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaModeTest;
import com.selvania.sherpa.geopathbuilder.GPCollection;
import com.selvania.sherpa.geopathbuilder.GPTrack;
import com.selvania.sherpa.geopathbuilder.GPTrackPoint;
import com.selvania.sherpa.geopathbuilder.GPTrackSegment;
import com.selvania.sherpa.geopathbuilder.GPUtilities;
import com.selvania.sherpa.geopathbuilder.LocationCoordinate2D;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Run statistics (J17), the statistics screen (J18) and the GPX files the app writes and reads. */
public class StatsTest extends Host {

	/**
	 * Set by each test before any helper runs. stored, saved, broken and the queued-file check all
	 * build fields or names from it, so a helper called before signUp would see the previous
	 * test's id or null.
	 */
	private static String profileId;

	@After
	public void reset() throws Exception {
		SherpaModeTest.resetStatics();
	}

	/** A run down the route from its start time: a point every 30 s, 111 m apart, at the given elevations. */
	private static GPCollection run(String route, long start, double... elevations) {
		GPTrackSegment segment = new GPTrackSegment();
		segment.init();
		// Point i lies 0.001° of latitude further south (about 111 m), i × 30 s after start, with
		// speed 5 + i. A three-point run therefore lasts 60 s with top speed 7, and a four-point
		// run lasts 90 s with top speed 8.
		for (int i = 0; i < elevations.length; i++) {
			GPTrackPoint point = new GPTrackPoint();
			point.initWithCoordinate(new LocationCoordinate2D(39.50 - i * 0.001, -106.15));
			point.elevation = elevations[i];
			point.time = start + i * 30000;
			point.speed = 5 + i;
			point.name = route;
			segment.addPoint(point);
		}
		GPTrack track = new GPTrack();
		track.init();
		track.name = route;
		track.addSegment(segment);
		GPCollection run = new GPCollection();
		// The creator matches the header that broken writes, so the valid and truncated files
		// carry the same creator.
		run.initWithCreator("SherpaCopperMountain");
		run.addTrack(track);
		return run;
	}

	/** A run the server holds for the user, as Sherpa mode uploaded it. */
	private static void stored(String stamp, String route, String trailIds, double... elevations) throws Exception {
		// avg_speed, max_speed, total_distance and run_time_number are fixed here and do not
		// follow from the elevations; only the attached GPX does.
		ParseObject file = new ParseObject("StatsFile");
		file.put("profile_id", profileId);
		file.put("run_time_stamp", stamp);
		file.put("trail_route", route);
		file.put("trail_route_ids", trailIds);
		file.put("avg_speed", 6);
		file.put("max_speed", 8);
		file.put("total_distance", 0.3);
		file.put("run_time_number", 90);
		// The stamp is parsed in the US/Mountain zone to epoch milliseconds and becomes the first
		// point's time, so the GPX times agree with run_time_stamp.
		file.put("stats_file", new ParseFile(run(route, GPUtilities.dateFromGPXFormat(stamp, "US/Mountain"), elevations).getGPXString().getBytes()));
		// save blocks until the server holds the object, so the run exists before any login
		// fetches it.
		file.save();
	}

	/** The user logs in on a device that holds none of the runs; they come back from the server. */
	private static MainActivity loggedIn(int runs) {
		MainActivity activity = SherpaModeTest.launch(true);
		// onLoginSuccess starts the fetch. The wait then allows up to 60 s for the session list to
		// reach exactly the given count, and fails the test otherwise.
		activity.onLoginSuccess();
		assertTrue(SherpaModeTest.await(() -> StatsHelper.sharedInstance.getSessionRuns().size() == runs, 60000));
		return activity;
	}

	/** The user opens Statistics from the More tab's menu. */
	private static void openStatistics(MainActivity activity) {
		// Tab index 4 is the More tab. The runUntil with an already-true condition lets the tab's
		// fragment reach the stack before it is peeked.
		activity.getSupportActionBar().getTabAt(4).select();
		runUntil(() -> true, 0);
		ListView menu = ((AppMenu) activity.getCurrentTabInfo().getStack().peek()).getListView();
		// The loop does not stop at the first match, so every DrawerMenuItem whose code is stats
		// gets clicked; rows of other types are passed over.
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getItemAtPosition(i) instanceof DrawerMenuItem && ((DrawerMenuItem) menu.getItemAtPosition(i)).code.equals("stats")) {
				menu.performItemClick(null, i, i);
			}
		}
	}

	/** A run file the app holds, written as the app writes it. */
	private static void saved(String stamp, String suffix, String route, double... elevations) {
		// The file is named stamp_profileId plus the suffix, the same pattern broken and the
		// queued-upload check use.
		run(route, GPUtilities.dateFromGPXFormat(stamp, "US/Mountain"), elevations).writeToGPXFileWithPath(stamp + "_" + profileId + suffix);
	}

	private static View spinner(MainActivity activity) {
		// progress_circular is a framework id, so it is looked up by name in the android package
		// rather than through R.
		return activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier("progress_circular", "id", "android"));
	}

	private static GPTrack track(int run) {
		// Each run built here has one track. In the first test, index 0 holds the later of the two
		// runs.
		return (GPTrack) StatsHelper.sharedInstance.getSessionRuns().get(run).getTracks().get(0);
	}

	private static String text(MainActivity activity, int id) {
		// Reads from the fragment on top of the current tab's stack, so it throws if that fragment
		// has no view or no view with this id.
		return ((TextView) activity.getCurrentTabInfo().getStack().peek().getView().findViewById(id)).getText().toString();
	}

	private static String url(MainActivity activity) {
		// Pending work runs first, so the WebView has begun loading before the Robolectric shadow
		// reports its last URL.
		runUntil(() -> true, 0);
		return shadowOf(findWebView((ViewGroup) activity.getCurrentTabInfo().getStack().peek().getView())).getLastLoadedUrl();
	}

	private static WebView findWebView(ViewGroup group) {
		// Searches depth-first: a child WebView is returned at once, a child group is searched
		// before its later siblings, and null comes back when the subtree holds none.
		for (int i = 0; i < group.getChildCount(); i++) {
			WebView found = group.getChildAt(i) instanceof WebView ? (WebView) group.getChildAt(i)
					: group.getChildAt(i) instanceof ViewGroup ? findWebView((ViewGroup) group.getChildAt(i)) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A run file cut short, as when the device stopped while writing it. */
	private static void broken(String stamp) throws Exception {
		// Mode 0 is MODE_PRIVATE, so any file of this name in the app's files directory is
		// overwritten. The _SAVED_REMOTE suffix names it like a downloaded run.
		FileOutputStream broken = RuntimeEnvironment.getApplication().openFileOutput(stamp + "_" + profileId + "_SAVED_REMOTE.gpx", 0);
		// The XML stops inside the track name and has no closing tags, so parsing it must fail.
		broken.write("<?xml version=\"1.0\"?>\n<gpx creator=\"SherpaCopperMountain\">\n<trk><name>Cut short".getBytes());
		broken.close();
	}

	@Test
	public void runsDownloadedAfterLoginGiveTheSeasonTotals() throws Exception {
		profileId = SherpaModeTest.signUp();
		// Three points give 100 m of descent over 60 s; the four-point run gives 300 m over 90 s.
		stored("2026-12-01T10:00:00Z", "Easy Street", "T1", 3300, 3250, 3200);
		stored("2026-12-05T10:00:00Z", "Timber Glade", "T3", 3400, 3300, 3250, 3100);
		loggedIn(2);
		// The later run comes first, and each track keeps the point count its elevations gave.
		assertEquals("Timber Glade 4.0 Easy Street 3.0", track(0).name + " " + track(0).getPointsTotal() + " " + track(1).name + " " + track(1).getPointsTotal());
		assertEquals(GPUtilities.dateFromGPXFormat("2026-12-05T10:00:00Z", "US/Mountain"), StatsHelper.sharedInstance.getSessionRuns().get(0).time);

		// After this call, the test reads back the ProfileStats object uploaded for the user.
		StatsHelper.sharedInstance.updateStatsData("updateServerStats");
		ParseObject totals = SherpaModeTest.uploaded("ProfileStats");
		assertEquals(2, totals.getNumber("total_runs").intValue());
		// 100 + 300 m of descent.
		assertEquals(400, totals.getNumber("vertical_descent").doubleValue(), 1e-9);
		assertEquals(350 + 520, totals.getNumber("vertical_ascent").doubleValue(), 1e-9);
		// 60 s + 90 s, each the span from a run's first point to its last.
		assertEquals(150, totals.getNumber("total_run_time").doubleValue(), 1e-9);
		// 8 is both the stored max_speed and the top point speed (5 + 3) of the four-point run. 8
		// × 3.6 = 28.8 is the kilometres-per-hour value.
		assertEquals(8 * 3.6, totals.getNumber("max_speed").doubleValue(), 1e-9);
	}

	@Test
	public void statisticsScreenShowsSeasonDayRunAndMapPages() throws Exception {
		profileId = SherpaModeTest.signUp();
		stored("2026-12-01T10:00:00Z", "Easy Street", "T1", 3300, 3250, 3200);
		// A second run on the first day, so the daily list shows two runs under that day.
		stored("2026-12-01T11:00:00Z", "Blue Ridge", "T2", 3300, 3220);
		stored("2026-12-05T10:00:00Z", "Timber Glade", "T3", 3400, 3300, 3250, 3100);
		MainActivity activity = loggedIn(3);
		openStatistics(activity);
		// Waits up to 30 s for the season panel to fill in.
		assertTrue(SherpaModeTest.await(() -> texts(activity.findViewById(R.id.stats_main_content_panel)).contains("3 of 4"), 30000));
		// 17.90 is the same top speed as 28.8 km/h: 28.8 / 1.609344 ≈ 17.90.
		assertEquals("Overall Statistics 3 /MPH 17.90", text(activity, R.id.screen_title) + " " + text(activity, R.id.runs_value)
				+ text(activity, R.id.speed_unit_label) + " " + text(activity, R.id.max_speed_value));
		assertTrue(texts(activity.findViewById(R.id.stats_main_content_panel)).contains("You've covered 100.00% of Blue Trails.\n2 of 2\n"));
		activity.findViewById(R.id.daily_single_run_button).performClick();
		// Days are listed latest first, each with its run count.
		assertEquals("Dec 5, 2026\n1 RUN\nDec 1, 2026\n2 RUNS\n", texts(activity.findViewById(R.id.stats_list)));

		// commit writes the unit setting synchronously, so the day page opened next already shows
		// kilometres per hour.
		RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit().putString("statsMeasurement", "metric").commit();
		shadowOf((ListView) activity.findViewById(R.id.stats_list)).performItemClick(0);
		assertTrue(SherpaModeTest.await(() -> text(activity, R.id.favorite_trail_name).equals("Timber Glade"), 30000));
		// 28.80 is the 8 × 3.6 top speed of the one run that day, which is also the fastest run
		// named.
		assertEquals("Dec 5, 2026 1 /KPH 28.80 Timber Glade", text(activity, R.id.screen_title) + " " + text(activity, R.id.runs_value)
				+ text(activity, R.id.speed_unit_label) + " " + text(activity, R.id.max_speed_value) + " " + text(activity, R.id.fastest_run_name));

		activity.getCurrentTabInfo().getStack().peek().getView().findViewById(R.id.heatmap_button).performClick();
		// The URL doubles as the failure message, so a mismatch shows what was loaded. The start
		// date is the chosen day's.
		assertTrue(url(activity), url(activity).contains("/runs?tab=heatmap&startDate=2026-12-05&token="));
		activity.popFragment();
		// Lets the day page come back onto the stack before its next button is looked up.
		runUntil(() -> true, 0);
		activity.getCurrentTabInfo().getStack().peek().getView().findViewById(R.id.trailmap_button).performClick();
		assertTrue(url(activity), url(activity).contains("/runs?tab=trailmap&startDate=2026-12-05&token="));
		activity.popFragment();
		runUntil(() -> true, 0);
		// The first row of the day page's list opens the page for that day's only run.
		shadowOf((ListView) activity.getCurrentTabInfo().getStack().peek().getView().findViewById(R.id.stats_list)).performItemClick(0);
		assertTrue(SherpaModeTest.await(() -> text(activity, R.id.route).equals("Timber Glade"), 30000));
		assertTrue(text(activity, R.id.screen_title).startsWith("Run 1 - "));
	}

	@Test
	public void gpxWrittenByTheAppIsReadBackAndABrokenFileReachesTheParserError() throws Exception {
		profileId = SherpaModeTest.signUp();
		List<Integer> errorLines = new ArrayList<Integer>();
		// The instance is never stored here. errorLines can only fill if updateStatsData runs on
		// this object, so constructing it must leave it as StatsHelper.sharedInstance.
		new StatsHelper(RuntimeEnvironment.getApplication()) {
			@Override
			public void onGpxParseError(String type, String message, int line, int column) {
				// Only the line is kept; the list's size counts the parse errors reported.
				errorLines.add(line);
			}
		};
		long start = GPUtilities.dateFromGPXFormat("2026-12-01T10:00:00Z", "US/Mountain");
		GPCollection written = run("Easy Street-Blue Ridge", start, 3300, 3250, 3200);
		written.writeToGPXFileWithPath("2026-12-01T10:00:00Z_" + profileId + "_SAVED_LOCAL.gpx");
		// A valid local file and a truncated remote one now sit side by side.
		broken("2026-12-02T10:00:00Z");

		StatsHelper.sharedInstance.updateStatsData(null);
		// The truncated file gives one parse error and is left out, so only the valid run is
		// loaded.
		assertEquals(1, errorLines.size());
		assertEquals(1, StatsHelper.sharedInstance.getSessionRuns().size());
		GPTrack read = track(0);
		GPTrack original = (GPTrack) written.getTracks().get(0);
		assertEquals("Easy Street-Blue Ridge 3.0", read.name + " " + read.getPointsTotal());
		assertEquals(start, StatsHelper.sharedInstance.getSessionRuns().get(0).time);
		GPTrackPoint last = (GPTrackPoint) ((GPTrackSegment) read.getSegments().get(0)).getPoints().get(2);
		// The third point lies 2 × 30 s after start, at the last elevation given.
		assertEquals(start + 60000, last.time);
		assertEquals(3200, last.elevation, 1e-9);
		// Distance and descent are compared with the written track, so the read-back keeps all the
		// point data they use.
		assertEquals(original.getTotalDistance(), read.getTotalDistance(), 1e-9);
		assertEquals(original.getTotalDescent(), read.getTotalDescent(), 1e-9);
	}

	@Test
	public void runsOnSeveralDaysBesideABrokenFileGiveTheServerTotalsAndTheLastDaySkied() throws Exception {
		profileId = SherpaModeTest.signUp();
		// Unlike loggedIn, onLoginSuccess is not called here. The runs under test are the files
		// written below.
		SherpaModeTest.launch(true);
		saved("2026-12-05T10:00:00Z", "_SAVED_REMOTE.gpx", "Timber Glade", 3400, 3300, 3100);
		saved("2026-12-03T10:00:00Z", "_SAVED_REMOTE.gpx", "Easy Street", 3300, 3200);
		broken("2026-12-01T10:00:00Z");

		StatsHelper.sharedInstance.updateStatsData("updateServerStats");
		// Two runs are counted; the broken file adds none.
		assertEquals(2, SherpaModeTest.uploaded("ProfileStats").getNumber("total_runs").intValue());
		// The later of the two readable days.
		assertEquals("2026-12-05", StatsHelper.sharedInstance.getSeasonStatsForTags().getString("last_date_skied"));
	}

	@Test
	public void refreshKeepsAnUnsyncedRunAndStopsTheSpinnerWhenTheServerHasNoRuns() throws Exception {
		profileId = SherpaModeTest.signUp();
		saved("2026-12-01T10:00:00Z", "_SAVED_LOCAL.gpx", "Easy Street", 3300, 3200);
		MainActivity activity = loggedIn(1);
		// The condition never holds, so this simply waits 3 s for the login's work to settle.
		SherpaModeTest.await(() -> false, 3000);

		StatsHelper.sharedInstance.refreshStatsFiles();
		// refreshStatsFiles shows the framework spinner at once.
		assertEquals(View.VISIBLE, spinner(activity).getVisibility());
		// The connection drops before the answer comes, so nothing else is fetched after it.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no network, the refresh must end and hide the spinner within 10 s.
		assertTrue(SherpaModeTest.await(() -> spinner(activity).getVisibility() != View.VISIBLE, 10000));
		// The local run that was never uploaded survives the refresh.
		assertEquals(1, StatsHelper.sharedInstance.getSessionRuns().size());
	}

	@Test
	public void leavingTheSeasonScreenBeforeItsServerStatsArriveKeepsTheAppRunning() throws Exception {
		profileId = SherpaModeTest.signUp();
		stored("2026-12-01T10:00:00Z", "Easy Street", "T1", 3300, 3250, 3200);
		MainActivity activity = loggedIn(1);
		openStatistics(activity);
		// The user goes back as soon as the screen, having filled in its run totals, has asked for its server stats.
		ViewTreeObserver window = activity.getWindow().getDecorView().getViewTreeObserver();
		window.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (activity.getCurrentTabInfo().getStack().peek().getView() != null && text(activity, R.id.runs_value).length() > 0) {
					// The listener is removed before popping, so the pop's own layout pass cannot
					// trigger a second pop.
					window.removeOnGlobalLayoutListener(this);
					activity.popFragment();
				}
			}
		});
		// Waits 3 s so that a server answer arriving after the pop is still handled.
		SherpaModeTest.await(() -> false, 3000);
		// The More menu is back on top, and no crash ended the test.
		assertTrue(activity.getCurrentTabInfo().getStack().peek() instanceof AppMenu);
	}

	@Test
	public void aRunTheServerRefusesIsKeptForTheLaterUpload() throws Exception {
		profileId = SherpaModeTest.signUp();
		// The user's session ends on the server while the app still holds it.
		HttpURLConnection logout = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
		logout.setRequestMethod("POST");
		logout.setRequestProperty("X-Parse-Application-Id", "sherpa-local");
		logout.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
		assertEquals(200, logout.getResponseCode());

		String stamp = "2026-12-01T10:00:00Z";
		// The JSON describes the two-point run: 30 s long, 100 m of descent (3300 to 3200), speeds
		// 5 and 6, so a total of 11, a top speed of 6 and an average of 5.5.
		StatsHelper.sharedInstance.processStatsFiles(run("Easy Street", GPUtilities.dateFromGPXFormat(stamp, "US/Mountain"), 3300, 3200),
				new JSONObject("{run_time_stamp:'" + stamp + "',profile_id:'" + profileId + "',lift_name:'Eagle Lift',lift_id:'L1',trail_route:'Easy Street',"
						+ "trail_route_ids:'T1',run_time:'00:00:30',run_time_number:'30',total_speed:11,total_trkpts:2,max_speed:6,avg_speed:5.5,vert_ascent:0,"
						+ "vert_descent:100,total_distance:0.11,min_lat:39.499,min_lon:-106.15,max_lat:39.5,max_lon:-106.15,segment_data:[]}"));
		// The queue entry is keyed by the file name, which follows the
		// stamp_profileId_SAVED_LOCAL.gpx pattern saved uses.
		String queued = stamp + "_" + profileId + "_SAVED_LOCAL.gpx";
		// Passes once app_prefs holds any value under that name, within 30 s.
		assertTrue(SherpaModeTest.await(() -> RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).getString(queued, null) != null, 30000));
	}
}
