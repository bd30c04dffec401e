/*
 * Opens a single web page in a portrait-locked screen. It turns the intent's "code" and "url"
 * extras into a DrawerMenuItem and adds a WebPageFragment for it to the web_fragment_layout
 * container.
 */
package com.selvania.sherpa;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class WebPageActivity extends SherlockFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_page);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();

        // The item's code decides how WebPageFragment.newInstance treats it. For example, "faq"
        // loads inline content instead of the url extra.
        DrawerMenuItem drawerMenuItem = new DrawerMenuItem("com.selvania.sherpa.WebPageFragment", DrawerMenuItem.PRIMARY_TYPE, intent.getStringExtra("code"),"","#cccccc",intent.getStringExtra("url"),0);
        SherlockFragment fragment = WebPageFragment.newInstance(drawerMenuItem);

        getSupportFragmentManager().beginTransaction().add(R.id.web_fragment_layout, fragment).commit();
    }
}
