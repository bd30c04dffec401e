package de.minonor.persistentfragmenttabs.tabsframework;

import android.support.v4.app.Fragment;

import java.util.Stack;

/**
 * One tab of the tab stack activity: its position and its own stack of fragments, the base
 * fragment at the bottom and the shown one on top.
 */
public class TabInfo {
    private final int tabPosition;
    private final Stack<Fragment> stack = new Stack<Fragment>();

    /**
     * Package-private, so tabs come only from the activity's addTab; the base is pushed first and
     * the pop methods never remove it.
     */
    TabInfo(int tabPosition, Fragment baseFragment) {
        this.tabPosition = tabPosition;
        stack.push(baseFragment);
    }

    /**
     * The live stack; pushing or popping on it directly skips the fragment transactions.
     */
    public Stack<Fragment> getStack() {
        return stack;
    }

    public int getTabPosition() {
        return tabPosition;
    }
}
