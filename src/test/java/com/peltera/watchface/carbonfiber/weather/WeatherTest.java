/*
 * Tests weather fetching end to end against a local HTTP server started for each test, whose
 * answers come from a temporary text file. setUp points the app's weatherUrl preference at that
 * server and makes AsyncTasks run inline. The tests then simulate a location, run WeatherService
 * from the intents the app queued, and read the results from PelteraData, the shared preferences
 * and the large widget's drawn bitmap. Further tests cover the repeating fetch alarm, the failure
 * paths that must leave stored weather untouched, and the condition-code and capitalization
 * helpers.
 */
package com.peltera.watchface.carbonfiber.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import com.peltera.watchface.carbonfiber.R;
import com.peltera.watchface.carbonfiber.utils.PelteraData;
import com.peltera.watchface.carbonfiber.utils.Utils;
import com.peltera.watchface.carbonfiber.weather.OpenWeather.ConvertCondition;
import com.peltera.watchface.carbonfiber.weather.OpenWeather.StringFormater;
import com.peltera.watchface.carbonfiber.widgets.ClockWidgetLarge;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private Application app;
    private SharedPreferences sharedPrefs;
    private PelteraData pelteraData;
    /**
     * Holds the served conditions; each test writes it before a fetch, and tearDown deletes it.
     */
    private File conditions;
    /**
     * Started on port 0 so the system picks a free port, which pointAt then reads back.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sharedPrefs = app.getSharedPreferences("CarbonFiber_Prefs", 0);
        pelteraData = new PelteraData(app, "data", "DATA_KEY_PLACEHOLDER");
        conditions = File.createTempFile("conditions", ".txt");
        server = WeatherServer.start(conditions.toPath(), 0);
        pointAt(server);
        // With AsyncTasks run on the calling thread, a fetch finishes inside
        // runStartedWeatherService.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // A zero delay closes the server without waiting for open exchanges.
        server.stop(0);
        conditions.delete();
    }

    /**
     * Writes the server's actual port into the weatherUrl preference; the malformed-answer check
     * calls this again to send the app to a second server.
     */
    private void pointAt(HttpServer server) {
        sharedPrefs.edit().putString("weatherUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather").commit();
    }

    private void setLocation() {
        // Grants both location permissions first, then feeds the location manager a network fix
        // stamped with the current time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.2);
        location.setLongitude(16.4);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Runs the weather service with the intent the app last started it with, as Android would. */
    private void runStartedWeatherService() {
        Intent intent;
        // Drains the started-service queue: intents for any other service are dropped, and each
        // WeatherService intent is run with flags 0 and start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(WeatherService.class.getName())) {
                Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
            }
        }
        // Runs the work the service posted to the main looper before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void servedWeatherIsStoredAndShownByThePlacedWidget() throws Exception {
        // The served answer is condition code 501 at 22 °C.
        Files.writeString(conditions.toPath(), "501 22");
        setLocation();
        sharedPrefs.edit().putBoolean("isWeatherSwitch", true).commit();
        // Places a large widget so its bitmap can be checked for the rain icon after the fetch.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidgetLarge.class, R.layout.clock_widget_large);
        runStartedWeatherService();

        // The temperature is stored in Fahrenheit: 22 × 9 / 5 + 32 = 71.6, kept as 72.
        assertEquals("22 °C served as °F", 72, pelteraData.getInt("currentTemp", 0));
        assertEquals(ConvertCondition.ConvertConditionResult(501), pelteraData.getInt("weatherCondition", -1));
        assertTrue(System.currentTimeMillis() - pelteraData.getLong("weatherLastChecked", 0) < 60000);
        // With isCelciusRadio not yet set, the displayed text is the Celsius value.
        assertEquals("22°", sharedPrefs.getString("temp", null));
        ImageView imageView = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.widgetImage);
        String shown = shadowOf(((BitmapDrawable) imageView.getDrawable()).getBitmap()).getDescription();
        assertTrue(shown.contains("drawable/weather_rain "));

        // Turning Celsius off and refreshing the widgets rewrites the temp text from the stored
        // 72.
        sharedPrefs.edit().putBoolean("isCelciusRadio", false).commit();
        Utils.updateWidgets(app, sharedPrefs);
        assertEquals("72°", sharedPrefs.getString("temp", null));
    }

    @Test
    public void noLocationAFailedOrMalformedAnswerOrARecentCheckLeaveTheStoredWeather() throws Exception {
        // 50 is the marker each step checks; any step that stored weather would overwrite it.
        pelteraData.putInt("currentTemp", 50);
        Files.writeString(conditions.toPath(), "800 30");
        // No location has been simulated yet, so this start must not store anything.
        Utils.weatherServiceAction(app, "Start", true);
        runStartedWeatherService();
        assertEquals("no location", 50, pelteraData.getInt("currentTemp", 0));

        setLocation();
        // A location now exists, yet this start with false still leaves 50, which the assertion
        // attributes to a recent check.
        Utils.weatherServiceAction(app, "Start", false);
        runStartedWeatherService();
        assertEquals("checked recently", 50, pelteraData.getInt("currentTemp", 0));

        // With this file content the fetch must fail and store nothing.
        Files.writeString(conditions.toPath(), "unreadable");
        Utils.weatherServiceAction(app, "Start", true);
        runStartedWeatherService();
        assertEquals("failed answer", 50, pelteraData.getInt("currentTemp", 0));

        // A second server on the loopback address answers every path with 200 and a JSON body
        // whose weather array is empty.
        HttpServer malformed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        malformed.createContext("/", exchange -> {
            byte[] body = "{\"weather\":[]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        malformed.start();
        pointAt(malformed);
        Utils.weatherServiceAction(app, "Start", true);
        runStartedWeatherService();
        assertEquals("malformed answer", 50, pelteraData.getInt("currentTemp", 0));

        // The preference still names the stopped server's port, so this fetch finds nothing
        // listening.
        malformed.stop(0);
        Utils.weatherServiceAction(app, "Start", true);
        runStartedWeatherService();
        assertEquals("server down", 50, pelteraData.getInt("currentTemp", 0));
        // weatherCondition still reads as the default -1, so no step in this test wrote it.
        assertEquals(-1, pelteraData.getInt("weatherCondition", -1));
    }

    @Test
    public void startSetsTheRepeatingAlarmThatStartsAFetchAndCancelRemovesIt() {
        Utils.weatherServiceAction(app, "Start", false);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 2700000 ms is a repeat interval of 45 minutes.
        assertEquals(2700000L, alarm.getIntervalMs());
        // The alarm's intent targets WeatherService with EXTRA_TIME_TO_CHECK set to true, even
        // though the start passed false.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WeatherService.class.getName(), fired.getComponent().getClassName());
        assertTrue(fired.getBooleanExtra(WeatherService.EXTRA_TIME_TO_CHECK, false));

        Utils.cancelWeatherAlarm(app);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void conditionCodesAndCapitalization() {
        // Codes inside one group map to a single value; for example, 200 and 232 both give 4.
        assertEquals(4, ConvertCondition.ConvertConditionResult(200));
        assertEquals(4, ConvertCondition.ConvertConditionResult(232));
        assertEquals(10, ConvertCondition.ConvertConditionResult(511));
        assertEquals(41, ConvertCondition.ConvertConditionResult(602));
        assertEquals(15, ConvertCondition.ConvertConditionResult(741));
        assertEquals(32, ConvertCondition.ConvertConditionResult(800));
        assertEquals(44, ConvertCondition.ConvertConditionResult(804));
        assertEquals(2, ConvertCondition.ConvertConditionResult(962));
        // Codes between or beyond the mapped ranges, and -1, all give 3200.
        for (int gap : new int[] {199, 233, 603, 772, 805, 907, 963, -1}) {
            assertEquals(3200, ConvertCondition.ConvertConditionResult(gap));
        }

        assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
        assertEquals("", StringFormater.capitalize(""));
        // Input that starts with a space yields an empty string.
        assertEquals("", StringFormater.capitalize(" leading space"));
    }
}
