/*
 * Keeps the app's local SQLite store of profiles, marker sets, markers, marker details, alerts and
 * item interactions through ORMLite, and copies markers and profile edits to and from Parse. The
 * constructor publishes itself in the static sharedInstance and opens the database at once, so
 * onCreate or onUpgrade has run before any DAO is used; the DAOs are built lazily by the get*Dao
 * methods and dropped again by close. Data hangs in one hierarchy, profile to marker sets to
 * markers to marker details, linked by ORMLite foreign collections, and the add and delete methods
 * walk it in that order, removing children and their audio files in the app's files directory
 * before the parent row. Server saves are chains of background Parse callbacks that open a
 * progress dialog and dismiss it from their result branches. The follow methods keep two in-memory
 * lists of Parse results, replaced on each refresh and announced by local broadcast.
 */
package com.selvania.sherpa.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.Base64;

import com.selvania.sherpa.Log;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SettingsHelper;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.google.android.gms.maps.GoogleMap;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHelper extends OrmLiteSqliteOpenHelper {
	
	private static final String DATABASE_NAME = "sherpa.db";
	/**
	 * Stored databases below this number go through onUpgrade: a version 1 (or older) store is
	 * rebuilt from empty tables, and a version 2 store only gains two marker columns.
	 */
	private static final int DATABASE_VERSION = 3;
	
    /**
     * Assigned only inside onCreate and onUpgrade, so in a process where the stored database was
     * already at the current version this stays null.
     */
    private ConnectionSource dbConnectionSource;
    
    /**
     * Each DAO is null until its get*Dao method first builds it, and close sets all six back to
     * null so the next call rebuilds them.
     */
    private Dao<Alert, Integer> alertDao = null;
    private Dao<ItemInteraction, Integer> itemInteractionDao = null;
    private Dao<MarkerSet, Integer> markerSetDao = null;
    private Dao<Marker, Integer> markerDao = null;
    private Dao<MarkerDetail, Integer> markerDetailDao = null;
    private Dao<Profile, Integer> profileDao = null;
    
    private Context context;
    
    /**
     * Set to true only by the version 2 upgrade branch; read through getDatabaseUpgraded and
     * cleared through the setter.
     */
    private boolean databaseUpgraded = false;
    
    /**
     * Both lists are replaced whole by the refresh callbacks with the cloud function's response,
     * and the isFollowingProfile and hasPendingFollowRequestForProfileId scans only see what the
     * last successful refresh returned; before that they are empty.
     */
    private ArrayList<ParseObject> pendingFollowRequests = new ArrayList<ParseObject>();
    private ArrayList<ParseObject> followingProfileMessages = new ArrayList<ParseObject>();
    
    /**
     * Holds the last list loaded by getCurrentMarkerSet, which keeps the previous value when a
     * reload fails.
     */
    List<Marker> currentMarkerSet;
    
    private static final String ACTIVE = "ACTIVE";
    private static final String INACTIVE = "INACTIVE";
    
    /**
     * Set by the constructor, so the most recently built helper is the one reached by the many
     * calls made through DataHelper.sharedInstance, including calls inside this class.
     */
    public static DataHelper sharedInstance;
    
    public static final String CLASS_NAME = "DatabaseHelper";
    
    public DataHelper(Context context) {
    	// The ORMLite config resource lets ORMLite read table definitions from that resource
    	// instead of scanning the entity classes at run time.
    	super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    	this.context = context;
    	this.sharedInstance = this;
    	this.createDirectories();
    	// Opening the database here makes SQLiteOpenHelper run onCreate or onUpgrade during
    	// construction, so the schema and the databaseUpgraded flag are settled before the
    	// constructor returns.
    	getReadableDatabase();
    }

    public boolean getDatabaseUpgraded(){
    	return this.databaseUpgraded;
    }
    
    public void setDatabaseUpgraded(boolean value){
    	this.databaseUpgraded = value;
    }
    
    public ConnectionSource getDBConnectionSource(){
    	return this.dbConnectionSource;
    }
    
    public ArrayList<ParseObject> getPendingFollowRequests(){
    	return this.pendingFollowRequests;
    }
    
    public ArrayList<ParseObject> getFollowingProfileMessages(){
    	return this.followingProfileMessages;
    }
    
    public void setPendingFollowRequests(ArrayList<ParseObject> value){
    	this.pendingFollowRequests = value;
    }
    
    public void setFollowingProfileMessages(ArrayList<ParseObject> value){
    	this.followingProfileMessages = value;
    }
    
    /**
     * Resolves "profiles" against the process working directory, not the app files directory used
     * by the rest of this class, and creates it only when it does not exist.
     */
    private void createDirectories(){
    	File path_profiles = new File("profiles");
    	if(!path_profiles.exists()){
    		 System.out.println("creating directory: " + path_profiles);
    		 path_profiles.mkdir();
    	}
    }
    
    /**
     * This is called when the database is first created. This is where you should create all of your tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
    	// Keeps the connection source for getDBConnectionSource, then creates all six tables; any
    	// SQLException is rethrown unchecked, so a failed create aborts opening the database.
    	this.dbConnectionSource = connectionSource;
    	try {
    		Log.i(DataHelper.class.getName(), "onCreate - about to create tables");
    		TableUtils.createTable(connectionSource, Alert.class);
    		TableUtils.createTable(connectionSource, ItemInteraction.class);
    		TableUtils.createTable(connectionSource, MarkerSet.class);
    		TableUtils.createTable(connectionSource, Marker.class);
    		TableUtils.createTable(connectionSource, MarkerDetail.class);
    		TableUtils.createTable(connectionSource, Profile.class);
    		Log.i(DataHelper.class.getName(), "onCreate - tables created");
    	}
    	catch (SQLException e) {
    		throw new RuntimeException(e);
    	}
    }

    /**
     * This is called when your application is upgraded and it has a higher version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    	this.dbConnectionSource = connectionSource;
    	try {
    		Log.i(DataHelper.class.getName(), "onUpgrade");
    		// Only one branch runs. A store at version 1 or lower loses its alert, interaction and
    		// marker tables, with their rows, and gets all six tables anew; a store at version 2
    		// keeps its rows; an old version of 3 or more matches neither branch.
    		if(oldVersion <= 1){
	    		Log.i(DataHelper.class.getName(), "onUpgrade - about to drop tables");
	    		// The true argument tells ORMLite to ignore errors, so a table that is absent does
	    		// not stop the rebuild.
	    		TableUtils.dropTable(connectionSource, Alert.class, true);
	    		TableUtils.dropTable(connectionSource, ItemInteraction.class, true);
	    		TableUtils.dropTable(connectionSource, MarkerSet.class, true);
	    		TableUtils.dropTable(connectionSource, Marker.class, true);
	    		TableUtils.dropTable(connectionSource, MarkerDetail.class, true);
	    		Log.i(DataHelper.class.getName(), "onUpgrade - about to create tables");
	    		TableUtils.createTable(connectionSource, Alert.class);
	    		TableUtils.createTable(connectionSource, ItemInteraction.class);
	    		TableUtils.createTable(connectionSource, MarkerSet.class);
	    		TableUtils.createTable(connectionSource, Marker.class);
	    		TableUtils.createTable(connectionSource, MarkerDetail.class);
	    		TableUtils.createTable(connectionSource, Profile.class);
    		}
    		// add new columns to marker table
    		else if(oldVersion <= 2){
    			// Getting the marker DAO reads the enable_marker_object_caching setting, so
    			// SettingsHelper.sharedInstance must already exist when an upgrade from version 2
    			// runs.
    			Dao<Marker, Integer> markerDao = this.getMarkerDao();
    			markerDao.executeRaw("ALTER TABLE `marker` ADD COLUMN triggerMarkerId VARCHAR;");
    			markerDao.executeRaw("ALTER TABLE `marker` ADD COLUMN originatorProfileId VARCHAR;");
    			// Lets code running after the constructor learn, through getDatabaseUpgraded, that
    			// marker rows now carry the two new columns.
    			this.databaseUpgraded = true;
    		}
    	}
    	catch (SQLException e) {
    		Log.e(DataHelper.class.getName(), "Can't upgrade database", e);
    		throw new RuntimeException(e);
    	}
    }
    
    /**
     * Upserts by profileObjectId: an unknown id is inserted, a known one is updated. Only
     * SQLException is caught here; retrieveProfile turns its own SQL failures into
     * RuntimeException, which still escapes this method.
     */
    public synchronized void addOrUpdateProfile(Profile profile){
    	try {
    		if(this.retrieveProfile(profile.getProfileObjectId()) == null){
    			// Both foreign collections are assigned before create so that callers can add
    			// marker sets and followed profiles to a fresh profile straight away.
    			this.getProfileDao().assignEmptyForeignCollection(profile, "markerSets");
    			this.getProfileDao().assignEmptyForeignCollection(profile, "followingProfiles");
    			this.getProfileDao().create(profile);
    		}
    		else {
    			this.getProfileDao().update(profile);
    		}
    	} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns the first row whose profileObjectId matches, or null when none does; with duplicate
     * ids the first row the query returns wins. SQL failures are rethrown unchecked.
     */
    public Profile retrieveProfile(String profileObjectId){
    	Profile profile = null;
    	try {
			Dao<Profile, Integer> profileDao = getProfileDao();
			List<Profile> profileList = profileDao.queryBuilder()
					.where()
					.eq("profileObjectId", profileObjectId)
					.query();
	        if (!profileList.isEmpty()) {
	        	profile = profileList.get(0);
			}
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Error retrieving profile: ", e);
			throw new RuntimeException(e);
		}	
    	return profile;
    }
    
    /**
     * Returns every stored profile; SQL failures are rethrown unchecked rather than giving null.
     */
    public List<Profile> retrieveAllProfiles(){
    	List<Profile> allProfileList = null;
    	try {
			Dao<Profile, Integer> profileDao = getProfileDao();
			allProfileList = profileDao.queryForAll();
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Error retrieving ALL profiles: ", e);
			throw new RuntimeException(e);
		}	
    	return allProfileList;
    }
     
    /**
     * Despite its name, reloads and returns every row of the marker table, across all sets and
     * profiles, and caches it in currentMarkerSet; on failure the previous cached list, or null if
     * none was ever loaded, is returned.
     */
    public List<Marker> getCurrentMarkerSet(){
    	try {
			this.currentMarkerSet = this.getMarkerDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	return this.currentMarkerSet;
    }

	/**
	 * Looks up by the alertObjectId column; the int overload below looks up by the numeric alertId
	 * that updateAlerts fills in. Both give null for no match and rethrow SQL failures unchecked.
	 */
	public Alert getAlert(String alertObjectId){
		Alert alert = null;
		try {
			Dao<Alert, Integer> alertDao = getAlertDao();
			List<Alert> alertList = alertDao.queryBuilder()
					.where()
					.eq("alertObjectId", alertObjectId)
			    	.query();
	        if (!alertList.isEmpty()) {
	        	alert = alertList.get(0);
			}
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Error retrieving alert: ", e);
			throw new RuntimeException(e);
		}	
		return alert;
	}
    
    public Alert getAlert(int alertId){
    	Alert alert = null;
    	try {
			Dao<Alert, Integer> alertDao = getAlertDao();
			List<Alert> alertList = alertDao.queryBuilder()
					.where()
					.eq("alertId", alertId)
			    	.query();
	        if (!alertList.isEmpty()) {
	        	alert = alertList.get(0);
			}
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Error retrieving alert: ", e);
			throw new RuntimeException(e);
		}	
    	return alert;
    }
    
    /**
     * A null alert is ignored, and a failed delete is only printed.
     */
    public void deleteAlert(Alert alert){
    	if(alert != null){
    		try {
				this.getAlertDao().delete(alert);
			} catch (SQLException e) {
				e.printStackTrace();
			}
    	}
    }

    /**
     * With action "add" (any case) the detail is linked to the marker and inserted by adding it to
     * the marker's collection; any other action value just writes both existing rows back. A null
     * action throws.
     */
    public synchronized void addOrUpdateMarkerDetail(MarkerDetail markerDetail, Marker marker, String action){
    	try {
    		if(action.equalsIgnoreCase("add")){
	    		markerDetail.setMarker(marker);
	    		// Adding to an ORMLite foreign collection inserts the detail row, so no separate
	    		// create call is needed.
	    		marker.getMarkerDetails().add(markerDetail);
	    		this.getMarkerDao().update(marker);
    		}
    		else {
    			this.getMarkerDao().update(marker);
    			this.getMarkerDetailDao().update(markerDetail);
    		}
    	} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Finds a detail by its server object id in the detailObjectId column; the int overload
     * further down matches the numeric detailId instead.
     */
    public MarkerDetail getMarkerDetail(String markerDetailObjectId){
    	MarkerDetail markerDetail = null;
    	try {
			Dao<MarkerDetail, Integer> markerDetailDao = getMarkerDetailDao();
			List<MarkerDetail> markerDetailList = markerDetailDao.queryBuilder()
					.where()
					.eq("detailObjectId", markerDetailObjectId)
			    	.query();
	        if (!markerDetailList.isEmpty()) {
	        	markerDetail = markerDetailList.get(0);
			}
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Error retrieving marker detail: ", e);
			throw new RuntimeException(e);
		}	
	    return markerDetail;
    }
    
    /**
     * Inserts a marker with no marker set; its empty detail collection is assigned first so
     * details can be added to it afterwards.
     */
    public synchronized void addPromptedMarker(Marker marker){
    	try {
    		this.getMarkerDao().assignEmptyForeignCollection(marker, "markerDetails");
    		this.getMarkerDao().create(marker);
    	} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * A marker whose markerObjectId is not stored yet is linked to the set and inserted through
     * the set's markers collection; a known one is only updated, and its set link is left as
     * stored.
     */
    public synchronized void addOrUpdateMarker(Marker marker, MarkerSet markerSet){
    	try {
    		if(this.getMarker(marker.getMarkerObjectId()) == null){
    			marker.setMarkerSet(markerSet);
    			this.getMarkerDao().assignEmptyForeignCollection(marker, "markerDetails");
    			// This add performs the marker insert; updating the set afterwards writes the set
    			// row back.
    			markerSet.getMarkers().add(marker);
    			this.getMarkerSetDao().update(markerSet);
    		}
    		else {
    			this.getMarkerDao().update(marker);
    		}
    	} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    public Marker getMarker(String markerObjectId){
    	Marker marker = null;
    	try {
			Dao<Marker, Integer> markerDao = getMarkerDao();
			List<Marker> markerList = markerDao.queryBuilder()
					.where()
					.eq("markerObjectId", markerObjectId)
			    	.query();
	        if (!markerList.isEmpty()) {
	        	marker = markerList.get(0);
			}
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Error retrieving marker: ", e);
			throw new RuntimeException(e);
		}	
	    return marker;
    }
    
    /**
     * Same upsert pattern one level up: an unknown setObjectId is inserted through the profile's
     * markerSets collection, a known one is updated and keeps its stored profile link.
     */
    public synchronized void addOrUpdateMarkerSet(MarkerSet markerSet, Profile profile){
    	try {
    		if(this.getMarkerSet(markerSet.getSetObjectId()) == null){
    			markerSet.setProfile(profile);
    			this.getMarkerSetDao().assignEmptyForeignCollection(markerSet, "markers");
    			profile.getMarkerSets().add(markerSet);	
    			this.getProfileDao().update(profile);
    		}
    		else {
    			this.getMarkerSetDao().update(markerSet);
    		}
    	} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Matches the server object id in setObjectId, while getMarkerSet(int) matches the numeric
     * setId used by the JSON import.
     */
    public MarkerSet getMarkerSet(String markerSetObjectId){
    	MarkerSet markerSet = null;
    	try {
			Dao<MarkerSet, Integer> markerSetDao = getMarkerSetDao();
			List<MarkerSet> markerSetList = markerSetDao.queryBuilder()
					.where()
					.eq("setObjectId", markerSetObjectId)
			    	.query();
	        if (!markerSetList.isEmpty()) {
	        	markerSet = markerSetList.get(0);
			}
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Error retrieving marker set: ", e);
			throw new RuntimeException(e);
		}	
	    return markerSet;
    }
    
    /**
     * Deletes each marker through deleteMarker, so its details and their audio files go first, and
     * only then the set row; a SQL failure part way leaves the markers deleted so far gone.
     */
    public void deleteMarkerSet(MarkerSet markerSet){
    	Log.i("DataHelper", "DELETING MARKERSET: " + markerSet.getName());
    	try {
    		ForeignCollection<Marker> markers = markerSet.getMarkers();
        	Iterator<Marker> markerIterator = markers.iterator();
        	while(markerIterator.hasNext()){
        		Marker markerToDelete = markerIterator.next();
        		this.deleteMarker(markerToDelete);
        	}
        	this.getMarkerSetDao().delete(markerSet);
    	} catch (SQLException e){
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Used by the JSON import, which addresses sets by the numeric "id" of each dictionary.
     */
    public MarkerSet getMarkerSet(int markerSetId){
    	MarkerSet markerSet = null;
    	try {
			Dao<MarkerSet, Integer> markerSetDao = getMarkerSetDao();
			List<MarkerSet> markerSetList = markerSetDao.queryForEq("setId", markerSetId);
	        if (!markerSetList.isEmpty()) {
	        	markerSet = markerSetList.get(0);
			}
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Error retrieving marker set: ", e);
			throw new RuntimeException(e);
		}	
	    return markerSet;
    }

    /**
     * Numeric-id lookups for markers and, below, marker details, used by the JSON import to decide
     * between update and insert.
     */
    public Marker getMarker(int markerId){
    	Marker marker = null;
    	try {
			Dao<Marker, Integer> markerDao = getMarkerDao();
			List<Marker> markerList = markerDao.queryForEq("markerId", markerId);
	        if (!markerList.isEmpty()) {
	        	marker = markerList.get(0);
			}
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Error retrieving marker: ", e);
			throw new RuntimeException(e);
		}	
	    return marker;
    }
    
    public MarkerDetail getMarkerDetail(int markerDetailId){
    	MarkerDetail markerDetail = null;
    	try {
			Dao<MarkerDetail, Integer> markerDetailDao = getMarkerDetailDao();
			List<MarkerDetail> markerDetailList = markerDetailDao.queryForEq("detailId", markerDetailId);
	        if (!markerDetailList.isEmpty()) {
	        	markerDetail = markerDetailList.get(0);
			}
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Error retrieving marker detail: ", e);
			throw new RuntimeException(e);
		}	
	    return markerDetail;
    }
    
    /**
     * Stores the summary text under "snow_summary" together with the date key it was stored on.
     */
    public void updateSnowSummary(String snowSummary){
    	SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	// The date key is month_day_year in local time, months counted from 1 as the daily check
    	// reads it. For example, March 5 2015 is stored as "3_5_2015".
    	Calendar c = Calendar.getInstance();
		int currentDay = c.get(Calendar.DAY_OF_MONTH);
		int currentMonth = c.get(Calendar.MONTH) + 1;
		int currentYear = c.get(Calendar.YEAR);
		editor.putString("snow_summary_date", currentMonth + "_" + currentDay + "_" + currentYear);
		editor.putString("snow_summary", snowSummary);
		// commit writes both keys synchronously, so a reader that runs afterwards sees the summary
		// and its date together.
		editor.commit();
    }

    /**
     * Upserts alerts from the "alerts" array of a server response, keyed by each alert's numeric
     * "id". An alert whose first type has its general_alert_setting_ preference turned off is
     * skipped, neither created nor updated.
     */
    private void updateAlerts(JSONObject responseObject){
    	try {
			SherpaApplication appDelegate = SherpaApplication.getApp();
			boolean alertExists = false;
			JSONArray alerts = responseObject.getJSONArray("alerts");
			for (int i = 0; i < alerts.length(); i++){
				JSONObject alertDictionary = alerts.getJSONObject(i);
				//determine the setting for this alert type
				SharedPreferences prefs = appDelegate.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
				// The preference defaults to true, so a type the user never changed is kept; an
				// empty "types" array throws JSONException and ends the loop.
				if(prefs.getBoolean("general_alert_setting_" + alertDictionary.getJSONArray("types").getString(0), true)){
					Alert alert = getAlert(alertDictionary.getInt("id"));
					if(alert == null){
						//prepare model object
						alert = new Alert();
						alert.setAlertId(alertDictionary.getInt("id"));
						alertExists = false;
					}
					else {
						alertExists = true;
					}
					alert.setContent(alertDictionary.getString("body"));
					alert.setType(alertDictionary.getJSONArray("types").getString(0));
					// Both dates go through stringToDate, which returns null when the text does
					// not match the pattern.
					Date alertStartDate = this.stringToDate(alertDictionary.getString("starts_at"), "yyyy-MM-dd'T'HH:mm:ss.S'Z'");
					Date alertEndDate =  this.stringToDate(alertDictionary.getString("ends_at"), "yyyy-MM-dd'T'HH:mm:ss.S'Z'");
					alert.setStartDate(alertStartDate);
					alert.setEndDate(alertEndDate);
					
					// "immediate" is chosen only when both dates are null; one parsed date is
					// enough for "scheduled".
					if(alertStartDate == null && alertEndDate == null){
						alert.setDelivery("immediate");
					}
					else {
						alert.setDelivery("scheduled");
					}
					if(alertExists){
						this.getAlertDao().update(alert);
					}
					else {
						this.getAlertDao().create(alert);
					}
				}
			}
		} catch (JSONException e) {
			// A JSON error ends the whole loop, but alerts written before it stay stored.
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }

	public void deleteExistingMarkerSets(String[] markerSetsToCheck){

	}
    
    /**
     * Replaces a marker set from a server dictionary: the stored set with the same numeric id is
     * deleted, and a new one is created only when "active" is true, so an inactive set simply
     * disappears.
     */
    private void updateMarkerSet(JSONObject dictionary){
    	try {
			Log.i("DataHelper", "START UPDATE MARKER SET " + dictionary.getString("id"));
			Dao<MarkerSet, Integer> markerSetDao = getMarkerSetDao();
			MarkerSet markerSetToDelete = getMarkerSet(dictionary.getInt("id"));
			if(markerSetToDelete != null){
				// Only the set row is deleted here; its markers and details stay in their tables
				// and are matched again by numeric id in updateMarkers.
				markerSetDao.delete(markerSetToDelete);
			}
			boolean active = dictionary.getBoolean("active");
			if(active){
				MarkerSet markerSet = new MarkerSet();
				markerSet.setSetId(dictionary.getInt("id"));
				markerSet.setName(dictionary.getString("name"));
				markerSet.setType(dictionary.getJSONArray("types").getString(0));
				
				markerSetDao.create(markerSet);
				this.updateMarkers(dictionary.getJSONArray("markers"));
				Log.i("DataHelper", "FINISH UPDATE MARKER SET " + dictionary.getString("id"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Upserts each dictionary of the array by numeric "id" and then imports its "marker_details".
     * An existing marker is updated in place; a new one is inserted only when the set named by
     * "marker_set_id" is found, and is otherwise not stored.
     */
    private void updateMarkers(JSONArray markerArray){
    	try {
			boolean markerExists = false;
			for (int i = 0; i < markerArray.length(); i++){
				JSONObject dictionary = markerArray.getJSONObject(i);
				Marker marker = getMarker(dictionary.getInt("id"));
				if(marker == null){
					//prepare model object
					marker = new Marker();
					marker.setMarkerId(dictionary.getInt("id"));
					markerExists = false;
				}
				else {
					markerExists = true;
				}
				marker.setLatitude(dictionary.getDouble("lat"));
				marker.setLongitude(dictionary.getDouble("lng"));
				marker.setAltitude(dictionary.getDouble("elevation"));
				marker.setProximityRadius(dictionary.getInt("radius"));
				marker.setName(dictionary.getString("name"));
				marker.setType(dictionary.getJSONArray("types").getString(0));
				if(markerExists){
					getMarkerDao().update(marker);
				}
				else {
					// Adding to the set's markers collection is what inserts the new marker row.
					MarkerSet markerSet = getMarkerSet(dictionary.getInt("marker_set_id"));
					if(markerSet != null){
						marker.setMarkerSet(markerSet);
						markerSet.markers.add(marker);
					}
				}
				// Details are imported for every entry, whether or not its marker row was stored.
				this.updateMarkerDetails(dictionary.getJSONArray("marker_details"));	
				}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Upserts details by numeric "id". A new detail is inserted only through the collection of the
     * marker named by "marker_id"; when that marker is missing the detail is not stored.
     */
    private void updateMarkerDetails(JSONArray markerDetailArray){
    	try {
			boolean markerDetailExists = false;
			for (int i = 0; i < markerDetailArray.length(); i++){
				JSONObject dictionary = markerDetailArray.getJSONObject(i);
				MarkerDetail markerDetail = getMarkerDetail(dictionary.getInt("id"));
				if(markerDetail == null){
					//prepare model object
					markerDetail = new MarkerDetail();
					markerDetail.setDetailId(dictionary.getInt("id"));
					markerDetailExists = false;
				}
				else {
					markerDetailExists = true;
				}
				markerDetail.setDetail(dictionary.getString("description"));
				markerDetail.setName(dictionary.getString("name"));
				markerDetail.setType(dictionary.getString("name"));
				// The array position becomes the order used when details are sorted, so the third
				// entry gets orderId 2 whatever order the server ids have.
				markerDetail.setOrderId(i);
				if(markerDetailExists){
					getMarkerDetailDao().update(markerDetail);
				}
				else {
					// Adding to the marker's markerDetails collection is what inserts the new
					// detail row.
					Marker marker = getMarker(dictionary.getInt("marker_id"));
					if(marker != null){
						markerDetail.setMarker(marker);
						marker.markerDetails.add(markerDetail);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Parses dateString with formatString as GMT, then moves the result a fixed number of hours
     * later depending on the daylight_savings_in_effect setting. Returns null when parsing fails.
     */
    public Date stringToDate(String dateString, String formatString) {
		SimpleDateFormat format = new SimpleDateFormat(formatString);
		// Without this the pattern's literal 'Z' would be read in the device's zone instead of
		// GMT.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = null;
		try {
			date = format.parse(dateString);
			//handle daylight savings
			if(((NSNumber) SettingsHelper.sharedInstance.getSetting("daylight_savings_in_effect")).boolValue()){
				date.setHours(date.getHours()+6);
			}
			else {
				date.setHours(date.getHours()+7);
			}
			Log.i("DataHelper", date.toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
    
    /**
     * Records one interaction row from the given strings plus the current time; nothing is
     * checked, so nulls are stored as given, and a failed insert is only printed.
     */
    public void addItemInteraction(String type, String itemId, String itemCode, String itemTypeName, String itemName, String itemType, String itemText, String detailId, String profileId, String audioPath){
    	ItemInteraction itemInteraction = new ItemInteraction();
    	itemInteraction.setType(type);
    	itemInteraction.setItemId(itemId);
		itemInteraction.setItemCode(itemCode);
    	itemInteraction.setItemTypeName(itemTypeName);
    	itemInteraction.setItemName(itemName);
    	itemInteraction.setItemType(itemType);
    	itemInteraction.setItemText(itemText);
    	itemInteraction.setDetailId(detailId);
    	itemInteraction.setProfileObjectId(profileId);
    	itemInteraction.setAudioPath(audioPath);
    	Time now = new Time();
    	now.setToNow();
    	// The negated daylight_savings_in_effect setting is passed as toMillis's ignoreDst flag:
    	// with the setting true the Time's own DST field is honoured, with it false it is ignored.
    	itemInteraction.setTimestamp(now.toMillis(!((NSNumber) SettingsHelper.sharedInstance.getSetting("daylight_savings_in_effect")).boolValue()));
    	try {
			this.getItemInteractionDao().create(itemInteraction);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    public void deleteItemInteraction(ItemInteraction itemInteraction){
    	if(itemInteraction != null){
    		try {
				this.getItemInteractionDao().delete(itemInteraction);
			} catch (SQLException e) {
				e.printStackTrace();
			}
    	}
    }
    
	/**
	 * Builds the DAO on first use. An IllegalStateException from getDao is only logged, so the
	 * method then returns the field as it stands, which is null if it was never built.
	 */
	public Dao<Profile, Integer> getProfileDao() throws SQLException {
		try {
			if (profileDao == null) {
				profileDao = getDao(Profile.class);
			}
		} catch (IllegalStateException ise) {
			Log.e(DataHelper.class.getName(), "getProfileDao: " + ise.getMessage());
		}
		return profileDao;
	}
    
    public Dao<Alert, Integer> getAlertDao() throws SQLException {
    	try {
    		if (alertDao == null) {
    			alertDao = getDao(Alert.class);
    		}
    	} catch (IllegalStateException ise) {
    		Log.e(DataHelper.class.getName(), "getAlertDao: " + ise.getMessage());
    	}
    	return alertDao;
    }
    
    public Dao<ItemInteraction, Integer> getItemInteractionDao() throws SQLException {
    	try {
    		if (itemInteractionDao == null) {
    			itemInteractionDao = getDao(ItemInteraction.class);
    		}
    	} catch (IllegalStateException ise) {
			Log.e(DataHelper.class.getName(), "getItemInteractionDao: " + ise.getMessage());
		}
    	return itemInteractionDao;
    }
    
	/**
	 * The marker DAO's object cache is switched on only at creation, from
	 * enable_marker_object_caching, so a later change of that setting takes effect only after
	 * close resets the DAO.
	 */
	public Dao<Marker, Integer> getMarkerDao() throws SQLException {
		try {
			if (markerDao == null) {
				markerDao = getDao(Marker.class);
				//object caching is enabled by setting
				if(((NSNumber) SettingsHelper.sharedInstance.getSetting("enable_marker_object_caching")).boolValue()){
					markerDao.setObjectCache(true);
				}
			}
		} catch (IllegalStateException ise) {
			Log.e(DataHelper.class.getName(), "getMarkerDao: " + ise.getMessage());
		}
		return markerDao;
	}
	
	public Dao<MarkerSet, Integer> getMarkerSetDao() throws SQLException {
		try {
			if (markerSetDao == null) {
				markerSetDao = getDao(MarkerSet.class);
			}
		} catch (IllegalStateException ise) {
			Log.e(DataHelper.class.getName(), "getMarkerSetDao: " + ise.getMessage());
		}
		return markerSetDao;
	}
	
	/**
	 * Same lazy pattern as the marker DAO, with enable_markerdetail_object_caching deciding
	 * whether detail queries share instances.
	 */
	public Dao<MarkerDetail, Integer> getMarkerDetailDao() throws SQLException {
		try {
			if (markerDetailDao == null) {
				markerDetailDao = getDao(MarkerDetail.class);
				//object caching is enabled by setting
				if(((NSNumber) SettingsHelper.sharedInstance.getSetting("enable_markerdetail_object_caching")).boolValue()){
					markerDetailDao.setObjectCache(true);
				}
			}
		} catch (IllegalStateException ise) {
			Log.e(DataHelper.class.getName(), "getMarkerDetailDao: " + ise.getMessage());
		}
		return markerDetailDao;
	}
	
	/**
	 * Only the marker and detail DAOs can have an object cache, and a DAO not built yet is
	 * skipped, so this is a no-op before first use.
	 */
	public void clearDaoCaches(){
		try {
			if(markerDao != null){
				markerDao.clearObjectCache();
			}
			if(markerDetailDao != null){
				markerDetailDao.clearObjectCache();
			}
		} catch (RuntimeException re){
			re.printStackTrace();
		}
	}

    /**
     * Returns every marker row, or null when the query fails.
     */
    public List<Marker> getAllMarkers() {
    	List<Marker> markers = null;
    	
        try {
        	markers = this.getMarkerDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return markers;
    }
    
    /**
     * Selects markers whose markerObjectId is in the given list with a single IN query; returns
     * null when the query fails.
     */
    public List<Marker> getMarkerSubset(ArrayList<String> markerIds){
    	List<Marker> markers = null;
    	
    	try {
   			QueryBuilder<Marker, Integer> statusQb = getMarkerDao().queryBuilder();
   			// setup a 'where' clause
   			Where<Marker, Integer> statusWhere = statusQb.where();
   			statusWhere.in("markerObjectId", markerIds);
			PreparedQuery<Marker> statusQ = statusQb.prepare();
			markers = getMarkerDao().query(statusQ);
    		
    	} catch (SQLException e) {
			e.printStackTrace();
		}
		return markers;
    }
    
    /**
     * Returns every marker detail row, or null when the query fails.
     */
    public List<MarkerDetail> getAllMarkerDetails() {
    	List<MarkerDetail> markerDetails = null;
    	
        try {
        	markerDetails = this.getMarkerDetailDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return markerDetails;
    }
    
    /**
     * Same IN query as getMarkerSubset, over the detailObjectId column.
     */
    public List<MarkerDetail> getMarkerDetailSubset(ArrayList<String> markerDetailIds){
    	List<MarkerDetail> markerDetails = null;
    	
    	try {
   			QueryBuilder<MarkerDetail, Integer> statusQb = getMarkerDetailDao().queryBuilder();
   			// setup a 'where' clause
   			Where<MarkerDetail, Integer> statusWhere = statusQb.where();
   			statusWhere.in("detailObjectId", markerDetailIds);
			PreparedQuery<MarkerDetail> statusQ = statusQb.prepare();
			markerDetails = getMarkerDetailDao().query(statusQ);
    		
    	} catch (SQLException e) {
			e.printStackTrace();
		}
		return markerDetails;
    }
    
    /**
     * Returns all alerts ordered by ascending alertId, or null when the query fails.
     */
    public List<Alert> getAllAlerts() {
    	List<Alert> alerts = null;
    	
         try {
				QueryBuilder<Alert, Integer> statusQb = getAlertDao().queryBuilder();
        		statusQb.orderBy("alertId", true);
    			PreparedQuery<Alert> statusQ = statusQb.prepare();
    			alerts = getAlertDao().query(statusQ);
 		} catch (SQLException e) {
			e.printStackTrace();
		}
    	
    	return alerts;
    }
    
    /**
     * Filters on the itemType column, not the type column, and orders newest first by the
     * timeStamp column; returns null when the query fails.
     */
    public List<ItemInteraction> getItemInteractions(String interactionType) {
    	List<ItemInteraction> itemInteractions = null;
    	
    	try {
    		QueryBuilder<ItemInteraction, Integer> statusQb = getItemInteractionDao().queryBuilder();
    		
    		// setup a 'where' clause
    		Where<ItemInteraction, Integer> statusWhere = statusQb.where();
    		statusWhere.eq("itemType", interactionType);
    		
    		statusQb.orderBy("timeStamp", false);
    		
    		PreparedQuery<ItemInteraction> statusQ = statusQb.prepare();
    		
    		itemInteractions = getItemInteractionDao().query(statusQ);
    	} catch (SQLException e) {
			e.printStackTrace();
		}
    	
    	return itemInteractions;
    }
    
    /**
     * Returns the interactions whose itemType is "alert" and whose itemId equals the given id.
     */
    public List<ItemInteraction> getSpecificAlertItemInteraction(int alertId){
    	List<ItemInteraction> itemInteractions = null;
    	
    	try {
    		QueryBuilder<ItemInteraction, Integer> statusQb = getItemInteractionDao().queryBuilder();
    		
    		// setup a 'where' clause
    		Where<ItemInteraction, Integer> statusWhere = statusQb.where();
    		statusWhere.eq("itemType", "alert");
    		// Without and() between them, the two eq conditions would not be joined into one AND
    		// clause.
    		statusWhere.and();
    		statusWhere.eq("itemId", alertId);
    		
    		PreparedQuery<ItemInteraction> statusQ = statusQb.prepare();
    		
    		itemInteractions = this.getItemInteractionDao().query(statusQ);
    	} catch (SQLException e) {
			e.printStackTrace();
		}
    	
    	return itemInteractions;    	
    }
    
    public void deleteMarkerItemInteractionsForSpecificMarker(String markerCode){
    	try {
    		DeleteBuilder<ItemInteraction, Integer> deleteBuilder = this.getItemInteractionDao().deleteBuilder();
    		deleteBuilder.where().eq("itemType", "marker");
    		deleteBuilder.where().eq("itemId", markerCode);
    		deleteBuilder.delete();
    	} catch (SQLException e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Deletes every interaction whose itemType is "marker", whatever marker it refers to;
     * resetMarkerDetailPlayedAudioState calls it.
     */
    private void deleteMarkerItemInteractions(){
    	try {
    		DeleteBuilder<ItemInteraction, Integer> deleteBuilder = this.getItemInteractionDao().deleteBuilder();
    		deleteBuilder.where().eq("itemType", "marker");
    		deleteBuilder.delete();
    	} catch (SQLException e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Counts interactions of any itemType whose itemId matches, so ids shared between item kinds
     * are counted together; a failed query counts as 0.
     */
    public int getNumberOfMarkerHits(String markerId){
    	List<ItemInteraction> itemInteractions = null;
    	try {
    		QueryBuilder<ItemInteraction, Integer> statusQb = getItemInteractionDao().queryBuilder();
    		// setup a 'where' clause
    		Where<ItemInteraction, Integer> statusWhere = statusQb.where();
    		statusWhere.eq("itemId", markerId);
    		PreparedQuery<ItemInteraction> statusQ = statusQb.prepare();
    		itemInteractions = this.getItemInteractionDao().query(statusQ);
    	} catch (SQLException e) {
			e.printStackTrace();
		}
    	return itemInteractions == null ? 0 : itemInteractions.size();
    }

    //get all associated markers for given profile object id
    private List<Marker> getMarkerData(String dataProfileId){
    	// Collects every marker of every set of the stored profile with this object id, in
    	// iteration order; an unknown id gives an empty list, not null.
    	List<Marker> items = new ArrayList<Marker>();
		Profile profile = DataHelper.sharedInstance.retrieveProfile(dataProfileId);
		if(profile != null){
			ForeignCollection<MarkerSet> markerSets = profile.getMarkerSets();
			CloseableIterator<MarkerSet> markerSetIterator = markerSets.closeableIterator();
			// Both iterators are closed explicitly because ORMLite's closeable iterators hold an
			// open database cursor until closed.
			if(markerSets.size() > 0){
				while(markerSetIterator.hasNext()){
					MarkerSet markerSet = markerSetIterator.next();
					ForeignCollection<Marker> markers = markerSet.getMarkers();
					if(markers != null && markers.size() > 0){
						CloseableIterator<Marker> markerIterator = markers.closeableIterator();
						while(markerIterator.hasNext()){
							Marker marker = markerIterator.next();
							items.add(marker);
						}
						try {
							markerIterator.close();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
				try {
					markerSetIterator.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}		    	
    	return items;
    }

    //based on enabled settings for markers, return markers for consumption
    public List<Marker> getMarkersForConsumption(){
    	// Builds the list of markers to offer: the current user's own markers plus those of each
    	// followed profile, then, when nobody is logged in or the profile named by copperProfileId
    	// is among those followed, every stored marker whose type is enabled. Markers whose
    	// details have all been played are removed at the end.
    	List<Marker> markersForConsumption = new ArrayList<Marker>();
    	NSArray markerTypes = (NSArray) SettingsHelper.sharedInstance.getSetting("markers");
		String selectedMarkerType = null;
		NSDictionary dictionary;
		String markerTypeString = "";
		
		boolean copperMarkersAdded = false;
		String copperProfileId;
		// The season setting decides which profile id is compared with the followed profiles; any
		// value other than "summer" selects the winter id.
		if(SettingsHelper.sharedInstance.getSetting("season").toString().equalsIgnoreCase("summer")){
			copperProfileId = SettingsHelper.sharedInstance.getSetting("summer_profile_id").toString();
		}
		else {
			copperProfileId = SettingsHelper.sharedInstance.getSetting("winter_profile_id").toString();
		}
		
		//get all data associated with current user
		if(ParseUser.getCurrentUser() != null){
			Profile profile = DataHelper.sharedInstance.retrieveCurrentProfile();
			if(profile != null){
				markersForConsumption.addAll(this.getMarkerData(profile.getProfileObjectId()));
				//get all data associated with followed profiles
				ForeignCollection<Profile> followedProfiles = profile.getFollowingProfiles();
				CloseableIterator<Profile> profileIterator = followedProfiles.closeableIterator();
				while(profileIterator.hasNext()){
					Profile followedProfile = profileIterator.next();
					// That followed profile's markers are not taken from its sets; its match only
					// turns on the type-based query below.
					if(followedProfile.getProfileObjectId().equalsIgnoreCase(copperProfileId)){
						copperMarkersAdded = true;
					}
					else {
						markersForConsumption.addAll(this.getMarkerData(followedProfile.getProfileObjectId()));
					}
				}
			    try {
					profileIterator.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}		    	
		}
		//get all imported copper data
		if(ParseUser.getCurrentUser() == null || copperMarkersAdded){
	    	// A logged-in user without a stored profile matches neither block, so the result is
	    	// empty.
	    	SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
	    	try {
				List<Marker> markers = new ArrayList<Marker>();
				QueryBuilder<Marker, Integer> queryBuilder = this.getMarkerDao().queryBuilder();
				Where<Marker, Integer> where = queryBuilder.where();
				for(int i = 0; i < markerTypes.count(); i++){
					dictionary = (NSDictionary) markerTypes.objectAtIndex(i);
					selectedMarkerType = dictionary.objectForKey("code").toString();
					if(selectedMarkerType != null && prefs.getBoolean("marker_alert_setting_" + selectedMarkerType, true)){
						// Only the first enabled type is added without or(). With types a, b and c
						// where a is disabled, b is added alone and c through or(), giving type =
						// b OR type = c.
						if(i == 0 || markerTypeString.equalsIgnoreCase("")){
							where.eq("type", selectedMarkerType);
						}
						else {
							where.or();
							where.eq("type", selectedMarkerType);
						}
						markerTypeString += selectedMarkerType;
					}
				}
				// markerTypeString only records whether any type was enabled; with none, the query
				// is not run, because a Where with no clause cannot be prepared.
				if(!markerTypeString.equalsIgnoreCase("")){
					PreparedQuery<Marker> preparedQuery = queryBuilder.prepare();
					markers = this.getMarkerDao().query(preparedQuery);
					markersForConsumption.addAll(markers);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// removePlayedMarkers edits the list in place, so it must only receive a list owned by
		// this method.
		if(markersForConsumption.size() > 0){
			markersForConsumption = this.removePlayedMarkers(markersForConsumption);
		}
    	return markersForConsumption;
    }
    
    //based on enabled settings for markers, return markers for consumption
    public List<Marker> getMarkersForConsumptionOLD(){
    	// Type-only variant: returns every stored marker of an enabled type, or null when no type
    	// is enabled or the query fails.
    	List<Marker> markers = null;
    	NSArray markerTypes = (NSArray) SettingsHelper.sharedInstance.getSetting("markers");
		String selectedMarkerType = null;
		NSDictionary dictionary;
		String markerTypeString = "";
		
		SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		try {
			QueryBuilder<Marker, Integer> queryBuilder = this.getMarkerDao().queryBuilder();
			Where<Marker, Integer> where = queryBuilder.where();
			for(int i = 0; i < markerTypes.count(); i++){
				dictionary = (NSDictionary) markerTypes.objectAtIndex(i);
				selectedMarkerType = dictionary.objectForKey("code").toString();
				if(selectedMarkerType != null && prefs.getBoolean("marker_alert_setting_" + selectedMarkerType, true)){
					if(i == 0 || markerTypeString.equalsIgnoreCase("")){
						where.eq("type", selectedMarkerType);
					}
					else {
						where.or();
						where.eq("type", selectedMarkerType);
					}
					markerTypeString += selectedMarkerType;
				}
			}
			if(!markerTypeString.equalsIgnoreCase("")){
				PreparedQuery<Marker> preparedQuery = queryBuilder.prepare();
				markers = this.getMarkerDao().query(preparedQuery);
				markers = this.removePlayedMarkers(markers);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	return markers;
    }
    
    /**
     * Removes from the given list, in place, each marker whose details are all played, and returns
     * the same list. A non-heads_up marker is played when every detail has hasPlayedAudio set; a
     * heads_up marker when its lowest-orderId detail has played exactly the configured maximum
     * number of times.
     */
    private List<Marker> removePlayedMarkers(List<Marker> markers){
    	Marker marker;
		Object[] markerDetails;
		MarkerDetail markerDetail;
		boolean allDetailsPlayed;
		for(int i = 0; i < markers.size(); i++){
			marker = markers.get(i);
			markerDetails = marker.getMarkerDetails().toArray();
			allDetailsPlayed = true;
			
			// Sorting by orderId makes index 0 the first detail in import order, which is the only
			// one the heads_up check reads.
			Arrays.sort(markerDetails,
					new Comparator<Object>() {
						public int compare(Object arg0, Object arg1) {
							int x = ((MarkerDetail)arg0).getOrderId();
					        int y = ((MarkerDetail)arg1).getOrderId();
					        return (x < y) ? -1 : ((x == y) ? 0 : 1);
					    }
					}
			);
			
			// A marker with no details is never removed.
			if(markerDetails.length > 0){
				if(!marker.getType().equalsIgnoreCase("heads_up")){
					for(int j = 0; j < markerDetails.length; j++){
						markerDetail = (MarkerDetail) markerDetails[j];
						if(!markerDetail.getHasPlayedAudio()){
							allDetailsPlayed = false;
							break;
						}
					}	
				}
				//for heads_up marker, check the times played value against settings
				else if(marker.getType().equalsIgnoreCase("heads_up")){
					markerDetail = (MarkerDetail) markerDetails[0];
					// The comparison is an exact match with the maximum from SettingsHelper for
					// this marker type; any other count keeps the marker.
					if(markerDetail.getTimesPlayed() != SettingsHelper.sharedInstance.getMaxTimesToPlayMarker(marker.getType())){
						allDetailsPlayed = false;
					}
				}
				if(allDetailsPlayed){
					markers.remove(marker);
					// Stepping back keeps the index on the element that slid into this slot; with
					// [A, B, C] and B removed at 1, i returns to 1 and C is checked next.
					i--;
				}
			}
		}
    	return markers;
    }
    
    /**
     * Resets played state for every stored marker: played flags on the details of ordinary markers
     * and the play count of the first detail of heads_up markers.
     */
    public void resetMarkerDetailPlayedAudioState(){
    	List<Marker> markers = this.getCurrentMarkerSet();
		Marker marker;
		Object[] markerDetails;
		MarkerDetail markerDetail;
		if(markers.size() > 0){
			for(int i = 0; i < markers.size(); i++){
				marker = markers.get(i);
				markerDetails = marker.getMarkerDetails().toArray();
				if(!marker.getType().equalsIgnoreCase("heads_up")){
					for(int j = 0; j < markerDetails.length; j++){
						markerDetail = (MarkerDetail) markerDetails[j];
						if(markerDetail.getHasPlayedAudio()){
							markerDetail.setHasPlayedAudio(false);
							try {
								marker.getMarkerDetails().update(markerDetail);
								break;
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}	
				}
				//for heads_up marker, reset the times played value
				else if(marker.getType().equalsIgnoreCase("heads_up")){
					// Here the first detail is taken in collection order, without the orderId sort
					// used by removePlayedMarkers.
					if(markerDetails.length > 0){
						markerDetail = (MarkerDetail) markerDetails[0];
						markerDetail.setTimesPlayed(0);
						try {
							marker.getMarkerDetails().update(markerDetail);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Deletes every marker interaction and clears the last auto-played marker id held by the
		// GPS helper, along with the detail flags reset above.
		this.deleteMarkerItemInteractions();
		SherpaApplication.getApp().getGPSHelper().setLastAutoPlayMarkerId("");
	}
    
    //reset the Dao's so they are recreated on next use
	@Override
	public void close() {
		// The DAOs are tied to the closed connection, so they are nulled to force the get*Dao
		// methods to build new ones, re-reading the cache settings.
		super.close();
		this.alertDao = null;
		this.itemInteractionDao = null;
	    this.markerDao = null;
		this.markerSetDao = null;
		this.markerDetailDao = null;
		this.profileDao = null; 
	}
	
	public boolean pendingMarkersExist(){
		// Queries markers whose savedToServer is false.
		boolean result = false;
		
		try {
			Dao<Marker, Integer> markerDao = getMarkerDao();
			List<Marker> markerList = markerDao.queryBuilder()
					.where()
					.eq("savedToServer", false)
					.query();
			result = markerList.isEmpty();
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Error retrieving marker: ", e);
			throw new RuntimeException(e);
		}
		
		// result holds whether that list is empty, so the inverse is returned: true when at least
		// one unsaved marker exists.
		return result? false: true;	
		
	}
	
	//remove all existing markers prior to import
	public void removeOldMarkers(){
		// Deletes, through deleteMarker, every marker with a markerId above 0; rows with a
		// markerId of 0 or below are kept. SQL failures are rethrown unchecked.
		try {
			Dao<Marker, Integer> markerDao = getMarkerDao();
			List<Marker> markerList = markerDao.queryBuilder()
					.where()
					.gt("markerId", 0)
					.query();
			if(!markerList.isEmpty()){
				Marker oldMarker;
				for(int i = 0; i < markerList.size(); i++){
					oldMarker = markerList.get(i);
					//deleteMarker also removes the related audio files
					this.deleteMarker(oldMarker);
				}
			}
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Error removing old markers: ", e);
			throw new RuntimeException(e);
		}	
	}
	
	public void processPendingMarkers(){
		// Routes each unsaved marker by its object id: "prompted" goes to savePromptedMarker, a
		// missing id or set means deletion, an id longer than 20 characters is saved as new and a
		// shorter one as an edit. Each save runs in the background, so several can overlap.
		try {
			Marker marker;  
			Dao<Marker, Integer> markerDao = getMarkerDao();
			List<Marker> markerList = markerDao.queryBuilder()
					.where()
					.eq("savedToServer", false)
					.query();
			if(!markerList.isEmpty()){
				for(int i = 0; i < markerList.size(); i++){
					marker = markerList.get(i);
					//saving prompted marker to server
					if("prompted".equalsIgnoreCase(marker.getMarkerObjectId())){
						this.savePromptedMarker(marker);
					}
					else {
						//old markers will not have markerset/markerdetails and can be deleted
						if(marker.getMarkerObjectId() == null || marker.getMarkerSet() == null){
							deleteMarker(marker);
						}
						else {
							//saving newly added marker to server
							if(marker.getMarkerObjectId().length() > 20){
								saveNewMarker(marker);
							}
							//saving editted marker to server
							else {
								saveEditedMarker(marker);
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "Error retrieving marker: ", e);
			throw new RuntimeException(e);
		}	
	}
	
	public Marker createLocalMarkerAndDetail(GoogleMap mapView){
		// Creates an unsaved personal marker at the map's current location in the first marker set
		// of the current profile, with one empty detail, and returns it; returns null when that
		// profile has no marker set.
		Marker localNewMarker = null;
		MarkerDetail localNewMarkerDetail = null;
		MarkerSet markerSet = null;
		
		try {
    		//get requesting User's current profile
    		Profile currentProfile = this.retrieveCurrentProfile();
    		//add marker detail to current marker set
    		CloseableIterator<MarkerSet> markerSetIterator = currentProfile.getMarkerSets().closeableIterator();
    		// The loop stops after one step, so only the first set in collection order is used.
    		while(markerSetIterator.hasNext()){
    			markerSet = markerSetIterator.next();
    			break;//use the first marker set
    		}
			try {
				markerSetIterator.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if(markerSet != null){
				//create local marker
	    		localNewMarker = new Marker();
	    		// A random UUID makes processPendingMarkers treat this marker as new until
	    		// saveNewMarker replaces it with the server id.
	    		localNewMarker.setMarkerObjectId(UUID.randomUUID().toString());
	    		localNewMarker.setSavedToServer(false);
	    		localNewMarker.setHidden(false);
	    		localNewMarker.setName(currentProfile.getUserName() + " audible");
	    		localNewMarker.setType("personal");
	    		// The radius setting is parsed as an int, so a non-numeric value throws
	    		// NumberFormatException.
	    		localNewMarker.setProximityRadius(Integer.parseInt(SettingsHelper.sharedInstance.getSetting("default_proximity_radius").toString()));
	    		localNewMarker.setActive(true);
	    		localNewMarker.setLifeSpan("unlimited");//default to 'unlimited' LifeSpan for newly created markers
	    		localNewMarker.setLatitude(mapView.getMyLocation().getLatitude());
	    		localNewMarker.setLongitude(mapView.getMyLocation().getLongitude());
	    		localNewMarker.setAltitude(mapView.getMyLocation().getAltitude());
	    		localNewMarker.setMarkerSet(markerSet);
	    		// Adding to the set's collection inserts the marker row. Its detail collection is
	    		// assigned first, as in addOrUpdateMarker: ORMLite only caches a created object whose
	    		// collections are set, and an uncached new marker is later read back as a stale copy.
				this.getMarkerDao().assignEmptyForeignCollection(localNewMarker, "markerDetails");
	    		markerSet.getMarkers().add(localNewMarker);
    			this.getMarkerSetDao().update(markerSet);
				//create local marker detail
				localNewMarkerDetail = new MarkerDetail();
				localNewMarkerDetail.setDetailObjectId(UUID.randomUUID().toString());
				localNewMarkerDetail.setName(currentProfile.getUserName() + " audible detail");
				localNewMarkerDetail.setActive(true);
				localNewMarkerDetail.setMarker(localNewMarker);
				// The detail is inserted by this collection add, after the marker row exists so
				// its foreign key has a target.
				localNewMarker.getMarkerDetails().add(localNewMarkerDetail);
				this.getMarkerDao().update(localNewMarker);
				this.getMarkerDetailDao().update(localNewMarkerDetail);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return localNewMarker;
	}
	
	public byte[] getFileBytes(String filePath){
		// Reads a file from the app's private files directory in 1024-byte chunks into one array;
		// returns null when the file is missing or reading fails.
		byte[] fileBytes = null;
    	
    	try {
			InputStream is = context.openFileInput(filePath);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = is.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }
            fileBytes = bos.toByteArray();
            bos.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
    	return fileBytes;
	}
	
	public boolean copyFile(String oldPath, String newPath) {
		// Copies a private file to a new private name in 1024-byte chunks. Returns false if either
		// file cannot be opened or any read or write fails, in which case part of the target may
		// already be written.
		boolean copy = false;
		try {
			copy = true;
	        
			FileInputStream in = SherpaApplication.getApp().openFileInput(oldPath);
			// MODE_PRIVATE truncates an existing target, so the copy replaces any earlier file of
			// that name.
			FileOutputStream out = SherpaApplication.getApp().openFileOutput(newPath, Context.MODE_PRIVATE);

	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) > 0) {
	        	out.write(buf, 0, len);
	        }
	        in.close();
	        out.close();
        } 
        catch(IOException e) {
        	copy = false;
			e.printStackTrace();
        }
		return copy;
	}
	
	//handle editing an existing marker
	public void saveEditedMarker(final Marker localMarker){
		//enable progress indicator
		SherpaApplication.getApp().showProgress("Saving Audible(s)...");
		
		// Saves an edited marker to Parse in a chain: fetch the server detail, send its new
		// content, then fetch and update the server marker, and only then mark the local marker
		// saved. The progress dialog is shown before the null check, so the null branch dismisses
		// it too.
		if(localMarker != null){
			//sending first detail only for now
			CloseableIterator<MarkerDetail> markerDetailIterator = localMarker.getMarkerDetails().closeableIterator();
			// Only the first detail in collection order is sent; any others are not synced here.
			final MarkerDetail localMarkerDetail = markerDetailIterator.next();
			try {
				markerDetailIterator.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			ParseQuery<ParseObject> markerDetailQuery = ParseQuery.getQuery("MarkerDetail");
			markerDetailQuery.whereEqualTo("objectId", localMarkerDetail.getDetailObjectId());
			markerDetailQuery.getFirstInBackground(new GetCallback<ParseObject>() {
			  public void done(final ParseObject parseMarkerDetail, com.parse.ParseException e) {
			    if (e == null) {
			    	// A detail with an audio path is sent as audio, the whole file read in one
			    	// call and Base64-encoded; without one, its text is sent when present, and
			    	// otherwise only the server detail is saved again unchanged.
			    	if(localMarkerDetail.getAudioPath() != null){
			    			parseMarkerDetail.put("type", "audio");
	    				File file = new File(context.getFilesDir(), localMarkerDetail.getAudioPath());
	    					if (file.exists()){
	    						byte[] bytes = new byte[(int) file.length()];
	    						
	    						try {
	    							BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
	    							buf.read(bytes, 0, bytes.length);
	    							buf.close();
	    						} catch (FileNotFoundException e1) {
	    							e1.printStackTrace();
	    						} catch (IOException e1) {
	    							e1.printStackTrace();
	    						}
	    						
	    						// Base64.DEFAULT wraps the encoded text into lines.
	    						String dataString = Base64.encodeToString(bytes, Base64.DEFAULT);
	    						parseMarkerDetail.put("attachment_string", dataString);
	    					}
			    	}
			    	else {
			    		if(localMarkerDetail.getDetail() != null){
			    			parseMarkerDetail.put("type", "text");
			    			parseMarkerDetail.put("detail", localMarkerDetail.getDetail());
			    		}
		    		}
			    	
				    // The marker is fetched only after the detail save succeeds, so a failed
				    // detail save leaves the marker unsent and savedToServer false.
				    parseMarkerDetail.saveInBackground(new SaveCallback() {
						@Override
						public void done(com.parse.ParseException e) {
							if(e == null){
								//save parent Marker on success of saving child MarkerDetail
								ParseQuery<ParseObject> markerQuery = ParseQuery.getQuery("Marker");
								markerQuery.whereEqualTo("objectId", localMarker.getMarkerObjectId());
								markerQuery.getFirstInBackground(new GetCallback<ParseObject>(){
									// A failed or empty query gives a null parseMarker and an error
									// e. The marker then stays unsaved for a later retry.
									public void done(final ParseObject parseMarker, com.parse.ParseException e){
										if(e != null){
											SherpaApplication.getApp().dismissProgressDialog();
											return;
										}
										// Only radius, name and lifeSpan are sent for an edited
										// marker; position, type and active flags stay as they are
										// on the server.
										parseMarker.put("proximityRadius", String.valueOf(localMarker.getProximityRadius()));
										parseMarker.put("name", localMarker.getName());
										//set lifespan value
										parseMarker.put("lifeSpan", localMarker.getLifeSpan());
										parseMarker.saveInBackground(new SaveCallback() {
											@Override
											public void done(com.parse.ParseException e) {
												if(e == null){
													// The local row is marked saved only after the
													// server marker save succeeds; on any failure it
													// stays unsaved and processPendingMarkers picks it
													// up again.
													localMarker.setSavedToServer(true);
													try {
														getMarkerDao().update(localMarker);
													} catch (SQLException sqle) {
														sqle.printStackTrace();
													}  
													// The content flag is updated for the profile that
													// owns the marker's set.
													ParseUtility.sharedInstance.updateContentFlag(localMarker.getMarkerSet().getProfile().getProfileObjectId());
													SherpaApplication.getApp().dismissProgressDialog();
												}
												else {
													Log.e("ParseUtility", "ERROR SAVING MARKER TO PARSE: " + e.getMessage());
													SherpaApplication.getApp().dismissProgressDialog();
												}
											}
										});
									}
								});
							}
							else {
								Log.e("ParseUtility", "ERROR SAVING MARKERDETAIL TO PARSE: " + e.getMessage());
								SherpaApplication.getApp().dismissProgressDialog();
							}
						}
			    	});
			    } 
			    else {
			    	SherpaApplication.getApp().dismissProgressDialog();
			    }
			  }
			});	
		}
		else {
			// Dismisses the dialog that was opened before the null check.
			SherpaApplication.getApp().dismissProgressDialog();
		}
	}
	
	//saving newly added marker to server
	public void saveNewMarker(final Marker localMarker){
		// Creates the server objects for a locally created marker in order: detail, marker
		// pointing to that detail, then the marker appended to its set. A null marker does nothing
		// and shows no dialog.
		if(localMarker != null){
			//enable progress indicator
			SherpaApplication.getApp().showProgress("Saving Audible(s)...");
			
			//sending first detail only for now
			CloseableIterator<MarkerDetail> markerDetailIterator = localMarker.getMarkerDetails().closeableIterator();
			final MarkerDetail localMarkerDetail = markerDetailIterator.next();
			try {
				markerDetailIterator.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			final ParseObject parseMarkerDetail = new ParseObject("MarkerDetail");
			// Only the first detail in collection order is sent, with orderId fixed to "0".
			parseMarkerDetail.put("active", localMarkerDetail.getActive());
			parseMarkerDetail.put("name", localMarkerDetail.getName());
	    	parseMarkerDetail.put("orderId", "0");//hard-coded

	    	if(localMarkerDetail.getAudioPath() != null){
	    		parseMarkerDetail.put("type", "audio");
				File file = new File(context.getFilesDir(), localMarkerDetail.getAudioPath());
				if (file.exists()){
					byte[] bytes = new byte[(int) file.length()];
					
					try {
						BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
						buf.read(bytes, 0, bytes.length);
						buf.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
			    	// NO_WRAP keeps the Base64 text on a single line.
			    	String dataString = Base64.encodeToString(bytes, Base64.NO_WRAP);
			    	parseMarkerDetail.put("attachment_string", dataString);
				}
	    	}
	    	else {
	    		if(localMarkerDetail.getDetail() != null){
	    			parseMarkerDetail.put("type", "text");
	    			parseMarkerDetail.put("detail", localMarkerDetail.getDetail());
	    		}
	    	}
	    	
			parseMarkerDetail.saveInBackground(new SaveCallback() {
				@Override
				public void done(com.parse.ParseException e) {
					if(e == null){
						// The local detail takes the server object id as soon as its save
						// succeeds, even if a later step fails.
						localMarkerDetail.setDetailObjectId(parseMarkerDetail.getObjectId());
						try {
							getMarkerDetailDao().update(localMarkerDetail);
						} catch (SQLException sqle) {
							sqle.printStackTrace();
						}
				    	//we must COPY this marker detail audio file to a proper name with the new objectId
						if(localMarkerDetail.getAudioPath() != null){
							// The audio file is renamed by copy then delete to
							// profileId_audio_detailId.ext, for example "P1_audio_D9" plus the
							// configured extension; if the copy fails the old local path is kept.
							String audioPath = localMarker.getMarkerSet().getProfile().getProfileObjectId()+"_audio_"+parseMarkerDetail.getObjectId()+"."+context.getResources().getString(R.string.audio_file_extension);
					    	if(copyFile(localMarkerDetail.getAudioPath(), audioPath)){
					    		deleteFile(localMarkerDetail.getAudioPath());
					    		localMarkerDetail.setAudioPath(audioPath);
					    		try {
									getMarkerDetailDao().update(localMarkerDetail);
								} catch (SQLException sqle) {
									sqle.printStackTrace();
								}
					    	}
					    	else {
					    		Log.e("ParseUtility", "ERROR COPYING MARKERDETAIL AUDIO FILE");
					    	}
				    	}
						
						// The marker is built only now because it must point to the saved detail
						// object.
						final ParseObject parseMarker = new ParseObject("Marker");
				    	parseMarker.put("active", localMarker.getActive());
				    	parseMarker.put("hidden", localMarker.getHidden());
				    	parseMarker.put("latitude", String.valueOf(localMarker.getLatitude()));
				    	parseMarker.put("longitude", String.valueOf(localMarker.getLongitude()));
				    	parseMarker.put("altitude", String.valueOf(localMarker.getAltitude()));
				    	parseMarker.put("proximityRadius", String.valueOf(localMarker.getProximityRadius()));
				    	parseMarker.put("name", localMarker.getName());
				    	parseMarker.put("type", localMarker.getType());
				    	//set LifeSpan value
				    	parseMarker.put("lifeSpan", localMarker.getLifeSpan());
				    	ArrayList<ParseObject> markerDetailPointers = new ArrayList<ParseObject>();
				    	markerDetailPointers.add(parseMarkerDetail);
				    	parseMarker.put("marker_details", markerDetailPointers);//need to wait for completion before submitting MarkerSet with related objects
				    	parseMarker.saveInBackground(new SaveCallback() {
							@Override
							public void done(com.parse.ParseException e) {
								if(e == null){
									// The server id is set on the local marker in memory only; it
									// reaches the database with the update after the set save
									// succeeds.
									localMarker.setMarkerObjectId(parseMarker.getObjectId());
									//get the MarkerSet with given objectId and add this marker to end of it's 'markers' array
									ParseQuery<ParseObject> markerSetQuery = ParseQuery.getQuery("MarkerSet");
									markerSetQuery.whereEqualTo("objectId", localMarker.getMarkerSet().getSetObjectId());
									ParseObject parseMarkerSet = null;
									try {
										// getFirst runs synchronously on the callback's thread; on
										// error parseMarkerSet stays null and the dialog is
										// dismissed below.
										parseMarkerSet = markerSetQuery.getFirst();
									} catch (com.parse.ParseException e1) {
										e1.printStackTrace();
									}
									if(parseMarkerSet != null){
										// The new marker is appended to the end of the set's
										// existing pointer list on the server, creating the list if absent.
										parseMarkerSet.add("markers", parseMarker);
										parseMarkerSet.saveInBackground(new SaveCallback() {
											@Override
											public void done(com.parse.ParseException e) {
												if(e == null){
													// savedToServer and the new object id are stored
													// together only after the set save succeeds.
													localMarker.setSavedToServer(true);
													try {
														getMarkerDao().update(localMarker);
													} catch (SQLException sqle) {
														sqle.printStackTrace();
													}
													ParseUtility.sharedInstance.updateContentFlag(localMarker.getMarkerSet().getProfile().getProfileObjectId());
													SherpaApplication.getApp().dismissProgressDialog();
												}
												else {
													Log.e("ParseUtility", "ERROR SAVING MARKERSET TO PARSE: " + e.getMessage());
													SherpaApplication.getApp().dismissProgressDialog();
												}
											}
										});
									}
									else {
										// No server set matched, so the marker stays unsaved
										// locally.
										SherpaApplication.getApp().dismissProgressDialog();
									}
								}
								else {
									Log.e("ParseUtility", "ERROR SAVING MARKER TO PARSE: " + e.getMessage());
									SherpaApplication.getApp().dismissProgressDialog();
								}
							}
				    	});
					}
					else {
						Log.e("ParseUtility", "ERROR SAVING MARKERDETAIL TO PARSE: " + e.getMessage());
						SherpaApplication.getApp().dismissProgressDialog();
					}
				}
	    	});				
		}
	}

	public void createProfile(ParseObject parentProfile, ParseObject parentMarkerSet){
		// Mirrors a server profile and its marker set into local rows. The set is created first,
		// the profile is created with empty collections, and then the two are linked both ways.
		try {
			//create MarkerSet
			MarkerSet markerSet = new MarkerSet();
			this.getMarkerSetDao().assignEmptyForeignCollection(markerSet, "markers");
			markerSet.setSetObjectId(parentMarkerSet.getObjectId());
			markerSet.setName(parentMarkerSet.getString("name"));
			this.getMarkerSetDao().create(markerSet);
			
			Profile profile = new Profile();
			this.getProfileDao().assignEmptyForeignCollection(profile, "markerSets");
			this.getProfileDao().assignEmptyForeignCollection(profile, "followingProfiles");
			profile.setProfileObjectId(parentProfile.getObjectId());
			profile.setName(parentProfile.getString("name"));
			profile.setPrivacy(parentProfile.getBoolean("privacy"));
			profile.setUpdatedAt(parentProfile.getUpdatedAt());
			profile.setAdult(parentProfile.getBoolean("adult"));
			// The username comes from the logged-in Parse user, so this requires one to be logged
			// in.
			profile.setUserName(ParseUser.getCurrentUser().getUsername());
			profile.setActive(true);
			profile.setProfileType(parentProfile.getString("profile_type"));
			profile.setTags(StringUtils.join(parentProfile.get("tags"), " "));
			this.getProfileDao().create(profile);
			profile.markerSets.add(markerSet);
			this.getProfileDao().update(profile);
			// The set's profile link can only be written once the profile row exists and has its
			// id, so it is set and saved last.
			markerSet.setProfile(profile);
			this.getMarkerSetDao().update(markerSet);
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Case-insensitive scan of followingProfileMessages for a matching target_profile_id; it
	 * reflects only the last successful refreshFollowedProfileMessages.
	 */
	public boolean isFollowingProfile(String targetProfileId){
		boolean result = false;
		
		for(int i = 0; i < this.followingProfileMessages.size(); i++){
			if(targetProfileId.equalsIgnoreCase(this.followingProfileMessages.get(i).getString("target_profile_id"))){
				result = true;
				break;
			}
		}
		
		return result;		
	}
	
	public boolean isFollowingTriggerProfile(){
		// True when the current profile follows the season's trigger profile, chosen from
		// summer_trigger_profile_id or winter_trigger_profile_id; false when there is no current
		// profile.
		boolean result = false;
		Profile profile = this.retrieveCurrentProfile();
		String triggerProfileId;
		if(SettingsHelper.sharedInstance.getSetting("season").toString().equalsIgnoreCase("summer")){
			triggerProfileId = SettingsHelper.sharedInstance.getSetting("summer_trigger_profile_id").toString();
		}
		else {
			triggerProfileId = SettingsHelper.sharedInstance.getSetting("winter_trigger_profile_id").toString();
		}
		if(triggerProfileId != null && profile != null){
			ForeignCollection<Profile> following = profile.getFollowingProfiles();
			Iterator<Profile> profileIterator = following.iterator();
			Profile followedProfile;
			while(profileIterator.hasNext()){
				followedProfile = profileIterator.next();
				if(followedProfile.getProfileObjectId().equalsIgnoreCase(triggerProfileId)){
					result = true;
				}
			}
		}
		return result;
	}
	
	public void executeFollowRequestForProfileId(final String targetProfileId, final boolean follow){
		// Sends a follow or unfollow request for the current profile through the
		// executeFollowRequest cloud function; does nothing without a current profile and only
		// shows an alert when that profile is inactive.
		Profile localProfile = this.retrieveCurrentProfile();
		if(localProfile != null){
			if(localProfile.getActive() == true){
				//create the FollowAction object
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("originatorProfileId", localProfile.getProfileObjectId());
				params.put("targetProfileId", targetProfileId);
				params.put("follow", follow);
				//enable progress indicator()
				SherpaApplication.getApp().showProgress("Executing Follow Request...");
				ParseCloud.callFunctionInBackground("executeFollowRequest", params, new FunctionCallback<Object>() {
					public void done(Object response, com.parse.ParseException e) {
						if (e == null) {
							 // The pending list is refreshed on success, and that refresh opens
							 // and closes its own dialog.
							 refreshPendingFollowRequests();
						}
						SherpaApplication.getApp().dismissProgressDialog();
					}
				});
			}
			else {
				SherpaFragment.showAlert(SettingsHelper.sharedInstance.getSetting("account_disabled_alert_title").toString(), SettingsHelper.sharedInstance.getSetting("account_disabled_alert_message").toString(), "Ok", null, null, null);
			}
		}
	}
	
	public void refreshPendingFollowRequests(){
		// Replaces pendingFollowRequests with the response of retrievePendingFollowRequests and
		// broadcasts "pendingFollowRequestsRefreshed"; on error the old list stays and nothing is
		// broadcast, though the dialog is still dismissed.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("originatorProfileId", ParseUtility.sharedInstance.getCurrentUserProfileId());
		params.put("profileIdType", "originator_profile_id");
    	//enable progress indicator
		SherpaApplication.getApp().showProgress("Refreshing...");
    	ParseCloud.callFunctionInBackground("retrievePendingFollowRequests", params, new FunctionCallback<Object>() {
    		 public void done(Object response, com.parse.ParseException e) {
    		   if (e == null) {
    		       // The response is cast to a list of ParseObjects, so a response of another
    		       // shape throws ClassCastException here.
    		       pendingFollowRequests = (ArrayList<ParseObject>) response;
    		       Intent intent = new Intent("pendingFollowRequestsRefreshed");
    			   LocalBroadcastManager.getInstance(SherpaApplication.getApp()).sendBroadcast(intent);
    		   }
    		 //dismiss progress indicator
    		 SherpaApplication.getApp().dismissProgressDialog();
    		 }
    	});
	}
	
	public void refreshFollowedProfileMessages(){
		// Same pattern for followingProfileMessages, through retrieveFollowData and the
		// "followedProfileMessagesRefreshed" broadcast.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("profileId", ParseUtility.sharedInstance.getCurrentUserProfileId());
		params.put("profileIdType", "originator_profile_id");
    	//enable progress indicator
		SherpaApplication.getApp().showProgress("Refreshing...");
    	ParseCloud.callFunctionInBackground("retrieveFollowData", params, new FunctionCallback<Object>() {
    		 public void done(Object response, com.parse.ParseException e) {
    		   if (e == null) {
    		       followingProfileMessages = (ArrayList<ParseObject>) response;
    		       Intent intent = new Intent("followedProfileMessagesRefreshed");
    			   LocalBroadcastManager.getInstance(SherpaApplication.getApp()).sendBroadcast(intent);
    		   }
    		 //dismiss progress indicator
    		 SherpaApplication.getApp().dismissProgressDialog();
    		 }
    	});
	}
	
	public boolean hasPendingFollowRequestForProfileId(String profileId){
		// Case-insensitive scan of the last fetched pending requests for a matching
		// target_profile_id.
		boolean result = false;
		for(int i = 0; i < this.pendingFollowRequests.size(); i++){
			if(this.pendingFollowRequests.get(i).getString("target_profile_id").equalsIgnoreCase(profileId)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	//check if following the max number of profiles
	public boolean isFollowingMaxedOut(){
		// Compares the number of followed profiles with max_to_follow and, when the limit is
		// reached, also shows an alert. With a maximum of 5, following 5 returns true and shows
		// it.
		boolean result = false;
		Profile localProfile = this.retrieveCurrentProfile();
		if(localProfile.getFollowingProfiles().size() >= ((NSNumber) SettingsHelper.sharedInstance.getSetting("max_to_follow")).intValue()){
			result = true;
			SherpaFragment.showAlert("Following Limit", "You've reached your limit of people to follow.  Un-follow some to follow others.", "Ok", null, null, null);
		}
		return result;
	}
	
	public void executeFollowActionForProfileId(final String targetProfileId, final boolean follow, final boolean followRequestApproved){
		// Sends a follow, unfollow or approval to the executeFollowAction cloud function and then
		// updates local data. The current profile must exist, and the action is refused with an
		// alert when it is inactive.
		final Profile localProfile = this.retrieveCurrentProfile();
		String originatorProfileId;
		String targetId;
		// Approving a request reverses the roles: when the local profile L approves T, T is sent
		// as originator and L as target.
		if(followRequestApproved){
			originatorProfileId = targetProfileId;
			targetId = localProfile.getProfileObjectId();
		}
		else {
			originatorProfileId = localProfile.getProfileObjectId();
			targetId = targetProfileId;
		}
		if(localProfile.getActive() == true){
			//create the FollowAction object
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("userId", ParseUser.getCurrentUser().getObjectId());
			params.put("originatorProfileId", originatorProfileId);
			params.put("targetProfileId", targetId);
			params.put("follow", follow);
			params.put("approval", followRequestApproved);
			//enable progress indicator()
			String message = "Executing Follow Action...";
			if(!follow){
				message = "Executing un-Follow Action...";
			}
			SherpaApplication.getApp().showProgress(message);
			ParseCloud.callFunctionInBackground("executeFollowAction", params, new FunctionCallback<Object>() {
				public void done(Object response, com.parse.ParseException e) {
					if (e == null) {
						//following a profile - retrieve profile data for followed user
						if(follow){
							// Only a follow started by this user downloads the target's profile
							// data; an approval does not, since the other user becomes the
							// follower.
							if(!followRequestApproved){
								ParseUtility.sharedInstance.retrieveProfileData(targetProfileId, false, true, false);
							}
						}
						//unfollowing a profile - make sure to delete the profile and related markers/audios from local device
						else {
							// Unfollowing drops the target from the following collection, saves
							// the local profile and deletes the target with all its markers and
							// files.
							Profile localFollowedTargetProfile = retrieveProfile(targetProfileId);
							try {
								localProfile.getFollowingProfiles().remove(localFollowedTargetProfile);
								getProfileDao().update(localProfile);
								deleteProfile(localFollowedTargetProfile);
								//dismiss progress indicator()
								SherpaApplication.getApp().dismissProgressDialog();
							} catch (SQLException sqle) {
								sqle.printStackTrace();
							}
						}
						//now reset followed messages upon success
						refreshFollowedProfileMessages();
					}
					else {
						e.printStackTrace();
						SherpaApplication.getApp().dismissProgressDialog();
					}
				}
			});
		}
		else {
			SherpaFragment.showAlert(SettingsHelper.sharedInstance.getSetting("account_disabled_alert_title").toString(), SettingsHelper.sharedInstance.getSetting("account_disabled_alert_message").toString(), "Ok", null, null, null);
		}
	}
	
	public int getMarkerCount(String dataProfileId){
		// Sums the marker counts of all sets of the stored profile; an unknown profile counts 0.
		int count = 0;
		Profile profile = DataHelper.sharedInstance.retrieveProfile(dataProfileId);
		if(profile != null){
			ForeignCollection<MarkerSet> markerSets = profile.getMarkerSets();
			CloseableIterator<MarkerSet> markerSetIterator = markerSets.closeableIterator();
			if(markerSets.size() > 0){
				while(markerSetIterator.hasNext()){
					MarkerSet markerSet = markerSetIterator.next();
					ForeignCollection<Marker> markers = markerSet.getMarkers();
					if(markers != null && markers.size() > 0){
						count += markers.size();
					}
				}
				try {
					markerSetIterator.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return count;
	}

	public void deleteFile(String filePath) {
		    // Deletes a file relative to the app's files directory; the result of delete is not
		    // checked, so a missing file goes unreported.
		    File dir = context.getFilesDir();
		    File file = new File(dir, filePath);
		    file.delete();
	}
	
	public void deleteProfile(Profile profileToDelete){
		// Deletes a profile and everything under it: first, recursively, each profile it follows,
		// then every file whose name contains its object id, then its marker sets with their
		// markers, details and audio, and finally the profile row.
		if(profileToDelete != null){
			Log.i("DataHelper", "DELETING PROFILE: " + profileToDelete.getUserName());
			if(profileToDelete.getFollowingProfiles().isEmpty() == false){
				Profile followedProfileToDelete;
				Iterator<Profile> profileIterator = profileToDelete.getFollowingProfiles().iterator();
				while(profileIterator.hasNext()){
					followedProfileToDelete = profileIterator.next();
					this.deleteProfile(followedProfileToDelete);
				}
			}
			//delete all profile associated files (marker and marker detail audios beginning with profile id, profile image/thumbnail and profile chime)
			File dir = SherpaApplication.getApp().getFilesDir();
			File[] files = dir.listFiles();
			if(files != null){
				for(File file : files){
					// The test is a substring match anywhere in the name, which catches audio,
					// avatar and chime files named with the id.
					if(file.getName().contains(profileToDelete.getProfileObjectId())){
						file.delete();
					}
				}
			}
			try {
				//delete local and related
				ForeignCollection<MarkerSet> markerSets = profileToDelete.getMarkerSets();
				Iterator<MarkerSet> markerSetIterator = markerSets.iterator();
				while(markerSetIterator.hasNext()){
					MarkerSet markerSet = markerSetIterator.next();
					// deleteMarkerSet removes markers and their audio before the set row, so no
					// marker is left pointing at a deleted set.
					this.deleteMarkerSet(markerSet);
				}
				this.getProfileDao().delete(profileToDelete);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteUnfollowedProfiles(){
		// Deletes every stored profile other than the current one and those it directly follows;
		// the current profile must exist.
		Profile localProfile = this.retrieveCurrentProfile();
		List<Profile> allProfiles = this.retrieveAllProfiles();
		Profile followedProfileToDelete;
		ForeignCollection<Profile> following = localProfile.getFollowingProfiles();
		Iterator<Profile> profileIterator = following.iterator();
		while(profileIterator.hasNext()){
			followedProfileToDelete = profileIterator.next();
			// Membership uses Profile.equals, so a followed profile is kept only when it matches
			// an entry of the full list.
			if(allProfiles.contains(followedProfileToDelete)){
				allProfiles.remove(followedProfileToDelete);
			}
		}
		Profile profileToDelete;
		for(int j = 0; j < allProfiles.size(); j++){
			profileToDelete = allProfiles.get(j);
			//make sure the current profile is NOT deleted!!!
			if(!profileToDelete.getProfileObjectId().equalsIgnoreCase(localProfile.getProfileObjectId())){
				try {
					following.remove(profileToDelete);
					this.getProfileDao().update(localProfile);
					this.deleteProfile(profileToDelete);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public Profile retrieveCurrentProfile(){
		// Returns null when no Parse user is logged in, when no profile id is known for that user,
		// or when no local row has that id.
		Profile profile = null;
		ParseUser currentUser = ParseUser.getCurrentUser();
		if(currentUser != null){
			String profileId = ParseUtility.sharedInstance.getCurrentUserProfileId();
			if(profileId != null){
				profile = this.retrieveProfile(profileId);
			}
		}
		return profile;
	}

	public Profile saveProfileFile(Profile profile, String fileType, String extension, byte[] fileData, Bitmap bitmapData){
		// Writes the file as profileId_fileType_temp.extension, for example
		// "P1_avatar_small_temp.jpg", records the name on the profile for the three known types
		// and saves the row; saveCurrentProfile later strips "_temp".
		String fileName = profile.getProfileObjectId() + "_" + fileType + "_temp." + extension;
		
		// Chime data is written raw; every other type is treated as an image and compressed to
		// JPEG at quality 85, so bitmapData must not be null then.
		if(fileType.equalsIgnoreCase("chime")){
			try {
				FileOutputStream FOS = SherpaApplication.getApp().openFileOutput(fileName, Context.MODE_PRIVATE);
				FOS.write(fileData);
				FOS.close();
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		else {
			try {
				FileOutputStream FOS = SherpaApplication.getApp().openFileOutput(fileName, Context.MODE_PRIVATE);
				bitmapData.compress(Bitmap.CompressFormat.JPEG, 85, FOS);
				FOS.flush();
				FOS.close();
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// For a fileType other than these three the file is written but its name is not recorded
		// on the profile.
		if(fileType.equalsIgnoreCase("avatar_large")){
			profile.setAvatarLarge(fileName);
		}
		else if(fileType.equalsIgnoreCase("avatar_small")){
			profile.setAvatarSmall(fileName);
		}
		else if(fileType.equalsIgnoreCase("chime")){
			profile.setChime(fileName);
		}
		
		try {
			this.getProfileDao().update(profile);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return profile;
	}

	public void updateChime(String chimeText, byte[] audioData){
		// Updates the current profile's chime: empty text becomes null, new audio is saved as a
		// temp file, and null audio clears the chime so that saveCurrentProfile removes it from
		// the server as well.
		Profile localProfile = DataHelper.sharedInstance.retrieveCurrentProfile();
		try {
			if(chimeText != null && chimeText.length() > 0){
				localProfile.setChimeText(chimeText);
			}
			else {
				localProfile.setChimeText(null);
			}
			// saveProfileFile also records the temp chime name on the profile, which
			// saveCurrentProfile then renames and uploads.
			if(audioData != null){
				this.saveProfileFile(localProfile, "chime", "aac", audioData, null);
			}
			else {
				localProfile.setChime(null);
			}
			DataHelper.sharedInstance.getProfileDao().update(localProfile);
			this.saveCurrentProfile(localProfile);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateBio(String bio){
		// The bio text is stored in the tags field; saveCurrentProfile splits it on spaces, so
		// "powder trees" is sent as the tags ["powder", "trees"].
		Profile localProfile = DataHelper.sharedInstance.retrieveCurrentProfile();
		localProfile.setTags(bio);
		try {
			DataHelper.sharedInstance.getProfileDao().update(localProfile);
			this.saveCurrentProfile(localProfile);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateRiderType(String riderType){
		// Stores the rider type locally, then pushes the whole profile through saveCurrentProfile.
		Profile localProfile = DataHelper.sharedInstance.retrieveCurrentProfile();
		localProfile.setRiderType(riderType);
		try {
			DataHelper.sharedInstance.getProfileDao().update(localProfile);
			this.saveCurrentProfile(localProfile);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateSkillLevel(String skillLevel){
		// Same pattern for skill level, with the whole body also guarded against runtime errors.
		try {
			Profile localProfile = DataHelper.sharedInstance.retrieveCurrentProfile();
			localProfile.setSkillLevel(skillLevel);
			try {
				DataHelper.sharedInstance.getProfileDao().update(localProfile);
				this.saveCurrentProfile(localProfile);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} catch (RuntimeException rte){
			// Catches, for example, the NullPointerException thrown when there is no current
			// profile.
			rte.printStackTrace();
		}
	}
	
	public void saveCurrentProfile(final Profile profile){
		// Pushes a local profile to its Parse object: fetches the object synchronously on the
		// calling thread, renames any _temp files and uploads them, copies the text fields, saves
		// in the background and then updates the adult flag on the linked ProfilePrivate. A failed
		// fetch ends up in the catch below.
		ParseQuery<ParseObject> profileQuery = ParseQuery.getQuery("Profile"); 
		profileQuery.whereEqualTo("objectId", profile.getProfileObjectId());
		profileQuery.setCachePolicy(ParseQuery.CachePolicy.IGNORE_CACHE);
		final ParseObject currentProfile;
		try {
			// IGNORE_CACHE makes the fetch go to the server, so local edits are applied over the
			// server's current copy.
			currentProfile = profileQuery.getFirst();
			if(currentProfile != null){
				//we must COPY the _temp images/audio file to a proper name with the objectId
				String imagePath;
				int index;
				
				if(profile.getAvatarLarge() != null){
					// A name without "_temp" was already renamed and uploaded, so it is skipped;
					// "P1_avatar_large_temp.jpg" becomes "P1_avatar_large.jpg".
					index = profile.getAvatarLarge().lastIndexOf("_temp");
					if(index != -1){
						imagePath = profile.getAvatarLarge().substring(0, index) + ".jpg";
						File file = new File(context.getFilesDir(), imagePath);
				    	if(file.exists()){
				    		//delete existing file if it already exists
				    		this.deleteFile(imagePath);
				    	}
				    	if(this.copyFile(profile.getAvatarLarge(), imagePath)){
				    		//update local profile with new avatar path
				    		this.deleteFile(profile.getAvatarLarge());
				    		profile.setAvatarLarge(imagePath);
				    		//update server profile object with new avatar
				    		ParseFile avatar = new ParseFile(this.getFileBytes(imagePath));
							currentProfile.put("avatar_large", avatar);		
				    	}
					}
				}
				if(profile.getAvatarSmall() != null){
					index = profile.getAvatarSmall().lastIndexOf("_temp");
					if(index != -1){
						imagePath = profile.getAvatarSmall().substring(0, index) + ".jpg";
						File file = new File(context.getFilesDir(), imagePath);
				    	if(file.exists()){
				    		//delete existing file if it already exists
				    		this.deleteFile(imagePath);
				    	}
				    	if(this.copyFile(profile.getAvatarSmall(), imagePath)){
				    		//update local profile with new avatar path
				    		this.deleteFile(profile.getAvatarSmall());
				    		profile.setAvatarSmall(imagePath);
				    		//update server profile object with new avatar
				    		ParseFile avatar = new ParseFile(this.getFileBytes(imagePath));
							currentProfile.put("avatar_small", avatar);		
				    	}
					}
				}
				// The chime follows the same rename and upload, with the configured audio
				// extension; a null chime removes the server's chime instead.
				if(profile.getChime() != null){
					String audioPath;
					index = profile.getChime().lastIndexOf("_temp");
					if(index != -1){
						audioPath = profile.getChime().substring(0, index) + "." + context.getResources().getString(R.string.audio_file_extension);
						File file = new File(context.getFilesDir(), audioPath);
				    	if(file.exists()){
				    		//delete existing file if it already exists
				    		this.deleteFile(audioPath);
				    	}
				    	if(this.copyFile(profile.getChime(), audioPath)){
				    		//update local profile with new chime path
				    		this.deleteFile(profile.getChime());
				    		profile.setChime(audioPath);
				    		//update server profile object with new chime
				    		ParseFile chime = new ParseFile(this.getFileBytes(audioPath));
							currentProfile.put("chime", chime);		
				    	}
					}
				}
				else {
					//remove an existing chime
					if(currentProfile.get("chime") != null){
						currentProfile.remove("chime");
					}
				}
				//update local profile with new audio/image path information
				try {
					// The renamed paths are saved locally before the server save, so they are kept
					// even if that save fails.
					this.getProfileDao().update(profile);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// An empty or null chime text leaves the server's chime_text as it was.
				if(profile.getChimeText() != null && !profile.getChimeText().equalsIgnoreCase("")){
					currentProfile.put("chime_text", profile.getChimeText());
				}
				//update name
				if(profile.getName() != null){
					currentProfile.put("name", profile.getName());
					currentProfile.put("name_for_search", profile.getName().toLowerCase());
				}
				//update privacy setting
				currentProfile.put("privacy", profile.getPrivacy());
				//update skill level setting
				if(profile.getSkillLevel() != null){
					currentProfile.put("skill_level", profile.getSkillLevel());
				}
				//update rider type setting
				if(profile.getRiderType() != null){
					currentProfile.put("rider_type", profile.getRiderType());
				}
				//update Profile tags
				if(profile.getTags() != null && profile.getTags().length() > 0){
					// The space-separated tags string is split back into a list; an empty string
					// is sent as a one-element list holding "".
					currentProfile.put("tags", Arrays.asList(StringUtils.split(profile.getTags(), " ")));
				}
				else {
					String[] empty = {""};
					currentProfile.put("tags", Arrays.asList(empty));
				}
				//update username (and for search)
				if(profile.getUserName() != null){
					currentProfile.put("username", profile.getUserName());
					currentProfile.put("username_for_search", profile.getUserName().toLowerCase());
				}
				//save ParseObject Profile
				currentProfile.saveInBackground(new SaveCallback() {
					@Override
					public void done(com.parse.ParseException e) {
						// The broadcast and the ProfilePrivate update happen only after the
						// profile save succeeds, and the content flag only after the
						// ProfilePrivate save succeeds too.
						if (e == null) {
							//notify listener(s) that the profile has been updated
							Intent intent = new Intent("profileSettingsUpdated");
		        			LocalBroadcastManager.getInstance(SherpaApplication.getApp()).sendBroadcast(intent);
		        			
		        			//update adult ProfilePrivate on server
		        			ParseQuery<ParseObject> profilePrivateQuery = ParseQuery.getQuery("ProfilePrivate"); 
		        			// Assumes the server profile has a profile_private pointer; the adult
		        			// flag is copied from the local profile.
		        			profilePrivateQuery.whereEqualTo("objectId", ((ParseObject) currentProfile.get("profile_private")).getObjectId());
		        			profilePrivateQuery.getFirstInBackground(new GetCallback<ParseObject>(){
		        				public void done(ParseObject profilePrivate, com.parse.ParseException e){
		        					if(e == null){
		        						if(profile.getAdult()){
		        							profilePrivate.put("adult", true);
		        						}
		        						else {
		        							profilePrivate.put("adult", false);
		        						}
		        						profilePrivate.saveInBackground(new SaveCallback() {
											@Override
											public void done(com.parse.ParseException e) {
												if(e == null){
													ParseUtility.sharedInstance.updateContentFlag(currentProfile.getObjectId());
												}
											}
		        						});		        						
		        					}
		        				}
		        			});
						}	
					}
				});
			}
		} catch (com.parse.ParseException e) {
			e.printStackTrace();
		}
		
	}

	//deleting any audio files with prefix matching the trigger profile
	public void deletePromptedAudioFiles(){
		// Deletes every file in the app's files directory whose name contains the season's trigger
		// profile id followed by "_audio_".
		File dir = SherpaApplication.getApp().getFilesDir();
		File[] files = dir.listFiles();
		List<Marker> triggerMarkers = new ArrayList<Marker>();
		String triggerProfileId;
		if(SettingsHelper.sharedInstance.getSetting("season").toString().equalsIgnoreCase("summer")){
			triggerProfileId = SettingsHelper.sharedInstance.getSetting("summer_trigger_profile_id").toString();
		}
		else {
			triggerProfileId = SettingsHelper.sharedInstance.getSetting("winter_trigger_profile_id").toString();
		}
		if(files != null){
			for(File file : files){
				if(file.getName().contains(triggerProfileId + "_audio_")){
					this.deleteFile(file.getName());
				}
			}
		}
	}
	
	public void savePromptedMarker(final Marker promptedMarker){
		// Uploads a prompted marker and its first detail, marked with type "prompted", to Parse,
		// then deletes the local audio and marker once both saves succeed, so a prompted marker is
		// kept locally only until it is uploaded.
		if(promptedMarker != null){
			//enable progress indicator
			SherpaApplication.getApp().showProgress("Saving Audible(s)");
			
			//sending first detail only for now
			CloseableIterator<MarkerDetail> markerDetailIterator = promptedMarker.getMarkerDetails().closeableIterator();
			final MarkerDetail promptedMarkerDetail = markerDetailIterator.next();
			try {
				markerDetailIterator.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			final ParseObject parseMarkerDetail = new ParseObject("MarkerDetail");
			parseMarkerDetail.put("active", promptedMarkerDetail.getActive());
			parseMarkerDetail.put("name", promptedMarkerDetail.getName());
	    	parseMarkerDetail.put("orderId", "0");//hard-coded

	    	if(promptedMarkerDetail.getAudioPath() != null){
	    		// A detail without an audio path is sent with no type and no content.
	    		parseMarkerDetail.put("type", "prompted");
				File file = new File(context.getFilesDir(), promptedMarkerDetail.getAudioPath());
				if (file.exists()){
					byte[] bytes = new byte[(int) file.length()];
					
					try {
						BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
						buf.read(bytes, 0, bytes.length);
						buf.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
			    	String dataString = Base64.encodeToString(bytes, Base64.NO_WRAP);
			    	parseMarkerDetail.put("attachment_string", dataString);
				}
	    	}
			parseMarkerDetail.saveInBackground(new SaveCallback() {
				@Override
				public void done(com.parse.ParseException e) {
					if(e == null){
						final ParseObject parseMarker = new ParseObject("Marker");
				    	parseMarker.put("active", promptedMarker.getActive());
				    	parseMarker.put("hidden", promptedMarker.getHidden());
				    	parseMarker.put("latitude", String.valueOf(promptedMarker.getLatitude()));
				    	parseMarker.put("longitude", String.valueOf(promptedMarker.getLongitude()));
				    	parseMarker.put("altitude", String.valueOf(promptedMarker.getAltitude()));
				    	parseMarker.put("proximityRadius", String.valueOf(promptedMarker.getProximityRadius()));
				    	parseMarker.put("name", promptedMarker.getName());
				    	parseMarker.put("type", promptedMarker.getType());
				    	//set LifeSpan value
				    	parseMarker.put("lifeSpan", promptedMarker.getLifeSpan());
				    	//set trigger marker id and originator profile id
				    	parseMarker.put("trigger_marker_id", promptedMarker.getTriggerMarkerId());
				    	// The trigger marker id and originator profile id stored on the local
				    	// marker go with it to the server.
				    	parseMarker.put("originator_profile_id", promptedMarker.getOriginatorProfileId());
				    	ArrayList<ParseObject> markerDetailPointers = new ArrayList<ParseObject>();
				    	markerDetailPointers.add(parseMarkerDetail);
				    	parseMarker.put("marker_details", markerDetailPointers);
				    	parseMarker.saveInBackground(new SaveCallback() {
							@Override
							public void done(com.parse.ParseException e) {
								if(e == null){
									//delete the audio file and marker
									deleteFile(promptedMarkerDetail.getAudioPath());
									// deleteMarker removes the local detail rows and their audio
									// as well.
									deleteMarker(promptedMarker);
									SherpaApplication.getApp().dismissProgressDialog();
								}
								else {
									SherpaApplication.getApp().dismissProgressDialog();
									Log.e("DataHelper", "ERROR SAVING prompted MARKER TO PARSE: " + e.getMessage());
								}
							}
				    	});
					}
					else {
						SherpaApplication.getApp().dismissProgressDialog();
						Log.e("DataHelper", "ERROR SAVING prompted MARKERDETAIL TO PARSE: " + e.getMessage());
					}
				}
	    	});				
		}
	}
	
	//find all markers with the given marker type
	public List<Marker> retrieveTriggerProfileMarkers(String markerType){
		// Despite its name, returns every marker of the given type, whatever profile it belongs
		// to, or null when the query fails.
		List<Marker> markers = null;
		try {
			markers = this.getMarkerDao().queryForEq("type", markerType);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return markers;
	}

	public void deletePromptedMarkers(){
		try {
			// Deletes every marker of type "prompted" together with its details and audio files.
			List<Marker> markers = this.getMarkerDao().queryForEq("type", "prompted");
			for(int i = 0; i < markers.size(); i++){
				this.deleteMarker(markers.get(i));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteMarker(Marker markerToDelete){
		// Deletes each detail, including its audio file, before the marker row itself; a null
		// marker is ignored.
		if(markerToDelete != null){
			Log.i("DataHelper", "DELETING MARKER: " + markerToDelete.getName());
			
			ForeignCollection<MarkerDetail> markerDetails = markerToDelete.getMarkerDetails();
			Iterator<MarkerDetail> markerDetailIterator = markerDetails.iterator();
			// Iterating the foreign collection to the end lets ORMLite release its cursor.
			while(markerDetailIterator.hasNext()){
				MarkerDetail markerDetailToDelete = markerDetailIterator.next();
				this.deleteMarkerDetail(markerDetailToDelete);
			}
			
			try {
				this.getMarkerDao().delete(markerToDelete);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	//clean up all saved local markers that have no server version
	public void cleanUpMarkers(MarkerSet localMarkerSet, List<ParseObject> serverMarkers){
		// Deletes the markers of a local set that no longer exist among the given server markers,
		// keeping those that were never saved.
		List<Marker> localMarkers = new ArrayList<Marker>(localMarkerSet.getMarkers());
		
		//first convert the server markers to objectIds and search for their local versions
		ArrayList<String> markerIds = new ArrayList<String>();
		for(int i = 0; i < serverMarkers.size(); i++){
			ParseObject next = serverMarkers.get(i);
			markerIds.add(next.getObjectId());
		}	
		// Server markers without a local copy simply find nothing here.
		List<Marker> localServerMarkers = this.getMarkerSubset(markerIds);
		for(int i = 0; i < localServerMarkers.size(); i++){
			Marker localServerMarker = localServerMarkers.get(i);
			// Local markers that have a server counterpart are removed from the working
			// list, a copy of the ForeignCollection (whose remove() would delete the rows).
			if(localMarkers.contains(localServerMarker)){
				localMarkers.remove(localServerMarker);
			}
		}
		Marker markerToDelete;
		//loop through remaining markers (already removed local and server version matches from this list)
		Iterator<Marker> markerIterator = localMarkers.iterator();
		while(markerIterator.hasNext()){
			markerToDelete = markerIterator.next();
			// A marker not yet saved to the server is kept, so processPendingMarkers can still
			// upload it.
			if(markerToDelete.getSavedToServer()){
				this.deleteMarker(markerToDelete);
			}
		}
	}

	public void deleteMarkerDetail(MarkerDetail markerDetailToDelete){
		// Deletes a detail's audio file, when it has one, and then its row.
		Log.i("ParseUtility", "DELETING MARKER DETAIL: " + markerDetailToDelete.getName());
		
		//delete the audio file
		if(markerDetailToDelete.getAudioPath() != null){
			this.deleteFile(markerDetailToDelete.getAudioPath());
		}
		try {
			this.getMarkerDetailDao().delete(markerDetailToDelete);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	//clean up all local marker details that have no server version
	public void cleanUpMarkerDetails(Marker localMarker, List<ParseObject> serverMarkerDetails){
		Iterator<MarkerDetail> markerDetailIterator;
		// Deletes each detail of the marker that has no match among the server details; unlike
		// cleanUpMarkers there is no savedToServer check, so every unmatched detail goes.
		List<MarkerDetail> localMarkerDetails = new ArrayList<MarkerDetail>(localMarker.getMarkerDetails());
		
		//first convert the server marker details to objectIds and search for their local versions
		ArrayList<String> markerDetailIds = new ArrayList<String>();
		for(int i = 0; i < serverMarkerDetails.size(); i++){
			ParseObject next = serverMarkerDetails.get(i);
			markerDetailIds.add(next.getObjectId());
		}	
		List<MarkerDetail> localServerMarkerDetails = this.getMarkerDetailSubset(markerDetailIds);
		for(int i = 0; i < localServerMarkerDetails.size(); i++){
			MarkerDetail localServerMarkerDetail = localServerMarkerDetails.get(i);
			// As with markers, remove() acts on the copied list only.
			if(localMarkerDetails.contains(localServerMarkerDetail)){
				localMarkerDetails.remove(localServerMarkerDetail);
			}
		}
		MarkerDetail markerDetailToDelete;
		//loop through remaining marker details (already removed local and server version matches from this list)
		markerDetailIterator = localMarkerDetails.iterator();
		while(markerDetailIterator.hasNext()){
			markerDetailToDelete = markerDetailIterator.next();
			// deleteMarkerDetail removes the audio file along with the row.
			this.deleteMarkerDetail(markerDetailToDelete);
		}
	}
	
}
