import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game headless in this JVM, as the README's headless command does, presses keys on
 * the emulated device and reads the game's static fields through the MIDlet's class loader.
 * MicroEmulator runs one MIDlet per JVM, so each test class starts it once.
 */
final class GameDriver {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"GloftBIAH", "--propertiesjad", "game.jad"});
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getMIDletAccess() == null || field("GameState", "instance") == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game thread did not start");
			}
			Thread.sleep(100);
		}
	}

	static Class<?> gameClass(String name) throws Exception {
		return Class.forName(name, false, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	static void setField(String className, String name, int value) throws Exception {
		java.lang.reflect.Field f = gameClass(className).getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(null, value);
	}

	static Object field(String className, String name) throws Exception {
		java.lang.reflect.Field f = gameClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int state() throws Exception {
		return ((Integer) field("GameState", "state")).intValue();
	}

	static void press(int... keys) throws Exception {
		// the display is kept, so a key that ends the MIDlet can still be released
		org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int key : keys) {
			display.keyPressed(key);
			Thread.sleep(120);
			display.keyReleased(key);
			Thread.sleep(200);
		}
	}

	/** Reads an instance field of a game object, searching its superclasses. */
	static Object member(Object object, String name) throws Exception {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(object);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method without arguments that the object's class declares, whatever its access. */
	static void call(Object object, String name) throws Exception {
		java.lang.reflect.Method m = object.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(object);
	}

	/** Whether the game loop counts passes within 300 ms (after a pass under way ends), i.e. runs. */
	static boolean running() throws Exception {
		Thread.sleep(100);
		Object frames = field("GameState", "frameCounter");
		Thread.sleep(300);
		return !frames.equals(field("GameState", "frameCounter"));
	}

	static void hold(int key, long ms) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(ms);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(200);
	}

	/** Starts the game, waits through the splash, answers no to sound and leaves the title. */
	static void toMainMenu() throws Exception {
		toMainMenu(RIGHT_SOFT);
	}

	/** The same, answering the sound question with the given soft key (left: yes, right: no). */
	static void toMainMenu(int soundAnswer) throws Exception {
		start();
		waitState(13, 40000);
		press(soundAnswer);
		waitState(10, 20000);
		press(FIRE);
		waitState(9, 20000);
	}

	/**
	 * From the main menu, continues with progress as if loaded from the record store: the given
	 * number of levels open, below the promo stage. Ends on the level list (state 7).
	 */
	static void continueWithLevelsOpen(int levels) throws Exception {
		setField("GameState", "unlockedLevels", levels);
		setField("GameState", "clearedLevels", 2);
		press(UP);
		press(FIRE);
		waitState(7, 5000);
	}

	/** Presses the key, waiting out the loading states, until the game reaches the state. */
	static void pressUntil(int key, int state, int presses) throws Exception {
		for (int i = 0; i < presses && state() != state; i++) {
			if (state() == 1 || state() == 31) {
				Thread.sleep(300);
			} else {
				press(key);
			}
		}
		waitState(state, 1000);
	}

	/** Waits until the game reaches the state, failing after the timeout. */
	static void waitState(int state, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state() + " where " + state + " was expected");
			}
			Thread.sleep(50);
		}
	}
}
