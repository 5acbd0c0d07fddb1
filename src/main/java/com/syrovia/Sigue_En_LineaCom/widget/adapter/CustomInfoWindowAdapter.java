/*
 * Fills one inflated view with a marker's title and snippet and returns it for every marker.
 * getInfoWindow returns it non-null, so the Maps library uses it as the whole window and does not
 * call getInfoContents.
 */
package com.syrovia.Sigue_En_LineaCom.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.syrovia.Sigue_En_LineaCom.R;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{

	
	private final View mView;

	
	public CustomInfoWindowAdapter(Context context){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
	            Context.LAYOUT_INFLATER_SERVICE);
	    mView = inflater.inflate(R.layout.map_info_marker, null);
	}
	
	
	@Override
	public View getInfoWindow(Marker marker) {
		render(marker, mView);
		return mView;
	}

	@Override
	public View getInfoContents(Marker marker) {

		render(marker, mView);
		return mView;
	}
	
	/**
	 * A comma-separated title becomes trimmed lines, e.g. "Calle 1, Madrid" becomes "Calle 1" and
	 * "Madrid" on two lines; a title without commas is kept as is, and null text shows as empty.
	 */
	private void render(Marker marker, View view){
		String title = marker.getTitle();
		String snippet = marker.getSnippet();
		
		if (title != null){
			String[] aux = title.split(",");
			if (aux.length > 1){
				title = "";
				for(int i=0; i< aux.length; i++){
					title += aux[i].trim();
					if (i!= aux.length -1){
						title += '\n';	
					}
					
				}
			}
		}
		((TextView)view.findViewById(R.id.map_marker_title)).setText(title == null ? "" : title);
		((TextView)view.findViewById(R.id.map_marker_snippet)).setText(snippet == null ? "" : snippet);
		
	}

}
