import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames in the SPR1 format (little-endian): "SPR1", u8 bpp, u8 paletteCount,
 * u8 colorCount, u8 flags, u16 frameCount, paletteCount*colorCount ARGB ints, per frame s16 ox,
 * s16 oy, u8 w, u8 h, then (if flags bit 0) the font block u8 lineHeight, s8 tracking,
 * u8 spaceWidth, then the pixel rows of all frames (MSB first, each row padded to a byte).
 * A sprite with a font block also draws text; its glyphs are found through the shared map
 * {@link #charMap}.
 */
public final class Sprite {
    /** Character map: one u16 LE code point per glyph frame, in frame order. */
    public static byte[] charMap;
    /** Width of the text last measured by measureText. */
    public static int lastTextWidth;
    /** Extra pixels between text lines. */
    public int spacing;
    /** Current palette, used by every draw. */
    public int palette;
    public int frameCount;
    /** [palette][colour] as ARGB. */
    public int[][] palettes = new int[0][];
    /** Raw pixel rows of all frames as stored; null after buildCache freed them. */
    public byte[] pixels;
    private int bpp;
    private int[] frameX;
    private int[] frameY;
    private int[] frameW;
    private int[] frameH;
    /** Index of each frame's first byte in pixels. */
    private int[] frameStart;
    private int lineHeight;
    private int tracking;
    private int spaceWidth;
    /** [palette][frame]; a palette's row is made when its first frame is cached. */
    private Image[][] cache = new Image[0][];

    /**
     * A null array gives an empty sprite: no frames, and text takes no room.
     */
    public void load(byte[] bytes, int offset) {
        if (bytes == null) return;
        int o = offset;
        bpp = bytes[o + 4];
        int paletteCount = bytes[o + 5] & 255;
        int colorCount = bytes[o + 6] & 255;
        int flags = bytes[o + 7];
        frameCount = bytes[o + 8] & 255 | (bytes[o + 9] & 255) << 8;
        o += 10;
        palettes = new int[paletteCount][colorCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colorCount; c++, o += 4) {
                palettes[p][c] = bytes[o] & 255 | (bytes[o + 1] & 255) << 8 | (bytes[o + 2] & 255) << 16 | bytes[o + 3] << 24;
            }
        }
        frameX = new int[frameCount];
        frameY = new int[frameCount];
        frameW = new int[frameCount];
        frameH = new int[frameCount];
        frameStart = new int[frameCount];
        int size = 0;
        for (int f = 0; f < frameCount; f++, o += 6) {
            frameX[f] = (short)(bytes[o] & 255 | bytes[o + 1] << 8);
            frameY[f] = (short)(bytes[o + 2] & 255 | bytes[o + 3] << 8);
            frameW[f] = bytes[o + 4] & 255;
            frameH[f] = bytes[o + 5] & 255;
            frameStart[f] = size;
            size += frameH[f] * ((frameW[f] * bpp + 7) >> 3);
            if (frameH[f] > lineHeight) lineHeight = frameH[f];
        }
        if ((flags & 1) != 0) {
            lineHeight = bytes[o] & 255;
            tracking = bytes[o + 1];
            spaceWidth = bytes[o + 2] & 255;
            o += 3;
        }
        pixels = new byte[size];
        System.arraycopy(bytes, o, pixels, 0, size);
        cache = new Image[paletteCount][];
    }

    /**
     * Caches the images of frames first..last (last -1 means the last frame) in the given
     * palette. The current palette does not change.
     */
    public void prepareFrames(int palette, int first, int last, int unused) {
        if (last < 0) last = frameCount - 1;
        for (int f = first; f <= last; f++) {
            image(palette, f);
        }
    }

    /**
     * Ends caching. The raw pixels are freed only when every frame is cached in every palette,
     * so no later draw and no reader of pixels can need them.
     */
    public void buildCache() {
        for (int p = 0; p < cache.length; p++) {
            for (int f = 0; f < frameCount; f++) {
                if (frameW[f] > 0 && frameH[f] > 0 && (cache[p] == null || cache[p][f] == null)) return;
            }
        }
        pixels = null;
    }

    public void setPalette(int p) {
        palette = p;
    }

    /**
     * Draws the frame's image with its top-left at (x+ox, y+oy). A frame index out of range
     * draws nothing.
     */
    public void drawFrame(Graphics g, int frame, int x, int y) {
        Image img = image(palette, frame);
        if (img != null) g.drawImage(img, x + frameX[frame], y + frameY[frame], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Like drawFrame, but bit 0 of flags mirrors x and bit 1 mirrors y, in place inside the
     * frame's rectangle.
     */
    public void drawFrameTransformed(Graphics g, int frame, int x, int y, int flags) {
        Image img = image(palette, frame);
        // 1 is TRANS_MIRROR, 2 TRANS_MIRROR_ROT180 (a vertical mirror), 3 TRANS_ROT180.
        int transform = (flags & 3) == 1 ? 2 : (flags & 3) == 2 ? 1 : flags & 3;
        if (img != null) g.drawRegion(img, 0, 0, frameW[frame], frameH[frame], transform, x + frameX[frame], y + frameY[frame], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text; '\n' starts a new line. The anchor (MIDP bits) places the whole block
     * vertically and each line horizontally.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawWrappedText(g, s, wrapText(s, Integer.MAX_VALUE), x, y, 0, -1, anchor);
    }

    /**
     * Like drawString, but also wraps lines wider than 124 pixels.
     */
    public void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        drawWrappedText(g, s, wrapText(s, 124), x, y, 0, -1, anchor);
    }

    /**
     * Breaks s into lines no wider than maxWidth, at '\n' and spaces; a word too long for a line
     * is split. Returns the line count, then the start and end character offset of each line.
     * Null or empty text gives {0}; a final '\n' adds no empty line.
     */
    public short[] wrapText(String s, int maxWidth) {
        if (s == null) return new short[1];
        int len = s.length();
        short[] lines = new short[1 + 2 * len];
        int n = 0;
        int pos = 0;
        while (pos < len) {
            int end = pos;
            int width = 0;
            int space = -1;
            char c;
            while (end < len && (c = s.charAt(end)) != '\n') {
                int a = advance(c);
                if (width + a > maxWidth) break;
                if (c == ' ') space = end;
                width += a;
                end++;
            }
            if (end < len && s.charAt(end) != '\n') {
                // The line is full: break at the space that overflows, else at the last space,
                // else split the word (taking at least one character).
                if (s.charAt(end) != ' ') {
                    if (space > pos) end = space;
                    else if (end == pos) end++;
                }
            }
            lines[1 + 2 * n] = (short)pos;
            lines[2 + 2 * n] = (short)end;
            n++;
            // A line break or the space the line broke at is dropped.
            pos = end < len && (s.charAt(end) == '\n' || s.charAt(end) == ' ') ? end + 1 : end;
        }
        lines[0] = (short)n;
        short[] result = new short[1 + 2 * n];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /**
     * Draws lines firstLine..lastLine (-1 means the last) of a wrapText result, one every
     * getHeight()+spacing pixels. The anchor places the whole block vertically and each line
     * horizontally.
     */
    public void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lastLine, int anchor) {
        if (lastLine < 0 || lastLine >= lines[0]) lastLine = lines[0] - 1;
        if (lastLine < firstLine) return;
        int pitch = getHeight() + spacing;
        int blockHeight = (lastLine - firstLine + 1) * pitch - spacing;
        if ((anchor & Graphics.BOTTOM) != 0) y -= blockHeight;
        else if ((anchor & Graphics.VCENTER) != 0) y -= blockHeight / 2;
        for (int i = firstLine; i <= lastLine; i++, y += pitch) {
            int start = lines[1 + 2 * i];
            int end = lines[2 + 2 * i];
            int w = textWidth(s, start, end);
            int lx = (anchor & Graphics.RIGHT) != 0 ? x - w : (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : x;
            for (int c = start; c < end; c++) {
                int frame = glyph(s.charAt(c));
                if (frame >= 0) drawFrame(g, frame, lx, y);
                lx += advance(s.charAt(c));
            }
        }
    }

    /**
     * Returns the width of the widest line of s and stores it in lastTextWidth.
     */
    public int measureText(String s) {
        short[] lines = wrapText(s, Integer.MAX_VALUE);
        int max = 0;
        for (int i = 0; i < lines[0]; i++) {
            max = Math.max(max, textWidth(s, lines[1 + 2 * i], lines[2 + 2 * i]));
        }
        lastTextWidth = max;
        return max;
    }

    /**
     * The font's line height, or the tallest frame's height if there is no font block.
     */
    public int getHeight() {
        return lineHeight;
    }

    /**
     * The frame's cached image in palette p, made and cached on first use. Null for a frame out
     * of range, an empty frame, or a frame whose pixels were freed. A palette out of range
     * means palette 0.
     */
    private Image image(int p, int frame) {
        if (frame < 0 || frame >= frameCount) return null;
        if (p < 0 || p >= cache.length) p = 0;
        if (cache[p] == null) cache[p] = new Image[frameCount];
        int w = frameW[frame];
        int h = frameH[frame];
        if (cache[p][frame] == null && pixels != null && w > 0 && h > 0) {
            int[] argb = new int[w * h];
            int[] colors = palettes[p];
            int rowBytes = (w * bpp + 7) >> 3;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int bit = x * bpp;
                    int v = pixels[frameStart[frame] + y * rowBytes + (bit >> 3)] >> (8 - bpp - (bit & 7)) & (1 << bpp) - 1;
                    argb[y * w + x] = v < colors.length ? colors[v] : 0;
                }
            }
            cache[p][frame] = Image.createRGBImage(argb, w, h, true);
        }
        return cache[p][frame];
    }

    /**
     * The glyph frame of c in the character map, or -1.
     */
    private int glyph(char c) {
        for (int f = 0; charMap != null && f < frameCount && 2 * f + 1 < charMap.length; f++) {
            if ((charMap[2 * f] & 255 | (charMap[2 * f + 1] & 255) << 8) == c) return f;
        }
        return -1;
    }

    private int advance(char c) {
        int f = glyph(c);
        return f < 0 ? spaceWidth : frameW[f] + tracking;
    }

    private int textWidth(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += advance(s.charAt(i));
        }
        return w;
    }
}
