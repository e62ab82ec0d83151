import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Keyboard screen. Lets the user type a code with the number keys or with an
 * on-screen character grid.
 *
 */
public final class CodeEntryScreen extends Screen {

	/** Keyboard layout. */
	private static String gridText;
	/** Stores a value of the last digit pressed. */
	private int lastDigit;
	/** Stores the index of the character last written. */
	private int letterIndex;
	/** Stores the time when the last key was pressed. */
	private long lastKeyTime;
	/**
	 * Letters each number key cycles through, from strings[125] to strings[134].
	 */
	private static String[] digitLabels = new String[10];
	/** Array of characters typed. */
	public static char[] entered = new char[12];
	/** Stores the number of characters stored in {@link #entered} array. */
	public static int enteredCount = 0;
	/** Keyboard cursor position. */
	public int cursorCol;
	public int cursorRow;
	public static int rowCount;
	public static int colCount;
	public static int rowStride;
	public static int gridX;
	public static int cellWidth;
	public static int cellHeight;

	public void onShow(Screen previousScreen) {
		lastDigit = -1;
		cursorRow = 0;
		cursorCol = 0;
	}

	/**
	 * Creates the keyboard screen.
	 */
	public CodeEntryScreen() {

		gridText = strings[124];
		colCount = 0;
		// Rows are separated by '_'; the first row must end with one, or charAt throws.
		while (gridText.charAt(colCount) != '_') {
			colCount++;
		}

		rowStride = colCount + 1;
		// The last row may lack a separator: 6 columns and 4 rows give 27 characters, and (27 + 2)
		// / 7 = 4.
		rowCount = (gridText.length() + 2) / rowStride;
		cellWidth = 176 / rowStride;
		// With 6 columns, cells are 176 / 7 = 25 pixels and gridX is (176 - 125) / 2 = 25,
		// centring the column midpoints.
		gridX = (176 - (cellWidth * (colCount - 1))) >> 1;
		cellHeight = (contentBottom - 4 - 80) / rowCount;

		for (int i = 0; i < 10; i++) {
			digitLabels[i] = strings[125 + i];
		}
	}

	/** @see Screen#keyPressed(int, int) */
	public void keyPressed(int keyCode, int gameAction) {

		Screen.fullRedraw = true;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			long now = System.currentTimeMillis();
			keyCode -= Canvas.KEY_NUM0;
			// Multi-tap: the same key pressed within a second replaces the last character with
			// that key's next letter, wrapping around. Only keys with more than one letter cycle.
			boolean sameDigit = lastDigit == keyCode && digitLabels[lastDigit].length() > 1 && now - lastKeyTime <= 1000 && enteredCount != 0;
			if (sameDigit) {
				letterIndex = (letterIndex + 1) % digitLabels[lastDigit].length();
				entered[enteredCount - 1] = digitLabels[lastDigit].charAt(letterIndex);
			} else {
				letterIndex = 0;
				// At most 12 characters; resetting lastDigit stops the next press from cycling the
				// last one.
				if (enteredCount >= 12) {
					lastDigit = -1;
					return;
				}
				entered[enteredCount++] = digitLabels[lastDigit = keyCode].charAt(0);
			}
			lastDigit = keyCode;
			lastKeyTime = now;
		} else {
			lastDigit = -1;

			switch (keyCode) {
				case -7:
					MainCanvas.switchScreen(MainCanvas.highScoresScreen);
					return;

				// clears the typed text
				case -6:
					enteredCount = 0;
					break;

				// deletes the last character
				case -8:
					if (enteredCount > 0) {
						enteredCount--;
					}
					break;

				// if the cursor is at the last grid cell, delete one character instead of adding one
				case -5:
					// The last grid cell, drawn with an extra '-', deletes a character instead of
					// adding one.
					if (cursorCol == colCount - 1 && cursorRow == rowCount - 1) {
						if (enteredCount > 0) {
							enteredCount--;
						}
					} else if (enteredCount < 12) {
						entered[enteredCount++] = gridText.charAt(cursorRow * rowStride + cursorCol);
					}
					break;

				// Cursor moves are clamped to the grid and never wrap.
				case -4:
					if (cursorCol < colCount - 1) {
						cursorCol++;
					}
					break;

				case -3:
					if (cursorCol > 0) {
						cursorCol--;
					}
					break;

				case -2:
					if (cursorRow < rowCount - 1) {
						cursorRow++;
					}
					break;

				case -1:
					if (cursorRow > 0) {
						cursorRow--;
					}
					break;
			}
		}
	}

	/** @see Screen#paint(Graphics) */
	public void paint(Graphics g) {
		// draws game background and game header
		drawBackground(g);
		drawHeader(g, strings[25]);

		g.setFont(largeFont);
		g.setColor(0x88AA);
		// Characters are drawn centred on x, so the box starts half a cell to the left.
		g.fillRect(gridX + cursorCol * cellWidth - (cellWidth >> 1), 80 + cursorRow * cellHeight - 1, cellWidth, largeLineHeight);
		g.setColor(0xFFFFCC);

		for (int row = 0; row < rowCount; row++) {
			int y = 80 + row * cellHeight;
			for (int col = 0; col < colCount; col++) {
				int x = gridX + col * cellWidth;
				char character = gridText.charAt(row * rowStride + col);
				g.setColor(0x000000);
				g.drawChar(character, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
				if (row == rowCount - 1 && col == colCount - 1) {
					g.drawChar('-', x + 4, y + 1, Graphics.TOP | Graphics.HCENTER);
				}
				g.setColor(row == cursorRow && col == cursorCol ? 0xFFFFFF : 0x66CCFF);
				g.drawChar(character, x, y, Graphics.TOP | Graphics.HCENTER);
				if (row == rowCount - 1 && col == colCount - 1) {
					g.drawChar('-', x + 3, y, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
		g.setColor(0x88AA);
		g.fillRect(20, 30, 136, largeLineHeight + 6);
		g.setColor(0x000000);
		g.drawChars(entered, 0, enteredCount, 31, 35, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawChars(entered, 0, enteredCount, 30, 34, Graphics.TOP | Graphics.LEFT);

		// softkey labels
		drawFooter(g, strings[17], strings[135]);
	}
}
