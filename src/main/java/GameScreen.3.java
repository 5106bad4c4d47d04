/*
 * Paints one of many screens chosen by gameMode, turns raw key codes into action bit flags, saves
 * and loads progress in a record store, and reads entries from indexed resource libraries. paint
 * caches the first Graphics it receives in screenGraphics, which every helper draws on. It sends
 * each mode to inline drawing code or to a helper, then draws the message banner over any mode and
 * blacks out two pixel rows below the 204-pixel play area. The key callbacks OR action bits into
 * accumulators, while the query methods test keyPressed and keyState through the frameCounter
 * mask. Library reads need openLibrary first, and in streaming mode entries can only be read in
 * increasing index order.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main game canvas: per-mode painting, key handling, saved progress and resource library access.
public final class GameScreen extends Canvas implements Runnable {
    private static int[] rampTable = {90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0};
    private static int[][] tableSet;
    private static GameScreen instance;
    private static int counterS;
    public static int frameCounter3;
    private static boolean painting;
    public static Graphics screenGraphics;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static Sprite currentScreen;
    private static boolean cameraFollow;
    /**
     * Action bits tested by isKeyReleased, ANDed with the frameCounter mask.
     */
    private static int keyState;
    /**
     * Action bits tested by isKeyHeld and isAnyKeyActive; clearKeyStates zeroes this and keyState
     * together.
     */
    private static int keyPressed;
    /**
     * Union of the action bits from every keyPressed callback that got past the cameraTimer guard.
     */
    private static int keyPressAccum;
    private static int keyReleaseAccum;
    private static int cameraTimer;
    /**
     * Used as a key mask, not a counter: every key query ANDs with it, so -1 (clearKeyMask) lets
     * all actions through and setKeyMask narrows them.
     */
    private static int frameCounter;
    /**
     * Action bit of the most recent press; lastKeyTime and keyRepeatCount together count
     * back-to-back presses of the same action.
     */
    private static int lastKey;
    private static int keyRepeatCount;
    private static long lastKeyTime;
    private static String libName;
    private static int libCount;
    /**
     * Index of the next library entry the open stream sits at, in streaming mode; lower indices
     * can no longer be read.
     */
    private static int libCursor;
    /**
     * Offset table of the open library: entry i spans libOffsets[i] up to libOffsets[i + 1], so
     * libCount offsets describe libCount - 1 entries.
     */
    private static int[] libOffsets;
    /**
     * Entry bytes preloaded by openLibrary when asked; when this is null, getLibEntry reads from
     * dataStream instead.
     */
    private static byte[][] levelData;
    private static InputStream dataStream;
    private static int[] primaryBuffer;
    private static int[] secondaryBuffer;
    private static int[] tertiaryBuffer;
    private static int[] quaternaryBuffer;
    private static int textPos;
    private static int lastKey2;
    private static String currentText;
    private static int ammoCount;
    private static int dialogPause;
    private static boolean boxMode;
    public static String[] stringTable;
    private static short[] stringOffsets;
    private static short stringCount;
    private static short[] utf8Offsets;
    static boolean optionFlag;
    public static byte[] rawData;
    private static int stepCount;
    public static boolean activeFlag;
    public static Sprite[] sprites;
    public static Sprite textRenderer;
    private static Sprite backgroundSprite;
    private static Unit mapView;
    private static boolean hasMoreLevels;
    private static Sprite activeScreen;
    public static boolean fullscreen;
    private static int shakeTimer;
    private static int fontSize;
    private static int[] levelOrder;
    public static int difficulty;
    private static int lastUnlocked;
    private static String[] extraStrings;
    private static int pendingValue;
    private static int storedValue;
    private static int exitFlag;
    private static int[] cellFrames;
    private static int[] cellTypes;
    private static int[] cellCounts;
    private static int[] cellSprites;
    private static int buttonY;
    private static int buttonHeight;
    private static int labelY;
    private static int gridStartX;
    private static int gridY;
    private static int cellSpacingY;
    private static int cellSpacingX;
    private static int columns;
    private static int detailX;
    private static int detailY;
    private static int detailTextY;
    private static int footerY;
    private static int[] buttonCoords;
    private static int fadeBlue;
    public static boolean enabledFlag;
    private static byte[][] dataBlocks;
    public static int mapWidth;
    public static int mapHeight;
    public static int gameMode;
    private static boolean hudDirty;
    private static boolean resetLevel;
    private static int menuSelection;
    public static int levelIndex;
    private static int hintTimer;
    private static int continueCount;
    private static int levelSegment;
    private static int levelCursor;
    private static boolean bossAlive;
    /**
     * Current viewport origin; captureRegion saves it and restores it around its off-screen
     * render.
     */
    public static int[] cameraPos;
    /**
     * Thirty-two ints kept in bytes 10 to 137 of the saved record.
     */
    private static int[] bestScores;
    private static int messageTimer;
    private static String messageText;
    static byte inputBits;
    private static boolean inMenu;

    public final void paint(Graphics g) {
        // Stops a reentrant paint; the nested call returns at once and draws nothing.
        if (painting) {
            return;
        }
        painting = true;
        // Only the first Graphics is kept; every helper draws on screenGraphics, and g is used
        // directly only for the bottom strip below.
        if (screenGraphics == null) {
            screenGraphics = g;
        }
        try {
            switch (gameMode) {
                case 0: {
                    clearScreen();
                    // In mode 0, menuSelection acts as a step counter: step 0 needs only
                    // currentScreen, while later steps also need textRenderer.
                    if (currentScreen != null && (menuSelection <= 0 || textRenderer != null)) {
                        switch (menuSelection) {
                            case 0: {
                                currentScreen.drawFrame(screenGraphics, 0, 88, 94, 0, 0, 0);
                                break;
                            }
                            case 1: {
                                textRenderer.setPalette(0);
                                // String 0 is split at half its length plus 16, for example a
                                // 100-character string gives its first 66 characters in step 1 and
                                // the other 34 in step 2.
                                textRenderer.drawTextBlock(screenGraphics, stringTable[0].substring(0, (stringTable[0].length() >> 1) + 16), 88, 102, 3);
                                break;
                            }
                            case 2: {
                                textRenderer.setPalette(0);
                                textRenderer.drawTextBlock(screenGraphics, stringTable[0].substring((stringTable[0].length() >> 1) + 16, stringTable[0].length()), 88, 102, 3);
                                break;
                            }
                            case 3:
                            case 4:
                            case 5: {
                                currentScreen.drawFrame(screenGraphics, 1, 88, 94, 0, 0, 0);
                                textRenderer.setPalette(0);
                                textRenderer.drawTextBlock(screenGraphics, stringTable[1], 88, 162, 3);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 204);
                    textRenderer.setPalette(0);
                    // Levels 0 to 2 show their titles through the shuffled levelOrder, which is
                    // built the first time it is needed; higher levels index strings 62 and up
                    // directly.
                    if (levelIndex < 3) {
                        if (levelOrder == null) {
                            shuffleOrder();
                        }
                        textRenderer.drawTextBlock(screenGraphics, stringTable[62 + levelOrder[levelIndex]], 88, 60, 3);
                    } else {
                        textRenderer.drawTextBlock(screenGraphics, stringTable[62 + levelIndex], 88, 60, 3);
                    }
                    // menuSelection acts as a percentage of the animation's length: with a frame
                    // flag of 11 and menuSelection 50, the delay is (10 * 50) / 100 = 5.
                    mapView.delay = (mapView.sprite.getFrameFlag(mapView.animation) - 1) * menuSelection / 100;
                    mapView.draw(screenGraphics, 0, 0);
                    textRenderer.setPalette(0);
                    textRenderer.drawString(screenGraphics, stringTable[99], 26, 159, 20);
                    break;
                }
                case 2: {
                    renderFrame();
                    break;
                }
                case 3: {
                    drawMenu();
                    break;
                }
                case 4: {
                    drawFrame();
                    break;
                }
                case 5: {
                    drawOptions();
                    break;
                }
                case 6: {
                    if (hudDirty) {
                        drawLevelList(true);
                    }
                    clearSideBars();
                    drawSpriteById(43, screenGraphics, levelSegment, 88, 102, 0);
                    screenGraphics.setColor(0);
                    // A positive step blanks the whole screen; at zero or below, a black panel and
                    // its title slide with the step, for example -4 puts the panel at y 122 and
                    // the text at 150.
                    if (menuSelection > 0) {
                        screenGraphics.setClip(0, 0, 176, 204);
                        screenGraphics.fillRect(0, 0, 176, 204);
                    } else {
                        screenGraphics.fillRect(0, 102 - menuSelection * 5, 176, 120);
                    }
                    textRenderer.setPalette(0);
                    if (levelIndex < 3) {
                        if (levelOrder == null) {
                            shuffleOrder();
                        }
                        textRenderer.drawTextBlock(screenGraphics, stringTable[62 + levelOrder[levelIndex]], 88, 130 - menuSelection * 5, 3);
                    } else {
                        textRenderer.drawTextBlock(screenGraphics, stringTable[62 + levelIndex], 88, 130 - menuSelection * 5, 3);
                    }
                    // Soft keys appear only once the slide has settled at zero; resetLevel picks
                    // label 2 rather than 7 for the right key.
                    if (menuSelection == 0) {
                        if (resetLevel) {
                            drawSoftKeys(1, 2);
                        } else {
                            drawSoftKeys(1, 7);
                        }
                    }
                    break;
                }
                case 7: {
                    drawLevelList(true);
                    break;
                }
                case 9: {
                    drawMenuList();
                    break;
                }
                case 10: {
                    clearScreen();
                    activeScreen.setPalette(0);
                    activeScreen.drawFrame(screenGraphics, 0, 0, 100, 0, 0, 20);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 194, 176, 10);
                    // Blinks the prompt, showing it for 6 of every 12 frames.
                    if (frameCounter3 % 12 < 6) {
                        backgroundSprite.setPalette(0);
                        backgroundSprite.drawTextBlock(screenGraphics, stringTable[0], 88, 194, 33);
                    }
                    textRenderer.setPalette(0);
                    textRenderer.drawString(screenGraphics, "\u00a92008 Acme Games", 88, 196, 17);
                    break;
                }
                case 13: {
                    clearScreen();
                    textRenderer.setPalette(0);
                    textRenderer.drawTextBlock(screenGraphics, stringTable[24], 88, 102, 3);
                    drawSoftKeys(16, 17);
                    break;
                }
                case 14: {
                    drawOptionsMenu();
                    break;
                }
                case 15: {
                    drawMainMenu();
                    break;
                }
                case 16: {
                    MessageHelper.draw(screenGraphics);
                    break;
                }
                case 17: {
                    drawCreditsScroll();
                    break;
                }
                case 18: {
                    clearScreen();
                    backgroundSprite.setPalette(0);
                    backgroundSprite.drawString(screenGraphics, stringTable[4], 88, labelY, 17);
                    // cellY moves down before the first cell as well, so row one sits at gridY +
                    // cellSpacingY, and each new multiple of columns starts a fresh row.
                    int cellX = gridStartX;
                    int cellY = gridY;
                    int i;
                    int value;
                    for (i = 0; i < cellSprites.length; i++) {
                        if (i % columns == 0) {
                            cellX = gridStartX;
                            cellY += cellSpacingY;
                        }
                        // The highlighted cell is the one whose sprite value equals
                        // cellCounts[exitFlag]; cellTypes holds an (animation, flags) pair for
                        // each index, so exitFlag 2 reads entries 4 and 5.
                        if ((value = cellSprites[i]) == cellCounts[exitFlag]) {
                            sprites[16].setPalette(0);
                            sprites[16].drawEntry(screenGraphics, value, 0, cellX, cellY, 0, 0, 0);
                            drawSprite(sprites[0], screenGraphics, cellTypes[exitFlag << 1], detailX, detailY, cellTypes[(exitFlag << 1) + 1]);
                            // A few animation ids get an extra overlay drawn on top of the detail
                            // sprite.
                            switch (cellTypes[exitFlag << 1]) {
                                case 42: {
                                    sprites[0].drawEntryWith(screenGraphics, cellTypes[exitFlag << 1], frameCounter3 % sprites[0].getFrameFlag(cellTypes[exitFlag << 1]), detailX, detailY, cellTypes[(exitFlag << 1) + 1], 0, 0, sprites[34]);
                                    break;
                                }
                                case 153: {
                                    drawSprite(sprites[6], screenGraphics, 14, detailX, detailY, 0);
                                    break;
                                }
                                case 154: {
                                    drawSprite(sprites[6], screenGraphics, 15, detailX, detailY, 0);
                                    break;
                                }
                            }
                            textRenderer.setPalette(1);
                            textRenderer.drawTextBlock(screenGraphics, stringTable[cellFrames[exitFlag]], detailX, detailTextY, 17);
                        } else {
                            sprites[16].setPalette(2);
                            sprites[16].drawEntry(screenGraphics, value, 0, cellX, cellY, 0, 0, 0);
                        }
                        cellX += cellSpacingX;
                    }
                    textRenderer.setPalette(0);
                    textRenderer.drawFrameImage(screenGraphics, 95, 63, footerY, 0);
                    textRenderer.drawFrameImage(screenGraphics, 96, 108, footerY, 0);
                    // Shows a 1-based position, for example exitFlag 0 with five entries reads
                    // "1/5".
                    textRenderer.drawString(screenGraphics, "" + (exitFlag + 1) + "/" + cellCounts.length, 88, footerY + 1, 17);
                    sprites[40].drawEntry(screenGraphics, 2, 0, buttonY, buttonHeight + 2, 0, 0, 0);
                    sprites[40].drawFrame(screenGraphics, 0, buttonY, buttonHeight + 2, 0, 0, 0);
                    screenGraphics.setColor(-10634416);
                    // Draws six 4-by-5 bars at x = 16, 21, 26, 31, 36 and 41.
                    for (i = 0; i < 30; i += 5) {
                        screenGraphics.fillRect(i + 16, buttonHeight - 9, 4, 5);
                    }
                    textRenderer.setPalette(5);
                    textRenderer.drawString(screenGraphics, "30/120", buttonY + 3, buttonHeight + 2, 36);
                    textRenderer.drawString(screenGraphics, "3", buttonY + 60, buttonHeight + 2, 36);
                    textRenderer.setPalette(1);
                    screenGraphics.setColor(16711680);
                    // buttonCoords holds four values per label: text x, text y, then the x and end
                    // y of a vertical connector. Each label is underlined two pixels thick from x
                    // - 2 to x + width, and the connector runs down from there.
                    for (i = 0; i < 4; ++i) {
                        textRenderer.drawString(screenGraphics, stringTable[i + 90], buttonCoords[i << 2], buttonCoords[(i << 2) + 1] + 3, 0);
                        value = textRenderer.measureWidth(stringTable[i + 90]);
                        int textHeight = textRenderer.measureHeight(stringTable[i + 90]);
                        screenGraphics.drawLine(buttonCoords[i << 2] - 2, buttonCoords[(i << 2) + 1] + textHeight, buttonCoords[i << 2] + value, buttonCoords[(i << 2) + 1] + textHeight);
                        screenGraphics.drawLine(buttonCoords[i << 2] - 2, buttonCoords[(i << 2) + 1] + textHeight + 1, buttonCoords[i << 2] + value, buttonCoords[(i << 2) + 1] + textHeight + 1);
                        screenGraphics.drawLine(buttonCoords[(i << 2) + 2], buttonCoords[(i << 2) + 1] + textHeight + 1, buttonCoords[(i << 2) + 2], buttonCoords[(i << 2) + 3]);
                    }
                    drawSoftKeys(-1, 2);
                    break;
                }
                case 19: {
                    drawMenu2();
                    textRenderer.setPalette(0);
                    textRenderer.drawTextBlock(screenGraphics, stringTable[fadeBlue], 88, 102, 3);
                    drawSoftKeys(16, 17);
                    break;
                }
                case 23: {
                    drawHighScores();
                    break;
                }
                case 24: {
                    clearScreen();
                    textRenderer.setPalette(0);
                    textRenderer.drawTextBlock(screenGraphics, stringTable[112], 88, 64, 3);
                    if (frameCounter3 % 12 < 6) {
                        textRenderer.setPalette(1);
                        textRenderer.drawTextBlock(screenGraphics, stringTable[0], 88, 158, 33);
                    }
                    break;
                }
                case 27: {
                    drawMenu2();
                    textRenderer.drawTextBlock(screenGraphics, stringTable[19], 88, 102, 3);
                    drawSoftKeys(1, -1);
                    break;
                }
                case 28: {
                    drawExtraScreen();
                    break;
                }
                case 29: {
                    clearScreen();
                    textRenderer.setPalette(0);
                    if (inMenu) {
                        textRenderer.drawTextBlock(screenGraphics, stringTable[123], 88, 51, 17);
                    } else {
                        textRenderer.drawTextBlock(screenGraphics, stringTable[118], 88, 51, 17);
                    }
                    drawSoftKeys(9, -1);
                    break;
                }
                case 30: {
                    clearScreen();
                    if (currentText != null) {
                        renderDialog();
                    }
                    drawSoftKeys(9, -1);
                    break;
                }
                case 31: {
                    clearScreen();
                    textRenderer.setPalette(0);
                    textRenderer.drawString(screenGraphics, stringTable[99], 10, 174, 36);
                    screenGraphics.setColor(16776960);
                    screenGraphics.drawRect(5, 183, 166, 4);
                    screenGraphics.setColor(16777215);
                    // The bar fills in sixths of 164 pixels, for example step 3 draws 82 pixels
                    // and step 6 fills it.
                    screenGraphics.fillRect(6, 184, 164 * menuSelection / 6, 3);
                    break;
                }
                default: {
                    clearScreen();
                    break;
                }
            }
        } catch (Exception e) {
        }
        // The banner draws over any mode and counts down once per paint, so messageTimer is a
        // length in frames.
        if (messageTimer > 0) {
            --messageTimer;
            screenGraphics.setClip(0, 0, 176, 204);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 20);
            screenGraphics.setColor(16711680);
            screenGraphics.drawString(messageText, 0, 0, 0);
        }
        // Saves the caller's clip, blacks out rows 204 and 205 of the real Graphics, then puts the
        // clip back so the caller sees it unchanged.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        g.setColor(0);
        g.setClip(0, 204, 176, 2);
        g.fillRect(0, 204, 176, 2);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        painting = false;
    }

    // Saves progress when save is true, otherwise loads it (dropping a malformed store).
    public static void syncRecordStore(boolean save){
        RecordStore recordStore = null;
        try {
            // The store is opened or created, and all progress lives in record 1.
            recordStore = RecordStore.openRecordStore("/BIA3", true);
            int recordCount = recordStore.getNumRecords();
            int recordId = 1;
            if (save) {
                // Layout: byte 0 is a zero format marker, then bossAlive, hintTimer, difficulty,
                // lastUnlocked, continueCount, levelIndex, inMenu, inputBits and hasMoreLevels in
                // bytes 1 to 9, then 32 scores. The counters are cut to one byte, and the loader
                // masks them with 0xFF, so only values 0 to 255 come back intact.
                byte[] array = new byte[138];
                array[0] = 0;
                if (bossAlive) {
                    array[recordId] = 1;
                } else {
                    array[recordId] = 0;
                }
                array[2] = (byte)hintTimer;
                array[3] = (byte)difficulty;
                array[4] = (byte) lastUnlocked;
                array[5] = (byte)continueCount;
                array[6] =(byte)levelIndex;
                if (hasMoreLevels) {
                    array[9] = 1;
                } else {
                    array[9] = 0;
                }
                if (inMenu) {
                    array[7] = 1;
                } else {
                    array[7] = 0;
                }
                array[8] = inputBits;
                int i = 0;
                // Each score is stored little-endian at 10 + 4i; for example 300 (0x12C) becomes
                // 2C 01 00 00, and i = 31 fills bytes 134 to 137, the end of the 138-byte array.
                while (i < 32) {
                    final int score = bestScores[i];
                    final int offset = 10 + (i << 2);
                    array[offset] = (byte)score;
                    array[offset + 1] = (byte)(score >>> 8);
                    array[offset + 2] = (byte)(score >>> 16);
                    array[offset + 3] = (byte) (score >> 24);
                    ++i;
                }

                // An empty store gets the record added; once one exists, later saves overwrite
                // record 1 in place.
                if (recordCount != 0) {
                    recordStore.setRecord(recordId, array, 0, 138);
                } else {
                    recordStore.addRecord(array, 0, 138);
                }
            } else if (recordCount != 0) {
                byte[] record;
                // Only a 138-byte record with a zero marker is loaded; anything else makes the
                // whole store be deleted, so the next save starts fresh and the fields keep their
                // current values.
                if ((record = recordStore.getRecord(recordId)).length == 138 && record[0] == 0) {
                    bossAlive = record[1] == 1;
                    levelIndex = record[6] & 0xFF;
                    hintTimer = record[2] & 0xFF;
                    difficulty = record[3] & 0xFF;
                    lastUnlocked = record[4] & 0xFF;
                    continueCount = record[5] & 0xFF;
                    hasMoreLevels = record[9] == 1;
                    inMenu = record[7] == 1;
                    inputBits = record[8];
                    for (int i = 0; i < 32; ++i) {
                        bestScores[i] = readInt(record, 10 + (i << 2));
                    }
                } else {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("/BIA3");
                }
            }
        } catch (Exception w) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception w) {
            }
        }
    }

    /**
     * Restores starting progress (difficulty and lastUnlocked 1, counters, scores and flags
     * cleared) and saves it at once, replacing the stored record.
     */
    private static void resetProgress() {
        hintTimer = 0;
        continueCount = 0;
        difficulty = 1;
        lastUnlocked = 1;
        levelIndex = 0;
        levelCursor = 0;
        levelSegment = 0;
        bossAlive = false;
        for (int i = 0; i < bestScores.length; ++i) {
            bestScores[i] = 0;
        }
        inMenu = false;
        inputBits = 0;
        syncRecordStore(true);
    }

    private static void clearScreen() {
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 204);
    }

    /**
     * Repaints, runs loading step menuSelection, then keeps repainting until duration milliseconds
     * have passed since the start. Loading time counts toward the wait, so with duration 500 and a
     * 300 ms load it spins for about 200 ms more before moving to the next step.
     */
    private void animateFrame(final int duration) {
        long startTime = System.currentTimeMillis();
        repaint();
        loadScreen(menuSelection);
        while (System.currentTimeMillis() - startTime < duration) {
            repaint();
        }
        System.gc();
        ++menuSelection;
    }

    public static void resetKeyState() {
        // All bits set never equals the single-bit or zero result of keyToAction, so the next
        // press always starts a fresh count at 1.
        lastKey = 0xFFFFFFFF;
        keyRepeatCount = 0;
    }

    /**
     * True only within 300 ms of the last press, when that press was the second or later in a row
     * of the same action. The mask 0x3FDE keeps digits 1 to 4 and 6 to 9 plus the four direction
     * bits, and leaves out 0, 5, fire and the soft keys.
     */
    public static boolean isRecentKeyPress() {
        if (System.currentTimeMillis() > lastKeyTime + 300) {
            return false;
        }
        if ((lastKey & 0x3FDE) != 0x0 && keyRepeatCount >= 2) {
            return true;
        }
        return false;
    }

    public static void setKeyMask(int mask) {
        frameCounter = mask;
    }

    public static void clearKeyMask() {
        frameCounter = -1;
    }

    /**
     * Set bits in mask select which actions to test, so -1 asks whether any action allowed by the
     * mask is set.
     */
    public static boolean isKeyHeld(int mask) {
        return (keyPressed & frameCounter & mask) != 0;
    }

    public static boolean isKeyReleased(int mask) {
        return (keyState & GameScreen.frameCounter & mask) != 0x0;
    }

    public static boolean isAnyKeyActive(int mask) {
        return isKeyHeld(mask) || isKeyReleased(mask);
    }

    public static void clearKeyStates() {
        keyPressed = 0;
        keyState = 0;
    }

    protected final void keyPressed(int keyCode) {
        // Input is ignored entirely while cameraTimer is positive.
        if (cameraTimer > 0) {
            return;
        }
        final int action = keyToAction(keyCode);
        keyPressAccum |= action;
        // Repeats the count when the same action comes again within 300 ms of the previous press;
        // otherwise that action starts a new count of 1.
        if (lastKey == action && System.currentTimeMillis() <= lastKeyTime + 300L) {
            ++keyRepeatCount;
        } else {
            lastKey = action;
            keyRepeatCount = 1;
        }
        lastKeyTime =  System.currentTimeMillis();
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        if (cameraTimer > 0) {
            return;
        }
        final int action = keyToAction(keyCode);
        keyReleaseAccum |= action;
    }

    /**
     * Digit codes 48 to 57 map to bits 0 to 9, '#' to bit 19, '*' to bit 18, and the fire key to
     * 16384. Digits are checked before game actions, so a digit key that doubles as a direction
     * still reports its digit bit; keyToAction needs instance to be set.
     */
    private static int keyToAction(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << keyCode - 48;
        }
        if (keyCode == 35) {
            return 524288;
        }
        if (keyCode == 42) {
            return 262144;
        }
        if (keyCode == instance.getKeyCode(8)) {
            return 16384;
        }
        try {
            // Canvas UP, LEFT, RIGHT and DOWN map to 1024, 4096, 8192 and 2048; getGameAction can
            // throw on codes it does not know, and in that case the soft-key table below is tried.
            switch (instance.getGameAction(keyCode)) {
                case 1: {
                    return 1024;
                }
                case 2: {
                    return 4096;
                }
                case 5: {
                    return 8192;
                }
                case 6: {
                    return 2048;
                }
            }
        }
        catch (Exception ex) {}
        // Raw soft-key codes: the first group maps to 65536 and the second to 32768; any other
        // code gives 0, which no query can match.
        switch (keyCode) {
            case -203:
            case -22:
            case -7:
            case -2:
            case 22: {
                return 65536;
            }
            case -202:
            case -21:
            case -6:
            case -1:
            case 21: {
                return 32768;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * The resource starts with a 2-byte little-endian count, followed by that many 4-byte
     * little-endian offsets. With preload true, every non-empty entry is read in order and the
     * stream is closed; with preload false, the stream stays open right after the table and
     * libCursor is reset to 0. Any open library is closed first.
     */
    private static void openLibrary(final String name, final boolean preload) {
        closeLibrary();
        libName = name;
        try {
            libOffsets = new int[libCount = ((dataStream = openResource(name)).read() & 0xFF) + ((dataStream.read() & 0xFF) << 8)];
            for (int i = 0; i < libCount; ++i) {
                libOffsets[i] = (dataStream.read() & 0xFF);
                libOffsets[i] += (int)((dataStream.read() & 0xFF) << 8);
                libOffsets[i] += (int)((dataStream.read() & 0xFF) << 16);
                libOffsets[i] += (int)((dataStream.read() & 0xFF) << 24);
            }
            if (preload) {
                levelData = new byte[libCount][];
                for (int j = 0; j < libCount - 1; ++j) {
                    final int size;
                    if ((size = libOffsets[j + 1] - libOffsets[j]) > 0) {
                        dataStream.read(levelData[j] = new byte[size]);
                    }
                }
                dataStream.close();
                dataStream = null;
            }else{
                GameScreen.libCursor = 0;
            }
        }catch (Exception w){
            new StringBuffer().append("Lib_Open(").append(name).append(")").toString();
        }
    }

    /**
     * Also drops the offset table and preloaded data, so getLibEntry returns null until the next
     * openLibrary.
     */
    private static void closeLibrary() {
        if (dataStream != null) {
            try {
                dataStream.close();
                dataStream = null;
            }
            catch (Exception ex) {}
        }
        libName = null;
        libOffsets = null;
        levelData = null;
        libCount = 0;
        System.gc();
    }

    /**
     * Valid indices run from 0 to libCount - 2, and an empty entry gives null. In streaming mode
     * the stream only moves forward: for offsets [0, 10, 25, 40] with the cursor at 0, asking for
     * entry 2 skips 25 bytes, reads 15 and moves the cursor to 3, after which entries 0 to 2
     * return null.
     */
    private static byte[] getLibEntry(final int index, final boolean b) {
        byte[] array = null;
        if (index >= 0 && index < libCount - 1) {
            final int size;
            if ((size = libOffsets[index + 1] - libOffsets[index]) == 0) {
                return null;
            }
            if (levelData == null) {
                try {
                    if (index < libCursor) {
                        return null;
                    }
                    // The stream is assumed to sit at the start of entry libCursor, so only the
                    // gap up to entry index is skipped.
                    final int skip = libOffsets[index] - libOffsets[libCursor];
                    if (skip > 0) {
                        dataStream.skip(skip);
                    }
                    dataStream.read(array = new byte[size]);
                    GameScreen.libCursor = index + 1;
                }
                catch (Exception w) {
                    new StringBuffer().append("Lib[").append(libName).append("]->GetData(").append(index).append(", ")
                            .append(b).append(")").toString();
                }
                System.gc();
                return array;
            }
            array = levelData[index];
        }
        return array;
    }

    /**
     * Little-endian, and the cast keeps the sign, so bytes FF FF read as -1.
     */
    static short readShort(final byte[] array, int offset) {
        return (short)((array[offset++] & 0xFF) | (array[offset] & 0xFF) << 8);
    }

    /**
     * Little-endian 32-bit read, the inverse of the byte layout syncRecordStore writes for scores.
     */
    static int readInt(final byte[] array, int offset) {
        return (array[offset++] & 0xFF) | (array[offset++] & 0xFF) << 8 | (array[offset++] & 0xFF) << 16 | (array[offset] & 0xFF) << 24;
    }

    static int abs(final int value) {
        return (value > 0) ? value : (-value);
    }

    // Renders a 50x50 map area at (x, y) into a new image, restoring the current viewport afterwards.
    static Image captureRegion(final int x, final int y, final int width, final int height, final boolean redraw) {
        final Image image = Image.createImage(50, 50);
        final int savedX = cameraPos[0];
        final int savedY = cameraPos[1];
        int viewX = x;
        int viewY = y;
        if (x + 176 > GameScreen.mapWidth << 4) {
            viewX = x + 50 - 176;
        }
        if (y + 188 > GameScreen.mapHeight << 4) {
            viewY = y + 50 - 188;
        }
        setViewport(viewX, viewY);
        final Graphics graphics;
        (graphics = image.getGraphics()).setClip(0, 0, 50, 50);
        updateDirtyRegion(0, viewX, viewY);
        drawTile(graphics, viewX - x, viewY - y);
        setViewport(savedX, savedY);
        updateDirtyRegion(0, savedX, savedY);
        return image;
    }

    private static void drawSpriteById(final int index, final Graphics graphics, final int anim, final int x, final int y, final int flags) {
        drawSprite(sprites[index], graphics, anim, x, y, flags);
    }

    /**
     * A null sprite draws nothing; the frame cycles with frameCounter3 modulo the animation's
     * frame flag, so every sprite stays in step with the global frame count.
     */
    private static void drawSprite(final Sprite sprite, final Graphics graphics, final int anim, final int x, final int y, final int flags) {
        if (sprite == null) {
            return;
        }
        sprite.drawEntry(graphics, anim, frameCounter3 % sprite.getFrameFlag(anim), x, y, flags, 0, 0);
    }

    /**
     * Resolved through the String class, so a path starting with a slash is read from the root of
     * the application archive; a resource that is not found gives null.
     */
    public static InputStream openResource(String path) {
        return "".getClass().getResourceAsStream(path);
    }

    /**
     * Resets the reveal position and per-text state, then stores the text as returned by
     * textRenderer.wrapText with a width of 140.
     */
    private static void loadText(final String text) {
        lastKey2 = 0;
        textPos = 0;
        ammoCount = 0;
        dialogPause = 0;
        boxMode = false;
        currentText = textRenderer.wrapText(text, 140);
    }

    // First key press reveals the whole text, the next one dismisses it.
    private static boolean advanceText() {
        // Returns true only when it used a key press, and it clears the key states so that press
        // cannot act a second time in the same frame.
        if (currentText != null) {
            if (textPos < currentText.length()) {
                if (isKeyHeld(-1)) {
                    textPos = currentText.length();
                    clearKeyStates();
                    return true;
                }
            }
            else if (isKeyHeld(-1)) {
                currentText = null;
                // On dismissal, Unit.engine.forceAnimation(4) runs only when boxMode is false.
                if (!boxMode) {
                    Unit.engine.forceAnimation(4);
                }
                clearKeyStates();
                return true;
            }
        }
        return false;
    }
}
