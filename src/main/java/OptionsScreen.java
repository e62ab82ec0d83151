import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Settings screen. Initializes the settings screen.
 *
 */
public final class OptionsScreen extends Screen {

	/** Options icon. */
	public static Image selectedImage;
	/** Option names list vertical position. */
	public static final int listY = (121 - largeLineHeight) >> 1;
	/** Options positions. */
	public int[] itemY = {listY, listY + 24, listY + 48, listY + 10 + 72};
	/** Options index. */
	public int selectedItem = 0;
	public boolean changed;


	/**
	 * Creates the options screen and loads the options icon.
	 */
	public OptionsScreen() {

		// loads options icon
		try {
			selectedImage = Image.createImage("/selected.png");
		} catch (Exception e) {
		}
	}

	/** @see Screen#onShow(Screen) */
	public void onShow(Screen previousScreen) {
		changed = false;
	}

	public final void onHide(Screen nextScreen) {
		// Every exit requests state 1; saveState then saves only if an option was changed.
		requestState(1);
	}

	/** @see Screen#saveState() */
	public void saveState() {
		if (changed) {
			Screen.saveOptions();
		}
	}

	/** @see Screen#keyPressed(int, int) */
	public final void keyPressed(int keyCode, int gameAction) {

		switch (keyCode) {
			case -6:
				gameAction = Canvas.FIRE;
				break;

			case -7:
				MainCanvas.switchScreen(MainCanvas.menuScreen);
				return;
		}

		switch (gameAction) {

			// up
			case Canvas.UP:
				selectedItem--;
				if (selectedItem < 0) {
					selectedItem = 3;
				}

				Screen.fullRedraw = true;
				break;

			// down
			case Canvas.DOWN:
				selectedItem++;
				if (selectedItem > 3) {
					selectedItem = 0;
				}
				Screen.fullRedraw = true;
				break;

			// selects menu options
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.FIRE:
				changed = true;

				// Row 3 toggles sound; rows 0 to 2 set optionLevel, which also picks the row where
				// the level marker is drawn.
				if (selectedItem == 3) {
					SoundPlayer.toggle();
				} else {
					optionLevel = selectedItem;
				}

				Screen.fullRedraw = true;
				break;
		}
	}

	/** @see Screen#paint(Graphics) */
	public final void paint(Graphics g) {
		// Draws only on a full redraw; otherwise the last frame stays on screen.
		if (!Screen.fullRedraw) {
			return;
		}

		drawBackground(g);

		// header
		drawHeader(g, strings[20]);

		// draws selection box
		g.setColor(0x88AA);
		g.setFont(largeFont);
		g.fillRect(10, (itemY[selectedItem]) - 1 - 1, 156, largeLineHeight + 1);

		// draws option names

		for (int i = 0; i < 4; i++) {
			// Row labels are strings[21] to strings[24].
			drawShadowString(g, (i == selectedItem) ? 0xFFFFFF : 0x66CCFF, strings[21 + i], 40, itemY[i], 0);
		}

		// draws selected level
		g.drawImage(selectedImage, 20, itemY[optionLevel] - 1, 0);

		// draws sound
		if (SoundPlayer.isEnabled()) {
			g.drawImage(selectedImage, 20, itemY[3] - 1, 0);
		}

		// softkeys labels
		drawFooter(g, strings[16], strings[15]);
	}
}
