/*
 * Shows two horizontal rows of profile cells, featured and popular, fetched from two Parse cloud
 * functions, and lets the user open each profile, follow it or request to follow it. A reload
 * clears both rows, shows a progress dialog and starts GetDataTask. A reload is triggered by a
 * pull-to-refresh gesture, or by either of two local broadcasts the fragment listens for between
 * onStart and onStop. GetDataTask calls refresh, which makes the featured call before the popular
 * call and fills each row from the fetched list through getFeaturedPopularView. The follow state
 * shown on each cell is read from DataHelper when the cell is built, and taps change it through
 * DataHelper.
 */
package com.selvania.sherpa.follow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.Log;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.profile.ProfileDetailFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.makeramen.RoundedImageView;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class FollowFragment extends SherpaFragment {

	Button findMoreButton;
	LinearLayout featuredLayout;
	LinearLayout popularLayout;
	HorizontalScrollView featuredScrollView;
	HorizontalScrollView popularScrollView;
	/**
	 * Replaced by refresh's cloud callbacks and read by index in getFeaturedPopularView, so after
	 * a reload each row's child views line up one-to-one with these lists.
	 */
	ArrayList<ParseObject> featuredProfiles;
	ArrayList<ParseObject> popularProfiles;
	public Context mContext;
	private PullToRefreshScrollView pullToRefreshScrollView;
	
	/**
	 * The context goes through the inherited static setContext before the instance is created, and
	 * the fragment is built with no arguments.
	 */
	public static SherlockFragment newInstance(Context context) {

    	setContext(context);
        FollowFragment f = new FollowFragment();


        return f;
    } 
	
	/**
	 * Reacts only to the two actions registered in onStart, and either one triggers the same
	 * reload as pull-to-refresh. The layouts are emptied at once, so old cells vanish while the
	 * fetch runs.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		  Log.e("FollowFragment", intent.getAction());
		  if (intent.getAction().equalsIgnoreCase("pendingFollowRequestsRefreshed") || intent.getAction().equalsIgnoreCase("followedProfileMessagesRefreshed")) {
			  SherpaApplication.getApp().showProgress("Gathering Data...");
			  featuredLayout.removeAllViews();
			  popularLayout.removeAllViews();
			  new GetDataTask().execute();
	        }
		}
	};
	
	public void onStart(){
		super.onStart();
		Log.e("FollowFragment", "onStart");
		
		// The filter must name both actions that onReceive checks. Registering before the two
		// refresh calls means any broadcast of these actions sent from then on reaches the
		// receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("followedProfileMessagesRefreshed");
		filter.addAction("pendingFollowRequestsRefreshed");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
		
		// Each start asks DataHelper for fresh follow data. The rows themselves are only rebuilt
		// when a matching broadcast arrives or the user pulls to refresh.
		DataHelper.sharedInstance.refreshPendingFollowRequests();
		DataHelper.sharedInstance.refreshFollowedProfileMessages();
		

	}
	
	public void onStop(){
		super.onStop();
		Log.e("FollowFragment", "onStop");
		
		// Pairs with the registration in onStart, so no broadcast-driven reload runs while the
		// fragment is stopped.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
		
		findMoreButton = (Button)rootView.findViewById(R.id.find_more_button);
		findMoreButton.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
            	// Searching needs a logged-in Parse user; without one an alert is shown and
            	// nothing is pushed.
            	if(ParseUser.getCurrentUser() != null){
            		TabInfo tab = getTabStack().getCurrentTabInfo();
            		SherlockFragment fragment = SearchProfilesFragment.newInstance(getActivity());
                                         
                    getTabStack().pushFragment(tab, fragment);
            	}
            	else{
            		showAlert("Login Required",
							"Please log in or create a Sherpa account to search for people.",
							null,
							"Ok",
							null,
							null);
            	}
            }  
          }  
         );
		
		featuredLayout = (LinearLayout)rootView.findViewById(R.id.featured_linear_layout);
		popularLayout = (LinearLayout)rootView.findViewById(R.id.popular_linear_layout);
		featuredScrollView = (HorizontalScrollView)rootView.findViewById(R.id.featured_horizontal_scroll);
		featuredScrollView.setHorizontalScrollBarEnabled(false);
		featuredScrollView.setVerticalScrollBarEnabled(false);
		popularScrollView = (HorizontalScrollView)rootView.findViewById(R.id.popular_horizontal_scroll);
		popularScrollView.setHorizontalScrollBarEnabled(false);
		popularScrollView.setVerticalScrollBarEnabled(false);
		

    	pullToRefreshScrollView = (PullToRefreshScrollView)rootView.findViewById(R.id.follow_scrollView);
 
		// Set a listener to be invoked when the list should be refreshed.
    	pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				SherpaApplication.getApp().showProgress("Gathering Data...");
				featuredLayout.removeAllViews();
				popularLayout.removeAllViews();
				new GetDataTask().execute();
			}
		});
		return rootView;
	}

	
	/**
	 * Builds one cell for index i of the featured list when viewType equals "featured" ignoring
	 * case, and of the popular list for any other value. The cell is inflated without a parent,
	 * and the caller adds it to a row. Any RuntimeException is printed and swallowed: if it is
	 * thrown before inflation, for example for an index past the list's end, the method returns
	 * null, and otherwise it returns the partly set-up cell.
	 */
	public View getFeaturedPopularView(int i, String viewType){

		View layoutView = null;
		
		try{
			ParseObject item;
			if(viewType.equalsIgnoreCase("featured"))
				item = featuredProfiles.get(i);
			else
				item = popularProfiles.get(i);
			// Copied to a final local so the avatar click listener can read the profile's object
			// id later.
			final ParseObject object = item;
			
			//get the screen name and display it correctly
			if(layoutView == null)
			{
				final LayoutInflater inflater =
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
				layoutView = inflater.inflate(R.layout.profile_cell, null); 
			}
			final View view = layoutView;
	
			TextView name = (TextView)view.findViewById(R.id.profile_cell_name);
			name.setSingleLine();
			name.setText(item.getString("username"));
			
			final RoundedImageView profileAvatar = (RoundedImageView)view.findViewById(R.id.profile_cell_avatar);
			profileAvatar.setBorderColor(SherpaApplication.getApp().getProfileTypeColor(item.getString("profile_type")));
			profileAvatar.setTag(item);
			
			ParseFile avatar = item.getParseFile("avatar_small");
			if(avatar != null)
				avatar.getDataInBackground(new GetDataCallback(){
	
					@Override
					public void done(byte[] imageData, ParseException e) {
						if(imageData != null){
							Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
							
							//Get the dimensions of the display
							DisplayMetrics dm = new DisplayMetrics();
							
							SherpaApplication.getApp().getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
							
							// The minimum size is set to the full display size in pixels, taken
							// from the main activity's default display, before the bitmap is
							// applied.
							profileAvatar.setMinimumHeight(dm.heightPixels);
							profileAvatar.setMinimumWidth(dm.widthPixels);
							profileAvatar.setImageBitmap(bitmap);
						}
					}
					
				});
			else
				profileAvatar.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.default_profile_image));
			
			//setup an onclick listener on the avatar to navigate to the profile.
			profileAvatar.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
					// Opening a profile needs a logged-in user. The profile's object id is handed
					// to a new ProfileDetailFragment, which is pushed on the current tab.
					if(ParseUser.getCurrentUser() == null){
						showAlert("Login Required",
								"Registration/login is required in order to follow other Sherpa users.",
								"Ok",
								null,
								null,
								null);
					}
					else{		
						TabInfo tab = getTabStack().getCurrentTabInfo();
						SherlockFragment fragment = ProfileDetailFragment.newInstance(getActivity());
						((ProfileDetailFragment) fragment).setProfileId(object.getObjectId());                
						getTabStack().pushFragment(tab, fragment);
					}
	            }
	        }
	    	);
			
			//skill level indicator
			ImageView skillLevelIcon = (ImageView)view.findViewById(R.id.profile_cell_skill_level_icon);
			String skillLevel = item.getString("skill_level");
			// A null skill_level clears the icon to transparent. A value that matches none of the
			// five names, compared ignoring case, leaves the icon as inflated.
			if(skillLevel != null)
			{
				if(item.getString("skill_level").equalsIgnoreCase("beginner"))
					skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_beginner));
				else if(item.getString("skill_level").equalsIgnoreCase("intermediate"))
					skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_intermediate));
				else if(item.getString("skill_level").equalsIgnoreCase("advanced"))
					skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_advanced));
				else if(item.getString("skill_level").equalsIgnoreCase("expert"))
					skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_expert));
				else if(item.getString("skill_level").equalsIgnoreCase("terrain"))
					skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_terrain));
			}
			else
			{
				//make clear
				skillLevelIcon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
	
			
			TextView riderTypeAbbr = (TextView)view.findViewById(R.id.profile_cell_rider_type_abbr);
			String riderType = item.getString("rider_type");
			// Rider type becomes a one-letter label; for example "Boarder" gives "B". A null value
			// clears the label, and an unknown value leaves the inflated text.
			if(riderType != null)
			{
				if(item.getString("rider_type").equalsIgnoreCase("skier"))
					riderTypeAbbr.setText("S");
				else if(item.getString("rider_type").equalsIgnoreCase("boarder"))
					riderTypeAbbr.setText("B");
				else if(item.getString("rider_type").equalsIgnoreCase("other"))
					riderTypeAbbr.setText("O");
			}
			else
				riderTypeAbbr.setText("");
	
			
			ImageButton followButton = (ImageButton)view.findViewById(R.id.profile_cell_follow_button);
			followButton.setTag(item);
			// Checks run in order: a pending request first, then an existing follow, then neither.
			// The first two pass false. In the third case a private profile passes true to
			// executeFollowRequestForProfileId, and a public one passes true to
			// executeFollowActionForProfileId, but only when isFollowingMaxedOut is false. Nothing
			// happens when canReachServer(true) returns false.
			followButton.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
	            	if(ParseUser.getCurrentUser() == null)
					{
						showAlert("Login Required",
								"Registration/login is required in order to follow other Sherpa users.",
								"Ok",
								null,
								null,
								null);
					}
					else if(ParseUtility.sharedInstance.canReachServer(true)){
		            	// The profile comes from the button's tag, set when the cell was built,
		            	// rather than from the list index.
		            	ParseObject profile = (ParseObject)v.getTag();
		            	if(DataHelper.sharedInstance.hasPendingFollowRequestForProfileId(profile.getObjectId()))
		            	{
		            		DataHelper.sharedInstance.executeFollowRequestForProfileId(profile.getObjectId(), false);
		            	}
		            	else if(DataHelper.sharedInstance.isFollowingProfile(profile.getObjectId()))
		            	{
		            		DataHelper.sharedInstance.executeFollowActionForProfileId(profile.getObjectId(), false, false);
		            	}
		            	else
		            	{
		            		if(!profile.getBoolean("privacy"))
		            		{
		            			if(!DataHelper.sharedInstance.isFollowingMaxedOut())
		            				DataHelper.sharedInstance.executeFollowActionForProfileId(profile.getObjectId(), true, false);
		            		}
		            		else
		            		{
		            			DataHelper.sharedInstance.executeFollowRequestForProfileId(profile.getObjectId(), true);
		            			
		            		}
		            	}
					}
	            }
	        }
	    	);
			
			// The icon reflects DataHelper's state when the cell is built. A tap doesn't change it
			// here, so the new state shows only after the rows are rebuilt.
			if(ParseUser.getCurrentUser() == null)
			{
				followButton.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.follow_button_inactive));
				followButton.setVisibility(View.VISIBLE);
			}
			else{
				// For the user's own profile, matched by object id ignoring case, the button is
				// hidden but keeps its space. For other profiles the icon is chosen in order:
				// pending, then following, then not following.
				if(!item.getObjectId().equalsIgnoreCase(ParseUtility.sharedInstance.getCurrentUserProfileId())){
					followButton.setVisibility(View.VISIBLE);
					if(DataHelper.sharedInstance.hasPendingFollowRequestForProfileId(item.getObjectId()))
						followButton.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.follow_button_pending));
					else if(DataHelper.sharedInstance.isFollowingProfile(item.getObjectId()))
						followButton.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.follow_button_active));
					else
						followButton.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.follow_button_inactive));
				}
				else
					followButton.setVisibility(View.INVISIBLE);
			}
			
		}
		catch(RuntimeException e){
			e.printStackTrace();
		}
		
		return layoutView;
	}
	
	/**
	 * The popular call starts inside the featured callback whether or not the featured call
	 * failed, so the rows fill in that order. A failed call or a null result leaves its row as the
	 * caller emptied it. The progress dialog is dismissed only at the end of the popular callback.
	 */
	private void refresh(){
		HashMap<String, Object> params = new HashMap<String, Object>();
		ParseCloud.callFunctionInBackground("retrieveFeaturedProfiles", params, new FunctionCallback<Object>() {
			   @Override
			   public void done(Object result, ParseException e) {
			     if (e == null) {
			    	 // The field is replaced before the cells are built because
			    	 // getFeaturedPopularView reads it by index.
			    	 featuredProfiles = (ArrayList<ParseObject>)result;
			    	 if(featuredProfiles != null){
			    		 // Cleared here too: two refreshes in flight would otherwise both append.
			    		 featuredLayout.removeAllViews();
			    		 for(int i = 0; i < featuredProfiles.size(); i++){
			    			 featuredLayout.addView(getFeaturedPopularView(i, "featured"));
			    		 }
			    	 }
			     }
			     HashMap<String, Object> params = new HashMap<String, Object>();
					ParseCloud.callFunctionInBackground("retrievePopularProfiles", params, new FunctionCallback<Object>() {
						   @Override
						   public void done(Object result, ParseException e) {
						     if (e == null) {
						    	 popularProfiles = (ArrayList<ParseObject>)result;
						    	 if(popularProfiles != null){
						    		 popularLayout.removeAllViews();
						    		 for(int i = 0; i < popularProfiles.size(); i++){
						    			 popularLayout.addView(getFeaturedPopularView(i, "popular"));
						    		 }
						    	 }
						     }
						     SherpaApplication.getApp().dismissProgressDialog();
						   } 
						});
			   } 
			});
	}
	
	/**
	 * doInBackground only starts the chained cloud calls, which run in the background themselves,
	 * and returns an empty array at once. onPostExecute therefore ends the pull-to-refresh and
	 * dismisses the dialog once the calls have started, which can be before any results arrive.
	 * The popular callback dismisses the dialog again when it finishes.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {

        	refresh();
        	
            return new String[0];
        }

        @Override
        protected void onPostExecute(String[] result) {
        	SherpaApplication.getApp().dismissProgressDialog();
            pullToRefreshScrollView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }
	
	
}
