/*
 * Runs a game canvas's camera, resource loading, score tally and several menu, result and ending
 * screens, all through static state shared between calls. The camera works in two steps:
 * updateCameraTarget picks where the view's top-left corner should go, and moveCamera eases
 * cameraPos toward that point one step per call. Actor positions are fixed point with 8 fractional
 * bits, so they are shifted right by 8 to get pixels, and the view is 176 pixels wide with the
 * player kept 88 and 94 pixels from its corner. Scoring starts with resetScore and ends with
 * calculateScore, which also writes the grade into drawCommands so that drawResults can show it.
 * The draw routines paint into screenGraphics and need textRenderer and sprites to have been
 * loaded by loadScreen first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable {

	private static int[][] valueTables;

	private static byte[] resourceData;

	private static int gameMode;

	static GloftBIAH gameHost;

	private static String resourceName;

	private static int frameCount;

	private static int clockTime;

	private static long frameEndTime;

	public static Graphics screenGraphics;

	private static Sprite currentScreen;

	private static int loopState;

	private static int[] cellCosts;

	private static int[] spawnPoints;

	private static int[] spawnTypes;

	private static int[] spawnTimes;

	private static int[] chapterStarts;

	private static boolean screenReady;

	public static String[] stringTable;

	private static byte[] utf8Strings;

	private static short[] utf8Offsets;

	private static byte[] dataBuffer;

	private static short[] stringOffsets;

	static boolean layersVisible;

	static Actor[][] entityLayers;

	static int activeGroup;

	private static int loadStep;

	private static int lastLibrary;

	private static byte[] soundPriorityTable;

	private static byte[][] levelData2;

	private static Player musicPlayer;

	private static boolean[] channelFlags;

	private static int currentSound;

	private static long[] soundTimes;

	private static boolean[] soundLoaded;

	public static Sprite[] sprites;

	public static Sprite textRenderer;

	private static Sprite backgroundSprite;

	private static int letterboxHeight;

	private static int introTimer;

	private static int introStep;

	private static int introFrame;

	private static int fadeStep;

	private static int fadeColor;

	private static int fadeTimer;

	private static int[] randomOrder;

	public static int difficulty;

	private static int unlockedDifficulty;

	private static int scrollOffset;

	private static boolean confirmPending;

	public static boolean cameraFollow;

	private static boolean hudDirty;

	private static int menuSelection;

	public static int levelIndex;

	public static int chosenLevel;

	private static int unlockedLevels;

	private static int furthestLevel;

	private static int chapterIndex;

	private static int storyIndex;

	/**
	 * Top-left corner of the view, in pixels; moveCamera replaces it with the sum of itself and
	 * cameraVelocity.
	 */
	public static int[] cameraPos;

	private static int[] cameraVelocity;

	private static int[] cameraTarget;

	/**
	 * Camera limits read as minimum x, minimum y, maximum x, maximum y.
	 */
	public static int[] cameraBounds;

	private static int viewScale;

	private static int focusRangeX;

	private static int focusRangeY;

	private static int[] cameraLead;

	/**
	 * An axis value above 16 pins that axis of the camera target, overriding whatever
	 * updateCameraTarget chose.
	 */
	private static int[] fixedCamera;

	private static int cameraIdleTicks;

	private static int[] drawCommands;

	/**
	 * Entry 0 holds the start clock and later the time score, entries 1 to 3 hold counters, 4 the
	 * total and 5 the sum of best totals.
	 */
	public static int[] savedState;

	private static int[] lastStats;

	/**
	 * Indexed by level plus eight times difficulty, so each difficulty owns a run of eight best
	 * totals.
	 */
	private static int[] bestScores;

	private static int[] difficultyScaleA;

	private static int[] difficultyScaleB;

	private static int[] pauseMenuItems;

	private static int[] portraitFrames;

	private static int portraitIndex;

	private static int endingTimer;

	private static int endingTextY;

	private static int quoteY;

	private static int[] optionItems;

	private static String hintText;

	private static int[] hintState;

	private static Graphics backBuffer2;

	private static boolean hasSave;

	static byte inputBits;

	// Centers the camera between the player and the nearby actors worth keeping in view.
	private static void updateCameraTarget() {
		int sumX = 0;
		int sumY = 0;
		int focusCount = 0;
		for (int i = 0; i < Actor.actorCount; i++) {
			Actor actor;
			// An actor counts only if it is alive, lies within focusRangeX and focusRangeY of the
			// player, passes the type and health test and has flag 0x80 set.
			if ((actor = Actor.actors[i]).health > 0 && focusRangeX >= abs(Actor.player.position[0] - actor.position[0]) && focusRangeY >= abs(Actor.player.position[1] - actor.position[1])
					&& (actor.type == 1 || actor.type == 8 && actor.health < 100 || actor.kind == 9 && actor.health < 100)
					&& (actor.flags & 0x80) != 0) {
				int[] delta;
				int distance = vectorLength(delta = subtract(Actor.player.position, actor.position)) >> 8;
				int weight = 0;
				// With viewScale 100 an actor must be within 175 pixels horizontally and 187
				// vertically, besides lying under 176 pixels away in straight-line distance.
				if (distance < 176 && abs(delta[0] >> 8) < 176 * viewScale / 100 && abs(delta[1] >> 8) < 188 * viewScale / 100) {
					int x = actor.position[0] >> 8;
					int y = actor.position[1] >> 8;
					// When cameraFollow is true, only actors on screen (with a 32-pixel margin)
					// and without flag 0x10 are averaged; when it is false, only those failing
					// that test are.
					if (isOnScreen(x, y, 32) && (actor.flags & 0x10) == 0 ? cameraFollow : !cameraFollow) {
						sumX += x;
						sumY += y;
						focusCount++;
					}
				}
			}
		}
		// A live target always joins the average; an inactive one is cleared from the player, so
		// later calls stop checking it.
		if (Actor.player.target != null) {
			if (Actor.player.target.active) {
				sumX += Actor.player.target.position[0] >> 8;
				sumY += Actor.player.target.position[1] >> 8;
				focusCount++;
			} else {
				Actor.player.target = null;
			}
		}
		if (focusCount != 0 && !Actor.player.isMounted()) {
			int centerX = sumX / focusCount;
			int centerY = sumY / focusCount;
			int playerX = Actor.player.position[0] >> 8;
			int playerY = Actor.player.position[1] >> 8;
			// The target moves from the player toward the average by half of viewScale percent of
			// the gap: player x 300, average 200, viewScale 100 gives 300 - 50 - 88 = 162.
			cameraTarget[0] = playerX - (playerX - centerX) * viewScale / 100 / 2 - 88;
			cameraTarget[1] = playerY - (playerY - centerY) * viewScale / 100 / 2 - 94;
		} else {
			int[] base;
			(base = new int[2])[0] = (Actor.player.position[0] >> 8) - 88;
			base[1] = (Actor.player.position[1] >> 8) - 94;
			if (Actor.player.isMounted()) {
				int[] anchor = new int[2];
				// While mounted, the mount's offset from its anchor, converted to pixels, is
				// added, so the view follows the mount rather than a lead.
				Actor.player.mount.getAnchor(anchor);
				for (int i = 0; i < 2; i++) {
					cameraTarget[i] = base[i];
					cameraTarget[i] += Actor.player.mount.position[i] - anchor[i] >> 8;
				}
			} else {
				int[] direction;
				if (Actor.player.state == 13) {
					direction = Actor.player.mount.moveDirection;
				} else {
					direction = Actor.player.moveDirection;
				}
				// Lead the camera in the direction of movement.
				for (int i = 0; i < 2; i++) {
					// Lead grows 4 pixels per call in the direction of travel up to 32 either way;
					// when only the other axis moves it eases back 1 pixel per call, and when both
					// axes are still it is kept.
					if (direction[i] < 0) {
						cameraLead[i] -= 4;
						if (cameraLead[i] < -32) {
							cameraLead[i] = -32;
						}
					} else if (direction[i] > 0) {
						cameraLead[i] += 4;
						if (cameraLead[i] > 32) {
							cameraLead[i] = 32;
						}
					} else if (direction[(i + 1) % 2] != 0) {
						if (cameraLead[i] > 0) {
							cameraLead[i]--;
						} else if (cameraLead[i] < 0) {
							cameraLead[i]++;
						}
					}
					cameraTarget[i] = base[i] + cameraLead[i];
				}
				// When the player stands still and is already within 40 pixels of the view's focus
				// point, the target becomes the current position, so the camera stays put and the
				// bounds clamp is skipped; otherwise 10 calls of recentering pass before this
				// check runs again.
				if (direction[0] == 0 && direction[1] == 0) {
					int dx = cameraPos[0] + 88 - (Actor.player.position[0] >> 8);
					int dy = cameraPos[1] + 94 - (Actor.player.position[1] >> 8);
					int distX = abs(dx);
					int distY = abs(dy);
					if (cameraIdleTicks > 0) {
						cameraIdleTicks--;
					} else {
						if (distX < 40 && distY < 40) {
							cameraTarget[0] = cameraPos[0];
							cameraTarget[1] = cameraPos[1];
							return;
						}
						cameraIdleTicks = 10;
					}
				} else {
					cameraIdleTicks = 0;
				}
			}
		}
		// Clamp to cameraBounds; with ordered bounds, a target raised to minimum y cannot also
		// exceed maximum y, so returning early there loses nothing.
		if (cameraTarget[0] < cameraBounds[0]) {
			cameraTarget[0] = cameraBounds[0];
		} else if (cameraTarget[0] > cameraBounds[2]) {
			cameraTarget[0] = cameraBounds[2];
		}
		if (cameraTarget[1] < cameraBounds[1]) {
			cameraTarget[1] = cameraBounds[1];
			return;
		}
		if (cameraTarget[1] > cameraBounds[3]) {
			cameraTarget[1] = cameraBounds[3];
		}
	}

	/**
	 * Returns the signed pixel step for one axis: half the remaining distance, capped at 9, so a
	 * distance of 30 gives 9, 10 gives 5 and 1 gives 0. When the player's offset in the direction
	 * of travel is above 90 percent of the view, the step is a full 9 pixels toward the target.
	 */
	private static int cameraStep(int distance, int velocity, int offset) {
		int sign;
		if (distance > 0) {
			sign = 1;
		} else if (distance == 0) {
			sign = 0;
		} else {
			sign = -1;
		}
		int step;
		if (offset * sign > 90) {
			if (offset * sign < 9) {
				step = offset;
			} else {
				step = sign * 9;
			}
		} else {
			int absDistance;
			int magnitude;
			if ((absDistance = distance * sign) >= 18) {
				magnitude = 9;
			} else {
				magnitude = absDistance / 2;
			}
			step = magnitude * sign;
		}
		return step;
	}

	private static void moveCamera(boolean smooth) {
		// The pinned axes are applied before the snap or smooth branch, so both respect them.
		if (fixedCamera[0] > 16) {
			cameraTarget[0] = fixedCamera[0];
		}
		if (fixedCamera[1] > 16) {
			cameraTarget[1] = fixedCamera[1];
		}
		if (!smooth) {
			copyVector(cameraPos, cameraTarget);
			return;
		}
		int offsetX = 0;
		int offsetY = 0;
		if (Actor.player != null) {
			// Player's place in the view as a percentage of 176 across and 188 down: 170 pixels
			// right of the camera gives 96.
			offsetX = ((Actor.player.position[0] >> 8) - cameraPos[0]) * 100 / 176;
			offsetY = ((Actor.player.position[1] >> 8) - cameraPos[1]) * 100 / 188;
		}
		int dx = cameraTarget[0] - cameraPos[0];
		int dy = cameraTarget[1] - cameraPos[1];
		cameraVelocity[0] = cameraStep(dx, cameraVelocity[0], offsetX);
		cameraVelocity[1] = cameraStep(dy, cameraVelocity[1], offsetY);
		// Keep the movement along a straight line towards the target.
		if (abs(dx) > abs(dy)) {
			int scaled;
			if (abs(scaled = cameraVelocity[0] * dy / dx) < abs(cameraVelocity[1])) {
				cameraVelocity[1] = scaled;
			}
		} else {
			int scaled;
			// The dy check avoids dividing by zero; in this branch dy is 0 only when dx is 0 too.
			if (dy != 0 && abs(scaled = cameraVelocity[1] * dx / dy) < abs(cameraVelocity[0])) {
				cameraVelocity[0] = scaled;
			}
		}
		cameraPos = addVectors(cameraPos, cameraVelocity);
	}

	/**
	 * Each type loads one group of resources and returns; later groups read what earlier ones set,
	 * such as textRenderer from type 1 and stringTable from type 0 or 5.
	 */
	private static void loadScreen(int type) {
		switch (type) {
		case 0:
			openLibrary("/p", true);
			currentScreen = new Sprite();
			currentScreen.load(getLibEntry(0, true));
			buildStringIndex(getLibEntry(1, true));
			stringTable = loadStrings(0, 2);
			fillEmptyStrings();
			freeSprites();
			drawLoadingScreen(2);
			utf8Strings = dataBuffer;
			utf8Offsets = stringOffsets;
			fillEmptyStrings();
			menuSelection = 0;
			confirmPending = false;
			break;
		case 1:
			openLibrary("/comm", false);
			// Sprite.sharedData is set before sprite 42 loads, and that sprite then serves as the
			// text renderer.
			Sprite.sharedData = getLibEntry(0, true);
			freeSprites();
			lastLibrary = -1;
			loadSprite(42);
			textRenderer = sprites[42];
			break;
		case 2:
			loadSprite(44);
			loadSprite(45);
			freeSprites();
			System.gc();
			backgroundSprite = sprites[45];
			loadLevelInfo();
			break;
		case 3:
			System.gc();
			levelData2 = new byte[5][];
			openLibrary("/sound", false);
			// The sound library's entry 0 is kept without expanding it, entries 11 to 15 fill
			// levelData2, and all 15 sound timestamps start at zero.
			soundPriorityTable = getLibEntry(0, false);
			soundTimes = new long[15];
			for (int i = 0; i < 15; i++)
				soundTimes[i] = 0L;

			for (int i = 0; i < 5; i++)
				levelData2[i] = getLibEntry(i + 10 + 1, false);

			freeSprites();
			break;
		case 4:
			drawLoadingScreen(1);
			try {
				if (hasSave = MessageHelper.checkUrl(((MIDlet) gameHost).getAppProperty("URL-IGE").trim(), 7))
					hasSave = ((MIDlet) gameHost).getAppProperty("URL-IGE").trim().startsWith("http://");
			} catch (Exception ex) {
				hasSave = false;
			}
			MessageHelper.init(gameHost);
			break;
		case 5:
			stringTable = loadStrings(0, 125);
			fillEmptyStrings();
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the start clock in entry 0 and zeroes the three counters; calculateScore later turns
	 * entry 0 into elapsed time.
	 */
	private static void resetScore() {
		savedState[0] = clockTime;
		savedState[1] = 0;
		savedState[2] = 0;
		savedState[3] = 0;
		storeLastStats();
	}

	private static void storeLastStats() {
		// Copies six entries, so savedState and lastStats both need at least six slots.
		for (int i = 0; i <= 5; i++) {
			lastStats[i] = savedState[i];
		}
	}

	private static void calculateScore() {
		// doubledMultiplier / 2 acts as the difficulty multiplier: 1 normally, 1.5 on difficulty 2
		// and 2 on difficulty 3.
		int doubledMultiplier = 2;
		if (difficulty == 2)
			doubledMultiplier = 3;
		else if (difficulty == 3)
			doubledMultiplier = 4;
		savedState[0] = clockTime - savedState[0];
		// Par time is the level's first cellCosts entry minus 40 per whole hundred: 100000 gives
		// 100000 - 40000 = 60000.
		int parTime = cellCosts[chosenLevel * 3] - 40 * (cellCosts[chosenLevel * 3] / 100);
		if (savedState[0] < parTime)
			savedState[0] = 2000;
		else {
			// Finishing under par scores 2000; past it, one point is lost per 1000 clock units
			// over, never below zero.
			savedState[0] = 2000 - (savedState[0] - parTime) / 1000;
			if (savedState[0] < 0)
				savedState[0] = 0;
		}
		savedState[1] = savedState[1] * difficultyScaleA[difficulty];
		savedState[2] = savedState[2] * difficultyScaleB[difficulty];
		savedState[3] = savedState[3] * 500;
		savedState[4] = 0;
		for (int i = 0; i < 4; i++) {
			// Each part is multiplied and then truncated to a multiple of 10 before it is added,
			// so the total is also a multiple of 10.
			savedState[i] = savedState[i] * doubledMultiplier / 2;
			savedState[i] = savedState[i] / 10 * 10;
			savedState[4] += savedState[i];
		}

		if (savedState[4] < 0)
			savedState[4] = 0;
		// The level's best total for this difficulty is raised only on a strictly higher total,
		// and entry 5 then sums all eight bests of this difficulty.
		if (savedState[4] > bestScores[chosenLevel + (difficulty << 3)])
			bestScores[chosenLevel + (difficulty << 3)] = savedState[4];
		savedState[5] = 0;
		for (int i = 0; i < 8; i++)
			savedState[5] += bestScores[i + (difficulty << 3)];

		// With a length divisible by six, gradeField is the last field of the second-to-last command
		// and gradeField + 6 the last field of the final command; both get frame numbers for the
		// grade picked by the level's two thresholds.
		int gradeField = drawCommands.length - 12 + 5;
		if (savedState[4] > cellCosts[1 + chosenLevel * 3]) {
			drawCommands[gradeField] = 64;
			drawCommands[gradeField + 6] = 50;
		} else if (savedState[4] > cellCosts[2 + chosenLevel * 3]) {
			drawCommands[gradeField] = 63;
			drawCommands[gradeField + 6] = 49;
		} else {
			drawCommands[gradeField] = 62;
			drawCommands[gradeField + 6] = 48;
		}
	}

	// Runs the result screen's draw commands, six ints per command.
	private static void drawResults() {
		// hudDirty makes the results draw once per request; drawTransition sets it and this method
		// clears it at the end.
		if (!hudDirty) {
			return;
		}
		drawBackground();
		for (int i = 0; i < drawCommands.length; i += 6) {
			// On difficulty 1 at level 7 before difficulty 3 is unlocked, every command from the
			// thirteenth on is replaced by one line of text from stringTable[25], and the loop
			// ends.
			if (difficulty == 1 && unlockedDifficulty < 3 && levelIndex == 7 && difficulty == unlockedDifficulty && i >= 72) {
				textRenderer.setPalette(1);
				textRenderer.drawText(screenGraphics, stringTable[25], 88, drawCommands[i + 3], 17);
				break;
			}
			switch (drawCommands[i]) {
			case 1:
				textRenderer.setPalette(0);
				textRenderer.drawString(screenGraphics, stringTable[drawCommands[i + 5]], drawCommands[i + 2], drawCommands[i + 3], drawCommands[i + 4]);
				break;
			case 2:
				if (drawCommands[i + 5] >= 0) {
					// A missing sprite is loaded on demand before drawing; a negative frame in
					// field 5 skips the command.
					if (sprites[drawCommands[i + 4]] == null) {
						lastLibrary = -1;
						loadSpriteData(drawCommands[i + 4]);
						freeSprites();
						System.gc();
					}
					sprites[drawCommands[i + 4]].drawFrame(screenGraphics, drawCommands[i + 5], drawCommands[i + 2], drawCommands[i + 3], 0, 0, 0);
				}
				break;
			case 3:
				// Field 5 here selects a savedState entry to print as a number rather than a
				// string index.
				textRenderer.drawString(screenGraphics, formatNumber(savedState[drawCommands[i + 5]]), drawCommands[i + 2], drawCommands[i + 3], drawCommands[i + 4]);
				break;
			case 4:
				textRenderer.setPalette(1);
				textRenderer.drawString(screenGraphics, stringTable[drawCommands[i + 5]], drawCommands[i + 2], drawCommands[i + 3], drawCommands[i + 4]);
				break;
			case 5:
				screenGraphics.setColor(drawCommands[i + 1]);
				screenGraphics.drawLine(drawCommands[i + 2], drawCommands[i + 3], drawCommands[i + 4], drawCommands[i + 5]);
				break;
			case 6:
				if (drawCommands[i + 5] == 0) {
					if (sprites[drawCommands[i + 4]] == null) {
						lastLibrary = -1;
						loadSpriteData(drawCommands[i + 4]);
						freeSprites();
						System.gc();
					}
					// Drawn only when field 5 is 0, with chapterIndex used as the frame.
					drawSpriteById(drawCommands[i + 4], screenGraphics, chapterIndex, drawCommands[i + 2], drawCommands[i + 3], 0);
				}
				break;
			default:
				break;
			}
		}
		if (levelIndex == 7) {
			drawSoftKeys(9, -1);
		} else {
			drawSoftKeys(9, 7);
		}
		hudDirty = false;
	}

	private static void drawPauseMenu() {
		drawBackground();
		textRenderer.setPalette(0);
		textRenderer.drawString(screenGraphics, stringTable[70 + storyIndex], 88, 15, 17);
		// All items start at the x that centres the first item, so they line up on its left edge.
		int x = 176 - textRenderer.stringWidth(stringTable[pauseMenuItems[0]]) >> 1;
		for (int i = 0; i < 3; i++) {
			// Rows are 10 pixels apart with an extra 5-pixel gap below the first item.
			int y = 159 + i * 10;
			if (i != 0) {
				y += 5;
			}
			if (menuSelection == i) {
				textRenderer.drawString(screenGraphics, "\u0080", 14, y, 20);
			}
			textRenderer.drawString(screenGraphics, stringTable[pauseMenuItems[i]], x, y, 20);
		}
		drawSpriteFrame(sprites[46], screenGraphics, 39, 88, 102, 0);
		// An out-of-range portraitIndex falls back to 0 so the frame lookup stays inside
		// portraitFrames.
		if (portraitIndex < 0 || portraitIndex >= portraitFrames.length) {
			portraitIndex = 0;
		}
		sprites[0].drawFrame(screenGraphics, portraitFrames[portraitIndex], 88, 109, 0, 0, 0);
		drawSoftKeys(1, -1);
	}

	private static void advanceLevel() {
		// furthestLevel can reach 8 before it is capped, while chosenLevel wraps to 0 after level 7
		// and unlockedLevels keeps at least chosenLevel + 1.
		chosenLevel++;
		if (furthestLevel < chosenLevel) {
			furthestLevel = chosenLevel;
		}
		if (furthestLevel > 8) {
			furthestLevel = 8;
		}
		chosenLevel %= 8;
		if (unlockedLevels <= chosenLevel) {
			unlockedLevels = chosenLevel + 1;
		}
		// Passing the next chapter's start moves to that chapter; a chapter starting at 8 or
		// beyond means the story is over, so on difficulty 1 difficulty 3 unlocks and the chapters
		// wrap to 0.
		if (++storyIndex >= chapterStarts[chapterIndex + 1]) {
			chapterIndex++;
			if (chapterStarts[chapterIndex] >= 8) {
				if (unlockedDifficulty < 3 && difficulty == 1) {
					unlockedDifficulty = 3;
				}
				chapterIndex = 0;
			}
		}
		if (storyIndex >= 8) {
			storyIndex = 0;
		}
		levelIndex = storyIndex;
	}

	private static void drawTransition() {
		// While endingTimer is positive the ending screen replaces everything else, drawing each
		// layer from slot 99 down to 0.
		if (endingTimer > 0) {
			drawBackground();
			if (layersVisible) {
				for (int i = 0; i < 3; i++) {
					if (entityLayers[i] != null) {
						for (int j = 99; j >= 0; j--) {
							if (entityLayers[i][j] != null) {
								entityLayers[i][j].draw();
							}
						}
					}
				}
			}
			textRenderer.setPalette(1);
			textRenderer.drawString(screenGraphics, stringTable[121], 88, 10, 17);
			textRenderer.setPalette(0);
			// Shows difficulty + 1 icons 20 pixels apart, starting at (176 - 20 * difficulty) / 2;
			// difficulty 2 starts at 68.
			int x = (176 - 20 * difficulty) / 2;
			for (int i = 0; i <= difficulty; i++) {
				sprites[4].drawFrame(screenGraphics, 63, x, 40, 0, 0, 0);
				x += 20;
			}
			String text = textRenderer.wrap(stringTable[113], 176);
			textRenderer.drawText(screenGraphics, text, 88, endingTextY, 17);
			textRenderer.setPalette(1);
			textRenderer.drawString(screenGraphics, new StringBuffer().append("\"").append(stringTable[120]).append("\"").toString(), 88, quoteY, 17);
			drawSoftKeys(9, -1);
			return;
		}
		// Once menuSelection passes 16 and the bars cover more than half of the 204-pixel height,
		// the results screen takes over.
		if (menuSelection > 16 && letterboxHeight > 102) {
			drawResults();
			return;
		}
		if (backBuffer2 != null) {
			flushBackBuffer();
		}
		// Black bars closing in from the top and bottom.
		if (letterboxHeight > 0) {
			screenGraphics.setClip(0, 0, 176, 204);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, letterboxHeight);
			screenGraphics.fillRect(0, 204 - letterboxHeight, 176, letterboxHeight);
		}
		if (sprites[46] != null && menuSelection < 16) {
			// menuSelection acts as a frame counter here, cycling four animation frames until it
			// reaches 16.
			sprites[46].drawAnimFrame(screenGraphics, 12, menuSelection % 4, 88, 102, 0, 0, 0);
		}
		hudDirty = true;
	}

	private static void drawOptions() {
		// Rows are 12 pixels tall and centred on y 102: four items start at 80.
		int top = 102 - optionItems.length * 12 / 2 + 2;
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 204);
		for (int i = 0; i < optionItems.length; i++) {
			if (menuSelection == i) {
				textRenderer.setPalette(0);
				textRenderer.drawChar(screenGraphics, 96, 30, top + i * 12 - 1, 20);
				textRenderer.drawChar(screenGraphics, 95, 146, top + i * 12 - 1, 20);
			} else {
				textRenderer.setPalette(1);
			}
			if (32 == optionItems[i]) {
				String label = stringTable[32];
				String value;
				if (channelFlags[1]) {
					value = stringTable[34];
				} else {
					value = stringTable[35];
				}
				int valueWidth = textRenderer.stringWidth(value);
				int labelWidth = textRenderer.stringWidth(label);
				// centre splits the leftover width so label, 6-pixel gap and value are centred
				// together, with the arrows placed around the value.
				int center = (176 - labelWidth - valueWidth - 6) / 2 + labelWidth;
				int arrowSpan = valueWidth + 12 - 2;
				if (menuSelection == i) {
					textRenderer.drawChar(screenGraphics, 95, center + 5 - 3, top + i * 12 - 1, 0);
					textRenderer.drawChar(screenGraphics, 96, center + 5 + arrowSpan, top + i * 12 - 1, 0);
				}
				textRenderer.drawString(screenGraphics, label, center - 5 - labelWidth, top + i * 12, 20);
				textRenderer.drawString(screenGraphics, value, center + 5 + 6, top + i * 12, 20);
			} else {
				textRenderer.drawString(screenGraphics, stringTable[optionItems[i]], 88, top + i * 12, 17);
			}
		}
		drawSoftKeys(10, -1);
	}

	private static void shuffleOrder() {
		randomOrder = new int[3];
		for (int i = 0; i < 3; i++) {
			randomOrder[i] = i;
		}
		for (int i = 0; i < 3; i++) {
			int first;
			int second;
			// The inner loop retries until the two picks differ, so it needs randomIndex to give
			// at least two values in the range 0 to 2.
			for (second = first = randomIndex(); first == second; second = randomIndex()) {}
			int swap = randomOrder[first];
			randomOrder[first] = randomOrder[second];
			randomOrder[second] = swap;
		}
	}

	public static final void showMessageById(int index) {
		// Negative indexes show nothing.
		if (index < 0) {
			return;
		}
		showMessage(stringAt(index), true);
	}

	public static final void showMessage(String text) {
		showMessage(text, true);
	}

	public static final void showMessage(String text, boolean atPlayer) {
		// Text must not be empty; a leading newline sends the rest to a dialog instead of a hint.
		if (text.charAt(0) == '\n') {
			showDialog(text.substring(1));
			return;
		}
		int x;
		int y;
		if (atPlayer) {
			int playerX = Actor.player.position[0] >> 8;
			int playerY = Actor.player.centerPosition[1] >> 8;
			// The player's screen position: pixel coordinates minus the camera corner.
			x = playerX - cameraPos[0];
			y = playerY - cameraPos[1];
		} else {
			x = 88;
			y = 0;
		}
		showHint(text, x, y);
	}

	public static void updateHint(String text) {
		// Only replaces the text while a hint is showing; the new text is not rewrapped and the
		// counter in entry 4 goes up by one.
		if (hintText != null) {
			hintText = text;
			hintState[4]++;
		}
	}

	private static void showHint(String text, int x, int y) {
		hintText = textRenderer.wrap(text, 156);
		hintState[0] = x;
		hintState[1] = y;
		hintState[2] = 3;
		hintState[3] = 16;
		// Entry 4 grows with text length: 130 plus half the length, so 40 characters give 150.
		hintState[4] = 100 + (30 + text.length() / 2);
	}

	// Shapes are seven ints each: type, four coordinates, color and a nibble per coordinate telling how it is anchored.
	private static void drawShapes(Graphics graphics, int[] shapes, int x, int y, int width, int height) {
		int[] coords = new int[4];
		for (int i = 0; i < shapes.length; i += 7) {
			for (int j = 0; j < 4; j++) {
				coords[j] = shapes[i + 1 + j];
				int anchor;
				// Anchor 0 keeps the value, 1 mirrors it from the right edge at 176, 2 adds y and
				// 4 measures up from y + height.
				if ((anchor = shapes[i + 6] >> (j << 2) & 0xf) == 0) {
					coords[j] = coords[j];
				} else if (anchor == 1) {
					coords[j] = 176 - coords[j];
				} else if (anchor == 2) {
					coords[j] += y;
				} else if (anchor == 4) {
					coords[j] = y + height - coords[j];
				}
			}
			graphics.setColor(shapes[i + 5]);
			switch (shapes[i]) {
			case 0:
				graphics.drawLine(coords[0], coords[1], coords[2], coords[3]);
				break;
			case 1:
				// Width and height add one so both corner coordinates are painted.
				graphics.fillRect(coords[0], coords[1], coords[2] - coords[0] + 1, coords[3] - coords[1] + 1);
				break;
			default:
				break;
			}
		}
	}
}
