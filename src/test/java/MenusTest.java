/*
 * Drives the game, as Emulator.start creates it, with key presses and a few reflective calls, then
 * checks GameCanvas statics: state, menuId, menuSelection and the values each job changes. The
 * game is started once, in start, so every test goes on from the state the one before it left.
 * home, keys, expect and focused are the shared steps most tests use: home puts the game back on
 * the main menu, keys presses codes one at a time, and expect asserts the state, menu and
 * selection together. zExit stops the game loop, so it must sort last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Start-up, menus and front-end jobs, played with keys on the game as GloftLG09 creates it. One
 * start serves every test (the game is all statics), so they run in name order and exit is last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * Negative codes are the direction and soft keys the game reads; FIVE is 53, the character
     * code of the digit '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7, FIVE = 53;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // Emulator.start returns only once the game thread is in its frame loop, so the display
        // can be patched before any test shows the canvas.
        acceptRepaints();
    }

    /** Lets the headless display take repaints, so the game loop runs on once the canvas is shown. */
    static void acceptRepaints() throws Exception {
        // If J2SEDeviceDisplay has no private field named context, getDeclaredField throws
        // NoSuchFieldException and every test in the class fails.
        Field field = J2SEDeviceDisplay.class.getDeclaredField("context");
        field.setAccessible(true);
        final Object display = DeviceFactory.getDevice().getDeviceDisplay(), context = field.get(display);
        // The proxy implements both interfaces, so the display gets a non-null display component
        // while its context calls keep working.
        field.set(display, Proxy.newProxyInstance(MenusTest.class.getClassLoader(), new Class[] {EmulatorContext.class, DisplayComponent.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
                        // Returning the proxy itself gives the display a component;
                        // DisplayComponent calls then return null, and all other calls go to the
                        // display's original context.
                        if (m.getName().equals("getDisplayComponent")) return proxy;
                        return m.getDeclaringClass() == DisplayComponent.class ? null : m.invoke(context, args);
                    }
                }));
    }

    static void keys(int... codes) {
        // Emulator.press runs a frame after the press and another after the release, so each code
        // is one full key cycle.
        for (int k : codes) Emulator.press(k);
    }

    /** The main menu with an empty menu stack, as the title screen leaves it. */
    static void home() throws Exception {
        // Top -1 is the empty menu stack, so a back key on the main menu has no earlier menu to
        // return to.
        GameCanvas.menuStackTop = -1;
        Emulator.call("setState", 13);
        Emulator.call("openMenu", 262149, 1);
        // One frame applies the new state and menu before the test's first key.
        Emulator.frame();
    }

    /** Text id of the focused item. */
    static int focused() {
        // The low byte of menuId picks the menu's first entry in menuEntries, masked so it reads
        // as unsigned; for 262149 (0x40005) that is menuOffsets[5], plus the selection.
        return GameCanvas.menuEntries[(GameCanvas.menuOffsets[GameCanvas.menuId & 0xff] & 0xff) + GameCanvas.menuSelection];
    }

    static void expect(int state, int screen, int selection) {
        assertEquals("state", state, GameCanvas.state);
        assertEquals("screen", screen, GameCanvas.menuId);
        assertEquals("selection", selection, GameCanvas.menuSelection);
    }

    /** Main menu, Versus, start, the hole loads, 5, then the left soft key pauses. */
    static void toPauseMenu() throws Exception {
        home();
        keys(FIVE, LSOFT);
        // Waits up to 400 frames for state 7, the loaded hole waiting for 5.
        for (int i = 0; i < 400 && GameCanvas.state != 7; i++) Emulator.frame();
        keys(FIVE);
        Emulator.frames(3); // input is locked for 3 frames as play starts
        keys(LSOFT);
        expect(9, 65553, 1);
    }

    /**
     * Used by zExit to see whether the game thread has left its run loop; it checks the stacks of
     * all live threads.
     */
    static boolean gameLoopRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            if (Arrays.toString(stack).contains("GameCanvas.run")) return true;
        }
        return false;
    }

    @Test
    public void job1Start() throws Exception {
        // Emulator.start waits only for the frame loop, so no frame has run yet and the state is
        // still 0.
        assertEquals(0, GameCanvas.state);
        boolean logo = false;
        for (int i = 0; i < 40 && GameCanvas.state != 13; i++) {
            Emulator.frame();
            // The logo can be seen only between frames, so the loop records whether any frame
            // showed state 1 with the logo loaded.
            logo |= GameCanvas.state == 1 && GameCanvas.logoSprite != null;
        }
        assertTrue("logo from /d1 shown while /snd and /d2 load", logo);
        expect(13, 65536, 1);
        assertEquals("Main menu", Emulator.call("getText", 13));
        assertNotNull("music from /snd", SoundManager.soundData[2]);
        assertFalse("/d2 sprites", Arrays.asList(GameCanvas.sprites).contains(null));
        assertEquals("animation slot 1 shows golfer sprite 11", 11, GameCanvas.animationSprite[1]);
    }

    @Test
    public void job2SoundPromptAndTitle() {
        // FIRE answers the sound prompt with sound on, which queues sound 2 and shows the title
        // (state 18).
        keys(FIRE);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(18, GameCanvas.state);
        assertEquals(2, SoundManager.pendingPlayIndex);
        keys(FIVE);
        expect(13, 262149, 1);
    }

    @Test
    public void job3MenuNavigation() throws Exception {
        home();
        keys(DOWN, DOWN, DOWN);
        assertEquals(15, focused());
        keys(DOWN);
        assertEquals("item 14 is hidden while the front end is not done", 45, focused());
        // From item 45 five presses go past the first item and wrap to the last.
        keys(UP, UP, UP, UP, UP);
        assertEquals("up from the first item wraps to the last", 21, focused());
        keys(DOWN, FIVE);
        expect(13, 6, 1);
        keys(RIGHT);
        assertEquals(1, GameCanvas.setupChoices[0]);
        keys(LEFT, DOWN, FIRE);
        assertEquals(0, GameCanvas.setupChoices[0]);
        assertEquals("5 and fire step the choice in the set-up", 1, GameCanvas.setupChoices[1]);
        // Back to the main menu, down one item, and the left soft key opens menu 29.
        keys(RSOFT, DOWN, LSOFT);
        expect(13, 29, 1);
        keys(RSOFT);
        // Returning from 29 empties the stack and keeps the selection the main menu had.
        expect(13, 262149, 2);
        assertEquals(-1, GameCanvas.menuStackTop);
    }

    @Test
    public void job4HelpAboutRecords() throws Exception {
        home();
        // Three presses up from the first item wrap to the help item.
        keys(UP, UP, UP, FIRE);
        expect(13, 14, 1);
        keys(RIGHT, FIVE);
        expect(13, 14, 3);
        assertEquals(3, GameCanvas.pageNumber);
        keys(FIVE);
        expect(13, 14, 1);
        assertEquals("pages wrap", 1, GameCanvas.pageNumber);
        keys(LEFT, RSOFT);
        expect(13, 262149, 11);
        assertEquals("back resets the page", 1, GameCanvas.pageNumber);
        keys(DOWN, FIVE, RIGHT);
        expect(13, 15, 2);
        keys(RIGHT);
        expect(13, 15, 1);
        keys(RSOFT, UP, UP, UP, FIRE);
        // Selection -1 means this screen has no focusable item; DOWN and FIRE leave it unchanged.
        expect(13, 262166, -1);
        keys(DOWN, FIRE);
        expect(13, 262166, -1);
        keys(RSOFT);
        expect(13, 262149, 9);
    }

    @Test
    public void job5Options() throws Exception {
        home();
        // Setting roundInProgress makes the erase item appear, so the options menu has it at its
        // end.
        GameCanvas.roundInProgress = true; // a round in progress, as its save record restores it
        boolean sound = GameCanvas.soundEnabled;
        keys(UP, UP, UP, UP, FIRE, RIGHT);
        expect(13, 262155, 1);
        assertEquals(!sound, GameCanvas.soundEnabled);
        // The second FIRE toggles sound back; the later keys go down to the CPU-turns and minimap
        // lines.
        keys(FIRE, DOWN, FIVE, DOWN, LEFT);
        assertEquals(sound, GameCanvas.soundEnabled);
        assertFalse(GameCanvas.showCpuTurns || GameCanvas.showCpuTurnsCopy);
        assertTrue(GameCanvas.minimapEnabled);
        keys(DOWN, RIGHT);
        assertEquals(1, GameCanvas.difficultyLevel);
        keys(RIGHT);
        assertEquals("two difficulties until unlocked", 0, GameCanvas.difficultyLevel);
        keys(FIRE);
        assertEquals(1, GameCanvas.difficultyLevel);
        keys(DOWN);
        assertEquals(100, focused());
        // The confirmation opens with selection 2, the "No" answer.
        keys(FIRE);
        expect(13, 65539, 2);
        keys(FIRE);
        expect(13, 262155, 1);
        assertTrue("no keeps the game", GameCanvas.roundInProgress);
        // UP wraps to the erase item, FIRE opens the confirmation, UP moves to "Yes" and FIRE
        // erases.
        keys(UP, FIRE, UP, FIRE);
        expect(13, 262155, 1);
        assertFalse(GameCanvas.roundInProgress);
        assertEquals(0, GameCanvas.difficultyLevel);
        keys(UP);
        // With no round the erase item is hidden, so UP from the first item wraps to 98.
        assertEquals("erase hidden without a game, empty slot skipped", 98, focused());
        keys(DOWN);
        assertEquals(95, focused());
        keys(RSOFT);
        expect(13, 262149, 10);
    }

    @Test
    public void job6Frontend() throws Exception {
        home();
        keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(10, GameCanvas.state);
        // Pixel 0 of the screen is black (0 after Emulator.rgb drops alpha), as the frontend
        // module painted it.
        assertEquals("the stand-in's screen", 0, Emulator.rgb(Emulator.screen)[0]);
        assertTrue(GameCanvas.frontendOpened);
        keys(RSOFT);
        expect(13, 262149, 1);
    }

    @Test
    public void job7Cheats() throws Exception {
        home();
        // The codes are '*', '#', '1', '3', '7', '9', '#'.
        keys(42, 35, 49, 51, 55, 57, 35);
        expect(13, 27, 1);
        assertTrue(GameCanvas.debugKeysEnabled);
        // Low byte 17 is the pause menu, 65553 being 0x10011; its fifth item is now 83.
        assertEquals("restart hole in the pause menu", 83, GameCanvas.menuEntries[(GameCanvas.menuOffsets[17] & 0xff) + 4]);
        keys(RSOFT);
        expect(13, 262149, 1);
        toPauseMenu();
        // The codes are '*', '#', '1', '3', '1', '3', '#'; typed during a round they open menu 28
        // over the pause state.
        keys(42, 35, 49, 51, 49, 51, 35);
        expect(9, 28, 1);
        assertEquals(0x0FFFFFFF, GameCanvas.unlockedStages);
        assertEquals(0x6666, GameCanvas.playerSkills);
        assertEquals(2, GameCanvas.maxDifficulty);
        keys(FIVE);
        expect(9, 65553, 1);
    }

    @Test
    public void job9HideAndShow() throws Exception {
        Emulator.midlet.startApp(); // the canvas is shown, as MicroEmulator starts the MIDlet
        // Waits up to about a second for the canvas to become current.
        for (int i = 0; i < 200 && Display.getDisplay(Emulator.midlet).getCurrent() == null; i++) Thread.sleep(5);
        home();
        // A play time of now makes hideNotify treat the menu music as playing.
        SoundManager.lastPlayTime = System.currentTimeMillis(); // menu music playing
        Emulator.midlet.game.hideNotify();
        assertTrue(GameCanvas.paused && GameCanvas.musicWasPlaying);
        // -2 makes the next assertion prove that showNotify queued sound 2 itself.
        SoundManager.pendingPlayIndex = -2;
        Emulator.midlet.game.showNotify();
        assertFalse(GameCanvas.paused);
        assertEquals("music restarts", 2, SoundManager.pendingPlayIndex);
        // UP, FIRE opens the exit confirmation on "No"; the last UP moves to "Yes" so pauseApp's
        // reset to 2 shows.
        keys(UP, FIRE, UP);
        expect(13, 65537, 1);
        Emulator.midlet.pauseApp();
        assertTrue(GameCanvas.paused);
        assertEquals("a confirmation reopens on no", 2, GameCanvas.menuSelection);
        Emulator.midlet.startApp();
        assertFalse("MicroEmulator's startApp after pauseApp resumes", GameCanvas.paused);
        toPauseMenu();
        keys(RSOFT);
        assertEquals(6, GameCanvas.state);
        // Hiding during play opens the pause menu.
        Emulator.midlet.game.hideNotify();
        expect(9, 65553, 1);
        // Showing again leaves the game unpaused for the tests after this one.
        Emulator.midlet.game.showNotify();
    }

    @Test
    public void rulesKeyEdges() throws Exception {
        home();
        // Press and release come before any frame, so both land in the same frame.
        Emulator.midlet.game.keyPressed(DOWN);
        Emulator.midlet.game.keyReleased(DOWN);
        Emulator.frames(2);
        assertEquals("a tap within one frame moves once", 2, GameCanvas.menuSelection);
        Emulator.midlet.game.keyPressed(DOWN);
        // Three held frames move the cursor once; no auto-repeat follows.
        Emulator.frames(3);
        Emulator.midlet.game.keyReleased(DOWN);
        Emulator.frame();
        assertEquals("a held key moves once", 3, GameCanvas.menuSelection);
    }

    @Test
    public void rulesCheatProgress() throws Exception {
        home();
        // '*', '#', '1', '3' starts both cheat codes, so both count 4.
        keys(42, 35, 49, 51);
        Emulator.frames(20);
        assertEquals("frames without a key keep the progress", 4, GameCanvas.debugCheatProgress);
        // '1' is the unlock code's fifth key, not the debug code's, so only the unlock count moves
        // on, to 5.
        keys(49);
        assertEquals("a key one code takes keeps the other's", 4, GameCanvas.debugCheatProgress);
        assertEquals(5, GameCanvas.unlockAllCheatProgress);
        // '0' is the next key of neither code, so both counts start over at 0.
        keys(48);
        assertEquals("a key neither takes starts both over", 0, GameCanvas.debugCheatProgress + GameCanvas.unlockAllCheatProgress);
        expect(13, 262149, 1);
    }

    @Test
    public void rulesPopOnEmptyStack() throws Exception {
        home();
        // Popping an empty stack leaves the main menu and its selection unchanged.
        Emulator.call("popMenu");
        expect(13, 262149, 1);
    }

    @Test
    public void zExit() throws Exception {
        home();
        keys(UP, FIRE);
        expect(13, 65537, 2);
        // "No" returns to the main menu at selection 13, the exit item.
        keys(FIRE);
        expect(13, 262149, 13);
        // With the store deleted, the count of one record below proves exit wrote the settings
        // afresh.
        RecordStore.deleteRecordStore("PG07");
        // FIRE reopens the confirmation, UP moves to "Yes" and FIRE exits.
        keys(FIRE, UP, FIRE);
        // Waits up to about five seconds for the game thread to leave its loop.
        for (int i = 0; i < 500 && gameLoopRuns(); i++) Thread.sleep(10);
        assertFalse("the loop ended", gameLoopRuns());
        assertTrue(Emulator.destroyed);
        assertFalse("sound worker stopped", SoundManager.threadRunning);
        assertEquals("settings saved", 1, RecordStore.openRecordStore("PG07", false).getNumRecords());
        // Cleared first, so the last assertion shows that destroyApp after exit does not call
        // notifyDestroyed again.
        Emulator.destroyed = false;
        MIDletBridge.getMIDletAccess(Emulator.midlet).destroyApp(true); // MicroEmulator's own destroy path
        assertFalse("destroyApp does not run again", Emulator.destroyed);
    }
}
