/*
 * Drives the Follow tab and people search through ProfileHost's UI helpers against the server.
 * followTab and loggedOut check the featured and popular rows and what their follow buttons do
 * with and without a login. findPeople signs up nine riders sharing one random word, then checks
 * paged text search, the advanced search by skill and rider type, and that a result row opens that
 * rider's profile.
 */
package com.selvania.sherpa.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.R;
import com.selvania.sherpa.profile.ProfileDetailFragment;
import com.selvania.sherpa.profile.ProfileHost;

import org.junit.Test;

public class FollowTest extends ProfileHost {

	private ViewGroup featured() {
		// The featured row container, one child per featured profile cell.
		return (ViewGroup) shown(R.id.featured_linear_layout);
	}

	private int followImage(View cell) {
		// Returns the resource id the follow button's drawable was made from, telling the active
		// image from the inactive one.
		return shadowOf(((ImageButton) cell.findViewById(R.id.profile_cell_follow_button)).getDrawable()).getCreatedFromResId();
	}

	/** J23: featured and popular riders with follow buttons; following one redraws the rows from the refreshed follow data. */
	@Test
	public void followTab() throws Exception {
		String me = "u" + System.nanoTime();
		signUp(me);
		start();
		logIn(me);
		tab(MainActivity.FOLLOW_TAB);
		// The featured and popular rows fill in from the server, so the test waits for both before
		// counting.
		await(() -> featured().getChildCount() > 0 && ((ViewGroup) shown(R.id.popular_linear_layout)).getChildCount() > 0);
		// Exactly one featured profile is expected, "copper".
		assertEquals(1, featured().getChildCount());
		assertTrue(texts(featured()).contains("copper"));
		assertEquals(R.drawable.follow_button_inactive, followImage(featured().getChildAt(0)));

		featured().getChildAt(0).findViewById(R.id.profile_cell_follow_button).performClick();
		// After following, the row is redrawn with the active image and still holds exactly one
		// cell.
		await(() -> featured().getChildCount() == 1 && followImage(featured().getChildAt(0)) == R.drawable.follow_button_active);
	}

	/** J23 logged out: the rows still load, but finding people and following ask for a login. */
	@Test
	public void loggedOut() {
		// No logIn, so both the search and the follow button should ask for an account.
		start();
		tab(MainActivity.FOLLOW_TAB);
		await(() -> featured().getChildCount() > 0);
		click(R.id.find_more_button);
		assertTrue(dialog().contains("Please log in or create a Sherpa account to search for people."));
		// Dismisses the search prompt so the next dialog read is the follow prompt.
		answer(android.content.DialogInterface.BUTTON_NEGATIVE);
		featured().getChildAt(0).findViewById(R.id.profile_cell_follow_button).performClick();
		advance(100);
		assertTrue(dialog().contains("Registration/login is required in order to follow other Sherpa users."));
	}

	/** J24: text search pages seven riders at a time; skill and rider type narrow it; a row opens the rider. */
	@Test
	public void findPeople() throws Exception {
		// The nanoTime suffix keeps this run's search word apart from riders left by earlier runs.
		String word = "p" + System.nanoTime();
		for (int i = 0; i < 8; i++) {
			// Eight riders sharing the word, all beginner skiers, fill more than one page.
			signUp(word + i, "skill_level", "beginner", "rider_type", "skier");
		}
		// One advanced boarder sharing the word, the only rider the advanced search should match.
		signUp(word + "b", "name", "Bo " + word, "name_for_search", "bo " + word, "skill_level", "advanced", "rider_type", "boarder");
		String me = "u" + System.nanoTime();
		signUp(me);
		start();
		logIn(me);
		tab(MainActivity.FOLLOW_TAB);
		click(R.id.find_more_button);
		((EditText) shown(R.id.search_text)).setText(word.toUpperCase());
		click(R.id.submit_button);
		// A count of 8 is seven rider rows plus the load-more row at position 7.
		await(() -> shown(R.id.profiles_list) != null && ((ListView) shown(R.id.profiles_list)).getAdapter().getCount() == 8);
		ListView list = (ListView) shown(R.id.profiles_list);
		View more = list.getAdapter().getView(7, null, list);
		assertEquals("Load more profiles...", ((TextView) more.findViewById(R.id.load_more_textview)).getText());
		// Tapping the load-more row asks for the next page; the count then grows to 9.
		more.performClick();
		await(() -> list.getAdapter().getCount() == 9);

		// Back to the search screen to run the advanced search.
		main.popFragment();
		advance(100);
		((EditText) shown(R.id.search_text)).setText(word);
		((CheckBox) shown(R.id.advanced_checkbox)).setChecked(true);
		((CheckBox) shown(R.id.boarder_checkbox)).setChecked(true);
		click(R.id.submit_button2);
		// Only one row may remain: the advanced boarder.
		await(() -> shown(R.id.profiles_list) != null && ((ListView) shown(R.id.profiles_list)).getChildCount() == 1);
		ListView found = (ListView) shown(R.id.profiles_list);
		found.performItemClick(found.getChildAt(0), 0, 0);
		assertTrue(top() instanceof ProfileDetailFragment);
		await(() -> ("Bo " + word).equals(text(R.id.profile_name)));
		// The label joins skill and rider type, capitalised.
		assertEquals("Advanced Boarder", text(R.id.profile_rider_type_skill_label));
	}
}
