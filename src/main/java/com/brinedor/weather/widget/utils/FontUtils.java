/*
 * Builds the light sans-serif typeface on first use and returns that same object on every later
 * call.
 */
package com.brinedor.weather.widget.utils;

import android.graphics.Typeface;

public class FontUtils {
    private static Typeface typeface;

    public static Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return typeface;
    }
}
