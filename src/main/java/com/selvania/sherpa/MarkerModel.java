package com.selvania.sherpa;

import com.selvania.sherpa.data.Marker;

/**
 * A marker in the audibles list, with the check state of its row in delete mode.
 */
public class MarkerModel {
	private final Marker marker;
	/**
	 * Starts false; only setSelected changes it, while the marker never changes.
	 */
	private boolean selected;

	public MarkerModel(Marker marker) {
		this.marker = marker;
	}

	public Marker getMarker() {
		return marker;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
