/*
 * Shows a switch for whether the current user's profile receives emails, and keeps it in step with
 * the local "app_prefs" preferences and the server. When the view is built, the stored setting
 * comes from the getProfileSettings cloud function if the server can be reached, or else from the
 * local "receiveEmails" preference. Each change of the switch is written locally through
 * emailToggleChanged. On pause, the switch state is sent with updateProfileSettings, but only once
 * settingShown has been set.
 */
package com.selvania.sherpa.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.selvania.sherpa.data.Profile;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SherpaEmailSettingFragment extends SherpaFragment {

	Switch emailSwitch;
	// Set once the switch shows the stored setting or the user's choice, so leaving before the
	// server read returns, or after it failed, does not upload the default unchecked switch.
	boolean settingShown;

	/**
	 * Stores the given context through SherpaFragment.setContext before building the fragment; no
	 * arguments are attached to it.
	 */
	public static SherlockFragment newInstance(Context context) {
		SherpaFragment.setContext(context);
		SherpaEmailSettingFragment f = new SherpaEmailSettingFragment();
		return f;
	}

	/**
	 * Marks the setting as shown and mirrors the switch into "receiveEmails", "YES" when checked
	 * and "NO" otherwise; commit writes synchronously before returning.
	 */
	private void emailToggleChanged() {
		settingShown = true;
		SharedPreferences settings = SherpaApplication.getApp()
				.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (!emailSwitch.isChecked()) {
			editor.putString("receiveEmails", "NO");
			editor.commit();
		} else {
			editor.putString("receiveEmails", "YES");
			editor.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sherpa_email_setting,
				container, false);
		
		emailSwitch = (Switch) rootView.findViewById(R.id.email_switch);
		// Reset for each new view, so a recreated view must wait for its own server read or local
		// fallback before onPause may upload.
		settingShown = false;

		// The listener fires only when the checked state really changes, so a setChecked call that
		// leaves the state as it is writes nothing.
		emailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				emailToggleChanged();
			}
		});

		//
		// Read settings from server first
		//
		if (ParseUtility.sharedInstance.canReachServer(false)) {

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("profileId",
					ParseUtility.sharedInstance.getCurrentUserProfileId());

			ParseCloud.callFunctionInBackground(
					"getProfileSettings", params,
					new FunctionCallback<Object>() {
						public void done(Object results, ParseException e) {
							// On failure nothing changes, settingShown stays false and onPause
							// sends nothing. On success, the explicit emailToggleChanged call
							// after the switch is set writes the preference and sets settingShown.
							// This holds even when setChecked did not fire the listener, for
							// example when the state was already equal or the first row is null.
							if (e == null) {

								// The reply is read as a map whose "success" entry holds a map
								// with a "rows" list of setting maps; only the first row is used.
								HashMap rootHash = (HashMap) results;
								HashMap successInfo = (HashMap) rootHash
										.get("success");
								List<HashMap> settingsArray = (ArrayList) successInfo
										.get("rows");

								// No stored row means the default of receiving emails, so the
								// switch is turned on.
								if (settingsArray.size() == 0) {
									emailSwitch.setChecked(true);
								} else {
									HashMap settings = settingsArray.get(0);

									if (settings != null) {
										// Boolean.parseBoolean is true only for the text "true" in
										// any letter case, so "TRUE" turns the switch on while "1"
										// or "yes" turns it off.
										boolean receiveEmails = Boolean
												.parseBoolean(settings.get("receive_emails").toString());

										if (receiveEmails) {
											emailSwitch.setChecked(true);
										} else {
											emailSwitch.setChecked(false);
										}
									}
								}

								// Now update the local settings
								emailToggleChanged();
							}
						}
					});
		} else {
			// If no connection, fall back to the locally stored setting
			settingShown = true;
			
			SharedPreferences settings = SherpaApplication.getApp()
					.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

			// A missing preference counts as opted in; only a stored value other than "YES"
			// (ignoring case) turns the switch off.
			String receiveEmails = settings.getString("receiveEmails", null);

			if (receiveEmails == null
					|| receiveEmails.equalsIgnoreCase("YES")) {
				emailSwitch.setChecked(true);
			} else {
				emailSwitch.setChecked(false);
			}
		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save the setting to the server
		final Profile currentProfile = SherpaApplication.getApp()
				.getDataHelper().retrieveCurrentProfile();

		// Without a current profile, or before the switch shows a setting, nothing is sent to the
		// server.
		if (currentProfile != null && settingShown) {
			// Built on every pause once the guard passes. It sends the profile id, the profile's
			// user name, the signed-in user's email and the switch state, and the reply and any
			// error are ignored.
			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("profileId",
					ParseUtility.sharedInstance.getCurrentUserProfileId());
			params.put("userName",
					currentProfile.getUserName());
			params.put("email", ParseUser.getCurrentUser()
					.getEmail());
			params.put("updateEmailFlag", false); // We always send false.
			if (emailSwitch.isChecked()) {
				params.put("receiveEmails", true);
			} else {
				params.put("receiveEmails", false);
			}

			// If the server cannot be reached, the choice stays only in the local preference
			// written by emailToggleChanged.
			if (ParseUtility.sharedInstance.canReachServer(false)) {
				ParseCloud.callFunctionInBackground(
						"updateProfileSettings",
						params, new FunctionCallback<Object>() {
							public void done(Object results, ParseException e) {
							}
						});
			}
		}
	}

	/**
	 * Called when the view created by {@link #onCreateView} is detached
	 * from the fragment.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
