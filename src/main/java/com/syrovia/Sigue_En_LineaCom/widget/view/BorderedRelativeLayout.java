/*
 * Draws one of four border shapes over a RelativeLayout, picked by setType. Paths for all four are
 * rebuilt from the current size, stroke and corner radius whenever the size changes. onDraw
 * strokes only the chosen path with a paint built once from the border properties, so
 * setBorderProperties must be called before the first layout and draw.
 */
package com.syrovia.Sigue_En_LineaCom.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BorderedRelativeLayout extends RelativeLayout {

    /**
     * Values for setType; any other value, including the initial -1, draws no border.
     */
    public static final byte TOP = 1, BOTTOM = 2, SIDE = 3, FULL = 4;

    private Path topBorder, bottomBorder, sideBorder, fullBorder;

    private int borderSize, cornerRadious, borderColor;

    private Paint mBorderPaint;

    Path path;

    private byte type = -1;

    public BorderedRelativeLayout(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; this turns it back on so the border is painted.
        this.setWillNotDraw(false);
    }

    public BorderedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
    }

    public void setBorderProperties(int color, int strokeSize, int cornerRadious) {
        this.borderColor = color;
        this.borderSize = strokeSize;
        this.cornerRadious = cornerRadious;
    }

    public void setType(byte type) {
        this.type = type;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Paths read cornerRadious and borderSize as they are at this moment, so later calls to
        // setBorderProperties are not seen until the size changes again.
        if (w != oldw || h != oldh) {
            generateTopBorder(w, h);
            generateBottomBorder(w, h);
            generateSideBorders(w, h);
            generateFullBorder(w, h);
        }
    }

    private void generateTopBorder(int w, int h) {
        final int cr = cornerRadious;
        // The stroke is centred on the path, so lines sit half a stroke inside the edges: a 4px
        // border on a 100px-wide view puts the right edge at 98 and the stroke covers 96 to 100.
        final int offset = borderSize / 2;
        Path path = new Path();
        path.moveTo(offset, h);
        path.lineTo(offset, h - cr);
        // Quarter arc from the left side up to the top, rounding the top-left corner; the
        // top-right corner stays square and the bottom is left open.
        path.arcTo(new RectF(offset, offset, cr * 2, cr * 2), 180, 90);
        path.lineTo(w - offset, offset);
        path.lineTo(w - offset, h);
        topBorder = path;
    }

    private void generateBottomBorder(int w, int h) {
        final int cr = cornerRadious;
        final int offset = borderSize / 2;
        Path path = new Path();
        // Runs down the right side, across the bottom and up the left, rounding both bottom
        // corners; the top stays open.
        path.moveTo(w - offset, 0);
        path.lineTo(w - offset, h - cr);
        path.arcTo(new RectF(w - cr * 2, h - cr * 2, w - offset, h - offset), 0, 90);
        path.lineTo(offset + cr, h - offset);
        path.arcTo(new RectF(offset, h - cr * 2, cr * 2, h - offset), 90, 90);
        path.lineTo(offset, 0);
        bottomBorder = path;
    }

    private void generateSideBorders(int w, int h) {
        final int offset = borderSize / 2;
        Path path = new Path();
        // Two separate vertical lines, one per side, with no corners joining them.
        path.moveTo(offset, 0);
        path.lineTo(offset, h);
        path.moveTo(w - offset, 0);
        path.lineTo(w - offset, h);
        sideBorder = path;
    }

    private void generateFullBorder(int w, int h) {
        final int cr = cornerRadious;
        final int offset = borderSize / 2;
        Path path = new Path();
        // Goes round the whole view, rounding every corner except the top-right, which is drawn
        // square.
        path.moveTo(offset, h - cr);
        path.arcTo(new RectF(offset, offset, cr * 2, cr * 2), 180, 90);
        path.lineTo(w - offset, offset);
        path.lineTo(w - offset, h - cr);
        path.arcTo(new RectF(w - cr * 2, h - cr * 2, w - offset, h - offset), 0, 90);
        path.lineTo(offset + cr, h - offset);
        path.arcTo(new RectF(offset, h - cr * 2, cr * 2, h - offset), 90, 90);
        path.lineTo(offset, cr);
        fullBorder = path;
    }

    private Paint getPaint() {
        // Built on first use and kept, so color and stroke size set after the first draw do not
        // change it.
        if (mBorderPaint == null) {
            mBorderPaint = new Paint();
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(borderSize);
            mBorderPaint.setColor(borderColor);
            mBorderPaint.setAntiAlias(true);
        }
        return mBorderPaint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = getPaint();

        switch (type) {
            case TOP:
                canvas.drawPath(topBorder, paint);
                break;
            case BOTTOM:
                canvas.drawPath(bottomBorder, paint);
                break;

            case FULL:
                canvas.drawPath(fullBorder, paint);
                break;

            case SIDE:
                canvas.drawPath(sideBorder, paint);
                break;
        }

    }

}
