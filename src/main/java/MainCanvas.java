import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas of the game. This canvas is never destroyed. The rest of screens
 * of the game are loaded or unloaded inside this canvas.
 *
 */
public final class MainCanvas extends FullCanvas implements Runnable {

	/** Current displayed screen. */
	private static Screen currentScreen;
	/** Main menu screen. */
	public static MenuScreen menuScreen;
	/** Game screen, shown when a game is continued. */
	public static GameState gameScreen;
	/** Scrolling text screen. */
	public static TextPage helpScreen;
	public static HighScores highScoresScreen;
	/** Selection screen with left and right arrows. */
	public static PanelScreen newGameScreen;
	/** Settings screen. */
	public static OptionsScreen settingsScreen;
	/** Code entry screen. */
	public static CodeEntryScreen keyboardScreen;
	public static MainMenu aboutScreen;

	private final Midlet app;

	/** Logo image. */
	private static Image logoImage;
	/** Wait image. */
	private static Image waitImage;

	/** Loading step. Counts down from 8 while loading resources, 0 once loading has finished. */
	private int loadStep = 8;

	/** Threads that keep repainting the canvas. */
	private final Thread renderThread;
	/**
	 * Both threads run the same run() loop.
	 */
	private final Thread loopThread;

	/**  Horizontal position of the loading bar. */
	private int progressX = 10;

	/**
	 * When set during a pending state change, one frame shows the wait image before saveState runs
	 * on the next frame.
	 */
	public static boolean showWaitImage;

	/** When set, the next paint clears the paused state. */
	public static boolean transitionPending = false;

	/** Indicates that the game is paused, waits for the left soft key to continue. */
	public static boolean paused = false;

	/**
	 * Creates a new main canvas.
	 * @param app MIDlet using this canvas
	 */
	public MainCanvas(Midlet app) {
		this.app = app;

		// load images
		try {
			logoImage = Image.createImage("/logo.png");
			waitImage = Image.createImage("/wait.png");
		} catch (IOException e) {
		}
		renderThread = new Thread(this);
		// The threads start only in the first paint, after the logo has been drawn.
		loopThread = new Thread(this);
	}

	/** @see Canvas#hideNotify() */
	@Override
	public void hideNotify() {
		// Pausing here makes keyPressed wait for the left soft key and stops the repaint loop.
		Screen.clearFlags();
		Screen.fullRedraw = true;
		paused = true;
		super.hideNotify();
	}

	/** @see Canvas#showNotify() */
	@Override
	public void showNotify() {
		super.showNotify();
		Screen.fullRedraw = true;
		Screen.clearFlags();
	}

	/**
	 * Changes the current screen. Calls {@link Screen#onHide(Screen)} on the
	 * previous screen and {@link Screen#onShow(Screen)} on the next screen.
	 */
	public static final void switchScreen(Screen nextScreen) {
		final Screen previousScreen = currentScreen;
		// currentScreen already points at nextScreen when onHide runs.
		currentScreen = nextScreen;

		// invoke onHide()
		if (previousScreen != null) {
			previousScreen.onHide(nextScreen);
		}
		// Set between onHide and onShow, so the new screen's first paint is a full redraw.
		// nextScreen must not be null.
		Screen.fullRedraw = true;
		Screen.clearFlags();

		// invoke onShow()
		nextScreen.onShow(previousScreen);

	}

	/**
	 * Number keys are remapped before asking the platform; getGameAction can throw for an unknown
	 * key code, which then maps to 0, no action.
	 */
	private int mapKey(int keyCode) {
		// soft left, 2 and 7 -> fire, 3 -> left, 8 -> right
		switch (keyCode) {
			case -6: // soft left
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM7:
				return Canvas.FIRE;
			case Canvas.KEY_NUM3:
				return Canvas.LEFT;
			case Canvas.KEY_NUM8:
				return Canvas.RIGHT;
		}

		try {
			return getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	/** @see Canvas#keyPressed(int) */
	@Override
	public void keyPressed(int keyCode) {

		// While paused, every key is consumed; only the left soft key (-6) resumes.
		if (paused) {
			if (keyCode == -6) {
				paused = false;
			}
			return;
		}

		if (currentScreen == null) {
			return;
		}

		// Keys are ignored while a screen state change waits to be handled in paint.
		if (Screen.screenState != 0) {
			return;
		}

		// Clears the previous hold flags, so only the key now pressed sets one; keyReleased clears
		// it again.
		Screen.clearFlags();

		// game keys
		int gameAction = mapKey(keyCode);
		switch (gameAction) {
			case Canvas.UP:
				Screen.upHeld = true;
				break;
			case Canvas.LEFT:
				Screen.leftHeld = true;
				break;
			case Canvas.RIGHT:
				Screen.rightHeld = true;
				break;
			case Canvas.DOWN:
				Screen.downHeld = true;
				break;
		}

		currentScreen.keyPressed(keyCode, gameAction);
	}

	/** @see Canvas#keyReleased(int) */
	@Override
	public void keyReleased(int keyCode) {
		Screen.clearFlags();
	}

	/** @see Canvas#keyRepeated(int) */
	@Override
	public void keyRepeated(int keyCode) {
		// A repeat counts as a new press, so held keys keep scrolling and moving the selection.
		keyPressed(keyCode);
	}

	/**
	 * Draws the next part of the loading bar.
	 * @param g Graphics object
	 */
	private void drawProgressBar(Graphics g) {
		g.setColor(0x66AAFF);
		// Five steps (loadStep 6 down to 2) fill x 10 to 165, inside the outline drawn at x 8 to
		// 167.
		g.fillRect(progressX, 194, 31, 10);
		progressX += 31;
	}

	/**
	 * Performs the application loading process, then paints the current screen.
	 * @param g Graphics object
	 */
	@Override
	public void paint(Graphics g) {

		// Each paint performs one loading step and returns, so progress shows on screen before the
		// next step starts.
		switch (loadStep) {
			// draws the logo and starts the threads
			case 8:
				Screen.drawImageClip(g, logoImage, 0, 0, 0, 0, 176, 208);
				// The logo is shown once and released to free memory.
				logoImage = null;
				System.gc();
				loadStep--;
				renderThread.start();
				loopThread.start();
				return;

			// loads strings, options and menu screen
			case 7:
				try {
					// A failed load is ignored; later screens still index the strings.
					Screen.loadStrings(this, "/sea.str");
				} catch (Exception e) {
				}

				loadStep--;
				Screen.loadOptions();
				try {
					// this is just to show the logo
					Thread.sleep(1500);
				} catch (Exception e) {
				}
				menuScreen = new MenuScreen(app);
				// MenuScreen's constructor loads menuImage, so the screen must be created first.
				Screen.drawImageClip(g, MenuScreen.menuImage, 0, 0, 0, 0, 176, 208);
				System.gc();
				g.setColor(0xffffff);
				g.drawRect(8, 192, 159, 14);
				return;

			case 6:
				newGameScreen = new PanelScreen();
				helpScreen = new TextPage();
				aboutScreen = new MainMenu();
				loadStep--;
				drawProgressBar(g);
				return;

			// loads game screen
			case 5:
				gameScreen = new GameState();
				drawProgressBar(g);
				loadStep--;
				return;

			// loads keyboard screen
			case 4:
				GameState.loadGameImages();
				keyboardScreen = new CodeEntryScreen();
				drawProgressBar(g);
				loadStep--;
				return;

			// loads settings screen
			case 3:
				GameState.loadBattleAssets();
				settingsScreen = new OptionsScreen();
				drawProgressBar(g);
				loadStep--;
				return;

			case 2:
				highScoresScreen = new HighScores();
				drawProgressBar(g);
				loadStep--;
				return;

			// shows the menu screen
			case 1:
				System.gc();
				// The menu is shown only once every screen it switches to exists.
				switchScreen(menuScreen);
				loadStep--;
				return;

			// loading finished
			case 0:
				// A pending transition spends one frame clearing paused.
				if (transitionPending) {
					paused = false;
					transitionPending = false;
					return;
				}

				if (paused) {
					Screen.drawTitleScreen(g);
					return;
				}

		}

		// a screen state change is pending
		if (Screen.screenState != 0) {
			// Two frames: the first draws the wait image, the next runs saveState and clears
			// screenState, which re-enables keys.
			if (showWaitImage == true) {
				g.drawImage(waitImage, (176 - waitImage.getWidth()) >> 1, (208 - waitImage.getHeight()) >> 1, 0);
				showWaitImage = false;
			} else {
				Screen.requestingScreen.saveState();
				Screen.screenState = 0;
			}
			return;
		}

		// paint the current screen
		currentScreen.paint(g);
		// Later paints are incremental until something sets fullRedraw again.
		Screen.fullRedraw = false;
	}

	/**
	 * Repaint loop. Requests a repaint every frame while not paused.
	 */
	public void run() {
		// Each pass waits one frame's time (about 20 frames a second); while paused it only waits.
		while (true) {

			// render game when not paused
			if (!paused) {
				synchronized (this) {
					repaint();
				}
			}
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
	}
}
