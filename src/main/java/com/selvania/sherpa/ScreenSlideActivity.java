package com.selvania.sherpa;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * The intro: the ScreenSlidePageFragment pages in a pager. The last page's button closes it.
 */
public class ScreenSlideActivity extends Activity {
	/**
	 * getCount's page count; positions 0 to 6 each get their own tag.
	 */
	private static final int NUM_PAGES = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_slide);
		((ViewPager) findViewById(R.id.pager)).setAdapter(new ScreenSlidePagerAdapter());
	}

	/**
	 * The pages are framework fragments, so they go through getFragmentManager(): a page leaving
	 * the pager is detached and found again by its tag when it comes back.
	 */
	private class ScreenSlidePagerAdapter extends PagerAdapter {
		private FragmentTransaction transaction;

		/**
		 * All attach, add and detach calls of one pager update go into a single transaction, which
		 * finishUpdate commits.
		 */
		private FragmentTransaction transaction() {
			if (transaction == null) {
				transaction = getFragmentManager().beginTransaction();
			}
			return transaction;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The tag ties a position to its fragment, e.g. "page:3", so a detached page is found
			// again and not created twice.
			String tag = "page:" + position;
			Fragment fragment = getFragmentManager().findFragmentByTag(tag);
			if (fragment != null) {
				transaction().attach(fragment);
			} else {
				fragment = ScreenSlidePageFragment.create(position);
				transaction().add(container.getId(), fragment, tag);
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			transaction().detach((Fragment) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			if (transaction != null) {
				// commitAllowingStateLoss lets a page change that happens after the state is saved
				// commit without an exception.
				transaction.commitAllowingStateLoss();
				transaction = null;
				// Runs the commit now so the pages' views exist when the pager asks
				// isViewFromObject.
				getFragmentManager().executePendingTransactions();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A detached page has no view, so it matches no child of the pager.
			return ((Fragment) object).getView() == view;
		}
	}
}
