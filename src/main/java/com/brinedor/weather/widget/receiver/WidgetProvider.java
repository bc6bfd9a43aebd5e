/*
 * Draws the home-screen weather widget and handles the custom action broadcasts aimed at it.
 * onReceive routes them: weather data goes to updateWeather, and a refresh click shows a spinner
 * for five seconds and reschedules refresh. A skin click reapplies the saved background, and the
 * install and remove actions swap the settings icon and click targets. updateWeather sends one
 * full update, then several partial updates that layer background, buttons and forecast rows onto
 * it. Click targets are PendingIntents to WeatherClientService with action strings, and the static
 * sendAction is how the other receivers broadcast to this one.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.utils.EventTracker;
import com.brinedor.weather.widget.utils.BitmapUtils;
import com.brinedor.weather.widget.utils.WeatherAppState;
import com.brinedor.weather.widget.utils.FontUtils;
import com.brinedor.weather.widget.utils.PrefsUtils;
import com.brinedor.weather.widget.utils.DateUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主要是用于接收一些基本的广播及显示刷新布局，
 * AppWidgetProvider
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * Reread from preferences on every updateBackground call, so it only mirrors the last read
     * value.
     */
    private String cachedBackground;

    /**
     * Set by updateWeather once a model with a WeatherModel arrives, even if WeatherConfig is then
     * missing. onUpdate draws saved data only while this is still false.
     */
    private boolean weatherLoaded = false;

    /**
     * Sends an implicit broadcast carrying only the action string, with no extras or component.
     * Any exception is printed and swallowed, so callers continue either way.
     */
    public static void sendAction(Context context, String action) {
        try {
            final Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDeleted and onDisabled. The switch below handles only the custom action strings.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            case "com.weather.widget.view.ACTION_UPDATE_WEATHER":
                //更新天气
                final WeatherSetModel weather = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWeather(context, -1, weather);
                break;
            case "com.weather.widget.view.CLICK_REFRESH":
                //点击刷新
                EventTracker.logEvent("点击刷新按钮");
                refreshWidget(context);
                break;
            case "com.weather.widget.view.CLICK_SKIN":
                // A skin click only reapplies the background saved under the preference key and
                // loads no new image here.
                updateBackground(context);
                break;
            case "com.weather.widget.view.INSTALLED_MAINAPP":
                // After install, iv_setting shows the settings icon with a CLICK_SETTING target.
                showSettingsButton(context);
                bindWidgetClick(context);
                break;
            case "com.weather.widget.view.REMOVE_MAINAPP":
                EventTracker.logEvent("移除主天气app");
                // After removal, iv_setting shows the logo with a CLICK_WIDGET target.
                showLogo(context);
                bindRelativeLayoutClick(context);

                break;
        }
    }


    /**
     * Does nothing when the saved background string is null or empty. Otherwise it decodes the
     * string with BitmapUtils, scales it with argument 2 and sets it as the widget background.
     */
    private void updateBackground(Context context) {

        cachedBackground = PrefsUtils.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);

        if (cachedBackground != null && !cachedBackground.equals("")) {
            // 获取远程视图
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

            // 设置背景图
            views.setImageViewBitmap(R.id.widget_background, BitmapUtils.scaleBitmap(BitmapUtils.decodeBitmap(cachedBackground), 2));

            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

            AppWidgetManager manager = AppWidgetManager.getInstance(context);

            // A partial update applies only this background action onto every instance's existing
            // views, leaving text, icons and clicks as they were.
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
        }


    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        //更新天气
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // Once a weather model has been drawn on this instance, the saved copy is skipped. Fresh
        // data then arrives through ACTION_UPDATE_WEATHER.
        if (!weatherLoaded) {
            //尚未显示过天气时，先用已保存的数据显示
            final WeatherSetModel weatherSetModel = WeatherRepository.getInstance(context).getWeatherSetModel();
            if (null != weatherSetModel) {
                updateWeather(context, 0, weatherSetModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventTracker.logEvent("添加桌面小部件");
        // onEnabled runs when the first widget instance is added, so the alarm starts with the
        // widget.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

    }

    @Override
    public void onDisabled(Context context) {
        EventTracker.logEvent("移除桌面小部件");
        // Runs when the last widget instance is removed. It stops the service and cancels the
        // alarm before the superclass call.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    //点击刷新
    private void refreshWidget(final Context context) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        final ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        // The spinner replaces the refresh icon until the weather arrives or the timer below
        // restores it.
        views.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        // This only makes the requested data arrive sooner. The spinner is hidden by the timer
        // below, not by the data.
        views.setViewVisibility(R.id.progress, View.VISIBLE);
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // Each click creates a new Timer whose thread runs the restore task after 5000 ms and ends.
        final Timer timer = new Timer();
        // Runs later on the Timer's own thread, so it builds fresh RemoteViews rather than reusing
        // the outer ones. GONE hides the progress view and drops its space.
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                final ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
                views.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
                // Cancelling after the single run lets the Timer thread end. Otherwise each click
                // would leave an idle thread behind.
                timer.cancel();
            }
        };
        // The restore happens after 5000 ms whether or not new weather has arrived. Rapid clicks
        // each start their own Timer.
        timer.schedule(task, 5000);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // Pushes the spinner state now. The timer's restore update follows five seconds later.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);

    }

    //更新天气
    public void updateWeather(Context context, int temperUnit, WeatherSetModel weather) {
        // Null weather or a null WeatherModel leaves the widget exactly as it was.
        if (weather == null) {
            return;
        }
        final WeatherModel weatherModel = weather.getWeatherModel();
        if (weatherModel == null) {
            return;
        }
        // Set before the config check, so a missing WeatherConfig still counts as loaded and
        // onUpdate stops redrawing saved data.
        weatherLoaded = true;
        final WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
        if (null == weatherConfig) {
            return;
        }

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        // 获取远程视图
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        // Shows the weather views and hides loading_error, which the full update below then
        // applies.
        views.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        views.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        views.setViewVisibility(R.id.loading_error, View.GONE);
        views.setTextViewText(R.id.city, weatherModel.getCity());
        views.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());


        // One full update first: the partial updates below merge into it, and no earlier rows stay.
        AppWidgetManager.getInstance(context).updateAppWidget(thisWidget, views);
        // Its partial update goes out after the full update, so the background layers onto the
        // freshly reset widget.
        updateBackground(context);
        //设置字体大小
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        // getWeatherIcon maps unknown codes to the clear icon, so this never sets an invalid
        // resource.
        views.setImageViewResource(R.id.icon_weather, getWeatherIcon(weatherModel.getWeatherIconID()));

        // Unit 0 uses getCurrentTemp and any other value uses getCurrentTempFah. The (int) cast
        // truncates toward zero: 23.7 gives "23°" and -0.5 gives "0°". The text is drawn into a
        // bitmap so the FontUtils typeface can be shown in an ImageView. Locale.ENGLISH keeps the
        // digits ASCII.
        if (weatherConfig.getTemperatureUnit() == 0) {
            final String format = String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp());
            final Bitmap bitmap = BitmapUtils.textToBitmap(context, format, FontUtils.getTypeface(), textSize, Color.WHITE);
            views.setImageViewBitmap(R.id.temp, bitmap);
        } else {
            final String format = String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah());
            final Bitmap bitmap = BitmapUtils.textToBitmap(context, format, FontUtils.getTypeface(), textSize, Color.WHITE);
            views.setImageViewBitmap(R.id.temp, bitmap);
        }
        // This also sends separate partial updates for the logo or settings button and for the
        // layout click.
        bindClickListeners(context, views);

        // The forecast is optional. Without it only the current weather is shown, and max_min
        // keeps whatever the layout gives it.
        final WeatherDailyModel dailyModel = weather.getDailyModel();
        if (null != dailyModel && null != dailyModel.getWeathers()) {
            List<WeatherDailyModel.WeatherDailyInfo> weatherDailyInfos;
            // subList returns a view of the first five entries without copying them.
            if (dailyModel.getWeathers().size() > 5) {
                weatherDailyInfos = dailyModel.getWeathers().subList(0, 5);
            } else {
                weatherDailyInfos = dailyModel.getWeathers();
            }
            // Clearing first keeps rows from piling up across repeated updates of the same views.
            views.removeAllViews(R.id.linearLayout);

            for (int i = 0; i < weatherDailyInfos.size(); i++) {
                final WeatherDailyModel.WeatherDailyInfo weatherDailyInfo = weatherDailyInfos.get(i);

                // The first entry fills the max_min header rather than a row. For example, seven
                // days are trimmed to five: one header and four rows.
                if (i == 0) {
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        // The format is "max°/min°" with truncation, so 28.9 and 19.2 give
                        // "28°/19°". The same unit rule as the current temperature applies.
                        final String str = String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDailyInfo.getTempMax(), (int) weatherDailyInfo.getTempMin());
                        views.setTextViewText(R.id.max_min, str);
                    } else {
                        final String str = String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDailyInfo.getTempMaxFah(), (int) weatherDailyInfo.getTempMinFah());
                        views.setTextViewText(R.id.max_min, str);
                    }
                } else {
                    // Each remaining day inflates its own R.layout.item. The row gets the
                    // temperature range, a weekday from getDt and that day's icon.
                    RemoteViews children = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        final String str = String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDailyInfo.getTempMax(), (int) weatherDailyInfo.getTempMin());
                        children.setTextViewText(R.id.item_temp, str);
                    } else {
                        final String str = String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDailyInfo.getTempMaxFah(), (int) weatherDailyInfo.getTempMinFah());
                        children.setTextViewText(R.id.item_temp, str);
                    }

                    children.setTextViewText(R.id.item_week, DateUtils.formatWeekday(weatherDailyInfo.getDt()));

                    children.setImageViewResource(R.id.item_weather, getWeatherIcon(weatherDailyInfo.getWeatherIconID()));
                    views.addView(R.id.linearLayout, children);
                }
            }
        }


        // 获取AppWidgetManager对象
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // 更新Widget
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);

    }

    /**
     * 根据天气类型返回对应的图标资源
     *
     * @param iconType 天气图标类型
     */
    public int getWeatherIcon(int iconType) {
        // Codes not listed, such as 0, negatives or above 19, fall through to the clear icon.
        // Several codes share an icon: 6 and 7 use brokenclouds, 8 and 9 use fog, 11 to 14 and 19
        // use rain, and 15, 17 and 18 use snow.
        int iconId = R.mipmap.clear;

        switch (iconType) {
            case 1:
                iconId = R.mipmap.nt_clear;
                break;
            case 2:
                iconId = R.mipmap.fewclouds;
                break;
            case 3:
                iconId = R.mipmap.nt_fewclouds;
                break;
            case 4:
                iconId = R.mipmap.scatteredclouds;
                break;
            case 5:
                iconId = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                iconId = R.mipmap.brokenclouds;
                break;
            case 7:
                iconId = R.mipmap.brokenclouds;
                break;
            case 8:
                iconId = R.mipmap.fog;
                break;
            case 9:
                iconId = R.mipmap.fog;
                break;
            case 10:
                iconId = R.mipmap.hazy;
                break;
            case 11:
                iconId = R.mipmap.rain;
                break;
            case 12:
                iconId = R.mipmap.rain;
                break;
            case 13:
                iconId = R.mipmap.rain;
                break;
            case 14:
                iconId = R.mipmap.rain;
                break;
            case 15:
                iconId = R.mipmap.snow;
                break;
            case 16:
                iconId = R.mipmap.tstorms;
                break;
            case 17:
                iconId = R.mipmap.snow;
                break;
            case 18:
                iconId = R.mipmap.snow;
                break;
            case 19:
                iconId = R.mipmap.rain;
                break;
        }

        return iconId;
    }

    /**
     * If the package has no launch activity, the null intent throws inside the try and is only
     * printed. The flags match those used in InstallationReceiver.
     */
    public void launchMainApp(Context context) {
        try {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage("com.example.temperature.weather");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLogo(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // The logo replaces the settings icon. A click on it goes to WeatherClientService with
        // CLICK_WIDGET.
        views.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);


        try {
            // Request code 0 is shared by every PendingIntent here. They stay distinct because
            // their actions differ, while FLAG_UPDATE_CURRENT makes same-action intents share one
            // PendingIntent.
            views.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class).setAction
                            ("com.weather.widget.view.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
    }

    /**
     * A click on the settings icon sends CLICK_SETTING to WeatherClientService as a partial
     * update.
     */
    public void showSettingsButton(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        views.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new
                Intent(context, WeatherClientService.class).setAction
                ("com.weather.widget.view.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
    }

    public void bindRelativeLayoutClick(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            views.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context,
                    0, new Intent(context, WeatherClientService.class).setAction
                            ("com.weather.widget.view.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
    }

    /**
     * Sets the same CLICK_WIDGET target on relativeLayout as bindRelativeLayoutClick, only without
     * the try/catch.
     */
    public void bindWidgetClick(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction
                        ("com.weather.widget.view.CLICK_WIDGET"),
                PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
    }

    /**
     * @param context context
     * @param views   root views
     */
    private void bindClickListeners(Context context, RemoteViews views) {

        // Each branch sends its own partial update right away, ahead of the caller's final update.
        // WeatherAppState.isMainAppInstalled is asked separately for the icon and for the layout
        // click.
        if (!WeatherAppState.isMainAppInstalled(context)) {
            showLogo(context);
        } else {
            showSettingsButton(context);
        }

        if (!WeatherAppState.isMainAppInstalled(context)) {
            bindRelativeLayoutClick(context);
        } else {
            bindWidgetClick(context);
        }

        //换肤
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        // The skin and refresh targets go only into the caller's views. They take effect with the
        // caller's later partial update, not here.
        skinIntent.setAction("com.weather.widget.view.CLICK_SKIN");
        views.setOnClickPendingIntent(R.id.iv_skin, PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        //刷新
        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.view.CLICK_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

    }

}
