/*
 * Stand-in for uk.co.senab.bitmapcache.CacheableBitmapWrapper (Android-BitmapCache 1.x API): not
 * the real library; written from the app's calls only. Holds a bitmap and the url it was cached
 * under.
 */
package uk.co.senab.bitmapcache;

import android.graphics.Bitmap;

public class CacheableBitmapWrapper {

	private final String mUrl;
	private final Bitmap mBitmap;

	public CacheableBitmapWrapper(String url, Bitmap bitmap) {
		mUrl = url;
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/** True while the bitmap exists and has not been recycled. */
	public boolean hasValidBitmap() {
		return mBitmap != null && !mBitmap.isRecycled();
	}

	public String getUrl() {
		return mUrl;
	}
}
