/*
 * Tests the other screens' rules by setting their private tables and strings through Phone,
 * driving the keys and reading the results back. It covers where a score ranks, multi-tap timing
 * and the name's length limit, how help and battle messages wrap, and which sound clip wins. Tests
 * that change shared text or sound put it back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the other screens: high scores, name entry, text wrapping and sound. */
public class ScreenRulesTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	/**
	 * The name typed so far is the first enteredCount characters of the shared buffer.
	 */
	static String typed() {
		return new String(CodeEntryScreen.entered, 0, CodeEntryScreen.enteredCount);
	}

	@Test
	public void aNewScoreRanksBelowItsTiesAndOneEqualToTheLastRowDoesNotQualify() {
		String[] names = (String[]) Phone.get(HighScores.class, "names");
		int[] scores = (int[]) Phone.get(HighScores.class, "scores");
		Phone.show(MainCanvas.keyboardScreen);
		// Eight rows from 800 down to 100, and a score of 700 that ties row 1.
		Phone.serially(() -> {
			for (int i = 0; i < 8; i++) {
				names[i] = "n" + i;
				scores[i] = 800 - 100 * i;
			}
			GameState.score = 700;
		});
		Phone.press(Phone.LEFT_SOFT, Canvas.KEY_NUM9);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.highScoresScreen);
		// The new 700 goes below the old one, at row 2, and the 100 at the bottom drops off. 9
		// pressed once typed W.
		assertArrayEquals(new int[] {800, 700, 700, 600, 500, 400, 300, 200}, scores);
		assertArrayEquals(new String[] {"n0", "n1", "W", "n2", "n3", "n4", "n5", "n6"}, names);
		assertEquals(2, Phone.get(HighScores.class, "selectedRow"));

		Phone.show(MainCanvas.menuScreen);
		// The last row is now 200. A score equal to it leaves the high-score screen showing, while
		// 201 switches to name entry and clears awaitingName.
		Phone.serially(() -> {
			GameState.score = 200;
			HighScores.awaitingName = true;
		});
		Phone.show(MainCanvas.highScoresScreen);
		Phone.show(MainCanvas.menuScreen);
		Phone.serially(() -> {
			GameState.score = 201;
			HighScores.awaitingName = true;
			MainCanvas.switchScreen(MainCanvas.highScoresScreen);
		});
		Phone.waitForScreen(MainCanvas.keyboardScreen);
		assertFalse(HighScores.awaitingName);
	}

	@Test
	public void multiTapCyclesWithinASecondAndTheNameStopsAtTwelve() throws Exception {
		Phone.show(MainCanvas.keyboardScreen);
		// Five presses of 2 come round to A again.
		Phone.press(Phone.LEFT_SOFT, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2);
		assertEquals("A", typed());
		// After more than a second the next 2 starts a new letter, and 3 pressed twice types E.
		Thread.sleep(1100);
		Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM3);
		assertEquals("AAE", typed());
		// Twelve selects add only nine characters, stopping the name at twelve, and later keys add
		// none.
		for (int i = 0; i < 12; i++) {
			Phone.press(Phone.SELECT);
		}
		assertEquals("AAEAAAAAAAAA", typed());
		Phone.press(Canvas.KEY_NUM4, Canvas.KEY_NUM4);
		assertEquals("AAEAAAAAAAAA", typed());
		Phone.press(Phone.LEFT_SOFT, Phone.CLEAR);
		assertEquals("", typed());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.highScoresScreen);
	}

	@Test
	public void helpTextWrapsWithinTheScreenAndParagraphsAddHalfALine() {
		String help = Screen.strings[43];
		Phone.show(MainCanvas.menuScreen);
		// A new TextPage is built so the layout comes from the replaced text, and the finally
		// block restores the help and rebuilds it.
		Phone.serially(() -> {
			Screen.strings[43] = "Short words that go on and on until they no longer fit on one line of the screen\nNext paragraph";
			new TextPage();
		});
		try {
			int lines = (Integer) Phone.get(TextPage.class, "lineCount");
			int[] starts = (int[]) Phone.get(TextPage.class, "lineStart");
			int[] lengths = (int[]) Phone.get(TextPage.class, "lineLength");
			int[] ys = (int[]) Phone.get(TextPage.class, "lineY");
			// Rejoining each line with the character just before the next line's start must give
			// back the text plus one space, so no character is lost or repeated.
			String text = Screen.strings[43] + " ";
			StringBuilder joined = new StringBuilder();
			int paragraph = -1;
			for (int i = 0; i < lines; i++) {
				String line = text.substring(starts[i], starts[i] + lengths[i]);
				assertTrue(line, Screen.smallFont.stringWidth(line) <= 156);
				joined.append(line).append(i + 1 < lines ? text.charAt(starts[i + 1] - 1) : ' ');
				if (line.startsWith("Next")) {
					paragraph = i;
				}
			}
			assertEquals(text, joined.toString());
			assertTrue(paragraph > 1);
			// Lines sit smallLineHeight apart, and a paragraph starts half a line further: at a
			// height of 12, the gap before Next is 18.
			assertEquals(Screen.smallLineHeight, ys[1] - ys[0]);
			assertEquals(Screen.smallLineHeight * 3 / 2, ys[paragraph] - ys[paragraph - 1]);
		} finally {
			Phone.serially(() -> {
				Screen.strings[43] = help;
				new TextPage();
			});
		}
	}

	@Test
	public void battleMessagesWrapAt140PixelsAndBreakAtNewlines() {
		Phone.show(MainCanvas.menuScreen);
		String text = "A message long enough to need more than one line in the box\nthen a forced line";
		Phone.serially(() -> {
			// The expiry and showingMessage are reset in the same event, so only the wrap
			// showMessage computed is read.
			Phone.call(GameState.class, "showMessage", new Sprite(), text);
			Phone.set(GameState.class, "messageExpiry", -1L);
			GameState.showingMessage = false;
		});
		int lines = (Integer) Phone.get(GameState.class, "lineCount");
		int[] starts = (int[]) Phone.get(GameState.class, "lineStarts");
		int[] widths = (int[]) Phone.get(GameState.class, "lineWidths");
		assertTrue(lines >= 3);
		for (int i = 0; i < lines; i++) {
			// Each line must fit within 140 pixels, and the text after the newline must be the
			// last line on its own.
			assertTrue(Screen.smallFont.substringWidth(text + " ", starts[i], widths[i]) <= 140);
		}
		assertEquals("then a forced line", (text + " ").substring(starts[lines - 1], starts[lines - 1] + widths[lines - 1]));
	}

	@Test
	public void aClipWaitsOutTheIntervalAndTheHigherPriorityAndIsSilentWhenSoundIsOff() throws Exception {
		Phone.show(MainCanvas.aboutScreen);
		SoundPlayer first = new SoundPlayer("/bell.amr", 1066);
		SoundPlayer second = new SoundPlayer("/cannon.amr", 1140);
		SoundPlayer high = new SoundPlayer("/sink.amr", 1446, 2000, 5);
		SoundPlayer low = new SoundPlayer("/splash.amr", 2112, 0, 1);
		SoundPlayer.setEnabled(true);
		first.playIfEnabled();
		// A second clip within 350 ms of the first is ignored. After that wait it replaces the
		// first, which is stopped.
		second.playIfEnabled();
		assertSame(first, Phone.get(SoundPlayer.class, "current"));
		Thread.sleep(350);
		second.playIfEnabled();
		assertSame(second, Phone.get(SoundPlayer.class, "current"));
		assertNotEquals(0, ((Sound) Phone.get(first, "sound")).getState());

		Thread.sleep(350);
		high.playIfEnabled();
		Thread.sleep(350);
		// With 5 as its last argument, high is not displaced by low or by the first clip, but
		// another clip with 5 takes over.
		low.playIfEnabled();
		assertSame(high, Phone.get(SoundPlayer.class, "current"));
		first.playIfEnabled();
		assertSame(high, Phone.get(SoundPlayer.class, "current"));
		new SoundPlayer("/win.amr", 5109, 0, 5).playIfEnabled();
		assertNotSame(high, Phone.get(SoundPlayer.class, "current"));

		// Turning sound off clears the current clip, and playing while it is off sets none. Sound
		// is turned back on at the end.
		SoundPlayer.setEnabled(false);
		assertNull(Phone.get(SoundPlayer.class, "current"));
		Thread.sleep(350);
		first.playIfEnabled();
		assertNull(Phone.get(SoundPlayer.class, "current"));
		SoundPlayer.setEnabled(true);
	}
}
