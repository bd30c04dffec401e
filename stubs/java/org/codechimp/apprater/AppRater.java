// Stand-in for AppRater (org.codechimp.apprater): the library is not published in a registry reachable here.
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Counts launches and custom events in SharedPreferences and asks for a rating once either count
 * reaches its threshold, until the user rates or declines. "Later" starts both counts again.
 */
public class AppRater {
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final int EVENTS_UNTIL_PROMPT = 5;
    private static final String LAUNCHES = "launch_count", EVENTS = "event_count", DONT_SHOW = "dont_show_again",
            VERSION = "version_code";
    private static boolean versionCodeCheck;
    private static boolean darkTheme;

    public static void setVersionCodeCheckEnabled(boolean enabled) {
        versionCodeCheck = enabled;
    }

    public static void setDarkTheme() {
        darkTheme = true;
    }

    /** Counts a launch; a new version code starts the counts and the choice again when the check is on. */
    public static void app_launched(Context context) {
        SharedPreferences prefs = prefs(context);
        if (versionCodeCheck) {
            int version = versionCode(context);
            if (prefs.getInt(VERSION, version) != version) prefs.edit().clear().commit();
            prefs.edit().putInt(VERSION, version).commit();
        }
        int launches = prefs.getInt(LAUNCHES, 0) + 1;
        prefs.edit().putInt(LAUNCHES, launches).commit();
        // Only the launch count decides here. The AppRater library also waits a number of days
        // after the first launch (three by default) before it shows the prompt.
        if (launches >= LAUNCHES_UNTIL_PROMPT) showRateDialog(context);
    }

    /** A count of zero or more sets the custom event count to it; a negative count adds one event. */
    public static void incrementCustomEventCount(Context context, int count) {
        if (context == null) return;
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(EVENTS, count < 0 ? prefs.getInt(EVENTS, 0) + 1 : count).commit();
    }

    public static void showRateDialogForCustomEvents(Context context) {
        if (prefs(context).getInt(EVENTS, 0) >= EVENTS_UNTIL_PROMPT) showRateDialog(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }

    private static int versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static void showRateDialog(final Context context) {
        final SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(DONT_SHOW, false)) return;
        CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
        new AlertDialog.Builder(context, darkTheme ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle("Rate " + name)
                .setMessage("If you enjoy using " + name + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW, true).commit();
                        String id = context.getPackageName();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(LAUNCHES, 0).putInt(EVENTS, 0).commit();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW, true).commit();
                    }
                })
                .show();
    }
}
