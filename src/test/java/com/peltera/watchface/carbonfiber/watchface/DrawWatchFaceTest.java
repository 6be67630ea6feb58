/*
 * Tests DrawWatchFace through the same calls the app uses. A widget face is built with
 * createWatchWidget at size 400, and a preview face with createWatch, with the main looper idled
 * afterwards. Each frame's output is read from the shadow of the face's private canvas. drawn
 * keeps only what one action adds there, as the bitmap description plus one "text=… color=…" line
 * per text. The assertions then search that string for drawable names, texts, positions and
 * rotations. Settings go through the app's CarbonFiber_Prefs, and weather goes through
 * PelteraData, so each test sets them before building the face or between frames.
 */
package com.peltera.watchface.carbonfiber.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.carbonfiber.utils.DateFormatter;
import com.peltera.watchface.carbonfiber.utils.PelteraData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The face's jobs, through DrawWatchFace as the app creates it: createWatchWidget for a widget,
 * createWatch for the preview. What a frame draws is read off the face's canvas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h640dp")
public class DrawWatchFaceTest {

    private Application app;
    private SharedPreferences sharedPrefs;
    /**
     * Saved before any test changes the default zone, so tearDown can restore it.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sharedPrefs = app.getSharedPreferences("CarbonFiber_Prefs", 0);
        // AsyncTasks run inline on the calling thread, so a face's background setup has finished
        // by the time createWatch or createWatchWidget returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Restores the zone changed by the time-zone tests, so later tests and the date strings
        // they compare are computed in the device zone.
        TimeZone.setDefault(deviceZone);
    }

    private DrawWatchFace widget() {
        // Widget mode at size 400, as Utils.updateWidget builds it; its widget image is 400 × 1.4
        // = 560 pixels wide.
        DrawWatchFace face = new DrawWatchFace(app, null, true, 400);
        face.createWatchWidget();
        return face;
    }

    private DrawWatchFace preview() {
        DrawWatchFace face = new DrawWatchFace(app, new ImageView(app), false, 400);
        face.createWatch();
        // Runs whatever createWatch posted to the main looper, so the preview is ready before the
        // first frame.
        ShadowLooper.idleMainLooper();
        return face;
    }

    private static Object field(DrawWatchFace face, String name) {
        try {
            // Reads a private field by name. A renamed field fails with an AssertionError, so
            // these names must follow DrawWatchFace.
            java.lang.reflect.Field field = DrawWatchFace.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(face);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static ShadowCanvas canvasOf(DrawWatchFace face) {
        return shadowOf((Canvas) field(face, "canvas"));
    }

    /** The bitmaps (with their places) and texts (with their colours) that what draws adds. */
    private static String drawn(DrawWatchFace face, Runnable draw) {
        ShadowCanvas canvas = canvasOf(face);
        // The description only grows and the text history only adds entries, so the current length
        // and count mark where this draw starts.
        int bitmaps = canvas.getDescription().length();
        int texts = canvas.getTextHistoryCount();
        draw.run();
        StringBuilder frame = new StringBuilder(canvas.getDescription().substring(bitmaps));
        for (int i = texts; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
            // The text is followed by a space before color=, so a search such as "text=57% "
            // matches that whole text and not just a prefix of a longer one.
            frame.append("\ntext=").append(text.text).append(" color=").append(Integer.toHexString(text.paint.getColor()));
        }
        return frame.toString();
    }

    private static String frame(DrawWatchFace face) {
        return drawn(face, face::onDraw);
    }

    private static int plateX(String frame, String plate) {
        // Takes the x of the first watch_bg_<plate> bitmap in the frame. Integer.MIN_VALUE means
        // the plate was not drawn.
        Matcher matcher = Pattern.compile("watch_bg_" + plate + " scaled to \\d+ x \\d+ with filter true at \\((-?\\d+),").matcher(frame);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : Integer.MIN_VALUE;
    }

    private static String digitalTime(TimeZone zone, boolean army) {
        Calendar now = Calendar.getInstance(zone);
        // In 12-hour form, HOUR 0 shows as 12 and the hour is not padded: 00:05 gives "12:05",
        // 9:07 gives "9:07". The army form is padded: "00:05".
        String hour = army ? String.format("%02d", now.get(Calendar.HOUR_OF_DAY))
                : String.valueOf(now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR));
        return hour + ":" + String.format("%02d", now.get(Calendar.MINUTE));
    }

    /** A frame drawn between two readings of the clock shows one of them. */
    private static void assertShowsTime(DrawWatchFace face, TimeZone zone, boolean army) {
        String before = digitalTime(zone, army);
        String frame = frame(face);
        String after = digitalTime(zone, army);
        // Both readings are accepted, so a minute that changes during the frame still passes.
        assertTrue(frame, frame.contains("text=" + before + " ") || frame.contains("text=" + after + " "));
    }

    private static int handRotation(String frame, String hand) {
        // The lazy .*? takes the first rotate= after that hand's bitmap. Rotations are whole
        // degrees.
        Matcher matcher = Pattern.compile("watch_hand_" + hand + " scaled.*?rotate=(\\d+)").matcher(frame);
        assertTrue(frame, matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    public void widgetIsBuiltFromTheResourcesAndReturnsItsBitmap() {
        DrawWatchFace face = widget();
        Bitmap widgetBitmap = face.getWidgetBitmap();

        // 400 × 1.4 = 560.
        assertEquals(560, widgetBitmap.getWidth());
        String shown = shadowOf(widgetBitmap).getDescription();
        // Each name ends in a space, so watch_bg_date does not also match longer names that start
        // with it.
        for (String part : new String[] {"watch_bg_background ", "watch_bg_digital ", "watch_bg_date ", "watch_hand_minute ",
                "watch_hand_center ", "watch_bg_mask ", "widget_huawei "}) {
            assertTrue(part, shown.contains("drawable/" + part));
        }

        // The same widget-mode face, built with createWatch instead, must also end up with a
        // 560-pixel widget image once the looper has run.
        DrawWatchFace setUpInTheBackground = new DrawWatchFace(app, null, true, 400);
        setUpInTheBackground.createWatch();
        ShadowLooper.idleMainLooper();
        assertEquals(560, setUpInTheBackground.getWidgetBitmap().getWidth());
    }

    @SuppressWarnings("unchecked")
    private static float watchPlateX(DrawWatchFace face) {
        face.onDraw();
        // Reads the x centre that the frame just drawn gave the watch slot.
        return ((android.util.SparseArray<Float>) field(face, "compXCenterArray")).get(DrawWatchFace.COMPLICATION_WATCH);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void switchesSlideThePlatesWhenAnimated() {
        // Turned on before the face is built, so the plates move by steps instead of jumping.
        sharedPrefs.edit().putBoolean("isAnimated", true).commit();
        DrawWatchFace face = preview();
        // the settings screen turns the watch battery on
        sharedPrefs.edit().putBoolean("isWatchSwitch", true).putBoolean("isWatchSwitchTemp", true).commit();
        float first = watchPlateX(face);
        float second = watchPlateX(face);
        float x = second;
        // 200 frames are enough for the plate to come to rest.
        for (int frames = 0; frames < 200; frames++) {
            x = watchPlateX(face);
        }
        assertTrue("starts off the left edge", first < 0);
        assertEquals("one step a frame", 4f, second - first, 0.01f);
        // 400 × 0.244 = 97.6.
        assertEquals("rests at 0.244 of the width", 400 * 0.244f, x, 0.01f);

        // Clearing only the requested state makes the plate slide back out.
        sharedPrefs.edit().putBoolean("isWatchSwitchTemp", false).commit();
        assertTrue("slides out", watchPlateX(face) < x);
        // Stops as soon as the face clears isWatchSwitch, with at most 200 frames.
        for (int frames = 0; frames < 200 && sharedPrefs.getBoolean("isWatchSwitch", false); frames++) {
            x = Math.min(x, watchPlateX(face));
        }
        assertTrue("past the left edge", x < 0);
        assertFalse("cleared once out", sharedPrefs.getBoolean("isWatchSwitch", true));
    }

    @Test
    public void switchesJumpInWidgetsAndTheirStatesAreStored() {
        sharedPrefs.edit().putBoolean("isAnimated", true).commit();
        // In widget mode a switch change shows in the next frame, even when animation is on.
        DrawWatchFace face = widget();
        assertTrue(frame(face).contains("watch_bg_date "));

        // Turning the date off and steps on together checks that both requested states are copied
        // into the stored switches.
        sharedPrefs.edit().putBoolean("isDateSwitchTemp", false).putBoolean("isStepSwitchTemp", true).commit();
        String frame = frame(face);
        assertFalse(frame.contains("watch_bg_date "));
        assertFalse(sharedPrefs.getBoolean("isDateSwitch", true));
        assertTrue(sharedPrefs.getBoolean("isStepSwitch", false));
        // 302.4 − 35.52 = 266.88, truncated to 266: the rest position, reached in a single frame.
        assertEquals("at rest at once", (int) (400 * 0.756f - 84 * 0.422866f), plateX(frame, "weather_top"));
    }

    @Test
    public void builtInComplicationsShowTimeDateBatteriesWeatherAndSteps() {
        // Both battery texts are stored strings, while the steps and the date format are ints.
        // Date format 3 selects "d MMM".
        sharedPrefs.edit().putBoolean("isWatchSwitch", true).putBoolean("isPhoneSwitch", true)
                .putString("watchBattery", "80%").putString("phoneBattery", "57%")
                .putBoolean("isWeatherSwitch", true).putBoolean("isStepSwitch", true).putInt("stepsTotal", 12345)
                .putInt("dateFormat", 3).commit();
        PelteraData pelteraData = new PelteraData(app, "data", "DATA_KEY_PLACEHOLDER");
        // 72 °F, which the frame must show as 22°, as (72 − 32) × 5 / 9 = 22.2 rounds to 22.
        pelteraData.putInt("currentTemp", 72);
        // Code 32 maps to the weather_clear icon in WeatherIcons.
        pelteraData.putInt("weatherCondition", 32);
        DrawWatchFace face = widget();

        String frame = frame(face);
        // 12345 is shown with a grouping comma. The expected date comes from DateFormatter with
        // one line and format 3, so it follows the device locale.
        for (String text : new String[] {"80%", "57%", "22°", "12,345", new DateFormatter(1, 3, false).getDateStringArray()[0]}) {
            assertTrue(text, frame.contains("text=" + text + " "));
        }
        assertTrue(frame.contains("drawable/weather_clear "));
        // Without isArmyTimeSwitch the time is in 12-hour form with an AM or PM text.
        assertTrue(frame.contains("text=AM ") || frame.contains("text=PM "));
        assertShowsTime(face, TimeZone.getDefault(), false);

        sharedPrefs.edit().putBoolean("isArmyTimeSwitch", true).commit();
        // (?s) lets .* run across the frame's line breaks, so no AM or PM text may appear anywhere
        // in the frame.
        assertFalse(frame(face).matches("(?s).*text=[AP]M .*"));
        assertShowsTime(face, TimeZone.getDefault(), true);

        // Turning off only the watch battery hides its text, while the phone battery stays.
        sharedPrefs.edit().putBoolean("isWatchSwitch", false).commit();
        frame = frame(face);
        assertFalse(frame.contains("text=80% "));
        assertTrue(frame.contains("text=57% "));
    }

    @Test
    public void previewShowsTheSeconds() {
        DrawWatchFace face = preview();
        // Seconds are read before and after the frame, so a second that changes during drawing
        // still passes.
        String before = String.format("%02d", Calendar.getInstance().get(Calendar.SECOND));
        String frame = frame(face);
        String after = String.format("%02d", Calendar.getInstance().get(Calendar.SECOND));
        assertTrue(frame, frame.contains("text=" + before + " ") || frame.contains("text=" + after + " "));
    }

    @Test
    public void thirdPartyRecordsDrawTheirLayouts() throws Exception {
        // The face loads a third-party slot's image from this folder, as
        // CarbonFiber_COMPLICATION_<slot>_icon.png.
        File icons = new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/icons");
        icons.mkdirs();
        for (String slot : new String[] {"WATCH", "STEP"}) {
            // Any PNG will do, since the checks below look only at the name and the scaled size.
            Files.copy(Paths.get("src/main/res/drawable-nodpi/weather_snow.png"),
                    new File(icons, "CarbonFiber_COMPLICATION_" + slot + "_icon.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Each record is underscore-separated. The first field says whether the slot draws an
        // image, and the second gives a type, or the text when there is no image. The digital
        // record splits into Hello and World.
        sharedPrefs.edit()
                .putBoolean("isThirdPartyCompDigital", true).putString("COMPLICATION_DIGITAL_DATA", "false_Hello_World_-1_-1_-1_false")
                .putBoolean("isThirdPartyCompDate", true).putString("COMPLICATION_DATE_DATA", "false_Partly cloudy today_x_-1_-1_-1_true")
                .putBoolean("isThirdPartyCompWatch", true).putString("COMPLICATION_WATCH_DATA", "true_TYPE-ICON_x_-1_-1_-1_false")
                .putBoolean("isThirdPartyCompStep", true).putString("COMPLICATION_STEP_DATA", "true_TYPE-SMALL-IMAGE_1_-1_-1_-1_false")
                .commit();
        DrawWatchFace face = widget();

        String frame = frame(face);
        assertTrue(frame.contains("text=Hello ") && frame.contains("text=World "));
        // "Partly cloudy today" is 19 characters, so it fits on one line of the date slot.
        assertTrue("the date slot takes 20 characters a line", frame.contains("text=Partly cloudy today "));
        assertTrue("icon, 1.5 slot heights", frame.matches("(?s).*CarbonFiber_COMPLICATION_WATCH_icon.png scaled to 45 x 45.*"));
        // 400 × 0.19 = 76.
        assertTrue("small image, 0.19 of the width", frame.matches("(?s).*CarbonFiber_COMPLICATION_STEP_icon.png scaled to 76 x 76.*"));

        sharedPrefs.edit().putString("COMPLICATION_WATCH_DATA", "false_Partly cloudy today_x_-1_-1_-1_true")
                .putString("COMPLICATION_STEP_DATA", "true_TYPE-ICON_x").commit();
        frame = frame(face);
        // In the watch slot the same 19-character text breaks into one word per line.
        assertTrue("other slots take 9", frame.contains("text=Partly ") && frame.contains("text=cloudy ") && frame.contains("text=today "));
        assertFalse("fewer than 7 fields draw nothing", frame.contains("watch_bg_weather_top") || frame.contains("STEP_icon"));

        sharedPrefs.edit().putString("COMPLICATION_WATCH_DATA", "false_Low_battery_x_-1_-1_-1_false")
                .putString("COMPLICATION_STEP_DATA", "false_Daily_goal_x_-1_-1_-1_false").commit();
        frame = frame(face);
        assertTrue("an underscore in the text shifts the fields", frame.contains("text=Low ") && frame.contains("text=Daily "));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rangedValueRecordDrawsItsArcOverTheRing() {
        sharedPrefs.edit().putBoolean("isThirdPartyCompWatch", true)
                .putString("COMPLICATION_WATCH_DATA", "false_50_Battery_50_0_100_false").commit();
        Bitmap shown = widget().getWidgetBitmap();
        // the watch slot's ring: centre (97.6, 200) on the face, radius 0.45 slot widths; the face at (80, 80)
        double radius = 400 * 0.1807952 * 0.45;
        // y grows downward, so 45° is below and to the right of the ring's centre, on the red
        // value arc. 135° is below and to the left, where only the pale ring shows.
        int value = pixelAt(shown, 97.6 + 80, 280, radius, 45);
        int ring = pixelAt(shown, 97.6 + 80, 280, radius, 135);
        assertTrue(Integer.toHexString(value), Color.red(value) > 200 && Color.green(value) < 90);
        assertTrue(Integer.toHexString(ring), Color.red(ring) > 220 && Color.green(ring) > 220 && Color.blue(ring) > 220);
    }

    private static int pixelAt(Bitmap bitmap, double x, double y, double radius, double degrees) {
        // Screen angle: 0° points right and angles turn clockwise, because the bitmap's y axis
        // points down.
        return bitmap.getPixel((int) Math.round(x + radius * Math.cos(Math.toRadians(degrees))),
                (int) Math.round(y + radius * Math.sin(Math.toRadians(degrees))));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void themeColoursTintTheLayersAndTheGreyModeClearsThem() {
        // A green numbers colour, so the tint can be told apart from the white the grey mode
        // gives.
        sharedPrefs.edit().putInt("numberColorPicker", 0xFF00C853).commit();
        DrawWatchFace face = widget();
        // the numbers ring, radius 169 of 400, at 45 degrees
        int numbers = face.getWidgetBitmap().getPixel(80 + 319, 80 + 80);
        assertTrue(Integer.toHexString(numbers), Color.green(numbers) > 150 && Color.red(numbers) < 60);

        // screenMode 2 in ambient drops the tint, so the same pixel turns near white.
        sharedPrefs.edit().putBoolean("inAmbientMode", true).putInt("screenMode", 2).commit();
        face.onDraw();
        numbers = face.getWidgetBitmap().getPixel(80 + 319, 80 + 80);
        assertTrue(Integer.toHexString(numbers), Color.red(numbers) > 220 && Color.green(numbers) > 220);
    }

    @Test
    public void setupOptionsColourThePaints() {
        DrawWatchFace face = preview();
        // The options are applied to the built face directly, with no preferences in between.
        face.setupOptions(DrawWatchFace.TEXT_COLOR, 0xFF00FF00);
        face.setupOptions(DrawWatchFace.SECONDS_COLOR, 0xFFFF0000);
        face.setupOptions(DrawWatchFace.HIGHLIGHT_COLOR, 0xFF0000FF);
        String frame = frame(face);
        // The date is expected in format 2, "MMM, d", as one line in the text colour.
        assertTrue(frame, frame.contains(new DateFormatter(1, 2, false).getDateStringArray()[0] + " color=ff00ff00"));
        // The seconds are two digits, drawn in the seconds colour.
        assertTrue(frame, frame.matches("(?s).*text=\\d\\d color=ffff0000.*"));
        assertFalse("HIGHLIGHT_COLOR is no option", frame.contains("color=ff0000ff"));
    }

    @Test
    public void screenModesPickTheAmbientLookOrTheColourOrGreyTheme() {
        // One colour for normal mode and one for ambient, so each mode's texts can be told apart.
        sharedPrefs.edit().putInt("textColorPicker", 0xFF123456).putInt("ambientColorPicker", 0xFFFFAA00).commit();
        DrawWatchFace face = widget();
        String frame = frame(face);
        // Outside ambient, the normal background is drawn and the text uses textColorPicker.
        assertTrue(frame.contains("watch_bg_background ") && frame.contains("color=ff123456"));

        // Either flag alone must give the same ambient behaviour.
        for (String flag : new String[] {"inAmbientMode", "isAlwaysAmbient"}) {
            sharedPrefs.edit().putBoolean("inAmbientMode", flag.equals("inAmbientMode"))
                    .putBoolean("isAlwaysAmbient", flag.equals("isAlwaysAmbient")).putInt("screenMode", 0).commit();
            // Read before the frame, so exactly twelve new lines are expected from it.
            int lines = canvasOf(face).getLinePaintHistoryCount();
            frame = frame(face);
            assertTrue(flag, frame.contains("watch_bg_background_ambient ") && !frame.contains("watch_bg_background "));
            assertTrue(flag, frame.contains("watch_hand_hour_ambient ") && frame.contains("color=ffffaa00"));
            assertEquals("twelve ticks", lines + 12, canvasOf(face).getLinePaintHistoryCount());

            sharedPrefs.edit().putInt("screenMode", 2).commit();
            frame = frame(face);
            // Mode 2 uses the normal background, draws texts in white and leaves out the theme
            // colour.
            assertTrue(flag, frame.contains("watch_bg_background ") && frame.contains("color=ffffffff") && !frame.contains("color=ff123456"));

            sharedPrefs.edit().putInt("screenMode", 1).commit();
            // Mode 1 uses the theme's text colour again while still in ambient.
            assertTrue(flag, frame(face).contains("color=ff123456"));
        }
    }

    @Test
    public void handsAndDigitalTimeFollowTheChosenZonesAndDefaultFollowsTheDevice() {
        // St John's, Kathmandu and Chatham are offset from UTC by a whole number of hours plus a
        // fraction. A hand or time drawn in the wrong zone therefore shows a different minute.
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        TimeZone analog = TimeZone.getTimeZone("Asia/Kathmandu");
        TimeZone digital = TimeZone.getTimeZone("Pacific/Chatham");
        // One zone for the hands and another for the digital time.
        sharedPrefs.edit().putString("analogTimeZoneSelectedId", analog.getID())
                .putString("digitalTimeZoneSelectedId", digital.getID()).commit();
        DrawWatchFace face = widget();

        Calendar now = Calendar.getInstance(analog);
        String frame = frame(face);
        // 6° per minute, with one minute of slack. The hour hand turns 30° per hour plus 0.5° per
        // minute: 3:20 gives 90 + 10 = 100.
        assertEquals(now.get(Calendar.MINUTE) * 6, handRotation(frame, "minute"), 6);
        assertEquals((int) (now.get(Calendar.HOUR) * 30 + now.get(Calendar.MINUTE) * .5f), handRotation(frame, "hour"), 1);
        assertShowsTime(face, digital, false);

        // "default" makes both clocks follow the device zone.
        sharedPrefs.edit().putString("analogTimeZoneSelectedId", "default").putString("digitalTimeZoneSelectedId", "default").commit();
        now = Calendar.getInstance();
        assertEquals(now.get(Calendar.MINUTE) * 6, handRotation(frame(face), "minute"), 6);
        assertShowsTime(face, TimeZone.getDefault(), false);
    }

    @Test
    public void timeZoneBroadcastMovesThePreviewOnceItsReceiverIsRegistered() {
        DrawWatchFace face = preview();
        Intent changed = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
        face.registerReceiver();
        // Exactly one receiver is registered for the time-zone broadcast.
        assertEquals("registered once", 1, shadowOf(app).getReceiversForIntent(changed).size());

        TimeZone zone = TimeZone.getTimeZone("Pacific/Chatham");
        TimeZone.setDefault(zone);
        // The default zone is changed before the broadcast, as Android does when it sends the
        // broadcast, and the time-zone extra carries the new zone's id.
        app.sendBroadcast(changed.putExtra("time-zone", zone.getID()));
        ShadowLooper.idleMainLooper();
        assertShowsTime(face, zone, false);

        // The preview is hidden before its receiver is released.
        face.onVisibilityChanged(false);
        face.unregisterReceiver();
        // No receiver is left registered after unregisterReceiver.
        assertTrue(shadowOf(app).getReceiversForIntent(changed).isEmpty());
    }

    @Test
    public void updateSecondsDrawsOneMoreFrameAfterTheRefreshEnds() {
        DrawWatchFace face = preview();
        face.endWatchRefresh();
        // Once the refresh has ended, a whole second of looper time draws nothing.
        assertEquals("", drawn(face, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))));

        String frame = drawn(face, () -> {
            // updateSeconds must draw one frame within 20 ms of looper time, even with the refresh
            // stopped.
            face.updateSeconds();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        });
        assertTrue(frame.contains("watch_hand_hour "));
    }

    @Test
    public void rebuildMakesAFreshWidgetImageAndRecycleReleasesTheBitmaps() {
        DrawWatchFace face = widget();
        // Kept, so the old bitmap can be checked after the face has replaced it.
        Bitmap background = (Bitmap) field(face, "backgroundBitmap");
        Bitmap before = face.getWidgetBitmap();
        face.recycleAllBitmaps();
        assertTrue(background.isRecycled());

        // resetEverything must build a new widget bitmap and a background bitmap that is not
        // recycled. The face then reports live wallpaper, and no longer widget.
        face.resetEverything();
        assertNotSame(before, face.getWidgetBitmap());
        assertFalse(((Bitmap) field(face, "backgroundBitmap")).isRecycled());
        assertTrue(face.isLiveWallpaper());
        assertFalse(face.isWidget());
    }
}
