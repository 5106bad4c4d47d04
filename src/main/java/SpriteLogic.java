import javax.microedition.lcdui.Graphics;

/**
 * Static helpers for actor collision, movement, tile flags and drawing.
 */
final class SpriteLogic {

    // ----------------------------------------------------------------
    //  Swept collision between actors
    // ----------------------------------------------------------------

    /**
     * Find the nearest actor that the box of {@code self} runs into while
     * moving by its velocity.
     *
     * Eligible candidates are marked in a flag array, then each one is
     * tested with a moving-AABB vs AABB slab test (calcMinDepthTime).
     *
     * @param hitIdx        [out] hitIdx[0] = index of the nearest actor hit
     * @param vel           [out] set to the longest step that clears the hit actor
     * @param useMask       [in]  if true, only actors whose category matches categoryMask
     * @param categoryMask  [in]  category bit mask used when useMask is set
     * @param selfBoxType   [in]  box of self: 0=hit box, 1=attack box, 2=range box
     * @param targetBoxType [in]  box of targets: 0=hit box, 1=attack box, 2=range box
     * @param condition     [in]  passed to isValidTarget; 0 also filters by reach and team
     * @param self          [in]  the searching actor
     * @return true if a target was found and hitIdx was filled
     */
    public static boolean findNearestHit(int[] hitIdx, int[] vel,
            boolean useMask, int categoryMask, int selfBoxType,
            int targetBoxType, int condition, Actor self) {

        // The count is read once, so the flag array and both passes use the same bound.
        int actorCount = Actor.actorCount;

        // ---- Mark eligible candidates ----
        boolean[] eligible = new boolean[actorCount];
        int eligibleCount = 0;

        for (int i = 0; i < actorCount; i++) {
            if (Actor.actorsByIndex[i] == self) continue;
            if (Actor.actorsByIndex[i] == null) continue;

            // Skip already-deactivated targets
            if ((Actor.actorsByIndex[i].flags & 0x800000) != 0) continue;

            // Must be a valid target for self
            if (!Actor.actorsByIndex[i].checkCondition(self, condition)) continue;

            // Optional category mask filter
            if (useMask) {
                if ((Actor.actorsByIndex[i].collisionMask & categoryMask) == 0)
                    continue;
            }

            // When testing attack boxes, skip actors flagged 0x800000
            if (targetBoxType == 1 &&
                    (Actor.actorsByIndex[i].flags & 0x800000) != 0)
                continue;

            // condition == 0: skip actors whose reach is not above
            // self.position[2] + self.velocity[2]
            if (condition == 0) {
                int height = Actor.actorsByIndex[i].getHeight();
                if (self.position[2] + self.velocity[2] >= height)
                    continue;
                // category 4 only considers actors of its own team
                if (self.collisionMask == 4 && self.collisionMask != Actor.actorsByIndex[i].collisionMask)
                    continue;
            }

            eligible[i] = true;
            eligibleCount++;
        }

        // With no candidates, hitIdx and vel are left as they were.
        if (eligibleCount == 0) return false;

        // ---- For each eligible actor, get its box ----
        int[][] targetAABB = new int[eligibleCount][];
        int[]   targetActorIdx = new int[eligibleCount];
        int t = 0;
        // Boxes are collected in actor order; targetActorIdx maps a box slot back to its actor
        // index, and t ends equal to eligibleCount.
        for (int i = 0; i < actorCount; i++) {
            if (!eligible[i]) continue;
            if (targetBoxType == 1)
                targetAABB[t] = Actor.actorsByIndex[i].getBounds();
            else if (targetBoxType == 0)
                targetAABB[t] = Actor.actorsByIndex[i].getHitRect();
            else if (targetBoxType == 2)
                targetAABB[t] = Actor.actorsByIndex[i].getScreenRect();
            targetActorIdx[t] = i;
            t++;
        }

        // ---- Get self's own box ----
        int[] selfAABB = null;
        if (selfBoxType == 1) selfAABB = self.getBounds();
        else if (selfBoxType == 0) selfAABB = self.getHitRect();
        else if (selfBoxType == 2) selfAABB = self.getScreenRect();
        int[] selfVel = self.velocity;

        // ---- CalcMinDepthTime: swept AABB vs AABB (per-axis slab test) ----
        int[] overlapTime = calcMinDepthTime(selfVel, selfAABB, targetAABB, t);

        // ---- Find the actor with the minimum overlap time (first hit) ----
        int bestIdx = -1;
        // The strict < means that on a tie the actor with the lower index wins.
        int bestTime = Integer.MAX_VALUE;
        for (int i = 0; i < t; i++) {
            if (overlapTime[i] != -1 && overlapTime[i] < bestTime) {
                bestTime = overlapTime[i];
                bestIdx = i;
            }
        }

        // ---- If found, back off the movement until it clears the target ----
        if (bestIdx != -1) {
            // hitT is a 16.16 fraction of this frame's velocity. Example: vel 0x400 with hitT
            // 0x8000 (half the step) gives 0x200. An actor that already overlaps has hitT 0, so
            // the movement is 0.
            int hitT = overlapTime[bestIdx];
            int[] fullVel = new int[2];
            fullVel[0] = (int)((long)selfVel[0] * hitT / 65536L);
            fullVel[1] = (int)((long)selfVel[1] * hitT / 65536L);

            // vel is written only here, and only if some backstep clears the target.
            computeBackstepRect(fullVel, targetAABB[bestIdx], selfAABB, vel);
        }

        if (bestIdx != -1) {
            hitIdx[0] = targetActorIdx[bestIdx];
            return true;
        }
        return false;
    }

    /**
     * Computes the overlap time of each target box against the moving
     * querier box (-1 if there is no hit).
     */
    private static int[] calcMinDepthTime(int[] querierVel, int[] querierAABB,
            int[][] targetAABBs, int count) {
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = calcMinDepthTimeSingle(querierVel, querierAABB, targetAABBs[i]);
        }
        return result;
    }

    /**
     * CalcMinDepthTime single-target: overlap time for one AABB pair in
     * 16.16 fixed point. Returns -1 if no overlap, 0 if already overlapping,
     * and the first entry time otherwise.
     *
     * <p>For each axis, compute the enter/exit times and intersect them
     * with the running max-entry / min-exit.</p>
     */
    private static int calcMinDepthTimeSingle(int[] querierVel,
            int[] querierAABB, int[] targetAABB) {
        // Check if already overlapping
        if (FixedMath.rectsOverlap(targetAABB, querierAABB)) return 0;

        // Times are 16.16 fractions of one frame's movement, starting from the full window [0,
        // 1.0]. The result is therefore always in 0..0x10000; a contact that comes later than this
        // frame gives -1.
        long tEnter = 0, tExit = 0x10000L;

        // X axis
        if (querierVel[0] == 0) {
            // With no movement on this axis, the boxes must already overlap on it. Touching edges
            // count, because the comparisons are strict.
            if (targetAABB[0] > querierAABB[2] || targetAABB[2] < querierAABB[0]) return -1;
        } else {
            // Boxes are {left, top, right, bottom}. Example: target left 100, querier right 60,
            // velocity 80 gives t1 = (40 << 16) / 80 = 0x8000, which is half a step. The
            // zero-velocity branch above keeps this from dividing by zero.
            long t1 = ((long)(targetAABB[0] - querierAABB[2]) << 16) / querierVel[0];
            long t2 = ((long)(targetAABB[2] - querierAABB[0]) << 16) / querierVel[0];
            if (t1 > t2) { long tmp = t1; t1 = t2; t2 = tmp; }
            if (t1 > tEnter) tEnter = t1;
            if (t2 < tExit) tExit = t2;
            // A target that lies behind the movement gets a negative exit time and is rejected
            // here.
            if (tEnter > tExit) return -1;
        }

        // Y axis
        if (querierVel[1] == 0) {
            if (targetAABB[1] > querierAABB[3] || targetAABB[3] < querierAABB[1]) return -1;
        } else {
            long t1 = ((long)(targetAABB[1] - querierAABB[3]) << 16) / querierVel[1];
            long t2 = ((long)(targetAABB[3] - querierAABB[1]) << 16) /querierVel[1];
            if (t1 > t2) { long tmp = t1; t1 = t2; t2 = tmp; }
            if (t1 > tEnter) tEnter = t1;
            if (t2 < tExit) tExit = t2;
            if (tEnter > tExit) return -1;
        }

        // tEnter never goes below 0, because negative entry times do not replace the initial 0.
        return (int) tEnter;
    }

    /**
     * Steps back from the movement up to the hit time towards zero, testing
     * at each step whether self's box overlaps the target box. The first
     * step with no overlap is written to {@code vel}.
     *
     * @param move      [in]  movement up to the hit time
     * @param targetAABB[in]  target rect
     * @param selfAABB  [in]  self rect
     * @param vel       [out] first movement that clears the target
     */
    private static void computeBackstepRect(int[] move, int[] targetAABB,
            int[] selfAABB, int[] vel) {
        int[] stepVel = new int[2];
        int[] testRect = new int[4];

        // Number of steps: movement length in whole pixels, plus one
        int maxLen = (int)((long)FixedMath.length2(move) << 8 >> 8) >> 8;
        int steps = maxLen + 1;

        // Tries the full movement first, then smaller fractions down to 0 (4/4, 3/4, ... 0/4).
        // Integer division rounds toward zero. If even the zero step overlaps, vel is not written.
        for (int i = steps; i >= 0; i--) {
            stepVel[0] = move[0] * i / steps;
            stepVel[1] = move[1] * i / steps;

            // Shift self's box by the step and test it against the target
            FixedMath.addOffsetRect(selfAABB, testRect, stepVel);
            if (!FixedMath.rectsOverlap(testRect, targetAABB)) {
                // Clear -- accept this movement
                vel[0] = stepVel[0];
                vel[1] = stepVel[1];
                return;
            }
        }
    }

    // ----------------------------------------------------------------
    //  Projectile spawning
    // ----------------------------------------------------------------

    /**
     * Spawn a projectile actor at spawnPos facing the source's direction,
     * on the source's team, and add it to the world list.
     */
    public static void spawnProjectile(int[] spawnPos, Actor source) {
        // The projectile is added to the world before its scale and lifetime are changed. Only
        // team 1 projectiles get lifetime 16; the others keep what the constructor set.
        Actor proj = new Actor(3, 1, spawnPos[0], spawnPos[1],
            source.animPhase, (byte) 0x15);
        proj.collisionMask = source.collisionMask;
        GameLogic.addUnit(proj);
        proj.zOffset += 6144;
        if (source.collisionMask == 1) {
            proj.setFlags(16);
        }
    }

    // ----------------------------------------------------------------
    //  Actor actions
    // ----------------------------------------------------------------

    /**
     * Apply an action to an actor. Actors whose data[0] is 4 or 7 set off a
     * blast whose type depends on their category. Other actors are
     * deactivated when dir is -1, otherwise turned to dir; then the active
     * state-22 objects are limited to six and kept from reaching below
     * this actor.
     */
    public static void applyAction(int dir, Actor self) {
        switch (self.stats[0]) {
            case 4:
            case 7: {
                int blastType = 0;
                // Categories 1 and 3 share blast type 1. Category 127 and unlisted categories
                // share blast type 2.
                switch (self.collisionMask) {
                    case 0:
                        blastType = 3;
                        break;
                    case 127:
                        blastType = 2;
                        break;
                    case 3:
                        blastType = 1;
                        break;
                    case 1:
                        blastType = 1;
                        break;
                    case 4:
                        blastType = 0;
                        break;
                    default:
                        blastType = 2;
                        break;
                }
                int damage = Actor.SHOT_TABLE[self.stats[0]][1];
                GameLogic.spawnBlast(self.position, 24, damage, blastType);
                break;
            }
            default:
                if (dir == -1) {
                    self.deactivate();
                } else {
                    self.setFrameNow(dir);
                    self.zOffset = 0x10000;
                    // kept counts the matching objects that are kept. The first six in array order
                    // are kept, and every later one is deactivated.
                    int kept = 0;
                    for (int i = 0; i < 0x28; i++) {
                        if (Actor.spawnQueue[i] != null &&
                            Actor.spawnQueue[i].needsUpdate &&
                            Actor.spawnQueue[i].aiType == 0x16 &&
                            Actor.spawnQueue[i].aiState == 1) {
                            if (kept > 5) {
                                Actor.spawnQueue[i].deactivate();
                            } else {
                                kept++;
                                // d >= 0 means zOffset + position[1] reaches self.position[1] + 0x10000.
                                // Subtracting d + 1 leaves it one unit below. Example: equal
                                // position[1] and zOffset 0x10000 gives d = 0, so zOffset becomes 0xFFFF.
                                int d = (Actor.spawnQueue[i].zOffset +
                                         Actor.spawnQueue[i].position[1] -
                                         self.position[1]) - 0x10000;
                                if (d >= 0) {
                                    Actor.spawnQueue[i].zOffset -= d + 1;
                                }
                            }
                        }
                    }
                }
                break;
        }
        // This runs on every path, including right after deactivate.
        self.aiState = 1;
    }

    /**
     * Nudge an actor perpendicular to its movement, away from the
     * actor at nearIdx.
     *
     * @param nearIdx index of nearest actor
     * @param dist    length of the nudge
     * @param self    the actor to nudge
     */
    public static void nudgeAlongDirection(int nearIdx, int dist, Actor self) {
        int[] selfPos = self.position;
        int[] vel = self.velocity;
        Actor other = Actor.actorsByIndex[nearIdx];
        other.getHitRect();

        int[] otherPos = other.position;
        int dir = -1;
        // Direction indices are 0 up, 2 right, 4 down, 6 left. Horizontal velocity is checked
        // first, so a diagonal move is nudged vertically: down when self is below the other actor,
        // otherwise up. With zero velocity nothing is done.
        if (vel[0] != 0) {
            int signDiff = selfPos[1] - otherPos[1];
            if (signDiff > 0) dir = 4; else dir = 0;
        } else if (vel[1] != 0) {
            int signDiff = selfPos[0] - otherPos[0];
            if (signDiff > 0) dir = 2; else dir = 6;
        }
        if (dir == -1) return;

        // Offset along the nudge direction
        int[] delta = new int[2];
        FixedMath.scale2(dist, GameState.DIRECTIONS[dir], delta);
        // delta becomes the candidate position, self.position + dist * direction vector. The position
        // is left unchanged if canMoveTo rejects it.
        FixedMath.add2(self.position, delta, delta);
        // Apply the new position if canMoveTo accepts it
        if (self.canMoveTo(delta)) {
            FixedMath.copy2(self.position, delta);
        }
    }

    /**
     * Test the horizontal and vertical parts of the actor's velocity
     * separately; on the first one canMoveTo accepts, clear the other
     * axis and stop moving.
     */
    public static void clampToWalls(Actor self) {
        int[] testPos = FixedMath.newVec2(self.velocity[0], 0);
        int[] testPos2 = FixedMath.newVec2(0, self.velocity[1]);

        // The horizontal part wins when both parts would be accepted. If neither is accepted, the
        // velocity is left unchanged.
        if (self.canMoveTo(FixedMath.sum2(self.position, testPos))) {
            self.velocity[1] = 0;
            self.stopMoving();
        } else if (self.canMoveTo(FixedMath.sum2(self.position, testPos2))) {
            self.velocity[0] = 0;
            self.stopMoving();
        }
    }

    /**
     * Determine which perpendicular direction an actor should slide
     * when blocked by tiles on axis-aligned movement.
     */
    public static int findSlideDirection(int startDir, Actor self) {
        int[] collBox = self.getHitRect();

        // 4096 is 16 px in 24.8, so these are tile coordinates.
        int tx0 = collBox[0] / 4096;
        int tx1 = collBox[2] / 4096;
        int ty0 = collBox[1] / 4096;
        int ty1 = collBox[3] / 4096;

        int moveAxis = -1;

        // Move the query band in the direction the actor is trying to move
        if (self.velocity[0] > 0) {
            tx1++;
            tx0 = tx1;
            moveAxis = 1;
        } else if (self.velocity[0] < 0) {
            tx0--;
            tx1 = tx0;
            moveAxis = 1;
        }
        if (self.velocity[1] > 0) {
            ty1++;
            ty0 = ty1;
            moveAxis = 0;
        } else if (self.velocity[1] < 0) {
            ty0--;
            ty1 = ty0;
            moveAxis = 0;
        }

        int dirOut = -1;
        if (moveAxis == 0) {
            // Moving vertically — check blocked tiles along horizontal band
            int countA = 0;
            for (int tx = tx0; tx <= tx1; tx++) {
                if (GameScreens.isTileBlocked(tx, ty0, 8)) {
                    // Tile blocked — determine side using pickTurnDirection
                    int frontDir = FixedMath.pickTurnDirection(tx, ty0, moveAxis, startDir);
                    if (frontDir == 2) countA++;
                    else if (frontDir == 6) countA--;
                }
            }
            // A tie, including no blocked tiles at all, defaults to 2. With no velocity the method
            // returns -1.
            if (countA > 0) {
                dirOut = 2;
            } else if (countA < 0) {
                dirOut = 6;
            } else {
                dirOut = 2;
            }
        } else if (moveAxis == 1) {
            // Moving horizontally — check blocked tiles along vertical band
            int countA = 0;
            for (int ty = ty0; ty <= ty1; ty++) {
                if (GameScreens.isTileBlocked(tx0, ty, 8)) {
                    int frontDir = FixedMath.pickTurnDirection(tx0, ty, moveAxis, startDir);
                    if (frontDir == 4) countA++;
                    else if (frontDir == 0) countA--;
                }
            }
            // A tie defaults to 4.
            if (countA > 0) {
                dirOut = 4;
            } else if (countA < 0) {
                dirOut = 0;
            } else {
                dirOut = 4;
            }
        }

        return dirOut;
    }

    /**
     * Move the actor dist along the direction findSlideDirection picks,
     * if canMoveTo accepts the new position.
     */
    public static void slide(int dist, int startDir, Actor self) {
        int dir = findSlideDirection(startDir, self);
        if (dir < 0) return;
        int[] delta = new int[2];
        FixedMath.scale2(dist, GameState.DIRECTIONS[dir], delta);
        FixedMath.add2(self.position, delta, delta);
        if (self.canMoveTo(delta)) {
            FixedMath.copy2(self.position, delta);
        }
    }

    /**
     * Compute the anchor position of an effect: the actor's position plus
     * an offset from anchorOffsets, chosen by state, mode and effectType
     * and indexed by the actor's direction.
     */
    public static int[] computeAnchorPos(int effectType, Actor self) {
        // This returns a shared scratch array, so the caller must copy it before computeAnchorPos
        // is called again.
        int[] anchor = Actor.tmpVec; // shared scratch array
        anchor[0] = self.position[0];
        anchor[1] = self.position[1];

        int anchorType = 0;
        // In state 1, mode is ignored, and only effectType 4 picks table 2.
        if (self.aiType == 1) {
            if (effectType == 4) anchorType = 2;
        } else if (self.spriteId == 1) {
            anchorType = 1;
        }

        // Each table holds an {x, y} pixel pair per direction; the << 8 turns them into 24.8.
        int offX = Actor.TILE_DATA[anchorType][self.animPhase << 1];
        int offY = Actor.TILE_DATA[anchorType][(self.animPhase << 1) + 1];
        anchor[0] += offX << 8;
        anchor[1] += offY << 8;

        return anchor;
    }

    // ----------------------------------------------------------------
    //  Direction steps
    // ----------------------------------------------------------------

    /**
     * Move x by dist along one of the eight directions (0 = up, clockwise);
     * diagonals use 7/10 of dist.
     */
    static int stepX(int x, byte dir, int dist) {
        switch (dir) {
            // 7/10 approximates 1/sqrt(2), and it truncates: dist 10 gives 7. A dir outside 0..7
            // returns x unchanged.
            case 3: case 1: return x + dist * 7 / 10;
            case 7: case 5: return x - dist * 7 / 10;
            case 6: return x - dist;
            case 2: return x + dist;
        }
        return x;
    }

    /**
     * Move y by dist along one of the eight directions (0 = up, clockwise);
     * diagonals use 7/10 of dist.
     */
    static int stepY(int y, byte dir, int dist) {
        switch (dir) {
            // Up is negative y. A dir outside 0..7 returns y unchanged.
            case 7: case 1: return y - dist * 7 / 10;
            case 3: case 5: return y + dist * 7 / 10;
            case 0: return y - dist;
            case 4: return y + dist;
        }
        return y;
    }

    // ----------------------------------------------------------------
    //  Health bar rendering
    // ----------------------------------------------------------------

    /**
     * Draw a bar filled to value/max of its width, framed by two outlines.
     */
    public static void drawHealthBar(Graphics g, int x, int y, int width, int value, int max) {
        g.setColor(16711680);
        // Example: width 30, value 5, max 10 fills 15 px. max must not be 0. The outlines keep the
        // full width whatever the value is.
        g.fillRect(x, y, width * value / max, 3);
        g.setColor(5430833);
        g.drawRect(x - 1, y - 1, width + 1, 4);
        g.setColor(6259854);
        g.drawRect(x - 2, y - 2, width + 3, 6);
    }

    // ----------------------------------------------------------------
    //  Tile flags
    // ----------------------------------------------------------------

    /**
     * Set the low four bits of the tile flags to levels (keeping the high
     * four) for every tile inside area (24.8 fixed point, inset by 5 pixels).
     */
    public static void setTileFlags(int levels, int[] area) {

        // 24.8 is shifted to pixels, then divided into 16 px tiles. The 5 px inset skips tiles the
        // area only grazes. Example: left 16 px gives (16+5)/16 = 1, and right 48 px gives
        // (48-5)/16 = 2.
        int tx0 = ((area[0] >> 8) + 5) / 16; // left tile
        int ty0 = ((area[1] >> 8) + 5) / 16; // top tile
        int tx1 = ((area[2] >> 8) - 5) / 16; // right tile
        int ty1 = ((area[3] >> 8) - 5) / 16; // bottom tile
        
        // Only the outer ends are clamped. If the start passes the end, the loops run zero times.
        if (tx0 < 0) tx0 = 0;
        if (ty0 < 0) ty0 = 0;
        if (tx1 >= GameState.mapCols) tx1 = GameState.mapCols - 1;
        if (ty1 >= GameState.mapRows) ty1 = GameState.mapRows - 1;
        
        for (int tx = tx0; tx <= tx1; tx++) {
            for (int ty = ty0; ty <= ty1; ty++) {
                // levels is ORed in unmasked, so it must be 0..15 or it will alter the high four
                // bits.
                GameState.setTile(tx, ty, 
                    (GameState.levelData[tx + ty * GameState.mapCols] & 0xff & 240)
                    | levels);
            }
        }
    }
    
    /**
     * Restore the tile flags inside area from baseTiles (255 becomes 0)
     * and call updateTileFlags for each restored tile.
     */
    public static void restoreTiles(boolean axis, int[] area) {

        int tx0 = ((area[0] >> 8) + 5) / 16; // left tile
        int ty0 = ((area[1] >> 8) + 5) / 16; // top tile
        int tx1 = ((area[2] >> 8) - 5) / 16; // right tile
        int ty1 = ((area[3] >> 8) - 5) / 16; // bottom tile
        
        if (tx0 < 0) tx0 = 0;
        if (ty0 < 0) ty0 = 0;
        if (tx1 >= GameState.mapCols) tx1 = GameState.mapCols - 1;
        if (ty1 > GameState.mapRows) ty1 = GameState.mapRows - 1;
        
        for (int tx = tx0; tx <= tx1; tx++) {
            for (int ty = ty0; ty <= ty1; ty++) {
                // The per-tile bounds check guards every index, including ty1, which is clamped
                // only when it exceeds mapHeight.
                if (tx >= 0 && ty >= 0 && tx < GameState.mapCols && ty < GameState.mapRows) {
                    // copy baseline tile data over the active tile flags
                    int dstIdx = tx + ty * GameState.mapCols;
                    GameState.levelData[dstIdx] = GameState.physicsTable[dstIdx];
                    // A baseline value of 255 is stored as 0.
                    if ((GameState.levelData[dstIdx] & 0xff) == 255) {
                        GameState.levelData[dstIdx] = 0;
                    }
                    FixedMath.updateTileFlags(tx, ty);
                }
            }
        }
    }

    /**
     * Direction (0 = up, clockwise) from the actor to (x, y); keeps the
     * actor's direction when the point is its own position.
     */
    public static byte directionTo(int x, int y, boolean unused, Actor self) {
        int dx = x - self.position[0];
        int dy = y - self.position[1];
        // Slopes are in 1/128 units, and the ternaries avoid dividing by zero. 309/128 is about
        // 2.414, which is tan 67.5°, so each of the eight directions covers a 45° sector.
        int slopeY = dx == 0 ? 0 : (dy << 7) / dx;
        int slopeX = dy == 0 ? 0 : (dx << 7) / dy;
        if (dx == 0 && dy == 0) {
            return self.animPhase;
        }
        // Example: dx 100, dy 50 gives slopeY 64 and slopeX 256, both within 309, so the result is
        // the diagonal 3. dx 100, dy 30 gives slopeX 426, so the result is 2.
        if (dx != 0 && slopeY <= 309 && slopeY >= -309) {
            if (dy != 0 && slopeX <= 309 && slopeX >= -309) {
                if (dx > 0) {
                    return (byte) (dy > 0 ? 3 : 1);
                }
                return (byte) (dy > 0 ? 5 : 7);
            }
            return (byte) (dx > 0 ? 2 : 6);
        }
        return (byte) (dy > 0 ? 4 : 0);
    }

    /** 
     * Set the actor's velocity to speedMag along its direction;
     * diagonals use 7/10 of speedMag per axis. */
    static void setVelocityFromSpeed(int speedMag, Actor self) {
        byte dir = self.animPhase;
        int[] v = self.velocity;
        
        // A dir outside 0..7 leaves vel unchanged. Negative diagonals truncate toward zero, the
        // same as positive ones.
        switch (dir) {
            case 0: v[0] = 0; v[1] = -speedMag; break;
            case 1: v[0] = speedMag * 7 / 10; v[1] = -speedMag * 7 / 10; break;
            case 2: v[0] = speedMag; v[1] = 0; break;
            case 3: v[0] = speedMag * 7 / 10; v[1] = speedMag * 7 / 10; break;
            case 4: v[0] = 0; v[1] = speedMag; break;
            case 5: v[0] = -speedMag * 7 / 10; v[1] = speedMag * 7 / 10; break;
            case 6: v[0] = -speedMag; v[1] = 0; break;
            case 7: v[0] = -speedMag * 7 / 10; v[1] = -speedMag * 7 / 10; break;
        }
    }

    /**
     * Check whether self could stand at newPos: inside the map, not on
     * blocked terrain (tested only when doValidate is false) and not
     * overlapping the hit box of another valid target. self.position is
     * restored afterwards.
     *
     * @param newPos         candidate position in 24.8 fixed point
     * @param selfBoxType    box of self: 0=hit box, 1=attack box, 2=range box
     * @param exclusionFlags not used
     * @param condition      passed to isValidTarget
     * @param doValidate     if false, the terrain under the box is tested too
     * @param usePlayer      not used
     * @param self           the actor to test
     * @return true if the position is free
     */
    public static boolean canPlaceAt(int[] newPos, int selfBoxType, int exclusionFlags, int condition, boolean doValidate, boolean usePlayer, Actor self) {
        if (GameScreens.isOutOfMap(newPos)) return false;

        // self.position is moved to newPos before the boxes are read, because the box getters work from
        // the actor's position. Every return below puts the original position back.
        int[] originalPos = FixedMath.copyOf2(self.position);
        FixedMath.copy2(self.position, newPos);

        int[] selfBox = null;
        switch (selfBoxType) {
            case 1: selfBox = self.getBounds(); break;
            case 0: selfBox = self.getHitRect(); break;
            case 2: selfBox = self.getScreenRect(); break;
        }
        
        // When doValidate is true, terrain is not tested at all.
        if (!doValidate) {
            if (GameScreens.isAreaBlocked(selfBox, 8, null)) {
                FixedMath.copy2(self.position, originalPos);
                return false;
            }
        }

        // Find the first valid target that overlaps self
        int[] hitSlot = new int[1];
        int[] selfHitRect = null;
        if (selfBoxType == 1) {
            selfHitRect = self.getBounds();
        } else if (selfBoxType == 0) {
            selfHitRect = self.getHitRect();
        } else if (selfBoxType == 2) {
            selfHitRect = self.getScreenRect();
        }
        boolean hit = false;
        for (int i = 0; i < Actor.actorCount; i++) {
            if (Actor.actorsByIndex[i] == self) continue;
            if (Actor.actorsByIndex[i] == null) continue;
            
            if ((Actor.actorsByIndex[i].flags & 0x800000) != 0) continue;
            if (!Actor.actorsByIndex[i].checkCondition(self, condition)) continue;

            // Targets are always tested by their hit box, whatever selfBoxType is.
            int[] targetHitRect = Actor.actorsByIndex[i].getHitRect();
            if (FixedMath.rectsOverlap(selfHitRect, targetHitRect)) {
                hitSlot[0] = i;
                hit = true;
                break;
            }
        }
        
        if (hit) {
            FixedMath.copy2(self.position, originalPos);
            return false;
        }

        FixedMath.copy2(self.position, originalPos);
        return true;
    }

    /**
     * When extra[0] is 0, set the tile flags of the rectangle of
     * extra[1] x extra[2] pixels at the actor's position to the
     * level extra[3].
     */
    public static void applyAreaEffect(Actor self) {
        if (self.aiParams[0] == 0) {
            int[] area = new int[4];
            area[0] = self.position[0];
            area[1] = self.position[1];
            // extra[1] and extra[2] are widths in pixels, shifted to 24.8. setTileFlags then
            // insets the area by 5 px, so a 16 px area aligned to a tile covers one tile.
            area[2] = self.position[0] + (self.aiParams[1] << 8);
            area[3] = self.position[1] + (self.aiParams[2] << 8);
            
            // Tile level from extra[3]
            setTileFlags(self.aiParams[3], area);
        }
    }

    // ----------------------------------------------------------------
    //  Drawing
    // ----------------------------------------------------------------

    /**
     * Draw an actor. Actors with action -10 draw their sprite offset by
     * data[1] (blinking while data[0] < 128) and the label picked by
     * data[2]; all others draw themselves.
     */
    public static void drawActor(Graphics g, int drawX, int drawY, Actor self) {
        if (self.aiState == -10) {
            int infoY = self.stats[1] >> 8;
            // While data[0] < 128, the actor is hidden on even frames, which makes it blink.
            if (self.stats[0] < 128 && GameState.frameCounter % 2 == 0) return;
            self.sprite.drawAFrame(g, self.frameNo, 0, drawX, drawY + infoY, 0, 0, 0);
            GameState.textFont.setPalette(5);
            // The label is drawn only when data[2] indexes frameIds.
            if (self.stats[2] < Actor.ALT_SPRITE_B.length)
                GameState.textFont.drawString(g, GameState.textTable[Actor.ALT_SPRITE_B[self.stats[2]]], drawX,
                    drawY + infoY - ((self.position[1] - self.bounds[1]) >> 8) - 3, 33);
        } else {
            self.renderSprite(g, drawX, drawY);
        }
    }

    /** Create an actor whose extra data is {spawnParams, 0, 0}. */
    public static Actor createUnit(int spriteId, int[] spawnPos, int spawnParams) {
        int[] data = new int[3];
        data[0] = spawnParams;
        data[1] = 0;
        data[2] = 0;
        Actor unit = new Actor(spriteId, 0, spawnPos[0], spawnPos[1], (byte)0, (byte)0x1e);
        unit.aiParams = data;
        return unit;
    }

    /**
     * Check whether the actor may act this frame. In mode 0 it must have
     * cooldown <= damage and phase < 49; otherwise tickWait(damage) is called
     * and false is returned. Any other mode is always ready.
     *
     * @param damage the damage value checkHit passes in
     * @param self   the actor being checked
     * @return true  if the actor can act, false if blocked
     */
    public static boolean isReadyToAct(int damage, Actor self) {
        if (self.spriteId == 0) {
            if (self.timer <= damage && self.frameNo < 49) {
                return true;
            }
            self.takeDamage(damage);
            return false;
        } else {
            return true;
        }
    }

    static void spawnAt(int[] point, byte category, int[] origin) {
        // origin is used both as the first point and as the spawn position, point is the second
        // point, and the effect type is 0.
        spawnEffect(origin, point, 0, category, origin);
    }

    /**
     * Spawn an effect actor at sourcePos whose data holds both points
     * and the effect type.
     */
    static void spawnEffect(int[] firstPoint, int[] secondPoint, int effectType, byte category, int[] sourcePos) {
        // payload[5] is never set and stays 0.
        int[] payload = new int[6];
        payload[0] = firstPoint[0]; payload[1] = firstPoint[1];
        payload[2] = secondPoint[0]; payload[3] = secondPoint[1];
        payload[4] = effectType;
        Actor effect = new Actor(18, 4, sourcePos[0], sourcePos[1], (byte)0, (byte)0x22);
        effect.stats = payload;
        effect.collisionMask = category;
        GameLogic.addUnit(effect);
    }
}
