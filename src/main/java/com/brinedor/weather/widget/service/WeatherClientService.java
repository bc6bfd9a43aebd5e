/*
 * Started service through which widget taps, the periodic alarm and weather requests pass. While
 * the service is alive it holds a receiver for screen on and off, registered in onCreate and
 * dropped in onDestroy. onStartCommand dispatches on the intent action. A weather request runs on
 * a background thread that fetches through WeatherRepository and broadcasts the result. Refresh,
 * alarm and skin actions are handed to WidgetProvider, the skin action only after the next skin
 * file has been written. Widget and setting taps ask WidgetProvider to launch the main app.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.utils.PrefsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 请求天气数据，并处理小部件上的点击
 */
public class WeatherClientService extends Service {
    private static final String TAG = "WeatherClientService";
    /**
     * Also used as the fetch thread's name; Launcher.settle waits while a thread of this name is
     * alive.
     */
    public static final String REQUEST_WEATHER_DAT = "com.weather.widget.viewservice.REQUEST_WEATHER_DAT";

    //内置皮肤
    private static final int[] SKINS = {R.drawable.skin_0, R.drawable.skin_1, R.drawable.skin_2};

    private ScreenListenerReceiver screenListenerReceiver;

    public static void startWithAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Screen on and off broadcasts reach only receivers registered at run time, so this
        // receiver lives as long as the service.
        screenListenerReceiver = new ScreenListenerReceiver();
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListenerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(screenListenerReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system receives a null intent, which is treated like
        // an intent with no action.
        final String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_STICKY;
        }
        switch (action) {
            case REQUEST_WEATHER_DAT:
                // Network access is not allowed on the main thread, so the fetch runs on its own
                // thread and onStartCommand returns at once.
                new Thread(this::requestWeather, REQUEST_WEATHER_DAT).start();
                break;
            case PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM:
            case "com.weather.widget.view.CLICK_REFRESH":
                // The alarm and the refresh tap are both passed on unchanged, and WidgetProvider
                // decides what each one does.
                WidgetProvider.sendAction(this, action);
                break;
            case "com.weather.widget.view.CLICK_SKIN":
                try {
                    nextSkin();
                } catch (IOException e) {
                    Log.w(TAG, "skin not saved", e);
                }
                // Sent even when the skin could not be saved, so the widget still redraws with
                // whatever skin is stored.
                WidgetProvider.sendAction(this, action);
                break;
            case "com.weather.widget.view.CLICK_WIDGET":
            case "com.weather.widget.view.CLICK_SETTING":
                // A new provider object is created only to call its launch method with this
                // service as the context.
                new WidgetProvider().launchMainApp(this);
                break;
        }
        return START_STICKY;
    }

    /**
     * On failure the widget keeps what it shows.
     */
    private void requestWeather() {
        try {
            final Intent intent = new Intent("com.weather.widget.view.ACTION_UPDATE_WEATHER");
            // WeatherSetModel is Parcelable, so the extra is written through writeToParcel as a
            // single JSON string.
            intent.putExtra("INTENT_KEY_DATA", WeatherRepository.getInstance(this).requestWeather());
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.w(TAG, "weather request failed", e);
        }
    }

    /**
     * Copies the skin after the current one to the files dir, where BitmapUtils.decodeBitmap reads it.
     */
    private void nextSkin() throws IOException {
        final String current = PrefsUtils.getString(this, "KEY_LASTEST_WIDGET_BACKGROUND", "");
        // The layout shows the first skin until one is chosen.
        int next = 1;
        // Example: a saved path ending skin_1.png matches at i = 1, so next = 2; skin_2.png gives
        // (2 + 1) % 3 = 0; an empty or unknown path leaves next at 1.
        for (int i = 0; i < SKINS.length; i++) {
            if (skinFile(i).getPath().equals(current)) {
                next = (i + 1) % SKINS.length;
            }
        }
        try (InputStream in = getResources().openRawResource(SKINS[next]);
             OutputStream out = new FileOutputStream(skinFile(next))) {
            final byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read returns -1 at the end of the resource.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Stored only after the copy completes; an IOException skips this, so the previous skin
        // stays chosen.
        PrefsUtils.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", skinFile(next).getPath());
    }

    private File skinFile(int index) {
        // One file per skin index in the app's files directory, overwritten each time that skin is
        // chosen again.
        return new File(getFilesDir(), "skin_" + index + ".png");
    }
}
