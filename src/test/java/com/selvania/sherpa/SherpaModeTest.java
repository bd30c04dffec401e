/*
 * Runs Home and Sherpa mode end to end against the local Parse server. Helpers sign a user up,
 * follow the resort profile, save lift and trail markers into the user's first marker set and
 * launch MainActivity. Tests then feed simulated GPS fixes while the app's clock advances. Results
 * are read from the speech shadow's spoken list, the media sources in played, the names of saved
 * stats files, the screen's text views and rows uploaded to the server. The static fields
 * markerSet and played are shared by the helpers within a test, and resetStatics runs after each
 * test.
 */
package com.selvania.sherpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.profile.ProfileDetailFragment;
import com.selvania.sherpa.services.GPSTracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Home (J15) and Sherpa mode (J16), run as a skier does, against the local server. */
public class SherpaModeTest extends Host {

	/**
	 * The first marker set of the signed-up user's ProfilePrivate row. enterSherpaMode sets it and
	 * marker appends to it, so it must be set before marker is called.
	 */
	private static ParseObject markerSet;

	/**
	 * Each media source the MediaPlayer shadow is asked about, in order. enterSherpaMode clears
	 * the list and installs the provider that fills it.
	 */
	private static List<DataSource> played = new ArrayList<DataSource>();

	/**
	 * Lets the server calls still under way answer this test's application, not the next one's.
	 * LocalBroadcastManager keeps its receivers in a static that outlives the test's application
	 * (Host resets Parse's); the next application sets it up again.
	 */
	public static void resetStatics() throws Exception {
		// A condition that never holds makes this simply run the app for three seconds, so calls
		// in flight can finish while this test's application is still current.
		await(() -> false, 3000);
		// The field is private, hence reflection. It is static, so set takes null as its target
		// object.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}

	@After
	public void reset() throws Exception {
		resetStatics();
	}

	/** A new user signed up on the server (the session the app then finds); returns the profile id. */
	public static String signUp() throws Exception {
		ParseUser user = new ParseUser();
		// The nanosecond clock keeps each username distinct on a shared server. ParseUser.signUp
		// leaves the new user logged in, so the app's current profile id is theirs.
		user.setUsername("u" + System.nanoTime());
		user.setPassword("pw");
		user.signUp();
		return ParseUtility.sharedInstance.getCurrentUserProfileId();
	}

	/** Starts MainActivity with the permissions granted, as after the splash, on a device that has run the app before. */
	public static MainActivity launch(boolean termsAccepted) {
		// Both terms flags take termsAccepted. With false, the terms count as neither shown nor
		// accepted, which the order test depends on.
		RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit().putBoolean("intro_shown", true)
				.putBoolean("4_0_migration_logged_out_done", true).putBoolean("initial_terms_of_service_shown", termsAccepted).putBoolean("initial_terms_of_service_accepted", termsAccepted).commit();
		return openMain();
	}

	/** Runs the app until the condition holds, its clock moving on as the device's would (Host.runUntil holds it still). */
	public static boolean await(BooleanSupplier condition, long timeoutMillis) {
		// Each check first advances the clock 40 ms, so delayed work comes due. With () -> false,
		// await just runs the app for the whole time-out.
		return runUntil(() -> {
			advance(40);
			return condition.getAsBoolean();
		}, timeoutMillis);
	}

	private static void follow(String profileId, String target) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Makes profileId follow target through the executeFollowAction cloud function, with the
		// current user's object id as userId, follow true and approval false.
		params.put("userId", ParseUser.getCurrentUser().getObjectId());
		params.put("originatorProfileId", profileId);
		params.put("targetProfileId", target);
		params.put("follow", true);
		params.put("approval", false);
		ParseCloud.callFunction("executeFollowAction", params);
	}

	/** Host.pull goes from 40 to 200 px at once, past the 65 px header in one move, which never arms the refresh. */
	private static void pullHome(MainActivity activity) {
		View view = activity.findViewById(R.id.home_scrollView);
		long t = SystemClock.uptimeMillis();
		// Six events 50 ms apart: down at y 10, moves to 40, 80, 200 and 600, then up at 600. The
		// small early steps cross the header gradually.
		float[] ys = {10, 40, 80, 200, 600};
		for (int i = 0; i <= ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// The index is clamped so that the final up event reuses the last y.
			MotionEvent event = MotionEvent.obtain(t, t + i * 50, action, 20, ys[Math.min(i, ys.length - 1)], 0);
			view.dispatchTouchEvent(event);
			// Events from obtain are pooled, so each is returned once dispatched.
			event.recycle();
		}
	}

	private static void tap(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// A condition that is already true, with no time-out, gives the click's posted work its
		// turn to run.
		runUntil(() -> true, 0);
	}

	private static void marker(String type, String name, double lat, double lon) throws Exception {
		ParseObject detail = new ParseObject("MarkerDetail");
		detail.put("name", name);
		detail.put("detail", name);
		detail.put("type", "text");
		detail.put("active", true);
		detail.put("orderId", "1");
		ParseObject marker = new ParseObject("Marker");
		// Every field is a string except active, hidden and the details list. The single text
		// detail is named after the marker.
		for (String[] pair : new String[][] {{"name", name}, {"type", type}, {"lifeSpan", "unlimited"}, {"altitude", "3000"},
				{"latitude", Double.toString(lat)}, {"longitude", Double.toString(lon)}, {"proximityRadius", "40"}}) {
			marker.put(pair[0], pair[1]);
		}
		marker.put("active", true);
		marker.put("hidden", false);
		marker.put("marker_details", Arrays.asList(detail));
		marker.save();
		// The marker is added to the set only locally; the caller saves the set once, after all
		// its markers.
		markerSet.add("markers", marker);
	}

	/** A user following the resort profile, with the lift and trail markers of the feed's Eagle Lift and Easy Street, in Sherpa mode. */
	private static MainActivity enterSherpaMode() throws Exception {
		String profileId = signUp();
		follow(profileId, "CopperWin1");
		// Including marker_sets fetches the first set as a full object, so markers can be added to
		// it and saved.
		markerSet = (ParseObject) ParseQuery.getQuery("ProfilePrivate").whereEqualTo("profileId", profileId).include("marker_sets")
				.getFirst().getList("marker_sets").get(0);
		// Load, unload, trail start and trail end lie on the path that ride follows, from the load
		// point to the trail end.
		marker("lift_load", "Eagle Lift", 39.490, -106.160);
		marker("lift_unload", "Eagle Lift", 39.507, -106.157);
		marker("trail_start", "Easy Street", 39.505, -106.155);
		marker("trail_end", "Bottom", 39.496, -106.150);
		markerSet.save();
		played.clear();
		// Each prepared source is recorded and given a 300 ms duration with no preparation delay,
		// so sounds play and finish quickly.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		MainActivity activity = launch(true);
		// The four markers saved here count toward the seven expected once the app's sync has
		// stored the markers.
		assertTrue(await(() -> DataHelper.sharedInstance.getMarkersForConsumption().size() == 7, 60000));
		activity.findViewById(R.id.enter_button).performClick();
		// Entering is complete when the GPS helper's location mode reads "proximity".
		assertTrue(await(() -> SherpaApplication.getApp().getGPSHelper().locationMode.equals("proximity"), 30000));
		return activity;
	}

	private static void at(double lat, double lon, double altitude, float speed) {
		// One fix with 5 m accuracy, stamped with the current wall-clock and elapsed-realtime
		// times. The app then runs a second to act on it.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(altitude);
		location.setSpeed(speed);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		await(() -> false, 1000);
	}

	/** Up the lift, down Easy Street past the resort's "Summit Welcome" and "Lift Line Tip" audibles, to the trail's end. */
	private static void ride(Runnable beforeTrailEnd) {
		at(39.490, -106.160, 2900, 2);
		at(39.507, -106.157, 3300, 2);
		// Speeds rise from 2 on the lift to 12 on the trail. The 12 is the session's top speed
		// that the run test checks.
		at(39.505, -106.155, 3200, 8);
		at(39.5012, -106.1502, 3150, 10);
		// The pauses after the middle trail fixes give the audibles met there time to be spoken
		// before the next fix.
		await(() -> false, 2000);
		at(39.4992, -106.152, 3100, 12);
		await(() -> false, 2000);
		at(39.4975, -106.151, 3050, 9);
		// The hook runs before the last fix, so a test can change conditions before the run ends
		// and is saved.
		beforeTrailEnd.run();
		at(39.496, -106.150, 3000, 5);
	}

	private static List<String> spoken() {
		// The GPS helper's TextToSpeech shadow keeps every spoken text in order.
		return shadowOf(SherpaApplication.getApp().getGPSHelper().getSpeechHelper()).getSpokenTextList();
	}

	private static String statsFile(String suffix) {
		for (String name : RuntimeEnvironment.getApplication().fileList()) {
			// The suffix tells a run saved only on the device (_SAVED_LOCAL.gpx) from an uploaded
			// one (_SAVED_REMOTE.gpx). Null until a match exists, which the awaits poll on.
			if (name.endsWith(ParseUtility.sharedInstance.getCurrentUserProfileId() + suffix)) {
				return name;
			}
		}
		return null;
	}

	/** The profile's first row of the class on the server, once the app has saved one (30 s at most). */
	public static ParseObject uploaded(String className) throws Exception {
		List<ParseObject> rows = null;
		// Queries up to 30 times, running the app a second after each empty answer. If all 30
		// queries are empty, get(0) throws and the test fails.
		for (int i = 0; i < 30 && (rows == null || rows.isEmpty()); i++) {
			rows = ParseQuery.getQuery(className).whereEqualTo("profile_id", ParseUtility.sharedInstance.getCurrentUserProfileId()).find();
			await(() -> false, rows.isEmpty() ? 1000 : 0);
		}
		return rows.get(0);
	}

	@Test
	public void followedProfileShowsOnHomeAndOpens() throws Exception {
		String profileId = signUp();
		follow(profileId, "CopperWin1");
		follow(profileId, "TriggerWi1");
		MainActivity activity = launch(true);
		assertTrue(await(() -> DataHelper.sharedInstance.retrieveCurrentProfile() != null
				&& DataHelper.sharedInstance.retrieveCurrentProfile().getFollowingProfiles().size() == 2, 60000));
		ViewGroup strip = (ViewGroup) activity.findViewById(R.id.following_linear_layout);
		// The strip fills only after Home's pull refresh.
		pullHome(activity);
		assertTrue(await(() -> strip.getChildCount() > 0, 30000));
		assertEquals("S\ncopper\n", texts(strip));
		strip.getChildAt(0).findViewById(R.id.profile_cell_avatar).performClick();
		advance(100);
		// Tapping the first cell's avatar pushes the detail screen of the first followed profile
		// onto the current tab.
		assertEquals("CopperWin1", ((ProfileDetailFragment) activity.getCurrentTabInfo().getStack().peek()).getProfileId());
	}

	@Test
	public void enterSherpaModeChecksGpsTermsAudiblesAndFeedInOrder() throws Exception {
		MainActivity activity = launch(false);
		// Declines the terms that launch(false) leaves unanswered.
		tap(DialogInterface.BUTTON_NEGATIVE);
		View enter = activity.findViewById(R.id.enter_button);
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Each refusal is reached in turn: GPS off first, then the declined terms, then no
		// audibles, then missing lift data.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		enter.performClick();
		runUntil(() -> true, 0);
		assertTrue(dialog(), dialog().startsWith("Location Access Disabled"));
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		enter.performClick();
		runUntil(() -> true, 0);
		assertTrue(dialog(), dialog().startsWith("Sherpa App Disabled"));
		// The enter button stays enabled after a refusal, so it can be tapped again.
		assertTrue(enter.isEnabled());
		// Two positive taps are needed to get past the dialogs that follow the refusal.
		tap(DialogInterface.BUTTON_POSITIVE);
		tap(DialogInterface.BUTTON_POSITIVE);
		enter.performClick();
		runUntil(() -> true, 0);
		assertTrue(dialog(), dialog().startsWith("No Audibles Found"));
		// Pulling Home until the data broadcast arrives gives the app its audibles.
		assertTrue(awaitBroadcast("copperDataRetrieved", () -> pullHome(activity), 60000));
		Field liftData = GPSTracker.class.getDeclaredField("liftData");
		liftData.setAccessible(true);
		// Clearing the helper's liftData by reflection sets up the missing-data case.
		liftData.set(SherpaApplication.getApp().getGPSHelper(), null);
		enter.performClick();
		runUntil(() -> true, 0);
		assertTrue(dialog(), dialog().startsWith("Sherpa Mode Data Missing"));
		// The positive button asks for the data again, and the wait confirms that liftData
		// returns.
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(await(() -> SherpaApplication.getApp().getGPSHelper().getLiftData() != null, 30000));
		enter.performClick();
		assertTrue(await(() -> activity.getCurrentTabInfo().getStack().peek() instanceof ActiveModeFragment, 30000));
	}

	@Test
	public void skiedRunIsAnnouncedSavedAndUploaded() throws Exception {
		MainActivity activity = enterSherpaMode();
		ride(() -> { });
		assertTrue(await(() -> statsFile("_SAVED_REMOTE.gpx") != null, 30000));
		List<String> spoken = spoken();
		// Earlier speech may vary, so the check starts at the first "Eagle Lift" and takes the
		// next four texts in order.
		int start = spoken.indexOf("Eagle Lift");
		assertEquals(Arrays.asList("Eagle Lift", "Preparing for run number 1", "starting Easy Street",
				"Lift Line Tip, The Summit Lift line is shortest before ten."), spoken.subList(start, start + 4));
		assertTrue(spoken.get(start + 4), spoken.get(start + 4).startsWith("Run complete. Duration: "));
		assertTrue(played.contains(DataSource.toDataSource(RuntimeEnvironment.getApplication().getFilesDir() + "/CopperWin1_audio_CopperWin1D1.aac")));
		assertEquals("1", ((TextView) activity.findViewById(R.id.runs_value)).getText());
		// Location speeds are in m/s, and 12 m/s is shown in miles per hour: 12 × 2.2369 ≈ 26.84.
		assertEquals("26.84", ((TextView) activity.findViewById(R.id.max_speed_value)).getText());
		assertNotEquals("00:00:00", ((TextView) activity.findViewById(R.id.sherpa_time_value)).getText().toString());
		ParseObject run = uploaded("StatsFile");
		// The four uploaded fields are joined with spaces so that one comparison covers them all.
		assertEquals("Eagle Lift L1 Easy Street T1", run.getString("lift_name") + " " + run.getString("lift_id") + " "
				+ run.getString("trail_route") + " " + run.getString("trail_route_ids"));

		activity.findViewById(R.id.close_button).performClick();
		advance(100);
		// Closing asks for confirmation. The positive tap ends the session, which speaks a summary
		// and returns the tab to MainFragment.
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(spoken().get(spoken().size() - 1).startsWith("End of Sherpa session.  Runs completed, 1, Average speed, "));
		assertTrue(activity.getCurrentTabInfo().getStack().peek() instanceof MainFragment);
		assertEquals(1, uploaded("ProfileStats").getNumber("total_runs").intValue());
	}

	/** The activity is recreated (a configuration change it does not handle) while the session runs on in the GPS helper. */
	@Test
	public void sessionOutlivingItsScreenAnnouncesEachEventOnce() throws Exception {
		// The new activity comes up while the tracker keeps the session going.
		enterSherpaMode().recreate();
		await(() -> false, 3000);
		int before = spoken().size();
		at(39.490, -106.160, 2900, 2);
		// Exactly one "Eagle Lift" must follow the fix, not one for each activity instance.
		assertEquals(Arrays.asList("Eagle Lift"), spoken().subList(before, spoken().size()));
	}

	@Test
	public void runSavedOfflineIsUploadedLater() throws Exception {
		enterSherpaMode();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The network is dropped just before the last fix, so the finished run can only be saved
		// on the device.
		ride(() -> shadowOf(connectivity).setActiveNetworkInfo(null));
		String queued = statsFile("_SAVED_LOCAL.gpx");
		// The queued file's name is kept as a key in app_prefs.
		assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).getString(queued, null));
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Running ProcessAlertsTask by hand retries the queued run now that the network is back.
		SherpaApplication.getApp().new ProcessAlertsTask().run();
		assertTrue(await(() -> statsFile("_SAVED_REMOTE.gpx") != null, 30000));
		ParseObject run = uploaded("StatsFile");
		// The run's timestamp is the file name up to its first underscore.
		assertEquals(queued.substring(0, queued.indexOf('_')), run.getString("run_time_stamp"));
		assertEquals("Easy Street", run.getString("trail_route"));
		assertNotNull(run.getParseFile("stats_file"));
	}

	/** Another app holds the audio focus at Summit Welcome, which is skipped; Lift Line Tip, further down, still plays. */
	@Test
	public void audibleMissedForAudioFocusLeavesTheNextOneToPlay() throws Exception {
		enterSherpaMode();
		ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
		// The shadow fails only the next focus request, so only the audible met at this fix misses
		// it.
		audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		at(39.5012, -106.1502, 3150, 10);
		audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		at(39.4992, -106.152, 3100, 12);
		assertTrue(spoken().toString(), await(() -> spoken().contains("Lift Line Tip, The Summit Lift line is shortest before ten."), 5000));
	}

	/** The system ends the tracking service while it follows the GPS: it stops listening and lets go of its sound player. */
	@Test
	public void destroyedTrackerStopsTheGpsAndReleasesItsPlayer() throws Exception {
		GPSTracker gps = SherpaApplication.getApp().getGPSHelper();
		// Starting GPS and playing a battery sound makes the helper listen and hold a player.
		gps.startUsingGPS();
		gps.playBatteryLevelSound("Battery at 20 percent.");
		Field field = GPSTracker.class.getDeclaredField("batteryLevelSoundPlayer");
		field.setAccessible(true);
		// The player is read before onDestroy, so the same object can be checked afterwards.
		MediaPlayer player = (MediaPlayer) field.get(gps);
		gps.onDestroy();
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		assertFalse(shadowOf(locationManager).getRequestLocationUpdateListeners().contains(gps));
		// A released MediaPlayer is in the End state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
