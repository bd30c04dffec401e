/*
 * Asks for whichever of location, phone state, external storage and audio recording are not yet
 * granted. The missing ones are listed on a portrait-locked screen. Proceed sends the whole list
 * to the system request. If every result is granted, MainActivity is started and this screen
 * finishes. Otherwise a dialog offers Review, which rebuilds the list from the current grants, or
 * Exit. Cancel and the Back key also end the activity.
 */
package com.selvania.sherpa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class PermissionsActivity extends Activity {

	Button proceedButton;
	Button cancelButton;
	/**
	 * Rebuilt by assembleNeededPermissions on start and on Review, so it holds only the
	 * permissions still missing at that time.
	 */
	ArrayList<String> permissionsToRequest;

	TextView requestedPermissions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permissions);
		// set the screen orientation locked to portrait
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		proceedButton = (Button) findViewById(R.id.permissions_proceed_button);
		proceedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Request code 0; the answer arrives in onRequestPermissionsResult.
				requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 0);
			}
		});
		
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		};
		cancelButton = (Button) findViewById(R.id.permissions_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With a null negative label the dialog has only the Ok button, which finishes the
				// activity.
				showAlert("Permissions Canceled", "Sherpa depends on allowing the requested permissions for proper operation.  Sherpa will now exit.", "Ok", null, positiveListener, null);
			}
		});

		// Must run after setContentView, since it looks up the requested_permissions view.
		assembleNeededPermissions();
	}

	private void assembleNeededPermissions() {
		permissionsToRequest = new ArrayList<String>();
		requestedPermissions = (TextView) findViewById(R.id.requested_permissions);
		// Each missing permission adds one bullet line, and only the first has no leading newline.
		// Example: with location and audio missing, the text is the location line, a newline, then
		// the audio line. Location is checked first, so its line never needs a newline. When all
		// four are granted, the text stays empty.
		String bullets = "";
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// permission not granted
			bullets = bullets + "- allow access to this device's location";
			permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		
		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			// permission not granted
			if (bullets.equalsIgnoreCase("")) {
				bullets = bullets + "- allow phone calls";
			} else {
				bullets = bullets + "\n- allow phone calls";
			}
			
			permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
		}
		
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// permission not granted
			if (bullets.equalsIgnoreCase("")) {
				bullets = bullets + "- allow access to files on your device";
			} else {
				bullets = bullets + "\n- allow access to files on your device";
			}
			permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// permission not granted
			if (bullets.equalsIgnoreCase("")) {
				bullets = bullets + "- allow the recording of audio";
			} else {
				bullets = bullets + "\n- allow the recording of audio";
			}
			permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
		}

		requestedPermissions.setText(bullets);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty result array (the request was interrupted) counts as not granted.
		boolean allGranted = grantResults.length > 0;
		// The loop stops at the first result that is not granted.
		for (int index=0; index<grantResults.length; index++) {
			if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
				break;
			}
		}
		
		if (allGranted == true) {
			// MainActivity is started before this activity finishes, so the app goes on to its
			// main screen.
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {
			
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Review rebuilds the list and its text from the current grants, so the next
					// Proceed asks only for what is still missing.
					assembleNeededPermissions();
				}
			};

			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			};
			showAlert("Some Permissions not Granted", "Sherpa depends on allowing the requested permissions for proper operation.  Tap the Exit button to quit Sherpa or the Review button to review needed permissions.", "Review", "Exit", positiveListener, negativeListener);
			
		}

	}
	
	/**
	 * The negative button is added only when its label is not null. A RuntimeException thrown by
	 * show is logged and dropped, leaving no dialog on screen.
	 */
	private void showAlert(String title, String message, String positiveLabel, String negativeLabel, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setMessage(message);
		ad.setPositiveButton(positiveLabel, positiveListener);
		
		if (negativeLabel != null) {
			ad.setNegativeButton(negativeLabel, negativeListener);
		}
		
		try {
			ad.show();
		} catch (RuntimeException e) {
			Log.e("PermissionsActivity", "EXCEPTION: " + e.getMessage());
		}
		
	}
	
	/**
	 * Back finishes the activity directly and reports the key as handled; other keys get the
	 * default handling.
	 */
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		boolean onKeyUp = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				finish();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			onKeyUp = true;
		} else {
			onKeyUp = super.onKeyUp(keyCode, event);
		}
		
		return onKeyUp;
	};
}
