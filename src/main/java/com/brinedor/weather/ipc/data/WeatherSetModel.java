/*
 * Pairs the current weather with the daily forecast, and Gson fills both private fields by name
 * from the server's JSON. Parcelling writes the whole object as a single JSON string and reads it
 * back through Gson. A new field therefore needs no parcel code, only a name that matches the
 * JSON.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.google.gson.Gson;

/**
 * 当前天气与每日预报，在 Intent 中以 JSON 传递
 */
public class WeatherSetModel implements Parcelable {
    private WeatherModel weatherModel;
    private WeatherDailyModel dailyModel;

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole model goes in as one string, so createFromParcel has to read exactly one
        // string back.
        dest.writeString(new Gson().toJson(this));
    }

    /**
     * Android finds the unparceller through this public static field, which must be named CREATOR.
     */
    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            // A fresh Gson per call; the result carries only the fields that survive a JSON round
            // trip.
            return new Gson().fromJson(in.readString(), WeatherSetModel.class);
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
