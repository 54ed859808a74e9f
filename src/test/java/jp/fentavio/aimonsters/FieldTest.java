/*
 * Walks the field screens with touches on the pad and menus. Each test launches the game and
 * continues from a save placed at an area and tile, with optional extra keys, then checks
 * positions, states, drawn pixels and text. Helpers wrap the repeated touch sequences: assertAt
 * waits for an area change, enterShop and buyDimmed press up into a shop tile, drag and longPress
 * work item-set cells through ActionTable coordinates, and slide moves an option knob. Tests go
 * back to the title with toTitle before continuing at a new place.
 */
package jp.fentavio.aimonsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.junit.Test;

public class FieldTest extends GameHarness {
    @Test
    public void padWalksScrollsAndIsBlockedByWalls() {
        launch();
        continueAt(0, 40, 11);
        step(RIGHT);
        assertEquals(41, worldX());
        // The world x is 41 and the view's mapX is 36, so the map scrolls with the player instead
        // of the sprite moving.
        assertEquals(36, view.mapX);
        step(DOWN);
        assertEquals(12, worldY());
        assertEquals(7, view.mapY);
        step(LEFT);
        assertEquals(40, worldX());
        step(UP);
        assertEquals(11, worldY());
        assertEquals(5, view.playerTileY);
        // near the left edge the sprite moves and the view stays; the wall ring blocks
        toTitle();
        continueAt(0, 2, 20);
        step(LEFT);
        assertEquals(1, worldX());
        assertEquals(0, view.mapX);
        assertEquals(1, view.playerTileX);
        // Holding left for 400 ms still leaves the world x at 1.
        down(LEFT[0], LEFT[1]);
        sleep(400);
        up(LEFT[0], LEFT[1]);
        sleep(200);
        assertEquals(1, worldX());
    }

    private void assertAt(int area, int x, int y) {
        // Waits for both the new area and state 10, so the position is read only after the change
        // is done.
        waitFor("area " + area, () -> view.area == area && view.state == 10);
        assertEquals(x, worldX());
        assertEquals(y, worldY());
    }

    @Test
    public void exitsAndDoorsLeadBetweenAreas() {
        launch();
        continueAt(0, 0, 46);
        step(LEFT);
        assertAt(1, 49, 46);
        step(RIGHT);
        assertAt(0, 0, 46);
        toTitle();
        continueAt(1, 6, 4);
        step(UP);
        assertAt(2, 23, 49);
        step(DOWN);
        assertAt(1, 6, 5);
        toTitle();
        // With boss0 set, the same up step from (21, 4) leads to (36, 49) in area 2, and stepping
        // back returns to (21, 5).
        continueAt(1, 21, 4, e -> e.putInt("boss0", 1));
        step(UP);
        assertAt(2, 36, 49);
        step(DOWN);
        assertAt(1, 21, 5);
        toTitle();
        continueAt(2, 9, 48);
        step(DOWN);
        step(DOWN);
        assertAt(3, 43, 43);
        step(UP);
        step(UP);
        assertAt(2, 9, 49);
    }

    @Test
    public void healPointRestoresHpAndAp() {
        launch();
        continueAt(0, 40, 11, e -> e.putInt("hp", 30).putInt("ap", 2));
        down(UP[0], UP[1]);
        waitState(13);
        up(UP[0], UP[1]);
        waitState(10);
        assertEquals(100, view.hp);
        assertEquals(10, view.ap);
        assertEquals(11, worldY());
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(resource("raw", "se5")));
    }

    /** Steps onto the shop above (x, y) in the area and checks its 20 cells. */
    private void enterShop(int area, int x, int y, int shop) {
        continueAt(area, x, y, e -> e.putInt("gold", 120));
        down(UP[0], UP[1]);
        waitState(16);
        up(UP[0], UP[1]);
        sleep(150);
        assertEquals(shop, view.shopIndex);
        ActionTable table = new ActionTable();
        for (int cell = 0; cell < 20; cell++) {
            int item = table.getShopItem(cell, shop);
            // Empty cells are skipped; each filled cell must show the pixel of its item bitmap.
            int colour = item == 0 ? pixel(0, 0) : view.itemBitmaps[item].getPixel(20, 20);
            if (item != 0) assertEquals("cell " + cell, colour, pixel(table.getShopCellX(cell) + 20, table.getShopCellY(cell) + 20));
        }
    }

    @Test
    public void shopsSellTheirItems() {
        launch();
        enterShop(0, 32, 9, 0);
        // cell 0 holds item 2, the STICK: its detail, then BUY
        tap(81, 210, 17);
        sleep(150);
        assertText("STICK", 91, 166);
        assertText("ATTACK 20%UP", 29, 238);
        assertText("COST:50", 61, 270);
        assertText("(GOLD:120)", 45, 290);
        tap(155, 360, 18);
        sleep(150);
        // 120 gold less the STICK's 50 leaves 70, and the item goes to slot 14.
        assertEquals(70, view.gold);
        assertEquals(2, view.inventory[14]);
        assertText("ITEM GET!", 81, 156);
        tap(145, 400, 16);
        sleep(100);
        tap(165, 420, 10);
        // Each row is the area, the x and y below the shop, and the expected shop index.
        for (int[] shop : new int[][] {{1, 23, 22, 1}, {1, 10, 6, 2}, {3, 31, 42, 3}}) {
            toTitle();
            enterShop(shop[0], shop[1], shop[2], shop[3]);
            tap(165, 420, 10);
        }
    }

    /** Opens the detail of shop 0's cell and says whether BUY is dimmed, then tries it. */
    private boolean buyDimmed(int cell, int gold, int... inventory) {
        continueAt(0, 32, 9, e -> {
            e.putInt("gold", gold);
            for (int i = 0; i < inventory.length; i++) e.putInt("item" + i, inventory[i]);
        });
        down(UP[0], UP[1]);
        waitState(16);
        up(UP[0], UP[1]);
        sleep(150);
        tap(new ActionTable().getShopCellX(cell) + 20, new ActionTable().getShopCellY(cell) + 20, 17);
        sleep(150);
        // the button's blue falls from 0xa0 to below 0x50 under the cover
        boolean dimmed = Color.blue(pixel(100, 350)) < 0x80;
        touch(155, 360);
        sleep(200);
        // Only a dimmed BUY is checked for leaving the state at 17 and the gold unchanged.
        if (dimmed) {
            assertEquals(17, view.state);
            assertEquals(gold, view.gold);
        }
        toTitleFromShop();
        return dimmed;
    }

    private void toTitleFromShop() {
        // Backs out of states 18 and 17 in turn, whichever the purchase left, before closing the
        // shop.
        if (view.state == 18) touch(145, 400);
        if (view.state == 17) tap(155, 410, 16);
        sleep(100);
        tap(165, 420, 10);
        toTitle();
    }

    @Test
    public void buyIsDimmedWhenItCannotBeBought() {
        launch();
        int[] full = new int[63];
        java.util.Arrays.fill(full, 30);
        full[0] = 1;
        // too little gold for the WOODSHIELD (200)
        assertTrue(buyDimmed(2, 199));
        // no free slot at all
        assertTrue(buyDimmed(0, 500, full));
        // a second shield into the hand while storage is full
        int[] shieldInHand = full.clone();
        // Slot 1 holds shield 15 and slot 2 is emptied, so the hand has room but storage is still
        // full.
        shieldInHand[1] = 15;
        shieldInHand[2] = 0;
        assertTrue(buyDimmed(2, 500, shieldInHand));
        // with room in storage the same shield can be bought
        shieldInHand[20] = 0;
        assertEquals(false, buyDimmed(2, 500, shieldInHand));
        // The bought shield, item 14, goes to the freed storage slot 20.
        assertEquals(14, view.inventory[20]);
    }

    @Test
    public void menuStateShowsTheStatus() {
        launch();
        continueAt(0, 40, 11, e -> e.putInt("hp", 80).putInt("ap", 7).putInt("lv", 3).putInt("exp", 25)
                .putInt("expup", 140).putInt("gold", 999).putInt("item1", 15));
        tap(264, 354, 20);
        tap(200, 170, 21);
        sleep(150);
        assertText("HP:80/100", 88, 222);
        assertText("AP:7/10", 88, 244);
        assertText("DF:10%", 88, 266);
        assertText("LEVEL:3", 40, 300);
        assertText("EXP:25/140", 72, 322);
        assertText("GOLD:999", 56, 344);
        tap(150, 410, 20);
    }

    /** Drags from one item-set cell to another. */
    private void drag(int from, int to) {
        ActionTable t = new ActionTable();
        down(t.getIconX(from) + 20, t.getIconY(from) + 20);
        waitState(31);
        move(t.getIconX(to) + 20, t.getIconY(to) + 20);
        sleep(30);
        up(t.getIconX(to) + 20, t.getIconY(to) + 20);
        waitState(30);
        sleep(100);
    }

    private void longPress(int cell) {
        ActionTable t = new ActionTable();
        down(t.getIconX(cell) + 20, t.getIconY(cell) + 20);
        waitState(34);
        up(t.getIconX(cell) + 20, t.getIconY(cell) + 20);
        sleep(150);
    }

    @Test
    public void itemSetMovesUsesAndThrowsItems() {
        launch();
        continueAt(0, 40, 11, e -> e.putInt("hp", 20).putInt("item14", 30).putInt("item15", 15)
                .putInt("item1", 18).putInt("item16", 19).putInt("item17", 2).putInt("item18", 14));
        tap(264, 354, 20);
        tap(200, 220, 30);
        sleep(100);
        int[] inv = view.inventory;
        drag(17, 2);
        assertEquals(2, inv[2]);
        assertEquals(0, inv[17]);
        drag(2, 0);
        assertEquals(2, inv[0]);
        // Dropping slot 2 on slot 0 swaps them: slot 0 gets item 2 and slot 2 gets item 1.
        assertEquals(1, inv[2]);
        // the lock, and a second armour or shield into the hand, send the item back
        drag(0, 7);
        assertEquals(2, inv[0]);
        assertEquals(41, inv[7]);
        // Item 19 is refused while item 18 sits in hand slot 1; then 15 is accepted into slot 4,
        // and 14 is refused once 15 is in the hand.
        drag(16, 3);
        assertEquals(19, inv[16]);
        assertEquals(0, inv[3]);
        drag(15, 4);
        assertEquals(15, inv[4]);
        drag(18, 5);
        assertEquals(14, inv[18]);
        assertEquals(0, inv[5]);
        // USE heals and uses the item up, THROW empties a cell, but never item 1
        longPress(14);
        tap(160, 320, 30);
        assertEquals(100, view.hp);
        assertEquals(0, inv[14]);
        longPress(2);
        touch(160, 370);
        sleep(200);
        // THROW on item 1 leaves the state at 34 and the item in its slot.
        assertEquals(34, view.state);
        assertEquals(1, inv[2]);
        tap(160, 420, 30);
        longPress(4);
        tap(160, 370, 30);
        assertEquals(0, inv[4]);
        // leaving needs an item 1..21 in the hand
        drag(2, 20);
        drag(0, 21);
        drag(1, 22);
        tap(160, 440, 32);
        assertText("NEEDS BLUE ITEM", 40, 372);
        waitState(30);
        // Putting item 2 back lets the menu close to state 20.
        drag(20, 0);
        tap(160, 440, 20);
    }

    @Test
    public void targetMarksDefeatedBosses() {
        launch();
        continueAt(0, 40, 11, e -> e.putInt("boss0", 1).putInt("boss2", 1));
        tap(264, 354, 20);
        tap(200, 270, 22);
        sleep(150);
        // The mark appears over bosses 0 and 2 and not over boss 1.
        int mark = view.picBitmaps[6].getPixel(30, 30);
        assertEquals(mark, pixel(84, 206));
        assertNotEquals(mark, pixel(154, 206));
        assertEquals(mark, pixel(224, 206));
        tap(150, 410, 20);
    }

    @Test
    public void saveWritesTheGameAndContinueBringsItBack() {
        launch();
        continueAt(3, 43, 43, e -> e.putInt("gold", 4321).putInt("lv", 9).putInt("item20", 33).putInt("boss1", 1));
        SharedPreferences pref = activity.getSharedPreferences("pref-s", Context.MODE_PRIVATE);
        pref.edit().clear().commit();
        tap(264, 354, 20);
        tap(200, 320, 24);
        sleep(100);
        tap(150, 410, 20);
        // Closing the confirm without choosing to save leaves "load" at 0.
        assertEquals(0, pref.getInt("load", 0));
        tap(200, 320, 24);
        sleep(100);
        touch(150, 360);
        waitFor("save", () -> pref.getInt("load", 0) == 1);
        waitState(20);
        assertEquals(3, pref.getInt("area", 0));
        assertEquals(4321, pref.getInt("gold", 0));
        assertEquals(33, pref.getInt("item20", 0));
        assertEquals(1, pref.getInt("boss1", 0));
        tap(200, 370, 25);
        // Back at the title, the tap at (160, 180) brings the saved game back.
        tap(140, 360, 2);
        waitFor("title", () -> pixel(84, 114) == view.picBitmaps[2].getPixel(4, 4));
        sleep(30);
        tap(160, 180, 10);
        assertEquals(3, view.area);
        assertEquals(43, worldX());
        assertEquals(43, worldY());
        assertEquals(4321, view.gold);
        assertEquals(9, view.level);
        assertEquals(33, view.inventory[20]);
        assertEquals(1, view.bossDefeated[1]);
    }

    /** Drags the knob of the bar at y from its value to x. */
    private void slide(int value, int y, int x) {
        // The knob for value v is pressed at x = 160 + 10 × v.
        down(150 + 10 * value + 10, y);
        waitFor("knob", () -> view.state >= 26 && view.state <= 28);
        move(x, y);
        sleep(100);
        up(x, y);
        waitState(25);
        sleep(50);
    }

    @Test
    public void optionKnobsSetSpeedsAndVolume() {
        launch();
        continueAt(0, 40, 11, e -> e.putInt("spd", 4).putInt("spd2", 4).putInt("vol", 4));
        tap(264, 354, 20);
        tap(200, 370, 25);
        sleep(100);
        slide(4, 180, 240);
        // Worked example: x 240 is 80 pixels right of 160, which gives speed 8.
        assertEquals(8, view.moveSpeed);
        slide(4, 230, 170);
        assertEquals(1, view.animSpeed);
        slide(4, 280, 140);
        // Dragging to x 140, left of the 0 position at 160, leaves the volume at 0 and the
        // player's volume at 0.
        assertEquals(0, view.volumeLevel);
        assertEquals(0f, shadowOf(activity.player).getLeftVolume(), 0f);
        slide(0, 280, 215);
        assertEquals(6, view.volumeLevel);
        assertEquals(0.7f, shadowOf(activity.player).getLeftVolume(), 0f);
        tap(150, 410, 20);
        tap(200, 370, 25);
        tap(140, 360, 2);
    }
}
