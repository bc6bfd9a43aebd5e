package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brinedor.weather.widget.service.WeatherClientService;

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
public class WidgetJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Launcher launcher = new Launcher();
    private Path weatherFile;

    /**
     * Serves six days, one more than the widget shows, and places the widget.
     */
    private void place(String city) throws Exception {
        weatherFile = folder.getRoot().toPath().resolve("weather.txt");
        Files.write(weatherFile, List.of(city, "2, 21.6, Few clouds",
                "2, 24, 15", "11, 20, 14.5", "16, 18, 12", "8, 19, 11", "15, -1, -6", "15, 3, 1"));
        launcher.serve(weatherFile);
        launcher.place();
    }

    private static String days(String... rows) {
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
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
        launcher.serve(folder.getRoot().toPath().resolve("missing.txt"));
        launcher.place();
        assertEquals(1, events("添加桌面小部件"));
        assertNotNull(shadowOf(launcher.alarms()).peekNextScheduledAlarm());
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

        launcher.step("unit");
        WeatherClientService.startWithAction(launcher.app, WeatherClientService.REQUEST_WEATHER_DAT);
        launcher.settle();
        assertEquals("75°/59°", launcher.text(R.id.max_min));
        assertEquals(days("rain 68°/58°", "tstorms 64°/53°", "fog 66°/51°", "snow 30°/21°"), launcher.forecast());
    }
}
