/*
 * Tells whether any WidgetProvider widget is placed by counting the ids the system holds for that
 * provider, using App's static instance as the context.
 */
package com.brinedor.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class WidgetFeature {
    /**
     * 桌面上至少有一个小部件时才刷新
     */
    public static boolean isEnabled() {
        final App app = App.getInstance();
        // An empty id array, such as after the last widget is removed, gives false.
        return AppWidgetManager.getInstance(app)
                .getAppWidgetIds(new ComponentName(app, WidgetProvider.class)).length > 0;
    }
}
