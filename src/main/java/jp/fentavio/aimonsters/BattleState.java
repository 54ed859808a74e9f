package jp.fentavio.aimonsters;

/**
 * The state of one battle, shared by GameView, BattleScene and AiDecider. Each array holds the
 * three monster slots.
 */
public class BattleState {
    // monster id, 0 when the slot is empty or its monster is gone
    int[] a = new int[3];
    // hp and max hp
    int[] b = new int[3];
    int[] e = new int[3];
    // ap and max ap
    int[] c = new int[3];
    int[] f = new int[3];
    // defence percentage and its start value
    int[] d = new int[3];
    int[] g = new int[3];
    // level
    int[] h = new int[3];
    // status set by items 22 to 24 (0 none) and its round counter
    int[] i = new int[3];
    int[] l = new int[3];
    // 1 when the monster fled, so it gives no exp and no gold
    int[] j = new int[3];
    // item the monster stole, dropped when it falls
    int[] k = new int[3];
    // order of the enemy turns and the index into it
    int[] m = new int[3];
    int n;
    // extra player turns
    int o;
    // storage slot whose item 1 moved to the hand
    int p;
    // screen x of the last item drop
    int q;
    // lapsed statuses of big monsters
    int r;
    // enemy special moves this battle
    int specialCount;

    public void reset() {
        for (int s = 0; s < 3; s++) {
            a[s] = 0;
            b[s] = 0;
            c[s] = 0;
            d[s] = 0;
            e[s] = 0;
            f[s] = 0;
            g[s] = 0;
            h[s] = 0;
            i[s] = 0;
            j[s] = 0;
            k[s] = 0;
            l[s] = 0;
            m[s] = 0;
        }
        n = 0;
        o = 0;
        p = 0;
        q = 0;
        r = 0;
        specialCount = 0;
    }
}
