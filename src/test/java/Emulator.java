import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Headless MicroEmulator set-up for tests: after init(), lcdui Images (createImage,
 * createRGBImage) and their Graphics work without a window.
 */
public final class Emulator {
    private static boolean ready;

    public static synchronized void init() throws Exception {
        if (ready) return;
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            private final InputMethod input = new J2SEInputMethod();

            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        ready = true;
    }

    /** MicroEmulator's in-memory record stores, shared by every MIDlet this JVM starts. */
    public static final RecordStoreManager STORES = new MemoryRecordStoreManager();
    public static GloftLG09 midlet;
    public static boolean destroyed;
    public static Image screen;

    /**
     * Starts the MIDlet as MicroEmulator does (MIDlet context, app properties, record stores) and
     * waits until its game thread has loaded the saved settings and entered its frame loop.
     */
    public static GloftLG09 start() throws Exception {
        init();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return STORES; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return "MIDlet-Version".equals(key) ? "1.0" : null; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { destroyed = true; }
            public void destroyMIDletContext(MIDletContext context) {}
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
        screen = Image.createImage(128, 160);
        midlet = new GloftLG09();
        while (!inFrameLoop()) {
            Thread.sleep(5);
        }
        return midlet;
    }

    private static boolean inFrameLoop() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            String s = Arrays.toString(stack);
            if (s.contains("GameCanvas.run") && s.contains("sleep")) return true;
        }
        return false;
    }

    /** One frame: the game's paint, which runs its update first. */
    public static void frame() {
        midlet.game.paint(screen.getGraphics());
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    /** Presses and releases a key over two frames, as a player does. */
    public static void press(int keyCode) {
        midlet.game.keyPressed(keyCode);
        frame();
        midlet.game.keyReleased(keyCode);
        frame();
    }

    /** Calls one of the game's private static methods, as the game's own code would. */
    public static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A mutable w x h image filled with black. */
    public static Image blank(int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        return image;
    }

    /** The image's pixels row by row as 0xRRGGBB. */
    public static int[] rgb(Image image) {
        int w = image.getWidth();
        int[] argb = new int[w * image.getHeight()];
        image.getRGB(argb, 0, w, 0, 0, w, image.getHeight());
        for (int i = 0; i < argb.length; i++) {
            argb[i] &= 0xFFFFFF;
        }
        return argb;
    }
}
