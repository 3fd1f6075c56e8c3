/*
 * Buys each reward with SmsPayment answering paid and checks what the game grants: each row of the
 * purchase menu, a revive after the last life, and the checkout after stage 2 that leads on to
 * stage 3 and the ending. The paid answer is a static field shared by every game in the JVM, so
 * unpaid() sets it back after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Each reward is given once the billing stand-in, set paid here by the test, says the message went
 * through.
 */
public class PurchaseTest {

    @After
    public void unpaid() {
        SmsPayment.setPaid(false);
    }

    /**
     * Opens the menu with 35, moves down row times with -2, then -5 twice opens the item and
     * confirms it; the menu closes on a paid purchase and -7 resumes play.
     */
    static void buy(Game game, int row) {
        game.press(35);
        game.steps(1);
        for (int i = 0; i < row; i++) {
            game.press(-2);
            game.steps(1);
        }
        game.press(-5);
        game.steps(1);
        game.press(-5);
        game.steps(1);
        assertFalse(game.flag("menuOpen"));
        game.press(-7);
        assertTrue(game.flag("running"));
    }

    @Test
    public void paidPurchaseMenuGivesEachReward() throws Exception {
        Game game = Game.playing();
        SmsPayment.setPaid(true);
        buy(game, 0);
        // Rows 0 to 2 bring bombs, lives and weaponLevel each to 4.
        assertEquals(4, game.num("bombs"));
        buy(game, 1);
        assertEquals(4, game.num("lives"));
        buy(game, 2);
        assertEquals(4, game.num("weaponLevel"));

        buy(game, 3);
        // With double attack left, a type 1 bullet on a fresh type 4 enemy of 100 points takes 12
        // at one render, leaving 88.
        assertEquals(30, game.num("doubleAttackLeft"));
        game.set("bulletActive", new boolean[30]);
        game.canvas.spawnEnemy(4, 20, 20, 0, false);
        game.canvas.spawnBullet(1, 0, 0, 20, 20);
        game.canvas.render(game.g);
        assertEquals(100 - 12, ((int[]) game.get("enemyHp"))[0]);

        buy(game, 4);
        // Bought invincibility counts 30; a shot on the ship is absorbed and lives stay 4.
        assertTrue(game.flag("invincibleOn"));
        assertEquals(30, game.num("invincibleLeft"));
        game.set("invulnTimer", 0);
        game.canvas.spawnEnemyShot(5, game.num("playerX"), game.num("playerY"), 0, 0);
        game.canvas.render(game.g);
        assertTrue(game.flag("alive"));
        assertEquals(4, game.num("lives"));
    }

    @Test
    public void paidReviveRestoresTheShipPaused() throws Exception {
        Game game = Game.playing();
        game.set("lives", 0);
        // Zero lives lead to the revive screen on the next turn.
        game.steps(1);
        assertEquals(Game.REVIVE, game.screen());
        SmsPayment.setPaid(true);
        game.press(-5);
        game.steps(1);
        assertEquals(Game.PLAY, game.screen());
        // A paid revive gives 2 lives and 1 bomb and returns to play paused; -7 resumes and 25
        // turns fly the ship in to y=72.
        assertEquals(2, game.num("lives"));
        assertEquals(1, game.num("bombs"));
        assertTrue(game.flag("alive"));
        assertFalse(game.flag("running"));
        game.press(-7);
        game.steps(25);
        assertEquals(72, game.num("playerY"));
    }

    @Test
    public void paidCheckoutLeadsToStageThreeThenTheEndingThenTheMenu() throws Exception {
        Game game = Game.playing();
        game.beatStage();
        game.press(-6);
        game.throughIntro();
        game.beatStage();
        // Paid before -6 on stage 2's clear, the checkout goes through to stage 3's intro.
        SmsPayment.setPaid(true);
        game.press(-6);
        game.steps(1);
        assertEquals(Game.BEGIN, game.screen());
        game.throughIntro();
        assertEquals(3, game.num("stage"));
        assertEquals(Game.PLAY, game.screen());

        game.beatStage();
        assertEquals(Game.CLEAR, game.screen());
        // After stage 3's clear, -6 shows the ending and a second -6 returns to a menu without
        // Continue.
        game.press(-6);
        game.steps(1);
        assertEquals(Game.ENDING, game.screen());
        game.press(-6);
        game.steps(1);
        assertEquals(Game.MENU, game.screen());
        assertFalse(game.flag("canContinue"));
    }
}
