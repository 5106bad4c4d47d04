import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelEndTest {

	@Test
	public void clearingTheLevelShowsResultsAndStartsTheNext() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.pressUntil(GameDriver.FIRE, 2, 40);
		assertEquals(1, GameDriver.field("GameState", "cooldownA"));

		// the hero shoots the two soldiers; the level's trigger then ends it
		for (int i = 0; i < 10 && GameDriver.state() == 2; i++) {
			GameDriver.hold(GameDriver.FIRE, 2000);
		}
		GameDriver.waitState(4, 10000);     // level results
		GameDriver.pressUntil(GameDriver.FIRE, 2, 40);
		assertEquals(1, GameDriver.field("GameState", "level"));
		assertEquals(2, GameDriver.field("GameState", "cooldownA"));

	}
}
