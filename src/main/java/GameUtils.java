/*
 * Static helpers run a golf game's startup loading, per-frame turn logic, ball flight, sprite
 * animation, fixed-point math and saved progress, and they read and write static fields of
 * GameCanvas. Loading runs one numbered step per call. loadResourceFile reads a packed file into a
 * table of byte entries, readResource and the array readers copy what is needed into GameCanvas,
 * and clearResources drops the table, so a readResource call only returns data between opening a
 * file and clearing it. updateGame switches on GameCanvas.dynWidth each frame and moves a shot
 * from aiming through swing, flight, result popups and scoring, while updateBallFlight walks a
 * precomputed flight path. The math helpers use 16.16 fixed point and a 4096-step circle, and
 * sinLookup, atan2Fixed and approxSqrt need the tables that startup step 3 loads; persistGame
 * reads or writes one fixed-layout 433-byte record in a RecordStore.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every member is static and the class declares no fields, so all state lives in GameCanvas and
 * the order of calls between these methods matters more than any instance.
 */
public final class GameUtils {

    // Advances the two key-sequence cheats and applies them once a sequence is complete
    public static void checkCheatCodes()
    {
        // matched records whether this press advanced either sequence; a press that matched
        // neither resets both indexes at the end of the method.
        boolean matched = false;
        // Both sequences are tested against the same press bits in keyStates[2], so one press can
        // advance both at once, and frames with no press leave the indexes where they are.
        if((GameCanvas.keyStates[2] & GameCanvas.unlockCheatCode[GameCanvas.unlockCheatIndex]) != 0)
        {
            matched = true;
            GameCanvas.unlockCheatIndex++;
            // Reaching the array length means every step matched in a row; resetting the index to
            // 0 is what keeps the array lookup on the next press inside the array.
            if(GameCanvas.unlockCheatIndex == GameCanvas.unlockCheatCode.length)
            {
                GameCanvas.cheatUnlocked = true;
                GameCanvas.unlockCheatIndex = 0;
                // Writes 81 into spriteCodes at the position given by imageBytes[17] read as
                // unsigned, plus 4; both arrays come from startup step 3, so this only works after
                // that step has run.
                GameCanvas.spriteCodes[(GameCanvas.imageBytes[17] & 0xff) + 4] = 81;
                GameScreen.refreshOptions();
                GameScreen.showNotice(27, 1);
            }
        }
        if((GameCanvas.keyStates[2] & GameCanvas.bonusCheatCode[GameCanvas.bonusCheatIndex]) != 0)
        {
            matched = true;
            GameCanvas.bonusCheatIndex++;
            if(GameCanvas.bonusCheatIndex == GameCanvas.bonusCheatCode.length)
            {
                // Progress fields get fixed values; 268435455 is 2^28 - 1, so the low 28 bits of
                // completedHoles are all set, and refreshOptions then rebuilds the option list
                // from the new values.
                GameCanvas.unlockedCourses = 6;
                GameCanvas.unlockedTier = 2;
                GameCanvas.completedHoles = 268435455;
                GameCanvas.unlockedCups = 2;
                GameCanvas.bonusMode = 1;
                GameCanvas.medalFlags = 26214;
                GameCanvas.bonusCheatIndex = 0;
                GameScreen.refreshOptions();
                GameScreen.showNotice(28, 1);
            }
        }
        // Only a non-empty press that matched nothing restarts both sequences; idle frames do not,
        // so a sequence can be entered slowly.
        if(GameCanvas.keyStates[2] != 0 && !matched)
        {
            GameCanvas.unlockCheatIndex = 0;
            GameCanvas.bonusCheatIndex = 0;
        }
    }

    public static final int randomBelow( int bound )
    {
        // The result stays below bound, which is never returned itself. bound must not be zero.
        return (Math.abs( GameCanvas.random.nextInt() ) % bound);
    }

    /**
     * Both ends are included: randomBetween(3, 5) takes the modulus by 3 and returns 3, 4 or 5.
     * high must not be below low, or the modulus turns zero or negative.
     */
    public static int randomBetween(int low, int high)
    {
        return low + Math.abs(GameCanvas.random.nextInt()) % (high - low + 1);
    }

    /**
     * Each call runs one slice of startup so the caller can draw progress between slices; steps 0
     * to 5 are handled and any other number does nothing.
     */
    public static void loadStartupStep(int step)
    {
        switch(step)
        {
            // Steps 0 to 3 read from "/d1", opened here, and step 3 releases it, so steps 1 and 2
            // must run before step 3.
            case 0:
                GameCanvas.engine = new GameEngine();
                loadResourceFile("/d1");
                // startTimeMillis is read again in step 5.
                GameCanvas.startTimeMillis = System.currentTimeMillis();
                GameCanvas.introSprite = new Sprite();
                GameCanvas.introSprite.load(readResource(0), 0);
                return;
            case 1:
                GameCanvas.menuSprite = new Sprite();
                GameCanvas.menuSprite.load(readResource(3), 0);
                GameCanvas.menuSprite.setViewport(0, 0, -1, -1);
                GameCanvas.menuSprite.reset();
                return;
            case 2:
                GameCanvas.textSprite = new Sprite();
                GameCanvas.textSprite.load(readResource(4), 0);
                // sharedBytes is a static field, so every Sprite sees the same array.
                Sprite.sharedBytes = readResource(5);
                // getString reads the table built here, so no string lookup, such as the loading
                // tip, works before this step.
                setStringTable(readResource(48));
                // forceRedraw makes drawLoadingScreen repaint its text even when stateTimer is not
                // 0.
                GameCanvas.forceRedraw = true;
                return;
            case 3:
                // readShortArray and readIntArray use the entry's length directly, so each entry
                // read through them must be non-empty in "/d1".
                GameCanvas.spriteCodes = readShortArray(6);
                GameCanvas.imageBytes = readResource(7);
                GameCanvas.pathBuffer = readIntArray(21);
                GameCanvas.hitboxLeft = readIntArray(18);
                GameCanvas.hitboxTop = readIntArray(20);
                GameCanvas.hitboxRight = readIntArray(19);
                GameCanvas.hitboxWidth = readIntArray(22);
                GameCanvas.hitboxHeight = readIntArray(23);
                GameCanvas.hitboxBottom = readIntArray(24);
                GameCanvas.rawScript = readResource(25);
                GameCanvas.textBytesA = readResource(8);
                GameCanvas.textBytesB = readResource(9);
                GameCanvas.musicNotes = readShortArray(10);
                GameCanvas.sfxNotes = readShortArray(11);
                GameCanvas.volumeTable = readIntArray(12);
                GameCanvas.pitchTable = readIntArray(13);
                GameCanvas.soundIdsA = readResource(14);
                GameCanvas.soundIdsB = readResource(15);
                // The bound is inclusive, so seven entries of each kind are read, resources 34 to
                // 40 and 41 to 47, and both GameCanvas arrays need at least seven slots.
                for(int i = 0; i <= 6; i++)
                {
                    GameCanvas.enemySprites[i] = readShortArray(34 + i);
                    GameCanvas.enemyFrames[i] = readShortArray(41 + i);
                }

                // Bytes are widened to unsigned ints 0..255; approxSqrt indexes stepCounts as its
                // lookup table, so those signs must not carry over.
                byte sqrtBytes[] = readResource(26);
                GameCanvas.stepCounts = new int[sqrtBytes.length];
                for(int j = sqrtBytes.length - 1; j >= 0; j--)
                    GameCanvas.stepCounts[j] = sqrtBytes[j] & 0xff;

                GameCanvas.levelBytes = readResource(27);
                GameCanvas.chunkA = readResource(31);
                GameCanvas.chunkB = readResource(32);
                GameCanvas.chunkC = readResource(33);
                GameCanvas.tileColors = readResource(30);
                readIntArray(28);
                readIntArray(29);
                // sinLookup and atan2Fixed index these two tables, so neither may be called before
                // step 3.
                GameCanvas.sinTable = readShortArray(16);
                GameCanvas.atanTable = readResource(17);
                // After this every readResource call returns null, because clearResources sets
                // resourceCount to 0; everything needed from "/d1" has been copied out above.
                clearResources();
                break;
            case 4:
                GameCanvas.textSprite.setViewport(0, 0, -1, -1);
                GameCanvas.textSprite.setFrame(0);
                return;
            case 5:
                // Step 5 either counts stateTimer down and returns, or ends startup.
                if(System.currentTimeMillis() - GameCanvas.startTimeMillis < 0L)
                {
                    GameCanvas.stateTimer--;
                    return;
                }
                // setPhase also sets stateTimer to -1, and drawLoadingScreen draws nothing while
                // stateTimer is negative.
                setPhase(1);
                break;
            default:
                return;
        }
        // Only steps 3 and 5 reach this collection; the others return directly.
        System.gc();
    }

    public static void unloadGame()
    {
        System.out.println("Screen unload game paint here!");
    }

    /**
     * Steps run one per call from the caller; step 2 opens "/d2", steps 3 to 14 fill the sprites,
     * and step 15 sets the animation slots and ends loading.
     */
    public static void loadAssetsStep(int step)
    {
        // Once step 15 has run, later calls do nothing.
        if(GameCanvas.sessionStarted)
        {
            return;
        } else
        {
            // setKeyState(1) puts 1 into keyStates[0] and clears the press bits in slots 1 to 5,
            // so input made during loading is dropped on every step.
            setKeyState(1);
            switch (step) {
                // Step 1 only does the key reset above.
                case 1:
                    return;

                // This opens "/d2" and allocates the 12 slots the default branch fills, so it must
                // come before those steps.
                case 2:
                    GameCanvas.loadSounds();
                    // loadResourceFile calls clearResources first, so whatever table was open
                    // before is dropped here.
                    loadResourceFile("/d2");
                    GameCanvas.sprites = new Sprite[12];
                    return;

                case 15:
                    // clearResources drops "/d2" once all 12 sprite slots are loaded, so step 15
                    // must come after steps 3 to 14.
                    clearResources();
                    // Arguments are slot, sprite index, first frame, frame count, flags and frame
                    // delay; flag 0x40000 makes drawAnimation wrap the slot back to its first
                    // frame instead of stopping at the end.
                    initAnimation(2, 3, 0, 3, 0x40000, 1);
                    initAnimation(3, 3, 3, 2, 0x40000, 2);
                    initAnimation(4, 2, 23, 6, 0x40000, 1);
                    initAnimation(5, 2, 23, 6, 0x40000, 1);
                    // Slot 0 takes sprite 10 and slot 1 sprite 11; entityTimer is set to 6 after
                    // initAnimation zeroed it, so each slot starts at its length, counts as
                    // finished for isAnimationDone and is not drawn until setAnimation restarts
                    // it.
                    for (int j = 0; j < 2; j++) {
                        if (j == 0) {
                            initAnimation(0, 10, 0, 6, 0, 2);
                            GameCanvas.entityTimer[0] = 6;
                        } else {
                            initAnimation(1, 11, 0, 6, 0, 2);
                            GameCanvas.entityTimer[1] = 6;
                        }
                    }

                    System.gc();
                    // setKeyState(0) returns keyStates[0] to 0 now that loading is over.
                    setKeyState(0);
                    // With sessionStarted set, every later call returns at the guard above.
                    GameCanvas.sessionStarted = true;
                    GameCanvas.introSprite = null;
                    System.currentTimeMillis();
                    // Phase 17 follows loading; setPhase also resets stateTimer to -1.
                    setPhase(17);
                    break;

                default:
                    // Step n loads slot n - 3 from resource n - 3, so steps 3..14 fill slots 0..11.
                    loadSprite(step - 3);
                    return;
            }

        }
    }

    // Positions the camera on the ball, shifted towards the aim target unless on the green
    public static void setupCamera()
    {
        // The green test picks the overhead view and also decides whether the camera is shifted at
        // all.
        boolean onGreen = GolfGameLogic.isOnGreen(GameCanvas.ballPosition);
        GameScreen.setOverheadView(onGreen);
        int offset = 0;
        // A separate target array is shifted so that ballPosition itself is never changed here.
        int target[] = new int[3];
        GameCanvas.copyVector(target, GameCanvas.ballPosition);
        if(!onGreen)
        {
            // The shift points toward the aim target along y: with ball y 100 << 16 and target y
            // 50 << 16 the ball is greater, so offset is -2383127 and the camera centre moves
            // toward smaller y.
            offset = (GameCanvas.ballPosition[1] > GameCanvas.aimTarget[1] ? -1 : 1) * 2383127;
            target[1] += offset;
        }
        GameScreen.centerCamera(target);
        // cameraOffset stores the shift with its sign reversed; updateBallFlight adds cameraOffset
        // to the camera's y and walks it back to 0 by 131072 per frame.
        GameCanvas.cameraOffset = -offset;
        // Follow mode is on unless fixedCamera is set; updateBallFlight turns it off once the ball
        // leaves the screen box.
        GameCanvas.cameraFollow = !GameCanvas.fixedCamera;
    }

    /**
     * hole is zero-based, and callers pass holeNumber - 1.
     */
    public static byte getPar(int hole)
    {
        // Course 2 takes its par entries through the index table chunkC, so its holes can point
        // anywhere in chunkA.
        if(GameCanvas.courseIndex == 2)
            return GameCanvas.chunkA[GameCanvas.chunkC[hole]];
        // Other courses keep 18 consecutive par bytes each: courseIndex 1 with hole 4 reads
        // chunkA[22].
        return GameCanvas.chunkA[GameCanvas.courseIndex * 18 + hole];
    }

    /**
     * Every per-slot array is written so no value from an earlier use of the slot remains;
     * entityTimer 0 starts on the first frame, and equal animDelay and animFrameDelay make the
     * first advance come after delay frames.
     */
    private static void initAnimation(int slot, int sprite, int start, int length, int flags, int delay)
    {
        GameCanvas.animSprite[slot] = sprite;
        GameCanvas.animStart[slot] = start;
        GameCanvas.animLength[slot] = length;
        GameCanvas.entityTimer[slot] = 0;
        GameCanvas.animDelay[slot] = delay;
        GameCanvas.animFrameDelay[slot] = delay;
        GameCanvas.animFlags[slot] = flags;
    }

    // Strings are stored zero-terminated; stringOffsets holds the index after each terminator
    public static String getString(int id)
    {
        // With offsets {4, 9}, string 1 starts at 4 and is 9 - 4 - 1 = 4 bytes long, the
        // terminator excluded. id must be below the number of terminators, because these lookups
        // sit outside the try.
        int start = id == 0 ? 0 : GameCanvas.stringOffsets[id - 1] & 0xffff;
        // Offsets are stored as signed shorts and masked with 0xffff, so string positions up to
        // 65535 still read as positive.
        int length = (GameCanvas.stringOffsets[id] & 0xffff) - start - 1;
        // Two terminators in a row give length 0 and an empty string without decoding.
        if(length == 0)
            return "";
        try
        {
            // length counts bytes, not characters, so UTF-8 text with multi-byte characters
            // decodes to fewer chars than length.
            return new String(GameCanvas.stringData, start, length, "UTF-8");
        }
        catch(Exception e)
        {
            // Any decoding exception yields the literal "ERROR" instead of propagating.
            return "ERROR";
        }
    }

    /**
     * Saves the active ball position and stroke count into the player's slot; restorePlayerState
     * reverses it when the turn returns to that player.
     */
    public static void savePlayerState(int player)
    {
        GameCanvas.copyVector(GameCanvas.playerPositions[player], GameCanvas.ballPosition);
        GameCanvas.playerStrokes[player] = GameCanvas.strokes;
    }

    public static void restorePlayerState(int player)
    {
        // The saved z is not trusted: it is replaced with the ground height at the stored x and y.
        GameCanvas.copyVector(GameCanvas.ballPosition, GameCanvas.playerPositions[player]);
        GameCanvas.ballPosition[2] = GameScreen.getGroundHeight(GameCanvas.ballPosition);
        // ballFlightPosition is copied from the restored spot so the next shot starts from it.
        GameCanvas.copyVector(GameCanvas.ballFlightPosition, GameCanvas.ballPosition);
        GameCanvas.strokes = GameCanvas.playerStrokes[player];
    }

    public static void refreshScreen()
    {
        // dynWidth works as the turn state; state 7 draws nothing here, and state 16 draws the
        // game without the status bar.
        if(GameCanvas.dynWidth == 7)
            return;
        GameScreen.drawGame();
        if(GameCanvas.dynWidth != 16)
            GameScreen.drawStatusBar();
    }

    public static final void setVector3(int vector[], int x, int y, int z)
    {
        vector[0] = x;
        vector[1] = y;
        vector[2] = z;
    }

    public static void updatePlayerFacing()
    {
        // Facing only changes once the current animation has finished, so a swing or turn in
        // progress is never cut short.
        if(!isAnimationDone(GameCanvas.currentPlayer))
            return;
        int frame = angleToFrame(GameCanvas.aimAngle);
        // If the facing frame is unchanged nothing is reset; setting entityTimer back to 6, the
        // length just given, leaves the slot marked finished so the next aim change can switch
        // facing at once.
        if(frame != GameCanvas.animStart[GameCanvas.currentPlayer])
        {
            setAnimation(GameCanvas.currentPlayer, frame, 6);
            GameCanvas.entityTimer[GameCanvas.currentPlayer] = 6;
        }
    }

    public static void prepareShot()
    {
        // The camera is placed before the swing starts.
        setupCamera();
        int frame = angleToFrame(GameCanvas.shotAngle);
        // entityTimer is set to the old length first so isAnimationDone is true; setAnimation then
        // restarts even when the swing frame equals the current start frame.
        GameCanvas.entityTimer[GameCanvas.currentPlayer] = GameCanvas.animLength[GameCanvas.currentPlayer];
        setAnimation(GameCanvas.currentPlayer, frame, 6);
        // A frame delay of 7 then paces the swing; drawAnimation reloads animDelay from
        // animFrameDelay after each frame.
        GameCanvas.animDelay[GameCanvas.currentPlayer] = 7;
    }

    /**
     * Chooses the state after a turn: with waitingForInput set, state 3 waits 30 frames or a
     * confirm press, otherwise state 8 follows at once with waitTimer -1, the value later states
     * read as no pending wait.
     */
    private static void finishTurn()
    {
        int nextState;
        if(GameCanvas.waitingForInput)
        {
            GameCanvas.waitTimer = 30;
            nextState = 3;
        } else
        {
            GameCanvas.waitTimer = -1;
            nextState = 8;
        }
        GameCanvas.dynWidth = nextState;
    }

    /**
     * The bar sits at a fixed spot, 23 across and 118 down; the filled width is progress * 5 + 5,
     * so progress 0 shows 5 pixels and 16 shows 85, the full width of the background rectangle.
     */
    private static void drawLoadingBar(int progress)
    {
        GameCanvas.barY = 118;
        GameCanvas.barX = 23;
        GameCanvas.currentGraphics.setColor(23768);
        GameCanvas.currentGraphics.fillRect(GameCanvas.barX - 1, GameCanvas.barY, 85, 8);
        GameCanvas.currentGraphics.setColor(16777215);
        GameCanvas.currentGraphics.drawLine(GameCanvas.barX - 1, GameCanvas.barY, GameCanvas.barX + 83, GameCanvas.barY);
        GameCanvas.currentGraphics.drawLine(GameCanvas.barX - 1, GameCanvas.barY + 8 - 1, GameCanvas.barX + 83, GameCanvas.barY + 8 - 1);
        GameCanvas.currentGraphics.drawLine(GameCanvas.barX - 2, GameCanvas.barY + 1, GameCanvas.barX - 2, GameCanvas.barY + 8 - 2);
        GameCanvas.currentGraphics.drawLine(GameCanvas.barX + 83 + 1, GameCanvas.barY + 1, GameCanvas.barX + 83 + 1, GameCanvas.barY + 8 - 2);
        GameCanvas.currentGraphics.setColor(15226880);
        GameCanvas.currentGraphics.fillRect(GameCanvas.barX - 1, GameCanvas.barY + 1, progress * 5 + 5, 6);
    }

    public static void drawLoadingScreen()
    {
        // A negative stateTimer, as left by setPhase, skips the frame entirely.
        if(GameCanvas.stateTimer < 0)
            return;
        GameCanvas.currentGraphics.setClip(0, 0, 128, 128);
        // Text is drawn only on the first frame of a state or when forced, while the bar below is
        // redrawn on every call.
        if(GameCanvas.stateTimer == 0 || GameCanvas.forceRedraw)
        {
            GameScreen.clearScreen();
            String tip = getString(GameCanvas.tipIndex);
            if(tip == null)
                tip = "";
            GameCanvas.textSprite.lineMode = 3;
            // The tip is wrapped to 124 pixels and centred at x 64; the line breaks returned are
            // passed straight to drawWrappedText.
            short lines[] = GameCanvas.textSprite.wrapText(tip, 124);
            GameCanvas.textSprite.drawWrappedText(GameCanvas.currentGraphics, tip, lines, 64, 47, 0, -1, 3);
            // The second line is string 43 + courseIndex, one string per course.
            GameCanvas.textSprite.drawText(GameCanvas.currentGraphics, getString(146) + "\n" + getString(43 + GameCanvas.courseIndex), 64, 108, 3);
        }
        // Outside phase 4 the bar is drawn full, as with progress 16.
        drawLoadingBar(GameCanvas.phase == 4 ? GameCanvas.stateTimer : 16);
    }

    // Draws an animation slot and advances its frame; the golfer sprite (10 or 11) depends on mode and player
    public static void drawAnimation(int slot, int x, int y)
    {
        // A slot is drawn only while entityTimer is below animLength; a finished non-looping slot
        // stays invisible.
        if(GameCanvas.entityTimer[slot] < GameCanvas.animLength[slot])
        {
            int sprite = GameCanvas.animSprite[slot];
            Sprite spriteToDraw;
            // Only sprites 10 and 11 are remapped; other sprite indexes pass through unchanged.
            if(GameCanvas.gameMode != 0)
            {
                // With two players, player 0 gets sprite 10 when golferStyle is 3 and 11
                // otherwise, and the other player gets 11 in gameMode 1 and 10 otherwise.
                if(GameCanvas.currentPlayer == 0)
                    spriteToDraw = GameCanvas.golferStyle == 3 ? GameCanvas.sprites[sprite == 11 ? sprite - 1 : sprite] : GameCanvas.sprites[sprite == 10 ? sprite + 1 : sprite];
                else
                    spriteToDraw = GameCanvas.gameMode == 1 ? GameCanvas.sprites[sprite == 10 ? sprite + 1 : sprite] : GameCanvas.sprites[sprite == 11 ? sprite - 1 : sprite];
            } else
            {
                // In gameMode 0 golferStyle 2 selects sprite 11; every other style selects sprite
                // 10.
                spriteToDraw = GameCanvas.golferStyle == 2 ? GameCanvas.sprites[sprite == 10 ? sprite + 1 : sprite] : GameCanvas.sprites[sprite == 11 ? sprite - 1 : sprite];
            }
            // The frame drawn is the start frame plus the number of frames played so far.
            spriteToDraw.drawFrame(GameCanvas.currentGraphics, GameCanvas.animStart[slot] + GameCanvas.entityTimer[slot], x, y);
        }
        // Frames only advance in phase 6; in other phases each slot stays on its current frame.
        if(GameCanvas.phase != 6)
            return;
        // A finished slot gets delay 0 and stops, unless its 0x40000 flag keeps it counting.
        int delay = GameCanvas.entityTimer[slot] >= GameCanvas.animLength[slot] ? 0 : GameCanvas.animFrameDelay[slot];
        if(delay == 0 && (GameCanvas.animFlags[slot] & 0x40000) != 0)
            delay = GameCanvas.animFrameDelay[slot];
        if(delay != 0)
        {
            // animDelay counts down one per call: with animFrameDelay 2 the frame advances on
            // every second call, and a looping slot wraps to 0 when it reaches its length.
            GameCanvas.animDelay[slot]--;
            if(GameCanvas.animDelay[slot] == 0)
            {
                GameCanvas.animDelay[slot] = GameCanvas.animFrameDelay[slot];
                GameCanvas.entityTimer[slot]++;
                if(GameCanvas.entityTimer[slot] >= GameCanvas.animLength[slot] && (GameCanvas.animFlags[slot] & 0x40000) != 0)
                    GameCanvas.entityTimer[slot] = 0;
            }
        }
    }

    public static void setAnimation(int slot, int start, int length)
    {
        // Calling again with the running start frame does not restart a slot mid-play; it restarts
        // only for a new start frame or a finished slot.
        if(GameCanvas.animStart[slot] != start || isAnimationDone(slot))
        {
            GameCanvas.animStart[slot] = start;
            GameCanvas.animLength[slot] = length;
            GameCanvas.entityTimer[slot] = 0;
            GameCanvas.animDelay[slot] = GameCanvas.animFrameDelay[slot];
        }
    }

    public static boolean isAnimationDone(int slot)
    {
        // Finished means exactly equal: drawAnimation stops incrementing a non-looping slot at
        // animLength, and looping slots wrap before staying there.
        if(GameCanvas.entityTimer[slot] == GameCanvas.animLength[slot])
            return true;
        return false;
    }

    // Maps a 4096-step angle to the first frame of the matching facing direction
    private static int angleToFrame(int angle)
    {
        // Negative angles are raised by whole turns until non-negative, so -100 becomes 3996.
        for(; angle < 0; angle += 4096) { }
        // Each of the eight indexes spans 512 steps: angle 1100 gives 1100 * 4 / 2048 = 2, which
        // returns 6.
        int octantIndex = (angle % 4096) * 4 / 2048;
        // Indexes 0 and 7 give 18, 1 and 2 give 6, 3 and 4 give 12, and 5 and 6 give 0.
        if(octantIndex < 1)
            return 18;
        if(octantIndex < 3)
            return 6;
        if(octantIndex < 5)
            return 12;
        if(octantIndex >= 7)
            return 18;
        return 0;
    }

    public static void clearResources()
    {
        // With resourceCount 0, readResource and releaseResource reject every index afterwards.
        GameCanvas.resourceOffsets = null;
        GameCanvas.resources = (byte[][]) null;
        GameCanvas.resourceCount = 0;
        System.gc();
    }

    public static byte[] readResource(int resourceIndex)
    {
        // Valid indexes run to resourceCount - 2, because entry i's size is the gap to offset i +
        // 1 and the last offset only marks the end.
        if(resourceIndex >= 0 && resourceIndex < GameCanvas.resourceCount - 1)
        {
            // A zero-size entry was never allocated by loadResourceFile, so null is returned for
            // it directly.
            if(GameCanvas.resourceOffsets[resourceIndex + 1] - GameCanvas.resourceOffsets[resourceIndex] == 0)
                return null;
            // The stored array itself is returned, so a caller that writes into it changes the
            // open table.
            return GameCanvas.resources[resourceIndex];
        }
        return null;
    }

    public static void releaseResource(int resourceIndex)
    {
        // Nulling the slot lets its bytes be collected; offsets still report a size, but
        // readResource then returns the null slot.
        if(resourceIndex >= 0 && resourceIndex < GameCanvas.resourceCount - 1 && GameCanvas.resources != null)
        {
            GameCanvas.resources[resourceIndex] = null;
            return;
        }
    }

    // Resource file: 16-bit entry count, 32-bit little-endian offsets, then the entries
    public static boolean loadResourceFile(String path)
    {
        // Clearing first means a failed load leaves no entries from the previous file.
        clearResources();
        try
        {
            // The leading slash makes Class.getResourceAsStream look the path up from the root of
            // the class path; a missing file yields null, and the first read then throws and lands
            // in the catch.
            DataInputStream input = new DataInputStream("a".getClass().getResourceAsStream(path));
            // The count is two bytes, low byte first.
            GameCanvas.resourceCount = input.read() & 0xff;
            GameCanvas.resourceCount += (input.read() & 0xff) << 8;
            GameCanvas.resourceOffsets = new int[GameCanvas.resourceCount];
            // Each offset is four bytes, low byte first.
            for(int i = 0; i < GameCanvas.resourceCount; i++)
            {
                GameCanvas.resourceOffsets[i] = input.read() & 0xff;
                GameCanvas.resourceOffsets[i] += (input.read() & 0xff) << 8;
                GameCanvas.resourceOffsets[i] += (input.read() & 0xff) << 16;
                GameCanvas.resourceOffsets[i] += (input.read() & 0xff) << 24;
            }
            GameCanvas.resources = new byte[GameCanvas.resourceCount][];
            // There is one entry fewer than offsets: offsets {0, 10, 10, 25} give entries of 10, 0
            // and 15 bytes, and the empty one stays null.
            for(int i = 0; i < GameCanvas.resourceCount - 1; i++)
            {
                int size = GameCanvas.resourceOffsets[i + 1] - GameCanvas.resourceOffsets[i];
                if(size > 0)
                {
                    GameCanvas.resources[i] = new byte[size];
                    // Entries are read back to back in table order, so the data must follow the
                    // offset table directly with no gaps.
                    input.readFully(GameCanvas.resources[i]);
                }
            }
            input.close();
            System.gc();
            return true;
        }
        catch(Exception e)
        {
            // Any exception, including a missing file or a truncated entry, returns false.
            return false;
        }
    }

    private static void setStringTable(byte data[])
    {
        GameCanvas.stringData = data;
        int count = 0;
        // The first pass only counts terminators so the offset array can be sized exactly.
        for(int i = 0; i < GameCanvas.stringData.length; i++)
            if(GameCanvas.stringData[i] == 0)
                count++;

        GameCanvas.stringOffsets = new short[count];
        int index = 0;
        // For the bytes "ab\0cde\0" the offsets are {3, 7}: string 0 is "ab" and string 1 is
        // "cde"; bytes after the last terminator belong to no string.
        for(int i = 0; i < GameCanvas.stringData.length; i++)
            if(GameCanvas.stringData[i] == 0)
                GameCanvas.stringOffsets[index++] = (short)(i + 1);
    }

    private static short[] readShortArray(int resourceIndex)
    {
        byte data[] = readResource(resourceIndex);
        // An odd trailing byte is ignored.
        int count = data.length >> 1;
        short values[] = new short[count];
        // Bytes are paired low byte first: {0x34, 0x12} gives 0x1234, and the short cast turns
        // values from 0x8000 up negative.
        for(int j = 0; j < count; j++)
            values[j] = (short)((data[j << 1] & 0xff) + ((data[(j << 1) + 1] & 0xff) << 8));
        return values;
    }

    private static int[] readIntArray(int resourceIndex)
    {
        byte data[] = readResource(resourceIndex);
        // One to three trailing bytes are ignored.
        int count = data.length >> 2;
        int values[] = new int[count];
        // Four bytes, low byte first, build each int; the top byte's shift sets the sign bit when
        // it is 0x80 or above.
        for(int j = 0; j < count; j++)
            values[j] = (data[j << 2] & 0xff) + ((data[(j << 2) + 1] & 0xff) << 8) + ((data[(j << 2) + 2] & 0xff) << 16)
                    + ((data[(j << 2) + 3] & 0xff) << 24);
        return values;
    }

    public static void setPhase(int phase)
    {
        // Every phase change sets stateTimer to -1, so a per-phase countdown starts afresh and
        // drawLoadingScreen skips until stateTimer is raised again.
        GameCanvas.phase = phase;
        GameCanvas.stateTimer = -1;
    }

    public static void setKeyState(int state)
    {
        // keyStates[0] holds the given state, and slots 1 to 5 are cleared, including the held
        // bits in slot 1 and the press bits in slot 2.
        GameCanvas.keyStates[0] = state;
        GameCanvas.keyStates[1] = 0;
        GameCanvas.keyStates[2] = 0;
        GameCanvas.keyStates[3] = 0;
        GameCanvas.keyStates[4] = 0;
        GameCanvas.keyStates[5] = 0;
    }

    private static void loadSprite(int index)
    {
        // Each slot loads from the resource with the same index in the open "/d2" table, then
        // releases that resource so its bytes can be collected.
        System.out.println("loadSprites: " + index);
        try
        {
            GameCanvas.sprites[index] = new Sprite();
            GameCanvas.sprites[index].load(readResource(index), 0);
            releaseResource(index);
            System.gc();
            // Slot 6 keeps whatever viewport load left; every other slot gets setViewport(0, 0,
            // -1, -1).
            if(index == 6)
                return;
            GameCanvas.sprites[index].setViewport(0, 0, -1, -1);
            System.gc();
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }

    public static boolean isBonusShot()
    {
        return false;
    }

    public static void loadMenuStage(int stage)
    {
        // Stages 0 and 1 return directly; only stage 2 and unknown stages reach setPhase(13).
        switch(stage)
        {
            case 0:
                GameScreen.loadMenu();
                return;
            case 1:
                // Stage 1 opens "/d2" and clears it right away, so nothing from that file stays
                // loaded.
                loadResourceFile("/d2");
                System.out.println("...d2 opened");
                clearResources();
                return;
            case 2:
                // Stage 2 reopens "/d1" and rebuilds menuSprite from entry 3, as startup step 1
                // does; the table stays open afterwards.
                loadResourceFile("/d1");
                GameCanvas.menuSprite = new Sprite();
                GameCanvas.menuSprite.load(readResource(3), 0);
                GameCanvas.menuSprite.setViewport(0, 0, -1, -1);
                GameCanvas.menuSprite.reset();
                GameScreen.showNotice(262149, 1);
                break;
            default:
                break;
        }
        setPhase(13);
    }

    public static final void normalizeVector(int vector[])
    {
        // Components are widened to long so their squares do not overflow an int.
        long x = vector[0];
        long y = vector[1];
        long z = vector[2];
        // The sum of squares has 32 fractional bits; shifting by 16 brings it back to 16.16 before
        // fixedSqrt.
        long length = GameCanvas.fixedSqrt(x * x + y * y + z * z >> 16);
        // A zero length is replaced by 1, so a zero vector stays zero instead of dividing by zero.
        if(length == 0L)
            length = 1L;
        vector[0] = (int)((x << 16) / length);
        vector[1] = (int)((y << 16) / length);
        vector[2] = (int)((z << 16) / length);
    }

    public static final void scaleVector(int vector[], int scale)
    {
        // The product is taken in long before the 16.16 shift: scale 65536 leaves a component as
        // it is, and 0x8000 halves it.
        vector[0] = (int)(((long)vector[0] * (long)scale) >> 16);
        vector[1] = (int)(((long)vector[1] * (long)scale) >> 16);
        vector[2] = (int)(((long)vector[2] * (long)scale) >> 16);
    }

    public static final void addVector(int vector[], int other[])
    {
        // The sum is written in place into the first vector; the second is only read.
        vector[0] += other[0];
        vector[1] += other[1];
        vector[2] += other[2];
    }

    public static final void subtractVector(int vector[], int other[])
    {
        // The difference is written in place into the first vector.
        vector[0] -= other[0];
        vector[1] -= other[1];
        vector[2] -= other[2];
    }

    public static final int vectorLength(int vector[])
    {
        // Each square is shifted by 16 before summing, so the sum stays in 16.16 and can reach
        // fixedSqrt without overflow.
        long x = (long)vector[0] * (long)vector[0] >> 16;
        long y = (long)vector[1] * (long)vector[1] >> 16;
        long z = (long)vector[2] * (long)vector[2] >> 16;
        long sum = x + y + z;
        return (int)GameCanvas.fixedSqrt(sum);
    }

    // 16.16 fixed-point multiplication
    public static final int fixedMultiply(int multiplicand, int multiplier)
    {
        // With 3 << 16 and 0x8000, 3 times one half, the result is 0x18000, which is 1.5.
        return (int)(((long)multiplicand * (long)multiplier) >> 16);
    }

    public static int fixedDivide(int denominator, int numerator)
    {
        if(denominator == 0)
            denominator = 1;
        // Returns numerator / denominator in 16.16, with the divisor first: fixedDivide(2 << 16,
        // 1 << 16) is 0x8000, one half. A zero divisor is replaced by the raw value 1 instead of
        // throwing.
        return (int)((((long)numerator << 16) / (long)denominator));
    }

    public static final int sign(int value)
    {
        // Zero gives 0, and every other value gives 1 or -1 by its sign.
        if(value == 0)
            return 0;
        return value >= 0 ? 1 : -1;
    }

    // Quarter-wave sine table lookup for a 4096-step circle
    public static final int sinLookup(int angle)
    {
        // Masking wraps any int, negatives included, into 0..4095: -1 becomes 4095.
        int wrapped = angle & 0xfff;
        // The second half of the circle reuses the first half's values negated: 3000 becomes 952
        // and returns -sinTable[952].
        if(wrapped > 2048)
            if((wrapped -= 2048) > 1024)
                return -GameCanvas.sinTable[2048 - wrapped];
            else
                return -GameCanvas.sinTable[wrapped];
        // The second quarter is mirrored around 1024: 1500 reads sinTable[548]; indexes reach
        // 1024, so the table needs 1025 entries.
        if(wrapped > 1024)
            return GameCanvas.sinTable[2048 - wrapped];
        else
            return GameCanvas.sinTable[wrapped];
    }

    public static final int cosLookup(int angle)
    {
        // A quarter turn is 1024 steps, so cosine is sine shifted by a quarter.
        return sinLookup(angle + 1024);
    }

    public static final int sinDegrees(int degrees)
    {
        // Degrees become steps with truncating division: 90 gives 1024 and 1 gives 11; the table
        // value is then multiplied by 16.
        return sinLookup((degrees * 4096) / 360) << 4;
    }

    public static final int cosDegrees(int degrees)
    {
        // Uses the same conversion and scaling as sinDegrees.
        return cosLookup((degrees * 4096) / 360) << 4;
    }

    public static final int angleTo(int dx, int dy)
    {
        // Dropping the low 8 bits keeps 16.16 inputs below 2^30 under atan2Fixed's 2^22 limit, and
        // y is negated before the lookup.
        return atan2Fixed(dx >> 8, -(dy >> 8));
    }

    /**
     * Returns the angle of (x, y) on a 4096-step circle, counted from the positive x axis towards
     * positive y. Both non-negative gives 0..1023, x negative with y non-negative gives
     * 1025..2047, both negative gives 2049..3071 and y negative gives 3073..4095. x == 0 gives
     * exactly 1024 or 3072, and (0, 0) gives 1024.
     */
    public static int atan2Fixed(int x, int y)
    {
        int ratio = 0;
        // x == 0 is handled first, since every branch below divides by x or y, and x == 0 with y
        // == 0 would divide by zero.
        if(x == 0)
        {
            if(y >= 0)
                return 1024;
            return 3072;
        }
        if(x > 0)
        {
            if(y >= 0)
            {
                // Dividing the smaller component by the larger keeps ratio within 0..512, so
                // atanTable needs 513 entries, each doubled into steps. Components must stay below
                // 2^22 in size, or the multiplication by 512 overflows.
                if(x >= y)
                {
                    // In the first quadrant near the x axis the table value grows from 1; x == y
                    // gives ratio 512, the table's last entry.
                    ratio = (y * 512) / x;
                    return 1 + ((GameCanvas.atanTable[ratio] & 0xff) << 1);
                } else
                {
                    // Nearer the y axis, the same table is used with x and y swapped and
                    // subtracted from 1023, mirroring the angle about the diagonal.
                    ratio = (x * 512) / y;
                    return 1023 - ((GameCanvas.atanTable[ratio] & 0xff) << 1);
                }
            }
            // y is negated so the first-quadrant table also serves the fourth quadrant, with the
            // angle measured back from 4095.
            y = -y;
            if(x >= y)
            {
                ratio = (y * 512) / x;
                return 4095 - ((GameCanvas.atanTable[ratio] & 0xff) << 1);
            } else
            {
                ratio = (x * 512) / y;
                return 3073 + ((GameCanvas.atanTable[ratio] & 0xff) << 1);
            }
        }
        // x is negated for the left half, whose results are mirrored from 2047 or 3071, or offset
        // from 1025 or 2049.
        x = -x;
        if(y >= 0)
        {
            if(x >= y)
            {
                ratio = (y * 512) / x;
                return 2047 - ((GameCanvas.atanTable[ratio] & 0xff) << 1);
            } else
            {
                ratio = (x * 512) / y;
                return 1025 + ((GameCanvas.atanTable[ratio] & 0xff) << 1);
            }
        }
        y = -y;
        if(x >= y)
        {
            ratio = (y * 512) / x;
            return 2049 + ((GameCanvas.atanTable[ratio] & 0xff) << 1);
        } else
        {
            ratio = (x * 512) / y;
            return 3071 - ((GameCanvas.atanTable[ratio] & 0xff) << 1);
        }
    }

    public static final void crossProduct(int result[], int a[], int b[])
    {
        // All six components are read into locals first, so result may be the same array as a or
        // b.
        long ax = a[0];
        long ay = a[1];
        long az = a[2];
        long bx = b[0];
        long by = b[1];
        long bz = b[2];
        // Each product of two 16.16 values has 32 fractional bits, and the shift by 16 brings the
        // component back to 16.16.
        result[0] = (int)((ay * bz - az * by) >> 16);
        result[1] = (int)((az * bx - ax * bz) >> 16);
        result[2] = (int)((ax * by - ay * bx) >> 16);
    }

    public static final void rotateVector(int vector[], int degrees)
    {
        // The old x and y are kept in locals because vector[0] is written before vector[1] needs
        // them; z is not touched.
        int x = vector[0];
        int y = vector[1];
        int cos = cosDegrees(degrees);
        int sin = sinDegrees(degrees);
        // Positive degrees turn x toward y, as in the usual rotation matrix.
        vector[0] = fixedMultiply(x, cos) - fixedMultiply(y, sin);
        vector[1] = fixedMultiply(y, cos) + fixedMultiply(x, sin);
    }

    public static final int dotProduct(int a[], int b[])
    {
        // Shifting every component right by 8 leaves 8 fractional bits each, so the product is
        // back in 16.16 without longs: 1.0 · 1.0 is 256 * 256 = 65536.
        int ax = a[0] >> 8;
        int ay = a[1] >> 8;
        int az = a[2] >> 8;
        int bx = b[0] >> 8;
        int by = b[1] >> 8;
        int bz = b[2] >> 8;
        return ax * bx + ay * by + az * bz;
    }

    /**
     * The root of value is found as twice the root of value / 4, recursing while the quarter is at
     * least 2^32 and handing smaller quarters to approxSqrt.
     */
    public static long sqrt(long value)
    {
        if(value == 0L)
            return 0L;
        long quarter = value >> 2;
        long root = (quarter >= 0x100000000L ? sqrt(quarter) : approxSqrt(quarter)) << 1;
        // Doubling loses the lowest bit, so root + 1 is tried and decremented once if its square
        // passes value.
        long candidate = root + 1L;
        if(value < candidate * candidate)
            candidate--;
        return candidate;
    }

    // Integer square root from a lookup table, refined by one Newton step for larger values
    public static long approxSqrt(long value)
    {
        boolean scaledDown = false;
        // Values from 0x7fffffff up are divided by 2^16, and the root is multiplied by 2^8 at the
        // end, since the root of 2^16 is 2^8.
        if(value >= 0x7fffffffL)
        {
            value >>= 16;
            scaledDown = true;
        }
        int operand = (int)value;
        // A negative value is replaced by its magnitude.
        if(value < 0L)
            operand = -operand;
        int root;
        // From 65536 up, the branches pick a table index of at most eight bits by shifting operand
        // right by 2 * shift + 8: shift 1 uses operand >> 10, shift 8 uses operand >> 24.
        if(operand >= 65536)
        {
            int estimate;
            int shift;
            if(operand >= 0x1000000)
            {
                if(operand >= 0x10000000)
                {
                    if(operand >= 0x40000000)
                    {
                        estimate = GameCanvas.stepCounts[operand >> 24];
                        shift = 8;
                    } else
                    {
                        estimate = GameCanvas.stepCounts[operand >> 22];
                        shift = 7;
                    }
                } else
                if(operand >= 0x4000000)
                {
                    estimate = GameCanvas.stepCounts[operand >> 20];
                    shift = 6;
                } else
                {
                    estimate = GameCanvas.stepCounts[operand >> 18];
                    shift = 5;
                }
            } else
            if(operand >= 0x100000)
            {
                if(operand >= 0x400000)
                {
                    estimate = GameCanvas.stepCounts[operand >> 16];
                    shift = 4;
                } else
                {
                    estimate = GameCanvas.stepCounts[operand >> 14];
                    shift = 3;
                }
            } else
            if(operand >= 0x40000)
            {
                estimate = GameCanvas.stepCounts[operand >> 12];
                shift = 2;
            } else
            {
                estimate = GameCanvas.stepCounts[operand >> 10];
                shift = 1;
            }
            // The table estimate is scaled back up by shift and refined by one Newton step,
            // averaging the estimate with operand divided by it. The +1 rounds that average up.
            int scaled = estimate << shift;
            // The table estimate is scaled back by 2^shift and refined with one Newton step.
            root = (scaled + 1 + operand / scaled) / 2;
        } else
        {
            // Below 256, operand indexes stepCounts directly, so the table needs 256 entries.
            if(operand < 256)
            {
                // This early return skips the final square check below.
                int tableRoot = GameCanvas.stepCounts[operand] >> 4;
                if(scaledDown)
                    tableRoot <<= 8;
                return tableRoot;
            }
            // Between 256 and 65535 the index is operand shifted so it stays in 64..255, and the
            // table value is shifted to match, plus one.
            if(operand >= 4096)
            {
                if(operand >= 16384)
                    root = (GameCanvas.stepCounts[operand >> 8] >> 0) + 1;
                else
                    root = (GameCanvas.stepCounts[operand >> 6] >> 1) + 1;
            } else
            if(operand >= 1024)
            {
                root = (GameCanvas.stepCounts[operand >> 4] >> 2) + 1;
            } else
            {
                root = (GameCanvas.stepCounts[operand >> 2] >> 3) + 1;
            }
        }
        // One correction step: if the estimate's square passes operand, it drops by one.
        if(root * root > operand)
            root--;
        if(scaledDown)
            root <<= 8;
        return root;
    }

    /**
     * Runs once per frame in state 4 and moves the ball along flightPath, which simulateShot
     * filled; flightLength is the number of points in that path.
     */
    private static void updateBallFlight()
    {
        if(GameCanvas.flightPaused)
            return;
        // flightSpeed points are skipped per frame.
        GameCanvas.flightStep += GameCanvas.flightSpeed;
        // The sound plays once, in the frame whose step window crosses impactStep: with speed 3
        // and impactStep 10, the move from 9 to 12 gives 12 - 10 = 2, within 0..2.
        if(GameCanvas.flightStep - GameCanvas.impactStep < GameCanvas.flightSpeed && GameCanvas.flightStep - GameCanvas.impactStep >= 0)
            GameCanvas.playSound(3);
        // Once the path end is reached, the landing is handled; otherwise the else branch moves
        // the ball to the current point.
        if(GameCanvas.flightStep >= GameCanvas.flightLength)
        {
            if(!GameCanvas.fixedCamera)
            {
                int lastPoint[] = GameCanvas.flightPath[GameCanvas.flightLength - 1];
                // If the landing point is out of view, the camera jumps there in the overhead
                // view.
                if(GameScreen.isOutOfView(lastPoint[0], lastPoint[1]))
                {
                    GameScreen.setOverheadView(true);
                    GameScreen.centerCamera(lastPoint);
                }
            }
            // The player may still steer the ball once it lands
            if(GameCanvas.spinControl && GameCanvas.shotResult == 0)
            {
                // + binds tighter than >>, so this is (3 * spinSide + 3) >> 2; in the -3..3 range
                // state 4 allows, 1 to 3 stay the same, while -1 becomes -2 and -2 becomes -3,
                // because >> rounds down.
                if(GameCanvas.spinSide > 0)
                    GameCanvas.spinSide = 3 * GameCanvas.spinSide + 3 >> 2;
                if(GameCanvas.spinSide < 0)
                    GameCanvas.spinSide = 3 * GameCanvas.spinSide - 3 >> 2;
                // Terrain at the landing spot damps the spin: type 0 halves both spins, type 3
                // zeroes them, and types 1 and 2 only play the sound.
                int terrain = GolfGameLogic.getTerrainType(GameCanvas.landingPosition);
                if(terrain == 0)
                {
                    GameCanvas.playSound(5);
                    GameCanvas.spinBack >>= 1;
                    GameCanvas.spinSide >>= 1;
                } else
                if(terrain == 3)
                {
                    GameCanvas.playSound(5);
                    GameCanvas.spinBack = 0;
                    GameCanvas.spinSide = 0;
                } else
                if(terrain == 1 || terrain == 2)
                {
                    GameCanvas.playSound(5);
                }
                // spinBack turns velocity and direction by that many degrees, -2 to 2, through
                // rotateVector.
                rotateVector(GameCanvas.ballVelocity, GameCanvas.spinBack);
                rotateVector(GameCanvas.ballDirection, GameCanvas.spinBack);
                GameCanvas.copyVector(GameCanvas.tempVector, GameCanvas.ballVelocity);
                normalizeVector(GameCanvas.tempVector);
                // spinSide * 65536 is spinSide in 16.16, so the added vector is the unit velocity
                // direction times spinSide.
                scaleVector(GameCanvas.tempVector, GameCanvas.spinSide * 65536);
                addVector(GameCanvas.ballVelocity, GameCanvas.tempVector);
                // A new path is simulated from the landing spot toward the aim target with speed
                // 0; clearing spinControl makes this happen once per shot, and the return leaves
                // the new path for the following frames.
                GameCanvas.shotAngle = angleTo(GameCanvas.aimTarget[0] - GameCanvas.ballFlightPosition[0], GameCanvas.aimTarget[1] - GameCanvas.ballFlightPosition[1]);
                GameCanvas.shotResult = GolfGameLogic.simulateShot(GameCanvas.shotType, GameCanvas.clubIndex, 0, GameCanvas.ballFlightPosition, GameCanvas.shotAngle, true, false, false, true, true, true);
                GameCanvas.spinControl = false;
                return;
            }
            // Results are only handled once no popup is waiting for input; until then this branch
            // repeats on every frame at the path end.
            if(!GameCanvas.waitingForInput)
            {
                switch(GameCanvas.shotResult)
                {
                    // Result 0 is a normal landing: state 11 follows, and the ball is fixed at the
                    // final path point.
                    case 0:
                    {
                        GameCanvas.waitTimer = -1;
                        GameCanvas.dynWidth = 11;
                        GameCanvas.hudDirty = true;
                        GameCanvas.ballMoving = false;
                        GameCanvas.copyVector(GameCanvas.ballFlightPosition, GameCanvas.flightPath[GameCanvas.flightLength - 1]);
                        // A new distance record needs shotType 0, a human player, a distance above
                        // the current best and at least 150.
                        if(GameCanvas.shotType == 0 && GolfGameLogic.isHumanPlayer(GameCanvas.currentPlayer) && GameCanvas.bestDistance < GameCanvas.shotDistance && GameCanvas.shotDistance >= 150)
                        {
                            GameCanvas.bestDistance = GameCanvas.shotDistance;
                            GameCanvas.newRecord = true;
                        }
                        int terrain = GolfGameLogic.getTerrainType(GameCanvas.ballFlightPosition);
                        // Terrain 5 is treated as terrain 0 for the message and the popup style.
                        if(terrain == 5)
                            terrain = 0;
                        // Lines are joined with "\n": the distance and unit string 1, then the
                        // terrain string 168 + terrain.
                        String distanceText = "" + GameCanvas.shotDistance + " " + getString(1) + "\n";
                        String message;
                        if(isBonusShot())
                        {
                            terrain = 175;
                            message = distanceText + getString(175) + "\n" + getString(176);
                        } else
                        {
                            message = distanceText + getString(168 + terrain);
                            // The percentage shown is 100 - p * p / 100: a penalty p of 50 shows
                            // 75%.
                            if(terrain == 3 || terrain == 0)
                                message = message + "\n" + getString(239) + " "
                                        + (100 - GameCanvas.terrainPenalty[terrain] * GameCanvas.terrainPenalty[terrain] / 100) + "%";
                        }
                        if(GameCanvas.showBonusMessage)
                        {
                            message = message + "\n" + getString(235);
                            GameCanvas.showBonusMessage = false;
                        }
                        // Style 2 is the default, 3 for terrain 0 and 4 for terrain 3, and the
                        // 0x40000 bit is always ORed in.
                        int popupStyle = 2;
                        if(terrain == 0)
                            popupStyle = 3;
                        else
                        if(terrain == 3)
                            popupStyle = 4;
                        GameScreen.showPopup(message, null, popupStyle | 0x40000, 20);
                        break;
                    }
                    // Results 1 and 2 share a 15-frame popup in state 5, with string 225 for
                    // result 2 and 226 for result 1, and the ball goes back to the first path
                    // point.
                    case 1:
                    case 2:
                        GameCanvas.waitTimer = 15;
                        GameCanvas.dynWidth = 5;
                        GameScreen.showPopup(getString(227), getString(GameCanvas.shotResult == 2 ? 225 : 226), 0, GameCanvas.waitTimer);
                        GameCanvas.showBonusMessage = false;
                        GameCanvas.copyVector(GameCanvas.ballFlightPosition, GameCanvas.flightPath[0]);
                        GameCanvas.playSound(8);
                        GameCanvas.playSound(8);
                        // With the two extra strokes, reaching 9 over par ends the hole: par 4 and
                        // 11 strokes give 11 - 4 + 2 = 9, so state 13 follows with both strokes
                        // added.
                        if(GameCanvas.strokes - getPar(GameCanvas.holeNumber - 1) + 2 >= 9 && !GameCanvas.unlimitedStrokes)
                        {
                            GameCanvas.dynWidth = 13;
                            GameCanvas.strokes += 2;
                            GameCanvas.waitTimer = -1;
                            return;
                        }
                        break;
                    case 3:
                    {
                        // Result 3 ends the hole for this player; the score over par is stored
                        // only for players 0 and 1.
                        int overPar = GameCanvas.strokes - getPar(GameCanvas.holeNumber - 1);
                        // A score is kept only while the top four flag bits are clear and the low
                        // 28 bits are not 7; the bits set just below keep a second result 3 on the
                        // same hole from overwriting it.
                        if(GameCanvas.currentPlayer == 0 && (GameCanvas.playerFlags[0] & 0xf0000000) == 0 && (GameCanvas.playerFlags[0] & 0xfffffff) != 7)
                            GameCanvas.firstPlayerScore = (byte)overPar;
                        if(GameCanvas.currentPlayer == 1 && (GameCanvas.playerFlags[1] & 0xf0000000) == 0 && (GameCanvas.playerFlags[1] & 0xfffffff) != 7)
                            GameCanvas.secondPlayerScore = (byte)overPar;
                        // State 7 clears these top bits again when moving to the next hole.
                        GameCanvas.playerFlags[GameCanvas.currentPlayer] |= 0xf0000000;
                        int timer;
                        // The popup appears only for a human who holed out from off the green with
                        // more than one stroke.
                        if(GolfGameLogic.isHumanPlayer(GameCanvas.currentPlayer) && !GolfGameLogic.isOnGreen(GameCanvas.ballPosition) && GameCanvas.strokes != 1)
                        {
                            GameScreen.showPopup(getString(208), null, 0, 20);
                            GameCanvas.playSound(5);
                            timer = 30;
                        } else
                        {
                            timer = -1;
                        }
                        GameCanvas.waitTimer = timer;
                        GameCanvas.waitTimer = -1;
                        GameCanvas.dynWidth = 11;
                        GameCanvas.hudDirty = true;
                        GameCanvas.ballMoving = false;
                        GameCanvas.copyVector(GameCanvas.ballFlightPosition, GameCanvas.flightPath[GameCanvas.flightLength - 1]);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else
        {
            // In flight, the ball simply takes the current path point.
            GameCanvas.copyVector(GameCanvas.ballFlightPosition, GameCanvas.flightPath[GameCanvas.flightStep]);
        }
        if(GameCanvas.flightStep < GameCanvas.flightLength)
        {
            // For shots higher than 10 or clubs from 13 up, the camera holds still from
            // cameraHoldStart to cameraHoldEnd, and cameraOffset is cleared when the hold starts.
            if(GameCanvas.shotHeight > 10 || GameCanvas.clubIndex >= 13)
            {
                if(GameCanvas.flightStep == GameCanvas.cameraHoldStart)
                    GameCanvas.cameraOffset = 0;
                else
                if(GameCanvas.flightStep > GameCanvas.cameraHoldStart && GameCanvas.flightStep <= GameCanvas.cameraHoldEnd)
                    return;
            }
            int cameraX = GameCanvas.flightPath[GameCanvas.flightStep][0];
            // The path point's y minus its height z is the y the camera centres on.
            int cameraY = GameCanvas.flightPath[GameCanvas.flightStep][1] - GameCanvas.flightPath[GameCanvas.flightStep][2];
            if(GameCanvas.cameraFollow)
            {
                int screenX = GameScreen.toScreenX(GameCanvas.ballFlightPosition[0]);
                int screenY = GameScreen.toScreenY(GameCanvas.ballFlightPosition[1]);
                // Leaving the screen box 16..112 across, 25..77 down, ends follow mode.
                if(screenX < 16 || screenX > 112 || screenY < 25 || screenY > 77)
                {
                    // The offset recentres on screen row 51, scaled by 16/11 into 16.16: screen y
                    // 80 gives (51 - 80) * 16 / 11 = -42, then shifted by 16.
                    GameCanvas.cameraOffset = (-GameScreen.toScreenY(GameCanvas.ballFlightPosition[1]) + 51) * 16 / 11 << 16;
                    GameCanvas.cameraFollow = false;
                }
            }
            if(!GameCanvas.cameraFollow)
            {
                // With fixedCamera set the offset is dropped; otherwise it is added to the
                // camera's y for this frame.
                if(GameCanvas.cameraOffset != 0)
                {
                    if(GameCanvas.fixedCamera)
                        GameCanvas.cameraOffset = 0;
                    else
                        cameraY += GameCanvas.cameraOffset;
                    // Each frame moves the offset 131072, 2.0 in 16.16, toward zero, and
                    // magnitudes up to 131072 snap to 0: 300000 becomes 168928, then 37856, then
                    // 0.
                    GameCanvas.cameraOffset = Math.abs(GameCanvas.cameraOffset) <= 131072 ? 0
                            : GameCanvas.cameraOffset < 0 ? GameCanvas.cameraOffset + 131072 : GameCanvas.cameraOffset - 131072;
                }
                GameCanvas.moveCamera(cameraX, cameraY);
            }
        }
    }

    public static void takeShot()
    {
        // The accuracy meter's usable range is -9..8; outside it power drops to 0, and on the
        // green the meter is first clamped to 8 or -9.
        if(GameCanvas.accuracyMeter < -9 || GameCanvas.accuracyMeter > 8)
        {
            if(GolfGameLogic.isOnGreen(GameCanvas.ballPosition))
                GameCanvas.accuracyMeter = GameCanvas.accuracyMeter > 0 ? 8 : -9;
            GameCanvas.powerMeter = 0;
        }
        // Clubs from 13 up get no spin control.
        if(GameCanvas.clubIndex >= 13)
            GameCanvas.spinControl = false;
        // Only human shots are simulated here; the spin reset below runs for every player.
        if(GolfGameLogic.isHumanPlayer(GameCanvas.currentPlayer))
        {
            // powerMeter is a percentage of the club's range: 80 with a range of 200 gives 160.
            int power = GameCanvas.powerMeter * GolfGameLogic.getClubRange(GameCanvas.shotType, GameCanvas.clubIndex) / 100;
            int speed = GolfGameLogic.powerToSpeed(power, true);
            // The side error grows with the meter miss and the club index: accuracy 3 with club 4
            // gives 2 * (2 * -3 * 5) / 15 = -4.
            int hook = 2 * (2 * -GameCanvas.accuracyMeter * (1 + GameCanvas.clubIndex)) / 15;
            // Difficulty scales how much a missed accuracy meter bends the shot
            if(GolfGameLogic.isOnGreen(GameCanvas.ballPosition) && GameCanvas.shotType == 1)
            {
                // A shot of type 1 on the green gets a quarter of the error at difficulty 0 and
                // 1.5 times at difficulty 2; elsewhere difficulty 1 gives 1.5 times and difficulty
                // 2 twice.
                if(GameCanvas.difficulty == 0)
                    hook = hook >> 2;
                else
                if(GameCanvas.difficulty == 2)
                    hook = hook * 3 / 2;
            } else
            if(GameCanvas.difficulty == 1)
            {
                hook = hook * 3 >> 1;
            } else
            if(GameCanvas.difficulty == 2)
            {
                hook = hook << 1;
            }
            // Skill cuts the error by skill / 9, so skill 9 cancels it: -4 with skill 3 gives -4 -
            // (-12 / 9) = -4 + 1 = -3.
            int adjusted = hook - hook * GolfGameLogic.getPlayerSkill(GameCanvas.currentPlayer) / 9;
            // adjusted / 4 is turned from degrees into 4096 steps, as 2048 steps make 180 degrees:
            // -12 gives -3 * 2048 / 180 = -34.
            int angleOffset = (adjusted >> 2) * 2048 / 180;
            // For clubs from 13 up, power beyond a target earns powerBonus: at least 18 over gives
            // 2 and at least 9 over gives 1.
            if(GameCanvas.clubIndex >= 13)
            {
                int target = GameCanvas.idealPower >> 16;
                int actual = GameCanvas.powerMeter >> 16;
                // If the aim point is more than 2 from the hole, the target comes from half the
                // distance to the hole plus 65536, compared against the computed speed.
                if(GameScreen.distanceBetween(GameCanvas.aimTarget, GameCanvas.holePosition) > 2)
                {
                    target = GolfGameLogic.powerToSpeed(((int)GolfGameLogic.getDistance(GameCanvas.ballFlightPosition, GameCanvas.holePosition) >> 1) + 65536, true);
                    actual = speed;
                }
                GameCanvas.powerBonus = 0;
                if(actual >= target + 18)
                {
                    GameCanvas.powerBonus = 2;
                } else
                if(actual >= target + 9)
                {
                    GameCanvas.powerBonus = 1;
                    if((speed *= 1) > 100)
                        speed = 100;
                }
            }
            // shotAngle keeps the aimed angle while the simulation uses the angle with the error
            // subtracted.
            GameCanvas.shotAngle = GameCanvas.aimAngle;
            GameCanvas.shotResult = GolfGameLogic.simulateShot(GameCanvas.shotType, GameCanvas.clubIndex, speed, GameCanvas.ballFlightPosition, GameCanvas.aimAngle - angleOffset, true, GameCanvas.spinControl, false, true, true, false);
        }
        // Spin is cleared after every shot so state 4 starts the next flight from zero.
        GameCanvas.spinSide = 0;
        GameCanvas.spinBack = 0;
    }

    public static void updateGame()
    {
        // State 16 skips the game logic update.
        if(GameCanvas.dynWidth != 16)
            GolfGameLogic.update();
        // A confirm press during a computer player's turn, bits 0x4020, starts skipping;
        // skipHandled makes it happen once, and states 0 and 9 do not call skipShot.
        if(GolfGameLogic.isComputerPlayer(GameCanvas.currentPlayer) && ((GameCanvas.keyStates[2] & 0x4020) != 0 || GameCanvas.skipRequested) && !GameCanvas.skipHandled)
        {
            GameCanvas.skipRequested = true;
            GameCanvas.skipHandled = true;
            GameCanvas.hudDirty = true;
            if(GameCanvas.dynWidth != 9 && GameCanvas.dynWidth != 0)
                GameScreen.skipShot();
        }
        // dynWidth is the turn state; the early returns below also skip GameScreen.update at the
        // end of this method.
        switch(GameCanvas.dynWidth)
        {
            case 0:
                GameCanvas.swingStarted = false;
                GameCanvas.swingLocked = false;
                if(!GameCanvas.waitingForInput)
                    GameScreen.handleAimInput();
                break;
            case 1:
                GolfGameLogic.updateSwing();
                break;
            case 2:
                // The swing is judged once the animation reaches its third frame.
                if(GameCanvas.entityTimer[GameCanvas.currentPlayer] >= 3)
                {
                    // A meter inside -9..8, both ends excluded, lets the ball fly in state 4;
                    // otherwise the shot is a miss.
                    if(GameCanvas.accuracyMeter > -9 && GameCanvas.accuracyMeter < 8)
                    {
                        GameCanvas.playSound(GameCanvas.clubIndex >= 13 ? 6 : 4);
                        GameCanvas.dynWidth = 4;
                        GameCanvas.hudDirty = true;
                        break;
                    }
                    // On a miss, setKeyState(5) clears pending presses, result -1 is stored and
                    // state 6 counts the stroke.
                    setKeyState(5);
                    GameScreen.showPopup(getString(219), null, 0, 20);
                    GameCanvas.dynWidth = 6;
                    GameCanvas.shotResult = -1;
                    GolfGameLogic.triggerReaction(20, GameCanvas.holeTimer - 2, true);
                    GameCanvas.playSound(-2);
                    return;
                }
                break;
            case 3:
                // State 3 counts down, but ends at once when nothing waits for input or confirm is
                // pressed.
                GameCanvas.waitTimer--;
                if(!GameCanvas.waitingForInput || (GameCanvas.keyStates[2] & 0x4020) != 0)
                    GameCanvas.waitTimer = -1;
                if(GameCanvas.waitTimer < 0)
                    GameCanvas.dynWidth = 8;
                break;
            case 4:
                // While spin control is on, each frame a held key moves spinSide within -3..3 and
                // spinBack within -2..2 by one.
                if(GameCanvas.spinControl)
                {
                    if((GameCanvas.keyStates[1] & 0x404) != 0)
                    {
                        if(GameCanvas.spinSide < 3)
                            GameCanvas.spinSide++;
                    } else
                    if((GameCanvas.keyStates[1] & 0x900) != 0 && GameCanvas.spinSide > -3)
                    {
                        GameCanvas.spinSide--;
                    }
                    if((GameCanvas.keyStates[1] & 0x1010) != 0)
                    {
                        if(GameCanvas.spinBack > -2)
                            GameCanvas.spinBack--;
                    } else
                    if((GameCanvas.keyStates[1] & 0x2040) != 0 && GameCanvas.spinBack < 2)
                    {
                        GameCanvas.spinBack++;
                    }
                }
                updateBallFlight();
                break;
            case 5:
                GameCanvas.waitTimer--;
                if(GameCanvas.waitTimer < 0)
                {
                    GameCanvas.waitTimer = 0;
                    GameCanvas.ballFlightPosition[2] = GameScreen.getGroundHeight(GameCanvas.ballFlightPosition);
                    // Only results 1 and 2 for a player who is not being skipped go through
                    // finishTurn; anything else moves straight to state 8.
                    if(GameCanvas.shotResult != 2 && GameCanvas.shotResult != 1 || !GolfGameLogic.isHumanPlayer(GameCanvas.currentPlayer) && GameCanvas.skipRequested)
                    {
                        GameCanvas.dynWidth = 8;
                        break;
                    }
                    finishTurn();
                }
                break;
            case 6:
                // A miss still counts a stroke, and 9 over par ends the hole in state 13.
                GameCanvas.strokes++;
                GameCanvas.shotCount++;
                if(GameCanvas.strokes - getPar(GameCanvas.holeNumber - 1) >= 9 && !GameCanvas.unlimitedStrokes)
                {
                    GameCanvas.dynWidth = 13;
                    GameCanvas.waitTimer = -1;
                    return;
                }
                GameCanvas.dynWidth = 8;
                break;
            case 7:
                // State 7 moves to nextHole unless the current hole is the last one.
                if(GameCanvas.holeNumber != GameCanvas.lastHole)
                {
                    // Clearing the top four bits resets each player's holed mark from result 3.
                    for(int i = 0; i < 2; i++)
                        GameCanvas.playerFlags[i] &= 0xfffffff;
                    GameCanvas.holeNumber = GameCanvas.nextHole;
                    if(GameCanvas.gameType == 5 && !GameCanvas.replayMode)
                        GameCanvas.savedHole = GameCanvas.holeNumber;
                    // scoringType 2 marks played holes in a bitmask: hole 3 sets bit 8.
                    if(GameCanvas.scoringType == 2)
                        GameCanvas.playedHoles |= 1 << GameCanvas.holeNumber;
                    GameCanvas.holeTimer = 0;
                    // Phase 4 shows the loading screen for the next hole.
                    setPhase(4);
                    return;
                }
                break;
            case 9:
            {
                // Replay waits while a popup needs input.
                if(GameCanvas.waitingForInput)
                    break;
                // Each replay row holds nine values: shot type, club, speed, start x, y, z and
                // target x, y, z; replayIndex advances one row per shot.
                int shot[] = GameCanvas.replayShots[GameCanvas.replayIndex++];
                GameCanvas.replayShotParams[2] = shot[0];
                GameCanvas.replayShotParams[1] = shot[1];
                GameCanvas.replayShotParams[3] = shot[2];
                GameCanvas.ballFlightPosition[0] = shot[3];
                GameCanvas.ballFlightPosition[1] = shot[4];
                GameCanvas.ballFlightPosition[2] = shot[5];
                GameCanvas.replayTarget[0] = shot[6];
                GameCanvas.replayTarget[1] = shot[7];
                GameCanvas.replayTarget[2] = shot[8];
                GameCanvas.shotAngle = angleTo(GameCanvas.replayTarget[0] - GameCanvas.ballFlightPosition[0], GameCanvas.replayTarget[1] - GameCanvas.ballFlightPosition[1]);
                // The replayed shot is simulated with the stored parameters and the angle from
                // start to target.
                GameCanvas.shotResult = GolfGameLogic.simulateShot(GameCanvas.replayShotParams[2], GameCanvas.replayShotParams[1], GameCanvas.replayShotParams[3], GameCanvas.ballFlightPosition, GameCanvas.shotAngle, false, false, false, false, true, false);
                GameCanvas.strokes++;
                GameCanvas.shotCount++;
                // Results 1 and 2 add two more strokes, and shotCount is set to 2.
                if(GameCanvas.shotResult == 2 || GameCanvas.shotResult == 1)
                {
                    GameCanvas.strokes += 2;
                    GameCanvas.shotCount = 2;
                }
                if(GameCanvas.skipRequested)
                {
                    GameScreen.skipShot();
                    return;
                }
                GameCanvas.copyVector(GameCanvas.aimTarget, GameCanvas.replayTarget);
                // With the target copied in, state 2 plays the swing as for a live shot.
                GameCanvas.dynWidth = 2;
                prepareShot();
                GameCanvas.showAimGuide = false;
                GameCanvas.hudDirty = true;
                break;
            }
            case 10:
                // State 10 waits for a confirm press while input is awaited.
                if((GameCanvas.keyStates[2] & 0x4020) == 0 && GameCanvas.waitingForInput)
                    break;
                GameCanvas.waitTimer = -1;
                GameCanvas.strokes++;
                GameCanvas.shotCount++;
                // The last path point is moved onto the hole and flightStep to the end, so the
                // updateBallFlight call below handles result 3 in this same frame.
                GameCanvas.copyVector(GameCanvas.flightPath[GameCanvas.flightLength - 1], GameCanvas.holePosition);
                GameCanvas.shotResult = 3;
                GameCanvas.shotDistance = 0;
                GameCanvas.flightStep = GameCanvas.flightLength;
                GameCanvas.playSound(3);
                GameCanvas.dynWidth = 4;
                updateBallFlight();
                // The holed mark is set here too, and the player's state is saved for the turn
                // switch.
                GameCanvas.playerFlags[GameCanvas.currentPlayer] |= 0xf0000000;
                GolfGameLogic.triggerReaction(0, 2, true);
                savePlayerState(GameCanvas.currentPlayer);
                break;
            case 11:
            {
                // waitTimer -1 marks the first frame of state 11, so the popups are built only
                // once.
                if(GameCanvas.waitTimer == -1)
                {
                    String popupText = "";
                    boolean showMessage = false;
                    int sound = -2;
                    boolean firstHint = false;
                    // The first-time hint needs this player's bit clear in hintShownMask, a start
                    // off the green, terrain type 2 at the landing spot and strokes below par - 1.
                    if((GameCanvas.hintShownMask & 1 << GameCanvas.currentPlayer) == 0 && !GolfGameLogic.isOnGreen(GameCanvas.ballPosition)
                            && GolfGameLogic.getTerrainType(GameCanvas.ballFlightPosition) == 2 && GameCanvas.strokes < getPar(GameCanvas.holeNumber - 1) - 1)
                    {
                        firstHint = true;
                        if(GameCanvas.shotResult != 3)
                        {
                            showMessage = true;
                            popupText = popupText + getString(206);
                            sound = 5;
                        }
                    }
                    boolean nearHole = false;
                    if(GolfGameLogic.getTerrainType(GameCanvas.ballFlightPosition) == 1)
                        sound = 5;
                    // A human shot from off the green that stops on the green within 6 of the
                    // hole, and not holed, adds string 205.
                    if(GolfGameLogic.isHumanPlayer(GameCanvas.currentPlayer) && !GolfGameLogic.isOnGreen(GameCanvas.ballPosition)
                            && GolfGameLogic.isOnGreen(GameCanvas.ballFlightPosition) && GameScreen.distanceBetween(GameCanvas.ballFlightPosition, GameCanvas.holePosition) < 6
                            && GolfGameLogic.isOnGreen(GameCanvas.ballFlightPosition) && GameCanvas.shotResult != 3)
                    {
                        if(showMessage)
                            popupText = popupText + "\n";
                        popupText = popupText + getString(205);
                        showMessage = true;
                        nearHole = true;
                        sound = 5;
                    }
                    // A first-hint shot with ideal power and zero accuracy puts string 217 in
                    // front; otherwise a terrain 2 landing not near the hole puts string 207 in
                    // front and makes the popup show.
                    if(GolfGameLogic.isHumanPlayer(GameCanvas.currentPlayer))
                    {
                        if(firstHint && GameCanvas.powerMeter == GameCanvas.idealPower && GameCanvas.accuracyMeter == 0)
                        {
                            popupText = getString(217) + "\n" + popupText;
                            sound = 5;
                        } else
                        if(GolfGameLogic.getTerrainType(GameCanvas.ballFlightPosition) == 2 && !GolfGameLogic.isOnGreen(GameCanvas.ballPosition) && !nearHole && GameCanvas.shotResult != 3)
                        {
                            popupText = popupText.length() == 0 ? getString(207) : getString(207) + "\n" + popupText;
                            showMessage = true;
                            sound = -2;
                        }
                    }
                    if(showMessage)
                    {
                        // While input is awaited, the popup waits; waitTimer is still -1, so this
                        // block runs again next frame.
                        if(GameCanvas.waitingForInput)
                            return;
                        GameCanvas.playSound(sound);
                        GameScreen.showPopup(popupText, null, 0, 20);
                    }
                    // The player's bit is set so the first-time hint is not offered again.
                    if(firstHint)
                        GameCanvas.hintShownMask |= 1 << GameCanvas.currentPlayer;
                }
                // The stroke limit is checked on every frame of this state.
                if(GameCanvas.strokes - getPar(GameCanvas.holeNumber - 1) >= 9 && !GameCanvas.unlimitedStrokes)
                {
                    GameCanvas.dynWidth = 13;
                    GameCanvas.waitTimer = -1;
                    return;
                }
                // A confirm press clears the wait and drops the timer to 0, ending the state this
                // frame.
                GameCanvas.waitTimer--;
                if((GameCanvas.keyStates[2] & 0x4020) != 0)
                {
                    GameCanvas.waitingForInput = false;
                    GameCanvas.waitTimer = 0;
                }
                if(GameCanvas.waitTimer <= 0 && !GameCanvas.waitingForInput)
                {
                    GameCanvas.waitTimer = -1;
                    // A computer player being skipped goes to state 8; otherwise state 12 shows
                    // any new record.
                    if(!GolfGameLogic.isHumanPlayer(GameCanvas.currentPlayer) && GameCanvas.skipRequested)
                    {
                        GameCanvas.dynWidth = 8;
                        break;
                    }
                    GameCanvas.dynWidth = 12;
                }
                break;
            }
            case 12:
                // The record popup is shown once, on the first frame, and gives 25 frames before
                // moving on.
                if(GameCanvas.waitTimer == -1 && GameCanvas.newRecord)
                {
                    GameScreen.showPopup(getString(214) + "\n" + GameCanvas.bestDistance + " " + getString(1), getString(213), 65536, 20);
                    GameCanvas.waitTimer = 25;
                    GameCanvas.playSound(-2);
                    GameCanvas.newRecord = false;
                }
                GameCanvas.waitTimer--;
                if((GameCanvas.keyStates[2] & 0x4020) != 0)
                {
                    GameCanvas.waitingForInput = false;
                    GameCanvas.waitTimer = -1;
                }
                // After the wait, a holed ball goes to scoring in state 13 and anything else to
                // finishTurn.
                if(GameCanvas.waitTimer < 0)
                {
                    if(GameCanvas.shotResult == 3)
                    {
                        GameCanvas.dynWidth = 13;
                        GameCanvas.waitTimer = -1;
                        return;
                    }
                    finishTurn();
                }
                break;
            case 13:
                // Scoring runs on the first frame, while waitTimer is below 0.
                if(GameCanvas.waitTimer < 0)
                {
                    int overPar = GameCanvas.strokes - getPar(GameCanvas.holeNumber - 1);
                    String popupText = "";
                    int messageId = 0;
                    int sound = -1;
                    // One stroke takes message 195 and plays its sound directly; sound stays -1,
                    // so the later playSound call is skipped.
                    if(GameCanvas.strokes == 1)
                    {
                        messageId = 195;
                        GameCanvas.playSound(-2);
                    } else
                    {
                        // Scores from 3 under to 3 over map to messages 196 to 202 in order.
                        switch(overPar)
                        {
                            case -3:
                                messageId = 196;
                                sound = -2;
                                break;
                            case -2:
                                messageId = 197;
                                sound = -2;
                                break;
                            case -1:
                                messageId = 198;
                                sound = -2;
                                break;
                            case 0:
                                messageId = 199;
                                sound = -2;
                                break;
                            case 1:
                                messageId = 200;
                                sound = -2;
                                break;
                            case 2:
                                messageId = 201;
                                sound = -2;
                                break;
                            case 3:
                                messageId = 202;
                                sound = -2;
                                break;
                            default:
                                // More than 3 over ends the round: state 15 shows results and
                                // nextScreen becomes 7; with unlimitedStrokes the count over par
                                // is shown, otherwise string 49.
                                if(overPar > 0)
                                {
                                    popupText = GameCanvas.unlimitedStrokes ? overPar + getString(203) : getString(49);
                                    GameCanvas.roundFinished = true;
                                    sound = -2;
                                    GameCanvas.waitTimer = -1;
                                    GameScreen.finishRound(false, GameCanvas.holeNumber);
                                    GameCanvas.nextScreen = 7;
                                    GameCanvas.dynWidth = 15;
                                    break;
                                }
                                // More than 3 under shows the count under par followed by string
                                // 204.
                                popupText = (0 - overPar) + getString(204);
                                sound = -2;
                                break;
                        }
                    }
                    if(sound >= 0)
                        GameCanvas.playSound(sound);
                    // A message id, when set, replaces any text built above.
                    if(messageId != 0)
                        popupText = getString(messageId);
                    GameScreen.showPopup(popupText, null, 131072, 20);
                    GameCanvas.waitTimer = 15;
                    // Progress is saved after every hole except in replay mode.
                    if(!GameCanvas.replayMode)
                        persistGame(true);
                }
                // The post-decrement means the 15 set above gives 16 frames before state 8, unless
                // state 15 was set above.
                if(GameCanvas.waitTimer-- <= 0)
                    GameCanvas.dynWidth = 8;
                break;
            case 15:
                GolfGameLogic.updateResults();
                break;
            case 16:
                GameScreen.updateMenu();
                break;
            case 18:
                GameScreen.handleAimInput();
                break;
            case 19:
                GameScreen.updateDialog();
                break;
            default:
                break;
        }
        // Every state that breaks, rather than returning, ends with the screen update.
        GameScreen.update();
    }

    public static int keyCodeToFlag(int keyCode)
    {
        // Each key code maps to one bit so that several keys can be tested with one mask;
        // updateGame's 0x4020 is the flag of -5 together with that of 53.
        switch (keyCode) {
            case -11:
                return 0;

            case -10:
                return 0;

            case -7:
                return 32768;

            case -6:
                return 0x10000;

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
                return 0x20000;

            case 35:
                return 524288;

            case 42:
                return 262144;

            // The digit codes 48 to 57 map to bits 0 to 9 in order.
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

            default:
                return 0;
        }
    }

    // Loads (save == false) or stores the 433-byte settings and progress record
    public static void persistGame(boolean save)
    {
        // recordStore stays null if opening fails, which the close at the end checks for.
        RecordStore recordStore = null;
        String storeName = "PG07";
        if(!save)
        {
            // Settings are reset first, so a missing, short or foreign record leaves the defaults.
            GameScreen.resetSettings();
            try
            {
                // The store is created if absent, and only its first record is used.
                recordStore = RecordStore.openRecordStore(storeName, true);
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                if(recordEnumeration.hasNextElement())
                {
                    byte record[] = recordStore.getRecord(recordEnumeration.nextRecordId());
                    // A record must start with 35 and be exactly 433 bytes; on this early return
                    // the store is closed here, because the close at the end is skipped.
                    if(record[0] != 35 || record.length != 433)
                    {
                        recordStore.closeRecordStore();
                        return;
                    }
                    GameCanvas.soundEnabled = record[3] == 1;
                    GameCanvas.difficulty = record[4];
                    GameCanvas.golferStyle = record[423];
                    GameCanvas.options[0] = record[403];
                    GameCanvas.options[1] = record[407];
                    GameCanvas.options[2] = record[411];
                    GameCanvas.holeNumber = record[415];
                    GameCanvas.options[3] = record[419];
                    GameCanvas.vibrationEnabled = record[379] == 1;
                    // settings[0] is stored with 3 added so that values down to -3 fit as
                    // non-negative bytes: -2 is stored as 1.
                    GameCanvas.settings[0] = record[383] - 3;
                    GameCanvas.settings[1] = record[427];
                    GameCanvas.gameMode = record[391];
                    GameCanvas.settings[3] = record[395];
                    GameCanvas.settings[4] = record[399];
                    GameCanvas.savedGameMode = record[391];
                    GameCanvas.leftHanded = record[431] == 1;
                    GameCanvas.showHints = record[432] == 1;
                    // Course records fill bytes 5 to 18, and the two 18-hole arrays fill 19 to 36
                    // and 37 to 54.
                    for(int i = 0; i < 14; i++)
                        GameCanvas.courseRecords[i] = record[5 + i];

                    for(int i = 0; i < 18; i++)
                    {
                        GameCanvas.holeBestScores[i] = record[19 + i];
                        GameCanvas.holeBestStrokes[i] = record[37 + i];
                    }

                    // Four-byte values sit at 59, 63, 71 and 75, low byte first, as written by
                    // setInt.
                    GameCanvas.bestDistance = readInt(record, 59);
                    GameCanvas.medalFlags = readInt(record, 63);
                    GameCanvas.completedHoles = readInt(record, 71);
                    GameCanvas.statsFlags = readInt(record, 75);
                    GameCanvas.unlockedCups = record[79];
                    GameCanvas.unlockedTier = record[80];
                    GameCanvas.bonusMode = record[81];
                    // 144 tournament scores are 8 rows of 18, stored row by row: byte 82 + 20
                    // holds row 1, column 2.
                    for(int i = 0; i < 144; i++)
                        GameCanvas.tournamentScores[i / 18][i % 18] = record[82 + i];

                    GameCanvas.roundInProgress = record[226] == 1;
                    for(int i = 0; i < 8; i++)
                        GameCanvas.tournamentPositions[i] = record[227 + i];

                    // Opponent scores fill 8 rows of 18 from byte 235 to 378.
                    for(int i = 0; i < 8; i++)
                    {
                        for(int j = 0; j < 18; j++)
                            GameCanvas.opponentScores[i][j] = record[235 + i * 18 + j];
                    }

                }
            }
            catch(RecordStoreException e)
            {
                e.printStackTrace();
            }
        } else
        {
            // A fresh array means every byte not written below is saved as 0.
            byte record[] = new byte[433];
            record[0] = 35;
            record[3] = (byte)(GameCanvas.soundEnabled ? 1 : 0);
            record[4] = (byte)GameCanvas.difficulty;
            record[423] = (byte)GameCanvas.golferStyle;
            record[403] = (byte)GameCanvas.options[0];
            record[407] = (byte)GameCanvas.options[1];
            record[411] = (byte)GameCanvas.options[2];
            record[415] = (byte)GameCanvas.savedHole;
            record[419] = (byte)GameCanvas.options[3];
            record[379] = (byte)(GameCanvas.vibrationEnabled ? 1 : 0);
            // Stored with 3 added, undone when loading.
            record[383] = (byte)(GameCanvas.settings[0] + 3);
            record[387] = (byte)GameCanvas.settings[2];
            record[391] = (byte)GameCanvas.savedGameMode;
            record[395] = (byte)GameCanvas.settings[3];
            record[399] = (byte)GameCanvas.settings[4];
            record[427] = (byte)GameCanvas.settings[1];
            record[431] = (byte)(GameCanvas.leftHanded ? 1 : 0);
            record[432] = (byte)(GameCanvas.showHints ? 1 : 0);
            for(int i = 0; i < 14; i++)
                record[5 + i] = (byte)GameCanvas.courseRecords[i];

            for(int i = 0; i < 18; i++)
            {
                record[19 + i] = GameCanvas.holeBestScores[i];
                record[37 + i] = GameCanvas.holeBestStrokes[i];
            }

            setInt(record, 59, GameCanvas.bestDistance);
            setInt(record, 63, GameCanvas.medalFlags);
            setInt(record, 71, GameCanvas.completedHoles);
            setInt(record, 75, GameCanvas.statsFlags);
            record[79] = GameCanvas.unlockedCups;
            record[80] = (byte)GameCanvas.unlockedTier;
            record[81] = (byte)GameCanvas.bonusMode;
            // The same row-by-row layout as when loading, so row r, column c goes to byte 82 + r *
            // 18 + c.
            for(int i = 0; i < 144; i++)
                record[82 + i] = GameCanvas.tournamentScores[i / 18][i % 18];

            record[226] = (byte)(GameCanvas.roundInProgress ? 1 : 0);
            for(int i = 0; i < 8; i++)
                record[227 + i] = GameCanvas.tournamentPositions[i];

            for(int i = 0; i < 8; i++)
            {
                for(int j = 0; j < 18; j++)
                    record[235 + i * 18 + j] = GameCanvas.opponentScores[i][j];
            }

            try
            {
                recordStore = RecordStore.openRecordStore(storeName, true);
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                // The first record is overwritten if one exists, otherwise one is added, so the
                // store keeps a single record.
                if(recordEnumeration.hasNextElement())
                    recordStore.setRecord(recordEnumeration.nextRecordId(), record, 0, record.length);
                else
                    recordStore.addRecord(record, 0, record.length);
            }
            catch(RecordStoreException e)
            {
                e.printStackTrace();
            }
        }
        // Closing has its own try so a close failure cannot escape, and any error from it is
        // ignored.
        try
        {
            if(recordStore != null)
                recordStore.closeRecordStore();
        }
        catch(Exception e) { }
        System.gc();
    }

    // Writes a little-endian int and returns the index after it
    private static int setInt(byte data[], int offset, int value)
    {
        // The >>> shifts and 0xff masks write each byte unsigned, low byte first: 0x01020304 is
        // stored as 04 03 02 01.
        data[offset++] = (byte)(value & 0xff);
        data[offset++] = (byte)(value >>> 8 & 0xff);
        data[offset++] = (byte)(value >>> 16 & 0xff);
        data[offset++] = (byte)(value >>> 24 & 0xff);
        return offset;
    }

    private static int readInt(byte data[], int offset)
    {
        int value = 0;
        value = data[offset++] & 0xff;
        value |= (data[offset++] & 0xff) << 8;
        value |= (data[offset++] & 0xff) << 16;
        // The last byte takes no increment since nothing follows; with a top byte of 0x80 or
        // above, the shift gives a negative int.
        value |= (data[offset] & 0xff) << 24;
        return value;
    }
}
