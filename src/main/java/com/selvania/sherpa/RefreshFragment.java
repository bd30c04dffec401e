/*
 * Builds a centred spinner and status line in code and starts a refresh as soon as the view is
 * made, then swaps the spinner for a result message. The message comes either from the failed
 * reachability check or from the first "profileRetrieved" or "copperDataRetrieved" local broadcast
 * received while the fragment is started. The receiver is registered in onStart and unregistered
 * in onStop, so broadcasts sent outside that window are not seen here.
 */
package com.selvania.sherpa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.data.DataHelper;

/**
 * Menu code "refresh": resets the played state of the audibles, then downloads the profile data
 * and the lift/trail feed again, showing progress until the profile data has arrived.
 */
public class RefreshFragment extends SherpaFragment {

	private ProgressBar progressBar;
	private TextView statusLabel;

	/**
	 * Sets the context shared through SherpaFragment before creating the instance; the fragment
	 * takes no arguments.
	 */
	public static SherlockFragment newInstance(Context context) {
		SherpaFragment.setContext(context);
		return new RefreshFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((SherpaApplication) getActivity().getApplication()).trackCurrentScreen("Refresh Screen");

		LinearLayout rootView = new LinearLayout(getActivity());
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setGravity(Gravity.CENTER);
		progressBar = new ProgressBar(getActivity());
		statusLabel = new TextView(getActivity());
		statusLabel.setGravity(Gravity.CENTER);
		rootView.addView(progressBar);
		rootView.addView(statusLabel);

		// Runs only after both views exist, because refresh and showResult write to them.
		refresh();
		return rootView;
	}

	private void refresh() {
		// The played-audio reset happens before the reachability check, so it also runs when the
		// server cannot be reached.
		DataHelper.sharedInstance.resetMarkerDetailPlayedAudioState();
		if (ParseUtility.sharedInstance.canReachServer(true)) {
			statusLabel.setText("Refreshing data...");
			// Both downloads are only started here; their completion arrives later as the
			// broadcasts handled by mMessageReceiver.
			SherpaApplication.getApp().getGPSHelper().retrieveLiftsAndTrailsData();
			ParseUtility.sharedInstance.retrieveData(false);
		} else {
			showResult("Cannot connect to the internet.");
		}
	}

	/**
	 * Hides the spinner for good; no code in this class shows it again.
	 */
	private void showResult(String text) {
		progressBar.setVisibility(View.GONE);
		statusLabel.setText(text);
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("profileRetrieved");
		filter.addAction("copperDataRetrieved");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Either action ends the wait, so the first of the two broadcasts sets the text and a
			// later one just sets the same text again.
			showResult("Data refreshed.");
		}
	};
}
