/*
 * Runs the game as a full-screen MIDP Canvas. A thread started by start2 loops until state becomes
 * -1. Each pass latches the key events into per-frame masks, checks cheat sequences, runs the
 * update branch for the current state, asks for a repaint and waits until frameDelayMs has passed;
 * paint then draws the same state from the shared static fields. Almost all data is static and
 * shared with Screens, GameUtil, Scene and Actor, which read and change state, subState, the
 * camera and key fields directly. Progress lives in one 137-byte record store entry, sounds are
 * AudioClip objects with a priority and a fixed play time per id, and checkpoints pack per-actor
 * bits and saved script actors into int arrays.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas.
 * Runs the game loop, dispatches per-state updates and painting,
 * and handles input, sound and saved progress.
 */
public final class GameState extends Canvas implements Runnable {

    public static final int[] SIN_TABLE = {
            0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703,
            53020, 56756, 59870, 62328, 64104, 65177, 65536
    };

    public static final int[] ANGLE_TABLE = {
            90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0
    };

    /**
     * Eight unit steps in 1/256 units, the same scale as the >> 8 conversions of positions below;
     * the diagonal components of 181 keep each vector's length close to 256, since 181 times the
     * square root of 2 is about 256.
     */
    public static final int[][] DIRECTIONS = {
            {0, -256}, {181, -181}, {256, 0}, {181, 181},  // N, NE, E, SE
            {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}  // S, SW, W, NW
    };

    /**
     * Sixteen evenly spaced vectors of length 256, starting at +x and turning toward +y; entry 4
     * is {0, 256}, entry 8 is {-256, 0} and entry 12 is {0, -256}.
     */
    public static final int[][] ANGLE_VECTORS = {
            {256, 0}, {236, 97}, {181, 181}, {97, 236},
            {0, 256}, {-97, 236}, {-181, 181}, {-236, 97},
            {-256, 0}, {-236, -97}, {-181, -181}, {-97, -236},
            {0, -256}, {97, -236}, {181, -181}, {236, -97}
    };

    public static final int[] scratchVec2 = new int[]{0, 0};
    public static final int[] scratchVec3 = new int[]{0, 0, 0};

    /**
     * Seeded once from the clock and used by randomRange; randomThird builds its own generator on
     * every call instead.
     */
    private static Random rng = new Random(System.currentTimeMillis());

    public static byte[] rawData;

    public static final byte[] tileBytes = new byte[]{
            0xF, 0x0, 0x0,
            0xF, 0xF, (byte) 0xFF,
            0xF, 0x8, 0x10,
            0xF, 0xA, 0x10
    };
    /**
     * Number of three-byte groups in tileBytes, here 12 / 3 = 4.
     */
    public static final int entryCount = tileBytes.length / 3;

    static GloftBIAH midlet;
    /**
     * Set at the start of run; mapKeyCode calls getKeyCode and getGameAction on it, so key mapping
     * depends on run having started.
     */
    private static GameState instance;
    /**
     * True between hideNotify and showNotify; while set, run only sleeps in 30 ms steps and
     * updates nothing.
     */
    static boolean paused;
    public static String statusText;
    private static int resumeSoundId = -1;       // Sound to restart after the game is resumed
    private static boolean stateDirty;           // Set when the game returns from the paused state
    public static int frameDelayMs = 76;         // Milliseconds between frames (about 13 FPS)
    /**
     * Milliseconds between the last two frame ends as measured by run; totalFrameTime adds up
     * these deltas and lastFrameTime is the end of the latest frame.
     */
    public static int lastFrameDelta;
    public static int totalFrameTime;
    public static long lastFrameTime;
    public static int frameCounter;
    /**
     * prevPaintTime and lastPaintCheck hold the two most recent paint times; paint compares them
     * to detect a gap of 5 seconds or more.
     */
    private static long prevPaintTime;
    private static long lastPaintCheck;
    /**
     * Counts frames in which a soft key went down; run clears the key state on every sixth such
     * frame.
     */
    private static int idleFrames = 0;
    /**
     * Set for the whole of paint; run skips its entire update while it is true, so the shared
     * fields do not change under a frame being drawn.
     */
    private static boolean painting = false;

    // Display references
    public static Graphics graphics;
    static Sprite logoSprite;

    // Input handling variables
    private static boolean skipTick = false;     // Skips one splash step after resuming

    private static int heldKeys;                 // Keys currently held down
    private static int currentKeys;              // Keys that went down since the last frame
    private static int pressedKeys;              // Keys pressed since the last frame (from key events)
    private static int releasedKeys;             // Keys released since the last frame (from key events)

    /**
     * Counts down once per frame in run; while above zero, keyPressed and keyReleased drop events,
     * so a press that chose a menu entry cannot reach the screen opened next.
     */
    public static int inputLockFrames;
    /**
     * ANDed into every key query; -1 lets all bits through, and setKeyMask narrows which keys the
     * game sees until clearKeyMask restores -1.
     */
    private static int keyMask = -1;
    /**
     * lastKey, keyRepeatCount and lastKeyTime track the most recent mapped key, how many times in
     * a row it was pressed with gaps of at most 300 ms, and when; isDoubleTap reads them.
     */
    private static int lastKey;
    private static int keyRepeatCount;
    private static long lastKeyTime;

    static String loadedText;
    static int auxValue;
    static int auxCount;
    static int[] auxArray;
    static byte[][] resourceData;
    static InputStream resourceStream;

    static final int[] levelStats = new int[]{0, 0, 0, 245, 3680, 2760, 135, 5120, 3840, 215, 4560, 3420, 225, 8000,
            6000, 350, 5680, 4260, 335, 7200, 5400, 535, 11840, 8880, 325, 6400, 4800, 535, 10880, 8160, 635, 10240,
            7680, 450, 6560, 4920, 415, 7200, 5400, 400, 4000, 3000};

    /**
     * Indexed by level; isHardMode reports true where the entry is 2, which in this table is only
     * level 2.
     */
    private static int[] difficultyFlags = new int[]{0, 0, 2, 0, 0, 0, 0, 0};

    /**
     * Maps stage to level; level select sets stage 0 and reads level from entry 0.
     */
    public static final int[] levelIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    static final int[] stageGroups = new int[]{0, 0, 0, 1, 1, 2, 2, 2};
    /**
     * The level results screen offers the promo screen only when stage equals entry 1, that is
     * stage 3.
     */
    public static final int[] chapterStarts = new int[]{0, 3, 5, 8};

    // Item ids available in each level; ids of 40 and above are always available
    private static int[][] unlockTable = new int[][]{
            new int[]{0, 1, 3, 4, 40, 6, 9, 10, 18, 14, 16, 23, 8, 15},
            new int[]{0, 1, 3, 4, 40, 34, 6, 10, 14, 16, 23, 11, 8},
            new int[]{0, 1, 3, 4, 40, 34, 6, 14, 16, 23, 8},
            new int[]{0, 1, 3, 4, 40, 34, 6, 14, 16, 23, 24, 25, 18},
            new int[]{0, 1, 3, 4, 40, 6, 14, 16, 23, 24, 25, 18},
            new int[]{0, 1, 3, 4, 40, 6, 14, 16, 23, 2, 25, 18, 11, 29},
            new int[]{0, 1, 3, 4, 40, 6, 14, 16, 23, 24, 11, 29},
            new int[]{0, 1, 3, 4, 40, 6, 14, 16, 23, 24, 2, 11, 29}
    };

    static int loadedLevel;
    static int loadedStage;
    static String textTableKey;
    static int pageIndex = 0;
    static int spareCounter = 0;
    static boolean readyA = false;
    static boolean readyB = false;
    public static String[] textTable;

    /**
     * getString reads string i from textBytes between textOffsets[i] and textOffsets[i + 1],
     * dropping the last two bytes of each entry.
     */
    public static byte[] textBytes;
    public static short[] textOffsets;
    static short textSize;
    static byte[] textIndex;
    static short[] textLengths;
    static boolean hasTasks;

    public static byte[] scriptData;

    static int[] slotTaskId = new int[3];
    static int[] slotOffsetY = new int[3];
    static int[] slotCountA = new int[3];
    static int[] slotCountB = new int[3];
    static int[] taskEnd = new int[3];
    static int[] taskPc = new int[3];
    static int[] taskInstrCount = new int[3];
    static int[] taskWait = new int[3];
    /**
     * Three slots of actors and data; when gameplay closes a dialogue, TaskScheduler.runTask runs for
     * every slot whose actorsPerSlot entry is set.
     */
    static Actor[][] actorsPerSlot = new Actor[3][];
    static int[][] taskAnimBases = new int[3][];
    static int[] slotAge = new int[3];
    /**
     * State of camera mode 1 in 1/256-pixel units: camSmooth moves toward camTarget over camSteps
     * frames and lands on it exactly when camSteps reaches 0.
     */
    static int camSmoothX;
    static int camSmoothY;
    static int camTargetX;
    static int camTargetY;
    static int camSteps;

    /**
     * Used in gameplay while trackingEnabled is set: an actor of type 10 + spawnOffset is spawned
     * once from spawnTemplate, kept under the player, and removed after interactKey goes down and
     * sets autoAim.
     */
    public static int interactKey;
    public static int spawnOffset;
    public static boolean autoAim;
    public static boolean trackingEnabled;
    public static int[] spawnTemplate;
    public static int trackedActorIndex;
    static int flagCount;

    static final String[] spritePaths = new String[]{"/s1", "/s2", "/s3", "/s4", "/s5", "/s6", "/s7", "/s8"};
    static final int[] stageMasks = new int[]{0, 1, 2, 10, 17, 22, 27, 42};

    static int currentMapId;
    static int[] scratch;

    // Sound
    private static byte[] soundBytes;
    /**
     * Clips for sound ids 4 to 14, indexed by id minus 4; ids 0 to 3 are read from the sound pack
     * every time they play.
     */
    private static byte[][] soundClips = null;
    private static AudioClip currentClip = null;
    /**
     * Id of the sound now playing, or -1 when none; it indexes clipStartTimes and clipDurations.
     */
    private static int currentSoundId = -1;
    /**
     * Indexed by the channel argument of playSoundEx; a sound sent to a disabled channel is
     * dropped. The pause menu flips both entries together and the sound question sets both.
     */
    static boolean[] soundEnabled = new boolean[2];
    /**
     * Play time in milliseconds for each sound id 0 to 14; isSoundPlaying and the priority check
     * consider a sound playing only for this long after it started, whatever the clip itself does.
     */
    private static long[] clipDurations = new long[]{
            30260L, 11240L, 9640L, 5996L,
            120L, 620L, 620L, 120L,
            120L, 50L, 632L, 240L,
            380L, 1000L, 620L
    };
    /**
     * Priority value of the sound now playing; a new sound interrupts it only if its own value
     * plus priorityBonus is lower. The start value of 999 lets any first sound through.
     */
    private static int currentSoundPriority = 999;
    /**
     * Start time of each sound id, written by playSoundEx; loadSounds must run before any sound
     * plays, since it creates this array and soundBytes.
     */
    private static long[] clipStartTimes;
    private static long soundTime;
    /**
     * Per-id switch; playSoundEx returns at once for an id whose entry is false.
     */
    private static boolean[] soundPlayable = new boolean[]{true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true};

    public static Sprite[] sprites;
    public static Sprite textFont;
    public static Sprite titleFont;
    /**
     * Fade amount moved 5 per frame: gameplay steps it toward the 26 to 31 band while a dialogue
     * is active and down to 0 otherwise, and the pause key is read only once it is 0 or below. The
     * level intro raises it past 110 before waiting for input.
     */
    public static int fadeOffset;
    public static Actor player;
    public static int[] menuCursor;
    /**
     * Set by the last step of the loading state 31; the following frame switches to nextState.
     */
    public static boolean loadingDone;

    public static final int[] hotKeys = new int[]{9, 36, 95, 37, 4, 38, 5};

    /**
     * State of drawScrollText: scrollOffsets[0] is the current shift of text wider than the screen
     * and moves by scrollStep on every call.
     */
    static int scrollStep = 1;
    static int[] scrollOffsets = new int[8];
    static int textWidth = 0;
    static Sprite titleSprite = null;
    public static boolean menuMusicStarted = false;
    public static int listSelection = -1;
    public static int listTop = 110;
    public static int listBottom = 130;
    public static int listRowHeight = 14;
    /**
     * Random order of 0, 1 and 2, built lazily by shuffleOrder; the story texts for levels 0 to 2
     * are picked through it, so those levels show their texts in a shuffled order.
     */
    public static int[] shuffledIndices = null;
    /**
     * Both values are kept in bytes 3 and 4 of the save record; level select offers maxLevels + 1
     * entries.
     */
    public static int selectedLevel = 1;
    public static int maxLevels = 1;
    /**
     * Credits state for state 17: scrollY moves by scrollSpeed each frame, creditsLines gives the
     * text height at 18 pixels per line, and storyMode decides which soft key leaves the screen.
     */
    static String[] creditsLines;
    static int scrollY;
    static int scrollSpeed;
    static boolean storyMode;
    static int pageSelection;
    /**
     * Selected help entry, 0 to 11 with wrap-around; it indexes menuLabelIds and itemTypes and,
     * doubled, the pairs in itemSpriteIds.
     */
    static int itemIndex = 0;

    // Help screen layout
    private static int[] menuLabelIds = new int[]{78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89};
    /**
     * Two values per help entry: an animation id in sprites[0] and the extra argument drawn with
     * it; ids 42, 153 and 154 get additional drawing in paint.
     */
    private static int[] itemSpriteIds = new int[]{5, 0, 7, 1, 7, 0, 9, 0, 6, 1, 6, 0, 8, 1, 8, 0, 12, 0, 153, 0, 42,
            0, 154, 0};
    /**
     * Grid cell type shown as selected for each help entry; a cell whose gridCells value equals it
     * is drawn highlighted, all others with animation 47.
     */
    private static int[] itemTypes = new int[]{37, 39, 41, 43, 36, 38, 42, 44, 40, 35, 35, 45};
    private static int[] gridCells = new int[]{36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 35};
    /**
     * Help screen positions in pixels: the grid has gridColumns cells per row, gridColStep apart
     * horizontally and gridRowStep vertically, starting below gridStartY.
     */
    private static int statBarX = 88;
    private static int statBarY = 202;
    private static int titleY = 4;
    private static int gridStartX = 16;
    private static int gridStartY = 30;
    private static int gridRowStep = 16;
    private static int gridColStep = 25;
    private static int gridColumns = 3;
    private static int itemX = 120;
    private static int itemY = 76;
    private static int itemLabelY = 92;
    private static int pageY = 18;
    /**
     * Four values per help label: label x, label y, x of the pointer line, and the y where that
     * pointer line ends.
     */
    private static int[] statRects = new int[]{5, 110, 29, 190, 50, 140, 75, 190, 72, 125, 132, 190, 140, 140, 166,
            190};
    /**
     * Passed as the last argument of every showConfirm call from the in-game and pause menus.
     */
    private static int volumeLevel = 1;

    // Confirmation popup
    static int noState;
    /**
     * Values for the confirmation popup, state 19: yesState and noState are entered on the two
     * soft keys, confirmTextId selects the text shown, and confirmMode picks between the two
     * handling paths in run.
     */
    static int yesState;
    static int confirmTextId;
    static int confirmMode;

    /**
     * When true as the game resumes, run calls TaskScheduler.createBackBuffer before anything else;
     * the last splash step clears it.
     */
    static boolean pendingGC = false;
    public static final int[][] softKeyLayout = new int[][]{{53, 65, 68, 52}, {53, 65, 68, 52}, {53, 65, 68, 52},
            {53, 65, 68, 52}};
    /**
     * True when the player stands at altitude 0 on a tile with flag 32; it decides which enemies
     * the camera frames and keeps actors with flag 16 out of the update lists.
     */
    public static boolean playerUnderCover = false;
    public static int mapLayerCount;
    public static Sprite[] actorSprites;
    public static byte[][] tileFlags;
    public static short[][] mapLayers;
    public static byte[][] mapAttributes;
    public static int[] tileIds;
    public static int[] tileOffsets;
    public static int[] tileAnims;
    public static byte[] collisionData;
    /**
     * One byte per tile, row-major with mapCols bytes per row; setTile writes here.
     */
    public static byte[] levelData;
    /**
     * Map size in 16-pixel tiles; the camera clamp turns them into pixels with << 4.
     */
    public static int mapCols;
    public static int mapRows;
    public static int mapWidthUnits;
    public static int mapHeightUnits;
    /**
     * One level's block read from /phy by loadPhysics.
     */
    public static byte[] physicsTable;
    /**
     * State to return to from the pause menu, and the argument passed to GameScreens.enterGameState on
     * restarts.
     */
    public static int returnState = 0;
    /**
     * Current screen; -1 ends run's loop and destroys the MIDlet. subState below is a per-screen
     * counter or menu index whose meaning depends on state.
     */
    public static int state = 0;
    static int afterDialogue = 0;
    static boolean redrawNeeded = true;
    public static boolean endTextShown = false;
    public static boolean cameFromMenu = false;
    static final String[] musicPaths = new String[]{"/m1", "/m2", "/m3", "/m4", "/m5", "/m6", "/m7", "/m8"};
    static final String[] tilePaths = new String[]{"/tile1", "/tile2", "/tile3"};
    public static byte[] saveBuffer;
    public static int subState = -1;
    /**
     * level is saved in record byte 6 and indexes unlockTable and difficultyFlags, so it has to
     * stay within 0 to 7.
     */
    public static int level;
    public static int stage;
    /**
     * Saved as single bytes in record bytes 2 and 5; cheat entry 5 sets both to 8.
     */
    public static int unlockedLevels = 0;
    public static int clearedLevels = 0;
    public static int chapterIndex;
    public static int levelCursor;
    public static boolean progressChanged;
    /**
     * Saved as record byte 1.
     */
    static boolean vehicleHintShown = false;
    public static int shownIcon = -1;
    public static int shownAmmo = -1;
    public static int shownSecondaryAmmo = -1;
    public static int shownHealthBar = -1;
    public static int shownVehicleIcons = -1;
    public static int shownAmmoMax = -1;
    public static int hintDuration = 30;
    public static int hintDistance = 400;
    /**
     * Selects how gameplay moves the view: 0 frames the player together with nearby enemies, 1
     * slides toward camTarget, 4 follows followActor, 5 only scrolls; any other value leaves
     * viewPos as it is.
     */
    public static int cameraMode;
    /**
     * Top-left corner of the screen in map pixels; after the camera step it is clamped so a 176 by
     * 204 view stays inside the map.
     */
    public static int[] cameraPos = new int[2];
    public static int[] prevCameraPos = new int[2];
    public static int[] cameraVelocity = new int[2];
    /**
     * Camera position in pixels requested by the current camera mode and handed on through
     * FixedMath.updateCamera.
     */
    public static int[] viewPos = new int[2];
    public static int dialogueActive;
    /**
     * Limits for viewPos as minimum x, minimum y, maximum x, maximum y.
     */
    public static int[] viewBounds = new int[4];
    public static int[] mapBounds = new int[4];
    static Actor followActor;
    public static int shakeX;
    public static int shakeY;
    public static boolean inputBlocked;
    public static int comboCounter;
    public static int[] hudValues = new int[4];
    /**
     * Share of the player-to-enemies gap used when framing enemies; because the result is also
     * halved, 80 moves the view 40% of the gap.
     */
    private static int zoomPercent = 80;
    /**
     * Enemy search range in 1/256-pixel units: 36044 and 36556 are about 140.8 and 142.8 pixels.
     */
    private static int viewRangeX = 36044;
    private static int viewRangeY = 36556;
    /**
     * Look-ahead offset per axis, moved 4 pixels per frame toward the direction of movement and
     * held within plus or minus 32.
     */
    private static int[] viewPadding = new int[2];
    static int[] viewShift = new int[2];
    static int[] cameraVec = new int[1];
    /**
     * Frames left in which a standing player's view keeps following the player; set to 10 when
     * recentering starts and reset to 0 as soon as the player moves.
     */
    private static int cooldownTimer;
    public static int[] resultLayout = new int[]{2, 0, 88, 102, 43, 6, 6, 0, 88, 102, 43, 0, 1, 0, 88, 11, 3, 40, 1, 0,
            5, 85, 20, 42, 3, 3, 146, 85, 24, 0, 1, 0, 5, 100, 20, 43, 3, 3, 146, 100, 24, 1, 1, 0, 5, 115, 20, 44, 3,
            3, 146, 115, 24, 2, 1, 0, 5, 130, 20, 45, 3, 3, 146, 130, 24, 3, 5, -1, 0, 146, 176, 146, 4, 0, 5, 153, 20,
            46, 3, 3, 146, 153, 24, 4, 4, 3, 5, 178, 20, 47, 2, 3, 162, 183, 4, -1, 1, 0, 102, 178, 17, 0};
    public static int[] scoreTally = new int[6];
    public static int[] tallySnapshot = new int[6];
    /**
     * Thirty-two ints kept in the save record from byte 9 on, four bytes each.
     */
    public static int[] savedStats = new int[32];
    public static final int[] barMax = new int[]{50, 50, 50, 50};
    public static final int[] barMin = new int[]{-100, -100, -100, -100};
    public static final int[] iconIds = new int[]{11, 12, 7};
    public static final int[] iconYs = new int[]{58, 116, 119, 124, 128, 160};
    static int subScreen = -1;
    /**
     * Frames counted at the start of the level results screen; input there is ignored until it
     * reaches 30.
     */
    static int openCounter = 0;
    /**
     * On levels 7 and above the results screen needs a first confirm press to raise this before a
     * second press continues; while it is above 0 the screen also runs TaskScheduler.updateTasks and
     * ignores the back key.
     */
    public static int retryCounter = 0;
    public static int bannerX = 60;
    public static int bannerY = 130;
    /**
     * Its length, 6, is the number of pause menu entries that subState wraps around.
     */
    static int[] menuCounts = new int[]{3, 6, 32, 4, 7, 5};
    /**
     * While hintText is set, hintData[2] counts frames starting from 100 and the hint is cleared
     * when it reaches hintData[4].
     */
    static String hintText;
    static int[] hintData = new int[5];
    /**
     * State entered once the loading state 31 is done.
     */
    static int nextState = -1;
    static final int[] colorTable = new int[]{1, 2, 2, 2, 2, 0, 16672, 0, 2, 0, 2, 0, 0, 8480, 0, 2, 1, 2, 1,
            16624926, 8480, 0, 2, 0, 2, 0, 0, 16704, 0, 2, 1, 2, 1, 15856608, 16704, 0, 0, 2, 0, 2, 0, 16416, 0, 1, 2,
            1, 2, 15856608, 16416, 0, 0, 2, 0, 2, 0, 16673, 0, 1, 2, 1, 2, 16624926, 16673, 0, 1, 1, 1, 1, 0, 8224, 0,
            1, 1, 1, 1, 0, 16448, 0, 1, 1, 1, 1, 0, 16705, 0, 1, 1, 1, 1, 0, 8481};
    /**
     * Checkpoint written by saveCheckpoint: words 0 and 1 the hero position, 2 and 3 weapon
     * values, 4 the mount's spawnId or -1, then two bits per actor from word 5. Null means no
     * checkpoint, so restarts reload the whole level.
     */
    public static int[] shuffledTable;
    /**
     * Saved scripted actors: savedActorData holds copies of stats and handle in pairs,
     * savedActorInfo five ints per actor (actor index, state, stateTime, x, y), and an index of -1
     * ends the list.
     */
    private static int[][] savedActorData;
    private static int[] savedActorInfo;

    // Cheat codes, entered with '#' followed by keys
    public static int cheatFlags = 0;
    /**
     * Frames left to show cheatMessage; paint counts it down and draws the message over the top 20
     * pixels.
     */
    private static int cheatMessageTimer;
    private static String cheatMessage;
    /**
     * Key masks entered since the last '#', at most five; cheatKeyCount is how many are filled.
     */
    private static int[] cheatKeys = new int[5];
    private static int cheatKeyCount;
    /**
     * Sequences compared with cheatKeys, each starting with the '#' bit 524288; a match of entry n
     * toggles bit n of cheatFlags and shows cheatNames[n].
     */
    private static int[][] cheatCodes = new int[][]{{524288, 2, 512, 128, 8}, {524288, 128}, {524288, 1},
            {524288, 8}, {524288, 4}, {524288, 16}, {524288, 32}};
    private static String[] cheatNames = new String[]{"Cheat", "God", "Bullet Full", "Free Mode", "lc", "level",
            "speak"};

    static int bonusKills = 0;
    static int bonusItems = 0;
    static int bonusTime = 0;
    static int bonusSecrets = 0;
    static int bonusTotal = 0;
    static int statKills = 0;
    static int statItems = 0;
    static int statTime = 0;
    static int statSecrets = 0;
    static int statTotal = 0;
    static Image backBuffer = null;
    static Graphics backGraphics = null;
    static boolean promoAvailable;
    /**
     * Saved in record byte 8: 0 before the promo link was chosen, set to 1 when it is, then raised
     * to 2 by level select, which shows state 29 once.
     */
    static byte unlockLevel = 0;
    /**
     * Saved in record byte 7; set when the second promo entry is chosen, which stops the promo
     * from being offered again and selects the text of state 29.
     */
    static boolean urlCheckFlag = false;
    public static int promoCount = 3;
    /**
     * State that state 29 returns to when confirmed.
     */
    public static int promoReturnState = -1;
    /**
     * Set just before state becomes -1 from the promo screen.
     */
    public static String exitUrl = null;
    /**
     * Text ids of the two promo entries, drawn 20 pixels apart starting at y 160.
     */
    private static int[] menuItemIds = new int[]{122, 117};

    static {
        int[] unitVector = {0, 0, 256};
        int[] levelScoreTable = {112000, 105000, 95000, 86000, 77000, 68000, 60000, 53000, 46000, 39000, 33000,
                27000, 21000, 16000, 11000, 7000, 3000};
        int[][] spriteGroups = {new int[0], {45}};
        int[] flaggedIds = {1, 3, 6, 8, 9, 11, 12, 14, 15, 16, 17, 18, 23, 25, 26, 29, 32, 38, 40};
        int[] screenCenter = {88, 110};
        int[][] rowOffsets = {{0, 10, 8, 18, 22}, {0, 8, 6, 16, 23}};
        int[][] rowIndices = {{0, 1, 2, 2, 4}, {0, 1, 2, 2, 4}};
        int[][] rowSizes = {{9, 9, 4, 5, 5}, {9, 9, 3, 7, 6}};
        int[][] rowFlags = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 1}};
    }

    public static final boolean isNullArray(int[] vector) {
        // True when FixedMath.length2 of the vector is below 16, a threshold in the same units
        // as the vector's components.
        return FixedMath.length2(vector) < 16;
    }

    public static final int setFlag(int flags, int flag) {
        return flags | flag;
    }

    public static final int clearFlag(int flags, int flag) {
        return flags & ~flag;
    }

    /**
     * Returns a random integer between min and max, both included.
     */
    public static final int randomRange(int min, int max) {
        // The modulo gives 0 to max - min, shifted up by min; for min 2 and max 5 the range size
        // is 4, so the result is 2 + (0 to 3), that is 2 to 5.
        return Math.abs(rng.nextInt()) % (max - min + 1) + min;
    }

    GameState() {}

    /**
     * Enables full-screen mode, shows the first screen and starts the game thread.
     */
    public final void start2() {
        // Clearing paused here means a start after an earlier hide begins with normal updates;
        // state 0 is the splash sequence that run's first frames step through.
        setFullScreenMode(true);
        if (paused) paused = false;

        GameScreens.changeState(0);
        (new Thread(this)).start();
    }

    /**
     * Called when the canvas is hidden (minimized or interrupted).
     * Remembers the playing sound so it can be restarted, stops it and
     * opens the pause menu when a level is being played.
     */
    protected final void hideNotify() {
        // Only the first hide after a show does anything, so returnState and the remembered sound
        // are not changed twice.
        if (paused) return;

        // Only sounds 0 to 3, the ones read from the pack on demand, are remembered for
        // restarting; shorter effects are simply dropped.
        if (isSoundPlaying() && currentSoundId < 4) {
            resumeSoundId = currentSoundId;
        }

        stopSound();
        // During gameplay the pause menu is opened, so play does not carry on while the canvas is
        // hidden; returnState lets the menu's first entry go back to it.
        if (state == 2) {
            returnState = state;
            GameScreens.changeState(5);
        }
        paused = true;
    }

    /**
     * Called when the canvas is shown again.
     * Marks the game as needing a full redraw and resets input.
     */
    protected final void showNotify() {
        if (!paused) return;

        // stateDirty hands the real resume work, restarting sound and reloading sprites, to run on
        // the game thread; here only flags and key state change.
        paused = false;
        stateDirty = true;
        redrawNeeded = true;

        clearKeys();
        System.gc();
    }

    /**
     * The main game loop. Runs until the state becomes -1 (quit).
     * Handles resuming, input, cheat codes, per-state updates and frame timing.
     */
    public final void run() {
        // Loads saved progress before the first frame.
        saveGame(false);
        System.currentTimeMillis();
        // Must be set before key events are mapped, because mapKeyCode calls Canvas methods on it.
        instance = this;
        frameCounter = 0;
        lastFrameTime = System.currentTimeMillis();

        while (state != -1) {
            // While hidden, this thread neither updates nor requests paints.
            if (paused) {
                try {
                    Thread.sleep(30L);
                } catch (Exception ex) {
                }
                continue;
            }

            if (stateDirty) {
                // A pending reset is done before the resumed state is handled.
                if (pendingGC) TaskScheduler.createBackBuffer();

                // Resuming the story screen reloads its sprites and restarts it from the
                // beginning, so no sound is restored there.
                if (state == 1) {
                    GameScreens.releaseLevel(true);
                    GameScreens.changeState(1);
                    resumeSoundId = -1;
                } else {
                    if (state == 0) {
                        // Splash steps advance inside waitFrames, so on resume subState is stepped
                        // back one to show the last step again, and skipTick lets the first frame
                        // after resuming pass without running it.
                        if (subState > 0) {
                            skipTick = true;
                            subState--;
                        }
                    }

                    if (state == 4) {
                        // The level results screen resumes with its open delay done and the fade at
                        // 110, so only the wait for a key is left.
                        openCounter = 30;
                        fadeOffset = 110;
                    }
                    if (resumeSoundId >= 0) {
                        // Up to three attempts to restart the remembered sound, each checked after
                        // 50 ms and again after 100 ms more; a failed attempt is stopped before
                        // the next one, and an exception also triggers garbage collection.
                        for (int attempt = 0; attempt < 3; attempt++) {
                            try {
                                playSound(resumeSoundId, true, 0);
                                Thread.sleep(50L);
                                if (isSoundPlaying()) {
                                    break;
                                }

                                Thread.sleep(100L);
                                if (isSoundPlaying()) {
                                    break;
                                }

                                stopSound();
                            } catch (Exception ex) {
                                stopSound();
                                System.gc();
                            }
                        }
                    }
                    resumeSoundId = -1;
                }
                // Keys pressed while hidden are thrown away.
                clearKeys();
                stateDirty = false;
            }

            try {
                // Counts loop passes, including ones skipped because paint is busy; the title
                // blink and the help animation use it.
                frameCounter++;

                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }

                // Skip processing while a frame is being painted
                if (painting) {
                    continue;
                }
                if (inputLockFrames > 0) {
                    inputLockFrames--;
                }

                // Latches the events gathered by the key callbacks: currentKeys gets only this
                // frame's new presses, heldKeys adds them and then drops releases. A key pressed
                // and released within one frame still shows in currentKeys but never in heldKeys.
                currentKeys = pressedKeys;
                heldKeys = heldKeys | pressedKeys;
                heldKeys &= ~releasedKeys;
                releasedKeys = 0;
                pressedKeys = 0;

                // '#' always starts a new cheat sequence. Every other new key is appended until
                // five have been collected, and after each append every code of that length is
                // compared.
                if (isKeyHeld(524288)) {
                    cheatKeyCount = 0;
                    cheatKeys[cheatKeyCount] = 524288;
                    cheatKeyCount = 1;
                } else if (isKeyHeld(-1) && cheatKeyCount < 5) {
                    // The whole currentKeys mask is stored, so two keys going down in the same
                    // frame make one entry that matches no single-key code.
                    cheatKeys[cheatKeyCount] = currentKeys;
                    cheatKeyCount++;
                    for (int code = 0; code < cheatCodes.length; ++code) {
                        if (cheatCodes[code].length == cheatKeyCount) {
                            boolean matched = true;

                            for (int key = 0; key < cheatKeyCount; ++key) {
                                if (cheatCodes[code][key] != cheatKeys[key]) {
                                    matched = false;
                                    break;
                                }
                            }

                            if (matched) {
                                cheatMessageTimer = 30;
                                cheatMessage = cheatNames[code];
                                // A matching code toggles its bit; turning entry 0 off clears
                                // every cheat at once.
                                if ((cheatFlags & 1 << code) != 0) {
                                    cheatFlags &= ~(1 << code);
                                    if (code == 0) {
                                        cheatFlags = 0;
                                    }
                                    cheatMessage = "Close " + cheatMessage;
                                } else {
                                    cheatFlags |= 1 << code;
                                    cheatMessage = "Open " + cheatMessage;
                                }
                                // Bit 16 (entry 4) restarts the level and bit 32 (entry 5) sets
                                // both cooldown values to 8; both bits are cleared right away, so
                                // these act as one-shot commands rather than switches.
                                if ((cheatFlags & 16) != 0) {
                                    openCounter = 0;
                                    GameScreens.finishLevel();
                                    cheatFlags &= -17;
                                } else if ((cheatFlags & 32) != 0) {
                                    unlockedLevels = 8;
                                    clearedLevels = 8;
                                    cheatFlags &= -33;
                                }
                            }
                        }
                        // Unless bit 0 is set, the search stops after entry 0, so the other codes
                        // only work once entry 0 has been entered.
                        if ((cheatFlags & 1) == 0) {
                            break;
                        }
                    }
                }

                // Leaving with break stateUpdate skips the clearKeys at the end of this block; a
                // plain break out of the state switch falls through to it, which some branches use
                // to drop the rest of this frame's keys.
                stateUpdate:
                {
                    switch (state) {
                        case 0: {
                            if (skipTick) {
                                skipTick = false;
                                break stateUpdate;
                            }
                            // Steps 0 to 4 block this thread inside waitFrames for 3 or 1.5
                            // seconds each, loading the next intro step and repainting meanwhile.
                            switch (subState) {
                                case 0:
                                    waitFrames(3000);
                                    break;
                                case 1:
                                    waitFrames(3000);
                                    break;
                                case 2:
                                    waitFrames(3000);
                                    break;
                                case 3:
                                    waitFrames(3000);
                                    break;
                                case 4:
                                    waitFrames(1500);
                                    break;
                                case 5:
                                    // The last step frees the logo and moves to the loading
                                    // screen, which then goes on to state 13, the sound question.
                                    pendingGC = false;
                                    logoSprite.release();
                                    logoSprite = null;
                                    System.gc();
                                    FixedMath.loadStage(subState);
                                    nextState = 13;
                                    GameScreens.changeState(31);
                                    break;
                                default:
                                    break;
                            }
                            break stateUpdate;
                        }
                        case 1:
                            GameScreens.updateLoading();
                            break stateUpdate;
                        case 2:
                            subScreen = -1;
                            // 49184 is the 32768 soft key, fire (16384) and digit 5 (32) together.
                            // A dialogue closes on any of these, or on any key while textTableKey
                            // is set; occupied slots are cleared and afterDialogue records that
                            // the dialogue ended.
                            if (dialogueActive == 1 && (isKeyHeld(49184) || textTableKey != null && isKeyHeld(-1))) {
                                redrawNeeded = true;
                                for (int slot = 0; slot < actorsPerSlot.length; slot++) {
                                    if (actorsPerSlot[slot] != null) {
                                        TaskScheduler.runTask(slot);
                                    }
                                }
                                clearKeys();
                                dialogueActive = 0;
                                FixedMath.setCameraMode(0);
                                FixedMath.syncToPlayer();
                                textTableKey = null;
                                afterDialogue = 1;
                                break stateUpdate;
                            }
                            // The pause key is ignored while the screen is still fading in.
                            if (isKeyHeld(65536) && fadeOffset <= 0) {
                                returnState = state;
                                GameScreens.changeState(5);
                                stopSound();
                            }
                            // Skips the script for the frame in which the pause menu was just
                            // opened.
                            if (state != 5) {
                                FixedMath.advanceText();
                            }

                            // With no dialogue the fade falls to 0; with one it rises until it
                            // reaches 26 and falls back when above 31, settling in that band.
                            if (dialogueActive == 0) {
                                if (fadeOffset > 0) {
                                    fadeOffset -= 5;
                                }
                            } else if (fadeOffset < 26) {
                                fadeOffset += 5;
                            } else if (fadeOffset > 31) {
                                fadeOffset -= 5;
                            }

                            switch (cameraMode) {
                                case 0: {
                                    FixedMath.clampCamera();

                                    int sumX = 0;
                                    int sumY = 0;
                                    int count = 0;

                                    // Average the positions of nearby enemies to frame them with the player
                                    for (int idx = 0; idx < Actor.actorCount; idx++) {
                                        Actor actor;
                                        // An actor is considered when alive, within viewRangeX and
                                        // viewRangeY of the player in 1/256 units, of kind 1 or a
                                        // wounded kind 8 or type 9 actor, and carrying flag 128.
                                        if ((actor = Actor.actorsByIndex[idx]).timer > 0
                                                && viewRangeX >= FixedMath.abs(Actor.player.position[0] - actor.position[0])
                                                && viewRangeY >= FixedMath.abs(Actor.player.position[1] - actor.position[1])
                                                && (actor.spriteId == 1 || actor.spriteId == 8 && actor.timer < 100
                                                || actor.aiType == 9 && actor.timer < 100)
                                                && (actor.flags & 128) != 0) {
                                            int[] delta;
                                            // The >> 8 turns 1/256 units into pixels; the actor
                                            // must also be within 176 pixels in a straight line
                                            // and within 176 and 204 scaled by zoomPercent per
                                            // axis, 140 and 163 pixels at 80%.
                                            int distance = FixedMath.length2(
                                                    delta = FixedMath.minus2(Actor.player.position, actor.position)) >> 8;
                                            if (distance < 176 && FixedMath.abs(delta[0] >> 8) < 176 * zoomPercent / 100
                                                    && FixedMath.abs(delta[1] >> 8) < 204 * zoomPercent / 100) {
                                                int actorX = actor.position[0] >> 8;
                                                int actorY = actor.position[1] >> 8;
                                                // The conditional keeps an actor only when the test
                                                // 'on screen and without flag 16' has the same value
                                                // as playerUnderCover.
                                                if ((GameScreens.isPixelBlocked(actorX, actorY, 32) && (actor.flags & 16) == 0)
                                                        ? playerUnderCover : !playerUnderCover) {
                                                    sumX += actorX;
                                                    sumY += actorY;
                                                    ++count;
                                                }
                                            }
                                        }
                                    }

                                    // A live player target always joins the average; a target that
                                    // is no longer active is cleared here.
                                    if (Actor.player.targetUnit != null) {
                                        if (Actor.player.targetUnit.needsUpdate) {
                                            sumX += Actor.player.targetUnit.position[0] >> 8;
                                            sumY += Actor.player.targetUnit.position[1] >> 8;
                                            ++count;
                                        } else {
                                            Actor.player.targetUnit = null;
                                        }
                                    }

                                    cameraUpdate:
                                    {
                                        // Moves the view from centered on the player toward the
                                        // average of what was found; with the player at x 500 and
                                        // the average at 600, x becomes 500 + 100 * 80 / 100 / 2 -
                                        // 88 = 452, so the view shifts 40 pixels toward the
                                        // enemies.
                                        if (count != 0 && !Actor.player.isOnGun()) {
                                            int avgX = sumX / count;
                                            int avgY = sumY / count;
                                            int playerX = Actor.player.position[0] >> 8;
                                            int playerY = Actor.player.position[1] >> 8;
                                            viewPos[0] = playerX - (playerX - avgX) * zoomPercent / 100 / 2 - 88;
                                            viewPos[1] = playerY - (playerY - avgY) * zoomPercent / 100 / 2 - 102;
                                        } else {
                                            // Without enemies to frame, the base view centers the
                                            // player: 88 and 102 are half of the 176 by 204 view.
                                            int[] base;
                                            (base = new int[2])[0] = (Actor.player.position[0] >> 8) - 88;
                                            base[1] = (Actor.player.position[1] >> 8) - 102;
                                            // When mounted, the view follows the mount's movement
                                            // relative to the anchor reported by getAnchor.
                                            if (Actor.player.isOnGun()) {
                                                int[] anchor = new int[2];
                                                Actor.player.vehicle.computeShotTarget(anchor);

                                                for (int axis = 0; axis < 2; ++axis) {
                                                    viewPos[axis] = base[axis];
                                                    viewPos[axis] += Actor.player.vehicle.position[axis] - anchor[axis] >> 8;
                                                }
                                            } else {
                                                int[] velocity;
                                                // In player state 13 the mount's velocity drives the
                                                // look-ahead instead of the player's own.
                                                if (Actor.player.aiState == 13) {
                                                    velocity = Actor.player.vehicle.velocity;
                                                } else {
                                                    velocity = Actor.player.velocity;
                                                }

                                                // Lead the camera in the direction of movement
                                                for (int axis = 0; axis < 2; ++axis) {
                                                    if (velocity[axis] < 0) {
                                                        viewPadding[axis] -= 4;
                                                        if (viewPadding[axis] < -32) {
                                                            viewPadding[axis] = -32;
                                                        }
                                                    } else if (velocity[axis] > 0) {
                                                        viewPadding[axis] += 4;
                                                        if (viewPadding[axis] > 32) {
                                                            viewPadding[axis] = 32;
                                                        }
                                                    } else if (velocity[(axis + 1) % 2] != 0) {
                                                        if (viewPadding[axis] > 0) {
                                                            --viewPadding[axis];
                                                        } else if (viewPadding[axis] < 0) {
                                                            ++viewPadding[axis];
                                                        }
                                                    }

                                                    viewPos[axis] = base[axis] + viewPadding[axis];
                                                }

                                                // A standing player keeps the current view while it
                                                // is within 40 pixels of centered, skipping the
                                                // clamp; otherwise a 10-frame period begins in which
                                                // the view follows the player with padding before
                                                // the 40-pixel test is made again.
                                                if (velocity[0] == 0 && velocity[1] == 0) {
                                                    int offsetX = cameraPos[0] + 88 - (Actor.player.position[0] >> 8);
                                                    int offsetY = cameraPos[1] + 102 - (Actor.player.position[1] >> 8);
                                                    int distanceX = FixedMath.abs(offsetX);
                                                    int distanceY = FixedMath.abs(offsetY);
                                                    if (cooldownTimer > 0) {
                                                        --cooldownTimer;
                                                    } else {
                                                        if (distanceX < 40 && distanceY < 40) {
                                                            viewPos[0] = cameraPos[0];
                                                            viewPos[1] = cameraPos[1];
                                                            break cameraUpdate;
                                                        }
                                                        cooldownTimer = 10;
                                                    }
                                                } else {
                                                    cooldownTimer = 0;
                                                }
                                            }
                                        }

                                        // Keeps the requested view inside viewBounds.
                                        if (viewPos[0] < viewBounds[0]) {
                                            viewPos[0] = viewBounds[0];
                                        } else if (viewPos[0] > viewBounds[2]) {
                                            viewPos[0] = viewBounds[2];
                                        }

                                        if (viewPos[1] < viewBounds[1]) {
                                            viewPos[1] = viewBounds[1];
                                        } else if (viewPos[1] > viewBounds[3]) {
                                            viewPos[1] = viewBounds[3];
                                        }
                                    }

                                    // Modes 0 and 4 pass true to scrollCamera, modes 1 and 5 pass
                                    // false.
                                    FixedMath.updateCamera(true);
                                    FixedMath.stepEffect();
                                    break;
                                }
                                case 1:
                                    if (camSteps > 0) {
                                        // Each step covers an equal part of the remaining
                                        // distance, so the motion is linear: from 0 toward 1024
                                        // with 4 steps the values are 256, 512, 768 and 1024.
                                        camSmoothX = ((camSteps - 1) * camSmoothX + camTargetX) / camSteps;
                                        camSmoothY = ((camSteps - 1) * camSmoothY + camTargetY) / camSteps;
                                        --camSteps;
                                    }

                                    viewPos[0] = camSmoothX >> 8;
                                    viewPos[1] = camSmoothY >> 8;
                                    FixedMath.updateCamera(false);
                                    FixedMath.clampCamera();
                                    FixedMath.stepEffect();
                                    break;
                                case 4:
                                    // Puts the followed actor 156 pixels (176 - 20) from the left
                                    // edge of the screen and 102 from the top, then clamps like
                                    // mode 0.
                                    viewPos[0] = (followActor.position[0] >> 8) - 176 + 20;
                                    viewPos[1] = (followActor.position[1] >> 8) - 102;
                                    if (viewPos[0] < viewBounds[0]) {
                                        viewPos[0] = viewBounds[0];
                                    } else if (viewPos[0] > viewBounds[2]) {
                                        viewPos[0] = viewBounds[2];
                                    }

                                    if (viewPos[1] < viewBounds[1]) {
                                        viewPos[1] = viewBounds[1];
                                    } else if (viewPos[1] > viewBounds[3]) {
                                        viewPos[1] = viewBounds[3];
                                    }

                                    FixedMath.clampCamera();
                                    FixedMath.updateCamera(true);
                                    FixedMath.stepEffect();
                                    break;
                                case 5:
                                    FixedMath.updateCamera(false);
                                    FixedMath.clampCamera();
                                    FixedMath.stepEffect();
                                    break;
                                default:
                                    break;
                            }

                            // Final clamp in map pixels; with 16-pixel tiles the largest x is
                            // mapCols * 16 - 176, so a map 40 tiles wide gives 464.
                            if (cameraPos[0] < 0) {
                                cameraPos[0] = 0;
                            } else if (cameraPos[0] > (mapCols << 4) - 176) {
                                cameraPos[0] = (mapCols << 4) - 176;
                            }

                            if (cameraPos[1] < 0) {
                                cameraPos[1] = 0;
                            } else if (cameraPos[1] > (mapRows << 4) - 204) {
                                cameraPos[1] = (mapRows << 4) - 204;
                            }

                            if (trackingEnabled) {
                                if (isKeyHeld(interactKey)) {
                                    autoAim = true;
                                }

                                if (!autoAim) {
                                    if (trackedActorIndex == -1) {
                                        // Spawned once, when no tracked actor exists yet, and
                                        // marked with flag 4096.
                                        int spawnType = 10 + spawnOffset;
                                        trackedActorIndex = GameLogic.spawnUnit(spawnTemplate, 0, null, spawnType, 10000);
                                        Actor.spawnQueue[trackedActorIndex].setFlags(4096);
                                    } else if (Actor.spawnQueue[trackedActorIndex] != null) {
                                        // Follows the player's x but takes y from groundPos rather
                                        // than position.
                                        Actor.spawnQueue[trackedActorIndex].position[0] = Actor.player.position[0];
                                        Actor.spawnQueue[trackedActorIndex].position[1] = Actor.player.bounds[1];
                                    }
                                } else if (trackedActorIndex != -1 && Actor.spawnQueue[trackedActorIndex] != null) {
                                    // Once autoAim is set, the tracked actor is removed if it
                                    // still exists.
                                    Actor.spawnQueue[trackedActorIndex].deactivate();
                                }
                            }

                            // Effects run only once text is loaded.
                            if (hasTasks) {
                                TaskScheduler.updateTasks();
                            }

                            if (Actor.player != null) {
                                // Cover is re-checked only while the player is at altitude 0; any
                                // change refreshes the layers through TaskScheduler.resetScrollState.
                                if (Actor.player.zOffset == 0) {
                                    int[] playerPos = Actor.player.position;
                                    boolean underCover = (GameScreens.getTileIndex(playerPos) & 32) != 0;
                                    if (playerUnderCover != underCover) {
                                        TaskScheduler.resetScrollState();
                                    }

                                    playerUnderCover = underCover;
                                }

                                // onMoved runs only when the position changed since the previous
                                // frame.
                                if (Actor.cameraOffset[0] != Actor.player.position[0]
                                        || Actor.cameraOffset[1] != Actor.player.position[1]) {
                                    Actor.player.clampToMap();
                                }

                                Actor.cameraOffset[0] = Actor.player.position[0];
                                Actor.cameraOffset[1] = Actor.player.position[1];
                            }

                            // Rectangles in 1/256 units: viewRect is the 176 by 204 screen,
                            // activeRect the same grown by 32 pixels on every side. Addition binds
                            // before <<, so each sum is shifted as a whole.
                            Actor.viewRect[0] = cameraPos[0] << 8;
                            Actor.viewRect[1] = cameraPos[1] << 8;
                            Actor.viewRect[2] = cameraPos[0] + 176 << 8;
                            Actor.viewRect[3] = cameraPos[1] + 204 << 8;
                            Actor.activeRect[0] = cameraPos[0] - 32 << 8;
                            Actor.activeRect[1] = cameraPos[1] - 32 << 8;
                            Actor.activeRect[2] = cameraPos[0] + 176 + 32 << 8;
                            Actor.activeRect[3] = cameraPos[1] + 204 + 32 << 8;
                            Actor.actorCount = 0;
                            Actor.lastTimer = 0;
                            // Rebuilds the per-frame lists: the player and ordinary actors go to
                            // visibleActors, actors with flag 8388608 to backgroundActors, each
                            // list stopping at 110 entries. While playerUnderCover, actors with
                            // flag 16 are left out. Inactive actors with health 0 are removed from
                            // the array for good.
                            if (Actor.actors != null) {
                                for (int idx = 0; idx < Actor.actors.length; ++idx) {
                                    if (Actor.actors[idx] != null) {
                                        if (Actor.actors[idx].needsUpdate) {
                                            if ((!playerUnderCover || (Actor.actors[idx].flags & 16) == 0)
                                                    && (Actor.actors[idx].isInActiveRect() || Actor.actors[idx].hasAltMode)) {
                                                if (Actor.actors[idx] == Actor.player) {
                                                    Actor.actorsByIndex[Actor.actorCount] = Actor.actors[idx];
                                                    if (++Actor.actorCount >= 110) {
                                                        break;
                                                    }
                                                } else if ((Actor.actors[idx].flags & 8388608) != 0) {
                                                    Actor.pendingActors[Actor.lastTimer] = Actor.actors[idx];
                                                    if (++Actor.lastTimer >= 110) {
                                                        break;
                                                    }
                                                } else {
                                                    Actor.actorsByIndex[Actor.actorCount] = Actor.actors[idx];
                                                    if (++Actor.actorCount >= 110) {
                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (Actor.actors[idx].timer == 0) {
                                            Actor.actors[idx] = null;
                                        }
                                    }
                                }
                            }

                            // Active dynamic actors are appended to visibleActors; inactive ones
                            // are removed from their array.
                            if (Actor.spawnQueue != null) {
                                for (int idx = 0; idx < Actor.spawnQueue.length; ++idx) {
                                    if (Actor.spawnQueue[idx] != null) {
                                        if (Actor.spawnQueue[idx].needsUpdate) {
                                            Actor.actorsByIndex[Actor.actorCount++] = Actor.spawnQueue[idx];
                                        } else {
                                            Actor.spawnQueue[idx] = null;
                                        }
                                    }
                                }
                            }

                            // Update order is visible actors first, then background actors, then
                            // all scripted actors.
                            if (Actor.actorsByIndex != null) {
                                for (int idx = 0; idx < Actor.actorCount; ++idx) {
                                    if (Actor.actorsByIndex[idx] != null && Actor.actorsByIndex[idx].needsUpdate) {
                                        Actor.actorsByIndex[idx].update();
                                    }
                                }
                            }

                            if (Actor.pendingActors != null) {
                                for (int idx = 0; idx < Actor.lastTimer; ++idx) {
                                    if (Actor.pendingActors[idx] != null && Actor.pendingActors[idx].needsUpdate) {
                                        Actor.pendingActors[idx].update();
                                    }
                                }
                            }

                            TankUnit.tickAlarm();
                            // The first frame of a hint moves its counter to 100, later frames add
                            // 1, and the hint ends when the counter reaches hintData[4].
                            if (hintText != null) {
                                if (hintData[2] < 100) {
                                    hintData[2] = 100;
                                } else {
                                    ++hintData[2];
                                }

                                if (hintData[2] >= hintData[4]) {
                                    hintText = null;
                                    redrawNeeded = true;
                                }
                            }
                            break stateUpdate;
                        case 3:
                            // 2304 is down or digit 8 and 1028 is up or digit 2; adding 3 before
                            // the modulo wraps -1 to 2 and 3 to 0.
                            if (isKeyHeld(2304)) {
                                subState++;
                            } else if (isKeyHeld(1028)) {
                                subState--;
                            }

                            subState = (subState + 3) % 3;
                            if (isKeyHeld(49184)) {
                                switch (subState) {
                                    case 0:
                                        TaskScheduler.createBackBuffer();
                                        // Restarts from the level start when no checkpoint exists,
                                        // otherwise rebuilds from shuffledTable and goes straight
                                        // back to gameplay.
                                        if (shuffledTable == null) {
                                            GameScreens.enterGameState(returnState);
                                            break;
                                        }
                                        GameScreens.initLevelData(shuffledTable);
                                        GameScreens.changeState(2);
                                        break;
                                    case 1:
                                        GameScreens.openConfirm(20, 3, 20, volumeLevel);
                                        break;
                                    case 2:
                                        GameScreens.openConfirm(9, 3, 21, volumeLevel);
                                        break;
                                    default:
                                        break;
                                }
                                // A plain break here leaves the state switch and so reaches
                                // clearKeys.
                                break;
                            }
                            break stateUpdate;
                        case 4:
                            // The results screen first counts 30 frames, then raises the fade by 5
                            // per frame until it is above 110, and only then waits for input.
                            if (openCounter < 30) {
                                openCounter++;
                                break stateUpdate;
                            }
                            if (fadeOffset <= 110) {
                                fadeOffset += 5;
                                break stateUpdate;
                            }
                            // Sprite 46 missing means the level sprites are not loaded yet;
                            // loading takes this whole frame and the key wait starts on the next
                            // one. From stage 7 a scene with event 30 is set up as well.
                            if (sprites[46] == null) {
                                if (stage < 7) {
                                    GameScreens.releaseLevel(true);
                                } else {
                                    GameScreens.releaseLevel(false);
                                    TaskScheduler.stopAllTasks();
                                    FixedMath.setPosition(0, 0);
                                    TaskScheduler.startTask(30, 0);
                                }
                                GameScreens.loadMenuIcons();
                                break stateUpdate;
                            }
                            // Counts frames spent waiting on the results screen.
                            subState++;
                            if (retryCounter > 0) {
                                TaskScheduler.updateTasks();
                            }
                            if (isKeyHeld(49184)) {
                                // Levels 7 and above need two confirm presses: the first only
                                // raises retryCounter.
                                if (level >= 7 && retryCounter <= 0) {
                                    retryCounter++;
                                    break;
                                }
                                FixedMath.advanceLevel();
                                // Level 0 goes to the credits screen in story mode instead of the
                                // hero screen.
                                if (level == 0) {
                                    storyMode = true;
                                    GameScreens.changeState(17);
                                    break stateUpdate;
                                }
                                progressChanged = true;
                                // The promo is offered only before any promo choice was made
                                // (unlockLevel 0 and urlCheckFlag false) and only at stage 3;
                                // state 28 then returns to state 6.
                                if (unlockLevel == 0 && promoAvailable && !urlCheckFlag) {
                                    if (stage == chapterStarts[1]) {
                                        promoReturnState = 6;
                                        GameScreens.changeState(28);
                                        break stateUpdate;
                                    }
                                    GameScreens.changeState(6);
                                    break stateUpdate;
                                }
                                GameScreens.changeState(6);
                                break;
                            }
                            // The back soft key leaves to the main menu, except on level 7 or
                            // after a first confirm.
                            if (retryCounter <= 0 && isKeyHeld(65536) && level != 7) {
                                FixedMath.advanceLevel();
                                stopSound();
                                clearKeys();
                                GameScreens.changeState(9);
                            }
                            break stateUpdate;
                        case 5: {
                            redrawNeeded = true;
                            if (isKeyHeld(2304)) {
                                subState++;
                            } else if (isKeyHeld(1028)) {
                                subState--;
                            }

                            // Wraps over the six pause entries.
                            if (subState < 0) {
                                subState = menuCounts.length - 1;
                            } else if (subState >= menuCounts.length) {
                                subState = 0;
                            }

                            // Entry 2, the sound switch, also reacts to 12368: left, right, digit
                            // 4 or digit 6.
                            if (!isKeyHeld(49184) && (subState != 2 || !isKeyHeld(12368))) {
                                break stateUpdate;
                            }
                            // The one-frame lock plus clearKeys stop the same press from acting on
                            // the screen chosen next.
                            inputLockFrames = 1;
                            clearKeys();

                            switch (subState) {
                                case 0:
                                    // Resume sets state directly rather than through
                                    // GameScreens.changeState, so the game continues from exactly where
                                    // it was.
                                    state = returnState;
                                    subState = 0;
                                    break;
                                case 1:
                                    GameScreens.openConfirm(20, 5, 20, volumeLevel);
                                    break;
                                case 2:
                                    // Both channels flip together; when sound ends up on, sound 14
                                    // plays on channel 1 as feedback.
                                    soundEnabled[1] = !soundEnabled[1];
                                    soundEnabled[0] = !soundEnabled[0];
                                    if (soundEnabled[1]) {
                                        playSound(14, true, 1);
                                        break;
                                    }
                                    stopSound();
                                    break;
                                case 3:
                                    GameScreens.changeState(18);
                                    break;
                                case 4:
                                    GameScreens.openConfirm(9, 5, 21, volumeLevel);
                                    break;
                                case 5:
                                    GameScreens.openConfirm(-1, 5, 22, volumeLevel);
                                    break;
                                default:
                                    break;
                            }
                            // Selection sound on channel 0; it does nothing while that channel is
                            // off.
                            playSound(14, true, 0);
                            break stateUpdate;
                        }
                        case 6:
                            // After confirm, subState counts 1 to 14 while paint slides the text
                            // up; at 14 the story screen, state 1, starts.
                            if (subState >= 14) {
                                GameScreens.changeState(1);
                                break;
                            }
                            if (subState > 0) {
                                subState++;
                                break stateUpdate;
                            }
                            if (isKeyHeld(49184)) {
                                subState = 1;
                                break stateUpdate;
                            }
                            if (isKeyHeld(65536)) {
                                // Back goes to the hero screen only when hard mode is unlocked;
                                // otherwise a confirmation is shown.
                                if (cameFromMenu) {
                                    GameScreens.changeState(7);
                                } else {
                                    GameScreens.openConfirm(9, 6, 21, 0);
                                }
                            }
                            break stateUpdate;
                        case 7:
                            GameScreens.updateSelectionInput();
                            break stateUpdate;
                        case 9:
                            GameScreens.updateMenuInput();
                            break stateUpdate;
                        case 10:
                            // Any key on the title screen opens the main menu.
                            if (isKeyHeld(-1)) {
                                GameScreens.changeState(9);
                                clearKeys();
                            }
                            break stateUpdate;
                        case 13:
                            // The answer to the sound question sets both channels.
                            if (isKeyHeld(32768)) {
                                setAllSounds(true);
                                GameScreens.changeState(10);
                                break stateUpdate;
                            }
                            if (isKeyHeld(65536)) {
                                setAllSounds(false);
                                GameScreens.changeState(10);
                            }
                            break stateUpdate;
                        case 14: {
                            // Entries 0 to maxLevels wrap in both directions; confirming starts
                            // from stage 0 and marks progress as changed.
                            int levelCount = maxLevels + 1;
                            if (isKeyHeld(65536)) {
                                GameScreens.changeState(9);
                            } else if (isKeyHeld(49184)) {
                                selectedLevel = subState;
                                stage = 0;
                                level = levelIndices[stage];
                                progressChanged = true;
                                // After the promo link was chosen, the first level start raises
                                // unlockLevel to 2, saves, and shows state 29 once before the hero
                                // screen.
                                if (unlockLevel == 1) {
                                    unlockLevel++;
                                    saveGame(true);
                                    promoReturnState = 7;
                                    GameScreens.changeState(29);
                                } else {
                                    GameScreens.changeState(7);
                                }
                                clearKeys();
                            } else if (isKeyHeld(1028)) {
                                if (--subState < 0) {
                                    subState = levelCount - 1;
                                }
                            } else if (isKeyHeld(2304) && ++subState >= levelCount) {
                                subState = 0;
                            }
                            FixedMath.advanceAnim(menuCursor);
                        }
                        // fall through
                        case 27:
                            if (isKeyHeld(49184)) {
                                GameScreens.changeState(15);
                            }
                            break stateUpdate;
                        case 15:
                            GameScreens.updateOptionsInput();
                            break stateUpdate;
                        case 17:
                            scrollY += scrollSpeed;
                            if (isKeyHeld(65536)) {
                                if (!storyMode) {
                                    creditsLines = null;
                                    storyMode = false;
                                    GameScreens.changeState(9);
                                }
                                break stateUpdate;
                            }
                            if (isKeyHeld(32768)) {
                                if (storyMode) {
                                    creditsLines = null;
                                    GameScreens.changeState(9);
                                }
                                break stateUpdate;
                            }
                            // isKeyPressedOnce tests held keys: while up is held the speed rises
                            // toward 3, while down is held it falls toward -6, and with neither it
                            // drifts one step per frame back to -3, so by default scrollY drops 3
                            // per frame.
                            if (isKeyPressedOnce(1028)) {
                                if (scrollSpeed < 3) {
                                    scrollSpeed++;
                                }
                            } else if (isKeyPressedOnce(2304)) {
                                if (scrollSpeed > -6) {
                                    scrollSpeed--;
                                }
                            } else if (scrollSpeed < -3) {
                                scrollSpeed++;
                            } else if (scrollSpeed > -3) {
                                scrollSpeed--;
                            }
                            // Wrap the scrolling text around once it has left the screen
                            if (18 * creditsLines.length + scrollY <= 92) {
                                // Lines are 18 pixels apart; with 10 lines the reset happens once
                                // scrollY reaches -88, and the text starts again from y 164.
                                scrollY = 164;
                            }
                            break stateUpdate;
                        case 18:
                            // 8256 is right or digit 6 and 4112 is left or digit 4; both wrap over
                            // the 12 entries.
                            if (isKeyHeld(8256)) {
                                if (++itemIndex >= menuLabelIds.length) {
                                    itemIndex = 0;
                                }
                                break stateUpdate;
                            }
                            if (isKeyHeld(4112)) {
                                if (--itemIndex < 0) {
                                    itemIndex = menuLabelIds.length - 1;
                                }
                                break stateUpdate;
                            }
                            if (isKeyHeld(65536)) {
                                // subState holds the state to return to. Going back to the pause
                                // menu (5) frees sprites 16, 34 and 40 when the current level does
                                // not use them; any other target reloads the core sprites.
                                if (subState == 5) {
                                    if (!isItemAvailable(16)) {
                                        sprites[16].release();
                                        sprites[16] = null;
                                    }
                                    if (!isItemAvailable(34)) {
                                        sprites[34].release();
                                        sprites[34] = null;
                                    }
                                    if (!isItemAvailable(40)) {
                                        sprites[40].release();
                                        sprites[40] = null;
                                    }
                                    System.gc();
                                    TaskScheduler.createBackBuffer();
                                } else {
                                    GameScreens.releaseLevel(true);
                                }
                                GameScreens.changeState(subState);
                            }
                            break stateUpdate;
                        case 19:
                            if (confirmMode == 0) {
                                if (isKeyHeld(32768)) {
                                    // Confirming the move from the main menu to level select while
                                    // unlockedLevels is above 0 starts over in memory: unlocked and
                                    // cleared levels, level, level cursor, chapter and
                                    // vehicleHintShown are reset.
                                    if (noState == 9 && yesState == 14 && unlockedLevels > 0) {
                                        unlockedLevels = 0;
                                        clearedLevels = 0;
                                        level = 0;
                                        levelCursor = 0;
                                        chapterIndex = 0;
                                        vehicleHintShown = false;
                                    }
                                    if (yesState == 9) {
                                        stopSound();
                                    }
                                    // confirmTextId is assigned the target state along with the
                                    // state change.
                                    GameScreens.changeState(confirmTextId = yesState);
                                    break stateUpdate;
                                }
                                if (isKeyHeld(65536)) {
                                    GameScreens.changeState(confirmTextId = noState);
                                }
                                break stateUpdate;
                            }
                            if (isKeyHeld(32768)) {
                                GameScreens.changeState(yesState);
                                if (yesState == 9) {
                                    menuMusicStarted = false;
                                    break stateUpdate;
                                }
                                // Confirming a restart from the in-game menu (yes 20, no 3) clears
                                // the scene before state 20 reloads the level.
                                if (yesState == 20 && noState == 3) {
                                    TaskScheduler.createBackBuffer();
                                }
                                break stateUpdate;
                            }
                            if (isKeyHeld(65536)) {
                                GameScreens.changeState(noState);
                            }
                            break stateUpdate;
                        case 20:
                            GameScreens.enterGameState(returnState);
                            break stateUpdate;
                        case 21:
                            // Reloads the level when no checkpoint exists, otherwise restores the
                            // checkpoint and returns to gameplay directly.
                            if (shuffledTable == null) {
                                GameScreens.enterGameState(returnState);
                                break stateUpdate;
                            }
                            GameScreens.initLevelData(shuffledTable);
                            state = 2;
                            break stateUpdate;
                        case 23:
                            if (isKeyHeld(65536)) {
                                GameScreens.changeState(9);
                            }

                            // Four help pages, wrapping both ways; each change forces a redraw.
                            if (isKeyHeld(4112)) {
                                if (--pageSelection < 0) {
                                    pageSelection = 3;
                                }
                                redrawNeeded = true;
                            }
                            if (isKeyHeld(8256)) {
                                if (++pageSelection >= 4) {
                                    pageSelection = 0;
                                }
                                redrawNeeded = true;
                            }
                            break stateUpdate;
                        case 28:
                            // The whole promo screen is passive once unlockLevel is 1. The menu
                            // cursor is built lazily when sprite 43 is missing, loading menu
                            // sprites first if sprite 44 is also missing.
                            if (unlockLevel != 1) {
                                if (sprites[43] == null) {
                                    if (menuCursor == null) {
                                        if (sprites[44] == null) {
                                            GameScreens.loadCursorSprite();
                                        }
                                        menuCursor = FixedMath.newAnimState(44);
                                    } else {
                                        FixedMath.advanceAnim(menuCursor);
                                    }
                                }
                                if (isKeyHeld(49184)) {
                                    switch (subState) {
                                        case 0: {
                                            String url = null;
                                            try {
                                                // The link comes from a MIDlet application property;
                                                // a missing property makes trim throw, the exception
                                                // is swallowed and url stays null.
                                                url = ((MIDlet) midlet).getAppProperty("URL-IGE").trim();
                                            } catch (Exception ex) {
                                            }
                                            urlCheckFlag = false;
                                            unlockLevel = 1;
                                            saveGame(true);
                                            exitUrl = url;
                                            // Progress is saved with unlockLevel 1 before state -1
                                            // ends the loop after this frame.
                                            state = -1;
                                            break;
                                        }
                                        case 1:
                                            urlCheckFlag = true;
                                            GameScreens.changeState(29);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (isKeyHeld(1028) || isKeyHeld(2304)) {
                                    // Up or down toggles between the two entries.
                                    subState = 1 - subState;
                                }
                                System.gc();
                            }
                            break stateUpdate;
                        case 29:
                            if (isKeyHeld(49184)) {
                                GameScreens.changeState(promoReturnState);
                                clearKeys();
                            }
                            System.gc();
                            break stateUpdate;
                        case 30:
                            // While a dialogue text is loaded only the script runs; after that the
                            // level restarts with the results screen's open delay and fade already
                            // done.
                            if (textTableKey != null) {
                                FixedMath.advanceText();
                                break stateUpdate;
                            }
                            clearKeys();
                            endTextShown = true;
                            openCounter = 30;
                            fadeOffset = 110;
                            GameScreens.finishLevel();
                            break stateUpdate;
                        case 31: {
                            // One resource group loads per frame, so the bar drawn in paint can
                            // grow between steps; subState -1 loads everything in a single frame.
                            if (loadingDone) {
                                GameScreens.changeState(nextState);
                                break stateUpdate;
                            }
                            // Loads resources one step per frame
                            int step = subState;
                            if (!loadingDone) {
                                if (step == -1) {
                                    GameScreens.releaseLevel(true);
                                    GameScreens.loadCursorSprite();
                                    GameScreens.loadMenuFont();
                                    GameScreens.loadMenuIcons();
                                    GameScreens.loadTitlePicture();
                                    menuCursor = FixedMath.newAnimState(44);
                                    loadingDone = true;
                                } else {
                                    switch (step) {
                                        case 0:
                                            GameScreens.releaseLevel(true);
                                            break;
                                        case 1:
                                            GameScreens.loadCursorSprite();
                                            break;
                                        case 2:
                                            GameScreens.loadMenuFont();
                                            break;
                                        case 3:
                                            GameScreens.loadMenuIcons();
                                            break;
                                        case 4:
                                            GameScreens.loadTitlePicture();
                                            break;
                                        case 5:
                                            menuCursor = FixedMath.newAnimState(44);
                                            loadingDone = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            subState++;
                            break stateUpdate;
                        }
                        default:
                            break stateUpdate;
                    }
                    clearKeys();
                }
                // repaint only requests a paint; the painting flag covers any overlap with the
                // next update.
                repaint();

                // Waits in 1 ms sleeps until frameDelayMs has passed since the previous frame end;
                // if the update took 30 ms, the wait is about 46 ms, giving roughly 13 frames per
                // second.
                do {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception ex) {
                    }
                } while (lastFrameTime + frameDelayMs > System.currentTimeMillis());

                long now;
                // The delta is only taken when the clock moved, so lastFrameTime never moves
                // backward.
                if ((now = System.currentTimeMillis()) != lastFrameTime) {
                    lastFrameDelta = (int) (now - lastFrameTime);
                    totalFrameTime += lastFrameDelta;
                    lastFrameTime = now;
                }

                // Counts frames where a soft key went down; on every sixth one the key state is
                // cleared.
                if (isKeyHeld(32768) || isKeyHeld(65536)) {
                    if (idleFrames++ >= 5) {
                        idleFrames = 0;
                        clearKeys();
                    }
                }
            } catch (Exception ex) {
                // An exception only ends the current frame; the loop carries on with the next.
                ex.printStackTrace();
                System.gc();
            }
        }
        // Reached only after state becomes -1.
        midlet.destroyApp(true);
    }

    /**
     * Renders the current frame for the active state.
     * If no frame was painted for 5 seconds, the game is paused and resumed.
     */
    public final void paint(Graphics g) {
        // Drops a paint that arrives while another is still running.
        if (painting) return;

        painting = true;
        // The first Graphics received is kept in the shared field that every drawing helper uses.
        if (graphics == null) {
            graphics = g;
        }

        prevPaintTime = lastPaintCheck;
        lastPaintCheck = System.currentTimeMillis();
        // A gap of 5 seconds or more between paints is handled like a hide and show: sound stops,
        // the game resumes through stateDirty, and during gameplay the pause menu opens.
        if (lastPaintCheck - prevPaintTime >= 5000L) {
            hideNotify();
            showNotify();
        }

        try {
            switch (state) {
                case 0: // Splash screens
                    FixedMath.clearScreen();
                    // The logo is needed for every step, and steps after 0 also need textFont.
                    if (logoSprite != null && (subState <= 0 || textFont != null)) {
                        switch (subState) {
                            case 0:
                                logoSprite.drawFrame(graphics, 0, 88, 102, 0, 0, 0);
                                break;
                            case 1:
                                textFont.setPalette(0);
                                // Text 0 is split across two steps at half its length plus 16; a
                                // 100-character text shows characters 0 to 65, then 66 to 99.
                                textFont.drawTextBlock(graphics, textTable[0].substring(0, (textTable[0].length() >> 1) + 16), 88, 110, 3);
                                break;
                            case 2:
                                textFont.setPalette(0);
                                textFont.drawTextBlock(graphics, textTable[0].substring((textTable[0].length() >> 1) + 16, textTable[0].length()), 88, 110, 3);
                                break;
                            case 3:
                            case 4:
                            case 5:
                                logoSprite.drawFrame(graphics, 1, 88, 102, 0, 0, 0);
                                textFont.setPalette(0);
                                textFont.drawTextBlock(graphics, textTable[1], 88, 170, 3);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 1: // Story screen
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    textFont.setPalette(0);

                    // Levels 0 to 2 use story texts 62 to 64 in shuffled order; later levels use
                    // 62 + level directly.
                    if (level < 3) {
                        if (shuffledIndices == null) {
                            shuffleOrder();
                        }
                        textFont.drawTextBlock(graphics, textTable[62 + shuffledIndices[level]], 88, 75, 3);
                    } else {
                        textFont.drawTextBlock(graphics, textTable[62 + level], 88, 75, 3);
                    }

                    // subState 0 to 100 selects the animation frame; with 11 frames and subState
                    // 50 the frame is 10 * 50 / 100 = 5.
                    player.animIndex = (player.sprite.getAFrameCount(player.frameNo) - 1) * subState / 100;
                    player.paint(graphics, 0, 0);
                    textFont.setPalette(0);
                    textFont.drawString(graphics, textTable[99], 26, 175, 20);
                    break;
                case 2: // Gameplay
                    GameScreens.updateFrame();
                    break;
                case 3:
                    FixedMath.drawGameOverMenu();
                    break;
                case 4:
                    FixedMath.drawResultsScreen();
                    break;
                case 5: // Pause menu
                    FixedMath.drawOptions();
                    break;
                case 6:
                    // The hero screen behind the text is redrawn only when redrawNeeded is set.
                    if (redrawNeeded) GameScreens.drawLevelList(true);
                    clearMenuArea();
                    TaskScheduler.drawSprite(43, graphics, chapterIndex, 88, 110, 0);
                    graphics.setColor(0);

                    // Before confirm only the lower half is cleared; after it the whole screen is
                    // cleared every frame while the text rises 5 pixels per step, from y 145 to y
                    // 75 at step 14.
                    if (subState > 0) {
                        graphics.setClip(0, 0, 176, 220);
                        graphics.fillRect(0, 0, 176, 220);
                    } else {
                        graphics.fillRect(0, 110 - subState * 5, 176, 120);
                    }

                    textFont.setPalette(0);
                    if (level < 3) {
                        if (shuffledIndices == null) {
                            shuffleOrder();
                        }
                        textFont.drawTextBlock(graphics, textTable[62 + shuffledIndices[level]], 88, 145 - subState * 5, 3);
                    } else {
                        textFont.drawTextBlock(graphics, textTable[62 + level], 88, 145 - subState * 5, 3);
                    }

                    if (subState == 0) {
                        if (cameFromMenu) {
                            FixedMath.drawSoftKeys(1, 2);
                            break;
                        }
                        FixedMath.drawSoftKeys(1, 7);
                    }
                    break;
                case 7:
                    GameScreens.drawLevelList(true);
                    break;
                case 9: // Main menu
                    GameScreens.drawMainMenu();
                    break;
                case 10: // Title screen
                    FixedMath.clearScreen();

                    titleSprite.setPalette(0);
                    titleSprite.drawFrame(graphics, 0, 0, 100, 0, 0, 20);

                    graphics.setColor(0);
                    graphics.fillRect(0, 210, 176, 10);

                    // Blinks six frames on and six off, a cycle of about 912 ms at 76 ms per
                    // frame.
                    if (frameCounter % 12 < 6) {
                        titleFont.setPalette(0);
                        titleFont.drawTextBlock(graphics, textTable[0], 88, 210, 33);
                    }

                    textFont.setPalette(0);
                    textFont.drawString(graphics, "\u00a92008 Example Studio", 88, 212, 17);
                    break;
                case 13: // Sound on/off question
                    FixedMath.clearScreen();
                    textFont.setPalette(0);
                    textFont.drawTextBlock(graphics, textTable[24], 88, 110, 3);
                    FixedMath.drawSoftKeys(16, 17);
                    break;
                case 14:
                    GameScreens.drawDifficultyMenu();
                    break;
                case 15:
                    GameScreens.drawOptionsScreen();
                    break;
                case 17:
                    GameScreens.drawCredits();
                    break;
                case 18: { // Help
                    FixedMath.clearScreen();

                    titleFont.setPalette(0);
                    titleFont.drawString(graphics, textTable[4], 88, titleY, 17);
                    // cellY is advanced before the first row too, so the first row sits at
                    // gridStartY + gridRowStep = 46; cell 3 starts the second row at x 16, y 62.
                    int cellX = gridStartX;
                    int cellY = gridStartY;

                    for (int cell = 0; cell < gridCells.length; cell++) {
                        if (cell % gridColumns == 0) {
                            cellX = gridStartX;
                            cellY += gridRowStep;
                        }

                        int cellType;
                        // Only the cell of the selected entry's type is drawn highlighted together
                        // with its item sprite and label; the others show animation 47.
                        if ((cellType = gridCells[cell]) == itemTypes[itemIndex]) {
                            sprites[16].setPalette(0);
                            sprites[16].drawAFrame(graphics, cellType, 0, cellX, cellY, 0, 0, 0);
                            TaskScheduler.drawFrame(sprites[0], graphics, itemSpriteIds[itemIndex << 1], itemX, itemY, itemSpriteIds[(itemIndex << 1) + 1]);
                            switch (itemSpriteIds[itemIndex << 1]) {
                                case 42:
                                    sprites[0].drawAFrameWith(graphics, itemSpriteIds[itemIndex << 1],
                                            frameCounter % sprites[0].getAFrameCount(itemSpriteIds[itemIndex << 1]),
                                            itemX, itemY, itemSpriteIds[(itemIndex << 1) + 1], 0, 0, sprites[34]);
                                    break;
                                case 153:
                                    TaskScheduler.drawFrame(sprites[6], graphics, 14, itemX, itemY, 0);
                                    break;
                                case 154:
                                    TaskScheduler.drawFrame(sprites[6], graphics, 15, itemX, itemY, 0);
                                    break;
                                default:
                                    break;
                            }

                            textFont.setPalette(1);
                            textFont.drawTextBlock(graphics, textTable[menuLabelIds[itemIndex]], itemX, itemLabelY, 17);
                        } else {
                            sprites[16].setPalette(2);
                            sprites[16].drawAFrame(graphics, 47, 0, cellX, cellY, 0, 0, 0);
                        }

                        cellX += gridColStep;
                    }

                    textFont.setPalette(0);
                    // Page arrows on both sides of the entry counter, which is shown as index plus
                    // 1 over 12.
                    textFont.drawModuleImage(graphics, 95, 63, pageY, 0);
                    textFont.drawModuleImage(graphics, 96, 108, pageY, 0);
                    textFont.drawString(graphics, "" + (itemIndex + 1) + "/" + itemTypes.length, 88, pageY + 1, 17);
                    sprites[40].drawAFrame(graphics, 2, 0, statBarX, statBarY + 2, 0, 0, 0);
                    sprites[40].drawFrame(graphics, 0, statBarX, statBarY + 2, 0, 0, 0);
                    graphics.setColor(-10634416);

                    // Six small bars, 5 pixels apart, above the sample stat bar.
                    for (int barX = 0; barX < 30; barX += 5) {
                        graphics.fillRect(barX + 16, statBarY - 9, 4, 5);
                    }

                    textFont.setPalette(5);
                    textFont.drawString(graphics, "30/120", statBarX + 3, statBarY + 2, 36);
                    textFont.drawString(graphics, "3", statBarX + 60, statBarY + 2, 36);
                    textFont.setPalette(1);
                    graphics.setColor(16711680);

                    // Labels with underline and a pointer line to the HUD element
                    for (int label = 0; label < 4; label++) {
                        // Each label is underlined twice across its width, and a vertical line
                        // runs from the underline down to the HUD element it names.
                        textFont.drawString(graphics, textTable[label + 90], statRects[label << 2], statRects[(label << 2) + 1] + 3, 0);
                        int labelWidth = textFont.measureWidth(textTable[label + 90]);
                        int labelHeight = textFont.measureHeight(textTable[label + 90]);
                        graphics.drawLine(statRects[label << 2] - 2, statRects[(label << 2) + 1] + labelHeight, statRects[label << 2] + labelWidth, statRects[(label << 2) + 1] + labelHeight);
                        graphics.drawLine(statRects[label << 2] - 2, statRects[(label << 2) + 1] + labelHeight + 1, statRects[label << 2] + labelWidth, statRects[(label << 2) + 1] + labelHeight + 1);
                        graphics.drawLine(statRects[(label << 2) + 2], statRects[(label << 2) + 1] + labelHeight + 1, statRects[(label << 2) + 2], statRects[(label << 2) + 3]);
                    }

                    FixedMath.drawSoftKeys(-1, 2);
                    break;
                }
                case 19: // Confirmation popup
                    GameScreens.drawMenuBackdrop();
                    textFont.setPalette(0);
                    textFont.drawTextBlock(graphics, textTable[confirmTextId], 88, 110, 3);
                    FixedMath.drawSoftKeys(16, 17);
                    break;
                case 23:
                    GameScreens.drawHighScores();
                    break;
                case 27:
                    GameScreens.drawMenuBackdrop();
                    textFont.drawTextBlock(graphics, textTable[19], 88, 110, 3);
                    FixedMath.drawSoftKeys(1, -1);
                    break;
                case 28:
                    drawPromoScreen();
                    break;
                case 29:
                    FixedMath.clearScreen();
                    textFont.setPalette(0);
                    if (urlCheckFlag) {
                        textFont.drawTextBlock(graphics, textTable[123], 88, 55, 17);
                    } else {
                        textFont.drawTextBlock(graphics, textTable[118], 88, 55, 17);
                    }
                    FixedMath.drawSoftKeys(9, -1);
                    break;
                case 30:
                    FixedMath.clearScreen();
                    if (textTableKey != null) {
                        FixedMath.drawText();
                    }
                    FixedMath.drawSoftKeys(9, -1);
                    break;
                case 31: // Loading bar
                    FixedMath.clearScreen();
                    textFont.setPalette(0);
                    textFont.drawString(graphics, textTable[99], 10, 190, 36);
                    graphics.setColor(16776960);
                    graphics.drawRect(5, 199, 166, 4);
                    graphics.setColor(16777215);
                    // The bar grows by a sixth of 164 pixels per loading step; at subState 3 it is
                    // 82 pixels wide.
                    graphics.fillRect(6, 200, 164 * subState / 6, 3);
                    break;
                default:
                    FixedMath.clearScreen();
                    break;
            }
        } catch (Exception ex) {
        }

        // Drawn after the state's frame with the clip reset to the full screen, so it always
        // appears on top.
        if (cheatMessageTimer > 0) {
            cheatMessageTimer--;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 20);
            graphics.setColor(16711680);
            graphics.drawString(cheatMessage, 0, 0, 0);
        }

        painting = false;
    }

    /**
     * Saves the progress to the record store, or loads it when save is false.
     * An invalid record is deleted.
     */
    public static void saveGame(boolean save) {
        RecordStore store = null;
        try {
            // Opens or creates the store; only record 1 is ever used.
            int numRecords = (store = RecordStore.openRecordStore("/BIA3", true)).getNumRecords();
            if (save) {
                byte[] record;
                (record = new byte[137])[0] = 0;
                // Record layout: byte 0 is 0, byte 1 vehicleHintShown, 2 unlockedLevels, 3
                // selectedLevel, 4 maxLevels, 5 clearedLevels, 6 level, 7 urlCheckFlag, 8
                // unlockLevel, then 32 ints from byte 9, giving 9 + 128 = 137 bytes.
                if (vehicleHintShown) record[1] = 1;
                else {
                    record[1] = 0;
                }

                record[2] = (byte) unlockedLevels;
                record[3] = (byte) selectedLevel;
                record[4] = (byte) maxLevels;
                record[5] = (byte) clearedLevels;
                record[6] = (byte) level;
                if (urlCheckFlag) record[7] = 1;
                else {
                    record[7] = 0;
                }
                record[8] = unlockLevel;

                // Each int is written low byte first; 300 becomes 44, 1, 0, 0.
                for (int slot = 0; slot < 32; slot++) {
                    int value = savedStats[slot];
                    int offset = 9 + (slot << 2);
                    record[offset++] = (byte) value;
                    record[offset++] = (byte) (value >>> 8);
                    record[offset++] = (byte) (value >>> 16);
                    record[offset] = (byte) (value >> 24);
                }

                // Overwrites record 1 when the store already holds a record, otherwise adds it as
                // the first one.
                if (numRecords != 0) store.setRecord(1, record, 0, 137);
                else {
                    store.addRecord(record, 0, 137);
                }
            } else if (numRecords != 0) {
                byte[] record;
                // Only a 137-byte record whose first byte is 0 is loaded; bytes are read unsigned
                // except unlockLevel.
                if ((record = store.getRecord(1)).length == 137 && record[0] == 0) {
                    vehicleHintShown = record[1] == 1;
                    level = record[6] & 255;
                    unlockedLevels = record[2] & 255;
                    selectedLevel = record[3] & 255;
                    maxLevels = record[4] & 255;
                    clearedLevels = record[5] & 255;
                    urlCheckFlag = record[7] == 1;
                    unlockLevel = record[8];
                    for (int slot = 0; slot < 32; slot++) {
                        savedStats[slot] = FixedMath.readInt(record, 9 + (slot << 2));
                    }
                } else {
                    // A record of another size or first byte deletes the whole store, so the next
                    // save starts from scratch.
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("/BIA3");
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Clears all saved progress and writes it to the record store.
     */
    public static void resetProgress() {
        // Clears progress in memory and writes it to the record store at once.
        unlockedLevels = 0;
        clearedLevels = 0;
        selectedLevel = 1;
        maxLevels = 1;
        level = 0;
        levelCursor = 0;
        chapterIndex = 0;
        vehicleHintShown = false;

        for (int slot = 0; slot < savedStats.length; slot++) {
            savedStats[slot] = 0;
        }
        urlCheckFlag = false;
        unlockLevel = 0;
        saveGame(true);
    }

    /**
     * Blocks for the given time (in milliseconds) while requesting repaints,
     * then advances to the next splash step.
     */
    private void waitFrames(int ms) {
        // Busy-waits on the game thread for ms milliseconds, repainting as fast as it can, so
        // nothing else updates meanwhile; the intro step is loaded once at the start and subState
        // moves on at the end.
        long timeStarted = System.currentTimeMillis();
        this.repaint();
        FixedMath.loadStage(subState);
        while (System.currentTimeMillis() - timeStarted < ms) {
            this.repaint();
        }
        System.gc();
        subState++;
    }

    public static void resetKeyState() {
        lastKey = -1;
        keyRepeatCount = 0;
    }

    /**
     * Returns true if the last key, a direction or digit key other than 0 and 5,
     * was pressed at least twice within 300 ms.
     */
    public static boolean isDoubleTap() {
        // A press older than 300 ms never counts. Mask 0x3fde covers digits 1 to 4 and 6 to 9 plus
        // the four direction bits, so digits 0 and 5 and fire never double-tap.
        if (System.currentTimeMillis() > lastKeyTime + 300L) return false;
        if ((lastKey & 0x3fde) != 0 && keyRepeatCount >= 2) {
            return true;
        }
        return false;
    }

    //region Input Management
    /**
     * Sets the mask of keys that are reported to the game.
     */
    public static void setKeyMask(int mask) {
        keyMask = mask;
    }

    /**
     * Reports all keys again.
     */
    public static void clearKeyMask() {
        keyMask = -1;
    }

    /**
     * Returns true if any key in the mask went down since the last frame.
     */
    public static boolean isKeyHeld(int mask) {
        return (currentKeys & keyMask & mask) != 0;
    }

    /**
     * Returns true if any key in the mask is currently held down.
     */
    public static boolean isKeyPressedOnce(int mask) {
        return (heldKeys & keyMask & mask) != 0;
    }

    /**
     * Returns true if any key in the mask went down this frame or is held down.
     */
    public static boolean isKeyAny(int mask) {
        return isKeyHeld(mask) || isKeyPressedOnce(mask);
    }

    /**
     * Unlocks input and clears all key states.
     */
    static void resetInput() {
        inputLockFrames = 0;
        clearKeys();
    }

    /**
     * Clears the pressed and held key states; the input lock is kept.
     */
    public static void clearKeys() {
        // pressedKeys and releasedKeys are left alone, so events already gathered by the callbacks
        // still land next frame.
        currentKeys = 0;
        heldKeys = 0;
    }

    /**
     * Records a key press and counts repeated presses of the same key.
     */
    protected final void keyPressed(int key) {
        // Presses during an input lock are lost rather than delayed.
        if (inputLockFrames > 0) return;

        int mapped = mapKeyCode(key);
        pressedKeys |= mapped;
        // Presses of the same mapped key no more than 300 ms apart raise the count; any other key,
        // or a longer gap, starts again at 1.
        if (lastKey == mapped && System.currentTimeMillis() <= lastKeyTime + 300L) {
            keyRepeatCount++;
        } else {
            lastKey = mapped;
            keyRepeatCount = 1;
        }
        lastKeyTime = System.currentTimeMillis();
    }

    protected final void keyRepeated(int key) {
    }

    /**
     * Records a key release.
     */
    protected final void keyReleased(int keyCode) {
        if (inputLockFrames > 0) return;
        // Releases during an input lock are lost too, so a key held across the lock is only
        // cleared by clearKeys.
        releasedKeys |= mapKeyCode(keyCode);
    }

    /**
     * Maps a platform key code to the game's key bit mask.
     * Digits map to bits 0-9, '#' and '*' to 524288 and 262144,
     * directions to 1024/4096/8192/2048 and the soft keys to 32768 and 65536.
     */
    private static int mapKeyCode(int key) {
        // Characters '0' to '9' map to bits 0 to 9; '7' (55) gives 1 << 7 = 128. Digits are tested
        // first, so a digit key always reports its digit bit, which is why menu masks pair a
        // direction bit with a digit bit.
        if (key >= 48 && key <= 57) {
            return 1 << key - 48;
        }
        if (key == 35) {
            return 524288;
        }
        if (key == 42) {
            return 262144;
        }
        // The key code of the FIRE game action (Canvas constant 8) maps to 16384.
        if (key == ((Canvas) instance).getKeyCode(8)) {
            return 16384;
        }

        try {
            // Canvas game actions UP (1), LEFT (2), RIGHT (5) and DOWN (6) map to 1024, 4096, 8192
            // and 2048; getGameAction throws for codes it does not know, which falls through to
            // the fixed codes below.
            switch (((Canvas) instance).getGameAction(key)) {
                case 1:
                    return 1024;
                case 2:
                    return 4096;
                case 5:
                    return 8192;
                case 6:
                    return 2048;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }

        // The remaining fixed key codes map to the two soft-key bits; any other key maps to 0 and
        // is never seen by the game.
        switch (key) {
            case -203:
            case -22:
            case -7:
            case -2:
            case 22:
                return 65536;
            case -202:
            case -21:
            case -6:
            case -1:
            case 21:
                return 32768;
            default:
                return 0;
        }
    }
    //endregion

    /**
     * Opens a resource stream from the given path.
     */
    public static InputStream openResource(String resPath) {
        // The leading slash makes paths start at the root of the application's resources.
        return "".getClass().getResourceAsStream(resPath);
    }

    /**
     * Triggers garbage collection.
     */
    public static void collectGarbage() {
        System.gc();
    }

    //region Utilities
    static String getString(int index) {
        // Entry i spans textOffsets[i] to textOffsets[i + 1], read unsigned, minus the last two
        // bytes; offsets 10 and 17 give 5 bytes decoded as UTF-8. Out-of-range indexes, empty
        // entries and decoding failures all give an empty string.
        if (textBytes == null) return "";
        if (index >= 0 && index < textOffsets.length) {
            int start = textOffsets[index] & 0xFFFF;
            int len = (textOffsets[index + 1] & 0xFFFF) - start;
            len -= 2;
            if (len == 0) return "";
            try {
                return new String(textBytes, start, len, "UTF-8");
            } catch (Exception ex) {
                return "";
            }
        }
        return "";
    }

    static boolean isItemAvailable(int itemId) {
        boolean conditionMet = false;
        // Looks for the id in the current level's row; on level 1, id 9 is missing and id 34
        // present. Ids of 40 and above pass on any level.
        for (int i = 0; i < unlockTable[level].length; i++) {
            if (unlockTable[level][i] == itemId) {
                conditionMet = true;
                break;
            }
        }
        if (itemId >= 40) {
            conditionMet = true;
        }
        return conditionMet;
    }

    /**
     * Loads sound priorities and the short sound clips from the sound pack.
     */
    public static void loadSounds() {
        // Pack entry 0 holds one priority byte per sound id; entries 5 to 15 are the clips for ids
        // 4 to 14, kept in memory. Entries 1 to 4, ids 0 to 3, stay in the pack and are read when
        // played.
        soundClips = new byte[11][];
        FixedMath.openResource("/sound", false);
        soundBytes = FixedMath.readResource(0, false);
        // Start times begin at 0, so no sound counts as playing before it is first started.
        clipStartTimes = new long[15];

        for (int i = 0; i < 15; i++) {
            clipStartTimes[i] = 0L;
        }

        for (int clip = 0; clip < 11; clip++) {
            soundClips[clip] = FixedMath.readResource(clip + 4 + 1, false);
        }
        FixedMath.closeResource();
    }

    public static void playSoundNoLoop(int soundIndex) {
        playSound(soundIndex, true, 1);
    }

    public static void playNow(int soundIndex) {
        playSound(soundIndex, true, 1);
    }

    public static void playSound(int soundIndex, boolean usePriority, int channel) {
        playSoundEx(soundIndex, 1, usePriority, channel, -1, 0);
    }

    /**
     * Plays a sound unless the channel is muted or a sound of at least
     * the same priority is still playing. Sounds 0-3 are read from the
     * sound pack on demand; the others are kept in memory.
     */
    public static void playSoundEx(int soundId, int mode, boolean usePriority, int channel, int loopCount, int priorityBonus) {
        // Ids outside 0 to 14 are ignored; a negative or above-5 loop count becomes 5.
        if (!soundEnabled[channel]) return;
        if (soundId < 15 && soundId >= 0) {
            if (!soundPlayable[soundId]) return;

            soundTime = System.currentTimeMillis();
            if (loopCount < 0 || loopCount > 5) loopCount = 5;
            if (currentClip != null) {
                // A sound still within its play time blocks the new one unless the new priority
                // plus priorityBonus is lower: with priority 3 playing, a sound of priority 5 is
                // dropped and one of priority 1 replaces it. Once the play time has run out, any
                // sound replaces it.
                if (currentSoundId != -1
                        && soundTime - clipStartTimes[currentSoundId] < clipDurations[currentSoundId]
                        && soundBytes[soundId] + priorityBonus >= currentSoundPriority
                ) return;
                stopSound();
            }
            currentSoundId = soundId;
            // Without usePriority the current priority becomes 0, so only a sound whose value plus
            // bonus is negative can interrupt it before it ends.
            if (usePriority) currentSoundPriority = soundBytes[soundId];
            else currentSoundPriority = 0;

            try {
                // Ids 0 to 3 reopen the sound pack to read entry id + 1 on every play.
                if (soundId >= 4) {
                    currentClip = new AudioClip(1, soundClips[soundId - 4], 0, soundClips[soundId - 4].length);
                } else {
                    FixedMath.openResource("/sound", false);
                    byte[] data = FixedMath.readResource(soundId + 1, false);
                    FixedMath.closeResource();
                    currentClip = new AudioClip(1, data, 0, data.length);
                }
                // The start time is recorded before play, so an exception in play still leaves the
                // sound counted as playing for its full duration.
                clipStartTimes[soundId] = System.currentTimeMillis();
                currentClip.play(1, loopCount);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns true while the current sound is still within its play time;
     * otherwise stops it.
     */
    public static boolean isSoundPlaying() {
        // Judged only by clipDurations; an expired sound is stopped here, so calling this also
        // clears currentClip.
        if (currentClip == null || currentSoundId == -1) return false;

        soundTime = System.currentTimeMillis();
        if (soundTime - clipStartTimes[currentSoundId] < clipDurations[currentSoundId]) return true;
        else {
            stopSound();
            return false;
        }
    }

    private static void stopSound() {
        // currentSoundPriority is kept, but it only matters while a clip is current, because the
        // priority test runs only when currentClip is set.
        if (currentClip != null) {
            try {
                currentClip.stop();
            } catch (Exception ignored) {
            }
            currentClip = null;
        }
        currentSoundId = -1;
    }

    public static void stopAllSounds() {
        stopSound();
    }

    private static void setAllSounds(boolean enabled) {
        for (int i = 0; i < 2; i++) {
            soundEnabled[i] = enabled;
        }
    }

    /**
     * Releases the sprite at index 46.
     */
    public static void releaseMainSprite() {
        releaseSprite(46);
    }

    /**
     * Clears the top corners of the screen.
     */
    public static void clearMenuArea() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 30, 22);
        graphics.fillRect(146, 0, 30, 22);
    }

    /**
     * Returns a random index from 0 to 2.
     */
    private static int randomThird() {
        // A new generator seeded with the clock on every call, so calls within the same
        // millisecond return the same value; the loop in shuffleOrder repeats until the clock
        // moves on.
        return Math.abs((new Random(System.currentTimeMillis())).nextInt()) % 3;
    }

    /**
     * Draws text at y 195, centered, or scrolling leftwards if it is wider than 170 pixels.
     */
    public static void drawScrollText(Sprite sprite, String val) {
        // Text wider than 170 pixels moves 2 pixels left per call inside a clip from x 3 to 173;
        // for a width of 200 the offset resets to 82 once it reaches -282, and the text starts
        // again with its left edge at x 170.
        textWidth = sprite.measureWidth(val);
        scrollStep = -2;

        if (textWidth > 170) {
            scrollOffsets[0] += scrollStep;
            if (88 + scrollOffsets[0] <= 6 - textWidth) {
                scrollOffsets[0] = 82;
            }

            graphics.setClip(3, 0, 170, 220);
            sprite.drawString(graphics, val, 88 + scrollOffsets[0], 195, 20);
            graphics.setClip(0, 0, 176, 220);
            return;
        }
        sprite.drawString(graphics, val, 88, 195, 17);
    }

    static void resetSelectionIndex() {
        pageSelection = 1;
    }

    static void drawTextAt(String text, int x, int y, int anchor) {
        textFont.setPalette(1);
        textFont.drawString(graphics, text, x, y, anchor);
    }

    /**
     * Formats a number with a comma between each group of three digits.
     */
    static String formatThousands(int value) {
        String text = "";
        int remaining = value;
        // Works on the magnitude and adds the sign at the end; 1234567 gives 1,234,567, -1000
        // gives -1,000 and 0 gives 0.
        if (value <= 0) {
            remaining = -remaining;
        }
        int digits = 0;
        do {
            if (digits == 3) {
                text = "," + text;
                digits = 0;
            }
            text = "" + remaining % 10 + text;
            digits++;
        } while ((remaining /= 10) > 0);
        if (value < 0) {
            text = "-" + text;
        }
        return text;
    }
    //endregion

    public static void releaseSprite(int index) {
        if (sprites[index] != null) {
            sprites[index].release();
            sprites[index] = null;
        }
    }

    /**
     * Frees the level's sprites and buffers and reloads the shared sprites.
     */
    public static void unloadLevel() {
        // Drops the back buffer and level sprites, then loads sprites 45 (only if titleFont is
        // missing), 46 and 44, closing the pack after each and collecting garbage in between to
        // keep peak memory low.
        backBuffer = null;
        backGraphics = null;
        if (actorSprites != null) {
            for (int i = 0; i < actorSprites.length; i++) {
                if (actorSprites[i] != null) {
                    actorSprites[i].release();
                    actorSprites[i] = null;
                }
            }
            actorSprites = null;
        }
        tileFlags = null;
        System.gc();
        currentMapId = -1;
        if (titleFont == null) {
            FixedMath.loadSprite(45);
            titleFont = sprites[45];
        }

        FixedMath.loadSprite(46);
        FixedMath.closeResource();
        System.gc();

        currentMapId = -1;
        FixedMath.loadSprite(44);
        FixedMath.closeResource();
        System.gc();
        System.gc();
    }

    /**
     * Loads the physics data block of the given level from "/phy".
     */
    public static void loadPhysics(int levelID) {
        try {
            DataInputStream in;
            int numLevels;
            // /phy starts with a count byte and one int offset per level; the skip is counted from
            // the end of that table, then an int length and the block follow.
            int[] offsets = new int[numLevels = (in = new DataInputStream(openResource("/phy"))).readByte() & 0xFF];

            for (int i = 0; i < numLevels; i++) {
                offsets[i] = in.readInt();
            }

            in.skip(offsets[levelID]);
            physicsTable = new byte[in.readInt()];
            in.readFully(physicsTable);
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void setTile(int x, int y, int tile) {
        // Row-major index: with mapCols 40, tile (3, 2) is byte 3 + 2 * 40 = 83;
        // FixedMath.updateTileFlags then redraws it.
        levelData[x + y * mapCols] = (byte) tile;
        FixedMath.updateTileFlags(x, y);
    }

    public static boolean isHardMode() {
        return difficultyFlags[level] == 2;
    }

    public static boolean isInputAllowed() {
        return !inputBlocked;
    }

    /**
     * Randomly shuffles the numbers 0, 1 and 2 into shuffledIndices.
     */
    private static void shuffleOrder() {
        // Starts from 0, 1, 2 and makes three swaps of two different positions.
        shuffledIndices = new int[3];
        for (int i = 0; i < 3; i++) {
            shuffledIndices[i] = i;
        }
        for (int pass = 0; pass < 3; pass++) {
            int first = randomThird();
            int second = randomThird();
            while (first == second) {
                second = randomThird();
            }
            int swap = shuffledIndices[first];
            shuffledIndices[first] = shuffledIndices[second];
            shuffledIndices[second] = swap;
        }
    }

    /**
     * Stores a checkpoint: the hero position and weapons, two bits per actor
     * (alive, active), and the state of the active scripted actors (type 107).
     */
    public static void saveCheckpoint() {
        (shuffledTable = new int[5 + Actor.actors.length / 16 + 1])[0] = PlayerActor.instance.position[0];
        // The table has 5 header words plus one word per 16 actors plus one more, so 100 actors
        // give 5 + 6 + 1 = 12 words.
        shuffledTable[1] = PlayerActor.instance.position[1];
        shuffledTable[2] = 0;
        shuffledTable[3] = 0;
        shuffledTable[4] = -1;
        if (Actor.player.aiState == 13) {
            shuffledTable[4] = Actor.player.vehicle.actorId;
        }
        // When the primary weapon's id is 4, its value goes to word 2 and the secondary's to word
        // 3; otherwise the two are swapped, so word 2 always holds the value paired with id 4.
        if (PlayerActor.instance.secondary != null) {
            if (PlayerActor.instance.secondary[0] == 4) {
                shuffledTable[2] = PlayerActor.instance.secondary[1];
                shuffledTable[3] = PlayerActor.instance.tertiary[1];
            } else {
                shuffledTable[3] = PlayerActor.instance.secondary[1];
                shuffledTable[2] = PlayerActor.instance.tertiary[1];
            }
        }
        // Two bits per actor, 16 actors per word; actor 20 uses word 6 at shift 8, bit 8 meaning
        // health is not 0 and bit 9 meaning active.
        for (int idx = 0; idx < Actor.actors.length; idx++) {
            int word = 5 + idx / 16;
            int shift = (idx << 1) % 32;
            Actor actor;
            if ((actor = Actor.actors[idx]) != null) {
                if (actor.timer != 0) {
                    shuffledTable[word] |= 1 << shift;
                }
                if (actor.needsUpdate) {
                    shuffledTable[word] |= 2 << shift;
                }
            }
        }
        // Room for 30 scripted actors; each slot's index starts at -1 so restoreCheckpoint knows
        // where the list ends.
        savedActorData = new int[60][];
        savedActorInfo = new int[150];
        for (int slot = 0; slot < 30; slot++) {
            savedActorInfo[slot * 5] = -1;
        }
        int count = 0;
        for (int idx = 0; idx < Actor.actors.length; idx++) {
            Actor actor;
            // Only active actors of type 107 whose params[7] is not -1 are saved, with copies of
            // their arrays so later changes do not alter the checkpoint.
            if ((actor = Actor.actors[idx]) != null && actor.aiType == 107 && actor.needsUpdate && actor.stats[7] != -1) {
                savedActorData[count << 1] = copyArray(actor.stats);
                savedActorData[(count << 1) + 1] = copyArray(((TankUnit) actor).handle);
                savedActorInfo[count * 5] = idx;
                savedActorInfo[count * 5 + 3] = actor.position[0];
                savedActorInfo[count * 5 + 4] = actor.position[1];
                savedActorInfo[count * 5 + 1] = actor.aiState;
                savedActorInfo[count * 5 + 2] = actor.subState;
                count++;
            }
        }
        FixedMath.snapshotStats();
    }

    private static int[] copyArray(int[] source) {
        int[] copy;
        copyInto(copy = new int[source.length], source);
        return copy;
    }

    private static void copyInto(int[] target, int[] source) {
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i];
        }
    }

    /**
     * Restores the scripted actors stored by saveCheckpoint; a null checkpoint drops the saved data.
     */
    static void restoreCheckpoint(int[] checkpoint) {
        // A null checkpoint drops the saved script actors, so nothing is restored.
        if (checkpoint == null) {
            savedActorData = null;
        }
        if (savedActorData != null) {
            int actorIndex;
            // Stops at the first slot with index -1 or after 30 slots; values are copied into the
            // actors' existing arrays, which must be at least as long as the saved copies.
            for (int slot = 0; slot < 30 && (actorIndex = savedActorInfo[slot * 5]) >= 0; slot++) {
                Actor actor;
                if ((actor = Actor.actors[actorIndex]) != null) {
                    copyInto(actor.stats, savedActorData[slot << 1]);
                    copyInto(((TankUnit) actor).handle, savedActorData[(slot << 1) + 1]);
                    actor.position[0] = savedActorInfo[slot * 5 + 3];
                    actor.position[1] = savedActorInfo[slot * 5 + 4];
                    actor.aiState = savedActorInfo[slot * 5 + 1];
                    actor.subState = savedActorInfo[slot * 5 + 2];
                }
            }
        }
    }

    static void clearCheckpoint() {
        savedActorData = null;
        savedActorInfo = null;
    }

    /**
     * Reads the bits written by saveCheckpoint: bits 1 test alive, 2 test active, 3 either; actor
     * 20 with bits 2 tests bit 9 of word 6.
     */
    public static boolean isUnlocked(int actorIndex, int bits) {
        int index = 5 + actorIndex / 16;
        int shift = (actorIndex << 1) % 32;
        if ((shuffledTable[index] >> shift & bits) != 0) return true;
        else return false;
    }

    static boolean isValidValue(String value) {
        if (value == null) {
            return false;
        }
        String trimmed;
        // Rejects null, empty or blank text and, ignoring case and surrounding spaces, the values
        // DEL, NO and 0.
        if ((trimmed = value.trim()).length() != 0 && trimmed.toUpperCase().compareTo("DEL") != 0
                && trimmed.toUpperCase().compareTo("NO") != 0 && trimmed.toUpperCase().compareTo("0") != 0) {
            return true;
        }
        return false;
    }

    private static void drawPromoScreen() {
        FixedMath.clearScreen();
        textFont.setPalette(0);
        textFont.drawTextBlock(graphics, textTable[115], 88, 45, 17);
        textFont.drawTextBlock(graphics, textTable[116], 88, 85, 17);

        // Entries sit at y 160 and 180; the one matching subState uses palette 1 and gets sprite
        // 43 or, when that is missing, the animated menu cursor.
        for (int item = 0; item < menuItemIds.length; item++) {
            textFont.setPalette(0);
            if (item == subState) {
                textFont.setPalette(1);
                if (sprites[43] != null) {
                    TaskScheduler.drawFrame(sprites[43], graphics, 0, 30, 160 + item * 20, 20);
                } else {
                    FixedMath.drawAnim(menuCursor, graphics, 20, 160 + item * 20, 20);
                }
            }

            textFont.drawString(graphics, textTable[menuItemIds[item]], 40, 160 + item * 20, 20);
        }

        FixedMath.drawSoftKeys(9, -1);
    }
}
