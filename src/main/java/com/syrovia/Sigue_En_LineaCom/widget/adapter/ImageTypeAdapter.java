/*
 * Binds picture or video rows from a cursor into one of several themed row layouts, chosen by an
 * ImageTheme that setListType can change after construction. newView inflates the layout for the
 * current theme, styles it with ConfigHelper colors and stores a holder as the view's tag.
 * bindView then fills the title, date, thumbnail and a running number from the columns of the
 * tab's table. Thumbnails load asynchronously behind a progress bar that the shared listener hides
 * on success or failure.
 */
package com.syrovia.Sigue_En_LineaCom.widget.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Holder;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.model.Themes;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.view.BorderedRelativeLayout;
import com.syrovia.Sigue_En_LineaCom.widget.view.NetworkedCacheableImageView;
import com.syrovia.Sigue_En_LineaCom.widget.view.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageTypeAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Layout resource inflated by newView; setRowLayout derives it from imageType, and both the
	 * constructor and setListType call it so the two stay in step.
	 */
	private int mRowLayout;
	private Themes.ImageTheme imageType;
	private OctopusActivity.MainTab tab;

	

	/**
	 * A new theme affects only rows inflated afterwards; because the view type follows imageType,
	 * rows built under the old theme are not recycled for the new one.
	 */
	public void setListType(Themes.ImageTheme listType) {
		this.imageType = listType;
		setRowLayout(listType);
	}

	private void setRowLayout(Themes.ImageTheme listType) {
		// IMAGE3 shares the IMAGE1 row layout, and IMAGE1 or any other value falls to default,
		// which uses that same layout.
		switch (listType) {
		case IMAGE2:
			mRowLayout = R.layout.image2_item_row;
			break;
		case IMAGE3:
			mRowLayout = R.layout.image1_item_row;
			break;
		case IMAGE4:
			mRowLayout = R.layout.image4_item_row;
			break;
		default:
			mRowLayout = R.layout.image1_item_row;
			break;
		}
	}

	public ImageTypeAdapter(Context context, OctopusActivity.MainTab tab, Themes.ImageTheme imageType, Cursor c) {
		super(context, c, 0);
		this.mContext = context;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageType = imageType;
		setRowLayout(imageType);
		this.tab = tab;
	}

	/**
	 * One view type per ImageTheme value, so every ordinal returned by getItemViewType stays below
	 * this count.
	 */
	@Override
	public int getViewTypeCount() {
		return Themes.ImageTheme.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row gets the current theme's ordinal, so all rows share one type until setListType
		// changes it.
		return imageType.ordinal();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Depending on the layout, num and date may be absent and come back null; later code
		// checks them before use.
		Holder.ImageHolder holder = new Holder.ImageHolder();
		View view = mInflater.inflate(mRowLayout, parent, false);
		holder.title = (TextView) view.findViewById(R.id.row_title);
		holder.num = (TextView) view.findViewById(R.id.row_num);
		holder.date = (TextView) view.findViewById(R.id.row_date);
		holder.icon = (ImageView) view.findViewById(R.id.row_icon);
		holder.img = (NetworkedCacheableImageView) view
				.findViewById(R.id.row_img);
		holder.progress = (ProgressBar) view.findViewById(R.id.loadingPicture);
		// The progress bar is kept as the image view's tag so mOnImageLoadedListener can reach it
		// from the image view alone; the row's own tag holds the holder.
		holder.img.setTag(holder.progress);

		ConfigHelper configHelper = ConfigHelper.getInstance();
		if (holder.num!=null) {
			holder.num.setTextColor(configHelper.getBackgroundColor());
		}
		// Corner radius shared by the image's rounded corners and the container border, so their
		// curves match.
		int cR = 10;
		// IMAGE1 and IMAGE3 cast row_img to RoundedImageView and row_container to
		// BorderedRelativeLayout, so their layouts must supply those view classes; the other
		// themes only color the content, title, image border or icon.
		switch (imageType) {
		case IMAGE1:
		case IMAGE3:
			((RoundedImageView) holder.img).setRoundedCorners(true, false, true, true, cR);
			holder.title.setTextColor(configHelper.getMainColor());
			view.findViewById(R.id.row_content).setBackgroundColor(Utils.applyAlphaToColor(configHelper.getHeadingColor(), 70));
			BorderedRelativeLayout border = (BorderedRelativeLayout) view.findViewById(R.id.row_container);
			border.setType(BorderedRelativeLayout.FULL);
			border.setBorderProperties(configHelper.getSecondaryColor(), 2, cR);
			break;
		case IMAGE2:
			view.findViewById(R.id.row_content).setBackgroundColor(Utils.applyAlphaToColor(configHelper.getMainColor(), 70));
			holder.title.setTextColor(configHelper.getHeadingColor());
			holder.img.setBorder(configHelper.getSecondaryColor(), 2);
			break;
		case IMAGE4:
			view.findViewById(R.id.row_content).setBackgroundColor(Utils.applyAlphaToColor(configHelper.getMainColor(), 70));
			holder.title.setTextColor(configHelper.getHeadingColor());
			holder.icon.setColorFilter(configHelper.getHeadingColor(), PorterDuff.Mode.MULTIPLY);
			break;
		}
		
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cur) {
		Holder.ImageHolder holder = (Holder.ImageHolder) view.getTag();
		String title, date, image;
		// Video rows read VideoData columns; every other tab reads PictureData columns.
		switch(tab){
		case VIDEOS:
			title = DBManager.getStringWithNull(cur,
					Tables.VideoData.TITLE);
			date = DBManager.getStringWithNull(cur,
					Tables.VideoData.DATE);
			image = DBManager.getStringWithNull(cur,
					Tables.VideoData.THUMBNAIL);
			break;
		default:
			title = DBManager.getStringWithNull(cur,
					Tables.PictureData.TITLE);
			date = DBManager.getStringWithNull(cur,
					Tables.PictureData.DATE);
			image = DBManager.getStringWithNull(cur,
					Tables.PictureData.THUMBNAIL);
			break;
		}
		
		if (holder.title != null) {
			holder.title.setText(title);
		}
		if (holder.date != null) {
			holder.date.setText(formatDate(date));
		}
		
		// Clearing the drawable first stops a recycled row from showing the previous row's picture
		// while the new one loads; the progress bar is shown only when there is a thumbnail URL to
		// fetch.
		holder.img.setImageDrawable(null);
		if (!TextUtils.isEmpty(image)) {
			holder.progress.setVisibility(View.VISIBLE);
			holder.img.loadImage(image, holder.img.getWidth(),
					holder.img.getHeight(), mOnImageLoadedListener);
		} 

		// The cursor position is zero-based, so position 0 shows "#01", 11 shows "#12", and 99
		// onward needs three digits, as in "#100".
		if (holder.num != null) // Use list position
			holder.num.setText(String.format("#%02d", cur.getPosition() + 1));
	}

	/**
	 * Reads the string as milliseconds since the epoch and formats it as day/month/full year in
	 * the default time zone; a null or non-numeric value makes parseLong throw, which is logged,
	 * and an empty string is returned.
	 */
	@SuppressLint("SimpleDateFormat")
	private String formatDate(String timestamp) {
		SimpleDateFormat dformat = new SimpleDateFormat("dd/MM/y");
		String date = "";
		try {
			date = dformat.format(new Date(Long.parseLong(timestamp)));
		} catch (Exception e) {
			Log.w("DEBUG", e);
		}
		return date;
	}

	/**
	 * Both outcomes hide the progress bar stored as the image view's tag in newView; on error the
	 * image view stays empty, since bindView cleared it.
	 */
	private NetworkedCacheableImageView.OnImageLoadedListener mOnImageLoadedListener 
		= new NetworkedCacheableImageView.OnImageLoadedListener() {
		
		@Override
		public void onErrorLoadingImage(NetworkedCacheableImageView imageView, String imgUrl) {
			((View)imageView.getTag()).setVisibility(View.GONE);
		}
		
		@Override
		public void onImageLoaded(NetworkedCacheableImageView imageView) {
			// The tag holds the progress bar shown while loading
			((View)imageView.getTag()).setVisibility(View.GONE);
		}
	};

}
