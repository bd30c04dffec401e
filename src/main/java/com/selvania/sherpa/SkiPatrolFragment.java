/*
 * Ski patrol screen that shows the device's latitude and longitude next to a button that calls the
 * patrol after a confirmation dialog. onStart puts the shared GPS helper into ski patrol mode.
 * When a location can be had, it starts GPS, fills the coordinates at once and refreshes them
 * every five seconds from a Timer whose task hops onto the UI thread. Otherwise it shows the
 * settings alert and a panel leading to location settings. onStop sets the helper back to idle,
 * stops GPS and cancels the timer, undoing what onStart set up.
 */
package com.selvania.sherpa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Timer;
import java.util.TimerTask;

public class SkiPatrolFragment extends SherpaFragment {

	RelativeLayout			locationAccessPanel;
	RelativeLayout			latLongPanel;
	RelativeLayout			callButtonPanel;
	ImageButton				callButton;
	ImageButton				locationAccessButton;
	TextView 				latitudeValue;
	TextView 				longitudeValue;
	TextView 				instructionsLabel;
	Timer					updateLatLongTimer;
	
	/**
	 * Stores the context in the shared static field before constructing, because the call dialog
	 * and the call intent use that context instead of the fragment's activity.
	 */
	public static SherlockFragment newInstance(Context context) {
		SherpaFragment.setContext(context);
		SkiPatrolFragment f = new SkiPatrolFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((SherpaApplication) getActivity().getApplication()).trackCurrentScreen("Ski Patrol Screen");
		
		View rootView = inflater.inflate(R.layout.fragment_ski_patrol, container, false);
		callButton = (ImageButton) rootView.findViewById(R.id.call_button);
		locationAccessButton = (ImageButton) rootView.findViewById(R.id.location_access_button);
		latitudeValue = (TextView) rootView.findViewById(R.id.latitude_value);
		longitudeValue = (TextView) rootView.findViewById(R.id.longitude_value);
		instructionsLabel = (TextView) rootView.findViewById(R.id.instructions_label);
		
		latLongPanel = (RelativeLayout) rootView.findViewById(R.id.lat_long_panel);
		callButtonPanel = (RelativeLayout) rootView.findViewById(R.id.call_button_panel);
		locationAccessPanel = (RelativeLayout) rootView.findViewById(R.id.location_access_panel);
		
		
		// Set up button click listener
		callButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {	
				((SherpaApplication) getActivity().getApplication()).trackEvent("buttonInteraction", "tapped", "callSkiPatrol");
				// create alert for confirmation
				
				AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
				builder.setMessage(theContext.getResources().getString(R.string.ski_patrol_are_you_sure_you_want_to_call))
				       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				    	   
				           public void onClick(DialogInterface dialog, int id) {
				        	   ((SherpaApplication) getActivity().getApplication()).trackEvent("buttonInteraction", "tapped", "callSkiPatrolCall");
				               // ACTION_CALL places the call straight away to the number in the
				               // string resource, so this dialog is where the user confirms it.
				               Intent intent = new Intent(Intent.ACTION_CALL);
				               intent.setData(Uri.parse("tel:" +  theContext.getResources().getString(R.string.ski_patrol_phone)));
				               theContext.startActivity(intent);
				           }
				           
				       })
				       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				           // Cancelling only records the tap; the dialog closes by itself when a
				           // button is pressed.
				           public void onClick(DialogInterface dialog, int id) {
				        	   ((SherpaApplication) getActivity().getApplication()).trackEvent("buttonInteraction", "tapped", "callSkiPatrolCancel");
				        	   // do nothing
				           }
				       });
				 
				AlertDialog dialog = builder.create();
				dialog.show();

			}
		});
		
		locationAccessButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Go straight to the location settings.
				Intent intent =new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Opens the system location settings screen; when the user returns and the
				// fragment starts again, onStart re-checks whether a location can be had.
				SherpaApplication.getApp().getMainActivity().startActivity(intent);

			}
		});
		
		return rootView;
	}
	
	/**
	 * Reads the latest fix from the GPS helper and writes each coordinate without its sign, cut to
	 * four decimals, with a hemisphere letter. For example, longitude -105.123456 gives
	 * "105.123456" with the dot at index 3; length 10 exceeds 8, so it becomes "105.1234 W".
	 */
	private void updateLatLong() {
		
		double latitude = SherpaApplication.getApp().getGPSHelper().getLatitude(); 
        double longitude = SherpaApplication.getApp().getGPSHelper().getLongitude(); 
        
        try {
	        
	        String latStr = String.valueOf(Math.abs(latitude));
	        // This cuts the value to four decimal places where it has more, so 39.50123456 becomes
	        // "39.5012" and 39.5 stays as it is.
	        if(latStr.length() > latStr.indexOf(".") + 5 && !latStr.equalsIgnoreCase("0.0")) {
	        	latStr = latStr.substring(0, latStr.indexOf(".") + 5);
	        }
	        String longStr = String.valueOf(Math.abs(longitude));
	        // Both values are shown without their sign, which the N/S and E/W labels give instead.
	        if(longStr.length() > longStr.indexOf(".") + 5 && !longStr.equalsIgnoreCase("0.0")) {
	        	longStr = longStr.substring(0, longStr.indexOf(".") + 5);
	        }
	        
	        latitudeValue.setText(latStr + (latitude < 0 ? " S" : " N"));
	        longitudeValue.setText(longStr + (longitude < 0 ? " W" : " E"));
        
        } catch(RuntimeException e) {
        	// A runtime failure while formatting or setting the text is printed, and the fields
        	// keep their previous values.
        	e.printStackTrace();
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// set flag
		SherpaApplication.getApp().getGPSHelper().locationMode = "idle";
		SherpaApplication.getApp().getGPSHelper().stopUsingGPS();
	  
		// The timer is null if onStart never took the GPS branch. A cancelled Timer cannot be
		// scheduled again, which is why onStart builds a new one each time.
		if(updateLatLongTimer != null) {
			updateLatLongTimer.cancel();
		}

	}
	
	@Override
	public void onStart() {
		super.onStart();	
		
		// set flag
		SherpaApplication.getApp().getGPSHelper().locationMode = "ski_patrol";
		
		// This check picks between the live coordinates layout and the location access layout; the
		// call button panel is visible in both.
		if(SherpaApplication.getApp().getGPSHelper().canGetLocation()) {
			// GPS enabled so do things.
			SherpaApplication.getApp().getGPSHelper().startUsingGPS();
			
			// Fills the fields right away, since the timer's first run only comes after its 5000
			// ms delay.
			updateLatLong();
			
			instructionsLabel.setText(SherpaApplication.getApp().getResources().getString(R.string.ski_patrol_instructions));
		
			latLongPanel.setVisibility(View.VISIBLE);
			callButtonPanel.setVisibility(View.VISIBLE);
			locationAccessPanel.setVisibility(View.GONE);
			
			updateLatLongTimer = new Timer();
			TimerTask updateLatLongTask = new UpdateLatLongTask();
			// First run 5000 ms after scheduling, then every 5000 ms; at fixed rate, late runs are
			// caught up rather than letting the schedule drift.
			updateLatLongTimer.scheduleAtFixedRate(updateLatLongTask, 5000, 5000);
			
		} else {
			// Track showing of alert for analytics.
			((SherpaApplication) getActivity().getApplication()).trackEvent("locationServicesOffAlert", "shown", "skiPatrolScreen");
			
			// GPS not enabled. show access panel and buttons.
			SherpaApplication.getApp().getGPSHelper().showSettingsAlert();
			
			instructionsLabel.setText(SherpaApplication.getApp().getResources().getString(R.string.location_access_message));
		
			latLongPanel.setVisibility(View.GONE);
			callButtonPanel.setVisibility(View.VISIBLE);
			locationAccessPanel.setVisibility(View.VISIBLE);
			
			// Stops any timer left from an earlier start so the hidden coordinate fields are not
			// refreshed.
			if(updateLatLongTimer != null) {
				updateLatLongTimer.cancel();
			}
		}
	
	}
	
	/**
	 * Timer tasks run on the Timer's own background thread, so the task posts updateLatLong to the
	 * activity's UI thread, where views may be changed.
	 */
	class UpdateLatLongTask extends TimerTask {
		  public void run() {
		     getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateLatLong();
				} 
			});
		  }
	}
}
