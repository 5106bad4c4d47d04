/*
 * Runs the AI, damage, collision and drawing of several unit kinds through one Actor subclass,
 * with each overridden hook switching on aiType. Type 100 units have idle, chase, path, patrol,
 * stagger, death and respawn stages. Type 101 is a turning gun the player or a type-103 gunner
 * mounts, 102 pops up to fire bursts, and 104 is a sweeping gun. Type 107 is a drivable,
 * optionally scripted vehicle whose turret lives in linkedActor. loadFrames sizes stats before
 * activate fills them; updateAI then advances the unit on each call and paint draws it. Instances
 * share the alarm that alertNearby raises and tickAlarm counts down.
 */
import javax.microedition.lcdui.Graphics;

public final class TankUnit extends Actor {

    /**
     * Unit state built by GameLogic.createUnitState in activate. frames[0] doubles as the shot
     * kind passed to ActorLogic.spawnActor, and tryAttack, updateCooldowns, isReady and isLanded
     * all read or advance this array.
     */
    public int[] frames = null;
    /**
     * Five-slot script cursor for a scripted type-107, bound in activate only when aiParams[0] is
     * not -1. runScript reads slot 1 as the script end, slot 2 as the read position and slot 3 as
     * the hold countdown, and bumps slot 4 for each command.
     */
    public int[] handle = null;
    /**
     * Enemy a type-100 is aiming at or chasing. findNearestEnemy, alertNearby and the return-home
     * stage write it, and the aiming and firing stages read its position.
     */
    private Actor target = null;
    /**
     * Rect offsets added to the position for a type-100 hit box. Positions carry 8 fractional bits
     * (paint shifts them right by 8), so 1020 spans just under 4 pixels each way.
     */
    private static int[] hitBox = {-1020, -1020, 1020, 1020};
    /**
     * Raised by alertNearby and cleared by tickAlarm once alarmTimer runs out. While it is set, an
     * unmounted type-103 gunner remounts its gun.
     */
    private static boolean alarmActive;
    /**
     * Ticks left on the alarm. alertNearby resets it to 200 every time it is raised, even when the
     * alarm is already on.
     */
    private static int alarmTimer;
    /**
     * Copy of the point last passed to alertNearby. Type-100 units that can path move toward it,
     * and the others turn to face it.
     */
    private static int[] alarmTarget = FixedMath.newVec2(0, 0);
    /**
     * Shared wait, counted in calls to pursue, between lobbed shots for units whose frames[0] is
     * 2. At 0 a lob is tried on every call.
     */
    public static int searchInterval = 0;
    /**
     * Per-unit counter compared against searchInterval in pursue. It is reset to 0 only when a lob
     * is actually fired.
     */
    private int searchTicks = 0;
    /**
     * Seven-int segment state that GameLogic.initSegment fills in moveTo and that stepAlongSegment
     * advances in the path-following stage. activate allocates it for type 100 only.
     */
    private int[] route = null;
    /**
     * Path data taken from GameLogic.takePath right after findPath succeeds. Every successful
     * moveTo replaces it.
     */
    private int[] pathBuffer = null;
    /**
     * Added to each offset in computeOffsetPoint. With both entries zero, the point depends only
     * on the distance and the angle.
     */
    private static int[] zeroOffset = {0, 0};
    /**
     * Rect offsets used for type-107 bounds, its hit box and the blocked-area test in handleInput.
     * 8160 and 6120 are about 32 and 24 pixels on each side of the position.
     */
    private static int[] viewBounds = {-8160, -6120, 8160, 6120};
    /**
     * Cannon muzzle offsets in whole pixels, stored as x,y pairs for turret directions 0 to 4.
     * Directions 5 to 7 reuse the pair for 8 minus the direction with x negated. For direction 6,
     * the pair at index 2 (15, -20) gives -15, -20 pixels.
     */
    private static int[] offsetTable = {6, -38, 14, -33, 15, -20, 3, -14, -7, -12};
    /**
     * aiType values skipped by a manned vehicle's second, wider target search, so an actor of
     * these types is never picked as the cannon target.
     */
    private static int[] avoidTypes = {107, 111, 9, 36};
    /**
     * Muzzle distance from the vehicle centre along the aim, indexed by aiParams[2]. 9180 is about
     * 36 pixels.
     */
    private static int[] spreadOffsets = {9180, 9180};
    /**
     * Vertical shift of the muzzle and the aim point, indexed by aiParams[2]. -1632 moves them
     * about 6.4 pixels up.
     */
    private static int[] yOffsets = {-1632, -1632};

    public TankUnit() {
    }

    /**
     * A record whose slot 4 holds 101 to 103 also picks the starting frame from that value. Any
     * other value leaves the frame as the Actor constructor set it.
     */
    TankUnit(int spriteIndex, int x, int y, int[] record) {
        super(spriteIndex, x, y, record);
        if (record[4] >= 101 && record[4] <= 103) {
            this.frameNo = record[4];
            this.setFrame(this.frameNo);
        }
    }

    /**
     * Type 104 ignores damage here; acceptHit destroys it through explode instead. Type 107 goes
     * through applyDamage, so hits under its aiParams[6] threshold are dropped.
     */
    @Override
    public final void takeDamage(int amount) {
        switch (this.aiType) {
            case 104:
                return;

            case 107:
                this.applyDamage(amount);
                return;

            default:
                super.takeDamage(amount);
        }

    }

    /**
     * Eight-way direction index from this unit toward the player, using the same vecToDir8
     * argument order as getDirectionIndex.
     */
    private int getAngleToPlayer() {
        return FixedMath.vecToDir8(Actor.player.position, this.position);
    }

    /**
     * Type 100 and the default case build a fresh rect from a fixed offset table around the
     * position. Types 101 and 102 return getBounds, and type 107 returns the view rect.
     */
    @Override
    public final int[] getHitRect() {
        final int[] rect = new int[4];

        switch (this.aiType) {
            case 100:
                FixedMath.addOffsetRect(TankUnit.hitBox, rect, this.position);
                return rect;

            case 101:
                return this.getBounds();

            case 102:
                return this.getBounds();

            case 107:
                return this.getViewBounds();

            default:
                FixedMath.addOffsetRect(Actor.PLAYER_HIT_RECT, rect, this.position);
                return rect;
        }
    }

    /**
     * Type 100 can interact only while its timer, the value that heal raises and the death checks
     * compare with zero, is above zero. Types 101, 106 and 108 never interact, and all other types
     * always do.
     */
    @Override
    protected final boolean canInteract() {
        switch (this.aiType) {
            case 100:
                if (this.timer > 0) {
                    return true;
                }
                return false;

            case 101:
                return false;

            case 106:
                return false;

            case 108:
                return false;

            default:
                return true;
        }
    }

    /**
     * A type-100 touches the player except while dying (stage 5) or waiting to respawn (stage 7).
     * It never touches actors with spriteId 0 or 1, and touches anything else only while its timer
     * is above zero. Types 101 and 102 skip their linked actor, and type 107 accepts every actor.
     */
    @Override
    protected final boolean canInteractWith(Actor unit) {
        switch (this.aiType) {
            case 100:
                if (unit == PlayerActor.instance) {
                    if (this.aiState != 5 && this.aiState != 7) {
                        return true;
                    }
                    return false;
                } else if (unit.spriteId == 1 || unit.spriteId == 0) {
                    return false;
                } else if (this.timer > 0) {
                    return true;
                } else {
                    return false;
                }

            case 101:
            case 102:
                if (this.linkedActor != null && unit == this.linkedActor) {
                    return false;
                }
                return true;

            case 107:
                return true;

            default:
                return false;
        }
    }

    /**
     * Uses the first free slot of a 40-entry queue and returns its index, or -1 when all slots are
     * taken. In that case the unit is not registered.
     */
    public static int registerUnit(Actor unit) {
        if (Actor.spawnQueue == null) {
            Actor.spawnQueue = new Actor[40];
        }
        for (int index = 0; index < Actor.spawnQueue.length; index++) {
            if (Actor.spawnQueue[index] == null) {
                Actor.spawnQueue[index] = unit;
                // Set so the unit counts as live for the needsUpdate tests that the actor scans in
                // this class apply.
                unit.needsUpdate = true;
                return index;
            }
        }
        return -1;
    }

    @Override
    public final void reset() {
        super.reset();
    }

    /**
     * Type 107 reports the fixed view rect around its position, the same rect that getHitRect
     * gives it.
     */
    @Override
    public final int[] getBounds() {
        switch (this.aiType) {
            case 107:
                return this.getViewBounds();

            default:
                return super.getBounds();
        }
    }

    /**
     * A type-100 in the first sub-stage of attack stage 11 reports height 2560. pursue looks for
     * exactly this height to aim a shot upward at such a unit.
     */
    @Override
    protected final int getHeight() {
        switch (this.aiType) {
            case 100:
                if (this.aiState == 11) {
                    if (this.subState == 0) {
                        return 2560;
                    }
                    return super.getHeight();
                } else {
                    return super.getHeight();
                }

            default:
                return super.getHeight();
        }
    }

    @Override
    public final void onTrigger(int hitIndex, int[] pushOut) {
        switch (this.aiType) {
            case 107:
                // A type-107 that is not the player's own vehicle (data[2] 0) shoves the local
                // player out of its way instead of colliding, then drives on through.
                if (Actor.actorsByIndex[hitIndex] == Actor.player && this.aiParams[2] == 0) {
                    FixedMath.copy2(Actor.player.velocity, this.velocity);
                    SpriteLogic.nudgeAlongDirection(GameLogic.originOf(this), 816, Actor.player);
                    Actor.player.stopMoving();
                    FixedMath.add2(this.velocity, Actor.player.position, Actor.player.position);
                    this.tickVelocity();
                    return;
                }
                // Other actors take 50 damage when struck. Another type-107 takes it only once it
                // is already a wreck in stage 5.
                if (Actor.actorsByIndex[hitIndex].aiType != 107) {
                    Actor.actorsByIndex[hitIndex].takeDamage(50);
                } else if (Actor.actorsByIndex[hitIndex].aiState == 5) {
                    Actor.actorsByIndex[hitIndex].takeDamage(50);
                }
                // A type-100 that is run over dies outright. Its timer is zeroed, and flag 1
                // mirrors it when the vehicle's x is not greater than its own. It goes to frame
                // 136 in stage 9 at zOffset -10240, and stage 9 then waits for that animation or
                // for a live vehicle over it.
                if (Actor.actorsByIndex[hitIndex].aiType == 100) {
                    TankUnit tank = (TankUnit) Actor.actorsByIndex[hitIndex];
                    tank.timer = 0;
                    if (this.position[0] <= tank.position[0]) {
                        tank.setFlags(1);
                    }
                    tank.setFrame(136);
                    tank.aiState = 9;
                    tank.wasHit = false;
                    tank.zOffset = -10240;
                }
                // A scripted vehicle (stats[14] is 1) drives on with tickVelocity instead of being
                // pushed back. So does any vehicle that meets a type-10 actor.
                if (this.stats[14] == 1) {
                    this.tickVelocity();
                    return;
                }
                if (Actor.actorsByIndex[hitIndex].aiType == 10) {
                    this.tickVelocity();
                    return;
                }
                if (Actor.actorsByIndex[hitIndex].aiType == 9) {
                    // Against type 9, half the velocity (-128 on the 256 scale) is removed before
                    // driving on through.
                    final int[] push = FixedMath.newVec2(0, 0);
                    FixedMath.scale2(-128, this.velocity, push);
                    FixedMath.add2(this.velocity, push, this.velocity);
                    this.tickVelocity();
                    return;
                }
                // Every other contact falls back to the Actor push-out handling.
                super.onTrigger(hitIndex, pushOut);
                return;

            default:
                super.onTrigger(hitIndex, pushOut);
        }
    }

    @Override
    public final void applyVelocity(int[] offset) {
        switch (this.aiType) {
            case 107:
                // Scripted vehicles move by tickVelocity only, so the offset and the wall checks
                // are skipped for them.
                if (this.stats[14] == 1) {
                    this.tickVelocity();
                    return;
                }
                FixedMath.add2(this.position, offset, this.position);
                // Movement with both axes non-zero is clamped by SpriteLogic.clampToWalls.
                // Axis-aligned movement asks for a slide direction instead.
                if (this.velocity[0] != 0 && this.velocity[1] != 0) {
                    SpriteLogic.clampToWalls(this);
                } else {
                    int dir;

                    // findSlideDirection returning -1 means no free direction, and the unit stays
                    // where it is without clearing its path.
                    if ((dir = SpriteLogic.findSlideDirection(6, this)) == -1) {
                        return;
                    }
                    // If the free direction matches the hull direction stats[3], the vehicle steps
                    // DIRECTIONS scaled by 816 that way when the spot is free. Otherwise it enters
                    // turning stage 7 with stats[11] as the direction to turn to.
                    if (this.stats[3] == dir) {
                        final int next[] = FixedMath.newVec2(0, 0);
                        FixedMath.scale2(816, GameState.DIRECTIONS[dir], next);
                        FixedMath.add2(this.position, next, next);
                        if (this.canMoveTo(next)) {
                            FixedMath.copy2(this.position, next);
                        }
                    } else {
                        this.changeState(7);
                        this.stats[11] = dir;
                    }
                }
                // After both the clamp and the slide paths, velocity is cleared and the sprite is
                // placed, so no slide carries into the next tick.
                this.stopMoving();
                this.updateSpritePos();
                return;

            default:
                super.applyVelocity(offset);
        }
    }

    @Override
    public final void activate() {
        switch (this.aiType) {
            case 100:
                // spawn options are packed as decimal digits
                int options = this.aiParams[1];
                // The digits, from the lowest up, set option bits 4, 1, 2, 8 and 16 in stats[8]. A
                // digit other than 1 leaves its bit clear. For 10101, bits 4, 2 and 16 are set.
                if (options % 10 == 1) {
                    this.setFlag(4);
                }
                options /= 10;
                if (options % 10 == 1) {
                    this.setFlag(1);
                }
                options /= 10;
                if (options % 10 == 1) {
                    this.setFlag(2);
                }
                options /= 10;
                if (options % 10 == 1) {
                    this.setFlag(8);
                }
                options /= 10;
                if (options % 10 == 1) {
                    this.setFlag(16);
                }
                // frames, route and the 8-way facing are prepared before the starting mode is
                // chosen, because the stages picked below and their later updates use them.
                this.frames = GameLogic.createUnitState(this.aiParams[0]);
                this.route = new int[7];
                this.facingCount = 8;
                this.collisionMask = 3;
                // Option 2 sets up a back-and-forth walk on one axis. aiParams[2] picks x (0) or y
                // (1), and aiParams[3] and aiParams[4] give the two ends in pixels from the spawn
                // point. At x 25600 with ends -20 and 30, the limits are 20480 and 33280. Any
                // other axis value leaves both limits at zero.
                if (this.hasFlag(2)) {
                    final int direction = this.aiParams[2];
                    if (direction == 0) {
                        this.stats[10] = this.position[0] + (this.aiParams[3] << 8);
                        this.stats[11] = this.position[0] + (this.aiParams[4] << 8);
                    } else if (direction == 1) {
                        this.stats[10] = this.position[1] + (this.aiParams[3] << 8);
                        this.stats[11] = this.position[1] + (this.aiParams[4] << 8);
                    }
                    this.aiState = 2;
                    this.playAnim(6);
                } else if (this.hasFlag(8)) {
                    this.stats[1] = this.position[0] + (this.aiParams[3] << 8);
                    this.stats[2] = this.position[1] + (this.aiParams[4] << 8);
                    this.startPatrol();
                } else {
                    // With neither option, the unit starts idle in stage 0 and searches on each
                    // update.
                    this.startIdle();
                }
                return;

            case 101:
                // stats[0] is 4096 times aiParams[0]. The barrel angle stats[1] is the 16-way
                // spawn facing in degrees minus 90, so facing 4 gives 90 - 90 = 0. stats[2] keeps
                // that starting angle as the centre for rotate's limited mode.
                this.facingCount = 16;
                this.stats[0] = 4096 * this.aiParams[0];
                this.frames = GameLogic.createUnitState(1);
                int gunDir = (this.animPhase * 360) / 16;
                this.stats[1] = (gunDir - 90 + 360) % 360;
                this.stats[2] = this.stats[1];
                // Stage 3 waits for the player to come close enough to mount the gun.
                this.aiState = 3;
                this.setFrameDefault(0);
                GameLogic.loadUnitStats(this.frames);
                return;

            case 102:
                this.frames = GameLogic.createUnitState(this.aiParams[0]);
                // Stage 8 is a one-tick start-up that updateAI turns into the hidden stage 0.
                this.setState(8);
                return;

            case 103:
                // Counters are zeroed, and stage 4 makes the first updateAI link the gunner to the
                // gun named by aiParams[0].
                this.stats[0] = 0;
                this.stats[1] = 0;
                this.stats[5] = 0;
                this.aiState = 4;
                this.collisionMask = (byte) GameState.setFlag(this.collisionMask, 3);
                return;

            case 104:
                // The gun starts at angle 90, sweeping toward larger angles (stats[3] is 1). Stage
                // 0 moves to the firing stage on the first update.
                this.animPhase = 2;
                this.facingCount = 4;
                this.stats[0] = 90;
                this.stats[3] = 1;
                this.frames = GameLogic.createUnitState(1);
                GameLogic.loadUnitStats(this.frames);
                this.collisionMask = (byte) GameState.setFlag(this.collisionMask, 3);
                this.aiState = 0;
                this.setFlags(16);
                return;

            case 107:
                this.frames = GameLogic.createUnitState(7);
                GameLogic.loadUnitStats(this.frames);
                if (this.aiParams[2] == 1) {
                    this.collisionMask = 3;
                } else {
                    this.collisionMask = 4;
                }
                // The units digit of aiParams[1] is the hull direction stats[3], and the tens
                // digit is the turret direction stats[4]: 62 gives hull 2 and turret 6. Both are
                // also stored as angles in stats[1] and stats[2]. stats[11], a shared
                // wanted-direction slot, starts at the turret direction.
                int entryAngle = this.aiParams[1];
                this.stats[3] = entryAngle % 10;
                entryAngle /= 10;
                this.stats[4] = entryAngle % 10;
                this.stats[1] = FixedMath.dirToAngle(this.stats[3]);
                this.stats[2] = FixedMath.dirToAngle(this.stats[4]);
                this.stats[11] = this.stats[4];
                this.stats[23] = 0;
                // stats[10] is the target search range: aiParams[4] shifted left by 12, or 16
                // pixels per step. Script event 16 can replace it later.
                this.stats[10] = this.aiParams[4] << 12;
                this.facingCount = 8;
                this.spriteVariant = this.aiParams[2];
                // stats[7] keeps the script id. -1 marks an unscripted vehicle, and updateAI runs
                // the script only when the id differs from -1.
                this.stats[7] = this.aiParams[0];
                // linkedActor here holds the turret body drawn and animated with this tank. It is
                // not a controlling unit.
                this.linkedActor = new Actor(24, 8, 0, 0, GameState.scratchVec3, GameState.scratchVec3, null, (byte) 107);
                this.linkedActor.spriteVariant = this.aiParams[2];
                // An unscripted vehicle starts unmanned in stage 2 with turret order 4.
                // spawnMarker fills children[0], which paint reads.
                this.changeState(2);
                this.changeOrder(4);
                this.spawnMarker();
                // A script id binds the five-slot handle and marks the vehicle as scripted
                // (stats[14] is 1). The vehicle then switches to driving stage 0 and order 0.
                if (this.aiParams[0] != -1) {
                    this.handle = new int[5];
                    TaskScheduler.bindHandle(this.handle, this.aiParams[0]);
                    this.stats[14] = 1;
                    this.changeState(0);
                    this.changeOrder(0);
                }
                return;

            default:
                break;
        }
    }

    /**
     * Draws per type, with cx and cy as the camera origin in pixels, which positions match after
     * the shift right by 8.
     */
    @Override
    public final void paint(Graphics g, int cx, int cy) {
        switch (this.aiType) {
            case 100:
                // A hidden unit, such as one waiting to respawn, draws nothing, not even a shadow.
                if ((this.flags & 8388608) != 0) {
                    return;
                }
                // Palette variant 1 is used only on the first animation frame of sequences 20-24,
                // 50-54 and 83-87. The variant and palette are set back to 0 afterwards, so the
                // next sprite drawn starts from the default.
                this.spriteVariant = 0;
                if ((this.frameNo >= 20 && this.frameNo < 25 || this.frameNo >= 83 && this.frameNo < 88 || this.frameNo >= 50 && this.frameNo < 55) && this.animIndex == 0) {
                    this.spriteVariant = 1;
                }
                final int px = (this.position[0] >> 8) - cx;
                final int py = (this.position[1] >> 8) - cy;
                this.renderSprite(g, px, py);
                // Units with aiParams[0] equal to 4 draw an extra layer from sprite 35 on the same
                // frame.
                if (this.aiParams[0] == 4) {
                    this.sprite.drawAFrameWith(g, this.frameNo, this.animIndex, px, py, this.flags, 0, 0, GameLogic.getSprite(35));
                }
                this.paintShadow(g);
                this.spriteVariant = 0;
                this.sprite.setPalette(0);
                return;

            case 101:
                if (this.sprite != null) {
                    super.paint(g, cx, cy);
                    // While mounted (stage 1), an overlay frame from sprite 3 is drawn,
                    // alternating its animation frame every game frame. Phases above 8 mirror
                    // back, so phase 11 uses 54 + 5 = 59.
                    if (this.aiState == 1) {
                        int frameIndex = 54 + this.animPhase;
                        if (this.animPhase > 8) {
                            frameIndex = 54 + (16 - this.animPhase);
                        }
                        GameLogic.getSprite(3).drawAFrame(g, frameIndex, GameState.frameCounter % 2, (this.position[0] >> 8) - cx, (this.position[1] >> 8) - cy, this.flags, 0, 0);
                    }
                }
                return;

            case 107:
                // While GameState.hasTasks is set, the vehicle, its turret and its marker are not
                // drawn at all.
                if (GameState.hasTasks) {
                    this.children[0].setFlags(8388608);
                    return;
                }
                this.children[0].clearFlags(8388608);
                super.paint(g, cx, cy);
                this.linkedActor.paint(g, cx, cy);
                // The marker shows on a manned vehicle except in orders 1, 4, 6 and 7. On an
                // unmanned variant-1 vehicle it shows only in orders 1, 3 and 8, and an unmanned
                // variant-0 vehicle never shows it.
                boolean show = false;
                if (this.stats[15] == 1) {
                    switch (this.subState) {
                        case 1:
                        case 4:
                        case 6:
                        case 7:
                            show = false;
                            break;
                        default:
                            show = true;
                            break;
                    }
                } else if (this.aiParams[2] == 1) {
                    switch (this.subState) {
                        case 1:
                        case 3:
                        case 8:
                            show = true;
                            break;
                        default:
                            show = false;
                            break;
                    }
                } else {
                    show = false;
                }
                if (show) {
                    // Order 2 uses marker frame 34, and other orders use 21 or 22 by variant. The
                    // marker sits on the aim point kept in stats[19] and stats[20].
                    int s = 0;
                    if (this.subState == 2) {
                        s = 34;
                    } else {
                        if (this.aiParams[2] == 1) {
                            s = 21;
                        } else {
                            s = 22;
                        }
                    }
                    this.children[0].setFrameNow(s);
                    final int[] next = FixedMath.newVec2(this.stats[19], this.stats[20]);
                    this.children[0].setPosition(next);
                    this.children[0].clearFlags(8388608);
                } else {
                    this.children[0].setFlags(8388608);
                }
                this.paintShadow(g);
                return;

            default:
                super.paint(g, cx, cy);
        }
    }

    /**
     * Advances the unit's stage machine by one step. aiState holds the stage and subState the
     * sub-stage; for type 107, subState is the turret order.
     */
    @Override
    public final void updateAI() {
        // A falling unit is handled entirely by updateFalling for that call.
        if (this.updateFalling()) {
            return;
        }
        // Bit 536870912 skips the AI. attachTo sets it on the player when the player mounts a gun,
        // and detach clears it.
        if ((this.flags & 536870912) != 0) {
            return;
        }
        switch (this.aiType) {
            case 100: {
                // wasHit reports a hit. A living tank staggers (stage 4), remembering its position
                // to return to; a dead one plays the death stage.
                if (this.wasHit) {
                    this.wasHit = false;
                    if (this.timer > 0) {
                        this.aiState = 4;
                        this.playAnim(4);
                        this.stats[1] = this.position[0];
                        this.stats[2] = this.position[1];
                        // Bit 1 of stats[13] marks the stand-and-fire attack mode. A staggered
                        // unit in that mode stops at once and resumes attacking when the stagger
                        // ends.
                        if ((this.stats[13] & 1) != 0) {
                            this.stopMoving();
                        }
                    } else {
                        // With no timer left, the unit dies: it plays one of two sounds at random,
                        // starts the death animation, and clears collision bit 3 so it no longer
                        // blocks.
                        this.aiState = 5;
                        if (GameState.randomRange(0, 1) == 1) {
                            GameState.playNow(12);
                        } else {
                            GameState.playNow(11);
                        }
                        this.playAnim(5);
                        this.stopMoving();
                        this.collisionMask = (byte) GameState.clearFlag(this.collisionMask, 3);
                    }
                } else {
                    switch (this.aiState) {
                        case 0:
                            // Bit 4 of stats[13] is a cool-down after a blocked path, counted down
                            // in stats[12]. While it is set, an option-1 unit does not path toward
                            // a target.
                            if ((this.stats[13] & 4) != 0) {
                                this.stats[12]--;
                                if (this.stats[12] <= 0) {
                                    this.stats[13] = GameState.clearFlag(this.stats[13], 4);
                                }
                            }
                            // Only on-screen units search. A target within the range in unit stat
                            // 4, with a clear path from anchor 8, starts the attack. Otherwise
                            // option-1 units walk toward it and the rest only face it.
                            if (this.overlapsActiveRect() && (this.target = this.findNearestEnemy(this.aiParams[5])) != null) {
                                this.animPhase = (byte) this.getDirectionIndex(this.target.position);
                                if (FixedMath.isWithin(this.position, this.target.position, GameLogic.getUnitStat(this.frames, 4)) && GameLogic.isPathClear(SpriteLogic.computeAnchorPos(8, this), this.target.position, this.frames[0])) {
                                    this.startChase();
                                } else if (this.hasFlag(1)) {
                                    if ((this.stats[13] & 4) == 0) {
                                        this.moveTo(this.target.position);
                                    }
                                } else {
                                    this.playAnim(0);
                                }
                            }
                            break;

                        case 1:
                            switch (this.subState) {
                                case 0:
                                    // Sub-stage 0 fires through pursue, 1 waits until the unit
                                    // state reports ready, and 2 tracks the target before the next
                                    // volley.
                                    this.pursue();
                                    break;

                                case 1:
                                    if (ActorLogic.isReady(this.frames)) {
                                        if (!this.overlapsActiveRect()) {
                                            this.startIdle();
                                        } else {
                                            this.startChase();
                                        }
                                    }
                                    break;

                                case 2: {
                                    // The old target position is kept so an option-1 unit can walk
                                    // to where the target was last seen once no enemy is visible.
                                    final int[] lastPos = FixedMath.copyOf2(this.target.position);
                                    if ((this.target = this.findNearestEnemy(this.aiParams[5])) == null) {
                                        if (this.hasFlag(1)) {
                                            this.moveTo(lastPos);
                                            break;
                                        }
                                        this.startIdle();
                                        break;
                                    }
                                    final int newDir = this.getDirectionIndex(this.target.position);
                                    // Once landed, the unit state is reset; otherwise its
                                    // cooldowns keep running while the unit aims.
                                    if (ActorLogic.isLanded(this.frames)) {
                                        GameLogic.resetUnitState(this.frames);
                                    } else {
                                        GameLogic.updateCooldowns(this.frames);
                                    }
                                    // A new volley starts once the state is idle and either the
                                    // aim animation has ended or the target has moved into another
                                    // of the eight directions.
                                    if (ActorLogic.isIdle(this.frames) && (this.isAnimFinished() || newDir != this.animPhase)) {
                                        this.subState = 0;
                                        this.playAnim(3);
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }
                            break;

                        case 2:
                            // Patrol stage: velocity is cleared on each update and set again only
                            // for the step, and any visible enemy ends the patrol.
                            this.stopMoving();
                            if (this.overlapsActiveRect() && (this.target = this.findNearestEnemy(this.aiParams[5])) != null) {
                                this.startChase();
                                break;
                            }
                            switch (this.subState) {
                                case 0: {
                                    final int patrolAxis = this.aiParams[2];
                                    // On the x axis, phase 2 walks right and phase 6 walks left at
                                    // 204 per update, about 0.8 pixels. Reaching stats[11] or
                                    // stats[10] snaps the unit to that limit, reverses it and
                                    // plays the turn frame from aiParams[10] or aiParams[9]. Any
                                    // other phase stands still.
                                    if (patrolAxis == 0) {
                                        if (this.animPhase == 2) {
                                            this.velocity[0] = 204;
                                            this.tryMove();
                                            if (this.position[0] >= this.stats[11]) {
                                                this.position[0] = this.stats[11];
                                                this.animPhase = 6;
                                                this.subState = 1;
                                                this.setFrame(this.aiParams[10]);
                                            }
                                            break;
                                        }
                                        if (this.animPhase == 6) {
                                            this.velocity[0] = -204;
                                            this.tryMove();
                                            if (this.position[0] <= this.stats[10]) {
                                                this.position[0] = this.stats[10];
                                                this.animPhase = 2;
                                                this.subState = 1;
                                                this.setFrame(this.aiParams[9]);
                                            }
                                        }
                                        break;
                                    }
                                    // The y axis works the same way, with phase 4 moving down and
                                    // phase 0 moving up.
                                    if (patrolAxis == 1) {
                                        if (this.animPhase == 4) {
                                            this.velocity[1] = 204;
                                            this.tryMove();
                                            if (this.position[1] >= this.stats[11]) {
                                                this.position[1] = this.stats[11];
                                                this.animPhase = 0;
                                                this.subState = 1;
                                                this.setFrame(this.aiParams[10]);
                                            }
                                        } else if (this.animPhase == 0) {
                                            this.velocity[1] = -204;
                                            this.tryMove();
                                            if (this.position[1] <= this.stats[10]) {
                                                this.position[1] = this.stats[10];
                                                this.animPhase = 4;
                                                this.subState = 1;
                                                this.setFrame(this.aiParams[9]);
                                            }
                                        }
                                    }
                                    break;
                                }

                                case 1:
                                    // When the turn frame finishes, walking resumes with frame 10.
                                    if (this.isAnimFinished()) {
                                        this.subState = 0;
                                        this.setFrameDefault(10);
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case 3: {
                            // Path-following stage. Units without option 4 break off to attack a
                            // target in range with a clear path. If they had no target and an
                            // enemy appears, they go idle.
                            if (this.target != null) {
                                if (!this.hasFlag(4) && FixedMath.isWithin(this.position, this.target.position, GameLogic.getUnitStat(this.frames, 4)) && GameLogic.isPathClear(SpriteLogic.computeAnchorPos(8, this), this.target.position, this.frames[0])) {
                                    this.startChase();
                                    break;
                                }
                            } else if (!this.hasFlag(4) && this.findNearestEnemy(this.aiParams[5]) != null) {
                                this.startIdle();
                                break;
                            }
                            // stats[9] counts path steps since moveTo. A stepAlongSegment result
                            // of 1 means the end is reached, and 0 gives the next point in path.
                            // Any other result leaves the unit where it is.
                            this.stats[9]++;
                            final int path[] = FixedMath.newVec2(0, 0);
                            int pathResult;
                            if ((pathResult = GameLogic.stepAlongSegment(this.pathBuffer, this.aiParams[6], this.route, path)) == 1) {
                                this.setPosition(path);
                                // Option-4 units switch to attack mode when they arrive; others
                                // chase their target or go idle.
                                if (this.hasFlag(4)) {
                                    this.stats[13] = GameState.setFlag(this.stats[13], 1);
                                    this.startAttack();
                                    break;
                                }
                                if (this.target == null) {
                                    this.startIdle();
                                    break;
                                }
                                this.startChase();
                                break;
                            }
                            if (pathResult == 0) {
                                // If the next point cannot be occupied, bit 4 starts a 100-update
                                // cool-down before this unit paths toward a target again.
                                if (!SpriteLogic.canPlaceAt(path, 0, 0, 1, true, false, this)) {
                                    this.stats[13] = GameState.setFlag(this.stats[13], 4);
                                    this.stats[12] = 100;
                                    this.startIdle();
                                    break;
                                }
                                this.animPhase = (byte) this.getDirectionIndex(path);
                                this.playAnim(1);
                                this.setPosition(path);
                            }
                            break;
                        }

                        case 4:
                            // Stagger stage. When the animation ends, the unit either attacks
                            // (mode bit 1) or, in stage 8, eases back from here (saved in stats[6]
                            // and stats[7]) to the spot where it was hit (stats[1] and stats[2]).
                            if (this.isAnimFinished()) {
                                if ((this.stats[13] & 1) != 0) {
                                    this.startAttack();
                                    break;
                                }
                                this.stopMoving();
                                int[] returnPos = FixedMath.newVec2(0, 0);
                                returnPos[0] = this.stats[1];
                                returnPos[1] = this.stats[2];
                                this.animPhase = (byte) this.getDirectionIndex(returnPos);
                                this.playAnim(1);
                                this.stats[6] = this.position[0];
                                this.stats[7] = this.position[1];
                                this.aiState = 8;
                                this.stats[5] = 0;
                                break;
                            }
                            // While both the animation index and tick are still at or below zero,
                            // as on the first update of the stagger, velocity is kept. After that
                            // it is cleared on every update.
                            if (this.animIndex <= 0 && this.animTick <= 0) {
                                break;
                            }
                            this.stopMoving();
                            break;

                        case 5:
                            if (this.isAnimFinished()) {
                                // A unit whose respawn count stats[3] is below a positive
                                // aiParams[7] waits hidden and non-solid in stage 7, so
                                // aiParams[7] of 2 allows two respawns. Otherwise the unit is
                                // removed with stage -1.
                                if (this.aiParams[7] > 0 && this.stats[3] < this.aiParams[7]) {
                                    this.aiState = 7;
                                    this.stats[4] = 0;
                                    this.flags = GameState.setFlag(this.flags, 8388608);
                                    this.collisionMask = (byte) GameState.clearFlag(this.collisionMask, 3);
                                    this.stats[13] = GameState.clearFlag(this.stats[13], 1);
                                    break;
                                }
                                this.aiState = -1;
                                this.deactivate();
                            }
                            break;

                        case 6: {
                            // Moves toward stats[1], stats[2] at twice aiParams[6] per update, or
                            // at 816 during a dodge (bit 8). The offset is normalised before
                            // scaling, so the speed does not depend on the distance.
                            final int[] dest = FixedMath.newVec2(this.stats[1], this.stats[2]);
                            int[] dirVec;
                            FixedMath.normalize2(dirVec = FixedMath.minus2(dest, this.position), dirVec);
                            int speed = this.aiParams[6] << 1;
                            if ((this.stats[13] & 8) != 0) {
                                speed = 816;
                            }
                            FixedMath.scale2InPlace(speed, dirVec);
                            FixedMath.copy2(this.velocity, dirVec);
                            final int[] prevPos = FixedMath.copyOf2(this.position);
                            this.tryMove();
                            this.stopMoving();
                            // No change of position after tryMove means the unit is blocked. The
                            // move ends idle but alerted (bit 2), facing the target if the move
                            // was a dodge.
                            if (GameState.isNullArray(FixedMath.minus2(this.position, prevPos))) {
                                this.stopMoving();
                                if ((this.stats[13] & 8) != 0) {
                                    if (this.target != null) {
                                        this.animPhase = (byte) this.getDirectionIndex(this.target.position);
                                    }
                                    this.stats[13] = GameState.clearFlag(this.stats[13], 8);
                                }
                                this.startIdle();
                                this.stats[13] = GameState.setFlag(this.stats[13], 2);
                                break;
                            }
                            // Within 2048, about 8 pixels, the move ends. A plain move then faces
                            // aiParams[2], and a dodge faces the target.
                            if (FixedMath.isWithin(this.position, dest, 2048)) {
                                if ((this.stats[13] & 8) != 0) {
                                    if (this.target != null) {
                                        this.animPhase = (byte) this.getDirectionIndex(this.target.position);
                                    }
                                    this.stats[13] = GameState.clearFlag(this.stats[13], 8);
                                } else {
                                    this.animPhase = (byte) this.aiParams[2];
                                }
                                this.stopMoving();
                                this.startIdle();
                                this.stats[13] = GameState.setFlag(this.stats[13], 2);
                            }
                            break;
                        }

                        case 7:
                            // stats[4] counts the wait. After aiParams[8] updates the unit is
                            // reset, then made visible and solid again.
                            this.stats[4]++;
                            if (this.stats[4] >= this.aiParams[8]) {
                                final int respawnCount = this.stats[3];
                                // super.reset clears state, so the respawn count is saved first
                                // and restored plus one afterwards. activate rebuilds the spawn
                                // setup.
                                super.reset();
                                this.needsUpdate = true;
                                this.activate();
                                this.stats[3] = respawnCount + 1;
                                this.stats[4] = 0;
                                this.flags = GameState.clearFlag(this.flags, 8388608);
                                this.collisionMask = (byte) GameState.setFlag(this.collisionMask, 3);
                            }
                            break;

                        case 8: {
                            // stats[5] counts 1 to 5 as the step passed to lerp2 with 5 steps
                            // between the saved start and the hit spot. After the fifth step the
                            // unit chases, using the player as target if it has none.
                            this.stats[5]++;
                            final int[] homeVec = FixedMath.newVec2(this.stats[1], this.stats[2]);
                            final int[] startVec = FixedMath.newVec2(this.stats[6], this.stats[7]);
                            final int[] pos = FixedMath.lerp2(startVec, homeVec, this.stats[5], 5);
                            FixedMath.copy2(this.position, pos);
                            if (this.stats[5] >= 5) {
                                if (this.target == null) {
                                    this.target = Actor.player;
                                }
                                this.startChase();
                            }
                            break;
                        }

                        case 9:
                            if (this.isAnimFinished()) {
                                this.deactivate();
                                this.aiState = -1;
                                break;
                            }
                            int k = 0;
                            // A run-over unit waits for its animation to finish. If a live vehicle
                            // overlaps it first, it moves to the next frame and stage 10 instead.
                            while (true) {
                                if (k >= Actor.actorCount) {
                                    break;
                                }
                                if (Actor.actorsByIndex[k] != null && Actor.actorsByIndex[k].needsUpdate && Actor.actorsByIndex[k].aiType == 107
                                        && FixedMath.rectsOverlap(this.getBounds(), Actor.actorsByIndex[k].getBounds())) {
                                    this.aiState = 10;
                                    this.setFrameNow(this.frameNo + 1);
                                    break;
                                }
                                k++;
                            }
                            break;

                        case 10:
                            if (this.isAnimFinished()) {
                                this.deactivate();
                                this.aiState = -1;
                            }
                            break;

                        case 11:
                            // Attack stage: losing line of sight to the player drops attack mode
                            // and returns the unit to idle.
                            if (!GameScreens.hasLineOfSight(this.position, Actor.player.position, 4)) {
                                this.stats[13] = GameState.clearFlag(this.stats[13], 1);
                                this.startIdle();
                                break;
                            }
                            switch (this.subState) {
                                // Sub-stage 0 faces the player and, every 21 updates while on
                                // screen, looks for an enemy; finding one starts firing in
                                // sub-stage 1. Sub-stage 2, entered after a volley, waits six
                                // updates before the attack restarts.
                                case 0:
                                    this.animPhase = (byte) this.getDirectionIndex(Actor.player.position);
                                    this.stats[12]++;
                                    if (this.stats[12] > 20 && this.overlapsActiveRect()) {
                                        this.stats[12] = 0;
                                        if ((this.target = this.findNearestEnemy(this.aiParams[5])) != null) {
                                            this.animPhase = (byte) this.getDirectionIndex(this.target.position);
                                            this.subState = 1;
                                            this.playAnim(3);
                                        }
                                    }
                                    break;

                                case 1:
                                    this.pursue();
                                    break;

                                case 2:
                                    this.stats[12]++;
                                    if (this.stats[12] > 5) {
                                        this.startAttack();
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                    // Leaving the screen clears the alerted bit, so alertNearby can rouse the unit
                    // again.
                    if (!this.overlapsActiveRect() && (this.stats[13] & 2) != 0) {
                        this.stats[13] = GameState.clearFlag(this.stats[13], 2);
                    }
                }
                // updateFlags runs after every type-100 update, including updates that handle a
                // hit.
                this.updateFlags();
                return;
            }

            case 101: {
                switch (this.aiState) {
                    case 0:
                        return;

                    case 1: {
                        // stats[3] records who mounted the gun: 1 for the player, 2 for a gunner.
                        // While the player is on the gun and neither unit named by aiParams[3] and
                        // aiParams[4] is active, the player's cooldown is set to 15 on each
                        // update.
                        if (Actor.player.isOnGun() && this.stats[3] == 1 && !this.anyTeamAlive()) {
                            PlayerActor.instance.cooldown = 15;
                        }
                        int shotAnim = 0;
                        int shotType;
                        // Player shots use type 3 with sprite variant 0 and lose their vertical
                        // speed; gunner shots use type 4 and variant 1.
                        if (this.stats[3] == 2) {
                            shotType = 4;
                            shotAnim = 1;
                        } else {
                            shotType = 3;
                        }
                        // The muzzle is 9792, about 38 pixels, along the barrel angle and 3264,
                        // about 13 pixels, higher.
                        final int aim[] = FixedMath.newVec2(0, 0);
                        FixedMath.setFromPolar(256, this.stats[1], aim);
                        final int muzzle[] = FixedMath.newVec2(0, 0);
                        FixedMath.scale2(9792, aim, muzzle);
                        FixedMath.add2(this.position, muzzle, muzzle);
                        muzzle[1] -= 3264;
                        if (GameLogic.tryAttack(this.frames)) {
                            final Actor shot = ActorLogic.spawnActor(this.frames[0], muzzle, aim, shotType, 0);
                            if (this.stats[3] == 1) {
                                shot.velocity[2] = 0;
                            }
                            shot.spriteVariant = shotAnim;
                        }
                        break;
                    }

                    case 3:
                        // Mounting needs the active player within 6144 (24 pixels) of the bounds
                        // centre while key mask 16416 is held. Near the gun, the player's cooldown
                        // is set to 15 while any linked unit is active.
                        if (PlayerActor.instance.isActive()) {
                            int[] center = FixedMath.newVec2(0, 0);
                            int bounds[] = this.getBounds();
                            center[0] = bounds[0] + (bounds[2] - bounds[0]) / 2;
                            center[1] = bounds[1] + (bounds[3] - bounds[1]) / 2;
                            if (FixedMath.isWithin(PlayerActor.instance.position, center, 6144)) {
                                if (this.anyTeamAlive()) {
                                    PlayerActor.instance.cooldown = 15;
                                }
                                if (GameState.isKeyHeld(16416)) {
                                    // Mounting also raises the alarm at the gun and stops every
                                    // running task.
                                    this.attachTo(Actor.player);
                                    TankUnit.alertNearby(this.position);
                                    TaskScheduler.stopAllTasks();
                                }
                            }
                        }
                        return;

                    default:
                        break;
                }
                return;
            }

            case 102: {
                if (this.aiState == 8) {
                    this.setState(0);
                }
                // A hit stops the unit and sends it into recoil stage 4 if its timer is above
                // zero, or into death stage 5 otherwise.
                if (this.wasHit) {
                    this.wasHit = false;
                    this.stopMoving();
                    if (this.timer > 0) {
                        this.setState(4);
                        return;
                    }
                    this.setState(5);
                    return;
                }
                switch (this.aiState) {
                    case 0:
                        // The hidden stage counts updates in stats[0], which every setState
                        // resets, and pops up after aiParams[2] of them.
                        this.stats[0]++;
                        if (this.stats[0] > this.aiParams[2]) {
                            this.setState(1);
                        }
                        return;

                    case 1:
                        if (this.isAnimFinished()) {
                            this.setState(6);
                        }
                        return;

                    case 2:
                        if (this.isAnimFinished()) {
                            this.setState(0);
                        }
                        return;

                    // Firing stage: each finished animation tries a shot and counts a fired one in
                    // stats[1]. After three shots the unit moves to watch stage 7. stats[1] is
                    // reset only when the unit pops up again.
                    case 3:
                        if (this.isAnimFinished()) {
                            final int[] muzzle = SpriteLogic.computeAnchorPos(8, this);
                            if (GameLogic.tryAttack(this.frames)) {
                                final Actor shot = ActorLogic.spawnActor(this.frames[0], SpriteLogic.computeAnchorPos(8, this), GameState.DIRECTIONS[this.animPhase], 4, -1);
                                shot.spriteVariant = 1;
                                SpriteLogic.spawnProjectile(muzzle, this);
                                this.stats[1]++;
                            } else if (ActorLogic.isLanded(this.frames)) {
                                GameLogic.resetUnitState(this.frames);
                            } else {
                                GameLogic.updateCooldowns(this.frames);
                            }
                            if (this.stats[1] >= 3) {
                                this.setState(7);
                            }
                        }
                        return;

                    case 4:
                        if (this.isAnimFinished()) {
                            this.setState(3);
                        }
                        return;

                    case 5:
                        if (this.isAnimFinished()) {
                            this.aiState = -1;
                            this.deactivate();
                            this.setHidden(true);
                        }
                        return;

                    // Leaving the range aiParams[1] << 12 (16 pixels per step) sends the unit back
                    // down, and each finished animation re-aims at the nearest enemy. Stage 6
                    // fires after aiParams[3] updates, and stage 7 hides after aiParams[4].
                    case 6:
                    case 7:
                        if (!FixedMath.isWithin(this.position, Actor.player.position, this.aiParams[1] << 12)) {
                            this.setState(2);
                            return;
                        }
                        this.stats[0]++;
                        if (this.isAnimFinished()) {
                            this.target = this.findNearestEnemy(this.aiParams[1]);
                            if (this.target != null) {
                                this.animPhase = (byte) this.getDirectionIndex(this.target.position);
                                this.setFrameDefault(88);
                            }
                        }
                        if (this.aiState == 6) {
                            if (this.stats[0] > this.aiParams[3]) {
                                this.setState(3);
                                return;
                            }
                            break;
                        }
                        if (this.aiState == 7 && this.stats[0] > this.aiParams[4]) {
                            this.setState(2);
                        }
                        break;

                    default:
                        break;
                }
                return;
            }

            case 103: {
                if (this.wasHit) {
                    this.wasHit = false;
                    // While its timer is above zero, a hit only halts the gunner. At zero the
                    // gunner dies in stage 2, stops blocking and releases its gun.
                    if (this.timer > 0) {
                        this.stopMoving();
                    } else {
                        this.aiState = 2;
                        this.setFrameDefault(50);
                        this.stopMoving();
                        this.collisionMask = (byte) GameState.clearFlag(this.collisionMask, 3);
                        // The gun is released before linkedActor is cleared, because detach reads
                        // its linkedActor flags.
                        TankUnit gun = (TankUnit) this.linkedActor;
                        gun.detach();
                        this.linkedActor = null;
                    }
                }
                switch (this.aiState) {
                    case 0:
                        // Manned stage: every aiParams[1] updates, the gun turns 10 degrees one
                        // way or the other by the sign of compareAngle between barrel and player
                        // offset; zero leaves it. The gunner is placed 3264 behind the barrel and
                        // takes half the gun's phase.
                        this.stats[0]++;
                        if (this.stats[0] >= this.aiParams[1]) {
                            this.stats[0] = 0;
                            final int toPlayer[] = FixedMath.minus2(Actor.player.position, this.position);
                            final TankUnit gun = (TankUnit) this.linkedActor;
                            final int aim[] = FixedMath.newVec2(0, 0);
                            FixedMath.setFromPolar(256, gun.stats[1], aim);
                            final int cmp;
                            if ((cmp = FixedMath.compareAngle(aim, toPlayer)) > 0) {
                                gun.rotate(10);
                            } else if (cmp < 0) {
                                gun.rotate(-10);
                            }
                            final int dest[] = FixedMath.newVec2(0, 0);
                            this.animPhase = (byte) gun.computeAimTarget(dest);
                            this.setPosition(dest);
                            this.setFrameDefault(30);
                        }
                        return;

                    case 2:
                        if (this.isAnimFinished()) {
                            this.aiState = -1;
                            this.deactivate();
                        }
                        return;

                    case 3:
                        // Unmanned stage: either the alarm or an enemy within aiParams[2] makes
                        // the gunner remount the gun.
                        if (TankUnit.alarmActive) {
                            this.returnToBase();
                        }
                        if ((this.target = this.findNearestEnemy(this.aiParams[2])) != null) {
                            this.returnToBase();
                        }
                        return;

                    case 4: {
                        // data[0] indexes Actor.actors; the gun must exist before this stage
                        // runs.
                        this.linkedActor = Actor.actors[this.aiParams[0]];
                        new StringBuffer().append("MG Soldier Linked MG: ").append(this.aiParams[0]).toString();
                        final TankUnit gun = (TankUnit) this.linkedActor;
                        gun.attachTo(this);
                        // stats[3] copies the gun's starting angle. A non-zero aiParams[3] starts
                        // the sweeping stage 5 with the gun mounted. Zero frees the gun and leaves
                        // the gunner waiting in stage 3.
                        this.stats[3] = gun.stats[2];
                        final int dest[] = FixedMath.newVec2(0, 0);
                        this.animPhase = (byte) gun.computeAimTarget(dest);
                        this.setPosition(dest);
                        this.setFrameDefault(30);
                        if (this.aiParams[3] != 0) {
                            this.returnToBase();
                            this.aiState = 5;
                            return;
                        }
                        this.resetLink();
                        return;
                    }

                    case 5: {
                        final int[] dest = FixedMath.newVec2(0, 0);
                        this.animPhase = (byte) ((TankUnit) this.linkedActor).computeAimTarget(dest);
                        this.setPosition(dest);
                        this.setFrameDefault(30);
                        int delta;
                        // Sweep stage: stats[4] counts steps of aiParams[5] degrees and stats[5]
                        // holds the direction. At range = aiParams[4] / aiParams[5] steps the
                        // sweep turns back without rotating that update. With 60 and 10, the count
                        // goes up to 6, drops to 5, then runs down to -6.
                        if (this.stats[5] == 0) {
                            delta = this.aiParams[5];
                            this.stats[4]++;
                        } else {
                            delta = -this.aiParams[5];
                            this.stats[4]--;
                        }
                        int range = this.aiParams[4] / this.aiParams[5];
                        if (Math.abs(this.stats[4]) >= range) {
                            if (this.stats[5] == 0) {
                                this.stats[4]--;
                                this.stats[5] = 1;
                            } else {
                                this.stats[4]++;
                                this.stats[5] = 0;
                            }
                        } else {
                            ((TankUnit) this.linkedActor).rotate(delta);
                        }
                        // A non-negative aiParams[3] limits the sweep to that many updates,
                        // counted in stats[2]; then the gun is freed and the gunner waits. A
                        // negative value sweeps without end.
                        if (this.aiParams[3] >= 0) {
                            this.stats[2]++;
                            if (this.stats[2] > this.aiParams[3]) {
                                this.resetLink();
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                return;
            }

            case 104: {
                switch (this.aiState) {
                    case 0:
                        this.aiState = 1;
                        this.setFrameDefault(97);
                        this.stats[1] = 0;
                        return;

                    case 1: {
                        // stats[0] is the aim angle and stats[1] the signed step count, bounded by
                        // amp = aiParams[1] / aiParams[2] steps. With 60 and 15, amp is 4: the
                        // count reaches 4, is pulled back to 3, and the direction flips.
                        final int step = this.aiParams[2];
                        if (this.stats[3] == 1) {
                            this.stats[0] += step;
                            this.stats[1]++;
                        } else {
                            this.stats[0] -= step;
                            this.stats[1]--;
                        }
                        final int amp = this.aiParams[1] / this.aiParams[2];
                        if (Math.abs(this.stats[1]) >= amp) {
                            if (this.stats[3] == 1) {
                                this.stats[1]--;
                                this.stats[0] -= step;
                                this.stats[3] = 0;
                            } else {
                                this.stats[1]++;
                                this.stats[0] += step;
                                this.stats[3] = 1;
                            }
                        }
                        final int aim[] = FixedMath.newVec2(0, 0);
                        FixedMath.setFromPolar(256, this.stats[0], aim);
                        final int muzzle[] = FixedMath.newVec2(0, 0);
                        FixedMath.scale2(7344, aim, muzzle);
                        FixedMath.add2(this.position, muzzle, muzzle);
                        // A shot spawns 7344, about 29 pixels, out along the aim whenever
                        // tryAttack allows.
                        if (GameLogic.tryAttack(this.frames)) {
                            final Actor shot = ActorLogic.spawnActor(this.frames[0], muzzle, aim, 4, 0);
                            shot.spriteVariant = 1;
                        }
                        // The count maps onto five frames as (count + amp) * 5 / (2 * amp). For
                        // amp 4, count -3 gives 0 (frame 97) and count 0 gives 2 (frame 99). Count
                        // 3 gives 4, which shows frame 97 mirrored with flip flag 1.
                        int index;
                        if ((index = (this.stats[1] + amp) * 5 / (amp << 1)) <= 2) {
                            this.clearFlags(1);
                            this.setFrame(index + 97);
                            return;
                        }
                        this.setFrame(97 + (4 - index));
                        this.setFlags(1);
                        return;
                    }

                    case 2:
                        // explode sets stage 2; the unit is removed once the explosion frame ends.
                        if (this.isAnimFinished()) {
                            this.aiState = -1;
                            this.deactivate();
                        }
                        break;

                    default:
                        break;
                }
                return;
            }

            case 107: {
                // The child slot is recreated whenever it was removed, so children[0] is non-null
                // for paint.
                if (this.children[0] == null || this.children[0].aiDone) {
                    this.spawnMarker();
                }
                if (this.wasHit) {
                    this.wasHit = false;
                    // Hit handling clears the input bits. A wreck (stage 5) is removed and
                    // replaced by a wreck actor only once its timer is used up. A live vehicle
                    // plays hit reaction stage 3 with order 5.
                    this.stats[5] = 0;
                    if (this.aiState == 5) {
                        if (this.timer <= 0) {
                            this.deactivate();
                            final Actor wreck = new Actor(23, 17, this.position[0], this.position[1], (byte) 0, (byte) 21);
                            wreck.zOffset = 65536;
                            GameLogic.addUnit(wreck);
                        }
                        return;
                    }
                    if (this.timer > 0) {
                        this.changeState(3);
                        this.changeOrder(5);
                        return;
                    }
                    // At zero timer, a manned vehicle with boost enabled enters the 30-update
                    // stage 6, sets flag 16384 (which makes acceptHit reject hits) and spawns a
                    // unit through GameLogic.spawnUnit. Otherwise it goes straight to destroyed
                    // stage 4, killing the player if aboard.
                    if (this.stats[22] == 1 && this.stats[15] == 1) {
                        this.changeState(6);
                        this.changeOrder(9);
                        this.setFlags(16384);
                        if (this.stats[15] == 1) {
                            GameLogic.spawnUnit(PlayerActor.PUSH_DIRS, 1, this, 35, 30);
                            return;
                        }
                    } else {
                        this.changeState(4);
                        this.changeOrder(6);
                        if (this.stats[15] == 1) {
                            Actor.player.clearFlags(16384);
                            Actor.player.takeDamage(99999);
                        }
                    }
                    return;
                }
                // Scripted vehicles run a script step outside the hit, destroyed and wreck stages.
                // Unless auto-fire (stats[18]) is on, a shot fires on the update the turret frame
                // enters 10-14, or 70-74 for variant 1. The offset into that range gives the
                // direction.
                if (this.stats[7] != -1) {
                    if (this.aiState != 3 && this.aiState != 4 && this.aiState != 5) {
                        final int prevFrame = this.linkedActor.frameNo;
                        this.runScript(this.handle);
                        if (this.stats[18] == 0) {
                            boolean shoot = false;
                            int dirIndex = 0;
                            if (this.aiParams[2] == 0) {
                                if ((prevFrame < 10 || prevFrame > 14) && this.linkedActor.frameNo >= 10 && this.linkedActor.frameNo <= 14) {
                                    shoot = true;
                                    dirIndex = this.linkedActor.frameNo - 10;
                                }
                            } else if ((prevFrame < 70 || prevFrame > 74) && this.linkedActor.frameNo >= 70 && this.linkedActor.frameNo <= 74) {
                                shoot = true;
                                dirIndex = this.linkedActor.frameNo - 70;
                            }
                            if (shoot) {
                                // A mirrored turret maps direction d to 8 - d, so frame 12
                                // mirrored fires in direction 6.
                                if ((this.linkedActor.flags & 1) != 0) {
                                    dirIndex = -dirIndex + 8;
                                }
                                this.stats[4] = dirIndex;
                                // computeFirePos refreshes the aim point in stats[19] and
                                // stats[20] before fireShot reads it.
                                this.computeFirePos();
                                this.fireShot();
                            }
                        }
                        this.tryMove();
                    }
                }
                switch (this.aiState) {
                    // Idle stage 0 switches to driving as soon as either thrust bit is set: 1 for
                    // forward, 2 for reverse.
                    case 0:
                        if ((this.stats[5] & 3) != 0) {
                            this.changeState(1);
                        }
                        break;

                    case 1:
                        if ((this.stats[5] & 3) != 0) {
                            if ((this.stats[5] & 1) != 0) {
                                this.applyThrust(0);
                            }
                            if ((this.stats[5] & 2) != 0) {
                                this.applyThrust(1);
                            }
                            break;
                        }
                        // Without thrust, the vehicle coasts under applyFriction and returns to
                        // idle once its velocity is zero.
                        if (FixedMath.length2(this.velocity) == 0) {
                            this.changeState(0);
                            break;
                        }
                        this.applyFriction();
                        if (this.stats[14] == 1) {
                            this.tickVelocity();
                            break;
                        }
                        this.tryMove();
                        break;

                    case 2:
                        // Unmanned stage: holding key mask 16416 while overlapping the vehicle
                        // boards it through joinTank.
                        if (GameState.isKeyHeld(16416) && FixedMath.rectsOverlap(this.bounds, Actor.player.getBounds())) {
                            this.joinTank();
                        }
                        break;

                    case 3:
                        // When the hit reaction ends, an auto-firing vehicle restarts its firing
                        // cycle. An unmanned, unscripted one returns to unmanned stage 2. Any
                        // other resumes driving with the script velocity saved in stats[24] and
                        // stats[25].
                        if (this.isAnimFinished()) {
                            if (this.stats[18] == 1) {
                                this.changeOrder(3);
                                this.changeState(0);
                                break;
                            }
                            if (this.aiParams[0] == -1 && this.stats[15] == 0) {
                                this.changeState(2);
                                this.changeOrder(4);
                                break;
                            }
                            this.changeState(0);
                            this.changeOrder(0);
                            this.velocity[0] = this.stats[24];
                            this.velocity[1] = this.stats[25];
                        }
                        break;

                    case 4:
                        // After the destruction animation, the vehicle becomes a wreck in stage 5
                        // with collisionMask 127.
                        if (this.isAnimFinished()) {
                            this.changeState(5);
                            this.changeOrder(7);
                            this.collisionMask = 127;
                        }
                        break;

                    case 6:
                        // Boost stage: on the 31st update the vehicle is destroyed and its flag
                        // 16384 is dropped, killing the player if aboard.
                        this.stats[0]++;
                        if (this.stats[0] > 30) {
                            this.changeState(4);
                            this.changeOrder(6);
                            this.clearFlags(16384);
                            if (this.stats[15] == 1) {
                                Actor.player.clearFlags(16384);
                                Actor.player.takeDamage(99999);
                            }
                        }
                        break;

                    case 7:
                        // Turning stage: every second update the hull takes one yaw step toward
                        // stats[11] through input bit 4 or 8, with stats[12] as the delay. The
                        // stage ends when the hull direction matches.
                        if (this.stats[3] == this.stats[11]) {
                            this.changeState(0);
                            break;
                        }
                        if (this.stats[12] > 0) {
                            this.stats[12]--;
                        }
                        if (this.stats[12] == 0) {
                            int diff;
                            if ((diff = FixedMath.signedStep(this.stats[3], this.stats[11])) >= 0) {
                                this.addInput(4);
                                this.stats[12] = 2;
                                break;
                            }
                            if (diff < 0) {
                                this.addInput(8);
                                this.stats[12] = 2;
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Each yaw bit turns the hull 90 degrees, two of the eight directions.
                if ((this.stats[5] & 4) != 0) {
                    this.rotateYaw(90);
                }
                if ((this.stats[5] & 8) != 0) {
                    this.rotateYaw(-90);
                }
                // The turret body always sits on the hull position.
                FixedMath.copy2(this.linkedActor.position, this.position);
                switch (this.subState) {
                    case 0:
                        // In order 0, the fire bit fires at once when manned and starts the aim
                        // cycle when unmanned. While idle or driving, the turret animation is kept
                        // in step with the hull.
                        if ((this.stats[5] & 16) != 0) {
                            if (this.stats[15] == 1) {
                                this.changeOrder(1);
                            } else {
                                this.changeOrder(3);
                            }
                        }
                        if (this.aiState == 0 || this.aiState == 1) {
                            if (this.animIndex != this.linkedActor.animIndex) {
                                this.linkedActor.animIndex = this.animIndex;
                                this.linkedActor.animTick = this.animTick;
                            }
                        }
                        break;

                    case 1:
                        // Order 1 waits for the turret's firing animation, then moves on to order
                        // 2 and idle stage 0.
                        if (this.linkedActor.isAnimFinished()) {
                            this.changeOrder(2);
                            this.changeState(0);
                        }
                        break;

                    case 2:
                        // Order 2 waits until the unit state allows another attack, then returns
                        // to order 3 (auto-fire) or order 0.
                        if (GameLogic.canAttack(this.frames)) {
                            if (this.stats[18] == 1) {
                                this.changeOrder(3);
                            } else {
                                this.changeOrder(0);
                            }
                            this.syncTurretFrame();
                        }
                        break;

                    case 3:
                        // Auto-aim, while GameState.hasTasks is clear: the closest of the first
                        // five spriteId-0 actors, or else the player, becomes the aim point. The
                        // turret steps toward it every second update through bits 32 and 64, with
                        // the delay in stats[13].
                        if (this.stats[18] != 0 && !GameState.hasTasks) {
                            this.clearTurretInput();
                            final int aim[] = FixedMath.newVec2(0, 0);
                            if (this.findTargetPos(aim)) {
                                this.stats[11] = FixedMath.vecToDir8(aim, this.position);
                                this.stats[19] = aim[0];
                                this.stats[20] = aim[1];
                            } else {
                                this.stats[11] = this.getAngleToPlayer();
                                this.stats[19] = Actor.player.position[0];
                                this.stats[20] = Actor.player.position[1];
                            }
                            if (this.stats[13] > 0) {
                                this.stats[13]--;
                            }
                            if (this.stats[13] == 0) {
                                int diff;
                                if ((diff = FixedMath.signedStep(this.stats[4], this.stats[11])) > 0) {
                                    this.addInput(32);
                                    this.stats[13] = 2;
                                } else if (diff < 0) {
                                    this.addInput(64);
                                    this.stats[13] = 2;
                                }
                            }
                        }
                        // stats[6] makes order 3 last 11 updates and order 8 a further 6 before
                        // order 1 fires.
                        this.stats[6]++;
                        if (this.stats[6] > 10) {
                            this.changeOrder(8);
                            if (this.stats[18] == 1) {
                                this.clearTurretInput();
                            }
                        }
                        break;

                    case 8:
                        this.stats[6]++;
                        if (this.stats[6] > 5) {
                            this.changeOrder(1);
                        }
                        break;

                    default:
                        break;
                }
                // Each pitch bit turns the turret 45 degrees, one of the eight directions.
                if ((this.stats[5] & 32) != 0) {
                    this.rotatePitch(45);
                }
                if ((this.stats[5] & 64) != 0) {
                    this.rotatePitch(-45);
                }
                // Outside orders 6, 7 and 9, a manned vehicle aims at the nearest target within 30
                // degrees of the turret and stats[10] range, or straight ahead of the turret when
                // there is none. A second search within 45 degrees, skipping avoidTypes, fires a
                // cannon shell and a flash actor on alternate updates, toggled by stats[26].
                if (this.stats[15] == 1) {
                    if (this.subState != 7 && this.subState != 9 && this.subState != 6) {
                        final Actor nearest;
                        if ((nearest = this.findTargetInRange(30, this.stats[10], null)) == null) {
                            this.computeFirePos();
                        } else {
                            this.stats[19] = nearest.position[0];
                            this.stats[20] = nearest.position[1];
                            final Actor threat;
                            if ((threat = this.findTargetInRange(45, this.stats[10], avoidTypes)) != null) {
                                if (this.stats[26] > 0) {
                                    this.stats[26]--;
                                } else {
                                    final int toThreat[] = FixedMath.minus2(threat.position, this.position);
                                    int cannonType;
                                    // The shell type follows collisionMask: 3 gives type 4 and
                                    // anything else type 3, the same rule fireShot uses.
                                    if (this.collisionMask == 3) {
                                        cannonType = 4;
                                    } else {
                                        cannonType = 3;
                                    }
                                    this.stats[26] = 1;
                                    final int muzzle[] = FixedMath.copyOf2(this.position);
                                    byte turretDir;
                                    if ((turretDir = this.linkedActor.animPhase) <= 4) {
                                        muzzle[0] += offsetTable[turretDir << 1] << 8;
                                        muzzle[1] += offsetTable[(turretDir << 1) + 1] << 8;
                                    } else {
                                        muzzle[0] -= offsetTable[(8 - turretDir) << 1] << 8;
                                        muzzle[1] += offsetTable[((8 - turretDir) << 1) + 1] << 8;
                                    }
                                    ActorLogic.spawnActor(9, muzzle, toThreat, cannonType, 0);
                                    final Actor flash = new Actor(24, 129, this.position[0], this.position[1], turretDir, (byte) 21);
                                    flash.zOffset = 4080;
                                    TankUnit.registerUnit(flash);
                                }
                            }
                        }
                    }
                } else {
                    this.computeFirePos();
                }
                // While manned and ready, the vehicle adds one progress step to the unit state
                // every 51 updates.
                if (this.stats[15] != 0 && ActorLogic.isReady(this.frames)) {
                    this.stats[23]++;
                    if (this.stats[23] > 50) {
                        GameLogic.addProgress(this.frames, 1);
                        this.stats[23] = 0;
                    }
                }
                // The turret is animated and placed here on every update, because advance skips
                // type 107.
                this.linkedActor.advanceAnim();
                this.linkedActor.updateSpritePos();
                GameLogic.updateCooldowns(this.frames);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Types 105 to 108 do not move through this hook; type 107 moves inside updateAI instead.
     */
    @Override
    public final void advance() {
        switch (this.aiType) {
            case 105:
                return;

            case 106:
                return;

            case 107:
                return;

            case 108:
                return;

            default:
                super.tryMove();
        }
    }

    /**
     * Allocates a fresh stats array sized per type, so every slot starts at zero. Types not listed
     * get an empty array. Then the child slots are sized.
     */
    @Override
    public final void loadFrames() {
        int count = 0;

        switch (this.aiType) {
            case 100:
                count = 14;
                break;

            case 101:
                count = 4;
                break;

            case 102:
                count = 2;
                break;

            case 103:
                count = 6;
                break;

            case 104:
                count = 4;
                break;

            case 107:
                count = 35;
                break;
        }

        this.stats = new int[count];
        this.countChildren();
    }

    /**
     * Types 100 and 107 get one child slot, used for onBump's debris and the vehicle marker; all
     * other types get none.
     */
    protected final void countChildren() {
        int count = 0;

        switch (this.aiType) {
            case 100:
                count = 1;
                break;

            case 107:
                count = 1;
                break;

            default:
                count = 0;
                break;

        }

        this.children = new Actor[count];
    }

    /**
     * Raises the shared alarm at origin and rouses each live type-100 unit that is idle, attacking
     * or patrolling, has a timer above zero, is not already alerted and lacks option 16.
     */
    public static void alertNearby(final int[] origin) {
        TankUnit.alarmActive = true;
        TankUnit.alarmTimer = 200;
        FixedMath.copy2(TankUnit.alarmTarget, origin);
        for (int index = 0; index < Actor.actorCount; index++) {
            if (Actor.actorsByIndex[index] != null && Actor.actorsByIndex[index].needsUpdate && Actor.actorsByIndex[index].aiType == 100) {
                final TankUnit tank = (TankUnit) Actor.actorsByIndex[index];
                switch (tank.aiType) {
                    case 100:
                        if (tank.aiState != 0 && tank.aiState != 1 && tank.aiState != 2 || tank.timer <= 0 || (tank.stats[13] & 2) != 0
                                || tank.hasFlag(16)) {
                            break;
                        }
                        // The alerted bit is set first, so a later call skips this unit until the
                        // bit is cleared by startIdle or by leaving the screen.
                        tank.stats[13] = GameState.setFlag(tank.stats[13], 2);
                        // Option-4 units walk to their home position offset by aiParams[3] and
                        // aiParams[4] in 16-pixel steps (4096), unless they are already in attack
                        // mode.
                        if (tank.hasFlag(4)) {
                            if ((tank.stats[13] & 1) == 0) {
                                final int[] point = FixedMath.newVec2(0, 0);
                                point[0] = tank.homePosition[0] + 4096 * tank.aiParams[3];
                                point[1] = tank.homePosition[1] + 4096 * tank.aiParams[4];
                                tank.moveTo(point);
                            }
                            break;
                        }
                        // Idle option-1 units path toward the alarm. If moveTo did not start a
                        // path, they chase the player instead.
                        if (tank.hasFlag(1) && tank.aiState == 0) {
                            tank.moveTo(TankUnit.alarmTarget);
                            if (tank.aiState != 3) {
                                tank.target = Actor.player;
                                tank.startChase();
                            }
                            break;
                        }
                        // All other units face the alarm and chase the nearest visible enemy, or
                        // go idle if there is none.
                        tank.animPhase = (byte) tank.getDirectionIndex(TankUnit.alarmTarget);
                        tank.target = tank.findNearestEnemy(tank.aiParams[5]);
                        if (tank.target != null) {
                            tank.startChase();
                            break;
                        }
                        tank.startIdle();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Counts the alarm down by one per call. After a fresh alertNearby, the 200th call clears it.
     */
    public static void tickAlarm() {
        if (!TankUnit.alarmActive) {
            return;
        }
        if (--TankUnit.alarmTimer <= 0) {
            TankUnit.alarmActive = false;
            TankUnit.alarmTimer = 0;
        }
    }

    /**
     * Eight-way direction index from this unit's position toward point.
     */
    private int getDirectionIndex(final int[] point) {
        return FixedMath.vecToDir8(point, this.position);
    }

    /**
     * Flags 16384 and 131072 reject every hit. A type-100 only reports whether its timer is above
     * zero. Types 102, 103, 104 and 107 apply the hit here and return false, as do all other
     * types.
     */
    protected final boolean acceptHit(int amount) {
        if ((this.flags & 16384) != 0) {
            return false;
        }
        if ((this.flags & 131072) != 0) {
            return false;
        }
        switch (this.aiType) {
            case 100:
                if (this.timer <= 0) {
                    return false;
                }
                return true;

            case 102:
            case 103:
                this.takeDamage(amount);
                break;

            case 104:
                this.explode();
                break;

            case 107:
                this.applyDamage(amount);
                break;
        }
        return false;
    }

    /**
     * Type 100 is knocked down. Its frame comes from the side of its velocity: side 0 gives 146,
     * side 3 gives 147, and sides 2 and 6 give 148, with 2 mirrored. It is launched with vertical
     * speed 1632 and shielded by flag 131072 until onStop. A debris actor is registered, kept in
     * children[0] and linked back. The method always returns true.
     */
    protected final boolean onBump(int damage, int[] push) {
        this.onHit(damage, push);
        switch (this.aiType) {
            case 100:
                final int side = FixedMath.sideOf(this.velocity);
                this.aiState = 5;
                if (side == 6) {
                    this.setFrame(148);
                } else if (side == 2) {
                    this.setFrame(148);
                    this.setFlags(1);
                } else {
                    this.setFrame(146 + side / 2);
                }
                this.wasHit = false;
                this.setFlags(131072);
                this.velocity[2] = 1632;
                final Actor debris = new Actor(1, 194, this.position, (byte) 0);
                debris.zOffset = -25600;
                TankUnit.registerUnit(debris);
                this.children[0] = debris;
                debris.linkedActor = this;
                break;
        }
        return true;
    }

    @Override
    protected final void applyGravity() {
        super.applyGravity();
    }

    /**
     * Landing after a knockdown puts a type-100 into death stage 5 and lifts the shield flag.
     */
    @Override
    public final void onStop() {
        switch (this.aiType) {
            case 100:
                this.aiState = 5;
                this.clearFlags(131072);
                this.wasHit = false;
                break;

        }
    }

    /**
     * Tests a spawn option bit that activate stored in stats[8].
     */
    private boolean hasFlag(int bit) {
        return (this.stats[8] & bit) != 0;
    }

    private void setFlag(int bit) {
        this.stats[8] |= bit;
    }

    /**
     * Enters attack stage 11, sub-stage 0, facing the player with frame 35 and its update counter
     * cleared. getHeight reports 2560 in this sub-stage.
     */
    private void startAttack() {
        this.stats[12] = 0;
        this.aiState = 11;
        this.subState = 0;
        this.animPhase = (byte) this.getDirectionIndex(Actor.player.position);
        this.setFrameDefault(35);
    }

    private void pursue() {
        // Until the current animation ends, only the cooldowns advance.
        if (!this.isAnimFinished()) {
            GameLogic.updateCooldowns(this.frames);
            return;
        }
        Actor aimTarget = this.target;
        final int shotMode = this.frames[0];
        boolean fired;
        // Units whose frames[0] is not 2 fire directly; a value of 2 lobs a shell.
        if (shotMode != 2) {
            if (!GameLogic.tryAttack(this.frames)) {
                fired = false;
            } else {
                final int[] muzzle = SpriteLogic.computeAnchorPos(8, this);
                final int targetDir = FixedMath.vecToDir8(this.target.position, this.position);
                // If the target is not in the facing direction, the shot goes straight along the
                // facing instead of toward the target.
                if (targetDir != this.animPhase) {
                    aimTarget = null;
                }
                int[] shotDir;
                if (aimTarget == null) {
                    shotDir = GameState.DIRECTIONS[this.animPhase];
                } else {
                    shotDir = FixedMath.minus2(aimTarget.position, this.position);
                }
                final Actor shot = ActorLogic.spawnActor(this.frames[0], muzzle, shotDir, 4, -1);
                if (aimTarget != null) {
                    int[] goal;
                    (goal = FixedMath.copyOf3(aimTarget.position))[2] = aimTarget.getHeight();
                    // aim upwards at raised targets
                    if (goal[2] == 2560) {
                        // The 3D heading runs from the muzzle at height 5632 to the target at
                        // height 2560 and is scaled by unit stat 8.
                        int[] start;
                        FixedMath.copy2(start = FixedMath.newVec3(0, 0, 0), muzzle);
                        start[2] = 5632;
                        int[] heading;
                        FixedMath.normalize3(heading = FixedMath.minus3(goal, start));
                        FixedMath.scale3(GameLogic.getUnitStat(this.frames, 8), heading, shot.velocity);
                    }
                }
                shot.spriteVariant = 1;
                SpriteLogic.spawnProjectile(muzzle, this);
                fired = true;
            }
        } else if (this.searchTicks < TankUnit.searchInterval) {
            this.searchTicks++;
            fired = false;
        } else if (!GameLogic.tryAttack(this.frames)) {
            fired = false;
        } else {
            this.searchTicks = 0;
            int[] delta;
            final int shellType = (delta = FixedMath.minus2(aimTarget.position, this.position))[0] > 0 ? 2 : 3;
            final int spread = FixedMath.vecToDir8(delta, GameState.scratchVec2) + 5;
            GameLogic.lobProjectileAt(this.position, aimTarget.position, 4, 100, shellType, spread, 20, this.actorId);
            fired = true;
        }
        // Shots per volley depend on aiParams[0]: 3 for 0, and 1 for 2, 3 and 4. Any other value
        // also ends the volley after one shot, since the count is then compared with 0.
        if (fired) {
            this.stats[0]++;
            int shotsPerBurst = 0;
            if (this.aiParams[0] == 0) {
                shotsPerBurst = 3;
            } else if (this.aiParams[0] == 3) {
                shotsPerBurst = 1;
            } else if (this.aiParams[0] == 2) {
                shotsPerBurst = 1;
            } else if (this.aiParams[0] == 4) {
                shotsPerBurst = 1;
            }
            if (this.stats[0] >= shotsPerBurst) {
                this.animPhase = (byte) this.getDirectionIndex(this.target.position);
                this.stats[0] = 0;
                // After a volley, units in attack mode wait in sub-stage 2 of stage 11. Option-1
                // units have about a 30 percent chance to dodge 24 pixels in a random direction to
                // a free point that keeps the target in range. All others re-aim through
                // startChase.
                if ((this.stats[13] & 1) != 0) {
                    this.stats[12] = 0;
                    this.aiState = 11;
                    this.subState = 2;
                    this.animPhase = (byte) this.getDirectionIndex(Actor.player.position);
                    this.playAnim(0);
                } else {
                    boolean dodged;
                    if (this.hasFlag(1) && GameState.randomRange(0, 100) < 30) {
                        final int angleOffset[] = FixedMath.newVec2(0, 0);
                        FixedMath.setFromPolar(6144, GameState.randomRange(0, 360), angleOffset);
                        int movePos[];
                        if (FixedMath.isWithin(movePos = FixedMath.sum2(this.position, angleOffset), this.target.position, GameLogic.getUnitStat(this.frames, 4)) && this.canMoveTo(movePos)) {
                            this.stats[1] = movePos[0];
                            this.stats[2] = movePos[1];
                            this.animPhase = (byte) this.getDirectionIndex(movePos);
                            this.stats[13] = GameState.setFlag(this.stats[13], 8);
                            this.startPatrol();
                            dodged = true;
                        } else {
                            dodged = false;
                        }
                    } else {
                        dodged = false;
                    }
                    if (dodged) {
                        return;
                    }
                    this.startChase();
                }
                if (ActorLogic.isLanded(this.frames)) {
                    GameLogic.resetUnitState(this.frames);
                }
                return;
            }
        } else if (ActorLogic.isLanded(this.frames)) {
            GameLogic.resetUnitState(this.frames);
        }
    }

    /**
     * Maps animation ids to frames, with a separate set for aiParams[0] equal to 2: 0 idle (5 or
     * 0), 1 and 6 walk (10 either way), 2 aim (127 or 65), 3 fire (25, 65 for 4, else 15), 4
     * stagger through setSprite (141 or 20), 5 death (146 or 50). Any other id changes nothing.
     */
    private void playAnim(int anim) {
        switch (anim) {
            case 0:
                if (this.aiParams[0] == 2) {
                    this.setFrameDefault(5);
                    return;
                } else {
                    this.setFrameDefault(0);
                    return;
                }

            case 1:
                if (this.aiParams[0] == 2) {
                    this.setFrameDefault(10);
                    return;
                }

            case 6:
                this.setFrameDefault(10);
                return;

            case 2:
                if (this.aiParams[0] == 2) {
                    this.setFrameDefault(127);
                } else {
                    this.setFrameDefault(65);
                }
                return;

            case 3:
                if (this.aiParams[0] == 2) {
                    this.setFrameDefault(25);
                } else if (this.aiParams[0] == 4) {
                    this.setFrameDefault(65);
                } else {
                    this.setFrameDefault(15);
                }
                return;

            case 4:
                if (this.aiParams[0] == 2) {
                    this.setSprite(141, true);
                } else {
                    this.setSprite(20, true);
                }
                return;

            case 5:
                if (this.aiParams[0] == 2) {
                    this.setFrameDefault(146);
                } else {
                    this.setFrameDefault(50);
                }
                return;
        }
    }

    /**
     * Collects at most the first five qualifying actors in table order (spriteId 0, needsUpdate
     * set, on screen, in line of sight, timer above zero) and returns the closest of them by
     * approxHypot, or null if there are none.
     */
    private Actor findNearestEnemy(final int range) {
        int index = 0;
        final int[] distances = new int[10];
        for (int enemyIndex = 0; enemyIndex < Actor.actorCount; enemyIndex++) {
            if (Actor.actorsByIndex[enemyIndex] != null && Actor.actorsByIndex[enemyIndex].needsUpdate && Actor.actorsByIndex[enemyIndex].spriteId == 0 && Actor.actorsByIndex[enemyIndex].overlapsActiveRect() && GameScreens.hasLineOfSight(this.position, Actor.actorsByIndex[enemyIndex].position, 40) && Actor.actorsByIndex[enemyIndex].timer > 0) {
                // A type-100 that is not alerted also needs the actor to pass canReach along its
                // facing with angle 120 and range << 12. Alerted units and other types skip this
                // test.
                if (this.aiType != 100 || (this.stats[13] & 2) != 0 || FixedMath.canReach(this.position, Actor.actorsByIndex[enemyIndex].position, GameState.DIRECTIONS[this.animPhase], range << 12, 120)) {
                    distances[index << 1] = enemyIndex;
                    distances[(index << 1) + 1] = FixedMath.approxHypot(this.position[0] - Actor.actorsByIndex[enemyIndex].position[0], this.position[1] - Actor.actorsByIndex[enemyIndex].position[1]);
                    if (++index >= 5) {
                        break;
                    }
                }
            }
        }
        if (index == 0) {
            return null;
        }
        int bestDist = Integer.MAX_VALUE;
        int bestIndex = -1;
        for (int scanIndex = 0; scanIndex < index; scanIndex++) {
            if (distances[(scanIndex << 1) + 1] < bestDist) {
                bestDist = distances[(scanIndex << 1) + 1];
                bestIndex = distances[scanIndex << 1];
            }
        }
        return Actor.actorsByIndex[bestIndex];
    }

    /**
     * A target in the same mode raises the alarm at its position and is aimed at. A target in
     * another mode is walked to by option-1 units; other units ignore it and go idle. With no
     * target at all, the unit still enters the aim sub-stage.
     */
    private void startChase() {
        this.stopMoving();
        if (this.target != null) {
            if (this.target.mode == this.mode) {
                this.stats[13] = GameState.setFlag(this.stats[13], 2);
                TankUnit.alertNearby(this.target.position);
            } else if (this.hasFlag(1)) {
                this.moveTo(this.target.position);
                return;
            } else {
                this.startIdle();
                return;
            }
        }
        this.aiState = 1;
        this.subState = 2;
        if (this.target != null) {
            this.animPhase = (byte) this.getDirectionIndex(this.target.position);
        }
        this.playAnim(2);
        this.stats[0] = 0;
    }

    /**
     * Stops the unit, enters stage 0 with the idle frame and clears the alerted bit.
     */
    private void startIdle() {
        this.stopMoving();
        this.aiState = 0;
        this.playAnim(0);
        this.stats[13] = GameState.clearFlag(this.stats[13], 2);
    }

    /**
     * Enters move stage 6 toward stats[1] and stats[2], which the caller must set first.
     */
    private void startPatrol() {
        this.aiState = 6;
        this.playAnim(1);
    }

    /**
     * A findPath result of 1 stores the path and segment and starts path following in stage 3. A
     * result of 3 puts option-4 units into attack mode and the rest idle. Any other result goes
     * idle.
     */
    private void moveTo(final int[] dest) {
        int result;
        if ((result = GameLogic.findPath(this.position, dest)) == 1) {
            this.pathBuffer = GameLogic.takePath();
            GameLogic.initSegment(this.route, this.position, dest);
            this.aiState = 3;
            this.stats[9] = 0;
            this.animPhase = (byte) this.getDirectionIndex(dest);
            this.playAnim(1);
        } else if (result == 3) {
            if (this.hasFlag(4)) {
                this.stats[13] = GameState.setFlag(this.stats[13], 1);
                this.startAttack();
            } else {
                this.startIdle();
            }
        } else {
            this.startIdle();
        }
    }

    /**
     * Type-102 stages: 0 hides and stops colliding; 1 pops up, shows, collides and clears the shot
     * count; 2 stops colliding; 5 shows the death frame at once and stops colliding; 6 faces the
     * player. Every call resets the counter stats[0].
     */
    private void setState(final int state) {
        switch (state) {
            case 0:
                this.setFrame(75);
                this.collisionMask = (byte) GameState.clearFlag(this.collisionMask, 3);
                this.setHidden(true);
                break;

            case 1:
                this.setFrame(76);
                this.collisionMask = (byte) GameState.setFlag(this.collisionMask, 3);
                this.stats[1] = 0;
                this.setHidden(false);
                break;

            case 2:
                this.setFrame(77);
                this.collisionMask = (byte) GameState.clearFlag(this.collisionMask, 3);
                break;

            case 3:
                this.setFrameDefault(78);
                break;

            case 4:
                this.setFrameDefault(83);
                break;

            case 5:
                this.setFrameNow(94);
                this.collisionMask = (byte) GameState.clearFlag(this.collisionMask, 3);
                break;

            case 6:
                this.animPhase = (byte) this.getAngleToPlayer();
                this.setFrameDefault(88);
                break;

            case 7:
                this.setFrameDefault(88);
                break;

            case 8:
                this.setFrame(75);
                break;
        }
        this.stats[0] = 0;
        this.aiState = state;
    }

    /**
     * Flag 8388608 is the hidden bit that paint checks.
     */
    private void setHidden(final boolean hide) {
        if (hide) {
            this.setFlags(8388608);
        } else {
            this.clearFlags(8388608);
        }
    }

    /**
     * Type-104 death: frame 100 and stage 2, which removes the unit after that frame. An explosion
     * actor is spawned, the timer is zeroed and effect 5 starts.
     */
    public final void explode() {
        this.setFrame(100);
        this.aiState = 2;
        final Actor explosion = new Actor(23, 6, this.position[0], this.position[1], (byte) 0, (byte) 21);
        TankUnit.registerUnit(explosion);
        explosion.setFlags(16);
        this.timer = 0;
        FixedMath.startEffect(5);
    }

    /**
     * True if either unit id in aiParams[3] or aiParams[4] is active.
     */
    private boolean anyTeamAlive() {
        for (int index = 0; index < 2; index++) {
            if (GameLogic.isUnitActive(this.aiParams[index + 3])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mounts this gun on carrier and puts the gun in firing stage 1. stats[3] records the player
     * (1) or a gunner (2). For the player it calls boardVehicle and freezes the player's AI with
     * bit 536870912. The carrier then stands 3264 behind the barrel. On levels up to 6, a gun with
     * a non-zero aiParams[1] shows text 79.
     */
    private void attachTo(final Actor carrier) {
        this.linkedActor = carrier;
        this.resetToIdle();
        if (carrier == Actor.player) {
            this.stats[3] = 1;
            PlayerActor.instance.boardVehicle(this);
            carrier.flags = GameState.setFlag(carrier.flags, 536870912);
            if (GameState.level <= 6 && this.aiParams[1] != 0) {
                FixedMath.showTextById(79);
            }
        } else {
            this.stats[3] = 2;
        }
        carrier.stopMoving();
        final int[] aim = FixedMath.newVec2(0, 0);
        this.computeAimTarget(aim);
        carrier.setPosition(aim);
    }

    /**
     * Undoes attachTo, releasing the frozen bit on the carrier; linkedActor must still be set when
     * this runs.
     */
    public final void detach() {
        this.aiState = 3;
        this.stats[3] = 0;
        this.linkedActor.flags = GameState.clearFlag(this.linkedActor.flags, 536870912);
        this.aiState = 3;
        this.setFrameDefault(0);
        this.linkedActor = null;
        this.zOffset = 0;
    }

    /**
     * Turns the barrel by amount degrees. aiParams[1] of 0 locks it. A value of 2 refuses any turn
     * ending more than aiParams[2] degrees from the starting angle stats[2]: with start 0, limit
     * 45 and current 40, turning +10 gives 50, which is refused. The 16-way phase follows the new
     * angle, with frame 0 in stage 0 and frame 9 otherwise.
     */
    public final void rotate(final int amount) {
        if (this.aiParams[1] == 0) {
            return;
        }
        final int angle = (this.stats[1] + amount + 360) % 360;
        if (this.aiParams[1] == 2 && Math.abs((angle - this.stats[2] + 540) % 360 - 180) > this.aiParams[2]) {
            return;
        }
        this.stats[1] = angle;
        final int[] aim = FixedMath.newVec2(0, 0);
        FixedMath.setFromPolar(256, this.stats[1], aim);
        this.animPhase = (byte) FixedMath.vecToDir16(aim);
        if (this.aiState == 0) {
            this.setFrameDefault(0);
            return;
        }
        this.setFrameDefault(9);
    }

    /**
     * Point 3264, about 13 pixels, opposite the barrel angle, where a mounted carrier stands.
     */
    public final int computeAimTarget(final int[] out) {
        return this.computeOffsetPoint(out, 3264, 0);
    }

    /**
     * Point 8192, 32 pixels, opposite the barrel angle.
     */
    public final int computeShotTarget(final int[] out) {
        return this.computeOffsetPoint(out, 8192, 0);
    }

    /**
     * The point lies distance units from the position, facing opposite to state[1]. The return
     * value is this.animPhase halved.
     */
    public final int computeOffsetPoint(final int[] out, final int distance, final int variance) {
        final int[] offset = FixedMath.newVec2(0, 0);
        FixedMath.setFromPolar(distance, this.stats[1] + 180 + variance, offset);
        FixedMath.add2(offset, TankUnit.zeroOffset, offset);
        FixedMath.add2(this.position, offset, out);
        return this.animPhase / 2;
    }

    /**
     * Puts the gun in stage 1, the mounted firing stage, with frame 9.
     */
    private void resetToIdle() {
        this.aiState = 1;
        this.setFrameDefault(9);
    }

    /**
     * Remounts the linked gun and sets the gunner to stage 0 with its turn counter cleared.
     */
    private void returnToBase() {
        ((TankUnit) this.linkedActor).resetToIdle();
        this.aiState = 0;
        this.stats[0] = 0;
    }

    /**
     * Frees the linked gun (stage 0, frame 0) and leaves the gunner waiting in stage 3.
     */
    private void resetLink() {
        final Actor gun = (TankUnit) this.linkedActor;
        gun.aiState = 0;
        gun.setFrameDefault(0);
        this.aiState = 3;
    }

    private int[] getViewBounds() {
        final int[] rect = new int[4];
        FixedMath.addOffsetRect(TankUnit.viewBounds, rect, this.position);
        return rect;
    }

    /**
     * stats[5] holds the vehicle inputs for this update: 1 forward, 2 reverse, 4 and 8 yaw, 16
     * fire, 32 and 64 turret pitch.
     */
    private void addInput(int flag) {
        this.stats[5] = GameState.setFlag(this.stats[5], flag);
    }

    /**
     * Drops the pitch bits 32 and 64, which together make 96.
     */
    private void clearTurretInput() {
        this.stats[5] = GameState.clearFlag(this.stats[5], 96);
    }

    public final void handleInput() {
        if (this.timer <= 0) {
            return;
        }
        // Inputs are rebuilt from the keys on each call. They are ignored while turning (stage 7)
        // or during the hit reaction (stage 3).
        this.stats[5] = 0;
        if (this.aiState != 7 && this.aiState != 3) {
            // This direct move is taken only if the shifted view rectangle is blocked; otherwise
            // input falls through to the turn handling.
            if (GameState.isKeyPressedOnce(16350)) {
                int moveDir = -1;
                if (GameState.isKeyPressedOnce(1028)) {
                    moveDir = 0;
                } else if (GameState.isKeyPressedOnce(2304)) {
                    moveDir = 4;
                } else if (GameState.isKeyPressedOnce(4112)) {
                    moveDir = 6;
                } else if (GameState.isKeyPressedOnce(8256)) {
                    moveDir = 2;
                }
                if (moveDir != -1) {
                    final int[] next = FixedMath.newVec2(0, 0);
                    FixedMath.scale2(816, GameState.DIRECTIONS[moveDir], next);
                    FixedMath.add2(this.position, next, next);
                    final int[] area = new int[4];
                    FixedMath.addOffsetRect(TankUnit.viewBounds, area, next);
                    if (GameScreens.isAreaBlocked(area, 8, null)) {
                        FixedMath.scale2(816, GameState.DIRECTIONS[moveDir], this.velocity);
                        this.changeState(1);
                        return;
                    }
                }
            }
            // A direction key drives forward if the hull faces that way and reverses if it faces
            // the opposite way. Otherwise it sets stats[11], so the hull turns toward that
            // direction. Facing 0 with key mask 2304 (direction 4) gives reverse.
            if (GameState.isKeyPressedOnce(1028)) {
                if (this.stats[3] == 0) {
                    this.addInput(1);
                } else if (this.stats[3] == 4) {
                    this.addInput(2);
                } else {
                    this.stats[11] = 0;
                }
            } else if (GameState.isKeyPressedOnce(8768)) {
                if (this.stats[3] == 2) {
                    this.addInput(1);
                } else if (this.stats[3] == 6) {
                    this.addInput(2);
                } else {
                    this.stats[11] = 2;
                }
            } else if (GameState.isKeyPressedOnce(2304)) {
                if (this.stats[3] == 4) {
                    this.addInput(1);
                } else if (this.stats[3] == 0) {
                    this.addInput(2);
                } else {
                    this.stats[11] = 4;
                }
            } else if (GameState.isKeyPressedOnce(4240)) {
                if (this.stats[3] == 6) {
                    this.addInput(1);
                } else if (this.stats[3] == 2) {
                    this.addInput(2);
                } else {
                    this.stats[11] = 6;
                }
            }
            // Keys 8 and 2 held turn the turret. Key mask 16416 fires once per press unless the
            // unit state has landed.
            if (GameState.isKeyHeld(8)) {
                this.addInput(32);
            }
            if (GameState.isKeyHeld(2)) {
                this.addInput(64);
            }
            if (GameState.isKeyPressedOnce(16416) && !ActorLogic.isLanded(this.frames)) {
                this.addInput(16);
            }
            // With no thrust, the hull steps toward stats[11] every second call through the yaw
            // bits, using stats[12] as the delay.
            if ((this.stats[5] & 3) == 0) {
                if (this.stats[12] > 0) {
                    this.stats[12]--;
                }
                if (this.stats[12] == 0) {
                    int diff;
                    if ((diff = FixedMath.signedStep(this.stats[3], this.stats[11])) > 0) {
                        this.addInput(4);
                        this.stats[12] = 2;
                        return;
                    }
                    if (diff < 0) {
                        this.addInput(8);
                        this.stats[12] = 2;
                    }
                }
            }
            return;
        }
    }

    /**
     * Raises timer up to savedState, then reapplies the current stage and order. This lets
     * scheduleAnim pick the healthy frames again once timer is above half of savedState.
     */
    public final void heal(int amount) {
        this.timer += amount;
        if (this.timer > this.savedState) {
            this.timer = this.savedState;
        }
        this.changeState(this.aiState);
        this.changeOrder(this.subState);
    }

    /**
     * Creates the marker actor hidden, with animation 21 or 22 by variant, adds it as a unit,
     * links it back and stores it in children[0] for paint to place.
     */
    private void spawnMarker() {
        int anim = 0;
        if (this.aiParams[2] == 1) {
            anim = 21;
        } else {
            anim = 22;
        }
        final Actor marker = new Actor(16, anim, this.position[0], this.position[1], (byte) 0, (byte) 0);
        marker.zOffset = 65536;
        marker.setFlags(16);
        GameLogic.addUnit(marker);
        marker.linkedActor = this;
        marker.setFlags(8388608);
        this.children[0] = marker;
    }

    /**
     * Writes into out the position of the closest of the first five spriteId-0 actors with
     * needsUpdate set, and returns false if there are none. No range or sight test applies.
     */
    private boolean findTargetPos(int[] out) {
        int count = 0;
        final int[] candidates = new int[10];
        for (int index = 0; index < Actor.actorCount; index++) {
            if (Actor.actorsByIndex[index] != null && Actor.actorsByIndex[index].needsUpdate && Actor.actorsByIndex[index].spriteId == 0) {
                candidates[count << 1] = index;
                candidates[(count << 1) + 1] = FixedMath.approxHypot(this.position[0] - Actor.actorsByIndex[index].position[0], this.position[1] - Actor.actorsByIndex[index].position[1]);
                if (++count >= 5) {
                    break;
                }
            }
        }
        if (count == 0) {
            return false;
        }
        int bestDist = Integer.MAX_VALUE;
        int bestIndex = -1;
        for (int scanIndex = 0; scanIndex < count; scanIndex++) {
            if (candidates[(scanIndex << 1) + 1] < bestDist) {
                bestDist = candidates[(scanIndex << 1) + 1];
                bestIndex = candidates[scanIndex << 1];
            }
        }
        FixedMath.copy2(out, Actor.actorsByIndex[bestIndex].position);
        return true;
    }

    /**
     * Picks a frame for the hull (frame 0) or the turret (any other value). The base is 5 times
     * delay for delays 0 to 5, plus 30 for the hull and 60 for variant 1. At or below half of
     * savedState, delay 1 uses hull 45 or 105 and turret 15 or 75. Delay 2 then uses hull 45 or
     * 105 and turret 137 or 142 (variant 0 or 1). The healthy turret firing frame is therefore 10
     * or 70, the start of the shot windows in updateAI.
     */
    private void scheduleAnim(int frame, int delay) {
        int nextFrame = 0;
        switch (delay) {
            case 0:
                nextFrame = 0;
                break;

            case 1:
                nextFrame = 5;
                break;

            case 2:
                nextFrame = 10;
                break;

            case 3:
                nextFrame = 15;
                break;

            case 4:
                nextFrame = 20;
                break;

            case 5:
                nextFrame = 25;
                break;
        }

        if (frame == 0) {
            nextFrame += 30;
        }

        if (delay == 1) {
            if (this.timer <= this.savedState / 2) {
                if (frame == 0) {
                    nextFrame = 45;
                }
                else {
                    nextFrame = 15;
                }
            }
        }

        if (this.aiParams[2] == 1) {
            nextFrame += 60;
        }

        if (delay == 2) {
            if (this.timer <= this.savedState / 2) {
                if (this.aiParams[2] == 1) {
                    if (frame == 0) {
                        nextFrame = 105;
                    }
                    else {
                        nextFrame = 142;
                    }
                }
                else {
                    if (frame == 0) {
                        nextFrame = 45;
                    }
                    else {
                        nextFrame = 137;
                    }
                }
            }
        }

        // Frame 0 drives this unit's own sequence; any other value drives linkedActor (the turret
        // body).
        if (frame == 0) {
            this.setFrameDefault(nextFrame);
        }
        else {
            this.linkedActor.setFrameDefault(nextFrame);
        }
    }

    /**
     * Sets the hull stage, faces the hull direction stats[3] and picks the hull frame. Stages 0
     * and 1 use delay 1 and stages 2 and 7 delay 0, with 0 and 2 also stopping. Stages 3 and 6 use
     * delay 3, 6 also clearing its countdown. Stage 4 uses delay 4, and stage 5 delay 5 with timer
     * set to aiParams[8] unless that is -1.
     */
    private void changeState(final int stage) {
        switch (stage) {
            case 0:
                this.animPhase = (byte) this.stats[3];
                this.scheduleAnim(0, 1);
                this.stopMoving();
                break;

            case 1:
                this.animPhase = (byte) this.stats[3];
                this.scheduleAnim(0, 1);
                break;

            case 2:
                this.animPhase = (byte) this.stats[3];
                this.scheduleAnim(0, 0);
                this.stopMoving();
                break;

            case 3:
            case 6:
                if (stage == 6) {
                    this.stats[0] = 0;
                }

                this.animPhase = (byte) this.stats[3];
                this.scheduleAnim(0, 3);
                break;

            case 4:
                this.animPhase = (byte) this.stats[3];
                this.scheduleAnim(0, 4);
                break;

            case 5:
                this.animPhase = (byte) this.stats[3];
                this.scheduleAnim(0, 5);
                if (this.aiParams[8] != -1) {
                    this.timer = this.aiParams[8];

                }
                break;

            case 7:
                this.animPhase = (byte) this.stats[3];
                this.scheduleAnim(0, 0);
                break;

        }
        this.aiState = stage;
    }

    /**
     * Keeps the turret one animation frame ahead of the hull with the same tick. With 4 frames in
     * the hull sequence, hull index 3 gives turret index 0.
     */
    private void syncTurretFrame() {
        final int frameCount = this.sprite.getAFrameCount(this.frameNo);
        this.linkedActor.animIndex = (this.animIndex + 1) % frameCount;
        this.linkedActor.animTick = this.animTick;

    }

    /**
     * Sets the aim point to DIRECTIONS[stats[4]] scaled by aiParams[5] << 12, added to the
     * position and shifted by yOffsets, and stores it in stats[19] and stats[20].
     */
    private void computeFirePos() {
        int dir;
        dir = this.stats[4];
        final int[] aimPoint = FixedMath.newVec2(0, 0);
        FixedMath.scale2(this.aiParams[5] << 12, GameState.DIRECTIONS[dir], aimPoint);
        FixedMath.add2(this.position, aimPoint, aimPoint);
        aimPoint[1] += TankUnit.yOffsets[this.aiParams[2]];
        this.stats[19] = aimPoint[0];
        this.stats[20] = aimPoint[1];
    }

    /**
     * Returns the nearest eligible actor inside a cone of angle around the turret direction within
     * range, preferring type-100 units over every other kind. Type 36 is always eligible, type 107
     * never, and others by canInteract. The player, this unit and excluded types are skipped, and
     * nothing is found while this unit is off the active rect.
     */
    private Actor findTargetInRange(int angle, int range, int[] exclude) {
        final int[] distances = new int[Actor.actorCount];
        int[] delta = FixedMath.newVec2(0, 0);
        int found = 0;
        boolean tankSeen = false;
        boolean eligible = false;
        boolean excluded = false;
        for (int unitIndex = 0; unitIndex < Actor.actorCount; unitIndex++) {
            if (Actor.actorsByIndex[unitIndex] == null || Actor.actorsByIndex[unitIndex] == this || !Actor.actorsByIndex[unitIndex].needsUpdate || Actor.actorsByIndex[unitIndex] == Actor.player || !Actor.isPointInActiveRect(this.position)) {
                continue;
            }
            final Actor other = Actor.actorsByIndex[unitIndex];
            switch (other.aiType) {
                case 36:
                    eligible = true;
                    break;

                // A living type-107 falls through to the default canInteract test, but the check
                // below excludes type 107 in either case.
                case 107:
                    if (other.timer <= 0) {
                        eligible = false;
                        break;
                    }

                default:
                    eligible = other.canInteract();
                    break;
            }
            if (eligible && Actor.actorsByIndex[unitIndex].aiType != 107) {
                if (exclude != null) {
                    for (int k = 0; k < exclude.length; k++) {
                        if (Actor.actorsByIndex[unitIndex].aiType == exclude[k]) {
                            excluded = true;
                            break;
                        }
                    }
                }
                if (excluded) {
                    excluded = false;
                } else {
                    if (!FixedMath.canReach(this.position, Actor.actorsByIndex[unitIndex].position, GameState.DIRECTIONS[this.stats[4]], range, angle)) {
                        continue;
                    }
                    // tanks take priority over other targets
                    if (Actor.actorsByIndex[unitIndex].aiType == 100) {
                        tankSeen = true;
                    }
                    // Once a type-100 is seen, later actors of other types are not recorded, and
                    // the second pass filters out any recorded before it.
                    if (!tankSeen || Actor.actorsByIndex[unitIndex].aiType == 100) {
                        FixedMath.subtract2(this.position, Actor.actorsByIndex[unitIndex].position, delta);
                        distances[unitIndex] = FixedMath.length2(delta);
                        found++;
                    }
                }
            }
        }
        if (found == 0) {
            return null;
        }
        int index = -1;
        int minDist = Integer.MAX_VALUE;
        // distances is indexed by actor slot, with 0 meaning the slot was not recorded.
        for (int scanIndex = 0; scanIndex < Actor.actorCount; scanIndex++) {
            if (distances[scanIndex] != 0 && distances[scanIndex] < minDist && (!tankSeen || Actor.actorsByIndex[scanIndex].aiType == 100)) {
                index = scanIndex;
                minDist = distances[scanIndex];
            }
        }
        if (index == -1) {
            return null;
        }
        return Actor.actorsByIndex[index];
    }

    /**
     * Sets the turret order and picks turret frames through scheduleAnim. Orders 0 and 2 use delay
     * 1 facing stats[4], with 2 resetting stats[6]; 3 uses delay 1 without turning. Order 4 uses
     * delay 0, 5 and 9 delay 3, 6 delay 4 and 7 delay 5. Order 8 only resets stats[6], and order 1
     * fires and gives both hull and turret their delay-2 frames.
     */
    private void changeOrder(int order) {
        switch (order) {
            case 0:
                this.linkedActor.animPhase = (byte) this.stats[4];
                this.scheduleAnim(1, 1);
                break;

            case 1:
                this.fireShot();
                this.scheduleAnim(1, 2);
                this.scheduleAnim(0, 2);
                break;

            case 2:
                this.stats[6] = 0;
                this.linkedActor.animPhase = (byte) this.stats[4];
                this.scheduleAnim(1, 1);
                break;

            case 3:
                this.stats[6] = 0;
                this.scheduleAnim(1, 1);
                break;

            case 4:
                this.linkedActor.animPhase = (byte) this.stats[4];
                this.scheduleAnim(1, 0);
                break;

            case 5:
            case 9:
                this.linkedActor.animPhase = (byte) this.stats[4];
                this.scheduleAnim(1, 3);
                break;

            case 6:
                this.linkedActor.animPhase = (byte) this.stats[4];
                this.scheduleAnim(1, 4);
                break;

            case 7:
                this.linkedActor.animPhase = (byte) this.stats[4];
                this.scheduleAnim(1, 5);
                break;

            case 8:
                this.stats[6] = 0;
                break;

        }
        this.subState = order;
    }

    private void fireShot() {
        // A manned vehicle fires only when tryAttack allows; an unmanned one always fires.
        if (this.stats[15] == 1 && !GameLogic.tryAttack(this.frames)) {
            return;
        }

        final int dirIdx = this.stats[4];
        int[] shotDir = FixedMath.copyOf2(GameState.DIRECTIONS[dirIdx]);
        // With tracking on (stats[17] is 1), an unmanned vehicle aims straight at a player who is
        // not swimming and turns its turret to match. An effect actor is also spawned 88 and 110
        // pixels from the camera position.
        if (this.stats[17] == 1) {
            if (!Actor.player.isSwimming() && this.stats[15] == 0) {
                FixedMath.normalize2(shotDir = FixedMath.minus2(Actor.player.position, this.position), shotDir);
                this.stats[4] = this.getAngleToPlayer();
            }
            final Actor effectUnit = new Actor(23, 25, (GameState.cameraPos[0] << 8) + 22528, (GameState.cameraPos[1] << 8) + 28160, (byte) 0, (byte) 21);
            TankUnit.registerUnit(effectUnit);
        }
        final int[] muzzle = FixedMath.newVec3(0, 0, 0);
        final int[] aimPoint;
        (aimPoint = FixedMath.newVec2(0, 0))[0] = this.stats[19];
        aimPoint[1] = this.stats[20];
        final int[] toAim;
        FixedMath.normalize2(toAim = FixedMath.minus2(aimPoint, this.position), toAim);
        // Except in that tracking case, the shot heads toward the aim point in stats[19] and
        // stats[20].
        if (this.stats[17] != 1 || Actor.player.isSwimming() || this.stats[15] != 0) {
            FixedMath.copy2(shotDir, toAim);
        }

        // The muzzle is spreadOffsets along the aim from the centre, shifted by yOffsets. The
        // muzzle-to-aim distance is passed with the shot to spawnActorWithFlags.
        final int[] offset = FixedMath.newVec2(0, 0);
        FixedMath.scale2(TankUnit.spreadOffsets[this.aiParams[2]], toAim, offset);
        FixedMath.add2(this.position, offset, offset);
        offset[1] += TankUnit.yOffsets[this.aiParams[2]];
        FixedMath.copy2(muzzle, offset);

        int shotType = 0;
        if (this.collisionMask == 3) {
            shotType = 4;
        } else {
            shotType = 3;
        }
        final int[] end;
        (end = FixedMath.newVec2(0, 0))[0] = this.stats[19];
        end[1] = this.stats[20];
        int distance = FixedMath.length2(FixedMath.minus2(end, muzzle));
        ActorLogic.spawnActorWithFlags(this.frames[0], muzzle, shotDir, shotType, 0, distance);
    }

    /**
     * Takes 244 off the speed along the velocity on each call and stops outright below that: speed
     * 1000 becomes 756, and speed 200 becomes 0.
     */
    private void applyFriction() {
        final int[] vec;
        final int magnitude = FixedMath.length2(this.velocity);
        if (magnitude < 244) {
            this.stopMoving();
            return;
        }
        vec = FixedMath.newVec2(0, 0);
        FixedMath.normalize2(this.velocity, vec);
        FixedMath.scale2(-244, vec, vec);
        FixedMath.add2(this.velocity, vec, this.velocity);
    }

    /**
     * Below top speed aiParams[3], adds DIRECTIONS scaled by 325 along the hull direction, negated
     * for reverse. From near standstill (speed under 4) it sets the velocity to the hull direction
     * scaled by aiParams[7]. Speed is then capped at aiParams[3]. Friction always follows, so
     * steady thrust nets about 325 - 244 = 81 per call before the move or the scripted
     * tickVelocity.
     */
    private void applyThrust(int input) {
        final int[] vec;
        int direction;
        final int speed = FixedMath.length2(this.velocity);
        if (speed < this.aiParams[3]) {
            direction = this.stats[3];
            vec = FixedMath.newVec2(0, 0);
            int magnitude;
            if (input == 0) {
                magnitude = 325;
            } else {
                magnitude = -325;
            }
            FixedMath.scale2(magnitude, GameState.DIRECTIONS[direction], vec);
            FixedMath.add2(this.velocity, vec, this.velocity);
            if (speed < 4) {
                if (input == 0) {
                    magnitude = this.aiParams[7];
                } else {
                    magnitude = -this.aiParams[7];
                }
                FixedMath.scale2(magnitude, GameState.DIRECTIONS[direction], this.velocity);
            }
            if (FixedMath.length2(this.velocity) > this.aiParams[3]) {
                FixedMath.normalize2(this.velocity, this.velocity);
                FixedMath.scale2InPlace(this.aiParams[3], this.velocity);
            }
        }
        this.applyFriction();
        if (this.stats[14] == 1) {
            this.tickVelocity();
            return;
        }
        this.tryMove();
    }

    /**
     * Hits below aiParams[6] are ignored entirely. Damage to a wreck (stage 5) also sets wasHit,
     * so updateAI can remove the wreck once its timer is gone.
     */
    private void applyDamage(int amount) {
        if (amount < this.aiParams[6]) {
            return;
        }
        super.takeDamage(amount);
        if (this.aiState == 5) {
            this.wasHit = true;
        }
    }

    /**
     * The player boards: tasks stop, the vehicle goes to idle stage 0 and order 0, the player is
     * linked, collisionMask becomes 4 and stats[15] marks it manned.
     */
    public final void joinTank() {
        TaskScheduler.stopAllTasks();
        this.changeState(0);
        this.changeOrder(0);
        Actor.player.linkVehicle(this);
        this.collisionMask = 4;
        this.stats[15] = 1;
    }

    /**
     * Unless boosting in stage 6, the vehicle returns to unmanned stage 2 and order 4.
     * collisionMask goes back to its variant value, and stats[15] to unmanned.
     */
    public final void leaveTank() {

        if (this.aiState != 6) {
            this.changeState(2);
            this.changeOrder(4);
        }
        if (this.aiParams[2] == 1) {
            this.collisionMask = 3;
        } else {
            this.collisionMask = 4;
        }
        this.stats[15] = 0;
    }

    /**
     * stats[22] decides whether a manned vehicle enters boost stage 6 instead of being destroyed
     * when its timer runs out.
     */
    public final void enableBoost() {
        this.stats[22] = 1;
    }

    /**
     * True only while in stage 6 with boost enabled.
     */
    public final boolean isBoosting() {
        if (this.stats[22] == 1 && this.aiState == 6) {
            return true;
        }
        return false;
    }

    public final void disableBoost() {
        this.stats[22] = 0;
    }

    /**
     * Adds amount degrees to the hull angle stats[1], wrapping into 0 to 359 (300 + 90 gives 30).
     * It then derives the 8-way hull direction and its frame.
     */
    private void rotateYaw(int amount) {
        this.stats[1] += amount;
        this.stats[1] = (this.stats[1] + 360) % 360;
        final int[] v = FixedMath.newVec2(0, 0);
        FixedMath.setFromPolar(256, this.stats[1], v);
        this.stats[3] = FixedMath.vecToDir8(v, GameState.scratchVec2);
        this.animPhase = (byte) this.stats[3];
        this.scheduleAnim(0, 1);

    }

    /**
     * Works like rotateYaw for the turret angle stats[2] and direction stats[4], then resyncs the
     * turret frame to the hull.
     */
    private void rotatePitch(int amount) {
        this.stats[2] += amount;
        this.stats[2] = (this.stats[2] + 360) % 360;
        int[] v = FixedMath.newVec2(0, 0);
        FixedMath.setFromPolar(256, this.stats[2], v);
        this.stats[4] = FixedMath.vecToDir8(v, GameState.scratchVec2);
        this.linkedActor.animPhase = (byte) this.stats[4];
        this.scheduleAnim(1, 1);
        this.syncTurretFrame();
    }

    // Runs script commands until a hold command or the end of the script.
    private void runScript(int[] scriptState) {
        final byte[] scr = GameState.scriptData;

        // The read position resumes from slot 2, and slot 1 marks the end; reading past the end
        // deactivates the vehicle.
        int i = scriptState[2];
        final int length = scriptState[1];
        // A hold counts down once per call, and the script resumes on the call that reaches zero,
        // so hold 3 skips two calls and runs on the third. A hold of -1, stored for a hold byte of
        // 0, never counts down.
        if (scriptState[3] > 0) {
            scriptState[3]--;
        }
        if (scriptState[3] != 0) {
            return;
        }
        boolean running = true;
        while (running) {
            if (i >= length) {
                this.deactivate();
                return;
            }
            final byte cmd = scr[i++];
            // Slot 4 counts every command read.
            scriptState[4]++;
            switch (cmd) {
                case 11: { // camera move
                    new StringBuffer().append("tank: ").append(this.actorId).append("  TCMD_CAMERA_MOVE_TO ").toString();
                    // Reads x and y in pixels and a step count. A count of 0 jumps the camera at
                    // once; otherwise camSteps smooths it from the current camera position.
                    final short destX = FixedMath.readShort(scr, i);
                    i += 2;
                    final short destY = FixedMath.readShort(scr, i);
                    i += 2;
                    final int camMode = scr[i++] & 0xff;
                    GameState.camTargetX = destX << 8;
                    GameState.camTargetY = destY << 8;
                    GameState.camSmoothX = GameState.cameraPos[0] << 8;
                    GameState.camSmoothY = GameState.cameraPos[1] << 8;
                    if (camMode == 0) {
                        GameState.camSmoothX = GameState.camTargetX;
                        GameState.camSmoothY = GameState.camTargetY;
                    }
                    GameState.camSteps = camMode;
                    if (camMode == 0) {
                        FixedMath.setPosition(GameState.camSmoothX >> 8, GameState.camSmoothY >> 8);
                    }
                    break;
                }
                case 21: {
                    final int who = scr[i++] & 0xff;
                    // Unit 99 queues an action on the player with the task, animation, position
                    // and action type read here.
                    if (who == 99) {
                        final int taskId = scr[i++] & 0xff;
                        final int anim = scr[i++] & 0xff;
                        final short posX = FixedMath.readShort(scr, i);
                        i += 2;
                        final short posY = FixedMath.readShort(scr, i);
                        i += 2;
                        final int actionType = scr[i++] & 0xff;
                        Actor.player.queueAction(actionType, taskId, anim, posX, posY);
                        break;
                    }
                    // Entries for any unit other than 99 still carry the task, anim and action
                    // type bytes, so they are skipped to keep the cursor aligned.
                    i++;
                    i++;
                    final short x = FixedMath.readShort(scr, i);
                    i += 2;
                    final short y = FixedMath.readShort(scr, i);
                    i += 2;
                    i++;
                    // Unit 0 is this vehicle, which is placed at the given pixel position; other
                    // unit ids only consume the bytes.
                    if (who == 0) {
                        this.position[0] = x << 8;
                        this.position[1] = y << 8;
                    }
                    break;
                }
                case 23: {
                    final int who = scr[i++] & 0xff;
                    final int bits = FixedMath.readInt(scr, i);
                    i += 4;

                    // Unit 0 targets the hull and any other id the turret; both take the direction
                    // from the hull's current frame. Setting flag 1 mirrors that direction: frame
                    // 12 gives 12 % 5 = 2 and direction 8 - 2 = 6.
                    if (who == 0) {
                        this.setFlags(bits);
                        if ((bits & 1) != 0) {
                            this.stats[3] = -(this.frameNo % 5) + 8;
                        }
                    } else {
                        this.linkedActor.setFlags(bits);
                        if ((bits & 1) != 0) {
                            this.stats[4] = -(this.frameNo % 5) + 8;
                            this.stats[11] = this.stats[4];
                        }
                    }
                    break;
                }
                case 24: {
                    final int who = scr[i++] & 0xff;
                    final int bits = FixedMath.readInt(scr, i);
                    i += 4;

                    // Clearing flag 1 takes the direction straight from the frame modulo 5.
                    if (who == 0) {
                        this.clearFlags(bits);
                        if ((bits & 1) != 0) {
                            this.stats[3] = this.frameNo % 5;
                        }
                    } else {
                        this.linkedActor.clearFlags(bits);
                        if ((bits & 1) != 0) {
                            this.stats[4] = this.frameNo % 5;
                            this.stats[11] = this.stats[4];
                        }
                    }
                    break;
                }
                case 26: {
                    final int who = scr[i++] & 0xff;
                    final int seq = scr[i++] & 0xff;

                    // Sets the hull or turret frame at once and derives its direction as the frame
                    // modulo 5.
                    if (who == 0) {
                        this.setFrameNow(seq);
                        this.stats[3] = seq % 5;
                    } else {
                        this.linkedActor.setFrameNow(seq);
                        this.stats[4] = seq % 5;
                    }
                    break;
                }
                case 30: {
                    final int who = scr[i++] & 0xff;
                    final short x = FixedMath.readShort(scr, i);
                    i += 2;
                    final short y = FixedMath.readShort(scr, i);
                    i += 2;

                    // Any unit id except 1 moves this vehicle to the given pixel position.
                    if (who != 1) {
                        this.position[0] = x << 8;
                        this.position[1] = y << 8;
                    }
                    break;
                }
                case 31: {
                    final int who = scr[i++] & 0xff;
                    final short vx = FixedMath.readShort(scr, i);
                    i += 2;
                    final short vy = FixedMath.readShort(scr, i);
                    i += 2;

                    // The velocity is also saved in stats[24] and stats[25], so the vehicle
                    // resumes it after a hit reaction.
                    if (who != 1) {
                        this.velocity[0] = vx << 8;
                        this.velocity[1] = vy << 8;
                        this.stats[24] = this.velocity[0];
                        this.stats[25] = this.velocity[1];
                    }
                    break;
                }
                case 42: { // hold
                    // A hold ends this call; the read position after the hold byte is saved below.
                    byte holdTime = scr[i++];
                    if (holdTime == 0) {
                        holdTime = -1;
                    }
                    scriptState[3] = holdTime;
                    running = false;
                    break;
                }
                case 43: { // event
                    final int event = scr[i++] & 0xff;
                    final int param = scr[i++] & 0xff;
                    boolean handled = true;
                    // Events 16 to 21 set vehicle slots: 16 the target range as param * 204, 17
                    // stats[16], 20 tracking fire, and 21 auto-fire on (param 1, which also starts
                    // order 3) or off. Every other event goes to TaskScheduler.triggerEvent.
                    switch (event) {
                        case 16:
                            this.stats[10] = param * 204;
                            break;

                        case 17:
                            this.stats[16] = (byte) param;
                            break;

                        case 20:
                            this.stats[17] = param;
                            break;

                        case 21:
                            if (param == 1) {
                                this.stats[18] = 1;
                                this.changeOrder(3);
                            } else {
                                this.stats[18] = 0;
                            }
                            break;

                        default:
                            handled = false;
                    }
                    if (!handled) {
                        TaskScheduler.triggerEvent(event, param, 0, false);
                    }
                    new StringBuffer().append("tank: ").append(this.actorId).append("  EVENT ").append("event:").append(event).append("param").append(param).toString();
                    break;
                }
                case 44: {
                    final int command = scr[i++] & 0xff;
                    // Starts the task named by the next byte.
                    TaskScheduler.startTask(command, 0);
                    break;
                }
                // An unknown command byte is consumed alone, with no operands.
                default:
                    new StringBuffer().append("Unknown cmd in TankTaskControlUpdate. ->").append(cmd).toString();
            }
        }
        // Only a hold reaches this save; the end-of-script path returns before it.
        scriptState[2] = i;
    }
}
