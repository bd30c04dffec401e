package com.selvania.sherpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Marker;
import com.selvania.sherpa.data.MarkerDetail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The More tab: its rows from settings.plist and the screens they open (web pages, trail maps, ski patrol, videos, refresh). */
public class MoreMenuTest extends Host {

	@Test
	public void everyRowOpensItsScreen() {
		MainActivity main = start();
		StringBuilder opened = new StringBuilder();
		ListView rows = menu(main);
		for (int i = 0; i < rows.getCount(); i++) {
			// performItemClick with a null view reaches the list's item-click listener as a tap on
			// row i would, and advance(0) runs what the click posted.
			rows.performItemClick(null, i, i);
			advance(0);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Each row is recorded as code=result, choosing in order the started activity's short
			// class name, then the first text line of a showing dialog, then the class of the top
			// fragment. A class in the app's own package keeps its leading dot, as in
			// .ScreenSlideActivity.
			opened.append(((DrawerMenuItem) rows.getItemAtPosition(i)).code).append('=').append(next != null ? next.getComponent().getShortClassName()
					: dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()).split("\n")[0] : top(main).getClass().getSimpleName()).append(' ');
			// A showing dialog is closed with its positive button, so the check for the next row
			// does not see it as showing.
			if (dialog != null && dialog.isShowing()) {
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			main.popFragment();
			advance(0);
		}
		// With no user logged in during this test, share_media, stats and recos open a dialog
		// whose first text is Login Required, and terms opens a dialog as well.
		assertEquals("activity=SherpaActivityFragment weather=WebPageFragment snow_report=WebPageFragment share_media=Login Required stats=Login Required "
				+ "recos=Login Required trail_maps=TrailMapsFragment latest_vids=MediaFragment ski_patrol=SkiPatrolFragment settings=SettingsFragment "
				+ "refresh=RefreshFragment intro=.ScreenSlideActivity faq=WebPageFragment privacy=WebPageFragment terms=Terms and Conditions ", opened.toString());
	}

	@Test
	public void webPageShowsTheErrorImageAsksOnSslAndTimesOut() {
		MainActivity main = start();
		View page = open(main, "weather").getView();
		WebView web = (WebView) page.findViewById(R.id.web_view);
		// The weather row loads its page by URL from the local server rather than as inline HTML.
		String url = "http://127.0.0.1:1337/pages/weather.html";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Twenty seconds on the looper clock with no finished load make the page log a timeout
		// under the GAV3 tag; webPageLinksStayInsideAndGoBackAndForward checks that no such log
		// follows a successful load.
		advance(20000);
		assertTrue(ShadowLog.getLogsForTag("GAV3").stream().anyMatch(log -> log.msg.contains("timeout")));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The failed load is reported by calling the client's error callback directly. The
		// callback shows the error image, and the refresh button hides the image again and reloads
		// the same URL.
		client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timed out", url);
		assertEquals(View.VISIBLE, page.findViewById(R.id.page_load_error_image).getVisibility());
		page.findViewById(R.id.refresh_button).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.page_load_error_image).getVisibility());
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		String[] answer = {"none"};
		// The handler only records which of its two methods the app calls, and the SslError passed
		// with it is null.
		client.onReceivedSslError(web, new SslErrorHandler() {
			@Override
			public void proceed() {
				answer[0] = "proceed";
			}

			@Override
			public void cancel() {
				answer[0] = "cancel";
			}
		}, null);
		advance(0);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Invalid/Untrusted Certificate"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(0);
		// The positive button of the certificate dialog makes the app cancel the handler rather
		// than proceed.
		assertEquals("cancel", answer[0]);
	}

	@Test
	public void webPageLinksStayInsideAndGoBackAndForward() {
		MainActivity main = start();
		View page = open(main, "privacy").getView();
		WebView web = (WebView) page.findViewById(R.id.web_view);
		ImageButton back = (ImageButton) page.findViewById(R.id.backNavButton), forward = (ImageButton) page.findViewById(R.id.forwardNavButton);
		String first = "http://127.0.0.1:1337/pages/privacy.html", link = "http://127.0.0.1:1337/pages/weather.html";
		// The back button shows at alpha 70 while there is nothing to go back to, and at the full
		// 255 once there is.
		assertEquals(70, back.getImageAlpha());
		shadowOf(web).pushEntryToHistory(first);
		// The shadow's history is filled and the client callbacks of a successful load are run, so
		// the page counts as loaded before the link is followed.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		// shouldOverrideUrlLoading returning true means the app handles the link itself, and the
		// last loaded URL shows that it is loaded in the same WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		shadowOf(web).pushEntryToHistory(link);
		advance(0);
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		assertEquals(255, back.getImageAlpha());
		back.performClick();
		assertEquals(first, web.getOriginalUrl());
		assertEquals(255, forward.getImageAlpha());
		// After a successful load, the same 20 seconds log no timeout.
		advance(20000);
		assertFalse(ShadowLog.getLogsForTag("GAV3").stream().anyMatch(log -> log.msg.contains("timeout")));
	}

	@Test
	public void faqIsInlineHtmlAndShareMediaCarriesTheRider() throws Exception {
		MainActivity main = start();
		View faq = open(main, "faq").getView();
		// The FAQ comes through loadData as inline HTML, and its page hides the navigation panel.
		assertTrue(shadowOf((WebView) faq.findViewById(R.id.web_view)).getLastLoadData().data.contains("Sherpa FAQ"));
		assertEquals(View.GONE, faq.findViewById(R.id.navigation_panel).getVisibility());
		main.popFragment();
		// A new user is signed up and given a profile with a rider type and skill level;
		// retrieveData(true) then loads that profile into the app and announces it with
		// profileRetrieved.
		ParseUser user = new ParseUser();
		user.setUsername("u" + System.nanoTime());
		user.setPassword("pw");
		user.signUp();
		ParseObject profile = user.getParseObject("profile");
		profile.put("rider_type", "boarder");
		profile.put("skill_level", "expert");
		profile.save();
		assertTrue(awaitBroadcast("profileRetrieved", () -> ParseUtility.sharedInstance.retrieveData(true), 30000));
		WebView share = (WebView) open(main, "share_media").getView().findViewById(R.id.web_view);
		// The share page URL carries the profile's rider type, skill level and object id, followed
		// by source=sherpa_app.
		assertEquals("http://127.0.0.1:1337/pages/share_media.html?ridertype=boarder&riderlevel=expert&riderid=" + profile.getObjectId()
				+ "&source=sherpa_app", shadowOf(share).getLastLoadedUrl());
	}

	@Test
	public void refreshWithoutNetworkSaysSo() {
		MainActivity main = start();
		// With a null active network, the refresh screen's only text is the no-connection message.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("Cannot connect to the internet.\n", texts(open(main, "refresh").getView()));
	}

	/** Refresh lets every audible play again: a heads-up one from its first time, and those after it too. */
	@Test
	public void refreshLetsEveryAudiblePlayAgain() throws Exception {
		MainActivity main = start();
		// Moving the clock 600 ms lets the app's data retrieval run until it broadcasts
		// copperDataRetrieved.
		assertTrue(awaitBroadcast("copperDataRetrieved", () -> advance(600), 30000));
		List<Marker> markers = DataHelper.sharedInstance.getCurrentMarkerSet();
		// The first marker becomes a heads-up one, and every detail is marked as played once, each
		// saved through its DAO, so refresh has play state to reset.
		markers.get(0).setType("heads_up");
		DataHelper.sharedInstance.getMarkerDao().update(markers.get(0));
		for (Marker marker : markers) {
			for (MarkerDetail detail : marker.getMarkerDetails()) {
				detail.setTimesPlayed(1);
				detail.setHasPlayedAudio(true);
				DataHelper.sharedInstance.getMarkerDetailDao().update(detail);
			}
		}
		// The network is off, yet the refresh screen is still expected to reset the play state.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open(main, "refresh");
		// Clearing the DAO caches makes the next read come from the database instead of from
		// cached objects.
		DataHelper.sharedInstance.clearDaoCaches();
		List<String> played = new ArrayList<>();
		for (Marker marker : DataHelper.sharedInstance.getCurrentMarkerSet()) {
			MarkerDetail detail = marker.getMarkerDetails().iterator().next();
			// A heads-up marker counts as played when its first detail has a play count above
			// zero; any other marker counts when its first detail has played audio. The expected
			// list is empty.
			if (marker.getType().equals("heads_up") ? detail.getTimesPlayed() > 0 : detail.getHasPlayedAudio()) {
				played.add(marker.getName());
			}
		}
		assertEquals(3, markers.size());
		assertEquals("[]", played.toString());
	}

	@Test
	public void trailMapRowOpensItsImage() {
		MainActivity main = start();
		ListView maps = (ListView) open(main, "trail_maps").getView().findViewById(R.id.map_list_view);
		// getView builds a fresh view for row 1, which is Terrain Parks.
		assertEquals("Terrain Parks", ((TextView) maps.getAdapter().getView(1, null, maps)).getText().toString());
		maps.performItemClick(null, 1, 1);
		advance(0);
		View image = top(main).getView().findViewById(R.id.map_view);
		// The image of the pushed map fragment was created from the parks trail-map drawable.
		assertEquals(R.drawable.trail_map_parks, shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void skiPatrolFollowsTheLocationAndCalls() {
		// This fix is simulated before start, and the ski patrol screen shows it as soon as it
		// opens.
		fix(39.60123456, -106.35123456);
		MainActivity main = start();
		View patrol = open(main, "ski_patrol").getView();
		TextView latitude = (TextView) patrol.findViewById(R.id.latitude_value);
		// Coordinates show at most four decimals and a hemisphere letter. For example, 39.60123456
		// gives 39.6012 N, 39.5 gives 39.5 N with no trailing zeros, and -33.85 gives 33.85 S.
		assertEquals("39.6012 N", latitude.getText().toString());
		fix(39.61987654, -106.36987654);
		// Later fixes reach the screen asynchronously, so runUntil polls against an 8-second
		// wall-clock limit; the clock is moved one second between fixes.
		assertTrue(runUntil(() -> latitude.getText().toString().equals("39.6198 N"), 8000));
		assertEquals("106.3698 W", ((TextView) patrol.findViewById(R.id.longitude_value)).getText().toString());
		advance(1000);
		fix(39.5, -106.25);
		assertTrue(runUntil(() -> latitude.getText().toString().equals("39.5 N"), 8000));
		assertEquals("106.25 W", ((TextView) patrol.findViewById(R.id.longitude_value)).getText().toString());
		advance(1000);
		fix(-33.85, 151.21);
		assertTrue(runUntil(() -> latitude.getText().toString().equals("33.85 S"), 8000));
		assertEquals("151.21 E", ((TextView) patrol.findViewById(R.id.longitude_value)).getText().toString());
		// The call button first asks in a dialog, and the dialog's positive button starts an
		// ACTION_CALL to the patrol number.
		patrol.findViewById(R.id.call_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(0);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5555550100", call.getDataString());
	}

	@Test
	public void skiPatrolWithoutGpsShowsLocationAccess() {
		MainActivity main = start();
		// GPS is switched off after MainActivity opens, so the ski patrol screen finds it off when
		// it is created.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		View patrol = open(main, "ski_patrol").getView();
		assertEquals(View.VISIBLE, patrol.findViewById(R.id.location_access_panel).getVisibility());
		assertEquals(View.GONE, patrol.findViewById(R.id.lat_long_panel).getVisibility());
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Location Access Disabled"));
	}

	@Test
	public void videoPlayOpensYouTube() {
		MainActivity main = start();
		ListView videos = (ListView) open(main, "latest_vids").getView().findViewById(R.id.media_list_view);
		// Row 1 is the second video, and its play button starts an activity with that video's
		// YouTube watch URL.
		View row = videos.getAdapter().getView(1, null, videos);
		assertEquals("Dropping an Audible", ((TextView) row.findViewById(R.id.media_item_name)).getText().toString());
		row.findViewById(R.id.media_playbutton).performClick();
		assertEquals("https://www.youtube.com/watch?v=SherpaVid02", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void refreshDownloadsTheDataAgain() throws Exception {
		MainActivity main = start();
		Fragment[] refresh = new Fragment[1];
		// With the network on, opening refresh downloads the data again and copperDataRetrieved
		// follows; advance(0) then lets the screen show its result.
		assertTrue(awaitBroadcast("copperDataRetrieved", () -> refresh[0] = open(main, "refresh"), 30000));
		advance(0);
		assertEquals("Data refreshed.\n", texts(refresh[0].getView()));
		assertTrue(com.selvania.sherpa.data.DataHelper.sharedInstance.getMarkerDao().countOf() > 0);
	}

	/** Parse keeps its set-up in statics, and the next test's application sets it up again. */

	private static void fix(double latitude, double longitude) {
		// Builds a GPS fix with 5 m accuracy and the current wall-clock and elapsed times, and has
		// the location shadow deliver it to the app's listeners.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/**
	 * Opens MainActivity with all permissions granted and accepts the dialog it shows on opening
	 * with its positive button. It then drops the activity starts recorded so far, so later checks
	 * of getNextStartedActivity see only what the test triggers.
	 */
	private static MainActivity start() {
		MainActivity main = openMain();
		advance(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return main;
	}

	/**
	 * Selects the More tab and returns the list of the AppMenu at the bottom of that tab's stack,
	 * which stays there while rows push screens on top of it.
	 */
	private static ListView menu(MainActivity main) {
		main.getMoreTab().select();
		advance(0);
		return ((AppMenu) main.getTabMap().get(MainActivity.MORE_TAB).getStack().get(0)).getListView();
	}

	/**
	 * Clicks every row whose code matches the given one; with no match nothing is clicked, and the
	 * menu fragment itself comes back as the top.
	 */
	private static Fragment open(MainActivity main, String code) {
		ListView rows = menu(main);
		for (int i = 0; i < rows.getCount(); i++) {
			if (((DrawerMenuItem) rows.getItemAtPosition(i)).code.equals(code)) {
				rows.performItemClick(null, i, i);
				advance(0);
			}
		}
		return top(main);
	}

	private static Fragment top(MainActivity main) {
		return main.getTabMap().get(MainActivity.MORE_TAB).getStack().peek();
	}
}
