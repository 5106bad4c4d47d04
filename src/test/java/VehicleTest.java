import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VehicleTest {

	@Test
	public void theHeroBoardsAndDrivesTheVehicle() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.continueWithLevelsOpen(8);
		GameDriver.press(GameDriver.RIGHT);         // the second chapter starts with level 3
		GameDriver.pressUntil(GameDriver.FIRE, 2, 40);
		assertEquals(3, GameDriver.field("GameState", "level"));

		Object tank = ((Object[]) GameDriver.field("Actor", "actors"))[3];
		Object hero = GameDriver.field("Actor", "player");
		GameDriver.hold(53, 600);                   // key 5 next to the vehicle
		assertEquals(13, ((Number) GameDriver.member(hero, "aiState")).intValue());
		assertSame(tank, GameDriver.member(hero, "vehicle"));

		// boarding with key 5 fired the first shell; fire sends the next once the cannon is ready
		int[] weapon = (int[]) GameDriver.member(tank, "frames");
		int shells = weapon[1];
		for (int i = 0; i < 20 && weapon[1] == shells; i++) {
			GameDriver.press(GameDriver.FIRE);
		}
		assertEquals(shells - 1, weapon[1]);

		int y = ((int[]) GameDriver.member(tank, "position"))[1];
		GameDriver.hold(GameDriver.UP, 600);
		int[] tankPosition = (int[]) GameDriver.member(tank, "position");
		assertTrue("the vehicle drives", tankPosition[1] != y);
		// the hero follows the vehicle one frame later while it rolls to a stop
		for (int i = 0; i < 40 && tankPosition[1] != ((int[]) GameDriver.member(hero, "position"))[1]; i++) {
			Thread.sleep(50);
		}
		assertEquals(tankPosition[1], ((int[]) GameDriver.member(hero, "position"))[1]);
	}
}
