import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside front-end module that the game attaches to two main-menu entries. It is
 * not rebuilt here: it keeps only the calls the game makes, shows a plain screen with its caption,
 * and lets the player leave that screen with select (25) or back (26).
 */
public final class Frontend {
    private static String caption = "";
    private static int width;
    private static int height;

    public static void init(MIDlet midlet, Canvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    /** The module always has its screen to show, so the entry that opens it is shown. */
    public static boolean isPending() {
        return true;
    }

    /** Nothing was done, so the entry that closes the module stays hidden. */
    public static boolean isDone() {
        return false;
    }

    public static void open(String text, int mode) {
        caption = text == null ? "" : text;
    }

    public static void close() {
        caption = "";
    }

    /** Returns true when the screen is left: select (25) or back (26). */
    public static boolean handleKey(int code) {
        return code == 25 || code == 26;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(caption, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}
