/*
 * Adapts an ActionBar.TabListener so that it always gets a FragmentTransaction. All three tab
 * callbacks go through forward, with a code naming which one to call. A transaction supplied by
 * the action bar is passed through untouched, and committing it stays with the caller; otherwise
 * forward opens one from the fragment manager and commits it itself right after the wrapped call.
 */
package de.minonor.persistentfragmenttabs.tabsframework;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

/**
 * Forwards the tab calls to the wrapped listener. When ActionBarSherlock passes no fragment
 * transaction, the wrapped listener gets one of its own, committed after the call.
 */
public class TabListenerWrapperPreventingNPE implements ActionBar.TabListener {
    /**
     * Internal codes that tell forward which wrapped method to call.
     */
    private static final int SELECTED = 0, UNSELECTED = 1, RESELECTED = 2;

    private final FragmentManager mFragMgr;
    private final ActionBar.TabListener mWrapped;

    public TabListenerWrapperPreventingNPE(FragmentManager mFragMgr, ActionBar.TabListener wrapped) {
        this.mFragMgr = mFragMgr;
        this.mWrapped = wrapped;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        forward(SELECTED, tab, ft);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        forward(UNSELECTED, tab, ft);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        forward(RESELECTED, tab, ft);
    }

    private void forward(int call, ActionBar.Tab tab, FragmentTransaction ft) {
        FragmentTransaction trans = (ft == null) ? mFragMgr.beginTransaction() : ft;
        if (call == SELECTED) {
            mWrapped.onTabSelected(tab, trans);
        } else if (call == UNSELECTED) {
            mWrapped.onTabUnselected(tab, trans);
        } else {
            mWrapped.onTabReselected(tab, trans);
        }
        // Only a transaction created here is committed here.
        if (ft == null) {
            trans.commit();
        }
    }
}
