import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class JobsTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void job01StartLoadsEverythingAndShowsTheMenu() {
		Phone.waitForScreen(MainCanvas.menuScreen);
		assertNotNull(Screen.strings);
		assertEquals(136, Screen.strings.length);
		assertNotNull(MainCanvas.creditsScreen);
		assertNotNull(GameState.groundImage);
		assertEquals(0x144678, Phone.pixel(5, 5));
	}
}
