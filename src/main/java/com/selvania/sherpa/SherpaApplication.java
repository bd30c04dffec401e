/*
 * Acts as the app-wide object that starts the libraries, the database and settings helpers, and
 * then keeps the app in step with the Parse backend. onCreate wires everything in a fixed order
 * and starts two java.util.Timer loops. One loop runs processAlertsAndRequests, which syncs
 * pending markers, follow requests, alerts, recommendation data and stored stats runs. The other
 * re-registers a one-shot battery receiver. Most methods share the "app_prefs" SharedPreferences
 * file for sync timestamps, alert counts and flags, and several update views on the main activity;
 * push tags are rebuilt from device, profile, prize and stats data, and because setTags replaces
 * the whole set, the last call wins.
 */
package com.selvania.sherpa;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvania.sherpa.data.Alert;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.ItemInteraction;
import com.selvania.sherpa.data.Marker;
import com.selvania.sherpa.data.MarkerDetail;
import com.selvania.sherpa.data.MarkerSet;
import com.selvania.sherpa.data.Profile;
import com.selvania.sherpa.geopathbuilder.GPCollection;
import com.selvania.sherpa.profile.LogoutTask;
import com.selvania.sherpa.recos.RecommendationHelper;
import com.selvania.sherpa.services.GPSTracker;
import com.selvania.sherpa.settings.SettingsFragment;
import com.selvania.sherpa.statistics.StatsHelper;
import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.actions.ActionRegistry;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements the map fragment listener so the GoogleMap instance is stored on the application
 * object, where any screen can reach it through getSherpaMapView once the "mapReady" broadcast has
 * been sent.
 */
public class SherpaApplication extends Application implements
        SherpaMapFragment.OnGoogleMapFragmentListener {

    public static final boolean PROD = true;
    public static final boolean USE_LOCAL_SETTINGS_PLIST = true;

    public static final boolean LOGGING = false;
    public static final String RELEASE_IDENTIFIER = "r22";


    /**
     * Queue of alerts waiting to be spoken. processAlerts appends to the end and playDelayedAlert
     * removes from index 0, so alerts play in the order they were queued. The getter returns this
     * live list, not a copy.
     */
    private ArrayList<Alert> delayedAlerts = new ArrayList<>();
    /**
     * One-shot guard for checkStatsDataAndTriggerFollow. It is set before the follow request
     * starts, so the trigger profile is checked at most once per process even if that request
     * fails.
     */
    private boolean statsDataUpdatedAndTriggerProfileChecked = false;
    private boolean mainFollowingListInitialized = false;
    private boolean userLoggedOut = false;

    public boolean getUserLoggedOut() {
        return this.userLoggedOut;
    }

    public void setUserLoggedOut(boolean value) {
        this.userLoggedOut = value;
    }

    public boolean getMainFollowingListInitialized() {
        return this.mainFollowingListInitialized;
    }

    public void setMainFollowingListInitialized(boolean value) {
        this.mainFollowingListInitialized = value;
    }

    private SherpaMapFragment sherpaMapFragment;

    public SherpaMapFragment getSherpaMapFragment() {
        return this.sherpaMapFragment;
    }

    public void setSherpaMapFragment(SherpaMapFragment fragment) {
        this.sherpaMapFragment = fragment;
    }

    private boolean droppingMarker = false;

    public boolean getDroppingMarker() {
        return this.droppingMarker;
    }

    public void setDroppingMarker(boolean value) {
        this.droppingMarker = value;
    }

    /**
     * MultiDex.install must run here rather than in onCreate, because attachBaseContext runs first
     * and classes from the secondary dex files must be loadable before any other app code uses
     * them.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private boolean hasReceivedLocationUpdate = false;

    public boolean getHasReceivedLocationUpdate() {
        return this.hasReceivedLocationUpdate;
    }

    public void setHasReceivedLocationUpdate(boolean value) {
        this.hasReceivedLocationUpdate = value;
    }

    private com.google.android.gms.maps.GoogleMap sherpaMapView;

    /**
     * Stores the map before sending the local "mapReady" broadcast, so a receiver that calls
     * getSherpaMapView on that broadcast already gets the non-null map.
     */
    @Override
    public void onMapReady(GoogleMap theMap) {
        this.sherpaMapView = theMap;

        Intent signalMapReadyIntent = new Intent("mapReady");
        LocalBroadcastManager.getInstance(this).sendBroadcast(signalMapReadyIntent);
    }

    public GoogleMap getSherpaMapView() {
        return sherpaMapView;
    }

    private ListView drawerListView;

    public ListView getDrawerListView() {
        return this.drawerListView;
    }

    public void setDrawerListView(ListView drawerListView) {
        this.drawerListView = drawerListView;
    }

    /**
     * Running count of unseen alerts. It is loaded from the "newAlertCount" preference in onCreate
     * and incremented and written back by processAlerts. checkAlerts and checkForPendingRequests
     * also overwrite that preference, but they do not touch this field.
     */
    private int newAlertCount;

    public int getNewAlertCount() {
        return this.newAlertCount;
    }

    public void setNewAlertCount(int value) {
        this.newAlertCount = value;
    }

    private MainActivity mainActivity;

    /**
     * Reads info, which onCreate fills from the package manager near its end. Before then, or when
     * the package lookup fails, info is null; the same holds for getVersionCode and for getAppName
     * through appInfo and pm.
     */
    public String getVersionName() {
        return info.versionName;
    }

    protected int getVersionCode() {
        return info.versionCode;
    }

    public String getAppName() {
        return appInfo.loadLabel(pm).toString();
    }

    protected PackageManager pm;
    protected PackageInfo info;
    protected ApplicationInfo appInfo;

    private RecommendationHelper recoHelper;

    List<Marker> currentMarkerSet;

    private GPSTracker gpsHelper;

    private DataHelper dataHelper;
    private XmlPullParserFactory xmlFactoryObject;
    /**
     * Written by parseXMLAndStoreIt on the snow report thread. The volatile modifier makes the new
     * value visible to other threads without extra locking.
     */
    public volatile boolean parsingComplete = true;

    ProgressDialog progressDialog;
    /**
     * Shared Google Analytics tracker, assigned in onCreate. trackCurrentScreen and trackEvent
     * dereference it, so they can only run after that assignment.
     */
    private static Tracker tracker;

    /**
     * Static flag toggled by activityResumed and activityPaused. checkAlerts and showProgress2
     * read it to avoid touching the UI while the app is in the background.
     */
    private static boolean appIsBackgrounded = false;

    /**
     * Static handle returned by getApp. onCreate sets it right after Crashlytics starts, before
     * any helper is constructed, so code those helpers run can already call getApp.
     */
    private static SherpaApplication application;

    /**
     * Receiver built once by setupBatteryMonitoring. CheckBatteryLevelTask registers it on every
     * period and the receiver unregisters itself after its first delivery, so each registration
     * yields exactly one battery reading.
     */
    private BroadcastReceiver batteryLevelReceiver;
    private Timer processAlertsTimer;
    private Timer checkBatteryLevelTimer;

    public void onCreate() {
        super.onCreate();

        // Crashlytics is started first so that exceptions thrown during the rest of this setup can
        // be reported.
        Fabric.with(this, new Crashlytics());

        application = this;

        // All four default typeface families are replaced with the same font asset, so any view
        // that asks for a system family gets this one.
        FontsOverride.setDefaultFont(this, "DEFAULT", "WhitneySSm-Book-Bas.otf");
        FontsOverride.setDefaultFont(this, "MONOSPACE", "WhitneySSm-Book-Bas.otf");
        FontsOverride.setDefaultFont(this, "SERIF", "WhitneySSm-Book-Bas.otf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF", "WhitneySSm-Book-Bas.otf");

        // Parse is configured before the settings, data and stats helpers are built and before
        // ParseUser and ParseCloud are used further down.
        ParseUtility parseUtility = new ParseUtility(this);
        parseUtility.setup();

        // The SettingsHelper instance is built before DataHelper, the stats helper and the timers,
        // since all of them read settings through SettingsHelper.sharedInstance. The result is not
        // kept, because the constructor sets that shared instance.
        new SettingsHelper(this, "settings.plist");
        // Opens the database helper now, ahead of the later calls that use
        // DataHelper.sharedInstance.
        this.getDataHelper();
        this.recoHelper = new RecommendationHelper(this);

        // The instance is not kept; later code reaches the stats helper only through
        // StatsHelper.sharedInstance.
        new StatsHelper(this);

        // A logged-in Parse user without a stored profile id is logged out, so every later
        // ParseUser.getCurrentUser() check in this class implies that a profile id exists.
        if (ParseUser.getCurrentUser() != null && ParseUtility.sharedInstance.getCurrentUserProfileId() == null) {

            ParseUser.logOut();

        }

        if (ParseUser.getCurrentUser() != null && ParseUtility.sharedInstance.canReachServer(false)) {

            final Handler handler = new Handler();
            // Server stats are refreshed 5 seconds after launch instead of during onCreate, which
            // keeps the network call off the startup path.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    StatsHelper.sharedInstance.updateStatsData("updateServerStats");

                }
            }, 5000);

            SharedPreferences prefs = getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);
            String receiveEmails = prefs.getString("receiveEmails", null);

            // A null receiveEmails preference means the profile's email setting has never been
            // fetched. checkProfileSettings then runs 6 seconds after launch, one second after the
            // stats update, and stores "YES" or "NO".
            if (receiveEmails == null) {

                final Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        checkProfileSettings();

                    }
                }, 6000);


            }

        }

        // Clears the prompted markers and prompted audio files the data helper keeps, so each
        // launch begins without them.
        DataHelper.sharedInstance.deletePromptedMarkers();
        DataHelper.sharedInstance.deletePromptedAudioFiles();

        // takeOff initializes the push library asynchronously. Push, user notifications and
        // location updates are enabled only inside the ready callback, once the airship instance
        // exists.
        UAirship.takeOff(this, new UAirship.OnReadyCallback() {

            @Override
            public void onAirshipReady(UAirship airship) {

                // Enable push
                airship.getPushManager().setPushEnabled(true);

                // Enable user notifications
                airship.getPushManager().setUserNotificationsEnabled(true);

                airship.getLocationManager().setLocationUpdatesEnabled(true);

                // Log the channel ID
                String channelId = UAirship.shared().getPushManager().getChannelId();
                Logger.info("My Application Channel ID: " + channelId);

            }
        });

        // Registers the app's own action as the default for the "deep_link_action" registry entry,
        // so deep links from push messages are handled by SherpaDeepLinkAction.
        SherpaDeepLinkAction deepLinkAction = new SherpaDeepLinkAction();
        ActionRegistry actionRegistry = UAirship.shared().getActionRegistry();
        actionRegistry.getEntry("deep_link_action").setDefaultAction(deepLinkAction);

        // Starts the GPS tracker service. getGPSHelper stays null until that service calls
        // setGPSHelper, and processAlertsAndRequests and the battery receiver dereference it.
        Intent intent = new Intent(this, GPSTracker.class);

        startService(intent);

        this.setupBatteryMonitoring();

        // The dispatch interval defaults to 20 seconds. A setting that does not parse as an
        // integer is caught and keeps that default.
        int googleAnalyticsDispatchInterval = 20;

        try {

            googleAnalyticsDispatchInterval = Integer.parseInt(SettingsHelper.sharedInstance.getSetting("google_analytics_dispatch_interval_in_seconds").toString());


        } catch (NumberFormatException e) {

            e.printStackTrace();

        }

        GAServiceManager.getInstance().setLocalDispatchPeriod(googleAnalyticsDispatchInterval);

        // setDryRun(false) means hits from the tracker are actually sent to Google Analytics.
        GoogleAnalytics.getInstance(this).setDryRun(false);

        // The tracker must be assigned before the trackEvent call below, which sends the launch
        // event through it.
        tracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId_prod));
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(com.google.analytics.tracking.android.Logger.LogLevel.INFO);

        // A default map fragment is created here. Other code can replace it through
        // setSherpaMapFragment.
        this.sherpaMapFragment = new SherpaMapFragment();

        this.trackEvent("appLaunch", "appLaunched", null);

        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);

        // Restores the unseen alert count saved by earlier runs, defaulting to 0 on first launch.
        this.newAlertCount = prefs.getInt("newAlertCount", 0);

        this.processAlertsTimer = new Timer();

        TimerTask processAlertsTask = new ProcessAlertsTask();

        int alertSyncFreq = Integer.valueOf(SettingsHelper.sharedInstance.getSetting("process_alerts_freqency_in_seconds").toString());

        // The first alert pass waits 60 seconds, then repeats every alertSyncFreq seconds on the
        // Timer's own background thread. For example, a setting of 120 gives a period of 120000
        // ms. scheduleAtFixedRate tries to keep that rate, so a late run can be followed quickly
        // by the next.
        this.processAlertsTimer.scheduleAtFixedRate(processAlertsTask, 60000, alertSyncFreq * 1000);

        // Package information is looked up last. getVersionName, getVersionCode and getAppName
        // depend on these fields, and they stay null if the lookup throws NameNotFoundException.
        pm = application.getPackageManager();
        try {
            info = pm.getPackageInfo(application.getPackageName(), 0);
            appInfo = info.applicationInfo;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.checkBatteryLevelTimer = new Timer();

        TimerTask checkBatteryLevelTask = new CheckBatteryLevelTask();

        // The check defaults to every 900 seconds (15 minutes). Only a NullPointerException is
        // caught, which covers a missing setting.
        int batteryLevelDelay = 900;

        try {

            batteryLevelDelay = Integer.valueOf(SettingsHelper.sharedInstance.getSetting("battery_level_check_delay_in_seconds").toString());


        } catch (NullPointerException npe) {

        }

        // The battery task runs immediately (delay 0) and then every batteryLevelDelay seconds;
        // with the default, that is every 900000 ms.
        this.checkBatteryLevelTimer.scheduleAtFixedRate(checkBatteryLevelTask, 0, batteryLevelDelay * 1000);

        //delete old stats files
        if (ParseUser.getCurrentUser() != null) {

            // For a logged-in user, stats files are pruned using the date filter held in the
            // "stats_files_filter_date" setting.
            StatsHelper.sharedInstance.deleteStatsFiles(ParseUtility.sharedInstance.getCurrentUserProfileId(), SettingsHelper.sharedInstance.getSetting("stats_files_filter_date").toString());

        }

        // Both actions arrive at mMessageReceiver, but only "missingSherpaData" triggers any work
        // there.
        IntentFilter filter = new IntentFilter();
        filter.addAction("handsetIdRetrieved");
        filter.addAction("missingSherpaData");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Fetches the profile's email preference from the server and caches it as "YES" or "NO" under
     * receiveEmails. If the server has no settings row, it creates one with receiveEmails true and
     * writes nothing locally, so the next launch checks again.
     */
    public void checkProfileSettings() {

        if (ParseUtility.sharedInstance.canReachServer(false) && ParseUtility.sharedInstance.getCurrentUserProfileId() != null) {

            // The progress indicator is shown before the cloud call and hidden as the first step
            // of the callback, whether the call succeeded or failed.
            getApp().showProgress("");

            HashMap<String, Object> params = new HashMap<>();

            params.put("profileId", ParseUtility.sharedInstance.getCurrentUserProfileId());

            ParseCloud.callFunctionInBackground("getProfileSettings", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {

                    getApp().dismissProgressDialog();

                    if (e == null) {

                        // The cloud function's result is unpacked as a map whose "success" entry
                        // holds a "rows" list of setting maps.
                        HashMap returnMsgObj = (HashMap) o;
                        HashMap success = (HashMap) returnMsgObj.get("success");
                        List<HashMap> settingsArray = (ArrayList) success.get("rows");

                        if (settingsArray.size() == 0) {

                            Profile currentProfile = SherpaApplication.getApp().getDataHelper().retrieveCurrentProfile();

                            if (currentProfile != null) {

                                HashMap<String, Object> params = new HashMap<>();

                                params.put("profileId", ParseUtility.sharedInstance.getCurrentUserProfileId());
                                params.put("userName", currentProfile.getUserName());
                                // The email is taken from the Parse user and updateEmailFlag is
                                // false, so this call only creates the settings row; it does not
                                // change the stored email.
                                params.put("email", ParseUser.getCurrentUser().getEmail());
                                params.put("updateEmailFlag", false);
                                params.put("receiveEmails", true);

                                if (ParseUtility.sharedInstance.canReachServer(false)) {

                                    ParseCloud.callFunctionInBackground("updateProfileSettings", params, new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object o, ParseException e) {

                                        }

                                    });

                                }

                            }

                        } else {

                            // Only the first row is used when the server returns several.
                            HashMap settings = settingsArray.get(0);

                            if (settings != null) {

                                SharedPreferences prefs = getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);
                                SharedPreferences.Editor edit = prefs.edit();

                                // A true receive_emails is saved as "YES" and false as "NO".
                                if (Boolean.parseBoolean(settings.get("receive_emails").toString())) {

                                    edit.putString("receiveEmails", "YES");
                                    edit.commit();

                                } else {

                                    edit.putString("receiveEmails", "NO");
                                    edit.commit();

                                }

                            }

                        }

                    }

                }
            });

        }
    }


    public RecommendationHelper getRecoHelper() {
        return this.recoHelper;
    }

    /**
     * Follows the seasonal trigger profile once per process for a logged-in user. The guard flag
     * is set before the call, so a second call does nothing even while the first request is still
     * running.
     */
    public void checkStatsDataAndTriggerFollow() {

        if (ParseUser.getCurrentUser() != null && !this.statsDataUpdatedAndTriggerProfileChecked) {

            this.statsDataUpdatedAndTriggerProfileChecked = true;

            SherpaApplication.getApp().followTriggerProfile();

        }

    }

    /**
     * synchronized stops two threads from starting the isFollowing check at once. It does not
     * cover the asynchronous callback, which runs later.
     */
    public synchronized void followTriggerProfile() {

        Profile currentProfile = DataHelper.sharedInstance.retrieveCurrentProfile();

        if (currentProfile != null) {

            String triggerProfileId;

            final String triggerProfileIdForParse;
            // Always false here, and passed through as the last argument of
            // executeFollowActionForProfileId.
            final boolean shouldSendImmediately = false;

            String activeSeason = SettingsHelper.sharedInstance.getSetting("season").toString();

            // Any season value other than "summer" (ignoring case) selects the winter trigger
            // profile id.
            if (activeSeason.equalsIgnoreCase("summer")) {

                triggerProfileId = SettingsHelper.sharedInstance.getSetting("summer_trigger_profile_id").toString();

            } else { //winter

                triggerProfileId = SettingsHelper.sharedInstance.getSetting("winter_trigger_profile_id").toString();

            }

            // A final copy is needed because the anonymous callback below can only capture final
            // or effectively final locals.
            triggerProfileIdForParse = triggerProfileId;

            HashMap<String, Object> params = new HashMap<>();

            params.put("originatorProfileId", currentProfile.getProfileObjectId());
            params.put("targetProfileId", triggerProfileId);

            showProgress("Gathering Data...");

            if (ParseUtility.sharedInstance.canReachServer(false)) {

                ParseCloud.callFunctionInBackground("isFollowing", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {

                        try {

                            if (e == null) {

                                // A null result, or a result whose text is "null", means the user
                                // does not follow the trigger profile yet. Only then is the follow
                                // action executed with true as its second argument.
                                if (o == null || o.toString().equalsIgnoreCase("null")) {

                                    DataHelper.sharedInstance.executeFollowActionForProfileId(triggerProfileIdForParse, true, shouldSendImmediately);

                                }

                            }

                            SherpaApplication.this.dismissProgressDialog();

                        } catch (RuntimeException rte) {

                            rte.printStackTrace();

                        }


                    }
                });

            }

        }

    }


    /**
     * Returns true only when the initial terms were accepted and either no accepted text is
     * stored, the stored text equals the latest terms ignoring case and surrounding spaces, or the
     * changed-terms flag is set. Otherwise it shows an alert and returns false. For example,
     * initial acceptance with old stored text and no changed-terms flag returns false.
     */
    public boolean termsAccepted() {

        SherpaApplication app = SherpaApplication.getApp();

        SharedPreferences prefs = app.getSharedPreferences("app_prefs", MODE_PRIVATE);

        String latestTerms = SettingsHelper.sharedInstance.getTextContent("terms").toString().trim();
        String acceptedTerms = prefs.getString("terms_of_service_agreed_to_content", null);

        if (acceptedTerms != null) {

            acceptedTerms = acceptedTerms.trim();

        }

        if (prefs.getBoolean("initial_terms_of_service_accepted", false) && (acceptedTerms == null || latestTerms.equalsIgnoreCase(acceptedTerms) || prefs.getBoolean("changed_terms_of_service_accepted", false))) {

            return true;

        }

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The alert's "Show Terms" button opens the terms screen on the main activity,
                // passing false.
                SherpaApplication.getApp().getMainActivity().showTermsOfService(false);

            }
        };

        SherpaFragment.showAlert("Sherpa App Disabled", "Terms and Conditions must be accepted to enable the Sherpa application.  The 'More' tab above is enabled while the terms are not accepted.", "Show Terms", "Dismiss", okListener, null);


        return false;

    }

    /**
     * Matches the profile type case-insensitively. Any type other than the four listed keeps the
     * "#DEDEDE" default.
     */
    public int getProfileTypeColor(String profileType) {

        int finalColor = Color.parseColor("#DEDEDE");

        if (profileType.equalsIgnoreCase("employee")) {

            finalColor = Color.parseColor("#2bacec");

        } else if (profileType.equalsIgnoreCase("local")) {

            finalColor = Color.parseColor("#f8ce18");

        } else if (profileType.equalsIgnoreCase("sponsor")) {

            finalColor = Color.parseColor("#76e12f");

        } else if (profileType.equalsIgnoreCase("prize")) {

            finalColor = Color.BLACK;

        }

        return finalColor;
    }


    /**
     * An interaction from November to May counts as winter, and one from June to October does
     * not.
     */
    public boolean isWinterMarker(ItemInteraction itemInteraction) {

        boolean winterMarker = false;

        long timestamp = itemInteraction.getTimestamp();

        // The month comes from the device's default time zone. An interaction stamped just after
        // midnight UTC on the first of a month can therefore fall in the previous month locally.
        Calendar markerDate = Calendar.getInstance();
        markerDate.setTimeInMillis(timestamp);

        int monthOfYear = markerDate.get(Calendar.MONTH);

        if (monthOfYear == Calendar.NOVEMBER || monthOfYear == Calendar.DECEMBER || monthOfYear == Calendar.JANUARY || monthOfYear == Calendar.FEBRUARY || monthOfYear == Calendar.MARCH || monthOfYear == Calendar.APRIL || monthOfYear == Calendar.MAY) {

            winterMarker = true;

        }

        return winterMarker;
    }

    public static boolean isAppBackgrounded() {

        return appIsBackgrounded;
    }

    /**
     * Called by activities when they resume. On API 23 and later, all four runtime permissions
     * must be granted before push tags are rebuilt and recommendation data is checked; if any is
     * missing, the permissions screen opens instead.
     */
    public static void activityResumed() {

        appIsBackgrounded = false;

        if (Build.VERSION.SDK_INT > 22) {

            if (SherpaApplication.getApp().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && SherpaApplication.getApp().checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED && SherpaApplication.getApp().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && SherpaApplication.getApp().checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {

                SherpaApplication.addBaseTags(SherpaApplication.getApp());
                SherpaApplication.getApp().checkForRecosData();

            } else {

                Intent permissionActivityIntent = new Intent(SherpaApplication.getApp().getMainActivity(), PermissionsActivity.class);

                // NEW_TASK is required to start an activity from the application context, and
                // CLEAR_TASK removes the existing task's activities so the permissions screen is
                // the only one left.
                permissionActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                SherpaApplication.getApp().startActivity(permissionActivityIntent);

            }

        } else {

            SherpaApplication.addBaseTags(SherpaApplication.getApp());
            SherpaApplication.getApp().checkForRecosData();

        }

    }

    public static void activityPaused() {

        appIsBackgrounded = true;
    }

    /**
     * Releases the ORMLite helper reference and clears the field, so a later getDataHelper call
     * would fetch a new helper. It then takes the tracker service out of the foreground and stops
     * it.
     */
    @Override
    public void onTerminate() {

        super.onTerminate();

        if (dataHelper != null) {

            // release the helper
            OpenHelperManager.releaseHelper();
            dataHelper = null;

        }

        gpsHelper.stopForeground(true);

        Intent naviIntent = new Intent(this, GPSTracker.class);
        stopService(naviIntent);

        gpsHelper = null;

    }

    public void setMainActivity(MainActivity activity) {

        this.mainActivity = activity;

    }

    public MainActivity getMainActivity() {

        return this.mainActivity;
    }


    public ArrayList<Alert> getDelayedAlerts() {

        return this.delayedAlerts;

    }

    public void setGPSHelper(GPSTracker gpsHelper) {

        this.gpsHelper = gpsHelper;
    }

    public GPSTracker getGPSHelper() {

        return this.gpsHelper;
    }

    /**
     * Runs on the alert Timer's thread. In proximity mode without any location fix, the GPS
     * warning is spoken again on every tick until a location update sets
     * hasReceivedLocationUpdate.
     */
    private void processAlertsAndRequests() {

        // getGPSHelper() is set by the tracker service. A RuntimeException thrown by the speech
        // calls is caught, so a failing speech helper does not stop the rest of this pass.
        if (getGPSHelper().locationMode.equalsIgnoreCase("proximity") && !this.hasReceivedLocationUpdate) {

            try {
                getGPSHelper().getSpeechHelper().stop();
                getGPSHelper().speak("Unable to lock onto GPS signal.  Please stop and restart Sherpa Mode.");
            } catch (RuntimeException rte) {

                rte.printStackTrace();

            }


        }

        // The sync steps start only when the server is reachable and a user is logged in. They run
        // in this order, and each remote call inside them completes asynchronously, so their
        // callbacks may finish in any order.
        if (ParseUtility.sharedInstance.canReachServer(false) && ParseUser.getCurrentUser() != null) {

            this.processPendingMarkers();
            this.checkForPendingRequests("NO");
            this.checkAlerts("NO");
            this.processAlerts();
            this.checkForRecosData();

            //processes any stats stored locally
            SharedPreferences prefs = getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);

            // Locally stored stats runs are replayed to the server one at a time. Each preference
            // key holds the run's details as the JSON text processStatsFiles stored.
            ArrayList<String> files = StatsHelper.sharedInstance.retrieveStatsFiles("LOCAL", ParseUtility.sharedInstance.getCurrentUserProfileId(), false);

            for (int i = 0; i < files.size(); i++) {

                String fileNameKey = files.get(i);

                Gson gson = new Gson();
                String fileString = prefs.getString(fileNameKey, null);

                if (fileString != null) {

                    JSONObject runDetails = null;

                    try {

                        runDetails = new JSONObject(fileString);

                        SharedPreferences.Editor editor = prefs.edit();

                        // The stored entry is removed before it is sent. If the server then
                        // refuses the run, processStatsFiles stores it again for a later tick. If
                        // the text is not JSON, the code throws before reaching this line, so the
                        // entry is kept and read again on the next tick.
                        editor.remove(fileNameKey);
                        editor.commit();

                        if (runDetails != null) {

                            StatsHelper.sharedInstance.processStatsFiles(null, runDetails);

                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                }

            }

        }

    }

    /**
     * Refetches the trail matrix when none is loaded or when the last sync is at least
     * seconds_between_recos_data_refresh old. On the very first call the sync time is set to now,
     * so the delta is 0 and only a missing matrix triggers a fetch.
     */
    private void checkForRecosData() {

        final SharedPreferences prefs = getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);

        int recosDataSyncFrequency = Integer.parseInt(SettingsHelper.sharedInstance.getSetting("seconds_between_recos_data_refresh").toString());

        long lastRecosDataSyncTime = prefs.getLong("last_recos_data_sync_time", 0);

        if (lastRecosDataSyncTime == 0) {

            SharedPreferences.Editor edit = prefs.edit();

            edit.putLong("last_recos_data_sync_time", (new Date()).getTime());
            edit.commit();

            lastRecosDataSyncTime = prefs.getLong("last_recos_data_sync_time", 0);

        }

        Date now = new Date();
        long currentTime = now.getTime();
        long delta = currentTime - lastRecosDataSyncTime;

        // delta / 1000 is long division before the float conversion, so partial seconds are
        // dropped; for example 59999 ms gives 59.0.
        float deltaInSeconds = delta / 1000;

        Log.e("SherpaApplication", "checkForRecosData" + " delta in seconds = " + deltaInSeconds);

        if (this.recoHelper.getTrailMatrix() == null || (deltaInSeconds >= recosDataSyncFrequency) || lastRecosDataSyncTime == 0) {

            if (ParseUtility.sharedInstance.canReachServer(false)) {

                HashMap<String, Object> params = new HashMap<>();

                ParseCloud.callFunctionInBackground("getTrailMatrix", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {

                        try {

                            // If the response cannot be unpacked, for example because it has no
                            // success map, the resulting RuntimeException skips the timestamp
                            // update below, so the next tick tries again. An empty rows list keeps
                            // the existing matrix but still records the sync time.
                            HashMap returnMsgObj = (HashMap) o;
                            HashMap success = (HashMap) returnMsgObj.get("success");

                            List<HashMap> trails = (List) success.get("rows");

                            if (e == null) {

                                if (trails.size() > 0) {

                                    SherpaApplication.this.recoHelper.setTrailMatrix(trails);
                                }

                            }

                            SharedPreferences.Editor edit = prefs.edit();

                            edit.putLong("last_recos_data_sync_time", (new Date()).getTime());
                            edit.commit();


                        } catch (RuntimeException rte) {

                            rte.printStackTrace();

                        }

                    }


                });

            }

        }


    }

    /**
     * Passing override "YES" skips the frequency check. The badge shows the number of pending
     * follow requests, and is hidden when there are none.
     */
    private void checkForPendingRequests(String override) {

        // Pending follow requests are checked at most once per
        // pending_requests_sync_frequency_in_seconds, measured from the last completed response.
        // The first-ever call stores now, so its delta is 0.
        final SharedPreferences prefs = getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);

        int pendingRequestsFrequency = Integer.parseInt(SettingsHelper.sharedInstance.getSetting("pending_requests_sync_frequency_in_seconds").toString());

        long lastPendingRequestsCheck = prefs.getLong("last_pending_requests_check", 0);

        if (lastPendingRequestsCheck == 0) {

            SharedPreferences.Editor edit = prefs.edit();

            edit.putLong("last_pending_requests_check", (new Date()).getTime());
            edit.commit();

            lastPendingRequestsCheck = prefs.getLong("last_pending_requests_check", 0);

        }

        Date now = new Date();
        long currentTime = now.getTime();
        long delta = currentTime - lastPendingRequestsCheck;

        float deltaInSeconds = delta / 1000;

        Log.e("SherpaApplication", "checkForPendingRequests" + " delta in seconds = " + deltaInSeconds);

        if (deltaInSeconds >= pendingRequestsFrequency || override.equalsIgnoreCase("YES") || lastPendingRequestsCheck == 0) {

            if (ParseUtility.sharedInstance.canReachServer(false)) {

                HashMap<String, Object> params = new HashMap<>();

                params.put("originatorProfileId", ParseUtility.sharedInstance.getCurrentUserProfileId());
                params.put("profileIdType", "target_profile_id");

                ParseCloud.callFunctionInBackground("retrievePendingFollowRequests", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {

                        try {

                            SharedPreferences.Editor edit = prefs.edit();

                            // The result is cast to a list of request objects. Its size is written
                            // to the "newAlertCount" preference and shown on the More tab badge,
                            // but the in-memory newAlertCount field is left as it is.
                            List<ParseObject> messages = (ArrayList) o;

                            if (e == null) {

                                    edit.putInt("newAlertCount", messages.size());
                                    edit.commit();

                                    View customTabView;
                                    customTabView = SherpaApplication.getApp().getMainActivity().getMoreTab().getCustomView();

                                    final RelativeLayout moreTabAlertIconPanel = (RelativeLayout) customTabView.findViewById(R.id.more_tab_alert_icon_panel);

                                    if (messages.size() > 0) {

                                        moreTabAlertIconPanel.setVisibility(View.VISIBLE);

                                        TextView moreTabAlertCount = (TextView) customTabView.findViewById(R.id.more_tab_alert_count);
                                        moreTabAlertCount.setText(messages.size() + "");

                                    } else {

                                        moreTabAlertIconPanel.setVisibility(View.GONE);

                                    }

                            }

                            // The check time is written even when e is non-null, so a failed
                            // request is not retried until the frequency interval passes again.
                            edit.putLong("last_pending_requests_check", (new Date()).getTime());
                            edit.commit();


                        } catch (RuntimeException rte) {

                            rte.printStackTrace();

                        }

                    }


                });

            }

        }

    }

    /**
     * Uploads locally stored pending markers, but only when the main activity exists, no marker is
     * being dropped, and the server says the profile is active.
     */
    private void processPendingMarkers() {

        final SharedPreferences prefs = getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);

        String profileId = ParseUtility.sharedInstance.getCurrentUserProfileId();
        // The shown-flag key includes the profile id, so the account-disabled alert appears at
        // most once per profile until a later check finds the profile active again and clears the
        // flag.
        final String alertKeyValue = "acctDisabledAlertShown_profile_id-" + profileId;

        if (this.getMainActivity() != null && !this.droppingMarker) {

            if (DataHelper.sharedInstance.pendingMarkersExist()) {

                HashMap<String, Object> params = new HashMap<>();

                params.put("profileId", profileId);

                ParseCloud.callFunctionInBackground("isProfileActive", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        if (e == null) {

                            try {

                                // A non-Boolean result throws a ClassCastException here. That
                                // exception is caught by the outer RuntimeException handler, which
                                // skips both the marker upload and the profile update.
                                Boolean isActive = ((Boolean) o).booleanValue();

                                if (isActive) {

                                    DataHelper.sharedInstance.processPendingMarkers();

                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putBoolean(alertKeyValue, false);
                                    edit.commit();

                                } else {

                                    if (!prefs.getBoolean(alertKeyValue, false)) {

                                        SettingsFragment.showAlert(SettingsHelper.sharedInstance.getSetting("account_disabled_alert_title").toString(), SettingsHelper.sharedInstance.getSetting("account_disabled_alert_message").toString(), null, "Ok", null, null);

                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putBoolean(alertKeyValue, true);
                                        edit.commit();

                                    }

                                }

                                try {

                                    // The server's active state is copied to the local profile row
                                    // on each check, whether the profile is active or not.
                                    Profile currentProfile = DataHelper.sharedInstance.retrieveCurrentProfile();

                                    currentProfile.setActive(isActive);

                                    DataHelper.sharedInstance.getProfileDao().update(currentProfile);

                                } catch (SQLException sqle) {

                                    sqle.printStackTrace();

                                }

                            } catch (RuntimeException rte) {

                                rte.printStackTrace();

                            }

                        }

                    }
                });

            }

        }

    }

    /**
     * Syncs new alerts from the server. The strict > means that with a frequency of 300 the sync
     * runs once the delta reaches 301 whole seconds. sinceDate is the last sync time, so each
     * request asks only for alerts newer than the previous successful pass.
     */
    private void checkAlerts(String override) {

        final SharedPreferences prefs = getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);

        int alertsSyncFrequency = Integer.parseInt(SettingsHelper.sharedInstance.getSetting("alerts_sync_frequency_in_seconds").toString());

        long lastAlertsSyncTime = prefs.getLong("last_alerts_sync_time", 0);

        if (lastAlertsSyncTime == 0) {

            SharedPreferences.Editor edit = prefs.edit();

            edit.putLong("last_alerts_sync_time", (new Date()).getTime());
            edit.commit();

            lastAlertsSyncTime = prefs.getLong("last_alerts_sync_time", 0);

        }

        Date now = new Date();
        long currentTime = now.getTime();
        long delta = currentTime - lastAlertsSyncTime;

        float deltaInSeconds = delta / 1000;

        Log.e("SherpaApplication", "alerts sync delta in seconds = " + deltaInSeconds);

        if (deltaInSeconds > alertsSyncFrequency || override.equalsIgnoreCase("YES") || lastAlertsSyncTime == 0) {

            HashMap<String, Object> params = new HashMap<>();

            params.put("qualifier", "new");

            if (lastAlertsSyncTime == 0) {

                params.put("sinceDate", new Date());

            } else {

                params.put("sinceDate", new Date(lastAlertsSyncTime));

            }

            ParseCloud.callFunctionInBackground("retrieveAlerts", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {

                    try {

                        Log.e("SherpaApplication", "cloud function retrieveAlerts CALLED");

                        SharedPreferences.Editor edit = prefs.edit();

                        List<ParseObject> alerts = (ArrayList) o;

                        if (e == null) {

                            if (alerts.size() > 0) {

                                for (int i = 0; i < alerts.size(); i++) {

                                    ParseObject serverAlert = alerts.get(i);

                                    // An alert is stored only if the user enabled its type. The
                                    // preference key is "general_alert_setting_" plus the type,
                                    // and it defaults to false, so unknown types are skipped.
                                    if (prefs.getBoolean("general_alert_setting_" + serverAlert.getString("type"), false)) {

                                        String serverId = serverAlert.getObjectId();

                                        // Matching by server object id turns repeated syncs of the
                                        // same alert into updates of one local row instead of
                                        // duplicates.
                                        Alert localAlert = DataHelper.sharedInstance.getAlert(serverId);

                                        boolean createRecord = false;

                                        if (localAlert == null) {

                                            createRecord = true;
                                            localAlert = new Alert();

                                            localAlert.setAlertObjectId(serverId);

                                        }

                                        localAlert.setContent(serverAlert.getString("message"));
                                        localAlert.setType(serverAlert.getString("type"));

                                        TimeZone tz = TimeZone.getDefault();
                                        Date now = new Date();

                                        int timeZoneMilliseconds = tz.getOffset(now.getTime());

                                        Date startDate = serverAlert.getDate("start_date");

                                        if (startDate != null) {

                                            // Start and end times are shifted by the device's
                                            // current offset. For example, with an offset of
                                            // -25200000 ms, a start of 15:00 UTC is stored as
                                            // 08:00 UTC.
                                            Date dateInLocalTimezone = new Date(startDate.getTime() + timeZoneMilliseconds);
                                            localAlert.setStartDate(dateInLocalTimezone);

                                        } else {

                                            // A missing date is stored as epoch 0. When both dates
                                            // are 0 the alert is delivered immediately; otherwise
                                            // it is scheduled.
                                            localAlert.setStartDate(new Date(0));

                                        }

                                        Date endDate = serverAlert.getDate("end_date");

                                        if (endDate != null) {

                                            Date dateInLocalTimezone = new Date(endDate.getTime() + timeZoneMilliseconds);
                                            localAlert.setEndDate(dateInLocalTimezone);

                                        } else {

                                            localAlert.setEndDate(new Date(0));

                                        }

                                        if (localAlert.getStartDate().getTime() == 0 && localAlert.getEndDate().getTime() == 0) {

                                            localAlert.setDelivery("immediate");

                                        } else {

                                            localAlert.setDelivery("scheduled");

                                        }

                                        try {

                                            if (createRecord) {

                                                // For a new row, create assigns the generated id,
                                                // which is then copied into alertId and saved with a
                                                // second update. The item interactions that
                                                // processAlerts writes refer to that alertId.
                                                DataHelper.sharedInstance.getAlertDao().create(localAlert);
                                                localAlert.setAlertId(localAlert.getId());
                                                DataHelper.sharedInstance.getAlertDao().update(localAlert);

                                            } else {

                                                DataHelper.sharedInstance.getAlertDao().update(localAlert);

                                            }

                                        } catch (SQLException e1) {

                                            e1.printStackTrace();

                                        }

                                    }


                                }

                                // The stored count is the number of alerts the server returned,
                                // including alerts skipped because their type is disabled.
                                edit.putInt("newAlertCount", alerts.size());
                                edit.commit();

                                View customTabView;
                                customTabView = SherpaApplication.getApp().getMainActivity().getMoreTab().getCustomView();

                                final RelativeLayout moreTabAlertIconPanel = (RelativeLayout) customTabView.findViewById(R.id.more_tab_alert_icon_panel);

                                if (alerts.size() > 0) {

                                    moreTabAlertIconPanel.setVisibility(View.VISIBLE);

                                    TextView moreTabAlertCount = (TextView) customTabView.findViewById(R.id.more_tab_alert_count);
                                    moreTabAlertCount.setText(alerts.size() + "");


                                } else {

                                    moreTabAlertIconPanel.setVisibility(View.GONE);

                                }

                            }

                        }

                        edit.putLong("last_alerts_sync_time", (new Date()).getTime());
                        edit.commit();

                        // The progress dialog is dismissed only while the app is in the
                        // foreground, because dismissProgressDialog posts work to the main
                        // activity's UI thread.
                        if (!appIsBackgrounded) {

                            getApp().dismissProgressDialog();

                        }

                    } catch (RuntimeException e1) {

                        e1.printStackTrace();

                    }

                }


            });

        }

    }

    /**
     * Queues every stored alert that has not been delivered yet and is due. An alert counts as
     * delivered once an "alert" item interaction exists for its id. Alert interactions are then
     * trimmed to the retention limit, and at most one queued alert is played.
     */
    private void processAlerts() {

        Log.i("SherpaApplication", "PROCESSING ALERTS");

        List<Alert> alerts = SherpaApplication.getApp().getDataHelper().getAllAlerts();

        SharedPreferences prefs = getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);

        try {

            Alert alert;

            for (int i = 0; i < alerts.size(); i++) {

                alert = alerts.get(i);

                boolean betweenStartAndEnd = false;

                List<ItemInteraction> alertItems = this.dataHelper.getSpecificAlertItemInteraction(alert.getAlertId());

                if (alertItems.size() == 0) {

                    if (alert.getDelivery().equalsIgnoreCase("scheduled")) {

                        Date now = new Date();

                        GregorianCalendar startCalendar = new GregorianCalendar();
                        startCalendar.setTime(alert.getStartDate());
                        long startInMillis = startCalendar.getTimeInMillis();

                        GregorianCalendar endCalendar = new GregorianCalendar();
                        endCalendar.setTime(alert.getEndDate());
                        long endInMillis = endCalendar.getTimeInMillis();

                        // The window includes the start and excludes the end. With a start of
                        // 10:00 and an end of 12:00, 11:59 is in the window and 12:00 is not. A
                        // scheduled alert whose end stayed at epoch 0 is never in its window.
                        if (now.getTime() >= startInMillis && now.getTime() < endInMillis) {

                            betweenStartAndEnd = true;

                        } else {

                            betweenStartAndEnd = false;

                        }

                    }

                    if (betweenStartAndEnd || alert.getDelivery().equalsIgnoreCase("immediate")) {

                        delayedAlerts.add(alert);
                        newAlertCount++;

                        SharedPreferences.Editor edit = prefs.edit();

                        edit.putInt("newAlertCount", newAlertCount);
                        edit.commit();

                        String itemTypeName = SettingsHelper.sharedInstance.getAlertTypeName(alert.getType());

                        // Recording the interaction here, with the alert id as the item id, is
                        // what stops this alert from being queued again on the next tick.
                        dataHelper.addItemInteraction("alert", "" + alert.getAlertId(), alert.getType(), itemTypeName, itemTypeName, "alert", alert.getContent(), null, null, null);

                    }

                }

            }

            List<ItemInteraction> alertItems = dataHelper.getItemInteractions("alert");

            // The retention limit defaults to 30 when the setting does not parse as an integer.
            int maxAlertsToRetain = 30;

            try {

                maxAlertsToRetain = Integer.parseInt(SettingsHelper.sharedInstance.getSetting("maximum_alerts_to_retain").toString());

            } catch (NumberFormatException e) {

                e.printStackTrace();

            }

            // Trims from the end of the list returned by getItemInteractions until it holds
            // maxAlertsToRetain entries. For example, 33 items with a limit of 30 removes the last
            // three, deleting each one's Alert row when its item id parses as an integer, and
            // always deleting the interaction itself.
            while (alertItems.size() > maxAlertsToRetain) {

                ItemInteraction alertItemInteraction = alertItems.get(alertItems.size() - 1);

                alertItems.remove(alertItemInteraction);

                Alert alertToDelete = null;

                try {

                    alertToDelete = dataHelper.getAlert(Integer.parseInt(alertItemInteraction.getItemId()));

                } catch (NumberFormatException e) {

                }

                if (alertToDelete != null) {

                    dataHelper.deleteAlert(alertToDelete);

                }

                dataHelper.deleteItemInteraction(alertItemInteraction);

            }

            Log.i("SherpaApplication", "calling playDelayedAlert from processAlerts");

            playDelayedAlert();

        } catch (RuntimeException e) {

            e.printStackTrace();

        }

    }

    /**
     * Downloads the snow report XML on a new thread, with a 15-second connect timeout and a
     * 10-second read timeout, and passes the stream to parseXMLAndStoreIt. Any exception is
     * printed and the thread ends.
     */
    public void fetchSnowReport() {

        Thread thread = (new Thread(new Runnable() {

            @Override

            public void run() {

                try {
                    URL url = new URL(SettingsHelper.sharedInstance.getSetting("snow_report_url").toString());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    // Starts the query
                    conn.connect();
                    InputStream stream = conn.getInputStream();

                    SherpaApplication.this.xmlFactoryObject = XmlPullParserFactory.newInstance();

                    XmlPullParser myparser = xmlFactoryObject.newPullParser();

                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the pull parser detect the encoding from the document
                    // itself.
                    myparser.setInput(stream, null);

                    SherpaApplication.this.parseXMLAndStoreIt(myparser);

                    stream.close();

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

        }));

        thread.start();
    }

    /**
     * Walks every parse event and keeps the name from the previous event. The event after the
     * start tag snowReportersUpdate is its text, whose name is null, so getText there returns the
     * summary. processedTagForPosition limits the store to the first match. The switch does
     * nothing; parsingComplete is set to false once the document end is reached without an
     * exception.
     */
    public void parseXMLAndStoreIt(XmlPullParser myParser) {

        int event;

        String name = null;

        String previousTag = null;

        boolean processedTagForPosition = false;

        try {

            event = myParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                previousTag = name;

                name = myParser.getName();

                // the text that follows the snowReportersUpdate tag is the summary
                if (previousTag != null && previousTag.equalsIgnoreCase("snowReportersUpdate") && !processedTagForPosition) {

                    DataHelper.sharedInstance.updateSnowSummary(myParser.getText());

                    processedTagForPosition = true;
                }

                switch (event) {

                    case XmlPullParser.START_TAG:

                        break;

                    case XmlPullParser.END_TAG:

                        break;

                    case XmlPullParser.TEXT:

                        break;

                }

                event = myParser.next();
            }

            parsingComplete = false;

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Rebinds a drawer row in place by handing the adapter the row's existing view. Child indexes
     * count from the first visible row; for example, position 7 with first visible 5 uses child 2.
     * If the row is off screen, getChildAt returns null and the adapter builds a detached view
     * instead.
     */
    public void updateDrawerItemAtPosition(int position) {

        int visiblePosition = drawerListView.getFirstVisiblePosition();

        View view = drawerListView.getChildAt(position - visiblePosition);

        drawerListView.getAdapter().getView(position, view, drawerListView);

    }

    /**
     * Plays at most one queued alert per call, and only while the speech helper is silent.
     * processAlerts calls this once per timer tick, so each tick can play at most one alert from
     * the queue.
     */
    public void playDelayedAlert() {

        if (this.delayedAlerts.size() > 0 && !this.gpsHelper.getSpeechHelper().isSpeaking()) {

            Alert delayedAlert = this.delayedAlerts.get(0);

            this.delayedAlerts.remove(0);

            this.gpsHelper.playSound("alert", delayedAlert);

        }


    }

    /**
     * Shows only the indeterminate progress indicator in the activity's window, on the UI thread;
     * message is not used. There is no call counting, so one dismissProgressDialog call hides it
     * however many times it was shown.
     */
    public void showProgress(final String message) {

        try {

            if (this.mainActivity != null) {

                this.mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        SherpaApplication.this.getMainActivity().setProgressBarIndeterminateVisibility(true);

                    }
                });

            }


        } catch (RuntimeException rte) {

            rte.printStackTrace();


        }


    }

    /**
     * Uses a ProgressDialog that is created once on the main activity and reused. It does nothing
     * while the app is backgrounded, and calling it while the dialog is already showing changes
     * nothing.
     */
    public void showProgress2(final String message) {

        if (!SherpaApplication.isAppBackgrounded()) {

            try {

                if (SherpaApplication.this.getMainActivity() != null) {

                    SherpaApplication.this.getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (SherpaApplication.this.progressDialog == null) {

                                SherpaApplication.this.progressDialog = new ProgressDialog(SherpaApplication.getApp().getMainActivity());

                            }

                            if (!SherpaApplication.this.progressDialog.isShowing()) {

                                SherpaApplication.this.progressDialog.show();
                                // The custom layout and window attributes are set after show,
                                // because the dialog's window content is set up when it is first
                                // shown. dimAmount 0 leaves the screen behind it undimmed, and
                                // touching outside cancels the dialog.
                                SherpaApplication.this.progressDialog.setContentView(R.layout.custom_progress);

                                //now set any attributes after show is called
                                WindowManager.LayoutParams lp = SherpaApplication.this.progressDialog.getWindow().getAttributes();
                                lp.dimAmount = 0.0f;
                                SherpaApplication.this.progressDialog.getWindow().setAttributes(lp);

                                SherpaApplication.this.progressDialog.setIndeterminate(false);
                                SherpaApplication.this.progressDialog.setCanceledOnTouchOutside(true);

                            }


                        }
                    });

                }

            } catch (RuntimeException rte) {

                rte.printStackTrace();

                if (progressDialog != null) {

                    progressDialog.dismiss();

                }

            }

        }

    }

    /**
     * Hides only the indeterminate progress indicator shown by showProgress. The ProgressDialog
     * from showProgress2 is closed by the DismissProgressDialog task instead.
     */
    public void dismissProgressDialog() {

        try {

            if (SherpaApplication.this.mainActivity != null) {

                this.mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        SherpaApplication.this.getMainActivity().setProgressBarIndeterminateVisibility(false);

                    }
                });

            }

        } catch (RuntimeException rte) {

            rte.printStackTrace();

        }

    }

    public void trackCurrentScreen(String screenName) {

        // The "&cd" screen name stays set on the shared tracker, so later hits carry it too until
        // another screen name is set.
        tracker.set("&cd", screenName);
        tracker.send(MapBuilder.createAppView().build());

    }

    public void trackEvent(String event, String action, String label) {

        tracker.send(MapBuilder
                        .createEvent(event,     // Event category (required)
                                action,   // Event action (required)
                                label,          // Event label
                                null)           // Event value
                        .build()
        );

    }

    public static SherpaApplication getApp() {

        return application;
    }

    public static void handleException(Exception e, String className,
                                       String methodName) {

        if (e.getMessage() != null) {

            e.getMessage();

        }

    }

    /**
     * The alert's Reload button asks the GPS tracker to fetch the lifts and trails data again.
     */
    public void showMissingSherpaDataAlert() {

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                SherpaApplication.getApp().getGPSHelper().retrieveLiftsAndTrailsData();

            }

        };

        SherpaFragment.showAlert("Sherpa Mode Data Missing", "Important data for Sherpa mode was not loaded successfully.  Tap the Reload button to retrieve the data.", "Reload", "Cancel", okListener, null);

    }

    /**
     * Registered in onCreate through LocalBroadcastManager for "handsetIdRetrieved" and
     * "missingSherpaData". Only the second action leads to any action here.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("missingSherpaData")) {

                showMissingSherpaDataAlert();

            }

        }
    };

    /**
     * Returns the database helper instance.
     */
    public DataHelper getDataHelper() {

        // When the helper reports a schema upgrade, it is released and fetched again so callers get
        // a fresh connection, and the flag is cleared so this happens only once.
        if (dataHelper == null) {

            // ORMLite's OpenHelperManager counts references, with each getHelper adding one and
            // each releaseHelper removing one. In the upgrade path below, two gets and one release
            // leave exactly one reference held, the same as the normal path.
            dataHelper = OpenHelperManager.getHelper(this, DataHelper.class);

            if (dataHelper.getDatabaseUpgraded()) {

                // release the helper, so the manager builds a new one

                OpenHelperManager.releaseHelper();

                dataHelper = OpenHelperManager.getHelper(this, DataHelper.class);

                dataHelper.setDatabaseUpgraded(false);

            }

        }

        return dataHelper;
    }

    /**
     * Creates the receiver that reads the battery level once per registration
     * and, in proximity mode, announces it (with a recharge message when at or below 20 percent)
     * if "Battery Life" alerts are enabled.
     */

    private void setupBatteryMonitoring() {

        this.batteryLevelReceiver = (new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Unregistering first makes this a one-shot receiver. ACTION_BATTERY_CHANGED is a
                // sticky broadcast, so each registration by CheckBatteryLevelTask immediately
                // delivers the current state once.
                unregisterReceiver(batteryLevelReceiver);

                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = -1;

                if (rawlevel >= 0 && scale > 0) {

                    // The level is converted to a percentage with integer math. For example, a
                    // level of 45 on a scale of 50 gives 90. If either extra is missing, the level
                    // stays -1 and the message reads -1 percent with the recharge text added.
                    level = (rawlevel * 100) / scale;

                }

                String strLevel = "" + level;

                String batteryMessage = null;

                int lowBatteryLevel = 20;

                if (level > lowBatteryLevel) {

                    batteryMessage = "Battery Life is at " + strLevel + " percent";

                } else {

                    batteryMessage = "Battery Life is at " + strLevel + " percent, " + SettingsHelper.sharedInstance.getSetting("recharge_message").toString();

                }

                SharedPreferences prefs = getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);

                // Battery announcements default to enabled, unlike the server alert types in
                // checkAlerts, which default to disabled.
                boolean canPlayBatteryLifeSounds = prefs.getBoolean("general_alert_setting_battery_life", true);

                if (batteryMessage != null) {

                    if (canPlayBatteryLifeSounds) {

                        Log.i("SherpaApplication", batteryMessage);

                        if (SherpaApplication.this.getGPSHelper().locationMode.equalsIgnoreCase("proximity")) {

                            getGPSHelper().playBatteryLevelSound(batteryMessage);

                        }


                    }


                }

            }
        });


    }

    /**
     * Runs on the processAlertsTimer thread, so processAlertsAndRequests and everything it calls
     * synchronously run off the UI thread.
     */
    class ProcessAlertsTask extends TimerTask {

        public void run() {

            Log.e("SherpaApplication", "ProcessAlertsTask");

            SherpaApplication.getApp().processAlertsAndRequests();

        }
    }

    /**
     * Re-registers the one-shot battery receiver on each timer period. The receiver has already
     * unregistered itself after the previous reading.
     */
    class CheckBatteryLevelTask extends TimerTask {

        public void run() {

            IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            SherpaApplication.this.registerReceiver(SherpaApplication.this.batteryLevelReceiver, batteryLevelFilter);

        }
    }

    /**
     * Builds version, OS and device values with dots and spaces replaced by underscores; for
     * example, a version "2.1 beta" becomes "2_1_beta". Keys whose lookup throws are left out and
     * the object built so far is returned.
     */
    public JSONObject getTagsObject() {

        JSONObject tagsObject = new JSONObject();

        try {

            Context context = SherpaApplication.getApp();

            tagsObject.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName.replace(".", "_").replace(" ", "_"));
            tagsObject.put("os", android.os.Build.VERSION.RELEASE.toString().replace(".", "_").replace(" ", "_"));
            tagsObject.put("device", android.os.Build.MODEL.replace(".", "_").replace(" ", "_"));

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        } catch (JSONException je) {

            je.printStackTrace();

        }

        return tagsObject;

    }

    /**
     * setTags replaces the whole tag set, so passing an empty set removes every tag on this
     * device.
     */
    public static void clearPushTags() {

        Set<String> tagList = new HashSet<>();

        UAirship.shared().getPushManager().setTags(tagList);

    }

    /**
     * Uses the same prefixes and underscore rules as the device and OS tags in addBaseTags, joined
     * by a comma and a space.
     */
    public String getModelAndOSDetails() {

        String modelAndOSDetails = "";

        modelAndOSDetails = "device_type_android_phone-" + android.os.Build.MODEL.replace(".", "_").replace(" ", "_") + ", operating_system_android-" + android.os.Build.VERSION.RELEASE.toString().replace(".", "_").replace(" ", "_");

        return modelAndOSDetails;

    }

    /**
     * Rebuilds the device's full push tag set. The version, OS and device tags are always
     * included. A logged-in user adds a profile tag, completed-prize tags and, when session runs
     * exist, one "key_value" tag per season stat; a user who is not logged in gets
     * "profile_id-empty". setTags is called once after the clear.
     */
    public static void addBaseTags(Context context) {

        //REMOVE EXISTING tags first - we regenerate all UA tags each time this method is called
        clearPushTags();

        Set<String> tagList = new HashSet<>();

        try {

            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            tagList.add("app_version_android-" + versionName.replace(".", "_").replace(" ", "_"));

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        }

        tagList.add("operating_system_android-" + android.os.Build.VERSION.RELEASE.toString().replace(".", "_").replace(" ", "_"));
        tagList.add("device_type_android_phone-" + android.os.Build.MODEL.replace(".", "_").replace(" ", "_"));

        if (ParseUser.getCurrentUser() != null) {

            String profileId = ParseUtility.sharedInstance.getCurrentUserProfileId();

            tagList.add("profile_id-" + profileId);

            Set<String> completedPrizesTagList = getTagsForCompletedPrizes();

            if (completedPrizesTagList.size() > 0) {

                tagList.addAll(completedPrizesTagList);

            }

            try {

                ArrayList<GPCollection> stats_records = StatsHelper.sharedInstance.getSessionRuns();

                if (stats_records != null && stats_records.size() > 0) {

                    JSONObject statsData = StatsHelper.sharedInstance.getSeasonStatsForTags();

                    Iterator<String> iter = statsData.keys();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        try {
                            Object value = statsData.get(key);
                            // Each stat becomes key_value; for example, a key k with the value 5
                            // gives "k_5".
                            tagList.add(String.format("%s_%s", key, value));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

            } catch (RuntimeException e) {

                e.printStackTrace();

            }

            UAirship.shared().getPushManager().setTags(tagList);

        } else {

            tagList.add("profile_id-empty");

            UAirship.shared().getPushManager().setTags(tagList);

        }

        for (String tag : tagList) {

            Log.e("SherpaApplication", tag);

        }

    }

    /**
     * setTags replaces the whole set, so afterwards this one tag is the device's only tag until
     * addBaseTags runs again.
     */
    public void addSingleTag(String tag) {

        Set<String> tagList = new HashSet<>();

        tagList.add(tag);

        UAirship.shared().getPushManager().setTags(tagList);

        Log.e("SherpaApplication", " ");
        Log.e("SherpaApplication", "URBAN AIRSHIP SINGLE TAG ADDED:");
        Log.e("SherpaApplication", tag);
        Log.e("SherpaApplication", " ");

    }

    /**
     * Collects one completion tag for each followed profile of type "prize" that passes
     * getTagForCompletedPrize. The closeable iterator is closed after the loop to release its
     * database cursor.
     */
    public static Set<String> getTagsForCompletedPrizes() {

        Set<String> tagList = new HashSet<>();

        Profile profile = DataHelper.sharedInstance.retrieveCurrentProfile();

        if (profile != null) {

            ForeignCollection<Profile> profiles = profile.getFollowingProfiles();

            CloseableIterator<Profile> iterator = profiles.closeableIterator();

            while (iterator.hasNext()) {

                Profile nextProfile = iterator.next();

                if (nextProfile.getProfileType().equalsIgnoreCase("prize")) {

                    String nextPrizeTag = getTagForCompletedPrize(nextProfile.getProfileObjectId());

                    if (nextPrizeTag != null) {

                        tagList.add(nextPrizeTag);

                    }

                }

            }

            try {

                iterator.close();

            } catch (SQLException e) {

                e.printStackTrace();

            }

        }

        return tagList;
    }

    /**
     * Fetches the profile's marker hit count from the URL in the "profile_markers_hit_url"
     * setting, with the profile id appended, on a new thread. It adds "markersHitCount-N" and the
     * private data counts from the cloud function to tagList, then pushes the tags. If "hits" is
     * missing, getString throws JSONException and no tags are sent.
     */
    private static void fetchMarkersHit(final String profileId, final Set<String> tagList) {

        Thread thread = (new Thread(new Runnable() {

            @Override

            public void run() {

                try {

                    URL url = new URL(SettingsHelper.sharedInstance.getSetting("profile_markers_hit_url").toString() + profileId);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    // Starts the query
                    conn.connect();
                    InputStream stream = conn.getInputStream();

                    String data = null;

                    try {

                        // The reader's buffer is only 8 characters. Every line gets a trailing
                        // newline added, which JSON parsing ignores.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 8);

                        StringBuilder sb = new StringBuilder();

                        String line = null;

                        while ((line = reader.readLine()) != null) {

                            sb.append(line + "\n");

                        }

                        data = sb.toString();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {

                        JSONObject jObject = new JSONObject(data);

                        if (jObject != null) {

                            try {

                                String hitCount = jObject.getString("hits");

                                if (hitCount != null) {

                                    tagList.add("markersHitCount-" + hitCount);
                                    StatsHelper.sharedInstance.setMarkersHit(Integer.parseInt(hitCount));

                                } else {

                                    tagList.add("markersHitCount-0");
                                    StatsHelper.sharedInstance.setMarkersHit(0);

                                }

                                HashMap<String, Object> params = new HashMap<>();

                                params.put("profileId", profileId);

                                ParseCloud.callFunctionInBackground("retrievePrivateDataCounts", params, new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object o, ParseException e) {

                                        try {

                                            if (e == null) {

                                                HashMap<String, Integer> map = (HashMap) o;

                                                for (Map.Entry<String, Integer> pair : map.entrySet()) {

                                                    // Each count becomes "key-value"; for example, an
                                                    // entry with key k and value 3 adds "k-3" to the
                                                    // tags pushed next.
                                                    tagList.add(pair.getKey() + "-" + String.valueOf(pair.getValue()));

                                                }

                                                for (String tag : tagList) {

                                                    Log.e("SherpaApplication", tag);

                                                }

                                                UAirship.shared().getPushManager().setTags(tagList);

                                            } else {

                                                //pushes up the tags we already have without the additional msgs counts
                                                UAirship.shared().getPushManager().setTags(tagList);

                                            }

                                        } catch (RuntimeException rte) {

                                            rte.printStackTrace();

                                        }

                                    }
                                });

                            } catch (JSONException je) {

                                je.printStackTrace();

                            } catch (RuntimeException rte) {

                                rte.printStackTrace();

                            }

                        } else {

                            UAirship.shared().getPushManager().setTags(tagList);

                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                    stream.close();

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

        }));

        thread.start();

    }

    /**
     * Returns "completed_prize-<id>_<name>" when there is at least one set, marker and detail and
     * every detail walked has played its audio. Only the first marker set from the iterator is
     * walked, although setsCount counts all sets. For example, 2 markers with 3 played details
     * each gives a tag, with spaces in the name turned into underscores.
     */
    private static String getTagForCompletedPrize(final String prizeProfileId) {

        String returnTag = null;

        Profile profile = DataHelper.sharedInstance.retrieveProfile(prizeProfileId);

        if (profile != null) {

            int setsCount = 0;

            int markersCount = 0;

            int detailsCount = 0;

            // Starts true and is only ever switched to false, so one unplayed detail among those
            // walked blocks the tag.
            boolean markersHitStatus = true; //optimistic initialization

            ForeignCollection<MarkerSet> markerSets = profile.getMarkerSets();

            CloseableIterator<MarkerSet> markerSetsIterator = markerSets.closeableIterator();

            if (markerSets.size() > 0) {

                setsCount += markerSets.size();

                if (markerSetsIterator.hasNext()) {

                    MarkerSet markerSet = markerSetsIterator.next();

                    ForeignCollection<Marker> markers = markerSet.getMarkers();

                    CloseableIterator<Marker> markersIterator = markers.closeableIterator();

                    if (markers.size() > 0) {

                        markersCount += markers.size();

                        while (markersIterator.hasNext()) {

                            Marker marker = markersIterator.next();

                            ForeignCollection<MarkerDetail> markerDetails = marker.getMarkerDetails();

                            CloseableIterator<MarkerDetail> markerDetailsIterator = markerDetails.closeableIterator();

                            if (markerDetails.size() > 0) {

                                detailsCount += markerDetails.size();

                                while (markerDetailsIterator.hasNext()) {

                                    MarkerDetail next = markerDetailsIterator.next();

                                    if (!next.getHasPlayedAudio()) {

                                        markersHitStatus = false;

                                    }

                                }

                                try {

                                    markerDetailsIterator.close();

                                } catch (SQLException e) {

                                    e.printStackTrace();

                                }

                            }

                        }

                        try {

                            markersIterator.close();

                        } catch (SQLException e) {

                            e.printStackTrace();

                        }

                    }

                }

                try {

                    markerSetsIterator.close();

                } catch (SQLException e) {

                    e.printStackTrace();

                }

            }

            if (setsCount >= 1 && markersCount >= 1 && detailsCount >= 1 && markersHitStatus) {

                returnTag = "completed_prize-" + profile.getProfileObjectId() + "_" + profile.getUserName().replace(" ", "_");

            }

        }

        return returnTag;
    }

    /**
     * For a logged-in user, schedules the email-setting fetch 5 seconds out when it was never
     * cached, and refreshes follow requests and followed-profile messages. For every user, it
     * fetches the snow report unless today's date already matches "snow_summary_date".
     */
    public void refreshLoggedinUserAdditionalData() {

        if (ParseUser.getCurrentUser() != null) {

            SharedPreferences prefs = getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);
            String receiveEmails = prefs.getString("receiveEmails", null);

            if (receiveEmails == null) {

                final Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkProfileSettings();
                    }
                }, 5000);

            }

            DataHelper.sharedInstance.refreshPendingFollowRequests();
            DataHelper.sharedInstance.refreshFollowedProfileMessages();

        }

        String existingSnowSummaryDate = getApp().getSharedPreferences("app_prefs", MODE_PRIVATE).getString("snow_summary_date", null);
        Calendar c = Calendar.getInstance();
        int currentDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        // Calendar months count from 0, so 1 is added. The key has no zero padding and takes the
        // form month_day_year.
        int currentMonth = c.get(Calendar.MONTH) + 1;
        int currentYear = c.get(Calendar.YEAR);
        String currentDate = currentMonth + "_" + currentDayOfMonth + "_" + currentYear;

        if (existingSnowSummaryDate == null || !existingSnowSummaryDate.equalsIgnoreCase(currentDate)) {

            this.fetchSnowReport();

        }

    }

    /**
     * Shows the progress indicator, then hands the logout work to LogoutTask, which runs
     * asynchronously.
     */
    public void logoutAndCleanUp() {

        SherpaApplication.getApp().showProgress("Logging out...");

        LogoutTask logoutTask = new LogoutTask();
        logoutTask.execute();

    }

    /**
     * Dismisses the shared ProgressDialog in onPostExecute, which AsyncTask runs on the UI thread
     * after the empty background step finishes.
     */
    private class DismissProgressDialog extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            if (SherpaApplication.this.progressDialog != null) {

                getApp().progressDialog.dismiss();

            }


        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

    }
}
