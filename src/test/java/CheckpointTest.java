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

		// a deadly hit: the hero dies and the game menu opens
		Method takeDamage = hero.getClass().getMethod("takeDamage", int.class);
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
