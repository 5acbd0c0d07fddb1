/*
 * Pages one OctopusModuleFragment per cursor row. getItem moves the cursor to the position, turns
 * that row into a Bundle and builds a fragment for the current tab. It remembers the fragment in a
 * SparseArray for getItemFragment. getItemPosition returns POSITION_NONE, so every notify rebuilds
 * all pages. swapCursor closes the replaced cursor and forgets the remembered fragments.
 */
package com.syrovia.Sigue_En_LineaCom.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.util.SparseArray;

import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.OctopusModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.Utils;

public class CursorPagerAdapter extends FragmentStatePagerAdapter {
	
	private final SparseArray<OctopusModuleFragment> fragments;
	private Context mContext; //NOSONAR
	private OctopusActivity.MainTab tab;
	private Cursor cursor;
	public CursorPagerAdapter(Context context, FragmentManager fm,
                              OctopusActivity.MainTab tab, Cursor cursor) {
		super(fm);
		this.mContext = context;
		this.fragments = new SparseArray<>(
				cursor == null ? 0 : cursor.getCount());
		this.cursor = cursor;
		this.tab = tab;
	}

	@Override
	public Parcelable saveState() {
		// Returning null stores no fragment state, so pages are rebuilt from the cursor after a
		// restore.
		return null;
	}

    /**
     * Only fragments created afterwards see the new tab.
     */
    public void setTab(OctopusActivity.MainTab tab) {
        this.tab = tab;
    }

    public OctopusModuleFragment getItemFragment(int position) {
		return fragments.get(position);
	}

	@Override
	public OctopusModuleFragment getItem(int position) {
	    OctopusModuleFragment frag = null;
		// A missing or closed cursor yields a null page.
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToPosition(position);
			try {
                frag =  OctopusModuleFragment.newInstance(tab, 
                         
                		com.syrovia.Sigue_En_LineaCom.util.Utils.
                        getBundleFromCursor(cursor),  mContext);
                fragments.put(position, frag);
            } catch (Exception ex){
                Log.e("CursorPagerAdapter", "", ex);
            }
		}
		return frag;
	}

	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}
	
	@Override
	public int getItemPosition(Object object) { //NOSONAR
        // always recreate the pages
        return POSITION_NONE;
    } 

	/**
	 * A different cursor clears the remembered fragments, closes the old cursor if still open, and
	 * notifies only when asked; passing the held cursor does nothing.
	 */
	public void swapCursor(Cursor c, boolean notifyDataSetChanged) {
		if (c != cursor) {
			fragments.clear();
		}
		if (cursor != c) {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			cursor = c;
			if (notifyDataSetChanged){
				notifyDataSetChanged();	
			}
			
		}
	}

}
