/*
 * Shows the markers ("audibles") of one or more profiles on a Google map, with a list view,
 * controls to drop a new marker, and delete controls. The map is a single SherpaMapFragment held
 * by the application: this fragment places it in R.id.map_placeholder and detaches or reattaches
 * it through onStart, onResume, onPause and onStop. On a "mapReady" local broadcast it takes the
 * GoogleMap from the application, configures it and waits for the map to load. refreshData then
 * loads markers from DataHelper profiles into a ClusterManager, draws proximity circles and fills
 * a list sorted newest first for the AudibleAdapter, and fitMapToBounds moves the camera to cover
 * them. A "markerDropped" broadcast repeats that rebuild, and location fixes from LocationManager
 * center the camera once in tab mode.
 */
package com.selvania.sherpa;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Marker;
import com.selvania.sherpa.data.MarkerSet;
import com.selvania.sherpa.data.Profile;
import com.selvania.sherpa.profile.CaptureAudioFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.makeramen.RoundedImageView;
import com.parse.ParseUser;

import de.minonor.persistentfragmenttabs.tabsframework.AbstractTabStackNavigationActivity;
import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the location, GPS status and four cluster listener interfaces itself; refreshData
 * registers this instance with each new ClusterManager, and setupLocationManager and onShow
 * register it with the LocationManager.
 */
public class GoogleMapFragment extends SherpaFragment implements LocationListener, GpsStatus.Listener,
        ClusterManager.OnClusterClickListener<MarkerClusterItem>, ClusterManager.OnClusterInfoWindowClickListener<MarkerClusterItem>,
        ClusterManager.OnClusterItemClickListener<MarkerClusterItem>, ClusterManager.OnClusterItemInfoWindowClickListener<MarkerClusterItem> {
    
    /**
     * Profile shown when the fragment is not tab based; onCreateView sets it from the current
     * tab's stored id, or to null in tab mode. In non-tab mode onShow and the list button call
     * equalsIgnoreCase on it, so it must be set there.
     */
    private String profileId;
    /**
     * One stored profile id per MainActivity tab constant, written by setProfileIdForTab and read
     * back in onCreateView for whichever tab is current.
     */
    private String followTabProfileId;
    private String audiblesTabProfileId;
    private String homeTabProfileId;
    private String profileTabProfileId;
    private String moreTabProfileId;
    /**
     * Makes onLocationChanged move the camera to the user only on the first usable fix.
     */
    private boolean locationSet = false;
	/**
	 * Null until a "mapReady" broadcast supplies it from the application; setUpMapIfNeeded uses
	 * null to decide whether the map fragment still has to be placed.
	 */
	GoogleMap mapView;
	private Marker theDroppedMarker;
	LatLng latestCoordinate;
	private LocationManager locationManager;
    private SherpaMapFragment supportMapFragment;
    protected AudibleAdapter audibleAdapter;
    /**
     * Rebuilt by refreshData and appended to by getMarkerData, so refreshData must create it
     * before any getMarkerData call; it feeds both the list adapter and the camera bounds.
     */
    private List<MarkerModel> markerList;
    private ListView listView;
    private LinearLayout buttonLayout;
    private Button listViewButton;
    private Button mapViewButton;
    Button myLocationButton;
    Button dropmarkerButton;
    private TextView profileNameLabel;
    private Profile profile;
    private CaptureAudioFragment captureAudioFragment;
    public Button deleteModeButton;
    private RelativeLayout audiblesListPanel;
    private RelativeLayout mapToolbar;
    private RelativeLayout mapContainer;
    private View mapHider;
    private Button deleteMarkersButton;
    /**
     * Toggled by deleteModeButton and read by the adapter through getDeleteMode.
     */
    private boolean deleteMode = false;
    /**
     * True when this fragment is the only entry on its tab's stack; refreshData uses it to choose
     * which profiles' markers are loaded.
     */
    private boolean isTabBased = true;
    /**
     * Replaced on every refreshData, together with its renderer and listeners.
     */
    private ClusterManager<MarkerClusterItem> clusterManager;
    
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText(getActivity(), "Enabled : " + provider, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onProviderDisabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }
	}

	/**
	 * Chosen by getBestProvider in setupLocationManager and used by onShow to request updates.
	 */
	private String provider;
	private GpsStatus mStatus;
	private boolean initialUpdateUIOccurred = false;
	/**
	 * Static, so it outlives single instances; onCreateView detaches the previous view from its
	 * parent before inflating a new one.
	 */
	private static View rootView;

    /**
     * Hands the context to setContext before creating the instance; the instance itself gets no
     * arguments.
     */
    public static SherlockFragment newInstance(Context context) {
        setContext(context);
        GoogleMapFragment f = new GoogleMapFragment();
        return f;
    }
    
    /**
     * Set true at the end of onStart, after onStartCode has registered the receiver.
     */
    private boolean isInitialized = false;
    public boolean getIsInitialized(){
    	return isInitialized;
    }

    /**
     * Tab ids matching none of the five MainActivity constants are ignored, and a later call for
     * the same tab overwrites the earlier id.
     */
    public void setProfileIdForTab(String profileId, int tabId) {

        if (tabId == MainActivity.FOLLOW_TAB) {
            followTabProfileId = profileId;
        }
        else if (tabId == MainActivity.AUDIBLES_TAB) {
            audiblesTabProfileId = profileId;
        }
        else if (tabId == MainActivity.HOME_TAB) {
            homeTabProfileId = profileId;
        }
        else if (tabId == MainActivity.PROFILE_TAB) {
            profileTabProfileId = profileId;
        }
        else if (tabId == MainActivity.MORE_TAB) {
            moreTabProfileId = profileId;
        }
    }

    /**
     * Returns null for an unknown tab or for a tab whose id was never set.
     */
    public String getProfileIdForTab(int tabId) {

        String profileId = null;

        if (tabId == MainActivity.FOLLOW_TAB) {
            profileId = followTabProfileId;
        }
        else if (tabId == MainActivity.AUDIBLES_TAB) {
            profileId = audiblesTabProfileId;
        }
        else if (tabId == MainActivity.HOME_TAB) {
            profileId = homeTabProfileId;
        }
        else if (tabId == MainActivity.PROFILE_TAB) {
            profileId = profileTabProfileId;
        }
        else if (tabId == MainActivity.MORE_TAB) {
            profileId = moreTabProfileId;
        }

        return profileId;
    }

    public void setIsTabBased(boolean isTabBased) {
        this.isTabBased = isTabBased;
    }

    public boolean getDeleteMode() {
        return deleteMode;
    }

    public void clearCaptureAudioFragmentReference() {
        captureAudioFragment = null;
    }

    /**
     * A count of zero reads "Delete All" because the delete dialog treats no selection as deleting
     * everything; a count of 3 reads "Delete (3)".
     */
    public void setDeleteButtonLabel(int count) {
        if (count == 0)
            deleteMarkersButton.setText("Delete All");
        else
            deleteMarkersButton.setText("Delete (" + count + ")");
    }

    /**
     * Shows the blue location dot but hides the map's own location button, since myLocationButton
     * animates the camera instead. The 150 pixel padding on each side keeps markers fitted by
     * fitMapToBounds away from the edges. The rebuild waits for OnMapLoadedCallback, so the
     * newLatLngBounds camera update is not applied before the map has a size.
     */
    private void handleMapReady() {
        if (mapView != null) {
            mapView.setMyLocationEnabled(true);
            mapView.getUiSettings().setMyLocationButtonEnabled(false);
            mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mapView.setPadding(150, 150, 150, 150);

            SherpaApplication.getApp().showProgress("Updating Map...");
            mapView.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // For dropping a marker at a point on the Map
                    dropmarkerButton.setEnabled(true);
                    // Removes markers and circles from an earlier pass; callRefreshData clears
                    // again before loading.
                    mapView.clear();
                    callRefreshData();
                    fitMapToBounds();
                    SherpaApplication.getApp().dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Removes the receiver registered in onStartCode, then detaches the shared map fragment if
     * still attached; onStartCode and onResumeCode attach it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.e("GoogleMapFragment", "onStop");
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

        if (!SherpaApplication.getApp().getSherpaMapFragment().isDetached()){
            FragmentTransaction ft = getActivity().getSupportFragmentManager()
                        .beginTransaction();
            ft.detach(SherpaApplication.getApp().getSherpaMapFragment());
            ft.hide(SherpaApplication.getApp().getSherpaMapFragment());
            ft.commit();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the updates requested in onShow, so no fixes arrive while paused.
        locationManager.removeUpdates(this);
        Log.e("GoogleMapFragment", "onPause");

        if (!SherpaApplication.getApp().getSherpaMapFragment().isDetached()){
            FragmentTransaction ft = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            ft.detach(SherpaApplication.getApp().getSherpaMapFragment());
            ft.hide(SherpaApplication.getApp().getSherpaMapFragment());
            ft.commit();
        }

    }

    /**
     * Balances the addGpsStatusListener made by setupLocationManager on every onCreateView, so
     * listeners do not pile up across views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView adds this listener again for the next view.
        locationManager.removeGpsStatusListener(this);
    }

    /**
     * Registers for the two actions handled by mMessageReceiver. If the shared map fragment is
     * attached, it is detached and reattached in two separate commits, which makes it rebuild its
     * view for this fragment's layout.
     */
    public void onStartCode(){
        Log.e("GoogleMapFragment", "onStartCode");
        IntentFilter filter = new IntentFilter();
        filter.addAction("markerDropped");
        filter.addAction("mapReady");
        // Register to receive messages.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);

        if (!SherpaApplication.getApp().getSherpaMapFragment().isDetached()){
            FragmentTransaction ft = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            ft.detach(SherpaApplication.getApp().getSherpaMapFragment());
            ft.hide(SherpaApplication.getApp().getSherpaMapFragment());
            ft.commit();

            ft = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            ft.attach(SherpaApplication.getApp().getSherpaMapFragment());
            ft.show(SherpaApplication.getApp().getSherpaMapFragment());
            ft.commit();
        }
    }

    /**
     * Runs onStartCode before marking the fragment initialized.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e("GoogleMapFragment", "onStart");
        onStartCode();
        isInitialized = true;
    }

    // Starts location updates and sets up the visible controls; called from onResumeCode
    public void onShow(){
        // Minimum interval of 400 ms and minimum distance of 1 m between updates, using the
        // provider found in setupLocationManager.
        locationManager.requestLocationUpdates(provider, 400, 1, this);

        // Tab mode shows only the map, its toolbar and the drop button; otherwise the map/list
        // toggle and the profile label appear.
        if (isTabBased) {
            mapViewButton.setVisibility(View.GONE);
            listViewButton.setVisibility(View.GONE);
            profileNameLabel.setVisibility(View.GONE);
            dropmarkerButton.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            audiblesListPanel.setVisibility(View.INVISIBLE);
            if (supportMapFragment != null && supportMapFragment.getView() != null) {
                supportMapFragment.getView().setVisibility(View.VISIBLE);
            }
            mapToolbar.setVisibility(View.VISIBLE);
        }
        else {
            mapViewButton.setVisibility(View.VISIBLE);
            listViewButton.setVisibility(View.VISIBLE);
            profileNameLabel.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);

            // Profile ids are compared ignoring case; for any profile other than the logged-in
            // user's, drop and delete controls are hidden.
            if (!profileId.equalsIgnoreCase(ParseUtility.sharedInstance.getCurrentUserProfileId())) {
                dropmarkerButton.setVisibility(View.INVISIBLE);
                deleteMarkersButton.setVisibility(View.GONE);
                deleteModeButton.setVisibility(View.GONE);
            } else {
                deleteModeButton.setVisibility(View.VISIBLE);
            }

            // Label reads the profile's user name followed by "'s Audibles"; it is left unchanged
            // when the profile is not found locally.
            profile = DataHelper.sharedInstance.retrieveProfile(profileId);
            if (profile != null) {
                profileNameLabel.setText(profile.getUserName() + "'s Audibles");
            }
        }
    }

    /**
     * Mirror of onPause: resumes location updates and controls, then reattaches the shared map
     * fragment if onPause or onStop detached it.
     */
    public void onResumeCode(){
        Log.e("GoogleMapFragment", "onResumeCode");
        onShow();
        if (SherpaApplication.getApp().getSherpaMapFragment().isDetached()){
            FragmentTransaction ft = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            ft.attach(SherpaApplication.getApp().getSherpaMapFragment());
            ft.show(SherpaApplication.getApp().getSherpaMapFragment());
            ft.commit();
        }
    }

    @Override
	public void onResume() {
		super.onResume();
        Log.e("GoogleMapFragment", "onResume");
        onResumeCode();
	}

	/**
	 * Refreshes mStatus by passing the previous object back to getGpsStatus; no event currently
	 * triggers other work.
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		mStatus = locationManager.getGpsStatus(mStatus);
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
			break;

		case GpsStatus.GPS_EVENT_STOPPED:
			break;

		case GpsStatus.GPS_EVENT_FIRST_FIX:
			break;

		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			break;

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreateView because it needs the activity's support fragment
		// manager.
		setUpMapIfNeeded();
	}

	/**
	 * On first use it only places the shared map fragment; the GoogleMap arrives later through the
	 * "mapReady" broadcast. With a map already present it rebuilds markers and bounds directly. A
	 * failed commit, such as one after state is saved, is printed and skipped.
	 */
	private void setUpMapIfNeeded() {
		if (mapView == null) {
            try{
                supportMapFragment = SherpaApplication.getApp().getSherpaMapFragment();
                /* replacing fragment for map */
                try {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.map_placeholder, supportMapFragment);
                    ft.commit();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
		} else {
			// For dropping a marker at a point on the Map
            dropmarkerButton.setEnabled(true);
            mapView.clear();
            callRefreshData();
            fitMapToBounds();
		}
	}

    /**
     * Clears first so markers and circles from the previous ClusterManager are not left on the
     * map.
     */
    private void callRefreshData() {
        mapView.clear();
        refreshData();
    }

    // Our handler for received Intents. This will be called whenever an Intent
    // with an action named "markerDropped" or "mapReady" is broadcasted.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("GoogleMapFragment", intent.getAction());
            if (intent.getAction().equalsIgnoreCase("markerDropped")) {
                mapView.clear();
                callRefreshData();
		        fitMapToBounds();
            }
            else if (intent.getAction().equalsIgnoreCase("mapReady")) {
                // The application holds the GoogleMap of the shared map fragment; keeping it here
                // enables every later map call in this class.
                mapView = SherpaApplication.getApp().getSherpaMapView();
                handleMapReady();
            }
        }
    };

    @Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Screen tracking
        SherpaApplication application = (SherpaApplication) getActivity().getApplication();
        // Tab info decides the mode: a stack of size 1 means this fragment is the tab's base; on a
        // stack of 2, for example after being pushed from a profile screen, it shows the profile
        // id stored for that tab.
        application.trackCurrentScreen("Audible Map Screen");

        // Shown on the selected tab: as that tab's base (the Audibles tab), or pushed there for the profile that tab set.
        TabInfo tab = ((AbstractTabStackNavigationActivity) getActivity()).getCurrentTabInfo();
        isTabBased = tab.getStack().size() == 1;
        profileId = isTabBased ? null : getProfileIdForTab(tab.getTabPosition());

        // A view can have only one parent, so the static view kept from an earlier instance is
        // removed from its old container first.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_google_map, container,
                    false);
        } catch (InflateException e) {
        }

        audiblesListPanel = (RelativeLayout)rootView.findViewById(R.id.audibles_list_panel);
        mapToolbar = (RelativeLayout)rootView.findViewById(R.id.map_toolbar);
        deleteModeButton = (Button)rootView.findViewById(R.id.delete_mode_button);
        // Each press flips delete mode, shows or hides the delete button and swaps the label
        // between "Cancel" and "Delete Mode"; notifyDataSetChanged makes the list rows redraw for
        // the new mode.
        deleteModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteMode == false) {
                    deleteMode = true;
                    deleteMarkersButton.setVisibility(View.VISIBLE);
                    deleteModeButton.setText("Cancel");
                    if (audibleAdapter != null) {
                        audibleAdapter.notifyDataSetChanged();
                    }
                } else {
                    deleteMode = false;
                    deleteMarkersButton.setVisibility(View.GONE);
                    deleteModeButton.setText("Delete Mode");
                    if (audibleAdapter != null) {
                        audibleAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        deleteMarkersButton = (Button)rootView.findViewById(R.id.delete_markers_button);
        deleteMarkersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title and message follow the selection count: 0 means all audibles, 1 the
                // selected one, more than 1 the selected ones. Deletion itself happens in the
                // adapter only after "Yes".
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        audibleAdapter.deleteSelectedMarkers();
                    }
                };

                String title = null;
                String message = null;
                if (audibleAdapter.getDeleteCount() == 0) {
                    title = "Delete All Audibles";
                    message = "Are you sure you want to delete all audibles?";
                }
                else if (audibleAdapter.getDeleteCount() == 1) {
                    title = "Delete Audible";
                    message = "Are you sure you want to delete the selected audible?";
                }
                else if (audibleAdapter.getDeleteCount() > 1) {
                    title = "Delete Audibles";
                    message = "Are you sure you want to delete the selected audibles?";
                }

                SherpaFragment.showAlert(title, message, "Yes", "No", positiveListener, null);
            }
        });
        buttonLayout = (LinearLayout)rootView.findViewById(R.id.button_layout);
		listView = (ListView)rootView.findViewById(R.id.audibles_list);
        listViewButton = (Button)rootView.findViewById(R.id.listview_button);
        // Switches to the list: hides the map and toolbar, shows the list panel and marks the list
        // half of the toggle active. Delete controls are hidden again for profiles not owned by
        // the logged-in user.
        listViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audiblesListPanel.setVisibility(View.VISIBLE);
                if (supportMapFragment != null && supportMapFragment.getView() != null) {
                    supportMapFragment.getView().setVisibility(View.INVISIBLE);
                }
                mapToolbar.setVisibility(View.INVISIBLE);
                buttonLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.map_list_toggle_list_active));
                listViewButton.setTextColor(Color.WHITE);
                mapViewButton.setTextColor(Color.GRAY);

                if (!profileId.equalsIgnoreCase(ParseUtility.sharedInstance.getCurrentUserProfileId())) {
                    deleteModeButton.setVisibility(View.GONE);
                    deleteMarkersButton.setVisibility(View.GONE);
                }
            }
        });
        mapViewButton = (Button)rootView.findViewById(R.id.mapview_button);
        // Reverse of the list button: shows map and toolbar, hides the list and marks the map half
        // of the toggle active.
        mapViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audiblesListPanel.setVisibility(View.INVISIBLE);
                if (supportMapFragment != null && supportMapFragment.getView() != null) {
                    supportMapFragment.getView().setVisibility(View.VISIBLE);
                }
                mapToolbar.setVisibility(View.VISIBLE);
                buttonLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.map_list_toggle_map_active));
                listViewButton.setTextColor(Color.GRAY);
                mapViewButton.setTextColor(Color.WHITE);
            }
        });
        myLocationButton = (Button)rootView.findViewById(R.id.location_button);
        // Zooms to level 18 on the map's own location; before any fix getMyLocation returns null,
        // and the resulting exception is caught and printed.
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mapView.getMyLocation().getLatitude(),
                                    mapView.getMyLocation().getLongitude()), 18);
                    mapView.animateCamera(cameraUpdate);
                } catch (RuntimeException rte) {
                    rte.printStackTrace();
                }
            }
        });
		dropmarkerButton = (Button)rootView.findViewById(R.id.dropmarker_button);
		// Dropping needs a logged-in profile and a location fix on the map. It opens
		// CaptureAudioFragment in "audible" capture mode with "drop" audible mode, passes it the
		// map, and sets the application's dropping flag first.
		dropmarkerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (DataHelper.sharedInstance.retrieveCurrentProfile() != null) {
                    if (mapView.getMyLocation() != null) {
                        captureAudioFragment = CaptureAudioFragment.newInstance(getActivity());
                        captureAudioFragment.setCaptureMode("audible");
                        captureAudioFragment.setAudibleMode("drop");
                        captureAudioFragment.setMapView(mapView);
                        SherpaApplication.getApp().setDroppingMarker(true);
                        captureAudioFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), "CaptureAudioFragment");
                    } else {
                        SherpaFragment.showAlert("Location not Available", "The map is not able to determine a location.  Please try again in a moment.",
                                "Ok", null, null, null);
                    }
                } else {
                    SherpaFragment.showAlert("Login Required", "Please log in or create a Sherpa account to drop audibles.", "Ok", null, null, null);
                }
			}
		});

        profileNameLabel = (TextView)rootView.findViewById(R.id.profile_name);
		// Called once per created view, so the GPS status listener removed in onDestroyView is
		// added back here.
		setupLocationManager();
		return rootView;
	}

    /**
     * Walks profile, then its marker sets, then each set's markers through ORMLite closeable
     * iterators. Each marker yields a cluster item and, as a side effect, a MarkerModel appended
     * to markerList and a translucent green circle whose radius is the marker's proximity radius
     * in meters. A missing profile returns an empty list.
     */
    private List<MarkerClusterItem> getMarkerData(String dataProfileId) {
        List<MarkerClusterItem> items = new ArrayList<MarkerClusterItem>();
        Profile profile = DataHelper.sharedInstance.retrieveProfile(dataProfileId);
        if (profile != null) {
            ForeignCollection<MarkerSet> markerSets = profile.getMarkerSets();
            if (markerSets.size() > 0) {
                CloseableIterator<MarkerSet> markerSetIterator = markerSets.closeableIterator();
                while (markerSetIterator.hasNext()) {
                    MarkerSet markerSet = markerSetIterator.next();
                    ForeignCollection<Marker> markers = markerSet.getMarkers();
                    if (markers != null)
                    {
                        if (markers.size() > 0) {
                            CloseableIterator<Marker> markerIterator = markers.closeableIterator();
                            while (markerIterator.hasNext()) {
                                Marker marker = markerIterator.next();

                                double lat = marker.getLatitude();
                                double lng = marker.getLongitude();
                                items.add(new MarkerClusterItem(lat, lng, profile.getAvatarSmall(), marker.getName(), dataProfileId, marker.getMarkerObjectId()));
                                markerList.add(new MarkerModel(marker));

                                // Drawing circles for proximity radius
                                CircleOptions circleOptions = new CircleOptions()
                                        .center(new LatLng(lat, lng))
                                        .fillColor(Color.argb(35, 0, 255, 0))
                                        .strokeWidth(2)
                                        .radius(marker.getProximityRadius());
                                mapView.addCircle(circleOptions);
                            }
                            // Closing releases the database cursor behind the iterator; a failure
                            // is only printed and the walk continues.
                            try {
                                markerIterator.close();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
                try {
                    markerSetIterator.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return items;
    }

    /**
     * Each call builds a fresh ClusterManager and points the map's camera, marker and info window
     * listeners at it, so re-clustering and taps go through the new instance. Profiles loaded: in
     * tab mode with nobody logged in, the seasonal profile from settings; logged in, the user's
     * own profile plus followed ones; otherwise only profileId.
     */
    public void refreshData() {
        markerList = new ArrayList<MarkerModel>();

        // Initialize the manager with the context and the map.
        clusterManager = new ClusterManager<MarkerClusterItem>(getActivity(), mapView);

        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        clusterManager.setRenderer(new MarkerRenderer());
        mapView.setOnCameraChangeListener(clusterManager);
        mapView.setOnMarkerClickListener(clusterManager);
        mapView.setOnInfoWindowClickListener(clusterManager);

        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterInfoWindowClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);

        String copperProfileId = null;
        if (isTabBased) {
            if (ParseUser.getCurrentUser() == null) {
                // Setting "season" equal to "summer", ignoring case, picks summer_profile_id; any
                // other value picks winter_profile_id.
                if (SettingsHelper.sharedInstance.getSetting("season").toString().equalsIgnoreCase("summer")) {
                    copperProfileId = SettingsHelper.sharedInstance.getSetting("summer_profile_id").toString();
                }
                else {
                    copperProfileId = SettingsHelper.sharedInstance.getSetting("winter_profile_id").toString();

                }
                clusterManager.addItems(getMarkerData(copperProfileId));
            }
            else {
                Profile profile = DataHelper.sharedInstance.retrieveCurrentProfile();
                if (profile != null) {
                    clusterManager.addItems(getMarkerData(profile.getProfileObjectId()));
                    ForeignCollection<Profile> followedProfiles = profile.getFollowingProfiles();
                    CloseableIterator<Profile> profileIterator = followedProfiles.closeableIterator();
                    while(profileIterator.hasNext()) {
                        Profile followedProfile = profileIterator.next();
                        // Followed profiles of type "trigger" contribute no markers to the map or
                        // list.
                        if (followedProfile.getProfileType().equalsIgnoreCase("trigger")) //skip if trigger
                            continue;

                        clusterManager.addItems(getMarkerData(followedProfile.getProfileObjectId()));
                    }
                    try {
                        profileIterator.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            if (profileId != null) {
                clusterManager.addItems(getMarkerData(profileId));
            }
        }

        // Sorted newest first by update time before the adapter is built from the list.
        Collections.sort(markerList, new MarkerComparator());
        // Adapter owner id: the shown profile if set, else the logged-in user's profile, else the
        // seasonal profile chosen above.
        if (profileId != null) {
            audibleAdapter = new AudibleAdapter(getActivity(), markerList, profileId, this);
        }
        else {
            if (ParseUser.getCurrentUser() != null)
                audibleAdapter = new AudibleAdapter(getActivity(), markerList,
                        ParseUtility.sharedInstance.getCurrentUserProfileId(), this);
            else {
                audibleAdapter = new AudibleAdapter(getActivity(), markerList, copperProfileId, this);
            }
        }
        listView.setAdapter(audibleAdapter);
	}

	// This is used to update and fit the map around the bounds optimum
	public void fitMapToBounds() {
        try {
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            ArrayList<LatLng> decodedPoints = getPointsForBounds();
            for (LatLng point : decodedPoints)
                boundsBuilder.include(point);
            // We need at least 1 bound added to avoid java.lang.IllegalStateException: no included points
            if (decodedPoints.size() > 0) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 10);
                mapView.moveCamera(cameraUpdate);
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Reads coordinates from markerList in its sorted order; returns an empty list before the
	 * first refresh.
	 */
	private ArrayList<LatLng> getPointsForBounds() {
		final ArrayList<LatLng> points = new ArrayList<LatLng>();
		if (markerList != null)
			for (int i = 0; i < markerList.size(); i++) {
				points.add(new LatLng(markerList.get(i).getMarker().getLatitude(), markerList.get(i).getMarker().getLongitude()));
			}
		return points;
	}

	/**
	 * Checks GPS before the network provider and opens location settings at most once, for the
	 * first disabled one. getBestProvider with empty criteria and enabledOnly false may name a
	 * provider that is switched off. A last known location, if any, is passed through
	 * onLocationChanged to seed latestCoordinate.
	 */
	private void setupLocationManager() {
		LocationManager service = (LocationManager) SherpaApplication.getApp().getSystemService(Context.LOCATION_SERVICE);
        boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enabledWiFi = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Check if enabled and if not send user to the GSP settings
        // Better solution would be to display a dialog and suggesting to
        // go to the settings
        if (!enabledGPS) {
            Toast.makeText(getActivity(), "GPS signal not found", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
        else if(!enabledWiFi){
            Toast.makeText(getActivity(), "Network signal not found", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
		locationManager = (LocationManager) SherpaApplication.getApp().getSystemService(Context.LOCATION_SERVICE);
		locationManager.addGpsStatusListener(this);

		Criteria criteria = new Criteria();
		provider = locationManager.getBestProvider(criteria, false);
		Location location = locationManager.getLastKnownLocation(provider);

		// Initialize the location fields
		if (location != null) {
			this.onLocationChanged(location);
		} 
	}


	/**
	 * Dialog cannot be dismissed by back or outside touch; "Yes" opens location settings and "No"
	 * only cancels.
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Every fix updates latestCoordinate, but the camera jumps to it at zoom 18 only once, in tab
	 * mode and after the map exists.
	 */
	@Override
	public void onLocationChanged(Location location) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		latestCoordinate = new LatLng(lat, lng);

        if (locationSet == false && mapView != null && isTabBased) {
            locationSet = true;
            mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(latestCoordinate, 18));
        }
	}

	public GoogleMap getMap() {
		return mapView;
	}

    /**
     * Toasts the cluster size with one item's name, such as "4 (including name)", and returns true
     * to consume the click, so the library's default cluster click handling does not run.
     */
    @Override
    public boolean onClusterClick(Cluster<MarkerClusterItem> cluster) {
        String firstName = cluster.getItems().iterator().next().getName();
        Toast.makeText(getActivity(), cluster.getSize() + " (including " + firstName + ")", Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<MarkerClusterItem> cluster) {

    }

    /**
     * Returning false leaves the tap to the map's default handling, which opens the info window
     * whose tap is handled below.
     */
    @Override
    public boolean onClusterItemClick(MarkerClusterItem markerItem) {
        return false;
    }

    /**
     * Tapping a marker's info window plays that marker's audio through the GPS helper, using the
     * profile and marker ids stored in the item.
     */
    @Override
    public void onClusterItemInfoWindowClick(MarkerClusterItem markerItem) {
        SherpaApplication.getApp().getGPSHelper()
                .playMarkerAudioFromMap(markerItem.getProfileObjectId(), markerItem.getMarkerObjectId());
    }

    /**
     * Draws single markers as a round pin icon (using IconGenerator).
     * Clusters use the default rendering.
     */
    private class MarkerRenderer extends DefaultClusterRenderer<MarkerClusterItem> {
        /**
         * Single items get their icon from this generator, using the round image view on the map
         * pin drawable as background.
         */
        private final IconGenerator mIconGenerator = new IconGenerator(SherpaApplication.getApp());
        private final IconGenerator mClusterIconGenerator = new IconGenerator(SherpaApplication.getApp());
        private final ImageView mClusterImageView;
        private final int mDimension;
        private HashMap<String, Bitmap> profileIcons = new HashMap<String, Bitmap>();
        private Bitmap defaultIcon;
        private final RoundedImageView mImageView;

        public MarkerRenderer() {
            super(SherpaApplication.getApp(), getMap(), clusterManager);

            View multiProfile = getActivity().getLayoutInflater().inflate(R.layout.multi_profile, null);
            mClusterIconGenerator.setContentView(multiProfile);
            mClusterImageView = (ImageView) multiProfile.findViewById(R.id.image);

            mImageView = new RoundedImageView(SherpaApplication.getApp());
            mDimension = 0;
            mImageView.setCornerRadius(R.dimen.map_pin_corner_radius);
            mImageView.setBorderWidth(R.dimen.map_pin_border_width);
            mImageView.setPadding(10, 8, 0, 0);
            mImageView.setBorderColor(Color.BLACK);
            mImageView.mutateBackground(true);
            mImageView.setTileModeX(Shader.TileMode.CLAMP);
            mImageView.setTileModeY(Shader.TileMode.CLAMP);
            mImageView.setOval(true);

            mIconGenerator.setContentView(mImageView);
            mIconGenerator.setBackground(SherpaApplication.getApp().getResources().getDrawable(R.drawable.map_pin));
        }

        @Override
        protected void onBeforeClusterItemRendered(MarkerClusterItem markerClusterItem, MarkerOptions markerOptions) {
            // Default profile image is decoded once per renderer and placed in the round view; a
            // decoding failure is logged and rendering continues.
            if (defaultIcon == null) {
                try {
                    defaultIcon = BitmapFactory.decodeResource(SherpaApplication.getApp().getResources(), R.drawable.default_profile_image_map);
                    mImageView.setImageBitmap(defaultIcon);
                }
                catch (Exception e) {
                    Log.e("onBeforeClusterItemRendered() on internal storage", e.getMessage());
                }
            }

            // Set the info window to show the marker name.
            Bitmap icon = mIconGenerator.makeIcon();
            // Marker title is the item name and the snippet invites a tap, which
            // onClusterItemInfoWindowClick turns into playback.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(markerClusterItem.getName());
            markerOptions.snippet("Tap this to listen.");
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MarkerClusterItem> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
        }

        /**
         * With this threshold, two markers close together already draw as one cluster marker, and
         * a lone marker keeps its pin icon.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }
    }

    /**
     * Orders by update time, newest first, by comparing right to left: if left is older, the
     * result is positive and left sorts after right.
     */
    public class MarkerComparator implements Comparator<MarkerModel>
    {
        public int compare(MarkerModel left, MarkerModel right) {
            int position = 0;
            try {
                // A runtime error, such as a missing update time, leaves the result at 0, so that
                // pair counts as equal.
                position = (right.getMarker().getUpdatedAt().compareTo(left.getMarker().getUpdatedAt()));
            }catch (RuntimeException e)
            {
                e.printStackTrace();
            }
            return position;
        }

    }

}
