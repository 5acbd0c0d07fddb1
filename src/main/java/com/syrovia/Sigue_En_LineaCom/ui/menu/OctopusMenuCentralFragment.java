/*
 * A full-screen grid menu of up to nine tabs, laid out in rows of three. showMenu hides every
 * other child of the activity's main view and adds the fragment without a back stack entry.
 * hideMenu removes the fragment and makes all of those children visible again. The loaded cursor
 * is kept in mCursor and each field is tagged with its cursor position, so a click can move the
 * cursor to that row before reporting it. The current tab gets the heading color, and other tabs
 * get the text color, both on the title and, after loading, on the icon tint.
 */
package com.syrovia.Sigue_En_LineaCom.ui.menu;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.view.NetworkedCacheableImageView;

public class OctopusMenuCentralFragment extends OctopusMenuBaseFragment{

	private ViewGroup mList;
	/**
	 * Index of the host's current tab, with -1 mapped to 0. It is used both when the fields are
	 * built and later, when icon images finish loading.
	 */
	private int mCurrentTab;
	/**
	 * Holds the loader's cursor so click handlers can move it to a row. It is closed in onDestroy.
	 */
	private Cursor mCursor;
	/**
	 * Saved from createView because addField inflates rows later, when the loader finishes.
	 */
	private LayoutInflater mInflater;

	public OctopusMenuCentralFragment(Context context, FrameLayout frameLayout, FragmentManager fm, MenuCallback listener) {
		super(context, frameLayout, fm, listener);
	}

	@Override
	public void initMenu() {
		mMenuCallbackListener.forceLoadFirstTab();
		mMenuCallbackListener.requiresButton(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor is closed only if it is still open, and null means the tabs never loaded.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
			mCursor = null;
		}
		
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_central_style, container, false);
		mInflater = inflater;
		mList = (ViewGroup) view.findViewById(R.id.menu_central_list);
		
		return view;
	}

	@Override
	public void showMenu() {
		mMenuCallbackListener.onMenuShown();
		// mContext must be an OctopusActivity, or this cast throws.
		ViewGroup mainView = (ViewGroup) ((OctopusActivity) mContext).getMainView();
		for (int i = 0; i < mainView.getChildCount(); i++) {
			View child = mainView.getChildAt(i);
			// The menu's own container stays visible so the grid can show over the hidden
			// siblings.
			if (child != mFrameLayout) {
				child.setVisibility(View.INVISIBLE);
			}
		}
		addFragment(false);
	}

	@Override
	public void hideMenu() {
		removeFragment(false);
		ViewGroup mainView = (ViewGroup) ((OctopusActivity) mContext).getMainView();
		// Every child is made visible, including the container, so visibility set by other code is
		// not kept.
		for (int i = 0; i < mainView.getChildCount(); i++) {
			mainView.getChildAt(i).setVisibility(View.VISIBLE);
		}
		
		mMenuCallbackListener.onMenuHidden();
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the cursor position set in addField. Moving the shared cursor there makes
			// the callback read that tab's row.
			Integer position = (Integer) v.getTag();
			mCursor.moveToPosition(position);
			mMenuCallbackListener.onTabSelected(mCursor, position, 0); 
		}
	};
	
	NetworkedCacheableImageView.OnImageLoadedListener mOnImageLoadedListener = new NetworkedCacheableImageView.OnImageLoadedListener() {
		@Override
		public void onImageLoaded(NetworkedCacheableImageView view) {
			ConfigHelper config = ConfigHelper.getInstance();
			Integer position = (Integer) view.getTag();
			// The boxed tag is unboxed for the comparison, and the icon keeps the tag set in
			// addField.
			if (position == mCurrentTab) {
				view.setColorFilter(Utils.applyAlphaToColor(config.getHeadingColor(), 70), PorterDuff.Mode.MULTIPLY);	
			} else {
				view.setColorFilter(Utils.applyAlphaToColor(config.getTextColor(), 70), PorterDuff.Mode.MULTIPLY);				
			}
			
		}
		
		@Override
		public void onErrorLoadingImage(NetworkedCacheableImageView view,
				String url) {
			
		}
	};

	@Override
	protected void onTabsLoaded(Cursor data) {
		
		mCurrentTab = ((OctopusActivity) mContext).getCurrentTab();
		// With no current tab (-1), the first field is highlighted.
		mCurrentTab = (mCurrentTab == -1) ? 0 : mCurrentTab;
		
		mCursor = data;
		
		mList.removeAllViews();
		LinearLayout row = null;
		// Only the first nine rows are shown. For example, 11 tabs give 9 fields in three full
		// rows, and 4 tabs give one row of three plus one row with a single field.
		int c = Math.min(data.getCount(), 9);
		for (int i = 0; i < c; i++) {
			data.moveToPosition(i);

			// A new row opens at i = 0, 3 and 6, so row is never null when addField first runs.
			if (i % 3 == 0){
				row = addRow();
			}
			addField(row, data, i == mCurrentTab);
			
		}
		
	}

	/**
	 * Creates a new row and adds it to content view 
	 */
	private LinearLayout addRow() {
		LinearLayout row = new LinearLayout(mContext);		
		row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// A weight sum of 3 matches the three fields that onTabsLoaded puts in each row.
		row.setWeightSum(3);
		mList.addView(row);
		return row;
	}
	
	/**
	 * Adds a new field to the current row with given data from data
	 * @param data
	 */
	private void addField(LinearLayout currentRow, Cursor data, boolean selected) {

		ConfigHelper config = ConfigHelper.getInstance();
		View field = mInflater.inflate(R.layout.menu_central_row, currentRow, false);
		TextView title = (TextView) field.findViewById(R.id.menu_central_row_title);
		NetworkedCacheableImageView icon = (NetworkedCacheableImageView) field.findViewById(R.id.menu_central_row_icon);
		View line = field.findViewById(R.id.menu_central_row_line);
		
		icon.setCacheableOnDisk(true);
		
		icon.getBackground().setColorFilter(Utils.applyAlphaToColor(config.getMainColor(), 70), PorterDuff.Mode.MULTIPLY);
		title.getBackground().setColorFilter(config.getMainColor(), PorterDuff.Mode.MULTIPLY);
		
		if (selected) {
			title.setTextColor(config.getHeadingColor());
			line.setBackgroundColor(config.getHeadingColor());
		} else {
			title.setTextColor(config.getTextColor());
			line.setBackgroundColor(config.getTextColor());
		}
		
		// The caller has just done moveToPosition(i), so pos equals the loop index.
		int pos = data.getPosition();
		
		field.setTag(pos);
		icon.setTag(pos);
		
		field.setOnClickListener(mOnClickListener);
		
		title.setText(DBManager.getStringWithNull(data, Tables.Page.NAME));
		
		String url = DBManager.getStringWithNull(data, Tables.Page.ICON);
		// A null or empty icon URL loads null with no listener, so that icon never gets the
		// selected or unselected tint.
		if (!TextUtils.isEmpty(url)) {
			icon.loadImage(url, mOnImageLoadedListener);
		} else {
			icon.loadImage(null);
		}
		
		
		currentRow.addView(field);
	}

}
