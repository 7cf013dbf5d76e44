import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean paused = false;
    public static boolean musicWasPlaying;
    public static boolean exitRequested = false;
    public static Sprite logoSprite;
    public static Sprite backgroundSprite;
    public static Sprite font;
    public static Sprite iconSprite;
    public static String appVersion;
    public static String versionKey = "MIDlet-Version";
    public static int frameCount;
    public static int stateTimer;
    public static int state;
    public static boolean cheatLevelsUnlocked = false;
    /**
     * Key masks are checked in order against newly pressed bits. Both sequences share their first
     * four entries, so one press advances both through that prefix. These are masks as returned
     * by keyToMask, in order: *, #, 1, 3, 7, 9, #.
     */
    public static int[] cheatMasksA = {262144, 524288, 2, 8, 128, 512, 524288};
    public static int cheatIndexA;
    public static int[] cheatMasksB = {262144, 524288, 2, 8, 2, 8, 524288};
    public static int cheatIndexB;
    public static int keyHeld;
    public static Graphics graphics;
    public static boolean promptVisible = true;
    public static boolean promptEnabled = true;
    public static boolean isBusy;
    public static boolean dirty;
    public static Sprite[] sprites;
    public static long lastTickTime;
    public static boolean menuMusic;
    public static boolean interacting = false;
    public static int delta;
    // 0: counter, 1: held, 2: newly pressed, 3: newly released, 4: raw state, 5: keys to clear
    public static int[] keyStates = new int[6];
    public static int fadeFrames;
    public static int[] directions;
    public static byte[][] tileGfx;
    public static byte[] itemTable;
    public static short[] tileShorts;
    public static SoundManager soundPlayer;
    public static boolean soundLoaded = false;
    public static int[] cells;
    public static Random random = new Random();
    public static final int[] originVector = {0, 0, 65536};
    public static short[] mapLayout;
    public static byte[] buffer;
    /**
     * These seven 38-entry arrays are parallel animation slots indexed by slot number. moveHistory
     * picks the sprite, frameDelay2 is the first frame and cellFlags the frame count. frameTimer
     * is the current frame, and objY counts ticks down to the next frame, reloaded from
     * cellStates2. cellTimers holds flags, where bit 0x40000 makes the run loop.
     */
    public static int[] moveHistory = new int[38];
    public static int[] objY = new int[38];
    public static int[] cellStates2 = new int[38];
    public static int[] frameTimer = new int[38];
    public static int[] frameDelay2 = new int[38];
    public static int[] cellFlags = new int[38];
    public static int[] cellTimers = new int[38];
    public static int cameraPitch;
    public static boolean cameraLocked;
    public static byte[] buffer2;
    public static byte[] codeBytes;
    public static byte[] dataBytes;
    public static int extraCount = 0;
    public static int prevSelection = -1;
    public static int lastSlot = -1;
    public static boolean firstRun = true;
    public static int aiMode = 0;
    public static int turn = 0;
    public static int cursor = 0;
    public static boolean gameOver = false;
    public static boolean autoScroll = false;
    public static boolean hasShield = false;
    public static boolean finished = false;
    public static boolean bonusActive = false;
    public static boolean advanceTurn = false;
    public static boolean bonus2 = false;
    public static boolean advanceAnim = false;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewDx;
    public static int viewDy;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean scrolling = false;
    public static boolean scrollDone = false;
    public static int[] stageScores = new int[6];
    public static int[] cornerValues = new int[4];
    public static int posX;
    public static int posY;
    public static int posZ;
    public static int angle;
    public static int speed;
    public static int combo;
    public static int comboTimer;
    public static int targetX;
    public static int targetY;
    public static byte[] levelStars = new byte[18];
    public static byte[] levelFlags = new byte[18];
    public static int[] medalX = new int[3];
    public static int[] medalY = new int[3];
    public static int medalCount;
    public static byte[][] recordStars = new byte[8][18];
    public static byte[][] recordFlags = new byte[8][18];
    public static byte[] recordCount = new byte[8];
    public static int recordIndex;
    public static byte currentSlot;
    public static int startX;
    public static int startY;
    public static int startDir;
    public static boolean startSet;
    public static int goalX;
    public static int goalY;
    public static int[] playerPos;
    public static int[] cameraPos;
    public static int ballX;
    public static int ballY;
    public static boolean ballMoving;
    public static int[] trail = new int[40];
    public static int trailLength;
    public static boolean trailVisible;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int boundsBottom;
    public static int boundsWidth;
    public static int boundsHeight;
    public static byte[] levelData;
    public static Sprite effectSprite;
    public static short[] pathPoints;
    public static byte[] objectTypes;
    public static byte[] objectCols;
    public static byte[] objectRows;
    public static byte[] objectStates;
    public static byte[] objectParams;
    public static int[] objectTimers;
    public static int gameSpeed;
    public static int[] starX = new int[3];
    public static int[] starY = new int[3];
    public static int[] starState = new int[3];
    public static int starCount;
    public static int[] holeIndex = new int[2];
    public static int[][] holePos = new int[2][3];
    public static byte[] holeType = new byte[2];
    public static short[] holeFrame = new short[2];
    public static short[][] holeOutline = new short[2][];
    public static short[][] holeFill = new short[2][];
    public static short[][] meshVertices = new short[7][];
    public static short[][] meshFaces = new short[7][];
    public static byte meshIndex;
    public static boolean meshReady;
    public static short[] vertexX;
    public static short[] vertexY;
    public static int[] projX;
    public static int[] projY;
    public static int projCount;
    public static boolean projDirty;
    public static int power;
    /**
     * Read as 8 bits per stage row, where bit row*8+column marks a stage. Example: row 1, column 2
     * is bit 10.
     */
    public static int coins;
    public static int shots;
    public static int holeInOnes = 0;
    public static byte[] courseOrder;
    public static byte[] courseFlags;
    public static int courseIndex;
    /**
     * Each row lists 18 hole indices. Rows 0 and 2 are identical, as are rows 1 and 3.
     */
    public static int[][] holeSequences = {{18, 17, 19, 16, 5, 15, 4, 14, 7, 1, 8, 12, 11, 10, 6, 3, 2, 13},
            {0, 1, 2, 3, 6, 9, 10, 11, 12, 13, 14, 5, 15, 4, 16, 7, 8, 17},
            {18, 17, 19, 16, 5, 15, 4, 14, 7, 1, 8, 12, 11, 10, 6, 3, 2, 13},
            {0, 1, 2, 3, 6, 9, 10, 11, 12, 13, 14, 5, 15, 4, 16, 7, 8, 17}};
    public static boolean sequenceReversed;
    public static int[] windX;
    public static int[] windY;
    public static int[] windZ;
    public static int[] clubX;
    public static int[] clubY;
    public static int[] clubZ;
    public static byte[] clubData;
    public static int clubIndex;
    public static int[] clubPower = {87, 100, 100, 71, 0, 100, 0};
    public static int[] ballPos = new int[3];
    public static int[] ballVel = new int[3];
    public static int[] ballAcc = new int[3];
    public static int[] ballSpin = new int[3];
    public static int[] ballStart = new int[3];
    public static int[] ballEnd = new int[3];
    public static int[] ballPrev = new int[3];
    public static int bounceCount;
    public static int rollTimer;
    public static int rollSpeed;
    public static boolean ballInHole;
    public static int aimAngle;
    public static int aimPower;
    public static byte lie;
    public static int[] aimTarget = new int[3];
    public static int shotCount;
    /**
     * Room for 1000 trajectory points, each read as x, y and height.
     */
    public static int[][] replayFrames = new int[1000][];
    public static int replayLength;
    public static int replayPos;
    public static int replayStart;
    public static int flightTime;
    public static int flightHeight;
    public static int flightDistance;
    public static int flightSpeed;
    public static int[] landingPos = new int[3];
    public static boolean replaying = false;
    public static int meterPos;
    public static int meterDir;
    public static int meterSpeed;
    public static int meterPower;
    public static int meterAccuracy;
    public static int meterTarget;
    public static int meterStart;
    public static int meterEnd;
    public static int meterTimer;
    public static int meterMin;
    public static int meterMax;
    public static boolean meterActive;
    public static int zoomLevel;
    public static int zoomMax;
    public static boolean zooming;
    public static int cursorX;
    public static int cursorY;
    public static boolean cursorVisible;
    public static byte terrainType;
    public static byte terrainSlope;
    public static boolean onGreen;
    public static boolean onFairway;
    public static int strokes;
    public static long startTime;
    public static long elapsedTime;
    public static int par;
    public static boolean showMap;
    public static boolean showWind;
    public static boolean showGrid;
    public static boolean showReplay;
    public static int selectedHole;
    public static int selectedCourse;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int[] menuItems;
    public static boolean menuOpen;
    public static int[] menuStack;
    public static short[] menuTexts;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textLines;
    public static int textLine;
    public static int textScroll;
    public static int textTimer;
    public static boolean textDone;
    public static int pendingScreen;
    public static boolean redrawHud;
    public static boolean fullRedraw;
    public static boolean hudVisible;
    public static int[] optionValues = new int[3];
    public static int[] optionLimits;
    public static String statusText;
    public static int highlightX;
    public static int highlightY;
    public static int highlightItem;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupItem;
    public static int popupTimer;
    public static int activeOption;
    public static int lastOption;
    public static int scoreDisplay;
    public static int scoreTarget;
    public static int bonusDisplay;
    public static int bonusTarget;
    public static int totalDisplay;
    public static int totalTarget;
    public static boolean redrawWorld;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int[][] layoutRects;
    public static int[][] hudLayouts;
    public static byte[] layoutData;
    public static int[][] gridCounts;
    public static int[] gridValues;
    public static int[] gridStarts;
    public static int[] gridEnds;
    public static boolean gridEnabled;
    public static boolean autoPlayLock;
    public static boolean gridDirty;
    public static boolean autoPlay2;
    public static boolean autoSave;
    public static int[][] demoMoves;
    public static int cacheHead;
    public static int cacheTail;
    public static byte[] screenIndex;
    public static short[] screenData;
    /**
     * Only the low 8 bits pick the menu block in screenIndex. Higher bits tell apart states that
     * share a block, so compare the full value where behaviour must differ.
     */
    public static int screenId;
    public static int screenArg;
    public static int screenStep;
    public static boolean screenLocked;
    public static int[] heroX;
    public static int[] heroY;
    public static int[] heroVX;
    public static int[] heroVY;
    public static int heroHp;
    public static int currentLevel;
    public static boolean hasContinue;
    public static int[] heroSlots;
    public static boolean heroVisible;
    public static byte[] profileData;
    public static byte[] profileBackup;
    public static int heroState;
    public static int heroDir;
    public static int heroAnim;
    public static byte heroSpeed;
    public static int bonus2Chance;
    public static boolean levelStarted;
    public static int damage;
    public static short[] scoreTable;
    public static int score;
    public static int highScore;
    public static String playerName;
    public static String courseName;
    public static int nameCursor;
    public static int nameLength;
    public static String message;
    public static String helpText;
    public static String[] labels;
    public static byte[] saveSlots;
    public static byte[] saveFlags;
    public static byte[] order;
    public static String[] menuHints;
    public static boolean saveLoaded;
    public static byte[] saveBuffer;
    public static byte[] saveBackup;
    private static int[] keyQueue;
    private static int[] keyTimes;
    private static int queueHead;
    private static int queueTail;
    private static int queueSize;
    private static boolean keyRepeat;
    private static boolean keyLocked;
    private static boolean keyPending;
    public static String loadingText;
    public static Image icon;
    public static int loadStep;
    public static int loadTotal;
    public static int loadX;
    public static int loadY;
    public static int loadWidth;
    public static int loadHeight;
    public static int loadSpeed;
    public static boolean loadDone;
    public static boolean loadFailed;
    public static int loadTimer;
    public static int[] themeColors;

    static {
        int[] directionSteps = {1, 1, 0, -1, -1, -1, 0, 1};
        meterActive = false;
        zoomMax = 23;
        strokes = 0;
        selectedHole = -1;
        selectedCourse = -1;
        pendingScreen = -1;
        hudVisible = false;
        highlightX = -1;
        highlightY = -1;
        highlightItem = -1;
        popupItem = -1;
        lastOption = -1;
        scoreDisplay = 0;
        scoreTarget = 0;
        bonusDisplay = 0;
        bonusTarget = 0;
        totalDisplay = 0;
        totalTarget = 0;
        hudLayouts = new int[][]{{30, 7}, {25, 6}, {25, 6}, {25, 6}, {20, 5}, {15, 5}, {15, 5}, {10, 4}};
        gridCounts = new int[2][3];
        gridValues = new int[22];
        gridStarts = new int[2];
        gridEnds = new int[3];
        autoPlay2 = true;
        autoSave = true;
        demoMoves = new int[100][];
        screenLocked = false;
        heroX = new int[8];
        heroY = new int[8];
        heroVX = new int[8];
        heroVY = new int[8];
        currentLevel = 1;
        hasContinue = false;
        heroSlots = new int[14];
        heroVisible = true;
        heroState = 1;
        heroDir = 0;
        heroAnim = 0;
        heroSpeed = 1;
        message = "";
        helpText = "";
        labels = new String[8];
        saveSlots = new byte[8];
        saveFlags = new byte[8];
        order = new byte[8];
        menuHints = new String[8];
        queueSize = 0;
        keyRepeat = false;
        keyLocked = false;
        keyPending = false;
        icon = null;
        loadSpeed = 1;
        themeColors = new int[]{-11236324, -12356335, -7221451, -6234812, -10432456, -6234812, -466271, -7301800, -16399130,
                -13795942, -7301800, -7301800, -1258644, -3888286};
    }

    /**
     * The 128x160 size passed here matches the fixed drawing area used in paint. The game thread
     * starts only after the frontend is initialized.
     */
    public GameCanvas() {
        appVersion = GloftLG09.instance.getAppProperty(versionKey);
        setFullScreenMode(true);
        Frontend.init(GloftLG09.instance, this, 128, 160);
        new Thread(this).start();
    }

    /**
     * The platform calls this when the canvas becomes visible again.
     */
    public final void showNotify() {
        Thread.yield();
        resume();
    }

    /**
     * The platform calls this when the canvas is hidden, for example by an incoming call.
     */
    public final void hideNotify() {
        Thread.yield();
        pause();
    }

    public final void show() {
        // MicroEmulator answers setCurrent of the canvas already shown with showNotify and then
        // hideNotify, which would pause again: startApp after pauseApp resumes here instead.
        if (Display.getDisplay(GloftLG09.instance).getCurrent() == this) {
            resume();
        } else {
            Display.getDisplay(GloftLG09.instance).setCurrent(this);
        }
    }

    /**
     * Safe to call more than once, since only the first call while unpaused acts. Sound is
     * stopped, and whether music should restart on resume is recorded.
     */
    public static void pause() {
        if (!paused) {
            paused = true;
            activeOption = -1;
            redrawHud = true;
            fullRedraw = true;
            pauseSound();
            // Music resumes only from these states, and only if isMusicPlaying reports true.
            musicWasPlaying = (state == 13 && screenId == 262149 || state == 1 && menuMusic || state == 18) && isSoundActive();
            if (state == 6) {
                openPauseMenu();
            }
            if (state == 13 || state == 9) {
                int screenType;
                int id;
                int arg;
                // Screens whose low byte is 1 to 4 are reopened with argument 2, and screens 65561
                // and 65562 with argument 1. Any other screen returns here without reopening.
                if ((screenType = screenId & 0xff) > 0 && screenType < 5) {
                    id = screenId;
                    arg = 2;
                } else {
                    if (screenId != 65561 && screenId != 65562) {
                        return;
                    }
                    id = screenId;
                    arg = 1;
                }
                openMenu(id, arg);
            }
        }
    }

    /**
     * Has no effect unless paused. Music is restarted before paused is cleared.
     */
    private static void resume() {
        if (paused) {
            if (musicWasPlaying && (state != 4 || state != 7)) {
                requestSound(2);
            }
            paused = false;
        }
    }

    public static void saveSettings() {
        syncSaveRecord(true);
    }

    /**
     * stateTimer starts at -1 because update() increments it first. The first frame in the new
     * state therefore sees 0.
     */
    private static void setState(int newState) {
        state = newState;
        stateTimer = -1;
    }

    // Two key sequences unlock cheats
    private static void checkCheats() {
        int matched = 0;
        if ((keyStates[2] & cheatMasksA[cheatIndexA]) != 0) {
            matched = 1;
            cheatIndexA++;
            if (cheatIndexA == cheatMasksA.length) {
                cheatLevelsUnlocked = true;
                cheatIndexA = 0;
                screenData[(screenIndex[17] & 0xff) + 4] = 83;
                saveSettings();
                // Pushed first, so that back on the notice returns to the menu it came from.
                pushMenu();
                openMenu(27, 1);
            }
        }
        if ((keyStates[2] & cheatMasksB[cheatIndexB]) != 0) {
            matched = 1;
            cheatIndexB++;
            if (cheatIndexB == cheatMasksB.length) {
                heroState = 6;
                heroAnim = 2;
                coins = 268435455;
                heroSpeed = 2;
                heroDir = 1;
                power = 26214;
                cheatIndexB = 0;
                saveSettings();
                // Pushed first, so that back on the notice returns to the menu it came from.
                pushMenu();
                openMenu(28, 1);
            }
        }
        // Frames with no new press never reset progress.
        if (keyStates[2] != 0 && matched == 0) {
            cheatIndexA = 0;
            cheatIndexB = 0;
        }
    }

    /**
     * Game loop thread. It runs until exitRequested is set, then shuts down audio and destroys the
     * MIDlet.
     */
    public final void run() {
        setState(0);
        syncSaveRecord(false);
        while (!exitRequested) {
            long frameStart = System.currentTimeMillis();
            Thread.yield();
            // While paused nothing is painted. The loop only yields and checks again.
            if (paused) {
                continue;
            }
            repaint();
            // Waits for the paint to finish, so the frame time below includes drawing.
            serviceRepaints();
            // 50 ms per frame, or 25 ms when gameSpeed is 1. That is about 20 or 40 frames per
            // second.
            long frameTime = 50L;
            if (gameSpeed == 1) {
                frameTime >>= 1;
            }
            try {
                // Sleeps in 1 ms steps until the frame budget, measured from frameStart, has
                // elapsed. A slow frame therefore gets no extra sleep.
                do {
                    Thread.sleep(1L);
                } while (System.currentTimeMillis() - frameStart < frameTime);
            } catch (Exception ignored) {}
        }
        // The sound worker is ended before pauseSound and destroyApp run.
        SoundManager.threadRunning = false;
        pauseSound();
        GloftLG09.instance.destroyApp(true);
    }

    /**
     * Called by the platform for each repaint. Key edges are derived here, before update(), so the
     * state logic sees this frame's presses and releases.
     */
    public final void paint(Graphics g) {
        graphics = g;
        if (keyStates[0] > 0) {
            keyStates[0]--;
        }
        int raw = keyStates[4];
        // Newly pressed means set now but not last frame, and newly released means the reverse.
        // Example: held 0b0110 and raw 0b0011 give pressed 0b0001 and released 0b0100.
        keyStates[2] = ~keyStates[1] & raw;
        keyStates[3] = keyStates[1] & ~raw;
        // Must come after both edge masks, which compare against last frame's held bits.
        keyStates[1] = raw;
        update();
        switch (state) {
            case 0:
                if (logoSprite != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    if (state == 0) {
                        logoSprite.drawFrame(g, 0, 64, 80);
                    }
                }
                break;
            case 1:
                if (logoSprite == null && backgroundSprite == null) {
                    break;
                }
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                if (state == 1) {
                    logoSprite.drawFrame(g, 0, 64, 80);
                }
                promptVisible = !Frontend.isPending();
                if (Frontend.isDone()) {
                    promptEnabled = false;
                    break;
                }
                promptEnabled = true;
                break;
            case 2:
                paintUnload();
                break;
            case 4:
                drawLoadingScreen();
                break;
            case 6:
                updateFrame();
                break;
            case 7:
                if (fullRedraw) {
                    drawLoadingScreen();
                }
                // Only the bottom band from y 125 to 149 is redrawn each frame. The rest stays
                // from the full repaint.
                g.setClip(0, 125, 128, 24);
                paintBackground();
                // Blinks: shown for 10 frames out of every 20.
                if (frameCount % 20 < 10) {
                    font.drawString(graphics, getText(325), 64, 145, 3);
                }
                g.setClip(0, 0, 128, 160);
                break;
            case 9:
                // Draws only on the frame the state was entered during this update, or when a full
                // redraw was requested. Otherwise the previous image stays.
                if (stateTimer != -1 && !fullRedraw) {
                    break;
                }
                if (fullRedraw) {
                    g.setClip(0, 0, 128, 160);
                    // Screen 14 gets its own fill color. It has no left label and no world view
                    // behind the band.
                    g.setColor(screenId == 14 ? -15446884 : 0);
                    g.fillRect(0, 0, 128, 160);
                    if (screenId != 14) {
                        font.drawString(graphics, getText(313), 2, 159, 36);
                    }
                    // Any exception in this screen data lookup just leaves the right label
                    // undrawn.
                    try {
                        if ((screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) != 90) {
                            font.drawString(graphics, getText(312), 126, 159, 40);
                        }
                    } catch (Exception ignored) {}
                }
                if (screenId != 14) {
                    if (fullRedraw) {
                        redrawWorld = true;
                        hudVisible = false;
                        redrawHud = true;
                        updateFrame();
                    }
                    g.setColor(1330332);
                    g.fillRect(0, 48, 128, 52);
                    g.setColor(16777215);
                    g.drawLine(0, 47, 128, 47);
                    g.drawLine(0, 100, 128, 100);
                }
                drawMenu();
                break;
            case 13:
            case 16:
                if (stateTimer != -1 && !fullRedraw) {
                    break;
                }
                paintBackground();
                drawMenu();
                break;
            case 18:
                if (backgroundSprite != null) {
                    backgroundSprite.drawFrame(g, 0, 0, 80);
                    // Blinks on bit 2 of stateTimer: 4 frames on, then 4 off.
                    if ((stateTimer & 4) != 0) {
                        g.setColor(1789565);
                        g.fillRect(0, 134, 128, 9);
                        font.drawString(graphics, getText(325), 64, 135, 1);
                    }
                    font.drawString(graphics, getText(323), 64, 150, 1);
                }
                break;
            case 19:
                g.setClip(0, 0, 128, 160);
                paintBackground();
                font.drawWrapped(graphics, getText(324), 64, 36, 17);
                if (frameCount % 20 < 10) {
                    font.drawString(graphics, getText(325), 64, 145, 3);
                }
                g.setClip(0, 0, 128, 160);
                if ((keyStates[2] & 0x20) != 0) {
                    dispatchAction(15);
                }
                break;
            default:
                break;
        }
        // A full repaint request lasts for a single paint call.
        fullRedraw = false;
        // Keys queued in keyStates[5] are removed from the raw state after the frame, so they read
        // as released next frame even while still physically down.
        if (keyStates[5] != 0) {
            keyStates[4] &= ~keyStates[5];
        }
        // The clear request applies to one frame only.
        keyStates[5] = 0;
        // The Graphics object is only valid during paint, so the static reference is dropped.
        graphics = null;
    }

    /**
     * The first matching key group in this order wins. A frame with no match leaves key at 0, the
     * same code the last group maps to.
     */
    private static void updateFrontend() {
        int key = 0;
        mapping: {
            int mapped;
            if ((keyStates[2] & 0x404) != 0) {
                mapped = 21;
            } else if ((keyStates[2] & 0x900) != 0) {
                mapped = 32;
            } else if ((keyStates[2] & 0x1010) != 0) {
                mapped = 23;
            } else if ((keyStates[2] & 0x2040) != 0) {
                mapped = 24;
            } else if ((keyStates[2] & 0x14020) != 0) {
                mapped = 25;
            } else if ((keyStates[2] & 0x8000) != 0) {
                mapped = 26;
            } else {
                if ((keyStates[2] & 0x80000) == 0) {
                    break mapping;
                }
                mapped = 0;
            }
            key = mapped;
        }
        boolean done;
        // Once the frontend reports it is done, the background is loaded from pack entry 3 and the
        // game moves to state 13. The frontend is still painted this frame.
        if (done = Frontend.handleKey(key)) {
            loadResourceFile("/d1");
            backgroundSprite = new Sprite();
            backgroundSprite.load(getResource(3), 0);
            backgroundSprite.prepareFrames(0, 0, -1, -1);
            backgroundSprite.buildCache();
            openMenu(262149, 1);
            setState(13);
            requestSound(2);
        }
        Frontend.paint(graphics);
    }

    private void update() {
        frameCount++;
        stateTimer++;
        switch (state) {
            case 0:
                loadStep(stateTimer);
                return;
            case 1:
                // The title logic skips the first frame in state 1, when stateTimer is 0.
                if (stateTimer >= 1) {
                    startLevel(stateTimer);
                    return;
                }
                break;
            case 2:
                selectScreen(stateTimer);
                return;
            case 4:
                // The background sprite is released on every loading frame.
                backgroundSprite = null;
                updateLoading(stateTimer);
                return;
            case 6:
                // Tested on held rather than newly pressed keys, so the pause menu opens on any
                // frame the key is down.
                if ((keyStates[1] & 0x10000) != 0) {
                    openPauseMenu();
                    return;
                }
                updateGameState();
                break;
            case 7:
                redrawHud = true;
                redrawWorld = true;
                // Only a newly pressed key resumes, so a key held from the previous state does
                // not.
                if ((keyStates[2] & 0x4020) != 0) {
                    initCourse();
                    enterAimMode(false);
                    centerCameraOn(playerPos);
                    levelStarted = false;
                    setState(6);
                    resetKeys(3);
                    return;
                }
                break;
            case 13:
                // State 13 clears these, then falls through to the shared screen update.
                hasContinue = false;
                combo = 0;
            case 9:
            case 16:
                updateState();
                return;
            case 10:
                updateFrontend();
                return;
            case 11:
                return;
            case 17:
                // Switches into state 13 with a full repaint forced for the next paint.
                font.palette = 3;
                setState(13);
                openMenu(65536, 1);
                stateTimer = -1;
                fullRedraw = true;
                return;
            case 18:
                if ((keyStates[2] & 0x4020) != 0) {
                    setState(13);
                    openMenu(262149, 1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes value as 4 bytes, lowest first, and returns offset + 4. Example: 0x12345678 at offset
     * 0 gives bytes 78 56 34 12 and returns 4.
     */
    private static int writeIntLE(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (value & 0xff);
        buf[offset++] = (byte) (value >>> 8 & 0xff);
        buf[offset++] = (byte) (value >>> 16 & 0xff);
        buf[offset++] = (byte) (value >>> 24 & 0xff);
        return offset;
    }

    /**
     * Reverses writeIntLE and needs 4 bytes from offset. Masking with 0xff stops sign extension,
     * so bytes FF 00 00 00 read as 255, not -1.
     */
    private static int readIntLE(byte[] buf, int offset) {
        return buf[offset++] & 0xff | (buf[offset++] & 0xff) << 8 | (buf[offset++] & 0xff) << 16 | (buf[offset] & 0xff) << 24;
    }

    private static void loadStep(int step) {
        switch (step) {
        case 0:
            soundPlayer = new SoundManager();
            loadResourceFile("/d1");
            // This timestamp is read again in step 5.
            lastTickTime = System.currentTimeMillis();
            logoSprite = new Sprite();
            logoSprite.load(getResource(0), 0);
            iconSprite = new Sprite();
            iconSprite.load(getResource(2), 0);
            return;
        case 1:
            backgroundSprite = new Sprite();
            backgroundSprite.load(getResource(3), 0);
            backgroundSprite.prepareFrames(0, 0, -1, -1);
            backgroundSprite.buildCache();
            return;
        case 2:
            font = new Sprite();
            font.load(getResource(4), 0);
            Sprite.charMap = getResource(5);
            setTextData(getResource(48));
            fullRedraw = true;
            return;
        case 3:
            screenData = getShortArray(6);
            screenIndex = getResource(7);
            objectTimers = getIntArray(21);
            windX = getIntArray(18);
            windY = getIntArray(20);
            windZ = getIntArray(19);
            clubY = getIntArray(22);
            clubZ = getIntArray(23);
            clubX = getIntArray(24);
            clubData = getResource(25);
            profileData = getResource(8);
            profileBackup = getResource(9);
            vertexX = getShortArray(10);
            vertexY = getShortArray(11);
            projX = getIntArray(12);
            projY = getIntArray(13);
            saveBuffer = getResource(14);
            saveBackup = getResource(15);
            for (int i = 0; i <= 6; i++) {
                meshVertices[i] = getShortArray(34 + i);
                meshFaces[i] = getShortArray(41 + i);
            }
            // square root lookup table, stored as unsigned bytes
            byte[] rootBytes;
            cells = new int[(rootBytes = getResource(26)).length];
            for (int i = rootBytes.length - 1; i >= 0; i--) {
                // Masking reads each byte as 0 to 255 instead of as a signed Java byte.
                cells[i] = rootBytes[i] & 0xff;
            }
            layoutData = getResource(27);
            buffer2 = getResource(31);
            codeBytes = getResource(32);
            dataBytes = getResource(33);
            objectParams = getResource(30);
            getIntArray(28);
            getIntArray(29);
            mapLayout = getShortArray(16);
            buffer = getResource(17);
            // Releases the /d1 pack once every table above has been read. The font and menu
            // sprites were built in earlier steps.
            clearResources();
            break;
        case 4:
            font.prepareFrames(0, 0, -1, -1);
            font.setPalette(0);
            return;
        case 5:
            if (System.currentTimeMillis() - lastTickTime < 0L) {
                stateTimer--;
                return;
            }
            setState(1);
            break;
        default:
            return;
        }
        // Only steps 3 and 5 reach this collection; the other steps return before it.
        System.gc();
    }

    private static void startLevel(int level) {
        if (!interacting) {
            // Lock value 1 makes keyPressed and keyRepeated ignore input until level 15 calls
            // resetKeys(0).
            resetKeys(1);
            switch (level) {
            case 1:
                return;
            case 2:
                // loadSounds clears the pack it used, so /d2 must be opened after it for the
                // sprite steps that follow.
                loadSounds();
                loadResourceFile("/d2");
                sprites = new Sprite[12];
                return;
            case 15:
                clearResources();
                initSlot(2, 3, 0, 3, 262144, 1);
                initSlot(3, 3, 3, 2, 262144, 2);
                initSlot(4, 2, 23, 6, 262144, 1);
                initSlot(5, 2, 23, 6, 262144, 1);

                for (int i = 0; i < 2; ++i) {
                    if (i == 0) {
                        initSlot(0, 10, 0, 6, 0, 2);
                        frameTimer[0] = 6;
                    } else {
                        initSlot(1, 11, 0, 6, 0, 2);
                        frameTimer[1] = 6;
                    }
                }

                System.gc();
                resetKeys(0);
                // Once loaded is set, later calls do nothing.
                interacting = true;
                logoSprite = null;
                System.currentTimeMillis();
                setState(17);
                break;
            default:
                // Levels 3 and up load sprite level-3 from the /d2 pack opened at level 2.
                loadSprite(level - 3);
                return;
            }
        }
    }

    private static void selectScreen(int screen) {
        switch (screen) {
        case 0:
            paintBackground();
            return;
        case 1:
            loadResourceFile("/d2");
            System.out.println("...d2 opened");
            clearResources();
            return;
        case 2:
            loadResourceFile("/d1");
            backgroundSprite = new Sprite();
            backgroundSprite.load(getResource(3), 0);
            backgroundSprite.prepareFrames(0, 0, -1, -1);
            backgroundSprite.buildCache();
            openMenu(262149, 1);
            break;
        default:
            break;
        }
        // Cases 0 and 1 return early, so only case 2 and unknown screens switch to state 13.
        setState(13);
    }

    private static void loadSprite(int index) {
        System.out.println(new StringBuffer().append("loadSprites: ").append(index).toString());

        try {
            sprites[index] = new Sprite();
            sprites[index].load(getResource(index), 0);
            // Drops the pack's reference to the raw entry once the sprite is loaded.
            releaseSprite(index);
            System.gc();
            if (index != 6) {
                sprites[index].prepareFrames(0, 0, -1, -1);
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    private static void drawProgressBar(int progress) {
        zoomLevel = 150;
        zoomMax = 23;
        graphics.setColor(23768);
        graphics.fillRect(zoomMax - 1, zoomLevel, 85, 8);
        graphics.setColor(16777215);
        graphics.drawLine(zoomMax - 1, zoomLevel, zoomMax + 83, zoomLevel);
        graphics.drawLine(zoomMax - 1, zoomLevel + 8 - 1, zoomMax + 83, zoomLevel + 8 - 1);
        graphics.drawLine(zoomMax - 2, zoomLevel + 1, zoomMax - 2, zoomLevel + 8 - 2);
        graphics.drawLine(zoomMax + 83 + 1, zoomLevel + 1, zoomMax + 83 + 1, zoomLevel + 8 - 2);
        graphics.setColor(15226880);
        // The fill width is progress*5+5 pixels: 0 gives 5 and 16 gives 85, the full width of the
        // frame drawn above.
        graphics.fillRect(zoomMax - 1, zoomLevel + 1, progress * 5 + 5, 6);
    }

    private static void drawLoadingScreen() {
        // A negative flags value draws nothing.
        if (stateTimer < 0) return;
        graphics.setClip(0, 0, 128, 160);

        // The background and texts are drawn only on the first frame or when fullRedraw is set.
        // Other frames repaint only the bar.
        if (stateTimer == 0 || fullRedraw) {
            clearScreen();
            String text;
            if ((text = getText(delta)) == null) {
                text = "";
            }

            font.spacing = 3;
            short[] lines = font.wrapText(text, 124);
            font.drawWrappedText(graphics, text, lines, 64, 63, 0, -1, 3);
            font.drawString(graphics, new StringBuffer().append(getText(148)).append("\n").append(getText(45 + posY)).toString(), 64, 140, 3);
        }

        // Outside state 4 the bar is drawn full.
        drawProgressBar(state == 4 ? stateTimer : 16);
    }

    private static void paintUnload() {
        System.out.println("Screen unload game paint here!");
    }

    private static void resetKeys(int lockValue) {
        keyStates[0] = lockValue;
        keyStates[1] = 0;
        keyStates[2] = 0;
        keyStates[3] = 0;
        keyStates[4] = 0;
        keyStates[5] = 0;
    }

    public final void keyPressed(int keyCode) {
        // A keyStates[0] value above zero locks input; see resetKeys.
        if (keyStates[0] > 0) return;
        if (keyCode == 53) {
            scrollDone = true;
        }

        keyStates[4] |= keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (keyStates[0] > 0) return;
        keyStates[4] |= keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        // Keys whose bit is set in keyStates[1] are cleared from the held mask on release. Other
        // releases are collected in keyStates[5].
        if ((keyStates[1] & mask) != 0) {
            keyStates[4] = keyStates[4] & ~mask;
        } else {
            keyStates[5] = keyStates[5] | mask;
        }
    }

    /**
     * Each key maps to one bit. Codes 48 to 57 are the digit keys '0' to '9', 35 is '#' and 42 is
     * '*'. Unlisted codes, along with -10 and -11, give 0 and set nothing.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
        case -11:
        case -10:
            return 0;
        case -7:
            return 32768;
        case -6:
            return 65536;
        case -5:
            return 16384;
        case -4:
            return 8192;
        case -3:
            return 4096;
        case -2:
            return 2048;
        case -1:
            return 1024;
        case 23:
            return 131072;
        case 35:
            return 524288;
        case 42:
            return 262144;
        case 48:
            return 1;
        case 49:
            return 2;
        case 50:
            return 4;
        case 51:
            return 8;
        case 52:
            return 16;
        case 53:
            return 32;
        case 54:
            return 64;
        case 55:
            return 128;
        case 56:
            return 256;
        case 57:
            return 512;
        }

        return 0;
    }

    // Resource pack layout: 16-bit entry count, 32-bit little-endian offsets, then the entry data.
    private static boolean loadResourceFile(String path) {
        clearResources();

        try {
            DataInputStream in;
            fadeFrames = (in = new DataInputStream("a".getClass().getResourceAsStream(path))).read() & 255;
            fadeFrames += (in.read() & 255) << 8;
            directions = new int[fadeFrames];

            for (int i = 0; i < fadeFrames; ++i) {
                directions[i] = in.read() & 255;
                directions[i] += (in.read() & 255) << 8;
                directions[i] += (in.read() & 255) << 16;
                directions[i] += (in.read() & 255) << 24;
            }

            tileGfx = new byte[fadeFrames][];

            // Entry i runs from offset i to offset i+1, so the last offset only closes the
            // previous entry, and n offsets yield n-1 entries. Entries are read back to back, so
            // the offsets must be ascending and contiguous. Zero-size entries stay null.
            for (int i = 0; i < fadeFrames - 1; ++i) {
                int size = directions[i + 1] - directions[i];
                if (size > 0) {
                    tileGfx[i] = new byte[size];
                    in.readFully(tileGfx[i]);
                }
            }

            in.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void clearResources() {
        directions = null;
        tileGfx = null;
        // A fadeFrames of 0 makes every getResource call return null.
        fadeFrames = 0;
        System.gc();
    }

    private static void releaseSprite(int index) {
        // Out-of-range indices and an unloaded pack are ignored.
        if (index < 0 || index >= fadeFrames - 1 || tileGfx == null) return;
        tileGfx[index] = null;
    }

    private static byte[] getResource(int index) {
        // Valid indices are 0 to fadeFrames-2. After clearResources, fadeFrames is 0, so every
        // lookup returns null until the next pack is loaded.
        if (index < 0 || index >= fadeFrames - 1) return null;
        int size = directions[index + 1] - directions[index];
        if (size == 0) return null;
        return tileGfx[index];
    }

    private static int[] getIntArray(int index) {
        byte[] data;
        // Bytes beyond a multiple of four are dropped. A missing or empty entry makes getResource
        // return null, which throws here.
        int[] result = new int[(data = getResource(index)).length >> 2];

        for (int i = 0; i < result.length; ++i) {
            // Little-endian: the bytes 01 02 00 00 give 0x0201 = 513.
            result[i] = (data[i << 2] & 255) + ((data[(i << 2) + 1] & 255) << 8) + ((data[(i << 2) + 2] & 255) << 16) + ((data[(i << 2) + 3] & 255) << 24);
        }

        return result;
    }

    private static short[] getShortArray(int index) {
        byte[] data;
        short[] result = new short[(data = getResource(index)).length >> 1];

        for (int i = 0; i < result.length; ++i) {
            // Values of 32768 and above wrap to negative shorts. Readers that need them unsigned
            // mask with 0xffff, as getText does.
            result[i] = (short) ((data[i << 1] & 255) + ((data[(i << 1) + 1] & 255) << 8));
        }

        return result;
    }

    // Texts are zero-terminated; tileShorts holds the start offset of each following text.
    private static void setTextData(byte[] text) {
        itemTable = text;
        int count = 0;

        int i;
        for (i = 0; i < itemTable.length; ++i) {
            if (itemTable[i] == 0) {
                ++count;
            }
        }

        tileShorts = new short[count];
        count = 0;

        for (i = 0; i < itemTable.length; ++i) {
            if (itemTable[i] == 0) {
                // Example: the bytes "ab\0c\0" give tileShorts {3, 5}. Text 1 starts at 3, and 5
                // marks where text 1 ends.
                tileShorts[count++] = (short) (i + 1);
            }
        }

    }

    private static String getText(int index) {
        // Text 0 starts at 0 and text k at tileShorts[k-1]; offsets are masked so they read as
        // unsigned. The length excludes the terminator. With "ab\0c\0", getText(1) gives start 3
        // and length 5-3-1 = 1. index must be below the number of terminators.
        int start = index == 0 ? 0 : tileShorts[index - 1] & '\uffff';
        int length;
        if ((length = (tileShorts[index] & '\uffff') - start - 1) == 0) return "";

        try {
            return new String(itemTable, start, length, "UTF-8");
        } catch (Exception e) {
            return "ERROR";
        }
    }

    private static synchronized void requestSound(int soundIndex) {
        // Requests are dropped while a sound is playing, pendingPlayIndex is 1 and state is 6.
        if (SoundManager.isPlaying() && (SoundManager.pendingPlayIndex == 1 || SoundManager.pendingPlayIndex == 1)
                && 6 == state) {
            return;
        }

        SoundManager.pendingPlayIndex = soundIndex;
        SoundManager.soundsLoaded = soundLoaded;
        SoundManager.pendingPlayRequest = true;
    }

    private static synchronized void pauseSound() {
        SoundManager.pendingStopRequest = true;
        SoundManager.soundsLoaded = soundLoaded;
    }

    private static synchronized void loadSounds() {
        loadResourceFile("/snd");
        SoundManager.soundData = new ByteArrayInputStream[10];

        for (int i = 0; i < SoundManager.soundData.length; ++i) {
            // Slots 0 and 9 always stay null; only pack entries 1 to 8 become sounds.
            if (i > 0 && i < SoundManager.soundData.length - 1) {
                try {
                    byte[] data;
                    if ((data = getResource(i)) == null) {
                        SoundManager.soundData[i] = null;
                    } else {
                        SoundManager.soundData[i] = new ByteArrayInputStream(data);
                    }
                } catch (Exception e) {
                }

                System.gc();
            }
        }

        clearResources();
        SoundManager.active = true;
    }

    private static synchronized boolean isSoundActive() {
        // This is true only within 19 seconds of lastPlayTime; a time of -1 always gives false.
        return SoundManager.lastPlayTime != -1L && System.currentTimeMillis() - SoundManager.lastPlayTime < 19000L;
    }

    private static void syncSaveRecord(boolean save) {
        RecordStore store = null;
        byte[] data = null;
        String storeName = "PG07";
        if (!save) {
            resetGame();

            try {
                RecordEnumeration enumeration;
                store = RecordStore.openRecordStore(storeName, true);
                if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                    int i;
                    byte[] record;
                    // A record counts only if its first byte is 35 and it is exactly 435 bytes
                    // long. Anything else leaves the values set by resetGame.
                    if ((record = store.getRecord(enumeration.nextRecordId()))[0] == 35 && record.length == 435) {
                        autoPlay2 = record[3] == 1;
                        extraCount = record[4];
                        aiMode = record[425];
                        cornerValues[0] = record[403];
                        cornerValues[1] = record[407];
                        cornerValues[2] = record[411];
                        combo = record[415];
                        cornerValues[3] = record[419];
                        gameOver = record[379] == 1;
                        stageScores[0] = record[383] - 3;
                        stageScores[1] = record[429];
                        turn = record[391];
                        stageScores[3] = record[395];
                        stageScores[4] = record[399];
                        cursor = record[391];
                        autoScroll = record[433] == 1;
                        hasShield = record[434] == 1;

                        for (i = 0; i < 14; ++i) {
                            heroSlots[i] = record[5 + i];
                        }

                        for (i = 0; i < 18; ++i) {
                            levelStars[i] = record[19 + i];
                            levelFlags[i] = record[37 + i];
                        }

                        projCount = readIntLE(record, 59);
                        power = readIntLE(record, 63);
                        coins = readIntLE(record, 71);
                        shots = readIntLE(record, 75);
                        heroSpeed = record[79];
                        heroAnim = record[80];
                        heroDir = record[81];

                        for (i = 0; i < 144; ++i) {
                            recordFlags[i / 18][i % 18] = record[82 + i];
                        }

                        meshReady = record[226] == 1;

                        for (i = 0; i < 8; ++i) {
                            recordCount[i] = record[227 + i];
                        }

                        for (i = 0; i < 8; ++i) {
                            for (int j = 0; j < 18; ++j) {
                                recordStars[i][j] = record[235 + i * 18 + j];
                            }
                        }

                        isBusy = record[423] == 1;
                        hasContinue = record[424] == 1;
                    }
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        } else {
            (data = new byte[435])[0] = 35;
            data[3] = (byte) (autoPlay2 ? 1 : 0);
            data[4] = (byte) extraCount;
            data[425] = (byte) aiMode;
            data[403] = (byte) cornerValues[0];
            data[407] = (byte) cornerValues[1];
            data[411] = (byte) cornerValues[2];
            // This byte is written from comboTimer, but loading restores it into combo.
            data[415] = (byte) comboTimer;
            data[419] = (byte) cornerValues[3];
            data[379] = (byte) (gameOver ? 1 : 0);
            data[383] = (byte) (stageScores[0] + 3);
            data[387] = (byte) stageScores[2];
            data[391] = (byte) cursor;
            data[395] = (byte) stageScores[3];
            data[399] = (byte) stageScores[4];
            data[429] = (byte) stageScores[1];
            data[433] = (byte) (autoScroll ? 1 : 0);
            data[434] = (byte) (hasShield ? 1 : 0);

            int i;
            for (i = 0; i < 14; ++i) {
                data[5 + i] = (byte) heroSlots[i];
            }

            for (i = 0; i < 18; ++i) {
                data[19 + i] = levelStars[i];
                data[37 + i] = levelFlags[i];
            }

            writeIntLE(data, 59, projCount);
            writeIntLE(data, 63, power);
            writeIntLE(data, 71, coins);
            writeIntLE(data, 75, shots);
            data[79] = heroSpeed;
            data[80] = (byte) heroAnim;
            data[81] = (byte) heroDir;

            // recordFlags is stored row by row: 8 rows of 18 fill bytes 82 to 225. recordStars uses
            // the same order at 235 to 378.
            for (i = 0; i < 144; ++i) {
                data[82 + i] = recordFlags[i / 18][i % 18];
            }

            data[226] = (byte) (meshReady ? 1 : 0);

            for (i = 0; i < 8; ++i) {
                data[227 + i] = recordCount[i];
            }

            for (i = 0; i < 8; ++i) {
                for (int j = 0; j < 18; ++j) {
                    data[235 + i * 18 + j] = recordStars[i][j];
                }
            }

            data[423] = (byte) (isBusy ? 1 : 0);
            data[424] = (byte) (hasContinue ? 1 : 0);

            try {
                RecordEnumeration enumeration;
                store = RecordStore.openRecordStore(storeName, true);
                if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    private static int sign(int value) {
        if (value == 0) {
            return 0;
        } else {
            return value < 0 ? -1 : 1;
        }
    }

    private static long integerSqrt(long value) {
        if (value == 0L) return 0L;
        long quarter = value >> 2;
        // Quartering keeps the input of approxSqrt below 2^32. The candidate 2*half+1 is then
        // reduced by one if its square exceeds value. Example: for value 10, quarter is 2, half is
        // 1 and root is 3; since 9 ≤ 10, the result is 3.
        long half = quarter >= 4294967296L ? integerSqrt(quarter) : approxSqrt(quarter);
        long root = (half << 1) + 1L;
        if (value < root * root) return root - 1L;
        return root;
    }

    // Table-based integer square root; large values are scaled down by 2^16 and the result back up by 2^8.
    private static long approxSqrt(long value) {
        boolean scaled = false;
        // The input is divided by 2^16 and the root multiplied by 2^8, because sqrt(x / 2^16) =
        // sqrt(x) / 2^8. The low 16 bits of the input are lost.
        if (value >= 2147483647L) {
            value >>= 16;
            scaled = true;
        }

        int number = (int) value;
        if (value < 0L) {
            number = -number;
        }

        int root;
        // Each branch shifts number so the table index stays below 256, then shifts the entry back
        // up to the scale of number's root.
        if (number >= 65536) {
            int estimate;
            int shift;
            if (number >= 16777216) {
                if (number < 268435456) {
                    if (number >= 67108864) {
                        estimate = cells[number >> 20];
                        shift = 6;
                    } else {
                        estimate = cells[number >> 18];
                        shift = 5;
                    }
                } else if (number < 1073741824) {
                    estimate = cells[number >> 22];
                    shift = 7;
                } else {
                    estimate = cells[number >> 24];
                    shift = 8;
                }
            } else if (number >= 1048576) {
                if (number < 4194304) {
                    estimate = cells[number >> 14];
                    shift = 3;
                } else {
                    estimate = cells[number >> 16];
                    shift = 4;
                }
            } else if (number >= 262144) {
                estimate = cells[number >> 12];
                shift = 2;
            } else {
                estimate = cells[number >> 10];
                shift = 1;
            }

            int guess = estimate << shift;
            // One Newton step refines the table estimate. With an estimate of 316 for 100000, (316
            // + 1 + 316) / 2 = 316, and 316*316 = 99856 is kept.
            root = (guess + 1 + number / guess) / 2;
        } else {
            // Inputs below 256 index the table directly and return early, skipping the final
            // correction.
            if (number < 256) {
                int small = cells[number] >> 4;
                if (scaled) {
                    small <<= 8;
                }

                return small;
            }

            if (number >= 4096) {
                if (number < 16384) {
                    root = (cells[number >> 6] >> 1) + 1;
                } else {
                    root = (cells[number >> 8] >> 0) + 1;
                }
            } else if (number < 1024) {
                root = (cells[number >> 2] >> 3) + 1;
            } else {
                root = (cells[number >> 4] >> 2) + 1;
            }
        }

        // The estimates above can be one too high; this keeps root*root ≤ number.
        if (root * root > number) {
            root--;
        }

        if (scaled) {
            root <<= 8;
        }

        return root;
    }

    /**
     * This is a 16.16 product computed through a long so the intermediate cannot overflow. 1.5
     * (0x18000) times 2.0 (0x20000) gives 0x30000, which is 3.0.
     */
    private static int fixedMul(final int i, final int j) {
        return (int) ((long) i * (long) j >> 16);
    }

    /**
     * This returns j / i, with the divisor first. fixedDiv(0x20000, 0x10000) gives 0x8000, which
     * is 0.5. A zero divisor is replaced by the raw value 1, so the result becomes j shifted left
     * by 16.
     */
    private static int fixedDiv(int i, final int j) {
        if (i == 0) {
            i = 1;
        }
        return (int) (((long) j << 16) / i);
    }

    // Newton iteration for the square root of a 16.16 value.
    private static long fixedSqrt(final long l) {
        // The input must not be negative. The guess starts at (l + 1.0) / 2 and runs eight fixed
        // Newton steps. l is shifted up 16 so the quotient stays in 16.16. For 4.0 (262144) the
        // guess goes 163840, then about 134348, converging on 131072 (2.0). An input of 0 halves
        // the guess each step and returns 128, not 0.
        long l2 = l + 65536L >> 1;
        for (int i = 0; i < 8; ++i) {
            l2 = (l2 + (l << 16) / l2 >> 1);
        }
        return l2;
    }

    private static int randomInt(final int n) {
        return Math.abs(GameCanvas.random.nextInt()) % n;
    }

    private static void setVector(final int[] array, final int n, final int n2, final int n3) {
        array[0] = n;
        array[1] = n2;
        array[2] = n3;
    }

    private static void copyVector(final int[] array, final int[] array2) {
        array[0] = array2[0];
        array[1] = array2[1];
        array[2] = array2[2];
    }

    private static int vectorLength(final int[] array) {
        // Each square is shifted back to 16.16 before the sum.
        final long fixedSqrt = fixedSqrt(((long) array[0] * (long) array[0] >> 16) + ((long) array[1] * (long) array[1] >> 16) + ((long) array[2] * (long) array[2] >> 16));
        return (int) fixedSqrt;
    }

    private static void addVector(final int[] array, final int[] array2) {
        array[0] += array2[0];
        array[1] += array2[1];
        array[2] += array2[2];
    }

    private static void subtractVector(final int[] array, final int[] array2) {
        array[0] -= array2[0];
        array[1] -= array2[1];
        array[2] -= array2[2];
    }

    private static void scaleVector(final int[] array, final int n) {
        array[0] = (int) ((long) array[0] * (long) n >> 16);
        array[1] = (int) ((long) array[1] * (long) n >> 16);
        array[2] = (int) ((long) array[2] * (long) n >> 16);
    }

    private static void crossProduct(final int[] array, final int[] array2, final int[] array3) {
        final long n = array2[0];
        final long n2 = array2[1];
        final long n3 = array2[2];
        final long n4 = array3[0];
        final long n5 = array3[1];
        final long n6 = array3[2];
        // The inputs are read into locals first, so the result array may be the same as either
        // input.
        array[0] = (int) (n2 * n6 - n3 * n5 >> 16);
        array[1] = (int) (n3 * n4 - n * n6 >> 16);
        array[2] = (int) (n * n5 - n2 * n4 >> 16);
    }

    private static int dotProduct(final int[] array, final int[] array2) {
        // Dropping 8 bits from each factor keeps each product in 16.16 without a long, at the cost
        // of low-bit precision. Each product must stay below 32768.0 to fit an int.
        return (array[0] >> 8) * (array2[0] >> 8) + (array[1] >> 8) * (array2[1] >> 8) + (array[2] >> 8) * (array2[2] >> 8);
    }

    private static void normalizeVector(final int[] array) {
        final long n = array[0];
        final long n2 = array[1];
        final long n3 = array[2];
        long fixedSqrt = fixedSqrt(n * n + n2 * n2 + n3 * n3 >> 16);
        // A zero vector stays zero, since every numerator is 0.
        if (fixedSqrt == 0L) {
            fixedSqrt = 1L;
        }
        // Dividing by the length gives a unit vector, where 1.0 is 65536.
        array[0] = (int) ((n << 16) / fixedSqrt);
        array[1] = (int) ((n2 << 16) / fixedSqrt);
        array[2] = (int) ((n3 << 16) / fixedSqrt);
    }

    private static void rotateVectorYaw(final int[] array, final int n) {
        final int n2 = array[0];
        final int n3 = array[1];
        final int cosDegrees = cosDegrees(n);
        final int sinDegrees = sinDegrees(n);
        // Only the first two components are rotated, by n degrees. The third is left as is.
        array[0] = fixedMul(n2, cosDegrees) - fixedMul(n3, sinDegrees);
        array[1] = fixedMul(n3, cosDegrees) + fixedMul(n2, sinDegrees);
    }

    // Quarter-wave sine table lookup mirrored to the full 4096-step circle.
    private static int sineLookup(int n) {
        // Masking with 0xFFF wraps any int, negatives included, into 0..4095. The table is read at
        // indices 0..1024, so mapLayout needs at least 1025 entries. For example, 3000 is 952 past
        // the half turn and returns -mapLayout[952].
        if ((n &= 0xFFF) > 2048) {
            final int n2;
            if ((n2 = n - 2048) > 1024) {
                return -GameCanvas.mapLayout[2048 - n2];
            }
            return -GameCanvas.mapLayout[n2];
        } else {
            if (n > 1024) {
                return GameCanvas.mapLayout[2048 - n];
            }
            return GameCanvas.mapLayout[n];
        }
    }

    private static int cosineLookup(final int n) {
        return sineLookup(n + 1024);
    }

    private static int sinDegrees(final int n) {
        // Degrees convert to table steps with truncation, so 90 becomes 1024. The shift by 4
        // multiplies the table value by 16 before it enters the 16.16 products in rotateVectorYaw.
        return sineLookup(n * 4096 / 360) << 4;
    }

    private static int cosDegrees(final int n) {
        return cosineLookup(n * 4096 / 360) << 4;
    }

    // Octant-based arctangent using the lookup table, result in 4096 steps per turn.
    private static int atan2Angle(final int n, final int n2) {
        // With a zero first argument, a non-negative second gives 1024 and a negative one gives
        // 3072. Elsewhere the divisor is always the larger magnitude, so it is never zero and the
        // index stays in 0..512. buffer therefore needs 513 entries. Table bytes are doubled, so
        // each octant spans up to 511 steps.
        if (n == 0) {
            if (n2 >= 0) {
                return 1024;
            }
            return 3072;
        } else if (n > 0) {
            if (n2 >= 0) {
                if (n >= n2) {
                    return 1 + ((GameCanvas.buffer[n2 * 512 / n] & 0xFF) << 1);
                }
                return 1023 - ((GameCanvas.buffer[n * 512 / n2] & 0xFF) << 1);
            } else {
                final int n3 = -n2;
                if (n >= n3) {
                    return 4095 - ((GameCanvas.buffer[n3 * 512 / n] & 0xFF) << 1);
                }
                return 3073 + ((GameCanvas.buffer[n * 512 / n3] & 0xFF) << 1);
            }
        } else {
            final int n4 = -n;
            if (n2 >= 0) {
                if (n4 >= n2) {
                    return 2047 - ((GameCanvas.buffer[n2 * 512 / n4] & 0xFF) << 1);
                }
                return 1025 + ((GameCanvas.buffer[n4 * 512 / n2] & 0xFF) << 1);
            } else {
                final int n5 = -n2;
                if (n4 >= n5) {
                    return 2049 + ((GameCanvas.buffer[n5 * 512 / n4] & 0xFF) << 1);
                }
                return 3071 - ((GameCanvas.buffer[n4 * 512 / n5] & 0xFF) << 1);
            }
        }
    }

    private static int headingAngle(final int n, final int n2) {
        // Dropping 8 fractional bits keeps n * 512 within int range in atan2Angle. The second
        // component is negated, so (0, positive) gives 3072. Inputs both under 1/256 become zero
        // and return 1024.
        return atan2Angle(n >> 8, -(n2 >> 8));
    }

    private static int randomRange(final int n, final int n2) {
        // The result lies in n..n2 inclusive, so n2 must be at least n. For example,
        // randomRange(3, 5) gives 3, 4 or 5.
        return n + Math.abs(GameCanvas.random.nextInt()) % (n2 - n + 1);
    }

    private static void initSlot(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        GameCanvas.moveHistory[n] = n2;
        GameCanvas.frameDelay2[n] = n3;
        GameCanvas.cellFlags[n] = n4;
        GameCanvas.frameTimer[n] = 0;
        GameCanvas.objY[n] = n6;
        GameCanvas.cellStates2[n] = n6;
        GameCanvas.cellTimers[n] = n5;
    }

    private static void updateSlot(final int n, final int n2, final int n3) {
        // A slot restarts only when its first frame changes or its run has ended. Calling this
        // every tick with the same values leaves a running animation alone. Sprite, tick count and
        // flags are kept.
        if (GameCanvas.frameDelay2[n] != n2 || isSlotFinished(n)) {
            GameCanvas.frameDelay2[n] = n2;
            GameCanvas.cellFlags[n] = n3;
            GameCanvas.frameTimer[n] = 0;
            GameCanvas.objY[n] = GameCanvas.cellStates2[n];
        }
    }

    private static void drawSlot(final int n, final int n2, final int n3) {
        if (GameCanvas.frameTimer[n] < GameCanvas.cellFlags[n]) {
            // Only sprite indices 10 and 11 are remapped. Each branch folds one onto the other, so
            // both draw as 11 or both as 10. For example, turn 0 with aiMode 2 gives 11, and a
            // nonzero turn with recordIndex 0 and aiMode 3 gives 10. Every other index passes
            // through.
            GameCanvas.sprites[(GameCanvas.turn != 0) ? ((GameCanvas.recordIndex == 0) ? ((GameCanvas.aiMode == 3) ? ((GameCanvas.moveHistory[n] == 11) ? (GameCanvas.moveHistory[n] - 1) : GameCanvas.moveHistory[n]) : ((GameCanvas.moveHistory[n] == 10) ? (GameCanvas.moveHistory[n] + 1) : GameCanvas.moveHistory[n])) : ((GameCanvas.turn == 1) ? ((GameCanvas.moveHistory[n] == 10) ? (GameCanvas.moveHistory[n] + 1) : GameCanvas.moveHistory[n]) : ((GameCanvas.moveHistory[n] == 11) ? (GameCanvas.moveHistory[n] - 1) : GameCanvas.moveHistory[n]))) : ((GameCanvas.aiMode == 2) ? ((GameCanvas.moveHistory[n] == 10) ? (GameCanvas.moveHistory[n] + 1) : GameCanvas.moveHistory[n]) : ((GameCanvas.moveHistory[n] == 11) ? (GameCanvas.moveHistory[n] - 1) : GameCanvas.moveHistory[n]))].drawFrame(GameCanvas.graphics, GameCanvas.frameDelay2[n] + GameCanvas.frameTimer[n], n2, n3);
        }
        if (GameCanvas.state != 6) {
            return;
        }
        int n4;
        if (GameCanvas.frameTimer[n] >= GameCanvas.cellFlags[n]) {
            n4 = 0;
        } else {
            n4 = GameCanvas.cellStates2[n];
        }
        int n5 = n4;
        if (n4 == 0) {
            n5 = n4;
            // looping animations keep ticking after the last frame
            if ((GameCanvas.cellTimers[n] & 0x40000) != 0x0) {
                n5 = GameCanvas.cellStates2[n];
            }
        }
        if (n5 != 0) {
            final int[] objY = GameCanvas.objY;
            --objY[n];
            if (GameCanvas.objY[n] == 0) {
                GameCanvas.objY[n] = GameCanvas.cellStates2[n];
                final int[] frameTimer = GameCanvas.frameTimer;
                ++frameTimer[n];
                if (GameCanvas.frameTimer[n] >= GameCanvas.cellFlags[n] && (GameCanvas.cellTimers[n] & 0x40000) != 0x0) {
                    GameCanvas.frameTimer[n] = 0;
                }
            }
        }
    }

    private static boolean isSlotFinished(final int n) {
        // This uses equality rather than >=, so callers that want a restart set frameTimer exactly
        // to cellFlags.
        return GameCanvas.frameTimer[n] == GameCanvas.cellFlags[n];
    }

    // Maps an angle to the first frame of the matching facing direction (eight sectors).
    private static int getPhaseDelay(int n) {
        // Negative angles are lifted by whole turns so the modulo below stays non-negative.
        while (n < 0) {
            n += 4096;
        }
        final int n2 = n % 4096;
        int n3 = 18;
        final int n4;
        // n2 / 512 gives the octant. Octants 7 and 0 give 18, 1 and 2 give 6, 3 and 4 give 12, and
        // 5 and 6 give 0. Each facing therefore covers a quarter turn centred on 0, 1024, 2048 or
        // 3072. For example, 1024 is octant 2 and returns 6, and 3000 is octant 5 and returns 0.
        if ((n4 = n2 * 4 / 2048) >= 1) {
            if (n4 < 3) {
                n3 = 6;
            } else if (n4 < 5) {
                n3 = 12;
            } else {
                if (n4 >= 7) {
                    return n3;
                }
                n3 = 0;
            }
        }
        return n3;
    }

    private static void refreshLeadSlot() {
        if (!isSlotFinished(0 + GameCanvas.recordIndex)) {
            return;
        }
        final int phaseDelay;
        if ((phaseDelay = getPhaseDelay(GameCanvas.textY)) != GameCanvas.frameDelay2[0 + GameCanvas.recordIndex]) {
            updateSlot(0 + GameCanvas.recordIndex, phaseDelay, 6);
            // Setting frameTimer to the frame count leaves the slot finished. The new facing is
            // recorded in frameDelay2 without playing the six frames.
            GameCanvas.frameTimer[0 + GameCanvas.recordIndex] = 6;
        }
    }

    private static void resetLeadSlot() {
        computeCameraOffset();
        final int phaseDelay = getPhaseDelay(GameCanvas.clubIndex);
        // Forcing the slot into its finished state makes updateSlot restart it even when the
        // facing is unchanged.
        GameCanvas.frameTimer[0 + GameCanvas.recordIndex] = GameCanvas.cellFlags[0 + GameCanvas.recordIndex];
        updateSlot(0 + GameCanvas.recordIndex, phaseDelay, 6);
        // The first frame is then held for 7 ticks instead of the slot's usual tick count.
        GameCanvas.objY[0 + GameCanvas.recordIndex] = 7;
    }

    private static void computeCameraOffset() {
        final boolean blocked;
        enterAimMode(blocked = isBlocked(GameCanvas.medalX));
        final int[] array = new int[3];
        copyVector(array, GameCanvas.medalX);
        int n = 0;
        if (!blocked) {
            // 3145728 is 48.0 in 16.16. When not blocked, the copy moves 48 units along the second
            // axis toward the target's side before centring. cameraPitch holds the opposite
            // shift.
            n = ((GameCanvas.medalX[1] > GameCanvas.optionValues[1]) ? -1 : 1) * 3145728;
            final int[] array2 = array;
            final int n2 = 1;
            array2[n2] += n;
        }
        centerCameraOn(array);
        GameCanvas.cameraPitch = -n;
        GameCanvas.cameraLocked = !GameCanvas.trailVisible;
    }

    private static byte lookupTileByte(final int n) {
        if (GameCanvas.posY == 2) {
            return GameCanvas.buffer2[GameCanvas.dataBytes[n]];
        }
        // posY selects a row of 18 bytes, and posY 2 goes through dataBytes instead. Callers pass
        // combo - 1, so holes count from 1.
        return GameCanvas.buffer2[GameCanvas.posY * 18 + n];
    }

    private static void saveBallPos(final int n) {
        copyVector(GameCanvas.holePos[n], GameCanvas.medalX);
        // currentSlot is a byte, stored per side in holeType.
        GameCanvas.holeType[n] = GameCanvas.currentSlot;
    }

    private static void restoreBallPos(final int n) {
        copyVector(GameCanvas.medalX, GameCanvas.holePos[n]);
        // Height is recomputed from the terrain rather than taken from the stored position.
        // medalY is then synced to the restored position.
        GameCanvas.medalX[2] = heightAt(GameCanvas.medalX);
        copyVector(GameCanvas.medalY, GameCanvas.medalX);
        GameCanvas.currentSlot = GameCanvas.holeType[n];
    }

    private static boolean isLocked() {
        return false;
    }

    private static void updateGameState() {
        if (GameCanvas.gameSpeed != 16) {
            updateGame();
        }
        // gridDirty latches on the first trigger, so this block runs once even though autoPlayLock
        // stays true afterwards. onBallStopped is skipped in states 0 and 9.
        if (isActiveState(GameCanvas.recordIndex) && ((GameCanvas.keyStates[2] & 0x4020) != 0x0 || GameCanvas.autoPlayLock) && !GameCanvas.gridDirty) {
            GameCanvas.autoPlayLock = true;
            GameCanvas.gridDirty = true;
            GameCanvas.redrawHud = true;
            if (GameCanvas.gameSpeed != 9 && GameCanvas.gameSpeed != 0) {
                onBallStopped();
            }
        }
        switch (GameCanvas.gameSpeed) {
            case 0: {
                GameCanvas.keyRepeat = false;
                GameCanvas.keyLocked = false;
                if (!GameCanvas.levelStarted) {
                    handleAimInput();
                }
                break;
            }
            case 1: {
                updateSequence2();
                break;
            }
            case 2: {
                if (GameCanvas.frameTimer[0 + GameCanvas.recordIndex] >= 3) {
                    // The accepted range is -8..7. The values -9 and 8, which updateAiming clamps
                    // to, take the message branch.
                    if (GameCanvas.meterTimer > -9 && GameCanvas.meterTimer < 8) {
                        requestSound(GameCanvas.startX >= 13 ? 6 : 4);
                        GameCanvas.gameSpeed = 4;
                        GameCanvas.redrawHud = true;
                        break;
                    }
                    resetKeys(5);
                    showMessage(getText(221), null, 0, 20);
                    GameCanvas.gameSpeed = 6;
                    GameCanvas.flightTime = -1;
                    setTimeout(20, GameCanvas.strokes - 2, true);
                    requestSound(-2);
                    return;
                }
                break;
            }
            case 3: {
                // The countdown ends at once when no banner is up or the key is pressed.
                --GameCanvas.startDir;
                if (!GameCanvas.levelStarted || (GameCanvas.keyStates[2] & 0x4020) != 0x0) {
                    GameCanvas.startDir = -1;
                }
                if (GameCanvas.startDir < 0) {
                    GameCanvas.gameSpeed = 8;
                    break;
                }
                break;
            }
            case 4: {
                if (GameCanvas.ballMoving) {
                    if ((GameCanvas.keyStates[1] & 0x404) != 0x0) {
                        // ballX stays within -3..3 and ballY within -2..2, and both change
                        // only while ballMoving is set.
                        if (GameCanvas.ballX < 3) {
                            ++GameCanvas.ballX;
                        }
                    } else if ((GameCanvas.keyStates[1] & 0x900) != 0x0 && GameCanvas.ballX > -3) {
                        --GameCanvas.ballX;
                    }
                    if ((GameCanvas.keyStates[1] & 0x1010) != 0x0) {
                        if (GameCanvas.ballY > -2) {
                            --GameCanvas.ballY;
                        }
                    } else if ((GameCanvas.keyStates[1] & 0x2040) != 0x0 && GameCanvas.ballY < 2) {
                        ++GameCanvas.ballY;
                    }
                }
                refreshShotPreview();
                break;
            }
            case 5: {
                --GameCanvas.startDir;
                if (GameCanvas.startDir < 0) {
                    GameCanvas.startDir = 0;
                    GameCanvas.medalY[2] = heightAt(GameCanvas.medalY);
                    // Results 1 and 2 go to advanceTurn. A non-empty slot under autoplay goes to
                    // state 8 instead, like every other result.
                    if ((GameCanvas.flightTime != 2 && GameCanvas.flightTime != 1) || (!isEmptySlot(GameCanvas.recordIndex) && GameCanvas.autoPlayLock)) {
                        GameCanvas.gameSpeed = 8;
                        break;
                    }
                    advanceTurn();
                }
                break;
            }
            case 6: {
                ++GameCanvas.currentSlot;
                GameCanvas.cursorX++;
                // Nine or more over the byte from lookupTileByte ends the hole through state 13,
                // except in practice mode. For example, a table value of 4 and a currentSlot of 13
                // give 9.
                if (GameCanvas.currentSlot - lookupTileByte(GameCanvas.combo - 1) >= 9 && !GameCanvas.finished) {
                    GameCanvas.gameSpeed = 13;
                    GameCanvas.startDir = -1;
                    return;
                }
                GameCanvas.gameSpeed = 8;
                break;
            }
            case 7: {
                if (GameCanvas.combo != GameCanvas.targetX) {
                    for (int i = 0; i < 2; i++) {
                        // This clears the top four bits that state 10 sets with 0xf0000000 and
                        // keeps the low 28 bits of each player's flags.
                        GameCanvas.holeIndex[i] &= 0xfffffff;
                    }
                    GameCanvas.combo = GameCanvas.boundsHeight;
                    if (GameCanvas.posX == 5 && !GameCanvas.saveLoaded) {
                        GameCanvas.comboTimer = GameCanvas.combo;
                    }
                    if (GameCanvas.posZ == 2) {
                        // The mask is an int, so combo must stay below 32 for the bit to
                        // land.
                        GameCanvas.medalCount |= 1 << GameCanvas.combo;
                    }
                    GameCanvas.strokes = 0;
                    setState(4);
                    return;
                }
                break;
            }
            case 9: {
                if (GameCanvas.levelStarted) {
                    break;
                }
                // Each demo entry holds nine ints in this order: three grid values, the anchor
                // position, then the end position. cacheTail has no bounds check, so demoMoves
                // needs an entry for every entry into this state.
                final int[] array = GameCanvas.demoMoves[GameCanvas.cacheTail++];
                GameCanvas.gridValues[2] = array[0];
                GameCanvas.gridValues[1] = array[1];
                GameCanvas.gridValues[3] = array[2];
                GameCanvas.medalY[0] = array[3];
                GameCanvas.medalY[1] = array[4];
                GameCanvas.medalY[2] = array[5];
                GameCanvas.gridEnds[0] = array[6];
                GameCanvas.gridEnds[1] = array[7];
                GameCanvas.gridEnds[2] = array[8];
                GameCanvas.clubIndex = headingAngle(GameCanvas.gridEnds[0] - GameCanvas.medalY[0], GameCanvas.gridEnds[1] - GameCanvas.medalY[1]);
                GameCanvas.flightTime = simulateStep(GameCanvas.gridValues[2], GameCanvas.gridValues[1], GameCanvas.gridValues[3], GameCanvas.medalY, GameCanvas.clubIndex, false, false, false, false, true, false);
                ++GameCanvas.currentSlot;
                GameCanvas.cursorX++;
                // Results 1 and 2 add two more to currentSlot, three in all for this move, and set
                // consecutive to 2.
                if (GameCanvas.flightTime == 2 || GameCanvas.flightTime == 1) {
                    GameCanvas.currentSlot += 2;
                    GameCanvas.cursorX = 2;
                }
                if (GameCanvas.autoPlayLock) {
                    onBallStopped();
                    return;
                }
                copyVector(GameCanvas.optionValues, GameCanvas.gridEnds);
                GameCanvas.gameSpeed = 2;
                resetLeadSlot();
                GameCanvas.hudVisible = false;
                GameCanvas.redrawHud = true;
                break;
            }
            case 10: {
                if ((GameCanvas.keyStates[2] & 0x4020) == 0x0 && GameCanvas.levelStarted) {
                    break;
                }
                GameCanvas.startDir = -1;
                ++GameCanvas.currentSlot;
                GameCanvas.cursorX++;
                // replayLength must be at least 1 here.
                copyVector(GameCanvas.replayFrames[GameCanvas.replayLength - 1], GameCanvas.cameraPos);
                GameCanvas.flightTime = 3;
                GameCanvas.flightHeight = 0;
                GameCanvas.replayPos = GameCanvas.replayLength;
                requestSound(3);
                GameCanvas.gameSpeed = 4;
                refreshShotPreview();
                GameCanvas.holeIndex[GameCanvas.recordIndex] |= 0xf0000000;
                setTimeout(0, 2, true);
                saveBallPos(GameCanvas.recordIndex);
                break;
            }
            case 11: {
                // startDir -1 marks the first tick of this state, so the message is built once.
                // If a banner is already up, the early return leaves startDir at -1 and the
                // meshIndex bit unset. The same message is then retried next tick.
                if (GameCanvas.startDir == -1) {
                    String message = "";
                    boolean showHint = false;
                    int sound = -2;
                    boolean hintEligible = false;
                    // meshIndex keeps one bit per recordIndex, so each side gets this hint at most
                    // once.
                    if ((GameCanvas.meshIndex & 1 << GameCanvas.recordIndex) == 0 && !isBlocked(GameCanvas.medalX) && terrainAt(GameCanvas.medalY) == 2 && GameCanvas.currentSlot < lookupTileByte(GameCanvas.combo - 1) - 1) {
                        hintEligible = true;
                        if (GameCanvas.flightTime != 3) {
                            showHint = true;
                            message = message + getText(208);
                            sound = 5;
                        }
                    }
                    boolean nearTarget = false;
                    if (terrainAt(GameCanvas.medalY) == 1) {
                        sound = 5;
                    }
                    if (isEmptySlot(GameCanvas.recordIndex) && !isBlocked(GameCanvas.medalX) && isBlocked(GameCanvas.medalY) && distanceInUnits(GameCanvas.medalY, GameCanvas.cameraPos) < 6 && isBlocked(GameCanvas.medalY) && GameCanvas.flightTime != 3) {
                        if (showHint) {
                            message = message + "\n";
                        }
                        message = message + getText(207);
                        showHint = true;
                        nearTarget = true;
                        sound = 5;
                    }
                    if (isEmptySlot(GameCanvas.recordIndex)) {
                        if (hintEligible && GameCanvas.meterEnd == GameCanvas.meterStart && GameCanvas.meterTimer == 0) {
                            message = getText(219) + "\n" + message;
                            sound = 5;
                        } else if (terrainAt(GameCanvas.medalY) == 2 && !isBlocked(GameCanvas.medalX) && !nearTarget && GameCanvas.flightTime != 3) {
                            message = message.length() == 0 ? getText(209) : getText(209) + "\n" + message;
                            showHint = true;
                            sound = -2;
                        }
                    }
                    if (showHint) {
                        if (GameCanvas.levelStarted) {
                            return;
                        }
                        requestSound(sound);
                        showMessage(message, null, 0, 20);
                    }
                    if (hintEligible) {
                        GameCanvas.meshIndex |= 1 << GameCanvas.recordIndex;
                    }
                }
                if (GameCanvas.currentSlot - lookupTileByte(GameCanvas.combo - 1) >= 9 && !GameCanvas.finished) {
                    GameCanvas.gameSpeed = 13;
                    GameCanvas.startDir = -1;
                    return;
                }
                --GameCanvas.startDir;
                if ((GameCanvas.keyStates[2] & 0x4020) != 0x0) {
                    GameCanvas.levelStarted = false;
                    GameCanvas.startDir = 0;
                }
                if (GameCanvas.startDir <= 0 && !GameCanvas.levelStarted) {
                    GameCanvas.startDir = -1;
                    if (!isEmptySlot(GameCanvas.recordIndex) && GameCanvas.autoPlayLock) {
                        GameCanvas.gameSpeed = 8;
                        break;
                    }
                    GameCanvas.gameSpeed = 12;
                }
                break;
            }
            case 12: {
                // The bonus banner shows once per pending flag and holds for 25 ticks unless a key
                // press cuts it short.
                if (GameCanvas.startDir == -1 && GameCanvas.sequenceReversed) {
                    showMessage(getText(216) + "\n" + GameCanvas.projCount + " " + getText(1), getText(215), 65536, 20);
                    GameCanvas.startDir = 25;
                    requestSound(7);
                    GameCanvas.sequenceReversed = false;
                }
                --GameCanvas.startDir;
                if ((GameCanvas.keyStates[2] & 0x4020) != 0x0) {
                    GameCanvas.levelStarted = false;
                    GameCanvas.startDir = -1;
                }
                if (GameCanvas.startDir < 0) {
                    if (GameCanvas.flightTime == 3) {
                        GameCanvas.gameSpeed = 13;
                        GameCanvas.startDir = -1;
                        return;
                    }
                    advanceTurn();
                }
                break;
            }
            case 13: {
                if (GameCanvas.startDir < 0) {
                    // strokes relative to par
                    final int difference = GameCanvas.currentSlot - lookupTileByte(GameCanvas.combo - 1);
                    String message = "";
                    int textId = 0;
                    int sound = -1;
                    if (GameCanvas.currentSlot == 1) {
                        textId = 197;
                        requestSound(-2);
                    } else {
                        // Differences -3 through 3 map to texts 198 through 204 in order. A
                        // currentSlot of exactly 1 is checked first and shows 197 whatever the
                        // table value.
                        switch (difference) {
                            case -3:
                                textId = 198;
                                sound = 7;
                                break;
                            case -2:
                                textId = 199;
                                sound = 7;
                                break;
                            case -1:
                                textId = 200;
                                sound = 7;
                                break;
                            case 0:
                                textId = 201;
                                sound = 7;
                                break;
                            case 1:
                                textId = 202;
                                sound = 7;
                                break;
                            case 2:
                                textId = 203;
                                sound = 7;
                                break;
                            case 3:
                                textId = 204;
                                sound = 7;
                                break;
                            default:
                                // Only differences above 3 reach here. The hole is recorded as
                                // lost and the state moves to 15, so later ticks go to
                                // updateSequence instead of this case.
                                if (difference > 0) {
                                    message = GameCanvas.finished ? difference + getText(205) : getText(51);
                                    GameCanvas.advanceAnim = true;
                                    sound = 7;
                                    GameCanvas.startDir = -1;
                                    updateScores(false, GameCanvas.combo);
                                    GameCanvas.starCount = 7;
                                    GameCanvas.gameSpeed = 15;
                                    break;
                                }
                                // Differences below -3 show how far under the table value the
                                // count is, followed by text 206.
                                message = (0 - difference) + getText(206);
                                sound = 7;
                                break;
                        }
                    }
                    if (sound >= 0) {
                        requestSound(sound);
                    }
                    // A fixed text id overrides any message built above.
                    if (textId != 0) {
                        message = getText(textId);
                    }
                    showMessage(message, null, 131072, 20);
                    GameCanvas.startDir = 15;
                    if (!GameCanvas.saveLoaded) {
                        syncSaveRecord(true);
                    }
                }
                // The post-decrement runs the banner for 16 ticks from 15 before state 8.
                if (GameCanvas.startDir-- <= 0) {
                    GameCanvas.gameSpeed = 8;
                }
                break;
            }
            case 15: {
                updateSequence();
                break;
            }
            case 16: {
                handleInput2();
                break;
            }
            case 18: {
                handleAimInput();
                break;
            }
            case 19: {
                handleMapInput();
                break;
            }
            default: {
                break;
            }
        }
        // Cases that return instead of break skip this update for that tick.
        updateAim();
    }

    private static void updateFrame() {
        // Nothing is drawn in state 7, and the banner is skipped in state 16.
        if (GameCanvas.gameSpeed != 7) {
            drawScreen();
            if (GameCanvas.gameSpeed != 16) {
                drawBanner();
            }
        }
    }

    private static void updateAiming() {
        // An out-of-range angle always resets meterEnd, but it is clamped to 8 or -9 only when
        // blocked.
        if (GameCanvas.meterTimer < -9 || GameCanvas.meterTimer > 8) {
            if (isBlocked(GameCanvas.medalX)) {
                GameCanvas.meterTimer = ((GameCanvas.meterTimer > 0) ? 8 : -9);
            }
            GameCanvas.meterEnd = 0;
        }
        if (GameCanvas.startX >= 13) {
            GameCanvas.ballMoving = false;
        }
        if (isEmptySlot(GameCanvas.recordIndex)) {
            final int basePower = GameCanvas.meterEnd * clubRange(GameCanvas.startY, GameCanvas.startX) / 100;
            int shotPower = findIndexFor(basePower, true);
            // For example, meterTimer -4 and startX 2 give 2 * (2 * 4 * 3) / 15 = 3.
            int curve = 2 * (2 * -GameCanvas.meterTimer * (1 + GameCanvas.startX)) / 15;
            // When blocked with startY 1, extraCount 0 quarters the curve and 2 makes it 1.5
            // times. Otherwise, 1 makes it 1.5 times and 2 doubles it. Other combinations keep it
            // as is.
            if (isBlocked(GameCanvas.medalX) && GameCanvas.startY == 1) {
                if (GameCanvas.extraCount == 0) {
                    curve = curve >> 2;
                } else if (GameCanvas.extraCount == 2) {
                    curve = curve * 3 / 2;
                }
            } else if (GameCanvas.extraCount == 1) {
                curve = curve * 3 >> 1;
            } else if (GameCanvas.extraCount == 2) {
                curve = curve << 1;
            }
            // A getMidNibble value of 9 removes the whole curve, and 0 keeps all of it.
            final int reducedCurve = curve - curve * getMidNibble(GameCanvas.recordIndex) / 9;
            // A quarter of the curve converts from degrees to 4096-step units at 2048 per 180. A
            // curve of 40 becomes 10, then 113.
            final int angleOffset = (reducedCurve >> 2) * 2048 / 180;
            if (GameCanvas.startX >= 13) {
                int limit = GameCanvas.meterStart >> 16;
                int current = GameCanvas.meterEnd >> 16;
                if (distanceInUnits(GameCanvas.optionValues, GameCanvas.cameraPos) > 2) {
                    limit = findIndexFor(((int) distanceSquared(GameCanvas.medalY, GameCanvas.cameraPos) >> 1) + 65536, true);
                    current = shotPower;
                }
                GameCanvas.lie = 0;
                // cooldown is 2 at 18 or more over limit, 1 at 9 to 17 over, and 0 otherwise.
                if (current >= limit + 18) {
                    GameCanvas.lie = 2;
                } else if (current >= limit + 9) {
                    GameCanvas.lie = 1;
                    if ((shotPower *= 1) > 100) {
                        shotPower = 100;
                    }
                }
            }
            GameCanvas.clubIndex = GameCanvas.textY;
            GameCanvas.flightTime = simulateStep(GameCanvas.startY, GameCanvas.startX, shotPower, GameCanvas.medalY, GameCanvas.textY - angleOffset, true, GameCanvas.ballMoving, false, true, true, false);
        }
        // Both are reset on every call, whether or not a shot was simulated.
        GameCanvas.ballX = 0;
        GameCanvas.ballY = 0;
    }

    // Resolves the ball's last step against the hole rim
    private static void steerAlongPath(int[] velocity, int[] position, int[] previous) {
        int heading = headingAngle(position[0] - previous[0], position[1] - previous[1]);
        // The step is pushed 20480 along its own heading, with sine and cosine scaled by 4096. The
        // start, end and closest-point tests all use the pushed segment.
        long offsetX = 20480 * cosineLookup(heading) >> 12;
        long offsetY = -20480 * sineLookup(heading) >> 12;
        long startX = previous[0] + offsetX - cameraPos[0];
        long startY = previous[1] + offsetY - cameraPos[1];
        long relX = position[0] - cameraPos[0];
        long relY = position[1] - cameraPos[1];
        long endX = relX + offsetX;
        long endY = relY + offsetY;
        // Returns early when both shifted endpoints are more than 40480 from the target on one
        // axis.
        if (Math.min(Math.abs((int) startY), Math.abs((int) endY)) > 40480) {
            return;
        }
        if (Math.min(Math.abs((int) startX), Math.abs((int) endX)) > 40480) {
            return;
        }
        // Coordinates drop 8 bits here so the squared terms below fit in a long. The
        // radius-squared constants 13953 and 25003 are in this reduced scale.
        long x0 = startX >> 8;
        long y0 = startY >> 8;
        long x1 = endX >> 8;
        long y1 = endY >> 8;
        // quadA, quadB and quadC are the coefficients of |p0 + t(p1 - p0)|^2 for the shifted step,
        // so a root t marks where the step crosses a circle around the target.
        long quadA = (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0);
        long quadB = (x1 - x0) * x0 + (y1 - y0) * y0 << 1;
        long quadC = x0 * x0 + y0 * y0;
        boolean stopped = false;
        if (quadA != 0L) {
            boolean inHole = rollTimer == 2;
            boolean atCenter = false;
            if (!inHole) {
                long px = relX >> 8;
                long py = relY >> 8;
                if (px * px + py * py < 13953L) {
                    inHole = true;
                    atCenter = true;
                } else {
                    // closest point of the step segment to the hole center
                    long t = -(quadB << 7) / quadA;
                    // t is in 1/256 steps (-B/2A times 256), so t = 128 is the step's midpoint.
                    // Only t within 0..256 counts as a point on the step.
                    long s = 256L - t;
                    long cx = s * x0 + t * x1 >> 8;
                    long cy = s * y0 + t * y1 >> 8;
                    inHole = cx * cx + cy * cy < 13953L && t >= 0L && t <= 256L;
                }
                // Any nonzero lie disables capture before the radius tests are used.
                if (lie > 0) {
                    inHole = false;
                    atCenter = false;
                }
            }
            long constTerm;
            int bounce;
            if (inHole) {
                constTerm = quadC - 13953L;
                bounce = 128;
                rollTimer = 2;
                // aimAngle is only lowered, so the first capture fixes the path index where the
                // ball settled.
                if (aimAngle > replayLength) {
                    aimAngle = replayLength;
                    settleBall(position, velocity);
                    stopped = true;
                }
                if (atCenter) {
                    return;
                }
            } else {
                constTerm = quadC - 25003L;
                bounce = 100;
            }
            // disc is B^2 - 4AC. Once captured (state 2), a miss is treated as a tangent touch
            // instead of ending the call.
            long disc = quadB * quadB - (quadA * constTerm << 2);
            if (disc < 0L) {
                if (rollTimer != 2) {
                    return;
                }
                disc = 0L;
            }
            long root = approxSqrt(disc);
            long negB = -quadB;
            // Roots are scaled by 1024 (512/A is 1024/2A), so t2 = 512 is halfway along the step.
            int t1 = (int) ((negB + root << 9) / quadA);
            int t2 = (int) ((negB - root << 9) / quadA);
            if (t1 > t2) {
                int swap = t1;
                t1 = t2;
                t2 = swap;
            }
            // Both crossings lie after the step, or both before it. Outside the hole this means no
            // contact; once captured, the crossing is clamped to the step's end or start.
            if (t1 > 1024) {
                if (rollTimer != 2) {
                    return;
                }
                t2 = 1024;
            }
            if (t2 < 0) {
                if (rollTimer != 2) {
                    return;
                }
                t2 = 0;
            }
            if (t2 > 1024) {
                return;
            }
            // Moves the ball to the later crossing, scaled back up by the 8 bits removed earlier.
            if (lie == 0 && rollTimer == 2 || aimPower < 1) {
                position[0] = (int) (previous[0] + ((x1 - x0) * t2 / 1024L << 8));
                position[1] = (int) (previous[1] + ((y1 - y0) * t2 / 1024L << 8));
            }
            if (stopped) {
                return;
            }
            aimPower++;
            // With nonzero lie, only the first rim contact changes direction. Later contacts
            // only count.
            if (lie == 0 || aimPower <= 1) {
                long dirX = cameraPos[0] - position[0];
                long dirY = cameraPos[1] - position[1];
                if (lie != 0) {
                    long len = integerSqrt(dirX * dirX + dirY * dirY);
                    if (len == 0L) {
                        len = 1L;
                    }
                    dirX = (dirX << 16) / len;
                    dirY = (dirY << 16) / len;
                    copyVector(starY, velocity);
                    starY[2] = 0;
                    normalizeVector(starY);
                    // With both vectors at length 65536, -65000 means the velocity points almost
                    // straight away from the hole center. The normal is then replaced by the
                    // reversed velocity yawed a random 29 to 59 degrees (341..682 of 4096) to
                    // either side.
                    if ((starY[0] * dirX + starY[1] * dirY >> 16) < -65000L) {
                        int angle = (randomRange(0, 1) == 0 ? 1 : -1) * (randomRange(341, 682) * 360 / 4096);
                        rotateVectorYaw(starY, angle);
                        dirX = -starY[0];
                        dirY = -starY[1];
                    }
                }
                long len = integerSqrt(dirX * dirX + dirY * dirY);
                if (len == 0L) {
                    len = 1L;
                }
                long nx = (dirX << 16) / len;
                long ny = (dirY << 16) / len;
                // along is the velocity component on the unit normal.
                long along = velocity[0] * nx + velocity[1] * ny >> 16;
                if (lie != 0) {
                    bounce = 256;
                }
                if (lie == 1 || rollTimer == 2) {
                    // (256 + bounce) / 256 of the normal component is removed. bounce 256 reverses
                    // it fully, 128 reverses it at half speed, and 100 at about 39%.
                    long dx = (along * nx >> 16) * (256 + bounce) / 256L;
                    long dy = (along * ny >> 16) * (256 + bounce) / 256L;
                    velocity[0] -= (int) dx;
                    velocity[1] -= (int) dy;
                }
            }
            return;
        }
        // The shifted step has no length at this scale. The ball counts as holed if it was already
        // captured or its start lies within 10 of the capture radius squared.
        if (rollTimer != 2 && quadC - 13953L > 10L) {
            return;
        }
        rollTimer = 2;
        flightTime = 3;
        if (aimAngle > replayLength) {
            aimAngle = replayLength;
        }
    }

    private static void updatePhysics(int material, int variant) {
        boolean inWater = terrainAt(ballStart) == 3;
        int normalDot = dotProduct(ballVel, ballEnd);
        copyVector(starState, ballVel);
        copyVector(starX, ballEnd);
        scaleVector(starX, normalDot);
        addVector(starState, starX);
        // gravity
        setVector(ballPrev, 0, 0, -2108555);
        // On land, the gravity component along the ground normal is removed, so only the
        // slope-parallel part pulls. In water, full gravity applies.
        if (!inWater) {
            int gravityDot = dotProduct(ballPrev, ballEnd);
            copyVector(starX, ballEnd);
            scaleVector(starX, gravityDot);
            subtractVector(ballPrev, starX);
        }
        // shotCount counts down on every call, even when spin is not applied.
        if (shotCount-- > 0 && !isNearTarget(ballStart) && !inWater) {
            addVector(ballPrev, aimTarget);
        }
        // windZ holds 7 variants per material.
        int friction = windZ[material * 7 + variant];
        // After a rim contact in lie 1, friction is multiplied by 8.
        if (lie == 1 && aimPower >= 1) {
            friction <<= 3;
        }
        scaleVector(starState, friction);
        subtractVector(ballPrev, starState);
        long oldVelX = ballVel[0];
        long oldVelY = ballVel[1];
        // 6553/65536 is about 0.1, the time step used for both velocity and position.
        scaleVector(ballPrev, 6553);
        addVector(ballVel, ballPrev);
        // Stops the ball dead once the velocity turns against the launch velocity (the dot product
        // goes negative), unless it is captured, bouncing or near the target.
        if (lie == 0 && rollTimer != 2 && !checkTarget(ballStart, ballVel) && rollSpeed == 0
                && (fixedDiv(fixedMul(vectorLength(ballVel), vectorLength(ballSpin)), dotProduct(ballVel, ballSpin)) >> 4) < 0) {
            setVector(ballVel, 0, 0, 0);
            return;
        }
        // Position advances by the average of the old and new velocity.
        int avgVelX = (int) ((ballVel[0] + oldVelX) / 2L);
        int avgVelY = (int) ((ballVel[1] + oldVelY) / 2L);
        ballStart[0] += fixedMul(avgVelX, 6553);
        ballStart[1] += fixedMul(avgVelY, 6553);
    }

    private static void addPathPoint(int[] point) {
        // Points beyond the 1000-slot path are silently dropped.
        if (replayLength >= replayFrames.length) {
            return;
        }
        replayFrames[replayLength] = new int[3];
        copyVector(replayFrames[replayLength], point);
        if (isNearTarget(point)) {
            // A gap in near-target points starts a new run, so textScroll and textTimer always
            // describe the latest consecutive run.
            if (replayLength > 0 && !isNearTarget(replayFrames[replayLength - 1])) {
                textLine = 0;
            }
            if (textLine == 0) {
                textScroll = replayLength;
            }
            textLine++;
            textTimer = replayLength;
            // An end at index 0 is stored as -1.
            if (textTimer == 0) {
                textTimer = -1;
            }
        }
        replayLength++;
    }

    private static void snapToTarget() {
        long distance = distanceInUnits(medalX, optionValues);
        if (distance == 0L) {
            distance = 1L;
        }
        long reach = scaledSpeed(startY, startX, adjustForLie(100));
        long dx = optionValues[0] - medalX[0];
        long dy = optionValues[1] - medalX[1];
        optionValues[0] = medalX[0] + (int) (dx * reach / distance);
        optionValues[1] = medalX[1] + (int) (dy * reach / distance);
        textWidth = 0;
        textHeight = 0;
    }

    // Binary search for the power percentage giving the value
    private static int findIndexFor(int value, boolean useFixed) {
        int lowValue = 0;
        int highValue = useFixed ? maxRange(startY, startX) << 16 : maxPower(startY, startX);
        int low = 0;
        int high = 100;
        while (low < high) {
            // Returns -1 once the value falls outside the current bracket. The bracket narrows
            // with each probe, and both curves are assumed to rise with percent.
            if (value < lowValue || value > highValue) {
                return -1;
            }
            int mid = low + high >> 1;
            int midValue = useFixed ? scaledPosition(startY, startX, mid) : scaledLimit(startY, startX, mid);
            // When the interval cannot halve further, the upper percent is returned.
            if (low == mid || high == mid) {
                return high;
            }
            if (midValue == value) {
                return mid;
            }
            if (midValue < value) {
                lowValue = midValue;
                low = mid;
                continue;
            }
            highValue = midValue;
            high = mid;
        }
        return high;
    }

    private static int simulateFromTee(int power) {
        // The aim point lies 2097152 below the tee on y, so the simulated shot always heads toward
        // negative y.
        setVector(starX, medalY[0], medalY[1] - 2097152, 0);
        clubIndex = headingAngle(starX[0] - medalY[0], starX[1] - medalY[1]);
        simulateStep(startY, startX, power, medalY, clubIndex, false, true, true, false, false, false);
        return flightHeight;
    }

    private static int scaledSpeed(int type, int club, int percent) {
        // Clubs above 12 scale linearly with percent, others quadratically. With maxRange 200 at
        // 50%, that is 100 linear versus 50 quadratic.
        int curve = club <= 12 ? 0 : 1;
        if (curve == 1) {
            return maxRange(1, club) * percent / 100;
        }
        return maxRange(0, club) * percent * percent / 10000;
    }

    private static int scaledPosition(int type, int club, int percent) {
        if (type == 1) {
            return (maxRange(type, club) << 16) * percent / 100;
        }
        // The quadratic form divides before the 16-bit shift, so the result is in 16.16.
        return maxRange(type, club) * percent * percent / 10000 << 16;
    }

    private static int scaledLimit(int type, int club, int percent) {
        if (type == 1) {
            return maxPower(type, club) * percent / 100;
        }
        return maxPower(type, club) * percent * percent / 10000;
    }

    private static void updateCursor() {
        menuOpen = true;
        int percent = 100;
        int distance = distanceInUnits(medalX, layoutRects[0]);
        copyVector(optionValues, layoutRects[0]);
        int index = 0;
        int firstDistance = distance;
        boolean done;
        do {
            done = true;
            for (; index < layoutRects.length; index++) {
                int[] cell = layoutRects[index];
                int cellDistance = distanceInUnits(medalX, cell);
                // Takes the first grid cell whose distance selectStep accepts.
                if (selectStep(cellDistance)) {
                    copyVector(optionValues, cell);
                    percent = findIndexFor(cellDistance, false);
                    distance = cellDistance;
                    break;
                }
            }
            if (!isLocked()) {
                percent = adjustForLie(percent);
            }
            gridValues[3] = percent;
            long reach = scaledSpeed(startY, startX, percent);
            if (distance == 0) {
                distance = 1;
            }
            // stepX and stepY are half the per-unit offset toward the target. The << 1 where they
            // are used restores the scale.
            long inverse = 65536 / distance;
            long stepX = (optionValues[0] - medalX[0]) * inverse >> 17;
            long stepY = (optionValues[1] - medalX[1]) * inverse >> 17;
            // A blocked player within maximum range aims straight at the target instead.
            if (isBlocked(medalX) && distance < maxRange(startY, startX)) {
                optionValues[0] = cameraPos[0];
                optionValues[1] = cameraPos[1];
            } else {
                optionValues[0] = (int) (medalX[0] + (reach * stepX << 1));
                optionValues[1] = (int) (medalX[1] + (reach * stepY << 1));
            }
            int terrain;
            // Only when recordIndex passes isEmptySlot: a landing on terrain 4 or 6 is first
            // shortened to the smaller of the time limit and the distance.
            if (isEmptySlot(recordIndex) && ((terrain = terrainAt(optionValues)) == 4 || terrain == 6)) {
                int min = Math.min(clubRange(startY, 0), distance);
                optionValues[0] = (int) (medalX[0] + (min * stepX << 1));
                optionValues[1] = (int) (medalX[1] + (min * stepY << 1));
                if ((terrain = terrainAt(optionValues)) == 4 || terrain == 6) {
                    if (index < layoutRects.length - 1 && distanceInUnits(layoutRects[index + 1], layoutRects[0]) < firstDistance) {
                        // try the next candidate
                        index++;
                        // The continue jumps to the while test with done false, so the for loop
                        // resumes at the next candidate cell.
                        done = false;
                        continue;
                    }
                    // rotate the target left and right until it leaves the blocked terrain
                    boolean found = false;
                    for (int angle = 5; angle <= 30 && !found; angle += 5) {
                        int tries = 1;
                        while (tries >= 0) {
                            // Each rotation acts on the already-rotated target, so the tried
                            // angles add up around the player.
                            subtractVector(optionValues, medalX);
                            rotateVectorYaw(optionValues, angle);
                            addVector(optionValues, medalX);
                            if ((terrain = terrainAt(optionValues)) != 4 && terrain != 6) {
                                found = true;
                                break;
                            }
                            tries--;
                            angle = -angle;
                        }
                        if (!found) {
                            subtractVector(optionValues, medalX);
                            rotateVectorYaw(optionValues, -angle);
                            addVector(optionValues, medalX);
                        }
                    }
                }
                findEdgeCell(min);
            }
        } while (!done);
        textWidth = 0;
        textHeight = 0;
    }

    private static void updateSequence2() {
        // Bits 0x4020 confirm and bit 1 cancels.
        boolean confirm = (keyStates[2] & 0x4020) != 0;
        switch (meterSpeed) {
            case 0:
                meterSpeed = 1;
                return;
            case 1:
                {
                    if (confirm) {
                        meterTimer = 0;
                        meterPower = meterTimer >> 16;
                        // A blocked player skips the accuracy meter and goes straight to the shot.
                        if (isBlocked(medalX)) {
                            meterSpeed = 6;
                            meterActive = true;
                            zooming = true;
                            return;
                        }
                        meterSpeed = 4;
                        meterActive = true;
                        zooming = true;
                        return;
                    }
                    meterTarget = meterStep(true);
                    // meterEnd is 16.16 percent. 6553600 is 100%, where the power meter turns
                    // back down.
                    if (meterEnd == 6553600 && meterAccuracy > 0 && !scrollDone) {
                        meterAccuracy = -meterAccuracy;
                    } else {
                        // scrollDone freezes the meter for exactly one update.
                        if (!scrollDone) {
                            if (meterAccuracy == 0) {
                                meterAccuracy += meterTarget;
                            }
                            meterEnd += meterAccuracy * 15;
                        }
                        if (scrollDone) {
                            scrollDone = false;
                        }
                        if (meterAccuracy > 0) {
                            if (meterEnd >= 6553600) {
                                meterEnd = 6553600;
                            }
                        } else if (meterEnd <= 0) {
                            meterEnd = 0;
                            meterAccuracy = 0;
                        }
                    }
                    if ((keyStates[2] & 1) != 0) {
                        gameSpeed = 0;
                        hudVisible = false;
                        redrawHud = true;
                        return;
                    }
                    break;
                }
            case 4:
                // accuracy is read before the cursor moves, so a confirm keeps the previous
                // frame's value.
                meterTimer = meterPower >> 16;
                if (confirm) {
                    meterSpeed = 6;
                    return;
                }
                meterPower += meterTarget * 4;
                // meterPower swings between -15 and 13.75 in 16.16, reversing at each end.
                if (meterPower >= 901120) {
                    meterPower = 901120;
                    meterTarget = -meterTarget;
                }
                if (meterPower <= -983040) {
                    meterPower = -983040;
                    meterTarget = -meterTarget;
                    return;
                }
                break;
            case 6:
                // Clubs 13 and up replay from the first path point whose squared distance from the
                // start reaches 45056.
                ballMoving = startX < 13;
                gameSpeed = 2;
                updateAiming();
                if (startX >= 13) {
                    for (int i = 1; i < replayLength; i++) {
                        if (distanceSquared(replayFrames[0], replayFrames[i]) >= 45056L) {
                            replayPos = i;
                            break;
                        }
                    }
                }
                resetLeadSlot();
                hudVisible = false;
                redrawHud = true;
                meterEnd = 0;
                meterAccuracy = 0;
                break;
            default:
                break;
        }
    }

    private static void drawPowerGradient(Graphics graphics, int left, int right) {
        int step = (right - left) / 10;
        for (int i = 0; i <= 9; i++) {
            // Each of the 10 bands lowers red by 19 and green by 13. A 70-pixel meter gives
            // 7-pixel bands.
            graphics.setColor(13235446 + (i * -19 << 16) + (i * -13 << 8));
            graphics.fillRect(left + i * step, zoomLevel, step, 8);
        }
    }

    private static void drawAccuracyGradient(Graphics graphics, int left, int right) {
        int step = (right - left) / 10;
        int mirrored = 0;
        for (int i = 0; i <= 9; i++) {
            if (i == 5) {
                mirrored = i;
            }
            int shade;
            if (i >= 5) {
                mirrored--;
                shade = mirrored;
            } else {
                shade = i;
            }
            // Shades run 0,1,2,3,4,4,3,2,1,0, so green drops by 50 per step toward the middle
            // band.
            graphics.setColor(16316283 + (shade * 0 << 16) + (shade * -50 << 8));
            graphics.fillRect(left + i * step, zoomLevel, step, 8);
        }
    }

    private static void drawPowerTicks(Graphics graphics, int left, int right) {
        int step = (right - left) * 10 / 100;
        graphics.setColor(10526880);
        for (int i = 1; i <= 10; i++) {
            graphics.fillRect(left + i * step, zoomLevel - 1, 1, i % 5 == 0 ? 5 : 3);
            // Labels are 100% at the first tick, 50% at the fifth and 0% at the tenth, matching
            // the right-to-left fill.
            if (i == 1 || i % 5 == 0) {
                font.drawString(graphics, new StringBuffer().append(i == 1 ? 100 : i == 5 ? 50 : 0).append("%").toString(),
                        (i == 5 ? left + 5 : left) + i * step - 3, zoomLevel - 3, 33);
            }
        }
    }

    private static void drawMeterPanel(int top) {
        backGraphics.setClip(0, top, 128, 28);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, top + 1, 128, 28);
        backGraphics.setColor(10526880);
        backGraphics.drawLine(14, zoomLevel - 1, 85, zoomLevel - 1);
        backGraphics.drawLine(14, zoomLevel + 8, 85, zoomLevel + 8);
        backGraphics.drawLine(14, zoomLevel, 14, zoomLevel + 8);
        backGraphics.drawLine(85, zoomLevel, 85, zoomLevel + 8);
        drawPowerGradient(backGraphics, 15, 85);
        drawPowerTicks(backGraphics, 15, 85);
        if (!isBlocked(medalX)) {
            backGraphics.setColor(10526880);
            backGraphics.drawRect(94, zoomLevel - 1, 31, 9);
            drawAccuracyGradient(backGraphics, 95, 125);
            backGraphics.setColor(4778056);
            backGraphics.fillRect(109, zoomLevel, 2, 8);
        }
        if (meterActive) {
            // This always clears the flag, so the redraw happens once per marking.
            meterActive = !meterActive;
            backGraphics.setColor(0);
            // The blank covers the bar's left part. At 50%, filled is 50 and x 15..49 is cleared.
            // At 100%, nothing is cleared, so the bar fills from the right.
            int filled = 70 * (meterEnd >> 16) / 100 + 15;
            backGraphics.setClip(15, zoomLevel, 85 - filled, 8);
            backGraphics.fillRect(15, zoomLevel, 85, 8);
            drawPowerTicks(backGraphics, 15, 85);
        }
    }

    private static void drawMeter() {
        switch (meterSpeed) {
            case 1:
                {
                    graphics.setColor(0);
                    int filled = 70 * (meterEnd >> 16) / 100 + 15;
                    graphics.setClip(15, zoomLevel, 85 - filled, 8);
                    graphics.fillRect(15, zoomLevel, 85, 8);
                    // The clip is restored to the full 128x160 screen before the marker is drawn.
                    graphics.setClip(0, 0, 128, 160);
                    // At meterStart 100%, marker is 85, so the white marker sits at x 15.
                    int marker = 70 * (meterStart >> 16) / 100 + 15;
                    graphics.setColor(16777215);
                    graphics.fillRect(85 - marker + 15, zoomLevel, meterMin - meterMax, 8);
                    drawPowerTicks(graphics, 15, 85);
                    return;
                }
            case 4:
                {
                    // The needle centres at x 110 beside the 2-pixel centre bar at 109. Accuracy
                    // -15..13 maps to 95..123, within the clamp.
                    int needleX = 15 + meterTimer * 1 + 95;
                    if (needleX < 94) {
                        needleX = 94;
                    } else if (needleX > 126) {
                        needleX = 126;
                    }
                    sprites[2].drawFrame(graphics, 55, needleX - 2, 139);
                    break;
                }
            default:
                break;
        }
    }

    private static void reset(int base) {
        posX = base;
        strokes = 0;
        resetFlags();
        // Score slots are cleared only while the bottom panel flag is set, and the flag is dropped
        // afterward.
        if (cursorVisible) {
            // 127 marks an empty score slot
            for (int i = 0; i < 18; i++) {
                levelStars[i] = 127;
                levelFlags[i] = 127;
            }
            cursorVisible = false;
        }
    }

    private static void clampProgress() {
        int playerTotal = 0;
        int rivalTotal = 0;
        int played = 0;
        for (int i = 0; i < levelStars.length; i++) {
            if (levelStars[i] != 127) {
                played++;
                playerTotal += levelStars[i];
            }
            // Empty rival slots add 0, so unplayed holes never affect the total.
            rivalTotal += levelFlags[i] == 127 ? (byte) 0 : levelFlags[i];
        }
        int remaining = 0;
        if (posZ == 4) {
            // In mode 4, remaining counts holes from combo whose result is 3.
            for (int i = combo; i < 18; i++) {
                if (lookupTileByte(i) == 3) {
                    remaining++;
                }
            }
        } else if (posZ == 2) {
            remaining = 3 - played;
        } else {
            remaining = targetX - combo;
        }
        int factor = 1;
        if (angle == 2) {
            factor = 8;
        }
        // The round ends early when the gap between totals exceeds what the remaining holes can
        // recover. A gap of 5 with 2 holes left at factor 1 ends it; difficulty 2 allows 8 per
        // hole.
        if (Math.abs(playerTotal - rivalTotal) > remaining * factor) {
            targetX = combo;
        }
    }

    private static final int MAX_BALLS = 2;
    private static final int STATE_ANIM_DONE = 255;
    private static final int STATE_DELAY = 254;
    private static final int STATE_BALL_PLACE = 1;
    private static final int STATE_AIM = 2;
    private static final int STATE_POWERUP_1 = 3;
    private static final int STATE_SHOOT = 4;
    private static final int STATE_POWERUP_2 = 5;
    private static final int STATE_HOLE_IN = 9;
    private static final int STATE_PRE_GAMEOVER = 10;
    private static final int STATE_RESTART = 13;

    public static boolean hasNextHole;

    private static void resolveTurn() {
        // This is cleared on every call, so a result from an earlier turn never carries into
        // STATE_BALL_PLACE.
        startSet = false;
        // The top four bits of an holeIndex entry flag the ball as settled for this hole. The low
        // 28 bits are a separate count, and a ball whose count is 7 is skipped and never counts as
        // left to play.
        if ((holeIndex[recordIndex] & -268435456) == 0 && distanceInUnits(medalY, cameraPos) <= 3) {
            // Within distance 3, the ball is snapped onto the target and flagged instead of ending
            // play, but only when isActiveState holds and autoPlay2 is off.
            if (isActiveState(recordIndex) && !autoPlay2) {
                copyVector(medalY, cameraPos);
                holeIndex[recordIndex] |= -268435456;
                ++currentSlot;
                return;
            }
            startSet = true;
            redrawHud = true;
            popupTimer = 0;
            popupItem = startX;
            hudVisible = false;
            enterAimMode(true);
            centerCameraOn(medalY);
        }
    }

    // Bresenham line drawn as a band of the given thickness
    private static void drawThickLine(int x1, int y1, int x2, int y2, int thickness) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx != 0 || dy != 0) {
            int incX = 1;
            int incY = 1;
            if (dx < 0) {
                incX = -1;
                dx = -dx;
            }

            if (dy < 0) {
                incY = -1;
                dy = -dy;
            }

            if (dy < dx) {
                int x = x1;
                // The band is centred on the line, and each drawLine covers thickness + 1 pixels.
                int y = y1 - (thickness >> 1);
                int err = 0;
                // err grows by 2*dy per x step, and y moves once err passes dx. A 10-by-3 line
                // steps y three times.
                int dx2 = dx << 1;
                int dy2 = dy << 1;
                // The loop stops on reaching x2, so the end column is not drawn, and a zero-length
                // line draws nothing.
                while (x != x2) {
                    graphics.drawLine(x, y, x, y + thickness);
                    x += incX;
                    if ((err += dy2) > dx) {
                        y += incY;
                        err -= dx2;
                    }
                }
            } else {
                int x = x1 - (thickness >> 1);
                int y = y1;
                int err = 0;
                int dy2 = dy << 1;
                int dx2 = dx << 1;
                while (y != y2) {
                    graphics.drawLine(x, y, x + thickness, y);
                    y += incY;
                    if ((err += dx2) > dy) {
                        x += incX;
                        err -= dy2;
                    }
                }
            }

        }
    }

    /**
     * startTime holds a wait in frames counted from elapsedTime, not a clock time. A value of 0 means
     * no wait is armed.
     */
    private static void setTimeout(int time, int arg1, boolean setStart) {
        if (setStart && startTime == 0L) {
            startTime = time;
            elapsedTime = frameCount;
            // An arg1 of -1 resumes at the state after the current one.
            par = arg1 != -1? arg1:strokes + 1;
            // 255 is STATE_ANIM_DONE, which calls back here every frame until the wait expires.
            strokes = 255;
            return;
        }

        if (frameCount - elapsedTime > startTime) {
            if (isEmptySlot(recordIndex)) {
                resetKeys(0);
            }

            resetFlags();
            strokes = par;
            startTime = 0L;
        }

    }

    private static void resetFlags() {
        showWind = false;
        showGrid = false;
        showReplay = false;
    }

    private static void updateDirections() {
        // combo is 1-based, and the score arrays hold 18 holes.
        int hole = combo;
        switch (angle) {
        case 0: {
            // When dx is greater, front gets the point. When dy is greater, back gets it. A tie
            // scores nothing.
            int diff = terrainType - terrainSlope;
            if (diff == 0) {
                levelStars[hole - 1] = 0;
                levelFlags[hole - 1] = 0;
            }
            if (diff > 0) {
                levelStars[hole - 1] = 0;
                levelFlags[hole - 1] = 1;
            }
            if (diff < 0) {
                levelStars[hole - 1] = 1;
                levelFlags[hole - 1] = 0;
            }
            clampProgress();
            return;
        }
        case 1:
            levelStars[hole - 1] = terrainType;
            levelFlags[hole - 1] = terrainSlope;
            return;
        case 2:
            // A result of -2 scores 5 and -1 scores 2. It scores 8 when the tile byte plus the
            // result equals 1 or the result is below -2, and 0 otherwise.
            if (lookupTileByte(combo - 1) + terrainType != 1 && terrainType >= -2) {
                if (terrainType == -2) {
                    levelStars[hole - 1] = 5;
                } else if (terrainType == -1) {
                    levelStars[hole - 1] = 2;
                } else {
                    levelStars[hole - 1] = 0;
                }
            } else {
                levelStars[hole - 1] = 8;
            }
            if (lookupTileByte(combo - 1) + terrainSlope != 1 && terrainSlope >= -2) {
                if (terrainSlope == -2) {
                    levelFlags[hole - 1] = 5;
                } else if (terrainSlope == -1) {
                    levelFlags[hole - 1] = 2;
                } else {
                    levelFlags[hole - 1] = 0;
                }
            } else {
                levelFlags[hole - 1] = 8;
            }
            clampProgress();
            break;
        default:
            break;
        }
    }

    private static void updateGame() {
        if (levelStarted && (keyStates[2] & 0x4020) != 0) {
            // In these states the key only sets startDir. Elsewhere the banner closes unless a
            // transition is running.
            if (gameSpeed == 8 || gameSpeed == 15 || gameSpeed == STATE_RESTART) {
                startDir = 2;
            } else if (!onGreen) {
                levelStarted = false;
            }
        }

        if (cheatLevelsUnlocked) {
            if (strokes != 4) {
                if ((keyStates[2] & 0) != 0) {
                    int bossIdx = getLowNibble(recordIndex);
                    int newBoss = bossIdx == 0?6:0;
                    setNibble(recordIndex, newBoss);
                    holeFill[recordIndex] = meshVertices[newBoss];
                    holeOutline[recordIndex] = meshFaces[newBoss];
                    redrawHud = true;
                } else if ((keyStates[2] & 0) == 0 || keyHeld != 0) {

                    // Bits 1 to 9 of keyStates[2] each select their own number, and the loop takes
                    // the highest one pressed. The first entry sets dx; the second sets dy and
                    // ends the hole.
                    if (keyHeld > 0 && (keyStates[2] & 1022) != 0) {
                        int localBlock = 9;

                        for (; localBlock > 0; --localBlock) {
                            if ((keyStates[2] & 1 << localBlock) != 0) {
                                break;
                            }

                        }

                        if (keyHeld == 1) {
                            terrainType = (byte) (localBlock - lookupTileByte(combo - 1));
                        } else if (keyHeld == 2) {
                            terrainSlope = (byte) (localBlock - lookupTileByte(combo - 1));
                            strokes = 4;

                            for(localBlock = 0; localBlock < MAX_BALLS; ++localBlock) {
                                holeIndex[localBlock] |= -268435456;
                            }

                            rollTimer = 0;
                            keyHeld = -1;
                        }

                        // keyHeld was set to -1 after the second entry, so this brings it back to
                        // 0.
                        ++keyHeld;
                        resetKeys(0);
                    }
                } else {
                    ++keyHeld;
                    resetKeys(0);
                }

                if ((keyStates[2] & 128) != 0) {
                    strokes = 4;
                    rollTimer = 0;

                    for(int ball = 0; ball < MAX_BALLS; ++ball) {
                        holeIndex[ball] |= -268435456;
                    }

                    terrainType = 1;
                    if ((holeIndex[0] & 268435455) == 0) {
                        terrainType = 0;
                    }

                    terrainSlope = 1;
                    if ((holeIndex[1] & 268435455) == 0) {
                        terrainSlope = 0;
                    }
                }
            }
        }

        switch(strokes) {
        case 0:
            copyVector(medalX, playerPos);
            copyVector(medalY, medalX);
            currentSlot = 0;
            cursorX = 0;
            // cursorY keeps the distance to the target from the end of the last turn.
            cursorY = distanceInUnits(medalX, cameraPos);

            for(int ball = 0; ball < MAX_BALLS; ++ball) {
                saveBallPos(ball);
            }

            strokes = STATE_BALL_PLACE;
            resetKeys(1);
            break;
        case STATE_BALL_PLACE:
            if (!showGrid) {
                showGrid = true;
                copyVector(medalX, medalY);
                saveBallPos(recordIndex);
                if (onFairway) {
                    resolveTurn();
                    // The same ball keeps playing only when consecutive is 1 and it either ended
                    // farther than cursorY or startSet is set. Otherwise the turn passes on.
                    if (cursorX != 1 || distanceInUnits(medalY, cameraPos) <= cursorY && !startSet) {
                        cursorX = 0;
                        cursorY = distanceInUnits(medalY, cameraPos);
                        // This repeats until a ball without the settled flag is active. The inner
                        // loop skips balls whose count is 7 and stops when it returns to the
                        // current one.
                        do {
                            int idx1;
                            // next ball that has not yet finished the hole
                            for(int cur = recordIndex; (idx1 = (cur + 1) % MAX_BALLS) != recordIndex && (holeIndex[idx1] & 268435455) == 7; cur = idx1) {
                            }

                            saveBallPos(recordIndex);
                            recordIndex = idx1;
                            restoreBallPos(idx1);
                        } while ((holeIndex[recordIndex] & -268435456) != 0);
                        redrawHud = true;
                        resolveTurn();
                        autoPlayLock = !autoPlay2;
                    }

                    onFairway = false;
                }

                popupWidth = 10;
                if (isEmptySlot(recordIndex)) {
                    resetKeys(0);
                }

                updateCursor();
                menuOpen = true;
                gameSpeed = 0;
                meterTimer = ballX = ballY = 0;
                enterAimMode(isBlocked(medalX));
                int textId = -1;
                if (startSet) {
                    showMessage(getText(223), null, 0, 15);
                    requestSound(6);
                } else if (isBlocked(medalX)) {
                    int diff = currentSlot + 1 - lookupTileByte(combo - 1);
                    if (diff == -1) {
                        textId = 224;
                    }

                    if (diff == -2) {
                        textId = 225;
                    }

                    if (diff == -3) {
                        textId = 226;
                    }
                }

                if (textId != -1) {
                    showMessage(getText(textId), null, 0, 15);
                }
            } else {
                if (startSet) {
                    gameSpeed = STATE_PRE_GAMEOVER;
                } else if (isActiveState(recordIndex) && !showWind) {
                    showWind = true;
                    loadLevel();
                    gameSpeed = STATE_HOLE_IN;
                }

                if (gameSpeed == 4) {
                    ++strokes;
                    if (isEmptySlot(recordIndex)) {
                        ++cursorX;
                        ++currentSlot;
                    }

                    resetFlags();
                }
            }
            break;
        case STATE_AIM:
            if (gameSpeed == 8) {
                strokes = STATE_POWERUP_1;
                resetKeys(0);
            }
            break;
        case STATE_POWERUP_1:
            startDir = 1;
            // This parses as (isEmptySlot && phase == 2) || phase == 1.
            if (isEmptySlot(recordIndex) && flightTime == 2 || flightTime == 1) {
                ++currentSlot;
                cursorX = 1;
            }

            resetFlags();
            if (strokes != 254) {
                strokes = 4;
            }

            resetKeys(1);
            break;
        case STATE_SHOOT:
            if (isEmptySlot(recordIndex) && isActiveState(1 - recordIndex) && (holeIndex[recordIndex] & -268435456) != 0 && (holeIndex[1 - recordIndex] & -268435456) == 0) {
                currentSlot = (byte) cacheHead;
                holeIndex[1 - recordIndex] |= -268435456;
                terrainSlope = (byte) (currentSlot - lookupTileByte(combo - 1));
            }

            boolean ballsLeft = false;

            for(int ballLeft = 0; ballLeft < MAX_BALLS; ++ballLeft) {
                if ((holeIndex[ballLeft] & 268435455) != 7 && (holeIndex[ballLeft] & -268435456) == 0) {
                    ballsLeft = true;
                }
            }

            if (ballsLeft) {
                saveBallPos(recordIndex);
                int doneIdx = -1;
                // When both balls are flagged, ball 1 wins.
                if ((holeIndex[0] & -268435456) != 0) {
                    doneIdx = 0;
                }

                if ((holeIndex[1] & -268435456) != 0) {
                    doneIdx = 1;
                }

                // In mode 0, the first settled ball ends the hole for both once its holeType
                // count does not exceed the other's. The other ball's count then rises by one.
                if (angle == 0 && doneIdx >= 0 && holeType[doneIdx] <= holeType[1 - doneIdx]) {
                    holeIndex[0] |= -268435456;
                    holeIndex[1] |= -268435456;
                    ++holeType[1 - doneIdx];
                    terrainType = (byte) (holeType[0] - lookupTileByte(combo - 1));
                    terrainSlope = (byte) (holeType[1] - lookupTileByte(combo - 1));
                    ballsLeft = false;
                }
            }

            if (!ballsLeft) {
                keyHeld = 0;
                // showReplay makes scoring and saving run once per hole, although this state
                // repeats every frame.
                if (!showReplay) {
                    updateDirections();
                    if (posX == 5 && !saveLoaded) {
                        comboTimer = combo;
                    }

                    updateScores(false, combo);
                    syncSaveRecord(true);
                    showReplay = true;
                }

                // On the last hole, the result is shown and play waits 40 frames in STATE_DELAY
                // before resuming at the saved state.
                if (!onGreen && combo == targetX) {
                    int y1 = compareTotals();
                    String title = "";
                    boolean success = true;
                    if (posX == 1) {
                        title = getText(52 + posZ);
                        if (isEmptySlot(0) && isEmptySlot(1)) {
                            if (y1 < 0) {
                                message = getText(4);
                            } else {
                                message = getText(232) + " " + (y1 == 0? "1":"2") + " " + getText(304);
                            }
                        } else if (y1 >= 0 && !isEmptySlot(y1)) {
                            success = false;
                            message = getText(34 + (holeIndex[1] & 268435455)) + " " + getText(304);
                        } else {
                            message = getText(y1 < 0? 4:303);
                        }
                    }

                    if (posX == 4) {
                        title = getText(251 + (speed / 6 * 12 + speed % 6));
                        if (y1 < 0 || isEmptySlot(y1)) {
                            message = getText(y1 < 0? 4:303);
                        } else {
                            success = false;
                            message = getText(34 + (holeIndex[1] & 268435455)) + " " + getText(304);
                        }
                    }

                    if (posX == 5) {
                        if (saveLoaded) {
                            title = " ";
                        }

                        y1 = countFreeSlots();
                        if (y1 == 1) {
                            message = getText(303);
                        } else {
                            success = false;
                            message = getText(306) + " " + y1;
                        }

                        if (!saveLoaded) {
                            autoScroll = false;
                            cornerValues[0] = 0;
                            cornerValues[1] = 0;
                            cornerValues[2] = 0;
                            cornerValues[3] = 0;
                        }
                    }

                    requestSound(-2);
                    if (!saveLoaded) {
                        showMessage(title, message, success? 65536:0, 40);
                    }

                    elapsedTime = frameCount;
                    startTime = 40L;
                    par = strokes;
                    strokes = 254;
                    showMap = true;
                    resetKeys(5);
                    helpText = title;
                    onGreen = true;
                    gameSpeed = 17;
                    return;
                }

                if (gameSpeed != 15) {
                    startDir = -1;
                    // updateSequence starts at step 0, which checks the round's result before the
                    // rewards and unlocks, for round formats 0 to 5 (the ones /d1 #8 has a reward
                    // for); format 6, the 9-hole tournament, goes straight to step 7. In mode 1 posZ
                    // is the hole, and step 0 ends it as step 7 does.
                    starCount = posZ < 6 ? 0 : 7;
                    hasContinue = true;
                    if (posX == 5 && combo == targetX && posZ == 5) {
                        if (heroSpeed == 1 || heroSpeed == 0) {
                            starCount = 2;
                        }

                        if (heroSpeed == 0 || heroSpeed == 1 || heroSpeed == 2) {
                            bonus2 = true;
                        }
                    }

                    gameSpeed = 15;
                    resetKeys(1);
                }
            } else {
                onFairway = true;
                resetFlags();
                strokes = 1;
                if (isEmptySlot(recordIndex)) {
                    resetKeys(0);
                }
            }
            break;
        case STATE_POWERUP_2:
            strokes = 1;
            resetKeys(1);
            break;
        case STATE_DELAY:
            if ((keyStates[2] & 0x4020) != 0) {
                startTime = 0L;
                resetKeys(2);
            }

            if (frameCount - elapsedTime > startTime) {
                strokes = par;
                startTime = 0L;
                showMap = false;
            }
            break;
        case STATE_ANIM_DONE:
            setTimeout(0, -1, false);
            if (keyStates[2] != 0) {
                startTime = 0L;
            }
            break;
        default:
            break;
        }

    }

    // Looks for the highest free step whose value reaches minValue
    private static boolean selectStep(int minValue) {
        startY = 0;
        int fallback = 0;
        if (isBlocked(medalX)) {
            startY = 1;
            fallback = 13;
        }
        // The scan runs from step 14 down, so the highest free step wins. On failure, startX
        // falls back to 13 when blocked, else 0.
        for (startX = 14; startX >= 0; startX--) {
            if (!isStepUsed(startY, startX) && maxPower(startY, startX) >= minValue) {
                return true;
            }
        }
        startX = fallback;
        return false;
    }

    private static int distanceBetween(int[] what, int[] something) {
        long dx = (long)(what[0] - something[0]);
        long dy = (long)(what[1] - something[1]);
        long diff = integerSqrt(dx * dx + dy * dy);
        // integerSqrt yields the plain distance, which this halves. distanceSquared returns the
        // same root unhalved.
        return (int)(diff >> 1);
    }

    private static long distanceSquared(int[] p1, int[] p2) {
        long dx = (long)(p1[0] - p2[0]);
        long dy = (long)(p1[1] - p2[1]);
        return integerSqrt(dx * dx + dy * dy);
    }

    private static void computeShade() {
        int baseHeight = heightAt(isBlocked(medalX) ? medalX:cameraPos) >> 11;

        for(int y = 0; y < menuScroll; ++y) {
            for(int x = 0; x < menuTop; ++x) {
                int idx = x + y * menuTop;
                if (getOverlayType(menuIndex + x * 8, menuCount + y * 8) == 2) {
                    // The subtraction binds before the shift, so this is (baseHeight - low byte)
                    // halved. baseHeight is in raw grid units because heightAt returns height <<
                    // 11.
                    menuStack[idx] = shadeColor(baseHeight - (menuTexts[idx] & 255) >> 1);
                } else {
                    menuStack[idx] = 0;
                }
            }
        }

    }

    private static boolean inBounds(int x, int y) {
        int minX = selectedHole + 1048576;
        // The shift applies after the subtraction. The span is (boundsBottom / 2 - 1) 16-pixel tiles less
        // one pixel, so boundsBottom 20 gives 143 pixels. The minimum keeps a 16-pixel margin, since
        // 1048576 is 16 << 16.
        int maxX = selectedHole + (((boundsBottom >> 1) - 1) * 16 - 1 << 16);
        int minY = selectedCourse + 1048576;
        int maxY = selectedCourse + (((boundsWidth >> 1) - 1) * 16 - 1 << 16);
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    private static void computeNormals() {
        int total = menuTop * menuScroll;
        menuItems = new int[3 * total];
        int[] v0 = starX;
        int[] v1 = starY;
        int[] v2 = starState;

        // Both loops start at 1 because each cell needs its left, upper and corner neighbours.
        for(int y = 1; y < menuScroll; ++y) {
            for(int x = 1; x < menuTop; ++x) {
                int idx = x + y * menuTop;
                int idxA = idx - 1;
                int idxB = idx - menuTop;
                int idxABB = idxB - 1;
                int hCorner = menuTexts[idxABB] >> 2;
                int hUp = menuTexts[idxB] >> 2;
                int hLeft = menuTexts[idxA] >> 2;
                hCorner <<= 11;
                hUp <<= 11;
                hLeft <<= 11;
                // Each edge vector spans one 8-pixel cell (524288 is 8 << 16), with height
                // rescaled by >> 2 << 11. Their cross product is the cell normal.
                setVector(v1, 524288, 0, hUp - hCorner);
                setVector(v2, 0, 524288, hLeft - hCorner);
                crossProduct(v0, v1, v2);
                normalizeVector(v0);
                // Each normal is stored three ints per cell at the up-left cell, so the last row
                // and column of menuItems stay zero.
                int off = idxABB * 3;
                menuItems[off] = v0[0];
                menuItems[off + 1] = v0[1];
                menuItems[off + 2] = v0[2];
            }
        }

        menuStack = new int[total];
        pendingScreen = 0;
    }

    private static int shadeColor(int shade) {
        int abs = shade < 0 ? -shade:shade;
        // Every colour carries alpha 0x80. Shades within 4 of zero give half-alpha white.
        if (abs < 5) {
            return -2130706433;
        } else if (shade > 0) {
            if (shade > 40) {
                return -2147483393;
            } else {
                // Positive shades fade from white towards blue up to 40. Shade 20 puts 127 in both
                // red and green, giving 0x807F7FFF.
                int b = (40 - shade) * 255 / 40;
                int g = (40 - shade) * 255 / 40;
                return -2147483648 | 255 | b << 8 | g << 16;
            }
        } else if (shade < -40) {
            return -2130771968;
        } else {
            // Negative shades fade towards red, with green and blue reaching 0 at -40.
            int r = (40 + shade) * 255 / 40;
            int g = (40 + shade) * 255 / 40;
            return -2147483648 | 16711680 | r << 8 | g;
        }
    }

    // Bilinear interpolation of the height grid at a 16.16 position
    private static int heightAt(int[] p1) {
        // Positions are 16.16 fixed point, and the grid holds one sample every 8 pixels starting
        // from (menuIndex, menuCount).
        int x = (p1[0] >> 16) - menuIndex;
        int y = (p1[1] >> 16) - menuCount;
        int tx = x / 8;
        int ty = y / 8;
        int clamped = 0;
        if (tx < 0) {
            tx = 0;
            clamped = 1;
        }

        if (tx >= menuTop - 1) {
            tx = menuTop - 1;
            clamped = 1;
        }

        if (ty < 0) {
            ty = 0;
            clamped = 1;
        }

        if (ty >= menuScroll - 1) {
            ty = menuScroll - 1;
            clamped = 1;
        }

        int idx11 = tx + ty * menuTop;
        // Outside the inner grid, including the last row and column, the nearest sample is
        // returned without blending.
        if (clamped != 0) {
            return menuTexts[idx11] << 11;
        }
        short h11 = menuTexts[idx11];
        short h21 = menuTexts[idx11 + 1];
        short h12 = menuTexts[idx11 + menuTop];
        short h22 = menuTexts[idx11 + menuTop + 1];
        long rx = (long) (p1[0] - (tx * 8 + menuIndex << 16));
        long ry = (long) (p1[1] - (ty * 8 + menuCount << 16));
        // hVal is the interpolated height times 2^38, since 274877906944 is 524288 squared, the
        // area of one 8-pixel cell in 16.16 units.
        long hVal = ry * rx * (h11 - h21 - h12 + h22) + ry * 524288L * (h12 - h11) + rx * 524288L * (h21 - h11) + 274877906944L * h11;
        // Dividing by 64 and shifting by 21 removes 2^27, which leaves height << 11, the same
        // scale as the clamped branch. A flat cell of height 3 gives 3 << 38 and returns 6144.
        return (int) (hVal / 64L >> 21);
    }

    private static boolean isNearTarget(int[] point) {
        // The test box is a square of side 405504 centred on the target, with edges included.
        int minX = cameraPos[0] - 202752;
        int minY = cameraPos[1] - 202752;
        int maxX = minX + 405504;
        int maxY = minY + 405504;
        int x = point[0];
        int y = point[1];
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    // Percentage of shot power kept on each surface type

    // Draws the small preview window following the ball during a long shot.
    private static boolean drawShotPreview() {
        if (bonusActive && !advanceAnim) {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {}
            replayPos = replayLength;
            advanceAnim = true;
            return true;
        }
        if (bonusActive && advanceAnim) {
            return true;
        }
        if (startSet) {
            return false;
        }
        if (textLine < 10 && startX < 13) {
            return false;
        }
        if (replayPos >= textScroll && replayPos <= textTimer) {
            int originX = cameraPos[0] - 202752;
            int originY = cameraPos[1] - 202752;
            int ballX = medalY[0];
            int ballY = medalY[1];
            graphics.setClip(15, 22, 99, 99);
            graphics.clipRect(0, 0, 128, 132);
            sprites[5].drawFrame(graphics, 0, 64, 71);
            graphics.setColor(-12097261);
            graphics.drawRect(15, 28, 98, 90);
            sprites[5].drawFrame(graphics, 1, 64, 71);
            graphics.setClip(16, 23, 97, 97);
            graphics.clipRect(0, 0, 128, 132);
            int offsetX = ballX - originX;
            int offsetY = ballY - originY;
            int dotX = offsetX >> 12;
            int dotY = offsetY >> 12;
            int frame = 3;
            if (replayPos >= aimAngle) {
                frame = 4;
            }
            Sprite sheet;
            Graphics target;
            int drawFrame;
            int drawX;
            int drawY;
            if (replayPos - aimAngle < replayStart && replayPos - aimAngle >= 0) {
                bonusActive = true;
                sheet = sprites[5];
                target = graphics;
                drawFrame = frame;
                drawX = 62;
                drawY = 71;
            } else {
                sheet = sprites[5];
                target = graphics;
                drawFrame = frame;
                drawX = dotX + 15;
                drawY = dotY + 22;
            }
            sheet.drawFrame(target, drawFrame, drawX, drawY);
            if (frame == 4) {
                sprites[5].drawFrame(graphics, 2, 64, 71);
            }
            graphics.setClip(0, 0, 128, 160);
            if ((isEmptySlot(recordIndex) || !autoPlayLock) && !textDone && flightTime != 3) {
                int dx = dotX - 49;
                int dy = dotY - 49;
                int distanceSq = dx * dx + dy * dy;
                if (pendingScreen != -1 && (pendingScreen < distanceSq || replayPos > replayLength * 90 / 100)) {
                    requestSound(-2);
                    textDone = true;
                }
                pendingScreen = distanceSq;
            }
            return true;
        }
        pendingScreen = -1;
        return false;
    }

    private static void enterAimMode(boolean zoom) {
        if (gameSpeed == 0 && inBounds(optionValues[0], optionValues[1])) {
            trailVisible = true;
            centerCameraOn(optionValues);
            zoom = true;
        }
        trailVisible = zoom;
        if (trailVisible) {
            computeShade();
        }
        redrawHud = true;
        textY = headingAngle(optionValues[0] - medalY[0], optionValues[1] - medalY[1]);
        textWidth = 0;
        textHeight = 0;
        showDistance(distanceBetween(medalY, optionValues) >> 16);
        redrawWorld = true;
        textX = 0;
        if (gameSpeed != 4) {
            refreshLeadSlot();
        }
        updatePanelVisibility();
    }

    private static void centerCameraOn(int[] position) {
        centerCamera(position[0], position[1]);
    }

    private static void centerCamera(int x, int y) {
        int cols;
        int rows;
        if (trailVisible) {
            optionLimits[0] = (x - selectedHole << 1) - 6094848;
            optionLimits[1] = (y - selectedCourse << 1) - 6291456;
            cols = boundsBottom;
            rows = boundsWidth;
        } else {
            optionLimits[0] = x - 6094848;
            optionLimits[1] = y - 6291456;
            cols = boundsLeft;
            rows = boundsTop;
        }
        int rowCount = rows;
        if (optionLimits[0] < 0) {
            optionLimits[0] = 0;
        }
        int maxX = 16 * cols - 186 << 16;
        if (optionLimits[0] > maxX) {
            optionLimits[0] = maxX;
        }
        if (optionLimits[1] < 0) {
            optionLimits[1] = 0;
        }
        int maxY = 16 * rowCount - 192 << 16;
        if (optionLimits[1] > maxY) {
            optionLimits[1] = maxY;
        }
        int pixelX = optionLimits[0] >> 16;
        int pixelY = optionLimits[1] >> 16;
        int scaledX = pixelX * 11 / 16;
        int scaledY = pixelY * 11 / 16;
        int evenX = scaledX & ~1;
        int evenY = scaledY & ~1;
        int snappedX = evenX * 16 / 11;
        int snappedY = evenY * 16 / 11;
        optionLimits[0] = snappedX << 16;
        optionLimits[1] = snappedY << 16;
        popupX = (optionLimits[0] >> 16) * 11 / 16 - 0;
        popupY = (optionLimits[1] >> 16) * 11 / 16 - 0;
        updatePanelVisibility();
    }

    private static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        if (x1 + width1 >= x2 && x1 < x2 + width2 && y1 + height1 >= y2 && y1 < y2 + height2) {
            return true;
        }
        return false;
    }

    // Hides the side panel when it is disabled or would cover a player.
    private static void updatePanelVisibility() {
        loadDone = loadFailed && !trailVisible && gameSpeed != 4 && gameSpeed != 16;
        if (loadDone) {
            if (gameSpeed == 0) {
                updatePanelSide();
            }
            for (int player = 0; player < 2; player++) {
                if ((holeIndex[player] & 0xf0000000) == 0 && rectsOverlap(toScreenX(holePos[player][0]) - 3, toScreenY(holePos[player][1]) - 6, 6, 12, loadTimer - loadStep - 2,
                        78 - (loadTotal >> 1) - 2, loadStep + 4, loadTotal + 4)) {
                    loadDone = false;
                    return;
                }
            }
        }
    }

    // Moves the panel to the side of the screen away from the aim target.
    private static void updatePanelSide() {
        if (!loadDone) {
            return;
        }
        int screenX;
        int right;
        if ((screenX = toScreenX(optionValues[0])) > 69) {
            right = 2 + loadStep;
        } else {
            if (screenX >= 59) {
                return;
            }
            right = 126;
        }
        loadTimer = right;
    }

    private static void handleMapInput() {
        if ((keyStates[1] & 0x1010) != 0) {
            if (viewWidth > 0) {
                viewWidth--;
            }
        } else if ((keyStates[1] & 0x2040) != 0) {
            if (viewWidth < viewDx) {
                viewWidth++;
            }
        } else {
            int next;
            if ((keyStates[1] & 0x404) != 0) {
                if (viewHeight > 0) {
                    next = viewHeight - 1;
                    viewHeight = next;
                }
            } else if ((keyStates[1] & 0x900) != 0 && viewHeight < viewDy) {
                next = viewHeight + 1;
                viewHeight = next;
            }
        }
        if ((keyStates[2] & 1) != 0) {
            textWidth = 0;
            textHeight = 0;
            activeOption = -1;
            gameSpeed = 0;
            return;
        }
    }

    private static void handleAimInput() {
        if (cheatLevelsUnlocked && (keyStates[2] & 0x200) != 0) {
            setVector(medalY, optionValues[0], optionValues[1], 0);
            copyVector(medalX, medalY);
            if (trailVisible) {
                computeShade();
            }
            refreshBall();
            textY = headingAngle(optionValues[0] - medalY[0], optionValues[1] - medalY[1]);
            textWidth = 0;
            textHeight = 0;
            menuOpen = true;
            redrawHud = true;
            redrawWorld = true;
            copyVector(holePos[recordIndex], medalX);
        }
        if ((keyStates[2] & 0xc0000) != 0) {
            // Cycle through the clubs, skipping unavailable ones
            do {
                startX = (keyStates[2] & 0x40000) != 0 ? startX + 1 : startX - 1;
                if (startX > 14) {
                    startX = 0;
                }
                if (startX < 0) {
                    startX = 14;
                }
            } while (isStepUsed(startY, startX));
            snapToTarget();
            centerCameraOn(optionValues);
            menuOpen = true;
            return;
        }
        if ((keyStates[2] & 1) != 0) {
            if (trailVisible) {
                return;
            }
            viewWidth = medalX[0] / 1048576 - 5;
            viewHeight = medalX[1] / 1048576 - 3;
            if (viewWidth > viewDx) {
                viewWidth = viewDx;
            }
            if (viewHeight > viewDy) {
                viewHeight = viewDy;
            }
            gameSpeed = 19;
            return;
        }
        if ((keyStates[2] & 0x4021) != 0) {
            textWidth = 0;
            textHeight = 0;
            gameSpeed = 1;
            if (textLines >> 16 > clubRange(startY, startX)) {
                snapToTarget();
                menuOpen = true;
                gameSpeed = 0;
                return;
            }
            startMeter();
            popupWidth = 0;
            meterEnd = 0;
            meterSpeed = 0;
            zoomLevel = 146;
            zoomMax = 23;
            long shotDistance = (distanceSquared(medalX, optionValues) >> 1) + 65536L;
            long range = clubRange(startY, startX);
            meterStart = shotDistance >= range << 16 ? 6553600 : (int) (shotDistance * 100L / range);
            int meterMark;
            meterMin = (meterMark = (meterStart >> 16) * 84 / 100) + 1;
            meterMax = meterMin - 2;
            if (meterMin > 84) {
                meterMax -= meterMin - 84;
                meterMin = 84;
            }
            if (meterMax < 0) {
                meterMin += -meterMax;
                meterMax = 0;
            }
            hudVisible = false;
            redrawHud = true;
            screenLocked = false;
            return;
        }
        int step;
        int limit;
        if (trailVisible) {
            step = 1;
            limit = 20;
        } else {
            step = 4;
            limit = 64;
        }
        int maxSpeed = limit;
        if ((keyStates[1] & 0x1010) != 0) {
            if (textWidth < 0) {
                textWidth = 0;
            }
            textWidth += step;
            if (textWidth > maxSpeed) {
                textWidth = maxSpeed;
            }
        } else if ((keyStates[1] & 0x2040) != 0) {
            if (textWidth > 0) {
                textWidth = 0;
            }
            textWidth -= step;
            if (textWidth < -maxSpeed) {
                textWidth = -maxSpeed;
            }
        } else {
            textWidth = 0;
        }
        if ((keyStates[1] & 0x404) != 0) {
            textHeight++;
            if (textHeight > 10) {
                textHeight = 10;
            }
            if (viewX >= viewY && (startX == 0 || startX >= 13)) {
                snapToTarget();
                menuOpen = true;
                gameSpeed = 0;
                return;
            }
        } else {
            int speed;
            if ((keyStates[1] & 0x900) != 0) {
                textHeight--;
                if (textHeight < -10) {
                    speed = -10;
                    textHeight = speed;
                }
            } else {
                speed = 0;
                textHeight = speed;
            }
        }
        if (!trailVisible && (keyStates[2] & 2) != 0) {
            loadFailed = !loadFailed;
            updatePanelVisibility();
        }
        if ((keyStates[2] & 1) != 0) {
            keyRepeat = true;
            openPauseMenu();
            gameSpeed = 16;
        }
    }

    private static int distanceInUnits(int[] from, int[] to) {
        return distanceBetween(from, to) >> 16;
    }

    private static int adjustForLie(int value) {
        if (isLocked()) {
            value += 10;
        }
        int surface;
        if ((surface = terrainAt(medalY)) == 5) {
            surface = 0;
        }
        int percent = 100;
        if (surface == 0 || surface == 3) {
            percent = clubPower[surface];
        }
        int result;
        if ((result = value * percent / 100) < 0) {
            result = 0;
        }
        return result;
    }

    private static int clubRange(int golfer, int club) {
        int unused = 0;
        return scaledSpeed(golfer, club, adjustForLie(100));
    }

    // Moves the aim target by the current angle and distance speeds.
    private static void updateAim() {
        if (menuOpen) {
            textLines = distanceBetween(medalY, optionValues);
            textHeight = 0;
        }
        int currentDistance;
        int speed;
        int shift;
        if (trailVisible) {
            currentDistance = textLines;
            speed = textHeight;
            shift = 15;
        } else {
            textY += textWidth;
            currentDistance = textLines;
            speed = textHeight;
            shift = 16;
        }
        textLines = currentDistance + (speed << shift);
        if (textLines < 65536) {
            textLines = 65536;
        }
        int moving = textWidth == 0 && textHeight == 0 ? 0 : 1;
        int reach = textLines;
        if (moving != 0 || menuOpen) {
            reach = textLines + 32767;
        }
        if (trailVisible && textWidth != 0) {
            // Turn until the target moves by at least one screen pixel
            int radius = reach >> 15;
            int angleStep;
            if ((angleStep = atan2Angle((int) approxSqrt((long) (4 * radius * radius - 1)), Math.abs(textWidth / 4))) < 1) {
                angleStep = 1;
            }
            int signedStep = angleStep * (textWidth > 0 ? 1 : -1);
            int startX = optionValues[0] >> 15;
            int startY = optionValues[1] >> 15;
            int lastX = 0;
            int lastY = 0;
            for (int attempt = 0; attempt < 50; attempt++) {
                textY += signedStep;
                long offsetX = (long) cosineLookup(textY) * reach >> 11;
                long offsetY = (long) sineLookup(textY) * reach >> 11;
                int newX = medalY[0] + (int) offsetX >> 15;
                int newY = medalY[1] - (int) offsetY >> 15;
                if (Math.abs((newX - startX) * 11 / 16) != 0 || Math.abs((newY - startY) * 11 / 16) != 0) {
                    break;
                }
            }
        }
        if (textWidth != 0) {
            refreshLeadSlot();
        }
        if (moving != 0 || menuOpen) {
            int angle;
            long offsetX = (long) cosineLookup(angle = textY) * reach >> 11;
            long offsetY = (long) sineLookup(angle) * reach >> 11;
            optionValues[0] = medalY[0] + (int) offsetX;
            optionValues[1] = medalY[1] - (int) offsetY;
            int clamped = 0;
            if (optionValues[0] < 0) {
                optionValues[0] = 0;
                clamped = 1;
            }
            if (optionValues[1] < 0) {
                optionValues[1] = 0;
                clamped = 1;
            }
            if (optionValues[0] >= goalX) {
                optionValues[0] = goalX - 65536;
                clamped = 1;
            }
            if (optionValues[1] >= goalY) {
                optionValues[1] = goalY - 65536;
                clamped = 1;
            }
            if (clamped != 0) {
                textWidth = 0;
                textHeight = 0;
                textLines = distanceBetween(medalY, optionValues);
            }
            int frame = startX >= 13 ? 196 : 193;
            if (lastOption != frame) {
                redrawHud = true;
            }
            lastOption = frame;
            updatePanelSide();
        }
        if (moving != 0) {
            showDistance(textLines >> 16);
        }
        menuOpen = false;
        if (trailVisible) {
            int maxX = selectedHole + (16 * (boundsBottom >> 1) - 1 << 16);
            int maxY = selectedCourse + (16 * (boundsWidth >> 1) - 1 << 16);
            if (gameSpeed == 0 || gameSpeed == 18) {
                if (optionValues[0] < selectedHole || optionValues[0] > maxX || optionValues[1] < selectedCourse || optionValues[1] > maxY) {
                    trailVisible = false;
                    centerCameraOn(optionValues);
                    updatePanelVisibility();
                    redrawWorld = true;
                    return;
                }
                centerCameraOn(optionValues);
            }
            textX++;
            return;
        }
        if (gameSpeed == 0 || gameSpeed == 18) {
            if (inBounds(optionValues[0], optionValues[1])) {
                enterAimMode(true);
                return;
            }
            centerCameraOn(optionValues);
        }
    }

    private static int toScreenX(int x) {
        if (trailVisible) {
            return (x - selectedHole >> 15) * 11 / 16 - popupX - (x - selectedHole >> 19);
        }
        return (x * 11 / 16 >> 16) - popupX;
    }

    private static int toScreenY(int y) {
        if (trailVisible) {
            return (y - selectedCourse >> 15) * 11 / 16 - popupY - (y - selectedCourse >> 19);
        }
        return (y * 11 / 16 >> 16) - popupY;
    }

    private static boolean isInCorner(int x, int y) {
        if (x < 53 && y < 30) {
            return true;
        }
        return false;
    }

    /**
     * Draws one frame according to state: map view and target line, slot markers, the ball along
     * its path, labels, HUD and panels. Much depends on values left by earlier frames, such as
     * active, statusText and zooming.
     */
    private static void drawScreen() {
        if (gameSpeed == 19) {
            // Converts a cell index to 16.16 fixed point and straight back, giving 16 pixels per
            // cell; viewWidth 3 gives 3145728 >> 16 = 48. The product overflows int once viewWidth
            // reaches 2048.
            popupX = (viewWidth * 16 * 65536) >> 16;
            popupY = (viewHeight * 16 * 65536) >> 16;
            clearStatusArea();
        } else {
            // optionLimits holds 16.16 fixed-point values; the shift keeps the integer part, rounding
            // negatives down.
            popupX = optionLimits[0] >> 16;
            popupY = optionLimits[1] >> 16;
        }
        if (gameSpeed != 1 || !hudVisible) {
            centerView(popupX, popupY);
            drawMapView();
            // The map view is clipped to the top 128 by 132 pixels; rows from 132 down belong to
            // the bottom panel.
            graphics.setClip(0, 0, 128, 132);
        }
        if (gameSpeed == 19) {
            if ((stateTimer & 4) != 0) {
                font.drawString(graphics, getText(33), 80, 130, 40);
            }
            font.drawString(graphics, getText(321), 64, 6, 17);

            graphics.setColor(0x00FF0000);
            // corner marks of the frame
            drawThickLine(2, 2, 2, 22, 0);
            drawThickLine(2, 2, 22, 2, 0);
            drawThickLine(126, 2, 106, 2, 0);
            drawThickLine(126, 2, 126, 22, 0);
            drawThickLine(2, 130, 2, 110, 0);
            drawThickLine(2, 130, 22, 130, 0);
            drawThickLine(126, 130, 126, 110, 0);
            drawThickLine(126, 130, 106, 130, 0);

            // State 19 ends here, so markers, ball, labels and HUD are never drawn in it;
            // clearStatusArea has already redrawn the status bar.
            return;
        } else {
            // Scales to 11/16 with truncation toward zero, so 160 becomes 110.
            popupX = popupX * 11 / 16 - 0;
            popupY = popupY * 11 / 16 - 0;
        }
        if (gameSpeed != 1 || !hudVisible) {
            sprites[0].drawFrame(graphics, 0, toScreenX(cameraPos[0]), toScreenY(cameraPos[1]));
        }
        int anchorX = toScreenX(medalY[0]);
        int anchorY = toScreenY(medalY[1]);
        int targetX = toScreenX(optionValues[0]);
        int targetY = toScreenY(optionValues[1]);
        // scrollX and scrollY follow the target only when isInCorner is false and the state is
        // not 1; otherwise the labels stay at the last stored point.
        if (!isInCorner(targetX, targetY) && gameSpeed != 1) {
            scrollX = targetX;
            scrollY = targetY;
        }
        viewX = textLines >> 16;
        viewY = clubRange(startY, startX);
        int targetType;
        boolean inHazard = (targetType = terrainAt(optionValues)) == 4 || targetType == 6 || targetType == 5;
        if ((gameSpeed != 1 || !hudVisible) && isEmptySlot(recordIndex)) {
            drawMarkers(inHazard);
        }
        if (gameSpeed != 1 || !hudVisible) {
            for (int i = 0; i < 2; i++) {
                // The low 28 bits (mask 268435455) of an holeIndex entry hold a value and the top
                // four bits are flags. A marker is skipped when any flag bit is set or the value
                // is 7.
                if ((holeIndex[i] & 268435455) != 7 && (holeIndex[i] & 0xf0000000) == 0) {
                    if ((currentSlot != 0 || recordIndex != 0 || i == 0
                            || (holeIndex[0] & 268435455) != 0 || (holeIndex[i] & 268435455) == 0)
                            && distanceInUnits(holePos[i], cameraPos) > 3) {
                        int mx = toScreenX(holePos[i][0]);
                        int my = toScreenY(holePos[i][1]);
                        if (recordIndex != i || (holeIndex[i] & 268435455) != 0 && isSlotFinished(0 + i)) {
                            sprites[4].drawFrame(graphics, i, mx, my);
                        }
                        if ((gameSpeed == 0 || gameSpeed == 8)
                                && !isBlocked(holePos[i])
                                && !levelStarted) {
                            if (aiMode >= 3) {
                                // A value of 0 shows text 232 with the 1-based slot number; any
                                // other value v shows text 34 + v, the same offset the top banner
                                // uses.
                                String label = (holeIndex[i] & 268435455) == 0
                                        ? getText(232) + " " + (i + 1)
                                        : getText((holeIndex[i] & 268435455) + 34);
                                font.drawString(graphics, label, mx, my + 4, i == 0 ? 17 : 33);
                            } else {
                                int textId = aiMode == 2 ? 30 : 29;
                                font.drawString(graphics, getText(textId), mx, my + 4, 17);
                            }
                        }
                    }
                }
            }
        }
        if (gameSpeed == 0 || gameSpeed == 2
                || (gameSpeed == 1 && !hudVisible)) {
            if (gameSpeed == 0) {
                if (!trailVisible) {
                    // With loadTimer below 100 the text goes to the right edge at x 125, otherwise to
                    // the left at x 5.
                    font.drawString(graphics, getText(33), loadTimer < 100 ? 125 : 5,
                            130, loadTimer < 100 ? 40 : 36);
                }
            } else if (gameSpeed == 1) {
                font.drawString(graphics, getText(33), 125, 130, 40);
            }
            graphics.setColor(inHazard ? 0x00FF0000 : 0x00FFFFFF);
            graphics.drawLine(anchorX, anchorY, targetX, targetY);
        }
        if (gameSpeed == 1 && state != 9) {
            // Forces a full bar redraw on the first state 1 frame, while active is still false.
            zooming = zooming || !hudVisible;
            if (zooming) {
                // The bar is drawn into backGraphics at y 14, and zoomLevel is then set to 146, which
                // is 14 below the panel top at 132.
                zoomLevel = 14;

                drawMeterPanel(0);

                if (meterSpeed == 4 && screenLocked) {
                    backGraphics.setColor(0);
                    // Maps the integer part of meterEnd from 0..100 onto x 15..85; for 50 it is
                    // 70 * 50 / 100 + 15 = 50. The clip then limits the black fill to the 85 -
                    // clearX pixels starting at x 15, so at 100 nothing is cleared.
                    int clearX = (70 * (meterEnd >> 16)) / 100 + 15;
                    backGraphics.setClip(15, zoomLevel, 85 - clearX, 8);
                    backGraphics.fillRect(15, zoomLevel, 85, 8);
                    drawPowerTicks(backGraphics, 15, 85);
                    screenLocked = false;
                }
                backGraphics.setColor(0xFFFF);
                backGraphics.fillRect(0, 0, 128, 1);

                zoomLevel = 146;
                redrawWorld = true;
                zooming = false;
            }
            // The panel is drawn under its own clip, and the map clip is restored afterwards for
            // the drawing below.
            graphics.setClip(0, 132, 128, 28);
            graphics.drawImage(backBuffer, 0, 132, 0);
            drawMeter();
            drawStatusBar();
            graphics.setClip(0, 0, 128, 132);
        }
        if ((holeIndex[recordIndex] & 0xf0000000) == 0
                && (gameSpeed == 0 || gameSpeed == 1 || gameSpeed == 2
                || gameSpeed == 11 || gameSpeed == 8
                || (gameSpeed == 1 && !hudVisible) || gameSpeed == 12)) {
            if (gameSpeed == 2) {
                drawTrail();
            }
            sprites[1].drawFrame(graphics, 0, anchorX, anchorY);
        }
        boolean skipDraw = false;
        if (gameSpeed == 4 && replayPos < replayLength) {
            int[] pt = replayFrames[replayPos];
            // The third path component is added to x and, doubled, to y before conversion to
            // screen coordinates.
            int ballX = toScreenX(pt[0] + pt[2]);
            int ballY = toScreenY(pt[1] + (pt[2] << 1));
            if (trailVisible && replayPos != 0 && (anchorX < 0 || anchorY < 0 || anchorX >= 127 || anchorY >= 131)) {
                trailVisible = false;
                // When the anchor leaves the 127 by 131 visible area partway along the path, the
                // view scrolls, dirty is set and nothing more of this frame is drawn.
                centerCamera(pt[0], pt[1] - pt[2]);
                redrawWorld = true;
                return;
            }
            skipDraw = drawShotPreview();
            if (!skipDraw) {
                // Picks the ball size frame from the integer part of pt[2]: 30 gives 30 >> 2 = 7,
                // then 7 / 3 = 2. The result is clamped to 0..3.
                int smallFrameIndex = (pt[2] >> 16) >> 2;
                int spinFrame = smallFrameIndex / 3;
                int scaleFrame = spinFrame > 3 ? 3 : spinFrame;
                if (scaleFrame < 0) {
                    scaleFrame = 0;
                }
                int ballFrame = 4 + scaleFrame;
                if (ballFrame > 4) {
                    ballFrame = 4;
                }
                // The ball sprite is drawn only while replayPos is below both flightDistance and
                // flightSpeed.
                if (replayPos < flightDistance && replayPos < flightSpeed) {
                    sprites[1].drawFrame(graphics, ballFrame, ballX, ballY);
                }
                drawTrail();
                if (replayPos < flightSpeed) {
                    sprites[1].drawFrame(graphics, scaleFrame, anchorX, anchorY);
                }
            }
        }
        int slotX = toScreenX(holePos[recordIndex][0]);
        int slotY = toScreenY(holePos[recordIndex][1]);
        if (!skipDraw) {
            if ((holeIndex[recordIndex] & 268435455) != 7 && (holeIndex[recordIndex] & 0xf0000000) == 0) {
                if (!isSlotFinished(0 + recordIndex)) {
                    drawSlot(0 + recordIndex, slotX, slotY);
                    // Moves this slot's frameTimer from 2 to 3 once startX reaches 13; testing
                    // for exactly 2 makes this happen once.
                    if (startX >= 13
                            && frameTimer[0 + recordIndex] == 2) {
                        frameTimer[0 + recordIndex]++;
                    }
                    bonusActive = advanceAnim = false;
                } else if ((holeIndex[recordIndex] & 268435455) == 0) {
                    Sprite spriteInstance = (turn == 0 ? (aiMode == 2 ? sprites[11] : sprites[10]) : (recordIndex == 0 ? (aiMode == 3 ? sprites[10] : sprites[11]) : ((turn == 2 ? sprites[10] : sprites[11]))));
                    spriteInstance.drawFrame(graphics, frameDelay2[0 + recordIndex], slotX, slotY);
                    if ((gameSpeed != 1 || !hudVisible) && toScreenY(cameraPos[1]) > slotY + 2) {
                        // The clip is saved and restored because the redraw below limits drawing
                        // to a 4 by 17 strip above the target point, putting that part of the
                        // target sprite back over the slot sprite.
                        int prevClipX = graphics.getClipX();
                        int prevClipY = graphics.getClipY();
                        int prevClipW = graphics.getClipWidth();
                        int prevClipH = graphics.getClipHeight();
                        graphics.setClip(toScreenX(cameraPos[0]) - 1, toScreenY(cameraPos[1]) - 17, 4, 17);
                        sprites[0].drawFrame(graphics, 0, toScreenX(cameraPos[0]), toScreenY(cameraPos[1]));
                        graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
                    }
                }
            }
        }
        if (gameSpeed == 0 || gameSpeed == 1 || gameSpeed == 2) {
            String strT = getText(170 + targetType);
            String strD = null;
            if (textWidth == 0 && textHeight == 0) {
                strD = viewX + " " + getText(viewX <= 1 ? 2 : 1);
            }
            int distOffsetX = 0;
            int dy = 0, distOffsetY = 0;
            // The angle-based offsets only survive when trailVisible; otherwise dy and distOffsetY are
            // reset to 13 and 7 further down.
            if (strD != null || inHazard) {
                // Precedence gives (3 * viewX) >> 2, so 20 becomes 15; the distance is capped at
                // 40.
                int baseDist = 3 * viewX >> 2;
                if (baseDist > 40) {
                    baseDist = 40;
                }
                int cosAngle = cosineLookup(textY);
                int sinAngle = sineLookup(textY);
                // The shifts by 12 treat the sine and cosine values as 4096 = 1.0.
                dy = -(baseDist * cosAngle) >> 12;
                distOffsetY = (baseDist * sinAngle) >> 12;
            }
            if (inHazard) {
                drawSlot(3, targetX, targetY);
                if (viewX > viewY
                        && (startX == 0 || startX >= 13)) {
                    if (trailVisible) {
                        strD = getText(169);
                        distOffsetY >>= 1;
                    } else {
                        strT = getText(169);
                    }
                }
            } else {
                if (!trailVisible) {
                    sprites[3].drawFrame(graphics, 5, targetX, targetY);
                }
                drawSlot(2, targetX, targetY);
            }
            if (!trailVisible && strD != null) {
                int labelShift = 0;
                dy = 13;
                distOffsetY = 15;
            }
            if (trailVisible) {
                distOffsetY -= 8;
            } else {
                dy = 13;
                distOffsetY = 7;
            }
            if (strD != null) {
                font.measureText(strD);
                if ((!trailVisible || !inBounds(medalX[0], medalX[1]))) {
                    int w2 = 0;
                    // If the label would pass the right edge at x 128, or loadTimer exceeds 100 and
                    // there is room on the left, w2 moves it left by half the text width plus 7
                    // and twice dy.
                    if (scrollX + Sprite.lastTextWidth > 128) {
                        w2 = 7 + Sprite.lastTextWidth / 2 + 2 * dy;
                    } else if (loadTimer > 100) {
                        if (scrollX - Sprite.lastTextWidth > 5) {
                            w2 = 7 + Sprite.lastTextWidth / 2 + 2 * dy;
                        }
                    } else {
                        w2 += 7;
                    }
                    if (!trailVisible) {
                        if (scrolling) {
                            // scrolling lifts the distance label 32 pixels, and below, the
                            // type label 15 pixels.
                            font.drawString(graphics, strD, scrollX + dy - w2, scrollY + distOffsetY - 32, trailVisible ? 17 : 0);
                        } else {
                            font.drawString(graphics, strD, scrollX + dy - w2, scrollY + distOffsetY, trailVisible ? 17 : 0);
                        }
                    } else {
                        font.drawString(graphics, strD, scrollX - Sprite.lastTextWidth < 0 ? scrollX + Sprite.lastTextWidth : scrollX, scrollY + 2, trailVisible ? 17 : 0);
                    }
                } else {
                    font.drawString(graphics, strD, scrollX - Sprite.lastTextWidth < 0 ? scrollX + Sprite.lastTextWidth : scrollX, scrollY, 17);
                }
            }
            if (!trailVisible) {
                int yOff = 0;
                if (scrolling) {
                    yOff = -15;
                }
                font.measureText(strT);
                if ((scrollX + Sprite.lastTextWidth + 5) > 128) {
                    font.drawString(graphics, strT, scrollX - 1 - 5, scrollY - 1 + yOff, 8);
                } else {
                    if (loadTimer > 100) {
                        if (scrollX - Sprite.lastTextWidth > 5) {
                            font.drawString(graphics, strT, scrollX - 1 - 5, scrollY - 1 + yOff, 8);
                        } else {
                            font.drawString(graphics, strT, scrollX + 5, scrollY - 1 + yOff, 0);
                        }
                    } else {
                        font.drawString(graphics, strT, scrollX + 5, scrollY - 1 + yOff, 0);
                    }
                }
            }
        }
        if (trailVisible && gameSpeed == 10) {
            skipDraw = drawShotPreview();
        }
        if (gameSpeed != 1 || !hudVisible) {
            // Set after the first full pass, so while active stays true, state 1 frames skip the
            // map, markers and target line.
            hudVisible = true;
            // Widens the clip to the full 128 by 160 screen for the overlays.
            graphics.setClip(0, 0, 128, 160);
            if (gameSpeed == 4 && (isEmptySlot(recordIndex) || (holeIndex[recordIndex] & 0xf0000000) != 0)) {
                int offsetIndex = 0;
                String strCosts = getText(0) + " " + distanceInUnits(medalY, cameraPos) + " " + getText(1);
                font.drawString(graphics, strCosts, 64, 3, 17);
            }
            if (gameSpeed == 16 && !keyRepeat) {
                font.drawString(graphics, getText(321), 64, 6, 17);
                font.drawString(graphics, loadingText, 2, 114, 20);

                if ((stateTimer & 4) != 0) {
                    font.drawString(graphics, getText(245), 64, 80, 1);
                }

            } else if (keyRepeat) {
                font.drawString(graphics, getText(33), 64, 6, 17);
            }

            if (!isEmptySlot(recordIndex) && (holeIndex[recordIndex] & 0xf0000000) == 0) {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 16);
                graphics.setColor(0xFFFF);
                graphics.fillRect(0, 15, 128, 1);
                int strB = 34 + (holeIndex[recordIndex] & 268435455);
                String strQ = (!autoPlayLock ? (getText(strB) + " " + getText(242)) : getText(243));
                font.drawString(graphics, strQ, 64, 8, 3);
            }
            if ((!trailVisible || startX < 13) && isEmptySlot(recordIndex)
                    && (gameSpeed == 0 || gameSpeed == 1)) {
                // Rounds meterDir to the nearest multiple of 45 and wraps it into 0..7. For
                // example, 100 gives (1000 + 225) / 450 = 2, and 360 gives 8, which & 7 turns into
                // 0. Adding 6 below maps the eight steps onto sprite frames 6 to 13.
                int rotation = (meterDir * 10 + 225) / 450 & 7;
                String strV;
                int baseX = 124, baseY = 9;
                if (meterPos == 0) {
                    rotation = -1;
                    strV = getText(240);
                    baseX = 126;
                    baseY = -8;
                    font.spacing = 1;
                } else {
                    rotation += 6;
                    strV = meterPos + " " + getText(239);
                }
                if (rotation >= 0) {
                    sprites[2].drawFrame(graphics, rotation, 114, baseY);
                }
                baseY += 10;
                font.drawString(graphics, strV, baseX + 2, baseY, 24);
            }
            if (gameSpeed == 4 && ballMoving && !trailVisible) {
                sprites[2].drawFrame(graphics, 21, 108, 112);
                if (ballX != 0 || ballY != 0) {
                    // Tilt picks animation 29 or 23 for slot 4, and spin picks 35 or 41 for slot
                    // 5. Both are drawn over base frame 21 at the same point; frame 22 replaces
                    // them when there is no aim input.
                    int a = -1, b = -1;
                    if (ballY > 0) {
                        a = 29;
                    }
                    if (ballY < 0) {
                        a = 23;
                    }
                    if (a != -1) {
                        updateSlot(4, a, 6);
                        drawSlot(4, 108, 112);
                    }
                    if (ballX > 0) {
                        b = 35;
                    }
                    if (ballX < 0) {
                        b = 41;
                    }
                    if (b != -1) {
                        updateSlot(5, b, 6);
                        drawSlot(5, 108, 112);
                    }
                } else {
                    sprites[2].drawFrame(graphics, 22, 108, 112);
                }
            }
            if (!skipDraw && (gameSpeed == 0 || gameSpeed == 1)
                    && isEmptySlot(recordIndex)
                    && (holeIndex[recordIndex] & 0xf0000000) == 0 && !levelStarted) {
                // The hint is rebuilt only when currentSlot, combo or recordIndex differ from
                // the values cached at the last build, so the strings are not concatenated every
                // frame.
                if (statusText == null || highlightX != currentSlot || highlightY != combo
                        || highlightItem != recordIndex) {
                    statusText = getText(230) + " " + (currentSlot + 1);
                    statusText += "\n" + getText(231) + " " + lookupTileByte(combo - 1);
                    statusText += "\n" + getText(isEmptySlot(0) && isEmptySlot(1)
                            ? (recordIndex == 0 ? (aiMode != 3 ? 30 : 29) : (turn == 1 ? 30 : 29))
                            : (turn == 0 ? (aiMode == 2 ? 30 : 29) : (aiMode == 4 ? 30 : 29)));
                    highlightX = currentSlot;
                    highlightY = combo;
                    highlightItem = recordIndex;
                }
                font.spacing = 1;
                font.drawString(graphics, statusText, 2, 2, 0);
            }

            if (redrawHud) {
                redrawHud = false;
                // -1 sets every bit of activeOption.
                activeOption = -1;
                clearStatusArea();
                drawStatusBar();
                int res = -1;

                if (boundsRight > 0) {
                    // Text 301 stays on while boundsRight is 12 or more, then blinks in pairs: 11
                    // and 10 hide it, 9 and 8 show it. Keeping redrawHud true brings the next
                    // frame back here until the timer runs out.
                    if (boundsRight >= 12 || (boundsRight % 4) < 2) {
                        res = 301;
                    }
                    boundsRight--;
                    redrawHud = true;
                } else {
                    if (isActiveState(recordIndex) || startSet) {
                        res = 245;
                    }
                }

                // With autoPlayLock and an active slot, no message is drawn, the flashing text 301
                // included.
                if (autoPlayLock && isActiveState(recordIndex)) {
                    res = -1;
                }

                if (res != -1) {
                    font.drawWrapped(graphics, getText(res), 64, 146, 3);
                }
            }
            // The HUD is skipped in mode 9, in states 1 and 16, and while the slot is active.
            if (state != 9 && !isActiveState(recordIndex) && gameSpeed != 16 && gameSpeed != 1) {
                drawHud();
            }
        }
    }

    private static void clearStatusArea() {
        // Mode 9 has no bottom panel, so nothing is cleared.
        if (state == 9) {
            return;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 133, 128, 28);
        graphics.setColor(0xFFFF);
        // One-pixel line along the panel top at y 132.
        graphics.fillRect(0, 132, 128, 1);

        // drawScreen returns early in state 19, so the status bar is redrawn here instead.
        if (gameSpeed == 19) {
            drawStatusBar();
        }
    }

    private static void drawTrail() {
        int prevX = 0;
        int prevY = 0;
        int endIdx;
        // replayPos can run past the path, so it is clamped to the last entry.
        if ((endIdx = replayPos) >= replayLength) {
            endIdx = replayLength - 1;
        }
        int trailLen = 10;
        // A countdown above 10 lengthens the trail and shrinks by one per call. A negative
        // countdown draws the whole path.
        if (popupWidth > 10) {
            trailLen = popupWidth;
            --popupWidth;
        }
        int startIdx;
        // Only every second point is drawn, so the trail reaches back twice trailLen entries from
        // endIdx and never before entry 1.
        if ((startIdx = endIdx - (trailLen << 1) + 1) < 1) {
            startIdx = 1;
        }
        if (popupWidth < 0) {
            startIdx = 1;
        }
        int drawLen;
        if ((drawLen = replayPos - startIdx + 1) < 10) {
            drawLen = 10;
        }
        int gradSteps = drawLen << 1;
        int fullR = 255 << 16;
        // This is the 16.16 fixed-point step per trail point from white toward the base colour.
        // For example, drawLen 10 gives 20 steps and dr = 149 * 65536 / 20, about 7.45 per point.
        int dr = ((255 << 16) - (106 << 16)) / gradSteps;
        int fullG = 255 << 16;
        int dg = ((255 << 16) - (180 << 16)) / gradSteps;
        int fullB = 255 << 16;
        int db = ((255 << 16) - (35 << 16)) / gradSteps;
        int cr = 0;
        int cg = 0;
        int cb = 0;
        int er = 0;
        int eg = 0;
        int eb = 0;
        // Points from flightDistance on fade from white toward a tint picked by the aim state
        if (endIdx >= flightDistance) {
            int eGradSteps = endIdx - flightDistance + 1 << 1;
            // The packed 0xRRGGBB tint is split into 16.16 channels below. The step is negative,
            // so the colour moves from white toward the tint.
            int endTint = ballY != 0 ? 11972869
                    : (ballX > 0 ? 308476 : (ballX < 0 ? 14291492 : 16777215));
            er = (endTint >> 16 & 255) << 16;
            eg = (endTint >> 8 & 255) << 16;
            eb = (endTint & 255) << 16;
            cr = (er - (255 << 16)) / eGradSteps;
            cg = (eg - (255 << 16)) / eGradSteps;
            cb = (eb - (255 << 16)) / eGradSteps;
        }

        for (int i = endIdx; i >= startIdx; i -= 2) {
            int[] pt = replayFrames[i];
            int seg = replayPos - i;
            int sx = toScreenX(pt[0]);
            int sy = toScreenY(pt[1]);

            int rgbR;
            int rgbG;
            int rgbB;
            if (i < flightDistance) {
                rgbR = fullR - seg * dr >> 16 & 255;
                rgbG = fullG - seg * dg >> 16 & 255;
                rgbB = fullB - seg * db >> 16 & 255;
            } else {
                rgbR = er - seg * cr >> 16 & 255;
                rgbG = eg - seg * cg >> 16 & 255;
                rgbB = eb - seg * cb >> 16 & 255;
            }

            // The first point visited only seeds prevX and prevY. Each later point draws a segment
            // back to the one before it.
            if (i < endIdx) {
                int rr = rgbR;
                int gg = rgbG;
                int bb = rgbB;
                graphics.setColor(rr << 16 | gg << 8 | bb);
                int tt;
                // Line width comes from the integer part of z divided by 8, with a minimum of 1
                // and a maximum of 2 outside dialog mode.
                if ((tt = pt[2] >> 16 >> 3) < 1) {
                    tt = 1;
                }
                if (!trailVisible && tt > 2) {
                    tt = 2;
                }
                drawThickLine(prevX, prevY, sx, sy, tt);
            }

            prevX = sx;
            prevY = sy;
        }

    }

    private static void drawStatusBar() {
        // Game mode 9 has no status bar.
        if (state == 9) {
            return;
        }
        sprites[2].drawFrame(graphics, 0, 6, 160);
    }

    private static void drawHud() {
        // A changed startX restarts the slide-in, unless startSet is set. The icon is drawn at
        // x = -popupTimer * 5, moving from -20 to 0 over four frames.
        if (popupItem != startX) {
            popupItem = startX;
            popupTimer = startSet ? 0 : 4;
            activeOption |= 1;
        }
        if (popupTimer > 0) {
            --popupTimer;
            activeOption |= 1;
        }
        int iconFrame = startX <= 2 ? 16 : (startX <= 10 ? 15 : (startX <= 12 ? 17 : 18));
        int tileType;
        // Tile type 5 is shown as type 0.
        if ((tileType = terrainAt(medalX)) == 5) {
            tileType = 0;
        }
        int tileFrame = tileType == 3 ? 4 : (tileType == 0 ? 3 : 2);
        // Bit 1 repaints the level and distance panel and bit 2 the tile panel. Both are cleared
        // once painted.
        if ((activeOption & 1) != 0) {
            graphics.setColor(65535);
            graphics.fillRect(0, 132, 100, 1);
            graphics.setColor(0);
            graphics.fillRect(0, 133, 100, 17);
            graphics.setColor(0);
            graphics.fillRect(0, 133, 80, 27);
            if (iconFrame != 18) {
                sprites[2].drawFrame(graphics, iconFrame, -popupTimer * 5, 164);
            }
            String s = new StringBuffer().append(getText(179 + startX)).append("-")
                    .append(clubRange(startY, startX)).append(" ").append(getText(1)).toString();
            font.drawString(graphics, s, 21, 159, 36);
            String dist = new StringBuffer().append(distanceInUnits(medalY, cameraPos)).append(" ")
                    .append(getText(3)).toString();
            font.drawString(graphics, dist, 64, 147, 33);
            drawStatusBar();
        }
        if ((activeOption & 2) != 0) {
            sprites[2].drawFrame(graphics, tileFrame, 126, 144);
            font.drawString(graphics, getText(170 + tileType), 127, 159, 40);
        }
        // The clip is reset to the full 128x160 screen for later drawing.
        graphics.setClip(0, 0, 128, 160);
        activeOption = 0;
    }

    private static void createBuffer() {
        // 13 x 13 tiles of 11 px make the 143-pixel ring buffer.
        backBuffer = Image.createImage(11 * 13, 11 * 13);
        backGraphics = backBuffer.getGraphics();
    }

    private static void releaseBuffer() {
        backBuffer = null;
        backGraphics = null;
    }

    /**
     * Draws one map tile into the ring buffer and ignores out-of-range indices and a released
     * buffer. Dialog mode reads objectTypes, bounded by boundsBottom * boundsWidth, instead of levelData.
     */
    private static void drawTile(int index, int x, int y) {
        if (backGraphics == null) {
            return;
        }
        Graphics g = backGraphics;
        int tile;
        byte[] flags;
        if (!trailVisible) {
            if (index < 0 || index >= levelData.length - 3) {
                return;
            }
            tile = levelData[index] & 255;
            flags = objectCols;
        } else {
            if (index < 0 || index >= boundsBottom * boundsWidth) {
                return;
            }
            tile = objectTypes[index] & 255;
            flags = objectRows;
        }
        // Two bits per tile, four tiles per byte
        int animBase = flags[index >> 2] >> 6 - ((index & 3) << 1) & 3;
        effectSprite.drawFrameTransformed(g, tile, x, y, animBase);
    }

    private static void centerView(int worldX, int worldY) {
        int maxTileX;
        int maxTileY;
        if (trailVisible) {
            maxTileX = boundsBottom;
            maxTileY = boundsWidth;
        } else {
            maxTileX = boundsLeft;
            maxTileY = boundsTop;
        }

        boolean fullRedraw;
        if (!(fullRedraw = redrawWorld)) {
            int dx;
            int steps;
            // bonusDisplay and bonusTarget are the world tile at the buffer's top-left, and totalDisplay
            // and totalTarget are its ring slot. Scrolling moves both together and redraws only the
            // strip that came into view.
            if ((dx = worldX - (bonusDisplay << 4)) < 0) {
                // The distance is rounded up to whole tiles. A jump of 13 or more leaves nothing
                // reusable, so the whole buffer is redrawn.
                if ((steps = -dx + 15 >> 4) >= 13) {
                    fullRedraw = true;
                } else {
                    bonusDisplay -= steps;
                    totalDisplay -= steps;
                    if (totalDisplay < 0) {
                        totalDisplay += 13;
                    }
                    int rx = bonusDisplay;
                    int ry = bonusTarget;
                    redrawRegion(rx, ry, 1 * steps, 13);
                }
            } else if (dx > 22) {
                // For example, dx 40 gives steps 2. The scroll is then clamped so the 13-tile
                // window stays inside the map.
                if ((steps = dx - 1 >> 4) >= 13) {
                    fullRedraw = true;
                } else {
                    if (bonusDisplay + 13 + steps > maxTileX) {
                        steps = maxTileX - 13 - bonusDisplay;
                    }
                    bonusDisplay += steps;
                    totalDisplay += steps;
                    if (totalDisplay >= 13) {
                        totalDisplay -= 13;
                    }
                    // Only the newly exposed columns at the window's right edge are drawn.
                    int rx = bonusDisplay + 13 - steps;
                    redrawRegion(rx, bonusTarget, 1 * steps, 13);
                }
            }
        }

        if (!fullRedraw) {
            int dy;
            int steps;
            if ((dy = worldY - (bonusTarget << 4)) < 0) {
                if ((steps = -dy + 15 >> 4) >= 13) {
                    fullRedraw = true;
                } else {
                    bonusTarget -= steps;
                    totalTarget -= steps;
                    if (totalTarget < 0) {
                        totalTarget += 13;
                    }
                    int rx = bonusDisplay;
                    int ry = bonusTarget;
                    redrawRegion(rx, ry, 13, 1 * steps);
                }
            } else if (dy > 16) {
                if ((steps = dy - 1 >> 4) >= 13) {
                    fullRedraw = true;
                } else {
                    if (bonusTarget + 13 + steps > maxTileY) {
                        steps = maxTileY - 13 - bonusTarget;
                    }
                    bonusTarget += steps;
                    totalTarget += steps;
                    if (totalTarget >= 13) {
                        totalTarget -= 13;
                    }
                    int rx = bonusDisplay;
                    int ry = bonusTarget + 13 - steps;
                    redrawRegion(rx, ry, 13, 1 * steps);
                }
            }
        }

        if (fullRedraw) {
            bonusDisplay = worldX >> 4;
            bonusTarget = worldY >> 4;
            totalDisplay = 0;
            totalTarget = 0;
            // Near the far map edge the origin is clamped and the overshoot is kept as the ring
            // offset.
            if (bonusDisplay > maxTileX - 13) {
                totalDisplay = bonusDisplay - (maxTileX - 13);
                if (totalDisplay > 14) {
                    totalDisplay = 14;
                }
                bonusDisplay = maxTileX - 13;
            }
            if (bonusTarget > maxTileY - 13) {
                totalTarget = bonusTarget - (maxTileY - 13);
                bonusTarget = maxTileY - 13;
            }
            int w = 13;
            int h = 13;
            // A map narrower or shorter than 13 tiles gives a negative origin, so the redraw
            // shrinks to the tiles that exist.
            if (bonusTarget < 0) {
                h = 13 + bonusTarget;
                bonusTarget = 0;
            }
            if (bonusDisplay < 0) {
                w = 13 + bonusDisplay;
                bonusDisplay = 0;
            }
            redrawRegion(bonusDisplay, bonusTarget, w, h);
        }

        // scoreDisplay and scoreTarget keep the exact world position, which drawMapView uses for the
        // sub-tile offset.
        redrawWorld = false;
        scoreDisplay = worldX;
        scoreTarget = worldY;
    }

    private static void redrawRegion(int tileX, int tileY, int tilesW, int tilesH) {
        int lvlWidth = trailVisible ? boundsBottom : boundsLeft;
        int x2 = tileX + tilesW;
        int y2 = tileY + tilesH;
        if (tileX < bonusDisplay) {
            tileX = bonusDisplay;
        }
        if (x2 > bonusDisplay + 13) {
            x2 = bonusDisplay + 13;
        }
        if (tileY < bonusTarget) {
            tileY = bonusTarget;
        }
        if (y2 > bonusTarget + 13) {
            y2 = bonusTarget + 13;
        }
        if (tileX >= x2 || tileY >= y2) {
            return;
        }
        backGraphics.setClip(0, 0, 143, 143);
        int rowBase = tileY * lvlWidth;
        // A world tile's ring slot is (tile - origin + ring offset) mod 13, times 11 px. For
        // example, origin 20, offset 5 and tile 30 give (10 + 5) % 13 = 2, so x is 22.
        int drawBaseX = (tileX + (totalDisplay - bonusDisplay)) % 13 * 11;
        int drawBaseY = (tileY + (totalTarget - bonusTarget)) % 13 * 11;
        int cx;
        int cy;
        int col;
        int row;
        if (tilesW == 1) {
            cy = drawBaseY;
            for (row = tileY; row < y2; row++) {
                if (cy >= 143) {
                    cy -= 143;
                }
                drawTile(tileX + rowBase, drawBaseX, cy);
                rowBase += lvlWidth;
                cy += 11;
            }
        } else if (tilesH == 1) {
            cx = drawBaseX;
            for (col = tileX; col < x2; col++) {
                if (cx >= 143) {
                    cx -= 143;
                }
                drawTile(col + rowBase, cx, drawBaseY);
                cx += 11;
            }
        } else {
            cx = drawBaseX;
            for (col = tileX; col < x2; col++) {
                if (cx >= 143) {
                    cx -= 143;
                }
                cy = drawBaseY;
                int rb = rowBase;
                int ry = tileY;
                while (ry < y2) {
                    if (cy >= 143) {
                        cy -= 143;
                    }
                    drawTile(col + rb, cx, cy);
                    rb += lvlWidth;
                    cy += 11;
                    ++ry;
                }
                cx += 11;
            }
        }

        int tx1 = (tileX + totalDisplay - bonusDisplay) % 13;
        // This takes the last tile's slot and adds one, so a range ending in slot 12 gives 13
        // rather than 0. tx1 >= tx2 then means the range wrapped past the ring edge.
        int tx2 = (x2 - 1 + totalDisplay - bonusDisplay) % 13 + 1;
        int ty1 = (tileY + totalTarget - bonusTarget) % 13;
        int ty2 = (y2 - 1 + totalTarget - bonusTarget) % 13 + 1;
        // A wrapped range splits into two strips per axis, so up to four rectangles.
        if (tx1 < tx2) {
            if (ty1 < ty2) {
                setTileClip(tx1, ty1, tx2 - tx1, ty2 - ty1);
            } else {
                setTileClip(tx1, ty1, tx2 - tx1, 13 - ty1);
                setTileClip(tx1, 0, tx2 - tx1, ty2);
            }
        } else if (ty1 < ty2) {
            setTileClip(tx1, ty1, 13 - tx1, ty2 - ty1);
            setTileClip(0, ty1, tx2, ty2 - ty1);
        } else {
            setTileClip(tx1, ty1, 13 - tx1, 13 - ty1);
            setTileClip(tx1, 0, 13 - tx1, ty2);
            setTileClip(0, ty1, tx2, 13 - ty1);
            setTileClip(0, 0, tx2, ty2);
        }
    }

    private static void setTileClip(int tileX, int tileY, int tilesW, int tilesH) {
        backGraphics.setClip(tileX * 11, tileY * 11, tilesW * 11, tilesH * 11);
    }

    private static void drawMapView() {
        int camX = totalDisplay * 11;
        int camY = totalTarget * 11;
        int subX = scoreDisplay - bonusDisplay * 16;
        int subY = scoreTarget - bonusTarget * 16;
        // World positions use 16 units per tile and the buffer uses 11 px per tile, so the
        // sub-tile offset is scaled by 11/16. For example, ring offset 3 and subX 8 give 33 + 5 =
        // 38.
        int srcX = totalDisplay * 11 + subX * 11 / 16;
        int srcY = totalTarget * 11 + subY * 11 / 16;
        if (srcX > 143) {
            srcX -= 143;
        }
        if (srcY > 143) {
            srcY -= 143;
        }
        // The buffer is a 143x143 ring; split the blit where the view crosses its edge
        boolean splitX = srcX >= camX && srcX > 15;
        boolean splitY = srcY >= camY && srcY > 11;
        int clipX;
        int clipY;
        int clipW;
        int clipH;
        int imgX;
        int imgY;
        if (!splitX) {
            if (!splitY) {
                clipX = 0;
                clipY = 0;
                clipW = 128;
                clipH = 132;
                imgX = -srcX;
                imgY = -srcY;
            } else {
                int topH = 143 - srcY;
                drawBufferAt(0, 0, 128, topH, -srcX, -srcY);
                clipX = 0;
                clipY = topH;
                clipW = 128;
                clipH = 132 - topH;
                imgX = -srcX;
                imgY = topH;
            }
        } else if (!splitY) {
            int leftW = 143 - srcX;
            drawBufferAt(0, 0, leftW, 132, -srcX, -srcY);
            clipX = leftW;
            clipY = 0;
            clipW = 128 - leftW;
            clipH = 132;
            imgX = leftW;
            imgY = -srcY;
        } else {
            int leftW = 143 - srcX;
            int topH = 143 - srcY;
            drawBufferAt(0, 0, leftW, topH, -srcX, -srcY);
            drawBufferAt(leftW, 0, 128 - leftW, topH, leftW, -srcY);
            drawBufferAt(0, topH, leftW, 132 - topH, -srcX, topH);
            clipX = leftW;
            clipY = topH;
            clipW = 128 - leftW;
            clipH = 132 - topH;
            imgX = leftW;
            imgY = topH;
        }

        drawBufferAt(clipX, clipY, clipW, clipH, imgX, imgY);
    }

    private static void drawBufferAt(int clipX, int clipY, int clipW, int clipH, int imgX, int imgY) {
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.drawImage(backBuffer, imgX, imgY, 0);
    }

    private static void loadLevel() {
        // gridStarts packs two bytes: the low byte is the last candidate index to search
        // (gridValues[21]) and the high byte is the first (gridValues[4]).
        gridValues[21] = gridStarts[recordIndex] & 255;
        gridValues[4] = gridStarts[recordIndex] >> 8 & 255;
        // This is one less than holeIndex and serves as the hudLayouts row in initSearch.
        gridValues[6] = holeIndex[recordIndex] - 1;
        gridValues[7] = 0;
        selectCandidate(0);
        copyVector(gridEnds, layoutRects[gridValues[4]]);
        // The chosen first candidate is written back into the high byte, keeping the low byte.
        gridStarts[recordIndex] = (gridValues[4] << 8) + (gridStarts[recordIndex] & 255);
        ballMoving = false;
        autoPlayLock = !autoPlay2;
        gridDirty = false;
    }

    /**
     * Picks the first candidate, from index first on, that lies within the scaled limit of
     * medalY. If none does, gridValues[4] keeps its previous value.
     */
    private static void selectCandidate(int first) {
        int limit = scaledLimit(0, 0, adjustForLie(100));
        for (int i = first; i < layoutRects.length; i++) {
            int dist;
            if ((dist = distanceInUnits(layoutRects[i], medalY)) < limit) {
                gridValues[4] = i;
                return;
            }
        }
    }

    private static void initSearch() {
        gridValues[5] = 10000;
        gridValues[19] = 0;
        gridValues[8] = distanceInUnits(medalY, layoutRects[gridValues[4]]);
        // The value is held as 16.16, except for candidate 0, which takes the second layout value
        // unshifted.
        gridValues[9] = hudLayouts[gridValues[6]][0] << 16;
        if (gridValues[4] == 0) {
            gridValues[9] = hudLayouts[gridValues[6]][1];
        }
        gridValues[10] = 0;
        gridValues[11] = 12;
        gridValues[7] = 1;
        gridEnabled = false;
    }

    private static void stepSearch() {
        int timerBase = gridValues[19];
        boolean found = false;

        while (gridValues[10] <= gridValues[11] && !found) {
            int step = gridValues[10];
            found = tryShot(gridValues[8], gridValues[9], gridValues[4], 0, step);
            ++gridValues[10];
            // The loop yields once gridValues[19] has advanced by more than 1 since entry.
            // gridValues[10] persists, so the remaining steps run on later calls.
            if (gridValues[19] - timerBase > 1) {
                break;
            }
        }

        if (gridValues[10] > gridValues[11] || found) {
            if (!gridEnabled) {
                // When nothing was found, the next candidate is tried up to the limit in
                // gridValues[21] before falling back.
                if (gridValues[4] < gridValues[21]) {
                    ++gridValues[4];
                    selectCandidate(gridValues[4]);
                    initSearch();
                    gridValues[11] = 12;
                    return;
                }

                copyVector(gridEnds, layoutRects[gridValues[4]]);
                gridValues[1] = 12;
            }

            // State 3 ends the search, while initSearch sets state 1 and beginSearch sets state 2.
            gridValues[7] = 3;
        }
    }

    private static void beginSearch() {
        gridValues[2] = 1;
        gridValues[4] = 0;
        int dist = distanceInUnits(medalY, layoutRects[0]);
        gridValues[1] = 14;
        if (dist > maxRange(1, 14)) {
            gridValues[1] = 13;
        }

        gridValues[3] = fixedMul(100 << 16, dist << 16);
        gridValues[3] = fixedDiv(maxRange(1, gridValues[1]) << 16, gridValues[3]);
        gridValues[3] = 10 + gridValues[3];
        // Power is clamped to 20..100 whatever the distance.
        gridValues[3] = Math.min(100, gridValues[3] >> 16);
        gridValues[3] = Math.max(20, gridValues[3]);
        clubIndex = headingAngle(layoutRects[0][0] - medalY[0], layoutRects[0][1] - medalY[1]);
        flightTime = simulateStep(gridValues[2], gridValues[1], gridValues[3], medalY, clubIndex, false, false, false, false, false, false);
        if (flightTime == 3) {
            gridValues[7] = 3;
        } else {
            copyVector(starX, replayFrames[replayLength - 1]);
            subtractVector(starX, medalY);
            copyVector(starState, layoutRects[0]);
            subtractVector(starState, medalY);
            // Headings use 4096 units per turn, so * 360 >> 12 converts them to degrees. For
            // example, 1024 gives 90.
            gridValues[15] = (headingAngle(starState[0], starState[1]) * 360) >> 12;
            gridValues[16] = (headingAngle(starX[0], starX[1]) * 360) >> 12;
            int angleDiff;
            // The miss is wrapped into -180..180 so it reads as the shorter turn.
            if ((angleDiff = gridValues[16] - gridValues[15]) > 180) {
                angleDiff -= 360;
            }
            if (angleDiff < -180) {
                angleDiff += 360;
            }

            // The sweep range always includes 0 and the miss angle, whichever side the miss falls
            // on.
            gridValues[12] = Math.min(0, angleDiff);
            gridValues[13] = Math.max(0, angleDiff);
            gridValues[14] = gridValues[12];
            gridValues[18] = gridValues[12];
            copyVector(gridEnds, layoutRects[0]);
            gridValues[17] = 10000;
            gridValues[7] = 2;
        }
    }

    private static void refineSearch() {
        // At most five angles, one unit apart, are tried per call, so the sweep spreads over
        // several frames.
        for (int attempt = 0; attempt < 5 && gridValues[18] <= gridValues[13]; ++attempt) {
            copyVector(starX, gridEnds);
            subtractVector(starX, medalY);
            rotateVectorYaw(starX, gridValues[18]);
            addVector(starX, medalY);
            clubIndex = headingAngle(starX[0] - medalY[0], starX[1] - medalY[1]);
            flightTime = simulateStep(gridValues[2], gridValues[1], gridValues[3], medalY, clubIndex, false, false, false, false, false, false);
            if (flightTime == 3) {
                gridValues[14] = gridValues[18];
                break;
            }

            copyVector(starX, replayFrames[replayLength - 1]);
            subtractVector(starX, medalY);
            copyVector(starState, layoutRects[0]);
            subtractVector(starState, medalY);
            gridValues[15] = (headingAngle(starState[0], starState[1]) * 360) >> 12;
            gridValues[16] = (headingAngle(starX[0], starX[1]) * 360) >> 12;
            int error;
            // The angle kept is the one whose landing heading is closest to the target's.
            if ((error = Math.abs(gridValues[16] - gridValues[15])) < gridValues[17]) {
                gridValues[14] = gridValues[18];
                gridValues[17] = error;
            }

            ++gridValues[18];
        }

        // On phase 3 the current angle is used at once. Otherwise the best angle is applied when
        // the sweep ends.
        if (flightTime == 3 || gridValues[18] >= gridValues[13]) {
            subtractVector(gridEnds, medalY);
            rotateVectorYaw(gridEnds, gridValues[14]);
            addVector(gridEnds, medalY);
            gridValues[7] = 3;
        }
    }

    private static void applyMove() {
        startX = gridValues[1];
        startY = gridValues[2];
        int terrain = getTerrainType(medalY[0] >> 16, medalY[1] >> 16);
        int column = 0;
        int usedMask = 1;
        int row;
        if (terrain == 2) {
            // The row is taken from the top nibble of holeFrame.
            row = holeFrame[recordIndex] >> 12 & 15;
            column = 4;
            usedMask = 3;
        } else if (terrain != 0 && terrain != 3) {
            row = getMidNibble(recordIndex);
        } else {
            row = getHighNibble(recordIndex);
            column = 2;
            usedMask = 2;
            applyPower(gridValues[3]);
        }

        // Row 6 overrides the terrain row when terrain 2 meets a stored tile type of 2, or after
        // any run of phase 1 or 2 results.
        if (terrain == 2 && gridCounts[recordIndex][0] == 2 || gridCounts[recordIndex][2] > 0) {
            row = 6;
        }

        // layoutData has six bytes per row, a min/max pair per column. For example, row 2, column
        // 4 reads bytes 16 and 17, and both are halved.
        byte minByte = layoutData[row * 6 + column];
        byte maxByte = layoutData[row * 6 + column + 1];
        int minSpread = minByte / 2;
        int maxSpread = maxByte / 2;
        // Once any bit of usedMask has been recorded for this set, the lower bound drops to 0.
        if ((gridCounts[recordIndex][1] & usedMask) != 0) {
            minSpread = 0;
        }

        int spread = randomRange(minSpread, maxSpread);
        if (randomInt(2) != 0) {
            spread = -spread;
        }

        subtractVector(gridEnds, medalY);
        rotateVectorYaw(gridEnds, spread);
        addVector(gridEnds, medalY);
        clubIndex = headingAngle(gridEnds[0] - medalY[0], gridEnds[1] - medalY[1]);
        flightTime = simulateStep(gridValues[2], gridValues[1], gridValues[3], medalY, clubIndex, false, false, false, false, false, false);
        gridCounts[recordIndex][0] = terrainAt(medalY);
        gridCounts[recordIndex][1] |= usedMask;
        // gridCounts[2] counts consecutive phase 1 or 2 results. Any other result resets it and
        // stores the candidate index in the low byte of gridStarts.
        if (flightTime != 2 && flightTime != 1) {
            gridCounts[recordIndex][2] = 0;
            gridStarts[recordIndex] = gridValues[4] + (gridStarts[recordIndex] & 0xff00);
        } else {
            ++gridCounts[recordIndex][2];
        }

    }

    /** 试算一次击球，落点离球洞更近时记录击球参数 */
    private static boolean tryShot(int targetDistance, int tolerance, int targetIndex, int club, int spin)
    {
        // gridValues[20] counts candidate shots, and gridValues[19] counts simulations inside
        // searchPower.
        int power = searchPower(medalY, layoutRects[targetIndex], targetDistance << 16, club, spin, tolerance);
        gridValues[20]++;
        // The last trajectory point is where the simulated shot comes to rest.
        copyVector(starX, replayFrames[replayLength - 1]);
        // In shot modes 1 and 2 nothing is recorded, and the result is always false.
        if (flightTime != 2 && flightTime != 1)
        {
            int landing;
            // A landing of type 3 is never kept as a candidate.
            if ((landing = terrainAt(starX)) == 3)
            {
                return false;
            }
            int dist = distanceInUnits(cameraPos, starX);
            // gridValues[5] holds the smallest hole distance found so far. A candidate must be
            // strictly closer to replace it, so a tie keeps the earlier shot.
            if (gridValues[5] > dist)
            {
                gridValues[5] = dist;
                gridValues[1] = spin;
                gridValues[2] = club;
                gridValues[3] = power;
                gridEnabled = true;
                copyVector(gridEnds, layoutRects[targetIndex]);
                // Returns true only for an improving shot that lands on type 1 or 2.
                if (landing == 1 || landing == 2)
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** 二分查找力度，使击球距离接近目标距离 */
    private static int searchPower(int[] start, int[] target, int targetDistance, int club, int spin, int tolerance)
    {
        int low = 4;
        int high = 100;
        int tries = 0;
        // The step halves each time the shot flips between too long and too short. Starting from
        // power 50 with step 10: a short shot tries 60, a long one then tries 55 with step 5, and
        // a short one then tries 57. Power stays inside the low..high bracket, which starts at
        // 4..100, and at most five simulations run.
        int step = 10;
        int direction = 0;
        // The search starts from the power of the best shot recorded so far, so each new target
        // refines that power instead of starting over.
        int power = gridValues[3];
        int lastPower;
        do
        {
            lastPower = power;
            clubIndex = headingAngle(target[0] - start[0], target[1] - start[1]);
            simulateStep(club, spin, power, start, clubIndex, false, false, false, false, false, false);
            gridValues[19]++;
            int next;
            // Distances are compared in 16.16 fixed point. flightHeight is shifted up to match
            // targetDistance, which the caller also passes shifted by 16.
            if (flightHeight << 16 > targetDistance)
            {
                int landing;
                // A shot that is too long still ends the search if it lands on type 1 or 2 no
                // farther than the hole is from the ball.
                if (((landing = terrainAt(replayFrames[replayLength - 1])) == 1 || landing == 2)
                        && flightHeight <= distanceInUnits(medalY, cameraPos))
                {
                    return lastPower;
                }
                high = power;
                if (direction == 1)
                {
                    step >>= 1;
                }
                direction = -1;
                next = power - step;
            } else
            {
                low = power;
                if (direction == -1)
                {
                    step >>= 1;
                }
                direction = 1;
                next = power + step;
            }
            power = next;
            // Once the next power falls outside the bracket, no further step can improve on it, so
            // the last power tried is returned.
            if (next < low || power > high)
            {
                return lastPower;
            }
            tries++;
        } while (Math.abs((flightHeight << 16) - targetDistance) > tolerance && tries < 5);
        return lastPower;
    }

    private static void onBallStopped()
    {
        autoPlayLock = true;
        gridDirty = true;
        heroVisible = false;
        resetKeys(0);
        // For the computer, the ball jumps straight to its landing point. For a human, the replay
        // camera is set up instead.
        if (isActiveState(recordIndex))
        {
            if (flightTime == 0 || flightTime == 3)
            {
                copyVector(medalY, replayFrames[replayLength - 1]);
                copyVector(medalX, medalY);
                if (flightTime == 3)
                {
                    // Setting the top four bits of the player's flags marks the hole as finished.
                    // terrainSlope is strokes minus the hole's par.
                    holeIndex[recordIndex] |= 0xf0000000;
                    terrainSlope = (byte) (currentSlot - lookupTileByte(combo - 1));
                }
            }
            int finished = 1;
            // A ball not yet holed that stops on surface 1 within 3 units of the hole is dropped
            // in and costs one more stroke. A ball farther than cursorY leaves the turn
            // open, with gameSpeed 9.
            if ((holeIndex[recordIndex] & 0xf0000000) == 0 && cursorX == 1)
            {
                int dist;
                if ((dist = distanceInUnits(medalY, cameraPos)) <= 3)
                {
                    copyVector(medalY, cameraPos);
                    currentSlot++;
                    holeIndex[recordIndex] |= 0xf0000000;
                    terrainSlope = (byte) (currentSlot - lookupTileByte(combo - 1));
                } else if (dist > cursorY)
                {
                    gameSpeed = 9;
                    finished = 0;
                }
            }
            if (finished != 0)
            {
                strokes = 4;
                gameSpeed = -1;
                return;
            }
        } else
        {
            gameSpeed = 4;
            strokes = 2;
            // Subtraction binds before the shift, so this is half the number of points after
            // replayPos. With 120 points and an index of 40, the result is 40.
            popupWidth = replayLength - replayPos >> 1;
            // Steps back replayStart points from the final point.
            replayPos = replayLength - replayStart - 1;
            int x = replayFrames[replayPos][0];
            // Screen y subtracts the height, so a ball in the air is drawn above its ground
            // position.
            int y = replayFrames[replayPos][1] - replayFrames[replayPos][2];
            // If the shot started on the green, the view stays where it is.
            if (isBlocked(medalX))
            {
                return;
            }
            enterAimMode(inBounds(replayFrames[replayPos][0], replayFrames[replayPos][1]));
            centerCamera(x, y);
        }
    }

    private static boolean runAiTurn()
    {
        // For a human player the turn simply ends here, and the method reports true.
        if (!isActiveState(recordIndex))
        {
            finishTurn();
            return true;
        }
        loadLevel();
        int done = 0;
        while (done == 0)
        {
            // gridValues[7] drives the search as a state machine. The loop ends only through case 3.
            switch (gridValues[7])
            {
            case 0:
                if (isBlocked(medalY))
                {
                    beginSearch();
                    continue;
                }
                initSearch();
                continue;
            case 1:
                stepSearch();
                continue;
            case 2:
                refineSearch();
                continue;
            case 3:
            {
                applyMove();
                int[] landing = replayFrames[replayLength - 1];
                int[] shot;
                (shot = new int[9])[0] = gridValues[2];
                shot[1] = gridValues[1];
                shot[2] = gridValues[3];
                shot[3] = medalY[0];
                shot[4] = medalY[1];
                shot[5] = medalY[2];
                shot[6] = gridEnds[0];
                shot[7] = gridEnds[1];
                shot[8] = gridEnds[2];
                demoMoves[cacheHead++] = shot;
                if (flightTime == 0 || flightTime == 3)
                {
                    copyVector(medalY, landing);
                }
                done = 1;
                continue;
            }
            default:
                continue;
            }
        }
        // Outside shot mode 3 the turn stays open, and the caller gets false.
        if (flightTime != 3)
        {
            return false;
        }
        finishTurn();
        nextTurn();
        return true;
    }

    /** 菜单压栈 */
    private static void pushMenu()
    {
        // heroHp is -1 when the stack is empty. All four stacks are written at the same index,
        // so popMenu restores state, menu, selection and scroll as one entry.
        heroHp++;
        heroX[heroHp] = state;
        heroY[heroHp] = screenId;
        int[] stack;
        int index;
        int value;
        // If openMenu has written 100 into item slot 5 of the current menu, selection 1 is saved
        // instead of the current selection.
        if (state == 13 && screenData[(screenIndex[screenId & 0xff] & 0xff) + 5] == 100)
        {
            stack = heroVX;
            index = heroHp;
            value = 1;
        } else
        {
            stack = heroVX;
            index = heroHp;
            value = screenArg;
        }
        stack[index] = value;
        heroVY[heroHp] = screenStep;
        // Items are numbered from 1, so a pushed menu starts on its first item. Setting stateTimer to
        // -1 drops any pending key press.
        screenArg = 1;
        stateTimer = -1;
    }

    /** 菜单出栈 */
    private static void popMenu()
    {
        if (advanceTurn)
        {
            advanceTurn = false;
        }
        if (heroHp <= -1)
        {
            return;
        }
        setState(heroX[heroHp]);
        // A negative saved menu restores only the game state.
        if (heroY[heroHp] >= 0)
        {
            openMenu(heroY[heroHp], heroVX[heroHp]);
            if (heroY[heroHp] == 262149)
            {
                requestSound(2);
            }
            // Scroll is restored after openMenu, because openMenu resets it to 0.
            screenStep = heroVY[heroHp];
        }
        heroHp--;
        stateTimer = -1;
    }

    private static String menuItemText(int textId)
    {
        if (textId == 34)
        {
            return new StringBuffer().append("<").append(getText(27 + stageScores[2] + 2)).append(">").toString();
        }
        if (textId == 23)
        {
            return new StringBuffer().append("<").append(getText(34 + stageScores[1])).append(">").toString();
        }
        if (textId == 27)
        {
            if (screenId == 29)
            {
                return new StringBuffer().append("<").append(getText(27 + cornerValues[0] + 2)).append(">").toString();
            }
            if (screenId == 6)
            {
                return new StringBuffer().append("<").append(getText(27 + stageScores[0] + 2)).append(">").toString();
            }
        }
        if (textId == 24)
        {
            if (screenId == 29)
            {
                return new StringBuffer().append("<").append(getText(45 + cornerValues[1])).append(">").toString();
            }
            return new StringBuffer().append("<").append(getText(45 + stageScores[3])).append(">").toString();
        }
        if (textId == 25)
        {
            if (screenId == 29)
            {
                return new StringBuffer().append("<").append(getText(45 + cornerValues[1])).append(">").toString();
            }
            return new StringBuffer().append("<").append(getText(screenData[screenIndex[9] + stageScores[4] + 1])).append(">").toString();
        }
        if (textId == 26)
        {
            return new StringBuffer().append("<").append(getText(78 + stageScores[5])).append(">").toString();
        }
        if (textId == 95)
        {
            return new StringBuffer().append(getText(textId)).append(getText(soundLoaded ? 144 : 145)).toString();
        }
        if (textId == 97)
        {
            return new StringBuffer().append(getText(textId)).append(getText(loadFailed ? 144 : 145)).toString();
        }
        if (textId == 96)
        {
            return new StringBuffer().append(getText(textId)).append(" ").append(getText(autoPlay2 ? 144 : 145)).toString();
        }
        if (textId == 128)
        {
            return new StringBuffer().append(getText(textId)).append(" ").append(projCount).append(" ").append(getText(1)).toString();
        }
        if (textId == 98)
        {
            if (screenId == 29)
            {
                return new StringBuffer().append(" <").append(getText(101 + cornerValues[3])).append(">").toString();
            }
            return new StringBuffer().append(getText(textId)).append(" <").append(getText(101 + extraCount)).append(">").toString();
        }
        if (textId == 48)
        {
            return new StringBuffer().append(" <").append(getText(49 + cornerValues[2])).append(">").toString();
        }
        return getText(textId);
    }

    private static void openMenu(int menu, int selection)
    {
        fullRedraw = true;
        stateTimer = -1;
        screenId = menu;
        screenArg = selection;
        screenStep = 0;
        // The low byte of a menu id indexes screenIndex. The higher bits only matter where whole
        // ids are compared.
        if (menu == 262155 || menu == 65552)
        {
            screenStep = -1;
        }
        if (menu == 262155)
        {
            if (autoScroll || hasShield || gameOver)
            {
                // Writes 100 into item slot 5 of this menu. The change stays in screenData, and it
                // is what pushMenu checks.
                screenData[(screenIndex[screenId & 0xff] & 0xff) + 5] = 100;
                return;
            }
            if (selection == 4)
            {
                screenArg++;
            }
        }
    }

    private static void openPauseMenu()
    {
        if (gameSpeed == 7)
        {
            return;
        }
        prepareMenu();
        openMenu(65553, 1);
        setState(9);
        redrawHud = true;
        redrawWorld = true;
        hudVisible = false;
    }

    private static void drawMenu()
    {
        if (state == 9 && screenId != 14)
        {
            drawBackground();
        }
        int centerY = 78;
        if (screenId >= 262163 && screenId <= 262165)
        {
            centerY -= 16;
            if (isItemLocked(screenArg))
            {
                // Each unlock group spans 12 text ids, of which the first six hold item hints. For
                // menu 262164 with selection 3, entry is 8 and the text id is 257 + 12 + 2 = 271.
                int entry = (screenId - 262163) * 6 + screenArg - 1;
                String text = getText(257 + entry / 6 * 12 + entry % 6);
                short[] lines = font.wrapText(text, 124);
                font.drawWrappedText(graphics, text, lines, 64, 124, 0, -1, 3);
            }
        }
        int index = 0;
        // A menu's block in screenData runs from screenIndex[id] to screenIndex[id + 1]. It holds
        // the title id, then the items from index 1, then the left and right soft key labels; that
        // is why 3 is subtracted. Offsets are bytes read as unsigned, so they go up to 255. The
        // value 16383 marks an empty slot.
        int itemCount = (screenIndex[(screenId & 0xff) + 1] & 0xff) - (screenIndex[screenId & 0xff] & 0xff) - 3;
        if (screenId == 262162)
        {
            itemCount--;
        }
        int listHeight = itemCount * 10;
        if (state == 9)
        {
            listHeight = 30;
        }
        // The list is centered on centerY. For example, four items give a height of 40 and a top
        // of 58.
        int listTop = centerY - (listHeight >> 1);
        int titleOffset = 0;
        int offset;
        if (state == 9 && (screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) == 90)
        {
            offset = 53;
            titleOffset = offset;
        } else if ((screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) == 90)
        {
            offset = 37;
            titleOffset = offset;
        } else if ((screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) == 8)
        {
            offset = 40;
            titleOffset = offset;
        } else if ((screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) == 324)
        {
            offset = 20;
            titleOffset = offset;
        }
        if ((screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) != 16383)
        {
            String text = getText(screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff);
            if ((screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) == 86)
            {
                graphics.setColor(32768);
                graphics.fillRect(0, 0, 128, 11);
            }
            if ((screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) != 8 && (screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) != 90
                    && (screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) != 324)
            {
                sprites[9].drawFrame(graphics, 0, 0, 0);
            }
            int savedSpacing = 0;
            if (screenId == 65561)
            {
                titleOffset = 2;
                if (autoScroll)
                {
                    text = getText(89);
                }
                savedSpacing = font.spacing;
                font.spacing = 5;
            }
            if (screenId == 65562)
            {
                titleOffset = 2;
                if (hasShield)
                {
                    text = getText(88);
                }
                savedSpacing = font.spacing;
                font.spacing = 5;
            }
            font.drawWrapped(graphics, text, 64, 3 + titleOffset, 17);
            font.spacing = savedSpacing;
            if ((screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) == 11)
            {
                drawScoreCard();
            }
        }
        int itemsTop = listTop - 7;
        // The pause screen shows a window of 3 rows (5 for menu 65553). The window wraps back to
        // item 1 and skips empty slots.
        if (state == 9 && itemCount >= 3)
        {
            itemsTop -= 15;
            int item = 1;
            int rows = 3;
            if (screenId == 65553)
            {
                rows = 5;
            }
            for (int row = 1; row <= rows; row++)
            {
                // 跳过隐藏的菜单项
                while (screenData[item + (screenIndex[screenId & 0xff] & 0xff)] == 16383)
                {
                    if (++item > itemCount)
                    {
                        item = 1;
                    }
                }
                drawMenuItem(item, row, itemsTop, 17);
                if (++item > itemCount)
                {
                    item = 1;
                }
            }
        } else if (state == 9 && itemCount < 3)
        {
            for (int item = 1; item <= itemCount; item++)
            {
                drawMenuItem(item, item, itemsTop - 6 - 4, 17);
            }
        } else
        {
            for (int item = 1; item <= itemCount; item++)
            {
                int shownItem;
                int row;
                // When nothing has been started, item 5 of menu 262155 is skipped, and item 6 is
                // drawn in its row.
                if (screenId == 262155 && item == 5 && !hasShield && !gameOver && !autoScroll)
                {
                    item++;
                    shownItem = item;
                    row = item - 1;
                } else
                {
                    shownItem = item;
                    row = item;
                }
                drawMenuItem(shownItem, row, itemsTop, 17);
            }
        }
        if (screenId == 14)
        {
            String text = getText(141 + screenArg - 1);
            int spacing = font.spacing;
            font.spacing = 4;
            short[] lines = font.wrapText(text, 124);
            font.drawWrappedText(graphics, text, lines, 64, 83, 0, -1, 3);
            font.drawWrapped(graphics, new StringBuffer().append(currentLevel).append("/").append(3).toString(), 64, 154, 3);
            sprites[2].drawFrame(graphics, 56, 61, 154);
            sprites[2].drawFrame(graphics, 57, 67, 154);
            font.spacing = spacing;
        }
        if (screenId == 15)
        {
            String text = getText(310 + screenArg - 1);
            int nameIndex;
            // A '*' found after the first character is replaced by the player name. On page 2,
            // "++" becomes an apostrophe.
            if (screenArg == 1 && (nameIndex = text.indexOf(42)) > 0)
            {
                text = new StringBuffer().append(text.substring(0, nameIndex)).append(appVersion).append(text.substring(nameIndex + 1))
                        .toString();
            }
            int quoteIndex;
            if (screenArg == 2 && (quoteIndex = text.indexOf("++")) > 0)
            {
                text = new StringBuffer().append(text.substring(0, quoteIndex)).append("'").append(text.substring(quoteIndex + 2))
                        .toString();
            }
            short[] lines = font.wrapText(text, 124);
            int lineIndex = 0;
            int spacing = font.spacing;
            font.spacing = 4;
            font.drawWrappedText(graphics, text, lines, 64, 80, 0, -1, 3);
            sprites[2].drawFrame(graphics, 56, 61, 154);
            sprites[2].drawFrame(graphics, 57, 67, 154);
            font.spacing = spacing;
            font.drawWrapped(graphics, new StringBuffer().append(currentLevel).append("/2").toString(), 64, 154, 3);
        }
        if (screenId == 23)
        {
            drawLeaderboard();
        }
        if (screenId == 24)
        {
            drawScorePage();
        }
        short leftLabel = screenData[(screenIndex[(screenId & 0xff) + 1] & 0xff) - 2];
        // The left soft key is hidden while the selection is locked or a confirmation is pending.
        if (isItemLocked(screenArg) || advanceTurn)
        {
            leftLabel = 16383;
        }
        if (leftLabel != 16383)
        {
            font.drawString(graphics, getText(leftLabel), 2, 159, 36);
        }
        short rightLabel;
        if ((rightLabel = screenData[(screenIndex[(screenId & 0xff) + 1] & 0xff) - 1]) != 16383)
        {
            font.drawString(graphics, getText(rightLabel), 126, 159, 40);
        }
    }

    private static void drawMenuItem(int item, int row, int top, int anchor)
    {
        int extraSpacing = 0;
        short textId;
        if (((textId = screenData[item + (screenIndex[screenId & 0xff] & 0xff)]) & 0xffff) == 16383)
        {
            return;
        }
        if ((textId & 0xffff) == 15 && promptVisible)
        {
            return;
        }
        if ((textId & 0xffff) == 14 && promptEnabled)
        {
            return;
        }
        int x = 2;
        if ((anchor & 1) != 0)
        {
            x = 64;
        }
        boolean locked = isItemLocked(item);
        // In menu 262149, rows after the fourth move up by one for each hidden continue or resume
        // entry.
        if (screenId == 262149 && row > 4 && promptVisible)
        {
            row--;
        }
        if (screenId == 262149 && row > 4 && promptEnabled)
        {
            row--;
        }
        int offsetY = 0;
        int highlightColor = 42495;
        int textOffsetY = 11;
        int offsetX = 0;
        if ((screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) != 45 && (screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) != 46
                && (screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) != 47)
        {
            if (state == 9)
            {
                textOffsetY = -1;
                highlightColor = 31944;
                offsetY -= 2;
                if (screenId == 65552)
                {
                    textOffsetY = 3;
                    highlightColor = 31944;
                    offsetY = 2;
                }
                if ((screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) == 90)
                {
                    offsetY = 20;
                    textOffsetY = 22;
                }
            } else if (screenId != 6 && screenId != 29)
            {
                offsetY = 9;
                highlightColor = locked ? 8355711 : 42495;
            } else
            {
                textOffsetY = 5;
                offsetX -= 31;
                offsetY = 3;
                extraSpacing = 2;
            }
        } else
        {
            highlightColor = locked ? 8355711 : 42495;
            offsetY = 19;
            textOffsetY = 20;
        }
        if (screenArg == item)
        {
            graphics.setColor(highlightColor);
            // The row pitch is 10 plus extraSpacing. The highlight is a 9 pixel bar with a white
            // line on its top and bottom edges.
            graphics.fillRect(0, top + row * (10 + extraSpacing) + offsetY, 128, 9);
            graphics.setColor(16777215);
            graphics.fillRect(0, top + row * (10 + extraSpacing) + offsetY, 128, 1);
            graphics.fillRect(0, 0 + top + row * (10 + extraSpacing) + offsetY + 9, 128, 1);
        }
        String label = menuItemText(textId & 0xffff);
        // In menus 6 and 29, an option value is drawn right-aligned, and the row label is the
        // plain text. An item whose text comes back unchanged has no value drawn.
        if (screenId == 6 || screenId == 29)
        {
            if (!getText(textId & 0xffff).equals(label))
            {
                if (!gameOver && cornerValues[3] == 2 && screenId == 29 && (textId & 0xffff) == 98)
                {
                    font.drawString(graphics, menuItemText(textId & 0xffff), 115, top + row * (10 + extraSpacing) + 5, 8);
                    sprites[7].drawFrame(graphics, 0, 122, top + row * (10 + extraSpacing) + 7);
                } else
                {
                    font.drawString(graphics, menuItemText(textId & 0xffff), 127, top + row * (10 + extraSpacing) + 5, 8);
                }
            }
            label = getText(textId & 0xffff);
            if (screenId == 6 && textId == 34)
            {
                label = getText((textId & 0xffff) + stageScores[1]);
            }
        }
        Sprite itemFont;
        int palette;
        if (screenId == 262149 && (item == 4 || item == 5))
        {
            itemFont = font;
            palette = 2;
        } else
        {
            itemFont = font;
            palette = 0;
        }
        itemFont.setPalette(palette);
        font.drawString(graphics, label, x + offsetX, top + row * (10 + extraSpacing) + textOffsetY, anchor);
        if (locked)
        {
            Sprite lockSprite;
            Graphics target;
            int frame;
            int lockX;
            int lockY;
            int lockOffset;
            if ((screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) != 45 && (screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) != 46
                    && (screenData[screenIndex[screenId & 0xff] & 0xff] & 0xffff) != 47)
            {
                lockSprite = sprites[7];
                target = graphics;
                frame = 0;
                lockX = 122;
                // The lock icon uses a pitch of 10 and ignores extraSpacing.
                lockY = top + row * 10;
                lockOffset = 3;
            } else
            {
                lockSprite = sprites[7];
                target = graphics;
                frame = 0;
                lockX = 122;
                lockY = top + row * 10 + 3 + 14;
                lockOffset = 6;
            }
            lockSprite.drawFrame(target, frame, lockX, lockY + lockOffset);
        }
        if (textId == 15 || textId == 324)
        {
            if (dirty && textId == 324)
            {
                font.drawString(graphics, label, x + offsetX, top + row * 10 + textOffsetY, anchor);
            } else if (!isBusy)
            {
                font.measureText(getText(15));
                if (dirty)
                {
                    iconSprite.drawFrame(graphics, 0, x + offsetX + Sprite.lastTextWidth / 2 + 2, top + row * (10 + extraSpacing) + 10);
                }
            }
        }
        if (textId == 211)
        {
            // power holds three 4-bit levels, for text ids 211, 212 and 213 in that order.
            drawLevelBar(top + row * 10 + 10, power >> 0 & 0xf);
        }
        if (textId == 212)
        {
            drawLevelBar(top + row * 10 + 10, power >> 4 & 0xf);
        }
        if (textId == 213)
        {
            drawLevelBar(top + row * 10 + 10, power >> 8 & 0xf);
        }
    }

    private static void drawLevelBar(int y, int level)
    {
        // Bars are drawn right to left at x 119, 110 and 101, starting on palette 2. Palette 0
        // begins at the bar where the remaining count equals filled, so the leftmost filled bars
        // use palette 0. For example, level 5 gives 2 filled bars.
        int filled = level >> 1;
        sprites[6].setPalette(2);
        for (int bar = 0; bar < 3; bar++)
        {
            if (3 - bar == filled)
            {
                sprites[6].setPalette(0);
            }
            sprites[6].drawFrame(graphics, 0, 119 - bar * 9, y + 1);
        }
    }

    private static boolean isItemLocked(int item)
    {
        int group;
        // Only menus whose low byte is 19 to 21 map to lock groups 0 to 2. Any other menu never
        // reports a lock.
        return isUnlockBitClear(group = (screenId & 0xff) - 19, item - 1);
    }

    /** 检查解锁位是否未设置 */
    private static boolean isUnlockBitClear(int group, int bit)
    {
        if (group >= 0 && group <= 2)
        {
            // Each group owns 8 bits of coins, indexed by item minus 1. Group 1, item 3 tests
            // bit 10.
            if ((coins & 1 << (group << 3) + bit) == 0)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void updateState() {
        // In state 262149, dirty follows bit 2 of frameCount, so it flips every 4 frames and
        // flags = -1 repaints on each flip. While isBusy is set it stays as it is.
        if (screenId == 262149 && !isBusy && ((frameCount & 7) < 4 && dirty || (frameCount & 7) >= 4 && !dirty)) {
            dirty = !dirty;
            stateTimer = -1;
        }

        if (screenId == 262149 || screenId == 65553) {
            checkCheats();
        }

        // Consecutive screenIndex bytes are start offsets of each menu's block in screenData, so
        // their difference is the block length. Entry 0 is a layout tag, entries 1 to stateSize
        // are items, and the last two are the actions fired by the 81952 and 32768 keys, hence the
        // minus 3. Example: offsets 10 and 17 give items at 11 to 14 and actions at 15 and 16.
        int stateSize = (screenIndex[(screenId & 255) + 1] & 255) - (screenIndex[screenId & 255] & 255) - 3;
        int step = 1;

        if (screenId == 14) {
            stateSize = 3;
        }

        if (screenId == 15) {
            stateSize = 2;
        }

        if (screenId == 262162) {
            stateSize = 2;
        }

        if ((screenId & 255) == 6) {
            step = (screenIndex[7 + screenArg] & 255) - (screenIndex[7 + screenArg - 1] & 255) - 3;

            if (screenArg == 1) {
                step = 2;
            }

            if (screenArg == 2) {
                step = 2;
            }

            if (screenArg == 3) {
                step = 2;
            }

            if (screenArg == 4) {
                step = 2;
            }

            if (screenArg == 5) {
                step = 18;
            }
        }

        if ((screenId & 255) == 29) {
            if (screenArg == 1) {
                step = 2;
            }

            if (screenArg == 2) {
                step = 2;
            }

            if (screenArg == 3) {
                step = 2;
            }

            if (screenArg == 4) {
                step = 3;
            }
        }

        if (screenId == 262155 || screenId == 65552) {
            step = heroSpeed + 1;
        }

        // Key masks used below: 1028 previous row and 2304 next row (3332 is both), 4112 previous
        // choice and 8256 next choice (12368 is both), 81952 fires the second-to-last block entry,
        // and 32768 fires the last.
        int menuFlags = keyStates[2];

        // In the level pickers the choice keys cycle currentLevel through 1 to 2 (state 15) or 1
        // to 3 (state 14). They are also turned into a row move so the cursor follows. Example in
        // state 14: level 1 back gives 3, and level 3 forward gives 1.
        if (screenId == 15 || screenId == 14) {
            if ((keyStates[2] & 4112) != 0) {
                if (screenId == 15) {
                    currentLevel = currentLevel == 1 ? 2 : currentLevel - 1;
                } else {
                    currentLevel = currentLevel == 1 ? 3 : currentLevel - 1;
                }
                menuFlags |= 1028;
            } else if ((keyStates[2] & 8256) != 0) {
                currentLevel = (screenId == 15 ? currentLevel % 2 : currentLevel % 3) + 1;
                menuFlags |= 2304;
            } else {
                menuFlags &= ~3332;
            }

            if (menuFlags != 0) {
                fullRedraw = true;
            }
        }

        if (screenId == 6 || screenId == 29) {
            // Here the 16416 keys (81952 without bit 65536) step the choice instead of firing the
            // action. A press carrying only bit 65536 still fires it.
            if ((keyStates[2] & 81952 & ~65536) != 0) {
                menuFlags = 8256;
            }
        }

        if (screenId == 262155 || screenId == 65552) {
            // Toggle items 95 to 97 fire their action on a choice key, while item 98 turns the
            // fire keys into a choice step.
            switch (screenData[screenArg + (screenIndex[screenId & 255] & 255)]) {
                case 95:
                case 96:
                case 97:
                    if ((keyStates[2] & 12368) != 0) {
                        menuFlags = 81952;
                    }
                    break;
                case 98:
                    if ((keyStates[2] & 81952) != 0) {
                        menuFlags = 8256;
                    }
                    break;
            }
        }

        if (screenId == 262166) {
            // State 262166 has no row navigation.
            menuFlags &= ~3332;
        }

        // Any key bits left after the filters above force a full repaint.
        if (menuFlags != 0) {
            stateTimer = -1;
        }

        if ((menuFlags & 3332) != 0) {
            if ((menuFlags & 1028) != 0) {
                // Moving up from index 0 does nothing. Each step skips hidden rows: item 5 of
                // 262155 unless hasShield, gameOver or autoScroll is set; action-15 items while
                // promptVisible; and action-14 items while promptEnabled, one more while promptVisible too. The
                // loop keeps stepping past 16383 entries, except in states 14 and 15.
                if (screenArg != 0) {
                    do {
                        --screenArg;

                        if (screenId == 262155 && (screenArg == 5 && !hasShield && !gameOver && !autoScroll)) {
                            --screenArg;
                        }

                        if (screenData[screenArg + (screenIndex[screenId & 255] & 255)] == 15 && promptVisible) {
                            --screenArg;
                        }

                        if (screenData[screenArg + (screenIndex[screenId & 255] & 255)] == 14 && promptEnabled) {
                            --screenArg;

                            if (promptEnabled && promptVisible) {
                                --screenArg;
                            }
                        }

                        if (screenArg <= 0) {
                            screenArg = stateSize;
                        }
                    } while (screenId != 15 && screenId != 14 && (screenData[screenArg + (screenIndex[screenId & 255] & 255)] == 16383));
                }
            } else {
                if (stateSize > 0) {
                    // Moving down wraps to 1 past the last item, so stateSize 4 takes 4 to 1. The
                    // stateSize check avoids a modulo by zero.
                    screenArg = screenArg % stateSize + 1;
                }

                if (screenId == 262155 && screenArg == 5 && !hasShield && !gameOver && !autoScroll) {
                    ++screenArg;
                }

                if (screenData[screenArg + (screenIndex[screenId & 255] & 255)] == 15 && promptVisible) {
                    ++screenArg;
                }

                if (screenData[screenArg + (screenIndex[screenId & 255] & 255)] == 14 && promptEnabled) {
                    ++screenArg;
                }

                if (screenId != 15 && screenId != 14 && (screenData[screenArg + (screenIndex[screenId & 255] & 255)] == 16383)) {
                    screenArg = screenArg % stateSize + 1;
                }
            }

            // Rows are 1-based, so row n's choice lives in stageScores[n-1]. Moving the cursor
            // reloads it.
            if (screenId == 6 || screenId == 29) {
                screenStep = stageScores[screenArg - 1];
            }

            if (screenId == 262155 || screenId == 65552) {
                // Only an item-98 row has a choice, seeded from extraCount. A value of -1 blocks
                // the choice keys below.
                screenStep = (screenData[(screenIndex[screenId & 255] + screenArg) & 255] != 98 ? -1 : extraCount);
            }
        }

        // Going back wraps to step-1 and going forward wraps to 0. Example: with step 3, choice 0
        // going back gives 2.
        if (((screenId & 255) == 6 || screenId == 29 || ((screenId == 262155 || screenId == 65552) && screenStep != -1)) && (menuFlags & 12368) != 0) {
            if ((menuFlags & 4112) != 0) {
                --screenStep;

                if (screenStep < 0) {
                    screenStep = step - 1;
                }
            } else if (step > 0) {
                screenStep = (screenStep + 1) % step;
            }

            if ((screenId & 255) == 6 || (screenId & 255) == 29) {
                int slot = screenArg - 1;
                stageScores[slot] = screenStep;

                if ((screenId & 255) == 29) {
                    // In state 29, choice 2 on row 4 sets advanceTurn. Any other choice on row 4,
                    // or any change while gameOver, clears it, and other rows leave it alone.
                    if (gameOver || screenArg != 4 || screenStep != 2) {
                        if (!gameOver && screenArg == 4 && screenStep != 2 || gameOver) {
                            advanceTurn = false;
                        }
                    } else {
                        advanceTurn = true;
                    }

                    // cornerValues mirrors stageScores only in state 29.
                    cornerValues[slot] = screenStep;
                }
            }

            if (screenId == 262155 || screenId == 65552) {
                extraCount = screenStep;
            }
        }

        // Bit 32768 also resets currentLevel to 1 before firing the block's last entry.
        if ((menuFlags & 32768) != 0) {
            currentLevel = 1;
            dispatchAction(screenData[(screenIndex[(screenId & 255) + 1] & 255) - 1]);
        }

        if ((menuFlags & 81952) != 0 && (screenId != 262149 || (menuFlags & 81952) != 0)) {
            dispatchAction(screenData[((screenIndex[(screenId & 255) + 1] & 255) - 2)]);
        }
    }

    private static void dispatchAction(int action) {
        int actionId;
        // screenData is short[], so the id is widened to unsigned 16 bits. The value 16383 marks
        // an empty entry and does nothing.
        if ((actionId = action & '\uffff') == 16383) {
            return;
        }

        if (actionId == 313) {
            // Action 313 forwards to the action of the focused item.
            int index = screenArg + (screenIndex[screenId & 255] & 255);
            dispatchAction(screenData[index]);
        }

        if (actionId == 312) {
            if (hasContinue && bonus2) {
                if (!promptVisible) {
                    hasContinue = false;

                    if (!saveLoaded) {
                        syncSaveRecord(true);
                    }
                    setState(19);
                } else {
                    loadResourceFile("/d1");
                    backgroundSprite = new Sprite();
                    backgroundSprite.load(getResource(3), 0);
                    backgroundSprite.prepareFrames(0, 0, -1, -1);
                    backgroundSprite.buildCache();

                    heroHp = -1;
                    openMenu(262149, 1);
                    setState(13);
                    requestSound(2);
                }
            } else if (screenId != 23 && screenId != 24) {
                if (screenId == 65553) {
                    dispatchAction(82);
                } else {
                    if (screenId == 14 && state == 9 && levelStarted) {
                        scoreTable = font.wrapText(playerName, 124);
                    }

                    popMenu();
                }
            } else if (gameSpeed == 7 && combo == targetX) {
                if (gameOver) {
                    setState(19);
                }

                heroHp = -1;
                openMenu(262149, 1);
                setState(13);

                if (saveLoaded || posX == 1) {
                    requestSound(2);
                } else {
                    int isCurrentPlayer = 0;
                    int stepDelta = 0;
                    pushMenu();
                    openMenu(29, 1);
                    pushMenu();
                    prevSelection = -1;
                }
            } else if (gameSpeed == 7) {
                dispatchAction(82);
            } else {
                popMenu();
            }
        }

        if (actionId == 9 || actionId == 10) {
            soundLoaded = actionId == 9;
            requestSound(2);
            setState(18);
            resetKeys(0);
        }

        if (actionId == 12) {
            aiMode = 0;
            turn = 0;
            cursorVisible = true;
            setState(4);

            // Loads the first marked stage among the 12 in rows 0 and 1 whose codeBytes target is
            // still unmarked. The early return skips saveState, which only the random fallback
            // below calls.
            for (int i = 0; i < 12; i++) {
                int row = i / 6;
                int column = i - row * 6;

                if ((coins & 1 << (row << 3) + column) != 0) {
                    byte target;
                    int targetRow = (target = codeBytes[i]) / 6;

                    if ((coins & 1 << (targetRow << 3) + (target - targetRow * 6)) == 0) {
                        loadStage(row, column);
                        saveLoaded = true;
                        return;
                    }
                }
            }

            loadStage(randomRange(0, 1), randomRange(0, 5));
            saveLoaded = true;
            saveState();
        }

        if (actionId == 16) {
            pushMenu();
            clearSlots();
            requestSound(1);
            int operation;
            // With a game already set up, 65562 asks first. Action 91 there keeps the game and
            // starts it through 315, while action 92 discards it and opens a fresh setup in state
            // 6.
            if (hasShield) {
                operation = 65562;
            } else {
                aiMode = 0;
                operation = 6;
            }
            openMenu(operation, 1);
        }

        if (actionId == 315) {
            if (screenId == 29) {
                // Refuses to start while row 4 holds choice 2, unless gameOver is set.
                if (!gameOver && cornerValues[3] == 2) {
                    return;
                }

                turn = 0;
                autoScroll = true;
                startStage((cornerValues[1]), cornerValues[2] + 5, (cornerValues[3]), (cornerValues[0]));
            } else {
                if (!hasShield) {
                    cursorVisible = true;
                    reset(1);

                    holeIndex[0] = 0;
                    holeIndex[1] = (stageScores[1]);
                    turn = stageScores[2] + 1;
                    // Slot value 0 gives turn 2, and any other value gives 1.
                    turn = (turn == 1 ? 2 : 1);
                    cursor = turn;
                    aiMode = (stageScores[0] + 3);
                    posY = (stageScores[3]);
                    posZ = (stageScores[4]);
                    angle = (stageScores[5]);
                } else {
                    // Restarting a game that is already set up keeps mode 1 and the current
                    // cursor. stageScores 0, 2 and 5 are not reapplied.
                    syncSaveRecord(false);

                    posZ = (stageScores[4]);

                    posX = 1;
                    turn = cursor;
                    posY = (stageScores[3]);
                    holeIndex[0] = 0;
                    holeIndex[1] = stageScores[1];
                }

                // Once this is set, action 16 asks through 65562 and action 100 becomes available.
                hasShield = true;
                setupLevel();
            }

            // Snapshot that action 22 restores.
            saveState();
            setState(4);
        }

        if (actionId == 17) {
            pushMenu();
            advanceTurn = false;
            requestSound(1);
            int operation;
            // Same pattern as action 16: from 65561, action 91 restarts through 315 in state 29,
            // and action 92 clears the options.
            if (autoScroll) {
                operation = 65561;
            } else {
                clearOptions();
                syncSaveRecord(true);
                operation = 29;
            }
            openMenu(operation, 1);
        }

        if (actionId == 15) {
            pauseSound();
            Frontend.open(getText(148), 0);
            isBusy = true;
            syncSaveRecord(true);
            setState(10);
        }

        if (actionId == 14) {
            pauseSound();
            Frontend.close();
        }

        if (actionId == 45) {
            pushMenu();
            openMenu(262163, 1);
        }

        if (actionId == 46) {
            pushMenu();
            openMenu(262164, 1);
        }

        if (actionId == 47) {
            pushMenu();
            openMenu(262165, 1);
        }

        if (actionId == 105) {
            pushMenu();
            openMenu(262166, -1);
        }

        if (actionId == 85) {
            pushMenu();
            openMenu(65552, 1);
        }

        if (actionId == 19) {
            pushMenu();
            openMenu(262155, 1);
        }

        if (actionId == 95) {
            soundLoaded = !soundLoaded;

            if (soundLoaded) {
                requestSound(6);
            }

            if (!soundLoaded) {
                pauseSound();
            }
        }

        if (actionId == 96) {
            // Keeps autoSave equal to the toggled autoPlay2.
            autoSave = autoPlay2 = !autoPlay2;
        }

        if (actionId == 97) {
            loadFailed = !loadFailed;
            updatePanelVisibility();
            hudVisible = false;
        }

        if (actionId == 99) {
            pushMenu();
            openMenu(14, 1);
        }

        if (actionId == 100 && (autoScroll || hasShield || gameOver)) {
            pushMenu();
            openMenu(65539, 2);
        }

        if (actionId == 21 || actionId == 87) {
            pushMenu();
            openMenu(65537, 2);
        }

        if (actionId == 314) {
            if (screenId == 23 || screenId == 24) {
                if (gameSpeed == 7 && combo == targetX) {
                    heroHp = -1;

                    if (bonus2) {
                        clearOptions();
                        combo = 0;
                        syncSaveRecord(true);
                    }

                    if (bonus2 && hasContinue && screenId == 23 && !saveLoaded) {
                        dispatchAction(20);
                        return;
                    }

                    setState(2);

                    if (posX == 1) {
                        combo = 0;
                        hasShield = false;
                        syncSaveRecord(true);
                    }

                    if (saveLoaded || posX == 1) {
                        requestSound(2);
                    } else {
                        pushMenu();
                        openMenu(29, 1);
                        pushMenu();
                        prevSelection = -1;
                    }
                } else if (gameSpeed == 7) {
                    dispatchAction(82);
                } else {
                    popMenu();
                }
            }

            if (screenId == 14 || screenId == 15) {
                // Action 314 in the level pickers advances the level and the cursor together,
                // wrapping after 2 or 3.
                int lastIndex = screenId == 14 ? 3 : 2;
                currentLevel = (screenId == 15 ? currentLevel % 2 : currentLevel % 3) + 1;

                if (++screenArg > lastIndex) {
                    screenArg = 1;
                }
            }
        }

        if (actionId == 20) {
            pushMenu();
            openMenu(15, 1);
        }

        if (actionId == 91) {
            if (screenId == 65540) {
                heroHp = -1;
                finished = false;
                bonusActive = false;
                resetRound(true);
                initCourse();
                return;
            }

            if (screenId == 65537) {
                exitRequested = true;
                return;
            }

            if (screenId == 65538) {
                heroHp = -1;
                stateTimer = -1;

                if (!saveLoaded) {
                    syncSaveRecord(true);
                }

                setState(2);
                requestSound(2);
                return;
            }

            if (screenId == 65539) {
                autoScroll = false;
                hasShield = false;
                aiMode = 0;
                turn = 0;
                gameOver = false;
                resetGame();
                syncSaveRecord(true);
                resetKeys(0);
            }

            // 65539 also falls through to here, so a confirmed reset still pops back to the
            // previous state.
            if (screenId == 65562) {
                screenId = 262162;
                dispatchAction(315);
            } else if (screenId == 65561) {
                screenId = 29;
                syncSaveRecord(false);
                dispatchAction(315);
            } else {
                popMenu();
            }
        }

        if (actionId == 92) {
            if (screenId == 65561) {
                if (autoScroll) {
                    autoScroll = false;
                    clearOptions();
                    syncSaveRecord(true);
                    aiMode = 0;
                    combo = 0;
                    openMenu(29, 1);
                }
            } else if (screenId == 65562) {
                if (hasShield) {
                    aiMode = 0;
                    hasShield = false;
                    openMenu(6, 1);
                }
            } else {
                popMenu();
            }
        }

        if (actionId == 82) {
            screenLocked = true;

            if (gameSpeed == 16) {
                queueTail = 0;

                if (posY == 0) {
                }

                requestSound(1);
            }

            setState(6);
            resetKeys(0);
            redrawHud = true;
            hudVisible = false;
            redrawWorld = true;
        }

        if (actionId == 11) {
            pushMenu();
            openMenu(65538, 2);
        }

        if (actionId == 83) {
            pushMenu();
            openMenu(65540, 2);
        }

        // Restores the snapshot written by saveState using the same slot numbers. Slots 8 to 10
        // are not touched.
        if (actionId == 22) {
            reset(heroSlots[(0)]);

            holeIndex[0] = heroSlots[1];
            holeIndex[1] = heroSlots[2];
            posY = heroSlots[3];
            posZ = heroSlots[4];
            angle = heroSlots[5];
            combo = heroSlots[6];
            targetX = heroSlots[7];
            speed = heroSlots[11];
            targetY = heroSlots[12];
            updateMask();
            setState(4);
            delta = randomRange(151, 158);
        }

        // Actions 251 to 256 select row 0 with column actionId-251, so 253 is column 2. The stage
        // loads only when isUnlockBitClear returns false.
        if (actionId >= 251 && actionId <= 280) {
            int row = 0;
            int base;

            if (actionId <= 256) {
                base = 251;
            } else if (actionId <= 268) {
                row = 1;
                base = 263;
            } else {
                row = 2;
                base = 275;
            }

            int column;
            if (!isUnlockBitClear(row, column = actionId - base)) {
                loadStage(row, column);
                lastSlot = row;
                setState(4);
            }
        }
    }

    /**
     * Mode 5 computes rankings before showing screen 23; other modes show screen 24.
     */
    private static void returnToMenu() {
        int operation;
        if (posX == 5) {
            computeRankings();
            operation = 23;
        } else {
            operation = 24;
        }
        openMenu(operation, 0);
        setState(16);
    }

    private static void saveState() {
        // The slot layout must match the restore in action 22.
        heroSlots[(0)] = posX;
        heroSlots[1] = holeIndex[(0)];
        heroSlots[2] = holeIndex[1];
        heroSlots[3] = posY;
        heroSlots[4] = posZ;
        heroSlots[5] = angle;
        heroSlots[6] = combo;
        heroSlots[7] = targetX;
        heroSlots[11] = speed;
        heroSlots[12] = targetY;

        // checksum is re-rolled here and again on restore.
        delta = randomRange(151, 158);
    }

    private static void setupLevel() {
        if (posX == 1) {
            // Mode 1 uses a single hole numbered posZ+1, so start and end are equal.
            combo = posZ + 1;
            targetX = posX == 1 ? combo : (int) profileData[posZ + 6];
        } else if (posZ == 2) {
            combo = randomRange(1, 6);
            targetX = randomRange(13, 18);
        } else if (posZ == 4) {
            // The first cell of tile type 3 becomes the start and the last one becomes the end,
            // both 1-based. If none is found, both keep their old values.
            int found = 0;
            for (int i = 0; i < 18; ++i) {
                if (lookupTileByte(i) == 3) {
                    if (found++ == 0) {
                        combo = i + 1;
                    } else {
                        targetX = i + 1;
                    }
                }
            }
        } else if (posZ >= 6) {
            if (posZ == 6) {
                combo = 1;
                targetX = 9;
            } else if (posZ == 7) {
                combo = 10;
                targetX = 18;
            } else {
                // Beyond 7 there is a single hole numbered posZ-7; for example posZ 10 gives
                // hole 3.
                targetX = combo = posZ - 6 - 1;
            }
        } else {
            // A negative saved start in heroSlots[6] is kept. The end comes from profileData[posZ
            // + 6], since mode is never 1 in this branch.
            combo = heroSlots[(6)] < 0 ? heroSlots[(6)] : (int) profileData[posZ];

            targetX = posX == 1 ? combo : (int) profileData[posZ + 6];
        }

        updateMask();
    }

    private static void updateMask() {
        // Mode 5 keeps the previous bitmask.
        if (posX == 5) {
            return;
        }

        medalCount = 0;

        if (posZ == 4) {
            for (int i = 0; i < 18; ++i) {
                if (lookupTileByte(i) == 3) {
                    // Holes are 1-based, so cell i sets bit i+1; with 18 cells the highest bit is
                    // 18.
                    medalCount |= 1 << i + 1;
                }
            }
        } else if (posZ != 2) {
            // Sets bits combo through targetX inclusive. Example: 3 and 5 give 63 & ~7 =
            // 56, which is bits 3 to 5.
            medalCount = (1 << targetX + 1) - 1 & ~((1 << combo) - 1);
        }

        // The start hole is always set; for posZ 2 that and the occupied cells are the only
        // bits.
        medalCount |= 1 << combo;

        // Any cell whose state isn't 127 is also marked.
        for (int i = 0; i < 18; ++i) {
            if (levelStars[i] != 127) {
                medalCount |= 1 << i + 1;
            }
        }
    }

    private static void clearSlots() {
        int length = stageScores.length;

        for (int i = 0; i < length; ++i) {
            stageScores[i] = 0;
        }
    }

    private static void clearOptions() {
        int length = cornerValues.length;

        for (int i = 0; i < length; ++i) {
            cornerValues[i] = 0;
        }
    }

    private static void resetGame() {
        projCount = 0;
        power = 0;
        // The value 3 marks bits 0 and 1, which are row 0 columns 0 and 1 in the layout action 12
        // reads.
        coins = 3;
        heroState = 1;
        heroAnim = 0;
        heroSpeed = 1;
        extraCount = 0;
        heroDir = 0;
        autoPlay2 = true;
        shots = 0;
        meshReady = false;
        hasContinue = false;
        combo = 0;
    }

    private static void paintBackground() {
        graphics.setColor(1330332);
        graphics.fillRect(0, 0, 128, 160);

        // Entry 0 of the block is a layout tag; the value 8 adds a band over y 40 to 120 of the
        // 128×160 screen.
        if ((screenData[screenIndex[screenId & 255] & 255] & '\uffff') == 8) {
            graphics.setColor(532552);
            graphics.fillRect(0, 40, 128, 80);
        }
    }

    private static void paintMenu() {
        if (backgroundSprite != null) {
            backgroundSprite.drawFrame(graphics, 0, 0, 80);
        }
    }

    // Lays out a message box vertically centred on the 160-pixel screen.
    private static void showMessage(String header, String message, int icons, int timer) {
        playerName = header;
        courseName = message;
        nameLength = icons;
        levelStarted = true;
        damage = timer;
        score = 0;

        bonus2Chance = 10;

        if (courseName != null) {
            // A newline after position 0 gives two 9-pixel message lines, otherwise one. Then 2
            // pixels are added inside and 8 below.
            nameCursor = courseName.indexOf(10) > 0 ? 18 : 9;
            nameCursor += 2;
            bonus2Chance += nameCursor + 8;
        }

        scoreTable = font.wrapText(playerName, 124);
        // scoreTable[0] is used as the header line count, at 9 pixels each. Example: a one-line
        // message and two header lines give 10+11+8+20 = 49, so highScore is (160-49)>>1 = 55.
        bonus2Chance += scoreTable[0] * 9 + 2;

        if (bonus2Chance < 20) {
            bonus2Chance = 20;
        }

        if ((nameLength & 131072) != 0) {
            // Icon flag 131072 also raises the minimum height to 32.
            score = 80;

            if (bonus2Chance < 32) {
                bonus2Chance = 32;
            }
        }

        if ((nameLength & 262144) != 0) {
            score = -12;
        }

        // The subtraction binds before the shift, so this centres the box vertically.
        highScore = 160 - bonus2Chance >> 1;
    }

    // === Fields (static) ===

    private static void drawBanner() {
        if (GameCanvas.state == 6) {
            // In mode 6 the banner stays up while damage counts down and no key in mask 16416
            // is held on keyStates[2]. States 8, 13 and 15 keep it up regardless. The timer is
            // tested before it is decremented, so a value of 3 allows three more frames.
            levelStarted = levelStarted && (damage-- > 0 && (keyStates[2] & 16416) == 0 || gameSpeed == 8 || gameSpeed == 15 || gameSpeed == 13);
        }
        if (!levelStarted) {
            return;
        }
        // The slide moves 8 pixels per frame. An offset starting above 8 ends between 1 and 8,
        // never at zero.
        if (score > 8) {
            score -= 8;
        }
        graphics.setColor(1732356);
        graphics.fillRect(0, highScore, 128, bonus2Chance);
        graphics.setColor(16777215);
        graphics.drawLine(0, highScore, 128, highScore);
        graphics.drawLine(0, highScore + bonus2Chance, 128, highScore + bonus2Chance);
        // Bit 16 of nameLength draws sprites[8] above the bar. Bit 18 draws sprites[2] with the
        // low 16 bits as its second argument.
        if ((nameLength & 65536) != 0) {
            sprites[8].drawFrame(graphics, 0, 64, highScore - 3);
        }
        if ((nameLength & 262144) != 0) {
            sprites[2].drawFrame(graphics, nameLength & '\uffff', 124, 80);
        }
        graphics.setColor(16023808);
        int zero = 0;
        // The shared font's spacing is forced to 4 here and restored at the end. Any return added
        // after this point must still reach the restore.
        int savedSpacing = font.spacing;
        font.spacing = 4;
        int textY = 80;
        int textFlags = 3;
        if (courseName != null) {
            int msgY = highScore + 5;
            graphics.fillRect(0, msgY, 128, nameCursor);
            font.drawWrapped(graphics, courseName, 64, msgY + 2, 17);
            textY = msgY + (nameCursor + 8 + 2);
            textFlags = 17;
        }
        Sprite fnt;
        Graphics gfx;
        String headerStr;
        short[] enemies;
        int textX;
        // The header moves 5 pixels left when currentSlot exceeds the current hole's stored value
        // by 9 or more and the round is not finished. lookupTileByte counts from 0, while
        // combo counts from 1.
        if (currentSlot - lookupTileByte(combo - 1) >= 9 && !finished) {
            fnt = font;
            gfx = graphics;
            headerStr = playerName;
            enemies = scoreTable;
            textX = 59 + ((gameSpeed == 13 || gameSpeed == 8) ? 0 : score);
        } else {
            fnt = font;
            gfx = graphics;
            headerStr = playerName;
            enemies = scoreTable;
            textX = 64 + ((gameSpeed == 13 || gameSpeed == 8) ? 0 : score);
        }
        fnt.drawWrappedText(gfx, headerStr, enemies, textX, textY, 0, -1, textFlags);
        if (advanceAnim && startDir == 5) {
            try {
                Thread.sleep((long)0);
            }
            catch (Exception ignored) {
            }
            advanceAnim = false;
        }
        font.spacing = savedSpacing;
    }

    private static void drawScorePage() {
        clearScreen();
        int zero = 0;
        int top = drawHeader(32);
        top += 20;
        top += 0;
        heroVisible = true;
        // From hole 10 on, both tables switch to the back nine.
        if (combo > 9) {
            heroVisible = false;
        }
        drawScoreTable(top, true, heroVisible);
        top += 35;
        drawScoreTable(top, false, heroVisible);
    }

    private static void clearScreen() {
        graphics.setClip(0, 0, 128, 160);
        // MIDP setColor(int) uses only the low 24 bits, so this fills black. Rows 0 to 10 are left
        // untouched.
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 11, 128, 149);
    }

    private static int drawHeader(int startY) {
        graphics.setColor(26864);
        // notCurrent is 0 only in state 7 with combo equal to targetX. Only then are the
        // stored message and helpText shown unchanged.
        int notCurrent = (combo != targetX || gameSpeed != 7) ? 1 : 0;
        String title = message;
        if (notCurrent != 0) {
            title = getText(45 + posY);
        }
        if (title == null) {
            title = getText(147);
        }
        font.drawString(graphics, title, 64, startY, 17);
        int lineY = startY + (1 + font.getHeight() - 3);
        String detail;
        if ((detail = helpText) == null) {
            detail = "";
        }
        if (notCurrent != 0) {
            StringBuffer sb;
            int wordId;
            if (isEmptySlot(1)) {
                sb = new StringBuffer().append(getText(232)).append(" 1 ").append(getText(300)).append(" ");
                wordId = 232;
            } else {
                sb = new StringBuffer().append(getText(232)).append(" 1 ").append(getText(300)).append(" ");
                // The top 4 bits of holeIndex[1] are masked off before it is used as an offset
                // from text 34.
                wordId = (holeIndex[1] & 268435455) + 34;
            }
            detail = sb.append(getText(wordId)).toString();
        }
        font.drawString(graphics, detail, 64, lineY + 3, 17);
        int endY = lineY + (1 + font.getHeight());
        if (notCurrent != 0) {
            endY += 3;
            font.drawString(graphics, new StringBuffer().append(getText(150)).append(" ").append(combo).append("  ").append(getText(231)).append(" ").append(lookupTileByte(combo - 1)).toString(), 2, endY, 20);
        }
        return endY;
    }

    private static int drawScoreBox(int x, int y, int totalWidth, int rowHeight, int labelWidth, int columns, int fillColor, int emptyColor, int rowBase, boolean highlight) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, labelWidth, rowHeight);
        graphics.setColor(0);
        graphics.drawLine(labelWidth - 1, y, labelWidth - 1, y + 10);
        // The width left after the label is split among columns - 1 cells, with a 1-pixel gap
        // after each. With width 128, label 39 and 6 columns, each cell is (128 - 39 - 3) / 5 =
        // 17. columns must be at least 2.
        int cellWidth = (totalWidth - labelWidth - 3) / (columns - 1);
        int cursorX = labelWidth;
        for (int c = 0; c < columns - 1; c++) {
            graphics.setColor(emptyColor);
            // Cells are recoloured only when the low byte of screenId is 24. Otherwise every
            // cell uses emptyColor.
            if ((screenId & 255) == 24) {
                Graphics gfx;
                int color;
                // The last cell on the second page (rowBase 6 or 15) is the total column. It is
                // greyed when no hole bit in its range is set. Shift binds looser than +, so the
                // mask is built from rowBase + 4 and rowBase - 5: bits 1 to 9 for rowBase 6, bits
                // 10 to 18 for rowBase 15.
                if (c == columns - 2 && (rowBase == 6 || rowBase == 15)) {
                    if ((medalCount & ((1 << rowBase + 3 + 1) - 1 & ~((1 << rowBase - 5) - 1))) == 0) {
                        gfx = graphics;
                        color = 6052956;
                        gfx.setColor(color);
                    }
                } else if (rowBase + c == combo) {
                    if (highlight) {
                        gfx = graphics;
                        color = 12867074;
                    } else {
                        gfx = graphics;
                        color = 16023808;
                    }
                    gfx.setColor(color);
                } else if ((medalCount & 1 << rowBase + c) == 0) {
                    gfx = graphics;
                    color = 6052956;
                    gfx.setColor(color);
                }
            }
            graphics.fillRect(cursorX, y, cellWidth, rowHeight);
            cursorX += cellWidth + 1;
        }
        return cellWidth;
    }

    private static void drawScoreTable(int startY, boolean firstPage, boolean showAll) {
        // The first page shows holes 1 to 5, the second holes 6 to 9 plus a total column.
        // rowOffset adds 9 for the back nine. The rowBase passed on is the 1-based first hole
        // shown.
        int rowOffset = showAll ? 0 : 9;
        int colOffset = firstPage ? 0 : 5;
        int rowCount = firstPage ? 5 : 4;
        int cellW = 0;
        for (int c = 0; c < 3; c++) {
            cellW = drawScoreBox(0, startY + c * 10, 128, 9, 39, 6, 45288, 26864, rowOffset + colOffset + 1, c == 0);
        }
        for (int c = 0; c < 3; c++) {
            Sprite fnt;
            Graphics gfx;
            int textId;
            int sub;
            int idx;
            if (isEmptySlot(1)) {
                if (c == 2) {
                    fnt = font;
                    gfx = graphics;
                    idx = 161;
                } else if (c != 0) {
                    fnt = font;
                    gfx = graphics;
                    idx = 159 + (aiMode == 3 ? 1 : 4);
                } else {
                    fnt = font;
                    gfx = graphics;
                    textId = 159;
                    sub = c;
                    idx = textId + sub;
                }
            } else if (c != 2) {
                if (c != 0) {
                    fnt = font;
                    gfx = graphics;
                    idx = 159 + (aiMode == 3 ? 1 : 4);
                } else {
                    fnt = font;
                    gfx = graphics;
                    textId = 159;
                    sub = c;
                    idx = textId + sub;
                }
            } else {
                fnt = font;
                gfx = graphics;
                textId = holeIndex[1] & 268435455;
                sub = 34;
                idx = textId + sub;
            }
            fnt.drawString(gfx, getText(idx), 19, 0 + startY + c * 10 + 4, 3);
        }
        byte[] scores = null;
        int rowIdx = 0;
        int headY = startY + 4;
        for (int r = 0; r < rowCount; r++) {
            // Cells are centred: label width 39, plus the preceding cells, half a cell, and one
            // gap pixel per preceding cell. With cellW 17, column 2 sits at 39 + 34 + 8 + 2 = 83.
            int cellX = 39 + r * cellW + cellW / 2 + r;
            int cellY = 0 + headY;
            String s = new StringBuffer().append("").append(r + 1 + rowOffset + colOffset).toString();
            font.drawString(graphics, s, cellX, cellY, 3);
        }
        for (int r = 0; r < 2; r++) {
            scores = r == 0 ? levelStars : levelFlags;
            int rowY = startY + (1 + r) * 10 + 4;
            int idx = rowOffset + colOffset;
            int col = 0;
            while (col < rowCount) {
                byte value;
                String text;
                String textAlt;
                int cx;
                // 127 marks a hole that has not been played yet
                if ((value = scores[idx]) == 127) {
                    // An unplayed hole shows "..." only when it is the current hole. Other
                    // unplayed cells stay blank.
                    if (idx == combo - 1) {
                        text = "...";
                        textAlt = text;
                        cx = 39 + col * cellW + cellW / 2 + col;
                        font.drawString(graphics, textAlt, cx, 0 + rowY, 3);
                    }
                } else {
                    textAlt = new StringBuffer().append("").append(value).toString();
                    // With ammo 0, a zero is shown as "-". Otherwise positive values get a leading
                    // '+'.
                    if (angle == 0) {
                        if (value == 0) {
                            text = "-";
                            textAlt = text;
                        }
                    } else if (value > 0) {
                        text = new StringBuffer().append('+').append(textAlt).toString();
                        textAlt = text;
                    }
                    cx = 39 + col * cellW + cellW / 2 + col;
                    font.drawString(graphics, textAlt, cx, 0 + rowY, 3);
                }
                col++;
                idx++;
            }
            if (!firstPage) {
                int total = 0;
                // The total covers all 18 entries of both nines and skips the 127 marker.
                for (int k = 0; k < 18; k++) {
                    byte value;
                    if ((value = scores[k]) != 127) {
                        total += value;
                    }
                }
                // rowCount is 4 here, so adding it matches the one-pixel gaps of the four cells
                // before the total.
                int cx = 39 + 4 * cellW + cellW / 2 + rowCount;
                int cy = 0 + rowY;
                String s = new StringBuffer().append("").append(total).toString();
                font.drawString(graphics, s, cx, cy, 3);
            }
        }
        if (!firstPage) {
            int cx = 39 + 4 * cellW + cellW / 2 + rowCount;
            int cy = 0 + (startY + 4);
            String s = getText(168).substring(0, 3);
            font.drawString(graphics, s, cx, cy, 3);
        }
    }

    private static void computeRankings() {
        for (int r = 0; r < 8; r++) {
            String[] lbl;
            int idx;
            int textId;
            // Rows 0 to 2 take texts 42 to 44, and rows 3 to 7 take texts 37 to 41.
            if (r < 3) {
                lbl = labels;
                idx = r;
                textId = 43;
            } else {
                lbl = labels;
                idx = r;
                textId = 35;
            }
            lbl[idx] = getText(textId + r - 1);
            saveFlags[r] = 0;
            saveSlots[r] = 0;
        }
        // Row 0 is the player. A nonzero aiMode replaces its label with text 28 + aiMode.
        labels[0] = new StringBuffer().append(getText(232)).append(" 1").toString();
        if (aiMode != 0) {
            labels[0] = getText(27 + aiMode + 1);
        }
        String swap = labels[7];
        labels[7] = labels[2];
        labels[2] = swap;
        // saveFlags gets the sum, over played holes, of the entry's value minus the hole's stored
        // value. saveSlots gets the raw sum. Both are kept in bytes.
        for (int r = 0; r < 8; r++) {
            for (int k = 0; k < 18; k++) {
                if (recordFlags[r][k] != 127) {
                    saveFlags[r] += recordFlags[r][k] - lookupTileByte(k);
                    saveSlots[r] += recordFlags[r][k];
                }
            }
        }
        for (int r = 0; r < 8; r++) {
            order[r] = (byte)r;
        }
        // Eight passes of adjacent swaps sort order ascending by saveFlags. The strict > keeps
        // tied entries in index order.
        for (int r = 0; r < 8; r++) {
            for (int k = 0; k < 7; k++) {
                if (saveFlags[order[k]] > saveFlags[order[k + 1]]) {
                    byte tmp = order[k];
                    order[k] = order[k + 1];
                    order[k + 1] = tmp;
                }
            }
        }
        menuHints = new String[8];
        menuHints[0] = "1st";
        // Tied neighbours share a rank, and the next distinct value skips ahead by the number of
        // ties. Values 2, 2, 5 give 1st, 1st, 3rd. Three equal values followed by a higher one
        // give 1st, 1st, 1st, 4th.
        int rank = 1;
        int ties = 0;
        for (int r = 1; r < 8; r++) {
            if (saveFlags[order[r]] == saveFlags[order[r - 1]]) {
                String[] hints = menuHints;
                int prev = r - 1;
                StringBuffer sb;
                String suffix;
                if (rank == 2) {
                    sb = new StringBuffer().append(rank);
                    suffix = "nd";
                } else if (rank == 3) {
                    sb = new StringBuffer().append(rank);
                    suffix = "rd";
                } else if (rank == 1) {
                    sb = new StringBuffer().append(rank);
                    suffix = "st";
                } else {
                    sb = new StringBuffer().append(rank);
                    suffix = "th";
                }
                hints[prev] = sb.append(suffix).toString();
                String[] hints2 = menuHints;
                int cur = r;
                StringBuffer sb2;
                String suffix2;
                if (rank == 2) {
                    sb2 = new StringBuffer().append(rank);
                    suffix2 = "nd";
                } else if (rank == 3) {
                    sb2 = new StringBuffer().append(rank);
                    suffix2 = "rd";
                } else if (rank == 1) {
                    sb2 = new StringBuffer().append(rank);
                    suffix2 = "st";
                } else {
                    sb2 = new StringBuffer().append(rank);
                    suffix2 = "th";
                }
                hints2[cur] = sb2.append(suffix2).toString();
                ties++;
            } else {
                rank++;
                if (ties != 0) {
                    rank += ties;
                    ties = 0;
                }
                String[] hints;
                int pos;
                String text;
                if (rank == 1) {
                    hints = menuHints;
                    pos = r;
                    text = "1st";
                } else if (rank == 2) {
                    hints = menuHints;
                    pos = r;
                    text = "2nd";
                } else if (rank == 3) {
                    hints = menuHints;
                    pos = r;
                    text = "3rd";
                } else {
                    hints = menuHints;
                    pos = r;
                    text = new StringBuffer().append(rank).append("th").toString();
                }
                hints[pos] = text;
            }
        }
    }

    private static void drawLeaderboard() {
        clearScreen();
        int y = 31;
        if (combo != targetX || gameSpeed != 7) {
            font.drawString(graphics, getText(45 + posY), 2, y + 2, 20);
            y += 10;
        } else {
            y = drawHeader(y);
        }
        y += 0;
        int colW = 0;
        int colX = 11;
        for (int r = 0; r < 9; r++) {
            int x;
            int w;
            int h;
            int rx;
            int ry;
            int ctr;
            int fillC;
            int emptyC;
            // Row 0 is the heading. Row r shows entry order[r - 1], highlighted when that entry is
            // the player (index 0).
            if (r > 0 && order[0 + r - 1] == 0) {
                x = 0;
                w = y + r * 10;
                h = 128;
                rx = colX;
                ry = 53;
                ctr = 5;
                fillC = 12867074;
                emptyC = 16023808;
            } else {
                x = 0;
                w = y + r * 10;
                h = 128;
                rx = colX;
                ry = 53;
                ctr = 5;
                fillC = 45288;
                emptyC = 26864;
            }
            // The arguments land as y = w, width 128, row height colX (11 for the heading, 9 after
            // it), label width 53 and 5 columns. That gives cells of (128 - 53 - 3) / 4 = 18.
            colW = drawScoreBox(x, w, h, rx, ry, ctr, fillC, emptyC, 0, false);
            if (r == 0) {
                // The heading row is 11 pixels tall, so later rows move down 2 to keep a 1-pixel
                // gap.
                y += 2;
                colX -= 2;
            }
        }
        y += 4;
        font.drawString(graphics, getText(164), 26, y, 3);
        int cx = 53;
        font.drawString(graphics, getText(165).substring(0, 3), cx + colW / 2, y, 3);
        font.drawString(graphics, getText(166).substring(0, 3), cx + colW + colW / 2 + 1, y, 3);
        font.drawString(graphics, getText(167).substring(0, 3), cx + 2 * colW + colW / 2 + 2, y, 3);
        font.drawString(graphics, getText(168).substring(0, 3), cx + 3 * colW + colW / 2 + 3, y, 3);
        for (int r = 0; r < 8; r++) {
            byte idx;
            // The player's relative score shows as "..." except in state 7.
            String shown = (idx = order[0 + r]) == 0 && gameSpeed != 7 ? "..." : String.valueOf(saveFlags[idx]);
            y += 10;
            font.drawString(graphics, labels[idx], 26, y, 3);
            font.drawString(graphics, menuHints[0 + r], cx + colW / 2, y, 3);
            font.drawString(graphics, shown, cx + colW + colW / 2 + 1, y, 3);
            font.drawString(graphics, String.valueOf(recordCount[idx]), cx + 2 * colW + colW / 2 + 2, y, 3);
            font.drawString(graphics, String.valueOf(saveSlots[idx]), cx + 3 * colW + colW / 2 + 3, y, 3);
        }
    }

    private static void updateScores(boolean reset, int row) {
        // A reset marks every hole of all 8 entries as unplayed (127) and pregenerates the
        // opponents' values in recordStars.
        if (reset) {
            for (int c = 0; c < 18; c++) {
                for (int r = 0; r < 8; r++) {
                    recordFlags[r][c] = 127;
                }
            }
            // Opponent r reads a pair at index (r - 1) * 2 of the chosen table. Both values are
            // lowered by extraCount.
            byte[] table = posZ == 0 || posZ == 2 ? saveBuffer : saveBackup;
            for (int r = 1; r < 8; r++) {
                int slot = r;
                int dy = table[(slot - 1) * 2 + 1] - extraCount;
                int dx = table[(slot - 1) * 2] - extraCount;
                int span;
                if (posZ == 0) {
                    span = 3;
                } else if (posZ == 5) {
                    span = 18;
                } else {
                    span = 9;
                }
                if (posZ == 0 && posY == 0) {
                    dy = 2;
                    dx = 6;
                }
                int amount = randomRange(dy, dx);
                for (int k = 0; k < span; k++) {
                    recordStars[r][k] = lookupTileByte(k);
                }
                if (amount != 0) {
                    // spread the offset one stroke at a time over the holes, starting at a random one
                    int pos = randomInt(span);
                    do {
                        recordStars[r][pos % span] += sign(amount);
                        pos++;
                    } while ((amount -= sign(amount)) != 0);
                }
            }
            for (int r = 0; r < 8; r++) {
                // Before any hole is played, every entry's count is row - 1.
                recordCount[r] = (byte)(row - 1);
            }
        } else {
            // Outside a reset, row is the 1-based hole just finished, and the player's currentSlot
            // is stored there.
            recordFlags[0][row - 1] = currentSlot;
            recordCount[0] = (byte)combo;
        }
        for (int r = 1; r < 8; r++) {
            // Mode 2 reveals only the current hole for opponents. Other modes fill every unplayed
            // hole up to the current one.
            if (posZ == 2) {
                recordCount[r] = (byte)combo;
                recordFlags[r][combo - 1] = recordStars[r][combo - 1];
            } else {
                for (int k = 1; k <= combo; k++) {
                    if (recordFlags[r][k - 1] == 127) {
                        recordCount[r] = (byte)k;
                        recordFlags[r][k - 1] = recordStars[r][k - 1];
                    }
                }
            }
        }
        // The lengths are recounted from the played markers, then all set to the largest count.
        // Every entry therefore shows the same number of holes.
        byte maxLen = 0;
        for (int r = 0; r < 8; r++) {
            recordCount[r] = 0;
            for (int k = 0; k < 18; k++) {
                if (recordFlags[r][k] != 127) {
                    recordCount[r]++;
                }
            }
            if (recordCount[r] > maxLen) {
                maxLen = recordCount[r];
            }
        }
        for (int r = 0; r < 8; r++) {
            recordCount[r] = maxLen;
        }
    }

    /**
     * Steps the view along the path built by initCourse, 3 points per frame. keyQueue and
     * keyTimes hold the x and y of each point, and queueHead is the last index.
     */
    private static void handleInput2() {
        if (keyPending && !keyLocked) {
            centerCamera(keyQueue[queueTail], keyTimes[queueTail]);
        }
        if (queueTail < queueHead && !keyLocked) {
            queueTail += 3;
            // The first time the index reaches 24 or more, it restarts from 0 and keyPending is
            // set. Until then the view is not scrolled.
            if (queueTail < 24 && !keyPending) {
                keyPending = false;
            } else if (!keyPending) {
                keyPending = true;
                queueTail = 0;
            }
            // queueSize ends equal to queueHead, so this clamps to the end point.
            if (queueTail > queueSize) {
                queueTail = queueSize;
            }
            if ((keyStates[2] & 16416) != 0) {
                queueTail = queueHead;
                return;
            }
        } else if (!keyRepeat) {
            // Any key on keyStates[2], or reaching the end, starts the level and releases the path
            // arrays.
            if (keyStates[2] != 0 || queueTail == queueHead) {
                enterAimMode(inBounds(optionValues[0], optionValues[1]));
                centerCameraOn(optionValues);
                gameSpeed = 0;
                redrawHud = true;
                keyQueue = null;
                keyTimes = null;
                System.gc();
                return;
            }
        } else {
            // With keyRepeat set, stepping is manual. Masks 1028 and 2304 on keyStates[1] move 3
            // points forward or back, and bit 1 starts the level without releasing the arrays.
            // animating stops the automatic stepping above.
            keyLocked = true;
            centerCamera(keyQueue[queueTail], keyTimes[queueTail]);
            if ((keyStates[1] & 1028) != 0) {
                queueTail += 3;
                if (queueTail > queueHead) {
                    queueTail = queueHead;
                }
            }
            if ((keyStates[1] & 2304) != 0) {
                queueTail -= 3;
                if (queueTail < 0) {
                    queueTail = 0;
                }
            }
            if ((keyStates[1] & 1) != 0) {
                enterAimMode(inBounds(optionValues[0], optionValues[1]));
                centerCameraOn(optionValues);
                gameSpeed = 0;
                redrawHud = true;
            }
        }
    }

    /**
     * Builds the path from playerPos followed by layoutRects in reverse order. Each segment is
     * split into (distance >> 15) / 8 points. A distance of 2097152 gives 64 / 8 = 8 points.
     */
    private static void initCourse() {
        int[][] path;
        (path = new int[1 + layoutRects.length][3])[0] = playerPos;
        for (int r = 1; r <= layoutRects.length; r++) {
            path[r] = layoutRects[layoutRects.length - r];
        }
        keyPending = false;
        queueHead = 0;
        for (int r = 0; r < path.length - 1; r++) {
            queueHead += (distanceBetween(path[r], path[r + 1]) >> 15) / 8;
        }
        // The old arrays are dropped and collected first, so they can be reclaimed before the new
        // ones are allocated.
        keyQueue = null;
        keyTimes = null;
        System.gc();
        // One extra slot holds the final point, written after the loop.
        keyQueue = new int[queueHead + 1];
        keyTimes = new int[queueHead + 1];
        keyQueue[0] = path[0][0];
        keyTimes[0] = path[0][1];
        int fill = 0;
        // interpolate intermediate points along each path segment
        for (int s = 0; s < path.length - 1; s++) {
            int steps;
            // Segments shorter than one step are skipped. stepX and stepY are truncated by integer
            // division, so the last interpolated point of a segment can fall short. The next
            // segment still restarts from its exact start point.
            if ((steps = (distanceBetween(path[s], path[s + 1]) >> 15) / 8) != 0) {
                int stepX = (path[s + 1][0] - path[s][0]) / steps;
                int stepY = (path[s + 1][1] - path[s][1]) / steps;
                keyQueue[fill] = path[s][0];
                keyTimes[fill] = path[s][1];
                for (int k = 1 + fill; k < steps + fill; k++) {
                    keyQueue[k] = keyQueue[k - 1] + stepX;
                    keyTimes[k] = keyTimes[k - 1] + stepY;
                }
                fill += steps;
            }
        }
        keyQueue[queueHead] = path[path.length - 1][0];
        keyTimes[queueHead] = path[path.length - 1][1];
        queueSize = fill;
        queueTail = 0;
        gameSpeed = 16;
        enterAimMode(false);
        centerCameraOn(playerPos);
        resetKeys(0);
        redrawHud = true;
        if (posY == 0) {}
        requestSound(1);
    }

    static private void drawMarkers(boolean apuntar) {
        // Cleared on every call, so it stays false when the method returns early.
        scrolling = false;

        if (!loadDone)
            return;

        if (gameSpeed == 16 || gameSpeed == 4) {
            loadDone = false;
            return;
        }

        graphics.drawImage(icon, loadTimer, 78, 10);

        // Anchor 10 is RIGHT|VCENTER, so loadTimer is the image's right edge and 78 is its vertical
        // centre. The "- loadStep" and "- (loadTotal >> 1)" terms below bring each point back
        // to the top-left plus margin.
        final int cx = loadTimer + loadSpeed;
        final int cy = 78 + loadSpeed;

        sprites[2].drawFrame(graphics, 48, loadX + cx - loadStep, loadY + cy - (loadTotal >> 1));

        // player tower
        final int px = ((fixedDiv(loadHeight, medalX[0] >> 1) * 11) / 16 >> 16) + cx - (loadStep);
        final int py = ((fixedDiv(loadHeight, medalX[1] >> 1) * 11) / 16 >> 16) + cy - (loadTotal >> 1);

        // enemy tower
        final int ex = ((fixedDiv(loadHeight, optionValues[0] >> 1) * 11) / 16 >> 16) + cx - (loadStep);
        final int ey = ((fixedDiv(loadHeight, optionValues[1] >> 1) * 11) / 16 >> 16) + cy - (loadTotal >> 1);

        graphics.setColor(0xff0000);

        // dibuja pistas
        if (!apuntar) {
            graphics.setColor(0xffffff);
            // Within 5 px of the image's bottom edge, the target is drawn 3 px higher and
            // scrolling is set.
            if (ey > cy + loadTotal / 2 - 5) {

                scrolling = true;

                graphics.drawRect(ex - 2, ey - 5, 4, 4);

            } else {
                graphics.drawRect(ex - 2, ey - 2, 4, 4);
            }

            graphics.setColor(0xff7200);
        } else {
            // dragging crosshair
            if (ey > cy + loadTotal / 2 - 5) {

                scrolling = true;

                graphics.drawLine(ex - 2, ey - 2 - 3, ex + 2, ey + 2 - 3);
                graphics.drawLine(ex - 2, ey + 2 - 3, ex + 2, ey - 2 - 3);


            } else {

                graphics.drawLine(ex - 2, ey - 2, ex + 2, ey + 2);
                graphics.drawLine(ex - 2, ey + 2, ex + 2, ey - 2);
            }


        }


        if (ey > cy + loadTotal / 2 - 5) {

            scrolling = true;

            graphics.drawLine(px, py, ex, ey - 3);
        }
        else
            graphics.drawLine(px, py, ex, ey);

    }

    static private void buildMapImage() {
        System.gc();

        // grow the cell size until the minimap is large enough
        loadWidth = 1;
        // Starts at loadWidth 2 and stops once the height reaches 50 or both sides reach 35.
        // Example: a 64x64 map at loadWidth 2 gives (32*2)*11/16 = 44 rows and 45 columns, so the
        // loop ends there.
        do {
            loadWidth++;
            loadTotal = (boundsTop >> 1) * loadWidth;
            loadTotal = (loadTotal * 11) / 16;
            loadStep = (boundsLeft >> 1) * loadWidth;
            loadStep = ((loadStep * 11) / 16) + 1;
        } while (loadTotal < 50 &&
                !((loadTotal >= 35) && (loadStep >= 35)));

        loadHeight = fixedDiv(loadWidth << 16, 1048576);

        final byte[] sheetH = new byte[loadStep * loadTotal];

        for (int y = 0; y < loadTotal; y++) {
            for (int x = 0; x < loadStep; x++) {
                // This maps a minimap pixel back to map coordinates, and *16/11 undoes the 11/16
                // shrink. With loadWidth 2, x=10 gives 160, then 232.
                final int x0 = (x + 0) * 16 / loadWidth << 1;
                final int y0 = (y + 0) * 16 / loadWidth << 1;

                int e1 = getTerrainType((x0 * 16) / 11, (y0 * 16) / 11);

                if (e1 == 5)
                    e1 = 0;

                sheetH[x + (y * loadStep)] = (byte) e1;
            }
        }

        int imgW = (loadSpeed * 2) + loadStep;
        int imgH = (loadSpeed * 2) + loadTotal;

        final int[] buf = new int[imgW * imgH];
        final int L = buf.length;
        // Opaque black, which is what the margin shows because createRGBImage is called with alpha
        // processing.
        for (int i = 0; i < L; i++)
            buf[i] = 0xFF000000;

        int idx;
        for (int y = 0; y < loadTotal; y++) {
            for (int x = 0; x < loadStep; x++) {
                final int z = sheetH[x + (y * loadStep)];
                // The last row and column compare against themselves, so no index goes past the
                // sheet.
                final int o = sheetH[x + (((y == loadTotal - 1) ? y : y + 1) * loadStep)];
                final int u = sheetH[(((x == loadStep - 1) ? x : x + 1) + (y * loadStep))];

                // odd palette entries mark cells on a terrain border
                int b;
                // Type 4 checks all four neighbours. Other types only check the cells below and to
                // the right.
                if (z != 4) {
                    if ((z != o) || (z != u))
                        b = (z * 2) + 1;
                    else
                        b = z * 2;
                } else {
                    final int t = sheetH[x + (((y == 0) ? y : y - 1) * loadStep)];
                    final int l = sheetH[(((x == 0) ? x : x - 1) + (y * loadStep))];

                    if ((z != t) || (z != o) || (z != l) || (z != u))
                        b = (z * 2) + 1;
                    else
                        b = z * 2;
                }

                idx = (x + loadSpeed) + ((y + loadSpeed) * imgW);
                // The palette needs an even and an odd entry for every terrain type.
                buf[idx] = themeColors[b];
            }
        }

        // From here on, both sizes include the margins, and drawMarkers relies on that.
        loadStep = imgW;
        loadTotal = imgH;

        icon = Image.createRGBImage(buf, loadStep, loadTotal, true);
        System.gc();

        loadX = fixedDiv(loadHeight, cameraPos[0] >> 1) >> 16;
        loadX = (loadX * 11) / 16;

        loadY = fixedDiv(loadHeight, cameraPos[1] >> 1) >> 16;
        loadY = (loadY * 11) / 16;

        loadDone = false;


        if (firstRun) {
            loadFailed = true;
            firstRun = false;
        }


    }

    /**
     * State-4 hole loader, one step per frame (step = stateTimer); ends in state 7. Carried over
     * from GolfGameLogic.handleEvent with setupStage, buildTileMap and renderMap. Hole k of course
     * c (k from 1) is pack entry c * 18 + k - 1, course 2 through /d1 #33 (dataBytes); pack
     * "/h" + index / 9 holds six entries per hole from (index % 9) * 6: tile map, header, height
     * grid, zoom tile map, tile-map flips, zoom-map flips. "/m" holds the tileset, the 16x16 terrain
     * masks and one attribute byte per tile. The masks go to pathPoints (16 rows of 16 bits per
     * tile, bit 15 leftmost) and the attributes to objectStates.
     */
    private static void updateLoading(int step) {
        switch (step) {
            case 0:
                pauseSound();
                startSet = false;
                levelData = objectTypes = objectCols = objectRows = objectStates = null;
                pathPoints = null;
                effectSprite = null;
                menuTexts = null;
                menuItems = null;
                demoMoves = null;
                createBuffer();
                System.gc();
                return;
            case 1: {
                syncSaveRecord(true);
                int hole = posY == 2 ? dataBytes[combo - 1] : posY * 18 + combo - 1;
                loadResourceFile("/h" + hole / 9);
                int base = hole % 9 * 6;
                levelData = getResource(base);
                byte[] head = getResource(base + 1);
                byte[] heights = getResource(base + 2);
                objectTypes = getResource(base + 3);
                objectCols = getResource(base + 4);
                objectRows = getResource(base + 5);
                clearResources();
                // Both tile maps end in a 3-byte trailer: width and height in tiles, then a spare
                // byte. The map view scrolls over all but 12 tiles each way.
                boundsLeft = levelData[levelData.length - 3] & 255;
                boundsTop = levelData[levelData.length - 2] & 255;
                boundsBottom = objectTypes[objectTypes.length - 3] & 255;
                boundsWidth = objectTypes[objectTypes.length - 2] & 255;
                viewDx = boundsLeft - 12;
                viewDy = boundsTop - 12;
                goalX = boundsLeft * 16 << 16;
                goalY = boundsTop * 16 << 16;
                // Header, little-endian shorts at screen scale: hole x, y; tee x, y; zoom origin
                // x, y; height-grid origin x, y; then bytes grid columns, grid rows and the
                // waypoint count, the waypoints (x, y), and path nodes that nothing reads.
                cameraPos = new int[] {holeValue(head, 0, true), holeValue(head, 2, true), 0};
                playerPos = new int[] {holeValue(head, 4, true), holeValue(head, 6, true), 0};
                selectedHole = holeValue(head, 8, true);
                selectedCourse = holeValue(head, 10, true);
                menuIndex = holeValue(head, 12, false);
                menuCount = holeValue(head, 14, false);
                menuTop = head[16];
                menuScroll = head[17];
                layoutRects = new int[head[18] & 255][];
                for (int i = 0; i < layoutRects.length; i++) {
                    layoutRects[i] = new int[] {holeValue(head, 19 + 4 * i, true), holeValue(head, 21 + 4 * i, true), 0};
                }
                // Waypoint 0 is always the hole.
                copyVector(layoutRects[0], cameraPos);
                // One height per 8-pixel cell, stored as 255 - height; cells past the data stay 0.
                menuTexts = new short[menuTop * menuScroll];
                for (int i = 0; i < menuTexts.length && i < heights.length; i++) {
                    menuTexts[i] = (short) (255 - (heights[i] & 255));
                }
                return;
            }
            case 2: {
                loadResourceFile("/m");
                objectStates = getResource(2);
                effectSprite = new Sprite();
                effectSprite.load(getResource(0), 0);
                // Course 0 draws its tiles in palette 1, the other courses in palette 0.
                effectSprite.setPalette(posY == 0 ? 1 : 0);
                Sprite masks = new Sprite();
                masks.load(getResource(1), 0);
                clearResources();
                // An opaque white colour 0 means the stored mask bits are inverted.
                boolean inverted = masks.palettes[0][0] == -1;
                pathPoints = new short[masks.frameCount * 16];
                for (int i = 0; i < pathPoints.length; i++) {
                    int row = (masks.pixels[i * 2] & 255) << 8 | masks.pixels[i * 2 + 1] & 255;
                    pathPoints[i] = (short) (inverted ? ~row : row);
                }
                System.gc();
                return;
            }
            case 3: {
                // Caches the tile images both maps use (255 is an empty cell; the trailer is
                // skipped).
                byte[][] maps = {levelData, objectTypes};
                for (int m = 0; m < 2; m++) {
                    for (int i = 0; i < maps[m].length - 3; i++) {
                        int tile = maps[m][i] & 255;
                        if (tile != 255) {
                            effectSprite.prepareFrames(effectSprite.palette, tile, tile, -1);
                        }
                    }
                }
                effectSprite.buildCache();
                return;
            }
            case 4:
                buildMapImage();
                return;
            case 9:
                computeNormals();
                computeShade();
                return;
            case 10:
                // resetRound puts the ball on the tee; the CPU pre-computation below plays slot 1.
                resetRound(false);
                recordIndex = 1;
                demoMoves = new int[100][];
                cacheHead = 0;
                cacheTail = 0;
                return;
            case 17:
                gameSpeed = 0;
                setState(7);
                loadingText = getText(45 + posY) + "\n" + getText(150) + " " + combo;
                // In-game options item 4 is "Watch CPU" against an opponent outside tournaments,
                // else empty.
                screenData[(screenIndex[16] & 255) + 4] = (short) ((holeIndex[1] & 268435455) != 0 && posX != 5 ? 96 : 16383);
                return;
            default:
                // Steps 11 to 16 run the CPU pre-computation, one shot per frame. Step 16 repeats
                // until it is done, and once it is done the loader goes on to step 17.
                if (step >= 11 && step <= 16) {
                    if (runAiTurn()) {
                        stateTimer = 16;
                    } else if (step == 16) {
                        stateTimer--;
                    }
                }
                return;
        }
    }

    /**
     * Little-endian signed short at offset o of a hole header, scaled from screen (11 px per tile)
     * to world pixels (16 per tile); as 16.16 when fixed. Carried over from
     * GolfGameLogic.readShort and setupStage.
     */
    private static int holeValue(byte[] b, int o, boolean fixed) {
        int s = (short) (b[o] & 255 | b[o + 1] << 8);
        return fixed ? (s << 16) * 16 / 11 : s * 16 / 11;
    }

    /**
     * Terrain code at main-map pixel (x, y), 16 px per tile; 6 off the map.
     */
    private static int getTerrainType(int x, int y) {
        if (x < 0 || y < 0 || x >> 4 >= boundsLeft || y >> 4 >= boundsTop) {
            return 6;
        }
        int cell = (x >> 4) + (y >> 4) * boundsLeft;
        return maskTerrain(levelData[cell] & 255, objectCols, cell, x & 15, y & 15);
    }

    /**
     * Terrain code at map pixel (x, y) in the zoomed green area, which is stored at half
     * resolution from the zoom origin; -1 outside it. Carried over from GolfGameLogic.getCellType.
     */
    private static int getOverlayType(int x, int y) {
        int localX = x - (selectedHole >> 16);
        int localY = y - (selectedCourse >> 16);
        if (localX < 0 || localY < 0 || localX >= (boundsBottom >> 1) * 16 || localY >= (boundsWidth >> 1) * 16) {
            return -1;
        }
        localX <<= 1;
        localY <<= 1;
        int cell = (localX >> 4) + (localY >> 4) * boundsBottom;
        return maskTerrain(objectTypes[cell] & 255, objectRows, cell, localX & 15, localY & 15);
    }

    /**
     * Terrain of pixel (px, py) of a tile: attribute bit 7 (slope tile) gives 1; otherwise the
     * cell's 2-bit flip (four cells per byte, first in the top bits; bit 0 mirrors x, bit 1 y)
     * is applied and the mask bit picks the attribute's low (clear) or high (set) nibble.
     */
    private static int maskTerrain(int tile, byte[] flips, int cell, int px, int py) {
        int attribute = objectStates[tile];
        if ((attribute & 128) != 0) {
            return 1;
        }
        int flip = flips[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
        if ((flip & 1) != 0) {
            px = 15 - px;
        }
        if ((flip & 2) != 0) {
            py = 15 - py;
        }
        return (pathPoints[(tile << 4) + py] & 32768 >> px) == 0 ? attribute & 15 : (attribute & 240) >> 4;
    }

    /**
     * Terrain code at a 16.16 position; getTerrainType gives 6 (out of bounds) off the course.
     * Carried over from GolfGameLogic.getTerrainAt.
     */
    private static int terrainAt(int[] p) {
        return getTerrainType(p[0] >> 16, p[1] >> 16);
    }

    /**
     * True on the green. Carried over from GolfGameLogic.isOnWater.
     */
    private static boolean isBlocked(int[] p) {
        return getTerrainType(p[0] >> 16, p[1] >> 16) == 2;
    }

    /**
     * Sets up the hole: both player slots (done bits cleared, stat word and club tables reloaded),
     * ball on the tee, default aim, wind and the turn machine; full also starts play (state 6).
     * Carried over from GolfGameLogic.startLevel(boolean) and resetSlot.
     */
    private static void resetRound(boolean full) {
        for (int slot = 0; slot < 2; slot++) {
            holeIndex[slot] &= 268435455;
            // A human takes the profile word, a CPU its profile by difficulty; 7 (no player)
            // keeps its word.
            if (holeIndex[slot] == 0) {
                holeFrame[slot] = (short) power;
            } else if (holeIndex[slot] != 7) {
                holeFrame[slot] = vertexX[extraCount * 6 + holeIndex[slot] - 1];
            }
            holeType[slot] = 0;
            int level = getLowNibble(slot);
            holeFill[slot] = meshVertices[level];
            holeOutline[slot] = meshFaces[level];
        }
        onGreen = false;
        cacheTail = 0;
        copyVector(medalX, playerPos);
        copyVector(medalY, playerPos);
        startX = 0;
        startY = 0;
        optionValues = new int[3];
        optionLimits = new int[3];
        updateCursor();
        centerCameraOn(optionValues);
        // Wind: none on hole 1 and 1 mph on holes 2 and 3 of course 0, else random by difficulty.
        meterPos = 0;
        if (posY == 0 && combo <= 3) {
            if (combo != 1) {
                meterPos = 1;
            }
        } else {
            meterPos = extraCount == 0 ? randomRange(0, 3) : extraCount == 1 ? randomRange(0, 6) : randomRange(3, 9);
        }
        meterDir = 45 * randomInt(8);
        resetFlags();
        strokes = 0;
        startTime = 0L;
        showMap = false;
        elapsedTime = 0L;
        par = 0;
        ballX = 0;
        ballY = 0;
        startSet = false;
        keyHeld = 0;
        if (full) {
            gameSpeed = 0;
            enterAimMode(false);
            levelStarted = false;
            requestSound(1);
            setState(6);
            resetKeys(10);
            redrawHud = true;
        }
        onFairway = false;
        loadTimer = 2 + loadStep;
    }

    /**
     * Starts career stage col of tier row. /d1 #9 (profileBackup) holds two bytes per stage:
     * opponent (0 = solo: stroke play, mode 5) and scoring type. Carried over from
     * GolfGameLogic.selectLevel.
     */
    private static void loadStage(int row, int col) {
        speed = row * 6 + col;
        pushMenu();
        int entry = speed << 1;
        cursorVisible = true;
        prevSelection = -1;
        holeIndex[0] = 0;
        posY = row;
        posZ = col;
        saveLoaded = false;
        reset(profileBackup[entry] == 0 ? 5 : 4);
        setupLevel();
        if (profileBackup[entry] == 0) {
            holeIndex[1] = 7;
            angle = 1;
            updateScores(true, combo);
        } else {
            holeIndex[1] = profileBackup[entry];
            angle = profileBackup[entry + 1];
        }
        pauseSound();
        setState(4);
        saveState();
    }

    /**
     * Starts a tournament (mode 5): course, round format (5 = 18 holes, 6 = front nine) and
     * difficulty. A round resumed past hole 1 keeps its holes. variant (the golfer row of the
     * set-up) is not used here. Carried over from GolfGameLogic.enterLevel.
     */
    private static void startStage(int course, int format, int difficulty, int variant) {
        speed = course * 6 + format;
        pushMenu();
        cursorVisible = true;
        prevSelection = -1;
        holeIndex[0] = 0;
        posY = course;
        posZ = format;
        extraCount = difficulty;
        saveLoaded = false;
        reset(5);
        if (combo > 1) {
            targetX = posZ == 5 ? 18 : 9;
        } else {
            setupLevel();
        }
        comboTimer = combo;
        holeIndex[1] = 7;
        angle = 1;
        updateScores(combo <= 1, combo);
        pauseSound();
        setState(4);
    }

    // Shot simulation, carried over from GolfGameLogic (the 128x128 build). Besides the GC.4 ball
    // state (ballStart position, ballVel velocity, ballSpin launch direction, ballEnd ground
    // normal, ballPrev force, rollTimer 0 air / 1 roll / 2 cup, rollSpeed launch angle in degrees
    // (0 = rolls at once), aimAngle cup entry index, aimPower rim contacts, lie, shotCount and
    // aimTarget spin nudge), it keeps in four fields that no other code uses, so a resumed flight
    // goes on where it stopped: ballAcc wind, ballPos spin axis, bounceCount ground impacts and
    // ballInHole "touched the ground since the last airborne step".

    /**
     * Flies, bounces and rolls a shot from start, with power in percent of the club's full speed
     * and angle in 4096 steps per turn. Returns 0 stopped, 1 water, 2 out of bounds, 3 holed (also
     * left in flightTime). The path goes to replayFrames/replayLength (only the start and the rest
     * point unless recordPath, then padded with 20 copies, 2 after a penalty), the carry in whole
     * units to flightHeight, the path index where rolling began to flightDistance and where the
     * ball entered the cup to flightSpeed (1000 = never); replayPos restarts at 0 and replayStart
     * is set to 2 (hold after the cup entry, steps back from the end). stopOnBounce ends the
     * flight at the first impact; resume goes on from the current ball state (ballStart, ballVel,
     * ballSpin) and appends to the path. Carried over from GolfGameLogic.simulateShot.
     */
    private static int simulateStep(int type, int club, int power, int[] start, int angle, boolean applyWind, boolean stopOnBounce, boolean ignoreTerrain, boolean deflect, boolean recordPath, boolean resume) {
        // Cell of the last obstacle (terrain 5) hit, so one obstacle deflects once in a row.
        int[] lastHit = {-1, -1, 0};
        if (!resume) {
            // ignoreTerrain also skips the lie modifier, so simulateFromTee measures the bare shot.
            if (!ignoreTerrain) {
                power = adjustForLie(power);
            }
            int speed = power * (computeSpread(type, club) << 16) / 100;
            flightTime = 0;
            replayPos = 0;
            replayStart = 2;
            aimAngle = 10000;
            replayLength = 0;
            flightDistance = 1000;
            flightSpeed = 1000;
            textLine = 0;
            textScroll = 0;
            textTimer = -1;
            addPathPoint(start);
            medalY[2] = heightAt(medalY);
            starX[0] = cosineLookup(angle) << 4;
            starX[1] = -sineLookup(angle) << 4;
            // fixedDiv divides its second argument by its first: speed times 88/60, and loft
            // (pack entry 23) over 60.
            int scaledSpeed = fixedMul(speed, fixedDiv(3932160, 5767168));
            int loftRatio = fixedDiv(3932160, clubZ[type * 15 + club] << 16);
            int spin = fixedMul(fixedMul(205887, 9175), loftRatio);
            setVector(ballAcc, 0, 0, 0);
            if (applyWind) {
                // meterPos is the wind strength, meterDir its direction in degrees.
                setVector(ballAcc, 65536 * meterPos, 0, 0);
                rotateVectorYaw(ballAcc, meterDir);
                ballAcc[1] = -ballAcc[1];
            }
            setVector(ballPos, 0, 0, 65536);
            crossProduct(ballPos, ballPos, starX);
            scaleVector(ballPos, -spin);
            copyVector(ballStart, start);
            copyVector(ballVel, starX);
            // Pack entry 24 holds the launch angle times 10; this leaves whole degrees.
            rollSpeed = fixedDiv(655360, clubX[type * 15 + club] << 16) >> 16;
            ballVel[2] = sinDegrees(rollSpeed);
            ballVel[0] = fixedMul(cosDegrees(rollSpeed), ballVel[0]);
            ballVel[1] = fixedMul(cosDegrees(rollSpeed), ballVel[1]);
            scaleVector(ballVel, scaledSpeed);
            setVector(ballSpin, starX[0], starX[1], 0);
            if (rollSpeed == 0) {
                markBounce();
                ballStart[2] = heightAt(ballStart);
                flightDistance = 0;
            } else {
                rollTimer = 0;
            }
            ballInHole = false;
            bounceCount = 0;
            aimPower = 0;
        }
        int[] lastPosition = new int[3];
        copyVector(lastPosition, ballStart);
        int steps = 0;
        boolean stopped = false;
        int horizontalSpeed;
        do {
            if (rollTimer == 0) {
                // airborne: drag, lift and gravity, time step 6553 (0.1)
                int speed = vectorLength(ballVel);
                int spinRatio = fixedDiv(speed, vectorLength(ballPos));
                int dragSquare = fixedMul(fixedMul(fixedMul(1018, 2407), speed), speed);
                int dragScale = fixedDiv(6635, fixedMul(dragSquare, 1008));
                int liftFactor = 4547 + fixedMul(spinRatio, 64744);
                int dragFactor = fixedMul(spinRatio, 12384) + fixedMul(96012, fixedMul(spinRatio, spinRatio));
                setVector(ballPrev, 0, 0, -2108555);
                copyVector(starState, ballVel);
                normalizeVector(starState);
                scaleVector(starState, -fixedMul(2108555, fixedMul(dragFactor, dragScale)));
                addVector(ballPrev, starState);
                ballAcc[2] = fixedMul(2108555, fixedMul(liftFactor, dragScale));
                addVector(ballPrev, ballAcc);
                copyVector(starState, ballVel);
                scaleVector(ballPrev, 6553);
                addVector(ballVel, ballPrev);
                addVector(starState, ballVel);
                scaleVector(starState, 32768);
                scaleVector(starState, 6553);
                addVector(ballStart, starState);
                // On the airborne step after an impact, a ball that has touched down three times
                // switches to rolling.
                if (ballInHole) {
                    if (bounceCount > 2) {
                        markBounce();
                    }
                    ballInHole = false;
                }
            } else if (rollTimer == 1 || rollTimer == 2) {
                int terrain;
                if (ignoreTerrain) {
                    terrain = rollSpeed != 0 ? 1 : 2;
                    copyVector(ballEnd, originVector);
                } else {
                    if ((terrain = terrainAt(ballStart)) == 4) {
                        stopped = true;
                        flightTime = 1;
                    }
                    if (terrain == 6) {
                        stopped = true;
                        flightTime = 2;
                    }
                    projectPoint(ballEnd, ballStart[0], ballStart[1]);
                    if (ballEnd[0] != 0 || ballEnd[1] != 0) {
                        ballEnd[2] <<= 1;
                        normalizeVector(ballEnd);
                    }
                }
                updatePhysics(type, terrain);
            }
            if (!ignoreTerrain && !isInBounds(ballStart)) {
                flightTime = 2;
                break;
            }
            if (deflect && rollTimer == 0) {
                // An obstacle (terrain 5) is hit when falling at height 16 or lower, in a new
                // 16-pixel cell, while moving: the velocity is reflected about the direction of
                // travel turned by up to 30 degrees, spin is cleared and a quarter of the speed kept.
                int[] previous = replayFrames[replayLength - 1];
                int[] cell = {ballStart[0] >> 20, ballStart[1] >> 20, 0};
                if (previous[2] > ballStart[2] && terrainAt(ballStart) == 5 && (cell[0] != lastHit[0] || cell[1] != lastHit[1])
                        && ballStart[2] <= 1048576 && (previous[0] != ballStart[0] || previous[1] != ballStart[1])) {
                    copyVector(lastHit, cell);
                    copyVector(cell, ballStart);
                    subtractVector(cell, previous);
                    rotateVectorYaw(cell, randomInt(60) - 30);
                    normalizeVector(cell);
                    setVector(ballPos, 0, 0, 0);
                    scaleVector(cell, dotProduct(ballVel, cell) << 1);
                    subtractVector(ballVel, cell);
                    scaleVector(ballVel, 16384);
                }
            }
            if (ballStart[2] < 0 && rollTimer == 0) {
                // ground impact
                if (ignoreTerrain) {
                    copyVector(ballEnd, originVector);
                } else {
                    projectPoint(ballEnd, ballStart[0], ballStart[1]);
                }
                int terrain = ignoreTerrain ? 1 : terrainAt(ballStart);
                if (terrain == 4) {
                    flightTime = 1;
                    break;
                }
                if (terrain == 6) {
                    flightTime = 2;
                    break;
                }
                // The ground keeps (7 * restitution - 5) / 2 of the tangential velocity and adds
                // (1 - restitution) of the spin turned along the ground; the spin takes
                // 165536/65536 * (restitution - 1) of the tangential velocity; the normal part
                // comes back reversed times the rebound factor. Both tables are
                // [type * 7 + terrain], 16.16: restitution in windX (pack entry 18), rebound in
                // windY (entry 20).
                int normalSpeed = dotProduct(ballVel, ballEnd);
                copyVector(starX, ballEnd);
                scaleVector(starX, normalSpeed);
                subtractVector(ballVel, starX);
                crossProduct(starX, ballEnd, ballVel);
                crossProduct(starState, ballEnd, ballPos);
                int restitution = windX[type * 7 + terrain];
                scaleVector(starState, 65536 - restitution);
                scaleVector(ballVel, fixedMul(32768, fixedMul(458752, restitution) - 327680));
                addVector(ballVel, starState);
                scaleVector(starX, fixedMul(165536, restitution - 65536));
                addVector(ballPos, starX);
                copyVector(starX, ballEnd);
                scaleVector(starX, fixedMul(normalSpeed, windY[type * 7 + terrain]));
                subtractVector(ballVel, starX);
                setVector(ballAcc, 0, 0, 0);
                // An upward speed between 0 and 2000 after the impact turns into rolling.
                if (ballVel[2] >= 0 && ballVel[2] <= 2000 && !stopOnBounce) {
                    markBounce();
                }
                ballStart[2] = 0;
                ballInHole = true;
                // Spin is dropped on the first impact only.
                if (bounceCount++ == 0) {
                    setVector(ballPos, 0, 0, 0);
                }
                if (stopOnBounce) {
                    break;
                }
            }
            // The cup is tested once the ball has touched the ground or rolls.
            if (!ignoreTerrain && (ballInHole || rollTimer != 0)) {
                steerAlongPath(ballVel, ballStart, lastPosition);
                if (flightTime == 3) {
                    break;
                }
            }
            if (recordPath) {
                if (flightDistance == 1000 && rollTimer == 1) {
                    flightDistance = replayLength;
                }
                if (flightSpeed == 1000 && flightTime == 3) {
                    flightSpeed = replayLength;
                }
                addPathPoint(ballStart);
            }
            copyVector(lastPosition, ballStart);
            // Only horizontal speed decides when to stop: at least 16348 goes on; a ball launched
            // without loft goes on down to 8194, or while rolling near the hole. At most 300 steps.
            setVector(starState, ballVel[0], ballVel[1], 0);
        } while (((horizontalSpeed = vectorLength(starState)) >= 16348 || rollSpeed == 0 && (horizontalSpeed >= 8194 || rollTimer == 1 && checkTarget(ballStart, ballVel)))
                && ++steps < 300 && !stopped);
        lie = 0;
        // A cup entry found by steerAlongPath only lowers aimAngle; the holed result is set here.
        if (aimAngle < 10000) {
            flightTime = 3;
            if (flightSpeed == 1000) {
                flightSpeed = replayLength;
            }
        }
        addPathPoint(ballStart);
        if (recordPath && !stopOnBounce) {
            int padding = flightTime == 1 || flightTime == 2 ? 2 : 20;
            for (int i = 0; i < padding; i++) {
                addPathPoint(ballStart);
            }
        }
        flightHeight = distanceInUnits(replayFrames[0], replayFrames[replayLength - 1]);
        return flightTime;
    }

    /**
     * Full-power ball speed of a club for the current player: pack entry 22 [type * 15 + club]
     * times the level factor, pack entry 11 [type + 2 * level], 8.8 fixed point. Carried over from
     * GolfGameLogic.computeSpread.
     */
    private static int computeSpread(int type, int club) {
        return clubY[type * 15 + club] * vertexY[type + 2 * getLowNibble(recordIndex)] >> 8;
    }

    /**
     * Switches the ball to rolling and arms 20 steps of the spin nudge: (ballX, ballY) turned into
     * the direction of travel. Carried over from GolfGameLogic.markBounce.
     */
    private static void markBounce() {
        rollTimer = 1;
        shotCount = 20;
        copyVector(starX, ballVel);
        normalizeVector(starX);
        aimTarget[0] = ballX * starX[0] - ballY * starX[1];
        aimTarget[1] = ballX * starX[1] + ballY * starX[0];
        aimTarget[2] = 0;
    }

    /**
     * True while the 16.16 position is on the main map. Carried over from GolfGameLogic.isInBounds.
     */
    private static boolean isInBounds(int[] position) {
        return position[0] >= 0 && position[1] >= 0 && position[0] < boundsLeft << 20 && position[1] < boundsTop << 20;
    }

    /**
     * Writes the unit ground normal at a 16.16 point. On the green (terrain 2) it comes from the
     * height-grid normals (menuItems, 3 per 8-pixel cell from menuIndex, menuCount, menuTop per
     * row); the reference keeps only their height part there, so the green counts as level. A
     * slope tile (attribute bit 7) takes triple objectParams[2 * (attr & 127) + flipped] of pack
     * entry 21. Anything else is straight up. Carried over from GolfGameLogic.projectPoint.
     */
    private static void projectPoint(int[] normal, int worldX, int worldY) {
        int pixelX = worldX >> 16;
        int pixelY = worldY >> 16;
        int tileX = pixelX >> 4;
        int tileY = pixelY >> 4;
        int tileIndex = tileX + tileY * boundsLeft;
        if (pixelX >= 0 && pixelY >= 0 && tileX < boundsLeft && tileY < boundsTop) {
            if (getTerrainType(pixelX, pixelY) == 2) {
                int zoneIndex = ((pixelX - menuIndex) / 8 + (pixelY - menuCount) / 8 * menuTop) * 3;
                if (zoneIndex >= 0 && zoneIndex < menuItems.length) {
                    setVector(normal, fixedMul(menuItems[zoneIndex], 0), fixedMul(menuItems[zoneIndex + 1], 0), menuItems[zoneIndex + 2]);
                    normalizeVector(normal);
                    return;
                }
            } else {
                int tile = levelData[tileIndex] & 255;
                if ((objectStates[tile] & 128) != 0) {
                    int slopeIndex = (objectStates[tile] & 127) << 1;
                    if ((objectCols[tileIndex >> 2] >> 6 - ((tileIndex & 3) << 1) & 3) != 0) {
                        slopeIndex++;
                    }
                    int normalIndex = objectParams[slopeIndex] * 3;
                    setVector(normal, objectTimers[normalIndex], objectTimers[normalIndex + 1], objectTimers[normalIndex + 2]);
                    normalizeVector(normal);
                    return;
                }
            }
        }
        copyVector(normal, originVector);
    }

    /**
     * True when the ball is near the hole (about 7 pixels; squared distance after dropping 8 bits
     * under 200024), so rolling does not stop it; within about 2 pixels (19078) the velocity is
     * also turned at the hole. Always false while lie is positive. Carried over from
     * GolfGameLogic.isNearTarget(int[], int[]).
     */
    private static boolean checkTarget(int[] pos, int[] vel) {
        long dx = cameraPos[0] - pos[0] >> 8;
        long dy = cameraPos[1] - pos[1] >> 8;
        long distanceSq = dx * dx + dy * dy;
        if (lie > 0 || distanceSq >= 200024L) {
            return false;
        }
        if (distanceSq < 19078L) {
            settleBall(pos, vel);
        }
        return true;
    }

    /**
     * Points the horizontal velocity straight at the hole, keeping its speed; a result slower than
     * 1.0 gains 170393/65536 of itself. Carried over from GolfGameLogic.deflect.
     */
    private static void settleBall(int[] pos, int[] vel) {
        long dx = cameraPos[0] - pos[0] >> 8;
        long dy = cameraPos[1] - pos[1] >> 8;
        long distance = approxSqrt(dx * dx + dy * dy);
        // A ball right on the hole centre keeps no horizontal speed (the reference divides by 0).
        if (distance == 0L) {
            distance = 1L;
        }
        long velX = vel[0] >> 8;
        long velY = vel[1] >> 8;
        long speed = approxSqrt(velX * velX + velY * velY);
        vel[0] = (int) (dx * speed / distance) << 8;
        vel[1] = (int) (dy * speed / distance) << 8;
        setVector(starState, vel[0], vel[1], 0);
        if (vectorLength(starState) < 65536) {
            vel[0] += fixedMul(vel[0], 170393);
            vel[1] += fixedMul(vel[1], 170393);
        }
    }

    /**
     * Ball flight, play state 4: steps along the recorded path, steers the camera, and at the end
     * of the path handles the result (0 stopped, 1 water, 2 out of bounds, 3 holed). Carried over
     * from GameUtils.updateBallFlight (other build) for this build's ids and 128x132 map view.
     */
    private static void refreshShotPreview() {
        // replayStart is the number of path points per frame; the cup sound plays on the one step
        // that lands within replayStart points past the cup index aimAngle.
        replayPos += replayStart;
        if (replayPos - aimAngle < replayStart && replayPos - aimAngle >= 0) {
            requestSound(3);
        }
        if (replayPos >= replayLength) {
            int[] last = replayFrames[replayLength - 1];
            if (!trailVisible && inBounds(last[0], last[1])) {
                enterAimMode(true);
                centerCameraOn(last);
            }
            // With spin control the ball is steered once where it first lands, and the rest of the
            // flight is simulated from there (the path grows, so the flight goes on).
            if (ballMoving && flightTime == 0) {
                if (ballX > 0) {
                    ballX = 3 * ballX + 3 >> 2;
                }
                if (ballX < 0) {
                    ballX = 3 * ballX - 3 >> 2;
                }
                int terrain = terrainAt(last);
                if (terrain == 0) {
                    ballY >>= 1;
                    ballX >>= 1;
                } else if (terrain == 3) {
                    ballY = 0;
                    ballX = 0;
                }
                if (terrain <= 3) {
                    requestSound(5);
                }
                // ballY turns the velocity and the start direction by up to 2 degrees, and ballX
                // adds that many unit velocities.
                rotateVectorYaw(ballVel, ballY);
                rotateVectorYaw(ballSpin, ballY);
                int[] push = new int[3];
                copyVector(push, ballVel);
                normalizeVector(push);
                scaleVector(push, ballX * 65536);
                addVector(ballVel, push);
                clubIndex = headingAngle(optionValues[0] - medalY[0], optionValues[1] - medalY[1]);
                flightTime = simulateStep(startY, startX, 0, medalY, clubIndex, true, false, false, true, true, true);
                ballMoving = false;
                return;
            }
            // The result waits until no banner is up; until then this repeats every frame.
            if (!levelStarted) {
                switch (flightTime) {
                    case 0: {
                        startDir = -1;
                        gameSpeed = 11;
                        redrawHud = true;
                        copyVector(medalY, last);
                        // Longest drive: full swing, human player, at least 150 and a new best.
                        if (startY == 0 && isEmptySlot(recordIndex) && projCount < flightHeight && flightHeight >= 150) {
                            projCount = flightHeight;
                            sequenceReversed = true;
                        }
                        int terrain = terrainAt(medalY);
                        if (terrain == 5) {
                            terrain = 0;
                        }
                        String message = flightHeight + " " + getText(1) + "\n" + getText(170 + terrain);
                        // Rough and bunker show the power kept there (adjustForLie's table).
                        if (terrain == 0 || terrain == 3) {
                            message = message + "\n" + getText(241) + " " + clubPower[terrain] + "%";
                        }
                        // Bit 0x40000 draws lie icon 2 (other), 3 (rough) or 4 (bunker).
                        showMessage(message, null, (terrain == 0 ? 3 : terrain == 3 ? 4 : 2) | 0x40000, 20);
                        break;
                    }
                    case 1:
                    case 2:
                        startDir = 15;
                        gameSpeed = 5;
                        showMessage(getText(229), getText(flightTime == 2 ? 227 : 228), 0, startDir);
                        copyVector(medalY, replayFrames[0]);
                        requestSound(8);
                        // With the two penalty strokes, 9 or more over par ends the hole at once.
                        if (currentSlot - lookupTileByte(combo - 1) + 2 >= 9 && !finished) {
                            gameSpeed = 13;
                            currentSlot += 2;
                            startDir = -1;
                            return;
                        }
                        break;
                    case 3: {
                        // The hole score is kept once per player; slot value 7 is no player.
                        if ((holeIndex[recordIndex] & 0xf0000000) == 0 && (holeIndex[recordIndex] & 0xfffffff) != 7) {
                            if (recordIndex == 0) {
                                terrainType = (byte) (currentSlot - lookupTileByte(combo - 1));
                            } else {
                                terrainSlope = (byte) (currentSlot - lookupTileByte(combo - 1));
                            }
                        }
                        holeIndex[recordIndex] |= 0xf0000000;
                        if (isEmptySlot(recordIndex) && !isBlocked(medalX) && currentSlot != 1) {
                            showMessage(getText(210), null, 0, 20);
                            requestSound(5);
                        }
                        startDir = -1;
                        gameSpeed = 11;
                        redrawHud = true;
                        copyVector(medalY, last);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            copyVector(medalY, replayFrames[replayPos]);
        }
        if (replayPos < replayLength) {
            // Long near-hole runs and putts hold the camera while the ball is near the hole.
            if (textLine > 10 || startX >= 13) {
                if (replayPos == textScroll) {
                    cameraPitch = 0;
                } else if (replayPos > textScroll && replayPos <= textTimer) {
                    return;
                }
            }
            int[] point = replayFrames[replayPos];
            int cameraY = point[1] - point[2];
            // The camera stays put until the ball leaves the box 16..112 x 33..99 of the 128x132
            // view; the offset then keeps the ball where it is and eases back to the centre row 66.
            if (cameraLocked) {
                int screenX = toScreenX(medalY[0]);
                int screenY = toScreenY(medalY[1]);
                if (screenX < 16 || screenX > 112 || screenY < 33 || screenY > 99) {
                    cameraPitch = (66 - screenY) * 16 / 11 << 16;
                    cameraLocked = false;
                }
            }
            if (!cameraLocked) {
                if (cameraPitch != 0) {
                    if (trailVisible) {
                        cameraPitch = 0;
                    } else {
                        cameraY += cameraPitch;
                    }
                    cameraPitch = Math.abs(cameraPitch) <= 131072 ? 0 : cameraPitch < 0 ? cameraPitch + 131072 : cameraPitch - 131072;
                }
                centerCamera(point[0], cameraY);
            }
        }
    }

    /**
     * End of a hole, play state 15: a script of reward and unlock banners (step starCount, frames
     * left startDir; keys 5/fire skip), then advanceStage. Carried over from
     * GolfGameLogic.updateEvents (other build), text ids of this build.
     */
    private static void updateSequence() {
        if (startDir < 0 && !saveLoaded) {
            switch (starCount) {
                case 1: {
                    // Stage cleared: bit group*8+stage of shots; reward r (#8 at format+12) raises
                    // skill nibble r-1 of power by 2, up to 6.
                    int group = speed / 6;
                    int bit = 1 << speed - group * 6 + (group << 3);
                    if ((shots & bit) == 0) {
                        shots |= bit;
                        int reward = profileData[posZ + 12];
                        if (reward != 0) {
                            int shift = 4 * (reward - 1);
                            if ((power >> shift & 15) < 6) {
                                power += 2 << shift;
                                showMessage(getText(137 + reward - 1), getText(140) + " " + getText(211 + reward - 1) + " +1", 0, 20);
                                startDir = 5;
                            }
                        }
                    }
                    break;
                }
                case 2:
                    // Hard difficulty, once, after an 18-hole tournament on course 1 or 2.
                    if ((posY == 0 || posY == 1) && posZ == 5 && heroSpeed != 2 && !gameOver) {
                        heroSpeed = 2;
                        gameOver = true;
                        showMessage(getText(104), getText(296), 65536, 30);
                        startDir = 30;
                    }
                    break;
                case 3:
                case 4: {
                    // Unlock the stage that #32 names as this stage's successor.
                    int next = codeBytes[speed];
                    int group = next / 6;
                    coins |= 1 << next - group * 6 + (group << 3);
                    break;
                }
                case 5:
                    if (heroAnim < angle) {
                        heroAnim = angle;
                        startDir = 5;
                    }
                    break;
                case 6: {
                    int opponent = holeIndex[1] & 0xfffffff;
                    if (heroState < opponent) {
                        heroState = opponent;
                        startDir = 5;
                        showMessage(getText(34 + opponent) + getText(297), getText(296), 65536, 20);
                    }
                    break;
                }
                case 7:
                    // 16191: every stage of tiers 0 and 1 cleared.
                    if (shots == 16191 && !meshReady) {
                        startDir = 5;
                        showMessage(getText(307), getText(308), 65536, 20);
                        meshReady = true;
                        syncSaveRecord(true);
                    }
                    break;
                default:
                    break;
            }
        }
        if ((keyStates[2] & 0x4020) != 0) {
            startDir = -1;
        }
        if (--startDir < 0) {
            // Step 2 goes on to 4 (3 in mode 5), 3 and 6 to 7, and 7 ends the hole.
            switch (starCount) {
                case 2:
                    if (posX != 5) {
                        starCount = 3;
                    }
                    break;
                case 3:
                case 6:
                    starCount = 6;
                    break;
                case 7:
                    advanceStage();
                    break;
                default:
                    break;
            }
            // Step 0: a round that ends here without a win (mode 4: CPU wins; mode 5: not first)
            // skips the rewards.
            if (starCount == 0) {
                boolean won = false;
                if (combo == targetX) {
                    if (posX == 4) {
                        int winner = compareTotals();
                        won = winner < 0 || (holeIndex[winner] & 0xfffffff) == 0;
                    }
                    if (posX == 5) {
                        won = countFreeSlots() == 1;
                    }
                }
                if (!won) {
                    advanceStage();
                }
            }
            ++starCount;
            startDir = -1;
            resetKeys(5);
        }
    }

    /**
     * Picks the next hole by round format (2: random 7..12, then the last; 4: next par 3; else +1)
     * unless this was the last hole, saves, and shows the score screen. Play state 7 then starts
     * the next hole. Carried over from GolfGameLogic.advanceStage.
     */
    private static void advanceStage() {
        if (combo != targetX) {
            boundsHeight = combo;
            if (posZ == 2) {
                boundsHeight = combo <= 6 ? randomRange(7, 12) : targetX;
            } else if (posZ == 4) {
                for (int hole = combo; hole < 18; hole++) {
                    if (lookupTileByte(hole) == 3) {
                        boundsHeight = hole + 1;
                        break;
                    }
                }
            } else {
                boundsHeight++;
            }
            saveState();
            heroSlots[6] = boundsHeight;
        }
        if (!saveLoaded) {
            syncSaveRecord(true);
        }
        gameSpeed = 7;
        returnToMenu();
        strokes = -1;
        resetFlags();
        resetKeys(1);
    }

    /**
     * The player-slot word holds 0 for a human, 1 to 6 for a CPU golfer and 7 for "no player" in
     * its low 28 bits; the top four bits flag a finished hole. Carried over from
     * GolfGameLogic.isUnoccupied.
     */
    private static boolean isEmptySlot(int slot) {
        return (holeIndex[slot] & 0x0FFFFFFF) == 0;
    }

    /**
     * A CPU golfer. The whole word is compared, so a finished player (negative) is never one.
     * Carried over from GolfGameLogic.isPlayable.
     */
    private static boolean isActiveState(int slot) {
        return holeIndex[slot] >= 1 && holeIndex[slot] <= 6;
    }

    /**
     * Full range in yards of club (0..14) in row type (0 full swing, 1 putting) for the current
     * player, from /d1 entries 34..40. Carried over from GolfGameLogic.getStat.
     */
    private static int maxRange(int type, int club) {
        return holeFill[recordIndex][type * 15 + club];
    }

    /**
     * The AI's yards table for the same club, from /d1 entries 41..47. Carried over from
     * GolfGameLogic.getAttackValue.
     */
    private static int maxPower(int type, int club) {
        return holeOutline[recordIndex][type * 15 + club];
    }

    /** The club is not in the bag (/d1 entry 25). Carried over from GolfGameLogic.isBlocked(int, int). */
    private static boolean isStepUsed(int type, int club) {
        return clubData[type * 15 + club] == 0;
    }

    /**
     * Picks the first club of row startY that is in the bag, then each later one whose range is
     * still at least maxDistance. Carried over from GolfGameLogic.advanceCursor.
     */
    private static void findEdgeCell(int maxDistance) {
        startX = 0;
        while (isStepUsed(startY, startX)) {
            startX++;
        }
        for (int club = startX + 1; club < 15; club++) {
            if (!isStepUsed(startY, club)) {
                if (clubRange(startY, club) < maxDistance) {
                    break;
                }
                startX = club;
            }
        }
    }

    /**
     * Power meter speed per frame: rough (0) and bunker (3) take the player's entry of /d1
     * entries 12 and 13, any other lie 20480. Carried over from GolfGameLogic.getWindSpeed.
     */
    private static int meterStep(boolean unused) {
        int terrain = getTerrainType(medalX[0] >> 16, medalX[1] >> 16);
        if (terrain == 0) {
            return projX[getMidNibble(recordIndex)];
        }
        return terrain == 3 ? projY[getMidNibble(recordIndex)] : 20480;
    }

    // The per-slot short word holeFrame: bits 0-3 level, 4-7 rough/bunker aim row, 8-11 meter,
    // hook and fairway aim row; bits 12-15 (green row) are read inline. Carried over from
    // GolfGameLogic getSlotLevel, getHighNibble, getMidNibble and setLowNibble.
    private static int getLowNibble(int slot) {
        return holeFrame[slot] & 15;
    }

    private static int getHighNibble(int slot) {
        return holeFrame[slot] >> 4 & 15;
    }

    private static int getMidNibble(int slot) {
        return holeFrame[slot] >> 8 & 15;
    }

    private static void setNibble(int slot, int value) {
        holeFrame[slot] = (short) (holeFrame[slot] & 0xFFF0 | value & 15);
    }

    /**
     * Sums both players' hole results, skipping 127 (unplayed). Returns -1 on a tie, else the
     * winner: lower total in stroke play (angle 1), higher otherwise. Carried over from
     * GolfGameLogic.compareScores.
     */
    private static int compareTotals() {
        int first = 0;
        int second = 0;
        for (int hole = 0; hole < 18; hole++) {
            first += levelStars[hole] == 127 ? 0 : levelStars[hole];
            second += levelFlags[hole] == 127 ? 0 : levelFlags[hole];
        }
        if (first == second) {
            return -1;
        }
        if (angle == 1) {
            return first < second ? 0 : 1;
        }
        return first > second ? 0 : 1;
    }

    /** Tournament rank of the player (entry 0). Carried over from GolfGameLogic.countFilledSlots. */
    private static int countFreeSlots() {
        computeRankings();
        int rank = 1;
        for (int slot = 0; slot < 8; slot++) {
            if (order[slot] == 0) {
                rank = slot + 1;
            }
        }
        return rank;
    }

    /**
     * Ends the turn: with a banner up, wait in sub-state 3 for 30 ticks or a key, otherwise go
     * straight to 8. Carried over from GameUtils.finishTurn. (The boolean field advanceTurn is
     * another member.)
     */
    private static void advanceTurn() {
        if (levelStarted) {
            startDir = 30;
            gameSpeed = 3;
        } else {
            startDir = -1;
            gameSpeed = 8;
        }
    }

    /**
     * Ends the CPU pre-computation of runAiTurn: the loader ran it for slot 1, and play opens
     * with slot 0.
     */
    private static void finishTurn() {
        recordIndex = 0;
    }

    /** After the CPU holed out in the pre-computation, the ball goes back to the tee for play. */
    private static void nextTurn() {
        copyVector(medalY, playerPos);
    }

    /**
     * Power meter start. The caller zeroes meterEnd and meterSpeed; a meter cancelled while
     * falling would otherwise start by falling.
     */
    private static void startMeter() {
        meterAccuracy = 0;
    }

    /** The aim distance label is drawn from textLines on every frame; nothing to keep. */
    private static void showDistance(int yards) {
    }

    /** After the debug teleport: the ball sits on the ground again. */
    private static void refreshBall() {
        medalY[2] = heightAt(medalY);
        copyVector(medalX, medalY);
    }

    /**
     * searchPower found gridValues[3] by simulating from this very lie (simulateStep with
     * ignoreTerrain false applies adjustForLie), so the power needs no further change.
     */
    private static void applyPower(int power) {
    }

    /** Every pause-menu item and label is read when drawn; nothing is prepared in advance. */
    private static void prepareMenu() {
    }

    /** paint() draws the pause band just before drawMenu(), under the same condition. */
    private static void drawBackground() {
    }

    /** No menu of this build has title text 11, so this draws nothing. */
    private static void drawScoreCard() {
    }
}
