/*
 * Checks that ParseUtility.retrieveData copies server profile data into the local DataHelper
 * store. Tests build Marker and MarkerDetail ParseObjects with object and marker, put them into
 * the logged-in user's first marker set from ownSet, and save that set. sync then stamps the
 * server Profile's content_updated_at with a new Date and calls retrieveData(true). It waits until
 * the stored current profile carries that same date. Assertions then read markers and details by
 * server object id and check that their audio files exist.
 */
package com.selvania.sherpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Marker;
import com.selvania.sherpa.data.MarkerDetail;
import com.selvania.sherpa.data.Profile;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** J10: profile data from the server into the local database (ParseUtility.retrieveData). */
public class SyncTest extends UserHost {

	/** Logged in: the own profile with its audibles and the profiles it follows are stored. */
	@Test
	public void loggedInStoresOwnAndFollowedProfiles() throws Exception {
		MainActivity activity = loggedIn();
		ParseObject set = ownSet();
		// Saving the set also saves the new marker and its detail, which gives them the object ids
		// used below.
		ParseObject server = marker("Tip", detail());
		set.put("markers", Arrays.asList(server));
		set.save();
		Map<String, Object> follow = new HashMap<String, Object>();
		follow.put("userId", ParseUser.getCurrentUser().getObjectId());
		follow.put("originatorProfileId", ParseUtility.sharedInstance.getCurrentUserProfileId());
		follow.put("targetProfileId", "CopperWin1");
		follow.put("follow", true);
		ParseCloud.callFunction("executeFollowAction", follow);
		sync();
		Profile own = DataHelper.sharedInstance.retrieveCurrentProfile();
		Marker tip = DataHelper.sharedInstance.getMarker(server.getObjectId());
		assertEquals("Tip", tip.getName());
		// The stored marker belongs to the own profile's first marker set.
		assertEquals(own.getMarkerSets().iterator().next().getId(), tip.getMarkerSet().getId());
		MarkerDetail detail = tip.getMarkerDetails().iterator().next();
		// The detail's base64 attachment is written to the app file named by its audio path.
		assertTrue(activity.getFileStreamPath(detail.getAudioPath()).exists());
		// The followed profile arrives after the own one, so the loop advances 500 ms per check
		// for up to 10 s.
		assertTrue(runUntil(() -> {
			advance(500);
			return DataHelper.sharedInstance.retrieveProfile("CopperWin1") != null;
		}, 10000));
		// The followed profile's stored record points back to the own profile.
		assertEquals(own.getId(), DataHelper.sharedInstance.retrieveProfile("CopperWin1").getProfile().getId());
		assertEquals(3, DataHelper.sharedInstance.getMarkerCount("CopperWin1"));
	}

	/** A second sync keeps what is stored, drops what the server dropped, and takes markers without details. */
	@Test
	public void secondSyncKeepsStoredData() throws Exception {
		MainActivity activity = loggedIn();
		ParseObject set = ownSet();
		// bare has no marker_details key at all, so it is stored with an empty detail collection.
		ParseObject kept = marker("Kept", detail()), bare = marker("Bare", null);
		set.put("markers", Arrays.asList(kept, bare));
		set.save();
		sync();
		Marker stored = DataHelper.sharedInstance.getMarker(kept.getObjectId());
		MarkerDetail storedDetail = stored.getMarkerDetails().iterator().next();
		assertEquals(0, DataHelper.sharedInstance.getMarker(bare.getObjectId()).getMarkerDetails().size());
		set.put("markers", Arrays.asList(kept));
		set.save();
		sync();
		// Clearing the DAO caches makes the next reads come from the database, so equal ids show
		// that rows were kept rather than recreated.
		DataHelper.sharedInstance.clearDaoCaches();
		Marker again = DataHelper.sharedInstance.getMarker(kept.getObjectId());
		assertEquals(stored.getId(), again.getId());
		assertEquals(storedDetail.getId(), again.getMarkerDetails().iterator().next().getId());
		assertTrue(activity.getFileStreamPath(storedDetail.getAudioPath()).exists());
		// bare left the set on the server, so the second sync removes it from the store.
		assertNull(DataHelper.sharedInstance.getMarker(bare.getObjectId()));
	}

	/** Logged out, Home's refresh half a second after it opens stores the season's default profile and its audio. */
	@Test
	public void loggedOutStoresDefaultProfile() throws Exception {
		MainActivity activity = start();
		// No user is logged in here; advancing 500 ms per try reaches Home's delayed refresh.
		assertTrue(awaitBroadcast("copperDataRetrieved", () -> advance(500), 20000));
		assertEquals("Copper Mountain", DataHelper.sharedInstance.retrieveProfile("CopperWin1").getName());
		assertEquals(3, DataHelper.sharedInstance.getMarkerCount("CopperWin1"));
		// The store holds only the default profile's details, three in all.
		assertEquals(3, DataHelper.sharedInstance.getMarkerDetailDao().countOf());
		for (String id : new String[] {"CopperWin1D1", "CopperWin1D3"}) {
			assertTrue(activity.getFileStreamPath(DataHelper.sharedInstance.getMarkerDetail(id).getAudioPath()).exists());
		}
	}

	private static ParseObject ownSet() throws Exception {
		// Including marker_sets returns the first set as a full object that can take markers.
		return (ParseObject) ParseQuery.getQuery("ProfilePrivate").whereEqualTo("profileId", ParseUtility.sharedInstance.getCurrentUserProfileId())
				.include("marker_sets").getFirst().getList("marker_sets").get(0);
	}

	private static ParseObject detail() {
		return object("MarkerDetail", "name", "Tip", "detail", "Stay left", "type", "audio", "active", true, "orderId", "1",
				"attachment_string", Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP));
	}

	/** A personal audible of the current user; without a detail it has no marker_details at all. */
	private static ParseObject marker(String name, ParseObject detail) {
		ParseObject marker = object("Marker", "name", name, "type", "personal", "lifeSpan", "unlimited", "active", true, "hidden", false,
				"latitude", "39.5", "longitude", "-106.15", "altitude", "", "proximityRadius", "40",
				"originator_profile_id", ParseUtility.sharedInstance.getCurrentUserProfileId());
		if (detail != null) {
			marker.put("marker_details", Arrays.asList(detail));
		}
		return marker;
	}

	private static ParseObject object(String className, Object... keysAndValues) {
		ParseObject object = new ParseObject(className);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Keys and values alternate. An odd count runs past the array on the last key and
			// throws.
			object.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	/** Marks the own profile's content changed (as the app does after an upload) and syncs it. */
	private static void sync() throws Exception {
		// The server Profile is fetched by the current profile id, which serves as its object id.
		ParseObject profile = ParseQuery.getQuery("Profile").get(ParseUtility.sharedInstance.getCurrentUserProfileId());
		Date changed = new Date();
		profile.put("content_updated_at", changed);
		profile.save();
		ParseUtility.sharedInstance.retrieveData(true);
		// A new Date on each call means the wait ends only once this sync has stored it.
		assertTrue(runUntil(() -> changed.equals(DataHelper.sharedInstance.retrieveCurrentProfile().getContentUpdatedAt()), 20000));
	}
}
