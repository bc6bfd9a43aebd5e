/*
 * Reacts to package-added and package-removed broadcasts for one fixed package name, the main
 * weather app. The first time that package is added, it sets the "first_installed" preference,
 * logs an event and broadcasts an install action that WidgetProvider.onReceive handles. If
 * WeatherAppState then reports the app installed, it tries to launch the app and schedules the
 * periodic refresh. On removal it logs and broadcasts a removal action instead. Nothing here
 * clears the flag, so a later reinstall skips the whole install branch.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.utils.EventTracker;
import com.brinedor.weather.widget.utils.WeatherAppState;
import com.brinedor.weather.widget.utils.PrefsUtils;

/**
 * 监听主天气app的安装与卸载
 */
public class InstallationReceiver extends BroadcastReceiver {
    public InstallationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry the package as a "package:<name>" data URI, so with no data
        // there is nothing to match against.
        if (null == intent || null == intent.getData()) {
            return;
        }
        String action = intent.getAction();
        // The scheme-specific part of "package:<name>" is the bare package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                // Both conditions must hold: the right package, and the flag still at its default
                // false.
                if ("com.example.temperature.weather".equals(packageName) && !PrefsUtils.getBoolean(context, "first_installed", false)) {

                    PrefsUtils.putBoolean(context, "first_installed", true);
                    EventTracker.logEvent("激活天气主app");
                    WidgetProvider.sendAction(context, "com.weather.widget.view.INSTALLED_MAINAPP");
                    if (WeatherAppState.isMainAppInstalled(context)) {
                        PackageManager pm = context.getPackageManager();
                        // If the package has no launch activity, getLaunchIntentForPackage returns
                        // null. The exception from addFlags is swallowed, so scheduling below
                        // still runs.
                        try {
                            Intent launchIntent = pm.getLaunchIntentForPackage("com.example.temperature.weather");
                            // NEW_TASK is required when starting an activity from a receiver's
                            // non-activity context. CLEAR_TOP and SINGLE_TOP reuse a running
                            // instance at the top of its task.
                            launchIntent.addFlags(Intent
                                    .FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(launchIntent);
                        } catch (Exception e) {

                        }
                        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.example.temperature.weather".equals(packageName)) {
                    EventTracker.logEvent("移除主天气app");
                    WidgetProvider.sendAction(context, "com.weather.widget.view.REMOVE_MAINAPP");
                }

                break;
        }
    }
}
