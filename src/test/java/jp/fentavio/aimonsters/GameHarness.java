package jp.fentavio.aimonsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Robolectric runs it, touches its GameView and stops its thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameHarness {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    GameView view;

    void launch() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.gameView;
        waitState(2);
        // the title's START button is drawn once the title takes touches
        waitFor("title", () -> pixel(84, 114) == Color.rgb(0x20, 0x60, 0xa0));
        sleep(30);
    }

    /** Writes a save to "pref-s" and continues it from the title, so the field starts there. */
    void continueAt(int area, int x, int y, int... items) {
        SharedPreferences.Editor e = activity.getSharedPreferences("pref-s", Context.MODE_PRIVATE).edit();
        e.putInt("load", 1).putInt("hp", 100).putInt("hhp", 100).putInt("ap", 10).putInt("hap", 10)
                .putInt("lv", 1).putInt("expup", 100).putInt("spd", 8).putInt("spd2", 8).putInt("vol", 4)
                .putInt("area", area).putInt("mx", x - 5).putInt("my", y - 5).putInt("chx", 5).putInt("chy", 5)
                .putInt("encount", -100000).putInt("ch", 2);
        for (int i = 0; i < items.length; i++) e.putInt("item" + i, items[i]);
        e.commit();
        touch(120, 180);
        waitState(10);
    }

    void down(int x, int y) { send(MotionEvent.ACTION_DOWN, x, y); }
    void move(int x, int y) { send(MotionEvent.ACTION_MOVE, x, y); }
    void up(int x, int y) { send(MotionEvent.ACTION_UP, x, y); }

    private void send(int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A tap held until the game thread has seen it. */
    void touch(int x, int y) {
        down(x, y);
        sleep(150);
        up(x, y);
        sleep(50);
    }

    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + ", state " + view.state);
            sleep(5);
        }
    }

    void waitState(int state) {
        waitFor("state " + state, () -> view.state == state);
    }

    /** The pixel the player sees at (x, y). */
    int pixel(int x, int y) {
        return ((ShadowScreenSurfaceView) Shadow.extract(view)).screen.getPixel(x, y);
    }

    void save(String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            ((ShadowScreenSurfaceView) Shadow.extract(view)).screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    @After
    public void stopGame() throws Exception {
        if (activity == null) return;
        view.touching = 0;
        activity.exitRequested = 1;
        activity.gameThread.join(20000);
        assertEquals(false, activity.gameThread.isAlive());
    }
}
