package com.peltera.watchface.carbonfiber.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.carbonfiber.R;
import com.peltera.watchface.carbonfiber.watchface.DrawWatchFace;
import com.peltera.watchface.carbonfiber.weather.WeatherService;
import com.peltera.watchface.carbonfiber.widgets.ClockWidgetLarge;
import com.peltera.watchface.carbonfiber.widgets.ClockWidgetSmall;
import com.peltera.watchface.carbonfiber.widgets.RefreshService;

public class Utils {

    /**
     * The face size each widget kind is drawn at; the widget image is 1.4 times as wide.
     */
    public static final int LARGE_WIDGET_SIZE = 400;
    public static final int SMALL_WIDGET_SIZE = 300;

    /**
     * How often the weather alarm starts the weather service again: 45 minutes.
     */
    public static final long WEATHER_INTERVAL = 2700000L;

    /**
     * The drawable scaled to fit a size by size square, aspect ratio kept.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int resource, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resource);
        float factor = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor), Math.round(bitmap.getHeight() * factor), true);
    }

    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false) || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }

    /**
     * True when nothing is stored under key, or when interval ms have passed since the time stored
     * there.
     */
    public static boolean timeToCheck(PelteraData pelteraData, String key, long interval) {
        return System.currentTimeMillis() - pelteraData.getLong(key, 0L) >= interval;
    }

    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, ClockWidgetLarge.class, R.layout.clock_widget_large, LARGE_WIDGET_SIZE);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, ClockWidgetSmall.class, R.layout.clock_widget_small, SMALL_WIDGET_SIZE);
        }
    }

    private static void updateWidget(Context context, Class<? extends AppWidgetProvider> provider, int layout, int size) {
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, size);
        drawWatchFace.createWatchWidget();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        remoteViews.setImageViewBitmap(R.id.widgetImage, drawWatchFace.getWidgetBitmap());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)), remoteViews);
    }

    /**
     * "Start" starts the refresh service; any other action stops it, unless a widget is still
     * placed.
     */
    public static void refreshServiceAction(Context context, String action) {
        Intent intent = new Intent(context, RefreshService.class);
        if (action.equals("Start")) {
            context.startService(intent);
        } else if (!isFaceActive(context.getSharedPreferences("CarbonFiber_Prefs", Context.MODE_PRIVATE))) {
            context.stopService(intent);
        }
    }

    /**
     * "Start" starts the weather service, which fetches the weather when timeToCheck is true, and
     * sets the alarm that starts it again every 45 minutes; "Stop" stops it.
     */
    public static void weatherServiceAction(Context context, String action, boolean timeToCheck) {
        Intent intent = new Intent(context, WeatherService.class)
                .setAction(action)
                .putExtra(WeatherService.EXTRA_TIME_TO_CHECK, timeToCheck);
        if (action.equals("Start")) {
            context.startService(intent);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL,
                    WEATHER_INTERVAL, getWeatherAlarmIntent(context));
        } else {
            context.stopService(intent);
        }
    }

    public static void cancelWeatherAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getWeatherAlarmIntent(context));
    }

    private static PendingIntent getWeatherAlarmIntent(Context context) {
        Intent intent = new Intent(context, WeatherService.class)
                .setAction("Start")
                .putExtra(WeatherService.EXTRA_TIME_TO_CHECK, true);
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
