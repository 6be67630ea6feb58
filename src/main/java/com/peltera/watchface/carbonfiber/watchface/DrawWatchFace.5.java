package com.peltera.watchface.carbonfiber.watchface;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.util.SparseArray;
import com.google.android.gms.common.api.GoogleApiClient;

public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    // complication ids: 0 = digital, 1 = date, 2 = watch/phone battery, 5 = weather/steps
    public static final int[] COMPLICATION_IDS = {0, 1, 2, 5};

    // Paint
    private Paint backgroundBitmapPaint;

    //Bitmap
    private Bitmap batteryBitmap;
    private Bitmap batteryAmbientBitmap;
    private Bitmap digitalBottomBitmap;
    private Bitmap digitalBottomAmbientBitmap;
    private Bitmap batteryBottomBitmap;
    private Bitmap batteryBottomAmbientBitmap;
    private Bitmap digitalBitmap;
    private Bitmap digitalAmbientBitmap;
    private Bitmap stepBottomBitmap;
    private Bitmap stepBottomAmbientBitmap;
    private Bitmap stepBitmap;
    private Bitmap stepAmbientBitmap;
    private Bitmap dateBitmap;
    private Bitmap dateAmbientBitmap;

    // Screen
    private int screenSize;
    private int screenWidth;
    private int screenHeight;

    // centre positions of the complications, indexed by complication id
    // (6, 7 and 8 hold the bottom plates of the digital, battery and step complications)
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;


    private boolean drawAmbient;

    // boolean to determine which complications are enabled
    private boolean isWatchSwitchTemp;
    private boolean isWatchCompSwitch;
    private boolean isPhoneSwitchTemp;
    private boolean isDigitalSwitchTemp;
    private boolean isDigitalCompSwitch;
    private boolean isDateSwitchTemp;
    private boolean isDateCompSwitch;
    private boolean isWeatherSwitchTemp;
    private boolean isStepSwitchTemp;
    private boolean isStepCompSwitch;

    // a boolean to check if the watch face is a widget
    private boolean isWidget;

    private Paint ambientColorTintPaint;

    /**
     * Per plate, true while a slide is running.
     */
    private SparseArray<Boolean> isAnimatingArray;

    /**
     * Per plate, the direction of the next slide. It is flipped each time one ends.
     */
    private SparseArray<Boolean> isArrivingArray;

    /**
     * Rest positions per id, including the bottom plates at 6 to 8. An arriving plate stops at
     * these values.
     */
    private SparseArray<Float> tempAnimateArray;

    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;


    /**
     * Whether each plate is currently shown. It is compared with the switch states to decide
     * whether a slide is needed.
     */
    private SparseArray<Boolean> isCompActiveArray;


    /**
     * Finishes a slide. With animation on, an arriving plate is snapped to its target, and a
     * leaving plate is parked a quarter of its size beyond the screen edge with its switches
     * cleared in the preferences. With animation off, the current switch states are written
     * instead. Either way the plate stops animating and its direction flips.
     */
    private void endAnimation(int compArrID, boolean arriving){
        Log.d("DrawWatchFace", "endAnimation: ");

        if (sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (arriving) {
                switch (compArrID) {
                    case 0: // digital
                        compYCenterArray.put(compArrID,
                                tempAnimateArray.get(compArrID));
                        break;

                    case 1: // date
                        compYCenterArray.put(compArrID, tempAnimateArray.get(compArrID));
                        break;
                    case 2: // watch
                        compXCenterArray.put(compArrID, tempAnimateArray.get(compArrID));
                        break;
                    case 5: // weather
                        compXCenterArray.put(compArrID, tempAnimateArray.get(compArrID));
                        break;
                }
            } else {
                switch (compArrID) {
                    case 0: // digital
                        compYCenterArray.put(compArrID, 0F - (digitalBitmap.getHeight() * 0.25F));
                        // Each commit() writes to storage synchronously, once per key.
                        prefEditor.putBoolean("isDigitalSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompDigital", false).commit();
                        break;

                    case 1: // date
                        compYCenterArray.put(compArrID, screenHeight + (dateBitmap.getHeight() * 0.25F));
                        prefEditor.putBoolean("isDateSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompDate", false).commit();
                        break;
                    case 2: // watch
                        compXCenterArray.put(compArrID, 0F - (batteryBitmap.getWidth() * 0.25F));
                        prefEditor.putBoolean("isWatchSwitch", false).commit();
                        prefEditor.putBoolean("isPhoneSwitch", false).commit();
                        prefEditor.putBoolean("isThirdPartyCompWatch", false).commit();
                        break;
                    case 5: // weather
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
            prefEditor.putBoolean("isDateSwitch", isDateSwitchTemp).commit();
            prefEditor.putBoolean("isWatchSwitch", isWatchSwitchTemp).commit();
            prefEditor.putBoolean("isPhoneSwitch", isPhoneSwitchTemp).commit();
            prefEditor.putBoolean("isWeatherSwitch", isWeatherSwitchTemp).commit();
            prefEditor.putBoolean("isStepSwitch", isStepSwitchTemp).commit();
        }

        isAnimatingArray.put(compArrID, false);
        // Stores the opposite direction, so after an arrival the next slide for this plate is a
        // departure.
        isArrivingArray.put(compArrID, !arriving);
        isCompActiveArray.put(compArrID, isCompActive(compArrID));
    }

    private boolean isAnimatingPlate(){
        for (int id : COMPLICATION_IDS) {
            // Every id in COMPLICATION_IDS needs an entry here. A missing one returns null, and
            // unboxing it throws NullPointerException.
            if (isAnimatingArray.get(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances one frame of a plate's slide. Digital moves on Y and arrives downward, date moves
     * on Y and arrives upward, watch moves on X from the left and weather moves on X from the
     * right. Plates with a bottom plate move it in the same frame at its own speed.
     */
    private void animateComp(int compArrID, boolean arriving){
        int animationSpeed = 4;
        int animationSpeedArrivingBottom = 2;
        int animationSpeedLeavingBottom = 1;
        // A 600 px screen takes about twice the step per frame, so a slide spans a similar number
        // of frames.
        if(screenSize == 600){
            animationSpeed = 8;
            animationSpeedArrivingBottom = 4;
            animationSpeedLeavingBottom = 3;
        }
        if (sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if(arriving){
                switch (compArrID) {
                    case 0: // digital, bottom plate at 6
                        // The bottom plate, not the top one, decides when arrival ends. It moves
                        // half as fast (2 against 4 px per frame, or 4 against 8 at screen size
                        // 600), so the top plate is clamped at its target and waits while the
                        // bottom one catches up.
                        if(compYCenterArray.get(6) + animationSpeedArrivingBottom < tempAnimateArray.get(6)) {
                           if(compYCenterArray.get(compArrID) + animationSpeed < tempAnimateArray.get(compArrID)){
                               compYCenterArray.put(compArrID,
                                       compYCenterArray.get(compArrID) + animationSpeed);
                           }else{
                               compYCenterArray.put(compArrID, tempAnimateArray.get(compArrID));
                           }
                            compYCenterArray.put(6, compYCenterArray.get(6) + animationSpeedArrivingBottom);
                        } else {
                            // endAnimation snaps only the top plate to its target. The bottom
                            // plate stays where its last step left it, less than one step short.
                            endAnimation(compArrID, arriving);
                        }
                        break;

                    case 1: // date
                        // Date has no bottom plate. Arrival ends when the next step would pass the
                        // target, and endAnimation then puts it exactly there.
                        if (compYCenterArray.get(compArrID) - animationSpeed > tempAnimateArray.get(compArrID)){
                            compYCenterArray.put(compArrID, compYCenterArray.get(compArrID) - animationSpeed);

                        } else {
                            endAnimation(compArrID, arriving);
                        }
                        break;
                    case 2: // watch, bottom plate at 7
                        if(compXCenterArray.get(7) + animationSpeedArrivingBottom < tempAnimateArray.get(7)) {
                            if(compXCenterArray.get(compArrID) + animationSpeed < tempAnimateArray.get(compArrID)){
                                compXCenterArray.put(compArrID,
                                        compXCenterArray.get(compArrID) + animationSpeed);
                            }else{
                                compXCenterArray.put(compArrID, tempAnimateArray.get(compArrID));
                            }
                            compXCenterArray.put(7, compXCenterArray.get(7) + animationSpeedArrivingBottom);
                        } else {
                            endAnimation(compArrID, arriving);
                        }
                        break;
                    case 5: // weather, bottom plate at 8
                        // Weather arrives from the right, so both positions decrease toward their
                        // targets.
                        if(compXCenterArray.get(8) - animationSpeedArrivingBottom > tempAnimateArray.get(8)) {
                            if (compXCenterArray.get(compArrID) - animationSpeed > tempAnimateArray.get(compArrID)){
                                compXCenterArray.put(compArrID, compXCenterArray.get(compArrID) - animationSpeed);
                            } else {
                                compXCenterArray.put(compArrID, tempAnimateArray.get(compArrID));
                            }
                            compXCenterArray.put(8, compXCenterArray.get(8) - animationSpeedArrivingBottom);
                        } else {
                            endAnimation(compArrID, arriving);
                        }
                        break;
                }
            } else {
                switch (compArrID) {
                    case 0: // digital
                        // Leaving stops once the centre is half the bitmap past the edge; for
                        // example, a 100 px tall digital bitmap stops at -50. The division is
                        // integer, so odd sizes round toward zero.
                        if (compYCenterArray.get(compArrID) > 0 - (digitalBitmap.getHeight() / 2)) {
                            compYCenterArray.put(compArrID, compYCenterArray.get(compArrID) - animationSpeed);
                            // The bottom plate leaves at 1 px per frame (3 at screen size 600),
                            // slower than the top plate.
                            compYCenterArray.put(6, compYCenterArray.get(6) - animationSpeedLeavingBottom);
                        } else{
                            endAnimation(compArrID, arriving);
                        }
                        break;

                    case 1: // date
                        if (compYCenterArray.get(compArrID) < screenHeight + (dateBitmap.getHeight() / 2)){
                            compYCenterArray.put(compArrID, compYCenterArray.get(compArrID) + animationSpeed);
                        } else {
                            endAnimation(compArrID, arriving);
                        }
                        break;
                    case 2: // watch
                        if(compXCenterArray.get(compArrID) > 0 - (batteryBitmap.getWidth() / 2)){
                            compXCenterArray.put(compArrID, compXCenterArray.get(compArrID) - animationSpeed);
                            compXCenterArray.put(7, compXCenterArray.get(7) - animationSpeedLeavingBottom);
                        }else{
                            endAnimation(compArrID, arriving);
                        }
                        break;
                    case 5: // weather
                        if(compXCenterArray.get(compArrID) < screenWidth + (batteryBitmap.getWidth() / 2)) {
                            compXCenterArray.put(compArrID, compXCenterArray.get(compArrID) + animationSpeed);
                            compXCenterArray.put(8, compXCenterArray.get(8) + animationSpeedLeavingBottom);
                        } else {
                            endAnimation(compArrID, arriving);
                        }
                        break;
                }
            }
        }else{
            // With animation off, on a widget or on an always-ambient face, the plate jumps
            // straight to its end state without moving.
            endAnimation(compArrID, arriving);
        }
    }


    /**
     * Checks one plate against its switches. Exceptions, including null unboxing from an unset
     * array entry, are printed rather than passed to the caller.
     */
    public void updateAnimations(int compArrID){
        Log.d("DrawWatchFace", "updateAnimations: ");
        try {
            switch (compArrID) {
                case 0: // digital
                    animationCheck(compArrID, isDigitalSwitchTemp);
                    break;
                case 1: // date
                    animationCheck(compArrID, isDateSwitchTemp);
                    break;
                case 2: // watch
                    // Watch and weather plates each have two switches, and both are checked. This
                    // only happens while no slide is running, so a change never restarts a plate
                    // mid-slide.
                    if(!isAnimatingArray.get(compArrID)) {
                        animationCheck(compArrID, isWatchSwitchTemp);
                        animationCheck(compArrID, isPhoneSwitchTemp);
                    }
                    break;
                case 5: // weather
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
     * Starts a slide only on a change of state: arrival when the plate is inactive and any of its
     * sources is on, departure when it is active and all of them are off. A plate therefore stays
     * while at least one source remains enabled.
     */
    private void animationCheck(int compArrID, boolean isValue){
        Log.d("DrawWatchFace", "animationCheck: ");
        switch (compArrID) {
            case 0: // digital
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
            case 1: // date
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
            case 2: // watch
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
            case 5: // weather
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
     * Draws each plate at its current, possibly mid-slide, position. The bottom plate is drawn
     * first so the top plate covers it.
     */
    private void drawCompBackground(Canvas canvas, int compArrID) {
        switch (compArrID) {
            case 1: // date
                if (drawAmbient) {
                    // The Y centre sits 37% down the date bitmap rather than at its middle.
                    canvas.drawBitmap(dateAmbientBitmap, (canvas.getWidth() / 2) - (dateAmbientBitmap.getWidth() / 2), compYCenterArray.get(compArrID) - (dateBitmap.getHeight() * 0.37F), ambientColorTintPaint);
                }else {
                    canvas.drawBitmap(dateBitmap, (canvas.getWidth() / 2) - (dateBitmap.getWidth() / 2), compYCenterArray.get(compArrID) - (dateBitmap.getHeight() * 0.37F), backgroundBitmapPaint);
                }
                break;
            case 0: // digital, bottom plate at 6
                if (drawAmbient) {
                    canvas.drawBitmap(digitalBottomAmbientBitmap, (canvas.getWidth() / 2) - (digitalBottomAmbientBitmap.getWidth() / 2), compYCenterArray.get(6) - (digitalBottomAmbientBitmap.getHeight() / 2), ambientColorTintPaint);
                    // The Y centre sits about 62.5% down the digital bitmap.
                    canvas.drawBitmap(digitalAmbientBitmap, (canvas.getWidth() / 2) - (digitalAmbientBitmap.getWidth() / 2), compYCenterArray.get(compArrID) - (digitalAmbientBitmap.getHeight() * 0.6253197F), ambientColorTintPaint);
                }else {
                    canvas.drawBitmap(digitalBottomBitmap, (canvas.getWidth() / 2) - (digitalBottomBitmap.getWidth() / 2), compYCenterArray.get(6) - (digitalBottomBitmap.getHeight() / 2), backgroundBitmapPaint);
                    canvas.drawBitmap(digitalBitmap, (canvas.getWidth() / 2) - (digitalBitmap.getWidth() / 2), compYCenterArray.get(compArrID) - (digitalBitmap.getHeight() * 0.6253197F), backgroundBitmapPaint);
                }
                break;
            case 2: // watch, bottom plate at 7
                if (drawAmbient) {
                    canvas.drawBitmap(batteryBottomAmbientBitmap, compXCenterArray.get(7) - (batteryBottomAmbientBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (batteryBottomAmbientBitmap.getHeight() / 2), backgroundBitmapPaint);
                    // The X centre sits 57.7134% across the battery bitmap. The step bitmap uses
                    // 42.2866%, its mirror, since the two add to 1.
                    canvas.drawBitmap(batteryAmbientBitmap,  compXCenterArray.get(compArrID) - (batteryAmbientBitmap.getWidth() * 0.577134F), (canvas.getHeight() / 2) - (batteryAmbientBitmap.getHeight() / 2), ambientColorTintPaint);
                }else {
                    canvas.drawBitmap(batteryBottomBitmap, compXCenterArray.get(7) - (batteryBottomBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (batteryBottomBitmap.getHeight() / 2), backgroundBitmapPaint);
                    canvas.drawBitmap(batteryBitmap,  compXCenterArray.get(compArrID) - (batteryBitmap.getWidth() * 0.577134F), (canvas.getHeight() / 2) - (batteryBitmap.getHeight() / 2), backgroundBitmapPaint);
                }
                break;
            case 5: // weather, bottom plate at 8
                if (drawAmbient) {
                    canvas.drawBitmap(stepBottomAmbientBitmap, compXCenterArray.get(8) - (stepBottomAmbientBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (stepBottomAmbientBitmap.getHeight() / 2), backgroundBitmapPaint);
                    canvas.drawBitmap(stepAmbientBitmap, compXCenterArray.get(compArrID) - (stepAmbientBitmap.getWidth() * 0.422866F), (canvas.getHeight() / 2) - (stepAmbientBitmap.getHeight() / 2), ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(stepBottomBitmap, compXCenterArray.get(8) - (stepBottomBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (stepBottomBitmap.getHeight() / 2), backgroundBitmapPaint);
                    canvas.drawBitmap(stepBitmap, compXCenterArray.get(compArrID) - (stepBitmap.getWidth() * 0.422866F), (canvas.getHeight() / 2) - (stepBitmap.getHeight() / 2), backgroundBitmapPaint);
                }
                break;


        }
    }


}
