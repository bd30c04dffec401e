/*
 * Runs as an Android service that receives GPS readings and, in proximity mode, matches each
 * accurate reading against a list of markers, broadcasting lift and trail events and playing audio
 * for the nearest marker. Each accepted reading goes through onLocationChanged to updateDirection,
 * which keeps an up/down state from altitude, and then to locationDidChange, which picks markers
 * by distance and direction. playSound starts an intro sound or chime whose completion calls
 * itemDidFinishPlaying to speak or play the marker's next detail. The isPlayingNotification flag
 * and the speech helpers' busy checks keep these steps from overlapping. Lift and trail JSON
 * fetched on a background thread feeds the name-to-id lookups and the Parse queries that add
 * prompted markers to the shared marker list.
 */
package com.selvania.sherpa.services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.Base64;

import com.selvania.sherpa.Log;
import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SettingsHelper;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaTextToSpeech;
import com.selvania.sherpa.data.Alert;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Marker;
import com.selvania.sherpa.data.MarkerDetail;
import com.selvania.sherpa.data.Profile;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSSet;
import com.dd.plist.NSString;
import com.j256.ormlite.dao.CloseableIterator;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The service is its own LocationListener, text-to-speech OnInitListener and audio-focus listener,
 * so location readings, engine readiness and focus changes all arrive on this one object and work
 * on the same fields.
 */
public class GPSTracker extends Service implements LocationListener,
		OnInitListener,
		OnAudioFocusChangeListener {

	/**
	 * Interaction type and entity from the latest playSound call; itemDidFinishPlaying reads both
	 * when the intro sound ends, so a second playSound before the first ends makes the completion
	 * use the newer pair.
	 */
	private String currentInteractionType;
	private Object currentEntity;
	/**
	 * Three separate players so each keeps its own completion listener: soundPlayer chains into
	 * itemDidFinishPlaying, the battery player speaks batteryLevelAlertText, and the tapped-marker
	 * player dismisses the progress dialog. Each is created on first use and released in
	 * onDestroy.
	 */
	private MediaPlayer soundPlayer;
	private MediaPlayer batteryLevelSoundPlayer;
	private MediaPlayer tappedMarkerSoundPlayer;
	private AudioManager audioManager;
	/**
	 * speechHelper speaks messages and marker details; chimeSpeechHelper speaks only personal
	 * chime text, and its onDone calls itemDidFinishPlaying so the chime acts like the intro sound
	 * for the detail that follows. speak and speakChime each refuse to start while either helper
	 * is talking.
	 */
	private SherpaTextToSpeech speechHelper;
	private SherpaTextToSpeech chimeSpeechHelper;

	/**
	 * Markers tested on every accepted reading. It must be set through setMarkerData before
	 * proximity mode, since locationDidChange calls size() on it; heads_up and prompted playback
	 * remove entries and sendQuery appends new prompted markers.
	 */
	List<Marker> markerData;
	/**
	 * Time of the last "still active" announcement; onLocationChanged measures elapsed time from
	 * it in proximity mode, so it must be set before that mode is entered.
	 */
	public Time activeModeAliveTime;
	/**
	 * Selects what onLocationChanged does: "proximity" runs the alive check, broadcasting and
	 * marker matching; "ski_patrol" only stores the reading; any other value, such as the initial
	 * "idle", ignores readings.
	 */
	public String locationMode = "idle";
	private Time latestLocationChangeDate;
	/**
	 * Last reading whose reported accuracy was 0 to 10 metres. It is reset to null at the start of
	 * every reading in proximity or ski_patrol mode, so it is null whenever the newest reading was
	 * rejected or a delayed alert played instead; getDistanceFromLocation measures from it.
	 */
	Location latestLocation;
	/**
	 * While true, locationDidChange skips its second pass, so no content marker autoplays during a
	 * lift prompt.
	 */
	public boolean liftPromptInProcess;
	private XmlPullParserFactory xmlLiftsFactoryObject;
	private XmlPullParserFactory xmlTrailsFactoryObject;
	public volatile boolean parsingLiftsComplete = true;
	public volatile boolean parsingTrailsComplete = true;
	/**
	 * Prompted marker chosen by the latest second pass; callPlayPromptedMarker reads it one second
	 * later.
	 */
	public Marker promptedMarker;
	/**
	 * One NSDictionary per trigger marker, holding "trigger_marker_id" and a "playedIds" NSSet of
	 * prompted marker object ids already played. playSound adds to it and refreshPromptedMarkers
	 * passes the set to the server query so played markers are not fetched again; it lives in
	 * memory only.
	 */
	public ArrayList<NSDictionary> previouslyPlayedPromptedMarkerIds;
	/**
	 * Arrays from the feed's "lifts" and "trails" keys, written by the thread in
	 * retrieveLiftsAndTrailsData; both stay null until it succeeds, and each lookup below returns
	 * its not-found value meanwhile.
	 */
	private JSONArray trailData;
	private JSONArray liftData;


	/**
	 * Read from settings in the constructor and passed unchanged as the minimum time and minimum
	 * distance to each requestLocationUpdates call.
	 */
	private int min_distance_change;
	private int min_time_change;
	/**
	 * Object id of the last trigger marker entered; the first pass only broadcasts when the
	 * nearest trigger differs from it, so standing near one lift_load sends one event rather than
	 * one per reading.
	 */
	public String lastTriggerMarkerId;
	/**
	 * State kept by updateDirection: the previous reading, the altitude extremes of the current
	 * climb or descent, and the altitude where that climb or descent began.
	 */
	Location previousLocation;
	double minAltitude;
	double maxAltitude;
	double climbStart;
	double descentStart;
	double totalDescent;
	double totalAscent;
	/**
	 * Holds "level" only until the first reading reaches updateDirection; after that it alternates
	 * between "up" and "down".
	 */
	String climbingOrDescending;
	/**
	 * Cached reading returned by getLocation; onLocationChanged also overwrites it in ski_patrol
	 * mode.
	 */
	Location location; // location
	double latitude; // latitude
	double longitude; // longitude
	// Declaring a Location Manager
	protected LocationManager locationManager;

	// flag for GPS status
	boolean isGPSEnabled;
	// flag for network status
	boolean isNetworkEnabled;

	/**
	 * Results of the latest scan in locationDidChange: nearest qualifying marker, its distance in
	 * feet, its id and whether any marker was inside its radius. Both passes reset these before
	 * scanning.
	 */
	Marker activeMarker;
	String activeMarkerDetails;
	float activeMarkerDistance;
	int currentMarkerId;
	boolean inBounds;
	/**
	 * Guard set by the second pass before it starts audio; cleared when nothing plays, when focus
	 * is refused, at the end of itemDidFinishPlaying, when the tapped-marker player completes, or
	 * when a new trigger is entered. While true no marker autoplays.
	 */
	boolean isPlayingNotification;
	/**
	 * Object id of the last autoplayed marker; starting as an empty string keeps the comparison
	 * from running on null. A marker cannot autoplay twice in a row but can again after another
	 * marker has played.
	 */
	String lastAutoPlayMarkerId = "";
	/**
	 * Text spoken after the battery sound finishes; set before each playback so the listener
	 * speaks the newest request.
	 */
	private String batteryLevelAlertText;

	public JSONArray getLiftData() {
		return liftData;
	}

	public JSONArray getTrailData() {
		return trailData;
	}

	public AudioManager getAudioManager() {
		return this.audioManager;
	}

	/**
	 * START_NOT_STICKY means the system does not recreate the service after killing it; start-up
	 * work happens in the constructor, not here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	/**
	 * Posts the notification under id 1234 and then promotes the service with the same id, so both
	 * refer to one notification. FLAG_NO_CLEAR is added before startForeground so the foreground
	 * notification cannot be swiped away.
	 */
	public void putInForeground() {
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent,
				0);

		// build notification
		Notification notice = new Notification.Builder(this)
				.setContentTitle("Sherpa Alpine Ridge")
				.setContentText("Background services started")
				.setSmallIcon(R.drawable.ic_launcher).setContentIntent(null)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.build();

		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);

		notificationManager.notify(1234, notice);

		// Start the service in the foreground
		notice.flags |= Notification.FLAG_NO_CLEAR; // Prevent that the user
													// dismisses our notification
		startForeground(1234, notice);
	}

	/**
	 * The list is kept by reference, so later removals and additions made here are seen by the
	 * caller and the other way round.
	 */
	public void setMarkerData(List<Marker> data) {
		this.markerData = data;
	}

	public List<Marker> getMarkerData() {
		return this.markerData;
	}

	/**
	 * Requests GPS updates only while no reading is cached, then seeds the cache from the last
	 * known GPS reading; later calls just return the cache. With GPS off it returns whatever is
	 * cached, which may be null, and any exception such as a missing location permission is
	 * printed before returning the cache.
	 */
	public Location getLocation() {
		try {
			isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			if (!isGPSEnabled) {
				// no gps provider is enabled
			} else {
				if (isGPSEnabled) {
					if (location == null) {
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, min_time_change,
								min_distance_change, this);
						Log.d("GPS Enabled", "GPS Enabled");
						if (locationManager != null) {
							location = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null) {
								latitude = location.getLatitude();
								longitude = location.getLongitude();
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return location;
	}

	/**
	 * Resetting the id, for example to "", lets the last marker autoplay again on its next hit.
	 */
	public void setLastAutoPlayMarkerId(String value) {
		this.lastAutoPlayMarkerId = value;
	}

	/**
	 * Removing this listener stops onLocationChanged and everything it drives; startUsingGPS
	 * registers it again with the same settings.
	 */
	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(GPSTracker.this);
		}
	}

	public void startUsingGPS() {
        try {
            // A SecurityException from a missing location permission is printed and leaves updates
            // off.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    min_time_change, min_distance_change, this);
        } catch (SecurityException se) {
            se.printStackTrace();
        }
	}

	/**
	 * Function to get latitude
	 * */
	public double getLatitude() {
		// Falls back to the last stored latitude, 0.0 if none was ever stored, when no reading is
		// available.
		if (getLocation() != null) {
			latitude = location.getLatitude();
		}

		// return latitude
		return latitude;
	}

	/**
	 * Function to get longitude
	 * */
	public double getLongitude() {
		if (getLocation() != null) {
			longitude = location.getLongitude();
		}

		// return longitude
		return longitude;
	}

	/**
	 * Function to check GPS enabled
	 * 
	 * @return boolean
	 * */
	public boolean canGetLocation() {
		// Checks only the GPS provider; network location is not considered anywhere in this class.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Runs when Android instantiates the service, so SettingsHelper.sharedInstance and
	 * SherpaApplication.getApp() must already be ready; the two integer settings throw
	 * NumberFormatException if not numeric. The constructor also registers this instance with the
	 * application and starts the lift and trail download.
	 */
	public GPSTracker() {
		this.locationMode = "idle";
		this.climbingOrDescending = "level";
		min_distance_change = Integer.valueOf(SettingsHelper.sharedInstance
				.getSetting("core_location_distance_filter_in_meters")
				.toString());
		min_time_change = Integer.valueOf(SettingsHelper.sharedInstance
				.getSetting("gps_time_change_in_seconds").toString());

		previouslyPlayedPromptedMarkerIds = new ArrayList<NSDictionary>();

		// Both helpers take this service as their init listener, so onInit runs once for each
		// engine.
		this.speechHelper = new SherpaTextToSpeech(SherpaApplication.getApp(),
				this, null);
		this.chimeSpeechHelper = new SherpaTextToSpeech(
				SherpaApplication.getApp(), this, null);
		// When the chime text finishes, itemDidFinishPlaying presents the marker's detail, the
		// same way soundPlayer's completion listener does after an intro sound.
		this.chimeSpeechHelper
				.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					@Override
					public void onStart(String utteranceId) {

					}

					@Override
					public void onDone(String utteranceId) {
						itemDidFinishPlaying();
					}

					@Override
					public void onError(String utteranceId) {

					}
				});

		this.audioManager = (AudioManager) SherpaApplication.getApp()
				.getSystemService(Context.AUDIO_SERVICE);

		SherpaApplication.getApp().setGPSHelper(this);

		this.locationManager = (LocationManager) SherpaApplication.getApp()
				.getSystemService(LOCATION_SERVICE);
		

		retrieveLiftsAndTrailsData();
	}

	public Location getLatestLocation() {
		return this.latestLocation;
	}

	/**
	 * Needs the application's main activity to be non-null, since both the dialog and the settings
	 * intent are launched from it. YES opens the system location-source settings; NO dismisses the
	 * dialog.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				SherpaApplication.getApp().getMainActivity());

		// Setting Dialog Title
		alertDialog.setTitle("Location Access Disabled");

		// Setting Dialog Message
		alertDialog
				.setMessage("Location Access (GPS) is required to use this application. Would you like to enable it?");

		// On pressing Settings button
		alertDialog.setPositiveButton("YES",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						SherpaApplication.getApp().getMainActivity()
								.startActivity(intent);
					}
				});

		// on pressing cancel button
		alertDialog.setNegativeButton("NO",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Monitors the device location when the device location changes
	 * */
	@Override
	public void onLocationChanged(Location location) {

		// Readings are used only in proximity and ski_patrol modes. latestLocation is cleared
		// first so that, unless this reading is accepted below, distance code never works from an
		// older position.
		if (this.locationMode.equalsIgnoreCase("proximity")
				|| this.locationMode.equalsIgnoreCase("ski_patrol")) {
			this.latestLocation = null;
			Time now = new Time();
			now.setToNow();
			if (this.locationMode.equalsIgnoreCase("proximity")) {
				// Check for the elapsed time since the last check in.  Every 15 minutes by default.
				int aliveTimeCheckInSeconds = 1800 / 2;
				try {
					aliveTimeCheckInSeconds = Integer
							.valueOf(SettingsHelper.sharedInstance
									.getSetting("sherpa_alive_time_check_in_seconds")
									.toString());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}

				// Example: last announcement at 12:00:00 and now 12:16:00 gives 960 seconds, above
				// 900, so the message is spoken and the clock reset. If audio is busy the clock is
				// not reset and the check repeats on the next reading.
				double secondsElapsedTime = (double) (now
						.toMillis(false) - activeModeAliveTime.toMillis(false)) / 1000;
				if ((int) secondsElapsedTime > aliveTimeCheckInSeconds) {
					if (!this.isPlayingNotification && !speechHelper.isSpeaking()) {
						speak(SettingsHelper
								.sharedInstance
								.getSetting("sherpa_still_active_message")
								.toString());
					
						activeModeAliveTime = now;
						Log.i("GPSHelper", "RETRIEVING ALERTS DATA IN BACKGROUND");
						
					}
				}
			}
			// A queued delayed alert takes precedence: the oldest one is removed and played, and
			// this reading is then not used for markers, leaving latestLocation null.
			if (SherpaApplication.getApp().getDelayedAlerts().size() > 0 && !this.isPlayingNotification && !speechHelper.isSpeaking()) {
				Alert alertToPlay = SherpaApplication.getApp().getDelayedAlerts().get(0);
				SherpaApplication.getApp().getDelayedAlerts().remove(0);
				playSound("alert", alertToPlay);
			}
			else if ((
					this.locationMode.equalsIgnoreCase("proximity")
							|| this.locationMode.equalsIgnoreCase("ski_patrol"))
					&& location.getAccuracy() >= 0
					&& location.getAccuracy() <= 10) {
				// Only readings with reported accuracy from 0 to 10 metres reach here; a 25-metre
				// reading is dropped entirely, so marker matching waits for a better one.
				this.latestLocationChangeDate = now;
				this.latestLocation = location;

				if (this.locationMode.equalsIgnoreCase("proximity")) {
					// Broadcast the location update
					Intent intent = new Intent("runEvent");
					// The local "runEvent" broadcast carries type location_update plus latitude,
					// longitude, altitude, speed and bearing of the accepted reading; receivers
					// get it before marker matching runs.
					intent.putExtra("type", "location_update");
					intent.putExtra("latitude", this.latestLocation.getLatitude());
					intent.putExtra("longitude",
							this.latestLocation.getLongitude());
					intent.putExtra("elevation",
							this.latestLocation.getAltitude());
					intent.putExtra("speed", this.latestLocation.getSpeed());
					intent.putExtra("course", this.latestLocation.getBearing());
					LocalBroadcastManager.getInstance(
							SherpaApplication.getApp()).sendBroadcast(intent);

					// updateDirection must run before locationDidChange, because both passes
					// filter on climbingOrDescending, and after latestLocation is set, because its
					// distance is measured from latestLocation.
					this.updateDirection(location);
					locationDidChange();
				} else if (this.locationMode.equalsIgnoreCase("ski_patrol")) {
					// In ski_patrol mode the reading is only cached for getLocation; there is no
					// broadcast, direction tracking or marker work.
					this.location = location;
				}
			}
		}

	}

	/**
	 * Returns the distance in feet from latestLocation to the given point: distanceTo gives metres
	 * and 3.28084 converts, so 100 m becomes about 328 ft. latestLocation must be non-null when
	 * this is called.
	 */
	private double getDistanceFromLocation(double lat, double lon) {
		double currentDistance = -1;
		Location newLocation = new Location("GPS");
		newLocation.setLatitude(lat);
		newLocation.setLongitude(lon);
		currentDistance = this.latestLocation
				.distanceTo(newLocation) * 3.28084f;
		
		return currentDistance;
	}

	/**
	 * Runs two nearest-marker scans over markerData. The first considers only trigger types (lift
	 * and trail points) and broadcasts a runEvent when a new one is entered, whatever the audio
	 * state. The second runs only when no notification or speech is active and no lift prompt is
	 * under way, considers all other types and autoplays the nearest one with unplayed details. An
	 * empty list does nothing, and synchronization keeps overlapping callers from interleaving the
	 * shared scan fields.
	 */
	private synchronized void locationDidChange() {
		if (this.markerData.size() > 0) {
			double currentLatitude, currentLongitude;
			int currentDistance = -1;
			this.activeMarker = null;
			// 150000 ft stands for "no marker yet": any marker inside its radius is nearer, and
			// each closer match lowers the bar so the loop ends on the closest one.
			this.activeMarkerDistance = 150000;
			this.inBounds = false;
			// The direction is read once so both passes filter with the same value.
			final String currentDirection = this.climbingOrDescending;

			int i;

			for (i = 0; i < this.markerData.size(); i++) {
				Marker currentMarker = this.markerData.get(i);
				String markerType = currentMarker.getType();
				currentLatitude = currentMarker.getLatitude();
				currentLongitude = currentMarker.getLongitude();
				if (markerType.equalsIgnoreCase("lift_load")
						|| markerType.equalsIgnoreCase("lift_prompt")
						|| markerType.equalsIgnoreCase("lift_unload")
						|| markerType.equalsIgnoreCase("trail_start")
						|| markerType.equalsIgnoreCase("trail_end")) {
					// Example: a radius of 30 m is 98.4 ft; a marker 80 ft away qualifies if no
					// earlier marker was closer. The int cast truncates, so 80.9 ft counts as 80.
					currentDistance = (int) getDistanceFromLocation(currentLatitude,
							currentLongitude);
					if (currentDistance < (currentMarker.getProximityRadius()
							* 3.28084f)
							&& currentDistance < this.activeMarkerDistance) {
						// As the operators group (&& before ||): lift_load and lift_prompt need up
						// or level, trail_start needs down, and lift_unload and trail_end qualify
						// in any direction. A marker that fails the filter does not lower
						// activeMarkerDistance.
						if (((currentDirection.equalsIgnoreCase("up") || currentDirection
								.equalsIgnoreCase("level"))
								&& markerType.equalsIgnoreCase("lift_load")
								|| markerType.equalsIgnoreCase("lift_unload")
								|| (currentDirection.equalsIgnoreCase("down") && markerType
										.equalsIgnoreCase("trail_start"))
								|| markerType.equalsIgnoreCase("trail_end")
								|| ((currentDirection.equalsIgnoreCase("up") || currentDirection
										.equalsIgnoreCase("level")) && markerType
										.equalsIgnoreCase("lift_prompt")))) {
							this.activeMarkerDistance = currentDistance;
							this.activeMarker = currentMarker;
							this.currentMarkerId = this.activeMarker
									.getMarkerId();
							this.inBounds = true;
						}
					}
				}
			}
			// Trigger broadcasts need a logged-in Parse user; without one, triggers are still
			// scanned but nothing is sent and lastTriggerMarkerId is not updated.
			if (ParseUser.getCurrentUser() != null) {
				if (this.inBounds
						&& this.activeMarker != null
						&& (this.lastTriggerMarkerId == null || (this.lastTriggerMarkerId != null && !this.lastTriggerMarkerId
								.equalsIgnoreCase(this.activeMarker
										.getMarkerObjectId())))) {
					// Entering a new trigger releases the playing guard, so the second pass below
					// may run on this same reading.
					this.isPlayingNotification = false;
					this.lastTriggerMarkerId = this.activeMarker
							.getMarkerObjectId();
					Intent intent = new Intent("runEvent");
					// lift_load and trail_start events carry the reading's position, altitude,
					// speed and bearing, and trail_start adds the marker object id; lift_unload
					// and trail_end send only type and name.
					if (this.activeMarker.getType().equalsIgnoreCase(
							"lift_load")) {
						intent.putExtra("type", this.activeMarker.getType());
						intent.putExtra("name", this.activeMarker.getName());
						intent.putExtra("latitude",
								this.latestLocation.getLatitude());
						intent.putExtra("longitude",
								this.latestLocation.getLongitude());
						intent.putExtra("elevation",
								this.latestLocation.getAltitude());
						intent.putExtra("speed",
								this.latestLocation.getSpeed());
						intent.putExtra("course",
								this.latestLocation.getBearing());
					}

					else if (this.activeMarker.getType().equalsIgnoreCase(
							"lift_prompt")) {
						// Lift prompt markers are not broadcast
					}

					else if (this.activeMarker.getType().equalsIgnoreCase(
							"trail_start")) {
						intent.putExtra("type", this.activeMarker.getType());
						intent.putExtra("name", this.activeMarker.getName());
						intent.putExtra("markerObjectId",
								this.activeMarker.getMarkerObjectId());
						intent.putExtra("latitude",
								this.latestLocation.getLatitude());
						intent.putExtra("longitude",
								this.latestLocation.getLongitude());
						intent.putExtra("elevation",
								this.latestLocation.getAltitude());
						intent.putExtra("speed",
								this.latestLocation.getSpeed());
						intent.putExtra("course",
								this.latestLocation.getBearing());
					} else {
						intent.putExtra("type", this.activeMarker.getType());
						intent.putExtra("name", this.activeMarker.getName());
					}

					// A lift_prompt is still recorded in lastTriggerMarkerId, so it is entered
					// once, but no event goes out for it.
					if (!this.activeMarker.getType().equalsIgnoreCase(
							"lift_prompt")) {
						LocalBroadcastManager.getInstance(
								SherpaApplication.getApp()).sendBroadcast(
								intent);
					}
				}
			}

			// Setting isPlayingNotification true here claims audio before anything starts, so a
			// reading that arrives while sound is starting skips this block.
			if (!this.isPlayingNotification && this.speechHelper != null && !this.speechHelper.isSpeaking() && !this.liftPromptInProcess) {
				this.isPlayingNotification = true;
				this.activeMarker = null;
				this.promptedMarker = null;
				this.activeMarkerDistance = 150000;
				this.inBounds = false;

				for (i = 0; i < this.markerData.size(); i++) {
					Marker currentMarker = this.markerData.get(i);
					String markerType = currentMarker.getType();
					currentLatitude = currentMarker.getLatitude();
					currentLongitude = currentMarker.getLongitude();
					if (!markerType.equalsIgnoreCase("lift_load")
							&& !markerType.equalsIgnoreCase("lift_unload")
							&& !markerType.equalsIgnoreCase("trail_start")
							&& !markerType.equalsIgnoreCase("trail_end")
							&& !markerType.equalsIgnoreCase("lift_prompt")) {
						currentDistance = (int) getDistanceFromLocation(
								currentLatitude, currentLongitude);
						
						if (currentDistance < (currentMarker
								.getProximityRadius() * 3.28084f)
								&& currentDistance < this.activeMarkerDistance) {
							// Markers of type "lift" count only while going up; other types only
							// while level or down; personal and prompted markers count in any
							// direction.
							if ((currentDirection.equalsIgnoreCase("up") && currentMarker
									.getType().equalsIgnoreCase("lift"))
									|| ((currentDirection.equalsIgnoreCase("level") || currentDirection
											.equalsIgnoreCase("down")) && !currentMarker
											.getType().equalsIgnoreCase("lift"))
									|| currentMarker
											.getType()
											.equalsIgnoreCase("personal")
									|| currentMarker
											.getType()
											.equalsIgnoreCase("prompted")) {
								this.activeMarkerDistance = currentDistance;
								this.activeMarker = currentMarker;
								this.currentMarkerId = this.activeMarker
										.getMarkerId();
								this.inBounds = true;
							}
						}
					}
				}

				boolean usingActiveMarker = false;
				boolean usingPromptedMarker = false;
				String lastMarkerId = null;
				boolean hasMarkerDetails = false;
				// A prompted marker is also kept in promptedMarker because its playback is
				// deferred and reads that field later.
				if (this.activeMarker != null) {
					if (this.activeMarker.getType().equalsIgnoreCase("prompted")) {
						this.promptedMarker = this.activeMarker;
						usingPromptedMarker = true;
						lastMarkerId = this.promptedMarker.getMarkerObjectId();
						hasMarkerDetails = hasUnplayedDetails(this.promptedMarker);					
					}
					else {
						this.promptedMarker = null;
						usingActiveMarker = true;
						lastMarkerId = this.activeMarker.getMarkerObjectId();
						hasMarkerDetails = hasUnplayedDetails(this.activeMarker);
					}
				}

				// Autoplay needs a marker in range, an id different from the last autoplayed one
				// and at least one unplayed detail; each failing case releases the guard so a
				// later reading can try again.
				if (!usingActiveMarker && !usingPromptedMarker) {
					this.isPlayingNotification = false;
				} else if (this.inBounds
						&& !this.lastAutoPlayMarkerId
								.equalsIgnoreCase(lastMarkerId)
						&& hasMarkerDetails) {

					this.lastAutoPlayMarkerId = lastMarkerId;
					// Prompted markers start one second later through a Handler; all others play
					// at once.
					if (this.activeMarker.getType().equalsIgnoreCase("prompted")) {
						callPlayPromptedMarker();
					}
					else {
						playSound("autoplay", this.activeMarker);
					}
				} else {
					this.isPlayingNotification = false;
				}
			}
		}
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one. promptedMarker is read when the runnable runs, so the marker played is whatever
	 * that field holds one second later.
	 */
	public void callPlayPromptedMarker() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				playSound("autoplay", promptedMarker);
			}
		}, 1000);
	}

	/**
	 * Non-heads_up markers qualify while any detail has not played its audio; heads_up markers
	 * look only at their first detail and qualify while its play count is below the heads_up
	 * maximum from settings. A marker with no details never qualifies.
	 */
	private boolean hasUnplayedDetails(Marker markerForDetails) {
		boolean detailsAvailable = false;

		if (markerForDetails == null) {
			Log.i("GPSHelper", "checking for marker");
			locationDidChange();
		}

		if (markerForDetails != null) {
			Object[] markerDetails = markerForDetails.getMarkerDetails()
					.toArray();
			if (markerDetails.length > 0) {
				if (!markerForDetails.getType().equalsIgnoreCase("heads_up")) {
					int j;
					for (j = 0; j < markerDetails.length; j++) {
						MarkerDetail markerDetail = (MarkerDetail) markerDetails[j];
						if (!markerDetail.getHasPlayedAudio()) {
							detailsAvailable = true;
							break;
						}
					}
				} else if (markerForDetails.getType().equalsIgnoreCase(
						"heads_up")) {
					MarkerDetail markerDetail = (MarkerDetail) markerDetails[0];
					if (markerDetail.getTimesPlayed() < SettingsHelper.sharedInstance
							.getMaxTimesToPlayMarker("heads_up")) {
						detailsAvailable = true;
					}
				}
			}
		}
		return detailsAvailable;
	}

	/**
	 * Chooses the detail to present next and records that it was presented. Details are sorted by
	 * orderId first, so a marker with orders 3, 1 and 2 plays 1, then 2, then 3 on successive
	 * hits. The text goes to activeMarkerDetails, which starts as an "all details have played"
	 * message for non-heads_up markers and is "" for a marker without a name.
	 */
	private MarkerDetail getNextActiveMarkerDetail(Marker marker) {
		MarkerDetail markerDetail = null;
		try {
			if (marker != null && marker.getName() != null) {

				Object[] markerDetails = marker.getMarkerDetails()
						.toArray();

				Arrays.sort(markerDetails, new Comparator<Object>() {
					@Override
					public int compare(Object arg0, Object arg1) {
						int x = ((MarkerDetail) arg0).getOrderId();
						int y = ((MarkerDetail) arg1).getOrderId();
						return (x < y) ? -1 : ((x == y) ? 0 : 1);
					}
				});

				if (!marker.getType().equalsIgnoreCase("heads_up")) {
					this.activeMarkerDetails = "All details have played for marker "
							+ marker.getName();
					int j;
					for (j = 0; j < markerDetails.length; j++) {
						markerDetail = (MarkerDetail) markerDetails[j];
						if (!markerDetail.getHasPlayedAudio()) {
							this.activeMarkerDetails = markerDetail
									.getDetail();

							// The detail is marked played in memory before the database update, so
							// the in-memory state advances even if the update fails; on failure
							// the marker is dropped from markerData once all its details are
							// marked played.
							markerDetail.setHasPlayedAudio(true);
							try {
								marker.getMarkerDetails().update(
										markerDetail);
							} catch (SQLException e) {
								e.printStackTrace();
								removeMarkerIfAllDetailsPlayed(marker);
							}

							break;
						}
					}
				} else if (marker.getType().equalsIgnoreCase("heads_up")) {
					// heads_up markers repeat one detail, the lowest orderId, counting plays. With
					// a maximum of 3, counts 0, 1 and 2 play, and the third play brings the count
					// to 3, which removes the marker from markerData so it is no longer scanned.
					markerDetail = (MarkerDetail) markerDetails[0];
					if (markerDetail != null
							&& markerDetail.getTimesPlayed() < SettingsHelper.sharedInstance
									.getMaxTimesToPlayMarker("heads_up")) {
						this.activeMarkerDetails = markerDetail.getDetail();
						int timesPlayedCount = markerDetail.getTimesPlayed();
						timesPlayedCount++;
						markerDetail.setTimesPlayed(timesPlayedCount);
						try {
							marker.getMarkerDetails().update(markerDetail);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						if (markerDetail.getTimesPlayed() == SettingsHelper.sharedInstance
								.getMaxTimesToPlayMarker("heads_up")) {
							this.markerData.remove(marker);
						}
					}
				}
			} else {
				this.activeMarkerDetails = "";
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return markerDetail;
	}

	/**
	 * Drops the marker from markerData when every detail has played audio; heads_up markers and
	 * markers without details are left alone. The check runs only while activeMarker is set and
	 * has a name.
	 */
	private void removeMarkerIfAllDetailsPlayed(Marker marker) {
		boolean allDetailsPlayed = true;
		MarkerDetail markerDetail;

		if (this.activeMarker != null && this.activeMarker.getName() != null) {

			Object[] markerDetails = marker.getMarkerDetails().toArray();
			Arrays.sort(markerDetails, new Comparator<Object>() {
				@Override
				public int compare(Object arg0, Object arg1) {
					int x = ((MarkerDetail) arg0).getOrderId();
					int y = ((MarkerDetail) arg1).getOrderId();
					return (x < y) ? -1 : ((x == y) ? 0 : 1);
				}
			});

			if (markerDetails.length > 0
					&& !marker.getType().equalsIgnoreCase("heads_up")) {
				for (int j = 0; j < markerDetails.length; j++) {
					markerDetail = (MarkerDetail) markerDetails[j];
					if (!markerDetail.getHasPlayedAudio()) {
						allDetailsPlayed = false;
						break;
					}
				}

				if (allDetailsPlayed) {
					// Remove the marker from the list of active markers
					this.markerData.remove(marker);
				}
			}
		}
	}

	/**
	 * Tracks climbing or descending with a threshold so small altitude noise does not flip the
	 * state. The threshold is the distance in feet from the previous reading times the
	 * altitude_threshold setting. Example: 50 ft moved with a setting of 0.2 gives 10; while
	 * climbing with maxAltitude 2000, an altitude of 1989 is below 1990, so the state becomes down
	 * with descentStart 2000, while 1995 leaves it up.
	 */
	private void updateDirection(Location location) {
		double previousLatitude, previousLongitude;
		double environmentAdjustedDistance;
		double distanceFromPoint = -1;
		double altitudeThreshold = 0;
		// On the first reading previousLocation is null and the threshold stays 0. The distance is
		// measured from latestLocation, which the caller has just set to this same reading.
		if (this.previousLocation != null) {
			previousLatitude = previousLocation.getLatitude();
			previousLongitude = previousLocation.getLongitude();
			distanceFromPoint = getDistanceFromLocation(previousLatitude,
					previousLongitude);
			environmentAdjustedDistance = distanceFromPoint
					* ((NSNumber) SettingsHelper.sharedInstance
							.getSetting("altitude_threshold")).doubleValue();
			altitudeThreshold = environmentAdjustedDistance;
		}
		
		this.previousLocation = location;
		// Before the first reading the state moves straight to "up", with climbStart, maxAltitude
		// and minAltitude all set to the current altitude.
		if (this.climbingOrDescending.equalsIgnoreCase("level")) {
			// Neither climbing nor descending so we have a starting point now
			this.climbingOrDescending = "up";
			this.climbStart = location.getAltitude();
			this.maxAltitude = location.getAltitude();
			this.minAltitude = location.getAltitude();
		} else if (this.climbingOrDescending.equalsIgnoreCase("up")) {
			// We are climbing so check to see if we are descending
			if (location.getAltitude() > this.maxAltitude) {
				this.maxAltitude = location.getAltitude();
			} else if (location
					.getAltitude() < (this.maxAltitude - altitudeThreshold)) {
				// Now descending
				this.climbingOrDescending = "down";
				this.descentStart = this.maxAltitude;
				this.minAltitude = location.getAltitude();
			}
		} else if (this.climbingOrDescending.equalsIgnoreCase("down")) {
			// We are descending so check to see if we are climbing
			// If still descending, update the min altitude
			if (location.getAltitude() < this.minAltitude) {
				this.minAltitude = location.getAltitude();
			} else if (location
					.getAltitude() > (this.minAltitude + altitudeThreshold)) {
				// Now climbing
				this.climbingOrDescending = "up";
				this.climbStart = this.minAltitude;
				this.maxAltitude = location.getAltitude();
			}
		}
	}

	/**
	 * Plays the bundled battery_life raw sound and then, from the completion listener, speaks
	 * textToSpeak if the main speech helper is idle. Nothing plays without audio focus.
	 */
	public synchronized void playBatteryLevelSound(String textToSpeak) {
		if (requestAudioFocus()) {
			if (this.batteryLevelSoundPlayer == null) {
				this.batteryLevelSoundPlayer = new MediaPlayer();
				this.batteryLevelSoundPlayer
						.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mediaPlayer) {
								if (!speechHelper.isSpeaking()
										&& batteryLevelAlertText != null) {
									speak(batteryLevelAlertText);
								}
							}
						});
			}
			this.batteryLevelAlertText = textToSpeak;
			// reset returns the reused player to its idle state, the only state in which
			// setDataSource is allowed, so a second call would fail without it.
			this.batteryLevelSoundPlayer.reset();

			int soundResId = SherpaApplication
					.getApp()
					.getResources()
					.getIdentifier("battery_life", "raw",
							SherpaApplication.getApp().getPackageName());
			String mp3File = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
					+ SherpaApplication.getApp().getPackageName() + "/"
					+ soundResId;
			try {
				this.batteryLevelSoundPlayer.setDataSource(
						SherpaApplication.getApp(), Uri.parse(mp3File));
				this.batteryLevelSoundPlayer.prepare();
				this.batteryLevelSoundPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.i("GPSHelper", "unable to play sound: did not gain focus");
		}
	}
	
	/**
	 * Plays a file named relative to the app's private files directory. Completion dismisses the
	 * progress dialog and clears isPlayingNotification, which also ends the autoplay guard for
	 * prompted markers that play through this player. Only IOException is caught; other failures
	 * reach the caller.
	 */
	public void playTappedMarker(String filePath) {
		if (this.tappedMarkerSoundPlayer == null) {
			this.tappedMarkerSoundPlayer = new MediaPlayer();
			this.tappedMarkerSoundPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					SherpaApplication.getApp().dismissProgressDialog();
					isPlayingNotification = false;
				}
			});
		}
		try {
			tappedMarkerSoundPlayer.reset();
			tappedMarkerSoundPlayer.setDataSource(SherpaApplication.getApp().getFilesDir().getAbsolutePath() + "/" + filePath);
			tappedMarkerSoundPlayer.prepare();
			tappedMarkerSoundPlayer.start();
		}
		catch (IOException e) {
			Log.e("GPSTracker", "prepare() failed");
		}
	}
	
	/**
	 * Plays the first detail of a marker tapped on the map, ignoring play history. Text details
	 * are spoken; otherwise a local file "<profileId>_audio_<detailId>.<ext>" is played, and if
	 * absent it is fetched from the Parse MarkerDetail class, decoded from base64, saved under
	 * that name and played. A missing marker or detail gives the fallback sentence, and an
	 * unreachable server gives no audio at all.
	 */
	public void playMarkerAudioFromMap(final String profileId, final String markerId) {
		try {
			String textToSpeak = "Nothing to listen to here.  Please move along.";
			
			Marker marker = DataHelper.sharedInstance.getMarker(markerId);
			if (marker != null) {
				// Only one detail is needed, so the iterator is closed right after a single read
				// to release its database cursor.
				CloseableIterator<MarkerDetail> markerDetailIterator = marker.getMarkerDetails().closeableIterator();
				MarkerDetail markerDetail = null;
				if (markerDetailIterator.hasNext()) {
					markerDetail = markerDetailIterator.next();
				}
				try {
					markerDetailIterator.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}

				if (markerDetail != null) {
					// A text detail with a null body falls through to the audio path.
					if (markerDetail.getType().equalsIgnoreCase("text") && markerDetail.getDetail() != null) {
						textToSpeak = markerDetail.getDetail();
						speak(textToSpeak);
					}
					else {
						// The audible must be played
						// First, check for the audible in the file system in case it has been previously downloaded
						String filePath = profileId + "_audio_" + markerDetail.getDetailObjectId() + "." + SherpaApplication.getApp().getResources()
						.getString(R.string.audio_file_extension);
						File file = SherpaApplication.getApp().getFileStreamPath(filePath);
						if (file.exists()) {
							playTappedMarker(filePath);
						}
						else {
							// It hasn't been downloaded, so we must retrieve it from the server
							if (ParseUtility.sharedInstance.canReachServer(true)) {
								// The dialog shown here is dismissed at the end of the callback
								// whatever the outcome, and again by the tapped-marker player's
								// completion when a file plays.
								SherpaApplication.getApp().showProgress("Retrieving Audible...");
								ParseQuery<ParseObject> query = ParseQuery.getQuery("MarkerDetail");
								query.whereEqualTo("objectId", markerDetail.getDetailObjectId());
								query.findInBackground(new FindCallback<ParseObject>() {
									@Override
									public void done(List<ParseObject> parseObjects, ParseException e) {
										// An error or an empty result goes straight to dismissal
										// with nothing played.
										if (e == null && parseObjects.size() > 0) {
											ParseObject parseMarkerDetail = parseObjects.get(0);
											if (parseMarkerDetail.getString("attachment_string") != null) {
												String fileName = profileId + "_audio_" + parseMarkerDetail.getObjectId() + "." + SherpaApplication.getApp().getResources()
												.getString(R.string.audio_file_extension);
												File file = SherpaApplication.getApp().getFileStreamPath(fileName);
												// If the file appeared since the first check, it is
												// played as it is rather than written again.
												if (!file.exists()) {
													byte[] audioData = Base64.decode(parseMarkerDetail.getString("attachment_string"), Base64.DEFAULT);
													if (audioData != null) {
														String textToSpeak = "Nothing to listen to here.  Please move along.";
														// Store the audio locally for future playing
														try {
															// MODE_PRIVATE stores the decoded bytes in the app's
															// own files directory, where getFileStreamPath and
															// playTappedMarker look; a write failure speaks the
															// fallback instead.
															FileOutputStream FOS = SherpaApplication.getApp().openFileOutput(fileName, Context.MODE_PRIVATE);
															FOS.write(audioData);
															FOS.close();
															playTappedMarker(fileName);
														} catch (FileNotFoundException fnfe) {
															fnfe.printStackTrace();
															speak(textToSpeak);
														} catch (IOException ioe) {
															ioe.printStackTrace();
															speak(textToSpeak);
														}
													}
												}
												else {
													playTappedMarker(fileName);
												}
											}
										}
										SherpaApplication.getApp().dismissProgressDialog();
									}
								});
							}
						}
					}
				} 
				else {
					speak(textToSpeak);
				}
			}
			else {
				speak(textToSpeak);
			}
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Central entry for marker, alert and out-of-bounds audio. It stores the interaction and
	 * entity, then plays an intro sound through soundPlayer (whose completion runs
	 * itemDidFinishPlaying), speaks a chime through chimeSpeechHelper (whose completion does the
	 * same), or for prompted markers plays the recorded detail directly. Without focus it releases
	 * isPlayingNotification and does nothing; runtime errors, including a null entity, are printed
	 * and swallowed.
	 */
	public synchronized void playSound(String interactionType, Object entity) {
		try {
			if (requestAudioFocus()) {
				this.currentInteractionType = interactionType;
				this.currentEntity = entity;
				if (this.soundPlayer == null) {
					this.soundPlayer = new MediaPlayer();
					this.soundPlayer
							.setOnCompletionListener(new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mediaPlayer) {
									GPSTracker.this.itemDidFinishPlaying();
								}
							});
				}

				String itemType = "";
				// Exact class comparison: only Marker and Alert instances set a type, and any
				// other entity leaves itemType empty. For a Marker, an outofbounds interaction
				// maps to the "orientation" sound.
				if (entity.getClass().equals(Marker.class)) {
					if (interactionType.equalsIgnoreCase("outofbounds")) {
						itemType = "orientation";
					} else {
						itemType = ((Marker) entity).getType();
					}

				} else if (entity.getClass().equals(Alert.class)) {
					itemType = ((Alert) entity).getType();
				}

				this.soundPlayer.reset();
				int soundResId = -1;

				// golf picks one of golf1 to golf5: nextInt(5) gives 0 to 4, plus one.
				if (itemType.equalsIgnoreCase("golf")) {
					Random rd = new Random();
					int randomIndex = rd.nextInt(5);
					soundResId = SherpaApplication
							.getApp()
							.getResources()
							.getIdentifier(itemType + (randomIndex + 1), "raw",
									SherpaApplication.getApp().getPackageName());
				} else if (itemType.equalsIgnoreCase("prompted")) {
					// The marker id goes into the played set of its trigger marker, creating the
					// entry on first use, so later refreshPromptedMarkers queries exclude it.
					boolean added = false;
					for (int i = 0; i < GPSTracker.this.previouslyPlayedPromptedMarkerIds
							.size(); i++) {
						NSDictionary triggerMarkerIdData = GPSTracker.this.previouslyPlayedPromptedMarkerIds
								.get(i);
						if (triggerMarkerIdData
								.objectForKey("trigger_marker_id").toString()
								.equalsIgnoreCase(
										((Marker) entity)
												.getTriggerMarkerId())) {
							NSSet playedIds = (NSSet) triggerMarkerIdData
									.objectForKey("playedIds");
							playedIds.addObject(
									new NSString(((Marker) entity)
											.getMarkerObjectId()));
							added = true;
						}
					}
					if (!added) {
						NSDictionary triggerMarkerIdData = new NSDictionary();
						triggerMarkerIdData.put("trigger_marker_id",
								((Marker) entity).getTriggerMarkerId());
						NSSet playedIds = new NSSet();
						playedIds.addObject(new NSString(((Marker) entity)
								.getMarkerObjectId()));
						triggerMarkerIdData.put("playedIds", playedIds);
						this.previouslyPlayedPromptedMarkerIds
								.add(triggerMarkerIdData);
					}
					
					// Play a temporary copy of the prompted audio, then remove
					// the prompted marker from the list and the database.

						CloseableIterator<MarkerDetail> markerDetailIterator = ((Marker) entity).getMarkerDetails().closeableIterator();
						// Playback uses a uniquely named copy of the stored file; the marker is
						// removed from markerData and deleted through DataHelper only after the
						// copy succeeds, so a missing file or failed copy leaves the marker to
						// trigger again. This path does not use soundPlayer, so
						// itemDidFinishPlaying does not run afterwards.
						if (markerDetailIterator.hasNext()) {
							MarkerDetail markerDetail = markerDetailIterator.next();
							if (markerDetail != null && markerDetail.getAudioPath() != null && SherpaApplication.getApp().getFileStreamPath(markerDetail.getAudioPath()).exists()) {
								Log.e("GPSHelper", "PLAYING PROMPTED AUDIBLE: " + ((Marker) entity).getMarkerObjectId());
								Log.e("GPSHelper", "PLAYING PROMPTED FILE AT: " + SherpaApplication.getApp().getFilesDir().getAbsolutePath() + "/" + markerDetail.getAudioPath());
								String tempFileName = UUID.randomUUID().toString() + "." + SherpaApplication.getApp().getResources().getString(R.string.audio_file_extension);
								if (DataHelper.sharedInstance.copyFile(markerDetail.getAudioPath(), tempFileName)) {
									playTappedMarker(tempFileName);
									// Remove the prompted marker now that the user has triggered it
									if (this.markerData != null) {
										Log.e("GPSHelper", "REMOVING PROMPTED AUDIBLE: " + ((Marker) entity).getMarkerObjectId());
										this.markerData.remove(entity);
										DataHelper.sharedInstance.deleteMarker((Marker) entity);
									}
								}
								
							}
						}	
				}

				else if (itemType.equalsIgnoreCase("personal")) {
					// Personal markers open with the owning profile's chime: a downloaded
					// "<profileObjectId>_chime.<ext>" file when the profile has a chime and the
					// file exists, otherwise spoken chime text.
					Profile profile = ((Marker) entity).getMarkerSet().getProfile();
					boolean speakChimeText = false;

					if (profile.getChime() != null) {
						// The chime is a sound file
						String filePath = profile.getProfileObjectId() + "_chime." + SherpaApplication.getApp().getResources().getString(R.string.audio_file_extension);
						File file = SherpaApplication.getApp().getFileStreamPath(filePath);
						if (file.exists()) {
							
							try {
								soundPlayer.setDataSource(SherpaApplication.getApp().getFilesDir().getAbsolutePath() + "/" + filePath);
								soundPlayer.prepare();
								soundPlayer.start();
							}
							catch (IOException e) {
								Log.e("GPSTracker", "prepare() failed");
							}
						}
						else {
							speakChimeText = true;
						}
					}
					else {
						speakChimeText = true;
					}
					if (speakChimeText) {
						// There is no sound file so speak the chime text
						String chimeText = profile.getChimeText();
						// Fallback chime text is the profile's name for adult profiles that have
						// one, otherwise the user name.
						if (chimeText == null) {
							if (profile.getAdult() && profile.getName() != null) {
								chimeText = profile.getName();
							}
							else {
								chimeText = profile.getUserName();
							}
						}
						
						CloseableIterator<MarkerDetail> markerDetailIterator = ((Marker) entity).getMarkerDetails().closeableIterator();
						if (markerDetailIterator.hasNext()) {
							MarkerDetail markerDetail = markerDetailIterator.next();
							// The first detail's object id becomes the utterance id; the chime
							// helper's onDone runs itemDidFinishPlaying whatever the id.
							speakChime(chimeText, markerDetail.getDetailObjectId());
						}
					}
				}

				else if (itemType != null) {
					// Any other type is looked up as a raw resource of the same name, so type
					// "lift" plays the raw resource named lift. getIdentifier returns 0 when no
					// such resource exists.
					soundResId = SherpaApplication.getApp().getResources()
							.getIdentifier(itemType, "raw",
									SherpaApplication.getApp().getPackageName());
				}
				
				// soundResId stays -1 for personal markers, so only their chime path runs;
				// prompted is excluded by name as well.
				if (soundResId != -1 && !itemType.equalsIgnoreCase("prompted")) {
					String mp3File = ContentResolver.SCHEME_ANDROID_RESOURCE
							+ "://"
							+ SherpaApplication.getApp().getPackageName() + "/"
							+ soundResId;
					try {
						this.soundPlayer.setDataSource(
								SherpaApplication.getApp(), Uri.parse(mp3File));
						this.soundPlayer.prepare();
						this.soundPlayer.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			} else {
				Log.i("GPSHelper", "unable to play sound: did not gain focus");
				this.isPlayingNotification = false;
			}
		} catch (RuntimeException re) {
			re.printStackTrace();
		}
	}

	/**
	 * Second half of a notification, run when the intro sound or chime ends. For a marker it takes
	 * the next detail (marking it played), plays its downloaded audio or speaks "<marker name>,
	 * <detail>", and records the interaction locally and as an analytics event. For an alert it
	 * speaks "<alert type name> alert. <content>". It clears isPlayingNotification straight away,
	 * while the detail may still be playing; the busy checks in speak keep speech from
	 * overlapping.
	 */
	private void itemDidFinishPlaying() {
		String textToSpeak = "Nothing to listen to here.  Please move along.";
		if (this.currentEntity.getClass().equals(Marker.class)) {
			MarkerDetail markerDetailObject = getNextActiveMarkerDetail((Marker) GPSTracker.this.currentEntity);
			if (markerDetailObject != null) {
				String markerDetail = markerDetailObject.getDetail();
				String markerDetailName = markerDetailObject.getName();
				String detailId = markerDetailObject.getDetailObjectId();
				String profileId = markerDetailObject.getMarker().getMarkerSet().getProfile().getProfileObjectId();
				
				if (markerDetailObject.getAudioPath() != null) {
					// The file name is rebuilt from the creator's profile id and the detail id,
					// matching the names playMarkerAudioFromMap saves; audioPath only decides that
					// this detail is audio. If that file is missing the fallback sentence is
					// spoken.
					String filePath = profileId + "_audio_" + markerDetailObject.getDetailObjectId() + "." + SherpaApplication.getApp().getResources()
					.getString(R.string.audio_file_extension);
					File file = SherpaApplication.getApp().getFileStreamPath(filePath);
					if (file.exists()) {
						playTappedMarker(filePath);
					}
					else {
						speak(textToSpeak);
					}
					
				}
				else {
					textToSpeak = ((Marker) GPSTracker.this.currentEntity).getName() + ", " + markerDetail;
					speak(textToSpeak);
				}
				
				String markerTypeName = SettingsHelper.sharedInstance
						.getMarkerTypeName(((Marker) GPSTracker.this.currentEntity)
								.getType());
				SherpaApplication
						.getApp()
						.getDataHelper()
						.addItemInteraction(
								GPSTracker.this.currentInteractionType,
								((Marker) GPSTracker.this.currentEntity).getMarkerObjectId(),
								((Marker) GPSTracker.this.currentEntity).getType(),
								markerTypeName, markerDetailName, "marker",
								markerDetail, detailId, profileId, markerDetailObject.getAudioPath());

				// The analytics details read like "platform: android, type: lift, marker_id: …,
				// app backgrounded: NO", with "not logged in" as the consumer id when no Parse
				// user exists.
				String appBackgrounded = "NO";
				if (SherpaApplication.isAppBackgrounded()) {
					appBackgrounded = "YES";
				}
				String consumerProfileId = "not logged in";
				if (ParseUser.getCurrentUser() != null) {
					consumerProfileId = ParseUtility.sharedInstance.getCurrentUserProfileId();
				}
				
				String details = "platform: android, type: " + ((Marker) GPSTracker.this.currentEntity).getType() + ", marker_id: " + ((Marker) GPSTracker.this.currentEntity).getMarkerObjectId() +
						", detail_id: " + markerDetailObject.getDetailObjectId() + ", consumer_profile_id: " + consumerProfileId + ", creator_profile_id: " +
						profileId + ", music: NA, app backgrounded: " + appBackgrounded;
				
				SherpaApplication.getApp().trackEvent("marker", "hit", details);
			}
		} else if (currentEntity.getClass().equals(Alert.class)) {
			// The alert type is turned into a display name from settings before being spoken ahead
			// of the content.
			String alertType = SettingsHelper.sharedInstance.getAlertTypeName(((Alert) GPSTracker.this.currentEntity)
					.getType());
			textToSpeak = alertType + " alert. " + ((Alert) GPSTracker.this.currentEntity).getContent();
			if (!speechHelper.isSpeaking()) {
				speak(textToSpeak);
			}
		} else if (this.currentInteractionType.equalsIgnoreCase("outofbounds")) {
			if (!speechHelper.isSpeaking()) {
				speak(SettingsHelper.sharedInstance
						.getSetting("out_of_bounds_message").toString());
			}
		}
		this.isPlayingNotification = false;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Stops location updates, releases the three players and shuts down both speech engines,
	 * setting each field to null after release.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopUsingGPS();

		for (MediaPlayer player : new MediaPlayer[] {soundPlayer, batteryLevelSoundPlayer, tappedMarkerSoundPlayer}) {
			if (player != null) {
				player.release();
			}
		}
		soundPlayer = batteryLevelSoundPlayer = tappedMarkerSoundPlayer = null;

		if (speechHelper != null) {
			speechHelper.stop();
			speechHelper.shutdown();
			speechHelper = null;
		}
		
		if (chimeSpeechHelper != null) {
			chimeSpeechHelper.stop();
			chimeSpeechHelper.shutdown();
			chimeSpeechHelper = null;
		}
	}

	/**
	 * Asks for transient focus on the music stream with ducking allowed, so other audio lowers its
	 * volume rather than stopping. Called before every sound or speech; the main speech helper's
	 * onDone and onError give the focus back.
	 */
	public boolean requestAudioFocus() {
		boolean focusGranted = false;
		int result = this.audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			focusGranted = true;
			Log.i("GPSHelper", "audio focus granted");
		} else {
			Log.i("GPSHelper", "audio focus NOT granted");
		}

		return focusGranted;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

		// Focus changes are only logged; playback is not paused or stopped when focus is lost.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			Log.i("GPSHelper", "AUDIO FOCUS LOSS TRANSIENT");

		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			Log.i("GPSHelper", "AUDIO FOCUS GAIN");
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			Log.i("GPSHelper", "AUDIO FOCUS LOSS");
		}
	}

	/**
	 * Runs when a speech engine finishes starting. On success it applies the default locale if
	 * supported down to country level, installs speechHelper's progress listener and speaks any
	 * words stored in the helper, which is how speak retries text after recreating a failed
	 * helper. When the locale is not available at country level, none of that setup happens.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// use the device's default locale for tts
			Locale locale = Locale.getDefault();

			int result = speechHelper.isLanguageAvailable(locale);

			if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
				result = speechHelper.setLanguage(locale);
				if (result == TextToSpeech.LANG_MISSING_DATA
						|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
					Log.e("Sherpa App", "Language is not available.");
				}

				speechHelper
						.setOnUtteranceProgressListener(new UtteranceProgressListener() {

							@Override
							public void onDone(String utteranceId) {
								Log.d("GPSHelper", "progress on Done " + utteranceId);
								// exitMessageID marks the inactive message; once it finishes or
								// fails, GPS updates stop and the service leaves the foreground,
								// removing its notification. Every utterance gives up audio focus
								// at the end.
								if (utteranceId.equalsIgnoreCase("exitMessageID")) {
									GPSTracker.this.stopUsingGPS();
									GPSTracker.this.stopForeground(true);
								}
								audioManager
										.abandonAudioFocus(GPSTracker.this);
							}

							@Override
							public void onError(String utteranceId) {
								Log.d("GPSHelper", "progress on Error " + utteranceId);
								if (utteranceId.equalsIgnoreCase("exitMessageID")) {
									GPSTracker.this.stopUsingGPS();
									GPSTracker.this.stopForeground(true);
								}
								audioManager
										.abandonAudioFocus(GPSTracker.this);
							}

							@Override
							public void onStart(String utteranceId) {

								Log.d("GPSHelper", "progress on Start " + utteranceId);
							}

						});

				if (speechHelper.getWords() != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					if (speechHelper.getWords()
							.equalsIgnoreCase(SettingsHelper.sharedInstance
									.getSetting("sherpa_inactive_message")
									.toString())) {
						map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
								"exitMessageID");
					} else {
						map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
								"messageID");
					}
					// Pending words are spoken once and cleared, so a later onInit does not repeat
					// them.
					speechHelper.speak(speechHelper.getWords(),
							TextToSpeech.QUEUE_FLUSH, map);
					speechHelper.setWords(null);
				}
			}
		}

		else {
			Log.e("Sherpa App", "Could not initialize TextToSpeech.");
		}
	}

	/**
	 * Speaks only with focus granted and both helpers idle; otherwise the words are dropped, not
	 * queued. The inactive message gets the exitMessageID utterance id, which makes the listener
	 * set in onInit stop GPS when it ends.
	 */
	public void speak(String words) {
		if (requestAudioFocus() && !speechHelper.isSpeaking() && !chimeSpeechHelper.isSpeaking()) {
			Log.i("SPEAKING", words);
			HashMap<String, String> map = new HashMap<String, String>();
			if (words
					.equalsIgnoreCase(SettingsHelper.sharedInstance
							.getSetting("sherpa_inactive_message").toString())) {
				map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
						"exitMessageID");
			} else {
				map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID");
			}
			// On ERROR a fresh helper is created holding the words, and onInit speaks them once
			// that engine reports success.
			if (speechHelper.speak(words, TextToSpeech.QUEUE_FLUSH, map) == TextToSpeech.ERROR) {
				speechHelper = new SherpaTextToSpeech(
						SherpaApplication.getApp(), this, words);
			}
		} else {
			Log.i("GPSHelper", "unable to speak: did not gain focus");
		}
	}
	
	/**
	 * Same gating as speak, but on the chime engine with the detail object id as utterance id;
	 * finishing it runs itemDidFinishPlaying through the listener set in the constructor.
	 */
	public void speakChime(String words, String markerDetailObjectId) {
		if (requestAudioFocus() && !speechHelper.isSpeaking() && !chimeSpeechHelper.isSpeaking()) {
			Log.i("SPEAKING CHIME", words);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, markerDetailObjectId);
			if (chimeSpeechHelper.speak(words, TextToSpeech.QUEUE_FLUSH, map) == TextToSpeech.ERROR) {
				chimeSpeechHelper = new SherpaTextToSpeech(
						SherpaApplication.getApp(), this, words);
			}
		} else {
			Log.i("GPSHelper", "unable to speak: did not gain focus");
		}
	}

	/**
	 * The returned object can change over time, since speak replaces the helper after a failed
	 * call.
	 */
	public TextToSpeech getSpeechHelper() {
		return this.speechHelper;
	}

	/**
	 * Downloads the feed at the sherpa_feed_url setting on a new thread, allowing 15 seconds to
	 * connect and 10 per read, parses it as one JSON object and stores its "lifts" and "trails"
	 * arrays. A missingSherpaData local broadcast reports a missing stream or missing arrays;
	 * exceptions, including timeouts and malformed JSON, are only printed.
	 */
	public void retrieveLiftsAndTrailsData() {
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		        try {
		        	boolean showError = false;
		        	URL url = new URL(SettingsHelper.sharedInstance.getSetting("sherpa_feed_url").toString());
		        	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		        	conn.setReadTimeout(10000 /* milliseconds */);
		        	conn.setConnectTimeout(15000 /* milliseconds */);
		        	conn.setRequestMethod("GET");
		        	conn.setDoInput(true);
		        	// Starts the query
		        	conn.connect();
		        	InputStream stream = conn.getInputStream();

		        	if (stream != null) {
		        		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
		        		String line;
		        		String jsonString = "";
		        		// Lines are joined without newlines, which JSON parsing does not need.
		        		while((line = bufferedReader.readLine()) != null) {
		        			jsonString +=line;
		        		}
		        		stream.close();
		        		JSONObject response = new JSONObject(jsonString);

		        		GPSTracker.this.liftData = response.getJSONArray("lifts");
		        		GPSTracker.this.trailData = response.getJSONArray("trails");


		        		if (GPSTracker.this.liftData == null) {
		        			Log.e("GPSTracker", "LIFT DATA NOT AVAILABLE");
		        			showError = true;
		        		}
		        		if (GPSTracker.this.trailData == null) {
		        			Log.e("GPSTracker", "TRAIL DATA NOT AVAILABLE");
		        			showError = true;
		        		}
		        	}
		        	else {
		        		showError = true;
		        	}
		        	if (showError) {
		        		Intent intent = new Intent("missingSherpaData");
		        		LocalBroadcastManager.getInstance(
		        				SherpaApplication.getApp()).sendBroadcast(
		        						intent);
		        	}
		        }
		        catch(Exception e) {
		        	e.printStackTrace();
		        }

		    }
		});

		thread.start();
	}
	
	/**
	 * Case-insensitive linear search of liftData by name; returns "-1" when no lift matches, when
	 * the data has not arrived, or when an entry lacks a field and throws JSONException first.
	 */
	public String getLiftId(String currentLiftName) {
		String liftId = "-1";
		
		try {
			if (this.liftData != null) {
				for (int i=0; i< this.liftData.length(); i++) {
		            JSONObject liftInfo = (JSONObject) this.liftData.get(i);
		            if (liftInfo != null) {
			            String liftName = liftInfo.getString("name");
			            if (liftName != null && liftName.equalsIgnoreCase(currentLiftName)) {
			            	liftId = liftInfo.getString("id");
			            	break;
			            }
		            }
		        }
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		return liftId;
	}
	
	/**
	 * Same search over trailData; "-1" means not found or not loaded.
	 */
	public String getTrailId(String currentTrailName) {
		String trailId = "-1";
		
		try {
			if (this.trailData != null) {
				for (int i=0; i< this.trailData.length(); i++) {
		            JSONObject trailInfo = (JSONObject) this.trailData.get(i);
		            if (trailInfo != null) {
			            String trailName = trailInfo.getString("name");
			            if (trailName != null && trailName.equalsIgnoreCase(currentTrailName)) {
			            	trailId = trailInfo.getString("id");
			            	break;
			            }
		            }
		        }
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		return trailId;
	}
	
	/**
	 * Reads the matching trail's "lift_id", tying a trail to the lift that serves it; "-1" when
	 * the trail is unknown.
	 */
	public String getLiftIdForTrailName(String trailNameToFind) {
		String liftId = "-1";
		
		try {
			if (this.trailData != null) {
				for (int i=0; i< this.trailData.length(); i++) {
		            JSONObject trailInfo = (JSONObject) this.trailData.get(i);
		            if (trailInfo != null) {
			            String trailName = trailInfo.getString("name");
			            if (trailName != null && trailName.equalsIgnoreCase(trailNameToFind)) {
			            	liftId = trailInfo.getString("lift_id");
			            	break;
			            }
		            }
		        }
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		return liftId;
	}
	
	/**
	 * Reverse of getLiftId, matching on "id"; returns null rather than "-1" when nothing matches.
	 */
	public String getLiftName(String liftIdToFind) {
		String liftName = null;
		
		try {
			if (this.liftData != null) {
				for (int i=0; i< this.liftData.length(); i++) {
		            JSONObject liftInfo = (JSONObject) this.liftData.get(i);
		            if (liftInfo != null) {
			            String liftId = liftInfo.getString("id");
			            if (liftId != null && liftId.equalsIgnoreCase(liftIdToFind)) {
			            	liftName = liftInfo.getString("name");
			            	break;
			            }
		            }
		        }
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		return liftName;
	}
	
	/**
	 * The route is trail names joined by "-", and only the first trail counts. Its lift id from
	 * the trail data is looked up in the lift_ascents setting, an array of dictionaries with
	 * lift_id and lift_ascent. Example: route "North-South" uses "North"; if North's lift_id is
	 * "7" and lift_ascents holds lift_id 7 with lift_ascent 350, the result is 350.0. Any miss
	 * returns 0.0.
	 */
	public double getLiftAscent(String route) {
		double ascent = 0.0;
		
		NSArray liftAscents = (NSArray) SettingsHelper.sharedInstance.getSetting("lift_ascents");
		if (route != null) {
			// StringUtils.split drops empty tokens, so "-North" still yields "North" first, and a
			// route with only separators yields an empty array.
			String[] routeTrailNames = StringUtils.split(route, "-");
			if (routeTrailNames != null && routeTrailNames.length > 0) {
				String firstTrailName = routeTrailNames[0];
				
				if (firstTrailName != null) {
					// Retrieve the lift id associated with the selected trail from the trail data
					String incomingLiftId = getLiftIdForTrailName(firstTrailName);
					
					if (incomingLiftId != null && !incomingLiftId.equalsIgnoreCase("-1") && liftAscents != null) {
						for (int i=0; i<liftAscents.count(); i++) {
							NSDictionary liftInfo = (NSDictionary) liftAscents.objectAtIndex(i);
							if (liftInfo != null) {
								String liftId = liftInfo.objectForKey("lift_id").toString();
								if (liftId != null && liftId.equalsIgnoreCase(incomingLiftId)) {
									ascent = Double.parseDouble(liftInfo.objectForKey("lift_ascent").toString());
									break;
								}
							}
						}
					}
				}
			}
			
		}
		
		return ascent;
	}

	/**
	 * Given the lift just boarded, fetches prompted markers for the trails that lift serves.
	 * Trails whose lift_id equals the lift's id are matched to trail_start trigger markers, and
	 * each matching trigger gets one staggered server query for an active prompted marker not yet
	 * played. Nothing runs without server access or trail data.
	 */
	public void refreshPromptedMarkers(String currentLiftName) {
		if (ParseUtility.sharedInstance.canReachServer(false) && this.trailData != null) {
			
			try {
				String liftId = getLiftId(currentLiftName);
			
				ArrayList<String> trailNames = new ArrayList<String>();
				for (int i=0; i< this.trailData.length(); i++) {
		            JSONObject trailInfo = (JSONObject) this.trailData.get(i);
		            String currentTrailLiftId = trailInfo.getString("lift_id");
		            if (currentTrailLiftId.equalsIgnoreCase(liftId)) {
		            	trailNames.add(trailInfo.getString("name"));
		            }
		        }
				  
			    List<Marker> trailStartTriggerMarkers = DataHelper.sharedInstance.retrieveTriggerProfileMarkers("trail_start");
	
				int j, k;
				String trailName;
				String trailStartTriggerId;
				Marker triggerMarker;
				ArrayList<String> trailStartTriggerIds = new ArrayList<String>();
	
				if (trailStartTriggerMarkers != null) {
	
					for (j = 0; j < trailNames.size(); j++) {
						trailName = trailNames.get(j);
	
						for (k = 0; k < trailStartTriggerMarkers.size(); k++) {
							triggerMarker = trailStartTriggerMarkers.get(k);
	
							try {
								// Example: trigger "Ridge" matches trail "ridge" by the
								// case-insensitive test and "Upper Ridge Run" by substring, but
								// not "upper ridge", since indexOf is case-sensitive. A trigger
								// matching two trails is added twice and so queried twice.
								if (triggerMarker.getName().equalsIgnoreCase(trailName) || trailName.indexOf(triggerMarker.getName()) != -1) {
									trailStartTriggerIds.add(triggerMarker.getMarkerObjectId());
								}
							} catch (Exception e) {
								Log.e("GPSHelper",
										"EXCEPTION WHILE MATCHING TRAIL NAMES");
							}
						}
					}
				}
	
				long delayIncrement = ((NSNumber) SettingsHelper.sharedInstance.getSetting("data_retrieval_delay_increment")).longValue();
				// Starting at minus one increment makes the first query run with no delay; with an
				// increment of 500, queries go out at 0, 500 and 1000 ms.
				long totalDelay = delayIncrement * -1;
	
				for (k = 0; k < trailStartTriggerIds.size(); k++) {
					NSSet playedIdsSet = null;
					trailStartTriggerId = trailStartTriggerIds.get(k);
	
					for (int l = 0; l < this.previouslyPlayedPromptedMarkerIds.size(); l++) {
						NSDictionary triggerMarkerIdData = this.previouslyPlayedPromptedMarkerIds.get(l);
						if (triggerMarkerIdData
								.objectForKey("trigger_marker_id")
								.toString()
								.equalsIgnoreCase(trailStartTriggerId)) {
							playedIdsSet = (NSSet) triggerMarkerIdData.objectForKey("playedIds");
							break;
						}
					}
	
					totalDelay += delayIncrement;
	
					ArrayList<String> playedIds = new ArrayList<String>();
					if (playedIdsSet != null) {
						Object[] playedIdsArray = playedIdsSet.allObjects();
						for (int m = 0; m < playedIdsArray.length; m++) {
							playedIds.add(playedIdsArray[m].toString());
						}
					}
	
					buildAndSendQuery(playedIds, trailStartTriggerId, totalDelay);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a Parse query for one active prompted marker tied to the trigger, excluding ids
	 * already played, and runs it after totalDelay milliseconds through a Handler on the calling
	 * thread's Looper. include("marker_details") returns the related details with the marker so
	 * they can be stored together.
	 */
	private void buildAndSendQuery(ArrayList<String> playedIds,
			String trailStartTriggerId, long totalDelay) {
		final ParseQuery<ParseObject> query = ParseQuery.getQuery("Marker");

		// Always fetch fresh results from the server
	    query.setCachePolicy(ParseQuery.CachePolicy.IGNORE_CACHE);

		query.whereEqualTo("active", true);
		if (playedIds != null && playedIds.size() > 0) {
			query.whereNotContainedIn("objectId", playedIds);
		}

		query.whereEqualTo("type", "prompted");
		query.whereEqualTo("trigger_marker_id", trailStartTriggerId);
		query.include("marker_details");

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				sendQuery(query);
			}
		}, totalDelay);
	}

	/**
	 * A marker already in the local database is ignored. A new one is stored through
	 * processMarkers, reloaded from the database and appended to markerData, so the next
	 * locationDidChange can autoplay it. Any error, including getFirst finding no match, leaves
	 * everything unchanged.
	 */
	private void sendQuery(ParseQuery query) {

		query.getFirstInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject parseObject, ParseException e) {
				if (e == null) {
					Marker tempMarker = DataHelper.sharedInstance.getMarker(parseObject.getObjectId());
					if (tempMarker == null) {
						ArrayList<ParseObject> markerObjects = new ArrayList<ParseObject>();
						markerObjects.add(parseObject);
						
						ParseUtility.sharedInstance.processMarkers(markerObjects, "prompted", null, null, true);
						
						SherpaApplication.getApp().dismissProgressDialog();
						// Add the newly retrieved prompted marker to the list of data to be processed
						Marker marker = DataHelper.sharedInstance.getMarker(parseObject.getObjectId());
						if (marker != null && GPSTracker.this.markerData != null) {
							GPSTracker.this.markerData.add(marker);
							Log.e("GPSHelper", "ADDING PROMPTED MARKER: " + marker.getMarkerObjectId());
						}
					}
				}
			}
		});
	}

	/**
	 * Immutable name and id pair; the constructor is private, so only code inside GPSTracker can
	 * create one, and as an inner class each instance keeps a reference to its tracker.
	 */
	public class LiftTrailData {
		public final String name;
		public final String id;

		private LiftTrailData(String inName, String inID) {
			this.name = inName;
			this.id = inID;
		}
	}
}
