import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static int gameState;
    public static int stateArg;
    public static boolean needsRedraw;
    public static int frameCounter;
    public static boolean suspended = false;
    public static Sprite[] sprites;
    public static Sprite[] fontSprites;
    public static Sprite2[] animations;
    public static short[] stateStack = new short[10];
    public static int stateStackTop;
    public static boolean startingUp = true;
    public static boolean modeFlag = false;
    public static int requestTimer = -1;
    public static int checkIndex;
    public static boolean restartRequested = false;
    public static String messageText = null;
    public static boolean optionFlag = false;
    public static int counter;
    public static boolean requestShown = false;
    public static boolean inGame = false;
    public static int startCountdown = 200;
    public static int[][] memoryReserve = new int[20][];
    public static int reserveCount = 20;
    public static boolean reserveEnabled = true;
    public static int gcCountdown = 50;
    public static boolean loading = false;
    public static boolean musicStarted = false;
    public static boolean loadDone = false;
    public static Graphics backBuffer;
    public static Graphics snapshotGraphics;
    public static byte[] resourceData;
    public static int offsetX;
    public static int offsetY;
    public static int[] primaryBuffer;
    public static int[] secondaryBuffer;
    public static int score;
    public static int highScore;
    public static int bonusScore;
    public static int lives;
    public static int difficulty;
    public static boolean hudVisible = true;
    public static int stageIndex;
    public static int returnState;
    public static int menuCursor;
    public static int returnSubState;
    public static int cursorX;
    public static int cursorY;
    public static boolean vibrationOn;
    public static int timeLeft;
    public static int timeLimit;
    public static int elapsedTime;
    public static boolean soundOn = true;
    public static Player[] soundPlayers;
    public static short[][] shortTables = new short[20][];
    public static int comboCount;
    public static int comboTimer;
    public static int multiplier;
    public static int[] intSlots = new int[10];
    public static int targetX;
    public static int targetY;
    public static int targetIndex;
    public static int rowCount;
    public static int randomSeed = (int) System.currentTimeMillis();
    public static int columnCount;
    public static int spawnTimer;
    public static int spawnIndex;
    public static int spawnCount;
    public static int cameraX;
    public static int cameraY;
    public static int scrollX;
    public static int scrollY;
    public static int shakeTimer;
    public static int shakeAmount;
    public static int fadeLevel;
    public static int fadeStep;
    public static int[] eventQueue;
    public static int eventCount;
    public static int messageTimer;
    public static int messageIndex;
    public static int messageLength;
    public static int animationTick;
    public static int animationFrame;
    public static int scrollCommand;
    public static int displayMode = 2;
    public static boolean textAtEnd = false;
    public static int hudState;
    public static int panelY;
    public static int panelHeight;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTimer;
    public static int viewTop;
    public static int tutorialStep = 0;
    public static int tutorialTarget = -1;
    public static boolean bonusRound = false;
    public static int bonusTimer;
    public static int bonusCount;
    public static int selectedSlot = -1;
    public static Actor player;
    public static Actor[][] actorGrid;
    public static short[][] tileMap;
    public static int[][] heightTable;
    public static int levelIndex;
    public static int levelPhase;
    public static int phaseTimer;
    public static int pendingPhase = -1;
    public static int phaseCount;
    public static byte[] slotFlags = new byte[4];
    public static byte[][] sectionData = null;
    public static short[] shortValues;
    public static byte[] scriptBytes;
    public static int scriptPos;
    public static int scriptTimer;
    public static int scriptTarget = -1;
    public static int scriptValue;
    public static int scriptCounter;
    public static int objectCount;
    public static int objectIndex;
    public static int objectState;
    public static int selectedObject = -1;
    public static int objectTimer;
    public static int highlightedObject = -1;
    public static boolean flickerOn;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;
    public static boolean autoPlay;
    public static Actor[] actors = new Actor[50];
    public static int itemCount;
    public static int itemIndex;
    public static int itemTimer;
    public static int sceneId;
    public static int sceneTimer;
    public static int sceneStep;
    public static int targetValue;
    public static int targetStart;
    public static int introDelay;
    public static int sectionHeader;
    public static int targetMode;
    public static int targetStep;
    public static int levelMode;
    public static int choiceIndex;
    public static int choiceCount;
    public static short[][] dialogTables;
    public static int entryIndex;
    public static byte[] headerData;
    public static int recordIndex;
    public static int recordCount;
    public static int recordValue;
    public static int pageIndex;
    public static int pageCount;
    public static int pageOffset;
    public static int statusValue;
    public static boolean saveFailed;
    public static int keyState;
    public static long suspendDuration;
    public static int savedState;
    public static int savedStateArg;
    public static boolean orientationChecked;

    private static void tick() {
        if (suspended) {
            // While suspended, the game resumes on its own only when it is not releasing the
            // memory reserve and startCountdown has already dropped below zero. Outside start-up,
            // a suspension longer than 2000 ms in state 2 or 109 goes the other way. So does
            // releasing the reserve in any state other than 2. In those cases the game pushes the
            // key-wait screen, state 109.
            if ((gameState != 2 && gameState != 109 || startingUp || suspendDuration <= 2000L) && (!loading || gameState == 2)) {
                if ((!loading || gameState == 2) && (!reserveEnabled || !loading || reserveCount <= 0 || gameState != 2) && startCountdown < 0) {
                    resumeGame();
                }
            } else if (gameState == 109) {
                // Any key pops back to the state pushed when 109 was entered. The key is cleared
                // first so the same press is not handled again by the restored state.
                if (keyState != 0) {
                    keyState = 0;
                    popState();
                    resumeGame();
                    clearScreen(screenGraphics);
                }
            } else {
                setState(109, 0);
            }
        }

        // Release the memory reserve and collect garbage over several frames
        if (loading && gameState != 2) {
            loadDone = true;
            if (gcCountdown != 0) {
                if (gcCountdown == 50) {
                    pauseAllTimers();
                    reserveCount = 0;

                    for (int i = 0; i < 20; i++) {
                        memoryReserve[i] = null;
                    }

                    try {
                        Thread.sleep(50L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                gcCountdown--;
                System.gc();

                try {
                    Thread.sleep(50L);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }

            // Reset to 50 so the next release repeats the full sequence. Timers stay paused if the
            // key-wait screen is up, because leaving 109 resumes them.
            gcCountdown = 50;
            loading = false;
            if (gameState != 109) {
                resumeAllTimers();
            }

            // Music 0 was stopped together with the other timers and channels, so it is restarted
            // only in states 3 and 4, and only if it had already been started once.
            if ((gameState == 4 || gameState == 3) && soundOn && musicStarted) {
                playSound(0);
                return;
            }
            return;
        }

        // Allocate the memory reserve one block per frame while free memory allows
        if (reserveEnabled && loading && reserveCount > 0 && gameState == 2) {
            reserveCount--;
            if (memoryReserve[reserveCount] == null) {
                // With 30720 bytes or less free, the decrement is undone and the same index is
                // retried next tick after a collection. The tick returns either way, so state 2
                // does not run until all 20 blocks exist.
                if (Runtime.getRuntime().freeMemory() <= 30720L) {
                    reserveCount++;
                    System.gc();

                    try {
                        Thread.sleep(50L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    memoryReserve[reserveCount] = new int[5120];
                }
            }

            try {
                // Sleeps only while filling the last four slots, when reserveCount is 3 down to 0.
                if (reserveCount / 4 == 0) {
                    Thread.sleep(50L);
                }
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        switch (gameState) {
            case 0:
                enterMenu();
                break;
            case 1:
                loadStep();
                break;
            case 2:
                loading = true;
                loadDone = false;
                runScriptStep();
                break;
            case 3:
                handleSelect();
                break;
            case 4:
                inGame = true;
                updateTitleMenu();
                break;
            case 5:
                stopAllChannels();
                resetLevel();
                break;
            case 6:
                rebuildLayout();
                break;
            case 7:
                // Gameplay runs for 201 frames (200 down to 0) with timers paused from the first
                // frame and resumed when the count reaches 0. The count ends at -1, which is the
                // value tick's resume test and drawFrame's case 7 rely on.
                if (startCountdown >= 0) {
                    updateGameplay();
                    if (startCountdown == 200) {
                        pauseAllTimers();
                    }

                    startCountdown--;
                    if (startCountdown == 0) {
                        resumeAllTimers();
                    }
                    break;
                }

                // While slot flag 2 is set and checkFeature(2, 1) holds, the frame writes save
                // data instead of running gameplay.
                if (slotFlags[2] == 1 && checkFeature(2, 1)) {
                    writeSaveData();
                    break;
                }

                updateGameplay();
                break;
            case 9:
                handleDialog();
                break;
            case 10:
                switch (returnState) {
                    case 1:
                        handleKeys();
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                updateMenuInput();
                break;
            case 12:
                updateActors();
                break;
            case 13:
                updateGame();
                break;
            case 14:
                updateExtrasScreen();
                break;
            case 15:
                requestShown = true;
                handleRequest();
                break;
            case 16:
                updateFrame();
                break;
            case 17:
                handleWait();
                break;
            case 18:
                handleInput();
                break;
            case 20:
                // Stays on this screen until a key in mask 16416 or 32768 is pressed.
                if ((keyState & 16416) == 0 && (keyState & 32768) == 0) {
                    break;
                }
                showNoSave();
                break;
            case 99:
                GloftGREY.instance.destroyApp(true);
                break;
            default:
                break;
        }

        // Sound channels advance only after a reserve release has finished. They do not advance
        // during the gameplay start countdown.
        if ((!loading || gameState == 2 || gameState != 7) && loadDone && (gameState != 7 || startCountdown < 0)) {
            updateSoundChannels();
        }

        frameCounter += Sprite2.frameStep;
    }

    private static void drawFrame() {
        // Matches tick: nothing is drawn while the memory reserve is being released.
        if (loading && gameState != 2) {
            return;
        }

        switch (gameState) {
            case 0:
                drawBlankScreen(screenGraphics);
                return;
            case 1:
                renderScene(screenGraphics);
                return;
            case 2:
                paintScene(screenGraphics);
                return;
            case 3:
                // The first draw of state 3 ends the start-up period. From then on, long
                // suspensions in states 2 and 109 go through the key-wait screen.
                startingUp = false;
                drawPanel(screenGraphics, 1);
                return;
            case 4:
                paintState(screenGraphics, true);
                return;
            case 5:
            case 6:
                drawBuffer(screenGraphics);
                return;
            case 7:
                // During the start countdown the play field is rendered into snapshotGraphics on
                // every fifth frame only, and the screen shows paintScene. Once the count is 0 or
                // below, play renders directly.
                if (startCountdown > 0) {
                    if (startCountdown % 5 == 0) {
                        renderPlay(snapshotGraphics);
                    }

                    inGame = true;
                    paintScene(screenGraphics);
                    inGame = true;
                    return;
                }

                renderPlay(screenGraphics);
                return;
            case 9:
                renderMode(screenGraphics);
                return;
            case 10:
                switch (returnState) {
                    case 1:
                        paintMenu(screenGraphics);
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                drawRound(screenGraphics);
                return;
            case 12:
                paintActors(screenGraphics);
                return;
            case 13:
                paintScreen(screenGraphics);
                return;
            case 14:
                drawWorld(screenGraphics);
                return;
            case 15:
                renderRequest(screenGraphics);
                return;
            case 16:
                drawMenu(screenGraphics);
                return;
            case 17:
                renderOverlay(screenGraphics);
                return;
            case 18:
                paintInputScreen(screenGraphics);
                return;
            case 19:
                drawDebugBrowser(screenGraphics);
                return;
            case 20:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                drawPage(screenGraphics, fontSprites, null, 1, 57, 0, 5, 0, 230, 320, 0, 1);
                drawSprite(screenGraphics, 1, 4);
                return;
            case 109:
                drawIntro();
                return;
            case 195:
                // Landscape orientation warning
                screenGraphics.setClip(0, 0, 320, 240);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 320, 240);
                screenGraphics.setColor(16777215);
                drawPage(screenGraphics, fontSprites, null, 0, 30, 0, 120, 120, 120, 120, 0, 17);
                break;
            default:
                break;
        }
    }

    private static void drawIntro() {
        try {
            // Falls back to a system-font prompt when the font sprites are not loaded yet.
            if (fontSprites != null) {
                clearScreen(screenGraphics);
                setDrawFlags(4);
                fontSprites[0].setPalette(0);
                drawText(screenGraphics, fontSprites, null, 0, 8, 0, 120, 160, 1);
                return;
            }

            screenGraphics.drawString("PRESS ANY KEY TO CONTINUE", 120, 160, Graphics.HCENTER | Graphics.TOP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The stack is a 10-entry ring. The top index advances before the write, so
     * stateStack[stateStackTop] is always the most recent entry. The state goes in the low byte
     * and the argument in the high byte, for example state 7 with argument 1 is stored as 0x0107.
     * Both must fit in 0..255. An eleventh push silently overwrites the oldest entry.
     */
    private static void pushState() {
        stateStackTop = stateStackTop >= 9 ? 0 : stateStackTop + 1;
        stateStack[stateStackTop] = (short) (gameState | stateArg << 8);
    }

    /**
     * Reads the entry written by pushState and steps back one slot, wrapping from 0 to 9. The byte
     * cast followed by & 0xff keeps only bits 0-7 for the state and bits 8-15 for the argument, so
     * state 195 survives the round trip. Popping more entries than were pushed returns whatever
     * older entries are still in the ring.
     */
    private static void popState() {
        gameState = (byte) stateStack[stateStackTop] & 0xff;
        stateArg = (byte) (stateStack[stateStackTop] >>> 8) & 0xff;
        stateStackTop = stateStackTop > 0 ? stateStackTop - 1 : 9;
    }

    /**
     * Every state change, including an argument-only change through changeArg, pushes the previous
     * state. It also requests a full redraw and restarts frameCounter at 0, so blink phases and
     * per-state frame counts start fresh.
     */
    private static void setState(int state, int arg) {
        pushState();
        gameState = state;
        stateArg = arg;
        markRedraw();
        frameCounter = 0;
    }

    private static void goToState(int state) {
        setState(state, 0);
    }

    private static void changeArg(int arg) {
        setState(gameState, arg);
    }

    private static void markRedraw() {
        needsRedraw = true;
    }

    /**
     * Clears the full portrait screen of 240 × 320.
     */
    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    private static void suspendGame() {
        suspended = true;
        pauseAllTimers();
        stopVibration();
        pauseAllChannels();
    }

    /**
     * Timers are resumed only through the final statement. States 0, 1, 2, 4, 7, 11 and 16 return
     * before it. State 9 also returns before it when it switches to scene 4.
     */
    private static void resumeGame() {
        suspended = false;
        suspendInput(0);
        markRedraw();
        switch (gameState) {
            case 0:
            case 1:
            case 16:
                return;
            case 2:
                return;
            case 4:
                if (stateArg == 0) {
                    playLevelMusic();
                }

                setScene(returnState, returnSubState, false);
                return;
            case 7:
                renderWorld();
                setScene(3, 1, true);
                return;
            case 9:
                // In state 9, argument 3, or argument 2 outside scenes 201 and 203, goes to scene
                // 4. It also redraws the back buffer without restarting music.
                if (stateArg == 2 && sceneId != 203 && sceneId != 201 || stateArg == 3) {
                    setScene(4, 1, true);
                    drawScene(backBuffer);
                    return;
                }

                playLevelMusic();
                break;
            case 11:
                playLevelMusic();
                return;
            default:
                playLevelMusic();
                // gameState is never 11 in this branch, so timers are always resumed here.
                if (gameState != 11) {
                    break;
                }
                return;
        }

        resumeAllTimers();
    }

    private static void enterMenu() {
        initSoundMenu();
        setState(1, 1);
    }

    private static void drawBlankScreen(Graphics graphics) {
        clearScreen(graphics);
    }

    private static void initGame() {
        // The sprite, font and animation tables have fixed sizes. Indices used elsewhere, such as
        // sprites[9] and animations[0], must stay below 40, 4 and 54.
        sprites = new Sprite[40];
        fontSprites = new Sprite[4];
        animations = new Sprite2[54];
        setViewSize(240, 320);
        clearBuffer(0);
        initClipRects();
        loadSaveData();
        initFrameBuffer();
        initActorPool();
        resetMatrices();
        initSoundSlots(36);
        initSounds();
    }

    private static void loadStep() {
        switch (stateArg) {
            case 1:
                initGame();
                playScene(0, false);
                changeArg(2);
                return;
            case 2: {
                boolean done = false;

                // Script steps are run in a blocking loop until runScriptStep reports completion,
                // all within one tick.
                while (!done) {
                    done = runScriptStep();
                }

                animations[0].start(0, 0);
                return;
            }
            case 3:
                // The orientation check runs at most once. The interrupted state and argument are
                // saved before switching to the landscape warning in state 195.
                if (!orientationChecked) {
                    int width = Display.getDisplay(GloftGREY.instance).getCurrent().getWidth();
                    int height;
                    if ((height = Display.getDisplay(GloftGREY.instance).getCurrent().getHeight()) < width) {
                        savedState = gameState;
                        savedStateArg = stateArg;
                        setState(195, 0);
                        orientationChecked = true;
                        return;
                    }
                }

                if (animations[0].isFinished()) {
                    clearBuffer(0);
                    animations[0].paint(backBuffer);
                    changeArg(4);
                    return;
                }

                animations[0].update();
                return;
            case 4: {
                playScene(1, false);
                boolean done = false;

                while (!done) {
                    done = runScriptStep();
                }

                clearBuffer(0);
                drawPage(backBuffer, fontSprites, null, 18, 0, 0, 15, 0, 210, 320, 0, 3);
                changeArg(5);
                return;
            }
            case 5: {
                playScene(2, false);
                boolean done = false;

                while (!done) {
                    done = runScriptStep();
                }

                playScene(3, true);
                break;
            }
            default:
                break;
        }
    }

    private static void renderScene(Graphics graphics) {
        if (needsRedraw) {
            if (stateArg == 3) {
                drawBuffer(graphics);
                resetClipRects();
            } else if (stateArg == 5) {
                drawBuffer(graphics);
            } else {
                clearScreen(graphics);
            }

            needsRedraw = false;
        }

        if (stateArg == 3) {
            applyClipRects(graphics);
            animations[0].paint(graphics);
            drawAnimationOverlay(animations[0]);
        }
    }

    private static void drawSplash() {
        sprites[1].paintFrame(backBuffer, 0, 120, 160, 0);
        if (!musicStarted) {
            musicStarted = true;
            playSound(0);
        }
    }

    private static void handleSelect() {
        switch (stateArg) {
            case 0:
                clearBuffer(0);
                setScene(11, 0, true);
                return;
            case 1:
                if (keyState != 0) {
                    advanceLevel();
                }
                break;
            default:
                break;
        }
    }

    private static void drawPanel(Graphics graphics, int textIndex) {
        // Base text line at y 260. In state 9 it moves to 280 for argument 2 and to 300 for
        // argument 1.
        int textY = 260;
        if (gameState == 9) {
            if (stateArg == 2) {
                textY += 20;
            } else if (stateArg == 1) {
                textY += 40;
            }
        }

        if (gameState != 3 || stateArg == 1) {
            // Blinking text: the background is restored on the "off" half of the cycle
            if (needsRedraw || frameCounter % 4 >= 2) {
                drawBuffer(graphics);
                if (gameState == 9 && stateArg == 2) {
                    graphics.setColor(0);
                    // The black box spans one line height plus lineSpacing above and below the
                    // text.
                    int boxHeight = getLineHeight(fontSprites[textIndex]) + (fontSprites[textIndex].lineSpacing << 1);
                    graphics.fillRect(0, textY - fontSprites[textIndex].lineSpacing, 240, boxHeight);
                }

                needsRedraw = false;
            }

            if (frameCounter % 4 < 2) {
                fontSprites[0].setPalette(0);
                drawText(graphics, fontSprites, null, 0, 8, textIndex, 120, textY, 1);
            }
        }
    }

    private static void advanceLevel() {
        if (hasSaveData()) {
            loadSaveData();
        }

        setScene(0, 0, true);
    }

    private static void enterLevel(int phase) {
        stopAllChannels();
        goToState(5);
        levelPhase = phase;
        // Any phase other than 2 turns on autoPlay.
        if (phase != 2) {
            autoPlay = true;
        }
    }

    private static void resetLevel() {
        loadSections(levelIndex);
        updateCamera();
        setStatusBar();
    }

    private static void renderHud() {
        refreshView();
        resumeChannels();
        // Camera coordinates carry 14 fractional bits, so cameraX 16384 is tile coordinate 1.
        updateTileCache(tileMap, sprites[5], cameraX >> 14, cameraY >> 14);
        resumeAllTimers();
    }

    private static void handleInput() {
        int keyCode = 0;
        // The masks are tested in order, so when several keys are held, the first match decides
        // the code. Masks 16416 and 32768 both map to 25.
        if ((keyState & 1028) != 0) {
            keyCode = 21;
        } else if ((keyState & 2304) != 0) {
            keyCode = 32;
        } else if ((keyState & 4112) != 0) {
            keyCode = 23;
        } else if ((keyState & 8256) != 0) {
            keyCode = 24;
        } else if ((keyState & 65536) != 0) {
            keyCode = 26;
        } else if ((keyState & 16416) != 0) {
            keyCode = 25;
        } else if ((keyState & 524288) != 0) {
            keyCode = 11;
        } else if ((keyState & 32768) != 0) {
            keyCode = 25;
        }

        boolean handled;
        if (handled = handleMenuKey(keyCode)) {
            playScene(4, true);
        }
    }

    private static void updateGameplay() {
        updateTimers();
        updateLevelUnits();
        switch (stateArg) {
            case 0:
                updateActorList(actors, 0);
                Actor.updateActor(player);
                updateActorList(actors, 1);
                break;
            case 1:
                if (isControlActive()) {
                    restoreSelectedDirection();
                    stopObjectUse();
                }
                break;
            case 2:
                updateTutorialMode();
                break;
            case 3:
                updateAction();
                break;
            default:
                break;
        }

        updatePlayer();
        updateCamera();
        collectVisible();
        if (stateArg == 0) {
            updateSelection();
        }

        updateMarkers();
        updateSelectionCursor();
        updateScreen();
        updateSlots();
        updateBonus();
        updateSpin();
        advanceSequence();
        updateDialog();
        // The state is re-checked after hints and triggers, so input is processed only if the game
        // is still in state 7.
        if (gameState == 7) {
            updateHints();
            updateTriggers();
            if (gameState == 7) {
                processInput(keyState);
                if ((keyState & 32768) != 0) {
                    renderWorld();
                    pauseAllTimers();
                    setScene(3, 1, true);
                } else if ((keyState & 65536) != 0 && (stateArg == 0 && isMenuActive() || stateArg == 1 && tutorialStep == 3)) {
                    switch (stateArg) {
                        case 0:
                            setState(11, 0);
                            flickerOn = false;
                            break;
                        case 1:
                            bonusRound = true;
                            stopAllChannels();
                            setState(11, 1);
                            flickerOn = true;
                            break;
                        default:
                            break;
                    }

                    enterMenuState(0);
                    updateMenuState();
                    pauseAllTimers();
                    initTimers();
                }
            }
        }

        // The tile cache is refreshed only if this frame did not leave state 7.
        if (gameState == 7) {
            updateTileCache(tileMap, sprites[5], cameraX >> 14, cameraY >> 14);
        }
    }

    private static void renderPlay(Graphics graphics) {
        int bottom = 0;
        int opcode;
        // While a script opcode of 151 or 160 is current in argument 1, the bottom of the view is
        // reserved for the panel. That height is panelY + 12 + 1 + the scaled frame height + 20.
        // The reserve is never smaller than viewTop.
        if (stateArg == 1 && ((opcode = scriptBytes[scriptPos + 0] & 0xff) == 151 || opcode == 160)) {
            bottom = panelY + 12 + (1 + scaleValue(getFrameHeight(sprites[4], 2, 0))) + 20;
        }

        if (viewTop > bottom) {
            bottom = viewTop;
        }

        // A negative viewTop is clamped so the clip starts at y = 0. For example, with viewTop -30
        // the clip covers y 0 to 320 - bottom.
        int topInset = 0;
        if (viewTop < 0) {
            topInset = 0 - viewTop;
        }

        graphics.setClip(0, viewTop + topInset, 240, 320 - viewTop - bottom - topInset);
        drawMap(graphics, cameraX >> 14, cameraY >> 14, 0, 0);
        paintAll(graphics);
        drawSprite(graphics, 2, 4);
        if (stateArg == 0 && isMenuActive() || stateArg == 1 && tutorialStep == 3) {
            drawSprite(graphics, 2, 8);
        }
    }

    private static void unloadGame() {
        clearHeader();
        targetStep = -1;
        unloadLevel(false);
        clearShortTables();
        releaseHeightTable();
        resetTimers(0);
        unloadSections();
        playScene(4, true);
    }

    private static void loadMission(int mode) {
        stopAllChannels();
        introDelay = 15;
        levelMode = mode;
        loadResource("/m9");
        // Each table is loaded only while its field is null, so later missions reuse what is
        // already in memory.
        sectionHeader = getSectionHeader(levelIndex);
        if (heightTable == null) {
            loadHeightTable();
        }

        if (sectionData == null) {
            loadSectionData();
        }

        if (levelMode == 1) {
            if (headerData == null) {
                loadHeader();
            }

            targetMode = getHeaderValue(entryIndex, 0);
            // Converted to the same 14-bit fixed point as the camera. A header value of 3 becomes
            // 49152.
            targetStart = getHeaderValue(entryIndex, 1) << 14;
            targetStep = 6;
            targetValue = targetStart;
        }

        if (dialogTables == null) {
            byte[] entry;
            // Entry 7 holds 10-byte records. Every record is flagged 1 so that all of them are
            // parsed.
            byte[] flags = new byte[(entry = readResourceEntry(7)).length / 10];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = 1;
            }

            parseShortTables(entry, flags);
        }

        playScene(11, true);
        clearBuffer(0);
        drawText(backBuffer, fontSprites, null, 0, 0, 1, 0, 320, 32);
        hudVisible = false;
    }

    private static void cleanupLevel() {
        if (sceneId != 200) {
            playSoundChannel(33, -1);
        }

        resetCursor();
        clearSlots();
        markRedraw();
    }

    private static void handleDialog() {
        switch (stateArg) {
            case 0:
                reloadLevel();
                return;
            case 1:
                if (keyState != 0) {
                    clearBuffer(0);
                    changeArg(2);
                    return;
                }
                break;
            case 2:
                // Sets modeFlag only for target mode 2.
                if (gameState == 9 && stateArg == 2 && targetMode == 2) {
                    modeFlag = true;
                }

                updateResults();
                return;
            case 3:
                updateSummary();
                break;
            default:
                break;
        }
    }

    private static void renderMode(Graphics graphics) {
        switch (stateArg) {
            case 0:
                return;
            case 1:
                drawPanel(graphics, 1);
                return;
            case 2:
                drawScene(graphics);
                return;
            case 3:
                drawClipped(graphics);
                break;
            default:
                break;
        }
    }

    private static void handleRequest() {
        Actor storyActor = getSlotActor(28);
        // The skip key is checked before the argument switch, so it applies in every argument,
        // including the first tick.
        if ((keyState & 16416) != 0) {
            storyActor.skip();
            changeArg(2);
            scrollCommand = 2;
        }

        switch (stateArg) {
            case 0: {
                stopAllChannels();
                clearBuffer(0);
                reserveSlot(28);
                Actor actor;
                Actor.setAnimation(actor = getSlotActor(28), 0, 0, 2, 0);
                Actor.setPosition(actor, 0, 100, 14);
                textAtEnd = false;
                requestTimer = allocTimer();
                scrollCommand = 0;
                changeArg(1);
                return;
            }
            case 1:
                storyActor.animate();
                // The story animation plays alone for 2500 ms of timer time before the text starts
                // scrolling.
                if (checkTimerElapsed(requestTimer, 2500)) {
                    scrollCommand = 1;
                    changeArg(2);
                    freeTimer(requestTimer);
                    requestTimer = -1;
                    return;
                }
                break;
            case 2:
                // The level starts only when the animation has finished and the scrolling text has
                // reached its end.
                if (storyActor.animate() && textAtEnd) {
                    renderRequest(backBuffer);
                    releaseSlot(28);
                    levelIndex = 0;
                    stageIndex = 0;
                    enterLevel(0);
                }
                break;
            default:
                break;
        }
    }

    private static void renderRequest(Graphics graphics) {
        if (needsRedraw) {
            drawBuffer(graphics);
        }

        Actor actor;
        if ((actor = getSlotActor(28)) != null) {
            actor.paint(graphics);
        }

        if (stateArg == 2) {
            int bottomHeight = 0;
            if (sprites[9] != null) {
                int[] bounds;
                // Frame bounds are used as [left, top, right, bottom], so index 3 minus index 1 is
                // the frame height.
                bottomHeight = (bounds = getFrameBounds(sprites[9], 0))[3] - bounds[1];
            }

            int[] bounds;
            int top = (bounds = getFrameBounds(sprites[2], 0))[3] - bounds[1] + 0;
            setDrawFlags(4);
            fontSprites[1].setPalette(0);
            int result = drawScrollingPage(graphics, fontSprites, null, 18, 1, 1, 15, top, 210, 320 - (top + bottomHeight), 0, 3, 2, scrollCommand);
            setDrawFlags(0);
            scrollCommand = 0;
            // Bit 2 of the scroll result means the last page is shown. scrollCommand is reset so
            // that each command is applied only once.
            textAtEnd = (result & 2) != 0;
        }
    }

    private static void resetToTitle() {
        setState(17, 0);
        initStatBar();
        clearBuffer(0);
    }

    private static void handleWait() {
        switch (stateArg) {
            case 0:
                if (checkSaveReady(false)) {
                    changeArg(1);
                    checkIndex = 0;
                    return;
                }
                break;
            case 1:
                // Skips slots for which checkSaveSlot returns false. The scan stops early if the
                // check changes gameState away from 17.
                while (checkIndex < slotFlags.length && gameState == 17 && !checkSaveSlot(checkIndex)) {
                    checkIndex++;
                }

                // After every slot has been scanned, a recorded save failure leads to state 20.
                // Otherwise scene 4 starts.
                if (checkIndex >= slotFlags.length) {
                    if (saveFailed) {
                        goToState(20);
                        return;
                    }

                    playScene(4, true);
                    markRedraw();
                }
                break;
            default:
                break;
        }
    }

    private static void renderOverlay(Graphics graphics) {
        if (needsRedraw) {
            drawBuffer(graphics);
            switch (stateArg) {
                case 0:
                    drawStatBar(graphics);
                    break;
                default:
                    break;
            }

            needsRedraw = false;
        }
    }

    private static void restartGame() {
        renderWorld();
        pauseAllChannels();
        pauseAllTimers();
        setScene(21, 1, true);
        // The request flag is cleared only after timers and channels are paused and scene 21 is
        // set.
        restartRequested = false;
    }
}
