package com.selvania.sherpa;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Activity subclass that records the most recently constructed instance in the static
 * sharedInstance. It reports which of the four runtime permissions (fine location, phone state,
 * external storage writing, audio recording) are not yet granted. The list it returns keeps that
 * fixed order.
 */
public class PermissionsHelper extends Activity {

	public static PermissionsHelper sharedInstance = null;
	private ArrayList<String> permissionsToRequest;
	
	// Constructor
	public PermissionsHelper() {
		sharedInstance = this;
	}	
	
	public ArrayList<String> getPermissionsToRequest() {
		
		// A new list is built on each call, and an empty result means all four permissions are
		// granted.
		ArrayList<String> permissionsToRequest = new ArrayList<String>();

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// permission not granted
			permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		
		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			// permission not granted
			permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
		}
		
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// permission not granted
			permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// permission not granted
			permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
		}
		
		return permissionsToRequest;
	}

}
