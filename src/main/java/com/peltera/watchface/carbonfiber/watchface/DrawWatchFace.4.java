package com.peltera.watchface.carbonfiber.watchface;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.ImageView;

import com.peltera.watchface.carbonfiber.R;
import com.peltera.watchface.carbonfiber.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.Calendar;

public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final int[] COMPLICATION_IDS = { 0, 1, 2, 5 };

    protected Time time;
    private Calendar analogCalendar;

    private ImageView imageView;
    private boolean isWidget, isWatchfaceReady, isLiveWallpaper, isAnimatingPlates;
    private boolean startingWatchFace;
    private boolean drawClock;
    private int smallGearRotateDegree, largeGearRotateDegree;
    private int screenWidth, screenHeight;

    private boolean drawAmbient;

    private float mCenterX;
    private float mCenterY;

    private Paint backgroundPaint;
    private Paint backgroundBitmapPaint;
    private Paint background1ColorTintPaint;
    private Paint background2ColorTintPaint;
    private Paint colorHighlight1TintBitmapPaint;
    private Paint colorHighlight2TintBitmapPaint;
    private Paint ambientColorTintPaint;
    private Paint canvasMaskPaint;
    private Paint maskPaint;
    private Paint tickPaint;

    private Bitmap backgroundBitmap;
    private Bitmap backgroundAmbientBitmap;

    private Bitmap chromeBitmap;
    private Bitmap chromeColorBitmap;

    private Bitmap smallNumbersBackgroundBitmap;
    private Bitmap smallNumbersBitmap;

    private Bitmap ticksBackgroundBitmap;
    private Bitmap ticksBitmap;

    private Bitmap smallTicksBitmap;
    private Bitmap digitalBottomBitmap;
    private Bitmap digitalBitmap;
    private Bitmap stepBottomBitmap;
    private Bitmap stepBitmap;
    private Bitmap dateBitmap;
    private Bitmap palletBitmap;
    private Bitmap batteryBottomBitmap;
    private Bitmap batteryBitmap;

    private Bitmap canvasMaskBitmap;
    private Bitmap maskBitmap;

    private Bitmap outerRingBitmap;
    private Bitmap emptyWatch;
    private Bitmap widgetBitmap;
    private Canvas canvas;

    private SharedPreferences sharedPrefs;

    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    private SparseArray<Float> tempAnimateArray;
    private SparseArray<Boolean> isAnimatingArray;
    private SparseArray<Boolean> isArrivingArray;

    private int screenSize;
    private Context context;

    public void setLiveWallpaper(Canvas canvas, float f) {
        if (canvas != null) {
            try {
                float f2;
                float width;
                float height;
                // Any wallpaperSize other than 0 replaces the caller's x centre with the canvas
                // centre.
                if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
                    f = (float) (canvas.getWidth() / 2);
                }
                // Placement 2 puts the watch's top edge at 2.5% of the canvas height. Placement 3
                // puts its bottom edge at 66%, and any other value puts the bottom edge at 86%.
                // For example, height 2000 and watch height 600 under placement 2 give centre y
                // 350.
                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    f2 = ((((float) canvas.getHeight()) * 0.025f) + 0.0f) + ((float) (emptyWatch.getHeight() / 2));
                } else {
                    if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                        f2 = (((float) canvas.getHeight()) * 0.66f) - ((float) (emptyWatch.getHeight() / 2));
                    } else {
                        f2 = (((float) canvas.getHeight()) - (((float) canvas.getHeight()) * 0.14f)) - ((float) (emptyWatch.getHeight() / 2));
                    }
                }
                // The pallet is drawn first and the watch frame over it, both centred on the same
                // point.
                width = f - ((float) (palletBitmap.getWidth() / 2));
                height = f2 - ((float) (palletBitmap.getHeight() / 2));
                canvas.drawBitmap(palletBitmap, width, height, backgroundBitmapPaint);
                width = f - ((float) (emptyWatch.getWidth() / 2));
                height = f2 - ((float) (emptyWatch.getHeight() / 2));
                canvas.drawBitmap(emptyWatch, width, height, backgroundBitmapPaint);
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
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        int x = size.x;
        int y = size.y;
        int widgetSize = widgetBitmap.getWidth();

        // When the display's larger(x, y) exceeds the widget width, the existing bitmap is
        // returned unscaled. Otherwise it is scaled to a square of that size. Returns null if
        // scaling fails.
        if (larger(x,y) > widgetSize) {
            return widgetBitmap;
        } else {
            try {
                return Bitmap.createScaledBitmap(widgetBitmap, larger(x,y), larger(x,y), true);
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Values outside 0–7 leave emptyWatch unchanged.
     */
    public void setupWidgetImage(int widgetImage) {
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

    /**
     * Returns null when scaling fails.
     */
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

    private void drawTicks(Canvas canvas) {
        float innerT, outerT, innerX, innerY, outerX, outerY;

        if (screenSize > 300) {
            innerT = mCenterX - 50f;
        } else {
            innerT = mCenterX - 10f;
        }

        outerT = mCenterX;

        // Twelve ticks 30° apart, with angle 0 at twelve o'clock because x uses sin and y uses
        // -cos. i = 3 gives π/2 and points to three o'clock. Ticks are 50 px long above screenSize
        // 300 and 10 px otherwise.
        for (int i = 0; i < 12; i++) {
            float angle = (float)(i * Math.PI * 2f / 12f);
            innerX = (float)Math.sin(angle) * innerT;
            innerY = (float)-Math.cos(angle) * innerT;
            outerX = (float)Math.sin(angle) * outerT;
            outerY = (float)-Math.cos(angle) * outerT;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
                    mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

    public void onDraw() {
        if (Log.isLoggable("DrawWatchFace", Log.VERBOSE)) {
            Log.v("DrawWatchFace", "onDraw");
        }

        final long timeMs = System.currentTimeMillis();

        analogCalendar.setTimeInMillis(timeMs);

        time.setToNow();

        // In widget mode the weather, widget frame, ambient colours and time zones are refreshed
        // on every draw.
        if (isWidget) {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }

        // Runs once after start: each active complication gets its arrival animation, then the
        // flag is cleared.
        if (startingWatchFace) {
            for (int c : COMPLICATION_IDS) {
                if (isCompActive(c)) {
                    startAnimation(c, true);
                }
            }
            startingWatchFace = false;
        }

        // Each id in COMPLICATION_IDS needs entries in isAnimatingArray and isArrivingArray. get()
        // returns null for an absent key, and unboxing that throws.
        for (int c : COMPLICATION_IDS) {
            if (isAnimatingArray.get(c)) {
                animateComp(c, isArrivingArray.get(c));
            }
        }

        if (this.drawClock) {
            if (this.isWatchfaceReady) {
                drawBackground(canvas);
                drawAnalog(canvas, time);
            }
        } else {
            // With the clock off, only a disc of backgroundPaint with a radius of half the canvas
            // width is drawn.
            canvas.drawCircle((float)(canvas.getWidth() / 2), (float)(canvas.getHeight() / 2), (float)(((canvas.getWidth() / 2) * 1)), backgroundPaint);
        }

        try {
            canvas.drawBitmap(canvasMaskBitmap, 0f, 0f, canvasMaskPaint);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // DST_IN keeps only the already-drawn pixels that lie under opaque parts of maskBitmap, so
        // this must come after every other layer on the main canvas.
        try {
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The widget image is a square 1.4 × screenSize on a side (320 gives 448). The pallet and
        // the watch frame are centred on it.
        if (isWidget) {
            widgetBitmap = Bitmap.createBitmap((int)(screenSize * 1.4), (int)(screenSize * 1.4),  Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(widgetBitmap);

            canvas.drawBitmap(palletBitmap, (float) (canvas.getWidth() / 2 - palletBitmap.getWidth() / 2), (float) (canvas.getHeight() / 2 - palletBitmap.getHeight() / 2), backgroundBitmapPaint);
            canvas.drawBitmap(emptyWatch, (float) (canvas.getWidth() / 2 - emptyWatch.getWidth() / 2), (float) (canvas.getHeight() / 2 - emptyWatch.getHeight() / 2), backgroundBitmapPaint);

        } else if (!isLiveWallpaper && imageView != null){
            imageView.setImageBitmap(palletBitmap);
        }
    }

    /**
     * The ambient look is used only when ambient mode or always-ambient is on and screenMode is 0.
     * Every other case draws the full face.
     */
    private void drawBackground(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == 0) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == 0) {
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
     * The ambient overlay is drawn after the digital readout and complications, so it covers them,
     * and the ticks go on top of everything.
     */
    private void backgroundAmbient(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (drawComps()) {
            drawDigital(canvas);
            drawComplications(1, canvas);
        }
        canvas.drawBitmap(backgroundAmbientBitmap, (float) (canvas.getWidth() / 2 - backgroundAmbientBitmap.getWidth() / 2), (float) ((canvas.getHeight() / 2) - backgroundAmbientBitmap.getHeight() / 2), this.ambientColorTintPaint);
        drawTicks(canvas);
    }

    /**
     * The large gear always turns negative. The small gear turns positive, but while plates
     * animate it reverses and moves three times as fast. For example, step 2 gives -6 per call.
     * Each counter resets to 0 once it reaches ±360.
     */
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
     * The layers are painted bottom to top, each centred on the canvas: background, optional tint
     * circle, small numbers, digital readout, numbers, complications, outer ring, chrome, then
     * ticks. Changing the order changes which layer hides which.
     */
    private void backgroundNonAmbient(Canvas canvas) {

        canvas.drawBitmap(backgroundBitmap, (float) (canvas.getWidth() / 2 - backgroundBitmap.getWidth() / 2), (float) (canvas.getHeight() / 2 - backgroundBitmap.getHeight() / 2), backgroundBitmapPaint);

        if (sharedPrefs.getBoolean("isBackground1Switch", false)) {
            canvas.drawCircle((float)(canvas.getWidth() / 2), (float)(canvas.getHeight() / 2), (float)(canvas.getWidth() / 2), background1ColorTintPaint);
        }

        canvas.drawBitmap(smallNumbersBackgroundBitmap, (float) (canvas.getWidth() / 2 - smallNumbersBackgroundBitmap.getWidth() / 2), (float) (canvas.getHeight() / 2 - smallNumbersBackgroundBitmap.getHeight() / 2), backgroundBitmapPaint);

        canvas.drawBitmap(smallNumbersBitmap, (float) (canvas.getWidth() / 2 - smallNumbersBitmap.getWidth() / 2), (float) (canvas.getHeight() / 2 - smallNumbersBitmap.getHeight() / 2), colorHighlight1TintBitmapPaint);

        if (drawComps()) {
            drawDigital(canvas);
        }
        drawNumbers(canvas);

        if (drawComps()) {
            drawComplications(1, canvas);
        }

        canvas.drawBitmap(outerRingBitmap, (float) (canvas.getWidth() / 2 - outerRingBitmap.getWidth() / 2), (float) (canvas.getHeight() / 2 - outerRingBitmap.getHeight() / 2), backgroundBitmapPaint);

        canvas.drawBitmap(chromeBitmap, (float) (canvas.getWidth() / 2 - chromeBitmap.getWidth() / 2), (float) (canvas.getHeight() / 2 - chromeBitmap.getHeight() / 2), backgroundBitmapPaint);

        canvas.drawBitmap(chromeColorBitmap, (float) (canvas.getWidth() / 2 - chromeColorBitmap.getWidth() / 2), (float) (canvas.getHeight() / 2 - chromeColorBitmap.getHeight() / 2), colorHighlight1TintBitmapPaint);

        canvas.drawBitmap(ticksBackgroundBitmap, (float) (canvas.getWidth() / 2 - ticksBackgroundBitmap.getWidth() / 2), (float) (canvas.getHeight() / 2 - ticksBackgroundBitmap.getHeight() / 2), colorHighlight2TintBitmapPaint);

        canvas.drawBitmap(ticksBitmap, (float) (canvas.getWidth() / 2 - ticksBitmap.getWidth() / 2), (float) (canvas.getHeight() / 2 - ticksBitmap.getHeight() / 2), backgroundBitmapPaint);

        canvas.drawBitmap(smallTicksBitmap, (float) (canvas.getWidth() / 2 - smallTicksBitmap.getWidth() / 2), (float) (canvas.getHeight() / 2 - smallTicksBitmap.getHeight() / 2), background2ColorTintPaint);
    }

    private Bitmap getIcon(final int id) {
        Bitmap drawable = null;

        File folder = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
        // This yields "CarbonFiber", the text before the underscore.
        String prefsPrefix = "CarbonFiber_Prefs".split("_")[0];

        File file;

        switch(id) {
            case 0:
                file = new File(folder + "/" + prefsPrefix + "_COMPLICATION_DIGITAL_icon.png");
                break;
            case 1:
                file = new File(folder + "/" + prefsPrefix + "_COMPLICATION_DATE_icon.png");
                break;
            case 2:
                file = new File(folder + "/" + prefsPrefix + "_COMPLICATION_WATCH_icon.png");
                break;
            case 3:
                file = new File(folder + "/" + prefsPrefix + "_COMPLICATION_PHONE_icon.png");
                break;
            case 4:
                file = new File(folder + "/" + prefsPrefix + "_COMPLICATION_WEATHER_icon.png");
                break;
            case 5:
                file = new File(folder + "/" + prefsPrefix + "_COMPLICATION_STEP_icon.png");
                break;
            // For an unknown id, file is null. The resulting exception is caught below and null is
            // returned, as it also is when decodeFile cannot read the file.
            default:
                file = null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            drawable = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Fits the bitmap inside a newWidth × newWidth square and keeps its aspect ratio. For example,
     * 200×100 with newWidth 50 gives a factor of min(0.25, 0.5) = 0.25, so the result is 50×25. On
     * failure the input bitmap is returned unchanged.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale, float newWidth, boolean scale) {

        try {
            float width = bitmapToScale.getWidth();
            float height = bitmapToScale.getHeight();
            float factor = Math.min(newWidth / width, newWidth / height);
            Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmapToScale, Math.round(width * factor), Math.round(height * factor), scale);

            return bitmapResized;
        } catch(NullPointerException npe) {
            npe.printStackTrace();
            return bitmapToScale;
        } catch(Exception e) {
            e.printStackTrace();
            return bitmapToScale;
        }

    }

    /**
     * Text no longer than maxChar is returned whole. Otherwise a window of up to maxChar
     * characters starting at startChar is returned, and it shortens near the end. For example,
     * "ABCDEFGH" with start 6 and max 4 gives "GH".
     */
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

    /**
     * Moves the ticker forward by one character only when cycles is 0, and wraps after the last
     * character. With length 5, 3 becomes 4 and 4 becomes 0.
     */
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
     * Shrinks the paint's text size one unit at a time until the text fits maxWidth. The paint
     * keeps the new size, which is also returned.
     */
    private float resizePaintTextSize(String text, float maxWidth, Paint mTextPaint) {
        boolean toSmall = false;
        float textSizeWithMaxWith = mTextPaint.getTextSize();

        while (!toSmall) {
            if (mTextPaint.measureText(text) > maxWidth) {
                textSizeWithMaxWith -= 1;
                mTextPaint.setTextSize(textSizeWithMaxWith);
            } else {
                toSmall = true;
            }
        }

        return textSizeWithMaxWith;
    }

    /**
     * Plates 0 and 1 move on Y (top and bottom), plates 2 and 5 on X (left and right). Plate 1 has
     * no partner slot, so only one key is written for it.
     */
    private void startAnimation(int compId, boolean isArrivingAnimation) {
        Log.d("DrawWatchFace", "startAnimation: " + isArrivingAnimation);

        isAnimatingPlates = true;
        isAnimatingArray.put(compId, true);

        // Without animation, or in widget or always-ambient mode, each plate's current position
        // and its target are set to the same resting value. This covers all four plates at once,
        // whatever compId was passed.
        if (!sharedPrefs.getBoolean("isAnimated", false) || isWidget || sharedPrefs.getBoolean("isAlwaysAmbient", false)) {

            // No animation: place every complication (and its hidden partner 6, 7, 8) at its final position
            compYCenterArray.put(0, screenHeight * 0.21f);
            // Plate 0 and its partner slot 6 are kept in step. The partner rests above the plate
            // (0.15266317 of the height against 0.21), and both keys go in the same arrays as the
            // real complication ids.
            compYCenterArray.put(6, screenHeight * 0.15266317f);
            compYCenterArray.put(1, screenHeight * 0.805f);
            compXCenterArray.put(2, screenWidth * 0.244f);
            compXCenterArray.put(7, screenWidth * 0.18f);
            compXCenterArray.put(5, screenWidth * 0.756f);
            compXCenterArray.put(8, screenWidth * 0.82f);

            tempAnimateArray.put(0, screenHeight * 0.21f);
            tempAnimateArray.put(6, screenHeight * 0.15266317f);
            tempAnimateArray.put(1, screenHeight * 0.805f);
            tempAnimateArray.put(2, screenWidth * 0.244f);
            tempAnimateArray.put(7, screenWidth * 0.18f);
            tempAnimateArray.put(5, screenWidth * 0.756f);
            tempAnimateArray.put(8, screenWidth * 0.82f);
        } else {
            if (isArrivingAnimation) {
                // Target position goes to tempAnimateArray, the plate starts just outside the screen edge
                switch(compId) {
                    case 0:
                        tempAnimateArray.put(0, screenHeight * 0.21f);
                        tempAnimateArray.put(6, screenHeight * 0.15266317f);
                        compYCenterArray.put(0, 0f - digitalBitmap.getHeight() * 0.25f);
                        compYCenterArray.put(6, 0f - digitalBottomBitmap.getHeight() * 0.25f);
                        break;
                    case 5:
                        tempAnimateArray.put(5, screenWidth * 0.756f);
                        tempAnimateArray.put(8, screenWidth * 0.82f);
                        compXCenterArray.put(5, screenWidth + stepBitmap.getWidth() * 0.25f);
                        compXCenterArray.put(8, screenWidth + stepBottomBitmap.getWidth() * 0.25f);
                        break;
                    case 2:
                        tempAnimateArray.put(2, screenWidth * 0.244f);
                        tempAnimateArray.put(7, screenWidth * 0.18f);
                        compXCenterArray.put(2, 0f - batteryBitmap.getWidth() * 0.25f);
                        compXCenterArray.put(7, 0f - batteryBottomBitmap.getWidth() * 0.25f);
                        break;
                    case 1:
                        tempAnimateArray.put(1, screenHeight * 0.805f);
                        compYCenterArray.put(1, screenHeight + dateBitmap.getHeight() * 0.25f);
                        break;
                }
            } else {
                switch(compId) {
                    case 0:
                        compYCenterArray.put(0, screenHeight * 0.21f);
                        compYCenterArray.put(6, screenHeight * 0.15266317f);
                        break;
                    case 5:
                        compXCenterArray.put(5, screenWidth * 0.756f);
                        compXCenterArray.put(8, screenWidth * 0.82f);
                        break;
                    case 2:
                        compXCenterArray.put(2, screenWidth * 0.244f);
                        compXCenterArray.put(7, screenWidth * 0.18f);
                        break;
                    case 1:
                        compYCenterArray.put(1, screenHeight * 0.805f);
                        break;
                }
            }
        }
    }

}
