/*
 * Feeds an expandable menu from a cursor of pages, where each group row shows a page name and its
 * children are fetched on demand by a loader rather than returned at once. getChildrenCursor
 * starts a TabCursorLoader keyed by the group position. mChildLoader picks the tab from the page
 * type and, when the load finishes, attaches the result to that group through setChildrenCursor.
 * Child rows are bound with both the child and group cursors, so a row can fall back to the page's
 * name and icon. Icons are tinted with the configured text color once loaded.
 */
package com.syrovia.Sigue_En_LineaCom.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.loader.TabCursorLoader;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Holder;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.view.NetworkedCacheableImageView;

/**
 * Adapter providing items for the expandable menu;
 * uses {@link NetworkedCacheableImageView}
 */
public class ExpandableMenuCursorAdapter extends CursorTreeAdapter {

	/**
	 * Typed as FragmentActivity because getChildrenCursor needs its support LoaderManager to load
	 * each group's children.
	 */
	FragmentActivity mContext;
	private LayoutInflater mInflater;
	/**
	 * Shared by every child icon: on success the image is multiplied by the configured text color,
	 * so white areas take that color and dark areas stay dark; load errors are ignored and leave
	 * the view as it is.
	 */
	NetworkedCacheableImageView.OnImageLoadedListener mOnImageLoaded = new NetworkedCacheableImageView.OnImageLoadedListener() {

		@Override
		public void onImageLoaded(NetworkedCacheableImageView img) {
			img.setColorFilter(ConfigHelper.getInstance().getTextColor(),
					PorterDuff.Mode.MULTIPLY);
		}

		@Override
		public void onErrorLoadingImage(NetworkedCacheableImageView img,
				String error) {
		}
	};

	public ExpandableMenuCursorAdapter(FragmentActivity context, Cursor cursor) {
		super(cursor, context);
		this.mContext = context;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The group's position becomes the loader id and its row is copied into a bundle; returning
	 * null leaves the group without children until onLoadFinished hands the cursor back through
	 * setChildrenCursor under that same id. restartLoader discards any earlier load for the id, so
	 * each request reloads.
	 */
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		mContext.getSupportLoaderManager().restartLoader(
				groupCursor.getPosition(), Utils.getBundleFromCursor(groupCursor), mChildLoader);
		return null;
	}

	protected View newGroupView(Context context, Cursor cursor,
			boolean isExpanded, ViewGroup parent) {
		// Group rows show only a title, so this holder's img stays unset; bindGroupView relies on
		// the holder stored as the tag here.
		View view = mInflater.inflate(R.layout.menu_fb_row_group, null);
		ConfigHelper config = ConfigHelper.getInstance();
		Holder.MenuHolder holder = new Holder.MenuHolder();
		holder.title = (TextView) view.findViewById(R.id.menu_fb_row_title);
		holder.title.setBackgroundColor(Utils.applyAlphaToColor(config.getMainColor(), 70));
		holder.title.setTextColor(config.getBackgroundColor());
		view.setTag(holder);
		return view;
	}

	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {
		Holder.MenuHolder holder = (Holder.MenuHolder) view.getTag();
		holder.title.setText(DBManager.getStringWithNull(cursor,
				Tables.Page.NAME));
	}

	/**
	 * Overridden so the private binder also receives the group cursor, which the standard
	 * bindChildView signature cannot carry; a recycled convertView keeps the holder set by
	 * newChildView.
	 */
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Cursor groupCursor = getGroup(groupPosition);
		final Cursor childCursor = getChild(groupPosition, childPosition);
		if (convertView == null) {
			convertView = newChildView(mContext, childCursor, isLastChild,
					parent);
		}
		bindChildView(convertView, mContext, childCursor, groupCursor,
				isLastChild);
		return convertView;
	}

	/**
	 * Left empty because getChildView never calls it; all child binding happens in the overload
	 * below.
	 */
	protected void bindChildView(View view, Context context, Cursor cursor,
			final boolean isLastChild) {

	}

	private void bindChildView(View view, Context context, Cursor childCursor,
			Cursor groupCursor, final boolean isLastChild) {
		Holder.MenuHolder holder = (Holder.MenuHolder) view.getTag();
		// When the group has exactly one child, the row is labelled with the group's page name;
		// with any other count the child's own "name" column is shown.
		if (childCursor.getCount() != 1) {
			holder.title.setText(DBManager.getStringWithNull(childCursor,
					"name"));
		} else {
			holder.title.setText(DBManager.getStringWithNull(groupCursor,
					Tables.Page.NAME));
		}

		// The icon falls back to the group's page icon when the child's "icon" value is null or
		// empty; the size passed is the view's current width and height, which are zero before its
		// first layout.
		String imgUrl = DBManager.getStringWithNull(childCursor,
				"icon");
		if (TextUtils.isEmpty(imgUrl)) {
			imgUrl = DBManager.getStringWithNull(groupCursor,
					Tables.Page.ICON);
		}
		holder.img.loadImage(imgUrl, holder.img.getWidth(),
				holder.img.getHeight(), mOnImageLoaded);
	}

	protected View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.menu_fb_row_child, null);
		ConfigHelper config = ConfigHelper.getInstance();
		view.findViewById(R.id.menu_fb_child_content).setBackgroundColor(Utils.applyAlphaToColor(config.getSecondaryColor(), 50));
		Holder.MenuHolder holder = new Holder.MenuHolder();
		holder.title = (TextView) view.findViewById(R.id.menu_fb_row_title);
		holder.img = (NetworkedCacheableImageView) view
				.findViewById(R.id.menu_fb_row_icon);
		holder.title.setTextColor(config.getTextColor());
		view.setTag(holder);
		return view;
	}

	/**
	 * Used to initialize the group children based on the group type
	 */
	LoaderManager.LoaderCallbacks<Cursor> mChildLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
			// The page type, copied into the bundle from the group row by getChildrenCursor,
			// selects the MainTab whose loader builds the children.
			String type = bundle.getString(Tables.Page.TYPE.fieldName);
			OctopusActivity.MainTab t = OctopusActivity.MainTab.byName(type);
			// Map pages also set GROUP_SOURCES_KEY in the same bundle before it reaches
			// TabCursorLoader.
			if (t == OctopusActivity.MainTab.MAP) {
				bundle.putBoolean(TabCursorLoader.GROUP_SOURCES_KEY, true);
			}
			return new TabCursorLoader(mContext, t, bundle);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
			// Null, closed or empty results are dropped, so such a group never receives a children
			// cursor; moveToFirst also leaves the cursor on its first row. The loader id equals
			// the group position, so the cursor reaches the group that asked for it.
			if (data!=null && !data.isClosed() && data.moveToFirst()) {
				setChildrenCursor(cursorLoader.getId(), data);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> cursorLoader) {
		}

	};

}
