import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application shell for the game.
 *
 * <p>
 * The MIDlet owns the {@link MainCanvas} instance and delegates key input,
 * rendering, loading and screen transitions to it.
 */
public final class Midlet extends MIDlet {

	/** Root game canvas used by the application. */
	public static MainCanvas canvas;

	/** Display the {@link #canvas} is shown on. */
	public static Display display;

	/**
	 * Creates the MIDlet and initializes the root display objects.
	 */
	public Midlet() {
		// The canvas is created here, with its images loaded, so it already exists when startApp
		// first shows it.
		canvas = new MainCanvas(this);
		display = Display.getDisplay(this);
	}

	/**
	 * Called when the MIDlet manager wants to close the application. Saves the
	 * options and notifies the manager.
	 *
	 * @param unconditional If true, the MIDlet must cleanup and release all
	 * resources. If false, the MIDlet may throw
	 * MIDletStateChangeException to indicate it does not want to be destroyed
	 * at this time.
	 * @throws MIDletStateChangeException
	 */
	@Override
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// saves options
		Screen.saveOptions();

		notifyDestroyed();
	}

	/**
	 * Called when the MIDlet is started or resumed.
	 *
	 * @throws javax.microedition.midlet.MIDletStateChangeException
	 */
	@Override
	public void startApp() throws MIDletStateChangeException {
		display.setCurrent(canvas);
		// Setting fullRedraw makes the next paint a full redraw; MainCanvas.paint clears it after
		// painting the screen.
		Screen.fullRedraw = true;
	}

	/**
	 * Called when the MIDlet is paused. Marks the canvas as paused.
	 */
	@Override
	public void pauseApp() {
		// While paused is true, the repaint loop stops and keyPressed ignores every key except the
		// left soft key (-6).
		MainCanvas.paused = true;
		Screen.fullRedraw = true;
		Screen.clearFlags();
		notifyPaused();
	}
}
