// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d): a camera move, a new target and/or a new zoom.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

public final class CameraUpdate {
	final LatLng target;	// null: keep the target
	final float zoom;		// < 0: keep the zoom

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
