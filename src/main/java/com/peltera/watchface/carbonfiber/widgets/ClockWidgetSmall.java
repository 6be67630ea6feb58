/*
 * Provider for the small clock widget that keeps the "isSmallWidgetActive" flag in
 * "CarbonFiber_Prefs" in step with whether the widget is placed. Starting and stopping background
 * work depend on that placement. Adding the first widget sets the flag, starts the refresh
 * service, starts weather updates only when the weather switch is on, and redraws all widgets
 * through Utils. Removing the last one clears the flag and sends the refresh action an empty
 * string. It stops the weather service and its alarm only when Utils.isFaceActive reports the face
 * inactive. Periodic updates reassert the flag and redraw.
 */
package com.peltera.watchface.carbonfiber.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.carbonfiber.utils.PelteraData;
import com.peltera.watchface.carbonfiber.utils.Utils;

public class ClockWidgetSmall extends AppWidgetProvider {
	
	private final String TAG = ClockWidgetSmall.class.getSimpleName();
	
	final static String UPDATE_TIME = "com.peltera.watchface.carbonfiber.WIDGET_UPDATE";
	
	private final String SHARED_PREF_NAME = "CarbonFiber_Prefs";
	
	private PelteraData pelteraData;
	
	private static SharedPreferences sharedPrefs;
	/**
	 * These fields are static and shared, yet reassigned at the top of every callback, so their
	 * values never carry over between callbacks.
	 */
	private static SharedPreferences.Editor prefEditor;
	
	// When widget is created
	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled()");
		super.onEnabled(context);
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		// commit() blocks until written, so the stored flag is current before the refresh and
		// weather services are started.
		prefEditor.putBoolean("isSmallWidgetActive", true).commit();
		
		// The third argument to weatherServiceAction comes from this instance, via
		// Utils.timeToCheck with "weatherLastChecked" and WEATHER_INTERVAL.
		pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
		
		// Start refresh service
		Utils.refreshServiceAction(context, "Start");

        // Start weather service
        if(sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            // Weather starts only if "isWeatherSwitch" is true, which defaults to false when unset.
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

		// Redraws only after the services have been started, passing the preferences that now hold
		// the true flag.
		Utils.updateWidgets(context, sharedPrefs);
	}
	
	// When widget is destroyed
	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled()");
		super.onDisabled(context);
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		prefEditor.putBoolean("isSmallWidgetActive", false).commit();
		
		// The object is rebuilt in this callback because the receiver instance need not be the one
		// that ran onEnabled.
		pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
		
		// The refresh action runs before the face check, on every removal.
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
			// The alarm is cancelled after the stop request, and only under the same face-inactive
			// condition.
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
		// Each update marks the small widget active again, overwriting any false left in the
		// preferences.
		prefEditor.putBoolean("isSmallWidgetActive", true).commit();
		Utils.updateWidgets(context, sharedPrefs);
	}

}
