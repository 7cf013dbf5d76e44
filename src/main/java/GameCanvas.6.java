import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static SpriteSheet mainSheet;
    public static String versionProperty = "MIDlet-Version";
    public static boolean debugEnabled = false;
    public static Graphics graphics;
    public static boolean needsInit = true;
    public static SpriteSheet[] sheets;
    public static boolean active;
    public static int[] keyStates = new int[6];
    public static boolean paused = false;
    public static int[] levelData;
    public static byte[] levelBytes;
    public static int[] counters = new int[38];
    public static int frameCount = 0;
    public static int tickCount = 0;
    public static boolean loaded = false;
    public static boolean restarting = false;
    public static boolean previewDone = false;
    public static boolean previewPaused = false;
    public static int holdCount;
    public static int holdLimit;
    public static int mapViewX;
    public static int mapViewY;
    public static int mapViewMaxX;
    public static int mapViewMaxY;
    public static int totalScore;
    public static int bestScore;
    public static int[] ballPos = new int[3];
    public static int[] aimOrigin = new int[3];
    public static byte[][] scoreCard = new byte[8][18];
    public static int currentPlayer;
    public static int clubIndex;
    public static int golferType;
    public static boolean previewDisabled;
    public static int courseWidth;
    public static int courseHeight;
    public static int[] previewOrigin;
    public static int roundIndex;
    public static int roundCount;
    public static int strokeCount;
    public static boolean zoomed;
    public static int mapCols;
    public static int mapRows;
    public static int zoomCols;
    public static int zoomRows;
    public static short[] tileData;
    public static int state;
    public static int[] playerFlags = new int[2];
    public static int[][] playerPositions = new int[2][3];
    public static short[][] terrainTables = new short[7][];
    public static byte surfaceType;
    // Percentage of shot power kept on each surface type
    public static int[] surfacePowerPercent = {87, 100, 100, 71, 0, 100, 0};
    public static int previewHoldStart;
    public static byte lieType;
    public static int previewTotal;
    public static int previewTime;
    public static int previewHoldLength;
    public static int shotMode;
    public static int meterTick;
    public static int maxPowerPercent;
    public static int meterPhase;
    public static int meterTargetHigh;
    public static int meterTargetLow;
    public static int meterX;
    public static int meterY;
    public static int zoomOriginX;
    public static int zoomOriginY;
    public static boolean aimReset;
    public static int zoomTicks;
    public static int aimAngle;
    public static int angleSpeed;
    public static int distanceSpeed;
    public static int aimDistance;
    public static int flightTicks;
    public static int previewStart;
    public static int previewEnd;
    public static boolean previewReported;
    public static int lastPreviewDistance;
    public static boolean hudDirty;
    public static boolean meterStarted;
    public static int[] aimTarget;
    public static int[] camera;
    public static int cameraTileX;
    public static int cameraTileY;
    public static int meterValue;
    public static int selectedItem;
    public static int cursorFrame;
    public static boolean viewDirty;
    public static Image backgroundImage;
    public static boolean practiceMode;
    public static boolean shotTaken;
    private static boolean pauseRequested;
    public static int panelWidth;
    public static int panelHeight;
    public static boolean panelVisible;
    public static boolean panelEnabled;
    public static int panelRight;

    // Draws the small preview window following the ball during a long shot.
    private static boolean drawShotPreview() {
        if (previewDone && !previewPaused) {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {}
            previewTime = previewTotal;
            previewPaused = true;
            return true;
        }
        if (previewDone && previewPaused) {
            return true;
        }
        if (previewDisabled) {
            return false;
        }
        if (flightTicks < 10 && clubIndex < 13) {
            return false;
        }
        if (previewTime >= previewStart && previewTime <= previewEnd) {
            int originX = previewOrigin[0] - 202752;
            int originY = previewOrigin[1] - 202752;
            int ballX = aimOrigin[0];
            int ballY = aimOrigin[1];
            graphics.setClip(15, 22, 99, 99);
            graphics.clipRect(0, 0, 128, 132);
            sheets[5].drawFrame(graphics, 0, 64, 71);
            graphics.setColor(-12097261);
            graphics.drawRect(15, 28, 98, 90);
            sheets[5].drawFrame(graphics, 1, 64, 71);
            graphics.setClip(16, 23, 97, 97);
            graphics.clipRect(0, 0, 128, 132);
            int offsetX = ballX - originX;
            int offsetY = ballY - originY;
            int dotX = offsetX >> 12;
            int dotY = offsetY >> 12;
            int frame = 3;
            if (previewTime >= previewHoldStart) {
                frame = 4;
            }
            SpriteSheet sheet;
            Graphics target;
            int drawFrame;
            int drawX;
            int drawY;
            if (previewTime - previewHoldStart < previewHoldLength && previewTime - previewHoldStart >= 0) {
                previewDone = true;
                sheet = sheets[5];
                target = graphics;
                drawFrame = frame;
                drawX = 62;
                drawY = 71;
            } else {
                sheet = sheets[5];
                target = graphics;
                drawFrame = frame;
                drawX = dotX + 15;
                drawY = dotY + 22;
            }
            sheet.drawFrame(target, drawFrame, drawX, drawY);
            if (frame == 4) {
                sheets[5].drawFrame(graphics, 2, 64, 71);
            }
            graphics.setClip(0, 0, 128, 160);
            if ((isHumanPlayer(currentPlayer) || !practiceMode) && !previewReported && shotMode != 3) {
                int dx = dotX - 49;
                int dy = dotY - 49;
                int distanceSq = dx * dx + dy * dy;
                if (lastPreviewDistance != -1 && (lastPreviewDistance < distanceSq || previewTime > previewTotal * 90 / 100)) {
                    playSound(-2);
                    previewReported = true;
                }
                lastPreviewDistance = distanceSq;
            }
            return true;
        }
        lastPreviewDistance = -1;
        return false;
    }

    private static void enterAimMode(boolean zoom) {
        if (state == 0 && isOnGreen(aimTarget[0], aimTarget[1])) {
            zoomed = true;
            centerCameraOn(aimTarget);
            zoom = true;
        }
        zoomed = zoom;
        if (zoomed) {
            setupZoom();
        }
        hudDirty = true;
        aimAngle = headingAngle(aimTarget[0] - aimOrigin[0], aimTarget[1] - aimOrigin[1]);
        angleSpeed = 0;
        distanceSpeed = 0;
        showDistance(distance(aimOrigin, aimTarget) >> 16);
        viewDirty = true;
        zoomTicks = 0;
        if (state != 4) {
            updateDirection();
        }
        updatePanelVisibility();
    }

    private static void centerCameraOn(int[] position) {
        centerCamera(position[0], position[1]);
    }

    private static void centerCamera(int x, int y) {
        int cols;
        int rows;
        if (zoomed) {
            camera[0] = (x - zoomOriginX << 1) - 6094848;
            camera[1] = (y - zoomOriginY << 1) - 6291456;
            cols = zoomCols;
            rows = zoomRows;
        } else {
            camera[0] = x - 6094848;
            camera[1] = y - 6291456;
            cols = mapCols;
            rows = mapRows;
        }
        int rowCount = rows;
        if (camera[0] < 0) {
            camera[0] = 0;
        }
        int maxX = 16 * cols - 186 << 16;
        if (camera[0] > maxX) {
            camera[0] = maxX;
        }
        if (camera[1] < 0) {
            camera[1] = 0;
        }
        int maxY = 16 * rowCount - 192 << 16;
        if (camera[1] > maxY) {
            camera[1] = maxY;
        }
        int pixelX = camera[0] >> 16;
        int pixelY = camera[1] >> 16;
        int scaledX = pixelX * 11 / 16;
        int scaledY = pixelY * 11 / 16;
        int evenX = scaledX & ~1;
        int evenY = scaledY & ~1;
        int snappedX = evenX * 16 / 11;
        int snappedY = evenY * 16 / 11;
        camera[0] = snappedX << 16;
        camera[1] = snappedY << 16;
        cameraTileX = (camera[0] >> 16) * 11 / 16 - 0;
        cameraTileY = (camera[1] >> 16) * 11 / 16 - 0;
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
        panelVisible = panelEnabled && !zoomed && state != 4 && state != 16;
        if (panelVisible) {
            if (state == 0) {
                updatePanelSide();
            }
            for (int player = 0; player < 2; player++) {
                if ((playerFlags[player] & 0xf0000000) == 0 && rectsOverlap(toScreenX(playerPositions[player][0]) - 3, toScreenY(playerPositions[player][1]) - 6, 6, 12, panelRight - panelWidth - 2,
                        78 - (panelHeight >> 1) - 2, panelWidth + 4, panelHeight + 4)) {
                    panelVisible = false;
                    return;
                }
            }
        }
    }

    // Moves the panel to the side of the screen away from the aim target.
    private static void updatePanelSide() {
        if (!panelVisible) {
            return;
        }
        int screenX;
        int right;
        if ((screenX = toScreenX(aimTarget[0])) > 69) {
            right = 2 + panelWidth;
        } else {
            if (screenX >= 59) {
                return;
            }
            right = 126;
        }
        panelRight = right;
    }

    private static void handleMapInput() {
        if ((keyStates[1] & 0x1010) != 0) {
            if (mapViewX > 0) {
                mapViewX--;
            }
        } else if ((keyStates[1] & 0x2040) != 0) {
            if (mapViewX < mapViewMaxX) {
                mapViewX++;
            }
        } else {
            int next;
            if ((keyStates[1] & 0x404) != 0) {
                if (mapViewY > 0) {
                    next = mapViewY - 1;
                    mapViewY = next;
                }
            } else if ((keyStates[1] & 0x900) != 0 && mapViewY < mapViewMaxY) {
                next = mapViewY + 1;
                mapViewY = next;
            }
        }
        if ((keyStates[2] & 1) != 0) {
            angleSpeed = 0;
            distanceSpeed = 0;
            selectedItem = -1;
            state = 0;
            return;
        }
    }

    private static void handleAimInput() {
        if (debugEnabled && (keyStates[2] & 0x200) != 0) {
            setPosition(aimOrigin, aimTarget[0], aimTarget[1], 0);
            copyPosition(ballPos, aimOrigin);
            if (zoomed) {
                setupZoom();
            }
            refreshBall();
            aimAngle = headingAngle(aimTarget[0] - aimOrigin[0], aimTarget[1] - aimOrigin[1]);
            angleSpeed = 0;
            distanceSpeed = 0;
            aimReset = true;
            hudDirty = true;
            viewDirty = true;
            copyPosition(playerPositions[currentPlayer], ballPos);
        }
        if ((keyStates[2] & 0xc0000) != 0) {
            // Cycle through the clubs, skipping unavailable ones
            do {
                clubIndex = (keyStates[2] & 0x40000) != 0 ? clubIndex + 1 : clubIndex - 1;
                if (clubIndex > 14) {
                    clubIndex = 0;
                }
                if (clubIndex < 0) {
                    clubIndex = 14;
                }
            } while (isClubUnavailable(golferType, clubIndex));
            resetAim();
            centerCameraOn(aimTarget);
            aimReset = true;
            return;
        }
        if ((keyStates[2] & 1) != 0) {
            if (zoomed) {
                return;
            }
            mapViewX = ballPos[0] / 1048576 - 5;
            mapViewY = ballPos[1] / 1048576 - 3;
            if (mapViewX > mapViewMaxX) {
                mapViewX = mapViewMaxX;
            }
            if (mapViewY > mapViewMaxY) {
                mapViewY = mapViewMaxY;
            }
            state = 19;
            return;
        }
        if ((keyStates[2] & 0x4021) != 0) {
            angleSpeed = 0;
            distanceSpeed = 0;
            state = 1;
            if (aimDistance >> 16 > clubRange(golferType, clubIndex)) {
                resetAim();
                aimReset = true;
                state = 0;
                return;
            }
            startMeter();
            meterValue = 0;
            meterPhase = 0;
            meterTick = 0;
            meterX = 146;
            meterY = 23;
            long shotDistance = (preciseDistance(ballPos, aimTarget) >> 1) + 65536L;
            long range = clubRange(golferType, clubIndex);
            maxPowerPercent = shotDistance >= range << 16 ? 6553600 : (int) (shotDistance * 100L / range);
            int meterMark;
            meterTargetHigh = (meterMark = (maxPowerPercent >> 16) * 84 / 100) + 1;
            meterTargetLow = meterTargetHigh - 2;
            if (meterTargetHigh > 84) {
                meterTargetLow -= meterTargetHigh - 84;
                meterTargetHigh = 84;
            }
            if (meterTargetLow < 0) {
                meterTargetHigh += -meterTargetLow;
                meterTargetLow = 0;
            }
            meterStarted = false;
            hudDirty = true;
            shotTaken = false;
            return;
        }
        int step;
        int limit;
        if (zoomed) {
            step = 1;
            limit = 20;
        } else {
            step = 4;
            limit = 64;
        }
        int maxSpeed = limit;
        if ((keyStates[1] & 0x1010) != 0) {
            if (angleSpeed < 0) {
                angleSpeed = 0;
            }
            angleSpeed += step;
            if (angleSpeed > maxSpeed) {
                angleSpeed = maxSpeed;
            }
        } else if ((keyStates[1] & 0x2040) != 0) {
            if (angleSpeed > 0) {
                angleSpeed = 0;
            }
            angleSpeed -= step;
            if (angleSpeed < -maxSpeed) {
                angleSpeed = -maxSpeed;
            }
        } else {
            angleSpeed = 0;
        }
        if ((keyStates[1] & 0x404) != 0) {
            distanceSpeed++;
            if (distanceSpeed > 10) {
                distanceSpeed = 10;
            }
            if (holdCount >= holdLimit && (clubIndex == 0 || clubIndex >= 13)) {
                resetAim();
                aimReset = true;
                state = 0;
                return;
            }
        } else {
            int speed;
            if ((keyStates[1] & 0x900) != 0) {
                distanceSpeed--;
                if (distanceSpeed < -10) {
                    speed = -10;
                    distanceSpeed = speed;
                }
            } else {
                speed = 0;
                distanceSpeed = speed;
            }
        }
        if (!zoomed && (keyStates[2] & 2) != 0) {
            panelEnabled = !panelEnabled;
            updatePanelVisibility();
        }
        if ((keyStates[2] & 1) != 0) {
            pauseRequested = true;
            openPauseMenu();
            state = 16;
        }
    }

    private static int distanceInUnits(int[] from, int[] to) {
        return distance(from, to) >> 16;
    }

    private static int adjustForLie(int value) {
        if (hasPowerBonus()) {
            value += 10;
        }
        int surface;
        if ((surface = surfaceAt(aimOrigin)) == 5) {
            surface = 0;
        }
        int percent = 100;
        if (surface == 0 || surface == 3) {
            percent = surfacePowerPercent[surface];
        }
        int result;
        if ((result = value * percent / 100) < 0) {
            result = 0;
        }
        return result;
    }

    private static int clubRange(int golfer, int club) {
        int unused = 0;
        return clubDistance(golfer, club, adjustForLie(100));
    }

    // Moves the aim target by the current angle and distance speeds.
    private static void updateAim() {
        if (aimReset) {
            aimDistance = distance(aimOrigin, aimTarget);
            distanceSpeed = 0;
        }
        int currentDistance;
        int speed;
        int shift;
        if (zoomed) {
            currentDistance = aimDistance;
            speed = distanceSpeed;
            shift = 15;
        } else {
            aimAngle += angleSpeed;
            currentDistance = aimDistance;
            speed = distanceSpeed;
            shift = 16;
        }
        aimDistance = currentDistance + (speed << shift);
        if (aimDistance < 65536) {
            aimDistance = 65536;
        }
        int moving = angleSpeed == 0 && distanceSpeed == 0 ? 0 : 1;
        int reach = aimDistance;
        if (moving != 0 || aimReset) {
            reach = aimDistance + 32767;
        }
        if (zoomed && angleSpeed != 0) {
            // Turn until the target moves by at least one screen pixel
            int radius = reach >> 15;
            int angleStep;
            if ((angleStep = atan2Angle((int) approxSqrt((long) (4 * radius * radius - 1)), Math.abs(angleSpeed / 4))) < 1) {
                angleStep = 1;
            }
            int signedStep = angleStep * (angleSpeed > 0 ? 1 : -1);
            int startX = aimTarget[0] >> 15;
            int startY = aimTarget[1] >> 15;
            int lastX = 0;
            int lastY = 0;
            for (int attempt = 0; attempt < 50; attempt++) {
                aimAngle += signedStep;
                long offsetX = (long) cosineLookup(aimAngle) * reach >> 11;
                long offsetY = (long) sineLookup(aimAngle) * reach >> 11;
                int newX = aimOrigin[0] + (int) offsetX >> 15;
                int newY = aimOrigin[1] - (int) offsetY >> 15;
                if (Math.abs((newX - startX) * 11 / 16) != 0 || Math.abs((newY - startY) * 11 / 16) != 0) {
                    break;
                }
            }
        }
        if (angleSpeed != 0) {
            updateDirection();
        }
        if (moving != 0 || aimReset) {
            int angle;
            long offsetX = (long) cosineLookup(angle = aimAngle) * reach >> 11;
            long offsetY = (long) sineLookup(angle) * reach >> 11;
            aimTarget[0] = aimOrigin[0] + (int) offsetX;
            aimTarget[1] = aimOrigin[1] - (int) offsetY;
            int clamped = 0;
            if (aimTarget[0] < 0) {
                aimTarget[0] = 0;
                clamped = 1;
            }
            if (aimTarget[1] < 0) {
                aimTarget[1] = 0;
                clamped = 1;
            }
            if (aimTarget[0] >= courseWidth) {
                aimTarget[0] = courseWidth - 65536;
                clamped = 1;
            }
            if (aimTarget[1] >= courseHeight) {
                aimTarget[1] = courseHeight - 65536;
                clamped = 1;
            }
            if (clamped != 0) {
                angleSpeed = 0;
                distanceSpeed = 0;
                aimDistance = distance(aimOrigin, aimTarget);
            }
            int frame = clubIndex >= 13 ? 196 : 193;
            if (cursorFrame != frame) {
                hudDirty = true;
            }
            cursorFrame = frame;
            updatePanelSide();
        }
        if (moving != 0) {
            showDistance(aimDistance >> 16);
        }
        aimReset = false;
        if (zoomed) {
            int maxX = zoomOriginX + (16 * (zoomCols >> 1) - 1 << 16);
            int maxY = zoomOriginY + (16 * (zoomRows >> 1) - 1 << 16);
            if (state == 0 || state == 18) {
                if (aimTarget[0] < zoomOriginX || aimTarget[0] > maxX || aimTarget[1] < zoomOriginY || aimTarget[1] > maxY) {
                    zoomed = false;
                    centerCameraOn(aimTarget);
                    updatePanelVisibility();
                    viewDirty = true;
                    return;
                }
                centerCameraOn(aimTarget);
            }
            zoomTicks++;
            return;
        }
        if (state == 0 || state == 18) {
            if (isOnGreen(aimTarget[0], aimTarget[1])) {
                enterAimMode(true);
                return;
            }
            centerCameraOn(aimTarget);
        }
    }

    private static int toScreenX(int x) {
        if (zoomed) {
            return (x - zoomOriginX >> 15) * 11 / 16 - cameraTileX - (x - zoomOriginX >> 19);
        }
        return (x * 11 / 16 >> 16) - cameraTileX;
    }

    private static int toScreenY(int y) {
        if (zoomed) {
            return (y - zoomOriginY >> 15) * 11 / 16 - cameraTileY - (y - zoomOriginY >> 19);
        }
        return (y * 11 / 16 >> 16) - cameraTileY;
    }

    private static boolean isInCorner(int x, int y) {
        if (x < 53 && y < 30) {
            return true;
        }
        return false;
    }
}
