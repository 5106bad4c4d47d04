/*
 * A game canvas together with a library of static fixed-point helpers: table-driven trigonometry,
 * 2D vector and box arithmetic, tile-grid scans, swept collision against boxes and grid cells, and
 * small int-array animation states. Vectors and boxes are plain int arrays, mostly in 8.8 fixed
 * point, so 256 stands for 1, and world coordinates map to grid cells by dividing by 4096. The
 * grid state (byteBufferA, cellFlags, mapWidth, mapHeight) and the sprite array are static, so
 * every helper reads the same level. startGame must run first: it enters full screen, clears the
 * pause flag, switches to state 0 and starts the thread that runs this canvas, while hideNotify
 * and showNotify toggle the pause around system interruptions.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so every method acts on one shared level; the class is Runnable so
 * that startGame can hand the same object to a new thread.
 */
public final class GameScreen extends Canvas implements Runnable {

    private static String statusText;
    private static int resumeSound;
    private static boolean actionPending;
    private static int keyHeld;
    private static long frameEndTime;
    private static String hintText;
    private static int[][] hudColors;
    /**
     * Reference point that directionFromOrigin, nearestDirection16 and cardinalDirection subtract
     * from the input vector before choosing a direction.
     */
    private static int[] directionOrigin;

    private static int[][] animBases;
    private static int _shopScrollY;

    /**
     * Axis vectors indexed by direction code; entries 0, 2, 4 and 6 are dotted against unit
     * vectors, and vectorAngle measures its angles from entry 2.
     */
    public static final int[][] directions;
    /**
     * Sixteen direction vectors; nearestDirection16 tests all of them and nearestDirection8 tests
     * only the even entries.
     */
    private static int[][] compassVectors;

    public static Graphics screenGraphics;

    public static final int[] keyMasks;

    public static String[] stringTable;
    private static boolean paused;
    public static int frameCounter3;
    static int cameraFixX;
    static int cameraFixY;
    private static int playingSound;
    public static Sprite[] sprites;
    private static Sprite backgroundSprite;
    private static Sprite activeScreen;

    public static boolean cameraFollow;

    public static int[] tileWidths;
    public static int mapWidth;
    public static int mapHeight;

    public static int gameMode;
    private static boolean hudDirty;
    public static int[] cameraBounds;

    /**
     * Quarter-wave sine sampled at 0, 6, 12 … 90 degrees and scaled so that index 15 (90 degrees)
     * equals 65536.
     */
    private static int[] sinTable = { 0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703, 53020, 56756, 59870, 62328, 64104, 65177, 65536 };

    /**
     * Multiplies v by a 2x2 matrix held as {src0, src1, src2, src3}, with each product shifted
     * right by 8 to stay in 8.8. dst must not be v, because dst[0] is written before v[0] is read
     * again for dst[1].
     */
    public static void transformVector(int[] v, int[] src, int[] dst) {
        dst[0] = (v[0] * src[0] >> 8) + (v[1] * src[2] >> 8);
        dst[1] = (v[0] * src[1] >> 8) + (v[1] * src[3] >> 8);
    }

    /**
     * Result is scaled by 65536. Java's % keeps the sign, so a negative angle is brought into
     * 0..359 first; each quadrant then folds into 0..90, e.g. 200 becomes -tableSin(20).
     */
    private static int fixedSin(int angle) {
        int a = angle % 360;
        if (a < 0) a += 360;

        if (a <= 90) return tableSin(a);
        if (a <= 180) return tableSin(180 - a);
        if (a <= 270) return -tableSin(a - 180);
        return -tableSin(360 - a);
    }

    // Linear interpolation in the sine table sampled every 6 degrees.
    private static int tableSin(int angle) {
        // Index 15 has no right neighbour, so 90 degrees must return early or sinTable[16] would
        // be read. Example for 45: idx 7, rem 3, step 48703 - 43852 = 4851, giving 43852 + 3 *
        // 4851 / 6 = 46277.
        if (angle == 90) return sinTable[15];

        int idx = angle / 6;
        int rem = angle % 6;
        int step = sinTable[idx + 1] - sinTable[idx];
        return sinTable[idx] + rem * step / 6;
    }

    /**
     * Drops 8 bits, giving 8.8 results such as sin(30) = 32768 >> 8 = 128.
     */
    public static int sin(int angle) {
        return fixedSin(angle) >> 8;
    }

    /**
     * Uses sin(90 - angle); fixedSin wraps the possibly negative argument.
     */
    public static int cos(int angle) {
        return fixedSin(90 - angle) >> 8;
    }

    /**
     * Angles in degrees for ratios 0, 16, … 256; the last entry (ratio 256) is 0 degrees.
     */
    private static int[] angleTable = { 90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0 };

    // Linear interpolation in the arc-cosine table sampled every 16 units of the 8.8 ratio.
    private static int tableAngle(int ratio) {
        // Ratio 256 would make idx 16 read angleTable[17], so it returns early; inputs must lie in
        // 0..256. Example: 128 gives idx 8, rem 0, hence 60.
        if (ratio == 256) return angleTable[16];

        int idx = ratio / 16;
        int rem = ratio % 16;
        int step = angleTable[idx + 1] - angleTable[idx];
        return angleTable[idx] + rem * step / 16;
    }

    /**
     * Returns 0..359 degrees: the vector is scaled to length 256, its dot product with
     * directions[2] is turned into an angle through the arc-cosine table, and the sign of y
     * chooses the upper or lower half.
     */
    public static int vectorAngle(int[] v) {
        int[] unit = new int[2];
        int len = magnitudeVec2(v);
        // Vectors shorter than 4 get a zero unit vector rather than a division by a tiny length.
        if (len < 4)
            zeroVec2(unit);
        else {
            // Widening to long before the shift keeps large components from overflowing int.
            unit[0] = (int) (((long) v[0] << 8) / len);
            unit[1] = (int) (((long) v[1] << 8) / len);
        }

        int dot = dotVec2(unit, directions[2]);
        int angle;
        // For a negative cosine the angle is 180 minus the arc cosine of its magnitude.
        if (dot < 0)
            angle = 180 + -tableAngle(-dot);
        else
            angle = tableAngle(dot);

        // The table only covers 0..180, so a negative y mirrors the angle into 180..360.
        if (unit[1] < 0)
            angle = 360 - angle;

        // Folds the 360 produced by angle 0 with negative y back to 0.
        return angle % 360;
    }

    // Newton iteration for the square root of n scaled by 256.
    private static int integerSqrt(long n) {
        // Inputs up to 1 return 0; larger n converge on the square root of n * 256. Example n =
        // 256: x goes 128, 320, 262, 256, then div equals x and the loop stops with 256.
        if (n < 0L) return 0;
        if (n <= 1L) return 0;
        long x = n / 2L;
        while (true) {
            long div = (n << 8) / x;
            // Stops once half the gap between x and the quotient is at most 1.
            if (Math.abs((x - div) / 2L) <= 1L) break;
            x = (x + div) / 2L;
        }
        return (int) x;
    }

    // Octagonal approximation of the length of (dx, dy).
    public static int approxDistance(int dx, int dy) {
        // Ignores the sign of each axis; example (300, 400): min 300, so 700 - 150 - 75 + 18 = 493
        // against an exact 500.
        int adx = Math.abs(dx), ady = Math.abs(dy);
        int minAxis = Math.min(adx, ady);
        return adx + ady - (minAxis >> 1) - (minAxis >> 2) + (minAxis >> 4);
    }

    public static boolean strictlyContains(int[] a, int[] b) {
        // Boxes are {left, top, right, bottom}; true only when a lies inside b with no shared
        // edge.
        return a[2] < b[2] && a[0] > b[0] && a[1] > b[1] && a[3] < b[3];
    }

    public static boolean overlaps(int[] a, int[] b) {
        // Edges are inclusive, so boxes that only touch still overlap.
        return a[2] >= b[0] && b[2] >= a[0] && a[3] >= b[1] && b[3] >= a[1];
    }

    public static void translate(int[] box, int[] delta) {
        box[0] += delta[0]; box[1] += delta[1];
        box[2] += delta[0]; box[3] += delta[1];
    }

    /**
     * Like translate but writes the moved box into dst, leaving box unchanged.
     */
    public static void translateInto(int[] box, int[] dst, int[] delta) {
        dst[0] = box[0] + delta[0]; dst[1] = box[1] + delta[1];
        dst[2] = box[2] + delta[0]; dst[3] = box[3] + delta[1];
    }

    /**
     * Built from the vector helpers: the unit direction from rel to dst is blended with the unit
     * src direction by blend (their difference times blend is added to src), then the blend is
     * renormalised and scaled to the given length.
     */
    public static int[] transformPoint(int[] rel, int[] src, int[] dst, int length, int blend) {
        int[] diff = subVec2New(dst, rel), source = cloneVec3(src);
        normalizeVec2To(diff, diff);
        normalizeVec2To(source, source);
        int[] result = subVec2New(diff, source);
        scaleVec2InPlace(blend, result);
        addVec2(source, result, result);
        normalizeVec2To(result, result);
        scaleVec2InPlace(length, result);
        return result;
    }

    public static int[] clampedTransform(int[] rel, int[] src, int[] dst, int blend, int maxLength) {
        // Passes 2040 as the length and blend as the blend factor, adds src, and caps the result at
        // length maxLength unless maxLength is -1.
        int[] v = addVec2New(transformPoint(rel, src, dst, 2040, blend), src);
        if (maxLength != -1 && lengthVec2(v) > maxLength) {
            normalizeVec2To(v, v);
            scaleVec2InPlace(maxLength, v);
        }
        return v;
    }

    // Writes the vector of the given length pointing at the given angle in degrees.
    static final void setPolarVector(int length, int angle, int[] out) {
        // Example length 256, angle 90: cos(90) is 0, so out is {0, 256}; positive y lies at 90
        // degrees.
        out[0] = (int) ((long) length * cos(angle) >> 8);
        out[1] = (int) ((long) length * (fixedSin(angle) >> 8) >> 8);
    }

    public static int crossProduct(int[] a, int[] b) {
        // Z part of the 2D cross product in 8.8; each product is shifted before the subtraction.
        return (int) ((long) a[0] * b[1] >> 8) - (int) ((long) a[1] * b[0] >> 8);
    }

    /**
     * True when to is within maxDist of from and inside an arc of arcDeg on either side of
     * facingDir, which should have length 256. A zero distance always passes; with arcDeg 45 the
     * unit dot product must reach cos(45) = 180.
     */
    public static boolean canReach(int[] from, int[] to, int[] facingDir, int maxDist, int arcDeg) {
        int[] delta = subVec2New(to, from);
        int len = magnitudeVec2(delta);
        if (len > maxDist) return false;
        if (len == 0) return true;
        // Scales delta to length 256 so that its dot product with facingDir is a cosine in 8.8.
        delta[0] = (int) (((long) delta[0] << 8) / len);
        delta[1] = (int) (((long) delta[1] << 8) / len);
        return dotVec2(delta, facingDir) >= cos(arcDeg);
    }

    public static int[] stepToward(int[] from, int[] to, int num, int den) {
        int[] delta = subVec2New(to, from);
        // Fraction num/den in 8.8, e.g. 1/2 gives 128 and moves half the way; den 0 throws
        // ArithmeticException.
        int scale = (num << 8) / den;
        int[] result = new int[2];
        result[0] = from[0] + (delta[0] * scale >> 8);
        result[1] = from[1] + (delta[1] * scale >> 8);
        return result;
    }

    public static boolean isWithinDistance(int[] a, int[] b, int maxDist) {
        // Only compares the octagonal distance against maxDist, strictly less.
        return approxDistance(a[0] - b[0], a[1] - b[1]) < maxDist;
    }

    public static boolean pointInRect(int[] point, int[] rect) {
        // Edges count as inside.
        if (point[0] < rect[0]) return false;
        if (point[0] > rect[2]) return false;
        if (point[1] < rect[1]) return false;
        if (point[1] > rect[3]) return false;
        return true;
    }

    public static final int directionFromOrigin(int[] v) {
        return nearestDirection8(v, directionOrigin);
    }

    public static final int angleForDirection(int dir) {
        // Direction codes are eighths of a turn offset by 270 degrees: 0 gives 270, 2 gives 0 and
        // 4 gives 90.
        return (dir * 45 + 270) % 360;
    }

    /**
     * Picks the compassVectors vector with the largest dot product, the first one on ties, then
     * rotates the index by 4 of 16.
     */
    public static final int nearestDirection16(int[] v) {
        int[] scratch = subVec2New(v, directionOrigin);
        normalizeVec2To(scratch, scratch);
        int[] dots = new int[16];
        for (int i = 0; i < 16; i++)
            dots[i] = scratch[0] * compassVectors[i][0] + scratch[1] * compassVectors[i][1];
        int bestVal = Integer.MIN_VALUE, bestIdx = -1;
        for (int i = 0; i < 16; i++) {
            if (dots[i] > bestVal) {
                bestVal = dots[i];
                bestIdx = i;
            }
        }
        return (bestIdx + 4) % 16;
    }

    /**
     * Returns the first of up (2), left (4), down (6) or right (0) whose dot product exceeds 181,
     * checking up first; when none passes, it still returns 2.
     */
    public static final int cardinalDirection(int[] v) {
        int[] scratch = subVec2New(v, directionOrigin);
        normalizeVec2To(scratch, scratch);
        int dUp = dotVec2(directions[2], scratch);
        int dLeft = dotVec2(directions[4], scratch);
        int dDown = dotVec2(directions[6], scratch);
        int dRight = dotVec2(directions[0], scratch);
        if (dUp <= 181) {
            if (dLeft > 181) return 4;
            if (dDown > 181) return 6;
            if (dRight > 181) return 0;
        }
        return 2;
    }

    /**
     * Same search as nearestDirection16, but only over the even compassVectors entries, and the
     * index is rotated by 2 of 8.
     */
    public static int nearestDirection8(int[] v, int[] ref) {
        int[] scratch = subVec2New(v, ref);
        normalizeVec2To(scratch, scratch);
        int[] dots = new int[8];
        for (int i = 0; i < 8; i++)
            dots[i] = scratch[0] * compassVectors[i << 1][0] + scratch[1] * compassVectors[i << 1][1];
        int bestVal = Integer.MIN_VALUE, bestIdx = -1;
        for (int i = 0; i < 8; i++) {
            if (dots[i] > bestVal) {
                bestVal = dots[i];
                bestIdx = i;
            }
        }
        return (bestIdx + 2) % 8;
    }

    /**
     * Differences larger than 4 are negated and a difference of exactly 4 gives 0; example from 1
     * to 7: diff 6, so -6 is returned.
     */
    public static int directionDelta(int from, int to) {
        int diff = to - from;
        int wrapped = Math.abs(diff) - 4;
        if (wrapped > 0) return -diff;
        if (wrapped < 0) return diff;
        return 0;
    }

    public static final int orFlags(int a, int b) { return a | b; }

    /**
     * b ^ -1 is the bitwise complement of b.
     */
    public static final int clearFlags(int a, int b) { return a & (b ^ -1); }

    public static final int randomInRange(int min, int max) {
        // Both ends are inclusive and max must not be below min; random has to be set before the
        // first call.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static final void clearArray(int[] arr) {
        for (int i = 0, len = arr.length; i < len; i++) arr[i] = 0;
    }

    // Counts consecutive cells carrying flag 8 from (x, y) in direction dir, at most steps cells away.
    private static int countClearTiles(int x, int y, int dir, int steps) {
        // Direction codes: 0 scans up (y falling), 2 right, 4 down and 6 left. The start cell is
        // counted too, and the far end is clamped to the map, e.g. x 5, steps 3, mapWidth 7 stops
        // at column 6, so at most 2 cells.
        int start = 0, end = 0;
        switch (dir) {
            case 0:
                start = y;
                end = y - steps;
                if (end < 0) end = 0;
                break;
            case 2:
                start = x;
                end = x + steps;
                if (end >= mapWidth) end = mapWidth - 1;
                break;
            case 4:
                start = y;
                end = y + steps;
                if (end >= mapHeight) end = mapHeight - 1;
                break;
            case 6:
                start = x;
                end = x - steps;
                if (end < 0) end = 0;
        }

        int count = 0;
        if (dir == 0) {
            for (int py = start; py >= end && hasCellFlag(x, py, 8); py--)
                count++;
            return count;
        }
        if (dir == 4) {
            for (int py = start; py <= end && hasCellFlag(x, py, 8); py++)
                count++;
            return count;
        }
        if (dir == 6) {
            for (int px = start; px >= end && hasCellFlag(px, y, 8); px--)
                count++;
            return count;
        }
        if (dir == 2) {
            for (int px = start; px <= end && hasCellFlag(px, y, 8); px++)
                count++;
            return count;
        }
        // Any direction code other than 0, 2, 4 or 6 yields -1.
        return -1;
    }

    /**
     * Axis 1 compares the runs above and below, axis 0 those to the left and right, and returns
     * the direction code of the shorter run. Equal runs, a cell outside the map and any other axis
     * all give -1.
     */
    public static int findEscapeDirection(int x, int y, int axis, int steps) {
        if (isCoordOutside(x, y)) return -1;
        int firstRun = 0, secondRun = 0;
        if (axis == 1) {
            firstRun = countClearTiles(x, y, 0, steps);
            secondRun = countClearTiles(x, y, 4, steps);
            if (firstRun == -1 && secondRun != -1) return 4;
            if (secondRun == -1 && firstRun != -1) return 0;
            if (firstRun == -1 && secondRun == -1) return -1;
            if (firstRun > secondRun) return 4;
            if (firstRun < secondRun) return 0;
            return -1;
        }
        if (axis == 0) {
            firstRun = countClearTiles(x, y, 6, steps);
            secondRun = countClearTiles(x, y, 2, steps);
            if (firstRun == -1 && secondRun != -1) return 2;
            if (secondRun == -1 && firstRun != -1) return 6;
            if (firstRun == -1 && secondRun == -1) return -1;
            if (firstRun > secondRun) return 2;
            if (firstRun < secondRun) return 6;
            return -1;
        }
        return -1;
    }

    /**
     * Horizontal motion (dir x non-zero) answers 4 or 0 from the y offset to target, vertical
     * motion answers 2 or 6 from the x offset, and no motion gives -1.
     */
    public static int exitDirection(int[] dir, int[] pos, int[] target) {
        if (dir[0] != 0) {
            if (pos[1] - target[1] > 0) return 4;
            return 0;
        }
        if (dir[1] != 0) {
            if (pos[0] - target[0] > 0) return 2;
            return 6;
        }
        return -1;
    }

    /**
     * Moves a box by {@code b} in small steps and writes into {@code out} the
     * last displacement before the box leaves the world or hits a blocked area.
     * The area test is only repeated when the box enters new cells.
     */
    public static boolean sweepAlongBounds(int[] a, int[] b, int[] out, int steps, int unusedBehavior,
            int[] extraMask) {
        int[] movedBox = new int[4];
        int[] cells = new int[4];
        int[] cellDelta = new int[4];
        int[] prevBox = new int[4];
        int[] prevCells = new int[4];
        int[] offset = new int[2];

        // Substep count is length / 256 + 1; the long shift pair cancels, so a length of 1000
        // gives 4 substeps and 5 samples from 0 to 4.
        int moveSteps = lengthVec2(b);
        moveSteps = (int) ((long) moveSteps << 8 >> 8) >> 8;
        moveSteps++;

        boolean hitStatic = false;


        for (int step = 0; step <= moveSteps; step++) {
            offset[0] = b[0] * step / moveSteps;
            offset[1] = b[1] * step / moveSteps;

            movedBox[0] = a[0] + offset[0];
            movedBox[1] = a[1] + offset[1];
            movedBox[2] = a[2] + offset[0];
            movedBox[3] = a[3] + offset[1];

            // Leaving the world at 0 or at the worldLimitX/worldLimitY limits ends the sweep, and
            // the flag stays set.
            if (movedBox[0] < 0 || movedBox[1] < 0 || movedBox[2] >= worldLimitX || movedBox[3] >= worldLimitY)
                hitStatic = true;

            // Box corners as cell indices; the blocked test runs only when these change from the
            // previous test, and prevCells starts at zero, so it also runs at once whenever the box
            // is outside cell 0.
            cells[0] = movedBox[0] / 4096;
            cells[1] = movedBox[1] / 4096;
            cells[2] = movedBox[2] / 4096;
            cells[3] = movedBox[3] / 4096;
            cellDelta[0] = cells[0] - prevCells[0];
            cellDelta[1] = cells[1] - prevCells[1];
            cellDelta[2] = cells[2] - prevCells[2];
            cellDelta[3] = cells[3] - prevCells[3];

            if (hitStatic || cellDelta[0] != 0 || cellDelta[1] != 0 || cellDelta[2] != 0 || cellDelta[3] != 0) {
                if (hitStatic || isAreaBlocked(movedBox, 8, null)) {

                    if (step == 0)
                        zeroVec2(out);
                    else {
                        // Reports the displacement of the previous substep, the last one that
                        // passed.
                        out[0] = b[0] * (step - 1) / moveSteps;
                        out[1] = b[1] * (step - 1) / moveSteps;
                    }
                    return true;
                }
                copyVec4(prevBox, movedBox);
                copyVec4(prevCells, cells);
            }
        }
        return false;
    }

    /**
     * Slab test with times in 16.16, where 65536 is the full velocity. Each target gets 0 if it
     * already overlaps, -1 if it is never reached, otherwise its entry time; the earliest target
     * index is returned, or -1.
     */
    public static int findNearestHit(int[] box, int[] velocity, int[] outDelta, int[][] targets, int count) {
        int[] hits = new int[count];

        for (int i = 0; i < count; i++) {
            int[] hitBox = targets[i];
            long near, far;
            int result;

            if (overlaps(hitBox, box)) {
                hits[i] = 0;
                continue;
            }
            
            if (velocity[0] == 0) {
                if (hitBox[0] > box[2] || hitBox[2] < box[0]) {

                    hits[i] = -1;
                    continue;
                }
                near = 0L;
                far = 65536L;
            }
            else {
                
                // Entry and exit times along x, swapped for negative velocity and clipped to
                // 0..65536. Example: box right 100, target left 200, velocity 400 gives near =
                // (100 << 16) / 400 = 16384, a quarter of the move.
                near = ((long) (hitBox[0] - box[2]) << 16) / velocity[0];
                far = ((long) (hitBox[2] - box[0]) << 16) / velocity[0];
                if (near > far) { long t = near; near = far; far = t; }
                if (near <= 0L) near = 0L;
                if (far >= 65536L) far = 65536L;
                if (near > far) { hits[i] = -1; continue; }
            }

            if (velocity[1] == 0) {
                if (hitBox[1] > box[3] || hitBox[3] < box[1]) { hits[i] = -1; continue; }
                result = (int) near;
            } else {
                // The y slab narrows the x interval; an empty intersection is a miss.
                long ny = ((long) (hitBox[1] - box[3]) << 16) / velocity[1];
                long fy = ((long) (hitBox[3] - box[1]) << 16) / velocity[1];
                if (ny > fy) { long t = ny; ny = fy; fy = t; }
                if (ny > near) near = ny;
                if (fy < far) far = fy;
                if (near > far) { hits[i] = -1; continue; }
                result = (int) near;
            }
            hits[i] = result;
        }

        int minVal = Integer.MAX_VALUE, minIdx = -1;
        for (int i = 0; i < count; i++) {
            if (hits[i] != -1 && hits[i] < minVal) {
                minVal = hits[i];
                minIdx = i;
            }
        }

        if (minIdx == -1)
            return -1;
        if (outDelta == null)
            return minIdx;

        // Step back from hit point to find the correct outDelta.
        int fraction = hits[minIdx];
        int[] deltaAtHit = new int[2];
        deltaAtHit[0] = (int) ((long) velocity[0] * fraction / 65536L);
        deltaAtHit[1] = (int) ((long) velocity[1] * fraction / 65536L);

        int[] hitBox = targets[minIdx];
        int[] safeDelta = new int[2];
        int[] testBox = new int[4];

        // Walks back from the full displacement at the hit time in steps of about 256 until the
        // moved box stops overlapping the target; if every sample overlaps, outDelta is left
        // untouched.
        int steps = lengthVec2(deltaAtHit);
        steps = (int) ((long) steps << 8 >> 8) >> 8;
        steps++;

        for (int i = steps; i >= 0; i--) {
            safeDelta[0] = deltaAtHit[0] * i / steps;
            safeDelta[1] = deltaAtHit[1] * i / steps;
            translateInto(box, testBox, safeDelta);
            if (!overlaps(testBox, hitBox)) {
                outDelta[0] = safeDelta[0];
                outDelta[1] = safeDelta[1];
                break;
            }
        }

        return minIdx;
    }

    // Recomputes a cell's value from the last rule whose mask matches its flags.
    private static void updateTileFlag(int x, int y) {
        // Cells are stored row-major. The value resets to 0, and later rules override earlier
        // ones; collisionRules holds triples of mask, expected bits and result.
        int cellIdx = x + y * mapWidth;
        byteBufferA[cellIdx] = 0;
        for (int rule = 0; rule < ruleCount; rule++) {
            if ((cellFlags[cellIdx] & collisionRules[rule * 3]) == collisionRules[rule * 3 + 1])
                byteBufferA[cellIdx] = collisionRules[rule * 3 + 2];
        }
    }

    public static int tileValueAt(int[] v) {
        int y = v[1] / 4096;
        int x = v[0] / 4096;
        // Cell value read unsigned and shifted into 8.8; v must lie inside the map, as there is no
        // bounds check.
        return (byteBufferA[x + y * mapWidth] & 0xFF) << 8;
    }

    /**
     * Samples a 3D move at about one point per 256 units. x and y select the cell, and z must stay
     * at or above that cell's byteBufferA height.
     */
    public static boolean traceRay(int[] from, int[] dir, int[] outDelta, int[] hitInfo) {
        int[] offset = new int[3];
        int[] testPos = new int[3];
        int[] cell = new int[2];
        int[] prevCell = new int[2];
        int[] cellDelta = new int[2];

        int steps = approxLengthVec3(dir);
        steps = (int) ((long) steps << 8 >> 8) >> 8;
        steps++;

        for (int i = 0; i <= steps; i++) {
            offset[0] = dir[0] * i / steps;
            offset[1] = dir[1] * i / steps;
            offset[2] = dir[2] * i / steps;
            addVec3(from, offset, testPos);

            cell[0] = testPos[0] / 4096;
            cell[1] = testPos[1] / 4096;
            subVec2(cell, prevCell, cellDelta);

            // Free while inside the map and at or above the cell's height.
            boolean blocked = isOutOfBounds(testPos)
                    || testPos[2] < (byteBufferA[testPos[0] / 4096 + testPos[1] / 4096 * mapWidth] & 0xFF) << 8;

            if (!blocked) {
                copyVec2(prevCell, cell);
                continue;
            }

            // hitInfo gets the cell value in [0], the side code in [1], the cell coordinates in
            // [2] and [3], and in [4] whether the cell changed.
            hitInfo[2] = testPos[0] / 4096;
            hitInfo[3] = testPos[1] / 4096;
            hitInfo[0] = getCellAt(testPos);

            if (i == 0) {
                zeroVec3(outDelta);
                hitInfo[1] = 0;
            } else {
                // The y change is tested second, so it overrides the x side; with no cell change,
                // [1] keeps its earlier value.
                if (cellDelta[0] > 0) hitInfo[1] = 6;
                else if (cellDelta[0] < 0) hitInfo[1] = 2;

                if (cellDelta[1] > 0) hitInfo[1] = 0;
                else if (cellDelta[1] < 0) hitInfo[1] = 4;

                if (cellDelta[0] == 0 && cellDelta[1] == 0) hitInfo[4] = 0;
                else hitInfo[4] = 1;

                // Returns the displacement of the last free sample.
                outDelta[0] = dir[0] * (i - 1) / steps;
                outDelta[1] = dir[1] * (i - 1) / steps;
                outDelta[2] = dir[2] * (i - 1) / steps;
            }
            return true;
        }

        return false;
    }

    private static int[] createState(int spriteIdx) {
        // Layout: [0] ticks in the frame, [1] frame, [2] sprite index, always 44, [3] animation,
        // [4] flags, [5] palette; bit 1 is set so that the first advance starts from frame 0.
        int[] animState = new int[6];
        animState[2] = 44;
        animState[5] = 0;
        animState[4] |= 1;
        return animState;
    }

    // Advances the animation by one tick; returns true when the animation wraps around.
    private static boolean advanceState(int[] animState) {
        // A pending restart zeroes the tick and the frame before counting.
        if ((animState[4] & 1) != 0) {
            int anim = animState[3];
            animState[3] = anim;
            animState[1] = 0;
            animState[0] = 0;
            animState[4] &= ~1;
        }

        animState[0]++;
        if (animState[0] >= sprites[animState[2]].getFrameDuration(animState[3], animState[1])) {
            animState[0] = 0;
            animState[1]++;
            if (animState[1] >= sprites[animState[2]].getFrameCount(animState[3])) {
                animState[1] = 0;
                // Marks a restart so that the next call begins the animation again.
                animState[4] |= 1;
                return true;
            }
        }
        return false;
    }

    private static void drawState(int[] animState, Graphics g, int x, int y, int transform) {
        // A non-zero palette is applied only for this paint and then reset to 0.
        if (animState[5] != 0)
            sprites[animState[2]].setPalette(animState[5]);
        sprites[animState[2]].paintFrame(g, animState[3], animState[1], x, y, transform, 0, 0);
        if (animState[5] != 0)
            sprites[animState[2]].setPalette(0);
    }

    GameScreen() {}

    public final void startGame() {
        setFullScreenMode(true);


        // Clears the pause left by an earlier hideNotify before the loop starts.
        if (paused) paused = false;

        changeGameState(0);
        (new Thread(this)).start();
    }

    protected final void hideNotify() {
        // Repeated hides are ignored while paused.
        if (paused) return;
        // Stores the playing sound in resumeSound only if a sound is playing and its index is below
        // 10.
        if (isSoundPlaying() && playingSound < 10) resumeSound = playingSound;
        stopSound();

        // In mode 2 the mode value is copied into _shopScrollY and the game moves to state 5.
        if (gameMode == 2) {
            _shopScrollY = gameMode;
            changeGameState(5);
        }

        paused = true;
    }

    protected final void showNotify() {
        if (!paused) return;
        paused = false;
        // Sets actionPending and hudDirty and clears the key states, so keys held during the
        // interruption do not carry over.
        actionPending = true;
        hudDirty = true;
        clearKeyStates();
        System.gc();
    }


    private static Random random;
    private static byte[] byteBufferA;
    /**
     * Triples of mask, expected bits and result read by updateTileFlag; ruleCount is the number of
     * triples.
     */
    private static byte[] collisionRules;
    private static int ruleCount;
    private static byte[] cellFlags;
    static GloftBIAH gameHost;
    private static GameScreen instance;
    public static int frameTimeMs;
    private static long lastKeyTime;
    private static byte[][] levelData;
    private static InputStream dataStream;
    private static byte[] dataBuffer;
    /**
     * Used by sweepAlongBounds as the exclusive right limit of the world, with worldLimitY as the
     * bottom limit.
     */
    private static int worldLimitX;
    private static int worldLimitY;
    private static Image backBuffer;
}
