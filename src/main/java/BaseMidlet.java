import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BaseMidlet extends MIDlet {

    /**
     * Game screen instance
     */
    private static GameCanvas canvas;

    /**
     * URL that will be opened when game exits
     */
    public static String exitUrl;

    public static int launchCount = 0;

    /**
     * True if startApp() has been called the first time
     */
    private boolean started = false;

    /**
     * Marks the MIDlet as started
     */
    public void markStarted() {
        if (started) {
            return;
        }

        started = true;
    }

    /**
     * MIDlet constructor
     */
    public BaseMidlet() {
    }

    /**
     * Initializes the game canvas
     */
    public void startApp() throws MIDletStateChangeException {
        this.markStarted();

        if (canvas == null) {
            canvas = new GameCanvas(this);

            canvas.setFullScreenMode(true);
            canvas.display = Display.getDisplay(GameCanvas.midlet);
            canvas.display.setCurrent(canvas);

            if (GameCanvas.paused) {
                GameCanvas.paused = false;
            }
            GameCanvas.setState(0);
            GameCanvas.setMode(false);

            System.currentTimeMillis();
            GameCanvas.current = canvas;

            GameCanvas.frameCounter = 0;
            GameCanvas.currentTime = System.currentTimeMillis();

            canvas.display.callSerially(canvas);
        }
    }

    /**
     * Pauses the game
     */
    public void pauseApp() {
        GameCanvas.paused = true;
    }

    /**
     * Exits the game
     */
    public void destroyApp(boolean unconditional) {
        if (exitUrl != null) {
            try {
                platformRequest(exitUrl);
            } catch (Exception unused) {
            }
        }
        canvas = null;
        notifyDestroyed();
    }

}
