/*
 * Runs up to three script tasks at once from the byte blob GameState.scriptData, and keeps a
 * wrapping tile back buffer for the map. Each slot has its own state in parallel GameState arrays:
 * task id, program counter, end offset, wait counter, an array of 100 actors and 32 animation
 * bases. A slot is live while its actor array is non-null. startTask picks a free slot, or runs
 * the oldest slot to its end and reuses it, and initTask finds the task's bytes. updateTasks then
 * gives each live slot one executeTask per call; executeTask ticks the slot's actors and decodes
 * opcodes until it meets a wait, a blocked WaitEndAnim, a start-task or the task end, and Event
 * opcodes are passed to triggerEvent. On the drawing side, createBackBuffer allocates the buffer,
 * scrollView repaints the tile strips the camera has just exposed, and drawTiled blits the buffer
 * in four quadrants clipped to the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TaskScheduler {
    /**
     * Looks the sprite up in GameState.sprites by index and hands it to drawFrame, so an empty
     * entry draws nothing.
     */
    static void drawSprite(int spriteIdx, Graphics g, int anim, int x, int y, int anchor) {
        drawFrame(GameState.sprites[spriteIdx], g, anim, x, y, anchor);
    }

    static void drawFrame(Sprite s, Graphics g, int anim, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        // The frame cycles with the global frame counter, so every sprite animates in step; with
        // frameCounter 17 and an animation of 5 frames, frame 2 is drawn.
        s.drawAFrame(g, anim, GameState.frameCounter % s.getAFrameCount(anim), x, y, anchor, 0, 0);
    }

    /**
     * The second argument is not read. Every call ages all three slots by one, and the slot that
     * gets the task is set to age 3, so the oldest start has the lowest age. Example: A, B and C
     * fill slots 0 to 2 with ages 1, 2, 3; starting D lowers them to 0, 1, 2 and evicts slot 0.
     */
    static void startTask(int taskId, int unused) {
        GameState.redrawNeeded = true;
        for (int i = 0; i < 3; i++) {
            GameState.slotAge[i] = GameState.slotAge[i] - 1;
        }
        // A slot is free when its actor array is null, which stopTask and checkMonitorKey set; the
        // first free slot in index order wins.
        for (int i = 0; i < 3; i++) {
            if (GameState.actorsPerSlot[i] == null) {
                initTask(taskId, i);
                GameState.slotAge[i] = 3;
                return;
            }
        }
        // No free slot: flush the slot with the lowest timer and reuse it
        int evictIdx = 0;
        // The comparison is strict, so on equal ages the lower index is evicted.
        for (int i = 1; i < 3; i++) {
            if (GameState.slotAge[evictIdx] > GameState.slotAge[i]) {
                evictIdx = i;
            }
        }
        // The evicted task runs to its end in immediate mode, with waits skipped, so its remaining
        // instructions take effect before initTask overwrites the slot.
        runTask(evictIdx);
        new StringBuffer().append("Caution, Flush task: ").append(evictIdx).append(", Start New Task: ").append(taskId).toString();
        initTask(taskId, evictIdx);
        GameState.slotAge[evictIdx] = 3;
    }

    /**
     * Sets up slot taskIdx for task taskId and runs its first step. A negative id only sets the
     * id, offset and slotCountA, and allocates no actor array, although hasTasks is still set
     * true.
     */
    private static void initTask(int taskId, int taskIdx) {
        GameState.redrawNeeded = true;
        new StringBuffer().append("CGame3.StartTask(").append(taskId).append(")").toString();
        GameState.slotTaskId[taskIdx] = taskId;
        GameState.hasTasks = true;
        GameState.slotOffsetY[taskIdx] = 19;
        if (taskId < 0) {
            GameState.slotCountA[taskIdx] = -1;
            return;
        }
        GameState.slotCountA[taskIdx] = 0;
        GameState.slotCountB[taskIdx] = 1;
        // The task table starts at offset 1; each entry is a 2-byte length followed by that many
        // body bytes, and this reads task 0's length.
        GameState.taskEnd[taskIdx] = FixedMath.readShort(GameState.scriptData, GameState.slotCountB[taskIdx]);
        // Skip over the preceding tasks, each stored as a 2-byte length followed by its body
        while (GameState.slotCountA[taskIdx] < taskId) {
            GameState.slotCountA[taskIdx]++;
            // Jumps from one length field to the next. If task 0 is 10 bytes long at offset 1, its
            // body is bytes 3 to 12 and task 1's length is read at 1 + 2 + 10 = 13.
            GameState.slotCountB[taskIdx] = (GameState.slotCountB[taskIdx] + 2) + GameState.taskEnd[taskIdx];
            GameState.taskEnd[taskIdx] = FixedMath.readShort(GameState.scriptData, GameState.slotCountB[taskIdx]);
        }
        // Steps past the length field so the counter points at the first body byte.
        GameState.slotCountB[taskIdx] = GameState.slotCountB[taskIdx] + 2;
        new StringBuffer().append("TaskLength: ").append(GameState.taskEnd[taskIdx]).append(" bytes").toString();
        // Turns the length into an exclusive absolute end. A 10-byte body starting at 3 ends at
        // 13, which the program counter must hit exactly.
        GameState.taskEnd[taskIdx] = GameState.taskEnd[taskIdx] + GameState.slotCountB[taskIdx];
        GameState.taskPc[taskIdx] = GameState.slotCountB[taskIdx];
        GameState.taskInstrCount[taskIdx] = 0;
        GameState.taskWait[taskIdx] = 0;
        // Fresh arrays replace whatever the slot held, so sprites and animation bases never carry
        // over from an earlier task.
        GameState.actorsPerSlot[taskIdx] = new Actor[100];
        GameState.taskAnimBases[taskIdx] = new int[32];
        // Runs the first step at once, so instructions before the first Wait or block take effect
        // inside startTask.
        executeTask(false, taskIdx);
    }

    /**
     * Walks the same length-prefixed table as initTask, without touching slot state. It writes
     * body start into handle[2], exclusive end into handle[1] and zeroes handle[3] and handle[4];
     * handle[0] is untouched, so the array needs at least five entries. With task 0 of length 10
     * and task 1 of length 4, task 1 gives handle[2] = 15 and handle[1] = 19.
     */
    static void bindHandle(int[] handle, int taskId) {
        int pos = 1;
        int length = FixedMath.readShort(GameState.scriptData, pos);
        for (int skipped = 0; skipped < taskId; skipped++) {
            pos = pos + 2 + length;
            length = FixedMath.readShort(GameState.scriptData, pos);
        }
        handle[2] = pos + 2;
        handle[1] = handle[2] + length;
        handle[3] = 0;
        handle[4] = 0;
    }

    /**
     * Drives a task to completion with immediate execution, where each pending wait is cleared in
     * one pass and WaitEndAnim never blocks.
     */
    static void runTask(int taskIdx) {
        GameState.redrawNeeded = true;
        // The instruction counter only grows in immediate mode, because the WaitEndAnim rewind is
        // skipped. So once any instruction has run, the loop goes on until the counter reaches the
        // end; it exits at once only if the task has never executed an instruction.
        do {
            executeTask(true, taskIdx);
        } while ((GameState.taskPc[taskIdx] < GameState.taskEnd[taskIdx]) && (GameState.taskInstrCount[taskIdx] != 0));
    }

    /**
     * Id 255 stops every slot except skipIdx, so the calling task keeps running. Any other id
     * stops only the first running slot holding that id.
     */
    static void stopMatchingTasks(int taskId, int skipIdx) {
        int i;
        if (taskId == 255) {
            for (i = 0; i < 3; i++) {
                if (i != skipIdx) {
                    stopTask(i);
                }
            }
            return;
        }
        for (i = 0; i < 3; i++) {
            // Only live slots are matched; the 255 branch above calls stopTask on the other slots
            // whether or not they are live.
            if (GameState.actorsPerSlot[i] != null && GameState.slotTaskId[i] == taskId) {
                stopTask(i);
                return;
            }
        }
    }

    /**
     * Stops only the live slots, so hasTasks ends false and the camera check in stopTask runs once
     * per live slot.
     */
    static void stopAllTasks() {
        for (int i = 0; i < 3; i++) {
            if (GameState.actorsPerSlot[i] != null) {
                stopTask(i);
            }
        }
    }

    /**
     * Frees a slot. The program counter and end are left as they are, so the slot is only reusable
     * through initTask.
     */
    private static void stopTask(int taskIdx) {
        new StringBuffer().append("CGame3.StopTask()").append(taskIdx).toString();
        // Recomputes hasTasks as whether any slot other than this one is still live; it ends false
        // when none is found.
        for (int otherIdx = 0; otherIdx < 3; otherIdx++) {
            GameState.hasTasks = false;
            if (otherIdx != taskIdx && GameState.actorsPerSlot[otherIdx] != null) {
                GameState.hasTasks = true;
                break;
            }
        }
        // Nulling the actor array is what marks the slot free for startTask and skips it in
        // updateTasks.
        GameState.actorsPerSlot[taskIdx] = null;
        GameState.taskAnimBases[taskIdx] = null;
        // Resyncs the camera to the player only in camera mode 0, with a player present who is not
        // on a gun.
        if (0 == GameState.cameraMode && Actor.player != null && !Actor.player.isOnGun()) {
            FixedMath.syncToPlayer();
        }
    }

    /**
     * Gives each live slot one normal step per call. A slot that opcode 44 starts at a higher
     * index during this loop is stepped again in the same pass, after initTask has already run it
     * once.
     */
    static void updateTasks() {
        for (int idx = 0; idx < GameState.actorsPerSlot.length; idx++) {
            if (GameState.actorsPerSlot[idx] != null) {
                try {
                    // An exception is printed and the slot is left as it is, so it runs again on
                    // the next call; the other slots still run.
                    executeTask(false, idx);
                } catch (Exception e) {
                    new StringBuffer().append("Error in update Task ").append(idx).toString();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One step of a slot's task. With immediate true, waits are dropped and WaitEndAnim never
     * blocks. Each opcode must advance the program counter by exactly its operand bytes, or every
     * later instruction is decoded from the wrong offset.
     */
    private static void executeTask(boolean immediate, int taskIdx) {
        Actor actor;
        int operand2;
        int operand;
        int operand3;
        int operand4;
        int y;
        int operand5;
        // A task that reached its end is stopped here, on the call after the one that finished it,
        // and only once its wait is zero.
        if (GameState.taskPc[taskIdx] == GameState.taskEnd[taskIdx] && GameState.taskWait[taskIdx] == 0) {
            stopTask(taskIdx);
            return;
        }
        for (int spriteIdx = 0; spriteIdx < 100; spriteIdx++) {
            // Skips empty entries and actors with the 536870912 flag; the rest move and animate on
            // every call, including calls that only count down a wait.
            if (!((((actor = GameState.actorsPerSlot[taskIdx][spriteIdx]) != null) && ((actor.flags & 536870912) != 0)) || actor == null)) {
                actor.tickVelocity();
                actor.advanceAnim();
                if (actor.aiType == 66) {
                    actor.updateFlags();
                }
            }
        }
        while (true) {
            // Wait(n) sets the counter and the loop comes straight back here, so the call ends at
            // once. With n = 3 the counter goes 3 to 2 in that call, then 1 and 0 in the next two,
            // and the next instruction runs three calls after the Wait. Wait(0) does not pause.
            if (GameState.taskWait[taskIdx] > 0) {
                GameState.taskWait[taskIdx]--;
                if (immediate) {
                    GameState.taskWait[taskIdx] = 0;
                    return;
                }
                return;
            } else if (GameState.taskPc[taskIdx] >= GameState.taskEnd[taskIdx]) {
                break;
            } else {
                // Kept so WaitEndAnim can rewind to its own opcode.
                int instrPos = GameState.taskPc[taskIdx];
                // Operand bytes are read unsigned with & 255, while multi-byte fields go through
                // FixedMath.readShort and readInt.
                byte opcode = GameState.scriptData[GameState.taskPc[taskIdx]];
                GameState.taskPc[taskIdx]++;
                GameState.taskInstrCount[taskIdx]++;
                switch (opcode) {
                    // Operands: a sprite index byte, then a 4-byte flag mask ORed into that
                    // actor's flags.
                    case 23: // AddFlags
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        operand2 = FixedMath.readInt(GameState.scriptData, GameState.taskPc[taskIdx]);
                        GameState.taskPc[taskIdx] += 4;
                        new StringBuffer().append("Sprite[").append(operand).append("].AddFlags(0x").append(Integer.toHexString(operand2)).append(");").toString();
                        GameState.actorsPerSlot[taskIdx][operand].flags |= operand2;
                        break;
                    case 24: // RemoveFlags
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        operand2 = FixedMath.readInt(GameState.scriptData, GameState.taskPc[taskIdx]);
                        GameState.taskPc[taskIdx] += 4;
                        new StringBuffer().append("Sprite[").append(operand).append("].RemoveFlags(0x").append(Integer.toHexString(operand2)).append(");").toString();
                        GameState.actorsPerSlot[taskIdx][operand].flags &= ~operand2;
                        break;
                    // Returns right after, so this slot's next instruction waits for the next
                    // call. startTask can evict this very slot, and then it is run to its end and
                    // replaced before control comes back here.
                    case 44: // start another task
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        startTask(operand, 0);
                        return;
                    // Operands: two shorts for the target x and y, then a step-count byte. Target
                    // and start are kept in 8-bit fixed point, so MoveTo(100, 50, 0) gives target
                    // 25600, 12800.
                    case 11: // Camera.MoveTo
                        operand2 = FixedMath.readShort(GameState.scriptData, GameState.taskPc[taskIdx]);
                        GameState.taskPc[taskIdx] += 2;
                        operand4 = FixedMath.readShort(GameState.scriptData, GameState.taskPc[taskIdx]);
                        GameState.taskPc[taskIdx] += 2;
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        new StringBuffer().append("Camera.MoveTo(").append(operand2).append(", ").append(operand4).append(", ").append(operand).append(");").toString();
                        GameState.camTargetX = operand2 << 8;
                        GameState.camTargetY = operand4 << 8;
                        GameState.camSmoothX = GameState.cameraPos[0] << 8;
                        GameState.camSmoothY = GameState.cameraPos[1] << 8;
                        // Zero steps jumps straight to the target and places the camera at once;
                        // otherwise only the start, target and camSteps are recorded here.
                        if (operand == 0) {
                            GameState.camSmoothX = GameState.camTargetX;
                            GameState.camSmoothY = GameState.camTargetY;
                        }
                        GameState.camSteps = operand;
                        if (operand == 0) {
                            FixedMath.setPosition(GameState.camSmoothX >> 8, GameState.camSmoothY >> 8);
                        }
                        break;
                    case 42: // Wait
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        new StringBuffer().append("Wait(").append(operand).append(");").toString();
                        GameState.taskWait[taskIdx] = operand;
                        break;
                    // Operands: event id byte and data byte, passed to triggerEvent. Unlike opcode
                    // 44, decoding goes on in the same call after the event.
                    case 43: // Event
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        operand2 = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        new StringBuffer().append("Event(").append(operand).append(", ").append(operand2).append(");").toString();
                        triggerEvent(operand, operand2, taskIdx, immediate);
                        break;
                    // Operands: sprite index byte, then x and y speed shorts, stored in 8-bit
                    // fixed point (2 becomes 512).
                    case 31: // SetSpeed
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        operand2 = FixedMath.readShort(GameState.scriptData, GameState.taskPc[taskIdx]);
                        GameState.taskPc[taskIdx] += 2;
                        y = FixedMath.readShort(GameState.scriptData, GameState.taskPc[taskIdx]);
                        GameState.taskPc[taskIdx] += 2;
                        GameState.actorsPerSlot[taskIdx][operand].velocity[0] = operand2 << 8;
                        GameState.actorsPerSlot[taskIdx][operand].velocity[1] = y << 8;
                        new StringBuffer().append("Sprite[").append(operand).append("].SetSpeed(").append(operand2).append(", ").append(y).append(");").toString();
                        break;
                    // Operands: sprite index byte and two position shorts, stored in 8-bit fixed
                    // point like SetSpeed.
                    case 30: // SetPos
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        operand2 = FixedMath.readShort(GameState.scriptData, GameState.taskPc[taskIdx]);
                        GameState.taskPc[taskIdx] += 2;
                        operand4 = FixedMath.readShort(GameState.scriptData, GameState.taskPc[taskIdx]);
                        GameState.taskPc[taskIdx] += 2;
                        new StringBuffer().append("Sprite[").append(operand).append("].SetPos(").append(operand2).append(", ").append(operand4).append(");").toString();
                        GameState.actorsPerSlot[taskIdx][operand].position[0] = operand2 << 8;
                        GameState.actorsPerSlot[taskIdx][operand].position[1] = operand4 << 8;
                        break;
                    case 26: // SetAnim
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        operand2 = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        new StringBuffer().append("Sprite[").append(operand).append("].SetAnim(").append(operand2).append(");").toString();
                        GameState.actorsPerSlot[taskIdx][operand].setFrameNow(operand2);
                        break;
                    // Every form takes 8 operand bytes, so the layout width is the same whichever
                    // branch runs.
                    case 21: // New sprite; indices 100 and 99 address an object and the hero instead
                        operand2 = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        // Text form: one skipped byte, a 1-based string number, x and y shorts and
                        // a trailing skipped byte; it shows the text box and creates no sprite.
                        if (operand2 == 100) {
                            GameState.taskPc[taskIdx]++;
                            operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                            GameState.taskPc[taskIdx]++;
                            operand4 = FixedMath.readShort(GameState.scriptData, GameState.taskPc[taskIdx]);
                            GameState.taskPc[taskIdx] += 2;
                            y = FixedMath.readShort(GameState.scriptData, GameState.taskPc[taskIdx]);
                            GameState.taskPc[taskIdx] += 2;
                            GameState.taskPc[taskIdx]++;
                            FixedMath.setTextBox(GameState.getString(operand - 1), operand4, y);
                            break;
                        }
                        // Hero form: two bytes, x and y shorts and a last byte. Note that
                        // queueAction receives the last byte first, then the others in read order.
                        if (operand2 == 99) {
                            operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                            GameState.taskPc[taskIdx]++;
                            operand3 = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                            GameState.taskPc[taskIdx]++;
                            operand4 = FixedMath.readShort(GameState.scriptData, GameState.taskPc[taskIdx]);
                            GameState.taskPc[taskIdx] += 2;
                            y = FixedMath.readShort(GameState.scriptData, GameState.taskPc[taskIdx]);
                            GameState.taskPc[taskIdx] += 2;
                            operand5 = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                            GameState.taskPc[taskIdx]++;
                            Actor.player.queueAction(operand5, operand, operand3, operand4, y);
                            break;
                        }
                        // General form: kind byte, graphic byte, x and y shorts, and a last byte
                        // passed to the Actor constructor.
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        operand3 = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        operand4 = FixedMath.readShort(GameState.scriptData, GameState.taskPc[taskIdx]);
                        GameState.taskPc[taskIdx] += 2;
                        y = FixedMath.readShort(GameState.scriptData, GameState.taskPc[taskIdx]);
                        GameState.taskPc[taskIdx] += 2;
                        operand5 = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        new StringBuffer().append("Sprite[").append(operand2).append("].New(").append(operand).append(", ").append(operand3).append(", ").append(operand4).append(", ").append(y).append(", ").append(operand5).append(");").toString();
                        // Replaces whatever actor was at this index in the slot's table.
                        GameState.actorsPerSlot[taskIdx][operand2] = new Actor(operand3, operand4 << 8, y << 8, operand5);
                        // Kind 1 gives aiType 66, which the per-call actor tick also passes
                        // through updateFlags; any other kind gives 55.
                        if (operand == 1) {
                            GameState.actorsPerSlot[taskIdx][operand2].aiType = 66;
                        } else {
                            GameState.actorsPerSlot[taskIdx][operand2].aiType = 55;
                        }
                        break;
                    // The freed index is skipped by the actor tick loop from then on.
                    case 22: // Delete
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        new StringBuffer().append("Sprite[").append(operand).append("].Delete();").toString();
                        GameState.actorsPerSlot[taskIdx][operand] = null;
                        break;
                    // Writes spriteVariant directly; events 9 and 10 set the same field to 1 and
                    // 2.
                    case 33: // SetPalette
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        operand2 = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        new StringBuffer().append("Sprite[").append(operand).append("].SetPalette(").append(operand2).append(");").toString();
                        GameState.actorsPerSlot[taskIdx][operand].spriteVariant = operand2;
                        break;
                    case 27: // SetAnimEx
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        operand2 = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        operand4 = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        new StringBuffer().append("Sprite[").append(operand).append("].SetAnimEx(").append(operand2).append(", ").append(operand4).append(");").toString();
                        // The animation played is the given number plus the base that SetAnimBase
                        // stored in slot operand4. With base 3 set to 20, SetAnimEx(s, 5, 3) plays
                        // animation 25. Base slots run from 0 to 31.
                        GameState.actorsPerSlot[taskIdx][operand].setFrameNow(operand2 + GameState.taskAnimBases[taskIdx][operand4]);
                        break;
                    // Only consumes its one sprite-index byte; nothing about the actor changes
                    // here.
                    case 29: // ApplyAnimOff
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        new StringBuffer().append("Sprite[").append(operand).append("].ApplyAnimOff();").toString();
                        break;
                    // Operands: base slot 0 to 31 and a value byte, stored per task slot and reset
                    // to zero by initTask.
                    case 46: // SetAnimBase
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        operand2 = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        new StringBuffer().append("SetAnimBase(").append(operand).append(", ").append(operand2).append(");").toString();
                        GameState.taskAnimBases[taskIdx][operand] = operand2;
                        break;
                    case 41: // WaitEndAnim
                        operand = GameState.scriptData[GameState.taskPc[taskIdx]] & 255;
                        GameState.taskPc[taskIdx]++;
                        new StringBuffer().append("WaitEndAnim(").append(operand).append(");").toString();
                        // In immediate mode the instruction passes through at once, so runTask is
                        // never held up by an animation.
                        if (!immediate && !GameState.actorsPerSlot[taskIdx][operand].isAnimFinished()) {
                            // Rewind so the same instruction is checked again next update
                            GameState.taskPc[taskIdx] = instrPos;
                            // Undoes the count for this attempt, so an instruction retried over
                            // many calls is counted once.
                            GameState.taskInstrCount[taskIdx]--;
                            return;
                        }
                        break;
                    // An unknown opcode consumes no operand bytes, so the byte after it is decoded
                    // as the next opcode.
                    default:
                        new StringBuffer().append("ERROR !!! (Instr: ").append(GameState.taskInstrCount[taskIdx]).append(",  OpCodePos: ").append(GameState.taskPc[taskIdx]).append("/").append(GameState.taskEnd[taskIdx]).append(")").toString();
                        break;
                }
                // Finishing the last instruction returns without stopping; the check at entry
                // stops the slot on the next call.
                if (GameState.taskPc[taskIdx] == GameState.taskEnd[taskIdx]) {
                    return;
                }
            }
        }
        // Reached only when the program counter has moved past the end, as when an instruction's
        // operands run beyond it.
        return;
    }

    /**
     * Carries out one script event. Ids 9, 10, 41, 42 and 47 take a sprite index in the calling
     * slot's own table, while most others index the global Actor.actors. Ids not listed, and 55,
     * do nothing.
     */
    static void triggerEvent(int id, int data, int taskIdx, boolean immediate) {
        new StringBuffer().append("CGame3.TriggerEvent(").append(id).append(", ").append(data).append(")...").toString();
        switch (id) {
            // Hero controls by data: 0 and 1 add or remove flag 1, 2 and 3 clear or set the
            // 8388608 flag, and 4 does a fuller reset.
            case 0:
                switch (data) {
                    case 0:
                        Actor.player.addFlag(1);
                        return;
                    case 1:
                        Actor.player.removeFlag(1);
                        return;
                    case 2:
                        Actor.player.flags = GameState.clearFlag(Actor.player.flags, 8388608);
                        return;
                    case 3:
                        Actor.player.flags = GameState.setFlag(Actor.player.flags, 8388608);
                        return;
                    case 4:
                        Actor.player.addFlag(255);
                        Actor.player.flags = GameState.clearFlag(Actor.player.flags, 8388608);
                        Actor.player.resetState();
                        Actor.player.setFlags(64);
                        Actor.player.setFlags(16384);
                        return;
                    default:
                        new StringBuffer().append("Unknown param in CGame.EVENT_HERO").append(data).toString();
                        return;
                }
            // The data byte is offset by 10, so data 2 sets priority 12.
            case 1:
                Actor.player.setTargetPriority(data + 10);
                new StringBuffer().append("CGame.EVENT_CLEW_SYSTEM, ").append(data).toString();
                return;
            case 2:
                switch (data) {
                    case 0:
                        FixedMath.setCameraMode(0);
                        return;
                    case 1:
                        FixedMath.setCameraMode(1);
                        return;
                    default:
                        new StringBuffer().append("Unknown param in CGame.EVENT_CAMERA_MODE").append(data).toString();
                        return;
                }
            // Starts task data like opcode 44, but the calling task keeps decoding in this call.
            case 5:
                startTask(data, 0);
                return;
            case 56:
                GameLogic.deactivateUnit(data);
                return;
            case 3:
                GameLogic.activateUnit(data);
                return;
            case 4:
                GameState.dialogueActive = data;
                new StringBuffer().append("enable Mode changed.").append(data).toString();
                return;
            case 6:
                FixedMath.showTextById(data - 1);
                return;
            case 7:
                // Any exception is swallowed here, such as an empty slot or an actor that is not
                // a TankUnit.
                try {
                    ((TankUnit) Actor.actors[data]).explode();
                    return;
                } catch (Exception e) {
                    return;
                }
            // Spawns an actor at the hero's position whose single aiParams entry is the data byte,
            // and registers it with addUnit.
            case 8:
                int[] heroPos = Actor.player.position;
                Actor spawned = new Actor(18, 1, heroPos[0], heroPos[1], (byte) 0, (byte) 29);
                spawned.aiParams = new int[1];
                spawned.aiParams[0] = data;
                GameLogic.addUnit(spawned);
                return;
            case 9:
                GameState.actorsPerSlot[taskIdx][data].spriteVariant = 1;
                return;
            case 10:
                GameState.actorsPerSlot[taskIdx][data].spriteVariant = 2;
                return;
            // Switches to camera mode 4 and follows the actor at Actor.actors[data].
            case 11:
                FixedMath.setCameraMode(4);
                GameState.followActor = Actor.actors[data];
                return;
            // Data 1 resets openCounter and finishes the level, 0 shows game over, and any other
            // value is ignored.
            case 24:
                switch (data) {
                    case 1:
                        GameState.openCounter = 0;
                        GameScreens.finishLevel();
                        return;
                    case 0:
                        GameScreens.showGameOver();
                        return;
                    default:
                        return;
                }
            // Passes the calling slot as the one to keep, so data 255 stops every other task but
            // not this one.
            case 25:
                stopMatchingTasks(data, taskIdx);
                return;
            case 22:
                Actor.player.onHit(data);
                return;
            case 40:
                Actor.player.tryPickUp(data);
                return;
            case 18:
                Actor.player.spawnClones(data);
                return;
            case 23:
                Actor.player.setTimerSeconds(data);
                return;
            case 52:
                Actor.player.animPhase = (byte) data;
                Actor.player.resetState();
                return;
            case 26:
                if (data == 1) {
                    PlayerActor.paused = true;
                    return;
                } else {
                    PlayerActor.paused = false;
                    return;
                }
            // Sets aiState 3, 4 or 127 for ids 27, 28 and 29, but only on a unit GameLogic reports
            // as active.
            case 27:
            case 28:
            case 29:
                if (GameLogic.isUnitActive(data)) {
                    if (id == 27) {
                        Actor.actors[data].aiState = 3;
                        return;
                    } else if (id == 28) {
                        Actor.actors[data].aiState = 4;
                        return;
                    } else {
                        Actor.actors[data].aiState = 127;
                        return;
                    }
                }
                return;
            case 30:
                // Offsets 22528 and 26112 are 88 and 102 pixels in 8-bit fixed point, added to the
                // camera target. The stats[5] bit with value 2 is the mark that event 31 checks
                // for.
                Actor actor = Actor.actors[data];
                if (actor != null) {
                    ActorLogic.setState(4, actor);
                    actor.stats[5] = GameState.setFlag(actor.stats[5], 2);
                    actor.stats[2] = GameState.camTargetX;
                    actor.stats[3] = GameState.camTargetY;
                    actor.stats[2] = actor.stats[2] + 22528;
                    actor.stats[3] = actor.stats[3] + 26112;
                    return;
                }
                return;
            case 31:
                actor = Actor.actors[data];
                // Acts only on an actor that event 30 has marked, and it clears all of stats[5].
                if (actor != null && (actor.stats[5] & 2) != 0) {
                    Actor.player.setFlags(536870912);
                    FixedMath.setCameraMode(0);
                    actor.stats[5] = 0;
                    actor.aiState = 10;
                    return;
                }
                return;
            // Unlike id 7 there is no catch, so an actor that is not a TankUnit throws
            // ClassCastException out of executeTask; updateTasks catches it when the event runs
            // from there.
            case 32:
                TankUnit tank = (TankUnit) Actor.actors[data];
                tank.enableBoost();
                tank.stopMoving();
                return;
            case 33:
                tank = (TankUnit) Actor.actors[data];
                tank.disableBoost();
                return;
            // Ignored in immediate mode, so runTask never spawns these.
            case 35:
                if (!immediate) {
                    int type41Count = 0;
                    if (Actor.spawnQueue != null) {
                        Actor[] activeUnits = Actor.spawnQueue;
                        int count = activeUnits.length;
                        for (int j = 0; j < count; j++) {
                            if (activeUnits[j] != null && activeUnits[j].aiType == 41) {
                                type41Count++;
                            }
                        }
                    }
                    // Spawns only while fewer than two aiType 41 actors are queued; the new one
                    // stores data in stats[1].
                    if (type41Count < 2) {
                        int[] pos = new int[2];
                        // Offsets are camera-relative in 8-bit fixed point: the random x part
                        // spans 44 to 132 pixels and the y offset 56320 is 220 pixels.
                        pos[0] = (GameState.cameraPos[0] << 8) + GameState.randomRange(11264, 33792);
                        pos[1] = (GameState.cameraPos[1] << 8) + 56320;
                        int[] spd = new int[2];
                        FixedMath.setFromPolar(1632, GameState.cameraVec[0], spd);
                        actor = new Actor(15, 1, pos, (byte) 41);
                        actor.zOffset = 76800;
                        FixedMath.copy2(actor.velocity, spd);
                        actor.stats[1] = data;
                        GameLogic.addUnit(actor);
                        return;
                    }
                    return;
                }
                return;
            // Turns the player to face the bounds of Actor.actors[data & 255].
            case 36:
                int[] bounds = Actor.actors[data & 255].getBounds();
                PlayerActor.instance.faceRect(bounds);
                return;
            case 37:
                // Bounds are x, y, width, height in pixels; the width is kept as it is in
                // stats[2], while the height is scaled to fixed point as the step length.
                int[] targetRect = Actor.actors[data & 255].getBounds();
                int[] targetOffset = FixedMath.newVec2(targetRect[0] << 8, targetRect[1] << 8);
                int targetW = targetRect[2];
                int targetH = targetRect[3] << 8;
                spawned = new Actor(1, 166, targetOffset, (byte) 43);
                GameLogic.addUnit(spawned);
                // The new actor moves from the target toward the hero by targetH per step, and
                // stats[1] holds the number of steps. At 100 pixels away (25600) with height 10
                // (2560), that gives 10.
                int[] toHero = FixedMath.minus2(Actor.player.position, targetOffset);
                int[] move = new int[2];
                FixedMath.normalize2(toHero, move);
                FixedMath.scale2InPlace(targetH, move);
                FixedMath.copy2(spawned.velocity, move);
                // A target with zero height makes this division throw ArithmeticException.
                spawned.stats[1] = FixedMath.length2(toHero) / targetH;
                spawned.stats[2] = targetW;
                return;
            // Selects the key bit from data and adds a second bit for some values: data 2 gives 4
            // | 1024, 4 gives 16 | 4096, 6 gives 64 | 8192 and 8 gives 256 | 2048.
            case 38:
                GameState.spawnOffset = data;
                GameState.interactKey = 1 << data;
                if (GameState.interactKey == 4) {
                    GameState.interactKey |= 1024;
                } else if (GameState.interactKey == 16) {
                    GameState.interactKey |= 4096;
                } else if (GameState.interactKey == 64) {
                    GameState.interactKey |= 8192;
                } else if (GameState.interactKey == 256) {
                    GameState.interactKey |= 2048;
                }
                // Starts tracking from a clean state that event 39 later checks: autoAim false, no
                // tracked actor, and a spawn point at the player's x with y taken from bounds[1].
                GameState.flagCount = 0;
                GameState.trackingEnabled = true;
                GameState.autoAim = false;
                GameState.spawnTemplate = FixedMath.copyOf2(PlayerActor.instance.position);
                GameState.spawnTemplate[1] = PlayerActor.instance.bounds[1];
                GameState.trackedActorIndex = -1;
                return;
            case 39:
                checkMonitorKey(data);
                return;
            case 43:
                FixedMath.startEffect(data);
                return;
            // Ids 41 and 42 set and clear bit 1 of a slot actor's mode; empty entries are ignored,
            // and 42 also checks that the slot has an actor array.
            case 41:
                if (GameState.actorsPerSlot[taskIdx][data] != null) {
                    GameState.actorsPerSlot[taskIdx][data].mode = GameState.setFlag(GameState.actorsPerSlot[taskIdx][data].mode, 1);
                    return;
                }
                return;
            case 42:
                if (!(GameState.actorsPerSlot[taskIdx] == null || GameState.actorsPerSlot[taskIdx][data] == null)) {
                    GameState.actorsPerSlot[taskIdx][data].mode = GameState.clearFlag(GameState.actorsPerSlot[taskIdx][data].mode, 1);
                    return;
                }
                return;
            // Shifting by 4 and halving is data times 8, so data 5 sets a shift of 40.
            case 45:
                GameState.viewShift[0] = (data << 4) / 2;
                return;
            case 46:
                GameState.viewShift[1] = (data << 4) / 2;
                return;
            case 47:
                GameState.actorsPerSlot[taskIdx][data].setFlags(4096);
                return;
            // Sets the player's default frame from the low byte of data.
            case 48:
                Actor.player.setFrameDefault(data & 255);
                return;
            case 55:
                return;
            // Id 50 plays sound data through playSound with fixed arguments; id 51 uses playNow.
            case 50:
                GameState.playSound(data, false, 1);
                return;
            case 51:
                GameState.playNow(data);
                return;
            // Spawns a fixed actor whose aiState is the data byte, marked for update and given
            // flag 64.
            case 53:
                actor = new Actor(14, 33, 88, 110, (byte) 0, (byte) 64);
                actor.aiState = data;
                actor.zOffset = 2559744;
                actor.needsUpdate = true;
                actor.setFlags(64);
                GameLogic.addUnit(actor);
                return;
            // Only sets the player's menu flag; nothing else is done here.
            case 57:
                PlayerActor.inMenu = true;
                return;
            default:
                return;
        }
    }

    /**
     * Ends tracking and deactivates the tracked actor, if one was set. Only when autoAim has been
     * set true since event 38 reset it is the new task started.
     */
    private static void checkMonitorKey(int taskId) {
        GameState.trackingEnabled = false;
        if (!(GameState.trackedActorIndex == -1 || Actor.spawnQueue[GameState.trackedActorIndex] == null)) {
            Actor.spawnQueue[GameState.trackedActorIndex].deactivate();
        }
        if (GameState.autoAim) {
            new StringBuffer().append("CheckMonitorKey successed, new task ID: ").append(taskId).toString();
            // Frees all three slots directly without stopTask, so anim bases and hasTasks are left
            // as they are; the new task then lands in slot 0.
            for (int i = 0; i < 3; i++) {
                GameState.actorsPerSlot[i] = null;
            }
            startTask(taskId, 0);
        }
    }

    /**
     * Frees the title font and the sprites at indices 44 to 46 before loading the tileset and
     * allocating the back buffer, with a garbage collection between steps. pendingGC is set for
     * the whole of this work.
     */
    public static void createBackBuffer() {
        GameState.pendingGC = true;
        if (GameState.titleFont != null) {
            if (GameState.sprites[45] != null) {
                GameState.sprites[45].release();
                GameState.sprites[45] = null;
            }
            GameState.titleFont = null;
        }
        GameState.releaseSprite(46);
        GameState.releaseSprite(44);
        GameState.collectGarbage();
        // The tileset loads after the frees and first collection, then a second collection runs
        // before the buffer allocation.
        GameScreens.loadTileset(GameState.level);
        GameState.collectGarbage();
        // bonusTime and bonusSecrets are the buffer's width and height in pixels; tiles are placed
        // in it modulo these sizes.
        GameState.backBuffer = Image.createImage(GameState.bonusTime, GameState.bonusSecrets);
        GameState.backGraphics = GameState.backBuffer.getGraphics();
        // The last pixel position becomes 0 and the last tile position -1, so the next scrollView
        // repaints the whole view.
        GameState.statSecrets = 0;
        GameState.statTotal = 0;
        GameState.statItems = -1;
        GameState.statTime = -1;
        GameState.pendingGC = false;
    }

    /**
     * Marks the scroll state unknown, so the next scrollView repaints the full view.
     */
    static void resetScrollState() {
        GameState.statItems = -1;
        GameState.statTime = -1;
        GameState.statSecrets = -1;
        GameState.statTotal = -1;
    }

    /**
     * Keeps the back buffer in line with a view at pixel newX, newY in 16-pixel tiles; layer is
     * not read. statSecrets and statTotal hold the last pixel position, and statItems and statTime
     * the last tile column and row.
     */
    static void scrollView(int layer, int newX, int newY) {
        int minCol;
        int minRow;
        int nx = newX / 16;
        int ny = newY / 16;
        int lx = GameState.statSecrets / 16;
        int ly = GameState.statTotal / 16;
        // Movement inside the same tile only records the pixel position, since no new tiles came
        // into view.
        if (nx == GameState.statItems && ny == GameState.statTime) {
            GameState.statSecrets = newX;
            GameState.statTotal = newY;
            return;
        }
        // Repaints the whole view when the state is unknown or the move spans at least the view's
        // width in tiles (bonusTotal) or its height (statKills).
        if (((GameState.statItems == -1 && GameState.statTime == -1) || FixedMath.abs(nx - lx) >= GameState.bonusTotal) || FixedMath.abs(ny - ly) >= GameState.statKills) {
            redrawRegion(nx, ny, nx + GameState.bonusTotal, ny + GameState.statKills);
        } else {
            // Redraw only the newly exposed column strip and row strip
            minCol = newX >= GameState.statSecrets ? lx : nx;
            minRow = newY >= GameState.statTotal ? ly : ny;
            // Example with bonusTotal 15 moving right from x 32 to 48 at the same row: lx 2 and nx
            // 3, so minCol 2 and maxCol 3, and the first call repaints column 17 across the view's
            // rows. The second call gets equal row bounds and draws nothing.
            int maxCol = nx + lx - minCol;
            int maxRow = ny + ly - minRow;
            int colStart = GameState.statSecrets < newX ? minCol + GameState.bonusTotal : minCol;
            int rowStart = GameState.statTotal <= newY ? maxRow : minRow;
            redrawRegion(colStart, rowStart, colStart - minCol + maxCol, rowStart + GameState.statKills);
            redrawRegion(maxCol, (GameState.statTotal >= newY ? 0 : GameState.statKills) + minRow, minCol + GameState.bonusTotal, (GameState.statTotal >= newY ? 0 : GameState.statKills) + maxRow);
        }
        GameState.statItems = nx;
        GameState.statTime = ny;
        GameState.statSecrets = newX;
        GameState.statTotal = newY;
    }

    /**
     * Paints the tiles in columns startX up to endX and rows startY up to endY into the back
     * buffer for every map layer.
     */
    private static void redrawRegion(int startX, int startY, int endX, int endY) {
        // Equal bounds on either axis mean an empty strip, which scrollView produces when the view
        // moved along one axis only.
        if (startX != endX && startY != endY) {
            GameState.backGraphics.setClip(0, 0, GameState.bonusTime, GameState.bonusSecrets);
            for (int col = startX; col < endX; col++) {
                for (int row = startY; row < endY; row++) {
                    // The map index runs row-major through mapCols, while the buffer position
                    // wraps by the buffer size, so each tile has one fixed spot in the buffer.
                    int index = col + (row * GameState.mapCols);
                    int x = (col << 4) % GameState.bonusTime;
                    int y = (row << 4) % GameState.bonusSecrets;
                    Graphics g = GameState.backGraphics;
                    // Layer 1 is left out while the player is under cover, so the tiles under that
                    // layer stay visible.
                    for (int layer = 0; layer < GameState.mapLayerCount; layer++) {
                        if (!GameState.playerUnderCover || layer != 1) {
                            GameScreens.drawTile(g, index, x, y, layer);
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the back buffer for the current camera, then draws it at x, y. Since the buffer
     * wraps, the camera offset splits it into four rectangles.
     */
    static void drawTiled(Graphics g, int x, int y) {
        int cx = GameState.cameraPos[0];
        int cy = GameState.cameraPos[1];
        scrollView(0, cx, cy);
        // The back buffer wraps around, so it is drawn in four quadrants
        int xr = cx % GameState.bonusTime;
        int yr = cy % GameState.bonusSecrets;
        int wl = GameState.bonusTime - xr;
        int hl = GameState.bonusSecrets - yr;
        int wr = GameState.bonusTime - wl;
        int hb = GameState.bonusSecrets - hl;
        // Example with buffer width 240 and camera x 300: xr is 60, so the left part shows buffer
        // columns 60 to 239 in a 180-pixel span and the right part shows columns 0 to 59.
        drawImageClipped(g, GameState.backBuffer, x, y, wl, hl, x - xr, y - yr);
        drawImageClipped(g, GameState.backBuffer, x + wl, y, wr, hl, x + wl, y - yr);
        drawImageClipped(g, GameState.backBuffer, x, y + hl, wl, hb, x - xr, y + hl);
        drawImageClipped(g, GameState.backBuffer, x + wl, y + hl, wr, hb, x + wl, y + hl);
    }

    /**
     * Clamps the target rectangle to a screen of bonusKills by bonusItems, sets it as the clip,
     * and draws the whole image at imageX, imageY with anchor 20, the MIDP TOP plus LEFT. The clip
     * replaces any clip g had and stays set afterward.
     */
    private static void drawImageClipped(Graphics g, Image image, int x, int y, int w, int h, int imageX, int imageY) {
        int px = x;
        int py = y;
        int pw = w;
        int ph = h;
        int cx = 0;
        int cy = 0;
        int cw = GameState.bonusKills;
        int ch = GameState.bonusItems;
        // A rectangle starting left of the screen loses its overhang: x -10 with width 50 becomes
        // x 0 with width 40.
        if (px < cx) {
            pw = px + pw;
            px = cx;
        }
        if (py < cy) {
            ph = py + ph;
            py = cy;
        }
        if (px + pw > cx + cw) {
            pw = (cx + cw) - px;
        }
        if (py + ph > cy + ch) {
            ph = (cy + ch) - py;
        }
        // Nothing is drawn when clamping leaves no width or height.
        if (pw > 0 && ph > 0 && py + ph >= 0) {
            if (py < 0) {
                g.setClip(px, 0, pw, ph);
            } else {
                g.setClip(px, py, pw, ph);
            }
            g.drawImage(image, imageX, imageY, 20);
        }
    }
}
