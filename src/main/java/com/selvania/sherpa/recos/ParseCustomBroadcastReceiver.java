/*
 * Replaces the Parse library's push handling with in-app alerts. onPushReceive uses the library's
 * default handling only when the app is backgrounded, shows the push in-app when it is in the
 * foreground, and drops it when isAppRunning reports false. onPushOpen runs when the user taps a
 * notification and always goes to the in-app path. handlePushNotification reads the JSON payload
 * and checks it for "recoId". If present it offers a dialog leading to RecommendationsFragment;
 * otherwise it shows the plain alert text.
 */
package com.selvania.sherpa.recos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.Log;
import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.parse.ParsePushBroadcastReceiver;

import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseCustomBroadcastReceiver extends ParsePushBroadcastReceiver {

    /**
     * Returns false only when the application object exists but has no main activity. When the
     * application object itself is null it logs that case and still returns true.
     */
    private boolean isAppRunning() {
        boolean appIsRunning = true;
        if (SherpaApplication.getApp() == null) {
            Log.e("IntentReceiver", "Sherpa App is NULL");
        } else if (SherpaApplication.getApp().getMainActivity() == null) {
            Log.e("IntentReceiver", "Main Activity is NULL");
            appIsRunning = false;
        }

        return appIsRunning;
    }

    private void handlePushNotification(Intent intent, boolean opened) {

        try {
            // The payload is the JSON string under the "com.parse.Data" extra. A missing "alert"
            // key throws JSONException and a missing extras bundle throws a runtime exception;
            // both are caught below.
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            String message = json.get("alert").toString();

            // A push shows in-app only while the app is in the foreground, or when the user opened
            // it (opened is true).
            if (isAppRunning() && (!SherpaApplication.isAppBackgrounded() || opened)) {

                if(message != null) {
                    // this means it is a reco push notification
                    if(json.has("recoId")) {

                        // The dialog appears only when the marker phrase sits after some text. For
                        // example, "Great ride! Open for a new recommendation." gives index 12 and
                        // prefix "Great ride! ". A message with no marker (-1) or with the marker
                        // at the start (0) shows nothing.
                        int index = message.indexOf("Open for a new recommendation.");
                        if(index > 0) {

                            String prefix = message.substring(0, index);
                            String alertText = prefix + " Would you like to view your trail recos?";

                            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // The app and activity are looked up again when the button is
                                    // tapped, not when the push arrives. In "proximity" mode the
                                    // list goes on the current tab; otherwise the MORE_TAB stack
                                    // is cleared down to its base first.
                                    if (SherpaApplication.getApp().getGPSHelper().locationMode.equalsIgnoreCase("proximity")) {

                                        TabInfo tab = SherpaApplication.getApp().getMainActivity().getCurrentTabInfo();
                                        SherlockFragment fragment = RecommendationsFragment.newInstance(SherpaApplication.getApp());
                                        SherpaApplication.getApp().getMainActivity().pushFragment(tab, fragment);

                                    } else {

                                        Map<Integer, TabInfo> tabMap =  SherpaApplication.getApp().getMainActivity().getTabMap();
                                        TabInfo tab = tabMap.get(MainActivity.MORE_TAB);
                                        SherpaApplication.getApp().getMainActivity().clearAllFragmentsButBase(MainActivity.MORE_TAB);
                                        SherlockFragment fragment = RecommendationsFragment.newInstance(SherpaApplication.getApp());
                                        SherpaApplication.getApp().getMainActivity().pushFragment(tab, fragment);
                                    }
                                }
                            };

                            // Only "Yes" has a listener.
                            SherpaFragment.showAlert("New Trail Reco", alertText, "Yes", "No", positiveListener, null);
                        }

                    } else { // this is some other type of push notification
                        // Pushes without "recoId" show their alert text unchanged with a single
                        // "Ok" button.
                        SherpaFragment.showAlert(null, message, "Ok", null, null, null);
                    }
                }
            }
        } catch (JSONException e) {
            // Failures are logged and swallowed, so a malformed push ends here and no alert is
            // shown.
            Log.e("ParseCustomBroadcastReceiver", e.getMessage());
        } catch (RuntimeException rte) {
            rte.printStackTrace();
        }
    }

    @Override
    public void onPushOpen(Context context, Intent intent) {
        handlePushNotification(intent, true);
    }

    @Override
    public void onPushReceive(Context context, Intent intent) {

        // When isAppRunning is false, neither the default notification nor the in-app alert is
        // produced.
        if (isAppRunning()) {
            if (SherpaApplication.isAppBackgrounded()) {
                super.onPushReceive(context, intent);

            } else {
                handlePushNotification(intent, false);
            }
        }
    }
}
