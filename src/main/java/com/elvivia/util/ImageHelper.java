/*
 * Draws a bitmap into a new ARGB canvas through a rounded-rectangle mask, so only the pixels
 * inside the rounded shape survive.
 */
package com.elvivia.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageHelper
{
	/**
	 * Returns a copy of the bitmap whose corners are cut round with the given radius in px; the
	 * source bitmap is left as it is.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius)
	{
		// ARGB_8888 is needed because the cut-off corners must become transparent; a format
		// without alpha would keep them opaque.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		// The rounded rectangle is the mask; the bitmap is then drawn only where the mask is.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps source pixels only where the destination already has alpha, and here that
		// is the rounded rectangle drawn just before.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
