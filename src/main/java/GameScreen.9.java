/*
 * Saves and restores a level snapshot, and draws the tile map and a menu. initLoadState fills
 * loadPoints with the camera position, two player values, a scene actor and two flag bits per
 * actor, which testFlag reads back. It also deep-copies the state of selected actors into
 * layerData and savedIndex, which restoreSnapshot writes back. The map is drawn through a wrapping
 * back buffer: updateDirtyRegion repaints only the cells newly in view, then drawTileAligned blits
 * the buffer in four pieces. The dirty-tracking fields start at -1 via resetCursor, which forces a
 * full repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    private static int
            bufferWidth, screenLimitX, screenLimitY,
            bufferHeight, regionCellsX, regionCellsY;
    public static String[] stringTable;
    private static int[][] levBlocks;
    public static int[] cameraPos;
    private static int
            lastCellX, lastCellY,
            lastPixelX, lastPixelY,
            creditsSpeed, mapHeight, pageIndex;
    private static Graphics backBuffer2;
    public static int mapWidth;
    public static Sprite[] sprites;
    private static int[] loadPoints;
    public static int[] savedState;
    private static int[][] layerData;
    private static int[] savedIndex;
    private static int activeFlags;
    public static boolean cameraFollow;
    private static int[] menuItems2;
    private static int layerCount;
    private static Image backBuffer;
    private static byte[] imageBytes;
    public static Graphics screenGraphics;
    private static int[] cellCosts;
    private static int[] countCache;
    private static String hintText2;
    public static Sprite textRenderer;
    private static int menuSelection;
    private static int[] cursorRows;
    
    public static void initLoadState() {
        // State format (words)
        // 0:   camera x
        // 1:   camera y
        // 2-3: values taken from the player's two tables
        // 4:   scene actor id, or -1
        // 5...: two flag bits per actor

        loadPoints = new int[5 + Unit.actors.length / 16 + 1];

        // The array has five header words plus one flag word per 16 actors, plus one spare; 40
        // actors gives 5 + 2 + 1 = 8 words.
        loadPoints[0] = PlayerActor.player.position[0];
        loadPoints[1] = PlayerActor.player.position[1];

        loadPoints[2] = 0;
        loadPoints[3] = 0;

        loadPoints[4] = -1;

        // A scene actor is recorded only when engine state2 is 13; otherwise word 4 stays -1.
        if (Unit.engine.state2 == 13) {
            loadPoints[4] = Unit.engine.scene.actorId2;
        }

        // Which value goes into word 2 and which into word 3 swaps on boundsY[0] == 4; with a null
        // boundsY both stay 0.
        if (PlayerActor.player.boundsY != null) {
            if (PlayerActor.player.boundsY[0] == 4) {
                loadPoints[2] = PlayerActor.player.boundsY[1];
                loadPoints[3] = PlayerActor.player.offsetTable[1];
            } else {
                loadPoints[3] = PlayerActor.player.boundsY[1];
                loadPoints[2] = PlayerActor.player.offsetTable[1];
            }
        }


        // two flag bits per actor, sixteen actors per word
        int i, j, shift;
        for(i = 0; i < Unit.actors.length; ++i)
        {
            // Actor 18 maps to word 5 + 18/16 = 6 and shift 36 % 32 = 4, so its health bit is bit
            // 4 and its active bit is bit 5; a null slot leaves both bits clear.
            j = 5 + i / 16;
            shift = (i << 1) % 32;
            Unit unit;
            if((unit = Unit.actors[i]) != null)
            {
                if(unit.health2 != 0)
                {
                    loadPoints[j] |= 1 << shift;
                }
                if(unit.active2)
                {
                    loadPoints[j] |= 0x2 << shift;
                }
            }
        }
        // A record has two arrays in layerData (state and extraData) and five ints in savedIndex:
        // actor index, state2, targetX, x and y.
        layerData = new int[3 * 10 * 2][];
        savedIndex = new int[3 * 10 * 5];
        for(i = 0; i < 30; ++i)
        {
            savedIndex[i * 5] = -1;
        }
        int savedCount = 0;
        for(j = 0; j < Unit.actors.length; ++j)
        {
            Unit actor;
            // Only active actors of type 0x6b whose state[7] is not -1 are saved, and the TankUnit
            // cast depends on that type check.
            if((actor = Unit.actors[j]) != null
                    && actor.actorType == 0x6b
                    && actor.active2 && actor.state[7] != -1)
            {
                // The arrays are copied, so the actor's later changes to its live arrays do not
                // alter the snapshot.
                layerData[savedCount << 1] = copyOf(actor.state);
                layerData[(savedCount << 1) + 1] = copyOf(((TankUnit) actor).extraData);
                savedIndex[savedCount * 5] = j;
                savedIndex[savedCount * 5 + 3] = actor.position[0];
                savedIndex[savedCount * 5 + 4] = actor.position[1];
                savedIndex[savedCount * 5 + 1] = actor.state2;
                savedIndex[savedCount * 5 + 2] = actor.targetX;
                savedCount++;
            }
        }
        copyStatsToLast();
    }
    
    /**
     * The new array has the same length as the input, and all its elements are copied.
     */
    private static int[] copyOf(int[] source) {
        int[] copy = new int[source.length];
        copyInts(copy, source);
        return copy;
    }
    
    /**
     * Copies source.length elements, so the target must be at least as long as source.
     */
    private static void copyInts(int[] target, int[] source) {
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i];
        }
    }
    
    /**
     * A null argument drops layerData, so nothing is restored. Otherwise records are read until an
     * actor index is negative. The saved values are copied into each actor's existing arrays, and
     * actors whose slot is now null are skipped.
     */
    private static void restoreSnapshot(int[] points)
    {
        int i;
        int actorIndex;
        if(points == null)
        {
            layerData = null;
        }
        Unit actor;
        if(layerData != null)
        {
            for(i = 0; i < 30; ++i)
            {
                if((actorIndex = savedIndex[i * 5]) < 0)
                {
                    break;
                }
                if((actor = Unit.actors[actorIndex]) != null)
                {
                    copyInts(actor.state, layerData[i << 1]);
                    copyInts(((TankUnit) actor).extraData, layerData[(i
                            << 1) + 1]);
                    actor.position[0] = savedIndex[i * 5 + 3];
                    actor.position[1] = savedIndex[i * 5 + 4];
                    actor.state2 = savedIndex[i * 5 + 1];
                    actor.targetX = savedIndex[i * 5 + 2];
                }
            }
        }
    }
    
    /**
     * Reads the bits back with the same word and shift as initLoadState; mask 1 tests the health
     * bit and mask 2 the active bit, e.g. index 18 with mask 2 checks bit 5 of word 6.
     */
    private static boolean testFlag(int index, int mask) {
        int word = 5 + index / 16;
        int shift = (index << 1) % 32;
        if ((loadPoints[word] >> shift & mask) != 0)
            return true;
        return false;
    }
    
    public static boolean hasActiveFlag(int mask) {
        if ((activeFlags & mask) != 0)
            return true;
        return false;
    }
    
    /**
     * With -1 in both cell fields, the next updateDirtyRegion takes the full-repaint branch.
     */
    private static void resetCursor() {
        lastCellY = lastCellX = lastPixelX = lastPixelY = -1;
    }
    
    // Redraws into the wrapping back buffer the tile cells that scrolled into view.
    private static void updateDirtyRegion(int layer, int x, int y) {

        // Cells are 16 pixels square. lastCellX and lastCellY hold the last cell, and
        // lastPixelX and lastPixelY the last pixel position.
        int cellX = x / 16;
        int cellY = y / 16;
        int oldCellX = lastPixelX / 16;
        int oldCellY = lastPixelY / 16;
        // Moving within the same cell changes no visible cell, so only the pixel position is
        // recorded.
        if (cellX == lastCellX && cellY == lastCellY) {
            lastPixelX = x;
            lastPixelY = y;
        } else {
            // A full region is repainted when there is no earlier position, or when the jump is at
            // least a region wide or tall; with regionCellsX 12, moving from cell 3 to 20 repaints
            // cells 20 to 31.
            if (lastCellX == -1 && lastCellY == -1
                    || abs(cellX - oldCellX) >= regionCellsX
                    || abs(cellY - oldCellY) >= regionCellsY) {
                repaintRegion(cellX, cellY, cellX + regionCellsX,
                        cellY + regionCellsY);
            } else {
                // baseX/baseY are the smaller of the old and new cells and otherX/otherY the
                // larger. The first call paints the columns exposed horizontally; the second
                // paints the rows exposed vertically. Moving right from cell 3 to 5 with
                // regionCellsX 12 and no vertical move, the first call paints columns 15 and 16,
                // and the second has fromY == toY and returns.
                int baseX = x >= lastPixelX ? oldCellX : cellX;
                int baseY = y >= lastPixelY ? oldCellY : cellY;
                int otherX = cellX + oldCellX - baseX;
                int otherY = cellY + oldCellY - baseY;
                repaintRegion(lastPixelX < x ?
                              baseX + regionCellsX : baseX,
                        lastPixelY <= y ? otherY : baseY,
                        otherX + (lastPixelX < x ?
                                 baseX + regionCellsX : baseX) - baseX,
                        (lastPixelY <= y ? otherY :
                         baseY) + regionCellsY);
                repaintRegion(otherX,
                        lastPixelY < y ? baseY + regionCellsY : baseY,
                        baseX + regionCellsX,
                        lastPixelY < y ? otherY + regionCellsY : otherY);
            }
            
            // Recorded after repainting so the next call measures from this position.
            lastCellX = cellX;
            lastCellY = cellY;
            lastPixelX = x;
            lastPixelY = y;
        }
    }
    
    /**
     * Ranges are half-open in cells. Each cell's pixel position wraps modulo the buffer size, e.g.
     * with bufferWidth 208, cell 15 at 240 px lands at 32. Layers draw in ascending order so later
     * ones cover earlier ones, and layer 1 is skipped while cameraFollow is set.
     */
    private static void repaintRegion(int fromX, int fromY, int toX, int toY) {
        if (fromX == toX || fromY == toY)
            return;

        int tx;
        int ty;
        // Resets any earlier clip so tiles can be drawn anywhere in the buffer.
        backBuffer2.setClip(0, 0, bufferWidth, bufferHeight);
        for (tx = fromX; tx < toX; tx++) {
            for (ty = fromY; ty < toY; ty++) {
                int cellIndex = tx + ty * mapWidth;
                int px = tx << 4;
                int py = ty << 4;
                px %= bufferWidth;
                py %= bufferHeight;
                for (int layer = 0; layer < layerCount; layer++) {
                    if (!cameraFollow || layer != 1)
                        drawTile(backBuffer2, cellIndex, px, py, layer);
                }
            }
        }
    }

    private static void drawMap(Graphics g, int x, int y) {
        drawTileAligned(0, g, x, y,
                cameraPos[0], cameraPos[1], 0);
    }
    
    // Draws the wrapping back buffer to the screen in four pieces.
    private static void drawTileAligned(int cellIndex, Graphics g, int x, int y, int camX, int camY, int clipTop) {
        // The buffer is brought up to date first so the pieces blitted below show the current
        // cells.
        updateDirtyRegion(0, camX, camY);
        // The camera's offset in the wrapping buffer splits it into four quadrants; with
        // bufferWidth 208 and camX 250, offsetX is 42, so buffer columns 42 to 207 fill 166 screen
        // columns and columns 0 to 41 follow at x + 166.
        int offsetX = camX % bufferWidth;
        int offsetY = camY % bufferHeight;
        int leftWidth = bufferWidth - offsetX;
        int rightWidth = bufferWidth - leftWidth;
        int topHeight = bufferHeight - offsetY;
        int bottomHeight = bufferHeight - topHeight;
        drawImageClipped(g, backBuffer, x, y,
                leftWidth, topHeight, x - offsetX, y - offsetY, clipTop);
        drawImageClipped(g, backBuffer, x + leftWidth, y,
                rightWidth, topHeight, x + leftWidth, y - offsetY, clipTop);
        drawImageClipped
                (g, backBuffer, x, y + topHeight,
                        leftWidth, bottomHeight, x - offsetX, y + topHeight, clipTop);
        drawImageClipped
                (g, backBuffer, x + leftWidth, y + topHeight, rightWidth, bottomHeight,
                        x + leftWidth, y + topHeight, clipTop);
    }
    
    private static void drawImageClipped
            (Graphics g, Image image, int x, int y, int width, int height,
             int imageX, int imageY, int clipTop) {

        // The target rectangle is clamped to 0..screenLimitX by 0..screenLimitY, and anything above
        // clipTop is hidden.
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (x + width > 0 + screenLimitX)
            width = 0 + screenLimitX - x;
        if (y + height > 0 + screenLimitY)
            height = 0 + screenLimitY - y;
        if (width > 0 && height > 0) {
            if (y + height < clipTop) {
                return;
            }
            if (y < clipTop) {
                g.setClip(x, clipTop, width, height - clipTop);
            } else
                g.setClip(x, y, width, height);
            // The whole image is drawn at imageX/imageY, and the clip limits it to this piece;
            // anchor 20 is TOP|LEFT.
            g.drawImage(image, imageX, imageY, 20);
        }
    }
    
    private static void drawMenu2() {
        clearScreen();
        textRenderer.setPalette(0);
        // The headers are centred on x 88 with anchor 17, HCENTER|TOP.
        textRenderer.drawTextBlock(screenGraphics, stringTable[115],
                88, 41, 17);
        textRenderer.drawTextBlock(screenGraphics, stringTable[116],
                88, 81, 17);
        // menuItems2 holds stringTable indices, and rows are 20 pixels apart from y 144.
        for (int i = 0; i < menuItems2.length; i++) {
            textRenderer.setPalette(0);
            // The selected row switches to palette 1 and gets a cursor: sprite 43 when loaded,
            // otherwise drawState with cursorRows.
            if (i == menuSelection) {
                textRenderer.setPalette(1);
                if (sprites[43] != null) {
                    drawSprite(sprites[43], screenGraphics,
                            0, 30, 144 + i * 20, 20);
                } else {
                    drawState(cursorRows, screenGraphics, 20, 144 + i * 20, 20);
                }
            }
            
            textRenderer.drawString(screenGraphics, stringTable[menuItems2[i]],
                    40, 144 + i * 20, 20);
        }
        drawSoftKeys(9, -1);
    }
}
