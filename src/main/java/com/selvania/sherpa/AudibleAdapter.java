/*
 * A list adapter that builds one row per audio marker ("audible") and shows the avatar, skill
 * level and rider type of a single profile in every row. Each row is wired with edit, play,
 * report, share and delete-selection controls. Checkbox state is kept on the MarkerModel items,
 * and deleteCount is passed to the map fragment so it can label its delete button.
 * deleteSelectedMarkers runs a chain of Parse background calls: fetch the marker set, unlink the
 * markers and save, load the markers, load their details and delete them. Only then does it delete
 * the markers locally, drop the selected rows and rebuild the fragment's map.
 */
package com.selvania.sherpa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Marker;
import com.selvania.sherpa.data.MarkerDetail;
import com.selvania.sherpa.data.MarkerSet;
import com.selvania.sherpa.data.Profile;
import com.selvania.sherpa.profile.CaptureAudioFragment;
import com.j256.ormlite.dao.CloseableIterator;
import com.makeramen.RoundedImageView;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class AudibleAdapter extends BaseAdapter {

	/**
	 * Only used to inflate rows and to read display metrics for the dp-to-pixel conversions.
	 */
	private Context mContext;
	/**
	 * Holds the caller's list by reference, so removeItem and deleteSelectedMarkers shrink the
	 * caller's list as well.
	 */
	private List<MarkerModel> mItems;
	/**
	 * Loaded once in the constructor; every row shows this profile's details, whatever the
	 * marker's own profile is.
	 */
	private Profile profile;
	/**
	 * Net count of user clicks on row checkboxes: check two rows and uncheck one, and it is 1.
	 * Nothing in this class resets it. When it is zero, deleteSelectedMarkers targets every row on
	 * the server.
	 */
	private int deleteCount = 0;
	/**
	 * Supplies delete mode, the map, the activity for dialogs and the delete-button label.
	 */
	private GoogleMapFragment fragment;

	public AudibleAdapter(Context c, List<MarkerModel> items, String profileId, GoogleMapFragment fragment) {
		mContext = c;
		mItems = items;
		this.fragment = fragment;
		
		// getView calls methods on this profile without a null check, so the id must resolve to a
		// stored profile.
		profile = DataHelper.sharedInstance.retrieveProfile(profileId);
	}
	
	public int getDeleteCount() { return deleteCount; }

	/**
	 * Removes by equals from the shared list; row positions after the removed item move down by
	 * one.
	 */
	public void removeItem(MarkerModel item) {  //Remove specified  item from list
		mItems.remove(item);        
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever an earlier item is removed.
		return position;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	} 

	/**
	 * getView creates a new holder for every row and never stores it as a tag, so it only groups
	 * the view lookups.
	 */
	static class ViewHolder {
		protected CheckBox checkbox;
		protected Button editButton;
		protected ImageButton reportButton;
		protected Button playButton;
		protected Button shareButton;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MarkerModel markerModel = mItems.get(position);
		// A fresh row is inflated on every call and convertView is ignored, so no listeners or
		// visibility carry over from a recycled row.
		View v = LayoutInflater.from(mContext).inflate(R.layout.audible_item, parent, false);
		ViewHolder viewHolder = new ViewHolder(); 

		viewHolder.checkbox = (CheckBox) v.findViewById(R.id.audible_checkbox);
		viewHolder.editButton = (Button)v.findViewById(R.id.audible_edit_button);
		viewHolder.playButton = (Button)v.findViewById(R.id.audible_play_button);
		viewHolder.reportButton = (ImageButton)v.findViewById(R.id.audible_flag_button);
		viewHolder.shareButton = (Button)v.findViewById(R.id.share_button);

		viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// The tag holds the row position set just before setChecked. If setChecked changes
				// the state, this listener fires during binding, so the tag must already be set or
				// the unboxing would fail on null.
				int index=(Integer)buttonView.getTag();  // Get the position of the view to which change happened
				mItems.get(index).setSelected(buttonView.isChecked()); // Set the value of checkbox to maintain its state.

			}
		});

		// Only real clicks reach this listener, so the programmatic setChecked during binding
		// updates the item's selection but not deleteCount.
		viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				if (cb.isChecked())
				{
					deleteCount++;
				}
				else
				{
					deleteCount--;
				}
				
				fragment.setDeleteButtonLabel(deleteCount);
			}
		});

		viewHolder.checkbox.setTag(position);
		viewHolder.checkbox.setChecked(mItems.get(position).isSelected()); 

		// Only when the listed profile is the signed-in user's own does the row hide the report
		// button and switch between delete and edit controls.
		if (profile.getProfileObjectId().equalsIgnoreCase(ParseUtility.sharedInstance.getCurrentUserProfileId()))
		{
			viewHolder.reportButton.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.playButton.getLayoutParams();			
			if (fragment.getDeleteMode())
			{
				viewHolder.checkbox.setVisibility(View.VISIBLE);
				viewHolder.editButton.setVisibility(View.GONE);
				viewHolder.shareButton.setVisibility(View.GONE);

				// applyDimension turns dp into pixels for the screen density; at density 2.0, 55
				// dp gives 110 px, and the int cast truncates any fraction.
				params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, mContext.getResources().getDisplayMetrics());
				viewHolder.playButton.setLayoutParams(params);
			}
			else
			{
				viewHolder.checkbox.setVisibility(View.GONE);
				viewHolder.editButton.setVisibility(View.VISIBLE);
				viewHolder.shareButton.setVisibility(View.VISIBLE);

				params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, mContext.getResources().getDisplayMetrics());
				viewHolder.playButton.setLayoutParams(params);
			}
		}
		else
		{
			// For other users' profiles the report button stays visible, and the share panel is
			// decided by the privacy check further down.
			viewHolder.editButton.setVisibility(View.GONE);
			viewHolder.checkbox.setVisibility(View.GONE);
		}

		RoundedImageView profileAvatar = (RoundedImageView) v.findViewById(R.id.audible_list_avatar);
		profileAvatar.setBorderColor(SherpaApplication.getApp().getProfileTypeColor(profile.getProfileType()));
		// The small avatar is read by its stored file name from the app's internal files. Any
		// failure, including OutOfMemoryError on a large bitmap, is logged and the row keeps the
		// layout's image.
		if (profile.getAvatarSmall() != null)
		{
			try
			{
				File filePath = SherpaApplication.getApp().getFileStreamPath(profile.getAvatarSmall());
				FileInputStream avatarStream = new FileInputStream(filePath);
				profileAvatar.setImageBitmap(BitmapFactory.decodeStream(avatarStream));
				avatarStream.close();
				profileAvatar.setBackground(new ColorDrawable(Color.TRANSPARENT));
			}
			catch (Exception e)
			{
				Log.e("getThumbnail() on internal storage", e.getMessage());
			}
			catch(OutOfMemoryError e)
			{
				e.printStackTrace();
			}

		}
		else
		{
			profileAvatar.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.default_profile_image));
		}

		TextView nameTextView = (TextView) v.findViewById(R.id.text1);
		nameTextView.setText(markerModel.getMarker().getName());
		TextView dateTextView = (TextView) v.findViewById(R.id.marker_date);

		DateFormat dateFormat = new DateFormat();
		// With no update time the date text keeps whatever the layout holds.
		if (markerModel.getMarker().getUpdatedAt() != null)
		{
			dateFormat.format("yyyy-MM-dd hh:mm:ss", markerModel.getMarker().getUpdatedAt());
			String dateString =  "updated on " + dateFormat.format("MMM d, yyyy", markerModel.getMarker().getUpdatedAt());
			dateTextView.setText(dateString);
		}

		ImageView skillLevelIcon = (ImageView)v.findViewById(R.id.audible_list_skill_level_icon);
		String skillLevel = profile.getSkillLevel();
		// The five known levels are matched case-insensitively. Any other non-null value leaves
		// the layout's icon in place, and null clears it with a transparent drawable.
		if (skillLevel != null)
		{
			if (skillLevel.equalsIgnoreCase("beginner"))
				skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_beginner));
			else if (skillLevel.equalsIgnoreCase("intermediate"))
				skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_intermediate));
			else if (skillLevel.equalsIgnoreCase("advanced"))
				skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_advanced));
			else if (skillLevel.equalsIgnoreCase("expert"))
				skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_expert));
			else if (skillLevel.equalsIgnoreCase("terrain"))
				skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_terrain));
		}
		else
		{
			skillLevelIcon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		TextView riderTypeAbbr = (TextView) v.findViewById(R.id.audible_list_rider_type_abbr);
		String riderType = profile.getRiderType();
		// The known types map to one letter. An unrecognised value leaves the layout's text, and
		// null clears it.
		if (riderType != null)
		{
			if (riderType.equalsIgnoreCase("skier"))
			{
				riderTypeAbbr.setText("S");
			}
			else if (riderType.equalsIgnoreCase("boarder"))
			{
				riderTypeAbbr.setText("B");
			}
			else if (riderType.equalsIgnoreCase("other"))
			{
				riderTypeAbbr.setText("O");
			}
		}
		else
		{
			riderTypeAbbr.setText("");
		}

		Button editButton = (Button)v.findViewById(R.id.audible_edit_button);
		// The marker rides on the view's tag so the click handler reads the marker of the row that
		// was tapped.
		editButton.setTag(mItems.get(position).getMarker());
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CaptureAudioFragment captureAudioFragment = CaptureAudioFragment.newInstance(fragment.getActivity());
				// The app is flagged as dropping a marker before the capture dialog opens in edit
				// mode on this marker.
				SherpaApplication.getApp().setDroppingMarker(true);
				captureAudioFragment.setCaptureMode("audible");
				captureAudioFragment.setAudibleMode("edit");
				captureAudioFragment.setMapView(fragment.getMap());
				captureAudioFragment.setCurrentMarker((Marker)v.getTag());
				captureAudioFragment.show(fragment.getActivity().getSupportFragmentManager().beginTransaction(), "CaptureAudioFragment");
			}
		});

		Button playButton = (Button)v.findViewById(R.id.audible_play_button);
		playButton.setTag(mItems.get(position).getMarker());
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Marker marker = (Marker)v.getTag();
				// Playback uses the profile reached through the marker's own set, not the
				// adapter's profile.
				SherpaApplication.getApp().getGPSHelper().playMarkerAudioFromMap(marker.getMarkerSet().getProfile().getProfileObjectId(), marker.getMarkerObjectId());
			}
		});

		ImageButton reportButton = (ImageButton)v.findViewById(R.id.audible_flag_button);
		reportButton.setTag(mItems.get(position).getMarker());
		reportButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Stored in a single field shared by all rows. The confirm handler reads the field
				// when "Yes" is pressed, not the marker captured at this tap.
				markerForReporting = (Marker)view.getTag();

				DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (markerForReporting != null)
						{
							MarkerDetail markerDetail = null;
							// Only the first detail of the marker is reported. The iterator is
							// closed in finally so its database cursor is released even if next
							// throws.
							CloseableIterator<MarkerDetail> iterator = markerForReporting.getMarkerDetails().closeableIterator();
							try { 
								if (iterator.hasNext()) markerDetail = iterator.next(); }
							finally
							{
								try {
									iterator.close();
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
							if (markerDetail != null)
							{
								// The progress dialog shown here is dismissed in the cloud
								// callback whether the call succeeds or fails.
								SherpaApplication.getApp().showProgress("Reporting Audible...");
								final HashMap<String, Object> params = new HashMap<String, Object>();
								params.put("originatorProfileId", ParseUtility.sharedInstance.getCurrentUserProfileId());
								params.put("contentObjectId", markerDetail.getDetailObjectId());
								params.put("contentType", "MarkerDetail");

								ParseCloud.callFunctionInBackground("executeFlagAction", params, new FunctionCallback<Object>() {
								   public void done(Object results, ParseException e) {
								     if (e == null) {
								       Toast.makeText(SherpaApplication.getApp(), "This audible has been flagged and will be reviewed.", Toast.LENGTH_SHORT).show();
								     } else {
								    	 Toast.makeText(SherpaApplication.getApp(), "Unable to report this audible.  Please try again.", Toast.LENGTH_SHORT).show();
								     }
								     SherpaApplication.getApp().dismissProgressDialog();
								   }
								});
							}
							else
							{
								Toast.makeText(SherpaApplication.getApp(), "Cannot obtain audible details for reporting.", Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Toast.makeText(SherpaApplication.getApp(), "Cannot obtain audible details for reporting.", Toast.LENGTH_SHORT).show();
						}
					}
				};

				// The negative listener is null, so "No" just closes the alert.
				SherpaFragment.showAlert("Report Audible", "Are you sure you would like to report this audible as inappropriate?", "Yes", "No", positiveClickListener, null);
			}
		});
		
		// A private profile hides the whole share panel, and its share button gets no listener.
		if (profile.getPrivacy())
		{
			RelativeLayout shareButtonPanel = (RelativeLayout)v.findViewById(R.id.share_button_panel);
			shareButtonPanel.setVisibility(View.GONE);
		}
		else
		{
			Button shareButton = (Button)v.findViewById(R.id.share_button);
			shareButton.setTag(mItems.get(position).getMarker());
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ParseQuery<ParseObject> query = ParseQuery.getQuery("Profile");
					query.whereEqualTo("objectId", profile.getProfileObjectId());
					query.getFirstInBackground(new GetCallback<ParseObject>() {
						// This parameter shadows the adapter's profile field, so the name passed
						// on below comes from the server copy; when the lookup fails (the
						// parameter is then null) it comes from the stored profile.
						public void done(ParseObject profile, ParseException e) {
							// useDefault stays true when the query fails or the profile has no
							// avatar_large file. In those cases the picture URL is built from the
							// configured share URL plus a fixed file name.
							boolean useDefault = true;
							String pictureUrl = null;
							if (e == null) {
								ParseFile parseFile = profile.getParseFile("avatar_large");
								if (parseFile != null) {
									useDefault = false;
									pictureUrl = parseFile.getUrl();
								}
							}
							if (useDefault) {
								pictureUrl = SettingsHelper.sharedInstance.getSetting("winter_facebook_marker_share_url").toString() + "sherpaProfile.jpg";
							}
							SherpaApplication.getApp().getMainActivity().showFacebookDialog(e == null ? profile.getString("username") : AudibleAdapter.this.profile.getUserName(), null, pictureUrl);
						}
					});
				}

			});
		}	

		return v;
	}

	/**
	 * Written by the report button's click handler and read later by the confirm handler.
	 */
	private Marker markerForReporting;
	
	public void deleteSelectedMarkers() 
	{
		// Nothing happens when canReachServer(true) returns false.
		if (ParseUtility.sharedInstance.canReachServer(true))
		{
			// Uses the signed-in user's profile, not the adapter's, and works only on its first
			// marker set. If it has no marker set, nothing happens.
			final Profile currentProfile = DataHelper.sharedInstance.retrieveCurrentProfile();

			MarkerSet markerSet = null;
			CloseableIterator<MarkerSet> iterator = currentProfile.getMarkerSets().closeableIterator();
			try { 
				if (iterator.hasNext()) markerSet = iterator.next(); }
			finally
			{
				try {
					iterator.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (markerSet != null)
			{
				String markerSetObjectId = markerSet.getSetObjectId();

				ParseQuery<ParseObject> markerSetQuery = ParseQuery.getQuery("MarkerSet");
				// Every callback level dismisses the dialog, so a failure at any step ends the
				// chain and clears it. On full success dismiss is called once per level.
				SherpaApplication.getApp().showProgress("");
				markerSetQuery.getInBackground(markerSetObjectId, new GetCallback<ParseObject>() {
					public void done(final ParseObject parseMarkerSet, ParseException e) {
						if (e == null) 
						{
							final ArrayList<String> markerIdsToDelete = new ArrayList<String>();

							//build out a list of marker object ids to delete from parse server
							for (int i=0; i < mItems.size(); i++)
							{
								// With no checked boxes, every row's marker id is collected. With
								// 3 rows and deleteCount 0, all 3 ids go to the server calls,
								// while the local row removal below only drops rows marked
								// selected.
								if (deleteCount > 0)
								{
									if (mItems.get(i).isSelected())
										markerIdsToDelete.add(mItems.get(i).getMarker().getMarkerObjectId());	
								}
								else
								{
									markerIdsToDelete.add(mItems.get(i).getMarker().getMarkerObjectId());
								}
							}

							ArrayList<ParseObject> parseMarkers = (ArrayList<ParseObject>)parseMarkerSet.get("markers");

							ArrayList<ParseObject> parseMarkersToDelete = new ArrayList<ParseObject>();
							// Each pointer in the set's "markers" array is matched
							// case-insensitively against every collected id. That costs markers
							// times ids comparisons.
							for (int i=0; i < parseMarkers.size(); i++)
							{
								boolean found = false;
								ParseObject markerParseObject = parseMarkers.get(i);
								for (int j=0; j < markerIdsToDelete.size(); j++)
								{
									String markerObjectId = markerIdsToDelete.get(j);
									if (markerParseObject.getObjectId().equalsIgnoreCase(markerObjectId))
									{
										found = true;
										break;
									}
								}
								if (found)
								{
									parseMarkersToDelete.add(markerParseObject);
								}
							}

							// The matched pointers are removed from the array and written back
							// before the save, so the set no longer references those markers.
							parseMarkers.removeAll(parseMarkersToDelete);												
							parseMarkerSet.put("markers", parseMarkers);

							parseMarkerSet.saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException e) {
									if (e == null)
									{
										// The Marker objects are loaded only to read their detail
										// pointers; in this chain only the MarkerDetail objects
										// are deleted on the server.
										ParseQuery<ParseObject> query = ParseQuery.getQuery("Marker");
										query.whereContainedIn("objectId", markerIdsToDelete);
										query.findInBackground(new FindCallback<ParseObject>() {

											@Override
											public void done(List<ParseObject> markers,	ParseException e) 
											{
												if (e == null)
												{
													ArrayList<String> markerDetailIdsToDelete = new ArrayList<String>();
													for (int i=0; i < markers.size(); i++)
													{
														// "marker_details" is read as a list of pointers,
														// and only their object ids are needed for the next
														// query.
														ArrayList<ParseObject> markerDetailParseObjects = (ArrayList<ParseObject>) markers.get(i).get("marker_details");
														for (int j=0; j < markerDetailParseObjects.size(); j++)
														{
															ParseObject markerDetailPointer = markerDetailParseObjects.get(j);
															markerDetailIdsToDelete.add(markerDetailPointer.getObjectId());
														}
													}	

													ParseQuery<ParseObject> query = ParseQuery.getQuery("MarkerDetail");
													query.whereContainedIn("objectId", markerDetailIdsToDelete);
													query.findInBackground(new FindCallback<ParseObject>() {
														public void done(List<ParseObject> markerDetails, ParseException e) {
															if (e == null) 
															{
																//delete the marker details
																ParseObject.deleteAllInBackground(markerDetails, new DeleteCallback() {
																	public void done(ParseException e) {
																		if (e == null)
																		{	
																			//delete all related markers from the local data store
																			for (int i=0; i < markerIdsToDelete.size(); i++)
																			{
																				String markerToDeleteObjectId = markerIdsToDelete.get(i);
																				// Local rows are deleted only after the server
																				// details are gone, one lookup per collected id.
																				Marker marker = DataHelper.sharedInstance.getMarker(markerToDeleteObjectId);
																				DataHelper.sharedInstance.deleteMarker(marker);
																			}
																			
																			// Passes the current profile's id to ParseUtility's
																			// updateContentFlag once the local deletions are
																			// done.
																			ParseUtility.sharedInstance.updateContentFlag(currentProfile.getProfileObjectId());
																			
																			int size = mItems.size();
																			// Walking backwards keeps unvisited indices valid
																			// while removing. With size 3, index 2 is checked,
																			// then 1, then 0, and a removal never shifts an
																			// index still to be visited.
																			for (int i = size-1; i >= 0; i--) 
																			{
																				if (mItems.get(i).isSelected())
																				{
																					removeItem(mItems.get(i));
																				}
																			}
																			
																			// The map is cleared and rebuilt from refreshed
																			// data. Then the delete-mode button's click handler
																			// is run programmatically on the fragment.
																			fragment.mapView.clear();
																			fragment.refreshData();
																			fragment.fitMapToBounds();
																			fragment.deleteModeButton.callOnClick();
																		}
																		SherpaApplication.getApp().dismissProgressDialog();
																	}
																});
															}
															SherpaApplication.getApp().dismissProgressDialog();
														}
													});
												}
												SherpaApplication.getApp().dismissProgressDialog();
											}
										});
									}
									SherpaApplication.getApp().dismissProgressDialog();
								}
							});
						}
						SherpaApplication.getApp().dismissProgressDialog();
					}
				});
			}
		}
	}
}
