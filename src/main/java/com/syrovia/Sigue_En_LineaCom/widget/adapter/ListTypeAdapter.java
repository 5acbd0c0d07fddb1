/*
 * Shows feed rows for a tab, taken from a database cursor, in one of several list themes. The
 * theme picks both the row layout that newView inflates and the one-time theme colouring it
 * applies, and the same theme is reported as the view type for recycling. The tab picks the
 * columns that bindView reads for title, subtitle and image, with Facebook rows routed through
 * getFacebookItemData. Once an image has loaded, the listener calls drawBorder, which borders it
 * only under the first two themes. ConfigHelper colours are read when a row is created, not on
 * each bind.
 */
package com.syrovia.Sigue_En_LineaCom.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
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
import com.syrovia.Sigue_En_LineaCom.widget.view.NetworkedCacheableImageView;
import com.syrovia.Sigue_En_LineaCom.widget.view.RoundedImageView;

public class ListTypeAdapter extends CursorAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private int mRowLayout;
	
	/**
	 * Read by newView, bindView and drawBorder at call time, so a change through setListType
	 * affects rows built or bound afterwards.
	 */
	Themes.ListTheme listType;
	private OctopusActivity.MainTab tab;
	/**
	 * Placeholder shown while a thumbnail loads; fetched on the first Facebook or default-tab bind
	 * and then reused for every later row.
	 */
	private Drawable holderThumbnailDrawable;
	
	/**
	 * Shared by every row's image load; on success it borders the image according to the current
	 * theme, and load errors are ignored.
	 */
	private NetworkedCacheableImageView.OnImageLoadedListener mOnImageLoadedListener = new NetworkedCacheableImageView.OnImageLoadedListener(){
		@Override
		public void onImageLoaded(NetworkedCacheableImageView mv) {
			drawBorder(mv);
		}

		@Override
		public void onErrorLoadingImage(NetworkedCacheableImageView mv,
				String imgUrl) {
			
		}
	};

	
	public ListTypeAdapter(Context context, OctopusActivity.MainTab tab, Themes.ListTheme listType, Cursor c) {
	    // The boolean form of the CursorAdapter constructor with true turns on auto-requery of the
	    // cursor when its data changes.
	    super(context, c, true);
	    mContext = context;
	    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    this.listType = listType;
	    // Must run before any newView call, because newView inflates whatever mRowLayout holds at
	    // that moment.
	    setRowLayout(listType);
	    this.tab = tab; 
	}
	
	/**
	 * Only swaps the layout and theme fields; rows already on screen keep their old look until
	 * they are rebuilt, and the changed view type stops the list from recycling them into the new
	 * theme.
	 */
	public void setListType(Themes.ListTheme listType){
		this.listType = listType;
	    setRowLayout(listType);
	}
	
	/**
	 * A theme with no case here leaves mRowLayout at its previous value.
	 */
	private void setRowLayout(Themes.ListTheme listType){
	    switch(listType){
	    case LIST1:
	    	mRowLayout = R.layout.list1_item_row;
	    	break;
	    case LIST2:
	    	mRowLayout = R.layout.list2_item_row;
	    	break;
	    case LIST3:
	    	mRowLayout = R.layout.list3_item_row;
	    	break;
	    case LIST4:
	    	mRowLayout = R.layout.list4_item_row;
	    	break;
	    case LIST5:
	    	mRowLayout = R.layout.list5_item_row;
	    	break;
	    }
	}
	
	@Override
	public int getViewTypeCount(){
		// One view type per theme constant, so that the value returned by getItemViewType is
		// always inside the range the list expects.
		return Themes.ListTheme.values().length;
	}
	
	@Override
	public int getItemViewType(int position){
		// Every row shares the current theme's ordinal, so recycled rows always come from the same
		// layout.
		return listType.ordinal();
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Holds the row's child views in the view tag so that bindView can skip repeated
		// findViewById lookups.
		Holder.ListHolder holder = new Holder.ListHolder();
		final ConfigHelper config = ConfigHelper.getInstance();
        View view = mInflater.inflate(mRowLayout, parent, false);
        holder.title = (TextView) view.findViewById(R.id.row_title);
        holder.text = (TextView) view.findViewById(R.id.row_text);
        ImageView rightArrow = (ImageView) view.findViewById(R.id.row_right_arrow);
        holder.img = (NetworkedCacheableImageView) view.findViewById(R.id.row_img);
		holder.title.setTextColor(config.getMainColor());
        // Corner radius in pixels, shared by the theme drawables below and by the LIST2 border.
        final int cr =10;


		
        switch (listType) {
		case LIST1:
			rightArrow.setColorFilter(config.getSecondaryColor());
			break;
		case LIST2:
			final GradientDrawable containerbg = new GradientDrawable(); 
			containerbg.setColor(config.getSecondaryColor());
			// The eight values are x/y radius pairs for top-left, top-right, bottom-right and
			// bottom-left, so every corner is rounded by 10 except the square top-right one.
			containerbg.setCornerRadii(new float[]{cr,cr,0,0,cr,cr,cr,cr});
			// Alpha 175 out of 255 makes the secondary-colour fill about 69% opaque.
			containerbg.setAlpha(175);

	        BorderedRelativeLayout row = (BorderedRelativeLayout) view.findViewById(R.id.row_container);
	        row.setBorderProperties(config.getSecondaryColor(), 1, cr);
	        row.setType(BorderedRelativeLayout.FULL);
	        Utils.setBackground(row, containerbg);
			
			rightArrow.setColorFilter(config.getSecondaryColor());
			break;
		case LIST3:
	        final Drawable row_drawable = view.findViewById(R.id.row_container).getBackground();
	        // MULTIPLY tints the layout's own background with the main colour rather than
	        // replacing it.
	        row_drawable.setColorFilter(config.getMainColor(), PorterDuff.Mode.MULTIPLY);
	        rightArrow.setColorFilter(config.getMainColor());
			break;			
		// The LIST4 row layout must provide a RoundedImageView as row_img, or this cast throws
		// ClassCastException.
		case LIST4:
	        ((RoundedImageView)holder.img).setRoundedCorners(true, false, true, true, cr);

	        view.findViewById(R.id.row_bg).getBackground().setColorFilter(config.getMainColor(), PorterDuff.Mode.MULTIPLY);
	        
	        final GradientDrawable cbg = new GradientDrawable();
	        // Rounds the 1dp stroke up to whole pixels, so at a density of 1.5 the 1.5px result
	        // becomes 2.
	        cbg.setStroke((int) Math.ceil(Utils.dpToPx(1, mContext)), config.getMainColor());
	        cbg.setCornerRadii(new float[]{cr,cr,0,0,cr,cr,cr,cr});
			Utils.setBackground(view.findViewById(R.id.row_container), cbg);
	        
	        rightArrow.setColorFilter(config.getMainColor());
			break;
		case LIST5:
			view.findViewById(R.id.row_content_bg_line).setBackgroundColor(config.getMainColor());
			((ImageView) view.findViewById(R.id.row_clip_image)).setColorFilter(config.getMainColor());
	        rightArrow.setColorFilter(config.getMainColor());
        	GradientDrawable gd = new GradientDrawable();
			gd.setColor(Utils.applyAlphaToColor(config.getSecondaryColor(), 70));
			Utils.setBackground(holder.text, gd);
			break;
		}
		holder.text.setTextColor(config.getTextColor());
        holder.endListIcon = (ImageView)view.findViewById(R.id.row_endlist_icon);
        // The end-of-list icon is looked up for every theme, and bindView null-checks it before
        // use.
        holder.endListIcon.setColorFilter(ConfigHelper.getInstance().getHeadingColor());
        view.setTag(holder);
        
        return view;
    }

	@Override
    public void bindView(View view, Context context, Cursor cur) {
		Holder.ListHolder holder = (Holder.ListHolder) view.getTag();
		
		// The title, subtitle and image variables stay null when the tab's columns are empty, and
		// the views below then show nothing.
		String title = null, subtitle = null, image = null;
		switch (tab) {
			case GOOGLE_PLUS: 
				title = DBManager.getStringWithNull(cur, Tables.GplusData.ACTOR_NAME);
				// The Google+ content is stored as HTML, and this strips the markup to plain text
				// for the subtitle.
				subtitle = Html.fromHtml(DBManager.getStringWithNull(cur, Tables.GplusData.CONTENT)).toString();
				image = DBManager.getStringWithNull(cur, Tables.GplusData.POST_IMAGE);
				// A post with no image of its own falls back to its author's picture.
				if (TextUtils.isEmpty(image)) {
					image = DBManager.getStringWithNull(cur, Tables.GplusData.ACTOR_IMAGE);
				}
				break;
			case FACEBOOK:
				// Only loaded if no placeholder is cached yet, so whichever tab binds first fixes
				// the placeholder drawable for the adapter's lifetime.
				if (holderThumbnailDrawable == null) {
					holderThumbnailDrawable = context.getResources().getDrawable(R.drawable.facebook_icon);
				}
				Bundle fbitemdata = getFacebookItemData(cur);
				title = fbitemdata.getString("title");
				subtitle = fbitemdata.getString("content");
				image = fbitemdata.getString("image");
				break;
			default:
				if (holderThumbnailDrawable == null) {
					holderThumbnailDrawable = context.getResources().getDrawable(R.drawable.rss_icon);
				}
				// Every tab other than Google+ and Facebook is read as RSS, and its subtitle
				// prefers the media description over the plain description.
				title = DBManager.getStringWithNull(cur, Tables.RssData.TITLE);
				subtitle = DBManager.getStringWithNull(cur, Tables.RssData.MEDIA_DESCRIPTION);
				if (TextUtils.isEmpty(subtitle)) {
					subtitle = DBManager.getStringWithNull(cur, Tables.RssData.DESCRIPTION);
				}
				image = DBManager.getStringWithNull(cur, Tables.RssData.MEDIA_CONTENT);
		}
		
		if (holder.img != null) {
			// Recycled views may still carry the border from an earlier row, so it is removed
			// before the new image loads.
			holder.img.clearBorder();
			// The placeholder is used only for themes other than LIST3 and LIST4 and outside the
			// Google+ tab; every other case clears the image first.
			if (listType != Themes.ListTheme.LIST3 && listType != Themes.ListTheme.LIST4 && tab != OctopusActivity.MainTab.GOOGLE_PLUS) {
				holder.img.setWhileLoadingDrawable(holderThumbnailDrawable);
			}else{
				holder.img.loadImage(null);
			}
			if(!TextUtils.isEmpty(image)){
				holder.img.setVisibility(View.VISIBLE);
				// Requests the image at the view's current size and hands it the shared listener
				// so the theme border is added once it arrives.
				holder.img.loadImage(image,holder.img.getWidth(),holder.img.getHeight(),mOnImageLoadedListener);
			}else{
				holder.img.setVisibility(View.GONE);
			}
		}
		
        holder.title.setText(title);
        holder.text.setText(subtitle);
        
        if (holder.endListIcon != null) {
            // The icon appears only on the final row; with 10 rows, only position 9 shows it.
            if(cur.getPosition()==getCount()-1){
            	holder.endListIcon.setVisibility(View.VISIBLE);
            }else{
            	holder.endListIcon.setVisibility(View.GONE);
            }
        }
    }	
	
	/**
	 * Selects the title and content columns by post type and returns them, with the picture, under
	 * the keys title, content and image. A status post from profile 42, for example, gets the
	 * title "42 updated their status".
	 */
	public Bundle getFacebookItemData(Cursor cur) {
		String fbtitle, fbcontent, fbpic, fbtype;
		fbcontent = null;
		fbtype = DBManager.getStringWithNull(cur, Tables.FacebookData.TYPE);
		// For photos, STORY is preferred; if it is empty, NAME and MESSAGE are used, and MESSAGE
		// becomes the title if NAME is empty too.
		if(fbtype.equals("photo")){
			fbtitle = DBManager.getStringWithNull(cur, Tables.FacebookData.STORY);
			if(TextUtils.isEmpty(fbtitle)){
				fbtitle = DBManager.getStringWithNull(cur, Tables.FacebookData.NAME);
				fbcontent = DBManager
						.getStringWithNull(cur, Tables.FacebookData.MESSAGE);
			}
			if(TextUtils.isEmpty(fbtitle)){
				fbtitle = DBManager.getStringWithNull(cur, Tables.FacebookData.MESSAGE);
			}
		}else{
            if(fbtype.equals("status")){
            	fbtitle = DBManager.getStringWithNull(cur, Tables.FacebookData.PROFILE_ID) + " updated their status";
            	fbcontent = DBManager
    					.getStringWithNull(cur, Tables.FacebookData.STORY);
    			if(TextUtils.isEmpty(fbcontent)){
    				fbcontent = DBManager.getStringWithNull(cur, Tables.FacebookData.MESSAGE);
    			}
            }else{
				// For videos, STORY is the title with NAME as content; if STORY is empty, NAME and
				// MESSAGE are used instead, falling back to DESCRIPTION for the content.
				if(fbtype.equals("video")){
					fbtitle = DBManager.getStringWithNull(cur, Tables.FacebookData.STORY);
					fbcontent = DBManager
							.getStringWithNull(cur, Tables.FacebookData.NAME);
					if(TextUtils.isEmpty(fbtitle)){
						fbtitle = DBManager.getStringWithNull(cur, Tables.FacebookData.NAME);
						fbcontent = DBManager
								.getStringWithNull(cur, Tables.FacebookData.MESSAGE);
						if(TextUtils.isEmpty(fbcontent)){
							fbcontent = DBManager
									.getStringWithNull(cur, Tables.FacebookData.DESCRIPTION);
						}
					}
				}else{
					// Any other type uses NAME and DESCRIPTION, with STORY as the title when NAME
					// is empty.
					fbtitle = DBManager.getStringWithNull(cur, Tables.FacebookData.NAME);
					fbcontent = DBManager
							.getStringWithNull(cur, Tables.FacebookData.DESCRIPTION);
					if(TextUtils.isEmpty(fbtitle)){
						fbtitle = DBManager.getStringWithNull(cur, Tables.FacebookData.STORY);
					}
						
				}
			}
		}

		fbpic = DBManager
				.getStringWithNull(cur, Tables.FacebookData.PICTURE);
		
		// If the post has no picture, a Graph API URL for the posting profile's picture is built
		// from PROFILE_ID.
		if(TextUtils.isEmpty(fbpic)){
			//Mostrar foto de perfil
			fbpic = String.format(
					"http://graph.facebook.com/%s/picture",
					DBManager.getStringWithNull(cur, Tables.FacebookData.PROFILE_ID));
		}
        Bundle data = new Bundle();
        data.putString("title", fbtitle);
        data.putString("content", fbcontent);
        data.putString("image", fbpic);

		return data;
	}

	/**
	 * Runs from the image-loaded callback and reads listType at that moment; themes other than
	 * LIST1 and LIST2 get no border.
	 */
	void drawBorder(NetworkedCacheableImageView mv){
		final ConfigHelper config = ConfigHelper.getInstance();
		switch (listType) {
			case LIST1:
				mv.setBorder(config.getMainColor(), 2);
				break;
				
			case LIST2:
				mv.setBorder(config.getMainColor(), 2);
				break;
	
			default:
				break;
		}
	}
}
