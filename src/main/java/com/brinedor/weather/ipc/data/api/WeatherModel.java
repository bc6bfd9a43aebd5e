/*
 * Current conditions as Gson reads them from the server's JSON: the city, a description, a weather
 * type for the icon, and the temperature in both Celsius and Fahrenheit.
 */
package com.brinedor.weather.ipc.data.api;

/**
 * 当前天气
 */
public class WeatherModel {
    private String city;
    private String weatherDesc;
    private int weatherIconID;
    private double currentTemp;
    private double currentTempFah;

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return currentTempFah;
    }
}
