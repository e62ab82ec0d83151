/*
 * Walks through the game's jobs in name order with the phone's keys, against the single MIDlet the
 * host keeps running. Most tests end by returning to the menu so the next can start from it.
 * Helpers reset the menu, open an entry by pressing down until it is selected, wait for the
 * player's turn and pause the MIDlet. Colours read at fixed pixels check what was drawn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test for each job in the list of jobs, through the keys of the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	/**
	 * Colours expected at fixed pixels: MENU at 5,5 on the menu, GROUND at 2,100 on the about
	 * screen, ARROWS at 150,185 while right is held, and SHIP3 at 88,120 for ship 2.
	 */
	static final int MENU = 0x144678, GROUND = 0x1E5A96, ARROWS = 0xFADC50, SHIP3 = 0x643C14;

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	/** Shows the menu with neither a match in memory nor a saved one. */
	static void freshMenu() {
		// Both changes go in one event, so when the menu is shown it finds neither a running match
		// nor a save record and starts its entries at 1.
		Phone.serially(() -> {
			GameState.running = false;
			Screen.deleteStore("sea_save");
		});
		Phone.show(MainCanvas.menuScreen);
	}

	/** Opens a menu option with the arrow keys and select. */
	static void open(int option, Screen expected) {
		freshMenu();
		// Seven presses cover a full cycle of entries 0 to 6, so the loop ends on the option or
		// gives up and lets waitForScreen fail.
		for (int i = 0; i < 7 && MainCanvas.menuScreen.selectedIndex != option; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(expected);
	}

	/** Waits for the player's turn, closing the messages on the way. */
	static void playersTurn() {
		// Each poll closes any message with the left soft key. The turn counts as the player's
		// only when its ship is current, the phase is 0, no message is up and the camera has
		// reached the ship.
		Phone.waitFor(() -> {
			Phone.serially(() -> {
				if (GameState.showingMessage) {
					Midlet.canvas.keyPressed(Phone.LEFT_SOFT);
				}
			});
			Sprite player = Phone.ship("playerShip");
			return Phone.get(GameState.class, "currentShip") == player && Phone.phase() == 0 && !GameState.showingMessage
				&& (Integer) Phone.get(GameState.class, "cameraX") == player.depth;
		}, "the player's turn");
	}

	@Test
	public void job01StartLoadsEverythingAndShowsTheMenuWithTheIntro() {
		Phone.waitForScreen(MainCanvas.menuScreen);
		assertEquals(136, Screen.strings.length);
		assertNotNull(MainCanvas.highScoresScreen);
		assertNotNull(GameState.groundImage);
		assertEquals(MENU, Phone.pixel(5, 5));
		assertSame(Phone.get(MenuScreen.class, "introSound"), Phone.get(SoundPlayer.class, "current"));
	}

	@Test
	public void job02MenuCyclesWithTheArrowLitAndOffersContinueOnlyWithAMatch() {
		MenuScreen menu = MainCanvas.menuScreen;
		freshMenu();
		// Without a match the entries start at 1, so up from 1 wraps to 6, and holding right
		// lights the arrow and steps from 6 back to 1.
		assertEquals(1, menu.minIndex);
		Phone.serially(() -> menu.selectedIndex = 1);
		Phone.press(Phone.UP);
		assertEquals(6, menu.selectedIndex);
		Phone.hold(Phone.RIGHT);
		Phone.frames(2);
		assertEquals(ARROWS, Phone.pixel(150, 185));
		Phone.release(Phone.RIGHT);
		assertEquals(1, menu.selectedIndex);

		// A one-byte save record, or a running match on its own, is enough for the menu to start
		// at entry 0 again.
		Phone.serially(() -> Screen.writeRecord("sea_save", new byte[1], 1));
		Phone.show(MainCanvas.helpScreen);
		Phone.show(menu);
		assertEquals(0, menu.minIndex);
		freshMenu();
		Phone.serially(() -> GameState.running = true);
		Phone.show(MainCanvas.helpScreen);
		Phone.show(menu);
		assertEquals(0, menu.minIndex);
		Phone.serially(() -> GameState.running = false);

		Phone.serially(() -> menu.selectedIndex = 4);
		// The right soft key also opens the selected entry, and entry 4 is help.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.helpScreen);
	}

	@Test
	public void job03NewGameCyclesTheShipsAndStartsWithTheChosenOne() {
		open(1, MainCanvas.newGameScreen);
		// From ship 0, right, right, left, right lands on 2, and three lefts from 2 wrap through 0
		// to 5.
		Phone.serially(() -> PanelScreen.selectedIndex = 0);
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT);
		assertEquals(2, PanelScreen.selectedIndex);
		Phone.frames(2);
		assertEquals(SHIP3, Phone.pixel(88, 120));
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
		assertEquals(5, PanelScreen.selectedIndex);
		// Right from 5 wraps to 0, and the left soft key starts the match with that ship, named by
		// string 31.
		Phone.press(Phone.RIGHT, Phone.LEFT_SOFT);
		Phone.waitForScreen(MainCanvas.gameScreen);
		assertTrue(GameState.running);
		assertEquals(0, Phone.ship("playerShip").type);
		assertEquals(Screen.strings[31], Phone.ship("playerShip").name);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.menuScreen);

		open(1, MainCanvas.newGameScreen);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.menuScreen);
	}

	@Test
	public void job04BattleTurnMovesChoosesAimsAndFiresThenTheComputerPlays() {
		Phone.serially(() -> GameState.startNewRound(2));
		Phone.waitForScreen(MainCanvas.gameScreen);
		playersTurn();
		Sprite player = Phone.ship("playerShip");
		Sprite enemy = Phone.ship("enemyShip");

		int from = player.depth;
		int budget = (Integer) Phone.get(GameState.class, "moveBudget");
		// Right is held when the enemy's depth is more than 60 above the player's, left otherwise.
		// The budget must then drop by exactly the distance sailed.
		int key = enemy.depth - player.depth > 60 ? Phone.RIGHT : Phone.LEFT;
		Phone.hold(key);
		Phone.waitFor(() -> Math.abs(player.depth - from) >= 8, "the ship to sail");
		Phone.release(key);
		Phone.waitFor(() -> (Integer) Phone.get(GameState.class, "cameraX") == player.depth, "the camera");
		assertEquals(budget - Math.abs(player.depth - from), Phone.get(GameState.class, "moveBudget"));

		Phone.press(Phone.SELECT);
		assertEquals(1, Phone.phase());
		// Down selects weapon 1, whose ammo is then emptied, so select shows one of strings 121 to
		// 123. Select again only closes the message and leaves phase 1.
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.get(GameState.class, "selectedWeapon"));
		Phone.serially(() -> player.ammo[1] = 0);
		Phone.press(Phone.SELECT);
		assertTrue(GameState.showingMessage);
		String refusal = ((String) Phone.get(GameState.class, "messageText")).trim();
		assertTrue(refusal.equals(Screen.strings[121]) || refusal.equals(Screen.strings[122]) || refusal.equals(Screen.strings[123]));
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> !GameState.showingMessage, "the message to close");
		assertEquals(1, Phone.phase());

		Phone.press(Phone.UP, Phone.SELECT);
		assertEquals(2, Phone.phase());
		Phone.serially(() -> Phone.set(GameState.class, "power", 20));
		Phone.hold(Phone.UP);
		Phone.waitFor(() -> (Integer) Phone.get(GameState.class, "power") > 24, "the aim to rise");
		Phone.release(Phone.UP);
		// Press and phase check share one event, so the shot cannot already have ended and moved
		// the phase past 3.
		Phone.serially(() -> {
			Midlet.canvas.keyPressed(Phone.SELECT);
			assertEquals(3, Phone.phase());
		});
		Phone.release(Phone.SELECT);

		Phone.waitFor(() -> Phone.get(GameState.class, "currentShip") == enemy, "the computer's turn");
		playersTurn();
		// By the player's next turn the computer has sailed to the targetX it planned.
		assertEquals(Phone.get(GameState.class, "targetX"), enemy.depth);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.menuScreen);
	}

	@Test
	public void job05MatchIsSavedEachTurnAndContinuedFromMemoryOrFromTheSave() {
		Phone.serially(() -> GameState.startNewRound(1));
		Phone.waitForScreen(MainCanvas.gameScreen);
		playersTurn();
		// The save exists by the player's first turn, and back on the menu the selection starts on
		// entry 0, Continue.
		assertTrue(Screen.recordExists("sea_save"));
		Sprite player = Phone.ship("playerShip");
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.menuScreen);
		assertEquals(0, MainCanvas.menuScreen.selectedIndex);
		// Health changed in memory survives Continue, so a running match resumes from memory
		// rather than from the record.
		Phone.serially(() -> player.health = 7);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(MainCanvas.gameScreen);
		assertEquals(7, player.health);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.menuScreen);
		Phone.serially(() -> GameState.running = false);
		byte[] save = Screen.readRecord("sea_save");
		Screen.closeStore();
		// With running cleared, Continue must read the record. Health is bytes 2 and 3, high byte
		// first, so 0x01 then 0x2C give 300.
		int health = (save[2] << 8) | (save[3] & 0xff);
		Phone.press(Phone.SELECT);
		Phone.waitForScreen(MainCanvas.gameScreen);
		assertTrue(GameState.running);
		assertEquals(health, player.health);

		// Sinking the other ship and finishing the turn ends the match and deletes the save
		// record.
		Phone.serially(() -> {
			Sprite current = (Sprite) Phone.get(GameState.class, "currentShip");
			current.next.health = 0;
			Phone.call(GameState.class, "finishTurn");
		});
		Phone.waitFor(() -> Phone.screen() != MainCanvas.gameScreen, "the match to end");
		assertFalse(Screen.recordExists("sea_save"));
	}

	@Test
	public void job06AScoreAboveTheLastRowIsEnteredAtItsRankHighlightedAndSaved() {
		Phone.serially(() -> GameState.startNewRound(0));
		Phone.waitForScreen(MainCanvas.gameScreen);
		// Phase 6 with a score of 987654 sends the game to name entry and copies the score into
		// GameState.score.
		Phone.serially(() -> {
			Phone.ship("playerShip").score = 987654;
			Phone.set(GameState.class, "phase", 6);
		});
		Phone.waitForScreen(MainCanvas.keyboardScreen);
		assertEquals(987654, GameState.score);
		Phone.press(Phone.LEFT_SOFT, Canvas.KEY_NUM3, Canvas.KEY_NUM6);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.highScoresScreen);
		// screenState back at 0 marks the table as written, and the new top row is drawn in the
		// highlight colour one pixel below rowsTop.
		Phone.waitFor(() -> Screen.screenState == 0, "the table to be saved");
		Phone.frames(2);

		assertEquals(0, Phone.get(HighScores.class, "selectedRow"));
		assertEquals("DM", ((String[]) Phone.get(HighScores.class, "names"))[0]);
		assertEquals(0x0088AA, Phone.pixel(100, (Integer) Phone.get(HighScores.class, "rowsTop") + 1));
		// Clearing the name in memory and building a new HighScores reads the table back from the
		// store, showing it was saved.
		Phone.serially(() -> {
			((String[]) Phone.get(HighScores.class, "names"))[0] = "";
			new HighScores();
		});
		assertEquals("DM", ((String[]) Phone.get(HighScores.class, "names"))[0]);
		assertEquals(987654, ((int[]) Phone.get(HighScores.class, "scores"))[0]);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(MainCanvas.menuScreen);
	}

	@Test
	public void job07NameEntryTypesWithNumberKeysAndTheGrid() {
		Phone.show(MainCanvas.keyboardScreen);
		CodeEntryScreen entry = MainCanvas.keyboardScreen;
		// Two presses of 2 give B, and the grid cursor, moved right twice and down once, adds K.
		Phone.press(Phone.LEFT_SOFT, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.SELECT);
		assertEquals("BK", ScreenRulesTest.typed());
		// Ten rights and downs leave the cursor on the last column and row, so it stops at the
		// edges.
		for (int i = 0; i < 10; i++) {
			Phone.press(Phone.RIGHT, Phone.DOWN);
		}
		assertEquals(CodeEntryScreen.colCount - 1, entry.cursorCol);
		assertEquals(CodeEntryScreen.rowCount - 1, entry.cursorRow);
		// Select on that corner cell takes a character off, going from 2 to 1, and CLEAR removes
		// the rest.
		Phone.press(Phone.SELECT);
		assertEquals(1, CodeEntryScreen.enteredCount);
		Phone.press(Phone.CLEAR);
		assertEquals(0, CodeEntryScreen.enteredCount);
		// 4 types G, and the cell left of and above the corner adds 4. The name lands in the
		// high-score table's selected row.
		Phone.press(Canvas.KEY_NUM4, Phone.LEFT, Phone.UP, Phone.SELECT);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.highScoresScreen);
		assertEquals("G4", ((String[]) Phone.get(HighScores.class, "names"))[(Integer) Phone.get(HighScores.class, "selectedRow")]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.menuScreen);
	}

	@Test
	public void job08SettingsAreSavedOnLeavingAndReadAtTheNextStart() {
		Phone.serially(() -> SoundPlayer.setEnabled(true));
		open(3, MainCanvas.settingsScreen);
		Phone.serially(() -> MainCanvas.settingsScreen.selectedItem = 0);
		// The five keys leave level 2 and sound off, both checked straight away.
		Phone.press(Phone.UP, Phone.UP, Phone.SELECT, Phone.DOWN, Phone.RIGHT);
		assertEquals(2, Screen.optionLevel);
		assertFalse(SoundPlayer.isEnabled());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.menuScreen);
		// The options are written when settings is left, and screenState 0 marks the write as
		// done.
		Phone.waitFor(() -> Screen.screenState == 0, "the options to be saved");

		// Overwriting both values in memory and calling loadOptions must bring back what was
		// saved.
		Phone.serially(() -> {
			Screen.optionLevel = 0;
			SoundPlayer.setEnabled(true);
			Screen.loadOptions();
		});
		assertEquals(2, Screen.optionLevel);
		assertFalse(SoundPlayer.isEnabled());

		// Level 1 and sound on go back into the store for later tests.
		Phone.serially(() -> {
			Screen.optionLevel = 1;
			SoundPlayer.setEnabled(true);
			Screen.saveOptions();
		});
	}

	@Test
	public void job09HelpScrollsWhileAKeyIsHeldAndStopsAtBothEnds() {
		open(4, MainCanvas.helpScreen);
		int last = (Integer) Phone.get(TextPage.class, "maxScroll");
		assertTrue(last > 0);
		// Holding down scrolls until the last offset and three more frames must not pass it.
		// Holding left then scrolls back to 0 and stops there.
		Phone.hold(Phone.DOWN);
		Phone.waitFor(() -> (Integer) Phone.get(TextPage.class, "scrollOffset") == last, "the end of the text");
		Phone.frames(3);
		assertEquals(last, Phone.get(TextPage.class, "scrollOffset"));
		Phone.release(Phone.DOWN);
		Phone.hold(Phone.LEFT);
		Phone.waitFor(() -> (Integer) Phone.get(TextPage.class, "scrollOffset") == 0, "the start of the text");
		Phone.frames(3);
		assertEquals(0, Phone.get(TextPage.class, "scrollOffset"));
		Phone.release(Phone.LEFT);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.menuScreen);
	}

	@Test
	public void job10AboutShowsOverTheBackgroundAndSoftKeysGoBack() {
		open(5, MainCanvas.aboutScreen);
		// The ground colour at the left edge is checked while the about text shows. Select does
		// nothing here, and the left soft key goes back.
		assertEquals(GROUND, Phone.pixel(2, 100));
		Phone.press(Phone.SELECT);
		assertSame(MainCanvas.aboutScreen, Phone.screen());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(MainCanvas.menuScreen);
	}

	/** Pauses the MIDlet the way the host does. */
	static void hostPauses() {
		// pauseApp is called through MIDletBridge's access object on the event thread.
		Phone.serially(() -> MIDletBridge.getMIDletAccess((MIDlet) Phone.get(Midlet.canvas, "app")).pauseApp());
	}

	@Test
	public void job12PausingOrHidingWaitsForTheLeftSoftKey() {
		freshMenu();
		hostPauses();
		// While paused the display is black at 5,5, and down, select and right soft change
		// nothing. Only the left soft key resumes.
		Phone.frames(1);
		assertEquals(0, Phone.pixel(5, 5));
		int selected = MainCanvas.menuScreen.selectedIndex;
		Phone.press(Phone.DOWN, Phone.SELECT, Phone.RIGHT_SOFT);
		assertTrue(MainCanvas.paused);
		assertEquals(selected, MainCanvas.menuScreen.selectedIndex);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(MainCanvas.paused);
		Phone.waitFor(() -> Phone.pixel(5, 5) == MENU, "the menu again");

		// hideNotify pauses too, but showNotify alone does not resume, so the screen stays black
		// until the left soft key.
		Phone.serially(() -> Midlet.canvas.hideNotify());
		assertTrue(MainCanvas.paused);
		Phone.serially(() -> Midlet.canvas.showNotify());
		Phone.frames(1);
		assertEquals(0, Phone.pixel(5, 5));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.pixel(5, 5) == MENU, "the menu after the resume");
	}

	/** Fails unless each repaint thread is seen sleeping between frames within a second. */
	static void repaintThreadsSleep() {
		for (String name : new String[] {"renderThread", "loopThread"}) {
			Thread thread = (Thread) Phone.get(Midlet.canvas, name);
			long end = System.currentTimeMillis() + 1000;
			while (thread.getState() != Thread.State.TIMED_WAITING) {
				assertTrue(name + " never sleeps", System.currentTimeMillis() < end);
				// Yielding gives the watched threads time to run during the busy wait.
				Thread.yield();
			}
		}
	}

	@Test
	public void job12RepaintThreadsWaitAFrameOnTheMenuAndWhilePaused() {
		freshMenu();
		repaintThreadsSleep();
		hostPauses();
		repaintThreadsSleep();
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.pixel(5, 5) == MENU, "the menu after the resume");
	}

	@Test
	public void job13SoundPlaysWhenOnAndTurningItOffStopsTheClip() {
		Phone.serially(() -> SoundPlayer.setEnabled(true));
		freshMenu();
		Object intro = Phone.get(MenuScreen.class, "introSound");
		assertSame(intro, Phone.get(SoundPlayer.class, "current"));
		com.nokia.mid.sound.Sound clip = (com.nokia.mid.sound.Sound) Phone.get(intro, "sound");
		// getState is 0 while the intro plays. Toggling item 3 stops it, and it stays stopped
		// after leaving settings.
		assertEquals(0, clip.getState());
		open(3, MainCanvas.settingsScreen);
		Phone.serially(() -> MainCanvas.settingsScreen.selectedItem = 3);
		Phone.press(Phone.SELECT);
		assertNotEquals(0, clip.getState());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.menuScreen);
		assertNotEquals(0, clip.getState());
		Phone.serially(() -> SoundPlayer.setEnabled(true));
	}

	@Test
	public void job14CommandActionPutsTheCanvasBackAndLeavesThePause() {
		freshMenu();
		hostPauses();
		// A Form replaces the canvas during the pause. commandAction with a null command and
		// displayable must bring the canvas back and, after a frame, leave neither paused nor a
		// transition pending.
		Phone.serially(() -> Midlet.display.setCurrent(new Form("")));
		Phone.waitFor(() -> !Midlet.canvas.isShown(), "the canvas to be hidden");
		Phone.serially(() -> MainCanvas.menuScreen.commandAction(null, null));
		Phone.waitFor(() -> Midlet.canvas.isShown(), "the canvas back on the display");
		Phone.frames(1);
		assertFalse(MainCanvas.paused);
		assertFalse(MainCanvas.transitionPending);
	}
}
