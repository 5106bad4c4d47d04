/*
 * Provides integer math on 8.8 fixed-point values (256 means 1.0) and the shared routines that
 * read and write GameState: resource loading, string tables, sprite loading by tier, typewriter
 * text, camera tracking and shake, score totals, and drawing of the results, menu and option
 * screens. Vectors are 2- or 3-element int arrays and rectangles are 4-element arrays. Many
 * helpers write into a caller-supplied output array instead of allocating a new one. Resource
 * reads must come after openResource and before closeResource, and in streaming mode blobs can
 * only be read in ascending index order. Drawing assumes a 176 by 220 screen.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Fixed-point math helpers (mostly 8.8 format, 256 = 1.0) together with the
 * resource, text, camera, score and screen drawing routines the rest of the
 * code calls.
 */
final class FixedMath {
/* ---------- Fixed-point vector helpers ---------- */
public static final int[] newVec2(int x, int y) { int[] r = new int[2]; setVec2(r, x, y); return r; }
public static final void setVec2(int[] v, int x, int y) { v[0] = x; v[1] = y; }
public static final int[] newVec3(int x, int y, int z) { return new int[] { x, y, z }; }
public static final void clear2(int[] v) { v[0] = v[1] = 0; }
public static final void clear3(int[] v) { v[0] = v[1] = v[2] = 0; }
public static final void copy2(int[] dst, int[] src) { dst[0] = src[0]; dst[1] = src[1]; }
public static final void copy3(int[] dst, int[] src) { dst[0] = src[0]; dst[1] = src[1]; dst[2] = src[2]; }
public static final void copy4(int[] dst, int[] src) { dst[0] = src[0]; dst[1] = src[1]; dst[2] = src[2]; dst[3] = src[3]; }
public static int[] copyOf2(int[] src) { int[] r = new int[2]; copy2(r, src); return r; }
public static int[] copyOf3(int[] src) { int[] r = new int[3]; copy3(r, src); return r; }
/**
 * Each output element is written after reading only the same index of the inputs, so out may be
 * the same array as a or b.
 */
public static final void add2(int[] a, int[] b, int[] out) { out[0] = a[0] + b[0]; out[1] = a[1] + b[1]; }
public static final int[] sum2(int[] a, int[] b) { int[] r = new int[2]; r[0] = a[0] + b[0]; r[1] = a[1] + b[1]; return r; }
public static final void add3(int[] a, int[] b, int[] out) { out[0] = a[0] + b[0]; out[1] = a[1] + b[1]; out[2] = a[2] + b[2]; }
public static final void subtract2(int[] a, int[] b, int[] out) { out[0] = a[0] - b[0]; out[1] = a[1] - b[1]; }
public static final int[] minus2(int[] a, int[] b) { int[] r = new int[2]; r[0] = a[0] - b[0]; r[1] = a[1] - b[1]; return r; }
public static final int[] minus3(int[] a, int[] b) { int[] r = new int[3]; r[0] = a[0] - b[0]; r[1] = a[1] - b[1]; r[2] = a[2] - b[2]; return r; }
public static final void negate2(int[] src, int[] dst) { dst[0] = -1 * src[0]; dst[1] = -1 * src[1]; }
/**
 * The factor is 8.8, so 128 halves the vector and 512 doubles it. The product is taken in long so
 * a large component times the factor cannot overflow before the shift.
 */
public static final void scale2(int factor, int[] src, int[] dst) {
	dst[0] = (int)(((long)factor * (long)src[0]) >> 8);
	dst[1] = (int)(((long)factor * (long)src[1]) >> 8);
}
public static final void scale2InPlace(int factor, int[] v) {
	v[0] = (int)(((long)factor * (long)v[0]) >> 8);
	v[1] = (int)(((long)factor * (long)v[1]) >> 8);
}
public static final void scale3(int factor, int[] src, int[] dst) {
	dst[0] = (int)(((long)factor * (long)src[0]) >> 8);
	dst[1] = (int)(((long)factor * (long)src[1]) >> 8);
	dst[2] = (int)(((long)factor * (long)src[2]) >> 8);
}
/**
 * Each product is shifted back to 8.8 on its own, so (256,0)·(256,0) gives 256. Both shifts round
 * down, so the sum can be one less than an exact product.
 */
public static final int dot2(int[] a, int[] b) {
	return (int)(((long)a[0] * (long)b[0]) >> 8) + (int)(((long)a[1] * (long)b[1]) >> 8);
}
/**
 * Returns the 2D cross product a.x*b.y - a.y*b.x in 8.8. It is zero for parallel vectors, and its
 * sign tells which side of a b lies on.
 */
public static int compareAngle(int[] a, int[] b) {
	return (int)(((long)a[0] * (long)b[1]) >> 8) - (int)(((long)a[1] * (long)b[0]) >> 8);
}
public static final int length2(int[] v) { return approxHypot(v[0], v[1]); }
/**
 * Components are taken as absolute values and scaled by 1024 to keep precision in the fractions.
 * The three swaps order them so that c is the largest and a the smallest.
 */
public static final int approxLength3(int[] v) {
	int a = Math.abs(v[0]) << 10; int b = Math.abs(v[1]) << 10; int c = Math.abs(v[2]) << 10;
	if (b < a) { int t = a; a = b; b = t; }
	if (c < b) { int t = b; b = c; c = t; }
	if (b < a) { int t = a; a = b; b = t; }
	// Approximates the length as largest + 11/32 of the middle + 1/4 of the smallest. For example
	// (256,0,0) gives 262144 >> 10 = 256.
	return (c + (11 * (b >> 5)) + (a >> 2)) >> 10;
}
/**
 * Each square is shifted back to 8.8 before the sum, and sqrt returns an 8.8 root. For (768,1024),
 * which is (3,4), the sum is 2304 + 4096 = 6400 (25.0), and sqrt gives 1280 (5.0).
 */
public static final int lengthExact2(int[] v) {
	return sqrt(((long)v[0] * (long)v[0] >> 8) + ((long)v[1] * (long)v[1] >> 8));
}
/**
 * Uses the approximate length from approxHypot, so the result is only roughly 256 long. For
 * (768,0) the length is 768 and the result is (256,0). dst may be src.
 */
public static final void normalize2(int[] src, int[] dst) {
	int len = length2(src);
	// Lengths under 4 give a zero vector, which also avoids dividing by zero.
	if (len < 4) { clear2(dst); return; }
	dst[0] = (int)(((long)src[0] << 8) / len);
	dst[1] = (int)(((long)src[1] << 8) / len);
}
public static final void normalize3(int[] v) {
	int len = approxLength3(v);
	if (len < 4) { clear3(v); return; }
	v[0] = (int)(((long)v[0] << 8) / len);
	v[1] = (int)(((long)v[1] << 8) / len);
	v[2] = (int)(((long)v[2] << 8) / len);
}
/**
 * Reduces any angle, negative ones included, to 0..359 degrees, then mirrors it into the first
 * quadrant with a sign. For example 200 gives -sinQuadrant(20), and -30 becomes 330, which gives
 * -sinQuadrant(30).
 */
public static int sin(int angle) {
	int a = angle % 360;
	if (a < 0) a += 360;
	if (a <= 90) return sinQuadrant(a);
	if (a <= 180) return sinQuadrant(180 - a);
	if (a <= 270) return -sinQuadrant(a - 180);
	return -sinQuadrant(360 - a);
}
/**
 * SIN_TABLE holds entries at 6-degree steps, indices 0..15 for 0..90 degrees. Other angles are
 * interpolated linearly, so 45 gives table[7] plus 3/6 of the gap to table[8]. Exactly 90 is
 * handled first so that idx + 1 stays at 15.
 */
private static int sinQuadrant(int angle) {
	if (angle == 90) return GameState.SIN_TABLE[15];
	int idx = angle / 6;
	int rem = angle % 6;
	int delta = GameState.SIN_TABLE[idx + 1] - GameState.SIN_TABLE[idx];
	return GameState.SIN_TABLE[idx] + (rem * delta) / 6;
}
/**
 * Returns sin shifted right by 8, so cos is on sin's scale divided by 256. setFromPolar and
 * canReach rely on this and shift only the sin value.
 */
public static int cos(int angle) { return sin(90 - angle) >> 8; }
/**
 * Interpolates ANGLE_TABLE at steps of 16, using entries 0..16. value is expected to be within
 * 0..256, where 256 returns entry 16 directly.
 */
public static int curveLookup(int value) {
	if (value == 256) return GameState.ANGLE_TABLE[16];
	int idx = value / 16;
	int rem = value % 16;
	int delta = GameState.ANGLE_TABLE[idx + 1] - GameState.ANGLE_TABLE[idx];
	return GameState.ANGLE_TABLE[idx] + (rem * delta) / 16;
}
/**
 * Newton iteration on value << 8, so an 8.8 input gives an 8.8 root. For 1024 (4.0) the first
 * guess is 512, next is 262144/512 = 512, and 512 (2.0) is returned. Negative inputs and inputs up
 * to 1 return 0.
 */
public static int sqrt(long value) {
	if (value < 0L) return 0;
	if (value <= 1L) return 0;
	long guess = value / 2L;
	while (true) {
		long next = (value << 8) / guess;
		// Stops when half the gap between successive estimates is at most 1, so the result can be
		// off by a unit or two.
		if (Math.abs((guess - next) / 2L) <= 1L) return (int)guess;
		guess = (guess + next) / 2L;
	}
}
/**
 * Approximates the hypotenuse as max + min*(5/16) using shifts. For (300,400): 700 - 150 - 75 + 18
 * = 493, where the exact value is 500.
 */
public static int approxHypot(int a, int b) {
	int ax = Math.abs(a); int bx = Math.abs(b); int m = Math.min(ax, bx);
	return ax + bx - (m >> 1) - (m >> 2) + (m >> 4);
}
// Rectangle stored as {left, top, right, bottom}.
public static boolean rectsOverlap(int[] a, int[] b) {
	// The comparisons are inclusive, so rectangles that only share an edge count as overlapping.
	return a[2] >= b[0] && b[2] >= a[0] && a[3] >= b[1] && b[3] >= a[1];
}
public static void offsetRect(int[] rect, int[] offset) {
	rect[0] += offset[0];
	rect[1] += offset[1];
	rect[2] += offset[0];
	rect[3] += offset[1];
}
public static void addOffsetRect(int[] rect, int[] out, int[] offset) {
	out[0] = rect[0] + offset[0];
	out[1] = rect[1] + offset[1];
	out[2] = rect[2] + offset[0];
	out[3] = rect[3] + offset[1];
}
/**
 * Normalizes both the direction and the offset from pos to normal. It moves the direction toward
 * that offset by friction/256, normalizes again and scales by bounce. friction 0 keeps dir's
 * heading and 256 takes the offset's heading. The result is a new array.
 */
public static int[] reflect(int[] pos, int[] dir, int[] normal, int bounce, int friction) {
	int[] d = minus2(normal, pos);
	int[] n = copyOf2(dir);
	normalize2(d, d);
	normalize2(n, n);
	int[] proj = minus2(d, n);
	scale2InPlace(friction, proj);
	add2(n, proj, proj);
	normalize2(proj, proj);
	scale2InPlace(bounce, proj);
	return proj;
}
/**
 * cos is already on sin's scale shifted by 8, so only the sin value is shifted here to match
 * before multiplying by radius.
 */
static final void setFromPolar(int radius, int angle, int[] out) {
	out[0] = (int)(((long)radius * (long)cos(angle)) >> 8);
	out[1] = (int)(((long)radius * (long)(sin(angle) >> 8)) >> 8);
}
/**
 * Returns false beyond maxDist. Otherwise it compares the dot product of the normalized offset and
 * dir against cos(maxAngle). That test measures the angle only when dir has length 256.
 */
public static boolean canReach(int[] from, int[] to, int[] dir, int maxDist, int maxAngle) {
	int[] delta = minus2(to, from);
	int dist = lengthExact2(delta);
	if (dist > maxDist) return false;
	// A target at the same point is reachable from any facing, and returning here also avoids
	// dividing by zero below.
	if (dist == 0) return true;
	delta[0] = (int)(((long)delta[0] << 8) / dist);
	delta[1] = (int)(((long)delta[1] << 8) / dist);
	return dot2(delta, dir) >= cos(maxAngle);
}
/**
 * num/den is turned into an 8.8 fraction t. From (0,0) to (100,200) with 1/4, t is 64 and the
 * result is (25,50). den must not be zero.
 */
public static int[] lerp2(int[] from, int[] to, int num, int den) {
	int[] delta = minus2(to, from);
	int t = (num << 8) / den;
	int[] out = new int[2];
	out[0] = from[0] + ((delta[0] * t) >> 8);
	out[1] = from[1] + ((delta[1] * t) >> 8);
	return out;
}
/**
 * The comparison is strict and uses approxHypot, so the effective radius is only approximate.
 */
public static boolean isWithin(int[] pos, int[] target, int radius) {
	return approxHypot(pos[0] - target[0], pos[1] - target[1]) < radius;
}
/**
 * Maps direction codes to degrees: 0 gives 270, 2 gives 0, 4 gives 90 and 6 gives 180. This
 * matches countClearSteps, where 0 decreases y and 2 increases x.
 */
public static final int dirToAngle(int dir) { return (dir * 45 + 270) % 360; }
/**
 * Measures the vector relative to GameState.scratchVec2, normalizes it, and scores it against each
 * of the 16 ANGLE_VECTORS.
 */
public static final int vecToDir16(int[] vec) {
	int[] rel = minus2(vec, GameState.scratchVec2);
	normalize2(rel, rel);
	int[] dots = new int[16];
	for (int i = 0; i < 16; i++) dots[i] = rel[0] * GameState.ANGLE_VECTORS[i][0] + rel[1] * GameState.ANGLE_VECTORS[i][1];
	int best = Integer.MIN_VALUE; int bestIdx = -1;
	// The comparison is strict, so on a tie the lowest index wins. A zero-length offset scores 0
	// everywhere and gives index 0, which returns 4.
	for (int i = 0; i < 16; i++) if (dots[i] > best) { best = dots[i]; bestIdx = i; }
	// Rotates the table index by four steps into this method's direction numbering.
	return (bestIdx + 4) % 16;
}
/**
 * Works like vecToDir16 but only on the even ANGLE_VECTORS entries and relative to origin. The
 * index is rotated by 2, so a zero offset returns 2.
 */
public static int vecToDir8(int[] vec, int[] origin) {
	int[] rel = minus2(vec, origin);
	normalize2(rel, rel);
	int[] dots = new int[8];
	for (int i = 0; i < 8; i++) dots[i] = rel[0] * GameState.ANGLE_VECTORS[i << 1][0] + rel[1] * GameState.ANGLE_VECTORS[i << 1][1];
	int best = Integer.MIN_VALUE; int bestIdx = -1;
	for (int i = 0; i < 8; i++) if (dots[i] > best) { best = dots[i]; bestIdx = i; }
	return (bestIdx + 2) % 8;
}
/**
 * Returns the first of directions 2, 4, 6 and 0 whose DIRECTIONS entry has a dot product above 181
 * with the normalized offset from scratchVec2. If none does, it returns 2, and a zero offset also
 * returns 2.
 */
public static final int sideOf(int[] v) {
	int[] rel = minus2(v, GameState.scratchVec2);
	normalize2(rel, rel);
	if (dot2(GameState.DIRECTIONS[2], rel) <= 181) {
		if (dot2(GameState.DIRECTIONS[4], rel) > 181) return 4;
		if (dot2(GameState.DIRECTIONS[6], rel) > 181) return 6;
		if (dot2(GameState.DIRECTIONS[0], rel) > 181) return 0;
	}
	return 2;
}
public static int signedStep(int from, int to) {
	// Difference to - from, negated when more than 4 apart, 0 when exactly 4 apart.
	int d = to - from;
	int a = Math.abs(d);
	int sign = 0;
	if (a - 4 > 0) sign = -1; else if (a - 4 < 0) sign = 1; else sign = 0;
	// From 1 to 7, d is 6 and a is 6, so -6 is returned. From 2 to 5 it returns 3, and from 0 to 4
	// it returns 0.
	return d * sign;
}
// Counts consecutive cells from (x,y) in `dir` (0, 2, 4 or 6), at most
// `maxSteps` further and clipped to the map, for which isTileBlocked(.., 8)
// holds. Returns -1 for any other direction.
private static int countClearSteps(int x, int y, int dir, int maxSteps) {
	// The count starts with the cell at (x,y) itself. With maxSteps 0 only that cell is tested, so
	// the result is 0 or 1.
	int origin = 0;
	int stop = 0;
	int step = 0;
	// stop is clamped to the map edge, so a scan near a border checks fewer cells instead of
	// leaving the map.
	switch (dir) {
		case 0: origin = y; step = -1; stop = y - maxSteps; if (stop < 0) stop = 0; break;
		case 2: origin = x; step = 1; stop = x + maxSteps; if (stop >= GameState.mapCols) stop = GameState.mapCols - 1; break;
		case 4: origin = y; step = 1; stop = y + maxSteps; if (stop >= GameState.mapRows) stop = GameState.mapRows - 1; break;
		case 6: origin = x; step = -1; stop = x - maxSteps; if (stop < 0) stop = 0; break;
	}
	int blocked = 0;
	if (dir == 0) {
		for (int i = origin; i >= stop; i += step) {
			if (!GameScreens.isTileBlocked(x, i, 8)) return blocked;
			blocked++;
		}
		return blocked;
	}
	if (dir == 4) {
		for (int i = origin; i <= stop; i += step) {
			if (!GameScreens.isTileBlocked(x, i, 8)) return blocked;
			blocked++;
		}
		return blocked;
	}
	if (dir == 6) {
		for (int i = origin; i >= stop; i += step) {
			if (!GameScreens.isTileBlocked(i, y, 8)) return blocked;
			blocked++;
		}
		return blocked;
	}
	if (dir == 2) {
		for (int i = origin; i <= stop; i += step) {
			if (!GameScreens.isTileBlocked(i, y, 8)) return blocked;
			blocked++;
		}
		return blocked;
	}
	return -1;
}
/**
 * Returns -1 for a cell off the map, for a dir other than 0 or 1, and when both sides give the
 * same count.
 */
public static int pickTurnDirection(int x, int y, int dir, int maxSteps) {
	if (GameScreens.isTileOutOfMap(x, y)) return -1;
	int a = 0; int b = 0;
	// For dir 1 it compares the runs upward (0) and downward (4) and returns the side with the
	// shorter run. With up 3 and down 1 it returns 4.
	if (dir == 1) {
		a = countClearSteps(x, y, 0, maxSteps);
		b = countClearSteps(x, y, 4, maxSteps);
		if (a == -1 && b != -1) return 4;
		if (b == -1 && a != -1) return 0;
		if (a == -1 && b == -1) return -1;
		if (a > b) return 4;
		if (a < b) return 0;
		return -1;
	}
	// For dir 0 it compares left (6) and right (2) in the same way, so a longer left run returns
	// 2.
	if (dir == 0) {
		a = countClearSteps(x, y, 6, maxSteps);
		b = countClearSteps(x, y, 2, maxSteps);
		if (a == -1 && b != -1) return 2;
		if (b == -1 && a != -1) return 6;
		if (a == -1 && b == -1) return -1;
		if (a > b) return 2;
		if (a < b) return 6;
		return -1;
	}
	return -1;
}
/**
 * Each of the entryCount rules is three tileBytes entries: mask, expected value and result.
 * rawData is reset to 0 first, so with no match the cell ends at 0, and when several rules match
 * the last one wins.
 */
public static void updateTileFlags(int x, int y) {
	int idx = x + y * GameState.mapCols;
	GameState.rawData[idx] = 0;
	for (int i = 0; i < GameState.entryCount; i++) {
		if ((GameState.levelData[idx] & GameState.tileBytes[i * 3]) == GameState.tileBytes[i * 3 + 1]) {
			GameState.rawData[idx] = GameState.tileBytes[i * 3 + 2];
		}
	}
}
/**
 * Steps along dir from origin and stops at the first sample that is off the map or below the
 * cell's rawData height times 256. On a hit, hit gets the tile index, entry face, cell x, cell y
 * and whether the cell changed since the previous sample. normal gets the offset of the last clear
 * sample from origin. Returns false if every sample is clear.
 */
public static boolean castRay(int[] origin, int[] dir, int[] hit, int[] normal) {
	int[] q = new int[3];
	int[] step = new int[2];
	int[] cell = new int[2];
	int[] diff = new int[2];
	int len = approxLength3(dir);
	// The two long shifts cancel, so this is len >> 8. With the increment below there is one
	// sample per 256 units of approximate length. A length of 1000 gives 4 steps and samples at 0,
	// 1/4, 1/2, 3/4 and the full vector.
	int steps = (int)(((long)len << 8) >> 8) >> 8;
	steps++;
	for (int i = 0; i <= steps; i++) {
		q[0] = dir[0] * i / steps;
		q[1] = dir[1] * i / steps;
		q[2] = dir[2] * i / steps;
		add3(origin, q, q);
		// A cell is 4096 units wide on each axis.
		cell[0] = q[0] / 4096;
		cell[1] = q[1] / 4096;
		// step holds the previous sample's cell and starts at (0,0), so at i == 0 diff is just the
		// current cell.
		subtract2(cell, step, diff);
		boolean visible = true;
		if (GameScreens.isOutOfMap(q)) visible = false;
		else visible = (q[2] >= ((GameState.rawData[q[1] / 4096 * GameState.mapCols + q[0] / 4096] & 0xFF) << 8));
		if (!visible) {
			hit[2] = q[0] / 4096;
			hit[3] = q[1] / 4096;
			hit[0] = GameScreens.getTileIndex(q);
			// A hit on the first sample means origin itself is blocked. normal is cleared and the
			// face set to 0, and hit[4] is left unchanged.
			if (i == 0) { clear3(normal); hit[1] = 0; }
			else {
				// Entering a cell with larger x gives face 6 and smaller x gives 2. The y test
				// runs second, so on a diagonal move face 0 or 4 wins. When the cell did not
				// change, hit[1] keeps whatever the caller had.
				if (diff[0] > 0) hit[1] = 6; else if (diff[0] < 0) hit[1] = 2;
				if (diff[1] > 0) hit[1] = 0; else if (diff[1] < 0) hit[1] = 4;
				hit[4] = (diff[0] == 0 && diff[1] == 0) ? 0 : 1;
				// Uses the offset of sample i-1, not origin plus that offset, so normal is
				// relative to origin.
				normal[0] = dir[0] * (i - 1) / steps;
				normal[1] = dir[1] * (i - 1) / steps;
				normal[2] = dir[2] * (i - 1) / steps;
			}
			return true;
		}
		// Records this sample's cell so the next hit can tell which face was crossed.
		copy2(step, cell);
	}
	return false;
}
/**
 * Per-unit animation state, a 6-int array:
 *   [0] tick count within the current frame
 *   [1] current frame of the animation
 *   [2] sprite index (GameState.sprites)
 *   [3] animation index
 *   [4] flags — bit 0 set ⇒ restart on the next tick (also set when the animation ends)
 *   [5] palette — 0 = default, else passed to setPalette
 */
public static int[] newAnimState(int spriteIndex) {
	// Index 4 of the state array holds the flags and index 5 the palette. The restart flag is set
	// so that the first advanceAnim call resets the tick and frame to zero.
	int[] anim = new int[6];
	anim[2] = 44;
	anim[5] = 0;
	anim[4] = GameState.setFlag(anim[4], 1);
	return anim;
}
/** Advance animation by one tick. Returns true when the animation completes. */
public static boolean advanceAnim(int[] anim) {
	// A pending restart, whether from creation or from the last cycle ending, zeroes the tick and
	// frame before this tick is counted.
	if ((anim[4] & 1) != 0) {
		anim[1] = 0; anim[0] = 0;
		anim[4] = GameState.clearFlag(anim[4], 1);
	}
	anim[0]++;
	// A frame lasts getAFrameTime ticks. When the last frame expires, the frame wraps to 0, the
	// restart flag is set, and true is returned once for that cycle.
	if (anim[0] >= GameState.sprites[anim[2]].getAFrameTime(anim[3], anim[1])) {
		anim[0] = 0;
		anim[1]++;
		if (anim[1] >= GameState.sprites[anim[2]].getAFrameCount(anim[3])) {
			anim[1] = 0;
			anim[4] = GameState.setFlag(anim[4], 1);
			return true;
		}
	}
	return false;
}
/** Draw the current animation frame, applying its palette if one is set. */
public static void drawAnim(int[] anim, Graphics g, int x, int y, int anchor) {
	// Sprites are shared across users, so a palette is set only for this draw.
	if (anim[5] != 0) GameState.sprites[anim[2]].setPalette(anim[5]);
	GameState.sprites[anim[2]].drawAFrame(g, anim[3], anim[1], x, y, anchor, 0, 0);
	// The palette is reset to 0 so later draws of the same sprite use the default.
	if (anim[5] != 0) GameState.sprites[anim[2]].setPalette(0);
}
public static void clearScreen() {
	GameState.graphics.setClip(0, 0, 176, 220);
	GameState.graphics.setColor(0);
	GameState.graphics.fillRect(0, 0, 176, 220);
}
/** Open a packed resource file. */
static void openResource(String path, boolean preload) {
	// Any file already open is closed first, so only one resource file is open at a time. The path
	// is kept in loadedText, which loadSprite compares against.
	closeResource();
	GameState.loadedText = path;
	try {
		GameState.resourceStream = GameState.openResource(path);
		// The header is a 2-byte little-endian count followed by that many 4-byte little-endian
		// offsets. Blob i spans offsets[i] to offsets[i+1], so a file with count N holds N-1
		// blobs.
		GameState.auxValue = GameState.resourceStream.read() & 0xFF;
		GameState.auxValue += (GameState.resourceStream.read() & 0xFF) << 8;
		GameState.auxArray = new int[GameState.auxValue];
		for (int i = 0; i < GameState.auxValue; i++) {
			GameState.auxArray[i] = GameState.resourceStream.read() & 0xFF;
			GameState.auxArray[i] += (GameState.resourceStream.read() & 0xFF) << 8;
			GameState.auxArray[i] += (GameState.resourceStream.read() & 0xFF) << 16;
			GameState.auxArray[i] += (GameState.resourceStream.read() & 0xFF) << 24;
		}
		// In preload mode every non-empty blob is read in order and the stream is closed. This
		// assumes blob 0 starts right after the offset table and that the blobs are contiguous.
		if (preload) {
			GameState.resourceData = new byte[GameState.auxValue][];
			for (int i = 0; i < GameState.auxValue - 1; i++) {
				int size = GameState.auxArray[i + 1] - GameState.auxArray[i];
				if (size > 0) {
					GameState.resourceData[i] = new byte[size];
					new DataInputStream(GameState.resourceStream).readFully(GameState.resourceData[i]);
				}
			}
			GameState.resourceStream.close();
			GameState.resourceStream = null;
			return;
		}
		// In streaming mode the stream stays open and auxCount counts the blobs already consumed.
		// It starts at 0, just past the header.
		GameState.auxCount = 0;
	} catch (Exception e) {
		new StringBuffer().append("CGame1.Lib_Open(").append(path).append(")").toString();
	}
}
/**
 * loadedTier is left unchanged; loadSprite reopens its tier file once another file or none is
 * open.
 */
static void closeResource() {
	// Closing errors are ignored, so the state below is always reset even when close throws.
	if (GameState.resourceStream != null) {
		try { GameState.resourceStream.close(); GameState.resourceStream = null; } catch (Exception e) {}
	}
	GameState.loadedText = null;
	GameState.auxArray = null;
	GameState.resourceData = null;
	GameState.auxValue = 0;
	GameState.collectGarbage();
}
/** Read one resource blob from the open resource file. */
static byte[] readResource(int index, boolean copy) {
	// Returns null for an index outside 0..count-2 and for an empty blob.
	byte[] out = null;
	if (index < 0 || index >= GameState.auxValue - 1) return null;
	int size = GameState.auxArray[index + 1] - GameState.auxArray[index];
	if (size == 0) return null;
	if (GameState.resourceData == null) {
		try {
			// The stream only moves forward. After blob 3 is read auxCount is 4, so asking for
			// blob 2 returns null.
			if (index < GameState.auxCount) return null;
			// Skips the bytes between the end of the last blob read and the start of this one.
			// Reading blob 6 after blob 3 skips offsets[6] - offsets[4].
			int skip = GameState.auxArray[index] - GameState.auxArray[GameState.auxCount];
			if (skip > 0) GameState.resourceStream.skip(skip);
			out = new byte[size];
			new DataInputStream(GameState.resourceStream).readFully(out);
			// An exception is caught and reported by returning null. auxCount is then left
			// unchanged.
			GameState.auxCount = index + 1;
		} catch (Exception e) {
			new StringBuffer().append("Lib[").append(GameState.loadedText).append("]->GetData(")
				.append(index).append(", ").append(copy).append(")").toString();
		}
		GameState.collectGarbage();
		return out;
	}
	// In preload mode the stored array itself is returned, so callers share it with resourceData.
	return GameState.resourceData[index];
}
/**
 * Reads a little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234. The cast to short
 * sign-extends, so 0xFF, 0xFF gives -1.
 */
static short readShort(byte[] data, int offset) {
	return (short)((data[offset++] & 0xFF) | ((data[offset] & 0xFF) << 8));
}
/**
 * Reads a little-endian 32-bit value from four bytes starting at offset.
 */
static int readInt(byte[] data, int offset) {
	return (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) | ((data[offset] & 0xFF) << 24);
}
static int abs(int v) { return v > 0 ? v : -v; }
/** Start scrolling text. */
static void startText(String text) {
	// In text mode loadedLevel is the number of revealed characters and loadedStage is a pause
	// countdown in frames. readyA false selects the short dialogue layout in drawText.
	GameState.loadedLevel = 0;
	GameState.loadedStage = 0;
	GameState.pageIndex = 0;
	GameState.spareCounter = 0;
	GameState.readyA = false;
	GameState.textTableKey = GameState.textFont.wrapText(text, 140);
}
/** Advance or dismiss text on input. Returns true if input was consumed. */
static boolean advanceText() {
	// No text showing means the input is not consumed.
	if (GameState.textTableKey == null) return false;
	if (GameState.loadedLevel < GameState.textTableKey.length()) {
		// While text is still revealing, the key reveals all of it at once. A second press is
		// needed to dismiss it.
		if (GameState.isKeyHeld(-1)) {
			GameState.loadedLevel = GameState.textTableKey.length();
			GameState.clearKeys();
			return true;
		}
		return false;
	}
	if (GameState.isKeyHeld(-1)) {
		GameState.textTableKey = null;
		// Dismissing plain dialogue also clears player flag 4. The readyA layout leaves that flag
		// alone.
		if (!GameState.readyA) Actor.player.removeFlag(4);
		GameState.clearKeys();
		return true;
	}
	return false;
}
static void drawText() {
	// Called once per frame. Each call reveals characters, counts down a pause, or blinks the
	// continue prompt. readyB is recomputed every frame.
	GameState.readyB = false;
	GameState.graphics.setColor(0);
	GameState.graphics.fillRect(0, 0, 176, 38);
	String caret = "";
	// During a pause the caret shows on every other frame.
	if (GameState.loadedStage > 0) {
		GameState.loadedStage--;
		if (GameState.loadedStage % 2 == 0) caret = Sprite.cursorString;
	} else if (GameState.loadedLevel < GameState.textTableKey.length()) {
		// Usually two characters are revealed per frame: one here and one more in the final else
		// below.
		caret = Sprite.cursorString;
		char ch = GameState.textTableKey.charAt(GameState.loadedLevel);
		GameState.loadedLevel++;
		// Reaching the end starts a 20-frame pause, though a final '.' or '!' replaces it with 8.
		if (GameState.loadedLevel >= GameState.textTableKey.length()) GameState.loadedStage = 20;
		// '?' and ':' start an 8-frame pause but, unlike '!', '.' and ',', still take the extra
		// character of the second chain.
		if (ch == '?') GameState.loadedStage = 8;
		else if (ch == ':') GameState.loadedStage = 8;
		if (ch == '!') GameState.loadedStage = 8;
		else if (ch == '.') GameState.loadedStage = 8;
		else if (ch == ',') GameState.loadedStage = 4;
		else if (GameState.loadedLevel < GameState.textTableKey.length()) GameState.loadedLevel++;
	} else if (!GameState.readyA) {
		GameState.readyB = true;
		// frameCounter % 10 < 5 blinks the prompt: five frames on and five frames off. Anchor 33
		// is HCENTER|BOTTOM, centring the prompt horizontally at the bottom edge.
		if (GameState.frameCounter % 10 < 5) {
			caret = Sprite.cursorString;
			GameState.textFont.setPalette(0);
			GameState.textFont.drawTextBlock(GameState.graphics, GameState.textTable[100], 88, 38, 33);
		}
	}
	if (GameState.readyA && GameState.frameCounter % 10 < 5) {
		caret = Sprite.cursorString;
		GameState.textFont.setPalette(0);
		GameState.textFont.drawTextBlock(GameState.graphics, GameState.textTable[100], 88, 0xAA, 33);
	}
	// The visible text is the revealed prefix plus the caret, if any.
	String visible = new StringBuffer().append(GameState.textTableKey.substring(0, GameState.loadedLevel)).append(caret).toString();
	GameState.textFont.setPalette(0);
	try {
		// The last argument is the line count: readyA scrolls with pageIndex and spareCounter, and
		// the waiting state shows 1 line when the text has a newline and 2 otherwise.
		if (GameState.readyA) GameState.textFont.drawLines(GameState.graphics, visible, 0x12, 5 + GameState.pageIndex, 20, 3 + GameState.spareCounter);
		else if (GameState.readyB) {
			if (visible.indexOf(10) != -1) GameState.textFont.drawLines(GameState.graphics, visible, 0x12, 5, 20, 1);
			else GameState.textFont.drawLines(GameState.graphics, visible, 0x12, 5, 20, 2);
		} else GameState.textFont.drawLines(GameState.graphics, visible, 0x12, 5, 20, 3);
	} catch (Exception e) {}
}
/** Load a page of strings from the "/comm" resource file. */
static void loadPage(int index) {
	// textSize is reset here because parseStrings only adds to it.
	GameState.textSize = 0;
	GameState.textLengths = null;
	GameState.textIndex = null;
	openResource("/comm", false);
	GameState.textIndex = readResource(index, true);
	// A missing or empty page leaves textIndex null and closes the file.
	if (GameState.textIndex == null) { closeResource(); return; }
	parseStrings(null);
	closeResource();
}
/**
 * The data is a run of entries, each a 2-byte little-endian length followed by that many bytes.
 * textSize must be 0 on entry because the first pass adds to it.
 */
private static void parseStrings(byte[] data) {
	if (data != null) GameState.textIndex = data;
	int pos = 0;
	while (pos < GameState.textIndex.length) {
		pos += readShort(GameState.textIndex, pos);
		pos += 2;
		GameState.textSize++;
	}
	if (GameState.textLengths != null) GameState.textLengths = null;
	// Two extra slots hold the end markers. textLengths[k] is the offset of entry k's bytes, just
	// past its prefix.
	GameState.textLengths = new short[GameState.textSize + 2];
	int idx = 0;
	// Example: bytes {3,0,a,b,c,1,0,d} give textSize 2 and textLengths {2, 7, 10, 8}. Entry 0 is
	// then "abc" and entry 1 is "d".
	for (short cur = 0; cur < GameState.textIndex.length; idx++) {
		GameState.textLengths[idx] = (short)(cur + 2);
		cur = (short)((short)(cur + readShort(GameState.textIndex, cur)) + 2);
	}
	// This marker is the data length plus 2, which makes the last entry's length come out right in
	// stringAt once its own -2 is applied.
	GameState.textLengths[idx] = (short)(GameState.textIndex.length + 2);
	GameState.textLengths[GameState.textSize + 1] = (short)GameState.textIndex.length;
}
private static String stringAt(int index) {
	if (GameState.textIndex == null) return "";
	if (index < 0 || index >= GameState.textLengths.length) return "";
	// The offsets are read as unsigned, so they cover 0..65535.
	int start = GameState.textLengths[index] & 0xFFFF;
	int length = (GameState.textLengths[index + 1] & 0xFFFF) - start;
	length -= 2;  // skip the 2-byte length prefix of the next entry
	if (length == 0) return "";
	try { return new String(GameState.textIndex, start, length, "UTF-8"); } catch (Exception e) { return ""; }
}
/** Return the strings with indices 0..last of the current page as an array. */
static String[] loadStrings(int first, int last) {
	// Entries past the page's real count come back as empty strings.
	String[] arr = new String[last + 1];
	for (int i = 0; i <= last; i++) arr[i] = stringAt(i);
	return arr;
}
static void clearStrings() { GameState.textSize = 0; GameState.textIndex = null; GameState.textLengths = null; }
static void ensureLoaded(int index) {
	// Items that GameState does not report as available are never loaded.
	if (!GameState.isItemAvailable(index)) return;
	loadSprite(index);
}
/**
 * The tier is the highest one whose tierStart is at or below index. Its file is reopened only when
 * the tier changes or another file (or none) is open, and the blob index is relative to that
 * tier's start. The five listed indices get their data but skip setBounds and load.
 */
static void loadSprite(int index) {
	// The array of 55 sprites is created on first use. A slot that is already filled is not loaded
	// again.
	if (GameState.sprites == null) GameState.sprites = new Sprite[55];
	if (GameState.sprites[index] == null) {
		GameState.sprites[index] = new Sprite(index);
		int tier = GameState.stageMasks.length - 1;
		while (tier > 0 && index < GameState.stageMasks[tier]) tier--;
		// currentMapId doubles as the open tier. Callers set it to -1 to force the file to reopen.
		// Because reads are forward-only, sprites within one open tier should be loaded in
		// ascending index order.
		if (GameState.currentMapId != tier || !GameState.spritePaths[tier].equals(GameState.loadedText)) {
			GameState.currentMapId = tier;
			openResource(GameState.spritePaths[tier], false);
		}
		// If stageMasks were {0, 20, 40}, index 42 would read blob 2 of tier 2's file.
		GameState.sprites[index].load(readResource(index - GameState.stageMasks[GameState.currentMapId], true));
		if (index == 29 || index == 2 || index == 11 || index == 4 || index == 34) return;
		GameState.sprites[index].buildImages(0, 0, -1, -1);
		GameState.sprites[index].release();
	}
}
/** Draw soft-key label at the bottom of the screen. */
public static void drawSoftKeys(int leftIdx, int rightIdx) {
	// Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, so the two labels sit in the bottom
	// corners. -1 skips a side.
	GameState.graphics.setClip(0, 0, 176, 220);
	if (leftIdx != -1) {
		GameState.textFont.setPalette(0);
		GameState.textFont.drawString(GameState.graphics, GameState.textTable[leftIdx], 1, 220, 36);
	}
	if (rightIdx != -1) {
		GameState.textFont.setPalette(0);
		GameState.textFont.drawString(GameState.graphics, GameState.textTable[rightIdx], 174, 220, 40);
	}
}
/** Set the camera position (immediately, without scrolling). */
public static void setPosition(int x, int y) {
	// A negative coordinate makes syncToPlayer compute the position. That calls setPosition again
	// with non-negative values, so the reset and clampCamera steps below then run twice.
	if (x >= 0 && y >= 0) { GameState.cameraPos[0] = x; GameState.cameraPos[1] = y; GameState.viewPos[0] = x; GameState.viewPos[1] = y; }
	else syncToPlayer();
	// Velocity and the previous position are cleared so no leftover motion carries over into the
	// jump.
	TaskScheduler.resetScrollState();
	clear2(GameState.cameraVelocity);
	clear2(GameState.prevCameraPos);
	clampCamera();
}
/** Snap the camera to the player's current position. */
static void syncToPlayer() {
	if (Actor.player == null) return;
	// Positions are 8.8, so >> 8 gives pixels. SPAWN_OFFSETS adds an x,y pair chosen by the
	// player's animPhase.
	GameState.viewPos[0] = PlayerActor.SPAWN_OFFSETS[Actor.player.animPhase << 1] + (Actor.player.position[0] >> 8);
	GameState.viewPos[1] = PlayerActor.SPAWN_OFFSETS[(Actor.player.animPhase << 1) + 1] + (Actor.player.position[1] >> 8);
	// Negative results are raised to 0 so that setPosition takes its direct branch and does not
	// call back here.
	if (GameState.viewPos[0] < 0) GameState.viewPos[0] = 0;
	if (GameState.viewPos[1] < 0) GameState.viewPos[1] = 0;
	setPosition(GameState.viewPos[0], GameState.viewPos[1]);
}
/** Set the camera tracking mode: 0 = auto-track player, 1 = fixed. */
public static void setCameraMode(int mode) {
	// Mode 0 aims viewPos at the player as syncToPlayer does, without moving the camera. Mode 1
	// keeps the current position.
	GameState.cameraMode = mode;
	if (mode == 0) {
		if (Actor.player != null) {
			GameState.viewPos[0] = PlayerActor.SPAWN_OFFSETS[Actor.player.animPhase << 1] + (Actor.player.position[0] >> 8);
			GameState.viewPos[1] = PlayerActor.SPAWN_OFFSETS[(Actor.player.animPhase << 1) + 1] + (Actor.player.position[1] >> 8);
		}
	} else if (GameState.cameraMode == 1) {
		// Stores the camera position in 8.8 as the starting point for smooth movement.
		GameState.camSmoothX = GameState.cameraPos[0] << 8;
		GameState.camSmoothY = GameState.cameraPos[1] << 8;
	}
}
/** Start a screen-shake with this many frames. */
public static void startEffect(int length) {
	// inputBlocked doubles as the shake-active flag, shakeX counts frames from 0 and shakeY holds
	// the length. comboCounter 0 selects the decaying vertical shake.
	if (length == -1) stopEffect();
	else { GameState.inputBlocked = true; GameState.shakeX = 0; GameState.shakeY = length; }
	GameState.comboCounter = 0;
}
/** Stop the screen shake immediately. */
public static void stopEffect() { GameState.shakeX = 0; GameState.shakeY = 0; GameState.inputBlocked = false; GameState.comboCounter = 0; }
/** Advance the shake by one frame. */
public static void stepEffect() {
	// Does nothing unless a shake was started.
	if (!GameState.inputBlocked) return;
	if (GameState.comboCounter == 0) {
		// The angle advances 90 degrees per frame, so the sine goes zero, peak, zero, trough every
		// four frames.
		int angle = 90 * GameState.shakeX;
		int amp = 0;
		int sinVal = sin(angle) >> 8;
		// The amplitude is 15 scaled by the remaining fraction (shakeY - shakeX)/shakeY, so it
		// falls linearly to 0 on the last frame. A random -3..3 jitter is added to y.
		int offset = 15 * (GameState.shakeY - GameState.shakeX) * sinVal >> 8;
		offset /= GameState.shakeY;
		GameState.cameraPos[0] = GameState.cameraPos[0] + GameState.randomRange(0, amp);
		GameState.cameraPos[1] = offset + GameState.cameraPos[1] + GameState.randomRange(-3, 3);
	} else if (GameState.comboCounter == 1) {
		// In mode 1 the camera is rebuilt from viewPos each frame instead of accumulating offsets.
		int angle = 90 + 180 * GameState.shakeX;
		int amp = 0;
		int sinVal = (sin(angle) >> 8) >> 8;
		GameState.cameraPos[0] = GameState.viewPos[0];
		GameState.cameraPos[1] = sinVal + GameState.viewPos[1];
	}
	GameState.shakeX++;
	// Runs shakeY + 1 frames in total, then stopEffect clears the active flag.
	if (GameState.shakeX > GameState.shakeY) stopEffect();
}
static void clampCamera() {
	// Each hudValues entry is a per-side countdown: while it is positive it is decremented and
	// that bound is left alone. At 0 the bound is reset to the map edge.
	if (GameState.hudValues[1] <= 0) { GameState.viewBounds[1] = 0; GameState.mapBounds[1] = GameState.viewBounds[1]; }
	else GameState.hudValues[1]--;
	if (GameState.hudValues[0] <= 0) { GameState.viewBounds[0] = 0; GameState.mapBounds[0] = GameState.viewBounds[0]; }
	else GameState.hudValues[0]--;
	// Tiles are 16 pixels, so the right limit is the map width minus the 176-pixel view minus 1.
	// With 20 columns that is 320 - 177 = 143. The bottom uses a 204-pixel view height.
	if (GameState.hudValues[2] <= 0) { GameState.viewBounds[2] = (GameState.mapCols << 4) - 176 - 1; GameState.mapBounds[2] = (GameState.mapCols << 4) - 1; }
	else GameState.hudValues[2]--;
	if (GameState.hudValues[3] <= 0) { GameState.viewBounds[3] = (GameState.mapRows << 4) - 204 - 1; GameState.mapBounds[3] = (GameState.mapRows << 4) - 1; }
	else GameState.hudValues[3]--;
}
private static int limitStep(int delta, int prev, int boost) {
	// boost is the player's offset from the camera edge as a percentage of the view. Beyond 90 in
	// the direction of travel the step is 9 pixels.
	int sign = (delta > 0 ? 1 : (delta == 0 ? 0 : -1));
	if (boost * sign > 90) {
		if (boost * sign < 9) return boost;
		return 9 * sign;
	}
	int mag = delta * sign;
	// Otherwise the step is half the remaining distance, capped at 9. A distance of 10 gives 5 and
	// -30 gives -9.
	return (mag >= 18 ? 9 : mag / 2) * sign;
}
public static void updateCamera(boolean fast) {
	// A viewShift value above 16 overrides the tracked target on that axis.
	if (GameState.viewShift[0] > 16) GameState.viewPos[0] = GameState.viewShift[0];
	if (GameState.viewShift[1] > 16) GameState.viewPos[1] = GameState.viewShift[1];
	// Without fast mode the camera jumps straight to the target.
	if (!fast) {
		copy2(GameState.cameraPos, GameState.viewPos);
		return;
	}
	int pctX = 0; int pctY = 0;
	if (Actor.player != null) {
		// Finds where the player sits within the 176 by 204 view, as a percentage from the
		// camera's left and top edges.
		pctX = (((Actor.player.position[0] >> 8) - GameState.cameraPos[0]) * 100) / 176;
		pctY = (((Actor.player.position[1] >> 8) - GameState.cameraPos[1]) * 100) / 204;
	}
	int diffX = GameState.viewPos[0] - GameState.cameraPos[0];
	int diffY = GameState.viewPos[1] - GameState.cameraPos[1];
	GameState.cameraVelocity[0] = limitStep(diffX, GameState.cameraVelocity[0], pctX);
	GameState.cameraVelocity[1] = limitStep(diffY, GameState.cameraVelocity[1], pctY);
	// Scales down the minor axis step so the camera moves along the line to the target. With diffX
	// 40, diffY 10 and velocity (9,5), t is 9*10/40 = 2, so vy becomes 2.
	if (abs(diffX) > abs(diffY)) {
		int t = (GameState.cameraVelocity[0] * diffY) / diffX;
		if (abs(t) < abs(GameState.cameraVelocity[1])) GameState.cameraVelocity[1] = t;
	} else if (diffY != 0) {
		int t = (GameState.cameraVelocity[1] * diffX) / diffY;
		if (abs(t) < abs(GameState.cameraVelocity[0])) GameState.cameraVelocity[0] = t;
	}
	// sum2 returns a new array, so GameState.cameraPos is replaced rather than updated in place.
	GameState.cameraPos = sum2(GameState.cameraPos, GameState.cameraVelocity);
}
/** Runs one step (0-5) of the loading sequence. */
public static void loadStage(int stage) {
	// Stages are meant to run in order 0 to 5. Stage 5 reads strings from the page that stage 4
	// leaves loaded, and stage 1 must have set textFont before any text drawing.
	switch (stage) {
		case 0: {
			// "/p" is preloaded. Blob 0 is the logo sprite and blob 1 a string table whose first
			// three entries become textTable.
			openResource("/p", true);
			GameState.logoSprite = new Sprite();
			GameState.logoSprite.load(readResource(0, true));
			parseStrings(readResource(1, true));
			GameState.textTable = loadStrings(0, 2);
			clearStrings();
			closeResource();
			// Page 2 of "/comm" is kept in textBytes and textOffsets. clearStrings only drops the
			// GameState references, so the kept arrays survive.
			loadPage(2);
			GameState.textBytes = GameState.textIndex;
			GameState.textOffsets = GameState.textLengths;
			clearStrings();
			GameState.subState = 0;
			GameState.storyMode = false;
			return;
		}
		case 1: {
			// Blob 0 of "/comm" is the character map used by the sprite fonts.
			openResource("/comm", false);
			Sprite.charMap = readResource(0, true);
			closeResource();
			// Setting -1 makes loadSprite reopen its tier file.
			GameState.currentMapId = -1;
			ensureLoaded(42);
			GameState.textFont = GameState.sprites[42];
			return;
		}
		case 2: {
			ensureLoaded(44);
			ensureLoaded(45);
			closeResource();
			GameState.collectGarbage();
			GameState.titleFont = GameState.sprites[45];
			GameState.collectGarbage();
			GameState.scratch = new int[5120];
			GameState.collectGarbage();
			return;
		}
		case 3: {
			GameState.collectGarbage();
			GameState.loadSounds();
			return;
		}
		case 4: {
			loadPage(1);
			try {
				// Promotion is available only if the application property passes isValidValue and
				// begins with the HTTP scheme. Any exception, including a missing property, leaves
				// it off.
				GameState.promoAvailable = GameState.isValidValue(((MIDlet)GameState.midlet).getAppProperty("URL-IGE").trim());
				if (GameState.promoAvailable) GameState.promoAvailable = ((MIDlet)GameState.midlet).getAppProperty("URL-IGE").trim().startsWith("http://");
			}
			catch (Exception e) { GameState.promoAvailable = false; }
			GameState.collectGarbage();
			// An 88 by 220 image is created here and released again in stage 5.
			GameState.backBuffer = Image.createImage(88, 220);
			GameState.collectGarbage();
			return;
		}
		case 5: {
			GameState.backBuffer = null;
			GameState.scratch = null;
			GameState.collectGarbage();
			// Reads strings 0..125 from page 1, which stage 4 loaded, into textTable.
			GameState.textTable = loadStrings(0, 125);
			clearStrings();
			return;
		}
	}
}
public static void resetStats() {
	// Slot 0 holds the start time until computeScore turns it into elapsed time.
	GameState.scoreTally[0] = GameState.totalFrameTime;
	GameState.scoreTally[1] = 0; GameState.scoreTally[2] = 0; GameState.scoreTally[3] = 0;
	snapshotStats();
}
/**
 * Copies all six tally slots, including the total and best-sum slots.
 */
public static void snapshotStats() { for (int i = 0; i <= 5; i++) GameState.tallySnapshot[i] = GameState.scoreTally[i]; }
public static void computeScore() {
	// rank is 2, 3 or 4 and is later divided by 2, giving multipliers of 1, 1.5 and 2.
	int rank = 2;
	if (GameState.selectedLevel == 2) rank = 3;
	else if (GameState.selectedLevel == 3) rank = 4;
	GameState.scoreTally[0] = GameState.totalFrameTime - GameState.scoreTally[0];
	// The threshold is the stage's first levelStats value minus 40 per full hundred of it, about
	// 60 percent. A value of 60000 gives 36000.
	int threshold = GameState.levelStats[GameState.stage * 3] - 40 * (GameState.levelStats[GameState.stage * 3] / 100);
	if (GameState.scoreTally[0] < threshold) GameState.scoreTally[0] = 2000;
	else {
		// Each full 1000 beyond the threshold costs one point. 46000 against 36000 gives 1990, and
		// the score cannot go below 0.
		GameState.scoreTally[0] = 2000 - (GameState.scoreTally[0] - threshold) / 1000;
		if (GameState.scoreTally[0] < 0) GameState.scoreTally[0] = 0;
	}
	GameState.scoreTally[1] *= GameState.barMax[GameState.selectedLevel];
	GameState.scoreTally[2] *= GameState.barMin[GameState.selectedLevel];
	GameState.scoreTally[3] *= 500;
	GameState.scoreTally[4] = 0;
	for (int i = 0; i < 4; i++) {
		GameState.scoreTally[i] = (GameState.scoreTally[i] * rank) / 2;
		// Each part is rounded down to a multiple of 10 after the rank multiplier: 1990 at rank 3
		// gives 2985, then 2980.
		GameState.scoreTally[i] = (GameState.scoreTally[i] / 10) * 10;
		GameState.scoreTally[4] += GameState.scoreTally[i];
	}
	if (GameState.scoreTally[4] < 0) GameState.scoreTally[4] = 0;
	// savedStats holds eight best totals per difficulty, at stage + selectedLevel*8, and only a
	// higher total replaces one.
	if (GameState.scoreTally[4] > GameState.savedStats[GameState.stage + (GameState.selectedLevel << 3)]) {
		GameState.savedStats[GameState.stage + (GameState.selectedLevel << 3)] = GameState.scoreTally[4];
	}
	GameState.scoreTally[5] = 0;
	// Slot 5 becomes the sum of the eight best totals for the selected difficulty.
	for (int i = 0; i < 8; i++) GameState.scoreTally[5] += GameState.savedStats[i + (GameState.selectedLevel << 3)];
	// Points at the value field of the second-to-last 6-int record. rankSlot + 6 is the value
	// field of the last record.
	int rankSlot = GameState.resultLayout.length - 12 + 5;
	// The two levelStats thresholds after the first pick one of three rank frame pairs, with the
	// highest pair for beating the upper threshold.
	if (GameState.scoreTally[4] > GameState.levelStats[1 + GameState.stage * 3]) {
		GameState.resultLayout[rankSlot] = 64; GameState.resultLayout[rankSlot + 6] = 50;
	} else if (GameState.scoreTally[4] > GameState.levelStats[2 + GameState.stage * 3]) {
		GameState.resultLayout[rankSlot] = 63; GameState.resultLayout[rankSlot + 6] = 49;
	} else {
		GameState.resultLayout[rankSlot] = 62; GameState.resultLayout[rankSlot + 6] = 48;
	}
}
/**
 * hud is a list of 6-int records {type, colour, x, y, anchor or sprite, value}. Type 3 draws
 * scores[value]. Type 6 draws sprite field 4 when value is 0, and type 2 draws frame value when it
 * is not negative. Types 1 and 4 draw strings[value] in palette 0 or 1, and type 5 draws a line to
 * (field 4, value). Only redraws when needsRedraw is set, which drawResultsScreen sets every frame.
 */
private static void drawScoreTally() {
	if (!GameState.redrawNeeded) return;
	clearScreen();
	for (int i = 0; i < GameState.resultLayout.length; i += 6) {
		// In this one case, records from index 72 on are replaced by text 25 centred at that
		// record's y, and the loop stops.
		if (GameState.selectedLevel == 1 && GameState.maxLevels < 3 && GameState.level == 7 && GameState.selectedLevel == GameState.maxLevels) {
			if (i >= 72) { GameState.textFont.setPalette(1); GameState.textFont.drawTextBlock(GameState.graphics, GameState.textTable[25], 88, GameState.resultLayout[i + 3], 17); break; }
		}
		switch (GameState.resultLayout[i]) {
			case 3:
				GameState.textFont.drawString(GameState.graphics, GameState.formatThousands(GameState.scoreTally[GameState.resultLayout[i + 5]]),
					GameState.resultLayout[i + 2], GameState.resultLayout[i + 3], GameState.resultLayout[i + 4]);
				break;
			case 6:
				if (GameState.resultLayout[i + 5] != 0) break;
				// A missing sprite is loaded with currentMapId reset to -1, so its tier file is
				// reopened. The file is then closed.
				if (GameState.sprites[GameState.resultLayout[i + 4]] == null) { GameState.currentMapId = -1; loadSprite(GameState.resultLayout[i + 4]); closeResource(); GameState.collectGarbage(); }
				TaskScheduler.drawSprite(GameState.resultLayout[i + 4], GameState.graphics, GameState.chapterIndex, GameState.resultLayout[i + 2], GameState.resultLayout[i + 3], 0);
				break;
			case 2:
				if (GameState.resultLayout[i + 5] >= 0) {
					if (GameState.sprites[GameState.resultLayout[i + 4]] == null) { GameState.currentMapId = -1; loadSprite(GameState.resultLayout[i + 4]); closeResource(); GameState.collectGarbage(); }
					GameState.sprites[GameState.resultLayout[i + 4]].drawFrame(GameState.graphics, GameState.resultLayout[i + 5], GameState.resultLayout[i + 2], GameState.resultLayout[i + 3], 0, 0, 0);
				}
				break;
			case 1:
				GameState.textFont.setPalette(0);
				GameState.textFont.drawString(GameState.graphics, GameState.textTable[GameState.resultLayout[i + 5]], GameState.resultLayout[i + 2], GameState.resultLayout[i + 3], GameState.resultLayout[i + 4]);
				break;
			case 4:
				GameState.textFont.setPalette(1);
				GameState.textFont.drawString(GameState.graphics, GameState.textTable[GameState.resultLayout[i + 5]], GameState.resultLayout[i + 2], GameState.resultLayout[i + 3], GameState.resultLayout[i + 4]);
				break;
			case 5:
				GameState.graphics.setColor(GameState.resultLayout[i + 1]);
				GameState.graphics.drawLine(GameState.resultLayout[i + 2], GameState.resultLayout[i + 3], GameState.resultLayout[i + 4], GameState.resultLayout[i + 5]);
				break;
		}
	}
	// On level 7 only the left soft key is drawn.
	if (GameState.level == 7) drawSoftKeys(9, -1);
	else drawSoftKeys(9, 7);
	// Clearing the flag means the tally is drawn once. It is drawn again only after a frame goes
	// through drawResultsScreen's game-view path.
	GameState.redrawNeeded = false;
}
static void drawGameOverMenu() {
	// The title comes from textTable[70 + levelCursor].
	clearScreen();
	GameState.textFont.setPalette(0);
	GameState.textFont.drawString(GameState.graphics, GameState.textTable[70 + GameState.levelCursor], 88, 15, 17);
	// The shift applies after the subtraction, so this is (176 - width)/2. Every item shares the x
	// that centres the first item.
	int x = 176 - GameState.textFont.measureWidth(GameState.textTable[GameState.iconIds[0]]) >> 1;
	for (int i = 0; i < 3; i++) {
		// Rows are at 169, 184 and 194, with an extra 5-pixel gap after the first.
		int y = 169 + i * 10;
		if (0 != i) y += 5;
		if (GameState.subState == i) GameState.textFont.drawString(GameState.graphics, "\u0080", 14, y, 20);
		GameState.textFont.drawString(GameState.graphics, GameState.textTable[GameState.iconIds[i]], x, y, 20);
	}
	TaskScheduler.drawFrame(GameState.sprites[46], GameState.graphics, 39, 88, 110, 0);
	// An out-of-range subScreen is reset to 0 before it indexes iconYs.
	if (GameState.subScreen < 0 || GameState.subScreen >= GameState.iconYs.length) GameState.subScreen = 0;
	GameState.sprites[0].drawFrame(GameState.graphics, GameState.iconYs[GameState.subScreen], 88, 0x75, 0, 0, 0);
	drawSoftKeys(1, -1);
}
/**
 * Advances to the next level (wrapping at 8), raises the cleared and unlocked level counts, and
 * moves the level cursor on, into the next group of chapterStarts when it reaches its start.
 */
public static void advanceLevel() {
	// clearedLevels is raised before the wrap, so reaching stage 8 records 8. stage then wraps to
	// 0..7, and unlockedLevels stays at least stage + 1. chapterIndex advances when levelCursor
	// reaches the next chapterStarts entry, and an entry of 8 or more sends it back to 0.
	GameState.stage++;
	// Example: from stage 7, stage becomes 8, clearedLevels becomes 8, stage wraps to 0, and
	// unlockedLevels stays at least 1.
	if (GameState.clearedLevels < GameState.stage) GameState.clearedLevels = GameState.stage;
	if (GameState.clearedLevels > 8) GameState.clearedLevels = 8;
	GameState.stage %= 8;
	if (GameState.unlockedLevels <= GameState.stage) GameState.unlockedLevels = GameState.stage + 1;
	GameState.levelCursor++;
	if (GameState.levelCursor >= GameState.chapterStarts[GameState.chapterIndex + 1]) {
		GameState.chapterIndex++;
		if (GameState.chapterStarts[GameState.chapterIndex] >= 8) {
			if (GameState.maxLevels < 3 && GameState.selectedLevel == 1) GameState.maxLevels = 3;
			GameState.chapterIndex = 0;
		}
	}
	if (GameState.levelCursor >= 8) GameState.levelCursor = 0;
	// level always follows the cursor after it wraps.
	GameState.level = GameState.levelCursor;
}
/**
 * Draws one frame: the fade-timer overlay screen, the result HUD, or the game
 * view with its top and bottom fade bars.
 */
public static void drawResultsScreen() {
	// While fadeTimer runs, actors in all 3 slot lists are drawn from index 99 down, and the
	// fade screen replaces the game view.
	if (GameState.retryCounter > 0) {
		// The actor lists are drawn from index 99 down, so lower-indexed actors end up on top.
		clearScreen();
		if (GameState.hasTasks) {
			for (int i = 0; i < 3; i++) {
				if (GameState.actorsPerSlot[i] != null) for (int j = 99; j >= 0; j--) {
					if (GameState.actorsPerSlot[i][j] != null) GameState.actorsPerSlot[i][j].drawWorld();
				}
			}
		}
		GameState.textFont.setPalette(1);
		GameState.textFont.drawString(GameState.graphics, GameState.textTable[121], 88, 10, 17);
		GameState.textFont.setPalette(0);
		// selectedLevel + 1 icons are drawn 20 pixels apart, starting at (176 -
		// 20*selectedLevel)/2.
		int x = (176 - 20 * GameState.selectedLevel) / 2;
		for (int i = 0; i <= GameState.selectedLevel; i++) { GameState.sprites[4].drawFrame(GameState.graphics, 63, x, 40, 0, 0, 0); x += 20; }
		String wrapped = GameState.textFont.wrapText(GameState.textTable[113], 176);
		GameState.textFont.drawTextBlock(GameState.graphics, wrapped, 88, GameState.bannerX, 17);
		GameState.textFont.setPalette(1);
		GameState.textFont.drawString(GameState.graphics, new StringBuffer().append("\"").append(GameState.textTable[120]).append("\"").toString(), 88, GameState.bannerY, 17);
		drawSoftKeys(9, -1);
		return;
	}
	// At a fadeOffset above 110 the two bars, each fadeOffset tall, cover the 220-pixel screen, so
	// the tally replaces the game view.
	if (GameState.subState > 16 && GameState.fadeOffset > 110) { drawScoreTally(); return; }
	if (GameState.backGraphics != null) GameScreens.updateFrame();
	// The black bars grow from the top and bottom edges, each fadeOffset pixels tall.
	if (GameState.fadeOffset > 0) {
		GameState.graphics.setClip(0, 0, 176, 220);
		GameState.graphics.setColor(0);
		GameState.graphics.fillRect(0, 0, 176, GameState.fadeOffset);
		GameState.graphics.fillRect(0, 220 - GameState.fadeOffset, 176, GameState.fadeOffset);
	}
	// Below subState 16 a four-frame animation cycles through subState % 4 at the screen centre.
	if (GameState.sprites[46] != null && GameState.subState < 16)
		GameState.sprites[46].drawAFrame(GameState.graphics, 12, GameState.subState % 4, 88, 110, 0, 0, 0);
	// Arms drawScoreTally for the next frame that takes the tally branch.
	GameState.redrawNeeded = true;
}
/** Draw the options list with cursor markers and the on/off toggle item. */
static void drawOptions() {
	// Centres rows 12 pixels apart around y 110. With 4 rows the first is at 110 - 24 + 2 = 88.
	int y = 110 - GameState.menuCounts.length * 12 / 2 + 2;
	GameState.graphics.setColor(0);
	GameState.graphics.fillRect(0, 0, 176, 220);
	for (int i = 0; i < GameState.menuCounts.length; i++) {
		if (GameState.subState == i) {
			GameState.textFont.setPalette(0);
			GameState.textFont.drawModuleImage(GameState.graphics, 96, 0x1E, y + i * 12 - 1, 20);
			GameState.textFont.drawModuleImage(GameState.graphics, 95, 0x92, y + i * 12 - 1, 20);
		} else GameState.textFont.setPalette(1);
		// The item whose text id is 32 is drawn as a label plus an on/off value from
		// soundEnabled[1].
		if (32 == GameState.menuCounts[i]) {
			String label = GameState.textTable[32];
			String toggle = GameState.soundEnabled[1] ? GameState.textTable[34] : GameState.textTable[35];
			int onW = GameState.textFont.measureWidth(toggle);
			int labW = GameState.textFont.measureWidth(label);
			// Label, a 6-pixel gap and value are centred as one group. startX is the right edge of
			// the label's slot, and the label is drawn 5 pixels left of it.
			int startX = (176 - labW - onW - 6) / 2 + labW;
			if (GameState.subState == i) {
				GameState.textFont.drawModuleImage(GameState.graphics, 0x5F, startX + 5 - 3, y + i * 12 - 1, 0);
				GameState.textFont.drawModuleImage(GameState.graphics, 0x60, startX + 5 + onW + 12 - 2, y + i * 12 - 1, 0);
			}
			GameState.textFont.drawString(GameState.graphics, label, startX - 5 - labW, y + i * 12, 20);
			GameState.textFont.drawString(GameState.graphics, toggle, startX + 5 + 6, y + i * 12, 20);
		} else GameState.textFont.drawString(GameState.graphics, GameState.textTable[GameState.menuCounts[i]], 88, y + i * 12, 17);
	}
	drawSoftKeys(10, -1);
}
/** Show a message by string id, placed at the player. */
public static final void showTextById(int stringId) {
	// Negative ids are ignored, so callers can pass -1 for no message.
	if (stringId < 0) return;
	showText(GameState.getString(stringId), true);
}
/**
 * Show a message. Text starting with '\n' becomes scrolling text; otherwise a
 * text box is placed at the player (autoArrow) or at the top centre.
 */
public static final void showText(String text, boolean autoArrow) {
	// text must not be empty, because its first character is read without a check.
	if (text.charAt(0) == '\n') { startText(text.substring(1)); return; }
	int x; int y;
	// The box is placed at the player's centre x and top bound, converted from 8.8 to pixels and
	// then to screen coordinates by subtracting the camera.
	if (autoArrow) {
		int px = (Actor.player.position[0] >> 8);
		int py = (Actor.player.bounds[1] >> 8);
		x = px - GameState.cameraPos[0]; y = py - GameState.cameraPos[1];
	} else { x = 88; y = 0; }
	setTextBox(text, x, y);
}
static void updateHint(String text) {
	// Only replaces the text of a box already on screen, and adds 1 to hintData[4].
	if (GameState.hintText != null) {
		GameState.hintText = text;
		GameState.hintData[4]++;
	}
}
static void setTextBox(String text, int x, int y) {
	// The text is wrapped with the width argument 156.
	GameState.hintText = GameState.textFont.wrapText(text, 156);
	GameState.hintData[0] = x; GameState.hintData[1] = y;
	GameState.hintData[2] = 3; GameState.hintData[3] = 16;
	// hintData[4] starts at 130 plus half the text length, so 40 characters give 150.
	GameState.hintData[4] = 100 + (30 + text.length() / 2);
}
/** Test whether a flag bit is set. */
public static boolean hasFlag(int bit) { return (GameState.cheatFlags & bit) != 0; }
}
