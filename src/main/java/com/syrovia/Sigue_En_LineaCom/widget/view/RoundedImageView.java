package com.syrovia.Sigue_En_LineaCom.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * {@link NetworkedCacheableImageView} whose drawing is clipped to a rectangle with some rounded
 * corners, chosen by setRoundedCorners. Until then it draws like its parent class.
 */
public class RoundedImageView extends NetworkedCacheableImageView {

	/**
	 * (x, y) radius pairs for top-left, top-right, bottom-right and bottom-left, the order
	 * Path.addRoundRect expects.
	 */
	private final float[] mRadii = new float[8];
	private boolean mRounded;
	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Hardware canvases before API 18 ignore clipPath, so those versions draw in software.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Rounds the chosen corners by radius pixels; the others stay square. (true, false, true,
	 * true, 10) leaves only the top-right corner square.
	 */
	public void setRoundedCorners(boolean topLeft, boolean topRight,
			boolean bottomRight, boolean bottomLeft, int radius) {
		setCorner(0, topLeft, radius);
		setCorner(1, topRight, radius);
		setCorner(2, bottomRight, radius);
		setCorner(3, bottomLeft, radius);
		mRounded = radius > 0 && (topLeft || topRight || bottomRight || bottomLeft);
		invalidate();
	}

	private void setCorner(int corner, boolean rounded, int radius) {
		float r = rounded ? radius : 0;
		mRadii[corner * 2] = r;
		mRadii[corner * 2 + 1] = r;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mRounded) {
			super.onDraw(canvas);
			return;
		}
		// The path follows the content area, so padding stays outside the rounded shape.
		mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		mClipPath.reset();
		mClipPath.addRoundRect(mRect, mRadii, Path.Direction.CW);
		int saved = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
	}
}
