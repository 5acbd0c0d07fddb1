/*
 * Shows an image fetched from a URL, backed by the application's shared bitmap cache and,
 * optionally, a file in the external image cache directory. loadImage shows the placeholder, then
 * either applies a valid cached bitmap at once or starts an ImageUrlAsyncTask that checks memory,
 * then disk, then the network. The task resizes the bitmap when both sizes are positive, stores it
 * under a key that includes the size, and applies it on the UI thread. A new load cancels the
 * view's pending task, so only the latest request is applied. The view can also stretch its
 * measured height to the drawable's aspect ratio and draw a stroked border.
 */
package com.syrovia.Sigue_En_LineaCom.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AnimationUtils;

import com.syrovia.Sigue_En_LineaCom.OctopusApplication;
import com.syrovia.Sigue_En_LineaCom.util.Bitmaps;
import com.syrovia.Sigue_En_LineaCom.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

import uk.co.senab.bitmapcache.CacheableBitmapWrapper;
import uk.co.senab.bitmapcache.CacheableImageView;

public class NetworkedCacheableImageView extends CacheableImageView {
	private ImageUrlAsyncTask mCurrentTask;
	String mCurrentImg;
	Drawable whileLoadingDrawable;
	boolean mCacheOnDisk, mAnimate;
	private boolean hasBorder;
	private Paint mBorderPaint;
	private int borderColor, borderSize;

	public NetworkedCacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkedCacheableImageView(Context context) {
		super(context);
	}

	public void loadImage(String url) {
		this.loadImage(url, null);
	}

	public void loadImage(String url, OnImageLoadedListener callback) {
		this.loadImage(url, -1, -1, callback);
	}

	public void loadImage(String url, int width, int height) {
		this.loadImage(url, width, height, null);
	}

	public void loadImage(String url, int width, int height,
			OnImageLoadedListener callback) {
		// Both sizes must be positive to count; the other overloads pass -1, which means full size
		// and leaves the key without a size suffix.
		if (width > 0 && height > 0) {
			this.setMinimumWidth(width);
			this.setMinimumHeight(height);
		}
		// Runs before the cache key is built, so a key always uses the escaped URL, e.g. "a b.png"
		// becomes "a%20b.png".
		if (!TextUtils.isEmpty(url))
			url = url.replace(" ", "%20");
		String key = cacheKeyForImg(url, width, height);
		
		// The placeholder is set even for an empty URL, which then stays on screen because no load
		// follows.
		if(whileLoadingDrawable != null)
			setImageDrawable(whileLoadingDrawable);
		else
			setImageDrawable(null);

		if (!TextUtils.isEmpty(url)) {
			if (mCurrentTask != null) {
				// Because the old task is cancelled, AsyncTask will not run its onPostExecute, so
				// its bitmap never replaces this request's image.
				mCurrentTask.cancel(false);
				mCurrentTask = null;
			}
			CacheableBitmapWrapper cbw = OctopusApplication.getBitmapCache()
					.get(key);
			// A cache hit is applied synchronously, and the callback fires on the caller's thread
			// before loadImage returns.
			if (cbw != null && cbw.getBitmap() != null && cbw.hasValidBitmap()) {
				setImageCachedBitmap(cbw);
				if(callback != null)
					callback.onImageLoaded(this);
			} else {
				mCurrentTask = new ImageUrlAsyncTask(url, callback, width,
						height);
				mCurrentTask.execute();
			}

		}
	}
	
	public void setWhileLoadingDrawable(Drawable d){
		whileLoadingDrawable = d;
	}

	@Override
	public void setImageCachedBitmap(CacheableBitmapWrapper wrapper) {
		mCurrentImg = wrapper != null ? wrapper.getUrl() : null;
		if (wrapper != null && mAnimate)
			this.startAnimation(AnimationUtils.loadAnimation(getContext(),
					android.R.anim.fade_in));
		super.setImageCachedBitmap(wrapper);
	}

	/**
	 * Returns null for a null URL; e.g. "img.png" at 100 by 50 becomes "img.png?w=100&h=50", so
	 * each size is cached as its own entry.
	 */
	private static String cacheKeyForImg(String url, int width, int height) {
		if (url == null)
			return null;
		if (width > 0 && height > 0)
			url = url + "?w=" + width + "&h=" + height;
		return url;
	}

	public final void setCacheableOnDisk(boolean cache) {
		this.mCacheOnDisk = cache;
	}

	public final void setAnimation(boolean animate) {
		this.mAnimate = animate;
	}

	public interface OnImageLoadedListener {
		public void onImageLoaded(NetworkedCacheableImageView view);

		public void onErrorLoadingImage(NetworkedCacheableImageView view,
				String url);
	}

	private class ImageUrlAsyncTask extends
			AsyncTask<Void, Void, CacheableBitmapWrapper> {
		private OnImageLoadedListener mCallback;
		private String mUrl;
		private int mW = -1, mH = -1;

		public ImageUrlAsyncTask(String url, OnImageLoadedListener listener,
				int w, int h) {
			mCallback = listener;
			mUrl = url;
			mW = w;
			mH = h;
		}

		@Override
		protected CacheableBitmapWrapper doInBackground(Void... params) {
			if (TextUtils.isEmpty(mUrl))
				return null;

			final String cacheKey = cacheKeyForImg(mUrl, mW, mH);
			CacheableBitmapWrapper result = OctopusApplication
					.getBitmapCache().get(cacheKey);
			try {
				// An entry whose bitmap is no longer valid is removed, so the value put at the end
				// can take its key.
				if (result != null)
					if (result.hasValidBitmap())
						return result;
					else {
						result = null;
						OctopusApplication.getBitmapCache().remove(cacheKey);
					}
				if (isCancelled())
					return null;

				Bitmap bitmap = null;
				File cacheFile;
				if (mCacheOnDisk) {
					// The disk file is named by the absolute value of the URL's hash code, written
					// in decimal.
					String file = String.valueOf(Math.abs(mUrl.hashCode()));
					cacheFile = new File(OctopusApplication
							.getExternalCacheImageDir(), file);
					if (cacheFile.exists()) {
						bitmap = BitmapFactory
								.decodeFile(cacheFile.getAbsolutePath());
					}
				}
				if (bitmap == null) {
					BufferedInputStream bis = new BufferedInputStream(
							Utils.fetchUrl(mUrl));
					try {
					if (mCacheOnDisk) {
						String file = String.valueOf(Math.abs(mUrl.hashCode()));
						cacheFile = new File(OctopusApplication
								.getExternalCacheImageDir(), file);
						// The stream is written to disk first and the bitmap is then decoded from
						// that file, so later loads can find it there.
						Utils.saveFileToDisk(cacheFile, bis);
						bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
					} else
						bitmap = BitmapFactory.decodeStream(bis);
					} finally {
					bis.close();
					}
				}

				if (mW > 0 && mH > 0) {
					// Resizes the full-size cached image, else the one just read
					result = OctopusApplication
							.getBitmapCache().get(
									cacheKeyForImg(mUrl, -1, -1));
					if (result != null && result.getBitmap() != null)
						bitmap = Bitmaps.getResizedBitmap(result.getBitmap(),
								mW, mH);
					else if (bitmap != null)
						bitmap = Bitmaps.getResizedBitmap(bitmap, mW, mH);
				}
				// Reached when no bitmap was decoded; the URL is fetched again and scaled with the
				// requested sizes, which may be -1.
				if (bitmap == null)
					bitmap = Bitmaps.getScaledBitmap(Utils.fetchUrl(mUrl), mW,
							mH);

				if (bitmap != null) {
					// A task cancelled during the download returns before putting its bitmap into
					// the shared cache.
					if (isCancelled())
						return null;

					result = OctopusApplication.getBitmapCache()
							.put(cacheKey, bitmap);
				}
			} catch (IOException e) {
				Log.e("networked_image_load", e.getClass().getSimpleName()
						+ ": " + e.getLocalizedMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After a caught exception, this returns whatever result last held, which may be null.
			return result;
		}

		@Override
		protected void onPostExecute(CacheableBitmapWrapper result) {
			synchronized (NetworkedCacheableImageView.this) {
				// A bitmap recycled between the cache put and this point starts the same request
				// again. The new task takes over the callback, and this one reports nothing.
				if (result != null && result.getBitmap().isRecycled()) {
					mCurrentTask = new ImageUrlAsyncTask(mUrl, mCallback, mW,
							mH);
					mCurrentTask.execute();

				} else {
					if (result == null) {
						if (mCallback != null)
							mCallback.onErrorLoadingImage(
									NetworkedCacheableImageView.this, mUrl);
					} else {
						if (mCallback != null)
							mCallback
									.onImageLoaded(NetworkedCacheableImageView.this);
						// The listener's onImageLoaded runs before the bitmap is set on the view.
						setImageCachedBitmap(result);
					}
					mCurrentTask = null;
				}
				// Clears this task's references once it has finished; a restarted task keeps its
				// own copies.
				mCallback = null;
				mUrl = null;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// With FIT_CENTER the measured width is kept and the height follows the drawable's aspect
		// ratio, e.g. width 300 with a 600 by 400 drawable gives 200.
		if (getScaleType() == ScaleType.FIT_CENTER) {
			Drawable drawable = this.getDrawable();

			if (drawable != null) {
				int d_w = drawable.getIntrinsicWidth();
				int d_h = drawable.getIntrinsicHeight();

				if (d_w > 0 && d_h > 0) {
					int w = getMeasuredWidth();
					int h = w * d_h / d_w;

					setMeasuredDimension(w, h);
				}
			}
		}
	}

	private Paint getPaint() {
		// Colour and size are read only when the paint is created, after each setBorder.
		if (mBorderPaint == null) {
			mBorderPaint = new Paint();
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setStrokeWidth(borderSize);
			mBorderPaint.setColor(borderColor);
		}
		return mBorderPaint;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (hasBorder) {
			// The rectangle is inset by half the stroke width so the whole stroke stays inside the
			// view, e.g. a size of 4 gives the rectangle from 2 to width minus 2.
			int border = borderSize / 2;
			canvas.drawRect(border, border, getWidth() - border, getHeight()
					- border, getPaint());
		}
	}

	public void setBorder(int bColor, int bSize) {
		hasBorder = true;
		// Dropping the cached paint makes the next getPaint build one with the new colour and
		// size.
		mBorderPaint = null;
		borderColor = bColor;
		borderSize = bSize;
	}

	public void clearBorder() {
		// The cached paint is kept; onDraw never uses it while hasBorder is false, and a later
		// setBorder replaces it.
		hasBorder = false;
		borderColor = 0;
		borderSize = 0;
	}
}
