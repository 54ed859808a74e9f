/*
 * Exercises BattleScene.playBattleTurn one step at a time against a GaugeDrawer and a BattleState
 * that the tests fill directly, with Robolectric providing the bitmaps, sound pool, surface holder
 * and context. The player's hp and ap live in the fields rest and cost. turn() passes them in and
 * writes back result[1] and result[2], so consecutive calls carry the player's state forward the
 * way a battle would, and result[0] is returned. Player actions use step 50 with an item and
 * target, and the monsters' side uses step 59 with item 0. setUp gives a large extraTurns, so a
 * player's step ends before any monster acts.
 */
package jp.fentavio.aimonsters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Random;

/** The damage, status and recovery rules of BattleScene's steps, one call of playBattleTurn each. */
public class BattleSceneRulesTest extends GameHarness {
    final BattleScene scene = new BattleScene();
    final GaugeDrawer gauge = new GaugeDrawer();
    final BattleState battle = new BattleState();
    /**
     * Inventory array passed as slots: setUp puts item 1 in slot 0 and item 41 in slots 7 to 13,
     * and each test changes single slots to build its hand.
     */
    final int[] slots = new int[65];
    /**
     * Player hp, max hp, ap, max ap and level for every turn; rest and cost are overwritten from
     * each result.
     */
    int rest = 100, maxHp = 100, cost = 50, maxAp = 50, level = 1;

    static Bitmap bitmap(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    static Bitmap[] bitmaps(int n, int w, int h) {
        Bitmap[] all = new Bitmap[n];
        for (int i = 0; i < n; i++) all[i] = bitmap(w, h);
        return all;
    }

    @Before
    public void setUpScene() {
        gauge.configure(1f, bitmap(416, 34), bitmap(160, 40));
        Bitmap[] effects = bitmaps(12, 120, 160);
        effects[9] = bitmap(800, 200);
        Bitmap[][] sprites = {bitmaps(3, 180, 180), bitmaps(3, 180, 180), bitmaps(3, 180, 180)};
        scene.init(sprites, bitmaps(3, 180, 180), effects, bitmap(320, 480), 1f, 5, 5, 0, 0, 2, 4);
        slots[0] = 1;
        for (int i = 7; i < 14; i++) slots[i] = 41;
        // extra player turns: a player's step ends before the monsters' turns
        battle.extraTurns = 1000;
    }

    /** Puts a monster with hp, ap and defence in the slot. */
    void monster(int slot, int id, int hp, int ap, int defence) {
        // Current and maximum values start equal. Level 99 keeps the monster far above the
        // player's level 1; the flee test lowers it to 1 with the player at 50.
        battle.monsterIds[slot] = id;
        battle.hp[slot] = battle.maxHp[slot] = hp;
        battle.ap[slot] = battle.maxAp[slot] = ap;
        battle.defence[slot] = battle.maxDefence[slot] = defence;
        battle.level[slot] = 99;
    }

    /** One call of the battle turn from the step, with the item and target; keeps hp and ap. */
    int turn(int step, int item, int target) {
        Bitmap[] panels = bitmaps(10, 320, 160);
        // Panels, icons, the int[11] and the SoundPool are new on every call; only slots, gauge
        // and battle persist from one call to the next.
        int[] result = scene.playBattleTurn(step, rest, maxHp, cost, maxAp, level, item, 8, slots, target,
                panels, bitmaps(45, 40, 40), bitmaps(5, 200, 60), bitmap(320, 320), bitmap(1000, 200),
                new int[11], new SoundPool(5, AudioManager.STREAM_MUSIC, 0),
                new ShadowSurfaceView.FakeSurfaceHolder(), RuntimeEnvironment.getApplication(),
                new Canvas(), new Paint(), gauge, battle);
        rest = result[1];
        cost = result[2];
        return result[0];
    }

    @Test
    public void step53DamageIsPowerLessDefence() {
        monster(0, 1, 500, 10, 20);
        monster(1, 18, 500, 10, 50);
        // a weapon adds its power in percent to the player's ap: 50 + 40 % = 70, less 20 %
        assertEquals(44, turn(50, 6, 0));
        // The damage is read off hp: 500 less 56 leaves 444, and the next check starts from there.
        assertEquals(500 - 56, battle.hp[0]);
        // a yellow item hits by its own power: FIRE 80 less 20 %
        turn(50, 21, 0);
        assertEquals(444 - 64, battle.hp[0]);
        // the ICEMAN takes 100 from FIRE and 10 from ICE whatever its defence
        turn(50, 21, 1);
        assertEquals(400, battle.hp[1]);
        turn(50, 23, 1);
        assertEquals(390, battle.hp[1]);
        // at least 1, then times 2 for a 38 and 5 for a 39 in hand
        battle.defence[0] = 100;
        turn(50, 21, 0);
        // Defence 100 would cancel FIRE entirely, but the minimum of 1 takes hp from 380 to 379.
        assertEquals(379, battle.hp[0]);
        battle.defence[0] = 0;
        slots[3] = 38;
        slots[4] = 39;
        turn(50, 21, 0);
        // Worked example: the 38 and 39 multiply the hit by 2 and then 5, so 80 times 10 is 800,
        // well past 379. hp stops at 0 and the slot's monster id is cleared.
        assertEquals(0, battle.hp[0]);
        assertEquals(0, battle.monsterIds[0]);
    }

    @Test
    public void step53ItemsHitEveryMonsterOrLowerApAndDefence() {
        monster(0, 1, 500, 100, 0);
        monster(1, 2, 500, 100, 50);
        monster(2, 3, 500, 100, 20);
        // TORNADO's 100 on each, less each one's defence
        turn(50, 28, 2);
        // Worked example: 100 less 0 %, 50 % and 20 % is 100, 50 and 80, which leaves 400, 450 and
        // 420.
        assertArrayEquals(new int[] {400, 450, 420}, battle.hp);
        // REDPOISON lowers ap by 50 less defence, BLUEPOISON defence by 20
        turn(50, 25, 1);
        // Worked example: REDPOISON's 50 less the 50 % defence is 25, so ap falls from 100 to 75.
        assertEquals(75, battle.ap[1]);
        turn(50, 26, 1);
        assertEquals(30, battle.defence[1]);
        // Neither poison touches hp.
        assertEquals(450, battle.hp[1]);
        // the gold king's defence does not fall
        monster(2, 57, 500, 100, 20);
        turn(50, 26, 2);
        assertEquals(20, battle.defence[2]);
    }

    @Test
    public void step53StatusesAndImmunities() {
        // Defence 100 and 5000 hp keep the monster alive through every hit, so only status changes
        // are tested.
        monster(0, 1, 5000, 10, 100);
        turn(50, 22, 0);
        assertEquals(2, battle.status[0]);
        turn(50, 24, 0);
        assertEquals(1, battle.status[0]);
        turn(50, 23, 0);
        assertEquals(3, battle.status[0]);
        // paralysis and confusion do not replace the freeze, fire thaws it
        turn(50, 24, 0);
        turn(50, 22, 0);
        assertEquals(3, battle.status[0]);
        turn(50, 21, 0);
        assertEquals(0, battle.status[0]);
        // the ICEMAN and the bosses 49, 51, 53 and 55 shake statuses off
        for (int id : new int[] {18, 49, 51, 53, 55}) {
            monster(1, id, 5000, 10, 100);
            turn(50, 23, 1);
            assertEquals("monster " + id, 0, battle.status[1]);
        }
        // boss 52 keeps a paralysis only until r is above 1
        monster(1, 52, 5000, 10, 100);
        turn(50, 24, 1);
        assertEquals(1, battle.status[1]);
        // With battle.lapsedStatuses at 2, the same item 24 leaves boss 52 with status 0.
        battle.lapsedStatuses = 2;
        turn(50, 24, 1);
        assertEquals(0, battle.status[1]);
    }

    @Test
    public void step53FallenMonsterDropsWhatItStole() {
        monster(0, 1, 10, 10, 0);
        monster(1, 2, 10, 10, 0);
        battle.stolenItem[0] = 21;
        battle.stolenItem[1] = 5;
        slots[0] = 0;
        slots[1] = 1;
        // Slot 0 is empty for the first drop, slot 1 holds item 1, and punchSlot 30 is where item
        // 1 goes once it is displaced.
        battle.punchSlot = 30;
        assertEquals(44, turn(50, 21, 0));
        assertEquals(0, battle.monsterIds[0]);
        // The fallen monster's stolen item 21 lands in the empty hand slot 0.
        assertEquals(21, slots[0]);
        // a stolen weapon takes the place of item 1, which goes back to storage slot p
        assertEquals(85, turn(50, 21, 1));
        assertEquals(5, slots[1]);
        assertEquals(1, slots[30]);
    }

    @Test
    public void step78MonstersRecover() {
        // the gold king (57) first raises its ap by 100, at most to twice its maximum
        monster(0, 57, 300, 50, 10);
        battle.ap[0] = 10;
        rest = 1000;
        assertEquals(59, turn(59, 0, 0));
        // Worked example: 10 plus 100 is 110, capped at twice the maximum ap of 50, so ap ends at
        // 100.
        assertEquals(100, battle.ap[0]);
        // below 200 hp it heals 120, up to its maximum
        battle.specialCount = 3;
        battle.hp[0] = 100;
        battle.maxHp[0] = 180;
        // turnIndex goes back to 0 so that this call again plays the turn of the monster in
        // turnOrder[0].
        battle.turnIndex = 0;
        turn(59, 0, 0);
        // Worked example: 100 plus 120 is 220, capped at the lowered maximum of 180.
        assertEquals(180, battle.hp[0]);
        // boss 52 below 240 hp heals slot 0 fully: hp, ap up to its maximum and defence
        monster(0, 52, 600, 120, 60);
        battle.hp[0] = 100;
        battle.ap[0] = 10;
        battle.defence[0] = 20;
        battle.turnIndex = 0;
        turn(59, 0, 0);
        assertArrayEquals(new int[] {600, 120, 60}, new int[] {battle.hp[0], battle.ap[0], battle.defence[0]});
        // the WIZARD in slot 1 heals its hurt ally in slot 0 by 40
        monster(0, 1, 100, 10, 0);
        battle.hp[0] = 50;
        monster(1, 14, 100, 10, 0);
        // turnOrder[0] = 1 makes slot 1's WIZARD act first; 50 plus 40 gives 90.
        battle.turnOrder[0] = 1;
        battle.turnIndex = 0;
        turn(59, 0, 0);
        assertEquals(90, battle.hp[0]);
    }

    @Test
    public void step80HitsThePlayer() {
        slots[1] = 17;
        // the SCORPION-like kind 12 hits hp and half as much ap: 60 less the 40 % bonus
        monster(0, 12, 100, 60, 0);
        rest = 100;
        cost = 50;
        turn(59, 0, 0);
        // Worked example: the shield in slot 1 gives 40 %, so 60 less 24 is 36 and hp goes 100 to
        // 64; half of 36 is 18, so ap goes 50 to 32.
        assertEquals(64, rest);
        assertEquals(32, cost);
        // kind 10 takes half its ap, less the bonus, from the player's ap alone
        monster(0, 10, 100, 60, 0);
        battle.turnIndex = 0;
        turn(59, 0, 0);
        assertEquals(64, rest);
        // Worked example: half of 60 is 30, and 30 less 40 % is 18, so ap falls from 32 to 14
        // while hp stays at 64.
        assertEquals(14, cost);
        // with all bonuses the hit is still 1
        for (int i = 1; i < 7; i++) slots[i] = 13 + i;
        slots[7] = 20;
        monster(0, 12, 100, 60, 0);
        battle.turnIndex = 0;
        turn(59, 0, 0);
        // With every bonus item in the hand the hit is only 1, so hp goes from 64 to 63.
        assertEquals(63, rest);
        // a plain hit that takes the last hp ends the battle lost
        slots[1] = 0;
        for (int i = 2; i < 8; i++) slots[i] = 0;
        monster(0, 1, 100, 80, 0);
        rest = 30;
        battle.turnIndex = 0;
        // 80 ap against 30 hp takes hp to 0, and the returned value is 99.
        assertEquals(99, turn(59, 0, 0));
        assertEquals(0, rest);
    }

    @Test
    public void enemyMovesStealBreakFreezeAndFlee() {
        rest = 1000;
        // kind 8 steals an item from the hand once
        monster(0, 8, 100, 10, 0);
        slots[3] = 21;
        turn(59, 0, 0);
        assertEquals(21, battle.stolenItem[0]);
        assertEquals(0, slots[3]);
        // boss 51 breaks three items at its first move; with no blue item left item 1 comes back
        slots[0] = 0;
        slots[1] = 22;
        slots[2] = 23;
        slots[3] = 24;
        slots[20] = 1;
        monster(0, 51, 400, 10, 0);
        battle.specialCount = 0;
        battle.turnIndex = 0;
        turn(59, 0, 0);
        // After the break, slot 0 holds item 1 again and slots 1 to 3 are empty.
        assertArrayEquals(new int[] {1, 0, 0, 0}, java.util.Arrays.copyOf(slots, 4));
        // The item 1 that comes back is the one from storage slot 20, which is emptied.
        assertEquals(0, slots[20]);
        // the WIZARD in slot 0 casts fire: 1.5 times its ap, and thaws frozen slots
        slots[1] = 121;
        monster(0, 14, 100, 20, 0);
        battle.turnIndex = 0;
        turn(59, 0, 0);
        // Worked example: 1.5 times 20 ap is 30, so hp goes from 1000 to 970.
        assertEquals(970, rest);
        // Slot 1's value falls by 100, from 121 back to item 21.
        assertEquals(21, slots[1]);
        // a monster far below the player's level runs away instead of its move
        monster(0, 12, 100, 10, 0);
        battle.level[0] = 1;
        level = 50;
        // A seeded Random on the gauge makes this run repeat exactly.
        gauge.random = new Random(0);
        battle.turnIndex = 0;
        turn(59, 0, 0);
        assertEquals(0, battle.monsterIds[0]);
        assertEquals(1, battle.fled[0]);
    }
}
