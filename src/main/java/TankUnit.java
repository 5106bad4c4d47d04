import javax.microedition.lcdui.Graphics;

public final class TankUnit extends Unit {

    public int[] frames = null;
    private Unit target = null;
    private static int[] hitBox = {-1020, -1020, 1020, 1020};
    private static boolean alarmActive;
    private static int alarmTimer;
    private static int[] alarmTarget = GameScreen.newVec();
    public static int searchInterval = 0;
    private int searchTicks = 0;
    private int[] route = null;
    private int[] pathBuffer = null;
    private static int[] zeroOffset = {0, 0};
    private static int[] viewBounds = {-8160, -6120, 8160, 6120};
    private static int[] offsetTable = {6, -38, 14, -33, 15, -20, 3, -14, -7, -12};
    private static int[] avoidTypes = {107, 111, 9, 36};
    private static int[] spreadOffsets = {9180, 9180};
    private static int[] yOffsets = {-1632, -1632};

    public TankUnit() {
    }

    TankUnit(int type, int sprite, int group, int[] modes) {
        super(type, sprite, group, modes);
        if (modes[4] >= 101 && modes[4] <= 103) {
            this.variant = modes[4];
            this.setImage(this.variant);
        }
    }

    @Override
    public final void applyTick(int amount) {
        switch (this.type) {
            case 104:
                return;

            case 107:
                this.applyDamage(amount);
                return;

            default:
                super.applyTick(amount);
        }

    }

    private int getAngleToPlayer() {
        return GameScreen.dirBetween(Unit.localPlayer.pos, this.pos);
    }

    @Override
    public final int[] getAimVector() {
        final int[] bounds = GameScreen.newRect();

        switch (this.type) {
            case 100:
                GameScreen.offsetRect(TankUnit.hitBox, bounds, this.pos);
                return bounds;

            case 101:
                return this.getPosition();

            case 102:
                return this.getPosition();

            case 107:
                return this.getViewBounds();

            default:
                GameScreen.offsetRect(Unit.baseOffset, bounds, this.pos);
                return bounds;
        }
    }

    @Override
    protected final boolean canAct() {
        switch (this.type) {
            case 100:
                if (this.health > 0) {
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

    @Override
    protected final boolean isValidTarget(Unit unit) {
        switch (this.type) {
            case 100:
                if (unit == PlayerActor.player) {
                    if (this.stage != 5 && this.stage != 7) {
                        return true;
                    }
                    return false;
                } else if (unit.team == 1 || unit.team == 0) {
                    return false;
                } else if (this.health > 0) {
                    return true;
                } else {
                    return false;
                }

            case 101:
            case 102:
                if (this.owner != null && unit == this.owner) {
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
     * Uses the first free slot of a 30-entry queue and returns its index, or -1 when all slots are
     * taken. In that case the unit is not registered.
     */
    public static int registerUnit(Unit unit) {
        if (Unit.spawnQueue == null) {
            Unit.spawnQueue = new Unit[30];
        }
        for (int index = 0; index < Unit.spawnQueue.length; index++) {
            if (Unit.spawnQueue[index] == null) {
                Unit.spawnQueue[index] = unit;
                unit.registered = true;
                return index;
            }
        }
        return -1;
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final int[] getPosition() {
        switch (this.type) {
            case 107:
                return this.getViewBounds();

            default:
                return super.getPosition();
        }
    }

    @Override
    protected final int getViewRange() {
        switch (this.type) {
            case 100:
                if (this.stage == 11) {
                    if (this.subStage == 0) {
                        return 2560;
                    }
                    return super.getViewRange();
                } else {
                    return super.getViewRange();
                }

            default:
                return super.getViewRange();
        }
    }

    @Override
    public final void handleEvent(int unitId, int[] data) {
        switch (this.type) {
            case 107:
                // A type-107 that is not the player's own vehicle (data[2] 0) shoves the local
                // player out of its way instead of colliding, then undoes its own move.
                if (Unit.units[unitId] == Unit.localPlayer && this.data[2] == 0) {
                    GameScreen.copyTo(this.vel, Unit.localPlayer.vel);
                    Unit.pushFrom(Unit.originOf(this), 816, Unit.localPlayer);
                    Unit.localPlayer.resetPath();
                    GameScreen.addVecTo(this.vel, Unit.localPlayer.pos, Unit.localPlayer.pos);
                    this.undoMove();
                    return;
                }
                if (Unit.units[unitId].type != 107) {
                    Unit.units[unitId].applyTick(50);
                } else if (Unit.units[unitId].stage == 5) {
                    Unit.units[unitId].applyTick(50);
                }
                // Being driven over kills a type-100 at once and starts its crushed stage 9,
                // mirrored when hit from the left.
                if (Unit.units[unitId].type == 100) {
                    TankUnit tank = (TankUnit) Unit.units[unitId];
                    int[] pos = this.pos;
                    tank.health = 0;
                    if (pos[0] <= tank.pos[0]) {
                        tank.setBits(1);
                    }
                    tank.setImage(136);
                    tank.stage = 9;
                    tank.pendingStep = false;
                    tank.speedBonus = -10240;
                }
                if (this.state[14] == 1) {
                    this.undoMove();
                    return;
                }
                if (Unit.units[unitId].type == 10) {
                    this.undoMove();
                    return;
                }
                if (Unit.units[unitId].type == 9) {
                    // Against type 9, half the velocity (-128 on the 256 scale) is removed before
                    // undoing the move.
                    final int[] push = GameScreen.newVec();
                    GameScreen.scaleVec(-128, this.vel, push);
                    GameScreen.addVec(this.vel, push, this.vel);
                    this.undoMove();
                    return;
                }
                super.handleEvent(unitId, data);
                return;

            default:
                super.handleEvent(unitId, data);
        }
    }

    @Override
    public final void updateMovement(int[] velocity) {
        switch (this.type) {
            case 107:
                if (this.state[14] == 1) {
                    this.undoMove();
                    return;
                }
                TankUnit unit = this;
                GameScreen.addVec(this.pos, velocity, unit.pos);
                // Diagonal movement stops the event. Otherwise the unit moves one step only if
                // already facing the free direction; if not, it turns first (stage 7).
                if (unit.vel[0] != 0 && unit.vel[1] != 0) {
                    Unit.stopEvent(unit);
                } else {
                    int dir;

                    // findFree returning -1 means no free direction, and the unit stays where it
                    // is without clearing its path.
                    if ((dir = Unit.findFree(6, unit)) == -1) {
                        return;
                    }
                    if (unit.state[3] == dir) {
                        final int next[] = GameScreen.newVec();
                        GameScreen.scaleVec(816, GameScreen.dirVecs[dir], next);
                        GameScreen.addVec(unit.pos, next, next);
                        if (unit.canMoveTo(next)) {
                            GameScreen.setVec(unit.pos, next);
                        }
                    } else {
                        unit.changeState(7);
                        unit.state[11] = dir;
                    }
                }
                unit.resetPath();
                unit.updateFx();
                return;

            default:
                super.updateMovement(velocity);
        }
    }

    @Override
    public final void enterState() {
        switch (this.type) {
            case 100:
                final TankUnit tank = this;
                // spawn options are packed as decimal digits
                int flags = this.data[1];
                if (flags % 10 == 1) {
                    tank.setFlag(4);
                }
                flags /= 10;
                if (flags % 10 == 1) {
                    tank.setFlag(1);
                }
                flags /= 10;
                if (flags % 10 == 1) {
                    tank.setFlag(2);
                }
                flags /= 10;
                if (flags % 10 == 1) {
                    tank.setFlag(8);
                }
                flags /= 10;
                if (flags % 10 == 1) {
                    tank.setFlag(16);
                }
                tank.frames = Unit.loadFrames(tank.data[0]);
                tank.route = Unit.newRoute();
                tank.speed = 8;
                tank.collisionMask = 3;
                if (tank.hasFlag(2)) {
                    final int direction = tank.data[2];
                    if (direction == 0) {
                        // Patrol bounds are tile offsets shifted by 8 into position units. Mode 0
                        // patrols along x and mode 1 along y, between state[10] and state[11].
                        tank.state[10] = tank.pos[0] + (tank.data[3] << 8);
                        tank.state[11] = tank.pos[0] + (tank.data[4] << 8);
                    } else if (direction == 1) {
                        tank.state[10] = tank.pos[1] + (tank.data[3] << 8);
                        tank.state[11] = tank.pos[1] + (tank.data[4] << 8);
                    }
                    tank.stage = 2;
                    tank.playAnim(6);
                } else if (tank.hasFlag(8)) {
                    tank.state[1] = tank.pos[0] + (tank.data[3] << 8);
                    tank.state[2] = tank.pos[1] + (tank.data[4] << 8);
                    tank.startPatrol();
                } else {
                    tank.startIdle();
                }
                return;

            case 101:
                final TankUnit gun = this;
                gun.speed = 16;
                gun.state[0] = 4096 * gun.data[0];
                gun.frames = Unit.loadFrames(1);
                // A 16-way direction is converted to degrees, then rotated back by 90 and wrapped.
                // Direction 4 gives 90 - 90 = 0.
                int gunDir = (gun.dir * 360) / 16;
                gun.state[1] = (gunDir - 90 + 360) % 360;
                gun.state[2] = gun.state[1];
                gun.stage = 3;
                gun.setSequence(0);
                Unit.resetAnim(gun.frames);
                return;

            case 102:
                final TankUnit turretGun = this;
                turretGun.frames = Unit.loadFrames(turretGun.data[0]);
                turretGun.setState(8);
                return;

            case 103:
                final Unit mgSoldier = this;
                mgSoldier.state[0] = 0;
                mgSoldier.state[1] = 0;
                mgSoldier.state[5] = 0;
                mgSoldier.stage = 4;
                mgSoldier.collisionMask = (byte) GameScreen.setBit(mgSoldier.collisionMask, 3);
                return;

            case 104:
                final TankUnit mine = this;
                mine.dir = 2;
                mine.speed = 4;
                mine.state[0] = 90;
                mine.state[3] = 1;
                mine.frames = Unit.loadFrames(1);
                Unit.resetAnim(mine.frames);
                mine.collisionMask = (byte) GameScreen.setBit(mine.collisionMask, 3);
                mine.stage = 0;
                mine.setBits(16);
                return;

            case 107:
                final TankUnit player = this;
                player.frames = Unit.loadFrames(7);
                Unit.resetAnim(player.frames);
                if (player.data[2] == 1) {
                    player.collisionMask = 3;
                } else {
                    player.collisionMask = 4;
                }
                // Two decimal digits pack the facings: the ones digit is the hull direction and
                // the tens digit the turret direction. For example, 42 gives hull 2 and turret 4.
                int entryAngle = player.data[1];
                player.state[3] = entryAngle % 10;
                entryAngle /= 10;
                player.state[4] = entryAngle % 10;
                player.state[1] = GameScreen.angleForDir(player.state[3]);
                player.state[2] = GameScreen.angleForDir(player.state[4]);
                player.state[11] = player.state[4];
                player.state[23] = 0;
                // data[4] is a tile count; shifting by 12 gives the targeting range in position
                // units.
                player.state[10] = player.data[4] << 12;
                player.speed = 8;
                player.anim = player.data[2];
                player.state[7] = player.data[0];
                // owner here holds the turret body drawn and animated with this tank. It is not a
                // controlling unit.
                player.owner = new Unit(24, 8, 0, 0, GameScreen.spriteFrames, GameScreen.spriteFrames, null, (byte) 107);
                player.owner.anim = player.data[2];
                player.changeState(2);
                player.changeOrder(4);
                player.spawnBullet();
                // A data[0] other than -1 binds a script, and the tank starts scripted (state[14]
                // = 1) instead of waiting to be boarded.
                if (player.data[0] != -1) {
                    player.handle = Unit.newHandle();
                    Unit.bindHandle(player.handle, player.data[0]);
                    player.state[14] = 1;
                    player.changeState(0);
                    player.changeOrder(0);
                }
                return;

            default:
                break;
        }
    }

    @Override
    public final void paintUnit(Graphics g, int cx, int cy) {
        switch (this.type) {
            case 100:
                final TankUnit tank = this;
                if ((tank.flags & 8388608) != 0) {
                    return;
                }
                tank.anim = 0;
                // These variant ranges are the ones that show anim 1 on their first frame.
                if ((tank.variant >= 20 && tank.variant < 25 || tank.variant >= 83 && tank.variant < 88 || tank.variant >= 50 && tank.variant < 55) && tank.frame == 0) {
                    tank.anim = 1;
                }
                final int px = (tank.pos[0] >> 8) - cx;
                final int py = (tank.pos[1] >> 8) - cy;
                tank.paintBody(g, px, py);
                // Sprite mode 4 draws an extra layer from sprite set 35.
                if (tank.data[0] == 4) {
                    tank.spriteSet.drawFrameWith(g, tank.variant, tank.frame, px, py, tank.flags, 0, 0, Unit.spriteFor(35));
                }
                tank.paintOverlay(g);
                tank.anim = 0;
                tank.spriteSet.setMode(0);
                return;

            case 101:
                final TankUnit tank2 = this;
                if (tank2.spriteSet != null) {
                    super.paintUnit(g, cx, cy);
                    if (tank2.stage == 1) {
                        // Directions past 8 reuse the mirrored frames: dir 10 uses 54 + 6.
                        int frameIndex = 54 + tank2.dir;
                        if (tank2.dir > 8) {
                            frameIndex = 54 + (16 - tank2.dir);
                        }
                        Unit.spriteFor(3).drawFrame(g, frameIndex, GameScreen.frameCount % 2, (tank2.pos[0] >> 8) - cx, (tank2.pos[1] >> 8) - cy, tank2.flags, 0, 0);
                    }
                }
                return;

            case 107:
                final TankUnit player = this;
                if (GameScreen.cutscene) {
                    player.children[0].setBits(8388608);
                    return;
                }
                player.children[0].clearBits(8388608);
                super.paintUnit(g, cx, cy);
                player.owner.paintUnit(g, cx, cy);
                boolean show = false;
                // Occupied tanks hide the marker during the listed turret orders. Type data[2] 1
                // shows it only for orders 1, 3 and 8.
                if (player.state[15] == 1) {
                    switch (player.subStage) {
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
                } else if (player.data[2] == 1) {
                    switch (player.subStage) {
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
                    int s = 0;
                    if (player.subStage == 2) {
                        s = 34;
                    } else {
                        if (player.data[2] == 1) {
                            s = 21;
                        } else {
                            s = 22;
                        }
                    }
                    player.children[0].setSeq(s);
                    final int[] next = GameScreen.vecOf(player.state[19], player.state[20]);
                    player.children[0].setDest(next);
                    player.children[0].clearBits(8388608);
                } else {
                    player.children[0].setBits(8388608);
                }
                player.paintOverlay(g);
                return;

            default:
                super.paintUnit(g, cx, cy);
        }
    }

    @Override
    public final void updateAI() {
        // Frozen units and units carrying bit 536870912 (set by attachTo on a carrier) skip their
        // AI for the tick.
        if (this.isFrozen()) {
            return;
        }
        if ((this.flags & 536870912) != 0) {
            return;
        }
        switch (this.type) {
            case 100: {
                final TankUnit tank = this;
                // pendingStep reports a hit. A living tank staggers (stage 4), remembering its
                // position to return to; a dead one plays the death stage.
                if (tank.pendingStep) {
                    tank.pendingStep = false;
                    if (tank.health > 0) {
                        tank.stage = 4;
                        tank.playAnim(4);
                        tank.state[1] = tank.pos[0];
                        tank.state[2] = tank.pos[1];
                        if ((tank.state[13] & 1) != 0) {
                            tank.resetPath();
                        }
                    } else {
                        tank.stage = 5;
                        if (GameScreen.randInt(0, 1) == 1) {
                            GameScreen.playSound(12);
                        } else {
                            GameScreen.playSound(11);
                        }
                        tank.playAnim(5);
                        tank.resetPath();
                        tank.collisionMask = (byte) GameScreen.clearBit(tank.collisionMask, 3);
                    }
                } else {
                    switch (tank.stage) {
                        case 0:
                            // Bit 4 of state[13] is the blocked countdown set when a route fails;
                            // it clears when state[12] reaches 0.
                            if ((tank.state[13] & 4) != 0) {
                                tank.state[12]--;
                                if (tank.state[12] <= 0) {
                                    tank.state[13] = GameScreen.clearBit(tank.state[13], 4);
                                }
                            }
                            if (tank.canSee() && (tank.target = tank.findNearestEnemy(tank.data[5])) != null) {
                                tank.dir = (byte) tank.getDirectionIndex(tank.target.pos);
                                if (GameScreen.withinRange(tank.pos, tank.target.pos, Unit.frameOf(tank.frames, 4)) && Unit.within(Unit.offsetOf(8, tank), tank.target.pos, tank.frames[0])) {
                                    tank.startChase();
                                } else if (tank.hasFlag(1)) {
                                    if ((tank.state[13] & 4) == 0) {
                                        tank.moveTo(tank.target.pos);
                                    }
                                } else {
                                    tank.playAnim(0);
                                }
                            }
                            break;

                        case 1:
                            switch (tank.subStage) {
                                case 0:
                                    tank.pursue();
                                    break;

                                case 1:
                                    if (Unit.isPlaying(tank.frames)) {
                                        if (!tank.canSee()) {
                                            tank.startIdle();
                                        } else {
                                            tank.startChase();
                                        }
                                    }
                                    break;

                                case 2: {
                                    // The last target position is copied before the search
                                    // overwrites target, so a mover can still head there.
                                    final int[] lastPos = GameScreen.copyVec(tank.target.pos);
                                    if ((tank.target = tank.findNearestEnemy(tank.data[5])) == null) {
                                        if (tank.hasFlag(1)) {
                                            tank.moveTo(lastPos);
                                            break;
                                        }
                                        tank.startIdle();
                                        break;
                                    }
                                    final int newDir = tank.getDirectionIndex(tank.target.pos);
                                    if (Unit.isActiveFrame(tank.frames)) {
                                        Unit.resetAnim(tank.frames);
                                    } else {
                                        Unit.advance(tank.frames);
                                    }
                                    // The chase animation only hands over to shooting once its
                                    // cycle is done and either the animation ended or the target
                                    // changed direction.
                                    if (Unit.animDone(tank.frames) && (tank.isAnimDone() || newDir != tank.dir)) {
                                        tank.subStage = 0;
                                        tank.playAnim(3);
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }
                            break;

                        case 2:
                            tank.resetPath();
                            if (tank.canSee() && (tank.target = tank.findNearestEnemy(tank.data[5])) != null) {
                                tank.startChase();
                                break;
                            }
                            switch (tank.subStage) {
                                case 0: {
                                    final int mapMode = tank.data[2];
                                    if (mapMode == 0) {
                                        if (tank.dir == 2) {
                                            tank.vel[0] = 204;
                                            tank.stepMove();
                                            if (tank.pos[0] >= tank.state[11]) {
                                                tank.pos[0] = tank.state[11];
                                                tank.dir = 6;
                                                tank.subStage = 1;
                                                tank.setImage(tank.data[10]);
                                            }
                                            break;
                                        }
                                        if (tank.dir == 6) {
                                            tank.vel[0] = -204;
                                            tank.stepMove();
                                            if (tank.pos[0] <= tank.state[10]) {
                                                tank.pos[0] = tank.state[10];
                                                tank.dir = 2;
                                                tank.subStage = 1;
                                                tank.setImage(tank.data[9]);
                                            }
                                        }
                                        break;
                                    }
                                    if (mapMode == 1) {
                                        if (tank.dir == 4) {
                                            tank.vel[1] = 204;
                                            tank.stepMove();
                                            if (tank.pos[1] >= tank.state[11]) {
                                                tank.pos[1] = tank.state[11];
                                                tank.dir = 0;
                                                tank.subStage = 1;
                                                tank.setImage(tank.data[10]);
                                            }
                                        } else if (tank.dir == 0) {
                                            tank.vel[1] = -204;
                                            tank.stepMove();
                                            if (tank.pos[1] <= tank.state[10]) {
                                                tank.pos[1] = tank.state[10];
                                                tank.dir = 4;
                                                tank.subStage = 1;
                                                tank.setImage(tank.data[9]);
                                            }
                                        }
                                    }
                                    break;
                                }

                                case 1:
                                    if (tank.isAnimDone()) {
                                        tank.subStage = 0;
                                        tank.setSequence(10);
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case 3: {
                            if (tank.target != null) {
                                if (!tank.hasFlag(4) && GameScreen.withinRange(tank.pos, tank.target.pos, Unit.frameOf(tank.frames, 4)) && Unit.within(Unit.offsetOf(8, tank), tank.target.pos, tank.frames[0])) {
                                    tank.startChase();
                                    break;
                                }
                            } else if (!tank.hasFlag(4) && tank.findNearestEnemy(tank.data[5]) != null) {
                                tank.startIdle();
                                break;
                            }
                            tank.state[9]++;
                            final int path[] = GameScreen.newVec();
                            int pathResult;
                            // Result 1 ends the route: the tank either attacks (flag 4) or resumes
                            // idle/chase. Result 0 gives the next waypoint in path.
                            if ((pathResult = Unit.stepRoute(tank.pathBuffer, tank.data[6], tank.route, path)) == 1) {
                                tank.setDest(path);
                                if (tank.hasFlag(4)) {
                                    tank.state[13] = GameScreen.setBit(tank.state[13], 1);
                                    tank.startAttack();
                                    break;
                                }
                                if (tank.target == null) {
                                    tank.startIdle();
                                    break;
                                }
                                tank.startChase();
                                break;
                            }
                            if (pathResult == 0) {
                                // An unreachable waypoint marks the tank blocked (bit 4) for 100
                                // ticks. During that time stage 0 will not start a new move.
                                if (!Unit.canReach(path, 0, 0, 1, true, false, tank)) {
                                    tank.state[13] = GameScreen.setBit(tank.state[13], 4);
                                    tank.state[12] = 100;
                                    tank.startIdle();
                                    break;
                                }
                                tank.dir = (byte) tank.getDirectionIndex(path);
                                tank.playAnim(1);
                                tank.setDest(path);
                            }
                            break;
                        }

                        case 4:
                            if (tank.isAnimDone()) {
                                if ((tank.state[13] & 1) != 0) {
                                    tank.startAttack();
                                    break;
                                }
                                tank.resetPath();
                                int[] dirVec = GameScreen.newVec();
                                dirVec[0] = tank.state[1];
                                dirVec[1] = tank.state[2];
                                tank.dir = (byte) tank.getDirectionIndex(dirVec);
                                tank.playAnim(1);
                                tank.state[6] = tank.pos[0];
                                tank.state[7] = tank.pos[1];
                                tank.stage = 8;
                                tank.state[5] = 0;
                                break;
                            }
                            // While the hit animation is still past its first frame, the path
                            // keeps being cleared so the tank does not drift.
                            if (tank.frame <= 0 && tank.subFrame <= 0) {
                                break;
                            }
                            tank.resetPath();
                            break;

                        case 5:
                            if (tank.isAnimDone()) {
                                // The unit respawns through stage 7 only while it has used fewer
                                // than data[7] respawns; otherwise it is finished.
                                if (tank.data[7] > 0 && tank.state[3] < tank.data[7]) {
                                    tank.stage = 7;
                                    tank.state[4] = 0;
                                    tank.flags = GameScreen.setBit(tank.flags, 8388608);
                                    tank.collisionMask = (byte) GameScreen.clearBit(tank.collisionMask, 3);
                                    tank.state[13] = GameScreen.clearBit(tank.state[13], 1);
                                    break;
                                }
                                tank.stage = -1;
                                tank.finish();
                            }
                            break;

                        case 6: {
                            final int[] dest = GameScreen.vecOf(tank.state[1], tank.state[2]);
                            int[] dirVec;
                            GameScreen.normalize(dirVec = GameScreen.diffVec(dest, tank.pos));
                            int speed = tank.data[6] << 1;
                            if ((tank.state[13] & 8) != 0) {
                                speed = 816;
                            }
                            GameScreen.scaleBy(speed, dirVec);
                            GameScreen.setVec(tank.vel, dirVec);
                            final int[] prevPos = GameScreen.copyVec(tank.pos);
                            tank.stepMove();
                            tank.resetPath();
                            // If the step did not move the tank, it is blocked. It gives up the
                            // patrol and stays alerted rather than pushing into the obstacle.
                            if (GameScreen.isZero(GameScreen.diffVec(tank.pos, prevPos))) {
                                tank.resetPath();
                                if ((tank.state[13] & 8) != 0) {
                                    if (tank.target != null) {
                                        tank.dir = (byte) tank.getDirectionIndex(tank.target.pos);
                                    }
                                    tank.state[13] = GameScreen.clearBit(tank.state[13], 8);
                                }
                                tank.startIdle();
                                tank.state[13] = GameScreen.setBit(tank.state[13], 2);
                                break;
                            }
                            // Arrival counts within 2048 (8 pixels). A dodge move faces the
                            // target, and a normal patrol restores the spawn facing in data[2].
                            if (GameScreen.withinRange(tank.pos, dest, 2048)) {
                                if ((tank.state[13] & 8) != 0) {
                                    if (tank.target != null) {
                                        tank.dir = (byte) tank.getDirectionIndex(tank.target.pos);
                                    }
                                    tank.state[13] = GameScreen.clearBit(tank.state[13], 8);
                                } else {
                                    tank.dir = (byte) tank.data[2];
                                }
                                tank.resetPath();
                                tank.startIdle();
                                tank.state[13] = GameScreen.setBit(tank.state[13], 2);
                            }
                            break;
                        }

                        case 7:
                            tank.state[4]++;
                            if (tank.state[4] >= tank.data[8]) {
                                final int respawnCount = tank.state[3];
                                // super.reset clears state, so the respawn count is saved first
                                // and restored plus one afterwards. enterState rebuilds the spawn
                                // setup.
                                super.reset();
                                tank.registered = true;
                                tank.enterState();
                                tank.state[3] = respawnCount + 1;
                                tank.state[4] = 0;
                                tank.flags = GameScreen.clearBit(tank.flags, 8388608);
                                tank.collisionMask = (byte) GameScreen.setBit(tank.collisionMask, 3);
                            }
                            break;

                        case 8: {
                            tank.state[5]++;
                            final int[] homeVec = GameScreen.vecOf(tank.state[1], tank.state[2]);
                            final int[] startVec = GameScreen.vecOf(tank.state[6], tank.state[7]);
                            // Slides from the saved start to the home point in 5 equal ticks; tick
                            // 5 lands exactly on home and starts the chase.
                            final int[] pos = GameScreen.lerpVec(startVec, homeVec, tank.state[5], 5);
                            GameScreen.setVec(tank.pos, pos);
                            if (tank.state[5] >= 5) {
                                if (tank.target == null) {
                                    tank.target = Unit.localPlayer;
                                }
                                tank.startChase();
                            }
                            break;
                        }

                        case 9:
                            if (tank.isAnimDone()) {
                                tank.finish();
                                tank.stage = -1;
                                break;
                            }
                            int k = 0;
                            while (true) {
                                if (k >= Unit.unitCount) {
                                    break;
                                }
                                if (Unit.units[k] != null && Unit.units[k].registered && Unit.units[k].type == 107
                                        && GameScreen.intersects(tank.getPosition(), Unit.units[k].getPosition())) {
                                    tank.stage = 10;
                                    tank.setSeq(tank.variant + 1);
                                    break;
                                }
                                k++;
                            }
                            break;

                        case 10:
                            if (tank.isAnimDone()) {
                                tank.finish();
                                tank.stage = -1;
                            }
                            break;

                        case 11:
                            if (!GameScreen.isAt(tank.pos, Unit.localPlayer.pos)) {
                                tank.state[13] = GameScreen.clearBit(tank.state[13], 1);
                                tank.startIdle();
                                break;
                            }
                            switch (tank.subStage) {
                                case 0:
                                    tank.dir = (byte) tank.getDirectionIndex(Unit.localPlayer.pos);
                                    tank.state[12]++;
                                    if (tank.state[12] > 20 && tank.canSee()) {
                                        tank.state[12] = 0;
                                        if ((tank.target = tank.findNearestEnemy(tank.data[5])) != null) {
                                            tank.dir = (byte) tank.getDirectionIndex(tank.target.pos);
                                            tank.subStage = 1;
                                            tank.playAnim(3);
                                        }
                                    }
                                    break;

                                case 1:
                                    tank.pursue();
                                    break;

                                case 2:
                                    tank.state[12]++;
                                    if (tank.state[12] > 5) {
                                        tank.startAttack();
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                    // Alert bit 2 is dropped as soon as the tank cannot see, whichever stage it is
                    // in.
                    if (!tank.canSee() && (tank.state[13] & 2) != 0) {
                        tank.state[13] = GameScreen.clearBit(tank.state[13], 2);
                    }
                }
                tank.advanceFrame();
                return;
            }

            case 101: {
                final TankUnit turret = this;
                switch (turret.stage) {
                    case 0:
                        return;

                    case 1: {
                        // A gun held by the local player, with the player dead and no team alive,
                        // sets the player cooldown.
                        if (Unit.localPlayer.isDead() && turret.state[3] == 1 && !turret.anyTeamAlive()) {
                            PlayerActor.player.coolDown = 15;
                        }
                        int shotAnim = 0;
                        int shotType;
                        if (turret.state[3] == 2) {
                            shotType = 4;
                            shotAnim = 1;
                        } else {
                            shotType = 3;
                        }
                        final int aim[] = GameScreen.newVec();
                        GameScreen.angleVec(256, turret.state[1], aim);
                        final int muzzle[] = GameScreen.newVec();
                        GameScreen.scaleVec(9792, aim, muzzle);
                        GameScreen.addVec(turret.pos, muzzle, muzzle);
                        // The muzzle is raised 3264 (12.75 pixels) above the gun origin.
                        muzzle[1] -= 3264;
                        if (Unit.hasAnim(turret.frames)) {
                            final Unit shot = Unit.fireProjectile(turret.frames[0], muzzle, aim, shotType, 0);
                            // Player-held shots (state[3] 1) have no vertical velocity.
                            if (turret.state[3] == 1) {
                                shot.vel[2] = 0;
                            }
                            shot.anim = shotAnim;
                        }
                        break;
                    }

                    case 3:
                        if (PlayerActor.player.isControllable()) {
                            int[] center = GameScreen.newVec();
                            int bounds[] = turret.getPosition();
                            center[0] = bounds[0] + (bounds[2] - bounds[0]) / 2;
                            center[1] = bounds[1] + (bounds[3] - bounds[1]) / 2;
                            if (GameScreen.withinRange(PlayerActor.player.pos, center, 6144)) {
                                if (turret.anyTeamAlive()) {
                                    PlayerActor.player.coolDown = 15;
                                }
                                // Boarding requires the player within 6144 (24 pixels) of the
                                // bounds centre and the action key.
                                if (GameScreen.keyPressed(16416)) {
                                    turret.attachTo(Unit.localPlayer);
                                    TankUnit.alertNearby(turret.pos);
                                    GameScreen.endCutscene();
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
                final TankUnit turretGun = this;
                // Stage 8 is only the spawn pose; it is promoted to the hidden stage 0 on the
                // first tick.
                if (turretGun.stage == 8) {
                    turretGun.setState(0);
                }
                if (turretGun.pendingStep) {
                    turretGun.pendingStep = false;
                    turretGun.resetPath();
                    if (turretGun.health > 0) {
                        turretGun.setState(4);
                        return;
                    }
                    turretGun.setState(5);
                    return;
                }
                switch (turretGun.stage) {
                    case 0:
                        turretGun.state[0]++;
                        if (turretGun.state[0] > turretGun.data[2]) {
                            turretGun.setState(1);
                        }
                        return;

                    case 1:
                        if (turretGun.isAnimDone()) {
                            turretGun.setState(6);
                        }
                        return;

                    case 2:
                        if (turretGun.isAnimDone()) {
                            turretGun.setState(0);
                        }
                        return;

                    case 3:
                        if (turretGun.isAnimDone()) {
                            final int[] muzzle = Unit.offsetOf(8, turretGun);
                            if (Unit.hasAnim(turretGun.frames)) {
                                final Unit shot = Unit.fireProjectile(turretGun.frames[0], Unit.offsetOf(8, turretGun), GameScreen.dirVecs[turretGun.dir], 4, -1);
                                shot.anim = 1;
                                Unit.emitAt(muzzle, turretGun);
                                turretGun.state[1]++;
                            } else if (Unit.isActiveFrame(turretGun.frames)) {
                                Unit.resetAnim(turretGun.frames);
                            } else {
                                Unit.advance(turretGun.frames);
                            }
                            // A burst ends after three shots.
                            if (turretGun.state[1] >= 3) {
                                turretGun.setState(7);
                            }
                        }
                        return;

                    case 4:
                        if (turretGun.isAnimDone()) {
                            turretGun.setState(3);
                        }
                        return;

                    case 5:
                        if (turretGun.isAnimDone()) {
                            turretGun.stage = -1;
                            turretGun.finish();
                            turretGun.setHidden(true);
                        }
                        return;

                    case 6:
                    case 7:
                        // data[1] is the range in tiles (<< 12). Leaving it makes the gun retreat.
                        if (!GameScreen.withinRange(turretGun.pos, Unit.localPlayer.pos, turretGun.data[1] << 12)) {
                            turretGun.setState(2);
                            return;
                        }
                        turretGun.state[0]++;
                        if (turretGun.isAnimDone()) {
                            turretGun.target = turretGun.findNearestEnemy(turretGun.data[1]);
                            if (turretGun.target != null) {
                                turretGun.dir = (byte) turretGun.getDirectionIndex(turretGun.target.pos);
                                turretGun.setSequence(88);
                            }
                        }
                        if (turretGun.stage == 6) {
                            if (turretGun.state[0] > turretGun.data[3]) {
                                turretGun.setState(3);
                                return;
                            }
                            break;
                        }
                        if (turretGun.stage == 7 && turretGun.state[0] > turretGun.data[4]) {
                            turretGun.setState(2);
                        }
                        break;

                    default:
                        break;
                }
                return;
            }

            case 103: {
                final TankUnit mgSoldier = this;
                if (mgSoldier.pendingStep) {
                    mgSoldier.pendingStep = false;
                    if (mgSoldier.health > 0) {
                        mgSoldier.resetPath();
                    } else {
                        mgSoldier.stage = 2;
                        mgSoldier.setSequence(50);
                        mgSoldier.resetPath();
                        mgSoldier.collisionMask = (byte) GameScreen.clearBit(mgSoldier.collisionMask, 3);
                        // The gun is released before owner is cleared, because detach reads its
                        // owner flags.
                        TankUnit gun = (TankUnit) mgSoldier.owner;
                        gun.detach();
                        mgSoldier.owner = null;
                    }
                }
                switch (mgSoldier.stage) {
                    case 0:
                        mgSoldier.state[0]++;
                        if (mgSoldier.state[0] >= mgSoldier.data[1]) {
                            mgSoldier.state[0] = 0;
                            final int toPlayer[] = GameScreen.diffVec(Unit.localPlayer.pos, mgSoldier.pos);
                            final TankUnit gun = (TankUnit) mgSoldier.owner;
                            final int aim[] = GameScreen.newVec();
                            GameScreen.angleVec(256, gun.state[1], aim);
                            final int cmp;
                            // The gun turns 10 degrees toward the player per update, only when the
                            // aim differs.
                            if ((cmp = GameScreen.compareAngle(aim, toPlayer)) > 0) {
                                gun.rotate(10);
                            } else if (cmp < 0) {
                                gun.rotate(-10);
                            }
                            final int dest[] = GameScreen.newVec();
                            mgSoldier.dir = (byte) gun.computeAimTarget(dest);
                            mgSoldier.setDest(dest);
                            mgSoldier.setSequence(30);
                        }
                        return;

                    case 2:
                        if (mgSoldier.isAnimDone()) {
                            mgSoldier.stage = -1;
                            mgSoldier.finish();
                        }
                        return;

                    case 3:
                        if (TankUnit.alarmActive) {
                            mgSoldier.returnToBase();
                        }
                        if ((mgSoldier.target = mgSoldier.findNearestEnemy(mgSoldier.data[2])) != null) {
                            mgSoldier.returnToBase();
                        }
                        return;

                    case 4: {
                        // data[0] indexes Unit.linkedGuns; the gun must exist before this stage
                        // runs.
                        mgSoldier.owner = Unit.linkedGuns[mgSoldier.data[0]];
                        new StringBuffer().append("MG Soldier Linked MG: ").append(mgSoldier.data[0]).toString();
                        final TankUnit gun = (TankUnit) mgSoldier.owner;
                        gun.attachTo(mgSoldier);
                        mgSoldier.state[3] = gun.state[2];
                        final int dest[] = GameScreen.newVec();
                        mgSoldier.dir = (byte) gun.computeAimTarget(dest);
                        mgSoldier.setDest(dest);
                        mgSoldier.setSequence(30);
                        if (mgSoldier.data[3] != 0) {
                            mgSoldier.returnToBase();
                            mgSoldier.stage = 5;
                            return;
                        }
                        mgSoldier.resetLink();
                        return;
                    }

                    case 5: {
                        final int[] dest = GameScreen.newVec();
                        mgSoldier.dir = (byte) ((TankUnit) mgSoldier.owner).computeAimTarget(dest);
                        mgSoldier.setDest(dest);
                        mgSoldier.setSequence(30);
                        int delta;
                        if (mgSoldier.state[5] == 0) {
                            delta = mgSoldier.data[5];
                            mgSoldier.state[4]++;
                        } else {
                            delta = -mgSoldier.data[5];
                            mgSoldier.state[4]--;
                        }
                        // Sweep half-width in steps. data[5] must not be zero, or this divides by
                        // zero.
                        int range = mgSoldier.data[4] / mgSoldier.data[5];
                        // At the edge, the step count is pulled back by one and the direction
                        // reverses instead of rotating further.
                        if (Math.abs(mgSoldier.state[4]) >= range) {
                            if (mgSoldier.state[5] == 0) {
                                mgSoldier.state[4]--;
                                mgSoldier.state[5] = 1;
                            } else {
                                mgSoldier.state[4]++;
                                mgSoldier.state[5] = 0;
                            }
                        } else {
                            ((TankUnit) mgSoldier.owner).rotate(delta);
                        }
                        // A negative data[3] keeps the sweep going without a time limit.
                        if (mgSoldier.data[3] >= 0) {
                            mgSoldier.state[2]++;
                            if (mgSoldier.state[2] > mgSoldier.data[3]) {
                                mgSoldier.resetLink();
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
                final TankUnit mine = this;
                switch (mine.stage) {
                    case 0:
                        mine.stage = 1;
                        mine.setSequence(97);
                        mine.state[1] = 0;
                        return;

                    case 1: {
                        final int step = mine.data[2];
                        if (mine.state[3] == 1) {
                            mine.state[0] += step;
                            mine.state[1]++;
                        } else {
                            mine.state[0] -= step;
                            mine.state[1]--;
                        }
                        // Sweep half-width in steps. data[2] must not be zero, or this divides by
                        // zero.
                        final int amp = mine.data[1] / mine.data[2];
                        // At the limit, the last step is undone and the direction flips, so the
                        // angle stays strictly inside plus or minus amp steps.
                        if (Math.abs(mine.state[1]) >= amp) {
                            if (mine.state[3] == 1) {
                                mine.state[1]--;
                                mine.state[0] -= step;
                                mine.state[3] = 0;
                            } else {
                                mine.state[1]++;
                                mine.state[0] += step;
                                mine.state[3] = 1;
                            }
                        }
                        final int aim[] = GameScreen.newVec();
                        GameScreen.angleVec(256, mine.state[0], aim);
                        final int muzzle[] = GameScreen.newVec();
                        GameScreen.scaleVec(7344, aim, muzzle);
                        GameScreen.addVec(mine.pos, muzzle, muzzle);
                        if (Unit.hasAnim(mine.frames)) {
                            final Unit shot = Unit.fireProjectile(mine.frames[0], muzzle, aim, 4, 0);
                            shot.anim = 1;
                        }
                        int index;
                        // Maps the sweep position state[1] from -amp..amp onto 0..4. With amp 10
                        // and state[1] 6, (16 * 5) / 20 = 4. The upper half reuses the lower
                        // images mirrored with bit 1, so index 4 shows image 97 flipped.
                        if ((index = (mine.state[1] + amp) * 5 / (amp << 1)) <= 2) {
                            mine.setImage(index + 97);
                            return;
                        }
                        mine.setImage(97 + (4 - index));
                        mine.setBits(1);
                        return;
                    }

                    case 2:
                        if (mine.isAnimDone()) {
                            mine.stage = -1;
                            mine.finish();
                        }
                        break;

                    default:
                        break;
                }
                return;
            }

            case 107: {
                final TankUnit player = this;
                // The child slot is recreated whenever it was removed, so children[0] is non-null
                // for paintUnit.
                if (player.children[0] == null || player.children[0].removed) {
                    player.spawnBullet();
                }
                if (player.pendingStep) {
                    player.pendingStep = false;
                    player.state[5] = 0;
                    if (player.stage == 5) {
                        if (player.health <= 0) {
                            player.finish();
                            final Unit wreck = new Unit(23, 17, player.pos[0], player.pos[1], (byte) 0, (byte) 21);
                            wreck.speedBonus = 65536;
                            Unit.spawnUnit(wreck);
                        }
                        return;
                    }
                    if (player.health > 0) {
                        player.changeState(3);
                        player.changeOrder(5);
                        return;
                    }
                    // Destruction with boost enabled while occupied enters stage 6, which delays
                    // the occupant's death by 30 ticks.
                    if (player.state[22] == 1 && player.state[15] == 1) {
                        player.changeState(6);
                        player.changeOrder(9);
                        player.setBits(16384);
                        if (player.state[15] == 1) {
                            Unit.playEffect(PlayerActor.fxTable, 1, player, 35, 30);
                            return;
                        }
                    } else {
                        player.changeState(4);
                        player.changeOrder(6);
                        if (player.state[15] == 1) {
                            Unit.localPlayer.clearBits(16384);
                            // 99999 is used as a value larger than any health, so the occupant
                            // dies with the vehicle.
                            Unit.localPlayer.applyTick(99999);
                        }
                    }
                    return;
                }
                if (player.state[7] != -1) {
                    if (player.stage != 3 && player.stage != 4 && player.stage != 5) {
                        final int prevVariant = player.owner.variant;
                        player.runScript(player.handle);
                        if (player.state[18] == 0) {
                            boolean shoot = false;
                            int dirIndex = 0;
                            if (player.data[2] == 0) {
                                // A shot fires only on the tick the scripted turret sequence
                                // enters the firing range (10-14 or 70-74). Staying in the range
                                // does not fire again. The offset inside the range is the shot
                                // direction.
                                if ((prevVariant < 10 || prevVariant > 14) && player.owner.variant >= 10 && player.owner.variant <= 14) {
                                    shoot = true;
                                    dirIndex = player.owner.variant - 10;
                                }
                            } else if ((prevVariant < 70 || prevVariant > 74) && player.owner.variant >= 70 && player.owner.variant <= 74) {
                                shoot = true;
                                dirIndex = player.owner.variant - 70;
                            }
                            if (shoot) {
                                if ((player.owner.flags & 1) != 0) {
                                    // A mirrored turret reflects the direction index: 2 becomes 6.
                                    dirIndex = -dirIndex + 8;
                                }
                                player.state[4] = dirIndex;
                                player.computeFirePos();
                                player.fireShot();
                            }
                        }
                        player.stepMove();
                    }
                }
                switch (player.stage) {
                    case 0:
                        if ((player.state[5] & 3) != 0) {
                            player.changeState(1);
                        }
                        break;

                    case 1:
                        if ((player.state[5] & 3) != 0) {
                            if ((player.state[5] & 1) != 0) {
                                player.applyThrust(0);
                            }
                            if ((player.state[5] & 2) != 0) {
                                player.applyThrust(1);
                            }
                            break;
                        }
                        if (GameScreen.lengthOf(player.vel) == 0) {
                            player.changeState(0);
                            break;
                        }
                        player.clampPosition();
                        if (player.state[14] == 1) {
                            player.undoMove();
                            break;
                        }
                        player.stepMove();
                        break;

                    case 2:
                        if (GameScreen.keyPressed(16416) && GameScreen.rectOverlaps(player.bounds, Unit.localPlayer.getPosition())) {
                            player.joinTank();
                        }
                        break;

                    case 3:
                        if (player.isAnimDone()) {
                            if (player.state[18] == 1) {
                                player.changeOrder(3);
                                player.changeState(0);
                                break;
                            }
                            if (player.data[0] == -1 && player.state[15] == 0) {
                                player.changeState(2);
                                player.changeOrder(4);
                                break;
                            }
                            player.changeState(0);
                            player.changeOrder(0);
                            player.vel[0] = player.state[24];
                            player.vel[1] = player.state[25];
                        }
                        break;

                    case 4:
                        if (player.isAnimDone()) {
                            player.changeState(5);
                            player.changeOrder(7);
                            player.collisionMask = 127;
                        }
                        break;

                    case 6:
                        player.state[0]++;
                        if (player.state[0] > 30) {
                            player.changeState(4);
                            player.changeOrder(6);
                            player.clearBits(16384);
                            if (player.state[15] == 1) {
                                Unit.localPlayer.clearBits(16384);
                                Unit.localPlayer.applyTick(99999);
                            }
                        }
                        break;

                    case 7:
                        if (player.state[3] == player.state[11]) {
                            player.changeState(0);
                            break;
                        }
                        if (player.state[12] > 0) {
                            player.state[12]--;
                        }
                        if (player.state[12] == 0) {
                            int diff;
                            if ((diff = GameScreen.angleDiff(player.state[3], player.state[11])) >= 0) {
                                player.addFlag(4);
                                player.state[12] = 2;
                                break;
                            }
                            if (diff < 0) {
                                player.addFlag(8);
                                player.state[12] = 2;
                            }
                        }
                        break;

                    default:
                        break;
                }
                if ((player.state[5] & 4) != 0) {
                    player.rotateYaw(90);
                }
                if ((player.state[5] & 8) != 0) {
                    player.rotateYaw(-90);
                }
                GameScreen.matchVec(player.owner.pos, player.pos);
                switch (player.subStage) {
                    case 0:
                        if ((player.state[5] & 16) != 0) {
                            if (player.state[15] == 1) {
                                player.changeOrder(1);
                            } else {
                                player.changeOrder(3);
                            }
                        }
                        if (player.stage == 0 || player.stage == 1) {
                            if (player.frame != player.owner.frame) {
                                player.owner.frame = player.frame;
                                player.owner.subFrame = player.subFrame;
                            }
                        }
                        break;

                    case 1:
                        if (player.owner.isAnimDone()) {
                            player.changeOrder(2);
                            player.changeState(0);
                        }
                        break;

                    case 2:
                        if (Unit.isLooping(player.frames)) {
                            if (player.state[18] == 1) {
                                player.changeOrder(3);
                            } else {
                                player.changeOrder(0);
                            }
                            player.updateEntity();
                        }
                        break;

                    case 3:
                        if (player.state[18] != 0 && !GameScreen.cutscene) {
                            player.clearFlags();
                            final int aim[] = GameScreen.newVec();
                            if (player.findTargetPos(aim)) {
                                player.state[11] = GameScreen.dirBetween(aim, player.pos);
                                player.state[19] = aim[0];
                                player.state[20] = aim[1];
                            } else {
                                player.state[11] = player.getAngleToPlayer();
                                player.state[19] = Unit.localPlayer.pos[0];
                                player.state[20] = Unit.localPlayer.pos[1];
                            }
                            if (player.state[13] > 0) {
                                player.state[13]--;
                            }
                            if (player.state[13] == 0) {
                                int diff;
                                if ((diff = GameScreen.angleDiff(player.state[4], player.state[11])) > 0) {
                                    player.addFlag(32);
                                    player.state[13] = 2;
                                } else if (diff < 0) {
                                    player.addFlag(64);
                                    player.state[13] = 2;
                                }
                            }
                        }
                        player.state[6]++;
                        if (player.state[6] > 10) {
                            player.changeOrder(8);
                            if (player.state[18] == 1) {
                                player.clearFlags();
                            }
                        }
                        break;

                    case 8:
                        player.state[6]++;
                        if (player.state[6] > 5) {
                            player.changeOrder(1);
                        }
                        break;

                    default:
                        break;
                }
                if ((player.state[5] & 32) != 0) {
                    player.rotatePitch(45);
                }
                if ((player.state[5] & 64) != 0) {
                    player.rotatePitch(-45);
                }
                if (player.state[15] == 1) {
                    if (player.subStage != 7 && player.subStage != 9 && player.subStage != 6) {
                        final Unit nearest;
                        if ((nearest = player.findTargetInRange(30, player.state[10], null)) == null) {
                            player.computeFirePos();
                        } else {
                            player.state[19] = nearest.pos[0];
                            player.state[20] = nearest.pos[1];
                            final Unit threat;
                            if ((threat = player.findTargetInRange(45, player.state[10], avoidTypes)) != null) {
                                // state[26] spaces the automatic cannon to every other tick while
                                // a threat stays in range.
                                if (player.state[26] > 0) {
                                    player.state[26]--;
                                } else {
                                    final int toThreat[] = GameScreen.diffVec(threat.pos, player.pos);
                                    int cannonType;
                                    // Mask 3 is the value set for data[2] == 1, and it selects
                                    // projectile type 4; otherwise type 3.
                                    if (player.collisionMask == 3) {
                                        cannonType = 4;
                                    } else {
                                        cannonType = 3;
                                    }
                                    player.state[26] = 1;
                                    final int muzzle[] = GameScreen.copyVec(player.pos);
                                    byte turretDir;
                                    // offsetTable holds muzzle x/y pairs for directions 0-4.
                                    // Directions 5-7 reuse the mirror entry 8 - dir with x
                                    // negated; for dir 6 that is pair 2 (15, -20) applied as x
                                    // -15.
                                    if ((turretDir = player.owner.dir) <= 4) {
                                        muzzle[0] += offsetTable[turretDir << 1] << 8;
                                        muzzle[1] += offsetTable[(turretDir << 1) + 1] << 8;
                                    } else {
                                        muzzle[0] -= offsetTable[(8 - turretDir) << 1] << 8;
                                        muzzle[1] += offsetTable[((8 - turretDir) << 1) + 1] << 8;
                                    }
                                    Unit.fireProjectile(9, muzzle, toThreat, cannonType, 0);
                                    final Unit flash = new Unit(24, 129, player.pos[0], player.pos[1], (byte) turretDir, (byte) 21);
                                    flash.speedBonus = 4080;
                                    TankUnit.registerUnit(flash);
                                }
                            }
                        }
                    }
                } else {
                    player.computeFirePos();
                }
                if (player.state[15] != 0 && Unit.isActiveFrame(player.frames)) {
                    player.state[23]++;
                    if (player.state[23] > 50) {
                        Unit.setLoop(player.frames, 1);
                        player.state[23] = 0;
                    }
                }
                player.owner.updateBody();
                player.owner.updateFx();
                Unit.advance(player.frames);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public final void stopIfInactive() {
        switch (this.type) {
            case 105:
                return;

            case 106:
                return;

            case 107:
                return;

            case 108:
                return;

            default:
                super.stepMove();
        }
    }

    @Override
    public final void initStateArrays() {
        int count = 0;

        switch (this.type) {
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

        // The state array size depends on type; unlisted types get an empty array.
        this.state = new int[count];
        this.initTargets();
    }

    protected final void initTargets() {
        int count = 0;

        switch (this.type) {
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

        // Only types 100 and 107 keep a child slot.
        this.children = new Unit[count];
    }

    /**
     * Alerts last 200 ticks. Living tanks in stages 0-2 that are not already alerted or excluded
     * by flag 16 react: guards (flag 4) return to their post, movers walk to the alarm point, and
     * the rest turn toward it.
     */
    public static void alertNearby(final int[] target) {
        TankUnit.alarmActive = true;
        TankUnit.alarmTimer = 200;
        GameScreen.setVec(TankUnit.alarmTarget, target);
        for (int index = 0; index < Unit.unitCount; index++) {
            if (Unit.units[index] != null && Unit.units[index].registered && Unit.units[index].type == 100) {
                final TankUnit tank = (TankUnit) Unit.units[index];
                switch (tank.type) {
                    case 100:
                        if (tank.stage != 0 && tank.stage != 1 && tank.stage != 2 || tank.health <= 0 || (tank.state[13] & 2) != 0
                                || tank.hasFlag(16)) {
                            break;
                        }
                        tank.state[13] = GameScreen.setBit(tank.state[13], 2);
                        if (tank.hasFlag(4)) {
                            if ((tank.state[13] & 1) == 0) {
                                final int[] point = GameScreen.newVec();
                                point[0] = tank.homePos[0] + 4096 * tank.data[3];
                                point[1] = tank.homePos[1] + 4096 * tank.data[4];
                                tank.moveTo(point);
                            }
                            break;
                        }
                        if (tank.hasFlag(1) && tank.stage == 0) {
                            tank.moveTo(TankUnit.alarmTarget);
                            // moveTo may fall back to idle; only then does the mover chase the
                            // local player directly.
                            if (tank.stage != 3) {
                                tank.target = Unit.localPlayer;
                                tank.startChase();
                            }
                            break;
                        }
                        tank.dir = (byte) tank.getDirectionIndex(TankUnit.alarmTarget);
                        tank.target = tank.findNearestEnemy(tank.data[5]);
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

    public static void tickAlarm() {
        if (!TankUnit.alarmActive) {
            return;
        }
        // Decrements before testing, so alarmTimer 1 ends the alarm this tick.
        if (--TankUnit.alarmTimer <= 0) {
            TankUnit.alarmActive = false;
            TankUnit.alarmTimer = 0;
        }
    }

    private int getDirectionIndex(final int[] target) {
        return GameScreen.dirBetween(target, this.pos);
    }

    /**
     * Only a living type 100 reports the action as taken. Other types react and still return
     * false, as do units with bits 16384 or 131072 set.
     */
    protected final boolean handleAction(int amount) {
        if ((this.flags & 16384) != 0) {
            return false;
        }
        if ((this.flags & 131072) != 0) {
            return false;
        }
        switch (this.type) {
            case 100:
                if (this.health <= 0) {
                    return false;
                }
                return true;

            case 102:
            case 103:
                this.applyTick(amount);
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

    protected final boolean handleMessage(int unitId, int[] data) {
        this.applyHit(unitId, data);
        switch (this.type) {
            case 100:
                final Unit u = this;
                final int side = GameScreen.sideOf(this.vel);
                u.stage = 5;
                if (side == 6) {
                    u.setImage(148);
                } else if (side == 2) {
                    u.setImage(148);
                    u.setBits(1);
                } else {
                    // Sides 6 and 2 share image 148, with side 2 mirrored. Other sides map to 146
                    // + side / 2, so side 4 gives 148 and side 0 gives 146.
                    u.setImage(146 + side / 2);
                }
                u.pendingStep = false;
                u.linked = true;
                u.vel[2] = 1632;
                final Unit unit = new Unit(1, 194, u.pos, (byte) 0);
                // The debris child is linked both ways so it follows this wreck.
                unit.speedBonus = -25600;
                TankUnit.registerUnit(unit);
                u.children[0] = unit;
                unit.owner = u;
                break;
        }
        return true;
    }

    @Override
    protected final void updateLogic() {
        super.updateLogic();
    }

    @Override
    public final void resetState() {
        switch (this.type) {
            case 100:
                this.stage = 5;
                this.linked = false;
                this.pendingStep = false;
                break;

        }
    }

    private boolean hasFlag(int f) {
        return (this.state[8] & f) != 0;
    }

    private void setFlag(int f) {
        this.state[8] |= f;
    }

    private void startAttack() {
        this.state[12] = 0;
        this.stage = 11;
        this.subStage = 0;
        this.dir = (byte) this.getDirectionIndex(Unit.localPlayer.pos);
        this.setSequence(35);
    }

    private void pursue() {
        if (!this.isAnimDone()) {
            Unit.advance(this.frames);
            return;
        }
        Unit aimTarget = this.target;
        final TankUnit u = this;
        final int mode = this.frames[0];
        boolean fired;
        if (mode != 2) {
            if (!Unit.hasAnim(u.frames)) {
                fired = false;
            } else {
                final int[] muzzle = Unit.offsetOf(8, u);
                final int targetDir = GameScreen.dirBetween(u.target.pos, u.pos);
                if (targetDir != u.dir) {
                    aimTarget = null;
                }
                int[] shotDir;
                if (aimTarget == null) {
                    shotDir = GameScreen.dirVecs[u.dir];
                } else {
                    shotDir = GameScreen.diffVec(aimTarget.pos, u.pos);
                }
                final Unit shot = Unit.fireProjectile(u.frames[0], muzzle, shotDir, 4, -1);
                if (aimTarget != null) {
                    int[] goal;
                    (goal = GameScreen.copyVec3(aimTarget.pos))[2] = aimTarget.getViewRange();
                    // aim upwards at raised targets
                    if (goal[2] == 2560) {
                        int[] start;
                        GameScreen.setVec(start = GameScreen.newVec3(), muzzle);
                        start[2] = 5632;
                        int[] heading;
                        GameScreen.normalize3(heading = GameScreen.diffVec3(goal, start));
                        GameScreen.scaleVec3(Unit.frameOf(u.frames, 8), heading, shot.vel);
                    }
                }
                shot.anim = 1;
                Unit.emitAt(muzzle, u);
                fired = true;
            }
        } else if (u.searchTicks < TankUnit.searchInterval) {
            u.searchTicks++;
            fired = false;
        } else if (!Unit.hasAnim(u.frames)) {
            fired = false;
        } else {
            u.searchTicks = 0;
            // Lobbed shells fire only every searchInterval updates. The type follows which side
            // the target is on, and the spread comes from the direction index plus 5.
            int[] delta;
            final int shellType = (delta = GameScreen.diffVec(aimTarget.pos, u.pos))[0] > 0 ? 2 : 3;
            final int spread = GameScreen.dirIndexOf(delta) + 5;
            Unit.lobShell(u.pos, aimTarget.pos, 4, 100, shellType, spread, 20, u.id);
            fired = true;
        }
        if (fired) {
            this.state[0]++;
            int shotsPerBurst = 0;
            if (this.data[0] == 0) {
                shotsPerBurst = 3;
            } else if (this.data[0] == 3) {
                shotsPerBurst = 1;
            } else if (this.data[0] == 2) {
                shotsPerBurst = 1;
            } else if (this.data[0] == 4) {
                shotsPerBurst = 1;
            }
            if (this.state[0] >= shotsPerBurst) {
                this.dir = (byte) this.getDirectionIndex(this.target.pos);
                this.state[0] = 0;
                if ((this.state[13] & 1) != 0) {
                    this.state[12] = 0;
                    this.stage = 11;
                    this.subStage = 2;
                    this.dir = (byte) this.getDirectionIndex(Unit.localPlayer.pos);
                    this.playAnim(0);
                } else {
                    boolean handled;
                    // After a burst, a mover has a roughly 30% chance to dodge to a random point
                    // 24 pixels away that still keeps the target in range.
                    if (u.hasFlag(1) && GameScreen.randInt(0, 100) < 30) {
                        final int angleOffset[] = GameScreen.newVec();
                        GameScreen.angleVec(6144, GameScreen.randInt(0, 360), angleOffset);
                        int movePos[];
                        if (GameScreen.withinRange(movePos = GameScreen.offsetVec(u.pos, angleOffset), u.target.pos, Unit.frameOf(u.frames, 4)) && u.canMoveTo(movePos)) {
                            u.state[1] = movePos[0];
                            u.state[2] = movePos[1];
                            u.dir = (byte) u.getDirectionIndex(movePos);
                            u.state[13] = GameScreen.setBit(u.state[13], 8);
                            u.startPatrol();
                            handled = true;
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                    if (handled) {
                        return;
                    }
                    this.startChase();
                }
                if (Unit.isActiveFrame(this.frames)) {
                    Unit.resetAnim(this.frames);
                }
                return;
            }
        } else if (Unit.isActiveFrame(this.frames)) {
            Unit.resetAnim(this.frames);
        }
    }

    private void playAnim(int am) {
        switch (am) {
            case 0:
                if (this.data[0] == 2) {
                    this.setSequence(5);
                    return;
                } else {
                    this.setSequence(0);
                    return;
                }

            // For types other than 2, case 1 falls through to case 6 and shares sequence 10.
            case 1:
                if (this.data[0] == 2) {
                    this.setSequence(10);
                    return;
                }

            case 6:
                this.setSequence(10);
                return;

            case 2:
                if (this.data[0] == 2) {
                    this.setSequence(127);
                } else {
                    this.setSequence(65);
                }
                return;

            case 3:
                if (this.data[0] == 2) {
                    this.setSequence(25);
                } else if (this.data[0] == 4) {
                    this.setSequence(65);
                } else {
                    this.setSequence(15);
                }
                return;

            case 4:
                if (this.data[0] == 2) {
                    this.setSequenceLooped(141, true);
                } else {
                    this.setSequenceLooped(20, true);
                }
                return;

            case 5:
                if (this.data[0] == 2) {
                    this.setSequence(146);
                } else {
                    this.setSequence(50);
                }
                return;
        }
    }

    /**
     * Only the first five matching units in array order are collected, as index/distance pairs in
     * ten ints. The nearest of those five is returned, which is not always the nearest overall.
     */
    private Unit findNearestEnemy(final int range) {
        int index = 0;
        final int[] distances = new int[10];
        for (int enemyIndex = 0; enemyIndex < Unit.unitCount; enemyIndex++) {
            if (Unit.units[enemyIndex] != null && Unit.units[enemyIndex].registered && Unit.units[enemyIndex].team == 0 && Unit.units[enemyIndex].canSee() && GameScreen.nearby(this.pos, Unit.units[enemyIndex].pos) && Unit.units[enemyIndex].health > 0) {
                // Tanks that are not alerted (state[13] bit 2) only see inside a 120-degree cone
                // of range << 12 in front of them; other types and alerted tanks skip the cone
                // test.
                if (this.type != 100 || (this.state[13] & 2) != 0 || GameScreen.inCone(this.pos, Unit.units[enemyIndex].pos, GameScreen.dirVecs[this.dir], range << 12, 120)) {
                    distances[index << 1] = enemyIndex;
                    distances[(index << 1) + 1] = GameScreen.distance(this.pos[0] - Unit.units[enemyIndex].pos[0], this.pos[1] - Unit.units[enemyIndex].pos[1]);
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
        return Unit.units[bestIndex];
    }

    private void startChase() {
        this.resetPath();
        if (this.target != null) {
            // A target in the same group raises the alarm for every idle tank. Otherwise only
            // movers chase it, and the rest go idle.
            if (this.target.group == this.group) {
                this.state[13] = GameScreen.setBit(this.state[13], 2);
                TankUnit.alertNearby(this.target.pos);
            } else if (this.hasFlag(1)) {
                this.moveTo(this.target.pos);
                return;
            } else {
                this.startIdle();
                return;
            }
        }
        this.stage = 1;
        this.subStage = 2;
        if (this.target != null) {
            this.dir = (byte) this.getDirectionIndex(this.target.pos);
        }
        this.playAnim(2);
        this.state[0] = 0;
    }

    private void startIdle() {
        this.resetPath();
        this.stage = 0;
        this.playAnim(0);
        this.state[13] = GameScreen.clearBit(this.state[13], 2);
    }

    private void startPatrol() {
        this.stage = 6;
        this.playAnim(1);
    }

    private void moveTo(final int[] target) {
        int result;
        // Result 1 plans a route and walks it (stage 3). Result 3 means already there and attacks
        // when flag 4 is set. Anything else idles.
        if ((result = Unit.moveResult(this.pos, target)) == 1) {
            this.pathBuffer = Unit.newPathBuffer();
            Unit.findPath(this.route, this.pos, target);
            this.stage = 3;
            this.state[9] = 0;
            this.dir = (byte) this.getDirectionIndex(target);
            this.playAnim(1);
        } else if (result == 3) {
            if (this.hasFlag(4)) {
                this.state[13] = GameScreen.setBit(this.state[13], 1);
                this.startAttack();
            } else {
                this.startIdle();
            }
        } else {
            this.startIdle();
        }
    }

    /**
     * Every transition resets the stage tick counter state[0]. Stages 0 and 8 show the hidden
     * image, and 0 also hides the unit and drops collision bit 3.
     */
    private void setState(final int state) {
        switch (state) {
            case 0:
                this.setImage(75);
                this.collisionMask = (byte) GameScreen.clearBit(this.collisionMask, 3);
                this.setHidden(true);
                break;

            case 1:
                this.setImage(76);
                this.collisionMask = (byte) GameScreen.setBit(this.collisionMask, 3);
                this.state[1] = 0;
                this.setHidden(false);
                break;

            case 2:
                this.setImage(77);
                this.collisionMask = (byte) GameScreen.clearBit(this.collisionMask, 3);
                break;

            case 3:
                this.setSequence(78);
                break;

            case 4:
                this.setSequence(83);
                break;

            case 5:
                this.setSeq(94);
                this.collisionMask = (byte) GameScreen.clearBit(this.collisionMask, 3);
                break;

            case 6:
                this.dir = (byte) this.getAngleToPlayer();
                this.setSequence(88);
                break;

            case 7:
                this.setSequence(88);
                break;

            case 8:
                this.setImage(75);
                break;
        }
        this.state[0] = 0;
        this.stage = state;
    }

    private void setHidden(final boolean hidden) {
        if (hidden) {
            this.setBits(8388608);
        } else {
            this.clearBits(8388608);
        }
    }

    public final void explode() {
        this.setImage(100);
        this.stage = 2;
        final Unit unit = new Unit(23, 6, this.pos[0], this.pos[1], (byte) 0, (byte) 21);
        TankUnit.registerUnit(unit);
        unit.setBits(16);
        this.health = 0;
        GameScreen.playFx(5);
    }

    private boolean anyTeamAlive() {
        // Checks the two team ids in data[3] and data[4].
        for (int index = 0; index < 2; index++) {
            if (Unit.teamAlive(this.data[index + 3])) {
                return true;
            }
        }
        return false;
    }

    private void attachTo(final Unit carrier) {
        this.owner = carrier;
        this.resetToIdle();
        // Being attached to the local player marks the gun as player-held (state[3] 1) and freezes
        // the player's AI. Any other carrier gets state[3] 2.
        if (carrier == Unit.localPlayer) {
            this.state[3] = 1;
            PlayerActor.player.onAttach(this);
            carrier.flags = GameScreen.setBit(carrier.flags, 536870912);
            if (GameScreen.levelIndex <= 6 && this.data[1] != 0) {
                GameScreen.playMusic(79);
            }
        } else {
            this.state[3] = 2;
        }
        carrier.resetPath();
        final int[] aim = GameScreen.newVec();
        this.computeAimTarget(aim);
        carrier.setDest(aim);
    }

    /**
     * Undoes attachTo, releasing the frozen bit on the carrier; owner must still be set when this
     * runs.
     */
    public final void detach() {
        this.stage = 3;
        this.state[3] = 0;
        this.owner.flags = GameScreen.clearBit(this.owner.flags, 536870912);
        this.stage = 3;
        this.setSequence(0);
        this.owner = null;
        this.speedBonus = 0;
    }

    public final void rotate(final int amount) {
        // A data[1] of 0 means the gun cannot turn.
        if (this.data[1] == 0) {
            return;
        }
        // Adding 360 keeps the modulo non-negative for any amount down to -360; for example 5 - 10
        // + 360 = 355.
        final int angle = (this.state[1] + amount + 360) % 360;
        // Mode 2 is limited to data[2] degrees either side of the rest angle in state[2]. A step
        // that would go past it is refused rather than clamped.
        if (this.data[1] == 2 && Math.abs(angle - this.state[2]) > this.data[2]) {
            return;
        }
        this.state[1] = angle;
        final int[] aim = GameScreen.newVec();
        GameScreen.angleVec(256, this.state[1], aim);
        this.dir = (byte) GameScreen.dirOfVec(aim);
        if (this.stage == 0) {
            this.setSequence(0);
            return;
        }
        this.setSequence(9);
    }

    public final int computeAimTarget(final int[] out) {
        return this.computeOffsetPoint(out, 3264, 0);
    }

    public final int computeShotTarget(final int[] out) {
        return this.computeOffsetPoint(out, 8192, 0);
    }

    /**
     * The point lies distance units from the position, facing opposite to state[1]. The return
     * value is this.dir halved.
     */
    public final int computeOffsetPoint(final int[] out, final int distance, final int variance) {
        final int[] offset = GameScreen.newVec();
        GameScreen.angleVec(distance, this.state[1] + 180 + variance, offset);
        GameScreen.addVec(offset, TankUnit.zeroOffset, offset);
        GameScreen.addVec(this.pos, offset, out);
        return this.dir / 2;
    }

    private void resetToIdle() {
        this.stage = 1;
        this.setSequence(9);
    }

    private void returnToBase() {
        ((TankUnit) this.owner).resetToIdle();
        this.stage = 0;
        this.state[0] = 0;
    }

    private void resetLink() {
        final Unit gun = (TankUnit) this.owner;
        gun.stage = 0;
        gun.setSequence(0);
        this.stage = 3;
    }

    private int[] getViewBounds() {
        final int[] rect = GameScreen.newRect();
        GameScreen.offsetRect(TankUnit.viewBounds, rect, this.pos);
        return rect;
    }

    private void addFlag(int flag) {
        this.state[5] = GameScreen.setBit(this.state[5], flag);
    }

    private void clearFlags() {
        this.state[5] = GameScreen.clearBit(this.state[5], 96);
    }

    /**
     * Input is rebuilt each tick in state[5]: bits 1/2 thrust, 4/8 hull turn, 16 fire, 32/64
     * turret turn.
     */
    public final void handleInput() {
        if (this.health <= 0) {
            return;
        }
        this.state[5] = 0;
        if (this.stage != 7 && this.stage != 3) {
            // Moving is only accepted if the shifted view rectangle is free; otherwise input falls
            // through to the turn handling.
            if (GameScreen.keyDown(16350)) {
                int moveDir = -1;
                if (GameScreen.keyDown(1028)) {
                    moveDir = 0;
                } else if (GameScreen.keyDown(2304)) {
                    moveDir = 4;
                } else if (GameScreen.keyDown(4112)) {
                    moveDir = 6;
                } else if (GameScreen.keyDown(8256)) {
                    moveDir = 2;
                }
                if (moveDir != -1) {
                    final int[] next = GameScreen.newVec();
                    GameScreen.scaleVec(816, GameScreen.dirVecs[moveDir], next);
                    GameScreen.addVec(this.pos, next, next);
                    final int[] area = GameScreen.newRect();
                    GameScreen.offsetRect(TankUnit.viewBounds, area, next);
                    if (GameScreen.isAreaFree(area, 8, null)) {
                        GameScreen.scaleVec(816, GameScreen.dirVecs[moveDir], this.vel);
                        this.changeState(1);
                        return;
                    }
                }
            }
            // Pressing toward the current facing thrusts forward, pressing the opposite way
            // reverses, and any other direction sets a new heading in state[11].
            if (GameScreen.keyDown(1028)) {
                if (this.state[3] == 0) {
                    this.addFlag(1);
                } else if (this.state[3] == 4) {
                    this.addFlag(2);
                } else {
                    this.state[11] = 0;
                }
            } else if (GameScreen.keyDown(8768)) {
                if (this.state[3] == 2) {
                    this.addFlag(1);
                } else if (this.state[3] == 6) {
                    this.addFlag(2);
                } else {
                    this.state[11] = 2;
                }
            } else if (GameScreen.keyDown(2304)) {
                if (this.state[3] == 4) {
                    this.addFlag(1);
                } else if (this.state[3] == 0) {
                    this.addFlag(2);
                } else {
                    this.state[11] = 4;
                }
            } else if (GameScreen.keyDown(4240)) {
                if (this.state[3] == 6) {
                    this.addFlag(1);
                } else if (this.state[3] == 2) {
                    this.addFlag(2);
                } else {
                    this.state[11] = 6;
                }
            }
            if (GameScreen.keyPressed(8)) {
                this.addFlag(32);
            }
            if (GameScreen.keyPressed(2)) {
                this.addFlag(64);
            }
            if (GameScreen.keyDown(16416) && !Unit.isActiveFrame(this.frames)) {
                this.addFlag(16);
            }
            // Turning to the requested heading happens at most every 2 ticks while no thrust is
            // held.
            if ((this.state[5] & 3) == 0) {
                if (this.state[12] > 0) {
                    this.state[12]--;
                }
                if (this.state[12] == 0) {
                    int diff;
                    if ((diff = GameScreen.angleDiff(this.state[3], this.state[11])) > 0) {
                        this.addFlag(4);
                        this.state[12] = 2;
                        return;
                    }
                    if (diff < 0) {
                        this.addFlag(8);
                        this.state[12] = 2;
                    }
                }
            }
            return;
        }
    }

    public final void heal(int amount) {
        this.health += amount;
        if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
        // Re-entering the current stage and order refreshes the sequences for the damage level.
        this.changeState(this.stage);
        this.changeOrder(this.subStage);
    }

    private void spawnBullet() {
        int spriteId = 0;
        if (this.data[2] == 1) {
            spriteId = 21;
        } else {
            spriteId = 22;
        }
        final Unit u = new Unit(16, spriteId, this.pos[0], this.pos[1], (byte) 0, (byte) 0);
        u.speedBonus = 65536;
        u.setBits(16);
        Unit.spawnUnit(u);
        u.owner = this;
        u.setBits(8388608);
        this.children[0] = u;
    }

    /**
     * Like findNearestEnemy, only the first five team-0 units are compared. out is written only
     * when true is returned.
     */
    private boolean findTargetPos(int[] out) {
        int count = 0;
        final int[] candidates = new int[10];
        for (int index = 0; index < Unit.unitCount; index++) {
            if (Unit.units[index] != null && Unit.units[index].registered && Unit.units[index].team == 0) {
                candidates[count << 1] = index;
                candidates[(count << 1) + 1] = GameScreen.distance(this.pos[0] - Unit.units[index].pos[0], this.pos[1] - Unit.units[index].pos[1]);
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
        GameScreen.setVec(out, Unit.units[bestIndex].pos);
        return true;
    }

    /**
     * Sequence ids come from a base per delay (0, 5, 10, 15, 20, 25). The hull (frame 0) adds 30,
     * and data[2] == 1 adds 60. For example, hull with delay 1 and data[2] 0 gives 5 + 30 = 35.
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

        // At half health or below, delay 1 switches to damaged sequences: 45 for the hull, 15 for
        // the turret. This happens before the +60, so the hull gets 105 when data[2] is 1.
        if (delay == 1) {
            if (this.health <= this.maxHealth / 2) {
                if (frame == 0) {
                    nextFrame = 45;
                }
                else {
                    nextFrame = 15;
                }
            }
        }

        if (this.data[2] == 1) {
            nextFrame += 60;
        }

        // Damaged firing sequences (delay 2) are absolute ids and ignore the earlier offsets.
        if (delay == 2) {
            if (this.health <= this.maxHealth / 2) {
                if (this.data[2] == 1) {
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

        // Frame 0 drives this unit's own sequence; any other value drives the owner (the turret
        // body).
        if (frame == 0) {
            this.setSequence(nextFrame);
        }
        else {
            this.owner.setSequence(nextFrame);
        }
    }

    private void changeState(final int stage) {
        switch (stage) {
            case 0:
                this.dir = (byte) this.state[3];
                this.scheduleAnim(0, 1);
                this.resetPath();
                break;

            case 1:
                this.dir = (byte) this.state[3];
                this.scheduleAnim(0, 1);
                break;

            case 2:
                this.dir = (byte) this.state[3];
                this.scheduleAnim(0, 0);
                this.resetPath();
                break;

            case 3:
            case 6:
                if (stage == 6) {
                    this.state[0] = 0;
                }

                this.dir = (byte) this.state[3];
                this.scheduleAnim(0, 3);
                break;

            case 4:
                this.dir = (byte) this.state[3];
                this.scheduleAnim(0, 4);
                break;

            case 5:
                this.dir = (byte) this.state[3];
                this.scheduleAnim(0, 5);
                if (this.data[8] != -1) {
                    this.health = this.data[8];

                }
                break;

            case 7:
                this.dir = (byte) this.state[3];
                this.scheduleAnim(0, 0);
                break;

        }
        this.stage = stage;
    }

    /**
     * The turret shows the hull's next frame, wrapping at the frame count; fc must not be zero.
     */
    private void updateEntity() {
        final int fc = this.spriteSet.getFrameCount(this.variant);
        this.owner.frame = (this.frame + 1) % fc;
        ((Unit) this.owner).subFrame = this.subFrame;

    }

    private void computeFirePos() {
        int dir;
        dir = this.state[4];
        final int[] dir2 = GameScreen.newVec();
        // The aim point is data[5] tiles along the turret direction, lifted by the type's y
        // offset.
        GameScreen.scaleVec(this.data[5] << 12, GameScreen.dirVecs[dir], dir2);
        GameScreen.addVec(this.pos, dir2, dir2);
        dir2[1] += TankUnit.yOffsets[this.data[2]];
        this.state[19] = dir2[0];
        this.state[20] = dir2[1];
    }

    /**
     * Distances are stored per unit index, and 0 marks an empty slot. A candidate at exactly this
     * unit's position is therefore never returned.
     */
    private Unit findTargetInRange(int angle, int range, int[] exclude) {
        final int[] data = new int[Unit.unitCount];
        int[] pos2 = GameScreen.newVec();
        int found = 0;
        boolean tankSeen = false;
        boolean eligible = false;
        boolean excluded = false;
        for (int unitIndex = 0; unitIndex < Unit.unitCount; unitIndex++) {
            if (Unit.units[unitIndex] == null || Unit.units[unitIndex] == this || !Unit.units[unitIndex].registered || Unit.units[unitIndex] == Unit.localPlayer || !Unit.visible(this.pos)) {
                continue;
            }
            final Unit other = Unit.units[unitIndex];
            switch (other.type) {
                case 36:
                    eligible = true;
                    break;

                // A living type-107 falls through to the default canAct test, but the check below
                // excludes type 107 in either case.
                case 107:
                    if (other.health <= 0) {
                        eligible = false;
                        break;
                    }

                default:
                    eligible = other.canAct();
                    break;
            }
            if (eligible && Unit.units[unitIndex].type != 107) {
                if (exclude != null) {
                    for (int i2 = 0; i2 < exclude.length; i2++) {
                        if (Unit.units[unitIndex].type == exclude[i2]) {
                            excluded = true;
                            break;
                        }
                    }
                }
                if (excluded) {
                    excluded = false;
                } else {
                    if (!GameScreen.inCone(this.pos, Unit.units[unitIndex].pos, GameScreen.dirVecs[this.state[4]], range, angle)) {
                        continue;
                    }
                    // tanks take priority over other targets
                    if (Unit.units[unitIndex].type == 100) {
                        tankSeen = true;
                    }
                    if (!tankSeen || Unit.units[unitIndex].type == 100) {
                        GameScreen.diffInto(this.pos, Unit.units[unitIndex].pos, pos2);
                        data[unitIndex] = GameScreen.lengthOf(pos2);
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
        for (int scanIndex = 0; scanIndex < Unit.unitCount; scanIndex++) {
            if (data[scanIndex] != 0 && data[scanIndex] < minDist) {
                index = scanIndex;
                minDist = data[scanIndex];
            }
        }
        if (index == -1) {
            return null;
        }
        return Unit.units[index];
    }

    private void changeOrder(int order) {
        switch (order) {
            case 0:
                this.owner.dir = (byte) this.state[4];
                this.scheduleAnim(1, 1);
                break;

            case 1:
                this.fireShot();
                this.scheduleAnim(1, 2);
                this.scheduleAnim(0, 2);
                break;

            case 2:
                this.state[6] = 0;
                this.owner.dir = (byte) this.state[4];
                this.scheduleAnim(1, 1);
                break;

            case 3:
                this.state[6] = 0;
                this.scheduleAnim(1, 1);
                break;

            case 4:
                this.owner.dir = (byte) this.state[4];
                this.scheduleAnim(1, 0);
                break;

            case 5:
            case 9:
                this.owner.dir = (byte) this.state[4];
                this.scheduleAnim(1, 3);
                break;

            case 6:
                this.owner.dir = (byte) this.state[4];
                this.scheduleAnim(1, 4);
                break;

            case 7:
                this.owner.dir = (byte) this.state[4];
                this.scheduleAnim(1, 5);
                break;

            case 8:
                this.state[6] = 0;
                break;

        }
        this.subStage = order;
    }

    private void fireShot() {
        // An occupied tank only fires when its frames allow it.
        if (this.state[15] == 1 && !Unit.hasAnim(this.frames)) {
            return;
        }

        final int dirIdx = this.state[4];
        int[] shotDir = GameScreen.copyVec(GameScreen.dirVecs[dirIdx]);
        if (this.state[17] == 1) {
            if (!Unit.localPlayer.isSwimming() && this.state[15] == 0) {
                GameScreen.normalize(shotDir = GameScreen.diffVec(Unit.localPlayer.pos, this.pos));
                this.state[4] = this.getAngleToPlayer();
            }
            // state[17] 1 aims at the player on foot and spawns an effect near the map centre.
            final Unit unit = new Unit(23, 25, (GameScreen.mapCenter[0] << 8) + 22528, (GameScreen.mapCenter[1] << 8) + 26112, (byte) 0, (byte) 21);
            TankUnit.registerUnit(unit);
        }
        final int[] muzzle = GameScreen.newVec3();
        final int[] aimPoint;
        (aimPoint = GameScreen.newVec())[0] = this.state[19];
        aimPoint[1] = this.state[20];
        final int[] toAim;
        GameScreen.normalize(toAim = GameScreen.diffVec(aimPoint, this.pos));
        GameScreen.setVec(shotDir, toAim);

        final int[] offset = GameScreen.newVec();
        GameScreen.scaleVec(TankUnit.spreadOffsets[this.data[2]], toAim, offset);
        GameScreen.addVec(this.pos, offset, offset);
        offset[1] += TankUnit.yOffsets[this.data[2]];
        GameScreen.setVec(muzzle, offset);

        int direction = 0;
        if (this.collisionMask == 3) {
            direction = 4;
        } else {
            direction = 3;
        }
        final int[] end;
        (end = GameScreen.newVec())[0] = this.state[19];
        end[1] = this.state[20];
        // The projectile is given the distance from the muzzle to the aim point.
        int dst = GameScreen.lengthOf(GameScreen.diffVec(end, muzzle));
        Unit.fireProjectileTo(this.frames[0], muzzle, shotDir, direction, 0, dst);
    }

    /**
     * Friction: 244 is removed from the speed each tick, and slower motion stops outright.
     */
    private void clampPosition() {
        final int[] vec;
        final int magnitude = GameScreen.lengthOf(this.vel);
        if (magnitude < 244) {
            this.resetPath();
            return;
        }
        vec = GameScreen.newVec();
        GameScreen.unitVec(this.vel, vec);
        GameScreen.scaleVec(-244, vec, vec);
        GameScreen.addVec(this.vel, vec, this.vel);
    }

    /**
     * Adds 325 per tick along the facing until the speed reaches data[3]. A near stop (under 4)
     * jumps straight to data[7] so the tank starts cleanly.
     */
    private void applyThrust(int input) {
        final int[] vec;
        int direction;
        final int power = GameScreen.lengthOf(this.vel);
        if (power < this.data[3]) {
            direction = this.state[3];
            vec = GameScreen.newVec();
            int magnitude;
            if (input == 0) {
                magnitude = 325;
            } else {
                magnitude = -325;
            }
            GameScreen.scaleVec(magnitude, GameScreen.dirVecs[direction], vec);
            GameScreen.addVec(this.vel, vec, this.vel);
            if (power < 4) {
                if (input == 0) {
                    magnitude = this.data[7];
                } else {
                    magnitude = -this.data[7];
                }
                GameScreen.scaleVec(magnitude, GameScreen.dirVecs[direction], this.vel);
            }
            // Capped speed keeps the direction and resets the length to data[3].
            if (GameScreen.lengthOf(this.vel) > this.data[3]) {
                GameScreen.normalize(this.vel);
                GameScreen.scaleBy(this.data[3], this.vel);
            }
        }
        this.clampPosition();
        if (this.state[14] == 1) {
            this.undoMove();
            return;
        }
        this.stepMove();
    }

    private void applyDamage(int amount) {
        // Hits below data[6] are ignored entirely.
        if (amount < this.data[6]) {
            return;
        }
        super.applyTick(amount);
        if (this.stage == 5) {
            this.pendingStep = true;
        }
    }

    /**
     * Boarding ends the cutscene, resets the stage and order, and sets mask 4 and the occupied
     * flag state[15].
     */
    public final void joinTank() {
        GameScreen.endCutscene();
        this.changeState(0);
        this.changeOrder(0);
        Unit.localPlayer.enterVehicle(this);
        this.collisionMask = 4;
        this.state[15] = 1;
    }

    /**
     * Leaving keeps stage 6 untouched and restores the per-type mask.
     */
    public final void leaveTank() {

        if (this.stage != 6) {
            this.changeState(2);
            this.changeOrder(4);
        }
        if (this.data[2] == 1) {
            this.collisionMask = 3;
        } else {
            this.collisionMask = 4;
        }
        this.state[15] = 0;
    }

    public final void enableBoost() {
        this.state[22] = 1;
    }

    public final boolean isBoosting() {
        if (this.state[22] == 1 && this.stage == 6) {
            return true;
        }
        return false;
    }

    public final void disableBoost() {
        this.state[22] = 0;
    }

    /**
     * Yaw is kept in 0-359, and the facing index is recomputed from it, so state[3] always follows
     * state[1].
     */
    private void rotateYaw(int amount) {
        this.state[1] += amount;
        this.state[1] = (this.state[1] + 360) % 360;
        final int[] v = GameScreen.newVec();
        GameScreen.angleVec(256, this.state[1], v);
        this.state[3] = GameScreen.dirIndexOf(v);
        this.dir = (byte) this.state[3];
        this.scheduleAnim(0, 1);

    }

    private void rotatePitch(int amount) {
        this.state[2] += amount;
        this.state[2] = (this.state[2] + 360) % 360;
        int[] v = GameScreen.newVec();
        GameScreen.angleVec(256, this.state[2], v);
        this.state[4] = GameScreen.dirIndexOf(v);
        this.owner.dir = (byte) this.state[4];
        this.scheduleAnim(1, 1);
        this.updateEntity();
    }

    // Runs script commands until a hold command or the end of the script.
    private void runScript(int[] d) {
        final byte[] scr = GameScreen.scriptData;

        int i = d[2];
        final int length = d[1];
        // A hold counts down once per call, and no command runs until it reaches zero. A hold of
        // -1 never counts down, so the script stays parked on every later call.
        if (d[3] > 0) {
            d[3]--;
        }
        if (d[3] != 0) {
            return;
        }
        boolean running = true;
        while (running) {
            if (i >= length) {
                this.finish();
                return;
            }
            // Each operand read must advance i by its exact byte width (1 for a byte, 2 for
            // readShort, 4 for readInt). Otherwise every later command is read out of step.
            final byte cmd = scr[i++];
            d[4]++;
            switch (cmd) {
                case 11: { // camera move
                    new StringBuffer().append("tank: ").append(this.id).append("  TCMD_CAMERA_MOVE_TO ").toString();
                    final short destX = GameScreen.readShort(scr, i);
                    i += 2;
                    final short destY = GameScreen.readShort(scr, i);
                    i += 2;
                    final int camMode = scr[i++] & 0xff;
                    // Script coordinates are whole pixels. Shifting left by 8 gives the 8-bit
                    // fixed-point units used for positions; 10 becomes 2560.
                    GameScreen.camDestX = destX << 8;
                    GameScreen.camDestY = destY << 8;
                    GameScreen.camX = GameScreen.mapCenter[0] << 8;
                    GameScreen.camY = GameScreen.mapCenter[1] << 8;
                    // Mode 0 snaps the camera straight to the destination. Other modes start from
                    // the map centre and leave the movement to camMode.
                    if (camMode == 0) {
                        GameScreen.camX = GameScreen.camDestX;
                        GameScreen.camY = GameScreen.camDestY;
                    }
                    GameScreen.camMode = camMode;
                    if (camMode == 0) {
                        GameScreen.centerCam(GameScreen.camX >> 8, GameScreen.camY >> 8);
                    }
                    break;
                }
                case 21: {
                    final int who = scr[i++] & 0xff;
                    if (who == 99) {
                        final int anim = scr[i++] & 0xff;
                        final int loops = scr[i++] & 0xff;
                        final short speed = GameScreen.readShort(scr, i);
                        i += 2;
                        final short frame = GameScreen.readShort(scr, i);
                        i += 2;
                        final int flags = scr[i++] & 0xff;
                        Unit.localPlayer.setAnimArgs(flags, anim, loops, speed, frame);
                        break;
                    }
                    // Entries for any unit other than 99 still carry the anim, loops and flags
                    // bytes, so they are skipped to keep the cursor aligned.
                    i++;
                    i++;
                    final short x = GameScreen.readShort(scr, i);
                    i += 2;
                    final short y = GameScreen.readShort(scr, i);
                    i += 2;
                    i++;
                    if (who == 0) {
                        this.pos[0] = x << 8;
                        this.pos[1] = y << 8;
                    }
                    break;
                }
                case 23: {
                    final int who = scr[i++] & 0xff;
                    final int bits = GameScreen.readInt(scr, i);
                    i += 4;

                    if (who == 0) {
                        this.setBits(bits);
                        if ((bits & 1) != 0) {
                            // Bit 1 mirrors the sprite, so the facing is reflected: variant 12
                            // gives 12 % 5 = 2, and 8 - 2 = 6.
                            this.state[3] = -(this.variant % 5) + 8;
                        }
                    } else {
                        this.owner.setBits(bits);
                        if ((bits & 1) != 0) {
                            this.state[4] = -(this.variant % 5) + 8;
                            this.state[11] = this.state[4];
                        }
                    }
                    break;
                }
                case 24: {
                    final int who = scr[i++] & 0xff;
                    final int bits = GameScreen.readInt(scr, i);
                    i += 4;

                    if (who == 0) {
                        this.clearBits(bits);
                        if ((bits & 1) != 0) {
                            this.state[3] = this.variant % 5;
                        }
                    } else {
                        this.owner.clearBits(bits);
                        if ((bits & 1) != 0) {
                            this.state[4] = this.variant % 5;
                            this.state[11] = this.state[4];
                        }
                    }
                    break;
                }
                case 26: {
                    final int who = scr[i++] & 0xff;
                    final int seq = scr[i++] & 0xff;

                    if (who == 0) {
                        this.setSeq(seq);
                        this.state[3] = seq % 5;
                    } else {
                        this.owner.setSeq(seq);
                        this.state[4] = seq % 5;
                    }
                    break;
                }
                case 30: {
                    final int who = scr[i++] & 0xff;
                    final short x = GameScreen.readShort(scr, i);
                    i += 2;
                    final short y = GameScreen.readShort(scr, i);
                    i += 2;

                    if (who != 1) {
                        this.pos[0] = x << 8;
                        this.pos[1] = y << 8;
                    }
                    break;
                }
                case 31: {
                    final int who = scr[i++] & 0xff;
                    final short vx = GameScreen.readShort(scr, i);
                    i += 2;
                    final short vy = GameScreen.readShort(scr, i);
                    i += 2;

                    if (who != 1) {
                        this.vel[0] = vx << 8;
                        this.vel[1] = vy << 8;
                        this.state[24] = this.vel[0];
                        this.state[25] = this.vel[1];
                    }
                    break;
                }
                case 42: { // hold
                    byte holdTime = scr[i++];
                    // A stored hold of 0 would let the script resume on the very next call. It is
                    // turned into -1, which holds for good.
                    if (holdTime == 0) {
                        holdTime = -1;
                    }
                    d[3] = holdTime;
                    running = false;
                    break;
                }
                case 43: { // event
                    final int event = scr[i++] & 0xff;
                    final int param = scr[i++] & 0xff;
                    boolean handled = true;
                    switch (event) {
                        case 16:
                            // The parameter is scaled by 204 to give the targeting range kept in
                            // state[10]; 10 gives 2040.
                            this.state[10] = param * 204;
                            break;

                        case 17:
                            this.state[16] = (byte) param;
                            break;

                        case 20:
                            this.state[17] = param;
                            break;

                        case 21:
                            if (param == 1) {
                                this.state[18] = 1;
                                this.changeOrder(3);
                            } else {
                                this.state[18] = 0;
                            }
                            break;

                        default:
                            handled = false;
                    }
                    // Events this tank does not consume are passed on to the screen.
                    if (!handled) {
                        GameScreen.fireEvent(event, param, 0);
                    }
                    new StringBuffer().append("tank: ").append(this.id).append("  EVENT ").append("event:").append(event).append("param").append(param).toString();
                    break;
                }
                case 44: {
                    final int command = scr[i++] & 0xff;
                    GameScreen.handleCmd(command, 0);
                    break;
                }
                default:
                    new StringBuffer().append("Unknown cmd in TankTaskControlUpdate. ->").append(cmd).toString();
            }
        }
        // The cursor is written back only when a hold ends the loop. The end-of-script path
        // returns before it.
        d[2] = i;
    }
}
