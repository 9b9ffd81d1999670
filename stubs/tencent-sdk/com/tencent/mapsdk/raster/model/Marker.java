/*
 * Stand-in for the Tencent raster map SDK's Marker: an item put on the blank stand-in MapView.
 */
package com.tencent.mapsdk.raster.model;

import java.util.List;

public class Marker {
	private final List<Marker> onMap;
	private final String title;
	private LatLng position;

	public Marker(List<Marker> onMap, String title, LatLng position) {
		this.onMap = onMap;
		this.title = title;
		this.position = position;
	}

	/** Takes the marker off the map. */
	public void remove() {
		onMap.remove(this);
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
