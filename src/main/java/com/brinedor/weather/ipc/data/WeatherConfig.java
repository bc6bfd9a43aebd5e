/*
 * Immutable holder of the temperature unit, which App builds from the temperature_unit preference
 * on every request.
 */
package com.brinedor.weather.ipc.data;

/**
 * 天气显示设置
 */
public class WeatherConfig {
    /**
     * 0 = °C, anything else °F
     */
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
