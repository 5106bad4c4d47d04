import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStartTest {

	@Test
	public void startReachesTheMainMenu() throws Exception {
		GameDriver.start();
		GameDriver.waitState(13, 40000);    // the sound question, after the splash
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(10, 20000);    // the title
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(9, 20000);
		assertEquals(9, GameDriver.state());
	}
}
