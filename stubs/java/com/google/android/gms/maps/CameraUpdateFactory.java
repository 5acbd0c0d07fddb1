/*
 * Stand-in for the Google Maps Android API v2 (Play services): not the real library; a plain
 * replacement written from the app's calls only, with no map rendering and no Google service.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds, padding);
	}
}
