import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Graphics screenGraphics;
	public static int gameState;
	public static boolean ended;
	public static Sprite sprites[];
	public static Sprite spriteSets[];
	public static Widget widgets[];
	public static short shortBuffer[] = new short[10];
	public static int frameCounter3;
	public static int currentLevel3 = -1;
	public static int frameCounter4;
	public static boolean musicOn = true;
	public static String currentHint = null;
	public static boolean dirty = false;
	public static int levelData[][] = new int[20][];
	public static boolean running2 = true;
	public static boolean debugMode = false;
	public static boolean paused3 = false;
	public static Graphics backBuffer;
	public static long timestamps[];
	public static byte tileData[];
	public static short actorY[];
	public static int followTicks;
	public static int clipY;
	public static int cameraOffY;
	public static int statusIcon;
	public static byte tileRows[][];
	public static final byte oneByte[] = new byte[1];
	public static boolean sectionFlags[];
	public static ByteArrayInputStream soundStreams[];
	public static byte saveBuffer[];
	public static int columnFirstItem[] = new int[10];
	public static byte columnSources[] = new byte[10];
	public static int viewRect[] = new int[4];
	public static Actor menuActors[];
	public static int cellIds[];
	public static int cameraX;
	public static int cameraY;
	public static int alpha2;
	public static int camZ;
	public static int overlayAlpha;
	public static int itemClickTimer;
	public static int hintIndex;
	public static short bankData[][];
	public static int cursor2[] = new int[2];
	public static byte scratchBytes[] = new byte[7];
	public static boolean needsRedraw;
	public static int scrollX2;
	public static boolean leftKeyHeld = false;
	public static int currentLevel;
	public static boolean rightKeyHeld = false;
	public static boolean overlayVisible = false;
	public static boolean soundPending = false;
	public static int menuIndex;
	public static int rowOffsets[];
	public static boolean showIntro = true;
	public static int dialogTable[][] = new int[8][3];
	public static int selectedOption;
	public static Actor player;
	public static int difficulty2;
	public static int buttonState;
	public static int cameraPosX;
	public static int cameraPosY;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static int cameraExtraY;
	public static Actor currentWidget = null;
	public static int cursorRow = -1;
	public static final int cameraScale[];
	public static int busyTick;
	public static int cameraRow;
	public static int bestScore2;
	public static int cameraZoom;
	public static int animState;
	public static int cameraMinY;
	public static int cameraMaxY;
	public static boolean cameraLocked;
	public static int cameraFocus;
	public static int cameraLimit;
	public static int cameraOffY2;
	public static int cameraDelay;
	public static int cameraBoost;
	public static int baseTime;
	public static int scrollTarget;
	public static int cameraBase;
	public static Actor animations[][];
	public static Actor gridRow[];
	public static Actor gridCells[][];
	public static int stageIndex;
	public static int doorState;
	public static int delayCounter;
	public static boolean fastMode;
	public static Actor focusWidget;
	public static int gridW;
	public static int gridH;
	public static int activeCount2;
	public static Actor activeActors[];
	public static boolean isSelectionDone;
	public static short scoreTable[][];
	public static int menuCount;
	public static int menuSelection;
	public static int resultValue;
	public static int timerState;
	public static int counterValue;
	public static String textTable[][];
	public static Thread gameThread;
	public static long elapsedTicks;
	public static int heldKeys;
	public static int inputMask;

	private static void updateActors2()
	{
		for (int i = 0; i < activeActors.length; i++)
		{
			if (activeActors[i] != null)
			{
				activeActors[i].update();
				
				switch (resolveTarget(activeActors[i]).type)
				{
					case 2:
						Actor.updateType2(activeActors[i]);
						break;
						
					case 3:
						moveToTarget(activeActors[i], 36);
						break;
						
					case 4:
						Actor.updateType4(activeActors[i]);
						break;
						
					case 5:
					
						moveToTarget(activeActors[i], 36);
						
						int lineBounds[];
						
						int lineWidth = (lineBounds = buildObjectFrame(activeActors[i].animation))[2] - lineBounds[0];
						
						int plotBounds[];
						
						(plotBounds = getCameraBounds())[0] += (plotBounds[2] - plotBounds[0]) >> 1;
						plotBounds[2] = plotBounds[0];
						plotBounds[1] += (plotBounds[3] - plotBounds[1]) >> 1;
						plotBounds[3] = plotBounds[1];
						
						if (overlapsSprite(activeActors[i], plotBounds, lineWidth, lineWidth, true))
						{
							applyCameraLimits(null);
							
							// The limits are left cleared while another widget type has focus. The
							// break leaves the switch and skips reapplying cameraScale.
							if (currentWidget != null && resolveTarget(currentWidget).type != 5)
							{
								break;
							}
							
							applyCameraLimits(cameraScale);
						}
						break;
				}
				
				if (animState == 3)
				{
					// params[4] accumulates elapsed time. The actor is removed once it reaches
					// getTargetValue(actor, 1) * 1000. A negative target means the actor never
					// expires.
					activeActors[i].params[4] += getTimerElapsed(bestScore2);
					
					if (getTargetValue(activeActors[i], 1) > -1)
					{
						if (activeActors[i].params[4] >= (getTargetValue(activeActors[i], 1)) * 1000)
						{
							resumeIfPaused();
							activeActors[i].params[4] = 0;
							removeActor(activeActors[i]);
						}
					}
				}
			}
		}
		// The timer is reset only after the loop, so every actor in one pass adds the same elapsed
		// value.
		resetTimer(bestScore2);
	}

	private static void resetLevel(boolean resetStats)
	{
		if (resetStats)
		{
			// Timers are allocated only on a full reset. Otherwise the existing handles are
			// reused.
			cameraRow = allocTimer();
			busyTick = allocTimer();
			bestScore2 = allocTimer();
			cameraZoom = allocTimer();
			cameraFocus = allocTimer();
			relinkWidgets();
		}
		
		currentWidget = null;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		cameraExtraY = 0;
		isSelectionDone = false;
		animState = 1;
		cameraLimit = cameraOffY2;
		Actor.resetStatics();
		resetPool();
		enableTimer();
		cameraX = 0;
		cameraY = 0;
		activeCount2 = 0;
		resetDrawList(true);
		gridH = 0;
		showDialog(48, 0, 0);
		widgets[21].setAnimation(4);
		widgets[2].setAnimation(1);
		widgets[2].setPosition(240, 320);
		// The level must be loaded before the section lookup below, which reads the player's
		// section.
		loadLevel(gridH, true);
		animState = 1;
		int index;
		
		index = doorState;
		
		if (delayCounter == 0)
		{
			index = findSectionIndex(player) + Actor.getSectionOffset(player);
		}
		
		// The section's byte 4, shifted to fixed point, becomes the lowest value cameraLimit can
		// reach.
		baseTime = (getSectionByte(index, 4)) << 14;

		setCameraArea(0,
				55,
				240,
				265,
				getSectionByte(index,
						1),
				getSectionByte(index,
						2),
				getSectionByte(index,
						0),
				15,
				getSectionByte(index, 3));

		resumeIfPaused();
		stopFlash();
		cameraMinY = 0;
		gridW = 0;
		gridW = setBit(gridW, 0, true);
		gridW = setBit(gridW, 4, true);
		playSoundChannel(33, -1);
	}

	private static void updateActorPositions()
	{
		if (activeCount2 != 0)
		{
			for (int i = 0; i < activeActors.length; i++)
			{
				if (activeActors[i] != null)
				{
					// Distances are measured in whole units because the camera position is shifted
					// down from fixed point.
					activeActors[i].distance = distanceSquared(activeActors[i].animation.getX(), activeActors[i].animation.getY(), cameraPosX >> 14, cameraPosY >> 14);
				}
			}
			
			// Only the first activeCount2 entries are sorted.
			quickSort(0, activeCount2 - 1);
		}
		
		updateFocus(activeActors, activeCount2);
	}

	private static boolean isTargetReached()
	{
		if (hasFocusedSprite() && currentWidget.params[2] == 100)
		{
			return true;
		}
		
		return false;
	}

	private static boolean isActionPressed(int mask)
	{
		int target = getTargetValue(currentWidget, 34);
		
		// Without a fire bit (0x4020) this always passes. With one, the cursor column must match
		// the widget's column, which is target 34.
		if (((mask & 0x4020) != 0 && cameraMaxY == target) || (mask & 0x4020) == 0)
		{
			return true;
		}
		return false;
	}

	private static void scrollCamera(int amount, boolean hasBonus, boolean flag)
	{
		int previousY = cameraLimit;
		cameraLimit -= amount;

		// Whole units scrolled this call, taken from the fixed-point difference.
		int rows = (previousY - cameraLimit) >> 14;
		playSound(27);
		playSceneRange(previousY >> 14, cameraLimit >> 14, 50, rows,0);

		Actor.scrollCount += 1;
		if (hasBonus)
		{
			gridW = setBit(gridW, 1, true);
		}
		// Byte 1 of gridW becomes 3 for a non-zero value and 0 otherwise. updateSpawn reads it as
		// the shake amplitude.
		gridW = setByte(gridW, flag ? 3 : 0, 1);
		resetTimer(busyTick);
	}

	private static void addStars(int value)
	{
		cameraMinY = packValue(cameraMinY, 1, value);
	}

	public static void showMenu(Actor actor, int value)
	{
		int offset = 0;
		int percent = value;

		switch (difficulty2)
		{
		// Difficulty 0 lowers the percent by 30 and clamps it at 0, difficulty 1 raises it by 35,
		// and difficulty 2 raises it by 120.
		case 0:
			percent -= 30;
			if (percent < 0)
			{
				percent = 0;
			}
			break;

		case 1:
			percent += 35;
			break;

		case 2:
			percent += 120;
			break;
		}

		// The target value is shifted to fixed point before scaling by percent. Example: value 4
		// with percent 135 gives 65536 * 135 / 100 = 88473. Keep the shifted value small enough
		// that multiplying by up to 220 stays within int.
		offset = ((actor == null ? gridRow[gridH].params[7] : getTargetValue(actor, 2)) << 14) * percent / 100;

		scrollCamera(offset, value >= 100, value != 0);
	}

	private static boolean isSelected(Actor actor)
	{
		int target;
		
		if ((target = getTargetValue(actor, 34)) == cameraMaxY)
		{
			return true;
		}
		
		return false;
	}

	private static void moveToTarget(Actor actor, int index)
	{
		if (animState == 3)
		{
			int target = getTargetValue(actor, index);
			int target1 = getTargetValue(actor, 1);
			
			if (target > -1 && target != actor.animation.animationId)
			{
				if (target1 > -1)
				{
					// The animation switches seven units (7000 in params[4]) before the removal
					// threshold used in updateActors2.
					if (actor.params[4] >= (target1 - 7) * 1000)
					{
						actor.animation.setAnimation(target);
					}
				}
			}
		}
	}

	private static void handleSelection(boolean skip)
	{
		Actor selected;
		
		if (hasFocusedSprite() && !skip)
		{
			if (isActionPressed(inputMask))
			{
				if (isSelected(currentWidget))
				{
					int flag = 0;
					if (((inputMask | heldKeys) & 0x4020) != 0)
					{
						flag = 1;
					}
					else
					{
						flag = 0;
					}
					setElementPosition(cameraMaxY, flag);
					switch ((resolveTarget(currentWidget)).type)
					{
						case 1:
							Actor.selectType1(currentWidget);
							break;
							
						case 2:
							Actor.selectType2(currentWidget);
							break;
							
						case 3:
							Actor.selectType3(currentWidget);
							break;
							
						case 4:
							Actor.selectType4(currentWidget);
							break;
							
						case 5:
							Actor.selectType5(currentWidget);
							break;
					}
					if (currentWidget.params[2] == 100)
					{
						resetTimer(cameraFocus);
					}
				}
				else
				{
					setElementPosition(-1, buttonState);
				}
				return;
			}
			selected = currentWidget;
		}
		else
		{
			setElementPosition(-1, buttonState);
			int inputMask1 = inputMask;
			// Held keys count as a press only once the focus timer passes 600 while locked. The
			// lock is cleared so this happens once.
			if (cameraLocked && checkTimerElapsed(cameraFocus, 600))
			{
				inputMask1 |= heldKeys;
				cameraLocked = false;
			}
			// Nothing is scrolled while cameraExtraY is non-zero or no fire bit is set.
			if ((inputMask1 & 0x4020) == 0 || cameraExtraY != 0)
			{
				return;
			}
			selected = null;
		}
		showMenu(selected, 100);
		addStars(3);
	}

	private static void updateCamera2()
	{
		// cameraLimit is fixed point with 14 fraction bits and falls by cameraDelay per elapsed
		// tick.
		cameraLimit = (int) (cameraLimit - cameraDelay * elapsedTicks); /* scroll speed */
		
		if (cameraBoost > 0) /* speed boost */
		{
			// 819 is about 0.05 in 14-bit fixed point, so the boost is paid out gradually over
			// several frames rather than at once.
			int step = 819 * (int) elapsedTicks;

			cameraBoost -= step;
			
			if (cameraBoost < 0)
			{
				step = -cameraBoost;
				cameraBoost = 0;
			}
			
			cameraLimit += step;
			
			// 1638400 is 100 << 14, so the limit is capped at 100 whole units and any boost left
			// over is discarded.
			if (cameraLimit > 1638400)
			{
				cameraLimit = 1638400;
				cameraBoost = 0;
			}
		}
		
		// baseTime is the floor. Reaching it is also what isLevelEnd and isCameraStopped test for.
		if (cameraLimit <= baseTime)
		{
			cameraLimit = baseTime;
		}
	}

	private static void updateBoost()
	{
		short bonus = 0;
		
		if (bankData != null)
		{
			bonus = bankData[3][5];
		}
		
		if ((inputMask & 0x10000) != 0 && animState == 3)
		{
			// 163840 is 10 << 14. On difficulty 0 it gains 30% and becomes 212992.
			int boost = 163840;
			int code;
			
			if (bonus > 0)
			{
				switch (difficulty2)
				{
				case 0:
					boost += boost * 30 / 100;
					break;
					
				case 1:
					break;
					
				case 2:
					break;
				}
				
				// Each boost consumes one unit of bankData[3][5]. With none left, widgets[2] plays
				// animation 0 instead, and sound 9 replaces 15.
				bankData[3][5]--;
				cameraBoost += boost;
				code = 15;
			}
			else
			{
				widgets[2].setAnimation(0);
				code = 9;
			}
			playSound(code);
		}

		// Animation 0 plays once, then the widget returns to animation 1 without being updated
		// that frame.
		if (widgets[2].animationId == 0)
		{
			if (widgets[2].isAnimationDone())
			{
				widgets[2].setAnimation(1);
				return;
			}
		}

		widgets[2].update();
	}

	private static void paintHud3(Graphics graphics)
	{
		short bonus = 0;
		if (bankData != null)
		{
			bonus = bankData[3][5];
		}

		int x = 0;
		int y = 0;

		int bounds[] = getFrameBoundsAt(sprites[4], 4, 240, 320, 0);
		int left = bounds[0] - 5;
		int top = bounds[3];

		widgets[2].paint(graphics);
		setCellPosition(0, bonus);
		spriteSets[0].setPalette(0);
		drawPage(graphics, spriteSets, null, 0, 9, 0, left, top, 40);
	}

	private static void updateCursor()
	{
		if (animState != 2)
		{
			updateBoost();
			
			if (!fastMode && !isPaused())
			{
				if ((inputMask & 0x40000) != 0)
				{
					--cameraMaxY;
					
					// cameraMaxY is a column in 0..4 and wraps at both ends, matching the five
					// columns drawn in paintCursor.
					if (cameraMaxY < 0)
					{
						cameraMaxY = 4;
					}
				}
				
				if ((inputMask & 1) != 0)
				{
					++cameraMaxY;
					
					if (cameraMaxY >= 5)
					{
						cameraMaxY = 0;
					}
				}
				
				if (cameraExtraY > 0 && (inputMask & 0x4020) != 0)
				{
					int plotBounds[];
					int plotWidth = (plotBounds = getFrameBounds(sprites[19], 10))[2] - plotBounds[0];
					
					// Picks the column under the pointer by dividing its x position by the column
					// width.
					cameraMaxY = (cameraPosX >> 14) / plotWidth;
				}
			}
			
			if (gridRow[gridH].params[1] == 4)
			{
				widgets[15].update();
			}
		}
	}

	private static boolean isLevelEnd()
	{
		if (gridH >= gridRow.length)
		{
			return true;
		}
		
		if (cameraLimit <= baseTime)
		{
			return true;
		}
		
		return false;
	}

	private static void updateSpawn()
	{
		if (isShaking())
		{
			int count;
			
			if ((count = extractByte(gridW, 1)) > 0)
			{
				cameraX = (nextRandom() % count) << 14;
				cameraY = (nextRandom() % count) << 14;
			}
			
			gridW = setBit(gridW, 0, true);
		}
		else
		{
			cameraX = 0;
			cameraY = 0;
		}
	}

	private static void updateTrigger()
	{
		// While bit 2 is set, byte 2 of gridW advances on each timer step. Past 10 it is cleared
		// along with bit 2, which lets state 100 return to play.
		if (isBitSet(gridW, 2) && checkTimerElapsed(cameraRow, 10))
		{
			gridW = packValue(gridW, 1, 2);
			
			if (extractByte(gridW, 2) > 10)
			{
				gridW = setByte(gridW, 0, 2);
				gridW = setBit(gridW, 2, false);
				focusWidget = null;
			}
		}
	}

	private static void resetSelection2()
	{
		updatePhase();
		
		int target;
		
		if ((target = getTargetValue(currentWidget, 34)) != cameraMaxY || !hasFocusedSprite())
		{
			cameraOffsetX = 0;
			cameraOffsetY = 0;
		}
	}

	private static boolean startLevelIntro()
	{
		if ((gridRow[gridH]).params[5] > -1)
		{
			openDialog(spriteSets, 0, 1 + 3 + cameraBase, (gridRow[gridH]).params[5], null, sprites[6], (gridRow[gridH]).params[6], (gridRow[gridH]).params[8], (gridRow[gridH]).params[9]);
			return true;
		}
		return false;
	}

	private static boolean hasTimer()
	{
		if ((gridRow[gridH]).params[0] != 0)
		{
			return true;
		}
		return false;
	}

	private static boolean isCameraStopped()
	{
		if (cameraLimit <= baseTime)
		{
			return true;
		}
		return false;
	}

	private static int computeFinalScore()
	{
		long baseScore = computeBaseScore();
		short bonus = 0;
		if (bankData != null)
		{
			bonus = bankData[1][5];
		}

		// fixed-point (14 bits) scaling by the bonus percentage, rounded half up
		long scaled = baseScore * (((100 + bonus * 10) << 14) / 100);
		long fraction = (scaled - (scaled >> 14 << 14)) * 10L >> 14;
		return (int) ((scaled >> 14) + (fraction >= 5L ? 1 : 0));
	}

	private static int computeBaseScore()
	{
		long total = 0L;
		int fullCount = extractByte(cameraMinY, 0);
		int halfCount = extractByte(cameraMinY, 1);
		int lowCount = extractByte(cameraMinY, 2);
		int count = fullCount + halfCount + lowCount + extractByte(cameraMinY, 3);
		// The divisor counts all four bytes of cameraMinY, so a zero total throws
		// ArithmeticException. The fourth byte only dilutes the share and earns nothing. Example:
		// table value 10 with counts 1,1,1,1 gives share 40960 and total 69632, which returns 4.
		long share = (scoreTable[stageIndex][0] << 14) / count;

		for (int i = 0; i < fullCount; i++)
		{
			// Full entries earn 100% of the share, half entries 50% and low entries 20%.
			total += share * 100L / 100L;
		}

		for (int i = 0; i < halfCount; i++)
		{
			total += share * 50L / 100L;
		}

		for (int i = 0; i < lowCount; i++)
		{
			total += share * 20L / 100L;
		}

		return (int) (total >> 14);
	}

	private static void updateState3()
	{
		updateCursor2();
		updateActors2();
		updateTrigger();

		// States: 1 starts the intro, 2 runs the intro dialog, 3 is play, 99 waits for the target
		// animation, 100 waits for the trigger to clear, 200 ends the level, 201 waits for any
		// key, 202 lasts one frame, and 203 resets.
		switch (animState)
		{
			case 1:
			case 200:
			
				if (isDialogDone())
				{
					if (animState == 1)
					{
						animState = startLevelIntro() ? 2 : 3;
					}
					else
					{
						// Still above baseTime means the level was finished, so the menu is shown.
						// Otherwise the result is either immediate or shown through scene 16
						// first.
						if (cameraLimit > baseTime)
						{
							buildMenu();
							animState = 201;
						}
						else
						{
							if (isSelectionDone || delayCounter == 1)
							{
								animState = 203;
							}
							else
							{
								animState = 202;
								markRedraw();
								drawScene(backBuffer);
								pauseAllTimers();
								setScene(16, 1, true);
							}
						}
					}
				}
				break;
				
			case 2:
			{
				updateFocus(activeActors, activeCount2);
				int focusRow;
				int focusFlag;
				
				if (hasFocusedSprite() && isSelected(currentWidget))
				{
					focusRow = cameraMaxY;
					focusFlag = 0;
				}
				else
				{
					focusRow = -1;
					focusFlag = buttonState;
				}
				setElementPosition(focusRow, focusFlag);
				
				resetTimer(cameraZoom);
				
				if (updateMenuState())
				{
					animState = 3;
				}
			}
			break;
			
			case 3:
				Actor.elapsedTime = (int) (Actor.elapsedTime + elapsedTicks);
				
				if (canAdvance2())
				{
					// gridH may pass the last row here. loadLevel is then skipped and isLevelEnd
					// ends the level below.
					gridH++;
					if (gridH < gridRow.length)
					{
						loadLevel(gridH, true);
						if (startLevelIntro())
						{
							animState = 2;
							break;
						}
					}
				}
				else
				{
					if (isNotReady())
					{
						gridH--;
						loadLevel(gridH, false);
						if (startLevelIntro())
						{
							animState = 2;
							break;
						}
					}
				}
				
				if (isLevelEnd())
				{
					// Reaching baseTime plays the losing sequence. Otherwise every row was
					// cleared, and gridH is clamped back so gridRow[gridH] stays valid while
					// painting.
					if (cameraLimit <= baseTime)
					{
						playSound(34);
						vibrateBriefly();
						showDialog(50, 1, 1);
					}
					else
					{
						playSound(35);
						showDialog(49, 0, 1);
						gridH = gridRow.length - 1;
					}
					
					if (gridH >= gridRow.length)
					{
						gridH = gridRow.length - 1;
					}
					
					animState = 200;
				}
				else
				{
					if (isTargetReached())
					{
						setElementPosition(-1, buttonState);
						
						currentWidget.animation.setAnimation(getTargetValue(currentWidget, 33));
						gridW = setBit(gridW, 2, true);
						focusWidget = currentWidget;
						resetTimer(cameraRow);
						animState = 99;
					}
					else
					{
						updateActorPositions();
						resetSelection2();
						handleSelection(false);
					}
				}
				break;
				
			case 99:
				handleSelection(true);
				
				if (currentWidget.animation.isAnimationDone())
				{
					animState = 100;
				}
				break;
				
			case 100:
				handleSelection(true);
				
				if (!isBitSet(gridW, 2))
				{
					eraseActor(currentWidget);
					currentWidget = null;
					resetSelection2();
					animState = 3;
				}
				break;
				
			case 201:
				
				if (inputMask != 0)
				{
					animState = 203;
				}
				
				break;
				
			case 202:
				
				animState = 203;
				break;
		}

		if (animState != 203)
		{
			updateCursor();

			// The camera only scrolls in states 3, 99 and 100, so dialogs and menus do not eat
			// time.
			if (animState != 1 && animState != 200 && animState != 2 && animState != 201 && animState != 202)
			{
				updateCamera2();
			}

			updateSpawn();
			playAmbientSound();
		}
		else
		{
			resetGame();
		}

		updateIndicator(cameraLimit >> 14, cameraDelay);

	   resetCounter();
		
	    // The pause scene opens only during play in gameState 9, never while resetting.
	    if ((inputMask & 0x8000) != 0 && animState != 203 && animState != 204 && gameState == 9)
	    {
	        markRedraw();
	        pauseAllTimers();
	        setScene(4, 1, true);
	        
	    	drawScene(backBuffer);
	    }
	}

	private static void updateIndicator(int value, int limit)
	{
		if (value >= 50 && limit <= 0)
		{
			// setAnimation is called only on a change, so the running animation is not restarted
			// every frame.
			if (widgets[21].animationId != 4)
			{
				widgets[21].setAnimation(4);
			}
		}
		else
		{
			if (widgets[21].animationId != 5)
			{
				widgets[21].setAnimation(5);
			}
		}
		widgets[21].update();
	}

	private static void paintCursor(Graphics graphics, boolean flag)
	{
		graphics.setColor(0x000000);
		int plotBounds[];
		int w1 = (plotBounds = getFrameBounds(sprites[19], 10))[2] - plotBounds[0];
		int h1 = plotBounds[3] - plotBounds[1];
		
		if (flag)
		{
			for (int i = 0; i < 5; i++)
			{
				sprites[19].drawFrame(graphics, 10 + i, 0 + i * w1, 433 - 168, 0);
			}
		}
		else
		{
			if (gridRow[gridH].params[1] == 4)
			{
				widgets[15].paint(graphics);
			}

			if (cameraExtraY > 0)
			{
				int i = (cameraPosX >> 14) / w1;
				sprites[20].drawFrame(graphics, 0, 0 + i * w1, 433 - 168, 0);
			}

			int spriteIndex = 15;
			if (fastMode)
			{
				spriteIndex = 22;
			}

			sprites[19].drawFrame(graphics, spriteIndex, 0 + cameraMaxY * w1, 433 - 168, 0);

			int plotBounds1[];
			int h2 = (plotBounds1 = getFrameBounds(sprites[19], spriteIndex))[3] - plotBounds1[1];
			spriteSets[3].setPalette(0);

			int textW, h3;
			textW = charWidth(spriteSets[3], 0, 0);
			h3 = h2 - h1;
			// Centres the label in its column, and vertically in the space between the two frame
			// heights.
			drawPage(graphics, spriteSets, null, 9, 51 + cameraMaxY, 3, 0 + cameraMaxY * w1 + (w1 >> 1), (433 - 168 + h1) + (h3 >> 1) - (textW >> 1), 33);

			paintHud3(graphics);
		}
	}

	private static void paintSelected(Graphics graphics)
	{
		if (hasFocusedSprite() && getTargetValue(currentWidget, 34) == cameraMaxY)
		{
			switch (resolveTarget(currentWidget).type)
			{
				case 1:
					Actor.paintType1(graphics, currentWidget);
					break;
					
				case 2:
					Actor.paintType2(graphics, currentWidget);
					break;
					
				case 3:
					Actor.paintType3(graphics, currentWidget);
					break;
					
				case 4:
					Actor.paintType4(graphics, currentWidget);
					break;
			}
		}
	}

	private static void paintLayer(Graphics graphics, boolean flag)
	{
		for (int i = 0; i < gridCells[gridH].length; i++)
		{
			switch (gridCells[gridH][i].type)
			{
				case 202:
					int group;
					group = gridCells[gridH][i].params[0];
					
					for (int j = 0; j < animations[group].length; j++)
					{
						// The same list is drawn in two passes, split by the sign of params[1], so
						// actors can be layered between them.
						if (flag ? ((animations[group][j].params[1]) >= 0) : ((animations[group][j].params[1]) < 0))
						{
							animations[group][j].draw(graphics, false);
						}
					}
					break;
			}
		}
	}

	private static void paintActors(Graphics graphics)
	{
		for (int i = 0; i < activeActors.length; i++)
		{
			if (activeActors[i] != null)
			{
				activeActors[i].draw(graphics, false);
			}
		}
	}

	private static void paintPanel(Graphics graphics, int topValue, int bottomValue, int count, int x, int y, int flags)
	{
		spriteSets[0].setPalette(0);
		spriteSets[1].setPalette(0);
		spriteSets[2].setPalette(0);

		// Bits 0 or 1 draw the frame and its texts. Bits 0 or 2 draw the gauge.
		if ((flags & 3) != 0)
		{
			sprites[12].drawFrame(graphics, 44, x, y, 0);
		}
		Object empty = null;

		if ((flags & 5) != 0)
		{
			byte[] data1 = sprites[12].getFrameData(44, 4);

			// Frame data bytes are masked with 0xff to read them as offsets from 0 to 255 instead
			// of signed values.
			widgets[21].setPosition(x + (data1[0] & 0xff), y + (data1[1] & 0xff));
			widgets[21].paint(graphics);

			byte[] data2 = sprites[12].getFrameData(44, 1);

			drawLayered(graphics, sprites[12], 17, 17, 18, 100, topValue, x + (data2[0] & 0xff), y + (data2[1] & 0xff), data2[2] & 0xff, data2[3] & 0xff, 0, 0, 25);

			int[] pos = computeLayout(100, bottomValue, x + (data2[0] & 0xff), y + (data2[1] & 0xff), data2[2] & 0xff, data2[3] & 0xff, 0, 0, 25);
			sprites[3].drawFrame(graphics, 8, pos[0], pos[1], 0);
			setCellPosition(0, bottomValue);
			drawPage(graphics, spriteSets, null, 0, 9, 0, pos[0], pos[1], 33);

			byte[] data3 = sprites[12].getFrameData(44, 2);
			setCellPosition(0, topValue);
			drawPage(graphics, spriteSets, null, 0, 9, 2, x + ((data3[0] & 0xff) + (data3[2] & 0xff)), y + (data3[1] & 0xff), 24);
		}

		if ((flags & 3) != 0)
		{
			if (count > -1)
			{
				byte[] data1 = sprites[12].getFrameData(44, 0);
				drawPage(graphics, spriteSets, null, 7, count, 0, x + (data1[0] & 0xff), y + (data1[1] & 0xff), 20);
			}
			byte[] data1 = sprites[12].getFrameData(44, 3);
			drawPage(graphics, spriteSets, null, 9, 5, 1, x + ((data1[0] & 0xff) + (data1[2] & 0xff)), y + (data1[1] & 0xff), 24);
		}
	}

}
