/*
 * Lists profiles from a ParseQuery supplied through setQuery, under a title supplied through
 * setTitle; both must be set before the view is created. A tap on a row's image button runs the
 * follow toggle, and a tap anywhere else pushes that profile's detail screen onto the tab stack.
 * While the fragment is started, a local broadcast receiver redraws the list when follow requests
 * or followed-profile messages are refreshed. A progress dialog is shown when the adapter builds
 * its query and dismissed when loading ends, whether or not it succeeded.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.Log;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.selvania.sherpa.data.DataHelper;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.util.List;

public class ProfilesListFragment extends SherpaFragment implements AdapterView.OnItemClickListener {
	private ProfileAdapter mainAdapter;
	private ListView profileListView;
	private ParseQuery query;
	private String title;
	
	/**
	 * Refreshes on either broadcast only redraw the rows; the query is not run again.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("ProfilesListFragment", intent.getAction());
			if (intent.getAction().equalsIgnoreCase("pendingFollowRequestsRefreshed") || intent.getAction().equalsIgnoreCase("followedProfileMessagesRefreshed")) {
				mainAdapter.notifyDataSetChanged();	
			}
		}
	};

	public static SherlockFragment newInstance(Context context) {
		SherpaFragment.setContext(context);		
		SherlockFragment f = new ProfilesListFragment(); 
		return f;
	}
	
	public void setQuery (ParseQuery query) {
		this.query = query;
	}
	
	public void setTitle (String title) {
		this.title = title;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ParseObject profile = mainAdapter.getItem(position);
		// Only taps whose view is an ImageButton count as follow actions.
		if ((view instanceof ImageButton))
		{
			if (ParseUser.getCurrentUser() == null) {
				SherpaFragment.showAlert("Login Required",
											"Registration/login is required in order to follow other Sherpa users.", 
											"Ok", null, null, null);  				
			} else if (ParseUtility.sharedInstance.canReachServer(true)) {
				// The checks run in order. An existing pending request is withdrawn; a followed
				// profile is unfollowed; a public profile is followed unless the follow limit is
				// reached; a private profile gets a new follow request.
				if (DataHelper.sharedInstance.hasPendingFollowRequestForProfileId(profile.getObjectId())) {
					DataHelper.sharedInstance.executeFollowRequestForProfileId(profile.getObjectId(), false);
				} else if (DataHelper.sharedInstance.isFollowingProfile(profile.getObjectId())) {
					DataHelper.sharedInstance.executeFollowActionForProfileId(profile.getObjectId(), false, false);
				} else if (!profile.getBoolean("privacy")) {
					if (!DataHelper.sharedInstance.isFollowingMaxedOut()) {
						DataHelper.sharedInstance.executeFollowActionForProfileId(profile.getObjectId(), true, false);
					}
				} else {
					DataHelper.sharedInstance.executeFollowRequestForProfileId(profile.getObjectId(), true);
				}
			}
		} else {			
			TabInfo tab = getTabStack().getCurrentTabInfo();			
			SherlockFragment fragment = ProfileDetailFragment.newInstance(getActivity());
			((ProfileDetailFragment)fragment).setProfileId(profile.getObjectId());
			getTabStack().pushFragment(tab, fragment);
		}
	}
	
	@Override
    public void onStart() {
    	super.onStart();
		Log.e("ProfilesListFragment", "onStart");
    	IntentFilter filter = new IntentFilter();
		filter.addAction("followedProfileMessagesRefreshed");
		filter.addAction("pendingFollowRequestsRefreshed");
		// Registration in onStart is paired with unregistration in onStop, so broadcasts arrive
		// only while the fragment is visible.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);  	
    }
    
	@Override
	public void onStop() {
		super.onStop();
		Log.e("ProfilesListFragment", "onStop");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_profiles_list, container, false);
    	
		TextView titleView = (TextView)rootView.findViewById(R.id.profile_list_title);		
		titleView.setText(title);
		
		profileListView = (ListView)rootView.findViewById(R.id.profiles_list);
		profileListView.setClickable(false);

		// The factory returns the stored query each time the adapter loads, so setQuery must come
		// before the first load.
		mainAdapter = new ProfileAdapter(getContext(), new ParseQueryAdapter.QueryFactory<ParseObject>() {
			@Override
			public ParseQuery<ParseObject> create() {
				SherpaApplication.getApp().showProgress("Gathering data...");
				return query;
			}
		});		
		
		mainAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {

			@Override
			public void onLoading() {
			}
			@Override
			public void onLoaded(List<ParseObject> objects, Exception e) {
				Log.i("", "");
				if (e != null) {
					Log.e("ProfilesListFragment", "profile query failed", e);
				}
				// The dialog is dismissed on success and on failure alike, so it never outlives
				// the load.
				SherpaApplication.getApp().dismissProgressDialog();
			}});

		profileListView.setAdapter(mainAdapter);
		profileListView.setOnItemClickListener(this);

		return rootView;
	}
}
