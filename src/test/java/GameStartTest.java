/*
 * Checks that starting the game headless ends in the main menu, state 9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStartTest {

	@Test
	public void startReachesTheMainMenu() throws Exception {
		GameDriver.toMainMenu();
		assertEquals(9, GameDriver.state());
	}
}
