/*
 * Runs the game's whole lifecycle in one loop on its own thread. Each pass turns the keys gathered
 * since the last frame into a pressed and held snapshot. It then checks a short key sequence
 * against the combo patterns that toggle bits in activeFlags, and dispatches on gameMode to update
 * the current screen: gameplay, the pause menu, staged loading, credits and the other menus.
 * Screens hand over through changeGameState and startTransition, while static fields carry the
 * shared state; menuSelection doubles as a per-frame step counter in several states. After each
 * update the loop repaints and waits until frameInterval milliseconds have passed since the
 * previous frame, and it exits, destroying the app, once gameMode is -1.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas is also the Runnable for its update thread, so drawing and the frame loop in run
 * share the same static state.
 */
public final class GameScreen extends Canvas implements Runnable
{
	private static int[] sinTable = 
	{
		0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703, 53020, 56756, 59870, 
		62328, 64104, 65177, 65536
	};
	
	private static int[] angleTable = 
	{
		90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0
	};
	
	private static int[][] compassVectors;
	private static int[] directionOrigin;
	public static final int[] keyMasks;
	private static byte[] byteBufferA;
	private static int enemyFlags;
	static GloftBIAH gameHost;
	private static GameScreen instance;
	private static boolean paused;
	private static String statusText;
	/**
	 * Sound index to restart when actionPending is handled; -1 means nothing to restart.
	 */
	private static int resumeSound;
	/**
	 * One-shot request checked at the top of each frame; the loop handles it once and then clears
	 * it.
	 */
	private static boolean actionPending;
	/**
	 * Minimum milliseconds per frame, enforced by the wait at the end of each pass.
	 */
	private static int frameInterval;
	public static int frameTimeMs;
	private static int clockTime;
	/**
	 * Time at which the previous frame ended; both the frame wait and the measured frame time
	 * count from it.
	 */
	private static long frameEndTime;
	public static int frameCounter3;
	private static boolean painting;
	public static Graphics screenGraphics;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static Sprite currentScreen;
	/**
	 * Makes the next mode-0 frame do nothing except clear this flag.
	 */
	private static boolean pauseFlag;
	/**
	 * Keys currently held, updated once per frame from the two accumulators.
	 */
	private static int keyState;
	/**
	 * Keys pressed since the previous frame only.
	 */
	private static int keyPressed;
	/**
	 * Presses and releases collect here until the loop copies them at the start of a frame and
	 * zeroes them.
	 */
	private static int keyPressAccum;
	private static int keyReleaseAccum;
	private static int inputDelay;
	private static int lastKey;
	private static long lastKeyTime;
	private static String hintText;
	private static InputStream dataStream;
	private static int[] levelData;
	private static int[] levelSequence;
	private static int[] levelInfo;
	private static int[] checkpointStages;
	private static String currentText;
	private static int textOffset;
	private static int textLines;
	private static byte[] dataBuffer;
	static boolean hasBackdrop;
	/**
	 * Fixed-point camera target with 8 fractional bits, shifted right by 8 to get pixels in camera
	 * mode 1.
	 */
	static int cameraFixX;
	static int cameraFixY;
	static int cameraDestX;
	static int cameraDestY;
	/**
	 * Frames left for the mode-1 camera to reach cameraDestX/cameraDestY.
	 */
	static int cameraTimer;
	private static int cameraY;
	private static int fireOffset;
	private static boolean fireLatched;
	public static boolean debugMode;
	private static int[] layerIds;
	private static int currentTaskSlot;
	private static int viewShiftX;
	private static int viewShiftY;
	private static boolean[] soundFlags;
	private static int lockedRow;
	public static Sprite[] sprites;
	private static Sprite overlaySprite;
	private static int animPhase;
	private static Actor mapView;
	private static int[] cursorRows;
	private static boolean bossActive;
	private static Sprite menuSprite;
	public static boolean gameInProgress;
	private static int keyRepeatCount;
	public static int difficulty;
	private static int ammoCount;
	private static String[] creditsLines;
	private static int creditsScroll;
	private static int creditsSpeed;
	private static boolean confirmPending;
	private static int pageIndex;
	private static int exitFlag;
	private static int[] cellFrames;
	private static int fontIndex;
	/**
	 * In state 19, fadeGreen is the state entered on key 32768 and fadeRed the one entered on key
	 * 65536; fadeBlue records which was taken.
	 */
	private static int fadeRed;
	private static int fadeGreen;
	private static int fadeBlue;
	private static int fadeAlpha;
	private static boolean mapLoaded;
	private static int[][] frameTable;
	public static boolean cameraFollow;
	private static byte[][] textData;
	private static byte[] cellFlags;
	public static int mapWidth;
	public static int mapHeight;
	private static int previousState;
	public static int gameMode;
	private static int menuLevel;
	private static boolean hudDirty;
	private static boolean exitRequested;
	private static boolean resetLevel;
	/**
	 * Menu cursor in the menu states, but a frame or step counter in states 1, 4, 6 and 31.
	 */
	private static int menuSelection;
	public static int levelIndex;
	public static int stageIndex;
	private static int hintTimer;
	private static int continueCount;
	private static int levelCursor;
	private static int levelSegment;
	private static boolean isBossStage;
	private static boolean bossAlive;
	private static int cameraMode;
	/**
	 * Each bounds array holds min x, min y, max x, max y at indices 0 to 3, matching the clamping
	 * in camera mode 4.
	 */
	public static int[] cameraPos;
	private static int[] cameraOffset;
	private static int enableMode;
	public static int[] cameraBounds;
	private static Actor focusActor;
	public static int[] spawnPoint;
	private static int selectedItem;
	static int bossPhase;
	private static int deathTimer;
	private static int[] menuEntries;
	private static String hintText2;
	private static int[] pickupSlots;
	private static int nextState;
	static int lastChoice;
	private static int[] loadPoints;
	/**
	 * One bit per combo pattern index, flipped each time that pattern is entered.
	 */
	private static int activeFlags;
	private static int messageTimer;
	private static String messageText;
	/**
	 * Key sequence recorded for combo matching, at most five entries, with historyCount as its
	 * length.
	 */
	private static int[] keyHistory;
	private static int historyCount;
	private static int[][] comboPatterns;
	private static String[] cheatNames;
	private static int bufferWidth;
	private static int bufferHeight;
	private static int regionCellsX;
	private static int regionCellsY;
	private static int regionTilesX;
	private static int regionTilesY;
	private static Image backBuffer;
	private static Graphics backBuffer2;
	private static boolean hasSave;
	static byte inputBits;
	private static boolean inMenu;
	private static int menuTarget;
	
	/**
	 * Loops until gameMode becomes -1. Every frame runs input, combo matching, the state update,
	 * repaint and the frame wait, in that order, then the app is destroyed.
	 */
	public final void run()
	{
		syncSettings(false);
	 	System.currentTimeMillis();
	 	// Publishes the running canvas through the static instance field so static code can reach
	 	// it.
	 	instance = this;
	 	frameCounter3 = 0;
	 	// Starts the frame clock here so the first frame's wait is measured from loop start.
	 	frameEndTime = System.currentTimeMillis();
	 	
	 	while(gameMode != -1)
	 	{
			// While paused, the loop only sleeps in 30 ms steps and skips input, updates and
			// repainting; an interrupted sleep also just loops again.
			if(paused)
			{
				try
				{
					Thread.sleep(30L);
					continue;
				}
				catch(Exception e)
				{
					continue;
				}
			}
			if(actionPending)
			{
				if(mapLoaded)
		  			reloadImages();
				// An interruption during level loading (mode 1) unloads the level and restarts
				// loading from the beginning instead of resuming it.
				if(gameMode == 1)
		  		{
		  			unloadLevel(true);
					changeGameState(1);
					resumeSound = -1;
		  		}
		  		else
				{
					// Steps the mode-0 sequence back one entry; pauseFlag then swallows the next
					// frame, so the interrupted step is not skipped.
					if((gameMode == 0) && (menuSelection > 0))
					{
						pauseFlag = true;
						menuSelection--;
					}
					// Jumps state 4 past its timed opening: with bossPhase at 30 and animPhase at
					// 102, one more frame adds 5 and the following frame reaches the result
					// handling.
					if (gameMode == 4)
					{
						bossPhase = 30;
						animPhase = 102;
					}
					if (resumeSound >= 0)
					{
						// retry starting the pending sound a few times
						for(int i = 0; i < 3; i++)
						{
							try
							{
								// Each attempt waits 50 ms, then another 100 ms, for the sound to
								// report playing, and stops it before the next try; an exception
								// also stops it and runs the collector.
								playSound(resumeSound, 1, true, 0);
								Thread.sleep(50L);
								if(isSoundPlaying())
									break;
								Thread.sleep(100L);
								if(isSoundPlaying())
									break;
								stopSound();
							}
							catch(Exception e)
							{
								stopSound();
								System.gc();
							}
						}
					}
					// Cleared on both paths so the same sound is not restarted by a later request.
					resumeSound = -1;
		  		}
				// Drops keys pressed during the interruption so they do not act on the resumed
				// screen.
				clearKeyStates();
				actionPending = false;
		  	}
			try
			{
				frameCounter3++;
				try
				{
					Thread.sleep(1L);
				}
				catch(Exception e) {}
				// While a paint is in progress the update and the frame wait are skipped, so the
				// loop only spins on the 1 ms sleep above.
				if(painting)
					continue;
				if(inputDelay > 0)
					inputDelay--;
				keyPressed = keyPressAccum;
				// Presses are added before releases are removed. A key pressed and released in the
				// same frame still appears in keyPressed but not in keyState; for example, held 4,
				// then press 16 and release 4, gives (4|16)&~4 = 16.
				keyState = (keyState |= keyPressAccum) & ~keyReleaseAccum;
				keyReleaseAccum = keyPressAccum = 0;
				// cheat input: record the key sequence and compare it with the known patterns
				if(isKeyPressed(524288))
				{
					// Key 524288 always restarts the sequence with itself as the first entry;
					// other keys are appended only while fewer than five are recorded.
					historyCount = 0;
					keyHistory[historyCount] = 524288;
					historyCount = 1;
				}
				else if((isKeyPressed(-1)) && (historyCount < 5))
				{
					keyHistory[historyCount] = keyPressed;
					historyCount++;
					for(int comboIndex = 0; comboIndex < comboPatterns.length; comboIndex++)
					{
						// Only patterns exactly as long as the current sequence are compared, so a
						// pattern matches the moment its last key is entered.
						if(comboPatterns[comboIndex].length == historyCount)
						{
							boolean matched = true;
							for(int k = 0; k < historyCount; k++)
							{
								if(comboPatterns[comboIndex][k] == keyHistory[k])
									continue;
								matched = false;
								break;
							}
							if(matched)
							{
								messageTimer = 30;
								messageText = cheatNames[comboIndex];
								// A second entry of the same pattern clears its bit again;
								// clearing pattern 0 resets every flag at once.
								if((activeFlags & (1 << comboIndex)) != 0)
								{
									activeFlags &= ~(1 << comboIndex);
									if(comboIndex == 0)
										activeFlags = 0;
									messageText = "Close " + messageText;
								}
								else
								{
									activeFlags |= (1 << comboIndex);
									messageText = "Open " + messageText;
								}
								// Bits 0x10 and 0x20 act immediately and are cleared straight
								// away, so they fire once per entry instead of staying on.
								if((activeFlags & 0x10) != 0)
								{
									bossPhase = 0;
									returnToMenu();
									activeFlags &= ~0x10;
								}
								else if((activeFlags & 0x20) != 0)
								{
									hintTimer = 8;
									continueCount = 8;
									activeFlags &= ~0x20;
								}
							}
						}
						// While bit 0 is clear the loop stops after pattern 0, so only that
						// pattern can match until it has been entered.
						if((activeFlags & 0x1) == 0)
							break;
					}
				}
				switch(gameMode)
				{
					// With fadeAlpha 0, key 32768 goes to fadeGreen and key 65536 to fadeRed. The
					// red-9/green-14 pair with hintTimer above 0 also resets progress fields
					// before switching.
					case 19:
						if(fadeAlpha == 0)
						{
							if(isKeyPressed(32768))
	 				  		{
								if((fadeRed == 9) && (fadeGreen == 14) && (hintTimer > 0))
								{
									hintTimer = 0;
									continueCount = 0;
									levelIndex = 0;
									levelSegment = 0;
									levelCursor = 0;
			  						bossAlive = false;
			  					}
								if(fadeGreen == 9)
									stopSound();
			  					// The assignment records the chosen target in fadeBlue as part of
			  					// the same call.
			  					changeGameState(fadeBlue = fadeGreen);
			  				}
							else if(isKeyPressed(65536))
								changeGameState(fadeBlue = fadeRed);
						}
						else if(isKeyPressed(32768))
	 			  		{
							changeGameState(fadeGreen);
							if(fadeGreen == 9)
								gameInProgress = false;
							else if((fadeGreen == 20) && (fadeRed == 3))
								reloadImages();
							else if((fadeGreen == 20) && (fadeRed == 5))
							{
								Sprite.clearCache();
								System.gc();
								Sprite.setCacheMode(180);
								System.gc();
			  				}
			  			}
						else if(isKeyPressed(65536))
							changeGameState(fadeRed);
						break;
					case 20:
						startLevel(previousState);
						break;
					case 21:
						// Resumes from saved loadPoints when they exist; otherwise the level
						// restarts from previousState.
						if(loadPoints != null)
						{
							initLevel(loadPoints);
							gameMode = 2;
						}
						else
							startLevel(previousState);
						break;
					case 2:
						selectedItem = -1;
						// In the text mode (enableMode 1), key 49184, or any key while text is
						// shown, runs all pending tasks and returns to normal play centred on the
						// player.
						if((enableMode == 1) && (isKeyPressed(49184) || ((currentText != null) && (isKeyPressed(-1)))))
						{
							runAllTasks();
							clearKeyStates();
							enableMode = 0;
							setPhase(0);
							centerOnPlayer();
							currentText = null;
							menuLevel = 1;
						}
						else
						{
							// Pausing is allowed only once animPhase has closed back to 0;
							// previousState lets the pause menu resume this mode.
							if(((isKeyPressed(65536)) && (animPhase <= 0)))
	  						{
								previousState = gameMode;
								changeGameState(5);
		  						stopSound();
		  					}
							// Skips advancing text on the frame the pause menu opened.
							if(gameMode != 5)
								advanceText();
		 					// animPhase moves in steps of 5, toward 0 in normal play and into the
		 					// 24 to 29 band in text mode; from 0 it runs 5, 10, 15, 20, 25 and
		 					// stops there.
		 					if(enableMode == 0)
		  					{
		 						if(animPhase > 0)
		  							animPhase -= 5;
		  					}
		 					else if(animPhase < 24)
		  						animPhase += 5;
		 					else if(animPhase > 29)
		  						animPhase -= 5;
		 					switch(cameraMode)
		  					{
		 						case 0:
		 							updateScroll();
		 							clampCamera();
		 							moveCamera(true);
		 							updateBounds();
		 							break;
		 						case 1:
		 							if(cameraTimer > 0)
		 							{
		 								// Each frame covers 1/cameraTimer of the remaining
		 								// distance, so the target is reached exactly as the timer
		 								// runs out. With fix 0, dest 1000 and timer 4, the values
		 								// go 250, 500, 750, 1000.
		 								cameraFixX = ((cameraTimer - 1) * cameraFixX + cameraDestX) / cameraTimer;
		 								cameraFixY = ((cameraTimer - 1) * cameraFixY + cameraDestY) / cameraTimer;
		 								cameraTimer--;
		 							}
		 							cameraOffset[0] = cameraFixX >> 8;
		 							cameraOffset[1] = cameraFixY >> 8;
		 							moveCamera(false);
		 							updateScroll();
		 							updateBounds();
		 							break;
		 						case 4:
		 							// Positions the view so the focus actor sits 156 px from its
		 							// left edge and 94 px from its top, then clamps the view to
		 							// cameraBounds.
		 							cameraOffset[0] = (focusActor.position[0] >> 8) - 176 + 20;
		 							cameraOffset[1] = (focusActor.position[1] >> 8) - 94;
		 							if(cameraOffset[0] < cameraBounds[0])
		 								cameraOffset[0] = cameraBounds[0];
		 							else if(cameraOffset[0] > cameraBounds[2])
		 								cameraOffset[0] = cameraBounds[2];
		 							if(cameraOffset[1] < cameraBounds[1])
		 								cameraOffset[1] = cameraBounds[1];
		 							else if(cameraOffset[1] > cameraBounds[3])
		 								cameraOffset[1] = cameraBounds[3];
		 							updateScroll();
		 							moveCamera(true);
		 							updateBounds();
		 							break;
		 						case 5:
		 							moveCamera(false);
		 							updateScroll();
		 							updateBounds();
		 							break;
		 						case 2:
		 						case 3:
		 						default:
		 							break;
		  					}
		 					// Keeps the 176x188 view inside the map, whose tiles are 16 px; a map
		 					// 20 tiles wide allows x from 0 to 320-176 = 144.
		 					if(cameraPos[0] < 0)
		  						cameraPos[0] = 0;
		 					else if(cameraPos[0] > (mapWidth << 4) - 176)
		  						cameraPos[0] = (mapWidth << 4) - 176;
		 					if(cameraPos[1] < 0)
		  						cameraPos[1] = 0;
		 					else if(cameraPos[1] > (mapHeight << 4) - 188)
		 						cameraPos[1] = (mapHeight << 4) - 188;
		 					if(debugMode)
		  					{
		 						// In debug mode, pressing the cameraY key latches fireLatched;
		 						// from then on the tracked effect is reset each frame instead of
		 						// following the engine.
		 						if(isKeyPressed(cameraY))
		  							fireLatched = true;
		 						if(fireLatched)
		  						{
		 							if((currentTaskSlot != -1) && (Actor.pendingActors[currentTaskSlot] != null))
		  								Actor.pendingActors[currentTaskSlot].reset();
		  						}
		  						else
		  						{
		  							if(currentTaskSlot == -1)
		  							{
		  								// The effect is spawned only once, since currentTaskSlot
		  								// stays set afterwards; it then follows the engine's x and
		  								// its bounds[1] every frame.
		  								int slot = 10 + fireOffset;
		  								currentTaskSlot = Actor.spawnEffect(layerIds, 0, null, slot, 10000);
		  								Actor.pendingActors[currentTaskSlot].addFlag(4096);
		  						    }
		  							else if(Actor.pendingActors[currentTaskSlot] != null)
		 							{
		 								Actor.pendingActors[currentTaskSlot].position[0] = Actor.engine.position[0];
		  								Actor.pendingActors[currentTaskSlot].position[1] = Actor.engine.bounds[1];
		  							}
		 						}
		 					}
		 					if(hasBackdrop)
		 						updateBackdrop();
		 					if((Actor.engine != null) && (Actor.engine.group == 0))
		  					{
		 						// Reads tile flag 0x20 under the engine's position and calls
		 						// resetCursor only on frames where that flag changes.
		 						boolean tileFlagSet = ((getCellAt(Actor.engine.position) & 0x20)) != 0;
		 						if(cameraFollow != tileFlagSet)
		  							resetCursor();
		 						cameraFollow = tileFlagSet;
		  					}
		 					// Actors and alarms update after the camera, so this frame's movement
		 					// is drawn against the camera position just computed.
		 					Actor.updateActors();
		 					Alarm.tickAlarm();
		 					if(hintText2 != null)
		 					{
		 						// The message timer starts at 100 and counts up by one per frame
		 						// until it reaches pickupSlots[4], when the message is dropped and
		 						// the HUD redrawn.
		 						if(pickupSlots[2] < 100)
		 							pickupSlots[2] = 100;
		 						else
		 							pickupSlots[2]++;
		 						if(pickupSlots[2] >= pickupSlots[4])
		 						{
		 							hintText2 = null;
		 							hudDirty = true;
		 							lastChoice = -1;
		 						}
		 					}
		 				}
						break;
					case 1:
						// Loading runs one loadLevel2 step per frame while menuSelection is under
						// 100; the frame it reaches 100 does all remaining setup at once.
						if(menuSelection < 100)
		   					loadLevel2(levelIndex);
						else if(menuSelection >= 100)
		   				{
		   					mapView = null;
		   					// The loaded level switches the loop to a 76 ms minimum frame time.
		   					frameInterval = 76;
		   					freeResource(44);
		   					if(sprites[45] != null)
		   					{
		   						freeResource(45);
		   						overlaySprite = null;
		   					}
		   					freeResource(46);
		   					System.gc();
		   					// The collector runs between the large allocations so the memory freed
		   					// from the released panels can be reused.
		   					decodeTileData();
		   					System.gc();
		   					bufferWidth = 176;
		   					bufferHeight = 188;
		   					// The back buffer is 12 by 13 tiles, or 192 by 208 px, which is 16 px
		   					// wider and 20 px taller than the 176 by 188 view.
		   					regionCellsX = 192;
		   					regionCellsY = 208;
		   					regionTilesX = 12;
		   					regionTilesY = 13;
		   					backBuffer = Image.createImage(regionCellsX, regionCellsY);
		   					backBuffer2 = backBuffer.getGraphics();
		   					resetCursor();
		   					System.gc();
		   					startLevel(2);
		   					System.gc();
		   					Actor.initPathMap(mapWidth, mapHeight, cellFlags);
		   					System.gc();
		   					stopSound();
		   				}
						menuSelection++;
						break;
					case 4:
						// bossPhase first counts to 30, then animPhase rises by 5 past 102, and
						// only then is the level unloaded and the options panel loaded, when
						// sprites[46] is missing.
						if(bossPhase < 30)
		  				{
		 					bossPhase++;
		  				}
		 				else if(animPhase <= 102)
		 					animPhase += 5;
		 				else if(sprites[46] == null)
		  				{
		 					// Before stage 7 the level is simply unloaded; otherwise tasks are
		 					// stopped, the viewport reset and task 30 queued.
		 					if(stageIndex < 7)
		 						unloadLevel(true);
		  					else
		 					{
		  						unloadLevel(false);
		  						stopAllTasks();
		  						setViewport(0, 0);
		  						queueTask(30, 0);
		 					}
		  					loadOptionsPanel();
		  				}
		 				else
		 				{
		 					menuSelection++;
			 				if(deathTimer > 0)
			 					updateBackdrop();
			 				if (isKeyPressed(49184))
			 	 			{
			 	 				// From level 7 on, the first confirm only advances deathTimer and
			 	 				// clears keys; later confirms go on to the next screen.
			 	 				if((levelIndex >= 7) && (deathTimer <= 0))
			 	 				{
			 	 					deathTimer++;
			 	 					clearKeyStates();
			 	 				}
			 	 				else
			 	 				{
			 	 					advanceAnim();
			 	 					if(levelIndex == 0)
				 	 				{
				 	 					confirmPending = true;
				 	 					changeGameState(17);
				 	 				}
			 	 					else
			 	 					{
			 	 						isBossStage = true;
				 	 					// Without input bits, with a save and outside the link
				 	 					// menu, the checkpoint stage first shows state 28 and then
				 	 					// returns to state 6.
				 	 					if((inputBits != 0) || (!hasSave) || (inMenu))
				 	 					{
				 	 						changeGameState(6);
				 	 						clearKeyStates();
				 	 					}
				 	 					else
				 	 					{
				 	 						if(stageIndex == checkpointStages[1])
				 	 						{
												menuTarget = 6;
				 	 							changeGameState(28);
				 	 						}
				 	 						else
				 	 							changeGameState(6);
				 	 					}
			 	 					}
			 	 				}
			 	 			}
			 	 			else if((deathTimer <= 0) && ((isKeyPressed(65536))))
			 	 			{
			 	 				if(levelIndex != 7)
		 	 					{
			 	 					advanceAnim();
									stopSound();
									clearKeyStates();
									changeGameState(9);
		 	 					}
		 	 				}
		 				}
						break;
					case 6:
						// After confirming, menuSelection counts frames from 1 to 14 before
						// loading state 1 starts.
						if(menuSelection >= 14)
						{
							changeGameState(1);
							clearKeyStates();
						}
						else if(menuSelection > 0)
							menuSelection++;
						else if(isKeyPressed(49184))
	 			  			menuSelection = 1;
 			  			else if(isKeyPressed(65536))
			  			{
			 				if(resetLevel)
								changeGameState(7);
							else
								startTransition(9, 6, 21, 0);
			  			}
						break;
					case 7:
						updateLevelMenu();
						break;
					case 30:
						// Finishes any remaining text, then returns to the menu with the opening
						// of state 4 skipped, the same way a resume does.
						if(currentText != null)
	  						advanceText();
						else
						{
	 						clearKeyStates();
	 						exitRequested = true;
	 						bossPhase = 30;
	 						animPhase = 102;
	 						returnToMenu();
						}
						break;
					case 16:
					{
						int idx = 0;
						int keyBits;
						// Each key mask maps to a fixed index; any other single value from 1 to
						// 512 maps to itself, and larger or combined values leave idx at 0.
						switch (keyBits = keyPressed)
						{
							case 4:
							case 1024:
								idx = 21;
								break;
							case 64:
							case 8192:
								idx = 24;
								break;
							case 16:
							case 4096:
								idx = 23;
								break;
							case 32:
							case 16384:
							case 32768:
								idx = 25;
								break;
							case 256:
							case 2048:
								idx = 32;
								break;
							case 65536:
								idx = 26;
								break;
							case 524288:
								idx = 11;
								break;
							default:
								if((keyBits < 1) || (keyBits > 512))
									break;
								idx = 1 + (keyBits - 1);
								break;
						}
						// The state moves on to 9 only when MessageHelper has the flag for that
						// index set.
						boolean levelUnlocked = MessageHelper.hasFlag(idx);
						if(levelUnlocked)
							changeGameState(9);
						break;
					}
					case 24:
						if (isKeyPressed(-1))
						{
							changeGameState(16);
							clearKeyStates();
						}
						break;
					case 17:
						// The list scrolls by creditsSpeed pixels per frame.
						creditsScroll += creditsSpeed;
						// Key 65536 leaves only when no confirmation is pending, and key 32768
						// only when one is; either key ends the frame.
						if(isKeyPressed(65536))
		 				{
		 					if(!confirmPending)
		 					{
		 						creditsLines = null;
		 						confirmPending = false;
		 						changeGameState(9);
		 					}
		 					break;
		 				}
						if(isKeyPressed(32768))
		 				{
		 					if(confirmPending)
		 					{
		 						creditsLines = null;
		 						if(MessageHelper.pending)
		 						{
		 							clearKeyStates();
		 							changeGameState(24);
		 						}
		 						else
		 							changeGameState(9);
		 					}
		 					break;
		 				}
						// Holding 1028 raises the speed to at most 3 and holding 2304 lowers it to
						// at least -6; with neither held the speed eases back to -3.
						if (isKeyHeld(1028))
		 				{
		 					if(creditsSpeed < 3)
		 						creditsSpeed++;
		 				}
						else if (isKeyHeld(2304))
		 				{
		 					if(creditsSpeed > -6)
		 						creditsSpeed--;
		 				}
						else if(creditsSpeed < -3)
		 					creditsSpeed++;
						else if(creditsSpeed > -3)
		 					creditsSpeed--;
						// Lines are 18 px apart. Once the list's end scrolls to 86 or above, it
						// restarts at 148; ten lines at a scroll of -94 give 180 - 94 = 86.
						if((18 * creditsLines.length) + creditsScroll <= 86)
		 					creditsScroll = 148;
						break;
					case 18:
						if(isKeyPressed(8256))
		 				{
		 					exitFlag++;
		 					// The selection wraps in both directions over cellFrames.length
		 					// entries.
		 					if(exitFlag >= cellFrames.length)
		 						exitFlag = 0;
		 				}
 						else if(isKeyPressed(4112))
 						{
 							exitFlag--;
 							if(exitFlag < 0)
 								exitFlag = cellFrames.length - 1;
 						}
 						else if(isKeyPressed(65536))
 						{
 							// When returning to the pause menu, sprites 16, 34 and 40 are released
 							// unless still needed, and images are reloaded.
 							if(menuSelection == 5)
 							{
 								if(!isResourceNeeded(16))
 								{
 									sprites[16].release();
 									sprites[16] = null;
 								}
 								if(!isResourceNeeded(34))
 					   			{
 					   				sprites[34].release();
 					   				sprites[34] = null;
 					   			}
 					   			if (!isResourceNeeded(40))
 					   			{
 					   				sprites[40].release();
 					   				sprites[40] = null;
 					   			}
 					   			System.gc();
 					   			reloadImages();
 							}
 							changeGameState(menuSelection);
 						}
						break;
					case 28:
						// Until inputBits is 1, the panel sprite and cursor state are created on
						// demand before the two-entry menu is handled.
						if(inputBits != 1)
		 				{
		  					if(sprites[43] == null)
							{
		  						if(cursorRows == null)
		  						{
		  							if(sprites[44] == null)
		  								loadIntroPanel();
		  							cursorRows = createState(44);
		  						}
		  						else
		  							advanceState(cursorRows);
							}
							if(isKeyPressed(49184))
							{
								switch (menuSelection)
								{
									case 0:
										String urlValue = null;
										try
										{
											GloftBIAH midlet = GameScreen.gameHost;
											// If the app property is absent, trim throws, the
											// empty catch runs and the link is requested with a
											// null url.
											urlValue = ((MIDlet)midlet).getAppProperty("URL-IGE").trim();
										}
										catch(Exception e) {}
										inMenu = false;
										inputBits = 1;
										// inputBits is set before syncSettings(true), so the
										// change is included when the settings are written.
										syncSettings(true);
										LinkRequest.url = urlValue;
										LinkRequest.requestPending = true;
										break;
									case 1:
										inMenu = true;
										changeGameState(29);
										break;
									default:
										break;
								}
							}
							else if((isKeyPressed(1028)) || (isKeyPressed(2304)))
								menuSelection = 1 - menuSelection;
							System.gc();
						}
						break;
					case 29:
						if(isKeyPressed(49184))
						{
							changeGameState(menuTarget);
							clearKeyStates();
						}
						System.gc();
						break;
					case 5:
						hudDirty = true;
						if(isKeyPressed(2304))
							menuSelection++;
						else if(isKeyPressed(1028))
							menuSelection--;
						// The cursor wraps at both ends of menuEntries.
						if(menuSelection < 0)
							menuSelection = menuEntries.length - 1;
						else if(menuSelection >= menuEntries.length)
							menuSelection = 0;
						// Entry 2 also accepts the keys in mask 12368, so the sound option toggles
						// with more keys than the others.
						if(isKeyPressed(49184) || ((menuSelection == 2) && (isKeyPressed(12368))))
						{
							// inputDelay of 1 is counted down at the start of the next frame.
							inputDelay = 1;
							clearKeyStates();
							switch(menuSelection)
							{
								case 0:
									gameMode = previousState;
									menuSelection = 0;
									break;
								case 1:
									startTransition(20, 5, 20, fontIndex);
									break;
								case 2:
									// Both sound flags are flipped together; music index 14 starts
									// only when flag 1 is now set.
									soundFlags[1] = !soundFlags[1];
				  					soundFlags[0] = !soundFlags[0];
									if(soundFlags[1])
									{
										playSound(14, 1, true, 1);
									}
									else
									{
										stopSound();
									}
									break;
								case 3:
									changeGameState(18);
									break;
								case 4:
						  			startTransition(9, 5, 21, fontIndex);
									break;
								case 5:
									startTransition(-1, 5, 22, fontIndex);
									break;
							}
							// Plays sound 14 again with the last argument 0 after every confirmed
							// entry.
							playSound(14, 1, true, 0);
						}
						break;
					case 10:
						if(isKeyPressed(-1))
						{
							changeGameState(9);
							clearKeyStates();
						}
						break;
					case 3:
						if(isKeyPressed(2304))
							menuSelection++;
		            	else if(isKeyPressed(1028))
		            		menuSelection--;
		            	// Wraps the three entries: -1 becomes 2 and 3 becomes 0.
		            	menuSelection = (menuSelection + 3) % 3;
		            	if(isKeyPressed(49184))
		            	{
			            	switch(menuSelection)
			            	{
								case 0:
									reloadImages();
									if(loadPoints == null)
										startLevel(previousState);
									else
									{
										initLevel(loadPoints);
										changeGameState(2);
									}
									break;
								case 1:
									startTransition(20, 3, 20, fontIndex);
									break;
								case 2:
									startTransition(9, 3, 21, fontIndex);
									break;
			            	}
		            		clearKeyStates();
		            	}
						break;
					case 23:
						if(isKeyPressed(65536))
							changeGameState(9);
						if(isKeyPressed(4112))
		 				{
		 					pageIndex--;
		 					// Four help pages, wrapping in both directions; hudDirty forces a
		 					// redraw.
		 					if(pageIndex < 0)
		 						pageIndex = 3;
		 					hudDirty = true;
		 				}
						if(isKeyPressed(8256))
		 				{
		 					pageIndex++;
		 					if(pageIndex >= 4)
		 						pageIndex = 0;
		 					hudDirty = true;
		 				}
						break;
					case 31:
		 				// After the last loading step has set bossActive, the next frame switches
		 				// to nextState.
		 				if(bossActive)
		 				{
		 					changeGameState(nextState);
		 					break;
		 				}
						if(!bossActive)
		 				{
							// A selection of -1 performs every step in one frame; otherwise one
							// step runs per frame in the order 0 to 5, since menuSelection
							// increments after each.
							if(menuSelection == -1)
							{
		 						unloadLevel(true);
								Sprite.setCacheMode(150);
								loadIntroPanel();
								loadSelectPanel();
								loadOptionsPanel();
								initSpritePanel();
								cursorRows = createState(44);
								bossActive = true;
							}
							else
							{
				   				switch(menuSelection)
			    				{
			    					case 0:
			    						unloadLevel(true);
			    						break;
			    					case 1:
										Sprite.setCacheMode(150);
			    						loadIntroPanel();
			    						break;
			    					case 2:
			    						loadSelectPanel();
			    						break;
			    					case 3:
			    						loadOptionsPanel();
			    						break;
			    					case 4:
			    						initSpritePanel();
			    						break;
			    					case 5:
			    						cursorRows = createState(44);
			    						bossActive = true;
			    						break;
			    				}
							}
		 				}
						menuSelection++;
						break;
					case 9:
						updateMainMenu();
						break;
					case 0:
						// Swallows one frame after an interrupted step so the step restarts
						// cleanly.
						if(pauseFlag)
							pauseFlag = false;
						else
						{
			       			switch(menuSelection)
			       			{
								case 0:
									animateFrame(3000);
									break;
								case 1:
									animateFrame(3000);
 									break;
								case 2:
									animateFrame(3000);
									break;
								case 3:
									animateFrame(3000);
									break;
								// The last entry releases the current screen before loading the
								// next one, then stages the load through state 31 with state 13 as
								// the destination.
								case 5:
									mapLoaded = false;
									currentScreen.release();
									currentScreen = null;
									System.gc();
									loadScreen(menuSelection);
									nextState = 13;
									changeGameState(31);
									break;
								case 4:
			    					animateFrame(1500);
			    					break;
			    				default:
			    					break;
			    			}
						}
						break;
					case 15:
						updateOptionsMenu();
						break;
					case 14:
						// The list has ammoCount + 1 entries, and the cursor wraps within that
						// count.
						int count = ammoCount + 2 - 1;
						if(isKeyPressed(65536))
			    			changeGameState(9);
						else if(isKeyPressed(49184))
			    		{
			    			difficulty = menuSelection;
			    			stageIndex = 0;
				   			// A new game always starts at the first entry of levelSequence.
				   			levelIndex = levelSequence[stageIndex];
				   			isBossStage = true;
				   			// With inputBits at 1, it is advanced to 2 and saved, and state 29 is
				   			// shown before the level menu (7).
				   			if(inputBits == 1)
			    			{
				   				inputBits++;
				   				syncSettings(true);
			    		   		menuTarget = 7;
				   				changeGameState(29);
			    			}
			    			else
			    				changeGameState(7);
				   			clearKeyStates();
			    		}
						else if(isKeyPressed(1028))
			    		{
			    			menuSelection--;
							if (menuSelection < 0)
			    				menuSelection = count - 1;
			    		}
			    		else if((isKeyPressed(2304)) && (++menuSelection >= count))
			    			menuSelection = 0;
						advanceState(cursorRows);
					case 27:
						if(isKeyPressed(49184))
							changeGameState(15);
						break;
		    		case 13:
		    			// Key 32768 turns sound on and key 65536 turns it off; either stores the
		    			// choice and moves to state 10.
		    			if(isKeyPressed(32768))
		    			{
		    				setSoundOption(true);
		    				changeGameState(10);
		    			}
		    			else if(isKeyPressed(65536))
		    			{
		    				setSoundOption(false);
		    				changeGameState(10);
		    			}
		 				break;
				}
				// Runs the collector every 50 frames.
				if(frameCounter3 % 50 == 0)
					System.gc();
				repaint();
				// wait until the frame interval has elapsed
				do
		  		{
					try
					{
						Thread.sleep(1L);
					}
					catch(Exception e) {}
		  		}
				while(frameEndTime + frameInterval > System.currentTimeMillis());
				long now;
				// Real frame time includes the update and the wait; with frameInterval 76 it is at
				// least 76 ms. clockTime accumulates these values, and a pass that ends in the
				// same millisecond adds nothing.
				if((now = System.currentTimeMillis()) != frameEndTime)
				{
		  			frameTimeMs = (int)(now - frameEndTime);
		  			clockTime += frameTimeMs;
		  			frameEndTime = now;
		  		}
	   		}
			catch(Exception e)
	 		{
	   			// A failing frame is logged and the loop carries on, so a single exception does
	   			// not end the game.
	   			e.printStackTrace();
	   			System.gc();
	   		}
	 	}
		// Reached only after gameMode is set to -1.
		GloftBIAH.app.destroyApp(true);
	}
}
