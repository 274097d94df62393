import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean needsRedraw;
    public static Sprite spriteBank[];
    public static Sprite spriteSets[];
    public static int gameState;
    public static int gameSubState;

    //audio
    public static boolean musicOn = true;

    //canvas flags
    public static boolean isPaused = false;
    public static boolean paused = false;

    public static String statusText = null;

    public static int[] cheatSequence = {0x80000, 2, 512, 128, 512};
    public static boolean paused2 = false;
    public static int scrollX;
    public static int scrollY;
    public static int tickCount2;
    public static boolean blinkOn3 = false;
    public static boolean pendingFlag = false;
    public static boolean activeFlag = false;
    public static boolean enabledFlag = true;

    //rendering
    public static Image bufferImage;
    public static Graphics backBuffer;
    public static Image bufferImage2;
    public static Graphics spriteGraphics;

    //packed clip rects
    public static long timestamps[];
    public static int clipCount;

    public static byte Data[];
    public static int Data_UnitCount;
    public static short Data_Flag[];
    public static byte Data_Count[];

    public static int mapWidth;
    public static Sprite effects[] = new Sprite[40];

    public static int currentPage;
    public static Actor actors[] = new Actor[200];

    public static int size;
    public static short shortTable[];
    public static boolean actorAlive[];
    public static short actorY[];
    public static int actorState[];
    public static byte actorDirs[];
    public static int actorHp[];
    public static int actorTimers[];
    public static int actorSpeeds[];
    public static int actorFrames[];
    public static int actorRanges[];

    public static int selectIndex;
    public static int selectCount;
    public static int scrollOffset;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean toggleFlag = false;
    public static boolean slotFlags[];
    public static int loopCounter;

    public static short frameOffsets[][] = new short[20][];

    public static int stageIndex;
    public static int sceneIndex;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;
    public static int pageIndex;
    public static int pageCount;
    public static int textIndex;
    public static int textCount;
    public static int fadeValue;
    public static int fadeStep;
    public static int loadStep;
    public static int loadTotal;

    public static Actor actors2[][];
    public static Actor spriteGrid[][];
    public static Actor dynamicLayers[][];
    public static Actor player;

    public static int animFrames[][] = null;

    public static byte animFlags[] = new byte[4];

    public static int saveSlot;
    public static long RunFrameCount;

    public static int heldKeys;
    public static int inputMask;


    private static void startUp() {
        // animFlags[2] goes from 0 to 1 on the first run and is 2 after that.
        int GS = (animFlags[2] == (byte)0) ? 1 : 2;
        animFlags[2] = (byte) GS;
        player.values[13] = 1;

        writeSaveData();
        saveState(false, 0);

        try {
            String tmp = ((MIDlet)GloftGREY.midlet).getAppProperty("URL-IGE");
            if (tmp != null)
                statusText = tmp;
        } catch (Exception e) {

        }


        // musicOn is false only when IGE-Stay-On-Click was "1". In that case the game starts here.
        if (!musicOn) {
            startGame();
            setState(7, 1);
        }
    }

       private static void startGame(){
    paused = true;

    resumeChannels();

    renderHud();
    popState();

       }

       private static void readAppProperties() {
    isPaused = false;
    try {
        String tmp1 = ((MIDlet)GloftGREY.midlet).getAppProperty("URL-IGE");
        String tmp2 = ((MIDlet)GloftGREY.midlet).getAppProperty("IGE-Stay-On-Click");

        if (tmp1 != null) {
            // URL-IGE counts as set unless it is empty, "0" or "NO" in any case. On any exception
            // isPaused stays false.
            if (tmp1.length() == 0 || tmp1.compareTo("0") == 0  || tmp1.toUpperCase().compareTo("NO") == 0) {
                //do nothing
            } else {
                isPaused = true;
            }
        }

        if (tmp2 != null) {
            // Only an exact "1" for IGE-Stay-On-Click clears musicOn.
            if (tmp2.length() == 0 || tmp2.compareTo("1") != 0) {
                //do nothing
            } else {
                musicOn = false;
            }
        }
    } catch (Exception e) {return;}
       }

       private static void trackKeyCombo(int keyCode) {
    if (!paused2 )  {
        // scrollX counts how many entries of cheatSequence have matched so far. Any key that
        // misses resets it to 0, even if that key matches the first entry.
        if ((keyCode & cheatSequence[scrollX]) != 0) {
            scrollX++;
            if (scrollX >= cheatSequence.length) {
                // When the whole sequence has matched, paused2 stays true, so trackKeyCombo stops
                // reacting and handleKeyPress starts.
                paused2 = true;
                animFlags[0] = 2;
                animFlags[1] = 2;
                animFlags[3] = 2;

                writeSaveData();

                initLayout();

                markRedraw();

                playSound(21);
            }
        } else {
            scrollX = 0;
        }
    }
       }

       private static void handleKeyPress(int keyCode) {
           int sectionIndex;
           int sectionBase;

    if (paused2) {
        if ((keyCode & 128) != 0) {
            player.values[9] = 500;
        } else if ((keyCode & 512) != 0) {
            sectionIndex = findSectionIndex(player);
            sectionBase = getSectionStart(sectionIndex);

            player.values[4] = sectionBase;
        }
    }
}

       private static void drawDebugBrowser(Graphics g) {
    if ((inputMask & 0x4020) != 0) {
        blinkOn3 = !blinkOn3;
    }

    if ((inputMask & 0x404) != 0) {
        tickCount2 = 0;
        scrollY++;
        if (scrollY >= frameOffsets.length)
            scrollY = 0;
        needsRedraw = true;
    } else if ((inputMask & 0x900) != 0) {
        tickCount2 = 0;
        scrollY--;
        if (scrollY < 0)
            scrollY = frameOffsets.length - 1;
        needsRedraw = true;
    } else if (((inputMask|(blinkOn3?heldKeys:0)) & 0x2040) != 0) {
        tickCount2++;
        // Every row of frameOffsets must be allocated before the browser steps through text,
        // because the rows start out null.
        if (tickCount2 >= frameOffsets[scrollY].length) {
            tickCount2 = 0;
            scrollY++;
            if (scrollY >= frameOffsets.length)
                scrollY = 0;
        }
        needsRedraw = true;
    } else if (((inputMask|(blinkOn3?heldKeys:0)) & 0x1010) != 0) {
        tickCount2--;
        if (tickCount2 < 0) {
            scrollY--;

            if (scrollY < 0)
                scrollY = frameOffsets.length - 1;
            tickCount2 = frameOffsets[scrollY].length - 1;
        }
        needsRedraw = true;
    }
    if (needsRedraw) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);

        g.setColor(0xffffff);
        g.drawString("pack = " + scrollY + ", text = " + tickCount2 + "(ods index = " + (tickCount2 + 2) + ")", 0, 0, 0);
        drawSprite(g, spriteSets, null, scrollY, tickCount2, 0, 0, 0, 240, 320, 0, 3);

        needsRedraw = false;
    }
       }

       // buffer mgmt
       private static void createBuffers(int w, int h) {
    bufferImage = Image.createImage(w, h);
    backBuffer = bufferImage.getGraphics();

    bufferImage2 = Image.createImage(1, 1);
    spriteGraphics = bufferImage2.getGraphics();
       }

       private static void clearBuffer(int color) {
    backBuffer.setColor(color);
    backBuffer.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
       }

       private static void drawBuffer(Graphics g) {
    g.drawImage(bufferImage, 0, 0, 0);
       }

       private static void drawBufferAt(Graphics g, int x, int y) {
    g.drawImage(bufferImage, x, y, 0);
       }

       private static void releaseBuffers() {
    bufferImage = null;
    backBuffer = null;
       }

       private static void setBufferClip()  {
    backBuffer.setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
       }

       private static void initClipRects() {
    timestamps = new long[20];
    clipCount = 0;
       }

       private static void resetClipRects() {
    clipCount = 0;
       }

       private static void addClipRect(int x, int y, int w, int h) {
           boolean inCanvas = false;

    inCanvas = rectsOverlap(x, y, w, h,
        0, 0, 240, 320);

    // Only 20 rectangles fit in timestamps. Later ones are dropped without notice until
    // resetClipRects or applyClipRects sets clipCount back to 0.
    if (clipCount < 20 && inCanvas) {
        //adjust coords to be inside canvas bounds
        if (x < 0) {
            w = w - (0 - x);
            x = 0;
        }

        if (x + w > 240)
            w = w - (x + w - 240);

        if (y < 0) {
            h = h - (0 - y);
            y = 0;
        }

        if (y + h > 320)
            h = h - (y + h - 320);

        //only store positive dimensions
        if (w > 0 && h > 0) {
            // Each rectangle is packed into one long as four 16-bit fields: x in bits 0-15, y in
            // 16-31, w in 32-47, h in 48-63. For example x=10, y=20, w=30, h=40 gives
            // 0x0028001E0014000A.
            timestamps[clipCount] = x & 0xFFFF;
            timestamps[clipCount] |= ((long)(y & 0xFFFF)) << 16;
            timestamps[clipCount] |= (((long)w) & 0xFFFF) << 32;
            timestamps[clipCount] |= (((long)h) & 0xFFFF) << 48;
            clipCount++;
        }
    }
       }

       private static void addSpriteClip(Sprite2 sprite) {
           int bounds[] = sprite.getBounds();

    addClipRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
       }

       private static void applyClipRects(Graphics g) {
           int i;

    if (clipCount > 0) {
        for (i = 0; i < clipCount; i++) {
            // The (short) casts keep only the low 16 bits of x and y. This works because
            // addClipRect never stores negative values.
            g.setClip((short)timestamps[i], (short)(timestamps[i] >>> 16), (short)(timestamps[i] >>> 32  & 0xFFFF), (short)(timestamps[i] >>> 48 & 0xFFFF));
            // The whole back buffer is drawn once for each rectangle, and the clip limits what
            // reaches the screen.
            drawBuffer(g);
        }
        clipCount = 0;
        // The full-canvas clip is restored so later drawing is not confined to the last rectangle.
        g.setClip(0, 0, 240, 320);
    }
       }

       private static void clearSceneCache() {
           int i;

    // mapWidth is the number of filled effects slots, at most 40.
    for (i = 0; i < mapWidth; i++) {
        effects[i] = null;
    }

    mapWidth = 0;
       }

       private static Sprite getCachedScene(int index) {
    return effects[index];
       }

       private static void releaseLayers(Actor layers[]) {
           int i;

    if (layers != null) {
        for (i = 0; i < layers.length; i++) {
            addLayer(layers[i]);
        }
    }
       }

       private static void releaseAllLayers() { //add layers to the layer list
           int i, j;

    // The order sets the slot indices that findLayerIndex returns: grid layers first, then dynamic
    // layers, then flagged actors, then the player. Null entries are skipped.
    for (i = 0; i < spriteGrid.length; i++) {
        releaseLayers(spriteGrid[i]);
    }

    for (i = 0; i < dynamicLayers.length; i++) {
        releaseLayers(dynamicLayers[i]);
    }

    for (i = 0; i < actors2.length; i++) {
        for (j = 0; j < actors2[i].length; j++) {
            if (actors2[i][j].values[6] == 1)
                addLayer(actors2[i][j]);
        }
    }

    addLayer(player);
       }

       private static void addLayer(Actor layer) {
    // The list holds at most 200 layers. Any extra layer is dropped with a warning.
    if (layer != null && currentPage < actors.length)
        actors[currentPage++] = layer;
    else if (currentPage >= actors.length) {
        System.out.println("WARNING: m_objLayerList too small, increase GameCinematicsDefs.k_MAX_OBJ_LAYER_LIST_ITEMS constant");
    }
       }

       private static int findLayerIndex(int layerId) {
           int i;

    for (i = 0; i < currentPage; i++) {
        if (actors[i] != null && actors[i].layerId == layerId)
            return i;
    }

    new StringBuffer().append("WARNING: ObjLayerId ").append(layerId).append(" isn't in m_objLayerList").toString();

    return -1;
       }

       private static void clearLayerList() {
           int i;

    for (i = 0; i < currentPage; i++) {
        actors[i] = null;
    }

    currentPage = 0;
       }



       private static void resetAll() {
    // Layer slots are cleared first because lanes refer to layers by slot index.
    clearLayerList();
    clearSceneCache();

    Data = null;
    shortTable = null;
    actorAlive = null;
    actorY = null;
    actorState = null;
    actorDirs = null;
    actorHp = null;
    actorTimers = null;
    actorSpeeds = null;
    actorFrames = null;
    actorRanges = null;
    Data_Flag = null;
    Data_Count = null;
       }

       private static void loadScript(byte data[]) {
    int i, j, k;
    // Offsets are held in shorts, so every lane must start within the first 32767 bytes of the
    // script.
    short pos;

    if (data != null) {
        Data = data;
    } else {
        return;
    }

    pos = 0;

    // Script layout: a unit count byte, then for each unit a 2-byte id and a lane count byte. Each
    // lane has a type byte, a flag byte, a 2-byte tag if the type is 2 or 3, a 2-byte line count,
    // and then its lines.
    Data_UnitCount = (int)Data[pos++];

    Data_Flag = new short[Data_UnitCount];
    Data_Count = new byte[Data_UnitCount];
    size = 0;

    for (i = 0; i < Data_UnitCount; i++) {
        Data_Flag[i] = readShort(Data, pos);
        pos += 2;

        Data_Count[i] = Data[pos++];

        // size is the total lane count over all units. All the per-lane arrays below are indexed
        // by lane.
        size += (int)Data_Count[i];
    }

    shortTable = new short[size];
    actorAlive = new boolean[size];
    actorY = new short[size];
    actorState = new int[size];
    actorDirs = new byte[size];
    actorHp = new int[size];
    actorTimers = new int[size];
    actorSpeeds = new int[size];
    actorFrames = new int[size];
    actorRanges = new int[size];

    int type;

    for (i = 0; i < size; i++) {
        shortTable[i] = pos;
        actorDirs[i] = Data[pos++];
        actorHp[i] = Data[pos++];

        if (actorDirs[i] == 2 || actorDirs[i] == 3) {
            pos += 2;
        }

        short lineCount = readShort(Data, pos);
        pos += 2;

        for (j = 0; j < lineCount; j++) {
            // Each line has a 2-byte time, a value count byte, and then commands. Each command is
            // a type byte followed by a payload whose size depends on the type.
            pos += 2; //timing value

            short valCount = Data[pos++];

            for (k = 0; k < valCount; k++) {
                type = (int)Data[pos++];

                // These payload sizes must match the ones updateLayer consumes, or lanes fall out
                // of step. A type missing here is treated as having no payload.
                switch (type) {
                    case 41:
                        pos += 4;
                        break;
                    case 24:
                        pos += 4;
                        break;
                    case 31:
                    case 34:
                    case 21:
                    case 11:
                    case 12:
                        pos += 4;
                        break;
                    case 23:
                        pos += 4;
                        break;
                    case 43:
                        pos += 4;
                        break;
                    case 44:
                        pos += 4;
                        break;
                    case 22:
                    case 42:
                        pos += 1;
                        break;
                    case 13:
                        pos += 5;
                        break;
                    case 35:
                        pos += 6;
                        break;
                    case 36:
                        pos += 8;
                        break;
                    case 37:
                    {
                        // The reference is rewritten in place inside data, so animFrames must be
                        // set first. Loading the same array twice would remap the value again.
                        short ref = readShort(Data, pos);
                        ref = (short) found(animFrames, ref);
                        writeShort(Data, pos, ref);
                        pos += 2;
                        break;
                    }
                    case 38:
                        pos += 4;
                        break;
                    case 39:
                        pos += 6;
                        break;
                    case 32:
                        pos += 2;
                        break;
                }
            }
        }

        // actorY holds the lane's length in bytes. shortTable + actorY marks where the lane ends.
        actorY[i] = (short)(pos - shortTable[i]);
    }
       }

       private static void setLayerState(int laneId, boolean broadcast) {
           int tag;

    if ((laneId < size) && (laneId > -1)) {
        resetLayer(laneId);

        actorAlive[laneId] = true;
        // Whatever the lane type, commandStart ends up at the first line. The optional tag and the
        // line count are skipped.
        int commandStart = shortTable[laneId] + 2; //skip type and flag bytes
        switch (actorDirs[laneId]) {
            case 2:
                tag = readShort(Data, commandStart);
                commandStart += 2;

                // A type 2 lane drives an existing layer found by id. If the id is not found, the
                // lane's slot stays -1 and updateLayer ignores it.
                actorTimers[laneId] = findLayerIndex(tag);
                if (actorTimers[laneId] > -1)
                    setActorFrame(actors[actorTimers[laneId]], laneId);
                break;
            case 3:
                tag = readShort(Data, commandStart);
                commandStart += 2;

                // A type 3 lane makes a new layer from a cached scene and records the slot it is
                // about to fill.
                actorTimers[laneId] = currentPage;
                addLayer(new Actor(new Sprite2(getCachedScene(tag), 0, 0, null), -1, -1, null));
                break;
        }

        commandStart += 2; //line count

        actorSpeeds[laneId] = commandStart;

        // Bit value 2 of the lane flags makes the lane start again once its last line has run.
        actorHp[laneId] = (broadcast)? actorHp[laneId] | 2 : actorHp[laneId] & ~2;
    }
       }

       private static void resetLayer(int laneId) {
    if ((laneId < size) & (laneId > -1)) {
        actorAlive[laneId] = false;

        actorFrames[laneId] = 0;
        actorRanges[laneId] = 0;

        // An actorSpeeds of -1 means the lane is not running.
        actorSpeeds[laneId] = -1;
        actorState[laneId] = 0;
    }
       }


       private static void resetAllLayers() {
    for (int i = 0; i < size; i++) {
        resetLayer(i);
    }
       }

       private static void updateLayer(int laneId, int logicFlag) {
           int dt, freq, type, clock, commandStart, lastTime;

    clock = (int)RunFrameCount;

    if (laneId < size && laneId > -1 && actorSpeeds[laneId] > -1 && actorTimers[laneId] > -1) {
        freq = actorState[laneId] + clock;
        dt = actorState[laneId];

        boolean done = false;
        do {
            commandStart = actorSpeeds[laneId];
            // Stored times are scaled by 90. A stored 10 becomes 900, compared against the lane
            // time plus the current frame count.
            lastTime = readShort(Data, commandStart) * 90;
            commandStart += 2;

            // A line runs once the lane time reaches its scaled time. Several overdue lines can
            // run in a single call.
            if (freq >= lastTime) {
                dt = actorState[laneId];
                actorState[laneId] = lastTime;

                type = (int)Data[commandStart++] & 0xFF;

                for (int k = 0; k < type; k++) {
                    switch ((int)Data[commandStart++] & 0xFF) {
                        case 41:
                        {
                            short val1 = readShort(Data, commandStart);
                            commandStart += 2;

                            short val2 = readShort(Data, commandStart);
                            commandStart += 2;

                            // Coordinates from commands 41 and 21 are shifted into 14-bit fixed
                            // point. For example, 3 becomes 49152.
                            Sprite2 temp = actors[actorTimers[laneId]].sprite;
                            setObjectPosition(temp, val1, val2);
                        }
                        break;
                        case 24:
                        	commandStart += 4;
                        	break;
                        case 34:
						case 31:
						case 11:
						case 12:
                            commandStart += 2;
                            commandStart += 2;
                            break;
                        case 23:
                            // Command 23 skips its payload and then sets the replay bit, the same
                            // as command 50.
                            commandStart += 4;
                            // fall through
                        case 50:
                            actorHp[laneId] = actorHp[laneId] | 2;
                            break;
                        case 21:
                        {
                            int val1 = readShort(Data, commandStart) << 14;
                            commandStart += 2;

                            int val2 = readShort(Data, commandStart) << 14;
                            commandStart += 2;
                            int w = actors[actorTimers[laneId]].sprite.getWidth();
                            int h = actors[actorTimers[laneId]].sprite.getHeight();

                            moveActor(actors[actorTimers[laneId]], val1, val2);
                            // When tryMove reports done, the loop stops after this line's
                            // commands.
                            done = tryMove(actors[actorTimers[laneId]], laneId, w, h, dt, logicFlag);
                        }
                        break;
						case 35:
						{
							commandStart += 2;
                            commandStart += 2;
                            int val1 = 0;
                            commandStart += 2;
						}
                        	break;

						case 36:
						{
                        	commandStart += 2;
                            commandStart += 2;
                            int val1 = 0;
                            commandStart += 2;
                            commandStart += 2;
						}
                        	break;

                        case 22:
                        {
                            int val = (int)Data[commandStart++] & 0xFF;
                            actors[actorTimers[laneId]].sprite.setFrame(val);
                        }
                        break;
                        case 13:
                            commandStart += 1;
                            commandStart += 2;
                            commandStart += 2;
                            break;
                        case 42:
                        {
                        	int val = (int)Data[commandStart++] & 0xFF;
                            actors[actorTimers[laneId]].sprite.setFrame(val);
                        }
                        break;
						case 32:
							commandStart += 2;
							break;

						case 37:
						{
							short scriptIndex = readShort(Data, commandStart);
                            commandStart += 2;
                            runScript(scriptIndex);
                        }

						break;

						case 44:
							commandStart += 4;
                        	break;

						case 43:
							commandStart += 4;

							break;


						case 38:
							commandStart += 2;
                            commandStart += 2;
							break;

						case 39:
							commandStart += 2;
                            commandStart += 2;
                            commandStart += 2;
							break;
                    }
                }

                // A continue inside a do-while goes to the loop condition, not back to the top. So
                // every continue here still depends on done, actorSpeeds and freq.
                if (done)
                    continue;

                if (commandStart < shortTable[laneId] + actorY[laneId]) {
                    actorSpeeds[laneId] = commandStart;

                    int intpTimeA = actorState[laneId];
                    int intpTimeB = readShort(Data, commandStart) * 90;
                    // This skips the next line's 2-byte time and its value count byte. Only that
                    // line's first command is examined.
                    commandStart += 3;

                    int actionType = (int)Data[commandStart++] & 0xFF;

                    //only a following move command is interpolated
                    switch ((int)actorDirs[laneId]) {
                        case 2:
                            if (actionType != 21)
                                continue;
                            break;
                        case 3:
                            if (actionType != 41)
                                continue;
                            break;
                        default:
                            continue;
                    }

                    int moveX = readShort(Data, commandStart) << 14;
                    commandStart += 2;

                    int moveY = readShort(Data, commandStart) << 14;

                    Sprite2 temp = actors[actorTimers[laneId]].sprite;

                    //interpolate A(x) and B(x) to get trajectory speed
                    actorFrames[laneId] = (moveX - temp.x) / (intpTimeB - intpTimeA + 1);
                    actorRanges[laneId] = (moveY - temp.y) / (intpTimeB - intpTimeA + 1);
                    continue;
                }

                // freq is cleared when the lane has run out of lines, so the loop condition ends
                // this call.
                freq = 0;

                if ((actorHp[laneId] & 2) != 0) {
                    // setLayerState clears the lane time, so a looping lane starts again from its
                    // first line on the next call.
                    setLayerState(laneId, true); //this replays
                    continue;
                }

                actorSpeeds[laneId] = -1; //execution over
            } else {
                // Only lanes with flag bit value 1 move between lines. Without it, a lane only
                // changes when a line becomes due.
                if ((actorHp[laneId] & 1) == 0)
                    continue;

                // Type 0 lanes only advance their time. Types 2 and 3 move their layer by velocity
                // times the elapsed time.
                switch ((int)actorDirs[laneId]) {
                    case 0:
                        actorState[laneId] = freq;
                        break;
                    case 2:
                    case 3:
                    {
                        Sprite2 temp = actors[actorTimers[laneId]].sprite;
                        int w = temp.getWidth();
                        int h = temp.getHeight();

                        int ts = freq - actorState[laneId];
                        int x = temp.x + actorFrames[laneId] * ts;
                        int y = temp.y + actorRanges[laneId] * ts;

                        moveActor(actors[actorTimers[laneId]], x, y);
                        actorState[laneId] = freq;

                        done = tryMove(actors[actorTimers[laneId]], laneId, w, h, dt, logicFlag);
                        break;
                    }
                }
            }
        } while (!done && actorSpeeds[laneId] >= 0 && freq > actorState[laneId]);
    }
       }

       private static int findTrackIndex(int trackId) {
           int i;

   for (i = 0; i < Data_UnitCount; i++) {
       if (Data_Flag[i] == trackId)
           return i;
   }

       return -1;
       }

       private static int getTrackOffset(int trackIndex) {
           int i, t;

    t = trackIndex;

    if (t < Data_UnitCount && t > -1) {
        trackIndex = 0;
        // The offset is the sum of the lane counts of the earlier units. For example, counts
        // {3,2,4} give unit 2 an offset of 5.
        for (i = 0; i < t; i++) {
            trackIndex += Data_Count[i];
        }
    } else
        return -1;

    return trackIndex;
       }

       private static boolean activateTrack(int trackIndex) {
           int offset, k;

    if (trackIndex != -1) {
        offset = getTrackOffset(trackIndex);
        if (offset != -1) {
            for (k = 0; k < Data_Count[trackIndex]; k++) {
                // The lane's current replay bit is passed back in, so restarting does not change
                // looping. Each lane then advances one step straight away.
                setLayerState(offset + k, (actorHp[offset + k] & 2) != 0);
                updateLayer(offset + k, trackIndex);
            }
            return true;
        }
    }

    return false;
       }

       private static void deactivateTrack(int trackIndex) {
           int offset, k;

    if (trackIndex != -1) {
        offset = getTrackOffset(trackIndex);
        if (offset != -1) {
            for (k = 0; k < Data_Count[trackIndex]; k++) {
                resetLayer(offset + k);
            }
        }
    }
       }

       private static void markLayerDone(int laneId) {
           Actor o = null;

    if (laneId > -1) {
        // Bit value 4 marks the lane as done.
        actorHp[laneId] |= 4;

        if (actorTimers[laneId] != -1) {
            o = actors[actorTimers[laneId]];
            if (o.type == 1 || o.type == 3) {
                // For object types 1 and 3, the sprite flag is stored in the upper 16 bits of the
                // lane flags.
                actorHp[laneId] = insertMasked(actorHp[laneId], 0xFFFF0000, o.sprite.flag);

                o.sprite.setFrame(1);
            }
        }
    }
       }
}
