/*
 * Covers the own profile's action sheet items that end a session. Logout, item 3, must clear the
 * current user, the stored profiles, the marker sets and the follow messages, and show the login
 * fragment. Delete Account, item 2, confirmed through its dialog, must also leave the server
 * profile inactive with type "deleted" and remove it locally.
 */
package com.selvania.sherpa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginFragment;
import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.UserHost;
import com.selvania.sherpa.data.DataHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J20: the own profile's action sheet: logout and delete account (its settings items: LoginTest, ProfileSettingsTest). */
public class ProfileSheetTest extends UserHost {

	/** Logout (LogoutTask) clears the user, the stored profiles and the follow data, and shows the login. */
	@Test
	public void logoutClearsUserAndLocalData() throws Exception {
		MainActivity activity = loggedIn();
		// Follow data must be present first, so that finding it empty after logout shows the
		// logout cleared it.
		assertTrue(runUntil(() -> DataHelper.sharedInstance.getFollowingProfileMessages().size() > 0, 10000));
		sheet(activity, 3);
		assertTrue(runUntil(() -> ParseUser.getCurrentUser() == null, 10000));
		// Extra time after the user is gone lets the local data be cleared before the counts are
		// read.
		runUntil(() -> false, 500);
		assertEquals(0, DataHelper.sharedInstance.getProfileDao().countOf());
		assertEquals(0, DataHelper.sharedInstance.getMarkerSetDao().countOf());
		assertTrue(DataHelper.sharedInstance.getFollowingProfileMessages().isEmpty());
		assertTrue(activity.getCurrentTabInfo().getStack().peek() instanceof ParseLoginFragment);
	}

	/** Delete Account, confirmed, marks the server profile inactive and deleted and logs out. */
	@Test
	public void deleteAccountDeactivatesProfileAndLogsOut() throws Exception {
		// The nanoTime suffix gives each run its own user name.
		String name = "u" + System.nanoTime();
		String profileId = newUser(name, false);
		MainActivity activity = start();
		logIn(activity, name, "pw");
		sheet(activity, 2);
		// The confirmation dialog must be up before its positive button is pressed.
		runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 5000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(runUntil(() -> ParseUser.getCurrentUser() == null, 10000));
		ParseObject profile = ParseQuery.getQuery("Profile").get(profileId);
		assertFalse(profile.getBoolean("active"));
		assertEquals("deleted", profile.getString("profile_type"));
		// As after logout, the local removal is given time before the profile lookup.
		runUntil(() -> false, 500);
		assertNull(DataHelper.sharedInstance.retrieveProfile(profileId));
		assertTrue(activity.getCurrentTabInfo().getStack().peek() instanceof ParseLoginFragment);
	}
}
