import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static int         gameState;
    public static int         frameCounter2;
    public static Sprite[]    sprites;
    public static Sprite[]    spriteSets;
    public static Widget[]    widgets;
    public static int         subState;
    public static boolean     isActive         = true;
    public static int[]       flagMasks        = { 524288, 2, 512, 128, 512 };
    public static int         tickCount;
    public static boolean     isPaused         = false;
    public static Graphics    bufferGraphics;
    public static Image       bufferImage;
    public static long[]      timeStamps;
    public static int         viewWidth;
    public static int         viewHeight;
    public static int[]       keyCodes;
    public static int         menuIndex;
    public static int         menuCount;
    public static int         menuTop;
    public static int[][]     layoutTable      = { { 0, 1, 3, 0, 160, 8 }, { 0, 1, 3, 0, 160, 8 } };
    public static int         scrollX;
    public static int         scrollY;
    public static boolean     needsRepaint     = false;
    public static int         timerValue;
    public static boolean[]   soundFlags;
    public static Player[]    channelPlayers;
    public static Player[]    musicPlayers;
    public static byte[]      soundData;
    public static int[]       scoreDigits      = new int[10];
    public static int         score;
    public static long[]      timeLog          = new long[20];
    public static int         levelIndex;
    public static int         drawDepth;
    public static int         drawLayer;
    /**
     * The camera uses fixed point with 14 fraction bits, so >> 14 gives pixels.
     */
    public static int         cameraX;
    public static int         cameraY;
    public static int         hitCount         = 0;
    public static Actor       player;
    public static byte[][][]  mapLayers;

    public static int[][]     animFrames       = null;
    public static int[]       animTimes        = null;
    public static byte[][]    animBlocks       = null;

    public static short[]     animShorts;
    public static short[]     animTypes;
    public static byte[]      animBytes;                // pairs of [state,value]: state==1 marks an active node
    public static short[]     animKeys;
    public static byte[]      animMasks;
    public static byte[]      animLens;
    public static int[]       animOffsets;
    public static byte[]      animHeads;
    public static int[]       animDurations;
    public static byte[]      animTails;

    public static long[]      actionStack;
    public static int         actionTop;
    public static int         codePos;
    public static int         actionParamLow;
    public static int         actionParamHigh;
    public static Actor       activeSprite;
    public static boolean     hasTarget;
    public static int         targetX;
    public static int         targetY;

    public static int         cursorTarget     = -1;
    public static int         loadSlot         = -1;
    public static int         cameraPosX;
    public static int         cameraPosY;
    public static int         cameraOffsetX;
    public static int         cameraOffsetY;
    public static int         cameraExtraY;
    public static int         rangeSpan;
    public static int         bossLevel        = -1;
    public static int         bossStage;
    public static int         bossTimer;

    public static int         lastPhase                = -1;
    public static int         pendingSecond            = -1;
    public static short[]     actionQueue;
    public static byte[]      actionFlags;
    public static int         activeCount3;
    public static int         countC;
    /**
     * updateSelection2 reads only the first countC entries.
     */
    public static Actor[]     drawList                 = new Actor[50];
    public static Actor       dragEntity               = null;
    public static Actor       extraUnit                = null;

    public static Image[]     images;


    private static void drawWorld(Graphics graphics) {
        drawBackground(graphics);
        boolean shadowed = widgets[6].direction == 9;
        widgets[6].draw(graphics);
        widgets[28].draw(graphics);

        byte[] spec = sprites[11].getFrameData(33, 1);
        // The camera is moved temporarily so the player lands at screen pixel (120 + spec[0], 160
        // + spec[1]). The shift applies to the sum because + binds tighter than <<. The camera is
        // restored before the other actors are drawn.
        int origCamX = cameraX;
        int origCamY = cameraY;
        cameraX = player.sprite.x - (120 + spec[0] << 14);
        cameraY = player.sprite.y - (160 + spec[1] << 14);
        player.paint(graphics, false);
        drawRound(graphics);
        cameraX = origCamX;
        cameraY = origCamY;
        Actor unit = getSlotActor(1);
        unit.draw(graphics);
        if (drawDepth >= 2) {
            Actor projectile = getSlotActor(5);
            // With slot 5 empty, slot 2 is drawn in its place along with slots 3 and 4, and the
            // cell after the player's section is set.
            if (projectile == null) {
                projectile = getSlotActor(2);
                Actor atk = getSlotActor(3);
                Actor def = getSlotActor(4);
                atk.draw(graphics);
                def.draw(graphics);
                int sec = findSectionIndex(player);
                setCellPosition(0, sec + 1);
            }
            // Draw flag 4 applies only to this actor and is reset afterwards.
            setDrawFlags(4);
            projectile.draw(graphics);
            setDrawFlags(0);
        }
        widgets[7].draw(graphics);
        // Shown on two frames out of every four.
        if (drawDepth >= 3 && (frameCounter2 % 4) < 2) {
            if (shadowed) {
                spriteSets[0].setFrame(0);
            } else {
                spriteSets[0].setFrame(1);
            }
            drawPage(graphics, spriteSets, null, 0, 8, 0, 120, 300, 1);
        }
    }


    /**
     * Loads resource 5 as records, each made of one skipped byte, a slot count, a 4-byte start
     * value and count-1 data bytes. Example: a count of 3 gives a 7-byte record whose int goes to
     * animTimes and whose 2 bytes go to animBlocks.
     */
    private static void freeNodesAndSections() {
        byte[] res = readResourceEntry(5);
        int pos = 0;
        int rec = 0;
        int recSize = 0;
        // first pass: count records; every record has the same size
        while (pos < res.length) {
            pos++;
            recSize = res[pos++];
            pos += 4;
            pos += (recSize - 1) * 1;
            rec++;
        }
        animTimes = new int[rec];
        // Rows are sized from the last record's count. An empty resource leaves recSize at 0, and
        // the -1 row length throws NegativeArraySizeException.
        animBlocks = new byte[rec][recSize - 1];
        pos = 0;
        int idx = 0;
        while (pos < res.length) {
            pos++;
            int slots = res[pos++];
            for (int j = 0; j < slots; j++) {
                if (j == 0) {
                    animTimes[idx] = readInt(res, pos);
                    pos += 4;
                } else {
                    animBlocks[idx][j - 1] = res[pos];
                    pos++;
                }
            }
            idx++;
        }
    }

    private static void unloadSections() {
        animTimes = null;
        if (animBlocks != null) {
            for (int i = 0; i < animBlocks.length; i++) {
                animBlocks[i] = null;
            }
        }
        animBlocks = null;
    }


    public static int sectionCount() {
        int n = 0;
        if (animTimes != null) {
            n = animTimes.length;
        }
        return n;
    }


    /**
     * Counts the sections whose start is at or below attribute 4, so with ascending starts the
     * result is the first later section, clamped to the last. Example: starts {0,100,200} with 150
     * give 2, and 250 also gives 2. A null actor or table gives 0, and an empty table gives -1.
     */
    public static int findSectionIndex(Actor actor) {
        int result = 0;
        if (actor != null && animTimes != null) {
            int j2 = 0;
            while (j2 < animTimes.length && animTimes[j2] <= actor.attributes[4]) {
                j2++;
            }
            result = j2;
            if (result >= sectionCount()) {
                result = sectionCount() - 1;
            }
        }
        return result;
    }


    /**
     * Out-of-range indexes read as 0, but animBlocks must be loaded.
     */
    private static int getSectionByte(int sectionIdx, int subIdx) {
        byte v = 0;
        if (sectionIdx >= 0 && sectionIdx < animBlocks.length && subIdx >= 0 && subIdx < animBlocks[sectionIdx].length) {
            v = animBlocks[sectionIdx][subIdx];
        }
        return v;
    }


    private static int getSectionStart(int idx) {
        int a = 0;
        if (idx >= 0 && idx < animTimes.length) {
            a = animTimes[idx];
        }
        return a;
    }


    /**
     * Keys start at -1 and sizes at 0, so an unfilled node's range matches no kind.
     */
    private static void allocNodes(int a, int b) {
        animShorts = new short[a];
        animTypes = new short[b];
        animBytes = new byte[a * 2];
        animKeys = new short[a];
        animMasks = new byte[a];
        for (int i = 0; i < a; i++) {
            animKeys[i] = -1;
        }
    }


    private static void freeNodes() {
        animShorts = null;
        animTypes = null;
        animBytes = null;
        animKeys = null;
        animMasks = null;
    }


    /**
     * Node idx's members start at index a of animTypes. The starts must ascend, because
     * processNodesByType ends each node's members where the next node's start begins. The node is
     * reset to inactive with value -1.
     */
    private static void setNodeHead(int idx, int a) {
        int i = 0;
        animShorts[idx] = (short) a;
        int b = idx * 2;
        animBytes[b + 0] = (byte) i;
        animBytes[b + 1] = (byte) -1;
    }


    private static void setNodeNext(int idx, int a) {
        animTypes[idx] = (short) a;
    }


    private static void setNodeOffset(int idx, int a) {
        animKeys[idx] = (short) a;
    }


    private static void setNodeSize(int idx, int a) {
        animMasks[idx] = (byte) a;
    }


    private static void markNodeActive(int idx) {
        int k = idx * 2;
        animBytes[k + 0] = (byte) 1;
        animBytes[k + 1] = (byte) activeCount3;
        addScoreDigit(4, 1);
    }


    /**
     * Runs the members of active nodes whose stored value equals a. The value is a signed byte, so
     * an a above 127 never matches. The last node runs to the end of animTypes, and negative
     * members are skipped. Each code is run through runConditional until that returns true.
     */
    private static void processNodesByType(int a) {
        int total = animShorts.length;
        for (int i = 0; i < total; i++) {
            int e = i * 2;
            if (animBytes[e + 0] != 1 || animBytes[e + 1] != a) {
                continue;
            }
            int n = ((i < total - 1) ? animShorts[i + 1] : animTypes.length) - animShorts[i];
            int start = animShorts[i];
            for (int j = 0; j < n; j++) {
                short c;
                if ((c = animTypes[start++]) >= 0) {
                    boolean pop = startCode(c);
                    while (!pop) {
                        pop = runConditional();
                    }
                }
            }
        }
    }


    /**
     * Lowers the values of active nodes that exceed a2 down to a2, reading the value as unsigned.
     * A stored 200 reads as -56 in processNodesByType but as 200 here.
     */
    private static void clampNodeFlags(int a2) {
        for (int i = 0; i < animBytes.length; i += 2) {
            if (animBytes[i + 0] != 1 || (animBytes[i + 1] & 255) <= a2) {
            } else {
                animBytes[i + 1] = (byte) a2;
            }
        }
    }


    private static void updateObjectGrid(Actor[][] grid) {
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                updateObjectState(grid[i][j]);
            }
        }
    }


    /**
     * Picks an indicator frame of sprites[3] for the object. It is 32 for types 5 and 6, 33 when
     * the object has a 153 action, 31 when its attribute 6 falls in an inactive node's range, and
     * -1 otherwise. Kind 11 keeps the frame and position in attributes 12 to 14, and other kinds
     * in 18 to 20.
     */
    private static void updateObjectState(Actor a) {
        int kind = a.attributes[6];
        int idx = 18;
        int x = 19;
        int y = 20;
        if (a.kind == 11) {
            idx = 12;
            x = 13;
            y = 14;
        }
        a.attributes[idx] = -1;
        if (a.attributes[8] == 0) {
            return;
        }
        boolean special = false;
        if (special = isSpecialType(kind)) {
            a.attributes[idx] = 32;
        } else {
            int f = -1;
            if (a.attributes[6] >= 0) {
                f = findOffset(a, 153);
            }
            if (f < 0) {
                int b = 0;
                for (int j2 = 0; j2 < animKeys.length; j2++) {
                    if (animBytes[b + 0] == 0) {
                        if (kind >= animKeys[j2] && kind < animKeys[j2] + (animMasks[j2] & 255)) {
                            a.attributes[idx] = 31;
                            break;
                        }
                    }
                    b += 2;
                }
            } else {
                a.attributes[idx] = 33;
            }
        }
        if (a.attributes[idx] >= 0) {
            if (a.sprite.frames != null) {
                int[] b4 = a.sprite.getBounds();
                // The position is the top centre of the bounds, relative to the sprite offset.
                a.attributes[x] = ((b4[0] + b4[2]) >> 1) - a.sprite.getOffsetX();
                a.attributes[y] = b4[1] - a.sprite.getOffsetY();
            } else {
                // 1000 marks a position not yet computed. drawObjectIndicator fills it in from the
                // bounds when drawing.
                a.attributes[x] = 1000;
                a.attributes[y] = 1000;
            }
        }
    }


    private static boolean isSpecialType(int a) {
        boolean b = false;
        if (a == 5 || a == 6) {
            b = true;
        }
        return b;
    }


    private static void drawObjectIndicator(Graphics g, Actor a) {
        int idx = 18;
        int x = 19;
        int y = 20;
        if (a.kind == 11) {
            idx = 12;
            x = 13;
            y = 14;
        }
        if (a.attributes[idx] >= 0) {
            if (a.attributes[x] == 1000 || a.attributes[y] == 1000) {
                int[] b4 = a.sprite.getBounds();
                a.attributes[x] = ((b4[0] + b4[2]) >> 1) - a.sprite.getOffsetX();
                a.attributes[y] = b4[1] - a.sprite.getOffsetY();
            }
            // Converts the camera from 14-bit fixed point to pixels before subtracting it.
            int px = a.sprite.getOffsetX() + a.attributes[x] - (cameraX >> 14);
            int py = a.sprite.getOffsetY() + a.attributes[y] - (cameraY >> 14) + 0;
            sprites[3].draw(g, a.attributes[idx], px, py, 0);
        }
    }


    /**
     * Counting pass that walks one block without writing. It adds to c: c[0] counts 101 entries,
     * c[1] 102 records, c[2] offsets rows (102 only when w), c[3] 103 blocks, c[5] animHeads
     * bytes, c[6] the queue size and c[7] nodes when x. Returns the position of the first byte
     * below 101.
     */
    private static int skipScriptBlock(byte[] s, int p, int[] c, boolean w, boolean x) {
        boolean run = true;
        int pos = p;
        while (run && pos < s.length) {
            int opcode;
            if ((opcode = s[pos++] & 255) < 101) {
                run = false;
                pos--;
                continue;
            }
            if (opcode == 102 || opcode == 101) {
                // Only 101 and 102 carry a two-byte value before the count byte q. A 102 has no
                // payload to skip.
                pos += 2;
            }
            int q = s[pos++] & 255;
            switch (opcode) {
                case 101:

                    c[0]++;
                    c[2]++;
                    if (s[pos + 0] == 1) {
                        // The queue size is the highest slot seen plus one; for example, slot 4
                        // needs 5 entries.
                        if (s[pos + 1] + 1 > c[6]) {
                            c[6] = s[pos + 1] + 1;
                        }
                    }

                    if (x) {
                        c[7]++;
                    }

                    pos += q;
                    break;
                case 102:
                    c[1]++;
                    if (w) {
                        c[2]++;
                    }

                    break;
                case 103:

                    c[3]++;
                    pos += q;
                    break;
                default:
                    // Each action needs two header bytes plus q two-byte pairs; for example, q = 3
                    // reserves 8 bytes.
                    c[5] += (q << 1) + 2;
                    pos += (q << 1);
                    break;
            }
        }
        return pos;
    }


    /**
     * Sizes the script buffers from the counts, then zeroes c[0] to c[8] so compileScript can
     * reuse them as write cursors. c needs at least nine elements. animLens reserves seven bytes
     * for each 103 block.
     */
    private static void allocScriptBuffers(int[] c) {
        animLens = new byte[c[3] * 7];
        animOffsets = new int[c[1]];
        animHeads = new byte[c[5]];
        animDurations = new int[c[0]];
        animTails = new byte[c[0]];
        actionStack = new long[10];
        actionTop = -1;
        initActionQueue(c[6]);
        for (int i = 0; i < 9; i++) {
            c[i] = 0;
        }
    }


    private static void freeScriptBuffers() {
        animLens = null;
        animOffsets = null;
        animHeads = null;
        animDurations = null;
        animTails = null;
        actionStack = null;
        activeSprite = null;
    }


    /**
     * Second pass over the block that skipScriptBlock counted, writing into buffers sized from
     * those counts. c holds the write cursors: c[0] for 101 entries, c[1] for 102 records, c[2]
     * for offsets rows, c[3] for animLens, c[5] for animHeads, and c[7] and c[8] for node indexes.
     * Any change to how an opcode is laid out must be made in both passes.
     */
    private static int compileScript(byte[] s, int p, int[] c, boolean w, int[][] offsets, byte[] setersUsed, boolean x) {
        int pos = p;
        if (s != null) {
            boolean queued = false;
            boolean firstJump = true;
            boolean run = true;
            int actCnt = 0;
            while (run && pos < s.length) {
                int opcode;
                // A byte below 101 ends the block and is left unread for the caller.
                if ((opcode = s[pos++] & 255) < 101) {
                    run = false;
                    pos--;
                    continue;
                }

                short n = 0;
                if (opcode == 102 || opcode == 101) {
                    n = readShort(s, pos);
                    pos += 2;
                }
                int q = s[pos++] & 255;
                switch (opcode) {
                    case 101:

                        // Without w, 101 values go into offsets negated, and 102 records get no
                        // offsets row.
                        int scr = n;
                        if (!w) {
                            scr = 0 - scr;
                        }

                        offsets[c[2]][0] = scr;
                        offsets[c[2]++][1] = c[0];
                        // A payload that starts with 1 registers this entry in actionQueue at the
                        // slot given by its second byte, with its third byte as the flag.
                        if (s[pos + 0] == 1) {

                            actionQueue[s[pos + 1]] = (short) c[0];
                            actionFlags[s[pos + 1]] = s[pos + 2];
                        }

                        // When nodes are being built, each 101 entry becomes the next member of
                        // node c[7].
                        if (x) {
                            setNodeNext(c[7], c[0]);
                            c[7]++;
                        }

                        // An entry records where its actions start in animHeads. animTails counts
                        // the actions as they follow.
                        animDurations[c[0]] = c[5];
                        animTails[c[0]++] = (byte) 0;
                        queued = true;
                        pos += q;
                        break;
                    case 102:

                        if (w) {
                            offsets[c[2]][0] = n;
                            offsets[c[2]++][1] = c[1];
                        }

                        if (x) {
                            // The node's key is the index of its first 102 record and its size is
                            // the number of 102 records. updateObjectState tests an object's
                            // attribute 6 against that span.
                            if (firstJump) {
                                setNodeOffset(c[8], c[1]);
                                firstJump = false;
                            }

                            actCnt++;
                        }

                        animOffsets[c[1]++] = c[3];
                        queued = false;
                        break;
                    case 103:

                        // A 103 block holds its q raw bytes, then the animHeads position of the
                        // actions that follow, then a count byte that starts at zero.
                        for (int j = 0; j < q; j++) {
                            animLens[c[3]++] = s[pos++];
                        }

                        c[3] = writeInt(animLens, c[3], c[5]);
                        animLens[c[3]++] = (byte) 0;
                        break;
                    default:
                        // Opcodes 104 to 109 end the block here, after their opcode and count byte
                        // have been consumed.
                        if (opcode >= 110) {
                            // count the action on the owning queue entry or literal block
                            if (queued) {
                                animTails[c[0] - 1]++;
                            } else {
                                // Actions that follow a 102 are counted on the most recent 103
                                // block, so one must already have been written.
                                animLens[c[3] - 1]++;
                            }

                            // Each action is stored as its opcode, its pair count q, and then 2q
                            // payload bytes. updateSelection2 reads a 161 payload two bytes past
                            // the offset that findOffset returns.
                            animHeads[c[5]++] = (byte) opcode;
                            animHeads[c[5]++] = (byte) q;


                            switch (opcode) {
                                case 153:
                                    // Opcode 153 lists five shorts spaced four bytes apart, and
                                    // negative ones are skipped. setersUsed is a byte array, so a
                                    // count past 127 wraps.
                                    for (int i = 0; i < 5; i++) {
                                        short index = 0;
                                        index = readShort(s, pos + (i * 2 << 1));
                                        if (index >= 0) {
                                            setersUsed[index]++;
                                        }

                                    }

                                    break;
                                case 161:
                                    setersUsed[readShort(s, pos)]++;
                                    break;
                            }

                            for (int i = 0; i < (q << 1); i++) {
                                animHeads[c[5]++] = s[pos++];
                            }

                            break;
                        }
                        run = false;
                        break;
                }
            }
            // actCnt is stored as a byte, so more than 255 records wrap.
            if (x) {
                setNodeSize(c[8], actCnt);
            }
        }
        return pos;
    }


    private static void pushAction() {
        if (actionTop < 9) {
            actionTop++;
            // packed as code in the high word, then the two 16-bit parameters
            actionStack[actionTop] = (long) codePos << 32 | (actionParamHigh & 0xffff) << 16 | actionParamLow & 0xffff;
            return;
        }
        System.out.println("WARNING: Action stack size GameObjInteractionsDefs.k_ACTIONSSTACK_LEN is too small");
    }


    /**
     * Restores the last pushed state, with the parameters coming back as unsigned 16-bit values.
     * Popping an empty stack leaves codePos and both parameters unchanged.
     */
    private static void popAction() {
        if (actionTop >= 0) {
            codePos = (int) (actionStack[actionTop] >> 32 & ~0L);
            actionParamHigh = (int) (actionStack[actionTop] >> 16 & 0xffffL);
            actionParamLow = (int) (actionStack[actionTop] & 0xffffL);
            actionTop--;
        }
    }


    /**
     * Kinds 11, 1 and 2 need attribute 8 equal to 1 and must not be the dragged or extra unit.
     * Kind 14 needs attribute 1 equal to 0 and a nonzero hitCount.
     */
    private static boolean isSelectable(Actor a) {
        boolean b = false;
        if ((a.kind == 11 || a.kind == 1 || a.kind == 2) && a.attributes[8] == 1) {
            if (a == dragEntity || a == extraUnit) {
            } else {
                b = true;
            }
        }
        if (a.kind == 14) {
            if (a.attributes[1] == 0 && hitCount != 0) {
                b = true;
            }
        }
        return b;
    }


    /**
     * Selects the selectable actor in front of the player whose heading is closest to the
     * player's; ties keep the earlier one. Positions are in 16-pixel tiles.
     */
    private static void updateSelection2() {
        Actor l1 = activeSprite;
        activeSprite = null;
        // Returning here leaves hasTarget and the target coordinates as they were.
        if (isDragging()) {
            return;
        }
        Actor[] selectable = drawList;
        int aP = player.sprite.getOffsetX() / 16;
        int bP = player.sprite.getOffsetY() / 16;
        int bestIdx = -1;
        int bestScore = 82160;
        for (int i = 0; i < countC; i++) {
            int b4 = selectable[i].sprite.getOffsetX() / 16;
            int d4 = selectable[i].sprite.getOffsetY() / 16;
            int a4;
            int b5;
            // Kinds below 10 use their offset tile when taller than wide, and their bounds
            // otherwise. Kind 14 uses attributes 7 to 10 with the far edges rounded up. Other
            // kinds span attributes 2 and 3 tiles, where 0 counts as 1; for example, a width of 3
            // from tile 5 spans tiles 5 to 7.
            if (selectable[i].kind < 10) {
                int[] b6 = selectable[i].sprite.getBounds();
                int w = b6[2] - b6[0];
                int h = b6[3] - b6[1];
                if (h > w) {
                    a4 = b4;
                    b5 = d4;
                } else {
                    b4 = b6[0] / 16;
                    d4 = b6[1] / 16;
                    a4 = b6[2] / 16;
                    b5 = b6[3] / 16;
                }
            } else if (selectable[i].kind == 14) {
                b4 = selectable[i].attributes[7] / 16;
                d4 = selectable[i].attributes[8] / 16;
                int tx2 = selectable[i].attributes[7] + selectable[i].attributes[9];
                int ty2 = selectable[i].attributes[8] + selectable[i].attributes[10];
                a4 = tx2 / 16;
                b5 = ty2 / 16;
                if (tx2 % 16 != 0) {
                    a4++;
                }
                if (ty2 % 16 != 0) {
                    b5++;
                }
            } else {
                a4 = b4 + selectable[i].attributes[2] - 1;
                b5 = d4 + selectable[i].attributes[3] - 1;
                if (selectable[i].attributes[2] == 0) {
                    a4++;
                }
                if (selectable[i].attributes[3] == 0) {
                    b5++;
                }
            }
            boolean ok = false;
            if (isSelectable(selectable[i])) {
                // test the tiles in front of the player for the direction held
                if ((Actor.flagBits & 0x404) != 0 && d4 <= bP) {
                    ok = rectContains(aP - 1, bP - 2, aP + 1, bP + 0, b4, d4, a4, b5);
                } else if ((Actor.flagBits & 0x2040) != 0 && a4 >= aP) {
                    ok = rectContains(aP + 0, bP - 1, aP + 2, bP + 1, b4, d4, a4, b5);
                } else if ((Actor.flagBits & 0x900) != 0 && b5 >= bP) {
                    ok = rectContains(aP - 1, bP + 0, aP + 1, bP + 2, b4, d4, a4, b5);
                } else if ((Actor.flagBits & 0x1010) != 0 && b4 <= aP) {
                    ok = rectContains(aP - 2, bP - 1, aP + 0, bP + 1, b4, d4, a4, b5);
                }
                if (ok) {
                    int angle = selectable[i].heading;
                    // A kind 14 actor with attribute 5 set compares its packed position (y << 8) +
                    // x instead of a heading.
                    if (selectable[i].kind == 14) {
                        if (selectable[i].attributes[5] >= 0) {
                            angle = (selectable[i].sprite.getOffsetY() << 8) + selectable[i].sprite.getOffsetX();
                        }
                    }

                    int speed;
                    if ((speed = absValue(player.heading - angle)) < bestScore) {
                        bestScore = speed;
                        bestIdx = i;
                    }
                }
            }
        }
        if (bestIdx >= 0) {
            activeSprite = selectable[bestIdx];
            int[] objBounds = buildObjectFrame(activeSprite.sprite);
            int cenX = ((objBounds[0] + objBounds[2]) >> 1);
            int topY = objBounds[1];
            byte arrow = 0;
            switch (activeSprite.kind) {
                case 1:
                case 3:
                    arrow = 0;
                    break;
                default:
                    arrow = 1;
                    break;
            }
            byte dir = arrow;
            int px = cenX;
            int py = topY;
            widgets[1].setPosition(px - (cameraX >> 14) + 0, py - (cameraY >> 14) + 0);
            // The direction is set only when it changes; otherwise the widget's target is cleared.
            if (widgets[1].direction != dir) {
                widgets[1].setDirection(dir);
            } else {
                widgets[1].clearTarget();
            }
        }
        // Target data is refreshed only when the selection changes. A 161 action supplies targetX
        // and targetY, with a Y of -1 falling back to attribute 9. A 153 action only sets
        // hasTarget.
        if (l1 != activeSprite) {
            targetX = -1;
            hasTarget = false;
            if (activeSprite != null) {
                int offset;
                if ((offset = findOffset(activeSprite, 161)) != -1) {
                    hasTarget = true;
                    int p = offset + 2;
                    targetX = readShort(animHeads, p + 0);
                    targetY = readShort(animHeads, p + 2);
                    if (targetY == -1) {
                        targetY = activeSprite.attributes[9];
                    }
                } else if ((offset = findOffset(activeSprite, 153)) != -1) {
                    hasTarget = true;
                }
            }
        }
    }


    private static void startObjectUse() {
        if (activeSprite != null && (activeSprite.kind == 1 || activeSprite.kind == 3)) {
            markLayerDone(activeSprite.attributes[15]);
        }
    }


    private static void stopObjectUse() {
        if (activeSprite != null && (activeSprite.kind == 1 || activeSprite.kind == 3)) {
            clearRowDirty(activeSprite.attributes[15]);
        }
    }


    /**
     * Turns the selected object to face the player, keeping its old direction in cursorTarget and
     * the new one in loadSlot. On the same row it turns to 2 or 3 depending on the side; otherwise
     * to 0 when its row is greater than the player's, or 1.
     */
    private static void turnSelectedToPlayer() {
        cursorTarget = -1;
        if (activeSprite != null && (activeSprite.kind == 1 || activeSprite.kind == 3) && activeSprite.attributes[1] != 3) {
            cursorTarget = activeSprite.sprite.direction;
            int x1 = pixelToTile(activeSprite.sprite.getOffsetX());
            int y1 = pixelToTile(activeSprite.sprite.getOffsetY());
            int x2 = pixelToTile(player.sprite.getOffsetX());
            int y2 = pixelToTile(player.sprite.getOffsetY());
            byte dir = y1 == y2 ? (x1 > x2 ? (byte) 2 : (byte) 3) : (y1 > y2 ? (byte) 0 : (byte) 1);
            activeSprite.sprite.setDirection(dir);
            loadSlot = dir;
        }
    }


    /**
     * Restores the old direction only while the object still has the direction
     * turnSelectedToPlayer set, so a later turn is kept.
     */
    private static void restoreSelectedDirection() {
        if (activeSprite != null && (activeSprite.kind == 1 || activeSprite.kind == 3)) {
            if (cursorTarget > -1 && activeSprite.sprite.direction == loadSlot) {
                activeSprite.sprite.setDirection(cursorTarget);
            }
        }
        cursorTarget = -1;
        loadSlot = -1;
    }
}
