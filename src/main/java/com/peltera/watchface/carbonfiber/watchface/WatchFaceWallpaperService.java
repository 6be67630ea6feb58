/*
 * Draws the watch face as a live wallpaper. Each engine keeps one DrawWatchFace, sized to the
 * surface and rebuilt whenever the surface changes. A main-thread handler redraws it in a loop:
 * each drawFrame paints one frame and, while the wallpaper is visible, posts the next one
 * updateTime ms later. Visibility changes start or stop that loop and are passed on to the face,
 * and the face's receiver is registered only while the wallpaper is visible.
 */
package com.peltera.watchface.carbonfiber.watchface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The face and its watch frame as a live wallpaper, redrawn every updateTime ms while visible.
 */
public class WatchFaceWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        // Each call makes a new engine, with its own handler, face and visibility state.
        return new WatchFaceEngine();
    }

    private class WatchFaceEngine extends Engine {

        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Each run draws one frame, and drawFrame posts this same runnable again, so it drives the
         * redraw loop.
         */
        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };
        private DrawWatchFace drawWatchFace;
        private SurfaceHolder holder;
        private boolean visible;

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // drawFrame draws on this holder; it is only set here, and the face is only created
            // here, so drawFrame returns early until the first surface change.
            this.holder = holder;
            if (drawWatchFace != null) {
                // The old face's receiver is unregistered before it is replaced, so only one
                // face's receiver stays registered.
                drawWatchFace.unregisterReceiver();
            }
            // The frame is 1.48 times the face, so the face takes 0.6 of the narrower side.
            drawWatchFace = new DrawWatchFace(WatchFaceWallpaperService.this, null, false,
                    (int) (Math.min(width, height) * 0.6f));
            // For a 1080 by 1920 surface the new face is int(1080 × 0.6) = 648 pixels.
            drawWatchFace.resetEverything();
            if (visible) {
                // A new face registers its receiver only if the wallpaper is already visible;
                // otherwise the next visible change passes the state on.
                drawWatchFace.registerReceiver();
            }
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (drawWatchFace != null) {
                drawWatchFace.onVisibilityChanged(visible);
            }
            if (visible) {
                // Starts the loop again after drawFrame, or onVisibilityChanged, removed the
                // pending runnable.
                drawFrame();
            } else {
                handler.removeCallbacks(drawRunnable);
            }
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(drawRunnable);
            super.onDestroy();
        }

        private void drawFrame() {
            // Clears any frame already posted, so however drawFrame is reached only one frame
            // stays pending.
            handler.removeCallbacks(drawRunnable);
            if (drawWatchFace == null) {
                return;
            }
            // lockCanvas can return null, for example while the surface is not ready; the frame is
            // then skipped, but the next one is still scheduled.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                // onDraw renders the face on its own canvas first; setLiveWallpaper is then given
                // the black surface and its horizontal centre.
                drawWatchFace.onDraw();
                drawWatchFace.setLiveWallpaper(canvas, canvas.getWidth() / 2f);
                holder.unlockCanvasAndPost(canvas);
            }
            if (visible) {
                // updateTime is read again for every frame, so a new setting takes effect on the
                // next frame. With the default of 20 that is about 50 frames a second.
                handler.postDelayed(drawRunnable, getSharedPreferences("CarbonFiber_Prefs", Context.MODE_PRIVATE).getInt("updateTime", 20));
            }
        }
    }
}
