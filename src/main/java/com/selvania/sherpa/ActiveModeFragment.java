/*
 * Drives the live tracking screen: it starts the GPS helper, listens for local "runEvent"
 * broadcasts, groups location fixes into runs, speaks run and session summaries and keeps the
 * on-screen totals current. onStart either calls handleStartUp at once or first reloads marker
 * data in GetDataTask. handleStartUp starts GPS, and once per fragment setupForStats registers the
 * broadcast receiver and starts a one-second timer. Each broadcast goes to handleRunEvent, which
 * builds GPCollection, GPTrack and GPTrackSegment objects held in sessionRuns and the current*
 * fields, then refreshes labels through updateCurrentStats. An end_session event, sent from the
 * close dialog, speaks a session summary, stops GPS and pops the fragment.
 */
package com.selvania.sherpa;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Marker;
import com.selvania.sherpa.data.Profile;
import com.selvania.sherpa.geopathbuilder.GPCollection;
import com.selvania.sherpa.geopathbuilder.GPTrack;
import com.selvania.sherpa.geopathbuilder.GPTrackPoint;
import com.selvania.sherpa.geopathbuilder.GPTrackSegment;
import com.selvania.sherpa.geopathbuilder.LocationCoordinate2D;
import com.selvania.sherpa.recos.RecommendationsFragment;
import com.selvania.sherpa.statistics.StatsHelper;
import com.parse.ParseUser;

import de.minonor.persistentfragmenttabs.tabsframework.AbstractTabStackNavigationActivity;
import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.codechimp.apprater.AppRater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs and labels are changed on the main thread: local broadcasts, dialog clicks and async-task
 * callbacks arrive there, and the timer thread hands its one label update over with runOnUiThread.
 */
public class ActiveModeFragment extends SherpaFragment {
	
	/************************ GUI iVars******************************/
	
	RelativeLayout containerView;

	/**
	 * Looked up and shown only when a Parse user is logged in; otherwise this stays null.
	 */
	RelativeLayout recosButton;
	
	/**
	 * Its suffix is set once in setupForStats to match the metric or imperial stats setting.
	 */
	TextView speedUnitLabel;
	
	/**
	 * Shows the speed from the latest location_update, converted to the chosen unit.
	 */
	TextView speedLabel;
	
	TextView maxSpeedLabel;
	
	TextView avgSpeedLabel;
	
	TextView verticalUnitLabel;
	
	TextView ascentLabel;
	
	TextView descentLabel;
	
	TextView numberOfRunsLabel;
	
	TextView runsLabel;
	
	/**
	 * Shows the summed duration of every run in sessionRuns, including one still in progress.
	 */
	TextView skiTimeLabel;

	/**
	 * Updated every second by the session timer with the time since startSessionTime.
	 */
	TextView sherpaTimeLabel;
	
	TextView distanceUnitLabel;
	
	TextView distanceLabel;
	
	TextView altitudeUnitLabel;
	
	TextView currentAltitudeLabel;
    
    TextView minAltitudeLabel;
    
    TextView maxAltitudeLabel;
   
    TextView latitudeLabel;
    
    TextView longitudeLabel;
    
    ImageButton closeButton;
    
	/*************************************************************/

	/************************* Runtime iVars *******************************/
    
    long startSessionTime;
    
    /**
     * One GPCollection per run, appended when the run starts in handleLiftEvent, so the last entry
     * can be a run still being skied; end_session drops that entry if it never finished. Each
     * entry holds a single GPTrack at index 0, which the totals loops rely on.
     */
    ArrayList<GPCollection> sessionRuns = new ArrayList<GPCollection>();
    
    /**
     * Latest location values are kept as text and parsed again in updateCurrentStats, so they must
     * always hold a parseable number; setupForStats resets them to zero.
     */
    String latestLatitude = "0.0";
    
    String latestLongitude = "0.0";
    
    String latestSpeed = "0.0";
    
    String latestAltitude = "0.0";
    
    /**
     * Created by startSessionTimer and so still null until setupForStats runs, which is why
     * onDestroy checks statsInitialized before cancelling it.
     */
    Timer sessionTimer;
    
    /**
     * True from a trail_start until the matching trail_end; while true, location updates become
     * track points and a lift_load does not start a new run.
     */
    boolean runInProgress;
    
    /**
     * Run being built; null before the first lift or trail event of a run and again after
     * trail_end. Its presence also decides whether updateCurrentStats leaves the last entry of
     * sessionRuns out of the run count.
     */
    GPCollection currentRun;
    
    /**
     * The only track of currentRun; each new trail adds a segment to it.
     */
    GPTrack currentTrack;
    
    /**
     * Segment that receives points; replaced on each new trail_start, which always happens before
     * addTrackPoint can be reached.
     */
    GPTrackSegment currentTrackSegment;
    
    /**
     * Marker looked up by id on the latest trail_start.
     */
    Marker latestMarker;
    
    /**
     * Set when no markers exist at start-up; it turns handleShutdown into a no-op because nothing
     * was registered or started on that path.
     */
    boolean noMarkersFound = false;
    
    /**
     * Guards setupForStats so the receiver and timer are created once per fragment instance.
     */
    boolean statsInitialized = false;
    
    boolean gpsLockErrorShown = false;
    
    boolean testMode = false;
    
    /**
     * Run start in whole seconds since the epoch, reset on each lift; trail_end subtracts it from
     * the current second to get the spoken duration.
     */
    long currentRunStartTime;
        
    /**
     * False from the moment a run is started or a lift is unloaded until trail_end; end_session
     * removes currentRun from sessionRuns while it is false. setupForStats starts it as true, so a
     * session with no runs removes nothing.
     */
    boolean currentRunCompleted;
    
    /**
     * Elevation reported by the lift_load that started the run; reset to 0 at trail_end.
     */
    double liftLoadElevation;

    Profile currentProfile;
    
    String currentTrailName;
        
    /**
     * Trail of the last finished run, cleared again by a lift_prompt event.
     */
    String previousTrailName;
    
    String currentLiftName;
    
    /**
     * Trail names of the current run joined by dashes, rebuilt from empty on every lift;
     * currentTrailRouteIds keeps the trail ids in the same order.
     */
    String currentTrailRoute;
    
    String currentTrailRouteIds;

    /**
     * Mirrors the GPS helper's mode for this fragment: "idle" from onCreateView, "proximity" after
     * handleStartUp. onStart compares the two to tell a fresh view on an already running session
     * from a cold start.
     */
    String locationMode;

    /************************* Runtime iVars *******************************/
    
    // factory
    
	public static SherlockFragment newInstance(Context c) {
        // The context is stored statically on SherpaFragment before the fragment itself is
        // created.
        SherpaFragment.setContext(c);
        
	    SherpaFragment f = new ActiveModeFragment();
	    	    
		return f;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_main_active, container, false);

    	containerView = (RelativeLayout)rootView;
    	
        // Reset on every new view so the check in onStart can tell whether this view has started
        // tracking yet.
        locationMode = "idle";
        
        currentProfile = DataHelper.sharedInstance.retrieveCurrentProfile();
        
        speedUnitLabel = (TextView)rootView.findViewById(R.id.speed_unit_label);
        
        speedLabel = (TextView)rootView.findViewById(R.id.current_speed_value);
        
        maxSpeedLabel = (TextView)rootView.findViewById(R.id.max_speed_value);
        
        avgSpeedLabel = (TextView)rootView.findViewById(R.id.avg_speed_value);
        
        verticalUnitLabel = (TextView)rootView.findViewById(R.id.vertical_unit_label);
        
        ascentLabel = (TextView)rootView.findViewById(R.id.ascent_value);
        
        descentLabel = (TextView)rootView.findViewById(R.id.descent_value);
        
        numberOfRunsLabel = (TextView)rootView.findViewById(R.id.runs_label);
        
        runsLabel = (TextView)rootView.findViewById(R.id.runs_value);
        skiTimeLabel = (TextView)rootView.findViewById(R.id.run_time_value);
        
        sherpaTimeLabel = (TextView)rootView.findViewById(R.id.sherpa_time_value);

        distanceUnitLabel = (TextView)rootView.findViewById(R.id.distance_unit_label);

        distanceLabel = (TextView)rootView.findViewById(R.id.distance_value);
        
        altitudeUnitLabel = (TextView)rootView.findViewById(R.id.altitude_unit_label);
        
        currentAltitudeLabel = (TextView)rootView.findViewById(R.id.current_altitude_value);
        
        minAltitudeLabel = (TextView)rootView.findViewById(R.id.min_altitude_value);
        
        maxAltitudeLabel = (TextView)rootView.findViewById(R.id.max_altitude_value);
        
        latitudeLabel = (TextView)rootView.findViewById(R.id.latitude_value);
        
        longitudeLabel = (TextView)rootView.findViewById(R.id.longitude_value);
        
        closeButton = (ImageButton)rootView.findViewById(R.id.close_button);

        // Confirming does not stop tracking directly: it silences current speech and broadcasts
        // end_session, so shutdown runs through handleRunEvent like any other run event.
        closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The dialog is built on the main activity held by the application rather than on
				// this fragment's context.
				AlertDialog.Builder ad = new AlertDialog.Builder(SherpaApplication.getApp().getMainActivity());
				
	        	ad.setTitle("Exit Sherpa Mode?"); 
	        	
	        	ad.setIcon(android.R.drawable.ic_dialog_alert);
	        	
	            ad.setMessage("Are you sure you want to exit Sherpa mode?");
	            
	            ad.setPositiveButton("YES", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	// Stops any announcement still playing before the session is ended.
	                	if (SherpaApplication.getApp().getGPSHelper().getSpeechHelper().isSpeaking()) {
	                        SherpaApplication.getApp().getGPSHelper().getSpeechHelper().stop(); 
	                	}

	                    Intent intent = new Intent("runEvent");
	                    
	                    intent.putExtra("type", "end_session");
	                    
	                    // A local broadcast only reaches receivers in this process;
	                    // mMessageReceiver gets it only after setupForStats has registered it.
	                    LocalBroadcastManager.getInstance(SherpaApplication.getApp()).sendBroadcast(intent);	                    
	                }
	            });
	            
	            ad.setNegativeButton("NO", null);
	            
	            // show() can throw if the activity can no longer host a dialog; the exception is
	            // only logged.
	            try {
	                ad.show();  
	            } catch (RuntimeException  e){
	                Log.e("ActiveModeFragment","EXCEPTION: " + e.getMessage());
	            }
			}
        });
        
        // Recommendations need a logged-in Parse user; otherwise the panel keeps the visibility
        // its layout gives it.
        if (ParseUser.getCurrentUser() != null) {
            recosButton = (RelativeLayout)rootView.findViewById(R.id.recos_button_panel);

            recosButton.setVisibility(View.VISIBLE);
            
            recosButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
		            // The recommendations screen is pushed onto the stack of the tab currently
		            // shown, so going back returns here.
		            TabInfo tab = SherpaApplication.getApp().getMainActivity().getCurrentTabInfo();
		            
    		        SherlockFragment fragment = RecommendationsFragment.newInstance(SherpaApplication.getApp());

    		        SherpaApplication.getApp().getMainActivity().pushFragment(tab, fragment);
    			}
	        });

        }
        
        setViewHeight();
        
        return rootView;
        
    }
    
    /**
     * Measures the status and title bars from the visible window frame and logs them, then sets
     * the root layout's height to the full display height in pixels. The cast assumes the root was
     * inflated into a LinearLayout parent; with other layout params it throws ClassCastException.
     */
    private void setViewHeight() {
    	Rect rectgle= new Rect();
    	Window window= getActivity().getWindow();
    	window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

    	int StatusBarHeight= rectgle.top;
    	int contentViewTop= window.findViewById(android.R.id.content).getTop();
    	// The title bar height is the gap between the visible frame top and the content view top,
    	// e.g. a frame top of 50 and a content top of 146 give 96.
    	int TitleBarHeight= contentViewTop - StatusBarHeight;

    	Log.i("MY", "titleHeight = "+ TitleBarHeight +" statusHeight = "+ StatusBarHeight + " contentViewTop = "+contentViewTop);
    	DisplayMetrics displayMetrics = new DisplayMetrics();
    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    	int height = displayMetrics.heightPixels;
    	int width =  displayMetrics.widthPixels;

    	Log.i("MY", "Actual Screen Height = "+height+" Width = "+width);

    	int dummy_height = height - (TitleBarHeight + StatusBarHeight);

    	Log.i("MY", "Layout Height = "+dummy_height);

    	LinearLayout.LayoutParams LayoutParams = (LinearLayout.LayoutParams) containerView.getLayoutParams();
    	LayoutParams.height = height;

    	containerView.setLayoutParams(LayoutParams);
    }
    
    /**
     * Stops tracking: unregisters the run receiver, returns the GPS helper and this fragment to
     * idle, stops GPS and the helper's foreground state, and requests a server stats update when a
     * user is logged in and the server can be reached. The whole body is skipped after the
     * no-markers start-up, where none of this was started.
     */
    private void handleShutdown() {
        if (noMarkersFound == false) {
        	
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

            // Both the helper and this fragment go back to idle, so a later onStart takes the full
            // start path through GetDataTask.
            SherpaApplication.getApp().getGPSHelper().locationMode = "idle";
            
            locationMode = "idle";
            
            SherpaApplication.getApp().getGPSHelper().stopUsingGPS();
            
            SherpaApplication.getApp().getGPSHelper().stopForeground(true);

            if (ParseUser.getCurrentUser() != null &&
            		ParseUtility.sharedInstance.canReachServer(false) == true) {
                StatsHelper.sharedInstance.updateStatsData("updateServerStats");
            }
        }
    }
    
    /**
     * Begins the session once marker data is present: with no markers it only alerts and offers to
     * leave; otherwise it starts GPS, speaks a start-up line and enables stats. The spoken line is
     * chosen from the helper's mode before it is set to proximity below, so a session that was
     * already running hears the still-active message instead of the start-up one.
     */
    private void handleStartUp() {
    	
        if (SherpaApplication.getApp().getGPSHelper().getMarkerData().size() == 0) {
        	
            noMarkersFound = true;
            
            // OK leaves the screen; the handleShutdown call returns at once here because
            // noMarkersFound is already true.
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
                    handleShutdown();
                    
        			((AbstractTabStackNavigationActivity) ActiveModeFragment.this.getActivity()).popFragment();
    			
                }
            };

            SherpaFragment.showAlert("No Audibles to Play", 
                                      "In Settings, make sure you have some audible alerts selected or try resetting audible audio (Refresh Audibles).", 
                                      "OK", 
                                      null, 
                                      positiveListener, 
                                      null);
            
            SherpaApplication.getApp().trackEvent("noMarkersToPlayAlert", "shown", "homeScreen");
            
        } else {        	
            // The helper is put in the foreground, and its lift-prompt flag and last triggered
            // marker are cleared before GPS starts.
            SherpaApplication.getApp().getGPSHelper().putInForeground();
            
            SherpaApplication.getApp().getGPSHelper().liftPromptInProcess = false;
            
            SherpaApplication.getApp().getGPSHelper().lastTriggerMarkerId = null;
            
            SherpaApplication.getApp().getGPSHelper().startUsingGPS();
            
            String startUpMessage = SettingsHelper.sharedInstance.getSetting("active_mode_delay_message").toString();

            SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            
            // A stored snow summary, if present, is appended to the start-up message after a
            // period.
            String snowSummary = prefs.getString("snow_summary", null);
            
            if (SherpaApplication.getApp().getGPSHelper().locationMode.equalsIgnoreCase("proximity")) {
            	String stillActiveMessage = SettingsHelper.sharedInstance.getSetting("sherpa_still_active_message").toString();
            	
                SherpaApplication.getApp().getGPSHelper().speak(stillActiveMessage);
            	
            } else if (snowSummary != null) {
                SherpaApplication.getApp().getGPSHelper().speak(startUpMessage + ". " + snowSummary);
            } else {
                SherpaApplication.getApp().getGPSHelper().speak(startUpMessage);
            }

            SherpaApplication.getApp().getGPSHelper().locationMode = "proximity";
            
            locationMode = "proximity";
            
            Time now = new Time();
            
            now.setToNow();
            
            SherpaApplication.getApp().getGPSHelper().activeModeAliveTime = now;
            
            // Only the first start-up of this fragment instance sets up stats; later start-ups
            // keep the existing receiver and timer.
            if (statsInitialized == false) {
                setupForStats();
            }
        }
    }
    
    /**
     * Chooses between a quick resume and a full start. If the helper is already in proximity mode
     * while this view is still idle, handleStartUp runs at once with the markers the helper holds;
     * otherwise GetDataTask reloads markers off the main thread, with a progress dialog only while
     * the app is in the foreground. Labels are refreshed at the end either way, showing zero
     * values before any event arrives.
     */
    public void onStart() {
        super.onStart();
        
        getActivity().getActionBar().hide();
        
        Log.e("ActiveModeFragment", "onStart");
        
        try {
            if (SherpaApplication.getApp().getGPSHelper().locationMode.equalsIgnoreCase("proximity") &&
              		  locationMode.equalsIgnoreCase("idle")) {
              	handleStartUp();
              	
            } else {
              	if (SherpaApplication.isAppBackgrounded() == false) {
              		SherpaApplication.getApp().showProgress("Initializing Sherpa Mode...");
              	}
              	
            	new GetDataTask().execute();
            }
            
        } catch (RuntimeException e) {
        	e.printStackTrace();
        }
        
        updateCurrentStats(true);
    }
    
    public void onStop() {
    	super.onStop();
    	
    	Log.e("ActiveModeFragment", "onStop");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // The session goes on in the GPS helper without this fragment. A new one registers its
        // own receiver and timer when it starts.
        if (statsInitialized == true) {
            // Guarded by statsInitialized because sessionTimer only exists once setupForStats has
            // run; without that check stopSessionTimer would call cancel on null.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
            
            stopSessionTimer();
        }
    }
        
    /**
     * Switches the screen into tracking: registers mMessageReceiver for runEvent broadcasts,
     * resets run state and the latest location values, starts the one-second timer, sets unit
     * suffixes and, for a logged-out user, hides the tracked-stat labels and shows an alert while
     * the app is in the foreground.
     */
    private void setupForStats() {
        statsInitialized = true;

    	/***************** Setup notification listeners *******************/
    	
        IntentFilter filter = new IntentFilter();
        
        filter.addAction("runEvent");
        
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
          								  filter);
        
        /****************** Initialize to reset values *********************/        
        
        currentRunCompleted = true;
       
        runInProgress = false;
        
        // Cleared here; handleRunEvent sets it again on the first location_update of the session.
        SherpaApplication.getApp().setHasReceivedLocationUpdate(false);
        
        // Starting the timer also sets startSessionTime, the base for the session clock and for
        // checkGPSLock.
        startSessionTimer();
        
        latestLatitude = "0";
        
        latestLongitude = "0";
        
        latestAltitude = "0";
        
        latestSpeed = "0.0";

        updateCurrentStats(true);
    	
        /***************** Reset holding iVars ******************************/
        
        currentRun = null;
        
        currentTrailName = null;
        
        /********************* Setup UI for Stats Mode **********************/
        
        if (StatsHelper.sharedInstance.isStatsMeasurementMetric() == true) {
        	speedUnitLabel.setText("/KPH");
        	verticalUnitLabel.setText("/M");
        	distanceUnitLabel.setText("/KM");
            altitudeUnitLabel.setText("/M");
        } else {
        	speedUnitLabel.setText("/MPH");
        	verticalUnitLabel.setText("/FT");
        	distanceUnitLabel.setText("/MI");
            altitudeUnitLabel.setText("/FT");
        }
        
        // Without a logged-in user, current speed, current altitude, position and the session
        // clock stay visible while the tracked totals are hidden.
        if (ParseUser.getCurrentUser() == null) {
            maxSpeedLabel.setVisibility(View.INVISIBLE);
            avgSpeedLabel.setVisibility(View.INVISIBLE);
            descentLabel.setVisibility(View.INVISIBLE);
            ascentLabel.setVisibility(View.INVISIBLE);
            runsLabel.setVisibility(View.INVISIBLE);
            distanceLabel.setVisibility(View.INVISIBLE);
            minAltitudeLabel.setVisibility(View.INVISIBLE);
            maxAltitudeLabel.setVisibility(View.INVISIBLE);
            skiTimeLabel.setVisibility(View.INVISIBLE);
            verticalUnitLabel.setVisibility(View.INVISIBLE);
            distanceUnitLabel.setVisibility(View.INVISIBLE);
            
            if (SherpaApplication.isAppBackgrounded() == false) {
	            SherpaFragment.showAlert("Log in for More Stats", 
	                                      "You must be logged in to track your activity on the mountain.", 
	                                      "Ok", 
	                                      null, 
	                                      null, 
	                                      null);
            }
        }
    }
    
    // receive run events
    
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The filter only admits runEvent, so this check matches every delivery;
        	// LocalBroadcastManager delivers on the main thread, so handleRunEvent can update
        	// views directly.
        	if (intent.getAction().equalsIgnoreCase("runEvent")) {
        		Log.e("MainFragment", intent.getAction());
        		
            	handleRunEvent(intent);
        	}
        }
    };
    
    /************************************** Test Code *******************************************/    
    
    private void callDelayedEvent(Intent intent, int delaytime) {
       // The Handler binds to the calling thread's Looper, so this must be called from a thread
       // that has one, such as the main thread; the intent is broadcast locally after delaytime
       // milliseconds.
       Handler handler = new Handler();
       handler.postDelayed(new Runnable() {
               public void run() {
            	   LocalBroadcastManager.getInstance(SherpaApplication.getApp()).sendBroadcast(intent);               }
              }, delaytime);
    }
    
    /**
     * Replays a fixed event sequence through the same broadcast path real GPS events take: lift
     * load at 2 s, unload at 4 s, a first trail at 8 s, three location updates one second apart
     * with elevation falling by 100 each, a second trail at 12 s, three more updates from 14 s,
     * and trail_end at 16 s.
     */
    public void runSimulation() {    	
        Intent liftLoadIntent = new Intent("runEvent");
        
        liftLoadIntent.putExtra("type", "lift_load");
        liftLoadIntent.putExtra("name", "American Eagle Lift");
        liftLoadIntent.putExtra("latitude", 39.47475704d);
        liftLoadIntent.putExtra("longitude", -106.17035338d);
        liftLoadIntent.putExtra("elevation", 3542d);
        liftLoadIntent.putExtra("speed", 2.63f);
        liftLoadIntent.putExtra("course", 221.6f);
      
        // Every delay is measured from this call, not from the previous event.
        callDelayedEvent(liftLoadIntent, 2000);

        Intent liftUnloadIntent = new Intent("runEvent");
        
        liftUnloadIntent.putExtra("type", "lift_unload");
        liftUnloadIntent.putExtra("name", "American Eagle Lift");
        liftUnloadIntent.putExtra("latitude", 39.47475141d);
        liftUnloadIntent.putExtra("longitude", -106.17037045d);
        liftUnloadIntent.putExtra("elevation", 3942d);
        liftUnloadIntent.putExtra("speed", 2.63f);
        liftUnloadIntent.putExtra("course", 221.6f);
      
        callDelayedEvent(liftUnloadIntent, 4000);
        
        Intent firstTrailStartIntent = new Intent("runEvent");
        
        firstTrailStartIntent.putExtra("type", "trail_start");
        firstTrailStartIntent.putExtra("name", "Main Vein");
        firstTrailStartIntent.putExtra("markerObjectId", "ABzbz5GSHc");
        firstTrailStartIntent.putExtra("latitude", 39.47474596d);
        firstTrailStartIntent.putExtra("longitude", -106.17038825d);
        firstTrailStartIntent.putExtra("elevation", 3842d);
        firstTrailStartIntent.putExtra("speed", 2.63f);
        firstTrailStartIntent.putExtra("course", 221.6f);
        
        callDelayedEvent(firstTrailStartIntent, 8000);

        Intent locationIntent1 = new Intent("runEvent");
       
        locationIntent1.putExtra("type", "location_update");
        locationIntent1.putExtra("latitude", 39.47474596d);
        locationIntent1.putExtra("longitude", -106.17038825d);
        locationIntent1.putExtra("elevation", 3742d);
        locationIntent1.putExtra("speed", 2.63f);
        locationIntent1.putExtra("course", 221.6f);
      
        callDelayedEvent(locationIntent1, 9000);

        
        Intent locationIntent2 = new Intent("runEvent");
        
        locationIntent2.putExtra("type", "location_update");
        locationIntent2.putExtra("latitude", 39.47474596d);
        locationIntent2.putExtra("longitude", -106.17038825d);
        locationIntent2.putExtra("elevation", 3642d);
        locationIntent2.putExtra("speed", 2.63f);
        locationIntent2.putExtra("course", 221.6f);
      
        callDelayedEvent(locationIntent2, 10000);

        
        Intent locationIntent3 = new Intent("runEvent");
        
        locationIntent3.putExtra("type", "location_update");
        locationIntent3.putExtra("latitude", 39.47474596d);
        locationIntent3.putExtra("longitude", -106.17038825d);
        locationIntent3.putExtra("elevation", 3542d);
        locationIntent3.putExtra("speed", 2.63f);
        locationIntent3.putExtra("course", 221.6f);
      
        callDelayedEvent(locationIntent3, 11000);
        
        Intent secondTrailStartIntent = new Intent("runEvent");
        
        secondTrailStartIntent.putExtra("type", "trail_start");
        secondTrailStartIntent.putExtra("name", "Frank's Fave");
        secondTrailStartIntent.putExtra("markerObjectId", "GP3IJDYpK5");
        secondTrailStartIntent.putExtra("latitude", 39.47474596d);
        secondTrailStartIntent.putExtra("longitude", -106.17038825d);
        secondTrailStartIntent.putExtra("elevation", 3442d);
        secondTrailStartIntent.putExtra("speed", 2.63f);
        secondTrailStartIntent.putExtra("course", 221.6f);
        
        callDelayedEvent(secondTrailStartIntent, 12000);


        Intent locationIntent4 = new Intent("runEvent");
        
        locationIntent4.putExtra("type", "location_update");
        locationIntent4.putExtra("latitude", 39.47474596d);
        locationIntent4.putExtra("longitude", -106.17038825d);
        locationIntent4.putExtra("elevation", 3342d);
        locationIntent4.putExtra("speed", 2.63f);
        locationIntent4.putExtra("course", 221.6f);
      
        callDelayedEvent(locationIntent4, 14000);
        
        
        Intent locationIntent5 = new Intent("runEvent");
        
        locationIntent5.putExtra("type", "location_update");
        locationIntent5.putExtra("latitude", 39.47474596d);
        locationIntent5.putExtra("longitude", -106.17038825d);
        locationIntent5.putExtra("elevation", 3242d);
        locationIntent5.putExtra("speed", 2.63f);
        locationIntent5.putExtra("course", 221.6f);
      
        callDelayedEvent(locationIntent5, 15000);
        
        
        Intent locationIntent6 = new Intent("runEvent");
        
        locationIntent6.putExtra("type", "location_update");
        locationIntent6.putExtra("latitude", 39.47474596d);
        locationIntent6.putExtra("longitude", -106.17038825d);
        locationIntent6.putExtra("elevation", 3142d);
        locationIntent6.putExtra("speed", 2.63f);
        locationIntent6.putExtra("course", 221.6f);
      
        callDelayedEvent(locationIntent6, 16000);
        
        Intent trailEndIntent = new Intent("runEvent");
        
        trailEndIntent.putExtra("type", "trail_end");
      
        // Shares the 16000 ms delay of the last location update, but is queued after it on the
        // same main Looper, so that point is added to the run before trail_end closes it.
        callDelayedEvent(trailEndIntent, 16000);
    }
    
    
    /************************************* GPS Helpers ******************************************/
    
    private void checkGPSLock() {
        // Elapsed time is in milliseconds since startSessionTime, so 10000 means ten seconds into
        // the session.
        Date currentDate = new Date();
        
        long timeSinceStart = (currentDate.getTime() - startSessionTime);
        
        if (gpsLockErrorShown == false && timeSinceStart > 10000
                && SherpaApplication.getApp().getGPSHelper().getLatestLocation() == null) {
        }
        
        gpsLockErrorShown = true;
        
        try {
            // The toast and dialog must be shown on the UI thread; if the fragment has no activity
            // the resulting exception is caught and printed.
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(SherpaApplication.getApp(), "Unable to lock onto GPS signal.  Please stop and restart Sherpa Mode.", Toast.LENGTH_LONG).show();
                    SherpaFragment.showAlert("No GPS Lock", "Unable to lock onto GPS signal.  Please stop and restart Sherpa Mode.", "Ok", null, null, null);
                }
            });
            
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    
    /************************************ Timer Actions *****************************************/
    
    private void startSessionTimer() {
        // The start moment is taken before scheduling because the first tick runs immediately and
        // should show zero.
        startSessionTime = (new Date()).getTime();
        
        sessionTimer = new Timer();
        
        TimerTask updateSessionTimeTask = new UpdateSessionTimeTask();
        
        // Fixed-rate scheduling keeps ticks on one-second steps from the start even if one runs
        // late; each tick runs on the Timer's own thread, not the main thread.
        sessionTimer.scheduleAtFixedRate(updateSessionTimeTask, 0, 1000);
    }
    
    private void stopSessionTimer() {
        // cancel() ends this Timer for good; a later session needs startSessionTimer to create a
        // new one.
        sessionTimer.cancel();
    }
    
    /**
     * Runs on the Timer thread, so updateSessionTime must not touch views itself.
     */
    class UpdateSessionTimeTask extends TimerTask {
        public void run() {
            updateSessionTime();
        }
    }
    
    /**
     * Computes elapsed milliseconds on the timer thread and hands only the label update to the UI
     * thread; the final local lets the posted Runnable keep the value from this tick.
     */
    private void updateSessionTime() {
        Date currentDate = new Date();
        
        final long timeSinceStart = (currentDate.getTime() - startSessionTime);
        
        try {
            // Any RuntimeException from posting is caught here because an uncaught exception in a
            // TimerTask would end the Timer thread and stop all later ticks.
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                	sherpaTimeLabel.setText(StatsHelper.sharedInstance.getStringForTimer(timeSinceStart));
                }
            });
            
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    
    /*************************          Run Tracking        ***********************************/
    
    private void handleLiftEvent(String liftName) {
        // Starts a new run: clears the trail route, marks the run unfinished, stamps its start
        // second and creates a GPCollection with one GPTrack, which is added to sessionRuns at
        // once. Because the run is listed before it finishes, updateCurrentStats leaves it out of
        // the count and end_session discards it if currentRunCompleted is still false.
        currentLiftName = liftName;
        
        currentTrailRoute = "";
        
        currentTrailRouteIds = "";
        
        currentRunCompleted = false;
        
        Date currentTime = new Date();
        
        // Whole seconds, the same unit trail_end uses when it computes the duration.
        currentRunStartTime = currentTime.getTime()/1000;
        
        currentRun = new GPCollection();

        currentRun.initWithCreator("SherpaCopperMountain");
        
        sessionRuns.add(currentRun);
        
        currentTrack = new GPTrack();
        
        currentTrack.init();
        
        currentRun.addTrack(currentTrack);
    }
    
    /**
     * Turns one location_update into a point on currentTrackSegment, tagged with currentTrailName
     * and stamped with the device clock in milliseconds rather than a time from the intent;
     * missing extras read as 0. The segment always exists here because the caller's guard,
     * runInProgress, is only set by trail_start after it creates the segment.
     */
    private void addTrackPoint(Intent intent) {
        GPTrackPoint trackpoint = new GPTrackPoint();
        
        double latitude = intent.getDoubleExtra("latitude", 0);
        double longitude = intent.getDoubleExtra("longitude", 0);
        double elevation = intent.getDoubleExtra("elevation", 0);

        trackpoint.initWithCoordinate(new LocationCoordinate2D(latitude, longitude));
        
        // This name is what trail_end later reads from each segment's first point to rebuild the
        // route.
        trackpoint.name = currentTrailName;
        
        trackpoint.elevation = elevation;
        
        trackpoint.speed = intent.getFloatExtra("speed", 0);
        
        Date currentTime = new Date();
       
        trackpoint.time = currentTime.getTime();
        
        trackpoint.course = intent.getFloatExtra("course", 0);
        
        currentTrackSegment.addPoint(trackpoint);
    }
    
    /**
     * Dispatches on the "type" extra: lift_load, lift_unload, trail_start, location_update,
     * trail_end, lift_prompt and end_session. Lift and trail events start or extend currentRun,
     * location updates feed points into it, trail_end reports and hands it on, and end_session
     * closes the whole session. After any type but end_session the labels are refreshed. A missing
     * type extra makes the first comparison throw on null.
     */
    private void handleRunEvent(Intent intent) {
        String eventType = intent.getStringExtra("type");
        
        Log.e("ActiveModeFragment", "RUN EVENT = " + eventType);
        
        if (eventType.equalsIgnoreCase("lift_load")) {        	
            // The lift name is spoken on every load, even in the middle of a run.
            SherpaApplication.getApp().getGPSHelper().speak(intent.getStringExtra("name"));
            
            // A load while a run is in progress keeps that run; only otherwise is the load
            // elevation recorded and a new run started.
            if (runInProgress == false) {
            	liftLoadElevation = intent.getDoubleExtra("elevation", 0);
            	handleLiftEvent(intent.getStringExtra("name"));            	
            }
            
            SherpaApplication.getApp().getGPSHelper().refreshPromptedMarkers(intent.getStringExtra("name"));
            
        } else if (eventType.equalsIgnoreCase("lift_unload")) {
            // Unloading with no run yet creates one now; with a run already open, that run is kept
            // and only its lift, route and start time are reset. The announced number is
            // sessionRuns.size(), which already includes the open run, so the first run of a
            // session is announced as run 1.
            if (currentRun == null) {
                handleLiftEvent(intent.getStringExtra("name"));
                
                SherpaApplication.getApp().getGPSHelper().speak("Preparing for run number " + Integer.toString(sessionRuns.size()));
            } else {
                currentLiftName = intent.getStringExtra("name");
                currentTrailRoute = "";
                currentTrailRouteIds = "";
                currentRunCompleted = false;
                
                Date currentTime = new Date();
                currentRunStartTime = currentTime.getTime()/1000;
            
                SherpaApplication.getApp().getGPSHelper().speak("Preparing for run number " + Integer.toString(sessionRuns.size()));
            }
            
            SherpaApplication.getApp().getGPSHelper().refreshPromptedMarkers(intent.getStringExtra("name"));
            
            SherpaApplication.getApp().getGPSHelper().liftPromptInProcess = false;
            
        } else if (eventType.equalsIgnoreCase("trail_start")) {
            // A trail_start naming the trail already in progress adds no segment; it only clears
            // the lift prompt below.
            if (currentTrailName == null ||
                    (currentTrailName != null && intent.getStringExtra("name").equalsIgnoreCase(currentTrailName) == false)) {
                    
            	// A trail reached without any lift event still gets a run, with lift name
            	// "unknown", which trail_end then reports instead of deriving a lift from the
            	// trail.
            	if (currentRun == null) {
                    handleLiftEvent("unknown");
                    
                    SherpaApplication.getApp().getGPSHelper().speak("Preparing for run number " + Integer.toString(sessionRuns.size()));
        		}
                    
            	runInProgress = true;
                
                String markerObjectId = intent.getStringExtra("markerObjectId");
                
                latestMarker = DataHelper.sharedInstance.getMarker(markerObjectId);
                
                // Each distinct trail gets its own segment in the single track, so one run can
                // hold several trails.
                currentTrackSegment = new GPTrackSegment();
                
                currentTrackSegment.init();
                
                currentTrack.addSegment(currentTrackSegment);
                
                currentTrailName = intent.getStringExtra("name");
                
                // update a summary of trails taken in this run
                
                if (currentTrailRoute.equalsIgnoreCase("") == true) {
                    currentTrailRoute = currentTrailName;
                    
                    currentTrailRouteIds = SherpaApplication.getApp().getGPSHelper().getTrailId(currentTrailName);
                    
                } else {
                    // E.g. a route "A" followed by trail B becomes "A-B", and the trail ids are
                    // appended the same way.
                    currentTrailRoute = currentTrailRoute + "-" + currentTrailName;
                    
                    currentTrailRouteIds = currentTrailRouteIds + "-" + SherpaApplication.getApp().getGPSHelper().getTrailId(currentTrailName);
                }
                
                // The track is named after the whole route; that name is later passed to
                // getLiftAscent for the ascent totals.
                currentTrack.name = currentTrailRoute;
                
                SherpaApplication.getApp().getGPSHelper().speak("starting " + currentTrailName);
            } 
            
            SherpaApplication.getApp().getGPSHelper().liftPromptInProcess = false;
            
        } else if (eventType.equalsIgnoreCase("location_update")) {
            SherpaApplication.getApp().setHasReceivedLocationUpdate(true);
            
            // Outside a run, fixes still update the live labels but are not stored as track
            // points.
            if (runInProgress == true) {
                addTrackPoint(intent);
            }
            
            // Stored as text; updateCurrentStats parses them back when it formats the labels.
            latestLatitude = Double.toString(intent.getDoubleExtra("latitude", 0));
            latestLongitude = Double.toString(intent.getDoubleExtra("longitude", 0));
            latestAltitude = Double.toString(intent.getDoubleExtra("elevation", 0));
            latestSpeed = Float.toString(intent.getFloatExtra("speed", 0));
            
        } else if (eventType.equalsIgnoreCase("trail_end")) {
        	
            // A trail_end with no trail in progress does nothing but clear the lift prompt.
            if (runInProgress == true) {
                double maxSpeed = currentTrack.getMaxSpeed();
                
                double verticalDescent = currentTrack.getTotalDescent();
                
                // Two decimals with locale grouping; the factors take metres per second to km/h or
                // mph, e.g. a maximum of 10 is spoken as "36.00 kilometers per hour" or "22.37
                // miles per hour".
                NumberFormat numberFormatter = NumberFormat.getInstance();
                
                numberFormatter.setMaximumIntegerDigits(7);
                numberFormatter.setMinimumFractionDigits(2);
                numberFormatter.setMaximumFractionDigits(2);

                String maxSpeedString = null;
                String verticalString = null;
                
                if (StatsHelper.sharedInstance.isStatsMeasurementMetric() == true) {
                    maxSpeed = maxSpeed * 3.5999999046325684;
                    
                    maxSpeedString = numberFormatter.format(maxSpeed) + " kilometers per hour";
                    
                    verticalString = numberFormatter.format(verticalDescent) + " meters";
                    
                } else {
                    // The imperial branch also converts descent from metres to feet, e.g. 400 is
                    // spoken as "1,312.34 feet".
                    maxSpeed = maxSpeed * 2.2369399070739746;
                    
                    maxSpeedString = numberFormatter.format(maxSpeed) + " miles per hour";
                    
                    verticalDescent = verticalDescent * 3.2808399200439453;
                    
                    verticalString = numberFormatter.format(verticalDescent) + " feet";
                }
                
                Date currentTime = new Date();
                long currentTimeSeconds = currentTime.getTime()/1000;
                
                // E.g. a run started at second 1000 and ended at second 1125 lasts 125 seconds,
                // spoken as "2 minutes, 5 seconds".
                long secondsDifference = currentTimeSeconds - currentRunStartTime;
                
                String endRunString = "Run complete. Duration: " + getTimeString(secondsDifference) + ", Maximum Speed: " + maxSpeedString + ", Vertical Descent: " + verticalString;
                
                SherpaApplication.getApp().getGPSHelper().speak(endRunString);
                
                DateFormat df = new DateFormat();
                
                // The quoted 'T' and 'Z' are literals, so the stamp holds the device's local clock
                // time followed by a fixed Z.
                CharSequence s  = android.text.format.DateFormat.format("yyyy-MM-dd'T'HH:mm:ss'Z'", new Date());
                
                String runTimeStamp = ""+s;
                
                try {
                    JSONObject runDetails = new JSONObject();
                    
                    // Names and ids are collected from the first point of each segment that has
                    // points, giving one entry per trail that recorded at least one fix, in riding
                    // order.
                    ArrayList<String> segmentTrailIds = new ArrayList<String>();
                    
                    ArrayList<String> segmentTrailNames = new ArrayList<String>();

                    if (currentRun.getTracks().size() > 0) {
                        GPTrack sessionRun = (GPTrack)currentRun.getTracks().get(0);
                        
                        ArrayList<Object> segments = sessionRun.getSegments();
                        
                        for (int i = 0; i < segments.size(); i++) {
                            GPTrackSegment segment = (GPTrackSegment)segments.get(i);
                            
                            if (segment != null) {
                                ArrayList<Object> trackPoints = segment.getPoints();
                                
                                if (trackPoints.size() > 0 ) {
                                    GPTrackPoint trackPoint = (GPTrackPoint)trackPoints.get(0);
                                    
                                    if (trackPoint != null) {
                                        segmentTrailNames.add(trackPoint.name);
                                        
                                        segmentTrailIds.add(SherpaApplication.getApp().getGPSHelper().getTrailId(trackPoint.name));
                                    }
                                }
                            }
                        }
                    }
                    
                    runDetails.put("profile_id", ParseUtility.sharedInstance.getCurrentUserProfileId());
                    runDetails.put("run_time_stamp", runTimeStamp);
                    
                    // A known lift name wins; otherwise the lift is looked up from the first
                    // trail, and a null or "-1" id leaves both lift fields out.
                    if (currentLiftName != null) {
                        runDetails.put("lift_name", currentLiftName);
                        runDetails.put("lift_id", SherpaApplication.getApp().getGPSHelper().getLiftId(currentLiftName));
                    } else if (segmentTrailNames != null && segmentTrailNames.size() > 0 ) {
                        String liftId = SherpaApplication.getApp().getGPSHelper().getLiftIdForTrailName(segmentTrailNames.get(0));
                        
                        if (liftId != null && liftId.equalsIgnoreCase("-1") == false) {
                            runDetails.put("lift_name", SherpaApplication.getApp().getGPSHelper().getLiftName(liftId));
                            runDetails.put("lift_id", liftId);
                        }
                    }

                    // Unlike currentTrailRoute, this route lists only trails that recorded points.
                    runDetails.put("trail_route", TextUtils.join("-", segmentTrailNames));

                    if (currentRun.getTracks().size() > 0) {
                        GPTrack sessionRun = (GPTrack)currentRun.getTracks().get(0);
                        
                        runDetails.put("total_speed", sessionRun.getSpeedTotal());
                        runDetails.put("total_trkpts", sessionRun.getPointsTotal());
                        runDetails.put("max_speed", sessionRun.getMaxSpeed());
                        runDetails.put("avg_speed", sessionRun.getAvgSpeed());
                        runDetails.put("vert_ascent", SherpaApplication.getApp().getGPSHelper().getLiftAscent(sessionRun.name));
                        runDetails.put("vert_descent", sessionRun.getTotalDescent());
                        runDetails.put("total_distance", sessionRun.getTotalDistance());
                        // The duration is divided by 1000, matching point times taken from
                        // Date.getTime() in milliseconds, and is stored as a string under both
                        // keys, e.g. 125400 becomes "125".
                        runDetails.put("run_time", Integer.toString((int)sessionRun.getDuration()/1000));
                        runDetails.put("run_time_number", Integer.toString((int)sessionRun.getDuration()/1000));

                        // Bounds are recomputed from the points before they are read.
                        currentRun.updateBounds();

                        runDetails.put("min_lat", currentRun.bounds.south);
                        runDetails.put("min_lon", currentRun.bounds.west);
                        runDetails.put("max_lat", currentRun.bounds.north);
                        runDetails.put("max_lon", currentRun.bounds.east);

                        // Segments without points are left out of segment_data, so its entries
                        // line up by position with segmentTrailIds, which was built from non-empty
                        // segments too.
                        ArrayList<Object> segmentsArrayList = sessionRun.getSegments();    
                        ArrayList<Object> segments = new ArrayList<Object>();
                        
                        for (int i = 0; i < segmentsArrayList.size(); i++) {
                        	GPTrackSegment segment = (GPTrackSegment)segmentsArrayList.get(i);
                            
                        	if (segment.getPointsTotal() > 0) {
                        		segments.add(segment);
                        	} else {
                        		Log.e("", "");
                        	}
                        }
                        
                        JSONArray segmentDataArray = new JSONArray();

                        for (int i = 0; i < segments.size(); i++) {
                        	GPTrackSegment segment = (GPTrackSegment)segments.get(i);
                            
                            JSONObject segmentData = new JSONObject();
                            
                            try {
                                segmentData.put("trail_id", segmentTrailIds.get(i));
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                            
                            segmentData.put("distance", segment.getTotalDistance());
                            segmentData.put("trail_time", segment.getDuration()/1000);
                            segmentData.put("total_speed", segment.getSpeedTotal());
                            segmentData.put("total_track_points", segment.getPointsTotal());
                            segmentData.put("avg_speed", segment.getAvgSpeed());
                            segmentData.put("max_speed", segment.getMaxSpeed());
                            
                            segmentDataArray.put(segmentData);
                        }
                        
                        runDetails.put("segment_data", segmentDataArray);
                        
                        runDetails.put("trail_route_ids", TextUtils.join("-", segmentTrailIds));
                        
                    }
                    
                    StatsHelper.sharedInstance.processStatsFiles(currentRun, runDetails);
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                // Closes the run: with currentRun null, the next lift or trail starts a new one
                // and updateCurrentStats counts this run as finished; the trail name moves to
                // previousTrailName for the lift_prompt branch.
                currentRunCompleted = true;
                
                runInProgress = false;
                
                currentRun = null;
                
                previousTrailName = currentTrailName;
                
                currentTrailName = null;
                
                liftLoadElevation = 0;
                
                // Each completed run counts toward the AppRater rating prompt.
                AppRater.incrementCustomEventCount(SherpaApplication.getApp().getMainActivity(), -1);
                
                SherpaApplication.getApp().trackEvent("run", "completed", "platform: android");
            }
            
            SherpaApplication.getApp().getGPSHelper().liftPromptInProcess = false;
            
        } else if (eventType.equalsIgnoreCase("lift_prompt")) {
            // Clears the last finished trail, so a later prompt finds none.
            if (previousTrailName != null) {
            	currentProfile.getName();
                
                previousTrailName = null;
            }            
        } else if (eventType.equalsIgnoreCase("end_session")) {
            // An unfinished run would otherwise count in the totals; dropping it keeps the summary
            // to runs that reached trail_end.
            if (currentRunCompleted == false) {
                sessionRuns.remove(currentRun);
            }
            
            // Stopping the timer first freezes the session clock on screen.
            stopSessionTimer();
            
            long runCount = sessionRuns.size();
            
            double pointsTotal = 0;
            
            double speedTotal = 0;
            
            double totalDistance = 0;
            
            double verticalAscent = 0;
            
            // Each run contributes its only track at index 0; ascent comes from getLiftAscent for
            // the track's route name rather than from the recorded points.
            for (int i = 0; i < sessionRuns.size(); i++) {
                GPCollection runContainer = sessionRuns.get(i);
                
                GPTrack sessionRun = (GPTrack)runContainer.getTracks().get(0);
                
                speedTotal += sessionRun.getSpeedTotal();
                
                pointsTotal += sessionRun.getPointsTotal();

                verticalAscent += SherpaApplication.getApp().getGPSHelper().getLiftAscent(sessionRun.name);
                
                totalDistance += sessionRun.getTotalDistance();
            }
   
            // Cuts off any announcement still playing so the summary is spoken next.
            SherpaApplication.getApp().getGPSHelper().getSpeechHelper().stop();
            
            String summaryString = null;
            
            // Logged-out users hear only a prompt to log in; with no finished runs the count alone
            // is spoken.
            if (ParseUser.getCurrentUser() == null) {
                summaryString = "End of Sherpa session.  Please log in or create a Sherpa account for more stats.";
            } else if (runCount == 0) {
                summaryString = "End of Sherpa session.  Runs completed, " + Long.toString(runCount);
            } else {
                NumberFormat numberFormatter = NumberFormat.getInstance();
                
                numberFormatter.setMaximumIntegerDigits(7);
                numberFormatter.setMinimumFractionDigits(2);
                numberFormatter.setMaximumFractionDigits(2);
                
                if (StatsHelper.sharedInstance.isStatsMeasurementMetric() == true) {
                	String averageSpeedString = null;
                	
                    // Average speed weights every point equally across runs, e.g. 100 points
                    // totalling 500 and 50 points totalling 400 give 900 / 150 = 6, spoken as
                    // "21.60 kilometers per hour"; zero points skips the division.
                    if (pointsTotal != 0 ) {
                    	averageSpeedString = numberFormatter.format((speedTotal / pointsTotal)*3.5999999046325684) + " kilometers per hour";                        
                    } else {
                    	averageSpeedString = "0 kilometers per hour";
                    }

                    summaryString = "End of Sherpa session.  Runs completed, " + 
                                      Long.toString(runCount) + 
                                      ", Average speed, " + 
                                      averageSpeedString + ", " + 
                                      "Vertical ascent, " + 
                                      numberFormatter.format(verticalAscent) + 
                                      " meters, " + 
                                      "Distance, " + 
                                      numberFormatter.format(totalDistance) + 
                                      "kilometers.";
                } else {
                	String averageSpeedString = null;
                	
                    if (pointsTotal != 0 ) {
                    	averageSpeedString = numberFormatter.format((speedTotal / pointsTotal)*2.2369399070739746) + " miles per hour";                        
                    } else {
                    	averageSpeedString = "0 miles per hour";
                    }

                    // The imperial summary converts ascent from metres to feet and distance by
                    // 0.62137, kilometres to miles, e.g. 12.5 is spoken as "7.77miles".
                    summaryString = "End of Sherpa session.  Runs completed, " + 
                                      Long.toString(runCount) + 
                                      ", " + 
                                      "Average speed, " + 
                                      averageSpeedString + 
                                      ", " + 
                                      "Vertical ascent, " + 
                                      numberFormatter.format(3.2808399200439453 * verticalAscent) + 
                                      " feet, " + 
                                      "Distance, " + 
                                      numberFormatter.format(0.6213709712028503 * totalDistance) + 
                                      "miles.";
                }
            }
            
            SherpaApplication.getApp().getGPSHelper().speak(summaryString);
            
            // Shutdown unregisters this receiver and stops GPS; popping the fragment afterwards
            // removes the screen.
            handleShutdown();

			SherpaApplication.getApp().getMainActivity().popFragment();
        }
        
        // end_session is skipped because the fragment is being popped. In the background false is
        // passed, which makes updateCurrentStats skip all work; in the foreground every label is
        // refreshed.
        if (eventType.equalsIgnoreCase("end_session") == false) {
            if (SherpaApplication.isAppBackgrounded() == true) {
            	updateCurrentStats(false);
            } else {
            	updateCurrentStats(true);
            }
        }
    }
    
    /**
     * Recomputes every label from sessionRuns and the latest location strings: run count, session
     * maximum speed, point-weighted average speed, summed ascent, descent, distance and ski time,
     * and the lowest and highest elevation seen. It does nothing only when the app is backgrounded
     * and updateTrackedStats is false. Any RuntimeException, such as a value that fails to parse,
     * is caught and printed so event handling continues.
     */
    private void updateCurrentStats(boolean updateTrackedStats) {
        try {
            if (SherpaApplication.isAppBackgrounded() == false || updateTrackedStats == true) {
                double maxSpeed = 0;
                
                double verticalAscent = 0;
                
                double verticalDescent = 0;
                
                double totalDistance = 0;
                
                double minAltitude = 0;
                
                double maxAltitude = 0;
                
                long skiTime = 0;
                
                double speedTotal = 0;
                
                double pointsTotal = 0;
                
                double averageSpeed = 0;
                
                long runCount = sessionRuns.size();
                
                // sessionRuns already holds the run being skied, because handleLiftEvent adds it
                // when the run starts. Only finished runs are counted here. For example, 3 entries
                // with a run in progress (from its lift until trail_end) shows 2.
                if (currentRun != null) {
                    runCount--;
                }
                
                NumberFormat numberFormatter = NumberFormat.getInstance();
               
                // Four decimals for coordinates, e.g. 39.47475704 shows as 39.4748.
                numberFormatter.setMaximumIntegerDigits(5);
                numberFormatter.setMinimumFractionDigits(4);
                numberFormatter.setMaximumFractionDigits(4);
                
                latitudeLabel.setText(numberFormatter.format((Double.parseDouble(latestLatitude))));
                
                longitudeLabel.setText(numberFormatter.format((Double.parseDouble(latestLongitude))));
                
                runsLabel.setText(Long.toString(runCount));
                
                for (int i = 0; i < sessionRuns.size(); i++) {
                    GPCollection runContainer = sessionRuns.get(i);
                    GPTrack sessionRun = (GPTrack)runContainer.getTracks().get(0);
                    
                    if (sessionRun.getMaxSpeed() > maxSpeed) {
                        maxSpeed = sessionRun.getMaxSpeed();
                    }
                    
                    // A starting value of 0 stands for "not set yet", so the first run's minimum
                    // is taken as it is.
                    if (minAltitude == 0) {
                    	minAltitude = sessionRun.getMinElevation();
                    }
                    
                    if (sessionRun.getMinElevation() < minAltitude) {
                        minAltitude = sessionRun.getMinElevation();
                    }
                    
                    if (sessionRun.getMaxElevation() > maxAltitude) {
                        maxAltitude = sessionRun.getMaxElevation();
                    }
                    
                    verticalAscent += SherpaApplication.getApp().getGPSHelper().getLiftAscent(sessionRun.name);
                    
                    verticalDescent += sessionRun.getTotalDescent();
                    
                    totalDistance += sessionRun.getTotalDistance();
                    
                    speedTotal += sessionRun.getSpeedTotal();
                    
                    pointsTotal += sessionRun.getPointsTotal();
                    
                    // Durations are summed as they come, including the run still in progress, and
                    // formatted by getStringForTimer.
                    skiTime = skiTime + (long)sessionRun.getDuration();
                }
                
                if (pointsTotal != 0) {
                    averageSpeed = speedTotal / pointsTotal;
                }

                numberFormatter.setMaximumIntegerDigits(7);
                numberFormatter.setMinimumFractionDigits(2);
                numberFormatter.setMaximumFractionDigits(2);
                
                if (StatsHelper.sharedInstance.isStatsMeasurementMetric() == true) {
                    // Metric
                    
                	speedLabel.setText(numberFormatter.format(Float.parseFloat(latestSpeed) * 3.6f));                    
                    // Factors take metres per second to km/h; the live speed uses 3.6f directly,
                    // e.g. 2.63 shows as 9.47.
                    maxSpeed = maxSpeed * 3.5999999046325684;               
                    maxSpeedLabel.setText(numberFormatter.format(maxSpeed));
                    averageSpeed = averageSpeed * 3.5999999046325684;
                    avgSpeedLabel.setText(numberFormatter.format(averageSpeed));

                    // Vertical totals and altitudes show whole units, e.g. 3542.0 shows as 3,542
                    // in a locale that groups thousands.
                    numberFormatter.setMinimumFractionDigits(0);
                    numberFormatter.setMaximumFractionDigits(0);
                    
                    ascentLabel.setText(numberFormatter.format(verticalAscent));
                    descentLabel.setText(numberFormatter.format(verticalDescent));
                    
                    currentAltitudeLabel.setText((numberFormatter.format(Double.parseDouble(latestAltitude))));
                    minAltitudeLabel.setText(numberFormatter.format(minAltitude));
                    maxAltitudeLabel.setText(numberFormatter.format(maxAltitude));
                    
                    numberFormatter.setMinimumFractionDigits(2);
                    numberFormatter.setMaximumFractionDigits(2);
                    
                    // Distance is shown in kilometres with two decimals.
                    distanceLabel.setText(numberFormatter.format(totalDistance));
                } else {
                    // Imperial
                    
                	speedLabel.setText(numberFormatter.format(Float.parseFloat(latestSpeed) * 2.23694f));                    
                    // The live speed uses 2.23694f for mph, e.g. 2.63 shows as 5.88.
                    maxSpeed = maxSpeed * 2.2369399070739746;               
                    maxSpeedLabel.setText(numberFormatter.format(maxSpeed));
                    averageSpeed = averageSpeed * 2.2369399070739746;
                    avgSpeedLabel.setText(numberFormatter.format(averageSpeed));

                    numberFormatter.setMinimumFractionDigits(0);
                    numberFormatter.setMaximumFractionDigits(0);
                    
                    ascentLabel.setText(numberFormatter.format(3.2808399200439453 * verticalAscent));
                    descentLabel.setText(numberFormatter.format(3.2808399200439453 * verticalDescent));
                    
                    // Altitudes are converted from metres to feet, e.g. 3542 shows as 11,621.
                    currentAltitudeLabel.setText((numberFormatter.format((Double.parseDouble(latestAltitude) * 3.2808399200439453))));
                    minAltitudeLabel.setText(numberFormatter.format(3.2808399200439453 * minAltitude));
                    maxAltitudeLabel.setText(numberFormatter.format(3.2808399200439453 * maxAltitude));
 
                    numberFormatter.setMinimumFractionDigits(2);
                    numberFormatter.setMaximumFractionDigits(2);
                    
                    distanceLabel.setText(numberFormatter.format(0.6213709712028503 * totalDistance));
                }
                
                skiTimeLabel.setText(StatsHelper.sharedInstance.getStringForTimer(skiTime));
           }            
       } catch (RuntimeException e) {
           e.printStackTrace();
       }    
    }
    
	/**
	 * Loads consumable markers into the GPS helper on a worker thread, then on the main thread
	 * dismisses the progress dialog and calls handleStartUp, whose empty-marker check then sees
	 * the freshly loaded data. The String array result carries nothing.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
	    @Override
	    protected String[] doInBackground(Void... params) {
	    	SherpaApplication.getApp().getGPSHelper().setMarkerData(SherpaApplication.getApp().getDataHelper().getMarkersForConsumption());
	    	
	    	return (new String[0]);
	    }

	    @Override
	    protected void onPostExecute(String[] result) {
	    	SherpaApplication.getApp().dismissProgressDialog();
	    	
            handleStartUp();
	    }
	}
	
	/**
	 * Spells a duration for speech, using singular words only where the code checks for 1: 45
	 * gives "45 seconds", 60 gives "1 minute", 61 gives "1 minute, 1 second", 120 gives "2
	 * minutes, 0 seconds", 125 gives "2 minutes, 5 seconds", and 3600 or more gives "more than 1
	 * hour".
	 */
	public String getTimeString(long totalSeconds) {
        final long SECONDS_PER_MINUTE = 60;
        
        final long SECONDS_PER_HOUR = 3600;

		long minutes = 0;

		long seconds = 0;
		
		String timeString = null;
		
		// Anything under a minute, including 0 or a negative difference, is spoken as plain
		// seconds.
		if (totalSeconds < SECONDS_PER_MINUTE) {
			seconds = totalSeconds;
			
			timeString = Long.toString(seconds) + " seconds";
		} else if (totalSeconds == SECONDS_PER_MINUTE) {
			timeString = "1 minute";
		} else if (totalSeconds < SECONDS_PER_HOUR) {
			minutes = totalSeconds / SECONDS_PER_MINUTE;
			
			seconds = totalSeconds % SECONDS_PER_MINUTE;
			
			if (minutes == 1) {
				if (seconds == 1) {
					timeString = "1 minute, 1 second";
				} else {
					timeString = "1 minute, " + Long.toString(seconds) + " seconds";
				}
			} else if (seconds == 1) {
				timeString = Long.toString(minutes) + " minutes, 1 second";
			} else {
				timeString = Long.toString(minutes) + " minutes, " + Long.toString(seconds) + " seconds";
			}
		} else {
			timeString = "more than 1 hour";
		}

		return (timeString);
	}
}
