/*
 * Exercises each job of the game through Game, which starts the MIDlet headless and, in most tests
 * here, stops its loop thread so each turn and paint runs only when a test calls steps. The static
 * helpers read the canvas's parallel arrays by reflection: bulletActive with bulletType for player
 * shots, enemyActive with enemyType for enemies. Every test builds its own Game and so starts a
 * new MIDlet; menu entries are reached by choose, which moves the cursor with key releases and
 * opens the entry with a press.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * One short test for each job of the game, driven through the running MIDlet.
 */
public class JobsTest {

    /**
     * Releases -4 until the cursor sits on menuIndex, then presses -5 to open that entry.
     * Releases, not presses, move the cursor. The loop never ends if the index is not in the
     * current cycle, such as 5 before any game was started.
     */
    static void choose(Game game, int menuIndex) {
        while (game.num("menuIndex") != menuIndex) {
            game.release(-4);
        }
        game.press(-5);
    }

    /**
     * Walks bulletActive and bulletType as parallel arrays indexed alike, counting slots that are
     * both active and of the given type.
     */
    static int shots(Game game, int type) {
        boolean[] active = (boolean[]) game.get("bulletActive");
        int[] types = (int[]) game.get("bulletType");
        int n = 0;
        for (int i = 0; i < active.length; i++) {
            n += active[i] && types[i] == type ? 1 : 0;
        }
        return n;
    }

    /**
     * Type 0 matches any type; the lowest matching slot is returned, or -1 when none is active.
     */
    static int firstEnemy(Game game, int type) {
        boolean[] active = (boolean[]) game.get("enemyActive");
        int[] types = (int[]) game.get("enemyType");
        for (int i = 0; i < active.length; i++) {
            if (active[i] && (type == 0 || types[i] == type)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the whole 128 by 128 screen with alpha left in, for comparing two frames as wholes
     * rather than single pixels.
     */
    static int[] pixels(Game game) {
        int[] rgb = new int[128 * 128];
        game.screen.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }

    @Test
    public void startShowsTheLogoThenTheLoadingBarThenTheMenu() throws Exception {
        Game game = new Game(true);
        assertEquals(Game.LOAD, game.screen());
        int logo = Game.colourOf(game.get("logoImage"));
        game.steps(1);
        // With the loop stopped the logo stays up; one paint puts the logo image's top-left colour
        // at the screen's center.
        assertEquals(logo, game.pixel(64, 64));

        // Key 49 leaves the logo. After 30 of the bar's turns the filled part reaches x=20 (orange
        // 0xffa800) but not x=100, still white.
        game.press(49);
        game.steps(30);
        assertEquals(Game.LOAD, game.screen());
        assertEquals(0xffa800, game.pixel(20, 96));
        assertEquals(0xffffff, game.pixel(100, 96));

        // 30 + 31 = 61 turns, the same bar length throughIntro steps through.
        game.steps(31);
        assertEquals(Game.MENU, game.screen());
    }

    @Test
    public void mainMenuCyclesItsEntriesAndOpensEach() throws Exception {
        Game game = Game.atMenu();
        // Two turns so the menu is painted: the title image at the top-left corner and the menu
        // art at (60, 110).
        game.steps(2);
        assertEquals(Game.colourOf(game.get("titleImage")), game.pixel(1, 1));
        assertEquals(Game.colourOf(game.get("menuImage")), game.pixel(60, 110));

        int[] order = new int[5];
        // From entry 1 each release of -4 moves one on: 2, 3, 4, then wraps to 1 and 2, so four
        // entries are in the cycle before a game exists.
        for (int i = 0; i < 5; i++) {
            game.release(-4);
            order[i] = game.num("menuIndex");
        }
        assertArrayEquals(new int[] {2, 3, 4, 1, 2}, order);
        // -3 moves back: 2 to 1, then wraps to 4.
        game.release(-3);
        game.release(-3);
        assertEquals(4, game.num("menuIndex"));

        choose(game, 2);
        assertEquals(Game.HELP, game.screen());
        game.press(-7);
        choose(game, 3);
        assertEquals(Game.ABOUT, game.screen());
        game.press(-7);
        choose(game, 1);
        assertEquals(Game.BEGIN, game.screen());

        // Once a game was started, Continue joins the cycle after Exit.
        game.throughIntro();
        // -6 in play goes straight to the menu with the cursor on entry 5. Then -4 wraps 5 to 1,
        // -3 wraps 1 back to 5, and -4 from 4 now lands on 5, not 1.
        game.press(-6);
        game.steps(1);
        assertEquals(Game.MENU, game.screen());
        assertEquals(5, game.num("menuIndex"));
        game.release(-4);
        assertEquals(1, game.num("menuIndex"));
        game.release(-3);
        assertEquals(5, game.num("menuIndex"));
        game.release(-3);
        assertEquals(4, game.num("menuIndex"));
        game.release(-4);
        assertEquals(5, game.num("menuIndex"));
    }

    @Test
    public void helpShowsTheKeysAndItsCodeTurnsOnInfiniteLives() throws Exception {
        Game game = Game.atMenu();
        choose(game, 2);
        game.steps(1);
        assertEquals(Game.HELP, game.screen());
        // Snapshot of the help screen before the code, to show later that its text changed.
        int[] before = pixels(game);

        // The number keys 2,2,8,8,4,6,4,6,5 (MIDP codes 48 to 57 are KEY_NUM0 to KEY_NUM9), each
        // pressed and released; the flag is set at once, with no turn run.
        for (int key : new int[] {50, 50, 56, 56, 52, 54, 52, 54, 53}) {
            game.press(key);
            game.release(key);
        }
        assertTrue(game.flag("infiniteLives"));
        game.steps(2);
        // Two turns on, the top-left pixel flashes pure blue; twenty turns more the flash is gone
        // but the screen still differs from before.
        assertEquals(0x0000ff, game.pixel(1, 1));
        game.steps(20);
        assertNotEquals(0x0000ff, game.pixel(1, 1));
        assertFalse("the help screen says infinite lives is on", java.util.Arrays.equals(before, pixels(game)));

        game.press(-7);
        assertEquals(Game.MENU, game.screen());
    }

    @Test
    public void aboutShowsAndRightSoftKeyGoesBack() throws Exception {
        Game game = Game.atMenu();
        choose(game, 3);
        game.steps(1);
        // -5 on the about page changes nothing; -7 returns to the menu without a turn.
        game.press(-5);
        assertEquals(Game.ABOUT, game.screen());
        game.press(-7);
        assertEquals(Game.MENU, game.screen());
    }

    @Test
    public void exitStopsTheLoopAndDestroysTheMidlet() throws Exception {
        // false keeps the real loop thread running, so the test waits for screens instead of
        // stepping.
        Game game = new Game(false);
        game.press(49);
        game.waitFor(Game.MENU);
        assertEquals(Game.MENU, game.screen());
        assertTrue(game.loop.isAlive());
        // Choosing entry 4 must end the loop thread within two seconds and set the destroyed field
        // that MicroEmulator's MIDlet class keeps.
        choose(game, 4);
        game.loop.join(2000);
        assertFalse(game.loop.isAlive());
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(game.midlet));
    }

    @Test
    public void newGameFliesTheShipInAndItMovesAndFires() throws Exception {
        Game game = Game.atMenu();
        choose(game, 1);
        // The stage intro bar is drawn across a different span from the loading bar: after 30
        // turns it is filled at x=70 and not at x=80.
        game.steps(30);
        assertEquals(Game.BEGIN, game.screen());
        assertEquals(0xffa800, game.pixel(70, 96));
        assertEquals(0xffffff, game.pixel(80, 96));
        game.steps(31);
        // At the start of play the ship sits at y=148, below the screen; 25 turns later it stands
        // at y=72, the fly-in throughIntro covers.
        assertEquals(Game.PLAY, game.screen());
        assertEquals(148, game.num("playerY"));
        game.steps(25);
        assertEquals(72, game.num("playerY"));

        // Holding -4 for five turns, then two turns after release, leaves the ship 15 right of its
        // starting x of 64.
        game.press(-4);
        game.steps(5);
        game.release(-4);
        game.steps(2);
        assertEquals(64 + 15, game.num("playerX"));
        // Each row is key, expected value, and 0 for playerX or 1 for playerY; sixty turns held
        // pins the ship at its bound: x 3 to 125, y 7 to 121.
        int[][] moves = {{52, 3, 0}, {50, 7, 1}, {56, 121, 1}, {54, 125, 0}};
        for (int[] move : moves) {
            game.press(move[0]);
            game.steps(60);
            game.release(move[0]);
            assertEquals(move[1], game.num(move[2] == 0 ? "playerX" : "playerY"));
        }
        // By now shots of both type 1 and type 10 are out.
        assertTrue(shots(game, 1) > 0);
        assertTrue(shots(game, 10) > 0);
    }

    @Test
    public void stageScriptSendsWavesThatShotsKillAndACarrierDropsAnUpgrade() throws Exception {
        Game game = Game.playing();
        // invincibleLeft keeps the ship up through all the waiting below.
        game.set("invincibleLeft", 1000);
        game.stepsUntil(300, () -> firstEnemy(game, 0) >= 0);
        int enemy = firstEnemy(game, 0);
        // Two turns later the same enemy slot holds a larger y, so it moved down.
        int y = ((int[]) game.get("enemyY"))[enemy];
        game.steps(2);
        assertTrue(((int[]) game.get("enemyY"))[enemy] > y);
        game.stepsUntil(300, () -> game.count("enemyBulletActive") > 0 && game.num("score") > 0);
        assertTrue(game.count("enemyBulletActive") > 0);
        assertTrue(game.num("score") > 0);

        // Waits for a type 5 enemy, then for the item it leaves.
        game.stepsUntil(600, () -> firstEnemy(game, 5) >= 0);
        int carrier = firstEnemy(game, 5);
        assertTrue(carrier >= 0);
        game.stepsUntil(300, () -> game.count("itemActive") > 0);
        assertEquals(1, game.count("itemActive"));
        assertEquals(1, game.num("weaponLevel"));
        // Placing the ship on the item collects it on the next turn, raising weaponLevel from 1 to
        // 2.
        game.set("playerX", ((int[]) game.get("itemX"))[0]);
        game.set("playerY", ((int[]) game.get("itemY"))[0]);
        game.steps(1);
        assertEquals(2, game.num("weaponLevel"));
    }

    @Test
    public void bombSpendsOneClearsShotsDamagesEnemiesAndRecharges() throws Exception {
        Game game = Game.playing();
        game.set("invincibleLeft", 1000);
        // Waits until enemy shots are out as well, so the bomb's clearing can be seen.
        game.stepsUntil(600, () -> firstEnemy(game, 0) >= 0 && game.count("enemyBulletActive") > 0);
        int enemy = firstEnemy(game, 0);
        int hp = ((int[]) game.get("enemyHp"))[enemy];
        // Key 48 acts at once, with no turn: bombs go from 1 to 0, all enemy shots vanish and
        // three type 5 shots appear.
        game.press(48);
        assertEquals(0, game.num("bombs"));
        assertEquals(0, game.count("enemyBulletActive"));
        assertEquals(3, shots(game, 5));
        // One render resolves the bomb shots' hits, so the enemy has lost points or its slot is
        // free.
        game.canvas.render(game.g);
        assertTrue(((int[]) game.get("enemyHp"))[enemy] < hp || !((boolean[]) game.get("enemyActive"))[enemy]);

        // A second press with no bomb left does nothing; after 450 turns one bomb is back.
        game.press(48);
        assertEquals(0, game.num("bombs"));
        game.steps(450);
        assertEquals(1, game.num("bombs"));
    }

    @Test
    public void hitsCostLivesAndGameOverOffersReviveThenMenu() throws Exception {
        Game game = Game.playing();
        // With invulnTimer at 0 the hit lands; the shot is spawned on the ship with zero speed, so
        // the next render resolves it.
        game.set("invulnTimer", 0);
        game.canvas.spawnEnemyShot(5, game.num("playerX"), game.num("playerY"), 0, 0);
        game.canvas.render(game.g);
        // Lives drop to 1 and the ship is down; 14 turns later it is back in play, and 20 more
        // pass before the next hit.
        assertEquals(1, game.num("lives"));
        assertFalse(game.flag("alive"));
        game.steps(14);
        assertTrue(game.flag("alive"));
        assertEquals(Game.PLAY, game.screen());
        game.steps(20);

        game.set("invulnTimer", 0);
        game.canvas.spawnEnemyShot(5, game.num("playerX"), game.num("playerY"), 0, 0);
        game.steps(2);
        assertEquals(0, game.num("lives"));
        // With no life left the hit brings up the revive screen rather than a respawn.
        assertEquals(Game.REVIVE, game.screen());

        // Unpaid, -5 leaves the revive screen and lives as they were; -7 declines and reaches the
        // menu within two turns, with Continue gone and the cursor on 1.
        game.press(-5);
        game.steps(1);
        assertEquals(Game.REVIVE, game.screen());
        assertEquals(0, game.num("lives"));
        game.press(-7);
        game.steps(2);
        assertEquals(Game.MENU, game.screen());
        assertFalse(game.flag("canContinue"));
        assertEquals(1, game.num("menuIndex"));
    }

    @Test
    public void rightSoftKeyPausesAndLeftSoftKeyLeavesForAContinuableMenu() throws Exception {
        Game game = Game.playing();
        int frame = game.num("frameCount");
        // -7 pauses: frameCount holds for ten turns and pixel (2, 46) is black; a second -7
        // resumes, and one turn adds exactly one frame.
        game.press(-7);
        game.steps(10);
        assertEquals(frame, game.num("frameCount"));
        assertEquals(0, game.pixel(2, 46));
        game.press(-7);
        game.steps(1);
        assertEquals(frame + 1, game.num("frameCount"));

        // 200 turns move the script and score on, so resuming can be checked against them.
        game.steps(200);
        int scriptIndex = game.num("scriptIndex");
        int score = game.num("score");
        // -6 leaves for the menu with the title image loaded and the cursor on Continue (5); -5
        // resumes stage 1 at the same script index and score, with its stage image loaded.
        game.press(-6);
        game.steps(1);
        assertEquals(Game.MENU, game.screen());
        assertNotNull(game.get("titleImage"));
        assertEquals(Game.colourOf(game.get("titleImage")), game.pixel(1, 1));
        assertEquals(5, game.num("menuIndex"));
        game.press(-5);
        game.steps(1);
        assertEquals(Game.PLAY, game.screen());
        assertEquals(1, game.num("stage"));
        assertEquals(scriptIndex, game.num("scriptIndex"));
        assertEquals(score, game.num("score"));
        assertNotNull(game.get("stageImage"));
    }

    @Test
    public void bossComesInFiresTakesDamageInPlaceAndWhenBeatenClearsTheStage() throws Exception {
        Game game = Game.playing();
        game.set("invincibleLeft", 1000);
        game.stepsUntil(4000, () -> game.boss() != null);
        Boss boss = game.boss();
        // The boss enters above y=30 and its health stays full every turn until it starts
        // attacking, at centerY 30.
        assertTrue(boss.centerY < 30);
        while (!boss.attacking) {
            assertEquals(boss.maxHealth, boss.health);
            game.steps(1);
        }
        assertEquals(30, boss.centerY);
        // A fresh empty array, so the count below sees only shots fired after this point.
        game.set("enemyBulletActive", new boolean[100]);
        game.steps(100);
        assertTrue(boss.health < boss.maxHealth);
        assertTrue(game.count("enemyBulletActive") > 0);

        int score = game.num("score");
        // Beating the boss adds at least 10000 to the score.
        game.stepsUntil(3000, () -> game.screen() == Game.CLEAR);
        assertTrue(boss.defeated);
        assertEquals(Game.CLEAR, game.screen());
        assertTrue(game.num("score") >= score + 10000);
    }

    @Test
    public void stagesLeadOnAndTheCheckoutAfterStageTwoStaysUnpaid() throws Exception {
        Game game = Game.playing();
        game.beatStage();
        assertEquals(Game.CLEAR, game.screen());
        // On the first clear -6 moves to stage 2's intro at once, with no turn.
        game.press(-6);
        assertEquals(Game.BEGIN, game.screen());
        game.throughIntro();
        assertEquals(2, game.num("stage"));
        assertEquals(Game.PLAY, game.screen());

        game.beatStage();
        assertEquals(Game.CLEAR, game.screen());
        // After stage 2's clear, -5 then -6 go nowhere while unpaid: the screen stays on clear at
        // stage 2, and -7 returns to a menu without Continue.
        game.press(-5);
        game.steps(1);
        game.press(-6);
        game.steps(1);
        assertEquals(Game.CLEAR, game.screen());
        assertEquals(2, game.num("stage"));
        game.press(-7);
        game.steps(2);
        assertEquals(Game.MENU, game.screen());
        assertFalse(game.flag("canContinue"));
    }

    @Test
    public void purchaseMenuPausesWrapsOpensItemsAndGrantsNothingUnpaid() throws Exception {
        Game game = Game.playing();
        // Key 35 opens the purchase menu and clears running, so steps only paint and frameCount
        // holds.
        game.press(35);
        game.steps(1);
        assertFalse(game.flag("running"));
        int frame = game.num("frameCount");
        game.steps(5);
        assertEquals(frame, game.num("frameCount"));

        // -2 puts menuY at 40; -1 twice ends at 100, wrapping past the top.
        game.press(-2);
        game.steps(1);
        assertEquals(40, game.num("menuY"));
        game.press(-1);
        game.steps(1);
        game.press(-1);
        game.steps(1);
        assertEquals(100, game.num("menuY"));
        // -5 opens the selected item: page 6 with its info shown.
        game.press(-5);
        game.steps(1);
        assertEquals(6, game.num("page"));
        assertTrue(game.flag("infoShown"));

        int invincibleLeft = game.num("invincibleLeft");
        // The second -5 tries to buy; unpaid, invincibleLeft is unchanged and invincibleOn stays
        // off.
        game.press(-5);
        game.steps(1);
        assertTrue(game.flag("infoShown"));
        assertEquals(invincibleLeft, game.num("invincibleLeft"));
        assertFalse(game.flag("invincibleOn"));

        // -7 closes the menu and resumes; the next turn adds one frame.
        game.press(-7);
        game.steps(1);
        assertTrue(game.flag("running"));
        assertFalse(game.flag("menuOpen"));
        assertEquals(frame + 1, game.num("frameCount"));
    }
}
