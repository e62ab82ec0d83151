import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Selection screen. Lets the user pick one of six entries with the left and
 * right keys and confirm it with fire.
 *
 */
public final class PanelScreen extends Screen {

	/** Current selected entry. */
	public static int selectedIndex = 0;
	public static int leftArrowTimer;
	public static int rightArrowTimer;

	/** @see Screen#keyPressed(int, int) */
	public void keyPressed(int keyCode, int gameAction) {

		switch (keyCode) {
			case -6:
				gameAction = Canvas.FIRE;
				break;

			case -7:
				MainCanvas.switchScreen(MainCanvas.menuScreen);
				return;
		}

		switch (gameAction) {

			// left
			case Canvas.LEFT:
			case Canvas.UP:
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = 5;
				}
				leftArrowTimer = 4;
				Screen.fullRedraw = true;
				break;

			// right
			case Canvas.RIGHT:
			case Canvas.DOWN:
				selectedIndex++;
				// Six entries, 0 to 5; names are strings[31] to strings[36] and images
				// shipImages[0] to shipImages[5].
				if (selectedIndex >= 6) {
					selectedIndex = 0;
				}
				rightArrowTimer = 4;
				Screen.fullRedraw = true;
				break;

			// confirms the selected entry
			case Canvas.FIRE:
				GameState.startNewRound(selectedIndex);
				break;
		}
	}

	/** @see Screen#onShow(Screen) */
	public void onShow(Screen previousScreen) {
		rightArrowTimer = 0;
		leftArrowTimer = 0;
	}

	public void paintArrows(Graphics g) {
		// draws arrows
		if (Screen.leftHeld || --leftArrowTimer > 0) {
			drawImageClip(g, MenuScreen.arrowsImage, 20, 100, 0, 0, 16, 15);
		} else {
			// Otherwise the arrow area is covered with the matching part of the panel image.
			drawImageClip(g, MenuScreen.panelImage, 20, 100, 0, 6, 16, 15);
		}

		if (Screen.rightHeld || --rightArrowTimer > 0) {
			drawImageClip(g, MenuScreen.arrowsImage, 140, 100, 16, 0, 16, 15);
		} else {
			drawImageClip(g, MenuScreen.panelImage, 140, 100, 137, 6, 16, 15);
		}
	}

	/** @see Screen#paint(Graphics) */
	public void paint(Graphics g) {
		// Incremental frames redraw only the arrows.
		if (!Screen.fullRedraw) {
			paintArrows(g);
			return;
		}

		drawSplash(g);

		// draws game header
		drawHeader(g, strings[30]);

		// softkey labels
		drawFooter(g, strings[37], strings[15]);
		paintArrows(g);
		setFullClip(g);

		// draws selected entry image
		g.drawImage(GameState.shipImages[selectedIndex], 88, 150, Graphics.HCENTER | Graphics.BOTTOM);

		// draws selected entry name
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);
		g.drawString(strings[31 + selectedIndex], 88, 154, Graphics.HCENTER | Graphics.TOP);

	}
}
