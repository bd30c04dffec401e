/*
 * Mirrors profile, marker set, marker and marker detail records from a Parse backend into the
 * local ORMLite store, and reports progress through local broadcasts. retrieveData picks the
 * logged-in user's profile or, with no user, a seasonal profile id from settings.
 * retrieveProfileData then runs an AsyncTask whose cloud call decides whether the local copy is
 * stale. Stale profiles are fetched with their nested sets, markers and details and written in one
 * transaction, each level comparing server updatedAt with the stored value. The user's own profile
 * also triggers staggered retrieval of each followee, and setup must run before any Parse call.
 */
package com.selvania.sherpa;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Marker;
import com.selvania.sherpa.data.MarkerDetail;
import com.selvania.sherpa.data.MarkerSet;
import com.selvania.sherpa.data.Profile;
import com.dd.plist.NSNumber;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("UnusedDeclaration")
// Class that communicates with all Parse data access, and repopulates local data store
public class ParseUtility {
	/**
	 * Holds the most recently constructed instance, because the constructor assigns it. Static
	 * callers therefore see whichever ParseUtility was built last, and it stays null until one is
	 * built.
	 */
	public static ParseUtility sharedInstance;

	private ParseObject copperProfile;
	
	/**
	 * Context used for resource strings, the connectivity service and every LocalBroadcastManager
	 * broadcast sent from this class.
	 */
	private Context theContext;
	
	private int followeeCount;
	
	/* Constructor */
	public ParseUtility(Context context) {
		sharedInstance = this;
		
		theContext = context;
	}
	
	/* Method called to setup Parse */
	public void setup() {
		// Parse.initialize must run before any query, cloud call or ParseUser access in this
		// class; the application id and server URL come from string resources.
		Parse.initialize(new Parse.Configuration.Builder(theContext)
				.applicationId(theContext.getString(R.string.parse_app_id))
				.server(theContext.getString(R.string.parse_server_url))
				.build());
		
		// Silences Parse SDK logging; failures still surface through the printStackTrace and Log
		// calls in the callbacks.
		Parse.setLogLevel(Parse.LOG_LEVEL_NONE);
	}
	
	/* Method called to register the current user for push */
	public void registerUserForParsePush() {
		// Without a logged-in user there is no profile id to attach, so nothing is registered.
		if (ParseUser.getCurrentUser() != null) {
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			// getCurrentUserProfileId may block on a network fetch when the user's profile pointer
			// is not loaded, and it is called twice here.
			installation.put("profile_id", getCurrentUserProfileId());
			// addAllUnique keeps the channel list free of duplicates, so registering the same
			// profile again still leaves a single entry such as channel-abc123 for profile id
			// abc123.
			installation.addAllUnique("channels", Arrays.asList("channel-" + getCurrentUserProfileId()));
			// The save runs in the background and errors are only printed, so callers get no
			// signal of failure.
			installation.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException ex) {
					if (ex != null) {
						ex.printStackTrace();
					}
				}
			});
		}
	}
	
	/* Method called to verify connection to data server */
	public boolean canReachServer(boolean showAlert) {
		boolean reachInternet = true;
		
		// Check internet connection
		ConnectivityManager connectivityManager = (ConnectivityManager)theContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A missing active network and a network that is neither connected nor connecting both
		// count as unreachable. This checks only the device link and does not contact the Parse
		// server.
		if ((networkInfo == null) || (!networkInfo.isConnectedOrConnecting())) {
			reachInternet = false;
		}
			
		// The alert appears only when asked for, which lets callers such as retrieveData probe
		// silently.
		if (!reachInternet && showAlert) {
			String description= "Cannot connect to the internet.  Please try again later.";
			
			SherpaFragment.showAlert("No Connection", description, "Ok", null, null, null);
		}
		
		return reachInternet;
	}
	
	/* Method called to update the content flag for a particular profile */
	public void updateContentFlag(String profileId) {
		// Looks the profile up by objectId and stamps content_updated_at with the device's current
		// time. RetrieveProfileDataTask compares this field with the stored copy, so any copy
		// holding the older value is refetched on its next retrieval.
		ParseQuery<ParseObject> profileQuery = ParseQuery.getQuery("Profile");
		profileQuery.whereEqualTo("objectId", profileId);
		profileQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException ex) {
				// An error, a null list and an empty result all end in the same not-updated log
				// line, with no retry.
				if ((ex == null) && (objects != null) && (objects.size() > 0)) {
					ParseObject profile = objects.get(0);
					profile.put("content_updated_at", new Date());
					profile.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException ex) {
							if (ex == null) {
								Log.i("ParseUtility", "content_updated_at field UPDATED SUCCESSFULLY");
							} else {
								Log.i("ParseUtility", "content_updated_at field NOT UPDATED SUCCESSFULLY");
							}
						}
					});
				} else {
					Log.i("ParseUtility", "content_updated_at field NOT UPDATED SUCCESSFULLY");
				}
			}
		});
	}
	
	/* Method to retrieve the current user's profile id */
	public String getCurrentUserProfileId() {
		// Stays null when no user is logged in, or when the profile pointer is still missing after
		// a refresh.
		String profileId = null;
		
		ParseUser user = ParseUser.getCurrentUser();
		if (user != null) {
			ParseObject activeProfile = (ParseObject)user.get("profile");
			if (activeProfile == null) {
				try {
					// fetch is a blocking network call, so this method can stall the calling
					// thread when the profile pointer has not been loaded. A failed fetch is
					// printed and leaves the result null.
					user.fetch();
					activeProfile = (ParseObject)user.get("profile");
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if (activeProfile != null) {
				profileId = activeProfile.getObjectId();
			}
		}
		
		return profileId;
	}
	
	// Method called to retrieve primary data objects (Profiles and Markers) from the server,
	// either for the logged in user's profile or for the Copper profile
	public void retrieveData(boolean isNewOrLoggingIn) {
        // Without a device network nothing is requested and no broadcast is sent, so listeners
        // waiting for profileRetrieved or copperDataRetrieved hear nothing.
        if (canReachServer(false)) {
			ParseUser user = ParseUser.getCurrentUser();
			if (user != null) {
				// Get the current user's profile
				ParseObject activeProfile = (ParseObject)user.get("profile");
				if (activeProfile == null) {
					try {
						// Same blocking refresh as in getCurrentUserProfileId, used when the
						// user's profile pointer is not yet loaded.
						user.fetch();
						activeProfile = (ParseObject)user.get("profile");
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
				// If the profile still cannot be resolved, the logged-in path ends silently.
				// Otherwise the user's profile is retrieved as neither Copper nor followed, and
				// the caller's isNewOrLoggingIn is passed on to the profileRetrieved broadcast.
				if (activeProfile != null) {
					retrieveProfileData(activeProfile.getObjectId(), false, false, isNewOrLoggingIn);
				}
			} else {
				// No user logged in
				retrieveCopperData();
			}
		} else {
			Log.i("ParseUtility", "cannot reach server");
		}
	}

	/* Method called to retrieve data for followee's.  This method just retrieves follow data 'cells'.  It 
	 * does NOT handle the conversion of that data to actual Profiles or Markers.  That is handled in the
	 * retrieveProfileData method for each follow target profile.
	 */
    public void retrieveFolloweeData() {
        Log.e("ParseUtility","retrieveFolloweeData CALLED");
        // Does nothing without a stored current profile; in that case followeeRetrievalDone is not
        // broadcast either.
        final Profile currentProfile = DataHelper.sharedInstance.retrieveCurrentProfile();
        if (currentProfile != null) {
            final HashMap<String,Object> parameters = new HashMap<String, Object>();
            // Requests follow records in which the current profile is the originator, with
            // excludeTriggerProfile set to false.
            parameters.put("profileId",currentProfile.getProfileObjectId());
            parameters.put("profileIdType","originator_profile_id");
            parameters.put("excludeTriggerProfile",false);

            ParseCloud.callFunctionInBackground("retrieveFollowData", parameters, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {
                    ArrayList<ParseObject> followData = (ArrayList)o;
                    // Follow records are handed to DataHelper as messages before being reduced to
                    // their target profile ids.
                    if ((e == null) && (followData.size() > 0)) {
                        DataHelper.sharedInstance.setFollowingProfileMessages(followData);

                        ArrayList<String> profileIds = new ArrayList<String>();
                        for (int i=0;i < followData.size();i++) {
                            ParseObject followObject = followData.get(i);
                            profileIds.add(followObject.getString("target_profile_id"));
                        }
                        // Several follow records can point at the same target. Passing the ids
                        // through a HashSet leaves one entry per target, so [A, B, A] becomes two
                        // ids, in no guaranteed order.
                        HashSet<String> uniqueProfileIds = new HashSet<String>();
                        uniqueProfileIds.addAll(profileIds);
                        profileIds.clear();
                        profileIds.addAll(uniqueProfileIds);

                        // The increment is read as an NSNumber and used as milliseconds by
                        // postDelayed.
                        long delayIncrement = ((NSNumber)SettingsHelper.sharedInstance.getSetting("data_retrieval_delay_increment")).longValue();
                        // Starting at minus one increment gives the first profile zero delay. With
                        // an increment of 500, three followees are scheduled at 0, 500 and 1000
                        // ms, so their retrievals are spread out rather than started together.
                        long delay = -1 * delayIncrement;
                        for (int i=0;i < profileIds.size();i++) {
                            delay = delay + delayIncrement;
                            callDelayedRetrieveProfileData(profileIds.get(i), delay);
                        }
                        // Send broadcast that followee data retrieval is complete
                        Intent intent = new Intent("followeeRetrievalDone");
                        // Sent as soon as the delayed retrievals are scheduled, before any of them
                        // has run; followee profiles arrive later through their own
                        // profileRetrieved broadcasts.
                        LocalBroadcastManager.getInstance(theContext).sendBroadcast(intent);
                    } else {
                        // No call to retrieveProfileData so send notification out that followee data
                        // has been retrieved
                        Intent intent = new Intent("followeeRetrievalDone");
                        // An error or an empty follow list still announces completion, so
                        // listeners are not left waiting.
                        LocalBroadcastManager.getInstance(theContext).sendBroadcast(intent);
                    }
                }
            });
        }
	}
	
	/* Method to execute a delayed retrieveProfileData for a given target profile */
	private void callDelayedRetrieveProfileData(final String profileId, long delay) {
		// The Handler binds to the looper of the calling thread, so the delayed retrieval is
		// posted there. isFollowed is true so the profile gets attached to the current profile's
		// following list.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable () {
			@Override
			public void run() {
				retrieveProfileData(profileId, false, true, false);
			}
		}, delay);
	}

	/* Method that verifies that the given profile is already in the profile's following collection */
	private boolean containsProfile(Profile targetProfile) {
		// Compares object ids case-insensitively against every profile the current profile
		// follows; the whole collection is walked even after a match.
		boolean isContained = false;

		Profile savedProfile = DataHelper.sharedInstance.retrieveCurrentProfile();
		// closeableIterator holds a database cursor, which is why the iterator is closed
		// explicitly below.
		CloseableIterator<Profile> iterator = savedProfile.getFollowingProfiles().closeableIterator();
		while (iterator.hasNext()) {
			Profile profile = iterator.next();
			if (profile.getProfileObjectId().equalsIgnoreCase(targetProfile.getProfileObjectId())) {
				isContained = true;
			}
		}

		try {
			iterator.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return isContained;
	}

	/* Method that adds the passed in profile to the current profile's following collection, and
	 * updates the ORMLite relationship
	 */
	private void addToFollowingList(Profile targetProfile) {
		// Assumes a stored current profile exists.
		Profile savedProfile = DataHelper.sharedInstance.retrieveCurrentProfile();
		try {
			// A new follow is added to the ORMLite foreign collection, which also creates the
			// target's row. Both sides are then updated, with the target's profile field pointing
			// at the current profile. An already-followed target only has its own fields saved.
			if (!containsProfile(targetProfile)) {
				savedProfile.getFollowingProfiles().add(targetProfile);
				DataHelper.sharedInstance.getProfileDao().update(savedProfile);
				targetProfile.setProfile(savedProfile);
				DataHelper.sharedInstance.getProfileDao().update(targetProfile);
			} else {
				DataHelper.sharedInstance.getProfileDao().update(targetProfile);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/* Method to retrieve 'Copper' data' */
	private void retrieveCopperData() {
		String copperProfileId;
		String season = SettingsHelper.sharedInstance.getSetting("season").toString();
		// Any season value other than summer, compared case-insensitively, selects the winter
		// profile id.
		if (season.equalsIgnoreCase("summer")) {
			copperProfileId = SettingsHelper.sharedInstance.getSetting("summer_profile_id").toString();
		} else {   // winter
			copperProfileId = SettingsHelper.sharedInstance.getSetting("winter_profile_id").toString();
		}
		// Copper data is retrieved with isCopperData true, not followed and not new.
		retrieveProfileData(copperProfileId, true, false, false);
	}
	
	/**
	 * Shows the progress dialog, then hands the request to a fresh RetrieveProfileDataTask. An
	 * AsyncTask can execute only once, so each call builds its own, and execute is meant to be
	 * called from the main thread.
	 */
	public void retrieveProfileData(String profileId, boolean isCopperData, boolean isFollowed, boolean isNewOrLoggingIn) {
		SherpaApplication.getApp().showProgress("Gathering Data...");

        RetrieveProfileDataTask updateTask = new ParseUtility.RetrieveProfileDataTask();
        updateTask.setProfileId(profileId);
        updateTask.setIsCopperData(isCopperData);
        updateTask.setIsFollowed(isFollowed);
        updateTask.setIsNewOrLoggingIn(isNewOrLoggingIn);
        // Returns at once; success is reported later through the profileRetrieved and
        // copperDataRetrieved broadcasts.
        updateTask.execute();

        return;
	}
	
	/**
	 * Carries the four flags from retrieveProfileData into the cloud callbacks. All setters must
	 * be called before execute, because the fields are read only when doInBackground runs.
	 */
	private class RetrieveProfileDataTask extends AsyncTask<Void,Void,String> {
        String profileId;
        boolean isCopperData;
        boolean isFollowed;
        boolean isNewOrLoggingIn;

        public void setProfileId(String profileId) {
            this.profileId = profileId;
        }
        public void setIsCopperData(boolean isCopperData) {
            this.isCopperData = isCopperData;
        }
        public void setIsFollowed(boolean isFollowed) {
            this.isFollowed = isFollowed;
        }
        public void setIsNewOrLoggingIn(boolean isNewOrLoggingIn) {
            this.isNewOrLoggingIn = isNewOrLoggingIn;
        }

        @Override
        protected String doInBackground(Void... params) {
			Log.i("ParseUtility", "retrieveProfileData for " + profileId);
			SherpaApplication.getApp().showProgress("Gathering Data...");

            // The stored copy, or null if the profile has never been saved locally; it decides
            // below whether the full server data must be fetched.
            final Profile localProfile = DataHelper.sharedInstance.retrieveProfile(profileId);

            // Server request flag
            final boolean[] requestServer = {false};

            final HashMap<String,Object> parameters = new HashMap<String, Object>();
            parameters.put("profileId",profileId);

            // The cloud call is itself asynchronous, so doInBackground returns finished
            // immediately and all work happens in the callback. The server flag is a one-element
            // array because the anonymous callback can change a captured final local only through
            // its contents.
            ParseCloud.callFunctionInBackground("retrievePublicProfileData", parameters, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {
                    // A failed call or an empty result only dismisses the progress dialog, with no
                    // broadcast.
                    if ((e == null) && (o != null)) {
                        final ParseObject serverProfile = (ParseObject) o;
                        // A full fetch always happens when the server profile lacks
                        // content_updated_at, when there is no local copy, or when the local copy
                        // has no content stamp.
                        if (serverProfile.get("content_updated_at") != null) {
                            if (localProfile != null && localProfile.getContentUpdatedAt() != null) {
                                long serverContentUpdatedDate = serverProfile.getDate("content_updated_at").getTime();
                                long localContentUpdatedDate = localProfile.getContentUpdatedAt().getTime();
                                long serverUpdatedAtDate = serverProfile.getUpdatedAt().getTime();
                                long localUpdatedAtDate = localProfile.getUpdatedAt().getTime();
                                // Both stamps must match to skip the fetch; for example, an equal
                                // content stamp with a newer server updatedAt still triggers it.
                                if ((localContentUpdatedDate != serverContentUpdatedDate) || (localUpdatedAtDate != serverUpdatedAtDate)) {
                                    requestServer[0] = true;
                                } else if (isFollowed) {
                                    addToFollowingList(localProfile);
                                    if ((localProfile.getMarkerSets() == null) || (localProfile.getMarkerSets() != null && localProfile.getMarkerSets().size() == 0)) {
                                        requestServer[0] = true;
                                    }
                                }
                            } else {
                                requestServer[0] = true;
                            }
                        } else {
                            requestServer[0] = true;
                        }

                        if (requestServer[0]) {
                            // Retrieve the profile's private data along with its marker sets, markers and details
                            ParseUser user = ParseUser.getCurrentUser();
                            if (user != null) {
                                ParseQuery<ParseObject> query = ParseQuery.getQuery("ProfilePrivate");
                                query.whereEqualTo("profileId", profileId);
                                query.include("marker_sets");
                                query.include("marker_sets.markers");
                                query.include("marker_sets.markers.marker_details");
                                Log.i("ParseUtility", "START Data Query for Profile");
                                query.getFirstInBackground(new GetCallback<ParseObject>() {
                                    public void done(final ParseObject profilePrivate, ParseException e) {
                                        // Only a successful query is processed; either way the
                                        // progress dialog is dismissed, and an error sends no
                                        // broadcast.
                                        if (e == null) {
                                            processProfilePrivateData(profilePrivate, localProfile, serverProfile, e, isFollowed, isNewOrLoggingIn);
                                            SherpaApplication.getApp().dismissProgressDialog();
                                        } else {
                                            SherpaApplication.getApp().dismissProgressDialog();
                                        }
                                    }
                                });
                            } else {
                                // With no user logged in, the data is retrieved through the
                                // 'retrieveCopperData' cloud function
                                final HashMap<String,Object> params = new HashMap<String,Object>();

                                // The cloud function is called with no parameters, so profileId
                                // plays no part in this request, and only the first element of the
                                // returned list is processed.
                                ParseCloud.callFunctionInBackground("retrieveCopperData", params, new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object o, ParseException e) {
                                        if (e == null) {
                                            ArrayList<ParseObject> profilePrivates = (ArrayList)o;
                                            ParseObject profilePrivate = profilePrivates.get(0);
                                            processProfilePrivateData(profilePrivate, localProfile, serverProfile, e, isFollowed, isNewOrLoggingIn);
                                            SherpaApplication.getApp().dismissProgressDialog();
                                        } else {
                                            SherpaApplication.getApp().dismissProgressDialog();
                                        }

                                        // Send notification to any listeners that the Copper data has been retrieved
                                        Intent intent = new Intent("copperDataRetrieved");
                                        // copperDataRetrieved is broadcast after both success and
                                        // failure, so listeners on this path always hear back.
                                        LocalBroadcastManager.getInstance(theContext).sendBroadcast(intent);
                                    }
                                });
                            }
                        } else {
                            // Reached only with a non-null localProfile, because the flag stays
                            // false only in the branch that checked it. The extra is sent as the
                            // string YES or NO rather than a boolean.
                            String newOrLoggingIn = "NO";
                            if (isNewOrLoggingIn) {
                                newOrLoggingIn = "YES";
                            }
                            // copperDataRetrieved is sent only for the logged-out Copper case,
                            // while every cached hit also sends profileRetrieved with the stored
                            // id.
                            if (ParseUser.getCurrentUser() == null && isCopperData) {
                                // Send notification to any listeners that the Copper data has been retrieved
                                Intent intent = new Intent("copperDataRetrieved");
                                LocalBroadcastManager.getInstance(theContext).sendBroadcast(intent);
                            }
                            Intent intent = new Intent("profileRetrieved");
                            intent.putExtra("objectId", localProfile.getProfileObjectId());
                            intent.putExtra("isNewOrLoggingIn", newOrLoggingIn);
                            LocalBroadcastManager.getInstance(theContext).sendBroadcast(intent);

							// For the logged-in user's own profile, followees are loaded, the
							// stats check runs, and the dialog is not dismissed here. Any other
							// cached profile simply dismisses it.
							if (serverProfile.getObjectId().equalsIgnoreCase(getCurrentUserProfileId())) {
								// Retrieve the followee data for the logged in user
								retrieveFolloweeData();
								SherpaApplication.getApp().checkStatsDataAndTriggerFollow();
							} else {
								SherpaApplication.getApp().dismissProgressDialog();
							}
                        }
                    } else {
                        SherpaApplication.getApp().dismissProgressDialog();
                    }
                }
            });

            return "finished";
        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
	
	/* Method that joins a list of values into a single delimited string */
	public static String joinList(List stringList, String delimiter) {
		// Builds on List.toString, which yields bracketed, comma-separated text. Each space
		// becomes the delimiter, then every bracket, period, plus sign and whitespace character is
		// deleted, including any inside values or the delimiter.
		return stringList.toString()
				.replaceAll(" ", delimiter)
				.replaceAll("[\\[.\\].\\s+]","");
	}
	
	/* Method called to process private profile data retrieved from server */
	private void processProfilePrivateData(final ParseObject profilePrivate, final Profile localProfile, final ParseObject serverProfile, final ParseException e, final boolean isFollowed, final boolean isNewOrLoggingIn) {
		// Process the retrieved profile inside a single database transaction
		try {
	        // Everything processProfile writes, and the broadcast, happen inside one ORMLite
	        // transaction on DataHelper's connection source. An exception from the callable rolls
	        // back the database changes and surfaces here as an SQLException that is only printed.
	        TransactionManager.callInTransaction(DataHelper.sharedInstance.getConnectionSource(),
	                new Callable<Void>() {
	                    public Void call() throws Exception {
	                    	// processProfile also starts background file downloads whose later
	                    	// profile updates run outside this transaction.
	                    	Profile retrievedProfile = processProfile(serverProfile, profilePrivate, isFollowed);
	                    	String newOrLoggingIn = "NO";
	            			if (isNewOrLoggingIn) {
	            				newOrLoggingIn = "YES";
	            			}
	                		 // Send broadcast that initial data retrieval is complete
	    					Intent intent = new Intent("profileRetrieved");
	    					// Carries the processed profile's id and the new-or-logging-in flag as
	    					// a YES or NO string.
	    					intent.putExtra("objectId", retrievedProfile.getProfileObjectId());
	    					intent.putExtra("isNewOrLoggingIn", newOrLoggingIn);
	    					LocalBroadcastManager.getInstance(theContext).sendBroadcast(intent);

							// Only the logged-in user's own profile starts followee loading, so a
							// followee's retrieval does not start another round of it.
							if (retrievedProfile.getProfileObjectId().equalsIgnoreCase(getCurrentUserProfileId())) {
								// Retrieve the followee data for the logged in user
								retrieveFolloweeData();
								SherpaApplication.getApp().checkStatsDataAndTriggerFollow();
							}

	    					return null;
	                    }
	                });
	    } catch (java.sql.SQLException sqlEx) {
	        sqlEx.printStackTrace();
	    }
	}
	
	/* Method called to process profile */
	private synchronized Profile processProfile(ParseObject profileObject, ParseObject privateProfileObject, boolean isFollowed) {
		// Synchronized on this instance, like the marker set, marker and detail methods it calls,
		// so two retrievals finishing together run processProfile one at a time.
		Log.i("ParseUtility", "START UPDATE PROFILE " + profileObject.get("name"));
		SherpaApplication.getApp().showProgress("Gathering Profile Data...");

		boolean processObject = false;

		Profile profile = DataHelper.sharedInstance.retrieveProfile(profileObject.getObjectId());
		if (profile != null) {
			// A stored profile is rewritten when the server updatedAt differs, or when it has no
			// marker sets yet, so a profile saved without sets gets filled in.
			if (!profileObject.getUpdatedAt().equals(profile.getUpdatedAt())) {
				processObject = true;
			}
			if (((profile.getMarkerSets() == null)) ||
					(profile.getMarkerSets() != null && profile.getMarkerSets().size() == 0)) {
				processObject = true;
			}
		} else {
			// Create entry in local persistent store
			profile = new Profile();
			profile.setProfileObjectId(profileObject.getObjectId());
			processObject = true;

			try {
				DataHelper.sharedInstance.getProfileDao().assignEmptyForeignCollection(profile, "markerSets");
				DataHelper.sharedInstance.getProfileDao().assignEmptyForeignCollection(profile, "followingProfiles");
				// A followed profile is not created here; its row is written when
				// addToFollowingList adds it to the current profile's collection.
				if (!isFollowed) {
					DataHelper.sharedInstance.getProfileDao().create(profile);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		if (processObject) {
			profile.setUserName(profileObject.getString("username"));
			profile.setName(profileObject.getString("name"));
			profile.setPrivacy(profileObject.getBoolean("privacy"));
			profile.setSkillLevel(profileObject.getString("skill_level"));
			profile.setRiderType(profileObject.getString("rider_type"));
			// Tags are stored as one space-joined string, so [powder, trees] becomes powder trees.
			profile.setTags(StringUtils.join(profileObject.getList("tags"), " "));
			profile.setUpdatedAt(profileObject.getUpdatedAt());
			profile.setChimeText(profileObject.getString("chime_text"));
			// Without a private object, the profile is treated as adult.
			if (privateProfileObject != null) {
				profile.setAdult(privateProfileObject.getBoolean("adult"));
			} else {
				profile.setAdult(true);
			}

			profile.setContentUpdatedAt(profileObject.getDate("content_updated_at"));

			profile.setActive(profileObject.getBoolean("active"));
			profile.setProfileType(profileObject.getString("profile_type"));

			// Followed profiles are saved through addToFollowingList, and all others through a
			// plain update.
			if (isFollowed) {
				addToFollowingList(profile);
			} else {
				try {
					DataHelper.sharedInstance.getProfileDao().update(profile);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			// Save out the profile's avatar and chime files
			saveFile(profileObject, profile, "avatar_large", "jpg");
			saveFile(profileObject, profile, "avatar_small", "jpg");
			saveFile(profileObject, profile, "chime", SherpaApplication.getApp().getResources().getString(R.string.audio_file_extension));

			// Marker sets are processed, and the dialog dismissed, only when private data was
			// supplied. A profile whose updatedAt matched and that already had marker sets skips
			// all of this.
			if (privateProfileObject != null) {
				ArrayList<ParseObject> markerSetObjects = (ArrayList)privateProfileObject.get("marker_sets");
				for (int i = 0; i < markerSetObjects.size(); i++) {
					processMarkerSet(markerSetObjects.get(i), profile);
				}

				Log.i("ParseUtility", "FINISH UPDATE PROFILE " + profileObject.get("name"));
				SherpaApplication.getApp().dismissProgressDialog();
			}
		}

		return profile;
	}
	
	/* Method to save out files for a given profile */
	private void saveFile(final ParseObject object, final Profile profile, final String fileName, final String fileExt) {
		// Names the local file from the server object id, the field name and the extension, such
		// as abc123_avatar_large.jpg. Each profile and field gets its own file, and a later
		// download overwrites it.
		final String filePath = object.getObjectId() + "_" + fileName + "." + fileExt;
		ParseFile file = object.getParseFile(fileName);
		// A profile with no file in this field keeps whatever path it already had.
		if (file != null) {
			file.getDataInBackground(new GetDataCallback() {
				@Override
				public void done(byte[] data, ParseException e) {
					if (e == null && data != null) {
						boolean success = true;
						
	    				try {
	    					FileOutputStream FOS = SherpaApplication.getApp().openFileOutput(filePath, Context.MODE_PRIVATE);
	    					FOS.write(data);
	    					FOS.close();
	    				} catch (FileNotFoundException fnfe) {
	    					success = false;
	    	                fnfe.printStackTrace();
	    				} catch (IOException ioe) {
	    					success = false;
	    	                ioe.printStackTrace();
	    				}
	    				
	    				// Update field in profile with file path
	    				if (fileName.equalsIgnoreCase("avatar_large")) {
	    					profile.setAvatarLarge(filePath);
	    				} else if (fileName.equalsIgnoreCase("avatar_small")) {
	    					profile.setAvatarSmall(filePath);
	    				} else if (fileName.equalsIgnoreCase("chime")) {
	    					// The chime path is recorded only after a successful write, and
	    					// cleared otherwise.
	    					if (success) {
	    						profile.setChime(filePath);
	    					} else {
	    						profile.setChime(null);
	    					}
	    				}
	    				try {
							// This update runs in the download callback, separate from the
							// transaction in processProfilePrivateData.
							SherpaApplication.getApp().getDataHelper().getProfileDao().update(profile);
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
					} else {
						Log.e("ParseUtility", "Profile " + fileName + " data download error");
					}
				}
			});
		}
	}
	
	/* Method called to process MarkerSet data */
	private synchronized void processMarkerSet(ParseObject markerSetObject, Profile profile) {
		Log.i("ParseUtility", "START UPDATE MARKER SET " + markerSetObject.get("name"));
		boolean processObject = false;

		// Looks up the stored set by server object id; null means it has never been saved.
		MarkerSet markerSet = SherpaApplication.getApp().getDataHelper().getMarkerSet(markerSetObject.getObjectId());

		// An inactive set on the server is deleted locally, and none of its markers are processed.
		if (!markerSetObject.getBoolean("active")) {
			SherpaApplication.getApp().getDataHelper().deleteMarkerSet(markerSet);
		} else {
			if (markerSet != null) {
				// Only a changed updatedAt rewrites an existing set's own fields. Its markers are
				// still walked below, so marker changes are picked up even when the set itself is
				// unchanged.
				if (!markerSetObject.getUpdatedAt().equals(markerSet.getUpdatedAt())) {
					processObject = true;
				}
			} else {
				// Create local MarkerSet object
				markerSet = new MarkerSet();
				markerSet.setSetObjectId(markerSetObject.getObjectId());
				processObject = true;
			}

			if (processObject) {
				markerSet.setName(markerSetObject.getString("name"));
				markerSet.setType(markerSetObject.getString("type"));
				markerSet.setUpdatedAt(markerSetObject.getUpdatedAt());

				DataHelper.sharedInstance.addOrUpdateMarkerSet(markerSet, profile);
			}

			ArrayList<ParseObject> markerObjects = (ArrayList) markerSetObject.get("markers");
			// A list holding a single null entry is treated as no markers, so cleanup and marker
			// processing are skipped rather than reaching that entry.
			if ((markerObjects != null) && (markerObjects.size()==1)) {
				ParseObject markerObjectDictionary = markerObjects.get(0);
				if (markerObjectDictionary == null) {
					markerObjects = null;
				}
			}

			if (markerObjects != null) {
				// Delete all markers that are no longer linked to the marker set
				SherpaApplication.getApp().getDataHelper().cleanUpMarkers(markerSet, markerObjects);
				// cleanUpMarkers runs first, so markers no longer in the server list are handled
				// before the current list is written. These markers go in as set markers, with
				// futureMarkersOnly false.
				processMarkers(markerObjects, profile.getProfileObjectId(), markerSetObject.getObjectId(), markerSet, false);
			}
			try {
				// The set is saved again after its markers have been processed.
				SherpaApplication.getApp().getDataHelper().getMarkerSetDao().update(markerSet);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			Log.i("ParseUtility", "FINISH UPDATE MARKER SET " + markerSetObject.getString("name"));
		}
	}
	
	/* Method called to process Markers */
	public synchronized void processMarkers(ArrayList<ParseObject> markerObjects, String profileId, String markersetId, MarkerSet localMarkerSet, boolean futureMarkersOnly) {
		boolean processObject = false;
		// Also public, so it can run outside a profile retrieval. With futureMarkersOnly true,
		// markers are stored through addPromptedMarker instead of the set, and their details are
		// not cleaned up.
		SherpaApplication.getApp().showProgress("Gathering Data...");

		// Iterate through Markers
		for (int i=0;i < markerObjects.size();i++) {
			// The flag is reset for each marker, so one changed marker does not force a rewrite of
			// the next.
			processObject = false;
			ParseObject markerObjectDictionary = markerObjects.get(i);
			Marker marker = SherpaApplication.getApp().getDataHelper().getMarker(markerObjectDictionary.getObjectId());

			if (marker != null) {
				// Unchanged markers are not rewritten, but their details are still checked below.
				if (!markerObjectDictionary.getUpdatedAt().equals(marker.getUpdatedAt())) {
					processObject = true;
				}
			} else {
				marker = new Marker();
				marker.setMarkerObjectId(markerObjectDictionary.getObjectId());
				processObject = true;
			}

			if (processObject) {
				Log.i("ParseUtility", "START UPDATE MARKER " + markerObjectDictionary.getString("name"));

				marker.setMarkerObjectId(markerObjectDictionary.getObjectId());
				marker.setTriggerMarkerId(markerObjectDictionary.getString("trigger_marker_id"));
				marker.setOriginatorProfileId(markerObjectDictionary.getString("originator_profile_id"));
				// Coordinates arrive as strings and are parsed as doubles.
				marker.setLatitude(Double.parseDouble(markerObjectDictionary.getString("latitude")));
				marker.setLongitude(Double.parseDouble(markerObjectDictionary.getString("longitude")));
				// An empty altitude string is stored as 0.
				if (markerObjectDictionary.getString("altitude").equalsIgnoreCase("")) {
					marker.setAltitude(0);
				} else {
					marker.setAltitude(Double.parseDouble(markerObjectDictionary.getString("altitude")));
				}
				// The radius string is parsed and rounded to the nearest whole number, so 12.6
				// becomes 13 and 12.4 becomes 12.
				marker.setProximityRadius((int)Math.round(Double.parseDouble(markerObjectDictionary.getString("proximityRadius"))));
				marker.setName(markerObjectDictionary.getString("name"));
				marker.setType(markerObjectDictionary.getString("type"));
				marker.setLifeSpan(markerObjectDictionary.getString("lifeSpan"));
				marker.setActive(markerObjectDictionary.getBoolean("active"));
				marker.setHidden(markerObjectDictionary.getBoolean("hidden"));
				marker.setUpdatedAt(markerObjectDictionary.getUpdatedAt());
				// Markers taken from the server are marked as already saved there.
				marker.setSavedToServer(true);

				if (!futureMarkersOnly)  {
					DataHelper.sharedInstance.addOrUpdateMarker(marker, localMarkerSet);
				} else {
					DataHelper.sharedInstance.addPromptedMarker(marker);
				}
			}

			// Marker Detail processing next
			//
			// Check assumption that there will be only one detail item
			ArrayList<ParseObject> detailObjects = (ArrayList)markerObjectDictionary.get("marker_details");
			// As with markers, a single null entry means there are no details.
			if ((detailObjects != null) && (detailObjects.size()==1)) {
				ParseObject detailObjectDictionary = detailObjects.get(0);
				if (detailObjectDictionary == null) {
					detailObjects = null;
				}
			}

			// Details missing from the server list are cleaned up only for set markers, not
			// prompted ones.
			if (!futureMarkersOnly && detailObjects != null) {
				SherpaApplication.getApp().getDataHelper().cleanUpMarkerDetails(marker, detailObjects);
			}
			// Details are processed for every marker that has them, whether or not the marker
			// itself was rewritten.
			if (detailObjects != null) processMarkerDetails(detailObjects, markerObjectDictionary.getObjectId(), profileId, marker);
		}
	}
	
	/* Method called to process Marker Details */
	private synchronized void processMarkerDetails(ArrayList<ParseObject> detailObjects, String markerId, String profileId, Marker marker) {
		boolean processObject = false;
		boolean newDetail = false;

		for (int i=0;i < detailObjects.size();i++) {
			// Both flags are reset per detail; newDetail later selects add or update.
			processObject = false;
			newDetail = false;
			ParseObject detailObjectDictionary = detailObjects.get(i);
			MarkerDetail detail = SherpaApplication.getApp().getDataHelper().getMarkerDetail(detailObjectDictionary.getObjectId());

			if (detail != null) {
				// Equality of updatedAt decides whether a stored detail is rewritten.
				if (!detailObjectDictionary.getUpdatedAt().equals(detail.getUpdatedAt())) {
					processObject = true;
				}
			} else {
				detail = new MarkerDetail();
				detail.setDetailObjectId(detailObjectDictionary.getObjectId());
				processObject = true;
				newDetail = true;
			}

			if (processObject) {
				detail.setDetail(detailObjectDictionary.getString("detail"));
				detail.setName(detailObjectDictionary.getString("name"));
				detail.setType(detailObjectDictionary.getString("type"));
				detail.setActive(detailObjectDictionary.getBoolean("active"));
				// orderId arrives as a string and is parsed as an integer.
				detail.setOrderId(Integer.parseInt(detailObjectDictionary.getString("orderId")));
				detail.setUpdatedAt(detailObjectDictionary.getUpdatedAt());

				// Prompted and audio details with an attachment carry Base64 audio. It goes to a
				// file named from the profile id, the word audio, the detail id and the audio
				// extension.
				if (detail.getType() != null &&
						(detail.getType().equalsIgnoreCase("prompted") || detail.getType().equalsIgnoreCase("audio")) &&
						detailObjectDictionary.getString("attachment_string") != null) {
					String filePath = profileId + "_audio_" + detail.getDetailObjectId() + "." + SherpaApplication.getApp().getResources().getString(R.string.audio_file_extension);
					File file = SherpaApplication.getApp().getFileStreamPath(filePath);
					// An existing file is kept and only its path is recorded, so the attachment is
					// decoded only the first time.
					if (!file.exists()) {
						byte[] audioData = Base64.decode(detailObjectDictionary.getString("attachment_string"), Base64.DEFAULT);
						boolean success = true;

						if (audioData != null) {
							try {
								FileOutputStream FOS = SherpaApplication.getApp().openFileOutput(filePath, Context.MODE_PRIVATE);
								FOS.write(audioData);
								FOS.close();
							} catch (FileNotFoundException fnfe) {
								success = false;
								fnfe.printStackTrace();
							} catch (IOException ioe) {
								success = false;
								ioe.printStackTrace();
							}

							// The audio path is recorded only after a successful write, and stays
							// unset otherwise.
							if (success) {
								detail.setAudioPath(filePath);
							}
						}
					} else {
						detail.setAudioPath(filePath);
					}
				}

				// add for a detail created in this pass, update for one already stored.
				if
					(newDetail)
				{
					DataHelper.sharedInstance.addOrUpdateMarkerDetail(detail, marker, "add");
				} else
				{
					DataHelper.sharedInstance.addOrUpdateMarkerDetail(detail, marker, "update");
				}
			}

			// When an inactive detail is its marker's only detail, the whole marker and its
			// recorded interactions are deleted; otherwise only the detail is. This check runs
			// even when the detail was not rewritten.
			if (!detail.getActive()) {
				if (detail.getMarker().getMarkerDetails().size() == 1) {
					DataHelper.sharedInstance.deleteMarkerItemInteractionsForSpecificMarker(detail.getMarker().getMarkerObjectId());
					DataHelper.sharedInstance.deleteMarker(detail.getMarker());
				} else if (detail.getMarker().getMarkerDetails().size() > 1) {
					DataHelper.sharedInstance.deleteMarkerDetail(detail);
				}
			}
		}
	}
}
