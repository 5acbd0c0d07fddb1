/*
 * Stand-in for the Google Maps Android API v2 (Play services): not the real library; a plain
 * replacement written from the app's calls only, with no map rendering and no Google service.
 */
package com.google.android.gms.maps.model;

/** Where the camera looks. */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
