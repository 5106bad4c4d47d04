/*
 * Drives the game's menu screens, level loading and in-play frame, all through shared static
 * fields in GameState and Actor. Each update method reads held keys and either moves
 * GameState.subState or switches screens through changeState. Each draw method paints the matching
 * screen into GameState.graphics over a 176x220 area. updateLoading is called once per step and
 * walks subState through tileset, script, map-layer and sprite loading, then builds the back
 * buffer and search arrays and calls enterGameState, which spawns actors through initLevelData;
 * releaseLevel undoes that loading. The tile queries at the end read levelData, one flag byte per
 * map cell, with positions in pixels or in fixed-point units of 4096 per 16-pixel tile.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameScreens {
	
	// splash screen
	
	static void drawMenuBackdrop() {
		// Clears the whole screen to black; the title picture and bottom caption appear only after
		// loadTitlePicture has filled titleSprite, so before that the backdrop is plain black.
		GameState.graphics. setClip(0, 0, 176, 220);
		GameState.graphics.setColor(0);
		GameState.graphics.fillRect(0, 0, 176, 220);
		
		// Frame 0 is drawn under palette 0 and frame 1 under palette 1 at the same anchor, so
		// frame 1 is layered over frame 0.
		if (GameState.titleSprite != null) {
			GameState.titleSprite.setPalette(0);
			GameState.titleSprite.drawFrame(GameState.graphics, 0, 0, 100, 0, 0, 20);
			GameState.titleSprite.setPalette(1);
			GameState.titleSprite.drawFrame(GameState.graphics, 1, 0, 100, 0, 0, 20);
			
			GameState.graphics.setColor(0);
			// A 14-pixel black strip from y 206 to the bottom covers the picture, and the caption
			// is drawn 3 pixels into it at y 209.
			GameState.graphics.fillRect(0, 220-14, 176, 14);
			GameState.textFont.setPalette(0);
			GameState.textFont.drawString(GameState.graphics, "\u00a92008 Northwind Studio", 176/2, 220-14+3, 17);
		}
	}
	
	// main menu main screen
	
	public static void loadCursorSprite() {
		// Each of these loaders clears currentMapId to -1, loads its sprite slot only when the
		// slot is empty so repeated calls reuse the loaded sprite, then closes the open resource
		// and collects garbage.
		GameState.currentMapId = -1;
		if (GameState.sprites[44] == null) {
			FixedMath.loadSprite(44);
		}
		FixedMath.closeResource();
		
		GameState.collectGarbage();
	}
	
	// options menu
	
	public static void loadMenuFont() {
		GameState.currentMapId = -1;
		if (GameState.sprites[45] == null) {
			FixedMath.loadSprite(45);
		}
		// titleFont is taken from slot 45 only when it is unset, so a font already assigned is
		// kept; releaseLevel and updateLoading clear it again when slot 45 is released.
		if (GameState.titleFont == null) {
			GameState.titleFont = GameState.sprites[45];
		}
		FixedMath.closeResource();
		
		GameState.collectGarbage();
	}
	
	// help screen
	
	public static void loadMenuIcons() {
		GameState.currentMapId = -1;
		if (GameState.sprites[46] == null)
			FixedMath.loadSprite(46);
		FixedMath.closeResource();
		
		GameState.collectGarbage();
	}
	
	
	// other screens
	
	static void drawMainMenu() {
		// Rows are 14 pixels apart from baseY 94. While unlockedLevels is below 2, item 0 is not
		// drawn, the list starts at item 1 and baseY moves down 7 pixels; with unlockedLevels 1
		// the first visible row is item 1 at y 101.
		drawMenuBackdrop();
		
		int baseY = 94;
		int firstIdx = 0;
		if (GameState.unlockedLevels < 2) {
			firstIdx = 1;
			baseY += 7;
		}
		for (int idx = firstIdx; idx < 7; ++idx) {
			if (GameState.subState == idx) {
				GameState.titleFont.setPalette(0);
				// The cursor animation sits at x 10, 7 pixels below the top of the selected row.
				FixedMath.drawAnim(GameState.menuCursor, GameState.graphics, 10, baseY + (idx-firstIdx)*14 + 7, 6);
			}
			else {
				GameState.titleFont.setPalette(1);
			}
			GameState.textWidth = GameState.titleFont.measureWidth(GameState.textTable[GameState.hotKeys[idx]]);
			// The usable width is 132 pixels, 22 on each side of the 176-pixel screen. Wider text
			// is drawn with its clip limited to x 22 to 154 and shifted by the scroll offset, then
			// the full clip is restored.
			if (GameState.textWidth > 176-22-22) {
				// text too wide: scroll it back and forth inside the clip
				GameState.scrollOffsets[0] += GameState.scrollStep;
				// scrollOffsets[0] and scrollStep are shared by every wide row, so each wide row
				// advances them once per frame. Example: textWidth 150 overflows by 18, so the
				// offset grows by scrollStep until its size reaches 18 and then the step changes
				// sign.
				if (Math.abs(GameState.scrollOffsets[0]) >= GameState.textWidth - (176-22-22)) {
					GameState.scrollStep = -GameState.scrollStep;
				}
				GameState.graphics.setClip(22, 0, 176-22-22, 220);
				GameState.titleFont.drawString(GameState.graphics, GameState.textTable[GameState.hotKeys[idx]], 176/2 + GameState.scrollOffsets[0], baseY + (idx-firstIdx)*14, 17);
				GameState.graphics.setClip(0, 0, 176, 220);
			}
			else {
				GameState.titleFont.drawString(GameState.graphics, GameState.textTable[GameState.hotKeys[idx]], 176/2, baseY + (idx-firstIdx)*14, 17);
			}
		}
		// Soft keys are drawn last so they sit over the menu rows.
		FixedMath.drawSoftKeys(1, -1);
	}
	
	/**
	 * Runs only while titleSprite is null, so the picture is read from the first resource of /sp
	 * once and reused by drawMenuBackdrop until resetGameState clears titleSprite.
	 */
	public static void loadTitlePicture() {
		if (GameState.titleSprite == null) {
			GameState.titleSprite = new Sprite();
			FixedMath.openResource("/sp", false);
			GameState.titleSprite.load(FixedMath.readResource(0, true));
			GameState.collectGarbage();
			
			// Two image sets are built from the loaded data, matching the two palettes that
			// drawMenuBackdrop selects before each frame.
			GameState.titleSprite.buildImages(0, 0, -1, -1);
			GameState.titleSprite.buildImages(1, 4, 18, -1);
			GameState.titleSprite.release();
			
			FixedMath.closeResource();
		}
	}
	
	/**
	 * Releases sprite 43, drops titleSprite and menuCursor, and clears loadingDone, so the next
	 * changeState to 6, 7, 9 or 10 is routed to state 31 first.
	 */
	private static void resetGameState() {
		GameState.releaseSprite(43);
		GameState.titleSprite = null;
		GameState.menuCursor = null;
		GameState.loadingDone = false;
		GameState.collectGarbage();
	}

	
	// game update
	
	static void updateMenuInput() {
		// Menu music starts once; menuMusicStarted is cleared again by changeState(10) and
		// releaseLevel.
		if (!GameState.menuMusicStarted) {
			GameState.playSound(0, true, 0);
			GameState.menuMusicStarted = true;
		}
		
		if (GameState.isKeyHeld(2304)) {
			// The cursor wraps over items 0 to 6. Item 0 is skipped while unlockedLevels is below
			// 2.
			if (++GameState.subState >= 7) {
				if (GameState.unlockedLevels < 2) {
					GameState.subState = 1;
				}
				else {
					GameState.subState = 0;
				}
			}
		}
		else if (GameState.isKeyHeld(1028)) {
			// Moving up wraps to item 6 when the cursor goes below 0, or below 1 while item 0 is
			// hidden. Example: with unlockedLevels 1, subState 1 becomes 0, which is below 1, so
			// it jumps to 6.
			if (--GameState.subState < 0 || (GameState.unlockedLevels < 2 && GameState.subState < 1)) {
				GameState.subState = 6;
			}
		}
		
		// The confirm key plays sound 14, then the action depends on which of the seven items is
		// under the cursor.
		if (GameState.isKeyHeld(49184)) {
			GameState.playSound(14, true, 0);
			switch (GameState.subState) {
				case 0:
					GameState.progressChanged = false;
					// Once clearedLevels reaches chapterStarts[1], state 28 is shown when
					// unlockLevel is 0, promoAvailable is set and urlCheckFlag is clear. With
					// unlockLevel 1 it is raised to 2 and saved before state 29, so that branch
					// runs once. Both record 7 as promoReturnState; in every other case state 7 is
					// entered directly.
					if ((GameState.clearedLevels >= GameState.chapterStarts[1])) {
						if ((GameState.unlockLevel == 0) && (GameState.promoAvailable) && (!GameState.urlCheckFlag)) {
							GameState.promoReturnState = 7;
							changeState(28);
						}
						else if (GameState.unlockLevel == 1) {
							++GameState.unlockLevel;
							GameState.saveGame(true);
							GameState.promoReturnState = 7;
							changeState(29);
						}
						else {
							changeState(7);
						}
					}
					else {
						changeState(7);
					}
					
					// chapterIndex and levelCursor are set after changeState, which leaves them
					// untouched for states 7, 28, 29 and 31.
					GameState.chapterIndex = 0;
					// The last chapterStarts entry is the end of the final group, so it is never
					// chosen. With chapterStarts {0,4,8} and clearedLevels 5 this selects group 1.
					for (int idx = 1; idx < GameState.chapterStarts.length-1; ++idx) {
						if (GameState.chapterStarts[idx] <= GameState.clearedLevels) {
							GameState.chapterIndex = idx;
						}
					}
					
					// The cursor starts on the first uncleared entry, capped at 7; clearedLevels 9
					// gives 7.
					GameState.levelCursor = GameState.clearedLevels;
					if (GameState.levelCursor >= 8) {
						GameState.levelCursor = 7;
					}
					GameState.clearKeys();
					break;
				
				case 1:
					// When more than one entry is unlocked, a confirm screen asks first, with 14
					// as the yes state and 9 as the no state. Otherwise state 14 is entered
					// directly and resets the progress counters.
					GameState.subState = 1;
					if (GameState.unlockedLevels > 1) {
						openConfirm(14, 9, 23, 0);
					}
					else {
						changeState(14);
					}
					GameState.clearKeys();
					break;
				
				case 2:
					changeState(23);
					break;
				
				case 3:
					GameState.subState = 0;
					changeState(15);
					break;
				
				case 4:
					changeState(18);
					break;
				
				case 5:
					changeState(17);
					break;
				
				case 6:
					// Item 6 opens confirm screen 19 with -1 as the yes state and 9 as the no
					// state.
					openConfirm(-1, 9, 22, 0);
					break;
			}
		}
		else {
			// The cursor animation advances only on frames where the confirm key is not held.
			FixedMath.advanceAnim(GameState.menuCursor);
		}
	}

	static void updateSelectionInput() {
		if (GameState.isKeyHeld(8256)) {
			GameState.redrawNeeded = true;
			++GameState.chapterIndex;
			// There are chapterStarts.length - 1 groups, because the last entry only marks where
			// the final group ends.
			if (GameState.chapterIndex >= GameState.chapterStarts.length - 1) {
				GameState.chapterIndex = 0;
			}
			// Group g covers indices chapterStarts[g] up to chapterStarts[g+1]-1. Moving forward
			// wraps to group 0, and falls back to 0 when the new group starts beyond the unlocked
			// items.
			GameState.levelCursor = GameState.chapterStarts[GameState.chapterIndex];
			if (GameState.levelCursor >= GameState.unlockedLevels) {
				GameState.chapterIndex = 0;
				GameState.levelCursor = 0;
			}
		}
		else if (GameState.isKeyHeld(4112)) {
			GameState.redrawNeeded = true;
			--GameState.chapterIndex;
			if (GameState.chapterIndex < 0) {
				// Going back from group 0 wraps to the last group, length - 2.
				GameState.chapterIndex = GameState.chapterStarts.length - 2;
			}
			// This walks back until a group starts inside the unlocked items, which requires
			// chapterStarts[0] < unlockedLevels.
			while ((GameState.levelCursor = GameState.chapterStarts[GameState.chapterIndex]) >= GameState.unlockedLevels) {
				--GameState.chapterIndex;
			}
		}
		
		// Moving down past the group end, or past the unlocked entries, wraps to the group's first
		// entry. Example: chapterStarts {0,4,8}, group 1 and unlockedLevels 6: cursor 5 becomes 6,
		// which is not below 6, so it returns to 4.
		if (GameState.isKeyHeld(2304)) {
			GameState.redrawNeeded = true;
			++GameState.levelCursor;
			if ((GameState.levelCursor >= GameState.unlockedLevels) || (GameState.levelCursor >= GameState.chapterStarts[GameState.chapterIndex+1])) {
				GameState.levelCursor = GameState.chapterStarts[GameState.chapterIndex];
			}
		}
		else if (GameState.isKeyHeld(1028)) {
			GameState.redrawNeeded = true;
			--GameState.levelCursor;
			// Moving up from the group's first entry jumps to its last entry, then steps back to
			// the last unlocked one. Example: group 1 of {0,4,8} with unlockedLevels 6: cursor 4
			// becomes 3, jumps to 7, then walks down to 5.
			if (GameState.levelCursor < GameState.chapterStarts[GameState.chapterIndex]) {
				GameState.levelCursor = GameState.chapterStarts[GameState.chapterIndex+1] - 1;
				while (GameState.levelCursor >= GameState.unlockedLevels) {
					--GameState.levelCursor;
				}
			}
		}
		
		
		// The confirm key sets stage to the highlighted entry and maps it through levelIndices to
		// the level to load. State 6 goes through loading state 31 while loadingDone is false; the
		// back key returns to state 9.
		if (GameState.isKeyHeld(49184)) {
			GameState.playNow(14);
			GameState.stage = GameState.levelCursor;
			GameState.level = GameState.levelIndices[GameState.stage];
			changeState(6);
			GameState.clearKeys();
		}
		else if (GameState.isKeyHeld(65536)) {
			changeState(9);
			GameState.clearKeys();
		}
		FixedMath.advanceAnim(GameState.menuCursor);
	}
	
	
	// draw
	
	public static void drawLevelList(boolean render) {
		// On partial redraws the clip covers only the list band (y listTop, height listBottom), so
		// the black fill below clears just the rows. A full redraw clears the whole screen and
		// repaints the background and heading.
		if (!GameState.redrawNeeded) {
			// update clip region
			GameState.graphics.setClip(0, GameState.listTop, 176, GameState.listBottom);
		}
		else {
			GameState.graphics.setClip(0, 0, 176, 220);
		}
		
		GameState.graphics.setColor(0);
		GameState.graphics.fillRect(0, 0, 176, 220);
		GameState.graphics.setClip(0, 0, 176, 220);
		
		if (GameState.redrawNeeded) {
			// Sprite 43 is loaded lazily on the first full redraw; the inner null check repeats
			// the outer one.
			if (GameState.sprites[43] == null) {
				GameState.currentMapId = -1;
				if (GameState.sprites[43] == null) {
					FixedMath.loadSprite(43);
				}
				
				FixedMath.closeResource();
				GameState.collectGarbage();
			}
			
			// Frame 6 of sprite 43 is drawn centred, and the heading textTable[51 + chapterIndex]
			// sits at y listRowHeight.
			GameState.sprites[43].drawFrame(GameState.graphics, 6, 176/2, 220/2, 0, 0, 0);
			GameState.titleFont.setPalette(1);
			GameState.titleFont.drawString(GameState.graphics, GameState.textTable[51 + GameState.chapterIndex], 176/2, GameState.listRowHeight, 3);
		}
		GameState.clearMenuArea();
		
		// Frames 49 and 50 of sprite 46 are drawn at x 20 and 156 on the heading row only when
		// more than the first group is unlocked.
		if (GameState.unlockedLevels > GameState.chapterStarts[1]) {
			TaskScheduler.drawSprite(46, GameState.graphics, 49, 20, GameState.listRowHeight, 3);
			TaskScheduler.drawSprite(46, GameState.graphics, 50, 176-20, GameState.listRowHeight, 3);
		}
		
		TaskScheduler.drawSprite(43, GameState.graphics, GameState.chapterIndex, 176/2, 220/2, 0);
		// Rows start at y 132 and are spaced by the font height plus 10.
		int rowY = 220-88;
		
		int rowHeight = GameState.titleFont.measureHeight("") + 10;
		
		int idx;
		// Rows run from the group start to the group end, also capped at the group start plus
		// unlockedLevels. Example: chapterStarts {0,4,8}, group 1, unlockedLevels 6: rows 4 to 7
		// are drawn, and rows 6 and 7 lie past unlockedLevels.
		for (idx = GameState.chapterStarts[GameState.chapterIndex]; idx < GameState.chapterStarts[GameState.chapterIndex+1] && idx < GameState.chapterStarts[GameState.chapterIndex] + GameState.unlockedLevels; ++idx) {
			if (idx == GameState.levelCursor) {
				GameState.titleFont.setPalette(0);
				
				// Cleared entries get a marker at x 164: frame 47 of sprite 46 on the selected
				// row, frame 46 on the others.
				if (idx < GameState.clearedLevels) {
					TaskScheduler.drawSprite(46, GameState.graphics, 47, 176-12, rowY, 0);
				}
				TaskScheduler.drawSprite(44, GameState.graphics, 0, 8, rowY, 6);
				
				// The selected row is underlined 6 pixels below its y in the listSelection colour.
				GameState.graphics.setColor(GameState.listSelection);
				GameState.graphics.drawLine(0, rowY+6, 176, rowY+6);
			}
			else {
				// Locked entries and entries past unlockedLevels use palette 2.
				if (!GameState.progressChanged && idx < GameState.unlockedLevels) {
					// While progressChanged is true, every unselected row uses palette 2, not only
					// those past unlockedLevels.
					GameState.titleFont.setPalette(1);
				}
				else {
					GameState.titleFont.setPalette(2);
				}
				
				if (idx < GameState.clearedLevels) {
					TaskScheduler.drawSprite(46, GameState.graphics, 46, 176-12, rowY, 0);
				}
			}
			
			GameState.titleFont.drawString(GameState.graphics, GameState.textTable[54 + idx], 20, rowY, 6);
			rowY += rowHeight;
		}
		
		FixedMath.drawSoftKeys(1, 2);
		// Clearing redrawNeeded makes the next call clear and repaint only the list band.
		GameState.redrawNeeded = false;
	}
	
	// options menu
	
	static void updateOptionsInput() {
		// Rows are 0 sound, 1 difficulty, 2 and 3 actions. Row 3 can be reached only while
		// urlCheckFlag is set.
		FixedMath.advanceAnim(GameState.menuCursor);
		
		if (GameState.isKeyHeld(49184)) {
			switch (GameState.subState) {
				case 2:
					// Row 2 opens a confirm screen with state 27 (resetProgress) as yes and 15 as
					// no; row 3 enters state 28 and records 15 as its return state.
					openConfirm(27, 15, 23, 0);
					break;
				
				case 3:
					GameState.promoReturnState = 15;
					changeState(28);
					break;
			}
		}
		else if (GameState.isKeyHeld(65536)) {
			changeState(9);
		}
		else if (GameState.isKeyHeld(4112) || GameState.isKeyHeld(8256)) {
			switch (GameState.subState) {
				case 0:
					// Both soundEnabled flags are flipped together, so they stay in step only if
					// they started equal; index 1 decides whether music restarts or all sounds
					// stop.
					GameState.soundEnabled[1] = !GameState.soundEnabled[1];
					GameState.soundEnabled[0] = !GameState.soundEnabled[0];
					if (GameState.soundEnabled[1]) {
						// This blocks the calling thread, restarting track 0 every 50 ms until
						// isReady reports true, for at most three tries.
						for (int i = 0; i < 3 && !GameState.isSoundPlaying(); i++) {
							GameState.playSound(0, true, 0);
							
							try {
								Thread.sleep(50);
							} catch (Exception e) {
							}
						}
					}
					else {
						GameState.stopAllSounds();
					}
					break;
				
				case 1:
					if (GameState.isKeyHeld(8256)) {
						// selectedLevel takes maxLevels+1 values: with maxLevels 3 it cycles 0,
						// 1, 2, 3.
						if (++GameState.selectedLevel > GameState.maxLevels) {
							GameState.selectedLevel = 0;
						}
					}
					else {
						if (--GameState.selectedLevel < 0) {
							GameState.selectedLevel = GameState.maxLevels;
						}
					}
					break;
			}
		}
		else if (GameState.isKeyHeld(1028)) {
			// Moving up wraps from 0 to 3, and when urlCheckFlag is clear row 3 is skipped,
			// landing on 2.
			if (--GameState.subState < 0) {
				GameState.subState = 3;
			}
			if (!GameState.urlCheckFlag && (GameState.subState == 3)) {
				--GameState.subState;
			}
		}
		else if (GameState.isKeyHeld(2304)) {
			// Moving down wraps past 3 to 0, and when urlCheckFlag is clear row 3 also becomes 0.
			if (++GameState.subState >= 4) {
				GameState.subState = 0;
			}
			if (!GameState.urlCheckFlag && (GameState.subState == 3)) {
				GameState.subState = 0;
			}
		}
	}
	
	static void drawOptionsScreen() {
		drawMenuBackdrop();
		GameState.graphics.setClip(0, 0, 176, 220);
		
		String leftText = null;
		String rightText = null;
		// Rows sit 14 pixels apart from y 120; row 3 is drawn only while urlCheckFlag is set.
		for (int row = 0; row < 4; ++row) {
			switch (row) {
				case 0:
					leftText = GameState.textTable[32];
					if (GameState.soundEnabled[1]) {
						rightText = GameState.textTable[34];
					}
					else {
						rightText = GameState.textTable[35];
					}
					break;
				case 1:
					leftText = GameState.textTable[33];
					rightText = GameState.textTable[28 + GameState.selectedLevel];
					break;
				case 2:
					leftText = null;
					rightText = GameState.textTable[18];
					break;
				case 3:
					leftText = null;
					rightText = GameState.textTable[124];
					break;
			}
			
			if (GameState.urlCheckFlag || (row != 3)) {
				int savedCursor = GameState.subState;
				int origRow = row;
				if (!GameState.urlCheckFlag && (row > 3)) {
					--row;
					--GameState.subState;
				}
				
				if (GameState.subState == row) {
					// On the selected row, frames 50 and 49 of sprite 46 flank the value centred
					// at x 118. Example: value width 40 gives half 25, so they sit at x 93 and
					// 143, 4 pixels below the row top.
					int half = (GameState.titleFont.measureWidth(rightText)/2) + 5;
					
					if (leftText != null) {
						TaskScheduler.drawFrame(GameState.sprites[46], GameState.graphics, 50, 176/2+30 - half, 120 + row*14 + 7-3, 0);
						TaskScheduler.drawFrame(GameState.sprites[46], GameState.graphics, 49, 176/2+30 + half, 120 + row*14 + 7-3, 0);
					}
					GameState.titleFont.setPalette(0);
					FixedMath.drawAnim(GameState.menuCursor, GameState.graphics, 176/2-80, 120 + row*14 + 7, 6);
				}
				else {
					if (origRow == 3) {
						// Unselected row 3 uses palette 3, other unselected rows palette 1.
						GameState.titleFont.setPalette(3);
					}
					else {
						GameState.titleFont.setPalette(1);
					}
				}
				
				// Rows with a label show it at x 18 and the value at x 118; rows without one
				// centre the value at x 88.
				if (leftText != null) {
					GameState.titleFont.drawString(GameState.graphics, leftText, 176/2-70, 120 + row*14, 20);
					GameState.titleFont.drawString(GameState.graphics, rightText, 176/2+30, 120 + row*14, 17);
				}
				else {
					GameState.titleFont.drawString(GameState.graphics, rightText, 176/2, 120 + row*14, 17);
				}
				
				GameState.subState = savedCursor;
				row = origRow;
			}
		}
		
		// The left soft key is shown only on rows 2 and 3, the rows that react to the confirm key.
		if ((GameState.subState == 2) || (GameState.subState == 3)) {
			FixedMath.drawSoftKeys(1, 2);
		}
		else {
			FixedMath.drawSoftKeys(-1, 2);
		}
	}
	
	static void drawDifficultyMenu() {
		drawMenuBackdrop();
		
		// Rows start at y 130, 14 pixels apart, with labels textTable[28 + row] at x 60 and the
		// heading textTable[27] at (88, 110).
		GameState.titleFont.setPalette(1);
		GameState.titleFont.drawString(GameState.graphics, GameState.textTable[27], 88, 110, 3);
		for (int row = 0; row < 4; ++row) {
			if (GameState.subState == row) {
				GameState.titleFont.setPalette(0);
				FixedMath.drawAnim(GameState.menuCursor, GameState.graphics, 40, 130 + row*14 + 7, 6);
			}
			else if (row >= GameState.maxLevels+1) {
				continue;
			}
			else {
				GameState.titleFont.setPalette(1);
			}
			GameState.titleFont.drawString(GameState.graphics, GameState.textTable[28 + row], 60, 130 + row*14, 20);
		}
		
		GameState.textFont.setPalette(0);
		GameState.drawScrollText(GameState.textFont, GameState.textTable[119]);
		
		FixedMath.drawSoftKeys(1, 2);
	}
	
	static void drawCredits() {
		drawMenuBackdrop();
		int lineY = 5;
		// In story mode the clip is the top 195 pixels and lines show from y 5; otherwise the
		// window is y 92 to 191 and lines show from y 80.
		if (GameState.storyMode) {
			GameState.graphics.setClip(0, 0, 176, 195);
		}
		else {
			GameState.graphics.setClip(0, 92, 176, 100);
			lineY = 80;
		}
		
		// Line y starts at scrollY + 18 and steps 18 per line; lines above lineY are skipped and
		// drawing stops once y passes 210. changeState(17) sets scrollY to 164 with scrollSpeed
		// -3.
		int y = GameState.scrollY;
		for (int idx = 0; idx < GameState.creditsLines.length; ++idx) {
			if ((y += 18) >= lineY) {
				if (y > 210) {
					break;
				}
				GameState.textFont.drawTextBlock(GameState.graphics, GameState.creditsLines[idx], 88, y, 17);
			}
		}
		
		if (GameState.storyMode) {
			FixedMath.drawSoftKeys(9, -1);
		}
		else {
			FixedMath.drawSoftKeys(-1, 2);
		}
	}
	
	static void drawHighScores() {
		drawMenuBackdrop();
		
		int rowY = 65;
		GameState.textFont.setPalette(1);
		// The rows below step down from y 65 through 83 and 89 to 95, where the first score row is
		// drawn.
		GameState.textFont.drawString(GameState.graphics, GameState.textTable[96], 176/2, 65, 17);
		
		rowY += 18;
		// The arrows around the page title alternate between two and one spaces of padding,
		// switching every 2 frames of frameCounter.
		if ((GameState.frameCounter % 4) < 2) {
			// The page title is textTable[28 + pageSelection], the same strings the difficulty
			// rows use.
			GameState.textFont.drawString(GameState.graphics, "<  " + GameState.textTable[0x1C + GameState.pageSelection] + "  >", 176/2, 83, 3);
		}
		else {
			GameState.textFont.drawString(GameState.graphics, "< " + GameState.textTable[0x1C + GameState.pageSelection] + " >", 176/2, 83, 3);
		}
		
		rowY += 6;
		GameState.graphics.setColor(0xE2C684);
		GameState.graphics.drawLine(0, 89, 176, 89);
		
		
		rowY += 6;
		GameState.textFont.setPalette(1);
		int rank, offs, score, total = 0;
		// Page p shows savedStats entries 8p to 8p+7; with pageSelection 1 that is entries 8 to
		// 15. Only positive scores are shown and added to total, others show as blanks.
		for (int idx = 0; idx < 8; ++idx) {
			rank = idx + 1;
			GameState.textFont.drawString(GameState.graphics, Integer.toString(rank), 15, rowY, 20);
			GameState.textFont.drawString(GameState.graphics, GameState.textTable[54+idx], 93, rowY, 17);
			offs = idx + (GameState.pageSelection << 3);
			if (GameState.savedStats[offs] > 0) {
				score = GameState.savedStats[offs];
				total += score;
				GameState.textFont.drawString(GameState.graphics, GameState.formatThousands(score), 176-5, rowY, 24);
			}
			else {
				GameState.textFont.drawString(GameState.graphics, "_ _ _", 176-5, rowY, 24);
			}
			
			rowY += 12;
		}
		
		// After 8 rows of 12 pixels rowY is 191, so the rule is drawn at 191 and the total at 196.
		GameState.graphics.drawLine(0, rowY, 176, rowY);
		rowY += 5;
		
		GameState.drawTextAt(GameState.textTable[114], 176/2, rowY, 17);
		GameState.drawTextAt(GameState.formatThousands(total), 176-5, rowY, 24);
		FixedMath.drawSoftKeys(-1, 2);
	}
	
	static void updateLoading() {
		// Each call does at most one step and then increments subState, so loading spreads over
		// many calls; values with no named step only collect garbage and sleep 10 ms.
		if (GameState.subState < 100) {
			int level = GameState.level;
			if (GameState.subState == 10) {
				releaseLevel(true);
				loadTileset(level);
			}
			else if (GameState.subState == 20) {
				// /sence holds two resources per level: 2·level becomes saveBuffer, the actor
				// records parsed by initLevelData, and 2·level+1 becomes scriptData. Example:
				// level 3 reads resources 6 and 7.
				FixedMath.openResource("/sence", false);
				GameState.saveBuffer = FixedMath.readResource(level << 1, true);
				GameState.scriptData = FixedMath.readResource((level << 1) + 1, true);
				FixedMath.closeResource();
				GameState.loadPhysics(level);
			}
			else if (GameState.subState == 25) {
				// These arrays are sized by mapLayerCount, which loadTileset set to 2 at step 10.
				GameState.mapAttributes = new byte[GameState.mapLayerCount][];
				GameState.mapLayers = new short[GameState.mapLayerCount][];
				GameState.tileIds = new int[GameState.mapLayerCount];
				GameState.tileOffsets = new int[GameState.mapLayerCount];
				GameState.tileAnims = new int[GameState.mapLayerCount];
				
				FixedMath.openResource(GameState.musicPaths[level], false);
				// Each layer has three resources: a header (size and tile table),
				// the tile map, and per-tile flags that are merged into tilePalette
				// two bits per layer.
				for (int layer = 0; layer < GameState.mapLayerCount; ++layer) {
					int offset;
					// Layer n uses resources 3n, 3n+1 and 3n+2. The header holds the width in
					// bytes 0–1, the height in bytes 2–3, a tile-table count in byte 4 and that
					// many shorts from byte 5; a count of 3 reads shorts at 5, 7 and 9.
					byte[] header = FixedMath.readResource(offset = layer * 3, false);
					GameState.mapAttributes[layer] = FixedMath.readResource(offset + 1, true);
				
					GameState.tileIds[layer]  = FixedMath.readShort(header, 0);
					GameState.tileOffsets[layer] = FixedMath.readShort(header, 2);
					// tileAnims holds the layer's cell count, width times height.
					GameState.tileAnims[layer]   = GameState.tileIds[layer] * GameState.tileOffsets[layer];
					
					int tileCount;
					GameState.mapLayers[layer] = new short[tileCount = header[4] & 0xff];
					int off = 5;
					for (int t = 0; t < tileCount; ++t, off += 2) {
						GameState.mapLayers[layer][t] = FixedMath.readShort(header, off);
					}
					
					if (layer == 0) {
						// first layer loads the base palette data directly
						GameState.collisionData = FixedMath.readResource(offset + 2, true);
					}
					else {
						byte[] flagsBytes = FixedMath.readResource(offset + 2, true);
						for (int p = 0; p < GameState.collisionData.length; ++p) {
							if (p >= flagsBytes.length)
								break;
							// Layer 1 flags are shifted left by 2 before being ORed in; a flag
							// byte of 3 on layer 1 adds 12. drawTile shifts them back with
							// collisionData[idx] >> (layer << 1).
							GameState.collisionData[p] = (byte)(GameState.collisionData[p] | (flagsBytes[p] << (layer << 1)));
						}
					}
				}
				
				FixedMath.closeResource();
				GameState.collectGarbage();
				
				// Layer 0's size defines the map used by every tile query and bound in this class.
				GameState.mapCols  = GameState.tileIds[0];
				GameState.mapRows = GameState.tileOffsets[0];
				GameState.mapWidthUnits  = GameState.mapCols << 12; // width * 4096
				GameState.mapHeightUnits = GameState.mapRows << 12; // height * 4096
				
				GameState.currentMapId = -1;
				
			}
			else if (GameState.subState >= 30 && GameState.subState-30 < 42) {
				// subStates 30 to 71 call ensureLoaded for slots 0 to 41, one slot per call.
				int stage = GameState.subState - 30;
				FixedMath.ensureLoaded(stage);
			}
			else if (GameState.subState - 30 >= 42 && GameState.subState - 30 < 84) {
				int stage = GameState.subState - 30 - 42;
				if (stage == 0) {
					FixedMath.closeResource();
					GameState.collectGarbage();
				}
			}
			else if (GameState.subState - 30 == 84) {
				GameState.stopAllSounds();
			}
			
			GameState.collectGarbage();
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		else if (GameState.subState >= 100) {
			
			// The final branch drops the menu sprites and titleFont, sets a 76 ms frame delay and
			// prepares the in-play buffers.
			GameState.player = null;
			GameState.frameDelayMs = 76;
			
			GameState.releaseSprite(44);
			if (GameState.sprites[45] != null) {
				GameState.releaseSprite(45);
				GameState.titleFont = null;
			}
			GameState.releaseMainSprite();
			
			GameState.collectGarbage();
			
			for (int layer = 0; layer < GameState.mapLayerCount; ++layer) {
				// This remaps the per-frame visuals read by loadTileset into tile-map order: entry
				// t takes old[map[t]]. Negative map entries stay 0, and every non-negative entry
				// must index old.
				byte[] old = GameState.tileFlags[layer];
				GameState.tileFlags[layer] = new byte[GameState.mapLayers[layer].length];
				for (int t = 0; t < GameState.mapLayers[layer].length; ++t) {
					if (GameState.mapLayers[layer][t] >= 0) {
						GameState.tileFlags[layer][t] = old[GameState.mapLayers[layer][t]];
					}
				}
			}
			GameState.collectGarbage();
			
			GameState.collectGarbage();
			GameState.bonusKills = 176;
			GameState.bonusItems = 204;
			// Dimensions are rounded up to a multiple of 16 after adding one tile: (176 + 16 + 15)
			// & -16 is 192 and (204 + 16 + 15) & -16 is 224, so the back buffer is 192x224.
			GameState.bonusTime = (176 + 16 + 0xf) & -0x10;
			GameState.bonusSecrets = (204 + 16 + 0xf) & -0x10;
			GameState.bonusTotal = 12;
			GameState.statKills = 14;
			
			GameState.backGraphics = (GameState.backBuffer = Image.createImage(GameState.bonusTime, GameState.bonusSecrets)).getGraphics();
			
			TaskScheduler.resetScrollState();
			GameState.collectGarbage();
			
			enterGameState(2);
			GameState.collectGarbage();
			
			Actor.mapWidth = GameState.mapCols;
			Actor.killCount = GameState.mapRows;
			Actor.cameraX = 16;
			Actor.cameraY = 16;
			Actor.paletteBytes = GameState.levelData;
			
			// The search arrays hold 0xca (202) entries each.
			Actor.openHeap = new short[0xca];
			Actor.nodeX = new short[0xca];
			Actor.nodeY = new short[0xca];
			Actor.nodeScore = new short[0xca];
			Actor.tileExtra = new short[0xca];
			Actor.searchGrid = Sprite.pixelBuffer;
			
			// searchGrid shares Sprite.pixelBuffer, and tileCols, tileRows and mapStride are
			// offsets at one, two and three quarters of its length; a length of 4000 gives 1000,
			// 2000 and 3000.
			int quarter = Actor.searchGrid.length >> 2;
			Actor.tileCols = quarter;
			Actor.tileRows = quarter + quarter;
			Actor.mapStride = quarter + quarter + quarter;
			
			GameLogic.initTables();
			GameState.collectGarbage();
			GameState.stopAllSounds();
			
		}
		
		++GameState.subState;
	}
	
	// pause game state
	
	public static void showGameOver() {
		// The current state is kept in returnState before state 3 replaces it.
		GameState.returnState = GameState.state;
		changeState(3);
	}

	
	public static void finishLevel() {
		// In hard mode the text textTable[125] is shown through state 30 while endTextShown is
		// false. Otherwise the game enters state 4 if it is not already there, sets the player to
		// frame 108 and clears endTextShown.
		if (GameState.isHardMode() && (!GameState.endTextShown)) {
			FixedMath.startText(GameState.textTable[125]);
			GameState.pageIndex = 40;
			GameState.spareCounter = 10;
			GameState.readyA = true;
			changeState(30);
		}
		else {
			if (GameState.state != 4) {
				changeState(4);
			}
			if (Actor.player != null) {
				Actor.player.setFrameNow(108);
			}
			GameState.endTextShown = false;
		}
	}
	
	public static void changeState(int newState) {
		// Every change resets the redraw flag, subState, all 8 scroll offsets and the held keys
		// before the state-specific setup.
		GameState.redrawNeeded = true;
		GameState.subState = 0;
		for (int idx = 0; idx < 8; ++idx) {
			GameState.scrollOffsets[idx] = 0;
		}
		GameState.clearKeys();
		
		switch (newState) {
			case 1:
				GameState.stopAllSounds();
				GameState.cameFromMenu = false;
				
				resetGameState();
				
				// State 1 creates a fresh player actor after resetGameState has dropped the menu
				// images.
				GameState.player = new Actor(44, 1, 0x5800, 0xd200, (byte)0, (byte)-1);
				
				GameState.subState = 0;
				GameState.openCounter = 0;
				GameState.collectGarbage();
				GameState.playSound(1, true, 0);
				break;
			
			case 2:
				GameState.shuffledIndices = null;
				break;
			
			case 3:
				GameState.unloadLevel();
				GameState.playSound(2, true, 0);
				// subScreen is picked by randomRange over the length of iconYs.
				GameState.subScreen = GameState.randomRange(0, GameState.iconYs.length);
				break;
			
			case 4:
				GameState.playSound(3, true, 0);
				GameState.subState = 0;
				FixedMath.computeScore();
				break;
			
			case 5:
				GameState.subState = 0;
				break;
			
			case 6:
				// States 6, 7, 9 and 10 record themselves in nextState and, while loadingDone is
				// false, switch to state 31 and return, so the rest of their setup is skipped on
				// that call.
				GameState.nextState = 6;
				if (!GameState.loadingDone) {
					changeState(31);
					return;
				}
				break;
			
			case 7:
				GameState.nextState = 7;
				if (!GameState.loadingDone) {
					changeState(31);
					return;
				}
				
				// The level list keeps at least one unlocked entry.
				if (GameState.unlockedLevels == 0) {
					GameState.unlockedLevels = 1;
				}
				
				GameState.playSound(0, true, 0);
				GameState.subState = 0;
				break;
			
			case 9:
				GameState.nextState = 9;
				if (!GameState.loadingDone) {
					changeState(31);
					return;
				}
				
				GameState.shuffledIndices = null;
				GameState.cameFromMenu = true;
				GameState.storyMode = false;
				// The main menu cursor starts on item 1 when item 0 is hidden, matching
				// updateMenuInput's wrapping.
				if (GameState.unlockedLevels < 2) {
					GameState.subState = 1;
				}
				else {
					GameState.subState = 0;
				}
				break;
			
			case 10:
				GameState.nextState = 10;
				if (!GameState.loadingDone) {
					changeState(31);
					return;
				}
				GameState.playSound(0, true, 0);
				GameState.menuMusicStarted = false;
				break;
			
			case 13:
				GameState.player = null;
				break;
			
			case 14:
				// State 14 clears unlocked progress and every level cursor, and starts with
				// subState 1.
				GameState.subState = 1;
				GameState.unlockedLevels = 0;
				GameState.chapterIndex = 0;
				GameState.stage = 0;
				GameState.levelCursor = 0;
				GameState.level = 0;
				break;
			
			case 15:
			case 28:
			case 29:
				break;
			
			case 17:
				// Credits are loaded only once: strings 0 to 0x51 of page 3, with the
				// MIDlet-Version property appended to the second line. Scrolling then starts at y
				// 164 with speed -3.
				if (GameState.creditsLines == null) {
					FixedMath.loadPage(3);
					GameState.creditsLines = FixedMath.loadStrings(0, 0x51);
					FixedMath.clearStrings();
					
					// append the MIDlet version to the second line
					if (GameState.statusText == null) {
						GameState.statusText = ((MIDlet)GameState.midlet).getAppProperty("MIDlet-Version");
					}
					
					GameState.creditsLines[1] += ' ' + GameState.statusText;
					GameState.statusText = null;
					GameState.scrollY = 220 - 56;
					GameState.scrollSpeed = -3;
				}
				break;
			
			case 18:
				// Before resetGameState, subState keeps the previous state, because
				// GameState.state is assigned only after the switch; coming from state 5 also
				// unloads the level.
				GameState.subState = GameState.state;
				resetGameState();
				if (GameState.subState == 5) {
					GameState.unloadLevel();
				}
				GameState.currentMapId = -1;
				
				// Five sprite slots are loaded in a row, and the resource is closed once
				// afterwards.
				FixedMath.loadSprite(0);
				FixedMath.loadSprite(6);
				FixedMath.loadSprite(16);
				FixedMath.loadSprite(34);
				FixedMath.loadSprite(40);
				FixedMath.closeResource();
				GameState.collectGarbage();
				GameState.itemIndex = 0;
				break;
			
			case 23:
				GameState.resetSelectionIndex();
				break;
			
			case 27:
				GameState.resetProgress();
				break;
			
			default:
				(new StringBuffer()).append("Unknown state in ChangeGameState").append(newState).toString();
				break;
		}
		// The state is assigned after the switch, so every case above still sees the state being
		// left.
		GameState.state = newState;
		(new StringBuffer()).append("Game state change to ").append(newState).toString();
		GameState.clearKeys();
	}

	
	
	static void loadTileset(int slot) {
		// The tileset file is chosen through stageGroups, so levels in the same group share one
		// file.
		FixedMath.openResource(GameState.tilePaths[GameState.stageGroups[slot]], false);
		
		GameState.mapLayerCount = 2;
		GameState.actorSprites = new Sprite[GameState.mapLayerCount];
		GameState.tileFlags = new byte[GameState.mapLayerCount][];
		
		// For each of the 2 layers, resource 2n is parsed into a Sprite and resource 2n+1 gives
		// the per-frame flags, which updateLoading later remaps into tile-map order.
		for (int layer = 0; layer < GameState.mapLayerCount; ++layer) {
			GameState.actorSprites[layer] = new Sprite();
			GameState.actorSprites[layer].parse(FixedMath.readResource(layer << 1, true), 0);
			GameState.tileFlags[layer] = FixedMath.readResource((layer << 1) + 1, true);
		}
		
		// Sets the layer palettes right after loading so the first frame already matches
		// playerUnderCover.
		updateAudioState();
		
		FixedMath.closeResource();
	}
	
	private static void updateAudioState() {
		// Both layers switch to palette 0 when playerUnderCover and palette 1 otherwise, but only
		// when isHardMode() is true.
		if (GameState.isHardMode()) {
			if (GameState.playerUnderCover) {
				GameState.actorSprites[0].setPalette(0);
				GameState.actorSprites[1].setPalette(0);
			}
			else {
				GameState.actorSprites[0].setPalette(1);
				GameState.actorSprites[1].setPalette(1);
			}
		}
	}
	
	public static void releaseLevel(boolean clearAll) {
		// Clearing loadingDone sends the next menu state change through state 31.
		GameState.loadingDone = false;
		GameState.menuMusicStarted = false;
		if (Actor.actorCache != null) {
			Actor.actorCache = null;
		}
		
		// Only a full release drops the player's vehicle sprite and the shadow actor, and later
		// also the actor records and script data.
		if (clearAll) {
			if ((Actor.player != null) && (Actor.player.vehicle != null)) {
				if (Actor.player.vehicle.sprite != null) {
					Actor.player.vehicle.sprite.release();
					Actor.player.vehicle.sprite = null;

				}
				
				Actor.player.vehicle = null;
			}
			if (PlayerActor.shadow != null) {
				if (PlayerActor.shadow.sprite != null) {
					PlayerActor.shadow.sprite.release();
					PlayerActor.shadow.sprite = null;
				}
				PlayerActor.shadow = null;
			}
		}
		
		GameState.textTableKey = null;
		GameState.hintText = null;
		resetGameState();
		TaskScheduler.stopAllTasks();
		// Each tileset sprite is released before the array is dropped.
		if (GameState.actorSprites != null) {
			for (int idx = 0; idx < GameState.actorSprites.length; ++idx) {
				if (GameState.actorSprites[idx] != null) {
					GameState.actorSprites[idx].release();
					GameState.actorSprites[idx] = null;
				}
			}
			GameState.actorSprites = null;
		}

		GameState.tileFlags = null;
		GameState.mapLayers = null;
		GameState.mapAttributes = null;
		GameState.tileIds = null;
		GameState.tileOffsets = null;
		GameState.tileAnims = null;
		GameState.collisionData = null;
		
		GameState.levelData = null;
		GameState.physicsTable = null;
		if (clearAll) {
			TaskScheduler.stopAllTasks();
			GameState.saveBuffer = null;
			GameState.scriptData = null;
		}
		
		GameState.backBuffer = null;
		GameState.backGraphics = null;
		GameState.collectGarbage();
		
		// Slots 0 to 54 are released except 42 and 44, which are always kept, and 0 and 4, which
		// are kept unless clearAll; with clearAll false, slots 0, 4, 42 and 44 survive. titleFont
		// is cleared because it may point at slot 45.
		if (GameState.sprites != null) {
			for (int idx = 0; idx < 55; ++idx) {
				if ((idx != 44) && (idx != 42) && (clearAll || ((idx != 4) && (idx != 0)))) {
					if (GameState.sprites[idx] != null) {
						GameState.sprites[idx].release();
						GameState.sprites[idx] = null;
					}
				}
			}
			GameState.titleFont = null;
		}
		
		GameLogic.clearWorld();
		
		GameState.shuffledTable = null;
		GameState.clearCheckpoint();
		
		// The search arrays built at the end of updateLoading are dropped here.
		Actor.paletteBytes = null;
		Actor.openHeap = null;
		Actor.nodeX = null;
		Actor.nodeY = null;
		Actor.nodeScore = null;
		Actor.tileExtra = null;
		
		GameState.followActor = null;
		FixedMath.setCameraMode(0);
		GameState.collectGarbage();
	}
	
	
	static void updateFrame() {
		if (GameState.afterDialogue > 0) {
			// afterDialogue counts up from any positive value and skips drawing until it reaches
			// 3. Starting from 1, the calls at 1 and 2 return and the call at 3 resets it to 0 and
			// draws, so two frames are skipped.
			if (GameState.afterDialogue++ < 3) {
				return;
			}
			GameState.afterDialogue = 0;
		}
		updateAudioState();
		
		// Background tiles are drawn first, then the clip is narrowed to the 204-pixel play area
		// above the 16-pixel HUD.
		TaskScheduler.drawTiled(GameState.graphics, 0, 0);
		GameState.graphics.setClip(0, 0, 176, 204);
		// fadeOffset 110, set by initLevelData, means the two fade bars cover all 220 rows, so
		// actor drawing is skipped.
		if (GameState.fadeOffset != 110) {
			Graphics gfx = GameState.graphics;
			int camX = GameState.cameraPos[0];
			int camY = GameState.cameraPos[1];
			Actor.pendingSpawn = 0;
			
			// Slot actors come from 3 rows of 100 columns, walked from column 99 down; then
			// indexed actors that need updating are added. spawnList has 100 entries, so at most
			// 100 actors may overlap viewRect in one frame.
			if (GameState.hasTasks) {
				for (int row = 0; row < 3; ++row) {
					if (GameState.actorsPerSlot[row] != null) {
						for (int col = 99; col >= 0; --col) {
							if (GameState.actorsPerSlot[row][col] != null) {
								GameState.actorsPerSlot[row][col].updateSpritePos();
								if (GameLogic.rectsOverlap(GameState.actorsPerSlot[row][col].bounds, Actor.viewRect)) {
									Actor.spawnList[Actor.pendingSpawn] = GameState.actorsPerSlot[row][col];
									Actor.pendingSpawn++;
								}
							}
						}
					}
				}
			}
			
			for (int idx = 0; idx < Actor.actorCount; ++idx) {
				if (Actor.actorsByIndex[idx] != null && Actor.actorsByIndex[idx].needsUpdate) {
					if (GameLogic.rectsOverlap(Actor.actorsByIndex[idx].bounds, Actor.viewRect)) {
						Actor.spawnList[Actor.pendingSpawn] = Actor.actorsByIndex[idx];
						Actor.pendingSpawn++;
					}
				}
			}

			// sort the draw list by Y position (depth)
			for (int idx = 0; idx < Actor.pendingSpawn - 1; ++idx) {
				for (int other = idx + 1; other < Actor.pendingSpawn; ++other) {
					int keyA = Actor.spawnList[idx].position[1] + Actor.spawnList[idx].zOffset;
					int keyB = Actor.spawnList[other].position[1] + Actor.spawnList[other].zOffset;
					
					if (keyA > keyB) {
						// sort by depth
						Actor tmp = Actor.spawnList[idx];
						Actor.spawnList[idx] = Actor.spawnList[other];
						Actor.spawnList[other] = tmp;
					}
					else if (keyA == keyB && Actor.spawnList[idx].actorId > Actor.spawnList[other].actorId) {
						// sort by id at same depth
						Actor tmp = Actor.spawnList[idx];
						Actor.spawnList[idx] = Actor.spawnList[other];
						Actor.spawnList[other] = tmp;
					}
				}
			}
			
			for (int idx = 0; idx < Actor.pendingSpawn; ++idx) {
				// Kind 9 with state[4] == 1 is drawn whatever playerUnderCover is. The other
				// branches draw or hide an actor depending on playerUnderCover, flag 0x10, flag 32
				// and whether it stands on a tile with flag 32.
				if ((Actor.spawnList[idx].aiType == 9) && (Actor.spawnList[idx].aiParams[4] == 1)) {
					Actor.spawnList[idx].paint(gfx, camX, camY);
					// Each entry is nulled once drawn so spawnList keeps no references between
					// frames.
					Actor.spawnList[idx] = null;
				}
				else {
					if (Actor.spawnList[idx].actorId < 0) {
						if ((Actor.spawnList[idx].flags & 0x10) != 0) {
							if (!GameState.playerUnderCover) {
								Actor.spawnList[idx].paint(gfx, camX, camY);
							}
						}
						else if (GameState.playerUnderCover == Actor.spawnList[idx].collidesWith(32)) {
							Actor.spawnList[idx].paint(gfx, camX, camY);
						}
					}
					else {
						if ((Actor.spawnList[idx].flags & 0x10) != 0) {
							if (!GameState.playerUnderCover) {
								Actor.spawnList[idx].paint(gfx, camX, camY);
							}
						}
						else if (isPixelBlocked(Actor.spawnList[idx].position[0] >> 8, Actor.spawnList[idx].position[1] >> 8, 32)) {
							if ((Actor.spawnList[idx].mode > 0) || GameState.playerUnderCover) {
								Actor.spawnList[idx].paint(gfx, camX, camY);
							}
						}
						else {
							try {
								if (!GameState.playerUnderCover) {
									Actor.spawnList[idx].paint(gfx, camX, camY);
								}
							} catch (Exception e) {
								(new StringBuffer()).append("actor index ").append(Actor.spawnList[idx].actorId).toString();
								
								if (!GameState.playerUnderCover) {
									Actor.spawnList[idx].paint(gfx, camX, camY);
								}
							}
						}
					}
					
					// Nulled here for every branch that is not kind 9, whether or not the actor
					// was painted.
					Actor.spawnList[idx] = null;
				}
			}
			
			if (Actor.player != null) {
				Actor.player.drawOverlay(gfx, camX, camY);
			}
		}
		
		if (Actor.player != null) {
			// draw overlay based on health
			Actor focus = Actor.player;
			// With player aiState 13 the vehicle's values are used. The red border blinks
			// (lastFrameTime % 30 below 15) while timer is under a third of savedState; savedState
			// 90 blinks when timer is below 30.
			if (Actor.player.aiState == 13) {
				focus = Actor.player.vehicle;
			}
			
			if (((focus.savedState / 3) > focus.timer) && (((GameState.lastFrameTime % 30) < 15))) {
				GameState.graphics.setColor(0xff0000);
				GameState.graphics.drawRect(0, 0, 175, 203);
			}
		}
		
		// Black bars of fadeOffset rows cover the top and bottom; while dialogueActive is 1, soft
		// key 15 is shown and the HUD is marked for redraw.
		if (GameState.fadeOffset > 0) {
			GameState.graphics.setClip(0, 0, 176, 220);
			GameState.graphics.setColor(0);
			GameState.graphics.fillRect(0, 0, 176, GameState.fadeOffset);
			GameState.graphics.fillRect(0, 220 - GameState.fadeOffset, 176, GameState.fadeOffset);
			if (GameState.dialogueActive == 1) {
				FixedMath.drawSoftKeys(15, -1);
				GameState.redrawNeeded = true;
			}
		}
		else {
			int hudX = 88;
			
			int iconFrame = 0;
			
			int inVehicle = 0;
			int vehicleIcons = -1;
			int ammo = -1;
			int ammoMax = -1;
			int secondaryAmmo = -1;
			
			int percent = 0;
			// In the vehicle, the HUD shows vehicle icon segments and vehicle health; otherwise it
			// shows the weapon icon and ammo counts from PlayerActor.instance.
			if ((Actor.player != null) && (Actor.player.aiState == 13)) {
				inVehicle = 1;
				vehicleIcons = Actor.player.vehicle.frames[2];
				int currentHealth = Actor.player.vehicle.timer;
				if (currentHealth > Actor.player.vehicle.savedState) {
					currentHealth = Actor.player.vehicle.savedState;
				}
				// Health is clamped to savedState and then divided by it, so savedState must not
				// be 0; savedState 80 and timer 60 give 75 percent.
				percent = (currentHealth * 100) / Actor.player.vehicle.savedState;
			}
			else {
				// The icon frame is 1 for secondary kind 4, 2 for primary kind 6, and 0 otherwise.
				if (PlayerActor.instance.secondary[0] == 4) {
					iconFrame = 1;
				}
				else if (PlayerActor.instance.primary[0] == 6) {
					iconFrame = 2;
				}
				ammoMax = PlayerActor.instance.primary[2];
				ammo = ActorLogic.getY(PlayerActor.instance.primary);
				secondaryAmmo = ActorLogic.getY(PlayerActor.instance.secondary);
				if (secondaryAmmo < 0) {
					secondaryAmmo = 0;
				}
				
				// Without a player actor the bar shows 30 percent.
				if (Actor.player == null) {
					percent = 30;
				}
				else {
					int currentHealth = Actor.player.timer;
					if (currentHealth > Actor.player.savedState) {
						currentHealth = Actor.player.savedState;
					}
					percent = (currentHealth * 100) / Actor.player.savedState;
				}
			}
			
			
			int[] barColors = {-3795683, -2399744, -10634416};
			int barColor;
			// Below 30 percent uses the first colour, below 60 the second, otherwise the third.
			if (percent < 30) {
				barColor = barColors[0];
			}
			else if (percent < 60) {
				barColor = barColors[1];
			}
			else {
				barColor = barColors[2];
			}
			
			// The bar is at most 30 pixels wide; 75 percent gives 22, drawn as 4x3 blocks every 5
			// pixels from x 15, which makes five blocks.
			int barWidth = (percent * 30) / 100;
			// redraw the status bar only when something shown in it changed
			if ((GameState.redrawNeeded) || (GameState.shownIcon != iconFrame) || (GameState.shownAmmo != ammo) || (GameState.shownSecondaryAmmo != secondaryAmmo) || (GameState.shownHealthBar != barWidth) || (GameState.shownVehicleIcons != vehicleIcons) || (GameState.shownAmmoMax != ammoMax)) {
				GameState.graphics.setClip(0, 204, 176, 16);
				GameState.sprites[40].drawFrame(GameState.graphics, 6, 176/2, 220 - 1, 0, 0, 20);
				if (inVehicle != 0) {
					GameState.sprites[40].drawFrame(GameState.graphics, 8, 176/2, 220-1, 0, 0, 20);
					for (int seg = 0; seg < vehicleIcons; ++seg) {
						GameState.sprites[40].drawFrame(GameState.graphics, 7, hudX, 220 - 1, 0, 0, 20);
						hudX += 6;
					}
				}
				else {
					GameState.sprites[40].drawFrame(GameState.graphics, iconFrame, 176/2, 220-1, 0, 0, 20);
					
					// The text is the ammo count and the remainder ammoMax - ammo; ammo 12 with
					// ammoMax 30 shows "12/18".
					String val = "" + ammo;
					val += "/";
					val += (ammoMax - ammo);
					GameState.textFont.setPalette(5);
					GameState.textFont.drawString(GameState.graphics, val, 176/2 + 2, 220, 0x24);
					val = "" + secondaryAmmo;
					GameState.textFont.drawString(GameState.graphics, val, 176 - 21, 220, 0x24);
				}
				
				GameState.graphics.setColor(barColor);
				for (int seg = 0; seg < barWidth; seg += 5) {
					GameState.graphics.fillRect(seg + 15, 220-11, 4, 3);
				}
				
				GameState.redrawNeeded = false;
				// The shown* fields keep what was last drawn so the next frame can skip an
				// unchanged HUD.
				GameState.shownIcon = iconFrame;
				GameState.shownAmmo = ammo;
				GameState.shownSecondaryAmmo = secondaryAmmo;
				GameState.shownHealthBar = barWidth;
				GameState.shownVehicleIcons = vehicleIcons;
				GameState.shownAmmoMax = ammoMax;
				GameState.graphics.setClip(0, 0, 176, 204);
			}
		}
		
		// The vehicle hint text 81 is shown once, when the player's vehicle has frames[1] equal to
		// 0; vehicleHintShown is not cleared in this class.
		if (Actor.player != null && Actor.player.vehicle != null && Actor.player.vehicle.frames != null && Actor.player.vehicle.frames[1] == 0 && !GameState.vehicleHintShown) {
			GameState.vehicleHintShown = true;
			FixedMath.showTextById(81);
		}
		if (GameState.textTableKey != null) {
			FixedMath.drawText();
		}
		if (GameState.hintText != null) {
			final Graphics msgGfx = GameState.graphics;
			final String msg = GameState.hintText;
			// The hint box is drawn only while hintData[2] is at least 100, and moves down 38
			// pixels when a text box is also showing.
			if (GameState.hintData[2] >= 100) {
				int boxHeight = GameState.textFont.measureHeight(msg) + 6;
				int baseY = 0;
				if (GameState.textTableKey != null) {
					baseY += 38;
				}
				
				// frame shapes: 7 ints each (type, 4 coords, color, coord modes)
				int[] lines = GameState.colorTable;
				final int inset = 2;
				final int right = 173;
				int lineColor;
				final int[] seg = new int[4];
				for (int lineIdx = 0; lineIdx < lines.length; lineIdx += 7) {
					for (int coord = 0; coord < 4; ++coord) {
						seg[coord] = lines[lineIdx + 1 + coord];
						
						// Coordinate c takes its mode from bits 4c to 4c+3 of the seventh int.
						// Mode 0 adds 2, mode 1 mirrors from 173, mode 2 adds baseY, mode 4 gives
						// baseY+boxHeight-v, and any other mode keeps the value.
						int op = (lines[lineIdx + 6] >> (coord << 2)) & 0xf;
						// Example: with baseY 38 and boxHeight 20, a value of 3 becomes 5 under
						// mode 0, 170 under mode 1, 41 under mode 2 and 55 under mode 4.
						if (op == 0) {
							seg[coord] += inset;
						}
						else if (op == 1) {
							seg[coord] = right - seg[coord];
						}
						else if (op == 2) {
							seg[coord] += baseY;
						}
						else if (op == 4) {
							seg[coord] = baseY + boxHeight - seg[coord];
						}
					}
					
					lineColor = lines[lineIdx + 5];
					msgGfx.setColor(lineColor);
					switch (lines[lineIdx]) {
						case 0: // line
							msgGfx.drawLine(seg[0], seg[1], seg[2], seg[3]);
							break;

						case 1: // rectangle
							// Rectangles include both corners, so (2, 2) to (5, 5) fills 4x4
							// pixels.
							msgGfx.fillRect(seg[0], seg[1], (seg[2] - seg[0]) + 1, (seg[3] - seg[1]) + 1);
							break;
					}
				}
				
				
				GameState.textFont.setPalette(4);
				GameState.textFont.drawTextBlock(GameState.graphics, msg, 176/2, baseY+6, 1);
			}
		}
	}
	
	
	// enterGameState
	
	static void enterGameState(int newState) {
		// The state is set directly, not through changeState, so its resets and per-state setup do
		// not run here.
		FixedMath.clearScreen();
		
		GameState.hintText = null;
		
		FixedMath.resetStats();
		
		GameState.state = newState;
		
		initLevelData(null);
		
		GameState.stopAllSounds();
	}
	
	static void initLevelData(int[] args) {
		FixedMath.clearScreen();
		
		// A non-null shuffledTable means a checkpoint restore: scoreTally[2] is incremented,
		// snapshotStats is called, and scoreTally entries 0 to 5 are then overwritten from
		// tallySnapshot.
		if (GameState.shuffledTable != null) {
			++GameState.scoreTally[2];
			FixedMath.snapshotStats();
			
			for (int idx = 0; idx <= 5; ++idx) {
				GameState.scoreTally[idx] = GameState.tallySnapshot[idx];
			}
		}
		else {
			FixedMath.resetStats();
			PlayerActor.inMenu = false;
		}
		
		GameState.hudValues[0] = 0;
		GameState.hudValues[1] = 0;
		GameState.hudValues[2] = 0x0;
		GameState.hudValues[3] = 0x0;
		
		GameState.viewBounds[1] = 0;
		GameState.viewBounds[0] = 0;
		// The camera's largest position is the map's pixel size minus the screen; 40 columns give
		// 640 - 176 = 464.
		GameState.viewBounds[2] = (GameState.mapCols << 4) - 176;
		GameState.viewBounds[3] = (GameState.mapRows << 4) - 220;
		GameState.mapBounds[1] = GameState.viewBounds[1];
		GameState.mapBounds[0] = GameState.viewBounds[0];
		GameState.mapBounds[2] = GameState.mapCols << 4;
		GameState.mapBounds[3] = GameState.mapRows << 4;
		
		TaskScheduler.stopAllTasks();
		GameLogic.clearWorld();
		
		// Fresh arrays hold up to 110 indexed actors and a draw list of 100.
		Actor.actorsByIndex = new Actor[110];
		Actor.spawnList = new Actor[100];
		Actor.actorCount = 0;
		Actor.pendingActors = new Actor[110];
		
		// world/camera setup
		GameState.cameraPos[0] = 0;
		GameState.cameraPos[1] = 0;
		GameState.viewPos[0] = 0;
		GameState.viewPos[1] = 0;
		GameState.viewShift[0] = 0;
		GameState.viewShift[1] = 0;
		
		int length;
		// levelData is a working copy of physicsTable with 0xff cells set to 0, so physicsTable
		// stays unchanged for the next load.
		GameState.levelData = new byte[length = GameState.physicsTable.length];

		for (int idx = 0; idx < length; ++idx) {
			GameState.levelData[idx] = GameState.physicsTable[idx];
			
			if ((GameState.levelData[idx] & 0xff) == 0xff) {
				GameState.levelData[idx] = 0;
			}
		}

		GameState.rawData = new byte[length = GameState.levelData.length];
		for (int idx = 0; idx < length; ++idx) {
			// tileBytes holds entryCount triples of mask, value and result; the last triple whose
			// mask matches wins and cells with no match stay 0. Example: triple (0x0f, 3, 7) gives
			// cell 0x13 a result of 7.
			for (int k = 0; k < GameState.entryCount; ++k) {
				if ((GameState.levelData[idx] & GameState.tileBytes[k * 3]) == GameState.tileBytes[k * 3 + 1]) {
					GameState.rawData[idx] = GameState.tileBytes[k * 3 + 2];
				}
			}
		}
		
		int pos = 0;
		int index = 0;
		// Each record is a field count byte followed by that many 16-bit fields; the count must be
		// at least 4 and at most hintDuration + 4 to fit fields and extra.
		int[] fields = new int[GameState.hintDuration + 4];
		// saveBuffer is normally loaded at step 20 of updateLoading; it is read again here only if
		// missing, and nulled once all records are parsed.
		if (GameState.saveBuffer == null) {
			FixedMath.openResource("/sence", false);
			GameState.saveBuffer = FixedMath.readResource(GameState.level << 1, true);
			FixedMath.closeResource();
		}
		byte[] data = GameState.saveBuffer;
		// Every actorId in the records must be below hintDistance.
		Actor.actors = new Actor[GameState.hintDistance];
		
		while (index < data.length) {
			for (int f = 0; f < GameState.hintDuration + 4; ++f) {
				fields[f] = 0;
			}
			// Example: bytes 0x10, 0xFF give (short) 0xFF10, which is -240.
			int fieldCount = data[index++] & 0xff;
			for (int f = 0; f < fieldCount; ++f) {
				// little-endian signed 16-bit value
				fields[f] = (short)((data[index++] & 0xff) + ((data[index++] & 0xff) << 8));
			}
			
		
			
			// extract and process field data
			int actorType = fields[0];
			int actorId   = fields[1];
			// Pixel coordinates become fixed point with 256 units per pixel; 100 pixels gives
			// 25600.
			int x         = fields[2] << 8;
			int y         = fields[3] << 8;
			
			// process remaining fields
			int[] extra = new int[fieldCount - 4];
			for (int f = 0; f < fieldCount - 4; ++f) {
				extra[f] = fields[f + 4];
			}
			
			// Create an actor according to its type.
			try {
				if (actorType == 0) {
					// Type 0 with extra[0] equal to 1 is the player. It is activated at once, and
					// at selectedLevel 0 its timer and savedState are doubled, so 50 becomes 100.
					// The continue skips the isUnlocked filter below, so the player is kept
					// whatever the checkpoint flags say.
					if (extra[0] == 1) {
						Actor.actors[actorId] = new PlayerActor(actorType, x, y, extra);
						Actor.player = (PlayerActor)Actor.actors[actorId];
						Actor.actors[actorId].needsUpdate = true;
						Actor.actors[actorId].activate();
						
						if (GameState.selectedLevel == 0) {
							Actor.actors[actorId].timer = Actor.actors[actorId].timer << 1;
							Actor.actors[actorId].savedState = Actor.actors[actorId].timer;
						}
						
						// On a restore, args gives position x and y, the counts for items 4 and 2,
						// and health refilled to savedState.
						if (args != null) {
							PlayerActor.instance.position[0] = args[0];
							PlayerActor.instance.position[1] = args[1];
							PlayerActor.instance.addItem(2, args[3], false);
							PlayerActor.instance.addItem(4, args[2], false);
							PlayerActor.instance.timer = PlayerActor.instance.savedState;
						}
						FixedMath.syncToPlayer();
						Actor.actors[actorId].actorId = actorId;
						continue;
					}
					
					Actor.actors[actorId] = new Actor(actorType, x, y, extra);
				}
				else if (actorType == 1) {
					// Type 1 with extra[0] of at least 100, and types 11 and 24, become TankUnit;
					// every other type is a plain Actor.
					if (extra[0] >= 100) {
						Actor.actors[actorId] = new TankUnit(actorType, x, y, extra);
					}
					else {
						Actor.actors[actorId] = new Actor(actorType, x, y, extra);
					}
				}
				else if (actorType == 11) {
					Actor.actors[actorId] = new TankUnit(actorType, x, y, extra);
				}
				else if (actorType == 24) {
					Actor.actors[actorId] = new TankUnit(actorType, x, y, extra);
				}
				else {
					Actor.actors[actorId] = new Actor(actorType, x, y, extra);
				}
				
			} catch (Exception e) {
				(new StringBuffer()).append("Error in CActor::CActor(). actor ID: ").append(actorId).toString();
				e.printStackTrace();
			}
			
			// The ID from the file is stored on the actor.
			Actor.actors[actorId].actorId = actorId;
			
			// On a restore, isUnlocked(id, 1) decides whether the actor is kept and isUnlocked(id,
			// 2) decides whether it needs updating.
			if (args != null) {
				if (GameState.isUnlocked(actorId, 1) == false) {
					// Actor is disabled, so delete it.
					Actor.actors[actorId] = null;
				}
				else {
					Actor.actors[actorId].needsUpdate = GameState.isUnlocked(actorId, 2);
				}
			}
		}
		
		// consume actor data
		GameState.saveBuffer = null;
		
		// INIT ALL ACTORS
		for (int idx = 0; idx < GameState.hintDistance; ++idx) {
			if (Actor.actors[idx] != null) {
				try {
					if (Actor.actors[idx].needsUpdate) {
						Actor.actors[idx].activate();
					}
					
				} catch (Exception e) {
					(new StringBuffer()).append("Error in CActor::Init(). actor ID: ").append(Actor.actors[idx].actorId).toString();
					e.printStackTrace();
				}
			}
		}
		
		if (args == null) {
			GameState.shuffledTable = null;
		}
		else {
			// restoreData[4] holds the index of an actor to activate, or a negative value for
			// none. That actor must be a TankUnit for the cast below, and it is moved onto the
			// player's position.
			if ((GameState.shuffledTable[4]) >= 0) {
				int idx;
				GameLogic.activateUnit(idx = GameState.shuffledTable[4]);
				FixedMath.copy2(Actor.actors[idx].position, Actor.player.position);
				((TankUnit)Actor.actors[idx]).joinTank();
			}
		}
		
		// On a fresh start shuffledTable is null here, because it was cleared just above.
		GameState.restoreCheckpoint(GameState.shuffledTable);
		
		GameState.resetInput();
		// Bars of 110 rows from top and bottom cover the full 220-pixel screen, hiding the actors
		// until fadeOffset shrinks.
		GameState.fadeOffset = 110;
		GameState.dialogueActive = 0;
		FixedMath.setCameraMode(0);
		GameState.stopAllSounds();
		
		// Options 0 to 3 map to difficulty 3 down to 0. Any other selectedLevel leaves the previous
		// difficulty in place.
		if (GameState.selectedLevel == 0) {
			TankUnit.searchInterval = 3;
		}
		else if (GameState.selectedLevel == 1) {
			TankUnit.searchInterval = 2;
		}
		else if (GameState.selectedLevel == 2) {
			TankUnit.searchInterval = 1;
		}
		else if (GameState.selectedLevel == 3){
			TankUnit.searchInterval = 0;
		}
	}
	
	static void openConfirm(int onYes, int onNo, int textId, int mode) {
		// The yes and no targets are stored before changeState(19), which does not touch them.
		GameState.noState = onNo;
		GameState.yesState = onYes;
		GameState.confirmTextId = textId;
		GameState.confirmMode = mode;
		changeState(19);
	}
	
	
	public static void drawTile(Graphics gfx, int tileIdx, int x, int y, int layer) {
		// tileIdx is a levelData cell index on a grid mapCols wide; with mapCols 40, index 85 is
		// column 5, row 2. The cell is then re-indexed by the layer's own width.
		int col = tileIdx % GameState.mapCols;
		int row = tileIdx / GameState.mapCols;
		if (col < 0) return;
		if (row < 0) return;
		if (col >= GameState.tileIds[layer]) return;
		if (row >= GameState.tileOffsets[layer]) return;
		
		int idx = row*GameState.tileIds[layer]+col;
		int tileVal;
		if ((tileVal = GameState.mapAttributes[layer][idx] & 0xff) < 0) return;
		// An attribute of 0xff, or a negative tile-table entry, means the layer has no tile in
		// that cell.
		if (tileVal == 0xff) return;
		if (GameState.mapLayers[layer][tileVal] < 0) return;
		
		// When playerUnderCover, layer-0 tiles without flag 32 are filled black instead of drawn.
		if (GameState.playerUnderCover && (layer == 0) && ((GameState.levelData[idx] & 32) == 0)) {
			gfx.setColor(0);
			gfx.fillRect(x, y, 16, 16);
		}
		else {
			// Shifting collisionData by two bits per layer puts this layer's flags in the low bits
			// for drawModuleImage.
			GameState.actorSprites[layer].drawModuleImage(gfx, GameState.mapLayers[layer][tileVal], x, y, GameState.collisionData[idx] >> (layer<<1));
		}
	}
	
	public static boolean hasLineOfSight(int[] from, int[] to, int mask) {
		// Fixed-point positions are shifted right by 8 to pixels before the tile walk.
		return isLineClear(from[0] >> 8, from[1] >> 8, to[0] >> 8, to[1] >> 8, mask, (int[]) null);
	}
	
	/**
	 * Walks the segment tile by tile on the 16-pixel grid and tests one pixel in each tile it
	 * enters. mask is the flag mask passed on to isPixelBlocked. Coordinates are in pixels.
	 */
	public static boolean isLineClear(int x1, int y1, int x2, int y2, int mask, /* out (optional) */ int[] outRes) {
		
		int dx = x2 - x1;
		int dy = y2 - y1;
		
		// step through the 16-pixel tile grid
		int xAdvance = 0x10;
		int yAdvance = 0x10;
		int nextX = (x1 / 0x10) << 4;
		int nextY = (y1 / 0x10) << 4;
		
		if (dx >= 0) {
			nextX += 0x10;
		}
		else {
			xAdvance = -0x10;
		}
		if (dy < 0) {
			yAdvance = -0x10;
		}
		else {
			nextY += 0x10;
		}
		
		
		// Horizontal and vertical segments step 16 pixels along one axis and test each point until
		// the end is passed; (0,0) to (40,0) tests x 0, 16 and 32. With both deltas 0 only the
		// start point is tested.
		if ((dx == 0) || (dy == 0)) {
			if (dx == 0) {
				xAdvance = 0;
			}
			else {
				yAdvance = 0;
			}
			
			while ((dx > 0) ? (x1 <= x2) : ((dx >= 0) || x1 >= x2)) {
				if ((dy >= 0) ? (y1 <= y2) : (y1 >= y2)) {
					if (isPixelBlocked(x1, y1, mask)) {
						return false;
					}
					
					x1 += xAdvance;
					y1 += yAdvance;
				}
				else {
					break;
				}
			}
		}
		else {
			int cx = x1;
			int cy = y1;
			while ((dx > 0) ? cx <= x2 : (dx >= 0) || cx >= x2) {
				if ((dy > 0) ? (cy <= y2) : ((dy >= 0) || (cy >= y2))) {
					if (isPixelBlocked(cx, cy, mask)) {
						return false;
					}
					
					
					// cy is where the line meets the next vertical grid line. Equal to nextY means
					// a corner, so both lines advance; before nextY, x steps to that line;
					// otherwise x is taken where the line meets nextY. Example: (0,0) to (40,20)
					// tests (0,0), (16,8) and (32,16), then returns true.
					cy = y1 + ((nextX - x1) * dy) / dx;
					if (cy == nextY) {
						cx = nextX;
						cy = nextY;
						nextX += xAdvance;
						nextY += yAdvance;
					}
					else if (((dy > 0) && (cy < nextY)) || ((dy < 0) && (cy > nextY))) {
						cx = nextX;
						nextX += xAdvance;
					}
					else {
						cx = x1 + (((nextY - y1) * dx) / dy);
						cy = nextY;
						nextY += yAdvance;
					}
				}
				else {
					break;
				}
			}
		}
		return true;
	}
	
	
	
	public static boolean isTileBlocked(int x, int y, int mask) {
		// Missing levelData and cells outside the map count as not blocked, unlike isAreaBlocked,
		// which treats the map edge as blocked.
		if (GameState.levelData == null)
			return false;
		if (x < 0 || y < 0)
			return false;
		if ((x >= GameState.mapCols) || (y >= GameState.mapRows))
			return false;
		
		int idx = x + y*GameState.mapCols;
		if ((GameState.levelData[idx] & mask) != 0)
			return true;
		
		return false;
	}
	
	public static boolean isPixelBlocked(int x, int y, int mask) {
		// Integer division truncates toward zero, so pixels -15 to -1 map to tile 0, not -1.
		return isTileBlocked(x / 0x10, y / 0x10, mask);
	}

	public static boolean isOutOfMap(int[] pos) {
		// Bounds are in fixed point, 4096 per tile; 40 columns allow x from 0 to 163839.
		if ((pos[0] < 0) || (pos[0] >= (GameState.mapCols << 12)))
			return true;
		
		if ((pos[1] < 0) || (pos[1] >= (GameState.mapRows << 12)))
			return true;
		
		return false;
	}
	
	public static boolean isTileOutOfMap(int x, int y) {
		if ((x < 0) || (x >= GameState.mapCols))
			return true;
		
		if ((y < 0) || (y >= GameState.mapRows))
			return true;
		
		return false;
	}
	
	public static boolean isAreaBlocked(int[] area, int mask, /* out (optional) */ int[] outCoords) {
		// The area is (x1, y1, x2, y2) in fixed point. Any part outside the map counts as blocked;
		// otherwise every covered cell is checked for flag 8. Example: (4096, 0, 12287, 4095)
		// covers cells 1 and 2 of row 0.
		if ((area[0] < 0) || (area[1] < 0) || (area[2] >= GameState.mapWidthUnits) || (area[3] >= GameState.mapHeightUnits))
			return true;
		
		int[] cells = new int[4];
		cells[0] = (area[0] / 0x1000);
		cells[1] = (area[1] / 0x1000);
		cells[2] = (area[2] / 0x1000);
		cells[3] = (area[3] / 0x1000);
		
		int origX = 0;
		
		int idx;
		int x, y;
		for (y = cells[1]; y <= cells[3]; ++y) {
			for (x = cells[0]; x <= cells[2]; ++x) {
				idx = x + (y * GameState.mapCols);
				if ((GameState.levelData[idx] & 8) != 0)
					return true;
			}
		}
		return false;
	}
	
	public static int getTileIndex(int[] pos) {
		// The result is the raw flag byte of the cell as 0 to 255, and 0 outside the map;
		// positions from -4095 to -1 still divide to tile 0.
		int x = pos[0] / 0x1000;
		int y = pos[1] / 0x1000;
		
		if (isTileOutOfMap(x, y))
			return 0;
		
		return GameState.levelData[x+y*GameState.mapCols] & 0xff;
	}
	
	// draw the tiles that will be drawn over the top of sprites
	public static void drawForegroundTiles(Graphics gfx, int[] rect) {
		// The rectangle is in fixed point and is clamped to the map. Layer 1 is drawn only for
		// cells with flag 16, at tile × 16 minus the camera; tile 10 with cameraPos[0] 100 lands
		// at x 60.
		int x1 = rect[0] / 0x1000;
		int y1 = rect[1] / 0x1000;
		int x2 = rect[2] / 0x1000;
		int y2 = rect[3] / 0x1000;
		int idx;
		if (x1 < 0) {
			x1 = 0;
		}
		if (x2 >= GameState.mapCols) {
			x2 = GameState.mapCols-1;
		}
		if (y1 < 0) {
			y1 = 0;
		}
		if (y2 >= GameState.mapRows) {
			y2 = GameState.mapRows-1;
		}
		for (int tx = x1; tx <= x2; ++tx) {
			for (int ty = y1; ty <= y2; ++ty) {
				idx = ty*GameState.mapCols+tx;
				if ((GameState.levelData[idx] & 16) != 0) {
					drawTile(gfx, idx, (tx << 4) - GameState.cameraPos[0], (ty << 4) - GameState.cameraPos[1], 1);
				}
			}
		}
	}
	
}
