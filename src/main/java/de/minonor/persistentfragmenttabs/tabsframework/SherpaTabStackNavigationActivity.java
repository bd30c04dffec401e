/*
 * Sets up the app's five action-bar tabs by implementing createTabs for the abstract tab-stack
 * activity. Each tab gets an icon and a label from the support action bar, and is then handed to
 * the inherited addTab together with the fragment it shows.
 */
package de.minonor.persistentfragmenttabs.tabsframework;

import com.actionbarsherlock.app.ActionBar;
import com.selvania.sherpa.AppMenu;
import com.selvania.sherpa.GoogleMapFragment;
import com.selvania.sherpa.MainFragment;
import com.selvania.sherpa.R;
import com.selvania.sherpa.follow.FollowFragment;
import com.selvania.sherpa.profile.ProfileDetailFragment;

public class SherpaTabStackNavigationActivity extends AbstractTabStackNavigationActivity {

    @Override
    protected void createTabs() {

        // Tabs are added in the order Follow, Audibles, Home, My Profile, More. Each fragment
        // factory receives this activity.
        final ActionBar.Tab followTab = getSupportActionBar().newTab()
                .setIcon(R.drawable.tab_bar_follow);
        followTab.setText("Follow");
        addTab(followTab,
                FollowFragment.newInstance(this));

        final ActionBar.Tab audiblesTab = getSupportActionBar().newTab()
                .setIcon(R.drawable.tab_bar_map);
        audiblesTab.setText("Audibles");
        addTab(audiblesTab,
                GoogleMapFragment.newInstance(this));

        final ActionBar.Tab homeTab = getSupportActionBar().newTab().setIcon(R.drawable.tab_bar_llama);
        homeTab.setText(" Home");
        addTab(homeTab,   MainFragment.newInstance(this));

        // Home is selected as soon as it has been added, before the last two tabs exist.
        homeTab.select();

        final ActionBar.Tab profileTab = getSupportActionBar().newTab().setIcon(R.drawable.tab_bar_profile);
        profileTab.setText("My Profile");
        addTab(profileTab,
                 ProfileDetailFragment.newInstance(this));

        final ActionBar.Tab moreTab = getSupportActionBar().newTab()
                .setIcon(R.drawable.tab_bar_menu);
        moreTab.setText("More");
        // Unlike the other tabs, the menu fragment is built directly and is given no reference to
        // the activity.
        addTab(moreTab,
                new AppMenu());
    }
}
