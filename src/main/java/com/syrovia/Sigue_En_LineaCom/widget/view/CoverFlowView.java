package com.syrovia.Sigue_En_LineaCom.widget.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.syrovia.Sigue_En_LineaCom.widget.adapter.CoverFlowBaseImageAdapter;

/**
 * {@link Gallery} drawn as a cover flow: the centred cover faces the viewer and the others turn
 * away and recede with their distance from the centre.
 * <p>
 * The cover size comes from the plain (unprefixed) layout attributes imageWidth and imageHeight,
 * e.g. imageWidth="150dp" or imageWidth="@dimen/cover_width"; each defaults to 150dp.
 */
public class CoverFlowView extends Gallery {

	private static final float DEFAULT_IMAGE_DP = 150;

	/**
	 * Largest turn, in degrees, reached one cover width away from the centre.
	 */
	private static final float MAX_ROTATION = 50;

	/**
	 * How far, in pixels, a cover one width away from the centre moves back.
	 */
	private static final float MAX_DEPTH = 120;

	private final Camera mCamera = new Camera();
	private float mImageWidth, mImageHeight;

	public CoverFlowView(Context context) {
		this(context, null);
	}

	public CoverFlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
		mImageWidth = readDimension(attrs, "imageWidth");
		mImageHeight = readDimension(attrs, "imageHeight");
	}

	/**
	 * A cover-flow image adapter gets the cover size first; it applies to the views it creates.
	 */
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		if (adapter instanceof CoverFlowBaseImageAdapter) {
			((CoverFlowBaseImageAdapter) adapter).setWidth(mImageWidth);
			((CoverFlowBaseImageAdapter) adapter).setHeight(mImageHeight);
		}
		super.setAdapter(adapter);
	}

	/**
	 * Reads a pixel size from an unprefixed attribute: a dimension reference, or a number with an
	 * optional dp, dip, sp or px unit (a bare number means dp).
	 */
	private float readDimension(AttributeSet attrs, String name) {
		float dp = DEFAULT_IMAGE_DP;
		int unit = TypedValue.COMPLEX_UNIT_DIP;
		if (attrs != null) {
			int res = attrs.getAttributeResourceValue(null, name, 0);
			if (res != 0)
				return getResources().getDimension(res);
			String value = attrs.getAttributeValue(null, name);
			if (value != null) {
				value = value.trim().toLowerCase();
				if (value.endsWith("px")) {
					unit = TypedValue.COMPLEX_UNIT_PX;
				} else if (value.endsWith("sp")) {
					unit = TypedValue.COMPLEX_UNIT_SP;
				}
				try {
					dp = Float.parseFloat(value.replaceAll("[a-z]+$", ""));
				} catch (NumberFormatException e) {
					unit = TypedValue.COMPLEX_UNIT_DIP;
				}
			}
		}
		return TypedValue.applyDimension(unit, dp, getResources().getDisplayMetrics());
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		final int width = child.getWidth();
		final int height = child.getHeight();
		if (width == 0)
			return false;

		// Distance from the centre in cover widths, limited to one on each side.
		final float centre = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f
				+ getPaddingLeft();
		float offset = (child.getLeft() + width / 2f - centre) / width;
		offset = Math.max(-1f, Math.min(1f, offset));

		final Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.translate(0, 0, Math.abs(offset) * MAX_DEPTH);
		mCamera.rotateY(-offset * MAX_ROTATION);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Turn around the cover's own centre.
		matrix.preTranslate(-width / 2f, -height / 2f);
		matrix.postTranslate(width / 2f, height / 2f);
		return true;
	}
}
