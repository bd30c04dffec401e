/*
 * Builds the home screen: an enter button that opens ActiveModeFragment on the current tab, and a
 * horizontal strip of avatars for the profiles the current user follows. onCreateView finds the
 * views and wires the button, whose listener checks location services, accepted terms, a non-empty
 * marker set and loaded trail and lift data before leaving the screen. onStart registers a local
 * receiver for "profileRetrieved", sets up pull-to-refresh and starts a background reload after
 * 500 ms. When that broadcast names the current user's profile, the receiver refills the shared
 * profiles list and inflates one cell per entry with getFollowingView. onStop unregisters the
 * receiver.
 */
package com.selvania.sherpa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Marker;
import com.selvania.sherpa.data.Profile;
import com.selvania.sherpa.profile.ProfileDetailFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.j256.ormlite.dao.CloseableIterator;
import com.makeramen.RoundedImageView;
import com.parse.ParseUser;

import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.io.File;
import java.io.FileInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment with "Enter Sherpa Mode" button, which is a guidacious llama.
 * 
 */
public class MainFragment extends SherpaFragment {
	
	/**
	 * Followed profiles in strip order; getFollowingView reads it by index, so it must be refilled
	 * before cells are rebuilt. Reloads replace the list rather than clearing it.
	 */
	ArrayList<Object> profiles = new ArrayList<Object>();
	
	/**
	 * Disabled while a tap is being handled, and by onStart unless the GPS helper's location mode
	 * is "idle".
	 */
	ImageButton enterButton;
	
	LinearLayout followingLayout;
	HorizontalScrollView followingScrollView;
	
	/**
	 * Pulling this view starts a GetDataTask, and the task's onPostExecute ends the refresh
	 * animation.
	 */
	private PullToRefreshScrollView pullToRefreshScrollView;

	/**
	 * Stores the context and creates a new instance.
	 */
	public static SherlockFragment newInstance(Context context) {
		// The context is stored on SherpaFragment before the fragment exists; the enter button
		// later reads it as theContext for its broadcast.
		SherpaFragment.setContext(context);
		SherlockFragment f = new MainFragment();
		return f;
	}
	
	// simulates a tap on the enter button
	public void enterActiveMode(){		
		// enterButton is assigned in onCreateView, so calling this before the view is built
		// throws.
		enterButton.performClick();
	}
	
	/**
	 * Collects the profiles the current user follows, skipping any whose type equals "trigger" in
	 * any case. The result is empty when there is no current profile id or no local profile for
	 * it. The result is also stored in profiles.
	 */
	private ArrayList<Object> getFilteredProfileList() {
		
		profiles = new ArrayList<Object>();
		
		String profileId = ParseUtility.sharedInstance.getCurrentUserProfileId();
		if(profileId != null){
			Profile currentProfile = DataHelper.sharedInstance.retrieveProfile(profileId);
			if(currentProfile != null){
				// The iterator walks the followed-profile collection and is closed after the loop
				// to release its database resources.
				CloseableIterator<Profile> profileIterator = currentProfile.getFollowingProfiles().closeableIterator();
				while (profileIterator.hasNext()) {
					Profile followedProfile = profileIterator.next();
					if (!followedProfile.getProfileType().equalsIgnoreCase("trigger")){
						profiles.add(followedProfile);
					}
				}
				try {
					profileIterator.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}			
		}
		
		return profiles;
	}

	/**
	 * Inflates one strip cell for profiles.get(position): the name, an avatar bordered in the
	 * profile type's colour that opens the profile on tap, a skill icon and a rider letter. A
	 * RuntimeException is printed; the method then returns null if it struck before inflation, or
	 * the partly filled view if it came after.
	 */
	public View getFollowingView(int position) {
		
		View view = null;
		
		try{
			Log.e("MainFragment", "getView");

			Profile profile = (Profile) profiles.get(position);

			LayoutInflater vi = (LayoutInflater) getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.profile_cell_main, null);
			
			// name of user
			TextView name = (TextView) view.findViewById(R.id.profile_cell_name);
			name.setSingleLine();
			name.setTextColor(Color.WHITE);
			name.setText(profile.getUserName());
			
			// the avatar
			RoundedImageView profileAvatar = (RoundedImageView) view.findViewById(R.id.profile_cell_avatar);
			profileAvatar.setBorderColor(SherpaApplication.getApp().getProfileTypeColor(profile.getProfileType()));
			// The tag carries the profile, so the click listener reads the profile id from the
			// tapped view.
			profileAvatar.setTag(profile);
			
			if (profile.getAvatarSmall() != null) {				 	        
				try {
			        // The small avatar is a file name in the app's internal storage. If reading or
			        // decoding fails, the error is only logged and the image stays as inflated.
			        File filePath = SherpaApplication.getApp().getFileStreamPath(profile.getAvatarSmall());
			    	FileInputStream fi = new FileInputStream(filePath);
					profileAvatar.setImageBitmap(BitmapFactory.decodeStream(fi));
					fi.close();
					// The background is cleared only after a successful decode.
					profileAvatar.setBackground(new ColorDrawable(Color.TRANSPARENT));
				} 
				catch (Exception e) {
		            Log.e("getThumbnail() on internal storage", e.getMessage());        	
				}
			}
			else {
				profileAvatar.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.default_profile_image));
			}
			
		    View.OnClickListener profileTapListener = new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		
					// Users who are not logged in get an alert instead of the detail screen.
					if (ParseUser.getCurrentUser() == null){	
						showAlert("Login Required", "Registration/login is required in order to follow other Sherpa users.", 
								"Ok", 
								null,
								null,
								null);
					}
					else{
						// Pushing onto the current tab keeps this screen beneath the profile
						// detail.
						TabInfo tab = getTabStack().getCurrentTabInfo();
						SherlockFragment fragment = ProfileDetailFragment.newInstance(getActivity());
						((ProfileDetailFragment)fragment).setProfileId(((Profile)v.getTag()).getProfileObjectId());
						getTabStack().pushFragment(tab, fragment);
					}
		    	}
		    };	    
		    profileAvatar.setOnClickListener(profileTapListener);
			
			// the skill level for the user
			ImageView skillLevelIcon = (ImageView) view.findViewById(R.id.profile_cell_skill_level_icon);
			String skillLevel = profile.getSkillLevel();
			// Matching ignores case, so "Expert" gets the expert icon. An unrecognised value
			// leaves the icon as inflated, and null shows nothing.
			if(skillLevel != null){
				if (profile.getSkillLevel().equalsIgnoreCase("beginner"))
					skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_beginner));
				else if (profile.getSkillLevel().equalsIgnoreCase("intermediate"))
					skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_intermediate));
				else if (profile.getSkillLevel().equalsIgnoreCase("advanced"))
					skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_advanced));
				else if (profile.getSkillLevel().equalsIgnoreCase("expert"))
					skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_expert));	
				else if (profile.getSkillLevel().equalsIgnoreCase("terrain"))
					skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_terrain));	
			}
			else{
				skillLevelIcon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			
			// the rider type for the user
			TextView riderTypeAbbr = (TextView) view.findViewById(R.id.profile_cell_rider_type_abbr);
			String riderType = profile.getRiderType();
			// For example, "Boarder" becomes "B". A value other than skier, boarder or other
			// leaves the layout's text in place.
			if(riderType != null){
				if (profile.getRiderType().equalsIgnoreCase("skier"))
					riderTypeAbbr.setText("S");
				else if (profile.getRiderType().equalsIgnoreCase("boarder"))
					riderTypeAbbr.setText("B");
				else if (profile.getRiderType().equalsIgnoreCase("other"))
					riderTypeAbbr.setText("O");
			}
			else{
				riderTypeAbbr.setText("");
			}
			
		} catch(RuntimeException e){
			e.printStackTrace();
		}
		
		return view;
	}
	
	private void refresh() {
		// Called from GetDataTask.doInBackground, so this runs off the UI thread.
		ParseUtility.sharedInstance.retrieveData(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		Log.e("MainFragment", "onCreateView");
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);
		
		pullToRefreshScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.home_scrollView);
		
		followedPanel = (LinearLayout) rootView.findViewById(R.id.followed_panel);
		loggedInPrompt = (TextView) rootView.findViewById(R.id.touch_the_llama_logged_in);
		loggedOutPrompt = (TextView) rootView.findViewById(R.id.touch_the_llama_logged_out);
		
		followingLayout = (LinearLayout) rootView.findViewById(R.id.following_linear_layout);
		followingScrollView = (HorizontalScrollView) rootView.findViewById(R.id.following_horizontal_scroll);
		
		// hide scroll bars
		followingScrollView.setHorizontalScrollBarEnabled(false);
		followingScrollView.setVerticalScrollBarEnabled(false);
		
		enterButton = (ImageButton) rootView.findViewById(R.id.enter_button);
		enterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The button is disabled first so repeated taps cannot start this twice. Every
				// branch that stays on this screen enables it again.
				enterButton.setEnabled(false);
				
				// location services must be available
				if (!SherpaApplication.getApp().getGPSHelper().canGetLocation()){
					((SherpaApplication)getActivity().getApplication()).trackEvent("locationServicesOffAlert", "shown", "homeScreen");
					
					// With no location available, the user is sent to the settings prompt and
					// nothing else is checked.
					SherpaApplication.getApp().getGPSHelper().showSettingsAlert();					
					enterButton.setEnabled(true);
				}
				else if (SherpaApplication.getApp().termsAccepted()) {
					List<Marker> markers = SherpaApplication.getApp().getDataHelper().getCurrentMarkerSet();
					
					// A null or empty marker set blocks active mode with an alert.
					if (markers == null || (markers != null && markers.size() == 0)){
						
						SherpaApplication.getApp().trackEvent("noMarkersFoundAlert", "shown", "homeScreen");
												
						DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						};
						
						showAlert("No Audibles Found", "No audibles were found for Sherpa mode.  Press Refresh to reload the data.", "Refresh", "Cancel", positiveListener, null);	
						
						enterButton.setEnabled(true);
					}
					else if (SherpaApplication.getApp().getGPSHelper().getTrailData() != null && SherpaApplication.getApp().getGPSHelper().getLiftData() != null) {
						
						((SherpaApplication)getActivity().getApplication()).trackCurrentScreen("Sherpa Active Mode Screen");
						
						// The action bar is hidden before ActiveModeFragment is pushed; onStart
						// shows it again when this screen returns.
						getActivity().getActionBar().hide();
						
						TabInfo tab = getTabStack().getCurrentTabInfo();
						SherlockFragment fragment = ActiveModeFragment.newInstance(getActivity());					
						getTabStack().pushFragment(tab, fragment);
					}
					else {
						enterButton.setEnabled(true);
						
				   		// Markers exist but trail or lift data is missing, so a local
				   		// "missingSherpaData" broadcast is sent for a listener elsewhere to act
				   		// on.
				   		Intent intent = new Intent("missingSherpaData");
				   		LocalBroadcastManager.getInstance(theContext).sendBroadcast(intent);
					}
				}
				else {
					// If terms are not accepted, the button is only enabled again.
					enterButton.setEnabled(true);
				}
			}
		});
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The flag is set only after every view field is assigned, so updateUI and later code can
		// use them.
		viewHasBeenBuilt = true;
		
		updateUI();
				
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
		
		Log.e("MainFragment", "onStop");
		
		// This pairs with the registration in onStart, so strip updates arrive only while the
		// fragment is started.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		try{
			
			getActivity().getActionBar().show();
		
			// Any mode other than "idle" keeps the button disabled, for example when active mode
			// is still running.
			if (SherpaApplication.getApp().getGPSHelper().locationMode.equalsIgnoreCase("idle")){
				enterButton.setEnabled(true);
			}
			else{
				enterButton.setEnabled(false);
			}
			
			Log.e("MainFragment", "onStart");
						
			IntentFilter filter = new IntentFilter();
			filter.addAction("profileRetrieved");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,filter);

			// Each pull clears the header first; the "profileRetrieved" handler then rebuilds it.
			pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
					
					followingLayout.removeAllViews();
					
	            	new GetDataTask().execute();
				}
			});
			
			// redraw the profile list after a short delay
			final long delayToDrawProfileList = 500;
			// The Handler is created on the main thread, so the runnable clears the strip there
			// before starting the background reload.
			new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	followingLayout.removeAllViews();
					
	            	new GetDataTask().execute();
	            }
			}, delayToDrawProfileList);
			
			// if user is logged in, show the panel with followed profiles
			if (ParseUser.getCurrentUser() != null){
				followedPanel.setVisibility(View.VISIBLE);
				loggedInPrompt.setVisibility(View.VISIBLE);
				loggedOutPrompt.setVisibility(View.GONE);
			}
			else{
				followedPanel.setVisibility(View.GONE);
				loggedInPrompt.setVisibility(View.GONE);
				loggedOutPrompt.setVisibility(View.VISIBLE);
			}
		} catch(RuntimeException e){
			// A RuntimeException skips the rest of setup, which can leave the receiver or refresh
			// listener unset.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
    /**
     * Reloads the data in the background and then completes
     * the pull-to-refresh.
     */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		
		@Override
        protected String[] doInBackground(Void... params) {
			// The returned array is empty and onPostExecute does not use it.
			refresh();
            return new String[] {};
        }
		
		@Override
        protected void onPostExecute(String[] result) {
			// Runs on the UI thread after the reload and stops the pull-to-refresh spinner.
			pullToRefreshScrollView.onRefreshComplete();
			
            super.onPostExecute(result);
        }
	}
	
	/**
	 * Reacts only to "profileRetrieved" while the fragment is not hidden, and only when the
	 * broadcast's "objectId" extra matches the current user's profile id, ignoring case. Updates
	 * for other profiles leave the strip unchanged.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		
	       @Override
	       public void onReceive(Context context, Intent intent) {

	    	  try{
	           if(intent.getAction().equalsIgnoreCase("profileRetrieved")) {	        	   	        	         	  
	        	   if(!isHidden()){
	        		   Log.e("ProfileDetailFragment", intent.getAction() + "for " + intent.getStringExtra("objectId"));
	          
	        		   if (intent.getStringExtra("objectId").equalsIgnoreCase(ParseUtility.sharedInstance.getCurrentUserProfileId())){
	        			   // rebuild the header from the full list, so overlapping reloads do not
	        			   // add the followed profiles twice
	        			   profiles = getFilteredProfileList();
	        			   followingLayout.removeAllViews();
		 			      
	        			   if(profiles != null){
	        				   for(int i = 0; i < profiles.size(); i++){
	        					   followingLayout.addView( getFollowingView(i) );
	        				   }
	        			   }
	        		   }
	        	   }
	           }
	    	  } catch(RuntimeException e){
	    		  e.printStackTrace();
	    	  }
	       }
	};
	
	/**
	 * Only one of these two prompts is visible at a time, as set by onStart from the login state.
	 */
	TextView loggedInPrompt;
	TextView loggedOutPrompt;
	private LinearLayout followedPanel;
}
