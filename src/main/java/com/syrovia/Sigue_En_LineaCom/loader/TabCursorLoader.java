/*
 * Cursor loader for one main tab: the MENU tab lists tabs, and every other listed tab reads its
 * referenced table's rows for a page id, optionally grouped.
 */
package com.syrovia.Sigue_En_LineaCom.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;

import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.util.db.Table;

public final class TabCursorLoader extends CursorLoader {

	/**
	 * Bundle key for the flag that makes the query pass 1 as its grouping argument.
	 */
	public static final String GROUP_SOURCES_KEY = "com.syrovia.Sigue_En_LineaCom.TabCursorLoader.group_sources_key";
	
	private DBManager db;
	private OctopusActivity.MainTab mTab;
	private String pageId;
	private boolean mGroupModule;
	
	public TabCursorLoader(Context context, OctopusActivity.MainTab tab, Bundle data) {
		super(context);
		db = DBManager.getInstance(context);
		mTab = tab;
		
		// The page id and group flag stay null and false when no Bundle is given.
		if (data != null) {
			pageId = data.getString("page");
			mGroupModule = data.getBoolean(GROUP_SOURCES_KEY);
		}
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = null;
		// After onReset the tab is null, so a later load returns null.
		if (mTab != null)
			switch (mTab) {
			case MENU:
				cursor = db.getTabs();
				break;
			case MAP:
			case LIVESTREAM:
			case MCOMMERCE:
			case CONTACTS:
			case BIOGRAPHY:
				// The flag maps to Integer 1 when set, or null when not set.
				cursor = db.getDataFromPage(Table.tableName(mTab.getReferencedTable()), pageId, mGroupModule ? Integer.valueOf(1) : null);
				break;
			case MYFAVORITETOPIC:
			case RSS:
			case VIDEOS:
			case AUDIO:
			case PDF:
			case GOOGLE_PLUS:
			case FACEBOOK:
			case TWITTER:
			case PHOTOS:
			case WEB:
				cursor = db.getDataFromPage(Table.tableName(mTab.getReferencedTable()), pageId, mGroupModule ? Integer.valueOf(1) : null);
				break;
			default:
				break;
			}
		
		return cursor;
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		mTab = null;
		pageId = null;
		mGroupModule = false;
	}
}
