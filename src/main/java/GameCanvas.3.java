import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Fixed-point values below use 16.16 format; angles in the lookup tables use 4096 steps per turn.
public final class GameCanvas extends Canvas implements Runnable {
    public static Sprite mainSprite;
    public static Sprite overlaySprite;
    public static String versionProperty = "MIDlet-Version";
    public static int gameMode;
    public static boolean started = false;
    public static int frameCount;
    public static Graphics graphics;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static boolean loaded;
    public static Sprite[] sprites;
    public static long lastFrameTime;
    public static boolean running;
    public static boolean exitRequested = false;
    public static int screenWidth;
    public static int[] keyStates = new int[6];
    public static int screenHeight;
    public static byte[][] frames;
    public static byte[] tileData;
    public static short[] levelData;
    public static SoundManager smallFont;
    public static boolean fontReady = false;
    public static Random random = new Random();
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
    public static int cameraPitchOffset;
    public static boolean cameraLocked;
    public static byte[] buffer2;
    public static byte[] dataBytes;
    public static int pitchAmount = 0;
    public static int aiMode = 0;
    public static int turn = 0;
    public static int menuIndex = 0;
    public static boolean demoMode = false;
    public static boolean practiceMode = false;
    public static boolean paused = false;
    public static boolean soundPlaying = false;
    public static boolean levelLoaded = false;
    public static boolean scoreExceeded = false;
    public static int menuSelection = 0;
    public static int playMode;
    public static int aimY;
    public static int scoringMode;
    public static int currentHole;
    public static int savedHole;
    public static int lastHole;
    public static int[] playerPos = new int[3];
    public static int[] anchorPos2 = new int[3];
    public static int playedHoles;
    public static int activeSet;
    public static byte ballHeight;
    public static int animStep;
    public static int animTick;
    public static int mapOffset;
    public static int[] targetPos2;
    public static int aimSpin;
    public static int aimTilt;
    public static boolean hudVisible;
    public static int playerCount;
    public static boolean inDialog;
    public static int nextHole;
    public static short[] pathData;
    public static int state;
    public static int resultState;
    public static int[] playerFlags = new int[2];
    public static int[][] markerPos = new int[2][3];
    public static byte[] powerupFlags = new byte[2];
    public static short[][] shapeTables = new short[7][];
    public static byte hintShown;
    public static int bonusPoints;
    public static boolean bonusPending;
    public static int aimAngle2;
    public static byte cooldown;
    public static int[][] shotHistory = new int[1000][];
    public static int shotCount;
    public static int replayShot;
    public static int phase;
    public static int replayStep;
    public static int scrollY;
    public static int ballScreenX2;
    public static int ballScreenX;
    public static int aimAngle;
    public static int consecutive;
    public static int holeTimer;
    public static int angle;
    public static boolean boardChanged;
    public static boolean active;
    public static int[] targetPos;
    public static int[] gridValues;
    public static int[] gridEnds;
    public static boolean autoPlay;
    public static boolean autoPlayLock;
    public static int[][] demoMoves;
    public static int cacheTail;
    public static boolean bannerActive;
    public static boolean saveValid;
    private static boolean fireHeld;
    private static boolean animating;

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
            // nonzero turn with activeSet 0 and aiMode 3 gives 10. Every other index passes
            // through.
            GameCanvas.sprites[(GameCanvas.turn != 0) ? ((GameCanvas.activeSet == 0) ? ((GameCanvas.aiMode == 3) ? ((GameCanvas.moveHistory[n] == 11) ? (GameCanvas.moveHistory[n] - 1) : GameCanvas.moveHistory[n]) : ((GameCanvas.moveHistory[n] == 10) ? (GameCanvas.moveHistory[n] + 1) : GameCanvas.moveHistory[n])) : ((GameCanvas.turn == 1) ? ((GameCanvas.moveHistory[n] == 10) ? (GameCanvas.moveHistory[n] + 1) : GameCanvas.moveHistory[n]) : ((GameCanvas.moveHistory[n] == 11) ? (GameCanvas.moveHistory[n] - 1) : GameCanvas.moveHistory[n]))) : ((GameCanvas.aiMode == 2) ? ((GameCanvas.moveHistory[n] == 10) ? (GameCanvas.moveHistory[n] + 1) : GameCanvas.moveHistory[n]) : ((GameCanvas.moveHistory[n] == 11) ? (GameCanvas.moveHistory[n] - 1) : GameCanvas.moveHistory[n]))].drawFrame(GameCanvas.graphics, GameCanvas.frameDelay2[n] + GameCanvas.frameTimer[n], n2, n3);
        }
        if (GameCanvas.gameMode != 6) {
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
        if (!isSlotFinished(0 + GameCanvas.activeSet)) {
            return;
        }
        final int phaseDelay;
        if ((phaseDelay = getPhaseDelay(GameCanvas.angle)) != GameCanvas.frameDelay2[0 + GameCanvas.activeSet]) {
            updateSlot(0 + GameCanvas.activeSet, phaseDelay, 6);
            // Setting frameTimer to the frame count leaves the slot finished. The new facing is
            // recorded in frameDelay2 without playing the six frames.
            GameCanvas.frameTimer[0 + GameCanvas.activeSet] = 6;
        }
    }

    private static void resetLeadSlot() {
        computeCameraOffset();
        final int phaseDelay = getPhaseDelay(GameCanvas.aimAngle2);
        // Forcing the slot into its finished state makes updateSlot restart it even when the
        // facing is unchanged.
        GameCanvas.frameTimer[0 + GameCanvas.activeSet] = GameCanvas.cellFlags[0 + GameCanvas.activeSet];
        updateSlot(0 + GameCanvas.activeSet, phaseDelay, 6);
        // The first frame is then held for 7 ticks instead of the slot's usual tick count.
        GameCanvas.objY[0 + GameCanvas.activeSet] = 7;
    }

    private static void computeCameraOffset() {
        final boolean blocked;
        beginMove(blocked = isBlocked(GameCanvas.playerPos));
        final int[] array = new int[3];
        copyVector(array, GameCanvas.playerPos);
        int n = 0;
        if (!blocked) {
            // 3145728 is 48.0 in 16.16. When not blocked, the copy moves 48 units along the second
            // axis toward the target's side before centring. cameraPitchOffset holds the opposite
            // shift.
            n = ((GameCanvas.playerPos[1] > GameCanvas.targetPos[1]) ? -1 : 1) * 3145728;
            final int[] array2 = array;
            final int n2 = 1;
            array2[n2] += n;
        }
        centerOnTarget(array);
        GameCanvas.cameraPitchOffset = -n;
        GameCanvas.cameraLocked = !GameCanvas.inDialog;
    }

    private static byte lookupTileByte(final int n) {
        if (GameCanvas.aimY == 2) {
            return GameCanvas.buffer2[GameCanvas.dataBytes[n]];
        }
        // aimY selects a row of 18 bytes, and aimY 2 goes through dataBytes instead. Callers pass
        // currentHole - 1, so holes count from 1.
        return GameCanvas.buffer2[GameCanvas.aimY * 18 + n];
    }

    private static void saveBallPos(final int n) {
        copyVector(GameCanvas.markerPos[n], GameCanvas.playerPos);
        // ballHeight is a byte, stored per side in powerupFlags.
        GameCanvas.powerupFlags[n] = GameCanvas.ballHeight;
    }

    private static void restoreBallPos(final int n) {
        copyVector(GameCanvas.playerPos, GameCanvas.markerPos[n]);
        // Height is recomputed from the terrain rather than taken from the stored position.
        // anchorPos2 is then synced to the restored position.
        GameCanvas.playerPos[2] = heightAt(GameCanvas.playerPos);
        copyVector(GameCanvas.anchorPos2, GameCanvas.playerPos);
        GameCanvas.ballHeight = GameCanvas.powerupFlags[n];
    }

    private static boolean isLocked() {
        return false;
    }

    private static void updateGameState() {
        if (GameCanvas.state != 16) {
            updateGame();
        }
        // autoPlayLock latches on the first trigger, so this block runs once even though autoPlay
        // stays true afterwards. planPath is skipped in states 0 and 9.
        if (isActiveState(GameCanvas.activeSet) && ((GameCanvas.keyStates[2] & 0x4020) != 0x0 || GameCanvas.autoPlay) && !GameCanvas.autoPlayLock) {
            GameCanvas.autoPlay = true;
            GameCanvas.autoPlayLock = true;
            GameCanvas.boardChanged = true;
            if (GameCanvas.state != 9 && GameCanvas.state != 0) {
                planPath();
            }
        }
        switch (GameCanvas.state) {
            case 0: {
                GameCanvas.fireHeld = false;
                GameCanvas.animating = false;
                if (!GameCanvas.bannerActive) {
                    handleInput2();
                }
                break;
            }
            case 1: {
                handleInput();
                break;
            }
            case 2: {
                if (GameCanvas.frameTimer[0 + GameCanvas.activeSet] >= 3) {
                    // The accepted range is -8..7. The values -9 and 8, which updateAiming clamps
                    // to, take the message branch.
                    if (GameCanvas.aimAngle > -9 && GameCanvas.aimAngle < 8) {
                        requestSound(GameCanvas.animStep >= 13 ? 6 : 4);
                        GameCanvas.state = 4;
                        GameCanvas.boardChanged = true;
                        break;
                    }
                    setDisplayMode(5);
                    showMessage(getText(221), null, 0, 20);
                    GameCanvas.state = 6;
                    GameCanvas.phase = -1;
                    triggerEffect(20, GameCanvas.holeTimer - 2, true);
                    requestSound(-2);
                    return;
                }
                break;
            }
            case 3: {
                // The countdown ends at once when no banner is up or the key is pressed.
                --GameCanvas.mapOffset;
                if (!GameCanvas.bannerActive || (GameCanvas.keyStates[2] & 0x4020) != 0x0) {
                    GameCanvas.mapOffset = -1;
                }
                if (GameCanvas.mapOffset < 0) {
                    GameCanvas.state = 8;
                    break;
                }
                break;
            }
            case 4: {
                if (GameCanvas.hudVisible) {
                    if ((GameCanvas.keyStates[1] & 0x404) != 0x0) {
                        // aimSpin stays within -3..3 and aimTilt within -2..2, and both change
                        // only while hudVisible is set.
                        if (GameCanvas.aimSpin < 3) {
                            ++GameCanvas.aimSpin;
                        }
                    } else if ((GameCanvas.keyStates[1] & 0x900) != 0x0 && GameCanvas.aimSpin > -3) {
                        --GameCanvas.aimSpin;
                    }
                    if ((GameCanvas.keyStates[1] & 0x1010) != 0x0) {
                        if (GameCanvas.aimTilt > -2) {
                            --GameCanvas.aimTilt;
                        }
                    } else if ((GameCanvas.keyStates[1] & 0x2040) != 0x0 && GameCanvas.aimTilt < 2) {
                        ++GameCanvas.aimTilt;
                    }
                }
                refreshShotPreview();
                break;
            }
            case 5: {
                --GameCanvas.mapOffset;
                if (GameCanvas.mapOffset < 0) {
                    GameCanvas.mapOffset = 0;
                    GameCanvas.anchorPos2[2] = heightAt(GameCanvas.anchorPos2);
                    // Results 1 and 2 go to advanceTurn. A non-empty slot under autoplay goes to
                    // state 8 instead, like every other result.
                    if ((GameCanvas.phase != 2 && GameCanvas.phase != 1) || (!isEmptySlot(GameCanvas.activeSet) && GameCanvas.autoPlay)) {
                        GameCanvas.state = 8;
                        break;
                    }
                    advanceTurn();
                }
                break;
            }
            case 6: {
                ++GameCanvas.ballHeight;
                GameCanvas.consecutive++;
                // Nine or more over the byte from lookupTileByte ends the hole through state 13,
                // except in practice mode. For example, a table value of 4 and a ballHeight of 13
                // give 9.
                if (GameCanvas.ballHeight - lookupTileByte(GameCanvas.currentHole - 1) >= 9 && !GameCanvas.practiceMode) {
                    GameCanvas.state = 13;
                    GameCanvas.mapOffset = -1;
                    return;
                }
                GameCanvas.state = 8;
                break;
            }
            case 7: {
                if (GameCanvas.currentHole != GameCanvas.lastHole) {
                    for (int i = 0; i < 2; i++) {
                        // This clears the top four bits that state 10 sets with 0xf0000000 and
                        // keeps the low 28 bits of each player's flags.
                        GameCanvas.playerFlags[i] &= 0xfffffff;
                    }
                    GameCanvas.currentHole = GameCanvas.nextHole;
                    if (GameCanvas.playMode == 5 && !GameCanvas.saveValid) {
                        GameCanvas.savedHole = GameCanvas.currentHole;
                    }
                    if (GameCanvas.scoringMode == 2) {
                        // The mask is an int, so currentHole must stay below 32 for the bit to
                        // land.
                        GameCanvas.playedHoles |= 1 << GameCanvas.currentHole;
                    }
                    GameCanvas.holeTimer = 0;
                    setState(4);
                    return;
                }
                break;
            }
            case 9: {
                if (GameCanvas.bannerActive) {
                    break;
                }
                // Each demo entry holds nine ints in this order: three grid values, the anchor
                // position, then the end position. cacheTail has no bounds check, so demoMoves
                // needs an entry for every entry into this state.
                final int[] array = GameCanvas.demoMoves[GameCanvas.cacheTail++];
                GameCanvas.gridValues[2] = array[0];
                GameCanvas.gridValues[1] = array[1];
                GameCanvas.gridValues[3] = array[2];
                GameCanvas.anchorPos2[0] = array[3];
                GameCanvas.anchorPos2[1] = array[4];
                GameCanvas.anchorPos2[2] = array[5];
                GameCanvas.gridEnds[0] = array[6];
                GameCanvas.gridEnds[1] = array[7];
                GameCanvas.gridEnds[2] = array[8];
                GameCanvas.aimAngle2 = headingAngle(GameCanvas.gridEnds[0] - GameCanvas.anchorPos2[0], GameCanvas.gridEnds[1] - GameCanvas.anchorPos2[1]);
                GameCanvas.phase = simulateStep(GameCanvas.gridValues[2], GameCanvas.gridValues[1], GameCanvas.gridValues[3], GameCanvas.anchorPos2, GameCanvas.aimAngle2, false, false, false, false, true, false);
                ++GameCanvas.ballHeight;
                GameCanvas.consecutive++;
                // Results 1 and 2 add two more to ballHeight, three in all for this move, and set
                // consecutive to 2.
                if (GameCanvas.phase == 2 || GameCanvas.phase == 1) {
                    GameCanvas.ballHeight += 2;
                    GameCanvas.consecutive = 2;
                }
                if (GameCanvas.autoPlay) {
                    planPath();
                    return;
                }
                copyVector(GameCanvas.targetPos, GameCanvas.gridEnds);
                GameCanvas.state = 2;
                resetLeadSlot();
                GameCanvas.active = false;
                GameCanvas.boardChanged = true;
                break;
            }
            case 10: {
                if ((GameCanvas.keyStates[2] & 0x4020) == 0x0 && GameCanvas.bannerActive) {
                    break;
                }
                GameCanvas.mapOffset = -1;
                ++GameCanvas.ballHeight;
                GameCanvas.consecutive++;
                // shotCount must be at least 1 here.
                copyVector(GameCanvas.shotHistory[GameCanvas.shotCount - 1], GameCanvas.targetPos2);
                GameCanvas.phase = 3;
                GameCanvas.replayStep = 0;
                GameCanvas.replayShot = GameCanvas.shotCount;
                requestSound(3);
                GameCanvas.state = 4;
                refreshShotPreview();
                GameCanvas.playerFlags[GameCanvas.activeSet] |= 0xf0000000;
                triggerEffect(0, 2, true);
                saveBallPos(GameCanvas.activeSet);
                break;
            }
            case 11: {
                // mapOffset -1 marks the first tick of this state, so the message is built once.
                // If a banner is already up, the early return leaves mapOffset at -1 and the
                // hintShown bit unset. The same message is then retried next tick.
                if (GameCanvas.mapOffset == -1) {
                    String message = "";
                    boolean showHint = false;
                    int sound = -2;
                    boolean hintEligible = false;
                    // hintShown keeps one bit per activeSet, so each side gets this hint at most
                    // once.
                    if ((GameCanvas.hintShown & 1 << GameCanvas.activeSet) == 0 && !isBlocked(GameCanvas.playerPos) && terrainAt(GameCanvas.anchorPos2) == 2 && GameCanvas.ballHeight < lookupTileByte(GameCanvas.currentHole - 1) - 1) {
                        hintEligible = true;
                        if (GameCanvas.phase != 3) {
                            showHint = true;
                            message = message + getText(208);
                            sound = 5;
                        }
                    }
                    boolean nearTarget = false;
                    if (terrainAt(GameCanvas.anchorPos2) == 1) {
                        sound = 5;
                    }
                    if (isEmptySlot(GameCanvas.activeSet) && !isBlocked(GameCanvas.playerPos) && isBlocked(GameCanvas.anchorPos2) && distanceBetween(GameCanvas.anchorPos2, GameCanvas.targetPos2) < 6 && isBlocked(GameCanvas.anchorPos2) && GameCanvas.phase != 3) {
                        if (showHint) {
                            message = message + "\n";
                        }
                        message = message + getText(207);
                        showHint = true;
                        nearTarget = true;
                        sound = 5;
                    }
                    if (isEmptySlot(GameCanvas.activeSet)) {
                        if (hintEligible && GameCanvas.ballScreenX == GameCanvas.ballScreenX2 && GameCanvas.aimAngle == 0) {
                            message = getText(219) + "\n" + message;
                            sound = 5;
                        } else if (terrainAt(GameCanvas.anchorPos2) == 2 && !isBlocked(GameCanvas.playerPos) && !nearTarget && GameCanvas.phase != 3) {
                            message = message.length() == 0 ? getText(209) : getText(209) + "\n" + message;
                            showHint = true;
                            sound = -2;
                        }
                    }
                    if (showHint) {
                        if (GameCanvas.bannerActive) {
                            return;
                        }
                        requestSound(sound);
                        showMessage(message, null, 0, 20);
                    }
                    if (hintEligible) {
                        GameCanvas.hintShown |= 1 << GameCanvas.activeSet;
                    }
                }
                if (GameCanvas.ballHeight - lookupTileByte(GameCanvas.currentHole - 1) >= 9 && !GameCanvas.practiceMode) {
                    GameCanvas.state = 13;
                    GameCanvas.mapOffset = -1;
                    return;
                }
                --GameCanvas.mapOffset;
                if ((GameCanvas.keyStates[2] & 0x4020) != 0x0) {
                    GameCanvas.bannerActive = false;
                    GameCanvas.mapOffset = 0;
                }
                if (GameCanvas.mapOffset <= 0 && !GameCanvas.bannerActive) {
                    GameCanvas.mapOffset = -1;
                    if (!isEmptySlot(GameCanvas.activeSet) && GameCanvas.autoPlay) {
                        GameCanvas.state = 8;
                        break;
                    }
                    GameCanvas.state = 12;
                }
                break;
            }
            case 12: {
                // The bonus banner shows once per pending flag and holds for 25 ticks unless a key
                // press cuts it short.
                if (GameCanvas.mapOffset == -1 && GameCanvas.bonusPending) {
                    showMessage(getText(216) + "\n" + GameCanvas.bonusPoints + " " + getText(1), getText(215), 65536, 20);
                    GameCanvas.mapOffset = 25;
                    requestSound(7);
                    GameCanvas.bonusPending = false;
                }
                --GameCanvas.mapOffset;
                if ((GameCanvas.keyStates[2] & 0x4020) != 0x0) {
                    GameCanvas.bannerActive = false;
                    GameCanvas.mapOffset = -1;
                }
                if (GameCanvas.mapOffset < 0) {
                    if (GameCanvas.phase == 3) {
                        GameCanvas.state = 13;
                        GameCanvas.mapOffset = -1;
                        return;
                    }
                    advanceTurn();
                }
                break;
            }
            case 13: {
                if (GameCanvas.mapOffset < 0) {
                    // strokes relative to par
                    final int difference = GameCanvas.ballHeight - lookupTileByte(GameCanvas.currentHole - 1);
                    String message = "";
                    int textId = 0;
                    int sound = -1;
                    if (GameCanvas.ballHeight == 1) {
                        textId = 197;
                        requestSound(-2);
                    } else {
                        // Differences -3 through 3 map to texts 198 through 204 in order. A
                        // ballHeight of exactly 1 is checked first and shows 197 whatever the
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
                                    message = GameCanvas.practiceMode ? difference + getText(205) : getText(51);
                                    GameCanvas.scoreExceeded = true;
                                    sound = 7;
                                    GameCanvas.mapOffset = -1;
                                    recordResult(false, GameCanvas.currentHole);
                                    GameCanvas.resultState = 7;
                                    GameCanvas.state = 15;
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
                    GameCanvas.mapOffset = 15;
                    if (!GameCanvas.saveValid) {
                        syncSaveRecord(true);
                    }
                }
                // The post-decrement runs the banner for 16 ticks from 15 before state 8.
                if (GameCanvas.mapOffset-- <= 0) {
                    GameCanvas.state = 8;
                }
                break;
            }
            case 15: {
                updateSequence();
                break;
            }
            case 16: {
                processEvents();
                break;
            }
            case 18: {
                handleInput2();
                break;
            }
            case 19: {
                handleCursorKeys();
                break;
            }
            default: {
                break;
            }
        }
        // Cases that return instead of break skip this update for that tick.
        updateMotion();
    }

    private static void updateFrame() {
        // Nothing is drawn in state 7, and the banner is skipped in state 16.
        if (GameCanvas.state != 7) {
            drawScreen();
            if (GameCanvas.state != 16) {
                drawBanner();
            }
        }
    }

    private static void updateAiming() {
        // An out-of-range angle always resets ballScreenX, but it is clamped to 8 or -9 only when
        // blocked.
        if (GameCanvas.aimAngle < -9 || GameCanvas.aimAngle > 8) {
            if (isBlocked(GameCanvas.playerPos)) {
                GameCanvas.aimAngle = ((GameCanvas.aimAngle > 0) ? 8 : -9);
            }
            GameCanvas.ballScreenX = 0;
        }
        if (GameCanvas.animStep >= 13) {
            GameCanvas.hudVisible = false;
        }
        if (isEmptySlot(GameCanvas.activeSet)) {
            final int basePower = GameCanvas.ballScreenX * getBankTile(GameCanvas.animTick, GameCanvas.animStep) / 100;
            int shotPower = findIndexFor(basePower, true);
            // For example, aimAngle -4 and animStep 2 give 2 * (2 * 4 * 3) / 15 = 3.
            int curve = 2 * (2 * -GameCanvas.aimAngle * (1 + GameCanvas.animStep)) / 15;
            // When blocked with animTick 1, pitchAmount 0 quarters the curve and 2 makes it 1.5
            // times. Otherwise, 1 makes it 1.5 times and 2 doubles it. Other combinations keep it
            // as is.
            if (isBlocked(GameCanvas.playerPos) && GameCanvas.animTick == 1) {
                if (GameCanvas.pitchAmount == 0) {
                    curve = curve >> 2;
                } else if (GameCanvas.pitchAmount == 2) {
                    curve = curve * 3 / 2;
                }
            } else if (GameCanvas.pitchAmount == 1) {
                curve = curve * 3 >> 1;
            } else if (GameCanvas.pitchAmount == 2) {
                curve = curve << 1;
            }
            // A getMidNibble value of 9 removes the whole curve, and 0 keeps all of it.
            final int reducedCurve = curve - curve * getMidNibble(GameCanvas.activeSet) / 9;
            // A quarter of the curve converts from degrees to 4096-step units at 2048 per 180. A
            // curve of 40 becomes 10, then 113.
            final int angleOffset = (reducedCurve >> 2) * 2048 / 180;
            if (GameCanvas.animStep >= 13) {
                int limit = GameCanvas.ballScreenX2 >> 16;
                int current = GameCanvas.ballScreenX >> 16;
                if (distanceBetween(GameCanvas.targetPos, GameCanvas.targetPos2) > 2) {
                    limit = findIndexFor(((int) distanceSquared(GameCanvas.anchorPos2, GameCanvas.targetPos2) >> 1) + 65536, true);
                    current = shotPower;
                }
                GameCanvas.cooldown = 0;
                // cooldown is 2 at 18 or more over limit, 1 at 9 to 17 over, and 0 otherwise.
                if (current >= limit + 18) {
                    GameCanvas.cooldown = 2;
                } else if (current >= limit + 9) {
                    GameCanvas.cooldown = 1;
                    if ((shotPower *= 1) > 100) {
                        shotPower = 100;
                    }
                }
            }
            GameCanvas.aimAngle2 = GameCanvas.angle;
            GameCanvas.phase = simulateStep(GameCanvas.animTick, GameCanvas.animStep, shotPower, GameCanvas.anchorPos2, GameCanvas.angle - angleOffset, true, GameCanvas.hudVisible, false, true, true, false);
        }
        // Both are reset on every call, whether or not a shot was simulated.
        GameCanvas.aimSpin = 0;
        GameCanvas.aimTilt = 0;
    }
}
