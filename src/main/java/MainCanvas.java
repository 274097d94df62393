import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

	public static int gameState;
	public static int menuMode;
	public static boolean needsRedraw;
	public static int frameCount;
	public static Sprite sprites[];
	public static Sprite fonts[];
	public static Sprite2 widgets[];
	public static short layoutValues[] = new short[10];
	public static int previousState;
	public static int nextState;
	public static boolean paused = false;
	public static int loadStep;
	public static boolean loading = false;
	public static boolean exitRequested = false;
	public static boolean interrupted = false;
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = false;
	public static boolean gameOver = false;
	public static boolean levelComplete = false;
	public static Graphics bufferGraphics;
	public static Image bufferImage;
	public static Graphics screenGraphics;
	public static byte resourceData[];
	public static byte saveData[];
	public static Sprite spriteCache[] = new Sprite[40];
	public static int mapWidth;
	public static int mapHeight;
	public static int mapTiles[];
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int returnState;
	public static int highScores[];
	public static int currentLevel;
	public static int levelScores[];
	public static long startTime;
	public static int fadeLevel;
	public static short animationData[][] = new short[20][];
	public static int transitionStep;
	public static int keyRepeatDelay;
	public static int scrollOffsetX;
	public static int scrollOffsetY;
	public static byte collisionMap[][];
	public static int effectFlags;
	public static int effectParams[][];
	public static int pixelBuffer[];
	public static int resultType;
	public static int rankThresholds[] = new int[2];
	public static byte resultStats[] = new byte[7];
	public static int listPosition;
	public static boolean listAtEnd;
	public static int creditsScrollY;
	public static int creditsEndY;
	public static int dialogPage = 0;
	public static int dialogTextSet;
	public static int dialogTextId;
	public static Sprite dialogFonts[] = null;
	public static int dialogFontIndex;
	public static Sprite dialogIcon = null;
	public static int dialogScroll;
	public static Sprite dialogFrame = null;
	public static int dialogStyle;
	public static int dialogPosition;
	public static int dialogOption;
	public static int dialogFlags;
	public static Actor focusedActor = null;
	public static int dialogTimer = -1;
	public static int dialogSpeed = 2;
	public static boolean dialogClosing = false;
	public static boolean dialogOpen = false;
	public static int dialogCursor;
	public static int dialogHeight;
	public static int popupX;
	public static int popupY;
	public static int popupWidth;
	public static int popupHeight;
	public static int popupColor;
	public static int popupTimer;
	public static int selectedActorIndex = -1;
	public static int targetX;
	public static int targetY;
	public static int targetWidth;
	public static int targetHeight;
	public static Actor roomActors[][];
	public static Actor player;
	public static int animTable[][];
	public static int currentRoom;
	public static int completedCount;
	public static int gameMode;
	public static byte unlockStates[] = new byte[4];
	public static int bonusScore;
	public static Actor cursorActor;
	public static int menuIndex;
	public static int comboCount;
	public static int bestCombo;
	public static int hitCount;
	public static long cur_time_ms;
	public static int creditsValues[];
	public static int tcLastKeys;
	public static int inputMask;

	private static void buildCollisionMap(final short tiles[][], final byte tileTypes[])
	{
		collisionMap = new byte[tiles.length][tiles[0].length];
		for(int i = 0; i < tiles.length; i++)
			for(int j = 0; j < tiles[i].length; j++)
				collisionMap[i][j] = (byte)tileTypeToFlags(tileTypes[tiles[i][j] & 0xffff]);

	}

	// Maps a tile type to its collision flags.
	private static int tileTypeToFlags(final int type)
	{
		switch(type)
		{
		case 0:
			return 1;

		case 4:
			return 4;

		case 12:
			return 2;
		}
		return 0;
	}

	public static boolean isBlocked(final int column, final int row)
	{
		if(column >= collisionMap.length || column < 0)
			return false;
		if(row >= collisionMap[column].length || row < 0)
			return false;
		// Blocking bits are 0x02 (tile type 12), 0x08 (actor footprint) and 0x10 (closed door).
		// Bits 0x01 and 0x04 never block. Cells outside the map count as free.
		return (collisionMap[column][row] & 0x1a) != 0;
	}

	private static void markActorsSolid(final Actor actors[])
	{
		if(actors != null)
		{
			for(int i = 0; i < actors.length; i++)
				occupyTiles(actors[i], true);

		}
	}

	private static void updateDoors(final Actor actors[], final int action)
	{
		for(int i = 0; i < actors.length; i++)
			updateDoor(actors[i], action);

	}

	// Action 0 closes the door tile (flag 0x10), action 1 opens it.
	private static void updateDoor(final Actor actor, final int action)
	{
		// Type 1 doors react only in the current room; type 2 doors react in every room.
		if(actor != null && (actor.type == 1 && actor.params[16] == currentRoom || actor.type == 2))
		{
			if(actor.params[10] == 1)
			{
				final int column = pixelToTile(actor.position.getX());
				final int row = pixelToTile(actor.position.getY());
				if(column < 0 || column >= collisionMap.length || row < 0 || row >= collisionMap[column].length)
					return;
				switch(action)
				{
				case 0:
					collisionMap[column][row] |= 0x10;
					return;

				case 1:
					// -17 is ~0x10, so only the closed-door bit is cleared.
					collisionMap[column][row] &= -17;
					return;
				}
				return;
			}
			// Mode 2 doors ignore closing and become mode 1 on opening. The map is not touched
			// until a later call sees mode 1.
			if(actor.params[10] == 2)
				switch(action)
				{
				case 0:
					return;

				case 1:
					actor.params[10] = 1;
					break;
				}
		}
	}

	public static void occupyTiles(final Actor actor, final boolean snap)
	{
		if(actor == null)
			return;
		final int column = pixelToTile(actor.position.getX());
		final int row = pixelToTile(actor.position.getY());
		// Type 14 actors mark no tiles but are still snapped.
		if(actor.type != 14)
		{
			// params[2] and params[3] are the footprint in tiles from the top-left cell. Each cell
			// is bounds-checked separately, so actors partly off the map are clipped.
			for(int i = 0; i < actor.params[2]; i++)
			{
				for(int j = 0; j < actor.params[3]; j++)
					if(column + i >= 0 && row + j >= 0 && column + i < collisionMap.length && row + j < collisionMap[column + i].length)
						collisionMap[column + i][row + j] |= 8;

			}

		}
		if(snap)
		{
			actor.position.setX(tileToPixel(column));
			actor.position.setY(tileToPixel(row));
		}
	}

	public static void releaseTiles(final Actor actor)
	{
		if(actor != null)
		{
			final int column = pixelToTile(actor.position.getX());
			final int row = pixelToTile(actor.position.getY());
			// -9 is ~8, so only the footprint bit is cleared and door and terrain bits survive.
			for(int i = 0; i < actor.params[2]; i++)
			{
				for(int j = 0; j < actor.params[3]; j++)
					if(column + i >= 0 && row + j >= 0 && column + i < collisionMap.length && row + j < collisionMap[column + i].length)
						collisionMap[column + i][row + j] &= -9;

			}

		}
	}

	private static void initEffects()
	{
		effectFlags = 0;
		// Slot 0 holds the scale percent, slot 1 the alpha percent, and slot 2 the shine start and
		// width. setMatrixValue indexes these sizes without checks.
		effectParams = new int[3][];
		effectParams[0] = new int[1];
		effectParams[1] = new int[1];
		effectParams[2] = new int[2];
		pixelBuffer = Sprite.sharedPixels;
	}

	public static void enableEffect(final int flag)
	{
		effectFlags |= flag;
	}

	public static void disableEffect(final int flag)
	{
		effectFlags &= ~flag;
	}

	private static void clearEffects()
	{
		effectFlags = 0;
	}

	public static void setMatrixValue(final int effect, final int index, final int value)
	{
		effectParams[effect][index] = value;
	}

	private static int scale(final int value, final int numerator, final int denominator)
	{
		// Multiplying before dividing keeps precision, but the result overflows once value *
		// numerator passes int range.
		return value * numerator / denominator;
	}

	public static int getFadeAmount()
	{
		if(effectParams[0][0] < 0)
			return 0;
		return effectParams[0][0];
	}

	public static int[] scalePixels(final int pixels[], final int width, final int height)
	{
		// Negative percentages clamp to 0, which skips both loops. Values over 100 are not
		// clamped. Output rows have stride scaledWidth.
		final int percent = getFadeAmount();
		final int scaledWidth = width * percent / 100;
		final int scaledHeight = height * percent / 100;
		for(int x = 0; x < scaledWidth; x++)
		{
			for(int y = 0; y < scaledHeight; y++)
				if(scale(y, height, scaledHeight) * width + scale(x, width, scaledWidth) < pixels.length)
					pixelBuffer[y * scaledWidth + x] = pixels[scale(y, height, scaledHeight) * width + scale(x, width, scaledWidth)];
				else
					pixelBuffer[y * scaledWidth + x] = 0;

		}

		// The returned array is the shared pixel buffer, so the next effect call overwrites it.
		return pixelBuffer;
	}

	private static int getAlphaPercent()
	{
		if(effectParams[1][0] < 0)
			return 0;
		if(effectParams[1][0] > 100)
			return 100;
		return effectParams[1][0];
	}

	public static int[] applyAlpha(final int pixels[], final int width, final int height)
	{
		// 0..100 percent maps to 0..255, so 50 gives 127. Only the top byte is replaced and the
		// colour is kept.
		final int alpha = 255 * getAlphaPercent() / 100;
		for(int x = 0; x < width; x++)
		{
			for(int y = 0; y < height; y++)
			{
				final int index = y * width + x;
				pixelBuffer[index] = pixels[index] & 0xffffff | (alpha & 0xff) << 24;
			}

		}

		return pixelBuffer;
	}

	// Draws a white highlight band over the opaque, non-black pixels of the image.
	public static void drawShine(final Graphics g, final int x, final int y, final int pixels[], final int width, final int height)
	{
		// The band start is in 14-bit fixed point; the width is in whole pixels.
		final int bandStart = effectParams[2][0] >> 14;
		final int bandWidth = effectParams[2][1];
		int index = 0;
		for(int row = 0; row < height; row++)
		{
			for(int column = 0; column < width; column++)
			{
				int alpha = 0;
				if(column > bandStart && column < bandStart + bandWidth && (pixels[index] & 0xff000000) != 0 && (pixels[index] & 0xffffff) != 0)
					alpha = 255 - (absValue(column - (bandStart + (bandWidth >> 1))) << 8) / (bandWidth >> 1);
				// Every pixel is written, and pixels outside the band are fully transparent white,
				// so the buffer needs width*height entries.
				pixelBuffer[index] = (alpha & 0xff) << 24 | 0xffffff;
				index++;
			}

		}

		try
		{
			// Any exception from drawRGB is dropped, so the frame still completes without the
			// shine.
			g.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
		}
		catch(final Exception exception)
		{
		}
	}

	private static void clearResultStats()
	{
		for(int i = 0; i < 7; i++)
			resultStats[i] = 0;

	}

	private static void showResults()
	{
		final int textX = 222 - charWidth(fonts[1], 0) * 5;
		final int bounds[] = getFrameBounds(sprites[16], 0);
		final int titleHeight = bounds[3] - bounds[1];
		final int lineHeight = getHeight2(fonts[1]);
		final int lineSpacing = fonts[1].lineSpacing;
		// This is a quarter of the height left after three text lines, in 14-bit fixed point so
		// that rows one, two and three gaps down each round on their own. With lineHeight 20 the
		// gap is 68/4 = 17 pixels.
		final int rowGap = (128 - lineHeight * 3) << 14 >> 2;
		final Actor actors[] = new Actor[15];
		sprites[1].setPalette(1);
		actors[0] = Actor.create(null, 120, 160, 1, 0);
		actors[1] = Actor.create(null, 120, 32, 1, 12, 0, 0, 3);
		actors[2] = Actor.create(null, 0, 32 + lineHeight + 2, 16, 0);
		Actor.addFadeStep(actors[2], 0, 400, 0, 0);
		int row1Y = 64 + (rowGap >> 14);
		// The substituted values must be set before measuring, because getSetWidthAt measures the
		// text with them in place. If the text wraps past one line, the row moves up by a line.
		setCellPosition(0, resultStats[0] & 0xff);
		setCellPosition(1, resultStats[1] & 0xff);
		if(getSetWidthAt(fonts, null, 12, 1, 1, textX, 320, 0) > lineHeight)
			row1Y -= lineHeight + lineSpacing;
		actors[3] = Actor.createText(null, 1, 12, 1, 0, 0, row1Y, textX, 320, 20, resultStats[0] & 0xff, resultStats[1] & 0xff);
		Actor.addMoveStep(actors[3], 1, 0 - actors[3].params[13], 24, 9, 150, 150, 0);
		final int value1Y = 64 + (rowGap >> 14);
		final int score1 = (resultStats[0] & 0xff) * 100;
		actors[4] = Actor.create(null, 231, value1Y, 1, 0, 9, 0, 8);
		Actor.addCountStep(actors[4], 2, 80, 10, 0, score1);
		int row2Y = 64 + lineHeight + (rowGap << 1 >> 14);
		setCellPosition(0, resultStats[2] & 0xff);
		setCellPosition(1, resultStats[3] & 0xff);
		if(getSetWidthAt(fonts, null, 12, 2, 1, textX, 320, 0) > lineHeight)
			row2Y -= lineHeight + lineSpacing;
		actors[5] = Actor.createText(null, 1, 12, 2, 0, 0, row2Y, textX, 320, 20, resultStats[2] & 0xff, resultStats[3] & 0xff);
		Actor.addMoveStep(actors[5], 3, 0 - actors[5].params[13], 24, 9, 150, 150, 0);
		final int value2Y = 64 + lineHeight + (rowGap << 1 >> 14);
		final int score2 = (resultStats[2] & 0xff) * 100;
		actors[6] = Actor.create(null, 231, value2Y, 1, 0, 9, 0, 8);
		Actor.addCountStep(actors[6], 4, 80, 10, 0, score2);
		setCellPosition(0, resultStats[4] & 0xff);
		setCellPosition(1, resultStats[5] & 0xff);
		int row3Y = 64 + (lineHeight << 1) + (rowGap * 3 >> 14);
		if(getSetWidthAt(fonts, null, 12, 3, 1, textX, 320, 0) > lineHeight)
			row3Y -= lineHeight + lineSpacing;
		actors[7] = Actor.createText(null, 1, 12, 3, 0, 0, row3Y, textX, 320, 20, resultStats[4] & 0xff, resultStats[5] & 0xff);
		Actor.addMoveStep(actors[7], 5, 0 - actors[7].params[13], 24, 9, 150, 150, 0);
		final int value3Y = 64 + (lineHeight << 1) + (rowGap * 3 >> 14);
		final int score3 = (resultStats[4] & 0xff) * 100;
		actors[8] = Actor.create(null, 231, value3Y, 1, 0, 9, 0, 8);
		Actor.addCountStep(actors[8], 6, 80, 10, 0, score3);
		actors[9] = Actor.create(null, 0, 192, 16, 0);
		Actor.addFadeStep(actors[9], 7, 400, 0, 0);
		int totalY = 192 + titleHeight + (rowGap >> 14);
		if(getSetWidthAt(fonts, null, 12, 4, 1, textX, 320, 0) > lineHeight)
			totalY -= lineHeight + lineSpacing;
		actors[10] = Actor.createText(null, 1, 12, 4, 0, 0, totalY, textX, 320, 20);
		Actor.addMoveStep(actors[10], 8, 0 - actors[10].params[13], 24, 9, 150, 150, 0);
		final int totalValueY = 192 + titleHeight + (rowGap >> 14);
		final int total = score3 + score1 + score2;
		actors[11] = Actor.create(null, 231, totalValueY, 1, 0, 9, 0, 8);
		Actor.addCountStep(actors[11], 9, 80, 10, 0, total);
		actors[12] = Actor.create(null, 180, totalValueY + (lineHeight + (rowGap >> 14)) + (lineHeight >> 1), 17, getRankTier(total));
		Actor.addScaleStep(actors[12], 10, 600, 700, 430, 100);
		actors[13] = Actor.create(null, 0, 0, 0, 0);
		Actor.addFlashStep(actors[13], 11, 0xffffff, 4, 250, 21);
		actors[14] = Actor.create(null, 0, 320, 6, getRankOrder(total));
		Actor.addMoveStep(actors[14], 12, 0 - actors[14].params[13], 24, 9, 150, 150, 0);
		setActors(actors, actors.length, 13, 0, 0xffffff);
		// Stats are cleared for the next round. In result type 0, stat 4 is carried into slot 6.
		byte savedStat = 0;
		if(resultType == 0)
			savedStat = resultStats[4];
		clearResultStats();
		if(resultType == 0)
			resultStats[6] = savedStat;
		playSound(22);
	}

	private static void finishResults()
	{
		// Waits until any key is pressed.
		if(inputMask == 0)
			return;
		completedCount++;
		setBufferClip();
		clearBuffer(0);
		releaseScript(15);
		releaseActors(false);
		switch(resultType)
		{
		default:
			break;

		case 0:
			goToState(6);
			break;

		case 1:
			saveState(false, 1);
			unloadLevel();
			enterLevel(3);
			break;

		case 2:
			unloadLevel();
			menuIndex = 0;
			// Unlock states step from 0 to 1, then go to 2 and stay there. State 0 only advances
			// in game mode 1.
			if(gameMode == 1)
				if(unlockStates[0] == 0)
					unlockStates[0] = 1;
				else
					unlockStates[0] = 2;
			if(unlockStates[1] == 0)
				unlockStates[1] = 1;
			else
				unlockStates[1] = 2;
			saveProgress();
			returnToTitle();
			break;
		}
		resetInput();
	}

	// Blinks the prompt text every two frames.
	private static void drawIntro(final Graphics graphics)
	{
		// In the off half of the cycle the background is redrawn, which erases the prompt.
		if(needsRedraw || frameCount % 4 >= 2)
		{
			drawBackground(graphics);
			needsRedraw = false;
		}
		if(frameCount % 4 < 2)
		{
			final int bounds[] = getFrameBounds(sprites[6], 0);
			final int logoWidth = bounds[2] - bounds[0];
			fonts[0].setPalette(0);
			// Centres the prompt in the space right of the logo. Shift binds looser than minus, so
			// with logoWidth 91 x is 100 + 140/2 = 170.
			drawText(graphics, fonts, null, 0, 8, 0, 9 + logoWidth + (240 - (9 + logoWidth) >> 1), 300, 1);
		}
	}

	private static void addResultStat(final int index, final int amount)
	{
		// Indices of 7 and above are ignored. Counts are bytes read back with & 0xff, so they wrap
		// after 255.
		if(index < 7)
			resultStats[index] += amount;
	}

	private static void setThresholds(final int high, final int low)
	{
		rankThresholds[0] = high;
		rankThresholds[1] = low;
	}

	/**
	 * rankThresholds[0] is the high bar and [1] the low bar; tier 1 is best.
	 */
	private static int getRankTier(final int score)
	{
		if(score >= rankThresholds[0])
			return 1;
		if(score >= rankThresholds[1])
			return 2;
		return 3;
	}

	private static int getRankOrder(final int score)
	{
		if(score >= rankThresholds[0])
			return 1;
		if(score >= rankThresholds[1])
			return 0;
		return 2;
	}

	private static void openMenu(final int resource)
	{
		clearBuffer(0);
		loadResource(16, resource);
		switch(menuMode)
		{
		case 0:
			initList();
			return;

		case 1:
			initStatBar();
			break;
		}
	}

	private static void updateMenu()
	{
		// Key 0x8000 acts like 0x4020 only during this update. The mask is restored so the alias
		// does not reach other handlers.
		final int savedKeys = inputMask;
		if((inputMask & 0x8000) != 0)
			inputMask |= 0x4020;
		switch(menuMode)
		{
		case 0:
			updateList();
			break;

		case 1:
			updateScroll(true);
			break;
		}
		// 0x10000 closes the menu; returnState decides what is redrawn or resumed first.
		if((inputMask & 0x10000) != 0)
		{
			switch(returnState)
			{
			case 0:
				sprites[1].drawFrame(bufferGraphics, 0, 120, 160, 0);
				break;

			case 3:
				startGame();
				break;

			case 4:
				requestRedraw();
				resumeGame();
				drawGame(bufferGraphics);
				break;
			}
			closeMenu(0);
		}
		inputMask = savedKeys;
	}

	private static void drawMenu(final Graphics graphics)
	{
		if(needsRedraw)
		{
			drawBackground(graphics);
			switch(menuMode)
			{
			case 0:
				drawList(graphics);
				drawSoftkey(graphics, 1, 4);
				break;

			case 1:
				drawScene(graphics);
				break;
			}
			drawSoftkey(graphics, 0, 8);
			needsRedraw = false;
		}
	}

	private static void initList()
	{
		listPosition = 0;
		listAtEnd = false;
	}

	private static void updateList()
	{
		if((inputMask & 0x4020) != 0)
		{
			// listAtEnd comes from the last drawList call. Once the final page has been shown, the
			// next press returns to page 0.
			listPosition = !listAtEnd ? listPosition + 1 : 0;
			requestRedraw();
		}
	}

	private static void drawList(final Graphics graphics)
	{
		final int bounds[] = getFrameBounds(sprites[4], 0);
		resetTextFormat();
		listAtEnd = drawTextBlock(graphics, fonts, null, 2, 0, 0, 10, 10, 220, 300 - (bounds[3] - bounds[1]), listPosition, 3);
	}

	private static void initStatBar()
	{
		// This is 320 in 14-bit fixed point, so the text starts just below the bottom edge.
		creditsScrollY = 0x500000;
		creditsEndY = getSetWidthAt(fonts, null, 18, 2, 0, 220, 0x14000, 0);
		// The end is the negated text height in fixed point, so wrapping happens once the last
		// line has left the top.
		creditsEndY = -creditsEndY << 14;
	}

	// Scrolls the text upward; returns true once it has wrapped around.
	private static boolean updateScroll(final boolean allowFast)
	{
		boolean wrapped = false;
		int speed = 491;
		if(allowFast && ((inputMask | tcLastKeys) & 0x900) != 0)
			speed = 1638;
		// Speeds are pixels per unit of cur_time_ms in 14-bit fixed point, so 491 is about 0.03
		// and 1638 about 0.1. At 50 and normal speed the text rises 24550/16384, about 1.5 pixels.
		creditsScrollY = (int)(creditsScrollY - speed * cur_time_ms);
		if(creditsScrollY < creditsEndY)
		{
			creditsScrollY = 0x500000;
			wrapped = true;
		}
		requestRedraw();
		return wrapped;
	}

	private static void drawScene(final Graphics graphics)
	{
		fonts[0].setPalette(0);
		setCellPosition(0, creditsValues[0]);
		setCellPosition(1, creditsValues[1]);
		setCellPosition(2, creditsValues[2]);
		drawTextBlock(graphics, fonts, null, 18, 2, 0, 10, creditsScrollY >> 14, 220, creditsEndY >> 14, 0, 17);
	}

	private static void handleAction(final int actorId, final int index)
	{
		focusedActor = null;
		// -1 selects the cursor actor; a non-negative index picks the room slot directly.
		if(actorId == -1)
			focusedActor = cursorActor;
		else
		if(index > -1)
			focusedActor = roomActors[currentRoom][index];
		else
		if(player.params[6] != actorId)
		{
			// The search by params[4] assumes the room array has no null slots.
			for(int i = 0; i < roomActors[currentRoom].length; i++)
				if(roomActors[currentRoom][i].params[4] == actorId)
				{
					focusedActor = roomActors[currentRoom][i];
					break;
				}

		} else
		{
			focusedActor = player;
		}
		if(focusedActor != null)
		{
			// Animation 12 is used for type 1 or 3 actors with params[14] equal to 1, otherwise 7.
			final int animation = focusedActor.type != 1 && focusedActor.type != 3 || focusedActor.params[14] != 1 ? 7 : 12;
			widgets[24].setAnimation(animation);
		}
	}

	private static void initParticles()
	{
		if((dialogFlags & 0x20) != 0)
		{
			final int barHeight = 1 + absValue(getSpriteG(sprites[4], 2, 0));
			final int areaHeight = dialogHeight + 12;
			final int top = 320 - areaHeight - barHeight;
			int left = 0;
			final int spread = areaHeight >> 1;
			for(int i = 0; i < 3; i++)
			{
				widgets[25 + i].setAnimation(7);
				// Animation 7 needs at least two frames, or the modulo divides by zero.
				widgets[25 + i].frame = nextRandom() % (widgets[25 + i].animationSet.getFrameCount(widgets[25 + i].animation) - 1);
				widgets[25 + i].setPosition(left + nextRandom() % 120, top + (areaHeight >> 1) * (i % 2) + nextRandom() % spread);
				// Java gives -1 for (0 - 1) % 2, so left advances only after particle 1. Particles
				// 0 and 1 stay in the left 120 pixels and particle 2 in the right; i % 2 puts
				// particle 1 in the lower half.
				if((i - 1) % 2 == 0)
					left += 120;
			}

		}
	}

	private static void updateParticles()
	{
		if((dialogFlags & 0x20) != 0)
		{
			final int barHeight = 1 + absValue(getSpriteG(sprites[4], 2, 0));
			final int areaHeight = dialogHeight + 12;
			final int top = 320 - areaHeight - barHeight;
			int left = 0;
			final int spread = areaHeight >> 1;
			for(int i = 0; i < 3; i++)
			{
				if(widgets[25 + i].isFinished())
				{
					widgets[25 + i].setAnimation(7);
					widgets[25 + i].setPosition(left + nextRandom() % 120, top + (areaHeight >> 1) * (i % 2) + nextRandom() % spread);
				} else
				{
					widgets[25 + i].update();
				}
				if((i - 1) % 2 == 0)
					left += 120;
			}

		}
	}

	private static void drawParticles(final Graphics graphics)
	{
		if((dialogFlags & 0x20) != 0)
		{
			for(int i = 0; i < 3; i++)
				widgets[25 + i].draw(graphics);

		}
	}

	private static void openDialog(final Sprite fontSet[], final int fontIndex, final int textSet, final int textId, final Sprite icon, final Sprite frame, 
			final int style, final int position, final int option)
	{
		dialogFonts = fontSet;
		dialogFontIndex = fontIndex;
		dialogTextSet = textSet;
		dialogTextId = textId;
		dialogIcon = icon;
		dialogScroll = 0;
		dialogFrame = frame;
		dialogStyle = style;
		dialogPosition = position;
		dialogOption = option;
		dialogSpeed = 2;
		dialogClosing = false;
		dialogOpen = true;
		dialogCursor = 0;
		dialogPage = 0;
		dialogFlags = 0;
		switch(animTable[dialogStyle][2])
		{
		default:
			break;

		case 1:
			// The base speed of 2 becomes 1 here, or 4 for style value 2.
			dialogSpeed >>= 1;
			break;

		case 2:
			dialogSpeed <<= 1;
			break;

		case 3:
			dialogFlags |= 0x10;
			// A timer is allocated only for the first such dialog and reused afterwards; -1 means
			// none yet.
			if(dialogTimer == -1)
				dialogTimer = allocTimer();
			break;

		case 4:
			dialogFlags |= 0x20;
			initParticles();
			break;
		}
		dialogHeight = getSetWidthAt(fontSet, icon, textSet, textId, fontIndex, 228, 320, 0);
		// Keeps the height within 41..52 pixels whatever the text length.
		if(dialogHeight > 52)
			dialogHeight = 52;
		else
		if(dialogHeight < 41)
			dialogHeight = 41;
		final int barHeight = 1 + absValue(getSpriteG(sprites[4], 2, 0));
		widgets[1].setAnimation(2);
		widgets[1].setPosition(240, 320 - barHeight);
		// This changes the shared font sprite, so later text drawn with this font also uses
		// spacing 4.
		fontSet[fontIndex].lineSpacing = 4;
	}

}
