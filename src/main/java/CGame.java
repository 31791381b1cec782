import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, the program's start: it shows the game canvas, builds the sound table and starts
 * the game thread.
 */
public final class CGame extends MIDlet {
    public static boolean running = false;
    public static boolean soundEnabled = true;
    public static MainCanvas instance;
    public static MainCanvas canvas;
    public static PlayerListener playerListener;
    /**
     * The sound table, with one realized player per sound in /s.map, kept for the MIDlet's life.
     */
    public static FrameRate sounds;
    private static CGame midlet;

    protected final void startApp() {
        // The host calls startApp again after a pause; the game is started only once.
        if (instance != null) {
            return;
        }
        midlet = this;
        // canvas and instance are one object, and instance doubles as the started-once mark.
        canvas = instance = new MainCanvas();
        // This assignment needs MainCanvas to be a PlayerListener.
        playerListener = canvas;
        Display.getDisplay(this).setCurrent(canvas);
        sounds = new FrameRate();
        canvas.startGame();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // This only clears the flag. notifyDestroyed is left to quit.
        running = false;
    }

    public static InputStream getResourceStream(String path) {
        return CGame.class.getResourceAsStream(path);
    }

    /**
     * Ends the MIDlet once; the game thread calls it again when its loop stops.
     */
    public static synchronized void quit() {
        running = false;
        // Clearing midlet makes a second call, even one racing on another thread, skip
        // notifyDestroyed.
        if (midlet != null) {
            midlet.notifyDestroyed();
            midlet = null;
        }
    }
}
