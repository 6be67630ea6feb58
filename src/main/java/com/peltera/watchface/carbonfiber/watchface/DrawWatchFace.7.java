package com.peltera.watchface.carbonfiber.watchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;

import com.peltera.watchface.carbonfiber.R;
import com.peltera.watchface.carbonfiber.utils.DateFormatter;
import com.peltera.watchface.carbonfiber.utils.PelteraData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Draws the analog hands, numbers and complications onto a Canvas from settings in sharedPrefs,
 * and receives the GoogleApiClient connection callbacks.
 */
public class DrawWatchFace implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private final static String TAG = "DrawWatchFace";
    private Context context;
    private PelteraData pelteraData;

    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;

    private Bitmap phoneIconBitmap;
    private Bitmap watchIconBitmap;

    private Paint ambientColorTintPaint;
    private Bitmap backgroundAmbientBitmap;
    private Bitmap backgroundBitmap;
    private Paint backgroundPaint;
    private Bitmap batteryAmbientBitmap;
    private Bitmap batteryBitmap;
    private Bitmap batteryBottomBitmap;
    private Bitmap centerBitmap;
    private Bitmap chromeBitmap;
    private Bitmap chromeColorBitmap;
    private Paint clockHandBitmapPaint;
    private Paint colorHoursTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorSecondsTintBitmapPaint;
    /**
     * Complication heights keyed by slot id; slot 5 sizes the weather icon.
     */
    private SparseArray<Float> compHeightArray;
    private Bitmap dateAmbientBitmap;
    private Bitmap dateBitmap;
    private DateFormat dateFormat;
    private Bitmap digitalAmbientBitmap;
    private Bitmap digitalBitmap;
    private Bitmap digitalBottomBitmap;
    private Calendar digitalCalendar;
    private Bitmap emptyWatch;
    private Bitmap hourHandAmbientBitmap;
    private Bitmap hourHandBitmap;
    private Bitmap hourHandColorBitmap;
    private Bitmap hourHandShadowBitmap;
    /**
     * Shadow offsets are added only to the shadow's translation, not to its rotation pivot.
     */
    private float hourShadowX;
    private float hourShadowY;
    private Bitmap maskBitmap;
    private Bitmap minuteHandAmbientBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap minuteHandColorBitmap;
    private Bitmap minuteHandShadowBitmap;
    private float minuteShadowX;
    private float minuteShadowY;
    private Bitmap numbersBitmap;
    private Paint numbersBitmapPaint;
    private Bitmap outerRingBitmap;
    private Bitmap secondHandBitmap;
    private Bitmap secondHandColorBitmap;
    private Bitmap secondHandShadowBitmap;
    private float secondShadowX;
    private float secondShadowY;
    private Bitmap smallNumbersBackgroundBitmap;
    private Bitmap smallNumbersBitmap;
    private Bitmap smallTicksBitmap;
    private Bitmap stepAmbientBitmap;
    private Bitmap stepBitmap;
    private Bitmap stepBottomBitmap;
    private Bitmap stepCounterBitmap;
    private Bitmap ticksBackgroundBitmap;
    private Bitmap ticksBitmap;
    private Bitmap weatherIconBitmap;
    private Matrix handHourMatrix;
    private Matrix handMinuteMatrix;
    private Matrix handSecondMatrix;
    private Matrix handHourMatrixShadow;
    private Matrix handMinuteMatrixShadow;
    private Matrix handSecondMatrixShadow;

    /**
     * Splits text at spaces into exactly three lines, or returns an empty list when text is empty.
     * A line holds up to 9 characters, or 20 when maxLineNum is 1. The first word of a line is
     * always taken, even if it is longer than that. Words keep their order: once a word does not
     * fit, no later word joins that line. Lines left without words are "". With 9, "Partly cloudy
     * today" gives "Partly", "cloudy", "today".
     */
    private ArrayList<String> setLongText(int maxLineNum, String text) {

        ArrayList<String> list = new ArrayList<>(Arrays.asList(text.split(" ")));
        ArrayList<String> queuedStrings = new ArrayList<>();
        int maxChar = 9;

        if(maxLineNum == 1) {
            maxChar = 20;
        }

        if(text.length() >= 1) {

            for(int x=0; x < 3; x++) {

                StringBuilder tempString = new StringBuilder();
                ArrayList<Integer> wordCountList = new ArrayList<>();
                boolean fit = true;

                if(list.size() >= 1) {
                    for(int i=0; i < list.size(); i++) {
                        if(tempString.length() == 0) {
                            tempString.append(list.get(i));
                            wordCountList.add(i);
                        } else if(tempString.length() + list.get(i).length() <= maxChar && fit) {
                            tempString.append(" ").append(list.get(i));
                            wordCountList.add(i);
                        } else {
                            fit = false;
                        }
                    }

                    if(wordCountList.size() >= 1) {
                        // Indexes are removed highest first, so each removal leaves the lower
                        // indexes still pointing at the right words.
                        Collections.reverse(wordCountList);

                        for(Integer num: wordCountList) {
                            // intValue() selects remove(int index). Passing the Integer would call
                            // remove(Object), which looks for an equal element in a list of
                            // strings and removes nothing.
                            list.remove(num.intValue());
                        }
                    }
                }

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
     * In ambient mode complications follow "isDrawCompsSwitch" (on by default); outside ambient
     * mode they are always drawn.
     */
    private boolean drawComps() {
        if(sharedPrefs.getBoolean("inAmbientMode", false)) {
            return sharedPrefs.getBoolean("isDrawCompsSwitch", true);
        }
        return true;
    }

    /**
     * Slots are painted in the order 2, 5, 0, so a later slot covers an earlier one where they
     * overlap.
     */
    private void drawDigital(Canvas canvas) {

        drawComplications(2, canvas);
        drawComplications(5, canvas);
        drawComplications(0, canvas);

    }
    
    /**
     * Nothing is drawn when "isAnalogSwitch" is off. In ambient or always-ambient mode, screenMode
     * 0 selects the plain ambient hands, and any other screenMode keeps the full hands.
     */
    private void drawAnalog(Canvas canvas, Time time) {

        float hrRot;
        float minRot;
        float secRot;

        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);

        float milli = ((float) analogCalendar.get(Calendar.MILLISECOND) / 1000);
        float sec = (float) analogCalendar.get(Calendar.SECOND);

        // Smooth mode adds the millisecond fraction so the hand sweeps: 15.5 s gives 93 degrees.
        // Otherwise it steps 6 degrees per whole second.
        if(sharedPrefs.getBoolean("isSmoothSwitch", false)) {
            secRot = (sec + milli) * 6f;
        } else {
            secRot = analogCalendar.get(Calendar.SECOND) * 6f;
        }
        minRot = analogCalendar.get(Calendar.MINUTE) * 6f;
        hrRot = analogCalendar.get(Calendar.HOUR) * 30f;

        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            // Calendar.HOUR runs from 0 to 11, so 12 o'clock maps to 0 degrees.
            int hours = analogCalendar.get(Calendar.HOUR);
            int minutes = analogCalendar.get(Calendar.MINUTE);
            int seconds = analogCalendar.get(Calendar.SECOND);

            // The hour hand moves half a degree per minute between hour marks: 3:30 gives 90 + 15
            // = 105 degrees. The minute hand steps only on whole minutes.
            int hoursPos = (int) (hours * 30 + minutes * .5f);
            int minutesPos = (int) (minutes * 6);

            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", 0) == 0) {
                    analogAmbient(canvas, hoursPos, minutesPos);
                } else {
                    analogNonAmbient(canvas, hoursPos, minutesPos, secRot);
                }
            } else {
                if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                    if (sharedPrefs.getInt("screenMode", 0) == 0) {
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

    private void analogAmbient(Canvas canvas, int hoursPos, int minutesPos) {
        handHourMatrix.reset();
        // The rotation pivots on the bottom centre of the hand image, and postTranslate then moves
        // that point onto the face centre. Rotating must come before translating, or the hand
        // would turn about a point away from the centre.
        handHourMatrix.setRotate(hoursPos,
                hourHandBitmap.getWidth() / 2,
                hourHandBitmap.getHeight() * 1);
        handHourMatrix.postTranslate(
                mCenterX - hourHandBitmap.getWidth() / 2,
                mCenterY - hourHandBitmap.getHeight() * 1);
        // The ambient image is placed using hourHandBitmap's size, so the two images must share
        // dimensions to line up. The same holds for the minute hand.
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minutesPos,
                minuteHandBitmap.getWidth() / 2,
                minuteHandBitmap.getHeight() * 1);
        handMinuteMatrix.postTranslate(
                mCenterX - minuteHandBitmap.getWidth() / 2,
                mCenterY - minuteHandBitmap.getHeight() * 1);
        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);

        // Black fill first, then a white outline of the same radius, so the outline stays visible.
        // The radius is 0.4 of the cap width: a 50 px cap gives 20 px.
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
        canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, centerBitmap.getWidth() * .4f, ambientColorTintPaint);

        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, centerBitmap.getWidth() * .4f, ambientColorTintPaint);
    }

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
        // The shadow is drawn first so the hand covers it. It differs from the hand only by the
        // offset added in its translation. The colour layer reuses the hand matrix and is tinted
        // by its own paint on top.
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

        // The second hand is left out in ambient mode and in widgets.
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();
            // The pivot sits at 84% of the image height, so the part below it shows as a tail past
            // the centre.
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
        // Drawn last so the cap covers the point where all hands meet.
        canvas.drawBitmap(centerBitmap,
                mCenterX - centerBitmap.getWidth() / 2,
                mCenterY - centerBitmap.getHeight() / 2,
                backgroundPaint);
    }

    /**
     * In ambient mode the numbers appear only when screenMode is not 0. In both modes
     * "isNumbersSwitch" (on by default) must be set.
     */
    private void drawNumbers(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) != 0) {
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
     * Widgets never register a receiver. The formats are rebuilt each time the face becomes
     * visible, so they follow the current default locale. The ready flag is set on hiding as well
     * as on showing.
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
        isWatchfaceReady = true;
    }

    public void registerReceiver() {
    }

    public void unregisterReceiver() {
    }

    private SimpleDateFormat dayOfWeekFormat;
    private Calendar analogCalendar;
    private float mCenterX;
    private float mCenterY;
    private boolean drawClock;
    private boolean stepsRequested;
    private boolean isWatchfaceReady;
    private Handler mHandler;
    private Runnable refreshWatchRunnable;

    /**
     * Both formats are given digitalCalendar, so they format in its time zone rather than the
     * device default.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    @Override // ConnectionCallbacks
    public void onConnected(Bundle bundle) {
        Log.d(TAG,"connected GoogleAPI");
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

    private int backgroundRotateDegree;

    /**
     * Accumulates negative rotation. On reaching -360 it restarts at 0 and drops the overshoot:
     * -357 with a step of 7 becomes 0, not -4.
     */
    private void setBackgroundRotateDegree(int degree) {
        backgroundRotateDegree -= degree;

        if(backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    private String currentTemp;
    private int tempInCelcius;
    private int tempInFahrenheit;

    /**
     * Only a degree sign is appended, with no unit letter. commit() writes "temp" synchronously.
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

    private int dateLines;
    private String dateString1;
    private boolean isAbrev;

    /**
     * Only the first of the formatter's strings is used. A null entry keeps the previous
     * dateString1.
     */
    public void setDateStrings() {

        DateFormatter dateFormatter = new DateFormatter(
                dateLines,
                sharedPrefs.getInt("dateFormat", 2),
                isAbrev);
        String[] dateStrings;
        dateStrings = dateFormatter.getDateStringArray();

        if(dateStrings[0] != null) {
            dateString1 = dateStrings[0];
        }
    }
    
    /**
     * drawClock stays false from here until the new icon has been assigned.
     */
    public void setWeather() {
        drawClock = false;

        // The stored "currentTemp" is taken as Fahrenheit, and Celsius is derived from it. A
        // missing value counts as 0.
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp",0));
        tempInFahrenheit = pelteraData.getInt("currentTemp",0);
        setTemp();

        // The old icon is recycled before its replacement is built. A missing condition is passed
        // as -1.
        recycleBitmap(weatherIconBitmap);
        // compHeightArray must already hold slot 5: get() returns null for a missing key, and
        // unboxing null throws. The icon is scaled to 80% of that height.
        weatherIconBitmap = scaleBitmap(
                WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition",-1), context),
                compHeightArray.get(5) * .8f, true);

        drawClock = true;
    }

    private boolean isWidget;
    private boolean isLiveWallpaper;

    public void updateSeconds() {
        if(mHandler != null) {
            // Sends message 0 after "updateTime" ms, 20 by default. Does nothing before mHandler
            // exists.
            mHandler.sendEmptyMessageDelayed(0, sharedPrefs.getInt("updateTime", 20));
        }
    }

    /**
     * Counts 0, 1, 2, 3, 4 and then back to 0, a cycle of five. Any value above 4 restarts at 0.
     */
    private int updateLongTextRefresh(int i) {
        if(i <= 3) {
            i++;
        } else {
            i = 0;
        }
        return i;
    }

    public void setTimeZones() {
        // "default" means the device zone. TimeZone.getTimeZone returns GMT for an unknown ID
        // rather than failing.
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
     * Removes pending redraws. mHandler is never created for widgets, so this does nothing there.
     */
    public void endWatchRefresh() {
        if(mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }
    }

    public boolean isWidget() {
        return isWidget;
    }

    public void setWidget(boolean value) {
        isWidget = value;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean value) {
        this.isLiveWallpaper = value;
    }

    private void recycleBitmap(Bitmap b) {
        if(b != null)
            b.recycle();
    }

    /**
     * Returns the smaller of x and y, and x on a tie.
     */
    private int larger(int x, int y) {
        if(x > y) {
            return y;
        } else {
            return x;
        }
    }

    /**
     * After this none of these bitmaps can be drawn until setup loads them again. The fields still
     * hold their references.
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
     * Loads and scales images off the UI thread, then starts drawing on it.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Every error, OutOfMemoryError included, is only logged, so onPostExecute still runs
            // after a failed setup.
            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();

            } catch (OutOfMemoryError e) {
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

            // Runs first so the date formats exist before the first draw below.
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

            // Widgets get no refresh loop. The Handler is created here because onPostExecute runs
            // on the UI thread, so the redraws run there too.
            if (!isWidget) {
                // redraws the watch face repeatedly, every "updateTime" milliseconds
                mHandler = new Handler();
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        mHandler.postDelayed(this,
                                sharedPrefs.getInt("updateTime", 20));
                    }
                };
            }
            // Time zones are applied before the first draw so it already shows the selected zones.
            setTimeZones();
            onDraw();
            // Draws again and starts the self-rescheduling loop; endWatchRefresh stops it.
            refreshWatchRunnable.run();
        }
    }

}
