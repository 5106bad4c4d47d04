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
   private static int[][] tileGrid;
   private static int[] flagTable;
   private static int ruleCount;
   /**
    * Per-slot task state follows: accelX holds the script index, accelY the offset of its length
    * word, posX the end offset, posY the program counter, sizeX the opcodes executed and sizeY the
    * pending wait frames.
    */
   private static int counterR;
   private static int counterS;
   public static int frameCounter3;
   public static Graphics screenGraphics;
   private static int[] bufferK;
   private static int[] bufferO;
   private static int[] animFrames;
   private static int textPos;
   /**
    * Frames left in the current dialog pause; while above zero no new characters appear.
    */
   private static int coinCount;
   private static String currentText;
   private static int lastKey2;
   private static int ammoCount;
   private static boolean boxMode;
   private static boolean gameOver;
   public static String[] stringTable;
   private static byte[] palette;
   private static short[] shortTable;
   /**
    * Number of strings counted into defaultShortTable; it is not reset by buildStringIndex itself,
    * so loadScript zeroes it first.
    */
   private static short shortValue;
   private static byte[] dataBuffer;
   private static short[] defaultShortTable;
   static boolean hasBackdrop;
   public static byte[] saveBuffer;
   private static int[] taskIds;
   private static int[] taskStates;
   private static int[] accelX;
   private static int[] accelY;
   private static int[] posX;
   private static int[] posY;
   private static int[] sizeX;
   private static int[] sizeY;
   static Unit[][] entityLayers;
   private static int[][] animBases;
   /**
    * Per-slot age counters: queueTask sets a new task to 3 and lowers all three by one on each
    * queue, so the lowest value marks the slot started longest ago.
    */
   private static int[] hitPoints;
   static int cameraX;
   static int cameraY;
   static int cameraDestX;
   static int cameraDestY;
   static int activeGroup;
   private static int currentTaskSlot;
   private static String[] soundNames;
   private static byte[][] levelData2;
   private static Player musicPlayer;
   private static boolean[] optionFlags;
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
    * "Hi" shows. The second call reads '.', reaches the end (coinCount 20) and the '.' branch
    * overwrites that with 8.
    */
   private static void renderDialog() {
      gameOver = false;
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, 38);
      String suffix = "";
      if (coinCount > 0) {
         --coinCount;
         // During a pause the suffix appears only on even counts, which makes it blink.
         if (coinCount % 2 == 0) {
            suffix = Sprite.spacerString;
         }
      } else if (textPos < currentText.length()) {
         suffix = Sprite.spacerString;
         char ch = currentText.charAt(textPos);
         if (++textPos >= currentText.length()) {
            coinCount = 20;
         }

         if (ch == '?') {
            coinCount = 8;
         } else if (ch == ':') {
            coinCount = 8;
         }

         if (ch == '!') {
            coinCount = 8;
         } else if (ch == '.') {
            coinCount = 8;
         } else if (ch == ',') {
            coinCount = 4;
         } else if (textPos < currentText.length()) {
            ++textPos;
         }
      } else if (!boxMode) {
         gameOver = true;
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

         if (gameOver) {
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
      shortValue = 0;
      defaultShortTable = null;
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
      // length + 2. For lengths 3 and 0 (7 bytes), pos goes 0, 5, 7 and shortValue ends at 2.
      int pos;
      for(pos = 0; pos < dataBuffer.length; pos += 2) {
         pos += readShort(dataBuffer, pos);
         ++shortValue;
      }

      if (defaultShortTable != null) {
         defaultShortTable = null;
      }

      // Two spare slots hold the sentinels written below.
      defaultShortTable = new short[shortValue + 2];
      short offset = 0;
      int index;

      // Each entry stores the offset just past its length word. Continuing the example, entry 0 is
      // 2 and entry 1 is 7.
      for(index = 0; offset < dataBuffer.length; ++index) {
         defaultShortTable[index] = (short)(offset + 2);
         offset = (short)((short)(offset + readShort(dataBuffer, offset)) + 2);
      }

      // Sentinel after the last string, length + 2, so the last entry's length can be computed the
      // same way as the others: 9 - 7 - 2 = 0.
      defaultShortTable[index] = (short)(dataBuffer.length + 2);
      defaultShortTable[shortValue + 1] = (short)dataBuffer.length;
   }

   private static String getUtf8String(int idx) {
      if (palette == null) {
         return "";
      } else if (idx >= 0 && idx < shortTable.length) {
         // Masking reads offsets as unsigned, so offsets up to 65535 work. The length is the next
         // entry's start minus this start minus the next entry's 2-byte prefix. Decoding errors
         // yield "".
         int start = shortTable[idx] & '\uffff';
         int length = (shortTable[idx + 1] & '\uffff') - start;
         length -= 2;
         if (length == 0) {
            return "";
         } else {
            String result;
            try {
               result = new String(palette, start, length, "UTF-8");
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
      } else if (idx >= 0 && idx < defaultShortTable.length) {
         // Same computation as getUtf8String over dataBuffer: for entry 0 of the example, 7 - 2 -
         // 2 = 3 bytes from offset 2.
         int start = defaultShortTable[idx] & '\uffff';
         int length = (defaultShortTable[idx + 1] & '\uffff') - start;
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
      shortValue = 0;
      dataBuffer = null;
      defaultShortTable = null;
   }

   // Starts a task in a free slot, or flushes the oldest task and reuses its slot
   static void queueTask(int id, int unused) {
      hudDirty = true;
      lastChoice = -1;
      int slot;
      // Ages every slot before choosing one, so the task started most recently always has the
      // highest count.
      for(slot = 0; slot < 3; ++slot) {
         --hitPoints[slot];
      }

      for(slot = 0; slot < 3; ++slot) {
         if (entityLayers[slot] == null) {
            startTask(id, slot);
            hitPoints[slot] = 3;
            return;
         }
      }

      // Picks the lowest count; on a tie the lower slot index wins because only a strictly smaller
      // value replaces it.
      int oldest = 0;

      for(int other = 1; other < 3; ++other) {
         if (hitPoints[oldest] > hitPoints[other]) {
            oldest = other;
         }
      }

      // The displaced task is run to its end first, so its remaining opcodes still take effect
      // before its slot is reused.
      runTaskUntilWait(oldest);
      new StringBuffer().append("Caution, Flush task: ").append(oldest).append(", Start New Task: ").append(id).toString();
      startTask(id, oldest);
      hitPoints[oldest] = 3;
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
         accelX[slot] = -1;
      } else {
         accelX[slot] = 0;
         // Walks the scripts from offset 1, skipping 2 + length per script. For id 2 with lengths
         // 10 and 4, accelY goes 1, 13, 19 and the length at 19 is read.
         accelY[slot] = 1;
         posX[slot] = readShort(saveBuffer, accelY[slot]);

         while(accelX[slot] < id) {
            ++accelX[slot];
            accelY[slot] += 2 + posX[slot];
            posX[slot] = readShort(saveBuffer, accelY[slot]);
         }

         // Steps past the length word: posY becomes the program counter and posX the exclusive end
         // of the script.
         accelY[slot] += 2;
         new StringBuffer().append("TaskLength: ").append(posX[slot]).append(" bytes").toString();
         posX[slot] += accelY[slot];
         posY[slot] = accelY[slot];
         sizeX[slot] = 0;
         sizeY[slot] = 0;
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
      } while(posY[slot] < posX[slot] && sizeX[slot] != 0);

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
      if (posY[slot] == posX[slot] && sizeY[slot] == 0) {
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
            if (sizeY[slot] > 0) {
               --sizeY[slot];
               if (once) {
                  sizeY[slot] = 0;
                  return;
               }
               return;
            }

            if (posY[slot] >= posX[slot]) {
               break;
            }

            // Start of this opcode, kept so WaitEndAnim can rewind to it.
            int start = posY[slot];
            byte cmd = saveBuffer[posY[slot]++];
            ++sizeX[slot];
            switch(cmd) {
            case 11: {
               short x = readShort(saveBuffer, posY[slot]);
               posY[slot] += 2;
               short y = readShort(saveBuffer, posY[slot]);
               posY[slot] += 2;
               int speed = saveBuffer[posY[slot]++] & 255;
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
               int spriteId = saveBuffer[posY[slot]++] & 255;
               if (spriteId == 100) {
                  ++posY[slot];
                  int textId = saveBuffer[posY[slot]++] & 255;
                  short x = readShort(saveBuffer, posY[slot]);
                  posY[slot] += 2;
                  short y = readShort(saveBuffer, posY[slot]);
                  posY[slot] += 2;
                  ++posY[slot];
                  // Text ids are 1-based here, so id 1 reads string 0 of the palette table.
                  setBubble(getUtf8String(textId - 1), x, y);
                  break;
               }
               if (spriteId == 99) {
                  int kind = saveBuffer[posY[slot]++] & 255;
                  int type = saveBuffer[posY[slot]++] & 255;
                  short x = readShort(saveBuffer, posY[slot]);
                  posY[slot] += 2;
                  short y = readShort(saveBuffer, posY[slot]);
                  posY[slot] += 2;
                  int param = saveBuffer[posY[slot]++] & 255;
                  Unit.engine.spawnObject(param, kind, type, x, y);
                  break;
               }
               int kind = saveBuffer[posY[slot]++] & 255;
               int type = saveBuffer[posY[slot]++] & 255;
               short x = readShort(saveBuffer, posY[slot]);
               posY[slot] += 2;
               short y = readShort(saveBuffer, posY[slot]);
               posY[slot] += 2;
               int param = saveBuffer[posY[slot]++] & 255;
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
               int spriteId = saveBuffer[posY[slot]++] & 255;
               new StringBuffer().append("Sprite[").append(spriteId).append("].Delete();").toString();
               entityLayers[slot][spriteId] = null;
               break;
            }
            case 23: {
               int spriteId = saveBuffer[posY[slot]++] & 255;
               // Opcodes 23 and 24 take a 4-byte mask that is set or cleared in the unit's flags.
               int val = readInt(saveBuffer, posY[slot]);
               posY[slot] += 4;
               new StringBuffer().append("Sprite[").append(spriteId).append("].AddFlags(0x").append(Integer.toHexString(val)).append(");").toString();
               entityLayers[slot][spriteId].flags |= val;
               break;
            }
            case 24: {
               int spriteId = saveBuffer[posY[slot]++] & 255;
               int val = readInt(saveBuffer, posY[slot]);
               posY[slot] += 4;
               new StringBuffer().append("Sprite[").append(spriteId).append("].RemoveFlags(0x").append(Integer.toHexString(val)).append(");").toString();
               entityLayers[slot][spriteId].flags &= ~val;
               break;
            }
            case 26: {
               int spriteId = saveBuffer[posY[slot]++] & 255;
               int animId = saveBuffer[posY[slot]++] & 255;
               new StringBuffer().append("Sprite[").append(spriteId).append("].SetAnim(").append(animId).append(");").toString();
               entityLayers[slot][spriteId].setAnimation(animId);
               break;
            }
            case 27: {
               int spriteId = saveBuffer[posY[slot]++] & 255;
               int animIndex = saveBuffer[posY[slot]++] & 255;
               int baseIndex = saveBuffer[posY[slot]++] & 255;
               new StringBuffer().append("Sprite[").append(spriteId).append("].SetAnimEx(").append(animIndex).append(", ").append(baseIndex).append(");").toString();
               // The effective animation is the operand plus the base stored by opcode 46 for this
               // slot.
               entityLayers[slot][spriteId].setAnimation(animIndex + animBases[slot][baseIndex]);
               break;
            }
            case 29: {
               int spriteId = saveBuffer[posY[slot]++] & 255;
               new StringBuffer().append("Sprite[").append(spriteId).append("].ApplyAnimOff();").toString();
               // Consumes its operand and changes nothing.
               break;
            }
            case 30: {
               int spriteId = saveBuffer[posY[slot]++] & 255;
               short x = readShort(saveBuffer, posY[slot]);
               posY[slot] += 2;
               short y = readShort(saveBuffer, posY[slot]);
               posY[slot] += 2;
               new StringBuffer().append("Sprite[").append(spriteId).append("].SetPos(").append(x).append(", ").append(y).append(");").toString();
               entityLayers[slot][spriteId].position[0] = x << 8;
               entityLayers[slot][spriteId].position[1] = y << 8;
               break;
            }
            case 31: {
               int spriteId = saveBuffer[posY[slot]++] & 255;
               short x = readShort(saveBuffer, posY[slot]);
               posY[slot] += 2;
               short y = readShort(saveBuffer, posY[slot]);
               posY[slot] += 2;
               entityLayers[slot][spriteId].velocity[0] = x << 8;
               entityLayers[slot][spriteId].velocity[1] = y << 8;
               new StringBuffer().append("Sprite[").append(spriteId).append("].SetSpeed(").append(x).append(", ").append(y).append(");").toString();
               break;
            }
            case 33: {
               int spriteId = saveBuffer[posY[slot]++] & 255;
               int val = saveBuffer[posY[slot]++] & 255;
               new StringBuffer().append("Sprite[").append(spriteId).append("].SetPalette(").append(val).append(");").toString();
               ((Unit)entityLayers[slot][spriteId]).counter = val;
               break;
            }
            case 41: {
               int spriteId = saveBuffer[posY[slot]++] & 255;
               new StringBuffer().append("WaitEndAnim(").append(spriteId).append(");").toString();
               if (!once && !entityLayers[slot][spriteId].isLastFrame()) {
                  // replay this opcode on the next update
                  posY[slot] = start;
                  // Undoes this opcode's count, since it will be replayed.
                  --sizeX[slot];
                  return;
               }
               break;
            }
            case 42: {
               int frames = saveBuffer[posY[slot]++] & 255;
               new StringBuffer().append("Wait(").append(frames).append(");").toString();
               // Sets the wait only; the loop's next pass starts counting it down.
               sizeY[slot] = frames;
               break;
            }
            case 43: {
               int id = saveBuffer[posY[slot]++] & 255;
               int arg = saveBuffer[posY[slot]++] & 255;
               new StringBuffer().append("Event(").append(id).append(", ").append(arg).append(");").toString();
               // Passes the slot and mode on, so the event can act on this task.
               triggerEvent(id, arg, slot, once);
               break;
            }
            // Returns straight after queueing, skipping the end-of-script check.
            case 44:
               queueTask(saveBuffer[posY[slot]++] & 255, 0);
               return;
            case 46: {
               int baseIndex = saveBuffer[posY[slot]++] & 255;
               int base = saveBuffer[posY[slot]++] & 255;
               new StringBuffer().append("SetAnimBase(").append(baseIndex).append(", ").append(base).append(");").toString();
               animBases[slot][baseIndex] = base;
               break;
            }
            default:
               // An unknown opcode consumes only its own byte, and interpretation continues with
               // the next one.
               new StringBuffer().append("ERROR !!! (Instr: ").append(sizeX[slot]).append(",  OpCodePos: ").append(posY[slot]).append("/").append(posX[slot]).append(")").toString();
               break;
            }

            if (posY[slot] == posX[slot]) {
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
