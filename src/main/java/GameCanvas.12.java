import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static Sprite sprite;
    public static Graphics g;
    public static boolean active;
    public static Sprite[] sprites;
    public static boolean firstRun = true;
    public static boolean levelComplete = false;
    public static int[] playerPos = new int[3];
    public static int[] targetPos2;
    public static int mapWidth;
    public static int mapHeight;
    public static int state;
    public static int counter;
    public static int[] targetPos; // target position (enemy tower)
    public static Image iconImage;
    public static int mapWidth2;
    public static int livesDisplay;
    public static int levelDisplay;
    public static int comboDisplay;
    public static int cellSize;
    public static int bonusDisplay;
    public static int margin;
    public static boolean markerVisible;
    public static boolean isMuted;
    public static int mapX;
    public static int[] palette;

    static private void drawMarkers(boolean apuntar) {
        // Cleared on every call, so it stays false when the method returns early.
        levelComplete = false;

        if (!markerVisible)
            return;

        if (state == 16 || state == 4) {
            markerVisible = false;
            return;
        }

        g.drawImage(iconImage, mapX, 78, 10);

        // Anchor 10 is RIGHT|VCENTER, so mapX is the image's right edge and 78 is its vertical
        // centre. The "- mapWidth2" and "- (livesDisplay >> 1)" terms below bring each point back
        // to the top-left plus margin.
        final int cx = mapX + margin;
        final int cy = 78 + margin;

        sprites[2].draw(g, 48, levelDisplay + cx - mapWidth2, comboDisplay + cy - (livesDisplay >> 1));

        // player tower
        final int px = ((fixedDiv(bonusDisplay, playerPos[0] >> 1) * 11) / 16 >> 16) + cx - (mapWidth2);
        final int py = ((fixedDiv(bonusDisplay, playerPos[1] >> 1) * 11) / 16 >> 16) + cy - (livesDisplay >> 1);

        // enemy tower
        final int ex = ((fixedDiv(bonusDisplay, targetPos[0] >> 1) * 11) / 16 >> 16) + cx - (mapWidth2);
        final int ey = ((fixedDiv(bonusDisplay, targetPos[1] >> 1) * 11) / 16 >> 16) + cy - (livesDisplay >> 1);

        g.setColor(0xff0000);

        // dibuja pistas
        if (!apuntar) {
            g.setColor(0xffffff);
            // Within 5 px of the image's bottom edge, the target is drawn 3 px higher and
            // levelComplete is set.
            if (ey > cy + livesDisplay / 2 - 5) {

                levelComplete = true;

                g.drawRect(ex - 2, ey - 5, 4, 4);

            } else {
                g.drawRect(ex - 2, ey - 2, 4, 4);
            }

            g.setColor(0xff7200);
        } else {
            // dragging crosshair
            if (ey > cy + livesDisplay / 2 - 5) {

                levelComplete = true;

                g.drawLine(ex - 2, ey - 2 - 3, ex + 2, ey + 2 - 3);
                g.drawLine(ex - 2, ey + 2 - 3, ex + 2, ey - 2 - 3);


            } else {

                g.drawLine(ex - 2, ey - 2, ex + 2, ey + 2);
                g.drawLine(ex - 2, ey + 2, ex + 2, ey - 2);
            }


        }


        if (ey > cy + livesDisplay / 2 - 5) {

            levelComplete = true;

            g.drawLine(px, py, ex, ey - 3);
        }
        else
            g.drawLine(px, py, ex, ey);

    }

    static private void buildMapImage() {
        System.gc();

        // grow the cell size until the minimap is large enough
        cellSize = 1;
        // Starts at cellSize 2 and stops once the height reaches 50 or both sides reach 35.
        // Example: a 64x64 map at cellSize 2 gives (32*2)*11/16 = 44 rows and 45 columns, so the
        // loop ends there.
        do {
            cellSize++;
            livesDisplay = (mapHeight >> 1) * cellSize;
            livesDisplay = (livesDisplay * 11) / 16;
            mapWidth2 = (mapWidth >> 1) * cellSize;
            mapWidth2 = ((mapWidth2 * 11) / 16) + 1;
        } while (livesDisplay < 50 &&
                !((livesDisplay >= 35) && (mapWidth2 >= 35)));

        bonusDisplay = fixedDiv(cellSize << 16, 1048576);

        final byte[] sheetH = new byte[mapWidth2 * livesDisplay];

        for (int y = 0; y < livesDisplay; y++) {
            for (int x = 0; x < mapWidth2; x++) {
                // This maps a minimap pixel back to map coordinates, and *16/11 undoes the 11/16
                // shrink. With cellSize 2, x=10 gives 160, then 232.
                final int x0 = (x + 0) * 16 / cellSize << 1;
                final int y0 = (y + 0) * 16 / cellSize << 1;

                int e1 = getTerrainType((x0 * 16) / 11, (y0 * 16) / 11);

                if (e1 == 5)
                    e1 = 0;

                sheetH[x + (y * mapWidth2)] = (byte) e1;
            }
        }

        int imgW = (margin * 2) + mapWidth2;
        int imgH = (margin * 2) + livesDisplay;

        final int[] buf = new int[imgW * imgH];
        final int L = buf.length;
        // Opaque black, which is what the margin shows because createRGBImage is called with alpha
        // processing.
        for (int i = 0; i < L; i++)
            buf[i] = 0xFF000000;

        int idx;
        for (int y = 0; y < livesDisplay; y++) {
            for (int x = 0; x < mapWidth2; x++) {
                final int z = sheetH[x + (y * mapWidth2)];
                // The last row and column compare against themselves, so no index goes past the
                // sheet.
                final int o = sheetH[x + (((y == livesDisplay - 1) ? y : y + 1) * mapWidth2)];
                final int u = sheetH[(((x == mapWidth2 - 1) ? x : x + 1) + (y * mapWidth2))];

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
                    final int t = sheetH[x + (((y == 0) ? y : y - 1) * mapWidth2)];
                    final int l = sheetH[(((x == 0) ? x : x - 1) + (y * mapWidth2))];

                    if ((z != t) || (z != o) || (z != l) || (z != u))
                        b = (z * 2) + 1;
                    else
                        b = z * 2;
                }

                idx = (x + margin) + ((y + margin) * imgW);
                // The palette needs an even and an odd entry for every terrain type.
                buf[idx] = palette[b];
            }
        }

        // From here on, both sizes include the margins, and drawMarkers relies on that.
        mapWidth2 = imgW;
        livesDisplay = imgH;

        iconImage = Image.createRGBImage(buf, mapWidth2, livesDisplay, true);
        System.gc();

        levelDisplay = fixedDiv(bonusDisplay, targetPos2[0] >> 1) >> 16;
        levelDisplay = (levelDisplay * 11) / 16;

        comboDisplay = fixedDiv(bonusDisplay, targetPos2[1] >> 1) >> 16;
        comboDisplay = (comboDisplay * 11) / 16;

        markerVisible = false;


        if (firstRun) {
            isMuted = true;
            firstRun = false;
        }


    }


}
