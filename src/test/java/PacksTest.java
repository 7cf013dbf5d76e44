/*
 * Checks, by calling the game's own loader and lookup methods through Emulator.call, that the
 * packs hold everything GameCanvas reads: /d1 tables, text ids, math tables, menu blocks, sprites,
 * sounds and hole data. boot starts the game once and reads GameCanvas.java, so literals() can
 * pull the ids the code uses straight from its source. Tests that load a pack (/d1, /m, /hN) call
 * clearResources when done.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The packs read back through the game's own pack, table and text code give what the callers
 * need. The game loads them as it starts: /d1's tables and texts, /snd, the /d2 sprites.
 */
public class PacksTest {
    /**
     * Marks a menu entry slot with no text: the soft-key checks accept it in place of a text id,
     * and the item loop skips it.
     */
    static final int EMPTY = 16383;
    static String source;

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
        // At most 60 frames, so a boot that never reaches state 13 fails the assertion instead of
        // hanging.
        for (int i = 0; i < 60 && GameCanvas.state != 13; i++) Emulator.frame();
        assertEquals(13, GameCanvas.state);
        source = new String(Files.readAllBytes(Paths.get("src/main/java/GameCanvas.java")), "UTF-8");
    }

    /** Every number the regex captures in GameCanvas.java. */
    static Set<Integer> literals(String regex) {
        Set<Integer> found = new TreeSet<Integer>();
        // Every group that took part in a match is added, and groups outside the matched
        // alternative give null and are skipped. The TreeSet drops duplicate ids and keeps them
        // sorted.
        for (Matcher m = Pattern.compile(regex).matcher(source); m.find();) {
            for (int g = 1; g <= m.groupCount(); g++) {
                if (m.group(g) != null) found.add(Integer.valueOf(m.group(g)));
            }
        }
        return found;
    }

    static String text(int id) throws Exception {
        return (String) Emulator.call("getText", id);
    }

    static void assertText(String where, int id) throws Exception {
        // The bound is checked first, so text() is never called with an id past the end of
        // textEndOffsets.
        assertTrue(where + ": text " + id + " missing", id < GameCanvas.textEndOffsets.length);
        assertFalse(where + ": text " + id + " empty", text(id).isEmpty());
    }

    static byte[] entry(int i) throws Exception {
        return (byte[]) Emulator.call("getResource", i);
    }

    @Test
    public void everyD1ArrayTheCodeReadsIsNonEmpty() throws Exception {
        assertTrue((Boolean) Emulator.call("loadResourceFile", "/d1"));
        // packOffsetCount holds one offset more than there are entries, so this means 49 entries
        // in /d1.
        assertEquals(49, GameCanvas.packOffsetCount - 1);
        for (int i : new int[] {12, 13, 18, 19, 20, 21, 22, 23, 24, 28, 29}) {
            assertTrue("int table " + i, ((int[]) Emulator.call("getIntArray", i)).length > 0);
        }
        for (int i : new int[] {6, 10, 11, 16, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47}) {
            assertTrue("short table " + i, ((short[]) Emulator.call("getShortArray", i)).length > 0);
        }
        // Unloads /d1 so the state of later tests does not depend on this one.
        Emulator.call("clearResources");
    }

    @Test
    public void everyTextIdTheCodeUsesExists() throws Exception {
        // The regex below puts A in the first group and B or N in the second, matching getText(N)
        // and getText(c ? A : B). For example, getText(x ? 12 : 14) adds both 12 and 14.
        assertEquals(326, GameCanvas.textEndOffsets.length);
        // Literal ids, also both sides of a "? a : b".
        for (int id : literals("getText\\((?:[^();]*\\?\\s*(\\d+)\\s*:\\s*|)(\\d+)\\)")) assertText("literal", id);
        // Ids the code computes from a base: names, opponents, courses, lengths, holes, scoring
        // modes, difficulties, rewards, help pages, terrains, clubs, skills, career stages, credits.
        int[][] ranges = {{29, 47}, {49, 50}, {52, 69}, {78, 80}, {101, 103}, {137, 145}, {170, 176}, {179, 193},
            {211, 213}, {227, 228}, {251, 286}, {310, 311}};
        // Ranges include both ends, so {49, 50} checks 49 and 50.
        for (int[] r : ranges) {
            for (int id = r[0]; id <= r[1]; id++) assertText("computed", id);
        }
    }

    @Test
    public void mathTablesGiveTheirFunctions() throws Exception {
        // Exact where the table is read directly or with one refinement; larger values drop low
        // bits (approxSqrt), within 1%.
        for (long v = 0; v < 1L << 42; v = v < 1 << 16 ? v + 1 : v * 101 / 100) {
            // v steps by one below 65536, where the root must equal floor(sqrt(v)). Past that it
            // grows by 1% a step, for example 65536 to 66191, and the root may be off by under 1%.
            long r = (Long) Emulator.call("integerSqrt", v);
            double root = Math.sqrt(v);
            assertTrue("sqrt " + v + " = " + r, v < 1 << 16 ? r == (long) root : Math.abs(r - root) < root / 100);
        }
        for (int n = 0; n < 4096; n++) {
            // A full turn is 4096 steps and the result is scaled by 4096, so n = 1024 must give
            // 4096 within 1.
            assertEquals("sine " + n, 4096 * Math.sin(n * Math.PI / 2048), (Integer) Emulator.call("sineLookup", n), 1);
        }
        for (int a = 0; a < 4096; a += 5) {
            int x = (int) Math.round(1000 * Math.cos(a * Math.PI / 2048));
            int y = (int) Math.round(1000 * Math.sin(a * Math.PI / 2048));
            // Masking with 4095 folds the error around the circle: a returned 4095 for a = 0 gives
            // d = 4095, which is accepted as one step short.
            int d = ((Integer) Emulator.call("atan2Angle", x, y) - a) & 4095;
            assertTrue("atan2 " + a + " off by " + d, d <= 3 || d >= 4093);
        }
    }

    @Test
    public void everyScreenTheCodeOpensHasItsBlock() throws Exception {
        // Screen ids come from openMenu calls and from assignments to operation and screenId. Only
        // the low byte selects the block, for example 262149 & 255 = 5.
        Set<Integer> ids = literals("(?:openMenu\\(|operation = |screenId = )(\\d+)");
        assertTrue(ids.containsAll(Arrays.asList(65536, 262149, 65553)));
        for (int id : ids) {
            // A block runs from menuOffsets[k] up to menuOffsets[k + 1], and each offset is masked
            // to an unsigned byte.
            int start = GameCanvas.menuOffsets[id & 255] & 255, end = GameCanvas.menuOffsets[(id & 255) + 1] & 255;
            // At least one item plus the two soft-key entries that end every block.
            assertTrue("screen " + id + " has no block", end - start >= 3);
            int left = GameCanvas.menuEntries[end - 2], right = GameCanvas.menuEntries[end - 1];
            assertTrue("screen " + id + " left soft key " + left, left >= 312 && left <= 315 || left == EMPTY);
            assertTrue("screen " + id + " right soft key " + right, right == 312 || right == EMPTY);
            for (int i = start; i < end; i++) {
                if (GameCanvas.menuEntries[i] != EMPTY) assertText("screen " + id, GameCanvas.menuEntries[i]);
            }
        }
        // Items the code writes: options item 5, in-game options item 4, pause item 4.
        for (int[] slot : new int[][] {{11, 5}, {16, 4}, {17, 4}}) {
            // The item the code writes must lie before the two soft keys: start + item < end - 2.
            assertTrue((GameCanvas.menuOffsets[slot[0]] & 255) + slot[1] < (GameCanvas.menuOffsets[slot[0] + 1] & 255) - 2);
        }
        // The 18 hole labels of the round setup, read with a signed offset.
        for (int h = 0; h < 18; h++) assertText("hole label", GameCanvas.menuEntries[GameCanvas.menuOffsets[9] + h + 1]);
    }

    @Test
    public void spritesAndSoundsAreWhatTheirCallersOpen() throws Exception {
        assertEquals(12, GameCanvas.sprites.length);
        // Highest frame each caller draws, plus one; sprite 6 is drawn in palettes 0 to 2.
        int[] frames = {1, 5, 58, 6, 2, 3, 1, 1, 1, 1, 24, 24};
        for (int i = 0; i < 12; i++) assertTrue("sprite " + i, GameCanvas.sprites[i].frameCount >= frames[i]);
        // Sprite 6 must carry at least 3 palettes.
        assertTrue(GameCanvas.sprites[6].palettes.length >= 3);
        for (int i = 1; i <= 8; i++) {
            ByteArrayInputStream in = SoundManager.soundData[i];
            // reset returns the stream to its start (no mark is set). Resetting again afterwards
            // leaves it unread for the game.
            in.reset();
            if (i == 7) {
                byte[] head = new byte[6];
                in.read(head);
                assertEquals("#!AMR\n", new String(head, "ISO-8859-1"));
            } else {
                assertNotNull(MidiSystem.getSequence(in));
            }
            in.reset();
        }
    }

    @Test
    public void everyHoleTheMenusOfferHasItsDataAndPar() throws Exception {
        assertTrue((Boolean) Emulator.call("loadResourceFile", "/m"));
        Sprite tiles = new Sprite();
        // Tile frames come from entry 0, and entry 2 must hold one byte per frame.
        tiles.load(entry(0), 0);
        assertEquals(tiles.frameCount, entry(2).length);
        for (int course = 0; course < 3; course++) {
            for (int hole = 1; hole <= 18; hole++) {
                // Courses 0 and 1 number holes consecutively (course 1, hole 3 gives index 20),
                // and course 2 goes through course2HoleMap.
                int index = course == 2 ? GameCanvas.course2HoleMap[hole - 1] : course * 18 + hole - 1;
                String at = "course " + course + " hole " + hole;
                assertTrue(at + " par", GameCanvas.holePars[index] >= 3 && GameCanvas.holePars[index] <= 5);
                // Each /hN pack holds nine holes of six entries each. Index 20 opens /h2 with base
                // 20 % 9 * 6 = 12.
                assertTrue(at, (Boolean) Emulator.call("loadResourceFile", "/h" + index / 9));
                int base = index % 9 * 6;
                for (int k = 0; k < 6; k++) assertNotNull(at + " entry " + k, entry(base + k));
                for (int map : new int[] {base, base + 3}) {
                    byte[] tilesUsed = entry(map);
                    // A map ends with three bytes, the first two being width and height, whose
                    // product must equal the tile count. Each tile is either 255 or a valid tile
                    // frame.
                    int n = tilesUsed.length - 3;
                    assertEquals(at, n, (tilesUsed[n] & 255) * (tilesUsed[n + 1] & 255));
                    for (int i = 0; i < n; i++) {
                        assertTrue(at, (tilesUsed[i] & 255) == 255 || (tilesUsed[i] & 255) < tiles.frameCount);
                    }
                }
                byte[] head = entry(base + 1);
                // Byte 18 holds a positive count, with four bytes per item from byte 19 on.
                assertTrue(at, head[18] > 0 && head.length >= 19 + 4 * head[18]);
            }
        }
        // Unloads the hole packs so later tests start with nothing loaded.
        Emulator.call("clearResources");
    }
}
