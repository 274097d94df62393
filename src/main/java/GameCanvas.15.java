import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

   public static int gameState;
   public static Sprite[] sprites;
   public static Sprite[] spriteSets;
   public static Sprite2[] widgets;
   public static int frameCounter3;
   public static int frameCounter4;
   public static int countdown = 200;
   public static boolean running = true;
   public static boolean dirty = false;
   public static Graphics backBuffer;
   public static Graphics spriteGraphics;
   public static int clipCount;
   public static Actor[] actors = new Actor[200];
   public static int[] actorSpeeds;
   public static int[] actorFrames;
   public static int cameraY3;
   public static int[][] defaultSlots = {{0, 1, 3, 0, 160, 8}, {0, 1, 3, 0, 160, 8}};
   public static boolean dirty2 = false;
   public static boolean[] unlocked;
   public static Player[] players;
   public static byte[] saveBuffer;
   public static int[] eventQueue = new int[100];
   public static byte[] buffer2 = new byte[10];
   public static int outlineWidth;
   public static int blockCount;
   public static int cursorX;
   public static int elapsed;
   public static int colCount;
   public static int drawDepth;
   public static int cameraX;
   public static int cameraY;
   public static int bankIndex;
   public static Sprite activeLayer = null;
   public static int dialogH;
   public static int bestScore = 0;
   public static boolean animating = false;
   public static int menuMin;
   public static int coinRemainder;
   public static Actor[][] actors2;
   public static Actor[][] backSprites;
   public static Actor[][] clipSprites;
   public static Actor[][] bonusTiles;
   public static Actor[][] spriteGrid;
   public static Actor[][] dynamicLayers;
   public static Actor[][] allEntities;
   public static Actor player;
   public static Actor[][] animObjects;
   public static short[] frameSpeeds;
   public static Sprite2[] frameList;
   public static short[][] mapGrid;
   public static byte[][] bankData2;
   public static byte[] bankIds;
   public static byte[][][] animData;
   public static int currentLevel;
   public static int animTarget = -1;
   public static int animFrame;
   public static byte[] animFlags = new byte[4];
   public static int animSpeed;
   public static int targetX;
   public static int targetY;
   public static int cursorTarget = -1;
   public static int loadSlot = -1;
   public static int hintCount;
   public static int buttonState;
   public static int cameraMode2;
   public static int dataVersion;
   public static int bulletCount;
   public static Actor dragEntity = null;
   public static Actor extraUnit = null;
   public static int dragFromLayer = -1;
   public static int cursorId = -1;
   public static int inputMask;

   // Works out which sprite banks and images the level needs, frees the rest and builds the load script.
   private static void rebuildLayout() {
      resetAllLayers();
      boolean withExtras = gameState == 6;
      byte[] wantedBanks = new byte[20];
      byte[] reloadBanks = new byte[20];
      byte[][][] wantedImages = new byte[10][40][3];
      boolean[][][] pendingImages = new boolean[10][40][3];

      int i;
      for(i = 0; i < wantedBanks.length; ++i) {
         wantedBanks[i] = -1;
         reloadBanks[i] = -1;
      }

      int frame;
      int layer;
      for(i = 0; i < 10; ++i) {
         for(frame = 0; frame < 40; ++frame) {
            for(layer = 0; layer < 3; ++layer) {
               wantedImages[i][frame][layer] = -1;
               pendingImages[i][frame][layer] = false;
            }
         }
      }

      // First pass into scratch arrays, each call restarting at 19. The slot numbers written here
      // are never used; only whether an entry is still -1 matters, which tells which banks and
      // images the level wants.
      assignSlotsForUnits(wantedBanks, 19, wantedImages, actors2[currentLevel]);
      assignSlotsForUnits(wantedBanks, 19, wantedImages, backSprites[currentLevel]);
      assignSlotsForUnits(wantedBanks, 19, wantedImages, spriteGrid[currentLevel]);
      assignSlotsForUnits(wantedBanks, 19, wantedImages, dynamicLayers[currentLevel]);
      assignSlot(wantedBanks, 19, wantedImages, player);
      if(withExtras) {
         if(extraUnit != null) {
            assignSlot(wantedBanks, 19, wantedImages, extraUnit);
         }

         if(dragEntity != null) {
            assignSlot(wantedBanks, 19, wantedImages, dragEntity);
         }
      }

      int bankLoads = 0;

      // A loaded bank the level no longer wants is freed and its slot cleared. Bank 13 counts as a
      // load only while it is not loaded, matching the command loop below. bankLoads only sizes
      // the command array.
      for(i = 0; i < wantedBanks.length; ++i) {
         if(bankIds[i] >= 0 && wantedBanks[i] < 0) {
            sprites[bankIds[i]].release();
            sprites[bankIds[i]] = null;
            bankIds[i] = -1;
         } else if(i != 13 && wantedBanks[i] >= 0 || i == 13 && bankIds[i] < 0 && wantedBanks[i] >= 0) {
            ++bankLoads;
         }
      }

      int imageLoads = 0;
      int bankReloads = 0;

      for(int bank = 0; bank < 10; ++bank) {
         for(frame = 0; frame < 40; ++frame) {
            boolean allFreed = true;
            boolean anyFreed = false;
            byte freedId = 0;

            for(layer = 0; layer < 3; ++layer) {
               // An image is freed when it has a slot but is no longer wanted. It is marked -2 so
               // resolveSlots can prune it later, and since -2 is negative it is never queued
               // below.
               boolean freed = animData[bank][frame][layer] >= 0 && wantedImages[bank][frame][layer] < 0;
               if(freed) {
                  freedId = animData[bank][frame][layer];
               }

               allFreed = allFreed && (freed || animData[bank][frame][layer] < 0 && wantedImages[bank][frame][layer] < 0);
               anyFreed = anyFreed || freed;
               if(freed) {
                  animData[bank][frame][layer] = -2;
               }
            }

            // When every layer of the frame is freed or unused, the frame's cached sprite data is
            // dropped instead; freedId is the slot of the last freed layer. Otherwise a wanted
            // image with no slot, or one whose sprite lacks this frame in cache, is queued, and
            // its bank is queued for one reload.
            if(!anyFreed || !allFreed) {
               for(layer = 0; layer < 3; ++layer) {
                  if(animData[bank][frame][layer] < 0 && wantedImages[bank][frame][layer] >= 0 || animData[bank][frame][layer] >= 0 && !hasCachedSprite(sprites[animData[bank][frame][layer]], frame)) {
                     pendingImages[bank][frame][layer] = true;
                     ++imageLoads;
                     if(bankIds[bank] >= 0 && reloadBanks[bank] < 0) {
                        reloadBanks[bank] = bankIds[bank];
                        ++bankReloads;
                     }
                  }
               }
            } else if(sprites[freedId] != null) {
               clearSpriteCache(sprites[freedId], frame);
            }
         }
      }

      int nextSlot;
      // Slots below 19 are never handed out here; allocation starts at the first empty slot from
      // 19 on.
      for(nextSlot = 19; nextSlot < sprites.length && sprites[nextSlot] != null; ++nextSlot) {
         ;
      }

      // The second pass writes real slots into bankIds and animData. assignSlot only fills entries
      // that are still negative, so loaded banks and images keep their slots.
      nextSlot = assignSlotsForUnits(bankIds, nextSlot, animData, actors2[currentLevel]);
      nextSlot = assignSlotsForUnits(bankIds, nextSlot, animData, backSprites[currentLevel]);
      nextSlot = assignSlotsForUnits(bankIds, nextSlot, animData, spriteGrid[currentLevel]);
      nextSlot = assignSlotsForUnits(bankIds, nextSlot, animData, dynamicLayers[currentLevel]);
      assignSlot(bankIds, nextSlot, animData, player);
      int[][] script;
      if(withExtras) {
         script = scriptTable[9];
      } else {
         script = scriptTable[8];
      }

      // The extra entry holds the command 16 that separates banks 0..9 and their images from banks
      // 10..19.
      int[][] commands = new int[bankLoads + bankReloads + imageLoads + script.length + 1][];
      int count = 0;

      for(i = 0; i < 10; ++i) {
         // Banks 0..9 are loaded when new, or when one of their images was queued for reload.
         if(bankIds[i] >= 0 && (sprites[bankIds[i]] == null || reloadBanks[i] >= 0)) {
            commands[count] = new int[6];
            commands[count][0] = 3;
            commands[count][1] = 4 + i / 10;
            commands[count][2] = i % 10;
            commands[count][3] = bankIds[i];
            commands[count][4] = -1;
            commands[count][5] = 9;
            ++count;
         }
      }

      int lastInBank = -1;

      for(i = 0; i < 10; ++i) {
         for(frame = 0; frame < 40; ++frame) {
            for(layer = 0; layer < 3; ++layer) {
               if(animData[i][frame][layer] >= 0 && pendingImages[i][frame][layer]) {
                  commands[count] = new int[7];
                  commands[count][0] = 9;
                  commands[count][1] = 6 + i;
                  commands[count][2] = frame;
                  commands[count][3] = animData[i][frame][layer];
                  commands[count][4] = frame;
                  commands[count][5] = layer;
                  commands[count][6] = 0;
                  lastInBank = count;
                  ++count;
               }
            }
         }

         // flag the last image command of each bank
         if(lastInBank >= 0) {
            commands[lastInBank][6] |= 1;
            lastInBank = -1;
         }
      }

      commands[count] = new int[2];
      commands[count][0] = 16;
      commands[count][1] = 11;
      ++count;

      for(i = 10; i < 20; ++i) {
         // Bank 13 is loaded only when it has no sprite yet, so it stays in place while it is
         // wanted. Every other bank from 10 on gets a command 15 on each rebuild.
         if(i == 13) {
            if(bankIds[i] >= 0 && sprites[bankIds[i]] == null) {
               commands[count] = new int[6];
               commands[count][0] = 3;
               commands[count][1] = 4 + i / 10;
               commands[count][2] = i % 10;
               commands[count][3] = bankIds[i];
               commands[count][4] = 0;
               commands[count][5] = 2;
               ++count;
            }
         } else if(bankIds[i] >= 0) {
            commands[count] = new int[5];
            commands[count][0] = 15;
            commands[count][1] = 4 + i / 10;
            commands[count][2] = i % 10;
            commands[count][3] = bankIds[i];
            commands[count][4] = 0;
            ++count;
         }
      }

      for(i = 0; i < script.length; ++i) {
         commands[count + i] = script[i];
      }

      // The script rows are the same arrays held in scriptTable, so these writes change the shared
      // table and are redone on every call. The & 255 reads the level byte as unsigned before
      // doubling: a stored -56 gives 200, then 400.
      commands[count][2] = (bankData2[currentLevel][0] & 255) << 1;
      commands[count][4] = bankData2[currentLevel][2 + animFrame] & 255;
      // Script 9 must have at least three rows for these writes.
      if(withExtras) {
         commands[count + 1][1] = bankData2[currentLevel][1] & 255;
         commands[count + 2][1] = bankData2[currentLevel][0] & 255;
      }

      if(withExtras) {
         paintMenu2(backBuffer);
         playScript(commands, true);
      } else {
         startScript(commands, true, 50, 100);
      }

      pauseThread();
   }

   private static int assignSlotsForUnits(byte[] banks, int nextSlot, byte[][][] images, Actor[] units) {
      for(int i = 0; i < units.length; ++i) {
         nextSlot = assignSlot(banks, nextSlot, images, units[i]);
      }

      return nextSlot;
   }

   // Gives the unit's bank a sprite slot if it has none yet and records the image it uses.
   private static int assignSlot(byte[] banks, int nextSlot, byte[][][] images, Actor unit) {
      // The bank index is built from params[0] and params[1] and is expected to land in 0..19.
      // params[0] 4 with params[1] 7 gives bank 7; params[0] 5 with params[1] 3 gives bank 13. The
      // load commands reverse this with 4 + i / 10 and i % 10.
      int bank = (unit.params[0] - 4) * 10 + unit.params[1];
      if(banks[bank] < 0) {
         banks[bank] = (byte)nextSlot++;

         // Skips occupied sprite slots, stopping at 40.
         while(nextSlot < 40 && sprites[nextSlot] != null) {
            ++nextSlot;
         }
      }

      // Only types 0, 1 and 2 record an image. The image row is params[1] whatever params[0] is,
      // and the layer from getSlotIndex must be 0..2.
      if(unit.type == 0 || unit.type == 1 || unit.type == 2) {
         int row = unit.params[1];
         int frame = unit.params[2];
         int layer = getSlotIndex(unit);
         if(images[row][frame][layer] < 0) {
            images[row][frame][layer] = banks[bank];
         }
      }

      return nextSlot;
   }

   /**
    * For each bank and layer, only the first -2 is acted on. With a loaded bank the whole layer is
    * pruned; without one, that single entry goes back to -1.
    */
   private static void resolveSlots() {
      for(int bank = 0; bank < 10; ++bank) {
         for(int layer = 0; layer < 3; ++layer) {
            for(int frame = 0; frame < animData[bank].length; ++frame) {
               if(animData[bank][frame][layer] == -2) {
                  if(bankIds[bank] >= 0) {
                     pruneSpriteImages(animData[bank], sprites[bankIds[bank]], layer);
                  } else {
                     animData[bank][frame][layer] = -1;
                  }
                  break;
               }
            }
         }
      }

   }

   /**
    * Returns the image layer a unit uses: params[13] for type 1, params[11] for type 0, params[6]
    * for type 3, and 0 for any other type.
    */
   public static int getSlotIndex(Actor unit) {
      byte index = -1;
      if(unit.type == 1) {
         index = 13;
      } else if(unit.type == 3) {
         index = 6;
      } else if(unit.type == 0) {
         index = 11;
      }

      return index >= 0?unit.params[index]:0;
   }

   private static void markAffectedSlots(boolean[] marks, Actor[] units, int level, int slot) {
      for(int i = 0; i < units.length; ++i) {
         Actor unit = units[i];
         Sprite sprite;
         if(unit.type != 10 && unit.type != 11) {
            if(unit.type != 23) {
               continue;
            }

            int target = unit.params[4];
            // A type 23 unit points at another unit in actors2[level] through params[4], and the
            // slot is matched through that unit's params[1]. bankIds[slot] must hold a loaded
            // sprite.
            if(slot != 10 + actors2[level][target].params[1]) {
               continue;
            }

            sprite = sprites[bankIds[slot]];
            markTilesRecursive(marks, sprite, unit.params[6]);
            markTilesRecursive(marks, sprite, unit.params[7]);
         } else {
            if(slot != 10 + unit.params[1]) {
               continue;
            }

            sprite = sprites[bankIds[slot]];
            // A non-negative params[4] marks a single tile set; otherwise params[5] is followed
            // recursively.
            if(unit.params[4] >= 0) {
               markTiles(marks, sprite, unit.params[4]);
            } else {
               markTilesRecursive(marks, sprite, unit.params[5]);
            }
         }
      }

   }

   private static void updateLevelUnits() {
      player.update();

      for(int i = 0; i < actors2[currentLevel].length; ++i) {
         actors2[currentLevel][i].update();
      }

      for(int i = 0; i < backSprites[currentLevel].length; ++i) {
         backSprites[currentLevel][i].update();
      }

      // Bonus tiles update only while bestScore is nonzero. Clip sprites with params[0] of -1
      // update regardless.
      boolean bonusActive = bestScore != 0;
      if(bonusActive) {
         for(int i = 0; i < bonusTiles[currentLevel].length; ++i) {
            bonusTiles[currentLevel][i].update();
         }
      }

      for(int i = 0; i < clipSprites[currentLevel].length; ++i) {
         if(bonusActive || clipSprites[currentLevel][i].params[0] == -1) {
            clipSprites[currentLevel][i].update();
         }
      }

      for(int i = 0; i < spriteGrid[currentLevel].length; ++i) {
         // Grid sprites update only when their params[16] names the current level.
         if(spriteGrid[currentLevel][i].params[16] == currentLevel) {
            spriteGrid[currentLevel][i].update();
         }
      }

      for(int i = 0; i < dynamicLayers[currentLevel].length; ++i) {
         dynamicLayers[currentLevel][i].update();
      }

      // The extra and dragged units update here only while they belong to a level other than the
      // current one; level 0 fails the > 0 test.
      if(extraUnit != null && cursorId > 0 && cursorId != currentLevel) {
         extraUnit.update();
      }

      if(dragEntity != null && dragFromLayer > 0 && dragFromLayer != currentLevel) {
         dragEntity.update();
      }

   }

   private static void createMarkers() {
      frameList = new Sprite2[5];

      // All five markers share sprites[3]. updateMarkers uses params[10] of them, so that count
      // must not exceed 5.
      for(int i = 0; i < frameList.length; ++i) {
         frameList[i] = new Sprite2(sprites[3], 0, 0, null);
      }

   }

   private static void releaseMarkers() {
      if(frameList != null) {
         for(int i = 0; i < frameList.length; ++i) {
            frameList[i].sprite = null;
         }

         frameList = null;
      }

   }

   private static void updateMarkers() {
      animTarget = -1;

      for(int i = 0; i < animObjects[currentLevel].length; ++i) {
         int left = animObjects[currentLevel][i].anim.getX();
         int right = left + animObjects[currentLevel][i].params[0];
         int top = animObjects[currentLevel][i].anim.getY();
         int bottom = top + animObjects[currentLevel][i].params[1];
         // The first object containing the player's position becomes the target.
         if(pointInRect(left, top, right, bottom, player.anim.getX(), player.anim.getY())) {
            animTarget = i;
            break;
         }
      }

      if(animTarget != -1) {
         int entry = animObjects[currentLevel][animTarget].params[11];

         // frameSpeeds holds one triplet per marker, starting at params[11]: x, y and animation.
         // The animation is set only when it changes, so a running one keeps advancing.
         for(int i = 0; i < animObjects[currentLevel][animTarget].params[10]; ++i) {
            if(frameList[i].animationId != frameSpeeds[entry + 2]) {
               frameList[i].setAnimation(frameSpeeds[entry + 2]);
            } else {
               frameList[i].update();
            }

            entry += 3;
         }
      }

   }

   private static void drawPlatforms(Graphics graphics) {
      // Camera coordinates carry 14 fraction bits: 1638400 >> 14 is 100.
      int viewX = cameraX >> 14;
      int viewY = cameraY >> 14;
      fillFrameBuffer(0x7F00307F);

      for(int i = 0; i < animObjects[currentLevel].length; ++i) {
         // The targeted object is not drawn as a platform; its markers are drawn after the second
         // fill instead.
         if(i != animTarget) {
            int x = animObjects[currentLevel][i].anim.getX() + animObjects[currentLevel][i].params[6];
            int width = animObjects[currentLevel][i].params[8];
            int y = animObjects[currentLevel][i].anim.getY() + animObjects[currentLevel][i].params[7];
            int height = animObjects[currentLevel][i].params[9];
            if(rectsOverlap(x, y, width, height, viewX, viewY, 240, 320)) {
               drawTiledBuffer(graphics, x - viewX, y - viewY + 0, width, height);
            }
         }
      }

      fillFrameBuffer(-872415232);
      if(animTarget != -1) {
         int entry = animObjects[currentLevel][animTarget].params[11];

         for(int i = 0; i < animObjects[currentLevel][animTarget].params[10]; ++i) {
            int x = frameSpeeds[entry + 0] - viewX;
            int y = frameSpeeds[entry + 1] - viewY + 0;
            frameList[i].setPosition(x, y);
            frameList[i].draw(graphics);
            entry += 3;
         }
      }

   }

   // Stops as soon as an update switches the level.
   private static void updateTriggers() {
      int level = currentLevel;

      for(int i = 0; i < allEntities.length; ++i) {
         for(int j = 0; j < allEntities[i].length; ++j) {
            // Types 21 and 24 update on every level; all others update only on the level that was
            // current at the start.
            if(allEntities[i][j].type == 21 || allEntities[i][j].type == 24 || i == level) {
               allEntities[i][j].update();
               if(currentLevel != level) {
                  return;
               }
            }
         }

         if(currentLevel != level) {
            return;
         }
      }

   }

   private static int getGridRows() {
      return mapGrid != null?tileToPixel(mapGrid.length):0;
   }

   private static int getGridCols() {
      // mapGrid must have at least one row.
      return mapGrid != null?tileToPixel(mapGrid[0].length):0;
   }

   // animSpeed holds a bit per level already visited, so cycles between levels end.
   private static Actor findLinkedTrigger(int level, int targetLevel) {
      Actor found = null;
      // animSpeed must be cleared before the top call. Int bit shifts wrap at 32, so levels must
      // stay below 32.
      if(level >= 0 && level < allEntities.length && (animSpeed & 1 << level) == 0) {
         animSpeed |= 1 << level;

         for(int i = 0; i < allEntities[level].length; ++i) {
            if(allEntities[level][i].type == 22 && allEntities[level][i].params[0] == 1) {
               int next;
               // Returns this level's type 22 trigger with params[0] 1 whose target is targetLevel
               // or leads there. That trigger is the first hop of the path.
               if((next = allEntities[level][i].params[6]) == targetLevel || findLinkedTrigger(next, targetLevel) != null) {
                  return allEntities[level][i];
               }
            }
         }
      }

      return found;
   }

   private static void clearSwitches() {
      for(int i = 0; i < animFlags.length; ++i) {
         animFlags[i] = 0;
      }

   }

   private static boolean triggerSwitch(int index, int mode) {
      boolean triggered = false;
      // Only a value of 1 fires. It becomes 2, so the switch fires once until clearSwitches runs.
      // The message frame is 54 plus the switch index, 0..3.
      if(animFlags[index] == 1) {
         animFlags[index] = 2;
         switch(mode) {
         case 0:
            moveTable[20][1] = 54 + index;
            setScene(20, 0, true);
            break;
         case 1:
            showOverlayMessage(1, 54 + index, 29, 2);
         }

         triggered = true;
      }

      return triggered;
   }

   private static boolean triggerSwitchDefault(int index) {
      return triggerSwitch(index, 0);
   }

   private static void showLevelComplete(int gained) {
      if(gained > 0) {
         if(menuMin > 0) {
            // + binds tighter than >>, so the remainder and menuMin are summed before the 14
            // fraction bits are dropped: menuMin 49152 with remainder 0 adds 3.
            player.params[4] += coinRemainder + menuMin >> 14;
            menuMin = 0;
         }

         // The section is looked up from the score before the gain. The sequence fires only when
         // this gain crosses that section's threshold and a next section exists.
         player.params[4] -= gained;
         int section;
         int threshold = getSectionStart(section = findSectionIndex(player));
         player.params[4] += gained;
         if(player.params[4] >= threshold && section + 1 <= sectionCount()) {
            playSound(35);
            resetCounters();
            player.anim.setAnimation(86, 0);
            int delta0 = absValue(getSectionByte(section + 1, 0) - getSectionByte(section, 0));
            int delta3 = absValue(getSectionByte(section + 1, 3) - getSectionByte(section, 3));
            int delta4 = absValue(getSectionByte(section + 1, 4) - getSectionByte(section, 4));
            enqueueDefault(1, 1, 1, 0);
            if(delta0 > 0) {
               enqueueDefault(2, 1, 0, delta0);
            }

            if(delta3 > 0) {
               enqueueDefault(3, 1, 0, delta3);
            }

            if(delta4 > 0) {
               enqueueDefault(4, 1, 0, delta4);
            }

            animating = true;
            byte[] rect = sprites[11].getFrameRect(33, 2);
            int lineHeight = getHeight2(spriteSets[0]);
            int gap = spriteSets[0].spacing;
            // Centers two text lines plus one gap inside the frame rect: rect[1] -40, rect[3] 80,
            // line height 12 and gap 4 give 160 - 40 + 26 = 146.
            int y = 160 + rect[1] + (rect[3] - (lineHeight << 1) - gap >> 1);
            reserveSlot(2);
            Actor label;
            Actor firstLabel;
            Actor.initLabel(firstLabel = getSlotActor(2), 0, y, 0, 11, 8, 1, 1);
            Actor.initSlide(firstLabel, 0, -120, 120, 120, 150, 150, 0);
            y += lineHeight + gap;
            prepareText(spriteSets[0], 11, 9);
            reserveSlot(3);
            Actor.initLabel(label = getSlotActor(3), 0, y, 0, 11, 9, 1, 1);
            Actor.initSlide(label, 0, -120, 120, 120, 150, 150, 0);
            y += lineHeight + (gap << 2);
            // Recomputed after the gain so the label shows the new section.
            section = findSectionIndex(player);
            prepareText(spriteSets[1], 14, 1 + section);
            reserveSlot(4);
            Actor.initLabel(label = getSlotActor(4), 120, y, 1, 14, 1 + section, 1, 1);
            Actor.initPulse(label, 0, 600, 700, 300, 100);
            showMenu(0);
         }
      }

   }

   private static void showOverlayMessage(int bank, int frame, int animation, int style) {
      player.anim.setAnimation(animation, 0);
      // Style 1 gives variant 0; any other style gives variant 1.
      int variant = style == 1?0:1;
      byte[] rect = sprites[11].getFrameRect(33, 2);
      int y = 160 + rect[1];
      getSetHeightAt(spriteSets, null, bank, frame, 0, 240, rect[3] & 255, 0);
      reserveSlot(5);
      Actor message;
      Actor.initMessage(message = getSlotActor(5), 0, bank, frame, variant, 0, y, 240, rect[3] & 255, 1);
      Actor.initSlide(message, 0, -120, 0, 0, 150, 150, 0);
      animating = false;
      showMenu(style);
   }

   private static void showMenu(int style) {
      byte[] rect = sprites[11].getFrameRect(33, 0);
      reserveSlot(1);
      Actor banner;
      Actor.initLabel(banner = getSlotActor(1), 120, 160 + rect[1], 1, 11, 7, 1, 33);
      Actor.initPulse(banner, -1, 600, 700, 300, 100);
      int widgetAnimation = 6;
      byte backgroundFrame = 34;
      byte buttonFrame = 33;
      if(style == 1) {
         widgetAnimation = 9;
         backgroundFrame = 77;
         buttonFrame = 76;
      } else if(style == 2) {
         widgetAnimation = 8;
         backgroundFrame = 79;
         buttonFrame = 78;
      }

      // The background frame is drawn once into the back buffer. drawDepth restarts at 0 so
      // updateState2 begins with the banner.
      sprites[11].drawFrame(backBuffer, backgroundFrame, 120, 160, 0);
      widgets[6].setAnimation(widgetAnimation);
      widgets[7].setAnimation(5);
      setObjectFrame(widgets[28], buttonFrame);
      goToState(14);
      drawDepth = 0;
   }

   // drawDepth walks through the steps of the level-complete screen.
   private static void updateState2() {
      widgets[6].update();
      widgets[7].update();
      switch(drawDepth) {
      case 0:
         Actor banner = getSlotActor(1);
         if(banner.isDone()) {
            drawDepth = 1;
         }
         break;
      case 1:
         // In this step the player animation advances twice per tick, and only the second result
         // decides completion.
         boolean roundDone = updateRound();
         player.anim.step();
         player.update();
         boolean animationDone = player.anim.step();
         if(roundDone && animationDone) {
            drawDepth = 2;
         }
         break;
      case 2:
         Actor main = getSlotActor(5);
         boolean secondDone = true;
         boolean thirdDone = true;
         // No actor in slot 5 means the level-complete path, which used slots 2, 3 and 4 instead.
         if(main == null) {
            main = getSlotActor(2);
            Actor second = getSlotActor(3);
            Actor third = getSlotActor(4);
            secondDone = second.isDone();
            thirdDone = third.isDone();
         }

         boolean mainDone = main.isDone();
         if(mainDone && secondDone && thirdDone) {
            drawDepth = 3;
         }
         break;
      case 3:
         // Any input ends the screen. All five slots are released whichever path filled them.
         if(inputMask != 0) {
            Actor.resetState(player, Actor.DEFAULT_STATE);
            releaseSlot(1);
            releaseSlot(5);
            releaseSlot(3);
            releaseSlot(4);
            releaseSlot(2);
            renderHud();
            short nextState;
            byte nextSubState;
            if(bankIndex == 1) {
               nextState = 7;
               nextSubState = 3;
            } else {
               nextState = 7;
               nextSubState = 1;
            }

            setState(nextState, nextSubState);
         }
      }

   }

}
