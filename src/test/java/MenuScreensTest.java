import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuScreensTest {

	@Test
	public void mainMenuOpensEachScreenAndQuits() throws Exception {
		GameDriver.toMainMenu(GameDriver.LEFT_SOFT);
		assertTrue("sound is on", ((boolean[]) GameDriver.field("GameState", "soundEnabled"))[0]);
		// menu rows 2 to 6: high scores, options, help, credits, quit confirmation
		int[] screens = {23, 15, 18, 17, 19};
		for (int row = 2; row <= 6; row++) {
			assertEquals(1, GameDriver.field("GameState", "subState"));
			for (int i = 1; i < row; i++) {
				GameDriver.press(GameDriver.DOWN);
			}
			GameDriver.press(GameDriver.FIRE);
			GameDriver.waitState(screens[row - 2], 5000);
			GameDriver.press(GameDriver.RIGHT_SOFT);
			GameDriver.waitState(9, 5000);
		}
		// quit: confirming ends the game loop
		for (int i = 1; i < 6; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(19, 5000);
		// the MIDlet is destroyed after this, so its class is kept to read the state
		java.lang.reflect.Field state = GameDriver.gameClass("GameState").getDeclaredField("state");
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(-1, state.getInt(null));
	}
}
