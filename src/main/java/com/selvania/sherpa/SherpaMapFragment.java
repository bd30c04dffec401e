package com.selvania.sherpa;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map of the audibles screen, placed in its map_placeholder. Each time the map's view is
 * made, the ready map is handed to the application, which broadcasts "mapReady".
 */
public class SherpaMapFragment extends SupportMapFragment {

	public interface OnGoogleMapFragmentListener {
		void onMapReady(GoogleMap map);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast throws ClassCastException unless the application class implements
		// OnGoogleMapFragmentListener.
		final OnGoogleMapFragmentListener listener = (OnGoogleMapFragmentListener) getActivity().getApplication();
		// Runs on every onActivityCreated, so a re-created view hands its new map to the
		// application again.
		getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				listener.onMapReady(map);
			}
		});
	}
}
