/*
 * An image view the user can drag with one finger and enlarge with two, placed inside a
 * RelativeLayout through its top and left margins. A two-finger move goes to updateSize and a
 * one-finger move to updateMargins; both also have public entry points. Sizes are stored as the
 * measured size that onMeasure then forces, bounded by the first measured size and that size times
 * the max scale. Positions are clamped to the screen size read in init, which is read again when
 * the orientation changes.
 */
package com.syrovia.Sigue_En_LineaCom.widget.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MagicImageView extends ImageView {

    private boolean mResizable;
    private boolean mDraggable;
    private boolean mDragging;
    private boolean mResizing;
    private int mCurrentX, mCurrentY;
    /**
     * mMeasureWidth and mMeasureHeight are the size onMeasure reports; mOriginalWidth and
     * mOriginalHeight are the first non-zero size, the lower bound for resizing.
     */
    private int mScreenWidth, mScreenHeight, mMeasureWidth, mMeasureHeight, mOriginalWidth, mOriginalHeight, mCurrentOrientation;

    /**
     * Effectively no upper bound until setMaxScale is called.
     */
    private float mMaxScale = Integer.MAX_VALUE;
    /**
     * Finger distance at the last pinch step; 0 means no distance has been stored for the current
     * pinch.
     */
    float currentFingerDistance = 0;

    public MagicImageView(Context context) {
        super(context);
        init();
    }

    public MagicImageView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    private void init() {
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Turns both gestures on or off together and, whatever the flag, caps growth at twice the
     * original size.
     */
    public void setMagicButton(boolean doMagic) {
        setDraggable(doMagic);
        setResizable(doMagic);
        setMaxScale(2.0f);
    }

    public void setDraggable(boolean draggable) {
        this.mDraggable = draggable;
        this.mDragging = false;
    }

    public void setResizable(boolean resizable) {
        this.mResizable = resizable;
        this.mResizing = false;
        currentFingerDistance = 0;
    }

    public void moveToPosition(int xpos, int ypos) {
        updateMargins(xpos, ypos);
    }

    public void scaleImage(float ratio) {
        updateSize(ratio);
    }

    public void setMaxScale(float scale) {
        mMaxScale = scale;
    }

    public float getMaxScale() {
        return mMaxScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                // Ends the pinch so the next one starts from a fresh distance.
                if (ev.getPointerCount() == 1) {
                    mResizing = false;
                    currentFingerDistance = 0;
                }
                // A release that ends a drag is consumed here and not passed to the base view.
                if (mDragging) {
                    mDragging = false;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() == 2 && mResizable) {
                    mResizing = true;
                    float newDistance = fingerDist(ev);
                    // A move with no distance stored since the finger went down has a ratio of 1.
                    // For example, a move from 200px to 220px apart gives a ratio of 1.1.
                    float oldDistance = currentFingerDistance == 0 ? newDistance : currentFingerDistance;
                    float ratio = newDistance / oldDistance;
                    updateSize(ratio);
                    currentFingerDistance = newDistance;
                } else if (mDraggable && !mResizing) {
                    mDragging = true;
                    // Centres the view horizontally on the finger and puts its bottom edge at the
                    // finger's height, using raw screen coordinates.
                    int relX = (int) ev.getRawX() - getWidth() / 2;
                    int relY = (int) (ev.getRawY() - getHeight());
                    updateMargins(relX, relY);
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:

                // Any finger that joins another starts the pinch from the fingers' distance now.
                if (ev.getPointerCount() >= 2) {
                    currentFingerDistance = fingerDist(ev);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private float fingerDist(MotionEvent ev) {
        // Distance between the first two pointers only; any further finger is ignored.
        float x = ev.getX(0) - ev.getX(1);
        float y = ev.getY(0) - ev.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    private void updateMargins(int x, int y) {
        // Fresh params keep the current size but carry no layout rules, so the position comes only
        // from the left and top margins.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getWidth(), getHeight());
        if (x < 0) {
            x = 0;
        } else if (mMeasureWidth + x > mScreenWidth) {
            x = mScreenWidth - mMeasureWidth;
        }
        if (y < 0) {
            y = 0;
        } else if (mMeasureHeight + y > mScreenHeight) {
            y = mScreenHeight - mMeasureHeight;
        }
        params.setMargins(x, y, 0, 0);
        setLayoutParams(params);
        mCurrentX = x;
        mCurrentY = y;
    }

    private void updateSize(float ratio) {
        int newWidth = (int) (getWidth() * ratio);
        int newHeight = (int) (getHeight() * ratio);

        // A size is taken only if both sides are above the original and at most original times max
        // scale. With an original width of 100 and max scale 2, a 150px view at ratio 1.2 becomes
        // 180, but at ratio 1.5 the 225 is rejected and nothing changes; shrinking to 100 or below
        // is also rejected.
        if (newWidth <= mOriginalWidth * mMaxScale && newWidth > mOriginalWidth) {
            if (newHeight <= mOriginalHeight * mMaxScale && newHeight > mOriginalHeight) {
                mMeasureWidth = newWidth;
                mMeasureHeight = newHeight;
                requestLayout();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The first measure that sees a non-zero width records the current laid-out size as both
        // the original and the starting size.
        if (mOriginalWidth == 0 && getWidth() != 0) {
            mOriginalWidth = mMeasureWidth = getWidth();
            mOriginalHeight = mMeasureHeight = getHeight();
        }
        if (mMeasureWidth != 0) {
            // Overrides what the base class measured once a size is known.
            setMeasuredDimension(mMeasureWidth, mMeasureHeight);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // mCurrentOrientation starts at 0, so the first change reporting a defined orientation
        // re-reads the screen size and re-clamps the position.
        if (mCurrentOrientation != newConfig.orientation) {
            mCurrentOrientation = newConfig.orientation;
            init();
            updateMargins(mCurrentX, mCurrentY);
        }
        super.onConfigurationChanged(newConfig);
    }

}
