/*
 * On each screen-on broadcast, refreshes weather at most once every 10 minutes. It keeps the last
 * refresh time, in wall-clock milliseconds, in the "screen_on" preference. If the main app is
 * installed it reschedules the periodic refresh, which also requests data right away. Otherwise it
 * broadcasts the click-refresh action that WidgetProvider handles. Screen-off and other actions do
 * nothing.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.utils.WeatherAppState;
import com.brinedor.weather.widget.utils.PrefsUtils;

/**
 * 屏幕状态监听,如果没安装主app通过点击刷新更新天气
 */
public class ScreenListenerReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenListenerReceiver";

    //亮屏时最多10分钟刷新一次天气
    private static final long MIN_REFRESH_INTERVAL_MS = 10L * PeriodicRefreshReceiver.MILLIS_PER_MINUTE;

    public ScreenListenerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || null == intent.getAction()) {
            return;
        }
        final String action = intent.getAction();
        switch (action) {
            case Intent.ACTION_SCREEN_ON:
                refreshOnScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
                break;
            default:
                break;
        }
    }

    private void refreshOnScreenOn(Context context) {
        // The default 0 makes the first screen-on always refresh.
        final long lastRefreshTime = PrefsUtils.getLong(context, "screen_on", 0l);
        long now = System.currentTimeMillis();
        // This uses wall-clock time. If the clock moves back (last 1,000,000, now 400,000), the
        // difference is negative and refreshes pause until 600,000 ms have passed since the stored
        // time.
        final long timeSinceRefreshMs = now - lastRefreshTime;

        if (timeSinceRefreshMs >= MIN_REFRESH_INTERVAL_MS) {
            // The timestamp is saved before either branch, so a failed refresh still starts the
            // 10-minute wait.
            PrefsUtils.putLong(context, "screen_on", now);
            if (WeatherAppState.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.sendAction(context, "com.weather.widget.view.CLICK_REFRESH");
            }
        }
    }

}
