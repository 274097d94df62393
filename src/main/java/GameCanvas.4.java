import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{	
public static final String[] pageNames = 
{
  "t0",
  "m0",
  "m1",
  "m2",
  "m3_0",
  "m4_0",
  "m5_0",
  "m5_1",
  "m5_2",
  "m5_3",
  "m5_4",
  "m5_5",
  "m6",
  "m7",
  "m8",
  "m9",
  "m10",
  "m11_0",
  "m11_1",
  "m12",
  "m13",
  "m14_1",
  "m14_2",
  "m14_3"
};
public static Graphics screenGraphics;
public static int gameState;
public static int stateArg;
public static boolean needsRedraw;

 public static Sprite[] sprites;
 public static Sprite[] spriteSets;
 public static Sprite2[] widgets;
public static int frameCounter3;
public static int currentLevel3 = -1;
public static int frameCounter4;
public static boolean paused2 = false;
public static int scrollX;
public static int scrollY;
public static int tickCount;
public static boolean loaded = false;
public static int countdown = 200;
public static boolean running2 = true;
public static boolean dirty = false;
public static Graphics backBuffer;
public static Image bufferImage2;
public static Graphics spriteGraphics;
public static byte[] tileData;
public static int actorCount2;
public static short[] cellFlags;
public static byte[] cellCounts;
public static int currentPage;
public static Actor[] actors = new Actor[200];
public static int actorCount3;
public static boolean[] actorAlive;
public static int[] actorState;
public static int[] actorHp;
public static int[] actorTimers;
public static int[] actorSpeeds;
public static int cursorX3;
public static int cursor;
public static int elapsed2;
public static int cameraX2;
public static int cameraY3;
public static boolean fadeEnabled = true;
public static int[][] currentScript;

public static int colOffset;
public static int[][] defaultSlots = {{0, 1, 3, 0, 160, 8}, {0, 1, 3, 0, 160, 8}};

public static int scrollX2;
public static int alpha2;
public static int camZ;
public static int playerDir;
public static int bonusCount;
public static boolean levelLoaded;
public static boolean dirty2 = false;
public static int combo;
public static int ammo;
public static short[][] frameOffsets = new short[20][];
public static int itemCount;
public static int cacheEnd;
public static int comboCount;
public static int roundIndex;
public static long[] timestamps2 = new long[20];
public static int startTime = (int) System.currentTimeMillis();
public static int elapsed;
public static int colCount;
public static int cameraMode;
public static int cameraX;
public static int cameraY;
public static int adTimer;
public static int followTicks;
public static int airTime;
public static int dialogH;
public static int cachedIndex = -1;
public static int flashFrom;
public static Actor[][] actors2;
public static Actor[][] backSprites;
public static Actor[][] allEntities;
public static Actor player;
public static short[][] mapGrid;
public static byte[][] bankData2;
public static byte[] bankIds;
public static byte[][][] animData;
public static int currentLevel;
public static int animFrame;
public static int animSpeed;
public static int[] animDurations;
public static byte[] animTails;
public static int actionTop;
public static int codePos;
public static int loadStep;
public static int loadPhase;
public static int targetX;
public static int targetY;
public static int cursorId = -1;
public static int cacheMisses;
public static Image[] images;

/**
 * Index -1, or a group with no track offset, is ignored. Otherwise every slot of the group is
 * marked.
 */
private static void markRowDirty(int index)
{
  if(index == -1) return;
  int start = getTrackOffset(index);
  if(start == -1) return;
  int n = 0;
  do
  {
    if(n >= cellCounts[index])
      break;
    int slot = start + n;
    markLayerDone(slot);
    n++;
  } while(true);
}  // end of markRowDirty()

private static void clearRowDirty(int index)
{
  if(index <= -1) return;
  if((actorHp[index] & 4) != 0)
  {
    // -5 clears only the 4 bit.
    actorHp[index] &= -5;
    if(actorTimers[index] != -1)
    {
      Actor actor = actors[actorTimers[index]];
      if(actor.type == 1 || actor.type == 3)
        actor.body.applyState(extractBits(actorHp[index], -65536));
    }
  }
}  // end of clearRowDirty()

private static void clearRangeDirty(int index)
{
  if(index == -1) return;
  int start = getTrackOffset(index);
  if(start == -1) return;
  int n = 0;
  do
  {
    if(n >= cellCounts[index])
      break;
    int slot = start + n;
    clearRowDirty(slot);
    n++;
  } while(true);
}  // end of clearRangeDirty()

private static void markAllRowsDirty()
{
  int i = 0;
  do
  {
    if(i >= cellFlags.length)
      break;
    markRowDirty(i);
    i++;
  } while(true);
}  // end of markAllRowsDirty()

private static void clearAllDirty()
{
  int i = 0;
  do
  {
    if(i >= cellFlags.length)
      break;
    clearRangeDirty(i);
    i++;
  } while(true);
}  // end of clearAllDirty()

/**
 * Returns false as soon as one slot in the group is alive, has a speed, and has neither the 2 nor
 * the 4 bit set. An index of -1, or one with no track offset, counts as blocked.
 */
private static boolean isBlocked(int index)
{
  int i = index;
  if(index != -1) 
  {
    int start;
    if((start = getTrackOffset(i)) != -1) 
	{
      for(int n = 0; n < cellCounts[i]; n++)
	  {
        int idx = start + n;
        if(actorAlive[idx] && actorSpeeds[idx] != -1 && (actorHp[idx] & 2) == 0 && (actorHp[idx] & 4) == 0)
          return false;
      }
    }
  }
  return true;
}

private static void refreshDirty()
{
  // Slots must be laid out group after group in cellCounts order. cellCounts needs at least one
  // entry even when actorCount3 is 0.
  int group = 0;
  int groupEnd = cellCounts[0];
  int slot = 0;
  do
  {
    if(slot >= actorCount3)
      break;
    // Advance to the group that owns this slot
    if(slot >= groupEnd) 
	{
      group += 1;
      groupEnd += cellCounts[group];
    }
    if(actorAlive[slot] && ((actorHp[slot] & 4) == 0 || (actorHp[slot] & 8) != 0))
      updateLayer(slot, group);
    slot++;
  } while(true);
}  // end of refreshDirty()

private static void moveActor(Actor actor, int newX, int newY)
{
  if(actor == null) return;
  // Types other than 1 and 3 leave their widget cells before moving and are placed again after, so
  // the cells follow the new position.
  if(actor.type != 1 && actor.type != 3)
  {
    clearWidgetCells(actor);
    actor.body.x = newX;
    actor.body.y = newY;
    placeWidget(actor, false);
  } else
  {
    actor.body.x = newX;
    actor.body.y = newY;
  }
}  // end of moveActor()

private static void setActorFrame(Actor actor, int newX)
{
  if(actor.type == 1 || actor.type == 3)
    actor.params[15] = newX;
}  // end of setActorFrame()

private static boolean tryMove(
  Actor unit,
  int unitNum,
  int destX,
  int destY,
  int stateValue,
  int rowIndex)
{
  int newUnitLoc;
  // Returns true only while dragging. A push of the player, or no contact at all, returns false.
  if(gameState == 2 || !Actor.overlaps(player, unit))
  {
    // 0xc covers the 4 and 8 bits. Only 8 is cleared here, and clearRangeDirty clears 4 on every
    // slot of the row.
    if((actorHp[unitNum] & 0xc) != 0)
    {
      actorHp[unitNum] &= -9;
      clearRangeDirty(rowIndex);
    }
    return false;
  } else if(isDragging())
  {
    unit.body.setPixelPosition(destX, destY);
    actorState[unitNum] = stateValue;
    // The 8 bit is set and the row marked only once, on the first dragged frame.
    if((actorHp[unitNum] & 0xc) == 0)
    {
      actorHp[unitNum] |= 8;
      markRowDirty(rowIndex);
    }
    return true;
  } 
  else 
  {
    int unitX = unit.body.getPixelX();
    int unitY = unit.body.getPixelY();
    int playerX = player.body.getPixelX();
    int playerY = player.body.getPixelY();
    newUnitLoc = 0;
    switch(unit.type)
    {
        case 10:
        {
        clearWidgetCells(unit);
        // Type 10 is measured from its centre: half its size in tiles, converted to pixels.
        unitX += tileToPixel(unit.params[2]) >> 1;
        unitY += tileToPixel(unit.params[3]) >> 1;
        break;
        }

case 1: case 3:
    unit.params[10] = 2;
    // ...fall through
default:
    break;
    }
Actor.contactState = 0;
boolean speedX = true, speedY = true;
// A difference on the X axis pushes the player on the Y axis and the reverse. On equal coordinates
// the push is positive.
if(destX != unitX)
{
    // Push the player vertically away from the unit unless that tile is blocked
    int playerSpeedY = 3;
    if (playerY < unitY)
    {
        playerSpeedY = -3;
    }
    if(isTileBlocked(pixelToTile(playerX), pixelToTile(playerY + playerSpeedY)))
          speedY = false;
    if(speedY)
        player.body.y += playerSpeedY << 14;
}
if(destY != unitY)
{
    // Push the player horizontally away from the unit unless that tile is blocked
    int playerSpeedX = 3;
    if (playerX < unitX)
    {
        playerSpeedX = -3;
    }
    if(isTileBlocked(pixelToTile(playerX + playerSpeedX), pixelToTile(playerY)))
        speedX = false;
    if(speedX)
        player.body.x += playerSpeedX << 14;
}
}
  return false;
}  // end of tryMove()

private static void runScript(
  int scriptIndex)
{
  // In state 2 the script is started only when findRecord returns a negative value. loadStep,
  // codePos and loadPhase are restored in both branches.
  int squareCheck = gameState == 2 ? 1 : 0;
  
  if(squareCheck == 0 && stateArg != 1)
  {
    // startCode may change stateArg, so it is saved and put back.
    int tempSaved = stateArg;
    startCode(scriptIndex);
    changeArg(tempSaved);
  } else 
	{
    int w_temp = loadStep;
    int u_temp = codePos;
    int v_temp = loadPhase;
    int scriptRecord;
    if(squareCheck != 0)
    {
      if((scriptRecord = findRecord(
                            animDurations[scriptIndex],
                            animTails[scriptIndex],
                            117
                            )) < 0)
      {
        startCode(scriptIndex);
      }
    } 
	else
    {
      startCode(scriptIndex);
    }
    loadStep = w_temp;
    codePos = u_temp;
    loadPhase = v_temp;
    if(squareCheck == 0)
      setState(7, 1);
  }
}  // end of runScript()

private static void redrawMap()
{
  // The player is parked at the pixel position of the map's far corner, 16 pixels per cell, while
  // actors are refreshed. The raw body values are saved instead of pixel values, so the restore is
  // exact.
  int sub = player.body.x; // Save the player position
  int sub2 = player.body.y;
  player.body.setPixelX(mapGrid.length * 16);
  player.body.setPixelY(mapGrid[0].length * 16);
  int i = 0;
  // The loop moves to the next group only once isBlocked(i) holds. Until then refreshDirty is
  // repeated for the same group.
  while(i < actorCount2)
  {
    refreshDirty();
    if(isBlocked(i))
      i++;
  }
  player.body.x = sub; // Restore the player position
  player.body.y = sub2;
}  // end of redrawMap()

private static void playScene(int index, boolean flag2)
{
  startScript(scriptTable[index], flag2, 0, 100);
}  // end of playScene()

private static void playScript(int[][] scriptData, boolean stateFlag)
{
  startScript(scriptData, stateFlag, 0, 100);
}  // end of playScript()

private static void startScriptById(
  int scriptIndex, 
  boolean flag, int lastElapsedSpeed, int speedDivisor)
{
  startScript(scriptTable[scriptIndex], flag, lastElapsedSpeed, speedDivisor);
}  // end of startScriptById()

/**
 * Sets up the progress bar that paintDialog2 draws. cameraY3 is the bar's full length, and
 * cameraX2 + elapsed2 is its current fill. exitTarget and jumpState are the start and end
 * percentages this script covers.
 */
private static void startScript(int[][] scriptData, boolean flag, int exitTarget, int jumpState)
{
  fadeEnabled = true;
  currentScript = scriptData;
  elapsed2 = 0;
  cursorX3 = -1;
  cursor = -1;
  int span = currentScript.length > 1 ? currentScript.length - 1 : 1;
  int offset;
  // When the span is under 100 percent, the denominator stays above zero. Example: 11 steps gives
  // span 10; with exitTarget 20 and jumpState 70, cameraY3 = 10*100/50 = 20 and the offset is
  // 20*20/100 = 4. The bar then runs from 4/20 (20%) to 14/20 (70%). A span of 100 or more uses
  // the whole bar.
  if(jumpState - exitTarget < 100)
  {
    cameraY3 = span * 100 / (100 - (jumpState - exitTarget));
    offset = exitTarget * cameraY3 / 100;
  } else
  {
    cameraY3 = span;
    offset = 0;
  }
  cameraX2 = offset;
  if(flag) goToState(2);
}

private static boolean runScriptStep()
{
  // Below 100 KB free memory, the step first asks for a collection and yields for 50 ms.
  if (Runtime.getRuntime().freeMemory() < 100*1024)
  {
    System.gc();
	try {
		Thread.sleep(50L);
	} 
	catch (Exception ex)
	{
		ex.printStackTrace();
	}
  }
  boolean finished = false;
  int scriptLength = currentScript != null ? currentScript.length : 0;
  int prevState = gameState;
  if(elapsed2 < scriptLength)
  {
    int loopCount = 1 ;
    int savedScript[][] = currentScript;
    int savedElapsed = elapsed2;
    boolean loopJump;
    // Opcode 14 runs a whole other script in one step
    if((loopJump = currentScript[elapsed2][0] == 14))
    {
      int scriptJump = currentScript[elapsed2][1];
      elapsed2 = 0;
      currentScript = scriptTable[scriptJump];
      loopCount = currentScript.length;
    }
    for(int step = 0; step < loopCount; step++)
    {
      int opcode;
      switch((opcode = currentScript[elapsed2][0]))
      {
        default:
            break;
            
        case 0:
            int imageSlot = currentScript[elapsed2][1];
            int textSlot = currentScript[elapsed2][2];
            int pageIdx = 0;
            // cursor is the last entry read from the open page. Entries can only be read forward:
            // the same page is reopened if the wanted entry is not past the cursor.
            if(cursorX3 == pageIdx && textSlot > cursor);
            else  // The page isn't loaded yet, load it...
            {
              String fileName = "/" + pageNames[pageIdx];
              loadResource(fileName);
              cursorX3 = pageIdx;
            }
            loadFrameData(imageSlot, readResourceEntry(textSlot));
            cursor = textSlot;
            break;
            
        case 1:
            pageIdx = currentScript[elapsed2][1];
            textSlot = currentScript[elapsed2][2];
            if(cursorX3 == pageIdx && textSlot > cursor);
            else  // The page isn't loaded yet, load it...
            {
              String fileName = "/" + pageNames[pageIdx];
              loadResource(fileName);
              cursorX3 = pageIdx;
            }
            Sprite.sharedData = readResourceEntry(textSlot);
            cursor = textSlot;
            break;
             
        case 2:
            pageIdx = currentScript[elapsed2][1];
            textSlot = currentScript[elapsed2][2];
            imageSlot = currentScript[elapsed2][3];
            int xPos = currentScript[elapsed2][4];
            int yPos = currentScript[elapsed2][5];
            loadLayerAt(pageIdx, imageSlot, textSlot, xPos, yPos, spriteSets);
            spriteSets[imageSlot].spacing = 4;
            break;
             
        case 3:
            loadLayerAt(currentScript[elapsed2][1],
                                                        currentScript[elapsed2][3],
                                                        currentScript[elapsed2][2],
                                                        currentScript[elapsed2][4],
                                                        currentScript[elapsed2][5],
                                                        sprites);
            break;
             
        case 4:
            imageSlot = currentScript[elapsed2][1];
            int textElement = currentScript[elapsed2][2];
            xPos = currentScript[elapsed2][3];
            yPos = currentScript[elapsed2][4];
            int parentSlot = currentScript[elapsed2][5];
            if(parentSlot == -1)
            {
                widgets[imageSlot] = new Sprite2(sprites[textElement], xPos, yPos, null);
            } 
            else
            {
                widgets[imageSlot] = new Sprite2(sprites[textElement], xPos, yPos, widgets[parentSlot]);
            }
            break;
             
        case 5:
            {
            pageIdx = currentScript[elapsed2][1];
            textSlot = currentScript[elapsed2][2];
            xPos = currentScript[elapsed2][3];
            yPos = currentScript[elapsed2][4];
            int imageFrame = currentScript[elapsed2][5];
            if(cursorX3 == pageIdx && textSlot > cursor);
            else  // The page isn't loaded yet, load it...
            {
              String fileName = "/" + pageNames[pageIdx];
              loadResource(fileName);
              cursorX3 = pageIdx;
            }
            drawSprite(readResourceEntry(textSlot), xPos, yPos, imageFrame);
            cursor = textSlot;
            break;
            }
             
        case 6:
            pageIdx = currentScript[elapsed2][1];
            xPos = currentScript[elapsed2][2];
            if(xPos != -1) setState(pageIdx, xPos);
             
            else
            {
              goToState(pageIdx);
            }
            
            // With currentScript null, the next call finds length 0 and reports the script
            // finished.
            cursorX3 = -1;
            currentScript = null;
            resetResource();
            break;
            
        case 7:
            setScene(currentScript[elapsed2][1], currentScript[elapsed2][2], true);
            
            cursorX3 = -1;
            currentScript = null;
            resetResource();
            break;
            
        case 8:
            int index = currentScript[elapsed2][1];
            releaseScript(index);
            break;
            
        case 9:
            pageIdx = currentScript[elapsed2][1];
            textSlot = currentScript[elapsed2][2];
            imageSlot = currentScript[elapsed2][3];
            int imageId = currentScript[elapsed2][4];
            int displayFrame = currentScript[elapsed2][5];
            int mirrorCode = currentScript[elapsed2][6];
            boolean charExists = false;
            if(!(charExists = (sprites[imageSlot] != null && 
                                  charWidthOk(sprites[imageSlot], imageId))))
            {
              if(cursorX3 == pageIdx && textSlot > cursor);
              else  // The page isn't loaded yet, load it...
              {
                String fileName = "/" + pageNames[pageIdx];
                loadResource(fileName);
                cursorX3 = pageIdx;
              }
              sprites[imageSlot].setFrameData(imageId, readResourceEntry(textSlot));
            }
            if(sprites[imageSlot] != null)
            {
                sprites[imageSlot].buildFrame(displayFrame, 0, 0, -1, imageId, 2);
               if((mirrorCode & 0x1) != 0)
               {
                 sprites[imageSlot].finishLoading();
                 // xPos is reused here as a bank index. The search has no upper bound, so bankIds
                 // must contain imageSlot.
                 xPos = 0;
                 // Find the bank that belongs to this sprite slot
                 while(true)
                 {
                    if(bankIds[xPos] == imageSlot);   
                    else 
                    {
                        xPos ++;
                        continue;
                    }
                    break;
                 }
                 pruneSpriteImages(animData[xPos], sprites[imageSlot], displayFrame);
               }
            }
            cursor = textSlot;
            break;
             
        case 11:
            {
            textSlot = currentScript[elapsed2][1];
             
            String fileName = "/" + pageNames[12];
            loadResource(fileName);
            cursorX3 = 12;
            // Each map slot owns two consecutive entries. Example: slot 3 reads entries 6 and 7.
            byte[] bankRecord = readResourceEntry((textSlot << 1) + 0);
            byte[] levelRecord = readResourceEntry((textSlot << 1) + 1);
            mapGrid = loadMapGrid(bankRecord, levelRecord);
            break;
            }
        case 12:
           textSlot = currentScript[elapsed2][1];
            if(cursorX3 == 13);
            else  // The page isn't loaded yet, load it...
            {
              String fileName = "/" + pageNames[13];
              loadResource(fileName);
              cursorX3 = 13;
            }    
            // Only the second entry of the pair is read here.
            int mapRecordIndex = (textSlot << 1) + 1;
            byte[] levelBankRecord = null;
            levelBankRecord = readResourceEntry(mapRecordIndex);
            buildCollisionMap(mapGrid, levelBankRecord);
            break;
            
        case 13:
            // cursorX3 records the script's own key instead of 16. The file is reopened whenever
            // that key changes.
            if(cursorX3 != currentScript[elapsed2][1])
            {
              String fileName = "/" + pageNames[16];
              loadResource(fileName);
              cursorX3 = currentScript[elapsed2][1];
            }
            byte[] levelScript;
            
            if((levelScript = readResourceEntry(currentScript[elapsed2][2])) != null)
            {
                clearLayerList();
                releaseAllLayers();
                loadScript(levelScript);
            }
            
            break;
            
        case 15:
            pageIdx = currentScript[elapsed2][1];
            textSlot = currentScript[elapsed2][2];
            imageSlot = currentScript[elapsed2][3];
            int imageState = currentScript[elapsed2][4];
           if(sprites[imageSlot] == null)
                loadLayerAt(pageIdx, imageSlot, textSlot, imageState, 9, sprites);
             
            Sprite sSprite = sprites[imageSlot];
            boolean usedModules[] = new boolean[sprites[imageSlot].moduleCount];

            int level = 10 + textSlot;
            
            markTiles(usedModules, actors2[currentLevel], currentLevel, level);
            markTiles(usedModules, backSprites[currentLevel], currentLevel, level);
            markTiles(usedModules, allEntities[currentLevel], currentLevel, level);
              
            sSprite.selectFrame(imageState);
            
            // Build the modules in use and drop the unused ones
            for (int m = 0; m < usedModules.length; m++)
            {
                if(usedModules[m] && (sSprite.moduleData == null ||
                       sSprite.moduleData[imageState][m] == null))
                {
                  if(sSprite.data == null)
                    loadLayerAt(pageIdx, imageSlot, textSlot, imageState, 9, sprites);
              
                  if(sSprite.moduleData == null)
                  {
                    sSprite.moduleData = new int[sSprite.frameCount][][];
                    // Frame flag 2 is the bit hasLayerData checks before trusting moduleData.
                    sSprite.frameFlags[imageState] = 2;
                  }
                  if(sSprite.moduleData[imageState] == null)
                    sSprite.moduleData[imageState] = new int[sSprite.moduleCount][];
              
                  sSprite.buildModule(m, imageState, 2);
                } else if(!usedModules[m] && sSprite.moduleData != null && sSprite.moduleData[imageState][m] != null)
                  {
                    sSprite.moduleData[imageState][m] = null;
                  }
            }
            sSprite.finishLoading();
            break;
             
        case 16:
            switch(currentScript[elapsed2][1])
            {
              case 11:
                resolveSlots();
                break;
                 
              case 12:
                int spriteFrame = bankData2[currentLevel][animFrame + 2] & 0xff;
                prepareTileCache(mapGrid, sprites[5], spriteFrame);
                clearUnusedTiles(mapGrid, sprites[5], spriteFrame, 2);
                sprites[5].finishLoading();
                break;
                 
              case 13:
                releaseLevel();
                break;
                 
              case 14:
                flushPendingInput();
                unloadLevel();
                break;
                
              case 9:
                releaseResources(true, true, true);
                break;
                 
              case 10:
                buildMainMenu();
                player.params[5] = 0;
                break;

              case 8:
                drawIntroScreen(backBuffer);
                break;

              case 7:
                advanceLevel();
                break;

              case 6:
                processTurnEnd();
                break;

              case 5:
                rebuildLayout();
                // This cancels the increment after the switch, so the same step runs again on
                // every call.
                elapsed2--;
                break;

              case 4:
                loadSineTable();
                // After this, the next page read reopens its file.
                cursorX3 = -1;
                break;

              case 0:
                drawSplash();
                break;

              case 1:
                refreshAllSprites();
                break;

              case 2:
                runLoadSequence();
                break;

              case 3:
                resetLevel(true);
                break;
            }
            break;
    }
  elapsed2++;
  }
  // Any state change made by an opcode drops the open page and pauses the thread.
  if(prevState != gameState)
  {
    cursorX3 = -1;
    resetResource();
    pauseThread();
  }
  // After an opcode 14 jump, the outer script resumes at the step after the jump. An opcode 14
  // inside the jumped-to script hits the default case and is ignored.
  if(loopJump)
  {
    elapsed2 = savedElapsed + 1;
    currentScript = savedScript;
  }
  } else
  {
    finished = true;
    cursorX3 = -1;
    resetResource();
    pauseThread();
  }
  return finished;
}  // end of runScriptStep()

private static void paintDialog2(Graphics g)
{
  if(!loaded || countdown < 0)
  {
    if(needsRedraw)
    {
      drawBuffer(g);
      needsRedraw = false;
    }
  }
  if(fadeEnabled)
  {
    if(sprites[9] == null) 
    {
      drawFilledBox(g, 0xffffff, 0xff0000, cameraY3, cameraX2 + elapsed2, 0, 280, 240, 5, 0, 0, 0);
      return;
    }
    int bounds[] = getFrameBounds(sprites[9], 0);
    int frameW;
    frameW = bounds[3] - bounds[1];
    int currElapsedScrollX;
    // While the countdown runs, the script fills the first third of the bar and the countdown
    // fills the rest. Example: cameraY3 30, countdown 100 gives 10 + 100*30*2/600 = 20. At
    // countdown 0 it gives 30, a full bar.
    if(loaded && countdown >= 0)
    {
      if(countdown >= 200) 
        currElapsedScrollX = (cameraX2 + elapsed2) / 3;
       else
      {
        int c2 = cameraY3 / 3;
        int c1 = (200 - countdown) * cameraY3 * 2 / 600;
        currElapsedScrollX = c2 + c1;
      }
    } else
    {
      currElapsedScrollX = cameraX2 + elapsed2;
    }
    drawLayered(g, sprites[9], 1, 0, 1, cameraY3, currElapsedScrollX, 0, 320 - frameW, 240, frameW, 0, 0, 0);
  }
}  // end of paintDialog2()

private static void releaseScript(int worldIndex)
{
  int count = scriptTable[worldIndex].length;
  for(int n = 0; n < count; n++)
  {
    int index;
    // Only opcodes 0, 2, 3 and 4 own something to free here. Their slot argument sits at the same
    // position the loading opcode used. Scripts reached through opcode 14 are not released.
    switch((index = scriptTable[worldIndex][n][0]))
    {
      default:
          break;
          
      case 0:
          int imageIndex;
          releaseFrame((imageIndex = scriptTable[worldIndex][n][1]));
          break;

      case 4:
          if(widgets[(imageIndex = scriptTable[worldIndex][n][1])] == null) break;
          widgets[imageIndex].sprite.dispose();
          widgets[imageIndex].sprite = null;
          widgets[(index = imageIndex)] = null;
          break;

      case 3:
          if(sprites[(imageIndex = scriptTable[worldIndex][n][3])] == null) break;
          sprites[imageIndex].dispose();
          sprites[(index = imageIndex)] = null;
          break;

      case 2:
          if(spriteSets[(imageIndex = scriptTable[worldIndex][n][3])] == null) break;
          spriteSets[imageIndex].dispose();
          spriteSets[(index = imageIndex)] = null;
          break;
    }
  }
}  // end of releaseScript()

private static boolean hasLayerData(Sprite sprite, int index)
{
  // Frame flag 2 means the frame lives in moduleData, and flag 4 means it lives in cachedFrames.
  // An index past frameCount never has data.
  return index < sprite.frameCount && ((sprite.frameFlags[index] & 2) != 0 && sprite.moduleData != null &&
    sprite.moduleData[index] != null || (sprite.frameFlags[index] & 4) != 0 && sprite.cachedFrames != null && sprite.cachedFrames[index] != null);
}  // end of hasLayerData()

private static Sprite loadLayer(
  Sprite sprite, 
  int cacheEnd,  // The page index
  int itemIndex,  // The resource entry index
  int ptrIndex,  // The frame index, or -1 for all frames
  int delay, boolean unlockCache)
{
  if(sprite == null)
    sprite = new Sprite();
  if(sprite.data == null)
  {
    if(unlockCache)
    {
      String fileName = "/" + pageNames[cacheEnd];
      loadResource(fileName);
    }
    if(sprite.data == null)
    {
      sprite.load(readResourceEntry(itemIndex), 0);
    }
    if(unlockCache)
      resetResource();
  }
  if(ptrIndex == -1)
  {
    for(int frame = 0; frame < sprite.frameCount; frame++)
    {
      if(!hasLayerData(sprite, frame))
      {
        sprite.buildFrame(frame, 0, -1, -1, -1, delay);
      }
    }
  } 
  else 
  {
    if(!hasLayerData(sprite, ptrIndex))
    {
      sprite.buildFrame(ptrIndex, 0, -1, -1, -1, delay);
    }
  }
  // The 8 bit of delay defers finishLoading to the caller.
  if((delay & 8) == 0)
    sprite.finishLoading();
  return sprite;
   
}  // end of loadLayer();

private static void loadLayerAt(
  int cacheEnd, // The page index
  int imgIndex, 
  int itemIndex, // The resource entry index
  int ptrIndex,
  int delay, 
  Sprite[] layerBuffer)
{
  // The page is reopened only when the slot has no data yet and the wanted entry cannot be read
  // forward from the open page. The page stays open afterwards, because loadLayer gets false.
  if((cursorX3 != cacheEnd || itemIndex <= cursor)
     && (layerBuffer[imgIndex] == null || layerBuffer[imgIndex].data == null))
    {
    String fileName = "/" + pageNames[cacheEnd];
    loadResource(fileName);
    cursorX3 = cacheEnd;
    }
  layerBuffer[imgIndex] = loadLayer(layerBuffer[imgIndex], cacheEnd, itemIndex, ptrIndex, delay, false);
  cursor = itemIndex;
}  // end of loadLayerAt()

private static void paintMenu2(Graphics g)
{
  int index = 0;
  if(colOffset < 5)
{
  index = colOffset++;
}
 else
{
  // After the first five calls, which use indices 0 to 4 in order, the index is 5 plus
  // nextRandom() modulo (length - 5). frameOffsets[19] needs more than 5 entries or the modulo
  // divides by zero.
  index = 5 + nextRandom() % (frameOffsets[19].length - 5);
}
  int r = 0;
  if(sprites[9] != null)
  {
    int frameBounds[];
    r = (frameBounds = getFrameBounds(sprites[9], 0))[3] - frameBounds[1];
  }
   spriteSets[0].selectFrame(0);
  drawFrameEntries(g, spriteSets, null, 19, index, 0, 15, 0, 210, 320 - r, 0, 3);
  markRedraw();
}

private static void setScene(int sceneIndex, int cacheId, boolean stateFlag)
{
  int scriptIndex;
  scrollX2 = sceneIndex;
  camZ = cacheId;
  levelLoaded = true;
  dirty2 = false;
  switch(scrollX2)
  {
      case 0:
          initDifficultyMenu();
          break;

      case 3:
          initOptionsMenu();
          break;

      case 4:
          initSecondaryMenu();
          break;

      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 16:
          scriptIndex = 1;
          setPhase(scriptIndex);
          break;

      case 14:
          initSoundMenu();
          break;
          
      // Falls through to default, so scenes 15 and 21 also take phase 0.
      case 15:
      case 21:
          dirty2 = true;

      default:
          scriptIndex = 0;
          setPhase(scriptIndex);
          break;
  }
  bonusCount = 0;
  // Only the false branch measures bonusCount. The true branch leaves it 0 and switches to state
  // 4.
  if(stateFlag)
  {
    playerDir = 0;
    markRedraw();
    setState(4, sceneIndex);
  } else
  {
    bonusCount = computeScore();
    playerDir = 1;
  }
}  // end of setScene()

private static void setPhase(int phI)
{
  alpha2 = 2 + phI;
}  // end of setPhase()

private static int computeScore()
{
  setCellPosition(0, 0);
  // defaultSlots has two rows, so camZ must be 0 or 1. Columns 0 and 2 pick the two sprite sets,
  // and column 5 is the spacing.
  Sprite s1 = spriteSets[defaultSlots[camZ][0]];
  Sprite s2 = spriteSets[defaultSlots[camZ][2]];
  int fI[] = actorSpeeds2[scrollX2];
  int frI;
  if(charWidth2(s1, 0) >= charWidth2(s2, 0))
    frI = defaultSlots[camZ][0];
   else
     frI = defaultSlots[camZ][2];
  int hS1 = baseHeight(s1);
  int hS2 = baseHeight(s2);
  int hS3 = hS1 >= hS2 ? hS1 : hS2;
  int totalHeight = 0;
  int hS4 = measureBannerHeight();
  int totalStrLen = 0;
  int cS1 = defaultSlots[camZ][5];
  // Use the slot spacing while measuring, then restore it
  int sS1 = s1.spacing;
  int sS2 = s2.spacing;
  s1.spacing = cS1;
  s2.spacing = cS1;
  byte tileSet[] = sprites[8].getFrameInfo(0, 0);
  int minHeight = tileSet[2] & 0xff;
  // Entry 0 is the set index, and the last two entries are never measured.
  for(int l = 1; l < fI.length - 2; l++)
  {
    int r;
    if(l == 1)
    {
      if(fI[l] != -1)
        r = minHeight;
      else
         continue;
    } else
    {
      r = hS4;
    }
    // Entries below -1 add nothing. -1 adds the taller base height, and any other value adds its
    // measured width, each plus the spacing.
    if(fI[l] > -2)
    {
      totalHeight += fI[l] == -1 ? 
               hS3 + cS1 :
               getSetWidthAt(spriteSets, null, fI[0], fI[l], frI, r - 20, 320, 0) + cS1;
    }
  }
  s1.spacing = sS1;
  s2.spacing = sS2;
  return totalHeight;
}  // end of computeScore()

}
