/*
 * Builds a navigation drawer list from two settings arrays and, when a row is tapped, turns its
 * code into a fragment that is pushed onto the current tab's stack, or opens a screen directly.
 * The items list is rebuilt in every onCreateView and is indexed by the tapped position. The
 * modalAlertShowing flag stops repeated taps from stacking login alerts. It is cleared by the
 * alert's OK button, by a local "modalDismissed" broadcast received while the fragment is started,
 * and on each onStart. The host activity must be an AbstractTabStackNavigationActivity, and a
 * MainActivity for the terms item.
 */
package com.selvania.sherpa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.selvania.sherpa.activity.SherpaActivityFragment;
import com.selvania.sherpa.recos.RecommendationsFragment;
import com.selvania.sherpa.settings.SettingsFragment;
import com.selvania.sherpa.statistics.StatisticsFragment;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.parse.ParseUser;

import de.minonor.persistentfragmenttabs.tabsframework.AbstractTabStackNavigationActivity;
import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.util.ArrayList;
import java.util.List;

public class AppMenu extends SherlockListFragment {

    protected int menuActivePosition = 0;
    protected MenuAdapter menuAdapter;
    private String[] characters;
    /**
     * Holds primary items first, then secondary items, in the same order given to the adapter, so
     * a list position indexes this list directly.
     */
    private List<Object> items;
    /**
     * True while the login-required alert is on screen, so a second tap on a gated item does not
     * open another alert.
     */
    private boolean modalAlertShowing = false;

    /**
     * The cast throws ClassCastException if the host activity is not a tab stack activity.
     */
    public AbstractTabStackNavigationActivity getTabStack() {
        return (AbstractTabStackNavigationActivity) getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getView().setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));
        // All three gradient stops share one colour, so the divider draws as a solid dark gray
        // line two pixels high.
        getListView().setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                0xFF363636,
                0xFF363636,
                0xFF363636
        }));
        getListView().setDividerHeight(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is set before the list view exists; ListFragment keeps it and attaches it
        // once super creates the view.
        drawMenuItems();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("AppMenu", "onStart");
        IntentFilter filter = new IntentFilter();
        filter.addAction("modalDismissed");
        // The receiver is registered here and unregistered in onStop, so dismissal broadcasts only
        // arrive while the fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
        // Any alert left from before the stop counts as gone, so the next gated tap can show a new
        // one.
        modalAlertShowing = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("AppMenu", "onStop");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("modalDismissed")) {
                modalAlertShowing = false;
            }
        }
    };

    /**
     * Every dictionary must have class, code and label keys, and primary ones also font_color_hex,
     * or toString on the missing value throws NullPointerException; url is optional in both
     * arrays.
     */
    private void drawMenuItems() {
        items = new ArrayList<>();

        NSArray primaryNavItems = (NSArray) SettingsHelper.sharedInstance.getSetting("navigation_items_primary");
        for (int i = 0; i < primaryNavItems.count(); i++) {
            NSDictionary navItem = (NSDictionary) primaryNavItems.objectAtIndex(i);

            String classType = navItem.objectForKey("class").toString();
            String itemCode = navItem.objectForKey("code").toString();
            String itemLabel = navItem.objectForKey("label").toString();
            String fontColor = navItem.objectForKey("font_color_hex").toString();
            String url = null;
            if (navItem.objectForKey("url") != null) {
                url = navItem.objectForKey("url").toString();
            }

            // The icon is found by name, so code "weather" looks up drawable nav_icon_weather;
            // getIdentifier returns 0 when no such drawable exists.
            int resId = getResources().getIdentifier("nav_icon_" + itemCode, "drawable", SherpaApplication.getApp().getPackageName());
            DrawerMenuItem drawerMenuItem = new DrawerMenuItem(classType, DrawerMenuItem.PRIMARY_TYPE, itemCode, itemLabel, fontColor, url, resId);
            items.add(drawerMenuItem);
        }
        NSArray secondaryNavItems = (NSArray) SettingsHelper.sharedInstance.getSetting("navigation_items_secondary");
        for (int i = 0; i < secondaryNavItems.count(); i++) {
            NSDictionary navItem = (NSDictionary) secondaryNavItems.objectAtIndex(i);

            String classType = navItem.objectForKey("class").toString();
            String itemCode = navItem.objectForKey("code").toString();
            String itemLabel = navItem.objectForKey("label").toString();
            // Secondary items ignore any colour in settings and always use this fixed gray and the
            // launcher icon.
            String fontColor = "#c7c7c7";
            String url = null;
            // A missing url key gives null, and toString then throws; the catch leaves url null.
            try {
                url = navItem.objectForKey("url").toString();
            } catch (NullPointerException ex) {
                //No url for this item.
            }
            int resId = getResources().getIdentifier("ic_launcher", "drawable", SherpaApplication.getApp().getPackageName());
            DrawerMenuItem drawerMenuItem = new DrawerMenuItem(classType, DrawerMenuItem.SECONDARY_TYPE, itemCode, itemLabel, fontColor, url, resId);
            items.add(drawerMenuItem);
        }

        menuAdapter = new MenuAdapter(getActivity(), items);
        setListAdapter(menuAdapter);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Pressing OK clears the flag so a later tap on a gated item can alert again.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                modalAlertShowing = false;
            }
        };

        TabInfo tab = getTabStack().getCurrentTabInfo();
        // This works only because the adapter was built from this same list in drawMenuItems.
        DrawerMenuItem selectedItem = (DrawerMenuItem) items.get(position);
        SherlockFragment pushFragment = null;

        String code = selectedItem.code;
        // These codes all share one web page fragment built from the tapped item itself.
        if (code.equalsIgnoreCase("weather") || code.equalsIgnoreCase("snow_report") || code.equalsIgnoreCase("events") ||
                code.equalsIgnoreCase("booking") || code.equalsIgnoreCase("faq") || code.equalsIgnoreCase("privacy") ||
                code.equalsIgnoreCase("tickets") || code.equalsIgnoreCase("share_media")) {
            pushFragment = WebPageFragment.newInstance(selectedItem);
        } else if (selectedItem.code.equalsIgnoreCase("activity")) {
            pushFragment = SherpaActivityFragment.newInstance(this.getActivity());
        } else if (selectedItem.code.equalsIgnoreCase("ski_patrol")) {
            pushFragment = SkiPatrolFragment.newInstance(this.getActivity());
        } else if (selectedItem.code.equalsIgnoreCase("trail_maps")) {
            pushFragment = TrailMapsFragment.newInstance(this.getActivity());
        } else if (selectedItem.code.equalsIgnoreCase("latest_vids")) {
            pushFragment = MediaFragment.newInstance(this.getActivity());
        } else if (selectedItem.code.equalsIgnoreCase("refresh")) {
            pushFragment = RefreshFragment.newInstance(getActivity());
        } else if (selectedItem.code.equalsIgnoreCase("settings")) {
            pushFragment = SettingsFragment.newInstance(this.getActivity());
        } else if (selectedItem.code.equalsIgnoreCase("terms")) {
            ((MainActivity) getActivity()).showTermsOfService(true);
        } else if (selectedItem.code.equalsIgnoreCase("intro")) {
            ((SherpaApplication) this.getActivity().getApplication()).trackCurrentScreen("View Intro");

            // Intro opens a separate activity instead of a fragment, and NO_HISTORY keeps it off
            // the back stack once the user leaves it. pushFragment stays null here, as it does for
            // terms and for any unknown code, so nothing is pushed below.
            Intent intent = new Intent(this.getActivity(), ScreenSlideActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } else if (selectedItem.code.equalsIgnoreCase("recos")) {
            pushFragment = RecommendationsFragment.newInstance(getActivity());
        } else if (selectedItem.code.equalsIgnoreCase("stats")) {
            pushFragment = StatisticsFragment.newInstance(getActivity());
        }

        // Nothing is pushed if the code made no fragment or the activity reports no current tab.
        if ((pushFragment != null) && (tab != null)) {
            try {
                // These three codes need a logged-in Parse user; every other fragment is pushed at
                // once.
                if (selectedItem.code.equalsIgnoreCase("share_media") || selectedItem.code.equalsIgnoreCase("recos") || selectedItem.code.equalsIgnoreCase("stats")) {
                    if (ParseUser.getCurrentUser() != null) {
                        getTabStack().pushFragment(tab, pushFragment);
                    } else {
                        // The flag is set before the alert is shown, so taps that come before OK
                        // or a dismissal broadcast do nothing.
                        if (!modalAlertShowing) {
                            //Must be logged in for these items.
                            String contextMessage = "";

                            // The message finishes the sentence; for "stats" it reads "Please log
                            // in or create a Sherpa account to view your statistics."
                            if (selectedItem.code.equalsIgnoreCase("share_media")) {
                                contextMessage = "share your snow day.";
                            } else if (selectedItem.code.equalsIgnoreCase("recos")) {
                                contextMessage = "view your trail recommendations.";
                            } else if (selectedItem.code.equalsIgnoreCase("stats")) {
                                contextMessage = "view your statistics.";
                            }

                            modalAlertShowing = true;
                            SherpaFragment.showAlert("Login Required", "Please log in or create a Sherpa account to " + contextMessage, "OK", null, positiveListener, null);
                        }
                    }
                } else {
                    getTabStack().pushFragment(tab, pushFragment);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
