/*
 * Top-level settings screen: a list of fixed labels, each of which opens a sub-screen or starts an
 * action when tapped. The click handler maps list position to action. For emails, statistics,
 * audible types and alert types it pushes a settings fragment onto the current tab's stack, and
 * for feedback it starts an email. The private adapter supplies one TextView per label.
 * isListShowing and showList let other code check and restore the list's visibility.
 */
package com.selvania.sherpa.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SettingsHelper;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.parse.ParseUser;

import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

public class SettingsFragment extends SherpaFragment {

    /**
     * Order matters here. A label's position in this array is the index the click handler switches
     * on and the name of the tracked screen, so adding or moving a label needs a matching change
     * in the handler.
     */
    public static final String[] SETTINGS = new String[]{"Sherpa Emails", "Statistics", "Select Audible Types", "Select Alert Types", "Feedback"};

    ListView listView;
    ViewGroup viewGroup;

    public static SherlockFragment newInstance(Context context) {
        setContext(context);
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * Relies on listView, which onCreateView sets. Only VISIBLE counts, so INVISIBLE and GONE both
     * return false.
     */
    public boolean isListShowing(){
        boolean isShowing = false;
        if (this.listView.getVisibility() == View.VISIBLE){
            isShowing = true;
        }
        return isShowing;
    }

    public void showList(){
        this.listView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        this.viewGroup = (ViewGroup) rootView;
        this.listView = (ListView) rootView.findViewById(R.id.settings_list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // log screen tracking data
                SherpaApplication application = (SherpaApplication)getActivity().getApplication();
                // Tracks the label plus " Screen", for example "Statistics Screen" for position 1,
                // before acting on the tap.
                application.trackCurrentScreen(SETTINGS[position] + " Screen");

                // Email settings need a logged-in Parse user. Without one, an alert is shown and
                // nothing is pushed.
                if (position == 0) {
                    if (ParseUser.getCurrentUser() != null) {
                        TabInfo tab = getTabStack().getCurrentTabInfo();
                        SherlockFragment fragment = SherpaEmailSettingFragment.newInstance(getActivity());
                        getTabStack().pushFragment(tab, fragment);
                    }
                    else {
                        showAlert("Login Required", "Please log in or create an account receive Sherpa emails.", "Ok", null, null, null);
                    }

                } else if (position == 1) {
                    TabInfo tab = getTabStack().getCurrentTabInfo();
                    SherlockFragment fragment = StatisticsSettingsFragment.newInstance(getActivity());
                    getTabStack().pushFragment(tab, fragment);
                }
                else if (position == 2 || position == 3) {
                    // Positions 2 and 3 share one fragment and are told apart by contentType:
                    // "markers" for audible types and "alerts" for alert types.
                    String contentType = "markers";
                    if (position == 3){
                        contentType = "alerts";
                    }
                    TabInfo tab = getTabStack().getCurrentTabInfo();
                    SherlockFragment fragment = MarkerAlertSettingsFragment.newInstance(getActivity(), contentType);
                    getTabStack().pushFragment(tab, fragment);
                }
                else if (position == 4) {
                    final Intent i = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the chooser to apps that handle email.
                    i.setType("message/rfc822");
                    // The recipient comes from the app setting "feedback_email".
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{SettingsHelper.sharedInstance.getSetting("feedback_email").toString()});
                    PackageInfo pInfo = null;
                    try {
                        pInfo = SherpaApplication.getApp().getPackageManager().getPackageInfo(SherpaApplication.getApp().getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // The subject carries the installed versionName between "Sherpa " and "
                    // Android Feedback".
                    i.putExtra(Intent.EXTRA_SUBJECT, "Sherpa " + pInfo.versionName + " Android Feedback");
                    try {
                        // When no app can take the intent, a short toast is shown instead.
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(SherpaApplication.getApp(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        listView.setAdapter(new SettingsListAdapter(getContext()));

        return rootView;
    }

    /**
     * Supplies the SETTINGS labels as plain TextViews. The item and the id are both just the
     * position.
     */
    private class SettingsListAdapter extends BaseAdapter {

        private Context mContext;

        public SettingsListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return SETTINGS.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // TextView for each setting label
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tvItem = null;
            try {
                // New rows get text size 22 once, and recycled rows keep theirs. Both kinds get
                // their label set, so a reused view never shows another row's text.
                if (convertView == null) {
                    tvItem = new TextView(mContext);
                    tvItem.setTextSize(22);
                    tvItem.setText(SETTINGS[position]);
                } else {
                    tvItem = (TextView) convertView;
                    tvItem.setText(SETTINGS[position]);
                }
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
            return tvItem;
        }
    }


}
