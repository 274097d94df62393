import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static int stateArg;
    public static boolean needsRedraw;
    public static int frameCounter;
    public static Sprite[] sprites;
    public static Sprite[] spriteSets;
    public static Sprite2[] widgets;
    public static int frameCounter2;
    public static boolean running = true;
    public static int frameCounter3 = -1;
    public static int frameCounter4;
    public static boolean paused2 = false;
    public static int scrollX;
    public static int scrollY;
    public static int tickCount;
    public static boolean keyLocked = false;
    public static boolean running2 = true;
    public static boolean hasSound2 = false;
    public static boolean dirty = false;
    public static Graphics backBuffer;
    public static byte[] resourceData;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewMode;
    public static int cameraY3;
    /**
     * Each row holds [0] the menu font index into spriteSets, [1] its frame, [2] the letter font
     * index, [3] its frame, [4] the vertical centre of the panel, and [5] the row padding, also
     * used as font spacing. camZ picks the row.
     */
    public static int[][] defaultSlots = {{0, 1, 3, 0, 160, 8}, {0, 1, 3, 0, 160, 8}};
    public static int scrollX2;
    public static int alpha2;
    public static int camZ;
    public static int playerDir;
    public static int bonusCount;
    public static boolean selectionUsesMenuFont;
    public static boolean dirty2 = false;
    public static int viewTop;
    public static int cameraMode;
    public static int cameraX;
    public static boolean autoAdvance = true;
    public static boolean canMove = true;
    public static boolean[] unlocked;
    public static int[] channelSound;
    public static int[] channelLoops;
    public static byte[] itemTypes;
    public static int activeChannelCount;
    public static int drawFlags;
    public static int outlineWidth;
    public static int cameraY;
    public static int alpha;
    public static int adTimer;
    public static int altFlag;
    public static int scrollLimit;
    public static int scrollStep;
    public static int scrollTarget;
    public static int scrollSpeed;
    public static int pageCount;
    public static int pageIndex;
    public static int rowCount;
    public static int rowIndex = -1;
    public static int colCount;
    public static int colIndex;
    public static int[] indexTable;
    public static int frameIndex = 0;
    public static boolean replayFlag = false;
    public static int[][] dialogTable = new int[8][3];
    public static int menuLimit;
    public static int continueIndex;
    public static int difficulty;
    public static byte[] animFlags = new byte[4];
    public static int eventCount;
    public static byte[] saveData2;
    public static int saveVersion;
    public static boolean autoPlay;
    public static int cameraZoom;
    public static int animState;
    public static int limitValue;
    public static int timer;
    public static int timerPhase;
    public static int delayCounter;
    public static boolean bossFlag;
    public static int timerMax;
    public static int cellCount;
    public static boolean endingShown;
    public static boolean endingIsNew;

    public static int inputMask;

    // width left for menu text, minus the cursor icon when it is shown
    private static int menuTextWidth() {
        // Byte 2 of frame 0 is read unsigned, so widths above 127 stay positive.
        int width = sprites[8].getFrameData(0, 0)[2] & 0xff;
        if (dirty2) {
            int[] cursor = getFrameBounds(sprites[8], 4);
            // A 200-wide panel with a 16-wide cursor leaves 200 - (16 + 20) = 164.
            width -= cursor[2] - cursor[0] + 20;
        }
        return width;
    }

    private static void updateMenu() {
        int menuHeight = computeLayout();
        // Menus 3 and 4 call handleMenuMusic while channel 2 is playing.
        if ((scrollX2 == 3 || scrollX2 == 4) && isChannelPlaying(2)) {
            handleMenuMusic();
        }
        switch (playerDir) {
            case 0:
                // the panel opens until it reaches full height
                bonusCount += 20 * Sprite2.speed;
                if (bonusCount >= menuHeight) {
                    bonusCount = menuHeight;
                    playerDir = 1;
                    return;
                }
                break;
            case 1:
                handleMenuInput();
                return;
            // Playing state 2 is set by select on a non-toggle row; each update dispatches the
            // highlighted entry's code while playerDir stays 2.
            case 2:
                handleKey(moveTable[scrollX2][alpha2]);
                break;
            default:
                break;
        }
    }

    private static void handleMenuInput() {
        // Row layout of moveTable: [0] is handed to the text calls, [1] is the title or -1,
        // [2..length-3] are entries, [length-2] is the left soft key action, [length-1] the right
        // one.
        int[] menuItems = moveTable[scrollX2];
        if ((inputMask & 0x404) != 0) {
            // move up, wrapping around and skipping hidden entries
            do {
                if (--alpha2 < 2) {
                    alpha2 = menuItems.length - 3;
                }
            } while (menuItems[alpha2] <= -1);
            markRedraw();
        } else if ((inputMask & 0x900) != 0) {
            // move down, wrapping around and skipping hidden entries
            do {
                if (++alpha2 > menuItems.length - 3) {
                    alpha2 = 2;
                }
            } while (menuItems[alpha2] <= -1);
            markRedraw();
        } else if ((inputMask & 0x8000) != 0) {
            if (menuItems[menuItems.length - 2] > -1) {
                handleAction(menuItems[menuItems.length - 2]);
            }
        } else if ((inputMask & 0x10000) != 0) {
            if (menuItems[menuItems.length - 1] > -1) {
                handleAction(menuItems[menuItems.length - 1]);
            }
        } else if ((inputMask & 0x4020) != 0) {
            if (isFirstToggleCell()) {
                toggleSound();
            } else if (!isSecondToggleCell()) {
                playerDir = 2;
            } else {
                toggleVibrate();
            }
        } else if ((inputMask & 0x1010) != 0) {
            if (isFirstToggleCell()) {
                toggleSound();
            } else if (isSecondToggleCell()) {
                toggleVibrate();
            }
        } else if ((inputMask & 0x2040) != 0) {
            if (isFirstToggleCell()) {
                toggleSound();
            } else if (isSecondToggleCell()) {
                toggleVibrate();
            }
        }
        // Key tracking runs on the main menu only, and only when some key bit is set.
        if (scrollX2 == 0 && inputMask != 0) {
            trackMenuKeys(inputMask);
        }
    }

    private static void paintMenuScreen(Graphics g, boolean fullRedraw) {
        switch (playerDir) {
            case 0:
                {
                    if (needsRedraw && fullRedraw) {
                        paintBackground(g);
                    }
                    // Top is the centre minus half the height, so the panel grows about
                    // defaultSlots[camZ][4]; centre 160 with height 100 gives top 110.
                    int top = defaultSlots[camZ][4] - (bonusCount >> 1);
                    int panelW = sprites[8].getFrameData(0, 0)[2] & 0xff;
                    // "240 - panelW >> 1" parses as (240 - panelW) >> 1, since shift binds looser
                    // than minus, which centres the panel on the 240-pixel width; panelW 200 gives
                    // x 20.
                    drawPanel(g, sprites[8], 0, 1, 2, 3, 16777215, 240 - panelW >> 1, top, panelW, bonusCount);
                    return;
                }
            case 1:
            case 2:
                paintMenu(g, fullRedraw);
                switch (scrollX2) {
                    case 18:
                    case 22:
                        paintDetail(g);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static void paintSelectionBar(Graphics g, int y, int panelW, int rowH, boolean clip, boolean restoreClip) {
        int panelWidth = sprites[8].getFrameData(0, 0)[2] & 0xff;
        g.setColor(21344);
        int[] edge = getFrameBounds(sprites[8], 5);
        int edgeH = edge[3] - edge[1];
        // The bar is rowH plus 5, starting 2 above the row; rowH 12 gives 17.
        int barH = rowH + 4 + 1;
        int[] cursor = getFrameBoundsAt(sprites[8], 4, (240 - panelW >> 1) + 10, y, 0);
        int cursorW = cursor[2] - cursor[0];
        // The bar starts at the cursor's horizontal centre, so the cursor icon overlaps its left
        // end.
        g.fillRect(cursor[0] + (cursorW >> 1), y - 2, panelWidth - cursorW - 10, barH);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Clipping to the bar cuts the last end tile when barH is not a multiple of edgeH; with
        // clip false the caller's clip applies, as in the marker wipe.
        if (clip) {
            g.setClip(cursor[0] + (cursorW >> 1), y - 2, panelWidth - cursorW - 10, barH);
        }
        // both bar ends are tiled down the whole bar height
        for (int offset = 0; offset < barH; offset += edgeH) {
            sprites[8].paintFrame(g, 5, cursor[0] + (cursorW >> 1) + (panelWidth - cursorW - 10), y - 2 + offset, 0);
            sprites[8].paintFrame(g, 5, cursor[0] + (cursorW >> 1), y - 2 + offset, 1);
        }
        if (restoreClip) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private static void paintMenu(Graphics g, boolean fullRedraw) {
        Sprite menuSprite = spriteSets[defaultSlots[camZ][0]];
        Sprite letterSprite = spriteSets[defaultSlots[camZ][2]];
        int[] menuItems = moveTable[scrollX2];
        int menuH = baseHeight(menuSprite);
        int letterH = baseHeight(letterSprite);
        int menuW = charWidth(menuSprite, 0);
        int letterW = charWidth(letterSprite, 0);
        // Rows are measured with the wider of the two fonts (by the width of char 0), and maxCharH
        // takes the taller height so either font fits a row.
        int charset = (menuW >= letterW) ? defaultSlots[camZ][0]
                                         : defaultSlots[camZ][2];
        int maxCharH = (menuH >= letterH) ? menuH : letterH;
        int menuPadding = defaultSlots[camZ][5];
        int menuSpriteSpacing = menuSprite.spacing;
        int letterSpriteSpacing = letterSprite.spacing;
        // Both fonts use the menu padding as spacing during this paint; the values saved above are
        // put back at the end of the method.
        menuSprite.spacing = menuPadding;
        letterSprite.spacing = menuPadding;
        int menuTotalH = computeLayout();
        int title = menuItems[1];
        int textW = menuTextWidth();
        int titleH = 0;
        int panelW = sprites[8].getFrameData(0, 0)[2] & 0xff;
        if (title > -1) {
            int savedSpacing = spriteSets[defaultSlots[camZ][2]].spacing;
            spriteSets[defaultSlots[camZ][2]].spacing = menuPadding;
            titleH = getSetWidthAt(spriteSets, null, menuItems[0], title, defaultSlots[camZ][2], panelW - 20, 320, 0);
            spriteSets[defaultSlots[camZ][2]].spacing = savedSpacing;
        }
        int menuY;
        int firstRowY = menuY = defaultSlots[camZ][4] - (menuTotalH >> 1);
        // Static parts are drawn only when needsRedraw is set or a selection is being dispatched;
        // needsRedraw is cleared after the pass, so other frames repaint only the blinking marker.
        if (needsRedraw || playerDir == 2) {
            if (fullRedraw) {
                paintBackground(g);
            }
            drawPanel(g, sprites[8], 0, 1, 2, 3, 16777215, 240 - panelW >> 1, menuY, panelW, menuTotalH);
            setTextEffect(6);
            if (title > -1) {
                letterSprite.setFrame(defaultSlots[camZ][3]);
                drawSprite(g, spriteSets, null, menuItems[0], title, defaultSlots[camZ][2], (240 - panelW >> 1) + 10, menuY, panelW - 20, menuTotalH, 0, 17);
                menuY += titleH + menuPadding;
            }
            firstRowY = menuY;
            for (int item = 2; item < menuItems.length - 2; item++) {
                // Bit 8 is cleared for every row and set only for a selected row drawn with the
                // letter font.
                drawFlags &= ~8;
                int rowH = maxCharH;
                int rowW = textW;
                if (menuItems[item] > -1) {
                    if (dirty2) {
                        int[] cursor = getFrameBounds(sprites[8], 4);
                        outlineWidth = cursor[2] - cursor[0];
                    } else {
                        outlineWidth = 0;
                    }
                    // Rows are measured only when the fonts differ in width; otherwise every row
                    // uses textW and maxCharH.
                    if (menuW != letterW) {
                        rowW = getSetHeightAt(spriteSets, null, menuItems[0], menuItems[item], charset, textW - 20, menuTotalH, 0);
                        // Centres the measured row: textW 164 and rowW 100 add (164 - 100 - 20) >>
                        // 1 = 22.
                        outlineWidth += textW - rowW - 20 >> 1;
                        rowH = getSetWidthAt(spriteSets, null, menuItems[0], menuItems[item], charset, textW - 20, menuTotalH, 0);
                    }
                }
                int font;
                if (item == alpha2) {
                    if (selectionUsesMenuFont) {
                        font = defaultSlots[camZ][0];
                        menuSprite.setFrame(defaultSlots[camZ][1]);
                    } else {
                        drawFlags |= 8;
                        font = defaultSlots[camZ][2];
                        letterSprite.setFrame(defaultSlots[camZ][3]);
                    }
                    paintSelectionBar(g, menuY, panelW, rowH, true, true);
                    sprites[8].paintFrame(g, 4, (240 - panelW >> 1) + 10, menuY, 0);
                } else if (menuItems[item] == 41) {
                    font = 3;
                    spriteSets[3].setFrame(1);
                } else {
                    font = defaultSlots[camZ][2];
                    letterSprite.setFrame(defaultSlots[camZ][3]);
                }
                if (menuItems[item] == 13) {
                    // Text argument 0 shows continueIndex one-based, so index 0 reads as 1.
                    setTextArgument(0, continueIndex + 1);
                }
                if (menuItems[item] > -1) {
                    prepareTextLine();
                    drawSprite(g, spriteSets, null, menuItems[0], menuItems[item], font, 240 - rowW >> 1, menuY, rowW, menuTotalH, 0, 17);
                }
                // entries of -2 take no row; -1 leaves an empty row
                if (menuItems[item] > -2) {
                    menuY += rowH + menuPadding;
                }
            }
            // Leaves the letter font on its default frame for text drawn later.
            letterSprite.setFrame(defaultSlots[camZ][3]);
            // The right icon (mask 8) shows the last slot and the left icon (mask 4) the one
            // before it, the same slots handleMenuInput fires on 0x10000 and 0x8000.
            if (menuItems[menuItems.length - 1] > -1) {
                paintIcon(g, menuItems[menuItems.length - 1], 8);
            }
            if (menuItems[menuItems.length - 2] > -1) {
                paintIcon(g, menuItems[menuItems.length - 2], 4);
            }
            setTextEffect(0);
            outlineWidth = 0;
            needsRedraw = false;
        }
        // blinking marker beside the ending entry of the main menu
        if (endingIsNew && endingShown && scrollX2 == 0) {
            int rowH = maxCharH;
            // 120 is the screen centre, so this x is the right end of entry 7's centred text.
            int markerX = 120 + (measureString(spriteSets[defaultSlots[camZ][2]], menuItems[0], menuItems[7]) >> 1);
            int markerY = firstRowY;
            if (scrollX2 == 0) {
                // Sums the heights of rows 2 to 6, skipping only -2 as the draw loop does, so
                // markerY lands on row 7.
                for (int item = 2; item < 7; item++) {
                    if (menuItems[item] != -2) {
                        rowH = maxCharH;
                        if (menuW != letterW) {
                            rowH = getSetWidthAt(spriteSets, null, menuItems[0], menuItems[item], charset, textW - 20, menuTotalH, 0);
                        }
                        markerY += rowH + menuPadding;
                    }
                }
            }
            // The marker shows for two frames out of every four and is wiped on the other two.
            if (frameCounter % 4 < 2) {
                sprites[1].paintFrame(g, 1, markerX, markerY, 0);
            } else {
                int[] markerRect = getFrameBounds(sprites[1], 1);
                int markerH = markerRect[3] - markerRect[1];
                int markerW = markerRect[2] - markerRect[0];
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // The wipe redraws the panel, and the selection bar when row 7 is selected, only
                // inside the marker's rectangle; the caller's clip is restored afterwards.
                g.setClip(markerX, markerY, markerW, markerH);
                drawPanel(g, sprites[8], 0, 1, 2, 3, 16777215, 240 - panelW >> 1, firstRowY, panelW, menuTotalH);
                if (alpha2 == 7) {
                    paintSelectionBar(g, markerY, panelW, rowH, false, true);
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        menuSprite.spacing = menuSpriteSpacing;
        letterSprite.spacing = letterSpriteSpacing;
    }

    private static void paintIcon(Graphics g, int index, int onY) {
        // Bit 4 puts the icon in the bottom-left corner at (0, 320); otherwise it goes to (240,
        // 320) with transform 1.
        if ((onY & 4) != 0) {
            sprites[4].paintFrame(g, index, 0, 320, 0);
        } else {
            sprites[4].paintFrame(g, index, 240, 320, 1);
        }
    }

    private static void handleKey(int c) {
        // The outer switch picks the current menu, the inner one the entry code c; in the dialog
        // menus 21 carries out the action and 22 goes back.
        switch (scrollX2) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 14:
                switch (c) {
                    case 0:
                        // Re-dispatches with the code of the highlighted entry.
                        handleKey(moveTable[scrollX2][alpha2]);
                        return;
                    case 1:
                        markRedraw();
                        return;
                    case 3:
                        setScene(18, 0, true);
                        return;
                    case 4:
                        setScene(14, 0, true);
                        return;
                    case 5:
                        startScreen(0);
                        return;
                    case 6:
                        startScreen(1);
                        return;
                    case 7:
                        switch (scrollX2) {
                            case 0:
                                setScene(5, 0, true);
                                break;
                            case 3:
                                setScene(6, 1, true);
                                break;
                            case 4:
                                setScene(7, 1, true);
                                break;
                            default:
                                break;
                        }
                        markRedraw();
                        return;
                    case 8:
                        setScene(1, 0, true);
                        goToState(10);
                        autoPlay = false;
                        return;
                    case 11:
                        resumeChannels();
                        if (scrollX2 == 3) {
                            renderHud();
                        } else {
                            cleanupLevel();
                        }
                        suspendInput(1);
                        popState();
                        return;
                    case 12:
                        // Menu 3 opens scene 9, menu 4 scene 10.
                        setScene(scrollX2 == 3 ? 9 : 10, 1, true);
                        markRedraw();
                        return;
                    case 13:
                        enterLevel(1);
                        return;
                    case 25:
                        setScene(12, 1, true);
                        markRedraw();
                        return;
                    case 28:
                        setScene(13, 0, true);
                        return;
                    case 32:
                        setScene(16, 1, true);
                        markRedraw();
                        return;
                    case 36:
                        setScene(2, 0, true);
                        resetLimits();
                        goToState(10);
                        return;
                    case 41:
                        if (endingShown) {
                            showNoSave();
                        }
                        break;
                    case 42:
                        setScene(22, 0, true);
                        return;
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
            case 7:
                switch (c) {
                    case 21:
                        if (scrollX2 != 5) {
                            flushPendingInput();
                        }
                        goToState(99);
                        return;
                    case 22:
                        if (scrollX2 == 6) {
                            setScene(3, 1, false);
                            popState();
                            markRedraw();
                            return;
                        }
                        if (scrollX2 == 7) {
                            setScene(4, 1, false);
                            popState();
                            markRedraw();
                            return;
                        }
                        returnToMenu();
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (c) {
                    case 21:
                        saveVersion = 0;
                        saveData2 = null;
                        writeSaveData();
                        goToState(15);
                        return;
                    case 22:
                        returnToMenu();
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                switch (c) {
                    case 21:
                        resetProgress(0);
                        changeState(5, true);
                        return;
                    case 22:
                        setScene(3, 1, false);
                        popState();
                        markRedraw();
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                switch (c) {
                    case 21:
                        resetScore();
                        resetProgress(0);
                        changeState(5, true);
                        return;
                    case 22:
                        setScene(4, 1, false);
                        popState();
                        markRedraw();
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                switch (c) {
                    case 21:
                        autoAdvance = true;
                        break;
                    case 22:
                        autoAdvance = false;
                        break;
                    default:
                        break;
                }
                // Runs for every code, including ones other than 21 and 22.
                saveOptions();
                setState(3, 1);
                return;
            case 12:
                switch (c) {
                    case 21:
                        bossFlag = true;
                        timerPhase = 0;
                        cleanupLevel();
                        timer = 200;
                        playSound(34);
                        showDialog(50, 1, 1);
                        popState();
                        return;
                    case 22:
                        setScene(4, 1, false);
                        popState();
                        markRedraw();
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                switch (c) {
                    case 21:
                        saveVersion = 0;
                        saveData2 = null;
                        clearSwitches();
                        paused2 = false;
                        writeSaveData();
                        break;
                    default:
                        break;
                }
                // Every code ends here; only 21 clears the save first.
                handleAction(0);
                return;
            case 15:
                playerDir = 0;
                menuLimit = 2;
                return;
            case 16:
                switch (c) {
                    case 21:
                        prepareReset(false);
                        setState(9, 2);
                        return;
                    case 22:
                        if (isCameraStopped()) {
                            setScene(17, 1, true);
                        } else {
                            handleAction(0);
                        }
                        markRedraw();
                        break;
                    default:
                        break;
                }
                return;
            case 17:
                switch (c) {
                    case 35:
                        popState();
                        handleAction(0);
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                {
                    int off = 0;
                    switch (c) {
                        case 44:
                            break;
                        case 45:
                            off++;
                            break;
                        case 46:
                            if (animFlags[0] != 0) {
                                off++;
                                off++;
                                break;
                            }
                            setScene(19, 0, true);
                            return;
                        default:
                            return;
                    }
                    // 44, 45 and 46 give difficulty 0, 1 and 2; 46 needs animFlags[0] nonzero,
                    // otherwise scene 19 is shown instead.
                    difficulty = off;
                    // With a save present, scene 8 comes first; its code 21 clears the save and
                    // reaches the same state 15.
                    if (hasSaveData()) {
                        setScene(8, 0, true);
                        markRedraw();
                        return;
                    }
                    goToState(15);
                    return;
                }
            case 19:
                switch (c) {
                    case 35:
                        handleAction(0);
                        playerDir = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 20:
                switch (c) {
                    case 35:
                        popState();
                        if (gameState == 7) {
                            renderHud();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 21:
                switch (c) {
                    // 52 runs startUp before startGame; 53 runs startGame alone.
                    case 52:
                        startUp();
                        // falls through
                    case 53:
                        startGame();
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                {
                    int off = 0;
                    // Counts down through the fall-through: 46 gives 2, 45 gives 1, 44 gives 0.
                    // This path skips the save check of menu 18 and resets timerMax.
                    switch (c) {
                        case 46:
                            off++;
                            // falls through
                        case 45:
                            off++;
                            // falls through
                        case 44:
                            difficulty = off;
                            timerMax = 0;
                            startNewGame(1);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            default:
                break;
        }
    }

    private static void showNoSave() {
        prepareScreen(6);
        if (endingIsNew) {
            endingIsNew = false;
            writeSaveData();
        }
        setState(18, 0);
        setMessage("", 0);
    }

    private static void handleAction(int c) {
        switch (c) {
            case 0:
                // Pops first, so the switch acts on the state that comes back into view.
                popState();
                switch (gameState) {
                    case 4:
                        // stateArg 0 means the main menu; any other value is reopened as a scene
                        // with the current camZ.
                        if (stateArg == 0) {
                            returnToMenu();
                        } else {
                            setScene(stateArg, camZ, false);
                        }
                        markRedraw();
                        return;
                    case 7:
                        resumeChannels();
                        renderHud();
                        return;
                    case 9:
                        cleanupLevel();
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // Code 1 does what select does in handleMenuInput.
                if (isFirstToggleCell()) {
                    toggleSound();
                    return;
                }
                if (isSecondToggleCell()) {
                    toggleVibrate();
                    return;
                }
                playerDir = 2;
                break;
            default:
                break;
        }
    }

    private static void initDifficultyMenu() {
        pauseAllChannels();
        setPhase(0);
        moveTable[3][3] = 26 + (autoAdvance ? 0 : 1);
        moveTable[3][4] = 30 + (canMove     ? 0 : 1);
    }

    private static void initOptionsMenu() {
        // Row 5 of menu 4 is hidden while delayCounter is 1; 32 opens scene 16 through handleKey.
        moveTable[4][5] = (delayCounter == 1) ? -2 : 32;
        pauseAllChannels();
        setPhase(0);
        moveTable[4][3] = 26 + (autoAdvance ? 0 : 1);
        moveTable[4][4] = 30 + (canMove     ? 0 : 1);
    }

    /**
     * These positions must stay in step with initDifficultyMenu, initOptionsMenu and
     * initSoundMenu, which write the 26/27 and 30/31 codes into exactly these cells.
     */
    private static boolean isFirstToggleCell() {
        if ((scrollX2 == 14 && alpha2 == 2) ||
            (scrollX2 ==  3 && alpha2 == 3) ||
            (scrollX2 ==  4 && alpha2 == 3)) return true;
        return false;
    }

    private static void initSoundMenu() {
        setPhase(0);
        moveTable[14][2] = 26 + (autoAdvance ? 0 : 1);
        moveTable[14][3] = 30 + (canMove     ? 0 : 1);
    }

    private static void toggleSound() {
        autoAdvance = !autoAdvance;
        // Rewrites the cell's entry so the row redraws with the other label: 26 while on, 27 while
        // off.
        moveTable[scrollX2][alpha2] = 26 + (autoAdvance ? 0 : 1);
        if (autoAdvance) {
            playSound(21);
        } else {
            for (int i = 0; i < channelSound.length; i++) {
                int channel = channelSound[i];

                // -1 marks an empty slot, the same value written below when a slot is freed.
                if (channel < 0) continue;

                // itemTypes maps the sound held in a slot to the channel that isChannelPlaying
                // checks.
                int chID = itemTypes[channel];

                if (!isChannelPlaying(chID)) continue;
                // A slot holding sound 21, the one played when sound is switched on, is left
                // running.
                if (channel == 21) continue;

                stopChannel(i);

                unlocked[i] = false;
                channelSound[i] = -1;
                channelLoops[i] = 0;

            }
        }
        markRedraw();
    }

    private static boolean isSecondToggleCell() {
        if ((scrollX2 == 14 && alpha2 == 3) ||
            (scrollX2 ==  3 && alpha2 == 4) ||
            (scrollX2 ==  4 && alpha2 == 4)) return true;
        return false;
    }

    private static void toggleVibrate() {
        canMove = !canMove;
        moveTable[scrollX2][alpha2] = 30 + (canMove ? 0 : 1);
        if (canMove) {
            vibrateBriefly();
        } else {
            stopVibration();
        }
        markRedraw();
    }

    private static void paintDetail(Graphics g) {
        bonusCount = 64;
        // Row 2 maps to text 48, so alpha2 4 shows text 50.
        int i    = alpha2 - 2;
        int cH   = computeLayout();
        int topP = defaultSlots[camZ][4] - (cH >> 1);
        int w;

        getSetHeightAt(spriteSets, null, 1, 48 + i, 0, 220, 320 - cH, 0);
        w = getSetWidthAt(spriteSets, null, 1, 48 + i, 0, 220, 320 - cH, 0);

        g.setColor(0);
        // A black box reaching 10 px above and below the text, placed at topP plus half the space
        // that remains below the menu.
        g.fillRect(0, (320 - cH - w >> 1) + topP - 10, 240, w + 20);
        drawSprite(g, spriteSets, null, 1, 48 + i, 0, 10, topP, 220, 320 - cH, 0, 3);
    }

    private static void initLayout() {
        // Row 7 is only ever hidden here; while endingShown it keeps whatever value it already
        // had.
        if (!endingShown) {
            moveTable[0][7] = -2;
        }
        moveTable[0][4] = animFlags[1] != 0 ? 42 : -2;
        // 13 is the continue entry, whose label carries continueIndex + 1.
        moveTable[0][3] = hasSaveData() ? 13 : -2;
        moveTable[0][5] = animFlags[3] == 2 ? 8 : -2;
        // Row 6 is always hidden.
        moveTable[0][6] = -2;
        setPhase(0);
        scrollX = 0;
    }
}
