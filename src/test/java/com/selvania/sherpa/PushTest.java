/*
 * Drives the app's push handling under Robolectric and reads the effects from started activities,
 * dialogs, notifications and the push manager's tags. Deep links run straight through the Urban
 * Airship action registry's "deep_link_action" entry. Parse pushes arrive as ACTION_PUSH_RECEIVE
 * broadcasts sent to the app's own package, carrying a JSON payload. Every test except the
 * notification one begins with start. That helper opens MainActivity, presses the positive button
 * of the first dialog and empties the started-activity queue, so later checks see only what the
 * link or push caused.
 */
package com.selvania.sherpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.parse.ParsePushBroadcastReceiver;
import com.selvania.sherpa.recos.RecommendationsFragment;
import com.urbanairship.UAirship;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Push (J6): the Urban Airship deep link "menu:<code>", the Parse push receiver and the push tags. */
public class PushTest extends Host {

	@Test
	public void deepLinkOpensTheMenuCodesPage() {
		start();
		deepLink("menu:snow_report");
		// The page is the activity that the deep link started, taken from the queue that start
		// emptied.
		Activity page = startNext();
		assertEquals(WebPageActivity.class, page.getClass());
		// The menu code after the colon becomes a page under the local server's pages path, named
		// by the code plus ".html".
		assertEquals("http://127.0.0.1:1337/pages/snow_report.html", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void deepLinkToAPageWithoutUrlShowsItsTextAndOtherLinksNothing() {
		start();
		deepLink("http://127.0.0.1:1337/pages/weather.html");
		// A plain http link is not a menu code, so no activity starts. The null check relies on
		// start having cleared the queue.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		deepLink("menu:faq");
		Activity page = startNext();
		// This code's page has no URL, so its text is loaded into the WebView as data, and the
		// check reads the last loaded data rather than a URL.
		assertTrue(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadData().data.contains("Sherpa FAQ"));
	}

	@Test
	public void parsePushShowsItsAlert() {
		start();
		push("{\"alert\":\"Lifts open at 9.\"}");
		// The expected string lists the dialog's texts one per line: the push's alert, then its
		// single Ok button.
		assertEquals("Lifts open at 9.\nOk\n", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	@Test
	public void recoPushAsksAndYesOpensTheRecommendations() {
		MainActivity main = start();
		// A recoId in the payload makes the app ask a question instead of just showing the alert.
		// The message keeps the alert's first sentence and follows it with the app's own question.
		push("{\"alert\":\"Fresh snow on Andy's. Open for a new recommendation.\",\"recoId\":\"r1\"}");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("New Trail Reco\nFresh snow on Andy's.  Would you like to view your trail recos?\nNo\nYes\n", texts(dialog.getWindow().getDecorView()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The Yes click's work is posted, so the looper is run before the More tab's stack top is
		// checked.
		advance(0);
		assertTrue(main.getTabMap().get(MainActivity.MORE_TAB).getStack().peek() instanceof RecommendationsFragment);
	}

	@Test
	public void backgroundedPushBecomesANotification() {
		// The activity is built by hand so it can be paused. With nothing in front, the push is
		// expected in the notification manager rather than as a dialog.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		main.setup().pause();
		push("{\"alert\":\"Lifts open at 9.\"}");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void resumeSetsThePushTags() throws Exception {
		start();
		// The push manager keeps its tags in a private field, so the field is read by reflection.
		// The set's text serves as the failure message.
		java.lang.reflect.Field tags = UAirship.PushManager.class.getDeclaredField("tags");
		tags.setAccessible(true);
		Set<?> set = (Set<?>) tags.get(UAirship.shared().getPushManager());
		assertTrue(set.toString(), set.contains("profile_id-empty") && set.contains("app_version_android-1_0"));
	}


	private static void deepLink(String value) {
		// Runs the registered action with the value, as a received deep link would.
		UAirship.shared().getActionRegistry().getEntry("deep_link_action").run(value);
	}

	private static void push(String data) {
		// The intent targets the app's package so the app's receiver gets it, with the JSON string
		// as the push data.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data));
		// Runs the receiver's posted work before the caller checks its effects.
		advance(0);
	}

	private static MainActivity start() {
		MainActivity main = openMain();
		advance(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(0);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return main;
	}
}
