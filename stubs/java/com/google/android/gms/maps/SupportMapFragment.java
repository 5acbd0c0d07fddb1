/*
 * Stand-in for the Google Maps Android API v2 (Play services): not the real library; a plain
 * replacement written from the app's calls only, with no map rendering and no Google service.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

/**
 * Shows its GoogleMap as a line with the camera (once it has moved) above a vertical list of marker
 * titles. A tap on a row opens that marker's info window below it (closing any other); a tap on
 * the info window reports an info window click.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;
	private LinearLayout mList;
	private TextView mCamera;
	private Marker mShownMarker;
	private View mShownInfoWindow;

	public SupportMapFragment() {
	}

	public GoogleMap getMap() {
		if (mMap == null)
			mMap = new GoogleMap(this);
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		ScrollView scroll = new ScrollView(context) {
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				super.onLayout(changed, l, t, r, b);
				getMap().onMapLaidOut(r - l, b - t);
			}
		};
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		mCamera = new TextView(context);
		int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
		mCamera.setPadding(pad, pad / 2, pad, 0);
		mCamera.setTextColor(0xFF616161);
		column.addView(mCamera);
		mList = new LinearLayout(context);
		mList.setOrientation(LinearLayout.VERTICAL);
		column.addView(mList);
		scroll.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		refreshMarkers();
		showCamera();
		return scroll;
	}

	@Override
	public void onDestroyView() {
		hideInfoWindow();
		mList = null;
		mCamera = null;
		getMap().onMapViewDestroyed();
		super.onDestroyView();
	}

	/** Writes the camera line, e.g. "Camera: 40.9675, -5.6570, zoom 13.2"; empty until it moves. */
	void showCamera() {
		if (mCamera == null)
			return;
		CameraPosition p = getMap().getMovedCamera();
		mCamera.setText(p == null ? "" : String.format(Locale.US, "Camera: %.4f, %.4f, zoom %.1f",
				p.target.latitude, p.target.longitude, p.zoom));
	}

	/** Rebuilds the rows from the map's markers; any open info window is closed. */
	void refreshMarkers() {
		if (mList == null)
			return;
		hideInfoWindow();
		mList.removeAllViews();
		int pad = Math.round(12 * mList.getResources().getDisplayMetrics().density);
		for (final Marker marker : getMap().getMarkers()) {
			final LinearLayout item = new LinearLayout(mList.getContext());
			item.setOrientation(LinearLayout.VERTICAL);
			TextView row = new TextView(mList.getContext());
			row.setText(marker.getTitle() != null ? marker.getTitle() : "");
			row.setPadding(pad, pad, pad, pad);
			row.setTextColor(0xFF212121);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleInfoWindow(marker, item);
				}
			});
			item.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			mList.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	private void toggleInfoWindow(final Marker marker, LinearLayout item) {
		boolean wasShown = marker == mShownMarker;
		hideInfoWindow();
		if (wasShown)
			return;
		View window = getMap().getInfoWindowView(marker);
		if (window == null) {
			TextView text = new TextView(item.getContext());
			String snippet = marker.getSnippet();
			text.setText((marker.getTitle() != null ? marker.getTitle() : "")
					+ (snippet != null ? "\n" + snippet : ""));
			window = text;
		}
		// The adapter may hand out the same view for every marker.
		if (window.getParent() instanceof ViewGroup)
			((ViewGroup) window.getParent()).removeView(window);
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMap().onInfoWindowClick(marker);
			}
		});
		item.addView(window, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mShownMarker = marker;
		mShownInfoWindow = window;
	}

	private void hideInfoWindow() {
		if (mShownInfoWindow != null) {
			mShownInfoWindow.setOnClickListener(null);
			if (mShownInfoWindow.getParent() instanceof ViewGroup)
				((ViewGroup) mShownInfoWindow.getParent()).removeView(mShownInfoWindow);
		}
		mShownInfoWindow = null;
		mShownMarker = null;
	}
}
