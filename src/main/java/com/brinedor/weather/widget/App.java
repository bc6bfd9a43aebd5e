/*
 * Application subclass that records itself in a static field so code with no context of its own,
 * such as WidgetFeature, can reach it. It reads the temperature unit afresh on every
 * getWeatherConfig call.
 */
package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.utils.PrefsUtils;

public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
    }

    public WeatherConfig getWeatherConfig() {
        // The unit defaults to 0, Celsius, while the preference is unset.
        return new WeatherConfig(PrefsUtils.getInt(this, "temperature_unit", 0));
    }
}
