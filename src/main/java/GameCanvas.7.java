import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static Sprite currentScreen;
    public static Sprite textRenderer;
    public static Sprite iconSprite;
    public static int flags;
    public static int gameMode;
    public static boolean paused2 = false;
    public static Graphics graphics;
    public static boolean firstFrame = true;
    public static Sprite[] sprites;
    public static byte[] tileData;
    public static short[] levelData;
    public static SoundManager smallFont;
    public static boolean initialized = false;
    public static int[] cells;
    public static final int[] originVector = {0, 0, 65536};
    public static byte[] buffer;
    public static int[] frameTimer = new int[38];
    public static int[] frameDelay2 = new int[38];
    public static int aiMode = 0;
    public static int turn = 0;
    public static int cursor = 0;
    public static boolean finished = false;
    public static boolean bonusActive = false;
    public static boolean bonusArmed = false;
    public static int cursorX;
    public static int menuOption;
    public static int cellRow;
    public static int cellCol;
    public static int cursorX2 = 0;
    public static int cursorY2 = 0;
    public static boolean levelComplete = false;
    public static int currentHole;
    public static int endIndex;
    public static int[] playerPos = new int[3];
    public static int[] anchorPos2 = new int[3];
    public static byte[][] animMasks = new byte[8][18];
    public static int activeSet;
    public static byte ballHeight;
    public static int animStep;
    public static int animTick;
    public static boolean gameOver2;
    public static int[] targetPos2;
    public static int aimSpin;
    public static int aimTilt;
    public static boolean hudVisible;
    public static boolean inDialog;
    public static int holdTimer;
    public static int flashTimer;
    public static int exitX;
    public static int spinCounter;
    public static int playerX;
    public static int state;
    public static int waitCount;
    public static int[] ammoCounts = new int[2];
    public static int[][] markerPos = new int[2][3];
    public static short[][] bossFrames = new short[7][];
    public static byte cooldown;
    public static int[][] itemData = new int[1000][];
    public static int pathLength;
    public static int pathIndex;
    public static int colorBoundary;
    public static int firstStop;
    public static int rollAmount;
    public static int pitchAmount;
    public static int counter;
    public static int ballScreenX;
    public static int barY;
    public static boolean redrawBar2;
    public static int angle;
    public static int moveCount;
    public static int moveLimit;
    public static int cursorPosX;
    public static boolean boardChanged;
    public static boolean active;
    public static int[] targetPos;
    public static int[] anchorPos;
    public static String hintText;
    public static int lastLevel;
    public static int lastCount;
    public static int lastDir;
    public static int lastState;
    public static int lastLevel2;
    public static int dirtyFlags;
    public static boolean dirty;
    public static Image logoImage;
    public static Graphics bufferGraphics;
    public static boolean autoPlay;
    public static boolean barVisible;
    public static boolean bannerActive;
    private static boolean fireHeld;
    public static String message2;
    public static int mapX;

    /**
     * Draws one frame according to state: map view and target line, slot markers, the ball along
     * its path, labels, HUD and panels. Much depends on values left by earlier frames, such as
     * active, hintText and redrawBar2.
     */
    private static void drawScreen() {
        if (state == 19) {
            // Converts a cell index to 16.16 fixed point and straight back, giving 16 pixels per
            // cell; cellRow 3 gives 3145728 >> 16 = 48. The product overflows int once cellRow
            // reaches 2048.
            lastState = (cellRow * 16 * 65536) >> 16;
            lastLevel2 = (cellCol * 16 * 65536) >> 16;
            clearStatusArea();
        } else {
            // anchorPos holds 16.16 fixed-point values; the shift keeps the integer part, rounding
            // negatives down.
            lastState = anchorPos[0] >> 16;
            lastLevel2 = anchorPos[1] >> 16;
        }
        if (state != 1 || !active) {
            centerView(lastState, lastLevel2);
            drawMapView();
            // The map view is clipped to the top 128 by 132 pixels; rows from 132 down belong to
            // the bottom panel.
            graphics.setClip(0, 0, 128, 132);
        }
        if (state == 19) {
            if ((flags & 4) != 0) {
                textRenderer.drawText(graphics, getText(33), 80, 130, 40);
            }
            textRenderer.drawText(graphics, getText(321), 64, 6, 17);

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
            lastState = lastState * 11 / 16 - 0;
            lastLevel2 = lastLevel2 * 11 / 16 - 0;
        }
        if (state != 1 || !active) {
            sprites[0].draw(graphics, 0, toScreenX(targetPos2[0]), toScreenY(targetPos2[1]));
        }
        int anchorX = toScreenX(anchorPos2[0]);
        int anchorY = toScreenY(anchorPos2[1]);
        int targetX = toScreenX(targetPos[0]);
        int targetY = toScreenY(targetPos[1]);
        // cursorX2 and cursorY2 follow the target only when isSmallArea is false and the state is
        // not 1; otherwise the labels stay at the last stored point.
        if (!isSmallArea(targetX, targetY) && state != 1) {
            cursorX2 = targetX;
            cursorY2 = targetY;
        }
        cursorX = cursorPosX >> 16;
        menuOption = getTimeLimit(animTick, animStep);
        int targetType;
        boolean inHazard = (targetType = getTileType(targetPos)) == 4 || targetType == 6 || targetType == 5;
        if ((state != 1 || !active) && isEmptySlot(activeSet)) {
            drawMarkers(inHazard);
        }
        if (state != 1 || !active) {
            for (int i = 0; i < 2; i++) {
                // The low 28 bits (mask 268435455) of an ammoCounts entry hold a value and the top
                // four bits are flags. A marker is skipped when any flag bit is set or the value
                // is 7.
                if ((ammoCounts[i] & 268435455) != 7 && (ammoCounts[i] & 0xf0000000) == 0) {
                    if ((ballHeight != 0 || activeSet != 0 || i == 0
                            || (ammoCounts[0] & 268435455) != 0 || (ammoCounts[i] & 268435455) == 0)
                            && distanceBetween(markerPos[i], targetPos2) > 3) {
                        int mx = toScreenX(markerPos[i][0]);
                        int my = toScreenY(markerPos[i][1]);
                        if (activeSet != i || (ammoCounts[i] & 268435455) != 0 && isSlotFinished(0 + i)) {
                            sprites[4].draw(graphics, i, mx, my);
                        }
                        if ((state == 0 || state == 8)
                                && !isBlocked(markerPos[i])
                                && !bannerActive) {
                            if (aiMode >= 3) {
                                // A value of 0 shows text 232 with the 1-based slot number; any
                                // other value v shows text 34 + v, the same offset the top banner
                                // uses.
                                String label = (ammoCounts[i] & 268435455) == 0
                                        ? getText(232) + " " + (i + 1)
                                        : getText((ammoCounts[i] & 268435455) + 34);
                                textRenderer.drawText(graphics, label, mx, my + 4, i == 0 ? 17 : 33);
                            } else {
                                int textId = aiMode == 2 ? 30 : 29;
                                textRenderer.drawText(graphics, getText(textId), mx, my + 4, 17);
                            }
                        }
                    }
                }
            }
        }
        if (state == 0 || state == 2
                || (state == 1 && !active)) {
            if (state == 0) {
                if (!inDialog) {
                    // With mapX below 100 the text goes to the right edge at x 125, otherwise to
                    // the left at x 5.
                    textRenderer.drawText(graphics, getText(33), mapX < 100 ? 125 : 5,
                            130, mapX < 100 ? 40 : 36);
                }
            } else if (state == 1) {
                textRenderer.drawText(graphics, getText(33), 125, 130, 40);
            }
            graphics.setColor(inHazard ? 0x00FF0000 : 0x00FFFFFF);
            graphics.drawLine(anchorX, anchorY, targetX, targetY);
        }
        if (state == 1 && gameMode != 9) {
            // Forces a full bar redraw on the first state 1 frame, while active is still false.
            redrawBar2 = redrawBar2 || !active;
            if (redrawBar2) {
                // The bar is drawn into bufferGraphics at y 14, and barY is then set to 146, which
                // is 14 below the panel top at 132.
                barY = 14;

                drawBottomPanel(0);

                if (counter == 4 && barVisible) {
                    bufferGraphics.setColor(0);
                    // Maps the integer part of ballScreenX from 0..100 onto x 15..85; for 50 it is
                    // 70 * 50 / 100 + 15 = 50. The clip then limits the black fill to the 85 -
                    // clearX pixels starting at x 15, so at 100 nothing is cleared.
                    int clearX = (70 * (ballScreenX >> 16)) / 100 + 15;
                    bufferGraphics.setClip(15, barY, 85 - clearX, 8);
                    bufferGraphics.fillRect(15, barY, 85, 8);
                    drawTicks(bufferGraphics, 15, 85);
                    barVisible = false;
                }
                bufferGraphics.setColor(0xFFFF);
                bufferGraphics.fillRect(0, 0, 128, 1);

                barY = 146;
                dirty = true;
                redrawBar2 = false;
            }
            // The panel is drawn under its own clip, and the map clip is restored afterwards for
            // the drawing below.
            graphics.setClip(0, 132, 128, 28);
            graphics.drawImage(logoImage, 0, 132, 0);
            drawSequence();
            drawStatusBar();
            graphics.setClip(0, 0, 128, 132);
        }
        if ((ammoCounts[activeSet] & 0xf0000000) == 0
                && (state == 0 || state == 1 || state == 2
                || state == 11 || state == 8
                || (state == 1 && !active) || state == 12)) {
            if (state == 2) {
                drawTrail();
            }
            sprites[1].draw(graphics, 0, anchorX, anchorY);
        }
        boolean skipDraw = false;
        if (state == 4 && pathIndex < pathLength) {
            int[] pt = itemData[pathIndex];
            // The third path component is added to x and, doubled, to y before conversion to
            // screen coordinates.
            int ballX = toScreenX(pt[0] + pt[2]);
            int ballY = toScreenY(pt[1] + (pt[2] << 1));
            if (inDialog && pathIndex != 0 && (anchorX < 0 || anchorY < 0 || anchorX >= 127 || anchorY >= 131)) {
                inDialog = false;
                // When the anchor leaves the 127 by 131 visible area partway along the path, the
                // view scrolls, dirty is set and nothing more of this frame is drawn.
                scrollTo(pt[0], pt[1] - pt[2]);
                dirty = true;
                return;
            }
            skipDraw = updateDrag();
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
                // The ball sprite is drawn only while pathIndex is below both colorBoundary and
                // firstStop.
                if (pathIndex < colorBoundary && pathIndex < firstStop) {
                    sprites[1].draw(graphics, ballFrame, ballX, ballY);
                }
                drawTrail();
                if (pathIndex < firstStop) {
                    sprites[1].draw(graphics, scaleFrame, anchorX, anchorY);
                }
            }
        }
        int slotX = toScreenX(markerPos[activeSet][0]);
        int slotY = toScreenY(markerPos[activeSet][1]);
        if (!skipDraw) {
            if ((ammoCounts[activeSet] & 268435455) != 7 && (ammoCounts[activeSet] & 0xf0000000) == 0) {
                if (!isSlotFinished(0 + activeSet)) {
                    drawSlot(0 + activeSet, slotX, slotY);
                    // Moves this slot's frameTimer from 2 to 3 once animStep reaches 13; testing
                    // for exactly 2 makes this happen once.
                    if (animStep >= 13
                            && frameTimer[0 + activeSet] == 2) {
                        frameTimer[0 + activeSet]++;
                    }
                    bonusActive = bonusArmed = false;
                } else if ((ammoCounts[activeSet] & 268435455) == 0) {
                    Sprite spriteInstance = (turn == 0 ? (aiMode == 2 ? sprites[11] : sprites[10]) : (activeSet == 0 ? (aiMode == 3 ? sprites[10] : sprites[11]) : ((turn == 2 ? sprites[10] : sprites[11]))));
                    spriteInstance.draw(graphics, frameDelay2[0 + activeSet], slotX, slotY);
                    if ((state != 1 || !active) && toScreenY(targetPos2[1]) > slotY + 2) {
                        // The clip is saved and restored because the redraw below limits drawing
                        // to a 4 by 17 strip above the target point, putting that part of the
                        // target sprite back over the slot sprite.
                        int prevClipX = graphics.getClipX();
                        int prevClipY = graphics.getClipY();
                        int prevClipW = graphics.getClipWidth();
                        int prevClipH = graphics.getClipHeight();
                        graphics.setClip(toScreenX(targetPos2[0]) - 1, toScreenY(targetPos2[1]) - 17, 4, 17);
                        sprites[0].draw(graphics, 0, toScreenX(targetPos2[0]), toScreenY(targetPos2[1]));
                        graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
                    }
                }
            }
        }
        if (state == 0 || state == 1 || state == 2) {
            String strT = getText(170 + targetType);
            String strD = null;
            if (moveCount == 0 && moveLimit == 0) {
                strD = cursorX + " " + getText(cursorX <= 1 ? 2 : 1);
            }
            int distOffsetX = 0;
            int dy = 0, distOffsetY = 0;
            // The angle-based offsets only survive when inDialog; otherwise dy and distOffsetY are
            // reset to 13 and 7 further down.
            if (strD != null || inHazard) {
                // Precedence gives (3 * cursorX) >> 2, so 20 becomes 15; the distance is capped at
                // 40.
                int baseDist = 3 * cursorX >> 2;
                if (baseDist > 40) {
                    baseDist = 40;
                }
                int cosAngle = cosineLookup(angle);
                int sinAngle = sineLookup(angle);
                // The shifts by 12 treat the sine and cosine values as 4096 = 1.0.
                dy = -(baseDist * cosAngle) >> 12;
                distOffsetY = (baseDist * sinAngle) >> 12;
            }
            if (inHazard) {
                drawSlot(3, targetX, targetY);
                if (cursorX > menuOption
                        && (animStep == 0 || animStep >= 13)) {
                    if (inDialog) {
                        strD = getText(169);
                        distOffsetY >>= 1;
                    } else {
                        strT = getText(169);
                    }
                }
            } else {
                if (!inDialog) {
                    sprites[3].draw(graphics, 5, targetX, targetY);
                }
                drawSlot(2, targetX, targetY);
            }
            if (!inDialog && strD != null) {
                int labelShift = 0;
                dy = 13;
                distOffsetY = 15;
            }
            if (inDialog) {
                distOffsetY -= 8;
            } else {
                dy = 13;
                distOffsetY = 7;
            }
            if (strD != null) {
                textRenderer.setText(strD);
                if ((!inDialog || !inBounds(playerPos[0], playerPos[1]))) {
                    int w2 = 0;
                    // If the label would pass the right edge at x 128, or mapX exceeds 100 and
                    // there is room on the left, w2 moves it left by half the text width plus 7
                    // and twice dy.
                    if (cursorX2 + Sprite.width > 128) {
                        w2 = 7 + Sprite.width / 2 + 2 * dy;
                    } else if (mapX > 100) {
                        if (cursorX2 - Sprite.width > 5) {
                            w2 = 7 + Sprite.width / 2 + 2 * dy;
                        }
                    } else {
                        w2 += 7;
                    }
                    if (!inDialog) {
                        if (levelComplete) {
                            // levelComplete lifts the distance label 32 pixels, and below, the
                            // type label 15 pixels.
                            textRenderer.drawText(graphics, strD, cursorX2 + dy - w2, cursorY2 + distOffsetY - 32, inDialog ? 17 : 0);
                        } else {
                            textRenderer.drawText(graphics, strD, cursorX2 + dy - w2, cursorY2 + distOffsetY, inDialog ? 17 : 0);
                        }
                    } else {
                        textRenderer.drawText(graphics, strD, cursorX2 - Sprite.width < 0 ? cursorX2 + Sprite.width : cursorX2, cursorY2 + 2, inDialog ? 17 : 0);
                    }
                } else {
                    textRenderer.drawText(graphics, strD, cursorX2 - Sprite.width < 0 ? cursorX2 + Sprite.width : cursorX2, cursorY2, 17);
                }
            }
            if (!inDialog) {
                int yOff = 0;
                if (levelComplete) {
                    yOff = -15;
                }
                textRenderer.setText(strT);
                if ((cursorX2 + Sprite.width + 5) > 128) {
                    textRenderer.drawText(graphics, strT, cursorX2 - 1 - 5, cursorY2 - 1 + yOff, 8);
                } else {
                    if (mapX > 100) {
                        if (cursorX2 - Sprite.width > 5) {
                            textRenderer.drawText(graphics, strT, cursorX2 - 1 - 5, cursorY2 - 1 + yOff, 8);
                        } else {
                            textRenderer.drawText(graphics, strT, cursorX2 + 5, cursorY2 - 1 + yOff, 0);
                        }
                    } else {
                        textRenderer.drawText(graphics, strT, cursorX2 + 5, cursorY2 - 1 + yOff, 0);
                    }
                }
            }
        }
        if (inDialog && state == 10) {
            skipDraw = updateDrag();
        }
        if (state != 1 || !active) {
            // Set after the first full pass, so while active stays true, state 1 frames skip the
            // map, markers and target line.
            active = true;
            // Widens the clip to the full 128 by 160 screen for the overlays.
            graphics.setClip(0, 0, 128, 160);
            if (state == 4 && (isEmptySlot(activeSet) || (ammoCounts[activeSet] & 0xf0000000) != 0)) {
                int offsetIndex = 0;
                String strCosts = getText(0) + " " + distanceBetween(anchorPos2, targetPos2) + " " + getText(1);
                textRenderer.drawText(graphics, strCosts, 64, 3, 17);
            }
            if (state == 16 && !fireHeld) {
                textRenderer.drawText(graphics, getText(321), 64, 6, 17);
                textRenderer.drawText(graphics, message2, 2, 114, 20);

                if ((flags & 4) != 0) {
                    textRenderer.drawText(graphics, getText(245), 64, 80, 1);
                }

            } else if (fireHeld) {
                textRenderer.drawText(graphics, getText(33), 64, 6, 17);
            }

            if (!isEmptySlot(activeSet) && (ammoCounts[activeSet] & 0xf0000000) == 0) {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 16);
                graphics.setColor(0xFFFF);
                graphics.fillRect(0, 15, 128, 1);
                int strB = 34 + (ammoCounts[activeSet] & 268435455);
                String strQ = (!autoPlay ? (getText(strB) + " " + getText(242)) : getText(243));
                textRenderer.drawText(graphics, strQ, 64, 8, 3);
            }
            if ((!inDialog || animStep < 13) && isEmptySlot(activeSet)
                    && (state == 0 || state == 1)) {
                // Rounds pitchAmount to the nearest multiple of 45 and wraps it into 0..7. For
                // example, 100 gives (1000 + 225) / 450 = 2, and 360 gives 8, which & 7 turns into
                // 0. Adding 6 below maps the eight steps onto sprite frames 6 to 13.
                int rotation = (pitchAmount * 10 + 225) / 450 & 7;
                String strV;
                int baseX = 124, baseY = 9;
                if (rollAmount == 0) {
                    rotation = -1;
                    strV = getText(240);
                    baseX = 126;
                    baseY = -8;
                    textRenderer.textAlign = 1;
                } else {
                    rotation += 6;
                    strV = rollAmount + " " + getText(239);
                }
                if (rotation >= 0) {
                    sprites[2].draw(graphics, rotation, 114, baseY);
                }
                baseY += 10;
                textRenderer.drawText(graphics, strV, baseX + 2, baseY, 24);
            }
            if (state == 4 && hudVisible && !inDialog) {
                sprites[2].draw(graphics, 21, 108, 112);
                if (aimSpin != 0 || aimTilt != 0) {
                    // Tilt picks animation 29 or 23 for slot 4, and spin picks 35 or 41 for slot
                    // 5. Both are drawn over base frame 21 at the same point; frame 22 replaces
                    // them when there is no aim input.
                    int a = -1, b = -1;
                    if (aimTilt > 0) {
                        a = 29;
                    }
                    if (aimTilt < 0) {
                        a = 23;
                    }
                    if (a != -1) {
                        setSlotAnimation(4, a, 6);
                        drawSlot(4, 108, 112);
                    }
                    if (aimSpin > 0) {
                        b = 35;
                    }
                    if (aimSpin < 0) {
                        b = 41;
                    }
                    if (b != -1) {
                        setSlotAnimation(5, b, 6);
                        drawSlot(5, 108, 112);
                    }
                } else {
                    sprites[2].draw(graphics, 22, 108, 112);
                }
            }
            if (!skipDraw && (state == 0 || state == 1)
                    && isEmptySlot(activeSet)
                    && (ammoCounts[activeSet] & 0xf0000000) == 0 && !bannerActive) {
                // The hint is rebuilt only when ballHeight, currentHole or activeSet differ from
                // the values cached at the last build, so the strings are not concatenated every
                // frame.
                if (hintText == null || lastLevel != ballHeight || lastCount != currentHole
                        || lastDir != activeSet) {
                    hintText = getText(230) + " " + (ballHeight + 1);
                    hintText += "\n" + getText(231) + " " + lookupTileByte(currentHole - 1);
                    hintText += "\n" + getText(isEmptySlot(0) && isEmptySlot(1)
                            ? (activeSet == 0 ? (aiMode != 3 ? 30 : 29) : (turn == 1 ? 30 : 29))
                            : (turn == 0 ? (aiMode == 2 ? 30 : 29) : (aiMode == 4 ? 30 : 29)));
                    lastLevel = ballHeight;
                    lastCount = currentHole;
                    lastDir = activeSet;
                }
                textRenderer.textAlign = 1;
                textRenderer.drawText(graphics, hintText, 2, 2, 0);
            }

            if (boardChanged) {
                boardChanged = false;
                // -1 sets every bit of dirtyFlags.
                dirtyFlags = -1;
                clearStatusArea();
                drawStatusBar();
                int res = -1;

                if (flashTimer > 0) {
                    // Text 301 stays on while flashTimer is 12 or more, then blinks in pairs: 11
                    // and 10 hide it, 9 and 8 show it. Keeping boardChanged true brings the next
                    // frame back here until the timer runs out.
                    if (flashTimer >= 12 || (flashTimer % 4) < 2) {
                        res = 301;
                    }
                    flashTimer--;
                    boardChanged = true;
                } else {
                    if (isActiveState(activeSet) || gameOver2) {
                        res = 245;
                    }
                }

                // With autoPlay and an active slot, no message is drawn, the flashing text 301
                // included.
                if (autoPlay && isActiveState(activeSet)) {
                    res = -1;
                }

                if (res != -1) {
                    textRenderer.drawTextOutlined(graphics, getText(res), 64, 146, 3);
                }
            }
            // The HUD is skipped in mode 9, in states 1 and 16, and while the slot is active.
            if (gameMode != 9 && !isActiveState(activeSet) && state != 16 && state != 1) {
                drawHud();
            }
        }
    }

    private static void clearStatusArea() {
        // Mode 9 has no bottom panel, so nothing is cleared.
        if (gameMode == 9) {
            return;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 133, 128, 28);
        graphics.setColor(0xFFFF);
        // One-pixel line along the panel top at y 132.
        graphics.fillRect(0, 132, 128, 1);

        // drawScreen returns early in state 19, so the status bar is redrawn here instead.
        if (state == 19) {
            drawStatusBar();
        }
    }
}
