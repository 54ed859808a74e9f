/*
 * Plays whole battles through the running game. Each test loads a save next to a tile, steps onto
 * the tile to start a fight, then drives touches and drags while polling view.state and reading
 * view and battleState fields. fightAbove seeds both the menus' Random and the AI dice's Random
 * before the step, so the monster group and the enemy choices repeat; it records each distinct
 * state until state 45 comes and returns that list. fightBoss writes the hand and the boss flags
 * into the save, dragTo drops a hand item on a point, and leaveBattle ends a fight with item 40 so
 * the next test step can start again from the title.
 */
package jp.fentavio.aimonsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

public class BattleTest extends GameHarness {
    final ActionTable table = new ActionTable();

    /** Continues below the tile (x, y - 1) and steps up onto it, which starts a fight. */
    List<Integer> fightAbove(int area, int x, int y, long seed, Consumer<SharedPreferences.Editor> extra) {
        continueAt(area, x, y, extra);
        view.menus.random = new Random(seed);
        view.battle.chooser.dice.random = new Random(seed + 1);
        fieldSeesFingerLifted();
        down(UP[0], UP[1]);
        waitFor("a fight", () -> view.state >= 40);
        up(UP[0], UP[1]);
        List<Integer> states = new ArrayList<>();
        // The loop is bounded at 20 seconds; waitState(45) after it still waits for state 45
        // itself.
        long end = System.currentTimeMillis() + 20000;
        while (view.state != 45 && System.currentTimeMillis() < end) {
            // A state is recorded only when it differs from the last one, so callers can ask with
            // contains() whether a state such as 58 was passed through.
            if (states.isEmpty() || states.get(states.size() - 1) != view.state) states.add(view.state);
            sleep(1);
        }
        waitState(45);
        return states;
    }

    int[] hand(int slot) {
        // Aims 20 pixels right of and below the slot's corner as ActionTable gives it.
        return new int[] {table.getSlotX(slot) + 20, table.getSlotY(slot) + 20};
    }

    /** Drags the item in the hand slot to (x, y). */
    void dragTo(int slot, int x, int y) {
        down(hand(slot)[0], hand(slot)[1]);
        // The press must reach state 48 before the move, and the test then waits for the state to
        // leave 48 after the release.
        waitState(48);
        move(x, y);
        sleep(30);
        up(x, y);
        waitFor("the drop", () -> view.state != 48);
    }

    /** The boss fight of the area, with the hand given as item ids from slot 0 on. */
    void fightBoss(int area, int hp, int maxHp, int... hand) {
        // One row per area with the x and y of the tile below the boss; row 0 is empty, so
        // fightBoss only serves areas 1 to 3.
        int[][] below = {{}, {21, 4}, {9, 46}, {26, 5}};
        fightAbove(area, below[area][0], below[area][1], 3, e -> {
            // boss0 is set from area 2 on and boss1 for area 3. Each hand value is saved under
            // item0, item1 and so on.
            e.putInt("hp", hp).putInt("hhp", maxHp).putInt("boss0", area > 1 ? 1 : 0).putInt("boss1", area > 2 ? 1 : 0);
            for (int i = 0; i < hand.length; i++) e.putInt("item" + i, hand[i]);
        });
    }

    @Test
    public void encounterBringsTheAreasMonsters() {
        launch();
        fightAbove(1, 20, 20, 7, e -> e.putInt("encount", 29));
        // Recomputes the group with the same seed 7 and nextInt(10); the test expects this to be
        // the draw the encounter makes.
        int group = new Random(7).nextInt(10);
        BattleState b = view.battleState;
        for (int k = 0; k < 3; k++) {
            // The area table holds groups of three ids from index 30 on, and the stat table has
            // five entries per id: hp, ap, defence, level and gold.
            int id = table.getAreaMonster(30 + group * 3 + k);
            assertEquals(id, b.monsterIds[k]);
            assertEquals(table.getMonsterStat(id * 5), b.hp[k]);
            assertEquals(table.getMonsterStat(id * 5), b.maxHp[k]);
            assertEquals(table.getMonsterStat(id * 5 + 1), b.ap[k]);
            assertEquals(table.getMonsterStat(id * 5 + 2), b.defence[k]);
            assertEquals(table.getMonsterStat(id * 5 + 3), b.level[k]);
            assertEquals(table.getMonsterStat(id * 5 + 4), view.goldDrops[k]);
        }
        assertEquals(2, activity.playState);
    }

    @Test
    public void encounterRulesForRareMonstersLevelsAndItem36() {
        launch();
        // the tenth fight in area 1 is one rare monster
        fightAbove(1, 20, 20, 1, e -> e.putInt("encount", 29).putInt("rarecount1", 9));
        int[] rare = {table.getRareMonster(5), table.getRareMonster(6), table.getRareMonster(7), table.getRareMonster(8), table.getRareMonster(9)};
        // The single rare monster is one of rare entries 5 to 9, and slots 1 and 2 stay empty.
        assertTrue(Arrays.stream(rare).anyMatch(id -> id == view.battleState.monsterIds[0]));
        assertEquals(0, view.battleState.monsterIds[1] + view.battleState.monsterIds[2]);
        assertTrue(view.rareCounts[1] < 10);
        leaveBattle();
        // the first rare fight in area 3 is the gold king, once
        fightAbove(3, 20, 20, 1, e -> e.putInt("encount", 29).putInt("rarecount3", 9));
        assertEquals(57, view.battleState.monsterIds[0]);
        assertEquals(1, view.kingDefeated);
        leaveBattle();
        // seed 0 lets the monsters of area 3 move first, unless item 36 is in hand
        assertTrue(fightAbove(3, 20, 20, 0, e -> e.putInt("encount", 29)).contains(58));
        leaveBattle();
        assertFalse(fightAbove(3, 20, 20, 0, e -> e.putInt("encount", 29).putInt("item1", 36)).contains(58));
        leaveBattle();
        // from level 10 on, area 0 has no random fights
        continueAt(0, 20, 20, e -> e.putInt("encount", 29).putInt("lv", 10));
        step(RIGHT);
        sleep(300);
        assertEquals(10, view.state);
        // After one step, the state is still 10 and the encounter counter has gone below 0.
        assertTrue(view.encounters < 0);
    }

    /** Item 40, dropped on the first monster, always runs away; then back to the title. */
    void leaveBattle() {
        // Writes item 40 straight into hand slot 6 rather than through the save, then drops it on
        // a monster.
        view.inventory[6] = 40;
        dragTo(6, 60, 60);
        waitState(10);
        toTitle();
    }

    @Test
    public void attackHurtsByPowerLessDefence() {
        launch();
        // item 35 gives the player the next turn too, so the boss does not act
        fightBoss(1, 100, 100, 1, 21, 36, 35);
        assertEquals(50, view.battleState.monsterIds[0]);
        dragTo(1, 150, 150);
        waitState(45);
        // FIRE's power 80 less the boss's 30 % defence
        assertEquals(600 - 56, view.battleState.hp[0]);
        assertEquals(0, view.inventory[1]);
    }

    @Test
    public void recoveryItemsHealThePlayer() {
        launch();
        fightBoss(1, 10, 1000, 1, 30, 32, 36, 35, 35);
        dragTo(1, 90, 350);
        waitState(45);
        // The recovery item takes hp from 10 to 110.
        assertEquals(110, view.hp);
        assertEquals(0, view.inventory[1]);
        dragTo(2, 90, 350);
        waitState(45);
        // AP may rise up to twice its maximum in a battle
        assertEquals(20, view.ap);
        assertEquals(0, view.inventory[2]);
    }

    @Test
    public void escPassAndMonsterInfo() {
        launch();
        fightAbove(0, 20, 20, 4, e -> e.putInt("encount", 29).putInt("item1", 36).putInt("item2", 35));
        // touching a monster shows its name and gauges while the finger is down
        String name = table.getMonsterName(view.battleState.monsterIds[0]);
        down(80, 80);
        waitState(46);
        sleep(100);
        // Expects the name centred from the x of (20 - length × 2) / 2 × 8; a 6-letter name starts
        // at 32.
        assertText(name, (20 - name.length() * 2) / 2 * 8, 144);
        up(80, 80);
        waitState(45);
        // = passes the turn (item 35 gives it back at once)
        tap(286, 350, 45);
        // Passing leaves extraTurns at 0, and state 45 comes back at once.
        assertEquals(0, view.battleState.extraTurns);
        // monsters as weak as area 0's always let the player run
        tap(220, 350, 10);
        assertEquals(1, activity.playState);
    }

    @Test
    public void escFailsByItsRollAndItem40AlwaysRuns() {
        launch();
        fightBoss(1, 1300, 1300, 1, 40, 36, 35);
        // seed 0: no lucky roll, and 149 is below the boss's 600 hp
        view.menus.random = new Random(0);
        tap(220, 350, 45);
        dragTo(1, 150, 150);
        waitState(10);
        assertEquals(0, view.inventory[1]);
    }

    @Test
    public void enemyTurnHitsByApLessDefenceBonus() {
        launch();
        // the shield 17 gives 40 %: the boss's 150 ap hits for 90
        fightBoss(1, 140, 1300, 1, 17, 36);
        tap(286, 350, 45);
        // Worked example: 150 less 40 % is 90, and 140 less 90 leaves 50.
        assertEquals(50, view.hp);
    }

    @Test
    public void victoryGivesExpGoldAndLevel() {
        launch();
        fightAbove(0, 20, 20, 5, e -> e.putInt("encount", 29).putInt("item1", 28).putInt("item2", 36)
                .putInt("lv", 4).putInt("exp", 95).putInt("gold", 7));
        BattleState b = view.battleState;
        int exp = 0, gold = 7;
        for (int k = 0; k < 3; k++) {
            // Each monster gives its level above the player's level 4 as exp, never less than 0.
            exp += Math.max(0, b.level[k] - 4);
            gold += view.goldDrops[k];
        }
        dragTo(1, 150, 150);
        waitState(85);
        sleep(300);
        assertEquals(5, view.level);
        // 95 plus the gained exp passes 100, so the level rises to 5 and the remainder stays in
        // exp, with the next threshold now 120.
        assertEquals(95 + exp - 100, view.exp);
        assertEquals(120, view.exper);
        assertEquals(gold, view.gold);
        // The new maxima fall in a range, 106 to 112 for hp and 12 to 16 for ap.
        assertTrue(view.maxHp >= 106 && view.maxHp <= 112);
        assertTrue(view.maxAp >= 12 && view.maxAp <= 16);
        assertEquals(0, view.inventory[7]);
        // ordinary monsters drop nothing
        assertEquals(0, view.inventory[14]);
        assertText("LEVEL UP!", 30, 160);
        assertText("&ITEM SPACE UP!", 30, 220);
        tap(220, 440, 10);
        assertEquals(1, activity.playState);
    }

    @Test
    public void defeatShowsGameOverThenTitle() {
        launch();
        fightBoss(1, 100, 100, 1, 36);
        down(286, 350);
        waitFor("the boss's turn", () -> view.state != 45);
        up(286, 350);
        // the game over screen waits for a touch with state already 2
        waitFor("game over", () -> activity.playState == 5 && pixel(160, 230) == view.messageBitmaps[3].getPixel(5, 5));
        assertEquals(0, view.hp);
        touch(160, 240);
        waitFor("title", () -> pixel(84, 114) == view.picBitmaps[2].getPixel(4, 4));
    }

    /** One BOMB, times 12 for the two 39 and the 38 in hand, fells any boss. */
    void winBossFight(int area) {
        // The boss id is 49 plus the area; the hand holds BOMB 29 and the multipliers 39, 39 and
        // 38.
        fightBoss(area, 1300, 1300, 1, 29, 39, 39, 38, 36);
        assertEquals(49 + area, view.battleState.monsterIds[0]);
        dragTo(1, 150, 150);
        waitState(85);
        // After the area 3 boss the tap must reach state 89; the other bosses lead back to state
        // 10.
        tap(220, 440, area == 3 ? 89 : 10);
        assertEquals(1, view.bossDefeated[area - 1]);
    }

    @Test
    public void bossesLeadToTheGameClear() {
        launch();
        winBossFight(1);
        toTitle();
        winBossFight(2);
        toTitle();
        winBossFight(3);
        assertEquals(4, activity.playState);
        down(80, 440);
        // Pressing here starts an ACTION_VIEW intent, and the game clear comes only after state
        // 89.
        waitFor("store intent", () -> shadowOf(activity).peekNextStartedActivity() != null);
        up(80, 440);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        waitState(89);
        tap(230, 440, 10);
        assertEquals(1, view.gameCleared);
    }

    @Test
    public void levelUpIsCappedAndBossesDropAnItem() {
        launch();
        fightAbove(1, 21, 4, 3, e -> e.putInt("hp", 1298).putInt("hhp", 1298).putInt("exp", 30).putInt("item1", 29)
                .putInt("item2", 39).putInt("item3", 39).putInt("item4", 38).putInt("item5", 36));
        dragTo(1, 150, 150);
        waitState(85);
        // the boss's 179 levels above give at most one level: exp stops at twice 100
        assertEquals(2, view.level);
        assertEquals(100, view.exp);
        assertEquals(120, view.exper);
        assertEquals(1300, view.maxHp);
        assertTrue(Arrays.asList(27, 28, 29, 31, 33, 34).contains(view.inventory[14]));
    }

    @Test
    public void rareMonstersDropTheirOwnItemWhenThereIsRoom() {
        launch();
        // the KINGSWORD with 260 ap fells it and stays in hand
        Consumer<SharedPreferences.Editor> save = e -> e.putInt("encount", 29).putInt("rarecount2", 9)
                .putInt("expup", 9999).putInt("ap", 260).putInt("hap", 260).putInt("item1", 13).putInt("item2", 36);
        // seed 0 brings the rare monster 41, and then its drop roll
        fightAbove(2, 20, 20, 0, save);
        assertEquals(41, view.battleState.monsterIds[0]);
        view.menus.random = new Random(0);
        dragTo(1, 150, 150);
        waitState(85);
        // The rare monster's drop is item 37 in storage slot 14.
        assertEquals(37, view.inventory[14]);
        tap(220, 440, 10);
        toTitle();
        // with no free slot there is no drop
        fightAbove(2, 20, 20, 0, save.andThen(e -> {
            // Fills storage slots 14 to 62 and hand slots 3 to 13 with item 30, leaving slots 0 to
            // 2 as saved so that no slot is free.
            for (int i = 14; i < 63; i++) e.putInt("item" + i, 30);
            for (int i = 3; i < 14; i++) e.putInt("item" + i, 30);
        }));
        view.menus.random = new Random(0);
        dragTo(1, 150, 150);
        waitState(85);
        assertEquals(0, Arrays.stream(view.inventory).filter(i -> i == 37).count());
    }
}
