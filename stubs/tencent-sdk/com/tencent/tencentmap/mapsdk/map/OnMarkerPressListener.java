/*
 * Stand-in for the Tencent raster map SDK's OnMarkerPressListener.
 */
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.Marker;

public interface OnMarkerPressListener {
	void onMarkerPressed(Marker marker);
}
