import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
   public static Graphics screenGraphics;
   public static int gameState;
   public static int stateArg;
   public static Sprite[] sprites;
   public static Image[] images;
   public static short[] shortValues = new short[10];
   public static int frameCounter3;
   public static boolean running = true;
   public static boolean busy = false;
   public static int currentLevel3 = -1;
   public static int frameCounter4;
   public static boolean paused = false;
   public static int[] flagMasks = new int[]{524288, 2, 512, 128, 512};
   public static boolean paused3 = false;
   public static boolean loaded = false;
   public static boolean debugMode = false;
   public static boolean dirty = false;
   public static Graphics backBuffer;
   public static Graphics overlayGraphics;
   public static int clipCount;
   public static short[] cellFlags;
   public static int currentPage;
   public static short[] shortTable;
   public static boolean[] actorAlive;
   public static short[] actorY;
   public static int[] actorSpeeds;
   public static int[] actorRanges;
   public static int cameraX2;
   public static int ammo;
   public static byte[][] tileRows;
   public static ByteArrayInputStream[] soundStreams;
   public static Player[] players;
   public static byte currentLayer;
   public static int[] eventQueue = new int[100];
   public static byte[] buffer2 = new byte[10];
   public static int blockCount;
   public static int blockIndex;
   public static long[] timestamps2 = new long[20];
   public static short[] compressed = null;
   public static Actor[] spriteList;
   public static int elapsed;
   public static int colCount;
   public static int viewTop;
   public static int drawDepth;
   public static int actorCount;
   public static Actor[] actorPool;
   public static int[] cellIds;
   public static int cameraMode;
   public static int cameraX;
   public static int cameraY;
   public static int bossHp;
   public static int alpha;
   public static Actor cameraTarget = null;
   public static int adTimer;
   public static int cameraOffY;
   public static int followTicks;
   public static int altFlag;
   public static int clipY;
   public static int airTime;
   public static int[] colors = new int[4];
   public static int lastCameraTile = -1;
   public static short[][] bankData;
   public static int bankIndex;
   public static Actor bankActor;
   public static int cachedIndex = -1;
   public static int difficulty = 2;
   public static int blinkTimer;
   public static int dataOffset;
   public static int animStep;
   public static int coinCount;
   public static int coinCount2;
   public static int blinkTimer2;
   public static int ammoCount;
   public static int blinkOn2;
   public static int enemyCount;
   public static Actor[][] actors2;
   public static Actor player;
   public static Actor[][] animObjects;
   public static int currentLevel;
   public static int animTarget = -1;
   public static byte[][] animBlocks = (byte[][])null;
   public static long elapsedTicks;
   public static int inputMask;


   private static void setActors(Actor[] actors, int count, int cols, int top, int option) {
      spriteList = actors;
      colCount = cols;
      viewTop = top;
      // elapsed is reused here as the index of the first actor not yet baked into the back buffer.
      elapsed = 0;
      actorCount = count;
      if(option > -1) {
         clearBuffer(option);
      }

      // actors with a negative depth are drawn once, straight into the back buffer
      while(elapsed < actorCount) {
         if(spriteList[elapsed].attrs[15] >= 0) {
            break;
         }

         spriteList[elapsed++].draw(backBuffer);
      }

      // drawDepth restarts at 0 after the state change. updateActors and paintActors2 read it from
      // there.
      goToState(12);
      drawDepth = 0;
   }

   private static void releaseActors(boolean release) {
      if(spriteList != null) {
         for(int i = 0; i < actorCount; ++i) {
            if(spriteList[i] != null) {
               // With release false, only the references are dropped. Each actor's sprite
               // back-link is cut first.
               if(release) {
                  spriteList[i].release();
               } else {
                  if(spriteList[i].sprite != null) {
                     spriteList[i].sprite.sprite = null;
                     spriteList[i].sprite = null;
                  }

                  spriteList[i].attrs = null;
               }

               spriteList[i] = null;
            }
         }

         spriteList = null;
      }

   }

   private static void updateActors() {
      // A nonzero inputMask skips the depth-by-depth wait. Every pending actor is drawn at once
      // and the sequence ends.
      if(inputMask != 0) {
         int index = elapsed;

         while(true) {
            if(index >= actorCount) {
               setState(colCount, viewTop);
               return;
            }

            if(spriteList[index].attrs[16] == 1) {
               spriteList[index].reset();
               spriteList[index].draw(backBuffer);
               spriteList[index].attrs[16] = 0;
            }

            ++index;
         }
      } else {
         int index = elapsed;

         int allReady;
         boolean ready;
         // advance to the next depth only once every actor of the current depth is ready
         for(allReady = 1; index < actorCount && spriteList[index].attrs[15] == drawDepth; ++index) {
            ready = spriteList[index].isReady();
            // This stays 1 only while every actor of this depth has reported ready. Actors that
            // are ready are still drawn even if the group is not complete yet.
            allReady = allReady == 0 || !ready?0:1;
            if(ready && spriteList[index].attrs[16] == 1) {
               spriteList[index].draw(backBuffer);
               spriteList[index].attrs[16] = 0;
            }
         }

         // If no actor has this depth, the loop does not run and allReady stays 1. A gap in depths
         // therefore costs one call per missing depth.
         if(allReady != 0) {
            elapsed = index;
            if(index >= actorCount) {
               setState(colCount, viewTop);
               return;
            }

            ++drawDepth;
         }

      }
   }

   private static void paintActors2(Graphics g) {
      drawBufferAt(g, bossHp, alpha);
      int index = elapsed;

      // This draws only the group currently waiting, over the buffered image shifted by the scroll
      // offsets.
      while(index < actorCount && spriteList[index].attrs[15] == drawDepth) {
         spriteList[index++].draw(g);
      }

   }

   private static void initActorPool() {
      actorPool = new Actor[17];
      cellIds = new int[29];

      int i;
      for(i = 0; i < 29; ++i) {
         cellIds[i] = -1;
      }

      for(i = 0; i < 17; ++i) {
         int[] attrs = new int[31];
         actorPool[i] = new Actor(-1, 0, 0, null, attrs);
      }

   }

   private static void reserveSlot(int cell) {
      int slot;
      if(cellIds[cell] < 0) {
         // find the first free pool entry
         for(slot = 0; slot < 17 && actorPool[slot].ownerId >= 0; ++slot) {
            ;
         }

         if(slot >= 17) {
            return;
         }

         cellIds[cell] = slot;
      }

   }

   private static void releaseSlot(int cell) {
      // Calling this on an unmapped cell does nothing, so releasing twice is harmless.
      if(cellIds[cell] >= 0) {
         actorPool[cellIds[cell]].ownerId = -1;
         cellIds[cell] = -1;
      }

   }

   private static Actor getSlotActor(int cell) {
      Actor actor = null;
      if(cellIds[cell] >= 0) {
         actor = actorPool[cellIds[cell]];
      }

      return actor;
   }

   private static void resetPool() {
      int i;
      for(i = 0; i < cellIds.length; ++i) {
         cellIds[i] = -1;
      }

      for(i = 0; i < actorPool.length; ++i) {
         actorPool[i].ownerId = -1;
      }

   }

   private static void resetCamera() {
      cameraMode = 0;
      cameraX = 0;
      cameraY = 0;
      bossHp = 0;
      alpha = 0;
      cameraTarget = null;
      adTimer = 0;
      cameraOffY = 0;
      followTicks = 0;
      altFlag = 0;
      clipY = 0;
      airTime = 0;
      lastCameraTile = -1;
   }

   public static void setCameraMode(int mode) {
      cameraMode = mode;
   }

   private static void followActor(Actor target) {
      if(target != null) {
         cameraTarget = target;
         centerOnTarget();
         setCameraMode(1);
      }

   }

   private static void followActorDelayed(Actor target, int duration) {
      if(target != null) {
         cameraTarget = target;
         altFlag = duration;
         followTicks = 0;
         // clipY and airTime hold the camera position at the start of the transition. The eased
         // step in mode 0 is measured from them.
         clipY = cameraX;
         airTime = cameraY;
         centerOnTarget();
         setCameraMode(0);
      }

   }

   private static void centerOnTarget() {
      if(cameraTarget != null) {
         int[] bounds = cameraTarget.sprite.getBounds();
         // Shifts bind looser than subtraction, so the whole difference is shifted back to fixed
         // point. For example, x>>14 = 100 with bounds 90..110 gives 100 - 90 - 10 = 0.
         adTimer = (cameraTarget.sprite.x >> 14) - bounds[0] - (bounds[2] - bounds[0] >> 1) << 14;
         // This is the same vertical offset, taken from the bounds' top edge and half their
         // height.
         cameraOffY = (cameraTarget.sprite.y >> 14) - bounds[1] - (bounds[3] - bounds[1] >> 1) << 14;
      }

   }

   // positions are fixed-point values with 14 fraction bits
   private static void updateCamera() {
      if(cameraTarget != null) {
         refocusTarget();
         // In 14-bit fixed point, 983040 is 60 pixels and 1310720 is 80 pixels.
         int maxScrollX = 983040;
         int maxScrollY = 1310720;
         // While dragging with exactly key state 2304 held, vertical look-ahead is disabled.
         if(isDragging() && Actor.keyState == 2304) {
            maxScrollY = 0;
         }

         int stepX = 0;
         int stepY = 0;
         int oldX = cameraX + (bossHp + adTimer);
         int oldY = cameraY + (alpha + cameraOffY);
         // 1966080 and 2621440 are 120 and 160 pixels, half of a 240x320 view, so the target
         // starts out centred.
         cameraX = cameraTarget.sprite.x - 1966080;
         cameraY = cameraTarget.sprite.y - 2621440;
         cameraX -= adTimer;
         cameraY -= cameraOffY;
         // The centring offset is removed before clamping and added back afterwards, so the area
         // limits apply to the raw camera position.
         clampCamera();
         cameraX += adTimer;
         cameraY += cameraOffY;
         // delta is the tick count since the last frame. It scales every step below.
         int delta = (int)elapsedTicks;
         if((gameState != 7 || stateArg != 1) && busy) {
            busy = false;
         }

         int remaining;
         switch(cameraMode) {
         case 0:
            bossHp += cameraX - oldX;
            alpha += cameraY - oldY;
            // When busy, or when the transition window is over or not running, the step equals the
            // whole offset. The offset then drops to zero this frame.
            if(busy || followTicks < 0 || followTicks >= altFlag) {
               stepX = absValue(bossHp);
               stepY = absValue(alpha);
            } else {
               // In this branch followTicks < altFlag, so remaining is at least 1 and the division
               // is defined.
               if(altFlag - followTicks > 0) {
                  remaining = altFlag - followTicks;
               } else {
                  remaining = 1;
               }

               // The start-to-target distance is covered in proportion to the ticks left. For
               // example, 30 pixels with delta 10 and 100 ticks remaining gives a 3-pixel step.
               stepX = absValue(clipY - cameraX + adTimer) * delta / remaining;
               stepY = absValue(airTime - cameraY + cameraOffY) * delta / remaining;
            }

            followTicks += delta;
            // Mode 0 hands over to free look once the offsets reach zero or the window of altFlag
            // ticks runs out.
            if(bossHp == 0 && alpha == 0 || followTicks >= altFlag) {
               setCameraMode(1);
            }
            break;
         case 1:
            switch(Actor.inputMode) {
            case 2:
               if((Actor.keyState & 1028) != 0) {
                  // This moves 6 pixels per 70 ticks. For example, delta 70 adds 6<<14 = 98304.
                  alpha += (6 * delta << 14) / 70;
                  // The limit is tested on the magnitude but set with the sign of the direction
                  // just pressed.
                  if(absValue(alpha) > maxScrollY) {
                     alpha = maxScrollY;
                  }
                  break;
               }

               if((Actor.keyState & 2304) != 0) {
                  alpha -= (6 * delta << 14) / 70;
                  if(absValue(alpha) > maxScrollY) {
                     alpha = -maxScrollY;
                  }
                  break;
               }

               if((Actor.keyState & 8256) != 0) {
                  bossHp -= (5 * delta << 14) / 70;
                  if(absValue(bossHp) > maxScrollX) {
                     bossHp = -maxScrollX;
                  }
                  break;
               }

               if((Actor.keyState & 4112) != 0) {
                  bossHp += (5 * delta << 14) / 70;
                  if(absValue(bossHp) > maxScrollX) {
                     bossHp = maxScrollX;
                  }
               }
               break;
            default:
               // Outside input mode 2, the offsets ease back at the same rates the keys would move
               // them.
               stepY = (6 * delta << 14) / 70;
               stepX = (5 * delta << 14) / 70;
            }
            break;
         default:
            break;
         }

         // let the scroll offsets ease back towards zero
         int value;
         // Each offset moves toward zero by its step and stops at zero instead of crossing it.
         if(alpha > 0) {
            if(alpha - stepY > 0) {
               value = alpha - stepY;
            } else {
               value = 0;
            }

            alpha = value;
         }

         if(alpha < 0) {
            if(alpha + stepY < 0) {
               value = alpha + stepY;
            } else {
               value = 0;
            }

            alpha = value;
         }

         if(bossHp > 0) {
            if(bossHp - stepX > 0) {
               value = bossHp - stepX;
            } else {
               value = 0;
            }

            bossHp = value;
         }

         if(bossHp < 0) {
            if(bossHp + stepX < 0) {
               value = bossHp + stepX;
            } else {
               value = 0;
            }

            bossHp = value;
         }

         cameraX -= bossHp + adTimer;
         cameraY -= alpha + cameraOffY;
         // Only free-look mode is clamped a second time here. Mode 0 was clamped before its
         // offsets were applied.
         if(cameraMode == 1) {
            clampCamera();
         }

         if(cameraX < 0) {
            cameraX = 0;
         }

         // The left clamp runs first. On a grid narrower than 240 pixels, this right clamp wins
         // and cameraX ends below zero.
         if(cameraX + 3932160 > getGridRows() << 14) {
            cameraX = getGridRows() - 240 << 14;
         }

         if(cameraY < 0) {
            cameraY = 0;
         }

         // The same ordering applies vertically with 320 pixels: the bottom clamp wins on a
         // shorter grid.
         if(cameraY + 5242880 > getGridCols() << 14) {
            cameraY = getGridCols() - 320 << 14;
         }

      }
   }

   private static void setViewBounds(int left, int top, int right, int bottom) {
      colors[0] = left;
      colors[1] = top;
      colors[2] = right;
      colors[3] = bottom;
   }

   private static void refocusTarget() {
      // When animTarget changes, a 1000-tick transition starts from the current camera position.
      if(lastCameraTile != animTarget) {
         followActorDelayed(cameraTarget, 1000);
         lastCameraTile = animTarget;
      }

   }

   private static void clampCamera() {
      // animTarget -1 means no bounding area. In state 2 the camera is not confined.
      if(animTarget != -1 && gameState != 2) {
         int areaX = animObjects[currentLevel][animTarget].sprite.x + (animObjects[currentLevel][animTarget].attrs[2] << 14);
         // colors holds the left, top, right and bottom margins stored by setViewBounds. The top
         // margin extends the area upward.
         int areaY = animObjects[currentLevel][animTarget].sprite.y + (animObjects[currentLevel][animTarget].attrs[3] << 14) - (colors[1] << 14);
         int areaWidth = animObjects[currentLevel][animTarget].attrs[4] << 14;
         int areaHeight = (animObjects[currentLevel][animTarget].attrs[5] << 14) + (colors[1] << 14);
         int viewWidth = 240 - colors[2] << 14;
         int viewHeight;
         // If the view is at least as tall as the area, the area is centred. Otherwise the camera
         // is pushed inside it.
         if((viewHeight = 320 - colors[3] << 14) >= areaHeight) {
            cameraY = areaY + (areaHeight - viewHeight >> 1);
         } else if(cameraY < areaY) {
            cameraY = areaY;
         } else if(cameraY + viewHeight > areaY + areaHeight) {
            cameraY = areaY + areaHeight - viewHeight;
         }

         if(viewWidth >= areaWidth) {
            cameraX = areaX + (areaWidth - viewWidth >> 1);
         } else if(cameraX < areaX) {
            cameraX = areaX;
         } else if(cameraX + viewWidth > areaX + areaWidth) {
            cameraX = areaX + areaWidth - viewWidth;
         }

      }
   }

   private static void parseTriggers(byte[] data) {
      int length = 0;
      int rows = 0;
      int pos = 0;

      // each record is a length byte followed by that many shorts
      while(pos < data.length) {
         length = data[pos++] & 255;
         pos += length << 1;
         ++rows;
      }

      // Every row gets the width of the last record plus 2, so all records must share one length.
      // That length must be at least 5 so that columns 5 and 6 exist. Empty data gives zero rows.
      bankData = new short[rows][length + 2];
      int row = 0;
      int offset = 0;

      while(offset < data.length) {
         int count = data[offset++] & 255;

         for(int i = 0; i < count; ++i) {
            bankData[row][i] = readShort(data, offset);
            offset += 2;
         }

         // Column 5 counts actions started and column 6 counts actors created for this row. Both
         // start at 0.
         bankData[row][5] = 0;
         bankData[row][6] = 0;
         ++row;
      }
   }

   private static void clearTriggers() {
      bankData = (short[][])null;
   }

   private static void remapTriggers(int[][] table) {
      for(int i = 0; i < bankData.length; ++i) {
         int code;
         if((code = bankData[i][1] & '\uffff') >= 0) {
            bankData[i][1] = (short)findMappedIndex(table, 0 - code);
         }

         if((code = bankData[i][4] & '\uffff') >= 0) {
            bankData[i][4] = (short)findMappedIndex(table, 0 - code);
         }
      }

   }

   // replaces the link id in attrs[5] with the index of the matching actor, or -1
   private static void remapActorTypes(Actor[][] groups) {
      for(int group = 0; group < groups.length; ++group) {
         for(int i = 0; i < groups[group].length; ++i) {
            int link;
            if((link = groups[group][i].attrs[5]) >= 0) {
               int index = -1;

               for(int j = 0; j < actors2[group].length; ++j) {
                  if(actors2[group][j].linkId == link) {
                     index = j;
                     break;
                  }
               }

               groups[group][i].attrs[5] = index;
            }
         }
      }

   }

   private static Actor createActor(int kind, int x, int y, int[] params) {
      Sprite2 sprite = new Sprite2(sprites[10], x, y, null);
      sprite.setFrame(params[2]);
      int[] attrs = new int[params.length + 6];
      System.arraycopy(params, 0, attrs, 0, params.length);
      attrs[6] = 1;
      int[] bounds = sprite.getBounds();
      attrs[7] = bounds[0];
      attrs[8] = bounds[1];
      attrs[9] = bounds[2] - bounds[0];
      attrs[10] = bounds[3] - bounds[1];
      int bank;
      if((bank = attrs[0]) != -1) {
         // Creating an actor for a bank raises its expected count. beginAction raises the
         // triggered count.
         ++bankData[bank][6];
      }

      Actor actor = new Actor(sprite, kind, 14, attrs);
      int range = 20 + actor.attrs[9];
      // For a non-negative nextRandom(), the start offset lies in -20..attrs[9]-1 pixels. For
      // example, width 30 gives range 50, so the offset is -20..29.
      actor.attrs[11] = nextRandom() % range - 20 << 14;
      return actor;
   }

   public static void moveActor(Actor actor) {
      if(isDragging()) {
         return;
      }

      if(actor.attrs[6] == 1) {
         actor.sprite.nextFrame();
         int frameDelta = getFrameDelta();
         // 327680 is 20 pixels in fixed point, per 1000 units of getFrameDelta. The offset wraps
         // to -20 pixels after passing the actor's width.
         actor.attrs[11] += 327680 * frameDelta / 1000;
         if(actor.attrs[11] > actor.attrs[9] << 14) {
            actor.attrs[11] = -327680;
         }
      }

      if(gameState == 7 && stateArg == 0) {
         if(actor.attrs[6] == 1) {
            actor.sprite.nextFrame();
            if(actor.attrs[1] == 1 && stateArg == 0) {
               // the lower two thirds of the player's bounds are tested against the actor
               int[] bounds = player.sprite.getBounds();
               // For a player 30 pixels tall, hitHeight is 20 and hitTop is 10, so the top third
               // is ignored.
               int hitHeight = (bounds[3] - bounds[1] << 1) / 3;
               int hitTop = bounds[3] - bounds[1] - hitHeight;
               if(rectsOverlap(bounds[0], bounds[1] + hitTop, bounds[2] - bounds[0], hitHeight, actor.attrs[7], actor.attrs[8], actor.attrs[9], actor.attrs[10])) {
                  beginAction(actor);
               }
            }
         }
      }
   }

   public static void beginAction(Actor actor) {
      int bank;
      if((bank = actor.attrs[0]) != -1) {
         ++bankData[bank][5];
      }

      player.sprite.setSequence(43, 0);
      actor.sprite.setFrame(actor.attrs[2] + 1);
      // 16384 is one pixel, so the actor is placed one pixel right of the player.
      actor.sprite.x = player.sprite.x + 16384;
      actor.sprite.y = player.sprite.y;
      // Clearing the link detaches the actor from whatever attrs[5] pointed at.
      actor.attrs[5] = -1;
      bankActor = actor;
      if(actor.attrs[0] != -1) {
         setupSlot(1, 0, bankData[bank][5], 1, bankData[bank][6], bankData[bank][2], bankData[bank][3]);
      }

      playSound(19);
      bankIndex = 0;
      changeArg(3);
   }

   private static void updateAction() {
      boolean done = false;
      // bankIndex 0 waits for the player animation, 1 runs the round, and 2 runs the scroll. The
      // round or the scroll is skipped when its attribute is not positive.
      switch(bankIndex) {
      case 0:
         if(player.sprite.isFinished()) {
            bankActor.attrs[6] = 0;
            Actor.setKeyMask(8256);
            Actor.setAction(0, player);
            if(bankActor.attrs[3] > 0) {
               startRound(bankActor.attrs[3], 0);
               bankIndex = 1;
            } else if(bankActor.attrs[4] > 0) {
               startScroll(2, bankActor.attrs[4]);
               bankIndex = 2;
            } else {
               done = true;
            }
         }
         break;
      case 1:
         if(updateRound()) {
            if(bankActor.attrs[4] > 0) {
               startScroll(2, bankActor.attrs[4]);
               bankIndex = 2;
            } else {
               done = true;
            }
         }
         break;
      case 2:
         if(updateScroll()) {
            done = true;
         }
         break;
      default:
         ;
      }

      int bank;
      if(done) {
         if(bankActor.attrs[0] != -1) {
            setupSlot(1, 2, 0, 0, 0, 0, 0);
         }

         changeArg(0);
         bankIndex = 0;
         if((bank = bankActor.attrs[0]) >= 0) {
            // The first trigger runs code 4 once and then sets it to -1. Code 1 runs once the
            // trigger count reaches the created count.
            if(bankData[bank][5] == 1 && bankData[bank][4] >= 0) {
               startCode(bankData[bank][4]);
               bankData[bank][4] = -1;
            } else if(bankData[bank][5] >= bankData[bank][6] && bankData[bank][1] >= 0) {
               startCode(bankData[bank][1]);
            }
         }

         bankActor = null;
      }

   }

   private static void paintAction(Graphics g) {
      switch(bankIndex) {
      case 1:
         drawRound(g);
         break;
      default:
         break;
      }
   }

   private static int getTileAttr(Sprite sprite, int cell, int part) {
      int value = 0;
      if(sprite != null) {
         // part indexes within the cell's run and is then mapped through the active remap table
         // when there is one.
         part = sprite.cellIndices[sprite.cellStart[cell] + part];
         if(sprite.setIndex >= 0 && sprite.remapTables[sprite.setIndex] != null) {
            part = sprite.remapTables[sprite.setIndex][part];
         }

         value = sprite.tileIds[part] & '\uffff';
      }

      return value;
   }

   private static int getTileAux(Sprite sprite, int cell, int part) {
      int value = 0;
      if(sprite != null) {
         part = sprite.cellIndices[sprite.cellStart[cell] + part];
         if(sprite.setIndex >= 0 && sprite.remapTables[sprite.setIndex] != null) {
            part = sprite.remapTables[sprite.setIndex][part];
         }

         value = sprite.tileAux[part] & '\uffff';
      }

      return value;
   }

   private static int getLayerValue(Sprite sprite, int layer) {
      int value = 0;
      if(sprite != null && sprite.layers != null && layer < sprite.layerValues.length) {
         value = sprite.layerValues[layer];
      }

      return value;
   }

   // ids have ten bits: the low eight come from the id byte, the top two from bits 6-7 of the flag byte
   private static int getCellIndex(Sprite2 sprite) {
      int result = 0;
      if(sprite != null) {
         int pos = sprite.sprite.rowStart[sprite.index] + sprite.offset;
         int low = sprite.sprite.rowIds[pos] & 255;
         int flags = sprite.sprite.rowFlags[pos];
         result = low | (flags & 192) << 2;
      }

      return result;
   }

   private static int getCellIndexAt(Sprite2 sprite, int row) {
      int result = 0;
      if(sprite != null) {
         row = sprite.sprite.rowStart[row];
         int low = sprite.sprite.rowIds[row] & 255;
         int flags = sprite.sprite.rowFlags[row];
         result = low | (flags & 192) << 2;
      }

      return result;
   }

   private static void markTiles(boolean[] marks, Sprite sprite, int cell) {
      // If marks is shorter than cellCount, nothing is marked.
      if(sprite != null && marks.length >= sprite.cellCount) {
         int index = sprite.cellStart[cell] & '\uffff';
         int end = index + (sprite.cellLengths[cell] & 255);

         while(index < end) {
            int tile = sprite.cellIndices[index] & 255 | (sprite.cellFlagBytes[index] & 192) << 2;
            marks[tile] = true;
            ++index;
         }
      }

   }

   private static void markTilesRecursive(boolean[] marks, Sprite sprite, int row) {
      if(sprite != null && marks.length >= sprite.cellCount) {
         int index = sprite.rowStart[row] & '\uffff';
         int end = index + (sprite.rowLengths[row] & 255);

         while(index < end) {
            markTiles(marks, sprite, sprite.rowIds[index] & 255 | (sprite.rowFlags[index] & 192) << 2);
            ++index;
         }
      }

   }

   public static int packValue(int base, int value, int byteIndex) {
      // The byte is added, not replaced, so the target byte must already be zero. A value above
      // 255 spills into higher bytes.
      return base + (value << (byteIndex << 3));
   }

   public static int extractByte(int value, int byteIndex) {
      int shift;
      // For byteIndex 3 the shift is arithmetic. A top byte of 0x80 comes back as -128.
      return (value & 255 << (shift = byteIndex << 3)) >> shift;
   }

   public static int setByte(int value, int newByte, int byteIndex) {
      int clamped = newByte;
      // The new byte is clamped to 0..255 before it is inserted.
      if(newByte > 255) {
         clamped = 255;
      }

      newByte = clamped;
      if(clamped < 0) {
         newByte = 0;
      }

      int shift;
      return value & ~(255 << (shift = byteIndex << 3)) | newByte << shift;
   }

   private static int extractMasked(int value, int mask) {
      int shift = 0;

      // shift lands on the mask's lowest set bit. For example, mask 0x0F00 gives 8. A zero mask
      // yields 0.
      while(shift < 32 && (mask & 1 << shift) == 0) {
         ++shift;
      }

      return (value & mask) >> shift;
   }

   private static int insertMasked(int value, int mask, int bits) {
      int shift = 0;

      while(shift < 32 && (mask & 1 << shift) == 0) {
         ++shift;
      }

      // Bits that fall outside the mask after shifting are dropped.
      return value & ~mask | bits << shift & mask;
   }

   private static boolean isBitSet(int value, int bit) {
      boolean set = true;
      if((value & 1 << bit) == 0) {
         set = false;
      }

      return set;
   }

   private static int setBit(int value, int bit, boolean on) {
      int flag = 0;
      if(on) {
         flag = 1;
      }

      return value & ~(1 << bit) | flag << bit;
   }

   private static int toggleBit(int value, int bit) {
      return value ^ 1 << bit;
   }

   public static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int width) {
      int spanX = absValue(x2 - x1);
      int spanY = absValue(y2 - y1);
      // Odd widths draw exactly width lines. An even width draws width+1 lines; for example, width
      // 4 draws steps -2..2.
      int step = -(width >> 1);
      int end = (width >> 1) + 1;

      // parallel lines are offset across the line's main direction
      while(step < end) {
         int fromX;
         int fromY;
         int toX;
         int toY;
         // When both spans are equal, the lines are offset horizontally.
         if(spanX > spanY) {
            fromX = x1;
            fromY = y1 + step;
            toX = x2;
            toY = y2 + step;
         } else {
            fromX = x1 + step;
            fromY = y1;
            toX = x2 + step;
            toY = y2;
         }

         g.drawLine(fromX, fromY, toX, toY);
         ++step;
      }

   }

   private static void loadSineTable() {
      loadResource("/m13");
      byte[] data = readResourceEntry(0);
      // The table has 181 entries, one per degree from 0 to 180 inclusive.
      compressed = new short[181];

      for(int i = 0; i < 181; ++i) {
         compressed[i] = readShort(data, i << 1);
      }

   }

   // the table covers 0..180 degrees and is mirrored for the rest of the circle
   private static int sinScaled(int angle) {
      int normalized;
      // Java's % keeps the sign of the dividend, so negative angles need 360 added. For example,
      // -90 becomes 270.
      if((normalized = angle % 360) < 0) {
         normalized += 360;
      }

      return normalized <= 180?compressed[normalized]:compressed[360 - normalized];
   }

   private static int cosScaled(int angle) {
      // This uses the identity cos(a) = sin(90 - a).
      return sinScaled(90 - angle);
   }

   public static int addSinOffset(int base, int length, int angle) {
      // The product is divided by 256 with an arithmetic shift, which rounds toward negative
      // infinity.
      return base + (length * sinScaled(angle) >> 8);
   }

   public static int addCosOffset(int base, int length, int angle) {
      return base + (length * cosScaled(angle) >> 8);
   }

}
