/*
 * Runs a logged-out sync with retrieveData(false) and checks what it stores in the local database.
 * It expects the season's single default profile, three markers and three details, and downloaded
 * files for the two audio details.
 */
package com.selvania.sherpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Marker;
import com.selvania.sherpa.data.MarkerDetail;
import com.selvania.sherpa.data.Profile;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ParseUtilityTest extends Host {

	@Test
	public void loggedOutSyncFillsTheDatabaseFromTheSeasonsDefaultProfile() throws Exception {
		assertTrue(awaitBroadcast("copperDataRetrieved", () -> ParseUtility.sharedInstance.retrieveData(false), 30000));

		List<Profile> profiles = DataHelper.sharedInstance.getProfileDao().queryForAll();
		assertEquals(1, profiles.size());
		assertEquals("CopperWin1", profiles.get(0).getProfileObjectId());
		List<Marker> markers = DataHelper.sharedInstance.getMarkerDao().queryForAll();
		assertEquals(3, markers.size());
		List<MarkerDetail> details = DataHelper.sharedInstance.getMarkerDetailDao().queryForAll();
		assertEquals(3, details.size());
		int audio = 0;
		for (MarkerDetail detail : details) {
			if ("audio".equals(detail.getType())) {
				audio++;
				// An audio file can still be downloading after copperDataRetrieved, so the test
				// polls for up to 10 seconds until the file in the app's files directory has
				// bytes.
				File file = RuntimeEnvironment.getApplication().getFileStreamPath(detail.getAudioPath());
				assertTrue(detail.getAudioPath(), runUntil(() -> file.length() > 0, 10000));
			}
		}
		assertEquals(2, audio);
	}
}
