package com.selvania.sherpa.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.baoyz.actionsheet.ActionSheet;
import com.selvania.sherpa.GoogleMapFragment;
import com.selvania.sherpa.Log;
import com.selvania.sherpa.MainActivity;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SettingsHelper;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Profile;
import com.selvania.sherpa.recos.RecommendationsFragment;
import com.selvania.sherpa.statistics.StatisticsFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.makeramen.RoundedImageView;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.ui.ParseLoginBuilder;
import com.parse.ui.ParseLoginFragment;
import com.parse.ui.ParseSignupFragment;

import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ActionSheetListener so that the settings sheet built in showActionSheet reports the
 * chosen entry back to onOtherButtonClick and its closing to onDismiss.
 */
public class ProfileDetailFragment extends SherpaFragment implements ActionSheet.ActionSheetListener
{
	private static final int LOGIN_REQUEST = 0;
	/**
	 * Checked in onStart: while no user is logged in and this is false, the login screen is pushed
	 * instead of starting a refresh.
	 */
	private boolean loginDismissed = false;
    /**
     * Id of the profile shown. Null stands for the logged-in user's own profile, and RefreshTask
     * replaces null with that id before querying. The id is also the prefix of the count keys
     * stored in app_prefs.
     */
    private String profileId = null;
    /**
     * Latest Profile object, loaded by RefreshTask or handed in through setParseProfileObject.
     * Every click handler and finishUpdateProfileViews read it, and finishUpdateProfileViews draws
     * nothing while it is null.
     */
    private ParseObject profile;
    boolean profileHasBeenRefreshed = false;
    /**
     * Set by pull-to-refresh so that the next RefreshTask result also triggers a full
     * retrieveProfileData call. That result clears it once it has acted on it, so refreshes
     * started from onStart or from broadcasts stay limited to the profile and its counts.
     */
    boolean fullRefreshOnDemand = false;
    
	/**
	 * Pull-to-refresh container; its listener is attached in updateUI and its spinner is closed in
	 * RefreshTask.onPostExecute.
	 */
	private PullToRefreshScrollView pullToRefreshScrollView;
    RoundedImageView avatarView;
	TextView profileName;
	ImageView skillLevelIcon;
	TextView riderTypeAbbr;
	TextView riderTypeSkillLabel;
	TextView profileBio;
	Button followButton;
	ImageButton settingsButton;
	Button audiblesButton;
	Button followersButton;
	Button followingButton;
	Button statsButton;
	Button recosButton;
    Button playChimeButton;
    /**
     * Hidden at the start of each view update; fetchMarkersHit writes an Audibles Hit count into
     * it.
     */
    TextView markersHitLabel;
    
    ImageButton reportButton;
    
	MediaPlayer mediaPlayer;
	
	/**
	 * Last map of counts returned by the retrievePrivateDataCounts cloud function. Each entry is
	 * also copied into app_prefs, and the view update reads the counts from there, not from this
	 * map.
	 */
	HashMap<String, Integer> dataCounts;
	
	/**
	 * Stores the context through SherpaFragment.setContext and returns a fresh fragment with no
	 * profile id. It therefore shows the logged-in user's own profile unless setProfileId is
	 * called before onStart.
	 */
	public static SherlockFragment newInstance(Context context)
	{
		SherpaFragment.setContext(context);
		ProfileDetailFragment f = new ProfileDetailFragment();
		
		return f;
	}
	
	/**
	 * Must be set before onStart to show another user's profile, because onStart decides from it
	 * which follow broadcasts to listen for.
	 */
	public void setProfileId(String profileId)
	{
		this.profileId = profileId;
	}
	
    public String getProfileId()
    {
    	return this.profileId;
    }
    
    public void setProfileHasBeenRefreshed(boolean value)
	{
		this.profileHasBeenRefreshed = value;
	}
    
    /**
     * Replaces the cached Profile object; updateLoggedInUserDetails reads its object id, so this
     * must be called before that method.
     */
    public void setParseProfileObject(ParseObject parseProfile)
    {
    	this.profile = parseProfile;
    }
	
	/**
	 * Inflates the layout, binds each view into the fields used by finishUpdateProfileViews and
	 * attaches the click handlers. The follow button's handler is attached later, during each view
	 * update, because it acts on the loaded profile.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_profile_detail, container, false);
        this.pullToRefreshScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.profile_detail_scrollView);
		avatarView = (RoundedImageView) rootView.findViewById(R.id.profile_avatar);
		profileName = (TextView)rootView.findViewById(R.id.profile_name);
		skillLevelIcon = (ImageView)rootView.findViewById(R.id.profile_skill_level_icon);
		riderTypeAbbr = (TextView)rootView.findViewById(R.id.profile_rider_type_abbr);
		riderTypeSkillLabel = (TextView)rootView.findViewById(R.id.profile_rider_type_skill_label);
		profileBio = (TextView)rootView.findViewById(R.id.profile_bio);
		followButton = (Button)rootView.findViewById(R.id.follow_button);
        
        playChimeButton = (Button)rootView.findViewById(R.id.play_chime_button);
        markersHitLabel = (TextView)rootView.findViewById(R.id.markers_hit_label);
        
        // Plays the profile's identifying sound. It uses the uploaded chime file if there is one,
        // otherwise speaks chime_text, otherwise speaks the username; with none of the three
        // nothing happens.
        playChimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // profile is null until a refresh has loaded it; reading it then throws, and
                    // the RuntimeException catch below only prints the trace.
                    ParseFile chimeFile = profile.getParseFile("chime");
                    final String chimeText = profile.getString("chime_text");
                    final String userName = profile.getString("username");
                    
                    if(chimeFile != null)
                    {
                        chimeFile.getDataInBackground(new GetDataCallback()
                                                      {
                                                          public void done(byte[] data, ParseException e)
                                                          {
                                                            // success stays true only if the download reported
                                                            // no error and the bytes were written; either
                                                            // failure leads to the error alert instead of
                                                            // playback.
                                                            boolean success = true;
                                                            // Fixed file name with the extension taken from
                                                            // resources, so each play overwrites the previous
                                                            // temporary sound in the app's private storage.
                                                            String filePath = "alert_temp_sound." + SherpaApplication.getApp().getResources().getString(R.string.audio_file_extension);
                                                              
                                                                if(e == null)
                                                                {
                                                                    try
                                                                    {
                                                                        // MODE_PRIVATE replaces any existing file of that
                                                                        // name, so the playback below always uses the bytes
                                                                        // just downloaded.
                                                                        FileOutputStream FOS = SherpaApplication.getApp().openFileOutput(filePath, Context.MODE_PRIVATE);
                                                                        FOS.write(data);
                                                                        FOS.close();
                                                                    }
                                                                    catch (FileNotFoundException fnfe)
                                                                    {
                                                                        success = false;
                                                                        fnfe.printStackTrace();
                                                                    }
                                                                    catch (IOException ioe)
                                                                    {
                                                                        success = false;
                                                                        ioe.printStackTrace();
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    success = false;
                                                                }
                                                              
                                                              if(success)
                                                              {
                                                                  // Playback is given the file name rather than the
                                                                  // bytes, so the file must already be fully written
                                                                  // and closed at this point.
                                                                  SherpaApplication.getApp().getGPSHelper().playTappedMarker(filePath);
                                                              }
                                                              else
                                                              {
                                                                  SherpaFragment.showAlert("Sherpa Error", "Could not retrieve alert sound.", "Ok", null, null, null);
                                                              }
                                                          }
                                                      });
                    }
                    else if(chimeText != null)
                    {
                        SherpaApplication.getApp().getGPSHelper().speak(chimeText);
                    }
                    else if(userName != null)
                    {
                        SherpaApplication.getApp().getGPSHelper().speak(userName);
                    }
                }
                catch (RuntimeException rte)
                {
                    rte.printStackTrace();
                }
            }
        });
        
        reportButton = (ImageButton)rootView.findViewById(R.id.profile_flag_button);
        
        // Asks for confirmation first; only the Yes button of the alert sends the report.
        reportButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The progress dialog stays up until the cloud call returns.
                        SherpaApplication.getApp().showProgress("Reporting User...");
                        
                        // The cloud function receives who reports, which object is reported and
                        // its kind. Here the kind is always Profile and the object is the
                        // displayed profileId.
                        HashMap<String,Object> params = new HashMap<String,Object>();
                        params.put("originatorProfileId", ParseUtility.sharedInstance.getCurrentUserProfileId());
                        params.put("contentObjectId", profileId);
                        params.put("contentType", "Profile");
                        
                        ParseCloud.callFunctionInBackground("executeFlagAction", params,
                        new FunctionCallback<Object>()
                        {
                            public void done(Object obj, ParseException e)
                            {
                                if(e == null)
                                {
                                    Toast.makeText(getActivity(), "This user has been flagged and will be reviewed.", Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    Toast.makeText(getActivity(), "Unable to report this user.  Please try again.", Toast.LENGTH_SHORT).show();
                                }
                                
                                // Dismissed in both outcomes, so the dialog opened above is always
                                // closed once the call returns.
                                SherpaApplication.getApp().dismissProgressDialog();
                            }
                        });
                    }
                };
                
                SherpaFragment.showAlert("Report User", "Are you sure you would like to report this user as inappropriate?", "Yes", "No", positiveListener, null);
            }
        });
        
        settingsButton = (ImageButton)rootView.findViewById(R.id.profile_settings_button);
        
        settingsButton.setOnClickListener(new View.OnClickListener()
		                                    {
												@Override
												public void onClick(View v)
												{
                                                    // The theme is set on the activity before the sheet
                                                    // is built, so the sheet created in showActionSheet
                                                    // takes its look from that style.
                                                    getActivity().setTheme(R.style.ActionSheetStyleIOS6);
													showActionSheet();
												}
		                                    });
		
		audiblesButton = (Button)rootView.findViewById(R.id.audibles_button);
		// Opens the map of this profile's audibles. It does so only for a logged-in user who owns
		// or follows the profile, and only if the profile is not hidden; every other case ends in
		// an alert.
		audiblesButton.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													try
													{
                                                        // Follow check.
														if(ParseUser.getCurrentUser() != null)
														{
                                                            // A profile not yet loaded, or one without
                                                            // profile_type, throws here; the RuntimeException
                                                            // handler below only prints it.
                                                            if(profile.getString("profile_type").equalsIgnoreCase("hidden"))
                                                            {
                                                                // Title and message come from remote settings, so
                                                                // the hidden-profile wording is not fixed in this
                                                                // class.
                                                                SherpaFragment.showAlert(SettingsHelper.sharedInstance.getSetting("hidden_profile_alert_title").toString(), SettingsHelper.sharedInstance.getSetting("hidden_profile_alert_message").toString(), "Ok", null, null, null);
                                                            }
                                                            else
                                                            {
                                                                // The owner or a follower may open the map; ids are
                                                                // compared ignoring case.
                                                                if(ParseUtility.sharedInstance.getCurrentUserProfileId().equalsIgnoreCase(profileId) || DataHelper.sharedInstance.isFollowingProfile(profileId))
                                                                {
                                                                    // The map is pushed onto whichever tab is currently
                                                                    // showing, so it opens inside the same tab stack as
                                                                    // this profile.
                                                                    TabInfo tab = getTabStack().getCurrentTabInfo();
                                                                    
                                                                    // The main activity's shared map fragment is reused
                                                                    // rather than created, so its tab mode and profile
                                                                    // id are set here before it is shown.
                                                                    GoogleMapFragment fragment = SherpaApplication.getApp().getMainActivity().getMapFragment();
                                                                    fragment.setIsTabBased(false);
                                                                    fragment.setProfileId(profileId);
                                                                    
                                                                    // The five tab positions are each passed through to the
                                                                    // map. Any other position leaves the map without a
                                                                    // per-tab profile id.
                                                                    if(tab.getTabPosition() == MainActivity.FOLLOW_TAB)
                                                                    {
                                                                        fragment.setProfileIdForTab(profileId, MainActivity.FOLLOW_TAB);
                                                                    }
                                                                    else if(tab.getTabPosition() == MainActivity.AUDIBLES_TAB)
                                                                    {
                                                                        fragment.setProfileIdForTab(profileId, MainActivity.AUDIBLES_TAB);
                                                                    }
                                                                    else if(tab.getTabPosition() == MainActivity.HOME_TAB)
                                                                    {
                                                                        fragment.setProfileIdForTab(profileId, MainActivity.HOME_TAB);
                                                                    }
                                                                    else if(tab.getTabPosition() == MainActivity.PROFILE_TAB)
                                                                    {
                                                                        fragment.setProfileIdForTab(profileId, MainActivity.PROFILE_TAB);
                                                                    }
                                                                    else if(tab.getTabPosition() == MainActivity.MORE_TAB)
                                                                    {
                                                                        fragment.setProfileIdForTab(profileId, MainActivity.MORE_TAB);
                                                                    }
                                                                    
                                                                    // A map that has not been initialized is pushed
                                                                    // without this call.
                                                                    if(fragment.getIsInitialized())
                                                                    {
                                                                        fragment.onShow();
                                                                    }
                                                                    
                                                                    getTabStack().pushFragment(tab, fragment);
                                                                }
                                                                else
                                                                {
                                                                    // The data type ends the alert message, for example
                                                                    // Please follow this user to view their audibles.
                                                                    showLoginFollowAlert(false, "audibles");
                                                                }
                                                            }
														}
														else
														{
															// Logged-out users get the login wording, in which
															// the data type is not used, so an empty string is
															// passed.
															showLoginFollowAlert(true, "");
														}
													}
													catch(RuntimeException e)
													{
														e.printStackTrace();
													}
												}
											});
		
		followersButton = (Button)rootView.findViewById(R.id.followers_button);
		// Lists the users who follow this profile. The cloud function is asked for follow records
		// whose target_profile_id is this profile, and each record's originator_profile_id is
		// collected.
		followersButton.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
                                                    if(ParseUser.getCurrentUser() != null)
                                                    {
                                                        if(ParseUtility.sharedInstance.getCurrentUserProfileId().equalsIgnoreCase(profileId) || DataHelper.sharedInstance.isFollowingProfile(profileId))
                                                        {
                                                            // When the server cannot be reached, this handler
                                                            // opens no progress dialog and pushes nothing.
                                                            if(ParseUtility.sharedInstance.canReachServer(true))
                                                            {
                                                                SherpaApplication.getApp().showProgress("Gathering Data...");
                                                                
                                                                HashMap<String,Object> params = new HashMap<String,Object>();
                                                                params.put("profileId", profileId);
                                                                params.put("profileIdType", "target_profile_id");
                                                                params.put("excludeTriggerProfile", true);
                                                                
                                                                ParseCloud.callFunctionInBackground("retrieveFollowData", params,
                                                                new FunctionCallback<Object>()
                                                                {
                                                                    public void done(final Object obj, ParseException e)
                                                                    {
                                                                        ArrayList<ParseObject> messages = (ArrayList<ParseObject>)obj;
                                                                            
                                                                        // The check e == null comes first, so a null result
                                                                        // from a failed call is never asked for its size. An
                                                                        // empty result pushes nothing; the dialog is
                                                                        // dismissed either way.
                                                                        if(e == null && messages.size() > 0)
                                                                        {
                                                                            ArrayList<String> followers = new ArrayList<String>();
                                                                            
                                                                            for(int i = 0;i < messages.size();i++)
                                                                            {
                                                                                followers.add(messages.get(i).getString("originator_profile_id"));
                                                                            }
                                                                                
                                                                            if(followers.size() > 0)
                                                                            {
                                                                                // The list screen is given a query rather than
                                                                                // loaded objects. The query selects every Profile
                                                                                // whose objectId is among the collected ids, so an
                                                                                // id that appears twice still yields that profile
                                                                                // once.
                                                                                ParseQuery<ParseObject> query = ParseQuery.getQuery("Profile");
                                                                                query.whereContainedIn("objectId", followers);
                                                                                
                                                                                TabInfo tab = getTabStack().getCurrentTabInfo(); // override tab for tab based fragment
                                                                                SherlockFragment fragment = ProfilesListFragment.newInstance(getActivity());
                                                                                ((ProfilesListFragment)fragment).setQuery(query);
                                                                                ((ProfilesListFragment)fragment).setTitle(profile.getString("name") + "'s Followers");
                                                                                getTabStack().pushFragment(tab, fragment);
                                                                            }
                                                                        }
                                                                        
                                                                        SherpaApplication.getApp().dismissProgressDialog();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                        else
                                                        {
                                                            showLoginFollowAlert(false, "followers");
                                                        }
                                                    }
                                                    else
                                                    {
                                                        showLoginFollowAlert(true, "");
                                                    }
												}
											});
		
		followingButton = (Button)rootView.findViewById(R.id.following_button);
		// Mirror of the followers handler with the roles swapped. Records where this profile is
		// the originator are fetched and each record's target_profile_id is collected, giving the
		// profiles it follows.
		followingButton.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
                                                    if(ParseUser.getCurrentUser() != null)
                                                    {
                                                        if(ParseUtility.sharedInstance.getCurrentUserProfileId().equalsIgnoreCase(profileId) || DataHelper.sharedInstance.isFollowingProfile(profileId))
                                                        {
                                                            if(ParseUtility.sharedInstance.canReachServer(true))
                                                            {
                                                                SherpaApplication.getApp().showProgress("Gathering Data...");
                                                                
                                                                HashMap<String,Object> params = new HashMap<String,Object>();
                                                                params.put("profileId", profileId);
                                                                params.put("profileIdType", "originator_profile_id");
                                                                params.put("excludeTriggerProfile", true);
                                                                
                                                                ParseCloud.callFunctionInBackground("retrieveFollowData", params,
                                                                new FunctionCallback<Object>()
                                                                {
                                                                    public void done(final Object obj, ParseException e)
                                                                    {
                                                                          ArrayList<ParseObject> messages = (ArrayList<ParseObject>)obj;
                                                                            
                                                                          if(e == null && messages.size() > 0)
                                                                          {
                                                                              ArrayList<String> followees = new ArrayList<String>();
                                                                              
                                                                              for(int i = 0;i < messages.size();i++)
                                                                              {
                                                                                  followees.add(messages.get(i).getString("target_profile_id"));
                                                                              }
                                                                              
                                                                              if(followees.size() > 0)
                                                                              {
                                                                                  ParseQuery<ParseObject> query = ParseQuery.getQuery("Profile");
                                                                                  query.whereContainedIn("objectId", followees);
                                                                                  
                                                                                  TabInfo tab = getTabStack().getCurrentTabInfo(); // override tab for tab based fragment
                                                                                  SherlockFragment fragment = ProfilesListFragment.newInstance(getActivity());
                                                                                  ((ProfilesListFragment)fragment).setQuery(query);
                                                                                  ((ProfilesListFragment)fragment).setTitle(profile.getString("name") + "'s Following");
                                                                                  getTabStack().pushFragment(tab, fragment);
                                                                              }
                                                                          }
                                                                        
                                                                          // Closes the dialog opened before the call, whether
                                                                          // or not a list was pushed.
                                                                          SherpaApplication.getApp().dismissProgressDialog();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                        else
                                                        {
                                                            showLoginFollowAlert(false, "following");
                                                        }
                                                    }
                                                    else
                                                    {
                                                        showLoginFollowAlert(true, "");
                                                    }
												}
											});
        
        statsButton = (Button)rootView.findViewById(R.id.stats_button);
		// Opens season statistics on the current tab. No login or follow check is made here;
		// finishUpdateProfileViews makes this button visible only on the user's own profile.
		statsButton.setOnClickListener(new View.OnClickListener()
		                                    {
												@Override
												public void onClick(View v)
												{
                                                    TabInfo tab = getTabStack().getCurrentTabInfo(); // override tab for tab based fragment
													SherlockFragment fragment = StatisticsFragment.newInstance(getActivity());
                                                    ((StatisticsFragment)fragment).setMode("season");
                                                    getTabStack().pushFragment(tab, fragment);
												}
		                                    });
        
        recosButton = (Button)rootView.findViewById(R.id.recos_button);
		// Like the stats button, finishUpdateProfileViews shows this only on the user's own
		// profile.
		recosButton.setOnClickListener(new View.OnClickListener()
		                                    {
												@Override
												public void onClick(View v)
												{
                                                    TabInfo tab = getTabStack().getCurrentTabInfo(); // override tab for tab based fragment
													SherlockFragment fragment = RecommendationsFragment.newInstance(getActivity());
                                                    getTabStack().pushFragment(tab, fragment);
												}
		                                    });
        
        // Set only after every view field above is bound and every listener attached.
        setViewHasBeenBuilt(true);
		return rootView;
	}
    
    /**
     * Attaches the pull-to-refresh listener only when a user is logged in and the view has been
     * built; otherwise a pull starts nothing here. A pull sets fullRefreshOnDemand, so unlike the
     * refresh from onStart its result also asks ParseUtility for the full profile data.
     */
    @Override
	public void updateUI()
	{
        super.updateUI();
        
        if(ParseUser.getCurrentUser() != null && this.pullToRefreshScrollView != null)
        {
            this.pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>()
            {
                @Override
                public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
                {
                    fullRefreshOnDemand = true;
                    SherpaApplication.getApp().showProgress("Gathering Data ...");
                    new RefreshTask().execute();
                }
            });
        }
	}
    
    /**
     * Chooses the alert wording. With showLogin true the login text stays; otherwise a public
     * profile asks the user to follow, a private one asks them to send a follow request, and an
     * unloaded profile reports an error. For example, showLogin false, dataType followers and
     * privacy false give the title Please Follow and the message Please follow this user to view
     * their followers.
     */
    private void showLoginFollowAlert(boolean showLogin, String dataType)
    {
        String title = "Login Required";
        String message = "Registration/login is required to view this Sherpa user.";
        
        if(!showLogin)
        {
            if(this.profile != null)
            {
                if(!this.profile.getBoolean("privacy"))
                {
                    title = "Please Follow";
                    message = "Please follow this user to view their " + dataType;
                }
                else
                {
                    title = "Private User";
                    message = "Please send a request to follow this user to view their " + dataType;
                }
            }
            else
            {
                title = "Profile Error";
                message = "An error occurred for this profile.  Please back up and try again.";
            }
        }
        
        // Only the negative button has text, so the alert shows a single Ok button with no
        // listener.
        SherpaFragment.showAlert(title, message, null, "Ok", null, null);
    }
    
    /**
     * Takes the id from the cached profile object, so setParseProfileObject must have been called
     * first, then redraws through updateProfileViews.
     */
    public void updateLoggedInUserDetails()
    {
        profileId = profile.getObjectId();
        updateProfileViews();
    }
	
	/**
	 * Pairs with the registration in onStart. When no user was logged in nothing was registered,
	 * and LocalBroadcastManager then returns from unregisterReceiver without effect.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
        Log.e(ProfileDetailFragment.class.getSimpleName(), "onStop");
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}
	
	/**
	 * Runs the one-time migration check and listens for broadcasts. It then either pushes the
	 * login screen or starts a refresh, and finally attaches the pull-to-refresh listener through
	 * updateUI.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
        
        handleMigrationCleanup();
        
        Log.e(ProfileDetailFragment.class.getSimpleName(), "onStart");
        
        IntentFilter filter = new IntentFilter();
        
        // profileRetrieved is always in the filter, but the filter is registered only when a user
        // is logged in.
        filter.addAction("profileRetrieved");
        
        if(ParseUser.getCurrentUser() != null)
        {
            // Follow-state broadcasts are subscribed to only when viewing someone else's profile,
            // whose follow button they affect. A null profileId means the user's own profile and
            // skips them.
            if(this.profileId != null && !ParseUtility.sharedInstance.getCurrentUserProfileId().equalsIgnoreCase(profileId))
            {
                filter.addAction("followedProfileMessagesRefreshed");
                filter.addAction("pendingFollowRequestsRefreshed");
            }
            
            // Register to receive messages.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
        }
        
        // Without a user, the login screen is pushed unless loginDismissed is set. Every other
        // case starts a refresh, including a logged-out user after login was dismissed.
        if(ParseUser.getCurrentUser() == null && !loginDismissed)
        {
        	showLogin();
        }
        else
        {
            // The dialog opened here is closed in RefreshTask.onPostExecute.
            SherpaApplication.getApp().showProgress("Gathering Data...");
            new RefreshTask().execute();
        }
        
		updateUI();
	}
    
    /**
     * Follow-state broadcasts start a new RefreshTask with its own progress dialog, so the follow
     * button and counts are redrawn from server data.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equalsIgnoreCase("pendingFollowRequestsRefreshed") || intent.getAction().equalsIgnoreCase("followedProfileMessagesRefreshed"))
            {
                Log.e(ProfileDetailFragment.class.getSimpleName(), intent.getAction());
                SherpaApplication.getApp().showProgress("Gathering Data...");
                new RefreshTask().execute();
            }
            else if(intent.getAction().equalsIgnoreCase("profileRetrieved") && !isHidden() && !intent.getStringExtra("objectId").equalsIgnoreCase(ParseUtility.sharedInstance.getCurrentUserProfileId()))
            {
                Log.e(ProfileDetailFragment.class.getSimpleName(), intent.getAction() + "for " + intent.getStringExtra("objectId"));
                
                if(intent.getStringExtra("objectId").equalsIgnoreCase(ParseUtility.sharedInstance.getCurrentUserProfileId()))
                {
                    profileId = intent.getStringExtra("objectId");
                    updateProfileViews();
                }
            }
        }
    };
    
    /**
     * Runs its body once, until app_prefs is cleared. The first time it finds the flag unset it
     * records it and, if a user is already logged in, logs them out and pushes the login screen.
     */
    private void handleMigrationCleanup()
    {
        SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        
        if(!prefs.getBoolean("4_0_migration_logged_out_done", false))
        {
            // The flag is committed before the logout starts, so the forced logout is not repeated
            // on later starts whatever the logout does.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("4_0_migration_logged_out_done", true);
            editor.commit();
            
            // needed for migration
            if(ParseUser.getCurrentUser() != null)
            {
                new LogoutTask().execute();
                showLogin();
            }
        }
    }
    
    /**
     * Starts the load chain: query the Profile by id, then fetch its private data counts, store
     * them in app_prefs and redraw. doInBackground only issues the first background query and
     * returns an empty array. onPostExecute, which closes the progress dialog and the
     * pull-to-refresh spinner, therefore runs once that query is issued, without waiting for the
     * callbacks.
     */
    private class RefreshTask extends AsyncTask<Void, Void, String[]>
    {
        @Override
        protected String[] doInBackground(Void... voids)
        {
            // When the server is unreachable no query is made; the task still returns, so
            // onPostExecute still closes the dialog and spinner.
            if(ParseUtility.sharedInstance.canReachServer(true))
            {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Profile");
            
            // A null id means the logged-in user's own profile. The id is written back into the
            // field so that later redraws and the count keys use it.
            if(profileId == null)
            {
                profileId = ParseUtility.sharedInstance.getCurrentUserProfileId();
            }
            
            query.whereEqualTo("objectId", profileId);
            // IGNORE_CACHE forces a network read, so the profile comes from the server rather than
            // from a cached copy.
            query.setCachePolicy(ParseQuery.CachePolicy.IGNORE_CACHE);
            query.getFirstInBackground(new GetCallback<ParseObject>()
                                       {
                                           public void done(ParseObject object, ParseException e)
                                           {
                                               if(e == null)
                                               {
                                                   // The loaded object replaces profile before the
                                                   // counts are fetched, so click handlers see it even
                                                   // if the counts call then fails. A failed Profile
                                                   // query keeps the old object and redraws nothing.
                                                   profile = object;
                                                   
                                                   HashMap<String,Object> params = new HashMap<String,Object>();
                                                   params.put("profileId", profileId);
                                                   
                                                   ParseCloud.callFunctionInBackground("retrievePrivateDataCounts", params,
                                                   new FunctionCallback<Object>()
                                                   {
                                                       public void done(Object obj, ParseException e)
                                                       {
                                                           if(e == null)
                                                           {
                                                               SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
                                                               SharedPreferences.Editor editor = prefs.edit();
                                                               
                                                               // The cloud result is cast to a map of counts; a
                                                               // failed call leaves the stored counts and the views
                                                               // unchanged.
                                                               dataCounts = (HashMap<String,Integer>)obj;
                                                               
                                                               for(Map.Entry<String,Integer> dataCountEntry: dataCounts.entrySet())
                                                               {
                                                                     System.out.println(dataCountEntry.getKey() + " :: " + String.valueOf(dataCountEntry.getValue()));
                                                                    
                                                                    // The value goes through String.valueOf and
                                                                    // Integer.parseInt, so it must print as a plain
                                                                    // integer. For example, profileId abc and entry
                                                                    // markerCount=3 store abc_markerCount=3, a key that
                                                                    // finishUpdateProfileViews reads.
                                                                    editor.putInt(profileId + "_" + dataCountEntry.getKey(), Integer.parseInt(String.valueOf(dataCountEntry.getValue())));
                                                               }
                                                               
                                                               // All counts are written in one commit after the
                                                               // loop, so the redraw below reads the complete set.
                                                               editor.commit();
                                                               
                                                               // Runs only after a pull-to-refresh, and only for
                                                               // the user's own profile or one they follow. The
                                                               // flag is cleared first, so one pull leads to one
                                                               // full reload.
                                                               if(fullRefreshOnDemand && (DataHelper.sharedInstance.isFollowingProfile(profileId) || (profileId != null && ParseUtility.sharedInstance.getCurrentUserProfileId().equalsIgnoreCase(profileId))))
                                                               {
                                                                   fullRefreshOnDemand = false;
                                                                   
                                                                   if(ParseUtility.sharedInstance.getCurrentUserProfileId().equalsIgnoreCase(profileId))
                                                                   {
                                                                       // The last argument is true only for the user's own
                                                                       // profile; the other arguments are the same in both
                                                                       // calls.
                                                                       ParseUtility.sharedInstance.retrieveProfileData(profileId, false, false, true);
                                                                   }
                                                                   else
                                                                   {
                                                                       ParseUtility.sharedInstance.retrieveProfileData(profileId, false, false, false);
                                                                   }
                                                                   
                                                                   if(profileId != null && ParseUtility.sharedInstance.getCurrentUserProfileId().equalsIgnoreCase(profileId))
                                                                   {
                                                                       // Own profile only: the logged-in user's app-wide
                                                                       // extra data is refreshed as well.
                                                                       SherpaApplication.getApp().refreshLoggedinUserAdditionalData();
                                                                   }
                                                               }
                                                               
                                                               // The redraw comes after the counts are committed,
                                                               // so the buttons show the values just fetched.
                                                               updateProfileViews();
                                                           }
                                                       }
                                                   });
                                               }
                                           }
                                       });
            }
            
            return new String[0];
        }
        
        /**
         * Runs on the UI thread once doInBackground returns. It closes the progress dialog opened
         * by whoever started the task and ends the pull-to-refresh animation.
         */
        @Override
        protected void onPostExecute(String[] result) 
        {
            SherpaApplication.getApp().dismissProgressDialog();
            pullToRefreshScrollView.onRefreshComplete();
            
            super.onPostExecute(result);
        }
    }
    
    /**
     * Fetches an Audibles Hit count for the given profile and writes it into markersHitLabel on
     * the UI thread. The URL is the remote setting profile_markers_hit_url with the profile id
     * appended. The request runs on a new thread because Android forbids network access on the
     * main thread. Any failure is printed and leaves the label unchanged.
     */
    public void fetchMarkersHit(final String profileId)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    URL url = new URL(SettingsHelper.sharedInstance.getSetting("profile_markers_hit_url").toString() + profileId);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    // Gives up after 15 seconds without a connection or 10 seconds without data;
                    // the resulting exception is caught by the outer handler.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();
                    
                    InputStream stream = conn.getInputStream();
                    
                    BufferedReader reader = null;
                    String result = null;
                    
                    try
                    {
                        // Lines are joined back with newlines; the JSON parser below ignores that
                        // whitespace.
                        reader = new BufferedReader(new InputStreamReader(stream,"UTF-8"),8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null)
                        {
                            sb.append(line + "\n");
                        }

                        result = sb.toString();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    try
                    {
                        // If reading failed, result is still null and parsing fails; one of the
                        // catches below prints the error.
                        final JSONObject jsonObject = new JSONObject(result);
                        
                        if(jsonObject != null)
                        {
                            // Views may only be changed on the UI thread, so the label update is
                            // posted there.
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        String hits = jsonObject.getString("hits");
                                        
                                        if(hits != null)
                                        {
                                            markersHitLabel.setText("Audibles Hit: " + hits);
                                        }
                                        else
                                        {
                                            markersHitLabel.setText("Audibles Hit: 0");
                                        }
                                    }
                                    catch (JSONException je)
                                    {
                                        je.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                    catch (JSONException e1)
                    {
                        e1.printStackTrace();
                    }
    
                    stream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
        
    }
	
	/**
	 * Redraws at once when the logged-in user's own Profile is loaded locally with a name.
	 * Otherwise it waits 1500 ms once and redraws anyway, without checking again. new Handler()
	 * binds to the calling thread's Looper, so this must run on a thread that has one, such as the
	 * main thread.
	 */
	private void updateProfileViews()
	{
        // Delay the update while the current profile is not yet loaded.
        Profile currentProfile = DataHelper.sharedInstance.retrieveCurrentProfile();
        
        if(ParseUser.getCurrentUser() == null || currentProfile == null || currentProfile.getName() == null)
        {
            Handler handler = new Handler();
            
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    finishUpdateProfileViews();
                }
            }, 1500);
        }
        else
        {
            finishUpdateProfileViews();
        }
	}
    
    /**
     * Paints every view from the cached profile and from the counts stored in app_prefs, and
     * decides which buttons appear for the owner and which for a visitor. It does nothing while
     * profile is null. A runtime error part way through is printed and leaves the views partly
     * updated.
     */
    private void finishUpdateProfileViews()
	{
		try
		{
            if(profile != null)
            {
                markersHitLabel.setVisibility(View.GONE);
                
                ParseFile avatarFile = profile.getParseFile("avatar_large");
                    
                // The avatar border color is chosen from profile_type.
                avatarView.setBorderColor(SherpaApplication.getApp().getProfileTypeColor(profile.getString("profile_type")));
                
                if(avatarFile != null)
                {
                	// A separate progress dialog covers the avatar download; it is dismissed when
                	// the download callback runs, whether or not bytes came back.
                	SherpaApplication.getApp().showProgress("Gathering Data..."); 
                    
                	avatarFile.getDataInBackground(new GetDataCallback()
					{
						public void done(byte[] data, ParseException e)
						{
							// With no bytes the previous image stays; the dialog is still
							// dismissed below.
							if(data != null)
							{
								Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			                    DisplayMetrics dm = new DisplayMetrics();
			                    
			                    SherpaApplication.getApp().getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			                    
			                    // The minimum size is the full screen size in pixels, read from
			                    // the main activity's display.
			                    avatarView.setMinimumHeight(dm.heightPixels);
			                    avatarView.setMinimumWidth(dm.widthPixels);
				                avatarView.setImageBitmap(bm);
							}
							
							SherpaApplication.getApp().dismissProgressDialog();
						}
					});
        		}
        		else
        		{
                    avatarView.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.default_profile_image));
        		}
            
                profileName.setText(profile.getString("name"));
                // The label is built from the two fields below. Each known skill level sets its
                // icon and adds a word with a trailing space; each known rider type sets the
                // abbreviation and adds a word. For example, intermediate and boarder give the
                // intermediate icon, B and Intermediate Boarder. An unknown or missing value adds
                // nothing and leaves that icon or abbreviation as it was.
                String skillLevelRiderType = "";
                
                String skillLevel = profile.getString("skill_level");
                
                if(skillLevel != null)
                {
                    if(skillLevel.equalsIgnoreCase("beginner"))
                    {
                        skillLevelIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.skill_level_beginner));
                        skillLevelRiderType = "Beginner ";
                    }
                    else if(skillLevel.equalsIgnoreCase("intermediate"))
                    {
                        skillLevelIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.skill_level_intermediate));
                        skillLevelRiderType = "Intermediate ";
                    }
                    else if(skillLevel.equalsIgnoreCase("advanced"))
                    {
                        skillLevelIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.skill_level_advanced));
                        skillLevelRiderType = "Advanced ";
                    }
                    else if(skillLevel.equalsIgnoreCase("expert"))
                    {
                        skillLevelIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.skill_level_expert));
                        skillLevelRiderType = "Expert ";
                    }
                    else if(skillLevel.equalsIgnoreCase("terrain"))
                    {
                        skillLevelIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.skill_level_terrain));
                        skillLevelRiderType = "Terrain ";
                    }
    	        }
            
                String riderType = profile.getString("rider_type");
                
                if(riderType != null)
                {
                    if(riderType.equalsIgnoreCase("skier"))
                    {
                        riderTypeAbbr.setText("S");
                        skillLevelRiderType += "Skier";
                    }
                    else if(riderType.equalsIgnoreCase("boarder"))
                    {
                        riderTypeAbbr.setText("B");
                        skillLevelRiderType += "Boarder";
                    }
                    else if(riderType.equalsIgnoreCase("other"))
                    {
                        riderTypeAbbr.setText("O");
                        skillLevelRiderType += "Other";
                    }
    			}
            
    			riderTypeSkillLabel.setText(skillLevelRiderType);
                // Tags are joined with single spaces; commons-lang returns null for a null list,
                // and a TextView shows null text as empty.
                profileBio.setText(StringUtils.join(profile.getList("tags"), " "));
            
                // Visitor layout, used when the shown profile is someone else's: the follow and
                // report buttons appear and the owner-only buttons are hidden. A profile whose
                // profile_type is trigger gets no visible follow button.
                if(profileId != null && !profileId.equalsIgnoreCase(ParseUtility.sharedInstance.getCurrentUserProfileId()))
                {
                    if(profile != null)
                    {
                        if(!profile.getString("profile_type").equalsIgnoreCase("trigger"))
                        {
                            followButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            followButton.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        followButton.setVisibility(View.VISIBLE);
                    }
                    
                    statsButton.setVisibility(View.INVISIBLE);
                    settingsButton.setVisibility(View.INVISIBLE);
                    reportButton.setVisibility(View.VISIBLE);
    	            
                    recosButton.setVisibility(View.GONE);
                    
                    if(profileId == null)
                    {
                        profileId = ParseUtility.sharedInstance.getCurrentUserProfileId();
                    }
                    
                    // The follow button's look is chosen in this order of precedence: a pending
                    // request first, then following, then not following.
                    if(DataHelper.sharedInstance.hasPendingFollowRequestForProfileId(profileId))
                    {
    	                followButton.setBackground(SherpaApplication.getApp().getResources().getDrawable(R.drawable.large_follow_button_pending));
                    }
                    else if(DataHelper.sharedInstance.isFollowingProfile(profileId))
                    {
    	                followButton.setBackground(SherpaApplication.getApp().getResources().getDrawable(R.drawable.large_follow_button_active));
                    }
                    else
                    {
    	                followButton.setBackground(SherpaApplication.getApp().getResources().getDrawable(R.drawable.large_follow_button_inactive));
                    }
    	        }
    	        else
    	        {
                    // Owner layout; a null profileId also lands here, since it stands for the
                    // user's own profile.
                    followButton.setVisibility(View.INVISIBLE);
                    settingsButton.setVisibility(View.VISIBLE);
                    reportButton.setVisibility(View.INVISIBLE);
                    statsButton.setVisibility(View.VISIBLE);
                    recosButton.setVisibility(View.VISIBLE);
    	        }
    	        
    	        // Re-attached on every redraw and reads profile when tapped, so it acts on the
    	        // object loaded at that moment. The action follows the same order as the look
    	        // above. A pending request is sent with false, and a followed profile gets the
    	        // follow action with false. An unfollowed public profile gets the follow action
    	        // with true, but only under the follow limit; a private one gets a follow request
    	        // with true. At the limit nothing happens here.
    	        followButton.setOnClickListener(new View.OnClickListener()
                                                {
            										@Override
            										public void onClick(View v)
            										{
                                                        if(ParseUser.getCurrentUser() == null)
                                                        {
                                                            SherpaFragment.showAlert("Login Required", "Registration/login is required in order to follow other Sherpa users.", "Ok", null, null, null);
                                                        }
                                                        else
                                                        {
                                                            if(ParseUtility.sharedInstance.canReachServer(true))
                                                            {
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
                                                                        {
                                                                            DataHelper.sharedInstance.executeFollowActionForProfileId(profile.getObjectId(), true, false);
                                                                        }
                                                                    }
                                                                    else
                                                                    {
                                                                        DataHelper.sharedInstance.executeFollowRequestForProfileId(profile.getObjectId(), true);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                              });
                
                // Counts written by RefreshTask under keys of the form profileId_name; a count
                // never stored reads as 0.
                SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
                
                int markerCount = prefs.getInt(profileId + "_markerCount", 0);
                int followersCount = prefs.getInt(profileId + "_followersCount", 0);
                int followingCount = prefs.getInt(profileId + "_followingCount", 0);
                
                // On the user's own profile, a followed trigger profile is left out of the
                // following count, so a stored 5 shows as 4 Following. The > 0 check keeps the
                // count from dropping below zero.
                if(followingCount > 0 && ParseUser.getCurrentUser() != null && profileId != null && ParseUtility.sharedInstance.getCurrentUserProfileId().equalsIgnoreCase(profileId) && DataHelper.sharedInstance.isFollowingTriggerProfile())
                {
                    followingCount -= 1;
                }
                
                // Every button is first reset to enabled with the normal background, because the
                // same views are reused across redraws and an earlier zero count may have disabled
                // them.
                audiblesButton.setEnabled(true);
                followersButton.setEnabled(true);
                followingButton.setEnabled(true);
                
                audiblesButton.setBackground(SherpaApplication.getApp().getResources().getDrawable(R.drawable.submit_button));
                followersButton.setBackground(SherpaApplication.getApp().getResources().getDrawable(R.drawable.submit_button));
                followingButton.setBackground(SherpaApplication.getApp().getResources().getDrawable(R.drawable.submit_button));
                
                // Zero disables the button and shows the plural; one uses the singular; more uses
                // the plural. A negative count matches no branch and keeps the previous text.
                if(markerCount == 0)
                {
                    audiblesButton.setEnabled(false);
                    audiblesButton.setBackground(SherpaApplication.getApp().getResources().getDrawable(R.drawable.disabled_button));
                    audiblesButton.setText("0 Audibles");
                }
                else if(markerCount == 1)
                {
                    audiblesButton.setText(markerCount + " Audible");
                }
                else if(markerCount > 1)
                {
                    audiblesButton.setText(markerCount + " Audibles");
                }
                
                // Same rules as the audibles button: zero disables, one is singular, more is
                // plural.
                if(followersCount == 0)
                {
                    followersButton.setEnabled(false);
                    followersButton.setBackground(SherpaApplication.getApp().getResources().getDrawable(R.drawable.disabled_button));
                    followersButton.setText("0 Followers");
                }
                else if(followersCount == 1)
                {
                    followersButton.setText(followersCount + " Follower");
                }
                else if(followersCount > 1)
                {
                    followersButton.setText(followersCount + " Followers");
                }
                
                // Following has no singular form, so a count of 1 shows as 1 Following.
                if(followingCount == 0)
                {
                    followingButton.setEnabled(false);
                    followingButton.setBackground(SherpaApplication.getApp().getResources().getDrawable(R.drawable.disabled_button));
                    followingButton.setText("0 Following");
                }
                else if(followingCount >= 1)
                {
                    followingButton.setText(followingCount + " Following");
                }
            }
		}
        catch (RuntimeException rte)
        {
            rte.printStackTrace();
        }
	}
	
	/**
	 * Pushes the Parse login screen onto the current tab after handing the same login options to
	 * MainActivity; the hosting activity must be a MainActivity or the cast throws.
	 */
	public void showLogin()
	{
		Intent parseLoginIntent = this.buildLoginIntent();
        
        ((MainActivity)getActivity()).setConfigOptions(parseLoginIntent.getExtras());
        
        TabInfo tab = getTabStack().getCurrentTabInfo(); // override tab for tab based fragment
		ParseLoginFragment fragment = ParseLoginFragment.newInstance(parseLoginIntent.getExtras());
        getTabStack().pushFragment(tab, fragment);
	}
    
    /**
     * Builds the login and signup wording and logo shared by the login screen and the account-edit
     * screen in onOtherButtonClick; usernames are not email addresses.
     */
    private Intent buildLoginIntent()
    {
        ParseLoginBuilder builder = new ParseLoginBuilder(getActivity());
        Intent parseLoginIntent = builder
                .setParseLoginEnabled(true)
                .setParseLoginButtonText("Log in")
                .setParseLoginEnabled(true)
                .setParseSignupButtonText("Create an account")
                .setParseLoginHelpText("Forgot password?")
                .setParseLoginInvalidCredentialsToastText(
                        "Your username and/or password is not correct")
                .setParseLoginEmailAsUsername(false)
                .setParseSignupSubmitButtonText("Submit")
                .setAppLogo(R.drawable.sherpa_blue_logo)
                .build();
        
        return parseLoginIntent;
    }
    
    @Override
    public void onDestroy()
	{
        super.onDestroy();
    }

	//--------------------------------------------------------------------------
	// Settings
	//--------------------------------------------------------------------------
	
	public void showActionSheet()
	{
        // The order of these four titles fixes the indexes handled in onOtherButtonClick: 0
        // account settings, 1 profile settings, 2 delete account, 3 logout.
        ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
        .setCancelButtonTitle("Cancel")
        .setOtherButtonTitles("Account Settings", "Profile Settings", "Delete Account", "Logout")
        .setCancelableOnTouchOutside(true)
        .setListener(this)
        .show();
	}
	
	/**
	 * Nothing needs undoing when the sheet closes, whether by a choice or by a cancel.
	 */
	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel)
	{
	}
	
	/**
	 * Each choice opens its screen on the current tab, except delete, which asks for confirmation
	 * first, and logout, which acts at once.
	 */
	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index)
	{
        if(index == 0)
        {
            TabInfo tab = getTabStack().getCurrentTabInfo(); // override tab for tab based fragment
            // The signup screen is reused for account editing by switching its display mode to
            // edit, with the same options as the login screen.
            ParseSignupFragment fragment = ParseSignupFragment.newInstance(this.buildLoginIntent().getExtras(), null, null);
            fragment.setDisplayMode("edit");
            getTabStack().pushFragment(tab, fragment);
        }
        else if(index == 1)
		{
            TabInfo tab = getTabStack().getCurrentTabInfo(); // override tab for tab based fragment
		    SherlockFragment fragment = ProfileSettingsFragment.newInstance(getActivity());
            getTabStack().pushFragment(tab, fragment);
		}
		else if(index == 2)
		{
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    deleteProfile();
                }
            };
            
            SherpaFragment.showAlert("Delete Profile", "Are you sure you want to delete this profile?", "Yes", "No", positiveListener, null);
		}
        else if(index == 3)
		{
		    logoutUser();
		}
	}
    
    /**
     * Clearing profileId makes the next refresh load whoever logs in next. The login screen is
     * pushed before the app-wide logout and cleanup runs.
     */
    private void logoutUser()
    {
        profileId = null;
        showLogin();
        SherpaApplication.getApp().logoutAndCleanUp();
    }
    
    /**
     * Marks the logged-in user's own Profile as deleted on the server instead of removing it:
     * active becomes false and profile_type becomes deleted. It always acts on the current user's
     * profile, not on profileId. Without a reachable server nothing happens.
     */
    private void deleteProfile()
    {
        if(ParseUtility.sharedInstance.canReachServer(true))
        {
            SherpaApplication.getApp().showProgress("Deleting Profile...");
            
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Profile");
            query.whereEqualTo("objectId", ParseUtility.sharedInstance.getCurrentUserProfileId());
            query.setCachePolicy(ParseQuery.CachePolicy.IGNORE_CACHE);
            query.getFirstInBackground(new GetCallback<ParseObject>()
                                       {
                                           public void done(final ParseObject object, ParseException e)
                                           {
                                               if(e == null)
                                               {
                                                    object.put("active", false);
                                                    object.put("profile_type", "deleted");
                                                    
                                                    // The save callback logs out and removes the
                                                    // device's copy of the profile whether or not the
                                                    // save succeeded; logoutUser runs before the local
                                                    // copy is removed.
                                                    object.saveInBackground(new SaveCallback()
                                                                                {
                                                                                    public void done(ParseException e)
                                                                                    {
                                                                                        logoutUser();
                                                                                        DataHelper.sharedInstance.deleteProfile(DataHelper.sharedInstance.retrieveProfile(object.getObjectId())); // removes profile from device
                                                                                        
                                                                                        SherpaApplication.getApp().dismissProgressDialog();
                                                                                    }
                                                                                });
                                                }
                                                else
                                                {
                                                    // A failed fetch only closes the dialog; the user
                                                    // stays logged in and nothing is changed.
                                                    SherpaApplication.getApp().dismissProgressDialog();
                                                }
                                           }
                                       });
        }
    }
}
