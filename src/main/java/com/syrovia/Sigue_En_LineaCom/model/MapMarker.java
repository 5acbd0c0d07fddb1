package com.syrovia.Sigue_En_LineaCom.model;

/**
 * One place shown on the map page.
 */
public class MapMarker {

	public String title, address, link, latitude, longitude;
}
