import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
  public static final String[] pageNames = {"t0", "m0", "m1", "m2", "m3_0", "m4_0", "m5_0", "m5_1", "m5_2", "m5_3", "m5_4", "m5_5", "m6", "m7", "m8", "m9", "m10", "m11_0", "m11_1", "m12", "m13", "m14_1", "m14_2", "m14_3"};

  public static int gameState;             // current state
  public static Sprite[] sprites;
  public static Sprite[] spriteSets;
  public static Sprite2[] widgets;
  public static short[] shortBuffer = new short[10];               // 10 entries
  public static int frameCounter3;
  public static boolean busy = false;
  public static int currentLevel3 = -1;
  public static boolean musicOn = true;
  public static boolean paused = false;
  public static String statusText = null;
  public static int[] flagMasks = {524288, 2, 512, 128, 512};            // 5 entries
  public static boolean debugMode = false;
  public static boolean dirty = false;
  public static Graphics backBuffer;
  public static long[] timestamps;
  public static int clipCount;
  public static byte[] tileData;
  public static int mapWidth;
  public static boolean fadeEnabled = true;
  public static int[][] defaultSlots = {{0, 1, 3, 0, 160, 8}, {0, 1, 3, 0, 160, 8}};       // 2 x 6 matrix
  public static boolean dirty2 = false;
  public static int[] counters;
  public static int combo;
  public static int ammo;
  public static int hits;
  public static Player[] players;
  public static long lastTickTime;
  public static int activeChannelCount;
  public static int drawFlags;
  public static int outlineWidth;
  public static int blockCount;
  public static int bestCombo;
  public static int cursorX;
  public static int elapsed;
  public static int cameraX;
  public static int cameraY;
  public static int frameIndex = 0;
  public static int frameCounter;
  /**
   * Per entry: [0] kind, [1] sprite set, [2] frame, [3]-[4] value as a short.
   */
  public static byte[][] keyMap = new byte[8][5];       // 8 x 5 matrix
  /**
   * Per entry: [0] progress, [1] hold start, [2] hold end, all in 14-bit fixed point.
   */
  public static int[][] dialogTable = new int[8][3];       // 8 x 3 matrix
  public static int bonusCounter;
  public static int cursorX2;
  public static int cursorY;
  public static boolean animating = false;
  /**
   * Top byte: intro phase; low byte: coin count.
   */
  public static int introState;
  public static int menuMin;
  public static int coinLimit;
  public static int bonusAmount;
  public static int coinRemainder;
  public static int[][] menuCells = new int[2][9];       // 2 x 9 matrix
  /**
   * [0] state 0-3, [1] width, [2] x in fixed point, [3] timer id or -1.
   */
  public static int[] bonusSlot = new int[4];
  /**
   * [0] state, [1] text index, [2] x in fixed point, [3] timer, [4] passes, [5] value offset, [6]
   * total width.
   */
  public static int[] menuSizes = new int[7];
  public static int menuFlags = 0;
  public static int lastTrackId = -1;
  public static int bonusState = -1;
  public static int menuLimit;
  public static Actor player;
  public static int currentLevel;
  public static int animTarget = -1;
  public static int animStart;
  public static byte[][] animBlocks = (byte[][]) null;

  private static void enqueueEntry(int kind, int row, int col, int value, int x, int y, int z) {
    // keyMap holds at most 8 rows. When full, rows 1-7 are copied up over row 0 and the new entry
    // is written at index 7.
    if (bonusCounter >= 8) {
      for (int i = 0; i < 7; i++)
        for (int j = 0; j < 5; j++)
          keyMap[i][j] = keyMap[i + 1][j];
      bonusCounter = 7;
    }
    keyMap[bonusCounter][0] = (byte) kind;
    keyMap[bonusCounter][1] = (byte) row;
    keyMap[bonusCounter][2] = (byte) col;
    // Progress starts at x pixels in 14-bit fixed point. y and z arrive already shifted, for
    // example 2457600 = 150 << 14.
    dialogTable[bonusCounter][0] = x << 14;
    dialogTable[bonusCounter][1] = y;
    dialogTable[bonusCounter][2] = z;
    // The cast keeps only the low 16 bits of value; bytes 3-4 of the row hold it.
    writeShort(keyMap[bonusCounter], 3, (short) value);
    bonusCounter++;
  }

  private static void enqueueDefault(int kind, int row, int col, int value) {    // enqueue helper
    // Defaults are a 100 px start, a hold from 150 << 14 and fade-out from 225 << 14.
    enqueueEntry(kind, row, col, value, 100, 2457600, 3686400);
  }

  private static int stepHeight(int index) {
    int height = 5;
    // Indices 8 and above count only the 5 px gap.
    if (index < 8) height += getHeight2(spriteSets[keyMap[index][1]]);
    return height;
  }

  private static int stepPosition(int index) {
    int position = 0;
    // Ramp, hold, ramp: with [0] as progress p, [1] as a and [2] as b, this yields p until p
    // passes a, then a until p reaches b, then a+b-p, which falls to zero at p = a+b. The result
    // is in pixels. With enqueueDefault it rises 100 to 150, holds until 225, and reaches 0 at
    // 375. An index outside 0..bonusCounter-1 gives 0.
    if (index >= 0 && index < bonusCounter) position += (dialogTable[index][0] > dialogTable[index][1] ? (dialogTable[index][0] >= dialogTable[index][2] ? dialogTable[index][1] + dialogTable[index][2] - dialogTable[index][0] : dialogTable[index][1]) : dialogTable[index][0]) >> 14;
    return position;
  }

  private static void drawStep(Graphics graphics, int clipX, int index, int x, int y) {  // drawStep (render panel step)
    if (index < 8) {
      spriteSets[keyMap[index][1]].setFrame(keyMap[index][2]);
      setCellPosition(0, readShort(keyMap[index], 3));
      addFlags(1);
      setMatrixValue(0, 0, stepPosition(index));
      if (stepPosition(index) > 0) drawPage(graphics, spriteSets, null, clipX, keyMap[index][0] & 255, keyMap[index][1], x, y, 0);
      clearFlags();
    }
  }

  private static void advanceSteps(int upTo) {                      // advance panel steps up to index
    for (int i = upTo; i >= 0; i--)
      if (i < 8) dialogTable[i][0] += (getFrameDelta() * 150 << 14) / 1000;

  }

  private static void drawStack(Graphics graphics, int clipX, int count, int x, int y) { // drawStack (panel stack render)
    int maxWidth = 0;
    for (int i = 0; i < bonusCounter; i++) {
      int width = measureText(spriteSets[keyMap[i][1]], clipX, keyMap[i][0]);
      if (maxWidth < width) maxWidth = width;
    }

    // Every step is shifted left by half the widest text, so the stack is centred on x.
    int half = maxWidth >> 1;
    for (int step = count; step >= 0; step--) {
      drawStep(graphics, clipX, step, x - half, y);
      addFlags(1);
      setMatrixValue(0, 0, stepPosition(step > 0 ? step - 1 : step));
      // Each earlier step is drawn higher by the height of the step below it.
      y -= stepHeight(step > 0 ? step - 1 : step);
      clearFlags();
    }

  }

  private static void startRound(int bonus, int coins) {
    if (bonus <= 0 && coins <= 0) {
      animating = false;
    } else {
      cursorY = 0;
      cursorX2 = 0;
      animating = true;
      introState = 0;
      resetCounters();
      if (coins > 0) introState = insertMasked(introState, 255, coins);
      if (bonus > 0) {
        int scale = 0;
        if (bonus >= 0 && bonus <= 100) {
          // Each band is the hold start in 14-bit fixed point, 100, 150, 200 or 250 px. The
          // fade-out starts 75 px later (1228800 = 75 << 14).
          scale = 1638400;
        } else if (bonus > 100 && bonus <= 300) {
          scale = 2457600;
        } else if (bonus > 300 && bonus <= 600) {
          scale = 3276800;
        } else if (bonus > 600) {
          scale = 4096000;
        }

        enqueueEntry(0, 1, 1, bonus, 100, scale, 1228800 + scale);
        // Clamp so values[4] plus the bonus never exceeds the start of the last section. The entry
        // queued above keeps the bonus as passed in.
        if (player.values[4] + bonus > getSectionStart(sectionCount() - 1)) bonus = getSectionStart(sectionCount() - 1) - player.values[4];
        menuMin = bonus << 14;
        // 4% of the clamped bonus, in 14-bit fixed point.
        coinLimit = (bonus << 14) * 4 / 100;
        coinRemainder = 0;
        player.values[5] += bonus;
      }

      bonusAmount = bonus;
      frameIndex = 0;
      playStepSound();
    }
  }

  private static boolean updateIntro(int slot) {
    buildObjectFrame(player.body);
    Actor panel = getSlotActor(slot);
    Actor actor = getSlotActor(7);
    int width = panel.body.getWidth();
    int state;
    // The top byte of introState holds the intro phase; the low byte holds the coin count stored
    // by startRound.
    if ((state = extractMasked(introState, -16777216)) == 0) {
      Actor.moveTo(panel, 0, 0, width, width, 300, 100, 0);
      Actor.startTween(actor, 0, 600, 700, 350, 100);
      state = 1;
      introState = insertMasked(introState, -16777216, 1);
    }

    actor.update();
    if (panel.update()) {
      // Phases advance only when the panel's current move finishes. Phase 1 holds both actors for
      // 1000, phase 2 slides them out, phase 3 resets to 0. The method returns true only then.
      switch (state) {
        case 1:
          Actor.setState(panel, 1);
          Actor.setState(actor, 8);
          Actor.setDelay(panel, 0, 1000);
          Actor.setDelay(actor, 0, 1000);
          ++state;
          break;
        case 2:
          Actor.setState(panel, 4);
          Actor.setState(actor, 4);
          Actor.moveTo(panel, 0, width, 360, 360, 300, 100, 0);
          Actor.moveTo(actor, 0, panel.body.getWidth(), 360, 360, 300, 100, 0);
          ++state;
          break;
        case 3:
          state = 0;
      }

      introState = insertMasked(introState, -16777216, state);
      if (state == 0) return true;
      return false;
    } else {
      return false;
    }
  }

  private static void showMessage(int x, int y) {    // show text panel
    reserveSlot(7);
    Actor actor;
    Actor.setupMessage(actor = getSlotActor(7), x, y, 1, 11, 5, 1, 3);
  }

  private static void drawMessage(Graphics graphics) {
    Actor actor;
    (actor = getSlotActor(7)).draw(graphics);
  }

  private static void showBanner(int x, int y, int w, int slot) {
    reserveSlot(slot);
    Actor panel;
    Actor.setupStyledMessage(panel = getSlotActor(slot), x, y, 0, 11, w, 1, 3, 1, 2450545, 1, 1);
    // Runs phase 0 immediately so both moves start in the frame the banner is set up.
    updateIntro(slot);
    playSound(18);
  }

  private static boolean updateRound() {        // update round/panel logic
    if (animating) {
      int bounds[] = buildObjectFrame(player.body);
      int height = bounds[3] - bounds[1];
      int y = (player.body.posY - cameraY - cursorX2 >> 14) - height + 0;
      int x = player.body.posX - cameraX >> 14;
      int messageY = y - (getHeight2(spriteSets[0]) + spriteSets[0].spacing);
      int coins = extractMasked(introState, 255);
      // 0 decides whether a coin banner is needed, 1 waits for it to end and frees slots 6 and 7,
      // 2 scrolls the queued entries.
      switch (frameIndex) {
        case 0:
          if (coins > 0) {
            showMessage(x, messageY);
            showBanner(x, y, 6, 6);
            frameIndex = 1;
          } else {
            frameIndex = 2;
          }
          break;
        case 1:
          if (updateIntro(6)) {
            releaseSlot(6);
            releaseSlot(7);
            frameIndex = 2;
          }
          break;
        case 2:
          if (bonusCounter > 0) {
            advanceSteps(cursorY);
            // 327/16384 px per delta unit, about 20 px per 1000 units. Each time this passes the
            // current step height, the cursor moves to the next entry and plays its sound.
            cursorX2 += 327 * getFrameDelta();
            addFlags(1);
            setMatrixValue(0, 0, stepPosition(cursorY));
            int stepSize = stepHeight(cursorY) << 14;
            clearFlags();
            if (cursorX2 >= stepSize) {
              // Keep the overshoot so no distance is lost at a step boundary.
              cursorX2 -= stepSize;
              ++cursorY;
              playStepSound();
            }

            // The round keeps animating until the newest entry's value has ramped back to zero,
            // that is until its progress reaches [1] + [2].
            animating = dialogTable[bonusCounter - 1][1] + dialogTable[bonusCounter - 1][2] - dialogTable[bonusCounter - 1][0] > 0;
          } else {
            animating = false;
          }

          if (!animating) {
            showLevelComplete(bonusAmount);
            bonusAmount = 0;
            cursorY = 0;
            cursorX2 = 0;
          }
      }

    }

    if (!animating) return true;
    return false;
  }

  private static void drawRound(Graphics graphics) {
    if (animating) {
      int bounds[];
      int height;
      int y;
      int x;
      switch (frameIndex) {
        case 0:
          return;
        case 1:
          Actor panel2 = getSlotActor(6);
          drawMessage(graphics);
          panel2.draw(graphics);
          return;
        case 2:
          bounds = buildObjectFrame(player.body);
          height = bounds[3] - bounds[1];
          y = (player.body.posY - cameraY - cursorX2 >> 14) - height + 0;
          x = player.body.posX - cameraX >> 14;
          drawStack(graphics, 11, cursorY, x, y);
          break;
      }

    }
  }

  private static void playStepSound() {
    // cursorY may run past the last row, and then no sound plays. Kinds other than 0-5 also play
    // nothing.
    if (cursorY < keyMap.length) {
      int sound;
      if (keyMap[cursorY][0] == 1) sound = 35;
      else if (keyMap[cursorY][0] == 5) sound = 18;
      else if (keyMap[cursorY][0] == 0) sound = 18;
      else if (keyMap[cursorY][0] == 3 || keyMap[cursorY][0] == 2 || keyMap[cursorY][0] == 4) sound = 21;
      else return;
      playSound(sound);
    }
  }

  private static void clearSlots() {            // clear popup slots
    for (int i = 0; i < 2; ++i) menuCells[i][0] = 0;
  }

  /**
   * menuCells row: [0] state (0 hidden, 1 sliding in, 2 shown, 3 sliding out), [1] and [3] cell
   * values, [2] == 0 makes [1] follow player.values[7], [4]-[5] text, [6] width, [7] x in 14-bit
   * fixed point, [8] y. Mode 0 shows, mode 1 hides at once, any other mode slides out.
   */
  private static void setupSlot(int slot, int mode, int firstValue, int fixedFirst, int secondValue, int textGroup, int textIndex) {
    if (mode == 0) {
      menuCells[slot][0] = 1;
      menuCells[slot][1] = firstValue;
      menuCells[slot][2] = fixedFirst;
      menuCells[slot][3] = secondValue;
      menuCells[slot][4] = textGroup;
      menuCells[slot][5] = textIndex;
      int edgeWidth = 0;
      int bounds[] = getFrameBounds(sprites[12], 35);
      edgeWidth = bounds[2] - bounds[0];
      int edgeHeight = bounds[3] - bounds[1];
      menuCells[slot][6] = edgeWidth << 1;
      // Width is measured with 99 in both cells; drawSlots later sets the real values without
      // measuring again.
      setCellPosition(0, 99);
      setCellPosition(1, 99);
      menuCells[slot][6] += measureText(spriteSets[0], textGroup, textIndex);
      int slotY = 0;

      // stack below the lowest slot already shown
      for (int i = 0; i < 2; ++i) if (i != slot && menuCells[i][0] != 0 && menuCells[i][8] > slotY) slotY = menuCells[i][8];

      // Gap of edgeHeight + 5 below the lowest shown slot; with none shown the slot sits at y =
      // 64.
      if (slotY > 0) slotY += edgeHeight + 5;
      else slotY = 64;

      menuCells[slot][8] = slotY;
      // 3932160 is 240 << 14, just off the right edge, where the slide in starts.
      menuCells[slot][7] = 3932160;
    } else if (mode == 1) {
      menuCells[slot][0] = 0;
    } else {
      menuCells[slot][0] = 3;
    }

  }

  private static void updateSlots() {
    for (int i = 0; i < 2; ++i) {
      if (menuCells[i][0] != 0) {
        int delta = getFrameDelta();
        switch (menuCells[i][0]) {
          case 1:
            // 600*4096 equals 150 << 14, so panels slide 150 px per 1000 delta units.
            menuCells[i][7] -= 600 * 4096 * delta / 1000;
            // Subtraction binds before the shift: (240 - width) << 14 stops the panel with its
            // right edge at x = 240.
            int shownX = 240 - menuCells[i][6] << 14;
            if (menuCells[i][7] <= shownX) {
              menuCells[i][7] = shownX;
              menuCells[i][0] = 2;
            }
            break;
          case 3:
            menuCells[i][7] += 600 * 4096 * delta / 1000;
            int hiddenX = 3932160;
            if (menuCells[i][7] >= hiddenX) {
              menuCells[i][7] = hiddenX;
              menuCells[i][0] = 0;
            }
        }

      }
    }

  }

  private static void drawSlots(Graphics graphics) {
    for (int i = 0; i < 2; ++i) {
      if (menuCells[i][0] != 0) {
        int iconWidth = 0;
        int iconHeight = 0;
        int bounds[] = getFrameBounds(sprites[12], 35);
        iconWidth = bounds[2] - bounds[0];
        iconHeight = bounds[3] - bounds[1];
        int barStart = menuCells[i][6] - (iconWidth << 1);
        bounds = getFrameBounds(sprites[12], 36);
        int tileWidth = bounds[2] - bounds[0];
        int x = menuCells[i][7] >> 14;
        sprites[12].drawFrame(graphics, 35, x, menuCells[i][8], 0);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x + iconWidth, menuCells[i][8], barStart, iconHeight);
        // One tile beyond barStart/tileWidth covers the remainder; the clip trims the overflow.
        for (int j = 0; j < barStart / tileWidth + 1; ++j) sprites[12].drawFrame(graphics, 36, x + iconWidth + j * tileWidth, menuCells[i][8], 0);

        // Restore the caller's clip before drawing the right edge and text.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        sprites[12].drawFrame(graphics, 37, x + menuCells[i][6] - iconWidth, menuCells[i][8], 0);
        spriteSets[0].setFrame(1);
        if (menuCells[i][2] == 0) menuCells[i][1] = player.values[7];

        setCellPosition(0, menuCells[i][1]);
        setCellPosition(1, menuCells[i][3]);
        int centerX = x + (menuCells[i][6] >> 1);

        int centerY = menuCells[i][8] + (iconHeight >> 1);
        drawPage(graphics, spriteSets, null, menuCells[i][4], menuCells[i][5], 0, centerX, centerY, 3);
      }
    }

  }

  private static void resetBonus() {            // init bonus panel
    bonusSlot[0] = 0;
    bonusSlot[3] = -1;
  }

  private static void beginBonus() {
    bonusSlot[0] = 1;
    int edgeWidth = 0;
    int bounds[] = getFrameBounds(sprites[12], 38);
    edgeWidth = bounds[2] - bounds[0];
    bonusSlot[1] = edgeWidth << 1;
    setCellPosition(0, 99);
    setCellPosition(1, 99);
    bonusSlot[1] += measureText(spriteSets[0], 0, 26);
    // Subtraction binds before the shift: start at -width << 14, fully off the left edge.
    bonusSlot[2] = 0 - bonusSlot[1] << 14;
  }

  private static void updateBonus() {
    if (bonusSlot[0] != 0) {
      int delta = getFrameDelta();
      switch (bonusSlot[0]) {
        case 1:
          bonusSlot[2] += 600 * 4096 * delta / 1000;
          if (bonusSlot[2] >= 0) {
            bonusSlot[2] = 0;
            bonusSlot[0] = 2;
            // Free any earlier timer before allocating, so one shown banner holds one timer; -1
            // marks none.
            if (bonusSlot[3] >= 0) freeTimer(bonusSlot[3]);

            bonusSlot[3] = allocTimer();
          }
          break;
        case 2:
          // Stay fully shown for 1000 on the timer, then slide back out.
          if (checkTimerElapsed(bonusSlot[3], 1000)) {
            if (bonusSlot[3] >= 0) {
              freeTimer(bonusSlot[3]);
              bonusSlot[3] = -1;
            }

            bonusSlot[0] = 3;
          }
          break;
        case 3:
          bonusSlot[2] -= 600 * 4096 * delta / 1000;
          int hiddenX = 0 - bonusSlot[1] << 14;
          if (bonusSlot[2] <= hiddenX) {
            bonusSlot[2] = hiddenX;
            bonusSlot[0] = 0;
          }
      }

    }
  }

  private static void drawBonus(Graphics graphics) {
    if (bonusSlot[0] != 0) {
      int bounds[] = getFrameBounds(sprites[12], 38);
      int iconWidth1 = bounds[2] - bounds[0];
      int iconHeight1 = bounds[3] - bounds[1];
      int width = bonusSlot[1] - (iconWidth1 << 1);
      bounds = getFrameBounds(sprites[12], 39);
      int tileWidth = bounds[2] - bounds[0];
      int x = bonusSlot[2] >> 14;
      sprites[12].drawFrame(graphics, 38, x, 53, 0);
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.clipRect(x + iconWidth1, 53, width, iconHeight1);
      for (int j = 0; j < width / tileWidth + 1; ++j) sprites[12].drawFrame(graphics, 39, x + iconWidth1 + j * tileWidth, 53, 0);

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      sprites[12].drawFrame(graphics, 40, x + bonusSlot[1] - iconWidth1, 53, 0);
      spriteSets[0].setFrame(1);
      int centerX = x + (bonusSlot[1] >> 1);
      drawPage(graphics, spriteSets, null, 0, 26, 0, centerX, 53 + (iconHeight1 >> 1), 3);
    }
  }

  private static void resetSpin() {             // init spin panel
    menuSizes[0] = 0;
    menuSizes[1] = -1;
    menuSizes[3] = allocTimer();
    menuSizes[2] = 3932160;
  }

  private static void startSpin(int index) {
    menuSizes[1] = index;
    menuSizes[0] = 1;
    menuSizes[2] = 3932160;
    menuSizes[4] = 0;
    // The value text starts one character width after the label; [6] is the whole scrolled width.
    menuSizes[5] = measureText(spriteSets[0], 10, 0) + charWidth(spriteSets[0], 0);
    menuSizes[6] = menuSizes[5] + measureText(spriteSets[0], 10, index);
    resetTimer(menuSizes[3]);
  }

  private static void stopSpin() {              // stop spin
    menuSizes[0] = 0;
  }

  private static void endSpin() {
    if (menuSizes[0] != 0) {
      menuSizes[0] = 1;
      menuSizes[4] = 0;
      resetTimer(menuSizes[3]);
      menuSizes[2] = 3932160;
    }
  }

  private static void updateSpin() {
    if (menuSizes[0] != 0) {
      // State 1 waits 180000 on the timer before scrolling, except in game state 11 where it
      // scrolls at once.
      if (menuSizes[0] == 1 && gameState != 11) {
        if (checkTimerElapsed(menuSizes[3], 180000)) menuSizes[0] = 2;
        return;
      } else {
        int delta = getFrameDelta();
        // 200*4096 equals 50 << 14, a third of the panel slide speed.
        menuSizes[2] -= 200 * 4096 * delta / 1000;
        // Wrap to the right edge once label and value have fully left on the left. Outside state
        // 11, two passes send it back to waiting through endSpin.
        if (menuSizes[2] >> 14 < 0 - menuSizes[6]) {
          menuSizes[2] = 3932160;
          if (gameState != 11) {
            ++menuSizes[4];
            if (menuSizes[4] >= 2) endSpin();
          }
        }

      }
    }
  }

  private static void drawSpin(Graphics graphics) {
    // Drawn while scrolling, or in any active state during game state 11.
    if (menuSizes[0] == 2 || menuSizes[0] != 0 && gameState == 11) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int bounds[] = getFrameBounds(sprites[12], 41);
      int lineHeight = bounds[3] - bounds[1];
      int x = menuSizes[2] >> 14;
      int i;
      int barStart;
      int barLen;
      int h;
      int rowY;
      switch (gameState) {
        case 11:
          // In state 11 the clip comes from three layout bytes of sprites[7], offset from 120 and
          // 160; the width byte is read unsigned.
          byte layout[] = sprites[7].readBytes(3, 6);
          i = 120 + layout[0];
          barStart = 160 + layout[1];
          barLen = layout[2] & 255;
          h = bounds[3] - bounds[1];
          rowY = barStart;
          break;
        default:
          i = bounds[0];
          barStart = bounds[1];
          barLen = bounds[2] - bounds[0];
          h = bounds[3] - bounds[1];
          rowY = 0;
      }

      int j = rowY;
      graphics.clipRect(i, barStart, barLen, h);
      sprites[12].drawFrame(graphics, 41, 0, j, 0);
      spriteSets[0].setFrame(1);
      drawPage(graphics, spriteSets, null, 10, 0, 0, x, j + (lineHeight >> 1), 6);
      int valueX = x + menuSizes[5];
      drawPage(graphics, spriteSets, null, 10, menuSizes[1], 0, valueX, j + (lineHeight >> 1), 6);
      if (gameState == 11) drawPanel(graphics);

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  private static void showResults(int titleGroup, int titleIndex, int valueGroup, int valueIndex) {
    int base = 0;
    int gap = 0;
    base = baseHeight(spriteSets[1]);
    int textWidth = measureText(spriteSets[1], titleGroup, titleIndex);
    gap = spriteSets[1].spacing;
    int bounds[] = getFrameBounds(sprites[3], 24);
    int iconWidth = bounds[2] - bounds[0];
    int iconHeight = bounds[3] - bounds[1];
    reserveSlot(26);
    Actor actor;
    Actor.setupFrame(actor = getSlotActor(26), 0, 80 + gap + base, 3, 24);
    // The box is textWidth + 20 wide, centred on a 240-wide area.
    Actor.setupBox(actor, 2, 240 - textWidth - 20 >> 1, 80 + gap + base, textWidth + 20, iconHeight);
    Actor.moveTo(actor, 0, actor.values[19] - iconWidth, 0, 0, 100, 0, 0);
    reserveSlot(24);
    Actor actor2;
    Actor.setupMessage(actor2 = getSlotActor(24), 120, 80, 1, titleGroup, titleIndex, 1, 1);
    Actor.setupTween(actor2, 0, 80 + base + gap, 80, 80, -10, 0, 1, 0, 80, 240, base);
    int rowY = 80 + base + iconHeight + (gap << 2);
    base = baseHeight(spriteSets[1]);
    gap = spriteSets[1].spacing;
    reserveSlot(25);
    Actor actor4;
    Actor.setupMessage(actor4 = getSlotActor(25), 120, rowY, 1, valueGroup, valueIndex, 0, 1);
    Actor.setupTween(actor4, 0, rowY + base + gap, rowY, rowY, -10, 0, 1, 0, rowY, 240, base);
    // Allocated once and kept across calls.
    if (lastTrackId == -1) lastTrackId = allocTimer();

    menuFlags = 1;
  }
}
