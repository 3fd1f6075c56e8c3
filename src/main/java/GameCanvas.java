/*
 * Runs a vertical scrolling shooter on a fixed 128 by 128 canvas. The constructor starts a
 * background thread that calls updateGame about every 20 ms and then queues a repaint, while the
 * UI thread delivers key events and paint calls. currentScreen picks the state: key handlers
 * mostly set flags such as moveUp, actionPending and backPending, and updateGame or the draw
 * methods act on them, so the purchase, revive and checkout screens do their work from paint.
 * Player shots, enemies, enemy shots and items live in fixed-size parallel arrays whose slots are
 * reused through active flags. The static accessors at the end let code holding a canvas read
 * tables and timing and set the boss and stage-won flags.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public String adUrl = "http://3g.qq.com/forward.jsp?from=kjavagame&bid=4";

	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * Set from SmsPayment.getInstance() each time a purchase, revive or checkout is confirmed
	 * while hasSended is false.
	 */
	public SmsPayment payment = null;

	/**
	 * Holds the result of the last send; every confirm screen applies its reward when it is true
	 * and then clears it, so each new confirm sends a new message.
	 */
	public boolean hasSended = false;
	public boolean onConfirming = false;
	public final int menuTop = 20;
	/**
	 * Y of the highlighted purchase row: it steps by 20 between menuTop (20) and 100, and its
	 * value picks the detail page that opens.
	 */
	public int menuY = menuTop;
	/**
	 * Selects the purchase detail text and reward in drawPurchaseDetail: 2 bombs, 3 lives, 4 full
	 * fire power, 5 double attack, 6 invincibility.
	 */
	public int page = 0;

	/**
	 * invincibleOn is a one-frame request that run() turns into a fresh 30-second countdown in
	 * invincibleLeft; lastInvincibleTick marks the start of the current second.
	 */
	public boolean invincibleOn = false;
	public int invincibleLeft = 0;
	public long lastInvincibleTick = 0L;
	/**
	 * Same request-and-countdown scheme as invincibility, read by checkBulletCollisions to double
	 * each hit.
	 */
	public boolean doubleAttackOn = false;
	public int doubleAttackLeft = 0;
	public long lastDoubleTick = 0L;
	public final int keyFire = -10;
	public final int keySoftRight = -11;
	public final int keySoftClear = -12;

	/**
	 * Lines drawn by drawCheckout, each centred and placed 20 px below the one before, from y 5.
	 */
	public String[] checkoutTexts = new String[] { "开启更刺激", "更好玩的新地图", "试试吧。",
			"收费3元" };

	public String[] reviveTexts = new String[] { "很抱歉，", "你挂了，", "复活需要",
			"收费3元" };

	public String[] bombTexts = new String[] { "炸弹不够用了？", "不用怕，",
			"使用此功能可以", "获得三个炸弹，", "收费3元" };
	public String[] lifeTexts = new String[] { "获得2条生命", "收费3元" };
	public String[] fireTexts = new String[] { "直接获得满火力", "收费3元" };
	public String[] doubleTexts = new String[] { "获得双倍攻击", "时间30秒，", "过关无效。", "收费3元" };
	public String[] invincibleTexts = new String[] { "获得无敌", "时间30秒,", "过关无效，", "收费3元" };

	/**
	 * menuOpen shows the purchase overlay (the game is paused while it shows); infoShown switches
	 * the overlay from the list to a detail page.
	 */
	private boolean menuOpen = false;
	private boolean infoShown = false;
	/**
	 * Both flags are set by confirm keys and cleared by whichever draw method acts on them; either
	 * one counts as a confirm.
	 */
	private boolean actionPending = false;
	private boolean actionPressed = false;
	private boolean backPending = false;
	private final int reservedValue = 2;

	private GameMidlet midlet;
	private Thread gameThread;
	private Random random;
	/**
	 * Boss prepared by startStage for the current stage; spawnBoss moves it into boss once the
	 * enemy script is used up, and updateBoss clears boss again at phase 40.
	 */
	private Boss pendingBoss;
	private Boss boss;
	/**
	 * False while paused: run() then skips updateGame, and render draws only the pause or purchase
	 * overlay.
	 */
	private boolean running = true;
	/**
	 * Holds one of the STATE_ constants, or -10 for the revive offer that checkGameOver switches
	 * to.
	 */
	private int currentScreen = 0;
	private int bossDrawCount = 0;
	private int frameCount = 0;
	/**
	 * Frames to wait after the stage is won before the clear screen appears; set through
	 * setStageClearDelay.
	 */
	private int stageClearDelay = 0;

	/**
	 * Drawing and clipping assume a 128 by 128 screen; many literal coordinates such as 64 for the
	 * centre and 127 or 128 for the edges rely on it.
	 */
	private final int CANVAS_WIDTH = 128;
	private final int CANVAS_HEIGHT = 128;
	private final int STATE_LOAD = 1;
	private final int STATE_MAINMENU = 2;
	private final int STATE_ABOUT = 3;
	private final int STATE_PLAY = 8;
	private final int STATE_HELP = 10;
	private final int STATE_STAGE_CLEAR = 12;
	private final int STATE_ALL_CLEAR = 13;
	private final int STATE_STAGE_BEGIN = 14;
	private final int STATE_TO_MENU = 15;
	private final int STATE_LOAD_STAGE = 16;

	private int topScore = 0;
	private boolean bossExploding;
	private int explosionFramesLeft;

	/**
	 * The tables are scaled to ±10 and a full turn spans 32 entries: index 8 points straight up
	 * (sin -10), 16 left, 24 down, and entries 32 to 39 repeat 0 to 7.
	 */
	private final int[] cosTable = { 10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7,
			-6, -3, -2, 0, 2, 3, 6, 7, 8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2 };
	private final int[] sinTable = { 0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3, -2, 0, 2, 3, 6, 7,
			8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10 };
	/**
	 * Indexed by stage 1 to 4, index 0 unused. bossHalfW and bossHalfH are the hit box half-sizes
	 * that checkBulletCollisions compares with the distance of a shot from the boss centre.
	 */
	private final int[] bossFrameWidths = { 0, 88, 179, 87, 247 };
	private final int[] bossFrameHeights = { 0, 70, 60, 101, 127 };
	private final int[] bossHalfW = { 0, 27, 89, 16, 123 };
	private final int[] bossHalfH = { 0, 27, 13, 30, 3 };

	/**
	 * Images are static, so all instances share them; the load and state-change code sets them to
	 * null to free memory and reloads them when needed.
	 */
	private static Image titleImage;
	private static Image arrowImage;
	private static Image menuImage;
	private int menuIndex = 1;
	private static Image playerImage;
	private static Image stageImage;
	private static Image lifeImage;
	private static Image bombIconImage;
	private static Image wingmanImage;
	private static Image playerShotImage;
	private static Image subShotImage;
	private static Image laserImage;
	private int flashTimer = 0;
	/**
	 * Player centre in screen pixels; once the entry glide ends, movePlayer keeps it within x
	 * 3..125 and y 7..121.
	 */
	private int playerX;
	private int playerY;
	private boolean wingmanOn = true;
	/**
	 * Wingman centres, recomputed on every paint in drawWingmen as 7 px to each side and 15 px
	 * above the player; fireWingmen and checkEnemyShots use the values from the last paint.
	 */
	private int[] wingX = new int[2];
	private int[] wingY = new int[2];
	private int playerSpeed = 3;
	private boolean alive = true;
	private int deathTicks = 0;
	/**
	 * While positive, movePlayer moves the player up 4 px per frame and ignores input. startStage
	 * sets 20 and updatePlayerTimers lowers it before movePlayer runs, so the ship rises 19 times,
	 * from y 148 to 72.
	 */
	private int entryTimer = 0;
	/**
	 * Counts the ship in play too, so drawHud shows lives - 1 icons; at 0 checkGameOver opens the
	 * revive screen.
	 */
	private int lives = 2;
	private int bombs = 1;
	/**
	 * Bomb recharge: grows by 1 per frame, plus 3 per key press, while no bomb is left; when
	 * energyTicks / 30 reaches 15 (450 ticks) a bomb is added and the counter resets.
	 */
	private int energyTicks = 0;
	private int score = 0;
	/**
	 * Frames during which hitPlayer does nothing and drawPlayer blinks the ship.
	 */
	private int invulnTimer = 0;
	/**
	 * Ranges 1 to 4 and picks the fire pattern; upgradeWeapon caps it at 4 and turns further
	 * pickups into 1000 points, and hitPlayer drops it back to 1.
	 */
	private int weaponLevel = 1;

	// Bullet positions are stored multiplied by 10
	private int[] bulletSlots = new int[30];
	/**
	 * Only the length of bulletSlots (30) is used. bulletXs and bulletYs hold tenths of a pixel
	 * and bulletDx and bulletDy are added each frame, so a dy of -110 moves 11 px up per frame.
	 */
	private int[] bulletXs = new int[30];
	private int[] bulletYs = new int[30];
	private int[] bulletDx = new int[30];
	private int[] bulletDy = new int[30];
	private boolean[] bulletActive = new boolean[30];
	/**
	 * The spawn calls here use type 1 for the main gun, 10 and 11 for wingman shots and 5 for the
	 * bomb laser; checkBulletCollisions and drawBullets give each type its own damage and look.
	 */
	private int[] bulletType = new int[30];
	/**
	 * Counts down each frame; once it drops below 0 fireWeaponPattern fires and sets it to 5, so
	 * the main gun fires every 6th frame.
	 */
	private int fireCooldown;
	/**
	 * Reaches 0 on the first frame, so the wingmen fire at once and then every 30 frames.
	 */
	private int wingmanFireTimer;
	/**
	 * Background offset 0..127; drawScrollBackground draws the stage image at scrollY and at
	 * scrollY - 127 so the two copies tile the screen.
	 */
	private int scrollY;
	/**
	 * Held-direction flags set by keyPressed and cleared by keyReleased; up and down also act as
	 * one-shot row moves in the purchase list.
	 */
	private boolean moveUp = false;
	private boolean moveDown = false;
	private boolean moveLeft = false;
	private boolean moveRight = false;
	private static Image[] enemyImages = new Image[8];
	private static Image bombBlastImage;

	/**
	 * Twenty enemy slots. A slot is free when enemyType is 0 and explosionFrame is 6 or more.
	 * enemyState is a movement phase in moveEnemies and also picks the sprite frame for types 2
	 * and 6. enemyAge counts frames alive and times enemyFire.
	 */
	private boolean[] enemyActive = new boolean[20];
	private int[] enemyType = new int[20];
	private int[] enemyX = new int[20];
	private int[] enemyY = new int[20];
	private int[] enemyState = new int[20];
	private int[] enemyDx = new int[20];
	private int[] enemyDy = new int[20];
	private int[] enemyWidth = new int[20];
	private int[] enemyHeight = new int[20];
	private int[] enemyHp = new int[20];
	private int[] enemyScore = new int[20];
	private boolean[] enemyHasDrop = new boolean[20];
	// Explosion frame of a destroyed enemy; 99 when no explosion runs
	private int[] explosionFrame = new int[20];
	private int[] enemyAge = new int[20];
	/**
	 * Only indices 1, 3 and 5 are loaded, in loadImagesByProgress.
	 */
	private Image[] enemyBulletImages = new Image[6];

	/**
	 * 100 enemy shot slots with positions in tenths of a pixel, like the player shots;
	 * spawnEnemyShot takes the first free slot and drops the shot when none is free.
	 */
	private boolean[] enemyBulletActive = new boolean[100];
	private int[] enemyBulletType = new int[100];
	private int[] enemyBulletX = new int[100];
	private int[] enemyBulletY = new int[100];
	private int[] enemyBulletDx = new int[100];
	private int[] enemyBulletDy = new int[100];
	/**
	 * Scratch result of the last aimAt call; each caller reads it right after assigning it.
	 */
	private int[] aim = new int[2];

	/**
	 * Ten power-up slots. itemDir is a keypad-style direction (8 up, 2 down, 4 left, 6 right, 7,
	 * 9, 1 and 3 diagonals) and itemSteps counts the moves left before the item turns.
	 */
	private boolean[] itemActive = new boolean[10];
	private static Image itemImage;
	private int[] itemX = new int[10];
	private int[] itemY = new int[10];
	private int[] itemDir = new int[10];
	private int[] itemDx = new int[10];
	private int[] itemDy = new int[10];
	private int[] itemSteps = new int[10];
	private static Image bossBombImage;
	private int idleTicks = 0;
	/**
	 * Advanced once per frame in STATE_LOAD: the logo shows below 100, image groups load in
	 * 5-frame bands from 101 to 154, and the main menu opens after 160. Any key press jumps it to
	 * 100.
	 */
	private int loadProgress = 0;
	private int introTicks = 0;
	private int menuTicks = 0;
	private static Image logoImage;
	private int stage = 1;
	private boolean scriptLoaded = false;
	/**
	 * The current stage's wave list: loadScript spawns one entry every 30 frames, where 0 spawns
	 * nothing and other values select spawnWave cases.
	 */
	private int[] script = null;
	private int scriptIndex;
	/**
	 * Set when the script runs out; it makes updateBoss call spawnBoss and switches drawing from
	 * enemies to the boss.
	 */
	private boolean bossActive = false;
	private boolean bossLoaded = false;
	/**
	 * Reset by startStage; at 40 or more drawGameOver shows the game-over text and the left soft
	 * key returns to the menu.
	 */
	private int endTicks = 0;
	private boolean stageWon = false;
	/**
	 * Enables the fifth menu entry, Continue. resetGame sets it, and leaving to the menu from the
	 * game-over, revive, checkout or ending screens clears it.
	 */
	private boolean canContinue = false;
	public boolean gameRunning = true;
	/**
	 * Compared one by one with released keys on the help screen; entries 1 to 9 are the keypad
	 * codes that keyPressed uses for up, up, down, down, left, right, left, right, followed by the
	 * 5 key.
	 */
	private final int[] cheatCode = { 0, 50, 50, 56, 56, 52, 54, 52, 54, 53, 0 };
	private int cheatIndex = 0;
	private boolean infiniteLives = false;
	private int cheatFlashTicks = 0;

	/**
	 * Draws the purchase list on the left half and handles its input, since keys reach it only
	 * through flags. Up and down move menuY by 20 with wrap-around (up from 20 goes to 100, down
	 * from 100 goes to 20). A confirm picks page 2 to 6 from menuY and sets infoShown, so
	 * drawPaused shows drawPurchaseDetail on the next paint. Only one flag is acted on per paint.
	 */
	private final void drawPurchaseList(Graphics g)
	{
		g.setColor(0x00);
		g.fillRect(0, 10, 64, 118);
		g.setFont(font);
		g.setColor(255);
		// Highlight bar behind the selected row, 18 px tall at menuY.
		g.fillRect(0, menuY, 64, 18);
		g.setColor(0xffffff);
		g.drawString("购买炸弹", 10, 20, Graphics.TOP | Graphics.LEFT);
		g.drawString("购买生命", 10, 40, Graphics.TOP | Graphics.LEFT);
		g.drawString("购买火力", 10, 60, Graphics.TOP | Graphics.LEFT);
		g.drawString("双倍攻击", 10, 80, Graphics.TOP | Graphics.LEFT);
		g.drawString("购买无敌", 10, 100, Graphics.TOP | Graphics.LEFT);
		if (moveUp) {
			moveUp = false;
			menuY = menuY == 20 ? 100 : menuY - 20;
		} else if (moveDown) {
			moveDown = false;
			menuY = menuY == 100 ? 20 : menuY + 20;
		} else if (actionPending || actionPressed) {
			actionPending = false;
			actionPressed = false;
			switch (menuY) {
			case 20:
				page = 2;
				infoShown = true;
				break;
			case 40:
				page = 3;
				infoShown = true;
				break;
			case 60:
				page = 4;
				infoShown = true;
				break;
			case 80:
				page = 5;
				infoShown = true;
				break;
			case 100:
				page = 6;
				infoShown = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the description for page. On confirm it sends the purchase through SmsPayment and
	 * applies the reward only when send reports success; drawSendSuccess then closes the overlay.
	 * Back closes the overlay without buying. The five branches differ only in their text array
	 * and reward.
	 */
	private final void drawPurchaseDetail(Graphics g)
	{
		System.out.println("buyString(Graphics g)");
		g.setColor(0x00);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(font);
		if (page == 2) {
			g.setColor(255, 255, 255);
			for (int i = 0; i < bombTexts.length; i++) {
				// (128 - width) >> 1 centres the line: a 60 px line starts at x 34. Lines are 20
				// px apart from y 5.
				g.drawString(bombTexts[i], (CANVAS_WIDTH - (font.stringWidth(bombTexts[i]))) >> 1, 5 + (i * 20),
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(255, 255, 255);
			g.drawString("确定", 0, getHeight() - 20, 0);
			g.drawString("返回", getWidth() - 35, getHeight() - 20, 0);

			if (actionPressed || actionPending) {
				actionPressed = false;
				actionPending = false;
				if (!hasSended) {
					payment = SmsPayment.getInstance();
					payment.setMessage("1066000000", "ORDER_CODE");

					// On a failed send nothing is granted and the page stays open, so a later
					// confirm tries again.
					hasSended = payment.send();
				}
				if (hasSended) {

					// Bombs add to the current stock, so they can exceed the single bomb a respawn
					// gives.
					bombs += 3;

					drawSendSuccess(g);
					hasSended = false;
				}

			} else if (backPending) {
				backPending = false;
				menuOpen = false;
				infoShown = false;
			}
		} else if (page == 3) {
			g.setColor(255, 255, 255);
			for (int i = 0; i < lifeTexts.length; i++) {
				g.drawString(lifeTexts[i], (CANVAS_WIDTH - (font.stringWidth(lifeTexts[i]))) >> 1, 5 + (i * 20),
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(255, 255, 255);
			g.drawString("确定", 0, getHeight() - 20, 0);
			g.drawString("返回", getWidth() - 35, getHeight() - 20, 0);

			if (actionPressed || actionPending) {
				actionPressed = false;
				actionPending = false;
				if (!hasSended) {
					payment = SmsPayment.getInstance();
					payment.setMessage("1066000000", "ORDER_CODE");

					hasSended = payment.send();
				}
				if (hasSended) {

					lives += 2;

					drawSendSuccess(g);
					hasSended = false;
				}

			} else if (backPending) {
				backPending = false;
				menuOpen = false;
				infoShown = false;
			}
		} else if (page == 4) {
			g.setColor(255, 255, 255);
			for (int i = 0; i < fireTexts.length; i++) {
				g.drawString(fireTexts[i], (CANVAS_WIDTH - (font.stringWidth(fireTexts[i]))) >> 1, 5 + (i * 20),
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(255, 255, 255);
			g.drawString("确定", 0, getHeight() - 20, 0);
			g.drawString("返回", getWidth() - 35, getHeight() - 20, 0);

			if (actionPressed || actionPending) {
				actionPressed = false;
				actionPending = false;
				if (!hasSended) {
					payment = SmsPayment.getInstance();
					payment.setMessage("1066000000", "ORDER_CODE");

					hasSended = payment.send();
				}
				if (hasSended) {

					// Sets the top fire pattern directly instead of stepping through
					// upgradeWeapon.
					weaponLevel = 4;

					drawSendSuccess(g);
					hasSended = false;
				}

			} else if (backPending) {
				backPending = false;
				menuOpen = false;
				infoShown = false;
			}
		} else if (page == 5) {
			g.setColor(255, 255, 255);
			for (int i = 0; i < doubleTexts.length; i++) {
				g.drawString(doubleTexts[i], (CANVAS_WIDTH - (font.stringWidth(doubleTexts[i]))) >> 1, 5 + (i * 20),
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(255, 255, 255);
			g.drawString("确定", 0, getHeight() - 20, 0);
			g.drawString("返回", getWidth() - 35, getHeight() - 20, 0);

			if (actionPressed || actionPending) {
				actionPressed = false;
				actionPending = false;
				if (!hasSended) {
					payment = SmsPayment.getInstance();
					payment.setMessage("1066000000", "ORDER_CODE");

					hasSended = payment.send();
				}
				if (hasSended) {

					// Only the request flag and a starting count are set here; run() restarts the
					// countdown on its own clock on its next loop.
					doubleAttackOn = true;
					doubleAttackLeft = 30;

					drawSendSuccess(g);
					hasSended = false;
				}

			} else if (backPending) {
				backPending = false;
				menuOpen = false;
				infoShown = false;
			}
		} else if (page == 6) {
			g.setColor(255, 255, 255);
			for (int i = 0; i < invincibleTexts.length; i++) {
				g.drawString(invincibleTexts[i], (CANVAS_WIDTH - (font.stringWidth(invincibleTexts[i]))) >> 1,
						5 + (i * 20), Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(255, 255, 255);
			g.drawString("确定", 0, getHeight() - 20, 0);
			g.drawString("返回", getWidth() - 35, getHeight() - 20, 0);

			if (actionPressed || actionPending) {
				actionPressed = false;
				actionPending = false;
				if (!hasSended) {
					payment = SmsPayment.getInstance();
					payment.setMessage("1066000000", "ORDER_CODE");

					hasSended = payment.send();
				}
				if (hasSended) {

					invincibleOn = true;
					invincibleLeft = 30;

					drawSendSuccess(g);
					hasSended = false;
				}

			} else if (backPending) {
				backPending = false;
				menuOpen = false;
				infoShown = false;
			}
		}

	}

	/**
	 * Clears the screen, draws the success text and closes the purchase overlay by clearing
	 * infoShown and menuOpen, whichever screen called it.
	 */
	private void drawSendSuccess(Graphics g) {
		g.setColor(0x00);
		g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		// The clip set just before limits this fill to the 128 by 128 canvas.
		g.fillRect(0, 0, 240, 320);
		g.setColor(255, 255, 255);

		g.drawString("发送成功", 0, 0, 0);
		infoShown = false;
		menuOpen = false;
	}

	/**
	 * Revive offer for state -10, shown after lives reach 0. On a successful purchase it restores
	 * the ship the way a respawn does (2 lives, 1 bomb, 60 frames of invulnerability, the entry
	 * glide from y 148), sets STATE_PLAY and calls togglePause. Back goes to the main menu and
	 * turns Continue off.
	 */
	private final void drawRevive(Graphics g)
	{
		g.setColor(0x00);
		g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		g.setColor(0x0ffffff);

		for (int i = 0; i < reviveTexts.length; i++) {
			g.drawString(reviveTexts[i], (CANVAS_WIDTH - (font.stringWidth(reviveTexts[i]))) >> 1, 5 + (i * 20),
					Graphics.TOP | Graphics.LEFT);
		}

		g.drawString("确定", 0, 108, 0);
		g.drawString("返回", 93, 108, 0);
		if (actionPressed || actionPending) {
			actionPressed = false;
			actionPending = false;
			if (!hasSended) {
				payment = SmsPayment.getInstance();
				payment.setMessage("1066000000", "ORDER_CODE");

				hasSended = payment.send();
			}
			if (hasSended) {

				drawSendSuccess(g);

				setState(STATE_PLAY);
				togglePause();
				lives = 2;
				alive = true;
				deathTicks = 0;
				bombs = 1;
				invulnTimer = 60;
				entryTimer = 20;
				playerX = 64;
				playerY = 148;
				clearActions();
				hasSended = false;
			}
		} else if (backPending) {
			backPending = false;
			menuIndex = 1;
			// The move to the menu goes through STATE_TO_MENU so that updateGame frees the stage
			// images and reloads the menu ones; updateGame runs only while the game is not paused,
			// hence the running check.
			if (running) {
				setState(STATE_TO_MENU);
			}
			canContinue = false;
		}
	}

	/**
	 * Paid offer on the stage-2 clear screen, drawn over the background that drawStageClear has
	 * already painted. On a successful send it advances stage and restarts the intro at tick 0;
	 * back returns to the main menu and turns Continue off.
	 */
	private final void drawCheckout(Graphics g)
	{

		g.setColor(255, 255, 255);
		for (int i = 0; i < checkoutTexts.length; i++) {
			g.drawString(checkoutTexts[i], (CANVAS_WIDTH - (font.stringWidth(checkoutTexts[i]))) >> 1, 5 + (i * 20),
					Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(255, 255, 255);
		g.drawString("确定", 0, getHeight() - 20, 0);
		g.drawString("返回", getWidth() - 35, getHeight() - 20, 0);

		if (actionPressed || actionPending) {
			actionPressed = false;
			actionPending = false;
			if (!hasSended) {
				payment = SmsPayment.getInstance();
				payment.setMessage("1066000000", "ORDER_CODE");
				hasSended = payment.send();
			}
			if (hasSended) {
				drawSendSuccess(g);
				stage++;
				introTicks = 0;
				setState(STATE_STAGE_BEGIN);
				hasSended = false;
			}
		} else if (backPending) {
			backPending = false;
			menuIndex = 1;
			if (running) {
				setState(STATE_TO_MENU);
			}
			canContinue = false;
		}
	}

	/**
	 * Switches to full screen, places the player and runs init for the load state before it starts
	 * the game thread, so run() finds those fields already set.
	 */
	public GameCanvas(GameMidlet parent) {
		setFullScreenMode(true);
		midlet = parent;
		gameThread = null;
		random = new Random();
		playerX = 64;
		playerY = 100;
		init();
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Prepares the load screen: sets STATE_LOAD, resets the player shot speeds and the enemy
	 * explosion markers, and loads the logo once, since images are static. A failed logo load only
	 * prints a message.
	 */
	public void init() {
		currentScreen = STATE_LOAD;
		// Slots start with a default upward speed that every spawn overwrites. explosionFrame 99
		// means no explosion, so every enemy slot starts free.
		for (int i = 0; i < bulletSlots.length; i++) {
			bulletDx[i] = 0;
			bulletDy[i] = -24;
		}
		for (int i = 0; i < 20; i++) {
			explosionFrame[i] = 99;
		}
		try {
			if (logoImage == null)
				logoImage = Image.createImage("/net.png");
		} catch (Exception e) {
			System.out.println("no photo of net||sp");
		}
	}

	protected void setState(int mode) {
		currentScreen = mode;
	}

	/**
	 * Game loop on its own thread; it stops when the Exit menu entry clears gameRunning. Each pass
	 * updates the two paid countdowns, steps the game unless paused, queues a repaint and sleeps
	 * the rest of a 20 ms frame. A pass that takes 20 ms or longer gets no sleep, so slow frames
	 * slow the game down instead of skipping updates.
	 */
	public void run() {
		long frameTime = 20L;
		while (gameRunning) {

			// Purchases only set invincibleOn. Restarting the one-second reference here makes the
			// 30 seconds count from this frame, not from an old lastInvincibleTick.
			if (invincibleOn) {
				lastInvincibleTick = System.currentTimeMillis();
				invincibleLeft = 30;
				invincibleOn = false;
			}
			// This runs on every loop, in every state and even while paused, so invincibleLeft
			// keeps falling past 0 into negative values. Elsewhere any value below 0 means no
			// invincibility, and only values above 0 are displayed.
			if (System.currentTimeMillis() - lastInvincibleTick >= 1000L) {
				lastInvincibleTick = System.currentTimeMillis();
				invincibleLeft--;
			}
			if (doubleAttackOn) {
				lastDoubleTick = System.currentTimeMillis();
				doubleAttackLeft = 30;
				doubleAttackOn = false;
			}
			// Same one-second countdown as invincibility; any value of 0 or below means hits are
			// not doubled.
			if (System.currentTimeMillis() - lastDoubleTick >= 1000L) {
				lastDoubleTick = System.currentTimeMillis();
				doubleAttackLeft--;
			}

			long time = System.currentTimeMillis();
			// Gives the UI thread a chance to deliver key events and paints before the update.
			Thread.yield();
			if (running) {
				updateGame();
			}
			// repaint only queues a paint. paint and key presses run on the UI thread while
			// updateGame runs on this thread; all three hold the canvas lock, so they take turns.
			repaint();
			long elapsed = System.currentTimeMillis() - time;
			if (elapsed < frameTime) {
				try {
					Thread.sleep(frameTime - elapsed);
				} catch (Exception exception1) {
				}
			}
		}
	}

	/**
	 * Clears the held directions whenever pause toggles, because keyReleased ignores the play keys
	 * while paused and a release during the pause would otherwise leave a move stuck on.
	 */
	protected void togglePause() {
		clearActions();

		if (running)
			running = false;
		else
			running = true;
	}

	protected void clearActions() {
		moveUp = false;
		moveDown = false;
		moveLeft = false;
		moveRight = false;
	}

	/**
	 * Called by MIDP when the canvas leaves the screen; it pauses only active play, and the other
	 * screens keep running.
	 */
	public void hideNotify() {
		if (running && currentScreen == STATE_PLAY)
			togglePause();
	}

	public void showNotify() {
	}

	/**
	 * Advances one frame of the current state. It is synchronized with paint and keyPressed on the
	 * canvas lock, so a frame is never drawn, or changed by a key press, halfway through an
	 * update.
	 */
	public synchronized void updateGame() {
		switch (currentScreen) {
		case STATE_LOAD:
			// Logo ticks up to 100; from 101 the logo is dropped and one image group loads per
			// frame band, and after 160 the menu opens.
			loadProgress++;
			if (loadProgress > 100) {
				logoImage = null;
				loadImagesByProgress();
			}
			if (loadProgress > 160) {
				setState(STATE_MAINMENU);
			}
			break;
		case STATE_MAINMENU:
			menuTicks++;
			break;
		case STATE_PLAY:
			frameCount++;
			// Wraps at 127 so the two stacked background copies scroll in a seamless loop.
			if (scrollY == 127) {
				scrollY = 0;
			} else {
				scrollY++;
			}

			// Timers and player shots move first, then the player, enemies, boss and items; the
			// game-over and contact checks run last, on the new positions. Shot hits are not
			// tested here but at paint time, in drawBullets and drawEnemyShots.
			updatePlayerTimers();
			movePlayer();
			updateEnemies();
			updateBoss();
			updateItems();
			checkGameOver();
			checkPlayerHits();

			// Only setStageWon sets this true, and it leads to the stage clear screens once
			// stageClearDelay reaches 0.
			if (stageWon) {
				if (stageClearDelay > 0)
					stageClearDelay--;
				if (stageClearDelay == 0) {
					// Stages 1 to 3 go to the clear screen and stage 4 to the ending. stageImage
					// is dropped here and reloaded during the next intro.
					if (stage < 4) {
						setState(STATE_STAGE_CLEAR);
					} else {
						setState(STATE_ALL_CLEAR);
					}
					stageImage = null;
				}
			}
			break;
		case STATE_HELP:
			if (cheatFlashTicks > 0)
				cheatFlashTicks--;
			break;
		case STATE_ALL_CLEAR:
			// Preloads the menu images while the ending shows, so the menu can draw at once after
			// the key press.
			try {
				if (titleImage == null)
					titleImage = Image.createImage("/title.png");
				if (menuImage == null)
					menuImage = Image.createImage("/menu.png");
				if (arrowImage == null)
					arrowImage = Image.createImage("/arrow.png");
			} catch (Exception e1) {
			}
			break;
		case STATE_STAGE_BEGIN:
			introTicks++;
			// Ticks 1 to 60 may load the stage background (loadStageImageOnIntro acts only at tick
			// 20); on tick 61 the stage is reset and play begins.
			if (introTicks > 0 && introTicks <= 60) {
				loadStageImageOnIntro();
			}
			if (introTicks > 60) {
				startStage();
				setState(STATE_PLAY);
			}
			break;
		case STATE_TO_MENU:
			// Frees the stage images and reloads the menu images in a single frame, then shows the
			// menu.
			releaseStageGraphics();
			setState(STATE_MAINMENU);
			break;
		case STATE_LOAD_STAGE:
			// Continue path: reloads the images and resumes the stage without startStage, so
			// enemies, shots and score stay as they were.
			loadStageGraphics();
			setState(STATE_PLAY);
			break;
		default:
			break;
		}
	}

	/**
	 * Frees the menu images and loads what play needs: the stage background, then either the boss
	 * sprite if the boss is up or the enemy sprites 1 to 7 without index 6. Failed loads are
	 * ignored and leave the image null.
	 */
	protected void loadStageGraphics() {
		titleImage = null;
		arrowImage = null;
		menuImage = null;
		if (stageImage == null) {
			try {
				stageImage = Image.createImage("/stage" + stage + ".png");
			} catch (Exception e) {
			}
		}
		if (bossActive) {
			if (boss != null && boss.sprite == null) {
				try {
					boss.sprite = Image.createImage("/boss_" + stage + ".png");
				} catch (Exception e) {
				}
			}
		} else {
			for (int i = 1; i < enemyImages.length; i++) {
				if (i != 6 && enemyImages[i] == null) {
					try {
						enemyImages[i] = Image.createImage("/e" + i + ".png");
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Reverse of loadStageGraphics: frees the boss sprite, the background and, when no boss is up,
	 * the enemy sprites, then loads the menu images. Failed loads are ignored.
	 */
	protected void releaseStageGraphics() {
		if (bossActive && boss != null && boss.sprite != null) {
			boss.sprite = null;
		}
		if (stageImage != null)
			stageImage = null;
		for (int i = 1; i < enemyImages.length; i++) {
			if (!bossActive && i != 6 && enemyImages[i] != null) {
				enemyImages[i] = null;
			}
		}
		try {
			if (titleImage == null)
				titleImage = Image.createImage("/title.png");
			if (menuImage == null)
				menuImage = Image.createImage("/menu.png");
			if (arrowImage == null)
				arrowImage = Image.createImage("/arrow.png");
		} catch (Exception e1) {
		}
	}

	/**
	 * Spreads image loading over the load screen so each frame loads about one group: each 5-frame
	 * band of loadProgress (101-104, 105-109 and so on) loads one set, and the null checks stop
	 * later frames in a band from loading it again. An exception ends that frame's loading and
	 * logs the progress value; the next frame in the band tries again.
	 */
	protected void loadImagesByProgress() {
		try {
			if (loadProgress >= 100 && loadProgress > 100 && loadProgress < 105) {
				if (titleImage == null)
					titleImage = Image.createImage("/title.png");
				if (menuImage == null)
					menuImage = Image.createImage("/menu.png");
				if (arrowImage == null)
					arrowImage = Image.createImage("/arrow.png");
			}
			if (loadProgress >= 105 && loadProgress < 110) {
				if (playerImage == null) {
					playerImage = Image.createImage("/p.png");
				}
				if (playerShotImage == null) {
					playerShotImage = Image.createImage("/tshot.png");
				}
				if (subShotImage == null) {
					subShotImage = Image.createImage("/subShot.png");
				}
			}
			if (loadProgress >= 110 && loadProgress < 115) {
				if (lifeImage == null) {
					lifeImage = Image.createImage("/lifeicon.png");
				}
				if (bombIconImage == null) {
					bombIconImage = Image.createImage("/bombicon.png");
				}
				if (wingmanImage == null) {
					wingmanImage = Image.createImage("/pg.png");
				}
			}
			if (loadProgress >= 115 && loadProgress < 120 && laserImage == null) {
				laserImage = Image.createImage("/sa.png");
			}
			if (loadProgress >= 120 && loadProgress < 125) {
			}
			if (loadProgress >= 125 && loadProgress < 130) {
				if (bombBlastImage == null) {
					bombBlastImage = Image.createImage("/imgBomb.png");
				}
				if (bossBombImage == null) {
					bossBombImage = Image.createImage("/bomb_boss.png");
				}
			}
			if (loadProgress >= 130 && loadProgress < 135) {
			}
			if (loadProgress >= 135 && loadProgress < 140) {
				for (int i = 1; i < enemyImages.length; i++) {
					if (i != 6 && enemyImages[i] == null) {
						enemyImages[i] = Image.createImage("/e" + i + ".png");
					}
				}
			}
			if (loadProgress >= 145 && loadProgress < 150) {
				// Puts every enemy slot at 0,0 before play, inside the area outside which
				// moveEnemies frees a slot.
				for (int i = 0; i < enemyX.length; i++) {
					enemyX[i] = 0;
					enemyY[i] = 0;
				}
				// Loads only the odd indices 1, 3 and 5 of the enemy shot images.
				for (int i = 1; i < enemyBulletImages.length; i++) {
					if (i % 2 != 0) {
						enemyBulletImages[i] = Image.createImage("/eshot" + i + ".png");
					}
				}
			}
			if (loadProgress >= 150 && loadProgress < 155 && itemImage == null) {
				itemImage = Image.createImage("/item.png");
			}
		}
		catch (Exception e) {
			System.out.println("no photo");
			log("" + loadProgress);
		}
	}

	/**
	 * Loads the stage background once, at intro tick 20, while the progress bar shows.
	 */
	protected void loadStageImageOnIntro() {
		if (introTicks == 20) {
			try {
				if (stageImage == null)
					stageImage = Image.createImage("/stage" + stage + ".png");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Resets score, stage and stock for a new game; the per-stage state is reset later by
	 * startStage when the intro ends. menuIndex 5 together with canContinue makes the menu open on
	 * Continue when the player leaves play.
	 */
	protected void resetGame() {
		menuOpen = false;
		menuIndex = 5;
		canContinue = true;
		scrollY = 0;
		stage = 1;
		score = 0;
		lives = 2;
		bombs = 1;
		wingmanOn = true;
		weaponLevel = 1;
		stageWon = false;
	}

	/**
	 * Resets everything tied to a stage: the player below the screen with the entry glide and 60
	 * invulnerable frames, the script cursor, the boss flags, and every shot, enemy and item slot.
	 * Score, lives, bombs and weapon level carry over. A new Boss is built only when pendingBoss
	 * is null, as it is after spawnBoss or clearStageRefs.
	 */
	protected void startStage() {
		stageWon = false;
		running = true;
		alive = true;
		playerX = 64;
		playerY = 148;
		moveUp = false;
		moveDown = false;
		moveLeft = false;
		moveRight = false;
		deathTicks = 0;
		invulnTimer = 60;
		entryTimer = 20;
		scriptLoaded = false;
		endTicks = 0;
		scriptIndex = 0;
		bossActive = false;
		bossLoaded = false;
		boss = null;
		if (pendingBoss == null) {
			pendingBoss = new Boss(this, stage);
		}

		for (int i = 0; i < 30; i++) {
			bulletActive[i] = false;
		}
		for (int i = 0; i < 20; i++) {
			enemyActive[i] = false;
			enemyType[i] = 0;
			// 99 marks no explosion running, so the slot is free for spawnEnemy.
			explosionFrame[i] = 99;
			enemyHasDrop[i] = false;
		}
		for (int i = 0; i < 100; i++) {
			enemyBulletActive[i] = false;
		}
		for (int i = 0; i < 10; i++) {
			itemActive[i] = false;
		}
	}

	/**
	 * Dropping pendingBoss makes the next startStage build a boss for the new stage number.
	 */
	protected void clearStageRefs() {
		pendingBoss = null;
		stageImage = null;
	}

	protected void checkPlayerHits() {
		// Contact damage is only checked while invincibleLeft is negative. invincibleLeft starts at
		// 0 and run() lowers it once a second forever, so it goes negative after the first second.
		// Buying invincibility sets it to 30, and contact is ignored until it counts below 0
		// again. Types 0, 3 and 7 never hurt on contact.
		if (invincibleLeft < 0) {
			for (int i = 0; i < 20; i++) {
				// The touch box is half the enemy size plus 4 px across and 6 px down: a type-2
				// enemy (25 by 17) touches within 16 px across and 14 px down.
				if (enemyType[i] != 0 && enemyType[i] != 3 && enemyType[i] != 7 && enemyActive[i] && alive
						&& Math.abs(enemyX[i] - playerX) <= enemyWidth[i] / 2 + 4
						&& Math.abs(enemyY[i] - playerY) <= enemyHeight[i] / 2 + 6) {
					hitPlayer();
				}
			}
			// Boss contact uses a fixed 27 px box around its centre on every stage, unlike the
			// per-stage boxes used for shots.
			if (boss != null && boss.active && alive && Math.abs(boss.centerX - playerX) <= 27
					&& Math.abs(boss.centerY - playerY) <= 27) {
				hitPlayer();
			}
		}
	}

	/**
	 * Per-frame player bookkeeping: respawn after a death, the entry and invulnerability timers,
	 * main and wingman fire, shot movement, bomb recharge and the bomb flash counter.
	 */
	protected void updatePlayerTimers() {
		// Respawn needs the death animation finished (deathTicks reaches 12 in drawStage) and a
		// life left. At 0 lives, checkGameOver moves to the revive screen instead.
		if (!alive && deathTicks >= 12 && lives > 0) {
			alive = true;
			deathTicks = 0;
			bombs = 1;
			invulnTimer = 60;
			entryTimer = 20;
			playerX = 64;
			playerY = 148;
		}

		if (entryTimer > 0) {
			entryTimer--;
		}

		if (invulnTimer > 0) {
			invulnTimer--;
		}

		// Falls below 0 on the first frame after a reset, so the main gun fires at once.
		fireCooldown--;
		if (fireCooldown < 0) {
			fireWeaponPattern();
		}

		if (wingmanFireTimer > 0) {
			wingmanFireTimer--;
		}
		if (wingmanFireTimer == 0) {
			fireWingmen();
			wingmanFireTimer = 30;
		}
		// Moves the player shots here, and their collisions are tested at paint time in
		// drawBullets.
		updateBullets();

		if (bombs < 1)
			energyTicks++;

		// A bomb is added once 450 ticks are banked; drawHud fills the gauge 1 px per 30 ticks, so
		// the bar is 15 px long when it pays out.
		if (energyTicks / 30 == 15) {
			bombs++;
			energyTicks = 0;
		}

		// Counts up only after useBomb sets it to 1; drawStage flashes on the even values 2 to 8,
		// after which it keeps rising.
		if (flashTimer > 0) {
			flashTimer++;
		}
	}

	/**
	 * Reads one script entry every 30 frames, then moves enemies, lets them fire and moves enemy
	 * shots. The first script call after startStage only builds the list, and spawning starts with
	 * the next call.
	 */
	protected void updateEnemies() {
		if (frameCount % 30 == 0) {
			loadScript();
		}

		moveEnemies();
		enemyFire();
		moveEnemyShots();
	}

	/**
	 * Each frame lets the pending Boss delay-load its image, spawns the boss once the script has
	 * run out, drops it at phase 40, then moves it, steps its attack clock and fires the attack
	 * whose tick window matches the stage.
	 */
	protected void updateBoss() {
		if (pendingBoss != null) {
			pendingBoss.delayLoadBossImage();
		}
		if (bossActive && boss == null && !stageWon) {
			spawnBoss();
		}
		if (boss != null && boss.phase >= 40) {
			boss = null;
		}

		if (bossActive && boss != null) {
			if (boss.flashFrames > 0) {
				boss.flashFrames--;
			}
			boss.move();
			if (boss.attacking) {
				// While attacking, tick counts from 0 up to attackCycle and wraps. Attack windows
				// placed past that value are never reached.
				if (boss.tick == boss.attackCycle) {
					boss.tick = 0;
				} else {
					boss.tick++;
				}
			}
			// Example for stage 2: ticks 2, 4 … 38 fire attack 3, ticks 60, 63 … 78 fire attack 4,
			// every tick from 120 to 179 fires attack 5, and the gaps between fire nothing.
			switch (stage) {
			case 1:
				if (boss.tick > 0 && boss.tick < 20) {
					boss.fireAttack(0);
				} else if (boss.tick >= 60 && boss.tick < 80) {
					boss.fireAttack(1);
				} else if (boss.tick >= 100 && boss.tick < 120) {
					boss.fireAttack(2);
				}
				break;
			case 2:
				if (boss.tick > 0 && boss.tick < 40 && boss.tick % 2 == 0) {
					boss.fireAttack(3);
				} else if (boss.tick >= 60 && boss.tick < 80 && boss.tick % 3 == 0) {
					boss.fireAttack(4);
				} else if (boss.tick >= 120 && boss.tick < 180) {
					boss.fireAttack(5);
				}
				break;
			case 3:
				if (boss.tick > 0 && boss.tick < 60) {
					boss.fireAttack(6);
				} else if (boss.tick >= 80 && boss.tick < 140) {
					boss.fireAttack(7);
				} else if (boss.tick >= 150 && boss.tick < 200) {
					boss.fireAttack(8);
				}
				break;
			case 4:
				if (boss.tick >= 0 && boss.tick < 20) {
					boss.fireAttack(9);
				} else if (boss.tick >= 40 && boss.tick < 100) {
					boss.fireAttack(10);
				} else if (boss.tick >= 120 && boss.tick < 180) {
					boss.fireAttack(11);
				} else if (boss.tick >= 200 && boss.tick < 260) {
					boss.fireAttack(11);
				} else if (boss.tick >= 280 && boss.tick < 360) {
					boss.fireAttack(10);
				}
				break;
			default:
				break;
			}
			// defeat is called only once health drops below 0, while drawStage already shows the
			// explosion at 0.
			if (boss.health < 0) {
				boss.defeat();
			}
		}
	}

	protected void updateItems() {
		moveItems();
		collectItems();
	}

	/**
	 * Runs on the UI thread, synchronized with updateGame and paint, and mostly records intent in
	 * flags for the update and draw code. In this code -7 pauses, -6 is the other soft key, -5
	 * confirms, -1 to -4 are up, down, left and right, and 50, 56, 52, 54 are the matching keypad
	 * keys.
	 */
	protected synchronized void keyPressed(int keyCode) {

		// Any key skips the logo by jumping to 100, where image loading begins.
		if (currentScreen == STATE_LOAD && loadProgress < 100) {
			loadProgress = 100;
		}

		switch (currentScreen) {
		// Revive screen: only flags are set here, and drawRevive acts on them during paint.
		case -10:
			switch (keyCode) {
			case -7:
				backPending = true;
				break;
			case -6:
			case -5:
				actionPending = true;
				actionPressed = true;
				break;
			default:
				break;
			}
			break;
		case STATE_MAINMENU:
			switch (keyCode) {
			case -6:
			case -5:
				// Entries: 1 new game, 2 help, 3 about, 4 exit, 5 continue.
				switch (menuIndex) {
				case 1:
					clearStageRefs();
					// Dropping pendingBoss first makes startStage build a boss for stage 1.
					// resetGame also sets menuIndex to 5 and canContinue, so a later return to
					// the menu lands on Continue.
					resetGame();
					introTicks = 0;
					loadStageGraphics();
					setState(STATE_STAGE_BEGIN);
					break;
				case 2:
					setState(STATE_HELP);
					break;
				case 3:
					setState(STATE_ABOUT);
					break;
				case 4:
					try {
						// Clearing gameRunning ends the run() loop before the MIDlet is destroyed.
						gameRunning = false;
						midlet.destroyApp(false);
						midlet.notifyDestroyed();
					} catch (Exception e) {
					}
					break;
				case 5:
					// Resumes the stage left earlier, through STATE_LOAD_STAGE.
					if (canContinue) {
						setState(STATE_LOAD_STAGE);
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case STATE_ABOUT:
			switch (keyCode) {
			case -7:
				setState(STATE_MAINMENU);
				break;
			default:
				break;
			}
			break;
		case STATE_PLAY:
			switch (keyCode) {
			// Closes the purchase overlay and toggles pause.
			case -7:
				menuOpen = false;
				if (menuOpen) {
					backPending = true;
				}
				if (!menuOpen) {
					togglePause();
					break;
				}
				infoShown = false;
				menuOpen = false;
				togglePause();
				break;
			case -6:
				// After game over (endTicks 40 or more) this key returns to the menu and turns
				// Continue off; otherwise, while not paused, it leaves to the menu and keeps
				// Continue.
				if (endTicks >= 40) {
					menuIndex = 1;
					if (running) {
						setState(STATE_TO_MENU);
					}
					canContinue = false;
				} else if (running) {
					clearActions();
					setState(STATE_TO_MENU);
				}
				if (menuOpen) {
					actionPressed = true;
				}
				break;
			case -5:
				if (menuOpen) {
					actionPending = true;
				}
				break;
			case -4:
			case 54:
				if (running)
					moveRight = true;
				break;
			case -3:
			case 52:
				if (running)
					moveLeft = true;
				break;
			case -2:
			case 56:
				if (running)
					moveDown = true;
				// The game is paused while the overlay shows, so only these menuOpen checks let up
				// and down reach drawPurchaseList.
				if (menuOpen)
					moveDown = true;
				break;
			case -1:
			case 50:
				if (running)
					moveUp = true;
				if (menuOpen)
					moveUp = true;
				break;
			// The # key opens the purchase list on its first row; drawStage pauses the game on its
			// next paint because menuOpen is set.
			case 35:
				if (running) {
					menuOpen = true;
					infoShown = false;
					menuY = menuTop;
				}
				break;
			case 48:
				// The 0 key drops a bomb while not paused.
				if (running)
					useBomb();
				break;
			default:
				break;
			}
			break;
		case STATE_HELP:
			switch (keyCode) {
			case -7:
				setState(STATE_MAINMENU);
				break;
			default:
				break;
			}
			break;
		case STATE_STAGE_CLEAR:
			// After stage 1 the left soft key starts stage 2 directly. From stage 2 on, the keys
			// set flags for drawCheckout, except that on stage 3 or later the left soft key goes
			// to the ending.
			switch (keyCode) {
			case -7:
				if (stage >= 2) {
					backPending = true;
				}
				break;
			case -6:
				if (stage >= 3) {
					setState(STATE_ALL_CLEAR);
					break;
				}
				if (stage == 1) {
					stage++;
					introTicks = 0;
					setState(STATE_STAGE_BEGIN);
					break;
				}
				if (stage >= 2) {
					actionPressed = true;
				}
				break;
			case -5:
				if (stage >= 2) {
					actionPending = true;
				}
				break;
			default:
				break;
			}
			break;
		case STATE_ALL_CLEAR:
			switch (keyCode) {
			case -6:
				menuIndex = 1;
				setState(STATE_TO_MENU);
				canContinue = false;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// While no bomb is left, every key press on any screen adds 3 ticks to the bomb recharge.
		if (bombs < 1) {
			energyTicks += 3;
		}
	}

	/**
	 * Not synchronized, unlike keyPressed. Cycles the main menu entries on release, stops movement
	 * in play, and feeds the cheat sequence on the help screen.
	 */
	protected void keyReleased(int keyCode) {

		switch (currentScreen) {
		case STATE_MAINMENU:
			switch (keyCode) {
			case -4:
				// Right goes 1, 2, 3, 4, then 5 when Continue is available or else back to 1; from
				// 5 it returns to 1. Left runs the reverse, so Continue sits between Exit and New
				// Game.
				if (menuIndex == 4) {
					if (canContinue) {
						menuIndex = 5;
					} else {
						menuIndex = 1;
					}
				} else if (menuIndex == 5) {
					menuIndex = 1;
				} else {
					menuIndex++;
				}
				// Resetting the tick count hides the entry label for a moment and restarts the
				// arrow blink.
				menuTicks = 0;
				return;
			case -3:
				if (menuIndex == 1) {
					if (canContinue) {
						menuIndex = 5;
					} else {
						menuIndex = 4;
					}
				} else {
					menuIndex--;
				}
				menuTicks = 0;
				return;
			default:
				return;
			}
		case STATE_PLAY:
			if (running) {
				switch (keyCode) {
				case -4:
				case 54:
					moveRight = false;
					break;
				case -3:
				case 52:
					moveLeft = false;
					break;
				case -2:
				case 56:
					moveDown = false;
					break;
				case -1:
				case 50:
					moveUp = false;
					break;
				default:
					break;
				}
			}
			break;
		case STATE_HELP:
			if (!infiniteLives) {
				switch (keyCode) {
				// The first press of 50 moves the index to 1 so it matches cheatCode[1]; each
				// matching release then advances it, and any mismatch starts over from 0. After
				// the 5 key the index is 10, which passes the check below.
				case 50:
					if (cheatIndex == 0)
						cheatIndex = 1;
					break;
				default:
					break;
				}
				if (cheatCode[cheatIndex] == keyCode) {
					cheatIndex++;
				} else {
					cheatIndex = 0;
				}
				if (cheatIndex > 9) {
					// Once infiniteLives is on this whole block is skipped, so the code only ever
					// turns it on.
					if (!infiniteLives)
						infiniteLives = true;
					else
						infiniteLives = false;
					cheatFlashTicks = 20;
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Sets a default small bold font and delegates to render. Several draw methods also change
	 * game state (purchase input, explosion counters, shot collisions, death ticks), so those
	 * parts advance once per paint.
	 */
	protected synchronized void paint(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		render(g);
	}

	/**
	 * While paused only drawPaused runs, whatever currentScreen holds; otherwise it clears to the
	 * background colour and draws the current state's screen.
	 */
	public void render(Graphics g) {

		if (!running) {
			drawPaused(g);
		} else {
			drawBackground(g);
			switch (currentScreen) {
			case -10:
				drawRevive(g);
				break;
			case STATE_LOAD:
				drawLoading(g);
				break;
			case STATE_MAINMENU:
				drawMenu(g);
				break;
			case STATE_ABOUT:
				drawAbout(g);
				break;
			case STATE_PLAY:
				drawStage(g);
				break;
			case STATE_HELP:
				drawHelp(g);
				break;
			case STATE_STAGE_CLEAR:
				drawStageClear(g);
				break;
			case STATE_ALL_CLEAR:
				drawEnding(g);
				break;
			case STATE_STAGE_BEGIN:
				drawIntroProgress(g);
				break;
			default:
				break;
			}
		}
	}

	protected void drawLoading(Graphics g) {
		g.setColor(0XFFFFFF);
		g.fillRect(0, 0, 130, 130);
		if (loadProgress < 100) {
			g.drawImage(logoImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
		} else if (loadProgress >= 100 && loadProgress < 150) {
			g.setColor(0XFF0000);
			g.drawString("按#键进入购买菜单", 64, 44, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString("请稍候", 64, 64, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(0X00FF00);
			g.drawRect(13, 93, 102, 10);
			g.setColor(255, 168, 0);
			// The bar is (loadProgress - 100) * 2 px wide, so at 125 it fills 50 of its 100 px.
			g.fillRect(14, 94, (loadProgress - 100) << 1, 8);
		} else if (loadProgress >= 150 && loadProgress < 160) {
			g.setColor(0XFF0000);
			g.drawString("按#键进入购买菜单", 64, 44, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString("请稍候", 64, 64, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(0X00FF00);
			g.drawRect(13, 93, 102, 10);
			g.setColor(255, 168, 0);
			g.fillRect(14, 94, 100, 8);
		}
	}

	/**
	 * menuImage holds the entry labels stacked 13 px apart, and drawing it at y 128 - 13 *
	 * (menuIndex + 1) under a 13 px clip at y 102 shows one label: index 1 draws at y 102 (first
	 * row), index 2 at y 89 (second row).
	 */
	protected void drawMenu(Graphics g) {
		if (titleImage != null && menuImage != null && arrowImage != null) {
			g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// The menu label appears from the second tick after a move (menuTicks resets on each
			// move). The arrows blink 3 ticks on and 3 off.
			if (menuTicks > 1) {
				g.setClip(38, 102, 53, 13);
				g.drawImage(menuImage, 38, 128 - 13 * (menuIndex + 1), Graphics.TOP | Graphics.LEFT);
			}
			if (menuTicks % 6 < 3) {
				g.setClip(28, 102, 8, 13);
				g.drawImage(arrowImage, 28, 102, Graphics.TOP | Graphics.LEFT);

				// The arrow image holds two 8 px frames; drawing it at x 84 under a clip at x 92
				// shows its right half.
				g.setClip(92, 102, 8, 13);
				g.drawImage(arrowImage, 84, 102, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			drawBackground(g);
			g.drawString("no", 64, 64, Graphics.HCENTER | Graphics.TOP);
		}
		g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
	}

	/**
	 * Paints one play frame: background, bomb flash, boss, enemies, items, player shots, player,
	 * wingmen, enemy shots, boss attacks, HUD and texts. It also advances state: drawBullets and
	 * drawEnemyShots run the hit tests, drawEnemies steps the enemy explosions, and the boss
	 * explosion and deathTicks move on here, all at paint rate.
	 */
	protected void drawStage(Graphics g) {
		drawScrollBackground(g);
		if ((flashTimer > 0) && (flashTimer < 10) && (flashTimer % 2 == 0)) {
			drawFlash(g);
		}
		if (bossActive && boss != null && boss.sprite != null) {
			boss.drawBoss(g);

			// The boss phase only advances while bossExploding is set and explosionFramesLeft is
			// positive. drawScrollBackground flashes on phases 21 to 39, and updateBoss drops the
			// boss at 40.
			if (bossExploding && explosionFramesLeft > 0) {
				// Each paint adds one boss phase and spends one explosion frame.
				boss.drawExplosion(g);
				boss.phase++;
				explosionFramesLeft--;
			}
		}
		// Normal enemies are neither drawn nor exploded while the boss fight is on.
		if (!bossActive)
			drawEnemies(g);
		drawItems(g);
		drawBullets(g);
		drawPlayer(g);
		// The death blast runs for 12 paints, but drawDeathBlast draws only the first 6;
		// updatePlayerTimers respawns once this reaches 12.
		if (!alive && deathTicks < 12) {
			drawDeathBlast(g);
			deathTicks++;
		}
		drawWingmen(g);
		drawEnemyShots(g);
		if (boss != null)
			boss.drawAttacks(g);
		if (boss != null && boss.health <= 0)
			boss.drawExplosion(g);

		drawHud(g);
		drawGameOver(g);
		drawStageWon(g);

		// Opening the purchase overlay pauses here, on the paint after # was pressed; from then on
		// render calls drawPaused instead of this method.
		if (menuOpen) {
			togglePause();
		}
		// Only positive counts are shown, so the text disappears once the countdown runs out.
		if (invincibleLeft > 0) {
			g.setColor(0xffffff);
			g.setFont(font);
			g.drawString("无敌时间剩余:" + invincibleLeft + "秒", 10, 30, Graphics.TOP | Graphics.LEFT);
		}
		if (doubleAttackLeft > 0) {
			g.setColor(0xffffff);
			g.setFont(font);
			g.drawString("双倍攻击时间剩余:" + doubleAttackLeft + "秒", 10, 50, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The bar grows 2 px per intro tick and is full at tick 50; after that it is drawn full until
	 * play starts after tick 60.
	 */
	protected void drawIntroProgress(Graphics g) {
		if (introTicks <= 50 && introTicks >= 0) {
			g.setColor(0XFFFFFF);
			g.fillRect(-1, -1, 130, 130);
			g.setColor(0XFF0000);
			g.drawString("按#键进入购买菜单", 64, 44, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString("请稍候", 64, 64, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(0X00FF00);
			g.drawRect(13, 93, 102, 10);
			g.setColor(255, 168, 0);
			g.fillRect(14, 94, introTicks << 1, 8);
		} else {
			g.setColor(0XFFFFFF);
			g.fillRect(-1, -1, 130, 130);
			g.setColor(0XFF0000);
			g.drawString("按#键进入购买菜单", 64, 44, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString("请稍候", 64, 64, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(0X00FF00);
			g.drawRect(13, 93, 102, 10);
			g.setColor(255, 168, 0);
			g.fillRect(14, 94, 100, 8);
		}
	}

	/**
	 * Without the overlay it draws the pause box; with the overlay it shows the list until a row
	 * is chosen, then the detail page.
	 */
	protected void drawPaused(Graphics g) {

		if (!menuOpen) {
			g.setColor(0);
			g.fillRect(0, 44, CANVAS_WIDTH, 40);
			drawWhiteText("游戏暂停", 64, 64, Graphics.HCENTER | Graphics.BOTTOM, g);
			drawWhiteText("按右软键返回", 64, 64, Graphics.HCENTER | Graphics.TOP, g);
		} else if (!infoShown)
			drawPurchaseList(g);
		else
			drawPurchaseDetail(g);

	}

	protected void drawHelp(Graphics g) {
		drawBackground(g);
		// For the 20 ticks after the cheat is turned on, the screen flashes blue on even ticks.
		if (cheatFlashTicks > 0 && cheatFlashTicks % 2 == 0) {
			g.setColor(0xff);
			g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		}
		int yPx = 2;
		int lineHeight = 14;
		drawWhiteText("操作方法", 64, yPx, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("2或上：向上移动", 64, yPx + lineHeight, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("8或下：向下移动", 64, yPx + lineHeight * 2, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("4或左：向左移动", 64, yPx + lineHeight * 3, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("6或右：向右移动", 64, yPx + lineHeight * 4, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("0：放炸弹", 64, yPx + lineHeight * 5, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("左软键：呼出菜单", 64, yPx + lineHeight * 6, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("右软键：暂停", 64, yPx + lineHeight * 7, Graphics.HCENTER | Graphics.TOP, g);
		if (infiniteLives) {
			drawWhiteText("生命无限：开启", 64, yPx + lineHeight * 8, Graphics.HCENTER | Graphics.TOP, g);
		}
		drawWhiteText("返回", 127, 127, Graphics.RIGHT | Graphics.BOTTOM, g);
	}

	protected void drawAbout(Graphics g) {
		int yPx = 2;
		int lineHeight = 14;
		drawWhiteText("星河-威虎战机2", 64, yPx, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("版本：V1.0", 64, yPx + lineHeight, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("厂商：星河", 64, yPx + lineHeight * 2, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("客服信息：", 64, yPx + lineHeight * 3, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("电话：800-000-0000", 64, yPx + lineHeight * 4, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("邮箱：", 64, yPx + lineHeight * 5, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("service @ mail       ", 64, yPx + lineHeight * 6, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("    . xinghe . example", 64, yPx + lineHeight * 7, Graphics.HCENTER | Graphics.TOP, g);
		drawWhiteText("返回", 127, 127, Graphics.RIGHT | Graphics.BOTTOM, g);
	}

	/**
	 * Stage 1 shows a plain message, stage 2 the paid checkout, and stage 3 only the background;
	 * on stage 3 the left soft key leads to the ending.
	 */
	protected void drawStageClear(Graphics g) {
		drawBackground(g);
		if (stage == 1) {
			drawWhiteText("任务完成", 64, 64, Graphics.HCENTER | Graphics.BOTTOM, g);
			drawWhiteText("进入下一关", 64, 64, Graphics.HCENTER | Graphics.TOP, g);
			drawWhiteText("确定", 1, 127, Graphics.LEFT | Graphics.BOTTOM, g);
		} else if (stage == 2) {
			drawCheckout(g);
		}

	}

	protected void drawEnding(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

		drawWhiteText("恭喜您通过所有关卡", 64, 64, Graphics.HCENTER | Graphics.BOTTOM, g);
		drawWhiteText("确认", 1, 127, Graphics.LEFT | Graphics.BOTTOM, g);
	}

	protected void drawBackground(Graphics g) {
		g.setColor(16, 32, 64);
		g.fillRect(-1, -1, 130, 130);
	}

	protected void drawScrollBackground(Graphics g) {
		// While a defeated boss (active false) is between phases 21 and 39 the screen flashes:
		// phases with remainder 2 or 3 modulo 4 are white and the rest black, so 21 is black, 22
		// and 23 white, and 24 and 25 black.
		if (boss != null && !boss.active && boss.phase > 20 && boss.phase < 40) {
			if (boss.phase % 4 != 0 && boss.phase % 4 != 1) {
				g.setColor(255, 255, 255);
			} else {
				g.setColor(0, 0, 0);
			}
			g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		} else {
			// Otherwise two copies 127 px apart fill the screen as scrollY moves.
			g.drawImage(stageImage, 0, scrollY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(stageImage, 0, scrollY - 127, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void drawGameOver(Graphics g) {
		if (endTicks >= 40) {
			// Blinks between white and red every 2 frames.
			if (frameCount % 4 < 2) {
				g.setColor(0xffffff);
			} else {
				g.setColor(0xff0000);
			}

			g.drawString("游戏结束", 64, 64, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Opens the revive screen as soon as lives reach 0, before the death animation ends, because
	 * updatePlayerTimers respawns only while lives are above 0.
	 */
	protected void checkGameOver() {
		if (lives == 0)
			currentScreen = -10;
	}

	/**
	 * Blinks the stage-won text, 2 frames on and 2 off, while stageWon is set.
	 */
	protected void drawStageWon(Graphics g) {
		if (stageWon) {
			if (frameCount % 4 < 2) {
				g.drawString("击   破!", 64, 49, Graphics.HCENTER | Graphics.TOP);
			}
			// Bought invincibility and double attack end when the stage is won. run() then takes
			// invincibleLeft below 0 within a second.
			invincibleLeft = 0;
			doubleAttackLeft = 0;
		}
	}

	public void drawPlayer(Graphics g) {
		if (alive) {
			// While invulnerable the ship is drawn only when invulnTimer is a multiple of 4, which
			// makes it blink.
			if (invulnTimer > 0 && invulnTimer % 4 == 0) {
				g.drawImage(playerImage, playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
			} else if (invulnTimer <= 0) {
				g.drawImage(playerImage, playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		if (!alive) {
			drawDeathBlast(g);
		}

	}

	/**
	 * Runs the entry glide first, and input has no effect until entryTimer reaches 0. Each axis
	 * snaps to its limit at the edge, so one step may overshoot by up to 2 px before the snap: y 9
	 * moving up becomes 6, then 7.
	 */
	protected void movePlayer() {
		if (entryTimer > 0) {
			playerY -= 4;
		}

		if (alive && entryTimer <= 0) {
			if (moveUp) {
				if (playerY <= 7) {
					playerY = 7;
				} else {
					playerY -= playerSpeed;
				}
			}
			if (moveDown) {
				if (playerY >= 121) {
					playerY = 121;
				} else {
					playerY += playerSpeed;
				}
			}
			if (moveLeft) {
				if (playerX <= 3) {
					playerX = 3;
				} else {
					playerX -= playerSpeed;
				}
			}
			if (moveRight) {
				if (playerX >= 125) {
					playerX = 125;
				} else {
					playerX += playerSpeed;
				}
			}
		}
	}

	protected void drawWingmen(Graphics g) {
		// Positions are updated even when the wingmen are hidden, because fireWingmen and
		// checkEnemyShots read them.
		wingX[0] = playerX - 7;
		wingY[0] = playerY - 15;
		wingX[1] = playerX + 7;
		wingY[1] = playerY - 15;
		if (alive && wingmanOn) {
			g.drawImage(wingmanImage, wingX[0], wingY[0], Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(wingmanImage, wingX[1], wingY[1], Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Draws lives - 1 icons 10 px apart, or one icon with an infinity sign when the cheat is on.
	 * Bomb icons are spaced 17 px from x 64; with no bomb a 17 by 6 gauge fills energyTicks / 30
	 * px.
	 */
	protected void drawHud(Graphics g) {
		if (!infiniteLives) {
			for (int i = 0; i < lives - 1; i++) {
				g.drawImage(lifeImage, 2 + i * 10, CANVAS_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
			}
		} else {
			g.drawImage(lifeImage, 2, CANVAS_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
			g.setColor(0xffffff);
			g.drawString("\u221e", 12, 135, Graphics.LEFT | Graphics.BOTTOM);
		}
		for (int i = 0; i < bombs; i++) {
			g.drawImage(bombIconImage, 64 + i * 17, CANVAS_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (bombs < 1) {
			g.setColor(255, 255, 255);
			g.drawRect(64 + (bombs * 17), 121, 17, 6);
			g.setColor(200, 200, 0);
			g.fillRect(64 + (bombs * 17) + 1, 122, (energyTicks / 30), 5);
		}

		g.setColor(255, 255, 255);
		g.drawString("" + score, 2, 0, Graphics.LEFT | Graphics.TOP);
		g.drawString("第 " + stage + " 关", CANVAS_WIDTH, 0, Graphics.RIGHT | Graphics.TOP);

	}

	/**
	 * The blast image is a strip of 30 px frames; the clip shows one, the first for frame % 6
	 * below 3 and the second for 3 to 5.
	 */
	protected void drawBombBlast(Graphics g, int frame, int tx, int ty) {
		g.setClip(tx - 15, ty - 14, 30, 28);
		if (frame % 6 < 3) {
			g.drawImage(bombBlastImage, tx - 15, ty - 14, Graphics.TOP | Graphics.LEFT);
		} else if (frame % 6 < 6) {
			g.drawImage(bombBlastImage, tx - 15 - 30, ty - 14, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
	}

	/**
	 * Same clip technique with three 33 px frames, each shown for 3 ticks of a 9-tick cycle.
	 */
	protected void drawBossBlast(Graphics g, int frame, int tx, int ty) {
		g.setClip(tx - 16, ty - 27, 33, 54);
		if (frame % 9 < 3) {
			g.drawImage(bossBombImage, tx - 16, ty - 27, Graphics.TOP | Graphics.LEFT);
		} else if (frame % 9 < 6) {
			g.drawImage(bossBombImage, tx - 16 - 33, ty - 27, Graphics.TOP | Graphics.LEFT);
		} else if (frame % 9 < 9) {
			g.drawImage(bossBombImage, tx - 16 - 66, ty - 27, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
	}

	/**
	 * Each pickup raises the level by one up to 4, and after that it is worth 1000 points.
	 */
	protected void upgradeWeapon() {
		if (weaponLevel >= 4)
			score += 1000;
		else {
			weaponLevel++;
		}
	}

	protected void drawFlash(Graphics g) {
		g.setColor(0x4c, 0xb6, 0xff);
		g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		g.setColor(0xffffff);
	}

	/**
	 * Clears every enemy shot, gives 30 invulnerable frames, starts the screen flash, and launches
	 * three laser rows (type 5) at y 128, 48 and -32 rising 8 px per frame; the rows are 80 px
	 * apart so together they sweep the whole screen.
	 */
	protected void useBomb() {
		if (bombs > 0 && alive) {
			invulnTimer = 30;
			flashTimer = 1;
			bombs--;
			for (int i = 0; i < 100; i++) {
				enemyBulletActive[i] = false;
			}
			spawnBullet(5, 0, -80, 64, 128);
			spawnBullet(5, 0, -80, 64, 48);
			spawnBullet(5, 0, -80, 64, -32);
		}
	}

	/**
	 * Each wingman shot drifts outward 0.5 px and rises 5 px per frame.
	 */
	protected void fireWingmen() {
		spawnBullet(10, -5, -50, wingX[0], wingY[0]);
		spawnBullet(10, 5, -50, wingX[1], wingY[1]);
	}

	/**
	 * Does nothing while invulnTimer runs. Otherwise the ship is destroyed and the weapon falls to
	 * level 1; a life is taken only when neither the cheat nor bought invincibility is active.
	 */
	protected void hitPlayer() {
		if (invulnTimer <= 0) {
			if (!infiniteLives && invincibleLeft < 0) {
				lives--;
			}
			alive = false;
			weaponLevel = 1;
		}
	}

	public void drawDeathBlast(Graphics g) {
		if (deathTicks < 6) {
			drawBombBlast(g, deathTicks, playerX, playerY);
		}
	}

	/**
	 * Takes the first free slot of 30 and stores the player position in tenths; if every slot is
	 * busy or the player is dead, the shot is dropped.
	 */
	protected void spawnPlayerBullet(int type, int vx, int vy) {
		if (alive) {
			for (int i = 0; i < bulletSlots.length; i++) {
				if (bulletActive[i]) {
					continue;
				}
				bulletActive[i] = true;
				bulletType[i] = type;
				bulletXs[i] = 10 * playerX;
				bulletYs[i] = 10 * playerY;
				bulletDx[i] = vx;
				bulletDy[i] = vy;
				return;
			}
		}
	}

	/**
	 * Same slot search as spawnPlayerBullet, but from a given screen position.
	 */
	protected void spawnBullet(int type, int vx, int vy, int x, int y) {
		if (alive) {
			for (int i = 0; i < bulletSlots.length; i++) {
				if (bulletActive[i]) {
					continue;
				}
				bulletActive[i] = true;
				bulletType[i] = type;
				bulletXs[i] = 10 * x;
				bulletYs[i] = 10 * y;
				bulletDx[i] = vx;
				bulletDy[i] = vy;
				return;
			}
		}
	}

	/**
	 * Level n fires n + 1 shots spread symmetrically; the speeds are tenths per frame, so (-20,
	 * -110) moves 2 px left and 11 px up each frame.
	 */
	protected void fireWeaponPattern() {

		switch (weaponLevel) {
		case 1:
			spawnPlayerBullet(1, -10, -110);
			spawnPlayerBullet(1, 10, -110);
			break;
		case 2:
			spawnPlayerBullet(1, 0, -120);
			spawnPlayerBullet(1, -20, -110);
			spawnPlayerBullet(1, 20, -110);
			break;
		case 3:
			spawnPlayerBullet(1, -10, -110);
			spawnPlayerBullet(1, 10, -110);
			spawnPlayerBullet(1, -30, -100);
			spawnPlayerBullet(1, 30, -100);
			break;
		case 4:
			spawnPlayerBullet(1, 0, -120);
			spawnPlayerBullet(1, -20, -110);
			spawnPlayerBullet(1, 20, -110);
			spawnPlayerBullet(1, -40, -100);
			spawnPlayerBullet(1, 40, -100);
			break;
		default:
			break;
		}
		fireCooldown = 5;
	}

	protected void updateBullets() {
		// Every slot is moved, active or not; only the active flag decides drawing and hits.
		for (int i = 0; i < bulletSlots.length; i++) {
			if (bulletType[i] == 3) {
				reverseBullet(i);
			}
			bulletXs[i] += bulletDx[i];
			bulletYs[i] += bulletDy[i];
		}
	}

	/**
	 * Flips the sideways speed on frames where flashTimer is a multiple of 8, which is every frame
	 * while flashTimer is 0.
	 */
	protected void reverseBullet(int n) {
		if (flashTimer % 8 == 0) {
			bulletDx[n] = -bulletDx[n];
		}
	}

	/**
	 * Called from drawBullets at paint time. Each active shot is freed once off screen, then
	 * tested against every active enemy with a box of half the enemy size, then against the
	 * stage's boss box. An enemy at 0 HP or below dies on the hit after the one that took it
	 * there: a type-2 enemy with 2 HP drops to -4 on the first hit and dies on the second.
	 */
	protected void checkBulletCollisions() {
		for (int i = 0; i < bulletSlots.length; i++) {
			if (bulletActive[i]) {
				switch (bulletType[i]) {
				case 0:
				case 1:
				case 10:
				case 11:
					if (bulletYs[i] / 10 < -10 || bulletXs[i] / 10 < 0 || bulletXs[i] / 10 > 128)
						bulletActive[i] = false;
					for (int j = 0; j < 20; j++) {
						if (enemyActive[j] && enemyType[j] != 0
								&& Math.abs(bulletXs[i] / 10 - enemyX[j]) <= enemyWidth[j] >> 1
								&& Math.abs(bulletYs[i] / 10 - enemyY[j]) <= enemyHeight[j] >> 1) {
							bulletActive[i] = false;
							if (enemyHp[j] <= 0) {
								killEnemy(j);
							} else {
								// Double attack applies the same damage twice, so each hit does
								// 12.
								if (doubleAttackLeft > 0)
									enemyHp[j] -= 6;
								enemyHp[j] -= 6;
							}
						}
					}
					if (boss != null && boss.active && Math.abs(bulletXs[i] / 10 - boss.centerX) <= bossHalfW[stage]
							&& Math.abs(bulletYs[i] / 10 - boss.centerY) <= bossHalfH[stage]) {
						bulletActive[i] = false;
						boss.takeDamage(6);
						if (boss.attacking)
							boss.showSecondImage = true;
					}
					break;
				case 3:
					if (bulletYs[i] / 10 < -10 || bulletXs[i] / 10 < -10 || bulletXs[i] / 10 > 138)
						bulletActive[i] = false;
					for (int j = 0; j < 20; j++) {
						if (enemyActive[j] && enemyType[j] != 0
								&& Math.abs(bulletXs[i] / 10 - enemyX[j]) <= enemyWidth[j] >> 1
								&& Math.abs(bulletYs[i] / 10 - enemyY[j]) <= enemyHeight[j] >> 1) {
							bulletActive[i] = false;
							if (enemyHp[j] <= 0) {
								killEnemy(j);
							} else {
								if (doubleAttackLeft > 0)
									enemyHp[j] -= 30;
								enemyHp[j] -= 30;
							}
						}
					}
					if (boss != null && boss.active && Math.abs(bulletXs[i] / 10 - boss.centerX) <= bossHalfW[stage]
							&& Math.abs(bulletYs[i] / 10 - boss.centerY) <= bossHalfH[stage]) {
						bulletActive[i] = false;
						boss.takeDamage(60);
						if (boss.attacking)
							boss.showSecondImage = true;
					}
					break;
				// Type 4 is never freed by a hit, so it damages every enemy it overlaps on every
				// frame.
				case 4:
					if (bulletYs[i] / 10 < -10 || bulletXs[i] / 10 < 0 || bulletXs[i] / 10 > 128)
						bulletActive[i] = false;
					for (int j = 0; j < 20; j++) {
						if (enemyActive[j] && enemyType[j] != 0
								&& Math.abs(bulletXs[i] / 10 - enemyX[j]) <= enemyWidth[j] >> 1
								&& Math.abs(bulletYs[i] / 10 - enemyY[j]) <= enemyHeight[j] >> 1) {
							if (enemyHp[j] <= 0) {
								killEnemy(j);
							} else {
								if (doubleAttackLeft > 0)
									enemyHp[j] -= 15;
								enemyHp[j] -= 15;
							}
						}
					}
					if (boss != null && boss.active && Math.abs(bulletXs[i] / 10 - boss.centerX) <= bossHalfW[stage]
							&& Math.abs(bulletYs[i] / 10 - boss.centerY) <= bossHalfH[stage]) {
						boss.takeDamage(60);
						if (boss.attacking)
							boss.showSecondImage = true;
					}
					break;
				// The bomb laser ignores enemy position: every active enemy takes 30, or 60 with
				// double attack, per laser row per frame. The boss check sits inside the enemy
				// loop, so it runs once per slot, 20 times per row, dealing 3 damage each time on
				// frames divisible by 5 while the row is within bossHalfW + 50 px vertically.
				case 5:
					if (bulletYs[i] / 10 < -10 || bulletXs[i] / 10 < 0 || bulletXs[i] / 10 > 128)
						bulletActive[i] = false;
					for (int j = 0; j < 20; j++) {
						if (enemyActive[j] && enemyType[j] != 0) {
							if (enemyHp[j] <= 0) {
								killEnemy(j);
							} else {
								if (doubleAttackLeft > 0)
									enemyHp[j] -= 30;
								enemyHp[j] -= 30;
							}
						}
						if (boss != null && boss.active
								&& Math.abs(bulletYs[i] / 10 - boss.centerY) <= bossHalfW[stage] + 50) {
							if (frameCount % 5 == 0)
								boss.takeDamage(3);
							if (frameCount % 2 == 0 && boss.attacking)
								boss.showSecondImage = true;
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	protected void drawBullets(Graphics g) {
		// Hit tests run before drawing, so a shot freed by a hit is not drawn in this frame.
		checkBulletCollisions();
		for (int i = 0; i < bulletSlots.length; i++) {
			if (bulletActive[i]) {
				switch (bulletType[i]) {
				case 0:
				case 1:
					g.drawImage(playerShotImage, bulletXs[i] / 10, bulletYs[i] / 10,
							Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 5:
					if (frameCount % 4 < 2) {
						g.drawImage(laserImage, 0, bulletYs[i] / 10, Graphics.LEFT | Graphics.VCENTER);
						break;
					}
					// The laser image holds two 128 px frames side by side; drawing it at x -128
					// shows the second.
					g.drawImage(laserImage, -128, bulletYs[i] / 10, Graphics.LEFT | Graphics.VCENTER);
					break;
				case 10:
				case 11:
					g.drawImage(subShotImage, bulletXs[i] / 10, bulletYs[i] / 10, Graphics.LEFT | Graphics.VCENTER);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Also keeps topScore as the highest score reached.
	 */
	protected void addScore(int points) {
		score += points;
		if (score > topScore)
			topScore = score;
	}

	/**
	 * The first call after startStage only builds the stage's list; each later call spawns the
	 * entry at scriptIndex and moves on. At the last entry the index stops, so that entry is
	 * spawned again on every call, and bossActive is set unless a boss exists or the stage is won.
	 */
	public void loadScript() {
		if (!scriptLoaded) {
			switch (stage) {
			case 1:
				script = new int[] { 16, 0, 2, 0, 3, 0, 0, 0, 5, 0, 2, 0, 0, 0, 2, 0, 0, 13, 0, 0, 0, 2, 0, 0, 14,
						0, 0, 0, 0, 2, 5, 0, 0, 15, 0, 0, 2, 0, 0, 6, 0, 0, 2, 0, 3, 0, 0, 0, 2, 0, 5, 0, 0, 0, 2, 0,
						0, 13, 0, 0, 0, 2, 0, 0, 14, 0, 0, 0, 0, 2, 5, 0, 0, 15, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0 };
				scriptLoaded = true;
				break;
			case 2:
				script = new int[] { 16, 0, 2, 0, 4, 0, 0, 2, 0, 0, 5, 0, 0, 0, 2, 0, 0, 6, 0, 0, 4, 0, 0, 2, 0, 0,
						6, 0, 0, 2, 5, 0, 0, 4, 0, 0, 2, 0, 0, 6, 16, 0, 2, 0, 4, 0, 0, 2, 0, 0, 5, 0, 0, 0, 2, 0, 0,
						6, 0, 0, 4, 0, 0, 2, 0, 0, 6, 0, 0, 2, 5, 0, 0, 4, 0, 0, 2, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0 };
				scriptLoaded = true;
				break;
			case 3:
				script = new int[] { 16, 0, 2, 0, 4, 0, 0, 2, 0, 0, 5, 0, 0, 0, 2, 0, 0, 4, 0, 0, 4, 0, 0, 2, 0, 0,
						8, 0, 0, 2, 5, 0, 0, 4, 0, 0, 2, 0, 0, 6, 0, 0, 2, 0, 4, 0, 0, 2, 0, 0, 5, 0, 0, 0, 2, 0, 0,
						4, 0, 0, 7, 0, 0, 2, 0, 0, 8, 0, 0, 2, 5, 0, 0, 4, 0, 0, 9, 9, 9, 0, 0, 0, 0, 0, 0, 0 };
				scriptLoaded = true;
				break;
			case 4:
				script = new int[] { 16, 0, 11, 0, 4, 0, 0, 11, 0, 0, 5, 0, 0, 0, 11, 0, 0, 4, 0, 0, 5, 0, 0, 11, 0,
						0, 2, 0, 0, 4, 0, 0, 0, 10, 0, 0, 2, 0, 0, 6, 10, 0, 5, 0, 0, 0, 11, 0, 0, 0, 5, 0, 0, 0, 11,
						0, 0, 2, 0, 0, 4, 0, 0, 10, 0, 0, 0, 0, 10, 0, 11, 0, 0, 4, 0, 0, 6, 6, 6, 0, 0 };
				scriptLoaded = true;
				break;
			default:
				script = null;
				break;
			}
		} else {
			spawnWave(script[scriptIndex]);
			if (scriptIndex >= script.length - 1) {
				if (boss == null && !stageWon) {
					bossActive = true;
				}
			} else {
				scriptIndex++;
			}
		}
	}

	/**
	 * Hands the prepared Boss to boss and clears pendingBoss, so the next startStage builds a new
	 * one; bossLoaded stops it from running twice in a stage.
	 */
	protected void spawnBoss() {
		// This hands the prepared Boss to boss and clears pendingBoss, so the next startStage
		// builds a fresh one for the new stage.
		if (!bossLoaded) {
			if (pendingBoss.sprite == null) {
				try {
					pendingBoss.sprite = Image.createImage("/boss_" + stage + ".png");
				} catch (Exception e) {
				}
			}
			boss = pendingBoss;
			pendingBoss = null;
		}
		bossLoaded = true;
	}

	/**
	 * Also advances explosions: a freed slot whose explosionFrame is below 6 draws one blast frame
	 * and steps it, so a kill shows 6 paints of blast before spawnEnemy may reuse the slot.
	 */
	public void drawEnemies(Graphics g) {
		for (int i = 0; i < enemyType.length; i++) {
			if (enemyActive[i]) {
				switch (enemyType[i]) {
				case 2:
					g.setClip(enemyX[i] - 12, enemyY[i] - 8, 25, 17);
					// Types 2 and 6 use 25 px frames picked by phase: states 1 and 2 show the
					// first frame, 4 the second, 7 and 8 the third.
					switch (enemyState[i]) {
					case 1:
					case 2:
						g.drawImage(enemyImages[1], enemyX[i] - 12, enemyY[i] - 8, Graphics.TOP | Graphics.LEFT);
						break;
					case 4:
						g.drawImage(enemyImages[1], enemyX[i] - 12 - 25, enemyY[i] - 8, Graphics.TOP | Graphics.LEFT);
						break;
					case 7:
					case 8:
						g.drawImage(enemyImages[1], enemyX[i] - 12 - 50, enemyY[i] - 8, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
					}
					break;
				case 3:
				case 7:
					g.drawImage(enemyImages[2], enemyX[i] - 10, enemyY[i] - 8, Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					g.drawImage(enemyImages[3], enemyX[i] - 23, enemyY[i] - 16, Graphics.TOP | Graphics.LEFT);
					break;
				case 5:
					g.drawImage(enemyImages[4], enemyX[i] - 14, enemyY[i] - 17, Graphics.TOP | Graphics.LEFT);
					break;
				case 6:
					g.setClip(enemyX[i] - 12, enemyY[i] - 8, 25, 17);
					switch (enemyState[i]) {
					case 1:
					case 2:
						g.drawImage(enemyImages[5], enemyX[i] - 12, enemyY[i] - 8, Graphics.TOP | Graphics.LEFT);
						break;
					case 4:
						g.drawImage(enemyImages[5], enemyX[i] - 12 - 25, enemyY[i] - 8, Graphics.TOP | Graphics.LEFT);
						break;
					case 7:
					case 8:
						g.drawImage(enemyImages[5], enemyX[i] - 12 - 50, enemyY[i] - 8, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
					}
					break;
				case 8:
					g.drawImage(enemyImages[7], enemyX[i] - 22, enemyY[i] - 17, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					break;
				}
			} else if (explosionFrame[i] < 6) {
				drawBombBlast(g, explosionFrame[i], enemyX[i], enemyY[i]);
				explosionFrame[i]++;
			}
			g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
		}
	}

	/**
	 * Tables indexed by enemy type give hit box size, score and HP; type 4, for example, gets a 46
	 * by 33 box, 100 HP and 300 points. The enemy takes the first slot that is empty and not
	 * exploding; with all 20 busy it is not spawned.
	 */
	protected void spawnEnemy(int type, int x, int y, int state, boolean hasDrop) {
		int[] widths = { 0, 20, 25, 20, 46, 29, 25, 20, 45, 25 };
		int[] heights = { 0, 21, 17, 16, 33, 35, 17, 24, 35, 17 };
		int[] scores = { 0, 100, 150, 100, 300, 300, 1000, 2000, 5000, 150 };
		int[] hps = { 0, 2, 2, 20, 100, 100, 24, 50, 120, 2 };
		for (int i = 0; i < 20; i++) {
			if (enemyType[i] != 0 || explosionFrame[i] < 6) {
				continue;
			}
			enemyActive[i] = true;
			explosionFrame[i] = 99;
			enemyType[i] = type;
			enemyState[i] = state;
			enemyWidth[i] = widths[type];
			enemyHeight[i] = heights[type];
			enemyScore[i] = scores[type];
			enemyHp[i] = hps[type];
			enemyX[i] = x;
			enemyY[i] = y;
			enemyHasDrop[i] = hasDrop;
			enemyAge[i] = 0;
			break;
		}
	}

	protected void addEnemy(int type, int x, int y, int state) {
		spawnEnemy(type, x, y, state, false);
	}

	/**
	 * Spawns an enemy that leaves a power-up item when killed; the wave code uses it only for type
	 * 5.
	 */
	protected void addEnemyWithDrop(int type, int x, int y, int state, boolean hasDrop) {
		spawnEnemy(type, x, y, state, true);
	}

	/**
	 * Wave numbers come from the script; each places a fixed formation above the screen (negative
	 * y), or at the sides for wave 9. Values without a case, such as 0 and 16, spawn nothing.
	 */
	protected void spawnWave(int wave) {
		switch (wave) {
		case 2:
			addEnemy(2, 25, -20, 2);
			addEnemy(2, 50, -30, 2);
			addEnemy(2, 75, -20, 2);
			addEnemy(2, 100, -30, 2);
			break;
		case 3:
			addEnemy(3, 21, -20, 2);
			addEnemy(3, 21, -50, 2);
			addEnemy(3, 21, -80, 2);
			addEnemy(3, 105, -20, 2);
			addEnemy(3, 105, -50, 2);
			addEnemy(3, 105, -80, 2);
			break;
		case 4:
			addEnemy(4, 42, -20, 2);
			addEnemy(4, 84, -20, 2);
			break;
		case 5:
			addEnemyWithDrop(5, 64, -19, 2, true);
			break;
		case 6:
			addEnemy(6, 0, -20, 2);
			addEnemy(6, 128, -20, 2);
			break;
		case 7:
			addEnemy(7, 22, -20, 2);
			addEnemy(7, 106, -20, 2);
			break;
		case 8:
			addEnemy(8, 32, -40, 2);
			addEnemy(8, 96, -40, 2);
			break;
		case 9:
			addEnemy(7, -20, 96, 6);
			addEnemy(7, 148, 96, 4);
			break;
		case 10:
			addEnemy(8, 32, -40, 2);
			addEnemy(8, 64, -60, 2);
			addEnemy(8, 96, -40, 2);
			break;
		case 11:
			addEnemy(2, 39, -20, 2);
			addEnemy(2, 14, -30, 2);
			addEnemy(2, 64, -10, 2);
			addEnemy(2, 89, -20, 2);
			addEnemy(2, 114, -30, 2);
			break;
		case 12:
			addEnemy(7, 42, -20, 2);
			addEnemy(7, 84, -20, 2);
			addEnemy(7, 42, -50, 2);
			addEnemy(7, 84, -50, 2);
			break;
		case 13:
			addEnemy(3, 21, -20, 2);
			addEnemy(3, 42, -50, 2);
			addEnemy(3, 21, -80, 2);
			addEnemy(3, 105, -20, 2);
			addEnemy(3, 84, -50, 2);
			addEnemy(3, 105, -80, 2);
			break;
		case 14:
			addEnemy(3, 18, -20, 2);
			addEnemy(3, 36, -50, 2);
			addEnemy(3, 54, -80, 2);
			addEnemy(3, 108, -20, 2);
			addEnemy(3, 90, -50, 2);
			addEnemy(3, 72, -80, 2);
			break;
		case 15:
			addEnemy(3, 64, -20, 2);
			addEnemy(3, 42, -50, 2);
			addEnemy(3, 32, -80, 2);
			addEnemy(3, 84, -50, 2);
			addEnemy(3, 96, -80, 2);
			break;
		default:
			break;
		}
	}

	protected void moveEnemies() {
		for (int i = 0; i < enemyType.length; i++) {
			// A slot outside x -100..228 or y -100..178 is freed without an explosion, so it can
			// be reused at once.
			if (enemyX[i] < -100 || enemyX[i] > 228 || enemyY[i] < -100 || enemyY[i] > 178) {
				enemyActive[i] = false;
				enemyType[i] = 0;
			}
			if (enemyActive[i]) {
				// Types follow state machines in which enemyState is a phase, and passing a y or x
				// threshold snaps to it and moves on to the next phase.
				switch (enemyType[i]) {
				case 1:
					switch (enemyState[i]) {
					case 3:
						enemyDx[i] = 3;
						enemyDy[i] = 0;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyX[i] >= 54) {
							enemyX[i] = 54;
							enemyState[i] = 4;
						}
						continue;
					case 4:
						enemyDx[i] = 2;
						enemyDy[i] = 1;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyX[i] >= 59) {
							enemyX[i] = 59;
							enemyState[i] = 5;
						}
						continue;
					case 5:
						enemyDx[i] = 1;
						enemyDy[i] = 2;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyX[i] >= 64) {
							enemyX[i] = 64;
							enemyState[i] = 6;
						}
						continue;
					case 6:
						enemyDx[i] = 0;
						enemyDy[i] = 3;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 42) {
							enemyY[i] = 42;
							enemyState[i] = 7;
						}
						continue;
					case 7:
						enemyDx[i] = -1;
						enemyDy[i] = 2;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 47) {
							enemyY[i] = 47;
							enemyState[i] = 8;
						}
						continue;
					case 8:
						enemyDx[i] = -2;
						enemyDy[i] = 1;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 52) {
							enemyY[i] = 52;
							enemyState[i] = 9;
						}
						continue;
					case 9:
						enemyDx[i] = -3;
						enemyDy[i] = 0;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						continue;
					default:
						continue;
					}
				case 2:
					// Example from state 2: falls 3 px per frame to y 64, then 2 px to 74, 1 px to
					// 79 and to 81, then climbs 3 px per frame until it passes y -100 and is
					// freed.
					switch (enemyState[i]) {
					case 1:
						enemyDx[i] = 0;
						enemyDy[i] = 2;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 74) {
							enemyY[i] = 74;
							enemyState[i] = 4;
						}
						continue;
					case 2:
						enemyDx[i] = 0;
						enemyDy[i] = 3;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 64) {
							enemyY[i] = 64;
							enemyState[i] = 1;
						}
						continue;
					case 4:
						enemyDx[i] = 0;
						enemyDy[i] = 1;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 79) {
							enemyY[i] = 79;
							enemyState[i] = 7;
						}
						continue;
					case 7:
						enemyDx[i] = 0;
						enemyDy[i] = 1;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 81) {
							enemyY[i] = 81;
							enemyState[i] = 8;
						}
						continue;
					case 8:
						enemyDx[i] = 0;
						enemyDy[i] = -3;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						continue;
					default:
						continue;
					}
				case 3:
					switch (enemyState[i]) {
					case 2:
						// Besides the phase move, it sinks one more pixel every 10th frame.
						enemyDy[i] = 1;
						enemyY[i] += enemyDy[i];
						break;
					case 3:
						enemyDx[i] = -1;
						enemyX[i] += enemyDx[i];
						break;
					case 4:
						enemyDx[i] = 1;
						enemyX[i] += enemyDx[i];
						break;
					default:
						break;
					}
					if (frameCount % 10 == 0) {
						enemyY[i]++;
					}
					break;
				case 4:
					// Falls 3 px per frame to y 60, then follows the player's x by 1 px on every
					// other frame; the state records only the direction, and is 0 when aligned.
					if (enemyY[i] >= 60 && enemyState[i] == 2) {
						enemyY[i] = 60;
						if (enemyX[i] > playerX) {
							enemyState[i] = 3;
						} else if (enemyX[i] < playerX) {
							enemyState[i] = 4;
						}
					} else if (enemyY[i] < 60) {
						enemyDy[i] = 3;
						enemyY[i] += enemyDy[i];
					}
					if (enemyX[i] > playerX && frameCount % 2 == 0) {
						enemyState[i] = 3;
						enemyX[i]--;
					}
					if (enemyX[i] < playerX && frameCount % 2 == 0) {
						enemyState[i] = 4;
						enemyX[i]++;
					}
					if (enemyX[i] == playerX) {
						enemyState[i] = 0;
					}
					break;
				case 5:
					// Hovers at y 50 and follows the player's x by 1 px every other frame.
					if (enemyY[i] >= 50 && enemyState[i] == 2) {
						enemyY[i] = 50;
					} else {
						enemyDy[i] = 3;
						enemyY[i] += enemyDy[i];
					}
					if (enemyX[i] > playerX && frameCount % 2 == 0) {
						enemyX[i]--;
					}
					if (enemyX[i] < playerX && frameCount % 2 == 0) {
						enemyX[i]++;
					}
					break;
				case 6:
					// Drifts 1 px per frame toward the centre column x 64 during all its phases.
					if (enemyX[i] <= 64) {
						enemyDx[i] = 1;
					} else {
						enemyDx[i] = -1;
					}
					switch (enemyState[i]) {
					case 1:
						enemyDy[i] = 3;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 74) {
							enemyY[i] = 74;
							enemyState[i] = 4;
						}
						continue;
					case 2:
						enemyDy[i] = 4;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 64) {
							enemyY[i] = 64;
							enemyState[i] = 1;
						}
						continue;
					case 4:
						enemyDy[i] = 2;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 79) {
							enemyY[i] = 79;
							enemyState[i] = 7;
						}
						continue;
					case 7:
						enemyDy[i] = 1;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 81) {
							enemyY[i] = 81;
							enemyState[i] = 8;
						}
						continue;
					case 8:
						enemyDy[i] = -4;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						continue;
					default:
						continue;
					}
				case 7:
					// State 2 sinks 1 px per frame. States 4 and 6 enter from the right or left
					// edge, stop at x 111 or 17, and then climb 1 px per frame in state 8.
					switch (enemyState[i]) {
					case 2:
						enemyDx[i] = 0;
						enemyDy[i] = 1;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						continue;
					case 4:
						enemyDx[i] = -1;
						enemyDy[i] = 0;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyX[i] < 111) {
							enemyX[i] = 111;
							enemyState[i] = 8;
						}
						continue;
					case 6:
						enemyDx[i] = 1;
						enemyDy[i] = 0;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyX[i] > 17) {
							enemyX[i] = 17;
							enemyState[i] = 8;
						}
						continue;
					case 8:
						enemyDx[i] = 0;
						enemyDy[i] = -1;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						continue;
					default:
						continue;
					}
				case 8:
					if (enemyState[i] == 2) {
						// Descends 1 px per frame except while enemyAge is 85 to 160. From y -40
						// it moves 85 times and halts at y 45 for 76 frames, the span in which
						// enemyFire sends its volleys.
						if (enemyAge[i] <= 160 && enemyAge[i] >= 85) {
							enemyDx[i] = 0;
							enemyDy[i] = 0;
						} else {
							enemyDx[i] = 0;
							enemyDy[i] = 1;
						}
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
					}
					break;
				case 9:
					switch (enemyState[i]) {
					case 1:
						enemyDx[i] = 0;
						enemyDy[i] = 2;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 74) {
							enemyY[i] = 74;
							enemyState[i] = 4;
						}
						continue;
					case 2:
						enemyDx[i] = 0;
						enemyDy[i] = 2;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 64) {
							enemyY[i] = 64;
							enemyState[i] = 1;
						}
						continue;
					case 4:
						enemyDx[i] = 0;
						enemyDy[i] = 1;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 79) {
							enemyY[i] = 79;
							enemyState[i] = 7;
						}
						continue;
					case 7:
						enemyDx[i] = 0;
						enemyDy[i] = 1;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						if (enemyY[i] >= 81) {
							enemyY[i] = 81;
							enemyState[i] = 8;
						}
						continue;
					case 8:
						enemyDx[i] = 0;
						enemyDy[i] = -2;
						enemyX[i] += enemyDx[i];
						enemyY[i] += enemyDy[i];
						continue;
					default:
						continue;
					}
				default:
					break;
				}
			}
		}
	}

	/**
	 * Ages each active enemy by one frame and fires by type, mostly at fixed ages or every 15 or
	 * 20 frames from age 24; aimed shots use aimAt with scale 4. Type 4, for example, fires at
	 * ages 40, 60, 80 and so on: four fixed spread shots and one aimed shot.
	 */
	protected void enemyFire() {
		for (int i = 0; i < enemyActive.length; i++) {
			if (enemyActive[i]) {
				enemyAge[i]++;
				switch (enemyType[i]) {
				case 2:
					if (enemyAge[i] == 34) {
						aim = aimAt(enemyX[i], enemyY[i], playerX, playerY, 4);
						spawnEnemyShot(5, enemyX[i], enemyY[i], aim[0], aim[1]);
					}
					break;
				case 3:
					// Fires an aimed shot only on frames where its y is exactly 64 or 96, and not
					// on those frames when it is in the middle band x 42..84 and the frame count
					// is a multiple of 20.
					if (enemyX[i] >= 42 && enemyX[i] <= 84 && frameCount % 20 == 0
							|| enemyY[i] != 96 && enemyY[i] != 64) {
						break;
					}
					aim = aimAt(enemyX[i], enemyY[i], playerX, playerY, 4);
					spawnEnemyShot(5, enemyX[i], enemyY[i], aim[0], aim[1]);
					break;
				case 4:
					if (enemyAge[i] >= 24 && enemyAge[i] % 20 == 0) {
						spawnEnemyShot(6, enemyX[i] - 5, enemyY[i], -5, 40);
						spawnEnemyShot(6, enemyX[i] + 5, enemyY[i], 5, 40);
						spawnEnemyShot(6, enemyX[i] - 15, enemyY[i] - 5, -15, 20);
						spawnEnemyShot(6, enemyX[i] + 15, enemyY[i] - 5, 15, 20);
						aim = aimAt(enemyX[i], enemyY[i], playerX, playerY, 4);
						spawnEnemyShot(5, enemyX[i], enemyY[i], aim[0], aim[1]);
					}
					break;
				case 5:
					if (enemyAge[i] >= 24 && enemyAge[i] % 20 == 0) {
						spawnEnemyShot(5, enemyX[i] - 5, enemyY[i], -20, 40);
						spawnEnemyShot(5, enemyX[i], enemyY[i] + 5, 0, 40);
						spawnEnemyShot(5, enemyX[i] + 5, enemyY[i], 20, 40);
					}
					break;
				case 6:
					if (enemyAge[i] >= 24 && enemyAge[i] % 15 == 0) {
						aim = aimAt(enemyX[i], enemyY[i], playerX - 15, playerY, 4);
						spawnEnemyShot(5, enemyX[i], enemyY[i], aim[0], aim[1]);
						aim = aimAt(enemyX[i], enemyY[i], playerX, playerY + 9, 4);
						spawnEnemyShot(5, enemyX[i], enemyY[i], aim[0], aim[1]);
						aim = aimAt(enemyX[i], enemyY[i], playerX + 15, playerY, 4);
						spawnEnemyShot(5, enemyX[i], enemyY[i], aim[0], aim[1]);
					}
					break;
				case 7:
					if (enemyState[i] == 8 && enemyAge[i] % 20 == 0) {
						aim = aimAt(enemyX[i], enemyY[i], playerX, playerY, 4);
						spawnEnemyShot(5, enemyX[i], enemyY[i], aim[0], aim[1]);
					}
					if (enemyState[i] == 2 && enemyY[i] == 64) {
						aim = aimAt(enemyX[i], enemyY[i], playerX - 15, playerY, 4);
						spawnEnemyShot(5, enemyX[i], enemyY[i], aim[0], aim[1]);
						aim = aimAt(enemyX[i], enemyY[i], playerX, playerY + 9, 4);
						spawnEnemyShot(5, enemyX[i], enemyY[i], aim[0], aim[1]);
						aim = aimAt(enemyX[i], enemyY[i], playerX + 15, playerY, 4);
						spawnEnemyShot(5, enemyX[i], enemyY[i], aim[0], aim[1]);
					}
					break;
				case 8:
					// Three volleys, each fired twice: ages 85 and 125 aim 5 px above the player,
					// 90 and 130 level, and 95 and 135 5 px below. Both shots of a pair share one
					// velocity and start 10 px to either side.
					if (enemyAge[i] != 85 && enemyAge[i] != 125) {
						if (enemyAge[i] != 90 && enemyAge[i] != 130) {
							if (enemyAge[i] != 95 && enemyAge[i] != 135) {
								break;
							}
							aim = aimAt(enemyX[i], enemyY[i], playerX - 10, playerY + 5, 4);
							spawnEnemyShot(5, enemyX[i] - 10, enemyY[i], aim[0], aim[1]);
							spawnEnemyShot(5, enemyX[i] + 10, enemyY[i], aim[0], aim[1]);
							break;
						}
						aim = aimAt(enemyX[i], enemyY[i], playerX - 10, playerY, 4);
						spawnEnemyShot(5, enemyX[i] - 10, enemyY[i], aim[0], aim[1]);
						spawnEnemyShot(5, enemyX[i] + 10, enemyY[i], aim[0], aim[1]);
						break;
					}
					aim = aimAt(enemyX[i], enemyY[i], playerX - 10, playerY - 5, 4);
					spawnEnemyShot(5, enemyX[i] - 10, enemyY[i], aim[0], aim[1]);
					spawnEnemyShot(5, enemyX[i] + 10, enemyY[i], aim[0], aim[1]);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Fires a death pattern for the type, drops an item if flagged and adds the score, then frees
	 * the slot with explosionFrame 0 so that drawEnemies plays the blast.
	 */
	protected void killEnemy(int n) {
		if (enemyType[n] == 2) {
			aim = aimAt(enemyX[n], enemyY[n], playerX, playerY, 4);
			spawnEnemyShot(5, enemyX[n], enemyY[n], aim[0], aim[1]);
		}
		if (enemyType[n] == 3 || enemyType[n] == 7) {
			// Types 3 and 7 throw three shots fanning down toward the side where the player is.
			if (enemyX[n] <= playerX) {
				spawnEnemyShot(5, enemyX[n], enemyY[n], 30, 10);
				spawnEnemyShot(5, enemyX[n], enemyY[n], 20, 20);
				spawnEnemyShot(5, enemyX[n], enemyY[n], 10, 30);
			} else {
				spawnEnemyShot(5, enemyX[n], enemyY[n], -30, 10);
				spawnEnemyShot(5, enemyX[n], enemyY[n], -20, 20);
				spawnEnemyShot(5, enemyX[n], enemyY[n], -10, 30);
			}
		}
		if (enemyType[n] == 4) {
			aim = aimAt(enemyX[n], enemyY[n], playerX - 15, playerY, 4);
			spawnEnemyShot(5, enemyX[n], enemyY[n], aim[0], aim[1]);
			aim = aimAt(enemyX[n], enemyY[n], playerX, playerY + 9, 4);
			spawnEnemyShot(5, enemyX[n], enemyY[n], aim[0], aim[1]);
			aim = aimAt(enemyX[n], enemyY[n], playerX + 15, playerY, 4);
			spawnEnemyShot(5, enemyX[n], enemyY[n], aim[0], aim[1]);
			aim = aimAt(enemyX[n], enemyY[n], playerX - 30, playerY, 4);
			spawnEnemyShot(5, enemyX[n], enemyY[n], aim[0], aim[1]);
			aim = aimAt(enemyX[n], enemyY[n], playerX, playerY + 18, 4);
			spawnEnemyShot(5, enemyX[n], enemyY[n], aim[0], aim[1]);
			aim = aimAt(enemyX[n], enemyY[n], playerX + 30, playerY, 4);
			spawnEnemyShot(5, enemyX[n], enemyY[n], aim[0], aim[1]);
		}
		if (enemyType[n] == 8) {
			spawnEnemyShot(5, enemyX[n], enemyY[n], -20, -20);
			spawnEnemyShot(5, enemyX[n], enemyY[n], 0, -30);
			spawnEnemyShot(5, enemyX[n], enemyY[n], 20, -20);
			spawnEnemyShot(5, enemyX[n], enemyY[n], -30, 0);
			spawnEnemyShot(5, enemyX[n], enemyY[n], 30, 0);
			spawnEnemyShot(5, enemyX[n], enemyY[n], -20, 20);
			spawnEnemyShot(5, enemyX[n], enemyY[n], 0, 30);
			spawnEnemyShot(5, enemyX[n], enemyY[n], 20, 20);
		}
		if (enemyHasDrop[n]) {
			spawnItem(enemyX[n], enemyY[n]);
		}
		addScore(enemyScore[n]);
		enemyActive[n] = false;
		explosionFrame[n] = 0;
		enemyType[n] = 0;
	}

	/**
	 * Stores the position in tenths; when all 100 slots are busy the shot is dropped.
	 */
	protected void spawnEnemyShot(int type, int x, int y, int vx, int vy) {
		for (int i = 0; i < 100; i++) {
			if (enemyBulletActive[i]) {
				continue;
			}
			enemyBulletActive[i] = true;
			enemyBulletType[i] = type;
			enemyBulletX[i] = 10 * x;
			enemyBulletY[i] = 10 * y;
			enemyBulletDx[i] = vx;
			enemyBulletDy[i] = vy;
			break;
		}
	}

	/**
	 * Runs the hit tests first, then draws. Types 3 and 6 and type 5 are animated strips cut out
	 * by a clip: type 5 alternates two 5 px frames every 2 frames.
	 */
	public void drawEnemyShots(Graphics g) {
		checkEnemyShots();
		for (int i = 0; i < 100; i++) {
			if (enemyBulletActive[i] && enemyBulletType[i] <= 7) {
				switch (enemyBulletType[i]) {
				case 1:
					g.drawImage(enemyBulletImages[1], enemyBulletX[i] / 10, enemyBulletY[i] / 10,
							Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 2:
					g.drawImage(enemyBulletImages[2], enemyBulletX[i] / 10 - 5, enemyBulletY[i] / 10 - 1,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
				case 6:
					g.setClip(enemyBulletX[i] / 10 - 3, enemyBulletY[i] / 10 - 3, 6, 7);
					if (frameCount % 6 < 3) {
						g.drawImage(enemyBulletImages[3], enemyBulletX[i] / 10 - 3, enemyBulletY[i] / 10 - 3,
								Graphics.TOP | Graphics.LEFT);
						break;
					}
					if (frameCount % 6 < 6) {
						g.drawImage(enemyBulletImages[3], enemyBulletX[i] / 10 - 9, enemyBulletY[i] / 10 - 3,
								Graphics.TOP | Graphics.LEFT);
					}
					break;
				case 4:
					g.drawImage(enemyBulletImages[4], enemyBulletX[i] / 10 - 1, enemyBulletY[i] / 10 - 5,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 5:
					g.setClip(enemyBulletX[i] / 10 - 2, enemyBulletY[i] / 10 - 2, 5, 4);
					if (frameCount % 4 < 2) {
						g.drawImage(enemyBulletImages[5], enemyBulletX[i] / 10 - 2, enemyBulletY[i] / 10 - 2,
								Graphics.TOP | Graphics.LEFT);
						break;
					}
					g.drawImage(enemyBulletImages[5], enemyBulletX[i] / 10 - 7, enemyBulletY[i] / 10 - 2,
							Graphics.TOP | Graphics.LEFT);
					break;
				default:
					g.drawImage(enemyBulletImages[enemyBulletType[i]], enemyBulletX[i] / 10, enemyBulletY[i] / 10,
							Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
			}
		}
	}

	/**
	 * Type 2 bounces off the side edges and type 4 turns toward the player again whenever it is at
	 * or below y 128. Positions are tenths, so an aimAt result of 36 moves 3.6 px per frame.
	 */
	protected void moveEnemyShots() {
		for (int i = 0; i < 100; i++) {
			if (enemyBulletActive[i]) {
				if (enemyBulletType[i] == 2 && (enemyBulletX[i] / 10 <= 0 || enemyBulletX[i] / 10 >= 128)) {
					enemyBulletDx[i] = -enemyBulletDx[i];
				}
				if (enemyBulletType[i] == 4 && enemyBulletY[i] / 10 >= 128) {
					aim = aimAt(enemyBulletX[i] / 10, enemyBulletY[i] / 10, playerX, playerY, 4);
					enemyBulletDx[i] = aim[0];
					enemyBulletDy[i] = aim[1];
				}
				enemyBulletX[i] += enemyBulletDx[i];
				enemyBulletY[i] += enemyBulletDy[i];
			}
		}
	}

	/**
	 * Hit tests for enemy shots, run from drawEnemyShots. A wingman absorbs a shot within 8 px
	 * across and 5 px down. The player is hit within 5 and 6 px, and the shot is always used up,
	 * but hitPlayer runs only while invincibleLeft is negative.
	 */
	protected void checkEnemyShots() {
		for (int i = 0; i < 100; i++) {
			if (enemyBulletActive[i]) {
				// Type 3 shots burst into a ring of 16 shots
				if (enemyBulletType[i] == 3 && enemyBulletY[i] / 10 >= 88) {
					int x = enemyBulletX[i] / 10;
					int y = enemyBulletY[i] / 10;
					// The even indices 0 to 30 give 16 directions 22.5 degrees apart around a full
					// turn; doubled, the fastest axis moves 20 tenths (2 px) per frame.
					spawnEnemyShot(5, x, y, cosTable[0] * 2, sinTable[0] * 2);
					spawnEnemyShot(5, x, y, cosTable[2] * 2, sinTable[2] * 2);
					spawnEnemyShot(5, x, y, cosTable[4] * 2, sinTable[4] * 2);
					spawnEnemyShot(5, x, y, cosTable[6] * 2, sinTable[6] * 2);
					spawnEnemyShot(5, x, y, cosTable[8] * 2, sinTable[8] * 2);
					spawnEnemyShot(5, x, y, cosTable[10] * 2, sinTable[10] * 2);
					spawnEnemyShot(5, x, y, cosTable[12] * 2, sinTable[12] * 2);
					spawnEnemyShot(5, x, y, cosTable[14] * 2, sinTable[14] * 2);
					spawnEnemyShot(5, x, y, cosTable[16] * 2, sinTable[16] * 2);
					spawnEnemyShot(5, x, y, cosTable[18] * 2, sinTable[18] * 2);
					spawnEnemyShot(5, x, y, cosTable[20] * 2, sinTable[20] * 2);
					spawnEnemyShot(5, x, y, cosTable[22] * 2, sinTable[22] * 2);
					spawnEnemyShot(5, x, y, cosTable[24] * 2, sinTable[24] * 2);
					spawnEnemyShot(5, x, y, cosTable[26] * 2, sinTable[26] * 2);
					spawnEnemyShot(5, x, y, cosTable[28] * 2, sinTable[28] * 2);
					spawnEnemyShot(5, x, y, cosTable[30] * 2, sinTable[30] * 2);
					enemyBulletActive[i] = false;
				}
				// The bounds are in tenths: -10 to 138 px, a 10 px margin around the screen.
				if (enemyBulletX[i] >= -100 && enemyBulletX[i] <= 1380 && enemyBulletY[i] >= -100
						&& enemyBulletY[i] <= 1380) {
					if (alive && Math.abs(enemyBulletX[i] / 10 - wingX[0]) <= 8
							&& Math.abs(enemyBulletY[i] / 10 - wingY[0]) <= 5) {
						enemyBulletActive[i] = false;
					} else if (alive && Math.abs(enemyBulletX[i] / 10 - wingX[1]) <= 8
							&& Math.abs(enemyBulletY[i] / 10 - wingY[1]) <= 5) {
						enemyBulletActive[i] = false;
					} else if (alive && Math.abs(enemyBulletX[i] / 10 - playerX) <= 5
							&& Math.abs(enemyBulletY[i] / 10 - playerY) <= 6) {
						enemyBulletActive[i] = false;
						if (invincibleLeft < 0) {
							hitPlayer();
						}
					}
				} else {
					enemyBulletActive[i] = false;
				}
			}
		}
	}

	public void drawItems(Graphics g) {
		for (int i = 0; i < itemActive.length; i++) {
			if (itemActive[i]) {
				// The item image is drawn with its top-left 9 px left of and 5 px above the item
				// centre.
				g.drawImage(itemImage, itemX[i] - 9, itemY[i] - 5, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
	}

	/**
	 * Starts the item moving up (direction 8) for 4 steps; moveItems then turns it 8, 7, 4, 1, 2,
	 * 3, 6, 9 and back to 8, a counter-clockwise loop.
	 */
	protected void spawnItem(int x, int y) {
		for (int i = 0; i < itemActive.length; i++) {
			if (itemActive[i]) {
				continue;
			}
			itemActive[i] = true;
			itemDir[i] = 8;
			itemSteps[i] = 4;
			itemX[i] = x;
			itemY[i] = y;
			break;
		}
	}

	/**
	 * Moves each item on every other frame, with 4 moves per direction; a full loop takes 32 moves
	 * and nets zero, while the extra 1 px on every 4th frame makes the loop sink 16 px per 64
	 * frames.
	 */
	protected void moveItems() {
		for (int i = 0; i < itemActive.length; i++) {
			if (itemActive[i] && frameCount % 2 == 0 && itemSteps[i] >= 0) {
				itemSteps[i]--;
				switch (itemDir[i]) {
				case 1:
					itemDx[i] = -2;
					itemDy[i] = 2;
					if (itemSteps[i] == 0) {
						itemDir[i] = 2;
						itemSteps[i] = 4;
					}
					break;
				case 2:
					itemDx[i] = 0;
					itemDy[i] = 3;
					if (itemSteps[i] == 0) {
						itemDir[i] = 3;
						itemSteps[i] = 4;
					}
					break;
				case 3:
					itemDx[i] = 2;
					itemDy[i] = 2;
					if (itemSteps[i] == 0) {
						itemDir[i] = 6;
						itemSteps[i] = 4;
					}
					break;
				case 4:
					itemDx[i] = -3;
					itemDy[i] = 0;
					if (itemSteps[i] == 0) {
						itemDir[i] = 1;
						itemSteps[i] = 4;
					}
					break;
				case 6:
					itemDx[i] = 3;
					itemDy[i] = 0;
					if (itemSteps[i] == 0) {
						itemDir[i] = 9;
						itemSteps[i] = 4;
					}
					break;
				case 7:
					itemDx[i] = -2;
					itemDy[i] = -2;
					if (itemSteps[i] == 0) {
						itemDir[i] = 4;
						itemSteps[i] = 4;
					}
					break;
				case 8:
					itemDx[i] = 0;
					itemDy[i] = -3;
					if (itemSteps[i] == 0) {
						itemDir[i] = 7;
						itemSteps[i] = 4;
					}
					break;
				case 9:
					itemDx[i] = 2;
					itemDy[i] = -2;
					if (itemSteps[i] == 0) {
						itemDir[i] = 8;
						itemSteps[i] = 4;
					}
					break;
				default:
					break;
				}
				itemX[i] += itemDx[i];
				itemY[i] += itemDy[i];
				if (frameCount % 4 == 0) {
					itemY[i]++;
				}
			}
		}
	}

	/**
	 * The pickup box is 21 px across and 12 px down; a pickup calls upgradeWeapon and gives 30
	 * invulnerable frames. Items that reach y 138 are removed.
	 */
	protected void collectItems() {
		for (int i = 0; i < itemActive.length; i++) {
			if (alive && itemActive[i] && Math.abs(playerX - itemX[i]) <= 21 && Math.abs(playerY - itemY[i]) <= 12) {
				upgradeWeapon();
				invulnTimer = 30;
				itemActive[i] = false;
			}
			if (itemY[i] >= 138) {
				itemActive[i] = false;
			}
		}
	}

	// Velocity towards the target; the dominant axis moves 9 units per tick, scaled by the factor
	public int[] aimAt(int fromX, int fromY, int toX, int toY, int scale) {
		// Example from (64,10) to (40,100): the 90 px vertical gap dominates, so vy = 9 and vx =
		// -(24 * 9 / 90) = -2 after integer division; scaled by 4 this gives (-8, 36) tenths per
		// frame. Equal gaps give (±9, ±9), and equal points give (9, 9) before scaling.
		int step = 9;
		int vx;
		int vy;
		if (Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
			if (toX < fromX) {
				vx = -step;
			} else {
				vx = step;
			}
			if (toY < fromY) {
				vy = -(Math.abs(fromY - toY) * step / Math.abs(fromX - toX));
			} else {
				vy = Math.abs(fromY - toY) * step / Math.abs(fromX - toX);
			}
		} else if (Math.abs(fromX - toX) < Math.abs(fromY - toY)) {
			if (toY < fromY) {
				vy = -step;
			} else {
				vy = step;
			}
			if (toX < fromX) {
				vx = -(Math.abs(fromX - toX) * step / Math.abs(fromY - toY));
			} else {
				vx = Math.abs(fromX - toX) * step / Math.abs(fromY - toY);
			}
		} else {
			if (toY < fromY) {
				vy = -step;
			} else {
				vy = step;
			}
			if (toX < fromX) {
				vx = -step;
			} else {
				vx = step;
			}
		}
		return new int[] { vx * scale, vy * scale };
	}

	private void drawWhiteText(String text, int x, int y, int anchor, Graphics g) {
		g.setColor(0xffffff);
		g.drawString(text, x, y, anchor);
	}

	public void log(String info) {
		System.out.println(info);
	}

	/**
	 * Static accessors that let code holding a canvas reach its private fields; the set methods
	 * return the value they store.
	 */
	public static int getStage(GameCanvas canvas) {
		return canvas.stage;
	}

	public static int[] getBossFrameWidths(GameCanvas canvas) {
		return canvas.bossFrameWidths;
	}

	public static int[] getBossFrameHeights(GameCanvas canvas) {
		return canvas.bossFrameHeights;
	}

	public static int getBossDrawCount(GameCanvas canvas) {
		return canvas.bossDrawCount;
	}

	/**
	 * Returns the count as it was before the increment.
	 */
	public static int nextBossDrawCount(GameCanvas canvas) {
		return canvas.bossDrawCount++;
	}

	public static int getFrameCount(GameCanvas canvas) {
		return canvas.frameCount;
	}

	public static int getScrollY(GameCanvas canvas) {
		return canvas.scrollY;
	}

	public static Boss getBoss(GameCanvas canvas) {
		return canvas.boss;
	}

	public static Random getRandom(GameCanvas canvas) {
		return canvas.random;
	}

	public static int[] getCosTable(GameCanvas canvas) {
		return canvas.cosTable;
	}

	public static int[] getSinTable(GameCanvas canvas) {
		return canvas.sinTable;
	}

	public static int[] setAimResult(GameCanvas canvas, int[] aim) {
		canvas.aim = aim;
		return aim;
	}

	public static int getPlayerX(GameCanvas canvas) {
		return canvas.playerX;
	}

	public static int getPlayerY(GameCanvas canvas) {
		return canvas.playerY;
	}

	public static int[] getAimResult(GameCanvas canvas) {
		return canvas.aim;
	}

	/**
	 * Adds to score without updating topScore, unlike addScore.
	 */
	public static int increaseScore(GameCanvas canvas, int points) {
		return canvas.score += points;
	}

	public static boolean setBossExploding(GameCanvas canvas, boolean bossExploding) {
		canvas.bossExploding = bossExploding;
		return bossExploding;
	}

	public static int setExplosionFramesLeft(GameCanvas canvas, int explosionFramesLeft) {
		canvas.explosionFramesLeft = explosionFramesLeft;
		return explosionFramesLeft;
	}

	/**
	 * Setting true starts the stage-won blink, and updateGame moves to the clear screen once
	 * stageClearDelay reaches 0.
	 */
	public static boolean setStageWon(GameCanvas canvas, boolean stageWon) {
		canvas.stageWon = stageWon;
		return stageWon;
	}

	public static int setStageClearDelay(GameCanvas canvas, int stageClearDelay) {
		canvas.stageClearDelay = stageClearDelay;
		return stageClearDelay;
	}
}
