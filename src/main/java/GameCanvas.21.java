import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static boolean running;
	public static Sprite[] sprites;
	public static Sprite2[] widgets;
	public static int currentState;
	public static String message = null;
	public static boolean paused = false;
	public static boolean needsRedraw = false;
	public static boolean inputLocked = false;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static byte[] tileData;
	public static byte[] collisionData;
	public static int frames;
	public static int updateCount;
	public static int drawCount;
	public static ByteArrayInputStream[] resourceStreams;
	public static boolean[] visited;
	public static boolean musicOn = true;
	public static boolean soundOn = true;
	public static int[] keyBuffer = new int[10];
	// '0'-'9' and 'a'-'f'
	public static final byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
	public static long[] timers = new long[20];
	public static int score;
	public static int[][] mapLayers;
	public static int[] tempPoint = new int[2];
	public static Sprite[] extraSprites = null;
	public static boolean soundsReady = false;
	public static int[] levelScores;
	public static Actor player;
	public static int[][] unitStats;
	public static int contA2;
	public static Actor currentWidget = null;
	public static int boardWidth;
	public static int boardHeight;
	public static int countH;
	public static int cameraY2;
	public static int countJ;
	public static Actor dragEntity = null;
	public static Actor extraUnit = null;
	public static int hudOffset;
	public static int animSteps;
	public static int cacheMisses;
	public static int[] cameraOffsets;
	public static int cameraZoom;
	public static int cameraMaxY;
	public static int cameraSpeed;
	public static int cameraLimit;
	public static int cameraStep;
	public static int cameraA;
	public static int cameraFocus;
	public static int cameraS;
	public static Actor[] actors;
	public static int[] actorCounts;
	public static int[] colIndex;
	public static Actor[][] animations;
	public static Actor[] gridRow;
	public static Actor[][] gridCells;
	public static int gridW;
	public static int countK;
	public static int activeCount2;
	public static Actor[] activeActors;
	public static Actor selectedActor;
	public static Image[] images;
	public static int drawX;
	public static int[][] levelData;
	public static Thread gameThread;
	public static long elapsedTicks;

	/////// Update
	private static void updatePlayer() {
		if (isDragging()) {

			decayEnergy();

			Actor.totalTime += elapsedTicks;

			if (extraUnit != null)
				updateIndicator(extraUnit.props[9], 0);

			// The first group of columns puts the dragged entity 2 pixels above the player, and
			// the second group puts it 1 pixel below. The extra unit always sits 1 pixel below the
			// entity. Other columns keep its y.
			switch (getColumn(dragEntity.sprite.animation)) {

				case 0:
				case 2:
				case 3:
				case 8:
				case 10:
				case 11:
				case 12:
				case 15:
				case 16:
				case 18:
					dragEntity.sprite.setY(player.sprite.getY() - 2);
					if (extraUnit != null)
						extraUnit.sprite.setY(player.sprite.getY() - 1);
					break;
				case 1:
				case 9:
				case 13:
				case 14:
				case 17:
				case 19:
					dragEntity.sprite.setY(player.sprite.getY() + 1);
					if (extraUnit != null)
						extraUnit.sprite.setY(player.sprite.getY() + 2);
					break;
			}

			dragEntity.sprite.setX(player.sprite.getX());
			if (extraUnit != null) {
				extraUnit.sprite.setX(player.sprite.getX());
				// props[9] is raised back to countJ. Each time this happens it sets animSteps to
				// -1 and fires trigger 0, sound 34 and startCode.
				if (extraUnit.props[9] < countJ) {
					animSteps = -1;
					extraUnit.props[9] = countJ;
					Actor.trigger(0, player);
					playSound(34);
					startCode(cameraY2);
				}
			}
		}

	}

	/**
	 * 3332 is the union of 1028 and 2304. Those masks shrink the width, other masks grow the
	 * height, and then width and height swap. With width 4 and height 2, mask 1028 gives width 2,
	 * height 3, and mask 4112 gives width 3, height 4.
	 */
	public static void swapDimensions(int vetD) {
		if ((vetD & 3332) != 0)
			boardWidth--;
		else
			boardHeight++;

		int tempW = boardWidth;
		boardWidth = boardHeight;
		boardHeight = tempW;
	}

	public static void damageEnemy(int v) {
		if (extraUnit != null) {

			switch (contA2) {
				case 0:
					// Integer division truncates toward zero. For v = 10, mode 0 gives 7, mode 1
					// gives 13 and mode 2 gives 22. Other modes leave v unchanged.
					v += (v * -30) / 100;
					break;
				case 1:
					v += (v * 35) / 100;
					break;
				case 2:
					v += (v * 120) / 100;
					break;
			}

			int w = extraUnit.props[9];
			extraUnit.props[9] -= v;
			startFlash(w, extraUnit.props[9], 50, v, 0);

			Actor.hitCount++;
			// Only a positive animSteps is reduced, and it is clamped at 0, so a -1 set on the
			// player path survives a hit.
			if (animSteps > 0) {
				animSteps -= cacheMisses;
				if (animSteps < 0)
					animSteps = 0;
			}
		}
	}

	public static void turnFromKeys(int keys, int id) {
		int i = -1;

		// Picks an index from 12 to 19 from the held direction and whether id holds a given mask
		// of the other axis. Keys with none of the four masks change nothing.
		if ((keys & 1028) != 0) {
			if (((id) & 4112) != 0)
				i = 12;
			else
				i = 16;
		} else if ((keys & 2304) != 0) {
			if (((id) & 4112) != 0)
				i = 17;
			else
				i = 13;
		} else if ((keys & 4112) != 0) {
			if (((id) & 1028) != 0)
				i = 18;
			else
				i = 14;
		} else if ((keys & 8256) != 0) {
			if (((id) & 1028) != 0)
				i = 15;
			else
				i = 19;
		}

		if (i != -1)
			movePlayerCell(i, false);
	}

	/**
	 * Turn the dragged entity towards a single direction key. In Actor modes
	 * 2, 3, 4, 6 and 7 the direction index is offset by 8.
	 *
	 * @param id
	 */
	public static void handleDirectionKey(int id) {

		int i = -1;

		// Direções
		switch (id) {
			case 1028:
				i = 0;
				break;
			case 2304:
				i = 1;
				break;
			case 4112:
				i = 2;
				break;
			case 8256:
				i = 3;
				break;
		}

		switch (Actor.mode) {
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
				i += 8;
				break;
		}
		if (i != -1)
			movePlayerCell(i, true);
	}

	/**
	 * Set the animation of the dragged entity (and of the extra unit) to the
	 * given direction within the current row of 20 animations.
	 *
	 * @param i
	 *            direction index inside the row
	 * @param follow
	 *            true to follow the entity when its direction changes in mode 0
	 */
	private static void movePlayerCell(int i, boolean follow) {
		if (isDragging()) {
			int animation = i;

			int c3 = getColumn(dragEntity.sprite.animation);
			if ((animation += getRow(countH) * 20) != dragEntity.sprite.animation) {
				dragEntity.sprite.setAnimation(animation);
				if (extraUnit != null)
					extraUnit.sprite.setAnimation(animation);
			}

			// c3 holds the column from before the change. A changed column in mode 0 schedules
			// followActorDelayed.
			if (follow && c3 != getColumn(dragEntity.sprite.animation))
				if (Actor.mode == 0)
					followActorDelayed(dragEntity, 666);
		}
	}

	/**
	 * Counts steps of 20 only while count exceeds 20, so 20 gives row 0, 21 and 40 give row 1, and
	 * 41 gives row 2.
	 */
	private static int getRow(int count) {
		int v = 0;
		while (count > 20) {
			count -= 20;
			v++;
		}
		return v;
	}

	private static int getColumn(int count2) {
		// The row comes from countH, not from count2, so this gives a column only for animations
		// in countH's row. For example, countH 45 gives row 2, and animation 47 then gives column
		// 7.
		return count2 - getRow(countH) * 20;
	}

	public static boolean isCompatible(int j, int i) {
		// False when either mask is 0 or the two are opposite (1028 and 2304, 4112 and 8256). The
		// same or a perpendicular direction is compatible.
		if (j == 0 || i == 0
				|| (j & 1028) != 0
				&& (i & 2304) != 0
				|| (j & 2304) != 0
				&& (i & 1028) != 0
				|| (j & 8256) != 0
				&& (i & 4112) != 0
				|| (j & 4112) != 0
				&& (i & 8256) != 0) {
			return false;
		}
		return true;
	}

	public static boolean canMove(int keys, int id) {
		if (isDragging()) {
			// Shared bits between the masks skip the path check. Dimensions are swapped by keys
			// before the wall test and by id after it.
			if ((keys & id) != 0 || !isPathBlocked(keys, id)) {
				swapDimensions(keys);
				if (!hitsWall(player.sprite.getX(), player.sprite.getY(), keys, keys,
					0)) {
					swapDimensions(id);
				} else {
					swapDimensions(id);
					return false;
				}
			} else
				return false;
		}

		return true;

	}

	/**
	 * Determine whether a path is blocked, in a direction.
	 *
	 * @param keys
	 *            current direction
	 * @param id
	 *            new direction
	 * @return true if a tile of the path is blocked
	 */
	private static boolean isPathBlocked(int keys, int id) {
		int i, j;
		int d1 = 0, d2 = 0;
		int f2 = 0;
		int c3 = pixelToTile(player.sprite.getX());
		int r = pixelToTile(player.sprite.getY());

		// 1028 and 2304 walk y by -1 and +1 over a boardHeight square. 4112 and 8256 walk x by -1
		// and +1 over a square of boardWidth - 1. An unknown id leaves f2 at 0 and reports no
		// block.
		switch (id) {
			case 1028:
				d1 = (keys & 4112) != 0 ? -1
					: 1;
				d2 = -1;
				f2 = boardHeight;
				break;
			case 2304:
				d1 = (keys & 4112) != 0 ? -1
					: 1;
				d2 = 1;
				f2 = boardHeight;
				break;
			case 4112:
				d1 = -1;
				d2 = (keys & 1028) != 0 ? -1 : 1;
				f2 = boardWidth - 1;
				break;
			case 8256:
				d1 = 1;
				d2 = (keys & 1028) != 0 ? -1 : 1;
				f2 = boardWidth - 1;
				break;
		}

		for (i = 0; i < f2; i++)
			for (j = 0; j < f2; j++) {
				if (isTileBlocked(c3 + j * d1, r + i * d2)) {
					return true;
				}

			}
		return false;
	}

	public static void resolveCollision(Sprite2 e, int keys, int id, int id_2) {
		int x = e.getX();
		int y = e.getY();

		if (hitsWall(x, y, keys, id, id_2)) {
			int i = 0;
			int step = 0;
			// Ids 1028 and 2304 probe x offsets, and 4112 and 8256 probe y offsets. Each probe
			// tries 0 to 15 pixels, the positive side before the negative. Whatever distance frees
			// the sprite, it moves only 2 pixels per call.
			for (int a1 = 0; a1 < 16; a1++) {
				switch (id) {
					case 1028:
					case 2304:
						i = a1;
						break;
					case 4112:
					case 8256:
						step = a1;
						break;
				}
				// nudge by 2 pixels (14-bit fixed point) towards the first free side
				if (!hitsWall(x + i, y + step, keys, id, id_2)
					&& !hitsWall(x + i, y + step, keys, id, 0)) {
					if (i != 0)
						e.fixedX += 32768;
					else
						e.fixedY += 32768;
					Actor.positionAdjusted = true;
					return;
				}
				if (!hitsWall(x - i, y - step, keys, id, id_2)
					&& !hitsWall(x - i, y - step, keys, id, 0)) {
					if (i != 0)
						e.fixedX -= 32768;
					else
						e.fixedY -= 32768;
					Actor.positionAdjusted = true;
					return;
				}
			}
		}
	}

	/**
	 * Tests four corners around each tile of a boardWidth by boardHeight block ahead of offX, offY
	 * in direction keys. id_2 pushes the block further out, and step2 -1 pulls the corners in by
	 * one pixel on the axis across id.
	 */
	public static boolean hitsWall(int offX, int offY, int keys, int id, int id_2) {
		int startX, startY;
		startX = startY = 0;
		int step1X, step1Y, step2X, step2Y;
		step1X = step2Y = step1Y = step2X = 0;
		int k = 0;
		switch (id) {
			case 1028:
				step2X = -1;
				break;
			case 2304:
				step2X = -1;
				break;
			case 4112:
				step2Y = -1;
				break;
			case 8256:
				step2Y = -1;
				break;
		}
		switch (keys) {
			case 1028:
				startX = offX - 8;
				startY = offY - (16 + id_2);
				step1X = 1;
				step1Y = -1;
				k = -1;
				break;
			case 2304:
				startX = offX - 8;
				startY = offY + id_2;
				step1X = 1;
				step1Y = 1;
				k = -1;
				break;
			case 4112:
				startX = offX - (16 + id_2);
				startY = offY - 16;
				step1X = -1;
				step1Y = 1;
				k = -1;
				break;
			case 8256:
				startX = offX + (16 + id_2);
				startY = offY - 16;
				step1X = 1;
				step1Y = 1;
				k = -1;
				break;
		}
		for (int k2 = 0; k2 < boardWidth; k2++)
			for (int k3 = 0; k3 < boardHeight; k3++) {
				int topX = startX + tileToPixel(k2 * step1X);
				int topY = startY + tileToPixel(k3 * step1Y);

				if (isTileBlocked(pixelToTile(topX + (8 + step2X) + 0),
					pixelToTile(topY + (8 + step2Y) + k))
					|| isTileBlocked(pixelToTile(topX - (8 + step2X) + 0),
					pixelToTile(topY + (8 + step2Y) + k))
					|| isTileBlocked(pixelToTile(topX - (8 + step2X) - 0),
					pixelToTile(topY - (8 + step2Y) - k))
					|| isTileBlocked(pixelToTile(topX + (8 + step2X) - 0),
					pixelToTile(topY - (8 + step2Y) - k))) {
					return true;
				}
			}
		return false;
	}

	/**
	 * Here keys and id are a tile column and row, and deep is the direction. The block matches
	 * hitsWall's, in tiles and without the extra reach. The result is false whenever no entity is
	 * dragged.
	 */
	public static boolean isActorAt(Actor e, int keys, int id, int deep) {
		int startX, startY, step1X, step1Y;
		startX = startY = step1X = step1Y = 0;

		if (isDragging()) {
			Sprite2 sprite = e.sprite;
			switch (deep) {
				case 1028:
					startX = pixelToTile(sprite.getX() - 8);
					startY = pixelToTile(sprite.getY() - 16);
					step1X = 1;
					step1Y = -1;
					break;
				case 2304:
					startX = pixelToTile(sprite.getX() - 8);
					startY = pixelToTile(sprite.getY());
					step1X = step1Y = 1;
					break;
				case 4112:
					startX = pixelToTile(sprite.getX() - 16);
					startY = pixelToTile(sprite.getY() - 16);
					step1X = -1;
					step1Y = 1;
					break;
				case 8256:
					startX = pixelToTile(sprite.getX() + 16);
					startY = pixelToTile(sprite.getY() - 16);
					step1X = step1Y = 1;
					break;
			}

			for (int k2 = 0; k2 < boardWidth; k2++)
				for (int k3 = 0; k3 < boardHeight; k3++)
					if (startX + k2 * step1X == keys
						&& startY + k3 * step1Y == id) {
						return true;
					}

		}
		return false;
	}

	/**
	 * Draw the status panel and, when there is an extra unit, its health bar.
	 */
	private static void drawStatusBar(Graphics graphics) {
		if (isDragging()) {
			if (widgets[16].animation != 3) {
				widgets[16].setAnimation(3);
			}
			widgets[16].setPosition(0, 0);
			widgets[16].draw(graphics);
			if (extraUnit != null) {
				byte[] offsets = sprites[12].getOffsets(42, 2);
				// hudOffset is 14-bit fixed point, and the offset bytes are masked to read as 0 to
				// 255.
				sprites[12].drawFrame(graphics, 43, (hudOffset >> 14) + (offsets[0] & 0xff), offsets[1] & 0xff, 0);
				drawBar(graphics, extraUnit.props[9], countJ, unitStats[extraUnit.props[4]][1],
					(hudOffset >> 14) + (offsets[0] & 0xff), offsets[1] & 0xff, 1);
			}
		}
	}

	private static void initActor(Actor actor, boolean reset) {
		if (reset) {
			// reset restores props[0] from props[1]. All props from index 2 on are cleared before
			// the kind-specific init, so those inits start from zero.
			actor.props[0] = actor.props[1];
		}
		int animation = getTargetValue(actor, 31);
		int sheet = getTargetValue(actor, 30);
		actor.sprite.setSheet(sprites[22 + sheet]);
		actor.sprite.setAnimation(animation);
		for (int i = 2; i < actor.props.length; i++) {
			actor.props[i] = 0;
		}
		switch (getTemplate(actor).kind) {
			case 1:
				Actor.initKindOne(actor);
				return;
			case 2:
				Actor.initKindTwo(actor);
				return;
			case 3:
				Actor.initKindThree(actor);
				return;
			case 4:
				Actor.initKindFour(actor);
				return;
			case 5:
				Actor.initKindFive(actor);
				break;
		}
	}

	/**
	 * Start the given level.
	 *
	 * @param _level
	 * @param dead
	 *            true to reset the active actors
	 */
	private static void loadLevel(int _level, boolean dead) {
		countK = _level;
		int i, removed;

		if (hasSounds()) {
			drawCurrentFrame();
			changeArg(3);
		}

		// 1638400 is 100 in 14-bit fixed point. A non-positive props[4] yields 0 and avoids
		// dividing by zero. For example, cameraS 0 and props[4] 10 give 1638400 / 10000 = 163.
		cameraA = gridRow[countK].props[4] > 0 ? (1638400 - cameraS)
			/ (gridRow[countK].props[4] * 1000) : 0;

		if (dead) {

			// -1 removes nothing, -2 removes every active actor, and any other value removes
			// actors whose template kind matches. Slots are nulled first, then the count is
			// lowered, then compaction closes the gaps.
			if (gridRow[countK].props[12] != -1) {
				removed = 0;

				for (i = 0; i < activeCount2; i++) {
					Actor template = getTemplate(activeActors[i]);
					if (template.kind == gridRow[countK].props[12] || gridRow[countK].props[12] == -2) {
						activeActors[i] = null;
						removed++;
					}
				}
				activeCount2 -= removed;
				compactActors();
			}

			for (i = 0; i < gridCells[countK].length; i++) {
				switch (gridCells[countK][i].kind) {
					case 201:
						initActor(gridCells[countK][i], true);
						addActive(gridCells[countK][i]);
						break;
				}
			}
			for (i = 0; i < actorCounts.length; i++)
				actorCounts[i] = 0;
		}

		if (gridRow[countK].props[1] == 4) {
			widgets[15].setAnimation(0);
			int[] bounds = getFrameBounds(sprites[19], 10);
			i = bounds[2] - bounds[0];
			int j = gridRow[countK].props[2];
			// The x position is props[2] times the width of frame 10 of sprites[19].
			widgets[15].setPosition(0 + j * i, 265);

		}

		gridW = setBit(gridW, 0, true);

		gridW = setBit(gridW, 4, true);
		recountTypes();

	}

	/**
	 * Check if a condition is true for the current level, given the index of
	 * the condition in the level data.
	 *
	 * @param gridIndex
	 * @return true if condition is true
	 */
	private static boolean checkCondition(int gridIndex) {
		int a, b, c, d;
		int i;

		a = b = c = d = 0;
		// Other indices leave a to d at 0, so they read props[0] as their operand.
		switch (gridIndex) {
			case 1:
				a = 2;
				b = 3;
				c = 10;
				d = 11;
				break;
			case 13:
				a = 14;
				b = 15;
				c = 16;
				d = 17;
				break;
		}

		// -1 always passes. 0 passes when only template kind 0 remains active. 1 and 6 compare
		// defeat counts with props[a]; when props[a] is -1 they require no active actor of that
		// type or kind.
		switch (gridRow[countK].props[gridIndex]) {
			case -1:
				return true;
			case 0:
				int countE = 0;
				for (int idx = 0; idx < activeCount2; idx++) {
					if (getTemplate(activeActors[idx]).kind == 0) {
						countE++;
					}
				}
				if ((activeCount2 - countE) == 0) {
					return true;
				}
				break;
			case 1:
				if (gridRow[countK].props[a] == -1)
					return colIndex[gridRow[countK].props[b]] == 0;
				if (actorCounts[gridRow[countK].props[b]] >= gridRow[countK].props[a])
					return true;
				break;
			case 2:
				if (checkTimerElapsed(cameraZoom, gridRow[countK].props[a]))
					return true;
				break;
			case 3:
				// cameraLimit is 14-bit fixed point, and the shift compares whole units.
				if (((cameraLimit) >> 14) <= gridRow[countK].props[a])
					return true;
				break;
			case 4:
				if (cameraMaxY == gridRow[countK].props[a])
					return true;
				break;
			case 5:
				// Weighted by type: one active actor of a and two of b give r1 = 5.
				int r1 = colIndex[gridRow[countK].props[a]]
					+ (colIndex[gridRow[countK].props[b]] << 1);
				int r2 = colIndex[gridRow[countK].props[c]]
					+ (colIndex[gridRow[countK].props[d]] << 1);
				if (r1 == r2) {
					return true;
				}
				break;
			case 6:
				int countA = 0;
				// This local shadows the static countH.
				int countH = 0;
				// Loops over the length of actorCounts, so actors must be at least as long.
				for (i = 0; i < actorCounts.length; i++)
					if (actors[i].kind == gridRow[countK].props[b]) {
						countA += actorCounts[i];
						countH += colIndex[i];
					}

				if (gridRow[countK].props[a] == -1)
					return countH == 0;
				if (countA >= gridRow[countK].props[a])
					return true;
				break;
		}
		return false;
	}

	/**
	 * @return true while condition 13 of the current level is not met
	 */
	private static boolean isNotReady() {
		if (!checkCondition(13))
			return true;

		return false;
	}

	/**
	 * @return true if condition 1 of the current level is met
	 */
	private static boolean canAdvance2() {
		return checkCondition(1);
	}

	/**
	 * Add an actor to the active actor vector.
	 *
	 * @param e
	 */
	private static void addActive(Actor e) {
		if (e != null) {
			// There is no bounds check. activeActors must have a free slot at activeCount2, or
			// this throws ArrayIndexOutOfBoundsException.
			activeActors[activeCount2++] = e;
		}
	}

	/**
	 * Eliminate an actor from the scene.
	 *
	 * @param actor
	 */
	private static void removeActor(Actor actor) {

		if (actor != null) {
			actor.props[3] = 3;
			// The state is set to 3 before erasing, so eraseActor takes the removal path.
			scrollCamera(getTargetValue(actor, 3) << 14, true, true);
			eraseActor(actor);

			currentWidget = null;

		}

	}

	private static void eraseActor(Actor actor) {
		if (actor != null) {
			// Stops at the first match, so compacting the array inside the loop cannot skip
			// entries.
			for (int i = 0; i < activeCount2; i++) {
				if (actor == activeActors[i]) {
					int ca = 0;
					int value;

					// State 3 is set by removeActor. It takes the follow-up type from target 4 and
					// is not counted as a defeat. States 0 to 2 play their own sound, count the
					// defeat by type and read target 5.
					if (actor.props[3] == 3) {
						playSound(26);
						value = getTargetValue(activeActors[i], 4);
					} else {
						switch (actor.props[3]) {
							case 0:
								playSound(24);
								break;
							case 1:
								playSound(25);
								break;
							case 2:
								playSound(26);
								break;
						}
						value = getTargetValue(activeActors[i], 5);
						actorCounts[activeActors[i].props[0]]++;
						onActorDefeated(actor.props[3]);
					}

					// A follow-up type of 0 or more turns the actor into that type in place. -1 or
					// less removes it.
					if (value > -1) {
						activeActors[i].props[0] = value;
						initActor(activeActors[i], false);
					} else {
						activeActors[i] = null;
						activeCount2--;
						compactActors();
					}

					recountTypes();
					break;
				}
			}
		}
	}

	/**
	 * Compress array of active actors by removing holes.
	 */
	private static void compactActors() {
		// Shifts the next non-null entry into each hole, keeping the order of the remaining
		// actors.
		for (int i = 0; i < activeActors.length; i++)
			if (activeActors[i] == null) {

				for (int j = i + 1; j < activeActors.length; j++)
					if (activeActors[j] != null) {
						activeActors[i] = activeActors[j];
						activeActors[j] = null;
						break;
					}
			}
	}

	/**
	 * Count the active actors of each type.
	 */
	private static void recountTypes() {
		for (int i = 0; i < colIndex.length; i++)
			colIndex[i] = 0;
		// Counts every non-null slot of the whole array, not just the first activeCount2.
		for (int v = 0; v < activeActors.length; v++)
			if (activeActors[v] != null)
				colIndex[activeActors[v].props[0]]++;
	}

	/**
	 * Obtem as coordenadas de um ponto em um dos vetores de ponto da sprite.
	 *
	 * @param e
	 *            sprite
	 * @param frame
	 *            numero do quadro da sprite
	 * @param point
	 *            ponto desejado
	 * @return vetor com a coordenada do ponto desejado
	 */
	public static int[] getPoint(Sprite2 e, int frame, int point) {
		// Returns the shared cameraOffsets array, so the next call overwrites the result. Copy
		// both values before calling again.
		cameraOffsets[0] = e.getX() + e.sheet.pointX[e.sheet.frameStarts[frame] + point];
		cameraOffsets[1] = e.getY() + e.sheet.pointY[e.sheet.frameStarts[frame] + point];
		return cameraOffsets;
	}

	/**
	 * Atualiza as ações tomadas por cada gatilho do mapa.
	 */
	private static void checkTriggers() {
		int type, v;
		int[] cameraBounds;

		applyCameraLimits(null);

		cameraBounds = getCameraBounds();
		// Collapses the bounds to their center point, so a 203 trigger applies only when it
		// contains the view center. A later matching trigger applies its limits after an earlier
		// one.
		cameraBounds[0] += (cameraBounds[2] - cameraBounds[0]) >> 1;
		cameraBounds[2] = cameraBounds[0];
		cameraBounds[1] += ((cameraBounds[3] - cameraBounds[1]) >> 1);
		cameraBounds[3] = cameraBounds[1];

		for (v = 0; v < gridCells[countK].length; v++) {
			type = gridCells[countK][v].kind;
			switch (type) {
				case 202:
					int index1 = gridCells[countK][v].props[0];
					for (int a1 = 0; a1 < animations[index1].length; a1++)
						animations[index1][a1].start();
					break;
				case 203:
					if (overlapsSprite(gridCells[countK][v], cameraBounds,
						gridCells[countK][v].props[0],
						gridCells[countK][v].props[1], false))
						applyCameraLimits(gridCells[countK][v].props);
					break;
			}
		}

	}

}
