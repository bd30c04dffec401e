/*
 * Shows three switchable lists: follow messages with followed profiles, marker interactions and
 * alert interactions. onCreateView wires the views and click handlers. It groups the stored marker
 * and alert interactions by calendar day and builds a header-and-row adapter for each list.
 * onStart registers a local broadcast receiver, refreshes the new-alert badge and starts
 * retrieveMessagesData. That method chains a cloud call and two Profile queries, then fills the
 * messages and profiles fields that ProfileMessageAdapter reads. onStop unregisters the receiver,
 * so refreshes only run between onStart and onStop.
 */
package com.selvania.sherpa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.Log;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SettingsHelper;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.ItemInteraction;
import com.selvania.sherpa.data.Profile;
import com.selvania.sherpa.profile.ProfileDetailFragment;
import com.dd.plist.NSNumber;
import com.makeramen.RoundedImageView;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SherpaActivityFragment extends SherpaFragment {
	ImageButton messagesButton;
	ImageButton markersButton;
	ImageButton alertsButton;
	ListView messagesList;
	ListView markersList;
	ListView alertsList;
	LinearLayout buttonLayout;
	RelativeLayout detailView;
	ImageView markerImage;
	ImageView markerIcon;
	TextView eventDetailTitle;
	TextView eventDetail;
	Button shareButton;
	ImageButton listenButton;
	RelativeLayout badgePanel;
	RelativeLayout timesHitPanel;
	TextView timesHit;
	TextView listenToLabel;
	
	/**
	 * Each inner list holds interactions from one calendar day, matched against the group's first
	 * entry. addItem fills the lists and assembleAdapter flattens them into rows. alertGroups
	 * below follows the same layout.
	 */
	ArrayList<ArrayList<ItemInteraction>> markerGroups;
	ArrayList<ArrayList<ItemInteraction>> alertGroups;
	/**
	 * showList reads this to choose between the markers list (true) and the alerts list (false).
	 */
	boolean markersShowing;
	/**
	 * Holds the interaction from the last tapped marker or alert row. The share and listen
	 * handlers read this shared field, so they act on that last selection.
	 */
	ItemInteraction itemInteraction;
	private ProfileMessageAdapter profileMessageAdapter;
	/**
	 * Rows of the messages list, mixing "Message" objects with followed "Profile" objects appended
	 * after them. While it is null, getCount reports 0. retrieveMessagesData assigns it only in
	 * its final callbacks.
	 */
	ArrayList<ParseObject> messages;
	/**
	 * Profile objects that getProfileData searches to find the originator of a message row, or the
	 * profile of a tapped marker.
	 */
	List profiles;
	
	/**
	 * Returns a new instance of this fragment.
	 */
	public static SherlockFragment newInstance(Context context) {
		SherpaFragment.setContext(context);
		
		SherpaActivityFragment f = new SherpaActivityFragment();
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(
        R.layout.fragment_sherpa_activity, container, false);
		 
		 // The adapter reads the messages and profiles fields rather than holding its own data, so
		 // the list stays empty until retrieveMessagesData fills them.
		 profileMessageAdapter = new ProfileMessageAdapter(getContext());

		 buttonLayout = (LinearLayout)rootView.findViewById(R.id.button_layout);
		 messagesButton = (ImageButton)rootView.findViewById(R.id.messages_button);
		 markersButton = (ImageButton)rootView.findViewById(R.id.markers_button);
		 alertsButton = (ImageButton)rootView.findViewById(R.id.alerts_button);
		 messagesList = (ListView)rootView.findViewById(R.id.messages_list);
		 messagesList.setAdapter(profileMessageAdapter);
		 markersList = (ListView)rootView.findViewById(R.id.markers_list);
		 alertsList = (ListView)rootView.findViewById(R.id.alerts_list);
		 detailView = (RelativeLayout)rootView.findViewById(R.id.event_details);
		 markerImage = (ImageView)rootView.findViewById(R.id.event_detail_image);
		 markerIcon = (ImageView)rootView.findViewById(R.id.event_detail_icon);
		 eventDetailTitle = (TextView)rootView.findViewById(R.id.event_detail_title);
		 eventDetail = (TextView)rootView.findViewById(R.id.event_detail_text);
		 listenButton = (ImageButton)rootView.findViewById(R.id.listen_button);
		 timesHitPanel = (RelativeLayout)rootView.findViewById(R.id.times_hit_panel);
		 timesHit = (TextView)rootView.findViewById(R.id.event_detail_times_hit);
		 listenToLabel = (TextView)rootView.findViewById(			R.id.listen_to_label); 
		 shareButton = (Button)rootView.findViewById(R.id.share_button);
		 // The badge panel lives in the activity's layout, outside this fragment's root, so it is
		 // looked up through the activity; onStart looks it up again.
		 badgePanel = (RelativeLayout)getActivity().findViewById(R.id.activity_alert_icon_panel);
		
		messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens a profile detail on the current tab's stack. A "Message" row opens its
				// originator's profile, while an appended followed-profile row opens that
				// profile's own objectId.
				TabInfo tab = getTabStack().getCurrentTabInfo();
				SherlockFragment fragment = ProfileDetailFragment.newInstance(getActivity());
				
				// position indexes messages directly, because getItem returns only the position
				// and getCount equals messages.size().
				ParseObject message = messages.get(position);
				String profileId;
				if (message.getClassName().equalsIgnoreCase("Message")) {
					profileId = message.getString("originator_profile_id");
				}
				else {
					profileId = message.getObjectId();
				}
	            ((ProfileDetailFragment)fragment).setProfileId(profileId);
	            getTabStack().pushFragment(tab, fragment);
			}
		});
		 
		markersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// A header row fails the ListItem cast; the RuntimeException catch below
					// absorbs it, so tapping a header does nothing. If profiles has not loaded
					// yet, getProfileData returns null and the detail fragment gets a null
					// profile.
					itemInteraction = ((ListItem)parent.getAdapter().getItem(position)).getItemInteraction();
					TabInfo tab = getTabStack().getCurrentTabInfo();
					SherlockFragment fragment = SherpaActivityDetailFragment.newInstance(getActivity());
		            ((SherpaActivityDetailFragment)fragment).setItemInteraction(itemInteraction);
		            ((SherpaActivityDetailFragment)fragment).setProfile(profileMessageAdapter.getProfileData(itemInteraction.getProfileObjectId()));
		            getTabStack().pushFragment(tab, fragment);
				}
				catch (RuntimeException rte) {
					rte.printStackTrace();
				}
	            
			}
		});

		alertsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A date header row opens nothing.
				if (!(parent.getAdapter().getItem(position) instanceof ListItem)) return;
				// Unlike the markers handler, this passes no profile to the detail fragment.
				itemInteraction = ((ListItem)parent.getAdapter().getItem(position)).getItemInteraction();
				
				TabInfo tab = getTabStack().getCurrentTabInfo();
				SherlockFragment fragment = SherpaActivityDetailFragment.newInstance(getActivity());
	            ((SherpaActivityDetailFragment)fragment).setItemInteraction(itemInteraction);
	            getTabStack().pushFragment(tab, fragment);
			}
		});

		// Each of the three toggle buttons shows its own list and hides the other two. It also
		// swaps the button bar background to the matching active drawable and records an analytics
		// event.
		messagesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				((SherpaApplication)getActivity().getApplication()).trackEvent("sherpaActivity", "toggle", "messages");
				buttonLayout.setBackground(SherpaApplication.getApp().getResources().getDrawable(R.drawable.info_toggle_messages_active));
				messagesList.setVisibility(View.VISIBLE);
				markersList.setVisibility(View.GONE);
				alertsList.setVisibility(View.GONE);
			}
		});

		// The group lists are created here and filled from the stored interactions further down,
		// before the adapters are built.
		markerGroups = new ArrayList<ArrayList<ItemInteraction>>();
		alertGroups = new ArrayList<ArrayList<ItemInteraction>>();
		
		markersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				((SherpaApplication)getActivity().getApplication()).trackEvent("sherpaActivity", "toggle", "markers");
				buttonLayout.setBackground(SherpaApplication.getApp().getResources().getDrawable(R.drawable.info_toggle_history_active));
				messagesList.setVisibility(View.GONE);
				markersList.setVisibility(View.VISIBLE);
				alertsList.setVisibility(View.GONE);
			}
		});

		alertsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				((SherpaApplication)getActivity().getApplication()).trackEvent("sherpaActivity", "toggle", "alerts");
				buttonLayout.setBackground(SherpaApplication.getApp().getResources().getDrawable(R.drawable.info_toggle_alerts_active));
				messagesList.setVisibility(View.GONE);
				markersList.setVisibility(View.GONE);
				alertsList.setVisibility(View.VISIBLE);
				
				// Opening alerts clears the new-alert count in four places: the app, drawer item
				// 1, the badge and the "newAlertCount" entry in "app_prefs". The preference entry
				// lets the reset survive a restart. The block is skipped when the count is already
				// zero.
				if (SherpaApplication.getApp().getNewAlertCount() > 0) {
					SherpaApplication.getApp().setNewAlertCount(0);
				
					SherpaApplication.getApp().updateDrawerItemAtPosition(1);
	        		badgePanel.setVisibility(View.GONE);
	        		SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
	  	       	 	SharedPreferences.Editor editor = prefs.edit();
	  	       	 	editor.putInt("newAlertCount", 0);
	  	       	 	editor.commit();
				}
			}
		});
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				((SherpaApplication)getActivity().getApplication()).trackEvent("buttonInteraction", "tapped", "shareOnFacebook");
				// Shares whichever interaction was tapped last in the markers or alerts list.
				SherpaApplication.getApp().getMainActivity().shareOnFacebook(itemInteraction);
			}
		});

		// Interactions are grouped in the order the data helper returns them. That order decides
		// the group order and the row order inside each group.
		List<ItemInteraction> markerInteractions = 	SherpaApplication.getApp().getDataHelper().getItemInteractions("marker");
		for (int i=0; i<markerInteractions.size(); i++) {
			addItem(markerInteractions.get(i), markerGroups);
		}
		
		List<ItemInteraction> alertInteractions = SherpaApplication.getApp().getDataHelper().getItemInteractions("alert");
		for (int i=0; i<alertInteractions.size(); i++) {
			addItem(alertInteractions.get(i), alertGroups);
		}

		// assembleAdapter runs only here, so the markers and alerts lists show the interactions
		// stored when the view was created.
		assembleAdapter(markerGroups, markersList);
		assembleAdapter(alertGroups, alertsList);
		
		//button handlers
		listenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String details;
				// Builds the analytics detail string; only marker interactions add their detail
				// id. Example: "type: marker, name: Lift, id: 5, detail id: 2". The handler then
				// speaks the current event detail text.
				if (itemInteraction.getItemType().equalsIgnoreCase("marker")) {
					details = "type: " + itemInteraction.getItemType() + ", name: " + itemInteraction.getItemName() + ", id: " + itemInteraction.getItemId() + ", detail id: " + itemInteraction.getDetailId();
				}
				else {
					details = "type: " + itemInteraction.getItemType() + ", name: " + itemInteraction.getItemName() + ", id: " + itemInteraction.getItemId();
				}
				((SherpaApplication)getActivity().getApplication()).trackEvent("sherpaActivity", "listen", details);
				SherpaApplication.getApp().getGPSHelper().speak((String)eventDetail.getText());
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onStart() {
        super.onStart();
        
        //register local broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("followedProfileMessagesRefreshed");
		filter.addAction("pendingFollowRequestsRefreshed");
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);

        // The badge is refreshed on every start: with a count of 3 the panel shows "3", and with 0
        // it is hidden.
        badgePanel = (RelativeLayout)getActivity().findViewById(R.id.activity_alert_icon_panel);
		if (SherpaApplication.getApp().getNewAlertCount() > 0) {
    		badgePanel.setVisibility(View.VISIBLE);
    		TextView count = (TextView)getActivity().findViewById(R.id.activity_alert_count);
    		count.setText("" + SherpaApplication.getApp().getNewAlertCount());
		}
		else {
    		badgePanel.setVisibility(View.GONE);
		}
        
        // Without a reachable server the messages list keeps whatever it showed before.
        if (ParseUtility.sharedInstance.canReachServer(true)) retrieveMessagesData();
	}
 
	@Override
	public void onStop() {
        super.onStop();
        Log.e("SherpaActivityFragment", "onStop");
        
	    //unregister local broadcast receiver
	    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }
	
	public boolean isDetailShowing() {
		return detailView.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Hides the detail view and reveals the markers or alerts list according to markersShowing.
	 * The messages list's visibility is left as it is.
	 */
	public void showList() {
		if (markersShowing) {
			markersList.setVisibility(View.VISIBLE);
			alertsList.setVisibility(View.GONE);
		}
		else {
			markersList.setVisibility(View.GONE);
			alertsList.setVisibility(View.VISIBLE);
		}
		detailView.setVisibility(View.GONE);
	}
	
	/**
	 * Flattens the day groups into rows: one Header stamped with the group's first timestamp, then
	 * one ListItem per interaction. Example: groups [[a,b],[c]] become Header(a), a, b, Header(c),
	 * c.
	 */
	private void assembleAdapter(ArrayList<ArrayList<ItemInteraction>> dateGroups, ListView listView) {
		//convert the arraylist of groups into a list with groups and headers
		List<SherpaActivityItem> items = new ArrayList<SherpaActivityItem>();
		for (int i=0; i<dateGroups.size(); i++) {
			ArrayList<ItemInteraction> group = dateGroups.get(i);
			for (int j=0; j<group.size(); j++) {
				ItemInteraction itemInteraction = group.get(j);
				
				if (j == 0) {
					items.add(new Header(itemInteraction.getTimestamp()));
				}
				
				items.add(new ListItem(itemInteraction));
			}
		}
		
		SherpaActivityArrayAdapter adapter = new SherpaActivityArrayAdapter(SherpaApplication.getApp(), items);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Adds the interaction to the group whose first entry falls on the same day, month and year. A
	 * new group is opened only when no group matches. Because of this each group covers a distinct
	 * day and is never empty, and groups keep the order in which their days first appear. Example:
	 * interactions on days A, B, A give [[first, third], [second]].
	 */
	private void addItem(ItemInteraction itemInteraction, ArrayList<ArrayList<ItemInteraction>> dateGroups) {
		//go through list of groups, and see if this item falls on the same date as a group
		//if so, add it to that group, if not, start a new group
		Time eventDate = new Time();
		eventDate.set(itemInteraction.getTimestamp());
		int eventDay = eventDate.monthDay;
		int eventMonth = eventDate.month;
		int eventYear = eventDate.year;

		boolean added = false;
		for (int i=0; i<dateGroups.size(); i++) {
			ArrayList<ItemInteraction> group = dateGroups.get(i);
			// get(0) cannot fail, because a group is only created with one interaction already in
			// it.
			ItemInteraction firstEvent = group.get(0);
			
			Time firstEventDate = new Time();
			firstEventDate.set(firstEvent.getTimestamp());
			int firstEventDay = firstEventDate.monthDay;
			int firstEventMonth = firstEventDate.month;
			int firstEventYear = firstEventDate.year;

			// All three fields are compared; monthDay alone would merge, for example, the 3rd of
			// two different months into one group.
			if ((firstEventDay == eventDay) && (firstEventMonth == eventMonth) && (firstEventYear == eventYear)) {
				group.add(itemInteraction);
				added = true;
			}
		}
		if (!added) {
			ArrayList<ItemInteraction> newGroupArrayList = new ArrayList<ItemInteraction>();
			newGroupArrayList.add(itemInteraction);
			dateGroups.add(newGroupArrayList);
		}
	}
	
	private class ProfileMessageAdapter extends BaseAdapter {

		/**
		 * The context is ignored; rows are inflated through the application instead.
		 */
		public ProfileMessageAdapter(Context context) {
		}
		
		@Override
		public int getCount() {
			return (messages != null) ? messages.size() : 0;
		}
	
		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the message; callers index messages directly.
			return position;
		}		
	
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Does a linear search by objectId, ignoring case. It returns null when nothing matches or
		 * profiles is null or empty.
		 */
		public ParseObject getProfileData(String profileId) {
			ParseObject profile = null;
			if (profiles != null) {
				for (int i=0; i<profiles.size(); i++) {
					profile = (ParseObject)profiles.get(i);
					if (profile.getObjectId().equalsIgnoreCase(profileId)) return profile;  
				}
			}
			return null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView may come from another row. Each branch below therefore resets the
			// buttons, text and images it uses.
			View view = convertView;

			ParseObject message = null;
			try {
				// If messages shrank while the list still asks for an old position, the exception
				// is caught and convertView is returned unfilled.
				message = messages.get(position);
			}
			catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			
			if (message != null) {
				ParseObject profile;
				// A "Message" row needs its originator's profile from profiles; any other object
				// is itself a Profile.
				if (message.getClassName().equalsIgnoreCase("Message")) {
					profile = getProfileData(message.getString("originator_profile_id"));
				}
				else {
					profile = message;
				}
				
				// A message whose originator is not in profiles is left unfilled; this happens,
				// for example, when the profile query failed and profiles is empty.
				if (profile != null) {
					if (view == null) {
						LayoutInflater vi = (LayoutInflater) SherpaApplication.getApp().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						view = vi.inflate(R.layout.profile_item, null);
					}
					
					TextView name = (TextView) view.findViewById(R.id.text1);
					if (message.getClassName().equalsIgnoreCase("Message")) {
						if (message.getString("type").equalsIgnoreCase("follow")) {
							// A "follow" message reads "<username> is now following you." when the
							// status is "following", or "<username> has requested to follow you."
							// when it is "pendingapproval".
							if (message.getString("status").equalsIgnoreCase("following")) name.setText(profile.getString("username") + " is now following you.");
							else if (message.getString("status").equalsIgnoreCase("pendingapproval")) name.setText(profile.getString("username") + " has requested to follow you.");
						}

						// The row acts on the message it shows, not on whatever later sits at its
						// position.
						final ParseObject rowMessage = message;
						ImageButton approveButton = (ImageButton) view.findViewById(R.id.approve_button);
						ImageButton denyButton = (ImageButton) view.findViewById(R.id.deny_button);
						
						// Approve and deny appear only for follow requests still awaiting
						// approval.
						if (message.getString("type").equalsIgnoreCase("follow") && message.getString("status").equalsIgnoreCase("pendingapproval")){
							approveButton.setVisibility(View.VISIBLE);
							denyButton.setVisibility(View.VISIBLE);
						}
						else {
							approveButton.setVisibility(View.GONE);
							denyButton.setVisibility(View.GONE);
						}
						
						// Approving calls the "deleteFollowRequest" cloud function with the
						// message id. On success it runs the follow action for the originator's
						// profile; on failure it shows an alert. The progress dialog is dismissed
						// in both cases.
						approveButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (ParseUtility.sharedInstance.canReachServer(true)) {
									ParseObject message = rowMessage;
									final String originatorProfile = message.getString("originator_profile_id");
									HashMap<String, Object> params = new HashMap<String, Object>();
									params.put("messageId", message.getObjectId());
									SherpaApplication.getApp().showProgress("Approving...");
									ParseCloud.callFunctionInBackground("deleteFollowRequest", params, new FunctionCallback<Object>() {
										@Override
											public void done(Object temp, ParseException e) {
												SherpaApplication.getApp().dismissProgressDialog();
            									if (e == null) {
            										DataHelper.sharedInstance.executeFollowActionForProfileId(originatorProfile, true, true);
            									}
            									else {
            								    	SherpaFragment.showAlert("Sherpa Error", "Something went wrong.  Please try again.", "Ok", null, null, null);
            									}
											}
	     								});
								}
							}
						});
						
						// Denying calls the same cloud function. On success it reloads the
						// messages, so the removed request drops out of the list.
						denyButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
		 						if (ParseUtility.sharedInstance.canReachServer(true)) {
		 							ParseObject message = rowMessage;
									HashMap<String, Object> params = new HashMap<String, Object>();
									params.put("messageId", message.getObjectId());
									SherpaApplication.getApp().showProgress("Removing request...");
									ParseCloud.callFunctionInBackground("deleteFollowRequest", params, new FunctionCallback<Object>() {
										@Override
		     								public void done(Object temp, ParseException e) {
		 										SherpaApplication.getApp().dismissProgressDialog();
		            								if (e == null) {
		            									retrieveMessagesData();
		            								}
		            								else {
		            							    	SherpaFragment.showAlert("Sherpa Error", "Something went wrong.  Please try again.", "Ok", null, null, null);
		            								}
		     								}
		 								});
		 						}
							}
						});
					}
					else {
						// A followed-profile row shows no approval buttons, only how long ago that
						// profile's content was updated.
						view.findViewById(R.id.approve_button).setVisibility(View.GONE);
						view.findViewById(R.id.deny_button).setVisibility(View.GONE);
						try {
							Time now = new Time();
							now.setToNow();
							// Both times are taken in minutes. The daylight_savings_in_effect
							// setting is inverted to become toMillis's ignore-DST flag. Example: a
							// profile updated 90 minutes ago gives getTimeString(90). A missing or
							// non-NSNumber setting throws, and the catch leaves the text
							// unchanged.
							long nowMinutes = (int)(now.toMillis(!((NSNumber)SettingsHelper.sharedInstance.getSetting("daylight_savings_in_effect")).boolValue())/1000/60);
							long occuranceMinutes = profile.getDate("content_updated_at").getTime()/1000/60;
				 			name.setText(profile.getString("username") + " updated their audibles " + ListItem.getTimeString(nowMinutes-occuranceMinutes));
				 			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
						}
						catch (RuntimeException rte) {
							rte.printStackTrace();
						}
					}
					
		            // The tag records which profile this view shows, so the download callback can
		            // tell whether the view has since been reused. The default image is set first
		            // so a reused view never shows the previous row's avatar.
		            final RoundedImageView profileAvatar = (RoundedImageView) view.findViewById(R.id.profile_list_avatar);
		            profileAvatar.setBorderColor(SherpaApplication.getApp().getProfileTypeColor(profile.getString("profile_type")));
		            profileAvatar.setTag(profile);
		            ParseFile avatarFile = profile.getParseFile("avatar_small");
		            if (avatarFile != null) {
		            	profileAvatar.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.default_profile_image));
		            	avatarFile.getDataInBackground(new GetDataCallback() {

							@Override
							public void done(byte[] data, ParseException e) {
								// A failed download leaves the default image. A download that
								// ends after the view was reused for another row is dropped.
								if (profileAvatar.getTag() != profile) return;
								if (data != null) {
									Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
					            	DisplayMetrics dm = new DisplayMetrics();
					            	Display display = SherpaApplication.getApp().getMainActivity().getWindowManager().getDefaultDisplay();
					            	display.getMetrics(dm);
									profileAvatar.setMinimumHeight(dm.heightPixels);
									profileAvatar.setMinimumWidth(dm.widthPixels);
									profileAvatar.setImageBitmap(bm);
								}
							}
		            	});
		            }
		            else {
						profileAvatar.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.default_profile_image));
		            }
		            
		            // Known skill levels map to their icons; a null level shows a transparent
		            // drawable.
		            ImageView skillLevelIcon = (ImageView) view.findViewById(R.id.profile_list_skill_level_icon);
		            if (profile.getString("skill_level") != null) {
			            if (profile.getString("skill_level").equalsIgnoreCase("beginner")) {
			            	skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_beginner));
			            } else if (profile.getString("skill_level").equalsIgnoreCase("intermediate")) {
			            	skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_intermediate));
			            } else if (profile.getString("skill_level").equalsIgnoreCase("advanced")) {
			            	skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_advanced));
			            } else if (profile.getString("skill_level").equalsIgnoreCase("expert")) {
			            	skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_expert));
			            } else if (profile.getString("skill_level").equalsIgnoreCase("terrain")) {
			            	skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_terrain));
			            }
		            }
		            else {
		            	skillLevelIcon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
		            }
		            	
		            // The rider type becomes a one-letter abbreviation: skier "S", boarder "B",
		            // other "O"; a null type shows blank text.
		            TextView riderTypeAbbr = (TextView) view.findViewById(R.id.profile_list_rider_type_abbr);            
		            if (profile.getString("rider_type") != null) {
			            if (profile.getString("rider_type").equalsIgnoreCase("skier")) riderTypeAbbr.setText("S");
			            else if (profile.getString("rider_type").equalsIgnoreCase("boarder")) riderTypeAbbr.setText("B");
			            else if (profile.getString("rider_type").equalsIgnoreCase("other")) riderTypeAbbr.setText("O");
		            }
		            else {
		            	riderTypeAbbr.setText("");
		            }

		            ImageButton followButton = (ImageButton) view.findViewById(R.id.profile_list_follow_button);
		            // This list never offers following, so the follow button is always hidden.
		            followButton.setVisibility(View.GONE);
				}
			}

			return view;
		}	
	};

	// Our handler for received Intents. Reloads the messages when follow
	// requests or followed profile messages have been refreshed.
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	Log.e("SherpaActivityFragment", intent.getAction());
			// Both refresh actions lead to the same reload, and only when the server can be
			// reached.
			if (intent.getAction().equalsIgnoreCase("pendingFollowRequestsRefreshed") ||
				intent.getAction().equalsIgnoreCase("followedProfileMessagesRefreshed")) {
				if (ParseUtility.sharedInstance.canReachServer(true)) retrieveMessagesData();
			}
		}
	};
	
	/**
	 * Loads the messages in three chained steps. First the "retrieveFollowData" cloud call fetches
	 * follow data targeting the current profile, including pending approvals and excluding the
	 * trigger profile. Next a Profile query loads the profiles the user follows. Last a Profile
	 * query loads the originators of the messages and marker interactions. Only the last callback
	 * publishes profiles and messages and notifies the adapter. When there is no current profile,
	 * nothing happens.
	 */
	private void retrieveMessagesData() {
		final Profile coreDataprofile = DataHelper.sharedInstance.retrieveCurrentProfile();
		if (coreDataprofile != null) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("profileId", coreDataprofile.getProfileObjectId());
			params.put("profileIdType", "target_profile_id");
			params.put("includePendingApprovals", true);
			params.put("excludeTriggerProfile", true);
			ParseCloud.callFunctionInBackground("retrieveFollowData", params, new FunctionCallback<Object>() {
			  public void done(Object objects, ParseException e) {
				  if (e == null) {
					  // The new list replaces messages only when the adapter is notified below,
					  // so a failed call keeps the shown list and two loads in flight don't
					  // append to the same list. Later steps append followed profiles to it, so
					  // it must stay mutable. Both Profile queries run even when the current
					  // profile follows no one, as they load the profiles the message rows show.
					  final ArrayList<ParseObject> newMessages = (ArrayList<ParseObject>)objects;
					      Iterator<Profile> profileIterator = coreDataprofile.getFollowingProfiles().iterator();
					      List<String> followedProfileIds = new ArrayList<String>();
					      while (profileIterator.hasNext()) {
					    	  Profile followedProfile = profileIterator.next();
					    	  // Profiles of type "trigger" are left out of the followed list.
					    	  if (!(followedProfile.getProfileType().equalsIgnoreCase("trigger"))) {
						    	  followedProfileIds.add(followedProfile.getProfileObjectId());
					    	  }
					      }
					      
					      ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Profile");
					      query.whereContainedIn("objectId", followedProfileIds);
					      // Followed profiles are appended after the messages, with the most
					      // recently updated content first.
					      query.orderByDescending("content_updated_at");
					      query.findInBackground(new FindCallback<ParseObject>() {
					    	  public void done(final List<ParseObject> followersList, ParseException e) {
					    		  if (e == null) {
					    			  	// The ids cover every message originator plus every marker
					    			  	// interaction's profile, so the same lookup serves both
					    			  	// message rows and marker detail screens.
					    			  	List<String> profileIds = new ArrayList<String>();
						    			for (int i=0; i<newMessages.size(); i++) {
						    				profileIds.add(newMessages.get(i).getString("originator_profile_id"));
						    			}
						    			
						    			List<ItemInteraction> markerInteractions = 	SherpaApplication.getApp().getDataHelper().getItemInteractions("marker");
						    			for (int i=0; i<markerInteractions.size(); i++) {
						    				ItemInteraction itemInteraction = markerInteractions.get(i);
						    				profileIds.add(itemInteraction.getProfileObjectId());
						    			}
					    			  	
						    			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Profile");
									  	query.whereContainedIn("objectId", profileIds);
					    			 	query.findInBackground(new FindCallback<ParseObject>() {
					    			 		public void done(List<ParseObject> list, ParseException e) {
					    			 			if (e == null) {
							    			 		// profiles is set before the adapter is notified, so
							    			 		// the redraw can resolve each message's originator.
							    			 		profiles= list;
					    			 				messages = newMessages;
					    			 				messages.addAll(followersList);
								    				profileMessageAdapter.notifyDataSetChanged();
					    			 			}
					    			 			else {
					    			 				// After a failed lookup profiles is emptied. Message
					    			 				// rows then stay unfilled, while followed-profile
					    			 				// rows still render from their own data.
					    			 				profiles = new ArrayList<ParseObject>();
									    			messages = newMessages;
									    			messages.addAll(followersList);
								    				profileMessageAdapter.notifyDataSetChanged();
					    			 			}
					    			 		}
					    			 	});    		
									}
									else {
										// If appending the followed profiles throws, the catch
										// keeps whatever was assigned and the adapter is still
										// notified.
										try {
											messages = newMessages;
											messages.addAll(followersList);
										}
										catch (RuntimeException rte) {
											rte.printStackTrace();
										}
				    					profileMessageAdapter.notifyDataSetChanged();
									}
					    	  }
					      });   
				  }
			  }
			});
		}
	}
	
}
