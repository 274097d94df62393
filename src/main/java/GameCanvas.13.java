import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    public static Graphics mainGraphics;
    public static int frameCount;
    public static Sprite[] sprites;
    public static Sprite[] spriteSets;
    public static Layer[] layers;
    public static int displayMode;
    public static boolean busy = false;
    public static int selectedIndex = -1;
    public static int gameState;
    public static boolean firstRun = true;
    public static String messageText = null;
    public static int[] keyMasks = {524288, 2, 512, 128, 512};
    public static int panelOffset;
    public static boolean redrawNeeded = true;
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static Graphics overlayGraphics;
    public static int pendingCount;
    public static int paletteIndex;
    public static int questStage;
    public static int[] eventFlags;
    public static int unlockedCount;
    public static int viewMode;
    public static int[][] levelTable;
    public static int[][] defaultSlots = {{0, 1, 3, 0, 160, 8}, {0, 1, 3, 0, 160, 8}};
    public static int currentScene;
    public static int menuIndex;
    public static int layoutIndex;
    public static int detailVisible;
    public static boolean levelStarted;
    public static boolean[] unlockedItems;
    public static Player[] players;
    public static byte[] saveBuffer;
    public static boolean needsRefresh = true;
    public static int scrollX;
    public static int scrollY;
    public static int targetCount;
    public static int bonusCount;
    public static int lives;
    public static int score;
    public static int roundNumber;
    public static int randomSeed = (int) System.currentTimeMillis();
    public static int volume;
    public static int cameraX;
    public static int cameraY;
    public static int ammo;
    public static Actor focusedActor = null;
    public static int animFrame;
    public static int activeDialog = -1;
    public static short[][] objectTypes;
    public static int bottomBarHeight;
    public static int task;
    public static int mapWidth;
    public static boolean inputLocked = false;
    public static int bonusTimer;
    public static int doorStep = 0;
    public static int doorEffectId = -1;
    public static int markerFrame = -1;
    public static int tradeState;
    public static byte[] tradeData = new byte[12];
    public static Actor[][] hudLayer;
    public static Actor[][] sceneLayer;
    public static Actor[][] maskLayer;
    public static Actor[][] frontLayer;
    public static Actor[][] midLayer;
    public static Actor[][] backLayer;
    public static Actor[][] effectLayer;
    public static Actor player;
    public static Actor[][] pathLayer;
    public static short[] pathPoints;
    public static byte[][] roomInfo;
    public static int[] roomIds;
    public static byte[] slotTable;
    public static byte[][][] roomLinks;
    public static int[][] tileTable;
    public static int skipTime;
    public static int loadMode;
    public static int musicId;
    public static int pendingRoom = -1;
    public static int[][] groupLinks = (int[][]) null;
    public static int groupCount;
    public static byte[] levelFlags = new byte[4];
    public static int startRoom;
    public static int bonusGoal;
    public static int exitRoom;
    public static byte[] loadBuffer;
    public static int cooldown;
    public static int chapter;
    public static short[][] cellShorts;
    public static int pressedKeys;

    private static void doorState(Actor actor) {
        Actor.setAnimation(actor, actor.params[17]);
        Actor.moveTo(actor, 0, actor.position.getX(), 360, 360, 400, 200, 0);
    }

    /**
     * Door sequence over slots 26, 24 and 25. Step 0 is idle. Each step waits for its condition
     * and returns without advancing until it holds. Nothing advances unless all three actors
     * exist.
     */
    private static void updateDoorSeq() {
        Actor door = getSlotActor(26);
        Actor lightOn = getSlotActor(24);
        Actor lightOff = getSlotActor(25);
        if (lightOn != null && lightOff != null && door != null) {
            int nextStep;
            switch (doorStep) {
                case 1:
                    if (hasElapsed(doorEffectId, 0)) {
                        nextStep = 2;
                        break;
                    }
                    return;
                case 2:
                    {
                        lightOn.isFinished();
                    }
                    // fall through
                case 7:
                    if (!door.isFinished()) {
                        return;
                    }
                    nextStep = doorStep + 1;
                    break;
                case 3:
                case 6:
                    if (lightOn.isFinished()) {
                        nextStep = doorStep + 1;
                        break;
                    }
                    return;
                case 4:
                case 8:
                    // The effect keeps updating every frame while step 4 or 8 waits.
                    updateEffect(doorEffectId);
                    if (lightOff.isFinished()) {
                        nextStep = doorStep + 1;
                        break;
                    }
                    return;
                case 5:
                    // After 2000 ms of the effect, all three actors move off. The effect is
                    // stopped and its id reset to -1.
                    if (hasElapsed(doorEffectId, 2000)) {
                        doorState(door);
                        Actor.setState(door, 1, door.params[19], 0, door.params[21], door.params[22]);
                        doorState(lightOn);
                        doorState(lightOff);
                        stopEffect(doorEffectId);
                        doorEffectId = -1;
                        nextStep = doorStep + 1;
                        break;
                    }
                    return;
                case 9:
                    // Step 9 frees all three slots and returns the sequence to idle.
                    clearSlot(26);
                    clearSlot(24);
                    clearSlot(25);
                    nextStep = 0;
                    break;
                default:
                    return;
            }
            doorStep = nextStep;
        }
    }

    private static void renderDoorSeq(Graphics graphics) {
        Actor door = getSlotActor(26);
        Actor lightOn = getSlotActor(24);
        Actor lightOff = getSlotActor(25);
        if (lightOn != null && lightOff != null && door != null) {
            // The door paints first, so both lights paint over it.
            door.paint(graphics);
            lightOn.paint(graphics);
            lightOff.paint(graphics);
        }
    }

    /**
     * Worked layout: with a margin of 4 the box is 128 wide and slides in from x 240 to x 112. Its
     * top sits 40 pixels plus its own height above the limit set by the bottom bar and the icon.
     * Setting task to 1 starts updateDialog.
     */
    private static void callNPC1(int textId) {
        task = 1;
        int iconHeight = 1 + scaleSize(getFrameSize(sprites[4], 2, 0));
        int boxBottom = 320 - (bottomBarHeight + 12) - iconHeight;
        int margin = charWidth(spriteSets[0], 0);
        int boxWidth = 120 + (margin << 1);
        int boxHeight = (lineGap(spriteSets[0]) << 1) + measureText(spriteSets, null, 16, textId, 0, boxWidth, 320, 0);
        int boxY = boxBottom - 40 - boxHeight;
        openSlot(27);
        Actor box;
        Actor.initBox(box = getSlotActor(27), 0, 16, textId, 0, 240, boxY, boxWidth, boxHeight, 6, 1, 6711039, margin, 0);
        Actor.moveTo(box, 0, 240, 120 - (margin << 1), 120 - (margin << 1), -200, 0, 0);
        playSound(19);
    }

    /**
     * Dialog steps: 1 holds the box for 3000 ms, 2 slides it back to x 240, and 3 frees slot 27
     * and returns to 0. Each step runs only once the box has finished its current motion.
     */
    private static void updateDialog() {
        Actor box;
        if ((box = getSlotActor(27)) != null && box.isFinished()) {
            Actor.setAnimation(box, box.params[17]);
            int nextState;
            switch (task) {
                case 1:
                    Actor.setTimer(box, 0, 3000);
                    nextState = 2;
                    break;
                case 2:
                    Actor.moveTo(box, 0, box.position.getX(), 240, 240, 200, 0, 0);
                    nextState = 3;
                    break;
                case 3:
                    clearSlot(27);
                    nextState = 0;
                    break;
                default:
                    return;
            }
            task = nextState;
        }
    }

    private static void renderDoorDialog(Graphics graphics) {
        Actor box;
        if ((box = getSlotActor(27)) != null) {
            box.paint(graphics);
        }
    }

    private static void deathCross(Graphics graphics) {
        if (markerFrame > -1) {
            // positions are fixed point with 14 fraction bits
            sprites[3].drawFrame(graphics, markerFrame, player.position.x - cameraX >> 14, (player.position.y - cameraY >> 14) + 0, 0);
        }
    }

    private static void handleEvent(byte[] data, int offset) {
        tradeState = 0;
        // Twelve shorts are read, but only the low byte of each is kept, so 24 bytes are consumed
        // and values outside -128..127 wrap. Entries 0 to 9 are five pairs of cell index and
        // price. Entries 10 and 11 feed the dialog shown when a purchase does not start.
        for (int i = 0; i < tradeData.length; i++) {
            tradeData[i] = (byte) readShort(data, offset);
            offset += 2;
        }
        resetTrigger$(true);
    }

    private static void resetTrigger$(boolean resetDetail) {
        for (int i = 0; i < 5; i++) {
            byte cellIndex;
            // A negative cell index sets that menu entry to -1.
            if ((cellIndex = tradeData[i * 2 + 0]) >= 0) {
                moveTable[15][2 + i] = cellShorts[cellIndex][1];
            } else {
                moveTable[15][2 + i] = -1;
            }
        }
        setScene(15, 1, false);
        if (resetDetail) {
            detailVisible = 0;
        }
    }

    private static boolean updateTradeMenu() {
        boolean closed = false;
        render$();
        switch (tradeState) {
            case 0:
                if (currentScene != 15) {
                    resetTrigger$(false);
                }
                updateState();
                // Key mask 0x10000 closes the menu and suspends input.
                if ((pressedKeys & 0x10000) != 0) {
                    closed = true;
                    suspendInput(0);
                }
                break;
            case 1:
                if (updateMenuState()) {
                    tradeState = 0;
                }
                break;
            case 2:
                {
                    // Menu entries start at index 2: menuIndex 2 reads pair 0, and menuIndex 6
                    // reads the pair at 8.
                    int entry = (menuIndex - 2) * 2;
                    int section = findSectionIndex(player) + Actor.getRoomOffset(player);
                    // A purchase starts only when the price is strictly greater than byte 4 of the
                    // player's section. Otherwise the dialog from bytes 10 and 11 opens, and state
                    // 1 waits for it to close.
                    if (tradeData[entry + 1] > getSectionByte(section, 4)) {
                        startPurchase(tradeData[entry + 0], tradeData[entry + 1], -1, 0, 0);
                        cooldown = 15;
                        tradeState = 3;
                        break;
                    }
                    resetTrigger$(false);
                    openDialog(spriteSets, 0, tradeData[10], tradeData[11], null, sprites[6], 0, 0, 0);
                    tradeState = 1;
                    break;
                }
            case 3:
                closed = updatePurchase();
                break;
            default:
                break;
        }
        return closed;
    }

    private static void mainMenu(Graphics graphics) {
        switch (tradeState) {
            case 0:
                paintState(graphics, false);
                paintHud2(graphics);
                paintIcon(graphics, 0, 8);
                return;
            case 1:
                paintBottomBar(graphics);
                return;
            case 3:
                drawOverlay(graphics);
                break;
            default:
                break;
        }
    }

    private static void paintHud2(Graphics graphics) {
        if (detailVisible != 0) {
            int start = 0;
            byte[] frame;
            int labelWidth = ((frame = sprites[8].getFrameData(0, 0))[2] & 0xff) - 20;
            int panelHeight = computeScore();
            // The subtraction binds before the shift: a frame width byte of 100 gives labelWidth
            // 80 and left (240 - 80) / 2 = 80.
            int left = 240 - labelWidth >> 1;
            // Column 4 of defaultSlots is the panel's centre y. The first row starts 10 pixels
            // above the panel's bottom edge.
            int top = defaultSlots[layoutIndex][4] - (panelHeight >> 1) + panelHeight - 10;
            int entry = (menuIndex - 2) * 2;
            byte price = tradeData[entry + 1];
            spriteSets[3].setPalette(0);
            drawPage(graphics, spriteSets, null, 0, 19, 3, left, top, 0);
            setCellPosition(0, price);
            drawPage(graphics, spriteSets, null, 0, 9, 3, left + labelWidth, top, 8);
            spriteSets[0].setPalette(1);
            // The second row sits one line height plus 3 pixels below the first.
            int secondTop = top + (getHeight2(spriteSets[0]) + 3);
            drawPage(graphics, spriteSets, null, 0, 20, 3, left, secondTop, 0);
            setCellPosition(0, cellShorts[tradeData[entry + 0]][0]);
            drawPage(graphics, spriteSets, null, 0, 9, 3, left + labelWidth, secondTop, 8);
        }
    }

    private static void loadTileTable() {
        byte[] data = readResource(3);
        // Each row is two header bytes followed by the column shorts. The column count is taken
        // from the first row and assumed for all rows. With 4 columns a row is 10 bytes, and the
        // data length must be an exact multiple of that, or the last row runs past the table.
        int offset = 0;
        byte columns = data[1];
        tileTable = new int[data.length / (2 + (columns << 1))][columns];
        int row = 0;
        while (offset < data.length) {
            offset += 2;
            for (int column = 0; column < columns; column++) {
                tileTable[row][column] = readShort(data, offset);
                offset += 2;
            }
            row++;
        }
    }

    private static void freeTileTable() {
        if (tileTable != null) {
            for (int i = 0; i < tileTable.length; i++) {
                tileTable[i] = null;
            }
            tileTable = (int[][]) null;
        }
    }

    /**
     * Resource 0 holds one byte per chapter giving its number of levels. With {3, 4, 5}, level 5
     * falls in chapter 1, which covers levels 3 to 6. Levels past the total map to the last
     * chapter, and a negative level gives -1.
     */
    private static int findChapter(int level) {
        byte[] data = readResource(0);
        int index = 0;
        int total = 0;
        while (true) {
            int current = total;
            if (index >= data.length || current > level) {
                return index - 1;
            }
            total = current + (data[index++] & 0xff);
        }
    }

    private static void clearLinks(int[] params) {
        params[15] = -1;
        params[17] = -1;
        params[18] = -1;
    }

    private static void loadLevel(int level) {
        openArchive("/m9");
        int chapterIndex;
        chapter = chapterIndex = findChapter(level);
        byte[] baseObjects = readResource(1);
        byte[] sharedObjects = readResource(2);
        loadTileTable();
        loadTypes(readResource(4));
        loadTemplates();
        Object o1 = null;
        Object o2 = null;
        byte[] animationData;
        // There is one flag byte per 10-byte animation record.
        byte[] animationFlags = new byte[(animationData = readResource(7)).length / 10];
        // Chapter level data starts at resource 8. A negative level makes findChapter return -1
        // and selects resource 7 instead.
        byte[] levelData = readResource(8 + chapterIndex);
        freeMemory();
        byte[][] roomData = new byte[10][];
        byte[] current = levelData;
        int lastResource = -1;
        int returnOffset = 0;
        int offset = 0;
        int room = -1;
        int[] hudCounts = new int[10];
        int[] sceneCounts = new int[10];
        int[] maskCounts = new int[10];
        int[] frontCounts = new int[10];
        int[] midCounts = new int[10];
        int[] backCounts = new int[10];
        int[] effectCounts = new int[10];
        int[] pathCounts = new int[10];
        int[] objectCounters = new int[9];
        int groupTotal = 0;
        int pathNodeCount = 0;
        if (baseObjects != null) {
            countObjects(baseObjects, 0, objectCounters, false, false);
        }
        if (sharedObjects != null) {
            countObjects(sharedObjects, 0, objectCounters, false, false);
        }
        offset++;
        // Header layout: byte 0 is the header length, byte 1 gives both startRoom and skipTime,
        // byte 2 gives exitRoom and byte 3 gives musicId. In loadMode 2, skipTime and exitRoom
        // keep their previous values.
        int headerLength = levelData[0] & 0xff;
        startRoom = levelData[1] & 0xff;
        if (loadMode != 2) {
            offset++;
            skipTime = levelData[1] & 0xff;
            offset++;
            exitRoom = levelData[2] & 0xff;
        } else {
            offset += 2;
        }
        offset++;
        musicId = levelData[3] & 0xff;
        int inRoomFile = 0;
        boolean inGroup = false;
        // first pass: count the objects of each kind per room
        while (offset < current.length) {
            int type;
            if ((type = current[offset++] & 0xff) == 99) {
                offset++;
                int resourceId = current[offset] & 0xff;
                room++;
                offset++;
                offset += 2;
                if (room <= lastResource || lastResource < 0) {
                    openArchive("/m8");
                }
                roomData[room] = readResource(resourceId);
                lastResource = resourceId;
                returnOffset = offset;
                int roomHeaderLength;
                offset = (roomHeaderLength = (current = roomData[room])[0] & 0xff) + 1;
                inRoomFile = 1;
                inGroup = false;
            } else {
                offset += 6;
                int paramCount = current[offset++] & 0xff;
                offset += paramCount << 1;
                switch (type) {
                    case 1:
                    case 3:
                        midCounts[room]++;
                        break;
                    case 2:
                        backCounts[room]++;
                        break;
                    case 10:
                        hudCounts[room]++;
                        break;
                    case 11:
                        sceneCounts[room]++;
                        break;
                    case 12:
                        pathCounts[room]++;
                        break;
                    case 13:
                        pathNodeCount++;
                        break;
                    case 14:
                        {
                            short typeIndex;
                            // A type 14 object goes to the front layer only when its first
                            // parameter is a non-negative type index whose entry starts with 1.
                            // The second pass must sort it the same way, or one array overflows
                            // while the other is left short.
                            if ((typeIndex = readShort(current, offset - (paramCount << 1) + 0)) >= 0 && objectTypes[typeIndex][0] == 1) {
                                frontCounts[room]++;
                                break;
                            }
                            maskCounts[room]++;
                            break;
                        }
                    case 20:
                    case 21:
                    case 22:
                    case 24:
                        effectCounts[room]++;
                        break;
                    case 23:
                        // A type 23 object takes a slot in both the hud and effect layers, and the
                        // second pass fills both.
                        hudCounts[room]++;
                        effectCounts[room]++;
                        break;
                    case 100:
                        groupTotal++;
                        objectCounters[2]++;
                        inGroup = true;
                        // A group record has only three bytes after its type. The generic skip of
                        // 7 + 2p bytes is undone by 4 + 2p, and the second pass advances by 3 for
                        // the same record.
                        offset -= (paramCount << 1) + 4;
                        break;
                    case 101:
                    case 102:
                        // Rewind to this record's type byte: 1 + 6 + 1 + 2p bytes have been read
                        // since it.
                        offset = countObjects(current, offset - (paramCount << 1) - 8, objectCounters, true, inGroup);
                        inGroup = false;
                        break;
                    default:
                        if (type != 0) {
                            new StringBuffer().append("WARNING Aurora game loading object template ").append(type)
                                    .append(" in loc ").append(room).append(" out of place").toString();
                        }
                        break;
                }
            }
            if (offset >= current.length && inRoomFile != 0) {
                offset = returnOffset;
                current = levelData;
                inRoomFile = 0;
            }
        }
        room++;
        freeMemory();
        hudLayer = new Actor[room][];
        sceneLayer = new Actor[room][];
        maskLayer = new Actor[room][];
        frontLayer = new Actor[room][];
        midLayer = new Actor[room][];
        backLayer = new Actor[room][];
        effectLayer = new Actor[room][];
        pathLayer = new Actor[room][];
        roomInfo = new byte[room][9];
        roomIds = new int[room];
        pathPoints = new short[pathNodeCount * 3];
        for (int r = 0; r < room; r++) {
            hudLayer[r] = new Actor[hudCounts[r]];
            sceneLayer[r] = new Actor[sceneCounts[r]];
            maskLayer[r] = new Actor[maskCounts[r]];
            frontLayer[r] = new Actor[frontCounts[r]];
            midLayer[r] = new Actor[midCounts[r]];
            backLayer[r] = new Actor[backCounts[r]];
            effectLayer[r] = new Actor[effectCounts[r]];
            pathLayer[r] = new Actor[pathCounts[r]];
            // Counters go back to zero so the second pass can reuse them as the next free index in
            // each room's array.
            hudCounts[r] = 0;
            sceneCounts[r] = 0;
            maskCounts[r] = 0;
            frontCounts[r] = 0;
            midCounts[r] = 0;
            backCounts[r] = 0;
            effectCounts[r] = 0;
            pathCounts[r] = 0;
        }
        int targetTotal = 0;
        int pathIndex = 0;
        allocateGroups(groupTotal, objectCounters[7]);
        int groupIndex = 0;
        boolean groupPending = false;
        int[][] groups = new int[objectCounters[2]][2];
        initCounters(objectCounters);
        slotTable = new byte[20];
        for (int i = 0; i < 20; i++) {
            slotTable[i] = -1;
        }
        roomLinks = new byte[10][40][3];
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 40; j++) {
                for (int k = 0; k < 3; k++) {
                    roomLinks[i][j][k] = -1;
                }
            }
        }
        int position = headerLength + 1;
        int roomIndex = -1;
        loadObjects(baseObjects, 0, objectCounters, false, (int[][]) null, animationFlags, false);
        loadObjects(sharedObjects, 0, objectCounters, false, groups, animationFlags, false);
        int firstRoom = 1;
        // second pass: create the objects
        while (position < current.length) {
            handled: {
                int type;
                if ((type = current[position++] & 0xff) == 99) {
                    position++;
                    roomIndex++;
                    position++;
                    roomIds[roomIndex] = readShort(current, position);
                    position += 2;
                    // The first marker stays in the level data. Each later marker steps back one
                    // room to read the previous room's file, then returns here and moves on.
                    if (firstRoom != 0) {
                        firstRoom = 0;
                    } else {
                        roomIndex--;
                        returnOffset = position;
                        current = roomData[roomIndex];
                        position = 0;
                        inRoomFile = 1;
                        position++;
                        int roomHeaderLength = current[0] & 0xff;
                        // roomInfo rows hold 9 bytes, so a room header must not be longer than
                        // that.
                        for (int k = 0; k < roomHeaderLength; k++) {
                            roomInfo[roomIndex][k] = current[position++];
                        }
                    }
                } else if (type >= 101) {
                    position = loadObjects(current, position - 1, objectCounters, true, groups, animationFlags, groupPending);
                    groupPending = false;
                } else if (type == 100) {
                    short groupId = readShort(current, position);
                    // objectCounters[2] was sized by the first pass and serves here as the next
                    // free group row.
                    groups[objectCounters[2]][0] = groupId;
                    groups[objectCounters[2]++][1] = groupIndex;
                    registerGroup(groupIndex, objectCounters[7]);
                    objectCounters[8] = groupIndex;
                    groupIndex++;
                    groupPending = true;
                    position += 3;
                } else {
                    short id = readShort(current, position);
                    position += 2;
                    int x = readShort(current, position);
                    position += 2;
                    int y = readShort(current, position);
                    position += 2;
                    int paramCount;
                    int[] params = new int[paramCount = current[position++] & 0xff];
                    for (int k = 0; k < params.length; k++) {
                        params[k] = readShort(current, position);
                        position += 2;
                    }
                    switch (type) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            if (type == 0) {
                                player = new Actor(id, type, x, y, params);
                                break handled;
                            }
                            if (type != 1 && type != 3) {
                                if (type == 2) {
                                    backLayer[roomIndex][backCounts[roomIndex]++] = new Actor(id, type, x, y, params);
                                }
                                break handled;
                            }
                            if (type == 1) {
                                // The six extra slots hold links: 15, 17 and 18 start at -1, and
                                // 16 is the room. Because index 18 is written, a type 1 record
                                // needs at least 13 parameters.
                                int[] extended = new int[params.length + 6];
                                System.arraycopy(params, 0, extended, 0, params.length);
                                clearLinks(extended);
                                params = extended;
                                if (extended[11] == 1) {
                                    targetTotal++;
                                }
                                params[16] = roomIndex;
                            }
                            midLayer[roomIndex][midCounts[roomIndex]++] = new Actor(id, type, x, y, params);
                            break handled;
                        case 10:
                            hudLayer[roomIndex][hudCounts[roomIndex]++] = new Actor(id, type, x, y, params);
                            break handled;
                        case 11:
                            {
                                // The extra slots allow index 11 to start at -1, so a type 11
                                // record needs at least 8 parameters.
                                int[] extended = new int[params.length + 4];
                                System.arraycopy(params, 0, extended, 0, params.length);
                                int[] extendedParams = extended;
                                if (extended[9] == 1) {
                                    targetTotal++;
                                }
                                extendedParams[11] = -1;
                                sceneLayer[roomIndex][sceneCounts[roomIndex]++] = new Actor(id, type, x, y, extendedParams);
                                break handled;
                            }
                        case 12:
                            {
                                int[] extended = new int[params.length + 2];
                                System.arraycopy(params, 0, extended, 0, params.length);
                                int[] extendedParams = extended;
                                // Index 11 keeps where this path's nodes start in pathPoints.
                                // Index 10 counts them as they arrive.
                                extended[11] = pathIndex;
                                pathLayer[roomIndex][pathCounts[roomIndex]++] = new Actor(id, type, x, y, extendedParams);
                                break handled;
                            }
                        case 13:
                            // A node attaches to the last path read in the same room, so a path
                            // must come before its nodes. Only three shorts per node were
                            // reserved, so each node must carry exactly one parameter.
                            pathLayer[roomIndex][pathCounts[roomIndex] - 1].params[10]++;
                            pathPoints[pathIndex++] = (short) x;
                            pathPoints[pathIndex++] = (short) y;
                            for (int k = 0; k < params.length; k++) {
                                pathPoints[pathIndex++] = (short) params[k];
                            }
                            break handled;
                        case 14:
                            {
                                int typeIndex;
                                if ((typeIndex = params[0]) >= 0 && objectTypes[typeIndex][0] == 1) {
                                    frontLayer[roomIndex][frontCounts[roomIndex]++] = createBlock(id, x, y, params);
                                    break handled;
                                }
                                maskLayer[roomIndex][maskCounts[roomIndex]++] = createBlock(id, x, y, params);
                                break handled;
                            }
                        case 20:
                        case 21:
                        case 22:
                        case 24:
                            break;
                        case 23:
                            hudLayer[roomIndex][hudCounts[roomIndex]] = Actor.createTrigger(x, y, params);
                            // The trigger's hud slot is stored before the counter advances, so the
                            // effect copy can find it.
                            params[4] = hudCounts[roomIndex]++;
                            params[5] = 1;
                            // snap the area to whole 16 pixel tiles
                            x = fromTileIndex(toTileIndex(x));
                            y = fromTileIndex(toTileIndex(y));
                            // Any remainder adds one more tile, so the snapped area still covers
                            // the full original size.
                            params[2] = fromTileIndex(toTileIndex(params[2]) + (params[2] % 16 > 0 ? 1 : 0));
                            params[3] = fromTileIndex(toTileIndex(params[3]) + (params[3] % 16 > 0 ? 1 : 0));
                            break;
                        default:
                            break handled;
                    }
                    effectLayer[roomIndex][effectCounts[roomIndex]++] = new Actor(id, type, x, y, params);
                    if (type == 20) {
                        Actor.registerZone(params);
                    }
                }
            }
            // The end of a room file returns to the level data and advances to the next room. The
            // end of the level data reads the last room's file, after which the loop stops at the
            // restored end position.
            if (position >= current.length) {
                if (inRoomFile != 0) {
                    position = returnOffset;
                    current = levelData;
                    inRoomFile = 0;
                    roomIndex++;
                    continue;
                }
                returnOffset = position;
                current = roomData[roomIndex];
                position = 0;
                inRoomFile = 1;
                position++;
                int roomHeaderLength = current[0] & 0xff;
                for (int k = 0; k < roomHeaderLength; k++) {
                    roomInfo[roomIndex][k] = current[position++];
                }
            }
        }
        loadAnimations(animationData, animationFlags);
        // type 3 objects share the parameters of the object they point at
        for (int r = 0; r < midLayer.length; r++) {
            for (int k = 0; k < midLayer[r].length; k++) {
                if (midLayer[r][k].type == 3) {
                    int targetRoom = midLayer[r][k].params[3];
                    int targetSlot = midLayer[r][k].params[4];
                    // The params array is shared, not copied, so a write through either object is
                    // seen by both. The object then counts as type 1 for all later code.
                    midLayer[r][k].params = midLayer[targetRoom][targetSlot].params;
                    midLayer[r][k].type = 1;
                }
            }
        }
        groupLinks = groups;
        buildCollisionMap();
        if (levelFlags[2] != 0) {
            player.params[13] = 1;
        }
        loadBuffer = null;
        if (loadMode == 1 || loadMode == 3) {
            resetCamera(0);
            resetScroll(0);
            drawLevel(bufferGraphics);
        }
        int[][] scene;
        (scene = sceneParams[7])[1][1] = roomInfo[skipTime][1] & 0xff;
        scene[2][1] = roomInfo[skipTime][0] & 0xff;
        scene[3][2] = 0 + chapterIndex;
        startScene(7, true, 0, 50);
        layers[1].setFrame(0);
        initActors();
        needsRefresh = true;
        resetHud();
        initLevelState();
        setTargetCount(targetTotal);
        Actor.frozen = false;
    }

    /**
     * groupLinks is cleared at the end, so this needs a fresh loadLevel before it runs again.
     * roomInfo.length serves as the room count.
     */
    private static void remapGroups() {
        for (int r = 0; r < roomInfo.length; r++) {
            linkActors(sceneLayer[r], groupLinks);
            linkActors(midLayer[r], groupLinks);
            linkActors(backLayer[r], groupLinks);
            linkActors(effectLayer[r], groupLinks);
            roomIds[r] = remapRoom(groupLinks, roomIds[r]);
        }
        applyGroups(groupLinks);
        resetGroups(groupLinks);
        linkLayer(maskLayer);
        linkLayer(frontLayer);
        for (int i = 0; i < groupLinks.length; i++) {
            groupLinks[i] = null;
        }
        groupLinks = (int[][]) null;
    }
}
