package com.peltera.watchface.carbonfiber.watchface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.SparseArray;
import com.google.android.gms.common.api.GoogleApiClient;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Draws the watch face's complications from values kept in SharedPreferences. Each complication's
 * position and size come from the arrays below, keyed by complication id.
 */
public class DrawWatchFace implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private SharedPreferences sharedPrefs;

    private boolean drawAmbient;

    private int screenWidth;
    private Date date;

    private String dateString1;
    /**
     * tempDate and tempSteps hold the last strings the date and step paints were fitted for, so
     * fitting reruns only when the string changes.
     */
    private String tempDate;
    private String tempSteps;
    private String currentTemp;

    private int stepsTotal;

    private Paint complicationTextPaint;

    private Paint complicationLongTextPaint;
    private Paint stepTextPaint;

    private Paint datePaint;
    private Paint digitalHourPaint;
    private Paint digitalAmPmPaint;
    private Paint digitalSecondsPaint;

    // Battery indicators for watch/phone
    private Paint watchBatteryTextPaint;
    private Paint phoneBatteryTextPaint;

    private Bitmap watchIconBitmap;
    private Bitmap phoneIconBitmap;

    private Paint watchBitmapPaint;
    private Paint phoneBitmapPaint;

    // Weather/Step
    private Bitmap weatherIconBitmap;
    private Bitmap stepCounterBitmap;
    private Paint weatherBitmapPaint;
    private Paint weatherTextPaint;

    private Paint compRangedValue1Paint;
    private Paint compRangedValue2Paint;

    // Shortcut
    private Paint shortcutPaint;
    private Paint shortcutBWPaint;

    private Calendar digitalCalendar;

    // Y dimension of each complication
    private SparseArray<Float> compHeightArray;

    // X dimension of each complication
    private SparseArray<Float> compWidthArray;

    // X center of each complication
    private SparseArray<Float> compXCenterArray;

    // Y center of each complication
    private SparseArray<Float> compYCenterArray;

    private boolean isWidget;

    /**
     * Draws the complication in slot id: 0 digital time, 1 date, 2 battery, 5 weather and steps.
     * Any other id draws nothing. Each slot draws its built-in content or, when its
     * isThirdPartyComp flag is set, the record stored under its COMPLICATION_..._DATA key. The
     * background is drawn only in branches that have something to show.
     */
    private void drawComplications(int id, Canvas canvas) {


        // All four arrays must hold an entry for id. SparseArray.get returns null for a missing
        // key, and unboxing that null into a float throws NullPointerException.
        float currentCompWidth = compWidthArray.get(id);
        float currentCompHeight = compHeightArray.get(id);
        float currentCompXCenter = compXCenterArray.get(id);
        float currentCompYCenter = compYCenterArray.get(id);

        // Stays null unless a third-party record's field 0 asks for an icon.
        Bitmap iconBitmap = null;

        switch (id) {

            case 2: // Watch and phone battery
                if(!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {

                    // Nothing, not even the background, is drawn unless at least one switch is on.
                    // The branches below cover both on, watch only and phone only.
                    if(sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isWatchSwitch", false)) {

                        drawCompBackground(canvas, id);
                        if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            // With both on, the watch line goes above the centre and the phone
                            // line below it. Each text is drawn at 0.55 icon widths right of
                            // centre. Each icon's left edge is 0.55 icon widths plus half its text
                            // width left of centre. For example, with centre 100, a 40 px icon and
                            // 60 px of text, the text x is 122 and the icon x is 48. "100%" is
                            // shown when no value has been stored.
                            canvas.drawText(
                                    sharedPrefs.getString("watchBattery", "100%"),
                                    compXCenterArray.get(id) + watchIconBitmap.getWidth() * 0.55f,
                                    compYCenterArray.get(id) - watchBatteryTextPaint.getTextSize() * 0.40f,
                                    watchBatteryTextPaint);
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
                            // A single source is centred: icon above, text baseline one text size
                            // below the centre.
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
                    // contains "_" shifts every later field. String.split also drops trailing
                    // empty fields, so a record ending in empty values can come back with fewer
                    // than 7 parts and is then ignored. An empty stored string yields one empty
                    // part.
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
                        // Field layout: [0] whether to load an icon, [1] text or a TYPE- marker,
                        // [2] textValue, [3] arrowLengthNum, [4] start value, [5] end value, [6]
                        // forced long text. Fields 3 to 5 must parse as floats, or
                        // Float.parseFloat throws NumberFormatException out of the draw call.
                        // Boolean.parseBoolean is true only for "true" in any letter case, so any
                        // other text in fields 0 and 6 counts as false. With fewer than 7 parts
                        // every local keeps its default: text stays "" and arrowLengthNum stays
                        // -1, so no branch below draws anything, not even the background.
                        needsResize = Boolean.parseBoolean(complicationData[0]);
                        forcedLongText = Boolean.parseBoolean(complicationData[6]);
                        text = complicationData[1];
                        textValue = complicationData[2];
                        arrowLengthNum = Float.parseFloat(complicationData[3]);
                        float startValueNum = Float.parseFloat(complicationData[4]);
                        endValueNum = Float.parseFloat(complicationData[5]);
                        // Shift the end value by the start value; a negative current value becomes zero
                        if (startValueNum != -1) {
                            // Both arms compute end minus start, so endValueNum becomes the span
                            // of the range. For example, start -20 and end 80 give 100, and start
                            // 10 and end 60 give 50. A start of exactly -1 leaves the end
                            // unshifted. arrowLengthNum itself is never shifted by the start.
                            if (startValueNum < 0) {
                                endValueNum = endValueNum + (startValueNum * -1);
                            } else {
                                endValueNum = endValueNum - startValueNum;
                            }
                            // This clamp sits inside the start check, so with a start of -1 a
                            // negative value keeps its sign.
                            if (arrowLengthNum < 0) {
                                arrowLengthNum = arrowLengthNum + (arrowLengthNum * -1);
                            }
                        }
                    }

                    // iconBitmap is only ever set through getIcon, and only when field 0 is
                    // "true". Otherwise it stays null and every icon and image branch below is
                    // skipped.
                    if (needsResize) {
                        iconBitmap = getIcon(id);
                    }

                    // Branch order decides the layout: icon marker, then small image, then forced
                    // long text, then ranged value, then plain text. A record with a value in
                    // field 3 and field 6 true is drawn as long text with no arc. A TYPE- marker
                    // without an icon falls through to the later branches.
                    if(text.equals("TYPE-ICON") &&
                            iconBitmap != null) {
                        drawCompBackground(canvas, id);
                        if (iconBitmap != null) {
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
                            float iconHeight = screenWidth * 0.19115442f;
                            // A textValue of "1" selects the full height; anything else draws at
                            // three quarters. On a 454 px wide screen that is about 86.8 px or
                            // 65.1 px.
                            if(textValue.equals("1")) {
                                largeImage = scaleBitmap(iconBitmap,iconHeight,true);
                            } else {
                                largeImage = scaleBitmap(iconBitmap,iconHeight * 0.75f,true);
                            }
                            // In ambient mode the image is drawn with shortcutBWPaint instead of
                            // shortcutPaint.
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
                            // The returned list is read at index 1 below, and at index 2 when
                            // there is no icon, so it must hold at least three entries.
                            ArrayList<String> inputLongText = setLongText(id, text);
                            if (iconBitmap != null) {
                                smallImage = scaleBitmap(iconBitmap,currentCompHeight,true);
                                canvas.drawBitmap(smallImage,
                                        compXCenterArray.get(id) - smallImage.getWidth() / 2,
                                        compYCenterArray.get(id) - smallImage.getHeight() * 1.20f,
                                        watchBitmapPaint);
                                // With an icon only two lines are used, both below the centre
                                // under the icon.
                                if (inputLongText.get(1) != "") {
                                    // If 2 lines text
                                    resetTextPaint(complicationLongTextPaint, 75, 17);
                                    // Both lines are fitted one after another with the same paint,
                                    // so they are drawn at one shared size.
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
                                // Without an icon up to three lines are stacked at -0.9, +0.35 and
                                // +1.8 text sizes from the centre. With a 20 px text size the
                                // baselines sit 18 px above, 7 px below and 36 px below the
                                // centre.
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
                        // The float-bounds overload of Canvas.drawArc needs API 21. On older
                        // releases no ring is drawn, but the icon and text below still are.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The whole range maps onto 340 degrees. For example, an end of 200
                            // (after the start shift) and a value of 50 give 1.7 degrees per unit
                            // and an 85 degree sweep. A value beyond the end sweeps past 340
                            // degrees.
                            float percentValue = 340f / endValueNum;
                            float sweepAngle = percentValue * arrowLengthNum;

                            // Full background ring only outside ambient mode
                            if (!drawAmbient) {
                                // Starting at -80 and sweeping 340 degrees ends at 260. This
                                // leaves a 20 degree gap centred on 12 o'clock, since angles run
                                // clockwise from 3 o'clock. The bounds use the complication width
                                // on both axes, so the ring is a circle 0.9 widths across even
                                // when the height differs.
                                canvas.drawArc(compXCenterArray.get(id) - currentCompWidth * 0.45f,
                                        compYCenterArray.get(id) - currentCompWidth * 0.45f,
                                        compXCenterArray.get(id) + currentCompWidth * 0.45f,
                                        compYCenterArray.get(id) + currentCompWidth * 0.45f,
                                        -80, 340, false, compRangedValue1Paint);
                            }
                            // The value arc is drawn after the background ring so it lies on top.
                            // In ambient mode it is drawn alone.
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
                                    watchBitmapPaint);
                            // Line for text
                            resetTextPaint(complicationTextPaint, 75, 17);
                            // Text is fitted to half the width because it sits inside the ring.
                            resizePaintTextSize(text, currentCompWidth * 0.5f, complicationTextPaint);
                            canvas.drawText(text,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + complicationTextPaint.getTextSize() * 1.0f,
                                    complicationTextPaint);
                        } else {
                            // If 2 lines text
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(text, currentCompWidth * 0.5f, complicationTextPaint);
                            // Here the paint is reset between the two lines, so text and textValue
                            // are fitted separately and can end up at different sizes.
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
                            // These offsets scale with the whole canvas height, not the
                            // complication. On a 400 px canvas the icon is centred 20 px above the
                            // complication centre and the text baseline is 20 px below it.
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
                            // Both lines are fitted in turn with one paint and drawn at that one
                            // size.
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
            case 5: // Weather and steps
                if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {

                    if (sharedPrefs.getBoolean("isStepSwitch", false) || sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        drawCompBackground(canvas, id);
                        if (sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)) {
                            // currentTemp must be non-null, since it is drawn and measured here
                            // without a check. Weather text keeps the paint's current size and is
                            // never fitted.
                            canvas.drawText(
                                    currentTemp,
                                    compXCenterArray.get(id) + weatherIconBitmap.getWidth() * 0.52f,
                                    compYCenterArray.get(id) - weatherTextPaint.getTextSize() * 0.36f,
                                    weatherTextPaint);
                            canvas.drawBitmap(weatherIconBitmap,
                                    compXCenterArray.get(id) - weatherTextPaint.measureText(currentTemp) / 2 -  weatherIconBitmap.getWidth() * 0.52f,
                                    compYCenterArray.get(id) - weatherIconBitmap.getHeight() * 1.10f,
                                    weatherBitmapPaint);

                            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                            // The count is formatted with the default locale's grouping, so 12345
                            // becomes "12,345" in US English. The formatted string, not the
                            // number, is what gets measured and cached.
                            String mStepsNumber = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

                            // Recalculate the growth or shrinking of the font only when the digits change
                            if (!mStepsNumber.equals(tempSteps)) {
                                // The fitted width leaves room for the step icon beside the
                                // number. The cached size is keyed on the string alone, so after
                                // switching between this layout and the steps-only one the earlier
                                // size is reused until the count changes.
                                resetTextPaint(stepTextPaint, 75, 18);
                                resizePaintTextSize(mStepsNumber, currentCompWidth - stepCounterBitmap.getWidth(), stepTextPaint);
                                tempSteps = mStepsNumber;
                            }

                            canvas.drawText(
                                    mStepsNumber,
                                    compXCenterArray.get(id) + stepCounterBitmap.getWidth() * 0.52f,
                                    compYCenterArray.get(id) + stepTextPaint.getTextSize() * 1.00f,
                                    stepTextPaint);
                            canvas.drawBitmap(stepCounterBitmap,
                                    compXCenterArray.get(id) - stepTextPaint.measureText(mStepsNumber) / 2 -  stepCounterBitmap.getWidth() * 0.52f,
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

                            stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                            String mStepsNumber = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

                            // Recalculate the growth or shrinking of the font only when the digits change
                            if (!mStepsNumber.equals(tempSteps)) {
                                resetTextPaint(stepTextPaint, 75, 18);
                                resizePaintTextSize(mStepsNumber, currentCompWidth, stepTextPaint);
                                tempSteps = mStepsNumber;
                            }

                            canvas.drawText(
                                    mStepsNumber,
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
                    // Same record layout and branch order as the battery slot, read from
                    // COMPLICATION_STEP_DATA. Images here use weatherBitmapPaint.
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
                        needsResize = Boolean.parseBoolean(complicationData[0]);
                        forcedLongText = Boolean.parseBoolean(complicationData[6]);
                        text = complicationData[1];
                        textValue = complicationData[2];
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
                    }

                    if (needsResize) {
                        iconBitmap = getIcon(id);
                    }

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
            case 1: // Date
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    // Unlike the battery, weather and step switches, the date and digital time
                    // switches default to on when never stored.
                    if(sharedPrefs.getBoolean("isDateSwitch", true)) {
                        drawCompBackground(canvas, id);
                        // dateString1 must be non-null after this call, because equals is called
                        // on it next.
                        setDateStrings();
                        // Recalculate the growth or shrinking of the font only when the digits change
                        if(!dateString1.equals(tempDate)) {
                            // The date paint uses its own base values (90, 22) rather than the 75,
                            // 17 used for complication text.
                            resetTextPaint(datePaint, 90, 22);
                            resizePaintTextSize(dateString1, currentCompWidth, datePaint);
                            tempDate = dateString1;
                        }

                        canvas.drawText(
                                dateString1,
                                currentCompXCenter,
                                currentCompYCenter + datePaint.getTextSize() * 0.15f,
                                datePaint);
                    }
                } else {
                    // The date record uses only fields 0, 1, 2 and 6. Fields 3 to 5 are not
                    // parsed, so they need not be numbers, but 7 parts are still required.
                    String data = sharedPrefs.getString("COMPLICATION_DATE_DATA", "");
                    String[] complicationData = data.split("_");
                    String type = "";
                    String text = "";
                    boolean needsResize = false;
                    boolean forcedLongText = false;

                    // Let's check whether we have what we'd need
                    if (complicationData.length >= 7) {
                        needsResize = Boolean.parseBoolean(complicationData[0]);
                        forcedLongText = Boolean.parseBoolean(complicationData[6]);
                        type = complicationData[1];
                        text = complicationData[2];
                    }

                    if (needsResize) {
                        iconBitmap = getIcon(id);
                    }
                    if (forcedLongText) {
                        drawCompBackground(canvas, id);
                        if (type.length() >= 1) {
                            // With an icon only the first line is drawn, below the icon.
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
                            // Without an icon both fields share one line, joined by a space, and
                            // are fitted as one string.
                            resizePaintTextSize(type + " " + text, currentCompWidth, complicationTextPaint);
                            canvas.drawText(type + " " + text,
                                    compXCenterArray.get(id),
                                    compYCenterArray.get(id) + complicationTextPaint.getTextSize() * 0.35f,
                                    complicationTextPaint);
                        }
                    }

                }
                break;
            case 0: // Digital time
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    if(sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                        drawCompBackground(canvas, id);
                        // One timestamp feeds both digitalCalendar and date so they agree within a
                        // frame.
                        long now = System.currentTimeMillis();
                        digitalCalendar.setTimeInMillis(now);
                        date.setTime(now);
                        String timeText;
                        String secondString = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));

                        if(sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            timeText = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            // Calendar.HOUR runs 0 to 11, so midnight and noon show as "12". The
                            // 12-hour value is not padded ("9:05"), while 24-hour is ("09:05").
                            timeText = String.valueOf(digitalCalendar.get(Calendar.HOUR));
                            if (timeText.equals("0")) {
                                timeText = "12";
                            }
                        }

                        timeText = timeText + ":" + formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));

                        // The time is shifted left by 0.6 of the AM/PM width so time and suffix
                        // sit near the centre together. The suffix and seconds are drawn at centre
                        // plus half the time width minus 0.4 of the suffix width. For example, a
                        // 100 px time and a 30 px suffix put the time at centre - 18 and the
                        // suffix at centre + 38. The shift applies in 24-hour mode too, where no
                        // suffix is drawn.
                        canvas.drawText(timeText,
                                currentCompXCenter - digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM))) * 0.60f,
                                currentCompYCenter + digitalHourPaint.getTextSize() * 0.35f,
                                digitalHourPaint);
                        // Seconds are hidden when the stored inAmbientMode preference is set (not
                        // the drawAmbient field) and always in the widget. They share the suffix's
                        // x but sit just above the centre.
                        if(!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
                            canvas.drawText(secondString,
                                    currentCompXCenter + digitalHourPaint.measureText(timeText) / 2 - digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM))) * 0.40f,
                                    currentCompYCenter - digitalSecondsPaint.getTextSize() * 0.10f,
                                    digitalSecondsPaint);
                        }
                        // The AM/PM suffix is drawn only in 12-hour mode.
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
                    // Only fields 0 to 2 are read, though 7 parts are still required. Field 2 is
                    // both the small-image size flag and the second text line.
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
                        smallImageType = complicationData[2];
                    }

                    if (needsResize) {
                        iconBitmap = getIcon(id);
                    }

                    if(text.equals("TYPE-ICON") &&
                            iconBitmap != null) {
                        drawCompBackground(canvas, id);
                        if (iconBitmap != null) {
                            // The icon here is 1.75 times the complication height, compared with
                            // 1.5 in the battery and step slots.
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
                            // The small image is 0.12 of the screen width, e.g. 54.48 px on a 454
                            // px wide screen, and three quarters of that when field 2 is not "1".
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
                            // Both lines are fitted in turn with one paint and drawn at that one
                            // size.
                            resetTextPaint(complicationTextPaint, 75, 17);
                            resizePaintTextSize(text, currentCompWidth, complicationTextPaint);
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
}
