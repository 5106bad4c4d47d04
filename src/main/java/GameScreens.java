import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameScreens {
	
	// splash screen
	
	static void drawSplash() {
		GameState.screen. setClip(0, 0, 176, 220);
		GameState.screen.setColor(0);
		GameState.screen.fillRect(0, 0, 176, 220);
		
		if (GameState.titleSprite != null) {
			GameState.titleSprite.setPalette(0);
			// The title is drawn as frames 0 and 1 with different palettes. The bottom 14-px strip
			// is then cleared for the notice line.
			GameState.titleSprite.draw(GameState.screen, 0, 0, 100, 0, 0, 20);
			GameState.titleSprite.setPalette(1);
			GameState.titleSprite.draw(GameState.screen, 1, 0, 100, 0, 0, 20);
			
			GameState.screen.setColor(0);
			GameState.screen.fillRect(0, 220-14, 176, 14);
			GameState.uiFont.setPalette(0);
			GameState.uiFont.drawString(GameState.screen, "\u00a92008 Northwind Studio", 176/2, 220-14+3, 17);
		}
	}
	
	// main menu main screen
	
	public static void showMainMenu() {
		GameState.pendingMenu = -1;
		if (GameState.sprites[44] == null) {
			FixedMath.loadSprite(44);
		}
		FixedMath.closeResource();
		
		GameState.refreshResources();
	}
	
	// options menu
	
	public static void showOptionsMenu() {
		GameState.pendingMenu = -1;
		if (GameState.sprites[45] == null) {
			FixedMath.loadSprite(45);
		}
		// menuFont is only set when unset, so an existing font is kept.
		if (GameState.menuFont == null) {
			GameState.menuFont = GameState.sprites[45];
		}
		FixedMath.closeResource();
		
		GameState.refreshResources();
	}
	
	// help screen
	
	public static void showHelpScreen() {
		GameState.pendingMenu = -1;
		if (GameState.sprites[46] == null)
			FixedMath.loadSprite(46);
		FixedMath.closeResource();
		
		GameState.refreshResources();
	}
	
	
	// other screens
	
	static void drawItemList() {
		drawSplash();
		
		int baseY = 94;
		int firstIdx = 0;
		// With fewer than two items entry 0 is hidden. The list starts one row down and is shifted
		// by half a 14-px row to stay centred, so it starts at y 101.
		if (GameState.itemCount < 2) {
			firstIdx = 1;
			baseY += 7;
		}
		for (int idx = firstIdx; idx < 7; ++idx) {
			if (GameState.cursor == idx) {
				GameState.menuFont.setPalette(0);
				FixedMath.drawAnim(GameState.cursorAnim, GameState.screen, 10, baseY + (idx-firstIdx)*14 + 7, 6);
			}
			else {
				GameState.menuFont.setPalette(1);
			}
			GameState.textWidth = GameState.menuFont.getTextWidth(GameState.strings[GameState.itemIds[idx]]);
			if (GameState.textWidth > 176-22-22) {
				// text too wide: scroll it back and forth inside the clip
				GameState.scrollOffsets[0] += GameState.scrollDir;
				// Every overwide entry shares scrollOffsets[0], which bounces between plus and
				// minus the overflow. For example, width 150 in a 132-px area overflows by 18,
				// giving a range of -18 to 18.
				if (Math.abs(GameState.scrollOffsets[0]) >= GameState.textWidth - (176-22-22)) {
					GameState.scrollDir = -GameState.scrollDir;
				}
				GameState.screen.setClip(22, 0, 176-22-22, 220);
				GameState.menuFont.drawString(GameState.screen, GameState.strings[GameState.itemIds[idx]], 176/2 + GameState.scrollOffsets[0], baseY + (idx-firstIdx)*14, 17);
				GameState.screen.setClip(0, 0, 176, 220);
			}
			else {
				GameState.menuFont.drawString(GameState.screen, GameState.strings[GameState.itemIds[idx]], 176/2, baseY + (idx-firstIdx)*14, 17);
			}
		}
		FixedMath.drawSoftKeys(1, -1);
	}
	
	public static void initMenu() {
		if (GameState.titleSprite == null) {
			GameState.titleSprite = new Sprite();
			FixedMath.openResource("/sp", false);
			GameState.titleSprite.loadData(FixedMath.readResource(0, true));
			GameState.refreshResources();
			
			GameState.titleSprite.setBounds(0, 0, -1, -1);
			GameState.titleSprite.setBounds(1, 4, 18, -1);
			GameState.titleSprite.finish();
			
			FixedMath.closeResource();
		}
	}
	
	private static void resetGameState() {
		GameState.releaseSprite(43);
		GameState.titleSprite = null;
		GameState.cursorAnim = null;
		// Clearing pendingLoad sends later requests for states 6, 7, 9 and 10 to state 31.
		GameState.pendingLoad = false;
		GameState.refreshResources();
	}

	
	// game update
	
	static void updateMenuInput() {
		if (!GameState.initialized) {
			GameState.playTrack(0, true, 0);
			GameState.initialized = true;
		}
		
		if (GameState.keyPressed(2304)) {
			// The cursor wraps over items 0 to 6. Item 0 is skipped while itemCount is below 2.
			if (++GameState.cursor >= 7) {
				if (GameState.itemCount < 2) {
					GameState.cursor = 1;
				}
				else {
					GameState.cursor = 0;
				}
			}
		}
		else if (GameState.keyPressed(1028)) {
			if (--GameState.cursor < 0 || (GameState.itemCount < 2 && GameState.cursor < 1)) {
				GameState.cursor = 6;
			}
		}
		
		if (GameState.keyPressed(49184)) {
			GameState.playTrack(14, true, 0);
			switch (GameState.cursor) {
				case 0:
					GameState.levelsLocked = false;
					if ((GameState.maxProgress >= GameState.levelStarts[1])) {
						if ((GameState.bossPhase == 0) && (GameState.hasExtra) && (!GameState.hasBonus)) {
							GameState.pendingState = 7;
							changeState(28);
						}
						else if (GameState.bossPhase == 1) {
							++GameState.bossPhase;
							GameState.advanceStage(true);
							GameState.pendingState = 7;
							changeState(29);
						}
						else {
							changeState(7);
						}
					}
					else {
						changeState(7);
					}
					
					GameState.selectedLevel = 0;
					// The last levelStarts entry is the end of the final group, so it is never
					// chosen. With levelStarts {0,4,8} and maxProgress 5 this selects group 1.
					for (int idx = 1; idx < GameState.levelStarts.length-1; ++idx) {
						if (GameState.levelStarts[idx] <= GameState.maxProgress) {
							GameState.selectedLevel = idx;
						}
					}
					
					GameState.levelCursor = GameState.maxProgress;
					// The level cursor is capped at 7.
					if (GameState.levelCursor >= 8) {
						GameState.levelCursor = 7;
					}
					GameState.requestRedraw();
					break;
				
				case 1:
					GameState.cursor = 1;
					if (GameState.itemCount > 1) {
						openResultScreen(14, 9, 23, 0);
					}
					else {
						changeState(14);
					}
					GameState.requestRedraw();
					break;
				
				case 2:
					changeState(23);
					break;
				
				case 3:
					GameState.cursor = 0;
					changeState(15);
					break;
				
				case 4:
					changeState(18);
					break;
				
				case 5:
					changeState(17);
					break;
				
				case 6:
					openResultScreen(-1, 9, 22, 0);
					break;
			}
		}
		else {
			FixedMath.advanceAnim(GameState.cursorAnim);
		}
	}

	static void updateSelectionInput() {
		if (GameState.keyPressed(8256)) {
			GameState.dirty = true;
			++GameState.selectedLevel;
			if (GameState.selectedLevel >= GameState.levelStarts.length - 1) {
				GameState.selectedLevel = 0;
			}
			// Group g covers indices levelStarts[g] up to levelStarts[g+1]-1. Moving forward wraps
			// to group 0, and falls back to 0 when the new group starts beyond the unlocked items.
			GameState.levelCursor = GameState.levelStarts[GameState.selectedLevel];
			if (GameState.levelCursor >= GameState.itemCount) {
				GameState.selectedLevel = 0;
				GameState.levelCursor = 0;
			}
		}
		else if (GameState.keyPressed(4112)) {
			GameState.dirty = true;
			--GameState.selectedLevel;
			if (GameState.selectedLevel < 0) {
				GameState.selectedLevel = GameState.levelStarts.length - 2;
			}
			// This walks back until a group starts inside the unlocked items, which requires
			// levelStarts[0] < itemCount.
			while ((GameState.levelCursor = GameState.levelStarts[GameState.selectedLevel]) >= GameState.itemCount) {
				--GameState.selectedLevel;
			}
		}
		
		if (GameState.keyPressed(2304)) {
			GameState.dirty = true;
			++GameState.levelCursor;
			if ((GameState.levelCursor >= GameState.itemCount) || (GameState.levelCursor >= GameState.levelStarts[GameState.selectedLevel+1])) {
				GameState.levelCursor = GameState.levelStarts[GameState.selectedLevel];
			}
		}
		else if (GameState.keyPressed(1028)) {
			GameState.dirty = true;
			--GameState.levelCursor;
			if (GameState.levelCursor < GameState.levelStarts[GameState.selectedLevel]) {
				GameState.levelCursor = GameState.levelStarts[GameState.selectedLevel+1] - 1;
				// The wrap lands on the group's last index, pulled back to the last unlocked item.
				while (GameState.levelCursor >= GameState.itemCount) {
					--GameState.levelCursor;
				}
			}
		}
		
		
		if (GameState.keyPressed(49184)) {
			GameState.playSound(14);
			GameState.selectedSlot = GameState.levelCursor;
			GameState.currentLevel = GameState.levelIds[GameState.selectedSlot];
			changeState(6);
			GameState.requestRedraw();
		}
		else if (GameState.keyPressed(65536)) {
			changeState(9);
			GameState.requestRedraw();
		}
		FixedMath.advanceAnim(GameState.cursorAnim);
	}
	
	
	// draw
	
	public static void drawLevelList(boolean render) {
		// When not dirty, the clear is limited to the clip band. The clip is then restored to full
		// screen for drawing.
		if (!GameState.dirty) {
			// update clip region
			GameState.screen.setClip(0, GameState.clipTop, 176, GameState.clipHeight);
		}
		else {
			GameState.screen.setClip(0, 0, 176, 220);
		}
		
		GameState.screen.setColor(0);
		GameState.screen.fillRect(0, 0, 176, 220);
		GameState.screen.setClip(0, 0, 176, 220);
		
		if (GameState.dirty) {
			if (GameState.sprites[43] == null) {
				GameState.pendingMenu = -1;
				if (GameState.sprites[43] == null) {
					FixedMath.loadSprite(43);
				}
				
				FixedMath.closeResource();
				GameState.refreshResources();
			}
			
			GameState.sprites[43].draw(GameState.screen, 6, 176/2, 220/2, 0, 0, 0);
			GameState.menuFont.setPalette(1);
			GameState.menuFont.drawString(GameState.screen, GameState.strings[51 + GameState.selectedLevel], 176/2, GameState.listY, 3);
		}
		GameState.drawBackdrop();
		
		if (GameState.itemCount > GameState.levelStarts[1]) {
			TaskScheduler.drawSprite(46, GameState.screen, 49, 20, GameState.listY, 3);
			TaskScheduler.drawSprite(46, GameState.screen, 50, 176-20, GameState.listY, 3);
		}
		
		TaskScheduler.drawSprite(43, GameState.screen, GameState.selectedLevel, 176/2, 220/2, 0);
		int rowY = 220-88;
		
		int rowHeight = GameState.menuFont.measureText("") + 10;
		
		int idx;
		for (idx = GameState.levelStarts[GameState.selectedLevel]; idx < GameState.levelStarts[GameState.selectedLevel+1] && idx < GameState.levelStarts[GameState.selectedLevel] + GameState.itemCount; ++idx) {
			if (idx == GameState.levelCursor) {
				GameState.menuFont.setPalette(0);
				
				if (idx < GameState.maxProgress) {
					TaskScheduler.drawSprite(46, GameState.screen, 47, 176-12, rowY, 0);
				}
				TaskScheduler.drawSprite(44, GameState.screen, 0, 8, rowY, 6);
				
				GameState.screen.setColor(GameState.highlightColor);
				GameState.screen.drawLine(0, rowY+6, 176, rowY+6);
			}
			else {
				// Locked entries and entries past itemCount use palette 2.
				if (!GameState.levelsLocked && idx < GameState.itemCount) {
					GameState.menuFont.setPalette(1);
				}
				else {
					GameState.menuFont.setPalette(2);
				}
				
				if (idx < GameState.maxProgress) {
					TaskScheduler.drawSprite(46, GameState.screen, 46, 176-12, rowY, 0);
				}
			}
			
			GameState.menuFont.drawString(GameState.screen, GameState.strings[54 + idx], 20, rowY, 6);
			rowY += rowHeight;
		}
		
		FixedMath.drawSoftKeys(1, 2);
		// The next call clears only the clip band unless something sets dirty again.
		GameState.dirty = false;
	}
	
	// options menu
	
	static void updateOptionsInput() {
		FixedMath.advanceAnim(GameState.cursorAnim);
		
		if (GameState.keyPressed(49184)) {
			switch (GameState.cursor) {
				case 2:
					openResultScreen(27, 15, 23, 0);
					break;
				
				case 3:
					GameState.pendingState = 15;
					changeState(28);
					break;
			}
		}
		else if (GameState.keyPressed(65536)) {
			changeState(9);
		}
		else if (GameState.keyPressed(4112) || GameState.keyPressed(8256)) {
			switch (GameState.cursor) {
				case 0:
					GameState.toggles[1] = !GameState.toggles[1];
					GameState.toggles[0] = !GameState.toggles[0];
					if (GameState.toggles[1]) {
						// This blocks the calling thread, restarting track 0 every 50 ms until
						// isReady reports true.
						while (!GameState.isReady()) {
							GameState.playTrack(0, true, 0);
							
							try {
								Thread.sleep(50);
							} catch (Exception e) {
							}
						}
					}
					else {
						GameState.resetWorld();
					}
					break;
				
				case 1:
					if (GameState.keyPressed(8256)) {
						// optionIndex takes optionCount+1 values: with optionCount 3 it cycles 0,
						// 1, 2, 3.
						if (++GameState.optionIndex > GameState.optionCount) {
							GameState.optionIndex = 0;
						}
					}
					else {
						if (--GameState.optionIndex < 0) {
							GameState.optionIndex = GameState.optionCount;
						}
					}
					break;
			}
		}
		else if (GameState.keyPressed(1028)) {
			// Row 3 exists only with hasBonus. Without it, up from 0 lands on 2 and down from 2
			// wraps to 0.
			if (--GameState.cursor < 0) {
				GameState.cursor = 3;
			}
			if (!GameState.hasBonus && (GameState.cursor == 3)) {
				--GameState.cursor;
			}
		}
		else if (GameState.keyPressed(2304)) {
			if (++GameState.cursor >= 4) {
				GameState.cursor = 0;
			}
			if (!GameState.hasBonus && (GameState.cursor == 3)) {
				GameState.cursor = 0;
			}
		}
	}
	
	static void drawMainMenu() {
		drawSplash();
		GameState.screen.setClip(0, 0, 176, 220);
		
		String leftText = null;
		String rightText = null;
		for (int row = 0; row < 4; ++row) {
			switch (row) {
				case 0:
					leftText = GameState.strings[32];
					if (GameState.toggles[1]) {
						rightText = GameState.strings[34];
					}
					else {
						rightText = GameState.strings[35];
					}
					break;
				case 1:
					leftText = GameState.strings[33];
					rightText = GameState.strings[28 + GameState.optionIndex];
					break;
				case 2:
					leftText = null;
					rightText = GameState.strings[18];
					break;
				case 3:
					leftText = null;
					rightText = GameState.strings[124];
					break;
			}
			
			// Row 3 is hidden without hasBonus.
			if (GameState.hasBonus || (row != 3)) {
				int savedCursor = GameState.cursor;
				int origRow = row;
				if (!GameState.hasBonus && (row > 3)) {
					--row;
					--GameState.cursor;
				}
				
				if (GameState.cursor == row) {
					// The arrows sit 5 px outside the centred right-hand text.
					int half = (GameState.menuFont.getTextWidth(rightText)/2) + 5;
					
					if (leftText != null) {
						TaskScheduler.drawSpriteInstance(GameState.sprites[46], GameState.screen, 50, 176/2+30 - half, 120 + row*14 + 7-3, 0);
						TaskScheduler.drawSpriteInstance(GameState.sprites[46], GameState.screen, 49, 176/2+30 + half, 120 + row*14 + 7-3, 0);
					}
					GameState.menuFont.setPalette(0);
					FixedMath.drawAnim(GameState.cursorAnim, GameState.screen, 176/2-80, 120 + row*14 + 7, 6);
				}
				else {
					if (origRow == 3) {
						GameState.menuFont.setPalette(3);
					}
					else {
						GameState.menuFont.setPalette(1);
					}
				}
				
				if (leftText != null) {
					GameState.menuFont.drawString(GameState.screen, leftText, 176/2-70, 120 + row*14, 20);
					GameState.menuFont.drawString(GameState.screen, rightText, 176/2+30, 120 + row*14, 17);
				}
				else {
					GameState.menuFont.drawString(GameState.screen, rightText, 176/2, 120 + row*14, 17);
				}
				
				GameState.cursor = savedCursor;
				row = origRow;
			}
		}
		
		if ((GameState.cursor == 2) || (GameState.cursor == 3)) {
			FixedMath.drawSoftKeys(1, 2);
		}
		else {
			FixedMath.drawSoftKeys(-1, 2);
		}
	}
	
	static void drawOptionsMenu() {
		drawSplash();
		
		GameState.menuFont.setPalette(1);
		GameState.menuFont.drawString(GameState.screen, GameState.strings[27], 88, 110, 3);
		for (int row = 0; row < 4; ++row) {
			if (GameState.cursor == row) {
				GameState.menuFont.setPalette(0);
				FixedMath.drawAnim(GameState.cursorAnim, GameState.screen, 40, 130 + row*14 + 7, 6);
			}
			else if (row >= GameState.optionCount+1) {
				continue;
			}
			else {
				GameState.menuFont.setPalette(1);
			}
			GameState.menuFont.drawString(GameState.screen, GameState.strings[28 + row], 60, 130 + row*14, 20);
		}
		
		GameState.uiFont.setPalette(0);
		GameState.drawCaption(GameState.uiFont, GameState.strings[119]);
		
		FixedMath.drawSoftKeys(1, 2);
	}
	
	static void drawCredits() {
		drawSplash();
		int lineY = 5;
		if (GameState.fullList) {
			GameState.screen.setClip(0, 0, 176, 195);
		}
		else {
			GameState.screen.setClip(0, 92, 176, 100);
			lineY = 80;
		}
		
		int y = GameState.menuY;
		for (int idx = 0; idx < GameState.menuItems.length; ++idx) {
			// Entries are spaced 18 px below menuY. Entries above lineY are skipped, and drawing
			// stops past y 210.
			if ((y += 18) >= lineY) {
				if (y > 210) {
					break;
				}
				GameState.uiFont.drawLabel(GameState.screen, GameState.menuItems[idx], 88, y, 17);
			}
		}
		
		if (GameState.fullList) {
			FixedMath.drawSoftKeys(9, -1);
		}
		else {
			FixedMath.drawSoftKeys(-1, 2);
		}
	}
	
	static void drawHighScores() {
		drawSplash();
		
		int rowY = 65;
		GameState.uiFont.setPalette(1);
		GameState.uiFont.drawString(GameState.screen, GameState.strings[96], 176/2, 65, 17);
		
		rowY += 18;
		// The arrow spacing alternates every two frames.
		if ((GameState.frameCounter % 4) < 2) {
			GameState.uiFont.drawString(GameState.screen, "<  " + GameState.strings[0x1C + GameState.scoreTab] + "  >", 176/2, 83, 3);
		}
		else {
			GameState.uiFont.drawString(GameState.screen, "< " + GameState.strings[0x1C + GameState.scoreTab] + " >", 176/2, 83, 3);
		}
		
		rowY += 6;
		GameState.screen.setColor(0xE2C684);
		GameState.screen.drawLine(0, 89, 176, 89);
		
		
		// rowY is 95 here, 6 px below the divider at 89.
		rowY += 6;
		GameState.uiFont.setPalette(1);
		int rank, offs, score, total = 0;
		for (int idx = 0; idx < 8; ++idx) {
			rank = idx + 1;
			GameState.uiFont.drawString(GameState.screen, Integer.toString(rank), 15, rowY, 20);
			GameState.uiFont.drawString(GameState.screen, GameState.strings[54+idx], 93, rowY, 17);
			// Scores are stored eight per tab, so tab 2, row 3 is entry 19. Non-positive scores
			// show a placeholder and are left out of the total.
			offs = idx + (GameState.scoreTab << 3);
			if (GameState.scores[offs] > 0) {
				score = GameState.scores[offs];
				total += score;
				GameState.uiFont.drawString(GameState.screen, GameState.formatScore(score), 176-5, rowY, 24);
			}
			else {
				GameState.uiFont.drawString(GameState.screen, "_ _ _", 176-5, rowY, 24);
			}
			
			rowY += 12;
		}
		
		GameState.screen.drawLine(0, rowY, 176, rowY);
		rowY += 5;
		
		GameState.drawTextAt(GameState.strings[114], 176/2, rowY, 17);
		GameState.drawTextAt(GameState.formatScore(total), 176-5, rowY, 24);
		FixedMath.drawSoftKeys(-1, 2);
	}
	
	/**
	 * cursor works as a step counter here and is raised once per call. Count 10 unloads the old
	 * level and loads the tileset, 20 reads scene data, 25 builds the layers, 30 to 71 load stages
	 * 0 to 41, and 72 closes the resource. From 100 on, the final setup below runs. Any other
	 * count only refreshes resources and sleeps 10 ms.
	 */
	static void updateLoading() {
		if (GameState.cursor < 100) {
			int level = GameState.currentLevel;
			if (GameState.cursor == 10) {
				unloadGame(true);
				loadLevel(level);
			}
			else if (GameState.cursor == 20) {
				FixedMath.openResource("/sence", false);
				GameState.actorData = FixedMath.readResource(level << 1, true);
				GameState.stageData = FixedMath.readResource((level << 1) + 1, true);
				FixedMath.closeResource();
				GameState.setupScene(level);
			}
			else if (GameState.cursor == 25) {
				GameState.layerTiles = new byte[GameState.layerCount][];
				GameState.layerTileMap = new short[GameState.layerCount][];
				GameState.layerWidths = new int[GameState.layerCount];
				GameState.layerHeights = new int[GameState.layerCount];
				GameState.layerSizes = new int[GameState.layerCount];
				
				FixedMath.openResource(GameState.sceneFiles[level], false);
				// Each layer has three resources: a header (size and tile table),
				// the tile map, and per-tile flags that are merged into tilePalette
				// two bits per layer.
				for (int layer = 0; layer < GameState.layerCount; ++layer) {
					// Layer n uses resources 3n (header), 3n+1 (tile map) and 3n+2 (flags), so
					// layer 1 reads 3, 4 and 5.
					int offset;
					byte[] header = FixedMath.readResource(offset = layer * 3, false);
					GameState.layerTiles[layer] = FixedMath.readResource(offset + 1, true);
				
					// Header layout: width short at byte 0, height short at byte 2, entry count
					// byte at 4, then that many shorts from byte 5. A count of 3 reads shorts at
					// 5, 7 and 9, so the header needs at least 11 bytes.
					GameState.layerWidths[layer]  = FixedMath.readShort(header, 0);
					GameState.layerHeights[layer] = FixedMath.readShort(header, 2);
					GameState.layerSizes[layer]   = GameState.layerWidths[layer] * GameState.layerHeights[layer];
					
					int tileCount;
					GameState.layerTileMap[layer] = new short[tileCount = header[4] & 0xff];
					int off = 5;
					for (int t = 0; t < tileCount; ++t, off += 2) {
						GameState.layerTileMap[layer][t] = FixedMath.readShort(header, off);
					}
					
					if (layer == 0) {
						// first layer loads the base palette data directly
						GameState.tilePalette = FixedMath.readResource(offset + 2, true);
					}
					else {
						byte[] flagsBytes = FixedMath.readResource(offset + 2, true);
						for (int p = 0; p < GameState.tilePalette.length; ++p) {
							if (p >= flagsBytes.length)
								break;
							// Layer n's flag bits are shifted left by 2n, so layer 1 lands in bits
							// 2 and up. drawTile shifts them back the same way. Layer 0 must run
							// first because it creates tilePalette. Flag bytes past the palette's
							// length are ignored, and a shorter flag array leaves the rest of the
							// palette unchanged.
							GameState.tilePalette[p] = (byte)(GameState.tilePalette[p] | (flagsBytes[p] << (layer << 1)));
						}
					}
				}
				
				FixedMath.closeResource();
				GameState.refreshResources();
				
				GameState.mapWidth  = GameState.layerWidths[0];
				GameState.mapHeight = GameState.layerHeights[0];
				GameState.mapPixelW   = GameState.mapWidth << 12;  // width * 4096
				GameState.mapPixelH   = GameState.mapHeight << 12; // height * 4096
				
				GameState.pendingMenu = -1;
				
			}
			else if (GameState.cursor >= 30 && GameState.cursor-30 < 42) {
				int stage = GameState.cursor - 30;
				int zero = 0;
				FixedMath.ensureLoaded(stage);
			}
			else if (GameState.cursor - 30 >= 42 && GameState.cursor - 30 < 84) {
				int stage = GameState.cursor - 30 - 42;
				int zero = 0;
				if (stage == 0) {
					FixedMath.closeResource();
					GameState.refreshResources();
				}
			}
			else if (GameState.cursor - 30 == 84) {
				GameState.resetWorld();
			}
			
			GameState.refreshResources();
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		else if (GameState.cursor >= 100) {
			
			GameState.heroActor = null;
			GameState.scoreOffset = 76;
			
			GameState.releaseSprite(44);
			if (GameState.sprites[45] != null) {
				GameState.releaseSprite(45);
				GameState.menuFont = null;
			}
			GameState.initHud();
			
			GameState.refreshResources();
			
			for (int layer = 0; layer < GameState.layerCount; ++layer) {
				// This remaps the per-frame visuals read by loadLevel into tile-map order: entry t
				// takes old[map[t]]. Negative map entries stay 0, and every non-negative entry
				// must index old.
				byte[] old = GameState.layerVisuals[layer];
				GameState.layerVisuals[layer] = new byte[GameState.layerTileMap[layer].length];
				for (int t = 0; t < GameState.layerTileMap[layer].length; ++t) {
					if (GameState.layerTileMap[layer][t] >= 0) {
						GameState.layerVisuals[layer][t] = old[GameState.layerTileMap[layer][t]];
					}
				}
			}
			GameState.refreshResources();
			
			GameState.refreshResources();
			GameState.viewW = 176;
			GameState.viewH = 204;
			// Each size is rounded up to a multiple of 16 and is at least one tile larger than the
			// view. Width is 176+16+15 = 207, which masks to 192. Height is 204+16+15 = 235, which
			// masks to 224.
			GameState.bufW = (176 + 16 + 0xf) & -0x10;
			GameState.bufH = (204 + 16 + 0xf) & -0x10;
			GameState.scrollMarginX = 12;
			GameState.scrollMarginY = 14;
			
			GameState.backGraphics = (GameState.backImage = Image.createImage(GameState.bufW, GameState.bufH)).getGraphics();
			
			TaskScheduler.resetScrollState();
			GameState.refreshResources();
			
			enterGameState(2);
			GameState.refreshResources();
			
			Actor.mapW = GameState.mapWidth;
			Actor.mapH = GameState.mapHeight;
			Actor.tileW = 16;
			Actor.tileH = 16;
			Actor.tileFlags = GameState.tileFlags;
			
			Actor.workA = new short[0xca];
			Actor.workB = new short[0xca];
			Actor.workC = new short[0xca];
			Actor.workD = new short[0xca];
			Actor.workE = new short[0xca];
			Actor.spriteTable = Sprite.spriteData;
			
			// The table is split into four equal quarters, and the offsets mark where quarters 2,
			// 3 and 4 begin. A length of 100 gives 25, 50 and 75. Any remainder from a length not
			// divisible by 4 falls into the last quarter.
			int quarter = Actor.spriteTable.length >> 2;
			Actor.offsetA = quarter;
			Actor.offsetB = quarter + quarter;
			Actor.offsetC = quarter + quarter + quarter;
			
			GameLogic.initTables();
			GameState.refreshResources();
			GameState.resetWorld();
			
		}
		
		++GameState.cursor;
	}
	
	// pause game state
	
	public static void pauseGame() {
		// The current state is saved first because changeState overwrites it.
		GameState.savedState = GameState.state;
		changeState(3);
	}

	
	public static void handleBackKey() {
		if (GameState.soundEnabled() && (!GameState.confirmPending)) {
			FixedMath.startText(GameState.strings[125]);
			GameState.textTimer = 40;
			GameState.textDuration = 10;
			GameState.textShown = true;
			changeState(30);
		}
		else {
			// This avoids re-entering state 4 and replaying its track if it is already active.
			if (GameState.state != 4) {
				changeState(4);
			}
			if (Actor.player != null) {
				Actor.player.setDrawMode(108);
			}
			GameState.confirmPending = false;
		}
	}
	
	public static void changeState(int newState) {
		// Every state change resets dirty, cursor and the eight scroll offsets first. Individual
		// cases may then set cursor again.
		GameState.dirty = true;
		GameState.cursor = 0;
		for (int idx = 0; idx < 8; ++idx) {
			GameState.scrollOffsets[idx] = 0;
		}
		GameState.requestRedraw();
		
		switch (newState) {
			case 1:
				GameState.resetWorld();
				GameState.menuActive = false;
				
				resetGameState();
				
				GameState.heroActor = new Actor(44, 1, 0x5800, 0xd200, (byte)0, (byte)-1);
				
				GameState.cursor = 0;
				GameState.startupPhase = 0;
				GameState.refreshResources();
				GameState.playTrack(1, true, 0);
				break;
			
			case 2:
				GameState.currentMenu = null;
				break;
			
			case 3:
				GameState.loadScores();
				GameState.playTrack(2, true, 0);
				GameState.randomIndex = GameState.randomInt(0, GameState.dictOrder.length);
				break;
			
			case 4:
				GameState.playTrack(3, true, 0);
				GameState.cursor = 0;
				FixedMath.computeScore();
				break;
			
			case 5:
				GameState.cursor = 0;
				break;
			
			case 6:
				// States 6, 7, 9 and 10 record the request and go to state 31 while pendingLoad is
				// false. The return keeps the outer call from overwriting state 31 with the
				// requested state.
				GameState.lastRequest = 6;
				if (!GameState.pendingLoad) {
					changeState(31);
					return;
				}
				break;
			
			case 7:
				GameState.lastRequest = 7;
				if (!GameState.pendingLoad) {
					changeState(31);
					return;
				}
				
				if (GameState.itemCount == 0) {
					// The level list needs at least one unlocked entry. updateSelectionInput
					// relies on this to end its backward search.
					GameState.itemCount = 1;
				}
				
				GameState.playTrack(0, true, 0);
				GameState.cursor = 0;
				break;
			
			case 9:
				GameState.lastRequest = 9;
				if (!GameState.pendingLoad) {
					changeState(31);
					return;
				}
				
				GameState.currentMenu = null;
				GameState.menuActive = true;
				GameState.fullList = false;
				if (GameState.itemCount < 2) {
					GameState.cursor = 1;
				}
				else {
					GameState.cursor = 0;
				}
				break;
			
			case 10:
				GameState.lastRequest = 10;
				if (!GameState.pendingLoad) {
					changeState(31);
					return;
				}
				GameState.playTrack(0, true, 0);
				GameState.initialized = false;
				break;
			
			case 13:
				GameState.heroActor = null;
				break;
			
			case 14:
				GameState.cursor = 1;
				GameState.itemCount = 0;
				GameState.selectedLevel = 0;
				GameState.selectedSlot = 0;
				GameState.levelCursor = 0;
				GameState.currentLevel = 0;
				break;
			
			case 15:
			case 28:
			case 29:
				break;
			
			case 17:
				// The list is built once. The version is appended to entry 1 and then dropped,
				// since the entry now holds it.
				if (GameState.menuItems == null) {
					FixedMath.loadPage(3);
					GameState.menuItems = FixedMath.loadStrings(0, 0x51);
					FixedMath.clearStrings();
					
					// append the MIDlet version to the second line
					if (GameState.version == null) {
						GameState.version = ((MIDlet)GloftBIAH.midlet).getAppProperty("MIDlet-Version");
					}
					
					GameState.menuItems[1] += ' ' + GameState.version;
					GameState.version = null;
					GameState.menuY = 220 - 56;
					GameState.menuTopOffset = -3;
				}
				break;
			
			case 18:
				// cursor briefly holds the previous state, so scores are loaded only when coming
				// from state 5.
				GameState.cursor = GameState.state;
				resetGameState();
				if (GameState.cursor == 5) {
					GameState.loadScores();
				}
				GameState.pendingMenu = -1;
				
				FixedMath.loadSprite(0);
				FixedMath.loadSprite(6);
				FixedMath.loadSprite(16);
				FixedMath.loadSprite(34);
				FixedMath.loadSprite(40);
				FixedMath.closeResource();
				GameState.refreshResources();
				GameState.menuScroll = 0;
				break;
			
			case 23:
				GameState.resetMenu();
				break;
			
			case 27:
				GameState.resetWorldState();
				break;
			
			default:
				(new StringBuffer()).append("Unknown state in ChangeGameState").append(newState).toString();
				break;
		}
		// Unknown states reach the default case and still become the current state.
		GameState.state = newState;
		(new StringBuffer()).append("Game state change to ").append(newState).toString();
		GameState.requestRedraw();
	}

	
	
	static void loadLevel(int slot) {
		FixedMath.openResource(GameState.tilesetFiles[GameState.levelTilesets[slot]], false);
		
		GameState.layerCount = 2;
		GameState.layerSprites = new Sprite[GameState.layerCount];
		GameState.layerVisuals = new byte[GameState.layerCount][];
		
		for (int layer = 0; layer < GameState.layerCount; ++layer) {
			int idx = layer;
			GameState.layerSprites[idx] = new Sprite();
			// Layer n reads its sprite data from resource 2n and its visual bytes from 2n+1 of the
			// level's tileset file.
			GameState.layerSprites[idx].loadLayerData(FixedMath.readResource(idx << 1, true), 0);
			GameState.layerVisuals[idx] = FixedMath.readResource((idx << 1) + 1, true);
		}
		
		// Runs while layerSprites is filled and before the resource is closed.
		updateAudioState();
		
		FixedMath.closeResource();
	}
	
	private static void updateAudioState() {
		// Both layers switch to palette 0 when muted and palette 1 otherwise, but only when
		// soundEnabled is true.
		if (GameState.soundEnabled()) {
			if (GameState.muted) {
				GameState.layerSprites[0].setPalette(0);
				GameState.layerSprites[1].setPalette(0);
			}
			else {
				GameState.layerSprites[0].setPalette(1);
				GameState.layerSprites[1].setPalette(1);
			}
		}
	}
	
	public static void unloadGame(boolean clearAll) {
		GameState.pendingLoad = false;
		GameState.initialized = false;
		if (Actor.actorCache != null) {
			Actor.actorCache = null;
		}
		
		// Only a full unload drops the rider, the reserve hero and the scene data, so a partial
		// unload can rebuild the same scene.
		if (clearAll) {
			if ((Actor.player != null) && (Actor.player.rider != null)) {
				if (Actor.player.rider.sprite != null) {
					Actor.player.rider.sprite.finish();
					Actor.player.rider.sprite = null;

				}
				
				Actor.player.rider = null;
			}
			if (Hero.reserveHero != null) {
				if (Hero.reserveHero.sprite != null) {
					Hero.reserveHero.sprite.finish();
					Hero.reserveHero.sprite = null;
				}
				Hero.reserveHero = null;
			}
		}
		
		GameState.subtitle = null;
		GameState.message = null;
		resetGameState();
		TaskScheduler.stopAllTasks();
		if (GameState.layerSprites != null) {
			for (int idx = 0; idx < GameState.layerSprites.length; ++idx) {
				if (GameState.layerSprites[idx] != null) {
					GameState.layerSprites[idx].finish();
					GameState.layerSprites[idx] = null;
				}
			}
			GameState.layerSprites = null;
		}

		GameState.layerVisuals = null;
		GameState.layerTileMap = null;
		GameState.layerTiles = null;
		GameState.layerWidths = null;
		GameState.layerHeights = null;
		GameState.layerSizes = null;
		GameState.tilePalette = null;
		
		GameState.tileFlags = null;
		GameState.rawTiles = null;
		if (clearAll) {
			TaskScheduler.stopAllTasks();
			GameState.actorData = null;
			GameState.stageData = null;
		}
		
		GameState.backImage = null;
		GameState.backGraphics = null;
		GameState.refreshResources();
		
		if (GameState.sprites != null) {
			for (int idx = 0; idx < 55; ++idx) {
				// Sprites 44 and 42 are always kept, and sprites 0 and 4 survive unless clearAll
				// is set.
				if ((idx != 44) && (idx != 42) && (clearAll || ((idx != 4) && (idx != 0)))) {
					if (GameState.sprites[idx] != null) {
						GameState.sprites[idx].finish();
						GameState.sprites[idx] = null;
					}
				}
			}
			// menuFont may point at sprite 45, which the loop above may have freed.
			GameState.menuFont = null;
		}
		
		GameLogic.clearWorld();
		
		GameState.restoreData = null;
		GameState.clearBuffers();
		
		Actor.tileFlags = null;
		Actor.workA = null;
		Actor.workB = null;
		Actor.workC = null;
		Actor.workD = null;
		Actor.workE = null;
		
		GameState.loadedLevel = null;
		FixedMath.setCameraMode(0);
		GameState.refreshResources();
	}
	
	
	static void updateFrame() {
		if (GameState.blinkTimer > 0) {
			// blinkTimer counts up while it is positive. Starting from 1, two calls return early
			// and the third resets it to 0 and draws.
			if (GameState.blinkTimer++ < 3) {
				return;
			}
			GameState.blinkTimer = 0;
		}
		updateAudioState();
		
		TaskScheduler.drawTiled(GameState.screen, 0, 0);
		GameState.screen.setClip(0, 0, 176, 204);
		// A wipe height of 110 covers both halves of the 220-pixel screen, so actors are neither
		// updated nor drawn while the screen is fully covered.
		if (GameState.wipeHeight != 110) {
			Graphics gfx = GameState.screen;
			int camX = GameState.cameraPos[0];
			int camY = GameState.cameraPos[1];
			int drawX = camX;
			Actor.drawCount = 0;
			
			if (GameState.useActorPool) {
				for (int row = 0; row < 3; ++row) {
					if (GameState.actorPool[row] != null) {
						for (int col = 99; col >= 0; --col) {
							if (GameState.actorPool[row][col] != null) {
								GameState.actorPool[row][col].update();
								if (GameLogic.rectsOverlap(GameState.actorPool[row][col].position, Actor.viewRect)) {
									Actor.drawQueue[Actor.drawCount] = GameState.actorPool[row][col];
									Actor.drawCount++;
								}
							}
						}
					}
				}
			}
			
			for (int idx = 0; idx < Actor.activeCount; ++idx) {
				if (Actor.activeActors[idx] != null && Actor.activeActors[idx].visible) {
					if (GameLogic.rectsOverlap(Actor.activeActors[idx].position, Actor.viewRect)) {
						Actor.drawQueue[Actor.drawCount] = Actor.activeActors[idx];
						Actor.drawCount++;
					}
				}
			}

			// sort the draw list by Y position (depth)
			for (int idx = 0; idx < Actor.drawCount - 1; ++idx) {
				for (int other = idx + 1; other < Actor.drawCount; ++other) {
					int keyA = Actor.drawQueue[idx].fixedPos[1] + Actor.drawQueue[idx].depthOffset;
					int keyB = Actor.drawQueue[other].fixedPos[1] + Actor.drawQueue[other].depthOffset;
					
					if (keyA > keyB) {
						// sort by depth
						Actor tmp = Actor.drawQueue[idx];
						Actor.drawQueue[idx] = Actor.drawQueue[other];
						Actor.drawQueue[other] = tmp;
					}
					else if (keyA == keyB && Actor.drawQueue[idx].id > Actor.drawQueue[other].id) {
						// sort by id at same depth
						Actor tmp = Actor.drawQueue[idx];
						Actor.drawQueue[idx] = Actor.drawQueue[other];
						Actor.drawQueue[other] = tmp;
					}
				}
			}
			
			for (int idx = 0; idx < Actor.drawCount; ++idx) {
				// Kind 9 with state[4] == 1 is drawn whatever muted is. The other branches draw or
				// hide an actor depending on muted, flag 0x10, flag 32 and whether it stands on a
				// tile with flag 32.
				if ((Actor.drawQueue[idx].kind == 9) && (Actor.drawQueue[idx].state[4] == 1)) {
					Actor.drawQueue[idx].draw(gfx, drawX, camY);
					Actor.drawQueue[idx] = null;
				}
				else {
					if (Actor.drawQueue[idx].id < 0) {
						if ((Actor.drawQueue[idx].flags & 0x10) != 0) {
							if (!GameState.muted) {
								Actor.drawQueue[idx].draw(gfx, drawX, camY);
							}
						}
						else if (GameState.muted == Actor.drawQueue[idx].testFlag(32)) {
							Actor.drawQueue[idx].draw(gfx, drawX, camY);
						}
					}
					else {
						if ((Actor.drawQueue[idx].flags & 0x10) != 0) {
							if (!GameState.muted) {
								Actor.drawQueue[idx].draw(gfx, drawX, camY);
							}
						}
						else if (isPixelBlocked(Actor.drawQueue[idx].fixedPos[0] >> 8, Actor.drawQueue[idx].fixedPos[1] >> 8, 32)) {
							if ((Actor.drawQueue[idx].hits > 0) || GameState.muted) {
								Actor.drawQueue[idx].draw(gfx, drawX, camY);
							}
						}
						else {
							try {
								if (!GameState.muted) {
									Actor.drawQueue[idx].draw(gfx, drawX, camY);
								}
							} catch (Exception e) {
								(new StringBuffer()).append("actor index ").append(Actor.drawQueue[idx].id).toString();
								
								if (!GameState.muted) {
									Actor.drawQueue[idx].draw(gfx, drawX, camY);
								}
							}
						}
					}
					
					// Each slot is cleared after use so the queue keeps no actor reference from
					// one frame to the next.
					Actor.drawQueue[idx] = null;
				}
			}
			
			if (Actor.player != null) {
				Actor.player.drawOverlay(gfx, drawX, camY);
			}
		}
		
		if (Actor.player != null) {
			// draw overlay based on health
			Actor focus = Actor.player;
			if (Actor.player.type == 13) {
				focus = Actor.player.rider;
			}
			
			// Below a third of maxHealth the red border is on for 15 of every 30 frames. For
			// example, with maxHealth 90 it flashes once health drops under 30.
			if (((focus.maxHealth / 3) > focus.health) && (((GameState.frameTime % 30) < 15))) {
				GameState.screen.setColor(0xff0000);
				GameState.screen.drawRect(0, 0, 175, 203);
			}
		}
		
		if (GameState.wipeHeight > 0) {
			GameState.screen.setClip(0, 0, 176, 220);
			GameState.screen.setColor(0);
			GameState.screen.fillRect(0, 0, 176, GameState.wipeHeight);
			GameState.screen.fillRect(0, 220 - GameState.wipeHeight, 176, GameState.wipeHeight);
			if (GameState.fadeMode == 1) {
				FixedMath.drawSoftKeys(15, -1);
				GameState.dirty = true;
			}
		}
		else {
			int hudX = 88;
			
			int iconFrame = 0;
			
			int isRider = 0;
			int combCount = -1;
			int ammo = -1;
			int ammoMax = -1;
			int swap = -1;
			
			int percent = 0;
			if ((Actor.player != null) && (Actor.player.type == 13)) {
				isRider = 1;
				combCount = Actor.player.rider.vitals[2];
				int currentHealth = Actor.player.rider.health;
				if (currentHealth > Actor.player.rider.maxHealth) {
					currentHealth = Actor.player.rider.maxHealth;
				}
				// Health is clamped so the percentage never exceeds 100. maxHealth must be
				// non-zero.
				percent = (currentHealth * 100) / Actor.player.rider.maxHealth;
			}
			else {
				if (Hero.mainHero.weapon[0] == 4) {
					iconFrame = 1;
				}
				else if (Hero.mainHero.vitals[0] == 6) {
					iconFrame = 2;
				}
				ammoMax = Hero.mainHero.vitals[2];
				ammo = ActorLogic.getY(Hero.mainHero.vitals);
				swap = ActorLogic.getY(Hero.mainHero.weapon);
				if (swap < 0) {
					swap = 0;
				}
				
				if (Actor.player == null) {
					percent = 30;
				}
				else {
					int currentHealth = Actor.player.health;
					if (currentHealth > Actor.player.maxHealth) {
						currentHealth = Actor.player.maxHealth;
					}
					percent = (currentHealth * 100) / Actor.player.maxHealth;
				}
			}
			
			
			int[] barColors = {-3795683, -2399744, -10634416};
			int barColor;
			if (percent < 30) {
				barColor = barColors[0];
			}
			else if (percent < 60) {
				barColor = barColors[1];
			}
			else {
				barColor = barColors[2];
			}
			
			// The bar is 0 to 30 px, filled as 4-px segments every 5 px. 100% gives 30, which is
			// six segments. 50% gives 15, which is three segments, at x = 15, 20 and 25.
			int barWidth = (percent * 30) / 100;
			// redraw the status bar only when something shown in it changed
			if ((GameState.dirty) || (GameState.cachedMode != iconFrame) || (GameState.cachedCurrent != ammo) || (GameState.cachedSecond != swap) || (GameState.cachedBar != barWidth) || (GameState.cachedCount != combCount) || (GameState.cachedTotal != ammoMax)) {
				GameState.screen.setClip(0, 204, 176, 16);
				GameState.sprites[40].draw(GameState.screen, 6, 176/2, 220 - 1, 0, 0, 20);
				if (isRider != 0) {
					GameState.sprites[40].draw(GameState.screen, 8, 176/2, 220-1, 0, 0, 20);
					int loopCount = combCount;
					for (int seg = 0; seg < loopCount; ++seg) {
						GameState.sprites[40].draw(GameState.screen, 7, hudX, 220 - 1, 0, 0, 20);
						hudX += 6;
					}
				}
				else {
					GameState.sprites[40].draw(GameState.screen, iconFrame, 176/2, 220-1, 0, 0, 20);
					
					String val = "" + ammo;
					val += "/";
					// The second number is what remains of the maximum: ammo 3 with a maximum of
					// 10 shows "3/7".
					val += (ammoMax - ammo);
					GameState.uiFont.setPalette(5);
					GameState.uiFont.drawString(GameState.screen, val, 176/2 + 2, 220, 0x24);
					val = "" + swap;
					GameState.uiFont.drawString(GameState.screen, val, 176 - 21, 220, 0x24);
				}
				
				GameState.screen.setColor(barColor);
				for (int seg = 0; seg < barWidth; seg += 5) {
					GameState.screen.fillRect(seg + 15, 220-11, 4, 3);
				}
				
				GameState.dirty = false;
				GameState.cachedMode = iconFrame;
				GameState.cachedCurrent = ammo;
				GameState.cachedSecond = swap;
				GameState.cachedBar = barWidth;
				GameState.cachedCount = combCount;
				GameState.cachedTotal = ammoMax;
				GameState.screen.setClip(0, 0, 176, 204);
			}
		}
		
		if (Actor.player != null && Actor.player.rider != null && Actor.player.rider.vitals != null && Actor.player.rider.vitals[1] == 0 && !GameState.helpShown) {
			GameState.helpShown = true;
			FixedMath.showTextById(81);
		}
		if (GameState.subtitle != null) {
			FixedMath.drawText();
		}
		if (GameState.message != null) {
			final Graphics msgGfx = GameState.screen;
			final String msg = GameState.message;
			if (GameState.messageFlags[2] >= 100) {
				String msgText = msg;
				int textW = GameState.uiFont.measureText(msgText) + 6;
				int baseY = 0;
				if (GameState.subtitle != null) {
					baseY += 38;
				}
				
				// frame shapes: 7 ints each (type, 4 coords, color, coord modes)
				int[] lines = GameState.textLines;
				int bh = textW;
				int lineY = baseY;
				int[] linesRef = lines;
				Graphics lineGfx = msgGfx;
				final int bottom = 2;
				final int right = 173;
				int lineColor;
				final int[] seg = new int[4];
				for (int lineIdx = 0; lineIdx < linesRef.length; lineIdx += 7) {
					for (int coord = 0; coord < 4; ++coord) {
						seg[coord] = linesRef[lineIdx + 1 + coord];
						
						// Coordinate c takes its mode from bits 4c to 4c+3 of the seventh int.
						// Mode 0 adds 2, mode 1 mirrors from 173, mode 2 adds lineY, mode 4 gives
						// lineY+bh-v, and any other mode keeps the value.
						int op = (linesRef[lineIdx + 6] >> (coord << 2)) & 0xf;
						if (op == 0) {
							seg[coord] += bottom;
						}
						else if (op == 1) {
							seg[coord] = right - seg[coord];
						}
						else if (op == 2) {
							seg[coord] += lineY;
						}
						else if (op == 4) {
							seg[coord] = lineY + bh - seg[coord];
						}
					}
					
					lineColor = linesRef[lineIdx + 5];
					lineGfx.setColor(lineColor);
					switch (linesRef[lineIdx]) {
						case 0: // line
							lineGfx.drawLine(seg[0], seg[1], seg[2], seg[3]);
							break;

						case 1: // rectangle
							// Rectangle corners are inclusive, hence the +1 on width and height.
							lineGfx.fillRect(seg[0], seg[1], (seg[2] - seg[0]) + 1, (seg[3] - seg[1]) + 1);
							break;
					}
				}
				
				
				GameState.uiFont.setPalette(4);
				GameState.uiFont.drawLabel(GameState.screen, msg, 176/2, baseY+6, 1);
			}
		}
	}
	
	
	// enterGameState
	
	static void enterGameState(int newState) {
		FixedMath.clearScreen();
		
		GameState.message = null;
		
		FixedMath.resetStats();
		
		GameState.state = newState;
		
		// A null argument means a fresh start: restoreData is cleared and no actor is filtered by
		// saved flags.
		initLevelData(null);
		
		GameState.resetWorld();
	}
	
	static void initLevelData(int[] args) {
		FixedMath.clearScreen();
		
		if (GameState.restoreData != null) {
			// The counter is bumped before snapshotStats runs, so the snapshot includes it.
			// Entries 0 to 5 of statsCurrent are then overwritten from statsBackup.
			++GameState.statsCurrent[2];
			FixedMath.snapshotStats();
			
			for (int idx = 0; idx <= 5; ++idx) {
				GameState.statsCurrent[idx] = GameState.statsBackup[idx];
			}
		}
		else {
			FixedMath.resetStats();
			Hero.hasMoved = false;
		}
		
		GameState.scrollPos[0] = 0;
		GameState.scrollPos[1] = 0;
		GameState.scrollPos[2] = 0x0;
		GameState.scrollPos[3] = 0x0;
		
		GameState.scrollMin[1] = 0;
		GameState.scrollMin[0] = 0;
		// Scroll limits are in pixels (tiles << 4). For example, a 40-tile-wide map is 640 px
		// wide, so this entry is 640 - 176 = 464.
		GameState.scrollMin[2] = (GameState.mapWidth << 4) - 176;
		GameState.scrollMin[3] = (GameState.mapHeight << 4) - 220;
		GameState.scrollMax[1] = GameState.scrollMin[1];
		GameState.scrollMax[0] = GameState.scrollMin[0];
		GameState.scrollMax[2] = GameState.mapWidth << 4;
		GameState.scrollMax[3] = GameState.mapHeight << 4;
		
		TaskScheduler.stopAllTasks();
		GameLogic.clearWorld();
		
		Actor.activeActors = new Actor[110];
		Actor.drawQueue = new Actor[100];
		Actor.activeCount = 0;
		Actor.pendingActors = new Actor[110];
		
		// world/camera setup
		GameState.cameraPos[0] = 0;
		GameState.cameraPos[1] = 0;
		GameState.cameraOffset[0] = 0;
		GameState.cameraOffset[1] = 0;
		GameState.targetOffset[0] = 0;
		GameState.targetOffset[1] = 0;
		
		int length;
		// A raw value of 0xff marks an empty cell and becomes flag 0. rawTiles must already be
		// loaded when this runs.
		GameState.tileFlags = new byte[length = GameState.rawTiles.length];

		for (int idx = 0; idx < length; ++idx) {
			GameState.tileFlags[idx] = GameState.rawTiles[idx];
			
			if ((GameState.tileFlags[idx] & 0xff) == 0xff) {
				GameState.tileFlags[idx] = 0;
			}
		}

		// attrTable holds triples of (mask, value, attribute). Every matching triple is applied,
		// so a later match overrides an earlier one, and tiles matching none keep attribute 0.
		GameState.tileAttrs = new byte[length = GameState.tileFlags.length];
		for (int idx = 0; idx < length; ++idx) {
			for (int k = 0; k < GameState.attrCount; ++k) {
				if ((GameState.tileFlags[idx] & GameState.attrTable[k * 3]) == GameState.attrTable[k * 3 + 1]) {
					GameState.tileAttrs[idx] = GameState.attrTable[k * 3 + 2];
				}
			}
		}
		
		int[] argsRef = args;
		int pos = 0;
		int index = 0;
		int[] fields = new int[GameState.maxActorFields + 4];
		// The scene resource keeps two entries per level: actor data at 2*level and stage data at
		// 2*level+1, the same layout read in updateLoading.
		if (GameState.actorData == null) {
			FixedMath.openResource("/sence", false);
			GameState.actorData = FixedMath.readResource(GameState.currentLevel << 1, true);
			FixedMath.closeResource();
		}
		byte[] data = GameState.actorData;
		Actor.actors = new Actor[GameState.actorCount];
		
		// Each actor record is one count byte followed by that many little-endian 16-bit fields,
		// and records repeat until the data is used up. The count may not exceed maxActorFields +
		// 4, the size of fields.
		while (index < data.length) {
			for (int f = 0; f < GameState.maxActorFields + 4; ++f) {
				fields[f] = 0;
			}
			int fieldCount = data[index++] & 0xff;
			for (int f = 0; f < fieldCount; ++f) {
				// little-endian signed 16-bit value
				fields[f] = (short)((data[index++] & 0xff) + ((data[index++] & 0xff) << 8));
			}
			
		
			
			// extract and process field data
			int actorType = fields[0];
			int actorId   = fields[1];
			// Positions are stored in 8-bit fixed point, so pixel 40 becomes 10240. One 16-pixel
			// tile is then 0x1000 units: 10240 / 4096 = tile 2.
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
					if (extra[0] == 1) {
						Actor.actors[actorId] = new Hero(actorType, x, y, extra);
						Actor.player = (Hero)Actor.actors[actorId];
						Actor.actors[actorId].visible = true;
						Actor.actors[actorId].init();
						
						if (GameState.optionIndex == 0) {
							// Option 0 doubles starting health, and maxHealth follows it so the
							// HUD percentage starts at 100.
							Actor.actors[actorId].health = Actor.actors[actorId].health << 1;
							Actor.actors[actorId].maxHealth = Actor.actors[actorId].health;
						}
						
						if (argsRef != null) {
							Hero.mainHero.fixedPos[0] = argsRef[0];
							Hero.mainHero.fixedPos[1] = argsRef[1];
							Hero.mainHero.setStat(2, argsRef[3], false);
							Hero.mainHero.setStat(4, argsRef[2], false);
							Hero.mainHero.health = Hero.mainHero.maxHealth;
						}
						FixedMath.syncToPlayer();
						Actor.actors[actorId].id = actorId;
						// The player record skips the rest of the loop, so the restore flags below
						// never hide or remove it. Its id is set just above instead.
						continue;
					}
					
					Actor.actors[actorId] = new Actor(actorType, x, y, extra);
				}
				else if (actorType == 1) {
					if (extra[0] >= 100) {
						Actor.actors[actorId] = new ActorSprite(actorType, x, y, extra);
					}
					else {
						Actor.actors[actorId] = new Actor(actorType, x, y, extra);
					}
				}
				else if (actorType == 11) {
					Actor.actors[actorId] = new ActorSprite(actorType, x, y, extra);
				}
				else if (actorType == 24) {
					Actor.actors[actorId] = new ActorSprite(actorType, x, y, extra);
				}
				else {
					Actor.actors[actorId] = new Actor(actorType, x, y, extra);
				}
				
			} catch (Exception e) {
				(new StringBuffer()).append("Error in CActor::CActor(). actor ID: ").append(actorId).toString();
				e.printStackTrace();
			}
			
			// The ID from the file is stored on the actor.
			Actor.actors[actorId].id = actorId;
			
			if (argsRef != null) {
				if (GameState.checkActorFlag(actorId, 1) == false) {
					// Actor is disabled, so delete it.
					Actor.actors[actorId] = null;
				}
				else {
					Actor.actors[actorId].visible = GameState.checkActorFlag(actorId, 2);
				}
			}
		}
		
		// consume actor data
		GameState.actorData = null;
		
		// INIT ALL ACTORS
		for (int idx = 0; idx < GameState.actorCount; ++idx) {
			if (Actor.actors[idx] != null) {
				try {
					if (Actor.actors[idx].visible) {
						Actor.actors[idx].init();
					}
					
				} catch (Exception e) {
					(new StringBuffer()).append("Error in CActor::Init(). actor ID: ").append(Actor.actors[idx].id).toString();
					e.printStackTrace();
				}
			}
		}
		
		if (argsRef == null) {
			GameState.restoreData = null;
		}
		else {
			// restoreData[4] holds the index of an actor to activate, or a negative value for
			// none. That actor must be an ActorSprite for the cast below, and it is moved onto the
			// player's position.
			if ((GameState.restoreData[4]) >= 0) {
				int idx;
				GameLogic.activateUnit(idx = GameState.restoreData[4]);
				FixedMath.copy2(Actor.actors[idx].fixedPos, Actor.player.fixedPos);
				((ActorSprite)Actor.actors[idx]).refresh();
			}
		}
		
		GameState.applyRestore(GameState.restoreData);
		
		GameState.initUnits();
		GameState.wipeHeight = 110;
		GameState.fadeMode = 0;
		FixedMath.setCameraMode(0);
		GameState.resetWorld();
		
		// Options 0 to 3 map to difficulty 3 down to 0. Any other optionIndex leaves the previous
		// difficulty in place.
		if (GameState.optionIndex == 0) {
			ActorSprite.difficulty = 3;
		}
		else if (GameState.optionIndex == 1) {
			ActorSprite.difficulty = 2;
		}
		else if (GameState.optionIndex == 2) {
			ActorSprite.difficulty = 1;
		}
		else if (GameState.optionIndex == 3){
			ActorSprite.difficulty = 0;
		}
	}
	
	static void openResultScreen(int a, int b, int c, int d) {
		// changeState(19) resets cursor, so these four values are how the result screen receives
		// its setup.
		GameState.resultB = b;
		GameState.resultA = a;
		GameState.resultC = c;
		GameState.resultD = d;
		changeState(19);
	}
	
	
	public static void drawTile(Graphics gfx, int tileIdx, int x, int y, int layer) {
		// tileIdx is in map-width coordinates and is re-indexed into this layer's own width, so
		// layers of other sizes are clipped here.
		int col = tileIdx % GameState.mapWidth;
		int row = tileIdx / GameState.mapWidth;
		if (col < 0) return;
		if (row < 0) return;
		if (col >= GameState.layerWidths[layer]) return;
		if (row >= GameState.layerHeights[layer]) return;
		
		int idx = row*GameState.layerWidths[layer]+col;
		int tileVal;
		if ((tileVal = GameState.layerTiles[layer][idx] & 0xff) < 0) return;
		// 0xff marks an empty cell, and a negative map entry means the cell has no frame.
		if (tileVal == 0xff) return;
		if (GameState.layerTileMap[layer][tileVal] < 0) return;
		
		// When muted, layer-0 tiles without flag 32 are filled black instead of drawn.
		if (GameState.muted && (layer == 0) && ((GameState.tileFlags[idx] & 32) == 0)) {
			gfx.setColor(0);
			gfx.fillRect(x, y, 16, 16);
		}
		else {
			GameState.layerSprites[layer].drawFrame(gfx, GameState.layerTileMap[layer][tileVal], x, y, GameState.tilePalette[idx] >> (layer<<1));
		}
	}
	
	public static boolean hasLineOfSight(int[] pos, int[] pos2, int range) {
		// Positions are in 8-bit fixed point, so >> 8 converts them to pixels.
		return isLineClear(pos[0] >> 8, pos[1] >> 8, pos2[0] >> 8, pos2[1] >> 8, range, (int[]) null);
	}
	
	/**
	 * Walks the segment tile by tile on the 16-pixel grid and tests one pixel in each tile it
	 * enters. range is passed on as the flag mask for isPixelBlocked. Coordinates are in pixels.
	 */
	public static boolean isLineClear(int x1, int y1, int x2, int y2, int range, /* out (optional) */ int[] outRes) {
		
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
		
		
		if ((dx == 0) || (dy == 0)) {
			if (dx == 0) {
				xAdvance = 0;
			}
			else {
				yAdvance = 0;
			}
			
			while ((dx > 0) ? (x1 <= x2) : ((dx >= 0) || x1 >= x2)) {
				if ((dy > 0) ? (y1 <= y2) : ((dy >= 0) || (y1 >= y2))) {
					if (isPixelBlocked(x1, y1, range)) {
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
					if (isPixelBlocked(cx, cy, range)) {
						return false;
					}
					
					
					// This is the y where the line meets the next vertical grid line. If that y is
					// exactly the next horizontal line, the step is a corner. If it falls before
					// that line, the line crosses the vertical line first. Otherwise it reaches
					// the horizontal line first and x is solved at that row.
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
	
	
	
	/**
	 * Outside the map, or before tile flags exist, a tile counts as not blocked. isAreaBlocked
	 * treats out-of-map areas the opposite way.
	 */
	public static boolean isTileBlocked(int x, int y, int mask) {
		if (GameState.tileFlags == null)
			return false;
		if (x < 0 || y < 0)
			return false;
		if ((x >= GameState.mapWidth) || (y >= GameState.mapHeight))
			return false;
		
		int idx = x + y*GameState.mapWidth;
		if ((GameState.tileFlags[idx] & mask) != 0)
			return true;
		
		return false;
	}
	
	public static boolean isPixelBlocked(int x, int y, int mask) {
		// Division truncates toward zero, so pixels -15 to -1 map to tile 0 and are tested against
		// column 0 rather than treated as outside the map.
		return isTileBlocked(x / 0x10, y / 0x10, mask);
	}

	public static boolean isOutOfMap(int[] pos) {
		if ((pos[0] < 0) || (pos[0] >= (GameState.mapWidth << 12)))
			return true;
		
		if ((pos[1] < 0) || (pos[1] >= (GameState.mapHeight << 12)))
			return true;
		
		return false;
	}
	
	public static boolean isTileOutOfMap(int x, int y) {
		if ((x < 0) || (x >= GameState.mapWidth))
			return true;
		
		if ((y < 0) || (y >= GameState.mapHeight))
			return true;
		
		return false;
	}
	
	/**
	 * area holds inclusive corners in map units, where one tile is 0x1000. An x range of 0x1800 to
	 * 0x2FFF covers tiles 1 and 2. Any tile with flag bit 8 blocks, and an area reaching outside
	 * the map is reported as blocked.
	 */
	public static boolean isAreaBlocked(int[] area, int mask, /* out (optional) */ int[] outCoords) {
		if ((area[0] < 0) || (area[1] < 0) || (area[2] >= GameState.mapPixelW) || (area[3] >= GameState.mapPixelH))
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
				idx = x + (y * GameState.mapWidth);
				if ((GameState.tileFlags[idx] & 8) != 0)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the tile's flag byte (0 to 255), or 0 outside the map, not an array index.
	 */
	public static int getTileIndex(int[] pos) {
		int x = pos[0] / 0x1000;
		int y = pos[1] / 0x1000;
		
		if (isTileOutOfMap(x, y))
			return 0;
		
		return GameState.tileFlags[x+y*GameState.mapWidth] & 0xff;
	}
	
	// draw the tiles that will be drawn over the top of sprites
	public static void drawForegroundTiles(Graphics gfx, int[] rect) {
		int x1 = rect[0] / 0x1000;
		int y1 = rect[1] / 0x1000;
		int x2 = rect[2] / 0x1000;
		int y2 = rect[3] / 0x1000;
		int idx;
		// The rect is clamped to the map so the loop never indexes outside tileFlags.
		if (x1 < 0) {
			x1 = 0;
		}
		if (x2 >= GameState.mapWidth) {
			x2 = GameState.mapWidth-1;
		}
		if (y1 < 0) {
			y1 = 0;
		}
		if (y2 >= GameState.mapHeight) {
			y2 = GameState.mapHeight-1;
		}
		for (int tx = x1; tx <= x2; ++tx) {
			for (int ty = y1; ty <= y2; ++ty) {
				idx = ty*GameState.mapWidth+tx;
				// Tiles with flag 16 are redrawn from layer 1 after sprites so they cover them.
				// Screen position is the tile position times 16 minus the camera position.
				if ((GameState.tileFlags[idx] & 16) != 0) {
					drawTile(gfx, idx, (tx << 4) - GameState.cameraPos[0], (ty << 4) - GameState.cameraPos[1], 1);
				}
			}
		}
	}
	
}
