import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DialogueAndPromoTest {

	@Test
	public void theThirdLevelEndsInADialogueThenOffersThePromoLink() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.continueWithLevelsOpen(3);       // the list opens at level 2
		GameDriver.pressUntil(GameDriver.FIRE, 2, 40);
		assertEquals(2, GameDriver.field("GameState", "level"));

		for (int i = 0; i < 10 && GameDriver.state() == 2; i++) {
			GameDriver.hold(GameDriver.FIRE, 2000);
		}
		GameDriver.waitState(30, 10000);            // level 2 ends with a dialogue
		GameDriver.pressUntil(GameDriver.FIRE, 4, 20);
		GameDriver.pressUntil(GameDriver.FIRE, 28, 20);  // the promo link, offered at stage 3
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);          // no thanks
		GameDriver.waitState(29, 5000);
		assertEquals(true, GameDriver.field("GameState", "urlCheckFlag"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(6, 5000);              // on to the next level's text
	}
}
