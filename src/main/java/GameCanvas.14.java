import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static Graphics screenGraphics;
    public static int gameState;
    public static boolean needsRedraw;
    public static Sprite[] sprites;
    public static short[] shortBuffer = new short[10];
    public static int elapsedMs;
    public static int pendingState = -1;
    public static int frameCounter;
    public static boolean paused = false;
    public static int[] resetFlags = new int[]{
        1 << 19,
        0x2,
        0x200,
        0x80,
        0x200
    };
    public static boolean suspended = false;
    public static boolean loaded = false;
    public static boolean dirty = false;
    public static byte[] tileData;
    public static Actor[] actors = new Actor[200];
    public static int[] timerIds;
    public static int regionX;
    public static int regionY;
    public static int tileCursor;
    public static boolean[] visited;
    public static int cameraX;
    public static int cameraY;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static long[] timestamps = new long[20];
    public static int comboCount;
    public static Actor cameraTarget = null;
    public static int selectedIndex;
    public static int activeMarker = -1;
    public static byte[][] bankBlocks;
    public static int timerValue;
    public static int timerLimit;
    public static int timerStep;
    public static int poolSize;
    public static int cameraMode;
    public static int triggerCount;
    public static boolean scrollLocked = false;
    public static int lockedX = -1;
    public static int lockedY = -1;
    public static int lockTimer = 0;
    public static int lockTarget = -1;
    public static int bonusX;
    public static int bonusY;
    public static int bonusState = -1;
    public static Actor[][] actors2;
    public static Actor[][] backSprites;
    public static Actor[][] clipSprites;
    public static Actor[][] bonusTiles;
    public static Actor[][] tileGrid;
    public static Actor[][] dynamicLayers;
    public static Actor[][] doors;
    public static Actor player;
    public static Actor[][] animObjects;
    public static short[][] mapGrid;
    public static byte[][] levelInfo;
    public static int[] levelScripts;
    public static byte[] bankIds;
    public static byte[][][] layerTiles;
    public static int currentLevel;
    public static int pendingMarker = -1;
    public static int levelVariant;
    public static int doorScript = -1;
    public static int scriptLine;
    public static byte[] scriptData;
    public static int scriptLength;
    public static int nextAction;
    public static int loadPhase;
    public static int codePos;
    public static boolean inScript;
    public static int focusIndex = -1;
    public static int menuIndex;
    public static int menuTop;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int dialogId = -1;
    public static short[] actionQueue;
    public static byte[] actionFlags;
    public static Actor dragEntity = null;
    public static Actor extraUnit = null;
    public static int dragFromLayer = -1;
    public static int colSelect = -1;
    public static Actor hoverActor;
    public static Actor heldActor;
    public static int dialogStep;
    public static Image[] images;
    public static int dialogTimer;

    private static void runLoadSequence() {
        resumeAllTimers();
        popState();
        // Captured right after popState. State 6 is the state changeLevel enters. In that case the
        // layer lists, channels, script flag and object grids below are left untouched.
        int savedState = gameState;
        createMarkers();
        clearBuffer(0);
        renderHud();
        initClipRects();
        setWidgetsOccupied(actors2[currentLevel]);
        setWidgetsOccupied(backSprites[currentLevel]);
        setWidgetsOccupied(clipSprites[currentLevel]);
        setWidgetsOccupied(bonusTiles[currentLevel]);
        resetCamera();
        updateMarkers();
        activeMarker = pendingMarker;
        // The camera follows the dragged actor while dragging, otherwise the player. This must be
        // set before updateScroll.
        followCursor(isDragging() ? dragEntity : player);
        updateScroll();

        // Timer ids are allocated once and kept across loads. unloadLevel puts -1 back so that the
        // next load allocates them again.
        if (Actor.timerA == -1) {
            Actor.timerA = allocTimer();
            Actor.timerB = allocTimer();
        }

        for (int i = 0; i < doors[currentLevel].length; i++) {
            switch (doors[currentLevel][i].type) {
            case 23:
                Actor.applyEntryData(doors[currentLevel][i].data);
                break;
            default:
                break;
            }
        }

        initLevelObjects();
        bonusState = -1;
        sprites[5].setSequence(levelInfo[currentLevel][2 + levelVariant] & 0xFF);

        if (savedState != 6) {
            clearLayerList();
            releaseAllLayers();
            stopAllChannels();
            inScript = false;
            updateObjectGrid(tileGrid);
            updateObjectGrid(backSprites);
        }

        // This runs before the codePos check below, and it keeps codePos. A script that was
        // already running therefore resumes with setState(7, 1) and skips the door script.
        restoreSavedStep();

        if (codePos > 0) {
            setState(7, 1);
        } else {
            goToState(7);
            if (doorScript > -1) {
                startCode(doorScript);
                doorScript = -1;
            }
        }

        Actor.flags = 0;
        resetPool();
        suspendInput(1);
        updateGame3();
        // The flag is cleared before the final HUD render, so that render is not followed by a
        // duplicate redraw request.
        needsRedraw = false;
        renderHud();
    }

    // Runs the level's script; a script already in progress keeps its position.
    private static void restoreSavedStep() {
        if (levelScripts[currentLevel] > -1) {
            // startCode is given the saved phase, code and step, and they are written back after
            // it. This is how an unfinished script keeps its place.
            if (codePos != 0) {
                int savedPhase = codePos;
                int savedCode = nextAction;
                int savedStep = loadPhase;

                startCode(levelScripts[currentLevel]);
                codePos = savedPhase;
                nextAction = savedCode;
                loadPhase = savedStep;
            } else {
                startCode(levelScripts[currentLevel]);
            }
        }
    }

    private static void remapSpriteLinks(Actor[] actorList, int[][] links) {
        for (int i = 0; i < actorList.length; i++) {
            Actor entity = actorList[i];
            int targetIdx = 6;
            int ownerKeyIdx = 7;
            int indexField = 6;
            int legacyField = 8;

            switch (entity.type) {
                case 20:
                    targetIdx = 5;
                    ownerKeyIdx = 6;
                    indexField = 5;
                    legacyField = 0;
                    break;
                case 21:
                    targetIdx = 3;
                    ownerKeyIdx = 4;
                    indexField = 3;
                    legacyField = 0;
                    break;
                case 22:
                    targetIdx = -1;
                    ownerKeyIdx = 5;
                    indexField = 5;
                    legacyField = 0;
                    break;
                case 24:
                    targetIdx = 1;
                    ownerKeyIdx = 2;
                    indexField = 1;
                    legacyField = 0;
                    break;
                default:
                    break;
            }

            // Type 22 has no target check and is always remapped. For other types, a target index
            // past the end of data skips the actor. Only ownerKeyIdx is read without a length
            // check.
            if (targetIdx < 0
                    || (targetIdx < entity.data.length
                    && entity.data[targetIdx] < 0)) {
                int scriptId = findMappedIndex(links,
                        entity.data[ownerKeyIdx]);
                if (scriptId >= 0) {
                    entity.data[indexField] = scriptId;
                } else if (entity.type == 22) {
                    entity.data[indexField] = scriptId;
                } else {
                    entity.data[legacyField] = 0;
                }
            }
        }
    }

    // Each command is an opcode byte, an argument count in shorts, then the arguments.
    private static void remapCommandLinks(int[][] links) {
        byte[] script = scriptData;

        int pos = 0;
        while (pos < script.length) {
            int type = script[pos++] & 0xff;
            int argBytes = script[pos++] & 0xff;
            int startPos = pos;
            int slotB;

            switch (type) {
                case 123:
                    if (readShort(script, startPos) < 0) {
                        writeShort(script, startPos,
                                (short) findMappedIndex(links,
                                        readShort(script, startPos + 2)));
                    }
                    break;
                case 126:
                    if (readShort(script, startPos) < 0) {
                        writeShort(script, startPos,
                                (short) findMappedIndex(links,
                                        readShort(script, startPos + 2)));
                    }
                    break;

                case 160:
                    if (readShort(script, startPos + 10) < 0) {
                        if ((slotB = readShort(script, startPos + 12)) >= 0) {
                            writeShort(script, startPos + 10,
                                    (short) findMappedIndex(links, slotB));
                        }
                    }
                    if (readShort(script, startPos + 14) < 0) {
                        if ((slotB = readShort(script, startPos + 16)) >= 0) {
                            writeShort(script, startPos + 14,
                                    (short) findMappedIndex(links, slotB));
                        }
                    }
                    break;

                // Unlike the other cases, both slots here are always rewritten, and the key is
                // read from the slot itself.
                case 161:
                    writeShort(script, startPos + 12,
                            (short) findMappedIndex(links,
                                    readShort(script, startPos + 12)));
                    writeShort(script, startPos + 14,
                            (short) findMappedIndex(links,
                                    readShort(script, startPos + 14)));
                    break;
                // Opcodes 117, 133 and 154 map through findTrackIndex, not the links table.
                case 117:
                    writeShort(script, startPos,
                            (short) findTrackIndex(readShort(script,
                                            startPos)));
                    break;
                case 113:
                    if (readShort(script, startPos + 4) < 0) {
                        writeShort(script, startPos + 4,
                                (short) findMappedIndex(links,
                                        readShort(script, startPos + 6)));
                    }
                    break;
                case 112:
                    if (readShort(script, startPos + 6) < 0) {
                        writeShort(script, startPos + 6,
                                (short) findMappedIndex(links,
                                        readShort(script, startPos + 8)));
                    }
                    break;
                case 133:
                    writeShort(script, startPos,
                            (short) findTrackIndex(readShort(script,
                            startPos)));
                    break;
                case 138:
                    writeShort(script, startPos,
                            (short) findMappedIndex(links,
                                    readShort(script, startPos)));
                    break;
                case 154:
                    writeShort(script, startPos,
                            (short) findTrackIndex(readShort(script,
                            startPos)));
                    break;
                case 140:
                    if (readShort(script, startPos) < 0) {
                        writeShort(script, startPos,
                                (short) findMappedIndex(links,
                                        readShort(script, startPos + 2)));
                    }
                    break;
                case 124:
                case 125:
                    if (readShort(script, startPos + 8) < 0) {
                        writeShort(script, startPos + 8,
                                (short) findMappedIndex(links,
                                        readShort(script, startPos + 10)));
                    }
                    break;
                default:
                    break;
            }

            // The count byte is in shorts, so the next command starts argBytes * 2 bytes after the
            // arguments begin. For example, 3 arguments span 6 bytes. Using the raw count would
            // land mid-command and misread every command after it.
            pos = startPos + (argBytes << 1);
        }
    }

    /**
     * Returns the second column of the first row whose first column equals key. Later duplicates
     * are ignored. Returns -1 when nothing matches or links is empty.
     */
    private static int findMappedIndex(int[][] links, int key) {
        int result = -1;
        int j = 0;

        while (result < 0 && j < links.length) {
            if (links[j][0] == key) {
                result = links[j][1];
            }
            j++;
        }

        return result;
    }

    private static void refreshAllSprites() {
        updateSprite(player);
        int i;

        for (i = 0; i < actors2[currentLevel].length; i++) {
            updateSprite(actors2[currentLevel][i]);
        }

        for (i = 0; i < backSprites[currentLevel].length; i++) {
            updateSprite(backSprites[currentLevel][i]);
        }

        for (i = 0; i < tileGrid[currentLevel].length; i++) {
            updateSprite(tileGrid[currentLevel][i]);
        }

        for (i = 0; i < dynamicLayers[currentLevel].length; i++) {
            updateSprite(dynamicLayers[currentLevel][i]);
        }

        if (extraUnit != null) {
            updateSprite(extraUnit);
        }

        if (dragEntity != null) {
            updateSprite(dragEntity);
        }
    }

    private static void updateSprite(Actor actor) {
        // Bank slot index is (data[0] - 4) * 10 + data[1]. For example, data[0] = 5 and data[1] =
        // 3 give slot 13. A negative bankIds entry leaves the actor's sprite as it is.
        int idx = (actor.data[0] - 4) * 10 + actor.data[1];

        if (bankIds[idx] >= 0) {
            actor.attachSprite(sprites[bankIds[idx]]);

            // Only types 1 and 3 with data[5] up to 3 get a random start frame. The result of %
            // lies between -(count - 2) and count - 2 inclusive, so a non-negative random value
            // never picks the last frame.
            if (((actor.type == 1) || (actor.type == 3))
                    && (actor.data[5] <= 3)) {
                actor.sprite.frameNo = nextRandom()
                        % (actor.sprite.frames
                        .getFrameCount(actor.sprite.frame)
                        - 1);
            }
        }
    }

    private static void unloadLevel() {
        int i;
        int j;
        unloadSections();
        releaseTileData(false);
        clearShortTables();
        releaseMarkers();
        releaseHeightTable();

        if (tileData != null) {
            resetAllLayers();
            resetAll();
        }

        // When no level data exists, j stays 0 and all per-level loops are skipped. The other
        // per-level arrays are indexed up to the length of actors2.
        j = 0;

        if (actors2 != null) {
            j = actors2.length;
        }

        for (i = 0; i < j; i++) {
            int k;

            for (k = 0; k < actors2[i].length; k++) {
                actors2[i][k].release();
            }

            for (k = 0; k < backSprites[i].length; k++) {
                backSprites[i][k].release();
            }

            // Clip and bonus actors are cleared field by field here instead of through release().
            for (k = 0; k < clipSprites[i].length; k++) {
                if (clipSprites[i][k].sprite != null) {
                    clipSprites[i][k].sprite.frames = null;
                    clipSprites[i][k].sprite = null;
                }

                clipSprites[i][k].data = null;
            }

            for (k = 0; k < bonusTiles[i].length; k++) {
                if (bonusTiles[i][k].sprite != null) {
                    bonusTiles[i][k].sprite.frames = null;
                    bonusTiles[i][k].sprite = null;
                }

                bonusTiles[i][k].data = null;
            }

            for (k = 0; k < tileGrid[i].length; k++) {
                tileGrid[i][k].release();
            }

            for (k = 0; k < dynamicLayers[i].length; k++) {
                dynamicLayers[i][k].release();
            }

            for (k = 0; k < doors[i].length; k++) {
                doors[i][k].release();
            }

            for (k = 0; k < animObjects[i].length; k++) {
                animObjects[i][k].release();
            }
        }

        if (player != null) {
            player.release();
        }

        actors2 = (Actor[][]) null;
        backSprites = (Actor[][]) null;
        clipSprites = (Actor[][]) null;
        bonusTiles = (Actor[][]) null;
        tileGrid = (Actor[][]) null;
        dynamicLayers = (Actor[][]) null;
        doors = (Actor[][]) null;
        animObjects = (Actor[][]) null;
        player = null;
        layerTiles = (byte[][][]) null;
        bankIds = null;
        mapGrid = (short[][]) null;
        levelInfo = (byte[][]) null;
        levelScripts = null;
        bankBlocks = (byte[][]) null;
        freeScriptBuffers();
        resetDrawList(true);
        cameraTarget = null;
        actionQueue = null;
        actionFlags = null;
        extraUnit = null;
        dragEntity = null;
        colSelect = -1;
        dragFromLayer = -1;
        hoverActor = null;

        // Sprite slots below 19 survive an unload. Only slots from 19 upward are released.
        for (j = 19; j < sprites.length; j++) {
            if (sprites[j] != null) {
                sprites[j].release();
                sprites[j] = null;
            }
        }

        codePos = 0;
        dialogId = -1;
        freeNodes();
        clearTriggers();
        initTimers(0);
        // -1 tells runLoadSequence to allocate these timers again.
        Actor.timerA = -1;
        Actor.timerB = -1;
        lockTarget = -1;
        lockedY = -1;
        lockedX = -1;
        scrollLocked = false;
        lockTimer = 0;

        for (j = 0; j < visited.length; j++) {
            visited[j] = false;
        }

        clearBuffer(0);
        resetTargets();
        pauseThread();
    }

    public static void changeLevel(int level, int doorIndex) {
        // The outgoing level's bank and tileset must be read, and its resources released, before
        // currentLevel changes. releaseLevelResources works on currentLevel.
        beginLevelChange();
        int currentBank = levelInfo[currentLevel][0] & 0xff;
        int nextBank = levelInfo[level][0] & 0xff;
        int nextTileset = levelInfo[level][2 + levelVariant] & 0xff;
        // The tileset sprite in slot 5 is kept only when the bank is the same and it already holds
        // the new tileset.
        boolean tilesetChanged = currentBank != nextBank || !hasTileset(sprites[5], nextTileset);
        releaseLevelResources(tilesetChanged, false, false);
        stopAllChannels();
        currentLevel = level;
        enterThroughDoor(doors[level][doorIndex]);
        goToState(6);
    }

    // Places the player just outside the door on the side given by data[4].
    private static void enterThroughDoor(Actor door) {
        int width = door.data[2];
        int height = door.data[3];
        int x = door.sprite.getX() + (width >> 1);
        int y = door.sprite.getY() + (height >> 1);
        int keys = 0;
        int previousKeys = Actor.keyState;

        switch (door.data[4]) {
            case 0:
                y -= (height + 16 >> 1) + 1;
                keys = Actor.toKeyState(1028);
                break;
            case 1:
                y += (height + 16 >> 1) + 1;
                keys = Actor.toKeyState(2304);
                break;
            case 2:
                x -= (width + 16 >> 1) + 1;
                keys = Actor.toKeyState(4112);
                break;
            case 3:
                x += (width + 16 >> 1) + 1;
                keys = Actor.toKeyState(8256);
                break;
            default:
                break;
        }

        player.sprite.setPosition(x, y);

        // The facing callback runs only while dragging, and only when the changed key bits touch
        // both masks.
        if (isDragging() && ((keys ^ previousKeys) & 0xd04) != 0
                && ((keys ^ previousKeys) & 0x3050) != 0) {
            onFacingChanged(keys);
        }

        Actor.setKeyState(keys);
        Actor.assignSlot(0, player);
        // Held until runLoadSequence, which starts this script only on a fresh entry, that is when
        // codePos is 0, and then clears it to -1.
        doorScript = door.data[5];
    }

    private static void releaseLevelResources(boolean releaseTileset, boolean releaseBanks, boolean releasePlayer) {
        releaseOverlays();
        resetAllLayers();

        for (int i = 0; i < actors2[currentLevel].length; i++) {
            actors2[currentLevel][i].sprite.frames = null;
        }

        for (int i = 0; i < backSprites[currentLevel].length; i++) {
            backSprites[currentLevel][i].sprite.frames = null;
        }

        for (int i = 0; i < tileGrid[currentLevel].length; i++) {
            tileGrid[currentLevel][i].sprite.frames = null;
        }

        for (int i = 0; i < dynamicLayers[currentLevel].length; i++) {
            dynamicLayers[currentLevel][i].sprite.frames = null;
        }

        if (releaseTileset) {
            sprites[5].release();
            sprites[5] = null;
        }

        if (releaseBanks) {
            // The bankIds entry is reset only when its sprite existed and was released.
            for (int i = 0; i < bankIds.length; i++) {
                if (bankIds[i] >= 0 && sprites[bankIds[i]] != null) {
                    sprites[bankIds[i]].release();
                    sprites[bankIds[i]] = null;
                    bankIds[i] = -1;
                }
            }

            // Each of the 10 layers has 40 rows with 3 bank slots. The last non-negative slot in a
            // row decides which bank gets the row unloaded. All three slots are reset to -1.
            for (int layer = 0; layer < 10; layer++) {
                for (int row = 0; row < 40; row++) {
                    byte bank = -1;

                    for (int k = 0; k < 3; k++) {
                        if (layerTiles[layer][row][k] >= 0) {
                            bank = layerTiles[layer][row][k];
                        }
                        layerTiles[layer][row][k] = -1;
                    }

                    if (bank >= 0 && sprites[bank] != null) {
                        unloadTileBank(sprites[bank], row);
                    }
                }
            }
        }

        if (releasePlayer) {
            player.sprite.frames.release();
            player.sprite.frames = null;
        }

        clearBuffer(0);
    }

}
