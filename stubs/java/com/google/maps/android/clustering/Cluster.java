// Stand-in for android-maps-utils clustering: it draws on Google Maps, whose renderer (Google Play services) is not on these machines.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
