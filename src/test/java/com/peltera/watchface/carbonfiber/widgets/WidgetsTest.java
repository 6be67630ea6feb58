/*
 * Checks the home-screen clock widgets under Robolectric. Placing a widget records it as active in
 * the shared preferences and starts the refresh service; with weather on, it also starts the
 * weather service and its alarm. Each widget draws the face inside a chosen frame, and disabling
 * it stops those services only once no other widget still needs them. The helpers read a widget's
 * drawn bitmap and the next started or stopped service from Robolectric's shadows. Further tests
 * cover the refresh service's battery and per-minute redraws, and the small rules in Utils and
 * DateFormatter that the widgets rely on.
 */
package com.peltera.watchface.carbonfiber.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.widget.ImageView;

import com.peltera.watchface.carbonfiber.R;
import com.peltera.watchface.carbonfiber.utils.DateFormatter;
import com.peltera.watchface.carbonfiber.utils.PelteraData;
import com.peltera.watchface.carbonfiber.utils.Utils;
import com.peltera.watchface.carbonfiber.weather.WeatherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Application app;
    private SharedPreferences sharedPrefs;
    /**
     * Shadow of the widget manager, used to place widgets, fetch their views and reach their
     * providers.
     */
    private ShadowAppWidgetManager widgets;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sharedPrefs = app.getSharedPreferences("CarbonFiber_Prefs", 0);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        shadowApp = shadowOf(app);
    }

    /**
     * Reads the bitmap in the widgetImage view of the widget's current views; a redraw replaces
     * it, so callers compare identities.
     */
    private Bitmap shownBitmap(int widgetId) {
        ImageView imageView = widgets.getViewFor(widgetId).findViewById(R.id.widgetImage);
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    /**
     * Takes the next intent from the started or the stopped queue, so each call consumes one
     * entry, and returns null once that queue is empty.
     */
    private String nextService(boolean started) {
        Intent intent = started ? shadowApp.getNextStartedService() : shadowApp.getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void largeWidgetShowsTheFaceInItsFrameAndStopsTheServicesWhenRemoved() {
        // widgetImage 3 selects the frame checked below, and the weather switch makes placing the
        // widget start WeatherService and its alarm.
        sharedPrefs.edit().putInt("widgetImage", 3).putBoolean("isWeatherSwitch", true).commit();
        int widgetId = widgets.createWidget(ClockWidgetLarge.class, R.layout.clock_widget_large);

        assertTrue(sharedPrefs.getBoolean("isLargeWidgetActive", false));
        // The services start in this order: RefreshService first, then WeatherService.
        assertEquals(RefreshService.class.getName(), nextService(true));
        assertEquals(WeatherService.class.getName(), nextService(true));
        assertTrue(shadowOf(app.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm() != null);
        String shown = shadowOf(shownBitmap(widgetId)).getDescription();
        // a 400 px face (560 px with its frame), hands drawn, inside the frame widgetImage 3 names
        assertTrue(shown.startsWith("Bitmap (560 x 560)\nBitmap (400 x 400)"));
        assertTrue(shown.contains("drawable/watch_hand_hour "));
        assertTrue(shown.contains("drawable/widget_armani_1 scaled to 592 x 592"));

        // Calls onDisabled directly, as happens when the last large widget is removed.
        widgets.getAppWidgetProviderFor(widgetId).onDisabled(app);
        assertFalse(sharedPrefs.getBoolean("isLargeWidgetActive", true));
        // Both services are stopped in the order they were started, and the alarm is cancelled.
        assertEquals(RefreshService.class.getName(), nextService(false));
        assertEquals(WeatherService.class.getName(), nextService(false));
        assertNull(shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void smallWidgetShowsASmallerFaceAndRemovingItKeepsTheServicesForTheLargeOne() {
        int largeId = widgets.createWidget(ClockWidgetLarge.class, R.layout.clock_widget_large);
        int smallId = widgets.createWidget(ClockWidgetSmall.class, R.layout.clock_widget_small);

        assertTrue(sharedPrefs.getBoolean("isSmallWidgetActive", false));
        // The small face is 300 px in a 420 px bitmap, the same ratio as 400 in 560 for the large
        // one; with widgetImage unset, the huawei frame is drawn.
        assertTrue(shadowOf(shownBitmap(smallId)).getDescription().startsWith("Bitmap (420 x 420)\nBitmap (300 x 300)"));
        assertTrue(shadowOf(shownBitmap(smallId)).getDescription().contains("drawable/widget_huawei "));

        shadowApp.clearStartedServices();
        widgets.getAppWidgetProviderFor(smallId).onDisabled(app);
        assertFalse(sharedPrefs.getBoolean("isSmallWidgetActive", true));
        // With the large widget still active, removing the small one stops no service.
        assertNull("the large widget still needs the refresh service", nextService(false));

        widgets.getAppWidgetProviderFor(largeId).onDisabled(app);
        // Removing the last widget then stops RefreshService.
        assertEquals(RefreshService.class.getName(), nextService(false));
    }

    @Test
    public void refreshServiceStoresThePhoneBatteryAndRedrawsTheWidgetsUntilDestroyed() {
        sharedPrefs.edit().putBoolean("isPhoneSwitch", true).commit();
        int widgetId = widgets.createWidget(ClockWidgetSmall.class, R.layout.clock_widget_small);
        Bitmap before = shownBitmap(widgetId);
        // A sticky battery broadcast of level 57 on scale 100 is in place before the service is
        // created, so it can be read at creation.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));

        ServiceController<RefreshService> service = Robolectric.buildService(RefreshService.class).create();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // With the phone switch on, 57 out of 100 is stored as the text "57%".
        assertEquals("57%", sharedPrefs.getString("phoneBattery", null));
        Bitmap afterBattery = shownBitmap(widgetId);
        // assertNotSame checks identity, which shows the widget got a newly drawn bitmap.
        assertNotSame(before, afterBattery);

        // ACTION_TIME_TICK is the per-minute system broadcast, and the service redraws the widget
        // on it.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNotSame("redrawn each minute", afterBattery, shownBitmap(widgetId));

        service.destroy();
        // After destroy, no receiver for the tick broadcast remains registered.
        assertTrue(shadowApp.getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).isEmpty());
    }

    @Test
    public void rulesTheWidgetsRestOn() {
        // With no widget flags stored, the face counts as inactive; one active small widget is
        // enough to make it active.
        assertFalse(Utils.isFaceActive(sharedPrefs));
        sharedPrefs.edit().putBoolean("isSmallWidgetActive", true).commit();
        assertTrue(Utils.isFaceActive(sharedPrefs));

        PelteraData pelteraData = new PelteraData(app, "data", "DATA_KEY_PLACEHOLDER");
        // timeToCheck is true when nothing is stored, false one minute after a check, and true
        // once the full 2700000 ms interval has passed.
        assertTrue("nothing stored", Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
        pelteraData.putLong("weatherLastChecked", System.currentTimeMillis() - 60000L);
        assertFalse(Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
        pelteraData.putLong("weatherLastChecked", System.currentTimeMillis() - 2700000L);
        assertTrue(Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));

        Date today = new Date();
        String expected = new SimpleDateFormat("EEEE", Locale.getDefault()).format(today) + " "
                + new SimpleDateFormat("MMM, d", Locale.getDefault()).format(today);
        // (1, 2, false) yields one string made of the full weekday and the "MMM, d" date, both in
        // the default locale.
        assertEquals(expected, new DateFormatter(1, 2, false).getDateStringArray()[0]);
        assertEquals("an unknown format falls back to 2", expected, new DateFormatter(1, 9, false).getDateStringArray()[0]);
        // (2, 2, true) splits the date into two strings: the short weekday, then the same "MMM, d"
        // date.
        String[] twoLines = new DateFormatter(2, 2, true).getDateStringArray();
        assertEquals(new SimpleDateFormat("EEE", Locale.getDefault()).format(today), twoLines[0]);
        assertEquals(new SimpleDateFormat("MMM, d", Locale.getDefault()).format(today), twoLines[1]);
    }
}
