/*
 * Stand-in for the Google Maps Android API v2 (Play services): not the real library; a plain
 * replacement written from the app's calls only, with no map rendering and no Google service.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The markers, listeners and camera of one SupportMapFragment, whose view lists the markers.
 * Camera changes are reported to the listener on the main looper: once when the map view is
 * first laid out (or when the listener is set after that), and after each animateCamera.
 */
public final class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final SupportMapFragment mFragment;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
	private boolean mMoved;
	private boolean mLaidOut;
	private int mWidth, mHeight;

	GoogleMap(SupportMapFragment fragment) {
		mFragment = fragment;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		mFragment.refreshMarkers();
		return marker;
	}

	/** Removes every marker. */
	public void clear() {
		mMarkers.clear();
		mFragment.refreshMarkers();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
		if (mLaidOut && listener != null)
			reportCameraChange();
	}

	public void animateCamera(CameraUpdate update) {
		mCameraPosition = update.toPosition(mWidth, mHeight);
		mMoved = true;
		mFragment.showCamera();
		reportCameraChange();
	}

	/** The camera, once animateCamera has moved it; else null. */
	CameraPosition getMovedCamera() {
		return mMoved ? mCameraPosition : null;
	}

	List<Marker> getMarkers() {
		return mMarkers;
	}

	/** The adapter's info window, else its contents, else null. */
	View getInfoWindowView(Marker marker) {
		if (mInfoWindowAdapter == null)
			return null;
		View v = mInfoWindowAdapter.getInfoWindow(marker);
		return v != null ? v : mInfoWindowAdapter.getInfoContents(marker);
	}

	void onInfoWindowClick(Marker marker) {
		if (mOnInfoWindowClickListener != null)
			mOnInfoWindowClickListener.onInfoWindowClick(marker);
	}

	/** Called by the fragment's view on each layout; the first one reports the camera. */
	void onMapLaidOut(int width, int height) {
		mWidth = width;
		mHeight = height;
		if (!mLaidOut) {
			mLaidOut = true;
			if (mOnCameraChangeListener != null)
				reportCameraChange();
		}
	}

	void onMapViewDestroyed() {
		mLaidOut = false;
	}

	private void reportCameraChange() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnCameraChangeListener != null)
					mOnCameraChangeListener.onCameraChange(mCameraPosition);
			}
		});
	}
}
