/*
 * Bitmap helpers that draw a string into a bitmap just large enough for it using a given typeface,
 * size and colour, load a bitmap from a file path, and shrink a bitmap by a whole factor.
 */
package com.brinedor.weather.widget.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtils {
    /**
     * Draws the text on a bitmap just big enough for it.
     */
    public static Bitmap textToBitmap(Context context, String text, Typeface typeface, int size, int color) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setColor(color);
        final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Width rounds the measured advance up to whole pixels; height is descent minus the
        // negative ascent, so an ascent of -38 and a descent of 10 give 48 pixels.
        final Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)),
                metrics.descent - metrics.ascent, Bitmap.Config.ARGB_8888);
        // A baseline at -ascent puts the top of the tallest glyph at y = 0 and leaves room for
        // descenders below.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    public static Bitmap decodeBitmap(String path) {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * @return the bitmap at 1/n a side
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int n) {
        // Integer division: 101×50 with n = 2 gives 50×25, and a side shorter than n becomes 0,
        // which bitmap creation does not accept.
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / n, bitmap.getHeight() / n, true);
    }
}
