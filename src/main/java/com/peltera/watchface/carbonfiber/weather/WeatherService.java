/*
 * Fetches the current weather at the device's last known location and stores it. A start command
 * fetches only if its action is "Start" and its timeToCheck extra is true. It then builds the
 * request address and hands it to an AsyncTask on the thread pool. The task reads the JSON answer
 * in the background and reduces it to a temperature and a condition code. Back on the main thread
 * it stores both values, plus the time of the check, and redraws the placed widgets.
 */
package com.peltera.watchface.carbonfiber.weather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.carbonfiber.R;
import com.peltera.watchface.carbonfiber.utils.PelteraData;
import com.peltera.watchface.carbonfiber.utils.Utils;
import com.peltera.watchface.carbonfiber.weather.OpenWeather.ConvertCondition;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the current weather at the device's last known location from OpenWeatherMap and stores
 * currentTemp (°F), weatherCondition (ConvertCondition's code) and weatherLastChecked in the app's
 * PelteraData. The preference weatherUrl, when set, replaces the service's address.
 */
public class WeatherService extends Service {

    private static final String TAG = WeatherService.class.getSimpleName();

    public static final String EXTRA_TIME_TO_CHECK = "timeToCheck";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent, another action or a false timeToCheck does nothing, so a plain start
        // of the service never reaches the network. The repeating alarm always sends "Start" with
        // true.
        if (intent != null && "Start".equals(intent.getAction()) && intent.getBooleanExtra(EXTRA_TIME_TO_CHECK, false)) {
            Location location = getLastKnownLocation();
            // With no location, nothing is fetched and weatherLastChecked keeps its old value, so
            // Utils.timeToCheck stays true and the next start tries again.
            if (location != null) {
                SharedPreferences sharedPrefs = getSharedPreferences("CarbonFiber_Prefs", Context.MODE_PRIVATE);
                // units=imperial makes the service answer in °F, which is the unit currentTemp is
                // stored in. At 48.21, 16.37 the address ends in
                // "?lat=48.21&lon=16.37&units=imperial&appid=" and then the key.
                String url = sharedPrefs.getString("weatherUrl", getString(R.string.weather_url))
                        + "?lat=" + location.getLatitude()
                        + "&lon=" + location.getLongitude()
                        + "&units=imperial&appid=" + getString(R.string.weather_api_key);
                // On the thread-pool executor the task does not wait behind other AsyncTasks on
                // the default serial executor.
                new WeatherTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                Log.d(TAG, "no location");
            }
        }
        // Not sticky: if the process is killed the service is not restarted, and the repeating
        // alarm starts it again instead.
        return START_NOT_STICKY;
    }

    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Asks only the enabled providers, in the order LocationManager lists them, and
            // returns the first that has a fix; a fix's age is not checked.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            // Thrown when the location permission has not been granted; the method then returns
            // null, the same as when no provider has a fix.
            Log.d(TAG, "no location permission");
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads the answer off the UI thread; a failed or malformed answer gives null and leaves the
     * stored values as they were.
     */
    private class WeatherTask extends AsyncTask<String, Void, int[]> {
        @Override
        protected int[] doInBackground(String... urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // Each timeout is 15 s, so a stalled server fails the task with an IOException
                // instead of holding a pool thread.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // For an HTTP error status getInputStream throws an IOException, which ends in the
                // catch below, so only a successful answer is parsed.
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Copies the body in 4096-byte chunks until read returns -1 at the end of the
                    // stream.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    // A missing main.temp, or an empty weather array, throws JSONException, and
                    // the task then returns null.
                    JSONObject weather = new JSONObject(body.toString("UTF-8"));
                    // {currentTemp, weatherCondition}
                    return new int[] {
                            (int) Math.round(weather.getJSONObject("main").getDouble("temp")),
                            ConvertCondition.ConvertConditionResult(weather.getJSONArray("weather").getJSONObject(0).getInt("id"))};
                } finally {
                    // Runs on success and on failure, so the connection is always released.
                    connection.disconnect();
                }
            } catch (IOException | JSONException e) {
                Log.d(TAG, "weather not fetched: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(int[] result) {
            // After a failed fetch nothing is stored and the widgets are not redrawn.
            if (result == null) {
                return;
            }
            PelteraData pelteraData = new PelteraData(WeatherService.this, "data", "DATA_KEY_PLACEHOLDER");
            // The temperature is stored as a rounded whole °F, for example 71.6 becomes 72; the
            // face shows that as 22° after conversion.
            pelteraData.putInt("currentTemp", result[0]);
            pelteraData.putInt("weatherCondition", result[1]);
            // Written last, after the weather values, so a reader that waits for this timestamp,
            // as Start does, finds both values already stored.
            pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
            // Redraws the placed widgets at once, so the new weather appears without waiting for
            // the next minute tick.
            Utils.updateWidgets(WeatherService.this, getSharedPreferences("CarbonFiber_Prefs", Context.MODE_PRIVATE));
        }
    }
}
