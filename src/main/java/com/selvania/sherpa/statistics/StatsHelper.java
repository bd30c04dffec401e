/*
 * Keeps a profile's recorded runs as GPX files in the app's private files directory, named by run
 * time stamp, profile id and a _SAVED_LOCAL or _SAVED_REMOTE suffix, and syncs them with Parse
 * StatsFile rows. processStatsFiles writes a new run locally and uploads it, renaming it to the
 * remote suffix on success or keeping its JSON in app_prefs otherwise, while refreshStatsFiles
 * downloads the server copies. updateStatsData then feeds every listed file to GpxParser, whose
 * listener callbacks collect the runs in sessionRuns and, once the expected count is reached, may
 * push season totals to a ProfileStats row. getSeasonStatsForTags groups the same runs by day and
 * turns their totals into rounded milestone values. State lives in instance fields shared by these
 * passes, and sharedInstance points at the helper built last.
 */
package com.selvania.sherpa.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.selvania.sherpa.Log;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.SettingsHelper;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.geopathbuilder.GPCollection;
import com.selvania.sherpa.geopathbuilder.GPTrack;
import com.selvania.sherpa.geopathbuilder.GPUtilities;
import com.selvania.sherpa.geopathbuilder.GpxParser;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.codechimp.apprater.AppRater;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the GpxParser listener in updateStatsData, so parse results come back through
 * onGpxParseCompleted and onGpxParseError.
 */
public class StatsHelper implements GpxParser.GpxParserListener
{
    private Context theContext;
    /**
     * Runs parsed in the current updateStatsData pass, in callback order. updateServerStats and
     * getSeasonStatsForTags read it, and updateStatsData replaces it with a new list on each call.
     */
    private ArrayList<GPCollection> sessionRuns;
    /**
     * Number of files still expected from the parser in the current pass. Failed files decrement
     * it so the completion check can still match the size of sessionRuns.
     */
    private int filesToProcessCount;
    /**
     * Download bookkeeping for refreshStatsFiles: how many StatsFile rows came back and how many
     * of their files have been written so far. The refresh finishes when the two are equal.
     */
    private int filesToSaveCount;
    private int filesToSaveCounter;
    /**
     * When it equals updateServerStats, in any case, the end of parsing pushes totals to the
     * server. It is cleared once used.
     */
    private String requestType;
    /**
     * Set by each constructor call, so it refers to the helper built most recently.
     * updateStatsData and the ProfileStats callbacks go through it rather than this.
     */
    public static StatsHelper sharedInstance;
    /**
     * Starts at zero, is only stored here, and is sent as total_markers_hit by updateServerStats.
     */
    private int markersHit;

    public StatsHelper(Context context)
    {
        // Each construction replaces the previous helper for every caller of sharedInstance.
        sharedInstance = this;

        theContext = context;
        sessionRuns = new ArrayList<GPCollection>();
        markersHit = 0;
    }

    /**
     * Runs grouped by calendar day, one inner list per day. getSeasonStatsForTags builds it and
     * updateCurrentStats reads it, so it is null until the first getSeasonStatsForTags call.
     */
    ArrayList<ArrayList<GPCollection>> statsDataGroups;

    public void setMarkersHit(int value)
    {
        markersHit = value;
    }

    public int getMarkersHit()
    {
        return markersHit;
    }

    public void clearSessionRuns()
    {
        // Replaces the list rather than clearing it, so a list obtained earlier from
        // getSessionRuns keeps its runs.
        sessionRuns = new ArrayList<GPCollection>();
    }

    public ArrayList<GPCollection> getSessionRuns()
    {
        // Returns the field's own list, so callers see later additions made by the parse
        // callbacks.
        return sessionRuns;
    }

    public void refreshStatsFiles()
    {
        // The profile id is captured once, so the download callbacks name files for the profile
        // that was active when the refresh began.
        final String currentUserProfileId = ParseUtility.sharedInstance.getCurrentUserProfileId();
        // Every synced local stats file for the profile is deleted first, so the downloaded copies
        // replace them instead of duplicating them. Unsynced _SAVED_LOCAL runs are kept.
        deleteStatsFiles(currentUserProfileId, "REMOTE");
        // Reset here and again in the callback, before any download can increment it.
        filesToSaveCounter = 0;

        SherpaApplication.getApp().showProgress("Refreshing data...");

        // The cutoff comes from the stats_files_filter_date setting, read as yyyy-MM-dd, and only
        // rows created on or after that day are fetched.
        Date filterDate = SherpaApplication.getApp().getDataHelper().stringToDate(SettingsHelper.sharedInstance.getSetting("stats_files_filter_date").toString(), "yyyy-MM-dd");

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("StatsFile");
        query.whereEqualTo("profile_id", currentUserProfileId);
        query.whereGreaterThanOrEqualTo("createdAt", filterDate);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjectList, ParseException e) {
                // The expected count includes rows without an attached file. Such rows are skipped
                // below and never increment the counter.
                if (parseObjectList != null)
                {
                    filesToSaveCounter = 0;
                    filesToSaveCount = parseObjectList.size();
                }

                // With no rows or with an error there is nothing to wait for, so the finishing
                // steps run here directly.
                if (e == null && parseObjectList.size() > 0)
                {
                    for (int i = 0; i<parseObjectList.size(); i++) {
                        ParseObject statsFile = parseObjectList.get(i);
                        ParseFile parseFile = statsFile.getParseFile("stats_file");

                        if (parseFile != null) {
                            saveFileFromParse(statsFile, parseFile, currentUserProfileId);
                        }
                    }
                }
                else
                {
                    SherpaApplication.getApp().dismissProgressDialog();
                    // A null request type rebuilds sessionRuns from the files without pushing
                    // totals to ProfileStats.
                    updateStatsData(null);
                    ParseUtility.sharedInstance.retrieveData(true);
                }
            }
        });
    }

    private void saveFileFromParse(ParseObject statsFile, ParseFile parseFile, final String currentUserProfileId)
    {
        // Same name as the uploaded name built in processStatsFiles, so retrieveStatsFiles finds
        // downloaded files under REMOTE and ALL.
        final String fileName = statsFile.getString("run_time_stamp") + "_" + currentUserProfileId + "_SAVED_REMOTE.gpx";

        parseFile.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, ParseException e) {
                if (e == null && bytes != null)
                {
                    try {
                        // MODE_PRIVATE overwrites any file of the same name, so a run downloaded
                        // twice leaves a single file.
                        FileOutputStream FOS = SherpaApplication.getApp().openFileOutput(
                                fileName,
                                Context.MODE_PRIVATE);
                        FOS.write(bytes);
                        FOS.close();

                        // Only successful writes count toward filesToSaveCount.
                        filesToSaveCounter++;

                        // Whichever download finishes last, in any order, triggers the same
                        // finishing steps as the empty case in refreshStatsFiles.
                        if (filesToSaveCount == filesToSaveCounter)
                        {
                            SherpaApplication.getApp().dismissProgressDialog();
                            updateStatsData(null);
                            ParseUtility.sharedInstance.retrieveData(true);
                        }
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                else
                {
                    Log.e("StatsHelper", "Stats file: " + fileName + " data download error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * mode is passed on to retrieveStatsFiles, so "LOCAL", "REMOTE", "ALL" or a date
     * decides what is deleted.
     */
    public void deleteStatsFiles(String currentUserProfileId, String mode)
    {
        // Deletion goes through DataHelper by bare file name, the form retrieveStatsFiles returns
        // from the files directory.
        ArrayList<String> statsFiles = retrieveStatsFiles(mode, currentUserProfileId, false);
        for (int i=0; i<statsFiles.size(); i++) {
            DataHelper.sharedInstance.deleteFile(statsFiles.get(i));
        }
    }

    /**
     * Converts milliseconds to zero-padded hours, minutes and seconds, dropping fractions of a
     * second. Example: 3,723,500 ms gives 3723 s, which is 1 hour with 123 s left, then 2 minutes
     * and 3 seconds, so 01:02:03. Hours are padded only below 10 and are not capped, so 100 hours
     * prints as 100:00:00.
     */
    public String getStringForTimer(long time)
    {
        String timeString;

        long total_time = time;

        total_time = total_time / 1000;

        long hours = total_time / 3600;
        long hours_remainder = total_time % 3600;
        long minutes = hours_remainder / 60;
        long minutes_remainder = hours_remainder % 60;
        long seconds = minutes_remainder;

        String hours_string;
        if (hours < 10)
        {
            hours_string = "0" + Long.toString(hours);
        }
        else
        {
            hours_string = Long.toString(hours);
        }

        String minutes_string;
        if (minutes < 10)
        {
            minutes_string = "0" + Long.toString(minutes);
        }
        else
        {
            minutes_string = Long.toString(minutes);
        }

        String seconds_string;
        if (seconds < 10)
        {
            seconds_string = "0" + Long.toString(seconds);
        }
        else
        {
            seconds_string = Long.toString(seconds);
        }

        timeString = hours_string + ":" + minutes_string + ":" + seconds_string;
        return timeString;
    }

    public boolean isStatsMeasurementMetric()
    {
        // Reads the statsMeasurement preference from app_prefs on every call, with nothing cached.
        SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences(
                "app_prefs", Context.MODE_PRIVATE);
        String stats_measurement_type = prefs.getString("statsMeasurement", null);
        // A missing preference, or any value other than metric (ignoring case), counts as not
        // metric.
        if (stats_measurement_type != null && stats_measurement_type.equalsIgnoreCase("metric"))
        {
            return true;
        }
        return false;
    }

    /**
     * Saves one finished run. runData must hold run_time_stamp and profile_id for the file names,
     * plus every key copied to the StatsFile row below.
     */
    public void processStatsFiles(GPCollection data, JSONObject runData)
    {
        try
        {
            // The run first gets the LOCAL name and is renamed to the REMOTE name only after the
            // server accepts it. A LOCAL name therefore marks a run whose upload has not been
            // confirmed.
            String fileName = runData.get("run_time_stamp") + "_" + runData.get("profile_id") + "_SAVED_LOCAL.gpx";

            String uploadFileName = runData.get("run_time_stamp") + "_" + runData.get("profile_id") + "_SAVED_REMOTE.gpx";
            // With null data no file is written here, so the upload below reads whatever file
            // already has this name.
            if (data != null)
            {
                data.writeToGPXFileWithPath(fileName);
            }

            // Reachability is checked once, up front. A save that later fails takes the same path
            // as being offline and stores runData.
            if (ParseUtility.sharedInstance.canReachServer(false))
            {
                ParseObject mObject = new ParseObject("StatsFile");
                // A missing key throws JSONException, which is only printed. By then the LOCAL
                // file may already be written while no prefs entry is stored.
                mObject.put("profile_id", runData.get("profile_id").toString());
                mObject.put("run_time_stamp", runData.get("run_time_stamp").toString());
                mObject.put("lift_name", runData.get("lift_name").toString());
                mObject.put("lift_id", runData.get("lift_id").toString());
                mObject.put("trail_route", runData.get("trail_route").toString());
                mObject.put("run_time", runData.get("run_time").toString());
                // run_time_number must be a String of digits. Other types throw ClassCastException
                // and bad text throws NumberFormatException, and neither is caught here.
                mObject.put("run_time_number", Integer.parseInt((String) runData.get("run_time_number")));
                mObject.put("total_speed", runData.get("total_speed"));
                mObject.put("total_trkpts", runData.get("total_trkpts"));
                mObject.put("max_speed", runData.get("max_speed"));
                mObject.put("avg_speed", runData.get("avg_speed"));
                mObject.put("vert_ascent", runData.get("vert_ascent"));
                mObject.put("vert_descent", runData.get("vert_descent"));
                mObject.put("total_distance", runData.get("total_distance"));
                mObject.put("min_lat", runData.get("min_lat"));
                mObject.put("min_lon", runData.get("min_lon"));
                mObject.put("max_lat", runData.get("max_lat"));
                mObject.put("max_lon", runData.get("max_lon"));
                mObject.put("segment_data", runData.get("segment_data"));
                mObject.put("trail_route_ids", runData.get("trail_route_ids"));
                mObject.put("tags", SherpaApplication.getApp().getTagsObject());

                // The bytes are read from the file under fileName, so with null data that file
                // must already exist.
                ParseFile parseFile = new ParseFile(DataHelper.sharedInstance.getFileBytes(fileName));
                mObject.put("stats_file", parseFile);

                mObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null)
                        {
                            // Copy then delete acts as a rename. If the copy fails, the LOCAL file
                            // stays and only an error is logged.
                            boolean copySuccess = DataHelper.sharedInstance.copyFile(fileName, uploadFileName);
                            if (copySuccess)
                            {
                                // remove old file after its copied to the new file
                                DataHelper.sharedInstance.deleteFile(fileName);
                            }
                            else
                            {
                                Log.e("ParseUtility", "ERROR COPYING MARKERDETAIL AUDIO FILE");
                            }
                        }
                        else
                        {
                            // store runData for later sending to server, as when it is offline
                            SharedPreferences.Editor prefsEditor = SherpaApplication.getApp().getSharedPreferences(
                                    "app_prefs", Context.MODE_PRIVATE).edit();
                            // Keyed by the LOCAL file name, the same key the unreachable branch
                            // below uses.
                            prefsEditor.putString(fileName, runData.toString());
                            prefsEditor.commit();
                        }
                    }
                });
            }
            else
            {
                // store runData for later sending to server
                SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences(
                        "app_prefs", Context.MODE_PRIVATE);

                SharedPreferences.Editor prefsEditor = prefs.edit();

                String json = runData.toString();

                prefsEditor.putString(fileName, json);
                prefsEditor.commit();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reverse natural order of file names. Names begin with a yyyy-MM-dd date, so a name with a
     * later date sorts first and newer runs lead the list.
     */
    public class StatsFileComparator implements Comparator<String>
    {
        @Override
        public int compare(String left, String right) {
            return right.compareTo(left);
        }
    }

    /**
     * mode selects the files: "LOCAL" returns unsynced files only, "REMOTE" synced files only
     * and "ALL" returns local and remote files. Any other value is read as a yyyy-MM-dd date, and
     * only files whose name starts with an earlier date are kept.
     */
    public ArrayList<String> retrieveStatsFiles(String mode, String profileId, boolean shouldFilterByDate)
    {
        // listFiles can return null, for example on an I/O error. The loop is then skipped and an
        // empty list is returned.
        File dir = SherpaApplication.getApp().getFilesDir();
        File[] subFiles = dir.listFiles();
        // Matching uses contains rather than endsWith, so the profile id plus suffix may appear
        // anywhere in the name.
        String filterFileNameLocal = profileId + "_SAVED_LOCAL.gpx";
        String filterFileNameRemote = profileId + "_SAVED_REMOTE.gpx";

        ArrayList<String> filesFound = new ArrayList<String>();
        if (subFiles != null)
        {
            for (File file : subFiles)
            {
                if (mode.equalsIgnoreCase("LOCAL"))
                {
                    if (file.getName().contains(filterFileNameLocal))
                    {
                        filesFound.add(file.getName());
                    }
                }
                else if (mode.equalsIgnoreCase("REMOTE"))
                {
                    if (file.getName().contains(filterFileNameRemote))
                    {
                        filesFound.add(file.getName());
                    }
                }
                else if (mode.equalsIgnoreCase("ALL"))
                {
                    if (file.getName().contains(filterFileNameLocal) || file.getName().contains(filterFileNameRemote))
                    {
                        filesFound.add(file.getName());
                    }
                }
                else
                {
                    if (file.getName().contains(filterFileNameLocal) || file.getName().contains(filterFileNameRemote))
                    {
                        // keep only files dated before the filter date
                        String fileDateString = file.getName().substring(0, 10);
                        Date fileDate = SherpaApplication.getApp().getDataHelper().stringToDate(fileDateString, "yyyy-MM-dd");

                        Date filterDate = SherpaApplication.getApp().getDataHelper().stringToDate(mode, "yyyy-MM-dd");

                        // after is strict, so a file from the filter day itself is left out and
                        // only earlier days are returned.
                        if (filterDate.after(fileDate))
                        {
                            filesFound.add(file.getName());
                        }
                    }
                }
            }
        }

        Comparator<String> comparator = new StatsFileComparator();
        // Every mode ends in this sort, so callers always get names newest first.
        Collections.sort(filesFound, comparator);

        return filesFound;
    }

    public void updateStatsData(String requestTypeValue)
    {
        // Stored before parsing so the completion callback knows whether to push totals.
        requestType = requestTypeValue;
        // All LOCAL and REMOTE files of the current profile are listed, and the length of that
        // list is the count the callbacks wait for.
        ArrayList<String> statsFiles = sharedInstance.retrieveStatsFiles("ALL", ParseUtility.sharedInstance.getCurrentUserProfileId(), true);
        filesToProcessCount = statsFiles.size();

        // Reset before any file is parsed, so runs from an earlier pass do not count toward this
        // one.
        sessionRuns = new ArrayList<GPCollection>();
        for (int i=0; i<statsFiles.size(); i++)
        {
            FileInputStream input;
            try
            {
                input = SherpaApplication.getApp().openFileInput(statsFiles.get(i));

                String fileDateTimeStampString = statsFiles.get(i);

                // The time stamp prefix, up to the first underscore, is converted by
                // GPUtilities.dateFromGPXFormat in the US/Mountain zone and handed to the parser
                // as the run's creation time.
                String creationTimestampString = fileDateTimeStampString.substring(0, fileDateTimeStampString.indexOf("_"));
                long creationTimestamp = GPUtilities.dateFromGPXFormat(creationTimestampString, "US/Mountain");

                GpxParser gpxParser = new GpxParser(input, this, null, creationTimestamp);
                gpxParser.parse();

            }
            catch (IOException e)
            {
                Log.e("StatsHelper", "Error opening stats file: " + statsFiles.get(i));
                // A file that cannot be opened is reported as a null result, so the expected count
                // drops by one and the pass can still complete.
                onGpxParseCompleted(null);
            }
        }
    }

    /**
     * Sums the first track of every run in sessionRuns and writes the totals to the profile's
     * ProfileStats row, so each run must have at least one track. Ascent per run is looked up by
     * track name through getLiftAscent, while descent, distance, speed and duration come from the
     * track itself.
     */
    public void updateServerStats()
    {
        double max_speed = 0;
        double vert_ascent = 0;
        double vert_descent = 0;
        double total_distance = 0;
        double min_ele = 0;
        double max_ele = 0;
        double total_time = 0;
        double average_speed = 0;

        double total_speed_sum = 0;
        double total_track_points = 0;

        if (sessionRuns != null)
        {
            // Held in a final local so the query callback can send it as total_runs.
            final long runCount = sessionRuns.size();
            for (int i=0; i<sessionRuns.size(); i++)
            {
                GPCollection gpFile = sessionRuns.get(i);
                GPTrack gpTrack = (GPTrack)gpFile.getTracks().get(0);

                if (gpTrack.getMaxSpeed() > max_speed)
                {
                    max_speed = gpTrack.getMaxSpeed();
                }

                if (min_ele == 0)
                {
                    min_ele = gpTrack.getMinElevation();
                }

                if (gpTrack.getMinElevation() < min_ele)
                {
                    min_ele = gpTrack.getMinElevation();
                }

                if (gpTrack.getMaxElevation() > max_ele)
                {
                    max_ele = gpTrack.getMaxElevation();
                }

                vert_ascent += SherpaApplication.getApp().getGPSHelper().getLiftAscent(gpTrack.name);
                vert_descent += gpTrack.getTotalDescent();
                total_distance += gpTrack.getTotalDistance();

                total_speed_sum += gpTrack.getSpeedTotal();
                total_track_points += gpTrack.getPointsTotal();
                total_time += gpTrack.getDuration();
            }

            // Average speed is weighted by track points rather than by run. Example: runs with
            // speed sums 300 and 200 over 60 and 40 points give 500 / 100 = 5. With no points it
            // stays 0.
            if (total_track_points != 0)
            {
                average_speed = total_speed_sum / total_track_points;
            }

            // check if profilestats object exists
            // if it does, update it
            // if not create it then save once
            final double final_max_speed = max_speed;
            final double final_average_speed = average_speed;
            final double final_vert_ascent = vert_ascent;
            final double final_vert_descent = vert_descent;
            final double final_total_distance = total_distance;
            // Duration is divided by 1000 before saving, the same step getStringForTimer uses to
            // get seconds from milliseconds.
            final double final_total_time = total_time / 1000;

            ParseQuery<ParseObject> query = ParseQuery.getQuery("ProfileStats");
            query.whereEqualTo("profile_id", ParseUtility.sharedInstance.getCurrentUserProfileId());
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    // Any null result leads to creating a new row below, because the error is not
                    // checked.
                    if (parseObject != null)
                    {
                        parseObject.put("max_speed", (final_max_speed * 3.6)); // multiplied by 3.6 to convert to km/h
                        parseObject.put("avg_speed", (final_average_speed * 3.6));
                        parseObject.put("vertical_ascent", final_vert_ascent);
                        parseObject.put("vertical_descent", final_vert_descent);
                        parseObject.put("total_runs", runCount);
                        parseObject.put("total_distance", final_total_distance);
                        parseObject.put("total_run_time", final_total_time);
                        // Read through sharedInstance when the callback runs, so a setMarkersHit
                        // call made after the query started is still picked up.
                        parseObject.put("total_markers_hit", sharedInstance.getMarkersHit());

                        parseObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null)
                                {
                                    Log.i("StatsHelper", "SUCCESS: saving stats to server");
                                }
                                else
                                {
                                    Log.i("StatsHelper", "ERROR: saving stats to server");
                                }
                            }
                        });
                    }
                    else
                    {
                        // A new row gets the same fields as an update, plus profile_id, which the
                        // query above filters on.
                        ParseObject object = ParseObject.create("ProfileStats");
                        object.put("profile_id", ParseUtility.sharedInstance.getCurrentUserProfileId());
                        object.put("max_speed", (final_max_speed * 3.6)); // multiplied by 3.6 to convert to km/h
                        object.put("avg_speed", (final_average_speed * 3.6));
                        object.put("vertical_ascent", final_vert_ascent);
                        object.put("vertical_descent", final_vert_descent);
                        object.put("total_runs", runCount);
                        object.put("total_distance", final_total_distance);
                        object.put("total_run_time", final_total_time);
                        object.put("total_markers_hit", sharedInstance.getMarkersHit());

                        object.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null)
                                {
                                    Log.i("StatsHelper", "SUCCESS: saving stats to server");
                                }
                                else
                                {
                                    Log.i("StatsHelper", "ERROR: saving stats to server");
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the day groups from the current sessionRuns on each call and returns the milestone
     * values from updateCurrentStats. With no runs the groups are empty and only last_date_skied
     * is set, as an empty string.
     */
    public JSONObject getSeasonStatsForTags()
    {
        statsDataGroups = new ArrayList<ArrayList<GPCollection>>();

        for (int i=0; i<sessionRuns.size(); i++)
        {
            ArrayList<ArrayList<GPCollection>> dataGroup = statsDataGroups;
            GPCollection data = sessionRuns.get(i);

            addItem(data, dataGroup);
        }

        JSONObject statsData = updateCurrentStats();

        return statsData;
    }

    /**
     * Days are compared with android.text.format.Time in its default zone, using each run's time.
     * A run joins every group whose first run falls on the same day, which is at most one because
     * groups are only created for new days.
     */
    private void addItem(GPCollection data, ArrayList<ArrayList<GPCollection>> dataGroup)
    {
        Time dataTime = new Time();
        dataTime.set(data.time);

        int dataDay = dataTime.monthDay;
        int dataMonth = dataTime.month;
        int dataYear = dataTime.year;

        boolean added = false;
        for (int i=0; i<dataGroup.size(); i++)
        {
            ArrayList<GPCollection> dataArray = dataGroup.get(i);
            // Only the first run of each group is compared, since all runs in a group share its
            // day.
            GPCollection dataGroupArrayData = dataArray.get(0);

            Time arrayItemTime = new Time();
            arrayItemTime.set(dataGroupArrayData.time);

            int arrayDay = arrayItemTime.monthDay;
            int arrayMonth = arrayItemTime.month;
            int arrayYear = arrayItemTime.year;

            if (arrayDay == dataDay && arrayMonth == dataMonth && arrayYear == dataYear)
            {
                dataArray.add(data);
                added = true;
            }
        }

        if (!added)
        {
            // A new day starts a group at the end, so group order follows the order of runs in
            // sessionRuns.
            ArrayList<GPCollection> newGroupArrayList = new ArrayList<GPCollection>();
            newGroupArrayList.add(data);
            dataGroup.add(newGroupArrayList);
        }
    }

    private JSONObject updateCurrentStats()
    {
        JSONObject dataForTag = null;

        long total_runs = 0;
        double total_time = 0;

        double vert_ascent = 0;
        double vert_descent = 0;
        double total_distance = 0;

        double total_speed_sum = 0;
        double total_track_points = 0;

        // Flattening the groups gives back every run once, so total_runs equals the number of
        // runs.
        ArrayList<GPCollection> allDataArray = new ArrayList<GPCollection>();
        ArrayList<GPCollection> dataArray = null;

        for (int i=0; i<statsDataGroups.size(); i++)
        {
            dataArray = statsDataGroups.get(i);
            for (int j=0; j<dataArray.size(); j++)
            {
                allDataArray.add(dataArray.get(j));
            }
        }

        total_runs = allDataArray.size();
        for (int i=0; i<allDataArray.size(); i++)
        {
            GPCollection gpFile = allDataArray.get(i);
            GPTrack gpTrack = (GPTrack)gpFile.getTracks().get(0);

            vert_ascent += SherpaApplication.getApp().getGPSHelper().getLiftAscent(gpTrack.name);
            vert_descent += gpTrack.getTotalDescent();
            total_distance += gpTrack.getTotalDistance();

            total_speed_sum += gpTrack.getSpeedTotal();
            total_track_points += gpTrack.getPointsTotal();
            total_time += gpTrack.getDuration();
        }

        dataForTag = new JSONObject();

        // No grouping and no fraction digits keep the output plain digits for Long.parseLong, and
        // NumberFormat rounds half-even by default. At most 7 integer digits are kept, so larger
        // values lose their high-order digits.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumIntegerDigits(7);
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(0);
        nf.setGroupingUsed(false);

        // Ascent and descent are scaled by 3.28084, the metres-to-feet factor.
        String vert_ascent_string = nf.format(vert_ascent * 3.28084f);
        String vert_descent_string = nf.format(vert_descent * 3.28084f);

        // Round to nearest 1000
        long vert_ascent_long = 1000 * ((Long.parseLong(vert_ascent_string) + 500) / 1000);
        // Example: 12,499 ft gives (12,499 + 500) / 1000 = 12, so 12,000, while 12,500 ft gives
        // 13,000.
        long vert_descent_long = 1000 * ((Long.parseLong(vert_descent_string) + 500) / 1000);

        // Distance is scaled by 0.621371, the kilometres-to-miles factor, then rounded to the
        // nearest 1000 like the vertical values. A total under 500 miles therefore becomes 0, and
        // miles_skied is left out.
        String total_distance_string = nf.format(total_distance * 0.621371f);
        long total_distance_long = 1000 * ((Long.parseLong(total_distance_string) + 500) / 1000);

        String date_last_saved = "";
        long days_since_last_visit = 0;


        // The runs are listed newest first, so the first group in statsDataGroups is the latest
        // day. Its first run supplies the date for last_date_skied.
        if (statsDataGroups.size() > 0)
        {
            GPCollection data = statsDataGroups.get(0).get(0);

            if (data != null)
            {
                // Both dates use the default zone, and the gap to today feeds
                // days_since_last_visit.
                date_last_saved = new SimpleDateFormat("yyyy-MM-dd").format(new Date(data.time));
                days_since_last_visit = getDaysBetweenDates(date_last_saved, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            }
        }

        try
        {
            dataForTag.put("last_date_skied", date_last_saved);

            // Example for hours: 170,000,000 ms of run time is 170,000 s, or 47 whole hours,
            // rounded down to a multiple of 5, which gives 45.
            total_time /= 1000;
            long time_skied_milestone = ((long) total_time / 3600 / 5) * 5;
            if (time_skied_milestone > 0)
            {
                dataForTag.put("hours_skied", Long.toString(time_skied_milestone));
            }

            // Each day group counts as one day skied, so 12 days give 10, and 4 days give 0, which
            // leaves the key out.
            long days_skied_milestone = (statsDataGroups.size() / 5) * 5;
            if (days_skied_milestone > 0)
            {
                dataForTag.put("days_skied", Long.toString(days_skied_milestone));
            }

            // Runs step by 25 (60 runs give 50), days since the last visit by 7 (20 days give 14)
            // and vertical values by 5000 feet. Every value is rounded down, and keys whose
            // milestone is 0 are not put.
            long run_milestone = (total_runs / 25) * 25;
            if (run_milestone > 0)
            {
                dataForTag.put("run_count", Long.toString(run_milestone));
            }

            long days_since_last_visit_milestone = (days_since_last_visit / 7) * 7;
            if (days_since_last_visit_milestone > 0)
            {
                dataForTag.put("days_since_last_visit", Long.toString(days_since_last_visit_milestone));
            }

            // Example: the 12,000 ft rounded above gives 10,000.
            long vert_ascent_milestone = (vert_ascent_long / 5000) * 5000;
            if (vert_ascent_milestone > 0)
            {
                dataForTag.put("vertical_ascent", Long.toString(vert_ascent_milestone));
            }

            long vert_descent_milestone = (vert_descent_long / 5000) * 5000;
            if (vert_descent_milestone > 0)
            {
                dataForTag.put("vertical_descent", Long.toString(vert_descent_milestone));
            }

            // The value was already rounded to a multiple of 1000, so this step by 10 leaves it
            // unchanged.
            long total_miles_milestone = (total_distance_long / 10) * 10;
            if (total_miles_milestone > 0)
            {
                dataForTag.put("miles_skied", Long.toString(total_miles_milestone));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return dataForTag;
    }

    /**
     * Counts whole calendar days from start to end, both in yyyy-MM-dd form. Each date is rebuilt
     * at midnight from its year, month and day in the default zone, and the difference is divided
     * by 86,400,000 ms. Example: a start seven days before the end gives 7, and an end before the
     * start gives a negative count.
     */
    public long getDaysBetweenDates(String start, String end) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date Created_convertedDate = null, Expire_CovertedDate = null;
        try {
            Created_convertedDate = simpleDateFormat.parse(start);
            Expire_CovertedDate = simpleDateFormat.parse(end);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        Calendar c_cal = Calendar.getInstance();
        c_cal.setTime(Created_convertedDate);
        int c_year = c_cal.get(Calendar.YEAR);
        int c_month = c_cal.get(Calendar.MONTH);
        int c_day = c_cal.get(Calendar.DAY_OF_MONTH);

        Calendar e_cal = Calendar.getInstance();
        e_cal.setTime(Expire_CovertedDate);

        int e_year = e_cal.get(Calendar.YEAR);
        int e_month = e_cal.get(Calendar.MONTH);
        int e_day = e_cal.get(Calendar.DAY_OF_MONTH);

        Calendar date1 = Calendar.getInstance();
        Calendar date2 = Calendar.getInstance();

        date1.clear();
        date1.set(c_year, c_month, c_day);
        date2.clear();
        date2.set(e_year, e_month, e_day);

        long diff = date2.getTimeInMillis() - date1.getTimeInMillis();

        long dayCount = diff / (24 * 60 * 60 * 1000);

        return dayCount;
    }

    /**
     * Nothing is needed when parsing starts, because counting happens only on completion.
     */
    @Override
    public void onGpxParseStarted()
    {
    }

    @Override
    public void onGpxParseCompleted(GPCollection gpCollection)
    {
        // Each parsed file adds one run here. A null collection stands for a file that could not
        // be opened or parsed: it adds no run and leaves one file fewer to wait for. Processing
        // only starts once the count equals the number of files still expected. If no files are
        // listed or none can be read, no server update and no rating count happen.
        if (gpCollection != null)
        {
            sessionRuns.add(gpCollection);
        }
        else
        {
            filesToProcessCount--;
        }

        // check to see if all the files are parsed
        if (sessionRuns.size() == filesToProcessCount && filesToProcessCount > 0)
        {
            // all files have been parsed, process data

            Log.i("StatsHelper", "parsing completed for files");

            if (requestType != null && requestType.equalsIgnoreCase("updateServerStats"))
            {
                // Cleared before pushing, so later completions do not push again until
                // updateStatsData sets it again.
                requestType = null;
                updateServerStats();
            }

            // Update rating request counts
            AppRater.incrementCustomEventCount(SherpaApplication.getApp().getMainActivity(), filesToProcessCount);
        }
    }

    @Override
    public void onGpxParseError(String errorType, String errorMessage, int errorLineNumber, int errorColumnNumber)
    {
        // Errors go through onGpxParseCompleted with null, so a file that fails to parse lowers
        // the expected count just like one that cannot be opened.
        Log.e("StatsHelper", "GPX Parsing Error - type: " + errorType + ", message: " + errorMessage + ", lineNumber: " + errorLineNumber + ", columnNumber: " + errorColumnNumber);
        onGpxParseCompleted(null);
    }
}
