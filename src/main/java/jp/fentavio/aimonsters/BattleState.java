/*
 * Holds the data of one battle as parallel arrays indexed by monster slot 0 to 2, plus counters
 * for the whole battle. The same slot index picks one monster's entry in every array. reset()
 * zeroes every array entry and counter in place, so the arrays stay the same objects and one
 * instance can serve battle after battle. A field added here must also be cleared in reset(), or
 * its value carries into the next battle.
 */
package jp.fentavio.aimonsters;

/**
 * The state of one battle, shared by GameView, BattleScene and AiDecider. Each array holds the
 * three monster slots.
 */
public class BattleState {
    // monster id, 0 when the slot is empty or its monster is gone
    int[] monsterIds = new int[3];
    // hp and max hp
    int[] hp = new int[3];
    int[] maxHp = new int[3];
    // ap and max ap
    int[] ap = new int[3];
    int[] maxAp = new int[3];
    // defence percentage and its start value
    int[] defence = new int[3];
    int[] maxDefence = new int[3];
    // level
    int[] level = new int[3];
    // status set by items 22 to 24 (0 none) and its round counter
    int[] status = new int[3];
    int[] statusRounds = new int[3];
    // 1 when the monster fled, so it gives no exp and no gold
    int[] fled = new int[3];
    // item the monster stole, dropped when it falls
    int[] stolenItem = new int[3];
    // order of the enemy turns and the index into it
    int[] turnOrder = new int[3];
    /**
     * Position in turnOrder for the enemies' turns; reset() and the tests set it back to 0 so the
     * turns start again from turnOrder[0].
     */
    int turnIndex;
    // extra player turns
    int extraTurns;
    // storage slot whose item 1 moved to the hand
    int punchSlot;
    // screen x of the last item drop
    int dropX;
    // lapsed statuses of big monsters
    int lapsedStatuses;
    // enemy special moves this battle
    int specialCount;

    /**
     * Zeroes entries instead of making new arrays, so code that holds a reference to one of these
     * arrays keeps seeing the live values.
     */
    public void reset() {
        for (int s = 0; s < 3; s++) {
            monsterIds[s] = 0;
            hp[s] = 0;
            ap[s] = 0;
            defence[s] = 0;
            maxHp[s] = 0;
            maxAp[s] = 0;
            maxDefence[s] = 0;
            level[s] = 0;
            status[s] = 0;
            fled[s] = 0;
            stolenItem[s] = 0;
            statusRounds[s] = 0;
            turnOrder[s] = 0;
        }
        turnIndex = 0;
        extraTurns = 0;
        punchSlot = 0;
        dropX = 0;
        lapsedStatuses = 0;
        specialCount = 0;
    }
}
