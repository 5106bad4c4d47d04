import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends Actor
{

    private int    idleTicks;
    public static boolean  paused = false;
    private static int  scriptRadius;
    private static int[] startPos;
    private static int  aimDir;
    private static int  endTaskId;
    private static int  restAnim;
    private static int  walkFrame;
    private static int  stepSpeed;
    private static int  stepCount;
    private static int  stepIndex;
    private static int  phase;
    public static Actor   shadow;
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
    Actor   targetUnit;
    private int    lastAlertTime;
    private byte[] turnOrder = {7, 1, 5, 3};

    int    cooldown;

    static final int[] SPAWN_OFFSETS = { -88, -133, -58, -133, -58, -102, -58, -70, -88, -70, -117, -70, -117, -102, -117, -133 };

    private static int[] aimVec    = new int[2];
    private static int[] scratchRect = new int[4];
    private int    queueSize = 5;
    private int    queueHead;
    private int[]   cmdTypes  = new int[queueSize];
    private int[]   cmdArgs   = new int[queueSize];
    private Actor   commandUnit;
    private static int[]  rangeOffsets = {-1433, -1024, 1433, 1024};
    public int    effectAnim;
    private int[]   aimPath;
    private int    aimTarget;
    Actor   attachedUnit;
    public static final int[] PUSH_DIRS    = {0, -7680};
    private static int[] REVERSE_DIRS = {0, -5120};

    private static int  lastUnitSlot;
    private static int[]   grabPos    = null;
    private static int[]   grabTarget = null;
    private static int[][]  DIR_VECTORS = { {10240, 0}, {0, 10240}, {-10240, 0}, {0, -10240} };

    private int[]   respawnPos;
    private static Actor[] dissolveParts;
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
    private int    invulnTimer;

    public PlayerActor()
    {
    }

    PlayerActor(int spriteIndex, int x, int y, int[] record)
    {
        super(spriteIndex, x, y, record);
        this.chargeTicks = 0;

        this.chargeMax  = this.aiParams[3] * 1000;
        this.chargeRate = this.aiParams[4];
        this.collisionMask      = 4;
        this.facingCount     = 8;
        this.effectAnim  = -1;
        this.pendingIndex   = -1;
        this.invulnTimer  = -1;

        this.primary   = GameLogic.createUnitState(8);
        this.secondary = GameLogic.createUnitState(2);
        GameLogic.reduceProgress(this.secondary, -1);
        this.tertiary  = GameLogic.createUnitState(4);
        GameLogic.reduceProgress(this.tertiary, -1);
        grabPos = new int[7];
        instance = this;
        this.pendingTimer = -1;
        this.hasAltMode  = true;
        this.respawnPos = FixedMath.newVec2(0, 0);
        this.createShadow();

        this.setFlags(4096);
        for (int i = 0; i < 4; i++) Actor.recentIds[i] = 0;
    }

    public static void clearInstance() { instance = null; }

    public final void applyState(int[] state)
    {
        int restFrame = state[0];
        int walkFrame = state[1];
        int direction = state[2];
        int radius = state[3] << 8;  // fixed point (<< 8)
        int speed = state[4] << 8;
        int steps = state[5];
        int endTaskId = state[6];

        // Save parameters to static state (used during the scripted move)
        PlayerActor.startPos = FixedMath.copyOf2(this.position);
        PlayerActor.scriptRadius = radius;
        PlayerActor.aimDir       = direction;
        PlayerActor.endTaskId    = endTaskId;
        PlayerActor.stepSpeed    = speed;
        PlayerActor.stepCount    = steps;
        PlayerActor.stepIndex    = 0;

        // Switch to scripted move mode
        this.aiState      = 17;
        PlayerActor.walkFrame  = walkFrame;
        PlayerActor.restAnim  = restFrame;
        PlayerActor.phase  = 0;
        this.setFrameNow(PlayerActor.restAnim);
        this.stopMoving();
    }

    final void updateSpritePos()
    {
        this.sprite.computeAFrameBounds(this.bounds, this.frameNo, this.animIndex, this.flags | 0x20, 0, 0);
        this.bounds[0] += this.position[0];
        this.bounds[1] += this.position[1];
        this.bounds[2] += this.position[0];
        this.bounds[3] += this.position[1];
        if (this.aura != null)
        {
            this.sprite.computeAFrameBoundsWith(scratchRect, this.frameNo, this.animIndex, this.flags | 0x20, 0, 0, this.aura);
            scratchRect[0] += this.position[0];
            scratchRect[1] += this.position[1];
            scratchRect[2] += this.position[0];
            scratchRect[3] += this.position[1];
            if (scratchRect[0] < this.bounds[0]) this.bounds[0] = scratchRect[0];
            if (scratchRect[2] > this.bounds[2]) this.bounds[2] = scratchRect[2];
            if (scratchRect[1] < this.bounds[1]) this.bounds[1] = scratchRect[1];
            if (scratchRect[3] > this.bounds[3]) this.bounds[3] = scratchRect[3];
        }
    }

    public final void createShadow()
    {
        PlayerActor.shadow = new Actor(16, 25, this.position, (byte) -1);
    }

    protected final int getHeight()
    {
        if ((this.flags & 0x800) != 0) return 2560;

        return 7680;
    }

    public final void updateAI()
    {
        if (this.aiState == 8)
            GameState.shownVehicleIcons = -1;

        // --- Invulnerability counter ---
        if (this.invulnTimer >= 0)
        {
            this.invulnTimer--;
        }
        else
        {
            this.collisionMask = (byte) GameState.setFlag(this.collisionMask, 4);
        }

        // --- Flicker while invulnerable ---
        if (this.invulnTimer > 0 && this.invulnTimer % 4 == 0)
            this.spriteVariant = 1;
        else
            this.spriteVariant = 0;

        // --- Countdown timer display ---
        {
            if (this.countdownMs > 0)
            {
                this.countdownMs -= GameState.lastFrameDelta;
                if (this.countdownMs <= 0)
                {
                    GameScreens.showGameOver();
                    this.countdownMs = 0;
                }
                int remainingMs = this.countdownMs;
                int hundredths = (remainingMs / 10) % 100;
                int msHi = hundredths / 10;
                int msLo = hundredths % 10;
                int wholeSeconds = remainingMs / 1000;
                int seconds = wholeSeconds % 60;
                int secHi = seconds / 10;
                int secLo = seconds % 10;
                int minutes = wholeSeconds / 60;
                FixedMath.updateHint((new StringBuffer())
                            .append("\u0001\u0004")
                            .append(minutes)
                            .append(":")
                            .append(secHi).append(secLo)
                            .append(":")
                            .append(msHi).append(msLo)
                            .toString());
            }
        }

        this.updateFlags();

        if (this.updateFalling())
        {
            this.inputState = 0;
            return;
        }

        if (this.aiState == 13 || this.aiState == 17)
            this.inputState = 0;

        // === State 11: follow the path set up in tryPickUp ===
        if (this.aiState == 11)
        {
            int[] closest = FixedMath.newVec2(0, 0);
            if (GameLogic.stepAlongSegment(grabTarget, 1428, grabPos, closest) == 1)
            {
                this.resetState();
                this.aiState = 0;
                return;
            }
            this.animPhase = (byte) FixedMath.vecToDir8(FixedMath.minus2(closest, this.position), GameState.scratchVec2);
            this.setFrameDefault(5);
            this.setPosition(closest);
            closest[0] = PlayerActor.grabPos[5];
            closest[1] = PlayerActor.grabPos[6];
            if (FixedMath.isWithin(closest, this.position, 2048))
            {
                this.resetState();
                this.animPhase = (byte) FixedMath.vecToDir8(FixedMath.minus2(closest, this.position), GameState.scratchVec2);
                this.setPosition(closest);
                this.aiState = 0;
            }
            return;
        }

        // === State 18: split into two clone entities ===
        if (this.aiState == 18)
        {
            if (!PlayerActor.dissolveParts[PlayerActor.dissolveIndex].needsUpdate)
            {
                this.resetState();
                PlayerActor.dissolveParts = null;
                this.clearFlags(16384);
                this.removeFlag(2);
                return;
            }

            PlayerActor.dissolveParts[0].updateSpritePos();
            PlayerActor.dissolveParts[1].updateSpritePos();
            FixedMath.copy2(this.position, PlayerActor.dissolveParts[PlayerActor.dissolveIndex].position);
            if (PlayerActor.pendingHitType >= 0)
            {
                int offX = PlayerActor.getOffsetX();
                int offY = PlayerActor.getOffsetY();
                if (--PlayerActor.hitTimer <= 0)
                {
                    this.clearFlags(16384);
                    PlayerActor.dissolveIndex = 1;
                    GameLogic.createEffect(16, PlayerActor.pendingHitType + 10, 31, this.position[0] + offX, this.position[1] + offY, 2);
                    PlayerActor.pendingHitType = -1;
                }
                else if (GameState.isKeyHeld(PlayerActor.itemBits[PlayerActor.pendingHitType]))
                {
                    GameLogic.createTimedUnit(16, PlayerActor.pendingHitType + 10, this.position[0] + offX, this.position[1] + offY, 10, 1);
                    PlayerActor.pendingHitType = -1;
                }
                else
                {
                    this.effectAnim = PlayerActor.pendingHitType + 10;
                }
            }

            if (this.wasHit)
            {
                this.timer = 0;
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
        else if (!GameState.paused && this.idleTicks > 0)
        {
            this.idleTicks--;
            if (this.idleTicks == 0)
            {
                this.idleTicks = 1;
                int[] spot = new int[2];
                for (byte direction = 0; direction < 8; direction++)
                {
                    spot[0] = SpriteLogic.stepX(this.position[0], direction, 12288);
                    spot[1] = SpriteLogic.stepY(this.position[1], direction, 12288);
                    if (GameScreens.hasLineOfSight(spot, this.position, 8))
                    {
                        PlayerActor.scratchRect[0] = spot[0] - 1024;
                        PlayerActor.scratchRect[1] = spot[1] - 1024;
                        PlayerActor.scratchRect[2] = spot[0] + 1024;
                        PlayerActor.scratchRect[3] = spot[1] + 1024;
                        int blocked = 0;
                        for (int i = 0; i < Actor.actorCount; i++)
                        {
                            Actor enemy;
                            if ((enemy = Actor.actorsByIndex[i]) != null &&
                                    enemy.checkCondition(this, 1) &&
                                    GameLogic.rectsOverlap(PlayerActor.scratchRect, enemy.bounds))
                            {
                                blocked = 1;
                                break;
                            }
                        }
                        if (blocked == 0)
                        {
                            this.idleTicks = 0;
                            GameLogic.spawnAt(0, spot[0], spot[1]);
                            break;
                        }
                    }
                }
            }
        }

        if (this.timer > 0 && (Actor.player.aiState != 13 || this.vehicle == null || this.vehicle.timer >= 0))
        {
            // Health refill over time
            if (this.timer <= 0)
            {
                GameScreens.showGameOver();
            }
            else if (GameState.state != 3 && this.aiState == 0)
            {
                this.chargeTicks += GameState.lastFrameDelta;
                if (this.chargeTicks >= this.chargeMax + 1000)
                {
                    this.chargeTicks = this.chargeMax;
                    this.timer += this.chargeRate;
                    if (this.timer > this.savedState) this.timer = this.savedState;
                }
            }
            else
            {
                this.chargeTicks = 0;
            }

            if (1 == GameState.cameraMode && this.findNearbyDrone() >= 0)
                this.effectAnim = 46;

            // Cheat 4: refill items
            if (FixedMath.hasFlag(4))
            {
                if (ActorLogic.isReady(this.primary))
                    this.primary = GameLogic.createUnitState(this.primary[0]);
                if (this.secondary != null)
                {
                    if (ActorLogic.isReady(this.secondary))
                        GameLogic.loadUnitStats(this.secondary);
                }
                else if (this.secondary == null)
                {
                    this.secondary = GameLogic.createUnitState(2);
                }
            }

            if (this.wasHit)
            {
                this.stopMoving();
                this.wasHit = false;
                if (FixedMath.hasFlag(2))
                    this.timer = this.savedState;
                if (this.aiState != 3)
                {
                    this.invulnTimer = 13;
                    this.collisionMask = (byte) GameState.clearFlag(this.collisionMask, 4);
                    if (this.aiState != 8 && this.aiState != 4)
                    {
                        this.aiState = 3;
                        this.setFrameDefault(20);
                    }
                    return;
                }
            }

            if ((this.flags & 0x20000000) != 0)
            {
                if (this.aiState == 8)
                    this.operateGun();
                return;
            }

            this.readInput();
            this.processCommands();

            if (this.aiState != 2)
                GameLogic.updateCooldowns(this.primary);

            if (!ActorLogic.isReady(this.primary) &&
                    ActorLogic.isLanded(this.primary) &&
                    !ActorLogic.isIdle(this.primary))
            {
                GameLogic.resetUnitState(this.primary);
            }
            else if (this.inputState == 3 &&
                    2 != this.aiState && 9 != this.aiState && 5 != this.aiState &&
                    10 != this.aiState && 13 != this.aiState &&
                    17 != this.aiState && 4 != this.aiState &&
                    21 != this.aiState && 22 != this.aiState)
            {
                if (!ActorLogic.isReady(this.primary))
                {
                    if (7 == this.aiState) this.animPhase = this.turnOrder[0];
                    if (GameLogic.canAttack(this.primary))
                    {
                        this.resetState();
                        this.aiState = 2;
                        if (this.primary[0] == 4)
                        {
                            this.setFrameDefault(40);
                            return;
                        }
                        this.setFrameDefault(10);
                    }
                    return;
                }
                this.inputState = 0;
                this.selectTarget();
            }

            if (this.aiState != 0 && this.aiState != 2 && this.aiState != 4 && this.aiState != 9)
            {
                this.targetUnit = null;
            }

            switch (this.aiState)
            {

            case 1:
                this.actionCounter++;
                if (this.inputState != 2)
                {
                    this.resetState();
                    break;
                }
                if (this.collidesWith(1))
                {
                    this.handleTurn(false);
                }
                else if (this.lastDir == this.animPhase && (this.flags & 0x800) == 0)
                {
                    SpriteLogic.setVelocityFromSpeed(1428, this);
                }
                else
                {
                    this.animPhase = this.lastDir;
                    this.actionCounter = 0;
                    this.setFrameDefault(5);
                    SpriteLogic.setVelocityFromSpeed(1428, this);
                    this.clearFlags(2048);
                }
                this.inputState = 0;
                return;

            case 2:
                if (this.inputState == 3 && !ActorLogic.isReady(this.primary))
                {
                    this.selectTarget();
                    this.inputState = 0;
                }
                else if (this.isAnimFinished())
                {
                    this.resetState();
                }
                if (this.isAnimFinished())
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
                if (this.isAnimFinished())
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
                        if (this.animIndex == 2 && this.animTick == 0)
                        {
                            // Spawn projectile toward the target
                            int[] launchPos = SpriteLogic.computeAnchorPos(this.secondary[0], this);
                            Actor projectile;
                            if (this.targetUnit != null)
                            {
                                int[] targetPos = FixedMath.newVec2(0, 0);
                                targetPos[0] = (this.targetUnit.bounds[0] + this.targetUnit.bounds[2]) / 2;
                                targetPos[1] = (this.targetUnit.bounds[1] + this.targetUnit.bounds[3]) / 2;
                                projectile = ActorLogic.spawnActor(this.secondary[0], launchPos, FixedMath.minus2(targetPos, launchPos), 3, 0);
                            }
                            else
                            {
                                projectile = ActorLogic.spawnActor(this.secondary[0], launchPos, GameState.DIRECTIONS[this.animPhase], 3, 0);
                            }
                            projectile.velocity[2] = 0;
                            if (this.tag == 1 && projectile != null)
                            {
                                projectile.tag = 1;
                            }
                            TankUnit.alertNearby(this.position);
                            GameLogic.reduceProgress(this.secondary, 1);
                            this.targetUnit = null;
                        }
                    }
                    else if ((!this.carrying && this.animIndex == 2 && this.animTick == 0) ||
                            (this.carrying && this.animIndex == 6 && this.animTick == 0))
                    {
                        Actor found;
                        if (this.carrying)
                        {
                            found = Actor.actors[this.carriedId];
                        }
                        else
                        {
                            if (ActorLogic.isReady(this.secondary))
                                break throwBlock;
                            found = this.findTarget(false, true, this.secondary[0]);
                        }

                        int targetType = (this.animPhase < 4) ? 1 : 0;
                        int directionOffset;
                        if (this.carrying)
                        {
                            targetType = (this.animPhase < 4) ? 2 : 3;
                            directionOffset = this.animPhase + 5;
                        }
                        else
                        {
                            directionOffset = 4;
                        }

                        if (found != null)
                        {
                            GameLogic.lobProjectileAt(this.position, found.position, 3, 100, targetType, directionOffset, 5, -1);
                        }
                        else
                        {
                            ActorLogic.launchProjectile(this.position, GameState.DIRECTIONS[this.animPhase], 45, 7168, 3, targetType, directionOffset, 5, -1);
                        }

                        if (!this.carrying)
                        {
                            GameLogic.reduceProgress(this.secondary, 1);
                        }
                    }
                }

                if (this.isAnimFinished())
                {
                    if (this.carrying)
                    {
                        this.carrying = false;
                        this.clearFlags(16384);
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
                    if (this.animPhase == this.lastDir)
                        this.inputState = 0;
                }
                else if (this.isAnimFinished())
                {
                    this.setFrameNow(75);
                }
                if (this.inputState == 0) return;
                break;

            case 8:
                this.operateGun();
                break;

            case 9:
                if (this.isAnimFinished())
                {
                    if (this.targetUnit != null)
                    {
                        this.targetUnit.takeDamage(99999);
                    }
                    this.resetState();
                }
                break;

            case 10:
            {
                if (this.inputState == 6 || this.inputState == 0 || this.inputState == 3)
                {
                    this.inputState = 0;
                    GameLogic.advanceProgress(this.aimPath);
                    boolean finished;
                    if (GameLogic.isComplete(this.aimPath))
                    {
                        int throwType = 0;
                        if (GameLogic.isUnitFlagged(this.aimTarget))
                            throwType = 2;

                        int[] targetPos;
                        if (this.aimTarget >= 0 && Actor.actors[this.aimTarget] != null)
                            targetPos = Actor.actors[this.aimTarget].position;
                        else
                            targetPos = this.position;
                        this.attachedUnit = SpriteLogic.createUnit(4, targetPos, throwType);

                        if (this.commandUnit != null)
                            this.commandUnit.deactivate();
                        this.aimPath = null;
                        finished = true;
                    }
                    else
                    {
                        finished = false;
                    }

                    if (!finished) return;
                }
                this.resetState();
                break;
            }

            case 13:
                if (this.vehicle.isBoosting() && GameState.isKeyHeld(1))
                {
                    this.startTeleport();
                    break;
                }
                this.vehicle.handleInput();
                FixedMath.copy2(this.position, this.vehicle.position);
                this.stopMoving();
                break;

            case 14:
            {
                // Smooth arrive
                if (this.smoothCount > 0)
                {
                    this.position[0] = ((this.smoothCount - 1) * this.position[0] + this.targetX) / this.smoothCount;
                    this.position[1] = ((this.smoothCount - 1) * this.position[1] + this.targetY) / this.smoothCount;
                    this.smoothCount--;
                }
                break;
            }

            case 16:
                this.respawn();
                break;

            case 17:
            {
                if (!FixedMath.isWithin(this.position, PlayerActor.startPos, PlayerActor.scriptRadius))
                {
                    this.resetState();
                    if (PlayerActor.endTaskId != -1)
                        TaskScheduler.startTask(PlayerActor.endTaskId, 0);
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
                this.onSignal(2, keyCode, null);

                switch (PlayerActor.phase)
                {
                case 0: // waiting for the direction key
                {
                    int dirKey = 0;
                    switch (PlayerActor.aimDir)
                    {
                    case 0: dirKey = 1028; break;
                    case 2: dirKey = 8256; break;
                    case 4: dirKey = 2304; break;
                    case 6: dirKey = 4112; break;
                    default: break;
                    }
                    if (GameState.isKeyPressedOnce(dirKey))
                    {
                        int[] stepVelocity = FixedMath.newVec2(0, 0);
                        FixedMath.scale2(PlayerActor.stepSpeed, GameState.DIRECTIONS[PlayerActor.aimDir], stepVelocity);
                        FixedMath.copy2(this.velocity, stepVelocity);
                        this.setFrameNow(PlayerActor.walkFrame);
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
                        this.setFrameNow(PlayerActor.restAnim);
                        this.stopMoving();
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
                this.position[0] += SpriteLogic.stepX(0, this.animPhase, 1024);
                this.position[1] += SpriteLogic.stepY(0, this.animPhase, 1024);
                if (this.animPhase == 0 && this.animIndex == 4)
                    this.zOffset -= 40960;
                else if (this.animPhase == 4 && this.animIndex == 2)
                    this.zOffset += 40960;
                if (this.isAnimFinished())
                {
                    this.clearFlags(2048);
                    this.clearFlags(16384);
                    this.removeFlag(2);
                    this.resetState();
                    this.zOffset = 0;
                }
                this.inputState = 0;
                return;
            }

            case 22:
            {
                this.actionCounter++;
                SpriteLogic.setVelocityFromSpeed(1938, this);
                if (this.isAnimFinished())
                {
                    this.setFlags(2048);
                    this.clearFlags(16384);
                    this.resetState();
                    return;
                }
                this.clearFlags(2048);
                return;
            }

            default:
                break;
            }

            if (this.aiState != 13 && this.aiState != 17)
            {
                // Put item 4 into the secondary slot when the secondary is used up
                if (this.aiState != 2 && this.aiState != 4)
                {
                    if (ActorLogic.isReady(this.secondary) && this.secondary[0] == 4)
                    {
                        int[] swap = this.tertiary;
                        this.tertiary = this.secondary;
                        this.secondary = swap;
                    }
                    if (this.hasItemOfType(4))
                        this.aura = GameState.sprites[34];
                    else
                        this.aura = null;
                }

                if (this.isAnimFinished() || this.aiState == 0)
                {
                    if (this.inputState == 5 && this.primary[0] != 4)
                    {
                        this.animPhase = this.lastDir;
                        this.aiState = 6;
                        SpriteLogic.setVelocityFromSpeed(1938, this);
                    }
                    else if (this.inputState == 2)
                    {
                        if (this.animPhase == this.lastDir)
                            this.actionCounter++;

                        this.aiState = 1;

                        if (this.collidesWith(1))
                        {
                            this.handleTurn(true);
                        }
                        else
                        {
                            this.animPhase = this.lastDir;
                            this.actionCounter = 0;
                            this.setFrameDefault(5);
                            SpriteLogic.setVelocityFromSpeed(1428, this);
                            this.clearFlags(2048);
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
                        if (4 != this.aiState &&
                                Actor.spawnQueue != null &&
                                (droneIdx = this.findNearbyDrone()) >= 0)
                        {
                            Actor drone = Actor.spawnQueue[droneIdx];
                            this.carriedId = drone.stats[5];
                            drone.aiState = -1;
                            Actor.spawnQueue[droneIdx] = null;
                            this.aiState = 4;
                            this.cooldown = 10;
                            Actor carriedUnit;
                            if ((carriedUnit = Actor.actors[this.carriedId]) != null)
                            {
                                this.animPhase =
                                    SpriteLogic.directionTo(carriedUnit.position[0], carriedUnit.position[1], true, this);
                            }
                            this.setFrameDefault(146);
                            this.carrying = true;
                            this.setFlags(16384);
                        }
                    }
                    else if (this.isAnimFinished())
                    {
                        this.resetState();
                        if (!ActorLogic.isReady(this.primary) && ActorLogic.isLanded(this.primary))
                            this.tryHeal();
                    }

                    this.inputState = 0;
                }
            }
            return;
        }

        if (this.aiState != -1)
        {
            this.resetGame();
            return;
        }

        try
        {
            if (isAnimFinished())
            {
                GameScreens.showGameOver();
                return;
            }
        }
        catch (Exception e) { /* ignore */ }

        if (++PlayerActor.deathTimer >= 22)
        {
            PlayerActor.deathTimer = 0;
            GameScreens.showGameOver();
        }
    }

    public final void clampToMap()
    {
        FixedMath.clampCamera();
        if (Actor.player.pad == 0)
        {
            if (GameState.hudValues[0] > 0 && (this.position[0] >> 8) <= GameState.mapBounds[0])
                this.position[0] = GameState.mapBounds[0] << 8;
            if (GameState.hudValues[2] > 0 && (this.position[0] >> 8) >= GameState.mapBounds[2])
                this.position[0] = GameState.mapBounds[2] << 8;
            if (GameState.hudValues[1] > 0 && (this.position[1] >> 8) <= GameState.mapBounds[1])
                this.position[1] = GameState.mapBounds[1] << 8;
            if (GameState.hudValues[3] > 0 && (this.position[1] >> 8) >= GameState.mapBounds[3])
                this.position[1] = GameState.mapBounds[3] << 8;
        }
    }

    final void resetGame()
    {
        this.timer = 0;
        GameState.playNow(11);
        if (this.aiState == 8)
        {
            this.vehicle.detach();
            this.vehicle = null;
        }
        this.resetState();
        this.setFrameNow(106);
        this.setFlags(64);
        this.aiState = -1;  // DEAD
        PlayerActor.deathTimer = 0;
    }

    final void resetState()
    {
        this.stopMoving();
        this.aimPath = null;
        this.actionCounter = 0;
        if (this.aiState == -1)
            return;
        this.aiState = 0;
        this.setFrameDefault(0);
        if (this.collidesWith(1))
        {
            this.setFrameDefault(45);
            this.setFlags(2048);
            return;
        }
        this.clearFlags(2048);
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
        if (slot != null && ActorLogic.getY(slot) > 0)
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
                GameLogic.loadUnitStats(this.primary);
                return;
            }
        }
        else
        {
            if (this.secondary[0] == type)
            {
                GameLogic.addProgress(this.secondary, amount);
                return;
            }
            GameLogic.addProgress(this.tertiary, amount);
            if (type == 4)
            {
                int[] swap = this.secondary;
                this.secondary = this.tertiary;
                this.tertiary = swap;
                this.aura = GameState.sprites[34];
            }
        }
    }

    private void attackTarget()
    {
        if (4 == this.aiState)
            return;
        if (ActorLogic.isReady(this.secondary))
            return;
        if (!this.carrying && this.secondary[0] != 2)
        {
            this.targetUnit = this.findTarget(false, false, this.secondary[0]);
            if (this.targetUnit != null)
                this.animPhase = SpriteLogic.directionTo(this.targetUnit.position[0], this.targetUnit.position[1], true, this);
            this.setFrameDefault(40);
            this.aiState = 4;
            this.cooldown = 12;
        }
        else
        {
            this.setFrameDefault(25);
            this.aiState = 4;
        }
        this.cooldown = this.sprite.getAFrameCount(this.frameNo);
    }

    private void selectTarget()
    {
        this.foundTarget = false;
        if (this.targetUnit == null || this.targetUnit.timer <= 0 || !this.targetUnit.overlapsActiveRect())
        {
            if (this.primary[0] == 4)
                this.targetUnit = this.findTarget(false, false, this.secondary[0]);
            else
                this.targetUnit = this.findTarget(true, false, 8);
        }
        if (this.targetUnit != null)
            this.animPhase = SpriteLogic.directionTo(this.targetUnit.position[0], this.targetUnit.position[1], true, this);

        if (this.targetUnit != null && this.foundTarget)
        {
            // close target: melee attack
            this.aiState = 9;
            this.setFrameDefault(15);
            GameState.playNow(9);
        }
        else if (!GameLogic.tryAttack(this.primary))
        {
            if (!ActorLogic.isReady(this.primary) && ActorLogic.isLanded(this.primary))
                this.tryHeal();
        }
        else
        {
            if (this.primary[0] == 4)
                this.setFrameDefault(40);
            else
                this.setFrameDefault(10);
            int[] muzzle = SpriteLogic.computeAnchorPos(this.primary[0], this);
            Actor projectile;
            if (this.targetUnit != null && (this.primary[0] != 8 || this.targetUnit.canInteract()))
            {
                int[] targetPos = FixedMath.newVec2(0, 0);
                targetPos[0] = (this.targetUnit.bounds[0] + this.targetUnit.bounds[2]) / 2;
                targetPos[1] = (this.targetUnit.bounds[1] + this.targetUnit.bounds[3]) / 2;
                if (this.primary[7] > 30)
                    projectile = ActorLogic.spawnActor(this.primary[0], muzzle, FixedMath.minus2(targetPos, muzzle), 3, this.primary[7]);
                else
                    projectile = ActorLogic.spawnActor(this.primary[0], muzzle, FixedMath.minus2(targetPos, muzzle), 3, 0);
                if (this.targetUnit.aiType != 103)
                {
                    if (this.primary[0] != 8 || this.targetUnit.getHeight() == 7680)
                        projectile.velocity[2] = 0;
                }
                else if (this.primary[0] == 8 && GameLogic.isPathClear(this.position, this.targetUnit.position, 1))
                {
                    projectile.velocity[2] = 0;
                }
            }
            else
            {
                if (this.primary[7] > 30)
                    projectile = ActorLogic.spawnActor(this.primary[0], muzzle, GameState.DIRECTIONS[this.animPhase], 3, this.primary[7]);
                else
                    projectile = ActorLogic.spawnActor(this.primary[0], muzzle, GameState.DIRECTIONS[this.animPhase], 3, 0);
                projectile.velocity[2] = 0;
            }
            if (this.tag == 1)
            {
                if (projectile != null)
                    projectile.tag = 1;
                projectile.setFlags(16);
            }
            SpriteLogic.spawnProjectile(SpriteLogic.computeAnchorPos(8, this), this);
            TankUnit.alertNearby(this.position);
        }
        this.stopMoving();
    }

    private void tryHeal()
    {
        if (this.lastAlertTime + GameLogic.getUnitStat(this.primary, 0) > GameState.frameCounter)
            return;
        this.lastAlertTime = GameState.frameCounter;
        this.aiState = 5;
        this.setFrameDefault(20);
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
    private void readInput()
    {
        if (GameState.inputBlocked)
            return;

        if (this.pendingTimer > 0)
        {
            this.pendingTimer--;
            if (GameState.isKeyHeld(PlayerActor.itemBits[this.pendingAction]))
            {
                this.aiState = 14;
                this.animPhase = 6;
                this.setFrameNow(this.pendingArg);
                this.setFlags(16384);
                this.stopMoving();
                this.addFlag(2);
                GameState.clearKeys();
                this.pendingTimer = -1;
                this.setFlags(64);
                if (this.targetX >= 0 && this.targetY >= 0)
                    this.smoothCount = 10;
                GameLogic.createEffect(16, this.pendingAction + 10, -1, (this.bounds[2] + this.bounds[0]) / 2, this.bounds[1], 1);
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
                TaskScheduler.stopMatchingTasks(this.pendingTarget, -1);
            GameLogic.createEffect(16, this.pendingAction + 10, 31, (this.bounds[2] + this.bounds[0]) / 2, this.bounds[1], 2);
            this.pendingTimer--;
        }

        if (this.aiState == 15)
            return;
        if (this.pendingIndex == -2)
            return;
        if (this.pendingIndex >= 0)
        {
            GameState.setKeyMask(PlayerActor.itemBits[this.pendingIndex]);
            if (GameState.isKeyHeld(-1) && this.commandUnit != null)
            {
                this.commandUnit.deactivate();
                this.commandUnit = null;
            }
        }

        byte newDir = -1;
        int[] dirKeys = {1028, 8, 8256, 512, 2304, 128, 4112, 2};
        for (byte dirIndex = 0; dirIndex < dirKeys.length; dirIndex++)
        {
            if (GameState.isKeyPressedOnce(dirKeys[dirIndex]))
            {
                newDir = dirIndex;
                if (dirIndex == this.animPhase)
                    break;
            }
        }
        for (byte dirIndex = 0; dirIndex < dirKeys.length; dirIndex++)
        {
            if (GameState.isKeyHeld(dirKeys[dirIndex]))
                newDir = dirIndex;
        }

        // A cardinal direction two steps away turns through the diagonal in between
        if (newDir >= 0 && newDir % 2 == 0)
        {
            int diff;
            if ((diff = newDir - this.animPhase) == -2)
                newDir = (byte) (this.animPhase - 1);
            else if (diff == 2)
                newDir = (byte) (this.animPhase + 1);
            else if (diff == -6)
                newDir = 7;
            else if (diff == 6)
                newDir = 7;
        }

        if (newDir >= 0)
        {
            this.lastDir = newDir;
            this.inputState = 2;
            if (GameState.hintText != null)
                GameState.hintText = null;
            byte dir = this.lastDir;
            int keepsDirection = 0;
            if ((this.flags & 0x800) != 0 && this.animPhase == dir && dir % 2 == 0)
                keepsDirection = 1;
            if (keepsDirection != 0)
            {
                // holding the same cardinal direction long enough jumps down
                this.turnTicks += GameState.lastFrameDelta;
                if (this.turnTicks > 500 && (this.aiState == 1 || this.aiState == 0) && this.canStepTo(dir))
                {
                    this.fallPos[0] = SpriteLogic.stepX(this.position[0], dir, 2048);
                    this.fallPos[1] = SpriteLogic.stepY(this.position[1], dir, 2048);
                    this.animPhase = dir;
                    this.aiState = 21;
                    if (this.animPhase == 0)
                        this.setFrameNow(135);
                    else if (this.animPhase == 2)
                        this.setFrameNow(136);
                    else if (this.animPhase == 4)
                        this.setFrameNow(137);
                    else if (this.animPhase == 6)
                    {
                        this.setFrameNow(136);
                        this.setFlags(1);
                    }
                    this.setFlags(16384);
                    this.addFlag(2);
                    if (this.animPhase == 0)
                        this.zOffset += 20480;
                    else if (this.animPhase == 4)
                        this.zOffset -= 20480;
                    else
                        this.zOffset += 20480;
                }
            }
            else
            {
                this.turnTicks = 0;
            }
        }

        if (this.cooldown > 0)
            this.cooldown--;

        if (!GameState.isKeyHeld(16416) &&
                (this.primary == null || this.primary[0] != 8 || !GameState.isKeyPressedOnce(16416)))
        {
            if (this.cooldown <= 0 && GameState.isKeyHeld(1))
                this.inputState = 4;
            else if (GameState.isKeyHeld(262144))
                this.inputState = 8;
        }
        else
        {
            this.inputState = 3;
        }
        GameState.clearKeyMask();
    }

    private Actor findTarget(boolean meleeOnly, boolean requireTargetable, int itemType)
    {
        int[] rect;
        (rect = PlayerActor.scratchRect)[1] = this.bounds[1] - 1024;
        rect[0] = this.bounds[0] - 2048;
        rect[3] = this.bounds[3] + 2048;
        rect[2] = this.bounds[2] + 2048;
        Actor best = null;
        int bestPriority = 0;
        int frontX = this.position[0] + (Actor.TILE_DATA[0][this.animPhase << 1] << 8);
        int frontY = this.position[1] + (Actor.TILE_DATA[0][(this.animPhase << 1) + 1] << 8);
        int bestScore = 0;
        for (int i = 0; i < Actor.actorCount; i++)
        {
            Actor unit;
            if ((unit = Actor.actorsByIndex[i]) != null && unit.timer > 0 && unit.timer < 700 && (unit.collisionMask & 3) != 0)
            {
                if (meleeOnly)
                {
                    int range = 2;
                    if (unit.aiType >= 100)
                        range = 4;
                    if (!GameScreens.isLineClear(frontX >> 8, frontY >> 8, unit.position[0] >> 8, unit.position[1] >> 8, range, null))
                        continue;
                }
                int[] aimPos;
                if ((unit.aiType == 10 || unit.aiType == 100 || unit.aiType == 104 || unit.aiType == 104) && unit.canInteract())
                {
                    if (FixedMath.canReach(this.position, unit.position, GameState.DIRECTIONS[this.animPhase], 8192, 90))
                    {
                        this.foundTarget = true;
                        return unit;
                    }
                    aimPos = unit.position;
                }
                else
                {
                    aimPos = FixedMath.newVec2((unit.bounds[0] + unit.bounds[2]) / 2, (unit.bounds[1] + unit.bounds[3]) / 2);
                }
                int priority = 0;
                if (unit.aiType == 107)
                {
                    if (itemType == 8 || unit.aiState == 5)
                        continue;
                    priority = 3;
                }
                else if (unit.spriteId == 1)
                {
                    priority = 1;
                }
                else if (unit.isPuffLinked())
                {
                    priority = 2;
                }
                else if (GameLogic.estimateDistance(this.position[0], this.position[1], unit.position[0], unit.position[1]) < 6144)
                {
                    priority = 1;
                }
                if (ActorLogic.isInView(unit) && priority >= bestPriority)
                {
                    FixedMath.subtract2(aimPos, this.position, PlayerActor.aimVec);
                    int dist;
                    if ((dist = FixedMath.length2(PlayerActor.aimVec)) <= 40960)
                    {
                        PlayerActor.aimVec[0] = (int) (((long) PlayerActor.aimVec[0] << 8) / dist);
                        PlayerActor.aimVec[1] = (int) (((long) PlayerActor.aimVec[1] << 8) / dist);
                        int dot;
                        if ((dot = FixedMath.dot2(GameState.DIRECTIONS[this.animPhase], PlayerActor.aimVec)) >= 0)
                        {
                            // prefer targets straight ahead and close by
                            int score = dot * 400 + (40960 - dist);
                            if (priority >= bestPriority && (requireTargetable && unit.overlapsActiveRect() || !requireTargetable) && score > bestScore)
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

    public final void onSignal(int type, int arg, Actor unit)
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
                if (this.aiState != 10)
                {
                    this.effectAnim = 15;
                    if (GameState.isKeyHeld(16416))
                    {
                        this.resetState();
                        this.aiState = 10;
                        this.animPhase = 0;
                        this.setFrameDefault(40);
                        this.aimPath = GameLogic.createBarState(0, 768, this.bounds, 65280);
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

    public final int[] getHitRect()
    {
        int[] rect = new int[4];
        FixedMath.addOffsetRect(PlayerActor.rangeOffsets, rect, this.position);
        return rect;
    }

    public final int[] getActiveHitBox()
    {
        if (this.aiState == 13)
            return this.vehicle.getHitRect();
        return this.getHitRect();
    }

    protected final boolean isVisible()
    {
        if (Actor.player.aiState == 21)
            return false;
        Actor.player.bounds[1] = Actor.player.position[1];
        Actor.player.bounds[0] -= 4096;
        Actor.player.bounds[2] += 4096;
        return true;
    }

    public final void paint(Graphics graphics, int x, int y)
    {
        if ((this.flags & 0x800000) != 0)
            return;
        if (this.aiState != 21)
        {
            FixedMath.copy2(PlayerActor.shadow.position, this.position);
            PlayerActor.shadow.advanceAnim();
            PlayerActor.shadow.updateSpritePos();
        }
        if (GameState.unlockLevel == 2 && (this.spriteVariant == 0 || this.spriteVariant == 2))
            this.spriteVariant = GameState.promoCount;
        if (18 == this.aiState)
            PlayerActor.dissolveParts[PlayerActor.dissolveIndex].paint(graphics, x, y);
        else if (this.aiState == 21)
            this.renderSprite(graphics, (this.fallPos[0] >> 8) - x, (this.fallPos[1] >> 8) - y);
        else
            this.renderSprite(graphics, (this.position[0] >> 8) - x, (this.position[1] >> 8) - y);
        if (this.aura != null)
        {
            int drawX = (this.position[0] >> 8) - x;
            int drawY = (this.position[1] >> 8) - y;
            if (this.aiState == 21)
            {
                drawX = (this.fallPos[0] >> 8) - x;
                drawY = (this.fallPos[1] >> 8) - y;
            }
            this.sprite.drawAFrameWith(graphics, this.frameNo, this.animIndex, drawX, drawY, this.flags, 0, 0, this.aura);
        }
        this.paintShadow(graphics);
    }

    public final void drawOverlay(Graphics graphics, int x, int y)
    {
        if ((this.flags & 0x800000) != 0)
            return;
        GameLogic.drawProgressArc(this.aimPath, graphics, x, y);
        if (this.effectAnim >= 0)
        {
            int offX = PlayerActor.getOffsetX();
            int offY = PlayerActor.getOffsetY();
            Sprite effects = GameLogic.getSprite(16);
            int frameIndex = GameState.frameCounter / 2 % effects.getAFrameCount(this.effectAnim);
            if (offX == 0 && offY == 0)
                effects.drawAFrame(graphics, this.effectAnim, frameIndex, ((this.bounds[0] + this.bounds[2]) / 2 >> 8) - x, (this.bounds[1] >> 8) - y, 0, 0, 0);
            else
                effects.drawAFrame(graphics, this.effectAnim, frameIndex, (this.position[0] + offX >> 8) - x, (this.position[1] + offY >> 8) - y, 0, 0, 0);
        }
        this.effectAnim = -1;
    }

    private void turnGun(int turn)
    {
        int[] cursorPos = FixedMath.newVec2(0, 0);
        this.vehicle.computeOffsetPoint(cursorPos, 3264, turn);
        if (!this.canMoveTo(cursorPos))
            return; // can't rotate there
        this.vehicle.rotate(turn);
    }

    private void operateGun()
    {
        if (GameState.isKeyHeld(4112) || GameState.isKeyPressedOnce(4112))
        {
            this.turnGun(-10);
        }
        else if (GameState.isKeyHeld(8256) || GameState.isKeyPressedOnce(8256))
        {
            this.turnGun(10);
        }
        else if (GameState.isKeyHeld(1028) || GameState.isKeyPressedOnce(1028))
        {
            this.turnGun(-5);
        }
        else if (GameState.isKeyHeld(2304) || GameState.isKeyPressedOnce(2304))
        {
            this.turnGun(5);
        }
        else if (GameState.isKeyHeld(16416))
        {
            // Leave the vehicle: find a free tile next to it
            GameState.clearKeys();
            this.inputState = 0;
            int[] vehicleRect = this.vehicle.getHitRect();
            int[] center = FixedMath.newVec2(0, 0);
            center[0] = vehicleRect[0] + ((vehicleRect[2] - vehicleRect[0]) / 2);
            center[1] = vehicleRect[1] + ((vehicleRect[3] - vehicleRect[1]) / 2);
            boolean placed = false;
            int angle = this.vehicle.stats[1];
            int[] exitPos = null;
            for (int step = 0; step < 4; step++)
            {
                exitPos = FixedMath.newVec2(0, 0);
                if (angle > 315 || angle < 45)
                {
                    exitPos[0] = vehicleRect[0] - PlayerActor.rangeOffsets[2] - 204;
                    exitPos[1] = center[1];
                }
                else if (angle > 45 && angle < 135)
                {
                    exitPos[0] = center[0];
                    exitPos[1] = vehicleRect[1] - PlayerActor.rangeOffsets[3] - 204;
                }
                else if (angle > 135 && angle < 225)
                {
                    exitPos[0] = vehicleRect[2] - PlayerActor.rangeOffsets[0] + 204;
                    exitPos[1] = center[1];
                }
                else
                {
                    exitPos[0] = center[0];
                    exitPos[1] = vehicleRect[3] - PlayerActor.rangeOffsets[1] + 204;
                }
                if (SpriteLogic.canPlaceAt(exitPos, 0, 0, 1, false, false, this))
                {
                    placed = true;
                    break;
                }
                angle += 90;
                angle %= 360;
            }
            if (placed) FixedMath.copy2(this.position, exitPos);
            this.vehicle.detach();
            this.vehicle = null;
            this.animPhase = 0;
            this.resetState();
            return;
        }
        else
        {
            // Turn toward the vehicle's facing
            byte vehDir = this.vehicle.animPhase;
            int targetAngle = (vehDir * 360 / 16 + 270) % 360;
            int currentAngle;
            if ((currentAngle = this.vehicle.stats[1]) > targetAngle)
                this.turnGun(-1);
            else if (currentAngle < targetAngle)
                this.turnGun(1);
        }

        int[] cursorPos = FixedMath.newVec2(0, 0);
        this.animPhase = (byte) this.vehicle.computeAimTarget(cursorPos);
        this.setPosition(cursorPos);
        this.setFrameDefault(30);
    }

    public final void boardVehicle(TankUnit tank)
    {
        this.clearFlags(131072);
        this.clearFlags(131072);
        this.vehicle = tank;
        this.aiState = 8;
        TankUnit.alertNearby(this.position);
        this.effectAnim = -1;
    }

    public final boolean isOnGun()
    {
        if (this.aiState == 8) return true;

        return false;
    }

    public final boolean isActive()
    {
        if (this.aiState >= 0) return true;

        return false;
    }

    public final void applyForce(int damage, int shotType, int[] shotVelocity)
    {
        this.takeDamage(damage);
    }

    public final void takeDamage(int amount)
    {
        if (FixedMath.hasFlag(2)) return;
        super.takeDamage(amount);
    }

    protected final boolean acceptHit(int damage)
    {
        if (FixedMath.hasFlag(2)) return false;
        if ((this.flags & 0x4000) != 0) return false;
        if ((this.flags & 0x20000) != 0) return false;
        if (this.aiState != 3 && this.aiState != -1 && this.aiState != 8 &&
                this.aiState != 13 && this.aiState != 14 && this.aiState != 16 &&
                this.aiState != 17 && this.aiState != 18)
            return true;
        this.takeDamage(damage);
        return false;
    }

    protected final boolean onBump(int damage, int[] push)
    {
        this.onHit(damage, push);
        if (this.timer == 0)
        {
            this.resetGame();
            this.setFrameDefault(140);
            return false;
        }

        this.setFrameDefault(66);
        this.aiState = 3;
        return true;
    }

    public final void onStop()
    {
        if (this.timer <= 0)
        {
            this.resetGame();
            return;
        }
        this.resetState();
    }

    public final void setTargetPriority(int id)
    {
        if (Actor.spawnQueue[PlayerActor.lastUnitSlot] != null &&
                Actor.spawnQueue[PlayerActor.lastUnitSlot].aiType == 37)
        {
            Actor.spawnQueue[PlayerActor.lastUnitSlot] = null;
        }
        if (this.aiState == 13)
        {
            PlayerActor.lastUnitSlot = GameLogic.spawnUnit(PlayerActor.PUSH_DIRS, 1, this, id, 10);
            return;
        }
        PlayerActor.lastUnitSlot = GameLogic.spawnUnit(PlayerActor.REVERSE_DIRS, 1, this, id, 10);
    }

    public final boolean isSwimming()
    {
        if (this.aiState == 14) return true;

        return false;
    }

    public final void linkVehicle(TankUnit tank)
    {
        this.vehicle = tank;
        this.aiState = 13;
        this.setFlags(8388608);
        this.setFlags(16384);
    }

    private void respawn()
    {
        this.clearFlags(16384);
        this.removeFlag(2);
        this.setPosition(this.respawnPos);
        this.zOffset = 0;
        this.resetState();
    }

    private void startTeleport()
    {
        int[] spot = FixedMath.newVec2(0, 0);
        boolean found = false;
        int dir = 0;

        // Check 4 directions for a free spot
        for (int d = 0; d < 4; d++)
        {
            FixedMath.add2(PlayerActor.DIR_VECTORS[d], this.position, spot);
            if (this.canMoveTo(spot))
            {
                FixedMath.copy2(this.respawnPos, spot);
                found = true;
                dir = d;
                break;
            }
        }

        if (!found) return;

        GameState.clearKeys();

        this.vehicle.leaveTank();
        this.vehicle = null;
        this.clearFlags(8388608);

        if (dir == 0)
        {
            this.setFrameNow(121);
        }
        else
        {
            if (dir != 1)
            {
                this.respawn();
                return;
            }
            this.setFrameNow(151);
        }

        this.aiState = 16;
        this.zOffset = 25600;
    }

    protected final boolean canInteract()
    {
        if (PlayerActor.paused) return false;
        if ((this.flags & 0x4000) != 0) return false;
        if (this.timer > 0) return true;

        return false;
    }

    protected final boolean canInteractWith(Actor entity)
    {
        if (this.aiState == 13) return false;
        if (entity.spriteId == 0) return false;
        return true;
    }

    public final void onTrigger(int hitIndex, int[] pushOut)
    {
        FixedMath.add2(this.position, pushOut, this.position);
        if (this.velocity[0] != 0 && this.velocity[1] != 0)
            SpriteLogic.clampToWalls(this);
        else
            SpriteLogic.nudgeAlongDirection(hitIndex, 1024, this);
        this.stopMoving();
        this.updateSpritePos();
    }

    public final void applyVelocity(int[] offset)
    {
        FixedMath.add2(this.position, offset, this.position);
        if (this.velocity[0] != 0 && this.velocity[1] != 0)
            SpriteLogic.clampToWalls(this);
        else
            SpriteLogic.slide(1024, 5, this);
        this.stopMoving();
        this.updateSpritePos();
    }

    public final void advance()
    {
        this.tryMove();
        this.clampToMap();
        this.updateSpritePos();
    }

    public final void onHit(int type)
    {
        if (this.aiState == 18)
        {
            if (type != 10)
            {
                PlayerActor.pendingHitType = type;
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
            this.queueAction(type, -1, 120, -1, -1);
        }
    }

    public final void queueAction(int type, int taskId, int anim, int x, int y)
    {
        if (type == 10)
        {
            this.resetState();
            this.clearFlags(64);
            this.clearFlags(16384);
            this.removeFlag(2);
        }
        else if (type == 20)
        {
            this.position[0] = x << 8;
            this.position[1] = y << 8;
        }
        else
        {
            this.pendingAction = type;
            this.pendingTimer = 15;
            this.pendingArg = anim;
            this.pendingTarget = taskId;
            this.targetX = x << 8;
            this.targetY = y << 8;
            if (this.pendingTarget >= 0)
                TaskScheduler.startTask(this.pendingTarget, 0);
        }
    }

    final void tryPickUp(int slot)
    {
        if (Actor.actors[slot] == null)
            return;

        if (GameLogic.findPath(this.position, Actor.actors[slot].position) == 1)
        {
            PlayerActor.grabTarget = GameLogic.takePath();
            GameLogic.initSegment(PlayerActor.grabPos, this.position, Actor.actors[slot].position);
            this.resetState();
            this.aiState = 11;
        }
    }

    final void spawnClones(int unitParam)
    {
        PlayerActor.dissolveParts = new Actor[2];
        PlayerActor.dissolveParts[0] = SpriteLogic.createUnit(this.spriteId, this.position, unitParam);
        PlayerActor.dissolveParts[0].activate();
        PlayerActor.dissolveParts[1] = SpriteLogic.createUnit(this.spriteId, this.position, unitParam + 1);
        PlayerActor.dissolveParts[1].activate();
        PlayerActor.dissolveIndex = 0;
        PlayerActor.pendingHitType = -1;
        this.setFlags(16384);
        this.addFlag(2);
        this.aiState = 18;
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
        if (!GameScreens.isTileOutOfMap(SpriteLogic.stepX(this.position[0] >> 8, dir, 16) / 16, SpriteLogic.stepY(this.position[1] >> 8, dir, 16) / 16))
        {
            int halfExtent = this.sprite.getAFrameCount(135);
            int boxX = SpriteLogic.stepX(this.position[0], this.animPhase, halfExtent << 10);
            int boxY = SpriteLogic.stepY(this.position[1], this.animPhase, halfExtent << 10);

            int[] testBox;
            (testBox = new int[4])[0] = PlayerActor.rangeOffsets[0] + boxX;
            testBox[1] = PlayerActor.rangeOffsets[1] + boxY;
            testBox[2] = PlayerActor.rangeOffsets[2] + boxX;
            testBox[3] = PlayerActor.rangeOffsets[3] + boxY;

            for (int i = 0; i < Actor.actorCount; i++)
            {
                if (Actor.actorsByIndex[i] != null &&
                        (Actor.actorsByIndex[i].flags & 0x800000) == 0 &&
                        Actor.actorsByIndex[i].checkCondition(this, 1) &&
                        GameLogic.rectsOverlap(testBox, Actor.actorsByIndex[i].getHitRect()))
                {
                    return false;
                }
            }

            if (!GameScreens.isAreaBlocked(testBox, this.spriteId, null))
                return true;
        }
        return false;
    }

    private void handleTurn(boolean directional)
    {
        this.actionCounter++;

        byte curFacing = this.animPhase;
        if (curFacing < 0) curFacing = 0;

        int diff = FixedMath.abs(curFacing - this.lastDir);
        if (diff > 4) diff = 8 - diff;

        if (diff < 2)
        {
            this.animPhase = this.lastDir;
            SpriteLogic.setVelocityFromSpeed(1428, this);

            if (this.lastDir % 2 == 0 && this.canStepTo(this.lastDir))
            {
                this.resetState();
                return;
            }

            if (diff == 0)
            {
                // Look for a tile of type 1 up to two tiles ahead
                byte facingDir = this.lastDir;
                int tx = SpriteLogic.stepX(this.position[0] >> 8, facingDir, 16);
                int ty = SpriteLogic.stepY(this.position[1] >> 8, facingDir, 16);
                boolean foundEscapePath = false;
                if (!GameScreens.isPixelBlocked(tx, ty, 65535))
                {
                    for (int step = 0; step < 2; step++)
                    {
                        tx = SpriteLogic.stepX(tx, facingDir, 16);
                        ty = SpriteLogic.stepY(ty, facingDir, 16);
                        if (GameScreens.isPixelBlocked(tx, ty, 1))
                        {
                            foundEscapePath = true;
                            break;
                        }
                        if (GameScreens.isPixelBlocked(tx, ty, 65535))
                            break;
                    }
                }
                if (foundEscapePath)
                {
                    this.aiState = 22;
                    this.animPhase = this.lastDir;
                    SpriteLogic.setVelocityFromSpeed(1938, this);
                    this.setFlags(16384);
                    return;
                }
            }

            if (this.lastDir == 0)
                this.setFrameNow(139);
            else if (this.lastDir == 4)
                this.setFrameNow(138);
            else
            {
                this.setFrameNow(134);
                if (this.lastDir == 6 || this.lastDir == 5 || this.lastDir == 7)
                    this.setFlags(1);
            }
            SpriteLogic.setVelocityFromSpeed(1428, this);
            this.setFlags(2048);
            return;
        }

        if (diff == 2)
        {
            if (directional || this.lastDir != this.animPhase ||
                    (this.flags & 0x800) == 0)
            {
                if (this.lastDir == 0)
                    this.setFrameNow(139);
                else if (this.lastDir == 4)
                    this.setFrameNow(138);
                else
                {
                    this.setFrameNow(134);
                    if (this.lastDir == 6 || this.lastDir == 5 || this.lastDir == 7)
                        this.setFlags(1);
                }
                this.setFlags(2048);
            }
            this.animPhase = this.lastDir;
            SpriteLogic.setVelocityFromSpeed(1428, this);
            this.setFlags(2048);
            return;
        }

        this.animPhase = this.lastDir;
        this.actionCounter = 0;
        this.setFrameDefault(5);
        SpriteLogic.setVelocityFromSpeed(1428, this);
        this.clearFlags(2048);
    }

    private int findNearbyDrone()
    {
        if (Actor.spawnQueue == null) return -1;

        for (int i = 0; i < Actor.spawnQueue.length; i++)
        {
            Actor drone;
            if ((drone = Actor.spawnQueue[i]) != null &&
                    drone.aiType == 47 &&
                    drone.aiState == 1 &&
                    drone.stats[5] >= 0 &&
                    drone.needsUpdate &&
                    GameLogic.estimateDistance(drone.position[0], drone.position[1], this.position[0], this.position[1]) < PlayerActor.TARGET_RANGE)
            {
                return i;
            }
        }
        return -1;
    }

    public final void setTimerSeconds(int sec)
    {
        this.countdownMs = sec * 1000;
        FixedMath.showText(":", true);
    }

    final void faceRect(int[] rect)
    {
        this.animPhase = SpriteLogic.directionTo((rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2, true, this);
    }
}
