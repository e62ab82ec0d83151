/*
 * Main menu that moves a selected index through seven options, 0 to 6, and acts on fire. Selection
 * wraps between minIndex and 6. onShow sets minIndex to 0 only when a game is running or a save
 * record exists, so the continue option is offered only then. Loading a saved game and exiting are
 * deferred through requestState codes, which MainCanvas.paint later hands to saveState. The arrow
 * timers keep an arrow drawn for a few paints after each move.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu screen. Initializes the main menu screen.
 *
 */
public final class MenuScreen extends Screen implements CommandListener {

	/** Owning MIDlet. */
	public Midlet midlet;
	/** Menu image. */
	public static Image menuImage;
	/** Arrows image. */
	public static Image arrowsImage;
	/** Panel image. */
	public static Image panelImage;

	/** Lowest selectable menu option. */
	public int minIndex;
	public int selectedIndex;
	private static SoundPlayer introSound;
	/**
	 * Paints left during which the left arrow stays drawn; set to 4 on a move and lowered once per
	 * paint.
	 */
	public int upArrowTimer;
	public int downArrowTimer;

	/**
	 * Creates the main menu screen.
	 */
	public MenuScreen(Midlet midlet) {
		// 13606 is the clip size; SoundPlayer allocates max(10000, 13606 + 2000) = 15606 bytes for
		// it.
		introSound = new SoundPlayer("/intro.amr", 13606);

		this.midlet = midlet;
		// loads menu, arrows and panel images
		try {
			menuImage = Image.createImage("/menu.png");
			arrowsImage = Image.createImage("/arrows.png");
			panelImage = Image.createImage("/panel.png");
		} catch (IOException e) {
		}
	}

	/** @see Screen#saveState() */
	public void saveState() {
		// Runs the state queued by requestState: 2 loads the save and enters the game, 3 exits.
		switch (screenState) {
			case 1:
				Screen.saveOptions();
				break;

			case 2:
				GameState.loadGame();
				SoundPlayer.stopCurrent();
				MainCanvas.switchScreen(MainCanvas.gameScreen);
				break;

			case 3:
				// Only a running game is saved before the MIDlet is destroyed.
				if (GameState.running) {
					GameState.saveGame();
				}
				try {
					midlet.destroyApp(false);
				} catch (Exception e) {
				}
				break;
		}
	}

	/** @see Screen#keyPressed(int, int) */
	public final void keyPressed(int keyCode, int gameAction) {

		// Both soft keys act as fire, so either selects the shown option.
		if (keyCode == -6 || keyCode == -7) {
			gameAction = Canvas.FIRE;
		}
		switch (gameAction) {

			// previous option
			case Canvas.LEFT:
			case Canvas.UP:
				selectedIndex--;
				// Wrap example: with minIndex 1, moving up from 1 gives 0, which wraps to 6.
				if (selectedIndex < minIndex) {
					selectedIndex = 6;
				}
				upArrowTimer = 4;
				Screen.fullRedraw = true;
				break;

			// next option
			case Canvas.RIGHT:
			case Canvas.DOWN:
				selectedIndex++;
				if (selectedIndex > 6) {
					selectedIndex = minIndex;
				}
				downArrowTimer = 4;
				Screen.fullRedraw = true;
				break;

			// selects menu options
			case Canvas.FIRE:
				switch (selectedIndex) {

					// continue game
					case 0:
						// Without a running game the save must be loaded first, so entry is
						// deferred through state 2.
						if (GameState.running == false) {
							requestState(2);
						} else {
							SoundPlayer.stopCurrent();
							MainCanvas.switchScreen(MainCanvas.gameScreen);
						}
						break;

					case 1:
						MainCanvas.switchScreen(MainCanvas.newGameScreen);
						break;

					case 2:
						MainCanvas.switchScreen(MainCanvas.highScoresScreen);
						break;

					//settings
					case 3:
						MainCanvas.switchScreen(MainCanvas.settingsScreen);
						break;

					case 4:

						MainCanvas.switchScreen(MainCanvas.helpScreen);
						break;
					case 5:

						MainCanvas.switchScreen(MainCanvas.aboutScreen);
						break;

					// exit
					case 6:
						requestState(3);
						break;
				}
		}
	}

	/** @see Screen#onShow(Screen) */
	public final void onShow(Screen previousScreen) {

		// the continue option is available only with a running or saved game
		if (GameState.running || recordExists("sea_save")) {
			minIndex = 0;
			// Coming back from the game puts the highlight on continue.
			if (previousScreen == MainCanvas.gameScreen) {
				selectedIndex = 0;
			}
		} else {
			minIndex = 1;
			// Index 0 is hidden without a game, so the highlight moves to 1.
			if (selectedIndex == 0) {
				selectedIndex = 1;
			}
		}

		upArrowTimer = 0;
		downArrowTimer = 0;
		introSound.playIfEnabled();
	}

	/** @see Screen#paint(Graphics) */
	public final void paint(Graphics g) {

		// draws menu image
		if (Screen.fullRedraw) {
			// Panel and text are drawn on every paint over this image, which is redrawn only on
			// full redraws.
			g.drawImage(menuImage, 0, 0, 0);
		}

		// draws options panel
		g.drawImage(panelImage, 88, 174, Graphics.TOP | Graphics.HCENTER);

		// draws options text
		g.setFont(largeFont);
		g.setColor(0x000000);
		// Labels are strings[6] to strings[12], drawn black one pixel down and right, then white,
		// to give a shadow.
		drawAlignedString(g, strings[6 + selectedIndex], 89, 181, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xFFFFFF);
		drawAlignedString(g, strings[6 + selectedIndex], 88, 180, Graphics.TOP | Graphics.HCENTER);

		// draws option changer arrows
		if (Screen.leftHeld || upArrowTimer > 0) {
			drawImageClip(g, arrowsImage, 12, 180, 0, 0, 15, 16);
		}
		if (Screen.rightHeld || downArrowTimer > 0) {
			drawImageClip(g, arrowsImage, 149, 180, 15, 0, 15, 16);
		}

		if (upArrowTimer > 0) {
			--upArrowTimer;
		}
		if (downArrowTimer > 0) {
			--downArrowTimer;
		}
	}

	public void commandAction(Command command, Displayable disp) {
		returnToMenu();
	}
}
