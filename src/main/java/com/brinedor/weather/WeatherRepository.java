/*
 * Fetches weather from an HTTP server and keeps the last good answer in the widget preferences.
 * requestWeather reads the URL from the weather_url preference, falling back to a string resource,
 * and parses the response body with Gson into a WeatherSetModel. It then stores the model,
 * serialised again as JSON, under weather_data and the fetch time under weather_time.
 * getWeatherSetModel reads that JSON back, so the saved weather outlives the process. getInstance
 * hands out one instance per process, which shares a single Gson.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.utils.PrefsUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从天气服务器获取天气，并保存最后一次的结果
 */
public class WeatherRepository {
    /**
     * Created on the first getInstance call and never replaced; the test Launcher clears it by
     * reflection so each run binds to its own application.
     */
    private static WeatherRepository instance;
    private final Context context;
    private final Gson gson = new Gson();

    private WeatherRepository(Context context) {
        // Keeps the application context, so the process-wide instance holds on to no activity or
        // service.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two first callers on different threads still get a single instance;
     * later calls ignore their context argument.
     */
    public static synchronized WeatherRepository getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherRepository(context);
        }
        return instance;
    }

    /**
     * @return the last fetched weather, null before any
     */
    public WeatherSetModel getWeatherSetModel() {
        final String json = PrefsUtils.getString(context, "weather_data", null);
        return json == null ? null : gson.fromJson(json, WeatherSetModel.class);
    }

    /**
     * GET the weather server's URL (preference weather_url) and save the answer with the time it came.
     */
    public WeatherSetModel requestWeather() throws IOException {
        final String url = PrefsUtils.getString(context, "weather_url", context.getString(R.string.weather_url));
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        final WeatherSetModel weather;
        // The reader is closed by the try block and the connection is dropped in finally, even
        // when parsing throws; an HTTP error status makes getInputStream throw IOException, which
        // reaches the caller.
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            weather = gson.fromJson(reader, WeatherSetModel.class);
        } finally {
            connection.disconnect();
        }
        // This is reached only after a successful parse, so a failed request leaves both the
        // earlier weather and its time untouched.
        PrefsUtils.putString(context, "weather_data", gson.toJson(weather));
        PrefsUtils.putLong(context, "weather_time", System.currentTimeMillis());
        return weather;
    }
}
