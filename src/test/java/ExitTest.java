/*
 * Checks the menu's Exit from start to end. It starts a match, opens the menu with the right soft
 * key and selects the last entry with the keys. Once the host no longer reports this MIDlet as
 * current, it reads both records back from memory.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu's Exit, which ends the MIDlet: it runs after every other test. */
public class ExitTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void job11ExitSavesTheRunningMatchAndTheOptionsAndEndsTheMidlet() {
		MIDlet midlet = (MIDlet) Phone.get(Midlet.canvas, "app");
		Phone.serially(() -> GameState.startNewRound(0));
		Phone.waitForScreen(MainCanvas.gameScreen);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(MainCanvas.menuScreen);
		// Both records are deleted first, so finding them afterwards shows that Exit wrote them,
		// and level 2 makes the options byte distinguishable.
		Phone.serially(() -> {
			Screen.deleteStore("sea_save");
			Screen.deleteStore("sea_opt");
			Screen.optionLevel = 2;
		});
		Phone.press(Phone.UP);
		// Up from the first entry wraps round to the last one, entry 6.
		assertEquals(6, MainCanvas.menuScreen.selectedIndex);
		Phone.hold(Phone.SELECT);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, "the MIDlet to end");
		assertTrue(Screen.recordExists("sea_save"));
		byte[] options = Screen.readRecord("sea_opt");
		Screen.closeStore();
		assertEquals(2, options[0]);
	}
}
