package com.selvania.sherpa;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;

/**
 * Reads settings.plist from the app assets and seeds SharedPreferences defaults. The newest
 * instance becomes sharedInstance, and settings is a static shared by every instance.
 */
public class SettingsHelper {
	
	public static SettingsHelper sharedInstance;
	
	// fields
	private Context theContext;
	
	// Settings read from settings.plist in the app assets.
	private static NSDictionary settings;
	
	public SettingsHelper(Context context, String path) {
		// Make this a singleton.
		sharedInstance = this;
		
		// Save the context.
		
		theContext = context;
		
		// Do setup methods.
		setup(context, path);
	}
	
	public void loadSettings() {
		// The settings.plist in the files directory is checked but never used. Settings always
		// come from the assets copy.
		File f = new File(theContext.getFilesDir(), "settings.plist");
		if(f.exists()) {
		}

    	// Load settings from assets/settings.plist
    	try {
			// If parsing fails, settings stays null and the stack trace is printed. Every later
			// getSetting call then throws.
			settings = (NSDictionary) PropertyListParser.parse(theContext.getAssets().open("settings.plist"));
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	private void setup(Context context, String path) {
		
		loadSettings();
		
		// Preference writes here happen only when a key is missing, so user choices that are
		// already saved are kept.
		SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		
		String markerAudioModePref = prefs.getString("markerAudioMode", null);
		if(markerAudioModePref == null) {
			// set default marker audio mode pref
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("markerAudioMode", "autoPlay");	
			editor.commit();
		}
		
		String autoPlayAudioOptionPref = prefs.getString("autoPlayAudioOption", null);
		if(autoPlayAudioOptionPref == null) {
			// set default autoplay audio options pref
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("autoPlayAudioOption", "chimeNameDetail");
			editor.commit();
		}
		
		// Set default marker alert prefs (all true)
		NSArray markerTypes = (NSArray) getSetting("markers");
	    // An entry whose "active" key is missing or not an NSNumber throws here. Inactive types
	    // get no saved preference at all.
	    for(int i=0; i<markerTypes.count(); i++) {
	    	NSDictionary markerData = (NSDictionary) markerTypes.objectAtIndex(i);
	    	if(((NSNumber) markerData.objectForKey("active")).boolValue()) {
	    		// marker type is active, so check preferences for saved value.
	    		String markerSettingPrefKey = "marker_alert_setting_" + markerData.objectForKey("code");
	    		// This reads the stored value, or true if there is none, and writes it back.
	    		// Existing values are kept; missing ones become true.
	    		boolean markerSettingPrefVal = prefs.getBoolean(markerSettingPrefKey, true); // default to true.
	    		// save default value
	    		SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(markerSettingPrefKey, markerSettingPrefVal);
				editor.commit();
	    	}
	    }
	    
	    // Set default general alert prefs (all true)
	    NSArray alertTypes = (NSArray) getSetting("alerts");
	    for(int i=0; i<alertTypes.count(); i++) {
	    	NSDictionary alertData = (NSDictionary) alertTypes.objectAtIndex(i);
	    	if(((NSNumber) alertData.objectForKey("active")).boolValue()) {
	    		// alert type is active, so check preferences for saved value.
	    		String alertSettingPrefKey = "general_alert_setting_" + alertData.objectForKey("code");
	    		boolean alertSettingPrefVal = prefs.getBoolean(alertSettingPrefKey, true); // default to true.
	    		// save default value
	    		SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(alertSettingPrefKey, alertSettingPrefVal);
				editor.commit();
	    	}
	    }
	}
	
	/**
	 * Codes are matched case-insensitively and the first match wins. An unknown code gives
	 * "Unknown".
	 */
	public String getMarkerTypeName(String markerTypeCode) {

		String markerTypeName = "Unknown";
		
		NSArray markersArr = (NSArray) getSetting("markers");
		for(int i=0; i<markersArr.count(); i++) {
		    NSDictionary markerData = (NSDictionary) markersArr.objectAtIndex(i);
		    
		    String theCode = markerData.objectForKey("code").toString();
		    
		    // See if we have a match.
		    if(theCode.equalsIgnoreCase(markerTypeCode)) {
		    	markerTypeName = markerData.objectForKey("name").toString();
		    	break;
		    }
		}
		
		return markerTypeName;
	}
	
	public String getAlertTypeName(String alertTypeCode) {

		String alertTypeName = "Unknown";
		
		NSArray alertsArr = (NSArray) getSetting("alerts");
		for(int i=0; i<alertsArr.count(); i++) {
		    NSDictionary alertData = (NSDictionary) alertsArr.objectAtIndex(i);
		    
		    String theCode = alertData.objectForKey("code").toString();
		    
		    // See if we have a match.
		    if(theCode.equalsIgnoreCase(alertTypeCode)) {
		    	alertTypeName = alertData.objectForKey("name").toString();
		    	break;
		    }
		}
		
		return alertTypeName;
	}
	
	/**
	 * Unknown codes fall back to the grey "#cccccc".
	 */
	public String getMarkerFontColor(String markerTypeCode) {

		String markerFontColor = "#cccccc"; // default
		
		NSArray markersArr = (NSArray) getSetting("markers");
		for(int i=0; i<markersArr.count(); i++) {
		    NSDictionary markerData = (NSDictionary) markersArr.objectAtIndex(i);
		    
		    String theCode = markerData.objectForKey("code").toString();
		    
		    // See if we have a match.
		    if(theCode.equalsIgnoreCase(markerTypeCode)) {
		    	markerFontColor = markerData.objectForKey("font_color_hex").toString();
		    	break;
		    }
		}
		
		return markerFontColor;
	}
	
	public String getAlertFontColor(String alertTypeCode) {

		String alertFontColor = "#cccccc"; // default
		
		NSArray alertsArr = (NSArray) getSetting("alerts");
		for(int i=0; i<alertsArr.count(); i++) {
		    NSDictionary alertData = (NSDictionary) alertsArr.objectAtIndex(i);
		    
		    String theCode = alertData.objectForKey("code").toString();
		    
		    // See if we have a match.
		    if(theCode.equalsIgnoreCase(alertTypeCode)) {
		    	alertFontColor = alertData.objectForKey("font_color_hex").toString();
		    	break;
		    }
		}
		
		return alertFontColor;
	}
	
	/**
	 * Returns null when no secondary navigation item has a matching code.
	 */
	public String getTextContent(String code) {
		// Returns text content that should be displayed in webview for passed item code
		NSArray navigationItemsArr = (NSArray) getSetting("navigation_items_secondary");
		
		String returnStr = null;
		
		if(navigationItemsArr.count() > 0) {
			for(int i=0; i<navigationItemsArr.count(); i++) {
			    NSDictionary navigationItemData = (NSDictionary) navigationItemsArr.objectAtIndex(i);
			    if(navigationItemData.objectForKey("code").toString().equalsIgnoreCase(code)) {
			    	returnStr = navigationItemData.objectForKey("text_content").toString();
			    	break;
			    }
			}
		}
		
		return returnStr;
	    
	}
	
	public String getUrl(String code) {
		// Returns URL that should be displayed in webview for passed item code
		NSArray navigationItemsArr = (NSArray) getSetting("navigation_items_primary");
		
		String url = null;
		
		if(navigationItemsArr.count() > 0) {
			for(int i=0; i<navigationItemsArr.count(); i++) {
			    NSDictionary navigationItemData = (NSDictionary) navigationItemsArr.objectAtIndex(i);
			    if(navigationItemData.objectForKey("code").toString().equalsIgnoreCase(code)) {
			    	url = navigationItemData.objectForKey("url").toString();
			    	break;
			    }
			}
		}
		
		return url;
	    
	}
	
	/**
	 * Returns 0 when the marker code is not found.
	 */
	public int getMaxTimesToPlayMarker(String markerCode) {
		// Returns max times to play the marker alert for marker with passed code
		NSArray markersArr = (NSArray) getSetting("markers");
		
		int maxTimesToPlay = 0;
		
		if(markersArr.count() > 0) {
			for(int i=0; i<markersArr.count(); i++) {
			    NSDictionary markerData = (NSDictionary) markersArr.objectAtIndex(i);
			    if(markerData.objectForKey("code").toString().equalsIgnoreCase(markerCode)) {
			    	maxTimesToPlay = ((NSNumber) markerData.objectForKey("max_times_to_play")).intValue();
			    	break;
			    }
			}
		}
		
		return maxTimesToPlay;
	    
	}
	
	/**
	 * With season "winter", "maps" becomes "winter_maps". A missing season yields "null_maps",
	 * because string concatenation turns null into "null".
	 */
	private String addSeasonPrefix(String setting) {
		// Adds season prefix to passed value (set in settings plist)
		// get the season value from the settings
		NSString season = (NSString) settings.get("season");
	    
		return season + "_" + setting;
	}
	
	/**
	 * The listed keys are stored per season in the plist. All other keys are looked up as given,
	 * and an absent key returns null.
	 */
	public NSObject getSetting(String setting) {
		
		// Used to get the value for a setting in the settings dictionary.
		
		NSObject value;
		
		// Check to see if the setting is one which should have the season prepended to it
		if(	setting.equalsIgnoreCase("marker_set_ids") ||
			setting.equalsIgnoreCase("maps") ||
			setting.equalsIgnoreCase("videos") ||
			setting.equalsIgnoreCase("alerts") ||
			setting.equalsIgnoreCase("markers") || 
			setting.equalsIgnoreCase("navigation_items_primary") ||
			setting.equalsIgnoreCase("navigation_items_secondary") ||
			setting.equalsIgnoreCase("markers")) {
	    	// Change setting to include season prefix.
	    	value = settings.get(sharedInstance.addSeasonPrefix(setting));
	    } else {
	    	value = settings.get(setting);
	    }
		
		return value;
	}
}
