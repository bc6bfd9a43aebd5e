/*
 * Robolectric tests that drive the widget through Launcher against a local weather server fed from
 * a text file in a temporary folder. Rewriting the city line between steps shows whether a new
 * fetch reached the widget, and deleting the file makes later fetches fail. Other helpers make the
 * saved weather due for a refresh, build the expected forecast text with weekday names starting
 * tomorrow, and count EventTracker log lines.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.utils.PrefsUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherWidgetTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A new Launcher per test also clears the repository singleton in its constructor.
     */
    private final Launcher launcher = new Launcher();
    private Path weatherFile;

    /**
     * Serves six days, one more than the widget shows, and places the widget.
     */
    private void place(String city) throws Exception {
        weatherFile = folder.getRoot().toPath().resolve("weather.txt");
        // The first line is the city and the second is the current weather as type, temperature
        // and description; each later line is one day as type, max and min. Day one is today,
        // shown as 24°/15°, and four of the remaining five appear in the forecast.
        Files.write(weatherFile, List.of(city, "2, 21.6, Few clouds",
                "2, 24, 15", "11, 20, 14.5", "16, 18, 12", "8, 19, 11", "15, -1, -6", "15, 3, 1"));
        launcher.serve(weatherFile);
        launcher.place();
    }

    private void moveCity(String city) throws Exception {
        // . does not match a line break, so replaceFirst replaces only the city on the first line.
        Files.write(weatherFile, Files.readString(weatherFile).replaceFirst(".*", city).getBytes());
    }

    private String city() {
        return launcher.text(R.id.city);
    }

    /**
     * Makes the saved weather 11 minutes old, so that it is due for a refresh.
     */
    private void ageSavedWeather() {
        // Eleven minutes is past the 10-minute refresh interval in WeatherAppState.
        PrefsUtils.putLong(launcher.app, "weather_time", System.currentTimeMillis() - 11 * 60 * 1000);
    }

    private static String days(String... rows) {
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            // plusDays(i + 1): the first forecast row is tomorrow, because the file's first day is
            // today.
            s.append(i == 0 ? "" : " | ").append(LocalDate.now().plusDays(i + 1).getDayOfWeek()
                    .getDisplayName(TextStyle.SHORT, Locale.getDefault())).append(' ').append(rows[i]);
        }
        return s.toString();
    }

    private static long events(String event) {
        return ShadowLog.getLogsForTag("EventTracker").stream().filter(e -> e.msg.equals(event)).count();
    }

    @After
    public void stopServer() {
        launcher.stopServer();
    }

    @Test
    public void placingFetchesSchedulesAndShowsLoadingUntilWeatherComes() throws Exception {
        // With no file to serve, the first fetch fails, so only the loading error shows and the
        // weather area stays invisible.
        launcher.serve(folder.getRoot().toPath().resolve("missing.txt"));
        launcher.place();
        assertEquals(1, events("添加桌面小部件"));
        assertNotNull(shadowOf(launcher.alarms()).peekNextScheduledAlarm());
        // The service's TAG; its failure log is the first line under that tag.
        assertTrue(ShadowLog.getLogsForTag("WeatherClientService").get(0).msg.contains("request failed"));
        assertEquals("visible", launcher.visibility(R.id.loading_error));
        assertEquals("invisible", launcher.visibility(R.id.relativeLayout));
    }

    @Test
    public void weatherIsShownInCelsiusThenFahrenheit() throws Exception {
        place("Hangzhou");
        assertEquals("gone", launcher.visibility(R.id.loading_error));
        assertEquals("Hangzhou Few clouds 24°/15°", launcher.text(R.id.city) + " "
                + launcher.text(R.id.weather_des) + " " + launcher.text(R.id.max_min));
        assertEquals("fewclouds", launcher.image(launcher.view(R.id.icon_weather)));
        assertEquals(days("rain 20°/14°", "tstorms 18°/12°", "fog 19°/11°", "snow -1°/-6°"), launcher.forecast());

        // Flipping the unit does not refetch by itself, so an explicit weather request follows to
        // redraw.
        launcher.step("unit");
        WeatherClientService.startWithAction(launcher.app, WeatherClientService.REQUEST_WEATHER_DAT);
        launcher.settle();
        // These match converted Celsius values: 24 °C is 75.2 °F, shown as 75, and 15 °C is 59 °F.
        assertEquals("75°/59°", launcher.text(R.id.max_min));
        assertEquals(days("rain 68°/58°", "tstorms 64°/53°", "fog 66°/51°", "snow 30°/21°"), launcher.forecast());
    }

    @Test
    public void refreshShowsTheSpinnerFetchesAndBringsTheIconBack() throws Exception {
        place("Hangzhou");
        moveCity("Ningbo");
        launcher.step("refresh");
        assertEquals("Ningbo", city());
        // Without new weather the spinner stays until the timer.
        Files.delete(weatherFile);
        // The weather file is gone, so this refresh's fetch fails.
        launcher.step("refresh");
        assertEquals("visible", launcher.visibility(R.id.progress));
        assertEquals("invisible", launcher.visibility(R.id.iv_refresh));
        assertEquals("Ningbo", city());
        // Real-time sleep past the spinner's timeout; the city stays because the failed fetch
        // saves nothing.
        Thread.sleep(5500);
        assertEquals("gone", launcher.visibility(R.id.progress));
        assertEquals("visible", launcher.visibility(R.id.iv_refresh));
        assertEquals("Ningbo", city());
    }

    @Test
    public void skinMovesToTheNextSkinAndRoundAgain() throws Exception {
        place("Hangzhou");
        // Expected top-left pixels of skin_1, skin_2 and skin_0, the order i % 3 walks through for
        // i = 1, 2, 3.
        final int[] colours = {0xFF6E283C, 0xFF1E5A32, 0xFF1E3C6E};
        for (int i = 1; i <= 3; i++) {
            launcher.step("skin");
            assertTrue(PrefsUtils.getString(launcher.app, "KEY_LASTEST_WIDGET_BACKGROUND", "").endsWith("skin_" + i % 3 + ".png"));
            if (i == 1) {
                // A refresh after the first skin change checks that the chosen skin survives a
                // full redraw.
                launcher.step("refresh");
            }
            final ImageView background = (ImageView) launcher.view(R.id.widget_background);
            assertEquals(colours[i - 1], ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0));
            assertEquals("Hangzhou", city());
        }
    }

    @Test
    public void tappingOpensTheMainAppOnlyWhenInstalled() throws Exception {
        place("Hangzhou");
        launcher.step("widget");
        // With the main app not installed, tapping the widget starts no activity.
        assertNull(shadowOf(launcher.app).getNextStartedActivity());
        launcher.step("install");
        // Drops the activity that installing the main app launched, so only the taps' launches are
        // checked.
        shadowOf(launcher.app).clearNextStartedActivities();
        for (String tap : new String[]{"widget", "settings"}) {
            launcher.step(tap);
            assertEquals(Launcher.MAIN_APP, shadowOf(launcher.app).getNextStartedActivity().getComponent().getPackageName());
        }
    }

    @Test
    public void installingTheMainAppShowsSettingsLaunchesAndRefreshesOnlyOnce() throws Exception {
        place("Hangzhou");
        moveCity("Ningbo");
        launcher.step("install");
        assertEquals("icon_settings", launcher.image(launcher.view(R.id.iv_setting)));
        // The first install launches the main app and refreshes to Ningbo; a second install does
        // neither, so the city stays Ningbo while the file says Wenzhou.
        assertEquals(Launcher.MAIN_APP, shadowOf(launcher.app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("Ningbo", city());

        moveCity("Wenzhou");
        launcher.step("install");
        assertNull(shadowOf(launcher.app).getNextStartedActivity());
        assertEquals("Ningbo", city());
        assertEquals(1, events("激活天气主app"));
    }

    @Test
    public void removingTheMainAppBringsTheLogoBack() throws Exception {
        place("Hangzhou");
        launcher.step("install");
        launcher.step("uninstall");
        assertEquals("weather_logo", launcher.image(launcher.view(R.id.iv_setting)));
        assertEquals("Hangzhou", city());
    }

    @Test
    public void alarmFetchesThroughTheServiceOnlyWhenDueAndPlaced() throws Exception {
        place("Hangzhou");
        moveCity("Ningbo");
        // The saved weather is fresh, so this alarm fetches nothing and Hangzhou stays.
        launcher.step("alarm");
        assertEquals("Hangzhou", city());
        ageSavedWeather();
        launcher.step("alarm");
        assertEquals("Ningbo", city());

        launcher.step("remove");
        moveCity("Wenzhou");
        ageSavedWeather();
        // With no widget placed, a direct alarm start fetches nothing, so the saved city stays
        // Ningbo.
        WeatherClientService.startWithAction(launcher.app, PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM);
        launcher.settle();
        assertEquals("Ningbo", WeatherRepository.getInstance(launcher.app).getWeatherSetModel().getWeatherModel().getCity());
    }

    @Test
    public void screenOnRefreshesThroughClickRefreshAtMostOnceInTenMinutes() throws Exception {
        place("Hangzhou");
        Files.delete(weatherFile);
        // The fetch fails, so the spinner stays visible; a second screen-on within ten minutes
        // adds no further refresh event.
        launcher.step("screen-on");
        assertEquals("visible", launcher.visibility(R.id.progress));
        launcher.step("screen-on");
        assertEquals(1, events("点击刷新按钮"));
    }

    @Test
    public void removingTheLastWidgetCancelsTheAlarmAndStopsTheService() throws Exception {
        place("Hangzhou");
        launcher.step("remove");
        assertNull(shadowOf(launcher.alarms()).peekNextScheduledAlarm());
        assertNull(launcher.service);
    }

    @Test
    public void eachWeatherTypeGetsItsGroupsIcon() {
        // Expected icon for each weather type from 0 to 20, in that order.
        final int[] icons = {R.mipmap.clear, R.mipmap.nt_clear, R.mipmap.fewclouds, R.mipmap.nt_fewclouds,
                R.mipmap.scatteredclouds, R.mipmap.nt_scatteredclouds, R.mipmap.brokenclouds, R.mipmap.brokenclouds,
                R.mipmap.fog, R.mipmap.fog, R.mipmap.hazy, R.mipmap.rain, R.mipmap.rain, R.mipmap.rain, R.mipmap.rain,
                R.mipmap.snow, R.mipmap.tstorms, R.mipmap.snow, R.mipmap.snow, R.mipmap.rain, R.mipmap.clear};
        for (int type = 0; type < icons.length; type++) {
            assertEquals("type " + type, icons[type], new WidgetProvider().getWeatherIcon(type));
        }
    }

    @Test
    public void aFailedFetchKeepsWhatTheWidgetShows() throws Exception {
        place("Hangzhou");
        // With the file gone the fetch fails, and the widget keeps the city and max/min it already
        // shows.
        Files.delete(weatherFile);
        WeatherClientService.startWithAction(launcher.app, WeatherClientService.REQUEST_WEATHER_DAT);
        launcher.settle();
        assertEquals("Hangzhou", city());
        assertEquals("24°/15°", launcher.text(R.id.max_min));
    }
}
