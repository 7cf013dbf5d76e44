import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
     * four entries, so one press advances both through that prefix.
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
    public static Audio soundPlayer;
    public static boolean soundLoaded = false;
    public static int[] cells;
    public static Random random = new Random();
    public static final int[] originVector = {0, 0, 65536};
    public static short[] mapLayout;
    public static byte[] buffer;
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
    public static int[] optionValues;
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
        Display.getDisplay(GloftLG09.instance).setCurrent(this);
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
            stopSound();
            // Music resumes only from these states, and only if isMusicPlaying reports true.
            musicWasPlaying = (state == 13 && screenId == 262149 || state == 1 && menuMusic || state == 18) && isMusicPlaying();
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
                openScreen(id, arg);
            }
        }
    }

    /**
     * Has no effect unless paused. Music is restarted before paused is cleared.
     */
    private static void resume() {
        if (paused) {
            if (musicWasPlaying && (state != 4 || state != 7)) {
                playMusic(2);
            }
            paused = false;
        }
    }

    public static void saveSettings() {
        syncSettings(true);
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
                saveProgress();
                openScreen(27, 1);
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
                saveProgress();
                openScreen(28, 1);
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
        syncSettings(false);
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
        // Audio is disabled before stopSound and destroyApp run.
        Audio.enabled = false;
        stopSound();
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
                paintIntro();
                break;
            case 4:
                paintLoading();
                break;
            case 6:
                paintGame();
                break;
            case 7:
                if (fullRedraw) {
                    paintLoading();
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
                        paintGame();
                    }
                    g.setColor(1330332);
                    g.fillRect(0, 48, 128, 52);
                    g.setColor(16777215);
                    g.drawLine(0, 47, 128, 47);
                    g.drawLine(0, 100, 128, 100);
                }
                paintScreen();
                break;
            case 13:
            case 16:
                if (stateTimer != -1 && !fullRedraw) {
                    break;
                }
                paintBackground();
                paintScreen();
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
                    transitionTo(15);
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
            openPack("/d1");
            backgroundSprite = new Sprite();
            backgroundSprite.load(readPackEntry(3), 0);
            backgroundSprite.prepareFrames(0, 0, -1, -1);
            backgroundSprite.buildCache();
            openScreen(262149, 1);
            setState(13);
            playMusic(2);
        }
        Frontend.paint(graphics);
    }

    private void update() {
        frameCount++;
        stateTimer++;
        switch (state) {
            case 0:
                updateSplash(stateTimer);
                return;
            case 1:
                // The title logic skips the first frame in state 1, when stateTimer is 0.
                if (stateTimer >= 1) {
                    updateTitle(stateTimer);
                    return;
                }
                break;
            case 2:
                updateIntro(stateTimer);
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
                updateGame();
                break;
            case 7:
                redrawHud = true;
                redrawWorld = true;
                // Only a newly pressed key resumes, so a key held from the previous state does
                // not.
                if ((keyStates[2] & 0x4020) != 0) {
                    resumeLevel();
                    beginMove(false);
                    centerOnTarget(playerPos);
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
                updateScreen();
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
                openScreen(65536, 1);
                stateTimer = -1;
                fullRedraw = true;
                return;
            case 18:
                if ((keyStates[2] & 0x4020) != 0) {
                    setState(13);
                    openScreen(262149, 1);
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
}
