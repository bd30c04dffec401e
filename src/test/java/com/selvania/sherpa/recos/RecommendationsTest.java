package com.selvania.sherpa.recos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SignedInHost;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RecommendationsTest extends SignedInHost {

	/** Runs ridden on two days give recos under two date headers, at the clock time the ride carries on a phone in any zone; a harder trail opens its detail; Reset empties them. */
	@Test
	public void recosByDayOpenTrailDetailAndReset() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Denver is UTC-7 in winter, so a converted 05:00Z would read 10:00 PM on Jan 9. The
		// asserts expect 5:00:00 AM on Jan 10.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
		try {
			recosByDayOpenTrailDetailAndResetInDenver();
		} finally {
			// Restores the zone so later tests run under the default they started with.
			TimeZone.setDefault(zone);
		}
	}

	private void recosByDayOpenTrailDetailAndResetInDenver() throws Exception {
		String profileId = profileId(signUp());
		// The runs as Sherpa mode uploads them (the clock time with a Z): T2 (blue) one day, T4 (black) and T1 (green) another.
		ride(profileId, "2025-01-10T05:00:00Z", "T2");
		ride(profileId, "2025-02-05T03:00:00Z", "T4");
		ride(profileId, "2025-02-05T08:30:00Z", "T1");
		MainActivity activity = startMain();
		ListView list = openRecos(activity);
		// Two date headers plus three rides gives five rows.
		assertEquals(5, list.getCount());
		String shown = texts(list);
		// Newest day first, and within Feb 5 the 8:30 ride comes before the 3:00 ride.
		assertTrue(shown, shown.startsWith("Feb 5, 2025\nYou rode Easy Street\n8:30:00 AM\n"
				+ "A green trail off Eagle Lift: groomed, wide, beginner friendly.\nHarder\nBlue Ridge\nYou rode Summit Chute\n3:00:00 AM\n"));
		assertTrue(shown, shown.contains("Timber Glade\nJan 10, 2025\nYou rode Blue Ridge\n5:00:00 AM\n"));

		// Selecting the last row lays out the Blue Ridge ride, so it becomes the last child.
		list.setSelection(list.getCount() - 1);
		advance(100);
		View blueRidge = list.getChildAt(list.getChildCount() - 1);
		assertTrue(texts(blueRidge), texts(blueRidge).contains("Similar\nTimber Glade\nEasier\nEasy Street\nHarder\nSummit Chute\n"));
		blueRidge.findViewById(R.id.harder_trail_button).performClick();
		advance(100);
		assertTrue(texts(activity.findViewById(R.id.trail_name).getRootView()).contains(
				"Summit Chute Detail\nLift\nSummit Lift\nDescription\nSteep chute from the summit.\nFeatures\nsteep, moguls, trees\n"));
		ImageView image = (ImageView) activity.findViewById(R.id.trail_image);
		// The trail image arrives later than the text, hence the wait.
		assertTrue(waitFor(() -> image.getDrawable() != null, 20000));

		back(activity);
		ListView shownList = (ListView) activity.findViewById(R.id.reco_list_view);
		// The list is looked up again after going back, rather than reusing the first reference.
		assertTrue(waitFor(() -> shownList.getCount() == 5, 20000));
		activity.findViewById(R.id.reset_recos_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> shownList.getCount() == 0, 20000));
		HashMap result = (HashMap) cloud("getRecos", "profileId", profileId);
		// Reset also empties the server's rows, not just the screen.
		assertEquals(0, ((List) ((HashMap) result.get("success")).get("rows")).size());
	}

	/** Scrolled onto a row that had hidden trails, Blue Ridge shows all three; its easier trail's detail outlives the activity. */
	@Test
	public void recycledRowAndRecreatedTrailDetail() throws Exception {
		String profileId = profileId(signUp());
		// Hours 8 to 19 make 12 rides on one day: 8 is Blue Ridge (T2), even hours T1 and odd
		// hours T4. Blue Ridge is the earliest, so it ends up last.
		for (int hour = 8; hour < 20; hour++) {
			ride(profileId, String.format("2025-01-10T%02d:00:00Z", hour), hour == 8 ? "T2" : hour % 2 == 0 ? "T1" : "T4");
		}
		MainActivity activity = startMain();
		ListView list = openRecos(activity);
		// Scrolling in 100-pixel steps recycles rows, so Blue Ridge is drawn into a row that
		// earlier showed other trails.
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			list.scrollListBy(100);
			advance(10);
		}
		View blueRidge = list.getChildAt(list.getChildCount() - 1);
		assertTrue(texts(blueRidge), texts(blueRidge).contains("Similar\nTimber Glade\nEasier\nEasy Street\nHarder\nSummit Chute\n"));
		blueRidge.findViewById(R.id.easier_trail_button).performClick();
		advance(100);
		// After recreate the old activity is stale, so the fragment is looked up through the
		// application's current main activity.
		activity.recreate();
		advance(100);
		Fragment detail = SherpaApplication.getApp().getMainActivity().getSupportFragmentManager().getFragments().stream()
				.filter(fragment -> fragment instanceof TrailDetailFragment).findFirst().get();
		assertTrue(texts(detail.getView()), texts(detail.getView()).startsWith("Easy Street Detail\nLift\nEagle Lift\n"));
	}

	/** A run as Sherpa mode uploads it: its time and the trails ridden. */
	private static void ride(String profileId, String time, String trails) throws Exception {
		ParseObject statsFile = new ParseObject("StatsFile");
		statsFile.put("profile_id", profileId);
		statsFile.put("run_time_stamp", time);
		statsFile.put("trail_route_ids", trails);
		statsFile.save();
	}

	/** Opens Trail Recos from the More menu once the trail matrix is in, and waits for its list. */
	private static ListView openRecos(MainActivity activity) {
		assertTrue(waitFor(() -> SherpaApplication.getApp().getRecoHelper().getTrailMatrix() != null, 20000));
		activity.getSupportActionBar().getTabAt(MainActivity.MORE_TAB).select();
		advance(100);
		tapRow(activity, "Trail Recos");
		ListView list = (ListView) activity.findViewById(R.id.reco_list_view);
		assertTrue(waitFor(() -> list.getAdapter() != null, 20000));
		return list;
	}
}
