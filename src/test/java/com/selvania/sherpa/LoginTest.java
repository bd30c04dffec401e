package com.selvania.sherpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginFragment;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.profile.ProfileDetailFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J5: sign up, log in, wrong password, login help and account edit on the My Profile tab. */
public class LoginTest extends UserHost {

	/** A new account is logged in; the login screens close and the own profile and follow data load. */
	@Test
	public void signUpLogsInAndLoadsOwnData() throws Exception {
		MainActivity activity = start();
		activity.getSupportActionBar().getTabAt(MainActivity.PROFILE_TAB).select();
		runUntil(() -> find(activity, "Create an account") != null, 5000);
		// A new name each run, so sign-up never meets an existing account.
		String name = "u" + System.nanoTime();
		find(activity, "Create an account").performClick();
		runUntil(() -> find(activity, "Submit") != null, 5000);
		find(activity, "Username").setText(name);
		find(activity, "Email").setText(name + "@example.com");
		find(activity, "Password").setText("pw");
		find(activity, "Confirm password").setText("pw");
		// The wait ends only when the follow data has been refreshed after Submit, not merely when
		// the user is logged in.
		assertTrue(awaitBroadcast("followedProfileMessagesRefreshed", () -> find(activity, "Submit").performClick(), 20000));
		assertTrue(runUntil(() -> DataHelper.sharedInstance.retrieveCurrentProfile() != null, 20000));
		// This lets the main looper's delayed work, such as closing the login screens, run before
		// the stack is checked.
		advance(600);
		assertEquals(name, ParseUser.getCurrentUser().getUsername());
		// A stack of one means every login fragment was popped and only the profile remains.
		assertEquals(1, activity.getCurrentTabInfo().getStack().size());
		assertTrue(activity.getCurrentTabInfo().getStack().peek() instanceof ProfileDetailFragment);
		assertEquals(name, DataHelper.sharedInstance.retrieveCurrentProfile().getUserName());
		// A new profile has exactly one marker set.
		assertEquals(1, DataHelper.sharedInstance.retrieveCurrentProfile().getMarkerSets().size());
	}

	/** A wrong password shows the error and keeps the login screen; the right one closes it. */
	@Test
	public void wrongPasswordShowsErrorAndStays() throws Exception {
		String name = "u" + System.nanoTime();
		newUser(name, false);
		MainActivity activity = start();
		logIn(activity, name, "wrong");
		// The toast text is null until a toast is shown, so the wait ends at the first toast.
		assertTrue(runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals("Your username and/or password is not correct", ShadowToast.getTextOfLatestToast());
		// A failed login leaves no current user.
		assertNull(ParseUser.getCurrentUser());
		assertTrue(activity.getCurrentTabInfo().getStack().peek() instanceof ParseLoginFragment);
		logIn(activity, name, "pw");
		assertEquals(1, activity.getCurrentTabInfo().getStack().size());
		assertNotNull(DataHelper.sharedInstance.retrieveCurrentProfile());
	}

	/** Login help asks the server to mail a reset link, then returns to the login screen. */
	@Test
	public void loginHelpAsksReset() throws Exception {
		String name = "u" + System.nanoTime();
		newUser(name, false);
		MainActivity activity = start();
		activity.getSupportActionBar().getTabAt(MainActivity.PROFILE_TAB).select();
		runUntil(() -> find(activity, "Forgot password?") != null, 5000);
		find(activity, "Forgot password?").performClick();
		runUntil(() -> find(activity, "Email") != null, 5000);
		find(activity, "Email").setText(name + "@example.com");
		find(activity, "Submit").performClick();
		assertTrue(runUntil(() -> activity.getCurrentTabInfo().getStack().peek() instanceof ParseLoginFragment, 10000));
		assertEquals("Check your email for instructions to reset your password.", ShadowToast.getTextOfLatestToast());
	}

	/** Account settings in the action sheet edits the logged-in user on the server. */
	@Test
	public void accountEditChangesUser() throws Exception {
		String name = "u" + System.nanoTime();
		newUser(name, false);
		MainActivity activity = start();
		logIn(activity, name, "pw");
		// Entry 0 of the action sheet is account settings.
		sheet(activity, 0);
		runUntil(() -> find(activity, "Save") != null, 5000);
		// The email field is found by its text, so it must be filled with the account's email.
		assertEquals(name + "@example.com", find(activity, name + "@example.com").getText().toString());
		find(activity, name + "@example.com").setText(name + "@changed.example");
		find(activity, name).setText(name + "X");
		find(activity, "Save").performClick();
		assertTrue(runUntil(() -> activity.getCurrentTabInfo().getStack().size() == 1, 10000));
		// The fetch reads the user back from the server, so the locally set values cannot make the
		// asserts pass by themselves.
		ParseUser.getCurrentUser().fetch();
		assertEquals(name + "@changed.example", ParseUser.getCurrentUser().getEmail());
		// The user's Profile, which people search and the profile screens read, takes the new username.
		ParseObject profile = ParseUser.getCurrentUser().getParseObject("profile").fetch();
		assertEquals(name + "X", profile.getString("username"));
		// The search name is the lower-cased username: "u123X" becomes "u123x".
		assertEquals(name + "x", profile.getString("username_for_search"));
	}
}
