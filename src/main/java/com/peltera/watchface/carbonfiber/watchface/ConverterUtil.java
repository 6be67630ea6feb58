package com.peltera.watchface.carbonfiber.watchface;

public class ConverterUtil {

    /**
     * Rounded to the nearest degree: 72 °F gives 22 °C.
     */
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5f / 9f);
    }
}
