/*
 * Runs a small bytecode script interpreter for scripted scenes and draws a typewriter-style dialog
 * box. Scripts sit back to back in saveBuffer, each as a 2-byte length followed by its opcodes. Up
 * to three tasks run at once, each in a slot of parallel arrays plus a layer of 100 Units and 32
 * animation bases. queueTask and startTask choose a slot and locate the script, updateTasks
 * advances each live slot one step per call, and runTaskUntilWait drains a script without
 * honouring waits. Dialog and bubble text come from two length-prefixed string tables indexed by
 * offset arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * All state is static, so every slot array and string table is shared by all callers and is not
 * reset between scenes unless a method below clears it.
 */
public final class GameScreen extends Canvas implements Runnable {
   private static int[][] compassVectors;
   private static int[] directionOrigin;
   private static int ruleCount;
   /**
    * Per-slot task state follows: taskScript holds the script index, taskScriptStart the offset of
    * its length word, taskEnd the end offset, taskPc the program counter, taskOpCount the opcodes
    * executed and taskWait the pending wait frames.
    */
   private static int resumeSound;
   private static int counterS;
   public static int frameCounter3;
   public static Graphics screenGraphics;
   private static int[] libOffsets;
   private static int[] bufferO;
   private static int[] animFrames;
   private static int textPos;
   /**
    * Frames left in the current dialog pause; while above zero no new characters appear.
    */
   private static int dialogPause;
   private static String currentText;
   private static int lastKey2;
   private static int ammoCount;
   private static boolean boxMode;
   private static boolean dialogWaiting;
   public static String[] stringTable;
   private static byte[] utf8Strings;
   private static short[] utf8Offsets;
   /**
    * Number of strings counted into stringOffsets; it is not reset by buildStringIndex itself,
    * so loadScript zeroes it first.
    */
   private static short stringCount;
   private static byte[] dataBuffer;
   private static short[] stringOffsets;
   static boolean hasBackdrop;
   public static byte[] saveBuffer;
   private static int[] taskIds;
   private static int[] taskStates;
   private static int[] taskScript;
   private static int[] taskScriptStart;
   private static int[] taskEnd;
   private static int[] taskPc;
   private static int[] taskOpCount;
   private static int[] taskWait;
   static Unit[][] entityLayers;
   private static int[][] animBases;
   /**
    * Per-slot age counters: queueTask sets a new task to 3 and lowers all three by one on each
    * queue, so the lowest value marks the slot started longest ago.
    */
   private static int[] taskAges;
   static int cameraX;
   static int cameraY;
   static int cameraDestX;
   static int cameraDestY;
   static int activeGroup;
   private static int currentTaskSlot;
   private static String[] libraryNames;
   private static byte[][] levelData2;
   private static Player musicPlayer;
   private static boolean[] channelFlags;
   private static long[] soundTimes;
   public static Sprite textRenderer;
   private static boolean hudDirty;
   private static int cameraMode;
   /**
    * Read by opcode 11 as the current camera position in whole pixels before it is scaled to 8-bit
    * fixed point.
    */
   public static int[] cameraPos;
   static int lastChoice;

   /**
    * Each call draws one frame, reveals text and counts pause frames. Tracing "Hi.": the first
    * call reads 'H', sets textPos to 1, then skips ahead to 2 because 'H' is not punctuation, so
    * "Hi" shows. The second call reads '.', reaches the end (dialogPause 20) and the '.' branch
    * overwrites that with 8.
    */
   private static void renderDialog() {
      dialogWaiting = false;
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, 38);
      String suffix = "";
      if (dialogPause > 0) {
         --dialogPause;
         // During a pause the suffix appears only on even counts, which makes it blink.
         if (dialogPause % 2 == 0) {
            suffix = Sprite.spacerString;
         }
      } else if (textPos < currentText.length()) {
         suffix = Sprite.spacerString;
         char ch = currentText.charAt(textPos);
         if (++textPos >= currentText.length()) {
            dialogPause = 20;
         }

         if (ch == '?') {
            dialogPause = 8;
         } else if (ch == ':') {
            dialogPause = 8;
         }

         if (ch == '!') {
            dialogPause = 8;
         } else if (ch == '.') {
            dialogPause = 8;
         } else if (ch == ',') {
            dialogPause = 4;
         } else if (textPos < currentText.length()) {
            ++textPos;
         }
      } else if (!boxMode) {
         dialogWaiting = true;
         if (frameCounter3 % 10 < 5) {
            suffix = Sprite.spacerString;
            textRenderer.setPalette(0);
            textRenderer.drawTextBlock(screenGraphics, stringTable[100], 88, 38, 33);
         }
      }

      // In boxMode the same blinking prompt is drawn lower, at y 154, whether or not the text is
      // finished.
      if (boxMode && frameCounter3 % 10 < 5) {
         suffix = Sprite.spacerString;
         textRenderer.setPalette(0);
         textRenderer.drawTextBlock(screenGraphics, stringTable[100], 88, 154, 33);
      }

      String shown = new StringBuffer().append(currentText.substring(0, textPos)).append(suffix).toString();
      textRenderer.setPalette(0);

      // A failure while drawing is swallowed, so only this frame's text is lost and the next call
      // tries again.
      try {
         if (boxMode) {
            textRenderer.drawLines(screenGraphics, shown, 18, 5 + lastKey2, 20, 3 + ammoCount);
            return;
         }

         if (dialogWaiting) {
            // In the waiting state the last argument is 1 when the text has a line break and 2
            // otherwise; normal text uses 3 and boxMode uses 3 + ammoCount.
            if (shown.indexOf('\n') != -1) {
               textRenderer.drawLines(screenGraphics, shown, 18, 5, 20, 1);
               return;
            }

            textRenderer.drawLines(screenGraphics, shown, 18, 5, 20, 2);
            return;
         }

         textRenderer.drawLines(screenGraphics, shown, 18, 5, 20, 3);
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Resets the string state first, so when the entry is missing dataBuffer stays null and
    * getString returns "" for every index. The library is closed on both paths.
    */
   private static void loadScript(int fileId) {
      stringCount = 0;
      stringOffsets = null;
      dataBuffer = null;
      openLibrary("/comm", false);
      if ((dataBuffer = getLibEntry(fileId, true)) == null) {
         closeLibrary();
      } else {
         buildStringIndex((byte[])null);
         closeLibrary();
      }
   }

   // Builds the offset table of the length-prefixed strings held in dataBuffer
   private static void buildStringIndex(byte[] data) {
      if (data != null) {
         dataBuffer = data;
      }

      // First pass counts entries: each is a 2-byte length then that many bytes, so pos moves by
      // length + 2. For lengths 3 and 0 (7 bytes), pos goes 0, 5, 7 and stringCount ends at 2.
      int pos;
      for(pos = 0; pos < dataBuffer.length; pos += 2) {
         pos += readShort(dataBuffer, pos);
         ++stringCount;
      }

      if (stringOffsets != null) {
         stringOffsets = null;
      }

      // Two spare slots hold the sentinels written below.
      stringOffsets = new short[stringCount + 2];
      short offset = 0;
      int index;

      // Each entry stores the offset just past its length word. Continuing the example, entry 0 is
      // 2 and entry 1 is 7.
      for(index = 0; offset < dataBuffer.length; ++index) {
         stringOffsets[index] = (short)(offset + 2);
         offset = (short)((short)(offset + readShort(dataBuffer, offset)) + 2);
      }

      // Sentinel after the last string, length + 2, so the last entry's length can be computed the
      // same way as the others: 9 - 7 - 2 = 0.
      stringOffsets[index] = (short)(dataBuffer.length + 2);
      stringOffsets[stringCount + 1] = (short)dataBuffer.length;
   }

   private static String getUtf8String(int idx) {
      if (utf8Strings == null) {
         return "";
      } else if (idx >= 0 && idx < utf8Offsets.length) {
         // Masking reads offsets as unsigned, so offsets up to 65535 work. The length is the next
         // entry's start minus this start minus the next entry's 2-byte prefix. Decoding errors
         // yield "".
         int start = utf8Offsets[idx] & '\uffff';
         int length = (utf8Offsets[idx + 1] & '\uffff') - start;
         length -= 2;
         if (length == 0) {
            return "";
         } else {
            String result;
            try {
               result = new String(utf8Strings, start, length, "UTF-8");
            } catch (Exception e) {
               return "";
            }

            return result;
         }
      } else {
         return "";
      }
   }

   private static String getString(int idx) {
      if (dataBuffer == null) {
         return "";
      } else if (idx >= 0 && idx < stringOffsets.length) {
         // Same computation as getUtf8String over dataBuffer: for entry 0 of the example, 7 - 2 -
         // 2 = 3 bytes from offset 2.
         int start = stringOffsets[idx] & '\uffff';
         int length = (stringOffsets[idx + 1] & '\uffff') - start;
         length -= 2;
         if (length == 0) {
            return "";
         } else {
            String result;
            try {
               result = new String(dataBuffer, start, length, "UTF-8");
            } catch (Exception e) {
               return "";
            }

            return result;
         }
      } else {
         return "";
      }
   }

   private static String[] getStringArray(int first, int last) {
      // Fills indices 0 through last, so the array holds last + 1 strings.
      String[] strings = new String[last + 1];

      for(int index = 0; index <= last; ++index) {
         strings[index] = getString(index);
      }

      return strings;
   }

   /**
    * After this call getString returns "" until loadScript runs again.
    */
   private static void clearStrings() {
      stringCount = 0;
      dataBuffer = null;
      stringOffsets = null;
   }

   // Starts a task in a free slot, or flushes the oldest task and reuses its slot
   static void queueTask(int id, int unused) {
      hudDirty = true;
      lastChoice = -1;
      int slot;
      // Ages every slot before choosing one, so the task started most recently always has the
      // highest count.
      for(slot = 0; slot < 3; ++slot) {
         --taskAges[slot];
      }

      for(slot = 0; slot < 3; ++slot) {
         if (entityLayers[slot] == null) {
            startTask(id, slot);
            taskAges[slot] = 3;
            return;
         }
      }

      // Picks the lowest count; on a tie the lower slot index wins because only a strictly smaller
      // value replaces it.
      int oldest = 0;

      for(int other = 1; other < 3; ++other) {
         if (taskAges[oldest] > taskAges[other]) {
            oldest = other;
         }
      }

      // The displaced task is run to its end first, so its remaining opcodes still take effect
      // before its slot is reused.
      runTaskUntilWait(oldest);
      new StringBuffer().append("Caution, Flush task: ").append(oldest).append(", Start New Task: ").append(id).toString();
      startTask(id, oldest);
      taskAges[oldest] = 3;
   }

   private static void startTask(int id, int slot) {
      hudDirty = true;
      lastChoice = -1;
      new StringBuffer().append("StartTask(").append(id).append(")").toString();
      taskIds[slot] = id;
      hasBackdrop = true;
      taskStates[slot] = 19;
      // A negative id only records -1 and allocates no layer, so the slot still counts as free.
      if (id < 0) {
         taskScript[slot] = -1;
      } else {
         taskScript[slot] = 0;
         // Walks the scripts from offset 1, skipping 2 + length per script. For id 2 with lengths
         // 10 and 4, taskScriptStart goes 1, 13, 19 and the length at 19 is read.
         taskScriptStart[slot] = 1;
         taskEnd[slot] = readShort(saveBuffer, taskScriptStart[slot]);

         while(taskScript[slot] < id) {
            ++taskScript[slot];
            taskScriptStart[slot] += 2 + taskEnd[slot];
            taskEnd[slot] = readShort(saveBuffer, taskScriptStart[slot]);
         }

         // Steps past the length word: taskPc becomes the program counter and taskEnd the exclusive
         // end of the script.
         taskScriptStart[slot] += 2;
         new StringBuffer().append("TaskLength: ").append(taskEnd[slot]).append(" bytes").toString();
         taskEnd[slot] += taskScriptStart[slot];
         taskPc[slot] = taskScriptStart[slot];
         taskOpCount[slot] = 0;
         taskWait[slot] = 0;
         entityLayers[slot] = new Unit[100];
         animBases[slot] = new int[32];
         // Runs the new script at once, up to its first wait or end.
         executeTask(false, slot);
      }
   }

   private static void runAllTasks() {
      hudDirty = true;

      for(int slot = 0; slot < entityLayers.length; ++slot) {
         if (entityLayers[slot] != null) {
            runTaskUntilWait(slot);
         }
      }

   }

   private static void runTaskUntilWait(int slot) {
      hudDirty = true;

      // Each pass also advances the slot's sprites one step. The loop ends at the end of the
      // script; waits are dropped and WaitEndAnim does not block in this mode.
      do {
         executeTask(true, slot);
      } while(taskPc[slot] < taskEnd[slot] && taskOpCount[slot] != 0);

   }

   static void stopTaskById(int id) {
      stopTasks(id, -1);
   }

   // An id of 255 stops every task except the given slot
   private static void stopTasks(int id, int except) {
      int slot;
      if (id == 255) {
         for(slot = 0; slot < 3; ++slot) {
            if (slot != except) {
               stopTaskSlot(slot);
            }
         }
      } else {
         // Only the first running slot with a matching id is stopped.
         for(slot = 0; slot < 3; ++slot) {
            if (entityLayers[slot] != null && taskIds[slot] == id) {
               stopTaskSlot(slot);
               return;
            }
         }
      }

   }

   static void stopAllTasks() {
      for(int slot = 0; slot < 3; ++slot) {
         if (entityLayers[slot] != null) {
            stopTaskSlot(slot);
         }
      }

   }

   private static void stopTaskSlot(int slot) {
      new StringBuffer().append("StopTask()").append(slot).toString();
      // hasBackdrop stays true only while some other slot still has a live layer.
      hasBackdrop = false;

      for(int other = 0; other < 3; ++other) {
         if (other != slot && entityLayers[other] != null) {
            hasBackdrop = true;
            break;
         }
      }

      // Clearing the layer is what marks the slot free for queueTask; the other per-slot values
      // are left as they were.
      entityLayers[slot] = null;
      animBases[slot] = null;
      // Recentres the view only when cameraMode is 0 and the engine exists and is not busy.
      if (0 == cameraMode && Unit.engine != null && !Unit.engine.isBusy()) {
         centerOnPlayer();
      }

   }

   private static void updateTasks() {
      for(int slot = 0; slot < entityLayers.length; ++slot) {
         if (entityLayers[slot] != null) {
            // An exception is printed and the slot is left running, so it is tried again on the
            // next call.
            try {
               executeTask(false, slot);
            } catch (Exception e) {
               new StringBuffer().append("Error in update Task ").append(slot).toString();
               e.printStackTrace();
            }
         }
      }

   }

   // Updates the task's sprites, then interprets its script opcodes until a wait or the end of the script
   private static void executeTask(boolean once, int slot) {
      // A slot ends only when its program counter has reached the end and no wait is pending;
      // reaching the end inside the loop returns and the stop happens on the following call.
      if (taskPc[slot] == taskEnd[slot] && taskWait[slot] == 0) {
         stopTaskSlot(slot);
      } else {
         for(int index = 0; index < 100; ++index) {
            Unit unit;
            // Units with this flag bit set are frozen: no movement, frame advance or update2.
            if ((unit = entityLayers[slot][index]) != null && (unit.flags & 536870912) == 0) {
               unit.applyVelocity();
               unit.advanceFrame();
               if (unit.actorType == 66) {
                  unit.update2();
               }
            }
         }

         while(true) {
            // A pending wait uses up one call. Wait(3) pauses the task, and the next opcode runs
            // on the fourth call. In once mode the wait is dropped entirely.
            if (taskWait[slot] > 0) {
               --taskWait[slot];
               if (once) {
                  taskWait[slot] = 0;
                  return;
               }
               return;
            }

            if (taskPc[slot] >= taskEnd[slot]) {
               break;
            }

            // Start of this opcode, kept so WaitEndAnim can rewind to it.
            int start = taskPc[slot];
            byte cmd = saveBuffer[taskPc[slot]++];
            ++taskOpCount[slot];
            switch(cmd) {
            case 11: {
               short x = readShort(saveBuffer, taskPc[slot]);
               taskPc[slot] += 2;
               short y = readShort(saveBuffer, taskPc[slot]);
               taskPc[slot] += 2;
               int speed = saveBuffer[taskPc[slot]++] & 255;
               new StringBuffer().append("Camera.MoveTo(").append(x).append(", ").append(y).append(", ").append(speed).append(");").toString();
               // Stores targets in 8-bit fixed point, so a target of 100 becomes 25600. Speed 0
               // jumps there at once; otherwise activeGroup keeps the speed.
               cameraDestX = x << 8;
               cameraDestY = y << 8;
               cameraX = cameraPos[0] << 8;
               cameraY = cameraPos[1] << 8;
               if (speed == 0) {
                  cameraX = cameraDestX;
                  cameraY = cameraDestY;
               }

               activeGroup = speed;
               if (speed == 0) {
                  setViewport(cameraX >> 8, cameraY >> 8);
               }
               break;
            }
            case 21: {
               // All three forms read 7 operand bytes, which keeps the program counter aligned
               // whichever branch runs.
               int spriteId = saveBuffer[taskPc[slot]++] & 255;
               if (spriteId == 100) {
                  ++taskPc[slot];
                  int textId = saveBuffer[taskPc[slot]++] & 255;
                  short x = readShort(saveBuffer, taskPc[slot]);
                  taskPc[slot] += 2;
                  short y = readShort(saveBuffer, taskPc[slot]);
                  taskPc[slot] += 2;
                  ++taskPc[slot];
                  // Text ids are 1-based here, so id 1 reads string 0 of the utf8Strings table.
                  setBubble(getUtf8String(textId - 1), x, y);
                  break;
               }
               if (spriteId == 99) {
                  int kind = saveBuffer[taskPc[slot]++] & 255;
                  int type = saveBuffer[taskPc[slot]++] & 255;
                  short x = readShort(saveBuffer, taskPc[slot]);
                  taskPc[slot] += 2;
                  short y = readShort(saveBuffer, taskPc[slot]);
                  taskPc[slot] += 2;
                  int param = saveBuffer[taskPc[slot]++] & 255;
                  Unit.engine.spawnObject(param, kind, type, x, y);
                  break;
               }
               int kind = saveBuffer[taskPc[slot]++] & 255;
               int type = saveBuffer[taskPc[slot]++] & 255;
               short x = readShort(saveBuffer, taskPc[slot]);
               taskPc[slot] += 2;
               short y = readShort(saveBuffer, taskPc[slot]);
               taskPc[slot] += 2;
               int param = saveBuffer[taskPc[slot]++] & 255;
               new StringBuffer().append("Sprite[").append(spriteId).append("].New(").append(kind).append(", ").append(type).append(", ").append(x).append(", ").append(y).append(", ").append(param).append(");").toString();
               // spriteId indexes the 100-entry layer. Kind 1 gives type 66, which gets update2
               // each frame; any other kind gives 55.
               entityLayers[slot][spriteId] = new Unit(type, x << 8, y << 8, param);
               if (kind == 1) {
                  entityLayers[slot][spriteId].actorType = 66;
                  break;
               }
               entityLayers[slot][spriteId].actorType = 55;
               break;
            }
            case 22: {
               int spriteId = saveBuffer[taskPc[slot]++] & 255;
               new StringBuffer().append("Sprite[").append(spriteId).append("].Delete();").toString();
               entityLayers[slot][spriteId] = null;
               break;
            }
            case 23: {
               int spriteId = saveBuffer[taskPc[slot]++] & 255;
               // Opcodes 23 and 24 take a 4-byte mask that is set or cleared in the unit's flags.
               int val = readInt(saveBuffer, taskPc[slot]);
               taskPc[slot] += 4;
               new StringBuffer().append("Sprite[").append(spriteId).append("].AddFlags(0x").append(Integer.toHexString(val)).append(");").toString();
               entityLayers[slot][spriteId].flags |= val;
               break;
            }
            case 24: {
               int spriteId = saveBuffer[taskPc[slot]++] & 255;
               int val = readInt(saveBuffer, taskPc[slot]);
               taskPc[slot] += 4;
               new StringBuffer().append("Sprite[").append(spriteId).append("].RemoveFlags(0x").append(Integer.toHexString(val)).append(");").toString();
               entityLayers[slot][spriteId].flags &= ~val;
               break;
            }
            case 26: {
               int spriteId = saveBuffer[taskPc[slot]++] & 255;
               int animId = saveBuffer[taskPc[slot]++] & 255;
               new StringBuffer().append("Sprite[").append(spriteId).append("].SetAnim(").append(animId).append(");").toString();
               entityLayers[slot][spriteId].setAnimation(animId);
               break;
            }
            case 27: {
               int spriteId = saveBuffer[taskPc[slot]++] & 255;
               int animIndex = saveBuffer[taskPc[slot]++] & 255;
               int baseIndex = saveBuffer[taskPc[slot]++] & 255;
               new StringBuffer().append("Sprite[").append(spriteId).append("].SetAnimEx(").append(animIndex).append(", ").append(baseIndex).append(");").toString();
               // The effective animation is the operand plus the base stored by opcode 46 for this
               // slot.
               entityLayers[slot][spriteId].setAnimation(animIndex + animBases[slot][baseIndex]);
               break;
            }
            case 29: {
               int spriteId = saveBuffer[taskPc[slot]++] & 255;
               new StringBuffer().append("Sprite[").append(spriteId).append("].ApplyAnimOff();").toString();
               // Consumes its operand and changes nothing.
               break;
            }
            case 30: {
               int spriteId = saveBuffer[taskPc[slot]++] & 255;
               short x = readShort(saveBuffer, taskPc[slot]);
               taskPc[slot] += 2;
               short y = readShort(saveBuffer, taskPc[slot]);
               taskPc[slot] += 2;
               new StringBuffer().append("Sprite[").append(spriteId).append("].SetPos(").append(x).append(", ").append(y).append(");").toString();
               entityLayers[slot][spriteId].position[0] = x << 8;
               entityLayers[slot][spriteId].position[1] = y << 8;
               break;
            }
            case 31: {
               int spriteId = saveBuffer[taskPc[slot]++] & 255;
               short x = readShort(saveBuffer, taskPc[slot]);
               taskPc[slot] += 2;
               short y = readShort(saveBuffer, taskPc[slot]);
               taskPc[slot] += 2;
               entityLayers[slot][spriteId].velocity[0] = x << 8;
               entityLayers[slot][spriteId].velocity[1] = y << 8;
               new StringBuffer().append("Sprite[").append(spriteId).append("].SetSpeed(").append(x).append(", ").append(y).append(");").toString();
               break;
            }
            case 33: {
               int spriteId = saveBuffer[taskPc[slot]++] & 255;
               int val = saveBuffer[taskPc[slot]++] & 255;
               new StringBuffer().append("Sprite[").append(spriteId).append("].SetPalette(").append(val).append(");").toString();
               ((Unit)entityLayers[slot][spriteId]).counter = val;
               break;
            }
            case 41: {
               int spriteId = saveBuffer[taskPc[slot]++] & 255;
               new StringBuffer().append("WaitEndAnim(").append(spriteId).append(");").toString();
               if (!once && !entityLayers[slot][spriteId].isLastFrame()) {
                  // replay this opcode on the next update
                  taskPc[slot] = start;
                  // Undoes this opcode's count, since it will be replayed.
                  --taskOpCount[slot];
                  return;
               }
               break;
            }
            case 42: {
               int frames = saveBuffer[taskPc[slot]++] & 255;
               new StringBuffer().append("Wait(").append(frames).append(");").toString();
               // Sets the wait only; the loop's next pass starts counting it down.
               taskWait[slot] = frames;
               break;
            }
            case 43: {
               int id = saveBuffer[taskPc[slot]++] & 255;
               int arg = saveBuffer[taskPc[slot]++] & 255;
               new StringBuffer().append("Event(").append(id).append(", ").append(arg).append(");").toString();
               // Passes the slot and mode on, so the event can act on this task.
               triggerEvent(id, arg, slot, once);
               break;
            }
            // Returns straight after queueing, skipping the end-of-script check.
            case 44:
               queueTask(saveBuffer[taskPc[slot]++] & 255, 0);
               return;
            case 46: {
               int baseIndex = saveBuffer[taskPc[slot]++] & 255;
               int base = saveBuffer[taskPc[slot]++] & 255;
               new StringBuffer().append("SetAnimBase(").append(baseIndex).append(", ").append(base).append(");").toString();
               animBases[slot][baseIndex] = base;
               break;
            }
            default:
               // An unknown opcode consumes only its own byte, and interpretation continues with
               // the next one.
               new StringBuffer().append("ERROR !!! (Instr: ").append(taskOpCount[slot]).append(",  OpCodePos: ").append(taskPc[slot]).append("/").append(taskEnd[slot]).append(")").toString();
               break;
            }

            if (taskPc[slot] == taskEnd[slot]) {
               return;
            }
         }

      }
   }

   /**
    * Runs an event the way opcode 43 does in normal mode.
    */
   static void runEventTask(int id, int arg, int slot) {
      triggerEvent(id, arg, slot, false);
   }
}
