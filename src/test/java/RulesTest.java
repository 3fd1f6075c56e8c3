/*
 * Checks the single rules the jobs rest on, mostly by calling canvas methods directly and
 * resolving them with one render: aiming, enemy slots and hit points, what blocks a hit, the cheat
 * sequence, weapon upgrades, the boss's movement and one-time defeat, images surviving menu trips,
 * and the loop thread holding its turns while paint runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * The rules the jobs rest on: aiming, enemy slots, hits, upgrades, the boss, the stage graphics and
 * the loop thread taking turns with paint.
 */
public class RulesTest {

    @Test
    public void aimAtMovesTheLongerAxisNineUnitsScaled() throws Exception {
        GameCanvas canvas = Game.playing().canvas;
        // The longer axis gets 9 times scale and the other its share: (0,0) to (30,10) at scale 4
        // gives 36 and 10*9/30*4 = 12; (10,0) to (0,30) at scale 1 gives -3 and 9; equal axes give
        // ±9 each, and no distance gives 9, 9.
        assertArrayEquals(new int[] {36, 12}, canvas.aimAt(0, 0, 30, 10, 4));
        assertArrayEquals(new int[] {-36, -12}, canvas.aimAt(30, 10, 0, 0, 4));
        assertArrayEquals(new int[] {-3, 9}, canvas.aimAt(10, 0, 0, 30, 1));
        assertArrayEquals(new int[] {-9, -9}, canvas.aimAt(5, 5, 0, 0, 1));
        assertArrayEquals(new int[] {9, 9}, canvas.aimAt(5, 5, 5, 5, 1));
    }

    @Test
    public void enemySlotsHoldTwentyAndAnEnemyDiesOnTheHitAfterItsPointsRunOut() throws Exception {
        Game game = Game.playing();
        game.set("invincibleLeft", 1000);
        game.set("bulletActive", new boolean[30]);
        // 21 spawns on a four-column grid; only 20 slots exist, so the last finds none.
        for (int i = 0; i < 21; i++) {
            game.canvas.spawnEnemy(2, 10 + 30 * (i % 4), 10 + 20 * (i / 4), 0, false);
        }
        assertEquals(20, game.count("enemyActive"));
        int[] hp = (int[]) game.get("enemyHp");
        assertEquals(2, hp[0]);

        int score = game.num("score");
        // A type 1 bullet takes 6: the type 2 enemy in slot 0 goes from 2 to -4 and stays active,
        // falls on the next hit, and adds 150 to the score.
        game.canvas.spawnBullet(1, 0, 0, 10, 10);
        game.canvas.render(game.g);
        assertEquals(-4, hp[0]);
        assertTrue(((boolean[]) game.get("enemyActive"))[0]);
        game.canvas.spawnBullet(1, 0, 0, 10, 10);
        game.canvas.render(game.g);
        assertFalse(((boolean[]) game.get("enemyActive"))[0]);
        assertEquals(score + 150, game.num("score"));

        // The slot stays taken until its explosion has run its six frames.
        game.canvas.spawnEnemy(4, 64, 30, 0, false);
        // The spawn finds no free slot while slot 0's explosion runs; after six drawEnemies calls
        // slot 0 takes the new type 4 enemy with 100 points, read through the same hp array.
        assertEquals(19, game.count("enemyActive"));
        for (int i = 0; i < 6; i++) {
            game.canvas.drawEnemies(game.g);
        }
        game.canvas.spawnEnemy(4, 64, 30, 0, false);
        assertEquals(20, game.count("enemyActive"));
        assertEquals(100, hp[0]);
    }

    @Test
    public void hitsAreBlockedByInvulnerabilityBoughtInvincibilityAndSparedByInfiniteLives() throws Exception {
        Game game = Game.playing();
        int x = game.num("playerX");
        int y = game.num("playerY");
        // Any invulnTimer above 0 makes hitPlayer do nothing.
        game.set("invulnTimer", 5);
        game.canvas.hitPlayer();
        assertTrue(game.flag("alive"));

        game.set("invulnTimer", 0);
        // While invincibleLeft counts, a shot on the ship is cleared and an enemy on it does no
        // harm.
        game.set("invincibleLeft", 3);
        game.canvas.spawnEnemyShot(5, x, y, 0, 0);
        game.canvas.spawnEnemy(5, x, y, 0, false);
        game.canvas.render(game.g);
        game.canvas.checkPlayerHits();
        assertEquals(0, game.count("enemyBulletActive"));
        assertTrue(game.flag("alive"));

        // A wingman takes a shot that would have reached the ship.
        game.set("invincibleLeft", -1);
        game.canvas.spawnEnemyShot(5, x - 7, y - 15, 0, 0);
        game.canvas.render(game.g);
        assertTrue(game.flag("alive"));

        // With infiniteLives on, a hit still downs the ship and drops weaponLevel to 1, but lives
        // stay at 2.
        game.set("infiniteLives", true);
        game.set("weaponLevel", 3);
        game.canvas.checkPlayerHits();
        assertFalse(game.flag("alive"));
        assertEquals(2, game.num("lives"));
        assertEquals(1, game.num("weaponLevel"));
    }

    @Test
    public void cheatCodeNeedsItsWholeSequenceInOrder() throws Exception {
        Game game = Game.atMenu();
        JobsTest.choose(game, 2);
        // This sequence differs from the code at its fourth key, so the flag stays off.
        for (int key : new int[] {50, 50, 56, 52, 56, 52, 54, 52, 54, 53}) {
            game.release(key);
        }
        assertFalse(game.flag("infiniteLives"));
    }

    @Test
    public void pickupsRaiseTheWeaponToFourThenScore() throws Exception {
        Game game = Game.playing();
        int score = game.num("score");
        for (int level = 2; level <= 4; level++) {
            // Pickups raise the weapon 2, 3, 4; a pickup at level 4 adds 1000 points instead.
            game.canvas.upgradeWeapon();
            assertEquals(level, game.num("weaponLevel"));
        }
        game.canvas.upgradeWeapon();
        assertEquals(4, game.num("weaponLevel"));
        assertEquals(score + 1000, game.num("score"));
        // With cooldown at 0 and all slots free, one turn at level 4 fires five type 1 shots.
        game.set("fireCooldown", 0);
        game.set("bulletActive", new boolean[30]);
        game.steps(1);
        assertEquals(5, JobsTest.shots(game, 1));
    }

    @Test
    public void bossSlidesInThenBouncesAndIsBeatenOnce() throws Exception {
        Game game = Game.playing();
        Boss boss = game.bossInPlace();
        assertEquals(30, boss.centerY);
        assertEquals(64, boss.centerX);
        // With the ship moved to x=3, 400 turns of bouncing keep centerY between 30 and 64.
        game.set("playerX", 3);
        int low = 30;
        int high = 30;
        for (int i = 0; i < 400; i++) {
            game.steps(1);
            low = Math.min(low, boss.centerY);
            high = Math.max(high, boss.centerY);
        }
        assertEquals(30, low);
        assertEquals(64, high);

        // A boss made fresh is not yet attacking, so takeDamage leaves its health full.
        Boss waiting = new Boss(game.canvas, 1);
        waiting.takeDamage(100);
        assertEquals(waiting.maxHealth, waiting.health);

        int score = game.num("score");
        boss.health = -1;
        // Calling defeat twice scores 10000 only once and leaves the boss inactive.
        boss.defeat();
        boss.defeat();
        assertFalse(boss.active);
        assertEquals(score + 10000, game.num("score"));
    }

    @Test
    public void enemiesStayPaintedAfterTheMenuDuringABossFight() throws Exception {
        Game game = Game.playing();
        game.bossInPlace();
        // A trip to the menu and back during the boss fight keeps the boss sprite, and stage 2
        // still has its enemy images after the stage change.
        game.press(-6);
        game.steps(1);
        game.press(-5);
        game.steps(1);
        assertEquals(Game.PLAY, game.screen());
        assertNotNull(game.boss().sprite);
        game.beatStage();
        game.press(-6);
        game.throughIntro();
        game.canvas.spawnEnemy(2, 64, 30, 1, false);
        game.steps(1);
        assertNotNull(((Object[]) game.get("enemyImages"))[1]);

        // A new game after a game that ended while its boss was up.
        game.bossInPlace();
        // A game ended during a boss fight, then a new game: enemy images must still be there.
        game.set("lives", 0);
        game.steps(1);
        game.press(-7);
        game.steps(2);
        JobsTest.choose(game, 1);
        game.throughIntro();
        game.canvas.spawnEnemy(2, 64, 30, 1, false);
        game.steps(1);
        assertNotNull(((Object[]) game.get("enemyImages"))[1]);
    }

    @Test
    public void noGameTurnRunsWhileAPaintResolvesTheShots() throws Exception {
        // Runs the real loop; the Graphics given to paint sleeps 200 ms in setFont, records how
        // far frameCount moved, and throws to cut the paint short. If paint never calls setFont,
        // turns stays -1 and the check fails.
        Game game = new Game(false);
        game.press(-5);
        game.waitFor(Game.MENU);
        game.press(-5);
        game.waitFor(Game.PLAY);
        int[] turns = {-1};
        try {
            game.canvas.paint(new Graphics() {
                public void setFont(Font font) {
                    int before = game.num("frameCount");
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    turns[0] = game.num("frameCount") - before;
                    throw new IllegalStateException("turns counted");
                }
            });
        } catch (IllegalStateException counted) {
        }
        // Stops the loop thread so it does not keep running after the test.
        game.canvas.gameRunning = false;
        assertEquals(Game.PLAY, game.screen());
        assertEquals(0, turns[0]);
    }
}
