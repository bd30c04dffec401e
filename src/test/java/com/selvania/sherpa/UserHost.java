package com.selvania.sherpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.selvania.sherpa.data.DataHelper;


import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Host for tests that need users: users on the local server, MainActivity as the app starts it,
 * the login screen and the profile action sheet.
 */
public abstract class UserHost extends Host {

	/** Signs up a user on the server (name unique per run), logs it out; returns its profile id. */
	public static String newUser(String name, boolean privacy) throws Exception {
		// The server keeps users between tests, so callers must pass a name not used before in
		// this run.
		ParseUser user = new ParseUser();
		user.setUsername(name);
		user.setPassword("pw");
		user.setEmail(name + "@example.com");
		user.signUp();
		// The user's profile pointer is read back as its own Profile object so its privacy field
		// can be set and saved.
		ParseObject profile = ParseQuery.getQuery("Profile").get(user.getParseObject("profile").getObjectId());
		profile.put("privacy", privacy);
		profile.save();
		// Logging out makes later steps go through the app's own login screen instead of reusing
		// this session.
		ParseUser.logOut();
		return profile.getObjectId();
	}

	/** MainActivity as the app opens it, its terms accepted. */
	public static MainActivity start() {
		// Once setup finishes, the latest dialog is taken to be the launch terms dialog, and its
		// positive button accepts them.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return activity;
	}

	/** Logs in on the My Profile tab's login screen; waits for the own profile to be stored. */
	public static void logIn(MainActivity activity, String name, String password) {
		activity.getSupportActionBar().getTabAt(MainActivity.PROFILE_TAB).select();
		runUntil(() -> find(activity, "Log in") != null, 5000);
		find(activity, "Username").setText(name);
		find(activity, "Password").setText(password);
		find(activity, "Log in").performClick();
		// Done when the profile tab holds only its base fragment and the own profile is stored
		// locally. The limit is 20 s because login goes to the server.
		runUntil(() -> activity.getCurrentTabInfo().getStack().size() == 1 && DataHelper.sharedInstance.retrieveCurrentProfile() != null, 20000);
	}

	/** A new user, logged in on MainActivity. */
	public static MainActivity loggedIn() throws Exception {
		// nanoTime gives a username that no earlier test in this run has taken.
		String name = "u" + System.nanoTime();
		newUser(name, false);
		MainActivity activity = start();
		logIn(activity, name, "pw");
		return activity;
	}

	/** The shown text view (button, edit field) with this text or hint. */
	public static TextView find(MainActivity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	private static TextView find(View view, String text) {
		// A view counts only if it is shown and its text or hint equals the search text, so views
		// in hidden parents are skipped.
		if (view instanceof TextView && view.isShown() && (text.equals(((TextView) view).getText().toString()) || text.equals(String.valueOf(((TextView) view).getHint())))) {
			return (TextView) view;
		}
		// The search is depth first, and the first match in child order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The view of the top fragment of the selected tab. */
	public static View top(MainActivity activity) {
		return activity.getCurrentTabInfo().getStack().peek().getView();
	}

	/** Opens the own profile's action sheet and taps its item. */
	public static void sheet(MainActivity activity, int item) {
		top(activity).findViewById(R.id.profile_settings_button).performClick();
		// The sheet opens after the click, so clicking an item must wait until the dialog is
		// showing.
		runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}
}
