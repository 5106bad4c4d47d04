/*
 * Runs the game's canvas through a static state machine. setGameState does the common reset, then
 * loads or frees sprites, text and music for the new state, and only then records the state.
 * Painters draw the options, difficulty, credits and high-score screens. A two-layer tile map
 * shares one collision byte per tile: line traces, box tests and point queries read it, and tile
 * drawing uses it. Positions come in three scales: pixels (16 per tile), values that become pixels
 * after a right shift by 8, and values where 4096 units make one tile. loadMenuResources and
 * loadLevelResources swap the menu sprites for the level tilesets and back buffer, in opposite
 * directions.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable {
    // sine of 0..90 degrees in 6 degree steps, 16.16 fixed point
    private static int[] sinTable = {0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703, 53020, 56756, 59870, 62328,
            64104, 65177, 65536};
    // arc cosine of k/16 in whole degrees, k = 0..16
    private static int[] acosTable = {90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0};
    private static int[][] animTable;
    private static int soundIndex;
    private static String versionString;
    private static int loadProgress;
    public static int frameCounter;
    public static Graphics screenGraphics;
    private static int keyState;
    private static int lastKey;
    private static int keyRepeat;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int[] levelTypes;
    private static int[] levelTimes;
    private static int[] levelFileIndices;
    private static int[] levelMusic;
    private static int messageX;
    private static int messageY;
    private static int introTimer;
    private static int introDelay;
    private static boolean introActive;
    public static String[] texts;
    static int viewOffsetX;
    static int viewOffsetY;
    private static int packEntryCount;
    private static int openPackIndex;
    private static byte[] packBuffer;
    private static Player musicPlayer;
    private static boolean[] channelFlags;
    private static InputStream packStream;
    private static boolean[] keyFlags;
    public static Sprite[] sprites;
    public static Sprite font;
    private static Sprite menuFont;
    private static Unit menuUnit;
    private static int[] cursorAnim;
    private static boolean gameLoaded;
    private static boolean resourcesReady;
    private static int scrollSpeed;
    private static int[] menuOffsets;
    private static int scrollTextWidth;
    private static Sprite loadingSprite;
    public static boolean pauseRequested;
    private static int[] tempData;
    public static int difficulty;
    private static int maxDifficulty;
    private static String[] creditsLines;
    private static int creditsScrollY;
    private static int creditsScrollSpeed;
    private static boolean creditsFullScreen;
    private static int scoreDifficulty;
    private static int optionsTimer;
    private static int popupTextId;
    private static int popupTitleId;
    private static int popupOption1;
    private static int popupOption2;
    private static boolean levelLoading;
    /**
     * getTableValue reads only row 0 of these tables.
     */
    private static int[][] valueTables;
    public static boolean darkMode;
    private static int layerCount;
    private static Sprite[] layerTilesets;
    private static byte[][] layerTileData;
    /**
     * Per layer, maps a map tile byte to a tileset frame. A negative entry means the tile has no
     * frame and is never drawn.
     */
    private static short[][] tileRemap;
    private static byte[][] layerMaps;
    public static int[] layerWidths;
    private static int[] layerHeights;
    /**
     * Two flip bits per layer for each tile. drawTile shifts them right by two bits per layer, so
     * layer 1 reads the higher pair.
     */
    private static byte[] tileFlips;
    /**
     * One byte per tile, row-major at tileX + tileY * mapWidth. Bit 8 is tested by
     * collidesWithWall and isFreeTile, bit 0x10 marks foreground tiles, and bit 0x20 marks lit
     * tiles.
     */
    private static byte[] collisionMap;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Map bounds in 4096-per-tile units; collidesWithWall compares box edges against them.
     */
    private static int mapWidthFixed;
    private static int mapHeightFixed;
    /**
     * Copy of the loaded collision bytes that resetCollision restores from.
     */
    private static byte[] originalCollisionMap;
    private static int previousState;
    public static int gameState;
    private static boolean stateChanged;
    private static boolean introShown;
    private static boolean inGameMenu;
    private static String[] levelNames;
    private static String[] levelFiles;
    private static int menuSelection;
    public static int currentLevel;
    public static int totalScore;
    private static int gameProgress;
    private static int bonusScore;
    private static int levelTime;
    /**
     * Pixel offset subtracted from tile positions when foreground tiles are drawn.
     */
    public static int[] cameraPos;
    public static int[] cameraTarget;
    public static int[] cameraLimits;
    private static Unit playerUnit;
    /**
     * Eight scores per difficulty, stored at rank + difficulty * 8.
     */
    private static int[] highScores;
    private static int[] loadingTips;
    private static int tipIndex;
    private static int titleTimer;
    /**
     * Set by states 6, 7, 9 and 10 before they redirect to state 31 when gameLoaded is false.
     */
    private static int pendingState;
    private static int bufferScrollX;
    private static int bufferScrollY;
    private static int bufferTileX;
    private static int bufferTileY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    private static boolean showExtraOption;

    /**
     * Draws up to four rows. Row 0 shows one of two texts depending on channelFlags[1], row 1 shows
     * the difficulty name, and rows 2 and 3 are single centred labels. Row 3 appears only when
     * showExtraOption is set.
     */
    private static void paintOptionsMenu() {
        paintBackground();
        screenGraphics.setClip(0, 0, 176, 204);
        String label = null;
        String value = null;
        for (int row = 0; row < 4; row++) {
            switch (row) {
                case 0:
                    label = texts[32];
                    if (channelFlags[1]) {
                        value = texts[34];
                        break;
                    }
                    value = texts[35];
                    break;
                case 1:
                    label = texts[33];
                    value = texts[28 + difficulty];
                    break;
                case 2:
                    label = null;
                    value = texts[18];
                    break;
                case 3:
                    label = null;
                    value = texts[124];
                    break;
                default:
                    break;
            }
            // Row 3 is skipped entirely unless showExtraOption is set. The saved values put row
            // and menuSelection back after any shift, so the loop counter stays intact.
            if (showExtraOption || row != 3) {
                int savedSelection = menuSelection;
                int savedRow = row;
                if (!showExtraOption && row > 3) {
                    row--;
                    menuSelection--;
                }
                if (menuSelection == row) {
                    // The arrow frames sit just outside the value centred at x 118. For example, a
                    // value 40 pixels wide gives halfWidth 25, so frames 50 and 49 go at x 93 and
                    // 143.
                    int halfWidth = menuFont.stringWidth(value) / 2 + 5;
                    if (label != null) {
                        drawFrame(sprites[46], screenGraphics, 50, 118 - halfWidth, 110 + row * 14 + 7 - 3, 0);
                        drawFrame(sprites[46], screenGraphics, 49, halfWidth + 118, 110 + row * 14 + 7 - 3, 0);
                    }
                    menuFont.setPalette(0);
                    drawCursor(cursorAnim, screenGraphics, 8, 110 + row * 14 + 7, 6);
                } else if (savedRow == 3) {
                    menuFont.setPalette(3);
                } else {
                    menuFont.setPalette(1);
                }
                if (label != null) {
                    // Anchor 20 (TOP|LEFT) left-aligns the label at x 18. Anchor 17 (TOP|HCENTER)
                    // centres the value on x 118, or the lone label on x 88.
                    menuFont.drawString(screenGraphics, label, 18, 110 + row * 14, 20);
                    menuFont.drawString(screenGraphics, value, 118, 110 + row * 14, 17);
                } else {
                    menuFont.drawString(screenGraphics, value, 88, 110 + row * 14, 17);
                }
                menuSelection = savedSelection;
                row = savedRow;
            }
        }
        // The left soft key gets 1 on rows 2 and 3 and -1 on rows 0 and 1. The right soft key
        // always gets 2.
        if (menuSelection != 2 && menuSelection != 3) {
            paintSoftKeys(-1, 2);
            return;
        }
        paintSoftKeys(1, 2);
    }

    /**
     * Draws the title and four difficulty names from texts 28 to 31. The selected row gets the
     * cursor and palette 0, and rows above maxDifficulty get palette 2.
     */
    private static void paintDifficultyMenu() {
        paintBackground();
        menuFont.setPalette(1);
        menuFont.drawString(screenGraphics, texts[27], 88, 100, 3);
        for (int row = 0; row < 4; row++) {
            if (menuSelection == row) {
                menuFont.setPalette(0);
                drawCursor(cursorAnim, screenGraphics, 40, 120 + row * 14 + 7, 6);
            } else if (row >= maxDifficulty + 1) {
                menuFont.setPalette(2);
            } else {
                menuFont.setPalette(1);
            }
            menuFont.drawString(screenGraphics, texts[row + 28], 60, 120 + row * 14, 20);
        }
        font.setPalette(0);
        String hint = texts[119];
        scrollTextWidth = font.stringWidth(hint);
        scrollSpeed = -2;
        // hints wider than the screen scroll as a ticker
        if (scrollTextWidth > 170) {
            menuOffsets[0] += scrollSpeed;
            // The ticker restarts once its right end reaches x 6. With a hint 200 pixels wide, the
            // offset falls by 2 per paint until it is at most -282, then jumps to 82, so the text
            // starts again at x 170 at the clip's right side. setGameState clears menuOffsets, so
            // every state change restarts the ticker.
            if (88 + menuOffsets[0] <= 6 - scrollTextWidth) {
                menuOffsets[0] = 82;
            }
            screenGraphics.setClip(3, 0, 170, 204);
            font.drawString(screenGraphics, hint, 88 + menuOffsets[0], 179, 20);
            screenGraphics.setClip(0, 0, 176, 204);
        } else {
            font.drawString(screenGraphics, hint, 88, 179, 17);
        }
        paintSoftKeys(1, 2);
    }

    private static void paintCredits() {
        paintBackground();
        int top = 5;
        if (creditsFullScreen) {
            screenGraphics.setClip(0, 0, 176, 179);
        } else {
            screenGraphics.setClip(0, 86, 176, 100);
            top = 80;
        }
        int y = creditsScrollY;
        for (int line = 0; line < creditsLines.length; line++) {
            y += 18;
            if (y >= top) {
                if (y > 194) {
                    break;
                }
                font.drawPage(screenGraphics, creditsLines[line], 88, y, 17);
            }
        }
        if (creditsFullScreen) {
            paintSoftKeys(9, -1);
            return;
        }
        paintSoftKeys(-1, 2);
    }

    private static void paintHighScores() {
        paintBackground();
        int y = 47;
        drawOutlinedText(texts[96], 88, 47, 17);
        font.setPalette(1);
        font.drawString(screenGraphics, texts[96], 88, 47, 17);
        y += 18;
        // blinking arrows around the selected difficulty
        if (frameCounter % 4 < 2) {
            // Wide and narrow spacing alternate every two frames of frameCounter, which makes the
            // arrows appear to pulse.
            font.drawString(screenGraphics, new StringBuffer().append("<  ").append(texts[28 + scoreDifficulty]).append("  >").toString(), 88, 65, 3);
        } else {
            font.drawString(screenGraphics, new StringBuffer().append("< ").append(texts[28 + scoreDifficulty]).append(" >").toString(), 88, 65, 3);
        }
        y += 6;
        screenGraphics.setColor(14861956);
        screenGraphics.drawLine(0, 71, 176, 71);
        y += 6;
        font.setPalette(1);
        int total = 0;
        // Rows start at y 77, after the title at 47, the difficulty line at 65 and the rule at 71.
        // Eight rows 12 pixels apart put the closing rule at y 173 and the total at y 178.
        for (int rank = 0; rank < 8; rank++) {
            font.drawString(screenGraphics, Integer.toString(rank + 1), 15, y, 20);
            font.drawString(screenGraphics, texts[rank + 54], 93, y, 17);
            // With scoreDifficulty 2 and rank 3, the index is 3 + 16 = 19.
            int scoreIndex = rank + (scoreDifficulty << 3);
            // Scores of zero or below show a placeholder and are left out of the total.
            if (highScores[scoreIndex] > 0) {
                total += highScores[scoreIndex];
                font.drawString(screenGraphics, formatNumber(highScores[scoreIndex]), 171, y, 24);
            } else {
                font.drawString(screenGraphics, "_ _ _", 171, y, 24);
            }
            y += 12;
        }
        screenGraphics.drawLine(0, y, 176, y);
        y += 5;
        drawOutlinedText(texts[114], 88, y, 17);
        drawOutlinedText(formatNumber(total), 171, y, 24);
        paintSoftKeys(-1, 2);
    }

    /**
     * Draws the text four times in palette 3, offset one pixel up, left, down and right, then once
     * in palette 1 on top. Palette 1 stays set on the font afterwards.
     */
    private static void drawOutlinedText(String text, int x, int y, int anchor) {
        font.setPalette(3);
        font.drawString(screenGraphics, text, x, y - 1, anchor);
        font.drawString(screenGraphics, text, x - 1, y, anchor);
        font.drawString(screenGraphics, text, x, y + 1, anchor);
        font.drawString(screenGraphics, text, x + 1, y, anchor);
        font.setPalette(1);
        font.drawString(screenGraphics, text, x, y, anchor);
    }

    /**
     * Stores the popup ids for later painting. setGameState has no case for 19, so only the common
     * reset and the state assignment run.
     */
    private static void showPopup(int titleId, int textId, int option1, int option2) {
        popupTextId = textId;
        popupTitleId = titleId;
        popupOption1 = option1;
        popupOption2 = option2;
        setGameState(19);
    }

    // formats a number with thousands separators
    private static String formatNumber(int value) {
        // Digits come from rest % 10 and are prepended, with a comma before every fourth digit.
        // For example, 1234567 builds 7, 67, 567, then ",567", and ends as "1,234,567". The
        // do-while makes zero produce "0". Negative input is formatted from its magnitude, and the
        // sign is added at the end.
        String result = "";
        int rest = value;
        if (value <= 0) {
            rest = -rest;
        }
        int digits = 0;
        do {
            if (digits == 3) {
                result = new StringBuffer().append(",").append(result).toString();
                digits = 0;
            }
            result = new StringBuffer().append("").append(rest % 10).append(result).toString();
            digits++;
        } while ((rest /= 10) > 0);
        if (value < 0) {
            result = new StringBuffer().append("-").append(result).toString();
        }
        return result;
    }

    /**
     * Frees the sprite and clears its slot, so a second call with the same index does nothing.
     */
    private static void freeSprite(int index) {
        if (sprites[index] != null) {
            sprites[index].free();
            sprites[index] = null;
        }
    }

    /**
     * Leaves level mode. It drops the tile cache, back buffer, layer tilesets and tile data, then
     * loads the menu sprites. Sprite 45 becomes the menu font and is loaded only if the font is
     * absent; sprites 46 and 44 are always reloaded. Each load resets openPackIndex to -1 and is
     * followed by closePack and garbage collection, so only one pack is held at a time.
     */
    private static void loadMenuResources() {
        Sprite.freeCache();
        backBuffer = null;
        backBufferGraphics = null;
        if (layerTilesets != null) {
            for (int layer = 0; layer < layerTilesets.length; layer++) {
                if (layerTilesets[layer] != null) {
                    layerTilesets[layer].free();
                    layerTilesets[layer] = null;
                }
            }
            layerTilesets = null;
        }
        layerTileData = null;
        System.gc();
        openPackIndex = -1;
        if (menuFont == null) {
            loadSprite(45);
            menuFont = sprites[45];
        }
        loadSprite(46);
        closePack();
        System.gc();
        openPackIndex = -1;
        loadSprite(44);
        closePack();
        System.gc();
        System.gc();
    }

    /**
     * Does the reverse of loadMenuResources. levelLoading stays true while the menu font and
     * sprites 45, 46 and 44 are freed, the level tiles are read, and the back buffer is allocated
     * last, after a collection.
     */
    private static void loadLevelResources() {
        levelLoading = true;
        Sprite.initCache(180);
        if (menuFont != null) {
            if (sprites[45] != null) {
                sprites[45].free();
                sprites[45] = null;
            }
            menuFont = null;
        }
        freeSprite(46);
        freeSprite(44);
        System.gc();
        loadLevelTiles(currentLevel);
        System.gc();
        backBufferGraphics = (backBuffer = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
        // The scroll origin is reset to 0 and the tile position to -1 for the new buffer.
        bufferScrollX = 0;
        bufferScrollY = 0;
        bufferTileX = -1;
        bufferTileY = -1;
        levelLoading = false;
    }

    public static int getTableValue(int value) {
        // Each table entry covers 64 input values. For example, value 200 reads entry 3.
        return valueTables[0][value >> 6];
    }

    /**
     * Rebuilds each layer's tile data so that entry t holds the source byte at tileRemap[t]. For
     * example, a remap of {2, -1, 0} gives {src[2], 0, src[0]}. Negative entries leave zero bytes.
     */
    private static void remapTileData() {
        for (int layer = 0; layer < layerCount; layer++) {
            byte[] source = layerTileData[layer];
            layerTileData[layer] = new byte[tileRemap[layer].length];
            for (int tile = 0; tile < tileRemap[layer].length; tile++) {
                if (tileRemap[layer][tile] >= 0) {
                    layerTileData[layer][tile] = source[tileRemap[layer][tile]];
                }
            }
        }
        System.gc();
    }

    public static void drawTile(Graphics graphics, int cell, int x, int y, int layer) {
        // cell is an index into the mapWidth grid and is converted to the layer's own width. For
        // example, with mapWidth 40, cell 85 is column 5, row 2; in a layer 20 wide that becomes
        // index 45. Cells outside the layer draw nothing.
        int column = cell % mapWidth;
        int row = cell / mapWidth;
        if (column < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (column >= layerWidths[layer]) {
            return;
        }
        if (row >= layerHeights[layer]) {
            return;
        }
        int index = row * layerWidths[layer] + column;
        int tile;
        // Tile byte 255 and tiles with a negative remap draw nothing.
        if ((tile = layerMaps[layer][index] & 0xff) >= 0 && tile != 255 && tileRemap[layer][tile] >= 0) {
            // in dark levels unlit background tiles are drawn black
            if (darkMode && layer == 0 && (collisionMap[index] & 0x20) == 0) {
                graphics.setColor(0);
                graphics.fillRect(x, y, 16, 16);
                return;
            }
            layerTilesets[layer].paintFrame(graphics, tileRemap[layer][tile], x, y, tileFlips[index] >> (layer << 1));
        }
    }

    public static boolean hasLineOfSight(int x1, int y1, int x2, int y2, int mask) {
        // Coordinates here are pixels. Stops at the first tile on the line whose collision byte
        // shares a bit with mask.
        return traceLine(x1, y1, x2, y2, mask, null);
    }

    public static boolean hasLineOfSightFixed(int[] from, int[] to, int mask) {
        // Point coordinates are shifted right by 8 to get pixels before the trace.
        return traceLine(from[0] >> 8, from[1] >> 8, to[0] >> 8, to[1] >> 8, mask, null);
    }

    public static boolean canSee(int[] from, int[] to) {
        // Mask 40 combines bits 8 and 0x20.
        return traceLine(from[0] >> 8, from[1] >> 8, to[0] >> 8, to[1] >> 8, 40, null);
    }

    public static final boolean hasClearPath(int[] from, int[] to) {
        return hasLineOfSightFixed(from, to, 4);
    }

    /**
     * Returns true when a tile carrying bit 8 lies on the line.
     */
    public static final boolean isPathBlocked(int[] from, int[] to) {
        if (!hasLineOfSightFixed(from, to, 8)) {
            return true;
        }
        return false;
    }

    public static final boolean hasLineOfFire(int[] from, int[] to) {
        return hasLineOfSightFixed(from, to, 2);
    }

    // walks the line tile edge by tile edge; false as soon as a tile with the mask is crossed
    private static boolean traceLine(int x1, int y1, int x2, int y2, int mask, int[] hit) {
        // edgeX and edgeY are the next tile boundaries in the direction of travel. For example, x1
        // = 37 moving right gives edgeX 48 with step 16; moving left it gives 32 with step -16.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int stepX = 16;
        int stepY = 16;
        int edgeX = x1 / 16 << 4;
        int edgeY = y1 / 16 << 4;
        if (dx < 0) {
            stepX = -16;
        } else {
            edgeX += 16;
        }
        if (dy < 0) {
            stepY = -16;
        } else {
            edgeY += 16;
        }
        // The diagonal walk tests the current point, then finds y where the line meets the
        // vertical boundary edgeX. Tracing (0,0) to (32,16): it tests (0,0); y at x 16 is 8, which
        // is before edgeY 16, so it moves to (16,8). It tests that point; y at x 32 is exactly 16,
        // a corner, so both edges advance to (32,16). After testing that, the next point has x 48,
        // which passes the end, so the method returns true.
        if (dx != 0 && dy != 0) {
            int x = x1;
            int y = y1;
            while ((dx <= 0 || x <= x2) && (dx >= 0 || x >= x2) && (dy <= 0 || y <= y2) && (dy >= 0 || y >= y2)) {
                if (testCollisionFlagsAtPixel(x, y, mask)) {
                    return false;
                }
                if ((y = y1 + (edgeX - x1) * dy / dx) == edgeY) {
                    x = edgeX;
                    y = edgeY;
                    edgeX += stepX;
                    edgeY += stepY;
                    continue;
                }
                // The vertical boundary comes first when the computed y has not yet reached edgeY.
                // Otherwise the horizontal boundary is crossed first, and x is computed at edgeY.
                if (dy > 0 && y < edgeY || dy < 0 && y > edgeY) {
                    x = edgeX;
                    edgeX += stepX;
                    continue;
                }
                x = x1 + (edgeY - y1) * dx / dy;
                y = edgeY;
                edgeY += stepY;
            }
            return true;
        }
        if (dx == 0 && dy == 0) {
            // A zero-length line tests only the start tile.
            return !testCollisionFlagsAtPixel(x1, y1, mask);
        }
        // Horizontal or vertical lines step 16 pixels along one axis and test one point per tile
        // until the end bound is passed.
        if (dx == 0) {
            stepX = 0;
        } else {
            stepY = 0;
        }
        for (; (dx <= 0 || x1 <= x2) && (dx >= 0 || x1 >= x2) && (dy <= 0 || y1 <= y2) && (dy >= 0 || y1 >= y2); x1 += stepX, y1 += stepY) {
            if (testCollisionFlagsAtPixel(x1, y1, mask)) {
                return false;
            }
        }
        return true;
    }

    public static final int getCollision(int tileX, int tileY) {
        // Returns the byte as 0..255. Callers must keep tileX and tileY inside the map, because
        // the row-major index is not checked.
        return collisionMap[tileX + tileY * mapWidth] & 0xff;
    }

    public static final void setCollision(int tileX, int tileY, int value) {
        collisionMap[tileX + tileY * mapWidth] = (byte) value;
        invalidateTile(tileX, tileY);
    }

    /**
     * Restores the loaded collision byte. An original value of 255 becomes 0. Coordinates outside
     * the map are ignored and nothing is invalidated.
     */
    public static void resetCollision(int tileX, int tileY) {
        if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
            int index = tileX + tileY * mapWidth;
            collisionMap[index] = originalCollisionMap[index];
            if ((collisionMap[index] & 0xff) == 255) {
                collisionMap[index] = 0;
            }
            invalidateTile(tileX, tileY);
            return;
        }
    }

    public static boolean isMarkerTileAt(int x, int y) {
        int tileX = x / 16;
        int tileY = y / 16;
        if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
            int index = tileX + tileY * mapWidth;
            // The signed byte is widened before masking, so only a non-negative byte equal to 88
            // matches.
            if ((collisionMap[index] & 0xffff) == 88) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns false when no map is loaded or the tile is outside it. This means line traces never
     * stop outside the map.
     */
    public static boolean testCollisionFlags(int tileX, int tileY, int mask) {
        if (collisionMap == null) {
            return false;
        }
        if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
            int index = tileX + tileY * mapWidth;
            if ((collisionMap[index] & mask) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean testCollisionFlagsAtPixel(int x, int y, int mask) {
        return testCollisionFlags(x / 16, y / 16, mask);
    }

    public static boolean isFreeTile(int tileX, int tileY) {
        // A tile outside the map counts as free, because testCollisionFlags returns false there.
        if (!testCollisionFlags(tileX, tileY, 8)) {
            return true;
        }
        return false;
    }

    public static boolean isOutOfMap(int[] position) {
        // Positions use 4096 units per tile. With mapWidth 40, x must be below 163840.
        if (position[0] >= 0 && position[0] < mapWidth << 12) {
            if (position[1] >= 0 && position[1] < mapHeight << 12) {
                return false;
            }
            return true;
        }
        return true;
    }

    private static boolean isOutOfMapTile(int tileX, int tileY) {
        if (tileX >= 0 && tileX < mapWidth) {
            if (tileY >= 0 && tileY < mapHeight) {
                return false;
            }
            return true;
        }
        return true;
    }

    public static boolean collidesWithWall(int[] box, int flags, int[] result) {
        // The box is {left, top, right, bottom} in 4096 units. Any edge outside the map counts as
        // a collision. The tile range is inclusive; for example, {4096, 0, 12287, 4095} checks
        // tiles x 1 to 2 on row 0.
        if (box[0] >= 0 && box[1] >= 0 && box[2] < mapWidthFixed && box[3] < mapHeightFixed) {
            int[] tileBox;
            (tileBox = new int[4])[0] = box[0] / 4096;
            tileBox[1] = box[1] / 4096;
            tileBox[2] = box[2] / 4096;
            tileBox[3] = box[3] / 4096;
            for (int tileY = tileBox[1]; tileY <= tileBox[3]; tileY++) {
                for (int tileX = tileBox[0]; tileX <= tileBox[2]; tileX++) {
                    int index = tileX + tileY * mapWidth;
                    if ((collisionMap[index] & 8) != 0) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public static int getCollisionAt(int[] position) {
        int tileX = position[0] / 4096;
        int tileY = position[1] / 4096;
        // Points outside the map read as 0, so isLitAt is false there.
        if (isOutOfMapTile(tileX, tileY)) {
            return 0;
        }
        return collisionMap[tileY * mapWidth + tileX] & 0xff;
    }

    public static boolean isLitAt(int[] position) {
        if ((getCollisionAt(position) & 0x20) != 0) {
            return true;
        }
        return false;
    }

    public static void drawForegroundTiles(Graphics graphics, int[] area) {
        // The area, in 4096 units, is clamped to the map. Only tiles with bit 0x10 are drawn, from
        // layer 1, at their pixel position minus the camera offset. drawTile converts the map
        // index to the layer's own grid.
        int left = area[0] / 4096;
        int top = area[1] / 4096;
        int right = area[2] / 4096;
        int bottom = area[3] / 4096;
        if (left < 0) {
            left = 0;
        }
        if (right >= mapWidth) {
            right = mapWidth - 1;
        }
        if (top < 0) {
            top = 0;
        }
        if (bottom >= mapHeight) {
            bottom = mapHeight - 1;
        }
        for (int tileX = left; tileX <= right; tileX++) {
            for (int tileY = top; tileY <= bottom; tileY++) {
                int index = tileX + tileY * mapWidth;
                if ((collisionMap[index] & 0x10) != 0) {
                    drawTile(graphics, index, (tileX << 4) - cameraPos[0], (tileY << 4) - cameraPos[1], 1);
                }
            }
        }
    }

    public static void enterLoadingState() {
        // Remembers the current state before switching to state 3.
        previousState = gameState;
        setGameState(3);
    }

    public static void enterGameplay() {
        // The first call on a type-2 level shows message 125, starts the intro timers and goes to
        // state 30 without changing introShown. Once introShown is true, the same call enters
        // state 4 and clears introShown, so the next such level shows the intro again.
        if (isSpecialLevel() && !introShown) {
            showMessage(texts[125]);
            introTimer = 40;
            introDelay = 10;
            introActive = true;
            setGameState(30);
            return;
        }
        if (gameState != 4) {
            setGameState(4);
        }
        if (Unit.hero != null) {
            Unit.hero.setAction(108);
        }
        introShown = false;
    }

    public static void setGameState(int newState) {
        // Every change clears menuSelection and the eight menu offsets and resets keys before the
        // per-state work. gameState is assigned only at the end, so cases can still read the old
        // state.
        stateChanged = true;
        menuSelection = 0;
        for (int i = 0; i < 8; i++) {
            menuOffsets[i] = 0;
        }
        resetKeys();
        switch (newState) {
            case 1:
                stopMusic();
                inGameMenu = false;
                initTitle();
                menuUnit = new Unit(44, 1, 22528, 49664, (byte) 0, (byte) -1);
                menuSelection = 0;
                titleTimer = 0;
                System.gc();
                playMusic(1, 1, true, 0);
                break;
            case 2:
                tempData = null;
                break;
            case 3:
                loadMenuResources();
                playMusic(2, 1, true, 0);
                tipIndex = randomInt(0, loadingTips.length);
                break;
            case 4:
                Sprite.freeCache();
                System.gc();
                playMusic(3, 1, true, 0);
                menuSelection = 0;
                initGameplay();
                break;
            case 5:
                menuSelection = 0;
                break;
            case 6:
                // States 6, 7, 9 and 10 record themselves in pendingState. If gameLoaded is false
                // they switch to state 31 and return, so gameState ends as 31 rather than the
                // state requested.
                pendingState = 6;
                if (!gameLoaded) {
                    setGameState(31);
                    return;
                }
                break;
            case 7:
                pendingState = 7;
                if (!gameLoaded) {
                    setGameState(31);
                    return;
                }
                // Entering state 7 raises gameProgress to at least 1.
                if (gameProgress == 0) {
                    gameProgress = 1;
                }
                playMusic(0, 1, true, 0);
                menuSelection = 0;
                break;
            case 9:
                pendingState = 9;
                if (!gameLoaded) {
                    setGameState(31);
                    return;
                }
                tempData = null;
                inGameMenu = true;
                creditsFullScreen = false;
                // When gameProgress is below 2, the selection starts on row 1 instead of row 0.
                if (gameProgress < 2) {
                    menuSelection = 1;
                    break;
                }
                menuSelection = 0;
                break;
            case 10:
                pendingState = 10;
                if (!gameLoaded) {
                    setGameState(31);
                    return;
                }
                playMusic(0, 1, true, 0);
                pauseRequested = false;
                break;
            case 13:
                menuUnit = null;
                break;
            case 14:
                menuSelection = 1;
                gameProgress = 0;
                bonusScore = 0;
                totalScore = 0;
                levelTime = 0;
                currentLevel = 0;
                break;
            case 15:
            case 28:
            case 29:
                break;
            case 16:
                if (loadingSprite != null) {
                    loadingSprite.free();
                    loadingSprite = null;
                }
                stopMusic();
                // Game data is loaded before resourcesReady is set, and sounds are loaded after.
                loadGameData(true);
                resourcesReady = true;
                loadSounds(true);
                Hud.showMessage(texts[99]);
                break;
            case 17:
                if (creditsLines == null) {
                    openTextPack(3);
                    creditsLines = readStrings(0, 81);
                    closeTextPack();
                    if (versionString == null) {
                        versionString = ((MIDlet) GloftBIAH.instance).getAppProperty("MIDlet-Version");
                    }
                    creditsLines[1] = new StringBuffer().append(creditsLines[1]).append(" ").append(versionString).toString();
                    versionString = null;
                    creditsScrollY = 148;
                    creditsScrollSpeed = -3;
                }
                break;
            case 18:
                // menuSelection briefly holds the previous state. Menu resources are reloaded only
                // when coming from state 5.
                if ((menuSelection = gameState) == 5) {
                    loadMenuResources();
                }
                openPackIndex = -1;
                // The five sprites load as one group, and the pack is closed after the last one.
                loadSprite(0);
                loadSprite(6);
                loadSprite(16);
                loadSprite(34);
                loadSprite(40);
                closePack();
                System.gc();
                optionsTimer = 0;
                break;
            case 23:
                scoreDifficulty = 1;
                break;
            case 27:
                prepareExit();
                break;
            default:
                {
                    new StringBuffer().append("Unknown state in ChangeGameState").append(newState).toString();
                    break;
                }
        }
        gameState = newState;
        new StringBuffer().append("Game state change to ").append(newState).toString();
        resetKeys();
    }

    public static boolean isSpecialLevel() {
        // Type 2 marks the levels that get the intro in enterGameplay and palette 1 on their
        // tilesets.
        if (levelTypes[currentLevel] == 2) {
            return true;
        }
        return false;
    }

    private static void loadLevelTiles(int level) {
        // Opens the level's pack through levelFileIndices, so several levels can share one file.
        openPack(levelFiles[levelFileIndices[level]], false);
        layerCount = 2;
        layerTilesets = new Sprite[2];
        layerTileData = new byte[layerCount][];
        // each layer has a tileset entry followed by its tile data entry
        for (int layer = 0; layer < layerCount; layer++) {
            layerTilesets[layer] = new Sprite();
            layerTilesets[layer].load(readPackEntry(layer << 1, true), 0);
            layerTilesets[layer].flags = 47;
            layerTileData[layer] = readPackEntry((layer << 1) + 1, true);
        }
        // The palette is applied after both tilesets are loaded and before the pack is closed.
        applyLevelPalette();
        closePack();
    }

    private static void applyLevelPalette() {
        // Only type-2 levels switch both layer tilesets to palette 1; other levels keep what the
        // load set.
        if (isSpecialLevel()) {
            layerTilesets[0].setPalette(1);
            layerTilesets[1].setPalette(1);
        }
    }
}
