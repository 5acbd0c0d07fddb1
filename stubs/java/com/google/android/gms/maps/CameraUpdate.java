/*
 * Stand-in for the Google Maps Android API v2 (Play services): not the real library; a plain
 * replacement written from the app's calls only, with no map rendering and no Google service.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move that fits bounds, with padding in pixels; made by CameraUpdateFactory. */
public final class CameraUpdate {
	private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
	/** Pixels of one world width at zoom 0. */
	private static final double TILE_SIZE = 256;

	private final LatLngBounds mBounds;
	private final int mPadding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		mBounds = bounds;
		mPadding = padding;
	}

	/** Centre of the bounds, with a rough zoom that fits them in a map of this size. */
	CameraPosition toPosition(int width, int height) {
		double w = Math.max(1, (width > 0 ? width : TILE_SIZE) - 2 * mPadding);
		double h = Math.max(1, (height > 0 ? height : TILE_SIZE) - 2 * mPadding);
		double lngSpan = mBounds.northeast.longitude - mBounds.southwest.longitude;
		double latSpan = mBounds.northeast.latitude - mBounds.southwest.latitude;
		double zoom = MAX_ZOOM;
		if (lngSpan > 0)
			zoom = Math.min(zoom, Math.log(w * 360 / (TILE_SIZE * lngSpan)) / Math.log(2));
		if (latSpan > 0)
			zoom = Math.min(zoom, Math.log(h * 180 / (TILE_SIZE * latSpan)) / Math.log(2));
		return new CameraPosition(mBounds.getCenter(), (float) Math.max(MIN_ZOOM, zoom));
	}
}
