/*
 * Abstract Gallery adapter that turns each position's image URL into a
 * NetworkedCacheableImageView. Subclasses supply getImageUrl and getCount. getItem returns the
 * URL, and getView builds a sized, cache-configured view only when none is recycled; otherwise it
 * reuses the view and reloads its image.
 */
package com.syrovia.Sigue_En_LineaCom.widget.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.syrovia.Sigue_En_LineaCom.widget.view.NetworkedCacheableImageView;

public abstract class CoverFlowBaseImageAdapter extends BaseAdapter {

  /**
   * Pixel sizes, cast to int when a view is created; changes reach only views created afterwards.
   */
  private float width = 0;
  private float height = 0;

  /**
   * Set by subclasses and applied only when a new view is created.
   */
  protected boolean cacheOnDisk;

  private Drawable defaultDrawable;

  public synchronized void setWidth(float width) {
    this.width = width;
  }

  public synchronized void setHeight(float height) {
    this.height = height;
  }

  public void setDefaultDrawable(Drawable d) {
    this.defaultDrawable = d;
  }

  @Override
  public String getItem(int position) {
    return getImageUrl(position);
  }

  @Override
  public final synchronized long getItemId(int position) {
    return position;
  }

  @Override
  public final synchronized ImageView getView(int position, View convertView,
                                               ViewGroup parent) {
    NetworkedCacheableImageView imageView;
    if (convertView == null) {
      Context context = parent.getContext();
      imageView = new NetworkedCacheableImageView(context);
      imageView.setWhileLoadingDrawable(defaultDrawable);
      imageView.setCacheableOnDisk(cacheOnDisk);
      imageView.setLayoutParams(new Gallery.LayoutParams((int) width,
          (int) height));
    } else {
      imageView = (NetworkedCacheableImageView) convertView;
    }
    String imgUrl = getItem(position);
    // A null URL shows the default drawable instead of starting a load.
    if (imgUrl != null) {
      imageView.loadImage(imgUrl);
    } else {
      imageView.setImageDrawable(defaultDrawable);
    }

    return imageView;
  }

  protected abstract String getImageUrl(int position);

}
