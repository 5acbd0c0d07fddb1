/*
 * Binds rows from either a tweet cursor or a favorite-topic cursor to list rows whose layout and
 * decoration depend on a list theme. newView inflates the layout chosen by setRowLayout and styles
 * it with ConfigHelper colors. It then stores the row's child views in a Holder.TwitterHolder tag,
 * which bindView reads back to fill from the current cursor row. The tab passed to the constructor
 * decides which table columns bindView reads. A non-empty retweet name switches the row to show
 * the retweeted author instead. setListType changes both the theme and the layout used for views
 * inflated afterwards.
 */
package com.syrovia.Sigue_En_LineaCom.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.syrovia.Sigue_En_LineaCom.widget.view.RoundedImageView;

public class TwitterListAdapter extends CursorAdapter {

	/**
	 * Layout resource that newView inflates. setRowLayout sets it, and leaves it unchanged for any
	 * theme other than LIST1 and LIST2.
	 */
	private int mRowLayout;
	private LayoutInflater mInflater;
	/**
	 * Placeholder shown in every row until loadImage replaces it. It is loaded in newView so that
	 * bindView can reuse it.
	 */
	Drawable holderThumbnailDrawable;
	/**
	 * Selects the columns bindView reads: MYFAVORITETOPIC uses FavTopicData columns, and every
	 * other tab uses the tweet and user columns.
	 */
	private OctopusActivity.MainTab tab;
	Themes.ListTheme listType;

	public TwitterListAdapter(Context context, Cursor c, OctopusActivity.MainTab tab,
			Themes.ListTheme listType) {
		// The true flag makes the CursorAdapter requery automatically when the cursor's content
		// changes.
		super(context, c, true);
		this.listType = listType;
		this.tab = tab;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setRowLayout(listType);
	}

	public void setListType(Themes.ListTheme listType) {
		this.listType = listType;
		setRowLayout(listType);
	}

	private void setRowLayout(Themes.ListTheme listType) {
		switch (listType) {
		case LIST1:
			mRowLayout = R.layout.twitter1_item_row;
			break;
		case LIST2:
			mRowLayout = R.layout.twitter2_item_row;
			break;
		default:
			break;
		}
	}

	@Override
	public View newView(final Context context, Cursor cursor, ViewGroup parent) {
		Holder.TwitterHolder holder = new Holder.TwitterHolder();
		final ConfigHelper config = ConfigHelper.getInstance();
		View view = mInflater.inflate(mRowLayout, parent, false);

		// One corner radius is shared by the border, the background corners and the rounded
		// thumbnail, so all three curve alike.
		final int cr = 10;

		switch (listType) {
		case LIST1:
			BorderedRelativeLayout bView=(BorderedRelativeLayout) view.findViewById(R.id.row_container);
			bView.setType(BorderedRelativeLayout.FULL);
			bView.setBorderProperties(
					config.getSecondaryColor(),
					2,
					cr);

			GradientDrawable containerbg = new GradientDrawable();
			containerbg.setColor(config.getSecondaryColor());
			// Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left. With
			// the 0,0 pair in second place, only the top-right corner is square.
			containerbg.setCornerRadii(new float[] { cr, cr, 0, 0, cr, cr, cr,
					cr });
			// An alpha of 175 out of 255 draws the secondary-color background partly translucent.
			containerbg.setAlpha(175);
			Utils.setBackground(bView, containerbg);
			break;
		case LIST2:
			break;
		default:
			break;
		}

		((ImageView)view.findViewById(R.id.row_right_arrow)).setColorFilter(config.getSecondaryColor());

		holder.name = (TextView) view.findViewById(R.id.row_name);
		holder.nickname = (TextView) view.findViewById(R.id.row_nickname);
		holder.text = (TextView) view.findViewById(R.id.row_text);
		holder.rt_text = (TextView) view.findViewById(R.id.row_rt_text);
		holder.date = (TextView) view.findViewById(R.id.row_date);
		holder.divider = view.findViewById(R.id.row_divider);

		holder.img = (RoundedImageView) view.findViewById(R.id.row_img);
		holder.img.setRoundedCorners(true, true, true, true, cr);

		holder.name.setTextColor(config.getBackgroundColor());

		holderThumbnailDrawable = context.getResources().getDrawable(
				R.drawable.twitter_icon);

		// The tag carries the looked-up child views to bindView, which casts it back instead of
		// searching the view hierarchy again.
		view.setTag(holder);

		/* Theme related */

		holder.name.setTextColor(config.getMainColor());
		holder.text.setTextColor(config.getTextColor());
		holder.rt_text.setTextColor(config.getMainColor());

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cur) {

		final Holder.TwitterHolder holder = (Holder.TwitterHolder) view.getTag();
		// The _rt values stay null in the favorite-topic case, so those rows always take the plain
		// branch below.
		String name, nickname, name_rt = null, nickname_rt = null, date, date_rt = null, text, image, image_rt = null;

		switch (tab) {
		case MYFAVORITETOPIC:

			name = DBManager.getStringWithNull(
					cur,
					Tables.FavTopicData.USER_NAME);
			nickname = DBManager.getStringWithNull(
					cur,
					Tables.FavTopicData.USER_ID);
			date = DBManager.getStringWithNull(
					cur,
					Tables.FavTopicData.DATE);
			text = DBManager.getStringWithNull(
					cur,
					Tables.FavTopicData.CONTENT);
			image = DBManager.getStringWithNull(
					cur,
					Tables.FavTopicData.USER_IMAGE);
			break;
		default:
			name = DBManager.getStringWithNull(
					cur,
					Tables.TwitterUser.NAME);

			name_rt = DBManager.getStringWithNull(
					cur,
					(Tables.TwitterUser.NAME + "_rt"));

			nickname = DBManager.getStringWithNull(
					cur,
					Tables.TwitterUser.NICKNAME);

			nickname_rt = DBManager.getStringWithNull(
					cur,
					(Tables.TwitterUser.NICKNAME + "_rt"));

			date = DBManager.getStringWithNull(
					cur,
					Tables.Tweet.DATE);

			date_rt = DBManager.getStringWithNull(
					cur,
					Tables.Tweet.DATE_RT);

			text = DBManager.getStringWithNull(
					cur,
					Tables.Tweet.TEXT);

			image = DBManager.getStringWithNull(
					cur,
					Tables.TwitterUser.IMAGE);

			image_rt = DBManager.getStringWithNull(
					cur,
					(Tables.TwitterUser.IMAGE + "_rt"));
			break;
		}

		// A non-empty retweet name means the name, nickname, date and picture all come from the
		// _rt columns. The plain name is then shown after the retwetted_by text.
		if (!TextUtils.isEmpty(name_rt)) {
			date = date_rt;

			image = image_rt;

			holder.name.setText(name_rt);
			holder.nickname.setText("@" + nickname_rt);
			holder.rt_text.setText(view.getContext().getString(
					R.string.retwetted_by)
					+ name);
		} else {
			holder.name.setText(name);
			holder.nickname.setText("@" + nickname);
			// Cleared explicitly because a recycled row may still hold the text from an earlier
			// retweet row.
			holder.rt_text.setText("");
		}

		holder.date.setText(Utils.getDateFromTimestamp(date, false));
		holder.text.setText(text);

		// Layouts without a divider view skip this step. Only the last cursor position hides the
		// divider; with 5 rows, for example, only position 4 has none.
		if (holder.divider != null) {
			if (cur.getPosition() == getCount() - 1)
				holder.divider.setVisibility(View.GONE);
			else
				holder.divider.setVisibility(View.VISIBLE);
		}

		// Reset before loading so a recycled row never keeps the previous row's picture, either
		// while the new one loads or when image is empty.
		holder.img.setImageDrawable(holderThumbnailDrawable);

		if (!TextUtils.isEmpty(image)) {
			holder.img.loadImage(image);
		}

	}

}
