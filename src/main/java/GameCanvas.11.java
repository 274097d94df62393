import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static int stateArg;
	public static Sprite[] sprites;
	public static Sprite[] fonts;
	public static Sprite2[] animations;
	public static short[] shortSlots = new short[10];
	public static int mode;
	public static boolean enabled = true;
	public static boolean suspended = false;
	public static boolean active = true;
	public static String message = null;
	public static boolean paused3 = false;
	public static int countdown = 200;
	public static int stepCount = 20;
	public static int threshold = 50;
	public static boolean locked = false;
	public static Graphics graphicsContext;
	public static long[] longValues;
	public static byte[] byteData;
	public static short[] shortData;
	public static int counter;
	public static boolean[] stateFlags;
	public static int x;
	public static int y;
	public static int z;
	public static int index;
	public static int total;
	public static boolean pending = false;
	public static boolean waiting = false;
	public static boolean[] switches;
	public static int[] intData;
	public static byte[] byteTable;
	public static byte[] byteSlots = new byte[10];
	public static int offset;
	public static long[] timeStamps = new long[20];
	public static int cameraX;
	public static int cameraY;
	public static int menuState = 0;
	public static int menuDelay;
	public static int selectedOption;
	public static int optionCount;
	public static int[] cellStates;
	public static int flashFrom;
	public static int flashTo;
	public static int flashColor;
	public static int flashTimer = -1;
	public static int flashCounter;
	public static int flashDuration;
	public static int flashPeriod;
	public static int[] statusBarBuffer = new int[8];
	public static boolean confirmPending = false;
	public static int jumpPower;
	public static boolean blinkON = true;
	public static boolean lowEnergy = false;
	public static boolean flashOn = true;
	public static int blinkTimer = -1;
	public static int hintTimer = -1;
	public static int screenState = 0;
	public static int introTimer = -1;
	public static boolean introVisible = true;
	public static boolean bonusRound = false;
	public static byte[][] counters = new byte[8][5];
	public static int counterCount;
	public static int startIndex;
	public static int endIndex;
	public static int stepIndex;
	public static int coinLimit;
	public static int minutes;
	public static int coinFraction;
	public static Actor player;
	public static int[][] actorInfo;
	public static byte[] optionData;
	public static Actor target;
	public static int selectedItem;
	public static int itemLevel;
	public static int baseValue;
	public static short[][] itemData;
	public static int keysPressed;

	private static void updateGame2()
	{
		switch (menuState)
		{
		case 2:
			// A selection change sets menuDelay to 2, and it counts 2, 1, 0 and then -1 before the
			// state settles back to 0. paintGame reads menuDelay on those frames to size the bar.
			if (--menuDelay < 0)
			{
				menuDelay = 0;
				menuState = 0;
			}
			// falls through to the selection handling
		case 0:
			if ((keysPressed & 0x4020) != 0)
			{
				// 0x4020 confirms. The cursor plays animation 12, and case 1 waits for it to
				// finish before acting.
				animations[9].setAnimation(12);
				menuState = 1;
				menuDelay = 0;
			}
			else
			{
				int previousOption = selectedOption;
				// 0x900 jumps straight to option 3. Case 1 treats that option as leaving through
				// stopObjectUse instead of processTurn.
				if ((keysPressed & 0x900) != 0)
				{
					selectedOption = 3;
				}
				else if ((keysPressed & 0x3454) != 0)
				{
					int option = 0;
					if ((keysPressed & 0x1010) != 0)
					{
						option = 1;
					}
					else if ((keysPressed & 0x2040) != 0)
					{
						option = 2;
					}
					// Options at or beyond optionCount are ignored, so the cursor stays on the
					// previous choice.
					if (option < optionCount)
					{
						selectedOption = option;
					}
				}
				animations[9].setPosition(getModuleX(sprites[13], 10, selectedOption), 320 + getModuleY(sprites[13], 10, selectedOption));
				if (previousOption != selectedOption)
				{
					menuDelay = 2;
					menuState = 2;
				}
			}
			break;
		case 1:
			if (animations[9].isAnimationDone())
			{
				changeArg(0);
				if (selectedOption != 3)
				{
					processTurn();
				}
				else
				{
					stopObjectUse();
				}
				suspendInput(0);
			}
			break;
		default:
			break;
		}

		animations[8].update();
		animations[9].update();
		for (int i = 0; i < optionCount; i++)
		{
			animations[10+i].update();
		}
		animations[13].update();
	}

	private static void paintGame(Graphics g1)
	{
		animations[8].paint(g1);
		animations[9].paint(g1);

		int j1 = 0;
		if (selectedOption != 3)
		{
			int k1 = getOptionOffset(selectedOption);
			// The label text id is read as an unsigned byte. Option 3 has no entry and uses text
			// 0.
			j1 = optionData[k1 + 1] & 0xff;
		}
		animations[13].paint(g1);
		// Options from index 2 upward are drawn under the bar. The first two are drawn after it,
		// on top.
		int l1 = optionCount;
		if (optionCount > 2)
		{
			for (int i3 = 2; i3 < optionCount; i3++)
			{
				animations[10+i3].paint(g1);
			}

			l1 = 2;
		}

		switch (menuState)
		{
		case 0:
		case 1:
		case 2:
		{
			/*
			 * Draw the selection bar behind the cursor and its label
			 */
			int[] bounds = getAnimationBounds(animations[9]);
			int i2 = bounds[2] - bounds[0];

			int[] g6 = animations[9].getRect();
			int[] a9 = getFrameBounds(sprites[13], 13);
			int j4 = a9[2] - a9[0];
			// Shift binds looser than plus, so this is (label width + half cursor width) >>
			// menuDelay. With 60 + 10 = 70 the bar body is 70 at delay 0 and 35 at delay 1, and it
			// is not drawn at all at delay 2. This makes the bar grow out over the frames after
			// the selection moves.
			int l4 = measureText(fonts[3], 8, j1) + (i2 >> 1) >> menuDelay;
			a9[0] = g6[2];
			a9[1] = g6[1];

			// Frame parity switches between the alternate body frames (13 and 14) and end frames
			// (11 and 12).
			int g9 = animations[9].currentFrame % 2;
			if (menuDelay != 2)
			{
				for (; l4 > 0; l4 -= j4)
				{
					sprites[13].paintFrame(g1, 13 + g9, a9[0], a9[1], 0);
					a9[0] += j4;
				}
			}
			sprites[13].paintFrame(g1, 11 + g9, a9[0], a9[1], 0);
			if (menuState != 2)
			{
				setDrawFlags(4);
				fonts[3].setPalette(0);
				drawPage(g1, fonts, null, 8, j1, 3, animations[9].getX() + i2, animations[9].getY(), 2);
				setDrawFlags(0);
			}
			break;
		}
		default:
			break;
		}
		for (int i2 = 0; i2 < l1; i2++)
		{
			animations[10+i2].paint(g1);
		}
	}

	private static void initFrameBuffer()
	{
		// 2400 ints make one strip 240 pixels wide and 10 rows high, the strip drawTiledBuffer
		// repeats. 0xcc is the alpha byte, so the black is drawn semi-transparent because drawRGB
		// processes alpha.
		cellStates = new int[2400];
		fillFrameBuffer(0xcc000000);
	}

	public static void fillFrameBuffer(int color)
	{
		for (int i = 0; i < cellStates.length; i++)
		{
			cellStates[i] = color;
		}
	}

	/**
	 * Tiles the RGB buffer over the given rectangle.
	 */
	public static void drawTiledBuffer(Graphics g, int xx, int yy, int width, int height)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		//prepare the clipping rectangle
		g.clipRect(xx, yy, width, height);

		//Draw the tile
		int x;
		int y = yy;
		while (y < yy + height)
		{
			x = xx;
			while (x < xx + width)
			{
				g.drawRGB(cellStates, 0, 240, x, y, 240, 5*2, true);
				x += 240;
			}
			y += 5*2;
		}

		//restore the clipping rectangle
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void startFlash(int from, int to, int speed, int time, int color)
	{
		flashFrom = from;
		flashTo = to;
		flashColor = color;
		flashCounter = 0;
		flashDuration = time;
		flashPeriod = speed;
		if (flashTimer == -1)
		{
			flashTimer = allocTimer();
		}
		resetTimer(flashTimer);
	}

	private static void stopFlash()
	{
		flashTo = flashFrom = 0;
		freeTimer(flashTimer);
		flashTimer = -1;
	}

	private static boolean isFlashActive()
	{
		return flashFrom != flashTo;
	}

	private static int[] computeLayout(int max, int current, int xx, int yy, int w, int h, int cornerX, int cornerY, int flags)
	{
		// The flash covers the span between flashTo and flashFrom, scaled like the bar. It is only
		// computed while a flash is running and flag 8 is set.
		boolean showFlash = (flags & 8) != 0 && flashFrom != flashTo;

		// A zero max is drawn as a full bar rather than dividing by zero. For example, w = 100,
		// cornerX = 2, max = 500 and current = 250 give an inner width of 96 and a fill of 48.
		if (max == 0)
		{
			max = 1;
			current = 1;
		}
		if (current > max)
		{
			current = max;
		}

		int height = h-(cornerY<<1);
		int width = ((w-(cornerX<<1))*current)/max;

		int barX = xx + cornerX;
		int barY = yy + cornerY;

		int flashX = 0;
		int flashY = 0;
		int flashW = 0;
		int flashH = 0;
		if (showFlash)
		{
			flashX = barX + ((w-(cornerX<<1))*flashTo)/max;
			flashY = barY;
			flashW = ((w-(cornerX<<1))*(flashFrom -flashTo))/max;
			flashH = height;
		}
		// Flag 1 anchors the fill to the right edge. Flags 2 and 4 make the bar vertical, and 4
		// anchors it to the bottom. Flash offsets are mirrored to match.
		if ((flags & 1) != 0)
		{
			if (showFlash)
			{
				flashX = barX + (w-(cornerX<<1)-(((w-(cornerX<<1))*flashTo)/max)) - flashW;
			}
			barX += w-(cornerX<<1) - width;
		}
		else if ((flags & 6) != 0)
		{
			width = w-(cornerX<<1);
			height = ((h-(cornerY<<1))*current)/max;

			if (showFlash)
			{
				flashX = barX;
				flashY = barY + ((h-(cornerY<<1))*flashTo)/max;
				flashW = width;
				flashH = ((h-(cornerY<<1))*(flashFrom -flashTo))/max;
			}
			if ((flags & 0x4) != 0)
			{
				if (showFlash)
				{
					flashY = barY + (h-(cornerY<<1)-(((h-(cornerY<<1))*flashTo)/max)) - flashH;
				}
				barY += h-(cornerY<<1) - height;
			}
		}

		// The result is written into the shared statusBarBuffer, so the next call overwrites it.
		// Draw with it before calling computeLayout again.
		statusBarBuffer[0x0] = barX;
		statusBarBuffer[0x1] = barY;
		statusBarBuffer[0x2] = width;
		statusBarBuffer[0x3] = height;

		statusBarBuffer[0x4] = flashX;
		statusBarBuffer[0x5] = flashY;
		statusBarBuffer[0x6] = flashW;
		statusBarBuffer[0x7] = flashH;

		return statusBarBuffer;
	}

	/**
	 * Draws a status bar: the background frame, the fill tiled from frame1 and the flash overlay.
	 */
	public static void drawLayered(
			Graphics g, Sprite spr1, int frame1, int frame, int frame2, int max, int current,
			int xx, int yy, int w, int h, int cornerX, int cornerY, int flags)
	{
		computeLayout(max, current, xx, yy, w, h, cornerX, cornerY, flags);

		if (spr1 != null)
		{
			if ((flags&0x10) == 0)
			{
				spr1.paintFrame(g, frame, xx, yy, 0);
			}

			// drawSprite custom clip
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			// prepare the clipping rectangle
			g.clipRect(statusBarBuffer[0x0],statusBarBuffer[0x1],statusBarBuffer[0x2],statusBarBuffer[0x3]);
			int[] coords = getFrameBounds(spr1, frame1);
			int dx = 0;
			if ((flags & 0x6) != 0)
			{
				int vspace = coords[3]-coords[1];
				while (dx < statusBarBuffer[0x3])
				{
					spr1.paintFrame(g, frame1, xx+cornerX, yy+cornerY+dx, 0);
					dx += vspace;
				}
			}
			else
			{
				int hspace = coords[2]-coords[0];
				while (dx < statusBarBuffer[0x2])
				{
					spr1.paintFrame(g, frame1, xx+cornerX+dx, yy+cornerY, 0);
					dx += hspace;
				}

			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		drawTiledFlash(g, spr1, frame2, xx, yy, flags);

	}

	private static void drawFilledBox(
			Graphics g, int background, int foreground, int max, int current,
			int xx, int yy, int w, int h, int cornerX, int cornerY, int flags)
	{
		computeLayout(max, current, xx, yy, w, h, cornerX, cornerY, flags);

		if ((flags&0x10) == 0)
		{
			g.setColor(background);
			g.fillRect(xx, yy, w, h);
		}

		g.setColor(foreground);
		g.fillRect(statusBarBuffer[0x0],statusBarBuffer[0x1],statusBarBuffer[0x2],statusBarBuffer[0x3]);

		drawFlash(g, flags);
	}

	private static void drawFlash(Graphics g, int flags)
	{
		// The flash counter only moves on when the flash is painted. It is visible on even counts
		// and ends once flashCounter passes flashDuration.
		if ((flags & 8) != 0 && flashFrom != flashTo)
		{
			if (checkTimerElapsed(flashTimer, flashPeriod))
			{
				flashCounter++;
			}
			if (flashCounter%2 == 0)
			{
				g.setColor(flashColor);
				g.fillRect(statusBarBuffer[0x4], statusBarBuffer[0x5], statusBarBuffer[0x6], statusBarBuffer[0x7]);
			}

			if (flashCounter > flashDuration)
			{
				stopFlash();
			}
		}
	}

	private static void drawTiledFlash(Graphics g, Sprite spr1, int frame2, int xx, int yy, int flags)
	{
		if ((flags & 8) != 0 && flashFrom != flashTo)
		{
			if (checkTimerElapsed(flashTimer, flashPeriod))
			{
				flashCounter++;
			}
			if (flashCounter%2 == 0)
			{
				g.setClip(statusBarBuffer[0x4],statusBarBuffer[0x5],statusBarBuffer[0x6],statusBarBuffer[0x7]);

				int[] coords = getFrameBounds(spr1, frame2);
				int dx = 0;
				if ((flags & 0x6) != 0)
				{
					int vspace = coords[3]-coords[1];
					while (dx < statusBarBuffer[0x3])
					{
						spr1.paintFrame(g, frame2, xx, yy+dx, 0);
						dx += vspace;
					}
				}
				else
				{
					int hspace = coords[2]-coords[0];
					while (dx < statusBarBuffer[0x2])
					{
						spr1.paintFrame(g, frame2, xx+dx, yy, 0);
						dx += hspace;
					}

				}

				// The clip is reset to the whole 240x320 screen here, not to the clip the caller
				// had.
				g.setClip(0, 0, 240, 320);
			}
			if (flashCounter > flashDuration)
			{
				stopFlash();
			}
		}
	}

	private static void resetSlide()
	{
		jumpPower = 0;
		confirmPending = false;
	}

	private static void setSlideDirection(int portraitID, int action)
	{
		confirmPending = portraitID == 1;
		if (action == 1)
		{
			// Action 1 jumps straight to the full height instead of sliding.
			jumpPower = (confirmPending) ? 160 : 58;
		}
	}

	private static boolean advanceSlide()
	{
		int height = 58;
		if (confirmPending)
		{
			height = 160;
		}
		// Bars move 7 pixels per step. A height of 160 on each side closes the 320-pixel screen
		// completely, while 58 leaves a letterbox.
		jumpPower += 7;
		if (jumpPower >= height)
		{
			jumpPower = height;
			return true;
		}
		return false;
	}

	private static boolean retractSlide()
	{
		// While paused3 holds and countdown is above zero, the bars stay where they are. True is
		// returned only if they are already fully open.
		if (paused3 && countdown > 0)
		{
			if (jumpPower <= 0)
			{
				jumpPower = 0;
				return true;
			}
			return false;
		}
		jumpPower -= 7;
		if (jumpPower <= 0)
		{
			jumpPower = 0;
			confirmPending = false;
			return true;
		}
		return false;
	}

	private static void drawSlideBars(Graphics g)
	{
		if (jumpPower > 0)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, jumpPower+0);
			g.fillRect(0, 320-jumpPower, 240, jumpPower+0);
		}
	}

	private static boolean tryExit(boolean forceExit)
	{
		// State 3 is left only during a bonus round or when forced. Any other state counts as
		// already exited.
		if (screenState == 3 && (bonusRound || forceExit))
		{
			bonusRound = false;
			setScreenState(2);
			Actor.setState(player, 2304);
			return true;
		}

		if (screenState != 3)
		{
			return true;
		}

		return false;
	}

	private static boolean isMenuActive()
	{
		return screenState == 3 || screenState == 2;
	}

	private static void setScreenState(int id)
	{
		screenState = id;

		// Animations 18 to 20 match states 1 to 3, and state 0 selects 17.
		animations[22].setAnimation(18 + (screenState - 1));

		int topX;
		int topY;
		int bottomX;
		int bottomY;
		// The top margin grows from 45 to 80 while dragging. State 0 keeps no bottom margin.
		if (screenState == 0)
		{
			topX = 0;
			topY = 45;
			bottomX = 0;
			bottomY = 0;
		}
		else
		{
			if (isDragging())
			{
				topX = 0;
				topY = 80;
			}
			else
			{
				topX = 0;
				topY = 45;
			}
			bottomX = 0;
			bottomY = 45;
		}

		setViewBounds(topX, topY, bottomX, bottomY);

		if (id == 3)
		{
			playSoundChannel(14, -1);
			player.animation.setAnimation(98);
		}
	}

	private static void enterScreen()
	{
		animations[22].setPosition(120, 320);

		animations[23].setAnimation(6);
		animations[23].posX = player.animation.posX - cameraX;
		animations[23].posY = player.animation.posY - cameraY + 0;
		if (introTimer == -1)
		{
			introTimer = allocTimer();
		}
		introVisible = true;
		// The current state is reapplied to refresh the HUD animation and view bounds after the
		// reposition.
		setScreenState(screenState);
	}

	private static void updateScreen()
	{
		animations[22].update();

		if (stateArg == 0)
		{
			animations[23].update();

			if (Actor.activeState != 0)
			{
				introVisible = false;
			}
			else if (checkTimerElapsed(introTimer, 5000))
			{
				introVisible = true;
			}
		}
		else
		{
			introVisible = true;
		}
		// The timer restarts on every visible or active frame, so the marker comes back only after
		// 5000 timer units of idle time.
		if (introVisible || Actor.activeState != 0)
		{
			resetTimer(introTimer);
		}

		// transfer pending coins a step at a time, in 1/16384 units
		if (coinLimit > 0)
		{
			// Pending coins move over at most minutes units per update and build up in 1/16384
			// units. For example, with 12000 already kept and 6000 moved, the total is 18000: one
			// whole coin goes to stats[4] and 1616 is kept.
			int dtCoins = (((coinLimit > minutes ? minutes : coinLimit)));
			coinLimit -= dtCoins;
			coinFraction += dtCoins;
			if ((coinFraction>>14) >= 1)
			{
				player.stats[4] += coinFraction>>14;
				coinFraction -= (coinFraction>>14)<<14;
			}
			if (blinkTimer == -1)
			{
				blinkTimer = allocTimer();
			}
			if (checkTimerElapsed(blinkTimer, 10))
			{
				blinkON = !blinkON;
			}

		}
		else
		{
			blinkON = true;
			if (blinkTimer != -1)
			{
				freeTimer(blinkTimer);
				blinkTimer = -1;
			}
		}
		// While stats[13] is 1, stats[9] cannot fall below 50.
		if (player.stats[13]==1 && player.stats[9]<50)
		{
			player.stats[9]=50;
		}

		if (lowEnergy)
		{
			if (hintTimer == -1)
			{
				hintTimer = allocTimer();
			}
			if (checkTimerElapsed(hintTimer, 200))
			{
				flashOn = !flashOn;
				return;
			}

		}
		else
		{
			flashOn = true;
			if (hintTimer != -1)
			{
				freeTimer(hintTimer);
				hintTimer = -1;
			}
		}
	}

	private static void paintScreen2(Graphics g1)
	{
		if (stateArg == 0 && introVisible)
		{
			animations[23].posX = player.animation.posX - cameraX;
			animations[23].posY = player.animation.posY - cameraY + 0;
			animations[23].paint(g1);
		}

		setDrawFlags(4);
		fonts[3].setPalette(0);
		fonts[2].setPalette(0);
		fonts[1].setPalette(0);

		if (screenState != 0)
		{
			animations[22].paint(g1);
			if (screenState == 3)
			{
				int l4 = getCellIndex(animations[22]);
				if (getLayerValue(animations[22].sprite, l4) > 0)
				{
					byte abyte2[] = animations[22].sprite.getFrameRect(l4, 0);
					int xx = animations[22].getX() + abyte2[0];
					int yy = animations[22].getY() + abyte2[1];
					drawPage(g1, fonts, null, 0, 27, 1, xx, yy, 24);
				}
			}
			// Frame rects give signed offsets from the bottom centre (120, 320). Sizes are masked
			// to read them as unsigned bytes.
			byte abyte1[] = sprites[12].getFrameRect(8, 0);
			int i1 = getLevel(player);
			int j1 = getSectionStart(i1);
			int k1 = player.stats[4];
			// The bar shows progress within the current section only. If getSectionStart gives 300
			// for i1 and 100 for i1-1, and stats[4] is 150, the bar shows 50 out of 200.
			if (i1 > 0)
			{
				int l1 = getSectionStart(i1-1);
				j1 -= l1;
				k1 -= l1;
			}

			if (blinkON)
			{
				drawLayered(g1, sprites[12], 15, 0, 15, j1, k1, 120 + abyte1[0], 320 + abyte1[1], abyte1[2] & 0xff, abyte1[3] & 0xff, 0, 0, 0x10);
			}
			byte abyte3[] = sprites[12].getFrameRect(8, 1);
			drawSprite(g1, fonts, null, 0, 18, 1, 120 + abyte3[0], 320 + abyte3[1], abyte3[2] & 0xff, abyte3[3] & 0xff, 0, 0x6);
			int k5 = getSetHeightAt(fonts, null, 0, 18, 1, 240, 320, 0) + 5;
			setCellPosition(0, i1+1);
			drawPage(g1, fonts, null, 0, 9, 2,
					120 + abyte3[0] + k5,
					320 + abyte3[1] + ((abyte3[3]&0xff) >> 1), 6);
			byte abyte4[] = sprites[12].getFrameRect(8, 2);

			fonts[0].setPalette(0);
			setCellPosition(0, player.stats[4]);
			setCellPosition(1, getSectionStart(i1));
			drawSprite(g1, fonts, null, 0, 24, 0, 120 + abyte4[0], 320 + abyte4[1], 240, abyte4[3] & 0xff, 0, 0x6);
		}
		sprites[12].paintFrame(g1, 42, 0, 0, 0);
		byte abyte0[] = sprites[12].getFrameRect(42, 1);

		// Thresholds are on a 500 scale. Below 166 the bar uses frame 18 and raises lowEnergy.
		// Below 334 it uses frame 16, and otherwise frame 17.
		int i5 = 17;
		if (player.stats[9] < 166)
		{
			lowEnergy = true;
			i5 = 18;
		}
		else if (player.stats[9] < 334)
		{
			i5 = 16;
		}

		if (flashOn)
		{
			drawLayered(g1, sprites[12], i5, 0, i5, 500, player.stats[9], abyte0[0] & 0xff, abyte0[1] & 0xff, abyte0[2] & 0xff, abyte0[3] & 0xff, 0, 0, 0x10);
		}

		byte abyte5[] = sprites[12].getFrameRect(42, 0);
		drawSprite(g1, fonts, null, 0, 25, 1, abyte5[0] & 0xff, abyte5[1] & 0xff, abyte5[2] & 0xff, abyte5[3] & 0xff, 0, 0x3);

		setDrawFlags(0);
	}

	private static void drawEnemyStatus(Graphics g1)
	{
		if (!Actor.statusHidden && target != null && (target.type == 1 || target.type == 3))
		{
			int j5 = target.stats[4];
			int k5 = actorInfo[j5][1];
			int viewY = 48;
			if (isDragging())
			{
				viewY = 96;
			}

			// The translucent strip pads the name by 2 pixels above and below. It sits lower while
			// dragging.
			drawTiledBuffer(g1, 0, viewY-2, 240, fonts[1].getLineHeight()+4);
			drawPage(g1, fonts, null, 7, k5, 1, 120, viewY, 17);
		}
	}

	private static void paintPanel(Graphics g1, int cornerX, int cornerY)
	{
		int stattPropID = actorInfo[target.stats[4]][1];

		int l11 = getSectionByte(getLevel(player) + Actor.getExtraLevel(player), 4);
		int i12 = itemLevel;
		int j12;
		int textID;

		// The level gap picks the status text: more than 40 gives 35, 20 to 40 gives 36, and
		// anything lower gives 37 with palette 1.
		if (i12 - l11 > 40)
		{
			j12 = 0;
			textID = 35;
		}
		else if (i12 - l11 >= 20)
		{
			j12 = 0;
			textID = 36;
		}
		else
		{
			j12 = 1;
			textID = 37;
		}

		setCellPosition(0, itemData[selectedItem][0]);

		int valueWidth = measureText(fonts[0], 0, 20)+measureText(fonts[0], 0, 9)+(charWidth(fonts[0], 0)<<1);
		int nameWidth = measureText(fonts[0], 7, stattPropID);
		int statusWidth = measureText(fonts[0], 9, textID);
		int j11 = statusWidth > nameWidth ? statusWidth : nameWidth;
		int maxWidth = valueWidth > j11 ? valueWidth : j11;
		// The panel is at least 70 wide plus 7 of padding on each side. It sits above the anchor,
		// with its bottom half a panel height above cornerY.
		if (maxWidth < 70)
		{
			maxWidth = 70;
		}
		int panelWidth = maxWidth + 14;
		int panelHeight = getHeight2(fonts[1]) + 3 + (getHeight2(fonts[0]) + 3) * 3 + 14;
		int centerY = cornerY - panelHeight;

		paintBox(g1, cornerX - (panelWidth >> 1), centerY - (panelHeight >> 1), panelWidth, panelHeight, 0x66C, 13556446, 1);

		int yy = centerY - (panelHeight >> 1) + 7;
		int xx = cornerX - (panelWidth >> 1) + 7;

		fonts[0].setPalette(1);
		drawPage(g1, fonts, null, 7, stattPropID, 0, xx, yy, 0);
		yy += (getHeight2(fonts[0])+3);
		drawPage(g1, fonts, null, 0, 19, 0, xx, yy, 0);
		if (i12 > l11)
		{
			fonts[0].setPalette(1);
		}
		else
		{
			fonts[0].setPalette(0);
		}
		setCellPosition(0, i12);
		drawPage(g1, fonts, null, 0, 9, 0, xx + maxWidth, yy, 8);
		fonts[0].setPalette(1);

		yy += (getHeight2(fonts[0])+3);
		fonts[1].setPalette(j12);
		drawPage(g1, fonts, null, 9, textID, 1, xx, yy, 0);

		yy += (getHeight2(fonts[1])+3);
		drawPage(g1, fonts, null, 0, 20, 0, xx, yy, 0);
		// Cell 0 was reused for the item level, so it is set again before the last value is drawn.
		setCellPosition(0, itemData[selectedItem][0]);
		drawPage(g1, fonts, null, 0, 9, 0, xx + maxWidth, yy, 8);
	}

	private static void paintTargetInfo(Graphics g1)
	{
		if (selectedItem != -1)
		{
			paintPanel(g1, animations[1].getX(), animations[1].getY());
		}
		else
		{
			drawEnemyStatus(g1);
		}

		animations[1].paint(g1);
	}

	private static void resetCounters()
	{
		counterCount = 0;
		for (int i1 = 0; i1 < counters.length; i1++)
		{
			// A -1 in slot 0 marks an entry as unused.
			counters[i1][0] = -1;
		}
	}
}
