/*
 * Runs a side-scrolling fight game on a 128-pixel-wide screen, from the title screen through the
 * levels to the win or lose screens. runStateMachine moves a byte state through startup (-2, then
 * 1), the load step (3) and the title loop (4) into play (2), and on to lost (5), rescue (6) or
 * won (7), requesting repaints as it goes. paint then advances one gameplay tick through
 * updateGame, which moves the boy, runs each enemy of the current stage and draws the scene into
 * an off-screen buffer. Key handlers only set flags such as moving, attacking and lastKey, which
 * moveBoy reads on the next tick. Food, item and enemy arrays hold positions relative to the view,
 * so every scroll step goes through scrollView to shift them, and loadLevel must run before
 * loadEnemies.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing uses fixed coordinates for a 128-pixel-wide area: the top bar near y 1, the 128x80
 * buffer at y 40 and the health bar from y 120 to 127.
 */
class GameCanvas extends FullCanvas {
    /**
     * Rows as used below: [0] food images, [1] item images, [2] enemy images by type, and [3][0]
     * the boy's image.
     */
    private static final String[][] resourcePaths = LevelLoader.imagePaths;

    /* Sprites */
    private static final Sprite boySprite = new Sprite(resourcePaths[3][0], 7);
    /**
     * Each sprite array runs parallel to its data array: enemySprites[i] draws enemyData[i],
     * foodSprites[i] foodData[i] and itemSprites[i] itemData[i]. Enemy and food entries become
     * null once removed.
     */
    private static Sprite[] enemySprites;
    private static Sprite[] foodSprites;
    private static Sprite[] itemSprites;
    /**
     * Created by spawnGirl for the final rescue and cleared by reset.
     */
    private static Sprite girl;

    int viewY = 40; // y offset at which the off-screen buffer is drawn below the top bar
    static int screenWidth;
    static int screenHeight;

    /* Animation frames */
    int frame = 0;
    /**
     * Walk cycle indexed by frame, which moveBoy wraps in 0..3; the right and down keys step
     * forward through it, left and up step backward.
     */
    static final byte[] boyFrames = {0, 1, 0, 2};
    /**
     * Indexed by an enemy's animation step enemyData[i][2] in moveEnemy, which wraps the step at
     * 4.
     */
    static final byte[] enemyFrames = {0, 1, 0, 2};
    /**
     * Frame counts given to new sprites: [0] food (1), [1] items (4), [2] enemies (7).
     */
    static final byte[] frameCounts = {1, 4, 7};

    /* Directions */
    byte facing = 0;

    /* Boy position */
    int posX = 0;
    /**
     * Boy position in buffer pixels. Every change is a step of 2 and loadLevel evens the start, so
     * both stay even.
     */
    int posY = 0;

    /* Girl position */
    int goalX = 200;
    /**
     * Girl position in buffer pixels; scrollView shifts goalX while the girl exists.
     */
    int goalY = 8;

    /* Food variables */
    int foodEaten = 0;
    /**
     * foodEaten works as a damage meter: hitBoy adds an enemy's damage, collectFood subtracts a
     * package's value, and a life is lost once it exceeds foodGoal.
     */
    int foodGoal = 20;
    /**
     * Spare lives: the game is lost when a loss takes this below 0, so from 2 the third overflow
     * of the meter ends the game.
     */
    int lives = 2;

    /* Items */
    static final byte[] itemDx = {10, 9, 12, 1, 18, 2};       // deltaX for items when carried
    static final byte[] itemDy = {14, 12, 13, 12, 11, 20};    // deltaY for items when carried
    static final byte[] itemFrames = {2, 1, 3, 1, 3, 1};      // frames for carried items
    /**
     * Key code of the latest movement key; moveBoy reads it on each move step until another key
     * replaces it.
     */
    int lastKey = 0;
    int itemIndex = 0;
    /**
     * Index into itemData and itemSprites of the carried item, or -1 when nothing is carried.
     */
    int heldItem = -1;

    /* Map scrolling */
    int scrollX = 0;
    int scrollY = 0;
    // Per-level data, replaced whenever a level is loaded
    int[][] foodData = null;
    /**
     * Item row layout as read here: [0] x, [1] y, [2] 1 while lying on the ground and pickable,
     * [3] damage per hit when carried, [5] image type, which also picks the kill bonus in
     * killEnemy.
     */
    int[][] itemData = null;
    /**
     * Enemies of the current stage, built by loadEnemies. Columns: [0] x, [1] y, [2] animation
     * step, [3] health, [4] milliseconds between actions and a score factor, [5] and [6]
     * horizontal limits, [7] and [8] vertical limits, [9] and [12] score factors with [12] also
     * the damage dealt, [10] stage, [11] image type.
     */
    int[][] enemyData = null;
    /**
     * Every enemy of the level; filterStage moves one stage's rows into enemyData, and [0] divided
     * by 160 gives the stage.
     */
    int[][] levelEnemies; // Enemy entries of the level
    /**
     * Column 0 of row stage - 1 holds the enemy count for that stage, used to size enemyData.
     */
    int[][] stageData; // Level stage info
    /**
     * Current stage 1..6; a stage covers 160 pixels of level width, and updateGame advances it
     * when the stage's enemies are all gone.
     */
    int stage = 1;

    /* Sprite rendering helpers */
    int heldListIndex = -1;

    /* Scoring */
    int score = 0;
    int highScore = 0;
    /**
     * Scratch values used by drawNumber.
     */
    int digit;
    int number;

    /* Direction */
    byte prevFacing = 1;

    /* Scroll direction */
    byte scrollStep = 1;
    /**
     * Inputs to scrollView: axis 0 shifts x columns and 1 shifts y columns, and the step added to
     * them is opposite in sign to the change of scrollX or scrollY.
     */
    byte scrollAxis = 0;

    /* Game state constants */
    byte state = -2;
    private static final byte STATE_READY = 2;
    private static final byte STATE_GAME_OVER = 3;
    private static final byte STATE_GAME_LOST = 5;
    private static final byte STATE_GAME_WON = 7;
    private static final byte LEVEL_COMPLETE = 6;
    /**
     * Set to GIRL_WAITING when a new stage loads and to GIRL_FOUND once the boy passes x 62 in
     * that state; an attack key sets it back to 0.
     */
    byte girlState = 0;

    /* Environment */
    int bgScroll = 0;
    /**
     * bgScroll swings the title backdrop, bgSpeed is set to 8 or -8 by drawBackground, and
     * frameCounter picks splash or logo.
     */
    int bgSpeed = -14;
    int frameCounter = 0;
    /**
     * Levels finished in this game; at 3 runStateMachine starts the rescue scene instead of
     * another level.
     */
    public byte levelsDone = 0;
    private static final byte GIRL_WAITING = 1;
    private static final byte GIRL_FOUND = 2;

    /* Timers */
    long lastMoveTime;
    long lastEnemyTime;
    long[] enemyTimes;
    long stateTime = 0;
    long bgTime;

    /* Rendering */
    RenderList mainSprites = new RenderList();
    RenderList overlaySprites = new RenderList();

    Image topBar;
    Image healthBar;
    Image splashImage;
    Image logoImage;

    /* Off-screen buffer */
    ImageHolder backBuffer;
    public Graphics backGraphics = null; // off-screen buffer

    /* Helper objects */
    private static final Sprite digitSprite = new Sprite("/images/numbers.png", 10);
    /**
     * Holds the carried item's sprite while sortSprites sorts the list without it.
     */
    Object savedSprite = null;

    /* Sound Objects */
    private Sound attackSound;
    private Sound wonSound;
    private Sound overSound;
    private Sound completeSound;
    private Sound diedSound;

    /* Introduction sound */
    public Sound introSound;

    /**
     * Owner screen, also read for settingFlags: in this class every sound plays only when
     * settingFlags[0] is set and every vibration happens only when settingFlags[2] is set.
     */
    public static Fight fightScreen = null;
    public TileMap tileMap;

    /* Flags */
    boolean moving;
    boolean attacking;
    boolean sorted;
    boolean pushed;
    boolean carrying;
    boolean scrolling;
    boolean enemiesCleared;

    /* State booleans */
    boolean gameOver;
    boolean levelCompletePending;
    boolean needRedraw;
    boolean levelOverShown;
    boolean loading;
    boolean waiting;
    /**
     * suspended stops paint and runStateMachine from stepping the game; it starts true and is
     * cleared when play starts.
     */
    public boolean suspended = true;
    public boolean paused;
    public boolean started;
    public boolean returning;
    /**
     * Setting these makes drawHud repaint the top bar with scores, or the health bar with lives,
     * on the next paint.
     */
    public boolean redrawHud = true;
    public boolean redrawBar = true;
    public boolean pendingPause = false;

    /**
     * Any exception is only logged, leaving later fields unset; the tick task is created after
     * every sound and image above is loaded.
     */
    public GameCanvas(Fight fight) {
        try {
            fightScreen = fight;
            screenWidth = getWidth();
            screenHeight = getHeight();
            // The view buffer is copied at y 40, so it fills y 40 to 119 between the top bar and
            // the health bar.
            backBuffer = new ImageHolder(Image.createImage(128, 80));
            backGraphics = backBuffer.getImage().getGraphics();
            highScore = fightScreen.highScore;
            // Sound resources
            introSound = loadSound("/sounds/intro.ott");
            attackSound = loadSound("/sounds/attack.ott");
            wonSound = loadSound("/sounds/game ended (won).ott");
            overSound = loadSound("/sounds/game over.ott");
            completeSound = loadSound("/sounds/level complete.ott");
            diedSound = loadSound("/sounds/player died.ott");
            // Initialize top and health bars
            topBar = Image.createImage("/images/top.png");
            healthBar = Image.createImage("/images/health.png");

            // Start the task
            new GameTickTask(this,0L, 120L);
        } catch (Exception ex) {
            logError("gCanvas err: " + ex);
        }
    }

    // Rendering and game orchestration
    protected void paint(Graphics graphics) {
        try {
            if (backGraphics == null) {
                backGraphics = backBuffer.getImage().getGraphics();
            }
            switch (state) {
                // The play and lost states advance the game by one updateGame tick per repaint, so
                // the tick rate follows the repaints requested by runStateMachine.
                case STATE_READY:
                case STATE_GAME_LOST:
                    if (!suspended) {
                        updateGame();
                    }
                    break;
                case LEVEL_COMPLETE:
                    if (!suspended) {
                        // Rescue check: the boy must be within 27 pixels of the girl horizontally
                        // and 35 vertically. With goalX 200, posX 174 gives 26 - 24 = 2, below 4,
                        // and wins; posX 172 gives 4, which is not. stateTime then times the 3
                        // seconds STATE_GAME_WON waits before reset.
                        if (Math.abs(posX - goalX) - 24 < 4 && Math.abs(posY - goalY) - 32 < 4) {
                            girl.setFrame(1);
                            gameOver = true;
                            needRedraw = true;
                            redrawHud = true;
                            if (fightScreen.settingFlags[0]) {
                                wonSound.play(1);
                            }
                            if (fightScreen.settingFlags[2]) {
                                fightScreen.vibrate(500L);
                            }
                            stateTime = System.currentTimeMillis();
                            state = STATE_GAME_WON;
                        }
                        // During the rescue only the boy moves and the scene is drawn; no enemy is
                        // processed.
                        moveBoy();
                        drawScene();
                    }
                default:
                    break;
            }
            // On every paint the HUD is drawn straight onto the screen and the buffer is copied
            // below it, whatever the state.
            drawHud(graphics);
            graphics.drawImage(backBuffer.getImage(), 0, viewY, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {
            logError("paint err: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Parts are drawn only when their flags are set, and each flag is cleared after drawing; the
     * food meter is drawn on every call.
     */
    private void drawHud(Graphics graphics) {
        try {
            if (redrawHud) {
                graphics.drawImage(topBar, 0, 1, Graphics.TOP | Graphics.LEFT);
                // The score is shown as 5 digits ending at x 120 and the high score as 5 digits
                // ending at x 25.
                drawNumber(score, 5, 120, 8, graphics);
                // The high score follows the score here, at HUD redraw time.
                if (highScore < score) {
                    highScore = score;
                }
                drawNumber(highScore, 5, 25, 8, graphics);
                redrawHud = false;
            }
            if (redrawBar) {
                // The 1-pixel line and the meter use whatever colour the screen Graphics currently
                // holds.
                graphics.fillRect(0, 127, 128, 1);
                graphics.drawImage(healthBar, 0, 120, Graphics.TOP | Graphics.LEFT);
                // Lives show as one digit and are hidden once they go negative.
                if (lives >= 0) {
                    drawNumber(lives, 1, 101, 119, graphics);
                }
                redrawBar = false;
            }
            // One message per needRedraw, in the order pause, well done, game over, level over.
            // Showing the pause image also suspends the game; in the rescue state needRedraw stays
            // set, so the well-done image follows once the pause ends.
            if (paused && needRedraw) {
                // Message images are loaded each time one is shown, not kept.
                graphics.drawImage(Image.createImage("/images/msg_paused.png"), 62, 26, Graphics.TOP | Graphics.LEFT);
                suspended = true;
                if (state != LEVEL_COMPLETE) {
                    needRedraw = false;
                }
            } else if (state == LEVEL_COMPLETE && needRedraw) {
                graphics.drawImage(Image.createImage("/images/msg_well_done.png"), 40, 26, Graphics.TOP | Graphics.LEFT);
                needRedraw = false;
            } else if (gameOver && needRedraw) {
                graphics.drawImage(Image.createImage("/images/msg_game_over.png"), 62, 26, Graphics.TOP | Graphics.LEFT);
                needRedraw = false;
            } else if (levelOverShown && needRedraw) {
                graphics.drawImage(Image.createImage("/images/msg_level_over.png"), 48, 26, Graphics.TOP | Graphics.LEFT);
                needRedraw = false;
                levelOverShown = false;
            }
            // Meter width is 95 * foodEaten / foodGoal with integer division: 10 of 20 gives 47
            // pixels. foodGoal is only ever set to 20 in this class, so the division never sees
            // zero.
            graphics.fillRect(1, 121, 95 * foodEaten / foodGoal, 5);
        } catch (Exception ex) {
            logError("drawhf err: " + ex);
        }
    }

    /**
     * Draws count digits from the least significant at px, each next digit 6 pixels to the left,
     * with leading zeros; higher digits are dropped. For 1234 with count 5 the digits 4, 3, 2, 1,
     * 0 go at x 120, 114, 108, 102 and 96.
     */
    private void drawNumber(int number, int count, int px, int py, Graphics graphics) {
        this.number = number;
        for (int index = 0; index < count; index++) {
            digit = this.number % 10;
            this.number = this.number / 10;
            digitSprite.setFrame(digit);
            digitSprite.draw(graphics, px - index * 6, py);
        }
    }

    /**
     * One gameplay tick: finish a walk-back or stage change, move the boy, run the enemies, draw,
     * then scroll.
     */
    private void updateGame() {
        try {
            // After a stage is cleared the boy is walked back to x 62, two pixels per tick, while
            // the view scrolls on; from posX 70 that takes four ticks (70, 68, 66, 64). Stage 6
            // skips the walk. The early return keeps everything else from running until it ends.
            if (returning) {
                if (posX - 62 >= 2 && stage != 6) {
                    posX -= 2;
                    moveBoy();
                    scrollX += 2;
                    scrollView();
                    drawScene();
                    return;
                }
                returning = false;
                // Setting enemiesCleared makes the block below load the next stage on this same
                // tick.
                enemiesCleared = true;
            }

            // Below stage 6 the next stage's enemies are loaded. After stage 6 the level counts as
            // done: the level-over message is shown unless this was the third level, and state 3
            // waits 3 seconds from stateTime and plays the completion sound before loading the
            // next level or the rescue.
            if (enemiesCleared) {
                if (stage < 6) {
                    enemiesCleared = false;
                    loadEnemies(++stage);
                    girlState = GIRL_WAITING;
                    needRedraw = true;
                } else {
                    levelsDone++;
                    if (levelsDone != 3) {
                        levelOverShown = true;
                        needRedraw = true;
                    }
                    stateTime = System.currentTimeMillis();
                    state = STATE_GAME_OVER;
                    levelCompletePending = true;
                }
            }

            // Returns the boy to the standing frame when idle, except while frame 5 is showing or
            // the game is over.
            if (!attacking && !moving && (frame != 0 || boySprite.getFrame() != 0)
                    && boySprite.getFrame() != 5 && !gameOver) {
                frame = 0;
                boySprite.setFrame(0);
            }

            moveBoy();

            // enemiesCleared is assumed, then cleared by any enemy of this stage that is not gone
            // ([3] not -2). An enemy acts only when its own interval [4] has passed and it is less
            // than 100 pixels to the right of the boy, at any distance to his left. A living enemy
            // first turns to the boy; killEnemy handles the dying steps, otherwise tryMoveEnemy
            // attacks when in reach and moveEnemy chases when not.
            if (!enemiesCleared) {
                enemiesCleared = true;
                for (byte index = 0; index < enemyData.length; index++) {
                    if (enemyData[index][10] != stage) continue;
                    if (enemyData[index][3] == -2) continue;
                    enemiesCleared = false;

                    if (System.currentTimeMillis() - enemyTimes[index] > enemyData[index][4]
                            && enemyData[index][0] - posX < 100) {
                        if (enemyData[index][3] > 0) {
                            faceTarget(enemyData[index], index);
                        }
                        if (!killEnemy(enemyData[index], index) && tryMoveEnemy(enemyData[index], index)) {
                            moveEnemy(enemyData[index], index);
                        }
                        enemyTimes[index] = System.currentTimeMillis();
                    }
                }
                // If the stage is now empty and the boy is beyond x 64, the walk-back starts;
                // otherwise enemiesCleared stays set and the next tick advances the stage.
                if (enemiesCleared && posX - 62 > 2) {
                    scrollAxis = 0;
                    scrollStep = -2;
                    moving = false;
                    attacking = false;
                    frame = 0;
                    enemiesCleared = false;
                    returning = true;
                    return;
                }
            }

            // enemySprites has the same length as enemyData, as both are sized in loadEnemies.
            // Dying and removed enemies are skipped.
            for (byte index = 0; index < enemySprites.length; index++) {
                if (enemyData[index][3] <= -1) continue;
                if (enemySprites[index] != null) {
                    enemySprites[index].setPosition(enemyData[index][0], enemyData[index][1]);
                }
            }

            drawScene();

            // Frame 5 lasts for a single drawn frame.
            if (boySprite.getFrame() == 5) {
                boySprite.setFrame(0);
            }

            // Scrolling runs after a turn and continues each tick while doScroll keeps scrolling
            // set.
            if (facing != prevFacing || scrolling) {
                doScroll();
            }
        } catch (Exception ex) {
            logError("dostep err: " + ex);
        }
    }

    /**
     * Each call performs one state's work; waits compare the clock with stateTime or bgTime
     * instead of blocking.
     */
    public void runStateMachine() {
        try {
            switch (state) {
                case 0:
                    break;
                case 1:
                    // State 1 comes from the startup default case and leads into the load step.
                    started = false;
                    state = STATE_GAME_OVER;
                    break;
                // During play this only requests a repaint; paint does the tick.
                case STATE_READY:
                    if (!suspended) {
                        repaint();
                    }
                    break;
                // State 3 is the load step between games and levels.
                case STATE_GAME_OVER:
                    if (waiting) {
                        backGraphics.setColor(0xFFFFFF);
                        backGraphics.fillRect(0, 0, 128, 128);
                        backGraphics.setColor(0);
                        backGraphics.drawString("Please wait", 30, 30, Graphics.TOP | Graphics.LEFT);
                        repaint();
                        waiting = false;
                    }
                    // Three finished levels start the rescue scene in the current level data
                    // instead of loading a new map.
                    if (levelsDone == 3) {
                        levelsDone = 0;
                        state = LEVEL_COMPLETE;
                        spawnGirl();
                        needRedraw = true;
                        return;
                    }
                    // The completion sound and vibration fire once, if state 3 is reached within
                    // 1.5 seconds of the level ending.
                    if (levelCompletePending && System.currentTimeMillis() - stateTime <= 1500L) {
                        if (fightScreen.settingFlags[0]) {
                            completeSound.play(1);
                        }
                        if (fightScreen.settingFlags[2]) {
                            fightScreen.vibrate(500L);
                        }
                        levelCompletePending = false;
                    }
                    // The current screen stays until 3 seconds after stateTime; a stateTime of 0
                    // does not wait.
                    if (stateTime != 0L && System.currentTimeMillis() - stateTime <= 3000L) {
                        return;
                    }
                    started = false;
                    loading = true;
                    // The leftover-food bonus must be counted before releaseResources drops
                    // foodData and foodSprites: 3 uneaten packages add 300.
                    if (levelsDone > 0) {
                        score += packageBonus();
                    }
                    releaseResources(); // Free resources;
                    // The title backdrop is the next level's map: after one finished level
                    // levelsDone is 1 and the path is /res/2.
                    tileMap = new TileMap("/res/" + (levelsDone + 1));
                    loading = false;
                    splashImage = Image.createImage("/images/splash.png");
                    logoImage = Image.createImage("/images/game_logo.png");
                    drawBackground();
                    repaint();
                    state = 4;
                    break;
                // Title screen: the backdrop advances when more than 300 ms have passed, until a
                // key press sets started; then the level and its first stage are loaded and play
                // begins with the map rendered at offset 0.
                case 4:
                    if (System.currentTimeMillis() - bgTime > 300L) {
                        drawBackground();
                        bgTime = System.currentTimeMillis();
                    }
                    if (started) {
                        suspended = false;
                        splashImage = null;
                        logoImage = null;
                        // loadLevel must come first: it sets levelEnemies and stageData, resets
                        // stage to 1, and creates the mainSprites list that loadEnemies adds to.
                        loadLevel(levelsDone, new LevelLoader(levelsDone + 1, 6, 3, 160));
                        loadEnemies(stage);
                        state = STATE_READY;
                        tileMap.renderBuffer(0);
                    }
                    repaint();
                    break;
                // Lost: repaint while gameOver holds, so the game-over message stays; once
                // keyPressed clears gameOver after 3 seconds, the game is reset and reloaded
                // through state 3.
                case STATE_GAME_LOST:
                    if (gameOver) {
                        repaint();
                        break;
                    }
                    reset();
                    state = STATE_GAME_OVER;
                    break;
                case LEVEL_COMPLETE:
                    repaint();
                    break;
                // Won: the final scene stays for 3 seconds, then the game resets to a new one.
                case STATE_GAME_WON:
                    repaint();
                    if (System.currentTimeMillis() - stateTime <= 3000L) {
                        return;
                    }
                    reset();
                    state = STATE_GAME_OVER;
                    break;
                default:
                    // Startup: the stored high score is loaded once before anything else.
                    highScore = Fight.loadHighScore();
                    state = 1;
                    break;
            }
        } catch (Exception ex) {
            logError("gameState: " + state + "\nrun game err: " + ex);
        }
    }

    /**
     * Any key release stops walking and ends an attack, even if another key is still held.
     */
    protected void keyReleased(int key) {
        moving = false;
        if (attacking) {
            attacking = false;
            frame = 0;
        }
    }

    /**
     * Shifts every stored position by scrollStep on scrollAxis so objects keep their place in the
     * level while the view moves; for enemies the first limit column of that axis ([5] for x, [7]
     * for y) moves too. Callers set scrollAxis and scrollStep first.
     */
    private void scrollView() {
        for (byte index = 0; index < enemyData.length; index++) {
            enemyData[index][scrollAxis] += scrollStep;
            enemyData[index][scrollAxis * 2 + 5] += scrollStep;
        }
        for (byte index = 0; index < foodData.length; index++) {
            foodData[index][scrollAxis] += scrollStep;
        }
        for (byte index = 0; index < itemData.length; index++) {
            itemData[index][scrollAxis] += scrollStep;
        }
        if (girl != null) {
            goalX += scrollStep;
            girl.setPosition(goalX, goalY);
        }
    }

    /**
     * Direction 0, back towards the level start, is allowed while scrollX is not 0; direction 2,
     * forward, while scrollX is at most 16; any other value is refused.
     */
    private boolean canScroll(int direction) {
        switch (direction) {
            case 0:
                if (scrollX != 0) return true;
                break;
            case 2:
                if (scrollX <= 16) return true;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * useDirectDraw holds the facing value that setDirection also uses for the boy: 0 when the
     * enemy is left of the boy and 1 when it is to his right; equal x leaves it as it is.
     */
    private void faceTarget(int[] enemy, int index) {
        if (enemySprites[index] == null) return;
        if (enemy[0] < posX) {
            if (enemySprites[index].useDirectDraw != 0) {
                enemySprites[index].useDirectDraw = 0;
            }
        } else if (enemy[0] > posX) {
            if (enemySprites[index].useDirectDraw != 1) {
                enemySprites[index].useDirectDraw = 1;
            }
        }
    }

    /**
     * Returns false when the enemy is in reach and not showing frame 5, so it does not also move.
     * An attack takes two acts: the first picks wind-up step 3 or 4 through randomAttack and
     * freezes the boy in frame 5; the next, if still in reach, lands through hitBoy.
     */
    private boolean tryMoveEnemy(int[] enemy, int index) {
        try {
            if (nearBoy(enemy, index, 0) && enemySprites[index].getFrame() != 5) {
                if (enemy[2] == 3 || enemy[2] == 4) {
                    hitBoy(enemy, index);
                    return false;
                } else {
                    randomAttack(enemy, index);
                    setBoySprite();
                }
                return false;
            }
        } catch (Exception ex) {
            System.out.println("badMove err: " + ex);
        }
        return true;
    }

    /**
     * Chases the boy 2 pixels per act on each axis: horizontally while the sprite centres are more
     * than 22 apart and within limits [5] and [6], vertically while the y values are more than 6
     * apart and within [7] + scrollY and [8] - scrollY.
     */
    private void moveEnemy(int[] enemy, int index) {
        try {
            pushed = false;
            if (Math.abs(enemy[0] + enemySprites[index].getWidth() / 2 - (posX + boySprite.getWidth() / 2)) > 22) {
                if (enemy[0] - 2 >= enemy[5] && posX < enemy[0]) {
                    enemy[0] -= 2;
                    pushed = true;
                } else if (enemy[0] + 2 <= enemy[6] && posX > enemy[0]) {
                    enemy[0] += 2;
                    pushed = true;
                }
            }
            if (Math.abs(enemy[1] - posY) > 6) {
                if (enemy[1] - 2 >= enemy[7] + scrollY && posY < enemy[1]) {
                    enemy[1] -= 2;
                    pushed = true;
                } else if (enemy[1] + 2 <= enemy[8] - scrollY && posY > enemy[1]) {
                    enemy[1] += 2;
                    pushed = true;
                }
            }
            // An enemy that did not move restarts its walk cycle; the step then wraps at 4 and
            // indexes enemyFrames.
            if (!pushed && enemy[2] != 0) {
                enemy[2] = 0;
            }
            if (enemy[2] >= enemyFrames.length) {
                enemy[2] = 0;
            }
            enemySprites[index].setFrame(enemyFrames[enemy[2]]);
            enemy[2]++;
        } catch (Exception ex) {
            System.out.println("badSetPos err: " + ex);
        }
    }

    /**
     * In reach means sprite centres at most 22 + extra pixels apart horizontally and y values at
     * most 6 apart; the calls here pass 0.
     */
    private boolean nearBoy(int[] enemy, int index, int extra) {
        if (Math.abs(posX + boySprite.getWidth() / 2 - (enemy[0] + enemySprites[index].getWidth() / 2)) <= 22 + extra) {
            if (Math.abs(posY - enemy[1]) <= 6) return true;
        }
        return false;
    }

    /**
     * The boy must be in reach and facing the enemy: facing 0 when it is to his right, 1 when to
     * his left. A hit shows enemy frame 5, which stops that enemy attacking or being hit again
     * until its frame changes, and takes 1 health bare-handed or the carried item's [3]. Health 5
     * hit with an item of power 3 goes 5, 2, then 0 after clamping.
     */
    private boolean damageEnemy(int[] enemy, int index) {
        if (!nearBoy(enemy, index, 0)) return false;
        if (posX < enemy[0] && facing != 0 || posX > enemy[0] && facing != 1) {
            return false;
        }
        enemySprites[index].setFrame(5);
        if (carrying) {
            enemy[3] -= itemData[heldItem][3];
            if (enemy[3] < 0) {
                enemy[3] = 0;
            }
        } else {
            enemy[3]--;
        }
        redrawBar = true;
        return true;
    }

    /**
     * Each tick this places lying items, picks one up when the boy stands over it, and places the
     * carried item against the boy's current frame.
     */
    private void drawItems() {
        try {
            for (byte index = 0; index < itemSprites.length; index++) {
                itemIndex = index;
                if (itemSprites[index] == null) continue;
                if (itemSprites[index].isOnScreen()) {
                    itemSprites[index].setPosition(itemData[itemIndex][0], itemData[itemIndex][1]);
                    // A pickup needs a lying item ([2] is 1) within 24 pixels horizontally and the
                    // boy's y between the item's y - 30 and y - 16.
                    if (heldItem != itemIndex && itemData[itemIndex][2] == 1
                            && posX >= itemData[itemIndex][0] - 24 && posX <= itemData[itemIndex][0] + 24
                            && posY + 30 >= itemData[itemIndex][1] && posY + 32 <= itemData[itemIndex][1] + 16) {
                        // Picking up moves the sprite from the ground list to the depth-sorted
                        // list with frame 1.
                        if (!carrying) {
                            carrying = true;
                            heldItem = itemIndex;
                            itemData[itemIndex][2] = 0;
                            mainSprites.addSprite(itemSprites[index]);
                            overlaySprites.removeItem(itemSprites[index]);
                            itemSprites[index].setFrame(1);
                        } else if (heldItem != itemIndex) {
                            itemSprites[heldItem].setOnScreen(true);
                            itemSprites[heldItem].setFrame(0);
                            mainSprites.removeItem(itemSprites[heldItem]);
                            overlaySprites.addSprite(itemSprites[heldItem]);
                            itemData[heldItem][0] = facing == 0 ? posX - 30 : posX + 30;
                            itemData[heldItem][1] = posY + 20;
                            itemData[heldItem][2] = 1;
                            heldItem = itemIndex;
                            itemSprites[heldItem].setFrame(1);
                            mainSprites.addSprite(itemSprites[heldItem]);
                            overlaySprites.removeItem(itemSprites[heldItem]);
                        }
                    }
                }
            }
            // The carried item mirrors with the boy and takes an offset and frame from the tables
            // for his frame: facing 0 (dir 1), in frame 2 at (40, 20), it goes to (52, 33) with
            // frame 3. Frame 6 hides it.
            if (carrying) {
                if (facing == 0) {
                    itemSprites[heldItem].useDirectDraw = 0;
                } else {
                    itemSprites[heldItem].useDirectDraw = 1;
                }
                if (itemSprites[heldItem].getFrame() != 0) {
                    int dir = -1;
                    if (itemSprites[heldItem].useDirectDraw == 0) {
                        dir = 1;
                    }
                    switch (boySprite.getFrame()) {
                        case 0:
                            itemSprites[heldItem].setPosition(posX + dir * itemDx[0], posY + itemDy[0]);
                            itemSprites[heldItem].setFrame(itemFrames[0]);
                            return;
                        case 1:
                            itemSprites[heldItem].setPosition(posX + dir * itemDx[1], posY + itemDy[1]);
                            itemSprites[heldItem].setFrame(itemFrames[1]);
                            return;
                        case 2:
                            itemSprites[heldItem].setPosition(posX + dir * itemDx[2], posY + itemDy[2]);
                            itemSprites[heldItem].setFrame(itemFrames[2]);
                            return;
                        case 3:
                            itemSprites[heldItem].setPosition(posX + dir * itemDx[3], posY + itemDy[3]);
                            itemSprites[heldItem].setFrame(itemFrames[3]);
                            return;
                        case 4:
                            itemSprites[heldItem].setPosition(posX + dir * itemDx[4], posY + itemDy[4]);
                            itemSprites[heldItem].setFrame(itemFrames[4]);
                            return;
                        case 5:
                            itemSprites[heldItem].setPosition(posX + dir * itemDx[5], posY + itemDy[5]);
                            itemSprites[heldItem].setFrame(itemFrames[5]);
                            return;
                        case 6:
                            itemSprites[heldItem].setOnScreen(false);
                            return;
                        default:
                            return;
                    }
                }
            }
        } catch (Exception ex) {
            logError("drawItems() err: " + ex);
        }
    }

    /**
     * Food rows are [0] x, [1] y, [2] meter value, [3] 1 while uneaten, [5] image type. A package
     * is taken only when the meter is above 0 and the boy is within 24 pixels horizontally with
     * his y between its y - 32 and y - 16; it lowers foodEaten by [2], not below 0, and its sprite
     * slot becomes null.
     */
    private void collectFood() {
        try {
            for (byte index = 0; index < foodData.length; index++) {
                if (foodSprites[index] == null) continue;
                if (foodSprites[index].isOnScreen()) {
                    foodSprites[index].setPosition(foodData[index][0], foodData[index][1]);
                    if (foodData[index][3] == 1 && foodEaten != 0) {
                        if (posX >= foodData[index][0] - 24 && posX <= foodData[index][0] + 24
                                && posY + 32 >= foodData[index][1] && posY + 32 <= foodData[index][1] + 16) {
                            foodEaten -= foodData[index][2];
                            if (foodEaten < 0) {
                                foodEaten = 0;
                            }
                            foodData[index][3] = 0;
                            overlaySprites.removeItem(foodSprites[index]);
                            foodSprites[index] = null;
                            redrawBar = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("drawFoods err: " + ex);
        }
    }

    /**
     * Ends the running game: reset clears progress and state 3 reloads the title screen.
     */
    public void pause() {
        suspended = true;
        paused = true;
        reset();
        state = STATE_GAME_OVER;
}

/**
 * Restores new-game values for score, lives, the meter, scrolling, facing and stage, and drops the
 * girl; level data, sprites and state are left to the caller and to loadLevel.
 */
void reset() {
    // Gameplay state initialization
    levelsDone = 0;
    score = 0;
    foodEaten = 0;
    foodGoal = 20;
    lives = 2;
    heldItem = -1;
    frame = 0;
    lastKey = 0;
    itemIndex = 0;
    scrollX = 0;
    scrollY = 0;
    facing = 0;
    prevFacing = 1;
    heldListIndex = -1;
    scrollStep = 1;
    scrollAxis = 0;
    girlState = 0;
    stage = 1;
    gameOver = false;
    girl = null;
    score = 0;
    suspended = false;
    paused = false;
    redrawBar = true;
    redrawHud = true;
    girl = null;
}

    /**
     * Picks the enemies whose x falls in the given 160-pixel section (x 0..159 is stage 1,
     * 160..319 stage 2) and shifts them by the current scroll into view coordinates. Only
     * result[0] is filled, and count, taken from stageData, is expected to equal the number of
     * matching rows.
     */
    private int[][][] filterStage(int stageNumber, int[][] entries, int count, int width) {
        int[][][] result = new int[2][count][];
        int index = 0;
        for (byte b = 0; b < entries.length; b++) {
            if (entries[b][0] / 160 + 1 == stageNumber) {
                // The rows are the same arrays held by entries (levelEnemies), so subtracting the
                // scroll offsets here changes levelEnemies too, and calling this again shifts them
                // again.
                result[0][index] = entries[b];
                result[0][index][0] -= scrollX;
                result[0][index][1] -= scrollY;
                index++;
            }
        }
        return result;
    }

    /**
     * Replaces the enemy arrays for one stage. Enemies of one type share one Image loaded once per
     * call; each sprite starts facing 1 and joins mainSprites. enemyTimes starts at 0, so every
     * enemy may act on its first tick.
     */
    private void loadEnemies(int stageNumber) {
        try {
            loading = true;
            enemyData = filterStage(stageNumber, levelEnemies, stageData[stageNumber - 1][0], 2)[0];
            enemyTimes = new long[enemyData.length];
            enemySprites = new Sprite[enemyData.length];
            Image[] enemyImages = new Image[resourcePaths[2].length];
            byte[] types = new byte[enemyData.length];
            for (byte index = 0; index < enemyData.length; index++) {
                types[index] = (byte) enemyData[index][11];
                if (enemyImages[types[index]] == null) {
                    enemyImages[types[index]] = Image.createImage(resourcePaths[2][types[index]]);
                }
                enemySprites[index] = new Sprite(enemyImages[types[index]], frameCounts[2]);
                enemySprites[index].setPosition(enemyData[index][0], enemyData[index][1]);
                enemySprites[index].useDirectDraw = 1;
                mainSprites.addSprite(enemySprites[index]);
                enemySprites[index].setOnScreen(true);
            }
            loading = false;
        } catch (Exception ex) {
            System.out.println("initStage err: " + ex);
        }
    }

    /**
     * facing 0 is right and 1 is left, as moveBoy's right keys pass 0; the same value mirrors the
     * boy sprite.
     */
    private void setDirection(byte direction) {
        if (facing != direction) {
            facing = direction;
            boySprite.useDirectDraw = direction;
        }
    }

    /**
     * Recentres the view after a turn: facing 0 it scrolls forward while the boy is right of x 52
     * and scrollX is at most 16; facing 1 it scrolls back while he is left of x 50 and scrollX is
     * not 0. From posX 58 facing 0 that is three steps, ending at 52. scrolling stays set while
     * steps happen, so updateGame calls this again the next tick.
     */
    private void doScroll() {
        try {
            switch (facing) {
                case 0:
                    if (102 - posX < 50 && canScroll(2)) {
                        scrollAxis = 0;
                        scrollStep = -2;
                        posX -= 2;
                        scrollX += 2;
                        scrollView();
                        scrolling = true;
                    } else {
                        scrolling = false;
                    }
                    break;
                case 1:
                    if (posX < 50 && canScroll(0)) {
                        scrollAxis = 0;
                        scrollStep = 2;
                        posX += 2;
                        scrollX -= 2;
                        scrollView();
                        scrolling = true;
                    } else {
                        scrolling = false;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            logError("doScroll err: " + ex);
        }
    }

    /**
     * Gives 100 points for each food package still on screen; eaten ones are null and skipped.
     */
    private int packageBonus() {
        int total = 0;
        try {
            for (byte index = 0; index < foodData.length; index++) {
                if (foodSprites[index] == null) continue;
                if (foodSprites[index].isOnScreen()) {
                    total += 100;
                }
            }
            return total;
        } catch (Exception ex) {
            logError("hPackLeft err: " + ex);
        }
        return total;
    }

    private void logError(String message) {
        System.out.println(message);
    }

    /**
     * Drops the previous level's lists, data, sprites and map so their memory can be reclaimed
     * before the next map loads; levelEnemies and stageData stay until loadLevel replaces them.
     * Nothing may draw or step the game until loadLevel rebuilds these.
     */
    private void releaseResources() {
        mainSprites = null;
        overlaySprites = null;
        foodData = null;
        itemData = null;
        enemyData = null;
        foodSprites = null;
        itemSprites = null;
        enemySprites = null;
        tileMap = null;
        enemyTimes = null;
    }

    /**
     * Keeps what one read call returns into a 1024-byte buffer, so at most 1024 bytes of the
     * resource are used; any failure, including a missing resource, returns null.
     */
    public Sound loadSound(String path) {
        Sound sound = null;
        try {
            byte[] data = new byte[1024];
            InputStream in = getClass().getResourceAsStream(path);
            in.read(data);
            in.close();
            sound = new Sound(data, 1);
            sound.init(data, 1);
        } catch (Exception ex) {
            System.out.println("initSound err: " + ex);
        }
        return sound;
    }

    /**
     * When the canvas is hidden mid-game it pauses and suspends play and blocks keys through
     * loading until showNotify; if already paused it only sets pendingPause. Walking stops so the
     * boy does not keep moving on return.
     */
    protected void hideNotify() {
        if (started && !gameOver) {
            loading = true;
            if (!paused) {
                paused = true;
                needRedraw = true;
                suspended = true;
                pendingPause = false;
            } else {
                pendingPause = true;
            }
            if (moving) {
                moving = false;
            }
        }
    }

    protected void showNotify() {
        loading = false;
    }

    // Title screen: background swings back and forth, splash and logo alternate
    private void drawBackground() {
        // bgScroll runs 0, -8, ..., -88 and back to 0 in steps of 8, turning once it passes -80 or
        // reaches 0.
        if (bgScroll < -80) {
            bgSpeed = 8;
        }
        if (bgScroll >= 0) {
            bgSpeed = -8;
        }
        bgScroll += bgSpeed;
        tileMap.drawScrolled(backGraphics, bgScroll, 0);
        // Splash and logo alternate every 50 calls; at the pacing of state 4, more than 300 ms per
        // call, that is over 15 seconds each.
        if (++frameCounter % 100 < 50) {
            backGraphics.drawImage(splashImage, 2, 10, Graphics.TOP | Graphics.LEFT);
        } else {
            backGraphics.drawImage(logoImage, 12, 10, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The girl goes in the ground list at goalX, goalY with frame 0; paint switches her to frame 1
     * when the boy reaches her.
     */
    private void spawnGirl() {
        girl = new Sprite("/images/girl.png", 2);
        girl.setPosition(goalX, goalY);
        overlaySprites.addSprite(girl);
        girl.setFrame(0);
        girl.setOnScreen(true);
    }

    /**
     * Builds a level from the loader: fresh draw lists with the boy first, new-game values for
     * most fields but not score or levelsDone, and lives restored only on the first level. Food
     * and item sprites share one Image per type and start in the ground list.
     */
    private void loadLevel(byte levelIndex, LevelLoader level) {
        try {
            loading = true;
            overlaySprites = new RenderList();
            mainSprites = new RenderList();
            foodGoal = 20;
            boySprite.setOnScreen(true);
            boySprite.setFrame(0);
            mainSprites.addSprite(boySprite);
            carrying = false;
            enemiesCleared = false;
            if (levelIndex == 0) {
                lives = 2;
            }
            heldItem = -1;
            frame = 0;
            foodEaten = 0;
            lastKey = 0;
            itemIndex = 0;
            scrollX = 0;
            scrollY = 0;
            facing = 0;
            prevFacing = 1;
            heldListIndex = -1;
            scrollStep = 1;
            scrollAxis = 0;
            girlState = 0;
            stage = 1;
            suspended = false;
            paused = false;
            redrawBar = true;
            redrawHud = true;
            // Positions are kept even because movement steps are 2 pixels
            posX = level.startX;
            // A start x of 37 becomes 38.
            if (posX % 2 == 1) {
                posX++;
            }
            posY = level.startY;
            if (posY % 2 == 1) {
                posY++;
            }
            boySprite.setPosition(posX, posY);
            boySprite.useDirectDraw = 0;
            lastMoveTime = 0L;
            stageData = level.sectionCounts;
            foodData = level.foods;
            Image[] foodImages = new Image[resourcePaths[0].length];
            byte[] foodTypes = new byte[foodData.length];
            foodSprites = new Sprite[foodData.length];
            for (byte index = 0; index < foodData.length; index++) {
                foodTypes[index] = (byte) foodData[index][5];
                if (foodImages[foodTypes[index]] == null) {
                    foodImages[foodTypes[index]] = Image.createImage(resourcePaths[0][foodTypes[index]]);
                }
                foodSprites[index] = new Sprite(foodImages[foodTypes[index]], frameCounts[0]);
                foodSprites[index].setPosition(foodData[index][0], foodData[index][1]);
                overlaySprites.addSprite(foodSprites[index]);
            }
            itemData = level.items;
            Image[] itemImages = new Image[resourcePaths[1].length];
            byte[] itemTypes = new byte[itemData.length];
            itemSprites = new Sprite[itemData.length];
            for (byte index = 0; index < itemData.length; index++) {
                itemTypes[index] = (byte) itemData[index][5];
                if (itemImages[itemTypes[index]] == null) {
                    itemImages[itemTypes[index]] = Image.createImage(resourcePaths[1][itemTypes[index]]);
                }
                itemSprites[index] = new Sprite(itemImages[itemTypes[index]], frameCounts[1]);
                itemSprites[index].setPosition(itemData[index][0], itemData[index][1]);
                overlaySprites.addSprite(itemSprites[index]);
            }
            levelEnemies = level.enemies;
            // The girl's x is reset for the third level, whose data the rescue scene uses.
            if (levelIndex == 2) {
                goalX = 200;
            }
            loading = false;
        } catch (Exception ex) {
            System.out.println("initLevel err: " + ex);
        }
    }

    // Enemy health: 0 starts the dying frame, -1 removes it and scores, -2 means gone
    private boolean killEnemy(int[] enemy, int index) {
        // Returns true on the dying and removal steps so the enemy neither attacks nor moves.
        if (enemy[3] == 0) {
            enemySprites[index].setFrame(6);
            enemy[3] = -1;
            return true;
        }
        if (enemy[3] == -1) {
            if (enemySprites[index] != null) {
                mainSprites.removeItem(enemySprites[index]);
                enemySprites[index] = null;
            }
            redrawHud = true;
            enemy[3] = -2;
            // Kill score is [9] * [4] * [12] / 100 plus a bonus: 50 bare-handed, or 5, 25 or 10
            // for item type 0, 1 or 2. With 10, 300 and 5 that is 150 + 50 = 200 bare-handed.
            score += enemy[9] * enemy[4] * enemy[12] / 100;
            if (carrying) {
                switch (itemData[heldItem][5]) {
                    case 0:
                        score += 5;
                        break;
                    case 1:
                        score += 25;
                        break;
                    case 2:
                        score += 10;
                        break;
                    default:
                        break;
                }
            } else {
                score += 50;
            }
            return true;
        }
        return false;
    }

    /**
     * Each call sets the boy sprite's position; it does nothing while frame 5 shows or lives are
     * below 0.
     */
    private void moveBoy() {
        try {
            if (boySprite.getFrame() == 5 || lives < 0) {
                return;
            }
            // An attack lasts one tick: the first tick shows frame 3 or 4, picked by the clock's
            // parity, and checks hits only if more than 130 ms have passed; the next tick returns
            // to frame 0 and ends it.
            if (attacking) {
                if (frame != 3 && frame != 4) {
                    frame = Math.abs((int) System.currentTimeMillis()) % 2 + 3;
                    if (System.currentTimeMillis() - lastEnemyTime > 130L) {
                        // Only the first enemy damaged counts: setting index to the length ends
                        // the loop.
                        for (int index = 0; index < enemyData.length; index++) {
                            if (enemyData[index][3] > 0 && enemySprites[index].getFrame() != 5
                                    && damageEnemy(enemyData[index], index)) {
                                // The attack sound also needs getState() to be non-zero.
                                if (attackSound.getState() != 0 && fightScreen.settingFlags[0]) {
                                    attackSound.play(1);
                                }
                                index = enemyData.length;
                            }
                        }
                        lastEnemyTime = System.currentTimeMillis();
                    }
                } else {
                    frame = 0;
                    attacking = false;
                }
                boySprite.setFrame(frame);
                return;
            }
            // Walking steps are more than 114 ms apart. Right stops at x 100, left at 0, up at y
            // 8, and down at world y 62.
            if (moving && System.currentTimeMillis() - lastMoveTime > 114L) {
                prevFacing = facing;
                switch (lastKey) {
                    case -62:
                    case -4:
                    case KEY_NUM6:
                        setDirection((byte) 0);
                        if (++frame >= boyFrames.length) {
                            frame = 0;
                        }
                        if (posX < 100) {
                            posX += 2;
                        }
                        break;
                    case -61:
                    case -3:
                    case KEY_NUM4:
                        setDirection((byte) 1);
                        if (--frame < 0) {
                            frame = boyFrames.length - 1;
                        }
                        if (posX >= 2) {
                            posX -= 2;
                        }
                        break;
                    case -60:
                    case -2:
                    case KEY_NUM8:
                        if (++frame >= boyFrames.length) {
                            frame = 0;
                        }
                        // Down stops at world y 62: y 48 plus the largest scrollY, 14.
                        if (posY + scrollY < 62) {
                            posY += 2;
                        }
                        break;
                    case -59:
                    case -1:
                    case KEY_NUM2:
                        if (--frame < 0) {
                            frame = boyFrames.length - 1;
                        }
                        if (posY >= 10) {
                            posY -= 2;
                        }
                        break;
                    default:
                        break;
                }
                // The boy walks freely between x 44 and 62; past 62 the view scrolls instead while
                // scrollX + 4 is below 818 and scrollX is within stage * 160 - 102 - the boy's
                // width. For stage 2 and a 20-pixel sprite that bound is 198. Once a bound is
                // reached he can walk on to x 100.
                if (posX > 62) {
                    if (girlState == GIRL_WAITING) {
                        girlState = GIRL_FOUND;
                        redrawHud = true;
                        needRedraw = true;
                    }
                    if (state != STATE_GAME_WON && scrollX <= stage * 160 - 102 - boySprite.getWidth() && scrollX + 4 < 818) {
                        scrollX += 2;
                        scrollStep = -2;
                        scrollAxis = 0;
                        scrollView();
                        posX = 62;
                    }
                } else if (posX < 44 && scrollX != 0) {
                    scrollX -= 2;
                    scrollStep = 2;
                    scrollAxis = 0;
                    scrollView();
                    posX = 44;
                }
                // Vertically the boy stays between y 12 and 48 while scrollY can still move, and
                // scrollY takes up to 14 pixels.
                if (posY > 48) {
                    if (scrollY <= 12) {
                        scrollY += 2;
                        scrollStep = -2;
                        scrollAxis = 1;
                        scrollView();
                        posY = 48;
                    }
                } else if (posY < 12 && scrollY != 0) {
                    scrollY -= 2;
                    scrollStep = 2;
                    scrollAxis = 1;
                    scrollView();
                    posY = 12;
                }
                boySprite.setFrame(boyFrames[frame]);
                lastMoveTime = System.currentTimeMillis();
            }
            boySprite.setPosition(posX, posY);
        } catch (Exception ex) {
            logError("boyMove err: " + ex);
        }
    }

    /**
     * Keys are dropped during startup, loading and waiting, and for 3 seconds after the game ends;
     * the first later key clears gameOver, which lets runStateMachine leave the lost state.
     */
    protected void keyPressed(int key) {
        try {
            if (waiting || state == -2 || loading) {
                return;
            }
            if (gameOver) {
                if (System.currentTimeMillis() - stateTime <= 3000L) {
                    return;
                }
                gameOver = false;
            }
            // KEY_NUM0 toggles pause once the game has started.
            if (key == KEY_NUM0 && started) {
                // Unpausing also flips suspended, which drawHud set when it showed the pause
                // image.
                if (paused) {
                    suspended = !suspended;
                }
                paused = !paused;
                redrawHud = true;
                if (paused) {
                    needRedraw = true;
                    pendingPause = true;
                } else {
                    pendingPause = false;
                }
            }
            // Key -7 suspends play and returns to the owner's main menu.
            if (key == -7) {
                suspended = true;
                redrawHud = true;
                redrawBar = true;
                fightScreen.showMainMenu();
                return;
            }
            // The first key after the title appears sets started, which state 4 waits for.
            if (!started) {
                started = true;
            }
            // Movement and attacks are ignored during stage changes, walk-backs and while
            // suspended, except in the rescue state.
            if ((enemiesCleared || suspended || returning) && state != LEVEL_COMPLETE) {
                return;
            }
            // KEY_NUM5, -5 and -6 attack; any other key becomes the move direction.
            if (key != KEY_NUM5 && key != -5 && key != -6) {
                lastKey = key;
                moving = true;
            } else {
                if (girlState == GIRL_FOUND) {
                    redrawHud = true;
                    girlState = 0;
                }
                attacking = true;
                moving = false;
            }
        } catch (Exception ex) {
            System.out.println("keyp ex:" + ex);
        }
    }

    // Bubble-sorts the sprites by depth; a carried item is kept right after the boy
    private void sortSprites() {
        try {
            if (mainSprites.size() <= 1) {
                return;
            }
            // The carried item is taken out first and put back right after the boy, so it draws
            // over him whatever its depth.
            if (heldItem != -1) {
                if (mainSprites.size() <= 2) {
                    return;
                }
                heldListIndex = mainSprites.indexOf(itemSprites[heldItem]);
                savedSprite = mainSprites.getItem(heldListIndex);
                mainSprites.removeItemAt(heldListIndex);
            }
            sorted = false;
            while (!sorted) {
                sorted = true;
                for (int index = 0; index < mainSprites.size() - 1; index++) {
                    // A swap inserts the later sprite before the earlier one and deletes the old
                    // copy two places on; passes repeat until one makes no swap, leaving getDepth
                    // in ascending order.
                    if (((Sprite) mainSprites.getItem(index)).getDepth() > ((Sprite) mainSprites.getItem(index + 1)).getDepth()) {
                        mainSprites.insertObject(mainSprites.getItem(index + 1), index);
                        mainSprites.removeItemAt(index + 2);
                        sorted = false;
                    }
                }
            }
            if (heldItem != -1) {
                for (byte index = 0; index < mainSprites.size(); index++) {
                    if (mainSprites.getItem(index) == boySprite) {
                        heldListIndex = index + 1;
                        mainSprites.insertObject(savedSprite, heldListIndex);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            logError("sortGom err: " + ex);
        }
    }

    /**
     * Order matters: items and food update positions and pickups before sorting, the map is drawn
     * at minus the scroll, ground objects come next and characters last, on top.
     */
    private void drawScene() {
        try {
            drawItems();
            collectFood();
            sortSprites();
            tileMap.drawScrolled(backGraphics, -scrollX, -scrollY);
            overlaySprites.drawAll(backGraphics, 0, 0);
            mainSprites.drawAll(backGraphics, 0, 0);
        } catch (Exception ex) {
            logError("draw err: " + ex);
        }
    }

    /**
     * Frame 5 is the pose that freezes moveBoy; 6 is used once the game is over.
     */
    private void setBoySprite() {
        if (gameOver) {
            boySprite.setFrame(6);
        } else {
            boySprite.setFrame(5);
        }
    }

    /**
     * Wind-up step 3 or 4 from the clock's parity; on the enemy's next act in reach, tryMoveEnemy
     * sees it and calls hitBoy.
     */
    private void randomAttack(int[] enemy, int index) {
        enemy[2] = (int) (3L + System.currentTimeMillis() % 2L);
        enemySprites[index].setFrame(enemy[2]);
    }

    /**
     * Every call resets the enemy to step 0; damage applies only in the play state, so a wind-up
     * that lands on the rescue or lost screens does nothing.
     */
    private void hitBoy(int[] enemy, int index) {
        try {
            enemy[2] = 0;
            enemySprites[index].setFrame(enemy[2]);
            if (state != STATE_READY) {
                return;
            }
            boySprite.setFrame(0);
            // Damage fills foodEaten towards foodGoal. With foodGoal 20, foodEaten 18 and
            // enemy[12] at 5, the meter reaches 23 and a life is lost. When lives drops below 0,
            // the state becomes STATE_GAME_LOST.
            foodEaten += enemy[12];
            if (fightScreen.settingFlags[2]) {
                fightScreen.vibrate(100L);
            }
            // Losing a life empties the meter; losing the last one plays the game-over sound and
            // switches to STATE_GAME_LOST, with stateTime starting the 3-second key lock.
            if (foodEaten > foodGoal) {
                if (--lives >= 0) {
                    foodEaten = 0;
                    if (fightScreen.settingFlags[0]) {
                        diedSound.play(1);
                    }
                    redrawBar = true;
                    redrawHud = true;
                    if (fightScreen.settingFlags[2]) {
                        fightScreen.vibrate(500L);
                    }
                } else {
                    if (fightScreen.settingFlags[0]) {
                        overSound.play(1);
                    }
                    gameOver = true;
                    needRedraw = true;
                    stateTime = System.currentTimeMillis();
                    levelsDone = 0;
                    attacking = false;
                    moving = false;
                    state = STATE_GAME_LOST;
                }
            }
        } catch (Exception ex) {
            System.out.println("hitBoy err: " + ex);
        }
    }
}
