import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    // === Fields (static) ===
    public static Sprite spriteSheet;
    public static Sprite font;
    public static Sprite iconSprite;
    public static int gameMode;
    public static int frameCount;
    public static Graphics graphics;
    public static boolean paused;
    public static Sprite[] sprites;
    public static boolean loaded;
    public static int[] keyStates = new int[6];
    public static short[] tileTable;
    public static int[] tileIndices;
    public static byte[] slotTable;
    public static int extraCount = 0;
    public static int aiMode = 0;
    public static boolean finished = false;
    public static boolean isBusy = false;
    public static int menuIndex;
    public static int aimY;
    public static int scoringMode;
    public static int ammo;
    public static int currentHole;
    public static int enemyTimer;
    public static byte[] cellStates = new byte[18];
    public static byte[] backScores = new byte[18];
    public static int bitmask;
    public static byte[][] animFrames2 = new byte[8][18];
    public static byte[][] animMasks = new byte[8][18];
    public static byte[] animLengths = new byte[8];
    public static byte ballHeight;
    public static int mapOffset;
    public static int[] boardStart;
    public static short[] collisionData;
    public static int state;
    public static int[] ammoCounts = new int[2];
    public static byte difficulty;
    public static int cursorX;
    public static int cursorY;
    public static int cursorDx;
    public static int cursorDy;
    public static int cursorStep;
    public static int cursorDelay;
    public static int cursorFrame;
    public static boolean boardChanged;
    public static int[] targetPos;
    public static int[][] candidateCells;
    public static int currentState;
    public static boolean heroVisible;
    public static int barHeight;
    public static boolean bannerActive;
    public static int bannerTimer;
    public static short[] enemyData;
    public static int bannerScroll;
    public static int bannerY;
    public static String headerText;
    public static String messageText;
    public static int menuPage;
    public static int bannerIcons;
    public static String message;
    public static String helpText;
    public static String[] labels;
    public static byte[] saveSlots;
    public static byte[] saveFlags;
    public static byte[] order;
    public static String[] menuHints;
    public static byte[] aiData;
    public static byte[] aiTable;
    private static int[] highScores;
    private static int[] highScoreTimes;
    private static int bestScore;
    private static int bestLevel;
    private static int bestStage;
    private static boolean fireHeld;
    private static boolean animating;
    private static boolean creditsShown;

    private static void drawBanner() {
        if (GameCanvas.gameMode == 6) {
            // In mode 6 the banner stays up while bannerTimer counts down and no key in mask 16416
            // is held on keyStates[2]. States 8, 13 and 15 keep it up regardless. The timer is
            // tested before it is decremented, so a value of 3 allows three more frames.
            bannerActive = bannerActive && (bannerTimer-- > 0 && (keyStates[2] & 16416) == 0 || state == 8 || state == 15 || state == 13);
        }
        if (!bannerActive) {
            return;
        }
        // The slide moves 8 pixels per frame. An offset starting above 8 ends between 1 and 8,
        // never at zero.
        if (bannerScroll > 8) {
            bannerScroll -= 8;
        }
        graphics.setColor(1732356);
        graphics.fillRect(0, bannerY, 128, barHeight);
        graphics.setColor(16777215);
        graphics.drawLine(0, bannerY, 128, bannerY);
        graphics.drawLine(0, bannerY + barHeight, 128, bannerY + barHeight);
        // Bit 16 of bannerIcons draws sprites[8] above the bar. Bit 18 draws sprites[2] with the
        // low 16 bits as its second argument.
        if ((bannerIcons & 65536) != 0) {
            sprites[8].draw(graphics, 0, 64, bannerY - 3);
        }
        if ((bannerIcons & 262144) != 0) {
            sprites[2].draw(graphics, bannerIcons & '\uffff', 124, 80);
        }
        graphics.setColor(16023808);
        int zero = 0;
        // The shared font's spacing is forced to 4 here and restored at the end. Any return added
        // after this point must still reach the restore.
        int savedSpacing = font.spacing;
        font.spacing = 4;
        int textY = 80;
        int textFlags = 3;
        if (messageText != null) {
            int msgY = bannerY + 5;
            graphics.fillRect(0, msgY, 128, menuPage);
            font.drawTextRow(graphics, messageText, 64, msgY + 2, 17);
            textY = msgY + (menuPage + 8 + 2);
            textFlags = 17;
        }
        Sprite fnt;
        Graphics gfx;
        String headerStr;
        short[] enemies;
        int textX;
        // The header moves 5 pixels left when ballHeight exceeds the current hole's stored value
        // by 9 or more and the round is not finished. lookupTileByte counts from 0, while
        // currentHole counts from 1.
        if (ballHeight - lookupTileByte(currentHole - 1) >= 9 && !finished) {
            fnt = font;
            gfx = graphics;
            headerStr = headerText;
            enemies = enemyData;
            textX = 59 + ((state == 13 || state == 8) ? 0 : bannerScroll);
        } else {
            fnt = font;
            gfx = graphics;
            headerStr = headerText;
            enemies = enemyData;
            textX = 64 + ((state == 13 || state == 8) ? 0 : bannerScroll);
        }
        fnt.drawWrappedText(gfx, headerStr, enemies, textX, textY, 0, -1, textFlags);
        if (isBusy && mapOffset == 5) {
            try {
                Thread.sleep((long)0);
            }
            catch (Exception ignored) {
            }
            isBusy = false;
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
        if (currentHole > 9) {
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
        // notCurrent is 0 only in state 7 with currentHole equal to enemyTimer. Only then are the
        // stored message and helpText shown unchanged.
        int notCurrent = (currentHole != enemyTimer || state != 7) ? 1 : 0;
        String title = message;
        if (notCurrent != 0) {
            title = getText(45 + aimY);
        }
        if (title == null) {
            title = getText(147);
        }
        font.drawText(graphics, title, 64, startY, 17);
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
                // The top 4 bits of ammoCounts[1] are masked off before it is used as an offset
                // from text 34.
                wordId = (ammoCounts[1] & 268435455) + 34;
            }
            detail = sb.append(getText(wordId)).toString();
        }
        font.drawText(graphics, detail, 64, lineY + 3, 17);
        int endY = lineY + (1 + font.getHeight());
        if (notCurrent != 0) {
            endY += 3;
            font.drawText(graphics, new StringBuffer().append(getText(150)).append(" ").append(currentHole).append("  ").append(getText(231)).append(" ").append(lookupTileByte(currentHole - 1)).toString(), 2, endY, 20);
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
            // Cells are recoloured only when the low byte of currentState is 24. Otherwise every
            // cell uses emptyColor.
            if ((currentState & 255) == 24) {
                Graphics gfx;
                int color;
                // The last cell on the second page (rowBase 6 or 15) is the total column. It is
                // greyed when no hole bit in its range is set. Shift binds looser than +, so the
                // mask is built from rowBase + 4 and rowBase - 5: bits 1 to 9 for rowBase 6, bits
                // 10 to 18 for rowBase 15.
                if (c == columns - 2 && (rowBase == 6 || rowBase == 15)) {
                    if ((bitmask & ((1 << rowBase + 3 + 1) - 1 & ~((1 << rowBase - 5) - 1))) == 0) {
                        gfx = graphics;
                        color = 6052956;
                        gfx.setColor(color);
                    }
                } else if (rowBase + c == currentHole) {
                    if (highlight) {
                        gfx = graphics;
                        color = 12867074;
                    } else {
                        gfx = graphics;
                        color = 16023808;
                    }
                    gfx.setColor(color);
                } else if ((bitmask & 1 << rowBase + c) == 0) {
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
                textId = ammoCounts[1] & 268435455;
                sub = 34;
                idx = textId + sub;
            }
            fnt.drawText(gfx, getText(idx), 19, 0 + startY + c * 10 + 4, 3);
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
            font.drawText(graphics, s, cellX, cellY, 3);
        }
        for (int r = 0; r < 2; r++) {
            scores = r == 0 ? cellStates : backScores;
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
                    if (idx == currentHole - 1) {
                        text = "...";
                        textAlt = text;
                        cx = 39 + col * cellW + cellW / 2 + col;
                        font.drawText(graphics, textAlt, cx, 0 + rowY, 3);
                    }
                } else {
                    textAlt = new StringBuffer().append("").append(value).toString();
                    // With ammo 0, a zero is shown as "-". Otherwise positive values get a leading
                    // '+'.
                    if (ammo == 0) {
                        if (value == 0) {
                            text = "-";
                            textAlt = text;
                        }
                    } else if (value > 0) {
                        text = new StringBuffer().append('+').append(textAlt).toString();
                        textAlt = text;
                    }
                    cx = 39 + col * cellW + cellW / 2 + col;
                    font.drawText(graphics, textAlt, cx, 0 + rowY, 3);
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
                font.drawText(graphics, s, cx, cy, 3);
            }
        }
        if (!firstPage) {
            int cx = 39 + 4 * cellW + cellW / 2 + rowCount;
            int cy = 0 + (startY + 4);
            String s = getText(168).substring(0, 3);
            font.drawText(graphics, s, cx, cy, 3);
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
                if (animMasks[r][k] != 127) {
                    saveFlags[r] += animMasks[r][k] - lookupTileByte(k);
                    saveSlots[r] += animMasks[r][k];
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
        if (currentHole != enemyTimer || state != 7) {
            font.drawText(graphics, getText(45 + aimY), 2, y + 2, 20);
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
        font.drawText(graphics, getText(164), 26, y, 3);
        int cx = 53;
        font.drawText(graphics, getText(165).substring(0, 3), cx + colW / 2, y, 3);
        font.drawText(graphics, getText(166).substring(0, 3), cx + colW + colW / 2 + 1, y, 3);
        font.drawText(graphics, getText(167).substring(0, 3), cx + 2 * colW + colW / 2 + 2, y, 3);
        font.drawText(graphics, getText(168).substring(0, 3), cx + 3 * colW + colW / 2 + 3, y, 3);
        for (int r = 0; r < 8; r++) {
            byte idx;
            // The player's relative score shows as "..." except in state 7.
            String shown = (idx = order[0 + r]) == 0 && state != 7 ? "..." : String.valueOf(saveFlags[idx]);
            y += 10;
            font.drawText(graphics, labels[idx], 26, y, 3);
            font.drawText(graphics, menuHints[0 + r], cx + colW / 2, y, 3);
            font.drawText(graphics, shown, cx + colW + colW / 2 + 1, y, 3);
            font.drawText(graphics, String.valueOf(animLengths[idx]), cx + 2 * colW + colW / 2 + 2, y, 3);
            font.drawText(graphics, String.valueOf(saveSlots[idx]), cx + 3 * colW + colW / 2 + 3, y, 3);
        }
    }

    private static void updateScores(boolean reset, int row) {
        // A reset marks every hole of all 8 entries as unplayed (127) and pregenerates the
        // opponents' values in animFrames2.
        if (reset) {
            for (int c = 0; c < 18; c++) {
                for (int r = 0; r < 8; r++) {
                    animMasks[r][c] = 127;
                }
            }
            // Opponent r reads a pair at index (r - 1) * 2 of the chosen table. Both values are
            // lowered by extraCount.
            byte[] table = scoringMode == 0 || scoringMode == 2 ? aiData : aiTable;
            for (int r = 1; r < 8; r++) {
                int slot = r;
                int dy = table[(slot - 1) * 2 + 1] - extraCount;
                int dx = table[(slot - 1) * 2] - extraCount;
                int span;
                if (scoringMode == 0) {
                    span = 3;
                } else if (scoringMode == 5) {
                    span = 18;
                } else {
                    span = 9;
                }
                if (scoringMode == 0 && aimY == 0) {
                    dy = 2;
                    dx = 6;
                }
                int amount = randomRange(dy, dx);
                for (int k = 0; k < span; k++) {
                    animFrames2[r][k] = lookupTileByte(k);
                }
                if (amount != 0) {
                    // spread the offset one stroke at a time over the holes, starting at a random one
                    int pos = randomInt(span);
                    do {
                        animFrames2[r][pos % span] += sign(amount);
                        pos++;
                    } while ((amount -= sign(amount)) != 0);
                }
            }
            for (int r = 0; r < 8; r++) {
                // Before any hole is played, every entry's count is row - 1.
                animLengths[r] = (byte)(row - 1);
            }
        } else {
            // Outside a reset, row is the 1-based hole just finished, and the player's ballHeight
            // is stored there.
            animMasks[0][row - 1] = ballHeight;
            animLengths[0] = (byte)currentHole;
        }
        for (int r = 1; r < 8; r++) {
            // Mode 2 reveals only the current hole for opponents. Other modes fill every unplayed
            // hole up to the current one.
            if (scoringMode == 2) {
                animLengths[r] = (byte)currentHole;
                animMasks[r][currentHole - 1] = animFrames2[r][currentHole - 1];
            } else {
                for (int k = 1; k <= currentHole; k++) {
                    if (animMasks[r][k - 1] == 127) {
                        animLengths[r] = (byte)k;
                        animMasks[r][k - 1] = animFrames2[r][k - 1];
                    }
                }
            }
        }
        // The lengths are recounted from the played markers, then all set to the largest count.
        // Every entry therefore shows the same number of holes.
        byte maxLen = 0;
        for (int r = 0; r < 8; r++) {
            animLengths[r] = 0;
            for (int k = 0; k < 18; k++) {
                if (animMasks[r][k] != 127) {
                    animLengths[r]++;
                }
            }
            if (animLengths[r] > maxLen) {
                maxLen = animLengths[r];
            }
        }
        for (int r = 0; r < 8; r++) {
            animLengths[r] = maxLen;
        }
    }

    /**
     * Steps the view along the path built by initCourse, 3 points per frame. highScores and
     * highScoreTimes hold the x and y of each point, and bestScore is the last index.
     */
    private static void handleInput2() {
        if (creditsShown && !animating) {
            scrollTo(highScores[bestLevel], highScoreTimes[bestLevel]);
        }
        if (bestLevel < bestScore && !animating) {
            bestLevel += 3;
            // The first time the index reaches 24 or more, it restarts from 0 and creditsShown is
            // set. Until then the view is not scrolled.
            if (bestLevel < 24 && !creditsShown) {
                creditsShown = false;
            } else if (!creditsShown) {
                creditsShown = true;
                bestLevel = 0;
            }
            // bestStage ends equal to bestScore, so this clamps to the end point.
            if (bestLevel > bestStage) {
                bestLevel = bestStage;
            }
            if ((keyStates[2] & 16416) != 0) {
                bestLevel = bestScore;
                return;
            }
        } else if (!fireHeld) {
            // Any key on keyStates[2], or reaching the end, starts the level and releases the path
            // arrays.
            if (keyStates[2] != 0 || bestLevel == bestScore) {
                startLevel(inBounds(targetPos[0], targetPos[1]));
                centerOnTarget(targetPos);
                state = 0;
                boardChanged = true;
                highScores = null;
                highScoreTimes = null;
                System.gc();
                return;
            }
        } else {
            // With fireHeld set, stepping is manual. Masks 1028 and 2304 on keyStates[1] move 3
            // points forward or back, and bit 1 starts the level without releasing the arrays.
            // animating stops the automatic stepping above.
            animating = true;
            scrollTo(highScores[bestLevel], highScoreTimes[bestLevel]);
            if ((keyStates[1] & 1028) != 0) {
                bestLevel += 3;
                if (bestLevel > bestScore) {
                    bestLevel = bestScore;
                }
            }
            if ((keyStates[1] & 2304) != 0) {
                bestLevel -= 3;
                if (bestLevel < 0) {
                    bestLevel = 0;
                }
            }
            if ((keyStates[1] & 1) != 0) {
                startLevel(inBounds(targetPos[0], targetPos[1]));
                centerOnTarget(targetPos);
                state = 0;
                boardChanged = true;
            }
        }
    }

    /**
     * Builds the path from boardStart followed by candidateCells in reverse order. Each segment is
     * split into (distance >> 15) / 8 points. A distance of 2097152 gives 64 / 8 = 8 points.
     */
    private static void initCourse() {
        int[][] path;
        (path = new int[1 + candidateCells.length][3])[0] = boardStart;
        for (int r = 1; r <= candidateCells.length; r++) {
            path[r] = candidateCells[candidateCells.length - r];
        }
        creditsShown = false;
        bestScore = 0;
        for (int r = 0; r < path.length - 1; r++) {
            bestScore += (distance(path[r], path[r + 1]) >> 15) / 8;
        }
        // The old arrays are dropped and collected first, so they can be reclaimed before the new
        // ones are allocated.
        highScores = null;
        highScoreTimes = null;
        System.gc();
        // One extra slot holds the final point, written after the loop.
        highScores = new int[bestScore + 1];
        highScoreTimes = new int[bestScore + 1];
        highScores[0] = path[0][0];
        highScoreTimes[0] = path[0][1];
        int fill = 0;
        // interpolate intermediate points along each path segment
        for (int s = 0; s < path.length - 1; s++) {
            int steps;
            // Segments shorter than one step are skipped. stepX and stepY are truncated by integer
            // division, so the last interpolated point of a segment can fall short. The next
            // segment still restarts from its exact start point.
            if ((steps = (distance(path[s], path[s + 1]) >> 15) / 8) != 0) {
                int stepX = (path[s + 1][0] - path[s][0]) / steps;
                int stepY = (path[s + 1][1] - path[s][1]) / steps;
                highScores[fill] = path[s][0];
                highScoreTimes[fill] = path[s][1];
                for (int k = 1 + fill; k < steps + fill; k++) {
                    highScores[k] = highScores[k - 1] + stepX;
                    highScoreTimes[k] = highScoreTimes[k - 1] + stepY;
                }
                fill += steps;
            }
        }
        highScores[bestScore] = path[path.length - 1][0];
        highScoreTimes[bestScore] = path[path.length - 1][1];
        bestStage = fill;
        bestLevel = 0;
        state = 16;
        startLevel(false);
        centerOnTarget(boardStart);
        resetKeys(0);
        boardChanged = true;
        if (aimY == 0) {}
        requestSound(1);
    }
}
