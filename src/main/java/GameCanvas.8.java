import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameCounter2;
    public static short[] shortBuffer = new short[10];
    public static int frameCounter3;
    public static boolean busy = false;
    public static int currentLevel3 = -1;
    public static int frameCounter4;
    public static boolean musicOn = true;
    public static boolean isPaused = false;
    public static boolean paused = false;
    public static String statusText = null;
    public static int[] flagMasks = new int[]{524288, 2, 512, 128, 512};
    public static int tickCount;
    public static int[][] levelData = new int[20][];
    public static Image bufferImage;
    public static Graphics backBuffer;
    public static Image bufferImage2;
    public static Graphics spriteGraphics;
    public static long[] timestamps;
    public static byte[] tileData;
    public static Actor[] actors = new Actor[200];
    public static short[] actorY;
    public static int[] actorSpeeds;
    public static int drawFlags;
    public static int itemCount;
    public static byte currentLayer;
    public static byte activeLayer2;
    public static int lineHeight;
    public static int[] eventQueue = new int[100];
    public static int[] eventIds = new int[100];
    public static byte[] buffer = new byte[100];
    public static int bestTime;
    public static int[] columnStarts = new int[10];
    public static int[] columnFirstItem = new int[10];
    public static int[] columnHeights = new int[10];
    public static byte[] slotFlags = new byte[10];
    public static byte[] columnSources = new byte[10];
    public static byte[] buffer2 = new byte[10];
    public static byte currentColumn;
    public static int outlineWidth;
    public static int blockCount;
    public static int cacheEnd;
    public static int comboCount;
    public static int bestCombo;
    public static int cursorX;
    public static int cursorY;
    public static long[] timestamps2 = new long[20];
    /**
     * Seeds nextRandom from the clock truncated to int.
     */
    public static int startTime = (int)System.currentTimeMillis();
    public static int[] counters2 = new int[4];
    public static int cameraX;
    public static int cameraY;
    public static int activePanelIndex;
    public static int dialogStage;
    public static int contentIndex;
    public static int animTimer;
    public static int contentOffsetY;
    public static int dialogH;
    public static long currentTime;

    // Draws one column of wrapped text. Bit 1 of the result is set once the reveal reached the column's end,
    // bit 0 when the following column starts at the end of the text.
    private static int drawColumn(Graphics g, Sprite[] sprites, Sprite font, byte[] text, int textStart, int textLength, int x, int y, int width, int height, int columnIndex, int align, int speed, int state) {
        int result;
        result = 0;
        int itemStart = currentColumn == 0 ? textStart : eventQueue[columnFirstItem[currentColumn]] + 1;
        int startX = x;
        int startY = y;

        Sprite.prepare(g);
        if (columnIndex >= currentColumn) {
            layoutLines(sprites, font, text, itemStart, currentColumn == 0 ? textLength : textStart + textLength - itemStart, width, height, columnIndex);
        }
        int itemEnd = columnFirstItem[columnIndex + 1];

        // With state bit 8, blockCount counts whole lines; otherwise it is an offset into text.
        if ((state & 1) != 0) {
            // State bit 1 restarts the reveal at the start of this column, and bit 2 below shows
            // the whole column at once.
            blockCount = (state & 8) != 0 ? columnFirstItem[columnIndex] : itemStart + speed;
        }
        if ((state & 2) != 0) {
            blockCount = (state & 8) != 0 ? itemEnd : eventQueue[itemEnd - 1];
        }

        // Operator precedence makes this (height - column height) / 2, which centres the column
        // vertically.
        int curY = y + (height - columnHeights[columnIndex] >> 1);
        if ((state & 4) != 0) {
            // With state bit 4 the column grows upward from its middle: each revealed line raises
            // the top by its height, but the top never goes above the centred position.
            int curYMax = startY + ((height - columnHeights[columnIndex] >> 1) + (columnHeights[columnIndex] >> 1));
            for (int j = columnFirstItem[columnIndex]; j < columnFirstItem[columnIndex + 1]; ++j) {
                int itemBegin = j == 0 ? textStart : eventQueue[j - 1] + 1;
                if ((state & 8) != 0 ? blockCount < j : blockCount < itemBegin) {
                    break;
                }
                curYMax -= lineHeight + baseHeight(sprites[buffer[j]]);
            }
            if (curYMax > curY) {
                curY = curYMax;
            }
        }

        // Both layer fields are global and are read while drawing, so they are switched to this
        // column's values and restored before returning.
        byte serviceActiveLayer = activeLayer2;
        byte serviceCurrentLayer = currentLayer;
        activeLayer2 = slotFlags[columnIndex];
        currentLayer = columnSources[columnIndex];
        if ((drawFlags & 4) == 0) {
            sprites[currentLayer].setPalette(buffer2[columnIndex]);
        }
        for (int i = columnFirstItem[columnIndex]; i < itemEnd; ++i) {
            if ((align & 8) != 0) {
                // Align bit 8 right-aligns each line by its pixel width in eventIds, and bit 1
                // centres it.
                x = startX + width - eventIds[i];
            } else if ((align & 1) != 0) {
                x = startX + (width - eventIds[i] >> 1);
            }
            int lineStart = i == 0 ? textStart : eventQueue[i - 1] + 1;
            int lineLength;
            if ((state & 8) != 0) {
                if (blockCount < i) {
                    break;
                }
                lineLength = eventQueue[i] - lineStart;
            } else {
                if (blockCount < lineStart) {
                    break;
                }
                lineLength = blockCount - lineStart;
                if (lineLength > eventQueue[i] - lineStart) {
                    lineLength = eventQueue[i] - lineStart;
                }
            }
            // drawFlags bit 1 draws a rule under every line, and bit 2 draws one only under the
            // column's last line.
            if ((drawFlags & 3) != 0 && (i == itemEnd - 1 || (drawFlags & 1) != 0)) {
                int c = baseHeight(sprites[buffer[i]]);
                g.setColor(6934259);
                g.drawLine(startX - outlineWidth, curY + c + (lineHeight >> 1), startX + width + outlineWidth, curY + c + (lineHeight >> 1));
            }
            if ((drawFlags & 8) == 0) {
                // A line whose font differs from the column's font is shifted by the difference in
                // base height.
                int n = baseHeight(sprites[buffer[i]]) - baseHeight(sprites[currentLayer]);
                drawTextLine(sprites, font, text, lineStart, lineLength, x, curY + n);
            }
            if (i >= itemEnd - 1) continue;
            curY += lineHeight + baseHeight(sprites[buffer[i]]);
        }
        if ((state & 8) != 0) {
            // If the frame counter went backwards, the reference is reset instead of advancing.
            // Otherwise one more line appears every speed frames.
            if (cacheEnd > frameCounter2) {
                cacheEnd = frameCounter2;
            } else if (frameCounter2 - cacheEnd >= speed) {
                ++blockCount;
                cacheEnd = frameCounter2;
            }
            if (blockCount >= itemEnd) {
                blockCount = itemEnd;
                result = 2;
            }
        } else {
            // In offset mode the reveal advances speed positions per call and stops at the end of
            // the column's last line.
            blockCount += speed;
            if (blockCount >= eventQueue[itemEnd - 1]) {
                blockCount = eventQueue[itemEnd - 1];
                result = 2;
            }
        }

        activeLayer2 = serviceActiveLayer;
        currentLayer = serviceCurrentLayer;
        if (columnStarts[columnIndex + 1] == textStart + textLength) {
            result |= 1;
        }

        return result;
    }

    public static int pixelToTile(int i) {
        // Division truncates toward zero, so pixels -1 to -15 also give tile 0.
        return i / 16;
    }

    public static int tileToPixel(int i) {
        return i * 16;
    }

    private static short[][] readTileGrid(byte[] gridData, byte[] sizeData) {
        // Sizes are signed bytes, so each dimension must stay within 127 tiles.
        byte width = sizeData[0];
        byte height = sizeData[1];
        short[][] grid = new short[width][height];
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                // Grid bytes are row-major with two little-endian bytes per cell. Since + binds
                // before <<, the offset is (y * width + x) * 2, while the returned array is
                // indexed [x][y].
                grid[x][y] = GameCanvas.readShort(gridData, y * width + x << 1);
            }
        }
        return grid;
    }

    private static void drawTileRegion(Graphics g, short[][] grid, Sprite tiles, int src_x, int src_y, int dst_x, int dst_y, int width, int height) {
        int x_tile1 = src_x / 16;
        int y_tile1 = src_y / 16;
        int x_tile2 = (src_x + width) / 16;
        int y_tile2 = (src_y + height) / 16;
        // Only the upper end is clamped to the map, so the starting tiles must already lie inside
        // it.
        if (x_tile2 >= grid.length) {
            x_tile2 = grid.length - 1;
        }
        if (y_tile2 >= grid[0].length) {
            y_tile2 = grid[0].length - 1;
        }
        int old_clip_x = g.getClipX();
        int old_clip_y = g.getClipY();
        int old_clip_width = g.getClipWidth();
        int old_clip_height = g.getClipHeight();
        // setClip replaces the caller's clip instead of intersecting it, and that clip is restored
        // afterwards.
        g.setClip(dst_x, dst_y, width, height);
        for (int x_tile = x_tile1; x_tile <= x_tile2; ++x_tile) {
            for (int y_tile = y_tile1; y_tile <= y_tile2; ++y_tile) {
                // Masking reads the short as unsigned, which allows tile indices up to 65535.
                int index = 0xFFFF & grid[x_tile][y_tile];
                tiles.drawTile(g, index, dst_x - src_x + x_tile * 16, dst_y - src_y + y_tile * 16, 0);
            }
        }
        g.setClip(old_clip_x, old_clip_y, old_clip_width, old_clip_height);
    }

    private static void clearUnusedTiles(short[][] tile_map, Sprite tile_set, int layer_index) {
        for (int j = 0; j < tile_set.moduleCount; ++j) {
            if ((tile_set.cacheFlags[layer_index] & 2) == 0 || tile_set.rgbCache[layer_index][j] == null) {
                if ((tile_set.cacheFlags[layer_index] & 4) == 0 || tile_set.maskCache[layer_index][j] == null) continue;
            }
            boolean found = true;
            for (int x = 0; x < tile_map.length; ++x) {
                block2: for (int y = 0; y < tile_map[0].length; ++y) {
                    int index = 0xFFFF & tile_map[x][y];
                    for (int i = tile_set.frameFModuleOffsets[index]; i < (tile_set.frameFModuleOffsets[index] & 0xFFFF) + (tile_set.frameFModuleCounts[index] & 0xFF); ++i) {
                        // The module id joins the 8-bit id with the top two flag bits as bits 8
                        // and 9, giving up to 1024 modules.
                        if ((tile_set.fmoduleIds[i] & 0xFF | (tile_set.fmoduleFlags[i] & 0xFF & 0xC0) << 2) != j) continue;
                        found = false;
                        break block2;
                    }
                }
                if (!found) break;
            }
            // A cached module that no map cell uses is freed from whichever cache this layer was
            // set up with.
            if (!found) continue;
            ((tile_set.cacheFlags[layer_index] & 2) != 0 ? tile_set.rgbCache : tile_set.maskCache)[layer_index][j] = null;
        }
    }

    private static void prepareTileCache(short[][] grid, Sprite tiles, int layer_index, int cache_method) {
        // Each distinct frame is expanded only once, however many cells use it.
        boolean[] check = new boolean[tiles.frameFModuleOffsets.length];
        for (int i = 0; i < check.length; ++i) {
            check[i] = false;
        }
        if ((cache_method & 2) != 0) {
            if (tiles.rgbCache == null) {
                tiles.rgbCache = new int[tiles.paletteCount][][];
                // The layer's cache mode is recorded only when the cache array is first created.
                tiles.cacheFlags[layer_index] = cache_method;
            }
            if (tiles.rgbCache[layer_index] == null) {
                tiles.rgbCache[layer_index] = new int[tiles.moduleCount][];
            }
        } else if ((cache_method & 4) != 0) {
            if (tiles.maskCache == null) {
                tiles.maskCache = new int[tiles.paletteCount][][];
                tiles.cacheFlags[layer_index] = cache_method;
            }
            if (tiles.maskCache[layer_index] == null) {
                tiles.maskCache[layer_index] = new int[tiles.moduleCount][];
            }
        }
        for (int x = 0; x < grid.length; ++x) {
            for (int y = 0; y < grid[0].length; ++y) {
                int index = 0xFFFF & grid[x][y];
                if (check[index]) continue;
                for (int i = tiles.frameFModuleOffsets[index]; i < (tiles.frameFModuleOffsets[index] & 0xFFFF) + (tiles.frameFModuleCounts[index] & 0xFF); ++i) {
                    int j = tiles.fmoduleIds[i] & 0xFF | (tiles.fmoduleFlags[i] & 0xFF & 0xC0) << 2;
                    if ((cache_method & 2) != 0 && tiles.rgbCache[layer_index][j] == null || (cache_method & 4) != 0 && tiles.maskCache[layer_index][j] == null) {
                        tiles.loadTileMask(j, layer_index, cache_method);
                    }
                }
                check[index] = true;
            }
        }
    }

    private static void setViewSize(int width, int height) {
        if (bufferImage != null) {
            // Old buffers are released and collected before new ones are made, so both never have
            // to fit in memory at once.
            flushCache();
        }
        comboCount = width;
        bestCombo = height;
        cursorX = -1;
        cursorY = -1;
        // The view is rounded up to whole tiles, plus one spare tile each way, so an unaligned
        // view still fits. For example, 240x320 gives 256x336, and a width of 250 gives 272.
        int buffer_width = width % 16 == 0 ? width / 16 : width / 16 + 1;
        int buffer_height = height % 16 == 0 ? height / 16 : height / 16 + 1;
        GameCanvas.createBuffers((buffer_width + 1) * 16, (buffer_height + 1) * 16);
    }

    private static void flushCache() {
        releaseBuffers();
        System.gc();
    }

    private static void resetDirty() {
        // -1 forces the next scroll to redraw the whole view.
        cursorX = -1;
        cursorY = -1;
    }

    // Redraws into the wrap-around buffer only the strips that scrolled into view since the last call.
    private static void drawScrolledTiles(short[][] grid, Sprite tiles, int x, int y) {
        int x1;
        int y2;
        int x2;
        int y1;
        // Only a move smaller than the view on both axes is drawn as strips. The first draw or a
        // larger jump redraws everything.
        if (cursorX >= 0 && GameCanvas.absValue(x - cursorX) < comboCount && GameCanvas.absValue(y - cursorY) < bestCombo) {
            int buffer_length_minus_x = x > cursorX ? cursorX : x;
            int buffer_length_minus_y = y > cursorY ? cursorY : y;
            int buffer_length_x = x + cursorX - buffer_length_minus_x;
            int buffer_length_y = y + cursorY - buffer_length_minus_y;
            x1 = x > cursorX ? buffer_length_minus_x + comboCount : buffer_length_minus_x;
            y1 = y > cursorY ? buffer_length_y : buffer_length_minus_y;
            x2 = x1 + (buffer_length_x - buffer_length_minus_x);
            y2 = y1 + bestCombo;
            GameCanvas.drawTileRect(grid, tiles, x1, y1, x2, y2);
            x1 = buffer_length_x;
            y1 = buffer_length_minus_x + comboCount;
            x2 = y > cursorY ? buffer_length_minus_y + bestCombo : buffer_length_minus_y;
            y2 = y > cursorY ? buffer_length_y + bestCombo : buffer_length_y;
            GameCanvas.drawTileRect(grid, tiles, x1, x2, y1, y2);
        } else {
            GameCanvas.drawTileRect(grid, tiles, x, y, x + comboCount, y + bestCombo);
        }
        cursorX = x;
        cursorY = y;
    }

    private static void drawTileRect(short[][] tile_map, Sprite tile_set, int src_x, int src_y, int dst_x, int dst_y) {
        // A rectangle with zero width or height draws nothing.
        if (src_x != dst_x && src_y != dst_y) {
            int x_tile1 = src_x / 16;
            int y_tile1 = src_y / 16;
            // Right and bottom edges are exclusive: 256 ends at tile 15, and 257 ends at tile 16.
            int x_tile2 = dst_x % 16 == 0 ? dst_x / 16 - 1 : dst_x / 16;
            int y_tile2 = dst_y % 16 == 0 ? dst_y / 16 - 1 : dst_y / 16;
            int bg_width = GameCanvas.bufferImage.getWidth();
            int bg_height = GameCanvas.bufferImage.getHeight();
            if (x_tile2 >= tile_map.length) {
                x_tile2 = tile_map.length - 1;
            }
            if (y_tile2 >= tile_map[0].length) {
                y_tile2 = tile_map[0].length - 1;
            }
            for (int y_tile = y_tile1; y_tile <= y_tile2; ++y_tile) {
                for (int x_tile = x_tile1; x_tile <= x_tile2; ++x_tile) {
                    int off_y = y_tile * 16;
                    int off_x = x_tile * 16;
                    int comp_x;
                    if (off_x > cursorX) {
                        comp_x = off_x - cursorX;
                    } else {
                        comp_x = cursorX + comboCount - off_x - 16;
                    }
                    int comp_y;
                    if (off_y > cursorY) {
                        comp_y = off_y - cursorY;
                    } else {
                        comp_y = cursorY + bestCombo - off_y - 16;
                    }
                    // only tiles outside the area already held in the buffer are drawn
                    if ((cursorX < 0 || comp_y >= bestCombo || comp_x >= comboCount) && x_tile >= 0 && y_tile >= 0) {
                        // Positions are taken modulo the buffer size, so the buffer wraps around
                        // the map.
                        tile_set.drawTile(GameCanvas.backBuffer, tile_map[x_tile][y_tile] & 0xFFFF, off_x % bg_width, off_y % bg_height, 0);
                    }
                }
            }
            return;
        }
    }

    private static void drawTiledBackground(Graphics g, int src_x, int src_y, int dst_x, int dst_y) {
        int bg_width = bufferImage.getWidth();
        int bg_height = bufferImage.getHeight();
        // A view starting at this offset may run past the buffer's edge, so it is drawn in up to
        // four pieces. For example, with a 256-wide buffer, a 240 view and src_x 300, the offset
        // is 44, giving a 212 pixel piece and a 28 pixel piece.
        int off_x = src_x % bg_width;
        int off_y = src_y % bg_height;
        int length_x1 = bg_width - off_x;
        length_x1 = length_x1 > comboCount ? comboCount : length_x1;
        int length_x2 = comboCount - length_x1;
        int length_y1 = bg_height - off_y;
        length_y1 = length_y1 > bestCombo ? bestCombo : length_y1;
        int length_y2 = bestCombo - length_y1;
        int old_clip_x = g.getClipX();
        int old_clip_y = g.getClipY();
        int old_clip_width = g.getClipWidth();
        int old_clip_height = g.getClipHeight();
        g.setClip(dst_x, dst_y, length_x1, length_y1);
        // Each piece is intersected with the caller's clip, so nothing is drawn outside it.
        g.clipRect(old_clip_x, old_clip_y, old_clip_width, old_clip_height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(bufferImage, dst_x - off_x, dst_y - off_y, 20);
        if (length_x2 > 0) {
            g.setClip(old_clip_x, old_clip_y, old_clip_width, old_clip_height);
            g.clipRect(dst_x + length_x1, dst_y, length_x2, length_y1);
            g.drawImage(bufferImage, dst_x + length_x1, dst_y - off_y, 20);
        }
        if (length_y2 > 0) {
            g.setClip(old_clip_x, old_clip_y, old_clip_width, old_clip_height);
            g.clipRect(dst_x, dst_y + length_y1, length_x1, length_y2);
            g.drawImage(bufferImage, dst_x - off_x, dst_y + length_y1, 20);
            if (length_x2 > 0) {
                g.setClip(old_clip_x, old_clip_y, old_clip_width, old_clip_height);
                g.clipRect(dst_x + length_x1, dst_y + length_y1, length_x2, length_y2);
                g.drawImage(bufferImage, dst_x + length_x1, dst_y + length_y1, 20);
            }
        }
        g.setClip(old_clip_x, old_clip_y, old_clip_width, old_clip_height);
    }

    private static void initTimers(int abstimers_num) {
        // The table holds 20 slots plus the requested extra ones, and all are free after the
        // reset.
        timestamps2 = new long[20 + abstimers_num];
        GameCanvas.resetTimers();
    }

    private static void resetTimers() {
        for (int i = 0; i < timestamps2.length; ++i) {
            timestamps2[i] = -1L;
        }
    }

    public static int allocTimer() {
        for (int i = 0; i < timestamps2.length; ++i) {
            if (timestamps2[i] != -1L) continue;
            timestamps2[i] = currentTime;
            return i;
        }
        System.out.println("WARNING: DefsGame.k_TIMERS_NUM_HANDLES too small");
        // -1 is returned when every slot is taken, and all timer functions treat it as an invalid
        // handle.
        return -1;
    }

    public static void freeTimer(int timerHandle) {
        if (GameCanvas.isTimerValid(timerHandle)) {
            timestamps2[timerHandle] = -1L;
        }
    }

    private static boolean isTimerValid(int timerHandle) {
        if (timerHandle < 0 || timerHandle >= timestamps2.length || timestamps2[timerHandle] == -1L) {
            return false;
        }
        return true;
    }

    public static boolean checkTimerElapsed(int timerHandle, int durationMillis) {
        if (!GameCanvas.isTimerValid(timerHandle)) {
            // A freed or out-of-range handle counts as already elapsed, so a caller holding -1
            // from a failed allocation is never kept waiting.
            return true;
        }
        if (!GameCanvas.isTimerPaused(timerHandle) && currentTime >= timestamps2[timerHandle] + (long)durationMillis) {
            // Firing restarts the period from now, not from the previous deadline.
            timestamps2[timerHandle] = currentTime;
            return true;
        }
        return false;
    }

    public static int getTimerElapsed(int timerHandle) {
        int result = 0;
        if (GameCanvas.isTimerValid(timerHandle)) {
            // A paused timer reports the elapsed time frozen at the moment it was paused.
            result = GameCanvas.isTimerPaused(timerHandle) ? -((int)timestamps2[timerHandle]) : (int)(currentTime - timestamps2[timerHandle]);
        }
        return result;
    }

    public static void resetTimer(int timerHandle) {
        if (GameCanvas.isTimerValid(timerHandle)) {
            timestamps2[timerHandle] = currentTime;
        }
    }

    // A paused timer keeps its elapsed time stored as a negative value.
    public static void pauseTimer(int timerHandle) {
        if (!GameCanvas.isTimerValid(timerHandle) || GameCanvas.isTimerPaused(timerHandle)) {
            return;
        }
        int time = GameCanvas.getTimerElapsed(timerHandle);
        if (time < 2) {
            time = 2;
        }
        // The clamp to at least 2 keeps the stored value below -1, so a timer paused right after
        // it started still reads as paused and not as a free slot. For example, 500 ms elapsed is
        // stored as -500.
        timestamps2[timerHandle] = -time;
    }

    private static void resumeTimer(int timerHandle) {
        if (!GameCanvas.isTimerPaused(timerHandle)) {
            return;
        }
        // Adding the current time to the stored negative elapsed time gives a start time that
        // keeps the same elapsed amount. For example, -500 resumed at 10000 becomes 9500, which
        // again reads as 500 ms.
        timestamps2[timerHandle] += currentTime;
    }

    private static boolean isTimerPaused(int timerHandle) {
        // Only values below -1 mean paused; -1 alone marks a free slot.
        if (GameCanvas.isTimerValid(timerHandle) && timestamps2[timerHandle] < -1L) {
            return true;
        }
        return false;
    }

    private static void pauseAllTimers() {
        for (int i = 0; i < timestamps2.length; ++i) {
            GameCanvas.pauseTimer(i);
        }
    }

    private static void resumeAllTimers() {
        for (int i = 0; i < timestamps2.length; ++i) {
            GameCanvas.resumeTimer(i);
        }
    }

    private static void pauseThread() {
        // Collects garbage, then waits 100 ms; an interrupt just ends the wait early.
        System.gc();
        try {
            Thread.sleep(100L);
        }
        catch (Exception err) {
        }
    }

    private static int writeShort(byte[] buf, int offs, short val) {
        // Writes little-endian and returns the offset just past the written bytes.
        buf[offs++] = (byte)(val & 255);
        buf[offs++] = (byte)(val >>> 8 & 255);
        return offs;
    }

    private static int writeInt(byte[] buf, int offs, int val) {
        buf[offs++] = (byte)(val & 255);
        buf[offs++] = (byte)(val >>> 8 & 255);
        buf[offs++] = (byte)(val >>> 16 & 255);
        buf[offs++] = (byte)(val >>> 24 & 255);
        return offs;
    }

    private static short readShort(byte[] buf, int offs) {
        return (short)(buf[offs++] & 255 | (buf[offs] & 255) << 8);
    }

    private static int readInt(byte[] buf, int offs) {
        return (buf[offs++] & 255 | (buf[offs++] & 255) << 8 | (buf[offs++] & 255) << 16 | (buf[offs] & 255) << 24);
    }

    private static int getSpriteF(Sprite font, int charIndex, int variation) {
        return font.fmoduleX[font.frameFModuleOffsets[charIndex] + variation];
    }

    private static int getSpriteG(Sprite font, int charIndex, int variation) {
        return font.fmoduleY[font.frameFModuleOffsets[charIndex] + variation];
    }

    private static boolean hasCachedSprite(Sprite sprite, int characterIndex) {
        return sprite != null && sprite.paletteRemaps != null && characterIndex < sprite.paletteRemaps.length && sprite.paletteRemaps[characterIndex] != null;
    }

    private static void pruneSpriteImages(byte[][] tile_sets, Sprite sprite, int layer_index) {
        for (int i = 0; i < sprite.moduleCount; ++i) {
            if ((sprite.cacheFlags[layer_index] & 2) == 0 || sprite.rgbCache[layer_index][i] == null) {
                if ((sprite.cacheFlags[layer_index] & 4) == 0 || sprite.maskCache[layer_index][i] == null) continue;
            }
            boolean found = true;
            for (int j = 0; j < tile_sets.length; ++j) {
                // Palettes marked negative for this layer are not counted as users of a module.
                if (tile_sets[j][layer_index] < 0) continue;
                for (int k = 0; k < sprite.fmoduleIds.length; ++k) {
                    int rm_index = sprite.fmoduleIds[k] & 0xFF | (sprite.fmoduleFlags[k] & 0xFF & 0xC0) << 2;
                    if (sprite.paletteRemaps[j] != null) {
                        rm_index = sprite.paletteRemaps[j][rm_index];
                    }
                    if (i != rm_index) continue;
                    found = false;
                    break;
                }
                if (!found) break;
            }
            if (!found) continue;
            ((sprite.cacheFlags[layer_index] & 2) != 0 ? sprite.rgbCache : sprite.maskCache)[layer_index][i] = null;
            for (int j = 0; j < tile_sets.length; ++j) {
                // Once a module is freed, entries marked -2 for this layer are reset to -1.
                if (tile_sets[j][layer_index] != -2) continue;
                tile_sets[j][layer_index] = -1;
            }
        }
    }

    public static int nextRandom() {
        // This is a 32-bit linear congruential step where int overflow wraps. Only the upper 16
        // bits are returned, so results lie in 0..65535.
        startTime = startTime * 1664525 + 1013904223;
        return startTime >>> 16;
    }

    public static int absValue(int i) {
        // Integer.MIN_VALUE comes back unchanged because its negation overflows.
        return i > 0 ? i : -i;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are inclusive, so rectangles that only touch count as overlapping.
        if (y2 + h2 >= y1 && y1 + h1 >= y2 && x2 + w2 >= x1 && x1 + w1 >= x2) {
            return true;
        }
        return false;
    }

    private static boolean pointInRect(int left, int top, int right, int bottom, int px, int py) {
        if (py < top || bottom < py || px < left || right < px) {
            return false;
        }
        return true;
    }

    private static boolean rectContains(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // True when the two rectangles intersect or touch at an edge; one does not have to lie
        // inside the other.
        if (bottom2 < top1 || bottom1 < top2 || right2 < left1 || right1 < left2) {
            return false;
        }
        return true;
    }

    private static boolean isObjectOnScreen(Sprite2 s) {
        if (s != null) {
            int[] box = s.getBounds();
            // Positions carry 14 fractional bits. The camera is shifted to pixels and tested
            // against a 240 x 320 screen.
            return GameCanvas.rectsOverlap(box[0], box[1], box[2] - box[0], box[3] - box[1], cameraX >> 14, cameraY >> 14, 240, 320);
        }
        return false;
    }

    private static void setObjectPosition(Sprite2 s, int x, int y) {
        if (s != null) {
            // Converts pixels to fixed point with 14 fractional bits.
            s.x = x << 14;
            s.y = y << 14;
        }
    }

    public static int distanceSquared(int x0, int y0, int x1, int y1) {
        int xd = x0 - x1;
        int yd = y0 - y1;
        // Overflows int once a coordinate difference exceeds 46340.
        return xd * xd + yd * yd;
    }

    public static void resetObjectAnimation(Sprite2 s) {
        if (s != null && s.sprite != null) {
            // Leaves the object on the last frame of its animation with no time spent on it.
            s.frame = s.sprite.animFrameCounts[s.anim] - 1;
            s.frameTime = 0;
        }
    }

    public static void setObjectFrame(Sprite2 s, int frame) {
        // Clearing the animation makes buildObjectFrame use this fixed frame.
        s.animState = -1;
        s.anim = -1;
        s.frame = frame;
    }

    public static int[] buildObjectFrame(Sprite2 s) {
        if (s.sprite == null) {
            return null;
        }
        int x = s.x;
        int y = s.y;
        x = Sprite2.fixedToPixelX(x) + 0;
        y = Sprite2.fixedToPixelY(y) + 0;
        // When neither an animation nor a frame is set, counters2 comes back holding whatever the
        // previous call left in it.
        if (s.animState >= 0 && s.anim >= 0) {
            s.sprite.getAnimFrameRect(counters2, s.anim, 0, x, y, s.transform);
        } else if (s.frame >= 0) {
            s.sprite.getFrameRect(counters2, s.frame, x, y, s.transform);
        }
        return counters2;
    }

    public static int[] getFrameBounds(Sprite s, int frameEntryIndex) {
        // Returns the shared counters2 array, which the next call overwrites. It is cleared first
        // so a null sprite gives an all-zero rectangle.
        for (int i = 0; i < 4; ++i) {
            GameCanvas.counters2[i] = 0;
        }
        if (s != null) {
            s.getFrameEntryRect(counters2, frameEntryIndex, 0, 0, 0);
        }
        return counters2;
    }

    private static int[] getFrameBoundsAt(Sprite s, int frameEntryIndex, int screenX, int screenY, int transformation) {
        for (int i = 0; i < 4; ++i) {
            counters2[i] = 0;
        }
        if (s != null) {
            s.getFrameEntryRect(counters2, frameEntryIndex, screenX, screenY, transformation);
        }
        return counters2;
    }

    private static void clearSpriteCache(Sprite s, int paletteIndex) {
        // Palette indices past the remap table are ignored.
        if (s.paletteRemaps != null && paletteIndex < s.paletteRemaps.length) {
            s.paletteRemaps[paletteIndex] = null;
        }
    }

}
