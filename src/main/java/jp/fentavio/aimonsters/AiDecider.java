/*
 * Picks a numeric command for one enemy, indexed by targetId, from its kind (skill[targetId]), the
 * per-slot hp/sp/defence arrays, the player's stats and random rolls. Each kind has its own block,
 * and inside it a later matching condition overwrites an earlier one. Luck-driven overrides may
 * then force 0 or 90 for ranges of kinds. An ally-support request held in command3 is turned into
 * a command whose offset names ally slot 0 or 2. Finally, two playerHp limits derived from sp and
 * playerDefence can force 2 or 0, and the BattleState counter carries over between calls.
 */
package jp.fentavio.aimonsters;

public class AiDecider {

    /**
     * Single random source for every roll made in chooseCommand.
     */
    GaugeDrawer dice = new GaugeDrawer();

    /**
     * Multiplies in float and truncates toward zero, e.g. percentOf(7, 50) is 0.5 * 7 = 3.5,
     * giving 3.
     */
    int percentOf(int base, int percent) {
        return (int) (percent / 100f * base);
    }

    /**
     * The per-slot arrays must cover indices 0, 2 and targetId, and playerSlots needs at least 14
     * entries, or an ArrayIndexOutOfBoundsException is thrown; 0 comes back when no rule sets
     * anything.
     */
    public int chooseCommand(
            final int targetId,
            final int[] skill,
            final int[] hp,
            final int[] maxHP,
            final int[] sp,
            final int[] maxSP,
            final int[] defence,
            final int[] maxDefence,
            final int[] stolenItem,
            final int playerHp,
            final int playerAp,
            final int playerDefence,
            final int[] playerSlots,
            final int luck,
            final BattleState bs) {
        // command2 is the result being built; command3 holds an ally-support request (10, 11, 20
        // or 21 here) that is resolved into command2 only after the luck overrides.
        int command2 = 0;
        int command3 = 0;
        int kind = skill[targetId];
        boolean hasAnyItem = false;
        boolean hasTakeableItem = false;

        //対象の状態からフラグを立てる
        for (int i = 0; i < 14; i++) {
            // Slot values 2 to 40 set the takeable flag and 1 to 40 set the any-item flag, so a
            // slot holding 1 counts as an item but not a takeable one.
            if (playerSlots[i] >= 2 && playerSlots[i] <= 40) {
                hasTakeableItem = true;
            }
            if (playerSlots[i] >= 1 && playerSlots[i] <= 40) {
                hasAnyItem = true;
            }
        }

        // A kind with no block, or whose conditions all fail, keeps command2 at 0 until the
        // overrides.
        if (kind == 1) {
            if (dice.nextRandom(10) > 6) {
                command2 = 90;
            }
        }
        if (kind == 3) {
            if (dice.nextRandom(10) > 8) {
                command2 = 6;
            }
        }
        if (kind == 4) {
            // SP is compared against twice maxSP, so this can fire until sp reaches 2 * maxSP.
            if (sp[targetId] < (maxSP[targetId] * 2) && dice.nextRandom(10) > 6) {
                command2 = 20;
            }
        }
        if (kind == 5) {
            if (dice.nextRandom(10) > 7) {
                command2 = 6;
            }
        }
        if (kind == 6) {
            if (hp[targetId] < (maxHP[targetId] / 2) && dice.nextRandom(10) > 6) {
                command2 = 10;
            }
        }
        if (kind == 8) {
            if (stolenItem[targetId] == 0 && hasTakeableItem == true) {
                command2 = 8;
            }
        }
        if (kind == 9) {
            if (dice.nextRandom(10) > 7) {
                command2 = 2;
            }
        }
        if (kind == 10) {
            if (playerAp > 0) {
                command2 = 4;
            }
        }
        if (kind == 6) {
            if (hp[targetId] < (maxHP[targetId] / 2) && dice.nextRandom(10) > 5) {
                command2 = 11;
            }
        }
        if (kind == 12) {
            command2 = 6;
        }
        if (kind == 13) {
            if (dice.nextRandom(10) > 5 && playerAp > 0) {
                command2 = 4;
            }
        }
        // Kind 14 always starts at 2 and may switch to 10 on low HP; its ally checks run only when
        // targetId is 1.
        if (kind == 14) {
            command2 = 2;

            if (hp[targetId] < (maxHP[targetId] / 2) && dice.nextRandom(10) > 5) {
                command2 = 10;
            }
            //0番と2番の味方を見て補助先を決める
            if (targetId == 1) {
                // The HP checks run after the SP checks, so an ally missing more than 10 HP turns
                // the request into 10 even if 20 was set; skill[...] != 0 skips empty ally slots.
                if (skill[0] != 0 && sp[0] < ((maxSP[0] * 2) - 10)) {
                    command3 = 20;
                }
                if (skill[2] != 0 && sp[2] < ((maxSP[2] * 2) - 10)) {
                    command3 = 20;
                }
                if (skill[0] != 0 && hp[0] < (maxHP[0] - 10)) {
                    command3 = 10;
                }
                if (skill[2] != 0 && hp[2] < (maxHP[2] - 10)) {
                    command3 = 10;
                }
            }

        }
        if (kind == 16) {
            if (dice.nextRandom(10) > 5) {
                command2 = 7;
            }
        }
        if (kind == 17) {
            if (defence[targetId] < (maxDefence[targetId] / 2) && hp[targetId] > (maxHP[targetId] / 2)) {
                command2 = 25;
            }
        }
        if (kind == 18) {
            if (hasAnyItem == true) {
                command2 = 3;
            }
        }
        if (kind == 19) {
            if (playerAp > 0) {
                command2 = 5;
            }
            if (hp[targetId] < (maxHP[targetId] / 2) && dice.nextRandom(10) > 5) {
                command2 = 10;
            }
            if (dice.nextRandom(10) > 6 && hasTakeableItem == true) {
                command2 = 30;
            }

            // Same pattern as kind 14, but with 21 and 11, and the heal request needs an ally
            // below half its maxHP.
            if (targetId == 1) {
                if (skill[0] != 0 && sp[0] < ((maxSP[0] * 2) - 10)) {
                    command3 = 21;
                }
                if (skill[2] != 0 && sp[2] < ((maxSP[2] * 2) - 10)) {
                    command3 = 21;
                }
                if (skill[0] != 0 && hp[0] < (maxHP[0] / 2)) {
                    command3 = 11;
                }
                if (skill[2] != 0 && hp[2] < (maxHP[2] / 2)) {
                    command3 = 11;
                }
            }
        }

        //難易度に応じて行動を0または90に置き換える
        if (kind >= 1 && kind <= 39 && dice.nextRandom(20) > (19 - luck)) {
            command2 = 0;
        }
        if (kind >= 1 && kind <= 39 && dice.nextRandom(30) > (29 - luck)) {
            command2 = 90;
        }
        // Kinds 41 to 44 read slot 0's hp, sp and defence rather than targetId's.
        if (kind == 41) {
            if (dice.nextRandom(10) > 6) {
                command2 = 1;
            }
            if (dice.nextRandom(10) > 7) {
                command2 = 6;
            }
        }
        if (kind == 42) {
            if (defence[0] < 80 && dice.nextRandom(10) > 5) {
                command2 = 26;
            }
            if ((hp[0] < maxHP[0] / 5)) {
                command2 = 1;
            }
        }
        if (kind == 43) {
            if (sp[0] < ((maxSP[0] * 2) - 10) && dice.nextRandom(10) > 5) {
                command2 = 21;
            }
            if (dice.nextRandom(10) > 6) {
                command2 = 1;
            }
        }
        if (kind == 44) {
            if (hp[0] < maxHP[0] / 2 && dice.nextRandom(10) > 6) {
                command2 = 11;
            }
            if (dice.nextRandom(10) > 6) {
                command2 = 7;
            }
        }
        // Same two overrides for kinds 40 to 49, with the luck offset taken against larger roll
        // arguments.
        if (kind >= 40 && kind <= 49 && dice.nextRandom(30) > (29 - luck)) {
            command2 = 0;
        }
        if (kind >= 40 && kind <= 49 && dice.nextRandom(40) > (39 - luck)) {
            command2 = 90;
        }

        if (kind == 50) {
            if (hp[0] < (maxHP[0] / 2) && dice.nextRandom(10) > 7) {
                command2 = 11;
            }
            if (sp[0] < ((maxSP[0] * 2) - 10) && dice.nextRandom(10) > 6) {
                command2 = 21;
            }
            if (dice.nextRandom(10) > 6) {
                command2 = 1;
            }
            if (dice.nextRandom(10) > 5) {
                command2 = 2;
            }
        }
        if (kind == 51) {
            command2 = 2;
            if (hp[0] < (maxHP[0] / 2) && dice.nextRandom(10) > 4) {
                command2 = 11;
            }
            if (dice.nextRandom(10) > 7 && hasTakeableItem == true) {
                command2 = 30;
            }
            if (dice.nextRandom(10) > 7 && playerAp > 30) {
                command2 = 5;
            }
            if (sp[0] < (maxSP[0] / 3)) {
                command2 = 21;
            }
            // This runs last in the block, so while bs.specialCount is still 0 and a takeable item
            // exists, 32 replaces every earlier choice.
            if (bs.specialCount == 0 && hasTakeableItem == true) {
                command2 = 32;
            }
        }
        if (kind == 52) {
            if (dice.nextRandom(10) > 5 && hasAnyItem == true) {
                command2 = 3;
            }
            if (dice.nextRandom(10) > 5) {
                command2 = 1;
            }
            if (dice.nextRandom(10) > 5 && playerAp > 50) {
                command2 = 4;
            }
            // These are fixed thresholds, not ratios: hp[0] under 240 or sp[0] under a quarter of
            // maxSP forces 40.
            if (hp[0] < 240) {
                command2 = 40;
            }
            if (sp[0] < (maxSP[0] / 4)) {
                command2 = 40;
            }
        }
        if (kind == 57) {
            if (bs.specialCount < 3) {
                command2 = 22;
            }
            if (hp[0] < 200) {
                command2 = 12;
            }
        }

        // Same overrides for kinds 50 to 57, with larger roll arguments again.
        if (kind >= 50 && kind <= 57 && dice.nextRandom(40) > (39 - luck)) {
            command2 = 0;
        }
        if (kind >= 50 && kind <= 57 && dice.nextRandom(50) > (49 - luck)) {
            command2 = 90;
        }


        //0と90以外の行動を選んだ回数を数える
        if (command2 != 0 && command2 != 90) {
            bs.specialCount = bs.specialCount + 1;
        }

        //HPがより減っている方(0番なら1、2番なら2)を対象にする
        if (command3 >= 10 && command3 <= 12) {
            // 0 means neither ally qualifies, 1 is slot 0 and 2 is slot 2; slot 2 wins on a larger
            // HP deficit, and a tie is settled by a roll. Example: command3 11, ally 0 missing 30
            // HP and ally 2 missing 50 gives 2, so command2 is 51 + 2 = 53.
            int whichNeedsHeal = 0;
            if (skill[0] != 0 && hp[0] < maxHP[0]) {
                whichNeedsHeal = 1;
            }
            if (skill[2] != 0 && hp[2] < maxHP[2]) {
                if (whichNeedsHeal == 0) {
                    whichNeedsHeal = 2;
                }
                if (whichNeedsHeal == 1 && (maxHP[0] - hp[0]) < (maxHP[2] - hp[2])) {
                    whichNeedsHeal = 2;
                }
                if (whichNeedsHeal == 1 && (maxHP[0] - hp[0]) == (maxHP[2] - hp[2]) && dice.nextRandom(10) > 4) {
                    whichNeedsHeal = 2;
                }
            }
            if (command3 == 10) {
                command2 = 49 + whichNeedsHeal;
            }
            if (command3 == 11) {
                command2 = 51 + whichNeedsHeal;
            }
            if (command3 == 12) {
                command2 = 53 + whichNeedsHeal;
            }
        }
        //SPがより減っている方を対象にする
        if (command3 >= 20 && command3 <= 22) {
            // Same choice on the SP deficit measured from 2 * maxSP; with command3 20 and only
            // slot 0 below that cap, command2 becomes 59 + 1 = 60.
            int whichNeedsPower = 0;
            if (skill[0] != 0 && sp[0] < (maxSP[0] * 2)) {
                whichNeedsPower = 1;
            }
            if (skill[2] != 0 && sp[2] < (maxSP[2] * 2)) {
                if (whichNeedsPower == 0) {
                    whichNeedsPower = 2;
                }
                if (whichNeedsPower == 1 && (maxSP[0] * 2 - sp[0]) < (maxSP[2] * 2 - sp[2])) {
                    whichNeedsPower = 2;
                }
                if (whichNeedsPower == 1 && (maxSP[0] * 2 - sp[0]) == (maxSP[2] * 2 - sp[2]) && dice.nextRandom(10) > 4) {
                    whichNeedsPower = 2;
                }
            }
            if (command3 == 20) {
                command2 = 59 + whichNeedsPower;
            }
            if (command3 == 21) {
                command2 = 61 + whichNeedsPower;
            }
            if (command3 == 22) {
                command2 = 63 + whichNeedsPower;
            }
        }

        //SPの1.5倍から割合分を引いた値以下なら行動を2にする
        if (kind == 14 || kind == 20 || kind == 26 || kind == 30 || kind == 51) {
            // Example: sp 40 gives 60. With playerDefence 25 the limit is 60 - 15 = 45, so a
            // playerHp up to 45 gives 2.
            float boostedSp = sp[targetId] * 1.5f;
            if (playerHp <= (int) boostedSp - percentOf((int) boostedSp, playerDefence)) {
                command2 = 2;
            }
        }

        //SPから割合分を引いた値以下なら行動しない
        if (playerHp <= sp[targetId] - percentOf(sp[targetId], playerDefence)) {
            return 0;
        } else {
            return command2;
        }

    }
}
