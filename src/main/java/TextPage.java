import javax.microedition.lcdui.Graphics;

/**
 * Text page. This class displays a scrollable text page taken from the
 * externalized strings.
 *
 */
public class TextPage extends Screen {

	/** Text taken from the externalized strings. */
	private static String text;
	/** Text stored in a array of characters. Used to draw portions of the text. */
	private static char[] chars;
	/** Start position in characters of each line. */
	private static final int[] lineStart = new int[250];
	/**
	 * Vertical offset of each line, in pixels, from the top of the text.
	 */
	private static final int[] lineY = new int[250];
	/** Number of characters of each line. */
	private static final int[] lineLength = new int[250];

	/** Total of text lines. */
	private static int lineCount;
	private static final int wrapLineHeight = smallLineHeight;
	/**
	 * A paragraph break adds half a line extra: a line height of 12 gives 18.
	 */
	private static final int paragraphHeight = (smallLineHeight * 3) / 2;
	private static int maxScroll;

	/** Scroll position. */
	private static int scrollOffset = 0;

	/**
	 * This constructor creates a new text page. Takes the text from the
	 * externalized strings and splits it in lines.
	 *
	 */
	public TextPage() {
		// The trailing space makes the loop check the width of the last word too.
		text = strings[43] + " ";

		lineCount = 0;
		lineStart[0] = 0;
		lineY[0] = 0;

		int length = text.length();
		int lastSpace = -1;

		for (int i = 0; i < length; i++) {

			switch (text.charAt(i)) {

				case '\n':
					// Before a paragraph break, a line wider than 156 pixels is first wrapped at
					// its last space.
					if (lastSpace >= 0 && smallFont.substringWidth(text, lineStart[lineCount], i - lineStart[lineCount]) > 156) {
						lineStart[++lineCount] = lastSpace + 1;
						lineY[lineCount] = lineY[lineCount - 1] + wrapLineHeight;
					}
					lineStart[++lineCount] = i + 1;
					lineY[lineCount] = lineY[lineCount - 1] + paragraphHeight;
					lastSpace = -1;
					break;
				case ' ':
					if (smallFont.substringWidth(text, lineStart[lineCount], i - lineStart[lineCount]) > 156) {
						// A run with no earlier space is broken at this space.
						if (lastSpace < 0) {
							lastSpace = i;
						}
						lineStart[++lineCount] = lastSpace + 1;
						lineY[lineCount] = lineY[lineCount - 1] + wrapLineHeight;
						lastSpace = -1;
					} else {
						lastSpace = i;
					}
					break;
			}
		}
		// Sentinel start, so the last line's length can be computed. The text must give no more
		// than 249 lines, or the arrays overflow.
		lineStart[++lineCount] = length;

		// Largest scroll offset: the text's height minus the visible area, or 0 for a shorter text.
		maxScroll = Math.max((lineY[lineCount - 1] + wrapLineHeight) - contentHeight, 0);

		for (int i = 0; i < lineCount; i++) {
			// The minus one drops the space or newline that ends each line.
			lineLength[i] = (lineStart[i + 1] - lineStart[i]) - 1;
		}
		chars = text.toCharArray();
	}

	/** @see Screen#paint(Graphics) */
	public void paint(Graphics g) {

		// Up or left scrolls back and down or right forward, 5 pixels a frame while the key is
		// held.
		if (upHeld || leftHeld) {
			scrollOffset = Math.max(scrollOffset - 5, 0);
		}

		if (downHeld || rightHeld) {
			scrollOffset = Math.min(scrollOffset + 5, maxScroll);
		}

		// draw background
		drawBackground(g);

		// draws header
		drawHeader(g, strings[29]);

		// draws footer
		drawFooter(g, "", strings[15]);
		g.setClip(0, headerHeight, 176, contentHeight);

		// draw text
		int y;
		for (int i = 0; i < lineCount; i++) {

			y = (lineY[i] - scrollOffset) + headerHeight;

			// Lines more than a line height above the content area are skipped; the first line
			// below contentBottom ends the loop.
			if (y >= headerHeight - smallLineHeight) {
				if (y > contentBottom) {
					break;
				}
				g.setColor(0x000000);
				g.drawChars(chars, lineStart[i], lineLength[i], 7, y + 1, Graphics.LEFT | Graphics.TOP);
				g.setColor(0x66CCFF);
				g.drawChars(chars, lineStart[i], lineLength[i], 6, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
