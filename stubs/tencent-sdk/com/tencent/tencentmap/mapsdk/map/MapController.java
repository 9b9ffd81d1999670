/*
 * Stand-in for the Tencent raster map SDK's MapController: keeps the zoom, the centre and the
 * listeners of the blank stand-in MapView.
 */
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.GeoPoint;
import com.tencent.mapsdk.raster.model.LatLng;

public class MapController {
	private int zoom;
	private LatLng center = new LatLng(0, 0);
	OnMapLongPressListener longPressListener;
	OnMarkerPressListener markerPressListener;

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public void animateTo(GeoPoint point) {
		// Jumps to the point at once, where the SDK animates the move.
		center = point.toLatLng();
	}

	public LatLng getCenter() {
		return center;
	}

	/** Spelled as the SDK the app was written against spells it. */
	public void setOnMapPressClickLisener(OnMapLongPressListener listener) {
		longPressListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerPressListener listener) {
		markerPressListener = listener;
	}
}
