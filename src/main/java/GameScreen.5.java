/*
 * Runs the canvas-level game logic. It dispatches scripted event codes to the hero, actors, camera
 * and entity layers, loads sprites on demand from resource libraries, and plays one sound at a
 * time through a single MMAPI Player. It also runs the main, level-select and options menus. All
 * state is static and shared: the update methods change menuSelection, levelSegment and
 * levelCursor, and the draw methods read them on the next frame. cacheSprite reopens a library
 * only when the one it needs differs from lastLibrary or is no longer the open one, and each
 * panel loader resets that marker and closes the library after use.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable{
	// sine of 0..90 degrees in 6-degree steps, 16.16 fixed point
	private static int[] sineTable = {0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703, 53020, 56756, 59870, 62328,
			64104, 65177, 65536};
	private static int[][] pathTables;
	private static Random random;
	private static int frameCounter;
	public static Graphics screenGraphics;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int cameraX;
	private static int cameraY;
	private static int cameraPanX;
	private static int cameraPanY;
	/**
	 * Reset to 0 whenever event 38 arms the key monitor.
	 */
	private static int monitorTimer;
	private static int animCounter;
	private static int clockTime;
	private static int[] layerIds;
	private static int[] mapTiles;
	private static int[] countCache;
	private static int[] animFrames;
	/**
	 * Holds the first level of each segment in ascending order, and the last element closes the
	 * final segment, so segments run from 0 to length-2.
	 */
	private static int[] levelStarts;
	private static int[][] itemIds;
	public static String[] stringTable;
	static boolean inGame;
	static Actor[][] entityLayers;
	static int layerIndex;
	private static int monitorKeyMask;
	private static int monitorTaskId;
	private static boolean monitorPassed;
	public static boolean monitorActive;
	/**
	 * Camera reference point recorded when the monitor is armed.
	 */
	private static int[] monitorPosition;
	/**
	 * -1 means onMonitorKey has no monitor slot to reset.
	 */
	private static int monitorSlot;
	private static String[] libraryNames;
	private static int[] libraryStarts;
	/**
	 * Index into libraryStarts of the library cacheSprite last opened, or -1 to force the next load
	 * to reopen one.
	 */
	private static int lastLibrary;
	private static byte[] soundPriorityTable;
	private static byte[][] levelData2;
	private static Player musicPlayer;
	/**
	 * Sound type now held by musicPlayer, or -1 when none is playing.
	 */
	private static int playingSound;
	/**
	 * Two sound channels chosen by the last argument of playSound; setSoundEnabled writes both.
	 */
	private static boolean[] channelFlags;
	/**
	 * Priority value that playSound compares against while a sound is running.
	 */
	private static int soundThreshold;
	private static InputStream resourceStream;
	private static boolean[] soundPlayable;
	public static Sprite[] sprites;
	public static Sprite textRenderer;
	private static Sprite menuFont;
	private static Actor hpActor;
	private static int[] cursorRows;
	private static boolean bossActive;
	private static int[] menuLabelIds;
	private static boolean shopSeen;
	private static int scrollStep;
	/**
	 * One offset shared by every label too wide for the list; scrollStep flips sign at either end
	 * of the travel.
	 */
	private static int[] scrollOffset;
	private static int textWidth;
	private static Sprite activeScreen;
	public static boolean fullscreen;
	private static int highlightColor;
	private static int listClipTop;
	private static int listClipHeight;
	private static int titleY;
	public static int difficulty;
	private static int lastUnlocked;
	private static int[][] layerData2;
	public static boolean debugMode;
	private static byte[][] frameBytes;
	/**
	 * True forces drawLevelList to repaint the whole screen, including banner and title; it is
	 * cleared after each draw.
	 */
	private static boolean hudDirty;
	private static int menuSelection;
	public static int levelIndex;
	public static int chosenLevel;
	private static int hintTimer;
	private static int continueCount;
	private static int levelSegment;
	private static int levelCursor;
	private static boolean isBossStage;
	private static int enableMode;
	public static int[] cameraBounds;
	private static Actor focusActor;
	/**
	 * Written by events 45 and 46 as param * 8.
	 */
	private static int[] cameraSnap;
	static int returnMode;
	private static int[][] objectTable;
	private static String messageText;
	private static boolean hasSave;
	static byte activeGroup;
	private static boolean inMenu;
	private static int menuTarget;

	/**
	 * Maps an event type code to one action, and each branch returns on its own. Param is an
	 * actor, task, sound or flag argument depending on type, and layer picks the entityLayers row
	 * for the layer-based types.
	 */
	private static void triggerEvent(int type, int param, int layer, boolean suppressed) {
		new StringBuffer().append("TriggerEvent(").append(type).append(", ").append(param).append(")...").toString();
		// -1 is the no-event code; any type not matched below also falls through and does nothing.
		if (type == -1) {
			return;
		}
		if (type == 5) {
			queueTask(param, 0);
			return;
		}
		if (type == 1) {
			Actor.hero.showClew(param + 10);
			new StringBuffer().append("EVENT_CLEW_SYSTEM, ").append(param).toString();
			return;
		}
		if (type == 0) {
			switch (param) {
				case 0:
					Actor.hero.setAction(1);
					return;
				case 1:
					Actor.hero.pushAction(1);
					return;
				case 2:
					// 8388608 is 0x800000, the same status bit case 3 sets and case 4 also clears.
					Actor.hero.statusFlags = Actor.hero.statusFlags & ~8388608;
					return;
				case 3:
					Actor.hero.statusFlags = Actor.hero.statusFlags | 0x800000;
					return;
				case 4:
					Actor.hero.setAction(255);
					Actor.hero.statusFlags = Actor.hero.statusFlags & ~8388608;
					Actor.hero.refresh();
					Actor.hero.addStatus(64);
					Actor.hero.addStatus(16384);
					return;
				default:
					new StringBuffer().append("Unknown param in EVENT_HERO").append(param).toString();
					return;
			}
		}
		if (type == 2) {
			switch (param) {
				case 0:
					setCameraMode(0);
					return;
				case 1:
					setCameraMode(1);
					return;
				default:
					new StringBuffer().append("Unknown param in EVENT_CAMERA_MODE").append(param).toString();
					return;
			}
		}
		if (type == 56) {
			Actor.runScript(param);
			return;
		}
		if (type == 3) {
			Actor.enableTask(param);
			return;
		}
		if (type == 4) {
			enableMode = param;
			new StringBuffer().append("enable Mode changed.").append(param).toString();
			return;
		}
		if (type == 6) {
			changeSlot(param - 1);
			return;
		}
		if (type == 7) {
			// Any exception, such as a slot that holds no Unit, is swallowed, so the dispatcher
			// still returns normally.
			try {
				((Unit) Actor.actors[param]).explode();
			} catch (Exception e) {
			}
			return;
		}
		if (type == 8) {
			Actor.changeBackground(param, Actor.hero.zone);
			return;
		}
		if (type == 9) {
			// Types 9, 10, 41, 42 and 47 index entityLayers[layer] by param, so layer must name a
			// populated row.
			entityLayers[layer][param].taskState = 1;
			return;
		}
		if (type == 10) {
			entityLayers[layer][param].taskState = 2;
			return;
		}
		if (type == 11) {
			setCameraMode(4);
			focusActor = Actor.actors[param];
			return;
		}
		if (type == 24) {
			if (param == 1) {
				returnMode = 0;
				returnToMenu();
			} else if (param == 0) {
				pauseGame();
			}
			return;
		}
		if (type == 25) {
			stopTasks(param, layer);
			return;
		}
		if (type == 22) {
			Actor.hero.giveBonus(param);
			return;
		}
		if (type == 40) {
			Actor.hero.giveItem(param);
			return;
		}
		if (type == 18) {
			Actor.hero.finishLevel(param);
			return;
		}
		if (type == 23) {
			Actor.hero.failLevel(param);
			return;
		}
		if (type == 52) {
			Actor.hero.weaponType = (byte) param;
			Actor.hero.refresh();
			return;
		}
		if (type == 26) {
			// Any param other than 1 lets the timer run again.
			World.timerStopped = param == 1;
			return;
		}
		if (type == 27 || type == 28 || type == 29) {
			if (Actor.exists(param)) {
				if (type == 27) {
					Actor.actors[param].aiState = 3;
				} else if (type == 28) {
					Actor.actors[param].aiState = 4;
				} else {
					Actor.actors[param].aiState = 127;
				}
			}
			return;
		}
		if (type == 30) {
			Actor.defendBase(param);
			return;
		}
		if (type == 31) {
			Actor.defendHome(param);
			return;
		}
		if (type == 32) {
			Unit unit = (Unit) Actor.actors[param];
			unit.enterSafety();
			unit.stopMoving();
			return;
		}
		if (type == 33) {
			Unit unit = (Unit) Actor.actors[param];
			unit.leaveSafety();
			return;
		}
		if (type == 35) {
			// Only this type reads suppressed; every other event ignores it.
			if (!suppressed) {
				Actor.addScore(param);
			}
			return;
		}
		if (type == 36) {
			// Only the low byte of param selects the actor, so 0x105 picks actor 5.
			int[] position = Actor.actors[param & 0xff].getPosition();
			World.camera.lookAt(position);
			return;
		}
		if (type == 37) {
			int[] position = Actor.actors[param & 0xff].getPosition();
			Actor.spawnAt(position);
			return;
		}
		if (type == 38) {
			// Arms the key monitor. Example: param 2 gives 4 | 0x400 = 1028, and param 8 gives 256
			// | 0x800 = 2304, the same masks the menus pass to isKeyHeld to step the selection
			// down and up.
			monitorTaskId = param;
			// add the matching key code to the direction bit
			if ((monitorKeyMask = 1 << param) == 4) {
				monitorKeyMask |= 0x400;
			} else if (monitorKeyMask == 16) {
				monitorKeyMask |= 0x1000;
			} else if (monitorKeyMask == 64) {
				monitorKeyMask |= 0x2000;
			} else if (monitorKeyMask == 256) {
				monitorKeyMask |= 0x800;
			}
			monitorTimer = 0;
			monitorActive = true;
			monitorPassed = false;
			(monitorPosition = copyVector(World.camera.target))[1] = World.camera.position[1];
			monitorSlot = -1;
			return;
		}
		if (type == 39) {
			onMonitorKey(param);
			return;
		}
		if (type == 43) {
			showCredits(param);
			return;
		}
		if (type == 41) {
			if (entityLayers[layer][param] != null) {
				entityLayers[layer][param].activeFlags = entityLayers[layer][param].activeFlags | 1;
			}
			return;
		}
		if (type == 42) {
			if (entityLayers[layer] != null && entityLayers[layer][param] != null) {
				entityLayers[layer][param].activeFlags = entityLayers[layer][param].activeFlags & ~1;
			}
			return;
		}
		if (type == 45) {
			// (param << 4) / 2 equals param * 8, so 3 gives 24.
			cameraSnap[0] = (param << 4) / 2;
			return;
		}
		if (type == 46) {
			cameraSnap[1] = (param << 4) / 2;
			return;
		}
		if (type == 47) {
			entityLayers[layer][param].setFlag(4096);
			return;
		}
		if (type == 48) {
			Actor.hero.setTilt(param & 0xff);
			return;
		}
		if (type == 50) {
			playSound(param, 1, false, 1);
			return;
		}
		if (type == 51) {
			playSound(param, 1, true, 1);
			return;
		}
		if (type == 53) {
			Actor.spawn(14, param);
			return;
		}
		if (type == 57) {
			World.finished = true;
		}
	}

	/**
	 * Ends a monitor session started by event 38 and resets the monitor slot it used. Only if
	 * monitorPassed was set after arming does it drop the first three entity layers and queue the
	 * given task.
	 */
	private static void onMonitorKey(int taskId) {
		monitorActive = false;
		if (monitorSlot != -1 && Actor.monitors[monitorSlot] != null) {
			Actor.monitors[monitorSlot].reset();
		}
		if (monitorPassed) {
			new StringBuffer().append("CheckMonitorKey successed, new task ID: ").append(taskId).toString();
			for (int i = 0; i < 3; i++) {
				entityLayers[i] = null;
			}
			queueTask(taskId, 0);
		}
	}

	/**
	 * Returns null both for an index outside the array and for a sprite not yet loaded.
	 */
	public static Sprite getSprite(int index) {
		if (index >= 0 && index < sprites.length) {
			return sprites[index];
		}
		return null;
	}

	/**
	 * A unit counts as unlocked if it appears in the current level's itemIds row or its id is 40
	 * or more. For example, 41 is always allowed.
	 */
	private static boolean isUnlocked(int unitId) {

		boolean allowed = false;

		for (int k = 0; k < itemIds[levelIndex].length; k++) {

			if (itemIds[levelIndex][k] == unitId) {

				allowed = true;

				break;

			}

		}

		if (unitId >= 40) {

			allowed = true;

		}

		return allowed;

	}

	private static void loadIfUnlocked(int unitId) {

		boolean allowed = isUnlocked(unitId);

		if (!allowed) {

			return;

		}

		cacheSprite(unitId);

	}

	/**
	 * Loads sprite spriteId once into a lazily allocated 55-slot cache. Later calls for the same
	 * id do nothing.
	 */
	private static void cacheSprite(int spriteId) {

		if (sprites == null) {

			sprites = new Sprite[55];

		}

		if (sprites[spriteId] == null) {

			sprites[spriteId] = new Sprite(spriteId);

			int library = libraryStarts.length - 1;

			// Finds the last library whose start is at or below the id. With starts {0,20,40}, id
			// 25 stops at library = 1 and reads entry 25 - 20 = 5. An id below every start leaves
			// library at 0.
			while ((library > 0) && (spriteId < libraryStarts[library])) {

				library--;

			}

			// The library is reopened only on a change or when another library or none is open,
			// so consecutive loads from one library reuse the open file.
			if (lastLibrary != library || !libraryNames[library].equals(libName)) {

				lastLibrary = library;

				openLibrary(libraryNames[library], false);

			}

			byte[] entry = getLibEntry(spriteId - libraryStarts[lastLibrary], true);

			sprites[spriteId].load(entry);

			sprites[spriteId].cacheKind = spriteId;

		}

	}

	public static void playSoundEffect(int index) {

		playSound(index, 1, true, 1);

	}

	/**
	 * Plays sound type index on the given channel if that channel is enabled. A running sound
	 * blocks a request whose soundPriorityTable value is at or above soundThreshold; otherwise the
	 * running sound is stopped first. Mode is not read.
	 */
	public static void playSound(int index, int mode, boolean usePriority, int channel) {

		int type = index;

		if (channelFlags[channel]) {

			if ((type >= 15) || (type < 0)) {

				return;

			}

			// Only types whose soundPlayable entry is true are played; others are ignored silently.
			if (soundPlayable[type]) {

				if (musicPlayer != null) {

					// 400 is Player.STARTED. Example: with threshold 3, a request with value 5 is
					// dropped while the current sound runs, and one with value 2 replaces it.
					if ((playingSound != -1) && (musicPlayer.getState() == 400) && (soundPriorityTable[type] >= soundThreshold)) {

						return;

					}

					stopSound();

				}

				playingSound = type;

				// A false flag sets the threshold to 0, so while this sound runs, any request with
				// a non-negative value is dropped.
				if (usePriority) {

					soundThreshold = soundPriorityTable[type];

				} else {

					soundThreshold = 0;

				}

				try {

					// Types 10 to 14 play in-memory data from levelData2[type - 10], and the
					// format is chosen from its header bytes.
					if (type >= 10) {

						index = type - 10;

						resourceStream = new ByteArrayInputStream(levelData2[index]);

						String contentType = "audio/midi";

						// "RIFF" header
						if ((levelData2[index][0] == 82) && (levelData2[index][1] == 73) && (levelData2[index][2] == 70) &&

								(levelData2[index][3] == 70)) {

							contentType = "audio/x-wav";

						// "#!AMR" header
						} else if ((levelData2[index][0] == 35) && (levelData2[index][1] == 33) && (levelData2[index][2] == 65) &&

								(levelData2[index][3] == 77) && (levelData2[index][4] == 82)) {

							contentType = "audio/amr";

						}

						musicPlayer = Manager.createPlayer(resourceStream, contentType);

						musicPlayer.realize();

						musicPlayer.prefetch();

						resourceStream.close();

						resourceStream = null;

					} else {

						openLibrary("/sound", false);

						// Types 0 to 9 read entry type + 1 of the sound library and are always
						// treated as MIDI.
						byte[] data = getLibEntry(type + 1, false);

						closeLibrary();

						resourceStream = new ByteArrayInputStream(data);

						musicPlayer = Manager.createPlayer(resourceStream, "audio/midi");

						musicPlayer.realize();

						musicPlayer.prefetch();

						resourceStream.close();

						resourceStream = null;

					}

					// Plays once; any failure while building or starting is swallowed and leaves
					// nothing audible.
					musicPlayer.setLoopCount(1);

					musicPlayer.start();

				} catch (Exception e) {
				}

			}

		}

	}

	/**
	 * Besides reporting, it releases a player that has left the STARTED state, so a finished sound
	 * clears playingSound.
	 */
	private static boolean isSoundPlaying() {

		if (musicPlayer != null && playingSound != -1) {

			if (musicPlayer.getState() != 400) {

				stopSound();

				return false;

			}

			return true;

		}

		return false;

	}

	/**
	 * Stop and close failures are ignored, and the player and playingSound are cleared in every
	 * case.
	 */
	private static void stopSound() {
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
				musicPlayer.close();
			} catch (Exception e) {
			}
			musicPlayer = null;
		}
		playingSound = -1;
	}

	public static void stopPlayback() {
		stopSound();
	}

	/**
	 * Writes both channel flags read by playSound.
	 */
	private static void setSoundEnabled(boolean enabled) {

		for (int channel = 0; channel < 2; channel++) {

			channelFlags[channel] = enabled;

		}

	}

	/**
	 * Draws string-table labels in the bottom corners; -1 omits a side. The anchors 36 and 40
	 * equal MIDP's BOTTOM|LEFT and BOTTOM|RIGHT.
	 */
	private static void drawSoftKeys(int leftOption, int rightOption) {

		screenGraphics.setClip(0, 0, 176, 204);

		if (leftOption != -1) {
			textRenderer.setPalette(0);
			textRenderer.drawString(screenGraphics, stringTable[leftOption], 1, 204, 36);
		}

		if (rightOption != -1) {
			textRenderer.setPalette(0);
			textRenderer.drawString(screenGraphics, stringTable[rightOption], 174, 204, 40);
		}

	}

	/**
	 * Clears the 176x204 screen to black and, once initSpritePanel has run, draws the panel frames
	 * and footer.
	 */
	private static void drawMenuBackground() {

		screenGraphics.setClip(0, 0, 176, 204);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 204);

		if (activeScreen != null) {
			activeScreen.setPalette(0);
			activeScreen.drawFrame(screenGraphics, 0, 0, 100, 0, 0, 20);
			activeScreen.setPalette(1);
			activeScreen.drawFrame(screenGraphics, 1, 0, 100, 0, 0, 20);
			screenGraphics.setColor(0);
			// Blacks out the bottom 14 rows so the footer text stays readable over the panel art.
			screenGraphics.fillRect(0, 190, 176, 14);
			textRenderer.setPalette(0);
			textRenderer.drawString(screenGraphics, "\u00a92008 Example Studio", 88, 195, 17);
		}

	}

	private static void loadIntroPanel() {

		// Resetting the marker makes cacheSprite open the right library even if another was used
		// since.
		lastLibrary = -1;
		if (sprites[44] == null) {
			cacheSprite(44);
		}
		closeLibrary();
		System.gc();

	}

	private static void loadSelectPanel() {

		lastLibrary = -1;
		if (sprites[45] == null) {
			cacheSprite(45);
		}
		// The first call also makes sprite 45 the menu font used by the list drawers.
		if (menuFont == null) {
			menuFont = sprites[45];
		}
		closeLibrary();
		System.gc();

	}

	private static void loadOptionsPanel() {

		lastLibrary = -1;
		if (sprites[46] == null) {
			cacheSprite(46);
		}
		closeLibrary();
		System.gc();

	}

	/**
	 * Draws the eight main-menu rows at 14-pixel spacing. A row's y is top + (row - skipped) * 14.
	 */
	private static void drawMenuList() {

		drawMenuBackground();

		int top = 77;
		int skipped = 0;

		// While hintTimer is below 2, row 0 is hidden and the list moves down 7 pixels.
		if (hintTimer < 2) {
			skipped = 1;
			top += 7;
		}

		for (int row = skipped; row < 8; row++) {

			// Without MessageHelper.isFull, row 2 is hidden and later rows move up one slot.
			// Example: with both rows hidden, row 3 lands at 84 + (3 - 2) * 14 = 98.
			if (!MessageHelper.isFull && row == 2) {

				skipped++;

			} else {

				if (menuSelection == row) {
					menuFont.setPalette(0);
					drawState(cursorRows, screenGraphics, 10, top + (row - skipped) * 14 + 7, 6);
				} else {
					menuFont.setPalette(1);
					if (MessageHelper.isFull && row == 2) {
						menuFont.setPalette(3);
					}
				}

				// Until shopSeen is set, a marker sits beside row 2 when it is visible.
				if (MessageHelper.isFull && !shopSeen) {
					drawSpriteById(46, screenGraphics, 51, 166, top + (2 - skipped) * 14 + 7 - 3, 0);
				}

				// labels wider than the list scroll back and forth
				if ((textWidth = menuFont.stringWidth(stringTable[menuLabelIds[row]])) > 132) {
					scrollOffset[0] += scrollStep;
					// Reverses once the offset covers the overflow; a 150-pixel label bounces at
					// ±18 inside the 132-pixel clip.
					if (Math.abs(scrollOffset[0]) >= textWidth - 132) {
						scrollStep = -scrollStep;
					}
					screenGraphics.setClip(22, 0, 132, 204);
					menuFont.drawString(screenGraphics, stringTable[menuLabelIds[row]], 88 + scrollOffset[0], top + (row - skipped) * 14, 17);
					screenGraphics.setClip(0, 0, 176, 204);
				} else {
					menuFont.drawString(screenGraphics, stringTable[menuLabelIds[row]], 88, top + (row - skipped) * 14, 17);
				}

			}

		}

		drawSoftKeys(1, -1);

	}

	/**
	 * Builds the menu panel from entry 0 of the /sp library, and only once while activeScreen is
	 * set.
	 */
	private static void initSpritePanel() {

		if (activeScreen != null) return;

		activeScreen = new Sprite();
		openLibrary("/sp", false);
		activeScreen.load(getLibEntry(0, true));
		System.gc();
		activeScreen.buildImages(0, 0, -1, -1);

		activeScreen.buildImages(1, 4, 18, -1);

		// Raw data is released once the images are built; buildImages must run before this.
		activeScreen.release();
		closeLibrary();

	}

	/**
	 * Drops the panel references so releaseSpritePanel and a later initSpritePanel can rebuild
	 * them.
	 */
	private static void releaseSpritePanel() {

		freeResource(43);
		activeScreen = null;
		cursorRows = null;
		bossActive = false;
		System.gc();

	}

	/**
	 * Handles one frame of main-menu input: moving the selection, confirming a row and idle
	 * animation.
	 */
	private static void updateMainMenu() {

		// Starts menu music on channel 0 only on the first frame after fullscreen is cleared.
		if (!fullscreen) {

			playSound(0, 1, true, 0);

			fullscreen = true;

		}

		// Down moves past the hidden row 2, then wraps to the first visible row: 1 while hintTimer
		// is below 2, otherwise 0.
		if (isKeyHeld(2304)) {

			menuSelection++;

			if (!MessageHelper.isFull) {

				if (menuSelection == 2) {

					menuSelection++;

				}

			}

			if (menuSelection >= 8) {

				if (hintTimer < 2) {

					menuSelection = 1;

				} else {

					menuSelection = 0;

				}

			}

		} else if (isKeyHeld(1028)) {

			menuSelection--;

			if (!MessageHelper.isFull) {

				if (menuSelection == 2) {

					menuSelection--;

				}

			}

			if (menuSelection < 0) {

				menuSelection = 7;

			} else if (hintTimer < 2 && menuSelection < 1) {

				menuSelection = 7;

			}

		}

		// When confirm is pressed the idle advanceState call is skipped for this frame.
		if (isKeyHeld(49184)) {

			playSound(14, 1, true, 0);

			switch (menuSelection) {

				case 0:

					isBossStage = false;

					// Before the first segment is reached the game starts directly. Otherwise a
					// save in group 0 is routed through state 28, and group 1 is bumped and saved
					// before state 29.
					if (continueCount < levelStarts[1]) {

						changeGameState(7);

					} else {

						if (activeGroup == 0 && hasSave && !inMenu) {

							menuTarget = 7;

							changeGameState(28);

						} else {

							if (activeGroup == 1) {

								activeGroup++;

								syncRecordStore(true);

								menuTarget = 7;

								changeGameState(29);

							} else {

								changeGameState(7);

							}

						}

					}

					levelSegment = 0;

					// Picks the last segment starting at or below continueCount. With starts
					// {0,4,8}, a count of 5 gives segment 1.
					for (int segment = 1; segment < levelStarts.length - 1; segment++) {

						if (levelStarts[segment] <= continueCount) {

							levelSegment = segment;

						}

					}

					levelCursor = continueCount;

					// The level cursor is capped at 7.
					if (levelCursor >= 8) {

						levelCursor = 7;

					}

					clearKeyStates();

					break;

				case 1:

					menuSelection = 1;

					// A transition plays only once hintTimer exceeds 1; otherwise state 14 is
					// entered immediately.
					if (hintTimer > 1) {

						startTransition(14, 9, 23, 0);

					} else {

						changeGameState(14);

					}

					clearKeyStates();

					break;

				case 2:

					changeGameState(16);

					break;

				case 3:

					changeGameState(23);

					break;

				case 4:

					menuSelection = 0;

					changeGameState(15);

					break;

				case 5:

					changeGameState(18);

					break;

				case 6:

					changeGameState(17);

					break;

				case 7:

					startTransition(-1, 9, 22, 0);

					break;

			}

		} else {

			advanceState(cursorRows);

		}

	}

	/**
	 * Moves the level-select cursor. Left and right change segment, up and down change level
	 * within it, and only levels below hintTimer are selectable.
	 */
	private static void updateLevelMenu() {

		if (isKeyHeld(8256)) {

			hudDirty = true;

			levelSegment++;

			if (levelSegment >= levelStarts.length - 1) {

				levelSegment = 0;

			}

			levelCursor = levelStarts[levelSegment];

			// If the next segment starts at an unreachable level, the cursor returns to segment 0.
			if (levelCursor >= hintTimer) {

				levelSegment = 0;

				levelCursor = 0;

			}

		} else if (isKeyHeld(4112)) {

			hudDirty = true;

			levelSegment--;

			if (levelSegment < 0) {

				levelSegment = levelStarts.length - 2;

			}

			levelCursor = levelStarts[levelSegment];

			// Steps back until a segment starts below hintTimer; this relies on levelStarts[0]
			// being below it.
			while (levelCursor >= hintTimer) {

				levelSegment--;

				levelCursor = levelStarts[levelSegment];

			}

		}

		if (isKeyHeld(2304)) {

			hudDirty = true;

			levelCursor++;

			// Wraps to the segment start at the segment end or the first unreachable level.
			if (levelCursor >= hintTimer || (levelCursor >= levelStarts[levelSegment + 1])) {

				levelCursor = levelStarts[levelSegment];

			}

		} else if (isKeyHeld(1028)) {

			hudDirty = true;

			levelCursor--;

			// Wraps to the segment's last reachable level. With starts 4 and 8 and hintTimer 6, up
			// from 4 lands on 5.
			if (levelCursor < levelStarts[levelSegment]) {

				levelCursor = (levelStarts[levelSegment + 1] - 1);

				while (levelCursor >= hintTimer) {

					levelCursor--;

				}

			}

		}

		if (isKeyHeld(49184)) {

			playSound(14, 1, true, 1);

			// The chosen level is stored in chosenLevel and mapped through countCache to levelIndex
			// before play starts.
			chosenLevel = levelCursor;
			levelIndex = countCache[chosenLevel];
			changeGameState(6);
			clearKeyStates();
		} else if (isKeyHeld(65536)) {

			changeGameState(9);

			clearKeyStates();

		}

		// Runs every frame, whatever key was handled.
		advanceState(cursorRows);

	}

	private static void drawLevelList(boolean redraw) {

		// A clean frame repaints only the list band; a dirty one clears the full screen before the
		// banner is redrawn.
		if (!hudDirty) {
			screenGraphics.setClip(0, listClipTop, 176, listClipHeight);
		} else {
			screenGraphics.setClip(0, 0, 176, 204);
		}
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 204);
		screenGraphics.setClip(0, 0, 176, 204);

		if (hudDirty) {
			// Loads sprite 43 with the same reset, load and close steps as the panel loaders.
			if (sprites[43] == null) {
				lastLibrary = -1;
				if (sprites[43] == null) {
					cacheSprite(43);
				}
				closeLibrary();
				System.gc();
			}
			sprites[43].drawFrame(screenGraphics, 6, 88, 102, 0, 0, 0);
			menuFont.setPalette(1);
			menuFont.drawString(screenGraphics, stringTable[51 + levelSegment], 88, titleY, 3);
		}

		clearSideBars();

		// Segment arrows appear only once levels beyond the first segment are reachable.
		if (hintTimer > levelStarts[1]) {
			drawSpriteById(46, screenGraphics, 49, 20, titleY, 3);
			drawSpriteById(46, screenGraphics, 50, 156, titleY, 3);
		}

		drawSpriteById(43, screenGraphics, levelSegment, 88, 102, 0);

		int rowY = 120;
		int lineHeight = menuFont.textHeight("") + 10;

		// Stops at the segment end or after hintTimer rows, whichever comes first.
		for (int level = levelStarts[levelSegment]; level < levelStarts[levelSegment + 1] && level < levelStarts[levelSegment] + hintTimer; level++) {

			if (level == levelCursor) {
				menuFont.setPalette(0);
				// Levels below continueCount get a marker at x 164, using frame 47 for the
				// selected row and 46 for the others.
				if (level < continueCount) {
					drawSpriteById(46, screenGraphics, 47, 164, rowY, 0);
				}
				drawSpriteById(44, screenGraphics, 0, 8, rowY, 6);
				screenGraphics.setColor(highlightColor);
				screenGraphics.drawLine(0, rowY + 6, 176, rowY + 6);
			} else {
				// Rows that are unreachable, or all rows while isBossStage is set, use palette 2.
				if (!isBossStage && level < hintTimer) {
					menuFont.setPalette(1);
				} else {
					menuFont.setPalette(2);
				}
				if (level < continueCount) {
					drawSpriteById(46, screenGraphics, 46, 164, rowY, 0);
				}
			}

			menuFont.drawString(screenGraphics, stringTable[level + 54], 20, rowY, 6);
			rowY += lineHeight;

		}

		drawSoftKeys(1, 2);
		hudDirty = false;

	}

	/**
	 * Blanks 30x22 boxes in both top corners so the arrows can be redrawn over them.
	 */
	private static void clearSideBars() {

		int w = 30;

		int h = 22;

		screenGraphics.setColor(0);

		screenGraphics.fillRect(0, 0, w, h);

		screenGraphics.fillRect(176 - w, 0, w, h);

	}

	/**
	 * Reduces an int from a freshly time-seeded Random modulo 3.
	 */
	private static int randomIndex() {

		return Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 3;

	}

	/**
	 * Handles options-menu input: rows 0 and 1 change with left and right, and rows 2 and 3 act on
	 * confirm. Row 3 can be reached only while inMenu is set.
	 */
	private static void updateOptionsMenu() {

		// The idle animation advances before input here, unlike the main menu.
		advanceState(cursorRows);
		if (isKeyHeld(49184)) {

			switch (menuSelection) {

				case 2:

					startTransition(27, 15, 23, 0);

					break;

				case 3:

					// Row 3 goes through state 28 with menuTarget 15, so the flow returns to the
					// options menu.
					menuTarget = 15;

					changeGameState(28);

					break;

			}

		} else if (isKeyHeld(65536)) {

			changeGameState(9);

		} else if (isKeyHeld(4112) || isKeyHeld(8256)) {

			switch (menuSelection) {

				case 0:

					// Flips both channels together, keeping the music and effects settings in
					// step.
					channelFlags[1] = !channelFlags[1];
					channelFlags[0] = !channelFlags[0];

					if (channelFlags[1]) {
						// retry up to three times until the menu music is actually playing
						for (int i = 0; i < 3 && !isSoundPlaying(); i++) {
							playSound(0, 1, true, 0);
							try {
								// Blocks the calling thread for 50 ms on each retry until the
								// music is reported playing or the tries run out.
								Thread.sleep(50L);
							} catch (Exception e) {
							}
						}
					} else {
						stopSound();
					}

					break;

				case 1:

					if (isKeyHeld(8256)) {

						difficulty++;

						// Difficulty cycles through 0..lastUnlocked and wraps at both ends.
						if (difficulty > lastUnlocked) {

							difficulty = 0;

						}

					} else {

						difficulty--;

						if (difficulty < 0) {

							difficulty = lastUnlocked;

						}

					}

					break;
			}

		} else if (isKeyHeld(1028)) {

			menuSelection--;

			if (menuSelection < 0) {

				menuSelection = 3;

			}

			// Without inMenu, row 3 is skipped, so moving up from 0 goes -1, then 3, then 2.
			if (!inMenu && menuSelection == 3) {

				menuSelection--;

			}

		} else if (isKeyHeld(2304)) {

			menuSelection++;

			if (menuSelection >= 4) {

				menuSelection = 0;

			}

			if (!inMenu && menuSelection == 3) {

				menuSelection = 0;

			}

		}

	}

}
