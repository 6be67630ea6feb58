package com.peltera.watchface.carbonfiber.watchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.text.format.Time;

import com.peltera.watchface.carbonfiber.R;
import com.peltera.watchface.carbonfiber.utils.PelteraData;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds every Paint used to draw the face, plus one square off-screen bitmap that all layers are
 * drawn into. Theme colours reach the paints only through the numeric option codes of
 * setupOptions.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Bitmap palletBitmap;
    private Canvas canvas;
    private Calendar analogCalendar;
    private int background1Color, background2Color, highlight1Color, highlight2Color, numbersColor, secondsColor, minutesColor, hoursColor, textColor, ambientColor;
    private Paint ambientColorTintPaint, ambientCircleCenterPaint;
    private Paint background1ColorTintPaint, background2ColorTintPaint;
    private Paint mHandCenterPaintBitmap, canvasMaskPaint, maskPaint;
    private Paint clockHandBitmapPaint, backgroundPaint, backgroundBitmapPaint, colorHighlight1TintBitmapPaint,colorHighlight2TintBitmapPaint;
    private Paint colorSecondsTintBitmapPaint, colorMinutesTintBitmapPaint, colorHoursTintBitmapPaint, clockHandTintBitmapPaint, tickPaint;
    private Paint numbersBitmapPaint;
    private Paint digitalHourPaint, digitalMinutePaint, digitalAmPmPaint, digitalColonPaint, watchBatteryTextPaint, phoneBatteryTextPaint, stepTextPaint, weatherTextPaint, datePaint;
    private Paint watchBitmapPaint, phoneBitmapPaint, weatherBitmapPaint, shortcutPaint, shortcutBWPaint;
    private Paint digitalSecondsPaint;
    private Paint complicationTextPaint, complicationLongTextPaint;
    private Paint compRangedValue1Paint, compRangedValue2Paint;

    private PelteraData pelteraData;
    private Calendar digitalCalendar;
    private Date date;
    protected Time time;
    private int screenSize;
    private boolean isDigitalSwitchTemp, isDateSwitchTemp, isWatchSwitchTemp, isWeatherSwitchTemp, isPhoneSwitchTemp, isStepSwitchTemp, isWidget;
    private String digital_mPmString, digital_mAmString;
    private float digital_mLineHeight;
    private String currentTemp;
    private int weatherCondition;
    private boolean isDigitalCompSwitch, isDateCompSwitch, isWatchCompSwitch, isStepCompSwitch;

    private Typeface DIGITAL_NORMAL_TYPEFACE;

    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private Context context;

    /**
     * Needs context, screenSize, isWidget and preferenceListener set before it runs, since all
     * four are read here and not again. The bitmap is screenSize by screenSize at 4 bytes per
     * pixel, so 400 gives 400 * 400 * 4 = 640,000 bytes. A screenSize of zero or less makes
     * createBitmap throw IllegalArgumentException.
     */
    private void setupEverything(){

        Resources resources = context.getResources();

        //preference creation
        sharedPrefs = context.getSharedPreferences("CarbonFiber_Prefs", Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        pelteraData = new PelteraData(context,"data","DATA_KEY_PLACEHOLDER");

        // SharedPreferences keeps only a weak reference to its listeners, so the field is what
        // keeps this one alive.
        sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        // commit writes synchronously. The listener is already registered, so it is called for
        // this key if the stored value was not already false.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();
        time = new Time();

        // createFromAsset throws if the font file is missing from assets, which ends setup at this
        // point.
        DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Semibold.otf");

        //creating one single bitmap
        /**
         * creating canvas to paint all needed bitmaps
         */
        palletBitmap = Bitmap.createBitmap(screenSize,screenSize,Bitmap.Config.ARGB_8888);
        // Everything drawn through this canvas lands in palletBitmap.
        canvas = new Canvas(palletBitmap);

        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        background1ColorTintPaint = new Paint();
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
        // setColor also sets alpha from the resource colour, so this forces the paint fully opaque
        // whatever that resource holds.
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

        analogCalendar = Calendar.getInstance();

        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";


        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.white));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        int color = resources.getColor(R.color.digital_date);
        datePaint = new Paint();
        // The Paint built on the line above is replaced by the one createTextPaint returns. Only
        // the settings made after this call apply to the final object.
        datePaint = createTextPaint(color);
        datePaint.setColor(color);
        datePaint.setTextAlign(Paint.Align.CENTER);

        digitalHourPaint = new Paint();
        color = resources.getColor(R.color.digital_hour);
        digitalHourPaint = createTextPaint(color);
        digitalHourPaint.setColor(color);
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        digitalMinutePaint = new Paint();
        color = resources.getColor(R.color.digital_minute);
        digitalMinutePaint = createTextPaint(color);
        digitalMinutePaint.setColor(resources.getColor(R.color.white));

        digitalAmPmPaint = new Paint();
        color = resources.getColor(R.color.digital_am_pm);
        digitalAmPmPaint = createTextPaint(color);
        digitalAmPmPaint.setColor(color);
        digitalAmPmPaint.setTextAlign(Paint.Align.LEFT);

        digitalSecondsPaint = new Paint();
        color = resources.getColor(R.color.digital_am_pm);
        digitalSecondsPaint = createTextPaint(color);
        digitalSecondsPaint.setColor(color);
        digitalSecondsPaint.setTextAlign(Paint.Align.LEFT);

        digitalColonPaint = new Paint();
        color = resources.getColor(R.color.digital_colons);
        digitalColonPaint = createTextPaint(color);
        digitalColonPaint.setColor(resources.getColor(R.color.white));

        watchBatteryTextPaint = new Paint();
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
        // silhouettes. Option 11 later replaces the filter on all three.
        ColorFilter filter = new PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);

        stepTextPaint = new Paint();
        color = resources.getColor(R.color.digital_weather);
        stepTextPaint = createTextPaint(color);
        stepTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBatteryTextPaint = new Paint();
        color = resources.getColor(R.color.digital_phone);
        phoneBatteryTextPaint = createTextPaint(color);
        phoneBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.white));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(filter);

        weatherTextPaint = new Paint();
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
        // DST_IN keeps existing canvas pixels only where the source drawn with this paint is
        // opaque. Drawing a mask with it clips what is already on the canvas to the mask's shape.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);

        // greyscale variant for shortcuts
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns colours into grey and leaves alpha as it is.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        shortcutBWPaint.setColorFilter(f);

        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);

        complicationTextPaint = new Paint();
        color = resources.getColor(R.color.digital_weather);
        complicationTextPaint = createTextPaint(color);
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);

        complicationLongTextPaint = new Paint();
        color = resources.getColor(R.color.digital_weather);
        complicationLongTextPaint = createTextPaint(color);
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

        compRangedValue1Paint = new Paint();
        color = resources.getColor(R.color.white);
        compRangedValue1Paint = createTextPaint(color);
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        // Arc width depends on isWidget as it was when setup ran. Changing isWidget afterwards
        // leaves these widths unchanged.
        if(isWidget) {
            compRangedValue1Paint.setStrokeWidth(15f);
        } else{
            compRangedValue1Paint.setStrokeWidth(4f);
        }
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        compRangedValue2Paint = new Paint();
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

        // Only loads the colour ints, and must follow the creation of sharedPrefs. Nothing here
        // applies them to paints; setThemeOptionsColor does that.
        setThemeColors();

        digitalCalendar = Calendar.getInstance();
        date = new Date();

        // -1 is the value returned when no weather condition has been stored.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        currentTemp = "13°";

        // When a key is absent, digital time and date default to shown and the other items to
        // hidden.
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

        private void setThemeColors(){
            // Each key falls back to a colour resource when no value has been stored. Stored
            // values are ARGB ints, as getColor returns.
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
         * Applies one colour to the paints for one option code. Codes 1, 2, 4, 5, 9, 10, 11, 14,
         * 15, 16 and 17 are handled, and any other code does nothing. Paints are changed in place,
         * so the next draw picks up the colour without a new setup.
         */
        public void setupOptions(int option, int value){
            if(option == 1) {
                background1ColorTintPaint.setColor(value);
                // The alpha must come after setColor, which would otherwise overwrite it. 50 out
                // of 255 leaves the fill about 20% opaque.
                background1ColorTintPaint.setAlpha(50);
            }else if (option == 2) {
                // MULTIPLY scales each channel by the filter colour divided by 255. A channel of
                // 0xFF in the bitmap tinted with 0x80 gives 0x80, and a white tint leaves the
                // bitmap unchanged.
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                background2ColorTintPaint.setColorFilter(filter);
            } else if (option == 10) {
                    ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                    numbersBitmapPaint.setColorFilter(filter);
            } else if (option == 14) {
                    ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                    clockHandTintBitmapPaint.setColorFilter(filter);
            }else if(option == 15){
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                colorSecondsTintBitmapPaint.setColorFilter(filter);

                // The seconds colour also drives the second ranged-value arc and the digital
                // seconds text, not only the seconds hand.
                compRangedValue2Paint.setColor(value);

                digitalSecondsPaint.setColor(value);
            }else if(option == 16){
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                colorMinutesTintBitmapPaint.setColorFilter(filter);


            }else if(option == 17){
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                colorHoursTintBitmapPaint.setColorFilter(filter);
            } else if (option == 4) {
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                colorHighlight1TintBitmapPaint.setColorFilter(filter);
            } else if (option == 5) {
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                colorHighlight2TintBitmapPaint.setColorFilter(filter);
            } else if (option == 11) {
                // Option 11 colours every text paint and recolours the status icons through
                // SRC_ATOP, so icons match the text colour.
                digitalHourPaint.setColor(value);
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
                stepTextPaint.setColorFilter(filter);
            } else if(option == 9){
                // The ambient colour also sets the tick stroke colour and tints the hand bitmaps
                // through clockHandBitmapPaint.
                ColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                ambientColorTintPaint.setColorFilter(filter);
                tickPaint.setColor(value);
                ColorFilter filter2 = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
                clockHandBitmapPaint.setColorFilter(filter2);
            }
        }

         /**
          * Replaces the hand paint with a new white one that has no colour filter, which drops any
          * tint set by option 9.
          */
         private void resetHandsFilter(){
             clockHandBitmapPaint.reset();
             clockHandBitmapPaint = new Paint();
             clockHandBitmapPaint.setColor(Color.WHITE);
             clockHandBitmapPaint.setFilterBitmap(true);
         }


    /**
     * setThemeColors must run first so these calls see the current preference values. Codes 9 and
     * 14 are left as they are.
     */
    public void setThemeOptionsColor(){
        setThemeColors();
        setupOptions(1, background1Color);
        setupOptions(2, background2Color);
        setupOptions(4, highlight1Color);
        setupOptions(5, highlight2Color);
        setupOptions(10, numbersColor);
        setupOptions(15, secondsColor);
        setupOptions(16, minutesColor);
        setupOptions(17, hoursColor);
        setupOptions(11, textColor);
    }

    /**
     * White makes each MULTIPLY tint a no-op, so bitmaps draw in their own colours. Option 1 still
     * leaves a white fill at alpha 50, and option 11 turns all text and icons white.
     */
    private void setThemeOptionsGrey(){
        setupOptions(1,Color.WHITE);
        setupOptions(2,Color.WHITE);
        setupOptions(4,Color.WHITE);
        setupOptions(5,Color.WHITE);
        setupOptions(10,Color.WHITE);
        setupOptions(15,Color.WHITE);
        setupOptions(16,Color.WHITE);
        setupOptions(17,Color.WHITE);
        setupOptions(11,Color.WHITE);
    }


}
