/*
 * Robolectric tests that drive the real MainActivity through taps on visible views, simulated
 * locations, map touches and direct runs of the alerts task. They check results both in the app's
 * local data and on a local Parse server, queried over its REST API. Before each test the
 * preferences mark the intro and terms as done, the network provider is enabled, and a media-info
 * provider records every source the app asks to play. After each test the DAO caches are cleared
 * and the app's two timers cancelled. The helpers share main, the username set by logIn, and the
 * played list.
 */
package com.selvania.sherpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.selvania.sherpa.data.DataHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audibles map tab, dropping audibles and their upload, the audible rows and Facebook sharing. */
@Config(shadows = AudiblesTest.TargetSdk23Gps.class)
public class AudiblesTest extends Host {

	/** The app targets SDK 23, where a device still takes and removes a GpsStatus listener (Robolectric's SDK 35 refuses both). */
	@Implements(LocationManager.class)
	public static class TargetSdk23Gps extends ShadowLocationManager {
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	/**
	 * Every data source handed to a MediaPlayer, in order; playAt's checks read it, and one test
	 * clears it between plays.
	 */
	private final List<DataSource> played = new ArrayList<>();
	private MainActivity main;
	/**
	 * Username of the account created by logIn; serverAudibles finds the marker set named after
	 * it.
	 */
	private String user;

	@Before
	public void startMain() {
		// The device's media engine plays whatever file the app hands it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// Each source reports a 500 ms duration and no preparation delay.
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		// Besides the flags, the trimmed current terms text is stored as the text the user agreed
		// to.
		RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit().putBoolean("intro_shown", true)
				.putBoolean("initial_terms_of_service_shown", true).putBoolean("4_0_migration_logged_out_done", true).putBoolean("initial_terms_of_service_accepted", true)
				.putString("terms_of_service_agreed_to_content", SettingsHelper.sharedInstance.getTextContent("terms").toString().trim()).commit();
		// Only the network provider is switched on here; GPS positions come only from at().
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		main = openMain();
	}

	/** The app's process ends: its timers stop, and what ORMLite keeps in statics goes, for the next test's application. */
	@After
	public void endProcess() throws Exception {
		// Runs before the timers are cancelled, so it happens even if cancelling fails.
		DataHelper.sharedInstance.clearDaoCaches();
		// Both timers are private fields of the application and are reached by reflection; a Timer
		// left uncancelled keeps its thread alive into the next test.
		for (String timer : new String[] {"processAlertsTimer", "checkBatteryLevelTimer"}) {
			Field field = SherpaApplication.class.getDeclaredField(timer);
			field.setAccessible(true);
			((Timer) field.get(SherpaApplication.getApp())).cancel();
		}
	}

	@Test
	public void loggedOutMapShowsTheDefaultProfilesAudiblesAndPlaysTappedOnes() throws Exception {
		// Home refreshes the data half a second after it starts.
		assertTrue(awaitBroadcast("copperDataRetrieved", () -> advance(600), 30000));
		GoogleMapFragment map = audiblesTab();
		// While logged out, the map lists the default profile's three audibles; names() sorts
		// them.
		assertEquals("[First Tee, Lift Line Tip, Summit Welcome]", names(map));
		tap(main.findViewById(R.id.dropmarker_button));
		// When logged out, Drop shows only a login dialog.
		assertEquals("Login Required", dialogTitle());

		String spoken = "The Summit Lift line is shortest before ten.";
		// This audible is text, so it is checked through the speech engine's last spoken text.
		playAt(39.499, -106.152, () -> spoken.equals(shadowOf(speech()).getLastSpokenText()));
		// The app plays this audible from this cached file.
		File cached = main.getFileStreamPath("CopperWin1_audio_CopperWin1D1.aac");
		playAt(39.501, -106.15, () -> played.contains(DataSource.toDataSource(cached.getAbsolutePath())));
		// With the cache deleted, a second play has to fetch the audio again, which is why the
		// file is back and not empty afterwards.
		assertTrue(cached.delete());
		played.clear();
		playAt(39.501, -106.15, () -> played.contains(DataSource.toDataSource(cached.getAbsolutePath())));
		assertTrue(cached.length() > 0);

		// Zoomed out, the three pins are one cluster.
		map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.50083, -106.15), 10));
		// The camera is centred on the cluster, so a tap at the centre hits it; the toast gives
		// the count and one member's name.
		tapMap(0);
		assertEquals("3 (including Summit Welcome)", ShadowToast.getTextOfLatestToast());

		// After a login on My Profile, Home and the Audibles tab start again for the user.
		main.getSupportActionBar().getTabAt(MainActivity.PROFILE_TAB).select();
		logIn();
		main.getSupportActionBar().getTabAt(MainActivity.HOME_TAB).select();
		// Lets the Home tab lay out its logged-in panels before they are checked.
		advance(100);
		assertTrue(main.findViewById(R.id.touch_the_llama_logged_in).isShown());
		assertTrue(main.findViewById(R.id.followed_panel).isShown());
		main.getSupportActionBar().getTabAt(MainActivity.AUDIBLES_TAB).select();
		// The new user has no audibles, so the map empties once it reloads; the assertion message
		// shows what was listed instead.
		assertTrue(names(map), runUntil(() -> "[]".equals(names(map)), 20000));
	}

	@Test
	public void droppedAudiblesAreKeptLocallyThenUploadedToTheServer() throws Exception {
		logIn();
		GoogleMapFragment map = audiblesTab();
		tap(main.findViewById(R.id.dropmarker_button));
		// No location has been set yet, so the drop is refused.
		assertEquals("Location not Available", dialogTitle());
		at(39.5, -106.151);

		AlertDialog capture = drop();
		tap(capture.findViewById(R.id.audio_record_button));
		// The microphone fills the file the recorder was given.
		Files.write(new File(main.getFilesDir(), "audible.aac").toPath(), new byte[] {1, 2, 3, 4});
		tap(capture.findViewById(R.id.audio_stop_button));
		((EditText) capture.findViewById(R.id.audible_name_input)).setText("Recorded");
		// One tap raises the radius by one: the server later shows 26, against 25 for the
		// untouched text audible.
		tap(capture.findViewById(R.id.boundary_increase_button));
		tap(capture.getButton(DialogInterface.BUTTON_POSITIVE));
		// dropText flips the expiration switch, which is why the typed audible's lifeSpan is
		// endofday and the recorded one's is unlimited.
		dropText("Typed", "Meet at the lift.");
		assertEquals("[Recorded, Typed]", names(map));
		// Both audibles exist only locally until an alerts tick runs.
		assertTrue(DataHelper.sharedInstance.pendingMarkersExist());

		upload();
		assertEquals(2, serverAudibles().length());
		JSONObject recorded = serverAudible("Recorded"), typed = serverAudible("Typed");
		assertEquals("26", recorded.getString("proximityRadius"));
		assertEquals("unlimited", recorded.getString("lifeSpan"));
		assertEquals("audio", detail(recorded).getString("type"));
		assertEquals("AQIDBA==", detail(recorded).getString("attachment_string"));
		assertEquals("25", typed.getString("proximityRadius"));
		assertEquals("endofday", typed.getString("lifeSpan"));
		assertEquals("text", detail(typed).getString("type"));
		assertEquals("Meet at the lift.", detail(typed).getString("detail"));
		// Each local detail now goes by its server id, which a later edit looks up.
		assertTrue(DataHelper.sharedInstance.getMarkerDetail(detail(recorded).getString("objectId")) != null);
		assertTrue(DataHelper.sharedInstance.getMarkerDetail(detail(typed).getString("objectId")) != null);
	}

	@Test
	public void anInactiveProfileGetsTheAccountDisabledAlertOnceAndItsAudibleStaysLocal() throws Exception {
		logIn();
		// Deactivates the profile straight on the server, behind the app's back.
		rest("PUT", "classes/Profile/" + ParseUtility.sharedInstance.getCurrentUserProfileId(), "{\"active\":false}");
		audiblesTab();
		at(39.5, -106.151);
		dropText("Hidden", "Nobody hears this.");
		// Runs one alerts tick by hand instead of waiting for the timer.
		SherpaApplication.getApp().new ProcessAlertsTask().run();
		assertTrue(runUntil(() -> "Account Disabled".equals(dialogTitle()), 20000));
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
		SherpaApplication.getApp().new ProcessAlertsTask().run();
		// A second tick must not bring the alert back: the test waits up to 3 s for a dialog, and
		// the title must still be null.
		runUntil(() -> dialogTitle() != null, 3000);
		assertEquals(null, dialogTitle());
		assertTrue(DataHelper.sharedInstance.pendingMarkersExist());
		// The server still holds none of the user's audibles.
		assertEquals(0, serverAudibles().length());
	}

	@Test
	public void cancellingADropRemovesTheNewLocalAudible() throws Exception {
		logIn();
		audiblesTab();
		at(39.5, -106.151);
		// Cancel is pressed without filling in any field.
		tap(drop().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(DataHelper.sharedInstance.pendingMarkersExist());
	}

	@Test
	public void theOwnerEditsAndDeletesSelectedAudiblesOnTheServerAndLocally() throws Exception {
		logIn();
		audiblesTab();
		at(39.5, -106.151);
		dropText("Keep", "First words.");
		dropText("Remove", "Second words.");
		upload();
		main.getSupportActionBar().getTabAt(MainActivity.PROFILE_TAB).select();
		ListView list = profileAudibles(main.getProfileDetailFragment());
		// Opening the list also loads the user's audibles into the map fragment.
		assertEquals("[Keep, Remove]", names(main.getMapFragment()));

		// For a text audible, Play speaks its text.
		tap(row(list, "Keep").findViewById(R.id.audible_play_button));
		assertEquals("First words.", shadowOf(speech()).getLastSpokenText());
		tap(row(list, "Keep").findViewById(R.id.audible_edit_button));
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.audible_name_input)).setText("Kept");
		((EditText) edit.findViewById(R.id.chime_text)).setText("New words.");
		tap(edit.getButton(DialogInterface.BUTTON_POSITIVE));
		upload();
		assertEquals("New words.", detail(serverAudible("Kept")).getString("detail"));
		// Edit then Cancel leaves the audible as it was.
		tap(row(list, "Kept").findViewById(R.id.audible_edit_button));
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
		// Playing after the cancelled edit still speaks the text saved earlier.
		tap(row(list, "Kept").findViewById(R.id.audible_play_button));
		assertEquals("New words.", shadowOf(speech()).getLastSpokenText());
		// The detail id is read before the deletion, so afterwards the test can check that the
		// server dropped the detail as well.
		String removedDetail = detail(serverAudible("Remove")).getString("objectId");

		tap(main.findViewById(R.id.delete_mode_button));
		tap(row(list, "Remove").findViewById(R.id.audible_checkbox));
		tap(main.findViewById(R.id.delete_markers_button));
		assertEquals("Delete Audible", dialogTitle());
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		// Deletion runs in the background, so the test waits until the local markers no longer
		// include it.
		assertTrue(runUntil(() -> DataHelper.sharedInstance.getAllMarkers().stream().noneMatch(m -> "Remove".equals(m.getName())), 20000));
		assertEquals("[Kept]", names(main.getMapFragment()));
		assertEquals(1, serverAudibles().length());
		assertTrue(serverAudible("Kept") != null);
		// Zero results means the MarkerDetail row was deleted along with the Marker.
		assertEquals(0, find("MarkerDetail", "{\"objectId\":\"" + removedDetail + "\"}").length());
	}

	/** An edit of an audible that was removed from the server meanwhile stays on the device, waiting to be sent. */
	@Test
	public void anEditOfAnAudibleGoneFromTheServerStaysPending() throws Exception {
		logIn();
		audiblesTab();
		at(39.5, -106.151);
		dropText("Gone", "First words.");
		upload();
		main.getSupportActionBar().getTabAt(MainActivity.PROFILE_TAB).select();
		ListView list = profileAudibles(main.getProfileDetailFragment());
		tap(row(list, "Gone").findViewById(R.id.audible_edit_button));
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.chime_text)).setText("New words.");
		tap(edit.getButton(DialogInterface.BUTTON_POSITIVE));
		// The server copy is read before it is deleted, so its detail id can still be looked up
		// afterwards.
		JSONObject gone = serverAudible("Gone");
		rest("DELETE", "classes/Marker/" + gone.getString("objectId"), null);
		SherpaApplication.getApp().new ProcessAlertsTask().run();
		// The detail row on the server still receives the new text even though its marker is gone;
		// lookups that fail in the meantime count as not yet.
		assertTrue(runUntil(() -> { try { return "New words.".equals(detail(gone).getString("detail")); } catch (Exception x) { return false; } }, 30000));
		// A condition that is never true, used only to let the app keep running for two more
		// seconds before the pending state is checked.
		runUntil(() -> false, 2000);
		assertTrue(DataHelper.sharedInstance.pendingMarkersExist());
	}

	@Test
	public void shareGoesOnWithTheStoredNameWhenTheProfileLookupFails() throws Exception {
		logIn();
		audiblesTab();
		at(39.5, -106.151);
		dropText("Mine", "My words.");
		main.getSupportActionBar().getTabAt(MainActivity.PROFILE_TAB).select();
		ListView list = profileAudibles(main.getProfileDetailFragment());
		// The server no longer has the profile, so the share's lookup of it fails.
		rest("DELETE", "classes/Profile/" + ParseUtility.sharedInstance.getCurrentUserProfileId(), null);
		tap(row(list, "Mine").findViewById(R.id.share_button));
		// The share still goes as far as asking for the share app, so the failed lookup does not
		// stop it.
		assertTrue(runUntil(() -> "Facebook App Required".equals(dialogTitle()), 20000));
	}

	/** A recording ends when the screen pauses; an audible edited without a new recording keeps its own, and its radius stops at the minimum. */
	@Test
	public void anEditedAudibleKeepsItsRecordingAndItsRadiusStopsAtTheMinimum() throws Exception {
		logIn();
		audiblesTab();
		at(39.5, -106.151);
		AlertDialog capture = drop();
		tap(capture.findViewById(R.id.audio_record_button));
		Files.write(new File(main.getFilesDir(), "audible.aac").toPath(), new byte[] {1, 2, 3, 4});
		// Pausing the activity is what ends the recording here; no stop button is tapped.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		// The play button shows that a recording was kept.
		assertTrue(capture.findViewById(R.id.audio_play_button).isShown());
		((EditText) capture.findViewById(R.id.audible_name_input)).setText("Recorded");
		// Fifteen decreases from the default of 25: 25 − 15 = 10, the value the server shows
		// below.
		for (int i = 0; i < 15; i++) {
			tap(capture.findViewById(R.id.boundary_decrease_button));
		}
		tap(capture.getButton(DialogInterface.BUTTON_POSITIVE));
		upload();
		// Another drop is recorded, then cancelled.
		capture = drop();
		tap(capture.findViewById(R.id.audio_record_button));
		// Writes different bytes under the same file name the recorder uses; this recording is
		// then cancelled.
		Files.write(new File(main.getFilesDir(), "audible.aac").toPath(), new byte[] {9, 9});
		tap(capture.findViewById(R.id.audio_stop_button));
		tap(capture.getButton(DialogInterface.BUTTON_NEGATIVE));

		main.getSupportActionBar().getTabAt(MainActivity.PROFILE_TAB).select();
		tap(row(profileAudibles(main.getProfileDetailFragment()), "Recorded").findViewById(R.id.audible_edit_button));
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		// Opened on a radius of 10, the edit dialog already disables the decrease button.
		assertFalse(edit.findViewById(R.id.boundary_decrease_button).isEnabled());
		((EditText) edit.findViewById(R.id.audible_name_input)).setText("Renamed");
		tap(edit.getButton(DialogInterface.BUTTON_POSITIVE));
		upload();
		assertEquals("10", serverAudible("Renamed").getString("proximityRadius"));
		// Equals the value asserted for the four-byte recording in the upload test, so the
		// cancelled two-byte recording did not replace it; trim allows for whitespace around the
		// stored text.
		assertEquals("AQIDBA==", detail(serverAudible("Renamed")).getString("attachment_string").trim());
	}

	@Test
	public void anotherProfilesAudiblesAreListedAloneReportedAndSharedWithoutTheFacebookApp() throws Exception {
		logIn();
		// Following this profile adds its audibles to the user's map.
		assertTrue(awaitBroadcast("profileRetrieved", () -> DataHelper.sharedInstance.executeFollowActionForProfileId("CopperWin1", true, false), 20000));
		GoogleMapFragment map = audiblesTab();
		at(39.5, -106.151);
		dropText("Mine", "My words.");
		// The map lists the followed profile's audibles together with the user's own.
		assertEquals("[First Tee, Lift Line Tip, Mine, Summit Welcome]", names(map));

		main.getSupportActionBar().getTabAt(MainActivity.FOLLOW_TAB).select();
		advance(100);
		ViewGroup featured = (ViewGroup) main.findViewById(R.id.featured_linear_layout);
		// A one-element array, so the lambda can store the avatar it finds; each avatar's tag is
		// its ParseObject.
		View[] copper = new View[1];
		assertTrue(runUntil(() -> {
			for (int i = 0; i < featured.getChildCount() && copper[0] == null; i++) {
				View avatar = featured.getChildAt(i).findViewById(R.id.profile_cell_avatar);
				copper[0] = "CopperWin1".equals(((ParseObject) avatar.getTag()).getObjectId()) ? avatar : null;
			}
			return copper[0] != null;
		}, 20000));
		tap(copper[0]);
		// Tapping the avatar put that profile's screen on top of the Follow tab's stack.
		ListView list = profileAudibles(main.getCurrentTabInfo().getStack().peek());
		assertEquals("[First Tee, Lift Line Tip, Summit Welcome]", names(map));
		// On another profile's audibles, delete mode and editing are not offered.
		assertFalse(main.findViewById(R.id.delete_mode_button).isShown());
		assertFalse(row(list, "Lift Line Tip").findViewById(R.id.audible_edit_button).isShown());

		tap(row(list, "Lift Line Tip").findViewById(R.id.audible_flag_button));
		assertEquals("Report Audible", dialogTitle());
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		String me = ParseUtility.sharedInstance.getCurrentUserProfileId();
		assertTrue(runUntil(() -> "This audible has been flagged and will be reviewed.".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// Exactly one Flag row exists for this reporter and this detail.
		assertEquals(1, find("Flag", "{\"originator_profile_id\":\"" + me + "\",\"content_object_id\":\"CopperWin1D2\",\"content_type\":\"MarkerDetail\"}").length());

		tap(row(list, "Lift Line Tip").findViewById(R.id.share_button));
		assertTrue(runUntil(() -> "Facebook App Required".equals(dialogTitle()), 20000));
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		// The positive button opens the store page of the missing app.
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.facebook.katana", store.getDataString());

		tap(main.findViewById(R.id.mapview_button));
		// The map button hides the list again.
		assertFalse(list.isShown());

		// The Audibles tab shows its own map, and the Follow tab still the profile's audibles.
		main.getSupportActionBar().getTabAt(MainActivity.AUDIBLES_TAB).select();
		// Selecting a tab again brings back that tab's own set of audibles on the shared map
		// fragment.
		assertTrue(names(map), runUntil(() -> "[First Tee, Lift Line Tip, Mine, Summit Welcome]".equals(names(map)), 20000));
		assertTrue(main.findViewById(R.id.dropmarker_button).isShown());
		assertFalse(main.findViewById(R.id.listview_button).isShown());
		main.getSupportActionBar().getTabAt(MainActivity.FOLLOW_TAB).select();
		assertTrue(names(map), runUntil(() -> "[First Tee, Lift Line Tip, Summit Welcome]".equals(names(map)), 20000));
		assertTrue(main.findViewById(R.id.listview_button).isShown());
	}

	private static TextToSpeech speech() {
		return SherpaApplication.getApp().getGPSHelper().getSpeechHelper();
	}

	/** Signs a new user up, as the sign-up screen does, and lets the app load what follows a login. */
	private void logIn() throws Exception {
		// nanoTime gives each test its own username on the shared server.
		user = "u" + System.nanoTime();
		ParseUser account = new ParseUser();
		account.setUsername(user);
		account.setPassword("secret");
		account.setEmail(user + "@example.com");
		// signUp blocks until the server has created the account.
		account.signUp();
		// onLoginSuccess is called directly, and the test waits for the profile broadcast it leads
		// to.
		assertTrue(awaitBroadcast("profileRetrieved", () -> main.onLoginSuccess(), 30000));
	}

	private GoogleMapFragment audiblesTab() {
		main.getSupportActionBar().getTabAt(MainActivity.AUDIBLES_TAB).select();
		GoogleMapFragment map = main.getMapFragment();
		// The adapter exists only once the map has loaded audibles; until then names() cannot run.
		assertTrue(runUntil(() -> map.audibleAdapter != null, 20000));
		return map;
	}

	/** From a profile screen: its Audibles button, then the list. */
	private ListView profileAudibles(Fragment profile) {
		// The button is clicked again on each try until the map fragment is on top of the current
		// tab's stack.
		assertTrue(runUntil(() -> {
			profile.getView().findViewById(R.id.audibles_button).performClick();
			return main.getCurrentTabInfo().getStack().peek() == main.getMapFragment();
		}, 20000));
		// Gives the map half a second to load before the list is opened.
		advance(500);
		tap(main.findViewById(R.id.listview_button));
		return (ListView) main.findViewById(R.id.audibles_list);
	}

	private static View row(ListView list, String name) {
		advance(100);
		for (int i = 0; i < list.getChildCount(); i++) {
			// The name must appear between line breaks, so a search for "Keep" does not match a
			// row showing "Kept".
			if (texts(list.getChildAt(i)).contains("\n" + name + "\n")) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not in " + texts(list));
	}

	private static String names(GoogleMapFragment map) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < map.audibleAdapter.getCount(); i++) {
			names.add(((MarkerModel) map.audibleAdapter.getItem(i)).getMarker().getName());
		}
		// Sorted, so the assertions do not depend on the adapter's order.
		Collections.sort(names);
		return names.toString();
	}

	private AlertDialog drop() {
		tap(main.findViewById(R.id.dropmarker_button));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void dropText(String name, String text) {
		AlertDialog capture = drop();
		((EditText) capture.findViewById(R.id.audible_name_input)).setText(name);
		((EditText) capture.findViewById(R.id.chime_text)).setText(text);
		// Flipping the switch is what gives these audibles the endofday life span.
		tap(capture.findViewById(R.id.expiration_switch));
		tap(capture.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** A finger taps the view, which the user can only do while it is shown. */
	private static void tap(View view) {
		// Fails the test when the view is hidden, instead of clicking something the user could not
		// reach.
		assertTrue(view.isShown());
		view.performClick();
		advance(100);
	}

	/** What the app's alerts timer does on its next tick: the pending audibles go to the server. */
	private static void upload() throws Exception {
		SherpaApplication.getApp().new ProcessAlertsTask().run();
		assertTrue(runUntil(() -> !DataHelper.sharedInstance.pendingMarkersExist(), 30000));
		// Another never-true condition, letting the app run one more second after the upload so
		// follow-up requests can finish.
		runUntil(() -> false, 1000);
	}

	private static String dialogTitle() {
		// Runs pending main-looper work first, so a dialog posted by a callback is showing before
		// the check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Null when there is no dialog or the latest one was dismissed.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
	}

	/** The device stands at this place. */
	private static void at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// Only the GPS provider's last known location is set; the network provider reports no fix
		// from here.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Standing at an audible: My Location centres the map on it, a tap on its pin opens the info window, a tap there plays it. */
	private void playAt(double latitude, double longitude, BooleanSupplier heard) {
		at(latitude, longitude);
		// My Location centres the map on the device, so the audible's pin is drawn at the map's
		// centre.
		tap(main.findViewById(R.id.location_button));
		tapMap(0);
		// Taps 4, 8, … up to 196 px above the centre, at most 49 taps, and stops as soon as the
		// audible is heard; the info window sits above its pin.
		for (int up = 4; up < 200 && !heard.getAsBoolean(); up += 4) {
			tapMap(up);
		}
		assertTrue(runUntil(heard, 20000));
	}

	/** A finger taps the map this far above its centre, where the camera's target is drawn. */
	private void tapMap(int up) {
		View view = SherpaApplication.getApp().getSherpaMapFragment().getView();
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// y is the centre minus 2 minus up, so even up = 0 lands 2 px above the exact centre.
			MotionEvent event = MotionEvent.obtain(t, t, action, view.getWidth() / 2f, view.getHeight() / 2f - 2 - up, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		// Lets the map's click handlers run before the next tap.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The user's audibles on the server: the markers its marker set points at. */
	private JSONArray serverAudibles() throws Exception {
		// Finds the marker set named after the user followed by " Audibles"; its markers field
		// holds pointers, and their objectIds are collected.
		JSONArray pointers = find("MarkerSet", "{\"name\":\"" + user + " Audibles\"}").getJSONObject(0).getJSONArray("markers");
		JSONArray ids = new JSONArray();
		for (int i = 0; i < pointers.length(); i++) {
			ids.put(pointers.getJSONObject(i).getString("objectId"));
		}
		// A single $in query fetches every marker the set points at.
		return find("Marker", "{\"objectId\":{\"$in\":" + ids + "}}");
	}

	private JSONObject serverAudible(String name) throws Exception {
		JSONArray markers = serverAudibles();
		for (int i = 0; i < markers.length(); i++) {
			if (markers.getJSONObject(i).getString("name").equals(name)) {
				return markers.getJSONObject(i);
			}
		}
		// Null when no audible on the server has this name.
		return null;
	}

	private static JSONObject detail(JSONObject marker) throws Exception {
		// Only the marker's first detail is looked up.
		return find("MarkerDetail", "{\"objectId\":\"" + marker.getJSONArray("marker_details").getJSONObject(0).getString("objectId") + "\"}").getJSONObject(0);
	}

	private static JSONArray find(String className, String where) throws Exception {
		// The where clause is JSON and is URL-encoded into the query string.
		return new JSONObject(rest("GET", "classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null)).getJSONArray("results");
	}

	/** The server's REST API with the master key. */
	private static String rest(String method, String path, String body) throws Exception {
		// The local Parse server used by these tests.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("X-Parse-Application-Id", "sherpa-local");
		// Requests use the master key, so they can also reach objects the app's user could not.
		connection.setRequestProperty("X-Parse-Master-Key", "sherpa-local-master");
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// A response with an error status makes getInputStream throw an IOException, which fails
		// the test.
		return new String(connection.getInputStream().readAllBytes(), "UTF-8");
	}
}
