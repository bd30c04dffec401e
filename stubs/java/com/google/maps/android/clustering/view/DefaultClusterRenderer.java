// Stand-in for android-maps-utils clustering: it draws on Google Maps, whose renderer (Google Play services) is not on these machines.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Puts one marker per cluster, or one per item of a cluster not shown as a cluster, through the hooks. */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private final Context context;
    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<Marker, Cluster<T>>();
    private final Map<Marker, T> itemMarkers = new HashMap<Marker, T>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.context = context;
        this.map = map;
    }

    public void onClustersChanged(Collection<Cluster<T>> clusters) {
        // Every marker is removed and added again on each change, without the library's animation
        // or marker reuse.
        for (Marker marker : clusterMarkers.keySet()) marker.remove();
        for (Marker marker : itemMarkers.keySet()) marker.remove();
        clusterMarkers.clear();
        itemMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterMarkers.put(map.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    itemMarkers.put(map.addMarker(options), item);
                }
            }
        }
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Two or more items show as one cluster marker here; the library's default needs more than
        // four.
        return cluster.getSize() > 1;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** A round badge with the cluster's item count. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        TextView count = new TextView(context);
        // Shows the exact count in one fixed colour; the library's default groups large counts
        // into buckets such as "10+" and shades by size.
        count.setText(String.valueOf(cluster.getSize()));
        count.setTextColor(Color.WHITE);
        count.setPadding(24, 16, 24, 16);
        ShapeDrawable badge = new ShapeDrawable(new OvalShape());
        badge.getPaint().setColor(0xFF1E6FB8);
        IconGenerator icon = new IconGenerator(context);
        icon.setBackground(badge);
        icon.setContentView(count);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon.makeIcon()));
    }
}
