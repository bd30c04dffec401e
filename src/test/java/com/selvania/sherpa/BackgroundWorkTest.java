package com.selvania.sherpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.services.GPSTracker;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Each test runs as a user signed in through SignedInHost and drives the app's timers and
 * broadcasts.
 */
public class BackgroundWorkTest extends SignedInHost {

	/** Start-up work, the missing-data alert, the timer's tick in Sherpa mode and the battery announcement. */
	@Test
	public void backgroundWorkOfASkier() throws Exception {
		ParseUser skier = signUp();
		String profileId = profileId(skier);
		// A second user signs up and sends the skier a follow request, so the skier has exactly
		// one pending request when logged back in.
		signUp();
		cloud("executeFollowRequest", "originatorProfileId", profileId(ParseUser.getCurrentUser()), "targetProfileId", profileId, "follow", true);
		ParseUser.logIn(skier.getUsername(), "pw");
		// Follow requests were last checked long ago.
		prefs().edit().putLong("last_pending_requests_check", 1).commit();
		MainActivity activity = startMain();

		// The trigger profile is followed (its trail markers make Sherpa mode possible), the e-mail
		// setting made, the snow report stored and the trail matrix loaded.
		assertTrue(waitFor(() -> !SherpaApplication.getApp().getDataHelper().getCurrentMarkerSet().isEmpty(), 30000));
		assertNotNull(cloud("isFollowing", "originatorProfileId", profileId, "targetProfileId", "TriggerWi1"));
		assertTrue(waitFor(() -> !receiveEmails(profileId).isEmpty(), 20000));
		assertTrue(waitFor(() -> "10 cm of new snow overnight; all lifts open, groomers in great shape.".equals(prefs().getString("snow_summary", null)), 20000));
		assertEquals(4, SherpaApplication.getApp().getRecoHelper().getTrailMatrix().size());

		// Leaves an audible pending on the phone, so the timer's tick below has something to
		// upload.
		dropAudible(activity);
		// The lift and trail feed did not load: Enter offers to reload it.
		GPSTracker gps = SherpaApplication.getApp().getGPSHelper();
		// liftData is a private field, so it is cleared by reflection to make Enter find the feed
		// missing.
		Field liftData = GPSTracker.class.getDeclaredField("liftData");
		liftData.setAccessible(true);
		liftData.set(gps, null);
		activity.findViewById(R.id.enter_button).performClick();
		// Gives the click's posted work time to show the alert.
		advance(100);
		assertTrue(dialog(), dialog().startsWith("Sherpa Mode Data Missing"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> gps.getLiftData() != null, 20000));
		activity.findViewById(R.id.enter_button).performClick();
		// The second Enter runs with the feed reloaded and reaches Sherpa mode instead of the
		// alert.
		assertTrue(waitFor(() -> "proximity".equals(gps.locationMode), 20000));

		// The timer's tick: no GPS fix yet, the audible uploaded, the follow request counted.
		assertTrue(waitFor(() -> spoken().startsWith("Unable to lock onto GPS signal."), 120000));
		View moreTab = activity.getMoreTab().getCustomView();
		assertTrue(waitFor(() -> !DataHelper.sharedInstance.pendingMarkersExist()
				&& moreTab.findViewById(R.id.more_tab_alert_icon_panel).getVisibility() == View.VISIBLE, 20000));
		// The count is 1, from the single follow request sent at start-up.
		assertEquals("1", ((TextView) moreTab.findViewById(R.id.more_tab_alert_count)).getText().toString());
		assertTrue(ParseQuery.getQuery("Marker").whereEqualTo("name", skier.getUsername() + " audible").count() > 0);
		// The request approved (the Activity screen deletes it), the next check hides the badge.
		List<?> requests = (List<?>) cloud("retrievePendingFollowRequests", "originatorProfileId", profileId, "profileIdType", "target_profile_id");
		cloud("deleteFollowRequest", "messageId", ((ParseObject) requests.get(0)).getObjectId());
		// Without resetting the check time, the task would skip the pending-request check and the
		// badge would stay.
		prefs().edit().putLong("last_pending_requests_check", 1).commit();
		SherpaApplication.getApp().new ProcessAlertsTask().run();
		assertTrue(waitFor(() -> moreTab.findViewById(R.id.more_tab_alert_icon_panel).getVisibility() == View.GONE, 20000));

		// The device broadcasts its battery level.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// A level of 15 on a scale of 100 is read as 15 percent.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
		assertTrue(waitFor(() -> spoken().equals("Battery Life is at 15 percent, please recharge your phone soon."), 20000));
	}

	/** The alerts timer: the resort's alerts of a type switched on are fetched, spoken one a tick and listed under Activity > Alerts, each opening its own text; one switched off is not. */
	@Test
	public void switchedOnAlertsAreFetchedSpokenAndListed() throws Exception {
		signUp();
		// Battery Life alerts are switched off in Settings; alerts were last fetched longer ago than their sync frequency.
		prefs().edit().putBoolean("general_alert_setting_battery_life", false)
				.putLong("last_alerts_sync_time", System.currentTimeMillis() - 301000).commit();
		MainActivity activity = startMain();
		List<ParseObject> alerts = new ArrayList<>();
		for (String message : new String[] {"Rope line closed at Spaulding Bowl.", "Rope line closed at North Chute.", "Lifts close early."}) {
			ParseObject alert = new ParseObject("Alert");
			alert.put("message", message);
			// Two alerts are "outofbounds" and one is "battery_life". That type is switched off,
			// so only 2 are stored.
			alert.put("type", message.startsWith("Rope") ? "outofbounds" : "battery_life");
			alert.save();
			alerts.add(alert);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// One tick fetches and stores the alerts, each of the next two plays one.
		SherpaApplication.getApp().new ProcessAlertsTask().run();
		assertTrue(waitFor(() -> DataHelper.sharedInstance.getAllAlerts().size() == 2, 20000));
		List<String> heard = new ArrayList<>();
		for (int tick = 0; tick < 2; tick++) {
			SherpaApplication.getApp().new ProcessAlertsTask().run();
			// Each tick must speak an alert not heard yet, so the two ticks cover both rope-line
			// alerts once each.
			assertTrue(spoken(), waitFor(() -> spoken().startsWith("Out of Bounds alert. Rope line closed at ") && !heard.contains(spoken()), 20000));
			heard.add(spoken());
		}
		// Only the server copies are deleted. The list below is built from the 2 alerts stored on
		// the phone.
		ParseObject.deleteAll(alerts);

		activity.getSupportActionBar().getTabAt(MainActivity.MORE_TAB).select();
		advance(100);
		tapRow(activity, "Activity");
		assertEquals(2, DataHelper.sharedInstance.getAllAlerts().size());
		List<String> opened = new ArrayList<>();
		for (int row = 1; row <= 2; row++) {
			activity.findViewById(R.id.alerts_button).performClick();
			advance(100);
			ListView list = (ListView) activity.findViewById(R.id.alerts_list);
			// The clicked text is collected without checking order. Only the set of opened texts
			// is asserted.
			list.performItemClick(null, row, list.getItemIdAtPosition(row));
			advance(100);
			opened.add(((TextView) activity.findViewById(R.id.event_detail_text)).getText().toString());
			// Returns to the alerts list before the next row is opened.
			back(activity);
		}
		assertTrue(opened.toString(), opened.containsAll(Arrays.asList("Rope line closed at Spaulding Bowl.", "Rope line closed at North Chute.")));
	}

	/** A profile disabled on the server keeps its audible on the phone and is told so. */
	@Test
	public void disabledAccountKeepsItsAudibleAndIsWarned() throws Exception {
		String profileId = profileId(signUp());
		MainActivity activity = startMain();
		dropAudible(activity);
		// The service disables the account (with the master key, as its staff would).
		HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/classes/Profile/" + profileId).openConnection();
		put.setRequestMethod("PUT");
		put.setRequestProperty("X-Parse-Application-Id", "sherpa-local");
		put.setRequestProperty("X-Parse-Master-Key", "sherpa-local-master");
		put.setRequestProperty("Content-Type", "application/json");
		put.setDoOutput(true);
		try (OutputStream body = put.getOutputStream()) {
			body.write("{\"active\":false}".getBytes("UTF-8"));
		}
		assertEquals(200, put.getResponseCode());
		assertTrue(waitFor(() -> dialog().startsWith("Account Disabled"), 120000));
		// The disabled account keeps its audible pending on the phone instead of losing it.
		assertTrue(DataHelper.sharedInstance.pendingMarkersExist());
		assertFalse(DataHelper.sharedInstance.retrieveCurrentProfile().getActive());
	}

	/** The snow report is fetched once a day: coming back the same day keeps the stored one. */
	@Test
	public void snowReportFetchedOncePerDay() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(waitFor(() -> prefs().getString("snow_summary", null) != null, 20000));
		prefs().edit().putString("snow_summary", "kept").commit();
		// Coming back to the foreground on the same day must not replace the stored report.
		main.pause().stop().restart().start().resume();
		// runUntil is false here when the summary stayed "kept" for the whole 3 s.
		assertFalse(runUntil(() -> !"kept".equals(prefs().getString("snow_summary", null)), 3000));
		// An older stored fetch date makes the next resume fetch the report again.
		prefs().edit().putString("snow_summary_date", "1_1_2000").commit();
		main.pause().stop().restart().start().resume();
		assertTrue(waitFor(() -> !"kept".equals(prefs().getString("snow_summary", null)), 20000));
	}

	/** An audible dropped where the device is, made as the map's Drop button makes it, over the app's own map fragment. */
	private static void dropAudible(MainActivity activity) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.5);
		here.setLongitude(-106.15);
		// The fix is stamped with the current time, so it counts as the device's present location.
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		FragmentManager fragments = activity.getSupportFragmentManager();
		// The map fragment is attached so that the map view exists for the marker to be made over
		// it.
		fragments.beginTransaction().add(android.R.id.content, SherpaApplication.getApp().getSherpaMapFragment()).commit();
		fragments.executePendingTransactions();
		assertTrue(waitFor(() -> SherpaApplication.getApp().getSherpaMapView() != null, 20000));
		SherpaApplication.getApp().getSherpaMapView().setMyLocationEnabled(true);
		assertNotNull(DataHelper.sharedInstance.createLocalMarkerAndDetail(SherpaApplication.getApp().getSherpaMapView()));
		// The fragment is removed again so it does not stay over the activity's own views.
		fragments.beginTransaction().remove(SherpaApplication.getApp().getSherpaMapFragment()).commit();
		fragments.executePendingTransactions();
		assertTrue(DataHelper.sharedInstance.pendingMarkersExist());
	}

	private static String spoken() {
		// String.valueOf turns a missing utterance into "null", so startsWith and equals never
		// throw.
		return String.valueOf(shadowOf(SherpaApplication.getApp().getGPSHelper().getSpeechHelper()).getLastSpokenText());
	}
}
