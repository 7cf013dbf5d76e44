/*
 * Tests Sprite against SPR1 byte arrays built by spr, covering loading at an offset, font metrics,
 * wrapping, anchored text, palettes, origins, mirroring and the frame cache. setUp starts the
 * Emulator, sets the static Sprite.charMap and loads FONT and SHEET before each test. Drawing
 * tests paint onto blank Emulator images and read them back with Emulator.rgb, where untouched
 * pixels read 0. box reduces a picture to the bounding box of its lit pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest {
    /** 1 bpp font, palettes white and red: 'A' 3x5, 'B' 5x5, both solid; height 5, tracking 1, space 2. */
    private static final byte[] FONT = spr(1, new int[][] {{0, 0xFFFFFFFF}, {0, 0xFFFF0000}},
            new int[][] {{0, 0, 3, 5}, {0, 0, 5, 5}}, new int[] {5, 1, 2},
            0xE0, 0xE0, 0xE0, 0xE0, 0xE0, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8);
    /** 2 bpp, no font block: one 3x2 frame at origin (-1,-2), rows [red, green, -] and [-, -, blue]. */
    private static final byte[] SHEET = spr(2, new int[][] {{0, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF}},
            new int[][] {{-1, -2, 3, 2}}, null, 0x60, 0x0C);
    /**
     * JUnit builds a new test instance per test method, so these Sprites start fresh and spacing
     * or setPalette changes do not carry over. Static fields such as charMap and lastTextWidth do
     * carry over.
     */
    private Sprite font = new Sprite();
    private Sprite sheet = new Sprite();

    /**
     * Writes the header: magic, bpp, palette count, colours per palette (taken from the first
     * palette only), font flag and a 2-byte frame count. Then come every colour in 4 bytes, each
     * frame as 2-byte x and y plus 1-byte width and height, the optional font block and the raw
     * pixel bytes.
     */
    private static byte[] spr(int bpp, int[][] palettes, int[][] frames, int[] fontBlock, int... rows) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write('S'); b.write('P'); b.write('R'); b.write('1');
        b.write(bpp); b.write(palettes.length); b.write(palettes[0].length); b.write(fontBlock != null ? 1 : 0);
        le(b, frames.length, 2);
        for (int[] p : palettes) for (int c : p) le(b, c, 4);
        for (int[] f : frames) { le(b, f[0], 2); le(b, f[1], 2); b.write(f[2]); b.write(f[3]); }
        if (fontBlock != null) for (int v : fontBlock) b.write(v);
        for (int r : rows) b.write(r);
        return b.toByteArray();
    }

    private static void le(ByteArrayOutputStream b, int v, int bytes) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so shifting by 8*i emits byte i
        // least significant first; -2 written in 2 bytes becomes 0xFE, 0xFF.
        for (int i = 0; i < bytes; i++) b.write(v >> 8 * i);
    }

    /** {minX, minY, maxX, maxY} of the non-black pixels. */
    private static int[] box(Image image) {
        int w = image.getWidth();
        int[] px = Emulator.rgb(image);
        // Max values start at -1, so a picture with no lit pixel reports maxX -1, which
        // drawFrameIgnoresFrameOutOfRange relies on.
        int[] box = {w, px.length, -1, -1};
        for (int i = 0; i < px.length; i++) {
            if (px[i] == 0) continue;
            box[0] = Math.min(box[0], i % w); box[1] = Math.min(box[1], i / w);
            box[2] = Math.max(box[2], i % w); box[3] = Math.max(box[3], i / w);
        }
        return box;
    }

    @Before
    public void setUp() throws Exception {
        Emulator.init();
        Sprite.charMap = new byte[] {'A', 0, 'B', 0};
        font.load(FONT, 0);
        sheet.load(SHEET, 0);
    }

    @Test
    public void loadReadsHeaderPalettesFramesAndFontBlockAtOffset() {
        // Three leading unused bytes check that load reads from its offset argument rather than
        // index 0.
        byte[] shifted = new byte[3 + FONT.length];
        System.arraycopy(FONT, 0, shifted, 3, FONT.length);
        Sprite s = new Sprite();
        s.load(shifted, 3);
        assertEquals(2, s.frameCount);
        assertEquals(0xFFFF0000, s.palettes[1][1]);
        // At 1 bpp each of the five 'A' rows and five 'B' rows is one byte, so 'B' starts at index
        // 5.
        assertEquals(10, s.pixels.length);
        assertEquals((byte) 0xF8, s.pixels[5]);
        assertEquals(5, s.getHeight());
    }

    @Test
    public void heightWithoutFontBlockIsTallestFrame() {
        assertEquals(2, sheet.getHeight());
    }

    @Test
    public void nullDataGivesEmptySprite() {
        Sprite s = new Sprite();
        s.load(null, 0);
        s.drawFrame(Emulator.blank(8, 8).getGraphics(), 0, 0, 0);
        assertEquals(0, s.frameCount);
        assertEquals(0, s.measureText("AB"));
    }

    @Test
    public void measureTextGivesWidestLineAndStoresIt() {
        // "AB A" = 4 + 6 + 2 + 4 (glyph width + tracking, space 2)
        assertEquals(16, font.measureText("AB A\nB"));
        assertEquals(16, Sprite.lastTextWidth);
    }

    @Test
    public void wrapTextBreaksAtNewline() {
        // The result is a line count followed by start and end indices per line: "A" is [0,1), the
        // newline at 1 is skipped, and "B" is [2,3).
        assertArrayEquals(new short[] {2, 0, 1, 2, 3}, font.wrapText("A\nB", 124));
    }

    /**
     * "AB AB" measures 4+6+2+4+6 = 22, exactly the limit, so the first line breaks at the space at
     * 5. "BB BB" would be 26, so the second line stops at the space at 8.
     */
    @Test
    public void wrapTextBreaksAtSpaces() {
        // the 1st line ends where a space overflows, the 2nd at the last space before a letter overflows
        assertArrayEquals(new short[] {3, 0, 5, 6, 8, 9, 11}, font.wrapText("AB AB BB BB", 22));
    }

    @Test
    public void wrapTextSplitsTooLongWord() {
        // Each 'B' takes 6, so two fit in 13 but three (18) do not, giving [0,2), [2,4), [4,5). A
        // lone glyph wider than the limit still gets its own line.
        assertArrayEquals(new short[] {3, 0, 2, 2, 4, 4, 5}, font.wrapText("BBBBB", 13));
        assertArrayEquals(new short[] {1, 0, 1}, font.wrapText("B", 3));
    }

    @Test
    public void wrapTextOfNullHasNoLines() {
        assertArrayEquals(new short[] {0}, font.wrapText(null, 124));
    }

    @Test
    public void anchorPlacesText() {
        // "A" is 4 px wide (with tracking) and 5 high; its glyph covers 3x5 px
        int[][] cases = {{3, 30, 30}, {17, 30, 32}, {33, 30, 27}, {40, 28, 27}};
        // Each case is {anchor, left, top} with the Graphics flags. 3 is HCENTER|VCENTER: x = 32 -
        // 4/2 = 30, y = 32 - 5/2 = 30. 17 uses TOP, so y stays 32. 33 uses BOTTOM, so y = 32 - 5 =
        // 27. 40 is RIGHT|BOTTOM, so x = 32 - 4 = 28.
        for (int[] c : cases) {
            Image image = Emulator.blank(64, 64);
            font.drawString(image.getGraphics(), "A", 32, 32, c[0]);
            assertArrayEquals("anchor " + c[0], new int[] {c[1], c[2], c[1] + 2, c[2] + 4}, box(image));
        }
    }

    @Test
    public void anchorPlacesBlockVerticallyAndEachLineHorizontally() {
        Image image = Emulator.blank(64, 64);
        font.spacing = 1;
        font.drawString(image.getGraphics(), "A\nB", 32, 32, 33);
        // block height 5 + 1 + 5: "A" (4 wide) at (30,21), "B" (6 wide) at (29,27)
        int[] px = Emulator.rgb(image);
        // Column 29 is blank on the top row of "A" but lit on the top row of "B". Row 26 is the
        // one-pixel spacing gap.
        assertEquals(0, px[21 * 64 + 29]);
        assertEquals(0xFFFFFF, px[21 * 64 + 30]);
        assertEquals(0, px[26 * 64 + 29]);
        assertEquals(0xFFFFFF, px[27 * 64 + 29]);
    }

    @Test
    public void drawWrappedWrapsAt124ButDrawStringDoesNot() {
        // Each word is 5 x (4 + 6) = 50 wide and the string is 154. drawWrapped fits two words
        // (102) and moves the third to rows 5 to 9.
        String s = "ABABABABAB ABABABABAB ABABABABAB";
        Image plain = Emulator.blank(160, 16);
        Image wrapped = Emulator.blank(160, 16);
        font.drawString(plain.getGraphics(), s, 0, 0, 20);
        font.drawWrapped(wrapped.getGraphics(), s, 0, 0, 20);
        assertEquals(4, box(plain)[3]);
        assertEquals(9, box(wrapped)[3]);
    }

    @Test
    public void drawFrameUsesOriginOffsetAndPalette() {
        Image image = Emulator.blank(16, 16);
        // Origin (-1,-2) moves the frame drawn at (5,5) to top-left (4,3), covering columns 4 to 6
        // of rows 3 and 4. Palette index 0 leaves (4,4) unpainted.
        sheet.drawFrame(image.getGraphics(), 0, 5, 5);
        int[] px = Emulator.rgb(image);
        assertEquals(0xFF0000, px[3 * 16 + 4]);
        assertEquals(0x00FF00, px[3 * 16 + 5]);
        assertEquals(0, px[4 * 16 + 4]);
        assertEquals(0x0000FF, px[4 * 16 + 6]);
    }

    @Test
    public void drawFrameUsesCurrentPalette() {
        Image image = Emulator.blank(16, 8);
        // After setPalette(1) the same solid frame draws red at x 8 instead of white.
        font.drawFrame(image.getGraphics(), 0, 0, 0);
        font.setPalette(1);
        font.drawFrame(image.getGraphics(), 0, 8, 0);
        int[] px = Emulator.rgb(image);
        assertEquals(0xFFFFFF, px[0]);
        assertEquals(0xFF0000, px[8]);
    }

    @Test
    public void drawFrameIgnoresFrameOutOfRange() {
        Image image = Emulator.blank(16, 16);
        // SHEET has a single frame, so 255 and -1 both fall outside and nothing is painted.
        sheet.drawFrame(image.getGraphics(), 255, 5, 5);
        sheet.drawFrame(image.getGraphics(), -1, 5, 5);
        assertEquals(-1, box(image)[2]);
    }

    @Test
    public void drawFrameTransformedMirrorsInPlace() {
        Image image = Emulator.blank(16, 16);
        // Flags 1 mirrors left to right and flags 2 top to bottom inside the unflipped rectangle:
        // (4,3)-(6,4), and (4,7)-(6,8) for the copy at y 9.
        sheet.drawFrameTransformed(image.getGraphics(), 0, 5, 5, 1);
        sheet.drawFrameTransformed(image.getGraphics(), 0, 5, 9, 2);
        int[] px = Emulator.rgb(image);
        // flags 1: rows [-, green, red] and [blue, -, -] in the same 3x2 rectangle
        assertEquals(0xFF0000, px[3 * 16 + 6]);
        assertEquals(0x0000FF, px[4 * 16 + 4]);
        // flags 2: rows [-, -, blue] and [red, green, -]
        assertEquals(0x0000FF, px[7 * 16 + 6]);
        assertEquals(0xFF0000, px[8 * 16 + 4]);
    }

    @Test
    public void buildCacheFreesPixelsOnlyWhenEveryFrameOfEveryPaletteIsCached() {
        sheet.prepareFrames(0, 0, -1, -1);
        sheet.buildCache();
        font.prepareFrames(0, 0, -1, -1);
        font.buildCache();
        // The one-palette, one-frame SHEET releases its pixels while the two-palette font keeps
        // them. The later draw shows the cached frame still renders red at (4,3).
        assertNull(sheet.pixels);
        assertNotNull(font.pixels);
        Image image = Emulator.blank(16, 16);
        sheet.drawFrame(image.getGraphics(), 0, 5, 5);
        assertEquals(0xFF0000, Emulator.rgb(image)[3 * 16 + 4]);
    }
}
