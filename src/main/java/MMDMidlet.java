/*
 * Runs a side-scrolling platform game as a MIDlet. The constructor reads motion and attack tables,
 * and one game thread started by startApp loads sprites and palettes. That thread then loops,
 * taking at least 50 ms per frame, and acts on the canvas state: menu, play, level complete, game
 * over, ending or about pages. During play, runGameFrame calls updateGame, which moves the player,
 * resolves contacts with tiles, pickups, shots and enemies, and advances enemies, the boss and
 * loose objects; everything is then drawn through the shared TiledBackground. Entities and objects
 * live in parallel fixed-size arrays indexed by slot, and progress and the high score persist in
 * two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class MMDMidlet extends MIDlet implements Runnable {
    /**
     * Packed map data for every stage, read from the "/tm" resource on the first loadLevel and
     * kept for later levels; each stage block begins with its length in bytes, which loadLevel
     * halves to skip whole blocks.
     */
    private short[] tileMapData = null;
    /**
     * Object placement data for every stage, read once from "/mm" and walked the same way as the
     * tile data; within one stage it is a list of typed events ended by type 9999.
     */
    private short[] mapObjectData = null;
    /**
     * Set by startLevel and cleared on game over or after the last level; the menu can reach entry
     * 0 (resume) only while it is true.
     */
    private boolean canResume;
    private int savedScore;
    private byte savedLives;
    private byte savedLevel;
    /**
     * True when record store "L" holds a usable save; the menu skips entry 2 (continue) while it
     * is false.
     */
    private boolean hasSavedGame;
    public boolean newHighScore;
    /**
     * Canvas state that menu entry 0 returns to: 6 while a level is being played, 7 once its bonus
     * screen has been reached.
     */
    private int resumeState;
    /**
     * Collision boxes as offsets and sizes from a sprite's top-left corner. Rows 0–3, 5 and 6 are
     * indexed by entity kind, row 4 serves shots, rows 7 and 8 small and big coins, and row 9
     * sparks and health pickups.
     */
    private static final byte[] boxLeft = {17, 3, 4, 1, 1, 0, 0, 0, 0, 4};
    private static final byte[] boxTop = {13, 4, 4, 0, 1, 0, 0, 0, 0, 4};
    private static final byte[] boxWidth = {29, 20, 18, 24, 14, 23, 23, 29, 29, 8};
    private static final byte[] boxHeight = {34, 19, 10, 24, 14, 22, 19, 19, 19, 8};
    /**
     * Sprite number of frame 0 for each entity kind; the image drawn for an entity is
     * frameBase[kind] plus its entityFrame, and frameWidth and frameHeight give that kind's sprite
     * size.
     */
    private static final byte[] frameBase = {79, 23, 28, 35, 37, 44, 54, 57, 57, 76};
    private static final byte[] frameWidth = {50, 26, 26, 25, 16, 23, 23, 29, 29, 16};
    private static final byte[] frameHeight = {47, 23, 19, 24, 16, 22, 19, 24, 24, 16};
    /**
     * Per-kind frame tables with four entries, so only kinds 0–3 index them; a turn frame of -1
     * makes turnEntity flip the entity at once with no turning pause.
     */
    private static final byte[] turnFrames = {-1, 3, 4, -1};
    private static final byte[] idleFrames = {0, 1, 1, 0};
    private static final byte[] attackFrames = {1, 4, 5, 1};
    /**
     * Maps an entity type (0–10) to the kind whose frames, sizes and hit box it shares; types 3, 4
     * and 5, for example, all use kind 3.
     */
    private static final byte[] typeToKind = {1, 1, 1, 3, 3, 3, 2, 2, 0, 5, 6};
    /**
     * Base points for killing an entity of types 0–7, multiplied by the combo count at the moment
     * of the kill.
     */
    private static final short[] killScores = {75, 75, 50, 100, 100, 200, 100, 100};
    /**
     * Frame pattern the extra-life pickup (type 10) steps through, one entry per update, wrapping
     * after the twelfth.
     */
    private static final byte[] cycleFrames = {0, 1, 2, 2, 0, 1, 2, 2, 2, 2, 2, 2};
    /**
     * Incremented once per loop pass in every state, so its parity alternates drawing and timing
     * decisions between frames.
     */
    public int frameCounter = 0;
    /**
     * Advances only on frames where entities and objects actually moved, giving coin blinking a
     * phase that pauses during hit-stop.
     */
    public int gameTicks;
    private byte[] imageBuffer;
    /**
     * Play-clock accumulator: each play frame adds 50, the loop's frame length in milliseconds,
     * and every full 1000 takes one second off timeLeft.
     */
    private int millisCounter;
    private Thread play;
    private boolean quit_game = false;
    private Random random;
    private TiledBackground map = null;
    private GameCanvas canvas;
    /**
     * Distance a mover covers while braking from each speed; filled in the constructor and used so
     * shuttles and patrols begin slowing exactly that far before their end point.
     */
    private short[] brakeDistance = new short[11];
    private byte[] levelEndAnim;
    private short[] coinSpeed;
    private short[] bigCoinSpeed;
    private short[] fallSeq;
    private short[] jumpSeq;
    private short[] bounceJumpSeq;
    private short[] bounceFallSeq;
    /**
     * Maps level number 0–6 to the stage block read from the map and object data.
     */
    private static final byte[] stageDataIndex = {5, 3, 6, 4, 2, 0, 1};
    private boolean playerDead;
    private short cam_xPos;
    private short cam_yPos;
    /**
     * Right and bottom edges of the 176×208 view, refreshed together with cam_xPos and cam_yPos
     * and used for culling.
     */
    private short cam_xPos_r;
    private short cam_yPos_b;
    private short levelWidthInPixels;
    private short levelHeightInPixels;
    private boolean hasSpawned;
    private short playerStartX;
    private short playerStartY;
    private boolean playerStartDir;
    private short levelTimeLimit;
    public boolean showStageBanner;
    private int stageBannerY;
    private boolean levelStartSlide;
    private int slideWaitTimer;
    private int slideState;
    private int slideX;
    public boolean levelTimeUp;
    public int timeUpY;
    private int levelEndTimer;
    private int levelEndAnimPos;
    public byte currentLevel;
    public byte lives;
    private int livesFlashTimer;
    private int livesFlashDigit;
    /**
     * Player health from 0 to 9; three points fill one heart in the HUD and the time-up penalty of
     * 9 empties any amount.
     */
    private byte health;
    private byte healthBlinkTimer;
    public int score;
    public int coins;
    private int coinsFlashTimer;
    private int coinsFlashDigit;
    public short timeLeft;
    private short timeFlashTimer;
    private short dustX;
    private short dustY;
    private int dustDelayLeft;
    private int dustDelayRight;
    private int dustFrameLeft;
    private int dustFrameRight;
    private boolean skidding;
    private int skidX;
    private int skidY;
    private int skidFrame;
    private boolean skidRight;
    private int skidBlink;
    public short playerX;
    public short playerY;
    /**
     * Lets striking shots raise attackLevel only once per chain: set on the first shot, cleared
     * when an enemy is struck or the combo ends.
     */
    private boolean projectileComboCounted;
    /**
     * Index of the last enemy struck, so repeated hits on the same non-boss enemy do not raise
     * attackLevel; -1 when none.
     */
    private int lastHitEnemy;
    /**
     * Entity index of the lit checkpoint, or -1; resetPlayer respawns the player beside it.
     */
    private byte checkpoint;
    private boolean checkpointFacingRight;
    private boolean playerHurt;
    private byte hurtTimer;
    private boolean hurtWhileFalling;
    private short comboCount;
    private short finalCombo;
    public int bestCombo;
    private boolean comboDisplayActive;
    private boolean comboDisplayLeaving;
    private int comboDisplayX;
    private int comboDisplayValue;
    private int comboDisplayTimer;
    /**
     * Attack strength from 0 to 10 built up during a combo; it picks the attack sequence and the
     * damage of the next hit.
     */
    private short attackLevel;
    /**
     * Direction of the current strike as chosen in checkCollisions: 0 diagonal, 1 sideways, 2
     * downward, -1 none.
     */
    private byte attackDirection;
    /**
     * Start offset in attackData of each of the eleven attack sequences, one per attack level.
     */
    private short[] comboPtrs;
    /**
     * attackActive stays true while the attack sequence plays; attackLocked only until the
     * sequence releases the player, and while it is set the player and world are frozen.
     */
    private boolean attackActive;
    private boolean attackLocked;
    private boolean attackFacingRight;
    private int attackLevelUsed;
    private boolean attackFlash;
    private short attackEffectX;
    private short attackEffectY;
    private short attackSeqPos;
    private byte attackEffectFrame;
    private short playerVel_x;
    private short playerVel_y;
    private short accelDelay;
    private short brakeCounter;
    private short brakeThreshold;
    private short deathCounter;
    private byte crouchTimer;
    /**
     * Pixels still to fall through a one-way platform before ground checks apply again.
     */
    private byte dropThroughDistance;
    /**
     * Player sprite number: 0 idle, 5 braking, 6 crouching, 7–14 walking, 15–20 attack poses, 21
     * hurt, 22 falling dead, with other values set from the jump and end sequences.
     */
    private short playerFrame;
    private short jumpSeqPos;
    private short walkFrame;
    private boolean standing;
    private boolean facingRight;
    private boolean falling;
    private boolean jumping;
    private boolean walking;
    private boolean bounceJump;
    private boolean normalPalette;
    private boolean playerVulnerable;
    private boolean attackReady;
    /**
     * Frames of spawn or post-hit invulnerability left; the player sprite blinks while it runs.
     */
    private short invulnerableTimer;
    /**
     * Entity fields are parallel arrays indexed by entity slot; entityType -1 removes an entity
     * for good, while entityKind -1 hides it only until resetLevel derives the kind from the type
     * again.
     */
    private byte[] entityType;
    private byte[] entityKind;
    private byte[] entityFrame;
    private byte[] entityAnimStep;
    private byte[] entitySubFrameDelay;
    private byte[] entityHitDelay;
    private byte[] entityPalette;
    private byte[] entityHitFlashTimer;
    private byte[] entitySavedFrame;
    private byte[] entityChargeCount;
    private byte[] entityRestTimer;
    private short[] entityX;
    private short[] entityY;
    private short[] entityParam;
    private short[] entityHP;
    private short[] entityMin;
    private short[] entityMax;
    private short[] entityCounter;
    private byte[] entitySpeedLimit;
    private byte[] entitySpeed;
    private boolean[] entityFacingRight;
    private boolean[] entityActive;
    private boolean[] entityTurning;
    private boolean[] entityCharging;
    private boolean[] entityChargeFrame;
    /**
     * Number of entity slots in use; loadLevel fills slots in map order and the level data must
     * fit the 52 allocated.
     */
    private byte entityCount;
    private byte levelCoinCount;
    /**
     * Entity slot of the boss; loadLevel sets it to -1 before reading a stage and then to the slot
     * of its boss object.
     */
    private int bossIndex;
    private short bossHP;
    private boolean bossStartFacingRight;
    /**
     * Counts down 40 frames of explosions after the boss dies; its coin drop happens on the frame
     * the value is still 40.
     */
    private int bossExplodeTimer;
    private int bossCoinCount;
    private int bossChargeSpeed;
    private int bossScore;
    private boolean bossEnraged;
    private boolean bossActive;
    /**
     * Hit points per segment of the five-segment boss bar, rounded up from a fifth of the boss's
     * starting hit points.
     */
    private int bossHealthPerBar;
    private int bossPatternCount;
    private int bossPattern;
    private int bossStillTimer;
    private int bossStartDelay;
    private int bossShotsLeft;
    private int bossPatternRepeats;
    private int bossFireTimer;
    private short bossAimAngle;
    private int bossShotsPerVolley;
    private int bossLastX;
    private byte[] attackData;
    /**
     * A 16×16 table indexed by dy*16+dx giving the angle within one quadrant, read by
     * angleBetween.
     */
    private byte[] atanTable;
    /**
     * Half a turn (128 of 256 steps) of sine values; sinMul and cosMul fold the other half onto it
     * by negation.
     */
    private short[] sinTable;
    /**
     * Object slots share these arrays: 0–24 hold coins, 25–36 shots and 37–45 health sparks, and
     * objectState 0 marks a free slot.
     */
    private byte[] objectState;
    private byte[] objectFrame;
    // bounces left for coins and sparks, acceleration for shots
    private byte[] objectBounces;
    private short[] objectSpeed;
    private short[] objectHomingAngle;
    private short[] objectAngle;
    private short[] objectLife;
    private short[] objectVelX;
    private short[] objectVelY;
    /**
     * Object positions with 8 fractional bits; convert with toFixed and fromFixed.
     */
    private int[] objectX_fp;
    private int[] objectY_fp;
    private boolean[] objectIsBig;
    // level coin position; homing shots reuse these as turn delay and turn rate
    private short[] objectStartX;
    private short[] objectStartY;
    /**
     * Per level coin, whether it is big; copied into objectIsBig whenever resetLevel respawns the
     * coins.
     */
    private boolean[] coinIsBig;
    private int nextEffectSlot;
    private byte nextCoinSlot;
    private byte nextSparkSlot;
    private int nextShotSlot;
    /**
     * Next animation phase (0–3) given to a new coin, so neighbouring coins animate out of step.
     */
    private byte coinFrameSeed;
    private byte bigCoinFrameSeed;
    /**
     * Eight explosion effect slots; effectFrame -1 marks a free one.
     */
    private short[] effectX;
    private short[] effectY;
    private byte[] effectFrame;
    /**
     * Twenty stars for the game-over and ending screens; starSpeed picks one of five speed classes
     * in starFrameSteps and starMoveSteps.
     */
    private int[] starX;
    private int[] starY;
    private int[] starFrame;
    private int[] starFrameStep;
    private int[] starSpeed;
    private int[] starMoveStep;
    private static final int[] starFrameSteps = {2, 2, 2, 4, 4};
    private static final int[] starMoveSteps = {100, 150, 200, 250, 300};

    /**
     * Builds fixed tables, reads "/dat" in a fixed order (342 attack bytes, the end animation,
     * four motion sequences and two coin speed tables each preceded by an unsigned byte count, 256
     * atan bytes, 128 sine shorts), then indexes the attack sequences, allocates slot arrays,
     * creates the canvas and loads stored progress.
     */
    public MMDMidlet() {
        int distance = 0;
        // Entry s becomes s*(s+1): 0, 2, 6, 12 … 110. A mover drops one speed unit every other
        // frame, so braking from 3 covers 3+3+2+2+1+1 = 12 pixels, exactly brakeDistance[3].
        for (int speed = 0; speed < 11; speed++) {
            this.brakeDistance[speed] = (short) distance;
            distance += (speed + 1) * 2;
        }
        canResume = false;
        play = new Thread(this);
        random = new Random(System.currentTimeMillis());
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/dat"));
            stream.readFully(attackData = new byte[342]);
            stream.readFully(this.levelEndAnim = new byte[stream.readUnsignedByte()]);
            int fallCount = stream.readUnsignedByte();
            int fallPos = 0;
            fallSeq = new short[fallCount];
            // Each motion sequence is a count byte followed by that many big-endian shorts, so no
            // sequence can hold more than 255 entries.
            while (--fallCount >= 0) {
                fallSeq[fallPos++] = stream.readShort();
            }
            int jumpCount = stream.readUnsignedByte();
            int jumpPos = 0;
            jumpSeq = new short[jumpCount];
            while (--jumpCount >= 0) {
                jumpSeq[jumpPos++] = stream.readShort();
            }
            int bounceJumpCount = stream.readUnsignedByte();
            int bounceJumpPos = 0;
            bounceJumpSeq = new short[bounceJumpCount];
            while (--bounceJumpCount >= 0) {
                bounceJumpSeq[bounceJumpPos++] = stream.readShort();
            }
            int bounceFallCount = stream.readUnsignedByte();
            int bounceFallPos = 0;
            bounceFallSeq = new short[bounceFallCount];
            while (--bounceFallCount >= 0) {
                bounceFallSeq[bounceFallPos++] = stream.readShort();
            }
            int coinCount = stream.readUnsignedByte();
            int coinPos = 0;
            coinSpeed = new short[coinCount];
            while (--coinCount >= 0) {
                coinSpeed[coinPos++] = stream.readShort();
            }
            int bigCoinCount = stream.readUnsignedByte();
            int bigCoinPos = 0;
            bigCoinSpeed = new short[bigCoinCount];
            while (--bigCoinCount >= 0) {
                bigCoinSpeed[bigCoinPos++] = stream.readShort();
            }
            atanTable = new byte[256];
            stream.readFully(atanTable);
            sinTable = new short[128];
            for (int i = 0; i < 128; i++) {
                sinTable[i] = stream.readShort();
            }
            stream.close();
            // each attack sequence starts after a -120 marker
            comboPtrs = new short[11];
            int combo = -1;
            int offset = 0;
            // combo starts at -1 so the first marker fills slot 0; the scan stops once the
            // eleventh marker is found, and each pointer is set one past its marker.
            while (combo < 10) {
                if (attackData[offset] == -120) {
                    combo++;
                    comboPtrs[combo] = (short) (offset + 1);
                }
                offset++;
            }
        } catch (Exception e) {}
        allocateArrays();
        canvas = new GameCanvas(map, this);
        Display.getDisplay(this).setCurrent(canvas);
        initStars();
        hasSavedGame = loadSavedGame();
        loadHighScore();
        // Entry 2 is continue and entry 1 new game, so the cursor starts on continue whenever a
        // save exists.
        canvas.menuSelection = hasSavedGame ? 2 : 1;
    }

    public void startApp() throws MIDletStateChangeException {
        // Starts the game thread on the first call; pauseApp does nothing, so a later startApp
        // finds the thread alive and leaves it running.
        if (!play.isAlive()) {
            play.start();
        }
    }

    /**
     * Releases the canvas, tables and map buffers before notifyDestroyed; clearing canvas is what
     * makes the run loop return at its next null check.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        play = null;
        canvas.releaseResources();
        canvas = null;
        random = null;
        releaseArrays();
        releaseStars();
        map.releaseBuffers();
        for (int i = 0; i < 4; i++) {
            map.imagePalettes[i] = null;
        }
        map.imagePalettes = null;
        if (map.imageHeaders != null) {
            for (int i = 0; i < map.imageHeaders.length; i++) {
                map.imageHeaders[i] = null;
            }
            map.imageHeaders = null;
        }
        map.tileSheet = null;
        map.tileMap = null;
        map = null;
        comboPtrs = null;
        sinTable = null;
        attackData = null;
        atanTable = null;
        brakeDistance = null;
        this.levelEndAnim = null;
        coinSpeed = null;
        bigCoinSpeed = null;
        fallSeq = null;
        jumpSeq = null;
        bounceJumpSeq = null;
        bounceFallSeq = null;
        mapObjectData = null;
        tileMapData = null;
        imageBuffer = null;
        notifyDestroyed();
    }

    public void pauseApp() {}

    /**
     * Game thread: loads graphics, opens the menu, then runs one iteration per frame. Each pass
     * handles input and logic for the current canvas state, repaints states above 4, and yields
     * until 50 ms have passed since the pass began.
     */
    public void run() {
        loadResources();
        if (canResume) {
            canvas.menuSelection = 0;
        }
        canvas.setState(5);
        while (true) {
            long frameStart = System.currentTimeMillis();
            frameCounter++;
            // destroyApp clears canvas, so the loop ends here once the app has been destroyed.
            if (canvas == null) {
                return;
            }
            // States used here: 5 menu, 6 play, 7 level complete, 8 game over, 9 ending, 10 about
            // pages; 0 and the loading state 2 just wait.
            switch (canvas.state) {
                case 5:
                    {
                        // main menu
                        int selection = canvas.menuSelection;
                        // Key 13 moves up a menu entry, skipping entry 0 without a resumable game
                        // and entry 2 without a save, then wraps to 4. From entry 1 with nothing
                        // to resume: 0 is skipped, giving -1, which wraps to 4.
                        if (canvas.lastKey == 13) {
                            canvas.lastKey = 0;
                            if (--selection == 0 && !canResume) {
                                selection--;
                            }
                            if (selection == 2 && !hasSavedGame) {
                                selection--;
                            }
                            if (selection < 0) {
                                selection = 4;
                            }
                            canvas.menuSelection = selection;
                            break;
                        }
                        // Key 12 moves down: past 4 it wraps to 0 or, with nothing to resume, to
                        // 1; entry 2 is skipped without a save, so 1 goes straight to 3.
                        if (canvas.lastKey == 12) {
                            canvas.lastKey = 0;
                            if (++selection >= 5) {
                                selection = canResume ? 0 : 1;
                            }
                            if (selection == 2 && !hasSavedGame) {
                                selection++;
                            }
                            canvas.menuSelection = selection;
                            break;
                        }
                        if (canvas.selectPressed) {
                            canvas.selectPressed = false;
                            // Entries: 0 resume, 1 new game, 2 continue, 3 about pages, 4 quit.
                            switch (selection) {
                                case 0:
                                    canvas.setState(resumeState);
                                    break;
                                case 1:
                                    // loadLevel switches to the loading screen, decodes level 0
                                    // and places the player; startLevel then starts play in state
                                    // 6.
                                    currentLevel = 0;
                                    loadLevel();
                                    lives = 3;
                                    score = 0;
                                    startLevel();
                                    canvas.menuSelection = 0;
                                    break;
                                case 2:
                                    // The save records the last level completed, so play continues
                                    // with the next one; loadSavedGame is re-read first so the
                                    // values are current.
                                    hasSavedGame = loadSavedGame();
                                    currentLevel = (byte) (savedLevel + 1);
                                    loadLevel();
                                    lives = savedLives;
                                    score = savedScore;
                                    startLevel();
                                    canvas.menuSelection = 0;
                                    break;
                                case 3:
                                    canvas.setState(10);
                                    break;
                                case 4:
                                    quit_game = true;
                                    try {
                                        // destroyApp ends with notifyDestroyed itself; the thread
                                        // returns right after.
                                        destroyApp(true);
                                        notifyDestroyed();
                                    } catch (Exception e) {}
                                    return;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 6:
                    runGameFrame();
                    break;
                case 7:
                    {
                        // level complete
                        int x = 12;
                        int y = 15;
                        // Sprite 93+n draws digit n, as in the combo counter, so the screen shows
                        // the finished level's number, counted from 1.
                        map.drawSprite(x, y, 103, 1, 0);
                        x += 54;
                        map.drawSprite(x, y - 1, 93 + currentLevel + 1, 1, 0);
                        x += 14;
                        map.drawSprite(x, y, 137, 1, 0);
                        if (canvas.selectPressed) {
                            canvas.selectPressed = false;
                            // Index 6 is the last of the seven levels: resume and continue are
                            // cleared, the map is blanked and the ending screen (9) takes over.
                            if (currentLevel >= 6) {
                                canResume = false;
                                canvas.menuSelection = 1;
                                hasSavedGame = false;
                                clearMap(-1);
                                canvas.setState(9);
                                break;
                            }
                            // currentLevel must be raised before loadLevel, which indexes
                            // stageDataIndex with it.
                            currentLevel++;
                            loadLevel();
                            startLevel();
                        }
                        break;
                    }
                case 8:
                    {
                        // game over
                        scrollStars(1);
                        int x = 44;
                        int y = 25;
                        map.drawSprite(x, y, 138, 1, 0);
                        x += 47;
                        map.drawSprite(x, y, 139, 1, 0);
                        returnToMenuOnSelect();
                        break;
                    }
                case 9:
                    {
                        // game finished
                        scrollStars(-1);
                        int x = 22;
                        int y = 25;
                        map.drawSprite(x, y, 138, 1, 0);
                        x += 47;
                        map.drawSprite(x, y, 137, 1, 0);
                        returnToMenuOnSelect();
                        break;
                    }
                case 10:
                    // about pages
                    if (canvas.selectPressed) {
                        canvas.selectPressed = false;
                        canvas.setState(5);
                        break;
                    }
                    if (canvas.lastKey == 11) {
                        canvas.lastKey = 0;
                        if (canvas.aboutPage > 0) {
                            canvas.aboutPage--;
                        }
                        break;
                    }
                    if (canvas.lastKey == 10) {
                        canvas.lastKey = 0;
                        if (canvas.aboutPage < 3) {
                            canvas.aboutPage++;
                            break;
                        }
                        canvas.setState(5);
                    }
                    break;
                default:
                    break;
            }
            // Only the menu and game states repaint from here; serviceRepaints makes the frame
            // finish painting before the wait starts.
            if (canvas.state > 4) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // Frames shorter than 50 ms are padded by yielding; longer frames are not caught up,
            // although the play clock still counts 50 ms per frame.
            while (System.currentTimeMillis() - frameStart < 50L) {
                Thread.yield();
            }
        }
    }

    private final void returnToMenuOnSelect() {
        if (canvas.selectPressed) {
            canvas.selectPressed = false;
            canvas.setState(5);
        }
    }

    /**
     * One play frame in a fixed order: death animation, attack hit-stop, hurt stun, player
     * movement, end-of-level animation, combo display, level timer, explosion effects, contacts,
     * and only then attack, entities and objects. An attack begun during contacts freezes the
     * world for the rest of the frame.
     */
    private final void updateGame() {
        // Death: accelDelay, set to 15 by damagePlayer, first holds the body still; then for 40
        // frames it drifts sideways and arcs from a speed of -6 upward, gaining 2 of downward
        // speed every other frame.
        if (playerDead) {
            playerFrame = 21;
            if (--accelDelay > 0) {
                return;
            }
            if (++deathCounter > 40) {
                // Out of lives: the stored save is reread so the menu lands on continue when one
                // exists, and the high score is stored before the game-over screen.
                if (lives < 1) {
                    canResume = false;
                    hasSavedGame = loadSavedGame();
                    canvas.menuSelection = hasSavedGame ? 2 : 1;
                    saveHighScore();
                    clearMap(1);
                    canvas.setState(8);
                    return;
                }
                // With lives left the level restarts from the lit checkpoint, with a full timer.
                resetLevel();
                return;
            }
            if (deathCounter > 5) {
                playerFrame = 22;
            }
            if (deathCounter % 2 == 0) {
                playerVel_y += 2;
            }
            playerX += playerVel_x;
            playerY += playerVel_y;
        }
        // While an attack holds the lock, the frame advances only the attack; the player, entities
        // and objects all wait.
        if (attackLocked) {
            updateAttack();
            if (attackLocked) {
                return;
            }
        }
        if (playerHurt) {
            // Being hit stuns the player for 13 frames in the hurt pose, then grants 40 frames of
            // invulnerability; a hit taken while falling ends in a bounce jump.
            if (--hurtTimer >= 1) {
                playerFrame = 21;
                return;
            }
            invulnerableTimer = 40;
            playerHurt = false;
            attackReady = true;
            if (hurtWhileFalling) {
                hurtWhileFalling = false;
                bounceJump = true;
                startJump();
            }
        }
        if (!playerDead) {
            updatePlayer();
            // levelEndTimer counts down from 85 after the boss dies; at 1 the end animation runs
            // from levelEndAnim, where -1 turns the player round, -121 ends the level, and other
            // values are player frames that advance on odd frameCounter values, so each lasts two
            // frames.
            if (levelEndTimer > 0) {
                if (levelEndTimer > 1) {
                    levelEndTimer--;
                } else {
                    byte step = this.levelEndAnim[levelEndAnimPos];
                    if (step == -121) {
                        // Bonus: coins×100 + seconds left × best combo + lives×250, plus
                        // (level+1)×10000 if the killing blow came at combo 10 or more. With 20
                        // coins, 30 seconds, best combo 5 and 3 lives: 2000+150+750 = 2900.
                        canvas.levelBonus = coins * 100 + timeLeft * bestCombo + lives * 250;
                        if (finalCombo >= 10) {
                            canvas.levelBonus += (currentLevel + 1) * 10000;
                        }
                        score += canvas.levelBonus;
                        saveGame();
                        saveHighScore();
                        clearMap(0);
                        canvas.setState(7);
                        resumeState = 7;
                        return;
                    }
                    if (step == -1) {
                        playerFrame = 0;
                        levelEndAnimPos++;
                        facingRight = !facingRight;
                    } else {
                        playerFrame = (short) step;
                        levelEndAnimPos += frameCounter % 2;
                    }
                }
            }
            // The combo counter slides in from x = -24 once two hits chain; when the combo ends it
            // stays for 50 frames and slides out during the last 25.
            if (comboCount > 1) {
                if (!comboDisplayActive) {
                    comboDisplayX = -24;
                    comboDisplayActive = true;
                    comboDisplayLeaving = false;
                }
                comboDisplayValue = comboCount;
            } else {
                if (comboDisplayActive && !comboDisplayLeaving) {
                    comboDisplayLeaving = true;
                    comboDisplayTimer = 50;
                    comboDisplayActive = false;
                }
                if (comboDisplayLeaving && --comboDisplayTimer < 1) {
                    comboDisplayLeaving = false;
                }
            }
            // The clock stops once the end animation has begun. Reaching zero deals 9 damage,
            // which empties any health, and starts the time-up banner from y 208; in the last
            // minute the time flashes every 30 seconds and every second below 10.
            if (levelEndTimer == 0) {
                millisCounter += 50;
                if (millisCounter >= 1000) {
                    millisCounter -= 1000;
                    if (--timeLeft < 1) {
                        damagePlayer(9);
                        levelTimeUp = true;
                        timeUpY = 208;
                    } else if (timeLeft <= 60 && (timeLeft < 10 || timeLeft % 30 == 0)) {
                        timeFlashTimer = 12;
                    }
                }
            }
        }
        // Explosion effects run frames 0–5 and then free their slot.
        int effect = 8;
        while (--effect >= 0) {
            if (effectFrame[effect] != -1 && ++effectFrame[effect] >= 6) {
                effectFrame[effect] = -1;
            }
        }
        // Contacts are tested even during the hurt stun, but entities and objects move only when
        // the player is neither stunned nor frozen by an attack.
        checkCollisions();
        if (!playerHurt) {
            updateAttack();
            if (!attackLocked) {
                updateEntities();
                updateObjects();
                gameTicks++;
            }
        }
    }

    /**
     * Decodes one stage into map.tileMap and the entity and coin arrays. The tile block has a
     * header of one skipped word, width, height and two more skipped words, followed by run-length
     * tiles. Events follow: 291 player start, 293 time limit, 292 sky colour, 1 object placement,
     * 9999 end; any other type is passed over using its size field. The loading bar shows the
     * tiles as its first half and the objects as its second.
     */
    private final void loadLevel() {
        canvas.loadTotal = 0;
        canvas.setState(2);
        byte stage = stageDataIndex[currentLevel];
        this.entityCount = 0;
        this.levelCoinCount = 0;
        try {
            if (tileMapData == null) {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/tm"));
                tileMapData = new short[35585];
                try {
                    for (int i = 0; i < 35585; i++) {
                        tileMapData[i] = stream.readShort();
                    }
                } catch (Exception e) {}
                stream.close();
                System.gc();
            }
            int pos = 0;
            int skip = stage;
            while (--skip >= 0) {
                // A block's first word is its length in bytes, so shifting right by one gives the
                // shorts to skip; a header of 200 skips 100 words.
                int words = tileMapData[pos++] >> 1;
                pos += words;
            }
            pos++;
            map.widthInTiles = tileMapData[pos++];
            map.heightInTiles = tileMapData[pos++];
            pos++;
            pos++;
            // Tiles are 8 pixels square, so width and height in tiles times 8 give the level size
            // in pixels.
            levelWidthInPixels = (short) (map.widthInTiles << 3);
            levelHeightInPixels = (short) (map.heightInTiles << 3);
            map.mapWidth = levelWidthInPixels;
            map.mapHeight = levelHeightInPixels;
            int tileCount = map.widthInTiles * map.heightInTiles;
            // Every tile the new level covers is cleared first, so zero runs leave empty tiles
            // rather than those of an earlier level.
            int clear = tileCount;
            while (--clear >= 0) {
                map.tileMap[clear] = 0;
            }
            canvas.loadTotal = 100;
            int tile = 0;
            int lastShown = -10;
            // run-length coded tiles: 0 skips, negative repeats
            tiles: while (tile < tileCount) {
                canvas.loadProgress = tile * 100 / tileCount / 2;
                if (canvas.loadProgress - lastShown > 7) {
                    canvas.setState(2);
                    lastShown = canvas.loadProgress;
                }
                short value = tileMapData[pos++];
                // [0, 5] leaves five tiles empty, [-12, 3] writes tile 12 three times, and any
                // positive value is written once as it stands.
                if (value == 0) {
                    tile += tileMapData[pos++];
                    continue;
                }
                if (value < 0) {
                    short repeated = (short) -value;
                    short run = tileMapData[pos++];
                    while (true) {
                        run--;
                        if (run < 0) {
                            continue tiles;
                        }
                        map.tileMap[tile++] = repeated;
                    }
                }
                map.tileMap[tile++] = value;
            }
            if (mapObjectData == null) {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/mm"));
                mapObjectData = new short[2786];
                try {
                    for (int i = 0; i < 2786; i++) {
                        mapObjectData[i] = stream.readShort();
                    }
                } catch (Exception e) {}
                stream.close();
                System.gc();
            }
            int objPos = 0;
            int objSkip = stage;
            while (--objSkip >= 0) {
                int words = mapObjectData[objPos++] >> 1;
                objPos += words;
            }
            // total is only used to scale the loading bar while events are read.
            int total = mapObjectData[objPos++] / 2;
            bossIndex = -1;
            int lastObjShown = -10;
            int read = 0;
            while (true) {
                canvas.loadProgress = 50 + read * 100 / total / 2;
                if (canvas.loadProgress - lastObjShown > 7) {
                    canvas.setState(2);
                    lastObjShown = canvas.loadProgress;
                }
                short eventType = mapObjectData[objPos++];
                short eventSize = mapObjectData[objPos++];
                read += 2;
                // At the end marker, applySkyColor rebuilds the tile image with the sky colour set
                // by event 292.
                if (eventType == 9999) {
                    canvas.loadTotal = canvas.loadProgress;
                    canvas.setState(2);
                    applySkyColor();
                    break;
                }
                if (eventType == 291) {
                    playerStartX = mapObjectData[objPos++];
                    playerStartY = mapObjectData[objPos++];
                    playerStartDir = mapObjectData[objPos++] == 1;
                    read += 3;
                    continue;
                }
                if (eventType == 293) {
                    levelTimeLimit = mapObjectData[objPos++];
                    read++;
                    continue;
                }
                if (eventType == 292) {
                    // Each channel is rounded down to a multiple of 17, giving 16 levels per
                    // channel; 100 becomes 85. The three values go into palette 0 bytes 8–10,
                    // where applySkyColor reads them.
                    int red = mapObjectData[objPos++] / 17 * 17;
                    int green = mapObjectData[objPos++] / 17 * 17;
                    int blue = mapObjectData[objPos++] / 17 * 17;
                    map.imagePalettes[0][8] = (byte) red;
                    map.imagePalettes[0][9] = (byte) green;
                    map.imagePalettes[0][10] = (byte) blue;
                    read += 3;
                    continue;
                }
                if (eventType != 1) {
                    objPos += eventSize >> 2;
                    read += eventSize;
                    continue;
                }
                read += 2;
                short objectKind = mapObjectData[objPos++];
                // The size word counts bytes, so halving it gives the number of parameter shorts.
                short paramCount = (short) (mapObjectData[objPos++] >> 1);
                int paramPos = 0;
                short[] params = new short[10];
                read += paramCount;
                while (true) {
                    paramCount--;
                    if (paramCount < 0) {
                        break;
                    }
                    params[paramPos++] = mapObjectData[objPos++];
                }
                // params[2] == 1 means facing right for most object kinds.
                boolean facing = params[2] == 1;
                switch (objectKind) {
                    // Horizontal patrollers (types 2 and 6): they move between params[0] and
                    // params[1] less the frame height, start at the end they face away from, and
                    // take params[3] as their top speed. Type 6 keeps its start y in entityParam
                    // so resetLevel can restore it.
                    case 1:
                    case 2:
                        {
                            byte index = this.entityCount;
                            int type = objectKind == 2 ? 2 : 6;
                            entityType[index] = (byte) type;
                            entityY[index] = (short) (params[4] - frameHeight[typeToKind[type]]);
                            entityMin[index] = params[0];
                            entityMax[index] = (short) (params[1] - frameHeight[typeToKind[type]]);
                            entityX[index] = facing ? entityMin[index] : entityMax[index];
                            entityFacingRight[index] = facing;
                            entitySpeedLimit[index] = (byte) params[3];
                            entitySpeed[index] = 0;
                            if (type == 6) {
                                entityParam[index] = entityY[index];
                            }
                            this.entityCount++;
                            continue;
                        }
                    case 3:
                        addEntity((byte) 9, params[0], params[1], true, (short) 0, (short) 0);
                        continue;
                    case 5:
                        addEntity((byte) 3, params[0], params[1], facing, params[3], params[4]);
                        continue;
                    case 6:
                        addEntity((byte) 4, params[0], params[1], facing, params[3], params[4]);
                        continue;
                    // Vertical shuttle (type 7) between params[0] and params[1]; entityActive
                    // holds its direction, true meaning downward, and params[4] is its top speed.
                    case 8:
                        {
                            byte index = this.entityCount;
                            entityType[index] = 7;
                            entityMin[index] = params[0];
                            entityMax[index] = (short) (params[1] - frameHeight[2]);
                            entityActive[index] = params[2] == 1;
                            entityFacingRight[index] = params[3] == 1;
                            entitySpeedLimit[index] = (byte) params[4];
                            entityX[index] = params[5];
                            this.entityCount++;
                            continue;
                        }
                    case 9:
                        // The extra life is given by its centre, so half the sprite width is
                        // subtracted to get its left edge.
                        addEntity((byte) 10, (short) (params[0] - (frameWidth[6] >> 1)), params[1], true, (short) 0, (short) 0);
                        continue;
                    case 10:
                    case 14:
                        {
                            // Level coins only record their spawn point here, 24 pixels above the
                            // given base; resetLevel places them into object slots from 0 upward,
                            // so a level must keep them within the 25 coin slots.
                            byte index = this.levelCoinCount;
                            objectStartX[index] = params[0];
                            objectStartY[index] = (short) (params[1] - 24);
                            coinIsBig[index] = objectKind == 14;
                            objectFrame[index] = 0;
                            objectVelY[index] = 0;
                            this.levelCoinCount = (byte) (index + 1);
                            continue;
                        }
                    case 11:
                        {
                            byte index = this.entityCount;
                            entityType[index] = 8;
                            entityMin[index] = params[0];
                            // The boss sprite is 50×47, so its range end and top come from
                            // subtracting those sizes from the map values.
                            entityMax[index] = (short) (params[1] - 50);
                            entityY[index] = (short) (params[2] - 47 + 1);
                            bossScore = params[4];
                            bossHP = params[5];
                            bossCoinCount = params[6] * 2;
                            bossStartFacingRight = params[3] == 1;
                            // Bar size rounds up: 23 hit points give 23/5 = 4 with remainder 3, so
                            // 5 per segment.
                            bossHealthPerBar = bossHP / 5;
                            if (bossHP % 5 > 0) {
                                bossHealthPerBar++;
                            }
                            bossIndex = index;
                            this.entityCount = (byte) (index + 1);
                            continue;
                        }
                    case 12:
                        addEntity((byte) 0, params[0], params[1], facing, params[3], params[4]);
                        continue;
                    case 13:
                        addEntity((byte) 1, params[0], params[1], facing, params[3], params[4]);
                        continue;
                    case 15:
                        addEntity((byte) 5, params[0], params[1], facing, params[3], params[4]);
                        // For a type 5 shooter, params[5] replaces the default cooldown that
                        // addEntity wrote.
                        entityParam[this.entityCount - 1] = params[5];
                        continue;
                    default:
                        continue;
                }
            }
        } catch (Exception e) {}
        // A new level has no lit checkpoint, and hasSpawned false makes the first spawn give only
        // a single frame of invulnerability.
        checkpoint = -1;
        hasSpawned = false;
        int index = this.entityCount;
        while (--index >= 0) {
            entityAnimStep[index] = 0;
            entityFrame[index] = 0;
        }
        resetLevel();
    }

    /**
     * Appends one entity in the next slot. y arrives as the ground line and becomes the sprite top
     * by subtracting the kind's frame height. entityParam is the shot cooldown (30 for types 0–2,
     * 40 otherwise), and for shooters min and max later become shot range and acceleration in
     * fireProjectile.
     */
    private final void addEntity(byte type, short x, short y, boolean faceRight, short min, short max) {
        byte index = this.entityCount;
        byte kind = typeToKind[type];
        entityType[index] = type;
        entityX[index] = x;
        entityY[index] = (short) (y - frameHeight[kind]);
        entityFacingRight[index] = faceRight;
        entityActive[index] = false;
        entityMin[index] = min;
        entityMax[index] = max;
        entityParam[index] = (short) (type <= 2 ? 30 : 40);
        this.entityCount++;
    }

    /**
     * Starts play on the loaded level: clears per-level coins, best combo and end animation state,
     * places the player, then snaps the camera and map view to the player before entering state 6.
     */
    private final void startLevel() {
        canResume = true;
        hasSpawned = false;
        levelEndTimer = 0;
        levelEndAnimPos = -1;
        checkpoint = -1;
        bestCombo = 0;
        coins = 0;
        invulnerableTimer = 1;
        resetPlayer();
        updateCamera();
        map.resetView(cam_xPos, cam_yPos);
        canvas.setState(6);
        resumeState = 6;
    }

    /**
     * Puts the player back at the lit checkpoint, or at the map start, and clears movement, attack
     * and damage state. At a checkpoint the player's right and bottom edges line up with the
     * checkpoint sprite, since 27×24 is the player's size.
     */
    private final void resetPlayer() {
        byte active = this.checkpoint;
        if (active > -1) {
            playerX = (short) (entityX[active] - (27 - frameWidth[5]));
            playerY = (short) (entityY[active] - (24 - frameHeight[5]));
            facingRight = checkpointFacingRight;
        } else {
            playerX = playerStartX;
            playerY = (short) (playerStartY - 24);
            facingRight = playerStartDir;
        }
        playerDead = false;
        attackActive = false;
        attackLocked = false;
        attackFlash = false;
        playerHurt = false;
        playerFrame = 0;
        brakeCounter = 0;
        brakeThreshold = 0;
        deathCounter = 0;
        crouchTimer = 0;
        health = 6;
        // After a death the respawn blinks for 40 frames; the very first spawn of a level gets
        // only one.
        invulnerableTimer = hasSpawned ? (short) 40 : (short) 1;
        playerVulnerable = true;
        attackDirection = -1;
        // Clearing the keys stops a press made before the respawn from moving the new player.
        canvas.lastKey = 0;
        canvas.heldKey = 0;
        standStill(false);
    }

    /**
     * jumpSeqPos starts at -1 because updatePlayer increments it before reading, so the first
     * frame uses entry 0.
     */
    private final void startJump() {
        falling = false;
        jumping = true;
        walking = false;
        standing = false;
        jumpSeqPos = -1;
        attackReady = true;
    }

    private final void startFall() {
        falling = true;
        jumping = false;
        walking = false;
        standing = false;
        jumpSeqPos = -1;
        attackReady = true;
    }

    /**
     * Lands or stops the player; when airborne it does nothing, so releasing the keys in mid-air
     * keeps sideways speed. Any landing or stop ends the current combo.
     */
    private final void standStill(boolean airborne) {
        if (airborne) {
            return;
        }
        if (!standing && falling) {
            // landing dust
            dustFrameLeft = 0;
            dustFrameRight = 0;
            // nextInt()%3 ranges from -2 to 2: a positive value delays the right dust puff, a
            // negative one the left, so the two puffs appear up to two frames apart.
            int delay = random.nextInt() % 3;
            if (delay >= 0) {
                dustDelayLeft = 0;
                dustDelayRight = delay;
            } else {
                dustDelayLeft = -delay;
                dustDelayRight = 0;
            }
            if (facingRight) {
                dustX = (short) (playerX + 10 - 5);
            } else {
                dustX = (short) (playerX + 27 - 20 - 5);
            }
            dustY = (short) (playerY + 22 - 5);
        }
        // Being carried by momentum of at least 2 against the facing direction starts skid dust.
        if (playerVel_x != 0) {
            if (facingRight && playerVel_x <= -2) {
                skidding = true;
            } else if (playerVel_x >= 2 && !facingRight) {
                skidding = true;
            }
        }
        falling = false;
        jumping = false;
        walking = false;
        standing = true;
        bounceJump = false;
        attackReady = false;
        playerFrame = 0;
        endCombo(true);
    }

    /**
     * Walking with stepped acceleration. On the ground each speed step waits (3 - |speed|) frames,
     * so from rest the speed goes 1, 2, 3, 4 over about four frames; in the air the wait is never
     * positive, so speed changes every frame. Callers stop accelerating at 4.
     */
    private final void walk(boolean airborne, boolean accelerate, int direction) {
        int advanceFrame = 1;
        if (accelerate) {
            if (accelDelay <= 0) {
                playerVel_x += direction;
                if (falling) {
                    accelDelay = (short) (1 - (playerVel_x < 0 ? -playerVel_x : playerVel_x));
                } else {
                    accelDelay = (short) (3 - (playerVel_x < 0 ? -playerVel_x : playerVel_x));
                }
            } else {
                accelDelay--;
                advanceFrame = 0;
            }
        }
        // brakeThreshold, twice the current speed, is how many standing frames must pass before
        // braking actually slows the player.
        brakeThreshold = (short) ((playerVel_x < 0 ? -playerVel_x : playerVel_x) << 1);
        if (advanceFrame != 0 && ++walkFrame >= 8) {
            walkFrame = 0;
        }
        crouchTimer = 0;
        if (!airborne) {
            if (!walking) {
                // A fresh walk starts at cycle frame 4; walkFrame cycles 0–7 and maps to player
                // frames 7–14.
                walkFrame = 4;
            }
            falling = false;
            jumping = false;
            walking = true;
            standing = false;
            bounceJump = false;
            attackReady = false;
            if (facingRight && playerVel_x < 0) {
                skidding = true;
            } else if (playerVel_x > 0 && !facingRight) {
                skidding = true;
            }
        }
        if (!airborne) {
            playerFrame = (short) (walkFrame + 7);
        }
    }

    /**
     * One step of player movement: jump and fall sequences, one-way platform drops, walking and
     * braking, wall and level-edge clamping, and landing. Tile ids 1–62 block sideways and upward
     * movement, while 63–75 only hold the player up from below and can be dropped through.
     */
    private final void updatePlayer() {
        skidding = false;
        normalPalette = true;
        // Vulnerability is recomputed each frame: off while the level end runs or invulnerability
        // lasts, when the player also blinks on alternate frames.
        playerVulnerable = levelEndTimer == 0;
        if (invulnerableTimer > 0) {
            if (--invulnerableTimer < 1) {
                hasSpawned = true;
            } else {
                normalPalette = invulnerableTimer % 2 == 1;
                playerVulnerable = false;
            }
        }
        boolean onGround = true;
        if (jumping) {
            if (bounceJump) {
                if (jumpSeqPos >= bounceJumpSeq.length - 1) {
                    startFall();
                }
            } else if (jumpSeqPos >= jumpSeq.length - 1) {
                startFall();
            }
        }
        // For the left side, wallLeftNear tests the tile column under the player's left edge and
        // wallLeft the column just outside it; the right-side pair works the same way. Each probe
        // spans the two tile rows above the feet.
        boolean wallLeft = hitsWall(playerX, playerY + 24, 0, (short) 63);
        boolean wallLeftNear = hitsWall(playerX + 8, playerY + 24, 0, (short) 63);
        boolean wallRight = hitsWall(playerX, playerY + 24, 27, (short) 63);
        boolean wallRightNear = hitsWall(playerX - 8, playerY + 24, 27, (short) 63);
        int squeezed = wallLeftNear && wallRightNear ? 1 : 0;
        if (!jumping) {
            // Holding down for 4 frames on ground with no wall tile below, and not wedged between
            // walls, drops the player 7 pixels through a one-way platform.
            if (standing && squeezed == 0 && crouchTimer >= 4 && !hasGroundBelow(playerX, playerY + 24, facingRight ? 27 : 0, (short) 63)) {
                // crouching long enough drops through a platform
                onGround = false;
                dropThroughDistance = 7;
                startFall();
            } else {
                // The ground probe covers the two tile columns under the facing half of the body
                // and accepts platform tiles up to 75.
                onGround = hasGroundBelow(playerX, playerY + 24, facingRight ? 27 : 0, (short) 76);
                if (!onGround && !falling) {
                    startFall();
                }
            }
        }
        // keys: 10 right, 11 left, 12 down, 13 up
        byte key = canvas.lastKey;
        // Input is ignored while the end animation runs and while the screen wipe is in progress.
        if (levelEndTimer == 1 || canvas.isWiping()) {
            key = 0;
        }
        // Jumping only starts from the ground, and the key is consumed so a held key does not jump
        // again on landing.
        if (!falling && !jumping && key == 13) {
            canvas.lastKey = 0;
            startJump();
        }
        boolean airborne = falling || jumping;
        if (key == 11) {
            if (!wallLeftNear) {
                facingRight = false;
                if (!airborne || !wallLeftNear) {
                    walk(airborne, playerVel_x > -4, -1);
                }
            }
        } else if (key == 10) {
            if (!wallRightNear) {
                facingRight = true;
                if (!airborne || !wallRightNear) {
                    walk(airborne, playerVel_x < 4, 1);
                }
            }
        } else {
            standStill(airborne);
        }
        // Standing with leftover speed shows the braking frame; once brakeCounter reaches
        // brakeThreshold the speed falls by one every (3 - |speed|) frames.
        if (standing) {
            if (playerVel_x != 0) {
                playerFrame = 5;
                brakeCounter++;
            }
            if (brakeCounter >= brakeThreshold && playerVel_x != 0) {
                if (accelDelay <= 0) {
                    if (playerVel_x < 0) {
                        playerVel_x++;
                    } else {
                        playerVel_x--;
                    }
                    accelDelay += 3 - (playerVel_x < 0 ? -playerVel_x : playerVel_x);
                } else {
                    accelDelay--;
                }
            }
        }
        int stopped = 0;
        // At the left edge of the level the player is clamped to 0, and speed is cleared only when
        // facing left.
        if (playerX <= 0) {
            playerX = 0;
            if (!facingRight) {
                playerVel_x = 0;
                stopped = 1;
            }
        } else if (playerVel_x <= 0) {
            if (wallLeftNear && facingRight && airborne) {
                playerVel_x = 0;
            } else if (wallLeft) {
                if (facingRight && airborne) {
                    playerVel_x = 0;
                } else {
                    // Snaps to the tile edge instead of entering the wall. At x 21 moving -3 the
                    // gap is -5, so the move goes ahead to 18; next frame the gap is -2, -3 is
                    // past it, and the player stops at 16.
                    int gap = -(playerX % 8);
                    if (gap == 0) {
                        playerVel_x = 0;
                        stopped = 1;
                    } else if (playerVel_x < gap) {
                        playerVel_x = 0;
                        playerX += gap;
                        stopped = 1;
                    }
                }
            }
        }
        if (playerX + 27 >= levelWidthInPixels) {
            playerX = (short) (levelWidthInPixels - 27);
            if (facingRight) {
                playerVel_x = 0;
                stopped = 1;
            }
        } else if (playerVel_x >= 0) {
            if (wallRightNear && !facingRight && airborne) {
                playerVel_x = 0;
            } else if (wallRight) {
                if (!facingRight && airborne) {
                    playerVel_x = 0;
                } else {
                    // The right-hand snap mirrors the left: at x 10 the right edge is 37, 5 pixels
                    // into its tile, so the gap is 3; moving 4 stops the player at x 13 with the
                    // edge on 40.
                    int overlap = (playerX + 27) % 8;
                    if (overlap == 0) {
                        playerVel_x = 0;
                        stopped = 1;
                    } else {
                        int gap = 8 - overlap;
                        if (playerVel_x > gap) {
                            playerVel_x = 0;
                            playerX += gap;
                            stopped = 1;
                        }
                    }
                }
            }
        }
        if (!facingRight && wallLeftNear && playerVel_x < 0) {
            if (wallLeft) {
                playerVel_x = 0;
                if (!airborne) {
                    playerFrame = 0;
                }
            }
        } else if (facingRight && wallRightNear && playerVel_x > 0 && wallRight) {
            playerVel_x = 0;
            if (!airborne) {
                playerFrame = 0;
            }
        }
        // A stop against a wall or edge while on the ground resets the pose and clears leftover
        // speed.
        if (stopped != 0 && !airborne) {
            playerFrame = 0;
            playerVel_x = 0;
        }
        // With no speed the acceleration and braking counters reset; otherwise the speed is
        // applied, and sliding while standing shows skid dust.
        if (playerVel_x == 0) {
            accelDelay = 0;
            brakeCounter = 0;
            brakeThreshold = 0;
        } else {
            playerX += playerVel_x;
            if (standing) {
                skidding = true;
            }
        }
        if (skidding) {
            skidRight = playerVel_x > 0;
            int footX = playerX + (skidRight ? 27 : 0);
            int footY = playerY + 24;
            if (skidRight) {
                skidX = footX - 12;
            } else {
                skidX = footX - 2;
            }
            skidY = footY + 2 - 8;
            // The skid puff restarts only after the previous one has finished, so long slides do
            // not restart it every frame.
            if (skidFrame == -1) {
                skidFrame = 0;
                skidBlink = 2;
            }
        }
        int moveY = 0;
        // One entry of the jump sequence per frame gives the upward step. A negative entry is a
        // command instead: -122 re-enables striking, any other sets the player frame to its
        // negation, and the next entry supplies that frame's step.
        if (jumping) {
            jumpSeqPos++;
            short step;
            if (bounceJump) {
                step = bounceJumpSeq[jumpSeqPos];
                if (step < 0) {
                    if (step == -122) {
                        attackReady = true;
                    } else {
                        playerFrame = (short) -step;
                    }
                    step = bounceJumpSeq[++jumpSeqPos];
                }
            } else {
                step = jumpSeq[jumpSeqPos];
                if (step < 0) {
                    if (step == -122) {
                        attackReady = true;
                    } else {
                        playerFrame = (short) -step;
                    }
                    step = jumpSeq[++jumpSeqPos];
                }
            }
            moveY = -step;
            playerVel_y = (short) -step;
            // Rises of 8 or more pixels probe one tile higher so a thin ceiling is not skipped.
            // Hitting one snaps the head to the tile edge, or switches to falling when already on
            // it.
            if (hitsCeiling(playerX, playerY + (moveY <= -8 ? -8 : 0), facingRight ? 27 : 0)) {
                int gap = -(playerY % 8);
                if (gap == 0) {
                    startFall();
                    return;
                }
                if (moveY < gap) {
                    startFall();
                    playerY += gap;
                    return;
                }
            }
        }
        // The fall index stops at the last entry, so the final value becomes the terminal fall
        // speed.
        if (falling) {
            short step;
            if (bounceJump) {
                if (jumpSeqPos < bounceFallSeq.length - 1) {
                    jumpSeqPos++;
                }
                step = bounceFallSeq[jumpSeqPos];
                if (step < 0) {
                    playerFrame = (short) -step;
                    step = bounceFallSeq[++jumpSeqPos];
                }
            } else {
                if (jumpSeqPos < fallSeq.length - 1) {
                    jumpSeqPos++;
                }
                step = fallSeq[jumpSeqPos];
                if (step < 0) {
                    playerFrame = (short) -step;
                    step = fallSeq[++jumpSeqPos];
                }
            }
            moveY = step;
            playerVel_y = step;
        }
        if (standing && key == 12) {
            crouchTimer++;
            playerFrame = 6;
        } else {
            crouchTimer = 0;
        }
        // While dropping through a platform, ground is ignored until 7 pixels have passed. Landing
        // snaps the feet to a tile edge: feet at 101 are 5 into their tile, so a fall of 4 or more
        // lands with a move of 3, putting the feet at 104.
        if (falling) {
            if (dropThroughDistance > 0) {
                dropThroughDistance -= moveY;
            } else if (onGround) {
                dropThroughDistance = 0;
                int overlap = (playerY + 24) % 8;
                if (overlap == 0) {
                    standStill(false);
                    moveY = 0;
                } else {
                    int gap = 8 - overlap;
                    if (moveY > gap) {
                        standStill(false);
                        moveY = gap;
                    }
                }
            }
        } else {
            dropThroughDistance = 0;
        }
        playerY += moveY;
    }

    /**
     * Ends a combo: the count is kept as bestCombo when it is the highest so far, and attack
     * strength and hit tracking reset.
     */
    private final void endCombo(boolean reset) {
        if (comboCount > bestCombo) {
            bestCombo = comboCount;
        }
        comboCount = 0;
        attackLevel = 0;
        projectileComboCounted = false;
        lastHitEnemy = -1;
    }

    /**
     * Tile test for objects: pixels outside the map count as empty, and tile ids 1–75 count as
     * solid.
     */
    private final boolean isSolidAt(int x, int y) {
        int row = y >> 3;
        if (row < 0) {
            return false;
        }
        if (row >= map.heightInTiles) {
            return false;
        }
        int width = map.widthInTiles;
        int column = x >> 3;
        if (column >= 0 && column < width) {
            short tile = map.tileMap[column + row * width];
            return tile > 0 && tile < 76;
        }
        return false;
    }

    /**
     * Tests the tile row just above y and, like hasGroundBelow, two columns on the facing side,
     * counting only wall tiles (1–62). A y on a tile boundary tests the row above it, so y 40
     * tests row 4. Rows above the map count as ceiling.
     */
    private final boolean hitsCeiling(int x, int y, int offsetX) {
        int row = y >> 3;
        if (y % 8 == 0) {
            row--;
        }
        if (row < 0) {
            return true;
        }
        if (row >= map.heightInTiles) {
            return false;
        }
        int column = x + offsetX >> 3;
        int step;
        if (offsetX > 0) {
            if ((x + offsetX) % 8 > 0) {
                column++;
            }
            step = -1;
        } else {
            column--;
            step = 1;
        }
        int width = map.widthInTiles;
        short[] tiles = map.tileMap;
        int first = column + step;
        if (first >= 0 && first < width) {
            int index = first + row * width;
            short tile = tiles[index];
            if (tile > 0 && tile < 63) {
                return true;
            }
            int second = first + step;
            if (second >= 0 && second < width) {
                short next = tiles[index + step];
                return next > 0 && next < 63;
            }
            return false;
        }
        return false;
    }

    /**
     * Tests the tile row at or below the feet: y 101 is inside row 12, so row 13 is tested. It
     * checks two columns on the facing side, stepping inward from the front edge. Rows below the
     * map count as ground, so the player never falls out of it.
     */
    private final boolean hasGroundBelow(int x, int y, int offsetX, short limit) {
        int row = y >> 3;
        if (y % 8 > 0) {
            row++;
        }
        if (row < 0) {
            return false;
        }
        if (row >= map.heightInTiles) {
            return true;
        }
        int width = map.widthInTiles;
        short[] tiles = map.tileMap;
        int column = x + offsetX >> 3;
        int step;
        if (offsetX > 0) {
            if ((x + offsetX) % 8 > 0) {
                column++;
            }
            step = -1;
        } else {
            column--;
            step = 1;
        }
        int index = column + row * width + step;
        int first = column + step;
        if (first >= 0 && first < width) {
            short tile = tiles[index];
            if (tile > 0 && tile < limit) {
                return true;
            }
        }
        int nextIndex = index + step;
        int second = first + step;
        if (second >= 0 && second < width) {
            short tile = tiles[nextIndex];
            if (tile > 0 && tile < limit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the column just outside the given side at the two tile rows above y, accepting tile
     * ids below limit. A column outside the map is open, while an in-range column whose row is
     * outside the map counts as a wall.
     */
    private final boolean hitsWall(int x, int y, int offsetX, short limit) {
        int width = map.widthInTiles;
        int column = x + offsetX >> 3;
        if (offsetX > 0) {
            if ((x + offsetX) % 8 > 0) {
                column++;
            }
        } else {
            column--;
        }
        if (column >= 0 && column < width) {
            int row = (y >> 3) - 1;
            if (y % 8 > 0) {
                row++;
            }
            if (row >= 0 && row < map.heightInTiles) {
                short[] tiles = map.tileMap;
                int index = column + row * width;
                short tile = tiles[index];
                if (tile > 0 && tile < limit) {
                    return true;
                }
                if (--row < 0) {
                    return false;
                }
                short above = tiles[index - width];
                return above > 0 && above < limit;
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the camera only when the player leaves a dead zone from 68 to 95 pixels inside the
     * left and right edges and from 84 to 108 inside the top and bottom. Leaving on the right puts
     * the player 81 from the left edge: with the camera at 200 the limit is 281, so a player at
     * 300 moves the camera to 219. The result is then clamped to the level.
     */
    private final void updateCamera() {
        // While dead the camera holds still, so the falling body can leave the screen.
        if (playerDead) {
            return;
        }
        int left = this.cam_xPos;
        int right = left + 176;
        int top = this.cam_yPos;
        int bottom = top + 208;
        if (left < 0) {
            left = 0;
            right = 176;
        } else if (right > levelWidthInPixels) {
            right = levelWidthInPixels;
            left = levelWidthInPixels - 176;
        }
        if (top < 0) {
            top = 0;
            bottom = 208;
        } else if (bottom > levelHeightInPixels) {
            bottom = levelHeightInPixels;
            top = levelHeightInPixels - 208;
        }
        left += 68;
        right -= 95;
        top += 84;
        bottom -= 108;
        short x = playerX;
        short y = this.playerY;
        if (x >= left && x <= right && y >= top && y <= bottom) {
            return;
        }
        int newX;
        if (x < left) {
            newX = x - 68;
            if (newX < 0) {
                newX = 0;
            }
        } else if (x > right) {
            newX = x - 81;
            int over = newX + 176 - levelWidthInPixels;
            if (over > 0) {
                newX -= over;
            }
        } else {
            newX = this.cam_xPos;
        }
        int newY;
        if (y < top) {
            newY = y - 84;
            if (newY < 0) {
                newY = 0;
            }
        } else if (y > bottom) {
            newY = y - 100;
            int over = newY + 208 - levelHeightInPixels;
            if (over > 0) {
                newY -= over;
            }
        } else {
            newY = this.cam_yPos;
        }
        this.cam_xPos = (short) newX;
        this.cam_yPos = (short) newY;
        cam_xPos_r = (short) (this.cam_xPos + 176);
        cam_yPos_b = (short) (this.cam_yPos + 208);
    }

    /**
     * Restarts the current level's state without reloading it: timer, HUD flashes, banner and
     * intro slide, boss patterns, slot cursors, every entity's animation, hit points and position,
     * the object slots and the level coins, then the player. Defeated enemies come back because
     * entityKind is derived from the type again; only slots whose type was set to -1 stay gone.
     */
    private final void resetLevel() {
        timeLeft = levelTimeLimit;
        millisCounter = 0;
        timeFlashTimer = 0;
        coinsFlashTimer = 0;
        livesFlashTimer = 0;
        dustFrameLeft = -1;
        dustFrameRight = -1;
        skidFrame = -1;
        canvas.resetWipe();
        comboDisplayActive = false;
        comboDisplayLeaving = false;
        showStageBanner = true;
        stageBannerY = 15;
        levelStartSlide = true;
        slideWaitTimer = 0;
        slideState = 0;
        levelTimeUp = false;
        bossEnraged = false;
        bossActive = false;
        bossPatternCount = 3;
        bossPattern = -1;
        bossStillTimer = 0;
        bossStartDelay = 50;
        bossLastX = -1;
        nextCoinSlot = 0;
        nextSparkSlot = 37;
        nextShotSlot = 25;
        nextEffectSlot = 0;
        bigCoinFrameSeed = 0;
        coinFrameSeed = 0;
        int index = this.entityCount;
        while (--index >= 0) {
            byte type = entityType[index];
            if (type == -1) {
                continue;
            }
            entityKind[index] = typeToKind[type];
            entityTurning[index] = false;
            entityCharging[index] = false;
            entityRestTimer[index] = 0;
            entityChargeCount[index] = 0;
            entitySubFrameDelay[index] = 0;
            entityHitDelay[index] = 0;
            entityCounter[index] = 0;
            entityPalette[index] = 1;
            entitySavedFrame[index] = -1;
            // Hit points by type: 3 by default, 2 for type 2, 5 for types 3–5, and the map value
            // for the boss, which also returns to the end of its range that it faces away from.
            short hp = 3;
            if (type == 2) {
                hp = 2;
            } else if (type >= 3 && type <= 5) {
                hp = 5;
            } else if (type == 8) {
                hp = bossHP;
                entityFacingRight[index] = bossStartFacingRight;
                if (entityFacingRight[index]) {
                    entityX[index] = entityMin[index];
                } else {
                    entityX[index] = entityMax[index];
                }
            }
            entityHP[index] = hp;
            // Shooters and types 0 and 1 return to idle; for types 6 and 7 entityActive carries
            // movement state and is kept.
            if (type == 0 || type == 1 || type == 3 || type == 4 || type == 5) {
                entityActive[index] = false;
            }
            if (type == 7) {
                entitySpeed[index] = 0;
                // The shuttle restarts at the end matching its direction; a lit checkpoint (type
                // 9) skips the frame reset and so stays lit.
                entityY[index] = entityActive[index] ? entityMin[index] : entityMax[index];
            } else if (type == 6) {
                entityY[index] = entityParam[index];
            } else if (type == 9) {
                continue;
            }
            entityAnimStep[index] = 0;
            entityFrame[index] = 0;
        }
        for (int i = 0; i < 46; i++) {
            objectState[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            effectFrame[i] = -1;
        }
        // Level coins take slots 0 to levelCoinCount-1, and dropped coins are searched for from
        // just after them.
        nextCoinSlot = levelCoinCount;
        for (int i = 0; i < nextCoinSlot; i++) {
            objectState[i] = 1;
            objectX_fp[i] = toFixed(objectStartX[i]);
            objectY_fp[i] = toFixed(objectStartY[i]);
            objectIsBig[i] = coinIsBig[i];
            if (objectIsBig[i]) {
                // Big and small coins take animation phases from separate counters cycling 0–3.
                objectFrame[i] = bigCoinFrameSeed;
                bigCoinFrameSeed = (byte) ((bigCoinFrameSeed + 1) % 4);
            } else {
                objectFrame[i] = coinFrameSeed;
                coinFrameSeed = (byte) ((coinFrameSeed + 1) % 4);
            }
        }
        resetPlayer();
    }

    /**
     * Resolves the player's box against every object and entity in one pass, stopping once health
     * reaches 0. The box is 17 pixels wide, placed 4 or 5 pixels in depending on facing; standing
     * it spans 19 pixels from 5 below the top, crouching 16 pixels from 7 below.
     */
    private final void checkCollisions() {
        int left = playerX;
        int top = this.playerY;
        int centerX = playerX + 13;
        int centerY = this.playerY + 12;
        if (facingRight) {
            left += 5;
        } else {
            left += 4;
        }
        int right = left + 17;
        int bottom;
        if (playerFrame == 6) {
            top += 7;
            bottom = top + 17 - 1;
        } else {
            top += 5;
            bottom = top + 19;
        }
        int obj = 46;
        while (--obj >= 0 && health > 0) {
            byte state = objectState[obj];
            // Empty, collected, rising and popping objects are passed over; dropped coins, coins
            // flying to the player and fresh sparks need a life counter above 10 before they can
            // be touched.
            if (state != 0 && state != 4 && state != 13 && state != 23 && (state != 3 && state != 2 && state != 11 || objectLife[obj] > 10)) {
                int box;
                // Box row by object state: shots (above 14) use row 4, sparks and health pickups
                // (6–14) row 9, coins row 8 or 7 by size.
                if (state > 14) {
                    box = 4;
                } else if (state > 5) {
                    box = 9;
                } else {
                    box = objectIsBig[obj] ? 8 : 7;
                }
                int objLeft = fromFixed(objectX_fp[obj]) + boxLeft[box];
                int objTop = fromFixed(objectY_fp[obj]) + boxTop[box];
                int objRight = objLeft + boxWidth[box];
                int objBottom = objTop + boxHeight[box];
                if (left < objRight && top < objBottom && right > objLeft && bottom > objTop) {
                    int objCenterX = objLeft + (objRight - objLeft >> 1);
                    int objCenterY = objTop + (objBottom - objTop >> 1);
                    if (state != 21 && state != 22) {
                        if (state != 12 && state != 11) {
                            // A coin flying to the player (3) is collected when touched: 1 coin,
                            // or 10 for a big one. A resting or bouncing coin (1 or 2) instead
                            // starts flying toward the player.
                            if (state == 3) {
                                objectState[obj] = 4;
                                coins += objectIsBig[obj] ? 10 : 1;
                                coinsFlashTimer = 12;
                                coinsFlashDigit = 117;
                                objectFrame[obj] = -1;
                                continue;
                            }
                            if (state != 2 && state != 1) {
                                continue;
                            }
                            objectState[obj] = 3;
                            objectHomingAngle[obj] = 128;
                            objectFrame[obj] = 0;
                            objectLife[obj] = 0;
                            continue;
                        }
                        // Touching a spark restores one health point, to at most 9, and the spark
                        // floats away upward.
                        objectState[obj] = 13;
                        if (health < 9) {
                            health++;
                        }
                        objectFrame[obj] = 1;
                        objectVelY[obj] = -1;
                        continue;
                    }
                    if (levelEndTimer > 0) {
                        continue;
                    }
                    // Any shot touching the player bursts, but is harmless while the level end
                    // runs.
                    popObject(obj);
                    boolean vulnerable = this.playerVulnerable;
                    // In the air, a shot that is level with or below the player's centre and in
                    // front of it is struck rather than taken as a hit.
                    if ((falling || jumping) && centerY - 4 <= objCenterY) {
                        if (facingRight) {
                            if (centerX - 6 < objCenterX) {
                                vulnerable = false;
                            }
                        } else if (centerX + 6 > objCenterX) {
                            vulnerable = false;
                        }
                    }
                    if (vulnerable) {
                        damagePlayer(1);
                        continue;
                    }
                    if (!falling && !jumping) {
                        continue;
                    }
                    // Striking shots raises attackLevel once per chain, but the strike always uses
                    // attack sequence 0.
                    if (!projectileComboCounted) {
                        if (attackLevel < 10) {
                            attackLevel++;
                        }
                        projectileComboCounted = true;
                    }
                    // The strike direction comes from how steep the player's motion is, or from
                    // the offset between the two centres when the player is not moving sideways or
                    // is rising. Under 10 of the 64 steps in a quadrant gives the downward strike
                    // 2, over 39 the sideways strike 1, anything between the diagonal 0.
                    int velY = this.playerVel_y;
                    if (velY > 0) {
                        velY = -velY;
                    }
                    int velX = this.playerVel_x;
                    if (velX == 0 || this.playerVel_y <= 0) {
                        velX = centerX - objCenterX;
                        velY = centerY - objCenterY;
                    }
                    if (velX < 0) {
                        velX = -velX;
                    }
                    short angle = angleBetween(0, 0, velX, velY);
                    int direction;
                    if (angle < 10) {
                        direction = 2;
                    } else if (angle > 39) {
                        direction = 1;
                    } else {
                        direction = 0;
                    }
                    attackDirection = (byte) direction;
                    startAttack(0);
                    if (falling || jumping) {
                        bounceJump = true;
                        startJump();
                    }
                    // Shot strikes score 50 times the combo, which startAttack has just raised.
                    score += 50 * comboCount;
                }
            }
        }
        int index = this.entityCount;
        while (--index >= 0 && health > 0) {
            byte type = entityType[index];
            byte kind = entityKind[index];
            if (type != -1 && kind != -1) {
                // After a hit an entity ignores contact for 7 frames, so one overlap is not
                // counted on several frames.
                if (entityHitDelay[index] > 0) {
                    entityHitDelay[index]--;
                    continue;
                }
                short x = entityX[index];
                short y = entityY[index];
                boolean bossBodyContact = false;
                int onBossHead = 0;
                int boxL;
                if (entityFacingRight[index]) {
                    boxL = x + boxLeft[kind];
                } else {
                    // Hit boxes are defined for right-facing sprites; facing left, the box is
                    // mirrored across the frame width.
                    boxL = x + (frameWidth[kind] - (boxWidth[kind] + boxLeft[kind]));
                }
                int boxR = boxL + boxWidth[kind];
                int boxT = y + boxTop[kind];
                int boxB;
                // Kind 3's first frame has a box 5 pixels shorter at the top, and kind 2's frame 5
                // a box only 14 tall.
                if (kind == 3 && entityFrame[index] == 0) {
                    boxT += 5;
                    boxB = boxT + (boxHeight[kind] - 5);
                } else if (kind == 2 && entityFrame[index] == 5) {
                    boxB = boxT + 14;
                } else {
                    boxB = boxT + boxHeight[kind];
                }
                if (left >= boxR || top >= boxB || right <= boxL || bottom <= boxT) {
                    // When its main box misses, the boss can still be touched on a 19×5 strip
                    // along its head.
                    if (type != 8) {
                        continue;
                    }
                    if (entityFacingRight[index]) {
                        boxL = x + 24;
                    } else {
                        boxL = x + 7;
                    }
                    boxR = boxL + 19;
                    boxT = y + 7;
                    boxB = boxT + 5;
                    if (left >= boxR || top >= boxB || right <= boxL || bottom <= boxT) {
                        continue;
                    }
                    onBossHead = 1;
                }
                // The boss also has an 8×31 body box; touching it while vulnerable hurts the
                // player even if a strike would otherwise land.
                if (type == 8) {
                    bossBodyContact = this.playerVulnerable;
                    if (entityFacingRight[index]) {
                        boxL = x + 15;
                    } else {
                        boxL = x + 27;
                    }
                    boxR = boxL + 8;
                    boxT = y + 13;
                    boxB = boxT + 31;
                    if (left >= boxR || top >= boxB || right <= boxL || bottom <= boxT) {
                        bossBodyContact = false;
                    }
                }
                int boxCenterX = boxL + (boxR - boxL >> 1);
                int boxCenterY = boxT + (boxB - boxT >> 1);
                switch (type) {
                    case 9:
                        // Touching an unlit checkpoint lights it, turns off the previous one and
                        // remembers the player's facing for the respawn.
                        if (entityAnimStep[index] == 0) {
                            if (checkpoint != -1) {
                                entityAnimStep[checkpoint] = 0;
                            }
                            entityAnimStep[index] = 1;
                            checkpointFacingRight = facingRight;
                            checkpoint = (byte) index;
                        }
                        continue;
                    case 10:
                        // The extra life works once: one life, full health, then the pickup flies
                        // off and entityActive stops it from counting again.
                        if (entityActive[index]) {
                            continue;
                        }
                        livesFlashTimer = 12;
                        livesFlashDigit = 117;
                        lives++;
                        health = 9;
                        entityActive[index] = true;
                        entitySpeedLimit[index] = 0;
                        continue;
                    default:
                        {
                            if (levelEndTimer > 0 || entityHP[index] < 1) {
                                continue;
                            }
                            // A strike needs the player in the air with striking enabled and not
                            // against the boss body; otherwise only charging enemies or the boss
                            // body can hurt.
                            int canStrike = !falling && !jumping || !attackReady || bossBodyContact ? 0 : 1;
                            boolean hurtsPlayer = bossBodyContact;
                            if (canStrike == 0) {
                                if (!bossBodyContact && !entityCharging[index]) {
                                    continue;
                                }
                                hurtsPlayer = this.playerVulnerable;
                            }
                            int velY = this.playerVel_y;
                            if (velY > 0) {
                                velY = -velY;
                            }
                            int velX = this.playerVel_x;
                            if (velX == 0 || this.playerVel_y <= 0) {
                                velX = centerX - (x + (frameWidth[kind] >> 1));
                                velY = centerY - (y + (frameHeight[kind] >> 1));
                            }
                            if (velX < 0) {
                                velX = -velX;
                            }
                            short angle = angleBetween(0, 0, velX, velY);
                            int direction;
                            if (angle < 10) {
                                direction = 2;
                            } else if (angle > 39) {
                                direction = 1;
                            } else {
                                direction = 0;
                            }
                            // penetration is how far the enemy box's bottom reaches below the top
                            // of the player's box.
                            int penetration = boxB - top;
                            int frontal = 0;
                            // Types 6 and 7 count as frontal when the player faces the same way
                            // and is past their centre, or faces them while above their centre by
                            // more than 4 pixels.
                            if (type == 6 || type == 7) {
                                if (facingRight == entityFacingRight[index]) {
                                    if (entityFacingRight[index]) {
                                        if (centerX > boxCenterX) {
                                            frontal = 1;
                                        }
                                    } else if (centerX < boxCenterX) {
                                        frontal = 1;
                                    }
                                } else if (boxCenterY - 4 > centerY) {
                                    frontal = 1;
                                }
                            }
                            // While invulnerable, the player cannot strike types 6 and 7 frontally
                            // but is never hurt by this test.
                            if (!this.playerVulnerable) {
                                if (frontal != 0) {
                                    canStrike = 0;
                                }
                            } else if (type == 8) {
                                if (onBossHead != 0 && facingRight == entityFacingRight[index]) {
                                    if (facingRight) {
                                        if (x + 24 + 19 - playerX <= 12) {
                                            bossBodyContact = this.playerVulnerable;
                                        }
                                    } else if (playerX + 27 - (x + 7) <= 12) {
                                        bossBodyContact = this.playerVulnerable;
                                    }
                                }
                            } else {
                                // Jumping up into an enemy from below hurts when the rise does not
                                // clear the box this frame, and so does falling with the centre
                                // below the box. Reaching the far sixth of the box hurts too: a
                                // 24-pixel box has a 4-pixel edge.
                                if (jumping) {
                                    if (penetration > 0 && penetration + this.playerVel_y <= 0) {
                                        hurtsPlayer = true;
                                    }
                                } else if (centerY > boxB) {
                                    hurtsPlayer = true;
                                }
                                int edge = (boxR - boxL) / 6;
                                if (facingRight) {
                                    if (centerX > boxR - edge) {
                                        hurtsPlayer = true;
                                    }
                                } else if (centerX < boxL + edge) {
                                    hurtsPlayer = true;
                                }
                            }
                            // Shuttles and patrollers of types 6 and 7 can be landed on: a
                            // descending contact less than 5 pixels deep is not a hit.
                            if (hurtsPlayer && (type == 6 || type == 7) && penetration < 5 && this.playerVel_y >= 0 && (falling || jumping)) {
                                hurtsPlayer = false;
                            }
                            if (!hurtsPlayer && !bossBodyContact) {
                                if (canStrike != 0) {
                                    attackDirection = (byte) direction;
                                    // The boss raises attackLevel on every hit; other enemies only
                                    // on a different enemy than the last, so chaining across
                                    // several enemies builds strength. The cap is 10.
                                    if (type == 8) {
                                        if (attackLevel < 10) {
                                            attackLevel++;
                                        }
                                        lastHitEnemy = index;
                                    } else {
                                        projectileComboCounted = false;
                                        if (lastHitEnemy != index) {
                                            if (attackLevel < 10) {
                                                attackLevel++;
                                            }
                                            lastHitEnemy = index;
                                        }
                                    }
                                    // startAttack runs first because it can zero attackLevel when
                                    // no coins are left, making the hit deal 1 damage.
                                    startAttack(attackLevel);
                                    entitySavedFrame[index] = entityFrame[index];
                                    entityFrame[index] = attackFrames[kind];
                                    entityHitFlashTimer[index] = (byte) (kind == 3 ? 3 : 6);
                                    entityPalette[index] = 2;
                                    // Damage is attackLevel + 1 up to level 9 and 12 at level 10;
                                    // a third different enemy in a chain, at level 3, loses 4 hit
                                    // points.
                                    if (attackLevel <= 9) {
                                        entityHP[index] -= attackLevel + 1;
                                    } else {
                                        entityHP[index] -= 12;
                                    }
                                    if (entityHP[index] < 1) {
                                        // Killing the boss scores its map value and starts the
                                        // 85-frame level end; the end animation starts at entry 6
                                        // when the combo reached 10, otherwise at 0.
                                        if (type == 8) {
                                            score += bossScore;
                                            levelEndTimer = 85;
                                            finalCombo = comboCount;
                                            levelEndAnimPos = finalCombo >= 10 ? 6 : 0;
                                            bossExplodeTimer = 40;
                                            continue;
                                        }
                                        // Other kills score their base value times the combo: type
                                        // 3 at combo 4 gives 400.
                                        score += killScores[type] * comboCount;
                                        continue;
                                    }
                                    entityHitDelay[index] = 7;
                                }
                                continue;
                            }
                            damagePlayer(type == 8 ? 3 : 1);
                            continue;
                        }
                }
            }
        }
    }

    /**
     * State 23 shows burst frames 5 and 6, after which updateObjects frees the slot.
     */
    private final void popObject(int index) {
        objectState[index] = 23;
        objectFrame[index] = 5;
    }

    /**
     * Applies damage, capped at the current health, and scatters one collectable spark per point
     * lost into slots 37–45, then either starts dying or starts the hurt stun. Sparks fly sideways
     * from a base drawn from the player's motion, varied by up to 3 and clamped to -3…3.
     */
    private final void damagePlayer(int amount) {
        if (health < amount) {
            amount = health;
        }
        health -= amount;
        int sparkX = toFixed(playerX + 5);
        int sparkY = toFixed(playerY + 4);
        int spread;
        if (playerVel_x == 0) {
            // nextInt()%4 lies in -3…3, and a zero is pushed one step away from the facing
            // direction.
            spread = random.nextInt() % 4;
            if (spread == 0) {
                spread += facingRight ? -1 : 1;
            }
        } else if (random.nextInt() % 2 == 0) {
            spread = playerVel_x;
            if (spread > 0) {
                spread++;
            } else {
                spread--;
            }
        } else {
            spread = -playerVel_x;
            if (spread < 0) {
                spread++;
            } else {
                spread--;
            }
        }
        short life = 0;
        int tries = 9;
        int slot = this.nextSparkSlot;
        // lost health scatters as pickups that can be caught again
        while (--amount >= 0) {
            int free = -1;
            // Spark slots are probed round-robin from the cursor, with nine probes shared by all
            // sparks of one hit; once none is free the rest are dropped.
            while (--tries >= 0) {
                if (++slot >= 46) {
                    slot = 37;
                }
                if (objectState[slot] == 0) {
                    free = slot;
                    break;
                }
            }
            this.nextSparkSlot = (byte) slot;
            if (free == -1) {
                break;
            }
            int velX = spread + random.nextInt() % 4;
            if (velX < -3) {
                velX = -3;
            } else if (velX > 3) {
                velX = 3;
            }
            objectLife[free] = life;
            objectVelX[free] = (short) velX;
            objectVelY[free] = 6;
            objectBounces[free] = 4;
            objectX_fp[free] = sparkX;
            objectY_fp[free] = sparkY;
            objectState[free] = 11;
            int frame = random.nextInt() & 3;
            if (frame < 0) {
                frame = -frame;
            }
            objectFrame[free] = (byte) frame;
            objectSpeed[free] = 0;
            // Lives start at 0, -2, -4…, so each later spark needs two more frames before it can
            // be caught.
            life -= 2;
        }
        // Death: one life gone, a 15-frame freeze, then the body flies backward and up.
        if (health < 1) {
            normalPalette = true;
            livesFlashTimer = 12;
            livesFlashDigit = 127;
            lives--;
            accelDelay = 15;
            deathCounter = 0;
            playerDead = true;
            playerVel_x = (short) (facingRight ? -1 : 1);
            playerVel_y = -6;
        } else {
            playerVulnerable = false;
            playerHurt = true;
            hurtTimer = 13;
            hurtWhileFalling = falling;
            endCombo(true);
        }
        playerFrame = 21;
    }

    /**
     * Starts an attack at the given level, spending one coin; with no coins it drops to sequence 0
     * and clears attackLevel. It locks the world and places the slash effect ahead of the player
     * by strike direction, mirrored around the 27-pixel width when facing left.
     */
    private final void startAttack(int level) {
        comboCount++;
        if (coins > 0) {
            if (--coins < 1) {
                coinsFlashTimer = 12;
                coinsFlashDigit = 127;
            }
        } else {
            attackLevel = 0;
            level = 0;
        }
        attackActive = true;
        attackLocked = true;
        attackFacingRight = facingRight;
        attackLevelUsed = level;
        attackSeqPos = comboPtrs[level];
        int offsetX;
        int offsetY;
        if (attackDirection == 1) {
            offsetX = 24;
            offsetY = 18;
        } else if (attackDirection == 0) {
            offsetX = 20;
            offsetY = 22;
        } else {
            offsetX = 12;
            offsetY = 23;
        }
        offsetX -= 16;
        if (facingRight) {
            attackEffectX = (short) (playerX + offsetX);
        } else {
            attackEffectX = (short) (playerX + (27 - offsetX));
        }
        attackEffectY = (short) (playerY + offsetY - 13);
        // An attack begun while falling also starts a bounce jump.
        if (falling) {
            bounceJump = true;
            startJump();
        }
    }

    /**
     * Plays one byte of the attack sequence per frame. -121 ends the attack. -123 releases the
     * lock, letting the world move again while the effect continues, and flashes the player at
     * levels above 0. -124 and -126 push player and effect 2 or 1 steps along the strike and
     * restore the struck enemy's palette; -125 sets it to the hit palette. After a marker the next
     * byte is the frame.
     */
    private final void updateAttack() {
        int push = 0;
        if (!attackActive) {
            return;
        }
        byte frame = attackData[attackSeqPos++];
        if (frame == -121) {
            attackActive = false;
            attackLocked = false;
            attackDirection = -1;
            return;
        }
        int altFrame = 0;
        if (frame == -123) {
            attackLocked = false;
            if (attackLevelUsed > 0) {
                attackFlash = true;
            }
            frame = attackData[attackSeqPos++];
        } else if (frame == -124) {
            altFrame = 1;
            frame = attackData[attackSeqPos++];
            push = 2;
            if (lastHitEnemy != -1) {
                entityPalette[lastHitEnemy] = 1;
            }
        } else if (frame == -126) {
            altFrame = 1;
            frame = attackData[attackSeqPos++];
            push = 1;
            if (lastHitEnemy != -1) {
                entityPalette[lastHitEnemy] = 1;
            }
        } else if (frame == -125) {
            frame = attackData[attackSeqPos++];
            if (lastHitEnemy != -1) {
                entityPalette[lastHitEnemy] = 2;
            }
        }
        if (push != 0) {
            int dx = 0;
            int dy = 0;
            // One push step moves 3 pixels sideways, 2 and 2 diagonally, or 3 down, scaled by the
            // push.
            if (attackDirection == 1) {
                dx = facingRight ? 3 : -3;
            } else if (attackDirection == 0) {
                dx = facingRight ? 2 : -2;
                dy = 2;
            } else {
                dy = 3;
            }
            playerX += dx * push;
            playerY += dy * push;
            attackEffectX += dx * push;
            attackEffectY += dy * push;
        }
        attackEffectFrame = (byte) (frame + 69);
        if (attackLocked) {
            // Attack poses are 16 + 2×direction, one less on pushing frames: a downward strike
            // uses 20 and 19.
            playerFrame = (short) (15 + (attackDirection << 1) + 1);
            if (altFrame != 0) {
                playerFrame--;
            }
        }
    }

    /**
     * Draws entities in the camera view, either all but the checkpoints or only the checkpoints;
     * runGameFrame uses the second call so checkpoints are drawn over the player. Left-facing
     * sprites pass their right edge and transform 4, the same convention used for the player.
     */
    private final void drawEntities(boolean checkpointsOnly) {
        int index = this.entityCount;
        while (--index >= 0) {
            byte kind = entityKind[index];
            if ((checkpointsOnly ? kind != 5 : kind == 5) || entityType[index] == -1 || kind == -1 || entityY[index] + 1 >= cam_yPos_b || entityY[index] + frameHeight[kind] <= cam_yPos) {
                continue;
            }
            int image = entityFrame[index] + frameBase[kind];
            if (entityFacingRight[index]) {
                if (entityX[index] < cam_xPos_r && entityX[index] + frameWidth[kind] > cam_xPos) {
                    map.drawSprite(entityX[index], entityY[index] + 1, image, entityPalette[index], 0);
                }
                continue;
            }
            if (entityX[index] < cam_xPos_r && entityX[index] + frameWidth[kind] > cam_xPos) {
                map.drawSprite(entityX[index] + frameWidth[kind], entityY[index] + 1, image, entityPalette[index], 4);
            }
        }
    }

    /**
     * Advances every live entity one frame: deaths and explosions, hit flash, turning, boss
     * activation, charges at a nearby player, boss patterns and firing, checkpoint and extra-life
     * animation, shooters, the shuttle, patrols, and the walk cycle.
     */
    private final void updateEntities() {
        int index = this.entityCount;
        short px = playerX;
        short py = this.playerY;
        int centerX = px + 13;
        int centerY = py + 12;
        int rightEdge = px + 27;
        int feetY = py + 24;
        // The kill sets the timer to 40 and the loop below hides the boss, so on the next frame
        // coins drop and then one explosion per frame goes off within 24 pixels of its centre.
        if (entityKind[bossIndex] == -1) {
            if (bossExplodeTimer == 40) {
                dropCoins(entityX[bossIndex], entityY[bossIndex], 8);
            }
            if (--bossExplodeTimer > 0) {
                spawnExplosion(entityX[bossIndex] + 25 + random.nextInt() % 25, entityY[bossIndex] + 23 + random.nextInt() % 23);
            }
        }
        while (--index >= 0) {
            byte type = entityType[index];
            if (type == -1) {
                continue;
            }
            byte kind = entityKind[index];
            if (kind == -1) {
                continue;
            }
            byte step = entityAnimStep[index];
            // A defeated kind-2 entity falls, speeding up to 6 pixels a frame, until below the
            // map; others explode, drop coins and vanish at once. The boss's explosion is handled
            // above.
            if (entityHP[index] < 1) {
                if (kind == 2) {
                    if (entityFrame[index] != 6) {
                        entityPalette[index] = 1;
                        entityFrame[index] = 6;
                        spawnExplosion(entityX[index] + (frameWidth[kind] >> 1), entityY[index] + (frameHeight[kind] >> 1));
                        dropCoins(entityX[index], entityY[index], type);
                    }
                    if (entitySpeed[index] < 6) {
                        entitySpeed[index]++;
                    }
                    entityY[index] += entitySpeed[index];
                    if (entityY[index] > map.mapHeight) {
                        entityKind[index] = -1;
                    }
                    continue;
                }
                if (index != bossIndex) {
                    spawnExplosion(entityX[index] + (frameWidth[kind] >> 1), entityY[index] + (frameHeight[kind] >> 1));
                    dropCoins(entityX[index], entityY[index], type);
                }
                entityKind[index] = -1;
                continue;
            }
            // A struck entity stays frozen in its hit frame for 3 or 6 frames, then returns to the
            // frame it had; the hit palette clears once the hit delay drops below 6.
            if (entityHitFlashTimer[index] > 0) {
                if (entityHitDelay[index] < 6) {
                    entityPalette[index] = 1;
                }
                if (--entityHitFlashTimer[index] >= 1) {
                    continue;
                }
                if (entitySavedFrame[index] != -1) {
                    entityFrame[index] = entitySavedFrame[index];
                }
            }
            // An enraged boss flashes palette 3 one frame in every six.
            if (bossEnraged && index == bossIndex && entityPalette[index] != 2) {
                entityPalette[index] = (byte) (frameCounter % 6 < 1 ? 3 : 1);
            }
            // A turn holds the turn frame 5 frames, then resumes at the idle frame; a type 5
            // shooter also has its cooldown counter cut to a third.
            if (entityTurning[index]) {
                if (--entitySubFrameDelay[index] > 0) {
                    continue;
                }
                entityTurning[index] = false;
                byte idle = idleFrames[kind];
                if (idle != -1) {
                    step = idle;
                    entityFrame[index] = idle;
                }
                if (type == 5) {
                    entityCounter[index] /= 3;
                }
            }
            boolean faceRight = entityFacingRight[index];
            byte width = frameWidth[kind];
            byte height = frameHeight[kind];
            int midX = entityX[index] + (width >> 1);
            int endX = entityX[index] + width;
            // The boss wakes only when fully inside the view, and sleeps again once the camera is
            // more than two screens (352 or 416 pixels) away sideways or above it, or 104 pixels
            // below. It is not updated while asleep.
            if (type == 8) {
                if (!bossActive) {
                    if (entityY[index] >= cam_yPos && entityY[index] + 47 <= cam_yPos_b && entityX[index] >= cam_xPos && entityX[index] + 50 <= cam_xPos_r) {
                        bossActive = true;
                    }
                } else {
                    int minX = entityX[index] - 352;
                    int maxX = entityX[index] + 50 + 352;
                    int minY = entityY[index] - 416;
                    int maxY = entityY[index] + 47 + 104;
                    if (cam_xPos + 176 < minX || cam_xPos > maxX || cam_yPos + 208 < minY || cam_yPos > maxY) {
                        bossActive = false;
                    }
                }
                if (!bossActive) {
                    continue;
                }
            }
            int ignorePlayer = 1;
            // Patrollers and shuttles (6, 7), the boss and idle entities of types 0–5 react to the
            // player; pickups, checkpoints and busy shooters do not.
            if (type <= 8 && (type == 6 || type == 7 || !entityActive[index])) {
                ignorePlayer = 0;
            }
            if (ignorePlayer == 0) {
                int gapX;
                if (entityFacingRight[index]) {
                    gapX = playerX - endX;
                } else {
                    gapX = entityX[index] - rightEdge;
                }
                int dxToPlayer = midX - centerX;
                if (entityRestTimer[index] > 0) {
                    entityRestTimer[index]--;
                } else {
                    if (type == 8) {
                        if (entityChargeCount[index] <= 0 && !entityActive[index] && bossActive) {
                            // The boss turns round when the player is more than 60 minus the level
                            // number pixels behind it: 58 on level 2.
                            int turnDistance = 60 - currentLevel;
                            if (dxToPlayer < 0) {
                                if (!faceRight && dxToPlayer <= -turnDistance) {
                                    entityFacingRight[index] = true;
                                }
                            } else if (faceRight && dxToPlayer >= turnDistance) {
                                entityFacingRight[index] = false;
                            }
                        } else {
                            ignorePlayer = 1;
                        }
                    } else {
                        // Ground enemies react only to a player on the ground within 12 pixels
                        // vertically, or 10 for types 6 and 7.
                        int dyToPlayer = centerY - (entityY[index] + (height >> 1));
                        if (type != 7 && type != 6) {
                            if (dyToPlayer < -12 || dyToPlayer > 12) {
                                ignorePlayer = 1;
                            }
                        } else if (dyToPlayer < -10 || dyToPlayer > 10) {
                            ignorePlayer = 1;
                        }
                        if (falling || jumping) {
                            ignorePlayer = 1;
                        }
                        if (ignorePlayer == 0) {
                            // With the player behind, types other than 0 and 3 turn round if it is
                            // within 5 pixels. In front, a charge needs the player to overlap the
                            // front edge by 12 to 40 pixels.
                            if (dxToPlayer < 0) {
                                if (!faceRight) {
                                    if (type != 0 && type != 3) {
                                        if (dxToPlayer < -5) {
                                            ignorePlayer = 1;
                                        } else {
                                            entityFacingRight[index] = true;
                                        }
                                    } else {
                                        ignorePlayer = 1;
                                    }
                                } else if (gapX > -12 || gapX < -40) {
                                    ignorePlayer = 1;
                                }
                            } else if (faceRight) {
                                if (type != 0 && type != 3) {
                                    if (dxToPlayer > 5) {
                                        ignorePlayer = 1;
                                    } else {
                                        entityFacingRight[index] = false;
                                    }
                                } else {
                                    ignorePlayer = 1;
                                }
                            } else if (gapX > -12 || gapX < -40) {
                                ignorePlayer = 1;
                            }
                        }
                    }
                    if (ignorePlayer == 0) {
                        startCharge(index);
                    }
                }
                // A charge alternates attack and idle frames two frames each, counting down each
                // time the attack frame returns; the boss also moves along its range on attack
                // frames. A finished charge rests for 20 frames, or 14 minus the level for an
                // enraged boss.
                if (entityCharging[index]) {
                    if (--entitySubFrameDelay[index] > 0) {
                        if (index == bossIndex && entityChargeFrame[index]) {
                            if (entityFacingRight[index]) {
                                if (entityX[index] < entityMax[index]) {
                                    entityX[index] += bossChargeSpeed;
                                } else if (entityChargeCount[index] == 0) {
                                    entityFacingRight[index] = false;
                                }
                            } else if (entityX[index] > entityMin[index]) {
                                entityX[index] -= bossChargeSpeed;
                            } else if (entityChargeCount[index] == 0) {
                                entityFacingRight[index] = true;
                            }
                        }
                    } else {
                        entityChargeFrame[index] = !entityChargeFrame[index];
                        if (!entityChargeFrame[index]) {
                            entitySubFrameDelay[index] = 2;
                        } else if (--entityChargeCount[index] > 0) {
                            entitySubFrameDelay[index] = 2;
                        } else {
                            if (index == bossIndex && bossEnraged) {
                                entityRestTimer[index] = (byte) (14 - currentLevel);
                            } else {
                                entityRestTimer[index] = 20;
                            }
                            entityCharging[index] = false;
                            entityChargeFrame[index] = false;
                        }
                    }
                    updateChargeFrame(index);
                }
                if (entityCharging[index]) {
                    continue;
                }
            }
            // The boss picks pattern 0 on its first active frame. Left still for 100 - 5×level
            // frames outside its shooting pose, it turns and charges. The shooting pose lasts the
            // 5 frames set by bossShootPose and shows frame 1.
            if (type == 8) {
                if (bossPattern == -1) {
                    setBossPattern(0);
                }
                if (bossLastX != entityX[index]) {
                    bossStillTimer = 0;
                    bossLastX = entityX[index];
                } else if (++bossStillTimer >= 100 - currentLevel * 5 && !entityActive[index]) {
                    entityFacingRight[index] = !entityFacingRight[index];
                    startCharge(index);
                    bossStillTimer = 0;
                    bossLastX = entityX[index];
                }
                if (entityActive[index] && --entityCounter[index] < 1) {
                    entityActive[index] = false;
                }
                // When a shot fails for lack of slots, bossFire leaves the timer below 1, so the
                // boss retries on the next frame.
                if (--bossFireTimer < 1) {
                    bossFire();
                }
                if (entityActive[index]) {
                    entityFrame[index] = 1;
                    continue;
                }
                entityFrame[index] = 0;
                continue;
            }
            if (type == 9) {
                // A lit checkpoint cycles frames 1–3; unlit it stays on frame 0.
                if (entityFrame[index] > 0) {
                    step++;
                    if (step >= 4) {
                        step = 1;
                    }
                }
                entityFrame[index] = step;
            } else if (type == 10) {
                step++;
                if (step >= cycleFrames.length) {
                    step = 0;
                }
                entityFrame[index] = cycleFrames[step];
                // Once collected, the extra life rises, speeding up to 8 pixels a frame, and is
                // removed for good above y -20.
                if (entityActive[index]) {
                    if (entitySpeedLimit[index] < 8) {
                        entitySpeedLimit[index]++;
                    }
                    entityY[index] -= entitySpeedLimit[index];
                    if (entityY[index] < -20) {
                        entityType[index] = -1;
                    }
                }
            } else {
                // Types 4, idle 5, 1 and 7 turn toward a player behind them; when the kind has a
                // turn frame, that frame is spent turning.
                if ((type == 4 || type == 5 && !entityActive[index] || type == 1 || type == 7)
                        && (faceRight ? midX > centerX && turnEntity(index, false) : midX < centerX && turnEntity(index, true))) {
                    continue;
                }
                int moved = 0;
                if (entitySpeed[index] < 0) {
                    entitySpeed[index] = 0;
                }
                if (type != 2 && type != 6) {
                    // The shuttle moves vertically and starts braking when within brakeDistance of
                    // its end. With top speed 4 and end 200 it brakes from y 180, losing 1 speed
                    // every other frame, and stops on the end before reversing.
                    if (type == 7) {
                        entityCounter[index]++;
                        entityY[index] += entitySpeed[index] * (entityActive[index] ? 1 : -1);
                        moved = 1;
                        if (entityActive[index]) {
                            int stopY = entityMax[index] - brakeDistance[entitySpeed[index]];
                            if (entityY[index] >= stopY) {
                                if (entityCounter[index] % 2 == 0 && --entitySpeed[index] < 1) {
                                    entityActive[index] = false;
                                    moved = 0;
                                }
                            } else if (entitySpeed[index] < entitySpeedLimit[index]) {
                                entitySpeed[index]++;
                            }
                        } else {
                            int stopY = entityMin[index] + brakeDistance[entitySpeed[index]];
                            if (entityY[index] <= stopY) {
                                if (entityCounter[index] % 2 == 0 && --entitySpeed[index] < 1) {
                                    entityActive[index] = true;
                                    moved = 0;
                                }
                            } else if (entitySpeed[index] < entitySpeedLimit[index]) {
                                entitySpeed[index]++;
                            }
                        }
                    } else {
                        entityCounter[index]++;
                        if (entityActive[index]) {
                            // A shooter holds its shooting frame for 7 frames. Type 5 then fires
                            // again while its shot count lasts: starting at 4 it fires three more
                            // times, four shots in all.
                            if (entityCounter[index] > 6) {
                                int finished = 1;
                                if (type == 5 && --entitySpeedLimit[index] > 0) {
                                    finished = 0;
                                    entityCounter[index] = 0;
                                    fireProjectile(index, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0);
                                }
                                if (finished != 0) {
                                    entityActive[index] = false;
                                    entityCounter[index] = 0;
                                    entityFrame[index] = idleFrames[kind];
                                }
                            }
                        } else {
                            int distY = entityY[index] - this.playerY;
                            if (distY < 0) {
                                distY = -distY;
                            }
                            int distX = entityX[index] - playerX;
                            if (distX < 0) {
                                distX = -distX;
                            }
                            // An idle shooter fires when the player is within 200 pixels across
                            // and 140 vertically and its cooldown counter has passed entityParam;
                            // if no shot slot is free it stays idle and tries again.
                            if (distY < 140 && distX < 200 && entityCounter[index] > entityParam[index]
                                    && fireProjectile(index, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0)) {
                                entityActive[index] = true;
                                entityCounter[index] = 0;
                                entityFrame[index] = attackFrames[kind];
                                if (type == 5) {
                                    entitySpeedLimit[index] = 4;
                                }
                            }
                        }
                    }
                } else {
                    // Patrollers move sideways with the same braking as the shuttle and turn at
                    // each end.
                    entityCounter[index]++;
                    entityX[index] += entitySpeed[index] * (faceRight ? 1 : -1);
                    moved = 1;
                    if (faceRight) {
                        int stopX = entityMax[index] - brakeDistance[entitySpeed[index]];
                        if (entityX[index] >= stopX) {
                            if (entityCounter[index] % 2 == 0 && --entitySpeed[index] < 1) {
                                turnEntity(index, false);
                                moved = 0;
                            }
                        } else if (entitySpeed[index] < entitySpeedLimit[index]) {
                            entitySpeed[index]++;
                        }
                    } else {
                        int stopX = entityMin[index] + brakeDistance[entitySpeed[index]];
                        if (entityX[index] <= stopX) {
                            if (entityCounter[index] % 2 == 0 && --entitySpeed[index] < 1) {
                                turnEntity(index, true);
                                moved = 0;
                            }
                        } else if (entitySpeed[index] < entitySpeedLimit[index]) {
                            entitySpeed[index]++;
                        }
                    }
                }
                if (moved != 0) {
                    byte delay;
                    // Each moving frame takes 1 + 2×speed off the sub-frame delay, and every time
                    // it goes negative the walk step advances and 8 is added. At speed 3 a delay
                    // of 0 becomes -7, then 1: one step per frame, so faster movers animate
                    // faster.
                    for (delay = (byte) (entitySubFrameDelay[index] - (1 + (entitySpeed[index] << 1))); delay < 0; delay += 8) {
                        step++;
                        if (step >= 4) {
                            step = 0;
                        }
                    }
                    // Kind 1 plays its four steps as frames 2, 1, 0, 1.
                    if (kind == 1) {
                        if (step == 0) {
                            entityFrame[index] = 2;
                        } else if (step == 2) {
                            entityFrame[index] = 0;
                        } else {
                            entityFrame[index] = 1;
                        }
                    } else {
                        entityFrame[index] = step;
                    }
                    entitySubFrameDelay[index] = delay;
                }
            }
            entityAnimStep[index] = step;
        }
    }

    /**
     * Sets the new facing at once; returns true and starts a 5-frame turn pose only when the kind
     * has a turn frame.
     */
    private final boolean turnEntity(int index, boolean faceRight) {
        entityFacingRight[index] = faceRight;
        byte frame = turnFrames[entityKind[index]];
        if (frame != -1) {
            entityFrame[index] = frame;
            entityTurning[index] = true;
            entitySubFrameDelay[index] = 5;
            return true;
        }
        return false;
    }

    /**
     * Returns the signed turn toward target along the shorter way round a 256-step circle, capped
     * at maxStep. From 250 to 10 the difference is -240, beyond half a turn, so the turn is
     * positive and crosses 0.
     */
    private short turnTowards(short current, short target, short maxStep) {
        short diff = (short) (target - current);
        if (diff == 0) {
            return 0;
        }
        short step = (short) (diff < 0 ? -diff : diff);
        if (step > maxStep) {
            step = maxStep;
        }
        if (diff > 0) {
            if (diff > 128) {
                return (short) -step;
            }
            return step;
        }
        if (diff < -128) {
            return step;
        }
        return (short) -step;
    }

    // angle in 256 steps per turn
    private final short angleBetween(int fromX, int fromY, int toX, int toY) {
        // 0 points up the screen and angles grow clockwise: 64 right, 128 down, 192 left. Both
        // axes are shrunk, first by eighths and then by halves, until each is below 16, which
        // keeps their ratio roughly: (200, 100) becomes (25, 12) and then (12, 6). The reduced
        // pair indexes atanTable and the quadrant is restored afterward.
        int dx = toX - fromX;
        int dy = fromY - toY;
        int quadrant = 0;
        if (dx < 0) {
            dx = -dx;
            quadrant |= 2;
        }
        if (dy < 0) {
            dy = -dy;
            quadrant |= 1;
        }
        for (; dx >= 64 || dy >= 64; dx >>= 3, dy >>= 3) {}
        for (; dx >= 16 || dy >= 16; dx >>= 1, dy >>= 1) {}
        if (dx == 0) {
            if (quadrant % 2 == 1) {
                return 128;
            }
            return 0;
        }
        if (dy == 0) {
            if (quadrant >= 2) {
                return 192;
            }
            return 64;
        }
        int angle = atanTable[dy * 16 + dx];
        if (quadrant == 1) {
            angle = 128 - angle;
        } else if (quadrant == 2) {
            angle = 256 - angle;
        } else if (quadrant == 3) {
            angle = 128 + angle;
        }
        return (short) angle;
    }

    /**
     * Returns the sine value times length; angles from 128 on reuse the first half negated. With
     * angle 0 pointing up it gives the x part of a motion, in the same fixed-point scale the
     * callers add to positions.
     */
    private int sinMul(int angle, int length) {
        if (angle >= 128) {
            angle -= 128;
            length = -length;
        }
        return sinTable[angle] * length;
    }

    /**
     * The y counterpart of sinMul: shifting by 64 turns it into a cosine, and negating makes angle
     * 0 move up the screen, where y shrinks.
     */
    private int cosMul(int angle, int length) {
        angle += 64;
        if (angle >= 256) {
            angle -= 256;
        }
        if (angle >= 128) {
            angle -= 128;
            length = -length;
        }
        return sinTable[angle] * -length;
    }

    /**
     * Positions keep 8 fractional bits, so toFixed(3) is 768 and fromFixed(768) is 3; the
     * arithmetic shift rounds negative values down.
     */
    private int toFixed(int value) {
        return value << 8;
    }

    private short fromFixed(int value) {
        return (short) (value >> 8);
    }

    /**
     * Corrects only once, so inputs must lie between -256 and 511.
     */
    private short wrapAngle(short angle) {
        if (angle < 0) {
            angle += 256;
        } else if (angle >= 256) {
            angle -= 256;
        }
        return angle;
    }

    /**
     * Scans the 25 coin slots from the cursor and takes the first empty one, moving the cursor
     * past it. With none empty it takes the resting small coin with the highest life counter, or
     * returns -1.
     */
    private final int findFreeCoinSlot() {
        int tries = 25;
        int slot = this.nextCoinSlot;
        short oldest = 0;
        int found = -1;
        while (--tries >= 0) {
            if (objectState[slot] == 0) {
                found = slot;
                slot++;
                this.nextCoinSlot = (byte) (slot % 25);
                break;
            }
            if (objectState[slot] == 1 && !objectIsBig[slot] && objectLife[slot] > oldest) {
                oldest = objectLife[slot];
                found = slot;
            }
            if (++slot >= 25) {
                slot = 0;
            }
        }
        return found;
    }

    /**
     * Drops coins at a defeated entity: the boss's map amount, 2 for types 0–2, 3 for 3–5, 1 for 6
     * and 7, none above 8. They start centred on the entity (a coin box is 29×24) and burst upward
     * at random angles up to 39 steps either side of straight up.
     */
    private void dropCoins(short x, short y, int type) {
        int count;
        if (type == 8) {
            count = this.bossCoinCount;
        } else if (type <= 2) {
            count = 2;
        } else if (type <= 5) {
            count = 3;
        } else {
            if (type > 7) {
                return;
            }
            count = 1;
        }
        int startX = toFixed(x - (29 - frameWidth[typeToKind[type]] >> 1));
        int startY = toFixed(y - (24 - frameHeight[typeToKind[type]] >> 1));
        while (--count >= 0) {
            int slot = findFreeCoinSlot();
            if (slot == -1) {
                return;
            }
            objectIsBig[slot] = false;
            objectLife[slot] = 0;
            objectVelX[slot] = 3;
            // Each coin waits 0–8 frames before gravity starts, counted down in objectSpeed.
            byte delay = (byte) (random.nextInt() % 9);
            if (delay < 0) {
                delay = (byte) -delay;
            }
            objectVelY[slot] = 6;
            objectBounces[slot] = 4;
            objectX_fp[slot] = startX;
            objectY_fp[slot] = startY;
            objectState[slot] = 2;
            objectFrame[slot] = coinFrameSeed;
            objectSpeed[slot] = (short) delay;
            objectAngle[slot] = wrapAngle((short) (random.nextInt() % 40));
            coinFrameSeed = (byte) ((coinFrameSeed + 1) % 4);
        }
    }

    /**
     * Advances every used object slot one frame. States: 1 resting coin, 2 bouncing coin, 3 coin
     * flying to the player, 4 collected coin, 11 bouncing spark, 12 resting spark, 13 health
     * rising, 21 straight shot, 22 homing shot, 23 burst. Coins and sparks then share the wall and
     * floor movement at the end.
     */
    private final void updateObjects() {
        int index = 46;
        short speed = 1;
        while (--index >= 0) {
            byte state = objectState[index];
            if (state == 0) {
                continue;
            }
            short life = this.objectLife[index];
            if (state == 21) {
                // straight shot
                short remaining = (short) (life - objectBounces[index]);
                if (remaining <= 0) {
                    popObject(index);
                    continue;
                }
                this.objectLife[index] = remaining;
                short angle = objectAngle[index];
                // Shots heading rightward spin their frames forward, those heading left backward.
                if (angle < 128) {
                    if (++objectFrame[index] >= 5) {
                        objectFrame[index] = 0;
                    }
                } else if (--objectFrame[index] < 0) {
                    objectFrame[index] = 4;
                }
                objectSpeed[index] += objectBounces[index];
                objectX_fp[index] = toFixed(objectVelX[index]) + sinMul(angle, objectSpeed[index]);
                objectY_fp[index] = toFixed(objectVelY[index]) + cosMul(angle, objectSpeed[index]);
                if (isSolidAt(fromFixed(objectX_fp[index]) + 4, fromFixed(objectY_fp[index]) + 4)) {
                    popObject(index);
                }
                continue;
            }
            if (state == 22) {
                // homing shot
                if (objectSpeed[index] < objectBounces[index]) {
                    objectSpeed[index]++;
                }
                short remaining = (short) (life - objectSpeed[index]);
                if (remaining <= 0) {
                    popObject(index);
                    continue;
                }
                this.objectLife[index] = remaining;
                // A homing shot first flies straight for its turn delay, then turns toward the
                // player's centre by at most its turn rate per frame, rotating its frame with each
                // turn.
                if (objectStartX[index] > 0) {
                    objectStartX[index]--;
                } else {
                    short target = angleBetween(fromFixed(objectX_fp[index]) + 8, fromFixed(objectY_fp[index]) + 8, playerX + 13, playerY + 12);
                    short turn = turnTowards(objectAngle[index], target, objectStartY[index]);
                    if (turn != 0) {
                        objectFrame[index] += turn > 0 ? 1 : -1;
                        if (objectFrame[index] < 0) {
                            objectFrame[index] += 5;
                        } else if (objectFrame[index] >= 5) {
                            objectFrame[index] -= 5;
                        }
                        objectAngle[index] = wrapAngle((short) (objectAngle[index] + turn));
                    }
                }
                objectX_fp[index] += sinMul(objectAngle[index], objectSpeed[index]);
                objectY_fp[index] += cosMul(objectAngle[index], objectSpeed[index]);
                if (isSolidAt(fromFixed(objectX_fp[index]) + 4, fromFixed(objectY_fp[index]) + 4)) {
                    popObject(index);
                }
                continue;
            }
            // The burst shows frames 5 and 6 and then frees the slot.
            if (state == 23) {
                if (++objectFrame[index] >= 7) {
                    objectState[index] = 0;
                }
                continue;
            }
            if (state == 13) {
                // A caught spark rises, speeding up to 8 pixels a frame, alternates frames 1 and
                // 2, and is freed above y -16.
                if (objectVelY[index] < 8) {
                    objectVelY[index]++;
                }
                objectY_fp[index] -= toFixed(objectVelY[index]);
                if (objectY_fp[index] < toFixed(-16)) {
                    objectState[index] = 0;
                }
                objectFrame[index] ^= 3;
                continue;
            }
            if (state != 12 && state != 11) {
                // A collected coin plays four more frames while flying on at speeds read from its
                // table at a position that falls by 3 each frame.
                if (state == 4) {
                    if (++objectFrame[index] >= 4) {
                        objectState[index] = 0;
                        continue;
                    }
                    if (objectIsBig[index]) {
                        speed = bigCoinSpeed[life];
                    } else {
                        speed = coinSpeed[life];
                    }
                    life -= 3;
                    if (life < 0) {
                        life = 0;
                    }
                    this.objectLife[index] = life;
                } else if (state == 3) {
                    int length;
                    if (objectIsBig[index]) {
                        speed = bigCoinSpeed[life];
                        length = bigCoinSpeed.length;
                    } else {
                        speed = coinSpeed[life];
                        length = coinSpeed.length;
                    }
                    if (life < length - 1) {
                        life++;
                        this.objectLife[index] = life;
                    }
                    if ((frameCounter & 1) == 0) {
                        if (++objectFrame[index] >= 4) {
                            objectFrame[index] = 0;
                        }
                    }
                } else {
                    // Resting and bouncing coins animate every other frame; resting ones do not
                    // move.
                    life++;
                    this.objectLife[index] = life;
                    if ((life & 1) == 0) {
                        if (++objectFrame[index] >= 4) {
                            objectFrame[index] = 0;
                        }
                    }
                    if (state == 1) {
                        continue;
                    }
                }
            } else {
                // Sparks vanish after 130 frames of life.
                life++;
                this.objectLife[index] = life;
                if (life > 130) {
                    objectState[index] = 0;
                    continue;
                }
                if (++objectFrame[index] >= 4) {
                    objectFrame[index] = 0;
                }
            }
            if (state != 3 && state != 4) {
                if (state > 5) {
                    // Sparks gain downward speed every other frame; coins only after their start
                    // delay, on odd frames, down to -6.
                    if (life > 0 && life % 2 == 1) {
                        objectVelY[index]--;
                    }
                } else if (--objectSpeed[index] < 0 && frameCounter % 2 == 1 && objectVelY[index] > -6) {
                    objectVelY[index]--;
                }
            } else {
                // collected coin flies towards the player
                short heading = objectHomingAngle[index];
                // The flying coin turns at most 16 steps a frame toward the player's centre and
                // moves along its heading.
                short newHeading = wrapAngle((short) (heading + turnTowards(heading, angleBetween(fromFixed(objectX_fp[index]) + 14, fromFixed(objectY_fp[index]) + 12, playerX + 13, playerY + 12), (short) 16)));
                objectHomingAngle[index] = newHeading;
                objectX_fp[index] += sinMul(newHeading, speed);
                objectY_fp[index] += cosMul(newHeading, speed);
                if (state == 4) {
                    continue;
                }
                // A flying coin's leftover bounce speed shrinks by 1 toward zero every fourth
                // frame.
                if (frameCounter % 4 == 0) {
                    if (objectVelY[index] > 0) {
                        objectVelY[index]--;
                    } else if (objectVelY[index] < 0) {
                        objectVelY[index]++;
                    }
                    if (objectVelX[index] > 0) {
                        objectVelX[index]--;
                    } else if (objectVelX[index] < 0) {
                        objectVelX[index]++;
                    }
                }
            }
            int moveX;
            int moveY;
            int sizeX;
            int sizeY;
            // Sparks move along the screen axes; coins have their speeds rotated by their launch
            // angle, and a coin with no motion skips the collision work.
            if (state > 5) {
                moveX = sinMul(64, objectVelX[index]);
                moveY = cosMul(0, objectVelY[index]);
                sizeX = 16;
                sizeY = 16;
            } else {
                moveX = sinMul(objectAngle[index], objectVelX[index]);
                moveY = cosMul(objectAngle[index], objectVelY[index]);
                if (moveY == 0 && moveX == 0) {
                    continue;
                }
                sizeX = 29;
                sizeY = 24;
            }
            short x = fromFixed(objectX_fp[index]);
            int bottom = fromFixed(objectY_fp[index]) + sizeY;
            int bottomTile = bottom >> 3 << 3;
            // Meeting a wall or level edge clamps the move to the tile edge and reverses the
            // sideways speed.
            if (moveX != 0) {
                if (moveX > 0) {
                    int right = x + sizeX;
                    if (right >= levelWidthInPixels) {
                        objectX_fp[index] = toFixed(levelWidthInPixels - sizeX);
                        moveX = 0;
                        objectVelX[index] = (short) -objectVelX[index];
                    } else if (hitsWall(x, bottom, sizeX, (short) 63)) {
                        int overlap = right % 8;
                        if (overlap == 0) {
                            moveX = 0;
                        } else {
                            int limit = toFixed(8 - overlap);
                            if (moveX > limit) {
                                moveX = limit;
                            }
                        }
                        objectVelX[index] = (short) -objectVelX[index];
                    }
                } else if (moveX < 0) {
                    if (x <= 0) {
                        objectX_fp[index] = 0;
                        moveX = 0;
                        objectVelX[index] = (short) -objectVelX[index];
                    } else if (hitsWall(x, bottom, 0, (short) 63)) {
                        int limit = -toFixed(x % 8);
                        if (limit == 0) {
                            moveX = 0;
                        } else if (moveX < limit) {
                            moveX = limit;
                        }
                        objectVelX[index] = (short) -objectVelX[index];
                    }
                }
            }
            objectX_fp[index] += moveX;
            // Downward movement (flying coins excepted) checks the tile row at the object's bottom
            // and, for falls of 8 pixels or more, the row after, so fast objects do not pass
            // through floors.
            if (moveY > 0 && state != 3) {
                int groundY = bottom >> 3 << 3;
                if (bottom % 8 > 0) {
                    groundY += 8;
                }
                int probeX = fromFixed(objectX_fp[index]) + (sizeX - 8 >> 1);
                int landed = 0;
                int drop = 0;
                if (isSolidAt(probeX, groundY)) {
                    landed = 1;
                    drop = groundY - bottom;
                } else if (moveY >= toFixed(8)) {
                    groundY += 8;
                    if (isSolidAt(probeX, groundY)) {
                        landed = 1;
                        drop = groundY - bottom;
                    }
                }
                if (landed != 0) {
                    int bounce = 0;
                    if (drop == 0) {
                        bounce = 1;
                        moveY = 0;
                    } else if (fromFixed(moveY) >= drop) {
                        moveY = toFixed(drop);
                        bounce = 1;
                    }
                    if (bounce != 0) {
                        // Bouncing reverses the speed less 3, capped at 15: landing at -6 rebounds
                        // at 3.
                        objectVelY[index] = (short) (-objectVelY[index] - 3);
                        if (objectVelY[index] > 15) {
                            objectVelY[index] = 15;
                        }
                        // A coin comes to rest when the rebound is under 1 or its four bounces are
                        // spent.
                        if (state < 5) {
                            if (objectVelY[index] < 1 || --objectBounces[index] < 1) {
                                objectState[index] = 1;
                            }
                        } else {
                            // Sparks lose 1 sideways speed per bounce, gain a push of 2 by their
                            // frame, and come to rest on a downward rebound or after four bounces.
                            int velX = objectVelX[index];
                            if (velX < 0) {
                                velX++;
                            } else if (velX > 0) {
                                velX--;
                            }
                            if (objectFrame[index] == 2) {
                                velX -= 2;
                            } else if (objectFrame[index] == 0) {
                                velX += 2;
                            }
                            objectVelX[index] = (short) velX;
                            if (objectVelY[index] < 0 || --objectBounces[index] < 1) {
                                objectState[index] = 12;
                            }
                        }
                    }
                }
            }
            objectY_fp[index] += moveY;
        }
    }

    /**
     * Draws count slots from first + count - 1 down to first, culled against the view. Coins use
     * sprites from 57 (big ones 8 further, collected ones 4 further, flying small coins swapped on
     * odd ticks), sparks from 76 and shots from 37.
     */
    private final void drawObjects(int first, int count) {
        int remaining = count;
        int index = first + count;
        while (--remaining >= 0) {
            index--;
            byte state = objectState[index];
            if (state == 0) {
                continue;
            }
            short x = fromFixed(objectX_fp[index]);
            int y = fromFixed(objectY_fp[index]) + 1;
            if (y < cam_yPos_b && x < cam_xPos_r) {
                byte frame;
                int image = frame = objectFrame[index];
                if (state <= 5) {
                    if (x + 29 > cam_xPos && y + 24 > cam_yPos) {
                        int palette = 1;
                        if (state == 3) {
                            int phase = gameTicks + index;
                            if (objectIsBig[index]) {
                                image += 8;
                            } else if ((phase & 1) == 1) {
                                image = 4;
                            }
                        } else if (state <= 2) {
                            if (objectIsBig[index]) {
                                image += 8;
                            }
                        } else if (state == 4) {
                            if (image < 0) {
                                image = 0;
                            }
                            image += 4;
                        }
                        map.drawSprite(x, y, image + 57, palette, 0);
                    }
                    continue;
                }
                if (state <= 14) {
                    if (x + 16 > cam_xPos && y + 16 > cam_yPos) {
                        int palette = 1;
                        int offsetX = 0;
                        int offsetY = 0;
                        int transform = 0;
                        int sprite;
                        if (state != 13) {
                            // Sparks show one of two sprites; frame 2 is drawn mirrored 16 pixels
                            // along, and frames 0, 2 and 3 are raised slightly.
                            sprite = image & 1;
                            if (frame == 0) {
                                offsetY = -2;
                            } else if (frame == 2) {
                                transform = 4;
                                offsetX = 16;
                                offsetY = -2;
                            } else if (frame == 3) {
                                offsetY = -3;
                            }
                        } else {
                            sprite = frame;
                        }
                        if (state != 13) {
                            // blink before disappearing
                            int age = objectLife[index] - 70;
                            if (age > 0) {
                                int blink = age % 3;
                                if (blink == 0) {
                                    palette = 2;
                                } else if (blink == 1) {
                                    sprite = 2;
                                    transform = 0;
                                    offsetX = 0;
                                    offsetY = -2;
                                }
                            }
                        }
                        map.drawSprite(x + offsetX, y + offsetY, sprite + 76, palette, transform);
                    }
                    continue;
                }
                if (x + 16 > cam_xPos && y + 16 > cam_yPos) {
                    image += 37;
                    map.drawSprite(x, y, image, 1, 0);
                }
            }
        }
    }

    // shooter -1 fires a straight boss shot, -2 a homing boss shot
    private final boolean fireProjectile(int shooter, short angle, byte speed, short range, short turnRate, short turnDelay) {
        // Places a shot centred on the shooter, probing up to 12 shot slots round-robin, and
        // returns false when all are busy. Boss shots take angle, speed and range from the
        // arguments. Other shots fly straight left or right, use entityMin as range and entityMax
        // as acceleration, and home only from type 5.
        int homing = 0;
        int fromBoss = 1;
        short heading = wrapAngle(angle);
        if (shooter == -1) {
            shooter = bossIndex;
        } else if (shooter == -2) {
            homing = 1;
            shooter = bossIndex;
        } else {
            homing = entityType[shooter] == 5 ? 1 : 0;
            fromBoss = 0;
        }
        byte kind = entityKind[shooter];
        short startX = (short) (entityX[shooter] + (frameWidth[kind] - 16 >> 1));
        short startY = (short) (entityY[shooter] + (frameHeight[kind] - 16 >> 1));
        int tries = 12;
        int slot = this.nextShotSlot;
        int free = -1;
        while (--tries >= 0) {
            if (++slot >= 37) {
                slot = 25;
            }
            if (objectState[slot] == 0) {
                free = slot;
                break;
            }
        }
        this.nextShotSlot = slot;
        if (free == -1) {
            return false;
        }
        if (homing != 0) {
            objectState[free] = 22;
            objectX_fp[free] = toFixed(startX);
            objectY_fp[free] = toFixed(startY);
            // Homing shots default to a turn delay of 5 and a turn rate of 9 when given 0.
            objectStartX[free] = turnDelay > 0 ? turnDelay : 5;
            objectStartY[free] = turnRate > 0 ? turnRate : 9;
        } else {
            objectState[free] = 21;
            objectVelX[free] = startX;
            objectVelY[free] = startY;
            objectStartX[free] = 0;
        }
        if (fromBoss != 0) {
            objectAngle[free] = heading;
            objectLife[free] = range;
            objectBounces[free] = speed;
        } else {
            objectAngle[free] = entityFacingRight[shooter] ? (short) 64 : (short) 192;
            objectLife[free] = entityMin[shooter];
            objectBounces[free] = (byte) entityMax[shooter];
        }
        objectFrame[free] = 0;
        objectSpeed[free] = 0;
        return true;
    }

    /**
     * Starts a pattern with a first delay of 45 - 2×level frames, shortened by another 2×level
     * when enraged: 35, or 25, on level 5. Volleys: 0 fires 10 alternating shots (8 enraged), 1 a
     * burst of 5 (7), 2 one fan, repeated level/2 + 1 more times when enraged, 3 seven slow homing
     * shots plus level/2 when enraged, 4 three homing shots repeated 2 + (level - 3) more times.
     */
    private final void setBossPattern(int pattern) {
        this.bossPattern = pattern;
        bossFireTimer = 45 - currentLevel * 2;
        bossPatternRepeats = 0;
        if (bossEnraged) {
            bossFireTimer -= currentLevel * 2;
        }
        if (this.bossPattern == 0) {
            bossShotsLeft = bossEnraged ? 8 : 10;
        } else if (this.bossPattern == 1) {
            bossShotsLeft = bossEnraged ? 7 : 5;
            bossAimAngle = -1;
        } else if (this.bossPattern == 2) {
            bossShotsLeft = 9;
            if (bossEnraged) {
                bossPatternRepeats = (currentLevel >> 1) + 1;
            }
        } else if (this.bossPattern == 3) {
            bossShotsLeft = 7;
            if (bossEnraged) {
                bossShotsLeft += currentLevel / 2;
            }
        } else if (this.bossPattern == 4) {
            bossShotsLeft = 3;
            bossPatternRepeats = 2;
            int extra = currentLevel - 3;
            if (extra > 0) {
                bossPatternRepeats += extra;
            }
        }
        bossShotsPerVolley = bossShotsLeft;
    }

    private final void nextBossPattern() {
        // A repeat reloads the same volley after 45 frames, or 20 for pattern 4; otherwise the
        // next pattern follows. bossPatternCount is 3 until the boss is enraged, so pattern 3 only
        // ever appears afterward.
        if (bossPatternRepeats > 0) {
            bossPatternRepeats--;
            bossShotsLeft = bossShotsPerVolley;
            if (bossPattern == 4) {
                bossFireTimer = 20;
            } else {
                bossFireTimer = 45;
            }
            bossAimAngle = -1;
        } else {
            setBossPattern((bossPattern + 1) % bossPatternCount);
        }
    }

    /**
     * Shows the boss's shooting frame for 5 frames, counted down in updateEntities.
     */
    private final void bossShootPose() {
        entityActive[bossIndex] = true;
        entityCounter[bossIndex] = 5;
    }

    /**
     * Fires the current pattern toward the boss's facing, 64 right or 192 left; side mirrors the
     * spread of pattern 4.
     */
    private final void bossFire() {
        int angle;
        int side;
        if (entityFacingRight[bossIndex]) {
            angle = 64;
            side = -1;
        } else {
            angle = 192;
            side = 1;
        }
        if (bossPattern == 0) {
            boolean fired;
            // Pattern 0 alternates straight shots (acceleration 6, range 150) and homing shots
            // (speed 7, range 725), 30 frames apart.
            if (bossShotsLeft % 2 == 1) {
                fired = fireProjectile(-1, (short) angle, (byte) 6, (short) 150, (short) 0, (short) 0);
            } else {
                fired = fireProjectile(-2, (short) angle, (byte) 7, (short) 725, (short) 0, (short) 0);
            }
            if (fired) {
                bossShootPose();
                if (--bossShotsLeft < 1) {
                    nextBossPattern();
                } else {
                    bossFireTimer = 30;
                }
            }
        } else if (bossPattern == 1) {
            if (bossAimAngle == -1) {
                bossAimAngle = (short) angle;
            }
            // Pattern 1 fires straight shots 2 frames apart along the angle fixed at its start;
            // when enraged the last one homes.
            if (fireProjectile(bossEnraged && bossShotsLeft == 1 ? -2 : -1, bossAimAngle, (byte) 11, (short) 150, (short) 0, (short) 0)) {
                bossShootPose();
                if (--bossShotsLeft < 1) {
                    nextBossPattern();
                } else {
                    bossFireTimer = 2;
                }
            }
        } else if (bossPattern == 2) {
            // fan of shots
            bossAimAngle = (short) angle;
            int shot = 0;
            // The fan has 5 + level shots, up to 11, spaced 6 + level/4 steps, up to 12, around
            // the facing direction. On level 2: 7 shots at offsets -18 to +18 with range 132.
            int shots = 5 + currentLevel;
            if (shots > 11) {
                shots = 11;
            }
            int spread = 6 + (currentLevel >> 2);
            if (spread > 12) {
                spread = 12;
            }
            short range = (short) (120 + currentLevel * 6);
            for (; shot < shots; shot++) {
                if (fireProjectile(-1, (short) (bossAimAngle + (shot - (shots >> 1)) * spread), (byte) 6, range, (short) 0, (short) 0)) {
                    bossShootPose();
                }
            }
            nextBossPattern();
        } else if (bossPattern == 4) {
            // Pattern 4 fires three homing shots at +30, +10 and -10 steps mirrored by side, with
            // speeds 8, 7, 6, turn rates 4, 5, 6 and turn delays 11, 8, 5.
            for (int shot = 2; shot >= 0; shot--) {
                if (fireProjectile(-2, (short) (angle + (shot * 20 - 10) * side), (byte) (6 + shot), (short) 300, (short) (6 - shot),
                        (short) (shot * 3 + 5))) {
                    bossShootPose();
                }
            }
            nextBossPattern();
        } else if (bossPattern == 3 && fireProjectile(-2, (short) angle, (byte) 5, (short) 250, (short) 0, (short) 0)) {
            bossShootPose();
            if (--bossShotsLeft < 1) {
                nextBossPattern();
            } else {
                bossFireTimer = 12;
                if (bossEnraged) {
                    bossFireTimer -= currentLevel;
                }
            }
        }
    }

    /**
     * Starts a charge unless one runs. The boss charges 2–6 times at speed 6 (one chance in three)
     * or 3, plus level/2 when enraged; other entities charge 3 times.
     */
    private final void startCharge(int index) {
        if (entityCharging[index]) {
            return;
        }
        if (index == bossIndex) {
            int count = random.nextInt() % 5;
            if (count < 0) {
                count = -count;
            }
            entityChargeCount[index] = (byte) (count + 2);
            int fast = random.nextInt() % 3;
            if (fast < 0) {
                fast = -fast;
            }
            int bonus = 0;
            if (bossEnraged) {
                bonus += currentLevel >> 1;
            }
            bossChargeSpeed = (fast == 0 ? 6 : 3) + bonus;
        } else {
            entityChargeCount[index] = 3;
        }
        entityCharging[index] = true;
        entityChargeFrame[index] = true;
        entitySubFrameDelay[index] = 2;
        updateChargeFrame(index);
    }

    private final void updateChargeFrame(int index) {
        if (entityChargeFrame[index]) {
            entityFrame[index] = attackFrames[entityKind[index]];
        } else {
            entityFrame[index] = idleFrames[entityKind[index]];
        }
    }

    private final void runGameFrame() {
        // Select pauses to the menu, where resume returns to play. From level 1 on a save already
        // exists from the previous level end, so continue is enabled.
        if (canvas.selectPressed) {
            canvas.selectPressed = false;
            canvas.setState(5);
            if (!hasSavedGame) {
                hasSavedGame = currentLevel > 0;
            }
            return;
        }
        canvas.updateWipe();
        updateDust();
        updateGame();
        // updateGame may have switched to the bonus or game-over screen, which must not be
        // overdrawn.
        if (canvas.state != 6) {
            return;
        }
        updateCamera();
        map.drawView(cam_xPos, cam_yPos);
        // The combo counter and boss bar are drawn once per frame, under the sprites on odd frames
        // and over everything on even ones; the boss enrage check runs inside that call.
        if (frameCounter % 2 == 1) {
            drawComboAndBossBar();
        }
        // Draw order: coins and shots, entities, sparks, explosions, the attack effect, the
        // player, dust and skid, checkpoints, then the HUD.
        drawObjects(0, 37);
        drawEntities(false);
        drawObjects(37, 9);
        int effect = 8;
        while (--effect >= 0) {
            if (effectFrame[effect] != -1) {
                map.drawSprite(effectX[effect], effectY[effect], effectFrame[effect] + 48, 1, 0);
            }
        }
        if (attackActive) {
            map.drawSprite(attackEffectX, attackEffectY + 2, attackEffectFrame, 1, attackFacingRight ? 0 : 4);
        }
        int palette = 1;
        // Player palette: blinking while invulnerable, one hit-palette frame when an attack
        // releases its lock, palette 3 every third stun frame, and flicker while dying.
        if (!normalPalette) {
            palette = 2;
        } else if (attackFlash) {
            attackFlash = false;
            palette = 2;
        } else if (playerHurt) {
            if (hurtTimer % 3 == 1) {
                palette = 3;
            }
        } else if (playerDead) {
            if (deathCounter > 0) {
                if (deathCounter % 2 == 0) {
                    palette = 3;
                }
            } else if (accelDelay % 2 == 1) {
                palette = 3;
            }
        }
        if (facingRight) {
            map.drawSprite(playerX, playerY + 2, playerFrame, palette, 0);
        } else {
            map.drawSprite(playerX + 27, playerY + 2, playerFrame, palette, 4);
        }
        if (dustFrameLeft != -1 && dustDelayLeft == 0) {
            map.drawSprite(dustX, dustY, dustFrameLeft + 108, 1, 0);
        }
        if (dustFrameRight != -1 && dustDelayRight == 0) {
            map.drawSprite(dustX + 10, dustY, dustFrameRight + 108, 1, 0);
        }
        if (skidFrame != -1 && skidBlink != 2) {
            if (facingRight) {
                map.drawSprite(skidX, skidY, (skidFrame >> 1 & 1) + 113, 1, 0);
            } else {
                map.drawSprite(skidX + 14, skidY, (skidFrame >> 1 & 1) + 113, 1, 4);
            }
        }
        drawEntities(true);
        drawHud();
        if (frameCounter % 2 == 0) {
            drawComboAndBossBar();
        }
    }

    /**
     * Advances dust and skid animations, which pause during the hurt stun. Each dust puff waits
     * its delay and then plays 5 frames; the skid lasts 5 frames and is drawn only on frames where
     * skidBlink is not 2, every other frame.
     */
    private final void updateDust() {
        if (!playerHurt) {
            if (dustFrameLeft != -1) {
                if (dustDelayLeft > 0) {
                    dustDelayLeft--;
                } else if (++dustFrameLeft >= 5) {
                    dustFrameLeft = -1;
                }
            }
            if (dustFrameRight != -1) {
                if (dustDelayRight > 0) {
                    dustDelayRight--;
                } else if (++dustFrameRight >= 5) {
                    dustFrameRight = -1;
                }
            }
            if (skidFrame != -1) {
                if (++skidFrame > 4) {
                    skidFrame = -1;
                } else if (--skidBlink <= 0) {
                    skidBlink = 2;
                }
            }
        }
    }

    /**
     * Draws score, time, lives, health, coins and the level intro overlays relative to the camera.
     * Digits are sprite 81 plus the digit; flashing counters switch to a set 36 or 46 further on
     * for three frames in four.
     */
    private final void drawHud() {
        int x = cam_xPos + 1;
        int y = cam_yPos + 1;
        map.drawSprite(x, y, 115, 1, 0);
        y += 9;
        int value = this.score;
        int digits = 1;
        int divisor;
        // Counts digits by growing the divisor: 1234 gives divisor 1000 and four digits. A score
        // of 0 uses divisor 10 with one digit, which draws "0".
        if (value == 0) {
            divisor = 10;
        } else {
            for (divisor = 1; value >= divisor * 10; divisor *= 10) {
                digits++;
            }
        }
        while (--digits >= 0) {
            int digit = value / divisor;
            value %= divisor;
            map.drawSprite(x, y, 81 + digit, 1, 0);
            x += 8;
            divisor /= 10;
        }
        int timeDigits = 81;
        if (timeFlashTimer > 0 && --timeFlashTimer % 4 <= 2) {
            timeDigits = 127;
        }
        int time = this.timeLeft;
        int timeY = cam_yPos + 1;
        map.drawSprite(cam_xPos + 142 - 1, timeY, 116, 1, 0);
        timeY += 9;
        int timeX = cam_xPos + 168 - 1;
        // Time and coins are right-aligned at the same x, with up to three digits.
        if (time > 9) {
            if (time > 99) {
                int hundreds = time / 100;
                time %= 100;
                map.drawSprite(timeX - 16, timeY, timeDigits + hundreds, 1, 0);
            }
            int tens = time / 10;
            time %= 10;
            map.drawSprite(timeX - 8, timeY, timeDigits + tens, 1, 0);
        }
        map.drawSprite(timeX, timeY, timeDigits + time, 1, 0);
        int livesDigits = 81;
        if (livesFlashTimer > 0 && --livesFlashTimer % 4 <= 2) {
            livesDigits = livesFlashDigit;
        }
        int lifeCount = this.lives;
        int livesX = cam_xPos + 1;
        int rowY = cam_yPos + 198 - 1;
        if (lifeCount > 9) {
            int tens = lifeCount / 10;
            lifeCount %= 10;
            map.drawSprite(livesX, rowY, livesDigits + tens, 1, 0);
            livesX += 8;
        }
        map.drawSprite(livesX, rowY, livesDigits + lifeCount, 1, 0);
        // Full hearts are health/3; a partial heart blinks in palette 2 once every 2 frames for
        // one point and once every 9 for two. Health 5 shows one heart and a heart blinking every
        // 9 frames.
        int fullHearts = health / 3;
        int heartX = cam_xPos + 1 - 2;
        rowY -= 16;
        while (--fullHearts >= 0) {
            map.drawSprite(heartX, rowY, 77, 1, 0);
            heartX += 8;
        }
        int partial = health % 3;
        if (partial > 0) {
            if (--healthBlinkTimer < 1) {
                healthBlinkTimer = (byte) (partial == 1 ? 2 : 9);
                map.drawSprite(heartX, rowY, 77, 2, 0);
            } else {
                map.drawSprite(heartX, rowY, 77, 1, 0);
            }
        }
        int coinDigits = 81;
        if (coinsFlashTimer > 0 && --coinsFlashTimer % 4 <= 2) {
            coinDigits = coinsFlashDigit;
        }
        int iconX = cam_xPos + 161 - 1;
        int iconY = cam_yPos + 185 - 1;
        map.drawSprite(iconX, iconY, 106, 1, 0);
        int coinCount = this.coins;
        int coinX = cam_xPos + 168 - 1;
        int coinY = cam_yPos + 198 - 1;
        if (coinCount > 9) {
            if (coinCount > 99) {
                int hundreds = coinCount / 100;
                coinCount %= 100;
                map.drawSprite(coinX - 16, coinY, coinDigits + hundreds, 1, 0);
            }
            int tens = coinCount / 10;
            coinCount %= 10;
            map.drawSprite(coinX - 8, coinY, coinDigits + tens, 1, 0);
        }
        map.drawSprite(coinX, coinY, coinDigits + coinCount, 1, 0);
        if (showStageBanner) {
            int bannerY = cam_yPos + stageBannerY;
            if (bannerY + 12 > 0) {
                int bannerX = cam_xPos + 55;
                map.drawSprite(bannerX, bannerY, 103, 1, 0);
                bannerX += 53;
                map.drawSprite(bannerX, bannerY - 1, 93 + (currentLevel + 1), 1, 0);
            }
        }
        if (levelTimeUp) {
            // The time-up banner eases from y 208 toward 29 by at most 8 pixels a frame.
            int step = timeUpY - 29;
            if (step > 8) {
                step = 8;
            }
            timeUpY -= step;
            if (timeUpY < 208 && timeUpY + 12 > 0) {
                map.drawSprite(cam_xPos + 50, cam_yPos + timeUpY, 107, 1, 0);
            }
        }
        // After the wipe, the intro slide comes in from x 176 to 40 at up to 16 pixels a frame (9
        // frames), holds 20 frames, then leaves toward -96 while the stage banner rises 4 pixels a
        // frame.
        if (levelStartSlide) {
            if (slideState == 0) {
                slideX = 176;
                if (!canvas.isWiping()) {
                    slideState = 1;
                }
            }
            if (slideState == 1) {
                int target = 40;
                int step = slideX - target;
                if (step > 16) {
                    step = 16;
                }
                slideX -= step;
                if (slideX <= target) {
                    slideState = 2;
                    slideWaitTimer = 20;
                }
            }
            if (slideState == 2 && --slideWaitTimer < 0) {
                slideState = 3;
            }
            if (slideState == 3) {
                int target = -96;
                int step = slideX - target;
                if (step > 16) {
                    step = 16;
                }
                slideX -= step;
                stageBannerY -= 4;
                if (slideX <= target) {
                    levelStartSlide = false;
                    showStageBanner = false;
                }
            }
            if (slideX < 176 && slideX + 96 > 0) {
                map.drawSprite(cam_xPos + slideX, cam_yPos + 32, 91, 1, 0);
            }
        }
    }

    /**
     * The combo panel is 121 pixels wide plus 11 per extra digit, centred, and eased at up to 17
     * pixels a frame; in the last 25 leaving frames it heads off to the left.
     */
    private final void drawComboAndBossBar() {
        if (comboDisplayActive || comboDisplayLeaving) {
            int combo = comboDisplayValue;
            int width = 121;
            if (combo >= 10) {
                width += 11;
            }
            if (combo >= 100) {
                width += 11;
            }
            int targetX;
            if (!comboDisplayActive && comboDisplayTimer < 25) {
                targetX = -width;
            } else {
                targetX = (176 - width) / 2;
            }
            int step = targetX - comboDisplayX;
            if (step > 0) {
                if (step > 17) {
                    step = 17;
                }
            } else if (step < -17) {
                step = -17;
            }
            comboDisplayX += step;
            int drawX = comboDisplayX;
            int drawY = cam_yPos + 20;
            if (drawX < 176 && drawX + 96 > 0) {
                map.drawSprite(cam_xPos + drawX, drawY, 91, 1, 0);
            }
            drawX += 97;
            if (drawX < 176 && drawX + 12 > 0) {
                map.drawSprite(cam_xPos + drawX, drawY, 92, 1, 0);
            }
            drawX += 13;
            drawY--;
            if (combo >= 100) {
                if (drawX < 176 && drawX + 11 > 0) {
                    map.drawSprite(cam_xPos + drawX, drawY, 93 + combo / 100, 1, 0);
                }
                drawX += 11;
            }
            if (combo >= 10) {
                if (drawX < 176 && drawX + 11 > 0) {
                    map.drawSprite(cam_xPos + drawX, drawY, 93 + combo / 10 % 10, 1, 0);
                }
                drawX += 11;
            }
            if (drawX < 176 && drawX + 11 > 0) {
                map.drawSprite(cam_xPos + drawX, drawY, 93 + combo % 10, 1, 0);
            }
        }
        if (bossActive && entityKind[bossIndex] != -1) {
            int barX = cam_xPos + 43;
            int barY = cam_yPos;
            int hp = entityHP[bossIndex];
            int blink = frameCounter % 4 >= 2 ? 1 : 0;
            // At two segments of health or less the boss enrages once: it fires pattern 4 at once
            // and adds pattern 3 to its rotation.
            if (hp <= bossHealthPerBar * 2 && !bossEnraged) {
                bossEnraged = true;
                setBossPattern(4);
                bossFireTimer = 0;
                bossPatternCount = 4;
            }
            // Each of the five 18-pixel segments is full while hit points remain after subtracting
            // the segments before it. With 5 per segment and 12 left: 12, 7, 2, -3, -8 gives three
            // full and two empty. The first segment blinks when under half a segment remains.
            for (int bar = 0; bar < 5; bar++) {
                if (hp < bossHealthPerBar >> 1 && blink != 0 && bar == 0) {
                    map.drawSprite(barX, barY, 104, 2, 0);
                } else {
                    map.drawSprite(barX, barY, hp < 1 ? 105 : 104, 1, 0);
                }
                barX += 18;
                hp -= bossHealthPerBar;
            }
        }
    }

    /**
     * Writes level, lives and score as record 1 of store "L", replacing an existing record or
     * adding the first one. After the last level it writes -1 values, which loadSavedGame rejects,
     * so no continue is offered.
     */
    private final void saveGame() {
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            if (currentLevel >= 6) {
                dataOut.writeByte(-1);
                dataOut.writeByte(-1);
                dataOut.writeInt(-1);
            } else {
                dataOut.writeByte(currentLevel);
                dataOut.writeByte(lives);
                dataOut.writeInt(score);
            }
            byte[] data = bytesOut.toByteArray();
            RecordStore store = RecordStore.openRecordStore("L", true);
            byte[] existing = null;
            try {
                existing = store.getRecord(1);
            } catch (Exception e) {}
            if (existing == null) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Reads record 1 of store "L"; it counts as a save only with a level of 0 or more and at least
     * one life. A missing store or record gives false.
     */
    private final boolean loadSavedGame() {
        boolean found = false;
        try {
            RecordStore store = RecordStore.openRecordStore("L", false);
            try {
                byte[] record = store.getRecord(1);
                if (record != null) {
                    ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
                    DataInputStream dataIn = new DataInputStream(bytesIn);
                    this.savedLevel = dataIn.readByte();
                    savedLives = dataIn.readByte();
                    savedScore = dataIn.readInt();
                    dataIn.close();
                    found = this.savedLevel > -1 && savedLives > 0;
                }
            } catch (Exception e) {}
            store.closeRecordStore();
        } catch (Exception e) {}
        return found;
    }

    /**
     * Loads the stored high score into the canvas, or 1000 when none is stored.
     */
    private final boolean loadHighScore() {
        boolean found = false;
        canvas.highScore = 1000;
        try {
            RecordStore store = RecordStore.openRecordStore("H", false);
            try {
                byte[] record = store.getRecord(1);
                if (record != null) {
                    ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
                    DataInputStream dataIn = new DataInputStream(bytesIn);
                    canvas.highScore = dataIn.readInt();
                    dataIn.close();
                    found = true;
                }
            } catch (Exception e) {}
            store.closeRecordStore();
        } catch (Exception e) {}
        return found;
    }

    /**
     * Stores the score as record 1 of store "H" only when it beats the stored or default high
     * score, and sets newHighScore for the canvas.
     */
    private final void saveHighScore() {
        newHighScore = false;
        loadHighScore();
        if (score > canvas.highScore) {
            canvas.highScore = score;
            newHighScore = true;
            try {
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(bytesOut);
                dataOut.writeInt(score);
                byte[] data = bytesOut.toByteArray();
                dataOut.close();
                RecordStore store = RecordStore.openRecordStore("H", true);
                byte[] existing = null;
                try {
                    existing = store.getRecord(1);
                } catch (Exception e) {}
                if (existing == null) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Starts an explosion in the next free of 8 effect slots, shifted 16 pixels up and left of the
     * point; with none free nothing is shown.
     */
    private final void spawnExplosion(int x, int y) {
        int tries = 8;
        int slot = nextEffectSlot;
        int free = -1;
        while (--tries >= 0) {
            if (++slot >= 8) {
                slot = 0;
            }
            if (effectFrame[slot] == -1) {
                free = slot;
                break;
            }
        }
        nextEffectSlot = slot;
        if (free != -1) {
            effectX[free] = (short) (x - 16);
            effectY[free] = (short) (y - 16);
            effectFrame[free] = 0;
        }
    }

    /**
     * Slot counts are fixed: 46 objects, 52 entities, 8 effects, so level data must fit them.
     */
    private final void allocateArrays() {
        objectState = new byte[46];
        objectFrame = new byte[46];
        objectBounces = new byte[46];
        objectSpeed = new short[46];
        objectHomingAngle = new short[46];
        objectAngle = new short[46];
        objectLife = new short[46];
        objectX_fp = new int[46];
        objectY_fp = new int[46];
        objectVelX = new short[46];
        objectVelY = new short[46];
        objectIsBig = new boolean[46];
        objectStartX = new short[46];
        objectStartY = new short[46];
        coinIsBig = new boolean[46];
        entityType = new byte[52];
        entityKind = new byte[52];
        entityAnimStep = new byte[52];
        entityFrame = new byte[52];
        entityPalette = new byte[52];
        entitySubFrameDelay = new byte[52];
        entityHitDelay = new byte[52];
        entityHitFlashTimer = new byte[52];
        entitySavedFrame = new byte[52];
        entityChargeCount = new byte[52];
        entityRestTimer = new byte[52];
        entityHP = new short[52];
        entityX = new short[52];
        entityY = new short[52];
        entityMin = new short[52];
        entityMax = new short[52];
        entityCounter = new short[52];
        entitySpeedLimit = new byte[52];
        entitySpeed = new byte[52];
        entityParam = new short[52];
        entityFacingRight = new boolean[52];
        entityActive = new boolean[52];
        entityTurning = new boolean[52];
        entityCharging = new boolean[52];
        entityChargeFrame = new boolean[52];
        effectX = new short[8];
        effectY = new short[8];
        effectFrame = new byte[8];
    }

    private final void releaseArrays() {
        objectState = null;
        objectFrame = null;
        objectBounces = null;
        objectSpeed = null;
        objectHomingAngle = null;
        objectAngle = null;
        objectLife = null;
        objectStartX = null;
        objectStartY = null;
        coinIsBig = null;
        objectX_fp = null;
        objectY_fp = null;
        objectVelX = null;
        objectVelY = null;
        objectIsBig = null;
        entityType = null;
        entityKind = null;
        entityAnimStep = null;
        entityFrame = null;
        entityPalette = null;
        entitySubFrameDelay = null;
        entityHitDelay = null;
        entityHitFlashTimer = null;
        entitySavedFrame = null;
        entityChargeCount = null;
        entityRestTimer = null;
        entityHP = null;
        entityX = null;
        entityY = null;
        entityMin = null;
        entityMax = null;
        entityCounter = null;
        entitySpeedLimit = null;
        entitySpeed = null;
        entityParam = null;
        entityFacingRight = null;
        entityActive = null;
        entityTurning = null;
        entityCharging = null;
        entityChargeFrame = null;
        effectX = null;
        effectY = null;
        effectFrame = null;
    }

    /**
     * Only a paused canvas (state 0) is sent back, and it goes to the menu rather than the game.
     */
    public synchronized void resume() {
        if (canvas != null && canvas.state == 0) {
            canvas.state = 5;
        }
    }

    public synchronized void pause() {
        if (canvas != null) {
            canvas.state = 0;
        }
    }

    /**
     * Runs once. It loads the tile sheet both as an image and as raw bytes for recolouring, four
     * 780-byte palettes and 140 sprites, each a width and height byte followed by
     * (width+1)×height+50 bytes, then caches palette variants. The progress total is 315: 140 +
     * 140 + 23 + 4 + 4 + 4 steps.
     */
    private final void loadResources() {
        if (map != null) {
            return;
        }
        canvas.loadTotal = 0;
        canvas.loadProgress = 0;
        canvas.setState(2);
        map = new TiledBackground();
        map.tileMap = new short[16000];
        canvas.map = map;
        try {
            map.tileSheet = Image.createImage("/til.png");
            imageBuffer = new byte[7788];
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/til.png"));
            stream.readFully(imageBuffer);
            stream.close();
            map.imagePalettes = new byte[4][780];
            DataInputStream paletteStream = new DataInputStream(getClass().getResourceAsStream("/pal"));
            paletteStream.readFully(map.imagePalettes[0], 0, 780);
            paletteStream.readFully(map.imagePalettes[1], 0, 780);
            paletteStream.readFully(map.imagePalettes[2], 0, 780);
            paletteStream.readFully(map.imagePalettes[3], 0, 780);
            paletteStream.close();
            canvas.loadTotal = 303 + attackFrames.length + 4 + 2 + 2;
            map.imageHeaders = new byte[140][];
            DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream("/spr"));
            for (int i = 0; i < 140; i++) {
                canvas.loadProgress++;
                if (canvas.loadProgress % 11 == 0) {
                    canvas.setState(2);
                }
                int width = spriteStream.readUnsignedByte();
                int height = spriteStream.readUnsignedByte();
                map.imageHeaders[i] = new byte[(width + 1) * height + 52];
                map.imageHeaders[i][0] = (byte) width;
                map.imageHeaders[i][1] = (byte) height;
                spriteStream.readFully(map.imageHeaders[i], 2, (width + 1) * height + 50);
            }
            spriteStream.close();
            map.initBuffers(22, 26);
            for (int i = 0; i < map.imageHeaders.length; i++) {
                canvas.loadProgress++;
                if (canvas.loadProgress % 11 == 0) {
                    canvas.setState(2);
                }
                map.cacheImage(i, 1);
            }
            // Sprites 0–22, the player's frames, are cached in the hit palette, followed by each
            // enemy kind's hit frame.
            for (int i = 0; i < 23; i++) {
                canvas.loadProgress++;
                if (canvas.loadProgress % 11 == 0) {
                    canvas.setState(2);
                }
                map.cacheImage(i, 2);
            }
            for (int i = 0; i < attackFrames.length; i++) {
                canvas.loadProgress++;
                map.cacheImage(attackFrames[i] + frameBase[i], 2);
            }
            canvas.setState(2);
            canvas.loadProgress++;
            map.cacheImage(76, 2);
            canvas.loadProgress++;
            map.cacheImage(77, 2);
            canvas.loadProgress++;
            map.cacheImage(78, 2);
            canvas.loadProgress++;
            map.cacheImage(104, 2);
            canvas.setState(2);
            canvas.loadProgress++;
            // Hurt and death frames and the boss's first two frames are cached in palette 3 for
            // the flicker effects.
            map.cacheImage(21, 3);
            canvas.loadProgress++;
            map.cacheImage(22, 3);
            byte firstFrame = frameBase[0];
            canvas.loadProgress++;
            map.cacheImage(firstFrame, 3);
            canvas.loadProgress++;
            map.cacheImage(firstFrame + 1, 3);
            canvas.setState(2);
        } catch (Exception e) {}
    }

    /**
     * Switches to state 0, so the loop stops repainting, fills the map with one tile and resets
     * the view; for the game-over and ending screens it draws the stars at once.
     */
    private final void clearMap(int starDirection) {
        canvas.setState(0);
        int tiles = map.widthInTiles * map.heightInTiles;
        for (int i = 0; i < tiles; i++) {
            map.tileMap[i] = 374;
        }
        map.resetView(0, 0);
        if (starDirection != 0) {
            drawStars(starDirection);
        }
    }

    /**
     * Returns 0 to limit-1 from a signed remainder; since both signs fold together, 0 comes up
     * half as often as other values.
     */
    private final int randomBelow(int limit) {
        int value = random.nextInt() % limit;
        if (value < 0) {
            value = -value;
        }
        return value;
    }

    private final void initStars() {
        starX = new int[20];
        starY = new int[20];
        starFrame = new int[20];
        starFrameStep = new int[20];
        starSpeed = new int[20];
        starMoveStep = new int[20];
        for (int i = 0; i < 20; i++) {
            starX[i] = randomBelow(176);
            starY[i] = randomBelow(208);
            starFrame[i] = i % 5;
            starFrameStep[i] = 0;
            starSpeed[i] = randomBelow(5);
            starMoveStep[i] = 0;
        }
    }

    private final void releaseStars() {
        starX = null;
        starY = null;
        starFrame = null;
        starFrameStep = null;
        starSpeed = null;
        starMoveStep = null;
    }

    /**
     * Moves each star with fractional steps: frames advance by 2 or 4 against 4, positions by
     * 100–300 against 100, so the fastest class moves 3 pixels a frame and class 1 one and a half.
     * A star leaving the top or bottom reappears at the other edge at a new random x.
     */
    private final void scrollStars(int direction) {
        for (int star = 0; star < 20; star++) {
            int frameStep = starFrameStep[star];
            int frame = starFrame[star];
            int frameAcc;
            for (frameAcc = frameStep + starFrameSteps[starSpeed[star]]; frameAcc >= 4; frameAcc -= 4) {
                frame -= direction;
                if (frame < 0) {
                    frame += 5;
                } else if (frame >= 5) {
                    frame -= 5;
                }
            }
            starFrame[star] = frame;
            starFrameStep[star] = frameAcc;
            int moveStep = starMoveStep[star];
            int y = starY[star];
            int moveAcc;
            for (moveAcc = moveStep + starMoveSteps[starSpeed[star]]; moveAcc >= 100; moveAcc -= 100) {
                y += direction;
                if (y < -16) {
                    y = 208;
                    starX[star] = randomBelow(176);
                } else if (y > 208) {
                    y = -16;
                    starX[star] = randomBelow(176);
                }
            }
            starY[star] = y;
            starMoveStep[star] = moveAcc;
        }
        drawStars(direction);
    }

    private final void drawStars(int direction) {
        map.drawView(0, 0);
        for (int star = 0; star < 20; star++) {
            if (starX[star] < 176 && starX[star] + 16 > 0 && starY[star] < 208 && starY[star] + 16 > 0) {
                if (direction < 0) {
                    map.drawSprite(starX[star], starY[star], 37 + starFrame[star], 3, 0);
                } else {
                    map.drawSprite(starX[star], starY[star], 37 + starFrame[star], 1, 0);
                }
            }
        }
    }

    // bytes 41..43 of the tile PNG are its first palette entry
    private final void applySkyColor() {
        try {
            map.tileSheet = null;
            System.gc();
            imageBuffer[41] = map.imagePalettes[0][8];
            imageBuffer[42] = map.imagePalettes[0][9];
            imageBuffer[43] = map.imagePalettes[0][10];
            map.tileSheet = Image.createImage(imageBuffer, 0, 7788);
        } catch (Exception e) {}
    }
}
