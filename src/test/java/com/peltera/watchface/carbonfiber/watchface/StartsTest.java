/*
 * Drives the preview activity and the wallpaper engine under Robolectric, and checks what they
 * draw by reading each shadow bitmap's recorded drawing description instead of pixels. The preview
 * test checks that the face is shown, that it is redrawn on the main looper while the activity is
 * resumed, and that it is not redrawn while paused. The wallpaper test checks where the frame is
 * drawn for two stored placements.
 */
package com.peltera.watchface.carbonfiber.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;

import com.peltera.watchface.carbonfiber.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class StartsTest {

    /**
     * Robolectric's shadow bitmap appends text for each draw call, so this length grows whenever
     * anything is drawn onto the bitmap again.
     */
    private static int drawnLength(Bitmap bitmap) {
        return shadowOf(bitmap).getDescription().length();
    }

    @Test
    public void previewShowsTheFaceAndRedrawsItWhileResumed() {
        // Runs AsyncTasks inline on the calling thread, so the first frame is ready once the main
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<WatchPreviewActivity> preview = Robolectric.buildActivity(WatchPreviewActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ImageView imageView = preview.get().findViewById(R.id.previewImage);
        Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        assertTrue(shadowOf(shown).getDescription().contains("drawable/watch_hand_hour "));

        int drawn = drawnLength(shown);
        // Idling 100 ms of main-looper time lets a posted redraw run, so the description must get
        // longer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("redrawn", drawnLength(shown) > drawn);

        preview.pause();
        drawn = drawnLength(shown);
        // A full second passes with no growth, which shows no redraw is scheduled while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("not redrawn while paused", drawn, drawnLength(shown));

        preview.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("redrawn again", drawnLength(shown) > drawn);
    }

    @Test
    public void wallpaperDrawsTheFaceInItsFrameAtThePlacementsHeight() {
        SharedPreferences sharedPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("CarbonFiber_Prefs", 0);
        // Placements 2 and 3 are checked in turn, and each iteration stores the placement before
        // creating a new engine, so that engine sees it.
        for (int placement : new int[] {2, 3}) {
            sharedPrefs.edit().putInt("wallpaperPlacement", placement).commit();
            WallpaperService.Engine engine = Robolectric.setupService(WatchFaceWallpaperService.class).onCreateEngine();
            BitmapSurfaceHolder holder = new BitmapSurfaceHolder(720, 1280);
            // Reporting the holder's 720 by 1280 size through onSurfaceChanged makes the engine
            // draw onto the holder's bitmap-backed surface.
            engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);

            String drawn = shadowOf(holder.surface).getDescription();
            assertTrue(drawn.contains("drawable/watch_hand_minute "));
            // Captures the frame's scaled width and height, then its left and top offsets, which
            // are the only values allowed to be negative.
            Matcher frame = Pattern.compile("widget_huawei scaled to (\\d+) x (\\d+) with filter true at \\((-?\\d+),(-?\\d+)\\)").matcher(drawn);
            assertTrue(drawn, frame.find());
            int height = Integer.parseInt(frame.group(2));
            int top = Integer.parseInt(frame.group(4));
            // Left edge plus half the width must land on 360, the middle of 720, within one pixel.
            assertEquals("centred", 360, Integer.parseInt(frame.group(3)) + Integer.parseInt(frame.group(1)) / 2, 1);
            if (placement == 2) {
                // Placement 2 puts the frame's top at 1280 × 0.025 = 32 px.
                assertEquals("top edge at 2.5% of the height", 1280 * 0.025, top, 1);
            } else {
                // Placement 3 puts the bottom edge, top plus height, at 1280 × 0.66 = 844.8 px,
                // within one pixel.
                assertEquals("bottom edge at 66% of the height", 1280 * 0.66, top + height, 1);
            }
        }
    }
}
