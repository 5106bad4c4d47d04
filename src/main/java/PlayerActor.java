import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends Unit
{

    private int    idleTicks;
    public static boolean  paused = false;
    private static int  itemCount;
    private static int[] startPos;
    private static int  aimDir;
    private static int  lockId;
    private static int  restAnim;
    private static int  stepX;
    private static int  stepDx;
    private static int  stepCount;
    private static int  stepIndex;
    private static int  phase;
    public static Unit   shadow;
    private static int[] itemBits = { 1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512 };
    private int    flagMask;
    int  pendingIndex;

    private Sprite aura;
    public int[]    primary;
    public int[]    secondary;
    public int[]    tertiary;
    public TankUnit  vehicle = null;
    public static PlayerActor     instance = null;
    private byte   lastDir;                         // last direction pressed
    private int    inputState;
    public static boolean  inMenu;
    private int    pendingAction;
    private int    pendingTimer;                     // ticks left to confirm the queued action
    private int    pendingArg;
    private int    pendingTarget;
    private int    targetX;                          // destination of the smooth move
    private int    targetY;
    private int    smoothCount;                      // steps until smooth move complete
    private int    actionCounter;
    private static int  deathTimer = 0;

    private boolean foundTarget;
    private Unit   targetUnit;
    private int    lastAlertTime;
    private byte[] turnOrder = {7, 1, 5, 3};

    private int    cooldown;

    static final int[] SPAWN_OFFSETS = { -88, -125, -58, -125, -58, -94, -58, -62, -88, -62, -117, -62, -117, -94, -117, -125 };

    private static int[] hitbox    = new int[2];
    private static int[] scratchRect = new int[4];
    private int    queueSize = 5;
    private int    queueHead;
    private int[]   cmdTypes  = new int[queueSize];
    private int[]   cmdArgs   = new int[queueSize];
    private Unit   commandUnit;
    private static int[]  rangeOffsets = {-1433, -1024, 1433, 1024};
    public int    effectAnim;
    private int[]   aimPath;
    private int    aimTarget;
    Unit   attachedUnit;
    public static final int[] PUSH_DIRS    = {0, -7680};
    private static int[] REVERSE_DIRS = {0, -5120};

    private static int  lastUnitSlot;
    private static int[]   grabPos    = null;
    private static int[]   grabTarget = null;
    private static int[][]  DIR_VECTORS = { {10240, 0}, {0, 10240}, {-10240, 0}, {0, -10240} };

    private int[]   respawnPos;
    private static Unit[] dissolveParts;
    private static int  dissolveIndex;
    private static int  pendingHitType;
    private static int  hitTimer;
    private int  chargeTicks;
    private int  chargeMax;
    private int  chargeRate;
    private int  turnTicks;
    private int[]   fallPos = new int[2];
    private boolean carrying;
    private int  carriedId;
    private static int TARGET_RANGE = 6144;

    private int    countdownMs;              // remaining time of the countdown in ms

    public PlayerActor()
    {
    }

    PlayerActor(int kind, int x, int y, int[] info)
    {
        super(kind, x, y, info);
        this.chargeTicks = 0;

        this.chargeMax  = (int)this.spawnInfo[3] * 1000;
        this.chargeRate = (int)this.spawnInfo[4];
        this.hitFlags      = 4;
        this.priority     = 8;
        this.effectAnim  = -1;
        this.pendingIndex   = -1;
        this.invulnTimer  = -1;

        this.primary   = Unit.createItem(8);
        this.secondary = Unit.createItem(2);
        Unit.setItemCount(this.secondary, -1);
        this.tertiary  = Unit.createItem(4);
        Unit.setItemCount(this.tertiary, -1);
        grabPos = Unit.createPath();
        instance = this;
        this.pendingTimer = -1;
        this.flagged  = true;
        this.respawnPos = GameScreen.newPoint();
        this.createShadow();

        this.setFlag(4096);
        for (int i = 0; i < 4; i++) Unit.playerCounters[i] = 0;
    }

    public static void clearInstance() { instance = null; }

    public final void applyState(int[] state)
    {
        int param0 = state[0];
        int param1 = state[1];
        int param2 = state[2];
        int param3 = state[3] << 8;  // fixed point (<< 8)
        int param4 = state[4] << 8;
        int param5 = state[5];
        int param6 = state[6];

        int p5 = param5;
        int p4 = param4;
        int p3 = param3;
        int p2 = param2;
        int p1 = param1;
        int p0 = param0;

        PlayerActor self = this;
        // Save parameters to static state (used during the scripted move)
        PlayerActor.startPos = GameScreen.copyOf(self.pos);
        PlayerActor.itemCount   = p3;
        PlayerActor.aimDir      = p2;
        PlayerActor.lockId      = param6;
        PlayerActor.stepDx      = p4;
        PlayerActor.stepCount   = p5;
        PlayerActor.stepIndex   = 0;

        // Switch to scripted move mode
        self.state      = 17;
        PlayerActor.stepX  = p1;
        PlayerActor.restAnim  = p0;
        PlayerActor.phase  = 0;
        self.setSequence(PlayerActor.restAnim);
        self.stopMotion();
    }

    final void updateBounds()
    {
        this.sprite.getBounds(this.box, this.animation, this.frame, this.flags | 0x20, 0, 0);
        this.box[0] += this.pos[0];
        this.box[1] += this.pos[1];
        this.box[2] += this.pos[0];
        this.box[3] += this.pos[1];
        if (this.aura != null)
        {
            this.sprite.getBounds(scratchRect, this.animation, this.frame, this.flags | 0x20, 0, 0, this.aura);
            scratchRect[0] += this.pos[0];
            scratchRect[1] += this.pos[1];
            scratchRect[2] += this.pos[0];
            scratchRect[3] += this.pos[1];
            if (scratchRect[0] < this.box[0]) this.box[0] = scratchRect[0];
            if (scratchRect[2] > this.box[2]) this.box[2] = scratchRect[2];
            if (scratchRect[1] < this.box[1]) this.box[1] = scratchRect[1];
            if (scratchRect[3] > this.box[3]) this.box[3] = scratchRect[3];
        }
    }

    public final void createShadow()
    {
        PlayerActor.shadow = new Unit(16, 25, this.pos, (byte) -1);
    }

    protected final int getAttackRange()
    {
        if ((this.flags & 0x800) != 0) return 2560;

        return 7680;
    }

    public final void updateTick()
    {
        if (this.state == 8)
            GameScreen.selectedTarget = -1;

        // --- Invulnerability counter ---
        if (this.invulnTimer >= 0)
        {
            this.invulnTimer--;
        }
        else
        {
            this.hitFlags = (byte) GameScreen.clearBit(this.hitFlags, 4);
        }

        // --- Flicker while invulnerable ---
        if (this.invulnTimer > 0 && this.invulnTimer % 4 == 0)
            this.blinkPhase = 1;
        else
            this.blinkPhase = 0;

        // --- Countdown timer display ---
        {
            PlayerActor self = this;
            if (self.countdownMs > 0)
            {
                self.countdownMs -= GameScreen.frameTime;
                if (self.countdownMs <= 0)
                {
                    GameScreen.gameOver();
                    self.countdownMs = 0;
                }
                int totalSec = self.countdownMs;
                int ms100 = (totalSec / 10) % 100;
                int msHi = ms100 / 10;
                int msLo = ms100 % 10;
                int totalWhole = totalSec / 1000;
                int sec60 = totalWhole % 60;
                int secHi = sec60 / 10;
                int secLo = sec60 % 10;
                int minutes = totalWhole / 60;
                GameScreen.setTimerText((new StringBuffer())
                            .append("\u0001\u0004")
                            .append(minutes)
                            .append(":")
                            .append(secHi).append(secLo)
                            .append(":")
                            .append(msHi).append(msLo)
                            .toString());
            }
        }

        this.updatePhysics();

        if (this.isFrozen())
        {
            this.inputState = 0;
            return;
        }

        if (this.state == 13 || this.state == 17)
            this.inputState = 0;

        // === State 11: follow the path set up in tryPickUp ===
        if (this.state == 11)
        {
            int[] closest = GameScreen.tempPoint();
            if (Unit.followPath(grabTarget, 1428, grabPos, closest) == 1)
            {
                this.resetState();
                this.state = 0;
                return;
            }
            this.facing = (byte) GameScreen.toDirection(GameScreen.directionBetween(closest, this.pos));
            this.setAnimation(5);
            this.moveToward(closest);
            closest[0] = PlayerActor.grabPos[5];
            closest[1] = PlayerActor.grabPos[6];
            if (GameScreen.isNear(closest, this.pos, 2048))
            {
                this.resetState();
                this.facing = (byte) GameScreen.toDirection(GameScreen.directionBetween(closest, this.pos));
                this.moveToward(closest);
                this.state = 0;
            }
            return;
        }

        // === State 18: split into two clone entities ===
        if (this.state == 18)
        {
            if (!PlayerActor.dissolveParts[PlayerActor.dissolveIndex].active)
            {
                this.resetState();
                PlayerActor.dissolveParts = null;
                this.clearFlag(16384);
                this.removeFlag(2);
                return;
            }

            PlayerActor.dissolveParts[0].syncPosition();
            PlayerActor.dissolveParts[1].syncPosition();
            GameScreen.copy(this.pos, PlayerActor.dissolveParts[PlayerActor.dissolveIndex].pos);
            if (PlayerActor.pendingHitType >= 0)
            {
                int offX = PlayerActor.getOffsetX();
                int offY = PlayerActor.getOffsetY();
                if (--PlayerActor.hitTimer <= 0)
                {
                    this.clearFlag(16384);
                    PlayerActor.dissolveIndex = 1;
                    Unit.spawnEffect(16, PlayerActor.pendingHitType + 10, 31, this.pos[0] + offX, this.pos[1] + offY, 2);
                    PlayerActor.pendingHitType = -1;
                }
                else if (GameScreen.isKeyPressed(PlayerActor.itemBits[PlayerActor.pendingHitType]))
                {
                    Unit.spawnFloatingEffect(16, PlayerActor.pendingHitType + 10, this.pos[0] + offX, this.pos[1] + offY, 10, 1);
                    PlayerActor.pendingHitType = -1;
                }
                else
                {
                    this.effectAnim = PlayerActor.pendingHitType + 10;
                }
            }

            if (this.wasHit)
            {
                this.hp = 0;
                this.resetState();
                this.resetGame();
            }
            return;
        }

        // --- Once item 8 is gone, look for a free spot around the player ---
        if (this.hasItemOfType(8))
        {
            this.idleTicks = 1;
        }
        else if (!GameScreen.frozen && this.idleTicks > 0)
        {
            this.idleTicks--;
            if (this.idleTicks == 0)
            {
                this.idleTicks = 1;
                int[] lastConfirmedTile = new int[2];
                for (byte direction = 0; direction < 8; direction++)
                {
                    lastConfirmedTile[0] = Unit.offsetX(this.pos[0], direction, 12288);
                    lastConfirmedTile[1] = Unit.offsetY(this.pos[1], direction, 12288);
                    if (GameScreen.isReachable(lastConfirmedTile, this.pos))
                    {
                        PlayerActor.scratchRect[0] = lastConfirmedTile[0] - 1024;
                        PlayerActor.scratchRect[1] = lastConfirmedTile[1] - 1024;
                        PlayerActor.scratchRect[2] = lastConfirmedTile[0] + 1024;
                        PlayerActor.scratchRect[3] = lastConfirmedTile[1] + 1024;
                        int blocked = 0;
                        for (int si = 0; si < Unit.unitCount; si++)
                        {
                            Unit enemy;
                            if ((enemy = Unit.units[si]) != null &&
                                    enemy.canCollide(this, 1) &&
                                    Unit.intersects(PlayerActor.scratchRect, enemy.box))
                            {
                                blocked = 1;
                                break;
                            }
                        }
                        if (blocked == 0)
                        {
                            this.idleTicks = 0;
                            Unit.spawnAt(0, lastConfirmedTile[0], lastConfirmedTile[1]);
                            break;
                        }
                    }
                }
            }
        }

        if (this.hp > 0 && (Unit.player.state != 13 || this.vehicle == null || this.vehicle.hp >= 0))
        {
            // Health refill over time
            if (this.hp <= 0)
            {
                GameScreen.gameOver();
            }
            else if (GameScreen.screenState != 3 && this.state == 0)
            {
                this.chargeTicks += GameScreen.frameTime;
                if (this.chargeTicks >= this.chargeMax + 1000)
                {
                    this.chargeTicks = this.chargeMax;
                    this.hp += this.chargeRate;
                    if (this.hp > this.maxHp) this.hp = this.maxHp;
                }
            }
            else
            {
                this.chargeTicks = 0;
            }

            if (1 == GameScreen.controlMode && this.findNearbyDrone() >= 0)
                this.effectAnim = 46;

            // Cheat 4: refill items
            if (GameScreen.isCheatEnabled(4))
            {
                if (Unit.isEmpty(this.primary))
                    this.primary = Unit.createItem(this.primary[0]);
                if (this.secondary != null)
                {
                    if (Unit.isEmpty(this.secondary))
                        Unit.refillItem(this.secondary);
                }
                else if (this.secondary == null)
                {
                    this.secondary = Unit.createItem(2);
                }
            }

            if (this.wasHit)
            {
                this.stopMotion();
                this.wasHit = false;
                if (GameScreen.isCheatEnabled(2))
                    this.hp = this.maxHp;
                if (this.state != 3)
                {
                    this.invulnTimer = 13;
                    this.hitFlags = (byte) GameScreen.setBit(this.hitFlags, 4);
                    if (this.state != 8 && this.state != 4)
                    {
                        this.state = 3;
                        this.setAnimation(20);
                    }
                    return;
                }
            }

            if ((this.flags & 0x20000000) != 0)
            {
                if (this.state == 8)
                    this.openMenu();
                return;
            }

            this.updateCooldown();
            this.processCommands();

            if (this.state != 2)
                Unit.tickCooldown(this.primary);

            if (!Unit.isEmpty(this.primary) &&
                    Unit.isOutOfAmmo(this.primary) &&
                    !Unit.isRefilling(this.primary))
            {
                Unit.refill(this.primary);
            }
            else if (this.inputState == 3 &&
                    2 != this.state && 9 != this.state && 5 != this.state &&
                    10 != this.state && 13 != this.state &&
                    17 != this.state && 4 != this.state &&
                    21 != this.state && 22 != this.state)
            {
                if (!Unit.isEmpty(this.primary))
                {
                    if (7 == this.state) this.facing = this.turnOrder[0];
                    if (Unit.canFire(this.primary))
                    {
                        this.resetState();
                        this.state = 2;
                        if (this.primary[0] == 4)
                        {
                            this.setAnimation(40);
                            return;
                        }
                        this.setAnimation(10);
                    }
                    return;
                }
                this.inputState = 0;
                this.selectTarget();
            }

            if (this.state != 0 && this.state != 2 && this.state != 4 && this.state != 9)
            {
                this.targetUnit = null;
            }

            switch (this.state)
            {

            case 1:
                this.actionCounter++;
                if (this.inputState != 2)
                {
                    this.resetState();
                    break;
                }
                if (this.hasStatus(1))
                {
                    this.handleTurn(false);
                }
                else if (this.lastDir == this.facing && (this.flags & 0x800) == 0)
                {
                    Unit.step(1428, this);
                }
                else
                {
                    this.facing = this.lastDir;
                    this.actionCounter = 0;
                    this.setAnimation(5);
                    Unit.step(1428, this);
                    this.clearFlag(2048);
                }
                this.inputState = 0;
                return;

            case 2:
                if (this.inputState == 3 && !Unit.isEmpty(this.primary))
                {
                    this.selectTarget();
                    this.inputState = 0;
                }
                else if (this.isAnimationDone())
                {
                    this.resetState();
                }
                if (this.isAnimationDone())
                {
                    if (this.primary[0] == 4)
                    {
                        this.resetState();
                        break;
                    }
                    return;
                }
                break;

            case 3:
                if (this.inputState == 4)
                {
                    this.resetState();
                    this.attackTarget();
                    this.inputState = 0;
                    break;
                }
                if (this.isAnimationDone())
                {
                    this.resetState();
                }
                break;

            case 4:
            {
                throwBlock:
                {
                    if (!this.carrying && this.secondary[0] != 2)
                    {
                        if (this.frame == 2 && this.frameTick == 0)
                        {
                            // Spawn projectile toward the target
                            int[] scratch = Unit.getMuzzle(this.secondary[0], this);
                            Unit projectile;
                            if (this.targetUnit != null)
                            {
                                int[] targetPos = GameScreen.tempPoint();
                                targetPos[0] = (this.targetUnit.box[0] + this.targetUnit.box[2]) / 2;
                                targetPos[1] = (this.targetUnit.box[1] + this.targetUnit.box[3]) / 2;
                                projectile = Unit.fireProjectile(this.secondary[0], scratch, GameScreen.directionBetween(targetPos, scratch), 3, 0);
                            }
                            else
                            {
                                projectile = Unit.fireProjectile(this.secondary[0], scratch, GameScreen.dirVectors[this.facing], 3, 0);
                            }
                            projectile.velocity[2] = 0;
                            if (this.side == 1 && projectile != null)
                            {
                                projectile.side = 1;
                            }
                            TankUnit.alertNearby(this.pos);
                            Unit.setItemCount(this.secondary, 1);
                            this.targetUnit = null;
                        }
                    }
                    else if ((!this.carrying && this.frame == 2 && this.frameTick == 0) ||
                            (this.carrying && this.frame == 6 && this.frameTick == 0))
                    {
                        Unit found;
                        if (this.carrying)
                        {
                            found = Unit.entities[this.carriedId];
                        }
                        else
                        {
                            if (Unit.isEmpty(this.secondary))
                                break throwBlock;
                            found = this.findTarget(false, true, this.secondary[0]);
                        }

                        int targetType = (this.facing < 4) ? 1 : 0;
                        int directionOffset;
                        if (this.carrying)
                        {
                            targetType = (this.facing < 4) ? 2 : 3;
                            directionOffset = this.facing + 5;
                        }
                        else
                        {
                            directionOffset = 4;
                        }

                        if (found != null)
                        {
                            Unit.throwAt(this.pos, found.pos, 3, 100, targetType, directionOffset, 5, -1);
                        }
                        else
                        {
                            Unit.throwToward(this.pos, GameScreen.dirVectors[this.facing], 45, 7168, 3, targetType, directionOffset, 5, -1);
                        }

                        if (!this.carrying)
                        {
                            Unit.setItemCount(this.secondary, 1);
                        }
                    }
                }

                if (this.isAnimationDone())
                {
                    if (this.carrying)
                    {
                        this.carrying = false;
                        this.clearFlag(16384);
                    }
                    this.resetState();
                }
                break;
            }

            case 6:
                this.actionCounter += 3;
                break;

            case 7:
                if (this.inputState == 2)
                {
                    if (this.facing == this.lastDir)
                        this.inputState = 0;
                }
                else if (this.isAnimationDone())
                {
                    this.setSequence(75);
                }
                if (this.inputState == 0) return;
                break;

            case 8:
                this.openMenu();
                break;

            case 9:
                if (this.isAnimationDone())
                {
                    if (this.targetUnit != null)
                    {
                        this.targetUnit.applyTick(99999);
                    }
                    this.resetState();
                }
                break;

            case 10:
            {
                if (this.inputState == 6 || this.inputState == 0 || this.inputState == 3)
                {
                    this.inputState = 0;
                    Unit.updateAimPath(this.aimPath);
                    boolean spacePressed;
                    if (Unit.isPathComplete(this.aimPath))
                    {
                        int throwType = 0;
                        if (Unit.isSpecialTarget(this.aimTarget))
                            throwType = 2;

                        int[] targetPos;
                        if (this.aimTarget >= 0 && Unit.entities[this.aimTarget] != null)
                            targetPos = Unit.entities[this.aimTarget].pos;
                        else
                            targetPos = this.pos;
                        this.attachedUnit = Unit.spawnUnit(4, targetPos[0], targetPos[1], throwType, this.aimTarget);

                        if (this.commandUnit != null)
                            this.commandUnit.release();
                        this.aimPath = null;
                        spacePressed = true;
                    }
                    else
                    {
                        spacePressed = false;
                    }

                    if (!spacePressed) return;
                }
                this.resetState();
                break;
            }

            case 13:
                if (this.vehicle.canExit() && GameScreen.isKeyPressed(1))
                {
                    this.startTeleport();
                    break;
                }
                this.vehicle.updateInput();
                GameScreen.snapTo(this.pos, this.vehicle.pos);
                this.stopMotion();
                break;

            case 14:
            {
                // Smooth arrive
                if (this.smoothCount > 0)
                {
                    this.pos[0] = ((this.smoothCount - 1) * this.pos[0] + this.targetX) / this.smoothCount;
                    this.pos[1] = ((this.smoothCount - 1) * this.pos[1] + this.targetY) / this.smoothCount;
                    this.smoothCount--;
                }
                break;
            }

            case 16:
                this.respawn();
                break;

            case 17:
            {
                if (!GameScreen.isNear(this.pos, PlayerActor.startPos, PlayerActor.itemCount))
                {
                    this.resetState();
                    if (PlayerActor.lockId != -1)
                        GameScreen.startEvent(PlayerActor.lockId, 0);
                    break;
                }

                int keyCode = 0;
                switch (PlayerActor.aimDir)
                {
                case 0: keyCode = 12; break;
                case 2: keyCode = 32; break;
                case 4: keyCode = 18; break;
                case 6: keyCode = 14; break;
                default: break;
                }
                this.queueCommand(2, keyCode, null);

                switch (PlayerActor.phase)
                {
                case 0: // waiting for the direction key
                {
                    int blockBit = 0;
                    switch (PlayerActor.aimDir)
                    {
                    case 0: blockBit = 1028; break;
                    case 2: blockBit = 8256; break;
                    case 4: blockBit = 2304; break;
                    case 6: blockBit = 4112; break;
                    default: break;
                    }
                    if (GameScreen.isKeyHeld(blockBit))
                    {
                        int[] processing = GameScreen.tempPoint();
                        GameScreen.scale(PlayerActor.stepDx, GameScreen.dirVectors[PlayerActor.aimDir], processing);
                        GameScreen.copy(this.velocity, processing);
                        this.setSequence(PlayerActor.stepX);
                        PlayerActor.stepIndex = 0;
                        PlayerActor.phase = 1;
                    }
                    break;
                }

                case 1: // walking forward
                {
                    if (++PlayerActor.stepIndex >= PlayerActor.stepCount)
                    {
                        PlayerActor.phase = 0;
                        this.setSequence(PlayerActor.restAnim);
                        this.stopMotion();
                    }
                    break;
                }

                default:
                    break;
                }
                break;
            }

            case 21:
            {
                this.actionCounter++;
                this.pos[0] += Unit.offsetX(0, this.facing, 1024);
                this.pos[1] += Unit.offsetY(0, this.facing, 1024);
                if (this.facing == 0 && this.frame == 4)
                    this.altitude -= 40960;
                else if (this.facing == 4 && this.frame == 2)
                    this.altitude += 40960;
                if (this.isAnimationDone())
                {
                    this.clearFlag(2048);
                    this.clearFlag(16384);
                    this.removeFlag(2);
                    this.resetState();
                    this.altitude = 0;
                }
                this.inputState = 0;
                return;
            }

            case 22:
            {
                this.actionCounter++;
                Unit.step(1938, this);
                if (this.isAnimationDone())
                {
                    this.setFlag(2048);
                    this.clearFlag(16384);
                    this.resetState();
                    return;
                }
                this.clearFlag(2048);
                return;
            }

            default:
                break;
            }

            if (this.state != 13 && this.state != 17)
            {
                // Put item 4 into the secondary slot when the secondary is used up
                if (this.state != 2 && this.state != 4)
                {
                    if (Unit.isEmpty(this.secondary) && this.secondary[0] == 4)
                    {
                        int[] swap = this.tertiary;
                        this.tertiary = this.secondary;
                        this.secondary = swap;
                    }
                    if (this.hasItemOfType(4))
                        this.aura = GameScreen.sprites[34];
                    else
                        this.aura = null;
                }

                if (this.isAnimationDone() || this.state == 0)
                {
                    if (this.inputState == 5 && this.primary[0] != 4)
                    {
                        this.facing = this.lastDir;
                        this.state = 6;
                        Unit.step(1938, this);
                    }
                    else if (this.inputState == 2)
                    {
                        if (this.facing == this.lastDir)
                            this.actionCounter++;

                        this.state = 1;

                        if (this.hasStatus(1))
                        {
                            this.handleTurn(true);
                        }
                        else
                        {
                            this.facing = this.lastDir;
                            this.actionCounter = 0;
                            this.setAnimation(5);
                            Unit.step(1428, this);
                            this.clearFlag(2048);
                        }
                        this.inputState = 0;
                    }
                    else if (this.inputState == 4)
                    {
                        this.attackTarget();
                    }
                    else if (this.inputState == 8)
                    {
                        // Pick up nearby drone
                        int droneIdx;
                        if (4 != this.state &&
                                Unit.pickups != null &&
                                (droneIdx = this.findNearbyDrone()) >= 0)
                        {
                            Unit drone = Unit.pickups[droneIdx];
                            this.carriedId = drone.params[5];
                            drone.state = -1;
                            Unit.pickups[droneIdx] = null;
                            this.state = 4;
                            this.cooldown = 10;
                            Unit carriedUnit;
                            if ((carriedUnit = Unit.entities[this.carriedId]) != null)
                            {
                                this.facing =
                                    Unit.directionTo(carriedUnit.pos[0], carriedUnit.pos[1], true, this);
                            }
                            this.setAnimation(146);
                            this.carrying = true;
                            this.setFlag(16384);
                        }
                    }
                    else if (this.isAnimationDone())
                    {
                        this.resetState();
                        if (!Unit.isEmpty(this.primary) && Unit.isOutOfAmmo(this.primary))
                            this.tryHeal();
                    }

                    this.inputState = 0;
                }
            }
            return;
        }

        if (this.state != -1)
        {
            this.resetGame();
            return;
        }

        try
        {
            if (isAnimationDone())
            {
                GameScreen.gameOver();
                return;
            }
        }
        catch (Exception e) { /* ignore */ }

        if (++PlayerActor.deathTimer >= 22)
        {
            PlayerActor.deathTimer = 0;
            GameScreen.gameOver();
        }
    }

    public final void clampToMap()
    {
        GameScreen.updateScrollBounds();
        if (Unit.player.cameraLock == 0)
        {
            if (GameScreen.boundsEnabled[0] > 0 && (this.pos[0] >> 8) <= GameScreen.boundsLimits[0])
                this.pos[0] = GameScreen.boundsLimits[0] << 8;
            if (GameScreen.boundsEnabled[2] > 0 && (this.pos[0] >> 8) >= GameScreen.boundsLimits[2])
                this.pos[0] = GameScreen.boundsLimits[2] << 8;
            if (GameScreen.boundsEnabled[1] > 0 && (this.pos[1] >> 8) <= GameScreen.boundsLimits[1])
                this.pos[1] = GameScreen.boundsLimits[1] << 8;
            if (GameScreen.boundsEnabled[3] > 0 && (this.pos[1] >> 8) >= GameScreen.boundsLimits[3])
                this.pos[1] = GameScreen.boundsLimits[3] << 8;
        }
    }

    final void resetGame()
    {
        this.hp = 0;
        GameScreen.playSound(11);
        if (this.state == 8)
        {
            this.vehicle.detach();
            this.vehicle = null;
        }
        this.resetState();
        this.setSequence(106);
        this.setFlag(64);
        this.state = -1;  // DEAD
        PlayerActor.deathTimer = 0;
    }

    final void resetState()
    {
        this.stopMotion();
        this.aimPath = null;
        this.actionCounter = 0;
        if (this.state == -1)
            return;
        this.state = 0;
        this.setAnimation(0);
        if (this.hasStatus(1))
        {
            this.setAnimation(45);
            this.setFlag(2048);
            return;
        }
        this.clearFlag(2048);
    }

    public final boolean hasItemOfType(int type)
    {
        int[] slot = null;
        if (this.primary != null && this.primary[0] == type)
            slot = this.primary;
        if (this.tertiary != null && this.tertiary[0] == type)
            slot = this.tertiary;
        if (this.secondary != null && this.secondary[0] == type)
            slot = this.secondary;
        if (slot != null && Unit.getItemCount(slot) > 0)
            return true;
        return false;
    }

    public final void addItem(int type, int amount, boolean primaryWeapon)
    {
        if (amount <= 0)
            return;
        if (primaryWeapon)
        {
            if (type == 0)
                type = 8;
            if (type == 8)
            {
                Unit.refillItem(this.primary);
                return;
            }
        }
        else
        {
            if (this.secondary[0] == type)
            {
                Unit.addItemCount(this.secondary, amount);
                return;
            }
            Unit.addItemCount(this.tertiary, amount);
            if (type == 4)
            {
                int[] swap = this.secondary;
                this.secondary = this.tertiary;
                this.tertiary = swap;
                this.aura = GameScreen.sprites[34];
            }
        }
    }

    private void attackTarget()
    {
        if (4 == this.state)
            return;
        if (Unit.isEmpty(this.secondary))
            return;
        if (!this.carrying && this.secondary[0] != 2)
        {
            this.targetUnit = this.findTarget(false, false, this.secondary[0]);
            if (this.targetUnit != null)
                this.facing = Unit.directionTo(this.targetUnit.pos[0], this.targetUnit.pos[1], true, this);
            this.setAnimation(40);
            this.state = 4;
            this.cooldown = 12;
        }
        else
        {
            this.setAnimation(25);
            this.state = 4;
        }
        this.cooldown = this.sprite.getFrameCount(this.animation);
    }

    private void selectTarget()
    {
        this.foundTarget = false;
        if (this.targetUnit == null || this.targetUnit.hp <= 0 || !this.targetUnit.isTargetable())
        {
            if (this.primary[0] == 4)
                this.targetUnit = this.findTarget(false, false, this.secondary[0]);
            else
                this.targetUnit = this.findTarget(true, false, 8);
        }
        if (this.targetUnit != null)
            this.facing = Unit.directionTo(this.targetUnit.pos[0], this.targetUnit.pos[1], true, this);

        if (this.targetUnit != null && this.foundTarget)
        {
            // close target: melee attack
            this.state = 9;
            this.setAnimation(15);
            GameScreen.playSound(9);
        }
        else if (!Unit.tryUseAmmo(this.primary))
        {
            if (!Unit.isEmpty(this.primary) && Unit.isOutOfAmmo(this.primary))
                this.tryHeal();
        }
        else
        {
            if (this.primary[0] == 4)
                this.setAnimation(40);
            else
                this.setAnimation(10);
            int[] muzzle = Unit.getMuzzle(this.primary[0], this);
            Unit projectile;
            if (this.targetUnit != null && (this.primary[0] != 8 || Unit.isVulnerable(this.targetUnit)))
            {
                int[] targetPos = GameScreen.tempPoint();
                targetPos[0] = (this.targetUnit.box[0] + this.targetUnit.box[2]) / 2;
                targetPos[1] = (this.targetUnit.box[1] + this.targetUnit.box[3]) / 2;
                if (this.primary[7] > 30)
                    projectile = Unit.fireProjectile(this.primary[0], muzzle, GameScreen.directionBetween(targetPos, muzzle), 3, this.primary[7]);
                else
                    projectile = Unit.fireProjectile(this.primary[0], muzzle, GameScreen.directionBetween(targetPos, muzzle), 3, 0);
                if (this.targetUnit.type != 103)
                {
                    if (this.primary[0] != 8 || this.targetUnit.getAttackRange() == 7680)
                        projectile.velocity[2] = 0;
                }
                else if (this.primary[0] == 8 && GameScreen.isAligned(this.pos, this.targetUnit.pos, 1))
                {
                    projectile.velocity[2] = 0;
                }
            }
            else
            {
                if (this.primary[7] > 30)
                    projectile = Unit.fireProjectile(this.primary[0], muzzle, GameScreen.dirVectors[this.facing], 3, this.primary[7]);
                else
                    projectile = Unit.fireProjectile(this.primary[0], muzzle, GameScreen.dirVectors[this.facing], 3, 0);
                projectile.velocity[2] = 0;
            }
            if (this.side == 1)
            {
                if (projectile != null)
                    projectile.side = 1;
                projectile.setFlag(16);
            }
            Unit.spawnMuzzleFlash(Unit.getMuzzle(8, this), this);
            TankUnit.alertNearby(this.pos);
        }
        this.stopMotion();
    }

    private void tryHeal()
    {
        if (this.lastAlertTime + Unit.getCooldown(this.primary[0]) > GameScreen.frameCount)
            return;
        this.lastAlertTime = GameScreen.frameCount;
        this.state = 5;
        this.setAnimation(20);
    }

    public final void addFlag(int flag)
    {
        this.flagMask |= flag;
        this.pendingIndex = -2;
    }

    public final void removeFlag(int flag)
    {
        this.flagMask &= ~flag;
        if (this.flagMask == 0)
            this.pendingIndex = -1;
    }

    // Reads the keys: queued action confirmation, direction, attack and pickup input
    private void updateCooldown()
    {
        if (GameScreen.inputLocked)
            return;

        if (this.pendingTimer > 0)
        {
            this.pendingTimer--;
            if (GameScreen.isKeyPressed(PlayerActor.itemBits[this.pendingAction]))
            {
                this.state = 14;
                this.facing = 6;
                this.setSequence(this.pendingArg);
                this.setFlag(16384);
                this.stopMotion();
                this.addFlag(2);
                GameScreen.resetKeys();
                this.pendingTimer = -1;
                this.setFlag(64);
                if (this.targetX >= 0 && this.targetY >= 0)
                    this.smoothCount = 10;
                Unit.spawnEffect(16, this.pendingAction + 10, -1, (this.box[2] + this.box[0]) / 2, this.box[1], 1);
                this.pendingTarget = -1;
            }
            else
            {
                this.effectAnim = this.pendingAction + 10;
            }
        }
        else if (this.pendingTimer == 0)
        {
            if (this.pendingTarget >= 0)
                GameScreen.stopEvent(this.pendingTarget);
            Unit.spawnEffect(16, this.pendingAction + 10, 31, (this.box[2] + this.box[0]) / 2, this.box[1], 2);
            this.pendingTimer--;
        }

        if (this.state == 15)
            return;
        if (this.pendingIndex == -2)
            return;
        if (this.pendingIndex >= 0)
        {
            GameScreen.pressKey(PlayerActor.itemBits[this.pendingIndex]);
            if (GameScreen.isKeyPressed(-1) && this.commandUnit != null)
            {
                this.commandUnit.release();
                this.commandUnit = null;
            }
        }

        byte newDir = -1;
        int[] dirKeys = {1028, 8, 8256, 512, 2304, 128, 4112, 2};
        for (byte dirIndex = 0; dirIndex < dirKeys.length; dirIndex++)
        {
            if (GameScreen.isKeyHeld(dirKeys[dirIndex]))
            {
                newDir = dirIndex;
                if (dirIndex == this.facing)
                    break;
            }
        }
        for (byte dirIndex = 0; dirIndex < dirKeys.length; dirIndex++)
        {
            if (GameScreen.isKeyPressed(dirKeys[dirIndex]))
                newDir = dirIndex;
        }

        // A cardinal direction two steps away turns through the diagonal in between
        if (newDir >= 0 && newDir % 2 == 0)
        {
            int diff;
            if ((diff = newDir - this.facing) == -2)
                newDir = (byte) (this.facing - 1);
            else if (diff == 2)
                newDir = (byte) (this.facing + 1);
            else if (diff == -6)
                newDir = 7;
            else if (diff == 6)
                newDir = 7;
        }

        if (newDir >= 0)
        {
            this.lastDir = newDir;
            this.inputState = 2;
            if (GameScreen.isHintShown())
                GameScreen.hideHint();
            byte dir = this.lastDir;
            int keepsDirection = 0;
            if ((this.flags & 0x800) != 0 && this.facing == dir && dir % 2 == 0)
                keepsDirection = 1;
            if (keepsDirection != 0)
            {
                // holding the same cardinal direction long enough jumps down
                this.turnTicks += GameScreen.frameTime;
                if (this.turnTicks > 500 && (this.state == 1 || this.state == 0) && this.canStepTo(dir))
                {
                    this.fallPos[0] = Unit.offsetX(this.pos[0], dir, 2048);
                    this.fallPos[1] = Unit.offsetY(this.pos[1], dir, 2048);
                    this.facing = dir;
                    this.state = 21;
                    if (this.facing == 0)
                        this.setSequence(135);
                    else if (this.facing == 2)
                        this.setSequence(136);
                    else if (this.facing == 4)
                        this.setSequence(137);
                    else if (this.facing == 6)
                    {
                        this.setSequence(136);
                        this.setFlag(1);
                    }
                    this.setFlag(16384);
                    this.addFlag(2);
                    if (this.facing == 0)
                        this.altitude += 20480;
                    else if (this.facing == 4)
                        this.altitude -= 20480;
                    else
                        this.altitude += 20480;
                }
            }
            else
            {
                this.turnTicks = 0;
            }
        }

        if (this.cooldown > 0)
            this.cooldown--;

        if (!GameScreen.isKeyPressed(16416) &&
                (this.primary == null || this.primary[0] != 8 || !GameScreen.isKeyHeld(16416)))
        {
            if (this.cooldown <= 0 && GameScreen.isKeyPressed(1))
                this.inputState = 4;
            else if (GameScreen.isKeyPressed(262144))
                this.inputState = 8;
        }
        else
        {
            this.inputState = 3;
        }
        GameScreen.endInputFrame();
    }

    private Unit findTarget(boolean meleeOnly, boolean requireTargetable, int itemType)
    {
        int[] rect;
        (rect = PlayerActor.scratchRect)[1] = this.box[1] - 1024;
        rect[0] = this.box[0] - 2048;
        rect[3] = this.box[3] + 2048;
        rect[2] = this.box[2] + 2048;
        Unit best = null;
        int bestPriority = 0;
        int frontX = this.pos[0] + (Unit.frontOffsets[0][this.facing << 1] << 8);
        int frontY = this.pos[1] + (Unit.frontOffsets[0][(this.facing << 1) + 1] << 8);
        int bestScore = 0;
        for (int i = 0; i < Unit.unitCount; i++)
        {
            Unit unit;
            if ((unit = Unit.units[i]) != null && unit.hp > 0 && unit.hp < 700 && (unit.hitFlags & 3) != 0)
            {
                if (meleeOnly)
                {
                    int range = 2;
                    if (unit.type >= 100)
                        range = 4;
                    if (!GameScreen.withinTiles(frontX >> 8, frontY >> 8, unit.pos[0] >> 8, unit.pos[1] >> 8, range))
                        continue;
                }
                int[] aimPos;
                if ((unit.type == 10 || unit.type == 100 || unit.type == 104 || unit.type == 104) && Unit.isVulnerable(unit))
                {
                    if (GameScreen.isInCone(this.pos, unit.pos, GameScreen.dirVectors[this.facing], 8192, 90))
                    {
                        this.foundTarget = true;
                        return unit;
                    }
                    aimPos = unit.pos;
                }
                else
                {
                    aimPos = GameScreen.point((unit.box[0] + unit.box[2]) / 2, (unit.box[1] + unit.box[3]) / 2);
                }
                int priority = 0;
                if (unit.type == 107)
                {
                    if (itemType == 8 || unit.state == 5)
                        continue;
                    priority = 3;
                }
                else if (unit.layer == 1)
                {
                    priority = 1;
                }
                else if (unit.isPriorityTarget())
                {
                    priority = 2;
                }
                else if (Unit.distance(this.pos[0], this.pos[1], unit.pos[0], unit.pos[1]) < 6144)
                {
                    priority = 1;
                }
                if (Unit.canTarget(unit) && priority >= bestPriority)
                {
                    GameScreen.subtract(aimPos, this.pos, PlayerActor.hitbox);
                    int dist;
                    if ((dist = GameScreen.length(PlayerActor.hitbox)) <= 40960)
                    {
                        PlayerActor.hitbox[0] = (int) (((long) PlayerActor.hitbox[0] << 8) / dist);
                        PlayerActor.hitbox[1] = (int) (((long) PlayerActor.hitbox[1] << 8) / dist);
                        int dot;
                        if ((dot = GameScreen.dot(GameScreen.dirVectors[this.facing], PlayerActor.hitbox)) >= 0)
                        {
                            // prefer targets straight ahead and close by
                            int score = dot * 400 + (40960 - dist);
                            if (priority >= bestPriority && (requireTargetable && unit.isTargetable() || !requireTargetable) && score > bestScore)
                            {
                                bestPriority = priority;
                                best = unit;
                                bestScore = score;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    public final void queueCommand(int type, int arg, Unit unit)
    {
        this.cmdTypes[this.queueHead] = type;
        this.cmdArgs[this.queueHead] = arg;
        this.queueHead++;
        if (this.queueHead >= this.queueSize)
            this.queueHead = 0;
        this.commandUnit = unit;
    }

    private void processCommands()
    {
        if (this.pendingIndex > -1)
            this.pendingIndex = -1;
        for (int i = 0; i < this.queueHead; i++)
        {
            if (this.cmdTypes[i] == 1)
            {
                if (this.state != 10)
                {
                    this.effectAnim = 15;
                    if (GameScreen.isKeyPressed(16416))
                    {
                        this.resetState();
                        this.state = 10;
                        this.facing = 0;
                        this.setAnimation(40);
                        this.aimPath = Unit.createAimPath(0, 768, this.box, 65280);
                        this.aimTarget = this.cmdArgs[i];
                        this.inputState = 6;
                    }
                }
            }
            else if (this.cmdTypes[i] == 2)
            {
                this.effectAnim = this.cmdArgs[i];
            }
            else if (this.cmdTypes[i] == 3)
            {
                this.effectAnim = this.cmdArgs[i];
                if (this.pendingIndex >= -1)
                {
                    this.pendingIndex = this.cmdArgs[i] - 10;
                    if (this.pendingIndex < -1)
                        this.pendingIndex = -1;
                }
            }
        }
        this.queueHead = 0;
    }

    public final int[] getHitBox()
    {
        int[] rect = GameScreen.tempRect();
        GameScreen.offsetRect(PlayerActor.rangeOffsets, rect, this.pos);
        return rect;
    }

    public final int[] getActiveHitBox()
    {
        if (this.state == 13)
            return this.vehicle.getHitBox();
        return this.getHitBox();
    }

    protected final boolean expandBounds()
    {
        if (Unit.player.state == 21)
            return false;
        Unit.player.box[1] = Unit.player.pos[1];
        Unit.player.box[0] -= 4096;
        Unit.player.box[2] += 4096;
        return true;
    }

    public final void draw(Graphics graphics, int x, int y)
    {
        if ((this.flags & 0x800000) != 0)
            return;
        if (this.state != 21)
        {
            GameScreen.copy(PlayerActor.shadow.pos, this.pos);
            PlayerActor.shadow.updateAnimation();
            if (!GameScreen.frozen)
                GameScreen.copy(GameScreen.shadowBox, PlayerActor.shadow.box);
            PlayerActor.shadow.refresh();
        }
        if (GameScreen.blinkMode == 2 && (this.blinkPhase == 0 || this.blinkPhase == 2))
            this.blinkPhase = GameScreen.blinkValue;
        if (18 == this.state)
            PlayerActor.dissolveParts[PlayerActor.dissolveIndex].draw(graphics, x, y);
        else if (this.state == 21)
            this.drawSprite(graphics, (this.fallPos[0] >> 8) - x, (this.fallPos[1] >> 8) - y);
        else
            this.drawSprite(graphics, (this.pos[0] >> 8) - x, (this.pos[1] >> 8) - y);
        if (this.aura != null)
        {
            int drawX = (this.pos[0] >> 8) - x;
            int drawY = (this.pos[1] >> 8) - y;
            if (this.state == 21)
            {
                drawX = (this.fallPos[0] >> 8) - x;
                drawY = (this.fallPos[1] >> 8) - y;
            }
            this.sprite.drawFrame(graphics, this.animation, this.frame, drawX, drawY, this.flags, 0, 0, this.aura);
        }
        this.drawEffects(graphics);
    }

    public final void drawOverlay(Graphics graphics, int x, int y)
    {
        if ((this.flags & 0x800000) != 0)
            return;
        Unit.drawPath(this.aimPath, graphics, x, y);
        if (this.effectAnim >= 0)
        {
            int offX = PlayerActor.getOffsetX();
            int offY = PlayerActor.getOffsetY();
            Sprite effects = Unit.getSprite(16);
            int frameIndex = GameScreen.frameCount / 2 % effects.getFrameCount(this.effectAnim);
            if (offX == 0 && offY == 0)
                effects.drawFrame(graphics, this.effectAnim, frameIndex, ((this.box[0] + this.box[2]) / 2 >> 8) - x, (this.box[1] >> 8) - y, 0, 0, 0);
            else
                effects.drawFrame(graphics, this.effectAnim, frameIndex, (this.pos[0] + offX >> 8) - x, (this.pos[1] + offY >> 8) - y, 0, 0, 0);
        }
        this.effectAnim = -1;
    }

    private void moveCursor(int dir)
    {
        int[] cursorPos = GameScreen.tempPoint();
        this.vehicle.computeOffsetPoint(cursorPos, 3264, dir);
        if (!this.canMoveTo(cursorPos))
            return; // can't rotate there
        this.vehicle.rotate(dir);
    }

    private void openMenu()
    {
        if (GameScreen.needsTankHud())
            GameScreen.showTankHud();

        if (GameScreen.isKeyPressed(4112) || GameScreen.isKeyHeld(4112))
        {
            this.moveCursor(-10);
        }
        else if (GameScreen.isKeyPressed(8256) || GameScreen.isKeyHeld(8256))
        {
            this.moveCursor(10);
        }
        else if (GameScreen.isKeyPressed(1028) || GameScreen.isKeyHeld(1028))
        {
            this.moveCursor(-5);
        }
        else if (GameScreen.isKeyPressed(2304) || GameScreen.isKeyHeld(2304))
        {
            this.moveCursor(5);
        }
        else if (GameScreen.isKeyPressed(16416))
        {
            // Leave the vehicle: find a free tile next to it
            GameScreen.resetKeys();
            this.inputState = 0;
            int[] vpos = this.vehicle.getHitBox();
            int[] center = GameScreen.tempPoint();
            center[0] = vpos[0] + ((vpos[2] - vpos[0]) / 2);
            center[1] = vpos[1] + ((vpos[3] - vpos[1]) / 2);
            boolean placed = false;
            int angle = this.vehicle.params[1];
            int[] offset = null;
            for (int step = 0; step < 4; step++)
            {
                offset = GameScreen.tempPoint();
                if (angle > 315 || angle < 45)
                {
                    offset[0] = vpos[0] - PlayerActor.rangeOffsets[2] - 204;
                    offset[1] = center[1];
                }
                else if (angle > 45 && angle < 135)
                {
                    offset[0] = center[0];
                    offset[1] = vpos[1] - PlayerActor.rangeOffsets[3] - 204;
                }
                else if (angle > 135 && angle < 225)
                {
                    offset[0] = vpos[2] - PlayerActor.rangeOffsets[0] + 204;
                    offset[1] = center[1];
                }
                else
                {
                    offset[0] = center[0];
                    offset[1] = vpos[3] - PlayerActor.rangeOffsets[1] + 204;
                }
                if (Unit.isPlaceFree(offset, 0, 0, 1, false, false, this))
                {
                    placed = true;
                    break;
                }
                angle += 90;
                angle %= 360;
            }
            if (placed) GameScreen.copy(this.pos, offset);
            this.vehicle.detach();
            this.vehicle = null;
            this.facing = 0;
            this.resetState();
            GameScreen.hideTankHud();
            return;
        }
        else
        {
            // Turn toward the vehicle's facing
            byte vehDir = this.vehicle.facing;
            int targetAngle = (vehDir * 360 / 16 + 270) % 360;
            int currentAngle;
            if ((currentAngle = this.vehicle.params[1]) > targetAngle)
                this.moveCursor(-1);
            else if (currentAngle < targetAngle)
                this.moveCursor(1);
        }

        int[] cursorPos = GameScreen.tempPoint();
        this.facing = (byte) this.vehicle.computeAimTarget(cursorPos);
        this.moveToward(cursorPos);
        this.setAnimation(30);
    }

    public final void boardVehicle(TankUnit tank)
    {
        this.clearFlag(131072);
        this.clearFlag(131072);
        this.vehicle = tank;
        this.state = 8;
        TankUnit.alertNearby(this.pos);
        this.effectAnim = -1;
    }

    public final boolean isDead()
    {
        if (this.state == 8) return true;

        return false;
    }

    public final boolean isActive()
    {
        if (this.state >= 0) return true;

        return false;
    }

    public final void handleHit(int type, int flags, int[] hitPos)
    {
        this.applyTick(type);
    }

    public final void applyTick(int amount)
    {
        if (GameScreen.isCheatEnabled(2)) return;
        super.applyTick(amount);
    }

    protected final boolean handleAction(int flags)
    {
        if (GameScreen.isCheatEnabled(2)) return false;
        if ((this.flags & 0x4000) != 0) return false;
        if ((this.flags & 0x20000) != 0) return false;
        if (this.state != 3 && this.state != -1 && this.state != 8 &&
                this.state != 13 && this.state != 14 && this.state != 16 &&
                this.state != 17 && this.state != 18)
            return true;
        this.applyTick(flags);
        return false;
    }

    protected final boolean handleMessage(int msg, int[] data)
    {
        this.applyDamage(msg, data);
        if (this.hp == 0)
        {
            this.resetGame();
            this.setAnimation(140);
            return false;
        }

        this.setAnimation(66);
        this.state = 3;
        return true;
    }

    public final void onFinishMove()
    {
        if (this.hp <= 0)
        {
            this.resetGame();
            return;
        }
        this.resetState();
    }

    public final void setTargetPriority(int id)
    {
        if (Unit.pickups[PlayerActor.lastUnitSlot] != null &&
                Unit.pickups[PlayerActor.lastUnitSlot].type == 37)
        {
            Unit.pickups[PlayerActor.lastUnitSlot] = null;
        }
        if (this.state == 13)
        {
            PlayerActor.lastUnitSlot = Unit.spawnMarker(PlayerActor.PUSH_DIRS, 1, this, id, 10);
            return;
        }
        PlayerActor.lastUnitSlot = Unit.spawnMarker(PlayerActor.REVERSE_DIRS, 1, this, id, 10);
    }

    public final boolean isSwimming()
    {
        if (this.state == 14) return true;

        return false;
    }

    public final void linkVehicle(TankUnit tank)
    {
        this.vehicle = tank;
        this.state = 13;
        this.setFlag(8388608);
        this.setFlag(16384);
    }

    private void respawn()
    {
        this.clearFlag(16384);
        this.removeFlag(2);
        this.moveToward(this.respawnPos);
        this.altitude = 0;
        this.resetState();
    }

    private void startTeleport()
    {
        int[] scratch = GameScreen.tempPoint();
        boolean found = false;
        int dir = 0;

        // Check 4 directions for a free spot
        for (int d = 0; d < 4; d++)
        {
            GameScreen.add(PlayerActor.DIR_VECTORS[d], this.pos, scratch);
            if (this.canMoveTo(scratch))
            {
                GameScreen.copy(this.respawnPos, scratch);
                found = true;
                dir = d;
                break;
            }
        }

        if (!found) return;

        GameScreen.resetKeys();

        this.vehicle.leaveTank();
        this.vehicle = null;
        this.clearFlag(8388608);

        if (dir == 0)
        {
            this.setSequence(121);
        }
        else
        {
            if (dir != 1)
            {
                this.respawn();
                return;
            }
            this.setSequence(151);
        }

        this.state = 16;
        this.altitude = 25600;
    }

    protected final boolean canAct()
    {
        if (PlayerActor.paused) return false;
        if ((this.flags & 0x4000) != 0) return false;
        if (this.hp > 0) return true;

        return false;
    }

    protected final boolean isValidTarget(Unit entity)
    {
        if (this.state == 13) return false;
        if (entity.layer == 0) return false;
        return true;
    }

    public final void handleEvent(int deltaX, int[] deltaPos)
    {
        GameScreen.add(this.pos, deltaPos, this.pos);
        if (this.velocity[0] != 0 && this.velocity[1] != 0)
            Unit.resolveCollision(this);
        else
            Unit.pushBack(deltaX, 1024, this);
        this.stopMotion();
        this.updateBounds();
    }

    public final void updateMovement(int[] speed)
    {
        GameScreen.add(this.pos, speed, this.pos);
        if (this.velocity[0] != 0 && this.velocity[1] != 0)
            Unit.resolveCollision(this);
        else
            Unit.slide(1024, 5, this);
        this.stopMotion();
        this.updateBounds();
    }

    public final void onStep()
    {
        super.move();
        this.clampToMap();
        this.updateBounds();
    }

    public final void onHit(int damage)
    {
        if (this.state == 18)
        {
            if (damage != 10)
            {
                PlayerActor.pendingHitType = damage;
                PlayerActor.hitTimer = 10000;
            }
            else
            {
                if (PlayerActor.hitTimer > 0)
                {
                    PlayerActor.hitTimer = 0;
                }
            }
        }
        else
        {
            this.queueAction(damage, -1, 120, -1, -1);
        }
    }

    public final void queueAction(int type, int param1, int param2, int param3, int param4)
    {
        if (type == 10)
        {
            this.resetState();
            this.clearFlag(64);
            this.clearFlag(16384);
            this.removeFlag(2);
        }
        else if (type == 20)
        {
            this.pos[0] = param3 << 8;
            this.pos[1] = param4 << 8;
        }
        else
        {
            this.pendingAction = type;
            this.pendingTimer = 15;
            this.pendingArg = param2;
            this.pendingTarget = param1;
            this.targetX = param3 << 8;
            this.targetY = param4 << 8;
            if (this.pendingTarget >= 0)
                GameScreen.startEvent(this.pendingTarget, 0);
        }
    }

    final void tryPickUp(int slot)
    {
        if (Unit.entities[slot] == null)
            return;

        if (Unit.checkAlignment(this.pos, Unit.entities[slot].pos) == 1)
        {
            PlayerActor.grabTarget = Unit.createPathState();
            Unit.buildPath(PlayerActor.grabPos, this.pos, Unit.entities[slot].pos);
            this.resetState();
            this.state = 11;
        }
    }

    final void spawnClones(int what)
    {
        PlayerActor.dissolveParts = new Unit[2];
        PlayerActor.dissolveParts[0] = Unit.spawnClone(this.layer, this.pos, what);
        PlayerActor.dissolveParts[0].activate();
        PlayerActor.dissolveParts[1] = Unit.spawnClone(this.layer, this.pos, what + 1);
        PlayerActor.dissolveParts[1].activate();
        PlayerActor.dissolveIndex = 0;
        PlayerActor.pendingHitType = -1;
        this.setFlag(16384);
        this.addFlag(2);
        this.state = 18;
    }

    private static int getOffsetX()
    {
        if (PlayerActor.pendingHitType == 4) return -6144;
        if (PlayerActor.pendingHitType == 6) return 6144;

        return 0;
    }

    private static int getOffsetY()
    {
        if (PlayerActor.pendingHitType == 2 || PlayerActor.pendingHitType == 5)
            return -8192;
        if (PlayerActor.pendingHitType == 8)
            return 4096;
        return 0;
    }

    // True if the tile one step ahead is in the room and the landing box is free
    private boolean canStepTo(byte dir)
    {
        if (GameScreen.isInRoom(Unit.offsetX(this.pos[0] >> 8, dir, 16), Unit.offsetY(this.pos[1] >> 8, dir, 16)))
        {
            int halfExtent = this.sprite.getFrameCount(135);
            int boxX = Unit.offsetX(this.pos[0], this.facing, halfExtent << 10);
            int boxY = Unit.offsetY(this.pos[1], this.facing, halfExtent << 10);

            int[] testBox;
            (testBox = GameScreen.tempRect())[0] = PlayerActor.rangeOffsets[0] + boxX;
            testBox[1] = PlayerActor.rangeOffsets[1] + boxY;
            testBox[2] = PlayerActor.rangeOffsets[2] + boxX;
            testBox[3] = PlayerActor.rangeOffsets[3] + boxY;

            for (int i = 0; i < Unit.unitCount; i++)
            {
                if (Unit.units[i] != null &&
                        (Unit.units[i].flags & 0x800000) == 0 &&
                        Unit.units[i].canCollide(this, 1) &&
                        Unit.intersects(testBox, Unit.units[i].getHitBox()))
                {
                    return false;
                }
            }

            if (!Unit.isBlocked(testBox, this.layer))
                return true;
        }
        return false;
    }

    private void handleTurn(boolean directional)
    {
        this.actionCounter++;

        byte curFacing = this.facing;
        if (curFacing < 0) curFacing = 0;

        int diff = GameScreen.abs(curFacing - this.lastDir);
        if (diff > 4) diff = 8 - diff;

        if (diff < 2)
        {
            this.facing = this.lastDir;
            Unit.step(1428, this);

            if (this.lastDir % 2 == 0 && this.canStepTo(this.lastDir))
            {
                this.resetState();
                return;
            }

            if (diff == 0)
            {
                // Look for a tile of type 1 up to two tiles ahead
                byte facingDir = this.lastDir;
                int tx = Unit.offsetX(this.pos[0] >> 8, facingDir, 16);
                int ty = Unit.offsetY(this.pos[1] >> 8, facingDir, 16);
                boolean foundEscapePath = false;
                if (!GameScreen.hasTile(tx, ty, 65535))
                {
                    for (int step2 = 0; step2 < 2; step2++)
                    {
                        tx = Unit.offsetX(tx, facingDir, 16);
                        ty = Unit.offsetY(ty, facingDir, 16);
                        if (GameScreen.hasTile(tx, ty, 1))
                        {
                            foundEscapePath = true;
                            break;
                        }
                        if (GameScreen.hasTile(tx, ty, 65535))
                            break;
                    }
                }
                if (foundEscapePath)
                {
                    this.state = 22;
                    this.facing = this.lastDir;
                    Unit.step(1938, this);
                    this.setFlag(16384);
                    return;
                }
            }

            if (this.lastDir == 0)
                this.setSequence(139);
            else if (this.lastDir == 4)
                this.setSequence(138);
            else
            {
                this.setSequence(134);
                if (this.lastDir == 6 || this.lastDir == 5 || this.lastDir == 7)
                    this.setFlag(1);
            }
            Unit.step(1428, this);
            this.setFlag(2048);
            return;
        }

        if (diff == 2)
        {
            if (directional || this.lastDir != this.facing ||
                    (this.flags & 0x800) == 0)
            {
                if (this.lastDir == 0)
                    this.setSequence(139);
                else if (this.lastDir == 4)
                    this.setSequence(138);
                else
                {
                    this.setSequence(134);
                    if (this.lastDir == 6 || this.lastDir == 5 || this.lastDir == 7)
                        this.setFlag(1);
                }
                this.setFlag(2048);
            }
            this.facing = this.lastDir;
            Unit.step(1428, this);
            this.setFlag(2048);
            return;
        }

        this.facing = this.lastDir;
        this.actionCounter = 0;
        this.setAnimation(5);
        Unit.step(1428, this);
        this.clearFlag(2048);
    }

    private int findNearbyDrone()
    {
        if (Unit.pickups == null) return -1;

        for (int i = 0; i < Unit.pickups.length; i++)
        {
            Unit drone;
            if ((drone = Unit.pickups[i]) != null &&
                    drone.type == 47 &&
                    drone.state == 1 &&
                    drone.params[5] >= 0 &&
                    drone.active &&
                    Unit.distance(drone.pos[0], drone.pos[1], this.pos[0], this.pos[1]) < PlayerActor.TARGET_RANGE)
            {
                return i;
            }
        }
        return -1;
    }

    public final void setTimerSeconds(int sec)
    {
        this.countdownMs = sec * 1000;
        GameScreen.initTimer(":");
    }
}
