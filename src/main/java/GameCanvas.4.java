import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Sprite font;
    public static Sprite smallFont;
    public static String versionKey = "MIDlet-Version";
    public static boolean initDone = false;
    public static int frameCount;
    public static int tickCount;
    public static Graphics g;
    public static boolean needsRepaint = true;
    public static boolean running;
    public static Sprite[] sprites;
    public static long lastTime;
    public static boolean loaded;
    public static int[] keyStates = new int[6];
    public static int[] levelTable;
    public static byte[][] resourceData;
    public static short[] shortTable;
    public static GameData gameData;
    public static boolean demoMode = false;
    public static byte[] saveData;
    public static boolean saveDirty;
    public static byte[] recordBuffer;
    public static int menuIndex = 0;
    public static int menuOffset = 0;
    public static boolean menuOpen = false;
    public static boolean soundEnabled = false;
    public static boolean vibrationEnabled = false;
    public static boolean meterHold = false;
    public static int currentBase;
    public static int mode;
    public static int difficulty;
    public static int courseIndex;
    public static int levelCount;
    public static int totalStrokes;
    public static int currentRound;
    public static byte[] playerScores = new byte[18];
    public static byte[] rivalScores = new byte[18];
    public static int[] player = new int[3];
    public static int[] teePos = new int[3];
    public static byte[][] scoreTable = new byte[8][18];
    public static int surfaceType;
    public static int clubType;
    public static int shotType;
    public static int[] target;
    public static boolean longShot;
    public static int screenState;
    public static int[] workVec = new int[3];
    public static int[] dirVec = new int[3];
    public static int[] bodyState = new int[3];
    public static int[][] boundsVecs = new int[2][3];
    public static short[][] powerTables = new short[2][];
    public static short[][] terrainTables = new short[7][];
    public static int[] frictionTable;
    public static int aimAngle;
    public static int[] ballVel = new int[3];
    public static int[] startVel = new int[3];
    public static int[] ballPos = new int[3];
    public static int[] groundNormal = new int[3];
    public static int[] forceVec = new int[3];
    public static int currentState;
    public static int bounceState;
    public static int stopIndex;
    public static int rimHits;
    public static byte holeMode;
    public static int[] spinVec = new int[3];
    public static int spinTicks;
    public static int[][] mHoleData = new int[1000][];
    public static int mHolesIndex;
    public static int replayStart;
    public static int resultCode;
    public static int simResult;
    public static int meterState;
    public static int accuracyPos;
    public static int powerStep;
    public static int meterSpeed;
    public static int lastPower;
    public static int ballSpeed;
    public static int accuracy;
    public static int markerRight;
    public static int markerLeft;
    public static boolean markMenuStringDirty;
    public static int meterY;
    public static boolean markBottomPanelDirty;
    public static boolean isBottomPanelActive;
    public static int strokeCount;
    public static boolean aimDone;
    public static int scrollX;
    public static int scrollY;
    public static int holeRunCount;
    public static int holeRunStart;
    public static int holeRunEnd;
    public static boolean stateChanged;
    public static boolean meterActive;
    public static int[] mTarget;
    public static Graphics panelGraphics;
    public static int[][] gridValues;
    public static int[] shotInfo;
    public static String[] texts;

    // Resolves the ball's last step against the hole rim
    private static void steerAlongPath(int[] velocity, int[] position, int[] previous) {
        int heading = headingAngle(position[0] - previous[0], position[1] - previous[1]);
        // The step is pushed 20480 along its own heading, with sine and cosine scaled by 4096. The
        // start, end and closest-point tests all use the pushed segment.
        long offsetX = 20480 * cosineLookup(heading) >> 12;
        long offsetY = -20480 * sineLookup(heading) >> 12;
        long startX = previous[0] + offsetX - target[0];
        long startY = previous[1] + offsetY - target[1];
        long relX = position[0] - target[0];
        long relY = position[1] - target[1];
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
            boolean inHole = currentState == 2;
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
                // Any nonzero holeMode disables capture before the radius tests are used.
                if (holeMode > 0) {
                    inHole = false;
                    atCenter = false;
                }
            }
            long constTerm;
            int bounce;
            if (inHole) {
                constTerm = quadC - 13953L;
                bounce = 128;
                currentState = 2;
                // stopIndex is only lowered, so the first capture fixes the path index where the
                // ball settled.
                if (stopIndex > mHolesIndex) {
                    stopIndex = mHolesIndex;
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
                if (currentState != 2) {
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
                if (currentState != 2) {
                    return;
                }
                t2 = 1024;
            }
            if (t2 < 0) {
                if (currentState != 2) {
                    return;
                }
                t2 = 0;
            }
            if (t2 > 1024) {
                return;
            }
            // Moves the ball to the later crossing, scaled back up by the 8 bits removed earlier.
            if (holeMode == 0 && currentState == 2 || rimHits < 1) {
                position[0] = (int) (previous[0] + ((x1 - x0) * t2 / 1024L << 8));
                position[1] = (int) (previous[1] + ((y1 - y0) * t2 / 1024L << 8));
            }
            if (stopped) {
                return;
            }
            rimHits++;
            // With nonzero holeMode, only the first rim contact changes direction. Later contacts
            // only count.
            if (holeMode == 0 || rimHits <= 1) {
                long dirX = target[0] - position[0];
                long dirY = target[1] - position[1];
                if (holeMode != 0) {
                    long len = integerSqrt(dirX * dirX + dirY * dirY);
                    if (len == 0L) {
                        len = 1L;
                    }
                    dirX = (dirX << 16) / len;
                    dirY = (dirY << 16) / len;
                    copyVector(dirVec, velocity);
                    dirVec[2] = 0;
                    normalizeVector(dirVec);
                    // With both vectors at length 65536, -65000 means the velocity points almost
                    // straight away from the hole center. The normal is then replaced by the
                    // reversed velocity yawed a random 29 to 59 degrees (341..682 of 4096) to
                    // either side.
                    if ((dirVec[0] * dirX + dirVec[1] * dirY >> 16) < -65000L) {
                        int angle = (randomRange(0, 1) == 0 ? 1 : -1) * (randomRange(341, 682) * 360 / 4096);
                        rotateVectorYaw(dirVec, angle);
                        dirX = -dirVec[0];
                        dirY = -dirVec[1];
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
                if (holeMode != 0) {
                    bounce = 256;
                }
                if (holeMode == 1 || currentState == 2) {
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
        if (currentState != 2 && quadC - 13953L > 10L) {
            return;
        }
        currentState = 2;
        resultCode = 3;
        if (stopIndex > mHolesIndex) {
            stopIndex = mHolesIndex;
        }
    }

    private static void updatePhysics(int material, int variant) {
        boolean inWater = terrainAt(ballPos) == 3;
        int normalDot = dotProduct(ballVel, groundNormal);
        copyVector(bodyState, ballVel);
        copyVector(workVec, groundNormal);
        scaleVector(workVec, normalDot);
        addVector(bodyState, workVec);
        // gravity
        setVector(forceVec, 0, 0, -2108555);
        // On land, the gravity component along the ground normal is removed, so only the
        // slope-parallel part pulls. In water, full gravity applies.
        if (!inWater) {
            int gravityDot = dotProduct(forceVec, groundNormal);
            copyVector(workVec, groundNormal);
            scaleVector(workVec, gravityDot);
            subtractVector(forceVec, workVec);
        }
        // spinTicks counts down on every call, even when spin is not applied.
        if (spinTicks-- > 0 && !isNearTarget(ballPos) && !inWater) {
            addVector(forceVec, spinVec);
        }
        // frictionTable holds 7 variants per material.
        int friction = frictionTable[material * 7 + variant];
        // After a rim contact in holeMode 1, friction is multiplied by 8.
        if (holeMode == 1 && rimHits >= 1) {
            friction <<= 3;
        }
        scaleVector(bodyState, friction);
        subtractVector(forceVec, bodyState);
        long oldVelX = ballVel[0];
        long oldVelY = ballVel[1];
        // 6553/65536 is about 0.1, the time step used for both velocity and position.
        scaleVector(forceVec, 6553);
        addVector(ballVel, forceVec);
        // Stops the ball dead once the velocity turns against the launch velocity (the dot product
        // goes negative), unless it is captured, bouncing or near the target.
        if (holeMode == 0 && currentState != 2 && !checkTarget(ballPos, ballVel) && bounceState == 0
                && (fixedDiv(scaleVector2(vectorLength(ballVel), vectorLength(startVel)), dotProduct(ballVel, startVel)) >> 4) < 0) {
            setVector(ballVel, 0, 0, 0);
            return;
        }
        // Position advances by the average of the old and new velocity.
        int avgVelX = (int) ((ballVel[0] + oldVelX) / 2L);
        int avgVelY = (int) ((ballVel[1] + oldVelY) / 2L);
        ballPos[0] += scaleVector2(avgVelX, 6553);
        ballPos[1] += scaleVector2(avgVelY, 6553);
    }

    private static void addPathPoint(int[] point) {
        // Points beyond the 1000-slot path are silently dropped.
        if (mHolesIndex >= mHoleData.length) {
            return;
        }
        mHoleData[mHolesIndex] = new int[3];
        copyVector(mHoleData[mHolesIndex], point);
        if (isNearTarget(point)) {
            // A gap in near-target points starts a new run, so holeRunStart and holeRunEnd always
            // describe the latest consecutive run.
            if (mHolesIndex > 0 && !isNearTarget(mHoleData[mHolesIndex - 1])) {
                holeRunCount = 0;
            }
            if (holeRunCount == 0) {
                holeRunStart = mHolesIndex;
            }
            holeRunCount++;
            holeRunEnd = mHolesIndex;
            // An end at index 0 is stored as -1.
            if (holeRunEnd == 0) {
                holeRunEnd = -1;
            }
        }
        mHolesIndex++;
    }

    private static void snapToTarget() {
        long distance = distanceBetween(player, mTarget);
        if (distance == 0L) {
            distance = 1L;
        }
        long reach = scaledSpeed(shotType, clubType, applyDifficulty(100));
        long dx = mTarget[0] - player[0];
        long dy = mTarget[1] - player[1];
        mTarget[0] = player[0] + (int) (dx * reach / distance);
        mTarget[1] = player[1] + (int) (dy * reach / distance);
        scrollX = 0;
        scrollY = 0;
    }

    // Binary search for the power percentage giving the value
    private static int findIndexFor(int value, boolean useFixed) {
        int lowValue = 0;
        int highValue = useFixed ? maxRange(shotType, clubType) << 16 : maxPower(shotType, clubType);
        int low = 0;
        int high = 100;
        while (low < high) {
            // Returns -1 once the value falls outside the current bracket. The bracket narrows
            // with each probe, and both curves are assumed to rise with percent.
            if (value < lowValue || value > highValue) {
                return -1;
            }
            int mid = low + high >> 1;
            int midValue = useFixed ? scaledPosition(shotType, clubType, mid) : scaledLimit(shotType, clubType, mid);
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
        setVector(workVec, teePos[0], teePos[1] - 2097152, 0);
        aimAngle = headingAngle(workVec[0] - teePos[0], workVec[1] - teePos[1]);
        simulateShot(shotType, clubType, power, teePos, aimAngle, false, true, true, false, false, false);
        return simResult;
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
        aimDone = true;
        int percent = 100;
        int distance = distanceBetween(player, gridValues[0]);
        copyVector(mTarget, gridValues[0]);
        int index = 0;
        int firstDistance = distance;
        boolean done;
        do {
            done = true;
            for (; index < gridValues.length; index++) {
                int[] cell = gridValues[index];
                int cellDistance = distanceBetween(player, cell);
                // Takes the first grid cell whose distance hasGoodMove accepts.
                if (hasGoodMove(cellDistance)) {
                    copyVector(mTarget, cell);
                    percent = findIndexFor(cellDistance, false);
                    distance = cellDistance;
                    break;
                }
            }
            if (!isLocked()) {
                percent = applyDifficulty(percent);
            }
            shotInfo[3] = percent;
            long reach = scaledSpeed(shotType, clubType, percent);
            if (distance == 0) {
                distance = 1;
            }
            // stepX and stepY are half the per-unit offset toward the target. The << 1 where they
            // are used restores the scale.
            long inverse = 65536 / distance;
            long stepX = (mTarget[0] - player[0]) * inverse >> 17;
            long stepY = (mTarget[1] - player[1]) * inverse >> 17;
            // A blocked player within maximum range aims straight at the target instead.
            if (isBlocked(player) && distance < maxRange(shotType, clubType)) {
                mTarget[0] = target[0];
                mTarget[1] = target[1];
            } else {
                mTarget[0] = (int) (player[0] + (reach * stepX << 1));
                mTarget[1] = (int) (player[1] + (reach * stepY << 1));
            }
            int terrain;
            // Only when surfaceType passes isEmptySlot: a landing on terrain 4 or 6 is first
            // shortened to the smaller of the time limit and the distance.
            if (isEmptySlot(surfaceType) && ((terrain = terrainAt(mTarget)) == 4 || terrain == 6)) {
                int min = Math.min(getTimeLimit(shotType, 0), distance);
                mTarget[0] = (int) (player[0] + (min * stepX << 1));
                mTarget[1] = (int) (player[1] + (min * stepY << 1));
                if ((terrain = terrainAt(mTarget)) == 4 || terrain == 6) {
                    if (index < gridValues.length - 1 && distanceBetween(gridValues[index + 1], gridValues[0]) < firstDistance) {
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
                            subtractVector(mTarget, player);
                            rotateVectorYaw(mTarget, angle);
                            addVector(mTarget, player);
                            if ((terrain = terrainAt(mTarget)) != 4 && terrain != 6) {
                                found = true;
                                break;
                            }
                            tries--;
                            angle = -angle;
                        }
                        if (!found) {
                            subtractVector(mTarget, player);
                            rotateVectorYaw(mTarget, -angle);
                            addVector(mTarget, player);
                        }
                    }
                }
                findEdgeCell(min);
            }
        } while (!done);
        scrollX = 0;
        scrollY = 0;
    }

    private static void updateSequence2() {
        // Bits 0x4020 confirm and bit 1 cancels.
        boolean confirm = (keyStates[2] & 0x4020) != 0;
        switch (meterState) {
            case 0:
                meterState = 1;
                return;
            case 1:
                {
                    if (confirm) {
                        accuracy = 0;
                        accuracyPos = accuracy >> 16;
                        // A blocked player skips the accuracy meter and goes straight to the shot.
                        if (isBlocked(player)) {
                            meterState = 6;
                            markMenuStringDirty = true;
                            markBottomPanelDirty = true;
                            return;
                        }
                        meterState = 4;
                        markMenuStringDirty = true;
                        markBottomPanelDirty = true;
                        return;
                    }
                    meterSpeed = meterStep(true);
                    // ballSpeed is 16.16 percent. 6553600 is 100%, where the power meter turns
                    // back down.
                    if (ballSpeed == 6553600 && powerStep > 0 && !meterHold) {
                        powerStep = -powerStep;
                    } else {
                        // meterHold freezes the meter for exactly one update.
                        if (!meterHold) {
                            if (powerStep == 0) {
                                powerStep += meterSpeed;
                            }
                            ballSpeed += powerStep * 15;
                        }
                        if (meterHold) {
                            meterHold = false;
                        }
                        if (powerStep > 0) {
                            if (ballSpeed >= 6553600) {
                                ballSpeed = 6553600;
                            }
                        } else if (ballSpeed <= 0) {
                            ballSpeed = 0;
                            powerStep = 0;
                        }
                    }
                    if ((keyStates[2] & 1) != 0) {
                        screenState = 0;
                        meterActive = false;
                        stateChanged = true;
                        return;
                    }
                    break;
                }
            case 4:
                // accuracy is read before the cursor moves, so a confirm keeps the previous
                // frame's value.
                accuracy = accuracyPos >> 16;
                if (confirm) {
                    meterState = 6;
                    return;
                }
                accuracyPos += meterSpeed * 4;
                // accuracyPos swings between -15 and 13.75 in 16.16, reversing at each end.
                if (accuracyPos >= 901120) {
                    accuracyPos = 901120;
                    meterSpeed = -meterSpeed;
                }
                if (accuracyPos <= -983040) {
                    accuracyPos = -983040;
                    meterSpeed = -meterSpeed;
                    return;
                }
                break;
            case 6:
                // Clubs 13 and up replay from the first path point whose squared distance from the
                // start reaches 45056.
                longShot = clubType < 13;
                screenState = 2;
                populateCooldownCells();
                if (clubType >= 13) {
                    for (int i = 1; i < mHolesIndex; i++) {
                        if (distanceSquared(mHoleData[0], mHoleData[i]) >= 45056L) {
                            replayStart = i;
                            break;
                        }
                    }
                }
                resetLeadSlot();
                meterActive = false;
                stateChanged = true;
                ballSpeed = 0;
                powerStep = 0;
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
            graphics.fillRect(left + i * step, meterY, step, 8);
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
            graphics.fillRect(left + i * step, meterY, step, 8);
        }
    }

    private static void drawPowerTicks(Graphics graphics, int left, int right) {
        int step = (right - left) * 10 / 100;
        graphics.setColor(10526880);
        for (int i = 1; i <= 10; i++) {
            graphics.fillRect(left + i * step, meterY - 1, 1, i % 5 == 0 ? 5 : 3);
            // Labels are 100% at the first tick, 50% at the fifth and 0% at the tenth, matching
            // the right-to-left fill.
            if (i == 1 || i % 5 == 0) {
                font.drawString(graphics, new StringBuffer().append(i == 1 ? 100 : i == 5 ? 50 : 0).append("%").toString(),
                        (i == 5 ? left + 5 : left) + i * step - 3, meterY - 3, 33);
            }
        }
    }

    private static void drawMeterPanel(int top) {
        panelGraphics.setClip(0, top, 128, 28);
        panelGraphics.setColor(0);
        panelGraphics.fillRect(0, top + 1, 128, 28);
        panelGraphics.setColor(10526880);
        panelGraphics.drawLine(14, meterY - 1, 85, meterY - 1);
        panelGraphics.drawLine(14, meterY + 8, 85, meterY + 8);
        panelGraphics.drawLine(14, meterY, 14, meterY + 8);
        panelGraphics.drawLine(85, meterY, 85, meterY + 8);
        drawPowerGradient(panelGraphics, 15, 85);
        drawPowerTicks(panelGraphics, 15, 85);
        if (!isBlocked(player)) {
            panelGraphics.setColor(10526880);
            panelGraphics.drawRect(94, meterY - 1, 31, 9);
            drawAccuracyGradient(panelGraphics, 95, 125);
            panelGraphics.setColor(4778056);
            panelGraphics.fillRect(109, meterY, 2, 8);
        }
        if (markMenuStringDirty) {
            // This always clears the flag, so the redraw happens once per marking.
            markMenuStringDirty = !markMenuStringDirty;
            panelGraphics.setColor(0);
            // The blank covers the bar's left part. At 50%, filled is 50 and x 15..49 is cleared.
            // At 100%, nothing is cleared, so the bar fills from the right.
            int filled = 70 * (ballSpeed >> 16) / 100 + 15;
            panelGraphics.setClip(15, meterY, 85 - filled, 8);
            panelGraphics.fillRect(15, meterY, 85, 8);
            drawPowerTicks(panelGraphics, 15, 85);
        }
    }

    private static void drawMeter() {
        switch (meterState) {
            case 1:
                {
                    g.setColor(0);
                    int filled = 70 * (ballSpeed >> 16) / 100 + 15;
                    g.setClip(15, meterY, 85 - filled, 8);
                    g.fillRect(15, meterY, 85, 8);
                    // The clip is restored to the full 128x160 screen before the marker is drawn.
                    g.setClip(0, 0, 128, 160);
                    // At lastPower 100%, marker is 85, so the white marker sits at x 15.
                    int marker = 70 * (lastPower >> 16) / 100 + 15;
                    g.setColor(16777215);
                    g.fillRect(85 - marker + 15, meterY, markerRight - markerLeft, 8);
                    drawPowerTicks(g, 15, 85);
                    return;
                }
            case 4:
                {
                    // The needle centres at x 110 beside the 2-pixel centre bar at 109. Accuracy
                    // -15..13 maps to 95..123, within the clamp.
                    int needleX = 15 + accuracy * 1 + 95;
                    if (needleX < 94) {
                        needleX = 94;
                    } else if (needleX > 126) {
                        needleX = 126;
                    }
                    sprites[2].drawFrame(g, 55, needleX - 2, 139);
                    break;
                }
            default:
                break;
        }
    }

    private static void reset(int base) {
        currentBase = base;
        strokeCount = 0;
        resetFlags();
        // Score slots are cleared only while the bottom panel flag is set, and the flag is dropped
        // afterward.
        if (isBottomPanelActive) {
            // 127 marks an empty score slot
            for (int i = 0; i < 18; i++) {
                playerScores[i] = 127;
                rivalScores[i] = 127;
            }
            isBottomPanelActive = false;
        }
    }

    private static void clampProgress() {
        int playerTotal = 0;
        int rivalTotal = 0;
        int played = 0;
        for (int i = 0; i < playerScores.length; i++) {
            if (playerScores[i] != 127) {
                played++;
                playerTotal += playerScores[i];
            }
            // Empty rival slots add 0, so unplayed holes never affect the total.
            rivalTotal += rivalScores[i] == 127 ? (byte) 0 : rivalScores[i];
        }
        int remaining = 0;
        if (mode == 4) {
            // In mode 4, remaining counts holes from levelCount whose result is 3.
            for (int i = levelCount; i < 18; i++) {
                if (holeResult(i) == 3) {
                    remaining++;
                }
            }
        } else if (mode == 2) {
            remaining = 3 - played;
        } else {
            remaining = currentRound - levelCount;
        }
        int factor = 1;
        if (difficulty == 2) {
            factor = 8;
        }
        // The round ends early when the gap between totals exceeds what the remaining holes can
        // recover. A gap of 5 with 2 holes left at factor 1 ends it; difficulty 2 allows 8 per
        // hole.
        if (Math.abs(playerTotal - rivalTotal) > remaining * factor) {
            currentRound = levelCount;
        }
    }
}
