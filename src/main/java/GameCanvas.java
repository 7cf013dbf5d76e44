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
    public static boolean debugKeysEnabled = false;
    /**
     * Key masks are checked in order against newly pressed bits. Both sequences share their first
     * four entries, so one press advances both through that prefix. These are masks as returned
     * by keyToMask, in order: *, #, 1, 3, 7, 9, #.
     */
    public static int[] debugCheatKeys = {262144, 524288, 2, 8, 128, 512, 524288};
    public static int debugCheatProgress;
    public static int[] unlockAllCheatKeys = {262144, 524288, 2, 8, 2, 8, 524288};
    public static int unlockAllCheatProgress;
    public static int debugScoreEntryStep;
    public static Graphics graphics;
    public static boolean frontendOpenHidden = true;
    public static boolean frontendCloseHidden = true;
    public static boolean frontendOpened;
    public static boolean menuBlinkOn;
    public static Sprite[] sprites;
    public static long loadStartTime;
    public static boolean menuMusic;
    public static boolean assetsLoaded = false;
    public static int loadingTipTextId;
    // 0: counter, 1: held, 2: newly pressed, 3: newly released, 4: raw state, 5: keys to clear
    public static int[] keyStates = new int[6];
    public static int packOffsetCount;
    public static int[] packOffsets;
    public static byte[][] packEntries;
    public static byte[] textData;
    public static short[] textEndOffsets;
    public static SoundManager soundPlayer;
    public static boolean soundEnabled = false;
    public static int[] squareRootTable;
    public static Random random = new Random();
    public static final int[] UP_VECTOR = {0, 0, 65536};
    public static short[] sineTable;
    public static byte[] arctangentTable;
    /**
     * These seven 38-entry arrays are parallel animation slots indexed by slot number. animationSprite
     * picks the sprite, animationFirstFrame is the first frame and animationFrameCount the frame count. animationFrame
     * is the current frame, and animationTicksLeft counts ticks down to the next frame, reloaded from
     * animationFrameTicks. animationFlags holds flags, where bit 0x40000 makes the run loop.
     */
    public static int[] animationSprite = new int[38];
    public static int[] animationTicksLeft = new int[38];
    public static int[] animationFrameTicks = new int[38];
    public static int[] animationFrame = new int[38];
    public static int[] animationFirstFrame = new int[38];
    public static int[] animationFrameCount = new int[38];
    public static int[] animationFlags = new int[38];
    public static int cameraOffsetY;
    public static boolean cameraLocked;
    public static byte[] holePars;
    public static byte[] stageSuccessors;
    public static byte[] course2HoleMap;
    public static int difficultyLevel = 0;
    public static int prevSelection = -1;
    public static int lastSlot = -1;
    public static boolean firstRun = true;
    public static int playerGolfer = 0;
    public static int opponentGolfer = 0;
    public static int savedOpponentGolfer = 0;
    public static boolean hardUnlocked = false;
    public static boolean tournamentInProgress = false;
    public static boolean roundInProgress = false;
    public static boolean noStrokeLimit = false;
    public static boolean cupDropShown = false;
    public static boolean lockedDifficultyChosen = false;
    public static boolean fullRoundFinished = false;
    public static boolean cupPauseDone = false;
    public static int aimYards;
    public static int clubReach;
    public static int mapViewCol;
    public static int mapViewRow;
    public static int mapViewMaxCol;
    public static int mapViewMaxRow;
    public static int aimLabelX = 0;
    public static int aimLabelY = 0;
    public static boolean raiseAimLabels = false;
    public static boolean key5Pressed = false;
    public static int[] setupChoices = new int[6];
    public static int[] tournamentChoices = new int[4];
    public static int gameMode;
    public static int currentCourse;
    public static int roundFormat;
    public static int scoringType;
    public static int stageIndex;
    public static int currentHole;
    public static int resumeHole;
    public static int lastHole;
    public static int targetY;
    public static byte[] playerScores = new byte[18];
    public static byte[] opponentScores = new byte[18];
    public static int[] liePos = new int[3];
    public static int[] currentBallPos = new int[3];
    public static int roundHoleMask;
    public static byte[][] plannedStrokes = new byte[8][18];
    public static byte[][] leaderboardHoleStrokes = new byte[8][18];
    public static byte[] holesPlayed = new byte[8];
    public static int currentPlayer;
    public static byte holeStrokes;
    public static int currentClub;
    public static int clubRow;
    public static int waitTimer;
    public static boolean tapInPending;
    public static int courseWidth;
    public static int courseHeight;
    public static int[] teePos;
    public static int[] cupPos;
    public static int topSpin;
    public static int sideSpin;
    public static boolean spinControl;
    public static int[] trail = new int[40];
    public static int trailLength;
    public static boolean zoomedView;
    public static int mapCols;
    public static int mapRows;
    public static int statusFlashTimer;
    public static int zoomMapCols;
    public static int greenMapHeight;
    public static int nextHole;
    public static byte[] holeTileMap;
    public static Sprite tilesetSprite;
    public static short[] terrainMasks;
    public static byte[] greenTileMap;
    public static byte[] holeTileFlips;
    public static byte[] greenTileFlips;
    public static byte[] tileAttributes;
    public static byte[] slopeNormalIndex;
    public static int[] slopeNormals;
    public static int playState;
    public static int[] scratchVectorA = new int[3];
    public static int[] scratchVectorB = new int[3];
    public static int[] scratchVectorC = new int[3];
    public static int rewardStep;
    public static int[] playerSlots = new int[2];
    public static int[][] slotBallPos = new int[2][3];
    public static byte[] slotStrokes = new byte[2];
    public static short[] slotSkills = new short[2];
    public static short[][] slotCarryTables = new short[2][];
    public static short[][] slotRangeTables = new short[2][];
    public static short[][] skillRangeTables = new short[7][];
    public static short[][] skillCarryTables = new short[7][];
    public static byte greenHintShown;
    public static boolean stagesClearedShown;
    public static short[] cpuSkills;
    public static short[] skillSpeedFactors;
    public static int[] roughMeterSpeeds;
    public static int[] bunkerMeterSpeeds;
    public static int longestDrive;
    public static boolean projDirty;
    public static int playerSkills;
    /**
     * Read as 8 bits per stage row, where bit row*8+column marks a stage. Example: row 1, column 2
     * is bit 10.
     */
    public static int unlockedStages;
    public static int clearedStages;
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
    public static boolean newLongestDrive;
    public static int[] groundRestitution;
    public static int[] groundRebound;
    public static int[] rollFriction;
    public static int[] clubLaunchAngles;
    public static int[] clubSpeeds;
    public static int[] clubLofts;
    public static byte[] clubsInBag;
    public static int shotHeading;
    public static int[] liePowerPercent = {87, 100, 100, 71, 0, 100, 0};
    public static int[] spinVector = new int[3];
    public static int[] ballVel = new int[3];
    public static int[] windAcceleration = new int[3];
    public static int[] launchDirection = new int[3];
    public static int[] simulatedPos = new int[3];
    public static int[] groundNormal = new int[3];
    public static int[] ballAcceleration = new int[3];
    public static int bounceCount;
    public static int ballPhase;
    public static int launchAngle;
    public static boolean ballTouchedDown;
    public static int cupCaptureIndex;
    public static int rimHits;
    public static byte puttOverhit;
    public static int[] spinNudge = new int[3];
    public static int spinNudgeSteps;
    /**
     * Room for 1000 trajectory points, each read as x, y and height.
     */
    public static int[][] shotPath = new int[1000][];
    public static int shotPathLength;
    public static int shotPathIndex;
    public static int pointsPerFrame;
    public static int shotResult;
    public static int lastShotDistance;
    public static int rollStartIndex;
    public static int holedIndex;
    public static int[] landingPos = new int[3];
    public static boolean replaying = false;
    public static int windSpeed;
    public static int windDirection;
    public static int meterPhase;
    public static int accuracyNeedle;
    public static int powerStep;
    public static int meterRate;
    public static int targetPower;
    public static int swingPower;
    public static int swingAccuracy;
    public static int targetMarkHigh;
    public static int targetMarkLow;
    public static boolean powerMarkPending;
    public static int meterBarY;
    public static int progressBarX;
    public static boolean meterPanelDirty;
    public static int turnStrokes;
    public static int lastTurnDistance;
    public static boolean clearScorecard;
    public static byte firstPlayerToPar;
    public static byte secondPlayerToPar;
    public static boolean roundResultShown;
    public static boolean turnToResolve;
    public static int turnState;
    public static long waitFrames;
    public static long waitStartFrame;
    public static int resumeState;
    public static boolean resultDelayActive;
    public static boolean cpuTurnStarted;
    public static boolean turnSetupDone;
    public static boolean holeScored;
    public static int zoomOriginX;
    public static int zoomOriginY;
    public static int heightGridX;
    public static int heightGridY;
    public static int heightGridColumns;
    public static int heightGridRows;
    public static int[] heightGridNormals;
    public static boolean aimTargetDirty;
    public static int[] heightGridShades;
    public static short[] heightGrid;
    public static int aimFrameCount;
    public static int aimHeading;
    public static int aimTurnSpeed;
    public static int aimDistanceSpeed;
    public static int aimDistance;
    public static int nearHoleRunLength;
    public static int nearHoleRunStart;
    public static int nearHoleRunEnd;
    public static boolean closestApproachPassed;
    public static int previewDistanceSquared;
    public static boolean redrawHud;
    public static boolean fullRedraw;
    public static boolean mapViewDrawn;
    public static int[] aimPoint = new int[3];
    public static int[] viewOrigin;
    public static String statusText;
    public static int statusTextStroke;
    public static int statusTextHole;
    public static int statusTextPlayer;
    public static int viewScrollX;
    public static int viewScrollY;
    public static int trailCountdown;
    public static int hudClub;
    public static int clubSlideTimer;
    public static int panelDirtyBits;
    public static int lastClubGroup;
    public static int viewWorldX;
    public static int viewWorldY;
    public static int bufferTileX;
    public static int bufferTileY;
    public static int bufferRingX;
    public static int bufferRingY;
    public static boolean redrawWorld;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int[][] holeWaypoints;
    public static int[][] cpuTolerances;
    public static byte[] cpuSpreadTable;
    public static int[][] cpuShotHistory;
    public static int[] cpuSearch;
    public static int[] cpuWaypointRange;
    public static int[] cpuAimPoint;
    public static boolean cpuShotFound;
    public static boolean skipCpuTurn;
    public static boolean cpuTurnSkipped;
    public static boolean showCpuTurns;
    public static boolean showCpuTurnsCopy;
    public static int[][] cpuShots;
    public static int cpuShotCount;
    public static int cpuShotPlayIndex;
    public static byte[] menuOffsets;
    public static short[] menuEntries;
    /**
     * Only the low 8 bits pick the menu block in menuOffsets. Higher bits tell apart states that
     * share a block, so compare the full value where behaviour must differ.
     */
    public static int menuId;
    public static int menuSelection;
    public static int menuChoice;
    public static boolean restorePowerMeter;
    public static int[] savedStates;
    public static int[] savedMenus;
    public static int[] savedSelections;
    public static int[] savedScrolls;
    public static int menuStackTop;
    public static int pageNumber;
    public static boolean holeCompleted;
    public static int[] roundSnapshot;
    public static boolean showFrontNine;
    public static byte[] roundFormatTable;
    public static byte[] careerStageTable;
    public static int maxOpponent;
    public static int unlockAllCheatUsed;
    public static int maxScoringType;
    public static byte maxDifficulty;
    public static int bannerHeight;
    public static boolean bannerVisible;
    public static int bannerTimer;
    public static short[] bannerTitleLines;
    public static int bannerTitleOffset;
    public static int bannerTop;
    public static String bannerTitle;
    public static String bannerText;
    public static int bannerTextHeight;
    public static int bannerFlags;
    public static String resultText;
    public static String resultTitle;
    public static String[] leaderboardNames;
    public static byte[] leaderboardTotals;
    public static byte[] leaderboardToPar;
    public static byte[] leaderboardOrder;
    public static String[] leaderboardRanks;
    public static boolean quickPlay;
    public static byte[] opponentSpreadShort;
    public static byte[] opponentSpreadLong;
    private static int[] flyoverPathX;
    private static int[] flyoverPathY;
    private static int flyoverLastIndex;
    private static int flyoverIndex;
    private static int flyoverPointCount;
    private static boolean reviewFlyover;
    private static boolean flyoverManualMode;
    private static boolean flyoverMoving;
    public static String holeTitle;
    public static Image minimapImage;
    public static int minimapWidth;
    public static int minimapHeight;
    public static int minimapCupX;
    public static int minimapCupY;
    public static int minimapScale;
    public static int minimapScaleFixed;
    public static int minimapMargin;
    public static boolean minimapVisible;
    public static boolean minimapEnabled;
    public static int minimapRight;
    public static int[] minimapPalette;

    static {
        int[] directionSteps = {1, 1, 0, -1, -1, -1, 0, 1};
        powerMarkPending = false;
        progressBarX = 23;
        turnState = 0;
        zoomOriginX = -1;
        zoomOriginY = -1;
        previewDistanceSquared = -1;
        mapViewDrawn = false;
        statusTextStroke = -1;
        statusTextHole = -1;
        statusTextPlayer = -1;
        hudClub = -1;
        lastClubGroup = -1;
        viewWorldX = 0;
        viewWorldY = 0;
        bufferTileX = 0;
        bufferTileY = 0;
        bufferRingX = 0;
        bufferRingY = 0;
        cpuTolerances = new int[][]{{30, 7}, {25, 6}, {25, 6}, {25, 6}, {20, 5}, {15, 5}, {15, 5}, {10, 4}};
        cpuShotHistory = new int[2][3];
        cpuSearch = new int[22];
        cpuWaypointRange = new int[2];
        cpuAimPoint = new int[3];
        showCpuTurns = true;
        showCpuTurnsCopy = true;
        cpuShots = new int[100][];
        restorePowerMeter = false;
        savedStates = new int[8];
        savedMenus = new int[8];
        savedSelections = new int[8];
        savedScrolls = new int[8];
        pageNumber = 1;
        holeCompleted = false;
        roundSnapshot = new int[14];
        showFrontNine = true;
        maxOpponent = 1;
        unlockAllCheatUsed = 0;
        maxScoringType = 0;
        maxDifficulty = 1;
        resultText = "";
        resultTitle = "";
        leaderboardNames = new String[8];
        leaderboardTotals = new byte[8];
        leaderboardToPar = new byte[8];
        leaderboardOrder = new byte[8];
        leaderboardRanks = new String[8];
        flyoverPointCount = 0;
        reviewFlyover = false;
        flyoverManualMode = false;
        flyoverMoving = false;
        minimapImage = null;
        minimapMargin = 1;
        minimapPalette = new int[]{-11236324, -12356335, -7221451, -6234812, -10432456, -6234812, -466271, -7301800, -16399130,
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
            panelDirtyBits = -1;
            redrawHud = true;
            fullRedraw = true;
            stopSound();
            // Music resumes only from these states, and only if isMusicPlaying reports true.
            musicWasPlaying = (state == 13 && menuId == 262149 || state == 1 && menuMusic || state == 18) && isSoundActive();
            if (state == 6) {
                openPauseMenu();
            }
            if (state == 13 || state == 9) {
                int menuBlock;
                int menu;
                int selection;
                // Screens whose low byte is 1 to 4 are reopened with argument 2, and screens 65561
                // and 65562 with argument 1. Any other screen returns here without reopening.
                if ((menuBlock = menuId & 0xff) > 0 && menuBlock < 5) {
                    menu = menuId;
                    selection = 2;
                } else {
                    if (menuId != 65561 && menuId != 65562) {
                        return;
                    }
                    menu = menuId;
                    selection = 1;
                }
                openMenu(menu, selection);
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
        if ((keyStates[2] & debugCheatKeys[debugCheatProgress]) != 0) {
            matched = 1;
            debugCheatProgress++;
            if (debugCheatProgress == debugCheatKeys.length) {
                debugKeysEnabled = true;
                debugCheatProgress = 0;
                menuEntries[(menuOffsets[17] & 0xff) + 4] = 83;
                saveSettings();
                // Pushed first, so that back on the notice returns to the menu it came from.
                pushMenu();
                openMenu(27, 1);
            }
        }
        if ((keyStates[2] & unlockAllCheatKeys[unlockAllCheatProgress]) != 0) {
            matched = 1;
            unlockAllCheatProgress++;
            if (unlockAllCheatProgress == unlockAllCheatKeys.length) {
                maxOpponent = 6;
                maxScoringType = 2;
                unlockedStages = 268435455;
                maxDifficulty = 2;
                unlockAllCheatUsed = 1;
                playerSkills = 26214;
                unlockAllCheatProgress = 0;
                saveSettings();
                // Pushed first, so that back on the notice returns to the menu it came from.
                pushMenu();
                openMenu(28, 1);
            }
        }
        // Frames with no new press never reset progress.
        if (keyStates[2] != 0 && matched == 0) {
            debugCheatProgress = 0;
            unlockAllCheatProgress = 0;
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
            // 50 ms per frame, or 25 ms when playState is 1. That is about 20 or 40 frames per
            // second.
            long frameTime = 50L;
            if (playState == 1) {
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
        // The sound worker is ended before stopSound and destroyApp run.
        SoundManager.threadRunning = false;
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
                frontendOpenHidden = !Frontend.isPending();
                if (Frontend.isDone()) {
                    frontendCloseHidden = false;
                    break;
                }
                frontendCloseHidden = true;
                break;
            case 2:
                paintUnload();
                break;
            case 4:
                drawLoadingScreen();
                break;
            case 6:
                paintPlay();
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
                    font.drawString(graphics, getText(325), 64, 145, Graphics.HCENTER | Graphics.VCENTER);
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
                    g.setColor(menuId == 14 ? -15446884 : 0);
                    g.fillRect(0, 0, 128, 160);
                    if (menuId != 14) {
                        font.drawString(graphics, getText(313), 2, 159, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    // Any exception in this screen data lookup just leaves the right label
                    // undrawn.
                    try {
                        if ((menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) != 90) {
                            font.drawString(graphics, getText(312), 126, 159, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    } catch (Exception ignored) {}
                }
                if (menuId != 14) {
                    if (fullRedraw) {
                        redrawWorld = true;
                        mapViewDrawn = false;
                        redrawHud = true;
                        paintPlay();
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
                        font.drawString(graphics, getText(325), 64, 135, Graphics.HCENTER);
                    }
                    font.drawString(graphics, getText(323), 64, 150, Graphics.HCENTER);
                }
                break;
            case 19:
                g.setClip(0, 0, 128, 160);
                paintBackground();
                font.drawWrapped(graphics, getText(324), 64, 36, Graphics.TOP | Graphics.HCENTER);
                if (frameCount % 20 < 10) {
                    font.drawString(graphics, getText(325), 64, 145, Graphics.HCENTER | Graphics.VCENTER);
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
                    loadAssetsStep(stateTimer);
                    return;
                }
                break;
            case 2:
                unloadGameStep(stateTimer);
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
                    startFlyover();
                    setZoomedView(false);
                    centerCameraOn(teePos);
                    bannerVisible = false;
                    setState(6);
                    resetKeys(3);
                    return;
                }
                break;
            case 13:
                // State 13 clears these, then falls through to the shared screen update.
                holeCompleted = false;
                currentHole = 0;
            case 9:
            case 16:
                updateMenu();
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
            loadStartTime = System.currentTimeMillis();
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
            menuEntries = getShortArray(6);
            menuOffsets = getResource(7);
            slopeNormals = getIntArray(21);
            groundRestitution = getIntArray(18);
            groundRebound = getIntArray(20);
            rollFriction = getIntArray(19);
            clubSpeeds = getIntArray(22);
            clubLofts = getIntArray(23);
            clubLaunchAngles = getIntArray(24);
            clubsInBag = getResource(25);
            roundFormatTable = getResource(8);
            careerStageTable = getResource(9);
            cpuSkills = getShortArray(10);
            skillSpeedFactors = getShortArray(11);
            roughMeterSpeeds = getIntArray(12);
            bunkerMeterSpeeds = getIntArray(13);
            opponentSpreadShort = getResource(14);
            opponentSpreadLong = getResource(15);
            for (int i = 0; i <= 6; i++) {
                skillRangeTables[i] = getShortArray(34 + i);
                skillCarryTables[i] = getShortArray(41 + i);
            }
            // square root lookup table, stored as unsigned bytes
            byte[] rootBytes;
            squareRootTable = new int[(rootBytes = getResource(26)).length];
            for (int i = rootBytes.length - 1; i >= 0; i--) {
                // Masking reads each byte as 0 to 255 instead of as a signed Java byte.
                squareRootTable[i] = rootBytes[i] & 0xff;
            }
            cpuSpreadTable = getResource(27);
            holePars = getResource(31);
            stageSuccessors = getResource(32);
            course2HoleMap = getResource(33);
            slopeNormalIndex = getResource(30);
            getIntArray(28);
            getIntArray(29);
            sineTable = getShortArray(16);
            arctangentTable = getResource(17);
            // Releases the /d1 pack once every table above has been read. The font and menu
            // sprites were built in earlier steps.
            clearResources();
            break;
        case 4:
            font.prepareFrames(0, 0, -1, -1);
            font.setPalette(0);
            return;
        case 5:
            if (System.currentTimeMillis() - loadStartTime < 0L) {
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

    private static void loadAssetsStep(int step) {
        if (!assetsLoaded) {
            // Lock value 1 makes keyPressed and keyRepeated ignore input until step 15 calls
            // resetKeys(0).
            resetKeys(1);
            switch (step) {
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
                initAnimation(2, 3, 0, 3, 262144, 1);
                initAnimation(3, 3, 3, 2, 262144, 2);
                initAnimation(4, 2, 23, 6, 262144, 1);
                initAnimation(5, 2, 23, 6, 262144, 1);

                for (int i = 0; i < 2; ++i) {
                    if (i == 0) {
                        initAnimation(0, 10, 0, 6, 0, 2);
                        animationFrame[0] = 6;
                    } else {
                        initAnimation(1, 11, 0, 6, 0, 2);
                        animationFrame[1] = 6;
                    }
                }

                System.gc();
                resetKeys(0);
                // Once loaded is set, later calls do nothing.
                assetsLoaded = true;
                logoSprite = null;
                System.currentTimeMillis();
                setState(17);
                break;
            default:
                // Steps 3 and up load sprite step-3 from the /d2 pack opened at step 2.
                loadSprite(step - 3);
                return;
            }
        }
    }

    private static void unloadGameStep(int step) {
        switch (step) {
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
        System.out.println("loadSprites: " + index);

        try {
            sprites[index] = new Sprite();
            sprites[index].load(getResource(index), 0);
            // Drops the pack's reference to the raw entry once the sprite is loaded.
            releaseResource(index);
            System.gc();
            if (index != 6) {
                sprites[index].prepareFrames(0, 0, -1, -1);
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    private static void drawProgressBar(int progress) {
        meterBarY = 150;
        progressBarX = 23;
        graphics.setColor(23768);
        graphics.fillRect(progressBarX - 1, meterBarY, 85, 8);
        graphics.setColor(16777215);
        graphics.drawLine(progressBarX - 1, meterBarY, progressBarX + 83, meterBarY);
        graphics.drawLine(progressBarX - 1, meterBarY + 8 - 1, progressBarX + 83, meterBarY + 8 - 1);
        graphics.drawLine(progressBarX - 2, meterBarY + 1, progressBarX - 2, meterBarY + 8 - 2);
        graphics.drawLine(progressBarX + 83 + 1, meterBarY + 1, progressBarX + 83 + 1, meterBarY + 8 - 2);
        graphics.setColor(15226880);
        // The fill width is progress*5+5 pixels: 0 gives 5 and 16 gives 85, the full width of the
        // frame drawn above.
        graphics.fillRect(progressBarX - 1, meterBarY + 1, progress * 5 + 5, 6);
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
            if ((text = getText(loadingTipTextId)) == null) {
                text = "";
            }

            font.spacing = 3;
            short[] lines = font.wrapText(text, 124);
            font.drawWrappedText(graphics, text, lines, 64, 63, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
            font.drawString(graphics, getText(148) + "\n" + getText(45 + currentCourse), 64, 140, Graphics.HCENTER | Graphics.VCENTER);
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
        if (keyCode == KEY_NUM5) {
            key5Pressed = true;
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
     * Each key maps to one bit. Unlisted codes, along with -10 and -11, give 0 and set nothing.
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
        case KEY_POUND:
            return 524288;
        case KEY_STAR:
            return 262144;
        case KEY_NUM0:
            return 1;
        case KEY_NUM1:
            return 2;
        case KEY_NUM2:
            return 4;
        case KEY_NUM3:
            return 8;
        case KEY_NUM4:
            return 16;
        case KEY_NUM5:
            return 32;
        case KEY_NUM6:
            return 64;
        case KEY_NUM7:
            return 128;
        case KEY_NUM8:
            return 256;
        case KEY_NUM9:
            return 512;
        }

        return 0;
    }

    // Resource pack layout: 16-bit entry count, 32-bit little-endian offsets, then the entry data.
    private static boolean loadResourceFile(String path) {
        clearResources();

        try {
            DataInputStream in;
            packOffsetCount = (in = new DataInputStream("a".getClass().getResourceAsStream(path))).read() & 255;
            packOffsetCount += (in.read() & 255) << 8;
            packOffsets = new int[packOffsetCount];

            for (int i = 0; i < packOffsetCount; ++i) {
                packOffsets[i] = in.read() & 255;
                packOffsets[i] += (in.read() & 255) << 8;
                packOffsets[i] += (in.read() & 255) << 16;
                packOffsets[i] += (in.read() & 255) << 24;
            }

            packEntries = new byte[packOffsetCount][];

            // Entry i runs from offset i to offset i+1, so the last offset only closes the
            // previous entry, and n offsets yield n-1 entries. Entries are read back to back, so
            // the offsets must be ascending and contiguous. Zero-size entries stay null.
            for (int i = 0; i < packOffsetCount - 1; ++i) {
                int size = packOffsets[i + 1] - packOffsets[i];
                if (size > 0) {
                    packEntries[i] = new byte[size];
                    in.readFully(packEntries[i]);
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
        packOffsets = null;
        packEntries = null;
        // A packOffsetCount of 0 makes every getResource call return null.
        packOffsetCount = 0;
        System.gc();
    }

    private static void releaseResource(int index) {
        // Out-of-range indices and an unloaded pack are ignored.
        if (index < 0 || index >= packOffsetCount - 1 || packEntries == null) return;
        packEntries[index] = null;
    }

    private static byte[] getResource(int index) {
        // Valid indices are 0 to packOffsetCount-2. After clearResources, packOffsetCount is 0, so every
        // lookup returns null until the next pack is loaded.
        if (index < 0 || index >= packOffsetCount - 1) return null;
        int size = packOffsets[index + 1] - packOffsets[index];
        if (size == 0) return null;
        return packEntries[index];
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

    // Texts are zero-terminated; textEndOffsets holds the start offset of each following text.
    private static void setTextData(byte[] text) {
        textData = text;
        int count = 0;

        int i;
        for (i = 0; i < textData.length; ++i) {
            if (textData[i] == 0) {
                ++count;
            }
        }

        textEndOffsets = new short[count];
        count = 0;

        for (i = 0; i < textData.length; ++i) {
            if (textData[i] == 0) {
                // Example: the bytes "ab\0c\0" give textEndOffsets {3, 5}. Text 1 starts at 3, and 5
                // marks where text 1 ends.
                textEndOffsets[count++] = (short) (i + 1);
            }
        }

    }

    private static String getText(int index) {
        // Text 0 starts at 0 and text k at textEndOffsets[k-1]; offsets are masked so they read as
        // unsigned. The length excludes the terminator. With "ab\0c\0", getText(1) gives start 3
        // and length 5-3-1 = 1. index must be below the number of terminators.
        int start = index == 0 ? 0 : textEndOffsets[index - 1] & '\uffff';
        int length;
        if ((length = (textEndOffsets[index] & '\uffff') - start - 1) == 0) return "";

        try {
            return new String(textData, start, length, "UTF-8");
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
        SoundManager.soundsLoaded = soundEnabled;
        SoundManager.pendingPlayRequest = true;
    }

    private static synchronized void stopSound() {
        SoundManager.pendingStopRequest = true;
        SoundManager.soundsLoaded = soundEnabled;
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
            resetProgress();

            try {
                RecordEnumeration enumeration;
                store = RecordStore.openRecordStore(storeName, true);
                if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                    int i;
                    byte[] record;
                    // A record counts only if its first byte is 35 and it is exactly 435 bytes
                    // long. Anything else leaves the values set by resetProgress.
                    if ((record = store.getRecord(enumeration.nextRecordId()))[0] == 35 && record.length == 435) {
                        showCpuTurns = record[3] == 1;
                        difficultyLevel = record[4];
                        playerGolfer = record[425];
                        tournamentChoices[0] = record[403];
                        tournamentChoices[1] = record[407];
                        tournamentChoices[2] = record[411];
                        currentHole = record[415];
                        tournamentChoices[3] = record[419];
                        hardUnlocked = record[379] == 1;
                        setupChoices[0] = record[383] - 3;
                        setupChoices[1] = record[429];
                        opponentGolfer = record[391];
                        setupChoices[3] = record[395];
                        setupChoices[4] = record[399];
                        savedOpponentGolfer = record[391];
                        tournamentInProgress = record[433] == 1;
                        roundInProgress = record[434] == 1;

                        for (i = 0; i < 14; ++i) {
                            roundSnapshot[i] = record[5 + i];
                        }

                        for (i = 0; i < 18; ++i) {
                            playerScores[i] = record[19 + i];
                            opponentScores[i] = record[37 + i];
                        }

                        longestDrive = readIntLE(record, 59);
                        playerSkills = readIntLE(record, 63);
                        unlockedStages = readIntLE(record, 71);
                        clearedStages = readIntLE(record, 75);
                        maxDifficulty = record[79];
                        maxScoringType = record[80];
                        unlockAllCheatUsed = record[81];

                        for (i = 0; i < 144; ++i) {
                            leaderboardHoleStrokes[i / 18][i % 18] = record[82 + i];
                        }

                        stagesClearedShown = record[226] == 1;

                        for (i = 0; i < 8; ++i) {
                            holesPlayed[i] = record[227 + i];
                        }

                        for (i = 0; i < 8; ++i) {
                            for (int j = 0; j < 18; ++j) {
                                plannedStrokes[i][j] = record[235 + i * 18 + j];
                            }
                        }

                        frontendOpened = record[423] == 1;
                        holeCompleted = record[424] == 1;
                    }
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        } else {
            (data = new byte[435])[0] = 35;
            data[3] = (byte) (showCpuTurns ? 1 : 0);
            data[4] = (byte) difficultyLevel;
            data[425] = (byte) playerGolfer;
            data[403] = (byte) tournamentChoices[0];
            data[407] = (byte) tournamentChoices[1];
            data[411] = (byte) tournamentChoices[2];
            // This byte is written from resumeHole, but loading restores it into currentHole.
            data[415] = (byte) resumeHole;
            data[419] = (byte) tournamentChoices[3];
            data[379] = (byte) (hardUnlocked ? 1 : 0);
            data[383] = (byte) (setupChoices[0] + 3);
            data[387] = (byte) setupChoices[2];
            data[391] = (byte) savedOpponentGolfer;
            data[395] = (byte) setupChoices[3];
            data[399] = (byte) setupChoices[4];
            data[429] = (byte) setupChoices[1];
            data[433] = (byte) (tournamentInProgress ? 1 : 0);
            data[434] = (byte) (roundInProgress ? 1 : 0);

            int i;
            for (i = 0; i < 14; ++i) {
                data[5 + i] = (byte) roundSnapshot[i];
            }

            for (i = 0; i < 18; ++i) {
                data[19 + i] = playerScores[i];
                data[37 + i] = opponentScores[i];
            }

            writeIntLE(data, 59, longestDrive);
            writeIntLE(data, 63, playerSkills);
            writeIntLE(data, 71, unlockedStages);
            writeIntLE(data, 75, clearedStages);
            data[79] = maxDifficulty;
            data[80] = (byte) maxScoringType;
            data[81] = (byte) unlockAllCheatUsed;

            // leaderboardHoleStrokes is stored row by row: 8 rows of 18 fill bytes 82 to 225. plannedStrokes uses
            // the same order at 235 to 378.
            for (i = 0; i < 144; ++i) {
                data[82 + i] = leaderboardHoleStrokes[i / 18][i % 18];
            }

            data[226] = (byte) (stagesClearedShown ? 1 : 0);

            for (i = 0; i < 8; ++i) {
                data[227 + i] = holesPlayed[i];
            }

            for (i = 0; i < 8; ++i) {
                for (int j = 0; j < 18; ++j) {
                    data[235 + i * 18 + j] = plannedStrokes[i][j];
                }
            }

            data[423] = (byte) (frontendOpened ? 1 : 0);
            data[424] = (byte) (holeCompleted ? 1 : 0);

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
                        estimate = squareRootTable[number >> 20];
                        shift = 6;
                    } else {
                        estimate = squareRootTable[number >> 18];
                        shift = 5;
                    }
                } else if (number < 1073741824) {
                    estimate = squareRootTable[number >> 22];
                    shift = 7;
                } else {
                    estimate = squareRootTable[number >> 24];
                    shift = 8;
                }
            } else if (number >= 1048576) {
                if (number < 4194304) {
                    estimate = squareRootTable[number >> 14];
                    shift = 3;
                } else {
                    estimate = squareRootTable[number >> 16];
                    shift = 4;
                }
            } else if (number >= 262144) {
                estimate = squareRootTable[number >> 12];
                shift = 2;
            } else {
                estimate = squareRootTable[number >> 10];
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
                int small = squareRootTable[number] >> 4;
                if (scaled) {
                    small <<= 8;
                }

                return small;
            }

            if (number >= 4096) {
                if (number < 16384) {
                    root = (squareRootTable[number >> 6] >> 1) + 1;
                } else {
                    root = (squareRootTable[number >> 8] >> 0) + 1;
                }
            } else if (number < 1024) {
                root = (squareRootTable[number >> 2] >> 3) + 1;
            } else {
                root = (squareRootTable[number >> 4] >> 2) + 1;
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
    private static int fixedMul(final int a, final int b) {
        return (int) ((long) a * b >> 16);
    }

    /**
     * This returns dividend / divisor, with the divisor first. fixedDiv(0x20000, 0x10000) gives 0x8000, which
     * is 0.5. A zero divisor is replaced by the raw value 1, so the result becomes dividend shifted left
     * by 16.
     */
    private static int fixedDiv(int divisor, final int dividend) {
        if (divisor == 0) {
            divisor = 1;
        }
        return (int) (((long) dividend << 16) / divisor);
    }

    // Newton iteration for the square root of a 16.16 value.
    private static long fixedSqrt(final long value) {
        // The input must not be negative. The guess starts at (value + 1.0) / 2 and runs eight fixed
        // Newton steps. value is shifted up 16 so the quotient stays in 16.16. For 4.0 (262144) the
        // guess goes 163840, then about 134348, converging on 131072 (2.0). An input of 0 halves
        // the guess each step and returns 128, not 0.
        long guess = value + 65536L >> 1;
        for (int i = 0; i < 8; ++i) {
            guess = (guess + (value << 16) / guess >> 1);
        }
        return guess;
    }

    private static int randomInt(final int bound) {
        return Math.abs(GameCanvas.random.nextInt()) % bound;
    }

    private static void setVector(final int[] vector, final int x, final int y, final int z) {
        vector[0] = x;
        vector[1] = y;
        vector[2] = z;
    }

    private static void copyVector(final int[] target, final int[] source) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
    }

    private static int vectorLength(final int[] vector) {
        // Each square is shifted back to 16.16 before the sum.
        return (int) fixedSqrt(((long) vector[0] * vector[0] >> 16) + ((long) vector[1] * vector[1] >> 16) + ((long) vector[2] * vector[2] >> 16));
    }

    private static void addVector(final int[] vector, final int[] other) {
        vector[0] += other[0];
        vector[1] += other[1];
        vector[2] += other[2];
    }

    private static void subtractVector(final int[] vector, final int[] other) {
        vector[0] -= other[0];
        vector[1] -= other[1];
        vector[2] -= other[2];
    }

    private static void scaleVector(final int[] vector, final int scale) {
        vector[0] = (int) ((long) vector[0] * scale >> 16);
        vector[1] = (int) ((long) vector[1] * scale >> 16);
        vector[2] = (int) ((long) vector[2] * scale >> 16);
    }

    private static void crossProduct(final int[] result, final int[] a, final int[] b) {
        final long ax = a[0];
        final long ay = a[1];
        final long az = a[2];
        final long bx = b[0];
        final long by = b[1];
        final long bz = b[2];
        // The inputs are read into locals first, so the result array may be the same as either
        // input.
        result[0] = (int) (ay * bz - az * by >> 16);
        result[1] = (int) (az * bx - ax * bz >> 16);
        result[2] = (int) (ax * by - ay * bx >> 16);
    }

    private static int dotProduct(final int[] a, final int[] b) {
        // Dropping 8 bits from each factor keeps each product in 16.16 without a long, at the cost
        // of low-bit precision. Each product must stay below 32768.0 to fit an int.
        return (a[0] >> 8) * (b[0] >> 8) + (a[1] >> 8) * (b[1] >> 8) + (a[2] >> 8) * (b[2] >> 8);
    }

    private static void normalizeVector(final int[] vector) {
        final long x = vector[0];
        final long y = vector[1];
        final long z = vector[2];
        long length = fixedSqrt(x * x + y * y + z * z >> 16);
        // A zero vector stays zero, since every numerator is 0.
        if (length == 0L) {
            length = 1L;
        }
        // Dividing by the length gives a unit vector, where 1.0 is 65536.
        vector[0] = (int) ((x << 16) / length);
        vector[1] = (int) ((y << 16) / length);
        vector[2] = (int) ((z << 16) / length);
    }

    private static void rotateVectorYaw(final int[] vector, final int degrees) {
        final int x = vector[0];
        final int y = vector[1];
        final int cosine = cosDegrees(degrees);
        final int sine = sinDegrees(degrees);
        // Only the first two components are rotated, by the given degrees. The third is left as is.
        vector[0] = fixedMul(x, cosine) - fixedMul(y, sine);
        vector[1] = fixedMul(y, cosine) + fixedMul(x, sine);
    }

    // Quarter-wave sine table lookup mirrored to the full 4096-step circle.
    private static int sineLookup(int angle) {
        // Masking with 0xFFF wraps any int, negatives included, into 0..4095. The table is read at
        // indices 0..1024, so sineTable needs at least 1025 entries. For example, 3000 is 952 past
        // the half turn and returns -sineTable[952].
        if ((angle &= 0xFFF) > 2048) {
            final int pastHalfTurn;
            if ((pastHalfTurn = angle - 2048) > 1024) {
                return -GameCanvas.sineTable[2048 - pastHalfTurn];
            }
            return -GameCanvas.sineTable[pastHalfTurn];
        } else {
            if (angle > 1024) {
                return GameCanvas.sineTable[2048 - angle];
            }
            return GameCanvas.sineTable[angle];
        }
    }

    private static int cosineLookup(final int angle) {
        return sineLookup(angle + 1024);
    }

    private static int sinDegrees(final int degrees) {
        // Degrees convert to table steps with truncation, so 90 becomes 1024. The shift by 4
        // multiplies the table value by 16 before it enters the 16.16 products in rotateVectorYaw.
        return sineLookup(degrees * 4096 / 360) << 4;
    }

    private static int cosDegrees(final int degrees) {
        return cosineLookup(degrees * 4096 / 360) << 4;
    }

    // Octant-based arctangent using the lookup table, result in 4096 steps per turn.
    private static int atan2Angle(final int x, final int y) {
        // With a zero first argument, a non-negative second gives 1024 and a negative one gives
        // 3072. Elsewhere the divisor is always the larger magnitude, so it is never zero and the
        // index stays in 0..512. arctangentTable therefore needs 513 entries. Table bytes are doubled, so
        // each octant spans up to 511 steps.
        if (x == 0) {
            if (y >= 0) {
                return 1024;
            }
            return 3072;
        } else if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    return 1 + ((GameCanvas.arctangentTable[y * 512 / x] & 0xFF) << 1);
                }
                return 1023 - ((GameCanvas.arctangentTable[x * 512 / y] & 0xFF) << 1);
            } else {
                final int negatedY = -y;
                if (x >= negatedY) {
                    return 4095 - ((GameCanvas.arctangentTable[negatedY * 512 / x] & 0xFF) << 1);
                }
                return 3073 + ((GameCanvas.arctangentTable[x * 512 / negatedY] & 0xFF) << 1);
            }
        } else {
            final int negatedX = -x;
            if (y >= 0) {
                if (negatedX >= y) {
                    return 2047 - ((GameCanvas.arctangentTable[y * 512 / negatedX] & 0xFF) << 1);
                }
                return 1025 + ((GameCanvas.arctangentTable[negatedX * 512 / y] & 0xFF) << 1);
            } else {
                final int negatedY = -y;
                if (negatedX >= negatedY) {
                    return 2049 + ((GameCanvas.arctangentTable[negatedY * 512 / negatedX] & 0xFF) << 1);
                }
                return 3071 - ((GameCanvas.arctangentTable[negatedX * 512 / negatedY] & 0xFF) << 1);
            }
        }
    }

    private static int headingAngle(final int dx, final int dy) {
        // Dropping 8 fractional bits keeps x * 512 within int range in atan2Angle. The second
        // component is negated, so (0, positive) gives 3072. Inputs both under 1/256 become zero
        // and return 1024.
        return atan2Angle(dx >> 8, -(dy >> 8));
    }

    private static int randomRange(final int min, final int max) {
        // The result lies in min..max inclusive, so max must be at least min. For example,
        // randomRange(3, 5) gives 3, 4 or 5.
        return min + Math.abs(GameCanvas.random.nextInt()) % (max - min + 1);
    }

    private static void initAnimation(final int slot, final int sprite, final int firstFrame, final int frames, final int flags, final int frameTicks) {
        GameCanvas.animationSprite[slot] = sprite;
        GameCanvas.animationFirstFrame[slot] = firstFrame;
        GameCanvas.animationFrameCount[slot] = frames;
        GameCanvas.animationFrame[slot] = 0;
        GameCanvas.animationTicksLeft[slot] = frameTicks;
        GameCanvas.animationFrameTicks[slot] = frameTicks;
        GameCanvas.animationFlags[slot] = flags;
    }

    private static void playAnimation(final int slot, final int firstFrame, final int frames) {
        // A slot restarts only when its first frame changes or its run has ended. Calling this
        // every tick with the same values leaves a running animation alone. Sprite, tick count and
        // flags are kept.
        if (GameCanvas.animationFirstFrame[slot] != firstFrame || isAnimationFinished(slot)) {
            GameCanvas.animationFirstFrame[slot] = firstFrame;
            GameCanvas.animationFrameCount[slot] = frames;
            GameCanvas.animationFrame[slot] = 0;
            GameCanvas.animationTicksLeft[slot] = GameCanvas.animationFrameTicks[slot];
        }
    }

    private static void drawAnimation(final int slot, final int x, final int y) {
        if (GameCanvas.animationFrame[slot] < GameCanvas.animationFrameCount[slot]) {
            // Only sprite indices 10 and 11 are remapped. Each branch folds one onto the other, so
            // both draw as 11 or both as 10. For example, opponentGolfer 0 with playerGolfer 2 gives 11, and a
            // nonzero opponentGolfer with currentPlayer 0 and playerGolfer 3 gives 10. Every other index passes
            // through.
            GameCanvas.sprites[(GameCanvas.opponentGolfer != 0) ? ((GameCanvas.currentPlayer == 0) ? ((GameCanvas.playerGolfer == 3) ? ((GameCanvas.animationSprite[slot] == 11) ? (GameCanvas.animationSprite[slot] - 1) : GameCanvas.animationSprite[slot]) : ((GameCanvas.animationSprite[slot] == 10) ? (GameCanvas.animationSprite[slot] + 1) : GameCanvas.animationSprite[slot])) : ((GameCanvas.opponentGolfer == 1) ? ((GameCanvas.animationSprite[slot] == 10) ? (GameCanvas.animationSprite[slot] + 1) : GameCanvas.animationSprite[slot]) : ((GameCanvas.animationSprite[slot] == 11) ? (GameCanvas.animationSprite[slot] - 1) : GameCanvas.animationSprite[slot]))) : ((GameCanvas.playerGolfer == 2) ? ((GameCanvas.animationSprite[slot] == 10) ? (GameCanvas.animationSprite[slot] + 1) : GameCanvas.animationSprite[slot]) : ((GameCanvas.animationSprite[slot] == 11) ? (GameCanvas.animationSprite[slot] - 1) : GameCanvas.animationSprite[slot]))].drawFrame(GameCanvas.graphics, GameCanvas.animationFirstFrame[slot] + GameCanvas.animationFrame[slot], x, y);
        }
        if (GameCanvas.state != 6) {
            return;
        }
        int frameTicks;
        if (GameCanvas.animationFrame[slot] >= GameCanvas.animationFrameCount[slot]) {
            frameTicks = 0;
        } else {
            frameTicks = GameCanvas.animationFrameTicks[slot];
        }
        int advanceTicks = frameTicks;
        if (frameTicks == 0) {
            advanceTicks = frameTicks;
            // looping animations keep ticking after the last frame
            if ((GameCanvas.animationFlags[slot] & 0x40000) != 0) {
                advanceTicks = GameCanvas.animationFrameTicks[slot];
            }
        }
        if (advanceTicks != 0) {
            --GameCanvas.animationTicksLeft[slot];
            if (GameCanvas.animationTicksLeft[slot] == 0) {
                GameCanvas.animationTicksLeft[slot] = GameCanvas.animationFrameTicks[slot];
                ++GameCanvas.animationFrame[slot];
                if (GameCanvas.animationFrame[slot] >= GameCanvas.animationFrameCount[slot] && (GameCanvas.animationFlags[slot] & 0x40000) != 0) {
                    GameCanvas.animationFrame[slot] = 0;
                }
            }
        }
    }

    private static boolean isAnimationFinished(final int slot) {
        // This uses equality rather than >=, so callers that want a restart set animationFrame exactly
        // to animationFrameCount.
        return GameCanvas.animationFrame[slot] == GameCanvas.animationFrameCount[slot];
    }

    // Maps an angle to the first frame of the matching facing direction (eight sectors).
    private static int facingFirstFrame(int angle) {
        // Negative angles are lifted by whole turns so the modulo below stays non-negative.
        while (angle < 0) {
            angle += 4096;
        }
        final int wrappedAngle = angle % 4096;
        int firstFrame = 18;
        final int octant;
        // wrappedAngle / 512 gives the octant. Octants 7 and 0 give 18, 1 and 2 give 6, 3 and 4 give 12, and
        // 5 and 6 give 0. Each facing therefore covers a quarter turn centred on 0, 1024, 2048 or
        // 3072. For example, 1024 is octant 2 and returns 6, and 3000 is octant 5 and returns 0.
        if ((octant = wrappedAngle * 4 / 2048) >= 1) {
            if (octant < 3) {
                firstFrame = 6;
            } else if (octant < 5) {
                firstFrame = 12;
            } else {
                if (octant >= 7) {
                    return firstFrame;
                }
                firstFrame = 0;
            }
        }
        return firstFrame;
    }

    private static void updateGolferFacing() {
        if (!isAnimationFinished(GameCanvas.currentPlayer)) {
            return;
        }
        final int firstFrame;
        if ((firstFrame = facingFirstFrame(GameCanvas.aimHeading)) != GameCanvas.animationFirstFrame[GameCanvas.currentPlayer]) {
            playAnimation(GameCanvas.currentPlayer, firstFrame, 6);
            // Setting animationFrame to the frame count leaves the slot finished. The new facing is
            // recorded in animationFirstFrame without playing the six frames.
            GameCanvas.animationFrame[GameCanvas.currentPlayer] = 6;
        }
    }

    private static void startSwingAnimation() {
        centerCameraForSwing();
        final int firstFrame = facingFirstFrame(GameCanvas.shotHeading);
        // Forcing the slot into its finished state makes playAnimation restart it even when the
        // facing is unchanged.
        GameCanvas.animationFrame[GameCanvas.currentPlayer] = GameCanvas.animationFrameCount[GameCanvas.currentPlayer];
        playAnimation(GameCanvas.currentPlayer, firstFrame, 6);
        // The first frame is then held for 7 ticks instead of the slot's usual tick count.
        GameCanvas.animationTicksLeft[GameCanvas.currentPlayer] = 7;
    }

    private static void centerCameraForSwing() {
        final boolean onGreen;
        setZoomedView(onGreen = isOnGreen(GameCanvas.liePos));
        final int[] center = new int[3];
        copyVector(center, GameCanvas.liePos);
        int shiftY = 0;
        if (!onGreen) {
            // 3145728 is 48.0 in 16.16. When not on the green, the copy moves 48 units along the second
            // axis toward the target's side before centring. cameraOffsetY holds the opposite
            // shift.
            shiftY = ((GameCanvas.liePos[1] > GameCanvas.aimPoint[1]) ? -1 : 1) * 3145728;
            center[1] += shiftY;
        }
        centerCameraOn(center);
        GameCanvas.cameraOffsetY = -shiftY;
        GameCanvas.cameraLocked = !GameCanvas.zoomedView;
    }

    private static byte holePar(final int holeIndex) {
        if (GameCanvas.currentCourse == 2) {
            return GameCanvas.holePars[GameCanvas.course2HoleMap[holeIndex]];
        }
        // currentCourse selects a row of 18 bytes, and currentCourse 2 goes through course2HoleMap instead. Callers pass
        // currentHole - 1, so holes count from 1.
        return GameCanvas.holePars[GameCanvas.currentCourse * 18 + holeIndex];
    }

    private static void saveBallPos(final int slot) {
        copyVector(GameCanvas.slotBallPos[slot], GameCanvas.liePos);
        // holeStrokes is a byte, stored per side in slotStrokes.
        GameCanvas.slotStrokes[slot] = GameCanvas.holeStrokes;
    }

    private static void restoreBallPos(final int slot) {
        copyVector(GameCanvas.liePos, GameCanvas.slotBallPos[slot]);
        // Height is recomputed from the terrain rather than taken from the stored position.
        // currentBallPos is then synced to the restored position.
        GameCanvas.liePos[2] = heightAt(GameCanvas.liePos);
        copyVector(GameCanvas.currentBallPos, GameCanvas.liePos);
        GameCanvas.holeStrokes = GameCanvas.slotStrokes[slot];
    }

    private static boolean isLocked() {
        return false;
    }

    private static void updateGameState() {
        if (GameCanvas.playState != 16) {
            updateTurn();
        }
        // cpuTurnSkipped latches on the first trigger, so this block runs once even though skipCpuTurn
        // stays true afterwards. skipShot is skipped in states 0 and 9.
        if (isCpuGolfer(GameCanvas.currentPlayer) && ((GameCanvas.keyStates[2] & 0x4020) != 0 || GameCanvas.skipCpuTurn) && !GameCanvas.cpuTurnSkipped) {
            GameCanvas.skipCpuTurn = true;
            GameCanvas.cpuTurnSkipped = true;
            GameCanvas.redrawHud = true;
            if (GameCanvas.playState != PLAY_CPU_SHOT && GameCanvas.playState != 0) {
                skipShot();
            }
        }
        switch (GameCanvas.playState) {
            case 0: {
                GameCanvas.reviewFlyover = false;
                GameCanvas.flyoverManualMode = false;
                if (!GameCanvas.bannerVisible) {
                    handleAimInput();
                }
                break;
            }
            case 1: {
                updateSwingMeter();
                break;
            }
            case 2: {
                if (GameCanvas.animationFrame[GameCanvas.currentPlayer] >= 3) {
                    // The accepted range is -8..7. The values -9 and 8, which simulateSwing clamps
                    // to, take the message branch.
                    if (GameCanvas.swingAccuracy > -9 && GameCanvas.swingAccuracy < 8) {
                        requestSound(GameCanvas.currentClub >= 13 ? 6 : 4);
                        GameCanvas.playState = 4;
                        GameCanvas.redrawHud = true;
                        break;
                    }
                    resetKeys(5);
                    showMessage(getText(221), null, 0, 20);
                    GameCanvas.playState = 6;
                    GameCanvas.shotResult = -1;
                    setTimeout(20, GameCanvas.turnState - 2, true);
                    requestSound(-2);
                    return;
                }
                break;
            }
            case 3: {
                // The countdown ends at once when no banner is up or the key is pressed.
                --GameCanvas.waitTimer;
                if (!GameCanvas.bannerVisible || (GameCanvas.keyStates[2] & 0x4020) != 0) {
                    GameCanvas.waitTimer = -1;
                }
                if (GameCanvas.waitTimer < 0) {
                    GameCanvas.playState = 8;
                    break;
                }
                break;
            }
            case 4: {
                if (GameCanvas.spinControl) {
                    if ((GameCanvas.keyStates[1] & 0x404) != 0) {
                        // topSpin stays within -3..3 and sideSpin within -2..2, and both change
                        // only while spinControl is set.
                        if (GameCanvas.topSpin < 3) {
                            ++GameCanvas.topSpin;
                        }
                    } else if ((GameCanvas.keyStates[1] & 0x900) != 0 && GameCanvas.topSpin > -3) {
                        --GameCanvas.topSpin;
                    }
                    if ((GameCanvas.keyStates[1] & 0x1010) != 0) {
                        if (GameCanvas.sideSpin > -2) {
                            --GameCanvas.sideSpin;
                        }
                    } else if ((GameCanvas.keyStates[1] & 0x2040) != 0 && GameCanvas.sideSpin < 2) {
                        ++GameCanvas.sideSpin;
                    }
                }
                updateShotFlight();
                break;
            }
            case 5: {
                --GameCanvas.waitTimer;
                if (GameCanvas.waitTimer < 0) {
                    GameCanvas.waitTimer = 0;
                    GameCanvas.currentBallPos[2] = heightAt(GameCanvas.currentBallPos);
                    // Results 1 and 2 go to finishShot. A non-empty slot under autoplay goes to
                    // state 8 instead, like every other result.
                    if ((GameCanvas.shotResult != 2 && GameCanvas.shotResult != 1) || (!isHumanGolfer(GameCanvas.currentPlayer) && GameCanvas.skipCpuTurn)) {
                        GameCanvas.playState = 8;
                        break;
                    }
                    finishShot();
                }
                break;
            }
            case 6: {
                ++GameCanvas.holeStrokes;
                GameCanvas.turnStrokes++;
                // Nine or more over the byte from holePar ends the hole through state 13,
                // except in practice mode. For example, a table value of 4 and a holeStrokes of 13
                // give 9.
                if (GameCanvas.holeStrokes - holePar(GameCanvas.currentHole - 1) >= 9 && !GameCanvas.noStrokeLimit) {
                    GameCanvas.playState = PLAY_HOLE_RESULT;
                    GameCanvas.waitTimer = -1;
                    return;
                }
                GameCanvas.playState = 8;
                break;
            }
            case 7: {
                if (GameCanvas.currentHole != GameCanvas.lastHole) {
                    for (int i = 0; i < 2; i++) {
                        // This clears the top four bits that state 10 sets with 0xf0000000 and
                        // keeps the low 28 bits of each player's flags.
                        GameCanvas.playerSlots[i] &= 0xfffffff;
                    }
                    GameCanvas.currentHole = GameCanvas.nextHole;
                    if (GameCanvas.gameMode == 5 && !GameCanvas.quickPlay) {
                        GameCanvas.resumeHole = GameCanvas.currentHole;
                    }
                    if (GameCanvas.roundFormat == 2) {
                        // The mask is an int, so currentHole must stay below 32 for the bit to
                        // land.
                        GameCanvas.roundHoleMask |= 1 << GameCanvas.currentHole;
                    }
                    GameCanvas.turnState = 0;
                    setState(4);
                    return;
                }
                break;
            }
            case PLAY_CPU_SHOT: {
                if (GameCanvas.bannerVisible) {
                    break;
                }
                // Each demo entry holds nine ints in this order: three grid values, the anchor
                // position, then the end position. cpuShotPlayIndex has no bounds check, so cpuShots
                // needs an entry for every entry into this state.
                final int[] cpuShot = GameCanvas.cpuShots[GameCanvas.cpuShotPlayIndex++];
                GameCanvas.cpuSearch[2] = cpuShot[0];
                GameCanvas.cpuSearch[1] = cpuShot[1];
                GameCanvas.cpuSearch[3] = cpuShot[2];
                GameCanvas.currentBallPos[0] = cpuShot[3];
                GameCanvas.currentBallPos[1] = cpuShot[4];
                GameCanvas.currentBallPos[2] = cpuShot[5];
                GameCanvas.cpuAimPoint[0] = cpuShot[6];
                GameCanvas.cpuAimPoint[1] = cpuShot[7];
                GameCanvas.cpuAimPoint[2] = cpuShot[8];
                GameCanvas.shotHeading = headingAngle(GameCanvas.cpuAimPoint[0] - GameCanvas.currentBallPos[0], GameCanvas.cpuAimPoint[1] - GameCanvas.currentBallPos[1]);
                GameCanvas.shotResult = simulateShotPath(GameCanvas.cpuSearch[2], GameCanvas.cpuSearch[1], GameCanvas.cpuSearch[3], GameCanvas.currentBallPos, GameCanvas.shotHeading, false, false, false, false, true, false);
                ++GameCanvas.holeStrokes;
                GameCanvas.turnStrokes++;
                // Results 1 and 2 add two more to holeStrokes, three in all for this move, and set
                // consecutive to 2.
                if (GameCanvas.shotResult == 2 || GameCanvas.shotResult == 1) {
                    GameCanvas.holeStrokes += 2;
                    GameCanvas.turnStrokes = 2;
                }
                if (GameCanvas.skipCpuTurn) {
                    skipShot();
                    return;
                }
                copyVector(GameCanvas.aimPoint, GameCanvas.cpuAimPoint);
                GameCanvas.playState = 2;
                startSwingAnimation();
                GameCanvas.mapViewDrawn = false;
                GameCanvas.redrawHud = true;
                break;
            }
            case PLAY_TAP_IN: {
                if ((GameCanvas.keyStates[2] & 0x4020) == 0 && GameCanvas.bannerVisible) {
                    break;
                }
                GameCanvas.waitTimer = -1;
                ++GameCanvas.holeStrokes;
                GameCanvas.turnStrokes++;
                // shotPathLength must be at least 1 here.
                copyVector(GameCanvas.shotPath[GameCanvas.shotPathLength - 1], GameCanvas.cupPos);
                GameCanvas.shotResult = 3;
                GameCanvas.lastShotDistance = 0;
                GameCanvas.shotPathIndex = GameCanvas.shotPathLength;
                requestSound(3);
                GameCanvas.playState = 4;
                updateShotFlight();
                GameCanvas.playerSlots[GameCanvas.currentPlayer] |= 0xf0000000;
                setTimeout(0, 2, true);
                saveBallPos(GameCanvas.currentPlayer);
                break;
            }
            case 11: {
                // waitTimer -1 marks the first tick of this state, so the message is built once.
                // If a banner is already up, the early return leaves waitTimer at -1 and the
                // greenHintShown bit unset. The same message is then retried next tick.
                if (GameCanvas.waitTimer == -1) {
                    String message = "";
                    boolean showHint = false;
                    int sound = -2;
                    boolean hintEligible = false;
                    // greenHintShown keeps one bit per currentPlayer, so each side gets this hint at most
                    // once.
                    if ((GameCanvas.greenHintShown & 1 << GameCanvas.currentPlayer) == 0 && !isOnGreen(GameCanvas.liePos) && terrainAt(GameCanvas.currentBallPos) == 2 && GameCanvas.holeStrokes < holePar(GameCanvas.currentHole - 1) - 1) {
                        hintEligible = true;
                        if (GameCanvas.shotResult != 3) {
                            showHint = true;
                            message = message + getText(208);
                            sound = 5;
                        }
                    }
                    boolean closeToCup = false;
                    if (terrainAt(GameCanvas.currentBallPos) == 1) {
                        sound = 5;
                    }
                    if (isHumanGolfer(GameCanvas.currentPlayer) && !isOnGreen(GameCanvas.liePos) && isOnGreen(GameCanvas.currentBallPos) && distanceInUnits(GameCanvas.currentBallPos, GameCanvas.cupPos) < 6 && isOnGreen(GameCanvas.currentBallPos) && GameCanvas.shotResult != 3) {
                        if (showHint) {
                            message = message + "\n";
                        }
                        message = message + getText(207);
                        showHint = true;
                        closeToCup = true;
                        sound = 5;
                    }
                    if (isHumanGolfer(GameCanvas.currentPlayer)) {
                        if (hintEligible && GameCanvas.swingPower == GameCanvas.targetPower && GameCanvas.swingAccuracy == 0) {
                            message = getText(219) + "\n" + message;
                            sound = 5;
                        } else if (terrainAt(GameCanvas.currentBallPos) == 2 && !isOnGreen(GameCanvas.liePos) && !closeToCup && GameCanvas.shotResult != 3) {
                            message = message.length() == 0 ? getText(209) : getText(209) + "\n" + message;
                            showHint = true;
                            sound = -2;
                        }
                    }
                    if (showHint) {
                        if (GameCanvas.bannerVisible) {
                            return;
                        }
                        requestSound(sound);
                        showMessage(message, null, 0, 20);
                    }
                    if (hintEligible) {
                        GameCanvas.greenHintShown |= 1 << GameCanvas.currentPlayer;
                    }
                }
                if (GameCanvas.holeStrokes - holePar(GameCanvas.currentHole - 1) >= 9 && !GameCanvas.noStrokeLimit) {
                    GameCanvas.playState = PLAY_HOLE_RESULT;
                    GameCanvas.waitTimer = -1;
                    return;
                }
                --GameCanvas.waitTimer;
                if ((GameCanvas.keyStates[2] & 0x4020) != 0) {
                    GameCanvas.bannerVisible = false;
                    GameCanvas.waitTimer = 0;
                }
                if (GameCanvas.waitTimer <= 0 && !GameCanvas.bannerVisible) {
                    GameCanvas.waitTimer = -1;
                    if (!isHumanGolfer(GameCanvas.currentPlayer) && GameCanvas.skipCpuTurn) {
                        GameCanvas.playState = 8;
                        break;
                    }
                    GameCanvas.playState = 12;
                }
                break;
            }
            case 12: {
                // The bonus banner shows once per pending flag and holds for 25 ticks unless a key
                // press cuts it short.
                if (GameCanvas.waitTimer == -1 && GameCanvas.newLongestDrive) {
                    showMessage(getText(216) + "\n" + GameCanvas.longestDrive + " " + getText(1), getText(215), 65536, 20);
                    GameCanvas.waitTimer = 25;
                    requestSound(7);
                    GameCanvas.newLongestDrive = false;
                }
                --GameCanvas.waitTimer;
                if ((GameCanvas.keyStates[2] & 0x4020) != 0) {
                    GameCanvas.bannerVisible = false;
                    GameCanvas.waitTimer = -1;
                }
                if (GameCanvas.waitTimer < 0) {
                    if (GameCanvas.shotResult == 3) {
                        GameCanvas.playState = PLAY_HOLE_RESULT;
                        GameCanvas.waitTimer = -1;
                        return;
                    }
                    finishShot();
                }
                break;
            }
            case PLAY_HOLE_RESULT: {
                if (GameCanvas.waitTimer < 0) {
                    // strokes relative to par
                    final int strokesToPar = GameCanvas.holeStrokes - holePar(GameCanvas.currentHole - 1);
                    String message = "";
                    int textId = 0;
                    int sound = -1;
                    if (GameCanvas.holeStrokes == 1) {
                        textId = 197;
                        requestSound(-2);
                    } else {
                        // Differences -3 through 3 map to texts 198 through 204 in order. A
                        // holeStrokes of exactly 1 is checked first and shows 197 whatever the
                        // table value.
                        switch (strokesToPar) {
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
                                // updateHoleEndSequence instead of this case.
                                if (strokesToPar > 0) {
                                    message = GameCanvas.noStrokeLimit ? strokesToPar + getText(205) : getText(51);
                                    GameCanvas.cupPauseDone = true;
                                    sound = 7;
                                    GameCanvas.waitTimer = -1;
                                    updateScores(false, GameCanvas.currentHole);
                                    GameCanvas.rewardStep = 7;
                                    GameCanvas.playState = 15;
                                    break;
                                }
                                // Differences below -3 show how far under the table value the
                                // count is, followed by text 206.
                                message = (0 - strokesToPar) + getText(206);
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
                    GameCanvas.waitTimer = 15;
                    if (!GameCanvas.quickPlay) {
                        syncSaveRecord(true);
                    }
                }
                // The post-decrement runs the banner for 16 ticks from 15 before state 8.
                if (GameCanvas.waitTimer-- <= 0) {
                    GameCanvas.playState = 8;
                }
                break;
            }
            case 15: {
                updateHoleEndSequence();
                break;
            }
            case 16: {
                updateFlyover();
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

    private static void paintPlay() {
        // Nothing is drawn in state 7, and the banner is skipped in state 16.
        if (GameCanvas.playState != 7) {
            drawScreen();
            if (GameCanvas.playState != 16) {
                drawBanner();
            }
        }
    }

    private static void simulateSwing() {
        // An out-of-range angle always resets swingPower, but it is clamped to 8 or -9 only on the
        // green.
        if (GameCanvas.swingAccuracy < -9 || GameCanvas.swingAccuracy > 8) {
            if (isOnGreen(GameCanvas.liePos)) {
                GameCanvas.swingAccuracy = ((GameCanvas.swingAccuracy > 0) ? 8 : -9);
            }
            GameCanvas.swingPower = 0;
        }
        if (GameCanvas.currentClub >= 13) {
            GameCanvas.spinControl = false;
        }
        if (isHumanGolfer(GameCanvas.currentPlayer)) {
            final int basePower = GameCanvas.swingPower * clubRange(GameCanvas.clubRow, GameCanvas.currentClub) / 100;
            int shotPower = powerForDistance(basePower, true);
            // For example, swingAccuracy -4 and currentClub 2 give 2 * (2 * 4 * 3) / 15 = 3.
            int curve = 2 * (2 * -GameCanvas.swingAccuracy * (1 + GameCanvas.currentClub)) / 15;
            // On the green with clubRow 1, difficultyLevel 0 quarters the curve and 2 makes it 1.5
            // times. Otherwise, 1 makes it 1.5 times and 2 doubles it. Other combinations keep it
            // as is.
            if (isOnGreen(GameCanvas.liePos) && GameCanvas.clubRow == 1) {
                if (GameCanvas.difficultyLevel == 0) {
                    curve = curve >> 2;
                } else if (GameCanvas.difficultyLevel == 2) {
                    curve = curve * 3 / 2;
                }
            } else if (GameCanvas.difficultyLevel == 1) {
                curve = curve * 3 >> 1;
            } else if (GameCanvas.difficultyLevel == 2) {
                curve = curve << 1;
            }
            // A getAccuracySkill value of 9 removes the whole curve, and 0 keeps all of it.
            final int reducedCurve = curve - curve * getAccuracySkill(GameCanvas.currentPlayer) / 9;
            // A quarter of the curve converts from degrees to 4096-step units at 2048 per 180. A
            // curve of 40 becomes 10, then 113.
            final int angleOffset = (reducedCurve >> 2) * 2048 / 180;
            if (GameCanvas.currentClub >= 13) {
                int limit = GameCanvas.targetPower >> 16;
                int puttPower = GameCanvas.swingPower >> 16;
                if (distanceInUnits(GameCanvas.aimPoint, GameCanvas.cupPos) > 2) {
                    limit = powerForDistance(((int) worldDistance(GameCanvas.currentBallPos, GameCanvas.cupPos) >> 1) + 65536, true);
                    puttPower = shotPower;
                }
                GameCanvas.puttOverhit = 0;
                // cooldown is 2 at 18 or more over limit, 1 at 9 to 17 over, and 0 otherwise.
                if (puttPower >= limit + 18) {
                    GameCanvas.puttOverhit = 2;
                } else if (puttPower >= limit + 9) {
                    GameCanvas.puttOverhit = 1;
                    if ((shotPower *= 1) > 100) {
                        shotPower = 100;
                    }
                }
            }
            GameCanvas.shotHeading = GameCanvas.aimHeading;
            GameCanvas.shotResult = simulateShotPath(GameCanvas.clubRow, GameCanvas.currentClub, shotPower, GameCanvas.currentBallPos, GameCanvas.aimHeading - angleOffset, true, GameCanvas.spinControl, false, true, true, false);
        }
        // Both are reset on every call, whether or not a shot was simulated.
        GameCanvas.topSpin = 0;
        GameCanvas.sideSpin = 0;
    }

    // Resolves the ball's last step against the hole rim
    private static void resolveCupContact(int[] velocity, int[] position, int[] previous) {
        int heading = headingAngle(position[0] - previous[0], position[1] - previous[1]);
        // The step is pushed 20480 along its own heading, with sine and cosine scaled by 4096. The
        // start, end and closest-point tests all use the pushed segment.
        long offsetX = 20480 * cosineLookup(heading) >> 12;
        long offsetY = -20480 * sineLookup(heading) >> 12;
        long startX = previous[0] + offsetX - cupPos[0];
        long startY = previous[1] + offsetY - cupPos[1];
        long relX = position[0] - cupPos[0];
        long relY = position[1] - cupPos[1];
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
            boolean inHole = ballPhase == 2;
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
                // Any nonzero puttOverhit disables capture before the radius tests are used.
                if (puttOverhit > 0) {
                    inHole = false;
                    atCenter = false;
                }
            }
            long constTerm;
            int bounce;
            if (inHole) {
                constTerm = quadC - 13953L;
                bounce = 128;
                ballPhase = 2;
                // cupCaptureIndex is only lowered, so the first capture fixes the path index where the
                // ball settled.
                if (cupCaptureIndex > shotPathLength) {
                    cupCaptureIndex = shotPathLength;
                    steerTowardHole(position, velocity);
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
                if (ballPhase != 2) {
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
                if (ballPhase != 2) {
                    return;
                }
                t2 = 1024;
            }
            if (t2 < 0) {
                if (ballPhase != 2) {
                    return;
                }
                t2 = 0;
            }
            if (t2 > 1024) {
                return;
            }
            // Moves the ball to the later crossing, scaled back up by the 8 bits removed earlier.
            if (puttOverhit == 0 && ballPhase == 2 || rimHits < 1) {
                position[0] = (int) (previous[0] + ((x1 - x0) * t2 / 1024L << 8));
                position[1] = (int) (previous[1] + ((y1 - y0) * t2 / 1024L << 8));
            }
            if (stopped) {
                return;
            }
            rimHits++;
            // With nonzero puttOverhit, only the first rim contact changes direction. Later contacts
            // only count.
            if (puttOverhit == 0 || rimHits <= 1) {
                long dirX = cupPos[0] - position[0];
                long dirY = cupPos[1] - position[1];
                if (puttOverhit != 0) {
                    long len = integerSqrt(dirX * dirX + dirY * dirY);
                    if (len == 0L) {
                        len = 1L;
                    }
                    dirX = (dirX << 16) / len;
                    dirY = (dirY << 16) / len;
                    copyVector(scratchVectorB, velocity);
                    scratchVectorB[2] = 0;
                    normalizeVector(scratchVectorB);
                    // With both vectors at length 65536, -65000 means the velocity points almost
                    // straight away from the hole center. The normal is then replaced by the
                    // reversed velocity yawed a random 29 to 59 degrees (341..682 of 4096) to
                    // either side.
                    if ((scratchVectorB[0] * dirX + scratchVectorB[1] * dirY >> 16) < -65000L) {
                        int angle = (randomRange(0, 1) == 0 ? 1 : -1) * (randomRange(341, 682) * 360 / 4096);
                        rotateVectorYaw(scratchVectorB, angle);
                        dirX = -scratchVectorB[0];
                        dirY = -scratchVectorB[1];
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
                if (puttOverhit != 0) {
                    bounce = 256;
                }
                if (puttOverhit == 1 || ballPhase == 2) {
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
        if (ballPhase != 2 && quadC - 13953L > 10L) {
            return;
        }
        ballPhase = 2;
        shotResult = 3;
        if (cupCaptureIndex > shotPathLength) {
            cupCaptureIndex = shotPathLength;
        }
    }

    private static void updatePhysics(int material, int variant) {
        boolean inBunker = terrainAt(simulatedPos) == 3;
        int normalDot = dotProduct(ballVel, groundNormal);
        copyVector(scratchVectorC, ballVel);
        copyVector(scratchVectorA, groundNormal);
        scaleVector(scratchVectorA, normalDot);
        addVector(scratchVectorC, scratchVectorA);
        // gravity
        setVector(ballAcceleration, 0, 0, -2108555);
        // On land, the gravity component along the ground normal is removed, so only the
        // slope-parallel part pulls. In a bunker, full gravity applies.
        if (!inBunker) {
            int gravityDot = dotProduct(ballAcceleration, groundNormal);
            copyVector(scratchVectorA, groundNormal);
            scaleVector(scratchVectorA, gravityDot);
            subtractVector(ballAcceleration, scratchVectorA);
        }
        // spinNudgeSteps counts down on every call, even when spin is not applied.
        if (spinNudgeSteps-- > 0 && !isNearCup(simulatedPos) && !inBunker) {
            addVector(ballAcceleration, spinNudge);
        }
        // rollFriction holds 7 variants per material.
        int friction = rollFriction[material * 7 + variant];
        // After a rim contact with puttOverhit 1, friction is multiplied by 8.
        if (puttOverhit == 1 && rimHits >= 1) {
            friction <<= 3;
        }
        scaleVector(scratchVectorC, friction);
        subtractVector(ballAcceleration, scratchVectorC);
        long oldVelX = ballVel[0];
        long oldVelY = ballVel[1];
        // 6553/65536 is about 0.1, the time step used for both velocity and position.
        scaleVector(ballAcceleration, 6553);
        addVector(ballVel, ballAcceleration);
        // Stops the ball dead once the velocity turns against the launch velocity (the dot product
        // goes negative), unless it is captured, bouncing or near the target.
        if (puttOverhit == 0 && ballPhase != 2 && !isNearHole(simulatedPos, ballVel) && launchAngle == 0
                && (fixedDiv(fixedMul(vectorLength(ballVel), vectorLength(launchDirection)), dotProduct(ballVel, launchDirection)) >> 4) < 0) {
            setVector(ballVel, 0, 0, 0);
            return;
        }
        // Position advances by the average of the old and new velocity.
        int avgVelX = (int) ((ballVel[0] + oldVelX) / 2L);
        int avgVelY = (int) ((ballVel[1] + oldVelY) / 2L);
        simulatedPos[0] += fixedMul(avgVelX, 6553);
        simulatedPos[1] += fixedMul(avgVelY, 6553);
    }

    private static void addPathPoint(int[] point) {
        // Points beyond the 1000-slot path are silently dropped.
        if (shotPathLength >= shotPath.length) {
            return;
        }
        shotPath[shotPathLength] = new int[3];
        copyVector(shotPath[shotPathLength], point);
        if (isNearCup(point)) {
            // A gap in near-target points starts a new run, so nearHoleRunStart and nearHoleRunEnd always
            // describe the latest consecutive run.
            if (shotPathLength > 0 && !isNearCup(shotPath[shotPathLength - 1])) {
                nearHoleRunLength = 0;
            }
            if (nearHoleRunLength == 0) {
                nearHoleRunStart = shotPathLength;
            }
            nearHoleRunLength++;
            nearHoleRunEnd = shotPathLength;
            // An end at index 0 is stored as -1.
            if (nearHoleRunEnd == 0) {
                nearHoleRunEnd = -1;
            }
        }
        shotPathLength++;
    }

    private static void aimAtFullReach() {
        long distance = distanceInUnits(liePos, aimPoint);
        if (distance == 0L) {
            distance = 1L;
        }
        long reach = distanceAtPower(clubRow, currentClub, adjustForLie(100));
        long dx = aimPoint[0] - liePos[0];
        long dy = aimPoint[1] - liePos[1];
        aimPoint[0] = liePos[0] + (int) (dx * reach / distance);
        aimPoint[1] = liePos[1] + (int) (dy * reach / distance);
        aimTurnSpeed = 0;
        aimDistanceSpeed = 0;
    }

    // Binary search for the power percentage giving the distance
    private static int powerForDistance(int distance, boolean useFixed) {
        int lowDistance = 0;
        int highDistance = useFixed ? maxRange(clubRow, currentClub) << 16 : planningRange(clubRow, currentClub);
        int low = 0;
        int high = 100;
        while (low < high) {
            // Returns -1 once the distance falls outside the current bracket. The bracket narrows
            // with each probe, and both curves are assumed to rise with percent.
            if (distance < lowDistance || distance > highDistance) {
                return -1;
            }
            int mid = low + high >> 1;
            int midDistance = useFixed ? fixedDistanceAtPower(clubRow, currentClub, mid) : plannedDistanceAtPower(clubRow, currentClub, mid);
            // When the interval cannot halve further, the upper percent is returned.
            if (low == mid || high == mid) {
                return high;
            }
            if (midDistance == distance) {
                return mid;
            }
            if (midDistance < distance) {
                lowDistance = midDistance;
                low = mid;
                continue;
            }
            highDistance = midDistance;
            high = mid;
        }
        return high;
    }

    private static int straightShotDistance(int power) {
        // The aim point lies 2097152 below the tee on y, so the simulated shot always heads toward
        // negative y.
        setVector(scratchVectorA, currentBallPos[0], currentBallPos[1] - 2097152, 0);
        shotHeading = headingAngle(scratchVectorA[0] - currentBallPos[0], scratchVectorA[1] - currentBallPos[1]);
        simulateShotPath(clubRow, currentClub, power, currentBallPos, shotHeading, false, true, true, false, false, false);
        return lastShotDistance;
    }

    private static int distanceAtPower(int type, int club, int percent) {
        // Clubs above 12 scale linearly with percent, others quadratically. With maxRange 200 at
        // 50%, that is 100 linear versus 50 quadratic.
        int curve = club <= 12 ? 0 : 1;
        if (curve == 1) {
            return maxRange(1, club) * percent / 100;
        }
        return maxRange(0, club) * percent * percent / 10000;
    }

    private static int fixedDistanceAtPower(int type, int club, int percent) {
        if (type == 1) {
            return (maxRange(type, club) << 16) * percent / 100;
        }
        // The quadratic form divides before the 16-bit shift, so the result is in 16.16.
        return maxRange(type, club) * percent * percent / 10000 << 16;
    }

    private static int plannedDistanceAtPower(int type, int club, int percent) {
        if (type == 1) {
            return planningRange(type, club) * percent / 100;
        }
        return planningRange(type, club) * percent * percent / 10000;
    }

    private static void chooseClubAndAim() {
        aimTargetDirty = true;
        int percent = 100;
        int distance = distanceInUnits(liePos, holeWaypoints[0]);
        copyVector(aimPoint, holeWaypoints[0]);
        int index = 0;
        int firstDistance = distance;
        boolean done;
        do {
            done = true;
            for (; index < holeWaypoints.length; index++) {
                int[] cell = holeWaypoints[index];
                int cellDistance = distanceInUnits(liePos, cell);
                // Takes the first grid cell whose distance pickClubFor accepts.
                if (pickClubFor(cellDistance)) {
                    copyVector(aimPoint, cell);
                    percent = powerForDistance(cellDistance, false);
                    distance = cellDistance;
                    break;
                }
            }
            if (!isLocked()) {
                percent = adjustForLie(percent);
            }
            cpuSearch[3] = percent;
            long reach = distanceAtPower(clubRow, currentClub, percent);
            if (distance == 0) {
                distance = 1;
            }
            // stepX and stepY are half the per-unit offset toward the target. The << 1 where they
            // are used restores the scale.
            long inverse = 65536 / distance;
            long stepX = (aimPoint[0] - liePos[0]) * inverse >> 17;
            long stepY = (aimPoint[1] - liePos[1]) * inverse >> 17;
            // A player on the green within maximum range aims straight at the cup instead.
            if (isOnGreen(liePos) && distance < maxRange(clubRow, currentClub)) {
                aimPoint[0] = cupPos[0];
                aimPoint[1] = cupPos[1];
            } else {
                aimPoint[0] = (int) (liePos[0] + (reach * stepX << 1));
                aimPoint[1] = (int) (liePos[1] + (reach * stepY << 1));
            }
            int terrain;
            // Only when currentPlayer passes isHumanGolfer: a landing on terrain 4 or 6 is first
            // shortened to the smaller of the time limit and the distance.
            if (isHumanGolfer(currentPlayer) && ((terrain = terrainAt(aimPoint)) == 4 || terrain == 6)) {
                int shortenedDistance = Math.min(clubRange(clubRow, 0), distance);
                aimPoint[0] = (int) (liePos[0] + (shortenedDistance * stepX << 1));
                aimPoint[1] = (int) (liePos[1] + (shortenedDistance * stepY << 1));
                if ((terrain = terrainAt(aimPoint)) == 4 || terrain == 6) {
                    if (index < holeWaypoints.length - 1 && distanceInUnits(holeWaypoints[index + 1], holeWaypoints[0]) < firstDistance) {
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
                            subtractVector(aimPoint, liePos);
                            rotateVectorYaw(aimPoint, angle);
                            addVector(aimPoint, liePos);
                            if ((terrain = terrainAt(aimPoint)) != 4 && terrain != 6) {
                                found = true;
                                break;
                            }
                            tries--;
                            angle = -angle;
                        }
                        if (!found) {
                            subtractVector(aimPoint, liePos);
                            rotateVectorYaw(aimPoint, -angle);
                            addVector(aimPoint, liePos);
                        }
                    }
                }
                selectClubForDistance(shortenedDistance);
            }
        } while (!done);
        aimTurnSpeed = 0;
        aimDistanceSpeed = 0;
    }

    private static void updateSwingMeter() {
        // Bits 0x4020 confirm and bit 1 cancels.
        boolean confirm = (keyStates[2] & 0x4020) != 0;
        switch (meterPhase) {
            case 0:
                meterPhase = 1;
                return;
            case 1:
                {
                    if (confirm) {
                        swingAccuracy = 0;
                        accuracyNeedle = swingAccuracy >> 16;
                        // A player on the green skips the accuracy meter and goes straight to the shot.
                        if (isOnGreen(liePos)) {
                            meterPhase = 6;
                            powerMarkPending = true;
                            meterPanelDirty = true;
                            return;
                        }
                        meterPhase = 4;
                        powerMarkPending = true;
                        meterPanelDirty = true;
                        return;
                    }
                    meterRate = powerMeterSpeed(true);
                    // swingPower is 16.16 percent. 6553600 is 100%, where the power meter turns
                    // back down.
                    if (swingPower == 6553600 && powerStep > 0 && !key5Pressed) {
                        powerStep = -powerStep;
                    } else {
                        // key5Pressed freezes the meter for exactly one update.
                        if (!key5Pressed) {
                            if (powerStep == 0) {
                                powerStep += meterRate;
                            }
                            swingPower += powerStep * 15;
                        }
                        if (key5Pressed) {
                            key5Pressed = false;
                        }
                        if (powerStep > 0) {
                            if (swingPower >= 6553600) {
                                swingPower = 6553600;
                            }
                        } else if (swingPower <= 0) {
                            swingPower = 0;
                            powerStep = 0;
                        }
                    }
                    if ((keyStates[2] & 1) != 0) {
                        playState = 0;
                        mapViewDrawn = false;
                        redrawHud = true;
                        return;
                    }
                    break;
                }
            case 4:
                // accuracy is read before the cursor moves, so a confirm keeps the previous
                // frame's value.
                swingAccuracy = accuracyNeedle >> 16;
                if (confirm) {
                    meterPhase = 6;
                    return;
                }
                accuracyNeedle += meterRate * 4;
                // accuracyNeedle swings between -15 and 13.75 in 16.16, reversing at each end.
                if (accuracyNeedle >= 901120) {
                    accuracyNeedle = 901120;
                    meterRate = -meterRate;
                }
                if (accuracyNeedle <= -983040) {
                    accuracyNeedle = -983040;
                    meterRate = -meterRate;
                    return;
                }
                break;
            case 6:
                // Clubs 13 and up replay from the first path point whose squared distance from the
                // start reaches 45056.
                spinControl = currentClub < 13;
                playState = 2;
                simulateSwing();
                if (currentClub >= 13) {
                    for (int i = 1; i < shotPathLength; i++) {
                        if (worldDistance(shotPath[0], shotPath[i]) >= 45056L) {
                            shotPathIndex = i;
                            break;
                        }
                    }
                }
                startSwingAnimation();
                mapViewDrawn = false;
                redrawHud = true;
                swingPower = 0;
                powerStep = 0;
                break;
            default:
                break;
        }
    }

    private static void drawPowerGradient(Graphics g, int left, int right) {
        int step = (right - left) / 10;
        for (int i = 0; i <= 9; i++) {
            // Each of the 10 bands lowers red by 19 and green by 13. A 70-pixel meter gives
            // 7-pixel bands.
            g.setColor(13235446 + (i * -19 << 16) + (i * -13 << 8));
            g.fillRect(left + i * step, meterBarY, step, 8);
        }
    }

    private static void drawAccuracyGradient(Graphics g, int left, int right) {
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
            g.setColor(16316283 + (shade * 0 << 16) + (shade * -50 << 8));
            g.fillRect(left + i * step, meterBarY, step, 8);
        }
    }

    private static void drawPowerTicks(Graphics g, int left, int right) {
        int step = (right - left) * 10 / 100;
        g.setColor(10526880);
        for (int i = 1; i <= 10; i++) {
            g.fillRect(left + i * step, meterBarY - 1, 1, i % 5 == 0 ? 5 : 3);
            // Labels are 100% at the first tick, 50% at the fifth and 0% at the tenth, matching
            // the right-to-left fill.
            if (i == 1 || i % 5 == 0) {
                font.drawString(g, (i == 1 ? 100 : i == 5 ? 50 : 0) + "%",
                        (i == 5 ? left + 5 : left) + i * step - 3, meterBarY - 3, 33);
            }
        }
    }

    private static void drawMeterPanel(int top) {
        backGraphics.setClip(0, top, 128, 28);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, top + 1, 128, 28);
        backGraphics.setColor(10526880);
        backGraphics.drawLine(14, meterBarY - 1, 85, meterBarY - 1);
        backGraphics.drawLine(14, meterBarY + 8, 85, meterBarY + 8);
        backGraphics.drawLine(14, meterBarY, 14, meterBarY + 8);
        backGraphics.drawLine(85, meterBarY, 85, meterBarY + 8);
        drawPowerGradient(backGraphics, 15, 85);
        drawPowerTicks(backGraphics, 15, 85);
        if (!isOnGreen(liePos)) {
            backGraphics.setColor(10526880);
            backGraphics.drawRect(94, meterBarY - 1, 31, 9);
            drawAccuracyGradient(backGraphics, 95, 125);
            backGraphics.setColor(4778056);
            backGraphics.fillRect(109, meterBarY, 2, 8);
        }
        if (powerMarkPending) {
            // This always clears the flag, so the redraw happens once per marking.
            powerMarkPending = !powerMarkPending;
            backGraphics.setColor(0);
            // The blank covers the bar's left part. At 50%, filled is 50 and x 15..49 is cleared.
            // At 100%, nothing is cleared, so the bar fills from the right.
            int filled = 70 * (swingPower >> 16) / 100 + 15;
            backGraphics.setClip(15, meterBarY, 85 - filled, 8);
            backGraphics.fillRect(15, meterBarY, 85, 8);
            drawPowerTicks(backGraphics, 15, 85);
        }
    }

    private static void drawMeter() {
        switch (meterPhase) {
            case 1:
                {
                    graphics.setColor(0);
                    int filled = 70 * (swingPower >> 16) / 100 + 15;
                    graphics.setClip(15, meterBarY, 85 - filled, 8);
                    graphics.fillRect(15, meterBarY, 85, 8);
                    // The clip is restored to the full 128x160 screen before the marker is drawn.
                    graphics.setClip(0, 0, 128, 160);
                    // At targetPower 100%, marker is 85, so the white marker sits at x 15.
                    int marker = 70 * (targetPower >> 16) / 100 + 15;
                    graphics.setColor(16777215);
                    graphics.fillRect(85 - marker + 15, meterBarY, targetMarkHigh - targetMarkLow, 8);
                    drawPowerTicks(graphics, 15, 85);
                    return;
                }
            case 4:
                {
                    // The needle centres at x 110 beside the 2-pixel centre bar at 109. Accuracy
                    // -15..13 maps to 95..123, within the clamp.
                    int needleX = 15 + swingAccuracy + 95;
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

    private static void startRound(int mode) {
        gameMode = mode;
        turnState = 0;
        resetFlags();
        // Score slots are cleared only while the bottom panel flag is set, and the flag is dropped
        // afterward.
        if (clearScorecard) {
            // 127 marks an empty score slot
            for (int i = 0; i < 18; i++) {
                playerScores[i] = 127;
                opponentScores[i] = 127;
            }
            clearScorecard = false;
        }
    }

    private static void endRoundIfDecided() {
        int playerTotal = 0;
        int rivalTotal = 0;
        int played = 0;
        for (int i = 0; i < playerScores.length; i++) {
            if (playerScores[i] != 127) {
                played++;
                playerTotal += playerScores[i];
            }
            // Empty rival slots add 0, so unplayed holes never affect the total.
            rivalTotal += opponentScores[i] == 127 ? 0 : opponentScores[i];
        }
        int remaining = 0;
        if (roundFormat == 4) {
            // In mode 4, remaining counts holes from currentHole whose result is 3.
            for (int i = currentHole; i < 18; i++) {
                if (holePar(i) == 3) {
                    remaining++;
                }
            }
        } else if (roundFormat == 2) {
            remaining = 3 - played;
        } else {
            remaining = lastHole - currentHole;
        }
        int factor = 1;
        if (scoringType == 2) {
            factor = 8;
        }
        // The round ends early when the gap between totals exceeds what the remaining holes can
        // recover. A gap of 5 with 2 holes left at factor 1 ends it; difficulty 2 allows 8 per
        // hole.
        if (Math.abs(playerTotal - rivalTotal) > remaining * factor) {
            lastHole = currentHole;
        }
    }

    private static final int PLAYER_COUNT = 2;
    private static final int TURN_TIMED_WAIT = 255;
    private static final int TURN_ROUND_END_WAIT = 254;
    private static final int TURN_BEGIN = 1;
    private static final int TURN_WAIT_SHOT = 2;
    private static final int TURN_AFTER_SHOT = 3;
    private static final int TURN_END = 4;
    private static final int TURN_RESET = 5;
    private static final int PLAY_CPU_SHOT = 9;
    private static final int PLAY_TAP_IN = 10;
    private static final int PLAY_HOLE_RESULT = 13;

    public static boolean hasNextHole;

    private static void checkGimme() {
        // This is cleared on every call, so a result from an earlier turn never carries into
        // TURN_BEGIN.
        tapInPending = false;
        // The top four bits of an playerSlots entry flag the ball as settled for this hole. The low
        // 28 bits are a separate count, and a ball whose count is 7 is skipped and never counts as
        // left to play.
        if ((playerSlots[currentPlayer] & -268435456) == 0 && distanceInUnits(currentBallPos, cupPos) <= 3) {
            // Within distance 3, the ball is snapped onto the target and flagged instead of ending
            // play, but only when isCpuGolfer holds and showCpuTurns is off.
            if (isCpuGolfer(currentPlayer) && !showCpuTurns) {
                copyVector(currentBallPos, cupPos);
                playerSlots[currentPlayer] |= -268435456;
                ++holeStrokes;
                return;
            }
            tapInPending = true;
            redrawHud = true;
            clubSlideTimer = 0;
            hudClub = currentClub;
            mapViewDrawn = false;
            setZoomedView(true);
            centerCameraOn(currentBallPos);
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
     * waitFrames holds a wait in frames counted from waitStartFrame, not a clock time. A value of 0 means
     * no wait is armed.
     */
    private static void setTimeout(int frames, int nextState, boolean setStart) {
        if (setStart && waitFrames == 0L) {
            waitFrames = frames;
            waitStartFrame = frameCount;
            // A nextState of -1 resumes at the state after the current one.
            resumeState = nextState != -1? nextState:turnState + 1;
            // TURN_TIMED_WAIT calls back here every frame until the wait expires.
            turnState = TURN_TIMED_WAIT;
            return;
        }

        if (frameCount - waitStartFrame > waitFrames) {
            if (isHumanGolfer(currentPlayer)) {
                resetKeys(0);
            }

            resetFlags();
            turnState = resumeState;
            waitFrames = 0L;
        }

    }

    private static void resetFlags() {
        cpuTurnStarted = false;
        turnSetupDone = false;
        holeScored = false;
    }

    private static void scoreHole() {
        // currentHole is 1-based, and the score arrays hold 18 holes.
        int hole = currentHole;
        switch (scoringType) {
        case 0: {
            // When dx is greater, front gets the point. When dy is greater, back gets it. A tie
            // scores nothing.
            int diff = firstPlayerToPar - secondPlayerToPar;
            if (diff == 0) {
                playerScores[hole - 1] = 0;
                opponentScores[hole - 1] = 0;
            }
            if (diff > 0) {
                playerScores[hole - 1] = 0;
                opponentScores[hole - 1] = 1;
            }
            if (diff < 0) {
                playerScores[hole - 1] = 1;
                opponentScores[hole - 1] = 0;
            }
            endRoundIfDecided();
            return;
        }
        case 1:
            playerScores[hole - 1] = firstPlayerToPar;
            opponentScores[hole - 1] = secondPlayerToPar;
            return;
        case 2:
            // A result of -2 scores 5 and -1 scores 2. It scores 8 when the tile byte plus the
            // result equals 1 or the result is below -2, and 0 otherwise.
            if (holePar(currentHole - 1) + firstPlayerToPar != 1 && firstPlayerToPar >= -2) {
                if (firstPlayerToPar == -2) {
                    playerScores[hole - 1] = 5;
                } else if (firstPlayerToPar == -1) {
                    playerScores[hole - 1] = 2;
                } else {
                    playerScores[hole - 1] = 0;
                }
            } else {
                playerScores[hole - 1] = 8;
            }
            if (holePar(currentHole - 1) + secondPlayerToPar != 1 && secondPlayerToPar >= -2) {
                if (secondPlayerToPar == -2) {
                    opponentScores[hole - 1] = 5;
                } else if (secondPlayerToPar == -1) {
                    opponentScores[hole - 1] = 2;
                } else {
                    opponentScores[hole - 1] = 0;
                }
            } else {
                opponentScores[hole - 1] = 8;
            }
            endRoundIfDecided();
            break;
        default:
            break;
        }
    }

    private static void updateTurn() {
        if (bannerVisible && (keyStates[2] & 0x4020) != 0) {
            // In these states the key only sets waitTimer. Elsewhere the banner closes unless a
            // transition is running.
            if (playState == 8 || playState == 15 || playState == PLAY_HOLE_RESULT) {
                waitTimer = 2;
            } else if (!roundResultShown) {
                bannerVisible = false;
            }
        }

        if (debugKeysEnabled) {
            if (turnState != TURN_END) {
                if ((keyStates[2] & 0) != 0) {
                    int distanceSkill = getDistanceSkill(currentPlayer);
                    int newDistanceSkill = distanceSkill == 0?6:0;
                    setDistanceSkill(currentPlayer, newDistanceSkill);
                    slotRangeTables[currentPlayer] = skillRangeTables[newDistanceSkill];
                    slotCarryTables[currentPlayer] = skillCarryTables[newDistanceSkill];
                    redrawHud = true;
                } else if ((keyStates[2] & 0) == 0 || debugScoreEntryStep != 0) {

                    // Bits 1 to 9 of keyStates[2] each select their own number, and the loop takes
                    // the highest one pressed. The first entry sets dx; the second sets dy and
                    // ends the hole.
                    if (debugScoreEntryStep > 0 && (keyStates[2] & 1022) != 0) {
                        int i = 9;

                        for (; i > 0; --i) {
                            if ((keyStates[2] & 1 << i) != 0) {
                                break;
                            }

                        }

                        if (debugScoreEntryStep == 1) {
                            firstPlayerToPar = (byte) (i - holePar(currentHole - 1));
                        } else if (debugScoreEntryStep == 2) {
                            secondPlayerToPar = (byte) (i - holePar(currentHole - 1));
                            turnState = TURN_END;

                            for(i = 0; i < PLAYER_COUNT; ++i) {
                                playerSlots[i] |= -268435456;
                            }

                            ballPhase = 0;
                            debugScoreEntryStep = -1;
                        }

                        // debugScoreEntryStep was set to -1 after the second entry, so this brings it back to
                        // 0.
                        ++debugScoreEntryStep;
                        resetKeys(0);
                    }
                } else {
                    ++debugScoreEntryStep;
                    resetKeys(0);
                }

                if ((keyStates[2] & 128) != 0) {
                    turnState = TURN_END;
                    ballPhase = 0;

                    for(int ball = 0; ball < PLAYER_COUNT; ++ball) {
                        playerSlots[ball] |= -268435456;
                    }

                    firstPlayerToPar = 1;
                    if ((playerSlots[0] & 268435455) == 0) {
                        firstPlayerToPar = 0;
                    }

                    secondPlayerToPar = 1;
                    if ((playerSlots[1] & 268435455) == 0) {
                        secondPlayerToPar = 0;
                    }
                }
            }
        }

        switch(turnState) {
        case 0:
            copyVector(liePos, teePos);
            copyVector(currentBallPos, liePos);
            holeStrokes = 0;
            turnStrokes = 0;
            // lastTurnDistance keeps the distance to the target from the end of the last turn.
            lastTurnDistance = distanceInUnits(liePos, cupPos);

            for(int ball = 0; ball < PLAYER_COUNT; ++ball) {
                saveBallPos(ball);
            }

            turnState = TURN_BEGIN;
            resetKeys(1);
            break;
        case TURN_BEGIN:
            if (!turnSetupDone) {
                turnSetupDone = true;
                copyVector(liePos, currentBallPos);
                saveBallPos(currentPlayer);
                if (turnToResolve) {
                    checkGimme();
                    // The same ball keeps playing only when consecutive is 1 and it either ended
                    // farther than lastTurnDistance or tapInPending is set. Otherwise the turn passes on.
                    if (turnStrokes != 1 || distanceInUnits(currentBallPos, cupPos) <= lastTurnDistance && !tapInPending) {
                        turnStrokes = 0;
                        lastTurnDistance = distanceInUnits(currentBallPos, cupPos);
                        // This repeats until a ball without the settled flag is active. The inner
                        // loop skips balls whose count is 7 and stops when it returns to the
                        // current one.
                        do {
                            int nextPlayer;
                            // next ball that has not yet finished the hole
                            for(int player = currentPlayer; (nextPlayer = (player + 1) % PLAYER_COUNT) != currentPlayer && (playerSlots[nextPlayer] & 268435455) == 7; player = nextPlayer) {
                            }

                            saveBallPos(currentPlayer);
                            currentPlayer = nextPlayer;
                            restoreBallPos(nextPlayer);
                        } while ((playerSlots[currentPlayer] & -268435456) != 0);
                        redrawHud = true;
                        checkGimme();
                        skipCpuTurn = !showCpuTurns;
                    }

                    turnToResolve = false;
                }

                trailCountdown = 10;
                if (isHumanGolfer(currentPlayer)) {
                    resetKeys(0);
                }

                chooseClubAndAim();
                aimTargetDirty = true;
                playState = 0;
                swingAccuracy = topSpin = sideSpin = 0;
                setZoomedView(isOnGreen(liePos));
                int textId = -1;
                if (tapInPending) {
                    showMessage(getText(223), null, 0, 15);
                    requestSound(6);
                } else if (isOnGreen(liePos)) {
                    int strokesToPar = holeStrokes + 1 - holePar(currentHole - 1);
                    if (strokesToPar == -1) {
                        textId = 224;
                    }

                    if (strokesToPar == -2) {
                        textId = 225;
                    }

                    if (strokesToPar == -3) {
                        textId = 226;
                    }
                }

                if (textId != -1) {
                    showMessage(getText(textId), null, 0, 15);
                }
            } else {
                if (tapInPending) {
                    playState = PLAY_TAP_IN;
                } else if (isCpuGolfer(currentPlayer) && !cpuTurnStarted) {
                    cpuTurnStarted = true;
                    initCpuSearch();
                    playState = PLAY_CPU_SHOT;
                }

                if (playState == 4) {
                    ++turnState;
                    if (isHumanGolfer(currentPlayer)) {
                        ++turnStrokes;
                        ++holeStrokes;
                    }

                    resetFlags();
                }
            }
            break;
        case TURN_WAIT_SHOT:
            if (playState == 8) {
                turnState = TURN_AFTER_SHOT;
                resetKeys(0);
            }
            break;
        case TURN_AFTER_SHOT:
            waitTimer = 1;
            // This parses as (isHumanGolfer && phase == 2) || phase == 1.
            if (isHumanGolfer(currentPlayer) && shotResult == 2 || shotResult == 1) {
                ++holeStrokes;
                turnStrokes = 1;
            }

            resetFlags();
            if (turnState != TURN_ROUND_END_WAIT) {
                turnState = TURN_END;
            }

            resetKeys(1);
            break;
        case TURN_END:
            if (isHumanGolfer(currentPlayer) && isCpuGolfer(1 - currentPlayer) && (playerSlots[currentPlayer] & -268435456) != 0 && (playerSlots[1 - currentPlayer] & -268435456) == 0) {
                holeStrokes = (byte) cpuShotCount;
                playerSlots[1 - currentPlayer] |= -268435456;
                secondPlayerToPar = (byte) (holeStrokes - holePar(currentHole - 1));
            }

            boolean ballsLeft = false;

            for(int slot = 0; slot < PLAYER_COUNT; ++slot) {
                if ((playerSlots[slot] & 268435455) != 7 && (playerSlots[slot] & -268435456) == 0) {
                    ballsLeft = true;
                }
            }

            if (ballsLeft) {
                saveBallPos(currentPlayer);
                int settledBall = -1;
                // When both balls are flagged, ball 1 wins.
                if ((playerSlots[0] & -268435456) != 0) {
                    settledBall = 0;
                }

                if ((playerSlots[1] & -268435456) != 0) {
                    settledBall = 1;
                }

                // In mode 0, the first settled ball ends the hole for both once its slotStrokes
                // count does not exceed the other's. The other ball's count then rises by one.
                if (scoringType == 0 && settledBall >= 0 && slotStrokes[settledBall] <= slotStrokes[1 - settledBall]) {
                    playerSlots[0] |= -268435456;
                    playerSlots[1] |= -268435456;
                    ++slotStrokes[1 - settledBall];
                    firstPlayerToPar = (byte) (slotStrokes[0] - holePar(currentHole - 1));
                    secondPlayerToPar = (byte) (slotStrokes[1] - holePar(currentHole - 1));
                    ballsLeft = false;
                }
            }

            if (!ballsLeft) {
                debugScoreEntryStep = 0;
                // holeScored makes scoring and saving run once per hole, although this state
                // repeats every frame.
                if (!holeScored) {
                    scoreHole();
                    if (gameMode == 5 && !quickPlay) {
                        resumeHole = currentHole;
                    }

                    updateScores(false, currentHole);
                    syncSaveRecord(true);
                    holeScored = true;
                }

                // On the last hole, the result is shown and play waits 40 frames in TURN_ROUND_END_WAIT
                // before resuming at the saved state.
                if (!roundResultShown && currentHole == lastHole) {
                    int outcome = compareTotals();
                    String title = "";
                    boolean success = true;
                    if (gameMode == 1) {
                        title = getText(52 + roundFormat);
                        if (isHumanGolfer(0) && isHumanGolfer(1)) {
                            if (outcome < 0) {
                                resultText = getText(4);
                            } else {
                                resultText = getText(232) + " " + (outcome == 0? "1":"2") + " " + getText(304);
                            }
                        } else if (outcome >= 0 && !isHumanGolfer(outcome)) {
                            success = false;
                            resultText = getText(34 + (playerSlots[1] & 268435455)) + " " + getText(304);
                        } else {
                            resultText = getText(outcome < 0? 4:303);
                        }
                    }

                    if (gameMode == 4) {
                        title = getText(251 + (stageIndex / 6 * 12 + stageIndex % 6));
                        if (outcome < 0 || isHumanGolfer(outcome)) {
                            resultText = getText(outcome < 0? 4:303);
                        } else {
                            success = false;
                            resultText = getText(34 + (playerSlots[1] & 268435455)) + " " + getText(304);
                        }
                    }

                    if (gameMode == 5) {
                        if (quickPlay) {
                            title = " ";
                        }

                        outcome = getTournamentRank();
                        if (outcome == 1) {
                            resultText = getText(303);
                        } else {
                            success = false;
                            resultText = getText(306) + " " + outcome;
                        }

                        if (!quickPlay) {
                            tournamentInProgress = false;
                            tournamentChoices[0] = 0;
                            tournamentChoices[1] = 0;
                            tournamentChoices[2] = 0;
                            tournamentChoices[3] = 0;
                        }
                    }

                    requestSound(-2);
                    if (!quickPlay) {
                        showMessage(title, resultText, success? 65536:0, 40);
                    }

                    waitStartFrame = frameCount;
                    waitFrames = 40L;
                    resumeState = turnState;
                    turnState = TURN_ROUND_END_WAIT;
                    resultDelayActive = true;
                    resetKeys(5);
                    resultTitle = title;
                    roundResultShown = true;
                    playState = 17;
                    return;
                }

                if (playState != 15) {
                    waitTimer = -1;
                    // updateHoleEndSequence starts at step 0, which checks the round's result before the
                    // rewards and unlocks, for round formats 0 to 5 (the ones /d1 #8 has a reward
                    // for); format 6, the 9-hole tournament, goes straight to step 7. In mode 1 roundFormat
                    // is the hole, and step 0 ends it as step 7 does.
                    rewardStep = roundFormat < 6 ? 0 : 7;
                    holeCompleted = true;
                    if (gameMode == 5 && currentHole == lastHole && roundFormat == 5) {
                        if (maxDifficulty == 1 || maxDifficulty == 0) {
                            rewardStep = 2;
                        }

                        if (maxDifficulty == 0 || maxDifficulty == 1 || maxDifficulty == 2) {
                            fullRoundFinished = true;
                        }
                    }

                    playState = 15;
                    resetKeys(1);
                }
            } else {
                turnToResolve = true;
                resetFlags();
                turnState = TURN_BEGIN;
                if (isHumanGolfer(currentPlayer)) {
                    resetKeys(0);
                }
            }
            break;
        case TURN_RESET:
            turnState = TURN_BEGIN;
            resetKeys(1);
            break;
        case TURN_ROUND_END_WAIT:
            if ((keyStates[2] & 0x4020) != 0) {
                waitFrames = 0L;
                resetKeys(2);
            }

            if (frameCount - waitStartFrame > waitFrames) {
                turnState = resumeState;
                waitFrames = 0L;
                resultDelayActive = false;
            }
            break;
        case TURN_TIMED_WAIT:
            setTimeout(0, -1, false);
            if (keyStates[2] != 0) {
                waitFrames = 0L;
            }
            break;
        default:
            break;
        }

    }

    // Looks for the highest-numbered club in the bag whose planned range reaches minDistance
    private static boolean pickClubFor(int minDistance) {
        clubRow = 0;
        int fallback = 0;
        if (isOnGreen(liePos)) {
            clubRow = 1;
            fallback = 13;
        }
        // The scan runs from club 14 down, so the highest club in the bag wins. On failure,
        // currentClub falls back to 13 on the green, else 0.
        for (currentClub = 14; currentClub >= 0; currentClub--) {
            if (!isClubNotInBag(clubRow, currentClub) && planningRange(clubRow, currentClub) >= minDistance) {
                return true;
            }
        }
        currentClub = fallback;
        return false;
    }

    private static int distanceBetween(int[] from, int[] to) {
        long dx = from[0] - to[0];
        long dy = from[1] - to[1];
        long distance = integerSqrt(dx * dx + dy * dy);
        // integerSqrt yields the plain distance, which this halves. worldDistance returns the
        // same root unhalved.
        return (int)(distance >> 1);
    }

    private static long worldDistance(int[] p1, int[] p2) {
        long dx = p1[0] - p2[0];
        long dy = p1[1] - p2[1];
        return integerSqrt(dx * dx + dy * dy);
    }

    private static void computeShade() {
        int baseHeight = heightAt(isOnGreen(liePos) ? liePos:cupPos) >> 11;

        for(int y = 0; y < heightGridRows; ++y) {
            for(int x = 0; x < heightGridColumns; ++x) {
                int idx = x + y * heightGridColumns;
                if (getZoomTerrainType(heightGridX + x * 8, heightGridY + y * 8) == 2) {
                    // The subtraction binds before the shift, so this is (baseHeight - low byte)
                    // halved. baseHeight is in raw grid units because heightAt returns height <<
                    // 11.
                    heightGridShades[idx] = shadeColor(baseHeight - (heightGrid[idx] & 255) >> 1);
                } else {
                    heightGridShades[idx] = 0;
                }
            }
        }

    }

    private static boolean inZoomedArea(int x, int y) {
        int minX = zoomOriginX + 1048576;
        // The shift applies after the subtraction. The span is (zoomMapCols / 2 - 1) 16-pixel tiles less
        // one pixel, so zoomMapCols 20 gives 143 pixels. The minimum keeps a 16-pixel margin, since
        // 1048576 is 16 << 16.
        int maxX = zoomOriginX + (((zoomMapCols >> 1) - 1) * 16 - 1 << 16);
        int minY = zoomOriginY + 1048576;
        int maxY = zoomOriginY + (((greenMapHeight >> 1) - 1) * 16 - 1 << 16);
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    private static void computeNormals() {
        int total = heightGridColumns * heightGridRows;
        heightGridNormals = new int[3 * total];
        int[] normal = scratchVectorA;
        int[] edgeX = scratchVectorB;
        int[] edgeY = scratchVectorC;

        // Both loops start at 1 because each cell needs its left, upper and corner neighbours.
        for(int y = 1; y < heightGridRows; ++y) {
            for(int x = 1; x < heightGridColumns; ++x) {
                int idx = x + y * heightGridColumns;
                int leftIndex = idx - 1;
                int upIndex = idx - heightGridColumns;
                int cornerIndex = upIndex - 1;
                int hCorner = heightGrid[cornerIndex] >> 2;
                int hUp = heightGrid[upIndex] >> 2;
                int hLeft = heightGrid[leftIndex] >> 2;
                hCorner <<= 11;
                hUp <<= 11;
                hLeft <<= 11;
                // Each edge vector spans one 8-pixel cell (524288 is 8 << 16), with height
                // rescaled by >> 2 << 11. Their cross product is the cell normal.
                setVector(edgeX, 524288, 0, hUp - hCorner);
                setVector(edgeY, 0, 524288, hLeft - hCorner);
                crossProduct(normal, edgeX, edgeY);
                normalizeVector(normal);
                // Each normal is stored three ints per cell at the up-left cell, so the last row
                // and column of heightGridNormals stay zero.
                int off = cornerIndex * 3;
                heightGridNormals[off] = normal[0];
                heightGridNormals[off + 1] = normal[1];
                heightGridNormals[off + 2] = normal[2];
            }
        }

        heightGridShades = new int[total];
        previewDistanceSquared = 0;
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
    private static int heightAt(int[] position) {
        // Positions are 16.16 fixed point, and the grid holds one sample every 8 pixels starting
        // from (heightGridX, heightGridY).
        int x = (position[0] >> 16) - heightGridX;
        int y = (position[1] >> 16) - heightGridY;
        int tx = x / 8;
        int ty = y / 8;
        int clamped = 0;
        if (tx < 0) {
            tx = 0;
            clamped = 1;
        }

        if (tx >= heightGridColumns - 1) {
            tx = heightGridColumns - 1;
            clamped = 1;
        }

        if (ty < 0) {
            ty = 0;
            clamped = 1;
        }

        if (ty >= heightGridRows - 1) {
            ty = heightGridRows - 1;
            clamped = 1;
        }

        int idx11 = tx + ty * heightGridColumns;
        // Outside the inner grid, including the last row and column, the nearest sample is
        // returned without blending.
        if (clamped != 0) {
            return heightGrid[idx11] << 11;
        }
        short h11 = heightGrid[idx11];
        short h21 = heightGrid[idx11 + 1];
        short h12 = heightGrid[idx11 + heightGridColumns];
        short h22 = heightGrid[idx11 + heightGridColumns + 1];
        long rx = position[0] - (tx * 8 + heightGridX << 16);
        long ry = position[1] - (ty * 8 + heightGridY << 16);
        // scaledHeight is the interpolated height times 2^38, since 274877906944 is 524288 squared, the
        // area of one 8-pixel cell in 16.16 units.
        long scaledHeight = ry * rx * (h11 - h21 - h12 + h22) + ry * 524288L * (h12 - h11) + rx * 524288L * (h21 - h11) + 274877906944L * h11;
        // Dividing by 64 and shifting by 21 removes 2^27, which leaves height << 11, the same
        // scale as the clamped branch. A flat cell of height 3 gives 3 << 38 and returns 6144.
        return (int) (scaledHeight / 64L >> 21);
    }

    private static boolean isNearCup(int[] point) {
        // The test box is a square of side 405504 centred on the target, with edges included.
        int minX = cupPos[0] - 202752;
        int minY = cupPos[1] - 202752;
        int maxX = minX + 405504;
        int maxY = minY + 405504;
        int x = point[0];
        int y = point[1];
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    // Percentage of shot power kept on each surface type

    // Draws the small preview window following the ball during a long shot.
    private static boolean drawCupCloseUp() {
        if (cupDropShown && !cupPauseDone) {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {}
            shotPathIndex = shotPathLength;
            cupPauseDone = true;
            return true;
        }
        if (cupDropShown && cupPauseDone) {
            return true;
        }
        if (tapInPending) {
            return false;
        }
        if (nearHoleRunLength < 10 && currentClub < 13) {
            return false;
        }
        if (shotPathIndex >= nearHoleRunStart && shotPathIndex <= nearHoleRunEnd) {
            int originX = cupPos[0] - 202752;
            int originY = cupPos[1] - 202752;
            int ballX = currentBallPos[0];
            int ballY = currentBallPos[1];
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
            if (shotPathIndex >= cupCaptureIndex) {
                frame = 4;
            }
            Sprite sheet;
            Graphics target;
            int drawFrame;
            int drawX;
            int drawY;
            if (shotPathIndex - cupCaptureIndex < pointsPerFrame && shotPathIndex - cupCaptureIndex >= 0) {
                cupDropShown = true;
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
            if ((isHumanGolfer(currentPlayer) || !skipCpuTurn) && !closestApproachPassed && shotResult != 3) {
                int dx = dotX - 49;
                int dy = dotY - 49;
                int distanceSq = dx * dx + dy * dy;
                if (previewDistanceSquared != -1 && (previewDistanceSquared < distanceSq || shotPathIndex > shotPathLength * 90 / 100)) {
                    requestSound(-2);
                    closestApproachPassed = true;
                }
                previewDistanceSquared = distanceSq;
            }
            return true;
        }
        previewDistanceSquared = -1;
        return false;
    }

    private static void setZoomedView(boolean zoom) {
        if (playState == 0 && inZoomedArea(aimPoint[0], aimPoint[1])) {
            zoomedView = true;
            centerCameraOn(aimPoint);
            zoom = true;
        }
        zoomedView = zoom;
        if (zoomedView) {
            computeShade();
        }
        redrawHud = true;
        aimHeading = headingAngle(aimPoint[0] - currentBallPos[0], aimPoint[1] - currentBallPos[1]);
        aimTurnSpeed = 0;
        aimDistanceSpeed = 0;
        showDistance(distanceBetween(currentBallPos, aimPoint) >> 16);
        redrawWorld = true;
        aimFrameCount = 0;
        if (playState != 4) {
            updateGolferFacing();
        }
        updateMinimapVisibility();
    }

    private static void centerCameraOn(int[] position) {
        centerCamera(position[0], position[1]);
    }

    private static void centerCamera(int x, int y) {
        int cols;
        int rows;
        if (zoomedView) {
            viewOrigin[0] = (x - zoomOriginX << 1) - 6094848;
            viewOrigin[1] = (y - zoomOriginY << 1) - 6291456;
            cols = zoomMapCols;
            rows = greenMapHeight;
        } else {
            viewOrigin[0] = x - 6094848;
            viewOrigin[1] = y - 6291456;
            cols = mapCols;
            rows = mapRows;
        }
        int rowCount = rows;
        if (viewOrigin[0] < 0) {
            viewOrigin[0] = 0;
        }
        int maxX = 16 * cols - 186 << 16;
        if (viewOrigin[0] > maxX) {
            viewOrigin[0] = maxX;
        }
        if (viewOrigin[1] < 0) {
            viewOrigin[1] = 0;
        }
        int maxY = 16 * rowCount - 192 << 16;
        if (viewOrigin[1] > maxY) {
            viewOrigin[1] = maxY;
        }
        int pixelX = viewOrigin[0] >> 16;
        int pixelY = viewOrigin[1] >> 16;
        int scaledX = pixelX * 11 / 16;
        int scaledY = pixelY * 11 / 16;
        int evenX = scaledX & ~1;
        int evenY = scaledY & ~1;
        int snappedX = evenX * 16 / 11;
        int snappedY = evenY * 16 / 11;
        viewOrigin[0] = snappedX << 16;
        viewOrigin[1] = snappedY << 16;
        viewScrollX = (viewOrigin[0] >> 16) * 11 / 16 - 0;
        viewScrollY = (viewOrigin[1] >> 16) * 11 / 16 - 0;
        updateMinimapVisibility();
    }

    private static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        if (x1 + width1 >= x2 && x1 < x2 + width2 && y1 + height1 >= y2 && y1 < y2 + height2) {
            return true;
        }
        return false;
    }

    // Hides the side panel when it is disabled or would cover a player.
    private static void updateMinimapVisibility() {
        minimapVisible = minimapEnabled && !zoomedView && playState != 4 && playState != 16;
        if (minimapVisible) {
            if (playState == 0) {
                updateMinimapSide();
            }
            for (int player = 0; player < 2; player++) {
                if ((playerSlots[player] & 0xf0000000) == 0 && rectsOverlap(toScreenX(slotBallPos[player][0]) - 3, toScreenY(slotBallPos[player][1]) - 6, 6, 12, minimapRight - minimapWidth - 2,
                        78 - (minimapHeight >> 1) - 2, minimapWidth + 4, minimapHeight + 4)) {
                    minimapVisible = false;
                    return;
                }
            }
        }
    }

    // Moves the panel to the side of the screen away from the aim target.
    private static void updateMinimapSide() {
        if (!minimapVisible) {
            return;
        }
        int screenX;
        int right;
        if ((screenX = toScreenX(aimPoint[0])) > 69) {
            right = 2 + minimapWidth;
        } else {
            if (screenX >= 59) {
                return;
            }
            right = 126;
        }
        minimapRight = right;
    }

    private static void handleMapInput() {
        if ((keyStates[1] & 0x1010) != 0) {
            if (mapViewCol > 0) {
                mapViewCol--;
            }
        } else if ((keyStates[1] & 0x2040) != 0) {
            if (mapViewCol < mapViewMaxCol) {
                mapViewCol++;
            }
        } else {
            int newRow;
            if ((keyStates[1] & 0x404) != 0) {
                if (mapViewRow > 0) {
                    newRow = mapViewRow - 1;
                    mapViewRow = newRow;
                }
            } else if ((keyStates[1] & 0x900) != 0 && mapViewRow < mapViewMaxRow) {
                newRow = mapViewRow + 1;
                mapViewRow = newRow;
            }
        }
        if ((keyStates[2] & 1) != 0) {
            aimTurnSpeed = 0;
            aimDistanceSpeed = 0;
            panelDirtyBits = -1;
            playState = 0;
            return;
        }
    }

    private static void handleAimInput() {
        if (debugKeysEnabled && (keyStates[2] & 0x200) != 0) {
            setVector(currentBallPos, aimPoint[0], aimPoint[1], 0);
            copyVector(liePos, currentBallPos);
            if (zoomedView) {
                computeShade();
            }
            refreshBall();
            aimHeading = headingAngle(aimPoint[0] - currentBallPos[0], aimPoint[1] - currentBallPos[1]);
            aimTurnSpeed = 0;
            aimDistanceSpeed = 0;
            aimTargetDirty = true;
            redrawHud = true;
            redrawWorld = true;
            copyVector(slotBallPos[currentPlayer], liePos);
        }
        if ((keyStates[2] & 0xc0000) != 0) {
            // Cycle through the clubs, skipping unavailable ones
            do {
                currentClub = (keyStates[2] & 0x40000) != 0 ? currentClub + 1 : currentClub - 1;
                if (currentClub > 14) {
                    currentClub = 0;
                }
                if (currentClub < 0) {
                    currentClub = 14;
                }
            } while (isClubNotInBag(clubRow, currentClub));
            aimAtFullReach();
            centerCameraOn(aimPoint);
            aimTargetDirty = true;
            return;
        }
        if ((keyStates[2] & 1) != 0) {
            if (zoomedView) {
                return;
            }
            mapViewCol = liePos[0] / 1048576 - 5;
            mapViewRow = liePos[1] / 1048576 - 3;
            if (mapViewCol > mapViewMaxCol) {
                mapViewCol = mapViewMaxCol;
            }
            if (mapViewRow > mapViewMaxRow) {
                mapViewRow = mapViewMaxRow;
            }
            playState = 19;
            return;
        }
        if ((keyStates[2] & 0x4021) != 0) {
            aimTurnSpeed = 0;
            aimDistanceSpeed = 0;
            playState = 1;
            if (aimDistance >> 16 > clubRange(clubRow, currentClub)) {
                aimAtFullReach();
                aimTargetDirty = true;
                playState = 0;
                return;
            }
            startMeter();
            trailCountdown = 0;
            swingPower = 0;
            meterPhase = 0;
            meterBarY = 146;
            progressBarX = 23;
            long shotDistance = (worldDistance(liePos, aimPoint) >> 1) + 65536L;
            long range = clubRange(clubRow, currentClub);
            targetPower = shotDistance >= range << 16 ? 6553600 : (int) (shotDistance * 100L / range);
            int meterMark;
            targetMarkHigh = (meterMark = (targetPower >> 16) * 84 / 100) + 1;
            targetMarkLow = targetMarkHigh - 2;
            if (targetMarkHigh > 84) {
                targetMarkLow -= targetMarkHigh - 84;
                targetMarkHigh = 84;
            }
            if (targetMarkLow < 0) {
                targetMarkHigh += -targetMarkLow;
                targetMarkLow = 0;
            }
            mapViewDrawn = false;
            redrawHud = true;
            restorePowerMeter = false;
            return;
        }
        int turnStep;
        int turnLimit;
        if (zoomedView) {
            turnStep = 1;
            turnLimit = 20;
        } else {
            turnStep = 4;
            turnLimit = 64;
        }
        int maxTurnSpeed = turnLimit;
        if ((keyStates[1] & 0x1010) != 0) {
            if (aimTurnSpeed < 0) {
                aimTurnSpeed = 0;
            }
            aimTurnSpeed += turnStep;
            if (aimTurnSpeed > maxTurnSpeed) {
                aimTurnSpeed = maxTurnSpeed;
            }
        } else if ((keyStates[1] & 0x2040) != 0) {
            if (aimTurnSpeed > 0) {
                aimTurnSpeed = 0;
            }
            aimTurnSpeed -= turnStep;
            if (aimTurnSpeed < -maxTurnSpeed) {
                aimTurnSpeed = -maxTurnSpeed;
            }
        } else {
            aimTurnSpeed = 0;
        }
        if ((keyStates[1] & 0x404) != 0) {
            aimDistanceSpeed++;
            if (aimDistanceSpeed > 10) {
                aimDistanceSpeed = 10;
            }
            if (aimYards >= clubReach && (currentClub == 0 || currentClub >= 13)) {
                aimAtFullReach();
                aimTargetDirty = true;
                playState = 0;
                return;
            }
        } else {
            int speed;
            if ((keyStates[1] & 0x900) != 0) {
                aimDistanceSpeed--;
                if (aimDistanceSpeed < -10) {
                    speed = -10;
                    aimDistanceSpeed = speed;
                }
            } else {
                speed = 0;
                aimDistanceSpeed = speed;
            }
        }
        if (!zoomedView && (keyStates[2] & 2) != 0) {
            minimapEnabled = !minimapEnabled;
            updateMinimapVisibility();
        }
        if ((keyStates[2] & 1) != 0) {
            reviewFlyover = true;
            openPauseMenu();
            playState = 16;
        }
    }

    private static int distanceInUnits(int[] from, int[] to) {
        return distanceBetween(from, to) >> 16;
    }

    private static int adjustForLie(int power) {
        if (isLocked()) {
            power += 10;
        }
        int surface;
        if ((surface = terrainAt(currentBallPos)) == 5) {
            surface = 0;
        }
        int percent = 100;
        if (surface == 0 || surface == 3) {
            percent = liePowerPercent[surface];
        }
        int result;
        if ((result = power * percent / 100) < 0) {
            result = 0;
        }
        return result;
    }

    private static int clubRange(int type, int club) {
        int unused = 0;
        return distanceAtPower(type, club, adjustForLie(100));
    }

    // Moves the aim target by the current angle and distance speeds.
    private static void updateAim() {
        if (aimTargetDirty) {
            aimDistance = distanceBetween(currentBallPos, aimPoint);
            aimDistanceSpeed = 0;
        }
        int currentDistance;
        int speed;
        int shift;
        if (zoomedView) {
            currentDistance = aimDistance;
            speed = aimDistanceSpeed;
            shift = 15;
        } else {
            aimHeading += aimTurnSpeed;
            currentDistance = aimDistance;
            speed = aimDistanceSpeed;
            shift = 16;
        }
        aimDistance = currentDistance + (speed << shift);
        if (aimDistance < 65536) {
            aimDistance = 65536;
        }
        int moving = aimTurnSpeed == 0 && aimDistanceSpeed == 0 ? 0 : 1;
        int reach = aimDistance;
        if (moving != 0 || aimTargetDirty) {
            reach = aimDistance + 32767;
        }
        if (zoomedView && aimTurnSpeed != 0) {
            // Turn until the target moves by at least one screen pixel
            int radius = reach >> 15;
            int angleStep;
            if ((angleStep = atan2Angle((int) approxSqrt(4 * radius * radius - 1), Math.abs(aimTurnSpeed / 4))) < 1) {
                angleStep = 1;
            }
            int signedStep = angleStep * (aimTurnSpeed > 0 ? 1 : -1);
            int startX = aimPoint[0] >> 15;
            int startY = aimPoint[1] >> 15;
            int lastX = 0;
            int lastY = 0;
            for (int attempt = 0; attempt < 50; attempt++) {
                aimHeading += signedStep;
                long offsetX = (long) cosineLookup(aimHeading) * reach >> 11;
                long offsetY = (long) sineLookup(aimHeading) * reach >> 11;
                int newX = currentBallPos[0] + (int) offsetX >> 15;
                int newY = currentBallPos[1] - (int) offsetY >> 15;
                if (Math.abs((newX - startX) * 11 / 16) != 0 || Math.abs((newY - startY) * 11 / 16) != 0) {
                    break;
                }
            }
        }
        if (aimTurnSpeed != 0) {
            updateGolferFacing();
        }
        if (moving != 0 || aimTargetDirty) {
            int angle;
            long offsetX = (long) cosineLookup(angle = aimHeading) * reach >> 11;
            long offsetY = (long) sineLookup(angle) * reach >> 11;
            aimPoint[0] = currentBallPos[0] + (int) offsetX;
            aimPoint[1] = currentBallPos[1] - (int) offsetY;
            int clamped = 0;
            if (aimPoint[0] < 0) {
                aimPoint[0] = 0;
                clamped = 1;
            }
            if (aimPoint[1] < 0) {
                aimPoint[1] = 0;
                clamped = 1;
            }
            if (aimPoint[0] >= courseWidth) {
                aimPoint[0] = courseWidth - 65536;
                clamped = 1;
            }
            if (aimPoint[1] >= courseHeight) {
                aimPoint[1] = courseHeight - 65536;
                clamped = 1;
            }
            if (clamped != 0) {
                aimTurnSpeed = 0;
                aimDistanceSpeed = 0;
                aimDistance = distanceBetween(currentBallPos, aimPoint);
            }
            int frame = currentClub >= 13 ? 196 : 193;
            if (lastClubGroup != frame) {
                redrawHud = true;
            }
            lastClubGroup = frame;
            updateMinimapSide();
        }
        if (moving != 0) {
            showDistance(aimDistance >> 16);
        }
        aimTargetDirty = false;
        if (zoomedView) {
            int maxX = zoomOriginX + (16 * (zoomMapCols >> 1) - 1 << 16);
            int maxY = zoomOriginY + (16 * (greenMapHeight >> 1) - 1 << 16);
            if (playState == 0 || playState == 18) {
                if (aimPoint[0] < zoomOriginX || aimPoint[0] > maxX || aimPoint[1] < zoomOriginY || aimPoint[1] > maxY) {
                    zoomedView = false;
                    centerCameraOn(aimPoint);
                    updateMinimapVisibility();
                    redrawWorld = true;
                    return;
                }
                centerCameraOn(aimPoint);
            }
            aimFrameCount++;
            return;
        }
        if (playState == 0 || playState == 18) {
            if (inZoomedArea(aimPoint[0], aimPoint[1])) {
                setZoomedView(true);
                return;
            }
            centerCameraOn(aimPoint);
        }
    }

    private static int toScreenX(int x) {
        if (zoomedView) {
            return (x - zoomOriginX >> 15) * 11 / 16 - viewScrollX - (x - zoomOriginX >> 19);
        }
        return (x * 11 / 16 >> 16) - viewScrollX;
    }

    private static int toScreenY(int y) {
        if (zoomedView) {
            return (y - zoomOriginY >> 15) * 11 / 16 - viewScrollY - (y - zoomOriginY >> 19);
        }
        return (y * 11 / 16 >> 16) - viewScrollY;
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
     * active, statusText and meterPanelDirty.
     */
    private static void drawScreen() {
        if (playState == 19) {
            // Converts a cell index to 16.16 fixed point and straight back, giving 16 pixels per
            // cell; mapViewCol 3 gives 3145728 >> 16 = 48. The product overflows int once mapViewCol
            // reaches 2048.
            viewScrollX = (mapViewCol * 16 * 65536) >> 16;
            viewScrollY = (mapViewRow * 16 * 65536) >> 16;
            clearStatusArea();
        } else {
            // viewOrigin holds 16.16 fixed-point values; the shift keeps the integer part, rounding
            // negatives down.
            viewScrollX = viewOrigin[0] >> 16;
            viewScrollY = viewOrigin[1] >> 16;
        }
        if (playState != 1 || !mapViewDrawn) {
            scrollTileBuffer(viewScrollX, viewScrollY);
            drawMapView();
            // The map view is clipped to the top 128 by 132 pixels; rows from 132 down belong to
            // the bottom panel.
            graphics.setClip(0, 0, 128, 132);
        }
        if (playState == 19) {
            if ((stateTimer & 4) != 0) {
                font.drawString(graphics, getText(33), 80, 130, Graphics.BOTTOM | Graphics.RIGHT);
            }
            font.drawString(graphics, getText(321), 64, 6, Graphics.TOP | Graphics.HCENTER);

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
            viewScrollX = viewScrollX * 11 / 16 - 0;
            viewScrollY = viewScrollY * 11 / 16 - 0;
        }
        if (playState != 1 || !mapViewDrawn) {
            sprites[0].drawFrame(graphics, 0, toScreenX(cupPos[0]), toScreenY(cupPos[1]));
        }
        int ballScreenX = toScreenX(currentBallPos[0]);
        int ballScreenY = toScreenY(currentBallPos[1]);
        int targetX = toScreenX(aimPoint[0]);
        int targetY = toScreenY(aimPoint[1]);
        // aimLabelX and aimLabelY follow the target only when isInCorner is false and the state is
        // not 1; otherwise the labels stay at the last stored point.
        if (!isInCorner(targetX, targetY) && playState != 1) {
            aimLabelX = targetX;
            aimLabelY = targetY;
        }
        aimYards = aimDistance >> 16;
        clubReach = clubRange(clubRow, currentClub);
        int targetTerrain;
        boolean inHazard = (targetTerrain = terrainAt(aimPoint)) == 4 || targetTerrain == 6 || targetTerrain == 5;
        if ((playState != 1 || !mapViewDrawn) && isHumanGolfer(currentPlayer)) {
            drawMinimap(inHazard);
        }
        if (playState != 1 || !mapViewDrawn) {
            for (int i = 0; i < 2; i++) {
                // The low 28 bits (mask 268435455) of an playerSlots entry hold a value and the top
                // four bits are flags. A marker is skipped when any flag bit is set or the value
                // is 7.
                if ((playerSlots[i] & 268435455) != 7 && (playerSlots[i] & 0xf0000000) == 0) {
                    if ((holeStrokes != 0 || currentPlayer != 0 || i == 0
                            || (playerSlots[0] & 268435455) != 0 || (playerSlots[i] & 268435455) == 0)
                            && distanceInUnits(slotBallPos[i], cupPos) > 3) {
                        int markerX = toScreenX(slotBallPos[i][0]);
                        int markerY = toScreenY(slotBallPos[i][1]);
                        if (currentPlayer != i || (playerSlots[i] & 268435455) != 0 && isAnimationFinished(i)) {
                            sprites[4].drawFrame(graphics, i, markerX, markerY);
                        }
                        if ((playState == 0 || playState == 8)
                                && !isOnGreen(slotBallPos[i])
                                && !bannerVisible) {
                            if (playerGolfer >= 3) {
                                // A value of 0 shows text 232 with the 1-based slot number; any
                                // other value v shows text 34 + v, the same offset the top banner
                                // uses.
                                String label = (playerSlots[i] & 268435455) == 0
                                        ? getText(232) + " " + (i + 1)
                                        : getText((playerSlots[i] & 268435455) + 34);
                                font.drawString(graphics, label, markerX, markerY + 4, i == 0 ? Graphics.TOP | Graphics.HCENTER : Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                int textId = playerGolfer == 2 ? 30 : 29;
                                font.drawString(graphics, getText(textId), markerX, markerY + 4, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                }
            }
        }
        if (playState == 0 || playState == 2
                || (playState == 1 && !mapViewDrawn)) {
            if (playState == 0) {
                if (!zoomedView) {
                    // With minimapRight below 100 the text goes to the right edge at x 125, otherwise to
                    // the left at x 5.
                    font.drawString(graphics, getText(33), minimapRight < 100 ? 125 : 5,
                            130, minimapRight < 100 ? 40 : 36);
                }
            } else if (playState == 1) {
                font.drawString(graphics, getText(33), 125, 130, Graphics.BOTTOM | Graphics.RIGHT);
            }
            graphics.setColor(inHazard ? 0x00FF0000 : 0x00FFFFFF);
            graphics.drawLine(ballScreenX, ballScreenY, targetX, targetY);
        }
        if (playState == 1 && state != 9) {
            // Forces a full bar redraw on the first state 1 frame, while active is still false.
            meterPanelDirty = meterPanelDirty || !mapViewDrawn;
            if (meterPanelDirty) {
                // The bar is drawn into backGraphics at y 14, and meterBarY is then set to 146, which
                // is 14 below the panel top at 132.
                meterBarY = 14;

                drawMeterPanel(0);

                if (meterPhase == 4 && restorePowerMeter) {
                    backGraphics.setColor(0);
                    // Maps the integer part of swingPower from 0..100 onto x 15..85; for 50 it is
                    // 70 * 50 / 100 + 15 = 50. The clip then limits the black fill to the 85 -
                    // clearX pixels starting at x 15, so at 100 nothing is cleared.
                    int clearX = (70 * (swingPower >> 16)) / 100 + 15;
                    backGraphics.setClip(15, meterBarY, 85 - clearX, 8);
                    backGraphics.fillRect(15, meterBarY, 85, 8);
                    drawPowerTicks(backGraphics, 15, 85);
                    restorePowerMeter = false;
                }
                backGraphics.setColor(0xFFFF);
                backGraphics.fillRect(0, 0, 128, 1);

                meterBarY = 146;
                redrawWorld = true;
                meterPanelDirty = false;
            }
            // The panel is drawn under its own clip, and the map clip is restored afterwards for
            // the drawing below.
            graphics.setClip(0, 132, 128, 28);
            graphics.drawImage(backBuffer, 0, 132, 0);
            drawMeter();
            drawStatusBar();
            graphics.setClip(0, 0, 128, 132);
        }
        if ((playerSlots[currentPlayer] & 0xf0000000) == 0
                && (playState == 0 || playState == 1 || playState == 2
                || playState == 11 || playState == 8
                || (playState == 1 && !mapViewDrawn) || playState == 12)) {
            if (playState == 2) {
                drawTrail();
            }
            sprites[1].drawFrame(graphics, 0, ballScreenX, ballScreenY);
        }
        boolean skipDraw = false;
        if (playState == 4 && shotPathIndex < shotPathLength) {
            int[] pathPoint = shotPath[shotPathIndex];
            // The third path component is added to x and, doubled, to y before conversion to
            // screen coordinates.
            int pathX = toScreenX(pathPoint[0] + pathPoint[2]);
            int pathY = toScreenY(pathPoint[1] + (pathPoint[2] << 1));
            if (zoomedView && shotPathIndex != 0 && (ballScreenX < 0 || ballScreenY < 0 || ballScreenX >= 127 || ballScreenY >= 131)) {
                zoomedView = false;
                // When the anchor leaves the 127 by 131 visible area partway along the path, the
                // view scrolls, redrawWorld is set and nothing more of this frame is drawn.
                centerCamera(pathPoint[0], pathPoint[1] - pathPoint[2]);
                redrawWorld = true;
                return;
            }
            skipDraw = drawCupCloseUp();
            if (!skipDraw) {
                // Picks the ball size frame from the integer part of pathPoint[2]: 30 gives 30 >> 2 = 7,
                // then 7 / 3 = 2. The result is clamped to 0..3.
                int heightStep = (pathPoint[2] >> 16) >> 2;
                int sizeStep = heightStep / 3;
                int scaleFrame = sizeStep > 3 ? 3 : sizeStep;
                if (scaleFrame < 0) {
                    scaleFrame = 0;
                }
                int ballFrame = 4 + scaleFrame;
                if (ballFrame > 4) {
                    ballFrame = 4;
                }
                // The ball sprite is drawn only while shotPathIndex is below both rollStartIndex and
                // holedIndex.
                if (shotPathIndex < rollStartIndex && shotPathIndex < holedIndex) {
                    sprites[1].drawFrame(graphics, ballFrame, pathX, pathY);
                }
                drawTrail();
                if (shotPathIndex < holedIndex) {
                    sprites[1].drawFrame(graphics, scaleFrame, ballScreenX, ballScreenY);
                }
            }
        }
        int golferX = toScreenX(slotBallPos[currentPlayer][0]);
        int golferY = toScreenY(slotBallPos[currentPlayer][1]);
        if (!skipDraw) {
            if ((playerSlots[currentPlayer] & 268435455) != 7 && (playerSlots[currentPlayer] & 0xf0000000) == 0) {
                if (!isAnimationFinished(currentPlayer)) {
                    drawAnimation(currentPlayer, golferX, golferY);
                    // Moves this slot's animationFrame from 2 to 3 once currentClub reaches 13; testing
                    // for exactly 2 makes this happen once.
                    if (currentClub >= 13
                            && animationFrame[currentPlayer] == 2) {
                        animationFrame[currentPlayer]++;
                    }
                    cupDropShown = cupPauseDone = false;
                } else if ((playerSlots[currentPlayer] & 268435455) == 0) {
                    Sprite golferSprite = (opponentGolfer == 0 ? (playerGolfer == 2 ? sprites[11] : sprites[10]) : (currentPlayer == 0 ? (playerGolfer == 3 ? sprites[10] : sprites[11]) : ((opponentGolfer == 2 ? sprites[10] : sprites[11]))));
                    golferSprite.drawFrame(graphics, animationFirstFrame[currentPlayer], golferX, golferY);
                    if ((playState != 1 || !mapViewDrawn) && toScreenY(cupPos[1]) > golferY + 2) {
                        // The clip is saved and restored because the redraw below limits drawing
                        // to a 4 by 17 strip above the target point, putting that part of the
                        // target sprite back over the slot sprite.
                        int prevClipX = graphics.getClipX();
                        int prevClipY = graphics.getClipY();
                        int prevClipW = graphics.getClipWidth();
                        int prevClipH = graphics.getClipHeight();
                        graphics.setClip(toScreenX(cupPos[0]) - 1, toScreenY(cupPos[1]) - 17, 4, 17);
                        sprites[0].drawFrame(graphics, 0, toScreenX(cupPos[0]), toScreenY(cupPos[1]));
                        graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
                    }
                }
            }
        }
        if (playState == 0 || playState == 1 || playState == 2) {
            String terrainLabel = getText(170 + targetTerrain);
            String distanceLabel = null;
            if (aimTurnSpeed == 0 && aimDistanceSpeed == 0) {
                distanceLabel = aimYards + " " + getText(aimYards <= 1 ? 2 : 1);
            }
            int unusedOffsetX = 0;
            int distanceOffsetX = 0, distanceOffsetY = 0;
            // The angle-based offsets only survive when zoomedView; otherwise distanceOffsetX and distanceOffsetY are
            // reset to 13 and 7 further down.
            if (distanceLabel != null || inHazard) {
                // Precedence gives (3 * aimYards) >> 2, so 20 becomes 15; the distance is capped at
                // 40.
                int labelRadius = 3 * aimYards >> 2;
                if (labelRadius > 40) {
                    labelRadius = 40;
                }
                int cosAngle = cosineLookup(aimHeading);
                int sinAngle = sineLookup(aimHeading);
                // The shifts by 12 treat the sine and cosine values as 4096 = 1.0.
                distanceOffsetX = -(labelRadius * cosAngle) >> 12;
                distanceOffsetY = (labelRadius * sinAngle) >> 12;
            }
            if (inHazard) {
                drawAnimation(3, targetX, targetY);
                if (aimYards > clubReach
                        && (currentClub == 0 || currentClub >= 13)) {
                    if (zoomedView) {
                        distanceLabel = getText(169);
                        distanceOffsetY >>= 1;
                    } else {
                        terrainLabel = getText(169);
                    }
                }
            } else {
                if (!zoomedView) {
                    sprites[3].drawFrame(graphics, 5, targetX, targetY);
                }
                drawAnimation(2, targetX, targetY);
            }
            if (!zoomedView && distanceLabel != null) {
                int labelShift = 0;
                distanceOffsetX = 13;
                distanceOffsetY = 15;
            }
            if (zoomedView) {
                distanceOffsetY -= 8;
            } else {
                distanceOffsetX = 13;
                distanceOffsetY = 7;
            }
            if (distanceLabel != null) {
                font.measureText(distanceLabel);
                if ((!zoomedView || !inZoomedArea(liePos[0], liePos[1]))) {
                    int leftShift = 0;
                    // If the label would pass the right edge at x 128, or minimapRight exceeds 100 and
                    // there is room on the left, leftShift moves it left by half the text width plus 7
                    // and twice distanceOffsetX.
                    if (aimLabelX + Sprite.lastTextWidth > 128) {
                        leftShift = 7 + Sprite.lastTextWidth / 2 + 2 * distanceOffsetX;
                    } else if (minimapRight > 100) {
                        if (aimLabelX - Sprite.lastTextWidth > 5) {
                            leftShift = 7 + Sprite.lastTextWidth / 2 + 2 * distanceOffsetX;
                        }
                    } else {
                        leftShift += 7;
                    }
                    if (!zoomedView) {
                        if (raiseAimLabels) {
                            // raiseAimLabels lifts the distance label 32 pixels, and below, the
                            // type label 15 pixels.
                            font.drawString(graphics, distanceLabel, aimLabelX + distanceOffsetX - leftShift, aimLabelY + distanceOffsetY - 32, zoomedView ? Graphics.TOP | Graphics.HCENTER : 0);
                        } else {
                            font.drawString(graphics, distanceLabel, aimLabelX + distanceOffsetX - leftShift, aimLabelY + distanceOffsetY, zoomedView ? Graphics.TOP | Graphics.HCENTER : 0);
                        }
                    } else {
                        font.drawString(graphics, distanceLabel, aimLabelX - Sprite.lastTextWidth < 0 ? aimLabelX + Sprite.lastTextWidth : aimLabelX, aimLabelY + 2, zoomedView ? Graphics.TOP | Graphics.HCENTER : 0);
                    }
                } else {
                    font.drawString(graphics, distanceLabel, aimLabelX - Sprite.lastTextWidth < 0 ? aimLabelX + Sprite.lastTextWidth : aimLabelX, aimLabelY, Graphics.TOP | Graphics.HCENTER);
                }
            }
            if (!zoomedView) {
                int terrainOffsetY = 0;
                if (raiseAimLabels) {
                    terrainOffsetY = -15;
                }
                font.measureText(terrainLabel);
                if ((aimLabelX + Sprite.lastTextWidth + 5) > 128) {
                    font.drawString(graphics, terrainLabel, aimLabelX - 1 - 5, aimLabelY - 1 + terrainOffsetY, Graphics.RIGHT);
                } else {
                    if (minimapRight > 100) {
                        if (aimLabelX - Sprite.lastTextWidth > 5) {
                            font.drawString(graphics, terrainLabel, aimLabelX - 1 - 5, aimLabelY - 1 + terrainOffsetY, Graphics.RIGHT);
                        } else {
                            font.drawString(graphics, terrainLabel, aimLabelX + 5, aimLabelY - 1 + terrainOffsetY, 0);
                        }
                    } else {
                        font.drawString(graphics, terrainLabel, aimLabelX + 5, aimLabelY - 1 + terrainOffsetY, 0);
                    }
                }
            }
        }
        if (zoomedView && playState == PLAY_TAP_IN) {
            skipDraw = drawCupCloseUp();
        }
        if (playState != 1 || !mapViewDrawn) {
            // Set after the first full pass, so while active stays true, state 1 frames skip the
            // map, markers and target line.
            mapViewDrawn = true;
            // Widens the clip to the full 128 by 160 screen for the overlays.
            graphics.setClip(0, 0, 128, 160);
            if (playState == 4 && (isHumanGolfer(currentPlayer) || (playerSlots[currentPlayer] & 0xf0000000) != 0)) {
                int offsetIndex = 0;
                String cupDistanceText = getText(0) + " " + distanceInUnits(currentBallPos, cupPos) + " " + getText(1);
                font.drawString(graphics, cupDistanceText, 64, 3, Graphics.TOP | Graphics.HCENTER);
            }
            if (playState == 16 && !reviewFlyover) {
                font.drawString(graphics, getText(321), 64, 6, Graphics.TOP | Graphics.HCENTER);
                font.drawString(graphics, holeTitle, 2, 114, Graphics.TOP | Graphics.LEFT);

                if ((stateTimer & 4) != 0) {
                    font.drawString(graphics, getText(245), 64, 80, Graphics.HCENTER);
                }

            } else if (reviewFlyover) {
                font.drawString(graphics, getText(33), 64, 6, Graphics.TOP | Graphics.HCENTER);
            }

            if (!isHumanGolfer(currentPlayer) && (playerSlots[currentPlayer] & 0xf0000000) == 0) {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 16);
                graphics.setColor(0xFFFF);
                graphics.fillRect(0, 15, 128, 1);
                int nameTextId = 34 + (playerSlots[currentPlayer] & 268435455);
                String cpuTurnText = (!skipCpuTurn ? (getText(nameTextId) + " " + getText(242)) : getText(243));
                font.drawString(graphics, cpuTurnText, 64, 8, Graphics.HCENTER | Graphics.VCENTER);
            }
            if ((!zoomedView || currentClub < 13) && isHumanGolfer(currentPlayer)
                    && (playState == 0 || playState == 1)) {
                // Rounds windDirection to the nearest multiple of 45 and wraps it into 0..7. For
                // example, 100 gives (1000 + 225) / 450 = 2, and 360 gives 8, which & 7 turns into
                // 0. Adding 6 below maps the eight steps onto sprite frames 6 to 13.
                int windFrame = (windDirection * 10 + 225) / 450 & 7;
                String windText;
                int baseX = 124, baseY = 9;
                if (windSpeed == 0) {
                    windFrame = -1;
                    windText = getText(240);
                    baseX = 126;
                    baseY = -8;
                    font.spacing = 1;
                } else {
                    windFrame += 6;
                    windText = windSpeed + " " + getText(239);
                }
                if (windFrame >= 0) {
                    sprites[2].drawFrame(graphics, windFrame, 114, baseY);
                }
                baseY += 10;
                font.drawString(graphics, windText, baseX + 2, baseY, Graphics.TOP | Graphics.RIGHT);
            }
            if (playState == 4 && spinControl && !zoomedView) {
                sprites[2].drawFrame(graphics, 21, 108, 112);
                if (topSpin != 0 || sideSpin != 0) {
                    // Tilt picks animation 29 or 23 for slot 4, and spin picks 35 or 41 for slot
                    // 5. Both are drawn over base frame 21 at the same point; frame 22 replaces
                    // them when there is no aim input.
                    int sideSpinAnimation = -1, topSpinAnimation = -1;
                    if (sideSpin > 0) {
                        sideSpinAnimation = 29;
                    }
                    if (sideSpin < 0) {
                        sideSpinAnimation = 23;
                    }
                    if (sideSpinAnimation != -1) {
                        playAnimation(4, sideSpinAnimation, 6);
                        drawAnimation(4, 108, 112);
                    }
                    if (topSpin > 0) {
                        topSpinAnimation = 35;
                    }
                    if (topSpin < 0) {
                        topSpinAnimation = 41;
                    }
                    if (topSpinAnimation != -1) {
                        playAnimation(5, topSpinAnimation, 6);
                        drawAnimation(5, 108, 112);
                    }
                } else {
                    sprites[2].drawFrame(graphics, 22, 108, 112);
                }
            }
            if (!skipDraw && (playState == 0 || playState == 1)
                    && isHumanGolfer(currentPlayer)
                    && (playerSlots[currentPlayer] & 0xf0000000) == 0 && !bannerVisible) {
                // The hint is rebuilt only when holeStrokes, currentHole or currentPlayer differ from
                // the values cached at the last build, so the strings are not concatenated every
                // frame.
                if (statusText == null || statusTextStroke != holeStrokes || statusTextHole != currentHole
                        || statusTextPlayer != currentPlayer) {
                    statusText = getText(230) + " " + (holeStrokes + 1);
                    statusText += "\n" + getText(231) + " " + holePar(currentHole - 1);
                    statusText += "\n" + getText(isHumanGolfer(0) && isHumanGolfer(1)
                            ? (currentPlayer == 0 ? (playerGolfer != 3 ? 30 : 29) : (opponentGolfer == 1 ? 30 : 29))
                            : (opponentGolfer == 0 ? (playerGolfer == 2 ? 30 : 29) : (playerGolfer == 4 ? 30 : 29)));
                    statusTextStroke = holeStrokes;
                    statusTextHole = currentHole;
                    statusTextPlayer = currentPlayer;
                }
                font.spacing = 1;
                font.drawString(graphics, statusText, 2, 2, 0);
            }

            if (redrawHud) {
                redrawHud = false;
                // -1 sets every bit of panelDirtyBits.
                panelDirtyBits = -1;
                clearStatusArea();
                drawStatusBar();
                int messageId = -1;

                if (statusFlashTimer > 0) {
                    // Text 301 stays on while statusFlashTimer is 12 or more, then blinks in pairs: 11
                    // and 10 hide it, 9 and 8 show it. Keeping redrawHud true brings the next
                    // frame back here until the timer runs out.
                    if (statusFlashTimer >= 12 || (statusFlashTimer % 4) < 2) {
                        messageId = 301;
                    }
                    statusFlashTimer--;
                    redrawHud = true;
                } else {
                    if (isCpuGolfer(currentPlayer) || tapInPending) {
                        messageId = 245;
                    }
                }

                // With skipCpuTurn and an active slot, no message is drawn, the flashing text 301
                // included.
                if (skipCpuTurn && isCpuGolfer(currentPlayer)) {
                    messageId = -1;
                }

                if (messageId != -1) {
                    font.drawWrapped(graphics, getText(messageId), 64, 146, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // The HUD is skipped in mode 9, in states 1 and 16, and while the slot is active.
            if (state != 9 && !isCpuGolfer(currentPlayer) && playState != 16 && playState != 1) {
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
        if (playState == 19) {
            drawStatusBar();
        }
    }

    private static void drawTrail() {
        int prevX = 0;
        int prevY = 0;
        int endIdx;
        // shotPathIndex can run past the path, so it is clamped to the last entry.
        if ((endIdx = shotPathIndex) >= shotPathLength) {
            endIdx = shotPathLength - 1;
        }
        int trailLen = 10;
        // A countdown above 10 lengthens the trail and shrinks by one per call. A negative
        // countdown draws the whole path.
        if (trailCountdown > 10) {
            trailLen = trailCountdown;
            --trailCountdown;
        }
        int startIdx;
        // Only every second point is drawn, so the trail reaches back twice trailLen entries from
        // endIdx and never before entry 1.
        if ((startIdx = endIdx - (trailLen << 1) + 1) < 1) {
            startIdx = 1;
        }
        if (trailCountdown < 0) {
            startIdx = 1;
        }
        int drawLen;
        if ((drawLen = shotPathIndex - startIdx + 1) < 10) {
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
        int rollStepR = 0;
        int rollStepG = 0;
        int rollStepB = 0;
        int rollR = 0;
        int rollG = 0;
        int rollB = 0;
        // Points from rollStartIndex on fade from white toward a tint picked by the aim state
        if (endIdx >= rollStartIndex) {
            int rollGradSteps = endIdx - rollStartIndex + 1 << 1;
            // The packed 0xRRGGBB tint is split into 16.16 channels below. The step is negative,
            // so the colour moves from white toward the tint.
            int endTint = sideSpin != 0 ? 11972869
                    : (topSpin > 0 ? 308476 : (topSpin < 0 ? 14291492 : 16777215));
            rollR = (endTint >> 16 & 255) << 16;
            rollG = (endTint >> 8 & 255) << 16;
            rollB = (endTint & 255) << 16;
            rollStepR = (rollR - (255 << 16)) / rollGradSteps;
            rollStepG = (rollG - (255 << 16)) / rollGradSteps;
            rollStepB = (rollB - (255 << 16)) / rollGradSteps;
        }

        for (int i = endIdx; i >= startIdx; i -= 2) {
            int[] point = shotPath[i];
            int stepsBack = shotPathIndex - i;
            int screenX = toScreenX(point[0]);
            int screenY = toScreenY(point[1]);

            int rgbR;
            int rgbG;
            int rgbB;
            if (i < rollStartIndex) {
                rgbR = fullR - stepsBack * dr >> 16 & 255;
                rgbG = fullG - stepsBack * dg >> 16 & 255;
                rgbB = fullB - stepsBack * db >> 16 & 255;
            } else {
                rgbR = rollR - stepsBack * rollStepR >> 16 & 255;
                rgbG = rollG - stepsBack * rollStepG >> 16 & 255;
                rgbB = rollB - stepsBack * rollStepB >> 16 & 255;
            }

            // The first point visited only seeds prevX and prevY. Each later point draws a segment
            // back to the one before it.
            if (i < endIdx) {
                int rr = rgbR;
                int gg = rgbG;
                int bb = rgbB;
                graphics.setColor(rr << 16 | gg << 8 | bb);
                int lineWidth;
                // Line width comes from the integer part of z divided by 8, with a minimum of 1
                // and a maximum of 2 outside dialog mode.
                if ((lineWidth = point[2] >> 16 >> 3) < 1) {
                    lineWidth = 1;
                }
                if (!zoomedView && lineWidth > 2) {
                    lineWidth = 2;
                }
                drawThickLine(prevX, prevY, screenX, screenY, lineWidth);
            }

            prevX = screenX;
            prevY = screenY;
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
        // A changed currentClub restarts the slide-in, unless tapInPending is set. The icon is drawn at
        // x = -clubSlideTimer * 5, moving from -20 to 0 over four frames.
        if (hudClub != currentClub) {
            hudClub = currentClub;
            clubSlideTimer = tapInPending ? 0 : 4;
            panelDirtyBits |= 1;
        }
        if (clubSlideTimer > 0) {
            --clubSlideTimer;
            panelDirtyBits |= 1;
        }
        int iconFrame = currentClub <= 2 ? 16 : (currentClub <= 10 ? 15 : (currentClub <= 12 ? 17 : 18));
        int lieTerrain;
        // Tile type 5 is shown as type 0.
        if ((lieTerrain = terrainAt(liePos)) == 5) {
            lieTerrain = 0;
        }
        int lieFrame = lieTerrain == 3 ? 4 : (lieTerrain == 0 ? 3 : 2);
        // Bit 1 repaints the level and distance panel and bit 2 the tile panel. Both are cleared
        // once painted.
        if ((panelDirtyBits & 1) != 0) {
            graphics.setColor(65535);
            graphics.fillRect(0, 132, 100, 1);
            graphics.setColor(0);
            graphics.fillRect(0, 133, 100, 17);
            graphics.setColor(0);
            graphics.fillRect(0, 133, 80, 27);
            if (iconFrame != 18) {
                sprites[2].drawFrame(graphics, iconFrame, -clubSlideTimer * 5, 164);
            }
            String clubText = getText(179 + currentClub) + "-" + clubRange(clubRow, currentClub) + " " + getText(1);
            font.drawString(graphics, clubText, 21, 159, Graphics.BOTTOM | Graphics.LEFT);
            String cupDistanceText = distanceInUnits(currentBallPos, cupPos) + " " + getText(3);
            font.drawString(graphics, cupDistanceText, 64, 147, Graphics.BOTTOM | Graphics.HCENTER);
            drawStatusBar();
        }
        if ((panelDirtyBits & 2) != 0) {
            sprites[2].drawFrame(graphics, lieFrame, 126, 144);
            font.drawString(graphics, getText(170 + lieTerrain), 127, 159, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The clip is reset to the full 128x160 screen for later drawing.
        graphics.setClip(0, 0, 128, 160);
        panelDirtyBits = 0;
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
     * buffer. Dialog mode reads greenTileMap, bounded by zoomMapCols * greenMapHeight, instead of holeTileMap.
     */
    private static void drawTile(int index, int x, int y) {
        if (backGraphics == null) {
            return;
        }
        Graphics g = backGraphics;
        int tile;
        byte[] flips;
        if (!zoomedView) {
            if (index < 0 || index >= holeTileMap.length - 3) {
                return;
            }
            tile = holeTileMap[index] & 255;
            flips = holeTileFlips;
        } else {
            if (index < 0 || index >= zoomMapCols * greenMapHeight) {
                return;
            }
            tile = greenTileMap[index] & 255;
            flips = greenTileFlips;
        }
        // Two bits per tile, four tiles per byte
        int flip = flips[index >> 2] >> 6 - ((index & 3) << 1) & 3;
        tilesetSprite.drawFrameTransformed(g, tile, x, y, flip);
    }

    private static void scrollTileBuffer(int worldX, int worldY) {
        int maxTileX;
        int maxTileY;
        if (zoomedView) {
            maxTileX = zoomMapCols;
            maxTileY = greenMapHeight;
        } else {
            maxTileX = mapCols;
            maxTileY = mapRows;
        }

        boolean fullRedraw;
        if (!(fullRedraw = redrawWorld)) {
            int dx;
            int steps;
            // bufferTileX and bufferTileY are the world tile at the buffer's top-left, and bufferRingX
            // and bufferRingY are its ring slot. Scrolling moves both together and redraws only the
            // strip that came into view.
            if ((dx = worldX - (bufferTileX << 4)) < 0) {
                // The distance is rounded up to whole tiles. A jump of 13 or more leaves nothing
                // reusable, so the whole buffer is redrawn.
                if ((steps = -dx + 15 >> 4) >= 13) {
                    fullRedraw = true;
                } else {
                    bufferTileX -= steps;
                    bufferRingX -= steps;
                    if (bufferRingX < 0) {
                        bufferRingX += 13;
                    }
                    int regionX = bufferTileX;
                    int regionY = bufferTileY;
                    redrawRegion(regionX, regionY, steps, 13);
                }
            } else if (dx > 22) {
                // For example, dx 40 gives steps 2. The scroll is then clamped so the 13-tile
                // window stays inside the map.
                if ((steps = dx - 1 >> 4) >= 13) {
                    fullRedraw = true;
                } else {
                    if (bufferTileX + 13 + steps > maxTileX) {
                        steps = maxTileX - 13 - bufferTileX;
                    }
                    bufferTileX += steps;
                    bufferRingX += steps;
                    if (bufferRingX >= 13) {
                        bufferRingX -= 13;
                    }
                    // Only the newly exposed columns at the window's right edge are drawn.
                    int regionX = bufferTileX + 13 - steps;
                    redrawRegion(regionX, bufferTileY, steps, 13);
                }
            }
        }

        if (!fullRedraw) {
            int dy;
            int steps;
            if ((dy = worldY - (bufferTileY << 4)) < 0) {
                if ((steps = -dy + 15 >> 4) >= 13) {
                    fullRedraw = true;
                } else {
                    bufferTileY -= steps;
                    bufferRingY -= steps;
                    if (bufferRingY < 0) {
                        bufferRingY += 13;
                    }
                    int regionX = bufferTileX;
                    int regionY = bufferTileY;
                    redrawRegion(regionX, regionY, 13, steps);
                }
            } else if (dy > 16) {
                if ((steps = dy - 1 >> 4) >= 13) {
                    fullRedraw = true;
                } else {
                    if (bufferTileY + 13 + steps > maxTileY) {
                        steps = maxTileY - 13 - bufferTileY;
                    }
                    bufferTileY += steps;
                    bufferRingY += steps;
                    if (bufferRingY >= 13) {
                        bufferRingY -= 13;
                    }
                    int regionX = bufferTileX;
                    int regionY = bufferTileY + 13 - steps;
                    redrawRegion(regionX, regionY, 13, steps);
                }
            }
        }

        if (fullRedraw) {
            bufferTileX = worldX >> 4;
            bufferTileY = worldY >> 4;
            bufferRingX = 0;
            bufferRingY = 0;
            // Near the far map edge the origin is clamped and the overshoot is kept as the ring
            // offset.
            if (bufferTileX > maxTileX - 13) {
                bufferRingX = bufferTileX - (maxTileX - 13);
                if (bufferRingX > 14) {
                    bufferRingX = 14;
                }
                bufferTileX = maxTileX - 13;
            }
            if (bufferTileY > maxTileY - 13) {
                bufferRingY = bufferTileY - (maxTileY - 13);
                bufferTileY = maxTileY - 13;
            }
            int w = 13;
            int h = 13;
            // A map narrower or shorter than 13 tiles gives a negative origin, so the redraw
            // shrinks to the tiles that exist.
            if (bufferTileY < 0) {
                h = 13 + bufferTileY;
                bufferTileY = 0;
            }
            if (bufferTileX < 0) {
                w = 13 + bufferTileX;
                bufferTileX = 0;
            }
            redrawRegion(bufferTileX, bufferTileY, w, h);
        }

        // viewWorldX and viewWorldY keep the exact world position, which drawMapView uses for the
        // sub-tile offset.
        redrawWorld = false;
        viewWorldX = worldX;
        viewWorldY = worldY;
    }

    private static void redrawRegion(int tileX, int tileY, int tilesW, int tilesH) {
        int mapWidth = zoomedView ? zoomMapCols : mapCols;
        int x2 = tileX + tilesW;
        int y2 = tileY + tilesH;
        if (tileX < bufferTileX) {
            tileX = bufferTileX;
        }
        if (x2 > bufferTileX + 13) {
            x2 = bufferTileX + 13;
        }
        if (tileY < bufferTileY) {
            tileY = bufferTileY;
        }
        if (y2 > bufferTileY + 13) {
            y2 = bufferTileY + 13;
        }
        if (tileX >= x2 || tileY >= y2) {
            return;
        }
        backGraphics.setClip(0, 0, 143, 143);
        int rowBase = tileY * mapWidth;
        // A world tile's ring slot is (tile - origin + ring offset) mod 13, times 11 px. For
        // example, origin 20, offset 5 and tile 30 give (10 + 5) % 13 = 2, so x is 22.
        int drawBaseX = (tileX + (bufferRingX - bufferTileX)) % 13 * 11;
        int drawBaseY = (tileY + (bufferRingY - bufferTileY)) % 13 * 11;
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
                rowBase += mapWidth;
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
                int innerRowBase = rowBase;
                int innerRow = tileY;
                while (innerRow < y2) {
                    if (cy >= 143) {
                        cy -= 143;
                    }
                    drawTile(col + innerRowBase, cx, cy);
                    innerRowBase += mapWidth;
                    cy += 11;
                    ++innerRow;
                }
                cx += 11;
            }
        }

        int tx1 = (tileX + bufferRingX - bufferTileX) % 13;
        // This takes the last tile's slot and adds one, so a range ending in slot 12 gives 13
        // rather than 0. tx1 >= tx2 then means the range wrapped past the ring edge.
        int tx2 = (x2 - 1 + bufferRingX - bufferTileX) % 13 + 1;
        int ty1 = (tileY + bufferRingY - bufferTileY) % 13;
        int ty2 = (y2 - 1 + bufferRingY - bufferTileY) % 13 + 1;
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
        int ringX = bufferRingX * 11;
        int ringY = bufferRingY * 11;
        int subX = viewWorldX - bufferTileX * 16;
        int subY = viewWorldY - bufferTileY * 16;
        // World positions use 16 units per tile and the buffer uses 11 px per tile, so the
        // sub-tile offset is scaled by 11/16. For example, ring offset 3 and subX 8 give 33 + 5 =
        // 38.
        int srcX = bufferRingX * 11 + subX * 11 / 16;
        int srcY = bufferRingY * 11 + subY * 11 / 16;
        if (srcX > 143) {
            srcX -= 143;
        }
        if (srcY > 143) {
            srcY -= 143;
        }
        // The buffer is a 143x143 ring; split the blit where the view crosses its edge
        boolean splitX = srcX >= ringX && srcX > 15;
        boolean splitY = srcY >= ringY && srcY > 11;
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

    private static void initCpuSearch() {
        // cpuWaypointRange packs two bytes: the low byte is the last candidate index to search
        // (cpuSearch[21]) and the high byte is the first (cpuSearch[4]).
        cpuSearch[21] = cpuWaypointRange[currentPlayer] & 255;
        cpuSearch[4] = cpuWaypointRange[currentPlayer] >> 8 & 255;
        // This is one less than playerSlots and serves as the cpuTolerances row in initFullShotSearch.
        cpuSearch[6] = playerSlots[currentPlayer] - 1;
        cpuSearch[7] = 0;
        selectCandidate(0);
        copyVector(cpuAimPoint, holeWaypoints[cpuSearch[4]]);
        // The chosen first candidate is written back into the high byte, keeping the low byte.
        cpuWaypointRange[currentPlayer] = (cpuSearch[4] << 8) + (cpuWaypointRange[currentPlayer] & 255);
        spinControl = false;
        skipCpuTurn = !showCpuTurns;
        cpuTurnSkipped = false;
    }

    /**
     * Picks the first candidate, from index first on, that lies within the scaled limit of
     * currentBallPos. If none does, cpuSearch[4] keeps its previous value.
     */
    private static void selectCandidate(int first) {
        int limit = plannedDistanceAtPower(0, 0, adjustForLie(100));
        for (int i = first; i < holeWaypoints.length; i++) {
            int dist;
            if ((dist = distanceInUnits(holeWaypoints[i], currentBallPos)) < limit) {
                cpuSearch[4] = i;
                return;
            }
        }
    }

    private static void initFullShotSearch() {
        cpuSearch[5] = 10000;
        cpuSearch[19] = 0;
        cpuSearch[8] = distanceInUnits(currentBallPos, holeWaypoints[cpuSearch[4]]);
        // The value is held as 16.16, except for candidate 0, which takes the second layout value
        // unshifted.
        cpuSearch[9] = cpuTolerances[cpuSearch[6]][0] << 16;
        if (cpuSearch[4] == 0) {
            cpuSearch[9] = cpuTolerances[cpuSearch[6]][1];
        }
        cpuSearch[10] = 0;
        cpuSearch[11] = 12;
        cpuSearch[7] = 1;
        cpuShotFound = false;
    }

    private static void stepFullShotSearch() {
        int startSimulations = cpuSearch[19];
        boolean found = false;

        while (cpuSearch[10] <= cpuSearch[11] && !found) {
            int club = cpuSearch[10];
            found = tryShot(cpuSearch[8], cpuSearch[9], cpuSearch[4], 0, club);
            ++cpuSearch[10];
            // The loop yields once cpuSearch[19] has advanced by more than 1 since entry.
            // cpuSearch[10] persists, so the remaining steps run on later calls.
            if (cpuSearch[19] - startSimulations > 1) {
                break;
            }
        }

        if (cpuSearch[10] > cpuSearch[11] || found) {
            if (!cpuShotFound) {
                // When nothing was found, the next candidate is tried up to the limit in
                // cpuSearch[21] before falling back.
                if (cpuSearch[4] < cpuSearch[21]) {
                    ++cpuSearch[4];
                    selectCandidate(cpuSearch[4]);
                    initFullShotSearch();
                    cpuSearch[11] = 12;
                    return;
                }

                copyVector(cpuAimPoint, holeWaypoints[cpuSearch[4]]);
                cpuSearch[1] = 12;
            }

            // State 3 ends the search, while initFullShotSearch sets state 1 and beginPuttSearch sets state 2.
            cpuSearch[7] = 3;
        }
    }

    private static void beginPuttSearch() {
        cpuSearch[2] = 1;
        cpuSearch[4] = 0;
        int dist = distanceInUnits(currentBallPos, holeWaypoints[0]);
        cpuSearch[1] = 14;
        if (dist > maxRange(1, 14)) {
            cpuSearch[1] = 13;
        }

        cpuSearch[3] = fixedMul(100 << 16, dist << 16);
        cpuSearch[3] = fixedDiv(maxRange(1, cpuSearch[1]) << 16, cpuSearch[3]);
        cpuSearch[3] = 10 + cpuSearch[3];
        // Power is clamped to 20..100 whatever the distance.
        cpuSearch[3] = Math.min(100, cpuSearch[3] >> 16);
        cpuSearch[3] = Math.max(20, cpuSearch[3]);
        shotHeading = headingAngle(holeWaypoints[0][0] - currentBallPos[0], holeWaypoints[0][1] - currentBallPos[1]);
        shotResult = simulateShotPath(cpuSearch[2], cpuSearch[1], cpuSearch[3], currentBallPos, shotHeading, false, false, false, false, false, false);
        if (shotResult == 3) {
            cpuSearch[7] = 3;
        } else {
            copyVector(scratchVectorA, shotPath[shotPathLength - 1]);
            subtractVector(scratchVectorA, currentBallPos);
            copyVector(scratchVectorC, holeWaypoints[0]);
            subtractVector(scratchVectorC, currentBallPos);
            // Headings use 4096 units per turn, so * 360 >> 12 converts them to degrees. For
            // example, 1024 gives 90.
            cpuSearch[15] = (headingAngle(scratchVectorC[0], scratchVectorC[1]) * 360) >> 12;
            cpuSearch[16] = (headingAngle(scratchVectorA[0], scratchVectorA[1]) * 360) >> 12;
            int angleDiff;
            // The miss is wrapped into -180..180 so it reads as the shorter turn.
            if ((angleDiff = cpuSearch[16] - cpuSearch[15]) > 180) {
                angleDiff -= 360;
            }
            if (angleDiff < -180) {
                angleDiff += 360;
            }

            // The sweep range always includes 0 and the miss angle, whichever side the miss falls
            // on.
            cpuSearch[12] = Math.min(0, angleDiff);
            cpuSearch[13] = Math.max(0, angleDiff);
            cpuSearch[14] = cpuSearch[12];
            cpuSearch[18] = cpuSearch[12];
            copyVector(cpuAimPoint, holeWaypoints[0]);
            cpuSearch[17] = 10000;
            cpuSearch[7] = 2;
        }
    }

    private static void refinePuttAngle() {
        // At most five angles, one unit apart, are tried per call, so the sweep spreads over
        // several frames.
        for (int attempt = 0; attempt < 5 && cpuSearch[18] <= cpuSearch[13]; ++attempt) {
            copyVector(scratchVectorA, cpuAimPoint);
            subtractVector(scratchVectorA, currentBallPos);
            rotateVectorYaw(scratchVectorA, cpuSearch[18]);
            addVector(scratchVectorA, currentBallPos);
            shotHeading = headingAngle(scratchVectorA[0] - currentBallPos[0], scratchVectorA[1] - currentBallPos[1]);
            shotResult = simulateShotPath(cpuSearch[2], cpuSearch[1], cpuSearch[3], currentBallPos, shotHeading, false, false, false, false, false, false);
            if (shotResult == 3) {
                cpuSearch[14] = cpuSearch[18];
                break;
            }

            copyVector(scratchVectorA, shotPath[shotPathLength - 1]);
            subtractVector(scratchVectorA, currentBallPos);
            copyVector(scratchVectorC, holeWaypoints[0]);
            subtractVector(scratchVectorC, currentBallPos);
            cpuSearch[15] = (headingAngle(scratchVectorC[0], scratchVectorC[1]) * 360) >> 12;
            cpuSearch[16] = (headingAngle(scratchVectorA[0], scratchVectorA[1]) * 360) >> 12;
            int error;
            // The angle kept is the one whose landing heading is closest to the target's.
            if ((error = Math.abs(cpuSearch[16] - cpuSearch[15])) < cpuSearch[17]) {
                cpuSearch[14] = cpuSearch[18];
                cpuSearch[17] = error;
            }

            ++cpuSearch[18];
        }

        // On phase 3 the current angle is used at once. Otherwise the best angle is applied when
        // the sweep ends.
        if (shotResult == 3 || cpuSearch[18] >= cpuSearch[13]) {
            subtractVector(cpuAimPoint, currentBallPos);
            rotateVectorYaw(cpuAimPoint, cpuSearch[14]);
            addVector(cpuAimPoint, currentBallPos);
            cpuSearch[7] = 3;
        }
    }

    private static void finalizeCpuShot() {
        currentClub = cpuSearch[1];
        clubRow = cpuSearch[2];
        int terrain = getTerrainType(currentBallPos[0] >> 16, currentBallPos[1] >> 16);
        int column = 0;
        int usedMask = 1;
        int row;
        if (terrain == 2) {
            // The row is taken from the top nibble of slotSkills.
            row = slotSkills[currentPlayer] >> 12 & 15;
            column = 4;
            usedMask = 3;
        } else if (terrain != 0 && terrain != 3) {
            row = getAccuracySkill(currentPlayer);
        } else {
            row = getRecoverySkill(currentPlayer);
            column = 2;
            usedMask = 2;
            applyPower(cpuSearch[3]);
        }

        // Row 6 overrides the terrain row when terrain 2 meets a stored tile type of 2, or after
        // any run of phase 1 or 2 results.
        if (terrain == 2 && cpuShotHistory[currentPlayer][0] == 2 || cpuShotHistory[currentPlayer][2] > 0) {
            row = 6;
        }

        // cpuSpreadTable has six bytes per row, a min/max pair per column. For example, row 2, column
        // 4 reads bytes 16 and 17, and both are halved.
        byte minByte = cpuSpreadTable[row * 6 + column];
        byte maxByte = cpuSpreadTable[row * 6 + column + 1];
        int minSpread = minByte / 2;
        int maxSpread = maxByte / 2;
        // Once any bit of usedMask has been recorded for this set, the lower bound drops to 0.
        if ((cpuShotHistory[currentPlayer][1] & usedMask) != 0) {
            minSpread = 0;
        }

        int spread = randomRange(minSpread, maxSpread);
        if (randomInt(2) != 0) {
            spread = -spread;
        }

        subtractVector(cpuAimPoint, currentBallPos);
        rotateVectorYaw(cpuAimPoint, spread);
        addVector(cpuAimPoint, currentBallPos);
        shotHeading = headingAngle(cpuAimPoint[0] - currentBallPos[0], cpuAimPoint[1] - currentBallPos[1]);
        shotResult = simulateShotPath(cpuSearch[2], cpuSearch[1], cpuSearch[3], currentBallPos, shotHeading, false, false, false, false, false, false);
        cpuShotHistory[currentPlayer][0] = terrainAt(currentBallPos);
        cpuShotHistory[currentPlayer][1] |= usedMask;
        // cpuShotHistory[2] counts consecutive phase 1 or 2 results. Any other result resets it and
        // stores the candidate index in the low byte of cpuWaypointRange.
        if (shotResult != 2 && shotResult != 1) {
            cpuShotHistory[currentPlayer][2] = 0;
            cpuWaypointRange[currentPlayer] = cpuSearch[4] + (cpuWaypointRange[currentPlayer] & 0xff00);
        } else {
            ++cpuShotHistory[currentPlayer][2];
        }

    }

    /** 试算一次击球，落点离球洞更近时记录击球参数 */
    private static boolean tryShot(int targetDistance, int tolerance, int targetIndex, int type, int club)
    {
        // cpuSearch[20] counts candidate shots, and cpuSearch[19] counts simulations inside
        // searchPower.
        int power = searchPower(currentBallPos, holeWaypoints[targetIndex], targetDistance << 16, type, club, tolerance);
        cpuSearch[20]++;
        // The last trajectory point is where the simulated shot comes to rest.
        copyVector(scratchVectorA, shotPath[shotPathLength - 1]);
        // In shot modes 1 and 2 nothing is recorded, and the result is always false.
        if (shotResult != 2 && shotResult != 1)
        {
            int landingTerrain;
            // A landing of type 3 is never kept as a candidate.
            if ((landingTerrain = terrainAt(scratchVectorA)) == 3)
            {
                return false;
            }
            int dist = distanceInUnits(cupPos, scratchVectorA);
            // cpuSearch[5] holds the smallest hole distance found so far. A candidate must be
            // strictly closer to replace it, so a tie keeps the earlier shot.
            if (cpuSearch[5] > dist)
            {
                cpuSearch[5] = dist;
                cpuSearch[1] = club;
                cpuSearch[2] = type;
                cpuSearch[3] = power;
                cpuShotFound = true;
                copyVector(cpuAimPoint, holeWaypoints[targetIndex]);
                // Returns true only for an improving shot that lands on type 1 or 2.
                if (landingTerrain == 1 || landingTerrain == 2)
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** 二分查找力度，使击球距离接近目标距离 */
    private static int searchPower(int[] start, int[] target, int targetDistance, int type, int club, int tolerance)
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
        int power = cpuSearch[3];
        int lastPower;
        do
        {
            lastPower = power;
            shotHeading = headingAngle(target[0] - start[0], target[1] - start[1]);
            simulateShotPath(type, club, power, start, shotHeading, false, false, false, false, false, false);
            cpuSearch[19]++;
            int nextPower;
            // Distances are compared in 16.16 fixed point. lastShotDistance is shifted up to match
            // targetDistance, which the caller also passes shifted by 16.
            if (lastShotDistance << 16 > targetDistance)
            {
                int landingTerrain;
                // A shot that is too long still ends the search if it lands on type 1 or 2 no
                // farther than the hole is from the ball.
                if (((landingTerrain = terrainAt(shotPath[shotPathLength - 1])) == 1 || landingTerrain == 2)
                        && lastShotDistance <= distanceInUnits(currentBallPos, cupPos))
                {
                    return lastPower;
                }
                high = power;
                if (direction == 1)
                {
                    step >>= 1;
                }
                direction = -1;
                nextPower = power - step;
            } else
            {
                low = power;
                if (direction == -1)
                {
                    step >>= 1;
                }
                direction = 1;
                nextPower = power + step;
            }
            power = nextPower;
            // Once the next power falls outside the bracket, no further step can improve on it, so
            // the last power tried is returned.
            if (nextPower < low || power > high)
            {
                return lastPower;
            }
            tries++;
        } while (Math.abs((lastShotDistance << 16) - targetDistance) > tolerance && tries < 5);
        return lastPower;
    }

    private static void skipShot()
    {
        skipCpuTurn = true;
        cpuTurnSkipped = true;
        showFrontNine = false;
        resetKeys(0);
        // For the computer, the ball jumps straight to its landing point. For a human, the replay
        // camera is set up instead.
        if (isCpuGolfer(currentPlayer))
        {
            if (shotResult == 0 || shotResult == 3)
            {
                copyVector(currentBallPos, shotPath[shotPathLength - 1]);
                copyVector(liePos, currentBallPos);
                if (shotResult == 3)
                {
                    // Setting the top four bits of the player's flags marks the hole as finished.
                    // secondPlayerToPar is strokes minus the hole's par.
                    playerSlots[currentPlayer] |= 0xf0000000;
                    secondPlayerToPar = (byte) (holeStrokes - holePar(currentHole - 1));
                }
            }
            int finished = 1;
            // A ball not yet holed that stops on surface 1 within 3 units of the hole is dropped
            // in and costs one more stroke. A ball farther than lastTurnDistance leaves the turn
            // open, with playState 9.
            if ((playerSlots[currentPlayer] & 0xf0000000) == 0 && turnStrokes == 1)
            {
                int dist;
                if ((dist = distanceInUnits(currentBallPos, cupPos)) <= 3)
                {
                    copyVector(currentBallPos, cupPos);
                    holeStrokes++;
                    playerSlots[currentPlayer] |= 0xf0000000;
                    secondPlayerToPar = (byte) (holeStrokes - holePar(currentHole - 1));
                } else if (dist > lastTurnDistance)
                {
                    playState = PLAY_CPU_SHOT;
                    finished = 0;
                }
            }
            if (finished != 0)
            {
                turnState = TURN_END;
                playState = -1;
                return;
            }
        } else
        {
            playState = 4;
            turnState = TURN_WAIT_SHOT;
            // Subtraction binds before the shift, so this is half the number of points after
            // shotPathIndex. With 120 points and an index of 40, the result is 40.
            trailCountdown = shotPathLength - shotPathIndex >> 1;
            // Steps back pointsPerFrame points from the final point.
            shotPathIndex = shotPathLength - pointsPerFrame - 1;
            int x = shotPath[shotPathIndex][0];
            // Screen y subtracts the height, so a ball in the air is drawn above its ground
            // position.
            int y = shotPath[shotPathIndex][1] - shotPath[shotPathIndex][2];
            // If the shot started on the green, the view stays where it is.
            if (isOnGreen(liePos))
            {
                return;
            }
            setZoomedView(inZoomedArea(shotPath[shotPathIndex][0], shotPath[shotPathIndex][1]));
            centerCamera(x, y);
        }
    }

    private static boolean runAiTurn()
    {
        // For a human player the turn simply ends here, and the method reports true.
        if (!isCpuGolfer(currentPlayer))
        {
            endCpuPrecompute();
            return true;
        }
        initCpuSearch();
        int done = 0;
        while (done == 0)
        {
            // cpuSearch[7] drives the search as a state machine. The loop ends only through case 3.
            switch (cpuSearch[7])
            {
            case 0:
                if (isOnGreen(currentBallPos))
                {
                    beginPuttSearch();
                    continue;
                }
                initFullShotSearch();
                continue;
            case 1:
                stepFullShotSearch();
                continue;
            case 2:
                refinePuttAngle();
                continue;
            case 3:
            {
                finalizeCpuShot();
                int[] landing = shotPath[shotPathLength - 1];
                int[] shot;
                (shot = new int[9])[0] = cpuSearch[2];
                shot[1] = cpuSearch[1];
                shot[2] = cpuSearch[3];
                shot[3] = currentBallPos[0];
                shot[4] = currentBallPos[1];
                shot[5] = currentBallPos[2];
                shot[6] = cpuAimPoint[0];
                shot[7] = cpuAimPoint[1];
                shot[8] = cpuAimPoint[2];
                cpuShots[cpuShotCount++] = shot;
                if (shotResult == 0 || shotResult == 3)
                {
                    copyVector(currentBallPos, landing);
                }
                done = 1;
                continue;
            }
            default:
                continue;
            }
        }
        // Outside shot mode 3 the turn stays open, and the caller gets false.
        if (shotResult != 3)
        {
            return false;
        }
        endCpuPrecompute();
        resetBallToTee();
        return true;
    }

    /** 菜单压栈 */
    private static void pushMenu()
    {
        // menuStackTop is -1 when the stack is empty. All four stacks are written at the same index,
        // so popMenu restores state, menu, selection and scroll as one entry.
        menuStackTop++;
        savedStates[menuStackTop] = state;
        savedMenus[menuStackTop] = menuId;
        int[] selectionStack;
        int stackIndex;
        int selection;
        // If openMenu has written 100 into item slot 5 of the current menu, selection 1 is saved
        // instead of the current selection.
        if (state == 13 && menuEntries[(menuOffsets[menuId & 0xff] & 0xff) + 5] == 100)
        {
            selectionStack = savedSelections;
            stackIndex = menuStackTop;
            selection = 1;
        } else
        {
            selectionStack = savedSelections;
            stackIndex = menuStackTop;
            selection = menuSelection;
        }
        selectionStack[stackIndex] = selection;
        savedScrolls[menuStackTop] = menuChoice;
        // Items are numbered from 1, so a pushed menu starts on its first item. Setting stateTimer to
        // -1 drops any pending key press.
        menuSelection = 1;
        stateTimer = -1;
    }

    /** 菜单出栈 */
    private static void popMenu()
    {
        if (lockedDifficultyChosen)
        {
            lockedDifficultyChosen = false;
        }
        if (menuStackTop <= -1)
        {
            return;
        }
        setState(savedStates[menuStackTop]);
        // A negative saved menu restores only the game state.
        if (savedMenus[menuStackTop] >= 0)
        {
            openMenu(savedMenus[menuStackTop], savedSelections[menuStackTop]);
            if (savedMenus[menuStackTop] == 262149)
            {
                requestSound(2);
            }
            // Scroll is restored after openMenu, because openMenu resets it to 0.
            menuChoice = savedScrolls[menuStackTop];
        }
        menuStackTop--;
        stateTimer = -1;
    }

    private static String menuItemText(int textId)
    {
        if (textId == 34)
        {
            return "<" + getText(27 + setupChoices[2] + 2) + ">";
        }
        if (textId == 23)
        {
            return "<" + getText(34 + setupChoices[1]) + ">";
        }
        if (textId == 27)
        {
            if (menuId == 29)
            {
                return "<" + getText(27 + tournamentChoices[0] + 2) + ">";
            }
            if (menuId == 6)
            {
                return "<" + getText(27 + setupChoices[0] + 2) + ">";
            }
        }
        if (textId == 24)
        {
            if (menuId == 29)
            {
                return "<" + getText(45 + tournamentChoices[1]) + ">";
            }
            return "<" + getText(45 + setupChoices[3]) + ">";
        }
        if (textId == 25)
        {
            if (menuId == 29)
            {
                return "<" + getText(45 + tournamentChoices[1]) + ">";
            }
            return "<" + getText(menuEntries[menuOffsets[9] + setupChoices[4] + 1]) + ">";
        }
        if (textId == 26)
        {
            return "<" + getText(78 + setupChoices[5]) + ">";
        }
        if (textId == 95)
        {
            return getText(textId) + getText(soundEnabled ? 144 : 145);
        }
        if (textId == 97)
        {
            return getText(textId) + getText(minimapEnabled ? 144 : 145);
        }
        if (textId == 96)
        {
            return getText(textId) + " " + getText(showCpuTurns ? 144 : 145);
        }
        if (textId == 128)
        {
            return getText(textId) + " " + longestDrive + " " + getText(1);
        }
        if (textId == 98)
        {
            if (menuId == 29)
            {
                return " <" + getText(101 + tournamentChoices[3]) + ">";
            }
            return getText(textId) + " <" + getText(101 + difficultyLevel) + ">";
        }
        if (textId == 48)
        {
            return " <" + getText(49 + tournamentChoices[2]) + ">";
        }
        return getText(textId);
    }

    private static void openMenu(int menu, int selection)
    {
        fullRedraw = true;
        stateTimer = -1;
        menuId = menu;
        menuSelection = selection;
        menuChoice = 0;
        // The low byte of a menu id indexes menuOffsets. The higher bits only matter where whole
        // ids are compared.
        if (menu == 262155 || menu == 65552)
        {
            menuChoice = -1;
        }
        if (menu == 262155)
        {
            if (tournamentInProgress || roundInProgress || hardUnlocked)
            {
                // Writes 100 into item slot 5 of this menu. The change stays in menuEntries, and it
                // is what pushMenu checks.
                menuEntries[(menuOffsets[menuId & 0xff] & 0xff) + 5] = 100;
                return;
            }
            if (selection == 4)
            {
                menuSelection++;
            }
        }
    }

    private static void openPauseMenu()
    {
        if (playState == 7)
        {
            return;
        }
        prepareMenu();
        openMenu(65553, 1);
        setState(9);
        redrawHud = true;
        redrawWorld = true;
        mapViewDrawn = false;
    }

    private static void drawMenu()
    {
        if (state == 9 && menuId != 14)
        {
            drawBackground();
        }
        int centerY = 78;
        if (menuId >= 262163 && menuId <= 262165)
        {
            centerY -= 16;
            if (isItemLocked(menuSelection))
            {
                // Each unlock group spans 12 text ids, of which the first six hold item hints. For
                // menu 262164 with selection 3, hintIndex is 8 and the text id is 257 + 12 + 2 = 271.
                int hintIndex = (menuId - 262163) * 6 + menuSelection - 1;
                String text = getText(257 + hintIndex / 6 * 12 + hintIndex % 6);
                short[] lines = font.wrapText(text, 124);
                font.drawWrappedText(graphics, text, lines, 64, 124, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        int index = 0;
        // A menu's block in menuEntries runs from menuOffsets[id] to menuOffsets[id + 1]. It holds
        // the title id, then the items from index 1, then the left and right soft key labels; that
        // is why 3 is subtracted. Offsets are bytes read as unsigned, so they go up to 255. The
        // value 16383 marks an empty slot.
        int itemCount = (menuOffsets[(menuId & 0xff) + 1] & 0xff) - (menuOffsets[menuId & 0xff] & 0xff) - 3;
        if (menuId == 262162)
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
        if (state == 9 && (menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) == 90)
        {
            offset = 53;
            titleOffset = offset;
        } else if ((menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) == 90)
        {
            offset = 37;
            titleOffset = offset;
        } else if ((menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) == 8)
        {
            offset = 40;
            titleOffset = offset;
        } else if ((menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) == 324)
        {
            offset = 20;
            titleOffset = offset;
        }
        if ((menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) != 16383)
        {
            String text = getText(menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff);
            if ((menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) == 86)
            {
                graphics.setColor(32768);
                graphics.fillRect(0, 0, 128, 11);
            }
            if ((menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) != 8 && (menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) != 90
                    && (menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) != 324)
            {
                sprites[9].drawFrame(graphics, 0, 0, 0);
            }
            int savedSpacing = 0;
            if (menuId == 65561)
            {
                titleOffset = 2;
                if (tournamentInProgress)
                {
                    text = getText(89);
                }
                savedSpacing = font.spacing;
                font.spacing = 5;
            }
            if (menuId == 65562)
            {
                titleOffset = 2;
                if (roundInProgress)
                {
                    text = getText(88);
                }
                savedSpacing = font.spacing;
                font.spacing = 5;
            }
            font.drawWrapped(graphics, text, 64, 3 + titleOffset, Graphics.TOP | Graphics.HCENTER);
            font.spacing = savedSpacing;
            if ((menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) == 11)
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
            if (menuId == 65553)
            {
                rows = 5;
            }
            for (int row = 1; row <= rows; row++)
            {
                // 跳过隐藏的菜单项
                while (menuEntries[item + (menuOffsets[menuId & 0xff] & 0xff)] == 16383)
                {
                    if (++item > itemCount)
                    {
                        item = 1;
                    }
                }
                drawMenuItem(item, row, itemsTop, Graphics.TOP | Graphics.HCENTER);
                if (++item > itemCount)
                {
                    item = 1;
                }
            }
        } else if (state == 9 && itemCount < 3)
        {
            for (int item = 1; item <= itemCount; item++)
            {
                drawMenuItem(item, item, itemsTop - 6 - 4, Graphics.TOP | Graphics.HCENTER);
            }
        } else
        {
            for (int item = 1; item <= itemCount; item++)
            {
                int shownItem;
                int row;
                // When nothing has been started, item 5 of menu 262155 is skipped, and item 6 is
                // drawn in its row.
                if (menuId == 262155 && item == 5 && !roundInProgress && !hardUnlocked && !tournamentInProgress)
                {
                    item++;
                    shownItem = item;
                    row = item - 1;
                } else
                {
                    shownItem = item;
                    row = item;
                }
                drawMenuItem(shownItem, row, itemsTop, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (menuId == 14)
        {
            String text = getText(141 + menuSelection - 1);
            int spacing = font.spacing;
            font.spacing = 4;
            short[] lines = font.wrapText(text, 124);
            font.drawWrappedText(graphics, text, lines, 64, 83, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
            font.drawWrapped(graphics, pageNumber + "/" + 3, 64, 154, Graphics.HCENTER | Graphics.VCENTER);
            sprites[2].drawFrame(graphics, 56, 61, 154);
            sprites[2].drawFrame(graphics, 57, 67, 154);
            font.spacing = spacing;
        }
        if (menuId == 15)
        {
            String text = getText(310 + menuSelection - 1);
            int nameIndex;
            // A '*' found after the first character is replaced by the player name. On page 2,
            // "++" becomes an apostrophe.
            if (menuSelection == 1 && (nameIndex = text.indexOf(42)) > 0)
            {
                text = text.substring(0, nameIndex) + appVersion + text.substring(nameIndex + 1);
            }
            int quoteIndex;
            if (menuSelection == 2 && (quoteIndex = text.indexOf("++")) > 0)
            {
                text = text.substring(0, quoteIndex) + "'" + text.substring(quoteIndex + 2);
            }
            short[] lines = font.wrapText(text, 124);
            int lineIndex = 0;
            int spacing = font.spacing;
            font.spacing = 4;
            font.drawWrappedText(graphics, text, lines, 64, 80, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
            sprites[2].drawFrame(graphics, 56, 61, 154);
            sprites[2].drawFrame(graphics, 57, 67, 154);
            font.spacing = spacing;
            font.drawWrapped(graphics, pageNumber + "/2", 64, 154, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (menuId == 23)
        {
            drawLeaderboard();
        }
        if (menuId == 24)
        {
            drawScorePage();
        }
        short leftLabel = menuEntries[(menuOffsets[(menuId & 0xff) + 1] & 0xff) - 2];
        // The left soft key is hidden while the selection is locked or a confirmation is pending.
        if (isItemLocked(menuSelection) || lockedDifficultyChosen)
        {
            leftLabel = 16383;
        }
        if (leftLabel != 16383)
        {
            font.drawString(graphics, getText(leftLabel), 2, 159, Graphics.BOTTOM | Graphics.LEFT);
        }
        short rightLabel;
        if ((rightLabel = menuEntries[(menuOffsets[(menuId & 0xff) + 1] & 0xff) - 1]) != 16383)
        {
            font.drawString(graphics, getText(rightLabel), 126, 159, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static void drawMenuItem(int item, int row, int top, int anchor)
    {
        int extraSpacing = 0;
        short textId;
        if (((textId = menuEntries[item + (menuOffsets[menuId & 0xff] & 0xff)]) & 0xffff) == 16383)
        {
            return;
        }
        if ((textId & 0xffff) == 15 && frontendOpenHidden)
        {
            return;
        }
        if ((textId & 0xffff) == 14 && frontendCloseHidden)
        {
            return;
        }
        int x = 2;
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x = 64;
        }
        boolean locked = isItemLocked(item);
        // In menu 262149, rows after the fourth move up by one for each hidden continue or resume
        // entry.
        if (menuId == 262149 && row > 4 && frontendOpenHidden)
        {
            row--;
        }
        if (menuId == 262149 && row > 4 && frontendCloseHidden)
        {
            row--;
        }
        int offsetY = 0;
        int highlightColor = 42495;
        int textOffsetY = 11;
        int offsetX = 0;
        if ((menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) != 45 && (menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) != 46
                && (menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) != 47)
        {
            if (state == 9)
            {
                textOffsetY = -1;
                highlightColor = 31944;
                offsetY -= 2;
                if (menuId == 65552)
                {
                    textOffsetY = 3;
                    highlightColor = 31944;
                    offsetY = 2;
                }
                if ((menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) == 90)
                {
                    offsetY = 20;
                    textOffsetY = 22;
                }
            } else if (menuId != 6 && menuId != 29)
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
        if (menuSelection == item)
        {
            graphics.setColor(highlightColor);
            // The row pitch is 10 plus extraSpacing. The highlight is a 9 pixel bar with a white
            // line on its top and bottom edges.
            graphics.fillRect(0, top + row * (10 + extraSpacing) + offsetY, 128, 9);
            graphics.setColor(16777215);
            graphics.fillRect(0, top + row * (10 + extraSpacing) + offsetY, 128, 1);
            graphics.fillRect(0, top + row * (10 + extraSpacing) + offsetY + 9, 128, 1);
        }
        String label = menuItemText(textId & 0xffff);
        // In menus 6 and 29, an option value is drawn right-aligned, and the row label is the
        // plain text. An item whose text comes back unchanged has no value drawn.
        if (menuId == 6 || menuId == 29)
        {
            if (!getText(textId & 0xffff).equals(label))
            {
                if (!hardUnlocked && tournamentChoices[3] == 2 && menuId == 29 && (textId & 0xffff) == 98)
                {
                    font.drawString(graphics, menuItemText(textId & 0xffff), 115, top + row * (10 + extraSpacing) + 5, Graphics.RIGHT);
                    sprites[7].drawFrame(graphics, 0, 122, top + row * (10 + extraSpacing) + 7);
                } else
                {
                    font.drawString(graphics, menuItemText(textId & 0xffff), 127, top + row * (10 + extraSpacing) + 5, Graphics.RIGHT);
                }
            }
            label = getText(textId & 0xffff);
            if (menuId == 6 && textId == 34)
            {
                label = getText((textId & 0xffff) + setupChoices[1]);
            }
        }
        Sprite itemFont;
        int palette;
        if (menuId == 262149 && (item == 4 || item == 5))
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
            Graphics g;
            int frame;
            int lockX;
            int lockY;
            int lockOffset;
            if ((menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) != 45 && (menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) != 46
                    && (menuEntries[menuOffsets[menuId & 0xff] & 0xff] & 0xffff) != 47)
            {
                lockSprite = sprites[7];
                g = graphics;
                frame = 0;
                lockX = 122;
                // The lock icon uses a pitch of 10 and ignores extraSpacing.
                lockY = top + row * 10;
                lockOffset = 3;
            } else
            {
                lockSprite = sprites[7];
                g = graphics;
                frame = 0;
                lockX = 122;
                lockY = top + row * 10 + 3 + 14;
                lockOffset = 6;
            }
            lockSprite.drawFrame(g, frame, lockX, lockY + lockOffset);
        }
        if (textId == 15 || textId == 324)
        {
            if (menuBlinkOn && textId == 324)
            {
                font.drawString(graphics, label, x + offsetX, top + row * 10 + textOffsetY, anchor);
            } else if (!frontendOpened)
            {
                font.measureText(getText(15));
                if (menuBlinkOn)
                {
                    iconSprite.drawFrame(graphics, 0, x + offsetX + Sprite.lastTextWidth / 2 + 2, top + row * (10 + extraSpacing) + 10);
                }
            }
        }
        if (textId == 211)
        {
            // playerSkills holds three 4-bit levels, for text ids 211, 212 and 213 in that order.
            drawLevelBar(top + row * 10 + 10, playerSkills >> 0 & 0xf);
        }
        if (textId == 212)
        {
            drawLevelBar(top + row * 10 + 10, playerSkills >> 4 & 0xf);
        }
        if (textId == 213)
        {
            drawLevelBar(top + row * 10 + 10, playerSkills >> 8 & 0xf);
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
        return isUnlockBitClear(group = (menuId & 0xff) - 19, item - 1);
    }

    /** 检查解锁位是否未设置 */
    private static boolean isUnlockBitClear(int group, int bit)
    {
        if (group >= 0 && group <= 2)
        {
            // Each group owns 8 bits of unlockedStages, indexed by item minus 1. Group 1, item 3 tests
            // bit 10.
            if ((unlockedStages & 1 << (group << 3) + bit) == 0)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void updateMenu() {
        // In state 262149, menuBlinkOn follows bit 2 of frameCount, so it flips every 4 frames and
        // flags = -1 repaints on each flip. While frontendOpened is set it stays as it is.
        if (menuId == 262149 && !frontendOpened && ((frameCount & 7) < 4 && menuBlinkOn || (frameCount & 7) >= 4 && !menuBlinkOn)) {
            menuBlinkOn = !menuBlinkOn;
            stateTimer = -1;
        }

        if (menuId == 262149 || menuId == 65553) {
            checkCheats();
        }

        // Consecutive menuOffsets bytes are start offsets of each menu's block in menuEntries, so
        // their difference is the block length. Entry 0 is a layout tag, entries 1 to itemCount
        // are items, and the last two are the actions fired by the 81952 and 32768 keys, hence the
        // minus 3. Example: offsets 10 and 17 give items at 11 to 14 and actions at 15 and 16.
        int itemCount = (menuOffsets[(menuId & 255) + 1] & 255) - (menuOffsets[menuId & 255] & 255) - 3;
        int choiceCount = 1;

        if (menuId == 14) {
            itemCount = 3;
        }

        if (menuId == 15) {
            itemCount = 2;
        }

        if (menuId == 262162) {
            itemCount = 2;
        }

        if ((menuId & 255) == 6) {
            choiceCount = (menuOffsets[7 + menuSelection] & 255) - (menuOffsets[7 + menuSelection - 1] & 255) - 3;

            if (menuSelection == 1) {
                choiceCount = 2;
            }

            if (menuSelection == 2) {
                choiceCount = 2;
            }

            if (menuSelection == 3) {
                choiceCount = 2;
            }

            if (menuSelection == 4) {
                choiceCount = 2;
            }

            if (menuSelection == 5) {
                choiceCount = 18;
            }
        }

        if ((menuId & 255) == 29) {
            if (menuSelection == 1) {
                choiceCount = 2;
            }

            if (menuSelection == 2) {
                choiceCount = 2;
            }

            if (menuSelection == 3) {
                choiceCount = 2;
            }

            if (menuSelection == 4) {
                choiceCount = 3;
            }
        }

        if (menuId == 262155 || menuId == 65552) {
            choiceCount = maxDifficulty + 1;
        }

        // Key masks used below: 1028 previous row and 2304 next row (3332 is both), 4112 previous
        // choice and 8256 next choice (12368 is both), 81952 fires the second-to-last block entry,
        // and 32768 fires the last.
        int pressedKeys = keyStates[2];

        // In the level pickers the choice keys cycle pageNumber through 1 to 2 (state 15) or 1
        // to 3 (state 14). They are also turned into a row move so the cursor follows. Example in
        // state 14: level 1 back gives 3, and level 3 forward gives 1.
        if (menuId == 15 || menuId == 14) {
            if ((keyStates[2] & 4112) != 0) {
                if (menuId == 15) {
                    pageNumber = pageNumber == 1 ? 2 : pageNumber - 1;
                } else {
                    pageNumber = pageNumber == 1 ? 3 : pageNumber - 1;
                }
                pressedKeys |= 1028;
            } else if ((keyStates[2] & 8256) != 0) {
                pageNumber = (menuId == 15 ? pageNumber % 2 : pageNumber % 3) + 1;
                pressedKeys |= 2304;
            } else {
                pressedKeys &= ~3332;
            }

            if (pressedKeys != 0) {
                fullRedraw = true;
            }
        }

        if (menuId == 6 || menuId == 29) {
            // Here the 16416 keys (81952 without bit 65536) step the choice instead of firing the
            // action. A press carrying only bit 65536 still fires it.
            if ((keyStates[2] & 81952 & ~65536) != 0) {
                pressedKeys = 8256;
            }
        }

        if (menuId == 262155 || menuId == 65552) {
            // Toggle items 95 to 97 fire their action on a choice key, while item 98 turns the
            // fire keys into a choice step.
            switch (menuEntries[menuSelection + (menuOffsets[menuId & 255] & 255)]) {
                case 95:
                case 96:
                case 97:
                    if ((keyStates[2] & 12368) != 0) {
                        pressedKeys = 81952;
                    }
                    break;
                case 98:
                    if ((keyStates[2] & 81952) != 0) {
                        pressedKeys = 8256;
                    }
                    break;
            }
        }

        if (menuId == 262166) {
            // State 262166 has no row navigation.
            pressedKeys &= ~3332;
        }

        // Any key bits left after the filters above force a full repaint.
        if (pressedKeys != 0) {
            stateTimer = -1;
        }

        if ((pressedKeys & 3332) != 0) {
            if ((pressedKeys & 1028) != 0) {
                // Moving up from index 0 does nothing. Each step skips hidden rows: item 5 of
                // 262155 unless roundInProgress, hardUnlocked or tournamentInProgress is set; action-15 items while
                // frontendOpenHidden; and action-14 items while frontendCloseHidden, one more while frontendOpenHidden too. The
                // loop keeps stepping past 16383 entries, except in states 14 and 15.
                if (menuSelection != 0) {
                    do {
                        --menuSelection;

                        if (menuId == 262155 && (menuSelection == 5 && !roundInProgress && !hardUnlocked && !tournamentInProgress)) {
                            --menuSelection;
                        }

                        if (menuEntries[menuSelection + (menuOffsets[menuId & 255] & 255)] == 15 && frontendOpenHidden) {
                            --menuSelection;
                        }

                        if (menuEntries[menuSelection + (menuOffsets[menuId & 255] & 255)] == 14 && frontendCloseHidden) {
                            --menuSelection;

                            if (frontendCloseHidden && frontendOpenHidden) {
                                --menuSelection;
                            }
                        }

                        if (menuSelection <= 0) {
                            menuSelection = itemCount;
                        }
                    } while (menuId != 15 && menuId != 14 && (menuEntries[menuSelection + (menuOffsets[menuId & 255] & 255)] == 16383));
                }
            } else {
                if (itemCount > 0) {
                    // Moving down wraps to 1 past the last item, so itemCount 4 takes 4 to 1. The
                    // itemCount check avoids a modulo by zero.
                    menuSelection = menuSelection % itemCount + 1;
                }

                if (menuId == 262155 && menuSelection == 5 && !roundInProgress && !hardUnlocked && !tournamentInProgress) {
                    ++menuSelection;
                }

                if (menuEntries[menuSelection + (menuOffsets[menuId & 255] & 255)] == 15 && frontendOpenHidden) {
                    ++menuSelection;
                }

                if (menuEntries[menuSelection + (menuOffsets[menuId & 255] & 255)] == 14 && frontendCloseHidden) {
                    ++menuSelection;
                }

                if (menuId != 15 && menuId != 14 && (menuEntries[menuSelection + (menuOffsets[menuId & 255] & 255)] == 16383)) {
                    menuSelection = menuSelection % itemCount + 1;
                }
            }

            // Rows are 1-based, so row n's choice lives in setupChoices[n-1]. Moving the cursor
            // reloads it.
            if (menuId == 6 || menuId == 29) {
                menuChoice = setupChoices[menuSelection - 1];
            }

            if (menuId == 262155 || menuId == 65552) {
                // Only an item-98 row has a choice, seeded from difficultyLevel. A value of -1 blocks
                // the choice keys below.
                menuChoice = (menuEntries[(menuOffsets[menuId & 255] + menuSelection) & 255] != 98 ? -1 : difficultyLevel);
            }
        }

        // Going back wraps to choiceCount-1 and going forward wraps to 0. Example: with choiceCount 3, choice 0
        // going back gives 2.
        if (((menuId & 255) == 6 || menuId == 29 || ((menuId == 262155 || menuId == 65552) && menuChoice != -1)) && (pressedKeys & 12368) != 0) {
            if ((pressedKeys & 4112) != 0) {
                --menuChoice;

                if (menuChoice < 0) {
                    menuChoice = choiceCount - 1;
                }
            } else if (choiceCount > 0) {
                menuChoice = (menuChoice + 1) % choiceCount;
            }

            if ((menuId & 255) == 6 || (menuId & 255) == 29) {
                int slot = menuSelection - 1;
                setupChoices[slot] = menuChoice;

                if ((menuId & 255) == 29) {
                    // In state 29, choice 2 on row 4 sets lockedDifficultyChosen. Any other choice on row 4,
                    // or any change while hardUnlocked, clears it, and other rows leave it alone.
                    if (hardUnlocked || menuSelection != 4 || menuChoice != 2) {
                        if (!hardUnlocked && menuSelection == 4 && menuChoice != 2 || hardUnlocked) {
                            lockedDifficultyChosen = false;
                        }
                    } else {
                        lockedDifficultyChosen = true;
                    }

                    // tournamentChoices mirrors setupChoices only in state 29.
                    tournamentChoices[slot] = menuChoice;
                }
            }

            if (menuId == 262155 || menuId == 65552) {
                difficultyLevel = menuChoice;
            }
        }

        // Bit 32768 also resets pageNumber to 1 before firing the block's last entry.
        if ((pressedKeys & 32768) != 0) {
            pageNumber = 1;
            dispatchAction(menuEntries[(menuOffsets[(menuId & 255) + 1] & 255) - 1]);
        }

        if ((pressedKeys & 81952) != 0 && (menuId != 262149 || (pressedKeys & 81952) != 0)) {
            dispatchAction(menuEntries[((menuOffsets[(menuId & 255) + 1] & 255) - 2)]);
        }
    }

    private static void dispatchAction(int action) {
        int actionId;
        // menuEntries is short[], so the id is widened to unsigned 16 bits. The value 16383 marks
        // an empty entry and does nothing.
        if ((actionId = action & '\uffff') == 16383) {
            return;
        }

        if (actionId == 313) {
            // Action 313 forwards to the action of the focused item.
            int index = menuSelection + (menuOffsets[menuId & 255] & 255);
            dispatchAction(menuEntries[index]);
        }

        if (actionId == 312) {
            if (holeCompleted && fullRoundFinished) {
                if (!frontendOpenHidden) {
                    holeCompleted = false;

                    if (!quickPlay) {
                        syncSaveRecord(true);
                    }
                    setState(19);
                } else {
                    loadResourceFile("/d1");
                    backgroundSprite = new Sprite();
                    backgroundSprite.load(getResource(3), 0);
                    backgroundSprite.prepareFrames(0, 0, -1, -1);
                    backgroundSprite.buildCache();

                    menuStackTop = -1;
                    openMenu(262149, 1);
                    setState(13);
                    requestSound(2);
                }
            } else if (menuId != 23 && menuId != 24) {
                if (menuId == 65553) {
                    dispatchAction(82);
                } else {
                    if (menuId == 14 && state == 9 && bannerVisible) {
                        bannerTitleLines = font.wrapText(bannerTitle, 124);
                    }

                    popMenu();
                }
            } else if (playState == 7 && currentHole == lastHole) {
                if (hardUnlocked) {
                    setState(19);
                }

                menuStackTop = -1;
                openMenu(262149, 1);
                setState(13);

                if (quickPlay || gameMode == 1) {
                    requestSound(2);
                } else {
                    int isCurrentPlayer = 0;
                    int stepDelta = 0;
                    pushMenu();
                    openMenu(29, 1);
                    pushMenu();
                    prevSelection = -1;
                }
            } else if (playState == 7) {
                dispatchAction(82);
            } else {
                popMenu();
            }
        }

        if (actionId == 9 || actionId == 10) {
            soundEnabled = actionId == 9;
            requestSound(2);
            setState(18);
            resetKeys(0);
        }

        if (actionId == 12) {
            playerGolfer = 0;
            opponentGolfer = 0;
            clearScorecard = true;
            setState(4);

            // Loads the first marked stage among the 12 in rows 0 and 1 whose stageSuccessors target is
            // still unmarked. The early return skips saveRoundSnapshot, which only the random fallback
            // below calls.
            for (int i = 0; i < 12; i++) {
                int row = i / 6;
                int column = i - row * 6;

                if ((unlockedStages & 1 << (row << 3) + column) != 0) {
                    byte successor;
                    int successorRow = (successor = stageSuccessors[i]) / 6;

                    if ((unlockedStages & 1 << (successorRow << 3) + (successor - successorRow * 6)) == 0) {
                        loadStage(row, column);
                        quickPlay = true;
                        return;
                    }
                }
            }

            loadStage(randomRange(0, 1), randomRange(0, 5));
            quickPlay = true;
            saveRoundSnapshot();
        }

        if (actionId == 16) {
            pushMenu();
            clearRoundSetup();
            requestSound(1);
            int nextMenu;
            // With a game already set up, 65562 asks first. Action 91 there keeps the game and
            // starts it through 315, while action 92 discards it and opens a fresh setup in state
            // 6.
            if (roundInProgress) {
                nextMenu = 65562;
            } else {
                playerGolfer = 0;
                nextMenu = 6;
            }
            openMenu(nextMenu, 1);
        }

        if (actionId == 315) {
            if (menuId == 29) {
                // Refuses to start while row 4 holds choice 2, unless hardUnlocked is set.
                if (!hardUnlocked && tournamentChoices[3] == 2) {
                    return;
                }

                opponentGolfer = 0;
                tournamentInProgress = true;
                startTournament((tournamentChoices[1]), tournamentChoices[2] + 5, (tournamentChoices[3]), (tournamentChoices[0]));
            } else {
                if (!roundInProgress) {
                    clearScorecard = true;
                    startRound(1);

                    playerSlots[0] = 0;
                    playerSlots[1] = (setupChoices[1]);
                    opponentGolfer = setupChoices[2] + 1;
                    // Slot value 0 gives turn 2, and any other value gives 1.
                    opponentGolfer = (opponentGolfer == 1 ? 2 : 1);
                    savedOpponentGolfer = opponentGolfer;
                    playerGolfer = (setupChoices[0] + 3);
                    currentCourse = (setupChoices[3]);
                    roundFormat = (setupChoices[4]);
                    scoringType = (setupChoices[5]);
                } else {
                    // Restarting a game that is already set up keeps mode 1 and the current
                    // cursor. setupChoices 0, 2 and 5 are not reapplied.
                    syncSaveRecord(false);

                    roundFormat = (setupChoices[4]);

                    gameMode = 1;
                    opponentGolfer = savedOpponentGolfer;
                    currentCourse = (setupChoices[3]);
                    playerSlots[0] = 0;
                    playerSlots[1] = setupChoices[1];
                }

                // Once this is set, action 16 asks through 65562 and action 100 becomes available.
                roundInProgress = true;
                setupRoundHoles();
            }

            // Snapshot that action 22 restores.
            saveRoundSnapshot();
            setState(4);
        }

        if (actionId == 17) {
            pushMenu();
            lockedDifficultyChosen = false;
            requestSound(1);
            int nextMenu;
            // Same pattern as action 16: from 65561, action 91 restarts through 315 in state 29,
            // and action 92 clears the options.
            if (tournamentInProgress) {
                nextMenu = 65561;
            } else {
                clearTournamentSetup();
                syncSaveRecord(true);
                nextMenu = 29;
            }
            openMenu(nextMenu, 1);
        }

        if (actionId == 15) {
            stopSound();
            Frontend.open(getText(148), 0);
            frontendOpened = true;
            syncSaveRecord(true);
            setState(10);
        }

        if (actionId == 14) {
            stopSound();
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
            soundEnabled = !soundEnabled;

            if (soundEnabled) {
                requestSound(6);
            }

            if (!soundEnabled) {
                stopSound();
            }
        }

        if (actionId == 96) {
            // Keeps showCpuTurnsCopy equal to the toggled showCpuTurns.
            showCpuTurnsCopy = showCpuTurns = !showCpuTurns;
        }

        if (actionId == 97) {
            minimapEnabled = !minimapEnabled;
            updateMinimapVisibility();
            mapViewDrawn = false;
        }

        if (actionId == 99) {
            pushMenu();
            openMenu(14, 1);
        }

        if (actionId == 100 && (tournamentInProgress || roundInProgress || hardUnlocked)) {
            pushMenu();
            openMenu(65539, 2);
        }

        if (actionId == 21 || actionId == 87) {
            pushMenu();
            openMenu(65537, 2);
        }

        if (actionId == 314) {
            if (menuId == 23 || menuId == 24) {
                if (playState == 7 && currentHole == lastHole) {
                    menuStackTop = -1;

                    if (fullRoundFinished) {
                        clearTournamentSetup();
                        currentHole = 0;
                        syncSaveRecord(true);
                    }

                    if (fullRoundFinished && holeCompleted && menuId == 23 && !quickPlay) {
                        dispatchAction(20);
                        return;
                    }

                    setState(2);

                    if (gameMode == 1) {
                        currentHole = 0;
                        roundInProgress = false;
                        syncSaveRecord(true);
                    }

                    if (quickPlay || gameMode == 1) {
                        requestSound(2);
                    } else {
                        pushMenu();
                        openMenu(29, 1);
                        pushMenu();
                        prevSelection = -1;
                    }
                } else if (playState == 7) {
                    dispatchAction(82);
                } else {
                    popMenu();
                }
            }

            if (menuId == 14 || menuId == 15) {
                // Action 314 in the level pickers advances the level and the cursor together,
                // wrapping after 2 or 3.
                int lastIndex = menuId == 14 ? 3 : 2;
                pageNumber = (menuId == 15 ? pageNumber % 2 : pageNumber % 3) + 1;

                if (++menuSelection > lastIndex) {
                    menuSelection = 1;
                }
            }
        }

        if (actionId == 20) {
            pushMenu();
            openMenu(15, 1);
        }

        if (actionId == 91) {
            if (menuId == 65540) {
                menuStackTop = -1;
                noStrokeLimit = false;
                cupDropShown = false;
                resetHole(true);
                startFlyover();
                return;
            }

            if (menuId == 65537) {
                exitRequested = true;
                return;
            }

            if (menuId == 65538) {
                menuStackTop = -1;
                stateTimer = -1;

                if (!quickPlay) {
                    syncSaveRecord(true);
                }

                setState(2);
                requestSound(2);
                return;
            }

            if (menuId == 65539) {
                tournamentInProgress = false;
                roundInProgress = false;
                playerGolfer = 0;
                opponentGolfer = 0;
                hardUnlocked = false;
                resetProgress();
                syncSaveRecord(true);
                resetKeys(0);
            }

            // 65539 also falls through to here, so a confirmed reset still pops back to the
            // previous state.
            if (menuId == 65562) {
                menuId = 262162;
                dispatchAction(315);
            } else if (menuId == 65561) {
                menuId = 29;
                syncSaveRecord(false);
                dispatchAction(315);
            } else {
                popMenu();
            }
        }

        if (actionId == 92) {
            if (menuId == 65561) {
                if (tournamentInProgress) {
                    tournamentInProgress = false;
                    clearTournamentSetup();
                    syncSaveRecord(true);
                    playerGolfer = 0;
                    currentHole = 0;
                    openMenu(29, 1);
                }
            } else if (menuId == 65562) {
                if (roundInProgress) {
                    playerGolfer = 0;
                    roundInProgress = false;
                    openMenu(6, 1);
                }
            } else {
                popMenu();
            }
        }

        if (actionId == 82) {
            restorePowerMeter = true;

            if (playState == 16) {
                flyoverIndex = 0;

                if (currentCourse == 0) {
                }

                requestSound(1);
            }

            setState(6);
            resetKeys(0);
            redrawHud = true;
            mapViewDrawn = false;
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

        // Restores the snapshot written by saveRoundSnapshot using the same slot numbers. Slots 8 to 10
        // are not touched.
        if (actionId == 22) {
            startRound(roundSnapshot[0]);

            playerSlots[0] = roundSnapshot[1];
            playerSlots[1] = roundSnapshot[2];
            currentCourse = roundSnapshot[3];
            roundFormat = roundSnapshot[4];
            scoringType = roundSnapshot[5];
            currentHole = roundSnapshot[6];
            lastHole = roundSnapshot[7];
            stageIndex = roundSnapshot[11];
            targetY = roundSnapshot[12];
            buildHoleMask();
            setState(4);
            loadingTipTextId = randomRange(151, 158);
        }

        // Actions 251 to 256 select row 0 with column actionId-251, so 253 is column 2. The stage
        // loads only when isUnlockBitClear returns false.
        if (actionId >= 251 && actionId <= 280) {
            int row = 0;
            int firstAction;

            if (actionId <= 256) {
                firstAction = 251;
            } else if (actionId <= 268) {
                row = 1;
                firstAction = 263;
            } else {
                row = 2;
                firstAction = 275;
            }

            int column;
            if (!isUnlockBitClear(row, column = actionId - firstAction)) {
                loadStage(row, column);
                lastSlot = row;
                setState(4);
            }
        }
    }

    /**
     * Mode 5 computes rankings before showing screen 23; other modes show screen 24.
     */
    private static void openScoreScreen() {
        int scoreMenu;
        if (gameMode == 5) {
            computeRankings();
            scoreMenu = 23;
        } else {
            scoreMenu = 24;
        }
        openMenu(scoreMenu, 0);
        setState(16);
    }

    private static void saveRoundSnapshot() {
        // The slot layout must match the restore in action 22.
        roundSnapshot[0] = gameMode;
        roundSnapshot[1] = playerSlots[0];
        roundSnapshot[2] = playerSlots[1];
        roundSnapshot[3] = currentCourse;
        roundSnapshot[4] = roundFormat;
        roundSnapshot[5] = scoringType;
        roundSnapshot[6] = currentHole;
        roundSnapshot[7] = lastHole;
        roundSnapshot[11] = stageIndex;
        roundSnapshot[12] = targetY;

        // checksum is re-rolled here and again on restore.
        loadingTipTextId = randomRange(151, 158);
    }

    private static void setupRoundHoles() {
        if (gameMode == 1) {
            // Mode 1 uses a single hole numbered roundFormat+1, so start and end are equal.
            currentHole = roundFormat + 1;
            lastHole = gameMode == 1 ? currentHole : roundFormatTable[roundFormat + 6];
        } else if (roundFormat == 2) {
            currentHole = randomRange(1, 6);
            lastHole = randomRange(13, 18);
        } else if (roundFormat == 4) {
            // The first cell of tile type 3 becomes the start and the last one becomes the end,
            // both 1-based. If none is found, both keep their old values.
            int found = 0;
            for (int i = 0; i < 18; ++i) {
                if (holePar(i) == 3) {
                    if (found++ == 0) {
                        currentHole = i + 1;
                    } else {
                        lastHole = i + 1;
                    }
                }
            }
        } else if (roundFormat >= 6) {
            if (roundFormat == 6) {
                currentHole = 1;
                lastHole = 9;
            } else if (roundFormat == 7) {
                currentHole = 10;
                lastHole = 18;
            } else {
                // Beyond 7 there is a single hole numbered roundFormat-7; for example roundFormat 10 gives
                // hole 3.
                lastHole = currentHole = roundFormat - 6 - 1;
            }
        } else {
            // A negative saved start in roundSnapshot[6] is kept. The end comes from roundFormatTable[roundFormat
            // + 6], since mode is never 1 in this branch.
            currentHole = roundSnapshot[6] < 0 ? roundSnapshot[6] : roundFormatTable[roundFormat];

            lastHole = gameMode == 1 ? currentHole : roundFormatTable[roundFormat + 6];
        }

        buildHoleMask();
    }

    private static void buildHoleMask() {
        // Mode 5 keeps the previous bitmask.
        if (gameMode == 5) {
            return;
        }

        roundHoleMask = 0;

        if (roundFormat == 4) {
            for (int i = 0; i < 18; ++i) {
                if (holePar(i) == 3) {
                    // Holes are 1-based, so cell i sets bit i+1; with 18 cells the highest bit is
                    // 18.
                    roundHoleMask |= 1 << i + 1;
                }
            }
        } else if (roundFormat != 2) {
            // Sets bits currentHole through lastHole inclusive. Example: 3 and 5 give 63 & ~7 =
            // 56, which is bits 3 to 5.
            roundHoleMask = (1 << lastHole + 1) - 1 & ~((1 << currentHole) - 1);
        }

        // The start hole is always set; for roundFormat 2 that and the occupied cells are the only
        // bits.
        roundHoleMask |= 1 << currentHole;

        // Any cell whose state isn't 127 is also marked.
        for (int i = 0; i < 18; ++i) {
            if (playerScores[i] != 127) {
                roundHoleMask |= 1 << i + 1;
            }
        }
    }

    private static void clearRoundSetup() {
        int length = setupChoices.length;

        for (int i = 0; i < length; ++i) {
            setupChoices[i] = 0;
        }
    }

    private static void clearTournamentSetup() {
        int length = tournamentChoices.length;

        for (int i = 0; i < length; ++i) {
            tournamentChoices[i] = 0;
        }
    }

    private static void resetProgress() {
        longestDrive = 0;
        playerSkills = 0;
        // The value 3 marks bits 0 and 1, which are row 0 columns 0 and 1 in the layout action 12
        // reads.
        unlockedStages = 3;
        maxOpponent = 1;
        maxScoringType = 0;
        maxDifficulty = 1;
        difficultyLevel = 0;
        unlockAllCheatUsed = 0;
        showCpuTurns = true;
        clearedStages = 0;
        stagesClearedShown = false;
        holeCompleted = false;
        currentHole = 0;
    }

    private static void paintBackground() {
        graphics.setColor(1330332);
        graphics.fillRect(0, 0, 128, 160);

        // Entry 0 of the block is a layout tag; the value 8 adds a band over y 40 to 120 of the
        // 128×160 screen.
        if ((menuEntries[menuOffsets[menuId & 255] & 255] & '\uffff') == 8) {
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
    private static void showMessage(String header, String message, int flags, int timer) {
        bannerTitle = header;
        bannerText = message;
        bannerFlags = flags;
        bannerVisible = true;
        bannerTimer = timer;
        bannerTitleOffset = 0;

        bannerHeight = 10;

        if (bannerText != null) {
            // A newline after position 0 gives two 9-pixel message lines, otherwise one. Then 2
            // pixels are added inside and 8 below.
            bannerTextHeight = bannerText.indexOf(10) > 0 ? 18 : 9;
            bannerTextHeight += 2;
            bannerHeight += bannerTextHeight + 8;
        }

        bannerTitleLines = font.wrapText(bannerTitle, 124);
        // bannerTitleLines[0] is used as the header line count, at 9 pixels each. Example: a one-line
        // message and two header lines give 10+11+8+20 = 49, so bannerTop is (160-49)>>1 = 55.
        bannerHeight += bannerTitleLines[0] * 9 + 2;

        if (bannerHeight < 20) {
            bannerHeight = 20;
        }

        if ((bannerFlags & 131072) != 0) {
            // Icon flag 131072 also raises the minimum height to 32.
            bannerTitleOffset = 80;

            if (bannerHeight < 32) {
                bannerHeight = 32;
            }
        }

        if ((bannerFlags & 262144) != 0) {
            bannerTitleOffset = -12;
        }

        // The subtraction binds before the shift, so this centres the box vertically.
        bannerTop = 160 - bannerHeight >> 1;
    }

    // === Fields (static) ===

    private static void drawBanner() {
        if (GameCanvas.state == 6) {
            // In mode 6 the banner stays up while bannerTimer counts down and no key in mask 16416
            // is held on keyStates[2]. States 8, 13 and 15 keep it up regardless. The timer is
            // tested before it is decremented, so a value of 3 allows three more frames.
            bannerVisible = bannerVisible && (bannerTimer-- > 0 && (keyStates[2] & 16416) == 0 || playState == 8 || playState == 15 || playState == PLAY_HOLE_RESULT);
        }
        if (!bannerVisible) {
            return;
        }
        // The slide moves 8 pixels per frame. An offset starting above 8 ends between 1 and 8,
        // never at zero.
        if (bannerTitleOffset > 8) {
            bannerTitleOffset -= 8;
        }
        graphics.setColor(1732356);
        graphics.fillRect(0, bannerTop, 128, bannerHeight);
        graphics.setColor(16777215);
        graphics.drawLine(0, bannerTop, 128, bannerTop);
        graphics.drawLine(0, bannerTop + bannerHeight, 128, bannerTop + bannerHeight);
        // Bit 16 of bannerFlags draws sprites[8] above the bar. Bit 18 draws sprites[2] with the
        // low 16 bits as its second argument.
        if ((bannerFlags & 65536) != 0) {
            sprites[8].drawFrame(graphics, 0, 64, bannerTop - 3);
        }
        if ((bannerFlags & 262144) != 0) {
            sprites[2].drawFrame(graphics, bannerFlags & '\uffff', 124, 80);
        }
        graphics.setColor(16023808);
        int zero = 0;
        // The shared font's spacing is forced to 4 here and restored at the end. Any return added
        // after this point must still reach the restore.
        int savedSpacing = font.spacing;
        font.spacing = 4;
        int textY = 80;
        int textFlags = 3;
        if (bannerText != null) {
            int messageY = bannerTop + 5;
            graphics.fillRect(0, messageY, 128, bannerTextHeight);
            font.drawWrapped(graphics, bannerText, 64, messageY + 2, Graphics.TOP | Graphics.HCENTER);
            textY = messageY + (bannerTextHeight + 8 + 2);
            textFlags = 17;
        }
        Sprite titleFont;
        Graphics g;
        String title;
        short[] titleLines;
        int textX;
        // The header moves 5 pixels left when holeStrokes exceeds the current hole's stored value
        // by 9 or more and noStrokeLimit is not set. holePar counts from 0, while
        // currentHole counts from 1.
        if (holeStrokes - holePar(currentHole - 1) >= 9 && !noStrokeLimit) {
            titleFont = font;
            g = graphics;
            title = bannerTitle;
            titleLines = bannerTitleLines;
            textX = 59 + ((playState == PLAY_HOLE_RESULT || playState == 8) ? 0 : bannerTitleOffset);
        } else {
            titleFont = font;
            g = graphics;
            title = bannerTitle;
            titleLines = bannerTitleLines;
            textX = 64 + ((playState == PLAY_HOLE_RESULT || playState == 8) ? 0 : bannerTitleOffset);
        }
        titleFont.drawWrappedText(g, title, titleLines, textX, textY, 0, -1, textFlags);
        if (cupPauseDone && waitTimer == 5) {
            try {
                Thread.sleep(0);
            }
            catch (Exception ignored) {
            }
            cupPauseDone = false;
        }
        font.spacing = savedSpacing;
    }

    private static void drawScorePage() {
        clearScreen();
        int zero = 0;
        int top = drawHeader(32);
        top += 20;
        showFrontNine = true;
        // From hole 10 on, both tables switch to the back nine.
        if (currentHole > 9) {
            showFrontNine = false;
        }
        drawScoreTable(top, true, showFrontNine);
        top += 35;
        drawScoreTable(top, false, showFrontNine);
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
        // roundOngoing is 0 only in state 7 with currentHole equal to lastHole. Only then are the
        // stored resultText and resultTitle shown unchanged.
        int roundOngoing = (currentHole != lastHole || playState != 7) ? 1 : 0;
        String title = resultText;
        if (roundOngoing != 0) {
            title = getText(45 + currentCourse);
        }
        if (title == null) {
            title = getText(147);
        }
        font.drawString(graphics, title, 64, startY, Graphics.TOP | Graphics.HCENTER);
        int lineY = startY + (1 + font.getHeight() - 3);
        String detail;
        if ((detail = resultTitle) == null) {
            detail = "";
        }
        if (roundOngoing != 0) {
            StringBuffer sb;
            int nameTextId;
            if (isHumanGolfer(1)) {
                sb = new StringBuffer().append(getText(232)).append(" 1 ").append(getText(300)).append(" ");
                nameTextId = 232;
            } else {
                sb = new StringBuffer().append(getText(232)).append(" 1 ").append(getText(300)).append(" ");
                // The top 4 bits of playerSlots[1] are masked off before it is used as an offset
                // from text 34.
                nameTextId = (playerSlots[1] & 268435455) + 34;
            }
            detail = sb.append(getText(nameTextId)).toString();
        }
        font.drawString(graphics, detail, 64, lineY + 3, Graphics.TOP | Graphics.HCENTER);
        int endY = lineY + (1 + font.getHeight());
        if (roundOngoing != 0) {
            endY += 3;
            font.drawString(graphics, getText(150) + " " + currentHole + "  " + getText(231) + " " + holePar(currentHole - 1), 2, endY, Graphics.TOP | Graphics.LEFT);
        }
        return endY;
    }

    private static int drawScoreBox(int x, int y, int totalWidth, int rowHeight, int labelWidth, int columns, int fillColor, int emptyColor, int firstHole, boolean highlight) {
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
            // Cells are recoloured only when the low byte of menuId is 24. Otherwise every
            // cell uses emptyColor.
            if ((menuId & 255) == 24) {
                Graphics g;
                int color;
                // The last cell on the second page (firstHole 6 or 15) is the total column. It is
                // greyed when no hole bit in its range is set. Shift binds looser than +, so the
                // mask is built from firstHole + 4 and firstHole - 5: bits 1 to 9 for firstHole 6, bits
                // 10 to 18 for firstHole 15.
                if (c == columns - 2 && (firstHole == 6 || firstHole == 15)) {
                    if ((roundHoleMask & ((1 << firstHole + 3 + 1) - 1 & ~((1 << firstHole - 5) - 1))) == 0) {
                        g = graphics;
                        color = 6052956;
                        g.setColor(color);
                    }
                } else if (firstHole + c == currentHole) {
                    if (highlight) {
                        g = graphics;
                        color = 12867074;
                    } else {
                        g = graphics;
                        color = 16023808;
                    }
                    g.setColor(color);
                } else if ((roundHoleMask & 1 << firstHole + c) == 0) {
                    g = graphics;
                    color = 6052956;
                    g.setColor(color);
                }
            }
            graphics.fillRect(cursorX, y, cellWidth, rowHeight);
            cursorX += cellWidth + 1;
        }
        return cellWidth;
    }

    private static void drawScoreTable(int startY, boolean firstPage, boolean frontNine) {
        // The first page shows holes 1 to 5, the second holes 6 to 9 plus a total column.
        // nineOffset adds 9 for the back nine. The firstHole passed on is the 1-based first hole
        // shown.
        int nineOffset = frontNine ? 0 : 9;
        int pageOffset = firstPage ? 0 : 5;
        int holeColumns = firstPage ? 5 : 4;
        int cellWidth = 0;
        for (int c = 0; c < 3; c++) {
            cellWidth = drawScoreBox(0, startY + c * 10, 128, 9, 39, 6, 45288, 26864, nineOffset + pageOffset + 1, c == 0);
        }
        for (int c = 0; c < 3; c++) {
            Sprite labelFont;
            Graphics g;
            int textId;
            int textOffset;
            int idx;
            if (isHumanGolfer(1)) {
                if (c == 2) {
                    labelFont = font;
                    g = graphics;
                    idx = 161;
                } else if (c != 0) {
                    labelFont = font;
                    g = graphics;
                    idx = 159 + (playerGolfer == 3 ? 1 : 4);
                } else {
                    labelFont = font;
                    g = graphics;
                    textId = 159;
                    textOffset = c;
                    idx = textId + textOffset;
                }
            } else if (c != 2) {
                if (c != 0) {
                    labelFont = font;
                    g = graphics;
                    idx = 159 + (playerGolfer == 3 ? 1 : 4);
                } else {
                    labelFont = font;
                    g = graphics;
                    textId = 159;
                    textOffset = c;
                    idx = textId + textOffset;
                }
            } else {
                labelFont = font;
                g = graphics;
                textId = playerSlots[1] & 268435455;
                textOffset = 34;
                idx = textId + textOffset;
            }
            labelFont.drawString(g, getText(idx), 19, startY + c * 10 + 4, Graphics.HCENTER | Graphics.VCENTER);
        }
        byte[] scores = null;
        int rowIdx = 0;
        int headY = startY + 4;
        for (int r = 0; r < holeColumns; r++) {
            // Cells are centred: label width 39, plus the preceding cells, half a cell, and one
            // gap pixel per preceding cell. With cellWidth 17, column 2 sits at 39 + 34 + 8 + 2 = 83.
            int cellX = 39 + r * cellWidth + cellWidth / 2 + r;
            int cellY = headY;
            String s = String.valueOf(r + 1 + nineOffset + pageOffset);
            font.drawString(graphics, s, cellX, cellY, Graphics.HCENTER | Graphics.VCENTER);
        }
        for (int r = 0; r < 2; r++) {
            scores = r == 0 ? playerScores : opponentScores;
            int rowY = startY + (1 + r) * 10 + 4;
            int idx = nineOffset + pageOffset;
            int col = 0;
            while (col < holeColumns) {
                byte value;
                String text;
                String cellText;
                int cx;
                // 127 marks a hole that has not been played yet
                if ((value = scores[idx]) == 127) {
                    // An unplayed hole shows "..." only when it is the current hole. Other
                    // unplayed cells stay blank.
                    if (idx == currentHole - 1) {
                        text = "...";
                        cellText = text;
                        cx = 39 + col * cellWidth + cellWidth / 2 + col;
                        font.drawString(graphics, cellText, cx, rowY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    cellText = String.valueOf(value);
                    // With scoringType 0, a zero is shown as "-". Otherwise positive values get a leading
                    // '+'.
                    if (scoringType == 0) {
                        if (value == 0) {
                            text = "-";
                            cellText = text;
                        }
                    } else if (value > 0) {
                        text = '+' + cellText;
                        cellText = text;
                    }
                    cx = 39 + col * cellWidth + cellWidth / 2 + col;
                    font.drawString(graphics, cellText, cx, rowY, Graphics.HCENTER | Graphics.VCENTER);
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
                // holeColumns is 4 here, so adding it matches the one-pixel gaps of the four cells
                // before the total.
                int cx = 39 + 4 * cellWidth + cellWidth / 2 + holeColumns;
                int cy = rowY;
                String s = String.valueOf(total);
                font.drawString(graphics, s, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (!firstPage) {
            int cx = 39 + 4 * cellWidth + cellWidth / 2 + holeColumns;
            int cy = startY + 4;
            String s = getText(168).substring(0, 3);
            font.drawString(graphics, s, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void computeRankings() {
        for (int r = 0; r < 8; r++) {
            String[] names;
            int row;
            int textBase;
            // Rows 0 to 2 take texts 42 to 44, and rows 3 to 7 take texts 37 to 41.
            if (r < 3) {
                names = leaderboardNames;
                row = r;
                textBase = 43;
            } else {
                names = leaderboardNames;
                row = r;
                textBase = 35;
            }
            names[row] = getText(textBase + r - 1);
            leaderboardToPar[r] = 0;
            leaderboardTotals[r] = 0;
        }
        // Row 0 is the player. A nonzero playerGolfer replaces its label with text 28 + playerGolfer.
        leaderboardNames[0] = getText(232) + " 1";
        if (playerGolfer != 0) {
            leaderboardNames[0] = getText(27 + playerGolfer + 1);
        }
        String swap = leaderboardNames[7];
        leaderboardNames[7] = leaderboardNames[2];
        leaderboardNames[2] = swap;
        // leaderboardToPar gets the sum, over played holes, of the entry's value minus the hole's stored
        // value. leaderboardTotals gets the raw sum. Both are kept in bytes.
        for (int r = 0; r < 8; r++) {
            for (int k = 0; k < 18; k++) {
                if (leaderboardHoleStrokes[r][k] != 127) {
                    leaderboardToPar[r] += leaderboardHoleStrokes[r][k] - holePar(k);
                    leaderboardTotals[r] += leaderboardHoleStrokes[r][k];
                }
            }
        }
        for (int r = 0; r < 8; r++) {
            leaderboardOrder[r] = (byte)r;
        }
        // Eight passes of adjacent swaps sort leaderboardOrder ascending by leaderboardToPar. The strict > keeps
        // tied entries in index order.
        for (int r = 0; r < 8; r++) {
            for (int k = 0; k < 7; k++) {
                if (leaderboardToPar[leaderboardOrder[k]] > leaderboardToPar[leaderboardOrder[k + 1]]) {
                    byte tmp = leaderboardOrder[k];
                    leaderboardOrder[k] = leaderboardOrder[k + 1];
                    leaderboardOrder[k + 1] = tmp;
                }
            }
        }
        leaderboardRanks = new String[8];
        leaderboardRanks[0] = "1st";
        // Tied neighbours share a rank, and the next distinct value skips ahead by the number of
        // ties. Values 2, 2, 5 give 1st, 1st, 3rd. Three equal values followed by a higher one
        // give 1st, 1st, 1st, 4th.
        int rank = 1;
        int ties = 0;
        for (int r = 1; r < 8; r++) {
            if (leaderboardToPar[leaderboardOrder[r]] == leaderboardToPar[leaderboardOrder[r - 1]]) {
                String[] ranks = leaderboardRanks;
                int previousRow = r - 1;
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
                ranks[previousRow] = sb.append(suffix).toString();
                String[] currentRanks = leaderboardRanks;
                int currentRow = r;
                StringBuffer currentBuffer;
                String currentSuffix;
                if (rank == 2) {
                    currentBuffer = new StringBuffer().append(rank);
                    currentSuffix = "nd";
                } else if (rank == 3) {
                    currentBuffer = new StringBuffer().append(rank);
                    currentSuffix = "rd";
                } else if (rank == 1) {
                    currentBuffer = new StringBuffer().append(rank);
                    currentSuffix = "st";
                } else {
                    currentBuffer = new StringBuffer().append(rank);
                    currentSuffix = "th";
                }
                currentRanks[currentRow] = currentBuffer.append(currentSuffix).toString();
                ties++;
            } else {
                rank++;
                if (ties != 0) {
                    rank += ties;
                    ties = 0;
                }
                String[] ranks;
                int pos;
                String text;
                if (rank == 1) {
                    ranks = leaderboardRanks;
                    pos = r;
                    text = "1st";
                } else if (rank == 2) {
                    ranks = leaderboardRanks;
                    pos = r;
                    text = "2nd";
                } else if (rank == 3) {
                    ranks = leaderboardRanks;
                    pos = r;
                    text = "3rd";
                } else {
                    ranks = leaderboardRanks;
                    pos = r;
                    text = rank + "th";
                }
                ranks[pos] = text;
            }
        }
    }

    private static void drawLeaderboard() {
        clearScreen();
        int y = 31;
        if (currentHole != lastHole || playState != 7) {
            font.drawString(graphics, getText(45 + currentCourse), 2, y + 2, Graphics.TOP | Graphics.LEFT);
            y += 10;
        } else {
            y = drawHeader(y);
        }
        int cellWidth = 0;
        int rowHeight = 11;
        for (int r = 0; r < 9; r++) {
            int x;
            int rowY;
            int width;
            int height;
            int labelWidth;
            int columns;
            int fillColor;
            int emptyColor;
            // Row 0 is the heading. Row r shows entry leaderboardOrder[r - 1], highlighted when that entry is
            // the player (index 0).
            if (r > 0 && leaderboardOrder[r - 1] == 0) {
                x = 0;
                rowY = y + r * 10;
                width = 128;
                height = rowHeight;
                labelWidth = 53;
                columns = 5;
                fillColor = 12867074;
                emptyColor = 16023808;
            } else {
                x = 0;
                rowY = y + r * 10;
                width = 128;
                height = rowHeight;
                labelWidth = 53;
                columns = 5;
                fillColor = 45288;
                emptyColor = 26864;
            }
            // The row is 128 wide and rowHeight tall (11 for the heading, 9 after
            // it), with label width 53 and 5 columns. That gives cells of (128 - 53 - 3) / 4 = 18.
            cellWidth = drawScoreBox(x, rowY, width, height, labelWidth, columns, fillColor, emptyColor, 0, false);
            if (r == 0) {
                // The heading row is 11 pixels tall, so later rows move down 2 to keep a 1-pixel
                // gap.
                y += 2;
                rowHeight -= 2;
            }
        }
        y += 4;
        font.drawString(graphics, getText(164), 26, y, Graphics.HCENTER | Graphics.VCENTER);
        int firstCellX = 53;
        font.drawString(graphics, getText(165).substring(0, 3), firstCellX + cellWidth / 2, y, Graphics.HCENTER | Graphics.VCENTER);
        font.drawString(graphics, getText(166).substring(0, 3), firstCellX + cellWidth + cellWidth / 2 + 1, y, Graphics.HCENTER | Graphics.VCENTER);
        font.drawString(graphics, getText(167).substring(0, 3), firstCellX + 2 * cellWidth + cellWidth / 2 + 2, y, Graphics.HCENTER | Graphics.VCENTER);
        font.drawString(graphics, getText(168).substring(0, 3), firstCellX + 3 * cellWidth + cellWidth / 2 + 3, y, Graphics.HCENTER | Graphics.VCENTER);
        for (int r = 0; r < 8; r++) {
            byte entry;
            // The player's relative score shows as "..." except in state 7.
            String shown = (entry = leaderboardOrder[r]) == 0 && playState != 7 ? "..." : String.valueOf(leaderboardToPar[entry]);
            y += 10;
            font.drawString(graphics, leaderboardNames[entry], 26, y, Graphics.HCENTER | Graphics.VCENTER);
            font.drawString(graphics, leaderboardRanks[r], firstCellX + cellWidth / 2, y, Graphics.HCENTER | Graphics.VCENTER);
            font.drawString(graphics, shown, firstCellX + cellWidth + cellWidth / 2 + 1, y, Graphics.HCENTER | Graphics.VCENTER);
            font.drawString(graphics, String.valueOf(holesPlayed[entry]), firstCellX + 2 * cellWidth + cellWidth / 2 + 2, y, Graphics.HCENTER | Graphics.VCENTER);
            font.drawString(graphics, String.valueOf(leaderboardTotals[entry]), firstCellX + 3 * cellWidth + cellWidth / 2 + 3, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void updateScores(boolean reset, int hole) {
        // A reset marks every hole of all 8 entries as unplayed (127) and pregenerates the
        // opponents' values in plannedStrokes.
        if (reset) {
            for (int c = 0; c < 18; c++) {
                for (int r = 0; r < 8; r++) {
                    leaderboardHoleStrokes[r][c] = 127;
                }
            }
            // Opponent r reads a pair at index (r - 1) * 2 of the chosen table. Both values are
            // lowered by difficultyLevel.
            byte[] table = roundFormat == 0 || roundFormat == 2 ? opponentSpreadShort : opponentSpreadLong;
            for (int r = 1; r < 8; r++) {
                int opponent = r;
                int minOverPar = table[(opponent - 1) * 2 + 1] - difficultyLevel;
                int maxOverPar = table[(opponent - 1) * 2] - difficultyLevel;
                int holeCount;
                if (roundFormat == 0) {
                    holeCount = 3;
                } else if (roundFormat == 5) {
                    holeCount = 18;
                } else {
                    holeCount = 9;
                }
                if (roundFormat == 0 && currentCourse == 0) {
                    minOverPar = 2;
                    maxOverPar = 6;
                }
                int amount = randomRange(minOverPar, maxOverPar);
                for (int k = 0; k < holeCount; k++) {
                    plannedStrokes[r][k] = holePar(k);
                }
                if (amount != 0) {
                    // spread the offset one stroke at a time over the holes, starting at a random one
                    int pos = randomInt(holeCount);
                    do {
                        plannedStrokes[r][pos % holeCount] += sign(amount);
                        pos++;
                    } while ((amount -= sign(amount)) != 0);
                }
            }
            for (int r = 0; r < 8; r++) {
                // Before any hole is played, every entry's count is hole - 1.
                holesPlayed[r] = (byte)(hole - 1);
            }
        } else {
            // Outside a reset, hole is the 1-based number of the hole just finished, and the player's holeStrokes
            // is stored there.
            leaderboardHoleStrokes[0][hole - 1] = holeStrokes;
            holesPlayed[0] = (byte)currentHole;
        }
        for (int r = 1; r < 8; r++) {
            // Mode 2 reveals only the current hole for opponents. Other modes fill every unplayed
            // hole up to the current one.
            if (roundFormat == 2) {
                holesPlayed[r] = (byte)currentHole;
                leaderboardHoleStrokes[r][currentHole - 1] = plannedStrokes[r][currentHole - 1];
            } else {
                for (int k = 1; k <= currentHole; k++) {
                    if (leaderboardHoleStrokes[r][k - 1] == 127) {
                        holesPlayed[r] = (byte)k;
                        leaderboardHoleStrokes[r][k - 1] = plannedStrokes[r][k - 1];
                    }
                }
            }
        }
        // The lengths are recounted from the played markers, then all set to the largest count.
        // Every entry therefore shows the same number of holes.
        byte mostHolesPlayed = 0;
        for (int r = 0; r < 8; r++) {
            holesPlayed[r] = 0;
            for (int k = 0; k < 18; k++) {
                if (leaderboardHoleStrokes[r][k] != 127) {
                    holesPlayed[r]++;
                }
            }
            if (holesPlayed[r] > mostHolesPlayed) {
                mostHolesPlayed = holesPlayed[r];
            }
        }
        for (int r = 0; r < 8; r++) {
            holesPlayed[r] = mostHolesPlayed;
        }
    }

    /**
     * Steps the view along the path built by startFlyover, 3 points per frame. flyoverPathX and
     * flyoverPathY hold the x and y of each point, and flyoverLastIndex is the last index.
     */
    private static void updateFlyover() {
        if (flyoverMoving && !flyoverManualMode) {
            centerCamera(flyoverPathX[flyoverIndex], flyoverPathY[flyoverIndex]);
        }
        if (flyoverIndex < flyoverLastIndex && !flyoverManualMode) {
            flyoverIndex += 3;
            // The first time the index reaches 24 or more, it restarts from 0 and flyoverMoving is
            // set. Until then the view is not scrolled.
            if (flyoverIndex < 24 && !flyoverMoving) {
                flyoverMoving = false;
            } else if (!flyoverMoving) {
                flyoverMoving = true;
                flyoverIndex = 0;
            }
            // flyoverPointCount ends equal to flyoverLastIndex, so this clamps to the end point.
            if (flyoverIndex > flyoverPointCount) {
                flyoverIndex = flyoverPointCount;
            }
            if ((keyStates[2] & 16416) != 0) {
                flyoverIndex = flyoverLastIndex;
                return;
            }
        } else if (!reviewFlyover) {
            // Any key on keyStates[2], or reaching the end, starts the level and releases the path
            // arrays.
            if (keyStates[2] != 0 || flyoverIndex == flyoverLastIndex) {
                setZoomedView(inZoomedArea(aimPoint[0], aimPoint[1]));
                centerCameraOn(aimPoint);
                playState = 0;
                redrawHud = true;
                flyoverPathX = null;
                flyoverPathY = null;
                System.gc();
                return;
            }
        } else {
            // With reviewFlyover set, stepping is manual. Masks 1028 and 2304 on keyStates[1] move 3
            // points forward or back, and bit 1 starts the level without releasing the arrays.
            // animating stops the automatic stepping above.
            flyoverManualMode = true;
            centerCamera(flyoverPathX[flyoverIndex], flyoverPathY[flyoverIndex]);
            if ((keyStates[1] & 1028) != 0) {
                flyoverIndex += 3;
                if (flyoverIndex > flyoverLastIndex) {
                    flyoverIndex = flyoverLastIndex;
                }
            }
            if ((keyStates[1] & 2304) != 0) {
                flyoverIndex -= 3;
                if (flyoverIndex < 0) {
                    flyoverIndex = 0;
                }
            }
            if ((keyStates[1] & 1) != 0) {
                setZoomedView(inZoomedArea(aimPoint[0], aimPoint[1]));
                centerCameraOn(aimPoint);
                playState = 0;
                redrawHud = true;
            }
        }
    }

    /**
     * Builds the path from teePos followed by holeWaypoints in reverse order. Each segment is
     * split into (distance >> 15) / 8 points. A distance of 2097152 gives 64 / 8 = 8 points.
     */
    private static void startFlyover() {
        int[][] path;
        (path = new int[1 + holeWaypoints.length][3])[0] = teePos;
        for (int r = 1; r <= holeWaypoints.length; r++) {
            path[r] = holeWaypoints[holeWaypoints.length - r];
        }
        flyoverMoving = false;
        flyoverLastIndex = 0;
        for (int r = 0; r < path.length - 1; r++) {
            flyoverLastIndex += (distanceBetween(path[r], path[r + 1]) >> 15) / 8;
        }
        // The old arrays are dropped and collected first, so they can be reclaimed before the new
        // ones are allocated.
        flyoverPathX = null;
        flyoverPathY = null;
        System.gc();
        // One extra slot holds the final point, written after the loop.
        flyoverPathX = new int[flyoverLastIndex + 1];
        flyoverPathY = new int[flyoverLastIndex + 1];
        flyoverPathX[0] = path[0][0];
        flyoverPathY[0] = path[0][1];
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
                flyoverPathX[fill] = path[s][0];
                flyoverPathY[fill] = path[s][1];
                for (int k = 1 + fill; k < steps + fill; k++) {
                    flyoverPathX[k] = flyoverPathX[k - 1] + stepX;
                    flyoverPathY[k] = flyoverPathY[k - 1] + stepY;
                }
                fill += steps;
            }
        }
        flyoverPathX[flyoverLastIndex] = path[path.length - 1][0];
        flyoverPathY[flyoverLastIndex] = path[path.length - 1][1];
        flyoverPointCount = fill;
        flyoverIndex = 0;
        playState = 16;
        setZoomedView(false);
        centerCameraOn(teePos);
        resetKeys(0);
        redrawHud = true;
        requestSound(1);
    }

    static private void drawMinimap(boolean inHazard) {
        // Cleared on every call, so it stays false when the method returns early.
        raiseAimLabels = false;

        if (!minimapVisible)
            return;

        if (playState == 16 || playState == 4) {
            minimapVisible = false;
            return;
        }

        graphics.drawImage(minimapImage, minimapRight, 78, Graphics.RIGHT | Graphics.VCENTER);

        // minimapRight is the image's right edge and 78 is its vertical centre. The "- minimapWidth"
        // and "- (minimapHeight >> 1)" terms below bring each point back to the top-left plus margin.
        final int cx = minimapRight + minimapMargin;
        final int cy = 78 + minimapMargin;

        sprites[2].drawFrame(graphics, 48, minimapCupX + cx - minimapWidth, minimapCupY + cy - (minimapHeight >> 1));

        // the ball
        final int lieX = ((fixedDiv(minimapScaleFixed, liePos[0] >> 1) * 11) / 16 >> 16) + cx - (minimapWidth);
        final int lieY = ((fixedDiv(minimapScaleFixed, liePos[1] >> 1) * 11) / 16 >> 16) + cy - (minimapHeight >> 1);

        // the aim point
        final int aimX = ((fixedDiv(minimapScaleFixed, aimPoint[0] >> 1) * 11) / 16 >> 16) + cx - (minimapWidth);
        final int aimY = ((fixedDiv(minimapScaleFixed, aimPoint[1] >> 1) * 11) / 16 >> 16) + cy - (minimapHeight >> 1);

        graphics.setColor(0xff0000);

        // the aim mark: a square, or a cross when it lies in a hazard
        if (!inHazard) {
            graphics.setColor(0xffffff);
            // Within 5 px of the image's bottom edge, the target is drawn 3 px higher and
            // raiseAimLabels is set.
            if (aimY > cy + minimapHeight / 2 - 5) {

                raiseAimLabels = true;

                graphics.drawRect(aimX - 2, aimY - 5, 4, 4);

            } else {
                graphics.drawRect(aimX - 2, aimY - 2, 4, 4);
            }

            graphics.setColor(0xff7200);
        } else {
            // cross over the hazard
            if (aimY > cy + minimapHeight / 2 - 5) {

                raiseAimLabels = true;

                graphics.drawLine(aimX - 2, aimY - 2 - 3, aimX + 2, aimY + 2 - 3);
                graphics.drawLine(aimX - 2, aimY + 2 - 3, aimX + 2, aimY - 2 - 3);


            } else {

                graphics.drawLine(aimX - 2, aimY - 2, aimX + 2, aimY + 2);
                graphics.drawLine(aimX - 2, aimY + 2, aimX + 2, aimY - 2);
            }


        }


        if (aimY > cy + minimapHeight / 2 - 5) {

            raiseAimLabels = true;

            graphics.drawLine(lieX, lieY, aimX, aimY - 3);
        }
        else
            graphics.drawLine(lieX, lieY, aimX, aimY);

    }

    static private void buildMapImage() {
        System.gc();

        // grow the cell size until the minimap is large enough
        minimapScale = 1;
        // Starts at minimapScale 2 and stops once the height reaches 50 or both sides reach 35.
        // Example: a 64x64 map at minimapScale 2 gives (32*2)*11/16 = 44 rows and 45 columns, so the
        // loop ends there.
        do {
            minimapScale++;
            minimapHeight = (mapRows >> 1) * minimapScale;
            minimapHeight = (minimapHeight * 11) / 16;
            minimapWidth = (mapCols >> 1) * minimapScale;
            minimapWidth = ((minimapWidth * 11) / 16) + 1;
        } while (minimapHeight < 50 &&
                !((minimapHeight >= 35) && (minimapWidth >= 35)));

        minimapScaleFixed = fixedDiv(minimapScale << 16, 1048576);

        final byte[] terrainGrid = new byte[minimapWidth * minimapHeight];

        for (int y = 0; y < minimapHeight; y++) {
            for (int x = 0; x < minimapWidth; x++) {
                // This maps a minimap pixel back to map coordinates, and *16/11 undoes the 11/16
                // shrink. With minimapScale 2, x=10 gives 160, then 232.
                final int x0 = x * 16 / minimapScale << 1;
                final int y0 = y * 16 / minimapScale << 1;

                int terrain = getTerrainType((x0 * 16) / 11, (y0 * 16) / 11);

                if (terrain == 5)
                    terrain = 0;

                terrainGrid[x + (y * minimapWidth)] = (byte) terrain;
            }
        }

        int imgW = (minimapMargin * 2) + minimapWidth;
        int imgH = (minimapMargin * 2) + minimapHeight;

        final int[] pixels = new int[imgW * imgH];
        final int pixelCount = pixels.length;
        // Opaque black, which is what the margin shows because createRGBImage is called with alpha
        // processing.
        for (int i = 0; i < pixelCount; i++)
            pixels[i] = 0xFF000000;

        int idx;
        for (int y = 0; y < minimapHeight; y++) {
            for (int x = 0; x < minimapWidth; x++) {
                final int center = terrainGrid[x + (y * minimapWidth)];
                // The last row and column compare against themselves, so no index goes past the
                // sheet.
                final int below = terrainGrid[x + (((y == minimapHeight - 1) ? y : y + 1) * minimapWidth)];
                final int right = terrainGrid[(((x == minimapWidth - 1) ? x : x + 1) + (y * minimapWidth))];

                // odd palette entries mark cells on a terrain border
                int paletteIndex;
                // Type 4 checks all four neighbours. Other types only check the cells below and to
                // the right.
                if (center != 4) {
                    if ((center != below) || (center != right))
                        paletteIndex = (center * 2) + 1;
                    else
                        paletteIndex = center * 2;
                } else {
                    final int above = terrainGrid[x + (((y == 0) ? y : y - 1) * minimapWidth)];
                    final int left = terrainGrid[(((x == 0) ? x : x - 1) + (y * minimapWidth))];

                    if ((center != above) || (center != below) || (center != left) || (center != right))
                        paletteIndex = (center * 2) + 1;
                    else
                        paletteIndex = center * 2;
                }

                idx = (x + minimapMargin) + ((y + minimapMargin) * imgW);
                // The palette needs an even and an odd entry for every terrain type.
                pixels[idx] = minimapPalette[paletteIndex];
            }
        }

        // From here on, both sizes include the margins, and drawMinimap relies on that.
        minimapWidth = imgW;
        minimapHeight = imgH;

        minimapImage = Image.createRGBImage(pixels, minimapWidth, minimapHeight, true);
        System.gc();

        minimapCupX = fixedDiv(minimapScaleFixed, cupPos[0] >> 1) >> 16;
        minimapCupX = (minimapCupX * 11) / 16;

        minimapCupY = fixedDiv(minimapScaleFixed, cupPos[1] >> 1) >> 16;
        minimapCupY = (minimapCupY * 11) / 16;

        minimapVisible = false;


        if (firstRun) {
            minimapEnabled = true;
            firstRun = false;
        }


    }

    /**
     * State-4 hole loader, one step per frame (step = stateTimer); ends in state 7. Hole k of
     * course c (k from 1) is pack entry c * 18 + k - 1, course 2 through /d1 #33 (course2HoleMap);
     * pack "/h" + index / 9 holds six entries per hole from (index % 9) * 6: tile map, header,
     * height grid, zoom tile map, tile-map flips, zoom-map flips. "/m" holds the tileset, the 16x16
     * terrain masks and one attribute byte per tile. The masks go to terrainMasks (16 rows of 16
     * bits per tile, bit 15 leftmost) and the attributes to tileAttributes.
     */
    private static void updateLoading(int step) {
        switch (step) {
            case 0:
                stopSound();
                tapInPending = false;
                holeTileMap = greenTileMap = holeTileFlips = greenTileFlips = tileAttributes = null;
                terrainMasks = null;
                tilesetSprite = null;
                heightGrid = null;
                heightGridNormals = null;
                cpuShots = null;
                createBuffer();
                System.gc();
                return;
            case 1: {
                syncSaveRecord(true);
                int hole = currentCourse == 2 ? course2HoleMap[currentHole - 1] : currentCourse * 18 + currentHole - 1;
                loadResourceFile("/h" + hole / 9);
                int base = hole % 9 * 6;
                holeTileMap = getResource(base);
                byte[] header = getResource(base + 1);
                byte[] heights = getResource(base + 2);
                greenTileMap = getResource(base + 3);
                holeTileFlips = getResource(base + 4);
                greenTileFlips = getResource(base + 5);
                clearResources();
                // Both tile maps end in a 3-byte trailer: width and height in tiles, then a spare
                // byte. The map view scrolls over all but 12 tiles each way.
                mapCols = holeTileMap[holeTileMap.length - 3] & 255;
                mapRows = holeTileMap[holeTileMap.length - 2] & 255;
                zoomMapCols = greenTileMap[greenTileMap.length - 3] & 255;
                greenMapHeight = greenTileMap[greenTileMap.length - 2] & 255;
                mapViewMaxCol = mapCols - 12;
                mapViewMaxRow = mapRows - 12;
                courseWidth = mapCols * 16 << 16;
                courseHeight = mapRows * 16 << 16;
                // Header, little-endian shorts at screen scale: hole x, y; tee x, y; zoom origin
                // x, y; height-grid origin x, y; then bytes grid columns, grid rows and the
                // waypoint count, the waypoints (x, y), and path nodes that nothing reads.
                cupPos = new int[] {readHoleCoord(header, 0, true), readHoleCoord(header, 2, true), 0};
                teePos = new int[] {readHoleCoord(header, 4, true), readHoleCoord(header, 6, true), 0};
                zoomOriginX = readHoleCoord(header, 8, true);
                zoomOriginY = readHoleCoord(header, 10, true);
                heightGridX = readHoleCoord(header, 12, false);
                heightGridY = readHoleCoord(header, 14, false);
                heightGridColumns = header[16];
                heightGridRows = header[17];
                holeWaypoints = new int[header[18] & 255][];
                for (int i = 0; i < holeWaypoints.length; i++) {
                    holeWaypoints[i] = new int[] {readHoleCoord(header, 19 + 4 * i, true), readHoleCoord(header, 21 + 4 * i, true), 0};
                }
                // Waypoint 0 is always the hole.
                copyVector(holeWaypoints[0], cupPos);
                // One height per 8-pixel cell, stored as 255 - height; cells past the data stay 0.
                heightGrid = new short[heightGridColumns * heightGridRows];
                for (int i = 0; i < heightGrid.length && i < heights.length; i++) {
                    heightGrid[i] = (short) (255 - (heights[i] & 255));
                }
                return;
            }
            case 2: {
                loadResourceFile("/m");
                tileAttributes = getResource(2);
                tilesetSprite = new Sprite();
                tilesetSprite.load(getResource(0), 0);
                // Course 0 draws its tiles in palette 1, the other courses in palette 0.
                tilesetSprite.setPalette(currentCourse == 0 ? 1 : 0);
                Sprite masks = new Sprite();
                masks.load(getResource(1), 0);
                clearResources();
                // An opaque white colour 0 means the stored mask bits are inverted.
                boolean inverted = masks.palettes[0][0] == -1;
                terrainMasks = new short[masks.frameCount * 16];
                for (int i = 0; i < terrainMasks.length; i++) {
                    int row = (masks.pixels[i * 2] & 255) << 8 | masks.pixels[i * 2 + 1] & 255;
                    terrainMasks[i] = (short) (inverted ? ~row : row);
                }
                System.gc();
                return;
            }
            case 3: {
                // Caches the tile images both maps use (255 is an empty cell; the trailer is
                // skipped).
                byte[][] maps = {holeTileMap, greenTileMap};
                for (int m = 0; m < 2; m++) {
                    for (int i = 0; i < maps[m].length - 3; i++) {
                        int tile = maps[m][i] & 255;
                        if (tile != 255) {
                            tilesetSprite.prepareFrames(tilesetSprite.palette, tile, tile, -1);
                        }
                    }
                }
                tilesetSprite.buildCache();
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
                // resetHole puts the ball on the tee; the CPU pre-computation below plays slot 1.
                resetHole(false);
                currentPlayer = 1;
                cpuShots = new int[100][];
                cpuShotCount = 0;
                cpuShotPlayIndex = 0;
                return;
            case 17:
                playState = 0;
                setState(7);
                holeTitle = getText(45 + currentCourse) + "\n" + getText(150) + " " + currentHole;
                // In-game options item 4 is "Watch CPU" against an opponent outside tournaments,
                // else empty.
                menuEntries[(menuOffsets[16] & 255) + 4] = (short) ((playerSlots[1] & 268435455) != 0 && gameMode != 5 ? 96 : 16383);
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
     * to world pixels (16 per tile); as 16.16 when fixed.
     */
    private static int readHoleCoord(byte[] header, int offset, boolean fixed) {
        int value = (short) (header[offset] & 255 | header[offset + 1] << 8);
        return fixed ? (value << 16) * 16 / 11 : value * 16 / 11;
    }

    /**
     * Terrain code at main-map pixel (x, y), 16 px per tile; 6 off the map.
     */
    private static int getTerrainType(int x, int y) {
        if (x < 0 || y < 0 || x >> 4 >= mapCols || y >> 4 >= mapRows) {
            return 6;
        }
        int cell = (x >> 4) + (y >> 4) * mapCols;
        return maskTerrain(holeTileMap[cell] & 255, holeTileFlips, cell, x & 15, y & 15);
    }

    /**
     * Terrain code at map pixel (x, y) in the zoomed green area, which is stored at half resolution
     * from the zoom origin; -1 outside it.
     */
    private static int getZoomTerrainType(int x, int y) {
        int localX = x - (zoomOriginX >> 16);
        int localY = y - (zoomOriginY >> 16);
        if (localX < 0 || localY < 0 || localX >= (zoomMapCols >> 1) * 16 || localY >= (greenMapHeight >> 1) * 16) {
            return -1;
        }
        localX <<= 1;
        localY <<= 1;
        int cell = (localX >> 4) + (localY >> 4) * zoomMapCols;
        return maskTerrain(greenTileMap[cell] & 255, greenTileFlips, cell, localX & 15, localY & 15);
    }

    /**
     * Terrain of pixel (px, py) of a tile: attribute bit 7 (slope tile) gives 1; otherwise the
     * cell's 2-bit flip (four cells per byte, first in the top bits; bit 0 mirrors x, bit 1 y)
     * is applied and the mask bit picks the attribute's low (clear) or high (set) nibble.
     */
    private static int maskTerrain(int tile, byte[] flips, int cell, int px, int py) {
        int attribute = tileAttributes[tile];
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
        return (terrainMasks[(tile << 4) + py] & 32768 >> px) == 0 ? attribute & 15 : (attribute & 240) >> 4;
    }

    /**
     * Terrain code at a 16.16 position; getTerrainType gives 6 (out of bounds) off the course.
     */
    private static int terrainAt(int[] position) {
        return getTerrainType(position[0] >> 16, position[1] >> 16);
    }

    /**
     * True on the green.
     */
    private static boolean isOnGreen(int[] position) {
        return getTerrainType(position[0] >> 16, position[1] >> 16) == 2;
    }

    /**
     * Sets up the hole: both player slots (done bits cleared, stat word and club tables reloaded),
     * ball on the tee, default aim, wind and the turn machine; full also starts play (state 6).
     */
    private static void resetHole(boolean full) {
        for (int slot = 0; slot < 2; slot++) {
            playerSlots[slot] &= 268435455;
            // A human takes the profile word, a CPU its profile by difficulty; 7 (no player)
            // keeps its word.
            if (playerSlots[slot] == 0) {
                slotSkills[slot] = (short) playerSkills;
            } else if (playerSlots[slot] != 7) {
                slotSkills[slot] = cpuSkills[difficultyLevel * 6 + playerSlots[slot] - 1];
            }
            slotStrokes[slot] = 0;
            int level = getDistanceSkill(slot);
            slotRangeTables[slot] = skillRangeTables[level];
            slotCarryTables[slot] = skillCarryTables[level];
        }
        roundResultShown = false;
        cpuShotPlayIndex = 0;
        copyVector(liePos, teePos);
        copyVector(currentBallPos, teePos);
        currentClub = 0;
        clubRow = 0;
        aimPoint = new int[3];
        viewOrigin = new int[3];
        chooseClubAndAim();
        centerCameraOn(aimPoint);
        // Wind: none on hole 1 and 1 mph on holes 2 and 3 of course 0, else random by difficulty.
        windSpeed = 0;
        if (currentCourse == 0 && currentHole <= 3) {
            if (currentHole != 1) {
                windSpeed = 1;
            }
        } else {
            windSpeed = difficultyLevel == 0 ? randomRange(0, 3) : difficultyLevel == 1 ? randomRange(0, 6) : randomRange(3, 9);
        }
        windDirection = 45 * randomInt(8);
        resetFlags();
        turnState = 0;
        waitFrames = 0L;
        resultDelayActive = false;
        waitStartFrame = 0L;
        resumeState = 0;
        topSpin = 0;
        sideSpin = 0;
        tapInPending = false;
        debugScoreEntryStep = 0;
        if (full) {
            playState = 0;
            setZoomedView(false);
            bannerVisible = false;
            requestSound(1);
            setState(6);
            resetKeys(10);
            redrawHud = true;
        }
        turnToResolve = false;
        minimapRight = 2 + minimapWidth;
    }

    /**
     * Starts career stage col of tier row. /d1 #9 (careerStageTable) holds two bytes per stage:
     * opponent (0 = solo: stroke play, mode 5) and scoring type.
     */
    private static void loadStage(int row, int col) {
        stageIndex = row * 6 + col;
        pushMenu();
        int entry = stageIndex << 1;
        clearScorecard = true;
        prevSelection = -1;
        playerSlots[0] = 0;
        currentCourse = row;
        roundFormat = col;
        quickPlay = false;
        startRound(careerStageTable[entry] == 0 ? 5 : 4);
        setupRoundHoles();
        if (careerStageTable[entry] == 0) {
            playerSlots[1] = 7;
            scoringType = 1;
            updateScores(true, currentHole);
        } else {
            playerSlots[1] = careerStageTable[entry];
            scoringType = careerStageTable[entry + 1];
        }
        stopSound();
        setState(4);
        saveRoundSnapshot();
    }

    /**
     * Starts a tournament (mode 5): course, round format (5 = 18 holes, 6 = front nine) and
     * difficulty. A round resumed past hole 1 keeps its holes. variant (the golfer row of the
     * set-up) is not used here.
     */
    private static void startTournament(int course, int format, int difficulty, int variant) {
        stageIndex = course * 6 + format;
        pushMenu();
        clearScorecard = true;
        prevSelection = -1;
        playerSlots[0] = 0;
        currentCourse = course;
        roundFormat = format;
        difficultyLevel = difficulty;
        quickPlay = false;
        startRound(5);
        if (currentHole > 1) {
            lastHole = roundFormat == 5 ? 18 : 9;
        } else {
            setupRoundHoles();
        }
        resumeHole = currentHole;
        playerSlots[1] = 7;
        scoringType = 1;
        updateScores(currentHole <= 1, currentHole);
        stopSound();
        setState(4);
    }

    // Shot simulation. Besides the ball state the flight reads (simulatedPos, ballVel,
    // launchDirection, groundNormal, ballAcceleration, ballPhase 0 air / 1 roll / 2 cup,
    // launchAngle in degrees (0 = rolls at once), cupCaptureIndex, rimHits, puttOverhit,
    // spinNudgeSteps and spinNudge), it keeps in four fields that no other code uses, so a resumed
    // flight goes on where it stopped: windAcceleration, spinVector (the spin axis), bounceCount
    // (ground impacts) and ballTouchedDown (touched the ground since the last airborne step).

    /**
     * Flies, bounces and rolls a shot from start, with power in percent of the club's full speed
     * and angle in 4096 steps per turn. Returns 0 stopped, 1 water, 2 out of bounds, 3 holed (also
     * left in shotResult). The path goes to shotPath/shotPathLength (only the start and the rest
     * point unless recordPath, then padded with 20 copies, 2 after a penalty), the carry in whole
     * units to lastShotDistance, the path index where rolling began to rollStartIndex and where the
     * ball entered the cup to holedIndex (1000 = never); shotPathIndex restarts at 0 and
     * pointsPerFrame is set to 2 (hold after the cup entry, steps back from the end). stopOnBounce
     * ends the flight at the first impact; resume goes on from the current ball state
     * (simulatedPos, ballVel, launchDirection) and appends to the path.
     */
    private static int simulateShotPath(int type, int club, int power, int[] start, int angle, boolean applyWind, boolean stopOnBounce, boolean ignoreTerrain, boolean deflect, boolean recordPath, boolean resume) {
        // Cell of the last obstacle (terrain 5) hit, so one obstacle deflects once in a row.
        int[] lastHit = {-1, -1, 0};
        if (!resume) {
            // ignoreTerrain also skips the lie modifier, so straightShotDistance measures the bare shot.
            if (!ignoreTerrain) {
                power = adjustForLie(power);
            }
            int speed = power * (clubLaunchSpeed(type, club) << 16) / 100;
            shotResult = 0;
            shotPathIndex = 0;
            pointsPerFrame = 2;
            cupCaptureIndex = 10000;
            shotPathLength = 0;
            rollStartIndex = 1000;
            holedIndex = 1000;
            nearHoleRunLength = 0;
            nearHoleRunStart = 0;
            nearHoleRunEnd = -1;
            addPathPoint(start);
            currentBallPos[2] = heightAt(currentBallPos);
            scratchVectorA[0] = cosineLookup(angle) << 4;
            scratchVectorA[1] = -sineLookup(angle) << 4;
            // fixedDiv divides its second argument by its first: speed times 88/60, and loft
            // (pack entry 23) over 60.
            int scaledSpeed = fixedMul(speed, fixedDiv(3932160, 5767168));
            int loftRatio = fixedDiv(3932160, clubLofts[type * 15 + club] << 16);
            int spin = fixedMul(fixedMul(205887, 9175), loftRatio);
            setVector(windAcceleration, 0, 0, 0);
            if (applyWind) {
                // windSpeed is the wind strength, windDirection its direction in degrees.
                setVector(windAcceleration, 65536 * windSpeed, 0, 0);
                rotateVectorYaw(windAcceleration, windDirection);
                windAcceleration[1] = -windAcceleration[1];
            }
            setVector(spinVector, 0, 0, 65536);
            crossProduct(spinVector, spinVector, scratchVectorA);
            scaleVector(spinVector, -spin);
            copyVector(simulatedPos, start);
            copyVector(ballVel, scratchVectorA);
            // Pack entry 24 holds the launch angle times 10; this leaves whole degrees.
            launchAngle = fixedDiv(655360, clubLaunchAngles[type * 15 + club] << 16) >> 16;
            ballVel[2] = sinDegrees(launchAngle);
            ballVel[0] = fixedMul(cosDegrees(launchAngle), ballVel[0]);
            ballVel[1] = fixedMul(cosDegrees(launchAngle), ballVel[1]);
            scaleVector(ballVel, scaledSpeed);
            setVector(launchDirection, scratchVectorA[0], scratchVectorA[1], 0);
            if (launchAngle == 0) {
                startRolling();
                simulatedPos[2] = heightAt(simulatedPos);
                rollStartIndex = 0;
            } else {
                ballPhase = 0;
            }
            ballTouchedDown = false;
            bounceCount = 0;
            rimHits = 0;
        }
        int[] lastPosition = new int[3];
        copyVector(lastPosition, simulatedPos);
        int steps = 0;
        boolean stopped = false;
        int horizontalSpeed;
        do {
            if (ballPhase == 0) {
                // airborne: drag, lift and gravity, time step 6553 (0.1)
                int speed = vectorLength(ballVel);
                int spinRatio = fixedDiv(speed, vectorLength(spinVector));
                int dragSquare = fixedMul(fixedMul(fixedMul(1018, 2407), speed), speed);
                int dragScale = fixedDiv(6635, fixedMul(dragSquare, 1008));
                int liftFactor = 4547 + fixedMul(spinRatio, 64744);
                int dragFactor = fixedMul(spinRatio, 12384) + fixedMul(96012, fixedMul(spinRatio, spinRatio));
                setVector(ballAcceleration, 0, 0, -2108555);
                copyVector(scratchVectorC, ballVel);
                normalizeVector(scratchVectorC);
                scaleVector(scratchVectorC, -fixedMul(2108555, fixedMul(dragFactor, dragScale)));
                addVector(ballAcceleration, scratchVectorC);
                windAcceleration[2] = fixedMul(2108555, fixedMul(liftFactor, dragScale));
                addVector(ballAcceleration, windAcceleration);
                copyVector(scratchVectorC, ballVel);
                scaleVector(ballAcceleration, 6553);
                addVector(ballVel, ballAcceleration);
                addVector(scratchVectorC, ballVel);
                scaleVector(scratchVectorC, 32768);
                scaleVector(scratchVectorC, 6553);
                addVector(simulatedPos, scratchVectorC);
                // On the airborne step after an impact, a ball that has touched down three times
                // switches to rolling.
                if (ballTouchedDown) {
                    if (bounceCount > 2) {
                        startRolling();
                    }
                    ballTouchedDown = false;
                }
            } else if (ballPhase == 1 || ballPhase == 2) {
                int terrain;
                if (ignoreTerrain) {
                    terrain = launchAngle != 0 ? 1 : 2;
                    copyVector(groundNormal, UP_VECTOR);
                } else {
                    if ((terrain = terrainAt(simulatedPos)) == 4) {
                        stopped = true;
                        shotResult = 1;
                    }
                    if (terrain == 6) {
                        stopped = true;
                        shotResult = 2;
                    }
                    groundNormalAt(groundNormal, simulatedPos[0], simulatedPos[1]);
                    if (groundNormal[0] != 0 || groundNormal[1] != 0) {
                        groundNormal[2] <<= 1;
                        normalizeVector(groundNormal);
                    }
                }
                updatePhysics(type, terrain);
            }
            if (!ignoreTerrain && !isInBounds(simulatedPos)) {
                shotResult = 2;
                break;
            }
            if (deflect && ballPhase == 0) {
                // An obstacle (terrain 5) is hit when falling at height 16 or lower, in a new
                // 16-pixel cell, while moving: the velocity is reflected about the direction of
                // travel turned by up to 30 degrees, spin is cleared and a quarter of the speed kept.
                int[] previous = shotPath[shotPathLength - 1];
                int[] cell = {simulatedPos[0] >> 20, simulatedPos[1] >> 20, 0};
                if (previous[2] > simulatedPos[2] && terrainAt(simulatedPos) == 5 && (cell[0] != lastHit[0] || cell[1] != lastHit[1])
                        && simulatedPos[2] <= 1048576 && (previous[0] != simulatedPos[0] || previous[1] != simulatedPos[1])) {
                    copyVector(lastHit, cell);
                    copyVector(cell, simulatedPos);
                    subtractVector(cell, previous);
                    rotateVectorYaw(cell, randomInt(60) - 30);
                    normalizeVector(cell);
                    setVector(spinVector, 0, 0, 0);
                    scaleVector(cell, dotProduct(ballVel, cell) << 1);
                    subtractVector(ballVel, cell);
                    scaleVector(ballVel, 16384);
                }
            }
            if (simulatedPos[2] < 0 && ballPhase == 0) {
                // ground impact
                if (ignoreTerrain) {
                    copyVector(groundNormal, UP_VECTOR);
                } else {
                    groundNormalAt(groundNormal, simulatedPos[0], simulatedPos[1]);
                }
                int terrain = ignoreTerrain ? 1 : terrainAt(simulatedPos);
                if (terrain == 4) {
                    shotResult = 1;
                    break;
                }
                if (terrain == 6) {
                    shotResult = 2;
                    break;
                }
                // The ground keeps (7 * restitution - 5) / 2 of the tangential velocity and adds
                // (1 - restitution) of the spin turned along the ground; the spin takes
                // 165536/65536 * (restitution - 1) of the tangential velocity; the normal part
                // comes back reversed times the rebound factor. Both tables are
                // [type * 7 + terrain], 16.16: restitution in groundRestitution (pack entry 18), rebound in
                // groundRebound (entry 20).
                int normalSpeed = dotProduct(ballVel, groundNormal);
                copyVector(scratchVectorA, groundNormal);
                scaleVector(scratchVectorA, normalSpeed);
                subtractVector(ballVel, scratchVectorA);
                crossProduct(scratchVectorA, groundNormal, ballVel);
                crossProduct(scratchVectorC, groundNormal, spinVector);
                int restitution = groundRestitution[type * 7 + terrain];
                scaleVector(scratchVectorC, 65536 - restitution);
                scaleVector(ballVel, fixedMul(32768, fixedMul(458752, restitution) - 327680));
                addVector(ballVel, scratchVectorC);
                scaleVector(scratchVectorA, fixedMul(165536, restitution - 65536));
                addVector(spinVector, scratchVectorA);
                copyVector(scratchVectorA, groundNormal);
                scaleVector(scratchVectorA, fixedMul(normalSpeed, groundRebound[type * 7 + terrain]));
                subtractVector(ballVel, scratchVectorA);
                setVector(windAcceleration, 0, 0, 0);
                // An upward speed between 0 and 2000 after the impact turns into rolling.
                if (ballVel[2] >= 0 && ballVel[2] <= 2000 && !stopOnBounce) {
                    startRolling();
                }
                simulatedPos[2] = 0;
                ballTouchedDown = true;
                // Spin is dropped on the first impact only.
                if (bounceCount++ == 0) {
                    setVector(spinVector, 0, 0, 0);
                }
                if (stopOnBounce) {
                    break;
                }
            }
            // The cup is tested once the ball has touched the ground or rolls.
            if (!ignoreTerrain && (ballTouchedDown || ballPhase != 0)) {
                resolveCupContact(ballVel, simulatedPos, lastPosition);
                if (shotResult == 3) {
                    break;
                }
            }
            if (recordPath) {
                if (rollStartIndex == 1000 && ballPhase == 1) {
                    rollStartIndex = shotPathLength;
                }
                if (holedIndex == 1000 && shotResult == 3) {
                    holedIndex = shotPathLength;
                }
                addPathPoint(simulatedPos);
            }
            copyVector(lastPosition, simulatedPos);
            // Only horizontal speed decides when to stop: at least 16348 goes on; a ball launched
            // without loft goes on down to 8194, or while rolling near the hole. At most 300 steps.
            setVector(scratchVectorC, ballVel[0], ballVel[1], 0);
        } while (((horizontalSpeed = vectorLength(scratchVectorC)) >= 16348 || launchAngle == 0 && (horizontalSpeed >= 8194 || ballPhase == 1 && isNearHole(simulatedPos, ballVel)))
                && ++steps < 300 && !stopped);
        puttOverhit = 0;
        // A cup entry found by resolveCupContact only lowers cupCaptureIndex; the holed result is set here.
        if (cupCaptureIndex < 10000) {
            shotResult = 3;
            if (holedIndex == 1000) {
                holedIndex = shotPathLength;
            }
        }
        addPathPoint(simulatedPos);
        if (recordPath && !stopOnBounce) {
            int padding = shotResult == 1 || shotResult == 2 ? 2 : 20;
            for (int i = 0; i < padding; i++) {
                addPathPoint(simulatedPos);
            }
        }
        lastShotDistance = distanceInUnits(shotPath[0], shotPath[shotPathLength - 1]);
        return shotResult;
    }

    /**
     * Full-power ball speed of a club for the current player: pack entry 22 [type * 15 + club]
     * times the level factor, pack entry 11 [type + 2 * level], 8.8 fixed point.
     */
    private static int clubLaunchSpeed(int type, int club) {
        return clubSpeeds[type * 15 + club] * skillSpeedFactors[type + 2 * getDistanceSkill(currentPlayer)] >> 8;
    }

    /**
     * Switches the ball to rolling and arms 20 steps of the spin nudge: (topSpin, sideSpin) turned
     * into the direction of travel.
     */
    private static void startRolling() {
        ballPhase = 1;
        spinNudgeSteps = 20;
        copyVector(scratchVectorA, ballVel);
        normalizeVector(scratchVectorA);
        spinNudge[0] = topSpin * scratchVectorA[0] - sideSpin * scratchVectorA[1];
        spinNudge[1] = topSpin * scratchVectorA[1] + sideSpin * scratchVectorA[0];
        spinNudge[2] = 0;
    }

    /**
     * True while the 16.16 position is on the main map.
     */
    private static boolean isInBounds(int[] position) {
        return position[0] >= 0 && position[1] >= 0 && position[0] < mapCols << 20 && position[1] < mapRows << 20;
    }

    /**
     * Writes the unit ground normal at a 16.16 point. On the green (terrain 2) it comes from the
     * height-grid normals (heightGridNormals, 3 per 8-pixel cell from heightGridX, heightGridY,
     * heightGridColumns per row); their x and y parts are multiplied by 0, so the green counts as
     * level. A slope tile (attribute bit 7) takes triple slopeNormalIndex[2 * (attr &
     * 127) + flipped] of pack entry 21. Anything else is straight up.
     */
    private static void groundNormalAt(int[] normal, int worldX, int worldY) {
        int pixelX = worldX >> 16;
        int pixelY = worldY >> 16;
        int tileX = pixelX >> 4;
        int tileY = pixelY >> 4;
        int tileIndex = tileX + tileY * mapCols;
        if (pixelX >= 0 && pixelY >= 0 && tileX < mapCols && tileY < mapRows) {
            if (getTerrainType(pixelX, pixelY) == 2) {
                int gridIndex = ((pixelX - heightGridX) / 8 + (pixelY - heightGridY) / 8 * heightGridColumns) * 3;
                if (gridIndex >= 0 && gridIndex < heightGridNormals.length) {
                    setVector(normal, fixedMul(heightGridNormals[gridIndex], 0), fixedMul(heightGridNormals[gridIndex + 1], 0), heightGridNormals[gridIndex + 2]);
                    normalizeVector(normal);
                    return;
                }
            } else {
                int tile = holeTileMap[tileIndex] & 255;
                if ((tileAttributes[tile] & 128) != 0) {
                    int slopeIndex = (tileAttributes[tile] & 127) << 1;
                    if ((holeTileFlips[tileIndex >> 2] >> 6 - ((tileIndex & 3) << 1) & 3) != 0) {
                        slopeIndex++;
                    }
                    int normalIndex = slopeNormalIndex[slopeIndex] * 3;
                    setVector(normal, slopeNormals[normalIndex], slopeNormals[normalIndex + 1], slopeNormals[normalIndex + 2]);
                    normalizeVector(normal);
                    return;
                }
            }
        }
        copyVector(normal, UP_VECTOR);
    }

    /**
     * True when the ball is near the hole (about 7 pixels; squared distance after dropping 8 bits
     * under 200024), so rolling does not stop it; within about 2 pixels (19078) the velocity is
     * also turned at the hole. Always false while puttOverhit is positive.
     */
    private static boolean isNearHole(int[] pos, int[] vel) {
        long dx = cupPos[0] - pos[0] >> 8;
        long dy = cupPos[1] - pos[1] >> 8;
        long distanceSq = dx * dx + dy * dy;
        if (puttOverhit > 0 || distanceSq >= 200024L) {
            return false;
        }
        if (distanceSq < 19078L) {
            steerTowardHole(pos, vel);
        }
        return true;
    }

    /**
     * Points the horizontal velocity straight at the hole, keeping its speed; a result slower than
     * 1.0 gains 170393/65536 of itself.
     */
    private static void steerTowardHole(int[] pos, int[] vel) {
        long dx = cupPos[0] - pos[0] >> 8;
        long dy = cupPos[1] - pos[1] >> 8;
        long distance = approxSqrt(dx * dx + dy * dy);
        // A ball right on the hole centre keeps no horizontal speed (dx and dy are 0).
        if (distance == 0L) {
            distance = 1L;
        }
        long velX = vel[0] >> 8;
        long velY = vel[1] >> 8;
        long speed = approxSqrt(velX * velX + velY * velY);
        vel[0] = (int) (dx * speed / distance) << 8;
        vel[1] = (int) (dy * speed / distance) << 8;
        setVector(scratchVectorC, vel[0], vel[1], 0);
        if (vectorLength(scratchVectorC) < 65536) {
            vel[0] += fixedMul(vel[0], 170393);
            vel[1] += fixedMul(vel[1], 170393);
        }
    }

    /**
     * Ball flight, play state 4: steps along the recorded path, steers the camera, and at the end
     * of the path handles the result (0 stopped, 1 water, 2 out of bounds, 3 holed).
     */
    private static void updateShotFlight() {
        // pointsPerFrame is the number of path points per frame; the cup sound plays on the one step
        // that lands within pointsPerFrame points past the cup index cupCaptureIndex.
        shotPathIndex += pointsPerFrame;
        if (shotPathIndex - cupCaptureIndex < pointsPerFrame && shotPathIndex - cupCaptureIndex >= 0) {
            requestSound(3);
        }
        if (shotPathIndex >= shotPathLength) {
            int[] last = shotPath[shotPathLength - 1];
            if (!zoomedView && inZoomedArea(last[0], last[1])) {
                setZoomedView(true);
                centerCameraOn(last);
            }
            // With spin control the ball is steered once where it first lands, and the rest of the
            // flight is simulated from there (the path grows, so the flight goes on).
            if (spinControl && shotResult == 0) {
                if (topSpin > 0) {
                    topSpin = 3 * topSpin + 3 >> 2;
                }
                if (topSpin < 0) {
                    topSpin = 3 * topSpin - 3 >> 2;
                }
                int terrain = terrainAt(last);
                if (terrain == 0) {
                    sideSpin >>= 1;
                    topSpin >>= 1;
                } else if (terrain == 3) {
                    sideSpin = 0;
                    topSpin = 0;
                }
                if (terrain <= 3) {
                    requestSound(5);
                }
                // sideSpin turns the velocity and the start direction by up to 2 degrees, and topSpin
                // adds that many unit velocities.
                rotateVectorYaw(ballVel, sideSpin);
                rotateVectorYaw(launchDirection, sideSpin);
                int[] push = new int[3];
                copyVector(push, ballVel);
                normalizeVector(push);
                scaleVector(push, topSpin * 65536);
                addVector(ballVel, push);
                shotHeading = headingAngle(aimPoint[0] - currentBallPos[0], aimPoint[1] - currentBallPos[1]);
                shotResult = simulateShotPath(clubRow, currentClub, 0, currentBallPos, shotHeading, true, false, false, true, true, true);
                spinControl = false;
                return;
            }
            // The result waits until no banner is up; until then this repeats every frame.
            if (!bannerVisible) {
                switch (shotResult) {
                    case 0: {
                        waitTimer = -1;
                        playState = 11;
                        redrawHud = true;
                        copyVector(currentBallPos, last);
                        // Longest drive: full swing, human player, at least 150 and a new best.
                        if (clubRow == 0 && isHumanGolfer(currentPlayer) && longestDrive < lastShotDistance && lastShotDistance >= 150) {
                            longestDrive = lastShotDistance;
                            newLongestDrive = true;
                        }
                        int terrain = terrainAt(currentBallPos);
                        if (terrain == 5) {
                            terrain = 0;
                        }
                        String message = lastShotDistance + " " + getText(1) + "\n" + getText(170 + terrain);
                        // Rough and bunker show the power kept there (adjustForLie's table).
                        if (terrain == 0 || terrain == 3) {
                            message = message + "\n" + getText(241) + " " + liePowerPercent[terrain] + "%";
                        }
                        // Bit 0x40000 draws lie icon 2 (other), 3 (rough) or 4 (bunker).
                        showMessage(message, null, (terrain == 0 ? 3 : terrain == 3 ? 4 : 2) | 0x40000, 20);
                        break;
                    }
                    case 1:
                    case 2:
                        waitTimer = 15;
                        playState = 5;
                        showMessage(getText(229), getText(shotResult == 2 ? 227 : 228), 0, waitTimer);
                        copyVector(currentBallPos, shotPath[0]);
                        requestSound(8);
                        // With the two penalty strokes, 9 or more over par ends the hole at once.
                        if (holeStrokes - holePar(currentHole - 1) + 2 >= 9 && !noStrokeLimit) {
                            playState = PLAY_HOLE_RESULT;
                            holeStrokes += 2;
                            waitTimer = -1;
                            return;
                        }
                        break;
                    case 3: {
                        // The hole score is kept once per player; slot value 7 is no player.
                        if ((playerSlots[currentPlayer] & 0xf0000000) == 0 && (playerSlots[currentPlayer] & 0xfffffff) != 7) {
                            if (currentPlayer == 0) {
                                firstPlayerToPar = (byte) (holeStrokes - holePar(currentHole - 1));
                            } else {
                                secondPlayerToPar = (byte) (holeStrokes - holePar(currentHole - 1));
                            }
                        }
                        playerSlots[currentPlayer] |= 0xf0000000;
                        if (isHumanGolfer(currentPlayer) && !isOnGreen(liePos) && holeStrokes != 1) {
                            showMessage(getText(210), null, 0, 20);
                            requestSound(5);
                        }
                        waitTimer = -1;
                        playState = 11;
                        redrawHud = true;
                        copyVector(currentBallPos, last);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            copyVector(currentBallPos, shotPath[shotPathIndex]);
        }
        if (shotPathIndex < shotPathLength) {
            // Long near-hole runs and putts hold the camera while the ball is near the hole.
            if (nearHoleRunLength > 10 || currentClub >= 13) {
                if (shotPathIndex == nearHoleRunStart) {
                    cameraOffsetY = 0;
                } else if (shotPathIndex > nearHoleRunStart && shotPathIndex <= nearHoleRunEnd) {
                    return;
                }
            }
            int[] point = shotPath[shotPathIndex];
            int cameraY = point[1] - point[2];
            // The camera stays put until the ball leaves the box 16..112 x 33..99 of the 128x132
            // view; the offset then keeps the ball where it is and eases back to the centre row 66.
            if (cameraLocked) {
                int screenX = toScreenX(currentBallPos[0]);
                int screenY = toScreenY(currentBallPos[1]);
                if (screenX < 16 || screenX > 112 || screenY < 33 || screenY > 99) {
                    cameraOffsetY = (66 - screenY) * 16 / 11 << 16;
                    cameraLocked = false;
                }
            }
            if (!cameraLocked) {
                if (cameraOffsetY != 0) {
                    if (zoomedView) {
                        cameraOffsetY = 0;
                    } else {
                        cameraY += cameraOffsetY;
                    }
                    cameraOffsetY = Math.abs(cameraOffsetY) <= 131072 ? 0 : cameraOffsetY < 0 ? cameraOffsetY + 131072 : cameraOffsetY - 131072;
                }
                centerCamera(point[0], cameraY);
            }
        }
    }

    /**
     * End of a hole, play state 15: a script of reward and unlock banners (step rewardStep, frames
     * left waitTimer; keys 5/fire skip), then finishHole.
     */
    private static void updateHoleEndSequence() {
        if (waitTimer < 0 && !quickPlay) {
            switch (rewardStep) {
                case 1: {
                    // Stage cleared: bit group*8+stage of clearedStages; reward r (#8 at format+12) raises
                    // skill nibble r-1 of playerSkills by 2, up to 6.
                    int group = stageIndex / 6;
                    int bit = 1 << stageIndex - group * 6 + (group << 3);
                    if ((clearedStages & bit) == 0) {
                        clearedStages |= bit;
                        int reward = roundFormatTable[roundFormat + 12];
                        if (reward != 0) {
                            int shift = 4 * (reward - 1);
                            if ((playerSkills >> shift & 15) < 6) {
                                playerSkills += 2 << shift;
                                showMessage(getText(137 + reward - 1), getText(140) + " " + getText(211 + reward - 1) + " +1", 0, 20);
                                waitTimer = 5;
                            }
                        }
                    }
                    break;
                }
                case 2:
                    // Hard difficulty, once, after an 18-hole tournament on course 1 or 2.
                    if ((currentCourse == 0 || currentCourse == 1) && roundFormat == 5 && maxDifficulty != 2 && !hardUnlocked) {
                        maxDifficulty = 2;
                        hardUnlocked = true;
                        showMessage(getText(104), getText(296), 65536, 30);
                        waitTimer = 30;
                    }
                    break;
                case 3:
                case 4: {
                    // Unlock the stage that #32 names as this stage's successor.
                    int successor = stageSuccessors[stageIndex];
                    int group = successor / 6;
                    unlockedStages |= 1 << successor - group * 6 + (group << 3);
                    break;
                }
                case 5:
                    if (maxScoringType < scoringType) {
                        maxScoringType = scoringType;
                        waitTimer = 5;
                    }
                    break;
                case 6: {
                    int opponent = playerSlots[1] & 0xfffffff;
                    if (maxOpponent < opponent) {
                        maxOpponent = opponent;
                        waitTimer = 5;
                        showMessage(getText(34 + opponent) + getText(297), getText(296), 65536, 20);
                    }
                    break;
                }
                case 7:
                    // 16191: every stage of tiers 0 and 1 cleared.
                    if (clearedStages == 16191 && !stagesClearedShown) {
                        waitTimer = 5;
                        showMessage(getText(307), getText(308), 65536, 20);
                        stagesClearedShown = true;
                        syncSaveRecord(true);
                    }
                    break;
                default:
                    break;
            }
        }
        if ((keyStates[2] & 0x4020) != 0) {
            waitTimer = -1;
        }
        if (--waitTimer < 0) {
            // Step 2 goes on to 4 (3 in mode 5), 3 and 6 to 7, and 7 ends the hole.
            switch (rewardStep) {
                case 2:
                    if (gameMode != 5) {
                        rewardStep = 3;
                    }
                    break;
                case 3:
                case 6:
                    rewardStep = 6;
                    break;
                case 7:
                    finishHole();
                    break;
                default:
                    break;
            }
            // Step 0: a round that ends here without a win (mode 4: CPU wins; mode 5: not first)
            // skips the rewards.
            if (rewardStep == 0) {
                boolean won = false;
                if (currentHole == lastHole) {
                    if (gameMode == 4) {
                        int winner = compareTotals();
                        won = winner < 0 || (playerSlots[winner] & 0xfffffff) == 0;
                    }
                    if (gameMode == 5) {
                        won = getTournamentRank() == 1;
                    }
                }
                if (!won) {
                    finishHole();
                }
            }
            ++rewardStep;
            waitTimer = -1;
            resetKeys(5);
        }
    }

    /**
     * Picks the next hole by round format (2: random 7..12, then the last; 4: next par 3; else +1)
     * unless this was the last hole, saves, and shows the score screen. Play state 7 then starts
     * the next hole.
     */
    private static void finishHole() {
        if (currentHole != lastHole) {
            nextHole = currentHole;
            if (roundFormat == 2) {
                nextHole = currentHole <= 6 ? randomRange(7, 12) : lastHole;
            } else if (roundFormat == 4) {
                for (int hole = currentHole; hole < 18; hole++) {
                    if (holePar(hole) == 3) {
                        nextHole = hole + 1;
                        break;
                    }
                }
            } else {
                nextHole++;
            }
            saveRoundSnapshot();
            roundSnapshot[6] = nextHole;
        }
        if (!quickPlay) {
            syncSaveRecord(true);
        }
        playState = 7;
        openScoreScreen();
        turnState = -1;
        resetFlags();
        resetKeys(1);
    }

    /**
     * The player-slot word holds 0 for a human, 1 to 6 for a CPU golfer and 7 for "no player" in
     * its low 28 bits; the top four bits flag a finished hole.
     */
    private static boolean isHumanGolfer(int slot) {
        return (playerSlots[slot] & 0x0FFFFFFF) == 0;
    }

    /**
     * A CPU golfer. The whole word is compared, so a finished player (negative) is never one.
     */
    private static boolean isCpuGolfer(int slot) {
        return playerSlots[slot] >= 1 && playerSlots[slot] <= 6;
    }

    /**
     * Full range in yards of club (0..14) in row type (0 full swing, 1 putting) for the current
     * player, from /d1 entries 34..40.
     */
    private static int maxRange(int type, int club) {
        return slotRangeTables[currentPlayer][type * 15 + club];
    }

    /**
     * The AI's yards table for the same club, from /d1 entries 41..47.
     */
    private static int planningRange(int type, int club) {
        return slotCarryTables[currentPlayer][type * 15 + club];
    }

    /** The club is not in the bag (/d1 entry 25). */
    private static boolean isClubNotInBag(int type, int club) {
        return clubsInBag[type * 15 + club] == 0;
    }

    /**
     * Picks the first club of row clubRow that is in the bag, then each later one whose range is
     * still at least maxDistance.
     */
    private static void selectClubForDistance(int maxDistance) {
        currentClub = 0;
        while (isClubNotInBag(clubRow, currentClub)) {
            currentClub++;
        }
        for (int club = currentClub + 1; club < 15; club++) {
            if (!isClubNotInBag(clubRow, club)) {
                if (clubRange(clubRow, club) < maxDistance) {
                    break;
                }
                currentClub = club;
            }
        }
    }

    /**
     * Power meter speed per frame: rough (0) and bunker (3) take the player's entry of /d1 entries
     * 12 and 13, any other lie 20480.
     */
    private static int powerMeterSpeed(boolean unused) {
        int terrain = getTerrainType(liePos[0] >> 16, liePos[1] >> 16);
        if (terrain == 0) {
            return roughMeterSpeeds[getAccuracySkill(currentPlayer)];
        }
        return terrain == 3 ? bunkerMeterSpeeds[getAccuracySkill(currentPlayer)] : 20480;
    }

    // The per-slot short word slotSkills: bits 0-3 level, 4-7 rough/bunker aim row, 8-11 meter,
    // hook and fairway aim row; bits 12-15 (green row) are read inline.
    private static int getDistanceSkill(int slot) {
        return slotSkills[slot] & 15;
    }

    private static int getRecoverySkill(int slot) {
        return slotSkills[slot] >> 4 & 15;
    }

    private static int getAccuracySkill(int slot) {
        return slotSkills[slot] >> 8 & 15;
    }

    private static void setDistanceSkill(int slot, int level) {
        slotSkills[slot] = (short) (slotSkills[slot] & 0xFFF0 | level & 15);
    }

    /**
     * Sums both players' hole results, skipping 127 (unplayed). Returns -1 on a tie, else the
     * winner: lower total in stroke play (scoringType 1), higher otherwise.
     */
    private static int compareTotals() {
        int playerTotal = 0;
        int opponentTotal = 0;
        for (int hole = 0; hole < 18; hole++) {
            playerTotal += playerScores[hole] == 127 ? 0 : playerScores[hole];
            opponentTotal += opponentScores[hole] == 127 ? 0 : opponentScores[hole];
        }
        if (playerTotal == opponentTotal) {
            return -1;
        }
        if (scoringType == 1) {
            return playerTotal < opponentTotal ? 0 : 1;
        }
        return playerTotal > opponentTotal ? 0 : 1;
    }

    /** Tournament rank of the player (entry 0). */
    private static int getTournamentRank() {
        computeRankings();
        int rank = 1;
        for (int position = 0; position < 8; position++) {
            if (leaderboardOrder[position] == 0) {
                rank = position + 1;
            }
        }
        return rank;
    }

    /**
     * Ends the turn: with a banner up, wait in sub-state 3 for 30 ticks or a key, otherwise go
     * straight to 8.
     */
    private static void finishShot() {
        if (bannerVisible) {
            waitTimer = 30;
            playState = 3;
        } else {
            waitTimer = -1;
            playState = 8;
        }
    }

    /**
     * Ends the CPU pre-computation of runAiTurn: the loader ran it for slot 1, and play opens
     * with slot 0.
     */
    private static void endCpuPrecompute() {
        currentPlayer = 0;
    }

    /** After the CPU holed out in the pre-computation, the ball goes back to the tee for play. */
    private static void resetBallToTee() {
        copyVector(currentBallPos, teePos);
    }

    /**
     * Power meter start. The caller zeroes swingPower and meterPhase; a meter cancelled while
     * falling would otherwise start by falling.
     */
    private static void startMeter() {
        powerStep = 0;
    }

    /** The aim distance label is drawn from aimDistance on every frame; nothing to keep. */
    private static void showDistance(int yards) {
    }

    /** After the debug teleport: the ball sits on the ground again. */
    private static void refreshBall() {
        currentBallPos[2] = heightAt(currentBallPos);
        copyVector(liePos, currentBallPos);
    }

    /**
     * searchPower found cpuSearch[3] by simulating from this very lie (simulateShotPath with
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

    /** No menu has title text 11, so this draws nothing. */
    private static void drawScoreCard() {
    }
}
