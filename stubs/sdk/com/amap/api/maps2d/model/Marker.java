// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d.model): a marker added to an AMap.
package com.amap.api.maps2d.model;

public final class Marker {
	private MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}
}
