/*
 * MIDlet entry point: the constructor gets the display and builds the canvas, startApp shows the
 * canvas, destroyApp sets its gameRunning flag to false, and pauseApp does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

    private static Display display;//Display object

    private GameCanvas gameScreen;//GameCanvas object

    /**
     * Set by the constructor, giving static code a handle on the running MIDlet.
     */
    public static GameMidlet instance;

    public GameMidlet() {
        display = Display.getDisplay(this);
        gameScreen = new GameCanvas(this);

        instance = this;
    }

    protected void pauseApp() {
    }

    protected void startApp() throws MIDletStateChangeException {
        display.setCurrent(gameScreen);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        gameScreen.gameRunning = false;
    }
}
