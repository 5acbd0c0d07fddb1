/*
 * Pages through a cursor of photos or audio tracks, building one full-page view for each row with
 * its title, a "#NN" counter, tinted previous/next arrows and an image loaded from a URL. The tab
 * passed in at construction decides which table's columns are read. The loading indicator is
 * stored in the image view's tag and hidden by a shared listener once loading ends. Because every
 * item reports POSITION_NONE, each cursor change through changeCursor rebuilds every page.
 */
package com.syrovia.Sigue_En_LineaCom.widget.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.view.NetworkedCacheableImageView;
import com.syrovia.Sigue_En_LineaCom.widget.view.ViewDrawableTouch;

public class PictureDetailPagerAdapter extends PagerAdapter {

    /**
     * This adapter owns the cursor and closes it when changeCursor replaces it.
     */
    private Cursor mCursor;
    private LayoutInflater inflater;
    private OctopusActivity.MainTab from;
    
	public PictureDetailPagerAdapter(Context context, Cursor cur, OctopusActivity.MainTab from) {
	    mCursor = cur;
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    this.from = from;
	}

	/**
	 * The old cursor is always closed. With null, the closed cursor is kept, so getCount reports 0.
	 * Either way the change is notified.
	 */
	public void changeCursor(Cursor c){
		if(mCursor!=null) mCursor.close();
		if(c!=null){
		mCursor = c;
		}
		this.notifyDataSetChanged();
	}
	
	public Bundle getItemData(int position){
		// Returns null when the cursor is missing, closed, or the position is out of range.
		if(mCursor!=null && !mCursor.isClosed() && mCursor.moveToPosition(position))return Utils.getBundleFromCursor(mCursor);
		return null;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// A closed cursor is counted as empty, so the pager shows no pages after
		// changeCursor(null).
		return (mCursor!=null && !mCursor.isClosed())? mCursor.getCount() : 0;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without a parent and then added to the container by hand, because the pager
		// keeps its own page list and destroyItem removes the same view.
		View view = inflater.inflate(R.layout.picture_item_row, null);
		container.addView(view);
		
		String title = null, img = null, num;
		// The cursor is shared, so it must be positioned here before each page reads its columns.
		mCursor.moveToPosition(position);
		// Any tab other than PHOTOS or AUDIO leaves title and img null.
		switch (from) {
		case PHOTOS:
			title = DBManager.getStringWithNull(mCursor, Tables.PictureData.TITLE);
			img = DBManager.getStringWithNull(mCursor, Tables.PictureData.PICTURE);
			break;
		case AUDIO:
			title = DBManager.getStringWithNull(mCursor, Tables.AudioTrack.TITLE);
			img = DBManager.getStringWithNull(mCursor, Tables.AudioTrack.IMAGE);
			break;
		}
		// Counts from one with at least two digits: position 4 gives "#05" and position 99 gives
		// "#100".
		num = String.format("#%02d", position+1);
		

		final ConfigHelper config = ConfigHelper.getInstance();
		ViewDrawableTouch imgView = (ViewDrawableTouch) view.findViewById(R.id.row_img);
		view.findViewById(R.id.row_content).setBackgroundColor(config.getBackgroundColor());
		ImageView left = (ImageView) view.findViewById(R.id.row_left_arrow);
		ImageView right = (ImageView) view.findViewById(R.id.row_right_arrow);
		// The first page hides the previous arrow and the last page hides the next arrow; a
		// single-page cursor hides both.
		if(position == 0){
			left.setVisibility(View.GONE);
		}else{
			left.setColorFilter(config.getMainColor());
		}
		
		if(position == mCursor.getCount()-1){
			right.setVisibility(View.GONE);
		}else{
			right.setColorFilter(config.getMainColor());
		}
		

		TextView titleView = (TextView) view.findViewById(R.id.row_title);
		TextView numView = (TextView) view.findViewById(R.id.row_num);
		titleView.setTextColor(config.getTextColor());
		titleView.setText(title);
		numView.setTextColor(config.getTextColor());
		numView.setText(num);

		// The tag lets the shared listener find and hide this page's loading indicator without
		// holding a reference to the page.
		imgView.setTag(view.findViewById(R.id.loadingPicture));
		imgView.loadImage(img,mOnImageLoadedListener);
		
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Hides the indicator on both success and failure, so it never stays up once loading ends.
	 */
	private NetworkedCacheableImageView.OnImageLoadedListener mOnImageLoadedListener = new NetworkedCacheableImageView.OnImageLoadedListener(){
		@Override
		public void onImageLoaded(NetworkedCacheableImageView mv) {
			((View)mv.getTag()).setVisibility(View.GONE);
		}

		@Override
		public void onErrorLoadingImage(NetworkedCacheableImageView mv,
				String imgUrl) {
			((View)mv.getTag()).setVisibility(View.GONE);
		}
	};
	
	@Override
	public int getItemPosition(Object object){
		// Makes the pager drop and rebuild every page on notifyDataSetChanged, so pages always
		// reflect the current cursor.
		return POSITION_NONE;
	}
}
