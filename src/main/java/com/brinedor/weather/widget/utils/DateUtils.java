package com.brinedor.weather.widget.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * @param dt unix seconds
     * @return the short weekday in the default locale
     */
    public static String formatWeekday(long dt) {
        // Seconds become milliseconds. The weekday follows the default time zone, e.g. dt 86400 is
        // Friday in UTC.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
