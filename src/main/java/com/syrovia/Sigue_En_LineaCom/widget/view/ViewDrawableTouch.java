package com.syrovia.Sigue_En_LineaCom.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

/**
 * {@link NetworkedCacheableImageView} whose drawable can be pinch-zoomed and, once zoomed, panned
 * with a finger. A new drawable or size starts fitted and centred.
 */
public class ViewDrawableTouch extends NetworkedCacheableImageView {

	/**
	 * Largest zoom, relative to the fitted size.
	 */
	private static final float MAX_ZOOM = 4f;

	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final RectF mRect = new RectF();

	/**
	 * Scale of the fitted drawable; zoom never goes below it.
	 */
	private float mMinScale = 1f;
	private float mLastX, mLastY;
	private ScaleGestureDetector mScaleDetector;

	/**
	 * The drawable the matrix was last fitted to, so a drawable set by any path gets fitted.
	 */
	private Drawable mFitted;

	public ViewDrawableTouch(Context context) {
		super(context);
		init();
	}

	public ViewDrawableTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor can set an android:src before the fields here exist.
		if (mMatrix != null)
			fitCenter();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getDrawable() != mFitted)
			fitCenter();
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitCenter();
	}

	private int contentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int contentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * Scales the drawable to fit inside the content area and centres it.
	 */
	private void fitCenter() {
		Drawable d = getDrawable();
		int vw = contentWidth(), vh = contentHeight();
		mMatrix.reset();
		mMinScale = 1f;
		mFitted = null;
		if (d != null && vw > 0 && vh > 0) {
			int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
			if (dw > 0 && dh > 0) {
				mFitted = d;
				mMinScale = Math.min(vw / (float) dw, vh / (float) dh);
				mMatrix.setScale(mMinScale, mMinScale);
				mMatrix.postTranslate((vw - dw * mMinScale) / 2f, (vh - dh * mMinScale) / 2f);
			}
		}
		setImageMatrix(mMatrix);
	}

	private float getScale() {
		mMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	public boolean isZoomed() {
		return getDrawable() != null && getScale() > mMinScale * 1.01f;
	}

	/**
	 * The drawable's bounds as drawn, or false without a drawable with a size.
	 */
	private boolean mapDrawableRect() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return false;
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(mRect);
		return true;
	}

	/**
	 * Keeps the zoomed drawable covering the view: a side smaller than the view is centred, a
	 * larger one may not leave a gap at either edge.
	 */
	private void keepInBounds() {
		if (!mapDrawableRect())
			return;
		int vw = contentWidth(), vh = contentHeight();
		float dx = 0, dy = 0;
		if (mRect.width() <= vw)
			dx = (vw - mRect.width()) / 2f - mRect.left;
		else if (mRect.left > 0)
			dx = -mRect.left;
		else if (mRect.right < vw)
			dx = vw - mRect.right;
		if (mRect.height() <= vh)
			dy = (vh - mRect.height()) / 2f - mRect.top;
		else if (mRect.top > 0)
			dy = -mRect.top;
		else if (mRect.bottom < vh)
			dy = vh - mRect.bottom;
		mMatrix.postTranslate(dx, dy);
	}

	/**
	 * True only while zoomed with more of the drawable beyond that edge: a negative direction asks
	 * about the left edge, a positive one about the right. CustomViewPager asks this before turning
	 * the page.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (!isZoomed() || !mapDrawableRect())
			return false;
		if (direction < 0)
			return mRect.left < -0.5f;
		return mRect.right > contentWidth() + 0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getDrawable() == null)
			return super.onTouchEvent(ev);
		mScaleDetector.onTouchEvent(ev);

		// The focus is the average of the fingers still down, so adding or lifting one does not
		// make the image jump.
		final int action = ev.getActionMasked();
		final int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
		float sumX = 0, sumY = 0;
		int count = 0;
		for (int i = 0; i < ev.getPointerCount(); i++) {
			if (i == skip)
				continue;
			sumX += ev.getX(i);
			sumY += ev.getY(i);
			count++;
		}
		if (count == 0)
			return true;
		final float x = sumX / count, y = sumY / count;

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && isZoomed()) {
				mMatrix.postTranslate(x - mLastX, y - mLastY);
				keepInBounds();
				setImageMatrix(mMatrix);
			}
			break;
		}
		mLastX = x;
		mLastY = y;

		// While zoomed the drag pans the image, so the pager must not take it.
		ViewParent parent = getParent();
		if (parent != null && isZoomed())
			parent.requestDisallowInterceptTouchEvent(true);
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scale = getScale();
			if (scale <= 0)
				return false;
			float target = Math.max(mMinScale, Math.min(scale * detector.getScaleFactor(),
					mMinScale * MAX_ZOOM));
			float factor = target / scale;
			mMatrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(),
					detector.getFocusY() - getPaddingTop());
			keepInBounds();
			setImageMatrix(mMatrix);
			return true;
		}
	}
}
