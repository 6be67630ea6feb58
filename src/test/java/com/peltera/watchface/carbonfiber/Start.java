/*
 * Plays the host for a full run of the app under Robolectric and saves each surface it shows as a
 * PNG under target/. It first writes the system properties named pref.* into the app's settings,
 * puts a location and a battery level in place, and places one large and one small widget. Then it
 * runs every service the app has started and waits for the weather to arrive when the weather
 * switch is on. After that it saves both widget images, a preview screen and a 720 by 1280
 * wallpaper frame, in that order.
 */
package com.peltera.watchface.carbonfiber;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.carbonfiber.utils.PelteraData;
import com.peltera.watchface.carbonfiber.watchface.BitmapSurfaceHolder;
import com.peltera.watchface.carbonfiber.watchface.WatchFaceWallpaperService;
import com.peltera.watchface.carbonfiber.watchface.WatchPreviewActivity;
import com.peltera.watchface.carbonfiber.widgets.ClockWidgetLarge;
import com.peltera.watchface.carbonfiber.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;

/**
 * Runs the app with Robolectric as its host: README's start command, `mvn -q test -Dtest=Start`.
 * It does the host's part only (settings, location, battery, placing widgets, starting the services
 * the app asks for, a wallpaper surface) and writes what each part shows under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // The settings are written before anything of the app runs, so every part reads them on
        // its first start.
        SharedPreferences.Editor settings = app.getSharedPreferences("CarbonFiber_Prefs", 0).edit();
        // For example -Dpref.isWeatherSwitch=true stores the boolean isWeatherSwitch,
        // -Dpref.updateTime=40 stores an int, and any other value is stored as a string.
        for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
            String key = property.getKey().toString();
            String value = property.getValue().toString();
            if (!key.startsWith("pref.")) {
                continue;
            }
            // Only the exact lowercase words true and false become booleans.
            if (value.equals("true") || value.equals("false")) {
                settings.putBoolean(key.substring(5), Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                settings.putInt(key.substring(5), Integer.parseInt(value));
            } else {
                settings.putString(key.substring(5), value);
            }
        }
        settings.commit();
        // The location property is "lat,lon" in decimal degrees.
        String[] latLon = System.getProperty("location", "48.21,16.37").split(",");
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(Double.parseDouble(latLon[0]));
        location.setLongitude(Double.parseDouble(latLon[1]));
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        // Without the permission, WeatherService's lookup raises a SecurityException and it
        // fetches nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Becomes the network provider's last known location, which is what WeatherService reads.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Sent before any service runs. Because the broadcast is sticky, a receiver registered
        // later for battery changes gets it at once: 76 on a scale of 100 is stored as "76%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 76).putExtra(BatteryManager.EXTRA_SCALE, 100));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each createWidget returns the id that getViewFor uses below to read that widget's image.
        int large = widgets.createWidget(ClockWidgetLarge.class, R.layout.clock_widget_large);
        int small = widgets.createWidget(ClockWidgetSmall.class, R.layout.clock_widget_small);
        // Must run after the widgets are placed, so the services see them as active and draw into
        // them.
        runStartedServices();
        PelteraData pelteraData = new PelteraData(app, "data", "DATA_KEY_PLACEHOLDER");
        // Waits only while the weather switch is on and no check has been stored yet: at most 500
        // rounds, each sleeping 5 ms and advancing the looper by 10 ms. If the fetch fails the
        // loop runs out, and the images are saved without weather.
        for (int i = 0; i < 500 && app.getSharedPreferences("CarbonFiber_Prefs", 0).getBoolean("isWeatherSwitch", false)
                && pelteraData.getLong("weatherLastChecked", 0) == 0; i++) {
            runLooper(10);
        }
        write("widget-large", ((ImageView) widgets.getViewFor(large).findViewById(R.id.widgetImage)).getDrawable());
        write("widget-small", ((ImageView) widgets.getViewFor(small).findViewById(R.id.widgetImage)).getDrawable());

        // setup() takes the activity through create, start and resume, so the preview's refresh is
        // running.
        ImageView preview = Robolectric.buildActivity(WatchPreviewActivity.class).setup().get().findViewById(R.id.previewImage);
        // Waits for the first frame, up to 1000 rounds, and then lets the looper run one more
        // second of frames before the image is saved.
        for (int i = 0; i < 1000 && preview.getDrawable() == null; i++) {
            runLooper(10);
        }
        runLooper(1000);
        write("preview", preview.getDrawable());

        BitmapSurfaceHolder wallpaper = new BitmapSurfaceHolder(720, 1280);
        // The engine is never made visible here, so it draws exactly one frame and posts no
        // follow-up. That frame is 720 × 0.6 = 432 pixels wide, on a black surface.
        Robolectric.setupService(WatchFaceWallpaperService.class).onCreateEngine()
                .onSurfaceChanged(wallpaper, PixelFormat.RGBA_8888, 720, 1280);
        write("wallpaper", new BitmapDrawable(app.getResources(), wallpaper.surface));
    }

    /** Lets the app's background work finish and its main-thread messages run for ms. */
    private static void runLooper(long ms) throws InterruptedException {
        // Real time for the background threads, such as the weather fetch, to make progress;
        // idleFor then advances the main looper's clock and runs the messages that have come due.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The services the app started, run as Android runs them. */
    private void runStartedServices() {
        // Drains the queue until it is empty, so a service started by another service during this
        // loop is run as well.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends android.app.Service> service =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
                // Each intent gets a fresh service instance, with onCreate and then onStartCommand
                // called with flags 0 and start id 1.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A started component whose class cannot be loaded ends the run.
                throw new IllegalStateException(e);
            }
        }
    }

    private static void write(String name, Drawable shown) throws IOException {
        File file = new File("target/" + name + ".png");
        // Every shown drawable is expected to be a BitmapDrawable; for PNG, the quality value 100
        // has no effect, since PNG is lossless.
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((BitmapDrawable) shown).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Prints the absolute path, so the images can be found from wherever Maven was started.
        System.out.println(name + ": " + file.getAbsolutePath());
    }
}
