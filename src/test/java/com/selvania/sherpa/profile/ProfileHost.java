package com.selvania.sherpa.profile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.selvania.sherpa.Host;
import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.SherpaApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** The app started with its permissions granted and terms accepted, and riders signed up on the server. */
public abstract class ProfileHost extends Host {
	protected MainActivity main;

	/** Signs a rider up (the server gives each a profile), sets profile fields (key, value, ...); returns the profile id. */
	protected static String signUp(String name, Object... fields) throws Exception {
		// Logging out at the end leaves no current user, so each test signs in through the app's
		// own login screen.
		ParseUser user = new ParseUser();
		user.setUsername(name);
		user.setPassword("pw");
		user.signUp();
		ParseObject profile = user.getParseObject("profile");
		// Fields come as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException on
		// the last key, and a non-String key throws ClassCastException.
		for (int i = 0; i < fields.length; i += 2) {
			profile.put((String) fields[i], fields[i + 1]);
		}
		profile.save();
		ParseUser.logOut();
		return profile.getObjectId();
	}

	protected void start() {
		main = openMain();
		advance(100);
		// Presses the positive button of whatever alert is showing after the first 100 ms. answer
		// does nothing if no alert is up.
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** Logs in on the My Profile tab's login screen; waits for the own profile. */
	protected void logIn(String name) {
		tab(MainActivity.PROFILE_TAB);
		// Takes the first two shown EditTexts in depth-first view order as user name and password.
		// A layout that puts another field first breaks this.
		List<View> fields = views(EditText.class);
		((EditText) fields.get(0)).setText(name);
		((EditText) fields.get(1)).setText("pw");
		button("Log in").performClick();
		await(() -> name.equals(text(com.selvania.sherpa.R.id.profile_name)));
	}

	protected void tab(int position) {
		main.getSupportActionBar().getTabAt(position).select();
		advance(100);
	}

	protected Fragment top() {
		return main.getCurrentTabInfo().getStack().peek();
	}

	/** Waits for the condition while the device's clock runs on. */
	protected static void await(BooleanSupplier condition) {
		// Each poll first lets 100 ms pass, so the condition sees work the app posted. The test
		// fails if the condition is still false at runUntil's 20000 limit.
		assertTrue(runUntil(() -> {
			advance(100);
			return condition.getAsBoolean();
		}, 20000));
	}

	protected List<View> views(Class<?> type) {
		List<View> out = new ArrayList<>();
		collect(main.getWindow().getDecorView(), type, out);
		return out;
	}

	private static void collect(View view, Class<?> type, List<View> out) {
		// isShown is false for a view under a hidden ancestor, so views on covered or hidden
		// screens are skipped. Parents are listed before their children.
		if (type.isInstance(view) && view.isShown()) {
			out.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, out);
			}
		}
	}

	protected View button(String label) {
		for (View view : views(TextView.class)) {
			// contentEquals also matches styled text. The first match in tree order wins, and null
			// means no shown view carries that label.
			if (label.contentEquals(((TextView) view).getText())) {
				return view;
			}
		}
		return null;
	}

	/** The shown view of that id (the same id may sit in a hidden or covered screen too). */
	protected View shown(int id) {
		for (View view : views(View.class)) {
			if (view.getId() == id) {
				return view;
			}
		}
		return null;
	}

	protected String text(int id) {
		View view = shown(id);
		return view == null ? null : ((TextView) view).getText().toString();
	}

	protected void click(int id) {
		// Throws NullPointerException when no shown view has this id.
		shown(id).performClick();
		advance(100);
	}

	protected static void answer(int which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed or non-alert dialog is left alone, so calling this with nothing on screen
		// does nothing.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			((AlertDialog) dialog).getButton(which).performClick();
			advance(100);
		}
	}

	protected static String spoken() {
		return shadowOf(SherpaApplication.getApp().getGPSHelper().getSpeechHelper()).getLastSpokenText();
	}

	/** A finger pulls the view down slowly enough to pass the pull-to-refresh state, lets go, and the bounce plays. */
	protected static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		// One down at y 10, moves to 40, 80 and 300, then up at 300. Events are 50 ms apart (0 to
		// 200 ms) at x 20, so the finger lets go where it stopped.
		float[] ys = {10, 40, 80, 300, 300};
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(t, t + i * 50, action, 20, ys[i], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		// One second lets the bounce run out before the test looks at the view.
		advance(1000);
	}
}
