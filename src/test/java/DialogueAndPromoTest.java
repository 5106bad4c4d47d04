import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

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

		// the dialogue font keeps a word wider than the line whole on a line of its own, and
		// measuring text that changes the palette leaves the font's palette as it was
		Object font = GameDriver.field("GameState", "textFont");
		Method wrap = font.getClass().getMethod("wrapText", String.class, int.class);
		wrap.setAccessible(true);
		String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJ";
		assertEquals(word, wrap.invoke(font, word, 40));
		assertEquals("AB \n" + word + " \nKL", wrap.invoke(font, "AB " + word + " KL", 40));
		Method measure = font.getClass().getMethod("measureWidth", String.class);
		measure.setAccessible(true);
		Object palette = GameDriver.member(font, "currentPalette");
		measure.invoke(font, "AB\u0001\u0007CD");
		assertEquals(palette, GameDriver.member(font, "currentPalette"));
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
