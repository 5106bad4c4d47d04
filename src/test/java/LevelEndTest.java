import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {

	@Test
	public void clearingTheLevelShowsResultsAndStartsTheNext() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.pressUntil(GameDriver.FIRE, 2, 40);
		assertEquals(1, GameDriver.field("GameState", "unlockedLevels"));

		// the hero shoots the two soldiers; the level's trigger then ends it
		for (int i = 0; i < 10 && GameDriver.state() == 2; i++) {
			GameDriver.hold(GameDriver.FIRE, 2000);
		}
		GameDriver.waitState(4, 10000);     // level results
		GameDriver.pressUntil(GameDriver.FIRE, 2, 40);
		assertEquals(1, GameDriver.field("GameState", "level"));
		assertEquals(2, GameDriver.field("GameState", "unlockedLevels"));

		// level 1: the machine-gunner mans the gun, turns it toward the hero and fires; the turret
		// gun pops up, turns and fires a burst; the mine sweeps and fires
		Object[] actors = (Object[]) GameDriver.field("Actor", "actors");
		Object gun = actors[7], turretGun = actors[9], mine = actors[10];
		boolean gunFired = false, mineFired = false, mirrored = false, plainAgain = false;
		for (int i = 0; i < 100 && !(gunFired && mineFired && plainAgain && stats(turretGun)[1] > 0); i++) {
			gunFired |= ((int[]) GameDriver.member(gun, "frames"))[5] > 0;
			mineFired |= ((int[]) GameDriver.member(mine, "frames"))[5] > 0;
			// the upper half of the mine's sweep shows its images mirrored, the lower half plain again
			int mirror = ((Number) GameDriver.member(mine, "flags")).intValue() & 1;
			plainAgain |= mirrored && mirror == 0 && stats(mine)[1] <= -2;
			mirrored |= mirror != 0;
			Thread.sleep(50);
		}
		assertTrue("the mine's images are plain again in the lower half", plainAgain);
		assertSame(actors[8], GameDriver.member(gun, "linkedActor"));
		assertTrue("the gun fires", gunFired);
		assertTrue("the gun turned from its rest angle", stats(gun)[1] != 0);
		assertTrue("the turret gun fires", stats(turretGun)[1] > 0);
		assertTrue("the turret gun turned", ((Number) GameDriver.member(turretGun, "animPhase")).intValue() != 0);
		assertTrue("the mine fires", mineFired);
		assertTrue("the mine sweeps", stats(mine)[0] != 90);

		// the blast of the item thrown at the soldier beside it sets the mine off
		GameDriver.hold(GameDriver.RIGHT, 700);
		GameDriver.press(48);
		for (int i = 0; i < 60 && ((Number) GameDriver.member(mine, "aiState")).intValue() == 1; i++) {
			Thread.sleep(50);
		}
		assertEquals(100, GameDriver.member(mine, "frameNo"));

		// quit through the pause menu, then end the last level with the level-clear cheat
		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, 5, 20);
		for (int i = 0; i < 4; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(19, 5000);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitState(9, 5000);
		GameDriver.press(GameDriver.DOWN);          // the menu opens on row 0 now; the helper starts on row 1
		GameDriver.continueWithLevelsOpen(8);
		GameDriver.press(GameDriver.LEFT);          // the last chapter, levels 5 to 7
		GameDriver.press(GameDriver.UP);            // wraps to level 7
		GameDriver.pressUntil(GameDriver.FIRE, 2, 40);
		assertEquals(7, GameDriver.field("GameState", "level"));
		GameDriver.press(35, 49, 57, 55, 51, 35, 50);
		GameDriver.waitState(4, 10000);
		// its results run task 30 of the level's table; two confirms lead on to the credits
		GameDriver.pressUntil(GameDriver.FIRE, 17, 40);
		assertEquals(true, GameDriver.field("GameState", "storyMode"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitState(9, 5000);
	}

	private static int[] stats(Object unit) throws Exception {
		return (int[]) GameDriver.member(unit, "stats");
	}
}

