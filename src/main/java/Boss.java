/*
 * Models one stage boss: it flies in, weaves, fires bullet patterns, takes damage, and runs its
 * defeat explosion. The constructor reads the canvas's current stage to set the start position,
 * health, score and attack cycle, and loads that stage's sprite sheet. move() brings the boss down
 * to y 30, then sets attacking and bounces it along a stage path. fireAttack() creates shots
 * through the canvas, choosing bursts by tick and by the share of health left, and takeDamage()
 * counts hits only once attacking is set. tick and phase are only read in this class; drawBoss,
 * drawExplosion and defeat() use phase to step through the explosion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Boss {
    /**
     * Centre of the boss in screen pixels. The drawing code subtracts half the frame size from it
     * to get the top-left corner.
     */
    public int centerX;
    public int centerY;
    /**
     * Step added to the centre by move(), but only on frames where the canvas scroll value is a
     * multiple of 3.
     */
    public int dirX;
    public int dirY;

    /**
     * Lowered by takeDamage(). Most patterns compare it with maxHealth / 2 or with thirds of
     * maxHealth to pick a harsher variant.
     */
    public int health;
    public int maxHealth;
    public int scoreValue;
    /**
     * active is true until defeat(), and it gates drawing, moving, firing and damage. attacking
     * turns on once the entry finishes, and defeated makes the defeat rewards happen once.
     */
    public boolean active;
    public boolean attacking;
    public boolean defeated;

    /**
     * Stays null if Image.createImage throws, because the constructor swallows the exception.
     */
    public Image sprite;

    /**
     * Explosion step. drawBoss and drawExplosion switch behaviour at 20, and defeat() acts at 39.
     */
    public int phase;
    public int counter;
    /**
     * Time base that every fireAttack pattern tests to decide whether shots are due on this call.
     */
    public int tick;
    /**
     * Cleared by the radial bursts of patterns 2 and 7.
     */
    public boolean shotEnabled;
    /**
     * Only stage 3 reads it, to draw an extra copy shifted one frame left. Every active draw
     * resets it to false, so it has to be set again before each draw that needs it.
     */
    public boolean showSecondImage;

    /**
     * Per-stage value from the constructor: 140, 200 and 210 for stages 1 to 3.
     */
    public int attackCycle;
    /**
     * Size of one frame of the sprite sheet, taken from the canvas tables by stage. drawBoss uses
     * it as the clip rectangle.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * Set to 8 by pattern 6 each time it fires its big volley.
     */
    public int flashFrames;

    /**
     * Owning canvas. It supplies the stage, the trig tables, the random source and the player
     * position, and it receives spawned shots, score and explosion state.
     */
    private final GameCanvas game;

    /**
     * Every stage starts at x 64, y -80, above the top of the screen. For a stage outside 1 to 3
     * the switch sets nothing, so the position, health and score stay at 0.
     */
    public Boss(GameCanvas owner, int stage) {
        game = owner;
        active = true;
        attacking = false;
        defeated = false;

        phase = 0;
        counter = 0;
        tick = 0;
        shotEnabled = true;
        showSecondImage = false;

        flashFrames = 0;

        // stats depend on the current stage
        switch (GameCanvas.getStage(game)) {
            case 1:
                centerX = 64;
                centerY = -80;
                health = 2000;
                maxHealth = 2000;
                scoreValue = 10000;
                attackCycle = 140;
                break;

            case 2:
                centerX = 64;
                centerY = -80;
                // Only stage 2 sets a starting direction, moving diagonally. Stages 1 and 3 leave
                // dirX at 0, so they only ever move vertically.
                dirX = 1;
                dirY = 1;
                health = 3200;
                maxHealth = 3200;
                scoreValue = 20000;
                attackCycle = 200;
                break;

            case 3:
                centerX = 64;
                centerY = -80;

                health = 4200;
                maxHealth = 4200;
                scoreValue = 30000;
                attackCycle = 210;
                break;
        }

        // The frame tables are indexed by the stage number itself, so each needs at least stage +
        // 1 entries.
        frameWidth = GameCanvas.getBossFrameWidths(game)[GameCanvas.getStage(game)];
        frameHeight = GameCanvas.getBossFrameHeights(game)[GameCanvas.getStage(game)];

        try {
            // The sprite path is built from the stage number, for example "/boss_1.png" for stage
            // 1.
            sprite = Image.createImage("/boss_" + GameCanvas.getStage(game) + ".png");
        } catch (Exception e) {

        }
    }

    protected void drawBoss(Graphics g) {
        // The clip is the frame rectangle around the centre, so only one frame of a wider sheet
        // shows. For example, centre x 64 with frameWidth 32 clips x from 48 to 80.
        g.setClip(centerX - frameWidth / 2, centerY - frameHeight / 2, frameWidth, frameHeight);
        if (active) {
            switch (GameCanvas.getStage(game)) {
                case 1:
                    // Stage 1 flips between two frames every four draws: counts 0 to 3 draw the
                    // left frame, 4 to 7 shift the sheet left by one frame width.
                    if (GameCanvas.getBossDrawCount(game) % 8 < 4) {
                        g.drawImage(sprite, centerX - frameWidth / 2, centerY - frameHeight / 2, Graphics.TOP | Graphics.LEFT);
                        // Each branch advances the shared draw counter once, so the counter counts
                        // boss draws and sets the stage 1 frame rhythm.
                        GameCanvas.nextBossDrawCount(game);
                    } else if (GameCanvas.getBossDrawCount(game) % 8 >= 4) {
                        // Integer division happens before the multiply. With frameWidth 32 this
                        // gives 16 * 3 = 48, so the sheet starts 1.5 frame widths left of centre
                        // and its second frame falls inside the clip. With an odd width such as 33
                        // the result is 48, not 49.
                        g.drawImage(sprite, centerX - frameWidth / 2 * 3, centerY - frameHeight / 2, Graphics.TOP | Graphics.LEFT);
                        GameCanvas.nextBossDrawCount(game);
                    }
                    showSecondImage = false;
                    break;

                case 2:
                case 4:
                    // Stages 2 and 4 draw the whole image centred by anchor, with no frame offset,
                    // so the clip set above is what trims it.
                    g.drawImage(sprite, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                    GameCanvas.nextBossDrawCount(game);
                    showSecondImage = false;
                    break;

                case 3:
                    g.drawImage(sprite, centerX - frameWidth / 2, centerY - frameHeight / 2, Graphics.TOP | Graphics.LEFT);
                    if (showSecondImage) {
                        // The copy is moved one more frame width to the left, which puts the
                        // sheet's second frame inside the clip over the first. For example,
                        // frameWidth 40 and centre 64 draw at x 44 and then at x 4.
                        g.drawImage(sprite, centerX - frameWidth / 2 - frameWidth, centerY - frameHeight / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    GameCanvas.nextBossDrawCount(game);
                    showSecondImage = false;
                    break;
            }
        } else {
            // Once inactive, the still sprite is drawn only during explosion phases 1 to 19. At
            // phase 0 and from phase 20 on, only the blasts remain.
            if (phase > 0 && phase < 20) {
                g.drawImage(sprite, centerX - frameWidth / 2, centerY - frameHeight / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The clip is reset to the full 128 by 128 screen so that later drawing is not cut to the
        // boss frame.
        g.setClip(0, 0, 128, 128);
    }

    protected void drawAttacks(Graphics g) {

    }

    protected void drawExplosion(Graphics g) {
        // small blasts first, then a spreading ring of bomb blasts
        if (phase < 20) {
            // The early blasts sit at three fixed points: 20 px up-left, 20 px up-right, and the
            // centre.
            game.drawBossBlast(g, phase, centerX - 20, centerY - 20);
            game.drawBossBlast(g, phase, centerX + 20, centerY - 20);
            game.drawBossBlast(g, phase, centerX, centerY);
        } else {
            // The ring spreads 2 px per step. For example, phase 25 gives effectIndex 5, and the
            // eight blasts sit 10 px out on each axis and diagonal.
            int effectIndex = phase - 20;
            game.drawBombBlast(g, effectIndex, centerX - effectIndex * 2, centerY - effectIndex * 2);
            game.drawBombBlast(g, effectIndex, centerX, centerY - effectIndex * 2);
            game.drawBombBlast(g, effectIndex, centerX + effectIndex * 2, centerY - effectIndex * 2);
            game.drawBombBlast(g, effectIndex, centerX - effectIndex * 2, centerY);
            game.drawBombBlast(g, effectIndex, centerX + effectIndex * 2, centerY);
            game.drawBombBlast(g, effectIndex, centerX - effectIndex * 2, centerY + effectIndex * 2);
            game.drawBombBlast(g, effectIndex, centerX, centerY + effectIndex * 2);
            game.drawBombBlast(g, effectIndex, centerX + effectIndex * 2, centerY + effectIndex * 2);
        }
    }

    protected void delayLoadBossImage() {

    }

    protected void move() {
        if (active) {
            // During entry, y rises by 1 on every call with no scroll throttle, and attacking
            // stays false so hits are ignored.
            if (centerY < 30) {
                centerY++;
            } else if (centerY >= 30) {
                attacking = true;
                switch (GameCanvas.getStage(game)) {
                    case 1:
                        // Stages 1 and 3 bounce between y 30 and y 64, moving down by 1 and up by
                        // 2. Because 64 - 30 = 34 is even, the upward steps 62, 60 and so on land
                        // exactly on 30, so the turn is never skipped.
                        if (centerY == 30) {
                            dirY = 1;
                        }
                        if (centerY == 64) {
                            dirY = -2;
                        }
                        break;

                    case 2:
                        // Stage 2 reverses x at 102 and at 26. It keeps y in a band from 33 to 36
                        // by flipping dirY at those exact values, since y moves by 1 per step.
                        if (centerX >= 102) {
                            dirX = -1;
                        }
                        if (centerX <= 26) {
                            dirX = 1;
                        }
                        if (centerY == 33) {
                            dirY = 1;
                        }
                        if (centerY == 36) {
                            dirY = -1;
                        }
                        break;

                    case 3:

                        if (centerY == 30) {
                            dirY = 1;
                        }

                        if (centerY == 64) {
                            dirY = -2;
                        }
                        break;
                }

                // Only the weaving is throttled: one step for each scroll value that is a multiple
                // of 3.
                if (GameCanvas.getScrollY(game) % 3 == 0) {
                    centerX += dirX;
                    centerY += dirY;
                }
            }
        }
    }

    /**
     * pattern picks one of twelve patterns; timing depends on tick, which is advanced elsewhere.
     */
    protected void fireAttack(int pattern) {
        // Each call emits only the shots due for the current tick. In every call to
        // spawnEnemyShot, the first argument picks the shot kind, the next two give the start
        // point, and the last two form an x and y pair that the patterns mirror and rotate like a
        // direction.
        if (active) {

            switch (pattern) {
                case 0:
                    // Pattern 0 alternates every 4 ticks between a 5-shot fan at -16, -8, 0, 8, 16
                    // and a 4-shot fan at -12, -4, 4, 12 that fills the gaps. The outer shots
                    // start a little higher, which curves the fan.
                    if (tick % 8 == 4) {
                        game.spawnEnemyShot(5, centerX, centerY - 5, -16, 30);
                        game.spawnEnemyShot(5, centerX, centerY - 3, -8, 30);
                        game.spawnEnemyShot(5, centerX, centerY - 1, 0, 30);
                        game.spawnEnemyShot(5, centerX, centerY - 3, 8, 30);
                        game.spawnEnemyShot(5, centerX, centerY - 5, 16, 30);
                    } else if (tick % 8 == 0) {
                        game.spawnEnemyShot(5, centerX, centerY - 4, -12, 30);
                        game.spawnEnemyShot(5, centerX, centerY - 2, -4, 30);
                        game.spawnEnemyShot(5, centerX, centerY - 2, 4, 30);
                        game.spawnEnemyShot(5, centerX, centerY - 4, 12, 30);
                    }
                    break;

                case 1:
                    // Pattern 1 fires every 5 ticks, alternating a 3-shot spread with 2 shots that
                    // start 5 px either side of centre.
                    if (tick % 10 == 0) {
                        game.spawnEnemyShot(1, centerX, centerY, 0, 70);
                        game.spawnEnemyShot(1, centerX - 10, centerY, -10, 70);
                        game.spawnEnemyShot(1, centerX + 10, centerY, 10, 70);
                    }
                    else if (tick % 10 == 5) {
                        game.spawnEnemyShot(1, centerX - 5, centerY, -10, 70);
                        game.spawnEnemyShot(1, centerX + 5, centerY, 10, 70);
                    }
                    break;

                case 2:
                    // maxHealth / 2 uses integer division, so with 2000 the upper half runs while
                    // health is 1000 or more.
                    if (health >= maxHealth / 2) {
                        if (GameCanvas.getBoss(game).tick >= 100 && GameCanvas.getBoss(game).tick < 106) {
                            // Ticks 100 to 105 give m from 0 to 5, which turns an 8-way star step
                            // by step. At m = 0 the shots go (0,-60), (0,60), (-60,0) and (60,0),
                            // plus the diagonals at plus or minus 60.
                            int m = tick - 100;

                            game.spawnEnemyShot(1, centerX, centerY, -m * 10, -60);
                            game.spawnEnemyShot(1, centerX, centerY, m * 10, 60);
                            game.spawnEnemyShot(1, centerX, centerY, -60, m * 10);
                            game.spawnEnemyShot(1, centerX, centerY, 60, -m * 10);
                            game.spawnEnemyShot(1, centerX, centerY, -60 - m * 7, -60 + m * 7);
                            game.spawnEnemyShot(1, centerX, centerY, -60 + m * 7, 60 + m * 7);
                            game.spawnEnemyShot(1, centerX, centerY, 60 - m * 7, -60 - m * 7);
                            game.spawnEnemyShot(1, centerX, centerY, 60 + m * 7, 60 - m * 7);

                            shotEnabled = false;
                        }
                    } else {
                        if (GameCanvas.getBoss(game).tick >= 100 && GameCanvas.getBoss(game).tick < 120) {
                            // nextInt() % 16 lies between -15 and 15. abs() maps that to 0 to 15,
                            // and adding 16 puts the index in 16 to 31.
                            int randIndex1 = Math.abs(GameCanvas.getRandom(game).nextInt() % 16) + 16;
                            game.spawnEnemyShot(5, centerX - 12, centerY + 12, GameCanvas.getCosTable(game)[randIndex1] * 3, GameCanvas.getSinTable(game)[randIndex1] * 3);

                            int randIndex2 = Math.abs(GameCanvas.getRandom(game).nextInt() % 16) + 16;
                            game.spawnEnemyShot(5, centerX, centerY + 6, GameCanvas.getCosTable(game)[randIndex2] * 3, GameCanvas.getSinTable(game)[randIndex2] * 3);

                            int randIndex3 = Math.abs(GameCanvas.getRandom(game).nextInt() % 16) + 16;
                            game.spawnEnemyShot(5, centerX + 12, centerY + 12, GameCanvas.getCosTable(game)[randIndex3] * 3, GameCanvas.getSinTable(game)[randIndex3] * 3);
                        }
                    }
                    break;

                case 3:
                    // t is tick / 2 for ticks 0 to 19 and (tick - 20) / 2 for ticks 20 to 39.
                    // Outside those ranges it is 0. For example, tick 27 gives t 3 and table index
                    // 22, and each pair of shots mirrors one angle by negating the cos value.
                    int t = 0;
                    if (tick >= 0 && tick < 20) {
                        t = tick >> 1;
                    } else if (tick >= 20 && tick < 40) {
                        t = (tick - 20) >> 1;
                    }

                    if (health >= maxHealth / 2) {
                        game.spawnEnemyShot(5, centerX, centerY, GameCanvas.getCosTable(game)[t * 2 + 16] * 4, GameCanvas.getSinTable(game)[t * 2 + 16] * 4);
                        game.spawnEnemyShot(5, centerX, centerY, -GameCanvas.getCosTable(game)[t * 2 + 16] * 4, GameCanvas.getSinTable(game)[t * 2 + 16] * 4);
                    } else {
                        game.spawnEnemyShot(5, centerX - 22, centerY + 20, GameCanvas.getCosTable(game)[t * 2 + 16] * 6, GameCanvas.getSinTable(game)[t * 2 + 16] * 6);
                        game.spawnEnemyShot(5, centerX - 22, centerY + 20, -GameCanvas.getCosTable(game)[t * 2 + 16] * 6, GameCanvas.getSinTable(game)[t * 2 + 16] * 6);

                        game.spawnEnemyShot(5, centerX + 22, centerY + 20, GameCanvas.getCosTable(game)[t * 2 + 16] * 6, GameCanvas.getSinTable(game)[t * 2 + 16] * 6);
                        game.spawnEnemyShot(5, centerX + 22, centerY + 20, -GameCanvas.getCosTable(game)[t * 2 + 16] * 6, GameCanvas.getSinTable(game)[t * 2 + 16] * 6);

                    }
                    break;

                case 4:
                    // Pattern 4 fires from two emitters 9 px either side of centre, using table
                    // indices 18, 20 and so on up to 28, mirrored. The upper half fires every 6
                    // ticks. The lower half fires on every call with a larger multiplier, and
                    // because its condition is the exact complement, that branch always runs
                    // there.
                    if (health >= maxHealth / 2) {
                        if (tick % 6 == 0) {
                            for (int i = 2; i <= 12; i = i + 2) {
                                game.spawnEnemyShot(5, centerX - 9, centerY - 4, GameCanvas.getCosTable(game)[i + 16] * 6, GameCanvas.getSinTable(game)[i + 16] * 6);
                                game.spawnEnemyShot(5, centerX + 9, centerY - 4, -GameCanvas.getCosTable(game)[i + 16] * 6, GameCanvas.getSinTable(game)[i + 16] * 6);
                            }
                        }
                    } else if (health < maxHealth / 2) {
                        for (int i = 2; i <= 12; i = i + 2) {
                            game.spawnEnemyShot(1, centerX - 9, centerY - 4, GameCanvas.getCosTable(game)[i + 16] * 8, GameCanvas.getSinTable(game)[i + 16] * 8);
                            game.spawnEnemyShot(1, centerX + 9, centerY - 4, -GameCanvas.getCosTable(game)[i + 16] * 8, GameCanvas.getSinTable(game)[i + 16] * 8);
                        }
                    }
                    break;

                case 5:
                    if (health >= maxHealth / 2) {
                        if (tick >= 130 && tick < 170) {
                            // Ticks 130 to 169 step through a 9-step sweep. Step 0, 4 or 8 gives
                            // the centre fan, 1 or 3 leans left, 2 goes furthest left, 5 or 7
                            // leans right, and 6 goes furthest right. The 40 ticks cover four full
                            // sweeps plus steps 0 to 3.
                            switch ((tick - 130) % 9) {
                                case 0:
                                case 4:
                                case 8:
                                    game.spawnEnemyShot(5, centerX, centerY + 15, -20, 90);
                                    game.spawnEnemyShot(5, centerX, centerY + 15, 0, 100);
                                    game.spawnEnemyShot(5, centerX, centerY + 15, 20, 90);
                                    break;
                                case 1:
                                case 3:
                                    game.spawnEnemyShot(5, centerX, centerY + 15, -40, 80);
                                    game.spawnEnemyShot(5, centerX, centerY + 15, -20, 90);
                                    game.spawnEnemyShot(5, centerX, centerY + 15, 0, 100);
                                    break;
                                case 2:
                                    game.spawnEnemyShot(5, centerX, centerY + 15, -60, 70);
                                    game.spawnEnemyShot(5, centerX, centerY + 15, -40, 80);
                                    game.spawnEnemyShot(5, centerX, centerY + 15, -20, 90);
                                    break;
                                case 5:
                                case 7:
                                    game.spawnEnemyShot(5, centerX, centerY + 15, 40, 80);
                                    game.spawnEnemyShot(5, centerX, centerY + 15, 20, 90);
                                    game.spawnEnemyShot(5, centerX, centerY + 15, 0, 100);
                                    break;
                                case 6:
                                    game.spawnEnemyShot(5, centerX, centerY + 15, 60, 70);
                                    game.spawnEnemyShot(5, centerX, centerY + 15, 40, 80);
                                    game.spawnEnemyShot(5, centerX, centerY + 15, 20, 90);
                                    break;
                            }
                        }
                    } else {
                        // The lower half walks the table with tick % 32 and fires a mirrored pair
                        // on every call. For example, tick 40 uses index 8.
                        int e = (tick - 0) % 32;
                        game.spawnEnemyShot(1, centerX, centerY, GameCanvas.getCosTable(game)[e] * 4, GameCanvas.getSinTable(game)[e] * 4);
                        game.spawnEnemyShot(1, centerX, centerY, -GameCanvas.getCosTable(game)[e] * 4, GameCanvas.getSinTable(game)[e] * 4);
                    }
                    break;

                case 6:
                    // Pattern 6 fires only on ticks 15, 35 and 55. Its loop reaches index 9 * 2 +
                    // 16 - 2 = 32, so the trig tables need at least 33 entries.
                    if (tick == 15 || tick == 35 || tick == 55) {
                        flashFrames = 8;

                        game.spawnEnemyShot(3, centerX, centerY + 50, 0, 40);

                        for (int i = 0; i < 9; i++) {
                            game.spawnEnemyShot(5, centerX - 32, centerY, -GameCanvas.getCosTable(game)[i * 2 + 16] * 6, GameCanvas.getSinTable(game)[i * 2 + 16] * 6);
                            game.spawnEnemyShot(5, centerX + 32, centerY, -GameCanvas.getCosTable(game)[i * 2 + 16] * 6, GameCanvas.getSinTable(game)[i * 2 + 16] * 6);
                        }
                    }
                    break;

                case 7:
                    // Pattern 7 fires four 6-tick star bursts starting at ticks 80, 90, 100 and
                    // 110. The first and third turn one way and the second and fourth mirror them,
                    // following the same m stepping as pattern 2.
                    if (GameCanvas.getBoss(game).tick >= 80 && GameCanvas.getBoss(game).tick < 86) {
                        int m = tick - 80;

                        game.spawnEnemyShot(1, centerX, centerY, m * 10, -60);
                        game.spawnEnemyShot(1, centerX, centerY, -m * 10, 60);
                        game.spawnEnemyShot(1, centerX, centerY, 60, m * 10);
                        game.spawnEnemyShot(1, centerX, centerY, -60, -m * 10);
                        game.spawnEnemyShot(1, centerX, centerY, 60 + m * 7, -60 + m * 7);
                        game.spawnEnemyShot(1, centerX, centerY, 60 - m * 7, 60 + m * 7);
                        game.spawnEnemyShot(1, centerX, centerY, -60 + m * 7, -60 - m * 7);
                        game.spawnEnemyShot(1, centerX, centerY, -60 - m * 7, 60 - m * 7);

                        shotEnabled = false;
                    } else if (GameCanvas.getBoss(game).tick >= 90 && GameCanvas.getBoss(game).tick < 96) {
                        int m = tick - 90;

                        game.spawnEnemyShot(1, centerX, centerY, -m * 10, -60);
                        game.spawnEnemyShot(1, centerX, centerY, m * 10, 60);
                        game.spawnEnemyShot(1, centerX, centerY, -60, m * 10);
                        game.spawnEnemyShot(1, centerX, centerY, 60, -m * 10);
                        game.spawnEnemyShot(1, centerX, centerY, -60 - m * 7, -60 + m * 7);
                        game.spawnEnemyShot(1, centerX, centerY, -60 + m * 7, 60 + m * 7);
                        game.spawnEnemyShot(1, centerX, centerY, 60 - m * 7, -60 - m * 7);
                        game.spawnEnemyShot(1, centerX, centerY, 60 + m * 7, 60 - m * 7);

                        shotEnabled = false;
                    } else if (GameCanvas.getBoss(game).tick >= 100 && GameCanvas.getBoss(game).tick < 106) {
                        int m = tick - 100;

                        game.spawnEnemyShot(1, centerX, centerY, m * 10, -60);
                        game.spawnEnemyShot(1, centerX, centerY, -m * 10, 60);
                        game.spawnEnemyShot(1, centerX, centerY, 60, m * 10);
                        game.spawnEnemyShot(1, centerX, centerY, -60, -m * 10);
                        game.spawnEnemyShot(1, centerX, centerY, 60 + m * 7, -60 + m * 7);
                        game.spawnEnemyShot(1, centerX, centerY, 60 - m * 7, 60 + m * 7);
                        game.spawnEnemyShot(1, centerX, centerY, -60 + m * 7, -60 - m * 7);
                        game.spawnEnemyShot(1, centerX, centerY, -60 - m * 7, 60 - m * 7);

                        shotEnabled = false;
                    } else if (GameCanvas.getBoss(game).tick >= 110 && GameCanvas.getBoss(game).tick < 116) {
                        int m = tick - 110;

                        game.spawnEnemyShot(1, centerX, centerY, -m * 10, -60);
                        game.spawnEnemyShot(1, centerX, centerY, m * 10, 60);
                        game.spawnEnemyShot(1, centerX, centerY, -60, m * 10);
                        game.spawnEnemyShot(1, centerX, centerY, 60, -m * 10);
                        game.spawnEnemyShot(1, centerX, centerY, -60 - m * 7, -60 + m * 7);
                        game.spawnEnemyShot(1, centerX, centerY, -60 + m * 7, 60 + m * 7);
                        game.spawnEnemyShot(1, centerX, centerY, 60 - m * 7, -60 - m * 7);
                        game.spawnEnemyShot(1, centerX, centerY, 60 + m * 7, 60 - m * 7);

                        shotEnabled = false;
                    }
                    break;

                case 8:
                    if (health >= maxHealth / 2) {
                        // Pattern 8 makes four 10-tick sweeps between ticks 150 and 189, flipping
                        // the cos sign each sweep. k = 9 reads index 34, so the tables need at
                        // least 35 entries.
                        if (tick >= 150 && tick < 160) {
                            int k = tick - 150;
                            game.spawnEnemyShot(1, centerX, centerY, -GameCanvas.getCosTable(game)[k * 2 + 16] * 6, GameCanvas.getSinTable(game)[k * 2 + 16] * 6);
                        }
                        if (tick >= 160 && tick < 170) {
                            int k = tick - 160;
                            game.spawnEnemyShot(1, centerX, centerY, GameCanvas.getCosTable(game)[k * 2 + 16] * 6, GameCanvas.getSinTable(game)[k * 2 + 16] * 6);
                        }
                        if (tick >= 170 && tick < 180) {
                            int k = tick - 170;
                            game.spawnEnemyShot(1, centerX, centerY, -GameCanvas.getCosTable(game)[k * 2 + 16] * 6, GameCanvas.getSinTable(game)[k * 2 + 16] * 6);
                        }
                        if (tick >= 180 && tick < 190) {
                            int k = tick - 180;
                            game.spawnEnemyShot(1, centerX, centerY, GameCanvas.getCosTable(game)[k * 2 + 16] * 6, GameCanvas.getSinTable(game)[k * 2 + 16] * 6);
                        }
                    } else {
                        // Below half health, two emitters at 25 px out and 25 px down fire
                        // mirrored copies of the same sweep.
                        if (tick >= 150 && tick < 160) {
                            int k = tick - 150;
                            game.spawnEnemyShot(1, centerX - 25, centerY + 25, -GameCanvas.getCosTable(game)[k * 2 + 16] * 6, GameCanvas.getSinTable(game)[k * 2 + 16] * 6);
                            game.spawnEnemyShot(1, centerX + 25, centerY + 25, GameCanvas.getCosTable(game)[k * 2 + 16] * 6, GameCanvas.getSinTable(game)[k * 2 + 16] * 6);
                        }
                        if (tick >= 160 && tick < 170) {
                            int k = tick - 160;
                            game.spawnEnemyShot(1, centerX - 25, centerY + 25, GameCanvas.getCosTable(game)[k * 2 + 16] * 6, GameCanvas.getSinTable(game)[k * 2 + 16] * 6);
                            game.spawnEnemyShot(1, centerX + 25, centerY + 25, -GameCanvas.getCosTable(game)[k * 2 + 16] * 6, GameCanvas.getSinTable(game)[k * 2 + 16] * 6);
                        }
                        if (tick >= 170 && tick < 180) {
                            int k = tick - 170;
                            game.spawnEnemyShot(1, centerX - 25, centerY + 25, -GameCanvas.getCosTable(game)[k * 2 + 16] * 6, GameCanvas.getSinTable(game)[k * 2 + 16] * 6);
                            game.spawnEnemyShot(1, centerX + 25, centerY + 25, GameCanvas.getCosTable(game)[k * 2 + 16] * 6, GameCanvas.getSinTable(game)[k * 2 + 16] * 6);
                        }
                        if (tick >= 180 && tick < 190) {
                            int k = tick - 180;
                            game.spawnEnemyShot(1, centerX - 25, centerY + 25, GameCanvas.getCosTable(game)[k * 2 + 16] * 6, GameCanvas.getSinTable(game)[k * 2 + 16] * 6);
                            game.spawnEnemyShot(1, centerX + 25, centerY + 25, -GameCanvas.getCosTable(game)[k * 2 + 16] * 6, GameCanvas.getSinTable(game)[k * 2 + 16] * 6);
                        }
                    }
                    break;

                case 9:
                    // Pattern 9 fires three shots of kind 6 at random indices 16 to 31 on every
                    // call, with no tick condition.
                    int randIndex1 = Math.abs(GameCanvas.getRandom(game).nextInt() % 16) + 16;
                    game.spawnEnemyShot(6, centerX, centerY, GameCanvas.getCosTable(game)[randIndex1] * 8, GameCanvas.getSinTable(game)[randIndex1] * 8);

                    int randIndex2 = Math.abs(GameCanvas.getRandom(game).nextInt() % 16) + 16;
                    game.spawnEnemyShot(6, centerX, centerY, GameCanvas.getCosTable(game)[randIndex2] * 8, GameCanvas.getSinTable(game)[randIndex2] * 8);

                    int randIndex3 = Math.abs(GameCanvas.getRandom(game).nextInt() % 16) + 16;
                    game.spawnEnemyShot(6, centerX, centerY, GameCanvas.getCosTable(game)[randIndex3] * 8, GameCanvas.getSinTable(game)[randIndex3] * 8);
                    break;

                case 10:
                    // attack pattern changes at each third of the remaining health
                    if (health >= maxHealth / 3 * 2) {
                        // maxHealth / 3 * 2 divides first. With 4200 the top band starts at 1400 *
                        // 2 = 2800, and with 2000 it starts at 666 * 2 = 1332.
                        int randIndex = Math.abs(GameCanvas.getRandom(game).nextInt() % 16) + 16;
                        game.spawnEnemyShot(5, centerX, centerY, GameCanvas.getCosTable(game)[randIndex] * 4, GameCanvas.getSinTable(game)[randIndex] * 4);

                        // Each entry counts ticks since a burst start at 40, 70, 120 or 150. A
                        // burst fires while its count is 0 to 5, and even and odd entries turn in
                        // opposite directions.
                        int[] countdowns = {tick - 40, tick - 70, tick - 120, tick - 150};
                        for (int i = 0; i < 4; i++) {
                            if (countdowns[i] < 6 && countdowns[i] >= 0) {
                                if (i % 2 == 0) {
                                    game.spawnEnemyShot(1, centerX, centerY, countdowns[i] * 10, -60);
                                    game.spawnEnemyShot(1, centerX, centerY, -countdowns[i] * 10, 60);
                                    game.spawnEnemyShot(1, centerX, centerY, 60, countdowns[i] * 10);
                                    game.spawnEnemyShot(1, centerX, centerY, -60, -countdowns[i] * 10);
                                    game.spawnEnemyShot(1, centerX, centerY, 60 + countdowns[i] * 7, -60 + countdowns[i] * 7);
                                    game.spawnEnemyShot(1, centerX, centerY, 60 - countdowns[i] * 7, 60 + countdowns[i] * 7);
                                    game.spawnEnemyShot(1, centerX, centerY, -60 + countdowns[i] * 7, -60 - countdowns[i] * 7);
                                    game.spawnEnemyShot(1, centerX, centerY, -60 - countdowns[i] * 7, 60 - countdowns[i] * 7);
                                } else {
                                    game.spawnEnemyShot(1, centerX, centerY, -countdowns[i] * 10, -60);
                                    game.spawnEnemyShot(1, centerX, centerY, countdowns[i] * 10, 60);
                                    game.spawnEnemyShot(1, centerX, centerY, -60, countdowns[i] * 10);
                                    game.spawnEnemyShot(1, centerX, centerY, 60, -countdowns[i] * 10);
                                    game.spawnEnemyShot(1, centerX, centerY, -60 - countdowns[i] * 7, -60 + countdowns[i] * 7);
                                    game.spawnEnemyShot(1, centerX, centerY, -60 + countdowns[i] * 7, 60 + countdowns[i] * 7);
                                    game.spawnEnemyShot(1, centerX, centerY, 60 - countdowns[i] * 7, -60 - countdowns[i] * 7);
                                    game.spawnEnemyShot(1, centerX, centerY, 60 + countdowns[i] * 7, 60 - countdowns[i] * 7);
                                }
                            }
                        }
                    }

                    if (health >= maxHealth / 3 && health < maxHealth / 3 * 2) {
                        // In Java, (tick - 40) % 20 is 0 exactly when tick is a multiple of 20,
                        // including ticks 0 and 20. The aim result has to be stored on the canvas
                        // before the two reads of it that follow.
                        if ((tick - 40) % 20 == 0) {
                            GameCanvas.setAimResult(game, game.aimAt(centerX, centerY, GameCanvas.getPlayerX(game), GameCanvas.getPlayerY(game), 4));

                            game.spawnEnemyShot(3, centerX, centerY, GameCanvas.getAimResult(game)[0], GameCanvas.getAimResult(game)[1]);
                        }
                    }

                    // A health of exactly maxHealth / 3 meets both this test and the middle-band
                    // test, so both volleys fire on that tick.
                    if (health <= maxHealth / 3) {
                        if ((tick - 40) % 20 == 0) {
                            // These aim at points (0, 88) and (128, 88), at the left and right
                            // edges of the 128-wide screen.
                            GameCanvas.setAimResult(game, game.aimAt(centerX, centerY, 0, 88, 4));
                            game.spawnEnemyShot(3, centerX, centerY, GameCanvas.getAimResult(game)[0], GameCanvas.getAimResult(game)[1]);

                            GameCanvas.setAimResult(game, game.aimAt(centerX, centerY, 128, 88, 4));
                            game.spawnEnemyShot(3, centerX, centerY, GameCanvas.getAimResult(game)[0], GameCanvas.getAimResult(game)[1]);
                        }
                    }
                    break;

                case 11:
                    if (health >= maxHealth / 3) {
                        if ((tick - 120) % 10 == 0) {
                            // When the player is at or to the right of the boss, the shot aims at
                            // (42, 128); otherwise it aims at (84, 128). It fires on ticks that
                            // are multiples of 10.
                            if (GameCanvas.getPlayerX(game) >= centerX) {
                                GameCanvas.setAimResult(game, game.aimAt(centerX, centerY, 42, 128, 4));

                                game.spawnEnemyShot(4, centerX, centerY, GameCanvas.getAimResult(game)[0], GameCanvas.getAimResult(game)[1]);
                            } else {
                                GameCanvas.setAimResult(game, game.aimAt(centerX, centerY, 84, 128, 4));
                                game.spawnEnemyShot(4, centerX, centerY, GameCanvas.getAimResult(game)[0], GameCanvas.getAimResult(game)[1]);
                            }
                        }
                    } else {
                        // Below a third of health, pattern 11 instead fires two kind-2 shots
                        // sideways every 10 ticks, with x components of -60 and 60.
                        if ((tick - 120) % 10 == 0) {
                            game.spawnEnemyShot(2, centerX, centerY, -60, 20);
                            game.spawnEnemyShot(2, centerX, centerY, 60, 20);
                        }
                    }
                    break;
            }
        }
    }

    protected void takeDamage(int points) {
        if (active) {
            // Damage is dropped during the entry and after defeat. health is not clamped and can
            // go below zero, and nothing in this method calls defeat().
            if (attacking) {
                health -= points;
            }
        }
    }

    protected void defeat() {
        // The block runs only on the first call: it deactivates the boss, adds the score, and
        // starts a 40-frame explosion on the canvas, a count that matches the phase range 0 to 39
        // read in this class.
        if (!defeated) {
            active = false;
            GameCanvas.increaseScore(game, scoreValue);
            GameCanvas.setBossExploding(game, true);
            GameCanvas.setExplosionFramesLeft(game, 40);
        }

        // This is set after the block, so the first call still runs it, and every later call skips
        // straight to the phase check.
        defeated = true;
        // At phase 39, the last step of the blast, this marks the stage won and sets a 100-tick
        // wait before the stage clear screen.
        if (phase == 39) {
            GameCanvas.setStageWon(game, true);
            GameCanvas.setStageClearDelay(game, 100);
        }
    }
}
