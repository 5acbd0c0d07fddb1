package com.syrovia.Sigue_En_LineaCom.model;

/**
 * One playable audio track: its stream url, title and the source (album or artist) it belongs to.
 */
public class Track implements Cloneable {

	public String url_key, title_key, source_key;

	@Override
	public Track clone() {
		Track t = new Track();
		t.url_key = url_key;
		t.title_key = title_key;
		t.source_key = source_key;
		return t;
	}
}
