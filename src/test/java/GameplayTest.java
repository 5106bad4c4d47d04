import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameplayTest {

	@Test
	public void newGamePlaysTheFirstLevelWithTheHero() throws Exception {
		GameDriver.toMainMenu(GameDriver.LEFT_SOFT);   // sound on
		// level select, chapter screen, level text, loading, then gameplay
		GameDriver.pressUntil(GameDriver.FIRE, 2, 40);
		assertEquals(0, GameDriver.field("GameState", "level"));

		Object hero = GameDriver.field("Actor", "player");
		assertNotNull(hero);
		assertSame(hero, GameDriver.field("PlayerActor", "instance"));
		assertSame(hero, ((Object[]) GameDriver.field("Actor", "actors"))[0]);
		int[] position = (int[]) GameDriver.member(hero, "position");
		assertEquals(88 << 8, position[0]);
		assertEquals(120 << 8, position[1]);

		// a line of sight from the hero's place to itself is clear, and the trace ends
		final java.lang.reflect.Method sight = GameDriver.gameClass("GameScreens").getMethod("hasLineOfSight", int[].class, int[].class, int.class);
		sight.setAccessible(true);
		final int[] here = position.clone();
		final Object[] clear = new Object[1];
		Thread trace = new Thread(() -> {
			try {
				clear[0] = sight.invoke(null, here, here, 4);
			} catch (Exception e) {
				clear[0] = e;
			}
		});
		trace.setDaemon(true);
		trace.start();
		trace.join(2000);
		assertEquals(Boolean.TRUE, clear[0]);

		GameDriver.hold(GameDriver.RIGHT, 1000);
		assertTrue("the hero walks right", ((int[]) GameDriver.member(hero, "position"))[0] > 88 << 8);
		assertTrue("and picks up the item on the way", ((int[]) GameDriver.member(hero, "secondary"))[2] > 0);

		// an interruption: hiding the canvas stops the sound, opens the pause menu and the game
		// thread waits until it is shown again; the menu's first row goes back to play
		Object canvas = GameDriver.field("GameState", "instance");
		assertNotNull(GameDriver.field("GameState", "currentClip"));
		GameDriver.call(canvas, "hideNotify");
		assertNull(GameDriver.field("GameState", "currentClip"));
		assertEquals(5, GameDriver.state());
		assertFalse(GameDriver.running());
		GameDriver.call(canvas, "showNotify");
		assertTrue(GameDriver.running());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(2, 5000);
		// the MIDlet's pauseApp also stops the game thread until the canvas is shown
		MIDletBridge.getMIDletAccess().pauseApp();
		assertFalse(GameDriver.running());
		GameDriver.call(canvas, "showNotify");
		assertTrue(GameDriver.running());

		// key 0 throws the item: one fewer is left and a thrown object (AI 47) flies
		GameDriver.press(48);
		boolean thrown = false;
		for (int i = 0; i < 40 && !thrown; i++) {
			for (Object unit : (Object[]) GameDriver.field("Actor", "spawnQueue")) {
				thrown |= unit != null && ((Number) GameDriver.member(unit, "aiType")).intValue() == 47;
			}
			Thread.sleep(50);
		}
		assertTrue("a thrown object flies", thrown);
		assertEquals(8, ((int[]) GameDriver.member(hero, "secondary"))[1]);

		GameDriver.pressUntil(GameDriver.RIGHT_SOFT, 5, 20);     // the pause menu, once faded in
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(2, 5000);
	}
}
