/*
 * Maps the condition codes that WeatherService stores to weather drawables. Several codes share
 * one icon, and any code that is not listed gets the n/a icon.
 */
package com.peltera.watchface.carbonfiber.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.carbonfiber.R;

/**
 * The icon for each weather condition code that ConvertCondition returns, one per group.
 */
public class WeatherIcons {

    public static Bitmap getWeatherIcon(int condition, Context context) {
        // Decodes a new bitmap on every call; nothing is cached, so callers keep the result if
        // they need it more than once.
        return BitmapFactory.decodeResource(context.getResources(), getWeatherIconResource(condition));
    }

    private static int getWeatherIconResource(int condition) {
        // Each group of codes maps to one icon; for example 32, the code the tests store, gives
        // weather_clear. A code that is added to ConvertCondition must also be listed here, or it
        // shows as n/a.
        switch (condition) {
            case 4: case 37:
                return R.drawable.weather_storm;
            case 9: case 11: case 12:
                return R.drawable.weather_rain;
            case 5: case 8: case 10: case 17:
                return R.drawable.weather_sleet;
            case 14: case 16: case 41:
                return R.drawable.weather_snow;
            case 15: case 20:
                return R.drawable.weather_fog;
            case 2: case 24: case 25: case 36:
                return R.drawable.weather_wind;
            case 32:
                return R.drawable.weather_clear;
            case 44:
                return R.drawable.weather_cloudy;
            default:
                // -1 (nothing stored yet), 3200 (unknown code) and anything else
                return R.drawable.weather_na;
        }
    }
}
