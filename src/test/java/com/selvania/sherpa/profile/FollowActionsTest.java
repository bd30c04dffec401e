/*
 * Drives following from the outside in, using UserHost's static helpers on an explicit
 * MainActivity and checking the result both in DataHelper's local state and in the Message rows on
 * the server. newUser creates public ("fb") and private ("fc") targets, loggedIn gives a fresh
 * logged-in rider, and search and profile reach a target's follow button. status reads the server
 * message the current user sent to a target. runUntil polls a condition up to a time limit;
 * runUntil(() -> false, n) just lets the app run for n ms.
 */
package com.selvania.sherpa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SettingsHelper;
import com.selvania.sherpa.UserHost;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Profile;

import com.dd.plist.NSNumber;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J22: follow, follow request, cancel and unfollow, from a profile, the Follow tab and a profile list. */
public class FollowActionsTest extends UserHost {

	/** On a profile: a public one is followed and unfollowed, a private one requested and the request cancelled. */
	@Test
	public void followUnfollowRequestCancelOnProfile() throws Exception {
		// One suffix shared by both targets in this test.
		long run = System.nanoTime();
		// privacy false gives a profile that is followed at once, true one that needs approval.
		String open = newUser("fb" + run, false), closed = newUser("fc" + run, true);
		MainActivity activity = loggedIn();
		View follow = profile(activity, "fb" + run);
		follow.performClick();
		// runUntil's result is asserted, so a timeout fails the test instead of moving on.
		assertTrue(runUntil(() -> DataHelper.sharedInstance.isFollowingProfile(open), 10000));
		assertEquals("following", status(open));
		// Following also stores the followed profile locally; unfollowing removes it again.
		assertTrue(runUntil(() -> DataHelper.sharedInstance.retrieveProfile(open) != null, 10000));
		follow.performClick();
		assertTrue(runUntil(() -> !DataHelper.sharedInstance.isFollowingProfile(open), 10000));
		assertNull(status(open));
		assertNull(DataHelper.sharedInstance.retrieveProfile(open));
		// Returns the Follow tab to its base screen before the next search.
		activity.clearAllFragmentsButBase(MainActivity.FOLLOW_TAB);
		follow = profile(activity, "fc" + run);
		follow.performClick();
		assertTrue(runUntil(() -> DataHelper.sharedInstance.hasPendingFollowRequestForProfileId(closed), 10000));
		// A private target gets a pending request instead of a follow.
		assertEquals("pendingapproval", status(closed));
		// Clicking again on a pending request cancels it, leaving no server message.
		follow.performClick();
		assertTrue(runUntil(() -> !DataHelper.sharedInstance.hasPendingFollowRequestForProfileId(closed), 10000));
		assertNull(status(closed));
	}

	/** The Follow tab's featured cell and a search result row follow too. */
	@Test
	public void followFromFollowTabAndProfileList() throws Exception {
		String open = newUser("fb" + System.nanoTime(), false);
		MainActivity activity = loggedIn();
		activity.getSupportActionBar().getTabAt(MainActivity.FOLLOW_TAB).select();
		advance(100);
		ViewGroup featured = (ViewGroup) top(activity).findViewById(R.id.featured_linear_layout);
		assertTrue(runUntil(() -> featured.getChildCount() > 0, 10000));
		View copper = featured.getChildAt(0);
		// The first featured cell is "copper", whose profile id is CopperWin1.
		assertEquals("copper", ((TextView) copper.findViewById(R.id.profile_cell_name)).getText().toString());
		copper.findViewById(R.id.profile_cell_follow_button).performClick();
		assertTrue(runUntil(() -> DataHelper.sharedInstance.isFollowingProfile("CopperWin1"), 10000));
		assertEquals("following", status("CopperWin1"));
		// Searches for the target's username as stored on the server.
		search(activity, ParseQuery.getQuery("Profile").get(open).getString("username")).getChildAt(0).findViewById(R.id.profile_list_follow_button).performClick();
		assertTrue(runUntil(() -> DataHelper.sharedInstance.isFollowingProfile(open), 10000));
		assertEquals("following", status(open));
	}

	/** At max_to_follow followed profiles a public profile is not followed; the limit alert shows. */
	@Test
	public void followLimit() throws Exception {
		String name = "fb" + System.nanoTime(), open = newUser(name, false);
		MainActivity activity = loggedIn();
		Profile own = DataHelper.sharedInstance.retrieveCurrentProfile();
		// The follow limit comes from the app settings as an NSNumber.
		int max = ((NSNumber) SettingsHelper.sharedInstance.getSetting("max_to_follow")).intValue();
		// Starting from the current follow count, local Profile rows under the own profile are
		// added until exactly max are followed; the server is not changed.
		for (int i = own.getFollowingProfiles().size(); i < max; i++) {
			Profile followed = new Profile();
			followed.setProfileObjectId("followed" + i);
			followed.setProfile(own);
			DataHelper.sharedInstance.getProfileDao().create(followed);
		}
		search(activity, name).getChildAt(0).findViewById(R.id.profile_list_follow_button).performClick();
		// Gives the follow attempt 2 s to show its alert.
		runUntil(() -> false, 2000);
		assertEquals("Following Limit", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// No server message means the follow was never sent.
		assertNull(status(open));
	}

	/** Searches people from the Follow tab (Find More) and returns the result list once loaded. */
	private static ListView search(MainActivity activity, String text) {
		activity.getSupportActionBar().getTabAt(MainActivity.FOLLOW_TAB).select();
		// Lets the tab switch settle before using its top fragment.
		runUntil(() -> false, 300);
		top(activity).findViewById(R.id.find_more_button).performClick();
		runUntil(() -> top(activity).findViewById(R.id.search_text) != null, 5000);
		((EditText) top(activity).findViewById(R.id.search_text)).setText(text);
		top(activity).findViewById(R.id.submit_button).performClick();
		// Waits until the results list exists and has at least one laid-out row.
		runUntil(() -> top(activity).findViewById(R.id.profiles_list) != null && ((ListView) top(activity).findViewById(R.id.profiles_list)).getChildCount() > 0, 10000);
		return (ListView) top(activity).findViewById(R.id.profiles_list);
	}

	/** Opens the searched profile from its result row; returns its follow button once shown. */
	private static View profile(MainActivity activity, String name) {
		ListView list = search(activity, name);
		// Opens the first result, so the search text must match only the wanted profile.
		list.performItemClick(list.getChildAt(0), 0, 0);
		runUntil(() -> top(activity).findViewById(R.id.profile_name) != null, 5000);
		// Each poll advances the clock 500 ms until the profile name shows the searched name,
		// since the name field appears before it is filled.
		runUntil(() -> {
			advance(500);
			return name.equals(((TextView) top(activity).findViewById(R.id.profile_name)).getText().toString());
		}, 10000);
		return top(activity).findViewById(R.id.follow_button);
	}

	/** The status of the current user's follow message to the target on the server, or null. */
	private static String status(String target) throws Exception {
		// Returns the status of the first matching message from the current user to the target, or
		// null when there is none.
		for (ParseObject message : ParseQuery.getQuery("Message").whereEqualTo("originator_profile_id", ParseUtility.sharedInstance.getCurrentUserProfileId())
				.whereEqualTo("target_profile_id", target).find()) {
			return message.getString("status");
		}
		return null;
	}
}
