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

        // Tabs are added in display order: Follow, Audibles, Home, My Profile, More.
        final ActionBar.Tab tab1 = getSupportActionBar().newTab()
                .setIcon(R.drawable.tab_bar_follow);
        tab1.setText("Follow");
        addTab(tab1,
                FollowFragment.newInstance(this));

        final ActionBar.Tab tab4 = getSupportActionBar().newTab()
                .setIcon(R.drawable.tab_bar_map);
        tab4.setText("Audibles");
        addTab(tab4,
                GoogleMapFragment.newInstance(this));

        final ActionBar.Tab tab2 = getSupportActionBar().newTab().setIcon(R.drawable.tab_bar_llama);
        tab2.setText(" Home");
        addTab(tab2,   MainFragment.newInstance(this));

        // Home is selected right after it is added, so it is the starting tab even though two tabs
        // come before it.
        tab2.select();

        final ActionBar.Tab tab3 = getSupportActionBar().newTab().setIcon(R.drawable.tab_bar_profile);
        tab3.setText("My Profile");
        addTab(tab3,
                 ProfileDetailFragment.newInstance(this));

        final ActionBar.Tab moreTab = getSupportActionBar().newTab()
                .setIcon(R.drawable.tab_bar_menu);
        moreTab.setText("More");
        // The More tab holds a new app menu instance rather than one built with this activity.
        addTab(moreTab,
                new AppMenu());
    }
}
