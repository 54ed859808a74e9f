/*
 * Checks the title screen end to end: each test launches the game, touches a title button at its
 * screen point and asserts the resulting state, saved values, window flags, started intents or
 * music. The font test runs alone on a GaugeDrawer without launching. The harness's stopGame ends
 * the game thread after every test.
 */
package jp.fentavio.aimonsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class TitleTest extends GameHarness {
    /** Starts the game and keeps its title screen in target/screens/title.png. */
    @Test
    public void launchDrawsTitleAndPlaysMusic0() throws Exception {
        launch();
        sleep(200);
        save("title.png");
        // the START button (pic2) and a white stroke of the font's S in its label
        assertEquals(Color.rgb(0x20, 0x60, 0xa0), pixel(84, 114));
        boolean white = false;
        // Scans one 16 by 17 character cell for any pure white pixel.
        for (int x = 120; x < 136; x++) for (int y = 122; y < 139; y++) white |= pixel(x, y) == Color.WHITE;
        assertTrue(white);
        assertEquals(0, activity.playState);
        assertOnlyCurrentMusicPlays();
        // The current player must have been made from the music0 raw resource.
        assertEquals(resource("raw", "music0"), shadowOf(activity.player).getSourceResId());
    }

    /** From target SDK 24 on, world-readable preferences throw: the game keeps its own private. */
    @Test
    public void launchOnANewerTargetSdk() {
        // Changed before launch, so the activity reads its preferences under that target; reaching
        // state 2 shows it got through.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        launch();
        assertEquals(2, view.state);
    }

    /** The font holds capitals, digits and some signs: any other character is left blank. */
    @Test
    public void textLeavesCharactersTheFontLacksBlank() {
        GaugeDrawer drawer = new GaugeDrawer();
        // An all-white 416x34 font: every glyph cell comes out solid white, so a cell is lit only
        // if its character was drawn.
        Bitmap font = Bitmap.createBitmap(416, 34, Bitmap.Config.ARGB_8888);
        font.eraseColor(Color.WHITE);
        // Scale 1, with the same bitmap for both bitmap arguments.
        drawer.configure(1f, font, font);
        Bitmap text = Bitmap.createBitmap(48, 17, Bitmap.Config.ARGB_8888);
        drawer.drawText("AbC", 0, 0, new Canvas(text));
        // Samples the middle of each 16-pixel cell: A at x 8, b at x 24, C at x 40.
        assertEquals(Color.WHITE, text.getPixel(8, 8));
        // 0, fully transparent, is what the bitmap held before drawing.
        assertEquals(0, text.getPixel(24, 8));
        assertEquals(Color.WHITE, text.getPixel(40, 8));
    }

    private void assertNewGame() {
        assertEquals(0, view.area);
        // A new game stands on world tile (40, 11) of area 0.
        assertEquals(40, view.mapX + view.playerTileX);
        assertEquals(11, view.mapY + view.playerTileY);
        assertEquals(100, view.hp);
        assertEquals(100, view.maxHp);
        assertEquals(10, view.ap);
        assertEquals(10, view.maxAp);
        assertEquals(1, view.level);
        assertEquals(1, view.inventory[0]);
        for (int i = 7; i < 14; i++) assertEquals(41, view.inventory[i]);
    }

    @Test
    public void startBeginsNewGameOnTheField() {
        launch();
        tap(160, 130, 10);
        assertNewGame();
        assertEquals(1, activity.playState);
    }

    @Test
    public void continueWithoutSaveStartsNewGame() {
        launch();
        // No save was written, so CONTINUE falls back to a new game.
        tap(160, 180, 10);
        assertNewGame();
    }

    @Test
    public void continueBringsBackTheSave() {
        launch();
        // mx 38 plus chx 5 puts the player on world x 43.
        activity.getSharedPreferences("pref-s", Context.MODE_PRIVATE).edit().putInt("load", 1)
                .putInt("area", 3).putInt("mx", 38).putInt("my", 38).putInt("chx", 5).putInt("chy", 5)
                .putInt("hp", 77).putInt("hhp", 120).putInt("ap", 9).putInt("hap", 14).putInt("lv", 6)
                .putInt("gold", 345).putInt("boss1", 1).putInt("item3", 30).putInt("spd", 8).commit();
        tap(160, 180, 10);
        assertEquals(3, view.area);
        assertEquals(43, view.mapX + view.playerTileX);
        assertEquals(77, view.hp);
        assertEquals(120, view.maxHp);
        assertEquals(9, view.ap);
        assertEquals(14, view.maxAp);
        assertEquals(6, view.level);
        assertEquals(345, view.gold);
        assertEquals(1, view.bossDefeated[1]);
        assertEquals(30, view.inventory[3]);
        // item0 was not saved and reads back 0, so the new-game value 1 is not kept.
        assertEquals(0, view.inventory[0]);
    }

    @Test
    public void manualShowsFourPagesThenTitle() {
        launch();
        // The corner pixel tells the title from a manual page without knowing what either shows.
        int title = pixel(5, 5);
        touch(160, 230);
        for (int page = 0; page < 4; page++) {
            sleep(100);
            assertNotEquals("page " + page, title, pixel(5, 5));
            // A touch near the bottom turns the page; after the fourth the title is back.
            touch(160, 440);
        }
        sleep(200);
        assertEquals(title, pixel(5, 5));
        assertEquals(2, view.state);
        assertOnlyCurrentMusicPlays();
    }

    @Test
    public void screenFlipsThemeAndRestarts() throws Exception {
        launch();
        // With no screen choice saved, the first launch is not fullscreen.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // flip runs 1 then 0: the first touch saves 1 and the relaunch is fullscreen, the second
        // saves 0 and it is not.
        for (int flip = 1; flip >= 0; flip--) {
            touch(160, 280);
            // The touch ends the game thread and finishes the activity before the restart intent
            // is checked.
            activity.gameThread.join(5000);
            assertTrue(activity.isFinishing());
            assertEquals(flip, activity.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("screen", -1));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // launch builds a new activity; the saved preference carries over to it.
            launch();
            int fullscreen = activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
            assertEquals(flip == 1, fullscreen != 0);
        }
    }

    @Test
    public void endFinishesTheActivity() throws Exception {
        launch();
        touch(160, 330);
        activity.gameThread.join(5000);
        assertFalse(activity.gameThread.isAlive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeBannerOpensStorePageAndReturns() {
        launch();
        touch(160, 385);
        // The intent is started from the game, so it is polled until it shows.
        waitFor("store intent", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https", store.getData().getScheme());
        // The title takes touches again afterwards.
        waitState(2);
    }

    @Test
    public void backKeyEndsTheGame() throws Exception {
        launch();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.gameThread.join(5000);
        assertFalse(activity.gameThread.isAlive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void musicFollowsTheActivity() {
        launch();
        tap(160, 130, 10);
        assertTrue(activity.player.isPlaying());
        // pause stops the music and a window focus gain starts it again.
        controller.pause();
        assertFalse(activity.player.isPlaying());
        controller.windowFocusChanged(true);
        assertTrue(activity.player.isPlaying());
        // After stop and destroy the player has been released.
        controller.stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.player).getState());
    }
}
