/*
 * Title-cases space-separated words by uppercasing each first character and lowercasing the rest,
 * so "light RAIN" becomes "Light Rain".
 */
package com.peltera.watchface.carbonfiber.weather.OpenWeather;

public class StringFormater {
	public static String capitalize(String str) {
		StringBuilder output = new StringBuilder();
		String[] strArray = str.split(" ");

		// Empty input or a leading space returns "". A later double space yields an empty word,
		// and charAt(0) then throws.
		if (strArray[0].length() > 0) {
			output.append(Character.toUpperCase(strArray[0].charAt(0)));
			output.append(strArray[0].subSequence(1, strArray[0].length()).toString().toLowerCase());
			for(int i = 1; i < strArray.length; i++) {
				output.append(" ");
				output.append(Character.toUpperCase(strArray[i].charAt(0)));
				output.append(strArray[i].subSequence(1, strArray[i].length()).toString().toLowerCase());
			}
		}
		return output.toString();
	}
}
