/*
 * MIDlet entry point that builds the game canvas, shows it on start and passes pause and shutdown
 * to GameCanvas.
 */
import javax.microedition.midlet.MIDlet;

public class GloftLG09
extends MIDlet {
    public GameCanvas game;
    public static GloftLG09 instance;

    public GloftLG09() {
        instance = this;
        this.game = new GameCanvas();
    }

    public void startApp() {
        this.game.show();
    }

    public void pauseApp() {
        GameCanvas.pause();
    }

    /**
     * Settings are saved before notifyDestroyed so they are written while the app can still run
     * code.
     */
    public void destroyApp(boolean unconditional) {
        GameCanvas.saveSettings();
        this.notifyDestroyed();
    }
}
