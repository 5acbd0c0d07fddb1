/*
 * Stand-in for uk.co.senab.bitmapcache.CacheableImageView (Android-BitmapCache 1.x API): not the
 * real library; written from the app's calls only. An ImageView that shows a cached bitmap.
 */
package uk.co.senab.bitmapcache;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CacheableImageView extends ImageView {

	public CacheableImageView(Context context) {
		super(context);
	}

	public CacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the wrapper's bitmap; null or an invalid bitmap clears the image. */
	public void setImageCachedBitmap(CacheableBitmapWrapper wrapper) {
		if (wrapper != null && wrapper.hasValidBitmap())
			setImageBitmap(wrapper.getBitmap());
		else
			setImageDrawable(null);
	}
}
