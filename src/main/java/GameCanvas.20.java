import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static int stateArg;
    public static boolean needsRedraw;
    public static boolean adsPaused = false;
    public static Sprite[] sprites;
    public static Sprite[] spriteSets;
    public static int frameCounter3;
    public static int currentLevel3 = -1;
    public static int[] flagMasks = { 524288, 2, 512, 128, 512 };
    public static int tickCount;
    public static boolean loaded = false;
    public static boolean running2 = true;
    public static boolean dirty = false;
    public static Graphics backBuffer;
    public static byte[] tileData;
    public static int actorCount3;
    public static int cameraY3;
    public static int colOffset;
    public static int[][] defaultSlots = { { 0, 1, 3, 0, 160, 8 }, { 0, 1, 3, 0, 160, 8 } };
    public static int scrollX2;
    public static int alpha2;
    public static int camZ;
    public static int bonusCount;
    public static int hits;
    public static boolean[] unlocked;
    public static ByteArrayInputStream[] soundStreams;
    public static byte[] saveBuffer;
    public static int activeChannelCount;
    public static boolean needsVolumeFix = true;
    public static int drawFlags;
    public static int cachedSetIndex;
    public static int itemCount;
    public static int lineHeight;
    public static int blockCount;
    public static int comboCount;
    public static int auxState;
    public static long[] timestamps2 = new long[20];
    public static int startTime = (int) System.currentTimeMillis();
    public static short[] compressed = null;
    public static int drawDepth;
    public static int actorCount;
    public static int cameraX;
    public static int cameraY;
    public static int bossHp;
    public static int alpha;
    public static short[][] bankData;
    public static Actor bankActor;
    public static byte[][] bankBlocks;
    public static byte[] flags = new byte[7];
    public static int activeCount;
    public static int bestScore = 0;
    public static Actor[][] actors2;
    public static Actor[][] backSprites;
    public static Actor[][] clipSprites;
    public static Actor[][] bonusTiles;
    public static Actor[][] spriteGrid;
    public static Actor[][] allEntities;
    public static Actor player;
    public static short[][] mapGrid;
    public static int[][] animTable;
    public static int currentLevel;
    public static int animStart;
    public static int difficulty2;
    public static byte[][] animBlocks = (byte[][]) null;
    public static byte[] animBytes;
    public static Actor activeSprite;
    public static boolean[] enabledSlots;
    public static int activeCount3;
    public static byte[] saveData2;
    public static int saveVersion;
    public static boolean autoPlay;
    public static int countC;
    public static Actor[] drawList = new Actor[50];
    public static int countD;
    public static int countE;
    public static int boardWidth;
    public static int boardHeight;
    public static int countH;
    public static int cameraY2;
    public static int countJ;
    public static Actor dragEntity = null;
    public static Actor extraUnit = null;
    public static int countK;
    public static int dragFromLayer = -1;
    public static int cursorId = -1;
    public static int animSteps2;
    public static int cacheMisses;
    public static int busyTick;
    public static int bestScore2;
    public static int cameraZoom;
    public static int animState;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int cameraFocus;
    public static int cameraOffsetY2;
    public static int currentLevel2;
    public static int doorState;
    public static int inputMask;

    /**
     * Record layout: byte 0 is the kind (0 full, anything else partial), bytes 1 to 4 an int, 5
     * animStart, 6 colOffset, 7 to 17 level, position and player stats, then seven flag bytes
     * ending at 25. With mode 1, player stats, colOffset and per-item values are only stepped
     * over, but animStart, level, position and flags are still taken from the record. Returns
     * quietly when record 2 is absent.
     */
    private static void loadSave(final int mode) {
        saveData2 = readRecord(2);
        if (saveData2 == null) {
            return;
        }
        int n = 0;
        // Bytes are read with & 0xFF, so byte fields hold 0 to 255 and larger values written by
        // saveState come back wrapped.
        final int n2 = (saveData2[n++] & 0xFF);
        if (mode != 1) {
            player.attrs[4] = readInt(saveData2, n);
        }
        n += 4;
        animStart = (saveData2[n++] & 0xFF);
        if (mode != 1) {
            colOffset = (saveData2[n++] & 0xFF);
        }
        else {
            ++n;
        }
        if (n2 == 0) {
            currentLevel = (saveData2[n++] & 0xFF);
            activeCount3 = (saveData2[n++] & 0xFF);
            player.sprite.setX((int)readShort(saveData2, n));
            n += 2;
            player.sprite.setY((int)readShort(saveData2, n));
            n += 2;
            if (mode != 1) {
                player.attrs[9] = (int)readShort(saveData2, n);
                n += 2;
                player.attrs[5] = (int)readShort(saveData2, n);
                n += 2;
                player.attrs[13] = (saveData2[n++] & 0xFF);
            }
            else {
                n += 5;
            }
        }
        else {
            // A partial record has no level, position or stats, but the header still spans 18
            // bytes.
            n = 18;
        }
        System.arraycopy(saveData2, n, flags, 0, 7);
        n += 7;
        // Slot flags and animTable flags share one bit stream, eight per byte; a partly filled
        // last byte is skipped afterwards.
        int n3 = 0;
        for (int i = 0; i < enabledSlots.length; ++i) {
            if (mode != 1) {
                enabledSlots[i] = isBitSet(saveData2[n], n3);
            }
            if (++n3 >= 8) {
                n3 = 0;
                ++n;
            }
        }
        for (int j = 0; j < animTable.length; ++j) {
            if (mode != 1) {
                animTable[j][4] = (isBitSet(saveData2[n], n3) ? 1 : 0);
            }
            if (++n3 >= 8) {
                n3 = 0;
                ++n;
            }
        }
        if (n3 != 0) {
            ++n;
        }
        // Each bank entry takes two bytes: its value for [5], then 1 when [4] was negative. In a
        // partial record the value is applied only to entries whose [0] is 1.
        for (int k = 0; k < bankData.length; ++k) {
            if (n2 == 0 || bankData[k][0] == 1) {
                if (mode != 1) {
                    bankData[k][5] = (short)(saveData2[n++] & 0xFF);
                }
                else {
                    ++n;
                }
            }
            else {
                ++n;
            }
            if (mode != 1) {
                final byte b;
                if ((b = saveData2[n]) == 1) {
                    bankData[k][4] = -1;
                }
            }
            ++n;
        }
        for (int l = 0; l < bonusTiles.length; ++l) {
            for (int n4 = 0; n4 < bonusTiles[l].length; ++n4) {
                if (mode != 1) {
                    bonusTiles[l][n4].attrs[6] = (saveData2[n] & 0xFF);
                }
                ++n;
            }
        }
        // Clip sprite bytes and animBytes exist only in full records. A partial record is
        // rewritten at once as a new full record.
        if (n2 == 0) {
            for (int n5 = 0; n5 < clipSprites.length; ++n5) {
                for (int n6 = 0; n6 < clipSprites[n5].length; ++n6) {
                    if (mode != 1) {
                        clipSprites[n5][n6].attrs[6] = (saveData2[n] & 0xFF);
                    }
                    ++n;
                }
            }
            if (mode != 1) {
                System.arraycopy(saveData2, n, animBytes, 0, animBytes.length);
            }
        }
        else {
            saveState(true, 0);
        }
    }

    private static void saveState(final boolean b, int n) {

        // b forces a new buffer, and n is the kind written to byte 0. n == 2 is a refresh that
        // runs only against an existing buffer and is then stored as kind 0.
        if (b || saveData2 == null || n == 2) {
            if (n == 2) {
                if (b || saveData2 == null) {
                    return;
                }
            }
            // Reserves total/8 + total%8 bytes for the packed bits, never fewer than the packed
            // bits need. For example, 20 flags reserve 2 + 4 = 6 bytes and use 3.
            int n2 = (enabledSlots.length + animTable.length) / 8 + (enabledSlots.length + animTable.length) % 8;
            int n3 = 0;
            for (int i = 0; i < bonusTiles.length; ++i) {
                n3 += bonusTiles[i].length;
            }
            for (int j = 0; j < clipSprites.length; ++j) {
                n3 += clipSprites[j].length;
            }
            // 25 header bytes, the bit area, animBytes, two bytes per bank entry and one per bonus
            // and clip sprite.
            final int size = 25 + n2 + animBytes.length + (bankData.length << 1) + n3;
            // an existing buffer that is too small is left untouched when refreshing
            if (n == 2 && saveData2 != null && size > saveData2.length) {
                return;
            }
            if (b || saveData2 == null) {
                saveData2 = new byte[size];
            }
        }

        // A refresh first pulls level, position, animStart and flags back from the stored record
        // through loadSave(1), keeping only the live flags[4]. Player stats and per-item values
        // are then written from live state.
        if (n == 2) {
            final int n4 = flags[4] & 0xFF;

            loadSave(1);
            clampNodeFlags(activeCount3);
            flags[4] = (byte)n4;
            n = 0;
        }

        int n5 = 0;
        // Fields go in the order loadSave reads them, so a change here needs the same change
        // there. Shorts and bytes are truncated on write.
        saveData2[0] = (byte)n;
        final int n6 = writeInt(saveData2, 1, player.attrs[4]);
        saveData2[n6] = (byte)animStart;
        saveData2[n6 + 1] = (byte)colOffset;
        saveData2[n6 + 2] = (byte)currentLevel;
        saveData2[n6 + 3] = (byte)activeCount3;
        final int n7 = writeShort(saveData2, n6 + 4, (short)player.sprite.getX());
        final int n8 = writeShort(saveData2, n7, (short)player.sprite.getY());
        final int n9 = writeShort(saveData2, n8, (short)player.attrs[9]);
        final int n10 = writeShort(saveData2, n9, (short)player.attrs[5]);
        saveData2[n10] = (byte)player.attrs[13];
        System.arraycopy(flags, 0, saveData2, n10 + 1, 7);
        int n11 = n10 + 8;
        int n12 = 0;
        for (int j = 0; j < enabledSlots.length; ++j) {
            saveData2[n11] = (byte)setBit(saveData2[n11], n12, enabledSlots[j]);
            if (++n12 >= 8) {
                n12 = 0;
                ++n11;
            }
        }
        for (int k = 0; k < animTable.length; ++k) {
            saveData2[n11] = (byte)setBit(saveData2[n11], n12, animTable[k][4] == 1);
            if (++n12 >= 8) {
                n12 = 0;
                ++n11;
            }
        }
        if (n12 != 0) {
            ++n11;
        }
        for (int l = 0; l < bankData.length; ++l) {
            saveData2[n11] = (byte)bankData[l][5];
            ++n11;
            saveData2[n11] = (byte)((bankData[l][4] < 0) ? 1 : 0);
            ++n11;
        }
        for (int n13 = 0; n13 < bonusTiles.length; ++n13) {
            for (int n14 = 0; n14 < bonusTiles[n13].length; ++n14) {
                saveData2[n11] = (byte)bonusTiles[n13][n14].attrs[6];
                ++n11;
            }
        }
        // Only kind 0 writes clip sprite bytes and animBytes, matching what loadSave expects of a
        // full record.
        if (n == 0) {
            for (int n15 = 0; n15 < clipSprites.length; ++n15) {
                for (int n16 = 0; n16 < clipSprites[n15].length; ++n16) {
                    saveData2[n11] = (byte)clipSprites[n15][n16].attrs[6];
                    ++n11;
                }
            }
            System.arraycopy(animBytes, 0, saveData2, n11, animBytes.length);
        }
        writeRecord(2, saveData2);
        saveVersion = 1;
        writeSaveData();
    }

    private static void handleKeys() {
        navigateCursor();
        // The highlighted row's item id picks the target: 10 animStart, 9 activeCount3, 22
        // autoPlay, 44 difficulty2, anything else currentLevel.
        final int n = moveTable[scrollX2][alpha2];
        // This mask group lowers the value. Decrements stop at 0, and difficulty2 wraps from 0 to
        // 2.
        if ((inputMask & 0x1010) != 0x0) {
            if (n == 10) {
                if (animStart > 0) {
                    --animStart;
                    markRedraw();
                }
            }
            else if (n == 9) {
                if (activeCount3 > 0) {
                    --activeCount3;
                    markRedraw();
                }
            }
            else if (n == 22) {
                autoPlay = !autoPlay;
            }
            else if (n == 44) {
                if (--difficulty2 < 0) {
                    difficulty2 = 2;
                }
                markRedraw();
            }
            else if (currentLevel > 0) {
                --currentLevel;
                markRedraw();
            }
        }
        else if ((inputMask & 0x2040) != 0x0) {
            if (n == 10) {
                ++animStart;
            }
            else if (n == 9) {
                ++activeCount3;
            }
            else if (n == 22) {
                autoPlay = !autoPlay;
            }
            else if (n == 44) {
                if (++difficulty2 > 2) {
                    difficulty2 = 0;
                }
                markRedraw();
            }
            else {
                ++currentLevel;
            }
            markRedraw();
        }
        else if ((inputMask & 0x4020) != 0x0) {
            if (autoPlay) {
                saveData2 = null;
            }
            enterLevel(2);
        }
        setCellPosition(0, activeCount3);
    }

    private static void paintMenu(final Graphics graphics) {
        final int[] array = defaultSlots[camZ];
        final int[] array2 = moveTable[scrollX2];
        final Sprite sprite = spriteSets[array[0]];
        final int n = baseHeight(sprite);
        final int n2 = array[5];
        // Rows are entries 2 to length-3 of the move table. Entry 0 is the text page for plain
        // rows, and the last two are icon ids, with -1 for none. The block is centred on array[4]:
        // height 20, gap 8 and three rows give 76, so the first row sits at 160 - 38 = 122.
        final int n3 = n * (array2.length - 4) + n2 * (array2.length - 4 - 1);
        int i = array[4] - ((n3 >> 1));
        drawBuffer(graphics);
        drawTiledBuffer(graphics, 0, i - (n + n2 >> 1), 240, n3 + n + n2);
        int n4 = 2;
        while (n4 < array2.length - 2) {
            if (n4 == alpha2) {
                sprite.setFrame(array[1]);
                graphics.setColor(16766472);
                graphics.fillRect(0, i - (n2 >> 1), 240, n + n2);
            }
            else {
                sprite.setFrame(array[3]);
            }
            if (array2[n4] == 10) {
                // Displayed one-based.
                setCellPosition(0, animStart + 1);
            }
            else if (array2[n4] == 9) {
                setCellPosition(0, activeCount3);
            }
            // The row at index 3 always shows currentLevel from page 3, whatever its item id.
            if (n4 == 3) {
                drawPage(graphics, spriteSets, null, 3, currentLevel, array[0], 120, i, 17);
            }
            else if (array2[n4] == 22) {
                if (autoPlay) {
                    drawPage(graphics, spriteSets, null, 1, 21, array[0], 120, i, 17);
                }
                else {
                    drawPage(graphics, spriteSets, null, 1, 22, array[0], 120, i, 17);
                }
            }
            else if (array2[n4] == 44) {
                // Difficulty 0 to 2 selects text entries 0x2C to 0x2E.
                drawPage(graphics, spriteSets, null, 1, 0x2C + difficulty2, array[0], 120, i, 17);
            }
            else {
                drawPage(graphics, spriteSets, null, array2[0], array2[n4], array[0], 120, i, 17);
            }
            i += n + n2;
            ++n4;
        }
        if (array2[array2.length - 1] > -1) {
            paintIcon(graphics, array2[array2.length - 1], 8);
        }
        if (array2[array2.length - 2] > -1) {
            paintIcon(graphics, array2[array2.length - 2], 4);
        }
        needsRedraw = false;
    }

    private static void resetLimits() {
        currentLevel2 = 0;
        // 1638400 is 100 << 14, the 14-bit fixed point used by the camera fields.
        cameraOffsetY2 = 1638400;
        doorState = 6;
    }

    private static void resetDrawList(final boolean b) {
        countC = 0;
        if (b) {
            for (int i = 0; i < drawList.length; ++i) {
                drawList[i] = null;
            }
        }
    }

    private static void addToDrawList(final Actor actor) {
        // The cap equals drawList's length; actors beyond 50 are left out of this frame without
        // notice.
        if (countC >= 50) {
            return;
        }
        int n;
        int n2;
        Actor actor2;
        // The sort key is y << 8 plus x, so actors lower on screen draw later and x breaks ties
        // within the 240-pixel width. Type 10 with attrs[7] == 1 is shifted 320 rows down so it
        // draws after every on-screen actor. Type 14 with an anchor in attrs[5] takes the anchor's
        // key plus 1, so it draws just after the anchor.
        if (actor.type == 10 && actor.attrs[7] == 1) {
            n = (actor.sprite.getY() + 320 << 8) + actor.sprite.getX();
            n2 = 240;
            actor2 = actor;
        }
        else if (actor.type == 14 && actor.attrs[5] >= 0) {
            final Actor actor3 = actors2[currentLevel][actor.attrs[5]];
            n = (actor3.sprite.getY() << 8) + actor3.sprite.getX();
            n2 = 1;
            actor2 = actor;
        }
        else {
            n = actor.sprite.getY() << 8;
            n2 = actor.sprite.getX();
            actor2 = actor;
        }
        actor2.sortKey = n + n2;
        drawList[countC++] = actor;
    }

    private static void sortDrawList() {
        quickSort(0, countC - 1);
    }

    /**
     * Hoare-style quicksort over drawList from n to n2 inclusive, with the middle key as pivot. It
     * needs at least one element, which collectVisible checks. Equal keys may swap order between
     * frames.
     */
    private static void quickSort(int n, int n2) {
        int n3 = n;
        int n4 = n2;
        final int sortKey = drawList[n3 + n4 >> 1].sortKey;
        do {
            while (n3 < n2 && drawList[n3].sortKey < sortKey) {
                ++n3;
            }
            while (n4 > n && drawList[n4].sortKey > sortKey) {
                --n4;
            }
            if (n3 <= n4) {
                final Actor actor = drawList[n3];
                drawList[n3] = drawList[n4];
                drawList[n4] = actor;
                ++n3;
                --n4;
            }
        } while (n3 < n4);
        if (n < n4) {
            quickSort(n, n4);
        }
        if (n2 > n3) {
            quickSort(n3, n2);
        }
    }

    private static void addVisibleEntities(final Actor[] array, final int n) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < n; ++i) {
            // Skips type 1 actors whose layer in attrs[16] is not the current one. It also skips
            // type 14 actors unless attrs[6] is 1 and, while bestScore is 0, attrs[0] is -1.
            // Elements must not be null.
            if (!((array[i].type == 1 && array[i].attrs[16] != currentLevel) || (array[i].type == 14 && (array[i].attrs[6] != 1 || (bestScore == 0 && array[i].attrs[0] != -1)))) && isObjectOnScreen(array[i].sprite)) {
                addToDrawList(array[i]);
            }
        }
    }

    private static void collectVisible() {
        resetDrawList(false);
        addVisibleEntities(actors2[currentLevel], actors2[currentLevel].length);
        addVisibleEntities(backSprites[currentLevel], backSprites[currentLevel].length);
        addVisibleEntities(spriteGrid[currentLevel], spriteGrid[currentLevel].length);
        addVisibleEntities(clipSprites[currentLevel], clipSprites[currentLevel].length);
        if (bestScore != 0) {
            addVisibleEntities(bonusTiles[currentLevel], bonusTiles[currentLevel].length);
        }
        if (isObjectOnScreen(player.sprite)) {
            player.sortKey = (player.sprite.getY() << 8) + player.sprite.getX();
            addToDrawList(player);
        }
        // The held unit and the dragged entity are added only while their recorded layer is above
        // 0 and differs from the current one.
        if (extraUnit != null && cursorId > 0 && cursorId != currentLevel) {
            addToDrawList(extraUnit);
        }
        if (dragEntity != null && dragFromLayer > 0 && dragFromLayer != currentLevel) {
            addToDrawList(dragEntity);
        }
        if (countC > 0) {
            sortDrawList();
        }
    }

    /**
     * Redraws the map tiles that must appear in front of one actor. array is the actor's frame box
     * in world pixels (x0, y0, x1, y1), turned into 16-pixel tile cells, and n is the actor's y.
     * Cells outside bankBlocks are skipped.
     */
    public static void paintTileLayer(final Graphics graphics, final int[] array, final int n, final boolean b) {
        final int n2 = array[0] / 16;
        final int n3 = array[1] / 16;
        final int n4 = array[2] / 16;
        final int n5 = array[3] / 16;
        // Rows run bottom-up; bankBlocks and mapGrid are indexed by column first, then row.
        for (int i = n5; i >= n3; --i) {
            for (int j = n2; j <= n4; ++j) {
                if (j >= 0 && j < bankBlocks.length) {
                    if (i >= 0 && i < bankBlocks[j].length) {
                        int n6 = -1;
                        if (b) {
                            // With b set, this scans down from row i to the first row without bit
                            // 0x2, so n6 ends one past the bottom of that run; rows 5 to 7 flagged
                            // give n6 = 8.
                            for (n6 = i; i <= n5 && n6 < bankBlocks[j].length; ++n6) {
                                if ((bankBlocks[j][n6] & 0x2) == 0x0) {
                                    break;
                                }
                            }
                        }
                        // Bit 0x4 tiles always cover the actor. Bit 0x2 tiles cover it only when b
                        // is set and the actor's y is above the run's bottom edge; for n6 = 8 that
                        // means y below 128.
                        if ((bankBlocks[j][i] & 0x4) != 0x0 || (b && (bankBlocks[j][i] & 0x2) != 0x0 && n < n6 * 16)) {
                            final int clipX = graphics.getClipX();
                            final int clipY = graphics.getClipY();
                            final int clipWidth = graphics.getClipWidth();
                            final int clipHeight = graphics.getClipHeight();
                            // Clips to the actor's frame box so the redrawn tile overpaints only
                            // the area the actor occupies. The previous clip is restored right
                            // after.
                            graphics.clipRect(-(cameraX >> 14) + 0 + array[0], -(cameraY >> 14) + 0 + array[1], array[2] - array[0], array[3] - array[1]);
                            sprites[5].drawFrame(graphics, mapGrid[j][i] & 0xFFFF, -(cameraX >> 14) + 0 + j * 16, -(cameraY >> 14) + 0 + i * 16, 0);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                    }
                }
            }
        }
    }

    private static void paintAll(final Graphics graphics) {
        // Type 20 entities are drawn before any sorted actor, so they always sit underneath.
        for (int i = 0; i < allEntities[currentLevel].length; ++i) {
            Actor actor;
            if ((actor = allEntities[currentLevel][i]).type == 20) {
                Actor.drawAttrsAt(graphics, actor.attrs, actor.sprite.getX() - (cameraX >> 14) + 0, actor.sprite.getY() - (cameraY >> 14) + 0);
            }
        }
        for (int j = 0; j < countC; ++j) {
            drawList[j].paintSelf(graphics, true);
            final int[] frameBox = drawList[j].sprite.getFrameBox();
            // After each actor, foreground tiles over its box are repainted. Type 10 actors drawn
            // on top, and the bank actor in state 7 step 3, stay uncovered. Type 0 actors, the
            // dragged entity and the held unit are also covered by 0x2 tiles.
            if ((drawList[j].type != 10 || drawList[j].attrs[7] == 0) && (drawList[j].type != 14 || gameState != 7 || stateArg != 3 || drawList[j] != bankActor)) {
                paintTileLayer(graphics, frameBox, drawList[j].sprite.getY(), drawList[j].type == 0 || drawList[j] == dragEntity || drawList[j] == extraUnit);
            }
            if (drawList[j].type == 1 || drawList[j].type == 11) {
                drawObjectIndicator(graphics, drawList[j]);
            }
        }
        drawPlatforms(graphics);
        drawSelection(graphics);
        drawHud(graphics);
        paintCursor(graphics);
        drawSpin(graphics);
        paintScreen2(graphics);
        if (activeSprite != null && stateArg == 0) {
            paintHud(graphics);
        }
        drawSlots(graphics);
        drawBonus(graphics);
        paintDialog(graphics);
        // Later overlays use the full 240 by 320 screen rather than the last tile clip.
        graphics.setClip(0, 0, 240, 320);
        drawSlideBars(graphics);
        paintSequence(graphics);
        switch (stateArg) {
            case 1: {
                paintOp(graphics);
                break;
            }
            case 2: {
                paintGame(graphics);
                break;
            }
            case 3: {
                paintAction(graphics);
                break;
            }
        }
        Actor.inUse = false;
        // Type 21 entities are drawn for every layer; type 22 only on the current one, when
        // attrs[0] is 1.
        for (int k = 0; k < allEntities.length; ++k) {
            for (int l = 0; l < allEntities[k].length; ++l) {
                switch (allEntities[k][l].type) {
                    case 21: {
                        Actor.drawAttrs(graphics, allEntities[k][l].attrs);
                        break;
                    }
                    case 22: {
                        if (k == currentLevel && allEntities[k][l].attrs[0] == 1) {
                            Actor.drawAttrsAlt(graphics, allEntities[k][l].attrs, allEntities[k][l].sprite.getX(), allEntities[k][l].sprite.getY());
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }

    private static void renderWorld() {
        drawTileRegion(backBuffer, mapGrid, sprites[5], cameraX >> 14, cameraY >> 14, 0, 0, 240, 320);
        paintAll(backBuffer);
        setBufferClip();
    }

    private static void startDrag(final int cameraY2, final int animSteps2, final int n) {
        if (activeSprite == null) {
            return;
        }
        resetDragState();
        GameCanvas.cameraY2 = cameraY2;
        GameCanvas.animSteps2 = animSteps2;
        // A percentage of animSteps2; for example, 40 steps at n = 25 give 10.
        cacheMisses = animSteps2 * n / 100;
        dragEntity = activeSprite;
        clearWidgetCells(dragEntity);
        // The original position and depth are kept so stopDrag can put the entity back.
        countD = dragEntity.sprite.getX();
        countE = dragEntity.sprite.getY();
        GameCanvas.countH = dragEntity.sprite.depth;
        dragFromLayer = currentLevel;
        GameCanvas.countJ = getSectionByte(findSectionIndex(player), 4);
        final int value = dragEntity.attrs[2];
        final int value2 = dragEntity.attrs[3];
        // Columns 4 and 5 swap attrs[2] and attrs[3] into board width and height, while 6 and 7
        // keep their order. Any other column leaves board size and player cell unchanged.
        switch (getColumn(GameCanvas.countH)) {
            case 4: {
                boardWidth = value2;
                boardHeight = value;
                Actor.setSoundCue(1028);
                movePlayerCell(0, true);
                break;
            }
            case 5: {
                boardWidth = value2;
                boardHeight = value;
                Actor.setSoundCue(2304);
                movePlayerCell(1, true);
                break;
            }
            case 6: {
                boardWidth = value;
                boardHeight = value2;
                Actor.setSoundCue(4112);
                movePlayerCell(2, true);
                break;
            }
            case 7: {
                boardWidth = value;
                boardHeight = value2;
                Actor.setSoundCue(8256);
                movePlayerCell(3, true);
                break;
            }
        }
        Actor.attachSprite(player.sprite);
        // The view limit is widened to 80 while dragging; stopDrag sets it back to 45.
        setViewLimits(0, 80, 0, 45);
        final int[] frameBox = getFrameRect(sprites[12], 43);
        // Energy starts at the frame width in 14-bit fixed point. decayEnergy drains 8192, half a
        // pixel, per frame delta, so a 40-pixel width lasts 80 units.
        GameCanvas.countK = frameBox[2] - frameBox[0] << 14;
    }

    private static void stopDrag(final Actor actor, final int n, final int n2, final boolean b) {
        if (isDragging()) {
            // An active drag is cancelled: the entity returns to its saved position and is
            // re-placed only if still on the layer it came from.
            restoreDragState();
            dragEntity.sprite.setX(countD);
            dragEntity.sprite.setY(countE);
            movePlayerCell(GameCanvas.countH, false);
            followActor(player);
            if (dragFromLayer == currentLevel) {
                placeWidget(dragEntity, true);
            }
            dragEntity = null;
        }
        setViewLimits(0, 45, 0, 45);
        if (extraUnit != null && actor != null) {
            int n3;
            // Matches by identity of the attrs array. If nothing matches, the old extraUnit object
            // is still moved.
            for (n3 = 0; n3 < spriteGrid[n].length && spriteGrid[n][n3].attrs != extraUnit.attrs; ++n3) {}
            if (n3 < spriteGrid[n].length) {
                extraUnit = spriteGrid[n][n3];
                extraUnit.attrs[16] = n;
            }
            // Placed one pixel lower so its sort key falls just after the actor's.
            extraUnit.sprite.setPosition(actor.sprite.getX(), actor.sprite.getY() + 1);
            extraUnit.sprite.setDepth(n2);
        }
        if (!b) {
            Actor.clearSelection();
        }
        // Hold and drag markers are cleared whichever path ran.
        extraUnit = null;
        cursorId = -1;
        dragFromLayer = -1;
        Actor.setActorState(player, Actor.stateIdle);
    }

    private static void setHighlight(final Actor extraUnit) {
        GameCanvas.extraUnit = extraUnit;
        // Records the layer so collectVisible can still draw the unit after a layer change.
        cursorId = currentLevel;
        if (extraUnit != null && dragEntity != null) {
            extraUnit.sprite.setDepth(dragEntity.sprite.depth);
        }
    }

    public static boolean isDragging() {
        if (dragEntity != null) {
            return true;
        }
        return false;
    }

    private static void decayEnergy() {
        GameCanvas.countK -= 8192 * getFrameDelta();
        // Energy never goes below zero.
        if (GameCanvas.countK < 0) {
            GameCanvas.countK = 0;
        }
    }
}
