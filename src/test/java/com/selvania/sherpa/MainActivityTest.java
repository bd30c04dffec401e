/*
 * Drives the app's start as a device would. launch builds the splash, moves the clock a second and
 * builds whichever activity the splash then asked for. Each test therefore sees the permission
 * screen or MainActivity, depending on the permissions it granted beforehand. The tests check the
 * permission request, the five tabs, and the separate fragment stack each tab keeps.
 */
package com.selvania.sherpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;

import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends Host {

	/**
	 * Moving the main looper on 1000 ms lets the splash's delayed start of its next activity run,
	 * and startNext then builds that activity from the recorded intent.
	 */
	private static Activity launch() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		advance(1000);
		return startNext();
	}

	@Test
	public void startAsksThePermissionsThenShowsFiveTabsOnHome() {
		// No permission is granted yet, so the splash leads to PermissionsActivity.
		Activity permissions = launch();
		assertTrue(permissions instanceof PermissionsActivity);
		permissions.findViewById(R.id.permissions_proceed_button).performClick();
		String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
		assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		// A new int array holds only zeros, which is PackageManager.PERMISSION_GRANTED, so every
		// permission asked for reads as granted.
		int[] granted = new int[asked.length];
		permissions.onRequestPermissionsResult(0, asked, granted);

		Activity main = startNext();
		assertTrue(main instanceof MainActivity);
		ActionBar bar = ((MainActivity) main).getSupportActionBar();
		assertEquals(5, bar.getTabCount());
		// Tab index 2 is Home, and screen marks the selected tab with an asterisk, so [*Home]
		// comes third in the expected string.
		assertEquals(2, bar.getSelectedNavigationIndex());
		assertTrue(screen(main), screen(main).startsWith("[Follow] [Audibles] [*Home] [My Profile] [More]"));
	}

	@Test
	public void aMissingPermissionIsTheOnlyOneAskedFor() {
		// Only the first three of PERMISSIONS are granted, which leaves RECORD_AUDIO missing, so
		// both the list and the request hold just that one.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Arrays.copyOf(PERMISSIONS, 3));
		Activity permissions = launch();
		assertTrue(permissions instanceof PermissionsActivity);
		assertEquals("- allow the recording of audio", texts(permissions.findViewById(R.id.requested_permissions)).trim());
		permissions.findViewById(R.id.permissions_proceed_button).performClick();
		assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
				Arrays.asList(shadowOf(permissions).getLastRequestedPermission().requestedPermissions));

		// Refused: the Review / Exit alert instead of MainActivity.
		permissions.onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Some Permissions not Granted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(permissions.isFinishing());
	}

	@Test
	public void eachTabKeepsItsOwnStackAndBackPopsIt() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		MainActivity main = (MainActivity) launch();
		// The tab map is keyed by tab position, and 2 is Home; peek gives the fragment the tab
		// shows before anything is pushed.
		TabInfo home = main.getTabMap().get(2);
		Fragment homeBase = home.getStack().peek();
		Fragment videos = (Fragment) MediaFragment.newInstance(main);
		main.pushFragment(home, videos);
		// Each advance(10) runs the fragment transactions that a push, a tab change or a back
		// press queued, before visibility is checked.
		advance(10);
		assertTrue(videos.isVisible());
		assertFalse(homeBase.isVisible());

		main.getSupportActionBar().getTabAt(0).select();
		advance(10);
		TabInfo follow = main.getCurrentTabInfo();
		assertEquals(0, follow.getTabPosition());
		Fragment maps = (Fragment) TrailMapsFragment.newInstance(main);
		main.pushFragment(follow, maps);
		advance(10);
		assertTrue(maps.isVisible());
		assertFalse(videos.isVisible());

		main.getSupportActionBar().getTabAt(2).select();
		advance(10);
		assertTrue(videos.isVisible());
		assertFalse(maps.isVisible());

		// Back pops only the current tab's stack: Home drops to its base fragment, while Follow
		// still holds the trail maps.
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		advance(10);
		assertEquals(1, home.getStack().size());
		assertFalse(videos.isAdded());
		assertTrue(homeBase.isVisible());
		assertSame(maps, follow.getStack().peek());
	}
}
