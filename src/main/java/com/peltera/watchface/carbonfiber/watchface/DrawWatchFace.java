package com.peltera.watchface.carbonfiber.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.RemoteViews;
import com.peltera.watchface.carbonfiber.utils.PelteraData;
import com.peltera.watchface.carbonfiber.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Update period in interactive mode: 1000 ms, or one tick per second.
     */
    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;
    private static final int MSG_UPDATE_TIME = 0;

    /**
     * The *_COLOR constants in this file together take the indices 0 to 17 with no repeats. A new
     * color needs a free index.
     */
    public static final int HANDS_COLOR = 14;
    public static final int SECONDS_COLOR = 15;
    public static final int MINUTES_COLOR = 16;
    public static final int HOURS_COLOR = 17;
    private final String TAG = "DrawWatchFace";
    private boolean isLiveWallpaper = false;

    private Bitmap ticksBitmap;
    private Bitmap ticksBackgroundBitmap;
    private Bitmap smallTicksBitmap;
    private Bitmap numbersBitmap;
    private Bitmap smallNumbersBitmap;
    private Bitmap smallNumbersBackgroundBitmap;
    private Bitmap weatherIconBitmap;
    private Bitmap phoneIconBitmap;
    private Bitmap watchIconBitmap;
    private Bitmap centerBitmap;

    private Bitmap secondHandBitmap;
    private Bitmap secondHandColorBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap minuteHandColorBitmap;
    private Bitmap hourHandBitmap;
    private Bitmap hourHandColorBitmap;

    private Bitmap chromeBitmap;
    private Bitmap chromeColorBitmap;
    public static final int BACKGROUND_COLOR = 0;

    /**
     * Complication ids are separate from the color indices and may reuse the same numbers.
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
     * Only four complication slots exist. Phone battery shares the COMPLICATION_WATCH slot and
     * weather shares COMPLICATION_STEP (see the preference listener), while the *_B ids are not in
     * this list.
     */
    public static final int[] COMPLICATION_IDS = {COMPLICATION_DIGITAL, COMPLICATION_DATE, COMPLICATION_WATCH, COMPLICATION_STEP};

    private Handler mHandler;
    private Runnable refreshWatchRunnable;

    protected Time time;
    private Calendar digitalCalendar;
    private Calendar analogCalendar;

    private float mCenterX;
    private float mCenterY;
    private boolean isRound;
    private float scale;
    private boolean startingWatchFace = true;
    private int screenMode;
    private boolean isWidget;
    private int messageIncrement = 0;

    /**
     * Starts at the normal one-second rate.
     */
    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    private Canvas canvas;
    private Paint backgroundPaint;
    private Paint canvasMaskPaint;
    private Bitmap canvasMaskBitmap;

    private Paint backgroundBitmapPaint;
    private Paint maskPaint;
    private Bitmap maskBitmap;
    private Bitmap palletBitmap;
    private Bitmap emptyWatch;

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

    private Paint tickPaint;
    private Paint datePaint;

    /**
     * These screen modes are the values expected in screenMode.
     */
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;
    private int screenWidth;
    private int screenHeight;

    private Bitmap outerRingBitmap;
    private Paint shortcutPaint;
    private Paint shortcutBWPaint;
    private Paint colorHoursTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorSecondsTintBitmapPaint;
    private Paint colorHighlight1TintBitmapPaint;
    private Paint colorHighlight2TintBitmapPaint;
    private Paint clockHandTintBitmapPaint;
    private Paint background1ColorTintPaint;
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
    private final String SHARED_PREF_NAME = "CarbonFiber_Prefs";
    private boolean isAnimatingPlates;

    private int stepsTotal = 0;
    private boolean stepsRequested;
    private String steps;
    private PelteraData pelteraData;
    private PutDataRequest requestToSend;

    private Bitmap batteryBitmap;
    private Bitmap batteryBottomBitmap;
    private Bitmap stepCounterBitmap;
    private Bitmap stepBitmap;
    private Bitmap stepBottomBitmap;
    private Bitmap dateBitmap;
    private Bitmap digitalBitmap;
    private Bitmap digitalBottomBitmap;
    private Bitmap widgetBitmap;

    private Bitmap batteryAmbientBitmap;
    private Bitmap batteryBottomAmbientBitmap;
    private Bitmap stepAmbientBitmap;
    private Bitmap stepBottomAmbientBitmap;
    private Bitmap dateAmbientBitmap;
    private Bitmap digitalAmbientBitmap;
    private Bitmap digitalBottomAmbientBitmap;
    private Paint ambientColorTintPaint;
    private Paint ambientCircleCenterPaint;

    private SparseArray<Float> compWidthArray;
    private SparseArray<Float> compHeightArray;
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    private SparseArray<Boolean> isCompActiveArray;
    private SparseArray<Boolean> isAnimatingArray;
    private SparseArray<Boolean> isArrivingArray;
    private SparseArray<Float> tempAnimateArray;

    private Typeface DIGITAL_NORMAL_TYPEFACE;
    private Paint digitalHourPaint;
    private Paint digitalMinutePaint;
    private Paint digitalSecondsPaint;
    private Paint digitalColonPaint;
    private Paint digitalAmPmPaint;
    private boolean digitalMute;
    static final int DIGITAL_NORMAL_ALPHA = 255;
    static final int DIGITAL_MUTE_ALPHA = 255;
    private int digitalStartValue = 0;
    private int digitalLongTextRefresh = 0;
    private float digital_mLineHeight;
    private String digital_mAmString;
    private String digital_mPmString;
    private float digital_amPm_yOffset;
    private float digital_amPm_xOffset;
    private float digital_time_yOffset;
    private float digital_time_xOffset;
    private boolean digital_mLowBitAmbient;
    static final String DIGITAL_COLON_STRING = ":";
    private boolean isDigitalSwitchTemp;

    private Paint complicationTextPaint;
    private Paint complicationLongTextPaint;

    private int dateLines = 1;
    private int dateStartValue = 0;
    private int dateLongTextRefresh = 0;
    private String dateString1;
    private String dateString2;
    private float date_xOffset;
    private float date_yOffset;
    private boolean isDateSwitchTemp;
    private Date date;
    private DateFormat dateFormat;

    private int watchStartValue = 0;
    private int watchLongTextRefresh = 0;
    private Paint watchBatteryTextPaint;
    private float watchBatteryText_yOffset;
    private float watchBatteryIcon_yOffset;
    private boolean isWatchSwitchTemp;

    private int phoneStartValue = 0;
    private int phoneLongTextRefresh = 0;
    private Paint phoneBatteryTextPaint;
    private float phoneBatteryText_yOffset;
    private float phoneBatteryIcon_yOffset;
    private boolean isPhoneSwitchTemp;

    private SimpleDateFormat dayOfWeekFormat;

    private float hourShadowX;
    private float hourShadowY;
    private float minuteShadowX;
    private float minuteShadowY;
    private float secondShadowX;
    private float secondShadowY;
    private Bitmap hourHandShadowBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap secondHandShadowBitmap;
    private Matrix handHourMatrix = new Matrix();
    private Matrix handMinuteMatrix = new Matrix();
    private Matrix handSecondMatrix = new Matrix();
    private Matrix handSecondAnimationMatrix = new Matrix();
    private Matrix handHourMatrixShadow = new Matrix();
    private Matrix handMinuteMatrixShadow = new Matrix();
    private Matrix handSecondMatrixShadow = new Matrix();
    private Paint clockHandBitmapPaint;
    private Bitmap hourHandAmbientBitmap;
    private Bitmap minuteHandAmbientBitmap;

    private Paint mHandCenterPaintBitmap;
    private boolean isAbrev = false;

    private AppWidgetManager appWidgetManager;
    private ComponentName thisWidget;
    private RemoteViews remoteViews;

    private int smallGearAnimationSpeed = 5;
    private int largeGearAnimationSpeed = 1;

    private boolean isDateCompSwitch;
    private boolean isDigitalCompSwitch;
    private boolean isWatchCompSwitch;
    private boolean isStepSwitchTemp;
    private boolean isWeatherSwitchTemp;
    private boolean isStepCompSwitch;

    private boolean isWatchfaceReady = false;

    private String tempDate = "";
    private String tempSteps = "";

    /**
     * Each slot has a built-in source and a third-party source. Turning a built-in toggle on
     * clears the matching third-party flag, so one slot never shows both. The third-party flag is
     * not cleared when a toggle is turned off.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.d(TAG, "onSharedPreferenceChanged: " + key);
            try {
                // Switching on a null key throws NullPointerException, which lands in the catch
                // below. Keys not listed here, such as drawWatchfaceSetup, are ignored.
                switch (key) {
                    case "isDigitalSwitchTemp":
                        // Digital and date default to on, while watch, phone, weather and step
                        // default to off. Keep these defaults in step with wherever the same keys
                        // are first read.
                        isDigitalSwitchTemp = sharedPrefs.getBoolean("isDigitalSwitchTemp", true);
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
                        isPhoneSwitchTemp = sharedPrefs.getBoolean("isPhoneSwitchTemp", false);
                        // Phone battery shares the watch slot, so it clears the watch third-party
                        // flag and animates COMPLICATION_WATCH.
                        if (isPhoneSwitchTemp) isWatchCompSwitch = false;
                        animationCheck(COMPLICATION_WATCH, isPhoneSwitchTemp);
                        break;
                    case "isWeatherSwitchTemp":
                        isWeatherSwitchTemp = sharedPrefs.getBoolean("isWeatherSwitchTemp", false);
                        // Weather shares the step slot, so it clears the step third-party flag and
                        // animates COMPLICATION_STEP.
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
    private boolean drawAmbient;
    private Bitmap backgroundBitmap;
    private Bitmap backgroundAmbientBitmap;

    /**
     * Handles time and time-zone change broadcasts. A calendar is only moved to the new system
     * zone when its stored zone id is "default", so a zone the user picked is left alone.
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
            // The "time-zone" extra is read to reset the Time object to the new zone before
            // setToNow. Without it, the time would keep showing the old zone.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            // Formats are rebuilt after the zone changes because they depend on it.
            initFormats();
        }
    };
    private boolean drawClock;
    private int tempInFahrenheit;
    private int tempInCelcius;
    /**
     * Shown until a temperature value is received.
     */
    private String currentTemp = "-°";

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
    private Paint weatherBitmapPaint;
    private Paint watchBitmapPaint;
    private Paint phoneBitmapPaint;
    private Paint numbersBitmapPaint;
    private Paint compRangedValue1Paint;
    private Paint compRangedValue2Paint;

    private Context context;

    private ImageView imageView;
    private int screenSize;

    /**
     * Only stores the arguments. Preferences, paints and bitmaps are built later by createWatch or
     * createWatchWidget.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * Builds the widget on the calling thread. The constructor does not set sharedPrefs or
     * prefEditor, so they are read only after the setup calls above. Images are scaled before text
     * sizes are set, and both happen before the first draw.
     */
    public synchronized void createWatchWidget() {
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        // Forces a visible state so the widget gets its first frame, even though no real
        // visibility event reaches it.
        onVisibilityChanged(true);//force an update for the widget
        // "100%" is also the default value, so a stored value of exactly "100%" is treated the
        // same as no cached data and triggers a refresh request.
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {//if cached phone battery data doesn't exist, request it from phone
            Utils.refreshServiceAction(context, "Start");
        }
        // commit() writes synchronously, so the flag is stored before onDraw runs. The preference
        // listener does not react to this key.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
        onDraw();
    }

    /**
     * Setup runs off the UI thread on the shared thread pool, not the serial AsyncTask executor.
     * The synchronized keyword only guards the submit, not the setup work itself.
     */
    public synchronized void createWatch() {
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing until mHandler exists. It posts a single delayed run, so any repeating has to
     * come from refreshWatchRunnable.
     */
    public void start() {
        if (mHandler != null)
            mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20));
    }
}
