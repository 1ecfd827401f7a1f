// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d.model): a marker icon, the drawable resource it came from.
package com.amap.api.maps2d.model;

public final class BitmapDescriptor {
	private int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}

	public int getResId() {
		return resId;
	}
}
