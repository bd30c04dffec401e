package com.selvania.sherpa.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Profile;
import com.selvania.sherpa.statistics.StatsHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.sql.SQLException;
import java.util.ArrayList;

import org.codechimp.apprater.AppRater;

/**
 * Modular implementation of a logout task.
 */
public class LogoutTask extends AsyncTask<Void, Void, String[]> {

    /**
     * Marks the app as logged out before anything is deleted. When no current profile is stored,
     * only the Parse cache clear and the final Parse logout run.
     */
    @Override
    protected String[] doInBackground(Void... params) {
        Profile theProfile = DataHelper.sharedInstance.retrieveCurrentProfile();

        SherpaApplication.getApp().setUserLoggedOut(true);

        ParseQuery.clearAllCachedResults();
        if (theProfile != null) {
            // Delete all cached follow messages.
            DataHelper.sharedInstance.setFollowingProfileMessages(new ArrayList<>());
            // Delete all cached pending follow requests.
            DataHelper.sharedInstance.setPendingFollowRequests(new ArrayList<>());
            // Delete all stats files for the profile.
            StatsHelper.sharedInstance.deleteStatsFiles(theProfile.getProfileObjectId(), "ALL");
            // Delete any previously saved session runs.
            StatsHelper.sharedInstance.clearSessionRuns();
            // Delete any related followed Profiles.
            ForeignCollection<Profile> followedProfiles = theProfile.getFollowingProfiles();
            // The iterator holds an open database cursor, so it has to be closed once the loop has
            // finished. A close failure is only printed and does not stop the logout.
            CloseableIterator<Profile> iterator = followedProfiles.closeableIterator();
            while (iterator.hasNext()) {
                Profile followedProfile = iterator.next();
                DataHelper.sharedInstance.deleteProfile(followedProfile);
            }
            try {
                iterator.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Deletes the profile.
            DataHelper.sharedInstance.deleteProfile(theProfile);
            // Deletes all prompted markers.
            DataHelper.sharedInstance.deletePromptedMarkers();
            // Deletes all prompted audio files.
            DataHelper.sharedInstance.deletePromptedAudioFiles();

            // Updates the app rater's custom event count.
            AppRater.incrementCustomEventCount(SherpaApplication.getApp().getMainActivity(), 0);

            // Actually logout out the user.
            ParseUser.logOut();

            // Reset the unique install handset_id field
            SharedPreferences settings = SherpaApplication.getApp()
                                                    .getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            // Removes handset_id from app_prefs. commit() writes synchronously, which blocks only
            // this background thread.
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("handset_id");
            editor.commit();
        }

        // Actually logout out the user.
        ParseUser.logOut();

        // The result is always an empty array, and onPostExecute never reads it.
        return new String[0];
    }

    @Override
    protected void onPostExecute(String[] result) {
        // Runs on the UI thread after the background work completes, so the progress dialog shown
        // for the logout can be dismissed here.
        SherpaApplication.getApp().dismissProgressDialog();
        super.onPostExecute(result);
    }
}
