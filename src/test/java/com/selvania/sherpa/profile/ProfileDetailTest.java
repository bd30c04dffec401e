/*
 * Checks the profile detail screen for the own profile and for another rider's, and
 * ProfileAdapter's avatar loading in reused rows, through ProfileHost's helpers against the
 * server. ownProfile edits the profile on the server and pulls to refresh to see the new fields.
 * anotherProfile reaches copper's profile from the Follow tab and follows it. avatar, profile and
 * width support the row reuse test, in which each avatar's pixel width tells which image a row
 * shows.
 */
package com.selvania.sherpa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.R;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.recos.RecommendationsFragment;
import com.selvania.sherpa.statistics.StatisticsFragment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfileDetailTest extends ProfileHost {

	/** J19, own profile: the login screen when logged out, then the server's fields and counts, pull to refresh, chime, shortcuts. */
	@Test
	public void ownProfile() throws Exception {
		String me = "u" + System.nanoTime();
		String id = signUp(me);
		start();
		tab(MainActivity.PROFILE_TAB);
		// Logged out, the Profile tab offers account creation.
		assertNotNull(button("Create an account"));
		logIn(me);
		// A new rider has no audibles.
		assertEquals("0 Audibles", text(R.id.audibles_button));
		assertEquals(View.VISIBLE, shown(R.id.stats_button).getVisibility());
		// The own profile has no report button.
		assertNull(shown(R.id.profile_flag_button));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 7 by 5 image, so a drawable width of 7 shows this avatar was loaded.
		Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ParseFile avatar = new ParseFile("avatar.png", png.toByteArray());
		avatar.save();
		// Updates the profile by id without fetching it first.
		ParseObject profile = ParseObject.createWithoutData("Profile", id);
		profile.put("avatar_large", avatar);
		profile.put("skill_level", "terrain");
		profile.put("rider_type", "other");
		profile.put("tags", Arrays.asList("park", "powder"));
		profile.put("chime_text", "Here I come");
		profile.save();
		// Pulling the scroll view down reloads the profile from the server.
		pullDown(shown(R.id.profile_detail_scrollView));
		// "terrain" and "other" show capitalised as "Terrain Other".
		await(() -> "Terrain Other".equals(text(R.id.profile_rider_type_skill_label)));
		// The tags are joined with a space to form the bio.
		assertEquals("park powder", text(R.id.profile_bio));
		await(() -> ((ImageView) shown(R.id.profile_avatar)).getDrawable().getIntrinsicWidth() == 7);

		click(R.id.play_chime_button);
		assertEquals("Here I come", spoken());
		click(R.id.recos_button);
		assertTrue(top() instanceof RecommendationsFragment);
		main.popFragment();
		advance(100);
		click(R.id.stats_button);
		assertTrue(top() instanceof StatisticsFragment);
	}

	/** A profile row reused for another profile shows the default image until its own avatar arrives, and never an earlier download. */
	@Test
	public void aReusedProfileRowShowsOnlyItsOwnAvatar() throws Exception {
		// Three riders: avatars 7 and 3 pixels wide, and one with no avatar.
		ParseObject seven = profile(signUp("u" + System.nanoTime(), "avatar_small", avatar(7)));
		ParseObject three = profile(signUp("u" + System.nanoTime(), "avatar_small", avatar(3)));
		ParseObject none = profile(signUp("u" + System.nanoTime()));
		start();
		// The adapter is given a Profile query factory; rows are built directly with getItemView.
		ProfileAdapter adapter = new ProfileAdapter(main, () -> ParseQuery.getQuery("Profile"));
		View row = adapter.getItemView(seven, null, null);
		// The first row waits until seven's 7-pixel avatar is shown.
		await(() -> width(row) == 7);
		adapter.getItemView(three, row, null);
		// Reused for three, the row drops seven's avatar at once; 96 is the width the default
		// image reports here.
		assertEquals(96, width(row));
		// Reused again for the rider with no avatar.
		adapter.getItemView(none, row, null);
		View other = adapter.getItemView(three, null, null);
		// A separate row for three loads its 3-pixel avatar, so that download has finished.
		await(() -> width(other) == 3);
		advance(500);
		// After more time, the reused row still shows the default image, neither three's late
		// download nor seven's earlier one.
		assertEquals(96, width(row));
	}

	private static ParseFile avatar(int width) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return new ParseFile("avatar.png", png.toByteArray());
	}

	private static ParseObject profile(String id) throws Exception {
		return ParseQuery.getQuery("Profile").get(id);
	}

	private static int width(View row) {
		return ((ImageView) row.findViewById(R.id.profile_list_avatar)).getDrawable().getIntrinsicWidth();
	}

	/** J19, another's profile from the Follow tab: follow and report instead of the own shortcuts; lists need following. */
	@Test
	public void anotherProfile() throws Exception {
		String me = "u" + System.nanoTime();
		signUp(me);
		start();
		logIn(me);
		tab(MainActivity.FOLLOW_TAB);
		await(() -> ((ViewGroup) shown(R.id.featured_linear_layout)).getChildCount() > 0);
		((ViewGroup) shown(R.id.featured_linear_layout)).getChildAt(0).findViewById(R.id.profile_cell_avatar).performClick();
		await(() -> "Copper Mountain".equals(text(R.id.profile_name)));
		// The audible count arrives after the name, so it is awaited separately.
		await(() -> "3 Audibles".equals(text(R.id.audibles_button)));
		assertEquals("Expert Skier", text(R.id.profile_rider_type_skill_label));
		// Another rider's profile hides the stats and settings shortcuts.
		assertNull(shown(R.id.stats_button));
		assertNull(shown(R.id.profile_settings_button));

		click(R.id.followers_button);
		// Before following, the followers list is refused with an alert.
		assertTrue(dialog().contains("Please follow this user to view their followers"));
		answer(DialogInterface.BUTTON_NEGATIVE);
		click(R.id.play_chime_button);
		assertEquals("Welcome to Copper", spoken());
		click(R.id.profile_flag_button);
		// Confirms the report; the toast shows it was sent.
		answer(DialogInterface.BUTTON_POSITIVE);
		await(() -> "This user has been flagged and will be reviewed.".equals(ShadowToast.getTextOfLatestToast()));

		click(R.id.follow_button);
		// After following, the followers list can be opened.
		await(() -> DataHelper.sharedInstance.isFollowingProfile("CopperWin1"));
		click(R.id.followers_button);
		await(() -> top() instanceof ProfilesListFragment && ((ListView) shown(R.id.profiles_list)).getChildCount() > 0);
		assertEquals("Copper Mountain's Followers", text(R.id.profile_list_title));

		// The rider also follows the trigger profile (since logging in); the own count leaves it out.
		await(DataHelper.sharedInstance::isFollowingTriggerProfile);
		tab(MainActivity.PROFILE_TAB);
		pullDown(shown(R.id.profile_detail_scrollView));
		// The own profile's count, refreshed by pulling down, includes copper.
		await(() -> "1 Following".equals(text(R.id.following_button)));
		click(R.id.following_button);
		await(() -> top() instanceof ProfilesListFragment && ((ListView) shown(R.id.profiles_list)).getChildCount() > 0);
		// The first row of the own following list is copper.
		assertEquals("copper", texts(shown(R.id.profiles_list)).split("\n")[0]);
	}
}
