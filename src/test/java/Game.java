import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator with no window and drives its canvas by its keys,
 * updateGame() and render(Graphics), as the loop thread would once it is stopped.
 */
class Game {
    static final int LOAD = 1, MENU = 2, ABOUT = 3, PLAY = 8, HELP = 10, CLEAR = 12, ENDING = 13, BEGIN = 14,
            REVIVE = -10;

    final GameMidlet midlet;
    final GameCanvas canvas;
    final Thread loop;
    Image screen;
    Graphics g;

    Game(boolean stopLoop) throws Exception {
        // Cleared so the wait below reads only an instance set by this start, not one left by an
        // earlier test in the same JVM.
        GameMidlet.instance = null;
        Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        midlet = GameMidlet.instance;
        GameCanvas current = null;
        // Polls up to 500 times at 10 ms, about five seconds, until the canvas is current and
        // loadProgress reaches 2. A current screen that is not a GameCanvas fails the cast.
        for (int i = 0; i < 500 && (current == null || (Integer) get(current, "loadProgress") < 2); i++) {
            Thread.sleep(10);
            current = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
        canvas = current;
        loop = (Thread) get(canvas, "gameThread");
        // With the loop stopped, only this class runs turns, so every run sees the same turns.
        if (stopLoop) {
            canvas.gameRunning = false;
            loop.join(1000);
        }
        // Every render draws into this offscreen 128 by 128 image, and pixel reads it back.
        screen = Image.createImage(128, 128);
        g = screen.getGraphics();
    }

    /** Returns a game on the main menu, past the logo and the loading bar. */
    static Game atMenu() throws Exception {
        Game game = new Game(true);
        game.press(-5);
        // The loading bar takes 61 turns after a key, so 70 leaves nine spare.
        game.steps(70);
        return game;
    }

    /** Returns a game in stage 1 with the ship flown in. */
    static Game playing() throws Exception {
        Game game = atMenu();
        game.press(-5);
        game.throughIntro();
        return game;
    }

    /** Steps through a stage's intro bar (61 turns) and the ship's fly-in. */
    void throughIntro() {
        // During the 25 fly-in turns the ship moves from y 148 to 72.
        steps(61 + 25);
    }

    /** One turn of the loop thread, then the paint it asks for. */
    void steps(int n) {
        for (int i = 0; i < n; i++) {
            // Paused screens still paint but do not advance, as with the loop thread.
            if (flag("running")) {
                canvas.updateGame();
            }
            canvas.render(g);
        }
    }

    /** Steps one turn at a time until done holds, for at most max turns. */
    void stepsUntil(int max, BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            steps(1);
        }
    }

    /** Waits for the running loop thread to bring up a screen, for at most five seconds. */
    void waitFor(int screen) throws InterruptedException {
        // Returns quietly on timeout, so the caller must assert the screen.
        for (int i = 0; i < 500 && screen() != screen; i++) {
            Thread.sleep(10);
        }
    }

    /** Steps until the stage's boss is in place and attacking, keeping the ship out of harm. */
    Boss bossInPlace() {
        set("invincibleLeft", 1000);
        // Gives null if no boss attacks within 4000 turns, and beatStage then throws.
        stepsUntil(4000, () -> boss() != null && boss().attacking);
        return boss();
    }

    /** Brings the boss down to its last point and steps on to the stage clear screen. */
    void beatStage() {
        bossInPlace().health = 0;
        stepsUntil(400, () -> screen() == CLEAR);
    }

    Boss boss() {
        return (Boss) get("boss");
    }

    void press(int key) {
        canvas.keyPressed(key);
    }

    void release(int key) {
        canvas.keyReleased(key);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    static int colourOf(Object image) {
        int[] rgb = new int[1];
        ((Image) image).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    int screen() {
        return num("currentScreen");
    }

    int num(String field) {
        return (Integer) get(field);
    }

    boolean flag(String field) {
        return (Boolean) get(field);
    }

    int count(String activeField) {
        int n = 0;
        for (boolean active : (boolean[]) get(activeField)) {
            n += active ? 1 : 0;
        }
        return n;
    }

    Object get(String field) {
        return get(canvas, field);
    }

    static Object get(Object target, String field) {
        try {
            // Finds only fields declared on the target's own class, not inherited ones.
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void set(String field, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
