package com.peltera.watchface.carbonfiber.watchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;

import com.peltera.watchface.carbonfiber.R;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Holds the watch face's scaled bitmaps, paints and complication geometry. All of it is derived
 * from screenSize when scaleAllImages runs.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Identifiers of the complication slots.
     */
    public static final int[] COMPLICATION_IDS = {0, 1, 2, 5};

    private Context context;

    /**
     * Geometry for each complication, keyed by slot id, plus keys 6, 7 and 8 for the bottom
     * layers.
     */
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    private SparseArray<Float> compWidthArray;
    private SparseArray<Float> compHeightArray;
    private SparseArray<Boolean> isArrivingArray;
    private SparseArray<Float> tempAnimateArray;
    private SparseArray<Boolean> isAnimatingArray;
    private SparseArray<Boolean> isCompActiveArray;

    private int screenSize;
    private float scale;

    private boolean isRound;

    private float mCenterX;
    private float mCenterY;

    private float hourShadowX;
    private float hourShadowY;
    private float minuteShadowX;
    private float minuteShadowY;
    private float secondShadowX;
    private float secondShadowY;

    //simple check to see that everything is good to go before drawing watchface
    private boolean drawClock;

    //modes
    private boolean isWidget;

    // SharedPreferences Object
    private SharedPreferences sharedPrefs;

    // Painting objects
    private Bitmap chromeBitmap;
    private Bitmap chromeColorBitmap;

    private Bitmap centerBitmap;

    private Bitmap hourHandBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap secondHandBitmap;

    private Bitmap hourHandColorBitmap;
    private Bitmap minuteHandColorBitmap;
    private Bitmap secondHandColorBitmap;

    private Bitmap hourHandAmbientBitmap;
    private Bitmap minuteHandAmbientBitmap;

    private Bitmap hourHandShadowBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap secondHandShadowBitmap;

    private Bitmap outerRingBitmap;

    private Bitmap smallNumbersBitmap;
    private Bitmap smallNumbersBackgroundBitmap;
    private Bitmap numbersBitmap;

    private Bitmap smallTicksBitmap;
    private Bitmap ticksBitmap;
    private Bitmap ticksBackgroundBitmap;

    private Bitmap digitalAmbientBitmap;
    private Bitmap digitalBitmap;
    private Bitmap digitalBottomAmbientBitmap;
    private Bitmap digitalBottomBitmap;

    private Bitmap dateAmbientBitmap;
    private Bitmap dateBitmap;

    private Bitmap batteryAmbientBitmap;
    private Bitmap batteryBitmap;
    private Bitmap batteryBottomAmbientBitmap;
    private Bitmap batteryBottomBitmap;

    private Bitmap stepAmbientBitmap;
    private Bitmap stepBitmap;
    private Bitmap stepBottomAmbientBitmap;
    private Bitmap stepBottomBitmap;

    private Bitmap watchIconBitmap;
    private Bitmap phoneIconBitmap;
    private Bitmap stepCounterBitmap;

    private Bitmap canvasMaskBitmap;
    private Bitmap maskBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap backgroundAmbientBitmap;

    // Screen dimensions
    private int screenWidth;
    private int screenHeight;

    private String tempDate;
    private String tempSteps;

    //Typeface for digital watch
    private Typeface DIGITAL_NORMAL_TYPEFACE;

    //AM / PM strings for the digital clock
    private String digital_mAmString;
    private String digital_mPmString;

    // Notification Objects
    private Paint watchBitmapPaint;
    private Paint phoneBitmapPaint;
    private Paint weatherBitmapPaint;
    private Paint phoneBatteryTextPaint;
    private Paint watchBatteryTextPaint;
    private Paint weatherTextPaint;
    private Paint stepTextPaint;

    // Digital Objects
    private Paint digitalColonPaint;
    private Paint digitalHourPaint;
    private Paint digitalMinutePaint;
    private Paint digitalAmPmPaint;
    private Paint datePaint;
    private Paint digitalSecondsPaint;

    //complications Objects
    private Paint complicationTextPaint;
    private Paint complicationLongTextPaint;

    /**
     * The ambient and always-ambient branches act alike. screenMode 0 applies the single
     * ambientColorPicker color (white by default) to the text paints and to options 15, 11 and 9.
     * screenMode 2 uses the grey theme, and any other mode uses the color theme. When neither flag
     * is set, the color theme is used.
     */
    public void setAmbientScreenColors() {
        //If in ambient mode, use the ambient color picked
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == 0) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(15, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(11, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(9, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));

            } else if (sharedPrefs.getInt("screenMode", 0) == 2) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else {
                resetHandsFilter();
                setThemeOptionsColor();
            }
            // If user prefers an Always OnScreen watchface, then use user color
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == 0) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(15, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(11, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(9, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));

            } else if (sharedPrefs.getInt("screenMode", 0) == 2) {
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

    /**
     * The text paint is always anti-aliased.
     */
    protected Paint createTextPaint(int textColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    public void setPaintTextSizes() {
        context.getResources();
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

    private synchronized void resetTextPaint(Paint textPaint, int watchTextSize, int notificationTextSize) {
        // The size is notificationTextSize scaled against a 300-pixel reference width. For
        // datePaint on a 400 screen, that is 15 * 400 / 300 = 20px.
        textPaint.setTextSize(notificationTextSize * (screenWidth / 300F));
    }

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
     * The number is padded to two digits using the default locale, so 7 gives "07". Values of 100
     * or more keep all their digits, and negative values are not padded to two digits.
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * 0 selects the AM string; any other value selects PM.
     */
    private String getAmPmString(int amPm) {
        return amPm == 0 ? digital_mAmString : digital_mPmString;
    }

    /**
     * With no stored preferences, slots 0 and 1 are active and slots 2 and 5 are not. Any id
     * outside these four is inactive.
     */
    private boolean isCompActive(int compID) {
        switch (compID) {
            case 0:
                return sharedPrefs.getBoolean("isDigitalSwitch", true) ||
                        sharedPrefs.getBoolean("isThirdPartyCompDigital", false);
            case 1:
                return sharedPrefs.getBoolean("isDateSwitch", true) ||
                        sharedPrefs.getBoolean("isThirdPartyCompDate", false);
            case 2:
                return sharedPrefs.getBoolean("isWatchSwitch", false) ||
                        sharedPrefs.getBoolean("isPhoneSwitch", false) ||
                        sharedPrefs.getBoolean("isThirdPartyCompWatch", false);
            case 5:
                return sharedPrefs.getBoolean("isWeatherSwitch", false) ||
                        sharedPrefs.getBoolean("isStepSwitch", false) ||
                        sharedPrefs.getBoolean("isThirdPartyCompStep", false);
        }
        return false;
    }

    public void scaleAllImages() {
        // drawClock stays false for the whole rebuild and turns true only at the last line. A draw
        // that checks it mid-rebuild sees false, and so does one after an exception partway
        // through.
        drawClock = false;
        // The face is treated as square, so the height is forced to equal screenSize.
        screenWidth = screenHeight = screenSize;
        mCenterX = screenSize / 2f;
        mCenterY = screenSize / 2f;

        // All arrays are rebuilt on each call. The capacity is only an initial size, so the extra
        // keys 6, 7 and 8 still fit.
        compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);
        tempAnimateArray = new SparseArray<>(COMPLICATION_IDS.length);
        isAnimatingArray = new SparseArray<>(COMPLICATION_IDS.length);
        isArrivingArray = new SparseArray<>(COMPLICATION_IDS.length);
        isCompActiveArray = new SparseArray<>(COMPLICATION_IDS.length);

        for (int COMPLICATION_ID : COMPLICATION_IDS) {
            isAnimatingArray.put(COMPLICATION_ID, false);
        }

        // Every slot starts as arriving and not animating each time the images are rescaled.
        for (int COMPLICATION_ID : COMPLICATION_IDS) {
            isArrivingArray.put(COMPLICATION_ID, true);
        }

        for (int COMPLICATION_ID : COMPLICATION_IDS) {
            // This is a snapshot taken at scaling time; later preference changes only show up
            // after scaleAllImages runs again.
            isCompActiveArray.put(COMPLICATION_ID, isCompActive(COMPLICATION_ID));
        }

        //Digital / Date /Center ticker
        compXCenterArray.put(0, screenWidth * 0.500F);
        compXCenterArray.put(1, screenWidth * 0.500F);
        //Watch / Phone / Weather
        compXCenterArray.put(2, screenWidth * 0.244F);
        // Keys 7 and 8 are not in COMPLICATION_IDS and only get an x position. With a screen of
        // 400, slot 2 sits at x 97.6 and key 7 at x 72.
        compXCenterArray.put(7, screenWidth * 0.180F);
        //Step
        compXCenterArray.put(5, screenWidth * 0.756F);
        compXCenterArray.put(8, screenWidth * 0.820F);

        //Digital / Date / Center Tick
        compYCenterArray.put(0, screenHeight * 0.210F);
        // Key 6 only gets a y position: 61.07 on a 400 screen, above slot 0 at 84.
        compYCenterArray.put(6, screenHeight * 0.152663167F);
        compYCenterArray.put(1, screenHeight * 0.805F);
        //Watch / Phone / Weather
        compYCenterArray.put(2, screenHeight * 0.500F);
        //Step
        compYCenterArray.put(5, screenHeight * 0.500F);

        //Digital / Date / Center Tick
        compWidthArray.put(0, screenWidth * 0.24231058F);
        compWidthArray.put(1, screenWidth * 0.4568642F);

        //Watch / Phone / Weather
        compWidthArray.put(2, screenWidth * 0.1807952F);
        //Step
        compWidthArray.put(5, screenWidth * 0.1807952F);

        //Digital / Date / Center Tick
        compHeightArray.put(0, screenHeight * 0.049512380F);
        compHeightArray.put(1, screenHeight * 0.048762190F);
        //Watch / Phone / Weather
        compHeightArray.put(2, screenHeight * 0.075768940F);
        //Step
        compHeightArray.put(5, screenHeight * 0.075768940F);

        //Setup Image Scale from the mask image so we can scale all of our images to match
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);

        setThemeOptionsColor();

        // This runs after setThemeOptionsColor, so in ambient or always-ambient mode its colors
        // replace the theme colors just set.
        setAmbientScreenColors();

        setNumbers();

        // setImageScale left backgroundBitmap holding the reference decode, which it passed to
        // recycleBitmap; the field is reassigned here before use.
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

        if (isWidget)
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));

        // Icons are sized from slot heights rather than from scale, so they need compHeightArray
        // filled first. On a 400 screen, the watch icon target is 400 * 0.07577 * 0.7, about 21.2.
        watchIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch), compHeightArray.get(2) * 0.7f, true);
        phoneIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone), compHeightArray.get(2) * 0.7f, true);
        stepCounterBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_step_counter), compHeightArray.get(5) * 0.8f, true);

        maskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

        setWeather();

        // The mask is decoded again, so canvasMaskBitmap and maskBitmap come from two separate
        // decodes.
        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

        // Shadow offsets follow the image scale. With scale 0.5, the hour and minute hands shift
        // by 3, 4.5 and the second hand by 4, 6.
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
            compYCenterArray.put(0, (0 - (digitalBitmap.getHeight() * 0.25f)));
            // Only when isAnimated is on, this is not a widget and isAlwaysAmbient is off, the
            // resting positions set above are replaced. Keys 0 and 6 move a quarter of their
            // bitmap's height above the top edge, key 1 goes below the bottom, key 2 and key 7 go
            // past the left edge, and key 5 and key 8 go past the right edge.
            compYCenterArray.put(6, (0 - (digitalBottomBitmap.getHeight() * 0.25f)));
            compYCenterArray.put(1, (screenHeight + (dateBitmap.getHeight() * 0.25f)));
            //Watch / Phone / Weather
            compXCenterArray.put(2, (0 - (batteryBitmap.getWidth() * 0.25f)));
            compXCenterArray.put(7, (0 - (batteryBottomBitmap.getWidth() * 0.25f)));
            //Step
            compXCenterArray.put(5, (screenWidth + (stepBitmap.getWidth() * 0.25f)));
            compXCenterArray.put(8, (screenWidth + (stepBottomBitmap.getWidth() * 0.25f)));
        }

        drawClock = true;
    }

    private void setImageScale(Resources resources, int resource) {
        Log.d("DrawWatchFace", "setImageScale()");

        //decode the reference image unscaled; its width sets the scale for all images
        backgroundBitmap = BitmapFactory.decodeResource(resources, resource);

        // Every image is sized by this one factor, taken from the mask's native width. With a
        // screen of 400 and a mask of 800, scale is 0.5. It must be set before any scaleImage
        // call, or those calls multiply by a stale or zero scale.
        scale = ((float) screenWidth / (float) backgroundBitmap.getWidth());
        Log.d("DrawWatchFace", "screenWidth:" + screenWidth);
        Log.d("DrawWatchFace", "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d("DrawWatchFace", "Image Scale:" + scale);

        recycleBitmap(backgroundBitmap);
    }

    private Bitmap scaleImage(Bitmap bitmap, int dimen, boolean ambientMode) {
        Bitmap scaledBitmap = bitmap;

        // When ambientMode is true, a bitmap no wider than dimen + 1 comes back unscaled as the
        // same object. Any other bitmap is resized by the shared scale. For example, with a screen
        // of 400 and a mask 800 wide, scale is 0.5, so an 800x800 image becomes 400x400. This
        // relies on setImageScale having run first.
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

    public void resetEverything() {
        //Everything gets automatically set based on the screen width and height,
        //So we should recycle everything in order to set up everything again
        recycleAllBitmaps();

        //Create the widget
        setWidget(true);
        // The widget is built while isWidget is true. The flag is cleared again before the live
        // wallpaper is set up.
        createWatchWidget();
        setWidget(false);

        setLiveWallpaper(true);

        tempDate = "";
        tempSteps = "";
    }
}
