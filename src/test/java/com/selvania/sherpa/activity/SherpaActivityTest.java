/*
 * Exercises the Activity screen, reached from the More tab's menu, against the server and the
 * local DataHelper. requestedAndHeard runs first in every test: it signs up a requesting rider and
 * the logged-in rider, sends a follow request from the first to the second, and stores one audible
 * and one alert interaction. It also keeps the requester's name in `other` for later text checks.
 * openActivity then opens the screen, and list, row and open read and tap its lists by view id.
 * Each test then checks the messages, markers and alerts lists and the detail screen behind a row.
 */
package com.selvania.sherpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.ParseCloud;
import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.profile.ProfileHost;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class SherpaActivityTest extends ProfileHost {
	/**
	 * Username of the rider who sends the follow request; set by requestedAndHeard and matched
	 * against the request and follow message texts.
	 */
	private String other;

	/** Another rider asks to follow the logged-in one; the app has heard an audible and an alert. */
	private void requestedAndHeard() throws Exception {
		// Appending System.nanoTime to "u" keeps the name apart from users left on the server by
		// earlier runs.
		other = "u" + System.nanoTime();
		// The returned id is later passed to request as the originator's profile id.
		String otherId = signUp(other);
		String me = "u" + System.nanoTime();
		signUp(me);
		// The second rider signs up after the first and is the one logged in, so it becomes the
		// target of the request.
		start();
		logIn(me);
		// The login's work has followed the trigger profile: the Activity screen builds its list only for a profile that follows one.
		await(() -> !DataHelper.sharedInstance.retrieveCurrentProfile().getFollowingProfiles().isEmpty());
		// Must come after logIn, because request reads the target id from the current user.
		request(otherId);
		heard();
		// Stores an alert interaction titled "Out of Bounds" whose text is what the alert's listen
		// button is later expected to speak.
		DataHelper.sharedInstance.addItemInteraction("alert", "7", "outofbounds", "Out of Bounds", "Out of Bounds", "alert", "You are leaving the ski area.", null, null, null);
	}

	/** The rider of that profile asks to follow the logged-in one. */
	private static void request(String originatorId) throws Exception {
		// The keys are the parameters of the executeFollowRequest cloud function; the target is
		// whoever is logged in when this runs.
		HashMap<String, Object> request = new HashMap<>();
		request.put("originatorProfileId", originatorId);
		request.put("targetProfileId", ParseUtility.sharedInstance.getCurrentUserProfileId());
		request.put("follow", true);
		ParseCloud.callFunction("executeFollowRequest", request);
	}

	/**
	 * Records hearing the "Lift Line Tip" audible; calling it again after the clock moves a day
	 * puts a second day's header in the markers list.
	 */
	private static void heard() {
		DataHelper.sharedInstance.addItemInteraction("marker", "CopperWin1M2", "personal", "Personal", "Lift Line Tip", "marker",
				"The Summit Lift line is shortest before ten.", "CopperWin1D2", "CopperWin1", null);
	}

	/**
	 * Only rows already laid out as children of the menu are searched, and every row starting with
	 * "Activity" is clicked; the 100 ms advance lets the new fragment build its view.
	 */
	private void openActivity() {
		tab(MainActivity.MORE_TAB);
		ListView menu = (ListView) top().getView().findViewById(android.R.id.list);
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (texts(menu.getChildAt(i)).startsWith("Activity")) {
				menu.performItemClick(menu.getChildAt(i), i, i);
			}
		}
		advance(100);
	}

	/**
	 * The joined texts of the view with that id, as ProfileHost's shown and texts return them.
	 */
	private String list(int id) {
		return texts(shown(id));
	}

	/** The position of the shown row with that text. */
	private int row(int listId, String text) {
		// Only laid-out child rows are checked, so the returned index is both child index and
		// adapter position; the caller must be sure the text is on screen.
		ListView list = (ListView) shown(listId);
		int i = 0;
		while (!texts(list.getChildAt(i)).contains(text)) {
			i++;
		}
		return i;
	}

	private void open(int listId, int position) {
		// The position doubles as the row id in performItemClick; the 100 ms advance lets the
		// tapped row's screen appear.
		ListView list = (ListView) shown(listId);
		list.performItemClick(list.getChildAt(position), position, position);
		advance(100);
	}

	/** J25: approve a follow request, the audibles and alerts heard by day, the badge, and the detail screen. */
	@Test
	public void activityFeed() throws Exception {
		requestedAndHeard();
		// Set before opening so the alert badge reads "1"; viewing the alerts list later brings
		// the count back to 0.
		SherpaApplication.getApp().setNewAlertCount(1);
		openActivity();
		assertEquals("1", text(R.id.activity_alert_count));
		await(() -> list(R.id.messages_list).contains(other + " has requested to follow you."));
		// Clicks the first approve button found, which belongs to the only pending request.
		click(R.id.approve_button);
		await(() -> list(R.id.messages_list).contains(other + " is now following you."));

		click(R.id.markers_button);
		assertTrue(list(R.id.markers_list).contains("Lift Line Tip"));
		// Position 1, because position 0 of the markers list is the day's date header.
		open(R.id.markers_list, 1);
		assertTrue(top() instanceof SherpaActivityDetailFragment);
		assertEquals("Lift Line Tip", text(R.id.event_detail_title));
		// One call to heard gives exactly one hit.
		assertEquals("You've hit this audible 1 time.", text(R.id.event_detail_times_hit));
		click(R.id.listen_button);
		assertEquals("The Summit Lift line is shortest before ten.", spoken());
		click(R.id.share_button);
		// Sharing asks for the Facebook app; the negative button dismisses the dialog.
		assertTrue(dialog().contains("Facebook App Required"));
		answer(DialogInterface.BUTTON_NEGATIVE);
		click(R.id.audible_flag_button);
		// Confirms the flag; the toast text proves the report went through.
		answer(DialogInterface.BUTTON_POSITIVE);
		await(() -> "This audible has been flagged and will be reviewed.".equals(ShadowToast.getTextOfLatestToast()));

		// Returns from the detail screen to the Activity screen before switching to alerts.
		main.popFragment();
		advance(100);
		click(R.id.alerts_button);
		// Expects a date header line, then the alert's title, then a relative time ending in
		// "ago".
		assertTrue(list(R.id.alerts_list).matches("(?s).+\nOut of Bounds\n.+ ago\n"));
		assertEquals(R.drawable.outofbounds_alert, shadowOf(((ImageView) shown(R.id.event_icon)).getDrawable()).getCreatedFromResId());
		// The badge panel is gone once the alerts have been viewed.
		assertNull(shown(R.id.activity_alert_icon_panel));
		assertEquals(0, SherpaApplication.getApp().getNewAlertCount());
	}

	/** Denying drops the request; audibles heard on two days get a date header each; a date header opens nothing; an alert's detail can't be reported. */
	@Test
	public void denyDaysAndAlertDetail() throws Exception {
		requestedAndHeard();
		// Moving the clock a day makes the second heard() fall on a new day.
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		heard();
		openActivity();
		await(() -> list(R.id.messages_list).contains(other + " has requested to follow you."));
		click(R.id.deny_button);
		await(() -> !list(R.id.messages_list).contains(other));

		// Reads the adapter instead of the laid-out rows, so every item counts, whether or not it
		// has a row view.
		ListView markers = (ListView) top().getView().findViewById(R.id.markers_list);
		// Two headers plus two audible rows: header at 0, first day's row at 1, header at 2,
		// second day's row at 3.
		assertEquals(4, markers.getAdapter().getCount());
		assertTrue(markers.getAdapter().getItem(0) instanceof Header);
		assertTrue(markers.getAdapter().getItem(2) instanceof Header);

		click(R.id.alerts_button);
		// Position 0 is a date header; tapping it must leave the Activity screen on top.
		open(R.id.alerts_list, 0);
		assertTrue(top() instanceof SherpaActivityFragment);
		open(R.id.alerts_list, 1);
		assertEquals("Out of Bounds", text(R.id.event_detail_title));
		// Alerts can't be reported, so their detail hides the flag button.
		assertEquals(View.GONE, top().getView().findViewById(R.id.audible_flag_button).getVisibility());
		click(R.id.listen_button);
		assertEquals("You are leaving the ski area.", spoken());
	}

	/** A request row approves the request it shows though the list was rebuilt since; an update row drawn in a request row's view offers no approve or deny. */
	@Test
	public void approveAfterRebuild() throws Exception {
		// The second requester is signed up first so its request can be sent after the list is
		// already built.
		String later = "u" + System.nanoTime();
		String laterId = signUp(later);
		requestedAndHeard();
		// Following CopperWin1 adds a "copper updated their audibles" row to the messages list.
		DataHelper.sharedInstance.executeFollowActionForProfileId("CopperWin1", true, false);
		await(() -> DataHelper.sharedInstance.isFollowingProfile("CopperWin1"));
		openActivity();
		await(() -> list(R.id.messages_list).contains(other + " has requested to follow you.") && list(R.id.messages_list).contains("copper updated their audibles"));
		ListView messages = (ListView) shown(R.id.messages_list);
		// Builds a fresh row view for position 0, the request of `other`, and holds it while the
		// list is rebuilt.
		View otherRow = messages.getAdapter().getView(0, null, messages);
		request(laterId);
		DataHelper.sharedInstance.refreshPendingFollowRequests();
		await(() -> list(R.id.messages_list).contains(later + " has requested to follow you."));
		// The held row, built before the rebuild, must still approve the request of `other` and
		// not whichever request is now at position 0.
		otherRow.findViewById(R.id.approve_button).performClick();
		await(() -> list(R.id.messages_list).contains(other + " is now following you."));
		// The newer request stays pending, showing the approval went to the right one.
		assertTrue(list(R.id.messages_list).contains(later + " has requested to follow you."));

		View laterRow = messages.getAdapter().getView(row(R.id.messages_list, later + " has requested"), null, messages);
		// The update row, the last item, is drawn into the request row's view as its convertView,
		// so any request-only state must be reset.
		View updateRow = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, laterRow, messages);
		assertTrue(texts(messages).contains("copper updated their audibles"));
		assertEquals(View.GONE, updateRow.findViewById(R.id.approve_button).getVisibility());
		assertEquals(View.GONE, updateRow.findViewById(R.id.deny_button).getVisibility());
	}

	/** Detail screens left before the server answers (the author's profile, a report), and an audible whose author the server doesn't know offers no share. */
	@Test
	public void detailLeftEarly() throws Exception {
		requestedAndHeard();
		// An audible interaction whose author id is one the test expects the server not to know,
		// so its detail must offer no share.
		DataHelper.sharedInstance.addItemInteraction("marker", "GoneM1", "personal", "Personal", "Old Tip", "marker", "Gone but heard.", "GoneD1", "gone1", null);
		openActivity();
		await(() -> list(R.id.messages_list).contains(other + " has requested to follow you."));
		click(R.id.markers_button);
		open(R.id.markers_list, row(R.id.markers_list, "Old Tip"));
		assertEquals("Old Tip", text(R.id.event_detail_title));
		// shown returns null here because the share button is not on screen.
		assertNull(shown(R.id.share_button));
		main.popFragment();
		advance(100);

		click(R.id.markers_button);
		int tip = row(R.id.markers_list, "Lift Line Tip");
		ListView markers = (ListView) shown(R.id.markers_list);
		// Taps the row and leaves at once, without advancing, so the detail screen is gone before
		// its author's profile arrives.
		markers.performItemClick(markers.getChildAt(tip), tip, tip);
		main.popFragment();
		advance(100);
		click(R.id.markers_button);
		open(R.id.markers_list, tip);
		// Reporting is confirmed and the screen popped right after; the toast must still appear
		// once the server answers.
		click(R.id.audible_flag_button);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		main.popFragment();
		await(() -> "This audible has been flagged and will be reviewed.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
