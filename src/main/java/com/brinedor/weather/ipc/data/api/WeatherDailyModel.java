/*
 * Daily forecast entries as Gson reads them from the server's JSON. Each entry holds its day's
 * time, the high and low in both Celsius and Fahrenheit, and a weather type used to choose the
 * icon. Both units are kept so either can be shown from saved data.
 */
package com.brinedor.weather.ipc.data.api;

import java.util.List;

/**
 * 每日预报，第一天为今天
 */
public class WeatherDailyModel {
    /**
     * Null when the JSON has no weathers field, since Gson leaves absent fields unset.
     */
    private List<WeatherDailyInfo> weathers;

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    public static class WeatherDailyInfo {
        /**
         * unix seconds
         */
        private long dt;
        /**
         * Celsius; tempMaxFah and tempMinFah hold the same day's values in Fahrenheit.
         */
        private double tempMax;
        private double tempMin;
        private double tempMaxFah;
        private double tempMinFah;
        /**
         * The weather type, which WidgetProvider.getWeatherIcon maps to a mipmap.
         */
        private int weatherIconID;

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            return tempMaxFah;
        }

        public double getTempMinFah() {
            return tempMinFah;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
