/*
 * Lists the subscribable marker or alert types, chosen by the contentType argument, each as a
 * toggle row. It reports the final choices when the view is torn down. onCreateView loads the
 * array for that type from SettingsHelper and builds a MarkerAlertListItem for each item whose
 * subscribable flag is true. The rows save each toggle to shared preferences themselves.
 * onDestroyView reads those same preferences back and sends one tracking event that sums them up.
 */
package com.selvania.sherpa.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SettingsHelper;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.ArrayList;
import java.util.List;

public class MarkerAlertSettingsFragment extends SherpaFragment {

    String contentType;
    TextView settingsTitle;
    ListView settingsList;
    TextView settingsInstructions;
    /**
     * Kept from onCreateView so that onDestroyView walks the same items.
     */
    NSArray settingItemsData;

    public static SherlockFragment newInstance(Context context, String contentType) {
        setContext(context);
        MarkerAlertSettingsFragment fragment = new MarkerAlertSettingsFragment();
        // Kept in the arguments, so a fragment recreated by the system has it too.
        Bundle args = new Bundle();
        args.putString("contentType", contentType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_marker_alert_settings, container, false);
        contentType = getArguments().getString("contentType");

        settingsList = (ListView) rootView.findViewById(R.id.settings_list);
        settingsTitle = (TextView) rootView.findViewById(R.id.settings_title);
        settingsInstructions = (TextView) rootView.findViewById(R.id.settings_instructions_label);

        // Only "markers", in any case, gets the audible title; any other value gets the alert
        // text.
        if (this.contentType.equalsIgnoreCase("markers")){
            settingsTitle.setText("Select Audible Types");
            settingsInstructions.setText(SherpaApplication.getApp().getString(R.string.select_markers_instructions));
        }
        else{
            settingsTitle.setText("Select Alert Types");
            settingsInstructions.setText(SherpaApplication.getApp().getString(R.string.select_alerts_instructions));
        }

        settingItemsData =  (NSArray)SettingsHelper.sharedInstance.getSetting(this.contentType);
        List<MarkerAlertItem> items = new ArrayList<MarkerAlertItem>();

        // "alert" makes the rows use general_alert_setting_ keys and alert-named icons. Otherwise
        // the rows use marker keys and icons.
        String itemType = "marker";
        if (this.contentType.equalsIgnoreCase("alerts")){
            itemType = "alert";
        }

        for (int i=0; i < settingItemsData.count(); i++){
            NSDictionary item = (NSDictionary)settingItemsData.objectAtIndex(i);
            // Items whose subscribable flag is false are left out of the list, and below they are
            // also left out of the report.
            if (((NSNumber)item.objectForKey("subscribable")).boolValue()){
                items.add(new MarkerAlertListItem((NSDictionary)settingItemsData.objectAtIndex(i), itemType));
            }
        }

        MarkerAlertArrayAdapter adapter = new MarkerAlertArrayAdapter(SherpaApplication.getApp(), items);
        settingsList.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroyView(){

        super.onDestroyView();

        // The summary is rebuilt from stored preferences rather than from the rows. It uses the
        // same key rules and the same default of true, so types that were never toggled report as
        // ON.
        SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String preferencesKey = "";
        String settingsString = "";
        String eventType = "markerSubscriptions";
        for (int i=0; i<this.settingItemsData. count(); i++){
            NSDictionary item = (NSDictionary)this.settingItemsData.objectAtIndex(i);
            if (((NSNumber) item.objectForKey("subscribable")).boolValue()) {

                String toggleSetting = "OFF";
                if (this.contentType.equalsIgnoreCase("alerts")) {
                    preferencesKey = "general_alert_setting_" + item.objectForKey("code").toString();
                } else {
                    preferencesKey = "marker_alert_setting_" + item.objectForKey("code").toString();
                }

                if (prefs.getBoolean(preferencesKey, true)){
                    toggleSetting = "ON";
                }

                String settingsFragment;
                // The separator goes before every entry but the first reported one.
                if (settingsString.length() == 0){
                    settingsFragment = item.get("code") + ":" + toggleSetting;
                }
                else{
                    settingsFragment = ", " + item.get("code") + ":" + toggleSetting;
                }

                // For example, codes A (on) and B (off) give "A:ON, B:OFF".
                settingsString = settingsString + settingsFragment;
            }
        }

        if (this.contentType.equalsIgnoreCase("alerts")) {
            eventType = "alertSubscriptions";
        }

        // Sent once per view teardown, with category markerSubscriptions or alertSubscriptions and
        // action setValues.
        SherpaApplication.getApp().trackEvent(eventType, "setValues", settingsString);
    }
}
