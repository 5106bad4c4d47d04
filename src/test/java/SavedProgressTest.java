/*
 * Opens the options from the main menu, confirms a progress reset, then loads the record store
 * over altered fields to show the reset was written.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class SavedProgressTest {

	@Test
	public void resettingProgressWritesTheRecordThatLoadsBack() throws Exception {
		GameDriver.toMainMenu();
		for (int i = 0; i < 4; i++) {
			GameDriver.press(GameDriver.UP);        // from row 1 up to row 3, the options
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(15, 5000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);          // reset progress
		GameDriver.waitState(19, 5000);
		GameDriver.press(GameDriver.LEFT_SOFT);     // yes
		GameDriver.waitState(27, 5000);

		// the record store now holds the cleared progress: load it over changed values
		Class<?> game = GameDriver.gameClass("GameState");
		// The values 5 and 3 are set only so the load can be seen: saveGame(false) must replace
		// them with the stored 0 and 1.
		game.getDeclaredField("unlockedLevels").setInt(null, 5);
		game.getDeclaredField("maxLevels").setInt(null, 3);
		Method saveGame = game.getDeclaredMethod("saveGame", boolean.class);
		saveGame.setAccessible(true);
		saveGame.invoke(null, false);
		assertEquals(0, GameDriver.field("GameState", "unlockedLevels"));
		assertEquals(1, GameDriver.field("GameState", "maxLevels"));

		// Fire leaves state 27 back to the options, state 15.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(15, 5000);
	}
}
