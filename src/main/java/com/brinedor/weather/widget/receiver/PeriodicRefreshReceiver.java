/*
 * Keeps the widget's weather fresh with a repeating alarm, and turns the alarm action into a data
 * request to WeatherClientService. schedulePeriodicRefresh asks for data at once, then replaces
 * any existing alarm with an inexact 30-minute repeat on the elapsed-realtime clock. The alarm's
 * PendingIntent is a service intent for WeatherClientService carrying ACTION_PERIODIC_ALARM.
 * cancelPeriodicRefresh rebuilds an intent with the same component, action and request code 0, so
 * AlarmManager.cancel matches the alarm that scheduling set.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.utils.WeatherAppState;
import com.brinedor.weather.widget.WidgetFeature;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 一次性或者定时刷新天气
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final long MICROS_PER_SECOND = 1000000L;
    public static final int MILLIS_PER_SECOND = 1000;
    /**
     * 60 × 1000 ms. It sets the 30-minute alarm interval here and the 10-minute screen-on throttle
     * in ScreenListenerReceiver.
     */
    public static final int MILLIS_PER_MINUTE = 60000;
    public static final int MILLIS_PER_HOUR = 3600000;
    public static final String ACTION_PERIODIC_ALARM =
            "com.weather.widget.view.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The checks run in order: feature switch, then WeatherAppState.shouldRefresh, then intent
        // and action. Any failing check drops the broadcast silently.
        if (!WidgetFeature.isEnabled()) {
            return;
        }
        if (!WeatherAppState.shouldRefresh(context)) {
            return;
        }
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_PERIODIC_ALARM:
                WeatherClientService.startWithAction(context, "com.weather.widget.viewservice.REQUEST_WEATHER_DAT");
                break;
        }
    }

    /**
     * 立即请求天气，并每30分钟定时更新
     */
    public static void schedulePeriodicRefresh(Context ctx) {
        // When the feature is off, neither the immediate request nor the alarm happens.
        // cancelPeriodicRefresh has no such check.
        if (!WidgetFeature.isEnabled()) {
            return;
        }
        final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // The immediate request means callers get data without waiting for the first alarm, which
        // fires only a full interval later.
        WeatherClientService.startWithAction(ctx, "com.weather.widget.viewservice.REQUEST_WEATHER_DAT");

        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this same intent and request
        // code 0, so there is only ever one such PendingIntent.
        final PendingIntent pi = PendingIntent.getService(
                ctx,
                0,
                new Intent(ctx, WeatherClientService.class).setAction(ACTION_PERIODIC_ALARM),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // 30 分钟更新一次
        final int refreshInterval = 30 * MILLIS_PER_MINUTE;

        // Removes any alarm with a matching PendingIntent first. Each call (widget update, screen
        // on, refresh click) restarts the 30-minute countdown instead of adding another alarm.
        am.cancel(pi);

        // ELAPSED_REALTIME does not wake the device. The first fire is at now + 1,800,000 ms, and
        // inexact timing lets the system batch deliveries.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + refreshInterval, refreshInterval, pi);
    }

    public static void cancelPeriodicRefresh(Context ctx) {

        final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // FLAG_CANCEL_CURRENT cancels the existing PendingIntent, and the new one still matches
        // the alarm's intent for the cancel call below.
        final PendingIntent pi = PendingIntent.getService(
                ctx,
                0,
                new Intent(ctx, WeatherClientService.class).setAction(ACTION_PERIODIC_ALARM),
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
    }
}
