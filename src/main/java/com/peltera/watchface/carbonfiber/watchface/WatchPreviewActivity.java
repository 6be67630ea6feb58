/*
 * Shows a preview of the face in an ImageView sized to the shorter side of the screen. The face is
 * built once in onCreate, refreshed only between onResume and onPause, and its receiver is
 * released in onDestroy.
 */
package com.peltera.watchface.carbonfiber.watchface;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.peltera.watchface.carbonfiber.R;

/**
 * The app's launcher screen: a preview of the face, redrawn while the screen is shown.
 */
public class WatchPreviewActivity extends Activity {

    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A 1080 by 2340 screen gives a 1080-pixel face.
        drawWatchFace = new DrawWatchFace(this, (ImageView) findViewById(R.id.previewImage), false,
                Math.min(metrics.widthPixels, metrics.heightPixels));
        drawWatchFace.createWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the refresh on every return to the screen; onPause ends it, so no frames are
        // drawn while the screen is hidden.
        drawWatchFace.start();
    }

    @Override
    protected void onPause() {
        drawWatchFace.endWatchRefresh();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        drawWatchFace.unregisterReceiver();
        super.onDestroy();
    }
}
