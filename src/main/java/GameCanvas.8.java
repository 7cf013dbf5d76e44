import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Sprite font;
    public static Sprite secondarySprite;
    public static int gameMode;
    public static int frameCounter2;
    public static Graphics graphics;
    public static boolean dirty2;
    public static boolean dirty3;
    public static Sprite[] sprites;
    public static boolean optionFlag;
    public static final int[] originVector = { 0, 0, 65536 };
    public static int[] frameDelay2 = new int[38];
    public static int[] frameDelay3 = new int[38];
    public static boolean cameraLocked;
    public static boolean gameOver = false;
    public static boolean autoScroll = false;
    public static boolean finished = false;
    public static int extraValue;
    public static int[] playerPos = new int[3];
    public static int[] anchorPos2 = new int[3];
    public static int activeSet;
    public static int animStep;
    public static int animTick;
    public static boolean gameOver2;
    public static int[] targetPos2;
    public static int aimTilt;
    public static int trailHighlight;
    public static boolean hudVisible;
    public static boolean inDialog;
    public static int mapWidth;
    public static int mapHeight;
    public static int exitX;
    public static int exitY;
    public static byte[] animData;
    public static Sprite activeLevel;
    public static byte[] heightMap;
    public static byte[] levelPalette;
    public static byte[] largeTileFlags;
    public static int state;
    public static int[] lastWaypoint = new int[3];
    public static int[] normalC = new int[3];
    public static int endTimer;
    public static int[] ammoCounts = new int[2];
    public static short[] keyStates2 = new short[2];
    public static short[][] bossFrames = new short[7][];
    public static int bitFlags;
    public static int lifeTimer;
    public static int bonus;
    public static int frameCounter;
    public static int lastDirection = 0;
    public static int aimAngle;
    public static int aimAngle2;
    public static int[][] itemData = new int[1000][];
    public static int pathLength;
    public static int pathIndex;
    public static int phase;
    public static int colorBoundary;
    public static int countdown;
    public static int anchorIndex;
    public static int anchorSide;
    public static int dirtyFlags;
    public static int animTime;
    public static int animStep2;
    public static int animLoop;
    public static int animPhase;
    public static int animSpeed;
    public static int animCount;
    public static boolean dirty;
    public static Image logoImage;
    public static Graphics bufferGraphics;
    public static int[][] candidateCells;
    public static int[][] hudLayouts;
    public static byte[] angleTable;
    public static int[][] gridCounts;
    public static int[] gridValues;
    public static int[] gridStarts;
    public static int[] gridEnds;
    public static boolean gridEnabled;
    public static boolean autoPlay;
    public static boolean autoPlayStarted;
    public static boolean autoPlayLock;

    private static void drawTrail() {
        int prevX = 0;
        int prevY = 0;
        int endIdx;
        // pathIndex can run past the path, so it is clamped to the last entry.
        if ((endIdx = pathIndex) >= pathLength) {
            endIdx = pathLength - 1;
        }
        int trailLen = 10;
        // A countdown above 10 lengthens the trail and shrinks by one per call. A negative
        // countdown draws the whole path.
        if (countdown > 10) {
            trailLen = countdown;
            --countdown;
        }
        int startIdx;
        // Only every second point is drawn, so the trail reaches back twice trailLen entries from
        // endIdx and never before entry 1.
        if ((startIdx = endIdx - (trailLen << 1) + 1) < 1) {
            startIdx = 1;
        }
        if (countdown < 0) {
            startIdx = 1;
        }
        int drawLen;
        if ((drawLen = pathIndex - startIdx + 1) < 10) {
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
        // Points from colorBoundary on fade from white toward a tint picked by the aim state
        if (endIdx >= colorBoundary) {
            int eGradSteps = endIdx - colorBoundary + 1 << 1;
            // The packed 0xRRGGBB tint is split into 16.16 channels below. The step is negative,
            // so the colour moves from white toward the tint.
            int endTint = trailHighlight != 0 ? 11972869
                    : (aimTilt > 0 ? 308476 : (aimTilt < 0 ? 14291492 : 16777215));
            er = (endTint >> 16 & 255) << 16;
            eg = (endTint >> 8 & 255) << 16;
            eb = (endTint & 255) << 16;
            cr = (er - (255 << 16)) / eGradSteps;
            cg = (eg - (255 << 16)) / eGradSteps;
            cb = (eb - (255 << 16)) / eGradSteps;
        }

        for (int i = endIdx; i >= startIdx; i -= 2) {
            int[] pt = itemData[i];
            int seg = pathIndex - i;
            int sx = toScreenX(pt[0]);
            int sy = toScreenY(pt[1]);

            int rgbR;
            int rgbG;
            int rgbB;
            if (i < colorBoundary) {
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
                if (!inDialog && tt > 2) {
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
        if (gameMode == 9) {
            return;
        }
        sprites[2].drawFrame(graphics, 0, 6, 160);
    }

    private static void drawHud() {
        // A changed animStep restarts the slide-in, unless gameOver2 is set. The icon is drawn at
        // x = -anchorSide * 5, moving from -20 to 0 over four frames.
        if (anchorIndex != animStep) {
            anchorIndex = animStep;
            anchorSide = gameOver2 ? 0 : 4;
            dirtyFlags |= 1;
        }
        if (anchorSide > 0) {
            --anchorSide;
            dirtyFlags |= 1;
        }
        int iconFrame = animStep <= 2 ? 16 : (animStep <= 10 ? 15 : (animStep <= 12 ? 17 : 18));
        int tileType;
        // Tile type 5 is shown as type 0.
        if ((tileType = getTileType(playerPos)) == 5) {
            tileType = 0;
        }
        int tileFrame = tileType == 3 ? 4 : (tileType == 0 ? 3 : 2);
        // Bit 1 repaints the level and distance panel and bit 2 the tile panel. Both are cleared
        // once painted.
        if ((dirtyFlags & 1) != 0) {
            graphics.setColor(65535);
            graphics.fillRect(0, 132, 100, 1);
            graphics.setColor(0);
            graphics.fillRect(0, 133, 100, 17);
            graphics.setColor(0);
            graphics.fillRect(0, 133, 80, 27);
            if (iconFrame != 18) {
                sprites[2].drawFrame(graphics, iconFrame, -anchorSide * 5, 164);
            }
            String s = new StringBuffer().append(getText(179 + animStep)).append("-")
                    .append(getBankTile(animTick, animStep)).append(" ").append(getText(1)).toString();
            font.drawText(graphics, s, 21, 159, 36);
            String dist = new StringBuffer().append(distanceBetween(anchorPos2, targetPos2)).append(" ")
                    .append(getText(3)).toString();
            font.drawText(graphics, dist, 64, 147, 33);
            drawStatusBar();
        }
        if ((dirtyFlags & 2) != 0) {
            sprites[2].drawFrame(graphics, tileFrame, 126, 144);
            font.drawText(graphics, getText(170 + tileType), 127, 159, 40);
        }
        // The clip is reset to the full 128x160 screen for later drawing.
        graphics.setClip(0, 0, 128, 160);
        dirtyFlags = 0;
    }

    private static void createBuffer() {
        // 13 x 13 tiles of 11 px make the 143-pixel ring buffer.
        logoImage = Image.createImage(11 * 13, 11 * 13);
        bufferGraphics = logoImage.getGraphics();
    }

    private static void releaseBuffer() {
        logoImage = null;
        bufferGraphics = null;
    }

    /**
     * Draws one map tile into the ring buffer and ignores out-of-range indices and a released
     * buffer. Dialog mode reads heightMap, bounded by exitX * exitY, instead of animData.
     */
    private static void drawTile(int index, int x, int y) {
        if (bufferGraphics == null) {
            return;
        }
        Graphics g = bufferGraphics;
        int tile;
        byte[] flags;
        if (!inDialog) {
            if (index < 0 || index >= animData.length - 3) {
                return;
            }
            tile = animData[index] & 255;
            flags = levelPalette;
        } else {
            if (index < 0 || index >= exitX * exitY) {
                return;
            }
            tile = heightMap[index] & 255;
            flags = largeTileFlags;
        }
        // Two bits per tile, four tiles per byte
        int animBase = flags[index >> 2] >> 6 - ((index & 3) << 1) & 3;
        activeLevel.drawFrameTransformed(g, tile, x, y, animBase);
    }

    private static void centerView(int worldX, int worldY) {
        int maxTileX;
        int maxTileY;
        if (inDialog) {
            maxTileX = exitX;
            maxTileY = exitY;
        } else {
            maxTileX = mapWidth;
            maxTileY = mapHeight;
        }

        boolean fullRedraw;
        if (!(fullRedraw = dirty)) {
            int dx;
            int steps;
            // animLoop and animPhase are the world tile at the buffer's top-left, and animSpeed
            // and animCount are its ring slot. Scrolling moves both together and redraws only the
            // strip that came into view.
            if ((dx = worldX - (animLoop << 4)) < 0) {
                // The distance is rounded up to whole tiles. A jump of 13 or more leaves nothing
                // reusable, so the whole buffer is redrawn.
                if ((steps = -dx + 15 >> 4) >= 13) {
                    fullRedraw = true;
                } else {
                    animLoop -= steps;
                    animSpeed -= steps;
                    if (animSpeed < 0) {
                        animSpeed += 13;
                    }
                    int rx = animLoop;
                    int ry = animPhase;
                    redrawRegion(rx, ry, 1 * steps, 13);
                }
            } else if (dx > 22) {
                // For example, dx 40 gives steps 2. The scroll is then clamped so the 13-tile
                // window stays inside the map.
                if ((steps = dx - 1 >> 4) >= 13) {
                    fullRedraw = true;
                } else {
                    if (animLoop + 13 + steps > maxTileX) {
                        steps = maxTileX - 13 - animLoop;
                    }
                    animLoop += steps;
                    animSpeed += steps;
                    if (animSpeed >= 13) {
                        animSpeed -= 13;
                    }
                    // Only the newly exposed columns at the window's right edge are drawn.
                    int rx = animLoop + 13 - steps;
                    redrawRegion(rx, animPhase, 1 * steps, 13);
                }
            }
        }

        if (!fullRedraw) {
            int dy;
            int steps;
            if ((dy = worldY - (animPhase << 4)) < 0) {
                if ((steps = -dy + 15 >> 4) >= 13) {
                    fullRedraw = true;
                } else {
                    animPhase -= steps;
                    animCount -= steps;
                    if (animCount < 0) {
                        animCount += 13;
                    }
                    int rx = animLoop;
                    int ry = animPhase;
                    redrawRegion(rx, ry, 13, 1 * steps);
                }
            } else if (dy > 16) {
                if ((steps = dy - 1 >> 4) >= 13) {
                    fullRedraw = true;
                } else {
                    if (animPhase + 13 + steps > maxTileY) {
                        steps = maxTileY - 13 - animPhase;
                    }
                    animPhase += steps;
                    animCount += steps;
                    if (animCount >= 13) {
                        animCount -= 13;
                    }
                    int rx = animLoop;
                    int ry = animPhase + 13 - steps;
                    redrawRegion(rx, ry, 13, 1 * steps);
                }
            }
        }

        if (fullRedraw) {
            animLoop = worldX >> 4;
            animPhase = worldY >> 4;
            animSpeed = 0;
            animCount = 0;
            // Near the far map edge the origin is clamped and the overshoot is kept as the ring
            // offset.
            if (animLoop > maxTileX - 13) {
                animSpeed = animLoop - (maxTileX - 13);
                if (animSpeed > 14) {
                    animSpeed = 14;
                }
                animLoop = maxTileX - 13;
            }
            if (animPhase > maxTileY - 13) {
                animCount = animPhase - (maxTileY - 13);
                animPhase = maxTileY - 13;
            }
            int w = 13;
            int h = 13;
            // A map narrower or shorter than 13 tiles gives a negative origin, so the redraw
            // shrinks to the tiles that exist.
            if (animPhase < 0) {
                h = 13 + animPhase;
                animPhase = 0;
            }
            if (animLoop < 0) {
                w = 13 + animLoop;
                animLoop = 0;
            }
            redrawRegion(animLoop, animPhase, w, h);
        }

        // animTime and animStep2 keep the exact world position, which drawMapView uses for the
        // sub-tile offset.
        dirty = false;
        animTime = worldX;
        animStep2 = worldY;
    }

    private static void redrawRegion(int tileX, int tileY, int tilesW, int tilesH) {
        int lvlWidth = inDialog ? exitX : mapWidth;
        int x2 = tileX + tilesW;
        int y2 = tileY + tilesH;
        if (tileX < animLoop) {
            tileX = animLoop;
        }
        if (x2 > animLoop + 13) {
            x2 = animLoop + 13;
        }
        if (tileY < animPhase) {
            tileY = animPhase;
        }
        if (y2 > animPhase + 13) {
            y2 = animPhase + 13;
        }
        if (tileX >= x2 || tileY >= y2) {
            return;
        }
        bufferGraphics.setClip(0, 0, 143, 143);
        int rowBase = tileY * lvlWidth;
        // A world tile's ring slot is (tile - origin + ring offset) mod 13, times 11 px. For
        // example, origin 20, offset 5 and tile 30 give (10 + 5) % 13 = 2, so x is 22.
        int drawBaseX = (tileX + (animSpeed - animLoop)) % 13 * 11;
        int drawBaseY = (tileY + (animCount - animPhase)) % 13 * 11;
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

        int tx1 = (tileX + animSpeed - animLoop) % 13;
        // This takes the last tile's slot and adds one, so a range ending in slot 12 gives 13
        // rather than 0. tx1 >= tx2 then means the range wrapped past the ring edge.
        int tx2 = (x2 - 1 + animSpeed - animLoop) % 13 + 1;
        int ty1 = (tileY + animCount - animPhase) % 13;
        int ty2 = (y2 - 1 + animCount - animPhase) % 13 + 1;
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
        bufferGraphics.setClip(tileX * 11, tileY * 11, tilesW * 11, tilesH * 11);
    }

    private static void drawMapView() {
        int camX = animSpeed * 11;
        int camY = animCount * 11;
        int subX = animTime - animLoop * 16;
        int subY = animStep2 - animPhase * 16;
        // World positions use 16 units per tile and the buffer uses 11 px per tile, so the
        // sub-tile offset is scaled by 11/16. For example, ring offset 3 and subX 8 give 33 + 5 =
        // 38.
        int srcX = animSpeed * 11 + subX * 11 / 16;
        int srcY = animCount * 11 + subY * 11 / 16;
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
        graphics.drawImage(logoImage, imgX, imgY, 0);
    }

    private static void loadLevel() {
        // gridStarts packs two bytes: the low byte is the last candidate index to search
        // (gridValues[21]) and the high byte is the first (gridValues[4]).
        gridValues[21] = gridStarts[activeSet] & 255;
        gridValues[4] = gridStarts[activeSet] >> 8 & 255;
        // This is one less than ammoCounts and serves as the hudLayouts row in initSearch.
        gridValues[6] = ammoCounts[activeSet] - 1;
        gridValues[7] = 0;
        selectCandidate(0);
        copyVector(gridEnds, candidateCells[gridValues[4]]);
        // The chosen first candidate is written back into the high byte, keeping the low byte.
        gridStarts[activeSet] = (gridValues[4] << 8) + (gridStarts[activeSet] & 255);
        hudVisible = false;
        autoPlay = !autoPlayLock;
        autoPlayStarted = false;
    }

    /**
     * Picks the first candidate, from index first on, that lies within the scaled limit of
     * anchorPos2. If none does, gridValues[4] keeps its previous value.
     */
    private static void selectCandidate(int first) {
        int limit = scaledLimit(0, 0, applyDifficulty(100));
        for (int i = first; i < candidateCells.length; i++) {
            int dist;
            if ((dist = distanceBetween(candidateCells[i], anchorPos2)) < limit) {
                gridValues[4] = i;
                return;
            }
        }
    }

    private static void initSearch() {
        gridValues[5] = 10000;
        gridValues[19] = 0;
        gridValues[8] = distanceBetween(anchorPos2, candidateCells[gridValues[4]]);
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
            found = evaluateMove(gridValues[8], gridValues[9], gridValues[4], 0, step);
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

                copyVector(gridEnds, candidateCells[gridValues[4]]);
                gridValues[1] = 12;
            }

            // State 3 ends the search, while initSearch sets state 1 and beginSearch sets state 2.
            gridValues[7] = 3;
        }
    }

    private static void beginSearch() {
        gridValues[2] = 1;
        gridValues[4] = 0;
        int dist = distanceBetween(anchorPos2, candidateCells[0]);
        gridValues[1] = 14;
        if (dist > getFrameShort(1, 14)) {
            gridValues[1] = 13;
        }

        gridValues[3] = fixedMul(100 << 16, dist << 16);
        gridValues[3] = fixedDiv(getFrameShort(1, gridValues[1]) << 16, gridValues[3]);
        gridValues[3] = 10 + gridValues[3];
        // Power is clamped to 20..100 whatever the distance.
        gridValues[3] = Math.min(100, gridValues[3] >> 16);
        gridValues[3] = Math.max(20, gridValues[3]);
        aimAngle2 = headingAngle(candidateCells[0][0] - anchorPos2[0], candidateCells[0][1] - anchorPos2[1]);
        phase = simulateStep(gridValues[2], gridValues[1], gridValues[3], anchorPos2, aimAngle2, false, false, false, false, false, false);
        if (phase == 3) {
            gridValues[7] = 3;
        } else {
            copyVector(lastWaypoint, itemData[pathLength - 1]);
            subtractVector(lastWaypoint, anchorPos2);
            copyVector(normalC, candidateCells[0]);
            subtractVector(normalC, anchorPos2);
            // Headings use 4096 units per turn, so * 360 >> 12 converts them to degrees. For
            // example, 1024 gives 90.
            gridValues[15] = (headingAngle(normalC[0], normalC[1]) * 360) >> 12;
            gridValues[16] = (headingAngle(lastWaypoint[0], lastWaypoint[1]) * 360) >> 12;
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
            copyVector(gridEnds, candidateCells[0]);
            gridValues[17] = 10000;
            gridValues[7] = 2;
        }
    }

    private static void refineSearch() {
        // At most five angles, one unit apart, are tried per call, so the sweep spreads over
        // several frames.
        for (int attempt = 0; attempt < 5 && gridValues[18] <= gridValues[13]; ++attempt) {
            copyVector(lastWaypoint, gridEnds);
            subtractVector(lastWaypoint, anchorPos2);
            rotateVectorYaw(lastWaypoint, gridValues[18]);
            addVector(lastWaypoint, anchorPos2);
            aimAngle2 = headingAngle(lastWaypoint[0] - anchorPos2[0], lastWaypoint[1] - anchorPos2[1]);
            phase = simulateStep(gridValues[2], gridValues[1], gridValues[3], anchorPos2, aimAngle2, false, false, false, false, false, false);
            if (phase == 3) {
                gridValues[14] = gridValues[18];
                break;
            }

            copyVector(lastWaypoint, itemData[pathLength - 1]);
            subtractVector(lastWaypoint, anchorPos2);
            copyVector(normalC, candidateCells[0]);
            subtractVector(normalC, anchorPos2);
            gridValues[15] = (headingAngle(normalC[0], normalC[1]) * 360) >> 12;
            gridValues[16] = (headingAngle(lastWaypoint[0], lastWaypoint[1]) * 360) >> 12;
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
        if (phase == 3 || gridValues[18] >= gridValues[13]) {
            subtractVector(gridEnds, anchorPos2);
            rotateVectorYaw(gridEnds, gridValues[14]);
            addVector(gridEnds, anchorPos2);
            gridValues[7] = 3;
        }
    }

    private static void applyMove() {
        animStep = gridValues[1];
        animTick = gridValues[2];
        int terrain = getTerrainType(anchorPos2[0] >> 16, anchorPos2[1] >> 16);
        int column = 0;
        int usedMask = 1;
        int row;
        if (terrain == 2) {
            // The row is taken from the top nibble of keyStates2.
            row = keyStates2[activeSet] >> 12 & 15;
            column = 4;
            usedMask = 3;
        } else if (terrain != 0 && terrain != 3) {
            row = getMidNibble(activeSet);
        } else {
            row = getHighNibble(activeSet);
            column = 2;
            usedMask = 2;
            applyPower(gridValues[3]);
        }

        // Row 6 overrides the terrain row when terrain 2 meets a stored tile type of 2, or after
        // any run of phase 1 or 2 results.
        if (terrain == 2 && gridCounts[activeSet][0] == 2 || gridCounts[activeSet][2] > 0) {
            row = 6;
        }

        // angleTable has six bytes per row, a min/max pair per column. For example, row 2, column
        // 4 reads bytes 16 and 17, and both are halved.
        byte minByte = angleTable[row * 6 + column];
        byte maxByte = angleTable[row * 6 + column + 1];
        int minSpread = minByte / 2;
        int maxSpread = maxByte / 2;
        // Once any bit of usedMask has been recorded for this set, the lower bound drops to 0.
        if ((gridCounts[activeSet][1] & usedMask) != 0) {
            minSpread = 0;
        }

        int spread = randomRange(minSpread, maxSpread);
        if (randomInt(2) != 0) {
            spread = -spread;
        }

        subtractVector(gridEnds, anchorPos2);
        rotateVectorYaw(gridEnds, spread);
        addVector(gridEnds, anchorPos2);
        aimAngle2 = headingAngle(gridEnds[0] - anchorPos2[0], gridEnds[1] - anchorPos2[1]);
        phase = simulateStep(gridValues[2], gridValues[1], gridValues[3], anchorPos2, aimAngle2, false, false, false, false, false, false);
        gridCounts[activeSet][0] = getTileType(anchorPos2);
        gridCounts[activeSet][1] |= usedMask;
        // gridCounts[2] counts consecutive phase 1 or 2 results. Any other result resets it and
        // stores the candidate index in the low byte of gridStarts.
        if (phase != 2 && phase != 1) {
            gridCounts[activeSet][2] = 0;
            gridStarts[activeSet] = gridValues[4] + (gridStarts[activeSet] & 0xff00);
        } else {
            ++gridCounts[activeSet][2];
        }

    }
}
