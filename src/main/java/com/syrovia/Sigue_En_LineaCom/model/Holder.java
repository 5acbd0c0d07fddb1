/*
 * Plain holders that group widget references for each list row layout (menu, tweet, image, list,
 * contact, audio), so a row's views can be stored with it and reused. BannerHolder holds three
 * banner URLs instead of views.
 */
package com.syrovia.Sigue_En_LineaCom.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.widget.view.NetworkedCacheableImageView;
import com.syrovia.Sigue_En_LineaCom.widget.view.RoundedImageView;

public class Holder {
	
	public static class MenuHolder {
		public NetworkedCacheableImageView img;
		public TextView title;
	}
	 
	public static class TwitterHolder {
		public RoundedImageView img;
		public TextView name, nickname, text, date, rt_text;
		public View divider;
	}
	
	public static class ImageHolder {
		public NetworkedCacheableImageView img;
		public TextView title, date, num;
		public ProgressBar progress;
		public ImageView icon;
	}
	
	public static class ListHolder {
		public NetworkedCacheableImageView img;
		public TextView title, text;
		public ProgressBar progress;
		public ImageView endListIcon;
	}
	
	public static class BannerHolder {
		public String banner_url, click_url, pixel_url;
	}
	
	public static class ContactHolder {
		public ImageView icon;
		public TextView title, content;
		public int row;
	}
	
	public static class AudioHolder {
		public NetworkedCacheableImageView img;
		public TextView title, text, num;
		public ImageView play, icon, endListIcon;
		/**
		 * Alongside its views, AudioHolder carries the bound Track and its position.
		 */
		public Track data;
		public int position;
	}
}
