/*
 * Cursor loader that queries media rows matching a key: pictures for the PHOTOS tab, audio for the
 * AUDIO tab, and a null cursor for any other tab.
 */
package com.syrovia.Sigue_En_LineaCom.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;

public class PicturesDataLoader extends CursorLoader {

	private String key;
	private DBManager db;
	private OctopusActivity.MainTab from;

	public PicturesDataLoader(Context context, String key, OctopusActivity.MainTab from) {
		super(context);
		db = DBManager.getInstance(context);
		this.key = key;
		this.from = from;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor c = null;

		switch (from) {
		case PHOTOS:
			c = db.getPictureDataFromUrl(key, null);
			break;
		case AUDIO:
			c = db.getAudioDataFromUrl(key, null);
			break;
		default:
			break;
		}

		return c;
	}

}
