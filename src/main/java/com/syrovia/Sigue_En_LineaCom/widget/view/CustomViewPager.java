package com.syrovia.Sigue_En_LineaCom.widget.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * {@link ViewPager} that leaves a horizontal drag to a child that can still scroll that way, such
 * as a zoomed {@link ViewDrawableTouch}, instead of turning the page.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * dx is the finger's movement, so a drag to the right (positive dx) asks whether the child
	 * can show more of its left side.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (checkV && v instanceof ViewDrawableTouch) {
			return ((ViewDrawableTouch) v).canScrollHorizontally(-dx);
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
