package com.selvania.sherpa.recos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SignedInHost;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RecommendationsTest extends SignedInHost {

	/** Runs ridden on two days give recos under two date headers; a harder trail opens its detail; Reset empties them. */
	@Test
	public void recosByDayOpenTrailDetailAndReset() throws Exception {
		String profileId = profileId(signUp());
		// The runs as Sherpa mode uploads them: T2 (blue) and T4 (black) one day, T1 (green) the next.
		String[][] runs = {{"2025-01-10T12:00:00Z", "T2"}, {"2025-01-10T14:00:00Z", "T4"}, {"2025-01-11T12:00:00Z", "T1"}};
		for (String[] run : runs) {
			ParseObject statsFile = new ParseObject("StatsFile");
			statsFile.put("profile_id", profileId);
			statsFile.put("run_time_stamp", run[0]);
			statsFile.put("trail_route_ids", run[1]);
			statsFile.save();
		}
		MainActivity activity = startMain();
		assertTrue(waitFor(() -> SherpaApplication.getApp().getRecoHelper().getTrailMatrix() != null, 20000));
		activity.getSupportActionBar().getTabAt(MainActivity.MORE_TAB).select();
		advance(100);
		tapRow(activity, "Trail Recos");
		ListView list = (ListView) activity.findViewById(R.id.reco_list_view);
		assertTrue(waitFor(() -> list.getAdapter() != null, 20000));
		assertEquals(5, list.getCount());
		DateFormat day = DateFormat.getDateInstance();
		String shown = texts(list);
		assertTrue(shown, shown.startsWith(day.format(new Date(1736596800000L)) + "\nYou rode Easy Street\n"));
		assertTrue(shown, shown.contains("A green trail off Eagle Lift: groomed, wide, beginner friendly.\nHarder\nBlue Ridge\n"
				+ day.format(new Date(1736510400000L)) + "\nYou rode Summit Chute\n"));

		list.setSelection(list.getCount() - 1);
		advance(100);
		View blueRidge = list.getChildAt(list.getChildCount() - 1);
		assertTrue(texts(blueRidge), texts(blueRidge).contains("Similar\nTimber Glade\nEasier\nEasy Street\nHarder\nSummit Chute\n"));
		blueRidge.findViewById(R.id.harder_trail_button).performClick();
		advance(100);
		assertTrue(texts(activity.findViewById(R.id.trail_name).getRootView()).contains(
				"Summit Chute Detail\nLift\nSummit Lift\nDescription\nSteep chute from the summit.\nFeatures\nsteep, moguls, trees\n"));
		ImageView image = (ImageView) activity.findViewById(R.id.trail_image);
		assertTrue(waitFor(() -> image.getDrawable() != null, 20000));

		back(activity);
		ListView shownList = (ListView) activity.findViewById(R.id.reco_list_view);
		assertTrue(waitFor(() -> shownList.getCount() == 5, 20000));
		activity.findViewById(R.id.reset_recos_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> shownList.getCount() == 0, 20000));
		HashMap result = (HashMap) cloud("getRecos", "profileId", profileId);
		assertEquals(0, ((List) ((HashMap) result.get("success")).get("rows")).size());
	}
}
