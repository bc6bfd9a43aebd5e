/*
 * Drives the widget under Robolectric the way a launcher and the system would. Each action ends in
 * settle, which runs the main looper, feeds queued service starts into one shared service
 * controller, destroys that controller on a stop, and waits for the fetch thread. State shared
 * across calls: the placed widget's id, the controller (null while no service runs), a start-id
 * counter, and how many EventTracker log lines describe has already printed. The view readers look
 * inside the host view of the placed widget. start takes a list of step names from system
 * properties, then prints a description and saves a PNG after each step.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.utils.PrefsUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import weatherserver.WeatherServer;

/**
 * Plays the launcher and the system for the widget, as Robolectric has no launcher: places the
 * widget, runs each service start (one service instance), taps the widget's views, fires the alarm,
 * installs and removes the main app, turns the screen on and removes the widget.
 * As the start, it runs the steps in -Dsteps with the stand-in server on -Dweather.file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Same package name as WeatherAppState.MAIN_APP, which is what installMainApp registers.
     */
    public static final String MAIN_APP = "com.example.temperature.weather";

    /**
     * Each test run gets its own application, so preferences and package state start empty.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public int widgetId;
    HttpServer server;
    /**
     * Null while no service runs; settle creates it on the first start and clears it on a stop.
     */
    ServiceController<WeatherClientService> service;
    /**
     * Incremented before each startCommand, so the ids run 1, 2, 3 as the system would hand them
     * out.
     */
    private int startId;
    /**
     * An index into the EventTracker log, so each describe prints only the events logged since the
     * previous one.
     */
    private int eventsShown;

    public Launcher() {
        // A new process for each run: no repository bound to an earlier run's application.
        ReflectionHelpers.setStaticField(WeatherRepository.class, "instance", null);
    }

    /**
     * Hands updates by provider on to the placed widgets, as a launcher's host does: a full update
     * replaces the widget's views, a partial one is applied onto them.
     */
    @Implements(AppWidgetManager.class)
    public static class HostAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Applies the views to every widget placed for the provider; with none placed, nothing
            // is updated.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                // reapply runs the remote actions on the existing views without inflating new
                // ones, so earlier changes not covered by this update stay.
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }

        void removeWidget(int id) {
            // Removes the entry from the shadow's private map by reflection, after which
            // getAppWidgetIds no longer lists the id and WidgetFeature.isEnabled can turn false.
            ReflectionHelpers.<Map<Integer, ?>>getField(this, "widgetInfos").remove(id);
        }
    }

    /**
     * Starts the stand-in weather server on the file and points the widget at it.
     */
    public void serve(Path weatherFile) throws Exception {
        // Asking for port 0 lets the system choose a free port, which the next line reads back
        // from the bound address.
        server = WeatherServer.start(0, weatherFile);
        // This is the preference WeatherRepository.requestWeather reads, so every later fetch goes
        // to this server.
        PrefsUtils.putString(app, "weather_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/weather");
    }

    @After
    public void stopServer() {
        // Null in tests that never call serve.
        if (server != null) {
            server.stop(0);
        }
    }

    private HostAppWidgetManager widgets() {
        // The cast only works while HostAppWidgetManager is the shadow installed for
        // AppWidgetManager.
        return (HostAppWidgetManager) shadowOf(AppWidgetManager.getInstance(app));
    }

    public View view(int id) {
        // Searches the host view of the placed widget, so ids are resolved within the widget's
        // current layout.
        return widgets().getViewFor(widgetId).findViewById(id);
    }

    public void place() throws Exception {
        // With views recreated on each update, a full update replaces the widget's views while a
        // partial one goes through reapply.
        widgets().setAlwaysRecreateViewsDuringUpdate(true);
        // Creating the widget runs the provider's update; settle then runs whatever service starts
        // and broadcasts that produced.
        widgetId = widgets().createWidget(WidgetProvider.class, R.layout.weather_widget);
        settle();
    }

    public void removeWidget() throws Exception {
        widgets().removeWidget(widgetId);
        // The system would send DISABLED once the last widget is gone, so it is delivered directly
        // to a new provider object.
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        settle();
    }

    public void tap(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    public void fireAlarm() throws Exception {
        // Expects an alarm to be scheduled and sends its PendingIntent as the alarm manager would
        // when it fires.
        shadowOf(alarms()).peekNextScheduledAlarm().operation.send();
        settle();
    }

    public AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    public void installMainApp() throws Exception {
        final PackageInfo info = new PackageInfo();
        info.packageName = MAIN_APP;
        // Registers the package, then a MAIN/LAUNCHER activity, so a launch intent for the package
        // resolves to that activity.
        shadowOf(app.getPackageManager()).installPackage(info);
        final ComponentName activity = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, launcher);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED);
    }

    public void removeMainApp() throws Exception {
        shadowOf(app.getPackageManager()).removePackage(MAIN_APP);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
    }

    /**
     * Sent to the manifest's InstallationReceiver by name: Robolectric leaves out the data scheme of
     * manifest filters, so a package intent matches none.
     */
    private void packageBroadcast(String action) throws Exception {
        // A package: URI in the data carries the package name, as the system's package broadcasts
        // do.
        broadcast(new Intent(action, Uri.parse("package:" + MAIN_APP))
                .setComponent(new ComponentName(app, InstallationReceiver.class)));
    }

    public void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        settle();
    }

    /**
     * Delivers broadcasts, runs the service starts and stops, and waits for fetches (real time, as
     * Robolectric's SystemClock.sleep only moves its clock), until all is quiet.
     */
    public void settle() throws Exception {
        // The loop ends after three passes in a row with nothing to do; any start or stop resets
        // the count, and a running fetch thread only sleeps and never counts as quiet.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent start = shadowOf(app).getNextStartedService();
            if (start != null) {
                // One controller is reused across starts, so the service keeps its registered
                // receiver between commands as a real running service would.
                if (service == null) {
                    service = Robolectric.buildService(WeatherClientService.class).create();
                }
                service.withIntent(start).startCommand(0, ++startId);
                quiet = 0;
            } else if (shadowOf(app).getNextStoppedService() != null) {
                if (service != null) {
                    // destroy runs onDestroy, which unregisters the screen receiver.
                    service.destroy();
                }
                service = null;
                quiet = 0;
            } else if (Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals(WeatherClientService.REQUEST_WEATHER_DAT))) {
                // Real time passes because the fetch is a real HTTP call on its own thread.
                Thread.sleep(10);
            } else {
                quiet++;
            }
        }
    }


    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public String visibility(int id) {
        final int v = view(id).getVisibility();
        // Maps the three visibility constants to words; anything other than VISIBLE or INVISIBLE
        // reads as gone.
        return v == View.VISIBLE ? "visible" : v == View.INVISIBLE ? "invisible" : "gone";
    }

    /**
     * The name of the resource an image view shows, or "bitmap".
     */
    public String image(View view) {
        // The id is 0 for drawables made from bitmaps, such as a decoded skin or rendered text,
        // which are then reported as bitmap.
        final int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
        return res > 0 ? app.getResources().getResourceEntryName(res) : "bitmap";
    }

    /**
     * The forecast rows as "weekday icon max/min".
     */
    public String forecast() {
        // Each child of linearLayout is one forecast row holding a weekday, an icon and a max/min
        // text.
        final ViewGroup rows = (ViewGroup) view(R.id.linearLayout);
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            final View row = rows.getChildAt(i);
            s.append(i == 0 ? "" : " | ").append(((TextView) row.findViewById(R.id.item_week)).getText())
                    .append(' ').append(image(row.findViewById(R.id.item_weather)))
                    .append(' ').append(((TextView) row.findViewById(R.id.item_temp)).getText());
        }
        return s.toString();
    }

    public String describe() {
        // Without a placed widget there are no views to read, so only the alarm and service state
        // are reported.
        if (!WidgetFeature.isEnabled()) {
            return "  no widget placed; alarm scheduled: " + (shadowOf(alarms()).peekNextScheduledAlarm() != null)
                    + ", service running: " + (service != null);
        }
        // getNextStartedActivity takes the entry off Robolectric's queue, so one started activity
        // is reported only once.
        final Intent activity = shadowOf(app).getNextStartedActivity();
        final List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("EventTracker");
        final StringBuilder s = new StringBuilder()
                .append("  city: ").append(text(R.id.city)).append(", ").append(text(R.id.weather_des))
                .append(", icon ").append(image(view(R.id.icon_weather))).append(", max/min ").append(text(R.id.max_min))
                .append("\n  forecast: ").append(forecast())
                .append("\n  loading_error ").append(visibility(R.id.loading_error))
                .append(", progress ").append(visibility(R.id.progress))
                .append(", iv_refresh ").append(visibility(R.id.iv_refresh))
                .append(", iv_setting shows ").append(image(view(R.id.iv_setting)))
                .append("\n  background: ").append(image(view(R.id.widget_background)))
                .append(" ").append(new File(PrefsUtils.getString(app, "KEY_LASTEST_WIDGET_BACKGROUND", "")).getName())
                .append("\n  started activity: ").append(activity == null ? "none" : activity.getComponent())
                .append("\n  alarm scheduled: ").append(shadowOf(alarms()).peekNextScheduledAlarm() != null)
                .append(", service running: ").append((service != null))
                .append("\n  events:");
        for (; eventsShown < events.size(); eventsShown++) {
            s.append(' ').append(events.get(eventsShown).msg);
        }
        return s.toString();
    }

    /**
     * Draws the widget as the launcher shows it and saves it as a PNG.
     */
    public File savePng(File file) throws Exception {
        final View widget = widgets().getViewFor(widgetId);
        // UNSPECIFIED lets the widget take its natural size, since no launcher cell gives it one.
        widget.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
        final Bitmap bitmap = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same file is written after each step, so it ends up showing the final state.
        return file.getAbsoluteFile();
    }

    public void step(String name) throws Exception {
        switch (name) {
            case "place": place(); break;
            case "refresh": tap(R.id.iv_refresh); break;
            case "skin": tap(R.id.iv_skin); break;
            case "widget": tap(R.id.relativeLayout); break;
            case "settings": tap(R.id.iv_setting); break;
            case "install": installMainApp(); break;
            case "uninstall": removeMainApp(); break;
            case "screen-on": broadcast(new Intent(Intent.ACTION_SCREEN_ON)); break;
            case "alarm": fireAlarm(); break;
            // Waits 6 s of real time, longer than the 5.5 s the refresh test waits for the spinner
            // to go, then settles.
            case "wait": Thread.sleep(6000); settle(); break;
            case "unit":
                // Toggles the unit between 0 and 1 by writing straight to the preferences file,
                // since PrefsUtils offers no putInt; commit writes before returning.
                app.getSharedPreferences(PrefsUtils.PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putInt("temperature_unit", 1 - PrefsUtils.getInt(app, "temperature_unit", 0)).commit();
                break;
            case "remove": removeWidget(); break;
            default: throw new IllegalArgumentException("unknown step " + name);
        }
    }

    @Test
    public void start() throws Exception {
        // Uses stubs/sample-weather.txt when -Dweather.file is not set.
        serve(Path.of(System.getProperty("weather.file", "stubs/sample-weather.txt")));
        final File png = new File("target/widget.png");
        // Steps are comma separated and trimmed; with -Dsteps unset only place runs.
        for (String name : System.getProperty("steps", "place").split(",")) {
            step(name.trim());
            System.out.println("== " + name.trim() + "\n" + describe());
            // A PNG is saved only while a widget is placed, because savePng needs its host view.
            if (WidgetFeature.isEnabled()) {
                savePng(png);
            }
        }
        System.out.println("widget saved to " + png.getAbsolutePath());
    }
}
