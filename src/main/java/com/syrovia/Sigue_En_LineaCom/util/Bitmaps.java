package com.syrovia.Sigue_En_LineaCom.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Bitmaps {

	// Prevent instantiation.

	private Bitmaps() {
	}

	/**
	 * Converts a {@link Drawable} to {@link Bitmap} with a specific width and
	 * height
	 * 
	 * @param drawable
	 * @param widthPixels
	 * @param heightPixels
	 * @return the bitmap, or null if a dimension is not positive
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, int widthPixels,
			int heightPixels) {
		Bitmap mutableBitmap = null;

		if (widthPixels > 0 && heightPixels > 0) {
			// A BitmapDrawable has its bitmap scaled. Any other drawable is drawn onto a new
			// ARGB_8888 bitmap of the requested size.
			if (drawable instanceof BitmapDrawable) {
				mutableBitmap = Bitmaps.getResizedBitmap(
						((BitmapDrawable) drawable).getBitmap(), widthPixels,
						heightPixels);
			} else {
				mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mutableBitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
		}

		return mutableBitmap;
	}

    /**
     * @param bm
     *            initial bitmap
     * @param newWidth
     *            width in pixels
     * @param newHeight
     *            height in pixels
     * @return scaled bitmap, or null if bm is null
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {

        if (bm == null) {
            return null;
        }

        int width = bm.getWidth();
        int height = bm.getHeight();

        // At the same size the input instance itself is returned, not a copy.
        if (width == newWidth && height == newHeight) {
            return bm;
        }

        // Filtering is applied only when either side grows. For example, 100x100 to 200x50 is
        // filtered, but 100x100 to 50x50 is not.
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, 
                (newWidth > width) || (newHeight > height));
    }

	public static Bitmap getScaledBitmap(InputStream stream, int w, int h)
			throws IOException {
		Bitmap resultMap = null;

		BufferedInputStream bis = new BufferedInputStream(stream);

		try {
			// Unless both dimensions are positive, the image is decoded at its own size.
			if (w > 0 && h > 0) {
				resultMap = Bitmaps.getResizedBitmap(
						BitmapFactory.decodeStream(bis), w, h);
			} else {
				resultMap = BitmapFactory.decodeStream(bis);
			}
		} finally {
			// Closing the buffered wrapper also closes the caller's stream, even when decoding
			// throws.
			bis.close();
		}

		return resultMap;
	}
}
