/*
 * Gives the game's SurfaceView a holder that draws: each frame is painted into a private bitmap,
 * and posting copies it under a lock onto the screen bitmap and counts it. Tests read screen and
 * frames from their own thread while the game thread posts.
 */
package jp.fentavio.aimonsters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's screen stand-in: Robolectric's SurfaceView holder gives no canvas, so this one
 * hands out a canvas on a 320x480 bitmap (scale 1) and shows each posted frame whole on screen.
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
    /**
     * The same bitmap comes back from every lockCanvas, so a frame keeps whatever the last one
     * left where it does not paint.
     */
    private final Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
    final Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
    /**
     * volatile, so the test thread polling it sees each new count.
     */
    volatile int frames;
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override public Canvas lockCanvas() { return new Canvas(frame); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (screen) {
                new Canvas(screen).drawBitmap(frame, 0, 0, null);
            }
            frames++;
        }
    };
    @Override @Implementation protected SurfaceHolder getHolder() { return holder; }
}
