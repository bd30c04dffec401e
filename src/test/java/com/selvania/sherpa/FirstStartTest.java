/*
 * Drives MainActivity through its first launches and checks what each one shows: the terms dialog
 * and what accepting, cancelling or changed terms do, the intro slides and their spoken sample,
 * and the rating prompt. Each test starts from fresh preferences and reads them back through
 * prefs() from the file the app writes. start() opens MainActivity and flushes zero-delay tasks,
 * and tap() clicks a button on the newest dialog, so dialog assertions read what the last tap
 * produced.
 */
package com.selvania.sherpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the first starts show: the terms of service (J2), the intro slides (J3) and the rating prompt (J9). */
public class FirstStartTest extends Host {
	/**
	 * Only a prefix of the terms text, so assertions use startsWith.
	 */
	private static final String TERMS = "Sherpa Terms of Service";

	@Test
	public void acceptStoresTheTermsAndFetchesTheData() {
		// A package named for the store is installed before the first start.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
		start();
		// Accepting is tapped inside awaitBroadcast, which waits up to 30 seconds for the
		// data-retrieved broadcast that acceptance triggers.
		assertTrue(awaitBroadcast("copperDataRetrieved", () -> tap(DialogInterface.BUTTON_POSITIVE), 30000));
		assertTrue(prefs().getString("terms_of_service_agreed_to_content", "").startsWith(TERMS));
		// With the accepted text stored, a second start must leave the latest dialog hidden.
		start();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cancelledTermsDisableSherpaModeUntilAccepted() {
		MainActivity main = start();
		tap(DialogInterface.BUTTON_NEGATIVE);
		main.findViewById(R.id.enter_button).performClick();
		// Flushes the click's posted work so the disabled-mode dialog exists before it is read.
		advance(0);
		assertTrue(dialog().startsWith("Sherpa App Disabled"));
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialog().startsWith("Terms and Conditions\n" + TERMS));
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(SherpaApplication.getApp().termsAccepted());
	}

	@Test
	public void changedTermsAreShownAgain() {
		// Marking the terms shown and accepted but storing different content makes the app show
		// the current terms again.
		prefs().edit().putBoolean("initial_terms_of_service_shown", true).putBoolean("initial_terms_of_service_accepted", true)
				.putString("terms_of_service_agreed_to_content", "Older terms").commit();
		start();
		assertTrue(dialog().startsWith("Terms and Conditions\n" + TERMS));
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getString("terms_of_service_agreed_to_content", "").startsWith(TERMS));
		start();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void introShowsOnTheFirstStartSpeaksTheSampleAndCloses() {
		start();
		Intent intro = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		// Masking isolates the no-history flag, so other flags on the intent don't affect the
		// check.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, intro.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
		Activity slides = startNext();
		ViewPager pager = (ViewPager) slides.findViewById(R.id.pager);
		assertEquals(7, pager.getAdapter().getCount());
		pager.setCurrentItem(4);
		advance(0);
		// Fragments are found by the "page:N" tag, so the page must be current and tasks flushed
		// first.
		slides.getFragmentManager().findFragmentByTag("page:4").getView().findViewById(R.id.play_sample_button).performClick();
		assertEquals(SettingsHelper.sharedInstance.getSetting("intro_sample").toString(),
				shadowOf(SherpaApplication.getApp().getGPSHelper().getSpeechHelper()).getLastSpokenText());
		pager.setCurrentItem(6);
		advance(0);
		// The sample button on the last slide closes the intro.
		slides.getFragmentManager().findFragmentByTag("page:6").getView().findViewById(R.id.play_sample_button).performClick();
		assertTrue(slides.isFinishing());
		start();
		// Having been seen once, the intro starts no activity on later launches.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void ratingPromptShowsOnTheSeventhLaunch() {
		for (int launch = 1; launch <= 7; launch++) {
			start();
			boolean rate = false;
			// Every dialog shown so far is checked, but only a still-showing one counts.
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				rate |= shown.isShowing() && texts(shown.getWindow().getDecorView()).startsWith("Rate ");
			}
			assertEquals(launch == 7, rate);
		}
	}


	private static MainActivity start() {
		MainActivity main = openMain();
		advance(0);
		return main;
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0);
	}

	private static void tap(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs work the click posted, such as the next dialog.
		advance(0);
	}
}
