import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tournament, career, saved games and the pause menu, played from the main menu. The tests share one
 * game and run in name order; a to e each end in the main menu. Cheat A (typed once) makes key 7 end a
 * hole at once, the player winning it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /** Presses a key once input is taken again (resetKeys locks it for a few frames). */
    static void key(int code) {
        for (int i = 0; i < 60 && GameCanvas.keyStates[0] > 0; i++) Emulator.frame();
        Emulator.press(code);
    }

    static void toState(int state) {
        for (int i = 0; i < 600 && GameCanvas.state != state; i++) Emulator.frame();
        assertEquals(state, GameCanvas.state);
    }

    static int item() {
        return GameCanvas.menuEntries[GameCanvas.menuSelection + (GameCanvas.menuOffsets[GameCanvas.menuId & 255] & 255)];
    }

    /** Moves the cursor down to the item with this action and selects it with 5. */
    static void choose(int action) {
        for (int i = 0; i < 20 && item() != action; i++) key(-2);
        assertEquals(action, item());
        key(53);
    }

    /** Answers a confirmation (opened on "No") with "Yes". */
    static void yes() {
        key(-1);
        key(53);
    }

    /** Starts the loaded hole (5), waits for aiming; with end, key 7 ends it and the score screen shows. */
    static void playHole(boolean end) {
        toState(7);
        key(53);
        aim(end);
    }

    static void aim(boolean end) {
        for (int i = 0; i < 600 && !(GameCanvas.playState == 0 && GameCanvas.turnState == 1); i++) Emulator.frame();
        assertEquals(6, GameCanvas.state);
        if (end) {
            key(55);
            toState(16);
        }
    }

    static void boot() throws Exception {
        Emulator.start();
        toState(13);
        key(53);
        key(53);
        assertEquals(262149, GameCanvas.menuId);
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("PG07", false);
        try {
            assertEquals(1, store.getNumRecords());
            return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            store.closeRecordStore();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        boot();
        for (int code : new int[] {42, 35, 49, 51, 55, 57, 35}) key(code);
        assertTrue(GameCanvas.debugKeysEnabled);
        key(-7);
    }

    @Test
    public void a_tournamentShowsTheLeaderboardBetweenHolesAndEndsWithTheRanking() {
        choose(17);
        assertEquals(29, GameCanvas.menuId);
        key(-2);
        key(-2);
        key(-4); // length: 9 holes (format 6)
        key(-6);
        assertEquals(5, GameCanvas.gameMode);
        for (int hole = 1; hole <= 9; hole++) {
            playHole(true);
            assertEquals(23, GameCanvas.menuId);
            assertEquals(hole, GameCanvas.holesPlayed[0]);
            key(-6);
        }
        assertEquals(0, GameCanvas.leaderboardOrder[0]);
        assertEquals("1st", GameCanvas.leaderboardRanks[0]);
        toState(13);
        assertEquals(262149, GameCanvas.menuId);
        assertFalse(GameCanvas.tournamentInProgress);
    }

    @Test
    public void b_careerStageWonUnlocksTheNextAndGivesItsReward() throws Exception {
        GameCanvas.unlockedStages = 1;
        GameCanvas.clearedStages = 0;
        GameCanvas.playerSkills = 0;
        choose(45);
        assertEquals(262163, GameCanvas.menuId);
        key(-2);
        assertTrue((Boolean) Emulator.call("isItemLocked", 2));
        key(53); // a locked stage does not start
        assertEquals(13, GameCanvas.state);
        key(-1);
        key(53); // stage 1: a match over holes 1-3
        assertEquals(4, GameCanvas.gameMode);
        for (int i = 0; i < 3; i++) {
            playHole(true);
            if (GameCanvas.currentHole == GameCanvas.lastHole) break;
            key(-6);
        }
        assertEquals(1, GameCanvas.clearedStages);
        assertEquals(3, GameCanvas.unlockedStages);
        assertEquals(2, GameCanvas.playerSkills);
        key(-6);
        toState(13);
        choose(45);
        assertFalse((Boolean) Emulator.call("isItemLocked", 2));
        key(-7);
        choose(12); // quick play: the first open stage whose successor is locked, not saved
        assertEquals(1, GameCanvas.stageIndex);
        assertTrue(GameCanvas.quickPlay);
        playHole(false);
        key(-6);
        choose(11);
        yes();
        toState(13);
    }

    @Test
    public void c_pauseMenuResumesOpensOptionsRestartsTheHoleAndQuits() throws Exception {
        choose(16);
        key(-4); // golfer 2
        key(-6); // 315 in menu 6: a one-hole round
        playHole(false);
        key(-6);
        assertEquals(9, GameCanvas.state);
        assertEquals(65553, GameCanvas.menuId);
        choose(82);
        assertEquals(6, GameCanvas.state);
        key(-6);
        choose(85);
        assertEquals(65552, GameCanvas.menuId);
        key(-7);
        assertEquals(65553, GameCanvas.menuId);
        choose(83); // the item cheat A puts in place of 22
        assertEquals(65540, GameCanvas.menuId);
        yes();
        assertEquals(6, GameCanvas.state);
        assertEquals(16, GameCanvas.playState); // the hole starts again with its flyover
        aim(false);
        key(-6);
        choose(11);
        assertEquals(65538, GameCanvas.menuId);
        yes();
        assertEquals(2, GameCanvas.state);
        toState(13);
        assertEquals(1, record()[434]); // round in progress
    }

    @Test
    public void d_savedTournamentContinuesAfterARestartAndEraseClearsIt() throws Exception {
        choose(16);
        assertEquals(65562, GameCanvas.menuId);
        key(53); // continue the saved round? yes
        assertEquals(4, GameCanvas.state);
        playHole(false);
        key(-6);
        choose(11);
        yes();
        toState(13);
        choose(17);
        key(-2);
        key(-2);
        key(-4);
        key(-6);
        playHole(true);
        key(-6); // hole 2 loads, and the loader saves it as the resume point
        playHole(false);
        key(-6);
        choose(87);
        yes(); // exit: the game thread ends, destroyApp saves
        for (int i = 0; i < 400 && !Emulator.destroyed; i++) Thread.sleep(5);
        assertTrue(Emulator.destroyed);
        byte[] saved = record();
        assertEquals(435, saved.length);
        assertEquals(35, saved[0]);
        assertEquals(1, saved[433]); // tournament in progress
        assertEquals(2, saved[415]); // at hole 2
        assertArrayEquals(new byte[] {3, 0, 0, 0}, java.util.Arrays.copyOfRange(saved, 71, 75)); // unlock bits
        // A new MIDlet as after a restart: statics as a fresh class has them; the record must bring
        // back the saved ones.
        GameCanvas.tournamentInProgress = false;
        GameCanvas.currentHole = 0;
        GameCanvas.unlockedStages = 0;
        GameCanvas.exitRequested = false;
        GameCanvas.assetsLoaded = false;
        GameCanvas.setupChoices[0] = 0;
        Emulator.destroyed = false;
        boot();
        assertEquals(3, GameCanvas.unlockedStages);
        assertEquals(saved[425], GameCanvas.playerGolfer); // the golfer style
        assertEquals(1, GameCanvas.setupChoices[0]); // and the set-up's golfer, saved plus 3
        choose(17);
        assertEquals(65561, GameCanvas.menuId);
        key(53); // yes: continue where it was
        assertEquals(2, GameCanvas.currentHole);
        assertEquals(9, GameCanvas.lastHole);
        playHole(false);
        key(-6);
        choose(22); // restart the round from its snapshot
        assertEquals(4, GameCanvas.state);
        assertEquals(5, GameCanvas.gameMode);
        assertEquals(2, GameCanvas.currentHole);
        assertEquals(9, GameCanvas.lastHole);
        playHole(false);
        key(-6);
        choose(11);
        yes();
        toState(13);
        choose(19);
        choose(100);
        yes();
        assertFalse(GameCanvas.tournamentInProgress);
        assertFalse(GameCanvas.roundInProgress);
        assertArrayEquals(new byte[] {0, 0}, java.util.Arrays.copyOfRange(record(), 433, 435));
        key(-7);
    }

    @Test
    public void e_eighteenHoleFinalShowsTheCreditsThenTheCongratulations() {
        choose(17);
        key(-6); // 18 holes
        playHole(true);
        GameCanvas.nextHole = 18; // go on with the last hole
        key(-6);
        playHole(true);
        assertEquals(2, GameCanvas.maxDifficulty); // hard difficulty unlocked
        assertTrue((GameCanvas.unlockedStages & 1 << 8) != 0); // and the next course's first stage
        key(-6);
        assertEquals(15, GameCanvas.menuId); // about / credits
        key(-7);
        assertEquals(19, GameCanvas.state);
        key(53);
        assertEquals(10, GameCanvas.state); // the frontend module (action 15)
        key(-5);
        assertEquals(13, GameCanvas.state);
        assertEquals(262149, GameCanvas.menuId);
    }

    @Test
    public void f_rankingSortsByStrokesOverParAndTiesShareARank() throws Exception {
        GameCanvas.currentCourse = 0;
        byte[] overPar = {2, 0, 5, 0, 9, 1, 7, 3};
        for (int r = 0; r < 8; r++) {
            for (int k = 0; k < 18; k++) GameCanvas.leaderboardHoleStrokes[r][k] = 127;
            GameCanvas.leaderboardHoleStrokes[r][0] = (byte) (4 + overPar[r]); // hole 1 is a par 4
        }
        Emulator.call("computeRankings");
        assertArrayEquals(new byte[] {1, 3, 5, 0, 7, 2, 6, 4}, GameCanvas.leaderboardOrder);
        assertArrayEquals(new String[] {"1st", "1st", "3rd", "4th", "5th", "6th", "7th", "8th"}, GameCanvas.leaderboardRanks);
        assertEquals(4, Emulator.call("getTournamentRank")); // the player's place, read by the final banner
    }

    @Test
    public void g_stageEndRewardsAWinOnlyAndUnlocksTheSuccessorStage() throws Exception {
        // Last hole of tier 2's stage 3 (stageIndex 8): stroke play against opponent 3.
        GameCanvas.gameMode = 4;
        GameCanvas.currentCourse = 1;
        GameCanvas.roundFormat = 2;
        GameCanvas.stageIndex = 8;
        GameCanvas.scoringType = 1;
        GameCanvas.currentHole = GameCanvas.lastHole = 1;
        GameCanvas.playerSlots[0] = 0;
        GameCanvas.playerSlots[1] = 3;
        GameCanvas.quickPlay = false;
        for (int won = 0; won < 2; won++) {
            for (int k = 0; k < 18; k++) GameCanvas.playerScores[k] = GameCanvas.opponentScores[k] = 127;
            GameCanvas.playerScores[0] = (byte) (won == 1 ? 3 : 5);
            GameCanvas.opponentScores[0] = 4;
            GameCanvas.unlockedStages = GameCanvas.clearedStages = GameCanvas.playerSkills = 0;
            GameCanvas.rewardStep = 0; // as the end of the hole sets it for formats 0 to 5
            GameCanvas.waitTimer = -1;
            GameCanvas.playState = 15;
            for (int i = 0; i < 400 && GameCanvas.playState == 15; i++) Emulator.call("updateHoleEndSequence");
            assertEquals(7, GameCanvas.playState);
            assertEquals(won == 1 ? 1 << 8 + 2 : 0, GameCanvas.clearedStages); // cleared: bit tier * 8 + stage
            assertEquals(won == 1 ? 1 << 8 + 3 : 0, GameCanvas.unlockedStages); // /d1 #32: stage 8 unlocks stage 9
            assertEquals(won == 1 ? 2 << 8 : 0, GameCanvas.playerSkills); // reward 3 of format 2: skill 3 + 1
        }
    }
}
