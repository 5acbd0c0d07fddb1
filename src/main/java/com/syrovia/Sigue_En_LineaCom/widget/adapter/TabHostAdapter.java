/*
 * Backs the tab strip and navigation menus with rows from a page cursor, each showing a page's
 * name and an optional icon. The theme chosen at construction fixes the row layout and the normal
 * and selected backgrounds. Selection is tracked as a cursor position, and bindView restyles each
 * row it binds, while setSelectedItem with a view restyles the old and new rows directly without a
 * rebind.
 */
package com.syrovia.Sigue_En_LineaCom.widget.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Holder;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.view.NetworkedCacheableImageView;

public class TabHostAdapter extends CursorAdapter {
	/**
	 * NAV_BHOP and TAB_HOST share the tabbed row layout and drawables; NAV_STATIC uses the static
	 * menu row with only a selected background.
	 */
	public enum Theme{TAB_HOST,NAV_STATIC,NAV_BHOP};
	
	private int mResourceLayout;
	private Theme mTheme;
	private Drawable mItemSelectedBackgroundDrawable;
	private Drawable mItemBackgroundDrawable;
	/**
	 * Cursor position of the selected row; it starts at the first row.
	 */
	private int mSelectedItem = 0;
	private LayoutInflater mInflater;
	/**
	 * Last view styled as selected, kept so that the two-argument setSelectedItem can restore it
	 * before styling the new one.
	 */
	private View mSelectedView;
	
	public TabHostAdapter(Context context, Theme theme, Cursor c) {
	    // Flags 0 asks CursorAdapter for no auto-requery and no content observer; it also sets the
	    // inherited mContext used on the next line.
	    super(context, c, 0);
	    mTheme = theme;
	    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // NAV_BHOP rows are the tab rows, as the bunny-hop menu shows them.
	    switch (mTheme) {
		case NAV_STATIC:
			// NAV_STATIC gets only a fixed-colour selected background and leaves the normal
			// background null.
			mItemSelectedBackgroundDrawable = new ColorDrawable(1996488704);
			mResourceLayout = R.layout.menu_static_row;
			break;
			
		case NAV_BHOP:
		case TAB_HOST:
			Resources res = context.getResources();
			mItemBackgroundDrawable = res.getDrawable(R.drawable.bg_tab);
			mItemSelectedBackgroundDrawable = res.getDrawable(R.drawable.bg_selected_tab);
			mResourceLayout = R.layout.main_tabbed_row;
			break;
		}
	}
	
	public int getSelectedItem(){
		return mSelectedItem;
	}
	
	/**
	 * Triggers a full rebind so that bindView applies the new selection to every visible row.
	 */
	public void setSelectedItem(int selectedItem){
		mSelectedItem = selectedItem;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Restyles just the two affected rows, so the view passed in must be a row built by newView,
	 * carrying its ListHolder tag.
	 */
	public void setSelectedItem(int selectedItem, View view){
		mSelectedItem = selectedItem;
		if(mSelectedView != null)clearSelectedView(mSelectedView);
		setSelectedView(view);
	}
	
	/**
	 * Selected rows get the configured text colour and, when one exists, the selected background.
	 */
	private void setSelectedView(View v){
		mSelectedView = v;
        Holder.ListHolder holder = (Holder.ListHolder) v.getTag();
        holder.title.setTextColor(ConfigHelper.getInstance().getTextColor());
        if(mItemSelectedBackgroundDrawable != null)Utils.setBackground(v, mItemSelectedBackgroundDrawable);
	}
	
	/**
	 * Unselected rows always get white text and the normal background.
	 */
	private void clearSelectedView(View v){
        Holder.ListHolder holder = (Holder.ListHolder) v.getTag();
        holder.title.setTextColor(Color.WHITE);
        Utils.setBackground(v, mItemBackgroundDrawable);
	}

	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {
		Holder.ListHolder holder = new Holder.ListHolder();

		View view = mInflater.inflate(mResourceLayout, parent, false);
        holder.title = (TextView) view.findViewById(R.id.tabTextView);
        holder.img = (NetworkedCacheableImageView) view.findViewById(R.id.tabIconImageView);
        // Tab icons are cached on disk as well.
        if(holder.img != null)holder.img.setCacheableOnDisk(true);

        view.setTag(holder);
        // NAV_STATIC rows keep the layout's own background, since no normal drawable is set for
        // that theme.
        if(mItemBackgroundDrawable != null)Utils.setBackground(view, mItemBackgroundDrawable);
        
        return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cur) {

		Holder.ListHolder holder = (Holder.ListHolder) view.getTag();
		// An empty icon clears the image, so a recycled row never keeps a previous page's icon.
		holder.title.setText(DBManager.getStringWithNull(cur, Tables.Page.NAME));
		if(holder.img != null){
			final String icon = DBManager.getStringWithNull(cur, Tables.Page.ICON);
			if(!TextUtils.isEmpty(icon)){
				holder.img.loadImage(icon);
			}else{
				holder.img.setImageDrawable(null);
			}
		}
		
		// Every bind restyles the row, because recycled views may still show the selection from an
		// earlier position.
		if(cur.getPosition() == mSelectedItem){
			setSelectedView(view);
		}else{
			clearSelectedView(view);
		}
	
	}
}
