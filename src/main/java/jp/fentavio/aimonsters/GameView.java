/*
 * Runs a touch-driven tile-map role-playing game on a SurfaceView from one background thread. The
 * constructor starts the thread, run plays the title track and enters gameLoop, and gameLoop is a
 * state machine keyed on the int field state. Each state block draws frames with lockCanvas and
 * unlockCanvasAndPost, then polls touchX, touchY and touching, which onTouchEvent writes from the
 * UI thread. Layout uses a 320-unit-wide virtual grid that toScreen converts to pixels. Helpers
 * draw onto the shared canvas field, battle turns go to BattleScene.playBattleTurn, and progress
 * is saved and loaded through SharedPreferences.
 */
package jp.fentavio.aimonsters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Implements Runnable so the constructor can hand itself to the game thread. All game state lives
 * in package-private fields shared by gameLoop, the drawing helpers and onTouchEvent.
 */
class GameView extends SurfaceView implements Runnable {

	/**
	 * Row of the 40x40 walking-sprite sheet picBitmaps[10]: 0 up, 1 right, 2 down, 3 left. This
	 * matches the direction-pad handlers and the sprite-only moves 5 to 8.
	 */
	int facing;
	/**
	 * Off-screen RGB_565 buffers sized in real pixels in state 8. mapCanvasBitmap holds the
	 * visible 10x10-tile map, and mapBackBitmap is a snapshot of it taken before each step so
	 * scrolling can shift the old picture. screenBitmap (320x480 virtual) holds a backdrop
	 * prepared by showScreen. itemGetBitmap is replaced by menus.loadEffect at a heal point and is
	 * passed to the battle code.
	 */
	Bitmap mapCanvasBitmap, itemGetBitmap, mapBackBitmap, screenBitmap,
			tileBitmap;
	/**
	 * Shared drawing target, reassigned by every lockCanvas and by new Canvas(bitmap) in
	 * drawMapView, renderMapTiles and showScreen. drawBackground, drawInventory and similar
	 * helpers draw on whatever it holds at that moment, so they must run after the intended canvas
	 * has been set.
	 */
	Canvas canvas;
	/**
	 * Current scene of gameLoop. Values handled here: 1 init, 2 title, 3 new game, 4 load, 5 store
	 * page, 6 help, 8 asset loading, 10 field, 11 area change, 13 heal point, 16 to 18 shop, 20 to
	 * 34 field menu screens, 40 to 48 battle setup and input, 85 victory, 89 game clear, 99 a
	 * message before the title. Other values are passed to and returned by battle.playBattleTurn.
	 */
	int state;
	/**
	 * Pixels per virtual unit: the shorter side of the surface divided by 320.
	 */
	float scale;
	final MainActivity activity;
	/**
	 * Distance in virtual units that the map or sprite has moved so far within the current tile
	 * step. drawMapView and the sprite offsets in state 10 read it.
	 */
	int stepOffset;
	GaugeDrawer menus;
	Bitmap mapTiles;
	/**
	 * Tile index per world cell, indexed [x][y]. loadMap fills only the first 50x50 cells, and
	 * field code checks world coordinates against 0..49 before indexing.
	 */
	byte mapData[][];
	/**
	 * Arrays indexed by the number in their drawable name (pic0.., img0.., item1..item41), so
	 * itemBitmaps[n] is the icon for inventory value n. Index 0 of itemBitmaps stays null because
	 * value 0 means an empty slot.
	 */
	Bitmap imageBitmaps[], picBitmaps[], itemBitmaps[];
	ActionTable actionTable;
	BattleScene battle;
	SceneRenderer hud;
	BattleState battleState;

	Paint paint;
	/**
	 * State that state 5 returns to after opening the store page.
	 */
	int nextScene;

	SoundPool soundPool;

	/**
	 * SoundPool ids for se0..se10, loaded in state 8 and played with the volume for volumeLevel.
	 */
	int[] soundIds;
	/**
	 * Player statistics written by the save block. exper is the experience needed for the next
	 * level. moveSpeed, animSpeed and volumeLevel are option levels clamped to 0..8. mapX and mapY
	 * are the world tile shown at the top-left of the view.
	 */
	int exp, gold, mapX, mapY, hp, ap, area, maxHp, maxAp, exper,
			moveSpeed, animSpeed, volumeLevel;
	/**
	 * Nine volume factors indexed by volumeLevel 0..8, used for the music player and for sound
	 * effects.
	 */
	float[] volumes;
	/**
	 * Player's cell within the 10x10 view. The world position is mapX + playerTileX and mapY +
	 * playerTileY. Normally the view scrolls and keeps the player on cell 5; near map edges these
	 * values change instead.
	 */
	int playerTileX, playerTileY;
	/**
	 * Four-step walk cycle indexed by animFrame. frameX picks sheet column 0, 1, 2, 1, and frameY
	 * lifts the sprite by 0 or 1 unit for a bob.
	 */
	int[] frameX, frameY;

	Bitmap monsterBitmap, messageBitmaps[];
	/**
	 * Touch state read by the game thread. touching is 1 between ACTION_DOWN and ACTION_UP.
	 * Screens set touchLatch to 1 on entry and clear it only once the finger is up, so the press
	 * that opened a screen does not also press a button on it. dragItem and dragFrom hold an item
	 * lifted from inventory and the slot it came from.
	 */
	int dragItem, dragFrom, touchX, touchY, touching, touchLatch,
			selectedItem, pendingItem, refreshFlag, panelOffset, shopIndex;
	Bitmap[][] monsterFrames;
	Bitmap[] monsterSprites;
	/**
	 * xPos2 and yPos2 are the virtual positions of the three battle monsters. inventory holds item
	 * ids: slots 0..13 are battle slots, 14..62 are the bag, and 41 marks a battle slot not yet
	 * unlocked. goldDrops holds each monster's gold for the current battle.
	 */
	int[] xPos2, yPos2, inventory, goldDrops;
	/**
	 * rareCounts counts battles per area toward a rare encounter. bossDefeated holds 0 or 1 per
	 * boss, indexed by bossTrigger - 1.
	 */
	int[] rareCounts, bossDefeated;
	/**
	 * encounters counts steps toward a random battle, which starts at 30; it is reset to a random
	 * negative value so the gap varies. bossTrigger is 1..3 while a boss fight is pending. moveDir
	 * is the move to animate: 0 none, 1..4 scroll up, right, down, left, and 5..8 move only the
	 * sprite in the same directions. lastDrop keeps a rare monster's id for the drop lottery.
	 */
	int kingDefeated, encounters, level, animFrame, bossTrigger, lastDrop,
			selectedSlot, moveDir, gameCleared;

	/**
	 * Creates the helper objects and every array, locks the activity to portrait, and starts the
	 * game thread last. The thread enters run at once, so every field it reads must be assigned
	 * before start is called.
	 */
	public GameView(MainActivity m, Context context) {
		super(context);
		activity = m;
		paint = new Paint();
		canvas = new Canvas();
		menus = new GaugeDrawer();
		actionTable = new ActionTable();
		battle = new BattleScene();
		hud = new SceneRenderer();
		battleState = new BattleState();
		state = 1;
		mapData = new byte[100][100];
		imageBitmaps = new Bitmap[10];
		picBitmaps = new Bitmap[14];
		itemBitmaps = new Bitmap[45];
		messageBitmaps = new Bitmap[5];
		monsterFrames = new Bitmap[3][3];
		monsterSprites = new Bitmap[3];
		frameX = new int[] { 0, 1, 2, 1 };
		frameY = new int[] { 0, 1, 0, 1 };
		moveDir = 0;
		inventory = new int[65];

		rareCounts = new int[10];
		bossDefeated = new int[12];
		goldDrops = new int[3];
		// Default layout: slot 0 top left, slot 1 top right, slot 2 centred below. State 41 moves
		// slot 0 when that monster is large.
		xPos2 = new int[] { 0, 160, 80 };
		yPos2 = new int[] { 10, 10, 150 };
		refreshFlag = 0;

		soundIds = new int[11];
		volumes = new float[] { 0.0f, 0.1f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.9f,
				1.0f };

		m.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Cleared before the thread starts so gameLoop does not see a stale exit request and quit
		// in its first pass.
		m.exitRequested = 0;
		m.gameThread = new Thread(this);
		m.gameThread.start();

	}

	// 空きスロットにアイテムを入れる(14番以降を優先)
	private void addItem(int itemId) {

		// Puts itemId into the first empty bag slot 14..62 and falls back to the first empty
		// battle slot 0..13. If every slot from 0 to 62 is full, the item is dropped silently. The
		// shop and drop code check for a free slot before calling. Example: if slot 14 holds an
		// item and 15 is 0, the item goes to 15.
		boolean flag = false;
		for (int i = 14; i < 63; i++) {
			if (inventory[i] == 0) {
				inventory[i] = itemId;
				flag = true;
				break;
			}

		}

		// A locked battle slot holds 41, not 0, so this fallback fills only unlocked slots.
		if (flag == false) {
			for (int i = 0; i < 14; i++) {
				if (inventory[i] == 0) {
					inventory[i] = itemId;
					break;
				}
			}
		}

	}

	/**
	 * Outer scene loop. Each pass tests the state blocks in source order, so a block that sets a
	 * later state lets that block run in the same pass. For example, a new game goes 3 to 8 to 10
	 * at once, while a jump back to an earlier block, such as 4 falling back to 3, takes effect on
	 * the next pass. Input screens spin in inner loops paced by menus.pause, and most of them
	 * break out when activity.exitRequested becomes 1.
	 */
	public void gameLoop() {

		boolean exitFlag = false;
		// 1 requests the screen-setting toggle and restart at the end of the method; 2 just
		// finishes the activity.
		int exitMode = 0;

		// ゲーム状態の大枠
		while (!exitFlag) {

			// アプリ 初期化処理 開始
			if (state == 1) {

				// Title images pic0..pic12 are looked up by name, so resource order follows the
				// file names.
				Resources res = getContext().getResources();
				for (int i = 0; i < 13; i++) {
					int resId = getResources().getIdentifier(
							"pic" + Integer.toString(i), "drawable",
							activity.getPackageName());
					picBitmaps[i] = BitmapFactory.decodeResource(res, resId);
				}

				// Item icons item1..item41. Index 0 is skipped because inventory value 0 means an
				// empty slot.
				for (int i = 1; i < 42; i++) {
					int resId = getResources().getIdentifier(
							"item" + Integer.toString(i), "drawable",
							activity.getPackageName());
					itemBitmaps[i] = BitmapFactory.decodeResource(res, resId);
				}

				// SurfaceViewが使えるまで繰り返す
				while (true) {
					canvas = getHolder().lockCanvas();
					if (canvas == null) {
						menus.pause(10);
					} else {
						int w = canvas.getWidth();
						int h = canvas.getHeight();
						if (h > w) {
							scale = w / 320.0f;
						} else {
							scale = h / 320.0f;
						}

						getHolder().unlockCanvasAndPost(canvas);
						break;
					}
				}
				// Passes the measured scale and two title images to menus. It has to follow the
				// surface wait because scale is known only then.
				menus.configure(scale, picBitmaps[8], picBitmaps[11]);

				battleState.reset();

				state = 2;
			}
			// アプリ 初期化処理 終了

			// アプリ メニュー画面(スタート画面)処理 開始
			if (state == 2) {
				// Starts the title track again; playMusic releases the player that run had already
				// started.
				playMusic(0);

				boolean loop = false;

				// Set here so a touch still held from the previous screen is ignored. The buttons
				// below are 160 units wide and 40 tall at 50-unit spacing: new game, continue,
				// help, screen-setting restart, quit, and a wider store-page button.
				touchLatch = 1;
				while (loop == false) {
					canvas = getHolder().lockCanvas();
					if (canvas != null) {
						hud.drawTitleScreen(picBitmaps, canvas, paint, menus);
						getHolder().unlockCanvasAndPost(canvas);
					}

					if (touching == 0) {
						touchLatch = 0;
					}
					if (touching == 1 && touchLatch == 0) {

						if (touchX > toScreen(80) && touchX < toScreen(240)
								&& touchY > toScreen(110)
								&& touchY < toScreen(150)) {
							loop = true;
							state = 3;
						}
						if (touchX > toScreen(80) && touchX < toScreen(240)
								&& touchY > toScreen(160)
								&& touchY < toScreen(200)) {
							loop = true;
							state = 4;
						}

						if (touchX > toScreen(80) && touchX < toScreen(240)
								&& touchY > toScreen(210)
								&& touchY < toScreen(250)) {
							loop = true;
							state = 6;
						}

						if (touchX > toScreen(80) && touchX < toScreen(240)
								&& touchY > toScreen(260)
								&& touchY < toScreen(300)) {
							loop = true;
							exitFlag = true;
							exitMode = 1;
						}

						if (touchX > toScreen(80) && touchX < toScreen(240)
								&& touchY > toScreen(310)
								&& touchY < toScreen(350)) {
							loop = true;
							exitFlag = true;
							exitMode = 2;
						}

						if (touchX > toScreen(35) && touchX < toScreen(285)
								&& touchY > toScreen(360)
								&& touchY < toScreen(410)) {
							loop = true;
							state = 5;
							nextScene = 2;
						}
					}

					// An exit request leaves state at 2; the check at the end of the pass then
					// ends gameLoop.
					if (activity.exitRequested == 1) {
						break;
					}

					menus.pause(10);
				}

			}
			// アプリ メニュー画面(スタート画面)処理 終了

			// NEWゲーム (パラメータ初期化) 開始
			if (state == 3) {
				// Fresh stats for a new game. mapX 35 and mapY 6, with the player on view cell
				// (5,5), put the player on world tile (40,11).
				clearScreen();
				animFrame = 0;
				facing = 2;
				hp = 100;
				ap = 10;
				maxHp = 100;
				maxAp = 10;
				level = 1;
				exp = 0;
				exper = 100;
				gold = 0;
				moveSpeed = 4;
				animSpeed = 4;
				volumeLevel = 4;
				mapX = 5 * 7;
				mapY = 1 * 6;
				playerTileX = 5;
				playerTileY = 5;
				area = 0;

				for (int i = 0; i < 6; i++) {
					bossDefeated[i] = 0;
				}
				// Starts below zero by menus.nextRandom(20), so the first random battle needs a
				// varying number of steps beyond 30.
				encounters = 0 - menus.nextRandom(20);

				for (int i = 0; i < 10; i++) {
					// Each area's rare counter starts at nextRandom(3) + 3, so fewer battles
					// remain before it reaches 10.
					rareCounts[i] = menus.nextRandom(3) + 3;
				}
				kingDefeated = 0;
				// Slot 0 gets item 1, which the use menu refuses to discard. Slots 1..62 are then
				// cleared.
				inventory[0] = 1;
				for (int i = 1; i < 63; i++) {
					inventory[i] = 0;
				}

				// Battle slots 7..13 start locked with 41. A victory that reaches level 5, 10, 15,
				// 20, 30, 40 or 50 clears one of them.
				for (int i = 7; i < 14; i++) {
					inventory[i] = 41;
				}

				// Loads area 0 tiles. mapCanvasBitmap is created by state 8, which runs later in
				// this same pass and renders the view.
				loadMap(0);
				state = 8;

			}
			// NEWゲーム (パラメータ初期化) 終了

			// データつづきから 開始
			if (state == 4) {
				clearScreen();

				// Reads the keys the save block writes. "load" is 1 only after a save has been
				// committed; otherwise a new game starts instead.
				SharedPreferences pref = activity.getSharedPreferences("pref-s",
						Context.MODE_PRIVATE);
				boolean isLoad = pref.getInt("load", 0) == 1;

				if (isLoad) {
					animFrame = pref.getInt("pt", 0);
					facing = pref.getInt("ch", 0);
					hp = pref.getInt("hp", 0);
					ap = pref.getInt("ap", 0);
					maxHp = pref.getInt("hhp", 0);
					maxAp = pref.getInt("hap", 0);
					level = pref.getInt("lv", 0);
					exp = pref.getInt("exp", 0);
					exper = pref.getInt("expup", 0);
					gold = pref.getInt("gold", 0);
					moveSpeed = pref.getInt("spd", 0);
					animSpeed = pref.getInt("spd2", 0);
					volumeLevel = pref.getInt("vol", 0);
					mapX = pref.getInt("mx", 0);
					mapY = pref.getInt("my", 0);
					playerTileX = pref.getInt("chx", 0);
					playerTileY = pref.getInt("chy", 0);
					area = pref.getInt("area", 0);
					encounters = pref.getInt("encount", 0);

					for (int i = 0; i < 10; i++) {
						rareCounts[i] = pref.getInt("rarecount" + i, 0);
					}
					for (int i = 0; i < 12; i++) {
						bossDefeated[i] = pref.getInt("boss" + i, 0);
					}
					kingDefeated = pref.getInt("king", 0);
					gameCleared = pref.getInt("clear", 0);
					for (int i = 0; i < 63; i++) {
						inventory[i] = pref.getInt("item" + i, 0);
					}
					// Loads the saved area's tiles so state 8 can render the view at the saved
					// offsets.
					loadMap(area);

				}

				// State 3 sits above this block, so the fallback to a new game runs on the next
				// pass.
				state = 8;
				if (!isLoad)
					state = 3;
			}
			// データつづきから 終了

			// このゲームを評価
			if (state == 5) {
				String u = "https://play.google.com/store/apps/details?id=com.example.game";
				// Opens the store page with ACTION_VIEW, then returns to nextScene: 2 when called
				// from the title, 89 from the clear screen.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
				activity.startActivity(i);

				state = nextScene;

			}

			// やりかた
			if (state == 6) {
				// Shows four help pages in turn, each waiting for the button at y 420..460.
				// Setting state to 2 inside the loop makes the title follow once the pages end.
				for (int t = 0; t < 4; t++) {
					boolean loop = false;

					touchLatch = 1;

					while (loop == false) {

						canvas = getHolder().lockCanvas();
						if (canvas != null) {
							hud.drawHelpPage(t, picBitmaps, itemBitmaps,
									canvas, paint, menus);
							getHolder().unlockCanvasAndPost(canvas);
						}

						if (touching == 0) {
							touchLatch = 0;
						}

						if (touching == 1 && touchLatch == 0) {
							if (touchX > toScreen(80) && touchX < toScreen(240)
									&& touchY > toScreen(420)
									&& touchY < toScreen(460)) {
								loop = true;
							}

						}
						state = 2;
						if (activity.exitRequested == 1) {
							break;
						}
						menus.pause(10);

					}

				}

			}

			// Field assets: ten img panels, five message images and eleven sound effects. Any
			// earlier SoundPool is released before a new one with up to five streams is created.
			if (state == 8) {

				Resources res = getContext().getResources();
				for (int i = 0; i < 10; i++) {
					int resId = getResources().getIdentifier(
							"img" + Integer.toString(i), "drawable",
							activity.getPackageName());
					imageBitmaps[i] = BitmapFactory.decodeResource(res, resId);
				}

				for (int i = 0; i < 5; i++) {
					int resId = getResources().getIdentifier(
							"message" + Integer.toString(i), "drawable",
							activity.getPackageName());
					messageBitmaps[i] = BitmapFactory.decodeResource(res, resId);
				}

				if (soundPool != null) soundPool.release();
				soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

				for (int i = 0; i < 11; i++) {
					int resId = getResources().getIdentifier(
							"se" + Integer.toString(i), "raw",
							activity.getPackageName());
					soundIds[i] = soundPool.load(getContext(), resId, 1);
				}

				// Buffers are sized in real pixels through toScreen. screenBitmap covers the full
				// 320x480 virtual layout, and itemGetBitmap is 1000x200.
				mapCanvasBitmap = Bitmap.createBitmap(toScreen(320),
						toScreen(320), Bitmap.Config.RGB_565);
				mapBackBitmap = Bitmap.createBitmap(toScreen(320),
						toScreen(320), Bitmap.Config.RGB_565);
				screenBitmap = Bitmap.createBitmap(toScreen(320),
						toScreen(480), Bitmap.Config.RGB_565);
				itemGetBitmap = Bitmap.createBitmap(toScreen(1000),
						toScreen(200), Bitmap.Config.RGB_565);

				// Draws the first full view; later steps only shift it.
				renderMapTiles(mapX, mapY);

				// Stops the title track and starts the looping field track.
				activity.player.stop();
				playMusic(1);
				state = 10;
			}

			if (state == 10) { // マップをあるいているとき（ゲーム シーン）
				boolean loop = false;

				// 1歩あたりの描画回数と、1回あたりの移動量
				int[] speedSteps = new int[] { 32, 16, 16, 8, 8, 4, 4, 2, 1 };
				// Frames per step times units per frame is 32 for every speed, so each step moves
				// exactly one 32-unit tile. Example: moveSpeed 4 draws 8 frames of 4 units, and
				// moveSpeed 8 jumps in a single frame.
				int[] spdn = new int[] { 1, 2, 2, 4, 4, 8, 8, 16, 32 };

				int spd = speedSteps[moveSpeed];

				// Each pass first animates the move decided in the previous pass, using moveDir
				// and the already-updated mapX/mapY. It then reads the direction pad and settles
				// the next move through the edge, blocking, boss, door, shop and encounter checks.
				while (loop == false) {

					// 前の座標を保存
					int pastX = mapX;
					int pastY = mapY;

					stepOffset = spdn[moveSpeed];
					try {
						// Snapshot of the current view, which drawMapView shifts by the growing
						// stepOffset each frame. On OutOfMemoryError the copy is retried once
						// after requesting garbage collection.
						mapBackBitmap = mapCanvasBitmap.copy(
								Bitmap.Config.RGB_565, true);
					} catch (OutOfMemoryError e) {
						System.gc();
						mapBackBitmap = mapCanvasBitmap.copy(
								Bitmap.Config.RGB_565, true);
					}

					// Only passes that actually move count toward an encounter.
					if (moveDir != 0) {
						encounters++;
					}

					// Sprite position for a scroll or for no move. For moves 5..8 it is replaced
					// below by a position that trails the new cell by the distance still to go.
					int xPos = playerTileX * 32;
					int yPos = playerTileY * 32;

					for (int i = 0; i < spd; i++) {
						drawMapView(mapX, mapY);

						// Example for move 6: playerTileX is already 6, so with stepOffset 4, xPos
						// = 192 - 32 + 4 = 164. It reaches 192 on the last frame, when stepOffset
						// is 32.
						if (moveDir == 5) {
							yPos = playerTileY * 32 + 32 - stepOffset;
							facing = 0;
							touchLatch = 0;
						}

						if (moveDir == 6) {
							xPos = playerTileX * 32 - 32 + stepOffset;
							facing = 1;
							touchLatch = 0;
						}

						if (moveDir == 7) {
							yPos = playerTileY * 32 - 32 + stepOffset;
							facing = 2;
							touchLatch = 0;
						}
						if (moveDir == 8) {
							xPos = playerTileX * 32 + 32 - stepOffset;
							facing = 3;
							touchLatch = 0;
						}

						canvas = getHolder().lockCanvas();
						if (canvas != null) {
							drawBackground();

							// Clips to the map area so the sprite does not draw over the control
							// panel below y 320.
							canvas.clipRect(0, 0, toScreen(320),
									toScreen(320));

							// Cuts a 40x40 cell from the sprite sheet, with the column chosen by
							// walk frame and the row by facing. It is drawn 4 units left and 8
							// units up from the tile, plus the bob, so the figure stands on its
							// tile.
							menus.drawBitmapRegion(picBitmaps[10],
									xPos - 4, yPos - frameY[animFrame] - 8,
									frameX[animFrame] * 40, facing * 40,
									40,
									40, canvas);

							getHolder().unlockCanvasAndPost(canvas);

						}
						stepOffset += spdn[moveSpeed];
						// Scroll moves 1..4 skip the extra 10 ms per frame, so scrolling runs
						// faster than idling or sprite-only walking.
						if (moveDir == 0 || moveDir > 4) {
							menus.pause(10);
						}
						menus.pause(1);

					}
					// Advances the walk frame once per pass, whether or not the player moved.
					animFrame++;
					if (animFrame > 3) {
						animFrame = 0;
					}

					// 画面遷移
					if (mapX + playerTileX < 0
							|| (mapX + playerTileX > 49 && moveDir == 6)
							|| mapY + playerTileY < 0
							|| (mapY + playerTileY > 49 && moveDir == 7)) {

						// The player has walked off the 50x50 map: a world coordinate below 0, or
						// past 49 on a sprite-only right or down move. Scrolling stops at mapX or
						// mapY 40. State 11 picks the destination area.
						state = 11;
						loop = true;

					}

					// The move just animated is finished; only the pad below can set a new one.
					moveDir = 0;

					if (touching == 0) {
						touchLatch = 0;
					}

					// loop == false skips the pad once a transition has been found. The pad
					// buttons change mapX or mapY at once as a trial scroll, which the checks
					// below may undo before it is drawn.
					if (touching == 1 && touchLatch == 0 && loop == false) {

						if (touchX > toScreen(136)
								&& touchX < toScreen(176)
								&& touchY > toScreen(335)
								&& touchY < toScreen(376)) {
							mapY--;
							facing = 0;
							moveDir = 1;
						}
						if (touchX > toScreen(176)
								&& touchX < toScreen(217)
								&& touchY > toScreen(376)
								&& touchY < toScreen(415)) {
							mapX++;
							facing = 1;
							moveDir = 2;
						}
						if (touchX > toScreen(136)
								&& touchX < toScreen(176)
								&& touchY > toScreen(415)
								&& touchY < toScreen(457)) {
							mapY++;
							facing = 2;
							moveDir = 3;
						}

						if (touchX > toScreen(95)
								&& touchX < toScreen(136)
								&& touchY > toScreen(376)
								&& touchY < toScreen(415)) {
							mapX--;
							facing = 3;
							moveDir = 4;
						}

						// The menu button opens the field menu.
						if (touchX > toScreen(225)
								&& touchX < toScreen(304)
								&& touchY > toScreen(335)
								&& touchY < toScreen(374)) {

							state = 20;
							loop = true;

						}

					}

					// Stepping onto an undefeated boss's tile in area 1, 2 or 3 cancels the move
					// and goes to state 40. There, bossTrigger > 0 bypasses the level-based
					// encounter skip.
					bossTrigger = 0;
					if (area == 1 && mapX + playerTileX == 21
							&& mapY + playerTileY == 3
							&& bossDefeated[0] == 0) {
						bossTrigger = 1;
					}
					if (area == 2 && mapX + playerTileX == 9
							&& mapY + playerTileY == 45
							&& bossDefeated[1] == 0) {
						bossTrigger = 2;
					}

					if (area == 3 && mapX + playerTileX == 26
							&& mapY + playerTileY == 4
							&& bossDefeated[2] == 0) {
						bossTrigger = 3;
					}

					// Only mapX and mapY need restoring, because the edge handling that changes
					// playerTileX and playerTileY comes after this.
					if (bossTrigger > 0) {
						mapX = pastX;
						mapY = pastY;
						moveDir = 0;
						encounters--;
						state = 40;
						loop = true;

					}

					// 座標を保存
					int prevXpos = playerTileX;
					int prevYpos = playerTileY;

					// マップ端ではスクロールせずにキャラを動かす
					if ((moveDir == 1 && mapY + playerTileY < 5)
							|| (moveDir == 1 && mapY + playerTileY > 44)) {
						mapY = pastY;
						playerTileY--;
						moveDir = 5;

					}
					if ((moveDir == 2 && mapX + playerTileX < 6)
							|| (moveDir == 2 && mapX + playerTileX > 45)) {
						mapX = pastX;
						playerTileX++;
						moveDir = 6;
					}

					if ((moveDir == 3 && mapY + playerTileY < 6)
							|| (moveDir == 3 && mapY + playerTileY > 45)) {

						mapY = pastY;
						playerTileY++;
						moveDir = 7;
					}

					if ((moveDir == 4 && mapX + playerTileX < 5)
							|| (moveDir == 4 && mapX + playerTileX > 44)) {
						mapX = pastX;
						playerTileX--;
						moveDir = 8;
					}

					// Doorway tiles hand over to state 11, which maps them to another area. The
					// first applies only once the area 1 boss is beaten, because the undefeated
					// case was already turned into a battle above.
					if (area == 1 && mapX + playerTileX == 21
							&& mapY + playerTileY == 3
							&& bossDefeated[0] == 1) {
						state = 11;
						loop = true;
					}
					if (area == 1 && mapX + playerTileX == 6
							&& mapY + playerTileY == 3) {
						state = 11;
						loop = true;
					}
					if (area == 3 && mapX + playerTileX == 43
							&& mapY + playerTileY == 41) {
						state = 11;
						loop = true;
					}
					if (area == 3 && mapX + playerTileX == 7
							&& mapY + playerTileY == 41) {
						state = 11;
						loop = true;
					}

					// Shop tiles: shopIndex selects the stock table that state 16 shows.
					if (area == 0 && mapX + playerTileX == 32
							&& mapY + playerTileY == 8) {
						shopIndex = 0;
						state = 16;
						loop = true;

					}
					if (area == 1 && mapX + playerTileX == 23
							&& mapY + playerTileY == 21) {
						shopIndex = 1;
						state = 16;
						loop = true;
					}
					if (area == 1 && mapX + playerTileX == 10
							&& mapY + playerTileY == 5) {
						shopIndex = 2;
						state = 16;
						loop = true;
					}
					if (area == 3 && mapX + playerTileX == 31
							&& mapY + playerTileY == 41) {
						shopIndex = 3;
						state = 16;
						loop = true;
					}

					// The bounds check comes first because trial positions can be -1 or 50 while
					// the player walks out of the map.
					if (mapX + playerTileX >= 0 && mapY + playerTileY >= 0
							&& mapX + playerTileX <= 49
							&& mapY + playerTileY <= 49) {
						// Tile 64 is a heal point. Because 64 is also above 5, the next check puts
						// the player back on the previous tile before the healing scene.
						if (mapData[mapX + playerTileX][mapY + playerTileY] == 64) {
							state = 13;
							loop = true;

						}
						// Tiles numbered above 5 block movement. The whole trial move is undone,
						// including sprite-only moves.
						if (mapData[mapX + playerTileX][mapY + playerTileY] > 5) {
							mapX = pastX;
							mapY = pastY;
							playerTileX = prevXpos;
							playerTileY = prevYpos;
							moveDir = 0;
						}
					}

					// The state == 10 test keeps a door, shop or boss transition from being
					// replaced by a random battle. The move is undone so the battle starts from
					// the previous tile.
					if (encounters >= 30 && state == 10) {
						state = 40;
						mapX = pastX;
						mapY = pastY;
						playerTileX = prevXpos;
						playerTileY = prevYpos;
						moveDir = 0;
						loop = true;
					}

					// Leaves state at 10; the end-of-pass check then ends gameLoop.
					if (activity.exitRequested == 1) {
						break;
					}
				}
			}

			// エリア移動の処理
			if (state == 11) {

				// Each entry maps an off-map or doorway cell in the current area to a start
				// position in the next: new mapX/mapY, view cell, and a sprite-only moveDir so the
				// first step animates walking in. Example: leaving area 0 at world (-1,46) enters
				// area 1 with mapX 40 and playerTileX 9, world x 49 at y 46, walking left. The
				// blocks run in order after area changes, so a destination is also tested against
				// the new area's entries; none of these destinations matches one.
				if (area == 0 && mapX + playerTileX == -1
						&& mapY + playerTileY == 46) {
					area = 1;
					mapX = 40;
					playerTileX = 9;
					moveDir = 8;
				}

				if (area == 1) {

					if (mapX + playerTileX == 50 && mapY + playerTileY == 46) {
						area = 0;
						mapX = 0;
						playerTileX = 0;
						moveDir = 6;
					}

					if (mapX + playerTileX == 21 && mapY + playerTileY == 4) {
						area = 2;
						mapX = 31;
						playerTileX = 5;
						mapY = 40;
						playerTileY = 9;
						moveDir = 5;

					}

					if (mapX + playerTileX == 6 && mapY + playerTileY == 4) {
						area = 2;
						mapX = 18;
						playerTileX = 5;
						mapY = 40;
						playerTileY = 9;
						moveDir = 5;

					}
				}

				if (area == 2) {

					if (mapX + playerTileX == 36 && mapY + playerTileY == 50) {
						area = 1;
						mapX = 16;
						playerTileX = 5;
						mapY = 0;
						playerTileY = 5;
						moveDir = 7;

					}

					if (mapX + playerTileX == 23 && mapY + playerTileY == 50) {
						area = 1;
						mapX = 1;
						playerTileX = 5;
						mapY = 0;
						playerTileY = 5;
						moveDir = 7;
					}
					if (mapX + playerTileX == 9 && mapY + playerTileY == 50) {
						area = 3;
						mapX = 38;
						playerTileX = 5;
						mapY = 38;
						playerTileY = 5;
						moveDir = 7;

					}
				}

				if (area == 3) {
					if (mapX + playerTileX == 43 && mapY + playerTileY == 42) {
						area = 2;
						mapX = 4;
						playerTileX = 5;
						mapY = 40;
						playerTileY = 9;
						moveDir = 5;
					}
					if (mapX + playerTileX == 7 && mapY + playerTileY == 42) {
						area = 4;
						mapX = 39;
						playerTileX = 5;
						mapY = 40;
						playerTileY = 9;
						moveDir = 5;
					}
				}

				if (area == 4) {
					if (mapX + playerTileX == 44 && mapY + playerTileY == 50) {
						area = 3;
						mapX = 2;
						playerTileX = 5;
						mapY = 37;
						playerTileY = 5;
						moveDir = 7;

					}
					if (mapX + playerTileX == 5 && mapY + playerTileY == 50) {
						area = 5;
						mapX = 38;
						playerTileX = 5;
						mapY = 2;
						playerTileY = 5;
						moveDir = 7;
					}
				}

				if (area == 5) {
					if (mapX + playerTileX == 43 && mapY + playerTileY == 6) {
						area = 4;
						mapX = 0;
						playerTileX = 5;
						mapY = 40;
						playerTileY = 9;
						moveDir = 5;
					}
					if (mapX + playerTileX == -1 && mapY + playerTileY == 44) {
						area = 6;
						mapX = 40;
						playerTileX = 9;
						mapY = 0;
						playerTileY = 3;
						moveDir = 8;
					}
				}

				if (area == 6) {
					if (mapX + playerTileX == 50 && mapY + playerTileY == 3) {
						area = 5;
						mapX = 0;
						playerTileX = 0;
						mapY = 39;
						playerTileY = 5;
						moveDir = 6;
					}
					if (mapX + playerTileX == -1 && mapY + playerTileY == 4) {
						area = 7;
						mapX = 40;
						playerTileX = 9;
						mapY = 40;
						playerTileY = 7;
						moveDir = 8;
					}
				}

				if (area == 7) {
					if (mapX + playerTileX == 50 && mapY + playerTileY == 47) {
						area = 6;
						mapX = 0;
						playerTileX = 0;
						mapY = 0;
						playerTileY = 4;
						moveDir = 6;
					}
					if (mapX + playerTileX == 7 && mapY + playerTileY == 14) {
						area = 8;
						mapX = 37;
						playerTileX = 5;
						mapY = 0;
						playerTileY = 0;
						moveDir = 7;
					}
					if (mapX + playerTileX == 24 && mapY + playerTileY == -1) {
						area = 9;
						mapX = 19;
						playerTileX = 5;
						mapY = 40;
						playerTileY = 9;
						moveDir = 5;
					}
				}

				if (area == 8 && mapX + playerTileX == 42
						&& mapY + playerTileY == -1) {
					area = 7;
					mapX = 2;
					playerTileX = 5;
					mapY = 8;
					playerTileY = 5;
					moveDir = 5;
				}

				if (area == 9 && mapX + playerTileX == 24
						&& mapY + playerTileY == 50) {
					area = 7;
					mapX = 19;
					playerTileX = 5;
					mapY = 0;
					playerTileY = 0;
					moveDir = 7;
				}
				// Reloads tiles for the resulting area and redraws the full view. If no entry
				// matched, the same area is reloaded and the position is unchanged.
				loadMap(area);
				renderMapTiles(mapX, mapY);

				encounters = 0 - menus.nextRandom(20);

				state = 10;

			}

			// 回復ポイント
			if (state == 13) {

				// Heal effect: a sheet with two rows of five 80x80 frames, played twice at 50 ms
				// per frame while a sound plays at rate 2.0.
				itemGetBitmap = menus.loadEffect(7, getContext());
				soundPool.play(soundIds[5], volumes[volumeLevel],
						volumes[volumeLevel], 0, 0, 2.0f);

				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 10; j++) {
						canvas = getHolder().lockCanvas();

						if (canvas != null) {
							drawBackground();
							menus.drawBitmapRegion(picBitmaps[10],
									playerTileX * 32 - 4, playerTileY * 32
											- frameY[animFrame] - 8,
									frameX[animFrame] * 40, facing * 40, 40,
									40, canvas);
							if (j < 5) {
								menus.drawBitmapRegion(itemGetBitmap, 136, 132,
										j * 80 + 0, 0, 80, 80, canvas);
							}
							if (j > 4) {
								menus.drawBitmapRegion(itemGetBitmap, 136, 132,
										(j - 5) * 80, 80, 80, 80, canvas);
							}
							getHolder().unlockCanvasAndPost(canvas);

						}

						menus.pause(50);

					}
				}
				// Healing to full happens after the animation ends.
				hp = maxHp;
				ap = maxAp;

				state = 10;
			}

			// ショップ
			if (state == 16) {
				// Shop grid of 20 cells placed by actionTable. A cell whose stock entry for
				// shopIndex is 0 is empty and ignored. The button at y 400..440 returns to the
				// field with touchLatch set, so the press does not also reach the direction pad.
				touchLatch = 1;
				boolean loop = false;
				while (!loop) {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						drawBackground();
						hud.drawWhatIsBuy(shopIndex, imageBitmaps[2],
								picBitmaps[2], itemBitmaps, canvas, paint,
								menus);
						getHolder().unlockCanvasAndPost(canvas);

					}
					if (touching == 0) {
						touchLatch = 0;
					}
					if (touching == 1 && touchLatch == 0) {

						for (int i = 0; i < 20; i++) {

							if (touchX > toScreen(actionTable.getShopCellX(i))
									&& touchX < toScreen(actionTable.getShopCellX(i) + 40)
									&& touchY > toScreen(actionTable.getShopCellY(i))
									&& touchY < toScreen(actionTable.getShopCellY(i) + 40)) {
								selectedItem = actionTable.getShopItem(i, shopIndex);
								if (selectedItem != 0) {
									loop = true;
									state = 17;

								}
							}
						}

						if (touchX > toScreen(85) && touchX < toScreen(245)
								&& touchY > toScreen(400)
								&& touchY < toScreen(440)) {
							loop = true;
							touchLatch = 1;
							state = 10;
						}

					}

					if (activity.exitRequested == 1) {
						break;
					}
					menus.pause(10);

				}

			}

			if (state == 17) {// 購入画面

				// empty1 means a free unlocked battle slot (0..13); empty2 means a free bag slot
				// (14..62).
				boolean empty1 = false;
				boolean empty2 = false;

				for (int i = 0; i < 63; i++) {
					if (inventory[i] == 0 && i < 14) {
						empty1 = true;
					}
					if (inventory[i] == 0 && i > 13) {
						empty2 = true;
					}
				}
				boolean canBuy = true;

				// Buying needs enough gold for actionTable.getItemPrice and any free slot for
				// addItem.
				if (gold < actionTable.getItemPrice(selectedItem) || !(empty1 || empty2)) {
					canBuy = false;
				}

				// 14～17番のアイテムは手持ちに1つまで
				if (selectedItem >= 14 && selectedItem <= 17 && canBuy
						&& (!empty2)) {
					// The one-of-a-kind limit is checked only when the bag is full, because
					// addItem then puts the item into a battle slot. With a bag slot free, the
					// purchase lands in the bag, where several are allowed.
					boolean same = false;

					for (int i = 0; i < 14; i++) {
						if (inventory[i] >= 14 && inventory[i] <= 17) {
							same = true;
						}
					}

					if (same) {
						canBuy = false;

					}

				}

				// 18～20番のアイテムは手持ちに1つまで
				if (selectedItem >= 18 && selectedItem <= 20 && canBuy
						&& (!empty2)) {
					boolean same = false;

					for (int i = 0; i < 14; i++) {
						if (inventory[i] >= 18 && inventory[i] <= 20) {
							same = true;

						}
					}

					if (same) {
						canBuy = false;

					}

				}

				// showScreen(9) draws the item details onto screenBitmap once; the loop only adds
				// the dimmed buy button over it.
				showScreen(9, 0);
				touchLatch = 1;

				boolean selectLoop = false;
				while (selectLoop == false) {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						canvas.drawBitmap(screenBitmap, 0, 0, null);

						// 買えないときはボタンを暗くする
						if (canBuy == false) {
							paint.setAlpha(150);
							menus.drawBitmap(picBitmaps[3], 75, 340, canvas,
									paint);
							paint.setAlpha(255);
						}
						getHolder().unlockCanvasAndPost(canvas);
					}

					if (touching == 0) {
						touchLatch = 0;
					}
					if (touching == 1 && touchLatch == 0) {

						if (touchX > toScreen(75) && touchX < toScreen(235)
								&& touchY > toScreen(340)
								&& touchY < toScreen(380) && canBuy == true) {
							// Gold is taken and the item stored before state 18 shows the result.
							// The checks above guarantee a free slot, so addItem keeps the item.
							gold = gold - actionTable.getItemPrice(selectedItem);
							addItem(selectedItem);
							selectLoop = true;
							state = 18;
						}
						if (touchX > toScreen(75) && touchX < toScreen(235)
								&& touchY > toScreen(390)
								&& touchY < toScreen(430)) {
							selectLoop = true;
							state = 16;
						}

					}

					if (activity.exitRequested == 1) {
						break;
					}
					menus.pause(10);

				}
			}

			// アイテムゲット
			if (state == 18) {

				// The item-get screen is drawn over the buy backdrop still in screenBitmap; EXIT
				// returns to the shop.
				soundPool.play(soundIds[8], volumes[volumeLevel],
						volumes[volumeLevel], 0, 0, 1.0f);
				boolean loop = false;

				touchLatch = 1;
				while (loop == false) {

					if (touching == 0) {
						touchLatch = 0;
					}

					canvas = getHolder().lockCanvas();

					if (canvas != null) {

						canvas.drawBitmap(screenBitmap, 0, 0, null);
						menus.drawBitmap(imageBitmaps[2], 10, 120, canvas,
								paint);

						menus.drawBitmap(itemBitmaps[selectedItem], 28, 145,
								canvas, paint);
						menus.drawText("ITEM GET!", 81, 156, canvas);

						menus.drawBitmap(picBitmaps[2], 65, 380, canvas, paint);
						menus.drawText("EXIT", 116, 392, canvas);

						getHolder().unlockCanvasAndPost(canvas);

					}
					if (touching == 1 && touchLatch == 0) {

						if (touchX > toScreen(65) && touchX < toScreen(225)
								&& touchY > toScreen(380)
								&& touchY < toScreen(420)) {
							loop = true;
							state = 16;
						}
					}

					if (activity.exitRequested == 1) {
						break;
					}
					menus.pause(10);
				}
			}

			// フィールドメニュー
			if (state == 20) {

				// Field menu: status, items, boss list, save, options, and back to the field. Each
				// is a 160x40 button at 50-unit spacing.
				touchLatch = 1;
				boolean loop = false;

				while (loop == false) {

					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						drawBackground();
						menus.drawBitmapRegion(picBitmaps[10],
								playerTileX * 32 - 4, playerTileY * 32
										- frameY[animFrame] - 8,
								frameX[animFrame] * 40, facing * 40, 40, 40,
								canvas);

						hud.drawMainMenu(imageBitmaps[1],
								canvas, paint, menus);
						getHolder().unlockCanvasAndPost(canvas);
					}
					if (touching == 0) {
						touchLatch = 0;

					}
					if (touching == 1 && touchLatch == 0) {

						if (touchX > toScreen(130) && touchX < toScreen(290)
								&& touchY > toScreen(150)
								&& touchY < toScreen(190)) {
							loop = true;
							state = 21;
						}

						if (touchX > toScreen(130) && touchX < toScreen(290)
								&& touchY > toScreen(200)
								&& touchY < toScreen(240)) {
							loop = true;
							state = 30;
						}

						if (touchX > toScreen(130) && touchX < toScreen(290)
								&& touchY > toScreen(250)
								&& touchY < toScreen(290)) {
							loop = true;
							state = 22;
						}

						if (touchX > toScreen(130) && touchX < toScreen(290)
								&& touchY > toScreen(300)
								&& touchY < toScreen(340)) {
							loop = true;
							state = 24;
						}

						if (touchX > toScreen(130) && touchX < toScreen(290)
								&& touchY > toScreen(350)
								&& touchY < toScreen(390)) {
							loop = true;
							state = 25;
						}

						if (touchX > toScreen(130) && touchX < toScreen(290)
								&& touchY > toScreen(400)
								&& touchY < toScreen(440)) {
							loop = true;
							touchLatch = 1;
							state = 10;
						}

					}

					if (activity.exitRequested == 1) {
						break;
					}

					menus.pause(10);

				}

			}

			// ステータス
			if (state == 21) {
				boolean loop = false;

				touchLatch = 1;
				while (loop == false) {

					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						drawBackground();
						menus.drawBitmapRegion(picBitmaps[10],
								playerTileX * 32 - 4, playerTileY * 32
										- frameY[animFrame] - 8,
								frameX[animFrame] * 40, facing * 40, 40, 40,
								canvas);

						hud.drawStatusScreen(hp, maxHp, ap, maxAp,
								menus.calcBonus(inventory), level, exp, exper,
								gold, imageBitmaps, picBitmaps[2], canvas,
								paint, menus);

						getHolder().unlockCanvasAndPost(canvas);
					}

					if (touching == 0) {
						touchLatch = 0;

					}

					if (touching == 1 && touchLatch == 0) {

						if (touchX > toScreen(75) && touchX < toScreen(235)
								&& touchY > toScreen(390)
								&& touchY < toScreen(430)) {
							loop = true;
							state = 20;
						}

					}

					if (activity.exitRequested == 1) {
						break;
					}

					menus.pause(10);

				}
			}

			// ボス討伐状況
			if (state == 22) {
				boolean loop = false;
				touchLatch = 1;

				while (loop == false) {

					canvas = getHolder().lockCanvas();
					if (canvas != null) {

						drawBackground();
						menus.drawBitmapRegion(picBitmaps[10],
								playerTileX * 32 - 4, playerTileY * 32
										- frameY[animFrame] - 8,
								frameX[animFrame] * 40, facing * 40, 40, 40,
								canvas);

						hud.drawTargetMonsterMenu(bossDefeated, picBitmaps,
								imageBitmaps, canvas, paint, menus);

						getHolder().unlockCanvasAndPost(canvas);
					}

					if (touching == 0) {
						touchLatch = 0;

					}

					if (touching == 1 && touchLatch == 0) {

						if (touchX > toScreen(75) && touchX < toScreen(235)
								&& touchY > toScreen(390)
								&& touchY < toScreen(430)) {
							loop = true;
							state = 20;

						}

					}
					if (activity.exitRequested == 1) {
						break;
					}

					menus.pause(10);

				}

			}

			// セーブ確認
			if (state == 24) {
				// First of two state-24 blocks. A yes leaves state at 24, so the save block below
				// runs in the same pass; a no sets 20 and skips it.
				boolean loop = false;
				touchLatch = 1;
				while (loop == false) {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						drawBackground();
						menus.drawBitmapRegion(picBitmaps[10],
								playerTileX * 32 - 4, playerTileY * 32
										- frameY[animFrame] - 8,
								frameX[animFrame] * 40, facing * 40, 40, 40,
								canvas);

						hud.drawSaveConfirm(hp, ap, maxHp, maxAp,
								menus.calcBonus(inventory), level, exp, exper,
								gold, 0, 0, imageBitmaps, picBitmaps, canvas,
								paint, menus);

						getHolder().unlockCanvasAndPost(canvas);

					}

					if (touching == 0) {
						touchLatch = 0;

					}

					if (touching == 1 && touchLatch == 0) {
						if (touchX > toScreen(76) && touchX < toScreen(236)
								&& touchY > toScreen(340)
								&& touchY < toScreen(380)) {
							loop = true;

						}

						if (touchX > toScreen(76) && touchX < toScreen(236)
								&& touchY > toScreen(390)
								&& touchY < toScreen(430)) {
							loop = true;
							state = 20;
						}

					}

					if (activity.exitRequested == 1) {
						break;
					}
					menus.pause(10);

				}

			}

			// セーブ実行
			if (state == 24) {

				// Three progress frames one second apart before the data is written.
				for (int t = 1; t < 4; t++) {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						drawBackground();
						menus.drawBitmapRegion(picBitmaps[10],
								playerTileX * 32 - 4, playerTileY * 32
										- frameY[animFrame] - 8,
								frameX[animFrame] * 40, facing * 40, 40, 40,
								canvas);

						hud.drawSaveConfirm(hp, ap, maxHp, maxAp,
								menus.calcBonus(inventory), level, exp, exper,
								gold, 1, t, imageBitmaps, picBitmaps, canvas,
								paint, menus);

						getHolder().unlockCanvasAndPost(canvas);
					}
					menus.pause(1000);

				}

				// The keys mirror the load block in state 4, and "load" = 1 marks that a save
				// exists. commit writes synchronously on the game thread.
				SharedPreferences pref = activity.getSharedPreferences("pref-s",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor e = pref.edit();

				e.putInt("pt", animFrame);
				e.putInt("ch", facing);
				e.putInt("hp", hp);
				e.putInt("ap", ap);
				e.putInt("hhp", maxHp);
				e.putInt("hap", maxAp);
				e.putInt("lv", level);
				e.putInt("exp", exp);
				e.putInt("expup", exper);
				e.putInt("gold", gold);
				e.putInt("spd", moveSpeed);
				e.putInt("spd2", animSpeed);
				e.putInt("vol", volumeLevel);
				e.putInt("mx", mapX);
				e.putInt("my", mapY);
				e.putInt("chx", playerTileX);
				e.putInt("chy", playerTileY);
				e.putInt("area", area);
				e.putInt("encount", encounters);

				for (int i = 0; i < 10; i++) {
					e.putInt("rarecount" + i, rareCounts[i]);
				}
				for (int i = 0; i < 12; i++) {
					e.putInt("boss" + i, bossDefeated[i]);
				}
				e.putInt("king", kingDefeated);
				e.putInt("clear", gameCleared);

				for (int i = 0; i < 63; i++) {
					e.putInt("item" + i, inventory[i]);
				}

				e.putInt("load", 1);
				e.commit();

				state = 20;
			}

			if (state == 25) {// オプション
				// The options backdrop goes onto screenBitmap once; each frame draws the three
				// bars over it.
				showScreen(7, 0);
				touchLatch = 1;
				boolean end = false;

				while (end == false) {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						hud.drawParameterBars(moveSpeed, animSpeed,
								volumeLevel, screenBitmap, imageBitmaps[6],
								canvas, paint, menus);

						getHolder().unlockCanvasAndPost(canvas);
					}

					if (touching == 0) {
						touchLatch = 0;

					}

					if (touching == 1 && touchLatch == 0) {
						// Each knob is a 20-unit-wide target at x 150 + 10 * value, and touching
						// it enters the drag state for that bar. Example: moveSpeed 4 puts the
						// knob at 190..210.
						if (touchX > toScreen(150 + 10 * moveSpeed)
								&& touchX < toScreen(150 + 10 * moveSpeed + 20)
								&& touchY > toScreen(160)
								&& touchY < toScreen(200)) {
							end = true;
							state = 26;

						}
						if (touchX > toScreen(150 + 10 * animSpeed)
								&& touchX < toScreen(150 + 10 * animSpeed + 20)
								&& touchY > toScreen(210)
								&& touchY < toScreen(250)) {
							end = true;
							state = 27;
						}

						if (touchX > toScreen(150 + 10 * volumeLevel)
								&& touchX < toScreen(150 + 10 * volumeLevel
										+ 20) && touchY > toScreen(260)
								&& touchY < toScreen(300)) {
							end = true;
							state = 28;
						}

						if (touchX > toScreen(65) && touchX < toScreen(225)
								&& touchY > toScreen(340)
								&& touchY < toScreen(380)) {
							// Back to the title: the field track is stopped, and state 2 starts
							// the title track.
							end = true;
							activity.player.stop();
							state = 2;

						}

						if (touchX > toScreen(65) && touchX < toScreen(225)
								&& touchY > toScreen(390)
								&& touchY < toScreen(430)) {
							end = true;
							state = 20;
						}

					}
					if (activity.exitRequested == 1) {
						state = 100;
						break;
					}
					menus.pause(10);
				}

			}

			// 移動速度のつまみ
			if (state == 26) {
				boolean end = false;

				while (end == false) {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						hud.drawParameterBars(moveSpeed, animSpeed,
								volumeLevel, screenBitmap, imageBitmaps[6],
								canvas, paint, menus);

						getHolder().unlockCanvasAndPost(canvas);
					}

					if (touching == 1 && touchX > toScreen(130)
							&& touchX < toScreen(270)
							&& touchY > toScreen(160)
							&& touchY < toScreen(200)) {

						// Converts the touch to virtual x and maps it to 0..8. Example: virtual x
						// 200 gives (200 - 155) / 10 = 4. The 130..270 band can yield -2 or 11,
						// hence the clamp.
						moveSpeed = ((int) (touchX / scale) - 155) / 10;
						if (moveSpeed > 8)
							moveSpeed = 8;
						if (moveSpeed < 0)
							moveSpeed = 0;
					}
					// The drag ends on release or when the finger leaves the bar's band. State 25
					// then rebuilds the backdrop and the knob positions.
					if (touching == 0 || touchX < toScreen(130)
							|| touchX > toScreen(270)
							|| touchY < toScreen(160) || touchY > toScreen(200)) {
						end = true;
						state = 25;

					}

					menus.pause(10);

				}

			}

			// アニメーション速度のつまみ
			if (state == 27) {
				boolean end = false;
				while (end == false) {

					canvas = getHolder().lockCanvas();

					if (canvas != null) {

						hud.drawParameterBars(moveSpeed, animSpeed,
								volumeLevel, screenBitmap, imageBitmaps[6],
								canvas, paint, menus);
						getHolder().unlockCanvasAndPost(canvas);
					}

					if (touching == 1 && touchX > toScreen(130)
							&& touchX < toScreen(270)
							&& touchY > toScreen(210)
							&& touchY < toScreen(250)) {
						animSpeed = ((int) (touchX / scale) - 155) / 10;
						if (animSpeed > 8)
							animSpeed = 8;
						if (animSpeed < 0)
							animSpeed = 0;
					}
					if (touching == 0 || touchX < toScreen(130)
							|| touchX > toScreen(270)
							|| touchY < toScreen(210) || touchY > toScreen(250)) {
						end = true;
						state = 25;
					}

					menus.pause(10);

				}

			}

			// 音量のつまみ
			if (state == 28) {
				boolean end = false;
				while (end == false) {

					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						hud.drawParameterBars(moveSpeed, animSpeed,
								volumeLevel, screenBitmap, imageBitmaps[6],
								canvas, paint, menus);

						getHolder().unlockCanvasAndPost(canvas);
					}

					if (touching == 1 && touchX > toScreen(130)
							&& touchX < toScreen(270)
							&& touchY > toScreen(260)
							&& touchY < toScreen(300)) {

						volumeLevel = ((int) (touchX / scale) - 155) / 10;
						if (volumeLevel > 8)
							volumeLevel = 8;
						if (volumeLevel < 0)
							volumeLevel = 0;

						// The new level applies to the playing track immediately; sound effects
						// use it on their next play.
						activity.player.setVolume(volumes[volumeLevel],
								volumes[volumeLevel]);
					}
					if (touching == 0 || touchX < toScreen(130)
							|| touchX > toScreen(270)
							|| touchY < toScreen(260) || touchY > toScreen(300)) {
						end = true;
						state = 25;
					}

					if (activity.exitRequested == 1) {
						state = 100;
						break;
					}
					menus.pause(10);

				}

			}

			// 持ち物画面
			if (state == 30) {
				// Inventory screen. Tapping an item with id 1..40 lifts it out of its slot into
				// dragItem and starts a drag; locked (41) and empty slots cannot be lifted. EXIT
				// goes through the check in state 32.
				boolean end = false;
				touchLatch = 1;
				while (end == false) {

					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						drawInventory();
						getHolder().unlockCanvasAndPost(canvas);

					}

					if (touching == 0) {
						touchLatch = 0;

					}

					if (touching == 1 && touchLatch == 0) {

						int id = 100;
						for (int i2 = 0; i2 < 63; i2++) {
							if (touchX > toScreen(actionTable.getIconX(i2))
									&& touchX < toScreen(actionTable.getIconX(i2) + 40)
									&& touchY > toScreen(actionTable.getIconY(i2))
									&& touchY < toScreen(actionTable.getIconY(i2) + 40)) {
								id = i2;
								break;
							}

						}

						if (id < 100 && inventory[id] > 0 && inventory[id] < 41) {
							dragItem = inventory[id];
							inventory[id] = 0;
							dragFrom = id;
							end = true;
							state = 31;
						}

						if (touchX > toScreen(80) && touchX < toScreen(240)
								&& touchY > toScreen(420)
								&& touchY < toScreen(460)) {
							end = true;
							state = 32;
						}
					}

					if (activity.exitRequested == 1) {
						state = 100;
						break;
					}
					menus.pause(10);

				}

			}

			// アイテムのドラッグ
			if (state == 31) {
				// The inventory backdrop goes into screenBitmap; each frame draws it with the
				// dragged icon centred under the finger.
				showScreen(6, 0);
				int xpos, ypos;
				boolean end = false;
				int countTerm = 0;
				while (end == false) {

					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						canvas.drawColor(Color.BLACK);
						canvas.drawBitmap(screenBitmap, 0f, 0f, null);

						xpos = (int) (touchX / scale);
						ypos = (int) (touchY / scale);
						menus.drawBitmap(itemBitmaps[dragItem], xpos - 20,
								ypos - 20, canvas, paint);
						getHolder().unlockCanvasAndPost(canvas);

					}

					if (touching == 0) {
						// On release the target defaults to the origin, so a drop outside every
						// slot puts the item back.
						int id = dragFrom;

						for (int i = 0; i < 63; i++) {
							if (touchX > toScreen(actionTable.getIconX(i))
									&& touchX < toScreen(actionTable.getIconX(i) + 40)
									&& touchY > toScreen(actionTable.getIconY(i))
									&& touchY < toScreen(actionTable.getIconY(i) + 40)) {
								id = i;
								break;
							}

						}

						// Battle-slot indexes of an item of kind 14..17 and of kind 18..20, left
						// at 0 when none is found.
						int shieldSlot = 0, armorSlot = 0;
						boolean cont = true;

						for (int i = 0; i < 14; i++) {
							if (inventory[i] >= 14 && inventory[i] <= 17)
								shieldSlot = i;
							if (inventory[i] >= 18 && inventory[i] <= 20)
								armorSlot = i;

						}

						// 14～17番は手持ちに1つまで
						if (shieldSlot != 0 && dragItem >= 14 && dragItem <= 17
								&& id != shieldSlot && id < 14)
							cont = false;
						// Swapping a battle-slot item with a bag item of a limited kind would pull
						// that bag item into the battle slots, so the swap is refused while one is
						// already there.
						if (shieldSlot != 0 && (inventory[id] >= 14)
								&& (inventory[id] <= 17) && (id > 13)
								&& (dragFrom < 14))
							cont = false;
						// 18～20番は手持ちに1つまで
						if (armorSlot != 0 && dragItem >= 18 && dragItem <= 20
								&& id != armorSlot && id < 14)
							cont = false;
						if (armorSlot != 0 && inventory[id] >= 18
								&& inventory[id] <= 20 && id > 13
								&& dragFrom < 14)
							cont = false;

						// A drop on the origin or on a locked slot, or one that breaks a rule,
						// returns the item to the origin. Otherwise an occupied target swaps with
						// the origin and an empty one takes the item. After a swap the target is
						// non-zero, so the second test does not fire.
						if (id != dragFrom && inventory[id] != 41 && cont) {

							if (inventory[id] != 0) {
								inventory[dragFrom] = inventory[id];
								inventory[id] = dragItem;

							}
							if (inventory[id] == 0) {
								inventory[id] = dragItem;

							}

						} else {
							inventory[dragFrom] = dragItem;
						}

						end = true;
						state = 30;
					}

					// 元の場所で長押しすると使用メニュー
					if (touchX > toScreen(actionTable.getIconX(dragFrom))
							&& touchX < toScreen(actionTable.getIconX(dragFrom) + 40)
							&& touchY > toScreen(actionTable.getIconY(dragFrom))
							&& touchY < toScreen(actionTable.getIconY(dragFrom) + 40)) {
						// Holding on the origin slot for 20 frames restores the item and opens the
						// use menu. Leaving the slot sets countTerm to 1000, so the long press
						// cannot fire again during this drag.
						countTerm++;
						if (countTerm == 20) {
							inventory[dragFrom] = dragItem;
							end = true;
							state = 34;
						}
					} else {
						countTerm = 1000;
					}

					if (activity.exitRequested == 1) {
						state = 100;
						break;
					}
					menus.pause(10);

				}

			}

			if (state == 32) {
				// Leaving the inventory requires at least one battle slot holding an item 1..21.
				// Otherwise a message shows for one second and the inventory stays open.
				boolean hasBlueItem = false;
				for (int i = 0; i < 14; i++) {
					if ((inventory[i] > 0) && (inventory[i] < 22)) {
						hasBlueItem = true;
					}
				}
				if (hasBlueItem) {
					state = 20;
				} else {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						drawInventory();

						menus.drawBitmap(imageBitmaps[4], 20, 330, canvas,
								paint);
						menus.drawText("NEEDS BLUE ITEM", 40, 372, canvas);

						getHolder().unlockCanvasAndPost(canvas);

					}

					menus.pause(1000);
					state = 30;
				}
			}

			// アイテム使用メニュー
			if (state == 34) {
				boolean end = false;
				touchLatch = 1;
				while (end == false) {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						drawInventory();

						hud.drawUseItemMenu(inventory, dragFrom, imageBitmaps,
								picBitmaps, itemBitmaps[inventory[dragFrom]],
								canvas, paint, menus);

						getHolder().unlockCanvasAndPost(canvas);

					}

					if (touching == 0) {
						touchLatch = 0;

					}

					if (touching == 1 && touchLatch == 0) {
						// Use works only for heal items 30..34, through applyHeal in field mode,
						// and the slot is cleared afterwards. Discard clears the slot for anything
						// except item 1.
						if (touchX > toScreen(80) && touchX < toScreen(240)
								&& touchY > toScreen(300)
								&& touchY < toScreen(340)
								&& inventory[dragFrom] > 29
								&& inventory[dragFrom] < 35) {
							applyHeal(inventory[dragFrom], 0);
							inventory[dragFrom] = 0;
							if (activity.exitRequested != 1) {
								menus.pause(1000);
							}
							state = 30;
							end = true;

						}

						if (touchX > toScreen(80) && touchX < toScreen(240)
								&& touchY > toScreen(350)
								&& touchY < toScreen(390)
								&& inventory[dragFrom] != 1) {
							inventory[dragFrom] = 0;
							end = true;
							state = 30;

						}

						if (touchX > toScreen(80) && touchX < toScreen(240)
								&& touchY > toScreen(400)
								&& touchY < toScreen(440)) {
							end = true;
							state = 30;

						}

					}

					if (activity.exitRequested == 1) {
						break;
					}
					menus.pause(10);

				}

			}

			// エンカウント判定
			if (state == 40) {
				// Defaults to starting the battle. In areas 0..3, a level of at least (area + 1) *
				// 10 skips normal encounters and pushes the counter further back; for example,
				// area 2 at level 30 skips. Boss triggers always fight.
				state = 41;
				if (area < 4 && level >= (area + 1) * 10 && bossTrigger == 0) {
					encounters = -10 - menus.nextRandom(20);
					state = 10;
				}
			}

			// バトル開始
			if (state == 41) {

				// Battle intro: the battle track starts and the field fades toward black over 30
				// frames, alpha rising from 50 by 5. The frame delay 40 - animSpeed * 5 runs from
				// 40 ms at level 0 to 0 at level 8.
				activity.player.stop();
				playMusic(2);

				int fade = 50;
				for (int b = 0; b < 30; b++) {

					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						drawBackground();

						menus.drawBitmapRegion(picBitmaps[10],
								playerTileX * 32 - 4, playerTileY * 32
										- frameY[animFrame] - 8,
								frameX[animFrame] * 40, facing * 40, 40, 40,
								canvas);

						paint.setARGB(fade, 0, 0, 0);

						canvas.drawRect(0, 0, toScreen(320), toScreen(320),
								paint);
						paint.setAlpha(255);

						getHolder().unlockCanvasAndPost(canvas);

					}

					fade += 5;
					menus.pause(40 - animSpeed * 5);
					if (activity.exitRequested == 1) {
						state = 100;
						break;
					}

				}

				// The darkened field goes into screenBitmap as the battle backdrop.
				showScreen(10, 0);
				battleState.reset();

				// Normal group: each area's 30 table entries hold ten groups of three ids, and
				// nextRandom(10) picks the group.
				int l1 = menus.nextRandom(10);

				battleState.monsterIds[0] = actionTable.getAreaMonster(area * 30 + l1 * 3);
				battleState.monsterIds[1] = actionTable.getAreaMonster(area * 30 + l1 * 3 + 1);
				battleState.monsterIds[2] = actionTable.getAreaMonster(l1 * 3 + area * 30 + 2);
				lastDrop = 0;

				// 一定回数ごとにレアモンスター
				rareCounts[area] += 1;

				// When the area's counter reaches 10, it restarts at a random value, and outside
				// areas 0 and 9 the group becomes one rare monster. Its id goes to lastDrop for
				// the drop lottery. The first rare in area 3 is fixed to id 57 once, and
				// kingDefeated records that.
				if (rareCounts[area] >= 10) {
					rareCounts[area] = menus.nextRandom(4) + 3;
					if (area != 0 && area != 9) {

						battleState.monsterIds[0] = actionTable.getRareMonster(area * 5
								+ menus.nextRandom(5));
						if (kingDefeated == 0 && area == 3) {
							battleState.monsterIds[0] = 57;
							kingDefeated = 1;

						}

						battleState.monsterIds[1] = 0;
						battleState.monsterIds[2] = 0;
						lastDrop = battleState.monsterIds[0];

					}

				}

				// ボス
				if (bossTrigger >= 1 && bossTrigger <= 8) {
					battleState.monsterIds[0] = bossTrigger + 50 - 1;
					battleState.monsterIds[1] = 0;
					battleState.monsterIds[2] = 0;
				}

				if (bossTrigger >= 9) {
					battleState.monsterIds[0] = 49;
					battleState.monsterIds[1] = 0;
					battleState.monsterIds[2] = 0;
				}

				Resources res = getContext().getResources();
				// Each monster drawable holds three frames side by side: 180-pixel squares for ids
				// below 40 and 280 for larger ones. Empty slots (id 0) still load monster0.
				// monsterSprites keeps a copy of the first frame tinted by menus.tint.
				for (int o = 0; o < 3; o++) {

					int resId = getResources().getIdentifier(
							"monster" + Integer.toString(battleState.monsterIds[o]), "drawable",
							activity.getPackageName());

					monsterBitmap = BitmapFactory.decodeResource(res, resId);

					for (int p = 0; p < 3; p++) {
						if (battleState.monsterIds[o] < 40) {
							monsterFrames[o][p] = Bitmap.createBitmap(
									monsterBitmap, p * 180 + 0, 0, 180, 180);
						} else {
							monsterFrames[o][p] = Bitmap.createBitmap(
									monsterBitmap, p * 280 + 0, 0, 280, 280);

						}

					}
					monsterSprites[o] = menus.tint(monsterFrames[o][0],
							menus.colorOf(10));
				}
				// A large monster in slot 0 is drawn from (30,30) at 160 + 100 units. panelOffset
				// also widens its touch and info areas in states 46 and 48.
				if (battleState.monsterIds[0] < 40) {
					xPos2[0] = 0;
					yPos2[0] = 10;
					panelOffset = 0;
				} else {
					xPos2[0] = 30;
					yPos2[0] = 30;
					panelOffset = 100;
				}

				// 開始時の姿

				int alpha = 20;
				// Fade-in over 12 frames, alpha 20 rising to 240 in steps of 20.
				for (int t = 0; t < 12; t++) {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						canvas.drawBitmap(screenBitmap, 0, 0, null);
						paint.setAlpha(alpha);

						menus.drawScaledBitmap(monsterFrames[0][0],
								xPos2[0], yPos2[0],
								panelOffset + 160, panelOffset + 160,
								canvas, paint);

						if (battleState.monsterIds[1] != 0) {
							menus.drawScaledBitmap(monsterFrames[1][0],
									160, 10, 160, 160, canvas, paint);
						}

						if (battleState.monsterIds[2] != 0) {
							menus.drawScaledBitmap(monsterFrames[2][0],
									80, 150, 160, 160, canvas, paint);
						}

						paint.setAlpha(255);

						getHolder().unlockCanvasAndPost(canvas);

					}
					alpha += 20;
					menus.pause(40 - animSpeed * 5);

				}

				for (int b2 = 0; b2 < 3; b2++) {

					// Stats take five entries per monster id: hp, ap, defence, level and gold.
					battleState.hp[b2] = actionTable.getMonsterStat(battleState.monsterIds[b2] * 5);
					battleState.ap[b2] = actionTable.getMonsterStat(battleState.monsterIds[b2] * 5 + 1);
					battleState.defence[b2] = actionTable.getMonsterStat(battleState.monsterIds[b2] * 5 + 2);
					battleState.maxHp[b2] = battleState.hp[b2];
					battleState.maxAp[b2] = battleState.ap[b2];
					battleState.maxDefence[b2] = battleState.defence[b2];
					battleState.level[b2] = actionTable.getMonsterStat(battleState.monsterIds[b2] * 5 + 3);
					goldDrops[b2] = actionTable.getMonsterStat(battleState.monsterIds[b2] * 5 + 4);

					// Status, fled and stolen-item flags start clear. Victory reads fled to decide
					// which monsters pay out.
					battleState.status[b2] = 0;
					battleState.fled[b2] = 0;
					battleState.stolenItem[b2] = 0;

				}

				// The battle scene receives the sprite frames, the backdrop and the player's
				// current sprite pose.
				battle.init(monsterFrames, monsterSprites, picBitmaps, screenBitmap, scale,
						playerTileX, playerTileY,
						frameY[animFrame], frameX[animFrame], facing, volumeLevel);

				encounters = 0 - menus.nextRandom(20);

				// アイテム発見
				boolean yesItem = false;
				// The chance of finding an item rises with area through the test nextRandom(10) >
				// 9 - area. Item 36 in any battle slot prevents it. A find sets state 58 with
				// refreshFlag, so the turn block below handles it in this pass.
				if (menus.nextRandom(10) > 9 - area) {
					yesItem = true;
				}

				for (int i = 0; i < 14; i++) {
					if (inventory[i] == 36)
						yesItem = false;
				}
				if (!yesItem) {
					state = 42;
				} else {
					refreshFlag = 1;
					state = 58;
				}

			}

			if (state == 42) {
				// Each item 35 in the battle slots adds one to extraTurns.
				battleState.extraTurns = 0;
				for (int i = 0; i < 14; i++) {
					if (inventory[i] == 35) {
						battleState.extraTurns += 1;
					}
				}
				state = 44;
			}

			// バトル開始メッセージ
			if (state == 44) {
				showScreen(1, 0);

				// The start message slides from x 50 to 0 and fades in over the first 10 frames.
				// The last five frames show it fully opaque because paint is reset to 255 after
				// each draw.
				int bq = 50;
				for (int s2 = 0; s2 < 15; s2++) {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						canvas.drawBitmap(screenBitmap, 0, 0, null);
						battle.drawFrame(canvas, paint, menus, battleState);

						if (s2 < 10) {
							bq = bq - 5;
							paint.setAlpha(s2 * 20 + 20);
						}

						menus.drawBitmap(messageBitmaps[0], bq, 254, canvas,
								paint);
						paint.setAlpha(255);
						getHolder().unlockCanvasAndPost(canvas);

					}
					menus.pause(40 - animSpeed * 5);

				}
				// Rebuilds screenBitmap as the command backdrop with the HP/AP panel.
				showScreen(0, 0);

				state = 45;
			}

			// プレイヤーコマンド
			if (state == 45) {

				// Command input, with no touchLatch, so any held touch acts. A slot holding an
				// item 1..40 starts a battle drag (48). Two buttons go to states 54 and 57 with
				// refreshFlag so playBattleTurn runs in this pass. A touch in the monster area
				// shows info (46).
				boolean end = false;
				while (end == false) {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						canvas.drawColor(Color.BLACK);
						canvas.drawBitmap(screenBitmap, 0f, 0f, null);
						menus.drawSlots(inventory, itemBitmaps, canvas, paint);

						battle.drawFrame(canvas, paint, menus, battleState);

						getHolder().unlockCanvasAndPost(canvas);

					}
					if (touching == 1) {

						int id = 100;
						for (int i = 0; i < 14; i++) {
							if (touchX > toScreen(actionTable.getSlotX(i))
									&& touchX < toScreen(actionTable.getSlotX(i) + 40)
									&& touchY > toScreen(actionTable.getSlotY(i))
									&& touchY < toScreen(actionTable.getSlotY(i) + 40)) {
								id = i;
								break;
							}

						}

						if (id < 100 && inventory[id] > 0 && inventory[id] < 41) {
							dragItem = inventory[id];
							inventory[id] = 0;
							dragFrom = id;
							end = true;
							state = 48;
						}
						if (touchX > toScreen(182) && touchX < toScreen(260)
								&& touchY > toScreen(332)
								&& touchY < toScreen(371)) {
							end = true;
							state = 54;
							refreshFlag = 1;
						}

						if (touchX > toScreen(266) && touchX < toScreen(306)
								&& touchY > toScreen(332)
								&& touchY < toScreen(371)) {
							end = true;
							state = 57;
							refreshFlag = 1;
						}

						if (touchX > toScreen(0) && touchX < toScreen(320)
								&& touchY > toScreen(0) && touchY < toScreen(320)) {
							end = true;
							state = 46;
						}

					}

					if (activity.exitRequested == 1) {
						break;
					}
					menus.pause(40 - animSpeed * 5);

				}

			}

			if (state == 46) {// モンスター情報の表示

				boolean end = false;
				while (end == false) {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						canvas.drawBitmap(screenBitmap, 0f, 0f, null);
						menus.drawSlots(inventory, itemBitmaps, canvas, paint);
						battle.drawFrame(canvas, paint, menus, battleState);

						if (battleState.monsterIds[0] != 0
								&& touchX > toScreen(xPos2[0])
								&& touchX < toScreen(xPos2[0] + 160 + panelOffset)
								&& touchY > toScreen(yPos2[0] - 10)
								&& touchY < toScreen(yPos2[0] + 150 + panelOffset)) {
							// Info panel for the monster under the finger, shown only while the
							// finger stays down. Names are centred in 20 half-width columns: ii =
							// length * 2, and x = l + (20 - ii) / 2 * 8. Example: a 6-character
							// name gives ii 12, so x = l + (20 - 12) / 2 * 8 = l + 32.
							int l = 0;
							if (panelOffset == 100) {

								l = 80;

							}

							menus.drawPanelRow(l, 0, battleState.hp[0], battleState.ap[0],
									battleState.maxHp[0], battleState.maxAp[0], battleState.defence[0], canvas, paint);
							int ii = actionTable.getMonsterName(battleState.monsterIds[0]).length();
							ii *= 2;

							if (panelOffset == 100) {
								l = 80;
								menus.drawText(actionTable.getMonsterName(battleState.monsterIds[0]),
										l + (20 - ii) / 2 * 8,
										146 + 144, canvas);

							} else {
								menus.drawText(actionTable.getMonsterName(battleState.monsterIds[0]),
										l + (20 - ii) / 2 * 8,
										0 + 144, canvas);

							}

						}

						if (battleState.monsterIds[1] != 0
								&& touchX > toScreen(160)
								&& touchX < toScreen(160 + 160)
								&& touchY > toScreen(0)
								&& touchY < toScreen(0 + 160)) {
							int l = 160;

							menus.drawPanelRow(l, 0, battleState.hp[1], battleState.ap[1],
									battleState.maxHp[1], battleState.maxAp[1], battleState.defence[1], canvas, paint);
							int ii = actionTable.getMonsterName(battleState.monsterIds[1]).length();
							ii *= 2;

							menus.drawText(actionTable.getMonsterName(battleState.monsterIds[1]),
									l + (20 - ii) / 2 * 8, 0 + 144, canvas);

						}

						if (battleState.monsterIds[2] != 0
								&& touchX > toScreen(80)
								&& touchX < toScreen(80 + 160)
								&& touchY > toScreen(160)
								&& touchY < toScreen(160 + 150)) {
							int l = 80;

							menus.drawPanelRow(l, 0 + 140, battleState.hp[2], battleState.ap[2],
									battleState.maxHp[2], battleState.maxAp[2], battleState.defence[2], canvas, paint);
							int ii = actionTable.getMonsterName(battleState.monsterIds[2]).length();
							ii *= 2;

							menus.drawText(actionTable.getMonsterName(battleState.monsterIds[2]),
									l + (20 - ii) / 2 * 8, 0 + 140 + 144, canvas);

						}

						getHolder().unlockCanvasAndPost(canvas);
					}
					if (touching == 0) {
						end = true;
						state = 45;
					}

					menus.pause(40 - animSpeed * 5);

				}

			}

			// バトル中のアイテムのドラッグ
			if (state == 48) {
				// Battle drag. The drop slot is resolved as in the inventory drag, but only among
				// the 14 battle slots. Targets holding more than 40 are not swapped into.
				int id = 0;

				boolean end = false;
				while (end == false) {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						canvas.drawColor(Color.BLACK);
						canvas.drawBitmap(screenBitmap, 0f, 0f, null);

						menus.drawSlots(inventory, itemBitmaps, canvas, paint);
						battle.drawFrame(canvas, paint, menus, battleState);

						int x = (int) (touchX / scale);
						int y = (int) (touchY / scale);

						menus.drawBitmap(itemBitmaps[dragItem], x - 20,
								y - 20, canvas, paint);
						getHolder().unlockCanvasAndPost(canvas);
					}

					if (touching == 0) {
						id = dragFrom;

						for (int i = 0; i < 14; i++) {
							if (touchX > toScreen(actionTable.getSlotX(i)) && touchX < toScreen(actionTable.getSlotX(i) + 40)
									&& touchY > toScreen(actionTable.getSlotY(i))
									&& touchY < toScreen(actionTable.getSlotY(i) + 40)) {
								id = i;
								break;
							}

						}

						if (id != dragFrom && inventory[id] <= 40) {
							if (inventory[id] != 0) {

								inventory[dragFrom] = inventory[id];
								inventory[id] = dragItem;
							}
							if (inventory[id] == 0) {
								inventory[id] = dragItem;
							}

						} else {
							inventory[dragFrom] = dragItem;
						}

						// After placement inventory[id] holds the dragged item in every case,
						// since id is either the target slot or the origin it returned to.
						state = 45;

						// モンスターの上に落としたアイテムを使う
						pendingItem = 0;
						// Items below 30 and item 40 act when dropped onto a live monster's area.
						// Because && binds tighter than ||, items 28, 29 and 40 also act anywhere
						// in the battlefield, and the loop then leaves selectedSlot at the last
						// index, 2. State 50 with refreshFlag passes the item to playBattleTurn.
						if (inventory[id] < 30 || inventory[id] == 40) {
							for (int i = 0; i < 3; i++) {

								if (touchX > toScreen(xPos2[i] + 10)
										&& touchX < toScreen(xPos2[i] + 140 + panelOffset)
										&& touchY > toScreen(yPos2[i] + 10)
										&& touchY < toScreen(yPos2[i] + 140 + panelOffset)
										&& battleState.monsterIds[i] != 0
										|| (inventory[id] >= 28)
										&& (touchX > toScreen(10)
												&& touchX < toScreen(10 + 300)
												&& touchY > toScreen(10)
												&& touchY < toScreen(10 + 300))) {
									selectedSlot = i;
									pendingItem = inventory[id];
									battleState.dropX = touchX;
									state = 50;
								}

							}
						}

						// 消費アイテム
						if (pendingItem >= 21 && pendingItem <= 29
								|| pendingItem == 40) {
							// Consumables 21..29 and 40 leave their slot once used.
							inventory[id] = 0;
						}

						if (pendingItem == 40) {
							// Item 40 goes to state 55 on the slot backdrop instead of state 50.
							showScreen(1, 0);
							state = 55;
						}

						// 回復アイテム
						if (touchX > toScreen(12) && touchX < toScreen(172)
								&& touchY > toScreen(332)
								&& touchY < toScreen(372)
								&& inventory[id] > 29 && inventory[id] < 35) {
							// Heal items dropped on the HP/AP panel take effect at once in battle
							// mode, where AP may reach twice maxAp. State 57 then lets the turn
							// block continue.
							pendingItem = inventory[id];
							inventory[id] = 0;
							applyHeal(pendingItem, 1);
							state = 57;
						}

						end = true;
					}
					if (activity.exitRequested == 1) {
						state = 100;
						break;
					}
					menus.pause(40 - animSpeed * 5);
				}

				// Set even when the drop changed nothing, so the turn block below runs with state
				// 45 or whatever state the drop chose.
				refreshFlag = 1;
			}

			// バトル進行
			if (refreshFlag == 1) {
				// Hands the turn to the battle scene, which returns next state, hp and ap.
				// refreshFlag stays 1 only for state 59, which is fed back on the next pass. A
				// returned state 10 goes back to the field and restarts the field track.
				int[] result = battle.playBattleTurn(state, hp, maxHp, ap,
						maxAp, level, pendingItem, animSpeed, inventory,
						selectedSlot, imageBitmaps, itemBitmaps, messageBitmaps,
						mapCanvasBitmap, itemGetBitmap, soundIds, soundPool,
						getHolder(), getContext(), canvas, paint, menus,
						battleState);
				state = result[0];
				hp = result[1];
				ap = result[2];
				if (state != 59) {
					refreshFlag = 0;

				}

				if (state == 10) {
					activity.player.stop();
					playMusic(1);

				}

			}

			// バトル勝利
			if (state == 85) {

				// Battle healing can raise AP up to twice maxAp; it is cut back to maxAp here.
				if (ap > maxAp) {
					ap = maxAp;
				}

				for (int id = 0; id < 14; id++) {
					if (inventory[id] > 100) {
						inventory[id] -= 100;
					}

				}

				int itemget = 0;
				int goldSum = 0;
				int expSum = 0;
				for (int t = 0; t < 3; t++) {
					// Only monsters above the player's level give experience, equal to the level
					// difference. Gold comes from every slot whose fled flag is 0.
					if (battleState.fled[t] == 0 && battleState.level[t] - level > 0) {
						expSum += battleState.level[t] - level;
					}

					if (battleState.fled[t] == 0) {
						goldSum += goldDrops[t];
					}

				}

				int expup;
				// Experience gained is capped so exp never passes twice exper, so one victory
				// raises at most one level. Example: exper 100, exp 90, expSum 150: the cap is
				// 110, exp becomes 200, and the level-up leaves exp 100 and exper 120.
				if (expSum > exper * 2 - exp) {
					expup = exper * 2 - exp;

				} else {
					expup = expSum;
				}

				exp += expup;
				gold += goldSum;

				int levelup = 0;
				int up1 = 0;
				int up2 = 0;

				if (exp >= exper) {
					levelup = 1;
					level += 1;
					exp -= exper;
					exper += 20;
					if (exper > 9999) {
						exper = 9999;

					}

					// HP grows by nextRandom(4) * 2 + 6 and AP by nextRandom(3) * 2 + 2, capped at
					// 1300 and 260. up1 and up2 are trimmed to the real gain for the result
					// screen.
					up1 = menus.nextRandom(4) * 2 + 6;
					up2 = menus.nextRandom(3) * 2 + 2;
					if (maxHp + up1 > 1300) {
						up1 = 1300 - maxHp;
						maxHp = 1300;
					} else {
						maxHp += up1;
					}
					if (maxAp + up2 > 260) {
						up2 = 260 - maxAp;
						maxAp = 260;
					} else {
						maxAp += up2;
					}

					// レベルに応じて使えるスロットが増える
					if (level == 5) {
						// Unlocks a battle slot by replacing the 41 marker with 0. itemget is
						// passed to the result screen.
						inventory[7] = 0;
						itemget = 1;
					}

					if (level == 10) {
						inventory[8] = 0;
						itemget = 1;
					}
					if (level == 15) {
						inventory[9] = 0;
						itemget = 1;
					}
					if (level == 20) {
						inventory[10] = 0;
						itemget = 1;

					}

					if (level == 30) {
						inventory[11] = 0;
						itemget = 1;
					}
					if (level == 40) {
						inventory[12] = 0;
						itemget = 1;
					}
					if (level == 50) {
						inventory[13] = 0;
						itemget = 1;
					}

				}
				int item;
				int hasdelite = 0;
				int hasminmp = 0;
				int hasbeam = 0;
				int hasbuy = 0;
				int hasKey = 0;
				int hasCStone = 0;
				int hasEmptySlot = 0;

				// Counts over slots 0..62: hasbuy counts item 37 in battle slots only, hasdelite
				// counts it anywhere, hasminmp counts item 35, hasKey 38 and hasCStone 39.
				for (int i = 0; i < 63; i++) {
					if (inventory[i] == 0) {
						hasEmptySlot = 1;
					}
					if (inventory[i] == 35) {
						hasminmp++;
					}
					if (inventory[i] == 36) {
						hasbeam = 1;
					}
					if (i >= 0 && i < 14 && inventory[i] == 37) {
						hasbuy++;
					}
					if (inventory[i] == 37) {
						hasdelite++;
					}
					if (inventory[i] == 38) {
						hasKey++;
					}
					if (inventory[i] == 39) {
						hasCStone++;
					}
				}

				// ドロップアイテムの抽選
				if (hasEmptySlot == 1) {
					// Drops happen only after a rare or boss battle and only with a free slot. A
					// random pick from tdg is taken first; then, with nextRandom(10) > 6, rare ids
					// 41..44 may replace it with item 35, 36 or 37 depending on what the player
					// holds. Separately, nextRandom(200) > 198 - hasbuy turns any victory with a
					// free slot into item 34, more often with item 37 in the battle slots.
					int tdg[] = new int[] { 31, 31, 27, 31, 28, 31, 33, 31, 29, 31 };

					int drop = lastDrop <= 0 && bossTrigger <= 0 ? 0
							: tdg[menus.nextRandom(10)];

					if (lastDrop > 40 && menus.nextRandom(10) > 6) {
						if (lastDrop == 41 && hasbuy == 0) {
							drop = 37;
						}
						if (lastDrop == 42 && hasdelite >= 1) {
							drop = 35;
						}
						if (lastDrop == 43 && hasbuy < 2) {
							drop = 37;
						}
						if (lastDrop == 44 && hasdelite >= 3 && hasbeam == 0) {
							drop = 36;
						}
					}

					if (menus.nextRandom(200) > 198 - hasbuy) {
						item = 34;
					} else {
						item = drop;
					}
				} else {
					item = 0;
				}

				// addItem keeps the drop because a free slot was found above.
				if (item != 0) {
					addItem(item);
				}

				activity.player.stop();
				playMusic(3);
				// Victory backdrop in screenBitmap; the loop draws the gains, the level-up and the
				// item over it.
				showScreen(8, 0);

				boolean loop = false;
				touchLatch = 1;
				while (loop == false) {

					canvas = getHolder().lockCanvas();
					if (canvas != null) {
						hud.drawLevelUpScreen(expup, goldSum, up1, up2, levelup,
								itemget, item, screenBitmap, itemBitmaps,
								canvas, paint, menus);

						getHolder().unlockCanvasAndPost(canvas);

					}

					if (touching == 0) {
						touchLatch = 0;

					}

					if (touching == 1 && touchLatch == 0) {

						if (touchX > toScreen(145) && touchX < toScreen(305)
								&& touchY > toScreen(420)
								&& touchY < toScreen(460)) {
							loop = true;

						}

					}
					if (activity.exitRequested == 1) {
						break;
					}
					menus.pause(10);

				}
				activity.player.stop();

				// A won boss battle is recorded at bossTrigger - 1, and the area's tiles are
				// reloaded and the view redrawn.
				if (bossTrigger > 0) {
					bossDefeated[bossTrigger - 1] = 1;
					loadMap(area);
					renderMapTiles(mapX, mapY);

				}
				// The gap before the next random battle after a win is longer than after an area
				// change, by 10 extra steps.
				encounters = -10 - menus.nextRandom(20);
				lastDrop = 0;
				bossTrigger = 0;
				state = 10;
				touchLatch = 1;

				// The first time all three bosses are beaten, the clear scene follows.
				if (bossDefeated[0] == 1 && bossDefeated[1] == 1
						&& bossDefeated[2] == 1 && gameCleared != 1) {
					state = 89;
				}

				if (state == 10 && activity.exitRequested != 1) {
					playMusic(1);
				}

			}

			// ゲームクリア
			if (state == 89) {
				// On the first clear the clear track plays and the message scrolls up from y 100
				// to 20, as u drops by one per frame from 1000 to 200. On later visits, such as
				// the return from the store page, it stays at y 20.
				int u = 200;

				if (gameCleared == 0) {
					playMusic(4);
					u = 1000;
					showScreen(5, 0);
				}

				boolean loop = false;
				touchLatch = 1;
				while (loop == false) {

					canvas = getHolder().lockCanvas();
					if (canvas != null) {
						canvas.drawBitmap(screenBitmap, 0, 0, null);

						menus.drawBitmap(messageBitmaps[4], 0, u / 10,
								canvas, paint);
						getHolder().unlockCanvasAndPost(canvas);
					}

					if (u > 200) {
						u = u - 1;
					}
					if (touching == 0) {
						touchLatch = 0;

					}
					if (touching == 1 && touchLatch == 0) {

						if (touchX > toScreen(165) && touchX < toScreen(305)
								&& touchY > toScreen(420)
								&& touchY < toScreen(460)) {
							loop = true;
							state = 10;
							activity.player.stop();
							playMusic(1);

						}

						// The store-page button goes to state 5, which returns here through
						// nextScene 89.
						if (touchX > toScreen(15) && touchX < toScreen(155)
								&& touchY > toScreen(420)
								&& touchY < toScreen(460)) {
							loop = true;
							state = 5;
							nextScene = 89;

						}

					}

					if (activity.exitRequested == 1) {
						break;
					}
					menus.pause(1);

				}

				// Set after the loop, so returning from the store page shows the message without
				// the scroll and the clear track.
				gameCleared = 1;

				if (state == 10 && activity.exitRequested != 1) {
					activity.player.stop();
					playMusic(1);
				}

			}

			if (state == 99) {
				activity.player.stop();
				playMusic(5);

				// Set to 2 before the loop, so the title follows on the next pass however the loop
				// ends; a single tap is enough to leave.
				state = 2;
				boolean loop = false;
				touchLatch = 1;
				while (loop == false) {
					canvas = getHolder().lockCanvas();

					if (canvas != null) {
						canvas.drawColor(Color.BLACK);
						menus.drawBitmap(messageBitmaps[3], 25, 180,
								canvas, paint);
						getHolder().unlockCanvasAndPost(canvas);
					}
					if (touching == 0) {
						touchLatch = 0;
					}

					if (touching == 1 && touchLatch == 0) {

						loop = true;

					}

					if (activity.exitRequested == 1) {
						break;
					}

					menus.pause(10);

				}

				activity.player.stop();

			}

			// An exit request from the activity ends gameLoop with a plain finish.
			if (activity.exitRequested == 1) {
				exitFlag = true;
				exitMode = 2;
			}
			menus.pause(10);
		}

		// 画面設定を切り替えて再起動
		if (exitMode == 1) {

			// Toggles the int "screen" in the separate "pref" file: 0 becomes 1, and any other
			// value becomes 0. The activity then finishes and a fresh MainActivity is started.
			clearScreen();
			SharedPreferences pref = activity.getSharedPreferences("pref",
					Context.MODE_PRIVATE);
			int scr = pref.getInt("screen", 0);

			int nscr = 0;
			if (scr == 0) {
				nscr = 1;
			}

			SharedPreferences.Editor e = pref.edit();
			e.putInt("screen", nscr);
			e.commit();
			activity.finish();

			Intent intent2 = new Intent(activity, MainActivity.class);
			activity.startActivity(intent2);
		}

		if (exitMode == 2) {
			activity.finish();
		}

	}

	void loadMap(int p) {

		// Reads mapdata<p>.txt from assets, 2500 characters row by row. Every character is
		// consumed, including any line break, and its position in the code string below becomes
		// the tile index stored at mapData[x][y]. A character not in the string gives -1. Any
		// exception is swallowed, so cells not yet read keep their earlier contents.
		AssetManager as = getResources().getAssets();

		try {
			InputStream is = as.open("mapdata" + p + ".txt");
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			for (int y = 0; y < 50; y++) {
				for (int x = 0; x < 50; x++) {
					char c = (char) br.read();
					String s = "" + c;
					String da = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
							+ "!#$%&'()-=^~<>?/[{]}@`+*";
					mapData[x][y] = (byte) da.indexOf(s);

				}

			}

			br.close();

		} catch (Exception e) {

		}
		Resources res = getContext().getResources();

		// エリアごとのタイル画像番号
		int mapArray[] = new int[10];
		mapArray[1] = 1;
		mapArray[2] = 2;
		mapArray[3] = 1;
		mapArray[4] = 2;
		mapArray[5] = 3;
		mapArray[6] = 4;
		mapArray[7] = 5;
		mapArray[8] = 6;
		mapArray[9] = 6;

		int resId = getResources().getIdentifier(
				"map" + Integer.toString(mapArray[p]), "drawable",
				activity.getPackageName());

		mapTiles = BitmapFactory.decodeResource(res, resId);

	}

	// スクロール中のマップを描く（ずらした前の画面＋新しく見える1列）
	void drawMapView(int x, int y) {

		// Called once per frame during a scroll, with mapX/mapY already moved. It draws the
		// snapshot in mapBackBitmap shifted by stepOffset, then the newly exposed row or column of
		// tiles beside it. The snapshot goes through canvas.drawBitmap in real pixels, hence
		// toScreen, while menus.drawBitmap is given virtual units as elsewhere. Moves 5..8 match
		// no branch and leave the view unchanged.
		Bitmap ii;

		canvas = new Canvas(mapCanvasBitmap);

		// top
		if (moveDir == 1) {
			// Moving up: y is the new top row, which slides in from above as the old view moves
			// down.
			canvas.drawBitmap(mapBackBitmap, 0, toScreen(stepOffset), null);
			for (int i = 0; i < 10; i++) {
				byte bt = mapData[x + i][y];
				// Tiles sit 16 per row in 32-pixel cells, at column bt % 16 and row bt / 16.
				// Example: tile 64 is column 0, row 4, cut from (0,128).
				int s = bt / 16 * 16;

				ii = Bitmap.createBitmap(mapTiles, ((bt - s) * 32), bt / 16 * 32,
						32, 32);

				menus.drawBitmap(ii, i * 32, stepOffset - 32, canvas, paint);

			}

		}

		// right
		if (moveDir == 2) {
			// Moving right: column x + 9 is the new right edge, drawn entering from the right as
			// the old view shifts left.
			canvas.drawBitmap(mapBackBitmap, -toScreen(stepOffset), 0, null);
			for (int i = 0; i < 10; i++) {
				byte bt = mapData[x + 9][y + i];
				byte x1 = (byte) (bt / 16 * 16);
				ii = Bitmap.createBitmap(mapTiles,
						(bt - x1) * 32,
						bt / 16 * 32, 32, 32);

				menus.drawBitmap(ii, 320 - stepOffset, i * 32, canvas, paint);

			}

		}

		// bottom
		if (moveDir == 3) {
			// Moving down: row y + 9 is the new bottom row, entering from below.
			canvas.drawBitmap(mapBackBitmap, 0, -toScreen(stepOffset), null);
			for (int i = 0; i < 10; i++) {
				byte bt = mapData[x + i][y + 9];
				byte x1 = (byte) (bt / 16 * 16);

				ii = Bitmap.createBitmap(mapTiles,
						(bt - x1) * 32,
						bt / 16 * 32, 32, 32);

				menus.drawBitmap(ii, i * 32, 320 - stepOffset, canvas, paint);

			}

		}

		// left
		if (moveDir == 4) {
			// Moving left: column x is the new left edge, entering from the left.
			canvas.drawBitmap(mapBackBitmap, toScreen(stepOffset), 0, null);
			for (int i = 0; i < 10; i++) {
				byte bt = mapData[x][y + i];
				byte x1 = (byte) (bt / 16 * 16);
				ii = Bitmap.createBitmap(mapTiles,
						(bt - x1) * 32,
						bt / 16 * 32, 32, 32);

				menus.drawBitmap(ii, stepOffset - 32, i * 32, canvas, paint);

			}

		}

	}

	void drawInventory() {

		Bitmap tmpBitmap;

		// Draws on the current canvas field, so callers lock it or call showScreen first. Icons
		// sit at the actionTable positions for slots 0..62, and locked slots show the item-41
		// icon.
		canvas.drawColor(Color.BLACK);
		menus.drawBitmap(imageBitmaps[5], 0, 0, canvas, paint);
		menus.drawText("EXIT", 128, 431, canvas);

		for (int i = 0; i < 63; i++) {
			if (inventory[i] != 0) {
				tmpBitmap = itemBitmaps[inventory[i]];

				menus.drawBitmap(tmpBitmap, actionTable.getIconX(i), actionTable.getIconY(i), canvas,
						paint);

			}

		}

	}

	// 該当BGMを再生
	void playMusic(int id) {
		// Track music<id> from raw resources. Volume follows volumeLevel, and playState records
		// the id on the activity.
		int resId = getResources().getIdentifier(
				"music" + Integer.toString(id),
				"raw", activity.getPackageName());
		// A new player is created on every call, and the old one is released first. Tracks 1 and 2
		// loop.
		if (activity.player != null) activity.player.release();
		activity.player = MediaPlayer.create(getContext(), resId);

		activity.player.setVolume(volumes[volumeLevel], volumes[volumeLevel]);
		activity.player.seekTo(0);
		if (id == 1 || id == 2) {
			activity.player.setLooping(true);
		} else {
			activity.player.setLooping(false);
		}
		activity.player.start();
		activity.playState = id;
	}

	// 回復アイテムの効果 (combat: 0=フィールド, 1=バトル中)
	void applyHeal(int t, int combat) {
		// Heal amounts are indexed by t - 30, so t must be 30..34. Items 30 and 31 add 100 and 200
		// HP, 32 and 33 add 50 and 100 AP, and 34 restores both fully. The caller clears the
		// item's slot.
		int[] hsp = new int[] { 100, 200, 50, 100, 200 };
		int hh = hsp[t - 30];

		int hp1, ap1;
		// Old values are kept for the recovery panel, which animates from old to new.
		hp1 = hp;
		ap1 = ap;

		// Field heals draw over the inventory backdrop and battle heals over the slot backdrop.
		if (combat == 0) {
			showScreen(3, 0);
		}

		if (combat == 1) {
			showScreen(1, 0);
		}

		if (t == 30 || t == 31) {
			hp = hh + hp;
		}
		if (hp > maxHp) {
			hp = maxHp;
		}

		if (t == 32 || t == 33) {
			ap = hh + ap;
			if (combat == 0 && ap > maxAp) {
				ap = maxAp;
			}

			// In battle, AP may go up to twice maxAp; the victory block trims it back to maxAp.
			if (combat == 1 && ap > maxAp * 2) {
				ap = maxAp * 2;
			}

		}

		if (t == 34) {
			hp = maxHp;
			ap = maxAp;

			if (combat == 1) {
				ap = maxAp * 2;
			}

		}

		// Eleven frames, with step i from 0 to 10 passed to the recovery panel.
		for (int i = 0; i < 11; i++) {

			canvas = getHolder().lockCanvas();
			if (canvas != null) {
				canvas.drawBitmap(screenBitmap, 0, 0, null);
				if (combat == 0) {
					menus.drawRecoveryPanel(80, 230, hp, ap, maxHp, maxAp, hp1, ap1,
							menus.calcBonus(inventory), menus.calcBonus(inventory), i, canvas, paint);
				}

				if (combat == 1) {

					battle.drawFrame(canvas, paint, menus, battleState);

					menus.drawRecoveryPanel(12, 332, hp, ap, maxHp, maxAp, hp1, ap1,
							menus.calcBonus(inventory), menus.calcBonus(inventory), i, canvas, paint);
				}

				getHolder().unlockCanvasAndPost(canvas);

			}

			if (activity.exitRequested == 1) {
				break;
			}

			menus.pause(40 - animSpeed * 5);

		}

	}

	// 320基準の座標を画面の座標に変換
	int toScreen(int x) {
		// Truncates toward zero. Example: scale 2.25 maps 320 to 720 and 80 to 180.
		return (int) ((float) x * scale);
	}

	// 操作パネルとマップを描く
	void drawBackground() {

		// Draws the control panel below y 320 first, then the current map view at the top, both
		// onto the canvas field.
		menus.drawBitmap(imageBitmaps[0], 0, 320, canvas, paint);
		canvas.drawBitmap(mapCanvasBitmap, 0, 0, null);

	}

	void renderMapTiles(int x, int y) {

		byte bt;
		int s;

		// Full redraw of the 10x10 view from world cell (x,y), with j as the column and i as the
		// row. Field code keeps x and y within 0..40, so the view stays on the loaded 50x50 cells.
		// Each tile is cut from the sheet, retrying once after garbage collection on
		// OutOfMemoryError.
		canvas = new Canvas(mapCanvasBitmap);

		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {

				bt = mapData[j + x][i + y];
				s = bt / 16 * 16;

				try {
					tileBitmap = Bitmap.createBitmap(mapTiles,
							((bt - s) * 32), bt / 16 * 32, 32, 32);
				} catch (OutOfMemoryError e) {
					System.gc();

					tileBitmap = Bitmap.createBitmap(mapTiles,
							((bt - s) * 32), bt / 16 * 32, 32, 32);

				}

				menus.drawBitmap(tileBitmap, j * 32, i * 32, canvas, paint);

			}

		}

	}

	void drawDimmedMap() {

		// Map view with the player sprite under a black layer of alpha 200, used behind the battle
		// and victory screens.
		canvas.drawBitmap(mapCanvasBitmap, 0, 0, null);

		menus.drawBitmapRegion(picBitmaps[10],
				playerTileX * 32 - 4, playerTileY * 32 - frameY[animFrame] - 8,
				frameX[animFrame] * 40, facing * 40, 40, 40, canvas);
		paint.setARGB(200, 0, 0, 0);
		canvas.drawRect(0, 0, toScreen(320), toScreen(320), paint);
		paint.setAlpha(255);

	}

	// screenBitmapに各画面の背景を描いておく
	void showScreen(int type, int data2) {

		// Wraps screenBitmap in the canvas field so the helpers below draw into it; the next
		// lockCanvas replaces the field again. The scene loops then copy this prepared picture at
		// the start of each frame.
		canvas = new Canvas(screenBitmap);

		if (type == 0) {
			drawDimmedMap();

			menus.drawBitmap(imageBitmaps[8], 0, 320, canvas, paint);

			menus.drawPanelRow(12, 332, hp, ap, maxHp, maxAp, menus.calcBonus(inventory), canvas, paint);

		}

		if (type == 1) {
			drawDimmedMap();
			menus.drawBitmap(imageBitmaps[8], 0, 320, canvas, paint);

			menus.drawPanelRow(12, 332, hp, ap, maxHp, maxAp, menus.calcBonus(inventory), canvas, paint);

			menus.drawSlots(inventory, itemBitmaps, canvas, paint);

		}

		if (type == 2) {

			drawDimmedMap();

		}

		if (type == 3) {
			drawInventory();

			menus.drawBitmap(imageBitmaps[4], 20, 200, canvas,
					paint);

			// Field heal backdrop with the HP/AP panel at (80,230), the same place applyHeal
			// animates the field panel.
			menus.drawPanelRow(80, 230, hp, ap, maxHp, maxAp, menus.calcBonus(inventory), canvas, paint);

		}

		if (type == 5) {

			drawBackground();
			menus.drawBitmapRegion(picBitmaps[10],
					playerTileX * 32 - 4, playerTileY * 32 - frameY[animFrame] - 8,
					frameX[animFrame] * 40, facing * 40, 40, 40, canvas);

			hud.drawClearMessage(imageBitmaps[9], canvas, paint, menus);

		}

		if (type == 6) {
			drawInventory();
		}

		if (type == 7) {
			drawBackground();

			menus.drawBitmapRegion(picBitmaps[10],
					playerTileX * 32 - 4, playerTileY * 32 - frameY[animFrame] - 8,
					frameX[animFrame] * 40, facing * 40, 40, 40, canvas);

			hud.drawOptionMenu(imageBitmaps, canvas, paint, menus);

		}

		if (type == 8) {
			drawDimmedMap();
			menus.drawBitmap(messageBitmaps[2], 60, 70,
					canvas, paint);

			menus.drawBitmap(imageBitmaps[7], 0, 320, canvas, paint);
			menus.drawPanelRow(12, 332, hp, ap, maxHp, maxAp, menus.calcBonus(inventory), canvas, paint);
			menus.drawText("EXIT", 194, 432, canvas);

		}

		if (type == 9) {
			drawBackground();
			hud.drawBuyDetail(selectedItem, gold,
					imageBitmaps[2], picBitmaps[2],
					itemBitmaps, canvas, paint, menus);

		}

		if (type == 10) {
			drawBackground();

			menus.drawBitmapRegion(picBitmaps[10],
					playerTileX * 32 - 4, playerTileY * 32 - frameY[animFrame] - 8,
					frameX[animFrame] * 40, facing * 40, 40, 40, canvas);

			paint.setARGB(200, 0, 0, 0);
			canvas.drawRect(0, 0, toScreen(320), toScreen(320), paint);
			paint.setAlpha(255);

		}

	}

	public void clearScreen() {
		// Blanks the visible surface once, used before new games, loading and the screen-setting
		// restart.
		canvas = getHolder().lockCanvas();

		if (canvas != null) {
			canvas.drawColor(Color.BLACK);
			getHolder().unlockCanvasAndPost(canvas);

		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Runs on the UI thread. The position is updated on every event, including moves, so drag
		// states follow the finger; touching changes only on down and up. Returning true keeps the
		// rest of the gesture coming to this view.
		touchX = (int) event.getX();
		touchY = (int) event.getY();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			touching = 0;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touching = 1;

		}
		return true;
	}

	@Override
	public void run() {
		// Game-thread entry: the title track starts before gameLoop loads its resources.
		playMusic(0);
		gameLoop();
	}

}
