import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * A round as a player reaches it: main menu, action 16 (set-up menu 6), 315, the hole, through
 * GameCanvas's own code. Hole 1 of course 1 has no wind: a swing of the same power flies the same.
 */
public class RoundTest {
    static GameCanvas game;

    @Before
    public void mainMenu() throws Exception {
        if (game == null) {
            game = Emulator.start().game;
            until(-1, 13, 40);
            key(53, 53); // sound on, title
        } else { // as quitting a round does: stack cleared, unload, main menu
            GameCanvas.roundInProgress = false;
            GameCanvas.menuStackTop = -1;
            Emulator.call("setState", 2);
            Emulator.frames(3);
        }
        GameCanvas.random = new Random(5);
        GameCanvas.longestDrive = 0;
        GameCanvas.playerSkills = 0; // a new golfer's skills (a career win raises them)
        assertEquals(262149, GameCanvas.menuId);
    }

    @Test
    public void holeLoadsWithAProgressBarThenWaitsForFive() throws Exception {
        key(53, -6); // Versus, 315
        assertEquals(4, GameCanvas.state);
        while (GameCanvas.stateTimer < 8) Emulator.frame();
        int[] px = Emulator.rgb(Emulator.screen);
        assertEquals(15226880, px[153 * 128 + 60]); // bar filled to 8 of 16
        assertEquals(23768, px[153 * 128 + 100]);
        assertTrue(until(-1, 7, 30));
        assertEquals(2, Emulator.call("terrainAt", GameCanvas.cupPos)); // hole 1 read: cup on the green
        key(49, -3);
        assertEquals(7, GameCanvas.state);
        key(53);
        assertEquals(16, GameCanvas.playState);
    }

    @Test
    public void flyoverShowsTheHoleUntilFive() {
        load();
        int view = GameCanvas.viewOrigin[1];
        Emulator.frames(20);
        assertEquals(16, GameCanvas.playState);
        assertTrue(GameCanvas.viewOrigin[1] < view); // flying up the hole
        key(53);
        assertEquals(0, GameCanvas.playState);
    }

    @Test
    public void arrowsTurnAndLengthenTheAimWithinTheMapOneTogglesThePanel() {
        tee();
        key(49);
        assertFalse(GameCanvas.minimapVisible);
        key(49);
        assertTrue(GameCanvas.minimapVisible);
        int heading = GameCanvas.aimHeading, reach = GameCanvas.aimDistance;
        hold(-2, 4);
        assertTrue(GameCanvas.aimDistance < reach);
        hold(-1, 4);
        assertEquals(reach, GameCanvas.aimDistance); // up to the driver's range, no further
        hold(-3, 2);
        assertTrue(GameCanvas.aimHeading > heading);
        game.keyPressed(-3);
        int left = Integer.MAX_VALUE;
        for (int i = 0; i < 40; i++) {
            Emulator.frame();
            left = Math.min(left, GameCanvas.aimPoint[0]);
        }
        game.keyReleased(-3);
        assertEquals(0, left); // stopped at the map's edge
    }

    @Test
    public void starAndHashChangeTheClubSkippingClubsNotInTheBag() {
        tee();
        assertEquals(0, GameCanvas.currentClub);
        key(35);
        assertEquals(12, GameCanvas.currentClub); // the putters 14 and 13 are out off the green
        key(42, 42);
        assertEquals(1, GameCanvas.currentClub);
        assertEquals(1, GameCanvas.hudClub); // in the HUD
    }

    @Test
    public void zeroShowsTheCourseMapArrowsScrollZeroReturns() {
        tee();
        key(48);
        assertEquals(19, GameCanvas.playState);
        int row = GameCanvas.mapViewRow;
        hold(-1, 3);
        assertEquals(row - 3, GameCanvas.mapViewRow);
        key(48);
        assertEquals(0, GameCanvas.playState);
    }

    @Test
    public void fiveStartsThePowerMeterZeroCancelsFiveSetsPowerAndAccuracy() {
        tee();
        key(53);
        Emulator.frames(5);
        assertTrue(GameCanvas.swingPower > 0);
        key(48);
        assertEquals(0, GameCanvas.playState);
        key(53);
        Emulator.frames(8);
        key(53);
        assertEquals(4, GameCanvas.meterPhase); // off the green the accuracy bar runs
        key(53);
        assertEquals(2, GameCanvas.playState);
        assertTrue(GameCanvas.shotPathLength > 2);
    }

    @Test
    public void theShotFliesAndRollsTheFarthestBallPlaysNextWithAClubForItsLie() throws Exception {
        tee();
        shot(60);
        int top = 0;
        while (GameCanvas.playState == 2 || GameCanvas.playState == 4) {
            Emulator.frame();
            top = Math.max(top, GameCanvas.currentBallPos[2]);
        }
        assertTrue(top > 0);
        assertTrue(GameCanvas.rollStartIndex < GameCanvas.shotPathLength); // rolled after landing
        assertEquals(173, toHole(GameCanvas.currentBallPos));
        shot(20); // the second golfer, the same keys, stays behind
        assertTrue(aim());
        assertEquals(1, GameCanvas.currentPlayer); // so plays again
        shot(60);
        assertTrue(aim());
        assertEquals(0, GameCanvas.currentPlayer);
        assertEquals(3, GameCanvas.currentClub); // the 2 iron for 173 yards
    }

    @Test
    public void onTheGreenThePutterZoomsSkipsTheAccuracyBarAndDropsIn() {
        tee();
        for (int p : new int[] {60, 60, 0, 0}) shot(p);
        assertTrue(aim());
        assertEquals(1, GameCanvas.clubRow);
        assertEquals(14, GameCanvas.currentClub);
        assertTrue(GameCanvas.zoomedView);
        assertEquals(-2130706433, GameCanvas.heightGridShades[5 * 16 + 8]); // slope shading of a flat green
        key(53);
        while (GameCanvas.swingPower + 153600 < GameCanvas.targetPower) Emulator.frame();
        key(53);
        assertEquals(2, GameCanvas.playState);
        assertTrue(until(11, 6, 200));
        assertEquals(3, GameCanvas.shotResult);
        assertTrue(GameCanvas.playerSlots[0] < 0);
    }

    @Test
    public void resultsShowTheLongestDriveHintsTheTapInAndTheHoleScore() throws Exception {
        tee();
        shot(100);
        assertTrue(banner(216)); // "Longest drive", kept
        assertEquals(211, GameCanvas.longestDrive);
        shot(100); // the second golfer as far
        assertTrue(aim());
        hold(-3, 25); // the first golfer turns into the rough
        for (int p : new int[] {0, -15, 0}) shot(p); // the last from the rough onto the green
        assertTrue(banner(209)); // "On the green"
        shot(30);
        shot(25);
        assertTrue(until(11, 6, 300));
        assertEquals(3, toHole(GameCanvas.currentBallPos));
        assertTrue(until(10, 6, 300)); // tapped in by the same golfer
        assertTrue(banner(202)); // "Bogey"
        assertEquals(5, GameCanvas.holeStrokes);
        shot(0);
        assertTrue(until(-1, 16, 600));
        assertEquals(0, GameCanvas.playerScores[0]); // the hole to the second golfer's par
        assertEquals(1, GameCanvas.opponentScores[0]);
        assertEquals("Player 2 wins", GameCanvas.bannerText); // the round's result
    }

    @Test
    public void theCpuPlaysTheShotsItSearchedAndFiveSkipsThem() throws Exception {
        tee(0, 1); // opponent: CPU
        assertEquals(1, GameCanvas.playerSlots[1]);
        assertTrue(GameCanvas.cpuShotCount > 0); // searched while the hole loaded
        shot(60);
        for (int i = 0; i < 300 && !(GameCanvas.currentPlayer == 1 && GameCanvas.playState == 4); i++) Emulator.frame();
        assertEquals(1, GameCanvas.cpuShotPlayIndex);
        int rest = GameCanvas.shotPath[GameCanvas.shotPathLength - 1][1];
        Emulator.frame();
        assertTrue(GameCanvas.currentBallPos[1] != rest); // in flight
        key(53);
        assertEquals(rest, GameCanvas.currentBallPos[1]);
    }

    @Test
    public void afterEachHoleTheScorecardThenTheNextHoleAfterTheLastTheRoundEnds() {
        key(-2, -2, -2, -2, 53, 53); // career tier 1, stage 1: 3 holes of match play against CPU 1
        boolean banner = false;
        for (int hole = 1; hole <= 3; hole++) {
            assertTrue(until(-1, 7, 60));
            assertEquals(hole, GameCanvas.currentHole);
            key(53, 53);
            while (GameCanvas.state == 6) {
                if (aiming()) shot(-20);
                else if (GameCanvas.playState == 4 && GameCanvas.currentPlayer == 1) key(53);
                banner |= GameCanvas.playState == 17 && GameCanvas.bannerVisible;
                Emulator.frame();
            }
            assertEquals(24, GameCanvas.menuId); // the scorecard, state 16
            assertTrue(GameCanvas.playerScores[hole - 1] != 127);
            key(-6); // 314
        }
        assertTrue(banner); // the round's result
        assertTrue(until(-1, 13, 10));
        assertEquals(262149, GameCanvas.menuId);
    }

    @Test
    public void holesScoreByMatchStrokeOrPointsAndTheBetterTotalWins() throws Exception {
        GameCanvas.currentCourse = 0;
        GameCanvas.currentHole = GameCanvas.lastHole = 1; // par 4
        java.util.Arrays.fill(GameCanvas.playerScores, (byte) 127); // 127: not played
        java.util.Arrays.fill(GameCanvas.opponentScores, (byte) 127);
        int[][] cases = { // scoring, each golfer's strokes to par, their hole results
            {0, -1, 0, 1, 0}, {0, 1, 0, 0, 1}, {0, 1, 1, 0, 0}, {1, -1, 2, -1, 2}, {2, -1, 0, 2, 0}, {2, -2, -3, 5, 8}, {2, 3, -4, 0, 8}};
        for (int[] c : cases) {
            GameCanvas.scoringType = c[0];
            GameCanvas.firstPlayerToPar = (byte) c[1];
            GameCanvas.secondPlayerToPar = (byte) c[2];
            Emulator.call("scoreHole");
            assertEquals(c[3], GameCanvas.playerScores[0]);
            assertEquals(c[4], GameCanvas.opponentScores[0]);
        }
        GameCanvas.playerScores[1] = GameCanvas.opponentScores[2] = 1; // totals 1 to 9
        assertEquals(1, Emulator.call("compareTotals")); // in points (or match play) more wins
        GameCanvas.scoringType = 1;
        assertEquals(0, Emulator.call("compareTotals")); // in stroke play fewer
        GameCanvas.playerScores[1] = 9;
        assertEquals(-1, Emulator.call("compareTotals"));
    }

    @Test
    public void theSimulatorStopsHolesOrLosesTheBallAndTheRoughCostsLength() throws Exception {
        tee(); // cup at (112, 64) on the green, fairway below it, rough beside
        assertEquals(3, sim(1, 14, 60, 112, 82, 1024)); // a 9-yard putt drops
        assertEquals(0, sim(1, 14, 30, 112, 82, 1024)); // a soft one stops short
        assertTrue(GameCanvas.shotPath[GameCanvas.shotPathLength - 1][1] > 64 << 16);
        assertEquals(2, sim(0, 0, 100, 112, 663, 2048)); // a drive west leaves the map
        sim(0, 8, 80, 112, 400, -1024); // carry from the fairway
        int fairway = GameCanvas.lastShotDistance;
        sim(0, 8, 80, 40, 400, -1024); // and from the rough
        assertTrue(GameCanvas.lastShotDistance < fairway);
    }

    /** simulateShotPath from (x, y) as a swing calls it, lie there; a negative heading ends at the first bounce. */
    static int sim(int row, int club, int power, int x, int y, int heading) throws Exception {
        int[] start = {x << 16, y << 16, 0};
        System.arraycopy(start, 0, GameCanvas.currentBallPos, 0, 3);
        return (Integer) Emulator.call("simulateShotPath", row, club, power, start, Math.abs(heading), false, heading < 0, false, false, true, false);
    }

    /** Frames until a banner headed by text id shows. */
    static boolean banner(int id) throws Exception {
        String text = (String) Emulator.call("getText", id);
        for (int i = 0; i < 600; i++) {
            if (GameCanvas.bannerVisible && GameCanvas.bannerTitle.startsWith(text)) return true;
            Emulator.frame();
        }
        return false;
    }

    static void key(int... codes) {
        for (int code : codes) {
            for (int i = 0; i < 60 && GameCanvas.keyStates[0] > 0; i++) Emulator.frame();
            Emulator.press(code);
        }
    }

    static void hold(int code, int frames) {
        game.keyPressed(code);
        Emulator.frames(frames);
        game.keyReleased(code);
        Emulator.frame();
    }

    /** Frames until top-level state s and, unless p < 0, play sub-state p. */
    static boolean until(int p, int s, int max) {
        for (int i = 0; i < max && !(GameCanvas.state == s && (p < 0 || GameCanvas.playState == p)); i++) Emulator.frame();
        return GameCanvas.state == s && (p < 0 || GameCanvas.playState == p);
    }

    /** Versus, 5 pressed r times on each set-up row, 315, the hole loaded, 5: the flyover. */
    static void load(int... rows) {
        key(53);
        for (int r : rows) {
            for (int i = 0; i < r; i++) key(53);
            key(-2);
        }
        key(-6);
        assertTrue(until(-1, 7, 60));
        key(53);
    }

    static void tee(int... rows) {
        load(rows);
        key(53);
        assertTrue(aim());
    }

    /** Frames until a human aims (turn machine in state 1, no banner, keys free). */
    static boolean aim() {
        for (int i = 0; i < 3000 && GameCanvas.state == 6 && !aiming(); i++) Emulator.frame();
        return aiming();
    }

    static boolean aiming() {
        return GameCanvas.state == 6 && GameCanvas.playState == 0 && GameCanvas.turnState == 1 && !GameCanvas.bannerVisible
                && GameCanvas.keyStates[0] == 0 && (GameCanvas.playerSlots[GameCanvas.currentPlayer] & 0xfffffff) == 0;
    }

    /** 5, the meter up to pct (0 or less: the suggested power less -pct%), 5, and 5 at once on the accuracy bar. */
    static void shot(int pct) {
        assertTrue(aim());
        key(53);
        int target = pct <= 0 ? (int) ((long) GameCanvas.targetPower * (100 + pct) / 100) : pct << 16;
        for (int i = 0; i < 60 && GameCanvas.playState == 1 && GameCanvas.swingPower + 153600 < target; i++) Emulator.frame();
        key(53);
        if (GameCanvas.playState == 1) key(53);
    }

    static int toHole(int[] p) throws Exception {
        return (Integer) Emulator.call("distanceInUnits", p, GameCanvas.cupPos);
    }
}
