/*
 * Renders a watch face into one square bitmap and passes that bitmap to an ImageView, to a widget
 * bitmap or to a live-wallpaper canvas. Setup runs setupEverything, then scaleAllImages, then
 * setPaintTextSizes. createWatch does this on a background thread, and its onPostExecute starts a
 * main-thread Handler loop that calls onDraw every "updateTime" milliseconds. createWatchWidget
 * does the same inline and draws once. Each onDraw first moves any sliding complication plates one
 * step, then paints the background, the complications and the hands, then cuts the result to shape
 * with two DST_IN masks. Switch settings reach the drawing in two ways: preferenceListener calls
 * animationCheck, and isCompActive rereads the stored keys; endAnimation writes some of those keys
 * back, so the preferences are the state these paths share.
 */
package com.peltera.watchface.carbonfiber.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import com.peltera.watchface.carbonfiber.R;
import com.peltera.watchface.carbonfiber.utils.DateFormatter;
import com.peltera.watchface.carbonfiber.utils.PelteraData;
import com.peltera.watchface.carbonfiber.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;
import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Draws the analog hands, numbers and complications onto a Canvas from settings in sharedPrefs,
 * and receives the GoogleApiClient connection callbacks.
 *
 * Holds every Paint used to draw the face, plus one square off-screen bitmap that all layers are
 * drawn into. Theme colours reach the paints only through the *_COLOR option codes of
 * setupOptions. The scaled bitmaps, paints and complication geometry are all derived from
 * screenSize when scaleAllImages runs; each complication's position and size come from the arrays
 * below, keyed by complication id.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;
    /**
     * The what-code that the Handler callback built in SetupTask answers. updateSeconds sends it,
     * and a message with any other code is consumed without drawing anything.
     */
    private static final int MSG_UPDATE_TIME = 0;

    /**
     * Option codes for setupOptions. Together with the codes further down they cover 0 to 17 with
     * no number used twice. setupOptions depends on that, because it tests them in one if-else
     * chain and the first match wins.
     */
    public static final int HANDS_COLOR = 14;
    public static final int SECONDS_COLOR = 15;
    public static final int MINUTES_COLOR = 16;
    public static final int HOURS_COLOR = 17;
    private final String TAG = "DrawWatchFace";
    /**
     * When true, onDraw stops pushing the finished bitmap into imageView, and the face is then
     * shown only through setLiveWallpaper(Canvas, float). resetEverything turns it on after
     * rebuilding.
     */
    private boolean isLiveWallpaper = false;

    /**
     * Dial layers. scaleAllImages decodes each one and scales it by the factor taken from the mask
     * image, and backgroundNonAmbient draws each centred on the canvas, so they all share one size
     * and registration.
     */
    private Bitmap ticksBitmap;
    private Bitmap ticksBackgroundBitmap;
    private Bitmap smallTicksBitmap;
    private Bitmap numbersBitmap;
    private Bitmap smallNumbersBitmap;
    private Bitmap smallNumbersBackgroundBitmap;
    // Weather/Step
    private Bitmap weatherIconBitmap;
    /**
     * Status icons for the WATCH slot. Each is scaled to fit a square of 70% of that slot's
     * height. On a 400 px screen the slot is about 30.3 px tall, so the icons fit within about
     * 21.2 px.
     */
    private Bitmap phoneIconBitmap;
    private Bitmap watchIconBitmap;
    /**
     * Cap drawn over the hands by analogNonAmbient. In ambient outline mode it is not drawn, but
     * its width still sets the radius of the centre circle there, 40% of that width.
     */
    private Bitmap centerBitmap;

    /**
     * Each hand has a base bitmap drawn with clockHandBitmapPaint and a colour overlay drawn with
     * its own tint paint. Both are drawn through the same matrix, so the overlay stays on the base
     * only while the two bitmaps have the same size.
     */
    private Bitmap secondHandBitmap;
    private Bitmap secondHandColorBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap minuteHandColorBitmap;
    private Bitmap hourHandBitmap;
    private Bitmap hourHandColorBitmap;

    // Painting objects
    private Bitmap chromeBitmap;
    /**
     * Overlay on the chrome ring. It is drawn with colorHighlight1TintBitmapPaint, so the
     * highlight 1 colour tints it while the plain chrome underneath keeps its own colours.
     */
    private Bitmap chromeColorBitmap;
    /**
     * No branch of setupOptions handles this code, so passing it to setupOptions changes nothing.
     */
    public static final int BACKGROUND_COLOR = 0;

    /**
     * Ids 0 to 5 name kinds of content, and 6 to 8 name the lower plates that slide with DIGITAL,
     * WATCH and STEP. PHONE and WEATHER are drawn inside the WATCH and STEP slots; apart from that
     * they appear only as icon file names in getIcon.
     */
    public static final int COMPLICATION_DIGITAL = 0;
    public static final int COMPLICATION_DATE = 1;
    public static final int COMPLICATION_WATCH = 2;
    public static final int COMPLICATION_PHONE = 3;
    public static final int COMPLICATION_WEATHER = 4;
    public static final int COMPLICATION_STEP = 5;
    public static final int COMPLICATION_DIGITAL_B = 6;
    public static final int COMPLICATION_WATCH_B = 7;
    public static final int COMPLICATION_STEP_B = 8;
    /**
     * The four slots that get state, geometry and drawing. onDraw, scaleAllImages and
     * isAnimatingPlate loop over exactly these, while the *_B ids appear only as keys in the
     * position arrays.
     */
    public static final int[] COMPLICATION_IDS = {COMPLICATION_DIGITAL, COMPLICATION_DATE, COMPLICATION_WATCH, COMPLICATION_STEP};

    /**
     * Created only in SetupTask.onPostExecute, and only when the object is not a widget. It is
     * therefore null before setup finishes and always null for widgets; start, updateSeconds and
     * endWatchRefresh check for that.
     */
    private Handler mHandler;
    /**
     * Draws one frame and posts itself again, which is what keeps the refresh loop running.
     */
    private Runnable refreshWatchRunnable;

    /**
     * Set to the current time by every onDraw and by digitalTimeReceiver; the hand angles are read
     * from analogCalendar instead.
     */
    protected Time time;
    /**
     * Clock behind the digital text and behind the formats built by initFormats. setTimeZones can
     * give it a zone other than the device's, taken from "digitalTimeZoneSelectedId".
     */
    private Calendar digitalCalendar;
    /**
     * Clock behind the hand angles. Like digitalCalendar it can hold a zone of its own, here from
     * "analogTimeZoneSelectedId", so the hands and the digital time can show different places.
     */
    private Calendar analogCalendar;

    /**
     * Half of screenSize, set by scaleAllImages. The hand matrices move each hand's pivot onto
     * this point, and drawTicks measures its radii from it.
     */
    private float mCenterX;
    private float mCenterY;
    private boolean isRound;
    /**
     * Ratio of screen width to the mask image's width, set by setImageScale. Every scaled bitmap
     * and every shadow offset is multiplied by it: a 400 px screen with an 800 px wide mask gives
     * 0.5, so each layer is halved.
     */
    private float scale;
    /**
     * True until the first onDraw. That frame starts the arriving animation of each active slot
     * and then clears the flag, so this happens only once per object.
     */
    private boolean startingWatchFace = true;
    private int screenMode;
    //modes
    // a boolean to check if the watch face is a widget
    private boolean isWidget;
    private int messageIncrement = 0;

    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;
    // SharedPreferences Object
    private SharedPreferences sharedPrefs;
    /**
     * Every write goes through commit, which stores synchronously on the calling thread, so a read
     * later in the same frame already sees the new value. sharedPrefs above is created in
     * setupEverything, and nearly every method reads it, so only the constructor may run before
     * setup.
     */
    private SharedPreferences.Editor prefEditor;
    /**
     * Draws into palletBitmap. No frame clears it, so each frame relies on its background layer,
     * or on the white circle, to cover what the last frame left.
     */
    private Canvas canvas;
    private Paint backgroundPaint;
    /**
     * DST_IN keeps destination pixels only where the mask bitmap is opaque and scales their alpha
     * by the mask's alpha, so everything outside the mask becomes transparent.
     */
    private Paint canvasMaskPaint;
    private Bitmap canvasMaskBitmap;

    // Paint
    private Paint backgroundBitmapPaint;
    /**
     * Gets the same DST_IN mode as canvasMaskPaint, but only when onDraw sets it just before each
     * use.
     */
    private Paint maskPaint;
    private Bitmap maskBitmap;
    /**
     * The output: a screenSize by screenSize ARGB_8888 bitmap at 4 bytes per pixel, so a 400 px
     * face takes 640,000 bytes. The widget composite, the wallpaper and the ImageView all read
     * this one object.
     */
    private Bitmap palletBitmap;
    /**
     * Frame picture placed around the face for widget and wallpaper output, chosen by
     * setupWidgetImage. It stays null unless scaleAllImages or onDraw has run in widget mode.
     */
    private Bitmap emptyWatch;

    /**
     * Theme colours loaded by setThemeColors. They only reach the paints when setThemeOptionsColor
     * passes each one to setupOptions.
     */
    private int secondsColor;
    private int minutesColor;
    private int hoursColor;
    private int textColor;
    private int textColor2;
    private int backgroundRotateDegree;
    private int handsColor;
    private int numbersColor;
    private int highlight1Color;
    private int highlight2Color;
    private int smallGearRotateDegree;
    private int largeGearRotateDegree;

    /**
     * Two-pixel stroke for the twelve ambient tick lines. AMBIENT_COLOR gives it a plain colour
     * rather than a filter, because it draws lines, not bitmaps.
     */
    private Paint tickPaint;
    private Paint datePaint;

    /**
     * Values of the "screenMode" preference. Outline mode draws the ambient bitmaps, grayscale
     * mode applies the white theme, and any other value, full colour included, applies the colour
     * theme.
     */
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;
    // Screen dimensions
    private int screenWidth;
    /**
     * screenWidth and screenHeight both equal screenSize after scaleAllImages and are 0 before it.
     * setPaintTextSizes multiplies by screenWidth, so calling it first would leave every text size
     * at 0.
     */
    private int screenHeight;

    /**
     * Outer ring layer, drawn untinted above the complications and numbers.
     */
    private Bitmap outerRingBitmap;
    // Shortcut
    private Paint shortcutPaint;
    /**
     * Grey copy of shortcutPaint, used instead of it in ambient mode; shortcutPaint has no filter,
     * so third-party small images otherwise keep their own colours.
     */
    private Paint shortcutBWPaint;
    /**
     * Tint paints for colour overlays. setupOptions gives each a MULTIPLY filter, and a white
     * filter leaves the bitmap unchanged.
     */
    private Paint colorHoursTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorSecondsTintBitmapPaint;
    private Paint colorHighlight1TintBitmapPaint;
    private Paint colorHighlight2TintBitmapPaint;
    private Paint clockHandTintBitmapPaint;
    /**
     * Fills a circle the size of the canvas over the background when "isBackground1Switch" is on.
     * setupOptions keeps its alpha at 50 of 255, about 20%, so the background shows through.
     */
    private Paint background1ColorTintPaint;
    /**
     * Tints the small tick layer through a MULTIPLY filter set by BACKGROUND2_COLOR.
     */
    private Paint background2ColorTintPaint;

    public static final int GLOW1_COLOR = 7;
    public static final int GLOW2_COLOR = 8;
    public static final int NUMBER_COLOR = 10;
    public static final int TEXT_COLOR = 11;
    public static final int TEXT1_COLOR = 12;
    public static final int TEXT2_COLOR = 13;
    public static final int AMBIENT_COLOR = 9;
    public static final int GLOW_COLOR = 6;
    public static final int HIGHLIGHT_COLOR = 3;
    public static final int HIGHLIGHT1_COLOR = 4;
    public static final int HIGHLIGHT2_COLOR = 5;
    public static final int BACKGROUND1_COLOR = 1;
    public static final int BACKGROUND2_COLOR = 2;
    private int ambientColor;
    private int background1Color;
    private int background2Color;
    /**
     * Name of the preferences file. getIcon also builds icon file names from the part of this name
     * before the first underscore.
     */
    private final String SHARED_PREF_NAME = "CarbonFiber_Prefs";
    private boolean isAnimatingPlates;

    /**
     * Refreshed from "stepsTotal" on every draw of the step display.
     */
    private int stepsTotal = 0;
    private boolean stepsRequested;
    private String steps;
    /**
     * Key-value store created in setupEverything. The weather temperature and the condition code
     * are read from it, not from sharedPrefs.
     */
    private PelteraData pelteraData;
    private PutDataRequest requestToSend;

    //Bitmap
    private Bitmap batteryBitmap;
    /**
     * Complication plates. Each is scaled with the dial's factor, and drawCompBackground places it
     * against the positions held in the coordinate arrays.
     */
    private Bitmap batteryBottomBitmap;
    private Bitmap stepCounterBitmap;
    private Bitmap stepBitmap;
    private Bitmap stepBottomBitmap;
    private Bitmap dateBitmap;
    private Bitmap digitalBitmap;
    private Bitmap digitalBottomBitmap;
    /**
     * Replaced by a new bitmap of 1.4 × screenSize on each onDraw in widget mode. getWidgetBitmap
     * returns either it or a scaled copy.
     */
    private Bitmap widgetBitmap;

    /**
     * Ambient versions of the plates, drawn instead of the normal ones on frames where drawAmbient
     * is set.
     */
    private Bitmap batteryAmbientBitmap;
    private Bitmap batteryBottomAmbientBitmap;
    private Bitmap stepAmbientBitmap;
    private Bitmap stepBottomAmbientBitmap;
    private Bitmap dateAmbientBitmap;
    private Bitmap digitalAmbientBitmap;
    private Bitmap digitalBottomAmbientBitmap;
    /**
     * Carries the AMBIENT_COLOR filter for the ambient plates and the ambient dial. analogAmbient
     * also changes its style and colour to draw the centre circle and leaves them that way for
     * later frames.
     */
    private Paint ambientColorTintPaint;
    private Paint ambientCircleCenterPaint;

    // X dimension of each complication
    private SparseArray<Float> compWidthArray;
    /**
     * compWidthArray above and this array are filled from the screen size by scaleAllImages.
     * drawComplications fits text into the width and scales icons from the height, and the arc box
     * of ranged values is also sized from the width.
     */
    private SparseArray<Float> compHeightArray;
    /**
     * Centre of each complication, keyed by slot id, plus the bottom plates under the *_B ids.
     */
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    /**
     * Last known on or off state of each slot. animationCheck compares a new switch value with it
     * to decide whether an animation starts, and endAnimation refreshes it from the stored
     * preferences.
     */
    private SparseArray<Boolean> isCompActiveArray;
    /**
     * True from startAnimation until endAnimation. onDraw calls animateComp once per frame for
     * each slot marked true.
     */
    private SparseArray<Boolean> isAnimatingArray;
    /**
     * Direction of the next animation of each slot. onDraw passes this value to animateComp, not
     * the flag given to startAnimation. It starts true and endAnimation stores the opposite of the
     * direction just finished, so arrivals and departures alternate.
     */
    private SparseArray<Boolean> isArrivingArray;
    /**
     * Target positions for arrivals, filled by startAnimation. Only the keys written there exist,
     * so a key read before its startAnimation call returns null.
     */
    private SparseArray<Float> tempAnimateArray;

    //Typeface for digital watch
    private Typeface DIGITAL_NORMAL_TYPEFACE;
    private Paint digitalHourPaint;
    private Paint digitalMinutePaint;
    private Paint digitalSecondsPaint;
    // Digital Objects
    private Paint digitalColonPaint;
    private Paint digitalAmPmPaint;
    private boolean digitalMute;
    static final int DIGITAL_NORMAL_ALPHA = 255;
    static final int DIGITAL_MUTE_ALPHA = 255;
    private int digitalStartValue = 0;
    private int digitalLongTextRefresh = 0;
    private float digital_mLineHeight;
    //AM / PM strings for the digital clock
    private String digital_mAmString;
    /**
     * Suffixes drawn after the 12-hour time; they are fixed English text and do not come from the
     * locale.
     */
    private String digital_mPmString;
    private float digital_amPm_yOffset;
    private float digital_amPm_xOffset;
    private float digital_time_yOffset;
    private float digital_time_xOffset;
    private boolean digital_mLowBitAmbient;
    static final String DIGITAL_COLON_STRING = ":";
    private boolean isDigitalSwitchTemp;

    //complications Objects
    private Paint complicationTextPaint;
    /**
     * Shared with complicationTextPaint by the third-party text of every slot. Each use resets the
     * size first, because resizePaintTextSize only shrinks and the previous slot's size would
     * otherwise carry over.
     */
    private Paint complicationLongTextPaint;

    /**
     * Line count passed to DateFormatter; only the first string it returns is drawn.
     */
    private int dateLines = 1;
    private int dateStartValue = 0;
    private int dateLongTextRefresh = 0;
    /**
     * First date line. setDateStrings keeps the old value when the formatter returns null, so this
     * can stay null only until the first non-null result.
     */
    private String dateString1;
    private String dateString2;
    private float date_xOffset;
    private float date_yOffset;
    /**
     * In-memory copy of a built-in switch, and the same holds for each *SwitchTemp flag.
     * setupEverything loads them from the "…Switch" keys, preferenceListener later updates them
     * from the "…SwitchTemp" keys, and endAnimation writes them back to the "…Switch" keys when
     * animation is off.
     */
    private boolean isDateSwitchTemp;
    private Date date;
    private DateFormat dateFormat;

    private int watchStartValue = 0;
    private int watchLongTextRefresh = 0;
    // Battery indicators for watch/phone
    private Paint watchBatteryTextPaint;
    private float watchBatteryText_yOffset;
    private float watchBatteryIcon_yOffset;
    // boolean to determine which complications are enabled
    private boolean isWatchSwitchTemp;

    private int phoneStartValue = 0;
    private int phoneLongTextRefresh = 0;
    private Paint phoneBatteryTextPaint;
    private float phoneBatteryText_yOffset;
    private float phoneBatteryIcon_yOffset;
    private boolean isPhoneSwitchTemp;

    private SimpleDateFormat dayOfWeekFormat;

    /**
     * Shadow offsets in pixels, set in scaleAllImages as scale × 6, 9, 8 and 12. Positive values
     * move each shadow right and down from its hand.
     */
    private float hourShadowX;
    private float hourShadowY;
    private float minuteShadowX;
    private float minuteShadowY;
    private float secondShadowX;
    private float secondShadowY;
    private Bitmap hourHandShadowBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap secondHandShadowBitmap;
    /**
     * Reused every frame. Each is reset and rebuilt before it is drawn with, so nothing carries
     * over between frames.
     */
    private Matrix handHourMatrix = new Matrix();
    private Matrix handMinuteMatrix = new Matrix();
    private Matrix handSecondMatrix = new Matrix();
    private Matrix handSecondAnimationMatrix = new Matrix();
    private Matrix handHourMatrixShadow = new Matrix();
    private Matrix handMinuteMatrixShadow = new Matrix();
    private Matrix handSecondMatrixShadow = new Matrix();
    /**
     * Draws hands and shadows. AMBIENT_COLOR gives it a MULTIPLY filter, and resetHandsFilter
     * replaces it with a new plain paint.
     */
    private Paint clockHandBitmapPaint;
    /**
     * Ambient hands. analogAmbient draws them with matrices built from the normal hand bitmaps'
     * sizes, so they must have those sizes to pivot on the centre.
     */
    private Bitmap hourHandAmbientBitmap;
    private Bitmap minuteHandAmbientBitmap;

    private Paint mHandCenterPaintBitmap;
    /**
     * Passed to DateFormatter on each setDateStrings call.
     */
    private boolean isAbrev = false;

    private AppWidgetManager appWidgetManager;
    private ComponentName thisWidget;
    private RemoteViews remoteViews;

    private int smallGearAnimationSpeed = 5;
    private int largeGearAnimationSpeed = 1;

    /**
     * Third-party flags per slot. Turning on a built-in switch clears the matching flag here, but
     * not in the stored preferences.
     */
    private boolean isDateCompSwitch;
    private boolean isDigitalCompSwitch;
    private boolean isWatchCompSwitch;
    private boolean isStepSwitchTemp;
    private boolean isWeatherSwitchTemp;
    private boolean isStepCompSwitch;

    /**
     * Set by onVisibilityChanged. Until then onDraw skips the dial and hands, although it still
     * applies both masks.
     */
    private boolean isWatchfaceReady = false;

    /**
     * Last text whose size was fitted, so resizing runs only when the text changes.
     * resetEverything empties both so the text is fitted again at the new sizes.
     */
    private String tempDate = "";
    private String tempSteps = "";

    /**
     * Registered in setupEverything. Each case maps one preference key to a slot, updates the
     * in-memory flags and lets animationCheck decide whether an animation starts; keys not listed
     * are ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.d(TAG, "onSharedPreferenceChanged: " + key);
            try {
                // A switch on a null String throws NullPointerException, which the catch below
                // takes. The same catch absorbs a change that arrives after setupEverything but
                // before scaleAllImages has built isCompActiveArray.
                switch (key) {
                    case "isDigitalSwitchTemp":
                        isDigitalSwitchTemp = sharedPrefs.getBoolean("isDigitalSwitchTemp", true);
                        // A built-in switch that turns on clears the third-party flag of the same
                        // slot, so in memory the two are never on together.
                        if (isDigitalSwitchTemp) isDigitalCompSwitch = false;
                        animationCheck(COMPLICATION_DIGITAL, isDigitalSwitchTemp);
                        break;
                    case "isThirdPartyCompDigital":
                        isDigitalCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDigital", false);
                        animationCheck(COMPLICATION_DIGITAL, isDigitalCompSwitch);
                        break;
                    case "isDateSwitchTemp":
                        isDateSwitchTemp = sharedPrefs.getBoolean("isDateSwitchTemp", true);
                        if (isDateSwitchTemp) isDateCompSwitch = false;
                        animationCheck(COMPLICATION_DATE, isDateSwitchTemp);
                        break;
                    case "isThirdPartyCompDate":
                        isDateCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDate", false);
                        animationCheck(COMPLICATION_DATE, isDateCompSwitch);
                        break;
                    case "isWatchSwitchTemp":
                        isWatchSwitchTemp = sharedPrefs.getBoolean("isWatchSwitchTemp", false);
                        if (isWatchSwitchTemp) isWatchCompSwitch = false;
                        animationCheck(COMPLICATION_WATCH, isWatchSwitchTemp);
                        break;
                    case "isThirdPartyCompWatch":
                        isWatchCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompWatch", false);
                        animationCheck(COMPLICATION_WATCH, isWatchCompSwitch);
                        break;
                    case "isPhoneSwitchTemp":
                        // The phone switch shares the WATCH slot. It therefore clears the WATCH
                        // third-party flag and animates that slot.
                        isPhoneSwitchTemp = sharedPrefs.getBoolean("isPhoneSwitchTemp", false);
                        if (isPhoneSwitchTemp) isWatchCompSwitch = false;
                        animationCheck(COMPLICATION_WATCH, isPhoneSwitchTemp);
                        break;
                    // Weather shares the STEP slot with steps, so both switches clear the STEP
                    // third-party flag and animate that slot.
                    case "isWeatherSwitchTemp":
                        isWeatherSwitchTemp = sharedPrefs.getBoolean("isWeatherSwitchTemp", false);
                        if (isWeatherSwitchTemp) isStepCompSwitch = false;
                        animationCheck(COMPLICATION_STEP, isWeatherSwitchTemp);
                        break;
                    case "isStepSwitchTemp":
                        isStepSwitchTemp = sharedPrefs.getBoolean("isStepSwitchTemp", false);
                        if (isStepSwitchTemp) isStepCompSwitch = false;
                        animationCheck(COMPLICATION_STEP, isStepSwitchTemp);
                        break;
                    case "isThirdPartyCompStep":
                        isStepCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompStep", false);
                        animationCheck(COMPLICATION_STEP, isStepCompSwitch);
                        break;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Set by drawBackground at the start of each frame. drawCompBackground and the third-party
     * image branches read it later in the same frame.
     */
    private boolean drawAmbient;
    private Bitmap backgroundBitmap;
    private Bitmap backgroundAmbientBitmap;

    /**
     * Runs on time and time-zone changes once registerReceiver has run. A calendar with a chosen
     * zone keeps that zone; only one left at "default" follows the new device zone.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String timeZoneId = sharedPrefs.getString("digitalTimeZoneSelectedId", "default");
            if (timeZoneId.equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }
            timeZoneId = sharedPrefs.getString("analogTimeZoneSelectedId", "default");
            if (timeZoneId.equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }
            // ACTION_TIMEZONE_CHANGED carries the new zone id in the "time-zone" extra. clear sets
            // that zone and empties the fields, and setToNow then fills them.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            // The formats are rebuilt against digitalCalendar with the current default locale.
            initFormats();
        }
    };
    //simple check to see that everything is good to go before drawing watchface
    private boolean isReceiverRegistered;
    /**
     * False while scaleAllImages or setWeather rebuilds bitmaps. During that time onDraw draws a
     * plain white circle instead of touching half-built bitmaps.
     */
    private boolean drawClock;
    private int tempInFahrenheit;
    private int tempInCelcius;
    /**
     * Text drawn for the temperature. setupEverything puts a fixed value here, and setWeather then
     * replaces it through setTemp with a number and a degree sign.
     */
    private String currentTemp = "-°";

    /**
     * Condition code read at setup; it is -1 when none is stored.
     */
    private int weatherCondition;
    private int weatherStartValue = 0;
    private int weatherLongTextRefresh = 0;
    private int stepStartValue = 0;
    private int stepLongTextRefresh = 0;
    private Paint weatherTextPaint;
    private Paint stepTextPaint;
    private float mXOffset_weatherText;
    private float mYOffset_weatherText;
    private float mXOffset_weatherIcon;
    private float mYOffset_weatherIcon;
    private float batteryText_xOffset;
    private float batteryIcon_xOffset;
    /**
     * Draws the weather and step icons and the third-party icons of the STEP, DATE and DIGITAL
     * slots.
     */
    private Paint weatherBitmapPaint;
    // Notification Objects
    private Paint watchBitmapPaint;
    /**
     * watchBitmapPaint above and this paint draw the WATCH slot icons. Their shared SRC_ATOP
     * filter gives the icons the text colour.
     */
    private Paint phoneBitmapPaint;
    private Paint numbersBitmapPaint;
    /**
     * Full background ring of a ranged value. The paint below draws the value arc over it in the
     * seconds colour.
     */
    private Paint compRangedValue1Paint;
    private Paint compRangedValue2Paint;

    private Context context;

    /**
     * Target for the finished bitmap outside widget and wallpaper use. It may be null, which
     * onDraw checks.
     */
    private ImageView imageView;
    // Screen
    private int screenSize;

    /**
     * Only stores its arguments; screenSize is the side of the square output in pixels, and every
     * size and position is later derived from it. Nothing can be drawn until createWatch or
     * createWatchWidget has run setup.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * Builds and draws the face on the calling thread. The order matters: setupEverything creates
     * the preferences and paints that scaleAllImages uses, and scaleAllImages sets screenWidth,
     * which setPaintTextSizes reads.
     */
    public synchronized void createWatchWidget() {
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        // Marks the face ready so onDraw draws the dial. In widget mode it registers no receiver
        // and only rebuilds the date formats.
        onVisibilityChanged(true);//force an update for the widget
        // A stored "100%" counts the same as no stored value, so a fully charged phone also sends
        // the request.
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {//if cached phone battery data doesn't exist, request it from phone
            Utils.refreshServiceAction(context, "Start");
        }
        // Set false at the start of setupEverything and true here once the face is built, so other
        // code can tell whether setup has finished.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
        onDraw();
    }

    /**
     * Returns before setup finishes. The lock covers only starting the task; the work itself runs
     * without it on the thread pool.
     */
    public synchronized void createWatch() {
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts one more chain of refreshWatchRunnable, which keeps posting itself. Calling this
     * while the loop already runs doubles the draw rate. endWatchRefresh removes every pending
     * post of the runnable.
     */
    public void start() {
        if (mHandler != null)
            mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20));
    }

    /**
     * Creates the preferences, listener, font, output canvas and every paint, then loads theme
     * colours and switch states. Everything else reads what this creates, so it runs first in both
     * setup paths.
     */
    private void setupEverything(){

        Resources resources = context.getResources();

        //preference creation
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // One editor is kept for the object's life and reused by every write.
        prefEditor = sharedPrefs.edit();

        pelteraData = new PelteraData(context,"data","DATA_KEY_PLACEHOLDER");

        // SharedPreferences keeps its listeners by weak reference. Holding the listener in a field
        // keeps it registered for as long as this object lives.
        sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();
        time = new Time();

        // createTextPaint reads this font, so it has to be loaded before the first text paint
        // below is made.
        DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Semibold.otf");

        //creating one single bitmap
        /**
         * creating canvas to paint all needed bitmaps
         */
        palletBitmap = Bitmap.createBitmap(screenSize,screenSize,Bitmap.Config.ARGB_8888);
        // Allocated once per setup. recycleAllBitmaps does not free it; the next setup replaces
        // it.
        canvas = new Canvas(palletBitmap);

        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        background1ColorTintPaint = new Paint();
        // The colour set here keeps its own alpha. setupOptions later replaces the colour and
        // forces the alpha down to 50.
        background1ColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        background1ColorTintPaint.setAntiAlias(true);
        background1ColorTintPaint.setStyle(Paint.Style.FILL);
        background1ColorTintPaint.setTextAlign(Paint.Align.CENTER);


        background2ColorTintPaint = new Paint();
        background2ColorTintPaint.setColor(getResources().getColor(R.color.holo_blue_dark));
        background2ColorTintPaint.setAntiAlias(true);
        background2ColorTintPaint.setStyle(Paint.Style.FILL);
        background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setStrokeWidth(4);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(2);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);


        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.digital_hour));
        tickPaint.setStrokeWidth(2);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);

        // Starts in the device zone; setTimeZones may change it to a chosen zone.
        analogCalendar = Calendar.getInstance();

        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";


        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.white));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        int color = resources.getColor(R.color.digital_date);
        datePaint = createTextPaint(color);
        datePaint.setColor(color);
        datePaint.setTextAlign(Paint.Align.CENTER);

        color = resources.getColor(R.color.digital_hour);
        digitalHourPaint = createTextPaint(color);
        digitalHourPaint.setColor(color);
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        color = resources.getColor(R.color.digital_minute);
        digitalMinutePaint = createTextPaint(color);
        // Ends up white here, not in the colour read above it. TEXT_COLOR in setThemeOptionsColor
        // then replaces it anyway.
        digitalMinutePaint.setColor(resources.getColor(R.color.white));

        color = resources.getColor(R.color.digital_am_pm);
        digitalAmPmPaint = createTextPaint(color);
        digitalAmPmPaint.setColor(color);
        digitalAmPmPaint.setTextAlign(Paint.Align.LEFT);

        color = resources.getColor(R.color.digital_am_pm);
        digitalSecondsPaint = createTextPaint(color);
        digitalSecondsPaint.setColor(color);
        digitalSecondsPaint.setTextAlign(Paint.Align.LEFT);

        color = resources.getColor(R.color.digital_colons);
        digitalColonPaint = createTextPaint(color);
        digitalColonPaint.setColor(resources.getColor(R.color.white));

        color = resources.getColor(R.color.digital_watch);
        watchBatteryTextPaint = createTextPaint(color);
        watchBatteryTextPaint.setColor(color);
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.white));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // One filter instance is shared by the watch, phone and weather icon paints. SRC_ATOP
        // gives every visible pixel the filter colour and keeps its alpha, so icons draw as solid
        // silhouettes. TEXT_COLOR later replaces the filter on all three.
        ColorFilter filter = new PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);

        // No separate colour call follows, because createTextPaint has already set the colour.
        color = resources.getColor(R.color.digital_weather);
        stepTextPaint = createTextPaint(color);
        stepTextPaint.setTextAlign(Paint.Align.CENTER);

        color = resources.getColor(R.color.digital_phone);
        phoneBatteryTextPaint = createTextPaint(color);
        phoneBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.white));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(filter);

        color = resources.getColor(R.color.digital_weather);
        weatherTextPaint = createTextPaint(color);
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.white));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(filter);

        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandBitmapPaint.setFilterBitmap(true);


        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandTintBitmapPaint.setFilterBitmap(true);


        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);


        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);


        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        colorHighlight1TintBitmapPaint = new Paint();
        colorHighlight1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight1TintBitmapPaint.setFilterBitmap(true);


        colorHighlight2TintBitmapPaint = new Paint();
        colorHighlight2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight2TintBitmapPaint.setFilterBitmap(true);



        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.white));
        numbersBitmapPaint.setFilterBitmap(true);


        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);

        // greyscale variant for shortcuts
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns each pixel into its grey luminance. The result draws third-party
        // small images in ambient mode.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        shortcutBWPaint.setColorFilter(f);

        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);

        color = resources.getColor(R.color.digital_weather);
        complicationTextPaint = createTextPaint(color);
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);

        color = resources.getColor(R.color.digital_weather);
        complicationLongTextPaint = createTextPaint(color);
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

        color = resources.getColor(R.color.white);
        compRangedValue1Paint = createTextPaint(color);
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        // Chosen from isWidget at setup time, so a widget build gets a 15 px ring and a watch
        // build a 4 px one. setWidget on its own does not change it.
        if(isWidget) {
            compRangedValue1Paint.setStrokeWidth(15f);
        } else{
            compRangedValue1Paint.setStrokeWidth(4f);
        }
        // Round caps give both ends of each arc a rounded end instead of a square cut.
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        color = resources.getColor(R.color.white);
        compRangedValue2Paint = createTextPaint(color);
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        if(isWidget) {
            compRangedValue2Paint.setStrokeWidth(15f);
        } else{
            compRangedValue2Paint.setStrokeWidth(4f);
        }
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setFilterBitmap(true);

        // Reads sharedPrefs, which was created at the top of this method.
        setThemeColors();

        digitalCalendar = Calendar.getInstance();
        date = new Date();

        // The code comes from the secondary store with -1 as the default.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        currentTemp = "13°";

        // Reads the "…Switch" keys with the same defaults isCompActive uses: digital and date on,
        // the other slots off.
        isDigitalSwitchTemp = sharedPrefs.getBoolean("isDigitalSwitch", true);
        isDateSwitchTemp = sharedPrefs.getBoolean("isDateSwitch", true);
        isWatchSwitchTemp = sharedPrefs.getBoolean("isWatchSwitch", false);
        isPhoneSwitchTemp = sharedPrefs.getBoolean("isPhoneSwitch", false);
        isWeatherSwitchTemp = sharedPrefs.getBoolean("isWeatherSwitch", false);
        isStepSwitchTemp = sharedPrefs.getBoolean("isStepSwitch", false);

        isDigitalCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDigital", false);
        isDateCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompDate", false);
        isWatchCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompWatch", false);
        isStepCompSwitch = sharedPrefs.getBoolean("isThirdPartyCompStep", false);

    }

        private Resources getResources(){
            return context.getResources();
        }

        /**
         * Only fills the colour fields from ten preference keys, each with a resource colour as
         * its default. No paint changes until setThemeOptionsColor passes the values on.
         */
        private void setThemeColors(){
            background1Color = sharedPrefs.getInt("background1ColorPicker", getResources().getColor(R.color.background1));
            background2Color = sharedPrefs.getInt("background2ColorPicker", getResources().getColor(R.color.background2));
            highlight1Color = sharedPrefs.getInt("highlight1ColorPicker", getResources().getColor(R.color.highlight1));
            highlight2Color = sharedPrefs.getInt("highlight2ColorPicker", getResources().getColor(R.color.highlight2));
            numbersColor = sharedPrefs.getInt("numberColorPicker", getResources().getColor(R.color.numbers));
            secondsColor = sharedPrefs.getInt("secondsColorPicker", getResources().getColor(R.color.seconds));
            minutesColor = sharedPrefs.getInt("minutesColorPicker", getResources().getColor(R.color.minutes));
            hoursColor = sharedPrefs.getInt("hoursColorPicker", getResources().getColor(R.color.hours));
            textColor = sharedPrefs.getInt("textColorPicker", getResources().getColor(R.color.text));
            ambientColor = sharedPrefs.getInt("ambientColorPicker", getResources().getColor(R.color.ambient));
        }

        /**
         * Applies one colour to the paints for one option, a *_COLOR code; any other code does
         * nothing. Paints are changed in place, so the next draw picks up the colour without a
         * new setup.
         */
        public void setupOptions(int option, int value){
            // setColor takes the alpha from value, so setAlpha has to follow it to keep the fill
            // at 50 of 255.
            if(option == BACKGROUND1_COLOR) {
                background1ColorTintPaint.setColor(value);
                background1ColorTintPaint.setAlpha(50);
            }else if (option == BACKGROUND2_COLOR) {
                // MULTIPLY multiplies each channel and the alpha of a bitmap pixel by those of the
                // filter colour, each over 255. A grey 0x80 filter turns a 0xC8 channel into about
                // 0x64, and white leaves the pixel as it is.
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                background2ColorTintPaint.setColorFilter(filter);
            } else if (option == NUMBER_COLOR) {
                    ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                    numbersBitmapPaint.setColorFilter(filter);
            } else if (option == HANDS_COLOR) {
                    ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                    clockHandTintBitmapPaint.setColorFilter(filter);
            }else if(option == SECONDS_COLOR){
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                // The seconds colour reaches three places: the second hand overlay, the value arc
                // of third-party ranged complications and the digital seconds text.
                colorSecondsTintBitmapPaint.setColorFilter(filter);

                compRangedValue2Paint.setColor(value);

                digitalSecondsPaint.setColor(value);
            }else if(option == MINUTES_COLOR){
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                colorMinutesTintBitmapPaint.setColorFilter(filter);


            }else if(option == HOURS_COLOR){
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                colorHoursTintBitmapPaint.setColorFilter(filter);
            } else if (option == HIGHLIGHT1_COLOR) {
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                colorHighlight1TintBitmapPaint.setColorFilter(filter);
            } else if (option == HIGHLIGHT2_COLOR) {
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                colorHighlight2TintBitmapPaint.setColorFilter(filter);
            } else if (option == TEXT_COLOR) {
                // TEXT_COLOR colours every text paint and recolours the status icons through
                // SRC_ATOP, so icons match the text colour.
                digitalHourPaint.setColor(value);
                // Each text paint takes the colour directly, with its alpha.
                digitalMinutePaint.setColor(value);
                digitalAmPmPaint.setColor(value);
                digitalColonPaint.setColor(value);
                watchBatteryTextPaint.setColor(value);
                phoneBatteryTextPaint.setColor(value);
                weatherTextPaint.setColor(value);
                datePaint.setColor(value);
                stepTextPaint.setColor(value);
                complicationTextPaint.setColor(value);
                complicationLongTextPaint.setColor(value);
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.SRC_ATOP);
                watchBitmapPaint.setColorFilter(filter);
                phoneBitmapPaint.setColorFilter(filter);
                weatherBitmapPaint.setColorFilter(filter);
                // stepTextPaint gets the filter too, so its text is drawn in this colour whatever
                // colour the paint itself holds.
                stepTextPaint.setColorFilter(filter);
            } else if(option == AMBIENT_COLOR){
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                // The ambient plates, the ambient dial and the hands share one MULTIPLY filter.
                // The ticks are drawn as lines, so they get a plain colour instead.
                ambientColorTintPaint.setColorFilter(filter);
                tickPaint.setColor(value);
                clockHandBitmapPaint.setColorFilter(filter);
            }
        }

         /**
          * Replaces the hand paint with a new white one that has no colour filter, which drops any
          * tint set by AMBIENT_COLOR.
          */
         private void resetHandsFilter(){
             clockHandBitmapPaint.reset();
             clockHandBitmapPaint = new Paint();
             // White with bitmap filtering matches the setup in setupEverything, so the hands
             // again draw in their own bitmap colours.
             clockHandBitmapPaint.setColor(Color.WHITE);
             clockHandBitmapPaint.setFilterBitmap(true);
         }


    /**
     * setThemeColors must run first so these calls see the current preference values.
     * AMBIENT_COLOR and HANDS_COLOR are left as they are.
     */
    public void setThemeOptionsColor(){
        setThemeColors();
        setupOptions(BACKGROUND1_COLOR, background1Color);
        setupOptions(BACKGROUND2_COLOR, background2Color);
        setupOptions(HIGHLIGHT1_COLOR, highlight1Color);
        setupOptions(HIGHLIGHT2_COLOR, highlight2Color);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        // TEXT_COLOR runs last and also replaces the SRC_ATOP icon filter. That clears the single
        // colour that setColor may have left on the text and icons.
        setupOptions(TEXT_COLOR, textColor);
    }

    /**
     * White makes each MULTIPLY tint a no-op, so bitmaps draw in their own colours.
     * BACKGROUND1_COLOR still leaves a white fill at alpha 50, and TEXT_COLOR turns all text and
     * icons white.
     */
    private void setThemeOptionsGrey(){
        setupOptions(BACKGROUND1_COLOR,Color.WHITE);
        setupOptions(BACKGROUND2_COLOR,Color.WHITE);
        setupOptions(HIGHLIGHT1_COLOR,Color.WHITE);
        setupOptions(HIGHLIGHT2_COLOR,Color.WHITE);
        setupOptions(NUMBER_COLOR,Color.WHITE);
        setupOptions(SECONDS_COLOR,Color.WHITE);
        setupOptions(MINUTES_COLOR,Color.WHITE);
        setupOptions(HOURS_COLOR,Color.WHITE);
        setupOptions(TEXT_COLOR,Color.WHITE);
    }

    /**
     * The ambient and always-ambient branches act alike. screenMode 0 applies the single
     * ambientColorPicker color (white by default) to the text paints and to SECONDS_COLOR,
     * TEXT_COLOR and AMBIENT_COLOR. screenMode 2 uses the grey theme, and any other mode uses the
     * color theme. When neither flag is set, the color theme is used.
     */
    public void setAmbientScreenColors() {
        //If in ambient mode, use the ambient color picked
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            // ambientColorPicker is read again, with a white default, at each use rather than
            // taken from the ambientColor field, so the latest stored value applies.
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                // setColor has already coloured the digital seconds. This call also tints the
                // second hand overlay and the value arc.
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));

            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                // The grey and colour themes never touch the hands paint, so its ambient filter is
                // dropped first.
                resetHandsFilter();
                setThemeOptionsGrey();
            } else {
                resetHandsFilter();
                setThemeOptionsColor();
            }
            // If user prefers an Always OnScreen watchface, then use user color
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));

            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else {
                resetHandsFilter();
                setThemeOptionsColor();
            }

        } else {
            resetHandsFilter();
            setThemeOptionsColor();
        }
    }

    private Paint createTextPaint(int textColor) {
        return createTextPaint(textColor, DIGITAL_NORMAL_TYPEFACE);
    }

    protected Paint createTextPaint(int textColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * All sizes scale with screenWidth, so this must run after scaleAllImages. The size comes from
     * the second number of each pair: at screenWidth 300 the date is 15 px, at 450 it is 22.5 px.
     */
    public void setPaintTextSizes() {
        isRound = true;

        resetTextPaint(datePaint, 66, 15);
        resetTextPaint(digitalHourPaint, 110, 23);
        resetTextPaint(digitalMinutePaint, 60, 23);
        resetTextPaint(digitalAmPmPaint, 41, 10);
        resetTextPaint(digitalSecondsPaint, 45, 11);
        resetTextPaint(digitalColonPaint, 74, 27);

        resetTextPaint(watchBatteryTextPaint, 80, 20);
        resetTextPaint(phoneBatteryTextPaint, 80, 20);
        resetTextPaint(weatherTextPaint, 80, 17);

        resetTextPaint(stepTextPaint, 80, 18);
    }

    /**
     * Size = notificationTextSize × screenWidth / 300; for example 17 on a 600 px screen gives 34
     * px. It also undoes any earlier shrink by resizePaintTextSize.
     */
    private synchronized void resetTextPaint(Paint textPaint, int watchTextSize, int notificationTextSize) {
        textPaint.setTextSize(notificationTextSize * (screenWidth / 300F));
    }

    /**
     * Puts one colour on every text paint and, through SRC_ATOP, on the status icons. Outline
     * ambient mode uses it.
     */
    public void setColor(int color) {
        digitalHourPaint.setColor(color);
        digitalColonPaint.setColor(color);
        digitalMinutePaint.setColor(color);
        digitalAmPmPaint.setColor(color);
        digitalSecondsPaint.setColor(color);
        datePaint.setColor(color);
        watchBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setColor(color);
        weatherTextPaint.setColor(color);
        stepTextPaint.setColor(color);
        complicationTextPaint.setColor(color);
        complicationLongTextPaint.setColor(color);

        //bitmap drawing
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(colorFilter);
        phoneBitmapPaint.setColorFilter(colorFilter);
        weatherBitmapPaint.setColorFilter(colorFilter);
        stepTextPaint.setColorFilter(colorFilter);
    }

    /**
     * Pads to at least two digits: 7 gives "07" and 123 stays "123". String.format uses the
     * default locale, so some locales produce other digit shapes.
     */
    private String formatTwoDigitNumber(int number) {
        return String.format("%02d", number);
    }

    /**
     * 0 is Calendar.AM; any other value gives the PM string.
     */
    private String getAmPmString(int amPm) {
        return amPm == 0 ? digital_mAmString : digital_mPmString;
    }

    /**
     * Reads the stored "…Switch" keys rather than the in-memory flags, so the result is whatever
     * endAnimation or the settings last committed. A slot counts as active if any of its sources
     * is on.
     */
    private boolean isCompActive(int compID) {
        switch (compID) {
            case COMPLICATION_DIGITAL:
                return sharedPrefs.getBoolean("isDigitalSwitch", true) ||
                        sharedPrefs.getBoolean("isThirdPartyCompDigital", false);
            case COMPLICATION_DATE:
                return sharedPrefs.getBoolean("isDateSwitch", true) ||
                        sharedPrefs.getBoolean("isThirdPartyCompDate", false);
            case COMPLICATION_WATCH:
                return sharedPrefs.getBoolean("isWatchSwitch", false) ||
                        sharedPrefs.getBoolean("isPhoneSwitch", false) ||
                        sharedPrefs.getBoolean("isThirdPartyCompWatch", false);
            case COMPLICATION_STEP:
                return sharedPrefs.getBoolean("isWeatherSwitch", false) ||
                        sharedPrefs.getBoolean("isStepSwitch", false) ||
                        sharedPrefs.getBoolean("isThirdPartyCompStep", false);
        }
        // PHONE, WEATHER and the *_B ids reach this line and count as inactive.
        return false;
    }

    /**
     * Rebuilds geometry, animation state, colours and every scaled bitmap from screenSize. The
     * state arrays are replaced, so any animation that was running is dropped.
     */
    public void scaleAllImages() {
        drawClock = false;
        screenWidth = screenHeight = screenSize;
        mCenterX = screenSize / 2f;
        mCenterY = screenSize / 2f;

        // New arrays on each call. The capacity is only a size hint, and the *_B keys fit in them
        // as well.
        compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);
        tempAnimateArray = new SparseArray<>(COMPLICATION_IDS.length);
        isAnimatingArray = new SparseArray<>(COMPLICATION_IDS.length);
        isArrivingArray = new SparseArray<>(COMPLICATION_IDS.length);
        isCompActiveArray = new SparseArray<>(COMPLICATION_IDS.length);

        for (int compId : COMPLICATION_IDS) {
            isAnimatingArray.put(compId, false);
        }

        // Every slot's first animation is an arrival.
        for (int compId : COMPLICATION_IDS) {
            isArrivingArray.put(compId, true);
        }

        for (int compId : COMPLICATION_IDS) {
            isCompActiveArray.put(compId, isCompActive(compId));
        }

        //Digital / Date /Center ticker
        compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * 0.500F);
        // Resting positions as fractions of the screen. On a 400 px screen the digital centre is
        // at y 84, the date at y 322, the watch slot at x 97.6 with its lower plate at 72, and the
        // step slot at x 302.4 with its lower plate at 328.
        compXCenterArray.put(COMPLICATION_DATE, screenWidth * 0.500F);
        //Watch / Phone / Weather
        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.244F);
        // The lower plates get only an X. drawCompBackground centres them vertically on the
        // canvas.
        compXCenterArray.put(COMPLICATION_WATCH_B, screenWidth * 0.180F);
        //Step
        compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.756F);
        compXCenterArray.put(COMPLICATION_STEP_B, screenWidth * 0.820F);

        //Digital / Date / Center Tick
        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.210F);
        // DIGITAL_B gets only a Y, because that plate is always centred horizontally; on a 400 px
        // screen it sits at about y 61.1.
        compYCenterArray.put(COMPLICATION_DIGITAL_B, screenHeight * 0.152663167F);
        compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.805F);
        //Watch / Phone / Weather
        compYCenterArray.put(COMPLICATION_WATCH, screenHeight * 0.500F);
        //Step
        compYCenterArray.put(COMPLICATION_STEP, screenHeight * 0.500F);

        //Digital / Date / Center Tick
        compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * 0.24231058F);
        // Slot widths on a 400 px screen: digital about 96.9, date 182.7, and each side slot 72.3.
        compWidthArray.put(COMPLICATION_DATE, screenWidth * 0.4568642F);

        //Watch / Phone / Weather
        compWidthArray.put(COMPLICATION_WATCH, screenWidth * 0.1807952F);
        //Step
        compWidthArray.put(COMPLICATION_STEP, screenWidth * 0.1807952F);

        //Digital / Date / Center Tick
        compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * 0.049512380F);
        // Slot heights on a 400 px screen: digital about 19.8, date 19.5, and each side slot 30.3.
        compHeightArray.put(COMPLICATION_DATE, screenHeight * 0.048762190F);
        //Watch / Phone / Weather
        compHeightArray.put(COMPLICATION_WATCH, screenHeight * 0.075768940F);
        //Step
        compHeightArray.put(COMPLICATION_STEP, screenHeight * 0.075768940F);

        //Setup Image Scale from the mask image so we can scale all of our images to match
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);

        // Applies the colour theme first. setAmbientScreenColors then overrides it when an ambient
        // mode is stored.
        setThemeOptionsColor();

        setAmbientScreenColors();

        setNumbers();

        // scaleImage multiplies by scale, so every decode from here on depends on setImageScale
        // having run above. The bitmap it left in backgroundBitmap was recycled there and is
        // replaced here.
        backgroundBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background), screenWidth, false);

        backgroundAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background_ambient), screenWidth, false);

        outerRingBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_outer_ring), screenWidth, false);

        smallNumbersBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_small_numbers), screenWidth, false);
        smallNumbersBackgroundBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_small_numbers_bg), screenWidth, false);

        numbersBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_numbers), screenWidth, false);

        chromeBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_chrome), screenWidth, false);
        chromeColorBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_chrome_color), screenWidth, false);

        smallTicksBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_ticks_small), screenWidth, false);
        ticksBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_ticks), screenWidth, false);
        ticksBackgroundBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_ticks_bg), screenWidth, false);

        digitalBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_digital), screenWidth, false);
        digitalAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_digital_ambient), screenWidth, false);

        digitalBottomBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_digital_bottom), screenWidth, false);
        digitalBottomAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_digital_bottom_ambient), screenWidth, false);

        dateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_date), screenWidth, false);
        dateAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_date_ambient), screenWidth, false);

        batteryBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_battery_top), screenWidth, false);
        batteryAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_battery_top_ambient), screenWidth, false);

        batteryBottomBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_battery_bottom), screenWidth, false);
        batteryBottomAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_battery_bottom_ambient), screenWidth, false);

        stepBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_weather_top), screenWidth, false);
        stepAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_weather_top_ambient), screenWidth, false);

        stepBottomBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_weather_bottom), screenWidth, false);
        stepBottomAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_weather_bottom_ambient), screenWidth, false);

        centerBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_center), screenWidth, false);

        hourHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour), screenWidth, false);
        minuteHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute), screenWidth, false);

        hourHandColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_color), screenWidth, false);
        minuteHandColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_color), screenWidth, false);
        secondHandColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_color), screenWidth, false);

        secondHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second), screenWidth, false);

        hourHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_ambient), screenWidth, false);
        minuteHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_ambient), screenWidth, false);

        hourHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_shadow), screenWidth, false);
        minuteHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_shadow), screenWidth, false);
        secondHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_shadow), screenWidth, false);

        // Only widget builds load the frame picture.
        if (isWidget)
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));

        // The icons are fitted into a square whose side is a fraction of the slot height, so they
        // stay inside the slot at any screen size.
        watchIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch), compHeightArray.get(COMPLICATION_WATCH) * 0.7f, true);
        phoneIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone), compHeightArray.get(COMPLICATION_WATCH) * 0.7f, true);
        stepCounterBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_step_counter), compHeightArray.get(COMPLICATION_STEP) * 0.8f, true);

        // maskBitmap and canvasMaskBitmap are two separate decodes of the same mask, and onDraw
        // applies both on every frame.
        maskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

        // Reads compHeightArray, which is filled above, to size the weather icon. It sets
        // drawClock to false and back to true again itself.
        setWeather();

        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

        // With scale 0.5 the hour shadow sits 3 px right and 4.5 px below the hand.
        hourShadowX = scale * 6f;
        hourShadowY = scale * 9f;

        minuteShadowX = scale * 6f;
        minuteShadowY = scale * 9f;

        secondShadowX = scale * 8f;
        secondShadowY = scale * 12f;

        //check to make sure we should animate or not
        if (sharedPrefs.getBoolean("isAnimated", false) &&
                !isWidget &&
                !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            //Digital / Date / Center Tick
            compYCenterArray.put(COMPLICATION_DIGITAL, (0 - (digitalBitmap.getHeight() * 0.25f)));
            // Animated mode parks each plate just outside its screen edge, a quarter of the
            // plate's size out, so the first onDraw's startAnimation slides it in. A 120 px tall
            // digital plate starts centred at y −30.
            compYCenterArray.put(COMPLICATION_DIGITAL_B, (0 - (digitalBottomBitmap.getHeight() * 0.25f)));
            compYCenterArray.put(COMPLICATION_DATE, (screenHeight + (dateBitmap.getHeight() * 0.25f)));
            //Watch / Phone / Weather
            compXCenterArray.put(COMPLICATION_WATCH, (0 - (batteryBitmap.getWidth() * 0.25f)));
            compXCenterArray.put(COMPLICATION_WATCH_B, (0 - (batteryBottomBitmap.getWidth() * 0.25f)));
            //Step
            compXCenterArray.put(COMPLICATION_STEP, (screenWidth + (stepBitmap.getWidth() * 0.25f)));
            compXCenterArray.put(COMPLICATION_STEP_B, (screenWidth + (stepBottomBitmap.getWidth() * 0.25f)));
        }

        // Everything needed by onDraw exists from here on.
        drawClock = true;
    }

    /**
     * Decodes the mask unscaled only to read its width, stores the resulting scale, then frees it.
     */
    private void setImageScale(Resources resources, int resource) {
        Log.d(TAG, "setImageScale()");

        //decode the reference image unscaled; its width sets the scale for all images
        backgroundBitmap = BitmapFactory.decodeResource(resources, resource);

        // The cast makes this float division: 400 / 800 gives 0.5, where integer division would
        // give 0.
        scale = (float) screenWidth / backgroundBitmap.getWidth();
        Log.d(TAG, "screenWidth:" + screenWidth);
        Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d(TAG, "Image Scale:" + scale);

        // backgroundBitmap still points at the freed bitmap until scaleAllImages replaces it;
        // drawClock is false in that window, so onDraw does not draw it.
        recycleBitmap(backgroundBitmap);
    }

    /**
     * Returns a new bitmap and leaves the input untouched. With ambientMode false it always
     * scales, and all calls in this class pass false. Sizes are truncated, so an 801 px image at
     * scale 0.5 becomes 400 px.
     */
    private Bitmap scaleImage(Bitmap bitmap, int dimen, boolean ambientMode) {
        Bitmap scaledBitmap = bitmap;

        // With ambientMode true it scales only images wider than dimen + 1 and returns the others
        // as they are.
        if (ambientMode && bitmap.getWidth() > (dimen + 1))
            scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale), true);
        else if (!ambientMode)
            scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale), true);

        return scaledBitmap;
    }

    /**
     * Frees the scaled bitmaps and rebuilds everything synchronously as a widget, then clears the
     * widget flag again. While isWidget is true the build loads the frame, uses the wide arc
     * stroke and produces widgetBitmap.
     */
    public void resetEverything() {
        //Everything gets automatically set based on the screen width and height,
        //So we should recycle everything in order to set up everything again
        recycleAllBitmaps();

        //Create the widget
        setWidget(true);
        createWatchWidget();
        setWidget(false);

        // From here on onDraw no longer writes into imageView.
        setLiveWallpaper(true);

        // Emptying the caches makes the next date and step draw fit their text again at the
        // rebuilt sizes.
        tempDate = "";
        tempSteps = "";
    }

    /**
     * Draws palletBitmap with the frame picture over it onto a wallpaper canvas. It needs
     * emptyWatch, which only widget builds load; without it the NullPointerException is caught
     * below and nothing more is drawn.
     */
    public void setLiveWallpaper(Canvas canvas, float centerX) {
        if (canvas != null) {
            try {
                float centerY;
                float left;
                float top;
                // Unless "wallpaperSize" is 0, the given centerX is replaced by the canvas centre.
                if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
                    centerX = canvas.getWidth() / 2;
                }
                // Placement 2 puts the top of the frame 2.5% below the canvas top, 3 puts its
                // bottom at 66% of the height, and any other value puts its bottom 14% above the
                // canvas bottom. With a 2000 px canvas and a 600 px frame the centre y is 350,
                // 1020 or 1420.
                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    centerY = canvas.getHeight() * 0.025f + emptyWatch.getHeight() / 2;
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                    centerY = canvas.getHeight() * 0.66f - emptyWatch.getHeight() / 2;
                } else {
                    centerY = canvas.getHeight() - canvas.getHeight() * 0.14f - emptyWatch.getHeight() / 2;
                }
                left = centerX - palletBitmap.getWidth() / 2;
                top = centerY - palletBitmap.getHeight() / 2;
                // The face and the frame share one centre, and the frame is drawn second so it
                // lies over the face.
                canvas.drawBitmap(palletBitmap, left, top, backgroundBitmapPaint);
                left = centerX - emptyWatch.getWidth() / 2;
                top = centerY - emptyWatch.getHeight() / 2;
                canvas.drawBitmap(emptyWatch, left, top, backgroundBitmapPaint);
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();

                recycleAllBitmaps();

                setWidget(true);
                createWatchWidget();
                setWidget(false);

                setLiveWallpaper(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Bitmap getWidgetBitmap() {
        // Uses the smaller side of the display: a 1080 × 1920 display gives 1080. widgetBitmap
        // exists only after an onDraw in widget mode, and before that getWidth throws.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        int x = size.x;
        int y = size.y;
        // A 400 px face gives a 560 px widget bitmap, which a 1080 px display returns as it is; an
        // 800 px face gives 1120 px, which is scaled down to 1080 × 1080.
        int widgetSize = widgetBitmap.getWidth();

        // When the display's smaller(x, y) exceeds the widget width, the existing bitmap is
        // returned unscaled. Otherwise it is scaled to a square of that size. Returns null if
        // scaling fails.
        if (smaller(x,y) > widgetSize) {
            return widgetBitmap;
        } else {
            try {
                return Bitmap.createScaledBitmap(widgetBitmap, smaller(x,y), smaller(x,y), true);
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Picks one of eight frame pictures by index and asks Utils for it at 1.48 × screenSize. Any
     * other index leaves emptyWatch as it was.
     */
    public void setupWidgetImage(int widgetImage) {
        // Widget onDraw calls this on every frame, so the frame picture is decoded again each
        // time.
        switch (widgetImage) {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
                break;
        }
    }

    private Bitmap resizeBitmap(Bitmap toResize, int width, int height) {
        try {
            return Bitmap.createScaledBitmap(toResize, width, height, true);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws twelve radial lines from an inner radius out to the edge. On a 400 px screen they run
     * from radius 150 to 200; on a 280 px screen from 130 to 140.
     */
    private void drawTicks(Canvas canvas) {
        float innerT, outerT, innerX, innerY, outerX, outerY;

        // Screens up to 300 px get shorter ticks, 10 px instead of 50.
        if (screenSize > 300) {
            innerT = mCenterX - 50f;
        } else {
            innerT = mCenterX - 10f;
        }

        outerT = mCenterX;

        for (int i = 0; i < 12; i++) {
            // Steps of 30°. x uses sin and y uses −cos because canvas y grows downwards, so i = 0
            // points to 12 o'clock and i = 3 points to 3 o'clock.
            float angle = (float)(i * Math.PI * 2f / 12f);
            innerX = (float)Math.sin(angle) * innerT;
            innerY = (float)-Math.cos(angle) * innerT;
            outerX = (float)Math.sin(angle) * outerT;
            outerY = (float)-Math.cos(angle) * outerT;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
                    mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

    /**
     * Draws one frame into palletBitmap and delivers it. Animation steps run before drawing, so
     * each frame shows the positions already moved for that frame.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }

        final long timeMs = System.currentTimeMillis();

        analogCalendar.setTimeInMillis(timeMs);

        time.setToNow();

        // Widgets get no preference listener or time receiver redraws, so each widget frame
        // reloads weather, frame picture, colours and time zones itself.
        if (isWidget) {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }

        // On the first frame each active slot starts its arrival; when animation is off,
        // startAnimation simply places the plates at rest.
        if (startingWatchFace) {
            for (int c : COMPLICATION_IDS) {
                if (isCompActive(c)) {
                    startAnimation(c, true);
                }
            }
            startingWatchFace = false;
        }

        // Moves each animating slot one step. The direction comes from isArrivingArray.
        for (int c : COMPLICATION_IDS) {
            if (isAnimatingArray.get(c)) {
                animateComp(c, isArrivingArray.get(c));
            }
        }

        // The dial and hands are drawn only when the bitmaps are built and the face is marked
        // ready.
        if (this.drawClock) {
            if (this.isWatchfaceReady) {
                drawBackground(canvas);
                drawAnalog(canvas, time);
            }
        } else {
            // A full white circle shown while the bitmaps are being rebuilt.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);
        }

        try {
            // Both masks are applied with DST_IN, so a semi-transparent mask edge counts twice: a
            // mask pixel at about half alpha leaves the face pixel at about a quarter of its
            // alpha.
            canvas.drawBitmap(canvasMaskBitmap, 0f, 0f, canvasMaskPaint);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Setting the mode on every frame keeps maskPaint in DST_IN whatever state it was in
            // before.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isWidget) {
            // A new square 1.4 × screenSize bitmap on every widget frame. A 400 px face gives 560
            // × 560 with the face drawn at (80, 80).
            widgetBitmap = Bitmap.createBitmap((int)(screenSize * 1.4), (int)(screenSize * 1.4),  Bitmap.Config.ARGB_8888);
            // This local canvas hides the field of the same name, so the face in palletBitmap is
            // not drawn over.
            Canvas canvas = new Canvas(widgetBitmap);

            canvas.drawBitmap(palletBitmap, canvas.getWidth() / 2 - palletBitmap.getWidth() / 2, canvas.getHeight() / 2 - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
            canvas.drawBitmap(emptyWatch, canvas.getWidth() / 2 - emptyWatch.getWidth() / 2, canvas.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundBitmapPaint);

        } else if (!isLiveWallpaper && imageView != null){
            // Hands the same bitmap object to the view on every frame.
            imageView.setImageBitmap(palletBitmap);
        }
    }

    /**
     * Selects the ambient look only in outline mode, whether from "inAmbientMode" or from
     * "isAlwaysAmbient". It sets drawAmbient for the rest of the frame.
     */
    private void drawBackground(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else {
            drawAmbient = false;
            backgroundNonAmbient(canvas);
        }
    }

    /**
     * Black fill, then the complications if allowed, then the tinted ambient dial, then the ticks.
     * The dial is drawn after the plates, so wherever they overlap the dial covers them.
     */
    private void backgroundAmbient(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        // In ambient mode "isDrawCompsSwitch" can hide all complications.
        if (drawComps()) {
            drawDigital(canvas);
            drawComplications(COMPLICATION_DATE, canvas);
        }
        // The ambient dial is centred with integer halves, so odd sizes are off by up to half a
        // pixel.
        canvas.drawBitmap(backgroundAmbientBitmap, canvas.getWidth() / 2 - backgroundAmbientBitmap.getWidth() / 2, canvas.getHeight() / 2 - backgroundAmbientBitmap.getHeight() / 2, this.ambientColorTintPaint);
        drawTicks(canvas);
    }

    private void setGearRotateDegree(boolean isLargeGear, int step) {
        if (isLargeGear) {
            largeGearRotateDegree -= step;
            if (largeGearRotateDegree <= -360) {
                largeGearRotateDegree = 0;
            }
        } else {
            if (isAnimatingPlate()) {
                smallGearRotateDegree -= (step * 3);
                if (smallGearRotateDegree <= -360) {
                    smallGearRotateDegree = 0;
                }
            } else {
                smallGearRotateDegree += step;
                if (smallGearRotateDegree >= 360) {
                    smallGearRotateDegree = 0;
                }
            }
        }
    }

    /**
     * Stacks the non-ambient layers from bottom to top. The side and digital complications go
     * under the numbers and the date goes above them, and the ring, chrome and tick layers go over
     * all of those.
     */
    private void backgroundNonAmbient(Canvas canvas) {

        canvas.drawBitmap(backgroundBitmap, canvas.getWidth() / 2 - backgroundBitmap.getWidth() / 2, canvas.getHeight() / 2 - backgroundBitmap.getHeight() / 2, backgroundBitmapPaint);

        // The background 1 tint is an optional translucent disc laid over the background image.
        if (sharedPrefs.getBoolean("isBackground1Switch", false)) {
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, background1ColorTintPaint);
        }

        canvas.drawBitmap(smallNumbersBackgroundBitmap, canvas.getWidth() / 2 - smallNumbersBackgroundBitmap.getWidth() / 2, canvas.getHeight() / 2 - smallNumbersBackgroundBitmap.getHeight() / 2, backgroundBitmapPaint);

        canvas.drawBitmap(smallNumbersBitmap, canvas.getWidth() / 2 - smallNumbersBitmap.getWidth() / 2, canvas.getHeight() / 2 - smallNumbersBitmap.getHeight() / 2, colorHighlight1TintBitmapPaint);

        // Draws the watch, step and digital slots before the numbers, so the numbers can cover
        // them.
        if (drawComps()) {
            drawDigital(canvas);
        }
        drawNumbers(canvas);

        if (drawComps()) {
            // The date slot is drawn after the numbers.
            drawComplications(COMPLICATION_DATE, canvas);
        }

        // The outer ring, chrome and tick layers come last among the background layers, so they
        // sit above every complication plate.
        canvas.drawBitmap(outerRingBitmap, canvas.getWidth() / 2 - outerRingBitmap.getWidth() / 2, canvas.getHeight() / 2 - outerRingBitmap.getHeight() / 2, backgroundBitmapPaint);

        canvas.drawBitmap(chromeBitmap, canvas.getWidth() / 2 - chromeBitmap.getWidth() / 2, canvas.getHeight() / 2 - chromeBitmap.getHeight() / 2, backgroundBitmapPaint);

        canvas.drawBitmap(chromeColorBitmap, canvas.getWidth() / 2 - chromeColorBitmap.getWidth() / 2, canvas.getHeight() / 2 - chromeColorBitmap.getHeight() / 2, colorHighlight1TintBitmapPaint);

        canvas.drawBitmap(ticksBackgroundBitmap, canvas.getWidth() / 2 - ticksBackgroundBitmap.getWidth() / 2, canvas.getHeight() / 2 - ticksBackgroundBitmap.getHeight() / 2, colorHighlight2TintBitmapPaint);

        canvas.drawBitmap(ticksBitmap, canvas.getWidth() / 2 - ticksBitmap.getWidth() / 2, canvas.getHeight() / 2 - ticksBitmap.getHeight() / 2, backgroundBitmapPaint);

        canvas.drawBitmap(smallTicksBitmap, canvas.getWidth() / 2 - smallTicksBitmap.getWidth() / 2, canvas.getHeight() / 2 - smallTicksBitmap.getHeight() / 2, background2ColorTintPaint);
    }

    /**
     * Loads a third-party icon from an "icons" folder under the app's data directory. Each call
     * reads and decodes the file again, and drawComplications can call it twice in one frame for
     * the same slot.
     */
    private Bitmap getIcon(final int id) {
        Bitmap drawable = null;

        File folder = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
        // Takes the part of the preferences file name before the first underscore. The file for
        // the digital slot is that part followed by "_COMPLICATION_DIGITAL_icon.png".
        String prefsPrefix = SHARED_PREF_NAME.split("_")[0];

        File file;

        switch(id) {
            case COMPLICATION_DIGITAL:
                file = new File(folder + "/" + prefsPrefix + "_COMPLICATION_DIGITAL_icon.png");
                break;
            case COMPLICATION_DATE:
                file = new File(folder + "/" + prefsPrefix + "_COMPLICATION_DATE_icon.png");
                break;
            case COMPLICATION_WATCH:
                file = new File(folder + "/" + prefsPrefix + "_COMPLICATION_WATCH_icon.png");
                break;
            case COMPLICATION_PHONE:
                file = new File(folder + "/" + prefsPrefix + "_COMPLICATION_PHONE_icon.png");
                break;
            case COMPLICATION_WEATHER:
                file = new File(folder + "/" + prefsPrefix + "_COMPLICATION_WEATHER_icon.png");
                break;
            case COMPLICATION_STEP:
                file = new File(folder + "/" + prefsPrefix + "_COMPLICATION_STEP_icon.png");
                break;
            default:
                // Any other id leaves file null. getAbsolutePath then throws, the catch takes it
                // and the method returns null.
                file = null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile returns null when the file is missing or unreadable, so callers check for
            // null.
            drawable = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Scales the bitmap so that it fits inside a square of side newWidth while keeping its aspect
     * ratio. A 200 × 100 image fitted to 50 gets factor min(0.25, 0.5) = 0.25 and becomes 50 × 25.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale, float newWidth, boolean filter) {

        try {
            float width = bitmapToScale.getWidth();
            float height = bitmapToScale.getHeight();
            // The smaller factor makes the longer side equal newWidth.
            float factor = Math.min(newWidth / width, newWidth / height);
            return Bitmap.createScaledBitmap(bitmapToScale, Math.round(width * factor), Math.round(height * factor), filter);
        } catch(NullPointerException npe) {
            npe.printStackTrace();
            // On failure the input comes back unchanged; for a null input that means null.
            return bitmapToScale;
        } catch(Exception e) {
            e.printStackTrace();
            return bitmapToScale;
        }

    }

    private String getTickerText(String text, int startChar, int maxChar) {
        if(text.length() > maxChar) {
            try {
                int maxLength;
                if (startChar + maxChar < text.length()) {
                    maxLength = startChar + maxChar;
                } else {
                    maxLength = text.length();
                }
                return text.substring(startChar, maxLength);
            } catch(ArrayIndexOutOfBoundsException ioobe) {
                ioobe.printStackTrace();
                return text;
            } catch(StringIndexOutOfBoundsException ioobe) {
                ioobe.printStackTrace();
                return text;
            } catch(Exception e) {
                e.printStackTrace();
                return text;
            }
        }

        return text;
    }

    private int setStartCharacter(String text, int startChar, int cycles) {
        if(cycles == 0) {
            if(startChar < text.length() - 1) {
                return startChar + 1;
            } else {
                return 0;
            }
        } else {
            return startChar;
        }
    }

    /**
     * Shrinks the paint's text size one pixel at a time until the text fits maxWidth, and leaves
     * the paint at that size. It never grows the text, so callers reset the size first.
     */
    private float resizePaintTextSize(String text, float maxWidth, Paint mTextPaint) {
        boolean fits = false;
        float textSizeWithMaxWith = mTextPaint.getTextSize();

        while (!fits) {
            // Text 120 px wide at size 34 with a 100 px limit needs about six steps, down to
            // roughly 28. Empty text measures 0 and leaves the size alone.
            if (mTextPaint.measureText(text) > maxWidth) {
                textSizeWithMaxWith -= 1;
                mTextPaint.setTextSize(textSizeWithMaxWith);
            } else {
                fits = true;
            }
        }

        // Callers read the new size back from the paint rather than from this value.
        return textSizeWithMaxWith;
    }

    /**
     * Marks the slot as animating and sets its start position. The next animateComp call does the
     * moving, and endAnimation finishes.
     */
    private void startAnimation(int compId, boolean isArrivingAnimation) {
        Log.d(TAG, "startAnimation: " + isArrivingAnimation);

        // Set on every start.
        isAnimatingPlates = true;
        isAnimatingArray.put(compId, true);

        // animateComp and endAnimation test the same three conditions. All three places must
        // change together, or a slot could be parked off screen with nothing to bring it back.
        if (!sharedPrefs.getBoolean("isAnimated", false) || isWidget || sharedPrefs.getBoolean("isAlwaysAmbient", false)) {

            // No animation: place every complication (and its hidden partner 6, 7, 8) at its final position
            compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.21f);
            compYCenterArray.put(COMPLICATION_DIGITAL_B, screenHeight * 0.15266317f);
            compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.805f);
            compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.244f);
            compXCenterArray.put(COMPLICATION_WATCH_B, screenWidth * 0.18f);
            compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.756f);
            compXCenterArray.put(COMPLICATION_STEP_B, screenWidth * 0.82f);

            // Without animation, every slot and lower plate is placed at rest, not just compId,
            // and the targets match those places. The next animateComp then ends the animation at
            // once.
            tempAnimateArray.put(COMPLICATION_DIGITAL, screenHeight * 0.21f);
            tempAnimateArray.put(COMPLICATION_DIGITAL_B, screenHeight * 0.15266317f);
            tempAnimateArray.put(COMPLICATION_DATE, screenHeight * 0.805f);
            tempAnimateArray.put(COMPLICATION_WATCH, screenWidth * 0.244f);
            tempAnimateArray.put(COMPLICATION_WATCH_B, screenWidth * 0.18f);
            tempAnimateArray.put(COMPLICATION_STEP, screenWidth * 0.756f);
            tempAnimateArray.put(COMPLICATION_STEP_B, screenWidth * 0.82f);
        } else {
            // The isArrivingAnimation flag chooses the start positions here; the direction
            // animateComp moves in comes from isArrivingArray.
            if (isArrivingAnimation) {
                // Target position goes to tempAnimateArray, the plate starts just outside the screen edge
                switch(compId) {
                    case COMPLICATION_DIGITAL:
                        tempAnimateArray.put(COMPLICATION_DIGITAL, screenHeight * 0.21f);
                        tempAnimateArray.put(COMPLICATION_DIGITAL_B, screenHeight * 0.15266317f);
                        // The digital plate and its lower plate start a quarter of their heights
                        // above the top edge.
                        compYCenterArray.put(COMPLICATION_DIGITAL, 0f - digitalBitmap.getHeight() * 0.25f);
                        compYCenterArray.put(COMPLICATION_DIGITAL_B, 0f - digitalBottomBitmap.getHeight() * 0.25f);
                        break;
                    case COMPLICATION_STEP:
                        tempAnimateArray.put(COMPLICATION_STEP, screenWidth * 0.756f);
                        tempAnimateArray.put(COMPLICATION_STEP_B, screenWidth * 0.82f);
                        compXCenterArray.put(COMPLICATION_STEP, screenWidth + stepBitmap.getWidth() * 0.25f);
                        compXCenterArray.put(COMPLICATION_STEP_B, screenWidth + stepBottomBitmap.getWidth() * 0.25f);
                        break;
                    case COMPLICATION_WATCH:
                        tempAnimateArray.put(COMPLICATION_WATCH, screenWidth * 0.244f);
                        tempAnimateArray.put(COMPLICATION_WATCH_B, screenWidth * 0.18f);
                        compXCenterArray.put(COMPLICATION_WATCH, 0f - batteryBitmap.getWidth() * 0.25f);
                        compXCenterArray.put(COMPLICATION_WATCH_B, 0f - batteryBottomBitmap.getWidth() * 0.25f);
                        break;
                    case COMPLICATION_DATE:
                        tempAnimateArray.put(COMPLICATION_DATE, screenHeight * 0.805f);
                        compYCenterArray.put(COMPLICATION_DATE, screenHeight + dateBitmap.getHeight() * 0.25f);
                        break;
                }
            } else {
                // A departure starts from the resting position and moves outwards from there.
                switch(compId) {
                    case COMPLICATION_DIGITAL:
                        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.21f);
                        compYCenterArray.put(COMPLICATION_DIGITAL_B, screenHeight * 0.15266317f);
                        break;
                    case COMPLICATION_STEP:
                        compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.756f);
                        compXCenterArray.put(COMPLICATION_STEP_B, screenWidth * 0.82f);
                        break;
                    case COMPLICATION_WATCH:
                        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.244f);
                        compXCenterArray.put(COMPLICATION_WATCH_B, screenWidth * 0.18f);
                        break;
                    case COMPLICATION_DATE:
                        compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.805f);
                        break;
                }
            }
        }
    }

    /**
     * Finishes an animation. When arriving, the main plate snaps to its target; the lower plate
     * stays where the last step left it, within one step of its own target.
     */
    private void endAnimation(int compArrID, boolean arriving){
        Log.d(TAG, "endAnimation: ");

        // When leaving with animation on, this parks the plate off screen and commits every switch
        // of that slot as off.
        if (sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (arriving) {
                switch (compArrID) {
                    case COMPLICATION_DIGITAL:
                        // Snaps to the target stored by startAnimation.
                        compYCenterArray.put(compArrID,
                                tempAnimateArray.get(compArrID));
                        break;

                    case COMPLICATION_DATE:
                        compYCenterArray.put(compArrID, tempAnimateArray.get(compArrID));
                        break;
                    case COMPLICATION_WATCH:
                        compXCenterArray.put(compArrID, tempAnimateArray.get(compArrID));
                        break;
                    case COMPLICATION_STEP: // weather
                        compXCenterArray.put(compArrID, tempAnimateArray.get(compArrID));
                        break;
                }
            } else {
                // The plate is put back at the quarter-size offset that the next arrival starts
                // from, even if it had moved further out.
                switch (compArrID) {
                    case COMPLICATION_DIGITAL:
                        compYCenterArray.put(compArrID, 0F - (digitalBitmap.getHeight() * 0.25F));
                        // Each write commits at once, so isCompActive below already sees the slot
                        // as off.
                        prefEditor.putBoolean("isDigitalSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompDigital", false).commit();
                        break;

                    case COMPLICATION_DATE:
                        compYCenterArray.put(compArrID, screenHeight + (dateBitmap.getHeight() * 0.25F));
                        prefEditor.putBoolean("isDateSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompDate", false).commit();
                        break;
                    case COMPLICATION_WATCH:
                        compXCenterArray.put(compArrID, 0F - (batteryBitmap.getWidth() * 0.25F));
                        prefEditor.putBoolean("isWatchSwitch", false).commit();
                        prefEditor.putBoolean("isPhoneSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompWatch", false).commit();
                        break;
                    case COMPLICATION_STEP: // weather
                        compXCenterArray.put(compArrID, screenWidth + (batteryBitmap.getWidth() * 0.25F));
                        prefEditor.putBoolean("isWeatherSwitch", false).commit();
                        prefEditor.putBoolean("isStepSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompStep", false).commit();
                        break;
                }
            }
        }else{
            // store the current switch states
            prefEditor.putBoolean("isDigitalSwitch", isDigitalSwitchTemp).commit();
            // Without animation the in-memory switches are copied to the stored "…Switch" keys, so
            // isCompActive below reflects them.
            prefEditor.putBoolean("isDateSwitch", isDateSwitchTemp).commit();
            prefEditor.putBoolean("isWatchSwitch", isWatchSwitchTemp).commit();
            prefEditor.putBoolean("isPhoneSwitch", isPhoneSwitchTemp).commit();
            prefEditor.putBoolean("isWeatherSwitch", isWeatherSwitchTemp).commit();
            prefEditor.putBoolean("isStepSwitch", isStepSwitchTemp).commit();
        }

        // Stops onDraw from stepping this slot.
        isAnimatingArray.put(compArrID, false);
        // Flips the direction, so the next animation of this slot runs the other way.
        isArrivingArray.put(compArrID, !arriving);
        // Must follow the writes above, since isCompActive reads the stored keys they just
        // changed.
        isCompActiveArray.put(compArrID, isCompActive(compArrID));
    }

    private boolean isAnimatingPlate(){
        for (int id : COMPLICATION_IDS) {
            if (isAnimatingArray.get(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves one slot by one step per frame. The main plate moves 4 px and its lower plate 2 px
     * while arriving and 1 px while leaving; the sizes go up only when screenSize is exactly 600.
     */
    private void animateComp(int compArrID, boolean arriving){
        int animationSpeed = 4;
        int animationSpeedArrivingBottom = 2;
        int animationSpeedLeavingBottom = 1;
        // Any other size, 599 for example, keeps the slower speeds.
        if(screenSize == 600){
            animationSpeed = 8;
            animationSpeedArrivingBottom = 4;
            animationSpeedLeavingBottom = 3;
        }
        // With animation off the slot ends at once through the else branch below.
        if (sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if(arriving){
                switch (compArrID) {
                    case COMPLICATION_DIGITAL:
                        // The digital arrival ends when the lower plate reaches its target, not
                        // the main one. If the lower plate starts at −20 with its target at 61.07,
                        // 2 px steps take about 40 frames, about 0.8 s at the default 20 ms.
                        if(compYCenterArray.get(COMPLICATION_DIGITAL_B) + animationSpeedArrivingBottom < tempAnimateArray.get(COMPLICATION_DIGITAL_B)) {
                           // The main plate moves faster and is clamped at its target, where it
                           // waits while the lower plate finishes.
                           if(compYCenterArray.get(compArrID) + animationSpeed < tempAnimateArray.get(compArrID)){
                               compYCenterArray.put(compArrID,
                                       compYCenterArray.get(compArrID) + animationSpeed);
                           }else{
                               compYCenterArray.put(compArrID, tempAnimateArray.get(compArrID));
                           }
                            compYCenterArray.put(COMPLICATION_DIGITAL_B, compYCenterArray.get(COMPLICATION_DIGITAL_B) + animationSpeedArrivingBottom);
                        } else {
                            endAnimation(compArrID, arriving);
                        }
                        break;

                    case COMPLICATION_DATE:
                        // The date plate moves upwards until it is within one step of its target,
                        // and endAnimation then snaps it into place.
                        if (compYCenterArray.get(compArrID) - animationSpeed > tempAnimateArray.get(compArrID)){
                            compYCenterArray.put(compArrID, compYCenterArray.get(compArrID) - animationSpeed);

                        } else {
                            endAnimation(compArrID, arriving);
                        }
                        break;
                    case COMPLICATION_WATCH:
                        if(compXCenterArray.get(COMPLICATION_WATCH_B) + animationSpeedArrivingBottom < tempAnimateArray.get(COMPLICATION_WATCH_B)) {
                            if(compXCenterArray.get(compArrID) + animationSpeed < tempAnimateArray.get(compArrID)){
                                compXCenterArray.put(compArrID,
                                        compXCenterArray.get(compArrID) + animationSpeed);
                            }else{
                                compXCenterArray.put(compArrID, tempAnimateArray.get(compArrID));
                            }
                            compXCenterArray.put(COMPLICATION_WATCH_B, compXCenterArray.get(COMPLICATION_WATCH_B) + animationSpeedArrivingBottom);
                        } else {
                            endAnimation(compArrID, arriving);
                        }
                        break;
                    case COMPLICATION_STEP: // weather
                        // The step plates arrive from the right, so they move towards smaller x.
                        if(compXCenterArray.get(COMPLICATION_STEP_B) - animationSpeedArrivingBottom > tempAnimateArray.get(COMPLICATION_STEP_B)) {
                            if (compXCenterArray.get(compArrID) - animationSpeed > tempAnimateArray.get(compArrID)){
                                compXCenterArray.put(compArrID, compXCenterArray.get(compArrID) - animationSpeed);
                            } else {
                                compXCenterArray.put(compArrID, tempAnimateArray.get(compArrID));
                            }
                            compXCenterArray.put(COMPLICATION_STEP_B, compXCenterArray.get(COMPLICATION_STEP_B) - animationSpeedArrivingBottom);
                        } else {
                            endAnimation(compArrID, arriving);
                        }
                        break;
                }
            } else {
                // A departure ends when the main plate's centre is half a plate beyond the edge.
                // Each lower plate moves 1 px a frame at the default speeds and stops where it is
                // at that moment.
                switch (compArrID) {
                    case COMPLICATION_DIGITAL:
                        // Integer division: a 120 px plate ends once the centre is at or above
                        // −60, about 36 frames of 4 px from its resting y of 84 on a 400 px
                        // screen.
                        if (compYCenterArray.get(compArrID) > 0 - (digitalBitmap.getHeight() / 2)) {
                            compYCenterArray.put(compArrID, compYCenterArray.get(compArrID) - animationSpeed);
                            compYCenterArray.put(COMPLICATION_DIGITAL_B, compYCenterArray.get(COMPLICATION_DIGITAL_B) - animationSpeedLeavingBottom);
                        } else{
                            endAnimation(compArrID, arriving);
                        }
                        break;

                    case COMPLICATION_DATE:
                        if (compYCenterArray.get(compArrID) < screenHeight + (dateBitmap.getHeight() / 2)){
                            compYCenterArray.put(compArrID, compYCenterArray.get(compArrID) + animationSpeed);
                        } else {
                            endAnimation(compArrID, arriving);
                        }
                        break;
                    case COMPLICATION_WATCH:
                        if(compXCenterArray.get(compArrID) > 0 - (batteryBitmap.getWidth() / 2)){
                            compXCenterArray.put(compArrID, compXCenterArray.get(compArrID) - animationSpeed);
                            compXCenterArray.put(COMPLICATION_WATCH_B, compXCenterArray.get(COMPLICATION_WATCH_B) - animationSpeedLeavingBottom);
                        }else{
                            endAnimation(compArrID, arriving);
                        }
                        break;
                    case COMPLICATION_STEP: // weather
                        if(compXCenterArray.get(compArrID) < screenWidth + (batteryBitmap.getWidth() / 2)) {
                            compXCenterArray.put(compArrID, compXCenterArray.get(compArrID) + animationSpeed);
                            compXCenterArray.put(COMPLICATION_STEP_B, compXCenterArray.get(COMPLICATION_STEP_B) + animationSpeedLeavingBottom);
                        } else {
                            endAnimation(compArrID, arriving);
                        }
                        break;
                }
            }
        }else{
            // Without animation the slot ends on its first step.
            endAnimation(compArrID, arriving);
        }
    }


    /**
     * Public entry point that rechecks a slot against the in-memory switches. The catch absorbs a
     * call made before setup built the state arrays.
     */
    public void updateAnimations(int compArrID){
        Log.d(TAG, "updateAnimations: ");
        try {
            switch (compArrID) {
                case COMPLICATION_DIGITAL:
                    animationCheck(compArrID, isDigitalSwitchTemp);
                    break;
                case COMPLICATION_DATE:
                    animationCheck(compArrID, isDateSwitchTemp);
                    break;
                case COMPLICATION_WATCH:
                    // The WATCH and STEP slots are checked only while still, and against both of
                    // their built-in switches.
                    if(!isAnimatingArray.get(compArrID)) {
                        animationCheck(compArrID, isWatchSwitchTemp);
                        animationCheck(compArrID, isPhoneSwitchTemp);
                    }
                    break;
                case COMPLICATION_STEP: // weather
                    if(!isAnimatingArray.get(compArrID)) {
                        animationCheck(compArrID, isStepSwitchTemp);
                        animationCheck(compArrID, isWeatherSwitchTemp);
                    }
                    break;
            }
        } catch(NullPointerException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an arrival only when the slot is marked inactive and at least one source is on, and a
     * departure only when it is marked active and all sources are off; any other case does
     * nothing. isValue only chooses which test runs, so repeating the same value is ignored.
     */
    private void animationCheck(int compArrID, boolean isValue){
        Log.d(TAG, "animationCheck: ");
        switch (compArrID) {
            case COMPLICATION_DIGITAL:
                // isCompActiveArray changes only in endAnimation, so during a running arrival an
                // "off" is ignored, because the slot is still marked inactive. When the arrival
                // ends, endAnimation takes the state from the stored keys.
                if (isValue) {
                    if (!isCompActiveArray.get(compArrID) && (isDigitalSwitchTemp || isDigitalCompSwitch)) {
                        startAnimation(compArrID, isValue);
                    }
                } else {
                    if (isCompActiveArray.get(compArrID) && !isDigitalSwitchTemp && !isDigitalCompSwitch) {
                        startAnimation(compArrID, isValue);
                    }
                }
                break;
            case COMPLICATION_DATE:
                if (isValue) {
                    if (!isCompActiveArray.get(compArrID) && (isDateSwitchTemp || isDateCompSwitch)) {
                        startAnimation(compArrID, isValue);
                    }
                } else {
                    if (isCompActiveArray.get(compArrID) && !isDateSwitchTemp && !isDateCompSwitch){
                        startAnimation(compArrID, isValue);
                    }
                }
                break;
            case COMPLICATION_WATCH:
                if (isValue) {
                    if (!isCompActiveArray.get(compArrID) && (isWatchSwitchTemp || isPhoneSwitchTemp || isWatchCompSwitch)){
                        startAnimation(compArrID, isValue);
                    }
                } else{
                    if (isCompActiveArray.get(compArrID)&& !isWatchSwitchTemp && !isPhoneSwitchTemp && !isWatchCompSwitch){
                        startAnimation(compArrID, isValue);
                    }
                }
                break;
            case COMPLICATION_STEP: // weather
                if (isValue) {
                    if (!isCompActiveArray.get(compArrID) && (isWeatherSwitchTemp || isStepSwitchTemp || isStepCompSwitch)){
                        startAnimation(compArrID, isValue);
                    }
                } else{
                    if(isCompActiveArray.get(compArrID) && !isWeatherSwitchTemp && !isStepSwitchTemp && !isStepCompSwitch){
                        startAnimation(compArrID, isValue);
                    }
                }
                break;
        }
    }

    /**
     * Draws the plate bitmaps of one slot at its current animated position. Each main plate is
     * anchored at a fixed fraction of its size rather than its middle.
     */
    private void drawCompBackground(Canvas canvas, int compArrID) {
        switch (compArrID) {
            case COMPLICATION_DATE:
                if (drawAmbient) {
                    // The date plate's top lies 37% of its height above the slot's centre y.
                    canvas.drawBitmap(dateAmbientBitmap, (canvas.getWidth() / 2) - (dateAmbientBitmap.getWidth() / 2), compYCenterArray.get(compArrID) - (dateBitmap.getHeight() * 0.37F), ambientColorTintPaint);
                }else {
                    canvas.drawBitmap(dateBitmap, (canvas.getWidth() / 2) - (dateBitmap.getWidth() / 2), compYCenterArray.get(compArrID) - (dateBitmap.getHeight() * 0.37F), backgroundBitmapPaint);
                }
                break;
            case COMPLICATION_DIGITAL:
                if (drawAmbient) {
                    // In ambient mode the digital plates use the tinted paint; the lower plate is
                    // centred on its own y, and the upper one is anchored at 62.5% of its height.
                    canvas.drawBitmap(digitalBottomAmbientBitmap, (canvas.getWidth() / 2) - (digitalBottomAmbientBitmap.getWidth() / 2), compYCenterArray.get(COMPLICATION_DIGITAL_B) - (digitalBottomAmbientBitmap.getHeight() / 2), ambientColorTintPaint);
                    canvas.drawBitmap(digitalAmbientBitmap, (canvas.getWidth() / 2) - (digitalAmbientBitmap.getWidth() / 2), compYCenterArray.get(compArrID) - (digitalAmbientBitmap.getHeight() * 0.6253197F), ambientColorTintPaint);
                }else {
                    canvas.drawBitmap(digitalBottomBitmap, (canvas.getWidth() / 2) - (digitalBottomBitmap.getWidth() / 2), compYCenterArray.get(COMPLICATION_DIGITAL_B) - (digitalBottomBitmap.getHeight() / 2), backgroundBitmapPaint);
                    canvas.drawBitmap(digitalBitmap, (canvas.getWidth() / 2) - (digitalBitmap.getWidth() / 2), compYCenterArray.get(compArrID) - (digitalBitmap.getHeight() * 0.6253197F), backgroundBitmapPaint);
                }
                break;
            case COMPLICATION_WATCH:
                if (drawAmbient) {
                    // The lower side plates keep backgroundBitmapPaint even in ambient mode, so
                    // AMBIENT_COLOR tints only the upper plate.
                    canvas.drawBitmap(batteryBottomAmbientBitmap, compXCenterArray.get(COMPLICATION_WATCH_B) - (batteryBottomAmbientBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (batteryBottomAmbientBitmap.getHeight() / 2), backgroundBitmapPaint);
                    // The watch plate's left edge is 57.7% of its width left of its x, and the
                    // step plate uses 42.3%; the two fractions add up to 1, which mirrors the
                    // plates about their x positions.
                    canvas.drawBitmap(batteryAmbientBitmap,  compXCenterArray.get(compArrID) - (batteryAmbientBitmap.getWidth() * 0.577134F), (canvas.getHeight() / 2) - (batteryAmbientBitmap.getHeight() / 2), ambientColorTintPaint);
                }else {
                    canvas.drawBitmap(batteryBottomBitmap, compXCenterArray.get(COMPLICATION_WATCH_B) - (batteryBottomBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (batteryBottomBitmap.getHeight() / 2), backgroundBitmapPaint);
                    canvas.drawBitmap(batteryBitmap,  compXCenterArray.get(compArrID) - (batteryBitmap.getWidth() * 0.577134F), (canvas.getHeight() / 2) - (batteryBitmap.getHeight() / 2), backgroundBitmapPaint);
                }
                break;
            case COMPLICATION_STEP: // weather
                if (drawAmbient) {
                    canvas.drawBitmap(stepBottomAmbientBitmap, compXCenterArray.get(COMPLICATION_STEP_B) - (stepBottomAmbientBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (stepBottomAmbientBitmap.getHeight() / 2), backgroundBitmapPaint);
                    // Same placement as the normal step plate, drawn with the ambient bitmaps.
                    canvas.drawBitmap(stepAmbientBitmap, compXCenterArray.get(compArrID) - (stepAmbientBitmap.getWidth() * 0.422866F), (canvas.getHeight() / 2) - (stepAmbientBitmap.getHeight() / 2), ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(stepBottomBitmap, compXCenterArray.get(COMPLICATION_STEP_B) - (stepBottomBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (stepBottomBitmap.getHeight() / 2), backgroundBitmapPaint);
                    canvas.drawBitmap(stepBitmap, compXCenterArray.get(compArrID) - (stepBitmap.getWidth() * 0.422866F), (canvas.getHeight() / 2) - (stepBitmap.getHeight() / 2), backgroundBitmapPaint);
                }
                break;


        }
    }

    /**
     * Draws the content of one slot: a built-in display when its third-party flag is off,
     * otherwise the stored third-party record.
     */
    private void drawComplications(int id, Canvas canvas) {


        // These get calls unbox, and only the four slot ids have widths and heights, so any other
        // id throws here.
        float currentCompWidth = compWidthArray.get(id);
        float currentCompHeight = compHeightArray.get(id);
        float currentCompXCenter = compXCenterArray.get(id);
        float currentCompYCenter = compYCenterArray.get(id);

        Bitmap iconBitmap = null;

        switch (id) {

            case COMPLICATION_WATCH: // Watch and phone battery
                // The built-in content reads the stored switches on every frame.
                if(!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {

                    if(sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isWatchSwitch", false)) {

                        drawCompBackground(canvas, id);
                        // With both switches on, watch battery is the upper row and phone battery
                        // the lower one, each with its icon to the left of its text.
                        if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            // The text is centred at x plus 0.55 icon widths, and the icon's left
                            // edge is at x minus 0.55 icon widths minus half the text width. With
                            // x 97.6, a 21 px icon and 40 px text, the text spans 89.2 to 129.2
                            // and the icon 66.1 to 87.1, leaving a 2 px gap.
                            canvas.drawText(
                                    sharedPrefs.getString("watchBattery", "100%"),
                                    compXCenterArray.get(id) + watchIconBitmap.getWidth() * 0.55f,
                                    compYCenterArray.get(id) - watchBatteryTextPaint.getTextSize() * 0.40f,
                                    watchBatteryTextPaint);
                            // The icon is lifted 1.35 of its own heights above the centre, which
                            // places it level with the upper row of text.
                            canvas.drawBitmap(watchIconBitmap,
                                    compXCenterArray.get(id) - watchIconBitmap.getWidth() * 0.55f -
                                            watchBatteryTextPaint.measureText(sharedPrefs.getString("watchBattery", "100%")) / 2,
                                    compYCenterArray.get(id) - watchIconBitmap.getHeight() * 1.35f,
                                    watchBitmapPaint);

                            canvas.drawText(
                                    sharedPrefs.getString("phoneBattery", "100%"),
                                    compXCenterArray.get(id) + phoneIconBitmap.getWidth() * 0.55f,
                                    compYCenterArray.get(id) + phoneBatteryTextPaint.getTextSize() * 1.00f,
                                    phoneBatteryTextPaint);
                            canvas.drawBitmap(phoneIconBitmap,
                                    compXCenterArray.get(id) - phoneIconBitmap.getWidth() * 0.55f -
                                            phoneBatteryTextPaint.measureText(sharedPrefs.getString("phoneBattery", "100%")) / 2,
                                    compYCenterArray.get(id) + phoneIconBitmap.getHeight() * 0.25f,
                                    phoneBitmapPaint);
                        } else if (sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            // With one switch on, the text sits just below the centre and the icon
                            // above it.
                            canvas.drawText(
                                    sharedPrefs.getString("watchBattery", "100%"),
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + watchBatteryTextPaint.getTextSize() * 1.0f,
                                    watchBatteryTextPaint);
                            canvas.drawBitmap(watchIconBitmap,
                                    compXCenterArray.get(id) - watchIconBitmap.getWidth() / 2,
                                    compYCenterArray.get(id) - watchIconBitmap.getHeight() * 1.4f,
                                    watchBitmapPaint);
                        } else if (!sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            canvas.drawText(
                                    sharedPrefs.getString("phoneBattery", "100%"),
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + phoneBatteryTextPaint.getTextSize() * 1.0f,
                                    phoneBatteryTextPaint);
                            canvas.drawBitmap(phoneIconBitmap,
                                    compXCenterArray.get(id) - phoneIconBitmap.getWidth() / 2,
                                    compYCenterArray.get(id) - phoneIconBitmap.getHeight() * 1.4f,
                                    phoneBitmapPaint);
                        }
                    }
                } else {
                    // Third-party complication data is stored as an underscore-separated string

                    String data = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "");
                    // The stored record is split on every underscore, so a text field that itself
                    // contains "_" shifts every later field (a number field that no longer parses
                    // leaves the record without a range). String.split also drops trailing
                    // empty fields, so a record ending in empty values can come back with fewer
                    // than 7 parts and is then ignored. An empty stored string yields one empty
                    // part.
                    String[] complicationData = data.split("_");
                    // These defaults are what every branch below sees when the record has fewer
                    // than seven parts.
                    String textValue = "";
                    String text = "";

                    // −1 is the "no range" value tested by the ranged branch below.
                    float endValueNum = -1;
                    float arrowLengthNum = -1;

                    Bitmap largeImage = null;
                    Bitmap smallImage = null;
                    boolean needsResize = false;

                    boolean forcedLongText = false;

                    // Let's check whether we have what we'd need
                    if (complicationData.length >= 7) {
                        // Field layout: [0] whether to load an icon, [1] text or a TYPE- marker,
                        // [2] textValue, [3] arrowLengthNum, [4] start value, [5] end value, [6]
                        // forced long text. When fields 3 to 5 do not all parse as floats,
                        // arrowLengthNum goes back to -1 and the record is drawn with no range.
                        // Boolean.parseBoolean is true only for "true" in any letter case, so any
                        // other text in fields 0 and 6 counts as false. With fewer than 7 parts
                        // every local keeps its default: text stays "" and arrowLengthNum stays
                        // -1, so no branch below draws anything, not even the background.
                        needsResize = Boolean.parseBoolean(complicationData[0]);
                        forcedLongText = Boolean.parseBoolean(complicationData[6]);
                        text = complicationData[1];
                        textValue = complicationData[2];
                        try {
                            arrowLengthNum = Float.parseFloat(complicationData[3]);
                            float startValueNum = Float.parseFloat(complicationData[4]);
                            endValueNum = Float.parseFloat(complicationData[5]);
                            // Shift the end value by the start value; a negative current value becomes zero
                            if (startValueNum != -1) {
                                // The end value becomes the width of the range: start 10 and end
                                // 110 give 100, and start −20 and end 80 also give 100.
                                if (startValueNum < 0) {
                                    endValueNum = endValueNum + (startValueNum * -1);
                                } else {
                                    endValueNum = endValueNum - startValueNum;
                                }
                                if (arrowLengthNum < 0) {
                                    arrowLengthNum = arrowLengthNum + (arrowLengthNum * -1);
                                }
                            }
                        } catch (NumberFormatException e) {
                            arrowLengthNum = -1;
                        }
                    }

                    // The icon file is loaded only when field 0 says so.
                    if (needsResize) {
                        iconBitmap = getIcon(id);
                    }

                    // The branches are tested in this order: TYPE-ICON, TYPE-SMALL-IMAGE, forced
                    // long text, ranged value, then plain text. The first match is the only one
                    // drawn.
                    if(text.equals("TYPE-ICON") &&
                            iconBitmap != null) {
                        drawCompBackground(canvas, id);
                        if (iconBitmap != null) {
                            // A large icon 1.5 times the slot height, about 45.5 px on a 400 px
                            // screen.
                            float iconHeight = currentCompHeight * 1.5f;
                            largeImage = scaleBitmap(iconBitmap,iconHeight,true);

                            canvas.drawBitmap(largeImage,
                                    compXCenterArray.get(id) - largeImage.getWidth() / 2 ,
                                    compYCenterArray.get(id) - largeImage.getHeight() / 2 ,
                                    watchBitmapPaint);
                        }
                    } else if (text.equals("TYPE-SMALL-IMAGE") &&
                            iconBitmap != null) {
                        drawCompBackground(canvas, id);
                        if (iconBitmap != null) {
                            // The small image fits 19.1% of the screen width when textValue is "1"
                            // and three quarters of that otherwise, about 76.5 or 57.3 px on a 400
                            // px screen.
                            float iconHeight = screenWidth * 0.19115442f;
                            if(textValue.equals("1")) {
                                largeImage = scaleBitmap(iconBitmap,iconHeight,true);
                            } else {
                                largeImage = scaleBitmap(iconBitmap,iconHeight * 0.75f,true);
                            }
                            // Ambient mode draws the image in grey.
                            if(drawAmbient) {
                                canvas.drawBitmap(largeImage,
                                        compXCenterArray.get(id) - largeImage.getWidth() / 2,
                                        compYCenterArray.get(id) - largeImage.getHeight() / 2,
                                        shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(largeImage,
                                        compXCenterArray.get(id) - largeImage.getWidth() / 2,
                                        compYCenterArray.get(id) - largeImage.getHeight() / 2,
                                        shortcutPaint);
                            }
                        }
                    } else if(forcedLongText) {
                        drawCompBackground(canvas, id);
                        // setLongText returns three lines for any non-empty text. With an icon
                        // only the first two lines are used, without one up to three.
                        if (text.length() >= 1) {
                            ArrayList<String> inputLongText = setLongText(id, text);
                            if (iconBitmap != null) {
                                smallImage = scaleBitmap(iconBitmap,currentCompHeight,true);
                                canvas.drawBitmap(smallImage,
                                        compXCenterArray.get(id) - smallImage.getWidth() / 2,
                                        compYCenterArray.get(id) - smallImage.getHeight() * 1.20f,
                                        watchBitmapPaint);
                                if (inputLongText.get(1) != "") {
                                    // If 2 lines text
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    // Both lines shrink the same paint, so if the second line is
                                    // wider the first is drawn at that smaller size as well.
                                    resizePaintTextSize(inputLongText.get(0), currentCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(inputLongText.get(1), currentCompWidth, complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(0),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 0.5f,
                                            complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(1),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 1.5f,
                                            complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(inputLongText.get(0), currentCompWidth, complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(0),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 0.35f,
                                            complicationLongTextPaint);
                                }
                            } else {
                                // Three lines sit above, on and below the centre, spaced by about
                                // 1.25 text heights.
                                if (inputLongText.get(2) != "") {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(inputLongText.get(0), currentCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(inputLongText.get(1), currentCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(inputLongText.get(2), currentCompWidth, complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(0),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) - complicationLongTextPaint.getTextSize() * 0.90f,
                                            complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(1),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 0.35f,
                                            complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(2),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 1.80f,
                                            complicationLongTextPaint);

                                } else if (inputLongText.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(inputLongText.get(0), currentCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(inputLongText.get(1), currentCompWidth, complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(0),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) - complicationLongTextPaint.getTextSize() * 0.30f,
                                            complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(1),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 0.90f,
                                            complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(inputLongText.get(0), currentCompWidth, complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(0),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 0.35f,
                                            complicationLongTextPaint);
                                }
                            }
                        }

                    } else if (arrowLengthNum != -1) {
                        drawCompBackground(canvas, id);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The float drawArc form needs API 21, and below it no ring is drawn.
                            // With end 100 and value 25 the scale is 3.4° per unit and the sweep
                            // is 85°.
                            float percentValue = 340f / endValueNum;
                            // Angles run clockwise from 3 o'clock, so starting at −80 over 340°
                            // leaves a 20° gap centred on 12 o'clock.
                            float sweepAngle = percentValue * arrowLengthNum;

                            // Full background ring only outside ambient mode
                            if (!drawAmbient) {
                                // The arc box is a square of 0.9 × slot width centred on the slot,
                                // about 65 px on a 400 px screen.
                                canvas.drawArc(compXCenterArray.get(id) - currentCompWidth * 0.45f,
                                        compYCenterArray.get(id) - currentCompWidth * 0.45f,
                                        compXCenterArray.get(id) + currentCompWidth * 0.45f,
                                        compYCenterArray.get(id) + currentCompWidth * 0.45f,
                                        -80, 340, false, compRangedValue1Paint);
                            }
                            // The value arc is drawn in ambient mode as well, while the background
                            // ring is not.
                            canvas.drawArc(compXCenterArray.get(id) - currentCompWidth * 0.45f,
                                    compYCenterArray.get(id) - currentCompWidth * 0.45f,
                                    compXCenterArray.get(id) + currentCompWidth * 0.45f,
                                    compYCenterArray.get(id) + currentCompWidth * 0.45f,
                                    -80, sweepAngle, false, compRangedValue2Paint);
                        }
                        // The icon is loaded again here, whether or not it was loaded above.
                        if (needsResize) {
                            iconBitmap = getIcon(id);
                        }
                        if (iconBitmap != null) {
                            smallImage = scaleBitmap(iconBitmap,currentCompHeight * 0.8f,true);
                            canvas.drawBitmap(smallImage,
                                    compXCenterArray.get(id) - smallImage.getWidth() / 2,
                                    compYCenterArray.get(id) - smallImage.getHeight() * 1.0f,
                                    watchBitmapPaint);
                            // Line for text
                            resetTextPaint(complicationTextPaint, 75, 17);
                            // With an icon the label goes under it and must fit within half the
                            // slot width.
                            resizePaintTextSize(text, currentCompWidth * 0.5f, complicationTextPaint);
                            canvas.drawText(text,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + complicationTextPaint.getTextSize() * 1.0f,
                                    complicationTextPaint);
                        } else {
                            // If 2 lines text
                            resetTextPaint(complicationTextPaint, 75, 17);
                            // Without an icon the label and the value take two lines inside the
                            // ring, each fitted into half the slot width.
                            resizePaintTextSize(text, currentCompWidth * 0.5f, complicationTextPaint);
                            canvas.drawText(text,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) - complicationTextPaint.getTextSize() * 0.30f,
                                    complicationTextPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(textValue, currentCompWidth * 0.5f, complicationTextPaint);
                            canvas.drawText(textValue,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + complicationTextPaint.getTextSize() * 0.90f,
                                    complicationTextPaint);
                        }
                    } else if (text.length() >= 1) {
                        // Plain text: an icon with the text under it, or two lines of text when
                        // there is no icon.
                        drawCompBackground(canvas, id);
                        if (needsResize) {
                            iconBitmap = getIcon(id);
                        }
                        if (iconBitmap != null) {
                            // The icon fits the slot height and sits 5% of the canvas height above
                            // the centre, with the text the same distance below it.
                            smallImage = scaleBitmap(iconBitmap,currentCompHeight,true);
                            canvas.drawBitmap(smallImage,
                                    compXCenterArray.get(id) - smallImage.getWidth() / 2,
                                    compYCenterArray.get(id) - canvas.getHeight() * 0.05f - smallImage.getHeight() / 2,
                                    watchBitmapPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(text, currentCompWidth, complicationTextPaint);
                            canvas.drawText(text,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + canvas.getHeight() * 0.05f,
                                    complicationTextPaint);
                        } else {
                            // If 2 lines text
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(text, currentCompWidth, complicationTextPaint);
                            // Both lines shrink the same paint, so the first is also drawn at the
                            // second line's size when that one is smaller.
                            resizePaintTextSize(textValue, currentCompWidth, complicationTextPaint);
                            canvas.drawText(text,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) - canvas.getHeight() * 0.02f,
                                    complicationTextPaint);
                            canvas.drawText(textValue,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + canvas.getHeight() * 0.06f,
                                    complicationTextPaint);
                        }

                    }
                }
                break;
            case COMPLICATION_STEP: // Weather and steps
                // The built-in weather and step display, shown while the third-party flag is off.
                if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {

                    if (sharedPrefs.getBoolean("isStepSwitch", false) || sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        drawCompBackground(canvas, id);
                        // With both on, the temperature is the upper row and the step count the
                        // lower one, each with its icon to the left.
                        if (sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)) {
                            canvas.drawText(
                                    currentTemp,
                                    compXCenterArray.get(id) + weatherIconBitmap.getWidth() * 0.52f,
                                    compYCenterArray.get(id) - weatherTextPaint.getTextSize() * 0.36f,
                                    weatherTextPaint);
                            // The icon's left edge is half the temperature width plus 0.52 icon
                            // widths left of x, so it sits just before the centred text.
                            canvas.drawBitmap(weatherIconBitmap,
                                    compXCenterArray.get(id) - weatherTextPaint.measureText(currentTemp) / 2 -  weatherIconBitmap.getWidth() * 0.52f,
                                    compYCenterArray.get(id) - weatherIconBitmap.getHeight() * 1.10f,
                                    weatherBitmapPaint);

                            // Read again on every draw, so a new count shows on the next frame.
                            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                            // Grouped by the default locale: 12345 shows as "12,345" in an English
                            // locale.
                            String stepsNumber = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

                            // Recalculate the growth or shrinking of the font only when the digits change
                            if (!(stepsNumber + " ").equals(tempSteps)) {
                                // The fitted width leaves room for the step icon beside the
                                // number. The cached string ends in a space in this layout, so
                                // switching to or from the steps-only one fits the number again.
                                resetTextPaint(stepTextPaint, 75, 18);
                                // The number must fit the slot width less the icon's width, about
                                // 72.3 − 24 = 48 px if the icon is 24 px wide.
                                resizePaintTextSize(stepsNumber, currentCompWidth - stepCounterBitmap.getWidth(), stepTextPaint);
                                tempSteps = stepsNumber + " ";
                            }

                            canvas.drawText(
                                    stepsNumber,
                                    compXCenterArray.get(id) + stepCounterBitmap.getWidth() * 0.52f,
                                    compYCenterArray.get(id) + stepTextPaint.getTextSize() * 1.00f,
                                    stepTextPaint);
                            canvas.drawBitmap(stepCounterBitmap,
                                    compXCenterArray.get(id) - stepTextPaint.measureText(stepsNumber) / 2 -  stepCounterBitmap.getWidth() * 0.52f,
                                    compYCenterArray.get(id) +stepCounterBitmap.getHeight() * 0.05f,
                                    weatherBitmapPaint);

                        } else if (sharedPrefs.getBoolean("isWeatherSwitch", false) && !sharedPrefs.getBoolean("isStepSwitch", false)) {
                            canvas.drawText(
                                    currentTemp,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + weatherTextPaint.getTextSize() * 1.0f,
                                    weatherTextPaint);
                            canvas.drawBitmap(weatherIconBitmap,
                                    compXCenterArray.get(id) - weatherIconBitmap.getWidth() / 2,
                                    compYCenterArray.get(id) - weatherIconBitmap.getHeight() * 1.10f,
                                    weatherBitmapPaint);
                        } else if (!sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)) {

                            // Steps alone: the number below the centre and the icon above it.
                            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                            String stepsNumber = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

                            // Recalculate the growth or shrinking of the font only when the digits change
                            if (!stepsNumber.equals(tempSteps)) {
                                resetTextPaint(stepTextPaint, 75, 18);
                                // In this layout the number may use the whole slot width.
                                resizePaintTextSize(stepsNumber, currentCompWidth, stepTextPaint);
                                tempSteps = stepsNumber;
                            }

                            canvas.drawText(
                                    stepsNumber,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + stepTextPaint.getTextSize() * 1.0f,
                                    stepTextPaint);
                            canvas.drawBitmap(stepCounterBitmap,
                                    compXCenterArray.get(id) - stepCounterBitmap.getWidth() / 2,
                                    compYCenterArray.get(id) - stepCounterBitmap.getHeight() * 1.4f,
                                    weatherBitmapPaint);
                        }}
                } else {
                    // Third-party complication data is stored as an underscore-separated string

                    String data = sharedPrefs.getString("COMPLICATION_STEP_DATA", "");
                    // Same record layout and branch order as the WATCH slot; here icons and images
                    // are drawn with weatherBitmapPaint.
                    String[] complicationData = data.split("_");
                    String textValue = "";
                    String text = "";

                    float endValueNum = -1;
                    float arrowLengthNum = -1;

                    Bitmap largeImage = null;
                    Bitmap smallImage = null;
                    boolean needsResize = false;

                    boolean forcedLongText = false;

                    // Let's check whether we have what we'd need
                    if (complicationData.length >= 7) {
                        // Parsed as in the WATCH slot.
                        needsResize = Boolean.parseBoolean(complicationData[0]);
                        forcedLongText = Boolean.parseBoolean(complicationData[6]);
                        text = complicationData[1];
                        textValue = complicationData[2];
                        try {
                            arrowLengthNum = Float.parseFloat(complicationData[3]);
                            float startValueNum = Float.parseFloat(complicationData[4]);
                            endValueNum = Float.parseFloat(complicationData[5]);
                            // Shift the end value by the start value; a negative current value becomes zero
                            if (startValueNum != -1) {
                                if (startValueNum < 0) {
                                    endValueNum = endValueNum + (startValueNum * -1);
                                } else {
                                    endValueNum = endValueNum - startValueNum;
                                }
                                if (arrowLengthNum < 0) {
                                    arrowLengthNum = arrowLengthNum + (arrowLengthNum * -1);
                                }
                            }
                        } catch (NumberFormatException e) {
                            arrowLengthNum = -1;
                        }
                    }

                    if (needsResize) {
                        iconBitmap = getIcon(id);
                    }

                    // A large icon in the STEP slot, again 1.5 times the slot height.
                    if(text.equals("TYPE-ICON") &&
                            iconBitmap != null) {
                        drawCompBackground(canvas, id);
                        if (iconBitmap != null) {
                            float iconHeight = currentCompHeight * 1.5f;
                            largeImage = scaleBitmap(iconBitmap,iconHeight,true);

                            canvas.drawBitmap(largeImage,
                                    compXCenterArray.get(id) - largeImage.getWidth() / 2 ,
                                    compYCenterArray.get(id) - largeImage.getHeight() / 2 ,
                                    weatherBitmapPaint);
                        }
                    } else if (text.equals("TYPE-SMALL-IMAGE") &&
                            iconBitmap != null) {
                        drawCompBackground(canvas, id);
                        if (iconBitmap != null) {
                            // The same 19.1% of screen width as the WATCH slot, with textValue "1"
                            // choosing the full size.
                            float iconHeight = screenWidth * 0.19115442f;
                            if(textValue.equals("1")) {
                                largeImage = scaleBitmap(iconBitmap,iconHeight,true);
                            } else {
                                largeImage = scaleBitmap(iconBitmap,iconHeight * 0.75f,true);
                            }
                            if(drawAmbient) {
                                canvas.drawBitmap(largeImage,
                                        compXCenterArray.get(id) - largeImage.getWidth() / 2,
                                        compYCenterArray.get(id) - largeImage.getHeight() / 2,
                                        shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(largeImage,
                                        compXCenterArray.get(id) - largeImage.getWidth() / 2,
                                        compYCenterArray.get(id) - largeImage.getHeight() / 2,
                                        shortcutPaint);
                            }
                        }
                    } else if(forcedLongText) {
                        drawCompBackground(canvas, id);
                        if (text.length() >= 1) {
                            ArrayList<String> inputLongText = setLongText(id, text);
                            if (iconBitmap != null) {
                                smallImage = scaleBitmap(iconBitmap,currentCompHeight,true);
                                canvas.drawBitmap(smallImage,
                                        compXCenterArray.get(id) - smallImage.getWidth() / 2,
                                        compYCenterArray.get(id) - smallImage.getHeight() * 1.20f,
                                        weatherBitmapPaint);
                                if (inputLongText.get(1) != "") {
                                    // If 2 lines text
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(inputLongText.get(0), currentCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(inputLongText.get(1), currentCompWidth, complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(0),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 0.5f,
                                            complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(1),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 1.5f,
                                            complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(inputLongText.get(0), currentCompWidth, complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(0),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 0.35f,
                                            complicationLongTextPaint);
                                }
                            } else {
                                if (inputLongText.get(2) != "") {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(inputLongText.get(0), currentCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(inputLongText.get(1), currentCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(inputLongText.get(2), currentCompWidth, complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(0),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) - complicationLongTextPaint.getTextSize() * 0.90f,
                                            complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(1),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 0.35f,
                                            complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(2),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 1.80f,
                                            complicationLongTextPaint);

                                } else if (inputLongText.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(inputLongText.get(0), currentCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(inputLongText.get(1), currentCompWidth, complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(0),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) - complicationLongTextPaint.getTextSize() * 0.30f,
                                            complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(1),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 0.90f,
                                            complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(inputLongText.get(0), currentCompWidth, complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(0),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 0.35f,
                                            complicationLongTextPaint);
                                }
                            }
                        }

                    } else if (arrowLengthNum != -1) {
                        drawCompBackground(canvas, id);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The ranged value works as in the WATCH slot: the sweep is 340°
                            // divided by the range and multiplied by the value.
                            float percentValue = 340f / endValueNum;
                            float sweepAngle = percentValue * arrowLengthNum;

                            // Full background ring only outside ambient mode
                            if (!drawAmbient) {
                                canvas.drawArc(compXCenterArray.get(id) - currentCompWidth * 0.45f,
                                        compYCenterArray.get(id) - currentCompWidth * 0.45f,
                                        compXCenterArray.get(id) + currentCompWidth * 0.45f,
                                        compYCenterArray.get(id) + currentCompWidth * 0.45f,
                                        -80, 340, false, compRangedValue1Paint);
                            }
                            canvas.drawArc(compXCenterArray.get(id) - currentCompWidth * 0.45f,
                                    compYCenterArray.get(id) - currentCompWidth * 0.45f,
                                    compXCenterArray.get(id) + currentCompWidth * 0.45f,
                                    compYCenterArray.get(id) + currentCompWidth * 0.45f,
                                    -80, sweepAngle, false, compRangedValue2Paint);
                        }
                        if (needsResize) {
                            iconBitmap = getIcon(id);
                        }
                        if (iconBitmap != null) {
                            smallImage = scaleBitmap(iconBitmap,currentCompHeight * 0.8f,true);
                            canvas.drawBitmap(smallImage,
                                    compXCenterArray.get(id) - smallImage.getWidth() / 2,
                                    compYCenterArray.get(id) - smallImage.getHeight() * 1.0f,
                                    weatherBitmapPaint);
                            // Line for text
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(text, currentCompWidth * 0.5f, complicationTextPaint);
                            canvas.drawText(text,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + complicationTextPaint.getTextSize() * 1.0f,
                                    complicationTextPaint);
                        } else {
                            // If 2 lines text
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(text, currentCompWidth * 0.5f, complicationTextPaint);
                            canvas.drawText(text,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) - complicationTextPaint.getTextSize() * 0.30f,
                                    complicationTextPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(textValue, currentCompWidth * 0.5f, complicationTextPaint);
                            canvas.drawText(textValue,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + complicationTextPaint.getTextSize() * 0.90f,
                                    complicationTextPaint);
                        }
                    } else if (text.length() >= 1) {
                        drawCompBackground(canvas, id);
                        if (needsResize) {
                            iconBitmap = getIcon(id);
                        }
                        if (iconBitmap != null) {
                            smallImage = scaleBitmap(iconBitmap,currentCompHeight,true);
                            canvas.drawBitmap(smallImage,
                                    compXCenterArray.get(id) - smallImage.getWidth() / 2,
                                    compYCenterArray.get(id) - canvas.getHeight() * 0.05f - smallImage.getHeight() / 2,
                                    weatherBitmapPaint);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(text, currentCompWidth, complicationTextPaint);
                            canvas.drawText(text,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + canvas.getHeight() * 0.05f,
                                    complicationTextPaint);
                        } else {
                            // If 2 lines text
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(text, currentCompWidth, complicationTextPaint);
                            resizePaintTextSize(textValue, currentCompWidth, complicationTextPaint);
                            canvas.drawText(text,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) - canvas.getHeight() * 0.02f,
                                    complicationTextPaint);
                            canvas.drawText(textValue,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + canvas.getHeight() * 0.06f,
                                    complicationTextPaint);
                        }

                    }
                }

                break;
            case COMPLICATION_DATE:
                // The built-in date, drawn when its switch is on.
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    if(sharedPrefs.getBoolean("isDateSwitch", true)) {
                        drawCompBackground(canvas, id);
                        // The date strings are rebuilt on every frame, and the paint size only
                        // when the first line changes.
                        setDateStrings();
                        // Recalculate the growth or shrinking of the font only when the digits change
                        if(!dateString1.equals(tempDate)) {
                            // The date starts from 22 per 300 px of screen width, larger than the
                            // 15 that setPaintTextSizes gave it.
                            resetTextPaint(datePaint, 90, 22);
                            resizePaintTextSize(dateString1, currentCompWidth, datePaint);
                            tempDate = dateString1;
                        }

                        // The baseline sits 0.15 text heights below the slot centre.
                        canvas.drawText(
                                dateString1,
                                currentCompXCenter,
                                currentCompYCenter + datePaint.getTextSize() * 0.15f,
                                datePaint);
                    }
                } else {
                    // The date record uses only fields 0, 1, 2 and 6; field 1 is the main text and
                    // field 2 the extra text.
                    String data = sharedPrefs.getString("COMPLICATION_DATE_DATA", "");
                    String[] complicationData = data.split("_");
                    String type = "";
                    String text = "";
                    boolean needsResize = false;
                    boolean forcedLongText = false;

                    // Let's check whether we have what we'd need
                    if (complicationData.length >= 7) {
                        // Fields 3 to 5 are not read in the date slot.
                        needsResize = Boolean.parseBoolean(complicationData[0]);
                        forcedLongText = Boolean.parseBoolean(complicationData[6]);
                        type = complicationData[1];
                        text = complicationData[2];
                    }

                    if (needsResize) {
                        iconBitmap = getIcon(id);
                    }
                    // Forced long text in the date slot wraps at 20 characters rather than 9.
                    if (forcedLongText) {
                        drawCompBackground(canvas, id);
                        // With an icon, only the first wrapped line is drawn.
                        if (type.length() >= 1) {
                            ArrayList<String> inputLongText = setLongText(id, type);
                            if (iconBitmap != null) {
                                Bitmap smallImage = scaleBitmap(iconBitmap,currentCompHeight,true);
                                canvas.drawBitmap(smallImage,
                                        compXCenterArray.get(id) - smallImage.getWidth() / 2,
                                        compYCenterArray.get(id) - smallImage.getHeight() * 1.20f,
                                        weatherBitmapPaint);
                                resetTextPaint(complicationLongTextPaint, 75, 17);
                                resizePaintTextSize(inputLongText.get(0), currentCompWidth, complicationLongTextPaint);
                                canvas.drawText(inputLongText.get(0),
                                        compXCenterArray.get(id),
                                        compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 0.35f,
                                        complicationLongTextPaint);
                            } else {
                                // Without an icon, one or two lines; a third line is not drawn
                                // here.
                                if (inputLongText.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(inputLongText.get(0), currentCompWidth, complicationLongTextPaint);
                                    resizePaintTextSize(inputLongText.get(1), currentCompWidth, complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(0),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) - complicationLongTextPaint.getTextSize() * 0.30f,
                                            complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(1),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 0.90f,
                                            complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    resizePaintTextSize(inputLongText.get(0), currentCompWidth, complicationLongTextPaint);
                                    canvas.drawText(inputLongText.get(0),
                                            compXCenterArray.get(id),
                                            compYCenterArray.get(id) + complicationLongTextPaint.getTextSize() * 0.35f,
                                            complicationLongTextPaint);
                                }
                            }
                        }
                    } else if (type.length() >= 1) {
                        drawCompBackground(canvas, id);
                        if (needsResize) {
                            iconBitmap = getIcon(id);
                        }
                        if (iconBitmap != null) {
                            Bitmap smallImage = scaleBitmap(iconBitmap,currentCompHeight,true);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(type, currentCompWidth, complicationTextPaint);
                            canvas.drawBitmap(smallImage,
                                    compXCenterArray.get(id) - smallImage.getWidth() / 2,
                                    compYCenterArray.get(id) - smallImage.getHeight() *0.9f,
                                    weatherBitmapPaint);
                            canvas.drawText(type,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + canvas.getHeight() * 0.05f,
                                    complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 75, 17);
                            // Without an icon both fields are joined on one line: "Mon" and "12"
                            // give "Mon 12".
                            resizePaintTextSize(type + " " + text, currentCompWidth, complicationTextPaint);
                            canvas.drawText(type + " " + text,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + complicationTextPaint.getTextSize() * 0.35f,
                                    complicationTextPaint);
                        }
                    }

                }
                break;
            case COMPLICATION_DIGITAL: // Digital time
                // The built-in digital time, drawn when its switch is on.
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    if(sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                        drawCompBackground(canvas, id);
                        // Reads the time again here, so the digital text follows digitalCalendar's
                        // own zone.
                        long now = System.currentTimeMillis();
                        digitalCalendar.setTimeInMillis(now);
                        date.setTime(now);
                        String timeText;
                        String secondString = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));

                        // The 24-hour form is zero-padded, "09" or "21".
                        if(sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            timeText = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            // Calendar.HOUR runs 0 to 11 and is not padded, so 9:05 shows as
                            // "9:05" and 0 becomes "12".
                            timeText = String.valueOf(digitalCalendar.get(Calendar.HOUR));
                            if (timeText.equals("0")) {
                                timeText = "12";
                            }
                        }

                        // Minutes are always padded: "9:05", never "9:5".
                        timeText = timeText + ":" + formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));

                        // The time is shifted left by 60% of the AM/PM width, so the time and its
                        // suffix are roughly centred together. The shift applies in 24-hour mode
                        // too, where no suffix is drawn.
                        canvas.drawText(timeText,
                                currentCompXCenter - digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM))) * 0.60f,
                                currentCompYCenter + digitalHourPaint.getTextSize() * 0.35f,
                                digitalHourPaint);
                        // Seconds show only outside ambient mode and never on widgets. They share
                        // their x with the AM/PM suffix but sit higher.
                        if(!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
                            canvas.drawText(secondString,
                                    currentCompXCenter + digitalHourPaint.measureText(timeText) / 2 - digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM))) * 0.40f,
                                    currentCompYCenter - digitalSecondsPaint.getTextSize() * 0.10f,
                                    digitalSecondsPaint);
                        }
                        // The suffix is drawn at the same baseline as the time.
                        if(!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)),
                                    currentCompXCenter + digitalHourPaint.measureText(timeText) / 2 - digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM))) * 0.40f,
                                    currentCompYCenter + digitalHourPaint.getTextSize() * 0.35f,
                                    digitalAmPmPaint);
                        }
                    }
                } else {
                    // Third-party complication data is stored as an underscore-separated string

                    String data = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "");
                    // The digital record uses only fields 0, 1 and 2.
                    String[] complicationData = data.split("_");

                    String text = "";
                    String smallImageType = "";

                    Bitmap largeImage = null;
                    Bitmap smallImage = null;
                    boolean needsResize = false;

                    // Let's check whether we have what we'd need
                    if (complicationData.length >= 7) {
                        needsResize = Boolean.parseBoolean(complicationData[0]);
                        text = complicationData[1];
                        // Field 2 chooses the small image size and is also the second line of text
                        // when there is no icon.
                        smallImageType = complicationData[2];
                    }

                    if (needsResize) {
                        iconBitmap = getIcon(id);
                    }

                    if(text.equals("TYPE-ICON") &&
                            iconBitmap != null) {
                        drawCompBackground(canvas, id);
                        if (iconBitmap != null) {
                            // The digital slot's large icon is 1.75 times its height, larger than
                            // in the side slots.
                            float iconHeight = currentCompHeight * 1.75f;
                            largeImage = scaleBitmap(iconBitmap,iconHeight,true);

                            canvas.drawBitmap(largeImage,
                                    currentCompXCenter - largeImage.getWidth() / 2 ,
                                    currentCompYCenter - largeImage.getHeight() / 2 ,
                                    weatherBitmapPaint);
                        }
                    } else if (text.equals("TYPE-SMALL-IMAGE") &&
                            iconBitmap != null) {
                        drawCompBackground(canvas, id);
                        if (iconBitmap != null) {
                            // The small image fits 12% of the screen width, or three quarters of
                            // that unless field 2 is "1": 48 or 36 px on a 400 px screen.
                            float iconHeight = screenWidth * 0.12f;
                            if(smallImageType.equals("1")) {
                                largeImage = scaleBitmap(iconBitmap,iconHeight,true);
                            } else {
                                largeImage = scaleBitmap(iconBitmap,iconHeight * 0.75f,true);
                            }
                            if(drawAmbient) {
                                canvas.drawBitmap(largeImage,
                                        currentCompXCenter - largeImage.getWidth() / 2,
                                        currentCompYCenter - largeImage.getHeight() / 2,
                                        shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(largeImage,
                                        currentCompXCenter - largeImage.getWidth() / 2,
                                        currentCompYCenter - largeImage.getHeight() / 2,
                                        shortcutPaint);
                            }
                        }
                    } else if (text.length() >= 1) {
                        drawCompBackground(canvas, id);
                        if (needsResize) {
                            iconBitmap = getIcon(id);
                        }
                        if (iconBitmap != null) {
                            smallImage = scaleBitmap(iconBitmap,currentCompHeight,true);
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(text, currentCompWidth, complicationTextPaint);
                            canvas.drawBitmap(smallImage,
                                    compXCenterArray.get(id) - smallImage.getWidth() / 2,
                                    compYCenterArray.get(id) - smallImage.getHeight() *0.9f,
                                    weatherBitmapPaint);
                            canvas.drawText(text,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + canvas.getHeight() * 0.05f,
                                    complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(text, currentCompWidth, complicationTextPaint);
                            // Both lines shrink the same paint, so the text line is drawn at the
                            // smaller size whenever the second line needed it.
                            resizePaintTextSize(smallImageType, currentCompWidth, complicationTextPaint);
                            canvas.drawText(text,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) - canvas.getHeight() * 0.01f,
                                    complicationTextPaint);
                            canvas.drawText(smallImageType,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + canvas.getHeight() * 0.04f,
                                    complicationTextPaint);
                        }

                    }
                }

                break;
        }
    }

    /**
     * Splits text at spaces into exactly three lines, or returns an empty list when text is empty.
     * A line holds up to 9 characters, or 20 in the date slot. The first word of a line is always
     * taken, even if it is longer than that. Words keep their order: once a word does not
     * fit, no later word joins that line. Lines left without words are "". With 9, "Partly cloudy
     * today" gives "Partly", "cloudy", "today".
     */
    private ArrayList<String> setLongText(int compId, String text) {

        // Splits on single spaces, so two spaces in a row give an empty word.
        ArrayList<String> list = new ArrayList<>(Arrays.asList(text.split(" ")));
        ArrayList<String> queuedStrings = new ArrayList<>();
        // The width limit counts characters, not pixels.
        int maxChar = 9;

        // The date slot is wide enough for longer lines.
        if(compId == COMPLICATION_DATE) {
            maxChar = 20;
        }

        // Empty text returns an empty list, so callers only call this with text they have already
        // checked.
        if(text.length() >= 1) {

            // Always produces exactly three entries, one per pass.
            for(int x=0; x < 3; x++) {

                StringBuilder tempString = new StringBuilder();
                ArrayList<Integer> wordCountList = new ArrayList<>();
                // Becomes false at the first word that does not fit and stays false for the rest
                // of this line.
                boolean fit = true;

                if(list.size() >= 1) {
                    for(int i=0; i < list.size(); i++) {
                        if(tempString.length() == 0) {
                            tempString.append(list.get(i));
                            wordCountList.add(i);
                        } else if(tempString.length() + 1 + list.get(i).length() <= maxChar && fit) {
                            tempString.append(" ").append(list.get(i));
                            wordCountList.add(i);
                        } else {
                            // The word stays in the list for the next line.
                            fit = false;
                        }
                    }

                    // The taken indices are removed from the highest down, so removing one does
                    // not shift the ones still to be removed.
                    if(wordCountList.size() >= 1) {
                        Collections.reverse(wordCountList);

                        for(Integer num: wordCountList) {
                            // intValue selects remove(int); passing the Integer itself would call
                            // remove(Object) and look for a matching element instead.
                            list.remove(num.intValue());
                        }
                    }
                }

                // Adds the literal "" for a line without words. Callers compare with != "" and
                // rely on that literal, since string literals are interned.
                if(tempString.length() >= 1) {
                    queuedStrings.add(tempString.toString());
                } else {
                    queuedStrings.add("");
                }
            }
        }

        return queuedStrings;
    }

    /**
     * Outside ambient mode complications always draw; in ambient mode "isDrawCompsSwitch" decides,
     * on by default. "isAlwaysAmbient" is not checked here.
     */
    private boolean drawComps() {
        if(sharedPrefs.getBoolean("inAmbientMode", false)) {
            return sharedPrefs.getBoolean("isDrawCompsSwitch", true);
        }
        return true;
    }

    /**
     * Draws the two side slots and then the digital slot; the date slot is drawn separately.
     */
    private void drawDigital(Canvas canvas) {

        drawComplications(COMPLICATION_WATCH, canvas);
        drawComplications(COMPLICATION_STEP, canvas);
        drawComplications(COMPLICATION_DIGITAL, canvas);

    }
    
    /**
     * Works out hand angles from analogCalendar, then draws the ambient or the normal hands. When
     * "isAnalogSwitch" is off, no hands are drawn.
     */
    private void drawAnalog(Canvas canvas, Time time) {

        float hrRot;
        float minRot;
        float secRot;

        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);

        // The millisecond fraction lets the second hand move smoothly: at 15.5 s it points at 93°,
        // while in tick mode it points at 90°.
        float milli = ((float) analogCalendar.get(Calendar.MILLISECOND) / 1000);
        float sec = analogCalendar.get(Calendar.SECOND);

        if(sharedPrefs.getBoolean("isSmoothSwitch", false)) {
            secRot = (sec + milli) * 6f;
        } else {
            secRot = analogCalendar.get(Calendar.SECOND) * 6f;
        }
        minRot = analogCalendar.get(Calendar.MINUTE) * 6f;
        hrRot = analogCalendar.get(Calendar.HOUR) * 30f;

        // The modes are tested the same way as in drawBackground, so the hands always match the
        // background.
        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            int hours = analogCalendar.get(Calendar.HOUR);
            int minutes = analogCalendar.get(Calendar.MINUTE);
            int seconds = analogCalendar.get(Calendar.SECOND);

            // The hour hand moves half a degree per minute: 3:30 gives 90 + 15 = 105°. The cast
            // truncates, so 10:59 gives 329, not 329.5.
            int hoursPos = (int) (hours * 30 + minutes * .5f);
            int minutesPos = minutes * 6;

            // The seconds angle is passed along but drawn only outside ambient mode.
            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    analogAmbient(canvas, hoursPos, minutesPos);
                } else {
                    analogNonAmbient(canvas, hoursPos, minutesPos, secRot);
                }
            } else {
                if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                    if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                        analogAmbient(canvas, hoursPos, minutesPos);
                    } else {
                        analogNonAmbient(canvas, hoursPos, minutesPos, secRot);
                    }
                } else {
                    analogNonAmbient(canvas, hoursPos, minutesPos, secRot);
                }
            }
        }
    }

    /**
     * Draws the ambient hands and an outlined centre circle; no seconds and no shadows.
     */
    private void analogAmbient(Canvas canvas, int hoursPos, int minutesPos) {
        // Rotates about the bottom centre of the hand bitmap, then moves that point onto the face
        // centre, so the hand images have their pivot on their bottom edge.
        handHourMatrix.reset();
        handHourMatrix.setRotate(hoursPos,
                hourHandBitmap.getWidth() / 2,
                hourHandBitmap.getHeight() * 1);
        // postTranslate applies after the rotation, so the rotation stays about the pivot.
        handHourMatrix.postTranslate(
                mCenterX - hourHandBitmap.getWidth() / 2,
                mCenterY - hourHandBitmap.getHeight() * 1);
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minutesPos,
                minuteHandBitmap.getWidth() / 2,
                minuteHandBitmap.getHeight() * 1);
        handMinuteMatrix.postTranslate(
                mCenterX - minuteHandBitmap.getWidth() / 2,
                mCenterY - minuteHandBitmap.getHeight() * 1);
        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);

        // A black disc first hides where the hands cross at the centre.
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
        canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, centerBitmap.getWidth() * .4f, ambientColorTintPaint);

        // The outline uses the 4 px stroke set in setupEverything and stays white whatever the
        // ambient colour.
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, centerBitmap.getWidth() * .4f, ambientColorTintPaint);
    }

    /**
     * For each hand it draws the shadow, then the base and then the colour overlay, so the overlay
     * lies on top. The centre cap is drawn last.
     */
    private void analogNonAmbient(Canvas canvas, int hoursPos, int minutesPos, float secRot) {
        handHourMatrixShadow.reset();
        handHourMatrix.reset();
        handHourMatrixShadow.setRotate(hoursPos,
                hourHandShadowBitmap.getWidth() / 2,
                hourHandShadowBitmap.getHeight() * 1);
        handHourMatrix.setRotate(hoursPos,
                hourHandBitmap.getWidth() / 2,
                hourHandBitmap.getHeight() * 1);
        handHourMatrixShadow.postTranslate(
                mCenterX - hourHandShadowBitmap.getWidth() / 2 + hourShadowX,
                mCenterY - hourHandShadowBitmap.getHeight() * 1 + hourShadowY);
        handHourMatrix.postTranslate(
                mCenterX - hourHandBitmap.getWidth() / 2,
                mCenterY - hourHandBitmap.getHeight() * 1);
        // The shadow uses the same rotation, moved by its offset, so it follows the hand.
        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandBitmap, handHourMatrix, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandColorBitmap, handHourMatrix, colorHoursTintBitmapPaint);

        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();
        handMinuteMatrixShadow.setRotate(minutesPos,
                minuteHandShadowBitmap.getWidth() / 2,
                minuteHandShadowBitmap.getHeight() * 1);
        handMinuteMatrix.setRotate(minutesPos,
                minuteHandBitmap.getWidth() / 2,
                minuteHandBitmap.getHeight() * 1);
        handMinuteMatrixShadow.postTranslate(
                mCenterX - minuteHandShadowBitmap.getWidth() / 2 + minuteShadowX,
                mCenterY - minuteHandShadowBitmap.getHeight() * 1 + minuteShadowY);
        handMinuteMatrix.postTranslate(
                mCenterX - minuteHandBitmap.getWidth() / 2,
                mCenterY - minuteHandBitmap.getHeight() * 1);
        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandColorBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);

        // The second hand is hidden in ambient mode and on widgets, whose images are not redrawn
        // every second.
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();
            // The second hand pivots at 84% of its height, so its tail reaches past the centre.
            handSecondMatrixShadow.setRotate(secRot,
                    secondHandShadowBitmap.getWidth() / 2,
                    secondHandShadowBitmap.getHeight() * .84f);
            handSecondMatrix.setRotate(secRot,
                    secondHandBitmap.getWidth() / 2,
                    secondHandBitmap.getHeight() * .84f);
            handSecondMatrixShadow.postTranslate(
                    mCenterX - secondHandShadowBitmap.getWidth() / 2 + secondShadowX,
                    mCenterY - secondHandBitmap.getHeight() * .84f + secondShadowY);
            handSecondMatrix.postTranslate(
                    mCenterX - secondHandShadowBitmap.getWidth() / 2,
                    mCenterY - secondHandBitmap.getHeight() * .84f);
            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, clockHandBitmapPaint);
            canvas.drawBitmap(secondHandColorBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
        }
        // The cap is drawn last, over the pivots of all the hands.
        canvas.drawBitmap(centerBitmap,
                mCenterX - centerBitmap.getWidth() / 2,
                mCenterY - centerBitmap.getHeight() / 2,
                backgroundPaint);
    }

    /**
     * The numbers layer, tinted by numbersBitmapPaint. In ambient mode it shows only in modes
     * other than outline, and "isNumbersSwitch" can hide it in any mode.
     */
    private void drawNumbers(Canvas canvas) {
        // In practice outline ambient never reaches this method, because backgroundAmbient does
        // not call it.
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) != OUTLINE_MODE) {
                if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                    canvas.drawBitmap(numbersBitmap,
                            canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                            canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2,
                            numbersBitmapPaint);
                }
            }
        } else {
            if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                canvas.drawBitmap(numbersBitmap,
                        canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                        canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2,
                        numbersBitmapPaint);
            }
        }
    }

    /**
     * When visible, registers the time receiver for non-widgets and rebuilds the formats; when
     * hidden, unregisters it.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget) {
                registerReceiver();
            }
            initFormats();
        } else {
            if (!isWidget) {
                unregisterReceiver();
            }
        }
        // Marks the face ready in both cases, so onDraw draws the dial even after a hide.
        isWatchfaceReady = true;
    }

    public void registerReceiver() {
        // Registering twice would deliver each broadcast twice; the flag stops that.
        if (isReceiverRegistered) {
            return;
        }
        isReceiverRegistered = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(digitalTimeReceiver, filter);
    }

    public void unregisterReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // flag stops that.
        if (!isReceiverRegistered) {
            return;
        }
        isReceiverRegistered = false;
        context.unregisterReceiver(digitalTimeReceiver);
    }

    /**
     * Builds the formats on digitalCalendar, so they use its zone and the current default locale.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        // "MMM, d" gives text such as "Jan, 5" in an English locale.
        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    @Override // ConnectionCallbacks
    public void onConnected(Bundle bundle) {
        Log.d(TAG,"connected GoogleAPI");
        // Clears the flag on each connection.
        stepsRequested = false;
    }

    @Override // ConnectionCallbacks
    public void onConnectionSuspended(int i) {
        Log.e(TAG,"suspended GoogleAPI");
    }

    @Override // OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG,"connectionFailed GoogleAPI");
    }

    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }

    private void setBackgroundRotateDegree(int degree) {
        backgroundRotateDegree -= degree;

        if(backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    /**
     * Stores the temperature text in the chosen unit, Celsius by default, and commits it under
     * "temp": 20 gives "20°".
     */
    public void setTemp() {
        if(sharedPrefs.getBoolean("isCelciusRadio", true)) {
            currentTemp = tempInCelcius + "\u00B0";
            prefEditor.putString("temp", currentTemp).commit();
        } else {
            currentTemp = tempInFahrenheit + "\u00B0";
            prefEditor.putString("temp", currentTemp).commit();
        }
    }

    /**
     * Asks DateFormatter for the date lines; only the first one is used.
     */
    public void setDateStrings() {

        DateFormatter dateFormatter = new DateFormatter(
                dateLines,
                sharedPrefs.getInt("dateFormat", 2),
                isAbrev);
        String[] dateStrings = dateFormatter.getDateStringArray();

        // A null first line keeps the previous date.
        if(dateStrings[0] != null) {
            dateString1 = dateStrings[0];
        }
    }
    
    /**
     * Rebuilds the temperature text and the weather icon from the secondary store, with drawClock
     * false while it works.
     */
    public void setWeather() {
        drawClock = false;

        // The stored temperature is read as Fahrenheit and converted; 0 is used when none is
        // stored.
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp",0));
        tempInFahrenheit = pelteraData.getInt("currentTemp",0);
        setTemp();

        // The old icon is freed before the new one replaces it.
        recycleBitmap(weatherIconBitmap);
        weatherIconBitmap = scaleBitmap(
                WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition",-1), context),
                compHeightArray.get(COMPLICATION_STEP) * .8f, true);

        // Drawing of the dial can resume.
        drawClock = true;
    }

    public void updateSeconds() {
        if(mHandler != null) {
            // Sends MSG_UPDATE_TIME after "updateTime" ms, 20 by default. Does nothing before
            // mHandler exists.
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 20));
        }
    }

    private int updateLongTextRefresh(int i) {
        if(i <= 3) {
            i++;
        } else {
            i = 0;
        }
        return i;
    }

    /**
     * "default" means the device zone. Any other value is taken as a zone id, and
     * TimeZone.getTimeZone falls back to GMT for ids it does not know.
     */
    public void setTimeZones() {
        if(!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
        } else {
            analogCalendar.setTimeZone(TimeZone.getDefault());
        }

        if(!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
        } else {
            digitalCalendar.setTimeZone(TimeZone.getDefault());
        }
    }

    public void setNumbers() {

    }

    /**
     * Removes every pending post of the refresh runnable. Messages sent by updateSeconds are not
     * removed.
     */
    public void endWatchRefresh() {
        if(mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }
    }

    public boolean isWidget() {
        return isWidget;
    }

    /**
     * Only flips the flag. Stroke widths, the frame picture and the handler are chosen at setup,
     * so a rebuild is needed for them to follow.
     */
    public void setWidget(boolean value) {
        isWidget = value;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean value) {
        this.isLiveWallpaper = value;
    }

    /**
     * A freed bitmap cannot be drawn again, so each field passed here must be replaced before the
     * next draw.
     */
    private void recycleBitmap(Bitmap b) {
        if(b != null)
            b.recycle();
    }

    /**
     * Returns the smaller of the two; equal values give x.
     */
    private int smaller(int x, int y) {
        if(x > y) {
            return y;
        } else {
            return x;
        }
    }

    /**
     * Frees most scaled bitmaps but leaves the fields pointing at them. scaleAllImages must run
     * before the next draw, as resetEverything does.
     */
    public void recycleAllBitmaps() {

        Log.d(TAG, "recycleAllBitmaps()");

        recycleBitmap(backgroundBitmap);
        recycleBitmap(backgroundAmbientBitmap);
        recycleBitmap(outerRingBitmap);
        recycleBitmap(smallNumbersBackgroundBitmap);
        recycleBitmap(smallNumbersBitmap);
        recycleBitmap(numbersBitmap);
        recycleBitmap(chromeBitmap);
        recycleBitmap(chromeColorBitmap);
        recycleBitmap(smallTicksBitmap);
        recycleBitmap(ticksBitmap);
        recycleBitmap(ticksBackgroundBitmap);
        recycleBitmap(digitalBitmap);
        recycleBitmap(digitalBottomBitmap);
        recycleBitmap(digitalAmbientBitmap);
        recycleBitmap(dateBitmap);
        recycleBitmap(dateAmbientBitmap);
        recycleBitmap(batteryBitmap);
        recycleBitmap(batteryBottomBitmap);
        recycleBitmap(batteryAmbientBitmap);
        recycleBitmap(stepBitmap);
        recycleBitmap(stepBottomBitmap);
        recycleBitmap(stepAmbientBitmap);
        recycleBitmap(centerBitmap);
        recycleBitmap(hourHandBitmap);
        recycleBitmap(minuteHandBitmap);
        recycleBitmap(hourHandColorBitmap);
        recycleBitmap(minuteHandColorBitmap);
        recycleBitmap(secondHandBitmap);
        recycleBitmap(secondHandColorBitmap);
        recycleBitmap(hourHandAmbientBitmap);
        recycleBitmap(minuteHandAmbientBitmap);
        recycleBitmap(hourHandShadowBitmap);
        recycleBitmap(minuteHandShadowBitmap);
        recycleBitmap(secondHandShadowBitmap);
        recycleBitmap(maskBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);

    }

    /**
     * Runs setup off the main thread and finishes it on the main thread.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Errors are logged and swallowed, so onPostExecute still runs. A failure part-way
            // leaves the later steps' fields unset.
            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();

            } catch (OutOfMemoryError e) {
                // Out-of-memory while decoding is common on small devices; it is logged like any
                // other error.
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();

            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread, so the Handler created below uses the main looper and all
            // drawing happens there.
            onVisibilityChanged(true);
            // Marks setup finished, as createWatchWidget does.
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

            // Widgets get no handler and no loop.
            if (!isWidget) {
                // redraws the watch face repeatedly, every "updateTime" milliseconds
                mHandler = new Handler(new Handler.Callback() {
                    // updateSeconds sends MSG_UPDATE_TIME for one more frame
                    @Override
                    public boolean handleMessage(Message message) {
                        // Only MSG_UPDATE_TIME draws; returning true marks every message as
                        // handled.
                        if (message.what == MSG_UPDATE_TIME) {
                            onDraw();
                        }
                        return true;
                    }
                });
                // Draws, then posts itself again after "updateTime" milliseconds; the default 20
                // ms gives about 50 frames per second.
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        // The interval is read on each run, so a changed "updateTime" applies from
                        // the next frame.
                        mHandler.postDelayed(this,
                                sharedPrefs.getInt("updateTime", 20));
                    }
                };
            }
            // Applies the chosen zones before the first frame.
            setTimeZones();
            // First frame, drawn directly.
            onDraw();
            // Runs one loop frame immediately, so the first two frames come back to back. Each
            // later run posts the next one.
            if (!isWidget) refreshWatchRunnable.run();
        }
    }
}
