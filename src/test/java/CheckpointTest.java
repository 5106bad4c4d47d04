import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class CheckpointTest {

	@Test
	public void afterDeathTheGameMenuRestartsAtTheCheckpoint() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.pressUntil(GameDriver.FIRE, 2, 40);
		GameDriver.hold(GameDriver.LEFT, 700);      // onto the save point left of the hero
		Object hero = GameDriver.field("Actor", "player");
		int[] checkpoint = (int[]) GameDriver.field("GameState", "shuffledTable");
		assertNotNull("a checkpoint was saved", checkpoint);

		// cheat codes: # 1 9 7 3 opens them, # 4 opens every level, # 7 god mode survives a deadly
		// hit, and # 7 again closes it
		GameDriver.press(35, 49, 57, 55, 51);
		assertEquals(1, GameDriver.field("GameState", "cheatFlags"));
		GameDriver.press(35, 52);
		assertEquals(8, GameDriver.field("GameState", "unlockedLevels"));
		assertEquals(8, GameDriver.field("GameState", "clearedLevels"));
		GameDriver.press(35, 55);
		Method takeDamage = hero.getClass().getMethod("takeDamage", int.class);
		takeDamage.invoke(hero, 1000);
		Thread.sleep(1000);
		assertEquals(2, GameDriver.state());
		assertTrue("god mode keeps the hero alive", ((Number) GameDriver.member(hero, "timer")).intValue() > 0);
		GameDriver.press(35, 55);
		assertEquals(1, GameDriver.field("GameState", "cheatFlags"));

		// a deadly hit: the hero dies and the game menu opens
		takeDamage.invoke(hero, 1000);
		GameDriver.waitState(3, 10000);
		assertEquals(0, GameDriver.field("GameState", "subState"));
		GameDriver.press(GameDriver.FIRE);          // retry
		GameDriver.waitState(2, 20000);
		Object restored = GameDriver.field("Actor", "player");
		assertEquals(checkpoint[0], ((int[]) GameDriver.member(restored, "position"))[0]);
		assertTrue("the checkpoint is not the level's start", checkpoint[0] < 88 << 8);
	}
}
