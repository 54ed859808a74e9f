/*
 * Drives AiDecider.chooseCommand with fixture arrays for three monsters and scripted dice, and
 * asserts which command number comes back for each setup. The last test checks
 * GaugeDrawer.calcBonus on its own. The fields are shared mutable fixtures that each test changes
 * in place. Whenever the answer depends on dice, rolls() must come before choose(), because it
 * swaps the dice's Random for one that returns the queued values in order and then 0.
 */
package jp.fentavio.aimonsters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

/** AiDecider.chooseCommand's branches, and GaugeDrawer.calcBonus that the hits rest on. */
public class AiDeciderTest extends GameHarness {
    final AiDecider ai = new AiDecider();
    final BattleState battle = new BattleState();
    final int[] kind = new int[3], hp = {100, 100, 100}, maxHp = {100, 100, 100}, ap = {10, 10, 10},
            maxAp = {10, 10, 10}, defence = new int[3], maxDefence = new int[3], stolen = new int[3];
    final int[] hand = new int[14];

    /** The dice give these rolls in turn, then 0. */
    void rolls(int... values) {
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int v : values) queue.add(v);
        // Overrides only nextInt(int), so the bound is ignored and a queued value comes back even
        // when it is not below that bound; the other Random methods keep their normal behaviour.
        ai.dice.random = new Random() {
            @Override public int nextInt(int bound) { return queue.isEmpty() ? 0 : queue.poll(); }
        };
    }

    /**
     * Passes the shared arrays, hand and battle in chooseCommand's order; a test varies only the
     * target slot, the player's hp and ap, the bonus and the difficulty.
     */
    int choose(int target, int playerHp, int playerAp, int bonus, int difficulty) {
        return ai.chooseCommand(target, kind, hp, maxHp, ap, maxAp, defence, maxDefence, stolen, playerHp,
                playerAp, bonus, hand, difficulty, battle);
    }

    @Test
    public void laterChecksOutrankEarlierOnesAndDifficultyReplacesThem() {
        kind[0] = 6;
        hp[0] = 40;
        rolls(9, 9);
        assertEquals(11, choose(0, 1000, 0, 0, 0));
        // Only the second roll changes, from 9 to 0, and the answer moves from 11 to 10, so that
        // roll decides between the two.
        rolls(9, 0);
        assertEquals(10, choose(0, 1000, 0, 0, 0));
        kind[0] = 12;
        rolls(17);
        // With difficulty 3, a single roll of 17 gives the plain command 0, while the pairs of
        // rolls below give 90 and 6.
        assertEquals(0, choose(0, 1000, 0, 0, 3));
        rolls(0, 27);
        assertEquals(90, choose(0, 1000, 0, 0, 3));
        rolls(16, 26);
        assertEquals(6, choose(0, 1000, 0, 0, 3));
    }

    @Test
    public void stealingNeedsAnItemAndAnEmptyPocket() {
        kind[0] = 8;
        hand[0] = 1;
        // No rolls are queued, so every roll is 0 and the outcome rests only on the hand and
        // stolen arrays.
        rolls();
        assertEquals(0, choose(0, 1000, 0, 0, 0));
        hand[1] = 2;
        assertEquals(8, choose(0, 1000, 0, 0, 0));
        stolen[0] = 2;
        assertEquals(0, choose(0, 1000, 0, 0, 0));
    }

    @Test
    public void supportGoesToTheAllyInMoreNeed() {
        kind[0] = 1;
        kind[1] = 14;
        kind[2] = 1;
        hp[0] = 80;
        hp[2] = 60;
        rolls();
        assertEquals(51, choose(1, 1000, 0, 0, 0));
        // a tie goes to slot 2 on a roll above 4, after the two difficulty rolls
        hp[2] = 80;
        rolls(0, 0, 5);
        assertEquals(51, choose(1, 1000, 0, 0, 0));
        rolls(0, 0, 4);
        assertEquals(50, choose(1, 1000, 0, 0, 0));
        // only ap is short: the ally furthest below twice its maximum
        hp[0] = hp[2] = 100;
        ap[2] = 5;
        rolls();
        assertEquals(61, choose(1, 1000, 0, 0, 0));
        // a weak player is hit instead: 1.5 times ap, less the bonus part, reaches its hp
        assertEquals(2, choose(1, 12, 0, 20, 0));
    }

    @Test
    public void bossesCountTheirSpecialMovesAndReadSlot0() {
        kind[0] = 57;
        hp[0] = maxHp[0] = 300;
        rolls();
        // At full hp the kind-57 monster answers 22 three times and counts each in
        // battle.specialCount; the fourth call falls back to 0.
        for (int i = 0; i < 3; i++) assertEquals(22, choose(0, 1000, 0, 0, 0));
        assertEquals(3, battle.specialCount);
        assertEquals(0, choose(0, 1000, 0, 0, 0));
        hp[0] = 150;
        assertEquals(12, choose(0, 1000, 0, 0, 0));
        // kind 42 in slot 1 looks at slot 0's hp
        kind[1] = 42;
        hp[0] = 19;
        assertEquals(1, choose(1, 1000, 0, 0, 0));
    }

    @Test
    public void aPlayerWithinReachIsHitPlainly() {
        kind[0] = 12;
        ap[0] = 40;
        rolls();
        // 40 less 25 % is 30: a player with 30 hp gets the plain hit, with 31 the move
        assertEquals(0, choose(0, 30, 0, 25, 0));
        assertEquals(6, choose(0, 31, 0, 25, 0));
    }

    @Test
    public void calcBonusAddsEachDefenceItemOnceFromTheHand() {
        GaugeDrawer gauge = new GaugeDrawer();
        int[] slots = new int[63];
        assertEquals(0, gauge.calcBonus(slots));
        slots[3] = 15;
        slots[4] = 15;
        // Two copies of item 15 count once, giving 10 and not 20.
        assertEquals(10, gauge.calcBonus(slots));
        slots[20] = 17;
        // Item 17 in slot 20 adds nothing: only hand slots count toward the bonus.
        assertEquals(10, gauge.calcBonus(slots));
        for (int i = 0; i < 7; i++) slots[7 + i] = 14 + i;
        // Items 14 to 20 in slots 7 to 13 add up to 145; the next case shows item 20 alone is
        // worth 40.
        assertEquals(145, gauge.calcBonus(slots));
        Arrays.fill(slots, 0);
        slots[13] = 20;
        assertEquals(40, gauge.calcBonus(slots));
    }
}
