/*
 * Tests the screens under More, then Settings. They check the e-mail opt-in, stored in prefs as
 * "YES" or "NO" and sent to the server's settings row, and the units switch of the stats. They
 * also check the audible and alert type switches kept per type in prefs, and the feedback e-mail.
 * Other cases cover going offline, leaving before the server read returns, having no login, and
 * recreating the activity. openSettings() is the way into every case, and switchOff() turns one
 * type off by its label.
 */
package com.selvania.sherpa.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SignedInHost;
import com.selvania.sherpa.statistics.StatsHelper;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends SignedInHost {

	/** E-mail opt-in to the server, units, audible and alert types per code, and the feedback e-mail. */
	@Test
	public void settingsScreens() throws Exception {
		ParseUser user = signUp();
		MainActivity activity = openSettings();
		// The app's e-mail check gives a new profile its settings row, opted in.
		assertTrue(waitFor(() -> !receiveEmails(profileId(user)).isEmpty(), 20000));

		tapRow(activity, "Sherpa Emails");
		Switch emails = (Switch) activity.findViewById(R.id.email_switch);
		assertTrue(waitFor(emails::isChecked, 20000));
		emails.performClick();
		// The tap is stored locally at once, but the server sees the opt-out only after leaving
		// the screen, as the wait after back() shows.
		assertEquals("NO", prefs().getString("receiveEmails", null));
		back(activity);
		assertTrue(waitFor(() -> Boolean.FALSE.equals(receiveEmails(profileId(user)).get(0)), 20000));

		tapRow(activity, "Statistics");
		Switch units = (Switch) activity.findViewById(R.id.units_switch);
		// The units switch starts on, and turning it off switches stats to metric.
		assertTrue(units.isChecked());
		units.performClick();
		assertTrue(StatsHelper.sharedInstance.isStatsMeasurementMetric());
		back(activity);

		switchOff(activity, "Select Audible Types", "Golf");
		switchOff(activity, "Select Alert Types", "Battery Life");
		// Each default is the opposite of the expected value, so every assertion proves the key is
		// stored and not defaulted, and only the switched types change.
		assertFalse(prefs().getBoolean("marker_alert_setting_golf", true));
		assertTrue(prefs().getBoolean("marker_alert_setting_personal", false));
		assertFalse(prefs().getBoolean("general_alert_setting_battery_life", true));
		assertTrue(prefs().getBoolean("general_alert_setting_outofbounds", false));
		tapRow(activity, "Select Audible Types");
		// The switch is found through the label's parent row, and it must still be off when the
		// screen is built again.
		assertFalse(((Switch) ((View) find(activity.getWindow().getDecorView(), "Golf").getParent()).findViewById(R.id.marker_alert_switch)).isChecked());
		back(activity);

		tapRow(activity, "Feedback");
		// The started activity is a chooser whose EXTRA_INTENT carries the send intent checked
		// below.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"feedback@sherpa.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Sherpa 1.0 Android Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** The e-mail check stores the server's opt-in as "YES", which the e-mail screen shows as on when offline. */
	@Test
	public void emailOptInKeptAsTheServerSays() throws Exception {
		ParseUser user = signUp();
		cloud("updateProfileSettings", "profileId", profileId(user), "userName", user.getUsername(), "email", user.getEmail(),
				"updateEmailFlag", false, "receiveEmails", true);
		MainActivity activity = openSettings();
		assertTrue(waitFor(() -> prefs().getString("receiveEmails", null) != null, 20000));
		// The server's true is kept as the string "YES", not as a boolean.
		assertEquals("YES", prefs().getString("receiveEmails", null));
		// With no active network the screen cannot ask the server, so the switch shows the stored
		// "YES".
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tapRow(activity, "Sherpa Emails");
		assertTrue(((Switch) activity.findViewById(R.id.email_switch)).isChecked());
	}

	/** Leaving the e-mail screen before the server's setting is read keeps the stored opt-in. */
	@Test
	public void emailOptInKeptWhenLeftBeforeTheRead() throws Exception {
		ParseUser user = signUp();
		MainActivity activity = openSettings();
		assertTrue(waitFor(() -> receiveEmails(profileId(user)).contains(Boolean.TRUE), 20000));
		// Tapped and left in one go: tapRow would move the looper on and let the read return first.
		ListView settings = (ListView) activity.findViewById(R.id.settings_list_view);
		// Row 0 is the e-mail row, clicked straight through the list so no looper step runs before
		// back().
		settings.performItemClick(settings.getChildAt(0), 0, 0);
		back(activity);
		// For 5 seconds no false may reach the server, so leaving early must not write the unread
		// switch state.
		assertFalse(waitFor(() -> receiveEmails(profileId(user)).contains(Boolean.FALSE), 5000));
	}

	@Test
	public void emailSettingsNeedALogin() {
		MainActivity activity = openSettings();
		tapRow(activity, "Sherpa Emails");
		// Without a login the e-mail row shows a dialog whose text starts with "Login Required",
		// and the switch screen is never opened.
		assertTrue(dialog(), dialog().startsWith("Login Required"));
		assertNull(activity.findViewById(R.id.email_switch));
	}

	/** The audible types screen is built again when the system recreates the activity. */
	@Test
	public void audibleTypesKeptOnRecreate() {
		MainActivity activity = openSettings();
		tapRow(activity, "Select Audible Types");
		activity.recreate();
		advance(100);
		// The old activity reference is stale after recreate, so the fragment is looked up in the
		// new main activity through the application.
		Fragment types = SherpaApplication.getApp().getMainActivity().getSupportFragmentManager().getFragments().stream()
				.filter(fragment -> fragment instanceof MarkerAlertSettingsFragment).findFirst().get();
		assertTrue(texts(types.getView()), texts(types.getView()).startsWith("Select Audible Types\n"));
	}

	private static MainActivity openSettings() {
		MainActivity activity = startMain();
		activity.getSupportActionBar().getTabAt(MainActivity.MORE_TAB).select();
		advance(100);
		tapRow(activity, "Settings");
		return activity;
	}

	/**
	 * Both type screens put a switch with the id marker_alert_switch in the row that holds the
	 * label, so one helper serves both.
	 */
	private static void switchOff(MainActivity activity, String screen, String type) {
		tapRow(activity, screen);
		((View) find(activity.getWindow().getDecorView(), type).getParent()).findViewById(R.id.marker_alert_switch).performClick();
		back(activity);
	}
}
