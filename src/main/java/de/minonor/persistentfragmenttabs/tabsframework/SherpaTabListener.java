/*
 * Tab listener that adds no behaviour of its own; it only passes the fragment manager and the
 * wrapped listener on to its superclass.
 */
package de.minonor.persistentfragmenttabs.tabsframework;

import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;

public class SherpaTabListener extends TabListenerWrapperPreventingNPE {
    public SherpaTabListener(FragmentManager mFragMgr, ActionBar.TabListener wrapped) {
        super(mFragMgr, wrapped);
    }
}
