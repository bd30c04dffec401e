/*
 * Walks the launch path once, printing each screen as it goes. SplashActivity is built from a
 * launcher intent, the clock is advanced a second, and the next started activity is taken. If that
 * activity is PermissionsActivity, its proceed button is tapped and every requested permission is
 * granted before the following activity is taken. A terms dialog that is showing is accepted. Home
 * is then pulled until the data broadcast arrives, and the local database's counts are printed.
 */
package com.selvania.sherpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.selvania.sherpa.data.DataHelper;

import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app from its launcher activity as the device would (README: the start command) and
 * prints what the screen shows. The permissions are granted as a user grants them.
 */
public class Start extends Host {

	@Test
	public void start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
		Activity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		show(activity);
		// A second of clock lets the splash start its next activity.
		advance(1000);
		activity = startNext();
		if (activity instanceof PermissionsActivity) {
			show(activity);
			activity.findViewById(R.id.permissions_proceed_button).performClick();
			// The requested permissions are granted in the application shadow and reported back to
			// the activity as granted, with request code 0.
			String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
			System.out.println("Granted: " + Arrays.toString(asked));
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
			int[] results = new int[asked.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(0, asked, results);
			activity = startNext();
		}
		// Peeked, not taken, so an activity started on top is only reported.
		Intent intro = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		if (intro != null) {
			System.out.println("Started on top: " + intro.getComponent().getShortClassName());
		}
		show(activity);
		Dialog terms = ShadowDialog.getLatestDialog();
		if (terms instanceof AlertDialog && terms.isShowing()) {
			System.out.println("User taps: Accept");
			((AlertDialog) terms).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		System.out.println("User pulls Home down to refresh");
		final View home = activity.findViewById(R.id.home_scrollView);
		// The broadcast's result is not asserted; the run prints whatever state it reached.
		awaitBroadcast("copperDataRetrieved", () -> pull(home), 30000);
		// Two more seconds let the refreshed data reach the screen before it is printed.
		runUntil(() -> false, 2000);
		show(activity);
		try {
			System.out.println("Local database: " + DataHelper.sharedInstance.getProfileDao().countOf() + " profiles, "
					+ DataHelper.sharedInstance.getMarkerDao().countOf() + " audibles, "
					+ DataHelper.sharedInstance.getMarkerDetailDao().countOf() + " audible details");
		} catch (SQLException e) {
			// countOf throws SQLException, so any failure ends the test as an AssertionError.
			throw new AssertionError(e);
		}
	}

	/**
	 * Prints the activity's simple class name and its screen text, plus the texts of the latest
	 * dialog if it is showing.
	 */
	private static void show(Activity activity) {
		System.out.println();
		System.out.println("== " + activity.getClass().getSimpleName());
		System.out.println(screen(activity));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog");
			System.out.println(texts(dialog.getWindow().getDecorView()));
		}
	}
}
