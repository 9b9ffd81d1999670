/*
 * Stand-in for the Tencent raster map SDK's OverlayItem: what a marker shows and where.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.drawable.Drawable;

import com.tencent.mapsdk.raster.model.GeoPoint;

public class OverlayItem {
	final GeoPoint point;
	final String title;

	public OverlayItem(GeoPoint point, String title, String snippet, Drawable marker) {
		this.point = point;
		this.title = title;
	}
}
