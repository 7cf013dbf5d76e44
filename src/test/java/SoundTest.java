import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound through SoundManager in MicroEmulator. There is no audio device here: MicroEmulator's
 * MIDI player cannot open a sequencer (it prints that MIDI is unavailable) but still goes through
 * its states, so the tests watch the player SoundManager holds, not what is heard. The game loads
 * once per JVM (its statics stay loaded), so the tests go in name order through one launch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2;

    /** Starts the game and runs it to the "enable sound?" prompt. */
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
        for (int i = 0; i < 60 && GameCanvas.menuId != 65536; i++) Emulator.frame();
        assertEquals(65536, GameCanvas.menuId);
    }

    /**
     * Waits until the worker has taken every request and sleeps (a play request held back counts as
     * taken). The flags are read before the stack, so a sleep seen after them follows the work.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 2000 && SoundManager.workerThread.isAlive(); i++) {
            boolean held = GameCanvas.state == 4 || GameCanvas.state == 7;
            boolean taken = !SoundManager.pendingPlayRequest && !SoundManager.pendingStopRequest && (held || !SoundManager.playPending);
            StackTraceElement[] s = SoundManager.workerThread.getStackTrace();
            if (taken && s.length > 1 && s[0].getMethodName().equals("sleep") && s[1].getClassName().equals("SoundManager")) return;
            Thread.sleep(5);
        }
        assertFalse("the sound worker did not take the request", SoundManager.workerThread.isAlive());
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            Emulator.press(key);
            settle();
        }
    }

    /** Moves the menu cursor to a row and selects it. */
    static void select(int row) throws Exception {
        for (int i = 0; i < 20 && GameCanvas.menuSelection != row; i++) press(GameCanvas.menuSelection > row ? UP : DOWN);
        press(FIRE);
    }

    static void request(int sound) throws Exception {
        Emulator.call("requestSound", sound);
        settle();
    }

    /** The player SoundManager holds, asserted started and opened for sound n's MIME type. */
    static Player playing(int sound) {
        Player p = SoundManager.player;
        assertNotNull("no player for sound " + sound, p);
        assertEquals(sound, SoundManager.requestedSound);
        assertEquals(Player.STARTED, p.getState());
        assertEquals("audio/midi", p.getContentType());
        return p;
    }

    static int loopCount(Player p) throws Exception {
        Field f = p.getClass().getDeclaredField("iLoopCount");
        f.setAccessible(true);
        return f.getInt(p);
    }

    @Test
    public void t1_menuMusicPlaysAfterTheSoundPromptAndTheOptionsToggleIt() throws Exception {
        press(LEFT_SOFT);
        assertEquals(18, GameCanvas.state);
        Player music = playing(2);
        press(FIRE);
        assertEquals(262149, GameCanvas.menuId);
        assertSame(music, playing(2));
        // Options, "Sound" off: the music stops, and back in the main menu it does not start.
        select(10);
        assertEquals(262155, GameCanvas.menuId);
        press(FIRE);
        assertFalse(GameCanvas.soundEnabled);
        assertNull(SoundManager.player);
        assertEquals(Player.CLOSED, music.getState());
        press(RIGHT_SOFT);
        assertEquals(262149, GameCanvas.menuId);
        assertNull(SoundManager.player);
        // Options again, "Sound" on: sound 6 as feedback, then the music back in the main menu.
        press(FIRE, FIRE);
        playing(6);
        press(RIGHT_SOFT);
        assertEquals(262149, GameCanvas.menuId);
        playing(2);
    }

    @Test
    public void t2_rulesForWhichSoundPlays() throws Exception {
        // An effect: MIDI, played once (MicroEmulator's default loop count), no music time stamp.
        request(3);
        assertEquals(1, loopCount(playing(3)));
        assertFalse((Boolean) Emulator.call("isSoundActive"));
        // Sound 2 is the music: it loops 10 times and isSoundActive reports it.
        request(2);
        Player music = playing(2);
        assertEquals(10, loopCount(music));
        assertTrue((Boolean) Emulator.call("isSoundActive"));
        // Negative indices are "no sound": the music keeps playing.
        request(-2);
        assertSame(music, playing(2));
        // Index 7 opens as audio/amr, for which MicroEmulator gives no player; 9 is out of range.
        // Both stop what played.
        request(7);
        assertNull(SoundManager.player);
        assertEquals(Player.CLOSED, music.getState());
        request(2);
        request(9);
        assertNull(SoundManager.player);
    }

    @Test
    public void t3_statesFourAndSevenHoldSoundBack() throws Exception {
        request(2);
        Player music = playing(2);
        try {
            for (int state : new int[] {4, 7}) {
                GameCanvas.state = state;
                request(3);
                assertTrue(SoundManager.playPending);
                assertSame(music, SoundManager.player);
                assertEquals(Player.STARTED, music.getState());
            }
        } finally {
            GameCanvas.state = 13;
        }
        settle();
        playing(3);
        request(2);
    }

    @Test
    public void t4_playEffectsOpenPlayersThroughManager() throws Exception {
        // Quick play: loading (state 4) stops the music, the hole start (state 6) plays sound 1.
        Player music = SoundManager.player;
        select(3);
        assertEquals(4, GameCanvas.state);
        assertEquals(Player.CLOSED, music.getState());
        for (int i = 0; i < 60 && GameCanvas.state != 7; i++) Emulator.frame();
        press('5');
        assertEquals(6, GameCanvas.state);
        Player start = playing(1);
        // While sound 1 plays in state 6 other sounds are dropped. With no audio device its player
        // never reaches End-of-Track, where MicroEmulator closes it: close it as that would.
        request(3);
        assertSame(start, playing(1));
        start.close();
        // A swing (5 starts the meter, then power and accuracy) plays 4 or 6 by club.
        for (int i = 0; i < 50 && GameCanvas.playState != 0; i++) press('5');
        for (int i = 0; i < 50 && GameCanvas.playState < 2; i++) press('5');
        for (int i = 0; i < 20 && SoundManager.player == start; i++) {
            Emulator.frame();
            settle();
        }
        assertTrue(SoundManager.requestedSound == 4 || SoundManager.requestedSound == 6);
        assertEquals(1, loopCount(playing(SoundManager.requestedSound)));
    }

    @Test
    public void t5_pauseStopsSoundAndResumeRestartsMenuMusic() throws Exception {
        Player effect = SoundManager.player;
        Emulator.midlet.game.hideNotify();
        settle();
        assertEquals(65553, GameCanvas.menuId);
        assertNull(SoundManager.player);
        assertEquals(Player.CLOSED, effect.getState());
        Emulator.midlet.game.showNotify();
        settle();
        assertNull(SoundManager.player);
        // Quit to the main menu, which plays the music; pausing there stops it, resuming restarts it.
        select(5);
        assertEquals(65538, GameCanvas.menuId);
        select(1);
        for (int i = 0; i < 10 && GameCanvas.menuId != 262149; i++) Emulator.frame();
        Player music = playing(2);
        Emulator.midlet.game.hideNotify();
        settle();
        assertNull(SoundManager.player);
        assertEquals(Player.CLOSED, music.getState());
        Emulator.midlet.game.showNotify();
        settle();
        assertNotSame(music, playing(2));
    }

    @Test
    public void t6_exitEndsTheSoundWorker() throws Exception {
        select(13);
        assertEquals(65537, GameCanvas.menuId);
        Player music = SoundManager.player;
        select(1);
        SoundManager.workerThread.join(5000);
        assertFalse(SoundManager.workerThread.isAlive());
        assertNull(SoundManager.player);
        assertEquals(Player.CLOSED, music.getState());
    }
}
