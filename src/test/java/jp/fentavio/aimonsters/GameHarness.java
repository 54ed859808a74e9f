/*
 * Drives the game through its own touch path from JUnit: launch starts the activity under
 * Robolectric and waits until the title takes touches, and the helpers then send MotionEvents
 * straight to the view. Instead of fixed delays alone, they poll the game thread's state field,
 * the player's tile or the frame count. Frames come from ShadowScreenSurfaceView, whose counter
 * lets down wait until a screen loop has drawn since the last lift, and whose screen bitmap backs
 * pixel and save. Every test must call launch before any other helper, since they all read
 * activity and view, and stopGame then asks the game thread to end and checks that it did.
 */
package jp.fentavio.aimonsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Starts MainActivity as Robolectric runs it, touches its GameView and stops its thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameHarness {
    /**
     * Set by launch and kept so tests can drive the lifecycle (pause, stop, destroy) of the same
     * activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Read on the test thread while the game thread writes it; helpers only poll its fields until
     * they change, with waitFor's timeout as the bound.
     */
    GameView view;
    /** Every music player the game has created. */
    final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    void launch() {
        // Robolectric's MediaPlayer needs media info for each data source, so every source gets a
        // 1000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each player as it is made, whatever the thread; the list is copy-on-write, so a
        // player may be added while assertOnlyCurrentMusicPlays iterates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // setup() takes the activity through create, start and resume, so it is visible and
        // resumed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.gameView;
        waitState(2);
        // the title's START button is drawn once the title takes touches
        waitFor("title", () -> pixel(84, 114) == Color.rgb(0x20, 0x60, 0xa0));
        // A short margin after the first drawn title, before any touch is sent.
        sleep(30);
    }

    /**
     * Writes a save to "pref-s" standing on world tile (x, y) of the area, with extra values, and
     * continues it from the title, so the field starts there.
     */
    void continueAt(int area, int x, int y, Consumer<SharedPreferences.Editor> extra) {
        // Puts the map origin five tiles left of and above the tile, clamped to 0..40, and the
        // player's tile in the view is what remains. For x = 43 that gives mx 38 and chx 5; for x
        // = 2 it gives mx 0 and chx 2; for x = 47 it gives mx 40 and chx 7.
        int mapX = Math.max(0, Math.min(40, x - 5));
        int mapY = Math.max(0, Math.min(40, y - 5));
        SharedPreferences.Editor e = activity.getSharedPreferences("pref-s", Context.MODE_PRIVATE).edit();
        // clear drops keys left by an earlier save, so only these defaults and the extras count;
        // item0 and items 7 to 13 match the new-game inventory TitleTest asserts.
        e.clear().putInt("load", 1).putInt("hp", 100).putInt("hhp", 100).putInt("ap", 10).putInt("hap", 10)
                .putInt("lv", 1).putInt("expup", 100).putInt("spd", 0).putInt("spd2", 8).putInt("vol", 4)
                .putInt("area", area).putInt("mx", mapX).putInt("my", mapY).putInt("chx", x - mapX)
                .putInt("chy", y - mapY).putInt("encount", -100000).putInt("ch", 2).putInt("item0", 1);
        for (int i = 7; i < 14; i++) e.putInt("item" + i, 41);
        // The extras run after the defaults, so they can override any of them.
        extra.accept(e);
        // commit returns only after the write, and that is before the CONTINUE tap is sent.
        e.commit();
        // The same CONTINUE tap that continueWithoutSaveStartsNewGame uses; it ends once state 10
        // is reached.
        tap(160, 180, 10);
        sleep(50);
    }

    /**
     * A save with the defaults only.
     */
    void continueAt(int area, int x, int y) {
        continueAt(area, x, y, e -> { });
    }

    /** Leaves the field for the title through MENU, OPTION and TITLE. */
    void toTitle() {
        // Each tap waits for the state to change and then for the named next state: from 10 to 20,
        // then to 25, then back to the title's 2.
        tap(264, 354, 20);
        tap(200, 370, 25);
        tap(140, 360, 2);
        waitFor("title", () -> pixel(84, 114) == Color.rgb(0x20, 0x60, 0xa0));
        sleep(30);
    }

    /**
     * World tile is the map origin plus the player's tile within the view, the reverse of the
     * split continueAt writes.
     */
    int worldX() { return view.mapX + view.playerTileX; }
    int worldY() { return view.mapY + view.playerTileY; }

    /**
     * Screen points of the four pad arrows as {x, y}; UP and DOWN share x, LEFT and RIGHT share y.
     */
    static final int[] UP = {156, 355}, RIGHT = {196, 395}, DOWN = {156, 436}, LEFT = {115, 395};

    /** The field polls the finger once a step: after a latched screen it has to see it lifted. */
    void fieldSeesFingerLifted() {
        // Only in state 10 does it wait for touchLatch to reach 0; on any other state it returns
        // at once.
        if (view.state == 10) waitFor("the finger lifted", () -> view.touchLatch == 0);
    }

    /** One touch of the pad, held until the game has taken the step. */
    void step(int[] pad) {
        // Snapshots area and tile before the touch; the wait ends when any of them differs, so
        // moving to a new area counts as a step even on the same tile.
        int area = view.area, x = worldX(), y = worldY();
        fieldSeesFingerLifted();
        down(pad[0], pad[1]);
        waitFor("a step", () -> view.area != area || worldX() != x || worldY() != y);
        up(pad[0], pad[1]);
        // Consecutive steps are spaced at least 250 ms after each lift.
        sleep(250);
    }

    /** Checks that the text stands on the screen at (x, y), drawn with the game's own font. */
    void assertText(String text, int x, int y) {
        // The text is drawn alone on a transparent bitmap of screen size, so every fully opaque
        // pixel there is a glyph stroke.
        Bitmap expected = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        view.menus.drawText(text, x, y, new Canvas(expected));
        int glyphPixels = 0;
        // Scans 16 pixels per character and 17 rows, cut off at the right edge of the 320-wide
        // screen.
        for (int i = x; i < Math.min(320, x + 16 * text.length()); i++) {
            for (int j = y; j < y + 17; j++) {
                if (Color.alpha(expected.getPixel(i, j)) == 255) {
                    glyphPixels++;
                    // Alpha is forced to opaque before comparing, so only the screen pixel's RGB
                    // has to be white.
                    assertEquals(text + " at " + i + "," + j, Color.WHITE, pixel(i, j) | 0xff000000);
                }
            }
        }
        // Stops a pass with nothing checked, as when every character is one the font lacks.
        assertTrue(glyphPixels > 0);
    }

    /** Only the current music player plays: every one before it has been released. */
    void assertOnlyCurrentMusicPlays() {
        assertTrue(activity.player.isPlaying());
        for (MediaPlayer p : players) {
            // A released player is in END in Robolectric's shadow; any other state means an older
            // player was not released.
            if (p != activity.player) assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        }
    }

    int resource(String type, String name) {
        // getIdentifier returns 0 when no such resource exists, so the compare fails instead of
        // throwing.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    /**
     * Frame count at the last up; 0 before any, so the first down after launch waits for two
     * frames in all.
     */
    private int framesAtUp;

    /** A screen loop sees a touch only after a frame of it has seen the finger lifted. */
    void down(int x, int y) {
        // Two posted frames rather than one, because a frame already under way at the lift may
        // have read the finger as still down.
        awaitFrames(framesAtUp + 2);
        send(MotionEvent.ACTION_DOWN, x, y);
    }

    /** Waits up to a second for the frame count: screens that wait for a touch without drawing post none. */
    private void awaitFrames(int count) {
        // Shadow.extract gives the ShadowScreenSurfaceView that @Config attaches to the view.
        ShadowScreenSurfaceView surface = Shadow.extract(view);
        // On timeout it returns without failing, so a touch that was never seen shows up in the
        // caller's own waitFor.
        long end = System.currentTimeMillis() + 1000;
        while (surface.frames < count && System.currentTimeMillis() < end) sleep(5);
    }

    void move(int x, int y) {
        send(MotionEvent.ACTION_MOVE, x, y);
        // Two frames after the move, so a full loop has run since the new position.
        awaitFrames(((ShadowScreenSurfaceView) Shadow.extract(view)).frames + 2);
    }

    void up(int x, int y) {
        send(MotionEvent.ACTION_UP, x, y);
        // The next down measures its wait from this count.
        framesAtUp = ((ShadowScreenSurfaceView) Shadow.extract(view)).frames;
    }

    private void send(int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Called directly on the test thread, not through the main looper.
        view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A tap held until the game thread has seen it. */
    void touch(int x, int y) {
        down(x, y);
        awaitFrames(((ShadowScreenSurfaceView) Shadow.extract(view)).frames + 2);
        // touch waits on frames and time, not on state, so it fits touches that keep the state or
        // end the game.
        sleep(150);
        up(x, y);
        sleep(50);
    }

    /** A tap held until the game leaves the current state, then a wait for the next one. */
    void tap(int x, int y, int next) {
        // The state is read before the finger lands, so the change that ends the wait comes after
        // this touch.
        int before = view.state;
        fieldSeesFingerLifted();
        down(x, y);
        waitFor("a change from state " + before, () -> view.state != before);
        up(x, y);
        // The next state may differ from the first change, as when a screen passes through others
        // on the way.
        waitState(next);
    }

    void waitFor(String what, BooleanSupplier condition) {
        // Up to twenty seconds, checked every 5 ms; the failure message names the state the game
        // was in.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + ", state " + view.state);
            sleep(5);
        }
    }

    /** Waits for the state, and for its screen to take touches. */
    void waitState(int state) {
        waitFor("state " + state, () -> view.state == state);
        // 80 ms for the new screen's loop to start taking touches.
        sleep(80);
    }

    /** The pixel the player sees at (x, y). */
    int pixel(int x, int y) {
        Bitmap screen = ((ShadowScreenSurfaceView) Shadow.extract(view)).screen;
        // Locks the same bitmap unlockCanvasAndPost copies into, so a read never sees a
        // half-copied frame.
        synchronized (screen) {
            return screen.getPixel(x, y);
        }
    }

    void save(String name) throws Exception {
        // Relative to the working directory the tests run in.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            Bitmap screen = ((ShadowScreenSurfaceView) Shadow.extract(view)).screen;
            synchronized (screen) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    @After
    public void stopGame() throws Exception {
        // A test that failed before launch has no game to stop.
        if (activity == null) return;
        // Clears any held touch in case a test ended with the finger down.
        view.touching = 0;
        activity.exitRequested = 1;
        // Waits at most 20 s; the assert then fails the test if the thread is still running.
        activity.gameThread.join(20000);
        assertEquals(false, activity.gameThread.isAlive());
    }
}
