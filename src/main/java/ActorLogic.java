/*
 * Shared behaviour for game actors: spawning and aiming shots, launching arcing projectiles,
 * drawing variants, pickup handling, hit and death reactions, and a per-tick update that runs each
 * actor's byte-coded script from GameState.scriptData. Most per-actor state lives in the Actor's
 * stats array, whose slots mean different things per behaviour; for the script, stats[0] is a wait
 * counter and stats[1] and stats[2] are the cursor and end. spawnActorWithFlags derives a velocity
 * from SHOT_TABLE columns and registers the actor through GameLogic.addUnit. updateActor and
 * applyCommand share saveState and aiState -2 to interrupt an actor and later restore it. The
 * static tick counter is shared by every actor drawn through drawHealthBar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ActorLogic {

    /**
     * Shared blink counter read and written only by drawHealthBar; it wraps from 10 back to 0.
     */
    static int tick;

    /**
     * Spawns a shot with flags -1, which spawnActorWithFlags stores in slot 5 of the shot's slots
     * array.
     */
    public static Actor spawnActor(int type, int[] pos, int[] dir, int team, int spread) {
        return spawnActorWithFlags(type, pos, dir, team, spread, -1);
    }

    /**
     * Plays a type-specific sound only when the spawn point is inside the active rectangle. It
     * then derives a heading from dir, optionally jittered by a random angle, scales it by
     * SHOT_TABLE[type][8] and adds a vertical component from columns 16 to 18. spread -1 uses the
     * table's own chance and angle (columns 13 and 12). A positive spread forces jitter, with the
     * angle scaled by spread as a percentage. 0 or any other negative value disables jitter. The
     * returned actor has already been added through GameLogic.addUnit.
     */
    public static Actor spawnActorWithFlags(int type, int[] pos, int[] dir, int team, int spread, int flags) {
        if (type == 4) {
            if (Actor.isPointInActiveRect(pos)) {
                GameState.playNow(6);
            }
        } else if (type == 8) {
            if (Actor.isPointInActiveRect(pos)) {
                GameState.playNow(4);
            }
        } else if (type == 1) {
            if (Actor.isPointInActiveRect(pos)) {
                GameState.playSound(5, true, 0);
            }
        } else if (type == 0) {
            if (Actor.isPointInActiveRect(pos)) {
                // Team 3 uses the extended sound call; every other team plays sound 7 directly.
                if (team == 3) {
                    GameState.playSoundEx(4, 1, true, 1, 60, 1);
                } else {
                    GameState.playNow(7);
                }
            }
        }
        // heading is rewritten by the jitter, normalize and scale steps below, while dir is read
        // again later to pick the initial facing.
        int[] heading = FixedMath.copyOf2(dir);
        int chance = Actor.SHOT_TABLE[type][13];
        if (spread == -1) {
            // fixed-point rescaling of the table value
            chance = (int) (((long) (chance << 8) << 9) >> 8) >> 8;
        } else if (spread > 0) {
            chance = 100;
        } else {
            chance = 0;
        }
        // chance works as a percentage threshold against a draw from 0 to 100, so 0 disables
        // jitter and 100 makes it near certain.
        if (GameState.randomRange(0, 100) < chance) {
            int maxAngle = Actor.SHOT_TABLE[type][12];
            if (spread == -1) {
                maxAngle = (int) (((long) (maxAngle << 8) << 9) >> 8) >> 8;
            } else if (spread > 0) {
                // Example: spread 50 with a table angle of 20 gives maxAngle 10, so the angle is
                // drawn from -10 to 10.
                maxAngle = (spread * maxAngle) / 100;
            }
            int angle = GameState.randomRange(-maxAngle, maxAngle);
            // rotate the direction by a random angle
            int[] rotation = new int[4];
            // sin is shifted right by 8 while cos is not, the same pairing launchProjectile uses;
            // each product below then drops 8 more fraction bits.
            int sin = FixedMath.sin(angle) >> 8;
            int cos = FixedMath.cos(angle);
            // With this layout the products below compute (x*cos - y*sin, x*sin + y*cos), a
            // standard 2D rotation.
            rotation[0] = cos;
            rotation[1] = sin;
            rotation[2] = -sin;
            rotation[3] = cos;
            int[] rotated = new int[2];
            // The original dir is the vector rotated here; heading is replaced by the result.
            rotated[0] = ((dir[0] * rotation[0]) >> 8) + ((dir[1] * rotation[2]) >> 8);
            rotated[1] = ((dir[0] * rotation[1]) >> 8) + ((dir[1] * rotation[3]) >> 8);
            FixedMath.copy2(heading, rotated);
        }
        // Normalizing after the rotation means rounding in the >> 8 products cannot change the
        // final speed, which comes only from column 8.
        FixedMath.normalize2(heading, heading);
        int speed = Actor.SHOT_TABLE[type][8];
        FixedMath.scale2InPlace(speed, heading);
        // The vertical component is the negated column 16. When a draw falls under column 17's
        // percentage, a random offset of up to plus or minus column 18 is added.
        int lift = -Actor.SHOT_TABLE[type][16];
        int liftChance = Actor.SHOT_TABLE[type][17];
        if (GameState.randomRange(0, 100) < liftChance) {
            int liftJitter = Actor.SHOT_TABLE[type][18];
            lift = lift + GameState.randomRange(-liftJitter, liftJitter);
        }
        int[] velocity = FixedMath.newVec3(heading[0], heading[1], lift);
        // Slot layout for the shot: 0 is the type, 1 and 2 are zero, 3 is table column 9 and 5 is
        // the caller's flags. Other slots keep whatever createUnitSlots gave them.
        int[] slots = GameLogic.createUnitSlots(22);
        slots[0] = type;
        slots[1] = 0;
        slots[2] = 0;
        slots[5] = flags;
        slots[3] = Actor.SHOT_TABLE[type][9];
        // pos supplies only x and y; every shot starts at a fixed height of 5632.
        int[] start = FixedMath.newVec3(pos[0], pos[1], 5632);
        Actor actor;
        // Types 4, 11 and 7 use an 8-direction facing; all other types use a 16-direction facing.
        // The sprite ids also differ per group.
        if (type == 4 || type == 11) {
            actor = new Actor(3, 8, FixedMath.vecToDir8(dir, GameState.scratchVec2), 13, start, velocity, slots, (byte) 22);
        } else if (type == 7) {
            actor = new Actor(3, 8, FixedMath.vecToDir8(dir, GameState.scratchVec2), 21, start, velocity, slots, (byte) 22);
        } else if (type == 1 || type == 3) {
            actor = new Actor(3, 16, FixedMath.vecToDir16(dir), 43, start, velocity, slots, (byte) 22);
        } else if (type == 8) {
            actor = new Actor(3, 16, FixedMath.vecToDir16(dir), 71, start, velocity, slots, (byte) 22);
        } else {
            actor = new Actor(3, 16, FixedMath.vecToDir16(dir), 71, start, velocity, slots, (byte) 22);
        }
        // Starts on a random frame of the chosen animation, so shots spawned together do not
        // animate in step.
        actor.animIndex = GameState.randomRange(0, actor.sprite.getAFrameCount(actor.frameNo) - 1);
        // zOffset is 5120 when addUnit runs and is raised by 6144 afterwards, so the caller
        // receives an actor at 11264.
        actor.zOffset = 5120;
        actor.collisionMask = (byte) team;
        GameLogic.addUnit(actor);
        actor.zOffset += 6144;
        return actor;
    }

    /**
     * Draws only in aiState 1, or in aiState 0 when stats[1] is positive. Every other state draws
     * nothing.
     */
    public static void drawActor(Graphics g, int x, int y, Actor actor) {
        if (actor.aiState == 0 && actor.stats[1] > 0) {
            actor.renderSprite(g, x, y);
        } else if (actor.aiState == 1) {
            actor.renderSprite(g, x, y);
        }
    }

    public static void drawAirborne(Graphics g, int x, int y, Actor actor) {
        // Lifts the sprite on screen by the actor's height. For example, position[2] of 4096 gives
        // 256*4096 >> 8 >> 8 = 16, so the sprite is drawn 16 higher.
        actor.renderSprite(g, x, y - ((int) (256L * actor.position[2] >> 8) >> 8));
    }

    /**
     * Creates an arcing projectile. Its horizontal speed is speed*cos(angle) along the normalized
     * dir, its vertical speed is speed*sin(angle), and it starts at height 4096 at pos's x and y.
     * team, damage, range and effect go into collisionMask and stats 2, 4 and 5, and stats[1]
     * starts at 100.
     */
    public static void launchProjectile(int[] pos, int[] dir, int angle, int speed, int team, int subtype, int range, int damage, int effect) {
        Actor projectile = new Actor(6, subtype, pos, (byte) 47);
        GameLogic.addUnit(projectile);
        projectile.collisionMask = (byte) team;
        projectile.stats[1] = 100;
        projectile.stats[2] = damage;
        projectile.stats[4] = range;
        projectile.stats[5] = effect;
        int[] heading = new int[3];
        FixedMath.normalize2(dir, heading);
        int[] velocity = new int[3];
        // Horizontal magnitude is cos(angle)*speed >> 8, which scale2 then spreads along the unit
        // heading.
        FixedMath.scale2((int) (((long) FixedMath.cos(angle) * speed) >> 8), heading, velocity);
        velocity[2] = (int) ((((long) (FixedMath.sin(angle) >> 8) * speed) >> 8));
        FixedMath.copy3(projectile.velocity, velocity);
        int[] start = FixedMath.copyOf3(pos);
        start[2] = 4096;
        FixedMath.copy3(projectile.position, start);
        projectile.hasAltMode = true;
    }

    public static void drawTrail(Graphics g, int x, int y, Actor actor) {
        // When stats[0] is non-zero, draws three ghost copies behind the actor at one third, two
        // thirds and a full velocity step back. Their fixed-point positions are turned into screen
        // space by dropping 8 bits and subtracting cameraPos. The actor itself is drawn last, on
        // top.
        if (actor.stats[0] != 0) {
            for (int step = 1; step <= 3; step++) {
                int trailX = -step * actor.velocity[0] / 3 + actor.position[0];
                int trailY = -step * actor.velocity[1] / 3 + actor.position[1];
                actor.renderSprite(g, (trailX >> 8) - GameState.cameraPos[0], (trailY >> 8) - GameState.cameraPos[1]);
            }
        }
        actor.renderSprite(g, x, y);
    }

    public static void resetPosition(Actor actor) {
        // The blast is spawned before deactivate, so it uses the actor's last position.
        GameLogic.spawnBlast(actor.position, 15, 10, 2);
        actor.deactivate();
    }

    public static boolean isInView(Actor actor) {
        // Compares only width and height of bounds (x0, y0, x1, y1) with 12800; the rectangle's
        // position plays no part.
        if (actor.bounds[2] - actor.bounds[0] < 12800 && actor.bounds[3] - actor.bounds[1] < 12800) {
            return true;
        }
        return false;
    }

    static void drawDying(Graphics g, int x, int y, Actor actor) {
        // In aiState -3, draws frame 26 as a base and the actor raised by stats[2] minus stats[1].
        // On the first such call stats[2] becomes 220 and stats[1] becomes 0, so the actor starts
        // 220 above the base. Other states draw normally.
        if (actor.aiState == -3) {
            if (actor.stats[2] <= 0) {
                actor.stats[2] = 220;
                actor.stats[1] = 0;
            }
            actor.sprite.drawAFrame(g, 26, 0, x, y, 0, 0, 0);
            actor.renderSprite(g, x, y - actor.stats[2] + actor.stats[1]);
        } else {
            actor.renderSprite(g, x, y);
        }
    }

    public static int getY(int[] values) {
        // Null-safe read of element 1; a null array yields 0.
        if (values == null) {
            return 0;
        }
        return values[1];
    }

    public static boolean isLanded(int[] values) {
        // True only when values[3] is 1 and values[4] is 0; values must not be null.
        if (values[3] == 1 && values[4] == 0) {
            return true;
        }
        return false;
    }

    public static boolean isReady(int[] values) {
        // A null array counts as ready; otherwise ready means values[4] is exactly 1.
        if (values != null && values[4] != 1) {
            return false;
        }
        return true;
    }

    public static boolean isIdle(int[] values) {
        // True only when elements 3 and 6 are both zero; values must not be null.
        if (values[3] == 0 && values[6] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Drives a pickup. State -10 is the collected fade-out, and -3 waits for the drop animation
     * before turning into a plain pickup in state 0. In any other state, overlap with the player
     * picks an effect from the position of frameNo in ALT_SPRITE_C, then switches the pickup to
     * -10.
     */
    public static void handleInteraction(Actor actor) {
        if (actor.aiState == -10) {
            // From 255, stats[0] runs 225, 195, 165, 135, 105, 75, 45, 15, and the next call
            // deactivates. The clamp to 29 catches an exact 30, which then ends on the following
            // call.
            if (actor.stats[0] >= 30) {
                actor.stats[0] -= 30;
                if (actor.stats[0] <= 0) {
                    actor.stats[0] = 29;
                }
                // stats[1] drops by 2304 on each step that leaves 128 or more. Starting from 255
                // that is four steps (225, 195, 165, 135), which leaves -9216.
                if (actor.stats[0] >= 128) {
                    actor.stats[1] -= 2304;
                }
            } else {
                actor.deactivate();
            }
        } else {
            if (actor.aiState == -3) {
                if (!actor.isAnimFinished()) {
                    return;
                }
                // Swaps a drop frame for the pickup frame at the same index in ALT_SPRITE_C. A
                // frame found in no DROP_FRAMES entry is kept.
                for (int i = 0; i < Actor.DROP_FRAMES.length; i++) {
                    if (Actor.DROP_FRAMES[i] == actor.frameNo) {
                        actor.setFrameDefault(Actor.ALT_SPRITE_C[i]);
                    }
                }
                actor.aiState = 0;
            }
            // The overlap test runs in the same call as the change from -3 to 0, so a pickup can
            // be collected the moment its drop finishes.
            if (GameLogic.rectsOverlap(Actor.player.getBounds(), actor.bounds)) {
                int index;
                // index is declared outside the loop. When no entry matches, it ends equal to
                // ALT_SPRITE_C.length, and the pickup is still marked collected below with no
                // effect applied.
                for (index = 0; index < Actor.ALT_SPRITE_C.length; index++) {
                    if (Actor.ALT_SPRITE_C[index] == actor.frameNo) {
                        // Index ranges choose the effect. 0 to 10 add an item, 11 to 20 heal the
                        // vehicle or top up the timer, 21 to 25 refill the vehicle's values, and
                        // higher indexes count into scoreTally[3].
                        if (index <= 10) {
                            // Returning before the state change leaves the pickup in place, so it
                            // can be taken on a later call.
                            if (Actor.player.aiState == 13) {
                                return;
                            }
                            // An ALT_SPRITE_D entry of 0 passes true as addItem's third argument,
                            // and any other value passes false. aiParams[0] is passed through
                            // unchanged.
                            if (Actor.ALT_SPRITE_D[index] == 0) {
                                PlayerActor.instance.addItem(index, actor.aiParams[0], true);
                            } else {
                                PlayerActor.instance.addItem(index, actor.aiParams[0], false);
                            }
                            GameState.playNow(8);
                        } else if (index <= 20) {
                            // This test is on frameNo, not on index. Frame 10 heals the vehicle
                            // only in player state 13, while other frames in this range add to the
                            // timer only outside state 13.
                            if (10 == actor.frameNo) {
                                if (Actor.player.aiState != 13) {
                                    return;
                                }
                                Actor.player.vehicle.heal(Actor.ALT_SPRITE_D[index]);
                            } else {
                                if (Actor.player.aiState == 13) {
                                    return;
                                }
                                // Adds a percentage of savedState to timer, capped at savedState.
                                // For example, savedState 200 with an ALT_SPRITE_D entry of 25
                                // adds 50.
                                PlayerActor.instance.timer += PlayerActor.instance.savedState * Actor.ALT_SPRITE_D[index] / 100;
                                if (PlayerActor.instance.timer > PlayerActor.instance.savedState) {
                                    PlayerActor.instance.timer = PlayerActor.instance.savedState;
                                }
                            }
                            GameState.playNow(8);
                        } else if (index <= 25) {
                            if (Actor.player.aiState != 13) {
                                return;
                            }
                            // Element 2 of vehicle.frames gains getUnitStat(items, 2), capped at
                            // getUnitStat(items, 3). Element 1 is set to that same stat, and
                            // elements 3 and 4 are cleared. A null array skips the refill but
                            // still plays the sound.
                            int[] items = Actor.player.vehicle.frames;
                            if (items != null) {
                                items[2] += GameLogic.getUnitStat(items, 2);
                                items[1] = GameLogic.getUnitStat(items, 2);
                                if (items[2] > GameLogic.getUnitStat(items, 3)) {
                                    items[2] = GameLogic.getUnitStat(items, 3);
                                }
                                items[4] = 0;
                                items[3] = 0;
                            }
                            GameState.playNow(8);
                        } else {
                            GameState.scoreTally[3]++;
                            GameState.playNow(8);
                        }
                        break;
                    }
                }
                // Marks the pickup collected. From the next call the -10 branch at the top runs
                // the fade, while stats[2] keeps the effect index.
                actor.aiState = -10;
                actor.stats[0] = 255;
                actor.stats[1] = 0;
                actor.stats[2] = index;
                actor.zOffset = 255744;
                // ALT_SPRITE_E may be shorter than ALT_SPRITE_C, and a negative entry keeps the
                // current frame.
                if (index < Actor.ALT_SPRITE_E.length && Actor.ALT_SPRITE_E[index] >= 0) {
                    actor.setFrameDefault(Actor.ALT_SPRITE_E[index]);
                }
            }
        }
    }

    public static final void setTileShort(int x, int y, short value, int[] tiles, int offset) {
        // Writes into a window 16 tiles wide whose corner is at Actor.originX and originY. The
        // index is offset + dx + dy*16, so x must stay within 16 columns of originX.
        tiles[offset + (x - Actor.originX) + ((y - Actor.originY) << 4)] = value;
    }

    public static final void setTileByte(int x, int y, byte value, int[] tiles, int offset) {
        // Same indexing as setTileShort; the byte is widened and stored as an int.
        tiles[offset + (x - Actor.originX) + ((y - Actor.originY) << 4)] = value;
    }

    public static boolean isWalkable(int x, int y) {
        // A cell is walkable when its paletteBytes entry has mask 8 clear. Indexing is row-major
        // with mapWidth cells per row.
        if ((Actor.paletteBytes[x + (y * Actor.mapWidth)] & 8) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Per-tick update. stats[15] records the state on entry, so the aiParams[2] trigger at the end
     * can detect a change. A timer of 0 puts the actor into dying state -1, and wasHit interrupts
     * it into -2 after saveState. After that, -2 waits for its animation and restores, -1 ends the
     * death, and other states run the script when the wait is over or fire shots on set frames.
     */
    public static void updateActor(Actor actor) {
        actor.updateFlags();
        actor.stats[15] = actor.aiState;
        if (actor.aiState != -2) {
            if (actor.stats[0] > 0) {
                actor.stats[0]--;
            } else if (actor.stats[0] < 0) {
                if (actor.stats[16] > 0) {
                    actor.stats[16]--;
                    actor.stats[0] = 0;
                    actor.stats[14] = -2;
                }
                if (actor.stats[14] >= 0) {
                    actor.stats[1] = actor.stats[14];
                    actor.stats[0] = 0;
                } else if (actor.stats[14] == -2) {
                    actor.stats[0] = 0;
                    actor.stats[14] = -1;
                }
            }
        }
        // Only for spriteId 0, blinks the variant every other frame while timer is positive and at
        // most a quarter of stats[13]. For example, stats[13] of 100 blinks at a timer of 25 or
        // less.
        if (actor.timer > 0 && actor.stats[13] / 4 >= actor.timer && actor.spriteId == 0) {
            actor.spriteVariant = GameState.frameCounter % 2;
        }
        if (actor.timer == 0) {
            if (actor.spriteId == 0) {
                actor.spriteVariant = 0;
            }
            if (actor.timer == 0) {
                // aiState is set to -1 only if it is not already -1, so the death frame or sound
                // starts once, while stopMoving runs on every tick at timer 0.
                if (actor.aiState != -1) {
                    actor.aiState = -1;
                    if (actor.spriteId == 0) {
                        actor.setFrame(106);
                    } else {
                        GameState.playNow(12);
                        // (frameNo / 5) * 5 rounds the frame down to a multiple of 5, for example
                        // 17 to 15, before the facing is read from it.
                        actor.animPhase = actor.getDirection((actor.frameNo / 5) * 5);
                        actor.setFrameDefault(50);
                    }
                }
                actor.stopMoving();
            }
        } else if (actor.wasHit && actor.aiState != -2) {
            // A hit interrupts only once. saveState snapshots frame, position, velocity and flags
            // before the hit animation replaces them.
            actor.wasHit = false;
            saveState(actor);
            actor.aiState = -2;
            actor.animPhase = actor.getDirection((actor.frameNo / 5) * 5);
            actor.setFrameDefault(20);
        }
        switch (actor.aiState) {
            case -2:
                if (actor.spriteId == 0) {
                    actor.spriteVariant = GameState.frameCounter % 2;
                }
                actor.stopMoving();
                // When the hit animation ends, everything saveState stored is restored, including
                // position and velocity, so movement during the hit is undone. The actor then
                // resumes in state 0 whatever state it had before.
                if (actor.isAnimFinished()) {
                    actor.animPhase = (byte) actor.stats[11];
                    actor.setFrame(actor.stats[3]);
                    actor.flags = actor.stats[10];
                    actor.animIndex = actor.stats[4];
                    actor.animTick = actor.stats[5];
                    actor.position[0] = actor.stats[6];
                    actor.position[1] = actor.stats[7];
                    actor.velocity[0] = actor.stats[8];
                    actor.velocity[1] = actor.stats[9];
                    actor.aiState = 0;
                    actor.spriteVariant = 0;
                    break;
                }
                break;

            case -1:
                // After the death animation, stats[12] counts further calls up to aiParams[1].
                // Each one runs checkPlayerContact, and onSpawn runs once on the first. Past the
                // limit aiState becomes 255 and the actor deactivates, which the trigger at the
                // end detects.
                if (actor.isAnimFinished()) {
                    if (actor.stats[12] < actor.aiParams[1]) {
                        actor.checkPlayerContact();
                        if (!actor.started) {
                            actor.started = true;
                            actor.onSpawn();
                        }
                        actor.stats[12]++;
                    } else {
                        actor.aiState = 255;
                        actor.deactivate();
                    }
                    break;
                }
                break;
            default:
                // Script interpreter: reads opcodes and their operands from scriptData, starting
                // at cursor stats[1] and stopping before end stats[2]. It runs until a wait
                // command or the end. Reaching the end deactivates the actor, and either way the
                // cursor is stored back after the loop.
                if (actor.stats[0] == 0) {
                    byte[] script = GameState.scriptData;
                    int pc = actor.stats[1];
                    int end = actor.stats[2];
                    int running = 1;
                    while (running != 0) {
                        if (pc < end) {
                            byte command = script[pc++];
                            switch (command) {
                                // TCMD_CAMERA_MOVE_TO
                                case 11: {
                                    new StringBuffer().append("Actor: ").append(actor.actorId).append("  TCMD_CAMERA_MOVE_TO ").toString();
                                    short tileX = FixedMath.readShort(script, pc);
                                    pc += 2;
                                    short tileY = FixedMath.readShort(script, pc);
                                    pc += 2;
                                    // Mode 0 snaps the camera to the target at once. A non-zero
                                    // mode goes into camSteps, and the smooth position starts from
                                    // the current camera. Both positions are the tile values
                                    // shifted left by 8.
                                    int moveMode = script[pc++] & 255;
                                    GameState.camTargetX = tileX << 8;
                                    GameState.camTargetY = tileY << 8;
                                    GameState.camSmoothX = GameState.cameraPos[0] << 8;
                                    GameState.camSmoothY = GameState.cameraPos[1] << 8;
                                    if (moveMode == 0) {
                                        GameState.camSmoothX = GameState.camTargetX;
                                        GameState.camSmoothY = GameState.camTargetY;
                                    }
                                    GameState.camSteps = moveMode;
                                    if (moveMode == 0) {
                                        FixedMath.setPosition(GameState.camSmoothX >> 8, GameState.camSmoothY >> 8);
                                    }
                                    continue;
                                }
                                // TCMD_SPRITE_NEW
                                case 21: {
                                    new StringBuffer().append("Actor: ").append(actor.actorId).append("  TCMD_SPRITE_NEW ").toString();
                                    // Both paths consume the same 7 bytes after the sub-command
                                    // byte, so the cursor stays aligned whichever form is used.
                                    if ((script[pc++] & 255) == 99) {
                                        int spriteType = script[pc++] & 255;
                                        int spriteFrame = script[pc++] & 255;
                                        short spriteX = FixedMath.readShort(script, pc);
                                        pc += 2;
                                        short spriteY = FixedMath.readShort(script, pc);
                                        pc += 2;
                                        int spriteSlot = script[pc++] & 255;
                                        Actor.player.queueAction(spriteSlot, spriteType, spriteFrame, spriteX, spriteY);
                                        continue;
                                    }
                                    pc += 7;
                                    continue;
                                }
                                // set flag bits
                                case 23: {
                                    // The byte after the opcode is skipped, and the mask is a
                                    // 4-byte value read with FixedMath.readInt; clearing in the
                                    // next case uses the same layout.
                                    pc++;
                                    int mask = FixedMath.readInt(script, pc);
                                    pc += 4;
                                    actor.flags |= mask;
                                    continue;
                                }
                                // clear flag bits
                                case 24: {
                                    pc++;
                                    int mask = FixedMath.readInt(script, pc);
                                    pc += 4;
                                    actor.flags &= ~mask;
                                    continue;
                                }
                                // set facing
                                case 26:
                                    // One byte is skipped, and the next is used unsigned as the
                                    // frame for setFrameNow.
                                    pc++;
                                    actor.setFrameNow(script[pc++] & 255);
                                    continue;
                                // set position
                                case 30: {
                                    pc++;
                                    short posX = FixedMath.readShort(script, pc);
                                    pc += 2;
                                    short posY = FixedMath.readShort(script, pc);
                                    pc += 2;
                                    // Operands are shifted left by 8 into the fixed-point
                                    // position, so 10 becomes 2560.
                                    actor.position[0] = posX << 8;
                                    actor.position[1] = posY << 8;
                                    continue;
                                }
                                // set velocity
                                case 31: {
                                    pc++;
                                    short velX = FixedMath.readShort(script, pc);
                                    pc += 2;
                                    short velY = FixedMath.readShort(script, pc);
                                    pc += 2;
                                    actor.velocity[0] = velX << 8;
                                    actor.velocity[1] = velY << 8;
                                    continue;
                                }
                                // wait; stops the script for this update
                                case 42: {
                                    // A delay of 0 becomes -1, an open-ended wait that only the
                                    // resume logic at the top of this method ends. Any other delay
                                    // counts down by one per tick. pc already points past the
                                    // operand, so the next run continues after this command.
                                    int delay = script[pc++] & 255;
                                    if (delay == 0) {
                                        delay = -1;
                                    }
                                    actor.stats[0] = delay;
                                    running = 0;
                                    continue;
                                }
                                // event with parameter
                                case 43: {
                                    int event = script[pc++] & 255;
                                    int data = script[pc++] & 255;
                                    if (event == 15) {
                                        // Data 0 enables flag 16384 and any other value disables
                                        // it.
                                        if (data == 0) {
                                            actor.setFlags(16384);
                                        } else {
                                            actor.clearFlags(16384);
                                        }
                                    } else if (event == 34) {
                                        // Stores the cursor after this command as the resume point
                                        // used when a zero-delay wait ends.
                                        actor.stats[14] = pc;
                                    } else {
                                        // Every other event goes to TaskScheduler.triggerEvent
                                        // with the fixed arguments 3 and false.
                                        TaskScheduler.triggerEvent(event, data, 3, false);
                                    }
                                    new StringBuffer().append("Actor: ").append(actor.actorId).append("  EVENT ")
                                            .append("event:").append(event).append("param").append(data).toString();
                                    continue;
                                }
                                case 44: {
                                    int taskId = script[pc++] & 255;
                                    TaskScheduler.startTask(taskId, 0);
                                    continue;
                                }
                                // Unknown opcodes consume only their own byte, so the following
                                // bytes are read as opcodes.
                                default:
                                    continue;
                            }
                        }
                        // Reached only when the cursor reaches end: the actor deactivates, and the
                        // break leaves the while loop.
                        actor.deactivate();
                        break;
                    }
                    actor.stats[1] = pc;
                } else if (actor.spriteId == 0) {
                    // spriteId 0 fires on three frame ranges. Frames 10 to 14 aim with
                    // getDirection(10) from anchor 8. Frames 83 to 86 and 95 to 98 use slots 0 to
                    // 3 and 4 to 7, with facing from DIRECTION_TABLE[slot % 4]. A shot fires on
                    // every call in which the animation is finished and the frame is still in
                    // range.
                    if ((actor.frameNo >= 10 && actor.frameNo < 15) || (actor.frameNo >= 83 && actor.frameNo <= 86) || (actor.frameNo >= 95 && actor.frameNo <= 98)) {
                        int[] spawnPos = null;
                        if (actor.isAnimFinished()) {
                            if (actor.frameNo >= 83) {
                                int slot;
                                if (actor.frameNo >= 95) {
                                    slot = 4 + (actor.frameNo - 95);
                                } else {
                                    slot = actor.frameNo - 83;
                                }
                                spawnPos = FixedMath.copyOf2(actor.position);
                                // HIT_OFFSETS holds x,y pairs that are shifted into fixed point.
                                // For example, frame 96 gives slot 5, which uses offsets 10 and 11
                                // and facing DIRECTION_TABLE[1].
                                spawnPos[0] += Actor.HIT_OFFSETS[slot << 1] << 8;
                                spawnPos[1] += Actor.HIT_OFFSETS[(slot << 1) + 1] << 8;
                                actor.animPhase = Actor.DIRECTION_TABLE[slot % 4];
                            } else {
                                actor.animPhase = actor.getDirection(10);
                                spawnPos = SpriteLogic.computeAnchorPos(8, actor);
                            }
                            // Team 3 becomes the shot's collisionMask, and spread -1 applies the
                            // table's own jitter.
                            spawnActor(0, spawnPos, GameState.DIRECTIONS[actor.animPhase], 3, -1);
                            SpriteLogic.spawnProjectile(SpriteLogic.computeAnchorPos(8, actor), actor);
                        }
                    }
                } else if (actor.spriteId == 1) {
                    // spriteId 1 fires on frames 15 to 19 once their animation is finished. It
                    // uses team 4 and aims with getDirection(15).
                    if (actor.frameNo >= 15 && actor.frameNo < 20) {
                        if (actor.isAnimFinished()) {
                            actor.animPhase = actor.getDirection(15);
                            spawnActor(0, SpriteLogic.computeAnchorPos(8, actor), GameState.DIRECTIONS[actor.animPhase], 4, -1);
                            SpriteLogic.spawnProjectile(SpriteLogic.computeAnchorPos(8, actor), actor);
                        }
                    } else if (actor.frameNo >= 15 && actor.frameNo < 20 && actor.isAnimFinished()) {
                        actor.animPhase = actor.getDirection(15);
                        spawnActor(0, SpriteLogic.computeAnchorPos(8, actor), GameState.DIRECTIONS[actor.animPhase], 4, -1);
                    }
                }
                break;
        }
        // aiParams[2] packs a trigger in its tens digit and a reaction in its units digit, so 11
        // means trigger 1 with reaction 1. Trigger 1 fires on the call where the state went from
        // -1 to 255. Reaction 1 shows the game-over screen, and 0 does nothing.
        if (actor.aiParams[2] != 0) {
            int trigger = actor.aiParams[2] / 10;
            int reaction = actor.aiParams[2] % 10;
            int fired = 0;
            switch (trigger) {
                case 1:
                    if (actor.stats[15] == -1 && actor.aiState == 255) {
                        fired = 1;
                    }
                    break;

            }
            if (fired == 1) {
                switch (reaction) {
                    case 0:
                        break;

                    case 1:
                        GameScreens.showGameOver();
                        break;

                }
            }
        }
    }

    private static void saveState(Actor actor) {
        // The snapshot is read back by the -2 branch of updateActor from stats 3 to 11. Slots 0 to
        // 2, the script wait and cursor, are left alone, so the script resumes where it stopped.
        actor.stats[11] = actor.animPhase;
        actor.stats[3] = actor.frameNo;
        actor.stats[4] = actor.animIndex;
        actor.stats[5] = actor.animTick;
        actor.stats[6] = actor.position[0];
        actor.stats[7] = actor.position[1];
        actor.stats[10] = actor.flags;
        actor.stats[6] = actor.position[0];
        actor.stats[7] = actor.position[1];
        actor.stats[8] = actor.velocity[0];
        actor.stats[9] = actor.velocity[1];
    }

    public static void applyCommand(int command, int[] target, Actor actor) {
        // Applies a hit through onHit. While timer stays positive, it interrupts into -2 with
        // frame 66 or 20, depending on spriteId, unless the actor is already interrupted. At a
        // timer of 0 or below it enters dying state -1.
        actor.onHit(command, target);
        if (actor.timer > 0) {
            if (actor.aiState != -2) {
                // aiState is set before saveState here, which is harmless because saveState does
                // not record aiState.
                actor.aiState = -2;
                saveState(actor);
                actor.animPhase = actor.getDirection((actor.frameNo / 5) * 5);
                if (actor.spriteId == 0) {
                    actor.setFrameDefault(66);
                } else {
                    actor.setFrameDefault(20);
                }
            }
        } else {
            actor.aiState = -1;
            if (actor.spriteId == 0) {
                // An actor with aiType 1 is cast to PlayerActor, so every aiType 1 actor reaching
                // this point must be one.
                if (actor.aiType == 1) {
                    ((PlayerActor) actor).resetGame();
                } else {
                    actor.stopMoving();
                    actor.setFrame(106);
                }
            } else {
                // animPhase is halved to match facingCount 4, for example 6 becomes 3, before
                // frame 146.
                actor.animPhase /= 2;
                actor.facingCount = 4;
                actor.setFrameDefault(146);
            }
        }
    }

    /**
     * Runs the entry action for the new state, then always stores state in aiState, including
     * values with no case.
     */
    static void setState(int state, Actor actor) {
        switch (state) {
            case 5:
                Actor.player.resetState();
                actor.setFrameDefault(actor.frameNo + 1);
                break;

            case 6:
                actor.stats[4] = 15;
                Actor.player.setFrameDefault(20);
                break;

            case 7: {
                actor.zOffset = 300 << 8;
                Actor.player.clearFlags(536870912);
                GameLogic.activateUnit(5);
                FixedMath.setCameraMode(1);
                Actor.player.animPhase = 4;
                Actor.player.resetState();
                actor.locked = true;
                // capture a 50x50 snapshot of the map around the actor
                int snapX = (actor.position[0] >> 8) - 156 + 123;
                int snapY = (actor.position[1] >> 8) - 36 + 3;
                Image snapshot = Image.createImage(50, 50);
                int oldCamX = GameState.cameraPos[0];
                int oldCamY = GameState.cameraPos[1];
                int viewX = snapX;
                int viewY = snapY;
                // If a 176 by 204 view from the corner would run past the map's right or bottom
                // edge (mapCols or mapRows times 16), the view is moved back. The 50 by 50 area
                // then sits at the view's far edge, and drawTiled is offset by the difference.
                if (snapX + 176 > (GameState.mapCols << 4)) {
                    viewX = snapX + 50 - 176;
                }
                if (snapY + 204 > (GameState.mapRows << 4)) {
                    viewY = snapY + 50 - 204;
                }
                // The camera moves to the snapshot view, tiles are drawn into the image, and then
                // camera and scroll return to their old values. The restore must follow the draw,
                // or the next frame renders from the snapshot view.
                FixedMath.setPosition(viewX, viewY);
                Graphics snapGraphics = snapshot.getGraphics();
                snapGraphics.setClip(0, 0, 50, 50);
                TaskScheduler.scrollView(0, viewX, viewY);
                TaskScheduler.drawTiled(snapGraphics, viewX - snapX, viewY - snapY);
                FixedMath.setPosition(oldCamX, oldCamY);
                TaskScheduler.scrollView(0, oldCamX, oldCamY);
                Actor.hudImage = snapshot;
                break;
            }
            case 8: {
                Actor.player.setFrame(122);
                // Copies stats 2 and 3 into stats 0 and 1 and sets stats[6] to 25. spawnAt and the
                // timed unit then both read those values.
                actor.stats[0] = actor.stats[2] + GameState.randomRange(0, 0);
                actor.stats[1] = actor.stats[3] + GameState.randomRange(0, 0);
                actor.stats[6] = 25;
                SpriteLogic.spawnAt(actor.stats, (byte) 3, actor.position);
                Actor timed = GameLogic.createTimedUnit(16, 28, actor.stats[0], actor.stats[1], actor.stats[6], 0);
                timed.setFlags(64);
                timed.zOffset = 256000;
                break;
            }
            case 9:
                Actor.player.resetState();
                // Clears masks 2 and 4 in stats[5] through GameState.clearFlag.
                actor.stats[5] = GameState.clearFlag(actor.stats[5], 2);
                actor.stats[5] = GameState.clearFlag(actor.stats[5], 4);
                break;
        }
        actor.aiState = state;
    }

    /**
     * Does nothing while paused. Otherwise it scans each non-null slot below actorCount. A live
     * spriteId 1 actor whose hit rect overlaps this actor's bounds is stopped and gets sprite 23,
     * frame 28, timer 0 and state 5. aiType 1 actors pass the first test but change only if
     * spriteId is also 1.
     */
    public static void triggerNearbyActors(Actor actor) {
        if (GameState.paused) {
            return;
        }
        for (int i = 0; i < Actor.actorCount; i++) {
            Actor other;
            if ((other = Actor.actorsByIndex[i]) != null) {
                if (other.timer > 0 && (Actor.actorsByIndex[i].aiType == 1 || Actor.actorsByIndex[i].spriteId == 1)) {
                    if (GameLogic.rectsOverlap(actor.bounds, Actor.actorsByIndex[i].getHitRect())) {
                        if (Actor.actorsByIndex[i].spriteId == 1 && Actor.actorsByIndex[i].timer > 0) {
                            Actor.actorsByIndex[i].stopMoving();
                            Actor.actorsByIndex[i].sprite = GameState.sprites[23];
                            Actor.actorsByIndex[i].setFrameAnim(28, true);
                            Actor.actorsByIndex[i].timer = 0;
                            Actor.actorsByIndex[i].aiState = 5;
                        }
                    }
                }
            }
        }
    }

    static void drawStacked(Graphics g, int x, int y, Actor actor) {
        // Draws a vertical stack in steps of 36 using sheet 29: frame 16 segments, the linked
        // actor, and this actor on top at (x, y). aiParams[3] overrides the base frame, which
        // defaults to 4, and stats[1] is the segment count.
        int baseFrame = 4;
        if (actor.aiParams[3] != -1) {
            baseFrame = actor.aiParams[3];
        }
        if (actor.aiState == 2) {
            // In state 2, unless the linked actor shows frame baseFrame + 2, this draws end frame
            // baseFrame + 1 at row aiParams[2], segments above it and the linked actor above
            // those. For example, aiParams[2] of 5 with stats[1] of 2 gives segments at rows 4 and
            // 3 and the linked actor at row 2.
            if (actor.linkedActor.frameNo != 6 + baseFrame - 4) {
                GameLogic.drawSprite(29, g, baseFrame + 1, x, y + actor.aiParams[2] * 36, 0);
                actor.linkedActor.renderSprite(g, x, y + 36 * (actor.aiParams[2] - 1 - actor.stats[1]));
                for (int i = 1; i < actor.stats[1] + 1; i++) {
                    GameLogic.drawSprite(29, g, 16, x, y + 36 * (actor.aiParams[2] - i), 0);
                }
            } else {
                actor.linkedActor.renderSprite(g, x, y + 36 * actor.aiParams[2]);
            }
        } else if (actor.aiState == 3) {
            // States 3 and 1 draw stats[1] segments from the top down, with the linked actor
            // directly below them.
            for (int i = 0; i < actor.stats[1]; i++) {
                GameLogic.drawSprite(29, g, 16, x, y + i * 36, 0);
            }
            actor.linkedActor.renderSprite(g, x, y + actor.stats[1] * 36);
        } else if (actor.aiState == 1) {
            for (int i = 0; i < actor.stats[1]; i++) {
                GameLogic.drawSprite(29, g, 16, x, y + i * 36, 0);
            }
            actor.linkedActor.renderSprite(g, x, y + actor.stats[1] * 36);
        }
        actor.renderSprite(g, x, y);
    }

    static void drawStatusIcon(Graphics g, int x, int y, Actor actor) {
        actor.renderSprite(g, x, y);
        // Overlay frame 36 shows when aiParams[1] is 10 or more; frame 37 shows otherwise,
        // including for negative values.
        if (actor.aiParams[1] / 10 > 0) {
            GameLogic.drawSprite(23, g, 36, x, y, 0);
        } else {
            GameLogic.drawSprite(23, g, 37, x, y, 0);
        }
    }

    /**
     * Sets velocity toward the waypoint, then picks a frame from its sign. Any horizontal motion
     * gives frame 8, with flag 1 cleared when moving right and kept when moving left.
     * Vertical-only motion gives frame 10, and a stopped actor keeps its frame. Flags 1 and 2 are
     * set first, so flag 2 always stays set.
     */
    public static void chooseFacing(Actor actor) {
        computeVelocity(actor);
        actor.setFlags(1);
        actor.setFlags(2);
        if (!(actor.velocity[0] > 0)) {
            if (!(actor.velocity[0] < 0)) {
                if (!(actor.velocity[1] > 0)) {
                    if (!(actor.velocity[1] < 0)) {
                        return;
                    }
                }
            } else {
                actor.setFrame(8);
                return;
            }
            actor.setFrame(10);
        } else {
            actor.setFrame(8);
            actor.clearFlags(1);
        }
    }

    static void computeVelocity(Actor actor) {
        // aiState doubles as an index, so the target is the pair at aiParams[aiState] and [aiState
        // + 1], in whole units. aiParams[0] is the per-axis fixed-point speed cap. For example, a
        // cap of 512 with target 10 (2560) and position 1000 gives 1560, which is clamped to 512.
        actor.velocity[0] = (actor.aiParams[actor.aiState] << 8) - actor.position[0];
        actor.velocity[1] = (actor.aiParams[actor.aiState + 1] << 8) - actor.position[1];
        if (actor.velocity[0] > actor.aiParams[0]) {
            actor.velocity[0] = actor.aiParams[0];
        } else if (actor.velocity[0] < -actor.aiParams[0]) {
            actor.velocity[0] = -actor.aiParams[0];
        }
        if (actor.velocity[1] > actor.aiParams[0]) {
            actor.velocity[1] = actor.aiParams[0];
        } else if (actor.velocity[1] < -actor.aiParams[0]) {
            actor.velocity[1] = -actor.aiParams[0];
        }
    }

    public static void drawHealthBar(Graphics g, int x, int y, Actor actor) {
        // Blinks once timer falls to a third of savedState or less; with savedState 90, that means
        // at 30 or below. While timer is positive, it draws text 102 and a bar of timer against
        // savedState, and lowers aiParams[3] by one per draw down to 0.
        if (actor.timer <= actor.savedState / 3) {
            // tick is shared by all actors. The variant is 0 for ticks 1–4 and 1 for ticks 5–9, and it
            // is left unchanged on the tick that wraps to 0.
            tick++;
            if (tick >= 10) {
                tick = 0;
            } else if (tick < 5) {
                actor.spriteVariant = 0;
            } else {
                actor.spriteVariant = 1;
            }
        }
        actor.renderSprite(g, x, y);
        if (actor.timer > 0) {
            GameState.textFont.setPalette(3);
            GameState.textFont.drawString(g, GameState.textTable[102], 44, 2, 17);
            SpriteLogic.drawHealthBar(g, 9, 10, 70, actor.timer, actor.savedState);
            actor.aiParams[3]--;
            if (actor.aiParams[3] < 0) {
                actor.aiParams[3] = 0;
            }
        }
    }
}
