/*
 * Draws a three-slot monster battle on an Android SurfaceHolder and runs its turn logic as a
 * numbered step machine. init stores the sprite sheets and resets the slot layout. drawPauseMenu
 * repaints the shared background bitmap from a field image, and drawFrame paints the battlers from
 * a BattleState over it while advancing the idle-animation counters. playBattleTurn starts at a
 * given step and animates the player's item or the enemies' commands frame by frame. It updates
 * BattleState and the slots array in place and returns the next step with the player's hp and ap.
 * Every method reads or writes the shared fields slotX, slotY, frame, toggle, overlay and
 * background, so init must run before any drawing.
 */
package jp.fentavio.aimonsters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.SoundPool;
import android.view.SurfaceHolder;

public class BattleScene {
    /**
     * Indexed as [slot][pose]. drawFrame reads poses 0 to 2 through its mapping table; every
     * animation in playBattleTurn reads only pose 0.
     */
    Bitmap[][] sprites;
    /**
     * One mask per slot. Wherever a battler with battle.status 3 is drawn still, its mask is drawn
     * over it at alpha 180.
     */
    Bitmap[] maskSprites;
    /**
     * Only two entries are read here: index 9, a strip cut into 200 px frames for battlers with
     * battle.status 2, and index 10, from which a 40 x 40 cell is placed on the field.
     */
    Bitmap[] effectSprites;
    /**
     * Every battle frame starts by drawing this bitmap. drawPauseMenu paints into it, so its
     * picture changes each time a step calls drawPauseMenu and stays that way until the next call.
     */
    Bitmap background;
    /**
     * Multiplier from layout units to screen pixels, applied by scaleToScreen to the dimming
     * rectangle, the slide translations of steps 54 and 55 and the centre test of step 56.
     */
    float scale;
    /**
     * Idle-animation tick, kept in 0..15. drawFrame advances it by one per call, and steps 54 and
     * 55 reset it to 0 before each call to hold every battler in its first pose.
     */
    int frame;
    /**
     * Alternates between 0 and 1 on each drawFrame call. That many pixels are added to the x of a
     * battler with battle.status 1, which makes it jitter.
     */
    int toggle;
    /**
     * gridCol, gridRow and gridOffset place the 40 x 40 cell from effectSprites[10] at (gridCol *
     * 32 - 4, gridRow * 32 - gridOffset - 8). Example: column 3, row 2 and offset 0 put it at (92,
     * 56).
     */
    int gridCol;
    int gridRow;
    int gridOffset;
    /**
     * Select the source cell inside effectSprites[10]. cropX 2 and cropY 1 read the 40 x 40 square
     * whose corner is at (80, 40).
     */
    int cropX;
    int cropY;
    /**
     * Index into the factor table of playBattleTurn, which has nine entries, so it must lie in
     * 0..8. Index 4 plays every sound at volume 0.5 on both channels.
     */
    int volumeIndex;
    /**
     * Holds the last tinted copy of a sprite made by gauge.tint. Steps 51, 72, 74, 75 and 76 set
     * it, and later frames of the same step draw it at alpha 180 over the sprite.
     */
    Bitmap overlay;
    /**
     * Gives the item power used for damage in step 53 and the screen position of each slot icon
     * used by the drop, clear and steal animations.
     */
    ActionTable actionTable = new ActionTable();
    /**
     * Chooses the enemy command code, called machine, in step 60.
     */
    AiDecider chooser = new AiDecider();
    /**
     * Top-left corners of slots 0, 1 and 2 in layout units. The large layout moves slot 0 to (30,
     * 30), and init puts these starting values back.
     */
    int[] slotX = {0, 160, 80};
    int[] slotY = {10, 10, 150};
    
    /**
     * Converts a layout value to screen pixels, truncating toward zero. With scale 1.5, 320
     * becomes 480 and 7 becomes 10.
     */
    int scaleToScreen(int v) {
        return (int)((v) * scale);
    }
    
    /**
     * Returns the calcBonus percentage of base, truncated. A bonus of 25 and a base of 60 give 15.
     * Step 60 and step 80 subtract this share from an enemy's attack value.
     */
    int scaledByStat(int base, int[] slots, GaugeDrawer gauge) {
        return (int)(gauge.calcBonus(slots) / 100.0f * base);
    }
    
    /**
     * Repaints this.background, the field's backing bitmap, from the given image; the parameter
     * named background hides the field inside this method. Mode 1 adds the player panel. Any other
     * mode, such as the 0 used by step 66, leaves the panel out so that step can draw it per
     * frame.
     */
    void drawPauseMenu(int mode, Bitmap background, Bitmap panelIcon,
            Bitmap[] itemIcons, int[] slots, int hp, int ap,
            int maxHp, int maxAp, Canvas canvas, Paint paint,
            GaugeDrawer gauge) {
        // The drawing goes into the field bitmap itself, so every later frame that starts with
        // this.background shows this picture until the next call repaints it.
        Canvas buffer = new Canvas(this.background);
        buffer.drawColor(Color.BLACK);
        buffer.drawBitmap(background, 0, 0, null);
        // The grid cell is placed before the dimming rectangle, so it is darkened together with
        // the rest of the field.
        gauge.drawBitmapRegion(effectSprites[10],
                gridCol * 32 - 4, gridRow * 32 - gridOffset - 8,
                cropX * 40, cropY * 40, 40, 40, buffer);
        // A black rectangle at alpha 200 over the 320 x 320 field area dims everything drawn so
        // far. The alpha then goes back to 255 so bitmaps drawn later with this paint stay opaque.
        paint.setARGB(200, 0, 0, 0);
        buffer.drawRect(0, 0, scaleToScreen(320), scaleToScreen(320), paint);
        paint.setAlpha(255);
        // The panel sits below the field at y 320. The row of hp and ap values, with the current
        // slot bonus, and the slot icons are drawn over it.
        if (mode == 1) {
            gauge.drawBitmap(panelIcon, 0, 320, buffer, paint);
            gauge.drawPanelRow(12, 332, hp, ap, maxHp, maxAp,
                    gauge.calcBonus(slots), buffer, paint);
            gauge.drawSlots(slots, itemIcons, buffer, paint);
        }
    }

    /**
     * Draws the three battlers according to battle.status and advances the animation counters by one
     * tick. Values 0 and 2 animate; 1 jitters by one pixel; 2 adds an effect on ticks 4..7; 3
     * shows a still frame with its mask at alpha 180. Any other value draws nothing.
     */
    public void drawFrame(Canvas canvas, Paint paint,
            GaugeDrawer gauge, BattleState battle) {
        // Maps the 16 ticks to poses in groups of four: ticks 0..3 show pose 0, 4..7 pose 1, 8..11
        // pose 2 and 12..15 pose 1 again. Example: frame 9 draws sprites[i][2].
        int[] mapping = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1};
        int length = 0;
        // battle.monsterIds[0] of 40 or more switches to the single large layout. Slot 0 moves to (30, 30)
        // and grows from 160 to 260 px. The move persists in slotX and slotY until init.
        if (battle.monsterIds[0] >= 40) {
            slotX[0] = 30;
            slotY[0] = 30;
            length = 100;
        }
        for (int i = 0; i < 3; i++) {
            // Only slots whose battle.monsterIds is above 0 are drawn. Callers set battle.monsterIds[target] to 0
            // around a call to hide that battler here, then draw it themselves with an offset, a
            // scale or a tint, and restore the saved value afterwards.
            if (battle.monsterIds[i] > 0) {
                // Status 2 battlers animate like status 0. Their extra effect is drawn by the
                // status 2 block below, on top of the sprite.
                if (battle.status[i] == 0 || battle.status[i] == 2) {
                    gauge.drawScaledBitmap(sprites[i][mapping[frame]],
                            slotX[i], slotY[i], 160 + length,
                            160 + length, canvas, paint);
                }
                // Only pose 0 is used, shifted right by toggle, so the sprite moves one pixel back
                // and forth on alternate calls.
                if (battle.status[i] == 1) {
                    gauge.drawScaledBitmap(sprites[i][0],
                            slotX[i] + toggle, slotY[i], 160 + length,
                            160 + length, canvas, paint);
                }
                if (battle.status[i] == 2) {
                    // Ticks 4..7 select the 200 px frames at source x 0, 200, 400 and 600; tick 6
                    // reads the frame at 400. The -20 and length / 2 offsets keep the 200 px cell
                    // over the sprite in both layouts.
                    if ((frame > 3) && (frame < 8)) {
                        gauge.drawBitmapRegion(effectSprites[9],
                                slotX[i] - 20 + length / 2,
                                slotY[i] - 20 + length / 2,
                                0 + (frame - 4) * 200, 0, 200, 200, canvas);
                    }
                }
                // The still pose is drawn first and the mask over it at alpha 180. The paint alpha
                // is put back to 255 so the next slot is drawn opaque.
                if (battle.status[i] == 3) {
                    gauge.drawScaledBitmap(sprites[i][0], slotX[i], slotY[i],
                            160 + length, 160 + length, canvas, paint);
                    paint.setAlpha(180);
                    gauge.drawScaledBitmap(maskSprites[i], slotX[i], slotY[i],
                            160 + length, 160 + length, canvas, paint);
                    paint.setAlpha(255);
                }
            }
            // In the three-slot layout, a slot whose battle.monsterIds is 0 and whose battle.hp is at most 0
            // is still drawn, at the fixed point (400, 600) and size 160. Temporarily hidden
            // battlers that meet this test are drawn there too.
            if ((battle.monsterIds[0] < 40) && (battle.monsterIds[i] == 0) && (battle.hp[i] <= 0)) {
                gauge.drawScaledBitmap(sprites[i][0], 400, 600, 160, 160, canvas, paint);
            }
        }
        // Both counters advance once per call, even when no slot is drawn, so the idle animation
        // runs at the caller's frame rate.
        frame++;
        if (frame > 15) frame = 0;
        toggle++;
        if (toggle > 1) toggle = 0;
    }

    /**
     * Must run before drawFrame or playBattleTurn, since both index the sprite arrays stored here.
     * It also restarts the idle animation at tick 0 and puts the three-slot layout back, undoing a
     * large-layout move made by an earlier battle.
     */
    public void init(Bitmap[][] sprites, Bitmap[] maskSprites,
            Bitmap[] effectSprites, Bitmap background, float scale,
            int gridCol, int gridRow, int gridOffset, int cropX,
            int cropY, int volumeIndex) {
        this.sprites = new Bitmap[3][3];
        this.maskSprites = new Bitmap[3];
        this.effectSprites = new Bitmap[12];
        this.sprites = sprites;
        this.maskSprites = maskSprites;
        this.effectSprites = effectSprites;
        this.background = background;
        this.scale = scale;
        frame = 0;
        toggle = 0;
        this.gridCol = gridCol;
        this.gridRow = gridRow;
        this.gridOffset = gridOffset;
        this.cropX = cropX;
        this.cropY = cropY;
        this.volumeIndex = volumeIndex;
        slotX[0] = 0;
        slotX[1] = 160;
        slotX[2] = 80;
        slotY[0] = 10;
        slotY[1] = 10;
        slotY[2] = 150;
    }

    // Runs the battle state machine from the given step; returns {next step, playerHp, playerAp}.
    public int[] playBattleTurn(int startStep, int playerHp, int playerMaxHp, int playerAp, int playerMaxAp, int playerLevel, int item,
            int animSpeed, int[] slots, int target, Bitmap[] panels, Bitmap[] itemIcons, Bitmap[] messages, Bitmap fieldImage, Bitmap itemsIcon, int[] soundIds, SoundPool soundPool, SurfaceHolder holder, Context context, Canvas canvas, Paint paint, GaugeDrawer gauge, BattleState battle) {
        // The steps below are tested in ascending order of mainAction. A step that moves to a
        // higher number therefore runs within this same call. A move to a lower number (10, 42,
        // 44, 59), or to a number no block handles (85, 99), ends the call and is returned in
        // result[0]. Reordering the blocks changes which steps chain together. Until the end,
        // result also serves as a per-slot buffer of drops from battle.stolenItem; the drop loop in step 53
        // empties it again.
        int[] result = new int[3];
        // luck and magicPlus come only from the first 14 slots. luck is read again in step 54,
        // where each point makes the roll that zeroes the comparison value more likely, and it is
        // passed to chooser in step 60.
        int luck = 0;
        int magicPlus = 0;
        // Volume table indexed by volumeIndex. The chosen entry is passed as both the left and the
        // right volume to every soundPool.play call in this method.
        float[] factor = {0.0f, 0.1f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.9f, 1.0f};
        // 0 in the three-slot layout and 100 when battle.monsterIds[0] is 40 or more. It mirrors
        // length in drawFrame, so sprites drawn here have the same size as those drawFrame draws.
        int slotLength = 0;
        int mainAction = startStep;
        // Enemy command code set in step 60. Step 70 rewrites it to 10..12 or 20..22 so that steps
        // 71 and 72 can use their single-target rules.
        int machine = 0;
        // Amounts set by steps 71 to 76 and added in step 78. They start at 0, so a step that sets
        // only one of them leaves the other two stats unchanged.
        int boostHp = 0;
        int boostAp = 0;
        int boostDefence = 0;
        // Starts as the caller's icon bitmap. Each step that loads an effect sheet stores it here,
        // so the recycle call in step 53 or step 81 frees the sheet loaded for this call.
        Bitmap itemBitmap = itemsIcon;
        // Only the first 14 slots count. Each 37 adds 1 to luck, each 38 adds 2 to magicPlus
        // and each 39 adds 5. One 38 and one 39 give a damage multiplier of 7. With neither,
        // magicPlus becomes 1, so it never zeroes damage.
        for (int i = 0; i < 14; i++) {
            if (slots[i] == 37) luck++;
            if (slots[i] == 38) magicPlus += 2;
            if (slots[i] == 39) magicPlus += 5;
        }
        if (magicPlus == 0) magicPlus = 1;
        // Same test as in drawFrame. slotX and slotY are changed here too, before any frame of
        // this call is drawn, so the positions used below agree with the ones drawFrame uses.
        if (battle.monsterIds[0] >= 40) {
            slotX[0] = 30;
            slotY[0] = 30;
            slotLength = 100;
        }
        // Step 50: items 28 and 29 use the whole-party animation, step 52; all others use step
        // 51. Only items below 21 against a target whose battle.status is 0 can switch to step 56.
        if (mainAction == 50) {
            if (item >= 28 && item <= 29) {
                mainAction = 52;
            } else {
                mainAction = 51;
            }
            // The && operators short-circuit, so nextRandom is consumed only for the branch whose
            // battle.monsterIds value matches. Reordering the operands would change the random sequence. A
            // larger luck raises every threshold, so fewer rolls switch to step 56. Since
            // battle.monsterIds[target] holds one value, at most one branch can apply.
            if ((item < 21) && (battle.status[target] == 0)) {
                // With luck 0, a target with id 4 switches on a roll above 7 and one with id 25 on
                // a roll above 2. Ids 44 and 45 switch on any roll above luck alone.
                if ((battle.monsterIds[target] == 4) && (gauge.nextRandom(10) > 7 + luck)) {
                    mainAction = 56;
                }
                if ((battle.monsterIds[target] == 7) && (gauge.nextRandom(10) > 6 + luck)) {
                    mainAction = 56;
                }
                if ((battle.monsterIds[target] == 16) && (gauge.nextRandom(10) > 4 + luck)) {
                    mainAction = 56;
                }
                if ((battle.monsterIds[target] == 19) && (gauge.nextRandom(10) > 4 + luck)) {
                    mainAction = 56;
                }
                if ((battle.monsterIds[target] == 25) && (gauge.nextRandom(10) > 2 + luck)) {
                    mainAction = 56;
                }
                if ((battle.monsterIds[target] == 26) && (gauge.nextRandom(10) > 4 + luck)) {
                    mainAction = 56;
                }
                if ((battle.monsterIds[target] == 27) && (gauge.nextRandom(10) > 4 + luck)) {
                    mainAction = 56;
                }
                if ((battle.monsterIds[target] == 33) && (gauge.nextRandom(10) > 3 + luck)) {
                    mainAction = 56;
                }
                if ((battle.monsterIds[target] == 35) && (gauge.nextRandom(10) > 5 + luck)) {
                    mainAction = 56;
                }
                if ((battle.monsterIds[target] == 39) && (gauge.nextRandom(10) > 4 + luck)) {
                    mainAction = 56;
                }
                if ((battle.monsterIds[target] == 44) && (gauge.nextRandom(10) > 0 + luck)) {
                    mainAction = 56;
                }
                if ((battle.monsterIds[target] == 45) && (gauge.nextRandom(10) > 0 + luck)) {
                    mainAction = 56;
                }
            }
        }
        // Step 51: the effect sheet depends on the item. Below 21 and 27 use sheet 0; 21..23 use
        // 1..3; 24..26 use 4. Item 27 takes both sheet 0 and a tint.
        if (mainAction == 51) {
            // Repaints this.background with the panel first, so the frames below show the player's
            // current hp, ap and slots beneath the field.
            drawPauseMenu(1, fieldImage, panels[8], itemIcons, slots, playerHp, playerAp, playerMaxHp, playerMaxAp, canvas, paint, gauge);
            // The target is hidden so drawFrame skips it and the loop below can draw it shaken by
            // shockPattern; its id is put back after the loop.
            int temp = battle.monsterIds[target];
            battle.monsterIds[target] = 0;
            if ((item < 21) || (item == 27)) {
                itemBitmap = gauge.loadEffect(0, context);
                // A frozen target hit by an item below 21 or by item 27 gets a copy tinted with
                // colour 10 as its overlay. For item 27 that copy is replaced with colour 12 a few
                // lines further down.
                if (battle.status[target] == 3) {
                    overlay = gauge.tint(sprites[target][0], gauge.colorOf(10));
                }
            }
            if ((item >= 21) && (item <= 23)) {
                itemBitmap = gauge.loadEffect(item - 20, context);
            }
            if ((item >= 24) && (item <= 26)) {
                itemBitmap = gauge.loadEffect(4, context);
            }
            if ((item > 20) && (item < 28)) {
                // Colour per item: 21 → 8, 22 → 9, 23 → 10, 24..26 → 11, 27 → 12. Indexed by
                // item - 21, so only 21..27 may reach here.
                int[] colorNumbers = {8, 9, 10, 11, 11, 11, 12};
                overlay = gauge.tint(sprites[target][0], gauge.colorOf(colorNumbers[item - 21]));
            }
            // Alternating offsets of plus and minus 5 px. The loop reads only the first ten, one
            // per frame.
            int[] shockPattern = {5, -5, 5, -5, 5, -5, 5, -5, 5, -5, 5, -5, 5, -5, 5};
            // soundIds[0] plays once at normal rate, with priority 0 and no loop.
            soundPool.play(soundIds[0], factor[volumeIndex], factor[volumeIndex], 0, 0, 1.0f);
            // A null canvas skips drawing that frame but still pauses, which keeps the timing. The
            // delay is 40 - animSpeed * 5, so animSpeed 0 gives 40 and animSpeed 4 gives 20.
            for (int f = 0; f < 10; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(this.background, 0, 0, null);
                    drawFrame(cnv, paint, gauge, battle);
                    gauge.drawScaledBitmap(sprites[target][0],
                            slotX[target] + shockPattern[f], slotY[target],
                            160 + slotLength, 160 + slotLength, cnv, paint);
                    // For an item below 21 on a target that is not frozen, no overlay is drawn at
                    // all, only the shaken sprite and the effect.
                    if (((item > 20) && (item < 28)) || (battle.status[target] == 3)) {
                        paint.setAlpha(180);
                        gauge.drawScaledBitmap(overlay,
                                slotX[target] + shockPattern[f], slotY[target],
                                160 + slotLength, 160 + slotLength, cnv, paint);
                        paint.setAlpha(255);
                    }
                    // Each sheet frame is 200 px wide and shows for two animation frames: f / 2 *
                    // 200 gives source x 0 for f 0 and 1, and 800 for f 8 and 9.
                    gauge.drawBitmapRegion(itemBitmap,
                            slotX[target] - 20 + slotLength / 2,
                            slotY[target] - 20 + slotLength / 2,
                            0 + f / 2 * 200, 0, 200, 200, cnv);
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            // Restoring the id before step 53 matters, because step 53 saves it as temp for the
            // damage exceptions and the immunity checks.
            battle.monsterIds[target] = temp;
            mainAction = 53;
        }
        // Step 52: the sheet is cut into five 200x200 parts, recycled after the loop. Item 28
        // cycles the parts with i; item 29 shows each part for two frames.
        if (mainAction == 52) {
            drawPauseMenu(1, fieldImage, panels[8], itemIcons, slots, playerHp, playerAp, playerMaxHp, playerMaxAp, canvas, paint, gauge);
            if (item == 28) {
                itemBitmap = gauge.loadEffect(17, context);
            }
            if (item == 29) {
                itemBitmap = gauge.loadEffect(13, context);
            }
            Bitmap[] parts = new Bitmap[5];
            for (int i = 0; i < 5; i++) {
                // Cuts five 200 x 200 frames lying side by side. The sheet must be at least 1000
                // px wide and 200 px high, or Bitmap.createBitmap throws.
                parts[i] = Bitmap.createBitmap(itemBitmap, 0 + i * 200, 0, 200, 200);
            }
            int[] shockPattern = {5, -5, 5, -5, 5, -5, 5, -5, 5, -5, 5, -5, 5, -5, 5};
            int i = 0;
            if (item == 28) {
                // Item 28 plays soundIds[1] at rate 1.5. Item 29 plays soundIds[2] at normal rate.
                soundPool.play(soundIds[1], factor[volumeIndex], factor[volumeIndex], 0, 0, 1.5f);
            }
            if (item == 29) {
                soundPool.play(soundIds[2], factor[volumeIndex], factor[volumeIndex], 0, 0, 1.0f);
            }
            for (int f = 0; f < 10; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(this.background, 0, 0, null);
                    for (int member = 0; member < 3; member++) {
                        // Every slot with a nonzero id shakes together, since the item hits the
                        // whole party. A frozen battler also gets its mask.
                        if (battle.monsterIds[member] != 0) {
                            gauge.drawScaledBitmap(sprites[member][0],
                                    slotX[member] + shockPattern[f], slotY[member],
                                    160 + slotLength, 160 + slotLength, cnv, paint);
                            if (battle.status[member] == 3) {
                                paint.setAlpha(180);
                                gauge.drawScaledBitmap(maskSprites[member],
                                        slotX[member] + shockPattern[f], slotY[member],
                                        160 + slotLength, 160 + slotLength, cnv, paint);
                                paint.setAlpha(255);
                            }
                        }
                    }
                    if (item == 28) {
                        // parts[i] is stretched over the whole 320 x 320 field. i advances only on
                        // frames that were drawn, so a frame skipped for a null canvas does not
                        // skip an image.
                        gauge.drawScaledBitmap(parts[i], 0, 0, 320, 320, cnv, paint);
                    }
                    i++;
                    if (i > 4) i = 0;
                    if (item == 29) {
                        // f / 2 maps frames 0..9 to parts 0..4, so each part is shown twice.
                        gauge.drawScaledBitmap(parts[f / 2], 0, 0, 320, 320, cnv, paint);
                    }
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            // The parts serve only this animation. The sheet they were cut from stays in
            // itemBitmap and is recycled at the end of step 53.
            for (int x = 0; x < 5; x++) {
                parts[x].recycle();
            }
            mainAction = 53;
        }
        if (mainAction == 53) {
            // Damage dealt by a single-target item. It stays 0 for items 28 and 29, which use
            // damageValue instead.
            int life = 0;
            // Saved before the target is hidden. The fixed damage for id 18, the immunity checks
            // below and the restore after the hit all rely on this saved id.
            int temp = battle.monsterIds[target];
            if ((item >= 1) && (item <= 27)) {
                float power = 0.0f;
                // battle.monsterIds[target] stays 0 from here on. It is restored at the end only if
                // battle.hp[target] is still above 0, so leaving it at 0 is what removes a defeated
                // battler.
                battle.monsterIds[target] = 0;
                if (item < 21) {
                    // Worked numbers for items below 21, with playerAp 50 and actionTable.getItemPower(item)
                    // 40: power = 50 / 100 * 40 + 50 = 70. battle.defence[target] then removes a
                    // percentage: with defence 20, life = (int)(70 - 14) = 56. With magicPlus 7, 392
                    // is subtracted.
                    power = playerAp / 100.0f * actionTable.getItemPower(item) + playerAp;
                }
                // Items 21 to 27 use the table power directly, so playerAp does not change their
                // effect; defence still removes its percentage on the next line.
                if (item > 20) {
                    power = actionTable.getItemPower(item);
                }
                life = (int)(power - power / 100.0f * battle.defence[target]);
                if (item == 26) {
                    life = 20;
                }
                // The temp 18 cases use else-if, so they bypass the minimum-of-1 clamp; their
                // fixed values are positive anyway. Item 26's fixed 20 still goes through the
                // clamp and the magicPlus multiplier.
                if (temp == 18 && item == 23) {
                    life = 10;
                } else if (temp == 18 && item == 21) {
                    life = 100;
                } else if (life <= 0) {
                    life = 1;
                }
                life = life * magicPlus;
            }
            int[] damageValue = new int[3];
            // Damage for every slot, empty ones included: getItemPower(item) minus battle.defence[m] percent, at
            // least 1, times magicPlus. With getItemPower 80 and defence 25, the result is 60.
            if ((item >= 28) && (item <= 29)) {
                float power;
                for (int m = 0; m < 3; m++) {
                    power = (float) actionTable.getItemPower(item) * battle.defence[m] / 100.0f;
                    damageValue[m] = (int)(actionTable.getItemPower(item) - power);
                    if (damageValue[m] <= 0) {
                        damageValue[m] = 1;
                    }
                    damageValue[m] = damageValue[m] * magicPlus;
                }
            }
            // These checks read temp, the value saved before battle.monsterIds[target] was cleared. Status
            // changes on battle.status[target]: 21 clears 3; 22 sets 2 only from 0; 23 always sets 3;
            // 24 sets 1 unless it is 3. battle.statusRounds is reset to a random start value, which step 81
            // counts upward. The temp checks that follow then force battle.status back to 0 for
            // particular values.
            if ((item == 21) && (battle.status[target] == 3)) {
                battle.status[target] = 0;
            }
            if ((item == 22) && (battle.status[target] == 0)) {
                battle.status[target] = 2;
                battle.statusRounds[target] = gauge.nextRandom(3);
            }
            if (item == 23) {
                battle.status[target] = 3;
                battle.statusRounds[target] = gauge.nextRandom(3);
            }
            if ((item == 24) && (battle.status[target] != 3)) {
                battle.status[target] = 1;
                battle.statusRounds[target] = gauge.nextRandom(2) + 2;
            }
            // A target with id 18 cannot stay frozen: the status 3 that item 23 sets is cleared
            // again at once.
            if (temp == 18 && battle.status[target] == 3) {
                battle.status[target] = 0;
            }
            if (temp == 49) {
                battle.status[target] = 0;
            }
            if (temp == 51) {
                battle.status[target] = 0;
            }
            if (temp == 52) {
                // A target with id 52 loses any new status once battle.lapsedStatuses is above 1,
                // and loses status 3 at any time.
                if (battle.lapsedStatuses > 1) {
                    battle.status[target] = 0;
                }
                if (battle.status[target] == 3) {
                    battle.status[target] = 0;
                }
            }
            if (temp == 53) {
                battle.status[target] = 0;
            }
            // Id 54 loses a new status only after at least two lapses have been counted in step
            // 81; id 57 after at least one.
            if (temp == 54 && battle.lapsedStatuses > 1) {
                battle.status[target] = 0;
            }
            if (temp == 55) {
                battle.status[target] = 0;
            }
            // Id 56 resists a status while its battle.defence is above 30. The test runs before
            // item 26 lowers defence further down, so it sees the value from before this hit.
            if (temp == 56 && battle.defence[target] > 30) {
                battle.status[target] = 0;
            }
            if (temp == 57 && battle.lapsedStatuses > 0) {
                battle.status[target] = 0;
            }
            // hp, mp and mo keep the values from before the hit. drawDamagePanel receives them next
            // to the new values and the frame index f.
            if (item < 28) {
                int hp = battle.hp[target];
                int mp = battle.ap[target];
                int mo = battle.defence[target];
                // Items up to 24 reduce battle.hp, 25 and 27 reduce battle.ap, and 26 reduces
                // battle.defence, except when temp is 57. Each is clamped at 0, and the death check
                // below compares hp with exactly 0.
                if (item <= 24) {
                    battle.hp[target] = battle.hp[target] - life;
                    if (battle.hp[target] < 0) battle.hp[target] = 0;
                }
                if ((item == 25) || (item == 27)) {
                    battle.ap[target] = battle.ap[target] - life;
                    if (battle.ap[target] < 0) battle.ap[target] = 0;
                }
                if ((item == 26) && temp != 57) {
                    battle.defence[target] = battle.defence[target] - life;
                    if (battle.defence[target] < 0) battle.defence[target] = 0;
                }
                gauge.pause(10);
                // Eleven frames pass f 0..10 to drawDamagePanel, together with the new values and
                // the hp, ap and defence saved before the hit.
                for (int f = 0; f < 11; f++) {
                    Canvas cnv = holder.lockCanvas();
                    if (cnv != null) {
                        cnv.drawBitmap(background, 0, 0, null);
                        drawFrame(cnv, paint, gauge, battle);
                        // The target's id is 0 at this point, so drawFrame skipped it; this draws
                        // it still, with its mask on top if it is frozen.
                        gauge.drawScaledBitmap(sprites[target][0],
                                slotX[target], slotY[target],
                                160 + slotLength, 160 + slotLength, cnv, paint);
                        if (battle.status[target] == 3) {
                            paint.setAlpha(180);
                            gauge.drawScaledBitmap(maskSprites[target],
                                    slotX[target], slotY[target],
                                    160 + slotLength, 160 + slotLength, cnv, paint);
                            paint.setAlpha(255);
                        }
                        // In the large layout the panel moves 50 px right and 20 px up. Over slot
                        // 0 at (30, 30) it sits at (80, 0).
                        int ox = 0;
                        int oy = 0;
                        if (slotLength == 100) {
                            ox = 50;
                            oy = -20;
                        }
                        gauge.drawDamagePanel(slotX[target] + ox, slotY[target] - 10 + oy,
                                battle.hp[target], battle.ap[target], battle.maxHp[target],
                                battle.maxAp[target], hp, mp, battle.defence[target], mo, f, cnv, paint);
                        holder.unlockCanvasAndPost(cnv);
                    }
                    gauge.pause(40 - animSpeed * 5);
                }
                if (battle.hp[target] == 0) {
                    // Alpha falls by 20 each frame, drawn or not: 240, 220 and so on, reaching 0
                    // on the thirteenth frame. The last four frames then draw the sprite fully
                    // transparent.
                    int alpha = 240;
                    for (int f = 0; f < 17; f++) {
                        Canvas cnv = holder.lockCanvas();
                        if (cnv != null) {
                            cnv.drawBitmap(background, 0, 0, null);
                            drawFrame(cnv, paint, gauge, battle);
                            paint.setAlpha(alpha);
                            gauge.drawScaledBitmap(sprites[target][0],
                                    slotX[target], slotY[target],
                                    160 + slotLength, 160 + slotLength, cnv, paint);
                            paint.setAlpha(255);
                            holder.unlockCanvasAndPost(cnv);
                        }
                        if (alpha > 0) {
                            alpha -= 20;
                        } else {
                            alpha = 0;
                        }
                        gauge.pause(40 - animSpeed * 5);
                    }
                    // A non-zero battle.stolenItem becomes a drop, handled by the loop below.
                    if (battle.stolenItem[target] != 0) {
                        // result[target] holds the drop only until the drop loop below moves it
                        // into slots.
                        result[target] = battle.stolenItem[target];
                    }
                } else {
                    battle.monsterIds[target] = temp;
                }
            }
            if ((item >= 28) && (item <= 29)) {
                // Snapshots of hp and ap for all three slots before the hit. Items 28 and 29 leave
                // defence unchanged, so the same defence value is passed as both old and new to
                // the panel.
                int[] hp = {battle.hp[0], battle.hp[1], battle.hp[2]};
                int[] mp = {battle.ap[0], battle.ap[1], battle.ap[2]};
                for (int i = 0; i < 3; i++) {
                    // Every slot loses its damageValue, empty slots too, and is clamped at 0.
                    battle.hp[i] = battle.hp[i] - damageValue[i];
                    if (battle.hp[i] < 0) {
                        battle.hp[i] = 0;
                    }
                }
                gauge.pause(10);
                // Only slots whose id is nonzero get a sprite and a panel in these frames.
                for (int f = 0; f < 11; f++) {
                    Canvas cnv = holder.lockCanvas();
                    if (cnv != null) {
                        cnv.drawBitmap(background, 0, 0, null);
                        for (int member = 0; member < 3; member++) {
                            if (battle.monsterIds[member] != 0) {
                                gauge.drawScaledBitmap(sprites[member][0],
                                        slotX[member], slotY[member],
                                        160 + slotLength, 160 + slotLength, cnv, paint);
                                if (battle.status[member] == 3) {
                                    paint.setAlpha(180);
                                    gauge.drawScaledBitmap(maskSprites[member],
                                            slotX[member], slotY[member],
                                            160 + slotLength, 160 + slotLength, cnv, paint);
                                    paint.setAlpha(255);
                                }
                                int ox = 0;
                                int oy = 0;
                                if (slotLength == 100) {
                                    ox = 50;
                                    oy = -20;
                                }
                                gauge.drawDamagePanel(slotX[member] + ox,
                                        slotY[member] - 10 + oy, battle.hp[member],
                                        battle.ap[member], battle.maxHp[member], battle.maxAp[member],
                                        hp[member], mp[member], battle.defence[member],
                                        battle.defence[member], f, cnv, paint);
                            }
                        }
                        holder.unlockCanvasAndPost(cnv);
                    }
                    gauge.pause(40 - animSpeed * 5);
                }
                // Only battlers still active (battle.monsterIds above 0) whose battle.hp is 0 are removed.
                // Their battle.monsterIds is cleared before the fade, so drawFrame skips them and only the
                // fading copy is drawn.
                if ((battle.hp[0] == 0) || (battle.hp[1] == 0) || (battle.hp[2] == 0)) {
                    // Flags the slots that fade. Their ids are cleared below, so the fade loop
                    // cannot find them by id.
                    int[] killed = new int[3];
                    for (int member = 0; member < 3; member++) {
                        killed[member] = 0;
                        if ((battle.monsterIds[member] > 0) && (battle.hp[member] == 0)) {
                            killed[member] = 1;
                            battle.monsterIds[member] = 0;
                            if (battle.stolenItem[member] != 0) {
                                result[member] = battle.stolenItem[member];
                            }
                        }
                    }
                    // Same fade as for a single target: alpha drops from 240 to 0 over thirteen
                    // frames, followed by four frames in which the sprites are transparent.
                    int alpha = 240;
                    for (int f = 0; f < 17; f++) {
                        Canvas cnv = holder.lockCanvas();
                        if (cnv != null) {
                            cnv.drawBitmap(background, 0, 0, null);
                            drawFrame(cnv, paint, gauge, battle);
                            for (int member = 0; member < 3; member++) {
                                if (killed[member] == 1) {
                                    paint.setAlpha(alpha);
                                    gauge.drawScaledBitmap(sprites[member][0],
                                            slotX[member], slotY[member],
                                            160 + slotLength, 160 + slotLength, cnv, paint);
                                    paint.setAlpha(255);
                                }
                            }
                            holder.unlockCanvasAndPost(cnv);
                        }
                        if (alpha > 0) {
                            alpha -= 20;
                        } else {
                            alpha = 0;
                        }
                        gauge.pause(40 - animSpeed * 5);
                    }
                }
            }
            // dropped items fall into a free slot
            for (int i = 0; i < 3; i++) {
                if (result[i] != 0) {
                    // Destination of the drop: the first empty slot among the first 14, or slot 0
                    // if none is empty.
                    int selectedAction = 0;
                    for (int z = 0; z < 14; z++) {
                        if (slots[z] == 0) {
                            selectedAction = z;
                            break;
                        }
                    }
                    boolean isSpecial = false;
                    // A drop with a value from 2 to 20 takes the first slot holding 1 instead, if
                    // there is one. isSpecial records that the 1 was displaced, and after the
                    // animation that 1 is written to slots[battle.punchSlot].
                    if ((result[i] >= 2) && (result[i] <= 20)) {
                        for (int z = 0; z < 14; z++) {
                            if (slots[z] == 1) {
                                selectedAction = z;
                                isSpecial = true;
                                break;
                            }
                        }
                    }
                    // Screen position of the destination slot, taken from actionTable, where the
                    // falling icon lands.
                    int bx = actionTable.getSlotX(selectedAction);
                    int by = actionTable.getSlotY(selectedAction);
                    // The icon falls 20 px per frame from 100 px above the slot and reaches it on
                    // frame 5.
                    for (int f = 0; f < 6; f++) {
                        Canvas cnv = holder.lockCanvas();
                        if (cnv != null) {
                            cnv.drawBitmap(background, 0, 0, null);
                            drawFrame(cnv, paint, gauge, battle);
                            gauge.drawSlots(slots, itemIcons, cnv, paint);
                            gauge.drawBitmap(itemIcons[result[i]], bx,
                                    by - 100 + f * 20, cnv, paint);
                            holder.unlockCanvasAndPost(cnv);
                        }
                        gauge.pause(40 - animSpeed * 5);
                    }
                    // The drop is written only after the animation, so drawSlots showed the old
                    // contents while the icon fell.
                    slots[selectedAction] = result[i];
                    if (isSpecial) slots[battle.punchSlot] = 1;
                    // Cleared so that result can carry the step, hp and ap values returned at the
                    // end of the call.
                    result[i] = 0;
                }
            }
            // Frees the effect sheet that step 51 or step 52 loaded for this item.
            itemBitmap.recycle();
            // With every id at 0 the call ends here. Otherwise it runs on into step 57 and the
            // enemy phase within the same call.
            if ((battle.monsterIds[0] == 0) && (battle.monsterIds[1] == 0) && (battle.monsterIds[2] == 0)) {
                mainAction = 85;
            } else {
                mainAction = 57;
            }
        }
        // Step 54: targetHp sums battle.hp over active battlers whose battle.status is 0. It becomes 0
        // when the battle.monsterIds values sum below 10, or on a roll above 8 - luck. Step 57 follows
        // only when nextRandom(playerMaxHp) + 1 is below targetHp; otherwise step 55.
        if (mainAction == 54) {
            drawPauseMenu(1, fieldImage, panels[8], itemIcons, slots, playerHp, playerAp, playerMaxHp, playerMaxAp, canvas, paint, gauge);
            int targetHp = 0;
            for (int m = 0; m < 3; m++) {
                // Battlers with any nonzero battle.status, or with an id of 0 or less, add nothing
                // to targetHp.
                if ((battle.monsterIds[m] > 0) && (battle.status[m] == 0)) {
                    targetHp += battle.hp[m];
                }
            }
            if ((battle.monsterIds[0] + battle.monsterIds[1] + battle.monsterIds[2]) < 10) {
                targetHp = 0;
            }
            if (gauge.nextRandom(10) > 8 - luck) targetHp = 0;
            // Example: enemies with 90 hp in total and playerMaxHp 100 lead to step 57 when
            // nextRandom(100) + 1 is below 90; otherwise step 55 runs next.
            if (gauge.nextRandom(playerMaxHp) + 1 < targetHp) {
                mainAction = 57;
                // x grows by 10 per frame to 400 at f 39, jumps to -320 at f 40 and climbs back to
                // 0 at f 72. The battlers slide off to the right and come back from the left.
                int x = 0;
                for (int f = 0; f < 73; f++) {
                    x += 10;
                    if (f == 40) x = -320;
                    Canvas cnv = holder.lockCanvas();
                    if (cnv != null) {
                        cnv.drawBitmap(background, 0, 0, null);
                        cnv.translate(scaleToScreen(x), 0);
                        // Resetting frame before each call keeps every battler in pose 0 during
                        // the slide, since drawFrame advances the counter each time.
                        frame = 0;
                        drawFrame(cnv, paint, gauge, battle);
                        holder.unlockCanvasAndPost(cnv);
                    }
                    gauge.pause(40 - animSpeed * 5);
                }
            } else {
                mainAction = 55;
            }
        }
        // Step 55: the field slides 390 px to the right. The map then fades in as the dimming
        // alpha falls by 10 from 200, reaching 0 on the 21st frame. playerAp is capped at playerMaxAp, and
        // every slot above 100 drops by 100 before step 10 is returned.
        if (mainAction == 55) {
            for (int f = 0; f < 40; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(background, 0, 0, null);
                    cnv.translate(scaleToScreen(0 + f * 10), 0);
                    frame = 0;
                    drawFrame(cnv, paint, gauge, battle);
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            int alpha = 200;
            for (int f = 0; f < 21; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    // The fade draws the field image itself rather than this.background, together
                    // with the same grid cell that drawPauseMenu places.
                    cnv.drawBitmap(fieldImage, 0, 0, null);
                    gauge.drawBitmapRegion(effectSprites[10],
                            gridCol * 32 - 4, gridRow * 32 - gridOffset - 8,
                            cropX * 40, cropY * 40, 40, 40, cnv);
                    paint.setARGB(alpha, 0, 0, 0);
                    cnv.drawRect(0, 0, scaleToScreen(320), scaleToScreen(320), paint);
                    paint.setAlpha(255);
                    holder.unlockCanvasAndPost(cnv);
                }
                alpha -= 10;
                gauge.pause(40 - animSpeed * 5);
            }
            if (playerAp > playerMaxAp) {
                playerAp = playerMaxAp;
            }
            for (int m = 0; m < 14; m++) {
                if (slots[m] > 100) {
                    slots[m] = slots[m] - 100;
                }
            }
            mainAction = 10;
        }
        // Step 56: the target swings aside on one of two 7-entry paths. The negative path is used
        // when the sprite's scaled centre x is at or left of battle.dropX, the positive one when it
        // lies right of it. The large layout doubles the offsets. In slot 1, small, the unscaled
        // centre is 160 + 80 = 240.
        if (mainAction == 56) {
            drawPauseMenu(1, fieldImage, panels[8], itemIcons, slots, playerHp, playerAp, playerMaxHp, playerMaxAp, canvas, paint, gauge);
            // The target is hidden from drawFrame while the loop draws it at the swinging offsets;
            // its id is restored before step 57.
            int temp = battle.monsterIds[target];
            battle.monsterIds[target] = 0;
            int[] shiver = new int[14];
            shiver[0] = -80;
            shiver[1] = -100;
            shiver[2] = -80;
            shiver[3] = -60;
            shiver[4] = -40;
            shiver[5] = -20;
            shiver[6] = 0;
            shiver[7] = 80;
            shiver[8] = 100;
            shiver[9] = 80;
            shiver[10] = 60;
            shiver[11] = 40;
            shiver[12] = 20;
            shiver[13] = 0;
            int mapping = 0;
            // Example: slot 1 in the small layout at scale 2 has its centre at 480. With
            // battle.dropX 300 the positive path, entries 7 to 13, is used.
            if (scaleToScreen(slotX[target] + 80 + slotLength / 2) > battle.dropX) mapping = 7;
            int[] replacedValue = new int[7];
            for (int f = 0; f < 7; f++) {
                // In the large layout every offset is doubled, so the path reaches plus or minus
                // 200 px instead of 100.
                replacedValue[f] = shiver[mapping + f];
                if (slotLength > 0) replacedValue[f] *= 2;
            }
            for (int f = 0; f < 7; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(background, 0, 0, null);
                    drawFrame(cnv, paint, gauge, battle);
                    gauge.drawScaledBitmap(sprites[target][0],
                            slotX[target] + replacedValue[f], slotY[target],
                            160 + slotLength, 160 + slotLength, cnv, paint);
                    gauge.drawText("ZX" + battle.dropX, 0, 300, cnv);
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            battle.monsterIds[target] = temp;
            mainAction = 57;
        }
        // Step 57: each slot above 100 drops by 100 only on a roll above 4. While battle.extraTurns is
        // above 0, one is used up and step 44 is returned instead of the enemy phase.
        if (mainAction == 57) {
            for (int m = 0; m < 14; m++) {
                if ((slots[m] > 100) && (gauge.nextRandom(10) > 4)) {
                    slots[m] = slots[m] - 100;
                }
            }
            mainAction = 58;
            if (battle.extraTurns > 0) {
                battle.extraTurns--;
                soundPool.play(soundIds[6], factor[volumeIndex], factor[volumeIndex], 0, 0, 1.0f);
                mainAction = 44;
            }
        }
        if (mainAction == 58) {
            // Six rows, each a permutation of slots 0, 1 and 2. number selects the row, which
            // becomes battle.turnOrder, the order used by step 59.
            int[] randomAi = {0, 1, 2, 0, 2, 1, 1, 0, 2, 1, 2, 0, 2, 0, 1, 2, 1, 0};
            // Example: number 4 reads entries 12 to 14 of randomAi and sets battle.turnOrder to
            // {2, 0, 1}.
            int number = gauge.nextRandom(6);
            // For these battle.monsterIds[1] values the row starts at 2; rows 2 and 3 both put slot 1
            // first.
            if ((battle.monsterIds[1] == 14) || (battle.monsterIds[1] == 19) || (battle.monsterIds[1] == 26) || (battle.monsterIds[1] == 30) || (battle.monsterIds[1] == 33) || (battle.monsterIds[1] == 35) || (battle.monsterIds[1] == 39)) {
                number = gauge.nextRandom(2) + 2;
            }
            for (int m = 0; m < 3; m++) {
                battle.turnOrder[m] = randomAi[number * 3 + m];
            }
            // Starts the walk through battle.turnOrder that step 81 advances by one per enemy.
            battle.turnIndex = 0;
            drawPauseMenu(1, fieldImage, panels[8], itemIcons, slots, playerHp, playerAp, playerMaxHp, playerMaxAp, canvas, paint, gauge);
            // The message slides from x 150 to 200 over the first ten frames while its alpha rises
            // from 20 to 200. From frame 10 on it stays at x 200 and is drawn with the alpha of
            // 255 restored after the previous frame.
            int x = 150;
            for (int f = 0; f < 15; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(background, 0, 0, null);
                    drawFrame(cnv, paint, gauge, battle);
                    if (f < 10) {
                        x += 5;
                        paint.setAlpha(f * 20 + 20);
                    }
                    gauge.drawBitmap(messages[1], x, 254, cnv, paint);
                    paint.setAlpha(255);
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            mainAction = 59;
        }
        // Step 59: gone battlers and those with battle.status 1 or 3 skip straight to step 81, so their
        // turn still counts.
        if (mainAction == 59) {
            mainAction = 60;
            // From here on target is the slot of the acting enemy, taken from battle.turnOrder,
            // and no longer the player's item target.
            target = battle.turnOrder[battle.turnIndex];
            if ((battle.monsterIds[target] == 0) || (battle.status[target] == 1) || (battle.status[target] == 3)) {
                mainAction = 81;
            }
        }
        // The later checks override the earlier ones, so their order matters. Machine 0, 1 and 6
        // keep the default step 61. The two level checks can still turn any command into step 79,
        // and machine 80 and 90 decide last. Worked threshold: with battle.ap 100 and calcBonus 30,
        // scaledByStat gives 30, so playerHp must exceed 70.
        if (mainAction == 60) {
            // chooser receives the whole BattleState plus the player's hp, ap, slot bonus, slots
            // and luck. Its result, machine, selects the command animation and the damage rule in
            // step 80.
            machine = chooser.chooseCommand(target, battle.monsterIds, battle.hp, battle.maxHp, battle.ap, battle.maxAp, battle.defence, battle.maxDefence, battle.stolenItem, playerHp, playerAp, gauge.calcBonus(slots), slots, luck, battle);
            // battle.status 2 forces machine 0, the plain action of step 61.
            if (battle.status[target] == 2) machine = 0;
            mainAction = 61;
            // Routes by code: 2, 3, 7 and 30..33 go to step 62; 8 to step 77; 10..12 to step 71;
            // 20..27 to step 72; 40 to step 75; 50..78 to step 70; and 79 to step 76.
            if ((machine == 2) || (machine == 3) || (machine == 7) || ((machine >= 30) && (machine <= 33))) {
                mainAction = 62;
            }
            if ((machine >= 4) && (machine <= 5)) {
                mainAction = 61;
            }
            if (machine == 8) {
                mainAction = 77;
            }
            if ((machine >= 10) && (machine <= 12)) {
                mainAction = 71;
            }
            if ((machine >= 20) && (machine <= 27)) {
                mainAction = 72;
            }
            if (machine == 40) {
                mainAction = 75;
            }
            if ((machine >= 50) && (machine <= 78)) {
                mainAction = 70;
            }
            if (machine == 79) {
                mainAction = 76;
            }
            // Step 79 is taken when playerLevel is above battle.level[target] and a roll exceeds
            // 5, or above twice that level and a roll exceeds 2. Both cases also need playerHp to
            // be above the target's ap less its scaledByStat share.
            if ((playerLevel > battle.level[target]) && (gauge.nextRandom(10) > 5) && (playerHp > battle.ap[target] - scaledByStat(battle.ap[target], slots, gauge))) {
                mainAction = 79;
            }
            if ((playerLevel > battle.level[target] * 2) && (gauge.nextRandom(10) > 2) && (playerHp > battle.ap[target] - scaledByStat(battle.ap[target], slots, gauge))) {
                mainAction = 79;
            }
            if (machine == 80) {
                mainAction = 79;
            }
            if (machine == 90) {
                mainAction = 81;
            }
        }
        if (mainAction == 61) {
            // Screen shake offsets used from frame 6 on. The loop reads only the first 9 entries,
            // or 19 with machine 1.
            int[] shockX = new int[20];
            int[] shockY = new int[20];
            shockX[0] = 5;
            shockX[1] = 10;
            shockX[2] = 5;
            shockX[3] = -5;
            shockX[4] = -10;
            shockX[5] = 5;
            shockX[6] = 10;
            shockX[7] = 5;
            shockX[8] = 0;
            shockX[9] = -5;
            shockX[10] = 5;
            shockX[11] = 10;
            shockX[12] = 5;
            shockX[13] = -5;
            shockX[14] = -10;
            shockX[15] = 5;
            shockX[16] = 10;
            shockX[17] = 5;
            shockX[18] = 0;
            shockX[19] = 0;
            shockY[0] = 5;
            shockY[1] = -5;
            shockY[2] = 10;
            shockY[3] = -5;
            shockY[4] = 5;
            shockY[5] = -10;
            shockY[6] = 5;
            shockY[7] = -5;
            shockY[8] = 0;
            shockY[9] = -5;
            shockY[10] = 5;
            shockY[11] = -5;
            shockY[12] = 10;
            shockY[13] = -5;
            shockY[14] = 5;
            shockY[15] = -10;
            shockY[16] = 5;
            shockY[17] = 5;
            shockY[18] = 0;
            shockY[19] = 0;
            int f = 0;
            // Machine 1 doubles every shake offset and adds ten frames to the animation.
            if (machine == 1) {
                for (int m = 0; m < 20; m++) {
                    shockX[m] *= 2;
                    shockY[m] *= 2;
                }
                f = 10;
            }
            // g runs from 1 to 14, or to 24 for machine 1. For machines 4 and 5 the loop stops
            // after g 5, so only the lunge is shown before step 69 takes over.
            for (int g = 1; (g < 15 + f) && ((g <= 5) || (machine != 4)) && ((g <= 5) || (machine != 5)); g++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    // The hit sound plays on frame 6 only. For machine 1 it plays at rate 1.8 with
                    // loop count 2, so SoundPool sounds it three times.
                    if (g == 6) {
                        if (f == 0) {
                            soundPool.play(soundIds[0], factor[volumeIndex], factor[volumeIndex], 0, 0, 1.0f);
                        }
                        if (f == 10) {
                            soundPool.play(soundIds[0], factor[volumeIndex], factor[volumeIndex], 0, 2, 1.8f);
                        }
                    }
                    if (g > 5) {
                        // The translation applies to the whole canvas, so the background and every
                        // battler shake together.
                        cnv.translate(shockX[g - 6], shockY[g - 6]);
                    }
                    cnv.drawColor(Color.BLACK);
                    cnv.drawBitmap(background, 0, 0, null);
                    // The enemy is hidden only while drawFrame runs, so this loop alone draws the
                    // attacking sprite.
                    int temp = battle.monsterIds[target];
                    battle.monsterIds[target] = 0;
                    drawFrame(cnv, paint, gauge, battle);
                    battle.monsterIds[target] = temp;
                    // For g 1..5 the sprite grows 4 px per frame around its centre. In the small
                    // layout it is 180 px at offset -10 at g 5, the same offset the unscaled draw
                    // uses from g 6 on.
                    if (g < 6) {
                        gauge.drawScaledBitmap(sprites[target][0],
                                slotX[target] - g * 2, slotY[target] - g * 2,
                                160 + g * 4 + slotLength, 160 + g * 4 + slotLength, cnv, paint);
                    }
                    if (g > 5) {
                        gauge.drawBitmap(sprites[target][0],
                                slotX[target] - 10, slotY[target] - 10, cnv, paint);
                    }
                    // Machine 6 fills the whole frame with colorOf(11) on g 12 and g 14.
                    if (((g == 12) || (g == 14)) && (machine == 6)) {
                        cnv.drawColor(gauge.colorOf(11));
                    }
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            mainAction = 80;
            if ((machine == 4) || (machine == 5)) {
                mainAction = 69;
            }
        }
        if (mainAction == 62) {
            // Defaults to the current itemBitmap. Machines 2, 3, 7 and 30..33 each replace it with
            // a freshly loaded sheet.
            Bitmap weaponIcon = itemBitmap;
            // Growth per frame in pixels: 20, or 25 for machine 7 and 30..33.
            int power = 20;
            if (machine == 2) {
                weaponIcon = gauge.loadEffect(10, context);
            }
            if (machine == 3) {
                weaponIcon = gauge.loadEffect(11, context);
            }
            if ((machine == 7) || ((machine >= 30) && (machine <= 33))) {
                weaponIcon = gauge.loadEffect(14, context);
                power = 25;
            }
            for (int f = 0; f < 10; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(background, 0, 0, null);
                    drawFrame(cnv, paint, gauge, battle);
                    // Position and size change together, so the icon stays centred on slotX + 80 +
                    // slotLength / 2. With power 20 at f 9 it is 460 px wide and starts 150 px
                    // left of the slot's x.
                    gauge.drawScaledBitmap(weaponIcon,
                            slotX[target] + 30 + slotLength / 2 - f * power,
                            slotY[target] + 30 + slotLength / 2 - f * power,
                            f * power * 2 + 100, f * power * 2 + 100, cnv, paint);
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            mainAction = 65;
            if ((machine >= 30) && (machine <= 33)) {
                mainAction = 66;
            }
            // Stored so that step 81, or step 66 before it, recycles the loaded sheet.
            itemBitmap = weaponIcon;
        }
        if (mainAction == 65) {
            // Shake offsets for the hit. The loop reads the first 14 entries, or 24 for machine 7,
            // whose offsets are doubled.
            int[] shockX = new int[29];
            int[] shockY = new int[29];
            shockX[0] = 0;
            shockX[1] = 5;
            shockX[2] = 0;
            shockX[3] = 10;
            shockX[4] = 0;
            shockX[5] = 5;
            shockX[6] = 0;
            shockX[7] = -5;
            shockX[8] = 0;
            shockX[9] = -10;
            shockX[10] = 0;
            shockX[11] = 5;
            shockX[12] = 0;
            shockX[13] = 10;
            shockX[14] = 0;
            shockX[15] = 5;
            shockX[16] = 0;
            shockX[17] = -5;
            shockX[18] = 0;
            shockX[19] = 5;
            shockX[20] = 0;
            shockX[21] = 10;
            shockX[22] = 0;
            shockX[23] = 5;
            shockX[24] = -5;
            shockX[25] = -10;
            shockX[26] = 5;
            shockX[27] = 10;
            shockX[28] = 5;
            shockY[0] = 0;
            shockY[1] = 5;
            shockY[2] = 0;
            shockY[3] = -5;
            shockY[4] = 0;
            shockY[5] = 10;
            shockY[6] = 0;
            shockY[7] = -5;
            shockY[8] = 0;
            shockY[9] = 5;
            shockY[10] = 0;
            shockY[11] = -10;
            shockY[12] = 0;
            shockY[13] = 5;
            shockY[14] = 0;
            shockY[15] = -5;
            shockY[16] = 0;
            shockY[17] = -5;
            shockY[18] = 0;
            shockY[19] = 5;
            shockY[20] = 0;
            shockY[21] = -5;
            shockY[22] = 0;
            shockY[23] = 10;
            shockY[24] = -5;
            shockY[25] = 5;
            shockY[26] = -10;
            shockY[27] = 5;
            shockY[28] = 5;
            int f = 0;
            if (machine == 7) {
                for (int m = 0; m < 25; m++) {
                    shockX[m] *= 2;
                    shockY[m] *= 2;
                }
                f = 10;
            }
            if (f == 0) {
                soundPool.play(soundIds[0], factor[volumeIndex], factor[volumeIndex], 0, 0, 1.0f);
            }
            if (f == 10) {
                soundPool.play(soundIds[0], factor[volumeIndex], factor[volumeIndex], 0, 2, 1.8f);
            }
            // Each frame translates the canvas first and then paints the whole scene, so
            // everything shakes by the table offsets.
            for (int g = 0; g < 14 + f; g++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.translate(shockX[g], shockY[g]);
                    cnv.drawColor(Color.BLACK);
                    cnv.drawBitmap(background, 0, 0, null);
                    drawFrame(cnv, paint, gauge, battle);
                    // Machine 2 fills even frames with colour 8 and machine 3 with colour 10;
                    // other machines show no flash.
                    if ((g == 0) || (g == 2) || (g == 4) || (g == 6) || (g == 8) || (g == 10) || (g == 12) || (g == 14) || (g == 16) || (g == 18)) {
                        if (machine == 2) {
                            cnv.drawColor(gauge.colorOf(8));
                        }
                        if (machine == 3) {
                            cnv.drawColor(gauge.colorOf(10));
                        }
                    }
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            mainAction = 80;
        }
        if (mainAction == 66) {
            // Mode 0 keeps the panel out of this.background, because each frame below draws the
            // panel itself with the shake applied.
            drawPauseMenu(0, fieldImage, panels[8], itemIcons, slots, playerHp, playerAp, playerMaxHp, playerMaxAp, canvas, paint, gauge);
            // A strip of 40 px frames, of which five are shown. It is stored in itemBitmap at the
            // end, so step 81 recycles it.
            Bitmap buffer = gauge.loadEffect(15, context);
            int[] shockX = new int[29];
            int[] shockY = new int[29];
            shockX[0] = 0;
            shockX[1] = 5;
            shockX[2] = 0;
            shockX[3] = 10;
            shockX[4] = 0;
            shockX[5] = 5;
            shockX[6] = 0;
            shockX[7] = -5;
            shockX[8] = 0;
            shockX[9] = -10;
            shockX[10] = 0;
            shockX[11] = 5;
            shockX[12] = 0;
            shockX[13] = 10;
            shockX[14] = 0;
            shockX[15] = 5;
            shockX[16] = 0;
            shockX[17] = -5;
            shockX[18] = 0;
            shockX[19] = 5;
            shockX[20] = 0;
            shockX[21] = 10;
            shockX[22] = 0;
            shockX[23] = 5;
            shockX[24] = -5;
            shockX[25] = -10;
            shockX[26] = 5;
            shockX[27] = 10;
            shockX[28] = 5;
            shockY[0] = 0;
            shockY[1] = 5;
            shockY[2] = 0;
            shockY[3] = -5;
            shockY[4] = 0;
            shockY[5] = 10;
            shockY[6] = 0;
            shockY[7] = -5;
            shockY[8] = 0;
            shockY[9] = 5;
            shockY[10] = 0;
            shockY[11] = -10;
            shockY[12] = 0;
            shockY[13] = 5;
            shockY[14] = 0;
            shockY[15] = -5;
            shockY[16] = 0;
            shockY[17] = -5;
            shockY[18] = 0;
            shockY[19] = 5;
            shockY[20] = 0;
            shockY[21] = -5;
            shockY[22] = 0;
            shockY[23] = 10;
            shockY[24] = -5;
            shockY[25] = 5;
            shockY[26] = -10;
            shockY[27] = 5;
            shockY[28] = 5;
            // Number of slots to clear: machine 30 clears one, 31 two, 32 three and 33 up to
            // fourteen.
            int number = machine - 29;
            if (machine == 33) number = 14;
            for (int m = 0; m < number; m++) {
                // Checks the first 14 slots for any value from 2 to 40; the random pick below only
                // runs when one exists.
                boolean conditionOk = false;
                for (int z = 0; z < 14; z++) {
                    if ((slots[z] >= 2) && (slots[z] <= 40)) {
                        conditionOk = true;
                    }
                }
                int selectedAction = 0;
                if (conditionOk == true) {
                    // Random indices are drawn until one of the first 14 slots holding 2..40 is
                    // hit.
                    do {
                        selectedAction = gauge.nextRandom(14);
                    } while ((slots[selectedAction] < 2) || (slots[selectedAction] > 40));
                    soundPool.play(soundIds[10], factor[volumeIndex], factor[volumeIndex], 0, 0, 1.0f);
                    for (int f = 0; f < 17; f++) {
                        // The slot is emptied on f 15, so the last two frames show it gone, and
                        // the effect is no longer drawn there.
                        if (f == 15) {
                            slots[selectedAction] = 0;
                        }
                        Canvas cnv = holder.lockCanvas();
                        if (cnv != null) {
                            cnv.drawColor(Color.BLACK);
                            cnv.drawBitmap(background, 0, 0, null);
                            drawFrame(cnv, paint, gauge, battle);
                            // The translation comes after drawFrame, so only the panel, its values
                            // and the slot icons shake.
                            cnv.translate(shockX[f], shockY[f]);
                            gauge.drawBitmap(panels[8], 0, 320, cnv, paint);
                            gauge.drawPanelRow(12, 332, playerHp, playerAp, playerMaxHp, playerMaxAp, gauge.calcBonus(slots), cnv, paint);
                            gauge.drawSlots(slots, itemIcons, cnv, paint);
                            if (f < 15) {
                                // f / 3 * 40 shows each 40 px frame for three frames, with source
                                // x running from 0 to 160.
                                gauge.drawBitmapRegion(buffer,
                                        actionTable.getSlotX(selectedAction),
                                        actionTable.getSlotY(selectedAction),
                                        0 + f / 3 * 40, 0, 40, 40, cnv);
                            }
                            holder.unlockCanvasAndPost(cnv);
                        }
                        gauge.pause(40 - animSpeed * 5);
                    }
                }
                // Ends the outer loop early once no slot has anything left to clear.
                if (conditionOk == false) {
                    m = number;
                }
            }
            boolean conditionOk = false;
            int zeroAction = 0;
            // Looks for a value 1..20 or 101..120 among the first 14 slots. The 101..120 range
            // covers values that step 80 raised by 100.
            for (int z = 0; z < 14; z++) {
                if (((slots[z] >= 1) && (slots[z] <= 20)) || ((slots[z] >= 101) && (slots[z] <= 120))) {
                    conditionOk = true;
                }
                // The index walks from 13 down to 0, so zeroAction ends as the lowest empty slot,
                // or 0 when none is empty.
                if (slots[13 - z] == 0) {
                    zeroAction = 13 - z;
                }
            }
            // When none was found, a 1 goes into that slot and every 1 in slots 14..62 is cleared.
            // slots therefore needs at least 63 entries.
            if (conditionOk == false) {
                slots[zeroAction] = 1;
                for (int z = 14; z < 63; z++) {
                    if (slots[z] == 1) {
                        slots[z] = 0;
                    }
                }
            }
            // Repaints this.background with the panel, so later frames show the emptied slots.
            drawPauseMenu(1, fieldImage, panels[8], itemIcons, slots, playerHp, playerAp, playerMaxHp, playerMaxAp, canvas, paint, gauge);
            // the sheet step 62 loaded
            itemBitmap.recycle();
            itemBitmap = buffer;
            mainAction = 81;
        }
        if (mainAction == 69) {
            // soundIds[4] plays once. The enemy stays in its lunge pose at offset -10 for all
            // eleven frames.
            soundPool.play(soundIds[4], factor[volumeIndex], factor[volumeIndex], 0, 0, 1.0f);
            for (int f = 0; f < 11; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawColor(Color.BLACK);
                    cnv.drawBitmap(background, 0, 0, null);
                    int temp = battle.monsterIds[target];
                    battle.monsterIds[target] = 0;
                    drawFrame(cnv, paint, gauge, battle);
                    battle.monsterIds[target] = temp;
                    gauge.drawBitmap(sprites[target][0],
                            slotX[target] - 10, slotY[target] - 10, cnv, paint);
                    // On even frames up to 8, machine 4 fills the screen with colour 12 and
                    // machine 5 fills it with black.
                    if ((f == 0) || (f == 2) || (f == 4) || (f == 6) || (f == 8)) {
                        if (machine == 4) {
                            cnv.drawColor(gauge.colorOf(12));
                        }
                        if (machine == 5) {
                            cnv.drawColor(Color.BLACK);
                        }
                    }
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            mainAction = 80;
        }
        if (mainAction == 70) {
            // Sheet 8 rises from (190, 40) by 10 px per drawn frame, cycling through five 100 px
            // images.
            Bitmap explosion = gauge.loadEffect(8, context);
            int y = 0;
            int image = 0;
            for (int f = 0; f < 15; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(background, 0, 0, null);
                    drawFrame(cnv, paint, gauge, battle);
                    gauge.drawBitmapRegion(explosion, 190, 40 - y * 10, 0 + image * 100, 0, 100, 100, cnv);
                    image++;
                    if (image > 4) image = 0;
                    y++;
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            explosion.recycle();
            // Sheet 9 falls 10 px per drawn frame for 24 frames: from y -240 to -10 over slot 0 by
            // default, or from -100 to 130 at x 110, over slot 2, for the codes listed below.
            Bitmap magic = gauge.loadEffect(9, context);
            int step = 0;
            y = -240;
            int x = 30;
            int what = 0;
            image = 0;
            if ((machine == 51) || (machine == 53) || (machine == 55) || (machine == 61) || (machine == 63) || (machine == 65)) {
                y = -100;
                x = 110;
                what = 2;
            }
            for (int f = 0; f < 24; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(background, 0, 0, null);
                    drawFrame(cnv, paint, gauge, battle);
                    if (machine < 70) {
                        gauge.drawBitmapRegion(magic, x, y + step * 10, 0 + image * 100, 0, 100, 100, cnv);
                    }
                    // Codes 70 and above drop the effect over every occupied slot, at the fixed x
                    // positions 30, 210 and 110.
                    if (machine >= 70) {
                        if (battle.monsterIds[0] != 0) {
                            gauge.drawBitmapRegion(magic, 30, step * 10 - 240, 0 + image * 100, 0, 100, 100, cnv);
                        }
                        if (battle.monsterIds[1] != 0) {
                            gauge.drawBitmapRegion(magic, 210, step * 10 - 240, 0 + image * 100, 0, 100, 100, cnv);
                        }
                        if (battle.monsterIds[2] != 0) {
                            gauge.drawBitmapRegion(magic, 110, step * 10 - 100, 0 + image * 100, 0, 100, 100, cnv);
                        }
                    }
                    image++;
                    if (image > 4) image = 0;
                    step++;
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            // steps 71 to 74 store their own sheet in itemBitmap
            magic.recycle();
            // Pairs of codes collapse onto 10..12 for step 71 and onto 20..22 for step 72, the
            // values those steps read.
            if ((machine == 50) || (machine == 51)) {
                mainAction = 71;
                machine = 10;
            }
            if ((machine == 52) || (machine == 53)) {
                mainAction = 71;
                machine = 11;
            }
            if ((machine == 54) || (machine == 55)) {
                mainAction = 71;
                machine = 12;
            }
            if ((machine == 60) || (machine == 61)) {
                mainAction = 72;
                machine = 20;
            }
            if ((machine == 62) || (machine == 63)) {
                mainAction = 72;
                machine = 21;
            }
            if ((machine == 64) || (machine == 65)) {
                mainAction = 72;
                machine = 22;
            }
            if ((machine >= 70) && (machine <= 72)) {
                mainAction = 73;
            }
            if ((machine >= 73) && (machine <= 78)) {
                mainAction = 74;
            }
            // the monster under the falling effect receives it
            target = what;
            itemBitmap = magic;
        }
        if (mainAction == 71) {
            // One, two or three cycles for machine 10, 11 or 12. The sound rate 2 / times is 2.0,
            // 1.0 or about 0.67.
            int times = machine - 10 + 1;
            Bitmap effect = gauge.loadEffect(5, context);
            float rate = 2f / times;
            soundPool.play(soundIds[5], factor[volumeIndex], factor[volumeIndex], 0, 0, rate);
            for (int m = 0; m < times; m++) {
                for (int f = 0; f < 10; f++) {
                    Canvas cnv = holder.lockCanvas();
                    if (cnv != null) {
                        cnv.drawBitmap(background, 0, 0, null);
                        drawFrame(cnv, paint, gauge, battle);
                        // Frames 0..4 read the top row of 200 px cells and frames 5..9 read the
                        // second row, at y 200.
                        if (f < 5) {
                            gauge.drawBitmapRegion(effect,
                                    slotX[target] - 20 + slotLength / 2,
                                    slotY[target] - 20 + slotLength / 2,
                                    0 + f * 200, 0, 200, 200, cnv);
                        }
                        if (f > 4) {
                            gauge.drawBitmapRegion(effect,
                                    slotX[target] - 20 + slotLength / 2,
                                    slotY[target] - 20 + slotLength / 2,
                                    0 + (f - 5) * 200, 200, 200, 200, cnv);
                        }
                        holder.unlockCanvasAndPost(cnv);
                    }
                    gauge.pause(40 - animSpeed * 5);
                }
            }
            // The hp gained, 40, 80 or 120, is added in step 78. The target's status is also
            // cleared.
            boostHp = machine == 12 ? 120 : machine == 11 ? 80 : 40;
            battle.status[target] = 0;
            mainAction = 78;
            itemBitmap = effect;
        }
        if (mainAction == 72) {
            // Tinted once before the loop and drawn at alpha 180 over the target in every frame.
            overlay = gauge.tint(sprites[target][0], gauge.colorOf(12));
            Bitmap effect = gauge.loadEffect(6, context);
            soundPool.play(soundIds[3], factor[volumeIndex], factor[volumeIndex], 0, 0, 1.0f);
            for (int f = 0; f < 10; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(background, 0, 0, null);
                    // Targets whose battle.monsterIds is 40 or more use a larger effect that rises 9 px per
                    // frame instead of 8.
                    if (battle.monsterIds[target] < 40) {
                        // The effect is drawn before drawFrame, so the battlers cover it. It grows
                        // 10 px per frame while moving up and left.
                        gauge.drawScaledBitmap(effect,
                                slotX[target] + 30 - f * 5, slotY[target] + 60 - f * 8,
                                100 + f * 10, 100 + f * 10, cnv, paint);
                    } else {
                        gauge.drawScaledBitmap(effect,
                                slotX[target] + 30 - f * 5, slotY[target] + 60 - f * 9,
                                200 + f * 10, 200 + f * 10, cnv, paint);
                    }
                    // The target is hidden from drawFrame and drawn here, so its tinted overlay
                    // lands on top of the other battlers.
                    int temp = battle.monsterIds[target];
                    battle.monsterIds[target] = 0;
                    drawFrame(cnv, paint, gauge, battle);
                    battle.monsterIds[target] = temp;
                    gauge.drawScaledBitmap(sprites[target][0],
                            slotX[target], slotY[target],
                            160 + slotLength, 160 + slotLength, cnv, paint);
                    paint.setAlpha(180);
                    gauge.drawScaledBitmap(overlay,
                            slotX[target], slotY[target],
                            160 + slotLength, 160 + slotLength, cnv, paint);
                    paint.setAlpha(255);
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            // AP boost is 20, 50 or 100 for 20, 21 and 22; defence boost is 10, 20 or 40 for 25, 26
            // and 27. Other codes add nothing.
            boostAp = 0;
            if (machine == 20) boostAp = 20;
            if (machine == 21) boostAp = 50;
            if (machine == 22) boostAp = 100;
            boostDefence = machine == 27 ? 40 : machine == 26 ? 20 : machine == 25 ? 10 : 0;
            battle.status[target] = 0;
            mainAction = 78;
            itemBitmap = effect;
        }
        if (mainAction == 73) {
            // One, two or three cycles for machine 70, 71 or 72, with the same rate rule as step
            // 71.
            int times = machine - 70 + 1;
            Bitmap effect = gauge.loadEffect(5, context);
            float rate = 2f / times;
            soundPool.play(soundIds[5], factor[volumeIndex], factor[volumeIndex], 0, 0, rate);
            for (int m = 0; m < times; m++) {
                for (int f = 0; f < 10; f++) {
                    Canvas cnv = holder.lockCanvas();
                    if (cnv != null) {
                        cnv.drawBitmap(background, 0, 0, null);
                        drawFrame(cnv, paint, gauge, battle);
                        // Each occupied slot gets the effect at its own corner minus 20 px,
                        // without the large-layout offset.
                        if (battle.monsterIds[0] != 0) {
                            if (f < 5) {
                                gauge.drawBitmapRegion(effect,
                                        slotX[0] - 20, slotY[0] - 20,
                                        0 + f * 200, 0, 200, 200, cnv);
                            }
                            if (f > 4) {
                                gauge.drawBitmapRegion(effect,
                                        slotX[0] - 20, slotY[0] - 20,
                                        0 + (f - 5) * 200, 200, 200, 200, cnv);
                            }
                        }
                        if (battle.monsterIds[1] != 0) {
                            if (f < 5) {
                                gauge.drawBitmapRegion(effect,
                                        slotX[1] - 20, slotY[1] - 20,
                                        0 + f * 200, 0, 200, 200, cnv);
                            }
                            if (f > 4) {
                                gauge.drawBitmapRegion(effect,
                                        slotX[1] - 20, slotY[1] - 20,
                                        0 + (f - 5) * 200, 200, 200, 200, cnv);
                            }
                        }
                        if (battle.monsterIds[2] != 0) {
                            if (f < 5) {
                                gauge.drawBitmapRegion(effect,
                                        slotX[2] - 20, slotY[2] - 20,
                                        0 + f * 200, 0, 200, 200, cnv);
                            }
                            if (f > 4) {
                                gauge.drawBitmapRegion(effect,
                                        slotX[2] - 20, slotY[2] - 20,
                                        0 + (f - 5) * 200, 200, 200, 200, cnv);
                            }
                        }
                        holder.unlockCanvasAndPost(cnv);
                    }
                    gauge.pause(40 - animSpeed * 5);
                }
            }
            // The hp gain is applied to all three slots in step 78, and every status is cleared
            // here.
            boostHp = machine == 72 ? 120 : machine == 71 ? 80 : 40;
            battle.status[0] = 0;
            battle.status[1] = 0;
            battle.status[2] = 0;
            mainAction = 78;
            itemBitmap = effect;
        }
        if (mainAction == 74) {
            Bitmap effect = gauge.loadEffect(6, context);
            soundPool.play(soundIds[3], factor[volumeIndex], factor[volumeIndex], 0, 0, 1.0f);
            for (int f = 0; f < 10; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(background, 0, 0, null);
                    for (int member = 0; member < 3; member++) {
                        if (battle.monsterIds[member] != 0) {
                            // Every occupied slot gets the rising effect, its sprite at size 160
                            // and a tinted overlay at alpha 180.
                            gauge.drawScaledBitmap(effect,
                                    slotX[member] + 30 - f * 5, slotY[member] + 60 - f * 8,
                                    100 + f * 10, 100 + f * 10, cnv, paint);
                            gauge.drawScaledBitmap(sprites[member][0],
                                    slotX[member], slotY[member], 160, 160, cnv, paint);
                            overlay = gauge.tint(sprites[member][0], gauge.colorOf(12));
                            paint.setAlpha(180);
                            gauge.drawScaledBitmap(overlay,
                                    slotX[member], slotY[member], 160, 160, cnv, paint);
                            paint.setAlpha(255);
                        }
                    }
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            // Codes 73, 74 and 75 set boostAp to 20, 50 and 100; codes 76, 77 and 78 set
            // boostDefence to 10, 20 and 40. These are the same amounts step 72 gives a single
            // target.
            if (machine == 75) boostAp = 100;
            if (machine == 74) boostAp = 50;
            if (machine == 73) boostAp = 20;
            if (machine == 78) boostDefence = 40;
            if (machine == 77) boostDefence = 20;
            if (machine == 76) boostDefence = 10;
            battle.status[0] = 0;
            battle.status[1] = 0;
            battle.status[2] = 0;
            mainAction = 78;
            itemBitmap = effect;
        }
        if (mainAction == 75) {
            overlay = gauge.tint(sprites[target][0], gauge.colorOf(12));
            Bitmap effect = gauge.loadEffect(16, context);
            soundPool.play(soundIds[3], factor[volumeIndex], factor[volumeIndex], 0, 0, 1.0f);
            for (int f = 0; f < 20; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(background, 0, 0, null);
                    // Drawn at the large-layout position and size, (30, 30) and 260 px, whatever
                    // slotLength is.
                    gauge.drawScaledBitmap(sprites[target][0],
                            30, 30, 260, 260, cnv, paint);
                    paint.setAlpha(180);
                    gauge.drawScaledBitmap(overlay,
                            30, 30, 260, 260, cnv, paint);
                    paint.setAlpha(255);
                    // The effect shrinks 4 px per frame around the fixed centre (160, 160).
                    gauge.drawScaledBitmap(effect,
                            10 + f * 2, 10 + f * 2, 300 - f * 4, 300 - f * 4, cnv, paint);
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            // The gaps are measured on slot 0, and step 78 adds them to target through the machine
            // < 70 branch. Example: battle.maxHp[0] 300 and battle.hp[0] 120 give boostHp 180. When
            // battle.monsterIds[0] is 55, battle.maxAp[0] is 50 and battle.ap[0] is 30, boostAp is 70, and step
            // 78 caps ap at 2 * 50.
            boostHp = battle.maxHp[0] - battle.hp[0];
            boostAp = battle.maxAp[0] - battle.ap[0];
            if (battle.monsterIds[0] == 55) {
                boostAp = battle.maxAp[0] * 2 - battle.ap[0];
            }
            // Defence is only raised toward maxDefence and never lowered.
            if (battle.defence[0] < battle.maxDefence[0]) {
                boostDefence = battle.maxDefence[0] - battle.defence[0];
            }
            mainAction = 78;
            itemBitmap = effect;
        }
        if (mainAction == 76) {
            overlay = gauge.tint(sprites[target][0], gauge.colorOf(12));
            Bitmap effect = gauge.loadEffect(16, context);
            soundPool.play(soundIds[3], factor[volumeIndex], factor[volumeIndex], 0, 0, 1.0f);
            for (int f = 0; f < 20; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(background, 0, 0, null);
                    for (int member = 0; member < 3; member++) {
                        if (battle.monsterIds[member] != 0) {
                            gauge.drawScaledBitmap(sprites[member][0],
                                    slotX[member], slotY[member], 160, 160, cnv, paint);
                            overlay = gauge.tint(sprites[member][0], gauge.colorOf(12));
                            paint.setAlpha(180);
                            gauge.drawScaledBitmap(overlay,
                                    slotX[member], slotY[member], 160, 160, cnv, paint);
                            paint.setAlpha(255);
                        }
                    }
                    // The effect stays centred on (240, 100) while it shrinks.
                    gauge.drawScaledBitmap(effect,
                            90 + f * 2, -50 + f * 2, 300 - f * 4, 300 - f * 4, cnv, paint);
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            // Statuses are cleared here. The stats themselves are restored in step 78, which
            // handles machine 79.
            battle.status[0] = 0;
            battle.status[1] = 0;
            battle.status[2] = 0;
            mainAction = 78;
            itemBitmap = effect;
        }
        if (mainAction == 77) {
            int selectedAction = 0;
            // Indices are drawn until one of the first 14 slots holding a value from 2 to 40 is
            // hit.
            do {
                selectedAction = gauge.nextRandom(14);
            } while ((slots[selectedAction] < 2) || (slots[selectedAction] > 40));
            // The 57 entries form three 19-frame paths, one per slot. target * 19 + f picks
            // entries 0..18 for slot 0, 19..37 for slot 1 and 38..56 for slot 2.
            int[] shockX = new int[57];
            int[] shockY = new int[57];
            shockX[0] = -20;
            shockX[1] = -40;
            shockX[2] = -60;
            shockX[3] = -60;
            shockX[4] = -60;
            shockX[5] = -60;
            shockX[6] = -40;
            shockX[7] = 0;
            shockX[8] = 40;
            shockX[9] = 80;
            shockX[10] = 120;
            shockX[11] = 160;
            shockX[12] = 180;
            shockX[13] = 180;
            shockX[14] = 180;
            shockX[15] = 160;
            shockX[16] = 120;
            shockX[17] = 80;
            shockX[18] = 40;
            shockX[19] = 20;
            shockX[20] = 40;
            shockX[21] = 60;
            shockX[22] = 60;
            shockX[23] = 60;
            shockX[24] = 60;
            shockX[25] = 40;
            shockX[26] = 0;
            shockX[27] = -40;
            shockX[28] = -80;
            shockX[29] = -120;
            shockX[30] = -160;
            shockX[31] = -180;
            shockX[32] = -180;
            shockX[33] = -180;
            shockX[34] = -160;
            shockX[35] = -120;
            shockX[36] = -80;
            shockX[37] = -40;
            shockX[38] = -20;
            shockX[39] = -40;
            shockX[40] = -60;
            shockX[41] = -80;
            shockX[42] = -100;
            shockX[43] = -120;
            shockX[44] = -120;
            shockX[45] = -80;
            shockX[46] = -40;
            shockX[47] = 0;
            shockX[48] = 40;
            shockX[49] = 80;
            shockX[50] = 100;
            shockX[51] = 100;
            shockX[52] = 100;
            shockX[53] = 80;
            shockX[54] = 60;
            shockX[55] = 40;
            shockX[56] = 20;
            shockY[0] = 40;
            shockY[1] = 80;
            shockY[2] = 120;
            shockY[3] = 160;
            shockY[4] = 200;
            shockY[5] = 240;
            shockY[6] = 280;
            shockY[7] = 300;
            shockY[8] = 300;
            shockY[9] = 300;
            shockY[10] = 300;
            shockY[11] = 300;
            shockY[12] = 280;
            shockY[13] = 240;
            shockY[14] = 200;
            shockY[15] = 160;
            shockY[16] = 120;
            shockY[17] = 80;
            shockY[18] = 40;
            shockY[19] = 40;
            shockY[20] = 80;
            shockY[21] = 120;
            shockY[22] = 160;
            shockY[23] = 200;
            shockY[24] = 240;
            shockY[25] = 280;
            shockY[26] = 300;
            shockY[27] = 300;
            shockY[28] = 300;
            shockY[29] = 300;
            shockY[30] = 300;
            shockY[31] = 280;
            shockY[32] = 240;
            shockY[33] = 200;
            shockY[34] = 160;
            shockY[35] = 120;
            shockY[36] = 80;
            shockY[37] = 40;
            shockY[38] = 20;
            shockY[39] = 40;
            shockY[40] = 60;
            shockY[41] = 80;
            shockY[42] = 100;
            shockY[43] = 120;
            shockY[44] = 140;
            shockY[45] = 160;
            shockY[46] = 160;
            shockY[47] = 160;
            shockY[48] = 160;
            shockY[49] = 160;
            shockY[50] = 140;
            shockY[51] = 120;
            shockY[52] = 100;
            shockY[53] = 80;
            shockY[54] = 60;
            shockY[55] = 40;
            shockY[56] = 20;
            for (int f = 0; f < 19; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawColor(Color.BLACK);
                    cnv.drawBitmap(background, 0, 0, null);
                    int temp = battle.monsterIds[target];
                    battle.monsterIds[target] = 0;
                    drawFrame(cnv, paint, gauge, battle);
                    battle.monsterIds[target] = temp;
                    // The sprite grows 4 px per frame on frames 0..5, is drawn unscaled on frames
                    // 6..13, and shrinks from 176 px on frame 14 to 160 px on frame 18.
                    if (f < 6) {
                        gauge.drawScaledBitmap(sprites[target][0],
                                slotX[target] + shockX[target * 19 + f],
                                slotY[target] + shockY[target * 19 + f],
                                160 + f * 4, 160 + f * 4, cnv, paint);
                    }
                    if ((f > 5) && (f < 14)) {
                        gauge.drawBitmap(sprites[target][0],
                                slotX[target] + shockX[target * 19 + f],
                                slotY[target] + shockY[target * 19 + f], cnv, paint);
                    }
                    if (f > 13) {
                        gauge.drawScaledBitmap(sprites[target][0],
                                slotX[target] + shockX[target * 19 + f],
                                slotY[target] + shockY[target * 19 + f],
                                180 - (f - 13) * 4, 180 - (f - 13) * 4, cnv, paint);
                    }
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            // The taken item is kept in battle.stolenItem and dropped back by step 53 when this battler
            // falls.
            battle.stolenItem[target] = slots[selectedAction];
            slots[selectedAction] = 0;
            // Sheet 12 plays five 60 px frames over the emptied slot while soundIds[9] sounds.
            Bitmap effect = gauge.loadEffect(12, context);
            soundPool.play(soundIds[9], factor[volumeIndex], factor[volumeIndex], 0, 0, 1.0f);
            for (int f = 0; f < 5; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(background, 0, 0, null);
                    drawFrame(cnv, paint, gauge, battle);
                    gauge.drawBitmap(panels[8], 0, 320, cnv, paint);
                    gauge.drawPanelRow(12, 332, playerHp, playerAp, playerMaxHp, playerMaxAp, gauge.calcBonus(slots), cnv, paint);
                    gauge.drawSlots(slots, itemIcons, cnv, paint);
                    gauge.drawBitmapRegion(effect,
                            actionTable.getSlotX(selectedAction) - 10,
                            actionTable.getSlotY(selectedAction) - 10,
                            0 + f * 60, 0, 60, 60, cnv);
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            // Same rule as in step 66, except that the 1 goes back into the slot just emptied.
            // battle.punchSlot records the last index in 14..62 that held a 1; step 53 writes a 1 there
            // when a drop displaces the 1 from the first 14 slots.
            boolean moreSpecial = false;
            for (int z = 0; z < 14; z++) {
                if (((slots[z] >= 1) && (slots[z] <= 20)) || ((slots[z] >= 101) && (slots[z] <= 120))) {
                    moreSpecial = true;
                }
            }
            if (moreSpecial == false) {
                slots[selectedAction] = 1;
                for (int z = 14; z < 63; z++) {
                    if (slots[z] == 1) {
                        slots[z] = 0;
                        battle.punchSlot = z;
                    }
                }
            }
            drawPauseMenu(1, fieldImage, panels[8], itemIcons, slots, playerHp, playerAp, playerMaxHp, playerMaxAp, canvas, paint, gauge);
            mainAction = 81;
            itemBitmap = effect;
        }
        // Step 78: the snapshots feed the gauge animation. A single target is capped at battle.maxHp
        // for hp, twice battle.maxAp for ap and 100 for defence. Example: ap 30 plus 50 with maxAp 50 stays at 80.
        if (mainAction == 78) {
            int[] hp = new int[3];
            int[] mp = new int[3];
            int[] mo = new int[3];
            for (int m = 0; m < 3; m++) {
                hp[m] = battle.hp[m];
                mp[m] = battle.ap[m];
                mo[m] = battle.defence[m];
            }
            // Codes below 70 change only the target. Codes 70..78 change all three slots, empty
            // ones included, each with its own caps.
            if (machine < 70) {
                battle.hp[target] = battle.hp[target] + boostHp;
                if (battle.hp[target] > battle.maxHp[target]) {
                    battle.hp[target] = battle.maxHp[target];
                }
                battle.ap[target] = battle.ap[target] + boostAp;
                if (battle.ap[target] > battle.maxAp[target] * 2) {
                    battle.ap[target] = battle.maxAp[target] * 2;
                }
                battle.defence[target] = battle.defence[target] + boostDefence;
                if (battle.defence[target] > 100) {
                    battle.defence[target] = 100;
                }
            }
            if ((machine >= 70) && (machine <= 78)) {
                for (int m = 0; m < 3; m++) {
                    battle.hp[m] = battle.hp[m] + boostHp;
                    if (battle.hp[m] > battle.maxHp[m]) {
                        battle.hp[m] = battle.maxHp[m];
                    }
                    battle.ap[m] = battle.ap[m] + boostAp;
                    if (battle.ap[m] > battle.maxAp[m] * 2) {
                        battle.ap[m] = battle.maxAp[m] * 2;
                    }
                    battle.defence[m] = battle.defence[m] + boostDefence;
                    if (battle.defence[m] > 100) {
                        battle.defence[m] = 100;
                    }
                }
            }
            // Machine 79 restores hp to maxHp and defence to maxDefence, and raises ap to maxAp only when ap is below it,
            // never lowering it.
            if (machine == 79) {
                for (int m = 0; m < 3; m++) {
                    battle.hp[m] = battle.maxHp[m];
                    if (battle.ap[m] < battle.maxAp[m]) {
                        battle.ap[m] = battle.maxAp[m];
                    }
                    battle.defence[m] = battle.maxDefence[m];
                }
            }
            gauge.pause(10);
            for (int f = 0; f < 11; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawBitmap(background, 0, 0, null);
                    drawFrame(cnv, paint, gauge, battle);
                    int ox = 0;
                    int oy = 0;
                    if (slotLength == 100) {
                        ox = 50;
                        oy = -20;
                    }
                    if (machine < 70) {
                        gauge.drawRecoveryPanel(slotX[target] + ox, slotY[target] - 10 + oy,
                                battle.hp[target], battle.ap[target],
                                battle.maxHp[target], battle.maxAp[target], hp[target], mp[target],
                                battle.defence[target], mo[target], f, cnv, paint);
                    }
                    if (machine >= 70) {
                        for (int m = 0; m < 3; m++) {
                            // After a multi-slot effect, panels are drawn only over occupied
                            // slots.
                            if (battle.monsterIds[m] != 0) {
                                gauge.drawRecoveryPanel(slotX[m] + ox, slotY[m] - 10 + oy,
                                        battle.hp[m], battle.ap[m],
                                        battle.maxHp[m], battle.maxAp[m], hp[m], mp[m],
                                        battle.defence[m], mo[m], f, cnv, paint);
                            }
                        }
                    }
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            mainAction = 81;
        }
        // Step 79: slot 0 slides out to the left and the others to the right, 200 px over 20
        // frames. Clearing battle.monsterIds without the death path means battle.stolenItem is not dropped.
        if (mainAction == 79) {
            int vector = 10;
            if (target == 0) vector = -10;
            for (int f = 0; f < 20; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawColor(Color.BLACK);
                    cnv.drawBitmap(background, 0, 0, null);
                    int temp = battle.monsterIds[target];
                    battle.monsterIds[target] = 0;
                    drawFrame(cnv, paint, gauge, battle);
                    battle.monsterIds[target] = temp;
                    // Drawn at size 160 whatever the layout, moving 10 px per frame.
                    gauge.drawScaledBitmap(sprites[target][0],
                            slotX[target] + vector * f, slotY[target],
                            160, 160, cnv, paint);
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            battle.monsterIds[target] = 0;
            // battle.fled records that this slot left through step 79.
            battle.fled[target] = 1;
            mainAction = 81;
        }
        // Step 80: the hit is battle.ap[target] scaled per machine, less the calcBonus percentage,
        // and at least 1. Example: ap 60 with machine 7 gives 132; a bonus of 25 removes 33,
        // leaving 99.
        if (mainAction == 80) {
            // The base of the hit is the enemy's current ap, not its maximum.
            float power = battle.ap[target];
            if (machine == 1) {
                power = power * 2;
            }
            if ((machine == 2) || (machine == 3)) {
                power = power * 1.5f;
            }
            if ((machine == 4) || (machine == 5)) {
                power = power * 0.5f;
            }
            if (machine == 7) {
                power = power * 2.2f;
            }
            int life = (int)power;
            life = life - scaledByStat(life, slots, gauge);
            if (life <= 0) {
                life = 1;
            }
            // Machine 4 and 5 take the hit from playerAp instead of playerHp; machine 6 takes it from playerHp
            // plus half of it from playerAp. Both are clamped at 0.
            int newAp = playerAp;
            if ((machine == 4) || (machine == 5)) {
                newAp = playerAp - life;
                if (newAp < 0) {
                    newAp = 0;
                }
            }
            int newHp;
            if ((machine == 4) || (machine == 5)) {
                newHp = playerHp;
            } else {
                newHp = playerHp - life;
                if (newHp < 0) {
                    newHp = 0;
                }
            }
            if (machine == 6) {
                newAp = newAp - life / 2;
                if (newAp < 0) {
                    newAp = 0;
                }
            }
            gauge.pause(10);
            for (int f = 0; f < 11; f++) {
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    cnv.drawColor(Color.BLACK);
                    cnv.drawBitmap(background, 0, 0, null);
                    int temp = battle.monsterIds[target];
                    battle.monsterIds[target] = 0;
                    drawFrame(cnv, paint, gauge, battle);
                    battle.monsterIds[target] = temp;
                    // Machines 0, 1 and 4 to 6 show the enemy in its lunge pose at offset -10.
                    // Machines 2, 3 and 7 show it at slot size, as it stood during the weapon
                    // animation.
                    if (((machine < 2) || (machine == 4) || (machine == 5) || (machine == 6))) {
                        gauge.drawBitmap(sprites[target][0],
                                slotX[target] - 10, slotY[target] - 10, cnv, paint);
                    }
                    if ((machine == 2) || (machine == 3) || (machine == 7)) {
                        gauge.drawScaledBitmap(sprites[target][0],
                                slotX[target], slotY[target], 160 + slotLength, 160 + slotLength, cnv, paint);
                    }
                    // The player panel at (12, 332) receives the new values, the old values and
                    // the slot bonus twice, in the positions of the new and old defence.
                    gauge.drawDamagePanel(12, 332, newHp, newAp, playerMaxHp, playerMaxAp, playerHp, playerAp, gauge.calcBonus(slots), gauge.calcBonus(slots), f, cnv, paint);
                    holder.unlockCanvasAndPost(cnv);
                }
                gauge.pause(40 - animSpeed * 5);
            }
            // Machine 3 marks each of the first 14 slots holding 1..40 by adding 100, on a roll
            // above 5 per slot. Steps 55 and 57 and machine 2 take the marks off again.
            if (machine == 3) {
                for (int m = 0; m < 14; m++) {
                    if ((slots[m] > 0) && (slots[m] < 41) && (gauge.nextRandom(10) > 5)) {
                        slots[m] = slots[m] + 100;
                    }
                }
            }
            // Machine 2 removes every mark at once and draws the slot row on a newly locked frame.
            if (machine == 2) {
                for (int m = 0; m < 14; m++) {
                    if (slots[m] > 100) {
                        slots[m] = slots[m] - 100;
                    }
                }
                Canvas cnv = holder.lockCanvas();
                if (cnv != null) {
                    gauge.drawSlots(slots, itemIcons, cnv, paint);
                    holder.unlockCanvasAndPost(cnv);
                }
            }
            // Called with the new values before playerHp and playerAp change, so the field bitmap panel
            // already shows them. A playerHp of 0 returns 99 after a pause.
            drawPauseMenu(1, fieldImage, panels[8], itemIcons, slots, newHp, newAp, playerMaxHp, playerMaxAp, canvas, paint, gauge);
            playerHp = newHp;
            playerAp = newAp;
            mainAction = 81;
            if (newHp == 0) {
                gauge.pause(1000);
                mainAction = 99;
            }
        }
        if (mainAction == 81) {
            // Frees whichever sheet the acting enemy's step stored in itemBitmap.
            itemBitmap.recycle();
            // Stepping back to 59 ends this call, so each call handles one enemy. battle.turnIndex indexes
            // battle.turnOrder, the order drawn in step 58. After the third, the status counters of every
            // slot advance, and step 42 is returned.
            mainAction = 59;
            battle.turnIndex++;
            if (battle.turnIndex >= 3) {
                mainAction = 42;
                for (int m = 0; m < 3; m++) {
                    // A status lapses once battle.statusRounds reaches a threshold that depends on the
                    // battle.monsterIds band: 11..24 need 6, 25..39 need 5, 40..49 need 4 and 50 and up
                    // need 3. The top two bands also raise battle.lapsedStatuses, which the immunity checks in
                    // step 53 read. Values of 10 or below never lapse here. Example: battle.monsterIds 30
                    // with battle.statusRounds starting at 1 lapses after four more rounds.
                    if (battle.status[m] != 0) {
                        battle.statusRounds[m]++;
                        if ((battle.monsterIds[m] > 10) && (battle.monsterIds[m] < 25) && (battle.statusRounds[m] >= 6)) {
                            battle.status[m] = 0;
                        }
                        if ((battle.monsterIds[m] > 24) && (battle.monsterIds[m] < 40) && (battle.statusRounds[m] >= 5)) {
                            battle.status[m] = 0;
                        }
                        if ((battle.monsterIds[m] > 39) && (battle.monsterIds[m] < 50) && (battle.statusRounds[m] >= 4)) {
                            battle.status[m] = 0;
                            battle.lapsedStatuses++;
                        }
                        if ((battle.monsterIds[m] > 49) && (battle.statusRounds[m] >= 3)) {
                            battle.status[m] = 0;
                            battle.lapsedStatuses++;
                        }
                    }
                }
            }
            // If every slot is empty, the battle ends with step 85 even when enemies remain in the
            // turn order.
            if ((battle.monsterIds[0] == 0) && (battle.monsterIds[1] == 0) && (battle.monsterIds[2] == 0)) {
                mainAction = 85;
            }
        }
        // playerHp and playerAp change only in steps 55 and 80; otherwise the input values are returned.
        result[0] = mainAction;
        result[1] = playerHp;
        result[2] = playerAp;
        return result;
    }
}
