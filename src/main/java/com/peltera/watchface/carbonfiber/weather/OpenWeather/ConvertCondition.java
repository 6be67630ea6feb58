/*
 * Translates an OpenWeatherMap numeric condition code into the app's own condition code through
 * one chain of inclusive range and equality tests, returning at the first match. Several source
 * groups share one target: 781, 900 to 902, 961 and 962 all give 2, and 801 to 804 and 951 both
 * give 44.
 */
package com.peltera.watchface.carbonfiber.weather.OpenWeather;

/**
 * Maps OpenWeatherMap condition codes to the app's weather condition codes.
 * Unknown codes map to 3200.
 **/

public class ConvertCondition {

    /**
     * No two ranges overlap, so the order of the tests does not change any result. Rain splits at
     * 522: 520 and 521 give 11, while 522 to 531 give 12, the same as 502 to 504.
     */
    public static int ConvertConditionResult(int conditionCode) {
        // Thunderstorm, drizzle and rain condition
        if(conditionCode >= 200 && conditionCode <= 232) {
            return 4;
        } else if(conditionCode >= 300 && conditionCode <= 321) {
            return 9;
        } else if(conditionCode >= 500 && conditionCode <= 501) {
            return 11;
        } else if(conditionCode >= 502 && conditionCode <= 504) {
            return 12;
        } else if(conditionCode == 511) {
            return 10;
        } else if(conditionCode >= 520 && conditionCode <= 521) {
            return 11;
        } else if(conditionCode >= 522 && conditionCode <= 531) {
            return 12;
        }

        // Snow condition
        else if(conditionCode == 600) {
            return 14;
        } else if(conditionCode == 601) {
            return 16;
        } else if(conditionCode == 602) {
            return 41;
        } else if(conditionCode >= 611 && conditionCode <= 612) {
            return 8;
        } else if(conditionCode >= 615 && conditionCode <= 620) {
            return 5;
        } else if(conditionCode >= 621 && conditionCode <= 622) {
            return 10;
        }

        // Fog condition
        else if(conditionCode >= 701 && conditionCode <= 771) {
            return 15;
        // Tornado condition
        } else if(conditionCode == 781) {
            return 2;
        }

        // Clear condition
        else if(conditionCode == 800) {
            return 32;
        // Cloudy condition
        } else if(conditionCode >= 801 && conditionCode <= 804) {
            return 44;
        }

        // Extreme condition
        else if(conditionCode >= 900 && conditionCode <= 902) {
            return 2;
        } else if(conditionCode == 903) {
            return 25;
        } else if(conditionCode == 904) {
            return 36;
        } else if(conditionCode == 905) {
            return 24;
        } else if(conditionCode == 906) {
            return 17;
        }

        // Additional condition
        else if(conditionCode == 951) {
            return 44;
        } else if(conditionCode >= 952 && conditionCode <= 955) {
            return 20;
        } else if(conditionCode == 956) {
            return 24;
        } else if(conditionCode >= 957 && conditionCode <= 959) {
            // 956 and 957 to 959 take separate branches but yield the same 24 as 905.
            return 24;
        } else if(conditionCode == 960) {
            return 37;
        } else if(conditionCode == 961 || conditionCode == 962) {
            return 2;
        } else {
            // Gaps between the listed ranges also land here, so 610, 613, 700, 780, 805 and 950
            // all give 3200, as do negative codes.
            return 3200;
        }
    }
}
