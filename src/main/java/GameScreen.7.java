/*
 * Runs one game level on a fixed-size canvas: it loads the level step by step, builds its actors,
 * paints the map, actors, status bar and banner each frame, and moves the camera with its bounds
 * and shake effects. All state is held in static fields shared by every method, so only one level
 * exists at a time. loadLevelStep must be called repeatedly while loadStage advances, filling
 * physicsData, the tile layers and the sprites. startLevel then copies the physics map, classifies
 * tiles, creates actors from actorData and positions the camera. paintGame reads camera,
 * bannerHeight and curtainHeight each frame, and releaseScene frees what loading built.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    // sin(0..90 degrees) in 6-degree steps, 16.16 fixed point
    private static int[] sineTable = {0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703, 53020, 56756, 59870, 62328,
            64104, 65177, 65536};
    // acos(n / 16) in degrees for n = 0..16
    private static int[] acosTable = {90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0};
    private static int[][] scratchTables;
    private static int[] scratchList;
    public static final int[] keyMap;
    /**
     * One kind byte per physics cell, rebuilt in startLevel from tileKindRules; when several rules
     * match a cell, the last one wins.
     */
    private static byte[] tileKinds;
    // triples of (mask, value, kind) used to classify physics tiles
    private static byte[] tileKindRules;
    /**
     * Number of (mask, value, kind) triples in use, so tileKindRules must hold at least three
     * times this many bytes.
     */
    private static int tileKindRuleCount;
    private static String inputText;
    private static int pendingCommand;
    private static int commandTimer;
    private static long frameCount;
    public static Graphics screenGraphics;
    private static int loadCounter;
    private static int loadLimit;
    private static int sceneTicks;
    private static int[] scratchInts;
    private static int[] scratchIndices;
    private static int[] scratchCounts;
    private static int[] scratchOffsets;
    private static int[] scratchFlags;
    private static int[] scratchValues;
    private static String dialogText;
    private static byte[] scratchBytes;
    public static byte[] sceneExtraData;
    private static int[][] scratchGrid;
    /**
     * Camera x shifted left by 8, captured only when setCameraMode selects mode 1; cameraFixedY
     * below holds y the same way.
     */
    static int cameraFixedX;
    static int cameraFixedY;
    static int hintState;
    private static int frameState;
    private static int hudMode;
    private static int focusIndex;
    private static int cachedTile;
    private static int queuedCount;
    private static InputStream resourceStream;
    public static Sprite[] sprites;
    public static Sprite font;
    private static Sprite cachedSprite;
    /**
     * Height in pixels of the black bars drawn at the top and bottom; 102 from each edge covers
     * the full 204-pixel screen, and at 102 actors are not drawn.
     */
    private static int curtainHeight;
    private static boolean sceneActive;
    private static int progressState;
    private static Sprite overlaySprite;
    public static boolean gameRunning;
    public static int difficulty;
    private static int scrollMode;
    public static boolean inputLocked;
    private static int tilesetCount;
    private static Sprite[] tileSprites;
    private static byte[][] tileImageData;
    private static short[][] tileFrames;
    private static byte[][] layerData;
    public static int[] layerWidths;
    private static int[] layerHeights;
    private static int[] layerSizes;
    private static byte[] tileFlags;
    /**
     * Working copy of physicsData made by startLevel, in which every 255 byte becomes 0, so each
     * restart begins from the unmodified loaded data.
     */
    private static byte[] physicsMap;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Map size in tiles shifted left by 12, which is 16-pixel tiles times 256, the same units as
     * actor positions; mapHeightFixed below is built the same way.
     */
    private static int mapWidthFixed;
    private static int mapHeightFixed;
    private static byte[] physicsData;
    public static int entryIndex;
    private static int drawSkip;
    private static boolean hudDirty;
    private static String[] tilesetFiles;
    private static byte[] actorData;
    /**
     * Selects the work loadLevelStep does: 10 releases, 20 reads actor and physics data, 25 reads
     * tile layers, 30 to 71 load one sprite each, 72 closes the pack and 114 resets the frame
     * timer; other values do nothing.
     */
    private static int loadStage;
    public static int currentLevel;
    private static boolean ammoHintShown;
    private static int shownWeaponIcon;
    /**
     * Values last drawn on the status bar; paintGame compares the new values against these and the
     * fields below to skip an unchanged redraw.
     */
    private static int shownLoadedAmmo;
    private static int shownGrenades;
    private static int shownHealthBar;
    private static int shownVehicleAmmo;
    private static int shownTotalAmmo;
    private static int actorParamMax;
    private static int actorCount;
    private static int cameraMode;
    /**
     * Top-left pixel of the view as [x, y]; cameraTarget holds where the camera is meant to be.
     */
    public static int[] camera;
    private static int[] viewState;
    private static int[] viewStateAlt;
    private static int[] cameraTarget;
    private static int curtainStage;
    /**
     * Camera limits as [left, top, right, bottom] in pixels; activeBounds uses the same order for
     * the active area, and boundLockTimers counts down per edge in that order.
     */
    public static int[] cameraBounds;
    public static int[] activeBounds;
    private static Actor focusActor;
    private static int shakeStep;
    private static int shakeDuration;
    private static boolean shaking;
    private static int shakeType;
    public static int[] boundLockTimers;
    private static int[] scrollOffset;
    public static int[] progress;
    private static int[] checkpointProgress;
    private static String bannerText;
    private static int[] bannerState;
    private static int[] bannerFrame;
    static int bannerHeight;
    private static int[] checkpoint;
    private static int[][] checkpointActors;
    private static int[] checkpointFlags;
    private static String statusText;
    private static Image bufferImage;
    private static Graphics bufferGraphics;

    // one step of level loading, driven by loadStage
    private static void loadLevelStep(int level) {
        // Stage 10 frees the whole previous scene, including the vehicles, before starting the new
        // load.
        if (loadStage == 10) {
            releaseScene(true);
            beginLoad(level);
        } else if (loadStage == 20) {
            openPack("/sence", false);
            // Each level owns two consecutive pack entries, so level 3 reads entries 6 and 7.
            actorData = readPackEntry(level << 1, true);
            sceneExtraData = readPackEntry((level << 1) + 1, true);
            closePack();
            try {
                DataInputStream stream;
                int count;
                // The physics file starts with an unsigned byte count followed by that many int
                // offsets.
                int[] offsets = new int[count = (stream = new DataInputStream(openResource("/phy"))).readByte() & 0xff];
                for (int index = 0; index < count; index++) {
                    offsets[index] = stream.readInt();
                }
                // The offset is counted from the end of the offset table; at that point the file
                // holds an int length followed by that many bytes of level data.
                stream.skip(offsets[level]);
                physicsData = new byte[stream.readInt()];
                stream.read(physicsData);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (loadStage == 25) {
            layerData = new byte[tilesetCount][];
            tileFrames = new short[tilesetCount][];
            layerWidths = new int[tilesetCount];
            layerHeights = new int[tilesetCount];
            layerSizes = new int[tilesetCount];
            openPack(tilesetFiles[level], false);
            for (int layer = 0; layer < tilesetCount; layer++) {
                int entry;
                // Each layer uses three pack entries (header, tile data, flags), so layer 2 reads
                // entries 6, 7 and 8.
                byte[] header = readPackEntry(entry = layer * 3, false);
                layerData[layer] = readPackEntry(entry + 1, true);
                // Header layout: width short at 0, height short at 2, unsigned frame count byte at
                // 4, then that many shorts starting at byte 5.
                layerWidths[layer] = readShort(header, 0);
                layerHeights[layer] = readShort(header, 2);
                layerSizes[layer] = layerWidths[layer] * layerHeights[layer];
                int frameTotal = header[4] & 0xff;
                tileFrames[layer] = new short[frameTotal];
                int frame = 0;
                int offset = 5;
                while (frame < frameTotal) {
                    tileFrames[layer][frame] = readShort(header, offset);
                    frame++;
                    offset += 2;
                }
                if (layer == 0) {
                    tileFlags = readPackEntry(entry + 2, true);
                } else {
                    // each further layer packs its flags two bits higher
                    byte[] flags = readPackEntry(entry + 2, true);
                    // Only indices present in both arrays are merged; layer 1 flags are ORed in
                    // shifted by 2 bits and layer 2 flags shifted by 4.
                    for (int index = 0; index < tileFlags.length && index < flags.length; index++) {
                        tileFlags[index] |= flags[index] << (layer << 1);
                    }
                }
            }
            closePack();
            System.gc();
            // The map size is taken from layer 0 only; the other layers may have different sizes.
            mapWidth = layerWidths[0];
            mapHeight = layerHeights[0];
            mapWidthFixed = mapWidth << 12;
            mapHeightFixed = mapHeight << 12;
            Sprite.reserve(180);
            // Reset to -1 for the new map.
            cachedTile = -1;
        } else if (loadStage >= 30 && loadStage - 30 < 42) {
            // One sprite is loaded per call, so stages 30 to 71 load sprites 0 to 41.
            loadSprite(loadStage - 30);
        } else if (loadStage - 30 >= 42 && loadStage - 30 < 84) {
            // Within stages 72 to 113, only stage 72 does any work: it closes the pack and
            // collects garbage.
            if (loadStage - 30 - 42 == 0) {
                closePack();
                System.gc();
            }
        } else if (loadStage - 30 == 84) {
            resetFrameTimer();
        }
        // Every stage ends with a collection and a 10 ms sleep; an interrupted sleep is ignored.
        System.gc();
        try {
            Thread.sleep(10L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void releaseScene(boolean full) {
        sceneActive = false;
        gameRunning = false;
        if (Actor.pendingActor != null) {
            Actor.pendingActor = null;
        }
        // Vehicles are dropped only on a full release, so a partial release keeps the player's
        // current and parked vehicles.
        if (full) {
            if (Actor.player != null && Actor.player.vehicle != null) {
                if (Actor.player.vehicle.sprite != null) {
                    Actor.player.vehicle.sprite.release();
                    Actor.player.vehicle.sprite = null;
                }
                Actor.player.vehicle = null;
            }
            if (Player.parkedVehicle != null) {
                if (Player.parkedVehicle.sprite != null) {
                    Player.parkedVehicle.sprite.release();
                    Player.parkedVehicle.sprite = null;
                }
                Player.parkedVehicle = null;
            }
        }
        dialogText = null;
        bannerText = null;
        releaseResources();
        clearEffects();
        // Each tile sprite is released before the array is dropped, then all layer and physics
        // arrays are cleared.
        if (tileSprites != null) {
            for (int index = 0; index < tileSprites.length; index++) {
                if (tileSprites[index] != null) {
                    tileSprites[index].release();
                    tileSprites[index] = null;
                }
            }
            tileSprites = null;
        }
        tileImageData = null;
        tileFrames = null;
        layerData = null;
        layerWidths = null;
        layerHeights = null;
        layerSizes = null;
        tileFlags = null;
        physicsMap = null;
        physicsData = null;
        // Without a full release, actorData and sceneExtraData stay in memory; startLevel reloads
        // actorData from the pack whenever it is null.
        if (full) {
            clearEffects();
            actorData = null;
            sceneExtraData = null;
        }
        bufferGraphics = null;
        bufferImage = null;
        System.gc();
        if (sprites != null) {
            // sprites 42 and 44 are always kept, 0 and 4 unless fully released
            for (int index = 0; index < 55; index++) {
                if (index != 44 && index != 42 && (full || index != 4 && index != 0) && sprites[index] != null) {
                    sprites[index].release();
                    sprites[index] = null;
                }
            }
            // Cleared because the sprite it pointed to may have been released above.
            cachedSprite = null;
        }
        // Actors, the sprite cache and the checkpoint are reset last, and camera mode 0 is chosen
        // so the camera follows whichever player exists next.
        Actor.resetAll();
        Sprite.clearCache();
        checkpoint = null;
        checkpointActors = null;
        checkpointFlags = null;
        Actor.releaseSprites();
        focusActor = null;
        setCameraMode(0);
        System.gc();
    }

    private static void paintGame() {
        // When drawSkip is set to 1, two frames return early (1 then 2), and the third resets it
        // to 0 and draws.
        if (drawSkip > 0) {
            if (drawSkip++ < 3) {
                return;
            }
            drawSkip = 0;
        }
        prepareFrame();
        // While a banner is shown, the map is drawn with bannerHeight passed in, and the clip
        // starts below the banner; otherwise the whole 176x188 play area is drawn.
        if (bannerHeight != -1 && bannerText != null) {
            drawMapArea(0, screenGraphics, 0, 0, camera[0], camera[1], bannerHeight);
            screenGraphics.setClip(0, 0 + bannerHeight, 176, 188 - bannerHeight);
        } else {
            drawMap(screenGraphics, 0, 0);
            screenGraphics.setClip(0, 0, 176, 188);
        }
        if (curtainHeight != 102) {
            Actor.drawAll(screenGraphics, camera[0], camera[1]);
        }
        if (Actor.player != null) {
            Actor shown = Actor.player;
            // State 13 means the player is in a vehicle, so the vehicle's health decides the
            // warning border.
            if (Actor.player.state == 13) {
                shown = Actor.player.vehicle;
            }
            // blinking red border at low health
            if (shown.maxHealth / 3 > shown.health && frameCount % 30L < 15L) {
                screenGraphics.setColor(16711680);
                screenGraphics.drawRect(0, 0, 175, 187);
            }
        }
        // Each bar covers curtainHeight rows from its edge; curtain stage 1 plays sound 15 and
        // marks the status bar for a redraw.
        if (curtainHeight > 0) {
            screenGraphics.setClip(0, 0, 176, 204);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, curtainHeight);
            screenGraphics.fillRect(0, 204 - curtainHeight, 176, curtainHeight);
            if (curtainStage == 1) {
                playSound(15, -1);
                hudDirty = true;
            }
        } else {
            // Counters left at -1 are not used in the current mode: vehicle ammo on foot, and
            // loaded, total and grenade counts in a vehicle.
            int iconX = 88;
            int grenades = -1;
            int weaponIcon = 0;
            int loadedAmmo = -1;
            int totalAmmo = -1;
            int vehicleAmmo = -1;
            int inVehicle;
            int healthPercent;
            if ((inVehicle = Actor.player != null && Actor.player.state == 13 ? 1 : 0) != 0) {
                Vehicle vehicle = Actor.player.vehicle;
                vehicleAmmo = Actor.totalAmmo(vehicle.weapon);
                int health;
                // Health is clamped to its maximum, so the percentage stays between 0 and 100 for
                // non-negative health; for example 45 of 60 gives 75.
                if ((health = Actor.player.vehicle.health) > Actor.player.vehicle.maxHealth) {
                    health = Actor.player.vehicle.maxHealth;
                }
                healthPercent = health * 100 / Actor.player.vehicle.maxHealth;
            } else {
                // Icon frame 0 is the default; sub-weapon 4 selects frame 1, and otherwise main
                // weapon 6 selects frame 2.
                if (Player.instance.subWeapon[0] == 4) {
                    weaponIcon = 1;
                } else if (Player.instance.weapon[0] == 6) {
                    weaponIcon = 2;
                }
                totalAmmo = Actor.totalAmmo(Player.instance.weapon);
                loadedAmmo = Actor.loadedAmmo(Player.instance.weapon);
                // A negative loaded count for the sub-weapon is shown as 0 grenades.
                if ((grenades = Actor.loadedAmmo(Player.instance.subWeapon)) < 0) {
                    grenades = 0;
                }
                Actor player;
                if ((player = Actor.player) == null) {
                    // With no player, 30 percent is shown, which falls in the middle colour band.
                    healthPercent = 30;
                } else {
                    int health;
                    if ((health = player.health) > player.maxHealth) {
                        health = player.maxHealth;
                    }
                    healthPercent = health * 100 / player.maxHealth;
                }
            }
            int[] barColors = {-3795683, -2399744, -10634416};
            int barColor;
            // Below 30 percent uses the first colour, 30 to 59 the second, and 60 or more the
            // third.
            if (healthPercent < 30) {
                barColor = barColors[0];
            } else if (healthPercent < 60) {
                barColor = barColors[1];
            } else {
                barColor = barColors[2];
            }
            // The bar is up to 30 pixels long and is drawn as 4-pixel segments every 5 pixels; 75
            // percent gives 22, which draws segments at 0, 5, 10, 15 and 20.
            int barLength = healthPercent * 30 / 100;
            // redraw the status bar only when something shown on it changed
            if (hudDirty || shownWeaponIcon != weaponIcon || shownLoadedAmmo != loadedAmmo || shownGrenades != grenades
                    || shownHealthBar != barLength || shownVehicleAmmo != vehicleAmmo || shownTotalAmmo != totalAmmo) {
                // The clip is limited to the 16-pixel status strip below the play area, which is
                // only repainted when its contents change.
                screenGraphics.setClip(0, 188, 176, 16);
                sprites[40].draw(screenGraphics, 6, 88, 203, 0, 0, 20);
                if (inVehicle != 0) {
                    sprites[40].draw(screenGraphics, 8, 88, 203, 0, 0, 20);
                    // One shell icon is drawn per round of vehicle ammo, 6 pixels apart starting
                    // at x 88.
                    for (int shell = 0; shell < vehicleAmmo; shell++) {
                        sprites[40].draw(screenGraphics, 7, iconX, 203, 0, 0, 20);
                        iconX += 6;
                    }
                } else {
                    sprites[40].draw(screenGraphics, weaponIcon, 88, 203, 0, 0, 20);
                    String loadedText = new StringBuffer().append("").append(loadedAmmo).toString();
                    String slashText = new StringBuffer().append(loadedText).append("/").toString();
                    // The text reads loaded/reserve, with reserve being total minus loaded; total
                    // 40 with 10 loaded shows "10/30".
                    String ammoText = new StringBuffer().append(slashText).append(totalAmmo - loadedAmmo).toString();
                    font.setStyle(5);
                    font.drawString(screenGraphics, ammoText, 90, 204, 36);
                    String grenadeText = new StringBuffer().append("").append(grenades).toString();
                    font.drawString(screenGraphics, grenadeText, 155, 204, 36);
                }
                screenGraphics.setColor(barColor);
                for (int barX = 0; barX < barLength; barX += 5) {
                    screenGraphics.fillRect(barX + 15, 193, 4, 3);
                }
                // The drawn values are remembered so the next frame can skip this block, and the
                // clip is restored to the play area.
                hudDirty = false;
                shownWeaponIcon = weaponIcon;
                shownLoadedAmmo = loadedAmmo;
                shownGrenades = grenades;
                shownHealthBar = barLength;
                shownVehicleAmmo = vehicleAmmo;
                shownTotalAmmo = totalAmmo;
                screenGraphics.setClip(0, 0, 176, 188);
            }
        }
        // Hint 81 is shown once, the first time the player's vehicle weapon has 0 in slot 1, and
        // not again while ammoHintShown stays set.
        if (Actor.player != null && Actor.player.vehicle != null && Actor.player.vehicle.weapon != null
                && Actor.player.vehicle.weapon[1] == 0 && !ammoHintShown) {
            ammoHintShown = true;
            showHint(81);
        }
        if (dialogText != null) {
            drawDialog();
            // Drawing a dialog sets bannerHeight to -1, so the banner below must work out its
            // layout again.
            bannerHeight = -1;
        }
        if (bannerText != null) {
            int bannerStep = bannerState[2];
            // The banner is redrawn when its state reaches 100 with no layout yet, or when the HUD
            // is dirty; the first layout also marks the HUD dirty so the status bar redraws too.
            if (bannerStep >= 100 && bannerHeight == -1 || hudDirty) {
                if (bannerHeight == -1) {
                    hudDirty = true;
                }
                bannerHeight = font.getTextHeight(bannerText) + 6;
                int top = 0;
                // With a dialog open, the banner is placed 38 pixels lower, below it.
                if (dialogText != null) {
                    top += 38;
                }
                drawFrame(screenGraphics, bannerFrame, 0, top, 176, bannerHeight);
                font.setStyle(4);
                font.drawWrapped(screenGraphics, bannerText, 88, top + 6, 1);
            }
        }
    }

    private static void restartLevel(int entry) {
        // Progress is cleared and entryIndex set before startLevel runs with no saved state, so
        // actors are built fresh from the level data.
        stopAllSounds();
        bannerText = null;
        resetProgress();
        entryIndex = entry;
        startLevel(null);
        resetFrameTimer();
    }

    private static void startLevel(int[] saved) {
        stopAllSounds();
        // A stored checkpoint means a resume: progress[2] is incremented and progress slots 0 to 5
        // are taken from checkpointProgress.
        if (checkpoint != null) {
            progress[2]++;
            restoreProgress();
            for (int index = 0; index <= 5; index++) {
                progress[index] = checkpointProgress[index];
            }
        } else {
            resetProgress();
            Player.fromCheckpoint = false;
        }
        boundLockTimers[0] = 0;
        boundLockTimers[1] = 0;
        boundLockTimers[2] = 0;
        boundLockTimers[3] = 0;
        cameraBounds[1] = 0;
        cameraBounds[0] = 0;
        // Camera limits are the map in pixels minus the screen size; a 40-tile-wide map gives 640
        // - 176 = 464.
        cameraBounds[2] = (mapWidth << 4) - 176;
        cameraBounds[3] = (mapHeight << 4) - 204;
        activeBounds[1] = cameraBounds[1];
        activeBounds[0] = cameraBounds[0];
        activeBounds[2] = mapWidth << 4;
        activeBounds[3] = mapHeight << 4;
        clearEffects();
        Actor.resetAll();
        Actor.initLists();
        camera[0] = 0;
        camera[1] = 0;
        cameraTarget[0] = 0;
        cameraTarget[1] = 0;
        scrollOffset[0] = 0;
        scrollOffset[1] = 0;
        int length;
        // Physics bytes of 255 become 0 in the working copy.
        physicsMap = new byte[length = physicsData.length];
        for (int index = 0; index < length; index++) {
            physicsMap[index] = physicsData[index];
            if ((physicsMap[index] & 0xff) == 255) {
                physicsMap[index] = 0;
            }
        }
        int kindLength;
        tileKinds = new byte[kindLength = physicsMap.length];
        for (int index = 0; index < kindLength; index++) {
            // Every rule is tested against the cell, so a later matching triple overwrites the
            // kind set by an earlier one.
            for (int rule = 0; rule < tileKindRuleCount; rule++) {
                if ((physicsMap[index] & tileKindRules[rule * 3]) == tileKindRules[rule * 3 + 1]) {
                    tileKinds[index] = tileKindRules[rule * 3 + 2];
                }
            }
        }
        int position = 0;
        // Room for the four header fields (type, id, x, y) plus the longest argument list.
        int[] params = new int[actorParamMax + 4];
        // actorData is set to null after each build, so a restart reads the level's entry 2*level
        // from the pack again.
        if (actorData == null) {
            openPack("/sence", false);
            actorData = readPackEntry(currentLevel << 1, true);
            closePack();
        }
        byte[] data = actorData;
        Actor.actors = new Actor[actorCount];
        // each record: count, then count little-endian shorts (type, id, x, y, args...)
        while (position < data.length) {
            for (int index = 0; index < actorParamMax + 4; index++) {
                params[index] = 0;
            }
            // The field count is an unsigned byte, 0 to 255.
            int paramCount = data[position++] & 0xff;
            for (int index = 0; index < paramCount; index++) {
                // Two bytes are read low first, then sign-extended through the short cast; bytes
                // FE FF give -2.
                params[index] = (short) ((data[position++] & 0xff) + ((data[position++] & 0xff) << 8));
            }
            int type = params[0];
            int id = params[1];
            // Pixel coordinates are shifted left by 8 into the fixed-point units used for actor
            // positions.
            int x = params[2] << 8;
            int y = params[3] << 8;
            int[] args = new int[paramCount - 4];
            for (int index = 0; index < paramCount - 4; index++) {
                args[index] = params[index + 4];
            }
            try {
                // A type 0 record with first argument 1 is the player, which is initialised at
                // once, centred on by the camera and skips the saved-state filter below through
                // continue.
                if (type == 0) {
                    if (args[0] == 1) {
                        Actor.actors[id] = new Player(type, x, y, args);
                        Actor.player = (Player) Actor.actors[id];
                        Actor.actors[id].active = true;
                        Actor.actors[id].init();
                        // Difficulty 0 doubles the player's health and sets the maximum to match,
                        // so 100 becomes 200.
                        if (difficulty == 0) {
                            Actor.actors[id].health = Actor.actors[id].health << 1;
                            Actor.actors[id].maxHealth = Actor.actors[id].health;
                        }
                        // A saved state supplies the position in slots 0 and 1, item 2 from slot 3
                        // and item 4 from slot 2, and restores full health.
                        if (saved != null) {
                            Player.instance.position[0] = saved[0];
                            Player.instance.position[1] = saved[1];
                            Player.instance.setItem(2, saved[3], false);
                            Player.instance.setItem(4, saved[2], false);
                            Player.instance.health = Player.instance.maxHealth;
                        }
                        focusCameraOnPlayer();
                        Actor.actors[id].id = id;
                        continue;
                    }
                    Actor.actors[id] = new Actor(type, x, y, args);
                } else if (type == 1) {
                    // Type 1 records become vehicles when the first argument is at least 100;
                    // types 11 and 24 are always vehicles.
                    if (args[0] >= 100) {
                        Actor.actors[id] = new Vehicle(type, x, y, args);
                    } else {
                        Actor.actors[id] = new Actor(type, x, y, args);
                    }
                } else if (type == 11) {
                    Actor.actors[id] = new Vehicle(type, x, y, args);
                } else if (type == 24) {
                    Actor.actors[id] = new Vehicle(type, x, y, args);
                } else {
                    Actor.actors[id] = new Actor(type, x, y, args);
                }
            } catch (Exception e) {
                new StringBuffer().append("Error in CActor::CActor(). actor ID: ").append(id).toString();
                e.printStackTrace();
            }
            Actor.actors[id].id = id;
            // When restoring, actor flag 1 decides whether the actor exists at all and flag 2
            // whether it starts active.
            if (saved != null) {
                if (!hasActorFlag(id, 1)) {
                    Actor.actors[id] = null;
                    continue;
                }
                Actor.actors[id].active = hasActorFlag(id, 2);
            }
        }
        actorData = null;
        // Only active actors are initialised, after every record has been created, so init can
        // look up other actors by id.
        for (int index = 0; index < actorCount; index++) {
            if (Actor.actors[index] != null) {
                try {
                    if (Actor.actors[index].active) {
                        Actor.actors[index].init();
                    }
                } catch (Exception e) {
                    new StringBuffer().append("Error in CActor::Init(). actor ID: ").append(Actor.actors[index].id).toString();
                    e.printStackTrace();
                }
            }
        }
        // A fresh start clears the checkpoint; when restoring, checkpoint[4] holds the vehicle id,
        // and a negative value means on foot.
        if (saved == null) {
            checkpoint = null;
        }
        if (saved != null && checkpoint[4] >= 0) {
            int vehicleId;
            Actor.setVehicle(vehicleId = checkpoint[4]);
            // The player is moved to the vehicle's position before mounting it.
            copyVector(Actor.actors[vehicleId].position, Actor.player.position);
            ((Vehicle) Actor.actors[vehicleId]).mount();
        }
        applyCheckpoint(checkpoint);
        sceneTicks = 0;
        resetKeys();
        // Each level opens with the curtain fully closed, at stage 0.
        curtainHeight = 102;
        curtainStage = 0;
        setCameraMode(0);
        resetFrameTimer();
        // The AI level runs opposite to difficulty, from 0 giving 3 to 3 giving 0; any other
        // difficulty leaves it unchanged.
        if (difficulty == 0) {
            Vehicle.aiLevel = 3;
            return;
        }
        if (difficulty == 1) {
            Vehicle.aiLevel = 2;
            return;
        }
        if (difficulty == 2) {
            Vehicle.aiLevel = 1;
            return;
        }
        if (difficulty == 3) {
            Vehicle.aiLevel = 0;
        }
    }

    // negative coordinates center the camera on the player
    public static void setCamera(int x, int y) {
        // Explicit coordinates set both the camera and its target, so no easing toward an older
        // target remains.
        if (x >= 0 && y >= 0) {
            camera[0] = x;
            camera[1] = y;
            cameraTarget[0] = x;
            cameraTarget[1] = y;
        } else {
            // This call does not loop: focusCameraOnPlayer clamps its target to at least 0 before
            // calling back here.
            focusCameraOnPlayer();
        }
        // The camera is clamped first so that the views and bound locks use the final position.
        clampCamera();
        updateView(viewState);
        updateView(viewStateAlt);
        updateBoundLocks();
    }

    private static void focusCameraOnPlayer() {
        if (Actor.player == null) {
            return;
        }
        // The target is the player's pixel position plus an offset pair chosen by facing
        // direction, taken from cameraOffsets[2*direction] and the entry after it.
        cameraTarget[0] = Player.cameraOffsets[Actor.player.direction << 1] + (Actor.player.position[0] >> 8);
        cameraTarget[1] = Player.cameraOffsets[(Actor.player.direction << 1) + 1] + (Actor.player.position[1] >> 8);
        if (cameraTarget[0] < 0) {
            cameraTarget[0] = 0;
        }
        if (cameraTarget[1] < 0) {
            cameraTarget[1] = 0;
        }
        setCamera(cameraTarget[0], cameraTarget[1]);
    }

    public static void setCameraMode(int mode) {
        cameraMode = mode;
        // Mode 0 only aims the target at the player and leaves the camera where it is; mode 1
        // saves the current position in fixed point.
        if (mode == 0) {
            if (Actor.player != null) {
                cameraTarget[0] = Player.cameraOffsets[Actor.player.direction << 1] + (Actor.player.position[0] >> 8);
                cameraTarget[1] = Player.cameraOffsets[(Actor.player.direction << 1) + 1] + (Actor.player.position[1] >> 8);
                return;
            }
        } else if (cameraMode == 1) {
            cameraFixedX = camera[0] << 8;
            cameraFixedY = camera[1] << 8;
        }
    }

    public static void updateActiveBounds() {
        // The active area is the 176x188 view inset by 3 pixels; a camera at (100, 50) gives [103,
        // 53, 273, 235].
        activeBounds[1] = camera[1] + 3;
        activeBounds[0] = camera[0] + 3;
        activeBounds[2] = camera[0] + 176 - 3;
        activeBounds[3] = camera[1] + 188 - 3;
    }

    // -1 stops any running shake
    public static void startShake(int duration) {
        if (duration == -1) {
            stopShake();
        } else {
            shaking = true;
            shakeStep = 0;
            shakeDuration = duration;
        }
        // shakeType is always reset to 0 here, so startBounce must set type 1 after this call.
        shakeType = 0;
    }

    public static void startBounce() {
        startShake(11);
        shakeType = 1;
    }

    public static void stopShake() {
        shakeStep = 0;
        shakeDuration = 0;
        shaking = false;
        shakeType = 0;
    }

    public static boolean isShakeDone() {
        if (!shaking) {
            return true;
        }
        return false;
    }

    private static void updateShake() {
        if (!shaking) {
            return;
        }
        // Type 0 adds its offset to the current camera each step, and its amplitude shrinks
        // linearly from 15 times the wave down to 0 as shakeStep nears shakeDuration.
        if (shakeType == 0) {
            // fading vertical shake
            int angle = 90 * shakeStep;
            int wave = sin(angle) >> 8;
            int offset = (15 * (shakeDuration - shakeStep) * wave >> 8) / shakeDuration;
            camera[0] = camera[0] + random(0, 0);
            camera[1] = offset + camera[1] + random(-3, 3);
        } else if (shakeType == 1) {
            // Type 1 resets the camera to its target each step and adds the wave, so its offsets
            // do not build up.
            int angle = 90 + 180 * shakeStep;
            int wave = sin(angle) >> 8 >> 8;
            camera[0] = cameraTarget[0];
            camera[1] = wave + cameraTarget[1];
        }
        // Steps 0 to shakeDuration all run before stopping, so a bounce of 11 lasts 12 updates.
        if (++shakeStep > shakeDuration) {
            stopShake();
        }
    }

    // while a timer runs its camera bound stays locked; when it ends the bound resets to the map edge
    private static void updateBoundLocks() {
        if (boundLockTimers[1] <= 0) {
            cameraBounds[1] = 0;
            activeBounds[1] = cameraBounds[1];
        } else {
            boundLockTimers[1]--;
        }
        if (boundLockTimers[0] <= 0) {
            cameraBounds[0] = 0;
            activeBounds[0] = cameraBounds[0];
        } else {
            boundLockTimers[0]--;
        }
        if (boundLockTimers[2] <= 0) {
            // Unlocked right and bottom edges reset one pixel inside the map; a 40-tile-wide map
            // gives a camera limit of 463 and an active limit of 639, and the bottom uses the
            // 188-pixel play height.
            cameraBounds[2] = (mapWidth << 4) - 176 - 1;
            activeBounds[2] = (mapWidth << 4) - 1;
        } else {
            boundLockTimers[2]--;
        }
        if (boundLockTimers[3] <= 0) {
            cameraBounds[3] = (mapHeight << 4) - 188 - 1;
            activeBounds[3] = (mapHeight << 4) - 1;
            return;
        }
        boundLockTimers[3]--;
    }
}
