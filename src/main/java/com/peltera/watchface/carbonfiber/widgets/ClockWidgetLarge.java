/*
 * Home-screen widget provider that records in the "CarbonFiber_Prefs" file whether the large
 * widget is placed, and starts or stops background work through Utils. onEnabled sets the flag,
 * starts the refresh service, starts weather updates only when the weather switch is on, then
 * redraws. onDisabled clears the flag, calls the refresh action with an empty string, and stops
 * weather and cancels its alarm only while Utils.isFaceActive is false. onUpdate sets the flag
 * back to true and redraws.
 */
package com.peltera.watchface.carbonfiber.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.carbonfiber.utils.PelteraData;
import com.peltera.watchface.carbonfiber.utils.Utils;

public class ClockWidgetLarge extends AppWidgetProvider {
	
	private final String TAG = ClockWidgetLarge.class.getSimpleName();
	
	final static String UPDATE_TIME = "com.peltera.watchface.carbonfiber.WIDGET_UPDATE";
	
	private final String SHARED_PREF_NAME = "CarbonFiber_Prefs";
	
	private PelteraData pelteraData;
	
	/**
	 * Both fields are static, so every instance shares them, but each callback reassigns both
	 * before use and never relies on values left by another callback.
	 */
	private static SharedPreferences sharedPrefs;
	private static SharedPreferences.Editor prefEditor;
	
	// When widget is created
	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled()");
		super.onEnabled(context);
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		// commit() writes synchronously, so the flag is stored before the service calls below run.
		prefEditor.putBoolean("isLargeWidgetActive", true).commit();
		
		pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
		
		// Start refresh service
		Utils.refreshServiceAction(context, "Start");
		
		// Start weather service
		if(sharedPrefs.getBoolean("isWeatherSwitch", false)) {
			Log.d(TAG, "isWeatherSwitch");
			Utils.weatherServiceAction(
					context,
					"Start",
					Utils.timeToCheck(
							pelteraData,
							"weatherLastChecked",
							Utils.WEATHER_INTERVAL
					)
			);
		}
		
		Utils.updateWidgets(context, sharedPrefs);
	}
	
	// When widget is destroyed
	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled()");
		super.onDisabled(context);
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		prefEditor.putBoolean("isLargeWidgetActive", false).commit();
		
		// A new PelteraData is built here because the receiver instance handling this callback
		// need not be the one that ran onEnabled.
		pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
		
		Utils.refreshServiceAction(context.getApplicationContext(), "");
		
		// Stop weather service & alarm
		if(!Utils.isFaceActive(sharedPrefs)) {
			Utils.weatherServiceAction(
					context.getApplicationContext(),
					"Stop",
					Utils.timeToCheck(
							pelteraData,
							"weatherLastChecked",
							Utils.WEATHER_INTERVAL
					)
			);
			Utils.cancelWeatherAlarm(context.getApplicationContext());
		}
	}
	
	// When widgets are updated
	@Override
	public void onUpdate(
			Context context,
			AppWidgetManager appWidgetManager,
			int[] appWidgetIds)
	{
		Log.d(TAG, "onUpdate()");
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		// Each update marks the widget active again, so a false left from earlier is overwritten.
		prefEditor.putBoolean("isLargeWidgetActive", true).commit();
		Utils.updateWidgets(context, sharedPrefs);
	}
}
