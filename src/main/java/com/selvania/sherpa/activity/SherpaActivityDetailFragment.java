/*
 * Shows the detail screen for one recorded interaction, either a marker (audible) or an alert, and
 * fills its title, text, images and buttons from the ItemInteraction passed in. The caller gets
 * the fragment from newInstance and must call setItemInteraction before the view is created,
 * because onCreateView and every click handler read that field. setProfile is also needed, since
 * the share button is shown only for a non-private profile. onCreateView picks drawables by
 * building resource names from the item code and wires the share, listen and report buttons. For
 * personal markers it also starts a background Profile query whose callback fills the profile
 * panel. A report first asks for confirmation and then calls a cloud function.
 */
package com.selvania.sherpa.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SettingsHelper;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.selvania.sherpa.data.ItemInteraction;
import com.makeramen.RoundedImageView;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;

public class SherpaActivityDetailFragment extends SherpaFragment {
	LinearLayout detailView;
	/**
	 * Must be set through setItemInteraction before onCreateView runs, since it is read without a
	 * null check there and in each click handler.
	 */
	ItemInteraction itemInteraction;
	ImageButton listenButton, reportButton;
	RelativeLayout profileDetailPanel;
	/**
	 * Only decides whether the share button is shown: null or a profile with privacy set to true
	 * hides it. The profile loaded in updateProfileViews does not replace this field.
	 */
	ParseObject profile;
	Button shareButton;
	RelativeLayout badgePanel;
	ImageView markerIcon;
	ImageView markerImage;
	TextView timesHit;
	TextView listenToLabel;
	TextView eventDetailTitle;
	TextView eventDetail;
	RelativeLayout timesHitPanel;

	/**
	 * Passes the context to setContext before building the fragment; the returned fragment still
	 * needs its interaction set before its view is created.
	 */
	public static SherlockFragment newInstance(Context context) {
		setContext(context);
		SherpaActivityDetailFragment f = new SherpaActivityDetailFragment();
		return f;
	}

	public SherpaActivityDetailFragment() {

	}

	public void setProfile(ParseObject profile) {
		this.profile = profile;
	}

	public void setItemInteraction(ItemInteraction itemInteraction) {
		this.itemInteraction = itemInteraction;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sherpa_activity_detail, container, false);
		detailView = (LinearLayout) rootView.findViewById(R.id.event_details);
		markerImage = (ImageView) rootView.findViewById(R.id.event_detail_image);
		markerIcon = (ImageView) rootView.findViewById(R.id.event_detail_icon);
		eventDetailTitle = (TextView) rootView.findViewById(R.id.event_detail_title);
		eventDetail = (TextView) rootView.findViewById(R.id.event_detail_text);
		listenButton = (ImageButton) rootView.findViewById(R.id.listen_button);
		timesHitPanel = (RelativeLayout) rootView.findViewById(R.id.times_hit_panel);
		timesHit = (TextView) rootView.findViewById(R.id.event_detail_times_hit);
		listenToLabel = (TextView) rootView.findViewById(R.id.listen_to_label);
		shareButton = (Button) rootView.findViewById(R.id.share_button);
		// Looked up in the host activity's view tree rather than in rootView, so it is found only
		// if the activity's layout holds that id.
		badgePanel = (RelativeLayout) getActivity().findViewById(R.id.activity_alert_icon_panel);
		reportButton = (ImageButton) rootView.findViewById(R.id.audible_flag_button);
		profileDetailPanel = (RelativeLayout) rootView.findViewById(R.id.profile_detail_top_panel);
		
		// Reused for each drawable lookup; getIdentifier returns 0 when no drawable has the built
		// name.
		int resId;
		// Type checks ignore case, so "Marker" and "marker" take the same branch; a type that is
		// neither marker nor alert leaves all of these views as the layout set them.
		if (itemInteraction.getItemType().equalsIgnoreCase("marker")) {
			timesHitPanel.setVisibility(View.VISIBLE);
			markerIcon.setVisibility(View.VISIBLE);
			markerImage.setVisibility(View.GONE);

			((SherpaApplication) getActivity().getApplication())
					.trackCurrentScreen(itemInteraction.getItemName() + " Detail Screen");

			eventDetailTitle.setText(itemInteraction.getItemName());
			eventDetailTitle.setTextColor(Color.parseColor(SettingsHelper.sharedInstance.getMarkerFontColor(itemInteraction.getItemCode())));
			eventDetail.setText(itemInteraction.getItemText());
			// Counted from local data by item id: 1 gives the singular text, and 3 gives "You've
			// hit this audible 3 times."
			int numHits = SherpaApplication.getApp().getDataHelper().getNumberOfMarkerHits(itemInteraction.getItemId());

			if (numHits == 1) {
				timesHit.setText("You've hit this audible 1 time.");
			} else {
				timesHit.setText("You've hit this audible " + numHits + " times.");
			}

			listenToLabel.setText("Listen to Audible");
			
			// Personal markers use one fixed green button and skip the marker image and icon
			// lookups; the profile panel is filled only when the server can be reached.
			if (itemInteraction.getItemCode().equalsIgnoreCase("personal")) {
			listenButton.setBackgroundResource(
					SherpaApplication.getApp().getResources().getIdentifier("listen_green_trail_button", "drawable", 
																				SherpaApplication.getApp().getPackageName()));
				if (ParseUtility.sharedInstance.canReachServer(true)) {
					updateProfileViews(rootView);
				}
			} else {
				// In summer, every code except summer_scenic and winter markers gets the seasonal
				// image: code "x" maps to "summer_x_image", and in any other case to "x_image".
				if(SettingsHelper.sharedInstance.getSetting("season").toString().equalsIgnoreCase("summer")
						&& !itemInteraction.getItemCode().equalsIgnoreCase("summer_scenic")
						&& !SherpaApplication.getApp().isWinterMarker(itemInteraction)) {
					resId = SherpaApplication.getApp().getResources().getIdentifier("summer_" + itemInteraction.getItemCode() + "_image", "drawable", 
							SherpaApplication.getApp().getPackageName());
				} else {
					resId = SherpaApplication.getApp().getResources().getIdentifier(itemInteraction.getItemCode() + "_image", "drawable", 
							SherpaApplication.getApp().getPackageName());
				}
				markerImage.setImageResource(resId);
				// The icon and button names do not depend on the season: code "x" gives "x_marker"
				// and "listen_x_button".
				resId = SherpaApplication.getApp().getResources().getIdentifier(itemInteraction.getItemCode() + "_marker", "drawable", 
						SherpaApplication.getApp().getPackageName());
				markerIcon.setImageResource(resId);
				
				listenButton.setBackgroundResource(
						SherpaApplication.getApp().getResources().getIdentifier("listen_" + itemInteraction.getItemCode() + "_button", "drawable", 
								SherpaApplication.getApp().getPackageName()));
			}
		} else if (itemInteraction.getItemType().equalsIgnoreCase("alert")) {
			// A battery_life alert skips all of this and keeps the layout's default views; only
			// the report button below is still hidden for it.
			if (!itemInteraction.getItemCode().equalsIgnoreCase("battery_life")) {			
				timesHitPanel.setVisibility(View.GONE);
				markerIcon.setVisibility(View.GONE);
				profileDetailPanel.setVisibility(View.GONE);

				((SherpaApplication) getActivity().getApplication())
				.trackCurrentScreen(itemInteraction.getItemName() + " Detail Screen");

				resId = SherpaApplication.getApp().getResources().getIdentifier(itemInteraction.getItemCode() + "_image", "drawable", 
						SherpaApplication.getApp().getPackageName());
				markerImage.setImageResource(resId);
				eventDetailTitle.setText(itemInteraction.getItemName());
				eventDetailTitle.setTextColor(Color.parseColor(SettingsHelper.sharedInstance.getAlertFontColor(itemInteraction.getItemCode())));
				eventDetail.setText(itemInteraction.getItemText());

				listenToLabel.setText("Listen to Alert");
				
				listenButton.setBackgroundResource(
						SherpaApplication.getApp().getResources().getIdentifier("listen_" + itemInteraction.getItemCode() + "_button", "drawable", 
								SherpaApplication.getApp().getPackageName()));
			}
			// Runs for every alert, including battery_life, so of the two item types only markers
			// show the report button.
			reportButton.setVisibility(View.GONE);
		}
		
		RelativeLayout shareButtonPanel = (RelativeLayout) rootView.findViewById(R.id.share_button_panel);
		// hide the share button when there is no profile or the profile is private
		if (profile != null) {
			if (profile.getBoolean("privacy")) {
				shareButtonPanel.setVisibility(View.GONE);
			} else {
				// The tap is logged before the interaction is handed to the main activity for
				// sharing.
				shareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						
						((SherpaApplication) getActivity().getApplication()).trackEvent("buttonInteraction", "tapped", "shareOnFacebook");
						SherpaApplication.getApp().getMainActivity().shareOnFacebook(itemInteraction);
					} 
				});
			}
		} else {
			shareButtonPanel.setVisibility(View.GONE);
		}

		// Each tap logs the item's type, name and id; markers also add their detail id.
		listenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String details;
				if(itemInteraction.getItemType().equalsIgnoreCase("marker")) {
					details = "type: " + itemInteraction.getItemType()  + ", name: " + itemInteraction.getItemName() + ", id: " + itemInteraction.getItemId() + ", detail id: " + itemInteraction.getDetailId();
				} else {
					details = "type: " + itemInteraction.getItemType()  + ", name: " + itemInteraction.getItemName() + ", id: " + itemInteraction.getItemId();
				}
				((SherpaApplication) getActivity().getApplication()).trackEvent("sherpaActivity", "listen", details);
				// With no recorded audio path, the detail text on screen is spoken instead of a
				// file being played.
				if (itemInteraction.getAudioPath() == null) {
					SherpaApplication.getApp().getGPSHelper().speak((String) eventDetail.getText());
				} else {
					SherpaApplication.getApp().getGPSHelper().playTappedMarker(itemInteraction.getAudioPath());
				}
			}
		});
		
		// A tap only opens a confirmation; the report is sent by the listener below when "Yes" is
		// chosen, and "No" is given a null listener.
		reportButton.setOnClickListener(new View.OnClickListener() { 			
			// Created once with this click listener and reused for every confirmation dialog it
			// opens.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The progress dialog is dismissed in the callback after both success and
					// failure, so each result path ends by calling dismissProgressDialog.
					SherpaApplication.getApp().showProgress("Reporting Audible...");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("originatorProfileId", ParseUtility.sharedInstance.getCurrentUserProfileId());
					// The flag targets the marker detail id, not the item id.
					params.put("contentObjectId", itemInteraction.getDetailId());
					params.put("contentType", "MarkerDetail");
					ParseCloud.callFunctionInBackground("executeFlagAction", params, new FunctionCallback<Object>() {
					  public void done(Object success, ParseException e) {
					    if (e == null) {
								// The application context is used, because the fragment may have
								// been detached before the callback arrived.
								Toast.makeText(SherpaApplication.getApp(), "This audible has been flagged and will be reviewed.", Toast.LENGTH_SHORT).show();
					    } else {
								Toast.makeText(SherpaApplication.getApp(), "Unable to report this audible.  Please try again.", Toast.LENGTH_SHORT).show();
					    }
							SherpaApplication.getApp().dismissProgressDialog();
					  }
					});
				} 
			};
			
			
			@Override
			public void onClick(View arg0) {				
				SherpaFragment.showAlert("Report Audible", "Are you sure you would like to report this audible as inappropriate?", "Yes", "No", listener, null);
			} 
		});
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Fills the profile panel from a background query on the interaction's profile object id. The
	 * views are found here and kept as finals so the callback can update them later; on a query
	 * error nothing is changed.
	 */
	private void updateProfileViews(View rootView) {
		final RoundedImageView avatarView =
				(RoundedImageView) rootView.findViewById(R.id.profile_avatar);

		final TextView profileName = (TextView) rootView.findViewById(R.id.profile_name);
		final ImageView skillLevelIcon = (ImageView) rootView.findViewById(R.id.profile_skill_level_icon);
		final TextView riderTypeAbbr = (TextView) rootView.findViewById(R.id.profile_rider_type_abbr);
		final TextView riderTypeSkillLabel = (TextView) rootView.findViewById(R.id.profile_rider_type_skill_label);

    ParseQuery<ParseObject> query = ParseQuery.getQuery("Profile");
    query.whereEqualTo("objectId", itemInteraction.getProfileObjectId());      
    query.getFirstInBackground(new GetCallback<ParseObject>() {

			@Override
			public void done(ParseObject profile, ParseException e) {
				if (e == null) {
					ParseFile avatarFile = profile.getParseFile("avatar_large");
					
					// The border color follows the profile type even when the profile has no
					// avatar file.
					avatarView.setBorderColor(SherpaApplication.getApp().getProfileTypeColor(profile.getString("profile_type")));
					
					if (avatarFile != null) {
						// A second background fetch; if it returns no data, the avatar keeps
						// whatever it showed before.
						avatarFile.getDataInBackground(new GetDataCallback() {
							public void done(byte[] data, ParseException e) {
								if (data != null) {
									Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
									DisplayMetrics dm = new DisplayMetrics();
									SherpaApplication.getApp().getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
									// The minimum size is set to the full screen dimensions before
									// the bitmap is applied.
									avatarView.setMinimumHeight(dm.heightPixels);
									avatarView.setMinimumWidth(dm.widthPixels);
									avatarView.setImageBitmap(bm);
								}
							}
						});
					} else {
						avatarView.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.default_profile_image));
					}
					
					profileName.setText(profile.getString("name"));
					
					// Built as skill word plus rider word: skill_level "expert" with rider_type
					// "boarder" gives "Expert Boarder" and abbreviation "B"; a missing or unknown
					// skill leaves just "Boarder".
					String skillLevelRiderType = "";
					String skillLevel = profile.getString("skill_level");
					if (skillLevel != null) {
						if (skillLevel.equalsIgnoreCase("beginner")) {
							// The application's resources are used, because the fragment may
							// have been detached by the time this callback runs.
							skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_beginner));
							skillLevelRiderType = "Beginner ";
						} else if (skillLevel.equalsIgnoreCase("intermediate")) {
							skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_intermediate));
							skillLevelRiderType = "Intermediate ";
						} else if (skillLevel.equalsIgnoreCase("advanced")) {
							skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_advanced));
							skillLevelRiderType = "Advanced ";
						} else if (skillLevel.equalsIgnoreCase("expert")) {
							skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_expert));
							skillLevelRiderType = "Expert ";
						} else if (skillLevel.equalsIgnoreCase("terrain")) {
							skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_terrain));
							skillLevelRiderType = "Terrrain ";
						}
					}
					
					// An unmatched rider type leaves the abbreviation view untouched and adds
					// nothing to the label.
					String riderType = profile.getString("rider_type");
					if (riderType != null) {
						if (riderType.equalsIgnoreCase("skier")) {
							riderTypeAbbr.setText("S");
							skillLevelRiderType += "Skier";
						} else if (riderType.equalsIgnoreCase("boarder")) {
							riderTypeAbbr.setText("B");
							skillLevelRiderType += "Boarder";
						} else if (riderType.equalsIgnoreCase("other")) {
							riderTypeAbbr.setText("O");
							skillLevelRiderType += "Other";
						}
					}
					riderTypeSkillLabel.setText(skillLevelRiderType);
					
				}
			}
		});
	}
}
