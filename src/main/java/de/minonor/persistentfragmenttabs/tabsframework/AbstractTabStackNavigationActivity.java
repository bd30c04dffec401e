package de.minonor.persistentfragmenttabs.tabsframework;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Action bar tabs, each with its own fragment stack shown in a LinearLayout content view. The top of the
 * selected tab's stack is shown; the tops of other tabs and covered fragments are detached (stopped)
 * until they are shown again, and a popped fragment is removed.
 */
public abstract class AbstractTabStackNavigationActivity extends SherlockFragmentActivity {
    /**
     * Keyed by tab position, which is the action bar's tab count at the time the tab was added: 0,
     * 1, 2 and so on.
     */
    private final Map<Integer, TabInfo> tabMap = new HashMap<Integer, TabInfo>();
    // Fragments this activity has added to the fragment manager, kept here because a committed
    // transaction may not have run yet.
    private final Set<Fragment> addedFragments = new HashSet<Fragment>();
    private TabInfo currentTab;

    protected abstract void createTabs();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Fragments' roots get LinearLayout params (ActiveModeFragment sets its height through them).
        LinearLayout content = new LinearLayout(this);
        // show() adds every fragment into this id.
        content.setId(android.R.id.tabcontent);
        setContentView(content);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tabs come last, after tab navigation is set, because adding a tab can select it and call
        // show at once.
        createTabs();
    }

    protected void addTab(ActionBar.Tab tab, Fragment fragment) {
        // The count is read before the tab is added, so the first tab gets position 0.
        final TabInfo tabInfo = new TabInfo(getSupportActionBar().getTabCount(), fragment);
        tabMap.put(tabInfo.getTabPosition(), tabInfo);
        tab.setTabListener(new SherpaTabListener(getSupportFragmentManager(), new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                currentTab = tabInfo;
                // peek never throws here, because the base fragment is never popped.
                show(ft, tabInfo.getStack().peek());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Detached, not removed, so the top fragment keeps its state until the tab is
                // selected again.
                ft.detach(tabInfo.getStack().peek());
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        }));
        getSupportActionBar().addTab(tab);
    }

    /** Null until the first tab is selected. */
    public TabInfo getCurrentTabInfo() {
        return currentTab;
    }

    public Map<Integer, TabInfo> getTabMap() {
        return tabMap;
    }

    /** Pushes onto the tab's stack; the fragment is shown at once only on the selected tab. */
    public void pushFragment(TabInfo tab, Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (tab == currentTab) {
            // The covered top is detached first, so only one of this tab's fragments is attached.
            ft.detach(tab.getStack().peek());
            show(ft, fragment);
        }
        // Pushed whether or not the tab is selected; an unselected tab shows the new fragment on
        // its next selection.
        tab.getStack().push(fragment);
        ft.commit();
    }

    /** Pops the selected tab's stack; its base fragment is never popped. */
    public void popFragment() {
        // Before any tab is selected there is nothing to pop.
        if (currentTab != null) {
            removeSherpaFragment(currentTab.getTabPosition());
        }
    }

    /**
     * With replaceSameClass, a top fragment (not the base) of the same class as the new one is
     * popped before the new one is pushed. With onlyIfReplacing, nothing is pushed when nothing
     * was popped.
     */
    public void pushOrReplaceFragment(TabInfo tab, Fragment fragment, boolean replaceSameClass, boolean onlyIfReplacing) {
        Stack<Fragment> stack = tab.getStack();
        // The classes must be equal, so a subclass does not count; a stack of size 1 holds only
        // the base, which is never replaced.
        boolean replacing = replaceSameClass && stack.size() > 1 && stack.peek().getClass() == fragment.getClass();
        if (replacing) {
            removeSherpaFragment(tab.getTabPosition());
        }
        if (replacing || !onlyIfReplacing) {
            pushFragment(tab, fragment);
        }
    }

    /** Removes the top fragment of the tab at this position, unless it is the tab's base. */
    public void removeSherpaFragment(int tab) {
        // tab must be a position given by addTab; for any other position tabInfo is null and this
        // throws.
        TabInfo tabInfo = tabMap.get(tab);
        Stack<Fragment> stack = tabInfo.getStack();
        if (stack.size() > 1) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = stack.pop();
            // Forgetting the fragment here lets a later show add it again, rather than attach a
            // removed fragment.
            if (addedFragments.remove(fragment)) {
                ft.remove(fragment);
            }
            if (tabInfo == currentTab) {
                // Only the selected tab shows the new top; an unselected tab's top stays detached.
                show(ft, stack.peek());
            }
            ft.commit();
        }
    }

    // A fragment can sit in more than one stack (the map), so it is added only when not yet added;
    // anywhere but on top of the selected tab it is detached, so attaching rebuilds its view.
    private void show(FragmentTransaction ft, Fragment fragment) {
        // HashSet.add returns false for a fragment already added, so no fragment is added twice.
        if (addedFragments.add(fragment)) {
            ft.add(android.R.id.tabcontent, fragment);
        } else {
            ft.attach(fragment);
            ft.show(fragment);
        }
    }
}
