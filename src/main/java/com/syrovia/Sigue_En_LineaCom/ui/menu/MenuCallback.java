/*
 * Interface a menu fragment calls to report tab choice, menu show and hide, and host requests.
 */
package com.syrovia.Sigue_En_LineaCom.ui.menu;

import android.database.Cursor;

public interface MenuCallback {
	public void onTabSelected(Cursor cur, int position, int sourcePosition);
	public void onMenuShown();
	public void onMenuHidden();
	public void requiresButton(boolean magicButton);
	public void performExit();
	public void forceLoadFirstTab();
}
