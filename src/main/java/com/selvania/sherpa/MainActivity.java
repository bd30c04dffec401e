/*
 * Hosts the app's tabbed screen, where each of five tabs keeps a stack of fragments managed by the
 * tab navigation base class, and routes back presses, login callbacks and share requests onto
 * those stacks. On start it gates the app behind a terms-of-service alert whose accepted state and
 * agreed text live in the "app_prefs" shared preferences, and shows a one-time intro. A Facebook
 * UiLifecycleHelper is built in onCreate and every lifecycle callback forwards to it, so onCreate
 * must run before the others. Push notification text arrives through the launching or new intent
 * and is shown once on the next resume.
 */
package com.selvania.sherpa;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.selvania.sherpa.data.ItemInteraction;
import com.selvania.sherpa.follow.FollowFragment;
import com.selvania.sherpa.profile.ProfileDetailFragment;
import com.selvania.sherpa.recos.RecommendationsFragment;
import com.selvania.sherpa.statistics.StatsHelper;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ui.ParseLoginFragment;
import com.parse.ui.ParseLoginHelpFragment;
import com.parse.ui.ParseOnLoadingListener;
import com.parse.ui.ParseOnLoginSuccessListener;
import com.parse.ui.ParseSignupFragment;
import com.urbanairship.google.PlayServicesUtils;

import de.minonor.persistentfragmenttabs.tabsframework.AbstractTabStackNavigationActivity;
import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;

import org.codechimp.apprater.AppRater;

public class MainActivity extends AbstractTabStackNavigationActivity implements ParseLoginFragment.ParseLoginFragmentListener, ParseLoginHelpFragment.ParseOnLoginHelpSuccessListener, ParseOnLoginSuccessListener, ParseOnLoadingListener  {
	/**
	 * Request code passed to the Play Services error dialog; onActivityResult finishes the
	 * activity when a request with this code comes back canceled.
	 */
	public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

	protected int menuActivePosition = 0;
    /**
     * Keys into getTabMap(); onKeyUp uses HOME_TAB to fetch the home tab's fragment stack.
     */
    public static final int FOLLOW_TAB = 0;
    public static final int AUDIBLES_TAB = 1;
    public static final int HOME_TAB = 2;
    public static final int PROFILE_TAB = 3;
    public static final int MORE_TAB = 4;
    
	public MediaFragment mediaFragment;
	protected MenuAdapter menuAdapter;
    protected SherpaApplication appInstance;
    private Timer createTabsTimer;
    private List<Object> items;
    /**
     * Filled from the intent extra by checkIntentForPush, shown as an alert by onResume and then
     * set back to null so it appears only once.
     */
    private String pushNotificationText = null;
    private ActionBarDrawerToggle drawerToggle;
    private Fragment currentFragment;
    private Menu menu;
    private ActionBar.Tab moreTab = null;
    private ActionBar.Tab profileTab = null;
    private ActionBar.Tab homeTab = null;
    /**
     * Set through setIsNewUser; onLoginSuccess reads it to decide whether to pop a second
     * fragment, then resets it to false.
     */
    private boolean isNewUser = false;

    private GoogleMapFragment mapFragment;
    private ProfileDetailFragment profileDetailFragment;
    /**
     * Options handed to the Parse signup and help fragments; stays null until setConfigOptions is
     * called.
     */
    private Bundle configOptions;
    /**
     * Created in onCreate; onResume, onPause, onSaveInstanceState, onDestroy and onActivityResult
     * all forward to it.
     */
    private UiLifecycleHelper uiHelper;

	private final int fragmentContainer = android.R.id.content;
    
    public ActionBar.Tab getMoreTab() {
    	return moreTab;
    }
    
    public ActionBar.Tab getHomeTab() {
    	return homeTab;
    }
    
    public ProfileDetailFragment getProfileDetailFragment() {
    	return profileDetailFragment;
    }
    
    public void setConfigOptions(Bundle options) {
    	configOptions = options;
    }

    public Bundle getConfigOptions() {
    	return configOptions;
    }
    
	public GoogleMapFragment getMapFragment() {
		return mapFragment;
	}

    public void setIsNewUser() {
    	isNewUser = true;
    }
    public boolean getIsNewUser() {
    	return isNewUser;
    }
    

    /**
     * The back key always returns true (consumed), whether or not a fragment was popped; every
     * other key goes to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
      boolean result = true;

      switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	try {
	            Map<Integer,TabInfo> tabMap = getTabMap();
	            TabInfo tab = tabMap.get(HOME_TAB);
	        	Stack<android.support.v4.app.Fragment> stack = tab.getStack();
	        	
	        	boolean trailRecosFragmentPresent = false;
	        	// In proximity mode back only pops when the home stack is deeper than two and a
	        	// RecommendationsFragment is on top: a stack of three with that fragment on top is
	        	// popped, a stack of two is left alone.
	        	if (stack.size() > 2 && stack.get(stack.size()-1) instanceof RecommendationsFragment) {
	        		trailRecosFragmentPresent = true;
	        	}
	
	        	// Outside proximity mode every back press pops a fragment.
	        	if (!SherpaApplication.getApp().getGPSHelper().locationMode.equalsIgnoreCase("proximity")) {
	        		popFragment();
	        	} else if (SherpaApplication.getApp().getGPSHelper().locationMode.equalsIgnoreCase("proximity") && trailRecosFragmentPresent) {
	        		popFragment();
	        	}
        	} catch (RuntimeException e) {
        		e.printStackTrace();
        	}
            break;

      default:
        result = super.onKeyUp(keyCode, event);
        break;
      }
      return result;
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Handles configuration changes in code
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait, after a 1500 ms delay, a fresh MediaFragment is pushed or replaced on
            // whichever tab is current when the runnable fires; landscape does nothing.
            try {
	              Handler handler = new Handler();
	              handler.postDelayed(new Runnable() {
	                public void run() {
	            		pushOrReplaceFragment(getCurrentTabInfo(), MediaFragment.newInstance(MainActivity.this), true, true);
	                }
	              },1500); 
            } catch (RuntimeException e) {
            	e.printStackTrace();
            }
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
        SherpaApplication.activityResumed();
		uiHelper.onResume();  
		// A null or empty text shows nothing; otherwise a single "Ok" alert with no listeners is
		// shown and the text is cleared.
		if (pushNotificationText != null && pushNotificationText.length() > 0) {
			String title = null;
			String btn1 = "Ok";
			String btn2 = null;
			DialogInterface.OnClickListener listener1 = null;
			DialogInterface.OnClickListener listener2 = null;
			SherpaFragment.showAlert(title, pushNotificationText, btn1, btn2, listener1, listener2);
			
			pushNotificationText = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        SherpaApplication.activityPaused();
        uiHelper.onPause(); 
	}

    @Override
	protected void onNewIntent(Intent intent) {
    	// Reads the extra before the superclass call; an intent without the extra sets the text to
    	// null, dropping any message not yet shown.
    	checkIntentForPush(intent);
		super.onNewIntent(intent);
	}

	private void checkIntentForPush(Intent intent) {
		pushNotificationText = intent.getStringExtra("pushNotificationText");
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    	// Failures while saving Facebook helper state are caught so the rest of the saved state is
    	// still kept.
    	try {
        	uiHelper.onSaveInstanceState(outState);
    	} catch (RuntimeException e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }
    
    public SherpaApplication getAppInstance() {
        return appInstance;
    }
    
    public MenuAdapter getMenuAdapter() {
    	return menuAdapter;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The progress message goes up before the application is told about this activity through
		// setMainActivity.
		SherpaApplication.getApp().showProgress("Initializing App...");

        appInstance = (SherpaApplication)getApplication();
        appInstance.setMainActivity(this);

        // Portrait is locked here, and volume keys are tied to the music stream for audio
        // playback.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The helper gets the session callback field, which is already initialized when onCreate
        // runs.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);        

        // Handles a push extra on the launching intent; onNewIntent covers intents that arrive
        // later.
        checkIntentForPush(getIntent());

        // AppRater counts this launch, with version-code checking on and the dark dialog theme.
        AppRater.setVersionCodeCheckEnabled(true);
        AppRater.setDarkTheme();
        AppRater.app_launched(this);
        
 	}

	/**
	 * Returns true only when the Play Store is available, and in that case first lets
	 * PlayServicesUtils handle any Play Services error, which may show its own dialog; returns
	 * false without prompting otherwise.
	 */
	private boolean checkPlayServices() {
	    boolean googlePlayServicesAvailable = false;
		if (PlayServicesUtils.isGooglePlayStoreAvailable()) {
	    	PlayServicesUtils.handleAnyPlayServicesError(this);
	    	googlePlayServicesAvailable = true;
	    }
	    return googlePlayServicesAvailable;
	}
	
	/**
	 * The dialog uses REQUEST_CODE_RECOVER_PLAY_SERVICES, so a canceled result is caught in
	 * onActivityResult.
	 */
	void showErrorDialog(int code) {
	    GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	}
	    
    /**
     * Adds the tabs in the order follow, audibles map, home, profile, more; the map and profile
     * fragments are kept in fields so their getters can return them.
     */
    @Override
    protected void createTabs() {
        final ActionBar.Tab followTab = getSupportActionBar().newTab().setCustomView(R.layout.follow_tab_custom_view);
        addTab(followTab, FollowFragment.newInstance(this));

        final ActionBar.Tab audiblesTab = getSupportActionBar().newTab().setCustomView(R.layout.audibles_tab_custom_view);
        mapFragment = (GoogleMapFragment) GoogleMapFragment.newInstance(this);
        // Marks the map fragment as living inside a tab.
        mapFragment.setIsTabBased(true);
        addTab(audiblesTab, mapFragment);

        homeTab = getSupportActionBar().newTab().setCustomView(R.layout.home_tab_custom_view);
        addTab(homeTab, MainFragment.newInstance(this));

        // Home is selected as soon as it is added, before the profile and more tabs exist.
        homeTab.select();
        
        profileDetailFragment = (ProfileDetailFragment) ProfileDetailFragment.newInstance(this);
        profileTab = getSupportActionBar().newTab().setCustomView(R.layout.my_profile_tab_custom_view);
        addTab(profileTab, profileDetailFragment);
        
        moreTab = getSupportActionBar().newTab().setCustomView(R.layout.more_tab_custom_view);
        addTab(moreTab, new AppMenu());
    }

    /**
     * Pops a tab's stack down to its base fragment; a stack of four causes three
     * removeSherpaFragment calls.
     */
    public void clearAllFragmentsButBase(int tabNumber) {
        Map<Integer,TabInfo> tabMap = getTabMap();
        TabInfo tab = tabMap.get(tabNumber);
        // Checks the size on the calling thread, then rechecks inside the UI-thread runnable,
        // since the stack can change before it runs.
        if (tab.getStack().size() > 1) {
        	runOnUiThread(new Runnable() {
        		public void run() {
        	        final Map<Integer,TabInfo> tabMap = getTabMap();
        	        final TabInfo tab = tabMap.get(tabNumber);
        			// The loop ends only if each removeSherpaFragment call shrinks this tab's
        			// stack.
        			while (tab.getStack().size() > 1) {
                		removeSherpaFragment(tabNumber);
        			}
        		}
        	});
        }
    }

	@Override
	protected void onStart() {
		Log.e("MainActivity","onStart");
		super.onStart();
		boolean termsHaveChanged = false;
		
        SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);
		// see if terms and conditions have changed, and if so show
		String termsContent = SettingsHelper.sharedInstance.getTextContent("terms").toString().trim();
		String termsAgreedToContent = prefs.getString("terms_of_service_agreed_to_content", null);
		// With no stored agreed text, termsHaveChanged stays false.
		if (termsAgreedToContent != null) {
			termsAgreedToContent = termsAgreedToContent.trim();
			if (!termsContent.equalsIgnoreCase(termsAgreedToContent)) {
				termsHaveChanged = true;
			} else {
				termsHaveChanged = false;
			}
		}
		
		// The alert is shown if it was never shown or the terms changed; otherwise, once either
		// acceptance flag is set and location mode is not proximity, follow data is triggered from
		// the stats.
		if (!prefs.getBoolean("initial_terms_of_service_shown", false) || termsHaveChanged) {
    		showTermsOfService(false);
    	} else {
    		if (prefs.getBoolean("initial_terms_of_service_accepted", false) || prefs.getBoolean("changed_terms_of_service_accepted", false)) {
    			try {
        			if (!SherpaApplication.getApp().getGPSHelper().locationMode.equalsIgnoreCase("proximity")) {
        				SherpaApplication.getApp().checkStatsDataAndTriggerFollow();
        			}
    			} catch (NullPointerException e) {
    				e.printStackTrace();
    			}
    		}
    	}

        // The flag is committed before the intro starts so it only ever launches once;
        // FLAG_ACTIVITY_NO_HISTORY keeps the intro out of the back stack.
        if (!prefs.getBoolean("intro_shown", false)) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putBoolean("intro_shown", true);
	    	editor.commit();

	    	Intent intent = new Intent(this,ScreenSlideActivity.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    	startActivity(intent);
        }
        
        // The logged-in user's extra data is refreshed on every start.
        SherpaApplication.getApp().refreshLoggedinUserAdditionalData();
	}

	public void shareMapAndStatsOnFacebook(String fileURL, String statsString, String title) {
		SherpaApplication.getApp().trackEvent("buttonInteraction", "tapped", "shareMapStatsOnFacebook");

		// When the share dialog can be shown, the title fills both caption and name, fileURL
		// becomes the picture and the stats text the description; the pending call is tracked by
		// uiHelper so its result reaches onActivityResult. Otherwise the install prompt appears.
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			// Publish the post using the Share Dialog
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
			    .setLink("http://www.trail-guide.example/app")
			    .setCaption(title)
			    .setName(title)
			    .setPicture(fileURL)
			    .setDescription(statsString)
			    .build();
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			showFacebookAppRequiredDialog();
		}
	}

	/**
	 * Picks a share image URL by season and item code, then hands off to showFacebookDialog, which
	 * checks dialog availability again.
	 */
	public void shareOnFacebook(final ItemInteraction itemInteraction) {
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			// Publish the post using the Share Dialog
			String summerImageURL = null;
			String winterImageURL = null;
			if (SettingsHelper.sharedInstance.getSetting("season").toString().equalsIgnoreCase("summer")) {
				// In summer, "summer_scenic" items and winter markers use their code directly,
				// under the winter base URL for winter markers and the summer base otherwise;
				// other items get a "summer_" prefix, so code "lake" becomes summer base +
				// "summer_lake_image.jpg".
				if (itemInteraction.getItemCode().equalsIgnoreCase("summer_scenic") || SherpaApplication.getApp().isWinterMarker(itemInteraction)) {
					
					if (!SherpaApplication.getApp().isWinterMarker(itemInteraction)) {
						summerImageURL = SettingsHelper.sharedInstance.getSetting("summer_facebook_marker_share_url").toString() + itemInteraction.getItemCode() + "_image.jpg";
					} else {
						summerImageURL = SettingsHelper.sharedInstance.getSetting("winter_facebook_marker_share_url").toString() + itemInteraction.getItemCode() + "_image.jpg";
					}
				} else {
					summerImageURL = SettingsHelper.sharedInstance.getSetting("summer_facebook_marker_share_url").toString() + "summer_" + itemInteraction.getItemCode() + "_image.jpg";
				}	
				showFacebookDialog(itemInteraction.getItemName(), itemInteraction.getItemText(), summerImageURL);
			} else {
				// In winter, "personal" items look up their Profile in the background and share
				// its large avatar.
				if (itemInteraction.getItemCode().equalsIgnoreCase("personal")) {
 					ParseQuery<ParseObject> profileQuery = new ParseQuery<ParseObject>("Profile");
					profileQuery.whereEqualTo("objectId", itemInteraction.getProfileObjectId());
					profileQuery.getFirstInBackground(new GetCallback<ParseObject>() {
						@Override
						public void done(ParseObject profile, ParseException e) {
							boolean profile_img_not_found = true;
							String finalURL = null;
							
							// On a query error or a missing "avatar_large" file, the URL falls
							// back to the winter base + "sherpaProfile.jpg".
							if (e == null) {
								ParseFile profilePhotoFile = profile.getParseFile("avatar_large");
								if (profilePhotoFile != null) {
									finalURL = profilePhotoFile.getUrl();
									profile_img_not_found = false;
								}
							}

							if (profile_img_not_found) {
								finalURL = SettingsHelper.sharedInstance.getSetting("winter_facebook_marker_share_url").toString() + "sherpaProfile.jpg";
							}
							
							showFacebookDialog(itemInteraction.getItemName(), itemInteraction.getItemText(), finalURL);
						}
					});
				} else {
					// Other winter items use winter base + code + "_image.jpg".
					winterImageURL = SettingsHelper.sharedInstance.getSetting("winter_facebook_marker_share_url").toString() + itemInteraction.getItemCode() + "_image.jpg";
					showFacebookDialog(itemInteraction.getItemName(), itemInteraction.getItemText(), winterImageURL);
				}
			}
		} else {
			showFacebookAppRequiredDialog();
		}
	}

	private void showFacebookAppRequiredDialog() {
		// Tapping the first button opens the Facebook app's store listing; the second button has
		// no listener and only closes the alert.
		OnClickListener dialogClickListener = new OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setData(Uri.parse("market://details?id=com.facebook.katana")); 
				startActivity(intent); 
	        }
	    };
		String title = "Facebook App Required";
		String message = "The Facebook app is required to share.  Would you like to install it now?";
		String btn1 = "YES";
		String btn2 = "NO";
		
		SherpaFragment.showAlert(title, message, btn1, btn2, dialogClickListener, null);
	}

	public void showFacebookDialog(String audibleName, String audibleText,
			String imageURL) {
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			// Publish the post using the Share Dialog
			String description = SettingsHelper.sharedInstance.getSetting("facebook_share_message_alt").toString();
			if (audibleText != null) {
				String part1 = SettingsHelper.sharedInstance.getSetting("facebook_share_message_part1").toString();
				String part2 = SettingsHelper.sharedInstance.getSetting("facebook_share_message_part2").toString();
				String part3 = SettingsHelper.sharedInstance.getSetting("facebook_share_message_part3").toString();
				description = part1 + audibleName + part2 + audibleText + part3;
			}

			// The post name adds " Audible" to the item name, so "Falls" becomes "Falls Audible".
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
			    .setLink("http://www.trail-guide.example/app")
			    .setCaption("Trail Guide")
			    .setName(audibleName + " Audible")
			    .setPicture(imageURL)
			    .setDescription(description)
			    .build();
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			showFacebookAppRequiredDialog();
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // A canceled Play Services recovery shows a toast and closes the activity; all other
	    // results go to the superclass and then to uiHelper, which resolves pending share dialogs
	    // and only logs their outcome.
	    if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES && resultCode == RESULT_CANCELED) {
    		Toast.makeText(MainActivity.this,
    		"Google Play Services must be installed.",
    		Toast.LENGTH_SHORT).show();
    		finish();
	    } else {
	    	super.onActivityResult(requestCode, resultCode, intent);
	    	uiHelper.onActivityResult(requestCode, resultCode, intent, 
	    			new FacebookDialog.Callback() {
	    				@Override
	    				public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	    					Log.e("Activity", String.format("Error: %s", error.toString()));
	    				}

	    				@Override
	    				public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	    					Log.i("Activity", "Success!");
	    				}
	    			}
	    	); 
	    }
    }
	
	/**
	 * Shows the terms alert in one of three ways, depending on the stored flags and on whether the
	 * menu asked for it.
	 */
	public void showTermsOfService(boolean requestedFromMenu) {
		OnClickListener listener1 = null;
		OnClickListener listener2 = null;
		String btn1 = null;
		String btn2 = null;
		
		SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);
		// After the initial terms have been shown and accepted, a menu request gets a read-only
		// alert with "Ok". A non-menu request shows Accept/Cancel only when stored agreed text
		// exists and differs from the current text, and nothing otherwise.
		if (prefs.getBoolean("initial_terms_of_service_shown", false) && prefs.getBoolean("initial_terms_of_service_accepted", false)) {
			if (requestedFromMenu && (prefs.getBoolean("initial_terms_of_service_accepted", false) || prefs.getBoolean("changed_terms_of_service_accepted", false))) {
				btn1 = "Ok";
				SherpaApplication.getApp().trackEvent("termsAlert", "shown", null);

				SherpaFragment.showAlert("Terms and Conditions", SettingsHelper.sharedInstance.getTextContent("terms"), btn1, btn2, listener1, listener2);
			} else {
				String termsContent = SettingsHelper.sharedInstance.getTextContent("terms").toString().trim();
				String termsAgreedToContent = prefs.getString("terms_of_service_agreed_to_content", null);
				if (termsAgreedToContent != null) {
					termsAgreedToContent = termsAgreedToContent.trim();
					if (!termsContent.equalsIgnoreCase(termsAgreedToContent)) {
						btn1 = "Accept";
						btn2 = "Cancel";
						
						listener1 = new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
				    			editor.putBoolean("changed_terms_of_service_accepted", true);
				            	// Accepting changed terms stores the new text, untrimmed here;
				            	// onStart and this method trim both sides before comparing.
				            	editor.putString("terms_of_service_agreed_to_content", SettingsHelper.sharedInstance.getTextContent("terms").toString());
				    			editor.commit();

				    			if (checkPlayServices()) {
				    			}
							}
						};
						
						listener2 = new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
				    			// Cancelling changed terms clears only the changed-acceptance
				    			// flag; the initial acceptance flag stays set.
				    			editor.putBoolean("changed_terms_of_service_accepted", false);
				    			editor.commit();
				    			SherpaApplication.getApp().trackEvent("buttonInteraction", "tapped", "termsOfServiceCancel");
							}
						};
						
						SherpaApplication.getApp().trackEvent("termsAlert", "shown", null);
						SherpaFragment.showAlert("Terms and Conditions", SettingsHelper.sharedInstance.getTextContent("terms"), btn1, btn2, listener1, listener2);
					}
				}
			}
    	} else {
    		btn1 = "Accept";
    		btn2 = "Cancel";
    		
    		// The shown flag is committed before the user answers, so after a cancel onStart no
    		// longer re-shows the alert, since no agreed text is stored, and it skips the follow
    		// trigger, since neither acceptance flag is set.
    		if (!prefs.getBoolean("initial_terms_of_service_shown", false)) {
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putBoolean("initial_terms_of_service_shown", true);
    			editor.commit();
    		}
    		
    		listener1 = new OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);
    				SharedPreferences.Editor editor = prefs.edit();
    				editor.putBoolean("initial_terms_of_service_accepted", true);
    				// Acceptance stores the trimmed terms text that later starts compare against,
    				// then loads data through ParseUtility only when checkPlayServices returns
    				// true.
    				editor.putString("terms_of_service_agreed_to_content", SettingsHelper.sharedInstance.getTextContent("terms").toString().trim());
    				editor.commit();

					if (checkPlayServices()) {
						ParseUtility.sharedInstance.retrieveData(false);
					}
    			}
    		};
    		
    		listener2 = new OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", MODE_PRIVATE);
    				SharedPreferences.Editor editor = prefs.edit();
    				editor.putBoolean("initial_terms_of_service_accepted", false);
    				editor.commit();
    				SherpaApplication.getApp().trackEvent("buttonInteraction", "tapped", "termsOfServiceCancel");
    			}
    		};
			SherpaApplication.getApp().trackEvent("termsAlert", "shown", null);
			SherpaFragment.showAlert("Terms and Conditions", SettingsHelper.sharedInstance.getTextContent("terms"), btn1, btn2, listener1, listener2);
    	}
	}
	
    @Override
    public void onSignUpClicked(String username, String password) {
        // Show the signup fragment
    	TabInfo tab = getCurrentTabInfo();
    	// The signup fragment is pushed onto the current tab with the entered username and
    	// password and the shared configOptions.
    	ParseSignupFragment fragment = ParseSignupFragment.newInstance(configOptions, username, password);
    	fragment.setDisplayMode("signup");
    	pushFragment(tab, fragment);
    }
 
    @Override
    public void onLoginHelpClicked() {
        // Show the help fragment
    	TabInfo tab = getCurrentTabInfo();
    	// The help fragment is pushed onto the current tab; onLoginHelpSuccess pops it.
    	ParseLoginHelpFragment fragment = ParseLoginHelpFragment.newInstance(configOptions);
    	pushFragment(tab, fragment);
    }
    
    @Override
    public void onLoginHelpSuccess() {
    	popFragment();
    }
    
    @Override
    public void onLoginSuccess() {
    	// For a new user one fragment is popped now and a second 500 ms later; otherwise one pop
    	// closes the login screen.
    	if (isNewUser) {
        	popFragment();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              public void run() {
            	  popFragment();
              }
            },500);
            isNewUser = false;
        } else {
        	popFragment();
        }
    	
        // Clears all cached Parse query results so the user's data is loaded fresh, then refreshes
        // user data, stats files and the current profile.
        ParseQuery.clearAllCachedResults();

        SherpaApplication.getApp().refreshLoggedinUserAdditionalData();
        StatsHelper.sharedInstance.refreshStatsFiles();
        ParseUtility.sharedInstance.retrieveProfileData(ParseUtility.sharedInstance.getCurrentUserProfileId(), false, false, true);
    }
    
	private ProgressDialog progressDialog;

    @Override
    public void onLoadingStart(boolean cancelable) {
        // The progress dialog appears only when the caller passes cancelable as true.
        if (cancelable) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.com_parse_ui_progress_dialog_text), true, false);
        }
    }
 
    @Override
    public void onLoadingFinish() {
        // Dismisses the last dialog shown; the field is not cleared afterwards.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    }
    
    /**
     * Session status listener given to uiHelper in onCreate; it forwards every state change to
     * onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() { 
        @Override 
        public void call(Session session, 
                SessionState state, Exception exception) { 
            onSessionStateChange(session, state, exception); 
        } 
    };

}
