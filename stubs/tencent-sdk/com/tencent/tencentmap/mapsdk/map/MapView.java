/*
 * Stand-in for the Tencent raster map SDK's MapView (a map renderer, not rebuilt here): a blank
 * area that keeps the markers and lines it is given. A long press on it is a long press on the
 * map at its centre.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final MapController controller = new MapController();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xee, 0xee, 0xe0));
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (controller.longPressListener != null) {
					controller.longPressListener.onMapLongPress(controller.getCenter());
				}
				return true;
			}
		});
	}

	/**
	 * Empty here, while the SDK's MapView needs this call to set the map up.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public MapController getController() {
		return controller;
	}

	public Marker add(OverlayItem item) {
		Marker marker = new Marker(markers, item.title, item.point.toLatLng());
		markers.add(marker);
		return marker;
	}

	public void addPolyline(PolylineOptions polyline) {
		polylines.add(polyline);
	}

	public void refreshMap() {
		// Repaints only the blank background, so the stored markers and lines are never drawn.
		invalidate();
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<PolylineOptions> getPolylines() {
		return polylines;
	}

	/** What a tap on a marker does. */
	public void pressMarker(Marker marker) {
		if (controller.markerPressListener != null) {
			controller.markerPressListener.onMarkerPressed(marker);
		}
	}
}
