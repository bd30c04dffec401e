/*
 * Immutable item for the Google Maps clustering utility: getPosition gives the point that items
 * are grouped by, and the avatar, name, profile id and marker id are stored as passed in.
 */
package com.selvania.sherpa;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MarkerClusterItem implements ClusterItem {
    private final LatLng mPosition;
    private final String mAvatar;
    private final String mName;
    private final String profileObjectId;
    private final String markerObjectId;

    public MarkerClusterItem(double lat, double lng, String avatar, String name, String profileObjectId, String markerObjectId) {
    	this.profileObjectId = profileObjectId;
    	this.markerObjectId = markerObjectId;
        // The position is built once; LatLng clamps latitude to the range -90 to 90 and wraps
        // longitude into -180 to 180.
        mPosition = new LatLng(lat, lng);
        mAvatar = avatar;
        mName = name;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public String getName() {
        return mName;
    }
    
    public String getProfileObjectId() {
        return profileObjectId;
    }

    public String getMarkerObjectId() {
        return markerObjectId;
    }
    
}
