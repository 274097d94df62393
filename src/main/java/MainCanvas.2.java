import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {
    public static int scriptMode;
    public static boolean isRunning;
    public static SpriteSheet[] sprites;
    public static SpriteSheet[] uiSprites;
    public static int frameCount;
    public static int selectedIndex = -1;
    public static int state;
    public static boolean altBranch = false;
    public static boolean eventSignaled = false;
    public static String message = null;
    public static int[] keyMasks = {524288, 2, 512, 128, 512};
    public static boolean repaintPending = false;
    public static int tick;
    public static boolean keyHeld = false;
    public static boolean menuOpen = false;
    public static int frameDelay = 20;
    public static boolean firstRun = true;
    public static boolean gameOver = false;
    public static boolean loading = false;
    public static int cameraX;
    public static int cameraY;
    public static int gameState;
    public static short[] mapTiles;
    public static byte[] mapFlags;
    public static int[] mapData;
    public static int score;
    public static int level;
    public static int lives;
    public static int mapWidth;
    public static int mapHeight;
    public static int viewWidth;
    public static byte[][] resourceData;
    public static boolean soundOn = false;
    public static int viewHeight;
    public static int[] counters;
    public static Player[] players;
    public static String[] audioTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr"};
    public static byte[][] soundData = new byte[20][];
    public static byte currentSound;
    public static byte[] saveData = new byte[100];
    public static int keyState;
    public static int[] itemIds = new int[10];
    public static int[] itemCounts = new int[10];
    public static byte[] itemFlags = new byte[10];
    public static byte itemCount;
    public static byte[] questFlags = new byte[10];
    public static int timer;
    public static int money;
    public static long[] timestamps = new long[20];
    public static short[] textOffsets = null;
    public static int textIndex;
    public static int textLength;
    public static int choiceResult;
    public static int menuIndex;
    public static Actor focusActor = null;
    public static int targetIndex = -1;
    public static int encounterId;
    public static Actor spawnedActor = null;
    public static boolean spawnFlag = false;
    public static boolean cutsceneActive = false;
    public static int activeMenu;
    public static int frameIndex;
    public static boolean dialogVisible = false;
    public static int pendingMoves = 0;
    public static int nextScriptId = -1;
    public static Actor[][] npcActors;
    public static Actor[][] objectActors;
    public static Actor[][] itemActors;
    public static Actor[][] triggerActors;
    public static Actor currentActor;
    public static int currentRoom;
    public static int scriptParam;
    public static byte[] options = new byte[4];
    public static byte[] triggerTable;
    public static int[] triggerOffsets;
    public static byte[] scriptData;
    public static int[] scriptOffsets;
    public static byte[] scriptLengths;
    public static int scriptStackTop;
    public static int scriptPos;
    public static int scriptId;
    public static int scriptRemaining;
    public static Actor scriptOwner;
    public static boolean scriptRunning;
    public static int stackBase;
    public static int stackLimit;
    public static boolean[] switches;
    public static short[] variables;
    public static int pendingReward;
    public static boolean rewardFlag;
    public static int choicePos;
    public static Image[] images;
    public static int fontHeight;
    public static MIDlet midlet;
    public static Image[][] imageSets;

    // Finds the first command of the given type among all trigger records of the actor.
    private static int findActorCommand(Actor actor, int commandType) {
        int count = triggerCount(actor);
        int offset = triggerOffsets[actor.attrs[6]];
        int start = readInt(triggerTable, offset + 2);
        int total = 0;
        // The counts of all the actor's records are summed and searched from the first record's
        // start, which takes their commands as one run. Records with 3 and 4 commands give a
        // search over 7 commands.
        for (int n = 0; n < count; n++) {
            total += triggerTable[offset + 6] & 0xff;
            offset += 7;
        }
        return findCommand(start, total, commandType);
    }

    /**
     * Each command is a type byte, an argument count byte and that many 2-byte arguments. A
     * command with 5 arguments spans 2 + 5 * 2 = 12 bytes. Returns -1 when none of the count
     * commands matches.
     */
    private static int findCommand(int start, int count, int commandType) {
        int pos = start;
        int found = -1;
        for (int n = 0; n < count; n++) {
            if ((scriptData[pos + 0] & 0xff) == commandType) {
                found = pos;
                break;
            }
            pos += 2 + (scriptData[pos + 1] << 1);
        }
        return found;
    }

    // Trigger records are 7 bytes long; the count is derived from the next actor's offset.
    private static int triggerCount(Actor actor) {
        int trigger = actor.attrs[6];
        int start;
        int end = (start = triggerOffsets[trigger]) + 7;
        // The last trigger has no following offset and is taken as one record. Offsets 14 and 35
        // give (35 - 14) / 7 = 3 records.
        if (trigger < triggerOffsets.length - 1) {
            end = triggerOffsets[trigger + 1];
        }
        return (end - start) / 7;
    }

    private static int triggerRecordOffset(int index) {
        int trigger = scriptOwner.attrs[6];
        int start = triggerOffsets[trigger];
        int count = triggerCount(scriptOwner);
        // An index past the end is clamped to the owner's last record.
        if (index >= count) {
            index = count - 1;
        }
        return start + 7 * index;
    }

    /**
     * Byte 1 of a record holds its type, bytes 2 to 5 the script start, and byte 6 the command
     * count, as read in startTrigger.
     */
    private static boolean triggerMatches(int index, int type) {
        int offset = triggerRecordOffset(index);
        if (type == (triggerTable[offset + 1] & 0xff)) {
            return true;
        }
        return false;
    }

    /**
     * Runs the owner's record at the given index as a script. The owner is prepared and marked
     * running before the first command executes.
     */
    private static boolean startTrigger(int index) {
        int offset = triggerRecordOffset(index);
        scriptPos = readInt(triggerTable, offset + 2);
        scriptRemaining = triggerTable[offset + 6] & 0xff;
        prepareActor(scriptOwner);
        scriptRunning = true;
        return executeScript();
    }

    /**
     * Starts the script from the offset and length tables. scriptOwner and the script stack are
     * left as they are.
     */
    public static boolean runScript(int id) {
        scriptId = id;
        scriptPos = scriptOffsets[id];
        scriptRemaining = scriptLengths[id];
        return executeScript();
    }

    // Runs immediate commands (below 150) until a waiting command is reached or the script ends.
    private static boolean executeScript() {
        int command = scriptData[scriptPos + 0] & 0xff;
        int args = scriptPos + 2;
        boolean finished = false;
        boolean holdCommand = false;
        boolean skipping = scriptMode == 2;
        // Commands from 150 upward wait on something. The loop stops there and leaves that command
        // current for updateScriptWait to poll. In mode 2 several commands run to completion at
        // once or are left out.
        while (scriptRemaining > 0 && command < 150) {
            switch (command) {
                case 110:
                    placeActor(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6), readShort(scriptData, args + 8));
                    break;
                case 111:
                    placeNextToOwner(readShort(scriptData, args + 0), readShort(scriptData, args + 2));
                    break;
                case 112:
                    setActorTrigger(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6));
                    break;
                case 113:
                    hideActor(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4));
                    break;
                case 114:
                    showActor(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4));
                    break;
                case 115:
                    setActorAttr(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6), readShort(scriptData, args + 8));
                    break;
                case 116:
                    addActorAttr(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6), readShort(scriptData, args + 8));
                    break;
                case 117:
                    {
                        startEffect(readShort(scriptData, args + 0));
                        // While skipping, frames are stepped here until the effect ends, so it
                        // still completes before the next command.
                        if (skipping) {
                            boolean done = false;
                            while (!done) {
                                updateFrame();
                                done = isEffectDone(readShort(scriptData, args + 0));
                            }
                        }
                        if (isReplayEnabled()) {
                            recordEffect(readShort(scriptData, args + 0));
                        }
                        break;
                    }
                case 118:
                    moveActor(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6), readShort(scriptData, args + 8), skipping);
                    break;
                case 119:
                    showChoice(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6));
                    break;
                case 120:
                    showText(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6), readShort(scriptData, args + 8),
                            readShort(scriptData, args + 10), readShort(scriptData, args + 12) == 1);
                    choicePos = -1;
                    break;
                case 121:
                    hideText();
                    refreshView();
                    break;
                case 122:
                    setActorDirection(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4));
                    break;
                case 124:
                    holdCommand = changeMap(2, readShort(scriptData, args + 12), readShort(scriptData, args + 14), readShort(scriptData, args + 0), readShort(scriptData, args + 2),
                            readShort(scriptData, args + 4), readShort(scriptData, args + 6), readShort(scriptData, args + 8));
                    break;
                case 125:
                    holdCommand = changeMap(1, 0, 0, readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6),
                            readShort(scriptData, args + 8));
                    break;
                case 126:
                    // Input is cleared and the boss status set only when not skipping.
                    if (!skipping) {
                        Actor.clearInput();
                    }
                    startBattle(readShort(scriptData, args + 0), readShort(scriptData, args + 4), readShort(scriptData, args + 6));
                    if (!skipping && isBossScript(scriptId)) {
                        setStatus(1, 1);
                    }
                    break;
                case 127:
                    removeActor(resolveActor(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4)));
                    break;
                case 128:
                    setVariable(readShort(scriptData, args + 0), readShort(scriptData, args + 2));
                    break;
                case 129:
                    setCameraTarget(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6));
                    break;
                case 130:
                    setActorValue(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6));
                    break;
                case 131:
                    scriptParam = readShort(scriptData, args + 0);
                    break;
                case 132:
                    if (scriptOwner != null) {
                        scriptOwner.attrs[8] = 0;
                    }
                    break;
                case 133:
                    playSound(readShort(scriptData, args + 0));
                    break;
                case 134:
                    setSwitch(readShort(scriptData, args + 0), readShort(scriptData, args + 2), skipping);
                    break;
                case 135:
                    playMusic(readShort(scriptData, args + 0), readShort(scriptData, args + 2));
                    break;
                case 136:
                    // choicePos points at the arguments after the six text parameters. Command 120
                    // sets it back to -1.
                    choicePos = args + 12;
                    showText(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6), readShort(scriptData, args + 8),
                            readShort(scriptData, args + 10), false);
                    break;
                case 137:
                    startMovement(0, readShort(scriptData, args + 0), currentActor.attrs[7], 0, readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6));
                    break;
                case 138:
                    if (!skipping) {
                        addMoney(readShort(scriptData, args + 0));
                    }
                    break;
                case 139:
                    nextScriptId = readShort(scriptData, args + 0);
                    break;
                default:
                    break;
            }
            // When changeMap returns true, the command is neither counted nor stepped past, so the
            // same command is read again and run on the next pass of the loop.
            if (!holdCommand) {
                scriptRemaining--;
                // Commands 123 and 140 jump to another script
                int isJump = command != 123 && (command != 140 || altBranch && options[2] == 0) ? 0 : 1;
                if (scriptRemaining <= 0 && isJump == 0) {
                    // At the end of a nested script, the finished one is marked done and the
                    // caller is popped, and the loop goes on with the caller's commands. With an
                    // empty stack the loop ends and the completion code below handles it.
                    if (scriptStackTop >= 0) {
                        if (!skipping) {
                            markScriptDone(scriptId);
                        }
                        popScript();
                    }
                } else {
                    // The position only moves on while commands remain, so a finished script
                    // leaves scriptPos on its last command. A jump pushes the already advanced
                    // position, so the caller resumes after the jump.
                    if (scriptRemaining > 0) {
                        scriptPos += 2 + (scriptData[scriptPos + 1] << 1);
                    }
                    if (isJump != 0) {
                        pushScript();
                        short target;
                        scriptId = target = readShort(scriptData, args + 0);
                        scriptPos = scriptOffsets[target];
                        scriptRemaining = scriptLengths[target];
                    }
                }
            }
            holdCommand = false;
            if (scriptRemaining > 0) {
                command = scriptData[scriptPos + 0] & 0xff;
                args = scriptPos + 2;
            }
        }
        // The waiting command is started and the script state becomes 1. False is returned because
        // the script has not ended.
        if (scriptRemaining > 0) {
            switch (command) {
                case 150:
                    {
                        // Argument 4 equal to 1 becomes facing 0; anything else becomes -1.
                        int facing = readShort(scriptData, args + 8) == 1 ? 0 : -1;
                        placeActor(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6), facing);
                        break;
                    }
                case 151:
                    {
                        short spawnType = readShort(scriptData, args + 0);
                        int row;
                        // A negative row or column falls back to the owner's attrs[3] or attrs[4].
                        if ((row = readShort(scriptData, args + 2)) < 0) {
                            row = scriptOwner.attrs[3];
                        }
                        int column = readShort(scriptData, args + 4);
                        loadActorSprite(column, readShort(scriptData, args + 12));
                        if (column < 0) {
                            column = scriptOwner.attrs[4];
                        }
                        short width = readShort(scriptData, args + 6);
                        short height = readShort(scriptData, args + 8);
                        spawnFlag = readShort(scriptData, args + 10) == 1;
                        spawnActor(uiSprites, 0, spawnType, row, null, sprites[6], column, width, height);
                        short switchId;
                        // Any switch id of 0 or more is set, and progress is saved straight away.
                        if ((switchId = readShort(scriptData, args + 16)) > -1) {
                            switches[switchId] = true;
                            saveProgress(1);
                        }
                        break;
                    }
                case 152:
                    {
                        int screenId = readShort(scriptData, args + 0);
                        // A nonzero Actor.scriptOverride replaces the screen id from the script.
                        // It is cleared when the script ends.
                        if (Actor.scriptOverride != 0) {
                            screenId = Actor.scriptOverride;
                        }
                        openScreen(screenId, readShort(scriptData, args + 2), readShort(scriptData, args + 4), args);
                        break;
                    }
                case 153:
                    if (!skipping) {
                        loadNameEntry(scriptData, args + 0);
                    }
                    break;
                case 154:
                    {
                        startEffect(readShort(scriptData, args + 0));
                        if (isReplayEnabled()) {
                            recordEffect(readShort(scriptData, args + 0));
                        }
                        break;
                    }
                case 155:
                    showChoice(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6));
                    break;
                case 156:
                    if (!skipping) {
                        startMinigame(readShort(scriptData, args + 0), readShort(scriptData, args + 2));
                    }
                    break;
                case 157:
                    {
                        int slot;
                        SpriteSheet[] sheets;
                        int sheetIndex;
                        // Argument 3 equal to 1 uses slot and sheet 0; any other value uses slot
                        // and sheet 3. The sheet's frame is reset before the selection is shown.
                        if (readShort(scriptData, args + 6) == 1) {
                            slot = 0;
                            sheets = uiSprites;
                            sheetIndex = 0;
                        } else {
                            slot = 3;
                            sheets = uiSprites;
                            sheetIndex = 3;
                        }
                        sheets[sheetIndex].setFrame(0);
                        showSelection(slot, readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4) == 1, readShort(scriptData, args + 6) == 1);
                        break;
                    }
                case 158:
                    startWait(readShort(scriptData, args + 0), readShort(scriptData, args + 2));
                    break;
                case 160:
                    if (!skipping) {
                        spawnActorAt(uiSprites, 0, readShort(scriptData, args + 2), readShort(scriptData, args + 4), null, sprites[6], readShort(scriptData, args + 0), readShort(scriptData, args + 18),
                                readShort(scriptData, args + 20), args);
                        spawnedActor = currentActor;
                    }
                    break;
                case 161:
                    if (!skipping) {
                        startQuestion(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 10), readShort(scriptData, args + 16));
                        if (rewardFlag) {
                            setStatus(1, 1);
                        }
                    }
                    break;
                case 162:
                    if (!skipping) {
                        short mode;
                        int showPopup;
                        // Mode 2 also sets status 2 and shows a popup. Mode 1 shows only the
                        // popup. Any other mode gives the item without one.
                        if ((mode = readShort(scriptData, args + 2)) == 2) {
                            setStatus(2, 1);
                            showPopup = 1;
                        } else {
                            showPopup = mode == 1 ? 1 : 0;
                        }
                        giveItem(readShort(scriptData, args + 0), showPopup);
                    }
                    break;
                case 163:
                    if (!skipping) {
                        // A positive pendingReward is handed out, and zero still sets status 0. A
                        // negative value does neither. It is reset to 0 in every case while not
                        // skipping.
                        if (pendingReward > 0) {
                            giveItem(pendingReward, 0);
                        }
                        if (pendingReward >= 0) {
                            setStatus(0, 1);
                        }
                        pendingReward = 0;
                    }
                    break;
                case 164:
                    if (!skipping) {
                        showItemPopup(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6), readShort(scriptData, args + 8));
                    }
                    break;
                case 165:
                    startInput(readShort(scriptData, args + 0));
                    break;
                case 166:
                    if (!skipping) {
                        showCaption(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6));
                    }
                    break;
                case 167:
                    animateActor(resolveActor(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4)), readShort(scriptData, args + 2), readShort(scriptData, args + 6),
                            skipping);
                    break;
                case 168:
                    if (!skipping) {
                        scrollCamera(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4), readShort(scriptData, args + 6));
                    }
                    break;
                case 169:
                    if (!skipping) {
                        resetDisplay(true, true, true);
                        setLayerVisible(14, true);
                        encounterId = readShort(scriptData, args + 0);
                        setBattleArea(readShort(scriptData, args + 2), readShort(scriptData, args + 4));
                        setStatus(3, readShort(scriptData, args + 6));
                        setStatus(5, readShort(scriptData, args + 8));
                    }
                    break;
                case 170:
                    if (!skipping) {
                        // Clears any earlier signal, so the wait for command 170 ends only on a
                        // signal raised after it started.
                        eventSignaled = false;
                    }
                    break;
                default:
                    break;
            }
            setScriptState(1);
        } else {
            if (!skipping) {
                markScriptDone(scriptId);
            }
            setScriptState(0);
            finished = true;
            scriptRunning = false;
            Actor.scriptOverride = 0;
        }
        return finished;
    }

    // Checks whether the current waiting command has completed and, if so, continues the script.
    private static boolean updateScriptWait() {
        boolean ready = false;
        boolean finished = false;
        // While skipping, most waits count as done at once. Commands 154, 155, 158, 159 and 165
        // still check real state: 154 steps one frame per poll, and 155 makes its choice
        // automatically.
        boolean skipping = scriptMode == 2;
        int command = scriptData[scriptPos + 0] & 0xff;
        int args = scriptPos + 2;
        switch (command) {
            case 150:
                ready = skipping || isActorArrived(readShort(scriptData, args + 0), readShort(scriptData, args + 2), readShort(scriptData, args + 4));
                break;
            case 151:
                ready = skipping || isCreationDone();
                break;
            case 152:
                ready = skipping || isScreenDone(readShort(scriptData, args + 6), readShort(scriptData, args + 8), readShort(scriptData, args + 4));
                break;
            case 153:
                ready = skipping || isNameEntryDone();
                break;
            case 154:
                if (skipping) {
                    updateFrame();
                }
                ready = isEffectDone(readShort(scriptData, args + 0));
                break;
            case 155:
                if (skipping) {
                    skipChoice();
                }
                ready = choiceResult == 1;
                break;
            case 156:
                ready = skipping || isMinigameDone();
                break;
            case 157:
                ready = skipping || isSelectionDone();
                break;
            case 158:
                ready = isWaitDone();
                break;
            case 159:
                ready = isTimerDone();
                break;
            case 160:
                ready = skipping || isMenuClosed();
                break;
            case 161:
                ready = skipping || isQuestionDone();
                break;
            case 162:
            case 163:
            case 164:
                ready = skipping || isRewardShown();
                break;
            case 165:
                ready = updateInput(skipping);
                break;
            case 167:
                ready = skipping || Actor.isIdle();
                break;
            case 168:
                ready = skipping || pendingMoves == 0;
                break;
            case 170:
                // The signal is consumed when seen, so one signal releases one wait. Until it
                // arrives, waitForEvent is called on each poll.
                if (!skipping) {
                    if (eventSignaled) {
                        ready = true;
                        eventSignaled = false;
                        break;
                    }
                    waitForEvent();
                    break;
                }
                ready = true;
                break;
            default:
                ready = true;
                break;
        }
        if (ready) {
            short branch = -1;
            int argIndex;
            // Commands 160 and 161 may branch to another script. For 160, a menu value of 0 reads
            // argument 5 (byte 10) and anything else reads argument 7 (byte 14). For 161, yes
            // reads argument 7 and no reads argument 6. A negative id means no branch.
            switch (command) {
                case 160:
                    argIndex = getMenuValue(activeMenu, 0) == 0 ? 5 : 7;
                    branch = readShort(scriptData, args + (argIndex << 1));
                    break;
                case 161:
                    argIndex = isAnswerYes() ? 7 : 6;
                    branch = readShort(scriptData, args + (argIndex << 1));
                    break;
                default:
                    break;
            }
            scriptRemaining--;
            // A script ends here only with no commands left and no branch. A branch still jumps
            // even when it came from the last command.
            if (scriptRemaining <= 0 && branch < 0) {
                if (!skipping) {
                    markScriptDone(scriptId);
                }
                if (scriptStackTop >= 0) {
                    // Returning to the caller runs its next commands at once through
                    // executeScript.
                    popScript();
                    finished = executeScript();
                } else {
                    Actor.scriptOverride = 0;
                    setScriptState(0);
                    finished = true;
                    scriptRunning = false;
                }
            } else {
                if (scriptRemaining > 0) {
                    scriptPos += 2 + (scriptData[scriptPos + 1] << 1);
                }
                if (branch >= 0) {
                    pushScript();
                    scriptId = branch;
                    scriptPos = scriptOffsets[branch];
                    scriptRemaining = scriptLengths[branch];
                }
                // Continues in the same poll, so immediate commands after a finished wait run
                // without waiting for another frame.
                finished = executeScript();
            }
        }
        return finished;
    }

    /**
     * Draws the interface for the current waiting command. Commands with nothing to draw leave the
     * screen alone.
     */
    private static void drawScriptOverlay(Graphics graphics) {
        switch (scriptData[scriptPos + 0] & 0xff) {
            case 151:
            case 160:
                drawMenu(graphics);
                drawMenuItems(graphics);
                return;
            case 153:
                drawNameEntry(graphics);
                break;
            case 157:
                drawSelection(graphics);
                return;
            case 161:
                drawQuestion(graphics);
                return;
            case 162:
            case 163:
            case 164:
                drawReward(graphics);
                return;
            default:
                break;
        }
    }

    // Kind 0 is the script owner, kind 1 the current actor, kinds 2 to 5 index the actor grids.
    private static Actor resolveActor(int kind, int room, int slot) {
        Actor actor = null;
        Actor found;
        if (kind == 1) {
            found = currentActor;
        } else if (kind == 0) {
            found = scriptOwner;
        } else {
            // A negative room means the current room. A kind outside 0 to 5 returns null.
            if (room < 0) {
                room = currentRoom;
            }
            Actor[][] grid;
            switch (kind) {
                case 2:
                    grid = objectActors;
                    break;
                case 3:
                    grid = npcActors;
                    break;
                case 4:
                    grid = itemActors;
                    break;
                case 5:
                    grid = triggerActors;
                    break;
                default:
                    return actor;
            }
            found = grid[room][slot];
        }
        actor = found;
        return actor;
    }

    private static void placeActor(int kind, int room, int slot, int x, int y) {
        Actor actor;
        if ((actor = resolveActor(kind, room, slot)) != null) {
            actor.body.moveToCell(x, y);
        }
    }

    /**
     * Puts currentActor beside the script owner, 8 from the owner's position and then in steps of
     * 16. An owner at (32, 48) with side 0 and distance 2 gives (72, 40). For type 11 owners,
     * sides 1 and 3 also add attrs[3] or attrs[2] steps. Sides other than 0 to 3 keep only the
     * offset of 8.
     */
    private static void placeNextToOwner(int side, int distance) {
        if (scriptOwner != null) {
            int x = scriptOwner.body.getX() + 8;
            int y = scriptOwner.body.getY() + 8;
            if (side == 0) {
                x += distance * 16;
                y -= 16;
            } else if (side == 1) {
                x += distance * 16;
                if (scriptOwner.type == 11) {
                    y += scriptOwner.attrs[3] * 16;
                }
            } else if (side == 2) {
                x -= 16;
                y += distance * 16;
            } else if (side == 3) {
                if (scriptOwner.type == 11) {
                    x += scriptOwner.attrs[2] * 16;
                }
                y += distance * 16;
            }
            currentActor.body.setPosition(x, y);
        }
    }

    /**
     * Sets the trigger and sets attrs[8] to 1, which command 132 clears on the owner. Only types 1
     * and 11 are refreshed.
     */
    private static void setActorTrigger(int kind, int room, int slot, int trigger) {
        Actor actor;
        if ((actor = resolveActor(kind, room, slot)) != null) {
            actor.attrs[6] = trigger;
            actor.attrs[8] = 1;
            if (actor.type == 1 || actor.type == 11) {
                refreshActor(actor);
            }
        }
    }
}
