/*
 * Shows one trail map image in a zoomable TouchImageView, taking the map's name and drawable file
 * name from a dictionary passed to newInstance. A missing name skips screen tracking, running out
 * of memory shows an alert, and other runtime errors are printed while the inflated view is still
 * returned.
 */
package com.selvania.sherpa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.dd.plist.NSDictionary;
import com.ortiz.touch.TouchImageView;

public class TrailMapImageFragment extends SherpaFragment {

	private TouchImageView	mapView;
	/**
	 * Static, so every instance reads the dictionary from the latest newInstance call when its
	 * view is built.
	 */
	static NSDictionary		mapData;
	
	public static SherlockFragment newInstance(NSDictionary theMapData) {
		mapData = theMapData;
		TrailMapImageFragment f = new TrailMapImageFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_trail_map_image, container, false);

		try {
			mapView = (TouchImageView) rootView.findViewById(R.id.map_view);
			
			try {
				((SherpaApplication) getActivity().getApplication()).trackCurrentScreen(mapData.get("name").toString() + " Screen");
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			}
			
			int resId = SherpaApplication.getApp().getResources().getIdentifier(mapData.get("map_file_name").toString(), "drawable", SherpaApplication.getApp().getPackageName());
			
			try {
				mapView.setImageResource(resId);
	    	} catch(OutOfMemoryError e2) {
	    		SherpaFragment.showAlert("Memory Error", 
						"Not enough memory to display the trail map image.", 
						"OK",
						null, 
						null, 
						null);
	    	}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		
		return rootView;
	}

}
