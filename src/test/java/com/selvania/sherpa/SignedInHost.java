package com.selvania.sherpa;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app as a skier uses it: users sign up through ParseUser (the server gives each a profile),
 * MainActivity starts with the permissions granted and the terms accepted. The phone is tall enough
 * to show the whole More menu.
 */
@Config(qualifiers = "h1000dp")
public abstract class SignedInHost extends Host {

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0);
	}

	/** Signs a new user up under a unique name; the user stays logged in. */
	protected static ParseUser signUp() throws ParseException {
		ParseUser user = new ParseUser();
		user.setUsername("u" + System.nanoTime());
		user.setPassword("pw");
		user.setEmail(user.getUsername() + "@sherpa.example");
		user.signUp();
		return user;
	}

	protected static String profileId(ParseUser user) {
		return user.getParseObject("profile").getObjectId();
	}

	/** Starts MainActivity, accepts the terms and, for a logged-in user, waits for the own profile. */
	protected static MainActivity startMain() {
		MainActivity activity = openMain();
		advance(100);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		if (ParseUser.getCurrentUser() != null) {
			assertTrue(waitFor(() -> SherpaApplication.getApp().getDataHelper().retrieveCurrentProfile() != null, 30000));
		}
		return activity;
	}

	/** Runs the main looper, its clock moving on, until the condition holds or the wall-clock time-out passes. */
	protected static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			advance(100);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** The shown TextView with exactly this text, or null. */
	protected static View find(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the list row that shows the text. */
	protected static void tapRow(Activity activity, String text) {
		View row = find(activity.getWindow().getDecorView(), text);
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		advance(100);
	}

	protected static void back(MainActivity activity) {
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		advance(100);
	}

	/** Calls a cloud function as the logged-in user, with the parameters given as key, value, ... */
	protected static Object cloud(String function, Object... keyValues) {
		HashMap<String, Object> params = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		try {
			return ParseCloud.callFunction(function, params);
		} catch (ParseException e) {
			throw new AssertionError(e);
		}
	}

	/** receive_emails of the profile's settings rows on the server. */
	protected static List<Object> receiveEmails(String profileId) {
		HashMap success = (HashMap) ((HashMap) cloud("getProfileSettings", "profileId", profileId)).get("success");
		List<Object> values = new ArrayList<>();
		for (Object row : (List) success.get("rows")) {
			values.add(((HashMap) row).get("receive_emails"));
		}
		return values;
	}
}
