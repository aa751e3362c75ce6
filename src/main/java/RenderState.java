/*
 * Runs a small bytecode interpreter in which each RenderState instance is one actor with its own
 * program counter, position, bounds and local variables, while static fields hold the shared actor
 * table, global registers, draw layers and loaded images. initialize builds actor 0, loads script
 * 0 from a bundled resource, creates three DrawBuffers and runs one tick. Each tick, updateActors
 * runs every live actor that is not culled until its script yields or ends; the actors queue draw
 * commands into the current layer, and the draw order is then bubble-sorted by depth plus y when
 * scripts ask for it. updateActors and paintAll each rotate one pair of the three layer indices,
 * so the layer filled during a tick is the one paintAll renders. Scripts switch scenes through
 * loadObjectSet and persist values through a fixed byte buffer kept in a record store.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class RenderState extends Viewport {
   /**
    * Image slots for standalone pictures, sized by extended opcode 148 and cleared by 149;
    * imageIndex picks the slot that opcodes 150, 152 and 153 use.
    */
   public static Image[] images = null;
   public static int imageIndex;
   /**
    * Decoded parts of the instruction being run. They are static, so they hold only for the
    * instruction in progress and are overwritten by the next one, whichever actor runs it.
    */
   private static int opcode;
   private static int flags;
   /**
    * Bit 5 of the instruction byte. When set, every operand read through readOperandByte,
    * readOperandShort or readInt is treated as a slot number and replaced by that slot's value.
    */
   private static boolean encodedOperands;
   /**
    * The loaded script, one element per byte, each sign-extended from a byte. Scripts read tables
    * from it through extended opcodes 69 and 70 and write into it through 196 and 198.
    */
   public static int[] bytecode;
   /**
    * Number of actor slots handed out so far. spawnActor reuses a null slot below this count
    * before it appends one, and it never lets the count pass 49.
    */
   public static int actorCount;
   /**
    * Indexed by actor id. A null entry is a free slot that spawnActor and addToOrder may reuse.
    */
   public static RenderState[] actors;
   public static int orderCount;
   /**
    * Run and draw order as indices into actors. The first orderCount entries are used; an entry of
    * -9999 or one that points at a null slot is skipped.
    */
   public static int[] actorOrder;
   public static int sortPasses;
   /**
    * Supplies per-frame offsets and sizes for actor bounds, and is passed to the layer renderer.
    */
   public static SpriteSheet objectSet;
   public static int scratchValue;
   public static int lastState;
   public static int tempCount;
   public static int maxActors;
   /**
    * Per-actor unit size behind scaleX, scaleY and the tile grid position. It starts as the map
    * tile size and is changed by the screen-attach modes of extended opcode 19.
    */
   public int cellWidth;
   public int cellHeight;
   /**
    * Three buffers rotated through tempLayer, currentLayer and drawLayer. The three indices always
    * stay a permutation of 0, 1 and 2, because each rotation only swaps two of them.
    */
   public static DrawBuffer[] layers;
   public static int tempLayer;
   public static int currentLayer;
   public static int drawLayer;
   /**
    * Taken from the first two bytes of the script resource on each loadScript.
    */
   public static int scriptCount;
   public static int scriptFlags;
   /**
    * Scene names set by extended opcodes 4, 3, 8 and 78, and read by loadObjectSet. A name of "*"
    * means no sprite sheet, or, for stringArg, use the map image name.
    */
   public static String mapImageName;
   public static String spriteImageName;
   public static String objectSetName;
   public static String stringArg;
   private static String mapName;
   public static int[] cacheKeys;
   public static int cacheKeyTemp = 0;
   private static int spriteHash = 0;
   private static int mapNameHash = 0;
   public static Font font;
   /**
    * Global registers. Slots 0-59 map straight to entries 0-59 and slots 120-127 to entries 59-66,
    * so slot 127 reaches entry 66, and slot 120 and slot 59 both reach entry 59.
    */
   public static int[] registers = new int[67];
   /**
    * Persistent values as 16-bit little-endian pairs. Index n in extended opcodes 40 and 41 uses
    * bytes 2n and 2n+1.
    */
   public static byte[] saveData = new byte[2600];
   public static Random random = new Random();
   /**
    * Set by a camera jump in extended opcode 82 and cleared at the start of each tick.
    */
   private static boolean cameraJumped;
   public static int cameraShake;
   /**
    * When set, updateActors frees the actor's slot instead of running it.
    */
   public boolean dead;
   /**
    * Index into bytecode of the next instruction. It persists across ticks, so a yielding opcode
    * resumes at the following instruction on the next tick.
    */
   public int pc;
   /**
    * A single return address. Any taken key branch or opcode 20 overwrites it, so calls do not
    * nest; opcode 21 returns to it or ends the actor when it is -1.
    */
   private int returnPc;
   /**
    * Saved by opcode 13 and jumped back to by opcode 14, giving one loop point per actor.
    */
   private int markPc;
   /**
    * Result of the last arithmetic, compare or extended query. The condition bits of each
    * instruction test it.
    */
   private int compareResult;
   private int animPhase;
   private int animTimer;
   /**
    * Set to 1 only when the latest isVisible call found the actor on screen.
    */
   private int onScreen;
   /**
    * 0 places the actor in world space, scrolled by the camera. Any other value pins it to the
    * screen, using the layouts chosen in extended opcode 19.
    */
   private int attachMode;
   /**
    * Tile margin used for culling in updateActors. -1 turns culling off.
    */
   public int cullMargin;
   /**
    * Base frame of the previous updateAnimation call. A change restarts the animation.
    */
   private int lastFrame;
   private int jumpTarget;
   /**
    * Frame whose offsets the bounds were last computed for. -1 forces the next updateBounds to
    * recompute.
    */
   private int frameIndex;
   public int worldX;
   public int worldY;
   /**
    * Added to worldY to give the sort key for the draw order.
    */
   public int depth;
   /**
    * Bounding box in world pixels, from the current frame, text block, box or image.
    */
   public int left;
   public int right;
   public int top;
   public int bottom;
   private int screenX;
   private int screenY;
   /**
    * Position in 1/128 pixel. worldX and worldY are these values shifted right by 7.
    */
   public int fixedX;
   public int fixedY;
   /**
    * Values taken from tileExtra by updateTile: the tile under the actor and, when the actor sits
    * on the last pixel row of its cell, the tile below.
    */
   private int nextTile;
   private int currentTile;
   /**
    * Pixel offset inside the current cell. moveBy carries it into tileColumn and tileRow.
    */
   private int subX;
   private int subY;
   private int tileColumn;
   private int tileRow;
   /**
    * Locals reached through slots 60 and up. The array has 37 entries, so only slots 60 to 96 fit.
    */
   private int[] localVars = new int[37];
   /**
    * Actor whose locals slots 128 and up reach. spawnActor sets it to the new actor and extended
    * opcode 33 sets it from a value.
    */
   private int currentActorIndex;
   /**
    * scriptId of the actor that spawned this one.
    */
   private int ownerId;
   public int scriptId;
   /**
    * Screen offset added in attached modes so that the cell grid is centred or anchored on the
    * screen.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Operand bytes of each 5-bit opcode, used to skip an instruction whose condition fails.
    * Example: opcode 9 takes one register byte and a 4-byte value, so its entry is 5; opcode 15
    * takes a key byte and a 2-byte target, so its entry is 3.
    */
   public static final int[] operandSizes = new int[]{0, 1, 0, 1, 1, 4, 2, 4, 1, 5, 2, 2, 2, 0, 0, 3, 3, 3, 2, 5, 2, 0, 1, 1, 2, 2, 2, 2, 2, 2, 3};

   /**
    * Sets up the interpreter for the first scene and returns true once done. The order matters:
    * actors must exist before loadScript, which uses actors[0] to find the resource, and the
    * layers must exist before updateActors, which resets one of them.
    */
   public static boolean initialize(String name) {
      // A one-slot table is enough for loadScript; resetActors then replaces it with the full
      // 50-slot tables.
      actors = new RenderState[1];
      actors[0] = new RenderState(0, 0);
      System.err.println("init script");
      loadScript(0, 0);
      tileOffsetX = 0;
      tileOffsetY = 0;
      resetActors();
      font = new Font();
      // Slot 0 holds the script index, 1 the map image name hash, 2 the sprite image name hash, 3
      // the object set name hash, and 4 the map name hash. The initial -1 makes the
      // first loadObjectSet load all of them.
      cacheKeys = new int[5];

      int i;
      for(i = 0; i < 5; ++i) {
         cacheKeys[i] = -1;
      }

      layers = new DrawBuffer[3];

      for(i = 0; i < 3; ++i) {
         layers[i] = new DrawBuffer();
      }

      tempLayer = 0;
      currentLayer = 1;
      drawLayer = 2;
      // Runs one tick at once so that actor 0 starts its script before the first frame is painted.
      updateActors();
      MainCanvas.updateEnabled = true;
      return true;
   }

   /**
    * Loads script number index into bytecode and returns true on success. The resource name is
    * fixed, so index picks a script inside it, and actorIndex only supplies the class used to find
    * the resource. If the resource is missing or a read fails, it returns false, and bytecode is
    * replaced only on success.
    */
   public static boolean loadScript(int index, int actorIndex) {
      InputStream in;
      // Without the sound flag, garbage collection is requested before and after the load.
      if(!MainCanvas.hasSound) {
         System.gc();
         System.gc();
         System.gc();
      }

      if((in = actors[actorIndex].getClass().getResourceAsStream(new StringBuffer().append("/allscripts").append(1).append(".bin").toString())) == null) {
         return false;
      } else {
         try {
            scriptCount = in.read();
            scriptFlags = in.read();
            // Header layout: count byte, flags byte, then a table of 3-byte offsets, one per
            // script.
            in.skip(index * 3);
            // 24-bit little-endian offset of the script body
            int offset = in.read() & 255 | (in.read() & 255) << 8 | (in.read() & 255) << 16;
            System.err.println(new StringBuffer().append("LoadScripts offset: ").append(offset).toString());
            // The stream is now at byte 2 + index*3 + 3, so this skip lands at byte 2 + offset,
            // which makes offsets relative to the start of the table. Example: index 1 and offset
            // 30 read bytes 5-7 and then skip 24 bytes, ending at byte 32.
            in.skip(offset - 3 - index * 3);
            int low = in.read();
            // The body starts with a 16-bit little-endian length and one ignored byte, followed by
            // that many script bytes.
            int length = (in.read() << 8 | low & 255) & 0xffff;
            in.skip(1L);
            bytecode = new int[length];

            for(int i = 0; i < length; ++i) {
               // Stored as signed bytes. Operand readers mask with 255 where they need unsigned
               // values.
               bytecode[i] = (byte)in.read();
            }

            in.close();
         } catch (IOException e) {
            return false;
         }

         if(!MainCanvas.hasSound) {
            System.gc();
            System.gc();
            System.gc();
         }

         return true;
      }
   }

   /**
    * Drops every running actor and restarts the tables with actor 0 at pc 0 as the only actor and
    * the only order entry.
    */
   public static void resetActors() {
      actorOrder = new int[50];
      orderCount = 1;
      actorCount = 1;
      actors = new RenderState[50];
      actors[0] = new RenderState(0, 0);
      actorOrder[0] = 0;
   }

   /**
    * Switches scenes. The object set, images and script are reloaded only when their name or index
    * changed. The level is then rebuilt and the actor table restarts with actor 0 at pc 0, which
    * gets cullMargin -1 and so is never culled.
    */
   public void loadObjectSet(int scriptIndex, int ownerScript) {
      fastMode = false;
      MainCanvas.speedMultiplier = 2;
      // The tables and level data are released before anything is loaded, and actorOrder stays
      // null until resetActors runs at the end.
      actorCount = 0;
      actors = new RenderState[1];
      actors[0] = new RenderState(0, 0);
      actorOrder = null;
      LevelController.levelTiles = null;
      LevelController.tileCache = null;
      if(!MainCanvas.hasSound) {
         System.gc();
         System.gc();
      }

      System.err.println(new StringBuffer().append("load objset ").append(objectSetName).toString());
      // The object set, and the font glyphs drawn from it, are rebuilt only when the name's hash
      // differs from the cached one.
      if(objectSetName != null) {
         cacheKeyTemp = objectSetName.hashCode();
         if(cacheKeyTemp != cacheKeys[3]) {
            objectSet = null;
            objectSet = new SpriteSheet(objectSetName, cacheKeyTemp == cacheKeys[3]);
            if(Font.fontCount > 0 && cacheKeyTemp != cacheKeys[3]) {
               font.initialize(objectSet);
            }

            cacheKeys[3] = cacheKeyTemp;
         }
      }

      // A null or "*" stringArg means the map is named like the map image.
      if(stringArg != null && !stringArg.equals("*")) {
         mapName = stringArg;
      } else {
         mapName = mapImageName;
      }

      if(mapImageName != null) {
         cacheKeyTemp = mapImageName.hashCode();
      } else {
         cacheKeyTemp = 0;
      }

      // spriteImageName is dereferenced here, so a scene needs one set, even if only to "*".
      spriteHash = spriteImageName.hashCode();
      if(mapName != null) {
         mapNameHash = mapName.hashCode();
      } else {
         mapNameHash = 0;
      }

      // reload the images only when one of them changed
      if(cacheKeyTemp != cacheKeys[1] || spriteHash != cacheKeys[2] || mapNameHash != cacheKeys[4]) {
         frontImage = null;
         backImage = null;
         if(mapImageName != null) {
            try {
               frontImage = Image.createImage(new StringBuffer().append("/").append(mapImageName).append(".png").toString());
            } catch (Exception e) {
            }
         } else {
            // No map image means fast mode: a plain 100 x 100 grid of 16-pixel tiles with no level
            // data or map rendering.
            fastMode = true;
         }

         marginBottom = 0;
         marginLeft = 0;
         marginRight = 0;
         marginTop = 0;
         // Pending margins are given in 1/64 of a cell and turned into pixels with this actor's
         // cell size. Example: 64 units with 16-pixel cells give 64*16*2 >> 7 = 16 pixels.
         if(marginsPending) {
            cellWidth = tileW;
            cellHeight = tileH;
            marginLeft = scaleX(marginLeftUnits) >> 7;
            marginTop = scaleY(marginTopUnits) >> 7;
            marginRight = scaleX(marginRightUnits) >> 7;
            marginBottom = scaleY(marginBottomUnits) >> 7;
            marginsPending = false;
         }

         viewWidth = screenWidth - marginLeft - marginRight;
         viewHeight = screenHeight - marginTop - marginBottom;
         halfViewWidth = viewWidth >> 1;
         halfViewHeight = viewHeight >> 1;
         // The view centre in 1/128 pixel, which the camera subtracts to get the top-left tile
         // offset.
         originX = halfViewWidth << 7;
         originY = halfViewHeight << 7;
         cacheKeys[1] = cacheKeyTemp;
         cacheKeys[4] = mapNameHash;
         if(!fastMode) {
            // frontColumns is set only when the map loads. With a failed load the bounds and
            // column count stay as they were.
            if(loadMap(mapName, 0, 0)) {
               updateBounds();
               frontColumns = frontImage.getWidth() / tileW;
            }
         } else {
            tileW = 16;
            tileH = 16;
            tileCols = 100;
            tileRows = 100;
            updateBounds();
         }

         // "*" means no sprite sheet: zero columns and tiles are recorded, and no image is loaded.
         if(spriteImageName.equals("*")) {
            backColumns = 0;
            backTiles = 0;
            cacheKeys[2] = spriteHash;
         } else {
            try {
               backImage = Image.createImage(new StringBuffer().append("/").append(spriteImageName).append(".png").toString());
            } catch (Exception e) {
            }

            // backColumns is the number of tile columns in the sheet and backTiles the total tile
            // count. Example: a 64x32 sheet with 16x16 tiles gives 4 and 8.
            backColumns = backImage.getWidth() / tileW;
            backTiles = backColumns * backImage.getHeight() / tileH;
            cacheKeys[2] = spriteHash;
         }

         // A frontImage only 1 pixel wide is treated as no map image.
         if(frontImage != null && frontImage.getWidth() == 1) {
            frontImage = null;
         }
      }

      cacheKeyTemp = scriptIndex;
      if(cacheKeyTemp != cacheKeys[0]) {
         // If the script cannot be loaded, this returns before the level and the actor table are
         // rebuilt and before the cached index is updated.
         if(!loadScript(cacheKeyTemp, 0)) {
            return;
         }

         cacheKeys[0] = cacheKeyTemp;
      }

      if(!fastMode) {
         LevelController.rebuildLevel();
      } else {
         tileIds = null;
         LevelController.levelTiles = null;
      }

      // The new script starts from pc 0 in actor 0, which is set never to be culled.
      resetActors();
      actors[0].cullMargin = -1;
      // Drawing stays off until a script centres the camera with extended opcode 82, which sets
      // running. Clearing mapImageName means a later scene change sees a map image only if one is
      // named again.
      running = false;
      drawEnabled = false;
      mapImageName = null;
   }

   /**
    * The cell size is taken from the tile size at creation. returnPc -1 means no call is pending;
    * currentActorIndex -1 means no other actor is selected. frameIndex -1 means no frame is drawn
    * yet, so the first draw computes the bounds.
    */
   public RenderState(int startPc, int id) {
      this.pc = startPc;
      this.frameIndex = -1;
      this.cellWidth = tileW;
      this.cellHeight = tileH;
      this.currentActorIndex = -1;
      this.returnPc = -1;
      this.scriptId = id;
   }

   /**
    * Runs one game tick. The current layer is emptied, each actor in actorOrder runs unless
    * culled, freed or dead, then the order may be sorted and the filled layer is handed to
    * paintAll by swapping it into tempLayer.
    */
   public static void updateActors() {
      int first = 0;
      int second = 0;
      layers[currentLayer].reset();
      sortPasses = 0;
      cameraJumped = false;
      // tickCount is what the release check in opcode 17 compares key values against.
      ++MainCanvas.tickCount;

      for(int i = 0; i < orderCount; ++i) {
         int actor = actorOrder[i];
         // Dead actors are freed here instead of being run. An actor whose runScript returns true
         // is freed below.
         if(actor != -9999 && actors[actor] != null) {
            if(actors[actor].dead) {
               actors[actor] = null;
            } else {
               int scale = actors[actor].cullMargin;
               // A cullMargin, worldX or frameIndex of -1 turns culling off, so unplaced actors,
               // actors never drawn and screen-attached actors always run. A positive cullMargin
               // widens the margin by that many tiles.
               if(scale != -1 && actors[actor].worldX != -1 && actors[actor].frameIndex != -1) {
                  int marginY = 0;
                  int marginX = 0;
                  if(actors[actor].cullMargin > 0) {
                     marginX = scale * tileW;
                     marginY = scale * tileH;
                  }

                  // actors outside the view plus margin are not run
                  if(actors[actor].right < tileOffsetX - marginX || actors[actor].left > tileOffsetX + viewWidth + marginX || actors[actor].top > tileOffsetY + viewHeight + marginY || actors[actor].bottom < tileOffsetY - marginY) {
                     continue;
                  }
               }

               if(actors[actor].runScript(actor)) {
                  actors[actor] = null;
               }
            }
         }
      }

      // sortPasses is the number of sort passes scripts requested this tick through extended
      // opcode 79. It is reset to 0 above, so without a request the order stays as it is. Above 99
      // it becomes 9999, which lets the sort run until nothing swaps.
      if(sortPasses > 99) {
         sortPasses = 9999;
      }

      // bubble sort the draw order by depth plus vertical position, skipping empty slots
      int sorted = 0;
      for(int pass = 0; pass < sortPasses && sorted == 0; ++pass) {
         sorted = 1;
         int last = orderCount - 1;

         // Empty slots are stepped over by advancing both the position and i, so each comparison
         // pairs a live actor with the next live one. Example: a depth 0 actor at y 50 ahead of a
         // depth 0 actor at y 40 gives 50 > 40, so they swap and the lower one comes first.
         for(int i = 0; i < last; ++i) {
            int firstPos = i;

            boolean skipped;
            do {
               skipped = false;
               if(firstPos > last) {
                  break;
               }

               first = actorOrder[firstPos];
               if(actors[first] == null) {
                  skipped = true;
                  ++firstPos;
                  ++i;
               }
            } while(skipped);

            if(firstPos > last) {
               break;
            }

            int secondPos = firstPos + 1;

            do {
               skipped = false;
               if(secondPos > last) {
                  break;
               }

               second = actorOrder[secondPos];
               if(actors[second] == null) {
                  skipped = true;
                  ++secondPos;
                  ++i;
               }
            } while(skipped);

            if(secondPos > last) {
               break;
            }

            // Commands are queued while scripts run, so the new order changes the queueing order
            // from the next tick on.
            if(actors[first].depth + actors[first].worldY > actors[second].depth + actors[second].worldY) {
               actorOrder[firstPos] = second;
               actorOrder[secondPos] = first;
               sorted = 0;
            }
         }
      }

      // A camera jump in extended opcode 82 sets cameraJumped, which triggers this refresh; fast
      // mode has no level to refresh.
      if(!fastMode && cameraJumped) {
         LevelController.refreshLevel();
      }

      // The layer just filled becomes tempLayer, and paintAll then swaps it into drawLayer.
      // Example: with temp 0, current 1 and draw 2, a tick fills layer 1 and leaves temp 1 and
      // current 0; paintAll then sets draw to 1 and temp to 2 and renders layer 1.
      int layer = tempLayer;
      tempLayer = currentLayer;
      currentLayer = layer;
   }

   /**
    * Reads a zero-terminated string inline from the script, leaves pc after the terminator and
    * lowercases it. Bytes above 127 are sign-extended first, so a byte 0xC0 becomes the character
    * 0xFFC0.
    */
   public String readString() {
      StringBuffer buffer = new StringBuffer();

      while(bytecode[this.pc] != 0) {
         buffer.append((char)bytecode[this.pc++]);
      }

      ++this.pc;
      return buffer.toString().toLowerCase();
   }

   /**
    * Reads one signed byte, or, when the instruction has the encoded-operand bit, the value of the
    * slot that byte names.
    */
   private int readOperandByte() {
      int value = bytecode[this.pc++];
      if(encodedOperands) {
         return this.resolveValue(value);
      } else {
         return value;
      }
   }

   /**
    * Reads a signed 16-bit little-endian value. In encoded mode only the low byte is used as the
    * slot, because resolveValue masks to 255.
    */
   private int readOperandShort() {
      int value = bytecode[this.pc + 1] << 8 | bytecode[this.pc] & 255;
      this.pc += 2;
      if(encodedOperands) {
         return this.resolveValue(value);
      } else {
         return value;
      }
   }

   /**
    * Reads an unsigned 16-bit little-endian value, never encoded. Jump targets and table addresses
    * use it.
    */
   private int readUnsignedShort() {
      int value = bytecode[this.pc + 1] << 8 | bytecode[this.pc] & 255;
      this.pc += 2;
      return value & 0xffff;
   }

   /**
    * Assembles a 32-bit little-endian value from four script bytes; only the top byte keeps its
    * sign.
    */
   private int readInt() {
      int value = bytecode[this.pc + 3] << 8 | bytecode[this.pc + 2] & 255;
      value = value << 8 | bytecode[this.pc + 1] & 255;
      value = value << 8 | bytecode[this.pc] & 255;
      this.pc += 4;
      if(encodedOperands) {
         return this.resolveValue(value);
      } else {
         return value;
      }
   }

   // 0-59 global registers, 60-119 own locals, 120-127 more globals, 128+ locals of the current actor
   private int resolveValue(int slot) {
      // Example: slot 70 reads localVars[10], slot 125 reads registers[64] and slot 130 reads
      // local 2 of the current actor. A missing current actor reads as 0.
      slot &= 255;
      if(slot < 60) {
         return registers[slot];
      } else if(slot < 120) {
         return this.localVars[slot - 60];
      } else if(slot < 128) {
         return registers[slot - 120 + 59];
      } else {
         try {
            return actors[this.currentActorIndex].localVars[slot - 128];
         } catch (Exception e) {
            return 0;
         }
      }
   }

   /**
    * Mirrors resolveValue's slot mapping. A write through slot 128 or above with no valid current
    * actor is dropped.
    */
   private void writeValue(int slot, int value) {
      slot &= 255;
      if(slot < 60) {
         registers[slot] = value;
      } else if(slot < 120) {
         this.localVars[slot - 60] = value;
      } else {
         if(slot < 128) {
            registers[slot - 120 + 59] = value;
            return;
         }

         try {
            actors[this.currentActorIndex].localVars[slot - 128] = value;
         } catch (Exception e) {
         }
      }

   }

   /**
    * Turns a script value in 1/64 of a cell into 1/128 pixel. Example: 32 with 16-pixel cells
    * gives 32*16*2 = 1024, which shifted right by 7 is 8 pixels, half a cell.
    */
   public int scaleX(int value) {
      return value * this.cellWidth << 1;
   }

   public int scaleY(int value) {
      return value * this.cellHeight << 1;
   }

   /**
    * Recomputes the bounds from the world position and the frame's offset and size only when the
    * frame changes. moveBy shifts the bounds itself, so a moving actor keeps them current without
    * a recompute.
    */
   private void updateBounds(int frame) {
      if(this.frameIndex != frame) {
         this.frameIndex = frame;
         this.left = this.worldX + objectSet.getOffsetX(this.frameIndex);
         this.top = this.worldY + objectSet.getOffsetY(this.frameIndex);
         this.right = this.left + objectSet.getWidth(this.frameIndex);
         this.bottom = this.top + objectSet.getHeight(this.frameIndex);
      }
   }

   /**
    * Also sets screenX and screenY for the queue methods. Nothing is visible before a script has
    * started the camera. World actors are culled against the view, while attached actors are
    * always visible at their position plus the screen offset.
    */
   private boolean isVisible() {
      this.onScreen = 0;
      if(!running) {
         return false;
      } else {
         if(this.attachMode == 0) {
            screenX = this.worldX - tileOffsetX;
            screenY = this.worldY - tileOffsetY;
            if(this.left > tileOffsetX + viewWidth) {
               return false;
            }

            if(this.top > tileOffsetY + viewHeight) {
               return false;
            }

            if(this.right < tileOffsetX) {
               return false;
            }

            if(this.bottom < tileOffsetY) {
               return false;
            }
         } else {
            screenX = this.worldX + this.offsetX;
            screenY = this.worldY + this.offsetY;
         }

         this.onScreen = 1;
         return true;
      }
   }

   /**
    * Queues the current frame at the screen position computed by isVisible. Bit 15 marks frames of
    * screen-attached actors, the same marker queueText sets on its vertical alignment.
    */
   private void queueFrame() {
      if(this.isVisible()) {
         int frame = this.frameIndex;
         if(this.attachMode != 0) {
            frame |= 0x8000;
         }

         layers[currentLayer].addFrame(frame, screenX, screenY);
         drawEnabled = true;
      }
   }

   /**
    * With marker -9999, the bounds come from the Font measurements of the line, where alignment 1
    * centres and 2 right- or bottom-aligns. Example: a 40-pixel line centred at x 100 spans 80 to
    * 120. Any other marker leaves a zero-size box at the position.
    */
   private void queueText(int alignX, int alignY, int line, int value, int marker) {
      this.left = this.right = this.worldX;
      this.top = this.bottom = this.worldY;
      int size;
      if(marker == -9999) {
         size = Font.lineWidths[line];
         switch(alignX) {
         case 0:
            this.right += size;
         case 1:
            this.left -= size >> 1;
            this.right += size >> 1;
            break;
         case 2:
            this.left -= size;
         }

         size = Font.blockHeights[line];
         switch(alignY) {
         case 0:
            this.bottom += size;
            this.top -= size >> 1;
            this.bottom += size >> 1;
            break;
         case 1:
            this.top -= size >> 1;
            this.bottom += size >> 1;
            break;
         case 2:
            this.top -= size;
         }
      }

      if(this.isVisible()) {
         int vAlign = alignY;
         if(this.attachMode != 0) {
            vAlign = alignY | 0x8000;
         }

         layers[currentLayer].addText(screenX, screenY, alignX, vAlign, line, value, marker);
         drawEnabled = true;
      }
   }

   private void queueBox(int color, int width, int height, int alignX, int alignY) {
      // A box with color -1 is skipped while a hide is requested.
      if(color != -1 || !Viewport.hideRequested) {
         int savedX = this.worldX;
         int savedY = this.worldY;
         this.left = this.right = this.worldX;
         this.top = this.bottom = this.worldY;
         if(alignX == 1) {
            this.left -= width >> 1;
         } else if(alignX == 2) {
            this.left -= width;
         }

         this.right = this.left + width;
         if(alignY == 1) {
            this.top -= height >> 1;
         } else if(alignY == 2) {
            this.top -= height;
         }

         this.bottom = this.top + height;
         // isVisible takes the screen position from worldX and worldY, so they are moved to the
         // top-left corner briefly. Example: width 30 right-aligned at x 100 gives left 70 and
         // right 100, and the box is queued at 70.
         this.worldX = this.left;
         this.worldY = this.top;
         boolean visible = this.isVisible();
         // The position is restored whether or not the box is visible.
         this.worldX = savedX;
         this.worldY = savedY;
         if(visible) {
            layers[currentLayer].addRectCommand(color, screenX, screenY, width, height);
            drawEnabled = true;
         }
      }
   }

   /**
    * Like queueBox, but sized from the loaded image in the given slot, which must not be null.
    */
   private void queueImage(int image, int alignX, int alignY) {
      int savedX = this.worldX;
      int savedY = this.worldY;
      int width = images[image].getWidth();
      int height = images[image].getHeight();
      if(alignX == 1) {
         this.worldX -= width >> 1;
      } else if(alignX == 2) {
         this.worldX -= width;
      }

      if(alignY == 1) {
         this.worldY -= height >> 1;
      } else if(alignY == 2) {
         this.worldY -= height;
      }

      this.left = this.worldX;
      this.top = this.worldY;
      this.right = this.left + width;
      this.bottom = this.top + height;
      boolean visible = this.isVisible();
      this.worldX = savedX;
      this.worldY = savedY;
      if(visible) {
         layers[currentLayer].addImage(screenX, screenY, image);
         drawEnabled = true;
      }
   }

   /**
    * Moves the layer filled by the last tick into drawLayer and renders it. The previously drawn
    * layer becomes tempLayer for the next rotation.
    */
   public static void paintAll(Graphics graphics) {
      int layer = drawLayer;
      drawLayer = tempLayer;
      tempLayer = layer;
      layers[drawLayer].render(graphics, objectSet);
   }

   /**
    * Moves by dx and dy in 1/64 of a cell through the fixed-point position. The bounds and the
    * in-cell offsets are shifted by the whole-pixel change; dx and dy are reused to hold old minus
    * new, so they are subtracted.
    */
   public void moveBy(int dx, int dy) {
      if(dx != 0) {
         this.fixedX += this.scaleX(dx);
      }

      if(dy != 0) {
         this.fixedY += this.scaleY(dy);
      }

      int old = this.worldX;
      this.worldX = this.fixedX >> 7;
      dx = old - this.worldX;
      this.left -= dx;
      this.right -= dx;
      old = this.worldY;
      this.worldY = this.fixedY >> 7;
      dy = old - this.worldY;
      this.top -= dy;
      this.bottom -= dy;
      this.subX -= dx;

      // Carries the in-cell offset into the tile column. Example: with 16-pixel cells, subX 14 and
      // a 3-pixel move right give 17, which becomes 1 with the column one higher.
      while(this.subX < 0) {
         this.subX += this.cellWidth;
         --this.tileColumn;
      }

      while(this.subX >= this.cellWidth) {
         this.subX -= this.cellWidth;
         ++this.tileColumn;
      }

      this.subY -= dy;

      while(this.subY < 0) {
         this.subY += this.cellHeight;
         --this.tileRow;
      }

      while(this.subY >= this.cellHeight) {
         this.subY -= this.cellHeight;
         ++this.tileRow;
      }

      this.updateTile();
   }

   /**
    * Looks up the tile under the actor. Attached actors and fast mode have no tile data, and an
    * index outside the map falls back to tile 0.
    */
   public void updateTile() {
      if(this.attachMode == 0) {
         if(fastMode) {
            return;
         }

         int below = 0;
         int tile = this.tileColumn + this.tileRow * tileCols;
         if(tile >= tileCount || tile < 0) {
            tile = 0;
         }

         this.nextTile = this.currentTile = tileExtra[tile];
         // On the last pixel row of a cell, nextTile looks one row down so that scripts can see
         // what is below.
         if(this.subY >= this.cellHeight - 1) {
            below = tile + tileCols;
            if(below >= tileCount || below < 0) {
               below = 0;
            }

            this.nextTile = tileExtra[below];
         }
      }

   }

   /**
    * Fills saveData from record 1 when the store exists and has records. It returns false only
    * when the store cannot be opened or closed, and then saveData is left unchanged; a failure
    * reading the record is ignored.
    */
   public static boolean readSaveData() {
      RecordStore store;
      try {
         store = RecordStore.openRecordStore("Elocom", false);
         if(store.getNumRecords() != 0) {
            try {
               store.getRecord(1, saveData, 0);
            } catch (Exception e) {
            }
         }

         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         return false;
      }

      return true;
   }

   /**
    * Deletes the store and writes saveData as a fresh record. A recreated store is empty, so
    * addRecord creates record 1; setRecord is used only when the delete did not remove an existing
    * single record. Returns false if opening or writing fails.
    */
   public static boolean writeSaveData() {
      RecordStore store = null;
      boolean result = true;

      try {
         try {
            RecordStore.deleteRecordStore("Elocom");
         } catch (Exception e) {
         }

         store = RecordStore.openRecordStore("Elocom", true);
         if(store.getNumRecords() == 1) {
            store.setRecord(1, saveData, 0, saveData.length);
         } else {
            store.addRecord(saveData, 0, saveData.length);
         }
      } catch (Exception e) {
         result = false;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }

      return result;
   }

   /**
    * Centres the actor horizontally in its tile column and clears frameIndex, so the next draw
    * recomputes the bounds. Opcode 5 sets the vertical position before calling this.
    */
   private void resetPosition() {
      this.frameIndex = -1;
      this.subX = this.cellWidth >> 1;
      this.worldX = this.tileColumn * this.cellWidth + this.subX;
      this.fixedX = this.worldX << 7;
      this.updateTile();
   }

   /**
    * Creates an actor that will run from startPc, masked to 16 bits, and makes it the current
    * actor, so the spawner can write its locals through slots 128 and up.
    */
   public void spawnActor(int startPc, int depth) {
      this.currentActorIndex = -1;

      // The loop keeps the last free slot it finds, so the highest free index below actorCount is
      // reused.
      for(int i = 0; i < actorCount; ++i) {
         if(actors[i] == null) {
            this.currentActorIndex = i;
         }
      }

      if(this.currentActorIndex == -1) {
         // With no free slot and 49 slots in use, nothing is spawned and currentActorIndex stays
         // -1.
         if(actorCount >= 49) {
            return;
         }

         this.currentActorIndex = actorCount;
         actorOrder[this.currentActorIndex] = this.currentActorIndex;
         ++actorCount;
      }

      actors[this.currentActorIndex] = new RenderState(startPc & 0xffff, this.currentActorIndex);
      // worldX -1 keeps the new actor from being culled until it is placed.
      actors[this.currentActorIndex].worldX = -1;
      actors[this.currentActorIndex].ownerId = this.scriptId;
      actors[this.currentActorIndex].depth = depth;
      this.addToOrder(this.currentActorIndex);
   }

   /**
    * Adds an actor to the run order unless it is already there, reusing an entry whose actor slot
    * is null before appending. Negative entries are never reused.
    */
   public void addToOrder(int actor) {
      int i;
      for(i = 0; i < orderCount; ++i) {
         if(actorOrder[i] == actor) {
            return;
         }
      }

      for(i = 0; i < orderCount; ++i) {
         if(actorOrder[i] >= 0 && actors[actorOrder[i]] == null) {
            actorOrder[i] = actor;
            return;
         }
      }

      actorOrder[orderCount++] = actor;
   }

   // anchor bits 0-1 pick the horizontal reference, bits 2-3 the vertical one
   private void setPosition(int x, int y, int anchor) {
      switch(anchor & 3) {
      case 0:
      default:
         break;
      case 1:
         if(this.attachMode == 0) {
            x += viewWidth >> 1;
         } else {
            x += screenWidth >> 1;
         }
         break;
      case 2:
      case 3:
         if(this.attachMode == 0) {
            x += viewWidth;
         } else {
            x += screenWidth;
         }
         break;
      }

      switch(anchor & 12) {
      case 0:
      default:
         break;
      case 4:
         if(this.attachMode == 0) {
            y += viewHeight >> 1;
         } else {
            y += screenHeight >> 1;
         }
         break;
      case 8:
      case 12:
         if(this.attachMode == 0) {
            y += viewHeight;
         } else {
            y += screenHeight;
         }
      }

      if(this.attachMode == 0) {
         x += tileOffsetX;
         y += tileOffsetY;
      }

      x -= this.offsetX;
      y -= this.offsetY;
      this.worldX = x;
      this.worldY = y;
      this.fixedX = this.worldX << 7;
      this.fixedY = this.worldY << 7;
      if(this.cellWidth > 0 && this.cellHeight > 0) {
         this.tileColumn = this.worldX / this.cellWidth;
         this.tileRow = this.worldY / this.cellHeight;
         this.subX = this.worldX % this.cellWidth;
         this.subY = this.worldY % this.cellHeight;
      }

   }

   /**
    * Reads base frame, frame count, parts per frame, delay and part mask, then draws the parts of
    * the current phase. Example: base 10, count 3, parts 2 and delay 4 show frames 10-11, 12-13
    * and 14-15, each for 4 calls. A new base frame restarts at phase 0.
    */
   public void updateAnimation() {
      int minX = 0;
      int maxX = 0;
      int minY = 0;
      int maxY = 0;
      int frame = this.readOperandByte();
      int frameCount = this.readOperandByte();
      int partsPerFrame = this.readOperandByte();
      int hasBounds = 0;
      int delay = this.readOperandByte();
      if(frame != this.lastFrame || this.animTimer <= 0) {
         this.animTimer = delay;
         if(frame != this.lastFrame) {
            this.animPhase = 0;
         }
      }

      int mask = this.readOperandByte();
      this.lastFrame = frame;
      frame += this.animPhase;
      --this.animTimer;
      if(this.animTimer == 0) {
         this.animPhase += partsPerFrame;
      }

      if(this.animPhase >= frameCount * partsPerFrame) {
         this.animPhase = 0;
      }

      // draw each part whose mask bit is set and collect the combined bounds
      for(int i = 0; i < partsPerFrame; ++i) {
         if((mask & 1) == 1) {
            this.updateBounds(frame);
            this.queueFrame();
            if(hasBounds == 0) {
               minX = this.left;
               maxX = this.right;
               minY = this.top;
               maxY = this.bottom;
               hasBounds = 1;
            } else {
               if(minX > this.left) {
                  minX = this.left;
               }

               if(maxX < this.right) {
                  maxX = this.right;
               }

               if(minY > this.top) {
                  minY = this.top;
               }

               if(maxY < this.bottom) {
                  maxY = this.bottom;
               }
            }
         }

         ++frame;
         mask >>>= 1;
      }

      // With no bit set in the mask, the bounds become all zero.
      this.left = minX;
      this.right = maxX;
      this.top = minY;
      this.bottom = maxY;
   }

   /**
    * Runs this actor's script from pc until an opcode ends or yields it. It returns true when the
    * actor is finished and its slot should be freed, and false when it should resume next tick.
    * The cell size is cached in width and height, and refreshed after extended opcode 19.
    */
   public boolean runScript(int index) {
      try {
         int width = this.cellWidth;
         int height = this.cellHeight;

         while(true) {
            flags = bytecode[this.pc++];
            // Bits 0-4 choose the opcode, with 31 leading to a second opcode byte. Bit 5 sets
            // encoded operands, and bits 6-7 make the instruction conditional.
            opcode = flags & 31;
            encodedOperands = (flags & 32) != 0;
            flags &= 192;
            // the top two bits make the instruction depend on compareResult
            if(flags != 0) {
               if(flags == 128) {
                  if(this.compareResult == 0) {
                     this.pc += operandSizes[opcode];
                     continue;
                  }
               } else if(flags == 192) {
                  if(this.compareResult != 0) {
                     this.pc += operandSizes[opcode];
                     continue;
                  }
               } else if(flags == 64) {
                  // Bit 15 makes the low bits a slot to compare with, bit 14 inverts the test, and
                  // the condition word has been read before the operands are skipped. Example:
                  // 0x4005 runs the instruction only when compareResult is not 5.
                  short condition = (short)this.readUnsignedShort();
                  int negate = condition & 16384;
                  short expected;
                  if((condition & 0x8000) != 0) {
                     expected = (short)this.resolveValue(condition & 16383);
                  } else {
                     // sign-extend the 14-bit constant
                     expected = (short)((short)(condition << 2) >> 2);
                  }

                  if(negate == 0 && this.compareResult != expected || negate != 0 && this.compareResult == expected) {
                     this.pc += operandSizes[opcode];
                     continue;
                  }
               }
            }

            switch(opcode) {
            case 0:
               // Ends the actor. The caller frees its slot.
               if(!MainCanvas.hasSound) {
                  System.gc();
                  System.gc();
               }

               return true;
            case 2:
               // Yields. The actor resumes at the next instruction on the following tick.
               return false;
            case 3:
               this.updateBounds(this.readOperandByte());
               this.queueFrame();
               continue;
            case 4: {
               int reg = bytecode[this.pc++];
               this.compareResult = this.resolveValue(reg) + 1;
               this.writeValue(reg, this.compareResult);
               continue;
            }
            case 5:
               // Places the actor at the centre of a tile: y directly here, x through
               // resetPosition.
               this.tileColumn = this.readOperandShort();
               this.tileRow = this.readOperandShort();
               this.subY = height >> 1;
               this.worldY = this.tileRow * height + this.subY;
               this.fixedY = this.worldY << 7;
               this.resetPosition();
               continue;
            case 6:
               this.moveBy(this.readOperandByte(), this.readOperandByte());
               continue;
            case 9:
               this.writeValue(bytecode[this.pc++], this.readInt());
               continue;
            case 10:
               this.jumpTarget = this.readUnsignedShort();
               this.pc = this.jumpTarget;
               continue;
            case 13:
               // Opcodes 13 and 14 form a loop: 13 records the next pc and 14 jumps back to it.
               this.markPc = this.pc;
               continue;
            case 14:
               this.pc = this.markPc;
               continue;
            case 15: {
               int key = this.readOperandByte();
               this.jumpTarget = this.readUnsignedShort();
               int state = 1;
               // A negative key branches when its change value is 0, a positive one when it is 1.
               // A taken branch records the return address for opcode 21.
               if(key < 0) {
                  state = 0;
                  key = -key;
               }

               if(MainCanvas.keyChanged[key] == state) {
                  this.returnPc = this.pc;
                  this.pc = this.jumpTarget;
               }
               continue;
            }
            case 16: {
               int key = this.readOperandByte();
               this.jumpTarget = this.readUnsignedShort();
               // A negative key branches while not held. A positive key branches while held and
               // clears the held flag, so each press is taken once.
               if(key < 0) {
                  if(MainCanvas.keyHeld[-key] == 0) {
                     this.returnPc = this.pc;
                     this.pc = this.jumpTarget;
                  }
                  continue;
               }

               if(MainCanvas.keyHeld[key] != 0) {
                  this.returnPc = this.pc;
                  this.pc = this.jumpTarget;
                  MainCanvas.keyHeld[key] = 0;
               }
               continue;
            }
            case 17: {
               int key = this.readOperandByte();
               this.jumpTarget = this.readUnsignedShort();
               if(key < 0) {
                  // A negative key branches unless its release value is set and not greater than
                  // tickCount. A positive key branches on any release and clears it.
                  if(MainCanvas.keyReleasedFlags[-key] != 0 && MainCanvas.keyReleasedFlags[-key] <= MainCanvas.tickCount) {
                     continue;
                  }

                  this.returnPc = this.pc;
                  this.pc = this.jumpTarget;
                  continue;
               }

               if(MainCanvas.keyReleasedFlags[key] != 0) {
                  this.returnPc = this.pc;
                  this.pc = this.jumpTarget;
                  MainCanvas.keyReleasedFlags[key] = 0;
               }
               continue;
            }
            case 19:
               // Draws the animation and yields, so animated actors advance one step per tick.
               this.updateAnimation();
               return false;
            case 20:
               this.jumpTarget = this.readUnsignedShort();
               this.returnPc = this.pc;
               this.pc = this.jumpTarget;
               continue;
            case 21:
               // A return with no pending call ends the actor. Otherwise it returns and clears the
               // address, so a second return ends the actor.
               if(this.returnPc == -1) {
                  return true;
               }

               this.pc = this.returnPc;
               this.returnPc = -1;
               continue;
            case 22:
               this.compareResult = this.readOperandByte();
               continue;
            case 23: {
               int reg = bytecode[this.pc++];
               this.compareResult = this.resolveValue(reg) - 1;
               this.writeValue(reg, this.compareResult);
               continue;
            }
            case 24:
               this.writeValue(bytecode[this.pc++], this.readOperandByte());
               continue;
            // Add and subtract write the result back and leave it in compareResult for the next
            // condition.
            case 25: {
               int reg = bytecode[this.pc++];
               this.compareResult = this.resolveValue(reg) + this.readOperandByte();
               this.writeValue(reg, this.compareResult);
               continue;
            }
            case 26: {
               int reg = bytecode[this.pc++];
               this.compareResult = this.resolveValue(reg) - this.readOperandByte();
               this.writeValue(reg, this.compareResult);
               continue;
            }
            case 27:
               // Each compare sets compareResult to 1 or 0 and leaves the register unchanged.
               if(this.resolveValue(bytecode[this.pc++]) < this.readOperandByte()) {
                  this.compareResult = 1;
                  continue;
               }

               this.compareResult = 0;
               continue;
            case 28:
               if(this.resolveValue(bytecode[this.pc++]) > this.readOperandByte()) {
                  this.compareResult = 1;
                  continue;
               }

               this.compareResult = 0;
               continue;
            case 29:
               if(this.resolveValue(bytecode[this.pc++]) == this.readOperandByte()) {
                  this.compareResult = 1;
                  continue;
               }

               this.compareResult = 0;
               continue;
            case 30:
               this.writeValue(bytecode[this.pc++], this.readOperandShort());
               continue;
            case 31:
               // extended instruction set
               opcode = bytecode[this.pc++] & 255;
               switch(opcode) {
               case 0: {
                  int value = this.readOperandByte();
                  // The operand is read before the check, so the pc advances even when sound is
                  // off.
                  if(!CGame.soundEnabled) {
                     continue;
                  }

                  if(CGame.soundPlayer == null) {
                     CGame.soundPlayer = new SoundPlayer();
                  }

                  CGame.soundPlayer.play(value);
                  continue;
               }
               case 1:
                  this.spawnActor(this.readOperandShort(), 0);
                  continue;
               case 2:
                  // Changes scene and yields. The actor table is rebuilt by then, so this actor no
                  // longer has a slot.
                  this.loadObjectSet(this.readOperandByte(), this.scriptId);
                  return false;
               case 3:
                  spriteImageName = this.readString();
                  needsRedraw = true;
                  continue;
               case 4:
                  mapImageName = this.readString();
                  needsRedraw = true;
                  continue;
               case 5:
                  CGame.gameRunning = false;
                  return true;
               case 8:
                  objectSetName = this.readString();
                  continue;
               case 13:
                  followMode = bytecode[this.pc++];
                  continue;
               case 17:
                  this.writeValue(bytecode[this.pc++], this.compareResult);
                  continue;
               case 18:
                  // A raw signed byte, not an encoded operand. -1 turns culling off and a positive
                  // value widens the culling margin by that many tiles.
                  this.cullMargin = bytecode[this.pc++];
                  continue;
               case 19:
                  this.attachMode = this.readOperandByte();
                  // Attached actors never take part in culling.
                  if(this.attachMode != 0) {
                     this.cullMargin = -1;
                  }

                  switch(this.attachMode) {
                  case 0:
                     this.cellWidth = tileW;
                     this.cellHeight = tileH;
                     this.offsetX = 0;
                     this.offsetY = 0;
                     break;
                  case 1:
                     // Modes 1-3 split the screen into an 8, 16 or 15 cell grid and centre the
                     // remainder. Example: a 176-pixel width in mode 3 gives 11-pixel cells and
                     // offset (176 - 165) >> 1 = 5. Modes 4-6 use map-sized cells centred
                     // horizontally, at the top, middle or bottom.
                     this.cellWidth = screenWidth >> 3;
                     this.cellHeight = screenHeight >> 3;
                     this.offsetX = screenWidth - (this.cellWidth << 3) >> 1;
                     this.offsetY = screenHeight - (this.cellHeight << 3) >> 1;
                     break;
                  case 2:
                     this.cellWidth = screenWidth >> 4;
                     this.cellHeight = screenHeight >> 4;
                     this.offsetX = screenWidth - (this.cellWidth << 4) >> 1;
                     this.offsetY = screenHeight - (this.cellHeight << 4) >> 1;
                     break;
                  case 3:
                     this.cellWidth = screenWidth / 15;
                     this.cellHeight = screenHeight / 15;
                     this.offsetX = screenWidth - this.cellWidth * 15 >> 1;
                     this.offsetY = screenHeight - this.cellHeight * 15 >> 1;
                     break;
                  case 4:
                     this.cellWidth = tileW;
                     this.cellHeight = tileH;
                     this.offsetX = screenWidth - tileW >> 1;
                     this.offsetY = -tileH >> 1;
                     break;
                  case 5:
                     this.cellWidth = tileW;
                     this.cellHeight = tileH;
                     this.offsetX = screenWidth - tileW >> 1;
                     this.offsetY = screenHeight - tileH >> 1;
                     break;
                  case 6:
                     this.cellWidth = tileW;
                     this.cellHeight = tileH;
                     this.offsetX = screenWidth - tileW >> 1;
                     this.offsetY = screenHeight - (tileH >> 1);
                     break;
                  default:
                     break;
                  }

                  width = this.cellWidth;
                  height = this.cellHeight;
                  continue;
               case 20: {
                  // Text line numbers in scripts start at 2. Subtracting 2 gives the Font index,
                  // and the same offset applies in every text opcode below.
                  int line = this.readOperandByte() - 2;
                  this.queueText(this.readOperandByte(), this.readOperandByte(), line, -32768, -9999);
                  continue;
               }
               case 21: {
                  int line = this.readOperandByte() - 2;
                  int value = this.readOperandByte();
                  this.queueText(this.readOperandByte(), this.readOperandByte(), line, value, -9999);
                  continue;
               }
               case 23:
                  // Stores a random number from 0 up to but not including the operand, using the
                  // sign-cleared random value.
                  this.writeValue(bytecode[this.pc++], (random.nextInt() & Integer.MAX_VALUE) % this.readOperandByte());
                  continue;
               case 25:
                  // Tile column and row are also left in compareResult for a following conditional
                  // instruction.
                  this.writeValue(bytecode[this.pc++], this.compareResult = this.tileColumn);
                  continue;
               case 26:
                  this.writeValue(bytecode[this.pc++], this.compareResult = this.tileRow);
                  continue;
               case 28:
                  Viewport.colorR = this.readOperandByte() & 255;
                  Viewport.colorG = this.readOperandByte() & 255;
                  Viewport.colorB = this.readOperandByte() & 255;
                  continue;
               case 29:
                  // Box color, then size in 1/64 of a cell turned into pixels, then the horizontal
                  // and vertical alignment.
                  this.queueBox(this.readOperandShort(), this.scaleX(this.readOperandShort()) >> 7, this.scaleY(this.readOperandShort()) >> 7, this.readOperandShort(), this.readOperandShort());
                  continue;
               case 31:
                  MainCanvas.loadKeyMap(this.readOperandByte());
                  continue;
               case 32:
                  this.writeValue(bytecode[this.pc++], this.currentActorIndex);
                  continue;
               case 33:
                  this.currentActorIndex = this.resolveValue(bytecode[this.pc++]);
                  continue;
               case 35:
                  MainCanvas.clearKeys();
                  continue;
               case 38:
                  writeSaveData();
                  continue;
               case 39:
                  readSaveData();
                  continue;
               case 40: {
                  int reg = bytecode[this.pc++];
                  int offset = this.readOperandByte() * 2;
                  // The low byte is unsigned and the high byte signed, so the value is
                  // sign-extended from 16 bits. Example: bytes 0x34 and 0xFF give 0x34 - 256 =
                  // -204.
                  this.writeValue(reg, (saveData[offset] & 255) + (saveData[offset + 1] << 8));
                  continue;
               }
               case 41: {
                  int value = this.resolveValue(bytecode[this.pc++]);
                  int offset = this.readOperandByte() * 2;
                  // Only the low 16 bits are stored, matching the 16-bit read of opcode 40.
                  saveData[offset++] = (byte)value;
                  saveData[offset] = (byte)(value >> 8);
                  continue;
               }
               case 42: {
                  int reg = bytecode[this.pc++];
                  this.writeValue(reg, this.resolveValue(reg) * this.readOperandByte());
                  continue;
               }
               case 43: {
                  int reg = bytecode[this.pc++];
                  int divisor = this.readOperandByte();
                  // A zero divisor leaves the register unchanged.
                  if(divisor == 0) {
                     continue;
                  }

                  this.writeValue(reg, this.resolveValue(reg) / divisor);
                  continue;
               }
               case 56: {
                  int reg = bytecode[this.pc++];
                  int line = this.readOperandByte() - 2;
                  int pos = this.readOperandByte();
                  // Reads the character at pos in a text line, or 0 when pos is outside the
                  // string.
                  if(Font.getStringLength(line) > pos && pos >= 0) {
                     this.writeValue(reg, Font.charData[Font.charOffsets[line] + pos] & 255);
                     continue;
                  }

                  this.writeValue(reg, 0);
                  continue;
               }
               case 57: {
                  int ch = this.readOperandByte();
                  int line = this.readOperandByte() - 2;
                  int pos = this.readOperandByte();
                  if(pos < 0) {
                     continue;
                  }

                  int start = Font.charOffsets[line];
                  int end = Font.charOffsets[line + 1];
                  int length = Font.getStringLength(line);
                  // Writing past the end pads with spaces, stores the character followed by 124,
                  // and adds a 0 terminator if room remains. A 0 character past the end, or one
                  // that leaves no room for itself and the 124 before the line's end, does
                  // nothing. Example: "ab" with 'x' at position 4 becomes "ab  x|".
                  if(length <= pos) {
                     if(ch == 0 || start + pos + 1 >= end) {
                        continue;
                     }

                     // pad with spaces up to the position, then append the character
                     while(length < pos) {
                        Font.charData[start + length++] = 32;
                     }

                     Font.charData[start + length++] = ch;
                     Font.charData[start + length++] = 124;
                     if(start + length < end) {
                        Font.charData[start + length] = 0;
                     }
                  } else if(ch != 0) {
                     Font.charData[start + pos] = ch;
                  } else {
                     // a zero character deletes the one at the position
                     int i;
                     // Everything after the position shifts left by one, and the last cell of the
                     // line is cleared.
                     for(i = pos + start; i < end - 1; ++i) {
                        Font.charData[i] = Font.charData[i + 1];
                     }

                     Font.charData[i] = 0;
                  }

                  Font.measureLine(line);
                  continue;
               }
               case 69: {
                  int reg = bytecode[this.pc++];
                  int table = this.readUnsignedShort();
                  int offset = this.readOperandByte() << 1;
                  // Reads entry n of a 16-bit table inside the script at an unsigned address.
                  // Opcode 70 does the same for 32-bit entries at n*4. Both use the same byte
                  // order as the script's operands.
                  this.writeValue(reg, (bytecode[table + offset] & 255) + (bytecode[table + offset + 1] << 8));
                  continue;
               }
               case 70: {
                  int reg = bytecode[this.pc++];
                  int table = this.readUnsignedShort();
                  int offset = this.readOperandByte() << 2;
                  this.writeValue(reg, (bytecode[table + offset] & 255) + ((bytecode[table + offset + 1] & 255) << 8) + ((bytecode[table + offset + 2] & 255) << 16) + (bytecode[table + offset + 3] << 24));
                  continue;
               }
               case 72: {
                  int reg = bytecode[this.pc++];
                  // AND leaves its result in compareResult as well. The shift opcodes 74 and 177
                  // do not.
                  this.compareResult = this.resolveValue(reg) & this.readOperandByte();
                  this.writeValue(reg, this.compareResult);
                  continue;
               }
               case 74: {
                  int reg = bytecode[this.pc++];
                  this.writeValue(reg, this.resolveValue(reg) << this.readOperandByte());
                  continue;
               }
               case 78:
                  stringArg = this.readString();
                  continue;
               case 79:
                  // Requests accumulate during the tick and are capped in updateActors.
                  sortPasses += this.readOperandByte() & 255;
                  continue;
               case 82:
                  // make the camera follow this actor
                  targetX = this.worldX << 7;
                  targetY = this.worldY << 7;
                  clampCamera();
                  if(followMode == 1) {
                     if(Math.abs(cameraX - targetX) <= alignedViewW << 7 && Math.abs(cameraY - targetY) <= alignedViewH << 7 && !needsRedraw) {
                        cameraX = targetX;
                        cameraY = targetY;
                     } else {
                        cameraX = targetX;
                        cameraY = targetY;
                        tileOffsetX = cameraX - originX >> 7;
                        tileOffsetY = cameraY - originY >> 7;
                        cameraJumped = true;
                        needsRedraw = true;
                     }
                  }

                  // Setting running enables drawing for every actor, since isVisible returns false
                  // until it is set.
                  running = true;
                  continue;
               case 83: {
                  int reg = bytecode[this.pc++];
                  this.writeValue(reg, Math.abs(this.resolveValue(reg)));
                  continue;
               }
               case 87: {
                  int target = this.readOperandByte() - 2;
                  int source = this.readOperandByte() - 2;
                  // Copies a source line's characters into the target line up to the source's
                  // terminator or end. The copy is not bounded by the target line's end; only the
                  // terminator write checks it. The measured size is copied along.
                  int end = Font.charOffsets[source + 1];
                  int dest = Font.charOffsets[target];

                  for(int i = Font.charOffsets[source]; i < end && Font.charData[i] != 0; ++i) {
                     Font.charData[dest] = Font.charData[i];
                     ++dest;
                  }

                  if(dest < Font.charOffsets[target + 1]) {
                     Font.charData[dest] = 0;
                  }

                  Font.lineWidths[target] = Font.lineWidths[source];
                  Font.blockHeights[target] = Font.blockHeights[source];
                  continue;
               }
               case 89:
                  this.frameIndex = -1;
                  // Sets an absolute position in 1/64 of a cell and derives the tile grid position
                  // from it with the cached cell size. frameIndex is cleared so the bounds are
                  // recomputed on the next draw.
                  this.fixedX = this.scaleX(this.readOperandShort());
                  this.fixedY = this.scaleY(this.readOperandShort());
                  this.worldX = this.fixedX >> 7;
                  this.worldY = this.fixedY >> 7;
                  this.tileColumn = this.worldX / width;
                  this.tileRow = this.worldY / height;
                  this.subX = this.worldX - this.tileColumn * width;
                  this.subY = this.worldY - this.tileRow * height;
                  this.updateTile();
                  continue;
               case 102: {
                  int regWidth = bytecode[this.pc++];
                  int regHeight = bytecode[this.pc++];
                  this.writeValue(regWidth, screenWidth);
                  this.writeValue(regHeight, screenHeight);
                  continue;
               }
               case 104:
                  // x and y are signed operand bytes. The anchor is masked to an unsigned byte.
                  this.setPosition(this.readOperandByte(), this.readOperandByte(), this.readOperandByte() & 255);
                  continue;
               case 105: {
                  int reg = bytecode[this.pc++];
                  int divisor = this.readOperandByte();
                  if(divisor == 0) {
                     continue;
                  }

                  // A zero divisor leaves the register unchanged, as in opcode 43.
                  this.writeValue(reg, this.resolveValue(reg) % divisor);
                  continue;
               }
               case 130: {
                  // Skips one operand byte and has no other effect, as do opcodes 172, 186 and
                  // 188.
                  ++this.pc;
                  continue;
               }
               case 131: {
                  int line = this.readOperandByte() - 2;
                  int pos = this.readOperandByte();
                  int number = this.readOperandByte();
                  // A nonzero signed flag prints the number as is. Otherwise it is printed as a
                  // 32-bit unsigned value, so -1 becomes 4294967295. A negative pos appends.
                  int signed = this.readOperandByte();
                  StringBuffer buffer = new StringBuffer(Font.getString(line));
                  if(pos < 0) {
                     pos = buffer.length();
                  }

                  if(signed != 0) {
                     buffer.insert(pos, String.valueOf(number));
                  } else {
                     buffer.insert(pos, String.valueOf(number & 0xffffffffL));
                  }

                  Font.setString(line, buffer.toString());
                  continue;
               }
               case 135:
                  this.updateAnimation();
                  continue;
               case 148:
                  images = new Image[this.readOperandByte()];
                  continue;
               case 149:
                  images = null;
                  continue;
               case 150: {
                  String path = new StringBuffer().append("/").append(this.readString()).toString();
                  int slot = imageIndex;
                  // A slot that already holds an image is kept. A failed load leaves the slot
                  // null.
                  if(images[slot] == null) {
                     try {
                        images[slot] = Image.createImage(path);
                     } catch (Exception e) {
                     }
                  }
                  continue;
               }
               case 152: {
                  images[imageIndex] = null;
                  continue;
               }
               case 153:
                  this.queueImage(imageIndex, this.readOperandByte(), this.readOperandByte());
                  continue;
               case 154:
                  imageIndex = this.readOperandByte();
                  continue;
               case 157: {
                  int line = this.readOperandByte() - 2;
                  Font.setString(line, Integer.toString(this.readOperandByte()));
                  Font.measureLine(line);
                  continue;
               }
               case 158: {
                  int target = this.readOperandByte() - 2;
                  int source = this.readOperandByte() - 2;
                  StringBuffer buffer = new StringBuffer(Font.getString(target));
                  buffer.append(Font.getString(source));
                  Font.setString(target, buffer.toString());
                  // The text is joined, but the width is only summed, not measured again.
                  Font.lineWidths[target] += Font.lineWidths[source];
                  continue;
               }
               case 163:
                  Font.currentFont = Font.savedFont = this.readOperandByte();
                  continue;
               case 164:
                  Font.measureLine(this.readOperandShort() - 2);
                  continue;
               case 165: {
                  // word-wrap a string into lines no wider than the given number of cells
                  int mode = this.readOperandByte();
                  int line = this.readOperandByte() - 2;
                  int source = this.readOperandByte() - 2;
                  int maxWidth = this.readOperandByte() * this.cellWidth;
                  // The trailing '|' makes the last segment end in a break, so it is emitted like
                  // the others. compareResult counts the lines produced.
                  String text = new StringBuffer().append(Font.getString(source)).append('|').toString();
                  String joined = "";
                  int lineWidth = 0;
                  int pos = 0;
                  int breakPos = -1;
                  int length = text.length();
                  int widest = 0;
                  int lineStart = 0;
                  this.compareResult = 0;
                  Font.currentFont = Font.savedFont;

                  while(pos < length) {
                     switch(text.charAt(pos)) {
                     // A space records a break point and then adds its width like any other
                     // character.
                     case ' ':
                        breakPos = pos;
                     default:
                        Font.getGlyph(text.charAt(pos));
                        lineWidth += Font.lastAdvance;
                        break;
                     // With mode bit 1, '|' forces a line break. Otherwise it counts as a space
                     // and a break point.
                     case '|':
                        if((mode & 2) != 0) {
                           breakPos = -1;
                           lineWidth = 9999;
                           break;
                        }

                        breakPos = pos;
                        Font.getGlyph(' ');
                        lineWidth += Font.lastAdvance;
                        break;
                     // '¤' skips the next character without width, 'ª' takes the next digit as the
                     // font number, and '¬' skips the next character and updates the line height.
                     case '¤':
                        ++pos;
                        break;
                     case 'ª':
                        ++pos;
                        Font.currentFont = text.charAt(pos) - 48;
                        break;
                     case '¬':
                        ++pos;
                        Font.updateLineHeight();
                        break;
                     }

                     ++pos;
                     if(lineWidth <= maxWidth && pos < length) {
                        continue;
                     }

                     // With no break point, the line is cut at the current position, not counting
                     // a trailing '|'.
                     int lineEnd = breakPos;
                     if(breakPos == -1) {
                        lineEnd = pos;
                        if(text.charAt(pos - 1) == '|') {
                           --lineEnd;
                        }

                        breakPos = lineEnd;
                     }

                     String part;
                     // Modes below 2 turn each '|' in the piece into a space, and modes 2 and up
                     // keep the text as is.
                     if(mode < 2) {
                        part = "";

                        for(int i = lineStart; i < lineEnd; ++i) {
                           char ch = text.charAt(i);
                           if(ch == '|') {
                              ch = ' ';
                           }

                           part = new StringBuffer().append(part).append(ch).toString();
                        }
                     } else {
                        part = text.substring(lineStart, lineEnd);
                     }

                     // Mode bit 0 joins all pieces into one line separated by '|' and adds up
                     // their widths. Otherwise each piece goes into its own line, counting up from
                     // the given line.
                     if((mode & 1) != 0) {
                        if(widest < lineWidth) {
                           widest = lineWidth;
                        }

                        Font.lineWidths[line] += lineWidth;
                        joined = new StringBuffer().append(joined).append(part).append('|').toString();
                     } else {
                        Font.lineWidths[line] = lineWidth;
                        Font.setString(line, part);
                        ++line;
                     }

                     // Wrapping restarts after the break point, so characters after it are
                     // measured again for the next line.
                     pos = lineStart = breakPos + 1;
                     breakPos = -1;
                     lineWidth = 0;
                     ++this.compareResult;
                  }

                  if(joined.endsWith("|")) {
                     joined = joined.substring(0, joined.length() - 1);
                  }

                  if((mode & 1) != 0) {
                     Font.setString(line, joined);
                  }
                  continue;
               }
               case 172: {
                  ++this.pc;
                  continue;
               }
               case 177: {
                  int reg = bytecode[this.pc++];
                  this.writeValue(reg, this.resolveValue(reg) >> this.readOperandByte());
                  continue;
               }
               case 180:
                  // set the view margins and recompute the scrolling limits
                  marginLeft = this.scaleX(this.readOperandByte()) >> 7;
                  marginTop = this.scaleY(this.readOperandByte()) >> 7;
                  marginRight = this.scaleX(this.readOperandByte()) >> 7;
                  marginBottom = this.scaleY(this.readOperandByte()) >> 7;
                  viewWidth = screenWidth - marginLeft - marginRight;
                  viewHeight = screenHeight - marginTop - marginBottom;
                  // A view that is not a whole number of tiles gets one extra tile. Example: 170
                  // pixels with 16-pixel tiles gives 186.
                  if(viewWidth % tileW == 0) {
                     alignedViewW = viewWidth;
                  } else {
                     alignedViewW = viewWidth + tileW;
                  }

                  if(viewHeight % tileH == 0) {
                     alignedViewH = viewHeight;
                  } else {
                     alignedViewH = viewHeight + tileH;
                  }

                  // Half the view in 1/128 pixel is the closest the camera centre may come to an
                  // edge. Example: a 160-pixel view gives 10240, which is 80 pixels.
                  minScrollX = viewWidth << 6;
                  maxScrollX = (mapPixelWidth << 7) - minScrollX;
                  minScrollY = viewHeight << 6;
                  maxScrollY = (mapPixelHeight << 7) - minScrollY;
                  viewColumns = alignedViewW / tileW;
                  viewRows = alignedViewH / tileH;
                  bufferColumns = viewColumns + 1;
                  bufferRows = viewRows + 1;
                  drawWidth = bufferColumns * tileW;
                  drawHeight = bufferRows * tileH;
                  halfViewWidth = viewWidth >> 1;
                  halfViewHeight = viewHeight >> 1;
                  originX = halfViewWidth << 7;
                  originY = halfViewHeight << 7;
                  tileOffsetX = cameraX - originX >> 7;
                  tileOffsetY = cameraY - originY >> 7;
                  if(tileOffsetX < 0) {
                     tileOffsetX = 0;
                  }

                  if(tileOffsetY < 0) {
                     tileOffsetY = 0;
                  }

                  LevelController.rebuildLevel();
                  LevelController.refreshLevel();
                  continue;
               case 186: {
                  ++this.pc;
                  continue;
               }
               case 188: {
                  ++this.pc;
                  continue;
               }
               case 192:
                  // Leaves the handset index in compareResult so that conditional instructions can
                  // branch on it.
                  this.compareResult = MainCanvas.handsetIndex;
                  continue;
               case 196: {
                  int reg = bytecode[this.pc++];
                  int table = this.readUnsignedShort();
                  int offset = this.readOperandByte() << 1;
                  int value = this.resolveValue(reg);
                  // Stores the low 16 bits into a script table entry. Opcode 198 stores all 32
                  // bits at n*4. These writes change bytecode until the script is loaded again.
                  bytecode[table + offset] = (byte)(value & 255);
                  bytecode[table + offset + 1] = (byte)(value >> 8);
                  continue;
               }
               case 198: {
                  int reg = bytecode[this.pc++];
                  int table = this.readUnsignedShort();
                  int offset = this.readOperandByte() << 2;
                  int value = this.resolveValue(reg);
                  bytecode[table + offset] = (byte)(value & 255);
                  bytecode[table + offset + 1] = (byte)(value >> 8 & 255);
                  bytecode[table + offset + 2] = (byte)(value >> 16 & 255);
                  bytecode[table + offset + 3] = (byte)(value >> 24 & 255);
                  continue;
               }
               case 199:
                  // The inverse of scaleX: pixels to 1/64 of a cell. Example: 8 pixels with
                  // 16-pixel cells give (8 << 6) / 16 = 32.
                  this.writeValue(bytecode[this.pc++], (this.readOperandByte() << 6) / this.cellWidth);
                  continue;
               case 200:
                  this.writeValue(bytecode[this.pc++], (this.readOperandByte() << 6) / this.cellHeight);
                  continue;
               case 214:
                  // The same as opcode 29 with the box color fixed at 2.
                  this.queueBox(2, this.scaleX(this.readOperandShort()) >> 7, this.scaleY(this.readOperandShort()) >> 7, this.readOperandShort(), this.readOperandShort());
                  continue;
               case 215:
                  this.writeValue(bytecode[this.pc++], Font.getStringLength(this.readOperandByte() - 2));
                  continue;
               default:
                  continue;
               }
            default:
               continue;
            }
         }
      } catch (Exception e) {
         // Any exception while running stops the game and ends this actor.
         CGame.gameRunning = false;
         return true;
      }
   }
}
