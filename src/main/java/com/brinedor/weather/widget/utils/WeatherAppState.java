package com.brinedor.weather.widget.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;

public class WeatherAppState {
    /**
     * Must equal Launcher.MAIN_APP, which installs and removes this package.
     */
    public static final String MAIN_APP = "com.example.temperature.weather";

    //保存的天气超过10分钟才刷新
    private static final long REFRESH_INTERVAL_MS = 10L * PeriodicRefreshReceiver.MILLIS_PER_MINUTE;

    public static boolean isMainAppInstalled(Context context) {
        try {
            // Throws NameNotFoundException when the package is absent. Flags 0 ask for no extra
            // details.
            context.getPackageManager().getPackageInfo(MAIN_APP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when no weather is saved yet (its time is then 0) or the saved one is at least 10 minutes old.
     */
    public static boolean shouldRefresh(Context context) {
        // Exactly ten minutes already counts as due. If the clock is set back, the difference goes
        // negative and nothing refreshes until the clock catches up.
        return System.currentTimeMillis() - PrefsUtils.getLong(context, "weather_time", 0L) >= REFRESH_INTERVAL_MS;
    }
}
