package com.peltera.watchface.carbonfiber.watchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.shadows.ShadowSurfaceView;

/** The host's side of a wallpaper surface: what the engine draws lands in a bitmap. */
public class BitmapSurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder {

    public final Bitmap surface;

    public BitmapSurfaceHolder(int width, int height) {
        surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(surface);
    }
}
