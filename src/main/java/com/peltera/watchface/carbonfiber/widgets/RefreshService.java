/*
 * Keeps the home-screen widgets current while it runs. In onCreate it registers one receiver for
 * battery changes and for the per-minute time tick, and removes it in onDestroy. Every broadcast
 * redraws the placed widgets. A battery change also stores the level first, so that redraw already
 * shows it.
 */
package com.peltera.watchface.carbonfiber.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

import com.peltera.watchface.carbonfiber.utils.Utils;

/**
 * While it runs, stores the phone's battery level as "NN%" under phoneBattery and redraws the
 * placed widgets on each battery change and each minute.
 */
public class RefreshService extends Service {

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The preferences are read again on every broadcast, so widgets that were added or
            // removed since the last one are taken into account.
            SharedPreferences sharedPrefs = getSharedPreferences("CarbonFiber_Prefs", Context.MODE_PRIVATE);
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // A missing level (-1) or a zero scale stores nothing, but the widgets are still
                // redrawn below. Level 38 on a scale of 50 is stored as "76%".
                if (level >= 0 && scale > 0) {
                    sharedPrefs.edit().putString("phoneBattery", Math.round(level * 100f / scale) + "%").commit();
                }
            }
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once.
        // ACTION_TIME_TICK is only sent to receivers registered in code, which is why the filter
        // is registered here.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(refreshReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: if the process is killed, the system restarts the service, and onCreate
        // registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
