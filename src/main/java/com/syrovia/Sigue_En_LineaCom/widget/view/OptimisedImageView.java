package com.syrovia.Sigue_En_LineaCom.widget.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An {@link ImageView} that, before API 14, skips the layout request caused by
 * swapping in a drawable with the same intrinsic size as the current one.
 */
public class OptimisedImageView extends ImageView {

	private boolean mIgnoreNextRequestLayout = false;

	public OptimisedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageDrawable(Drawable newDrawable) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Drawable oldDrawable = getDrawable();
			if (oldDrawable != null && newDrawable != null && oldDrawable != newDrawable) {
				int oldWidth = oldDrawable.getIntrinsicWidth();
				int oldHeight = oldDrawable.getIntrinsicHeight();

				// Only an equal intrinsic size skips the next layout; clearing the image never does.
				mIgnoreNextRequestLayout = oldHeight == newDrawable.getIntrinsicHeight()
						&& oldWidth == newDrawable.getIntrinsicWidth();
			}
		}
		super.setImageDrawable(newDrawable);
	}

	@Override
	public void requestLayout() {
		if (!mIgnoreNextRequestLayout) {
			super.requestLayout();
		}
		// Cleared after every call, so at most one request is skipped.
		mIgnoreNextRequestLayout = false;
	}
}
