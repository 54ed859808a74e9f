/*
 * Draws each menu and message screen of the game onto a caller-supplied Canvas, one public method
 * per screen, with no state kept between calls apart from the item lookup table. Each method takes
 * the values to show as plain ints and the images as Bitmaps or Bitmap arrays, and passes nearly
 * all drawing to the given GaugeDrawer at fixed pixel positions. A few methods first paint a full
 * background straight onto the Canvas. Item names, actions, prices and shop layout come from the
 * ActionTable field, looked up by item id or slot, and nothing here handles input.
 */
package jp.fentavio.aimonsters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

class SceneRenderer {
	/**
	 * Lookup table for item names, actions, prices and shop slot contents and positions, created
	 * once per renderer and shared by every screen that shows items.
	 */
	ActionTable data = new ActionTable();

	/**
	 * Save dialog: the stats panel always shows, then a YES/NO question when p is 0, or a SAVE NOW
	 * line with r dots when p is 1; any other p shows only the panel. Dots step 16 pixels from x
	 * 200, so r = 3 puts them at 200, 216 and 232, and r of 0 or less draws none.
	 */
	public void drawSaveConfirm(int u, int t, int n, int m, int v, int L, int w, int s, int o, int p, int r, Bitmap[] x, Bitmap[] l, Canvas c, Paint m2, GaugeDrawer drawer) {
		drawer.drawBitmap(x[1], 120, 140, c, m2);
		drawer.drawBitmap(x[2], 20, 130, c, m2);
		drawer.drawPanelRow(74, 150, u, t, n, m, v, c, m2);
		drawer.drawText("LEVEL:" + L, 40, 210, c);
		drawer.drawText("EXP:" + w + "/" + s, 72, 228, c);
		drawer.drawText("GOLD:" + o, 56, 246, c);
		if (p == 0) {
			drawer.drawText("SAVE SURE?", 76, 300, c);
			drawer.drawBitmap(l[2], 76, 340, c, m2);
			drawer.drawBitmap(l[2], 76, 390, c, m2);
			drawer.drawText("YES", 132, 352, c);
			drawer.drawText("NO", 140, 402, c);
		}
		if (p == 1) {
			drawer.drawText("SAVE NOW", 72, 320, c);
			for (int s2 = 0; s2 < r; ++s2) {
				drawer.drawText(".", s2 * 16 + 200, 320, c);
			}
		}
	}

	/**
	 * Status screen repeating the stats as labelled current/max pairs, with a single EXIT button
	 * drawn from t2 at y 390 and its label 12 pixels lower.
	 */
	public void drawStatusScreen(int u, int t, int n, int m, int v, int L, int w, int s, int o, Bitmap[] x, Bitmap t2, Canvas c, Paint m2, GaugeDrawer drawer) {
		drawer.drawBitmap(x[1], 120, 140, c, m2);
		drawer.drawBitmap(x[2], 20, 130, c, m2);
		drawer.drawBitmap(t2, 75, 390, c, m2);
		drawer.drawPanelRow(74, 175, u, n, t, m, v, c, m2);
		drawer.drawText("STATE", 116, 148, c);
		drawer.drawText("HP:" + u + "/" + t, 88, 222, c);
		drawer.drawText("AP:" + n + "/" + m, 88, 244, c);
		drawer.drawText("DF:" + v + "%", 88, 266, c);
		drawer.drawText("LEVEL:" + L, 40, 300, c);
		drawer.drawText("EXP:" + w + "/" + s, 72, 322, c);
		drawer.drawText("GOLD:" + o, 56, 344, c);
		drawer.drawText("EXIT", 124, 402, c);
	}

	/**
	 * Result text drawn over the full-screen image ge: the gains line always appears, the level-up
	 * lines only when lu is 1, and the item line only when gt is nonzero, where gt also indexes x
	 * for the item picture.
	 */
	public void drawLevelUpScreen(int et, int go, int lh, int la, int lu, int ix, int gt, Bitmap ge, Bitmap[] x, Canvas c, Paint m, GaugeDrawer drawer) {
		c.drawBitmap(ge, 0, 0, null);
		drawer.drawText("EXP+" + et + " GOLD+" + go, 30, 130, c);
		if (lu == 1) {
			drawer.drawText("LEVEL UP!", 30, 160, c);
			drawer.drawText("HIGH HP+" + lh, 30, 180, c);
			drawer.drawText("HIGH AP+" + la, 30, 200, c);
			if (ix == 1) {
				drawer.drawText("&ITEM SPACE UP!", 30, 220, c);
			}
		}
		if (gt != 0) {
			// Offset that pushes the item line below any level-up lines: 0 when there are none, 70
			// for three lines, 90 when the item space line also shows. With lu = 1 and ix = 1, the
			// text lands at y 260 and the icon at y 248.
			int g = 0;
			if (lu == 1) {
				g = 70;
			}
			if (lu == 1 && ix == 1) {
				g = 90;
			}
			drawer.drawText("ITEM GET!", 30, 170 + g, c);
			drawer.drawBitmap(x[gt], 174, 158 + g, c, m);
		}
	}

	/**
	 * Each value moves its marker 10 pixels right from x 150 on its own row at y 160, 210 or 260,
	 * so a value of 4 puts the marker at x 190. Values are not clamped here.
	 */
	public void drawParameterBars(int u, int n, int v, Bitmap gm, Bitmap bb, Canvas c, Paint m, GaugeDrawer drawer) {
		c.drawBitmap(gm, 0, 0, null);
		drawer.drawBitmap(bb, u * 10 + 150, 160, c, m);
		drawer.drawBitmap(bb, n * 10 + 150, 210, c, m);
		drawer.drawBitmap(bb, v * 10 + 150, 260, c, m);
	}

	/**
	 * Purchase detail: ps is the item id, used both to index x for the icon and to look up the
	 * name, action and price, and o is the player's gold, shown only for comparison. No
	 * affordability check happens here.
	 */
	public void drawBuyDetail(int ps, int o, Bitmap mo, Bitmap t, Bitmap[] x, Canvas c, Paint m, GaugeDrawer drawer) {
		drawer.drawBitmap(mo, 30, 140, c, m);
		drawer.drawBitmap(mo, 20, 130, c, m);
		drawer.drawBitmap(x[ps], 38, 155, c, m);
		drawer.drawText(this.data.getItemName(ps), 91, 166, c);
		drawer.drawText("ACTION:", 29, 216, c);
		drawer.drawText(this.data.getItemAction(ps), 29, 238, c);
		drawer.drawText("COST:" + this.data.getItemPrice(ps), 61, 270, c);
		drawer.drawText("(GOLD:" + o + ")", 45, 290, c);
		drawer.drawBitmap(t, 75, 340, c, m);
		drawer.drawBitmap(t, 75, 390, c, m);
		drawer.drawText("BUY", 131, 352, c);
		drawer.drawText("EXIT", 123, 402, c);
	}

	/**
	 * Shop grid for shop dai: the icon of each slot's item goes at the cell position the table
	 * gives for that slot.
	 */
	public void drawWhatIsBuy(int dai, Bitmap mo, Bitmap t, Bitmap[] x, Canvas c, Paint m, GaugeDrawer drawer) {
		drawer.drawBitmap(mo, 30, 140, c, m);
		drawer.drawText("WHAT IS BUY?", 50, 160, c);
		// Each shop has 20 slots; an item id of 0 means the slot is empty
		for (int slot = 0; slot < 20; slot++) {
			if (this.data.getShopItem(slot, dai) != 0) {
				drawer.drawBitmap(x[this.data.getShopItem(slot, dai)], this.data.getShopCellX(slot), this.data.getShopCellY(slot), c, m);
			}
		}
		drawer.drawBitmap(t, 85, 400, c, m);
		drawer.drawText("EXIT", 136, 412, c);
	}

	/**
	 * Help pages chosen by p from 0 to 3; any other value draws nothing. Each text line is its own
	 * drawText call, so the sentences are split by hand into lines of about 18 characters, even
	 * mid-word.
	 */
	public void drawHelpPage(int p, Bitmap[] x, Bitmap[] l, Canvas c, Paint m, GaugeDrawer drawer) {
		if (p == 0) {
			drawer.drawBitmap(x[7], 0, 0, c, m);
			drawer.drawBitmap(x[4], 16, 50, c, m);
			drawer.drawText("(FIELD SCENE)", 16, 20, c);
			drawer.drawText("  ---TOUCH HP&AP R", 16, 60, c);
			drawer.drawText("     ECOVER.", 16, 80, c);
			drawer.drawText(" MENU>ITEMSET---IT", 16, 120, c);
			drawer.drawText("EM IS SET TO THE U", 16, 140, c);
			drawer.drawText("PPER FRAME,IT CAN ", 16, 160, c);
			drawer.drawText("USE IT BY BATTTE.", 16, 180, c);
			drawer.drawText(" MENU>ITEMSET>ITEM", 16, 220, c);
			drawer.drawText("LONGPUSH---ITEM US", 16, 240, c);
			drawer.drawText("E OR THROW.", 16, 260, c);
			drawer.drawText("NEXT", 128, 432, c);
		}
		if (p == 1) {
			drawer.drawBitmap(x[7], 0, 0, c, m);
			drawer.drawText("(BATTLE SCENE)", 16, 20, c);
			drawer.drawText(" BLUE&YELLOW ITEM-", 16, 60, c);
			drawer.drawText("--BATTLE DRAGGING ", 16, 80, c);
			drawer.drawText("TO MONSTER.", 16, 100, c);
			drawer.drawText(" GREEN ITEM---RECO", 16, 140, c);
			drawer.drawText("VER DRAGGING TO MY", 16, 160, c);
			drawer.drawText("METER.", 16, 180, c);
			drawer.drawText(" ESC---BATTLE ESCA", 16, 220, c);
			drawer.drawText("PE.", 16, 240, c);
			drawer.drawText(" =---BATTLE CANSEL", 16, 280, c);
			drawer.drawText(".", 16, 300, c);
			drawer.drawText(" MONSTER PUSH---MO", 16, 340, c);
			drawer.drawText("NSTER STATE.", 16, 360, c);
			drawer.drawText("NEXT", 128, 432, c);
		}
		if (p == 2) {
			drawer.drawBitmap(x[7], 0, 0, c, m);
			drawer.drawText("(ATTACK ITEM)", 16, 20, c);
			// Icon rows step 42 pixels from x 14. The l indexes jump between categories (2-8,
			// 9-13, 21-22 and 23-29 for attack, 14-20 for defense, 30-34 for recovery, 40 then
			// 35-39 for extra), so l must hold at least 41 images.
			for (int i = 0; i < 7; i++) {
				drawer.drawBitmap(l[i + 2], i * 42 + 14, 40, c, m);
			}
			for (int i = 0; i < 5; i++) {
				drawer.drawBitmap(l[i + 9], i * 42 + 14, 82, c, m);
			}
			for (int i = 0; i < 2; i++) {
				// l[21] and l[22] finish the second attack row, starting at x 224 just after the
				// five icons at x 14 to 182.
				drawer.drawBitmap(l[i + 21], i * 42 + 224, 82, c, m);
			}
			for (int s = 0; s < 7; s++) {
				drawer.drawBitmap(l[s + 23], s * 42 + 14, 124, c, m);
			}
			drawer.drawText("(DEFENSE ITEM)", 16, 180, c);
			for (int d = 0; d < 7; d++) {
				drawer.drawBitmap(l[d + 14], d * 42 + 14, 200, c, m);
			}
			drawer.drawText("(RECOVER ITEM)", 16, 260, c);
			for (int e = 0; e < 5; e++) {
				drawer.drawBitmap(l[e + 30], e * 42 + 14, 280, c, m);
			}
			drawer.drawText("(EXTRA ITEM)", 16, 340, c);
			// l[40] takes the first cell, which moves the other five extra items one cell right so
			// they start at x 56.
			drawer.drawBitmap(l[40], 14, 360, c, m);
			for (int t2 = 0; t2 < 5; t2++) {
				drawer.drawBitmap(l[t2 + 35], t2 * 42 + 56, 360, c, m);
			}
			drawer.drawText("NEXT", 128, 432, c);
		}
		// Last page, which ends with EXIT instead of NEXT.
		if (p == 3) {
			drawer.drawBitmap(x[7], 0, 0, c, m);
			drawer.drawText("   USE MATERIAL", 16, 20, c);
			drawer.drawText("-JUNKIE JUNK SHOP", 16, 50, c);
			drawer.drawText("-PIPOYA", 16, 70, c);
			drawer.drawText("-TAKUMI.NET", 16, 90, c);
			drawer.drawText("-MAOUDAMASHII", 16, 110, c);
			drawer.drawText("    PROGRAMMER", 16, 180, c);
			drawer.drawText("-TKAPPLI", 16, 210, c);
			drawer.drawText("  APPLI VERSION", 16, 280, c);
			drawer.drawText("-1.0.0", 16, 310, c);
			drawer.drawText("-2015.1.12:UPDATE", 16, 330, c);
			drawer.drawText("EXIT", 128, 432, c);
		}
	}

	/**
	 * Six menu labels on 50-pixel steps matching the rows of frame t, each roughly centred around
	 * x 190.
	 */
	public void drawMainMenu(Bitmap t, Canvas c, Paint m, GaugeDrawer drawer) {
		drawer.drawBitmap(t, 120, 140, c, m);
		drawer.drawText("STATE", 172, 162, c);
		drawer.drawText("ITEM SET", 148, 212, c);
		drawer.drawText("TARGET", 162, 262, c);
		drawer.drawText("SAVE", 178, 312, c);
		drawer.drawText("OPTION", 162, 362, c);
		drawer.drawText("EXIT", 178, 412, c);
	}

	/**
	 * Menu for inventory slot s: i holds item ids, and i[s] picks the name, the action and which
	 * buttons are dimmed. A dimmed button is l[3] drawn at alpha 150 over the normal one. Alpha is
	 * set back to 255 afterwards because the Paint m is shared with the later draws.
	 */
	public void drawUseItemMenu(int[] i, int s, Bitmap[] x, Bitmap[] l, Bitmap g, Canvas c, Paint m, GaugeDrawer drawer) {
		drawer.drawBitmap(x[2], 25, 140, c, m);
		drawer.drawBitmap(g, 43, 165, c, m);
		drawer.drawText(this.data.getItemName(i[s]), 96, 176, c);
		drawer.drawText("ACTION:", 34, 226, c);
		drawer.drawText(this.data.getItemAction(i[s]), 34, 248, c);
		drawer.drawBitmap(l[2], 80, 300, c, m);
		drawer.drawBitmap(l[2], 80, 350, c, m);
		drawer.drawBitmap(l[2], 80, 400, c, m);
		drawer.drawText("USE", 136, 312, c);
		drawer.drawText("THROW", 120, 362, c);
		drawer.drawText("EXIT", 128, 412, c);
		// Item id 1 gets its THROW button dimmed.
		if (i[s] == 1) {
			m.setAlpha(150);
			drawer.drawBitmap(l[3], 80, 350, c, m);
			m.setAlpha(255);
		}
		// Only ids 30 to 34 keep USE active; for example, id 29 or 35 dims it.
		if (i[s] < 30 || i[s] > 34) {
			m.setAlpha(150);
			drawer.drawBitmap(l[3], 80, 300, c, m);
			m.setAlpha(255);
		}
	}

	/**
	 * Target list: x[5] always fills the first cell, and x[6] is drawn over each of the eight
	 * cells whose ms entry is nonzero, cell 0 included, so ms needs at least eight entries.
	 */
	public void drawTargetMonsterMenu(int[] ms, Bitmap[] x, Bitmap[] l, Canvas c, Paint m, GaugeDrawer drawer) {
		drawer.drawBitmap(l[1], 120, 140, c, m);
		drawer.drawBitmap(l[2], 20, 130, c, m);
		drawer.drawBitmap(x[2], 75, 390, c, m);
		drawer.drawText("TARGET MONSTER", 44, 148, c);
		drawer.drawText("EXIT", 124, 402, c);
		drawer.drawBitmap(x[5], 54, 176, c, m);
		// Cell positions for a three-column grid 70 pixels apart each way; the last two entries
		// form a third row that has only two cells.
		final int[] mx = { 54, 124, 194, 54, 124, 194, 54, 124 };
		final int[] my = { 176, 176, 176, 246, 246, 246, 316, 316 };
		for (int i = 0; i < 8; ++i) {
			if (ms[i] != 0) {
				drawer.drawBitmap(x[6], mx[i], my[i], c, m);
			}
		}
	}

	/**
	 * Title screen: the canvas is cleared to black first, so nothing of the previous frame shows
	 * where x[0] leaves gaps. Then five button frames are drawn 50 pixels apart from y 110, each
	 * with its label 12 pixels below the frame top.
	 */
	public void drawTitleScreen(Bitmap[] x, Canvas c, Paint m, GaugeDrawer drawer) {
		c.drawColor(Color.BLACK);
		drawer.drawBitmap(x[0], 0, 0, c, m);
		drawer.drawBitmap(x[1], 65, 420, c, m);
		drawer.drawBitmap(x[12], 35, 360, c, m);
		for (int i = 0; i < 5; i++) {
			drawer.drawBitmap(x[2], 80, i * 50 + 110, c, m);
		}
		drawer.drawText("START", 120, 122, c);
		drawer.drawText("CONTINUE", 98, 172, c);
		drawer.drawText("MANUAL", 114, 222, c);
		drawer.drawText("SCREEN", 114, 272, c);
		drawer.drawText("END", 136, 322, c);
	}

	/**
	 * Message banner from y 320 with MORE and EXIT sharing the bottom row.
	 */
	public void drawClearMessage(Bitmap b, Canvas c, Paint m, GaugeDrawer drawer) {
		drawer.drawBitmap(b, 0, 320, c, m);
		drawer.drawText("YOU ARE GREAT!!", 14, 336, c);
		drawer.drawText("TARGET MONSTER ALL", 14, 356, c);
		drawer.drawText("CLEAR!!", 14, 376, c);
		drawer.drawText("MORE", 55, 432, c);
		drawer.drawText("EXIT", 205, 432, c);
	}

	/**
	 * Option screen with three setting rows, each with L and H ends at x 132 and 254. Only the
	 * labels are drawn here, and nothing marks the current setting.
	 */
	public void drawOptionMenu(Bitmap[] x, Canvas c, Paint m, GaugeDrawer drawer) {
		drawer.drawBitmap(x[1], 120, 140, c, m);
		drawer.drawBitmap(x[3], 0, 100, c, m);
		drawer.drawText("OPTION", 94, 116, c);
		drawer.drawText("FEELD", 20, 162, c);
		drawer.drawText("SPEED", 20, 181, c);
		drawer.drawText("L", 132, 172, c);
		drawer.drawText("H", 254, 172, c);
		drawer.drawText("BATTLE", 20, 212, c);
		drawer.drawText("SPEED", 20, 231, c);
		drawer.drawText("L", 132, 222, c);
		drawer.drawText("H", 254, 222, c);
		drawer.drawText("VOLUME", 20, 272, c);
		drawer.drawText("L", 132, 272, c);
		drawer.drawText("H", 254, 272, c);
		drawer.drawText("TITLE", 104, 352, c);
		drawer.drawText("EXIT", 112, 402, c);
	}
}
