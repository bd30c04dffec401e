/*
 * Lets the user choose skier, boarder or other as the rider type. Each button stores the matching
 * string resource through DataHelper.updateRiderType, and ProfileSettingsFragment compares against
 * those same strings to pick its icon. When a "profileSettingsUpdated" broadcast arrives, the
 * fragment pops itself off the tab stack, returning to the settings screen.
 */
package com.selvania.sherpa.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.Log;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.selvania.sherpa.data.DataHelper;

public class RiderTypeFragment extends SherpaFragment {

	ImageButton skierButton, boarderButton, otherButton;
	
	public static SherlockFragment newInstance(Context context) {
		SherpaFragment.setContext(context);		
		SherlockFragment f = new RiderTypeFragment(); 
		return f;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_rider_type, container, false);

    	skierButton = (ImageButton)rootView.findViewById(R.id.skier_image_button);
    	skierButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value stored comes from string resources, so editing those strings changes
				// both what is saved and how saved values are matched later.
				DataHelper.sharedInstance.updateRiderType(SherpaApplication.getApp().getResources().getString(R.string.rider_type_skier));
			}		
		});  	

    	boarderButton = (ImageButton)rootView.findViewById(R.id.boarder_image_button);
    	boarderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DataHelper.sharedInstance.updateRiderType(SherpaApplication.getApp().getResources().getString(R.string.rider_type_boarder));						
			}
    	});
    	
    	otherButton = (ImageButton)rootView.findViewById(R.id.other_image_button);
    	otherButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DataHelper.sharedInstance.updateRiderType(SherpaApplication.getApp().getResources().getString(R.string.rider_type_other));						
			}
    	});
		
    	return rootView;
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("RiderTypeFragment", intent.getAction());
			// Any action this receiver gets pops the fragment; its filter admits only
			// "profileSettingsUpdated".
			getTabStack().popFragment();
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		Log.e("RiderTypeFragment", "onStart");
		IntentFilter filter = new IntentFilter();
		filter.addAction("profileSettingsUpdated");
		// The receiver is registered only between onStart and onStop, so an update broadcast sent
		// while the fragment is stopped does not pop it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e("RiderTypeFragment", "onStop");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}
}
